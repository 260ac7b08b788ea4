package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.webkit.WebView;
import android.widget.RemoteViews;

import app.elretia.MainActivity;
import app.elretia.R;
import app.elretia.RemindReceiver;
import app.elretia.VffVpnService;
import app.elretia.VffWidget;
import app.elretia.VffWidgetSmall;
import app.elretia.core.vffxray.Vffxray;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers shared by the activity, VPN service, widgets and reminder receiver.
 */
public abstract class AppUtil {
    public static final Object[] EMPTY_ARRAY = new Object[0];
    public static final WebViewFactoryAdapter lock = new WebViewFactoryAdapter();

    public static final String xrayCall(String op, String arg) {
        return Vffxray.call(op, arg);
    }

    /**
     * Returns null instead of a proxy when the handler is null. The proxy is defined in AppUtil's
     * class loader, so cls must be visible from it.
     */
    public static Object newProxy(Class cls, InvocationHandler invocationHandler) {
        if (invocationHandler == null) {
            return null;
        }
        Object newProxyInstance = Proxy.newProxyInstance(AppUtil.class.getClassLoader(), new Class[]{cls}, invocationHandler);
        return cls.cast(newProxyInstance);
    }

    /**
     * Closes the resource after a failure without hiding the original exception th. A close
     * failure is attached to th as suppressed. When th is null, the close exception propagates.
     */
    public static final void closeWithSuppression(Closeable closeable, Throwable th) throws IOException, IllegalAccessException, InvocationTargetException {
        if (closeable == null) {
            return;
        }
        if (th == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable th2) {
            // Adding an exception to itself as suppressed would throw IllegalArgumentException.
            if (th != th2) {
                // Below API 19 addSuppressed is reached by reflection. If it cannot be found, the
                // close failure is dropped.
                if (Build.VERSION.SDK_INT < 19) {
                    Method method = ThrowableReflection.addSuppressedMethod;
                    if (method != null) {
                        method.invoke(th, th2);
                        return;
                    }
                    return;
                }
                th.addSuppressed(th2);
            }
        }
    }

    /**
     * Returns the total byte count. A read of 0 keeps looping; only -1 ends the copy.
     */
    public static final long copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        long total = 0;
        byte[] buffer = new byte[8192];
        for (int read = inputStream.read(buffer); read >= 0; read = inputStream.read(buffer)) {
            outputStream.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    public static void extractGeoAssets(Context context) throws PackageManager.NameNotFoundException, IOException, IllegalAccessException, InvocationTargetException {
        File geoDir = new File(context.getFilesDir(), "geo");
        geoDir.mkdirs();
        File versionFile = new File(geoDir, ".v");
        // lastUpdateTime changes on every install or update, so a new APK re-extracts the files.
        String version = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime);
        // Assets were already extracted for this app update
        if (versionFile.exists() && FileUtils.readText(versionFile).equals(version)) {
            return;
        }
        for (String name : (List<String>) ListUtils.listOf(new String[]{"geoip.dat", "geosite.dat"})) {
            InputStream inputStream = context.getAssets().open("geo/" + name);
            try {
                FileOutputStream outputStream = new FileOutputStream(new File(geoDir, name));
                try {
                    copy(inputStream, outputStream);
                } catch (Throwable th) {
                    closeWithSuppression(outputStream, th);
                    throw th;
                }
                outputStream.close();
            } catch (Throwable th) {
                closeWithSuppression(inputStream, th);
                throw th;
            }
            inputStream.close();
        }
        // The marker is written only after both files are copied, so a failed copy is retried on
        // the next call.
        FileUtils.writeText(versionFile, version);
    }

