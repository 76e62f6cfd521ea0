/*
 * Forwards analytics calls to Flurry, TalkingData and Google Analytics through static methods.
 * Flurry and TalkingData calls are wrapped in try/catch, so a failure there is logged and not
 * thrown. Google Analytics calls are not wrapped, so their exceptions reach the caller. All Google
 * calls share one tracker that is built lazily from the context and XML resource id stored by
 * initGoogleAgent, so initGoogleAgent has to run before the first onGoogleAgent call.
 */
package com.tc;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 三大统计工具类（Flurry、Google Analytics、TalkingData）
 *
 */
public class TCTrackAgent {
	private static final String FLURRY_TAG = "Flurry=====>";
	private static final String TALKING_DATA_TAG = "TalkingData=====>";
	// TCTrackAgent独立使用时候必须要初始化Context和resouce_xml_id_global_tracker
	private static Context context;
	/**
	 * XML resource id handed to newTracker; it stays 0 until initGoogleAgent sets it.
	 */
	private static int resouce_xml_id_global_tracker;
	/**
	 * Volatile so that the double-checked locking in getGoogleAgentTracker lets other threads see
	 * the tracker only after it is fully configured.
	 */
	private static volatile Tracker tracker;
	/**
	 * Serialises the one-time creation of the shared tracker.
	 */
	private static ReentrantLock reentrantLock = new ReentrantLock();

	/**
	 * 使用Flurry统计某个事件
	 * 
	 * @param eventName 事件名称
	 */
	public static void onFlurryEvent(String eventName) {
		try {
			Log.i(FLURRY_TAG, eventName);
			FlurryAgent.onEvent(eventName);
		} catch (Exception e) {
			Log.e(FLURRY_TAG, "onEvent", e);
		}
	}

	/**
	 * 使用Flurry统计某个事件
	 * 
	 * @param eventName 事件名称
	 * @param eventParamName String 事件参数名
	 * @param eventParamValue String 事件参数
	 */
	public static void onFlurryEvent(String eventName, String eventParamName, String eventParamValue) {
		Map<String, String> params = new HashMap<String, String>();
		// Wraps one name/value pair in a map; HashMap accepts null for either one, and both are
		// passed on as they are.
		params.put(eventParamName, eventParamValue);
		onFlurryEvent(eventName, params);
	}

	/**
	 * 使用Flurry统计某个事件
	 * 
	 * @param eventName 事件名称
	 * @param params 事件参数
	 */
	public static void onFlurryEvent(String eventName, Map<String, String> params) {
		try {
			// params.toString() runs inside the try, so a null map is caught and logged here
			// rather than thrown to the caller.
			Log.i(FLURRY_TAG, eventName + " , " + params.toString());
			FlurryAgent.onEvent(eventName, params);
		} catch (Exception e) {
			Log.e(FLURRY_TAG, "onEvent", e);
		}
	}

	/**
	 * 开始Flurry Session Tracker
	 * 
	 * @param context
	 * @param apiKey
	 */
	public static void onFlurryStartSession(Context context, String apiKey) {
		try {
			// Location reporting is turned off before the session starts, so it applies to this
			// session.
			FlurryAgent.setReportLocation(false);
			FlurryAgent.onStartSession(context, apiKey);
		} catch (Exception e) {
			Log.e(FLURRY_TAG, "onStartSession", e);
		}
	}

	/**
	 * 结束Flurry的Session Tracker
	 */
	public static void onFlurryEndSession(Context context) {
		try {
			FlurryAgent.onEndSession(context);
		} catch (Exception e) {
			Log.e(FLURRY_TAG, "onEndSession", e);
		}
	}

	/**
	 * TalkingData在Activity的onResume方法中调用，不需要开启sessionTrack
	 */
	public static void onTalkingDataResume(Activity context) {
		try {
			TCAgent.onResume(context);
		} catch (Exception e) {
			Log.e(TALKING_DATA_TAG, "onResume", e);
		}
	}

	/**
	 * TalkingData在Activity的onPause方法中调用，不需要开启sessionTrack
	 */
	public static void onTalkingDataPause(Activity context) {
		try {
			TCAgent.onPause(context);
		} catch (Exception e) {
			Log.e(TALKING_DATA_TAG, "onPause", e);
		}
	}

	/**
	 * 初始化TCTrackAgent,如果独立使用Google Agent则需要调用此方法
	 * 
	 * @param context Application Context
	 * @param resouce_xml_id_global_tracker Tracker配置xml的资源id
	 */
	public static void initGoogleAgent(Context context, int resouce_xml_id_global_tracker) {
		// Only the context is checked; the resource id is stored without validation.
		if (context == null) {
			throw new RuntimeException("ApplicationContext CAN NOT be NULL");
		}
		TCTrackAgent.context = context;
		TCTrackAgent.resouce_xml_id_global_tracker = resouce_xml_id_global_tracker;
	}

	/**
	 * Double-checked locking: the outer check avoids taking the lock once the tracker exists, and
	 * the inner check stops two threads that both saw null from each building a tracker.
	 */
	private static Tracker getGoogleAgentTracker() {
		if (tracker == null) {
			reentrantLock.lock();
			try {
				if (tracker == null) {
					GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
					Tracker newTracker = analytics.newTracker(resouce_xml_id_global_tracker);
					newTracker.enableAdvertisingIdCollection(true);
					// Published only after advertising-id collection is enabled, so no caller gets
					// a half-configured tracker.
					tracker = newTracker;
				}
			} finally {
				reentrantLock.unlock();
			}

		}
		return tracker;
	}

	/**
	 * 进入手机应用程序页面 （android终端版本）
	 */
	public static void onGoogleAgentScreen(String screenName) {
		// The screen name is set on the shared tracker, so it also stays in place for later hits
		// sent through it.
		getGoogleAgentTracker().setScreenName(screenName);
		getGoogleAgentTracker().send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * 使用Google Analytics统计某个事件
	 * 
	 * @param category 类别
	 * @param action 行为
	 */
	public static void onGoogleAgentEvent(String category, String action) {
		// No try/catch here, so a missing initGoogleAgent call or an SDK error surfaces as an
		// exception.
		getGoogleAgentTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
	}

	/**
	 * 使用Google Analytics统计某个带标签的事件
	 * 
	 * @param category 类别
	 * @param action 行为
	 * @param label 标签
	 */
	public static void onGoogleAgentEvent(String category, String action, String label) {
		getGoogleAgentTracker().send(
				new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}
}
