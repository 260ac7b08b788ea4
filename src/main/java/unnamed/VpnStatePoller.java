/*
 * Runs as a Runnable that reposts itself on a Handler. Kind 0 drives MainActivity every 400 ms,
 * and any other kind refreshes a VffTile every 1000 ms. On each activity tick it checks that a VPN
 * network still exists while the state is "on" and points the WebView proxy override at the local
 * proxy to match the state. It then pushes state and "switched" events to the page's EventSink,
 * keeping what it last sent in fields on the activity. The context must be a MainActivity for kind
 * 0 and a VffTile otherwise, because run casts it.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.elretia.MainActivity;
import app.elretia.VffTile;

import java.util.ArrayList;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.json.JSONObject;

public final class VpnStatePoller implements Runnable {
    public final byte kind;
    public final ContextWrapper context;

    public VpnStatePoller(ContextWrapper context, byte kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void run() {
        switch(this.kind) {
            case 0: {
                // While the state is "on" but no VPN network is seen, vpnMissingSince holds when it
                // went missing. After more than 6000 ms, "off" is passed to VpnHelper.setVpnState.
                // Seeing the network again resets the timer.
                if(VpnHelper.getVpnState().equals("on")) {
                    Context activityContext = (MainActivity)this.context;
                    // A VPN network that is present, or that cannot be checked, keeps the "on" state
                    boolean vpnNetworkFound;
                    try {
                        ConnectivityManager connectivityManager = activityContext.getSystemService(ConnectivityManager.class);
                        Network[] networks = connectivityManager.getAllNetworks();
                        vpnNetworkFound = false;
                        for(int i = 0; i < networks.length; ++i) {
                            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(networks[i]);
                            // A network whose capabilities come back null is skipped rather than
                            // counted as VPN.
                            if(capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                vpnNetworkFound = true;
                                break;
                            }
                        }
                    }
                    catch(Throwable ignored) {
                        vpnNetworkFound = true;
                    }
                    // The missing-VPN timer works like this with 400 ms ticks: the missing time is
                    // stored at t, and "off" is set at the first tick more than 6000 ms later. At
                    // t+6000 the difference is not greater than 6000, so this happens at t+6400.
                    if(vpnNetworkFound) {
                        ((MainActivity)this.context).vpnMissingSince = 0L;
                    }
                    else if(((MainActivity)this.context).vpnMissingSince == 0L) {
                        ((MainActivity)this.context).vpnMissingSince = System.currentTimeMillis();
                    }
                    else if(System.currentTimeMillis() - ((MainActivity)this.context).vpnMissingSince > 6000L) {
                        VpnHelper.setVpnState("off");
                        ((MainActivity)this.context).vpnMissingSince = 0L;
                    }
                }
                else {
                    ((MainActivity)this.context).vpnMissingSince = 0L;
                }
                // The state is read again after the check above, so an "off" set during this tick
                // is what gets reported.
                String state = VpnHelper.getVpnState();
                EventSink sink = ((MainActivity)this.context).sink;
                String networkName = VpnHelper.getNetworkName();
                String ip = StateStore.readState().optString("ip", "");
                MainActivity activity = (MainActivity)this.context;
                boolean on = state.equals("on");
                // proxyOverrideOn holds the last on/off value applied, so the WebView proxy is
                // changed only when the state flips. The flag is updated before the attempt, so a
                // failure swallowed by the catch is not retried until the state flips again.
                if(!VpnHelper.safeEquals(activity.proxyOverrideOn, on) && WebViewFeatures.isSupported("PROXY_OVERRIDE")) {
                    activity.proxyOverrideOn = on;
                    try {
                        if(!WebViewFeatures.isSupported("PROXY_OVERRIDE")) {
                            throw new UnsupportedOperationException("Proxy override not supported");
                        }
                        // The shared adapter in AppUtil.lock keeps the proxy controller in its
                        // delegate. Both branches fetch the controller on first use.
                        WebViewFactoryAdapter adapter = AppUtil.lock;
                        if(on) {
                            ArrayList proxies = new ArrayList();
                            ArrayList bypass = new ArrayList();
                            int port = VffSettings.getProxyPort(activity);
                            proxies.add(new TextHolder("127.0.0.1:" + port));
                            bypass.add("127.0.0.1");
                            bypass.add("localhost");
                            adapter.applyProxyOverride(new ListPair(proxies, bypass), new DirectExecutor((byte)0), new SpeedTestTask((byte)0));
                        }
                        else {
                            // Turning off clears the override. The proxyOverride gate is checked
                            // first, and the controller is fetched lazily, as in
                            // applyProxyOverride.
                            DirectExecutor executor = new DirectExecutor((byte)1);
                            SpeedTestTask listener = new SpeedTestTask((byte)0);
                            if(!WebViewFeatures.proxyOverrideFeature.isAllowed()) {
                                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                            }
                            ProxyControllerBoundaryInterface controller = (ProxyControllerBoundaryInterface)adapter.delegate;
                            if(controller == null) {
                                controller = WebViewGlue.FACTORY.getProxyController();
                                adapter.delegate = controller;
                            }
                            controller.clearProxyOverride(listener, executor);
                        }
                    }
                    catch(Throwable ignored) {
                    }
                }
                long pauseUntil = StateStore.getPauseUntil();
                // A state event is sent only when a sink exists and the state, network name, sink,
                // ip or pause time differs from the last send. Cached values are stored only after
                // a successful send, so a failed send is retried on the next tick. onPageFinished
                // clears sentState, which forces a resend after each page load.
                if(sink != null && (!state.equals(((MainActivity)this.context).sentState) || !networkName.equals(((MainActivity)this.context).sentName) || sink != ((MainActivity)this.context).sentSink || !ip.equals(((MainActivity)this.context).sentIp) || pauseUntil != ((MainActivity)this.context).sentUntil)) {
                    // An "error:<message>" state is reported to the page as state "off" with the
                    // message in "error". For example, "error:timeout" gives state "off" and error
                    // "timeout".
                    String reportedState = state.startsWith("error:") ? "off" : state;
                    String error = state.startsWith("error:") ? StringOps.removePrefix(state, "error:") : "";
                    try {
                        // The event carries state, network name, error, since (0 when absent), the
                        // current time, the lockdown flag, ip, the country code cc, and the
                        // pause-until time.
                        JSONObject event = new JSONObject().put("ev", "state").put("state", reportedState);
                        JSONObject details = event.put("name", VpnHelper.getNetworkName()).put("error", error)
                                .put("since", StateStore.readState().optLong("since", 0L))
                                .put("now", System.currentTimeMillis()).put("lockdown", VpnHelper.isLockdown()).put("ip", ip);
                        String countryCode = StateStore.readState().optString("cc", "");
                        sink.send(details.put("cc", countryCode).put("until", pauseUntil).toString());
                        ((MainActivity)this.context).sentState = state;
                        ((MainActivity)this.context).sentName = networkName;
                        ((MainActivity)this.context).sentSink = sink;
                        ((MainActivity)this.context).sentIp = ip;
                        ((MainActivity)this.context).sentUntil = pauseUntil;
                    }
                    catch(Throwable ignored) {
                    }
                }
                // A "switched" event goes out once per new switchSeq, and only when both the
                // switched object and a sink exist. The activity's switchSeq is updated before
                // sending, so a failed send is not retried, unlike the state event. Without a sink
                // the value is left unchanged, and the event waits for one.
                JSONObject switched = StateStore.readState().optJSONObject("switched");
                int switchSeq = StateStore.readState().optInt("switchSeq", 0);
                if(switchSeq != ((MainActivity)this.context).switchSeq && switched != null && sink != null) {
                    MainActivity mainActivity = (MainActivity)this.context;
                    JSONObject current = StateStore.readState();
                    mainActivity.switchSeq = current.optInt("switchSeq", 0);
                    try {
                        // The switched object is rebuilt from its JSON text, so adding "ev"
                        // touches only the copy.
                        sink.send(new JSONObject(switched.toString()).put("ev", "switched").toString());
                    }
                    catch(Throwable ignored) {
                    }
                }
                ((MainActivity)this.context).handler.postDelayed(this, 400L);
                break;
            }
            default: {
                // The tile redraws only when state plus network name changes; for example, "on"
                // with "Home" gives "onHome".
                String tileState = VpnHelper.getVpnState().concat(VpnHelper.getNetworkName());
                VffTile tile = (VffTile)this.context;
                if(!tileState.equals(tile.lastState)) {
                    tile.updateTile();
                }
                tile.handler.postDelayed(this, 1000L);
            }
        }
    }
}
