/*
 * Looks up the exit country and address for one VPN session from the Vffxray core and publishes
 * them. Each attempt first confirms that the VPN state is "on" and the network name still equals
 * sessionId, then parses the core's JSON and stores "cc" and "ip" in StateStore. It then asks the
 * quick-settings tile and the widgets to refresh. Finally it puts a record with ip and cc for the
 * session into settings, which is written back whole as the "exit_ip" string in the "vff_opts"
 * preferences. Because it sleeps one second between attempts, it blocks whatever thread runs it.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.quicksettings.TileService;

import app.elretia.VffTile;
import app.elretia.VffVpnService;
import app.elretia.core.vffxray.Vffxray;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class CopyExitInfoTask implements Runnable {
   /**
    * Compared with VpnHelper.getNetworkName() on every attempt; once they differ the task stops
    * without saving.
    */
   public final String sessionId;
   public final VffVpnService vpnService;
   /**
    * Per-session cache keyed by session id, changed in place by run and then serialized whole.
    */
   public final JSONObject settings;

   public CopyExitInfoTask(String sessionId, VffVpnService vpnService, JSONObject settings) {
      this.sessionId = sessionId;
      this.vpnService = vpnService;
      this.settings = settings;
   }

   // Polls the core up to three times for exit info while the same session stays connected.
   @Override
   public final void run() {
      Context context = this.vpnService;

      for(int attempt = 0; attempt < 3; ++attempt) {
         // Checked before each core call, so nothing is queried after a disconnect or a session
         // change.
         if (!VpnHelper.getVpnState().equals("on") || !VpnHelper.getNetworkName().equals(sessionId)) {
            return;
         }

         // Any failure in this block, including malformed JSON from the core, is swallowed and
         // treated as a failed attempt.
         try {
            String info = Vffxray.exitInfo();
            // The state is checked again after exitInfo returns because the session may have
            // changed during the call. An empty answer falls through to the pause and the next
            // attempt.
            if (info.length() > 0 && VpnHelper.getVpnState().equals("on") && VpnHelper.getNetworkName().equals(sessionId)) {
               JSONObject exitInfo = new JSONObject(info);
               JSONObject state = StateStore.state;
               String country = exitInfo.optString("cc");
               StateStore.updateState(new JsonStringSetter(country, (byte)1));
               String address = exitInfo.optString("ip");
               StateStore.updateState(new JsonStringSetter(address, (byte)2));
               context.getClass();

               try {
                  // Refresh failures are ignored so they cannot stop the result from being saved.
                  TileService.requestListeningState(context, new ComponentName(context, VffTile.class));
               } catch (Throwable ignored) {
               }

               try {
                  AppUtil.updateWidgets(context);
               } catch (Throwable ignored) {
               }

               // Drop all cached entries once the cache grows too large.
               if (settings.length() > 200) {
                  // Keys are copied into a separate list before removal so settings is not changed
                  // while its key iterator is live. With 201 entries all are removed, and the put
                  // below leaves only the current session.
                  Iterator keyIterator = settings.keys();
                  LinesIterable keySource = new LinesIterable(keyIterator, (byte)1);
                  Iterator keys = (new IteratorIterable(keySource)).iterator();
                  Iterable staleKeys;
                  if (!keys.hasNext()) {
                     staleKeys = java.util.Collections.EMPTY_LIST;
                  } else {
                     Object first = keys.next();
                     if (!keys.hasNext()) {
                        staleKeys = VpnHelper.singleList(first);
                     } else {
                        ArrayList list = new ArrayList();
                        list.add(first);

                        while(keys.hasNext()) {
                           list.add(keys.next());
                        }

                        staleKeys = list;
                     }
                  }

                  for(Object key : staleKeys) {
                     settings.remove((String)key);
                  }
               }

               SharedPreferences.Editor editor = context.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).edit();
               JSONObject entry = new JSONObject();
               // Values are read back from StateStore, with "" when absent, rather than taken from
               // exitInfo directly.
               entry = entry.put("ip", StateStore.readState().optString("ip", ""));
               // put returns settings itself, so the whole cache including the new entry is
               // stored, and apply writes it asynchronously.
               editor.putString("exit_ip", settings.put(sessionId, entry.put("cc", StateStore.readState().optString("cc", ""))).toString()).apply();
               // A saved result ends the task and skips the remaining attempts.
               return;
            }
         } catch (Throwable ignored) {
         }

         try {
            // The pause also follows the third failed attempt, before the task returns.
            Thread.sleep(1000L);
         } catch (InterruptedException e) {
            // Interruption leaves as an unchecked throw, which ends the task.
            throw sneakyThrow(e);
         }
      }

   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast is erased at run time, so the original exception object is thrown as is; the
      // RuntimeException return type only lets callers write throw.
      throw (T)thrown;
   }
}
