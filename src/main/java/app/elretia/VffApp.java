/*
 * Keeps the application context in a static field once the process starts; it is null until
 * onCreate runs.
 */
package app.elretia;

import android.app.Application;
import android.content.Context;

public final class VffApp extends Application {
    public static volatile Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
