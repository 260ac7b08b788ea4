/*
 * Handles one command on a worker thread. It waits for the activity's start latch, turns the
 * command string into a JSON reply, and posts that reply with the request id back through the
 * activity's handler. A command's reply can come from reading stored state, from sending an Intent
 * action to VffVpnService, from posting a UI action to the main handler, or from parsing the JSON
 * text that Vffxray.call returns. Any Throwable during dispatch becomes a generic error reply, so
 * each request that gets past the latch receives one reply.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.TrafficStats;
import android.os.Handler;

import app.elretia.MainActivity;
import app.elretia.VffApp;
import app.elretia.VffVpnService;
import app.elretia.core.vffxray.Vffxray;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public final class VpnCommandTask implements Runnable {
	public final MainActivity activity;
	public final String command;
	public final String params;
	/**
	 * Passed unchanged to BackupTask together with the reply.
	 */
	public final int requestId;

	public VpnCommandTask(MainActivity activity, String command, String params, int requestId) {
		this.activity = activity;
		this.command = command;
		this.params = params;
		this.requestId = requestId;
	}

	@Override
	public final void run() {
		CountDownLatch ready = activity.startLatch;
		Handler mainHandler = activity.handler;
		try {
			// Blocks until the activity counts startLatch down. An interrupt here skips the inner
			// catch, so no reply is posted and the exception is rethrown unchecked.
			ready.await();
			// Java's definite assignment rules make every branch below, and the catch, assign this
			// before it is posted.
			JSONObject reply;
			try {
				// A switch on a null String would throw NullPointerException, so a null command is
				// answered with the unknown-command error before the switch.
				if (command == null) {
					reply = new JSONObject().put("error", "неизвестная команда");
				} else {
					switch (command) {
						case "connect":
							// params must be JSON text here. A parse failure reaches the outer
							// catch and gives the generic error, and a missing "keep" key reads as
							// false.
							reply = activity.startVpn(new JSONObject(params).optBoolean("keep"));
							break;
						case "disconnect": {
							VpnHelper.stopVpn(activity);
							VpnHelper.setVpnState("off");
							reply = new JSONObject().put("ok", true);
							break;
						}
						case "pause": {
							// Lockdown is checked before the state test, so its error is returned
							// even when the VPN is off.
							if (VpnHelper.isLockdown()) {
								reply = new JSONObject().put("error", "В Android включено «Блокировать соединения без VPN» — на паузе интернет пропал бы. Выключите VPN кнопкой");
								break;
							}
							// Only the "on" and "paused" states accept a pause, so a pause while
							// already paused sends another pause request.
							if (!VpnHelper.getVpnState().equals("on") && !VpnHelper.getVpnState().equals("paused")) {
								reply = new JSONObject().put("error", "Сначала подключите VPN");
								break;
							}
							// Defaults to 15 when "min" is absent or cannot be read as an int; for
							// example, {"min":5} sends 5 as the "min" extra.
							int minutes = new JSONObject(params).optInt("min", 15);
							activity.startService(new Intent(activity, VffVpnService.class).setAction("app.elretia.PAUSE").putExtra("min", minutes));
							reply = new JSONObject().put("ok", true);
							break;
						}
						case "speed.start":
							try {
								activity.startService(new Intent(activity, VffVpnService.class).setAction("app.elretia.SPEED"));
								reply = new JSONObject().put("ok", true);
							} catch (Throwable t) {
								reply = new JSONObject().put("error", "Сначала подключите VPN");
							}
							break;
						case "upd.browser": {
							// A null result gives the no-updates error; otherwise the pair is
							// handed to an ActionRunnable on the main handler.
							Pair download = AppUpdater.browserIntent(activity);
							if (download != null) {
								mainHandler.post(new ActionRunnable(activity, download, (byte) 1));
								reply = new JSONObject().put("browser", true);
							} else {
								reply = new JSONObject().put("error", "Обновлений нет");
							}
							break;
						}
						case "log": {
							JSONObject out = new JSONObject();
							String text = "";
							try {
								// The null check and the throw below both land in the local catch,
								// so a missing context or unreadable file leaves text as ""
								// instead of producing an error reply.
								Context ctx = VffApp.appContext;
								if (ctx == null) {
									VpnHelper.throwNotInitialized("ctx");
									throw null;
								}
								File dir = ctx.getNoBackupFilesDir();
								File file = new File(dir, "vlog.txt");
								text = FileUtils.readText(file);
							} catch (Throwable ignored) {
							}
							reply = out.put("text", text);
							break;
						}
						case "log.clear":
							try {
								Context ctx = VffApp.appContext;
								if (ctx == null) {
									VpnHelper.throwNotInitialized("ctx");
									throw null;
								}
								File dir = ctx.getNoBackupFilesDir();
								// The boolean from delete is ignored and the local catch swallows
								// failures, so the reply is ok whether or not the log existed.
								new File(dir, "vlog.txt").delete();
							} catch (Throwable ignored) {
							}
							reply = new JSONObject().put("ok", true);
							break;
						case "best": {
							// requireNonNull turns a null result into an exception, which the
							// outer catch maps to the generic error.
							String json = Vffxray.call("best", "{}");
							reply = new JSONObject(Objects.requireNonNull(json));
							break;
						}
						case "speed.get": {
							// A missing "speed" section gives an empty object rather than null;
							// "diag" below works the same way.
							JSONObject speed = StateStore.readState().optJSONObject("speed");
							reply = speed != null ? speed : new JSONObject();
							break;
						}
						case "diag.get": {
							JSONObject diag = StateStore.readState().optJSONObject("diag");
							reply = diag != null ? diag : new JSONObject();
							break;
						}
						case "diag.start": {
							// Parsed outside the inner try, so malformed params give the generic
							// error, not the connect-first message.
							JSONObject diagParams = new JSONObject(params);
							try {
								// Any kind that safeEquals does not match to "site", including an
								// absent kind (optString gives ""), is sent as "leak".
								Intent intent = new Intent(activity, VffVpnService.class).setAction("app.elretia.DIAG").putExtra("kind", VpnHelper.safeEquals(diagParams.optString("kind"), "site") ? "site" : "leak").putExtra("host", diagParams.optString("host"));
								activity.startService(intent);
								reply = new JSONObject().put("ok", true);
							} catch (Throwable th) {
								reply = new JSONObject().put("error", "Сначала подключите VPN");
							}
							break;
						}
						case "sysvpn":
							mainHandler.post(new ActivityAction(activity, (byte) 12));
							reply = new JSONObject().put("ok", true);
							break;
						case "state": {
							JSONObject obj = new JSONObject();
							reply = obj.put("state", VpnHelper.getVpnState()).put("name", VpnHelper.getNetworkName());
							break;
						}
						case "check":
							reply = VpnHelper.buildStatusJson(activity);
							break;
						case "upd":
							reply = AppUpdater.status(activity);
							break;
						case "upd.check": {
							reply = AppUpdater.checkNow(activity);
							boolean autoUpdate = VffSettings.getBoolSetting(activity, "upd_auto");
							// The follow-up action runs on the activity's executor only when
							// auto-update is on and "avail" is present and not JSON null. The
							// check reply is returned unchanged either way.
							if (autoUpdate && !reply.isNull("avail")) {
								activity.executor.execute(new ActivityAction(activity, (byte) 9));
							}
							break;
						}
						case "upd.install":
							reply = activity.startInstall();
							break;
						case "security": {
							JSONObject obj = new JSONObject();
							reply = obj.put("genuine", VpnController.verifySignature(activity));
							break;
						}
						case "traffic":
							reply = new JSONObject().put("rx", TrafficStats.getTotalRxBytes()).put("tx", TrafficStats.getTotalTxBytes()).put("at", System.currentTimeMillis());
							break;
						case "opts":
							JSONObject config = VffSettings.buildConfig(activity);
							Object systemService = activity.getSystemService(Context.KEYGUARD_SERVICE);
							// isDeviceSecure reports whether a PIN, pattern or password protects
							// the device.
							JSONObject withExtra = config.put("secure", ((KeyguardManager) systemService).isDeviceSecure());
							PackageManager pm = activity.getPackageManager();
							String pkg = activity.getPackageName();
							// getPackageInfo can throw NameNotFoundException, which the outer
							// catch turns into the generic error.
							reply = withExtra.put("version", pm.getPackageInfo(pkg, 0).versionName);
							reply = reply.put("genuine", VpnController.verifySignature(activity));
							Resources resources = activity.getResources();
							// 48 and 32 are Configuration.UI_MODE_NIGHT_MASK and
							// UI_MODE_NIGHT_YES, so night is true only when night mode is on.
							boolean night = (resources.getConfiguration().uiMode & 48) == 32;
							reply = reply.put("night", night);
							break;
						case "opts.set":
							reply = activity.updateSetting(new JSONObject(params));
							break;
						case "mark": {
							String word = new JSONObject(params).optString("w");
							StringOps.take(word, 80);
							reply = new JSONObject().put("ok", true);
							break;
						}
						case "bars": {
							boolean light = new JSONObject(params).optBoolean("light");
							mainHandler.post(new SystemBarsUpdater(activity, light));
							reply = new JSONObject().put("ok", true);
							break;
						}
						case "apps":
							reply = VffSettings.getLauncherAppList(activity);
							break;
						case "icon": {
							String pkg2 = new JSONObject(params).optString("pkg");
							reply = VffSettings.getAppIcon(activity, pkg2);
							break;
						}
						case "presets":
							reply = VffSettings.getAppGroups(activity);
							break;
						case "remind": {
							// A missing "until" reads as 0 and is still passed to
							// scheduleReminders.
							long endTime = new JSONObject(params).optLong("until");
							AppUtil.scheduleReminders(activity, endTime);
							reply = new JSONObject().put("ok", true);
							break;
						}
						case "bypass.many": {
							reply = VffSettings.applyBypassPackages(activity, new JSONObject(params));
							// While the VPN is on, startVpn(true) runs again. Its returned JSON is
							// discarded, and the reply stays the one from applyBypassPackages.
							if (VpnHelper.getVpnState().equals("on")) {
								activity.startVpn(true);
							}
							break;
						}
						case "backup.save":
							mainHandler.post(new ActivityAction(activity, (byte) 10));
							reply = new JSONObject().put("ok", true);
							break;
						case "backup.load":
							mainHandler.post(new ActivityAction(activity, (byte) 11));
							reply = new JSONObject().put("ok", true);
							break;
						case "share.info":
							reply = VffSettings.getShareInfo(activity);
							break;
						case "share.new": {
							// The stored share user and password are removed before
							// getShareCredentials runs, and the reply is read only after that call
							// and any restart.
							SharedPreferences prefs = activity.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS);
							prefs.edit().remove("share_user").remove("share_pass").apply();
							VffSettings.getShareCredentials(activity);
							// The VPN is restarted only while it is on and the "share" setting is
							// enabled.
							if (VpnHelper.getVpnState().equals("on") && VffSettings.getBoolSetting(activity, "share")) {
								activity.startVpn(true);
							}
							reply = VffSettings.getShareInfo(activity);
							break;
						}
						case "opts.export":
							reply = VffSettings.exportCode(activity);
							break;
						case "opts.import": {
							String code = new JSONObject(params).optString("code");
							reply = VffSettings.importCode(activity, code);
							// The follow-up UI action is posted only when the import reply has an
							// "ok" key.
							if (reply.has("ok")) {
								mainHandler.post(new ActivityAction(activity, (byte) 8));
							}
							break;
						}
						// These commands pass the raw params text to Vffxray.call under the same
						// command name, and a null result is handled as for "best".
						case "choose":
						case "forget":
						case "locations":
						case "list":
						case "ping": {
							String json2 = Vffxray.call(command, params);
							reply = new JSONObject(Objects.requireNonNull(json2));
							break;
						}
						default:
							reply = new JSONObject().put("error", "неизвестная команда");
							break;
					}
				}
			} catch (Throwable th3) {
				// Covers JSON parse errors in params, checked exceptions and null results alike,
				// so the caller still gets an answer.
				reply = new JSONObject().put("error", "Ошибка приложения — попробуйте ещё раз");
			}
			mainHandler.post(new BackupTask(activity, requestId, reply));
		} catch (Throwable undeclared) {
			// Reached only by failures outside the inner catch, such as from the error put or the
			// post. run() cannot declare checked exceptions, so they leave through sneakyThrow.
			throw sneakyThrow(undeclared);
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original Throwable propagates as is; the
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}
}
