/* Stand-in for the gomobile runtime (go.Seq), which would load the Go core's native library. The core is replaced by the Vffxray shadow in stubs/, so there is nothing to load. */
package go;

public abstract class Seq {
    public static void touch() {
    }
}
