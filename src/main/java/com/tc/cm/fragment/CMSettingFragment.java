/*
 * Runs the settings screen of the metro app. It covers push and voice-notice toggles, home and
 * work station picks, Weibo binding, account login and the app update check. onCreateView wires
 * every listener and calls refresh(), which reads the saved home and work rows from a local SQLite
 * table keyed by the current metro id and a home/work flag. onActivityResult deletes the old row,
 * inserts the new pick and calls refresh again. A broadcast receiver registered in onCreateView
 * and unregistered in onDestroyView refreshes the login row, and onResume re-reads the login and
 * binding state.
 */
package com.tc.cm.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCActionBar;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.CMUserInfo;
import com.tc.cm.R;
import com.tc.cm.activity.CMAboutUsActivity;
import com.tc.cm.activity.CMBindActivity;
import com.tc.cm.activity.CMLoginActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMSingleStationSelectActivity;
import com.tc.view.TCToggleButton;

/**
 * Several handlers cast getActivity() to CMMainActivity, so this fragment only works when hosted
 * by that activity.
 */
public class CMSettingFragment extends CMBaseMainFragment {

	private TextView setting_home_name;
	private TextView setting_work_name;
	private TextView setting_user_name;
	
	private View setting_user_name_arrow;
	private TextView setting_sina_username;
	private TextView setting_tencent_username;
	private View setting_sina_arrow;
	private View setting_tencent_arrow;
	
	private TextView setting_check_update_newversion;
	private View setting_check_update_arrow;
	
	private CMData.Metro metro;
	/**
	 * Rows last loaded by refresh(), or null when nothing is stored for the current metro. Their
	 * id values let onActivityResult delete the previous pick before saving a new one.
	 */
	private CMSettingData home;
	private CMSettingData work;
	
	private CMApplication cmApplication;
	
	/**
	 * Request codes that onActivityResult uses to tell whether the station picker returned a home
	 * or a work pick.
	 */
	private static final int CALL_FOR_HOME = 37;
	private static final int CALL_FOR_WORK = 47;
	private BroadcastReceiver cmBroadcastReceiver;
	
