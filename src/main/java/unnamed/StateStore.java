package unnamed;

import app.elretia.VffApp;

import java.io.File;

import org.json.JSONObject;

public final class StateStore {
    // Cached contents of vstate.json and the file time they were read at
    public static volatile JSONObject state;
    public static volatile long lastModified;
    public static final Object lock;

    static {
        state = new JSONObject();
        lastModified = -1;
        lock = new Object();
    }

    public static final long getPauseUntil() {
        return readState().optLong("pauseUntil", 0);
    }

    public static final JSONObject readState() {
        File stateFile = new File(VffApp.appContext.getNoBackupFilesDir(), "vstate.json");
        long lastMod = stateFile.lastModified();
        // Reloads only when the file time differs. A missing file reports 0, which still differs
        // from the initial -1, so the first call always reads.
        if (lastMod != lastModified) {
            synchronized (lock) {
                try {
                    state = stateFile.exists() ? new JSONObject(FileUtils.readText(stateFile)) : new JSONObject();
                } catch (Throwable th) {
                }
                // A failed read or parse leaves the previous state cached but records the new
                // time, so that file is not reread until it changes again.
                lastModified = lastMod;
            }
        }
        return state;
    }

    /**
     * Rereads the file under the lock, applies the change, then writes a temp file and renames it
     * over vstate.json, so the file is replaced in one step rather than rewritten in place.
     */
    public static final void updateState(Transformer process) {
        synchronized (lock) {
            JSONObject updated;
            try {
                File stateFile = new File(VffApp.appContext.getNoBackupFilesDir(), "vstate.json");
                updated = stateFile.exists() ? new JSONObject(FileUtils.readText(stateFile)) : new JSONObject();
            } catch (Throwable th) {
                // An unreadable or unparsable file is replaced by an empty object plus this
                // change.
                updated = new JSONObject();
            }
            process.apply(updated);
            File stateFile = new File(VffApp.appContext.getNoBackupFilesDir(), "vstate.json");
            File tmp = new File(stateFile.getParentFile(), "vstate.json.tmp");
            String json = updated.toString();
            FileUtils.writeText(tmp, json);
            tmp.renameTo(stateFile);
            state = updated;
            lastModified = stateFile.lastModified();
        }
    }
}
