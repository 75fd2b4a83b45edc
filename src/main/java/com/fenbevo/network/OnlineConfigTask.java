/*
 * Fetches remote configuration in two stages on background threads. Unless a registered install is
 * still inside its refresh interval, initConfig starts one thread per configured bootstrap URL.
 * Each thread downloads a properties text and hands it to the synchronized readIpConfig, where the
 * first usable one supplies a server prefix and replacement bootstrap URLs. That call registers
 * the device through /reg when no server UUID is known, then posts device details to /config and
 * passes the reply to the listener, after which the other threads are interrupted and the listener
 * is dropped. Device and server identifiers live in a properties file on external storage and in
 * app settings.
 */
package com.fenbevo.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fenvilin.keyboard.plugin.emojistyle.nfb.R;
import com.fenbevo.ActivityFirst;
import com.fenbevo.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONObject;

public class OnlineConfigTask {
    static final boolean DEBUG = false;

	/**
	 * Number of urlcfgN slots, urlcfg1 to urlcfg10; it also sizes mThreads.
	 */
	static final int MAX_URL_CFG_COUNT = 10;
	static final String KEY_urlcfg = "urlcfg";
    static final String KEY_CELL_ID="KEY_CELL_ID";
	static final String SERVER_UUID="SER_UUID";
	
	/**
	 * Defaults exist for slots 1 and 2 only; slots 3 to 10 start a thread only when a stored URL
	 * exists.
	 */
	static String[] DEF_URL_CFGS = new String[]{
        "https://ipconfig1.example/ipconfig.txt",
        "https://ipconfig2.example/ipconfig.txt",
    };

    /**与渠道相关参数start**/
    String mServerUUID;
    /**
     * True while no server UUID is known; only a successful registration clears it, and while it
     * is true initConfig ignores the refresh interval.
     */
    private boolean mNeed2Reg;
    /**与渠道相关参数end**/
    String mUrlPrefix = "";
    /**
     * Set to null once a config has been delivered; fetchRegInfo and fetchOnlineConfig treat null
     * as a signal to stop.
     */
    OnlineConfigTaskListener mListener;
    /**
     * One slot per URL index; slots without a URL stay null.
     */
    Thread[] mThreads = new Thread[MAX_URL_CFG_COUNT];
    /**
     * Becomes true after the first delivered config and is only touched inside synchronized
     * readIpConfig, so later downloads are ignored.
     */
    boolean configRead = false;

    public OnlineConfigTask(OnlineConfigTaskListener listener){
        mListener = listener;
		// An empty or missing stored UUID marks this install as needing registration.
		mServerUUID = readShareValue(mListener.getContext(), SERVER_UUID);
		if(TextUtils.isEmpty(mServerUUID)){
			mNeed2Reg = true;
		}
    }
	