	/**
	 * Copied from the host activity by updateUpdateArea. When it is non-null, a newer version is
	 * known, and tapping the update row opens its url instead of starting a check.
	 */
	private CMMainActivity.AppUpdateInfo.AppUpdateInfoElement appUpdateInfoElement;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_setting, null);
		
		initTCActionbarFromView(v);
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().setTitle("设置");
		
		cmApplication = (CMApplication) getActivity().getApplicationContext();
		metro = CMData.getInstance().getMetro();
		
		//广播接收
		cmBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Intents without the extra read as 0 and fall to default. Only event 27 changes
				// anything here, and it just re-reads the login name.
				switch (intent.getIntExtra("BROAD_CAST_EVENT_KEY",
						0)) {
				case 27:
					refreshLoginStatus();
					break;
				default:
					break;
				}
			}
		};
		// Registered each time the view is created and unregistered in onDestroyView, so the two
		// calls must stay paired.
		getActivity().registerReceiver(cmBroadcastReceiver, new IntentFilter(CMApplication.broadcastAction));
		
		//左侧按钮
		getTCActionBar().setLeftAction(R.drawable.cm_action_bar_my, TCActionBar.TC_NO_RES_ID,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((CMMainActivity) getHostActivity()).showLeft();
					}
				});
		
		//右侧按钮
		getTCActionBar().setRightAction(R.drawable.tc_action_bar_aboutus,R.color.tc_action_bar_btn_bg_red, new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),CMAboutUsActivity.class));
			}
		});
		
		//推送开关
		TCToggleButton setting_push_toggle = (TCToggleButton) v.findViewById(R.id.setting_push_toggle);
		setting_push_toggle.setToggle(cmApplication.isPushEnable());
		setting_push_toggle.setOnTCToggleChangedListner(new TCToggleButton.TCToggleChangedListner() {
			@Override
			public void onCheckedChanged(boolean isCheck, boolean isFromTouch) {
				// Only changes flagged as coming from a touch are saved. Any other toggle change
				// leaves the stored setting untouched.
				if(isFromTouch)
					cmApplication.setPushEnable(isCheck);
			}
		});
		
		//语音提醒开关
		TCToggleButton setting_notice_voice_toggle = (TCToggleButton) v.findViewById(R.id.setting_notice_voice_toggle);
		setting_notice_voice_toggle.setToggle(CMService.isCellNoticeWithVoice(cmApplication));
		setting_notice_voice_toggle.setOnTCToggleChangedListner(new TCToggleButton.TCToggleChangedListner() {
			@Override
			public void onCheckedChanged(boolean isCheck,
					boolean isFromTouch) {
				if(isFromTouch)
					CMService.setCellNoticeWithVoice(cmApplication, isCheck);
			}
		});
		
		//选择回家站点
		v.findViewById(R.id.setting_home_area).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(cmApplication,CMSingleStationSelectActivity.class);
				// When a home station is already stored, it is passed to the picker. Otherwise the
				// picker starts with no station extras.
				if(home!=null){
					intent.putExtra("KEY_STATION_ID", home.stationId);
					intent.putExtra("KEY_STATION_LATITUDE", home.stationLatitude);
					intent.putExtra("KEY_STATION_LONGITUDE", home.stationLongitude);
					intent.putExtra("KEY_STATION_NAME", home.stationName);
				}
				startActivityForResult(intent,
						CALL_FOR_HOME);
			}
		});
		//选择上班站点
		v.findViewById(R.id.setting_work_area).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(cmApplication,CMSingleStationSelectActivity.class);
				if(work!=null){
					intent.putExtra("KEY_STATION_ID", work.stationId);
					intent.putExtra("KEY_STATION_LATITUDE", work.stationLatitude);
					intent.putExtra("KEY_STATION_LONGITUDE", work.stationLongitude);
					intent.putExtra("KEY_STATION_NAME", work.stationName);
				}
				startActivityForResult(intent,
						CALL_FOR_WORK);
			}
		});
		
		setting_home_name = (TextView) v.findViewById(R.id.setting_home_name);
		setting_work_name = (TextView) v.findViewById(R.id.setting_work_name);
		setting_user_name = (TextView) v.findViewById(R.id.setting_user_name);
		setting_user_name_arrow =  v.findViewById(R.id.setting_user_name_arrow);
		// Must run after setting_home_name and setting_work_name are assigned above, because
		// refresh writes into both.
		refresh();
		
		v.findViewById(R.id.setting_cell_control).setVisibility(View.GONE);
		
		//检测最新版本区域
		setting_check_update_arrow =  v.findViewById(R.id.setting_check_update_arrow);
		setting_check_update_newversion = (TextView) v.findViewById(R.id.setting_check_update_newversion);
		// With true and no known update, the arrow stays visible and the text stays empty, so the
		// row still looks tappable before any check has run.
		updateUpdateArea(true);
		v.findViewById(R.id.setting_check_update).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A known update opens its download url directly. Otherwise the host activity runs
				// a check and reports back through the listener.
				if(appUpdateInfoElement!=null)
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUpdateInfoElement.url)));
				else{
					((CMMainActivity)getActivity()).checkAppUpdate(new com.tc.TCStatusListener() {
						
						@Override
						public void onTCStatus(boolean isOK, Object obj) {
							if(isOK){
								// Re-reads the update info from the host after the check. With
								// false, a check that found nothing hides the arrow and shows the
								// up-to-date text; the dialog below uses the refreshed field.
								updateUpdateArea(false);
								if(appUpdateInfoElement!=null){
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle("发现新版本程序");
									builder.setMessage("发现新版本" + appUpdateInfoElement.appVersionName+"\n");
									// When release notes exist, this message replaces the
									// version-only one set above. For example, two notes "a" and
									// "b" give "1、a" and "2、b", each followed by a blank line.
									if(!appUpdateInfoElement.appUpdateInfos.isEmpty()){
										StringBuilder updateInfoStringBuilder = new StringBuilder();
										updateInfoStringBuilder.append("更新内容：\n\n");
										for (int i = 0; i < appUpdateInfoElement.appUpdateInfos.size(); i++) {
											updateInfoStringBuilder.append(""+(i+1)+"、"+appUpdateInfoElement.appUpdateInfos.get(i)+"\n\n");
										}
										builder.setMessage(updateInfoStringBuilder);
									}
									builder.setNegativeButton(android.R.string.cancel, null);
									builder.setPositiveButton("前往下载", new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUpdateInfoElement.url)));
										}
									}).show();
								}else{
									Toast.makeText(cmApplication, "当前版本已为最新版本！", Toast.LENGTH_SHORT).show();
								}
							}else{
								Toast.makeText(cmApplication, "检查更新失败，请稍后重试", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		});
		
		//绑定微博
		v.findViewById(R.id.setting_sina).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A current authorisation leads to an unbind confirmation; otherwise the bind
				// screen opens for the Sina type.
				if(cmApplication.getTCSinaWeibo().isAuthorised()){
					//已授权绑定，弹出确认取消授权窗口
					new AlertDialog.Builder(getActivity())
					.setMessage("取消微博绑定？")
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cmApplication.getTCSinaWeibo().logOut(cmApplication);
							// Re-runs the status check so the row switches back to the arrow right
							// after logout.
							checkWeiboStatus();
						}
					}).show();
				}else{
					//进入授权绑定页面
					startActivity(new Intent(getActivity(),CMBindActivity.class).putExtra("BIND_TYPE", "SINA"));
					getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
				}
			}
		});
		v.findViewById(R.id.setting_tencent).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same flow as the Sina row, using the Tencent client and the TENCENT bind type.
				if(cmApplication.getTCTencentWeibo().isAuthorised()){
					//已授权绑定，弹出确认取消授权窗口
					new AlertDialog.Builder(getActivity())
					.setMessage("取消微博绑定？")
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cmApplication.getTCTencentWeibo().logOut(cmApplication);
							checkWeiboStatus();
						}
					}).show();
				}else{
					//进入授权绑定页面
					startActivity(new Intent(getActivity(),CMBindActivity.class).putExtra("BIND_TYPE", "TENCENT"));
					getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
				}
			}
		});
		
		//账号区域
		v.findViewById(R.id.setting_account).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String cm_user_name = CMUserInfo.getUName(cmApplication);
				// A non-null name from CMUserInfo means a user is logged in, so the tap offers
				// logout instead of login.
				if(cm_user_name!=null){
					//已登录，弹出退出窗口
					new AlertDialog.Builder(getActivity())
					.setMessage("确认登出吗？登出后将无法查看我的订单")
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CMUserInfo.logout(cmApplication);
							refreshLoginStatus();
						}
					}).show();
				}else{
					// Without a network connection the login screen is not opened; a notice dialog
					// is shown instead.
					if(!TCUtil.isNetAvailable(getActivity()))
						new AlertDialog.Builder(CMSettingFragment.this.getActivity()).setTitle("提示")
						.setMessage("暂无网络连接，请设置网络或稍后再访问本页面")
						.setPositiveButton("朕知道了", null).show();
					else{
						//未登录，则跳转登录页面
						startActivity(new Intent(getActivity(),CMLoginActivity.class));
						getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
						TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "我的页面", "设置", "微信登录页面打开");
					}
				}
			}
		});
		
		setting_sina_username = (TextView) v.findViewById(R.id.setting_sina_username);
		setting_tencent_username = (TextView) v.findViewById(R.id.setting_tencent_username);
		setting_sina_arrow = v.findViewById(R.id.setting_sina_arrow);
		setting_tencent_arrow = v.findViewById(R.id.setting_tencent_arrow);

		TCTrackAgent.onGoogleAgentScreen("设置屏幕");
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume, so changes made in the bind and login screens started from this
		// fragment show when the user returns.
		checkWeiboStatus();
		refreshLoginStatus();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(cmBroadcastReceiver);
	}

	private void refreshLoginStatus() {
		// The arrow is shown only while logged out, marking the row as the way into login.
		String cm_user_name = CMUserInfo.getUName(cmApplication);
		if(cm_user_name!=null){
			setting_user_name.setText(cm_user_name);
			setting_user_name_arrow.setVisibility(View.GONE);
		}else{
			setting_user_name.setText("未登录");
			setting_user_name_arrow.setVisibility(View.VISIBLE);
		}
	}

	private void checkWeiboStatus(){
		// Reloads the stored token before isAuthorised is checked, so the check reflects the saved
		// state rather than a stale in-memory one.
		cmApplication.getTCSinaWeibo().reloadToken(getActivity());//检查新浪token
		if(cmApplication.getTCSinaWeibo().isAuthorised()){
			setting_sina_arrow.setVisibility(View.GONE);
			setting_sina_username.setVisibility(View.VISIBLE);
			// The user name arrives through a callback. Until then the text keeps its previous
			// value, and on failure it falls back to the generic bound label.
			cmApplication.getTCSinaWeibo().getLoginUser(cmApplication, new TCStatusListener() {
				
				@Override
				public void onTCStatus(boolean isOk, Object obj) {
					if(isOk){
						setting_sina_username.setText((CharSequence) obj);;
					}else{
						setting_sina_username.setText("已绑定");
					}
				}
			});
		}else{
			setting_sina_arrow.setVisibility(View.VISIBLE);
			setting_sina_username.setVisibility(View.GONE);
			setting_sina_username.setText("");
		}
		// The Tencent row fetches no user name and always shows the generic bound label when
		// authorised.
		if(cmApplication.getTCTencentWeibo().isAuthorised()){
			setting_tencent_arrow.setVisibility(View.GONE);
			setting_tencent_username.setVisibility(View.VISIBLE);
			setting_tencent_username.setText("已绑定");
		}else{
			setting_tencent_arrow.setVisibility(View.VISIBLE);
			setting_tencent_username.setVisibility(View.GONE);
		}
	}
	
	/**更新升级区域
	 */
	private void updateUpdateArea(boolean isFirst) {
		// Reads the host's current update info on every call rather than keeping its own copy
		// between checks.
		appUpdateInfoElement = ((CMMainActivity)getActivity()).getAppUpdateInfoElement();
		if(appUpdateInfoElement!=null){
			//存在更新信息
			setting_check_update_arrow.setVisibility(View.VISIBLE);
			setting_check_update_newversion.setText("存在新版本"+appUpdateInfoElement.appVersionName);
		}else{
			//无更新信息
			if(isFirst){
				setting_check_update_arrow.setVisibility(View.VISIBLE);
				setting_check_update_newversion.setText(null);
			}else{
				setting_check_update_arrow.setVisibility(View.GONE);
				setting_check_update_newversion.setText("当前版本已为最新版本");
			}
		}
	}

	private void refresh() {
		home = getHome(cmApplication);
		if (home == null){
			setting_home_name.setText(null);
		}else{
			// A stored row with an empty name falls back to the name of the current metro's
			// station looked up by stationId.
			if(TextUtils.isEmpty(home.stationName)){
				setting_home_name.setText(metro.stations.get(home.stationId).stationName);
			}else{
				setting_home_name.setText(home.stationName);
			}
		}
		work = getWork(cmApplication);
		if (work == null){
			setting_work_name.setText(null);
		}else{
			if(TextUtils.isEmpty(work.stationName)){
				setting_work_name.setText(metro.stations.get(work.stationId).stationName);
			}else{
				setting_work_name.setText(work.stationName);
			}
		}
	}

	@Override
	public int getLeftBtnWidth() {
		TCUtil.measureView(getTCActionBar().tc_action_bar_left_btn);
		// measureView runs first so that getMeasuredWidth returns the width from a fresh measure
		// pass rather than whatever was last laid out.
		return getTCActionBar().tc_action_bar_left_btn.getMeasuredWidth();
	}

	@Override
	public int getRightBtnWidth() {
		TCUtil.measureView(getTCActionBar().tc_action_bar_right_btn);
		return getTCActionBar().tc_action_bar_right_btn.getMeasuredWidth();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked. When data is null or carries no station id, id stays 0, so
		// the branch below deletes the previous row and saves nothing, leaving that station
		// cleared.
		int id = data != null ? data.getIntExtra("KEY_STATION_ID", 0) : 0;
		String name = data != null ? data.getStringExtra("KEY_STATION_NAME") : "";
		double la = data != null ? data.getDoubleExtra("KEY_STATION_LATITUDE", 00) : 0;
		double lo = data != null ? data.getDoubleExtra("KEY_STATION_LONGITUDE", 00) : 0;
		if (requestCode == CALL_FOR_HOME) {
			// Deleting the cached row before inserting keeps a single home row for this metro.
			if(home != null)
				deleteSetting(cmApplication, home.id);
			if(id!=0) saveHome(cmApplication, id, la ,lo ,name);
		} else if(requestCode == CALL_FOR_WORK) {
			if(work != null)
				deleteSetting(cmApplication, work.id);
			if(id!=0) saveWork(cmApplication, id ,la ,lo ,name);
		}
		// Re-reads both rows so that home and work hold the new database ids for the next change.
		refresh();
	}

	/**
	 * Also passed into the delete statement as its table-name format argument.
	 */
	private static final String TABLE_SETTING = "setting";

	public static void saveHome(Context cont, int stationId,double stationLatitude,double stationLongitude, String stationName) {
		saveSettingData(cont, true, stationId, stationLatitude, stationLongitude, stationName);
	}

	public static void saveWork(Context cont, int stationId,double stationLatitude,double stationLongitude, String stationName) {
		saveSettingData(cont, false, stationId, stationLatitude, stationLongitude, stationName);
	}

	/**
	 * Opens the database, creates the table if needed and inserts one row tagged with the current
	 * metro id, then closes. It never replaces an existing row, so callers delete the old one
	 * first.
	 */
	private static void saveSettingData(Context cont, boolean isHome,
			int stationId,double stationLatitude,double stationLongitude, String stationName) {
		SQLiteDatabase db = cont.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE,
				null);
		db.execSQL(cont.getString(R.string.cm_db_setting_table_create_if_not_exists));

		ContentValues cv = new ContentValues();
		cv.put("metroId", CMData.getInstance().getMetro().metroAppId);
		// 1 marks home and 0 marks work; getSettingData queries with the matching strings "1" and
		// "0".
		cv.put("isHomeOrWork",isHome ? 1 : 0);
		cv.put("stationId", stationId);
		cv.put("stationLatitude", stationLatitude);
		cv.put("stationLongitude", stationLongitude);
		cv.put("stationName", stationName);

		db.insert(TABLE_SETTING, null, cv);
		db.close();
	}

	public static void deleteSetting(Context cont, int id) {
		SQLiteDatabase db = cont.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE,
				null);
		db.execSQL(cont.getString(R.string.cm_db_setting_table_create_if_not_exists));

		// The delete statement resource is formatted with the table name, and the row id is bound
		// as the statement argument.
		db.execSQL(cont.getString(R.string.tc_db_delete_item_by_id, TABLE_SETTING),
				new Object[]{id});
		db.close();
	}

	public static CMSettingData getHome(Context cont) {
		return getSettingData(cont, true);
	}

	public static CMSettingData getWork(Context cont) {
		return getSettingData(cont, false);
	}

	/**
	 * Returns the first row matching the current metro id and the home/work flag, or null when
	 * none exists. The database is opened and closed on each call.
	 */
	private static CMSettingData getSettingData(Context cont, boolean isHome) {
		CMSettingData s = null;
		SQLiteDatabase db = cont.openOrCreateDatabase(
				CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE,
				null);
		db.execSQL(cont.getString(R.string.cm_db_setting_table_create_if_not_exists));
		
		Cursor c = db.rawQuery(
				cont.getString(R.string.cm_db_setting_table_select),
				new String[]{String.valueOf(CMData
						.getInstance().getMetro().metroAppId), isHome ? "1" : "0"});
		// On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never runs and
		// s stays null. Otherwise the break stops after the first row.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			s = new CMSettingData();
			s.id = c.getInt(c.getColumnIndex("id"));
			s.isHomeOrWork = isHome;
			s.stationId = c.getInt(c.getColumnIndex("stationId"));
			s.stationLatitude = c.getDouble(c.getColumnIndex("stationLatitude"));
			s.stationLongitude = c.getDouble(c.getColumnIndex("stationLongitude"));
			s.stationName= c.getString(c.getColumnIndex("stationName"));
			break;
		}
		c.close();
		db.close();
		return s;
	}
	
	/**
	 * One stored station pick. id is the database row id that deleteSetting takes, and
	 * isHomeOrWork is true for the home pick.
	 */
	public static class CMSettingData{
		public int id;
		public boolean isHomeOrWork;
		public int stationId;
		public double stationLatitude;
		public double stationLongitude;
		public String stationName;
	}
}