    /**
     * Below API 28 the provider's class loader is found through the hidden WebView.getFactory. Any
     * reflection failure there becomes a RuntimeException.
     */
    public static InvocationHandler getWebViewProviderFactory() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ClassLoader webViewClassLoader;
        if (Build.VERSION.SDK_INT >= 28) {
            webViewClassLoader = WebView.getWebViewClassLoader();
        } else {
            Object invoke;
            try {
                Method method = WebView.class.getDeclaredMethod("getFactory", new Class[0]);
                method.setAccessible(true);
                invoke = method.invoke(null, new Object[0]);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            webViewClassLoader = invoke.getClass().getClassLoader();
        }
        // The class is loaded without running its static initializers.
        Class<?> cls = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, webViewClassLoader);
        Method method2 = cls.getDeclaredMethod("createWebViewProviderFactory", new Class[0]);
        return (InvocationHandler) method2.invoke(null, new Object[0]);
    }

    /**
     * Returns a HashMap capacity that holds i entries at load factor 0.75 without resizing, e.g.
     * 12 gives 12/0.75 + 1 = 17. Negative input is returned unchanged, and anything from 2^30 up
     * gives Integer.MAX_VALUE.
     */
    public static final int hashCapacity(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < 1073741824) {
            return (int) ((expectedSize / 0.75f) + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    public static boolean isVpnActive() {
        return VpnHelper.getVpnState().equals("on") || VpnHelper.getVpnState().equals("connecting");
    }

    public static Intent mainActivityIntent(Context context) {
        // FLAG_ACTIVITY_NEW_TASK is needed when starting from a non-activity context such as a
        // widget.
        return new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static void updateWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, VffWidget.class));
        // Each widget size is updated only when at least one instance is placed.
        if (appWidgetIds.length != 0) {
            appWidgetManager.updateAppWidget(appWidgetIds, buildWidgetViews(context, R.layout.widget));
        }
        int[] appWidgetIds2 = appWidgetManager.getAppWidgetIds(new ComponentName(context, VffWidgetSmall.class));
        if (appWidgetIds2.length == 0) {
            return;
        }
        appWidgetManager.updateAppWidget(appWidgetIds2, buildWidgetViews(context, R.layout.widget_small));
    }

    public static void scheduleReminders(Context context, long until) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null) {
            return;
        }
        // Reminders go 3 days and 1 day before the deadline (until, in epoch milliseconds).
        Iterator it = ((List<Number>) ListUtils.listOf(new Integer[]{3, 1})).iterator();
        while (it.hasNext()) {
            int days = ((Number) it.next()).intValue();
            // Request code days + 20 (23 or 21) keeps each reminder's PendingIntent distinct.
            PendingIntent broadcast = PendingIntent.getBroadcast(context, days + 20, new Intent(context, RemindReceiver.class).putExtra("d", days).putExtra("until", until), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Cancelled first, so a disabled setting or a changed deadline clears the old alarm.
            alarmManager.cancel(broadcast);
            long dayMillis = 86400000;
            long reminderDay = until - (days * dayMillis);
            // Truncates to midnight UTC, then adds 9 hours. For example, until on day N at 15:00
            // UTC with days = 1 gives day N-1 at 09:00 UTC.
            long midnight = reminderDay - (reminderDay % dayMillis);
            long fireAt = 32400000 + midnight;
            // A time already in the past is not scheduled.
            if (VffSettings.getBoolSetting(context, "remind") && fireAt > System.currentTimeMillis()) {
                // RTC: wall-clock time that does not wake the device.
                alarmManager.set(AlarmManager.RTC, fireAt, broadcast);
            }
        }
    }

    /**
     * Copes with a collection whose size changes during iteration. The array grows when more
     * elements arrive and is trimmed when fewer do.
     */
    public static final Object[] toArray(Collection collection) {
        int size = collection.size();
        if (size == 0) {
            return EMPTY_ARRAY;
        }
        Iterator it = collection.iterator();
        if (!it.hasNext()) {
            return EMPTY_ARRAY;
        }
        Object[] objArr = new Object[size];
        int i = 0;
        while (true) {
            int i2 = i + 1;
            objArr[i] = it.next();
            if (i2 >= objArr.length) {
                if (!it.hasNext()) {
                    return objArr;
                }
                // Grows by about 1.5x, e.g. 10 to 15. If that overflows or does not grow, the
                // length is capped near Integer.MAX_VALUE, and OutOfMemoryError is thrown once the
                // cap is reached.
                int i3 = i2 * 3 + 1 >>> 1;
                if (i3 <= i2) {
                    i3 = 2147483645;
                    if (i2 >= 2147483645) {
                        throw new OutOfMemoryError();
                    }
                }
                objArr = Arrays.copyOf(objArr, i3);
            } else if (!it.hasNext()) {
                return Arrays.copyOf(objArr, i2);
            }
            i = i2;
        }
    }

    /**
     * Follows the Collection.toArray(T[]) contract. It fills objArr when the collection fits,
     * otherwise a new array of the same component type. An empty collection nulls slot 0.
     */
    public static final Object[] toArrayInto(Collection collection, Object[] objArr) {
        int size = collection.size();
        int i = 0;
        if (size == 0) {
            if (objArr.length > 0) {
                objArr[0] = null;
                return objArr;
            }
        } else {
            Iterator it = collection.iterator();
            if (it.hasNext()) {
                Object[] result;
                if (size <= objArr.length) {
                    result = objArr;
                } else {
                    result = (Object[]) Array.newInstance(objArr.getClass().getComponentType(), size);
                }
                while (true) {
                    int i2 = i + 1;
                    result[i] = it.next();
                    if (i2 >= result.length) {
                        if (!it.hasNext()) {
                            return result;
                        }
                        int i3 = i2 * 3 + 1 >>> 1;
                        if (i3 <= i2) {
                            i3 = 2147483645;
                            if (i2 >= 2147483645) {
                                throw new OutOfMemoryError();
                            }
                        }
                        result = Arrays.copyOf(result, i3);
                    } else if (!it.hasNext()) {
                        // Null-terminate when the caller's array was large enough
                        if (result == objArr) {
                            objArr[i2] = null;
                            return objArr;
                        }
                        return Arrays.copyOf(result, i2);
                    }
                    i = i2;
                }
            }
            if (objArr.length > 0) {
                objArr[0] = null;
            }
        }
        return objArr;
    }

    /**
     * Returns false when the VPN is off and the user has not yet given consent; the caller must
     * then request it. Otherwise the service receives the toggle.
     */
    public static boolean toggleVpn(Context context) {
        if (!isVpnActive() && VpnService.prepare(context) != null) {
            return false;
        }
        Intent action = new Intent(context, VffVpnService.class).setAction("app.elretia.TOGGLE");
        // From API 26 a background app must start the service as a foreground service.
        if (Build.VERSION.SDK_INT >= 26) {
            ServiceUtils.startForeground(context, action);
        } else {
            context.startService(action);
        }
        return true;
    }

    public static RemoteViews buildWidgetViews(Context context, int layout) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layout);
        String state = VpnHelper.getVpnState();
        // Only the full layout has the state and location text and the w_text tap target.
        boolean full = layout == R.layout.widget;
        if (full) {
            remoteViews.setTextViewText(R.id.w_state, state.equals("on") ? "Защищено" : state.equals("connecting") ? "Подключение…" : "Отключено");
            remoteViews.setTextViewText(R.id.w_loc, state.equals("on") ? VpnHelper.getNetworkName() : "Нажмите, чтобы подключить");
        }
        remoteViews.setInt(R.id.w_btn, "setBackgroundResource", state.equals("on") ? R.drawable.w_btn_on : R.drawable.w_btn);
        // Without VPN permission the button opens the app so the user can grant it
        if (!VpnHelper.getVpnState().equals("on") && !VpnHelper.getVpnState().equals("connecting") && VpnService.prepare(context) != null) {
            Intent addFlags = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request codes 12, 13 and 14 keep the three PendingIntents apart.
            remoteViews.setOnClickPendingIntent(R.id.w_btn, PendingIntent.getActivity(context, 13, addFlags, PendingIntent.FLAG_IMMUTABLE));
        } else {
            remoteViews.setOnClickPendingIntent(R.id.w_btn, PendingIntent.getBroadcast(context, 12, new Intent(context, VffWidget.class).setAction("app.elretia.W_TOGGLE"), PendingIntent.FLAG_IMMUTABLE));
        }
        if (full) {
            Intent addFlags2 = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            remoteViews.setOnClickPendingIntent(R.id.w_text, PendingIntent.getActivity(context, 14, addFlags2, PendingIntent.FLAG_IMMUTABLE));
        }
        return remoteViews;
    }
}