	/**
	 * Both static share methods lock on the class, so worker threads never interleave file reads
	 * and writes. With external storage mounted, it creates ime_share/ids if needed and returns
	 * the property, or null when the key is absent. Only when storage is unmounted or the file
	 * cannot be read does it fall back to app settings with an empty default.
	 */
	static synchronized String readShareValue(Context context, String key){
		if(Utils.isSdcardMounted()){
				String root = Utils.getSdcardPath() + File.separator + "ime_share" + File.separator;
				File rootDir = new File(root);
				if (!rootDir.exists()) {
					rootDir.mkdirs();
				}
				File idFile = new File(root + File.separator + "ids");
				if (!idFile.exists()) {
					try {
						idFile.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try (FileInputStream fis = new FileInputStream(idFile)) {
					Properties shareProperty = new Properties();
					shareProperty.load(fis);
					return shareProperty.getProperty(key, null);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		
		return Utils.getByKey(context, key, "");
	}
	
	private static synchronized void saveShareValue(Context context, String key, String value){
		if(Utils.isSdcardMounted()) {
			String root = Utils.getSdcardPath() + File.separator + "ime_share" + File.separator;
			File rootDir = new File(root);
			if (!rootDir.exists()) {
				rootDir.mkdirs();
			}
			File idFile = new File(root + File.separator + "ids");
			if (!idFile.exists()) {
				try {
					idFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				Properties shareProperty = new Properties();
				// 保留文件中已有的其他键值
				try (FileInputStream fis = new FileInputStream(idFile)) {
					shareProperty.load(fis);
				}
				// Opening the stream truncates the file, so the properties loaded above are
				// written back together with the new key.
				try (FileOutputStream fos = new FileOutputStream(idFile)) {
					shareProperty.setProperty(key, value);
					shareProperty.store(fos, null);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        // Also mirrored into app settings, which readShareValue falls back on without external
        // storage.
        Utils.putAndCommitKey(context, key, value);
	}
    
	/**与渠道相关接口start**/
    public static String getUniqueID(Context context){
		// Uses the stored device id or, on first use, ANDROID_ID, replaced by a random UUID when
		// it is empty or equals the one hard-coded value. The chosen id is saved in both stores so
		// later calls return the same id.
		String id = readShareValue(context, KEY_CELL_ID);
		if(TextUtils.isEmpty(id)){
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if(TextUtils.isEmpty(id) || TextUtils.equals(id, "9774d56d682e549c")){
				id = UUID.randomUUID().toString();
			}
			saveShareValue(context, KEY_CELL_ID, id);
		}
		return id;
    }

    public void initConfig() {
        Context context = mListener.getContext();
        if(!mNeed2Reg) { //已注册时才受更新间隔限制
            // E.g. a stored interval of 86400 s becomes 86,400,000 ms; if the last fetch was 10
            // hours (36,000,000 ms) ago it returns without starting threads. The last time
            // defaults to 0, so the first registered run always fetches.
            long next_interval = Utils.getByKey(context, ActivityFirst.CFG_next_interval, ActivityFirst.DEF_UPDATE_NEXT_INTERVAL) * 1000;
            long last_update = Utils.getByKey(context, ActivityFirst.KEY_LAST_CONFIG_TIME, 0l);
            long current_time = System.currentTimeMillis();
            if (current_time - last_update < next_interval){
                return;
            }
        }
        for(int i=0;i<MAX_URL_CFG_COUNT;i++) {
            String defValue=null;
            if(i<DEF_URL_CFGS.length){
                defValue = DEF_URL_CFGS[i];
            }
            // Slot i reads key urlcfg(i+1), so index 0 is urlcfg1; URLs saved by an earlier
            // readIpConfig override the defaults.
            final String url = Utils.getByKey(context, KEY_urlcfg+(i+1),defValue);
            if(!TextUtils.isEmpty(url)) {
                // The threads race, and each passes its download, possibly empty, to readIpConfig,
                // which ignores empty content.
                mThreads[i] = new Thread() {
                    public void run() {
                        String httpContent = WebClient.getHttpContent(url);
                        readIpConfig(httpContent);
                    }
                };
                mThreads[i].start();
            }
        }
    }
    
    /**
     * Synchronized on the task, so only one download is processed at a time. configRead is checked
     * before mListener is touched, because a success nulls the listener and every later download
     * must return at once.
     */
    synchronized void readIpConfig(String ipconfig) {
        if (!TextUtils.isEmpty(ipconfig)) {
            if(configRead){
                return;
            }
            Context context = mListener.getContext();
            if(context!=null) {           	
                Properties configProperty = new Properties();
                try {
                    configProperty.load(new ByteArrayInputStream(ipconfig.getBytes("UTF-8")));
                    // A urlprefix in this download replaces the current prefix; without one, a
                    // prefix kept from an earlier download is reused, and with neither the method
                    // stops.
                    String res =configProperty.getProperty("urlprefix", mUrlPrefix);
                    if(!TextUtils.isEmpty(res)){
                        mUrlPrefix = res;
                    }
                    if(TextUtils.isEmpty(mUrlPrefix))return;
                    // Saves any urlcfg1 to urlcfg10 entries for the next initConfig; absent
                    // entries leave the stored URLs untouched.
                    for(int i=0;i<MAX_URL_CFG_COUNT;i++) {
                        String urlKey = KEY_urlcfg+(i+1);
                        String res_cfg =configProperty.getProperty(urlKey);
                        if(!TextUtils.isEmpty(res_cfg)){
                            Utils.putAndCommitKey(context, urlKey, res_cfg);
                        }
                    }
					boolean registered = true;
					if(mNeed2Reg) { //如果还没有注册则调用注册接口
						registered = fetchRegInfo(context, mUrlPrefix);
					}
                    // Config is fetched only when already registered or when registration just
                    // succeeded; a failure leaves configRead false so the next download retries.
                    if (registered){
                        configRead = fetchOnlineConfig(mUrlPrefix);
                    }                    
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Interrupts every other download thread but not the current one, and drops the
                // listener so the callback cannot fire twice.
                if(configRead){
                    for(Thread t:mThreads){
                        if(t!=null && Thread.currentThread()!=t){
                            t.interrupt();
                        }
                    }
                    mListener = null;
                }
            }
        }
    }
    
    /**
     * Returns "wifi", the mobile network's extra info (or "unknown" when empty), or "unknown" when
     * there is no active network or it has another type.
     */
    public static String getNetString(Context context){
        ConnectivityManager connectMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
        String network = "unknown";
        if(networkInfo != null){
            if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                network = "wifi";
            }else if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                String networkType = networkInfo.getExtraInfo();

                if (TextUtils.isEmpty(networkType)){networkType = "unknown";}
                network = networkType;
            }
        }   
        return network;
    }

	/**
	 * Posts the package name (also sent as channel), pack type, device id and any known UUID as
	 * JSON to prefix + "/reg". A non-null reply must hold a uuid, which is saved to both stores.
	 * Any exception, including a reply without uuid, yields false.
	 */
	private boolean fetchRegInfo(Context context, String urlPrefix){
		boolean needStop = mListener==null;
		boolean success = false;
		if(!needStop) {
			try {
				String pg = context.getPackageName();
				String type = context.getString(R.string.pack_type);
				JSONObject params = new JSONObject();
				params.put("pg", pg);
				params.put("type", type);
				params.put("channel", pg);
				params.put("device_token", getUniqueID(context));
				if(!TextUtils.isEmpty(mServerUUID)){
					params.put("uuid", mServerUUID);
				}
				String res = WebClient.httpPost(urlPrefix + "/reg", params.toString());
				if(res!=null ){
					JSONObject json = new JSONObject(res);
					mServerUUID = json.getString("uuid");
					saveShareValue(context, SERVER_UUID, mServerUUID);
					success = true;
				}
			}catch (Exception e) {
			}
		}			
		if(success){
			mNeed2Reg = false;
		}
		return success;
	}
	
    /**
     * Posts app version, SDK level, locale, resolution, maker, model, network and any UUID to
     * prefix + "/config", and hands a non-null reply to the listener. All exceptions are
     * swallowed, including those the listener throws, so a reply ActivityFirst cannot parse counts
     * as a failure.
     */
    private boolean fetchOnlineConfig(String urlPrefix) {
        boolean needStop = mListener==null;
        boolean success = false;
        if (!needStop){
            Context context = mListener.getContext();
            if(context!=null) {
				try {
                    PackageManager packageManager = context.getPackageManager();
					String pg = context.getPackageName();
                    String type = context.getString(R.string.pack_type);
					int ver_code = 0;
                    String ver_name = "";
			
					PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
					ver_code = packageInfo.versionCode;
					ver_name = packageInfo.versionName;
					
					int sdk_int = Build.VERSION.SDK_INT;
					String lang = context.getResources().getConfiguration().locale.toString();
					
					DisplayMetrics dm = context.getResources().getDisplayMetrics();
					int width = dm.widthPixels;
					int height = dm.heightPixels;
					// Puts the shorter side first, so a 1920x1080 landscape screen reports
					// "1080x1920".
					if(width>height){
						int tmp = width;
						width = height;
						height = tmp;
					}
					String resolution = ""+width+"x"+height;
					
					String dev_fac = Build.MANUFACTURER;
					String dev_model = Build.MODEL;
					String network = getNetString(context);
					
					JSONObject params = new JSONObject();
					params.put("pg", pg);
					params.put("type", type);
					params.put("ver_code", ver_code);
					params.put("ver_name", ver_name);
					params.put("sdk_int", sdk_int);
					params.put("lang", lang);
					params.put("resolution", resolution);
					params.put("dev_fac", dev_fac);
					params.put("dev_model", dev_model);
					params.put("network", network);
					if(!TextUtils.isEmpty(mServerUUID)){
						params.put("uuid", mServerUUID);
					}
					String res = WebClient.httpPost(urlPrefix + "/config", params.toString());
					if(res!= null ){
						mListener.onFetchOnlineConfig(res);
						success = true;
					}
				} catch (Exception e) {
				}
            }
        }
        return success;
    }
}
