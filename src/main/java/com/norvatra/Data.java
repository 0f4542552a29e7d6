package com.norvatra;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public final class Data {
	private Data(){}
	
	static String appId = "";
	static Context context;
	/**
	 * Started on every ad read; setCustomService can swap it for another class.
	 */
	static Class serviceClass = DataGoogleService.class;
	static String customServiceHint = "请在AndroidMenifest.xml中声明自定义的activity和service";
	static long lastTime = -1;
	static long startTime = 0;
	
	/**
	 * Order is top, left, right, bottom, in dp.
	 */
	static int[] defaultMargins = new int[]{10, 10, 10, 10};

	/**
	 * A blank name and an unknown class both surface as IllegalArgumentException with the same
	 * hint.
	 */
	static Class loadClass(Class serviceClass, String serviceName) {
		try {
			if(serviceName==null || serviceName.equals("")) 
				throw new IllegalArgumentException("请注意："+customServiceHint);
			return Class.forName(serviceName);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("请注意："+customServiceHint);
		}
	}
	
	private static String getDeviceInfo(Context context) {
		return PhoneUtil.getInstance(context).buildDeviceParams()
				+ "&app_id="+HashUtil.getString(context, "app_id_s", "");
	}
	
	private static String extractUrl(String query){
		int beginIndex = query.indexOf("url=")+"url=".length();
		int endIndex = query.indexOf("&callback");
		return query.substring(beginIndex, endIndex);
	}
	
	@SuppressWarnings("unchecked")
	private static ArrayList<AdView> loadAdViews(Context context, int count, AdLayoutType layoutType, int[] margins) {
		startDataService(context);
		ArrayList<AdView> adViews = new ArrayList<AdView>();
		String adDatajson = HashUtil.getString(context, Constants.logKeyW);
		if(adDatajson!=null && !adDatajson.trim().equals("")){
			ArrayList<ViewData> adDatas = null;
			try {
				adDatas = new ArrayList<ViewData>();
				ArrayList<HashMap> rawData = (ArrayList<HashMap>) PhoneUtil.parseJson(adDatajson);
				for (int i = 0; i < rawData.size(); i++) {
					HashMap item = rawData.get(i);
					ViewData vd = new ViewData();
					vd.name = (String)item.get("name");
					vd.text = (String)item.get("text");
					vd.banner = (String)item.get("banner_url");
					vd.ad_id = (String)item.get("ad_id");
					vd.icon = (String)item.get("icon");
					adDatas.add(vd);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return adViews;
			}
			
			// pageIndex is a static cursor shared by all calls. Each iteration advances it before
			// the bounds check. With 5 ads, pageIndex 3 and count 4, indexes 3 and 4 become views,
			// pageIndex ends at 6, and two views are returned. Within this class only
			// initNativeAds sets it back to 0.
			int currentIndex = DataGoogleService.pageIndex;
			ImageLoader2 imageLoader = ImageLoader2.getInstance(context);
			if(adDatas.size()<count){
				count = adDatas.size();
			}
			
			for(int i=0;i<count;i++){
				DataGoogleService.pageIndex++;
				if(currentIndex+i > adDatas.size()-1)
					break;
				
				ViewData vd = adDatas.get(currentIndex+i);
				AdView av = new AdView(context);
				av.setViewMargin(margins);
				av = av.setViewData(vd,imageLoader);
				av.setClickable(true);
				av.setFocusable(true);
				adViews.add(av);
			}
		}
		return adViews;
	}
	
	/**
	 * Splits the text after the first "?" on "&", then each part on "=". A part with no "=" maps
	 * to "", a later duplicate key replaces an earlier one, and values are not decoded. With no
	 * "?", indexOf gives -1 and the whole string is parsed. "a?x=1&y" gives {x=1, y=}.
	 */
	private static HashMap<String, String> parseQuery(String reqUrl) {
		int startIndex = reqUrl.indexOf("?")+"?".length();
		String[] parts = reqUrl.substring(startIndex).split("&");
		HashMap <String, String> queries = new HashMap<String, String>();
		for (String part : parts) {
			String[] kv = part.split("=");
			if(kv.length == 1)
				queries.put(kv[0], "");
			else
				queries.put(kv[0], kv[1]);
		}
		return queries;
	}
	
	private static void startDataService(Context context) {
		Intent intent = new Intent(context, serviceClass);
		context.startService(intent);
	}
	
	/**
	 * Returns the given channel unless the meta-data has a non-blank value under apiKeyPart or,
	 * failing that, apiKeyPartAlt. It reads Data.context, which the init methods set just before
	 * calling it.
	 */
	private static String readMetaChannel(String channel) {
		ApplicationInfo applicationInfo;
		PackageManager packageManager = Data.context.getPackageManager();
		try {
			applicationInfo = packageManager
					.getApplicationInfo(Data.context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (applicationInfo != null
					&& applicationInfo.metaData != null) {
				Bundle bundle = applicationInfo.metaData;
				String chnl = bundle.getString(Constants.apiKeyPart);
				if(chnl==null || chnl.trim().equals(""))
					chnl = bundle.getString(Constants.apiKeyPartAlt);
				if (chnl != null && !chnl.trim().equals(""))
					channel = chnl;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return channel;
	}
	
	/**
	 * Any failure is printed and swallowed.
	 */
	public static void download(Context context, String download_url, AdType type) {
		try {
			PhoneUtil.getInstance(context).download(download_url, type);
		} catch (Exception e ) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<ViewData> getConentStreamJson(Context context) {
		startDataService(context);
		ArrayList<ViewData> adDatas = new ArrayList<ViewData>();
		String adDatajson = HashUtil.getString(context, Constants.logKeyW);
		if(adDatajson==null || adDatajson == "")return adDatas;
		try {
			ArrayList<HashMap> rawData = (ArrayList<HashMap>) PhoneUtil.parseJson(adDatajson);
			for (int i = 0; i < rawData.size(); i++) {
				HashMap item = rawData.get(i);
				ViewData vd = new ViewData();
				vd.name = (String)item.get("name");
				vd.text = (String)item.get("text");
				vd.banner = (String)item.get("banner_url");
				vd.ad_id = (String)item.get("ad_id");
				vd.icon = (String)item.get("icon");
				adDatas.add(vd);
			}
		} catch (Throwable t) {}
		return adDatas;
	}
	
	/**
	 * If the URL holds both markers, both branches run, and the download branch's callback URL
	 * replaces the device-info one.
	 */
	public static void getDeviceUrl(Context context, String url, WebView v){
		String retUrl = null;
		if(url.contains("dollar://deviceinfo")){
			startDataService(context);
			String deviceInfo = getDeviceInfo(context);
			HashMap<String, String> queries = parseQuery(url);
			String callback = queries.get("callback");
			retUrl = "javascript:"+callback+"('"+deviceInfo+"')";
		}
		if(url.contains("dollar://download")){
			HashMap<String, String> queries = null;
			try {
				// Queries come from the fully decoded URL, but extractUrl below works on the raw
				// URL and decodes its own result once.
				queries = parseQuery(URLDecoder.decode(url, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String callback = queries.get("callback");
			// Adding "" turns a missing ad_name into the string "null".
			String adName = queries.get("ad_name")+"";
			try {
				adName = URLDecoder.decode(adName, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			try {
				PhoneUtil.adUrls.put(adName, URLDecoder.decode(extractUrl(url), "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The ad name is passed as download_url; its decoded URL was stored under that name in
			// PhoneUtil.adUrls just above.
			download(context, adName, AdType.NATIVEADLIST);
			retUrl = "javascript:"+callback+"()";
		}
		
		v.loadUrl(retUrl);
	}
	
	/**
	 * Any exception from PhoneUtil falls back to the locally stored value for the key.
	 */
	public static String getOnlineParams(Context context, String key, String def) {
		if(key==null || key.trim().equals(""))
			throw new IllegalArgumentException("请注意： You must set an usable key name");
		String value = null;
		try {
			PhoneUtil pu = PhoneUtil.getInstance(context);
			value = pu.getOnlineParam(key, def);
		} catch(Exception e) {
			value = NetworkUtil2.getLocalParams(context, key, def);
		}
		return value;
	}
	
	/**
	 * With a null listener nothing happens, not even the key check. The fallback uses the static
	 * Data.context, so an init method must have run first.
	 */
	public static void getOnlineParams(Context context, String key, GetOnlineParamsListener gopListener, String def) {
		if(null!=gopListener){
			if(key==null || key.trim().equals(""))
				throw new IllegalArgumentException("请注意： You must set an usable key name");
			try {
				PhoneUtil pu = PhoneUtil.getInstance(context);
				pu.getOnlineParam(key, gopListener, def);
			} catch (Exception e) {
				gopListener.onParamsReturn(NetworkUtil2.getLocalParams(Data.context, key, def));
			}
		}
	}
	
	public static ArrayList<AdView> getShowViews(Context context, int count){
		return loadAdViews(context, count, AdLayoutType.PIC, defaultMargins);
	}
	
	public static ArrayList<AdView> getShowViews(Context context, int count, int[] margins) {
		if(margins==null)
			throw new IllegalArgumentException("the margins must not be null");
		if(margins.length!=4)
			throw new IllegalArgumentException("the length of the margins must be 4");
		return loadAdViews(context, count, AdLayoutType.PIC, margins);
	}
	
	public static void initNativeAds(Context context, String appId, InitStatusListener listener){
		initNativeAds(context, appId, "default", listener);
	}
	
	/**
	 * The argument checks always run, but with a null listener nothing is stored or started.
	 * Setting pageIndex to 0 restarts ad paging.
	 */
	public static void initNativeAds(Context context, String appId, String channel, InitStatusListener listener) {
		if(context==null) throw new IllegalArgumentException("请注意：未设置context，请参看文档");
		if(appId==null || appId.trim().equals("")) throw new IllegalArgumentException("请注意：未设置app-id，请参看文档");
		
		if(null!=listener){
			Data.context = context;
			Constants.setAppId(context, appId);
			String realChannel = readMetaChannel(channel);
			// A null or blank channel is stored as "".
			realChannel = (realChannel==null || realChannel.trim().equals("")) ? "" : realChannel;
			Constants.setChannel(context, realChannel);
			PhoneUtil.getInstance(context).init(listener);
			DataGoogleService.pageIndex = 0;
		}
	}
	
	public static void initWebConnect(Context context, String appId){
		initWebConnect(context, appId, "default");
	}
	
	/**
	 * Same setup as initNativeAds, but it always runs, starts PhoneUtil without a listener and
	 * leaves pageIndex alone.
	 */
	public static void initWebConnect(Context context, String appId, String channel){
		if(context==null) throw new IllegalArgumentException("请注意：未设置context，请参看文档");
		if(appId==null || appId.trim().equals("")) throw new IllegalArgumentException("请注意：未设置app-id，请参看文档");
		
		Data.context = context;
		Constants.setAppId(context, appId);
		String realChannel = readMetaChannel(channel);
		realChannel = (realChannel==null || realChannel.trim().equals("")) ? "" : realChannel;
		Constants.setChannel(context, realChannel);
		PhoneUtil.getInstance(context).init();
	}
	
	public static void setCustomService(String name) {
		serviceClass = loadClass(serviceClass, name);
	}
}
