/*
 * Keeps the downloaded web bundle that the app's pages are served from, and adds VPN start/stop,
 * status and small shared utilities. updateWeb reads a remote manifest and assembles a
 * hash-checked copy in web-new, marked with .ver and .ok. isWebReady later moves web-new into web
 * if its .ok matches the package's lastUpdateTime, and openWebFile serves files from web only
 * while that check passes. The readiness result is cached in cachedReady, so a staged bundle is
 * swapped in only on the first check after cachedReady is null. VPN state comes from the
 * StateStore JSON; appendLog serialises log writes on LOCK.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;

import app.elretia.MainActivity;
import app.elretia.VffApp;
import app.elretia.VffVpnService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VpnHelper{
	public static final int[] EMPTY_INTS={};

	public static final Object[] EMPTY_OBJECTS={};

	// общий замок для записи лога
	public static final Object LOCK=new Object();
	/**
	 * Holds the first readiness result; null means not yet computed, and once set later calls
	 * return it without touching disk.
	 */
	public static volatile Boolean cachedReady;


	// Если в web-new лежит готовая версия для текущей установки — подменяем ею web. Результат кэшируется.
	public static boolean isWebReady(Context ctx){
		Boolean cached=cachedReady;
		if(cached!=null)return cached;
		var staging=new File(ctx.getFilesDir(),"web-new");
		boolean stagingReady;
		try{
			// .ok stores the package lastUpdateTime from when the bundle was staged, so a bundle
			// staged before an app update no longer counts; a missing or unreadable file counts as
			// not ready.
			stagingReady=FileUtils.readText(new File(staging,".ok")).equals(getLastUpdateTime(ctx));
		}catch(Throwable e){stagingReady=false;}

		// Deletes any leftover web-old, moves web aside, moves web-new into place, then deletes
		// the previous copy.
		if(stagingReady){
			var current=getWebDir(ctx);
			var old=new File(ctx.getFilesDir(),"web-old");
			FileUtils.deleteRecursively(old);
			if(current.exists())current.renameTo(old);
			staging.renameTo(current);
			FileUtils.deleteRecursively(old);
		}

		boolean ready;
		try{
			// Decided on the web directory after any swap; a stale or missing .ok makes
			// openWebFile return null.
			ready=FileUtils.readText(new File(getWebDir(ctx),".ok")).equals(getLastUpdateTime(ctx));
		}catch(Throwable e){ready=false;}
		cachedReady=ready;
		return ready;
	}


	// В файле лога храним только последние 200 строк
	public static void appendLog(String msg){
		synchronized(LOCK){
			try{
				String stamp=new SimpleDateFormat("dd.MM HH:mm:ss",Locale.ROOT).format(new Date());
				var ctx=VffApp.appContext;
				// Without an app context this throws, the catch below swallows it, and nothing is
				// logged.
				if(ctx==null)throwNotInitialized("ctx");
				var lines=new File(ctx.getNoBackupFilesDir(),"vlog.txt");
				var old=lines.exists() ? FileUtils.readLines(lines) : new ArrayList<String>();
				// Keeps at most 199 earlier lines so the file holds at most 200 with the new one;
				// with 250 existing lines, entries 51 to 249 stay.
				var kept=old.size() > 199 ? old.subList(old.size()-199,old.size()) : old;
				var next=new ArrayList<String>(kept.size()+1);
				for(var l : kept)next.add((String)l);
				// Newlines become spaces so each message stays a single line and the line count
				// above stays accurate.
				next.add(stamp+"  "+StringOps.take(msg.replace('\n',' '),200));
				FileUtils.writeText(lines,CollectionUtils.joinToString(next,"\n",null,62));
			}catch(Throwable e){
				// лог это не критично
			}
		}
	}

	public static boolean safeEquals(Object a,Object b){
		if(a==null)return b==null;
		else return a.equals(b);
	}

	public static int coerceIn(int value,int min,int max){
		// coerceIn(15,0,10) gives 10 and coerceIn(-3,0,10) gives 0; only an inverted range throws.
		if(min > max)throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum "+max+" is less than minimum "+min+".");
		if(value < min)return min; else if(value > max)return max; else return value;
	}

	public static File getWebDir(Context ctx){return new File(ctx.getFilesDir(),"web");}

	// The page bundle's site; the setting (system property) elretia.web.site points it elsewhere.
	public static String webSite(){return System.getProperty("elretia.web.site","https://app.examplevpn.example/");}


	// Скачивает ответ целиком, не больше limit байт
	public static byte[] fetchBytes(String url,long limit)throws Exception{
		// Proxy.NO_PROXY ignores any system proxy, and because redirects are not followed a 3xx
		// response fails the 200 check.
		var conn=(HttpURLConnection)new URL(url).openConnection(Proxy.NO_PROXY);
		conn.setConnectTimeout(8000);
		conn.setReadTimeout(15000);
		conn.setInstanceFollowRedirects(false);
		conn.setUseCaches(false);
		if(conn.getResponseCode()!=200)throw new Exception("код "+conn.getResponseCode());
		try(var in=conn.getInputStream()){
			var bos=new ByteArrayOutputStream();
			var part=new byte[32*1024];
			int n;
			// The size is checked after each 32 KiB read, so exactly limit bytes pass and one byte
			// more fails, with up to one extra chunk buffered first.
			while((n=in.read(part))>=0){bos.write(part,0,n);if(bos.size()>limit)throw new Exception("файл больше ожидаемого");}
			return bos.toByteArray();
		}
	}

	/**
	 * Missing keys default to no lockdown, an empty name and the state "off".
	 */
	public static boolean isLockdown(){return StateStore.readState().optBoolean("lockdown",false);}

	public static String getNetworkName(){return StateStore.readState().optString("name","");}

	public static String getVpnState(){return StateStore.readState().optString("state","off");}

	public static void startVpn(Context ctx){
		var intent=new Intent(ctx,VffVpnService.class).setAction("app.elretia.START");
		// From API 26 the start goes through ServiceUtils.startForeground; older releases use a
		// plain startService.
		if(Build.VERSION.SDK_INT>=26){
			ServiceUtils.startForeground(ctx,intent);
			return;
		}
		ctx.startService(intent);
	}

	public static void stopVpn(Context ctx){
		ctx.startService(new Intent(ctx,VffVpnService.class).setAction("app.elretia.STOP"));
	}

	public static List<Object> singleList(Object element){
		return Collections.singletonList(element);
	}

	// Отдаёт файл из скачанной веб-части, если она готова и путь не выходит за её пределы
	public static FileInputStream openWebFile(MainActivity act,String relPath) throws IOException{
		if(!isWebReady(act))return null;
		var root=getWebDir(act);
		// отбрасываем ведущие '/'
		int start=0;
		while(start<relPath.length() && relPath.charAt(start)=='/')start++;
		var f=new File(root,relPath.substring(start));
		if(!f.isFile())return null;
		// Путь с .. не должен выйти за пределы webDir
		if(!f.getCanonicalPath().startsWith(getWebDir(act).getCanonicalPath()+File.separator))return null;
		return new FileInputStream(f);
	}

	public static boolean isAppUrl(Uri u){
		var site=MainActivity.SITE_URI;

		// Compares scheme, host and port only, so any path on the site matches; a missing port is
		// -1 on both sides.
		return safeEquals(u.getScheme(),site.getScheme()) && safeEquals(u.getHost(),site.getHost()) && u.getPort()==site.getPort();
	}

	public static String readAll(Reader reader)throws IOException{
		var out=new StringWriter();
		var buf=new char[8192];
		for(int n=reader.read(buf);n>=0;n=reader.read(buf))out.write(buf,0,n);
		return out.toString();
	}

	// Список проверок защиты для экрана статуса
	public static JSONObject buildStatusJson(Context ctx)throws JSONException{
		var list=new JSONArray();

		boolean upVpn=getVpnState().equals("on");
		// The regex shortens names like "Frankfurt · запасной 2" to "Frankfurt #2" for display.
		addStatusItem(list,"vpn",upVpn,"VPN подключён",upVpn ? "Локация «"+getNetworkName().replaceAll("\\s*·\\s*запасной\\s*(\\d+)"," #$1")+"»" : "Подключите VPN — остальные проверки покажут больше");

		// ищем сеть с транспортом VPN и смотрим её маршруты
		var cm=ctx.getSystemService(ConnectivityManager.class);
		Network tun=null;
		// Uses the first network that has VPN transport; with none, tun stays null and the route
		// checks are skipped.
		for(var n : cm.getAllNetworks()){
			var caps=cm.getNetworkCapabilities(n);
			if(caps!=null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){tun=n;break;}
		}
		var linkNullable=tun!=null ? cm.getLinkProperties(tun) : null;
		if(upVpn && linkNullable!=null){
			var routes=new ArrayList<String>();
			for(var rt : linkNullable.getRoutes())routes.add(rt.getDestination().toString());
			boolean noipv6=VffSettings.getBoolSetting(ctx,"noipv6");
			boolean v4=!routes.isEmpty() && routes.contains("0.0.0.0/0");
			addStatusItem(list,"dns",v4,"DNS — внутри VPN",v4 ? "Адреса сайтов узнаём через VPN, провайдер их не видит" : "Часть запросов DNS может идти мимо VPN");
			addStatusItem(list,"v4",v4,"Весь интернет (IPv4) — через VPN",v4 ? "Маршрут по умолчанию — в туннель" : "Часть адресов идёт мимо VPN");
			var v6=!routes.isEmpty() && routes.contains("::/0");
			// The noipv6 setting changes only the title; the pass mark still depends on a ::/0
			// route.
			addStatusItem(list,"v6",v6,noipv6 ? "IPv6 — закрыт внутри VPN" : "IPv6 — через VPN",v6 ? "Мимо VPN не уходит" : "IPv6 может идти мимо VPN");
		}else if(upVpn){
			// The VPN reports "on" but Android gives no tunnel link properties, so one failing
			// item replaces the route checks.
			addStatusItem(list,"tun",false,"Туннель","Android не показал туннель — переподключите VPN");
		}

		boolean lockdown=isLockdown();
		addStatusItem(list,"lockdown",lockdown,"Без VPN — без интернета",lockdown ? "Включено в Android: при обрыве трафик мимо не уйдёт" : "Выключено: при обрыве или смене локации трафик может уйти напрямую");

		int bypassCount=VffSettings.getBypassSet(ctx).size();
		// With bypassed apps ok is null, meaning neither pass nor fail, which addStatusItem writes
		// as JSON null.
		addStatusItem(list,"bypass",bypassCount==0 ? true : null,"Приложения мимо VPN",bypassCount==0 ? "Нет — всё идёт через VPN" : bypassCount+" — идут напрямую, их провайдер видит");

		addStatusItem(list,"genuine",VpnController.verifySignature(ctx),"Приложение подлинное",VpnController.verifySignature(ctx) ? "Подписано ExampleVPN" : "Подпись чужая — удалите и скачайте с examplevpn.example");

		// "at" records when the checks were made.
		var obj=new JSONObject().put("list",list).put("at",System.currentTimeMillis());

		return obj;
	}


	public static final void addStatusItem(JSONArray list,String id,Boolean ok,String title,String detail)throws JSONException{
		// A null ok is written as JSONObject.NULL because put with a null value would drop the
		// "ok" key.
		list.put(new JSONObject().put("id",id).put("ok",ok==null ? JSONObject.NULL : ok).put("title",title).put("detail",detail));
	}

	public static Set<Object> setOf(Object... elements){
		switch(elements.length){
			// Zero and one element give immutable sets; larger inputs give a mutable LinkedHashSet
			// in argument order with duplicates merged.
			case 0:return java.util.Collections.EMPTY_SET;
			case 1:return Collections.singleton(elements[0]);
			default:{
				var set=new LinkedHashSet<Object>(AppUtil.hashCapacity(elements.length));
				for(var e : elements)set.add(e);
				return set;
			}
		}
	}

	public static void setVpnState(String state){
		StateStore.updateState(new JsonStringSetter(state,(byte)0));
	}

	// SHA-256 потока в hex; поток закрывается
	public static String sha256Hex(InputStream in)throws IOException,IllegalAccessException,InvocationTargetException,NoSuchAlgorithmException{
		try{
			var md=MessageDigest.getInstance("SHA-256");
			int n;
			var buf=new byte[64*1024];
			while((n=in.read(buf))>=0)md.update(buf,0,n);
			var hex=new StringBuilder();
			// Two lowercase hex digits per byte give a 64-character string, the form the manifest
			// hashes are compared in.
			for(byte b : md.digest())hex.append(String.format("%02x",b));

			return hex.toString();
		}finally{in.close();}
	}

	public static String getLastUpdateTime(Context ctx)throws PackageManager.NameNotFoundException{
		// lastUpdateTime changes with each install or update, tying a staged bundle to the
		// installation that built it.
		return String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0).lastUpdateTime);
	}

	// Собирает новую версию веб-части в web-new; true — версия готова к подмене при следующем запуске
	public static boolean updateWeb(Context ctx)throws Exception{
		var prefs=ctx.getSharedPreferences("vff_web",Context.MODE_PRIVATE);
		// не чаще раза в минуту
		if(System.currentTimeMillis()-prefs.getLong("last",0)<60000)return false;
		prefs.edit().putLong("last",System.currentTimeMillis()).apply();

		byte[] bytes=fetchBytes(webSite()+"files.json",512L*1024);
		var json=new JSONObject(new String(bytes,java.nio.charset.StandardCharsets.UTF_8));
		// A manifest with level below 4, or without level (optInt gives 0), is ignored.
		if(json.optInt("level")<4)return false;
		var remoteVer=json.getString("ver");
		var webDir=getWebDir(ctx);

		// версия, вшитая в assets
		String bundleVer="";
		try(var in=ctx.getAssets().open("web/files.json")){
			bundleVer=new JSONObject(readAll(new BufferedReader(new InputStreamReader(in,java.nio.charset.StandardCharsets.UTF_8),8192))).optString("ver");
		}catch(Throwable ignored){}
		// With no downloaded bundle ready and the remote version equal to the one in assets,
		// nothing is staged and false is returned.
		if(!(!isWebReady(ctx) && safeEquals(remoteVer,bundleVer))){

			if(isWebReady(ctx)){
				String curVer="";
				try{
					curVer=FileUtils.readText(new File(webDir,".ver"));
				}catch(Throwable ignored){}
				// The installed bundle already has the remote version.
				if(curVer.equals(remoteVer))return false;
			}

			// эта версия уже собрана в web-new
			String stagedVer="";
			try{
				stagedVer=FileUtils.readText(new File(ctx.getFilesDir(),"web-new/.ver"));
			}catch(Throwable ignored){}
			if(stagedVer.equals(remoteVer)){
				String stagedOk="";
				try{
					stagedOk=FileUtils.readText(new File(ctx.getFilesDir(),"web-new/.ok"));
				}catch(Throwable ignored){}
				// Already staged for this installation, so true is returned without downloading
				// again; a stale .ok leads to restaging.
				if(stagedOk.equals(getLastUpdateTime(ctx)))return true;
			}

			var files=json.getJSONObject("files");
			var staging=new File(ctx.getFilesDir(),"web-new");
			// Staging always starts from an empty directory, so files from an earlier attempt
			// never mix in.
			FileUtils.deleteRecursively(staging);
			staging.mkdirs();
			var root=staging.getCanonicalPath()+File.separator;

			var keys=files.keys();
			while(keys.hasNext()){
				var name=keys.next();
				// Names with "..", absolute names and names under "my/" are skipped; the canonical
				// check below catches any other path leaving staging.
				if(StringOps.contains(name,"..",false)||name.startsWith("/")||name.startsWith("my/"))continue;
				var wantedSha=files.getString(name);
				var outFile=new File(staging,name);
				if(!outFile.getCanonicalPath().startsWith(root))continue;
				var parent=outFile.getParentFile();
				if(parent!=null)parent.mkdirs();
				// файл с нужным хешем уже есть в текущей веб-части — копируем его
				var localFile=new File(webDir,name);
				// A file whose hash matches in the current bundle is copied locally instead of
				// downloaded; sha256Hex closes the stream it reads.
				if(isWebReady(ctx) && localFile.isFile() && sha256Hex(new FileInputStream(localFile)).equals(wantedSha)){
					if(!localFile.exists())throw new FileCopyException(localFile,null,"The source file doesn't exist.");
					if(outFile.exists() && !outFile.delete())throw new FileCopyException(localFile,outFile,"Tried to overwrite the destination, but failed to delete it.");
					if(localFile.isDirectory()){
						if(!outFile.mkdirs())throw new FileOperationException(localFile,outFile,"Failed to create target directory.");
						continue;
					}
					var outParent=outFile.getParentFile();
					if(outParent!=null)outParent.mkdirs();
					try(var in=new FileInputStream(localFile); var out=new FileOutputStream(outFile)){
						AppUtil.copy(in,out);
					}
					continue;
				}
				// файл с нужным хешем есть в assets
				boolean fromAsset=false;
				try(var in=ctx.getAssets().open("web/"+name)){
					// A missing asset throws, is caught, and leaves fromAsset false; the asset is
					// opened again for copying because hashing closed the first stream.
					fromAsset=sha256Hex(in).equals(wantedSha);
				}catch(Throwable ignored){}
				if(fromAsset){
					try(var in=ctx.getAssets().open("web/"+name); var out=new FileOutputStream(outFile)){
						AppUtil.copy((in),out);
					}
					continue;
				}
				// иначе скачиваем и проверяем хеш до записи
				byte[] fileBytes=fetchBytes(webSite()+name,8L*1024*1024);
				var hex=new StringBuilder();
				for(byte b : MessageDigest.getInstance("SHA-256").digest(fileBytes))hex.append(String.format("%02x",b));
				var hash=hex.toString();
				if(!hash.equals(wantedSha)){
					FileUtils.deleteRecursively(staging);
					return false;
				}
				try(var out=new FileOutputStream(outFile)){out.write(fileBytes);}
			}
			// .ver and .ok are written last, so an interrupted staging has no .ok and isWebReady
			// never swaps it in.
			FileUtils.writeText(new File(staging,".ver"),remoteVer);
			FileUtils.writeText(new File(staging,".ok"),getLastUpdateTime(ctx));
			return true;
		}else{
			return false;
		}
	}

	public static void throwNotInitialized(String name){
		var e=new AppException("lateinit property "+ name +" has not been initialized");
		var cl=VpnHelper.class.getName();
		var trace=e.getStackTrace();
		// убираем из трассы кадры этого класса
		int last=-1;
		// Finds the last frame from this class so the trace starts at the caller; frames
		// [throwNotInitialized, appendLog, Caller.run] become [Caller.run].
		for(int j=0;j < trace.length;++j){
			if(cl.equals(trace[j].getClassName()))last=j;
		}
		trace=Arrays.copyOfRange(trace,last+1,trace.length);
		e.setStackTrace(trace);
		// sneakyThrow never returns; it throws e as is, and the throw keyword here only marks the
		// line as ending the method.
		throw sneakyThrow(e);
	}

	public static IntRange createRange(int a,int b){
		// Half-open range [a,b): createRange(2,5) gives 2..4; with b at Integer.MIN_VALUE, b-1
		// would wrap around, so the empty range is returned.
		if(b<=Integer.MIN_VALUE)return IntRange.EMPTY;
		else return new IntRange(a,b-1,1);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)throws T{
		// The type parameter is erased at run time, so the cast does nothing and any Throwable is
		// thrown without being declared.
		throw (T)thrown;
	}
}
