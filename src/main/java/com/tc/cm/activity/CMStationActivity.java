/*
 * Shows one metro station's detail page from the loaded metro data: its line icons, first and last
 * train times per direction, toilet guides, and exits with their nearby points of interest. While
 * building these views, onCreate also builds a plain-text share message, a share title and a cache
 * path for a screenshot, and the click handler reads them when sharing by WeChat, Weibo, SMS or
 * mail. Picking the station as start or end returns it to the caller through setResult, updates
 * the application's route endpoints, broadcasts a change and closes the page. Weibo shares that
 * first need authorisation go through a bind activity and resume in onActivityResult, while Sina
 * results come back through onNewIntent and the WbShareCallback methods.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tc.TCActivity;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.view.TCImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own click listener for every tappable view and as the Sina share callback, so
 * results from both arrive in this class.
 */
public class CMStationActivity extends CMActivity implements View.OnClickListener,
	WbShareCallback {

    public static final String KEY_IS_COMING_FROM_HIS = "KEY_IS_COMING_FROM_HIS";

    /**
     * Result extra for the start and end buttons: true means the station was chosen as start,
     * false as end.
     */
    public static final String KEY_IS_START_OR_END = "KEY_IS_START_OR_END";

    /**
     * Carries the station id in and out: read in onCreate, returned with the start and end
     * results, and passed to the exit map and report screens.
     */
    public static final String KEY_STATION_ID = "KEY_STATION_ID";

    // cache root, metro app id, station id, package version
    public static final String STATION_CACHE_FORMAT = "%1$s%2$d_%3$d_%4$d.png";

    /**
     * Request code for the Sina bind activity; doWeiboShare also takes it to pick the Sina branch,
     * so it must differ from CALL_BIND_TENCENT.
     */
    private static final int CALL_BIND_SINA = 7;

    private static final int CALL_BIND_TENCENT = 17;

    private CMData.Metro metro;

    private CMData.Metro.Station station;

    /**
     * Share text built once in onCreate and read by each share channel; it ends with the download
     * line.
     */
    private StringBuilder shareContent;

    /**
     * Share dialog, created on the first share tap and reused after that.
     */
    private Dialog recommendDialog;

    private View activity_station_fav;

    private boolean isFromHis;

    /**
     * Screenshot file path built from STATION_CACHE_FORMAT; getShareBitmap overwrites it on each
     * share that needs an image.
     */
    private String sharePic;

    private String shareTitle;

    /**
     * Created on the first Sina share and kept so onNewIntent can pass the Sina result back to it.
     */
    private WbShareHandler wbShareHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.cm_activity_station);
	getTCActionBar().enableImmersiveMode(false);
	// True when opened from history; the start and end buttons then skip writing the station into
	// history again.
	isFromHis = getIntent().getBooleanExtra(KEY_IS_COMING_FROM_HIS, false);
	metro = CMData.getInstance().getMetro();
	// A missing id extra gives -1; if the lookup returns null, the else branch at the end finishes
	// the activity without building any views.
	station = metro.stations.get(getIntent().getIntExtra(KEY_STATION_ID, -1));
	if(station != null) {
	    TextView station_name = (TextView) findViewById(R.id.station_name);
	    station_name.setText(station.stationName);
	    LinearLayout station_line_icons = (LinearLayout) findViewById(R.id.station_line_icons);
	    ArrayList<CMData.Metro.Node> allNodes = station.getAllNodes();
	    // A transfer station gets one icon for each of its nodes; any other station shows only the
	    // line of its first node.
	    if(station.isTransfer()) {
		for(CMData.Metro.Node node : allNodes) {
		    TCImageView imageView = new TCImageView(this);
		    station_line_icons.addView(imageView);
		    ((LinearLayout.LayoutParams) imageView.getLayoutParams()).setMargins(0, 0, dp2px(5), 0);
		    metro.setLineSmallIconImageView(imageView, node.lineId);
		}
		// For a transfer station the title's second argument is a transfer label, not a line name.
		shareTitle = getString(R.string.cm_station_share_title_format, station.stationName, "换乘站");
	    } else {
		TCImageView imageView = new TCImageView(this);
		station_line_icons.addView(imageView);
		((LinearLayout.LayoutParams) imageView.getLayoutParams()).setMargins(0, 0, dp2px(5), 0);
		metro.setLineSmallIconImageView(imageView, allNodes.get(0).lineId);
		shareTitle = getString(R.string.cm_station_share_title_format, station.stationName,
			metro.lines.get(allNodes.get(0).lineId).lineName);
	    }
	    shareContent = new StringBuilder();
	    // The header line comes first; each direction's times are appended in the loop below, and
	    // the download line is appended last.
	    shareContent.append(station.stationName + "站首末车：\n");
	    findViewById(R.id.station_start).setOnClickListener(this);
	    findViewById(R.id.station_end).setOnClickListener(this);
	    findViewById(R.id.station_exit_map).setOnClickListener(this);
	    LinearLayout content_time_layout = (LinearLayout) findViewById(R.id.content_time_layout);
	    if(!station.stationLineStationDests.isEmpty()) {
		// Holds the line id of the previous row so that rows of the same line that follow each
		// other share one line of share text.
		int lineId = 0;
		for(CMData.Metro.LineStationDest lineStationDest : station.stationLineStationDests) {
		    View view = getLayoutInflater().inflate(R.layout.layout_station_time_item, null);
		    TCImageView icon = (TCImageView) view.findViewById(R.id.icon);
		    metro.setLineSmallIconImageView(icon, lineStationDest.lineId);
		    TextView text = (TextView) view.findViewById(R.id.text);
		    text.setText(getString(R.string.cm_station_direction_format,
			    metro.destinations.get(lineStationDest.destId)));
		    TextView time = (TextView) view.findViewById(R.id.time);
		    time.setText(new StringBuilder().append(lineStationDest.firstMetroTime).append("/ ").
			    append(lineStationDest.lastMetroTime).toString());
		    content_time_layout.addView(view);
		    // The icon is measured by hand before layout so that its height is known; a radius of
		    // half that height rounds its ends.
		    TCUtil.measureView(icon);
		    icon.setCornerRadius(icon.getMeasuredHeight() / 2);
		    if(lineStationDest.lineId != lineId) {
			shareContent.append("\n" + metro.lines.get(lineStationDest.lineId).lineName + "-");
			lineId = lineStationDest.lineId;
		    } else {
			shareContent.append('/');
		    }
		    shareContent.append(getString(R.string.cm_station_share_time_format,
			    metro.destinations.get(lineStationDest.destId),
			    lineStationDest.firstMetroTime, lineStationDest.lastMetroTime));
		}
		// Ends the times block so that the download line starts on its own line.
		shareContent.append('\n');
	    }
	    ArrayList<CMData.Metro.Station.StationGuide> stationGuides = station.getStationGuides();
	    LinearLayout content_toilet_layout = (LinearLayout) findViewById(R.id.content_toilet_layout);
	    // The row is added whenever any guide exists, but only guides of type "toilet" add text,
	    // one per line; trim drops the last newline.
	    if(!stationGuides.isEmpty()) {
		LinearLayout linearLayout = new LinearLayout(this);
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.cm_toilet);
		linearLayout.addView(imageView);
		imageView.setPadding(dp2px(10), 0, 0, 0);
		StringBuilder stringBuilder = new StringBuilder();
		for(CMData.Metro.Station.StationGuide stationGuide : stationGuides) {
		    if("toilet".equals(stationGuide.type)) {
			stringBuilder.append(stationGuide.info + "\n");
		    }
		}
		TextView textView = new TextView(this);
		textView.setText(stringBuilder.toString().trim());
		textView.setTextColor(Color.BLACK);
		textView.setPadding(dp2px(10), 0, 0, 0);
		textView.setTextSize(16);
		linearLayout.addView(textView);
		content_toilet_layout.addView(linearLayout);
	    } else {
		content_toilet_layout.setVisibility(View.GONE);
	    }
	    LinearLayout content_exits_layout = (LinearLayout) findViewById(R.id.content_exits_layout);
	    // One vertical block per exit: a bold name, then its points of interest joined by "、".
	    for(CMData.Metro.Station.Exit exit : station.exits) {
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		TextView nameTextView = new TextView(this);
		nameTextView.getPaint().setFakeBoldText(true);
		nameTextView.setTextColor(Color.BLACK);
		nameTextView.setTextSize(16);
		nameTextView.setText(exit.exitName + "出口");
		linearLayout.addView(nameTextView);
		TextView poisTextView = new TextView(this);
		poisTextView.setTextColor(Color.parseColor("#76756E"));
		poisTextView.setTextSize(16);
		StringBuilder stringBuilder = new StringBuilder();
		for(CMData.Metro.Poi poi : exit.pois) {
		    stringBuilder.append(poi.poiName + "、");
		}
		// Removes the separator after the last point of interest, so A and B give "A、B"; an exit
		// with no points gets an empty string and nothing is deleted.
		if(stringBuilder.length() > 0) {
		    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
		}
		poisTextView.setText(stringBuilder.toString());
		linearLayout.addView(poisTextView);
		content_exits_layout.addView(linearLayout);
		linearLayout.setPadding(dp2px(15), dp2px(10), 0, 0);
	    }
	    shareContent.append(CMApplication.cm_share_download + getString(R.string.cm_share_url));
	    activity_station_fav = findViewById(R.id.activity_station_fav);
	    findViewById(R.id.activity_station_fav_area).setOnClickListener(this);
	    findViewById(R.id.activity_station_share).setOnClickListener(this);
	    findViewById(R.id.activity_station_report).setOnClickListener(this);
	    // A favorite id other than zero means the station is already saved, so the star starts
	    // selected.
	    activity_station_fav.setSelected(CMRightFragment.getStationFavoriteId(
		    getApplicationContext(), station.stationId) != 0);
	    View activity_station_bottom = findViewById(R.id.activity_station_bottom);
	    TCUtil.measureView(activity_station_bottom);
	    // The bottom padding equals the bottom bar's measured height plus 10dp, which leaves room
	    // below the last exit block.
	    content_exits_layout.setPadding(0, 0, 0, activity_station_bottom.getMeasuredHeight() + dp2px(10));
	    // With metroAppId 12, stationId 345 and packageVersion 6, this gives appCacheRoot followed
	    // by "12_345_6.png"; the version in the name keeps screenshots from different data
	    // versions apart.
	    sharePic = String.format(STATION_CACHE_FORMAT, CMApplication.appCacheRoot, metro.metroAppId, station.stationId, metro.packageVersion);
	} else {
	    finish();
	}
	TCTrackAgent.onGoogleAgentScreen("站点详情屏幕");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The handler is null until a Sina share has started; when present, it passes the returned
        // intent's result to the WbShareCallback methods of this activity.
        if (wbShareHandler != null) {
            wbShareHandler.doResultIntent(intent, this);
        }
    }

    @Override
    protected void onInitActionBar() {
	getTCActionBar().setLeftJustBack();
    }

    @Override
    public void onClick(View v) {
	switch(v.getId()) {
	// Start and end follow the same steps: set the result, record history unless opened from
	// history, update the application's endpoint, broadcast, log, then finish.
	case R.id.station_start:
	    Intent startData = new Intent();
	    startData.putExtra(KEY_IS_START_OR_END, true);
	    startData.putExtra(KEY_STATION_ID, station.stationId);
	    setResult(RESULT_OK, startData);
	    if(!isFromHis) {
		CMRightFragment.insertStationIntoHis(getApplicationContext(), station.stationId);
	    }
	    cmApplication.setStartStation(station, null, 0, 0);
	    sendBroadcast(new Intent(CMApplication.broadcastAction).putExtra("BROAD_CAST_EVENT_KEY", 7));
	    Map<String, String> startInputParam = new HashMap<String, String>();
	    startInputParam.put("source", "station");
	    startInputParam.put("stationName", station.stationName);
	    TCTrackAgent.onFlurryEvent("StartInputBox", startInputParam);
	    finish();
	    break;
	case R.id.station_end:
	    Intent stopData = new Intent();
	    stopData.putExtra(KEY_IS_START_OR_END, false);
	    stopData.putExtra(KEY_STATION_ID, station.stationId);
	    setResult(RESULT_OK, stopData);
	    if(!isFromHis) {
		CMRightFragment.insertStationIntoHis(getApplicationContext(), station.stationId);
	    }
	    cmApplication.setEndStation(station, null, 0, 0);
	    sendBroadcast(new Intent(CMApplication.broadcastAction).putExtra("BROAD_CAST_EVENT_KEY", 7));
	    Map<String, String> stopInputParam = new HashMap<String, String>();
	    stopInputParam.put("source", "station");
	    stopInputParam.put("stationName", station.stationName);
	    TCTrackAgent.onFlurryEvent("EndInputBox", stopInputParam);
	    finish();
	    break;
	case R.id.station_exit_map:
	    // The exit map screen opens only when the station's exit image exists under the metro
	    // root; otherwise a notice dialog is shown.
	    if(TCUtil.isFileExist(metro.getMetroRoot() + "/exits/" + station.stationId + ".jpg")) {
		startActivity(new Intent(getApplicationContext(), CMStationExitActivity.class).putExtra(KEY_STATION_ID, station.stationId));
	    } else {
		new AlertDialog.Builder(this).setTitle("提示").setMessage("工程师正在努力开发这个功能，即将上线啦").setPositiveButton(android.R.string.ok, null).show();
	    }
	    TCTrackAgent.onFlurryEvent("StationInfoMap");
	    break;
	case R.id.activity_station_fav_area:
	    // The star's selected state mirrors whether the station is stored as a favorite, so each
	    // tap removes or adds the favorite and flips it.
	    if(activity_station_fav.isSelected()) {
		CMRightFragment.setNotFav(tcApplication, station.stationId);
		activity_station_fav.setSelected(false);
		Toast.makeText(cmApplication, "取消收藏", Toast.LENGTH_SHORT).show();
	    } else {
		CMRightFragment.setStationFav(getApplicationContext(), station.stationId);
		activity_station_fav.setSelected(true);
		Toast.makeText(cmApplication, "成功收藏", Toast.LENGTH_SHORT).show();
		TCTrackAgent.onFlurryEvent("StationInfoBookmark");
	    }
	    break;
	case R.id.activity_station_share:
	    // The listener below is built once together with the dialog; it reads the fields
	    // shareContent, shareTitle and sharePic each time a channel is chosen.
	    if(recommendDialog == null) {
		recommendDialog = getTCShareDialog(false, false, false, new TCActivity.TCShareListener() {
		    @Override
		    public void onWeixinTimeline() {
			if(cmApplication.getTCWeiXin().isTimeLineSupport(cmApplication, true)) {
			    // The timeline share posts only the screenshot, and only when it was written;
			    // otherwise nothing is sent.
			    if(getShareBitmap()) {
				cmApplication.getTCWeiXin().shareImg2WeiXin(sharePic, false);
			    }
			}
			TCTrackAgent.onGoogleAgentEvent("全局", "分享", "朋友圈");
		    }
		    @Override
		    public void onWeixin() {
			if(cmApplication.getTCWeiXin().isWeiXinInstalledOrSupport(cmApplication, true)) {
			    cmApplication.getTCWeiXin().shareText2WeiXin(shareContent.toString(), true);
			}
			TCTrackAgent.onGoogleAgentEvent("全局", "分享", "微信");
		    }
		    @Override
		    public void onQQ() {
		    }
		    @Override
		    public void onTencentWeibo() {
			// If Tencent Weibo is already authorised the share runs now; otherwise the bind screen
			// opens, and onActivityResult shares after it returns OK.
			if(cmApplication.getTCTencentWeibo().isAuthorised()) {
			    doWeiboShare(CALL_BIND_TENCENT);
			} else {
			    startActivityForResult(new Intent(cmApplication, CMBindActivity.class).putExtra("BIND_TYPE", "TENCENT"), CALL_BIND_TENCENT);
			    overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
			}
			TCTrackAgent.onGoogleAgentEvent("全局", "分享", "腾讯微博");
		    }
		    @Override
		    public void onSinaWeibo() {
			if(cmApplication.getTCSinaWeibo().isAuthorised()) {
			    doWeiboShare(CALL_BIND_SINA);
			} else {
			    startActivityForResult(new Intent(cmApplication, CMBindActivity.class).putExtra("BIND_TYPE", "SINA"), CALL_BIND_SINA);
			    overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
			}
			TCTrackAgent.onGoogleAgentEvent("全局", "分享", "新浪微博");
		    }
		    @Override
		    public void onSMS() {
			sendSMS(shareContent.toString(), null);
			TCTrackAgent.onGoogleAgentEvent("全局", "分享", "短信");
		    }
		    @Override
		    public void onMail() {
			// The mail gets the screenshot as an attachment only when it was written; otherwise
			// null is passed and the mail is text only.
			sendEmail(shareTitle, shareContent.toString(), getShareBitmap() ? sharePic : null, true, null);
			TCTrackAgent.onGoogleAgentEvent("全局", "分享", "邮件");
		    }
		});
	    }
	    recommendDialog.show();
	    TCTrackAgent.onFlurryEvent("StationInfoShare");
	    break;
	case R.id.activity_station_report:
	    startActivity(new Intent(getApplicationContext(), CMStationReportActivity.class).putExtra(KEY_STATION_ID, station.stationId));
	    break;
	default:
	    break;
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// Only a successful return from a bind screen continues the share; the request code decides
	// which Weibo channel is used.
	if((requestCode == CALL_BIND_SINA || requestCode == CALL_BIND_TENCENT) && resultCode == RESULT_OK) {
	    if(requestCode == CALL_BIND_SINA) {
                // The Sina token is reloaded after binding so that the share that follows uses the
                // new authorisation.
                cmApplication.getTCSinaWeibo().reloadToken(this);
	    }
	    doWeiboShare(requestCode);
	}
    }

    /**
     * Writes a screenshot of the whole station view to sharePic as PNG; the quality argument has
     * no effect on PNG. Returns false when no bitmap was taken or the file cannot be written.
     * Callers then share without an image.
     */
    private boolean getShareBitmap() {
	View station_all = findViewById(R.id.station_all);
	Bitmap bitmap = TCUtil.takeViewShot(station_all);
	if(bitmap != null) {
        	// try-with-resources closes the stream on both success and IOException.
        	try (FileOutputStream out = new FileOutputStream(sharePic)) {
        	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        	    // Recycled here because the caller later reads the image from sharePic, not from
        	    // this bitmap.
        	    bitmap.recycle();
        	    return true;
    		} catch (IOException e) {
    		    e.printStackTrace();
    		}
	}
	return false;
    }

    private void doWeiboShare(final int callBindType) {
	// The sending notice appears before either branch runs; success or failure notices replace it
	// through the callbacks.
	cmApplication.showSendingNotification();
	if(callBindType == CALL_BIND_SINA) {
	    // Created and registered once, then reused for later Sina shares in this activity.
	    if (wbShareHandler == null) {
		wbShareHandler = new WbShareHandler(this);
		wbShareHandler.registerApp();
	    }
	    WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
	    TextObject shareTxt = new TextObject();
	    shareTxt.text = shareContent.toString();
	    shareTxt.title = CMApplication.appName;
	    weiboMessage.textObject = shareTxt;
	    // The image is read back from the file getShareBitmap just wrote, so a failed write sends
	    // text only.
	    if(getShareBitmap()) {
		ImageObject imageObject = new ImageObject();
		Bitmap bitmap = BitmapFactory.decodeFile(sharePic);
		imageObject.setImageObject(bitmap);
		weiboMessage.imageObject = imageObject;
	    }
	    wbShareHandler.shareMessage(weiboMessage, false);
	} else if(callBindType == CALL_BIND_TENCENT) {
	    // Tencent reports its result to the listener here, not through the WbShareCallback
	    // methods.
	    cmApplication.getTCTencentWeibo().sendWeibo(shareContent.toString(), false, 0, 0, getShareBitmap() ? sharePic : null, new TCStatusListener() {
		@Override
		public void onTCStatus(boolean success, Object extra) {
		    if(success) {
			cmApplication.showSendSuccessNotification();
		    } else {
			cmApplication.showSendFailedNotification(false);
		    }
		}
	    });
	}
    }

    @Override
    public void onWbShareSuccess() {
	cmApplication.showSendSuccessNotification();
    }

    @Override
    public void onWbShareCancel() {
    }

    @Override
    public void onWbShareFail() {
	cmApplication.showSendFailedNotification(false);
    }

}
