/*
 * Exposes static native entry points into a native library. Loading the class runs the static
 * initializer, which calls Seq.touch() and then _init() before any other method here can run.
 * touch() has an empty body, so calling it only forces that initialization.
 */
package app.elretia.core.vffxray;

import go.Seq;

public abstract class Vffxray {

    static { Seq.touch(); _init(); }

    /**
     * The constructor is private and the class is abstract, so no instance can exist and only the
     * static methods are usable.
     */
    private Vffxray() {}

    public static void touch() {
    }

    private static native void _init();

    public static native String call(String op, String arg);

    public static native boolean dataOK();

    public static native String exitInfo();

    public static native String init(String dataDir, byte[] bundle, String arg);

    public static native String leakTest();

    public static native boolean running();

    public static native String safeConfig(String node);

    public static native void setAssets(String dir);

    public static native void setDNS(String dns);

    public static native String siteCheck(String code);

    public static native String speedTest();

    public static native void start(String config, long tunFd, String dir);

    public static native void startDesktop(String port, String dir);

    public static native void stop();

    public static native String version();
    
}
