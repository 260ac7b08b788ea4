/*
 * Runs one of two jobs, chosen by the constructor used. Kind 0 saves the exported options to a
 * document Uri, or loads and imports them from it. It then posts a backup event, carrying any
 * error text, to the handler through UiUpdateRunnable. Kind 1 wraps a JSON result with its request
 * id and sends it through the activity's sink.
 */
package unnamed;

import android.net.Uri;

import app.elretia.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackupTask implements Runnable {
    
    public final MainActivity activity;
    public final int id;
    public final Object payload;
    /**
     * Set only by the constructors: 0 means a file job with a Uri payload, and 1 means a reply
     * with a JSONObject payload.
     */
    public final byte kind;
    
    /** id 7303 saves a backup to the document Uri, any other id loads one from it. */
    public BackupTask(int id, MainActivity activity, Uri doc) {
        this.kind = 0;
        this.id = id;
        this.activity = activity;
        this.payload = doc;
    }
    
    /** Sends {@code result} to the page as the reply to request {@code id}. */
    public BackupTask(MainActivity activity, int id, JSONObject result) {
        this.kind = 1;
        this.activity = activity;
        this.id = id;
        this.payload = result;
    }
    
    @Override
    public final void run() {
        try {
            switch (kind) {
                case 0: {
                    Uri doc = (Uri) this.payload;
                    JSONObject r = new JSONObject().put("ev", "backup").put("op", id == 7303 ? "save" : "load");
                    try {
                        if (id == 7303) {
                            // Mode "wt" truncates the file, so a shorter export leaves no old
                            // bytes at its end.
                            OutputStream os = activity.getContentResolver().openOutputStream(doc, "wt");
                            Objects.requireNonNull(os);
                            try { os.write(ConfigCodec.exportOptions(activity).getBytes(java.nio.charset.StandardCharsets.UTF_8)); } finally { os.close(); }
                        } else {
                            InputStream is = activity.getContentResolver().openInputStream(doc);
                            Objects.requireNonNull(is);
                            // The loop stops when the buffer is full or read returns -1. A file
                            // longer than 66560 bytes is cut to that size and the rest is never
                            // read.
                            byte[] buf = new byte[66560]; int len = 0;
                            try { while (len < buf.length) { int n = is.read(buf, len, buf.length - len); if (n < 0) break;
                            len += n; } } finally { is.close(); }
                            // A non-null result is treated as error text and passed on under
                            // "error"; null means the import succeeded.
                            String err = ConfigCodec.importOptions(activity, new String(buf, 0, len, java.nio.charset.StandardCharsets.UTF_8));
                            if (err != null) r.put("error", err);
                            else {
                                // After a successful import, a tunnel whose state is "on" is
                                // restarted through startVpn(true).
                                if (VpnHelper.getVpnState().equals("on")) activity.startVpn(true);
                            }
                        }
                    } catch (Throwable t) {
                        // Any failure in opening, reading, writing, importing or restarting,
                        // including a null stream caught by requireNonNull, becomes one generic
                        // error text.
                        r.put("error", "Не удалось прочитать или записать файл");
                    }
                    // The result is posted to the handler instead of being applied here, so the UI
                    // update runs on the handler's thread.
                    activity.handler.post(new UiUpdateRunnable(activity, r, (byte) 0));
                    break;
                }
                default: {
                    JSONObject result = (JSONObject) this.payload;
                    try {
                        EventSink bridge = activity.sink;
                        // With no sink attached the reply is dropped, and any failure while
                        // sending is ignored too.
                        if (bridge != null) {
                            bridge.send(new JSONObject().put("id", id).put("res", result).toString());
                        }
                    } catch (Throwable ignored) {}
                    break;
                }
            }
        } catch (JSONException e) {
            // org.json's put throws JSONException only for null keys or non-finite numbers. It is
            // wrapped as unchecked because run() cannot declare it.
            throw new RuntimeException(e);
        }
    }
    
}
