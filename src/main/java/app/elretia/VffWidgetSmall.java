package app.elretia;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import unnamed.AppUtil;

/**
 * Малый виджет: строится тем же AppUtil.buildWidgetViews, что и VffWidget,
 * но с разметкой widget_small.
 */
public final class VffWidgetSmall extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] ids) {
        // All ids get the same views, so every small widget instance looks the same.
        appWidgetManager.updateAppWidget(ids, AppUtil.buildWidgetViews(context, R.layout.widget_small));
    }
}
