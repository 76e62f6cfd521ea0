/*
 * Base application that, at process start, gathers device and package facts into static fields and
 * builds a user agent string. It also watches external storage mounts, keeps the file and cache
 * roots current, and shows a toast when storage goes away or comes back. It owns process-wide
 * helpers: a bitmap memory cache sized in bytes, a TCCache started on first use, a stored OAuth
 * token, and short-lived status notifications. Subclasses supply the social-platform clients and
 * the Flurry id through factory methods, and this class creates each one on first request. The
 * statics are filled in onCreate, so code that reads them must run after it.
 */
package com.tc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LruCache;
import androidx.multidex.MultiDexApplication;

import com.baidu.mapapi.SDKInitializer;
import com.tc.net.TCCache;
import com.tc.net.TCNetUtil;
import com.tc.net.httpclient.TCHttpCache;
import com.tc.sns.TCQQ;
import com.tc.sns.TCSinaWeibo;
import com.tc.sns.TCTencentWeibo;
import com.tc.sns.TCWeiXin;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class TCApplication extends MultiDexApplication {

	public static String appCode;

	public static String appName;

	public static String appVersionName;

	/**
	 * TCAppUpdate.getUpdateInfo compares manifest version codes against this value.
	 */
	public static int appVersionCode;

	public static int screenWidth;

	public static int screenHeight;

	public static int statusBarHeight;

	public static String appFileRoot;

	public static String appCacheRoot;

	public static boolean isPad;

	private String flurryId;

	public final static String TC_OAUTH_TOKEN = "TC_OAUTH_TOKEN";

	public static String userAgent;

	/** The server every request of com.tc.net goes to (R.string.api_base_url), whatever host its URL names. */
	public static String serverUrl;

	/**
	 * Filled in order with appCode, version name, manufacturer, model, Android release, "test" or
	 * "production", and the id from getTCId.
	 */
	private static final String USER_AGENT_FORMAT = "%1$s/%2$s (%3$s %4$s; Android %5$s; class/%6$s; TouchChina/%7$s)";

	public static String uuid;

	/**
	 * Passed to TCNetUtil.toMd5 in each hashing round of getTCId.
	 */
	private static final char[] HEX_DIGITS4USER_AGENT = { '1', 'F', 'A', 'C', '5', '6', '3', 'B', 'E', '4', '9', '2',
			'8', 'D', '0', '7' };

	/**
	 * Shared by TCAppUpdate's download and any other task given to it. It has seven threads per
	 * available processor, so 28 threads on a four-core device.
	 */
	public static final Executor TC_ASYNCTASK_THREAD_POOL_EXECUTOR = Executors
			.newFixedThreadPool((Runtime.getRuntime().availableProcessors() * 7));

	private BroadcastReceiver broadcastReceiver;

	private TCActivity mainActivity;

	private LruCache<String, Bitmap> lruCache;

	private NotificationManager notificationManager;

	private TCCache tcCache;

	private TCWeiXin tcWeiXin;

	private TCSinaWeibo tcSinaWeibo;

	private TCQQ tcQQ;

	private TCTencentWeibo tcTencentWeibo;

	@Override
	public void onCreate() {
		super.onCreate();

		// Captured before it is replaced, so the wrapper can log the crash and then pass it on,
		// keeping the platform's normal crash handling.
		final Thread.UncaughtExceptionHandler sysDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.UncaughtExceptionHandler appDefaultUEH = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.e("CMApplication", "Uncaught exception is: ", ex);
				sysDefaultUEH.uncaughtException(thread, ex);
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(appDefaultUEH);

		// Runs before checkStorage because showSDCardTip puts appName into its message.
		initAppInfo();

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addDataScheme("file");

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				checkStorage(true);
			}
		};

		registerReceiver(broadcastReceiver, intentFilter);
		// Both roots start as empty strings, so the first checkStorage(true) sees a change. An
		// external directory that exists is then recorded without a toast, and only a missing one
		// shows the "removed" toast.
		appFileRoot = "";
		appCacheRoot = "";
		checkStorage(true);

		// appCacheRoot is null when external cache storage is unavailable at start; the HTTP cache
		// root is then left unset.
		if (appCacheRoot != null) {
			TCHttpCache.sharedCache().setCacheRoot(appCacheRoot);
		}
	}

	private void initAppInfo() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		getStatusBarHeight();

		PackageManager pm = getPackageManager();
		try {
			PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
			appVersionCode = pinfo.versionCode;
			appVersionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		ApplicationInfo applicationInfo = getApplicationInfo();
		appCode = applicationInfo.loadDescription(pm).toString();
		appName = applicationInfo.loadLabel(pm).toString();

		// Must run before the user agent is built, because getTCId hashes uuid.
		getUUID();

		// True for the large and xlarge screen size classes.
		isPad = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

		userAgent = String.format(USER_AGENT_FORMAT, appCode, appVersionName, Build.MANUFACTURER, Build.MODEL,
				Build.VERSION.RELEASE, (isEditorVersion() ? "test" : "production"), getTCId());
		serverUrl = getString(R.string.api_base_url);
	}

	private void getStatusBarHeight() {
		Class<?> c = null;
		Object obj = null;
		Field field = null;
		int x = 0;
		try {
			// Reads the internal status_bar_height resource id by reflection. If any step throws,
			// the error is printed and statusBarHeight keeps its value, which is 0 the first time.
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			x = Integer.parseInt(field.get(obj).toString());
			statusBarHeight = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses ANDROID_ID unless it equals the one constant compared here. In that case it falls back
	 * to the telephony device id, and to a random UUID if that id is null or any exception is
	 * thrown. A random UUID is not saved, so it changes with each process start.
	 */
	private void getUUID() {
		String androidIdStr = android.provider.Settings.Secure.getString(getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		try {
			if (!"9774d56d682e549c".equals(androidIdStr)) {
				uuid = androidIdStr;
			} else {
				String deviceId = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
				if (deviceId == null) {
					uuid = UUID.randomUUID().toString();
				} else {
					uuid = deviceId;
				}
			}
		} catch (Exception e) {
			uuid = UUID.randomUUID().toString();
		}
	}

	private String getTCId() {
		String str = "";
		// Runs 20 rounds. Each round hashes the upper-cased join of appCode, the previous round's
		// result (empty in the first round) and uuid, so the same pair of values always gives the
		// same id.
		for (int i = 0; i < 20; i++) {
			str = TCNetUtil.toMd5((appCode + str + uuid).toUpperCase().getBytes(), HEX_DIGITS4USER_AGENT);
		}
		return str;
	}

	/**
	 * With true (startup and mount broadcasts) it shows a toast only when the root changed,
	 * picking "mounted" when the new root exists. With false (isStorageAvailable) it shows the
	 * "removed" toast whenever the root is null. In both modes the cache root is refreshed. If the
	 * file root is gone and a main activity is registered, that activity is sent home.
	 */
	private void checkStorage(boolean isAfterIntentFilter) {
		String tempAppFileRoot = getAppFileRoot();
		if (isAfterIntentFilter) {
			if (appFileRoot != tempAppFileRoot) {
				// Skips the toast on the very first call, when the previous root is still the
				// initial empty string and storage is present.
				if (!"".equals(appFileRoot) || tempAppFileRoot == null) {
					showSDCardTip(tempAppFileRoot != null);
				}
				appFileRoot = tempAppFileRoot;
			}
		} else {
			if (appFileRoot != tempAppFileRoot) {
				appFileRoot = tempAppFileRoot;
			}
			if (appFileRoot == null) {
				showSDCardTip(false);
			}
		}

		String tempAppCacheRoot = getAppCacheRoot();
		if (appCacheRoot != tempAppCacheRoot) {
			appCacheRoot = tempAppCacheRoot;
		}

		if (appFileRoot == null && mainActivity != null) {
			mainActivity.back2Home();
		}
	}

	private String getAppFileRoot() {
		// Null when shared storage is unavailable. Otherwise the path ends with a slash, so
		// callers can append file names.
		File file = getExternalFilesDir(null);
		return file != null ? (file.getAbsolutePath() + "/") : null;
	}

	private String getAppCacheRoot() {
		File file = getExternalCacheDir();
		return file != null ? (file.getAbsolutePath() + "/") : null;
	}

	private void showSDCardTip(boolean isMounted) {
		Toast toast = Toast.makeText(
				TCApplication.this,
				isMounted ? String.format("SD卡已挂载！\n又可以愉快得使用 %1$s 了呢！", appName) : String.format(
						"SD卡已弹出！\n继续使用 %1$s 会导致异常、崩溃\n请保证SD卡正确挂载再继续使用\n阿里嘎多", appName), Toast.LENGTH_LONG);
		try {
			// Reaches into Toast's private mNextView to center the text and widen line spacing. If
			// the field is missing or cannot be read, the error is printed and the toast is shown
			// without the styling.
			Field field = toast.getClass().getDeclaredField("mNextView");
			field.setAccessible(true);
			LinearLayout linearLayout = (LinearLayout) field.get(toast);
			TextView tv = (TextView) linearLayout.getChildAt(0);
			tv.setGravity(Gravity.CENTER);
			// 长文本的行间距
			tv.setLineSpacing(0.0f, 1.2f);
			field.setAccessible(false);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		toast.show();
	}

	public void setMainActivity(TCActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public boolean isStorageAvailable() {
		// Refreshes the roots first, so a missing root also shows a toast and sends the main
		// activity home.
		checkStorage(false);
		return appFileRoot != null;
	}

	public void pressIcon(Class<?> launcher) {
		Intent in = new Intent(Intent.ACTION_MAIN);
		in.addCategory(Intent.CATEGORY_LAUNCHER);
		in.setClass(this, launcher);
		startActivity(in);
	}

	public abstract boolean isEditorVersion();

	public Bitmap getTCBitmap(String path) {
		if (lruCache == null) {
			// A quarter of the VM heap limit in bytes, matching sizeOf's byte count. With a 256 MB
			// limit the cache holds 64 MB, about eight 1080×1920 ARGB_8888 bitmaps of 4320 × 1920
			// = 8,294,400 bytes each.
			int maxMemory = (int) Runtime.getRuntime().maxMemory();
			lruCache = new BitmapLruCache(maxMemory / 4);
		}
		Bitmap bitmap = lruCache.get(path);
		// A bitmap recycled elsewhere is dropped from the cache and treated as a miss.
		if (bitmap != null && bitmap.isRecycled()) {
			lruCache.remove(path);
			bitmap = null;
		}
		return bitmap;
	}

	public void putTCBitmap(String path, Bitmap bitmap) {
		if (lruCache == null) {
			int maxMemory = (int) Runtime.getRuntime().maxMemory();
			lruCache = new BitmapLruCache(maxMemory / 4);
		}
		// Replacing an existing path triggers entryRemoved, which recycles the old bitmap, so
		// callers must stop using a bitmap once another is put under its key.
		lruCache.put(path, bitmap);
	}

	public void releaseTCBitmap() {
		if (lruCache != null) {
			// entryRemoved recycles each evicted bitmap. The GC and finalization calls only
			// request collection.
			lruCache.evictAll();
		}
		System.gc();
		System.runFinalization();
	}

	public String getAppCachePicByTime() {
		String root = getAppCacheRoot();
		if (root == null) {
			return null;
		}
		// Uses a fresh getAppCacheRoot call, not the static field, and names the file by the
		// millisecond clock. Two calls within the same millisecond return the same path.
		return root + System.currentTimeMillis() + ".png";
	}

	public void initBMap() {
		SDKInitializer.initialize(this);
	}

	public TCCache getTCCache() {
		if (tcCache == null) {
			tcCache = new TCCache(this);
			// Started once, on first request; later calls return the same running instance.
			tcCache.start();
		}
		return tcCache;
	}

	public void setTCToken(String oauth_token) {
		// The preference file and its single key share the name TC_OAUTH_TOKEN. commit writes
		// synchronously on the calling thread, and getTCToken returns null until a token is set.
		SharedPreferences mysharedpreferences = getSharedPreferences(TC_OAUTH_TOKEN, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mysharedpreferences.edit();
		editor.putString(TC_OAUTH_TOKEN, oauth_token);
		editor.commit();
	}

	public String getTCToken() {
		SharedPreferences mysharedpreferences = getSharedPreferences(TC_OAUTH_TOKEN, Context.MODE_PRIVATE);
		return mysharedpreferences.getString(TC_OAUTH_TOKEN, null);
	}

	public void gotoAPPStore() {
		String mAddress = "market://details?id=" + getPackageName();
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse(mAddress));
		marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(marketIntent);
	}

	@SuppressWarnings("deprecation")
	public void showANotification(int iconId, String content) {
		Notification.Builder n = new Notification.Builder(getApplicationContext());
		n.setSmallIcon(iconId);
		n.setContentTitle(content);
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(), 0);
		n.setContentIntent(pi);
		Notification no = n.build();
		// FLAG_NO_CLEAR stops the user from swiping it away, so only the delayed cancel removes
		// it.
		no.flags = Notification.FLAG_NO_CLEAR;
		// The no-argument Handler below binds to the calling thread's Looper, so this method must
		// run on a thread that has one, such as the main thread.
		final int notificationId = showNotification(no);
		// cancel the notification after two seconds
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				notificationManager.cancel(notificationId);
			};
		}.sendEmptyMessageDelayed(0, 2000L);
	}

	public void showNotification(int notificationId, Notification notification) {
		notificationManager.notify(notificationId, notification);
	}

	public int showNotification(Notification no) {
		// Uses TCUtil.getSystemTime as the id. Posting twice with the same returned value makes
		// the second notification replace the first.
		int notificationId = TCUtil.getSystemTime();
		notificationManager.notify(notificationId, no);
		return notificationId;
	}

	@SuppressWarnings("deprecation")
	public void showANotification(int iconId, int contentId) {
		showANotification(iconId, getString(contentId));
	}

	public void showSendingNotification() {
		showANotification(R.drawable.tc_notification_ing, R.string.tc_notification_send_ing);
	}

	public void showSendSuccessNotification() {
		showANotification(R.drawable.tc_notification_success, R.string.tc_notification_send_success);
	}

	public void showSendFailedNotification(boolean isWithDraftTip) {
		showANotification(R.drawable.tc_notification_failed,
				isWithDraftTip ? R.string.tc_notification_send_failed_and_save : R.string.tc_notification_send_failed);
	}

	public void showUnzippingNotification() {
		showANotification(R.drawable.tc_notification_ing, R.string.tc_notification_unzip_ing);
	}

	public void showUnzipSuccessNotification() {
		showANotification(R.drawable.tc_notification_success, R.string.tc_notification_unzip_success);
	}

	public void showUnzipFailedNotification() {
		showANotification(R.drawable.tc_notification_failed, R.string.tc_notification_unzip_failed);
	}

	public void showRepostingNotification() {
		showANotification(R.drawable.tc_notification_ing, R.string.tc_notification_repost_ing);
	}

	public void showRepostSuccessNotification() {
		showANotification(R.drawable.tc_notification_success, R.string.tc_notification_repost_success);
	}

	public void showRepostFailedNotification() {
		showANotification(R.drawable.tc_notification_failed, R.string.tc_notification_repost_failed);
	}

	protected abstract TCWeiXin createTCWeiXin();

	protected abstract TCSinaWeibo createTCSinaWeibo();

	protected abstract TCQQ createTCQQ();

	protected abstract TCTencentWeibo createTCTencentWeibo();

	protected abstract String createFlurryId();

	/**
	 * Built once through the subclass factory. If the factory returns null, it is called again on
	 * the next request; the same holds for the other clients and the Flurry id.
	 */
	public TCWeiXin getTCWeiXin() {
		if (tcWeiXin == null) {
			tcWeiXin = createTCWeiXin();
		}
		return tcWeiXin;
	}

	public TCSinaWeibo getTCSinaWeibo() {
		if (tcSinaWeibo == null) {
			tcSinaWeibo = createTCSinaWeibo();
		}
		return tcSinaWeibo;
	}

	public TCQQ getTCQQ() {
		if (tcQQ == null) {
			tcQQ = createTCQQ();
		}
		return tcQQ;
	}

	public TCTencentWeibo getTCTencentWeibo() {
		if (tcTencentWeibo == null) {
			tcTencentWeibo = createTCTencentWeibo();
		}
		return tcTencentWeibo;
	}

	public String getFlurryId() {
		if (flurryId == null) {
			flurryId = createFlurryId();
		}
		return flurryId;
	}

	private class BitmapLruCache extends LruCache<String, Bitmap> {

		public BitmapLruCache(int maxSize) {
			super(maxSize);
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
			// Runs on eviction, explicit removal, evictAll and replacement, and recycles the old
			// bitmap each time. The new bitmap passed on replacement is left alone.
			if (oldValue != null) {
				oldValue.recycle();
			}
			super.entryRemoved(evicted, key, oldValue, newValue);
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Counts pixel bytes, so the maxSize passed to the constructor is in bytes.
			return value.getRowBytes() * value.getHeight();
		}

	}
}
