/*
 * Home-screen widget that builds its views from the widget layout and handles its own W_TOGGLE
 * broadcast.
 */
package app.elretia;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import unnamed.AppUtil;
import unnamed.VpnHelper;

public final class VffWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] ids) {
        appWidgetManager.updateAppWidget(ids, AppUtil.buildWidgetViews(context, R.layout.widget));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so standard widget broadcasts still reach onUpdate.
        super.onReceive(context, intent);
        if (VpnHelper.safeEquals(intent.getAction(), "app.elretia.W_TOGGLE")) {
            // When toggling fails, the main screen opens instead.
            if (!AppUtil.toggleVpn(context)) context.startActivity(AppUtil.mainActivityIntent(context));
            // Widgets are refreshed whatever the toggle result.
            AppUtil.updateWidgets(context);
        }
    }
}
