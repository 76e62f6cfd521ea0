/*
 * Base activity for the app's screens. onCreate registers a receiver on the application's
 * broadcast action, and the receiver reacts to event codes carried in the BROAD_CAST_EVENT_KEY
 * extra, passing codes 7 and 27 to the onStationSelected and onLoginFinished hooks that subclasses
 * override. The receiver is unregistered in onDestroy, so it lives only as long as the activity.
 * onResume starts the push service if it is not working. onBackPressed relaunches the cover screen
 * for activities opened from a push. exit stops the services and clears shared application state
 * before finishing.
 */
package com.tc.cm;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tc.TCActivity;
import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.activity.CMMainActivity;

import java.util.Iterator;
import java.util.List;

public class CMActivity extends TCActivity {

	protected static final String GDT_APP_ID = "YOUR_GDT_APP_ID";
	protected static final String GDT_BANNER_AD_RouteResult_ID = "YOUR_GDT_BANNER_AD_ROUTE_RESULT_ID";
	protected static final String GDT_BANNER_AD_Search_ID = "YOUR_GDT_BANNER_AD_SEARCH_ID";
	protected static final String GDT_SPLASH_AD_ID = "YOUR_GDT_SPLASH_AD_ID";
	
	public static final String KEY_IS_COME_FROM_PUSH = "KEY_IS_COME_FROM_PUSH";

	/**
	 * Same object as the inherited tcApplication, cast once in onCreate, so it is null until
	 * onCreate has run.
	 */
	public CMApplication cmApplication;
	private BroadcastReceiver cmBroadcastReceiver;
	private CMProgressDialog cmProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cmApplication = (CMApplication) tcApplication;
		cmBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Every live instance of this class receives each broadcast, so a code is handled
				// once per open activity; a missing extra gives 0, which matches no case.
				switch (intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0)) {
				case 17: // finish every activity except the main one
					if(CMActivity.this instanceof CMMainActivity){
						Handler handler=new Handler(){

							@Override
							public void handleMessage(Message msg) {
								
							}};
							handler.sendEmptyMessageDelayed(0, 500);
					}else{
						finish();
					}
					break;
				case 7: // station selected
					onStationSelected();
					break;
				case 27: // login finished
					// The main activity reopens the position stored before login, where -1 means
					// none; the 500 ms delayed message calls showMid and then resets the position
					// to -1 so it is shown only once.
					if (CMActivity.this instanceof CMMainActivity && ((CMMainActivity) CMActivity.this).getPositionAfterLogin()!=-1) {
						Handler handler=new Handler(){

							@Override
							public void handleMessage(Message msg) {
								((CMMainActivity) CMActivity.this).showMid(((CMMainActivity) CMActivity.this).getPositionAfterLogin());
								((CMMainActivity) CMActivity.this).setPositionAfterLogin(-1);
							}};
						handler.sendEmptyMessageDelayed(0, 500);
					}
					// Called in every receiving activity, whether or not it is the main one.
					onLoginFinished();
					
					break;
				}
			}

		};
		// Paired with the unregister in onDestroy; the null check there stops a second unregister.
		registerReceiver(cmBroadcastReceiver, new IntentFilter(CMApplication.broadcastAction));
	}

	/**
	 * One dialog per activity, created lazily and reused; each call clears the message so text
	 * from an earlier use does not carry over.
	 */
	public CMProgressDialog getCMProgressDialog() {
		if (cmProgressDialog == null) {
			cmProgressDialog = new CMProgressDialog(this);
		}
		cmProgressDialog.setMessage(null);
		return cmProgressDialog;
	}

	/**
	 * Applies only when the activity was started with KEY_IS_COME_FROM_PUSH set. If no running
	 * task has the main activity as its base, the launcher-category cover activity is started so
	 * the app does not close. If such a task exists, the method returns at the first match and
	 * nothing is started.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		if (getIntent().getBooleanExtra(KEY_IS_COME_FROM_PUSH, false)) {
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> infos = manager.getRunningTasks(Integer.MAX_VALUE);
			for (ActivityManager.RunningTaskInfo info : infos) {
				if (info.baseActivity.equals(new ComponentName(getPackageName(), CMMainActivity.class.getName()))) {
					return;
				}
			}
			Intent intent=new Intent("android.intent.action.MAIN");
			intent.addCategory("android.intent.category.LAUNCHER");
			intent.setClass(cmApplication, CMCoverActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		if(cmBroadcastReceiver!=null){
			unregisterReceiver(cmBroadcastReceiver);
			cmBroadcastReceiver=null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Checked on every resume, so whichever screen comes to the front restarts the push
		// service if it is not working.
		if (!CMApplication.isBPushStartWork()) {
			CMApplication.startBPush(getApplicationContext());
		}
		super.onResume();
	}

	/**
	 * Releases the notice singleton, stops both services, empties the route and drops the
	 * application's reference to the main activity, all before this activity finishes.
	 */
	public void exit() {
		CMOperationsNotice.getInstance().release();
		stopService(new Intent(CMActivity.this, CMService.class));
		stopService(new Intent(CMActivity.this, CMDownloadService.class));
		cmApplication.setRouteEmpty();
		cmApplication.setMainActivity(null);
		finish();
	}

	/**
	 * Hook called by the receiver for code 7; empty by default, as is onLoginFinished for code 27.
	 */
	protected void onStationSelected() {
	}

	protected void onLoginFinished() {
	}
}
