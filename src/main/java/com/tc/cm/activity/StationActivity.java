/*
 * Builds a station detail page from the metro map held in AppState, using the station id passed in
 * the launching intent. The page shows line icons, first and last train times for each
 * destination, toilet guides and exits, and a plain-text summary is built into shareText alongside
 * them. Buttons set the station as a route endpoint, toggle a favorite, open the exit map or an
 * issue report, or open a share dialog. Shares reuse shareText and, when an image is needed, a PNG
 * screenshot that saveScreenshot writes to imagePath. Weibo sharing may first go through an auth
 * activity whose result comes back through onActivityResult, and the class itself receives the
 * Weibo share callbacks; when csjEnabled is set, a banner ad is loaded into adContainer and
 * destroyed in onDestroy.
 */
package com.tc.cm.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.R;
import com.tc.cm.sns.WeiXin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;

import app.metro.AppState;
import app.metro.MetroDatabase;
import app.metro.MetroMap;

import com.tencent.tauth.IUiListener;

import share.ShareHelper;
import share.ShareManager;

public class StationActivity extends BaseActivity implements View.OnClickListener, WbShareCallback {

    public MetroMap mapData;
    public MetroMap.Station station;
    /**
     * When true, the two route-endpoint buttons skip adding a history entry for this station.
     */
    public boolean isComingFromHis;
    /**
     * Filled once in onCreate and then read by every text-based share option.
     */
    public StringBuilder shareText;
    /**
     * Cache file path for the page screenshot, built from the metro id, station id and map
     * timestamp; saveScreenshot overwrites it each time it succeeds.
     */
    public String imagePath;
    public View favoriteView;
    /**
     * Null until the share button is first clicked; the same dialog is shown on every later click.
     */
    public Dialog shareDialog;
    /**
     * Formatted from the station name plus either a transfer label or, for a single-line station,
     * that line's name.
     */
    public String transferHint;

    public FrameLayout adContainer;
    /**
     * Holds the loaded banner so onDestroy can destroy it; it stays null when ads are off or no ad
     * arrives.
     */
    public TTNativeExpressAd bannerAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station);
        isComingFromHis = getIntent().getBooleanExtra("KEY_IS_COMING_FROM_HIS", false);

        mapData = AppState.getInstance().getMetroMap();
        // A missing id falls back to -1; when the lookup yields null the activity finishes and no
        // page content is built.
        station = mapData.stations.get(getIntent().getIntExtra("KEY_STATION_ID", -1));

        // finish() does not return, so the back button and ad setup below still run for an unknown
        // station.
        if (station == null) {
            finish();
        } else {
            TextView textView = findViewById(R.id.stationName);
            textView.setText(station.stationName);

            LinearLayout linearLayout = findViewById(R.id.stLineIcons);
            ArrayList list = station.findNodes();
            // A transfer station gets one icon per node; any other station gets a single icon
            // taken from its first node, so findNodes must return at least one entry.
            if (station.hasTransfer()) {
                for (Object o : list) {
                    MetroMap.Node node = (MetroMap.Node) o;
                    ImageView image = new ImageView(this);
                    // The image is added before its layout params are read because the parent
                    // creates the LinearLayout.LayoutParams on addView; before that,
                    // getLayoutParams returns null.
                    linearLayout.addView(image);
                    ((LinearLayout.LayoutParams) image.getLayoutParams()).setMargins(0, 0, dpToPx(5), 0);
                    mapData.bindIcon(this, image, node.lineId);
                }
                transferHint = getString(R.string.transfer_hint, station.stationName, "换乘站");
            } else {
                ImageView image = new ImageView(this);
                linearLayout.addView(image);
                ((LinearLayout.LayoutParams) image.getLayoutParams()).setMargins(0, 0, dpToPx(5), 0);
                mapData.bindIcon(this, image, ((MetroMap.Node) list.get(0)).lineId);
                // The line name is found through the first node's lineId, the same node whose icon
                // is bound above.
                transferHint = getString(R.string.transfer_hint, station.stationName, mapData.lines.get(((MetroMap.Node) list.get(0)).lineId).lineName);
            }

            // The share summary begins with the station name; destination times, then a download
            // line, are appended below.
            shareText = new StringBuilder().append(station.stationName + "站首末车：\n");

            findViewById(R.id.changeEndPoint).setOnClickListener(this);
            findViewById(R.id.changeStartPoint).setOnClickListener(this);
            findViewById(R.id.exitMap).setOnClickListener(this);

            LinearLayout stTimes = findViewById(R.id.stTimes);
            if (!station.dests.isEmpty()) {
                int lastLineId = 0;
                for (Object o : station.dests) {
                    MetroMap.LineStationDest dest = (MetroMap.LineStationDest) o;
                    // Each destination gets its own inflated row with line icon, destination name
                    // and times; rows are added in the order of station.dests.
                    View itemView = getLayoutInflater().inflate(R.layout.item_station_times, null);
                    ImageView icon = itemView.findViewById(R.id.iconLine);
                    mapData.bindIcon(this, icon, dest.lineId);
                    TextView destNameText = itemView.findViewById(R.id.destName);
                    destNameText.setText(getString(R.string.destName, mapData.destinations.get(dest.destId)));
                    TextView timesText = itemView.findViewById(R.id.times);
                    // Shown as first train, a slash and a space, then last train.
                    timesText.setText(dest.firstTime + "/ " + dest.lastTime);
                    stTimes.addView(itemView);
                    if (dest.lineId != lastLineId) {
                        shareText.append("\n" + mapData.lines.get(dest.lineId).lineName + "-");
                        lastLineId = dest.lineId;
                    } else {
                        shareText.append('/');
                    }
                    shareText.append(getString(R.string.share_dest_times_format, mapData.destinations.get(dest.destId), dest.firstTime, dest.lastTime));
                }
                // The trailing newline keeps the download line appended later on its own line.
                shareText.append('\n');
            }

            ArrayList guideList = station.getGuides();
            LinearLayout helpInfoSection = findViewById(R.id.stHelps);
            // The section is kept whenever the station has any guides, but only guides of type
            // toilet add text to its label.
            if (!guideList.isEmpty()) {
                LinearLayout helpInfos = new LinearLayout(this);
                ImageView toiletIcon = new ImageView(this);
                toiletIcon.setImageResource(R.drawable.toilet_2);
                helpInfos.addView(toiletIcon);
                toiletIcon.setPadding(dpToPx(10), 0, 0, 0);

                StringBuilder helpInfo = new StringBuilder();
                for (Object o : guideList) {
                    MetroMap.Station.StationGuide guide = (MetroMap.Station.StationGuide) o;
                    if ("toilet".equals(guide.guideType)) {
                        helpInfo.append(guide.info + "\n");
                    }
                }

                TextView helpInfoText = new TextView(this);
                // trim removes the newline left after the last toilet entry.
                helpInfoText.setText(helpInfo.toString().trim());
                helpInfoText.setTextColor(0xFF000000);
                helpInfoText.setPadding(dpToPx(10), 0, 0, 0);
                helpInfoText.setTextSize(16);
                helpInfos.addView(helpInfoText);
                helpInfoSection.addView(helpInfos);
            } else {
                helpInfoSection.setVisibility(View.GONE);
            }

            LinearLayout exitsGroup = findViewById(R.id.exits);
            // Each exit becomes a vertical block with a bold name line and a grey line listing its
            // nearby POIs.
            for (Object o : station.exits) {
                MetroMap.Station.Exit exit = (MetroMap.Station.Exit) o;
                LinearLayout exitContainer = new LinearLayout(this);
                exitContainer.setOrientation(LinearLayout.VERTICAL);

                TextView exitName = new TextView(this);
                exitName.getPaint().setFakeBoldText(true);
                exitName.setTextColor(0xFF000000);
                exitName.setTextSize(16);
                exitName.setText(exit.exitName + "出口");
                exitContainer.addView(exitName);

                TextView exitNearbyPois = new TextView(this);
                exitNearbyPois.setTextColor(Color.parseColor("#76756E"));
                exitNearbyPois.setTextSize(16);

                // POI names are joined with the ideographic comma, then the single trailing
                // separator is removed: POIs X and Y give X、Y; an exit with no POIs gives an empty
                // line.
                StringBuilder poiStr = new StringBuilder();
                for (Object o1 : exit.pois) {
                    MetroMap.Poi poi = (MetroMap.Poi) o1;
                    poiStr.append(poi.poiName + "、");
                }
                if (poiStr.length() > 0)
                    poiStr.deleteCharAt(poiStr.length() - 1);
                exitNearbyPois.setText(poiStr.toString());
                exitContainer.addView(exitNearbyPois);
                exitsGroup.addView(exitContainer);
                exitContainer.setPadding(dpToPx(15), dpToPx(10), 0, 0);
            }

            // Closes the share text with a download prompt and the app's web link from resources.
            shareText.append(String.format("点此下载%1$s：", "地铁通") + getString(R.string.web_link));

            favoriteView = findViewById(R.id.stationFavoriteIcon);
            findViewById(R.id.stationFavorite).setOnClickListener(this);
            findViewById(R.id.stationShare).setOnClickListener(this);
            findViewById(R.id.reportIssue).setOnClickListener(this);
            // A non-zero favorite id for this station means it is already favorited, so the star
            // starts selected.
            favoriteView.setSelected(MetroDatabase.HistoryTable.findFavoriteIdByStation(getApplicationContext(), null, station.stationId) != 0);
            final View buttons = findViewById(R.id.buttonContainer);
            TCUtil.measureView(buttons);
            // Bottom padding is the button bar's measured height plus 10dp. measureView must
            // run first because nothing has been laid out yet in onCreate.
            exitsGroup.setPadding(0, 0, 0, buttons.getMeasuredHeight() + dpToPx(10));

            // For example a cache path ending in a slash, metro id 3, station id 42 and timestamp
            // 5 give that path followed by 3_42_5.png, so a changed map timestamp yields a new
            // file name.
            imagePath = String.format("%1$s%2$d_%3$d_%4$d.png", CMApplication.getInstance().getExternalCachePath(), mapData.metroId, station.stationId, mapData.timestamp);
        }

        // Wired even when the station was not found, since this runs outside the null check.
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        adContainer = findViewById(R.id.adContainer);
        // csjEnabled decides whether the banner is requested at all; otherwise adContainer is left
        // as laid out.
        if (csjEnabled) {
            loadBannerAd();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the banner ad, if one loaded, along with the activity.
        super.onDestroy();

        if (bannerAd != null) {
            bannerAd.destroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Records a screen view each time the page comes to the foreground, including on return
        // from other screens.
        Analytics.trackScreen(this, "站点详情屏幕");
    }

    /**
     * Returns false when the capture yields no bitmap or the file cannot be written. The bitmap is
     * recycled whether or not the write succeeds.
     */
    private boolean saveScreenshot() {
        // Captures the whole page container as a bitmap; a null result makes the method return
        // false without touching the file.
        Bitmap bitmap = TCUtil.takeViewShot(findViewById(R.id.pageContainer));
        if (bitmap != null) {
            // try-with-resources closes the stream on both paths; PNG is lossless, so the quality
            // argument of 100 has no effect.
            try (FileOutputStream out = new FileOutputStream(imagePath)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
                bitmap.recycle();
                return false;
            }
            bitmap.recycle();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; every case uses the station field, which onCreate
        // has set whenever these listeners were attached.
        switch (v.getId()) {
            // Returns a result with KEY_IS_START_OR_END true, sets this station as the route
            // query's start, broadcasts event code 118 on CMApplication.broadcastAction and closes
            // the page.
            case R.id.changeEndPoint: {
                Intent endPoint = new Intent();
                endPoint.putExtra("KEY_IS_START_OR_END", true);
                endPoint.putExtra("KEY_STATION_ID", station.stationId);
                setResult(RESULT_OK, endPoint);
                if (!isComingFromHis)
                    MetroDatabase.HistoryTable.addHistoryStation(this, station.stationId);
                AppState.getInstance().routeQuery.setStartStation(station);
                sendBroadcast(new Intent(CMApplication.broadcastAction).putExtra("BROAD_CAST_EVENT_KEY", 118));
                Analytics.trackEvent(this, "站点详情屏幕", "设为起点", station.stationName, null);
                finish();
                break;
            }
            // Mirror of the case above: KEY_IS_START_OR_END false, and the station becomes the
            // route query's end.
            case R.id.changeStartPoint: {
                Intent startPoint = new Intent();
                startPoint.putExtra("KEY_IS_START_OR_END", false);
                startPoint.putExtra("KEY_STATION_ID", station.stationId);
                setResult(RESULT_OK, startPoint);
                if (!isComingFromHis)
                    MetroDatabase.HistoryTable.addHistoryStation(this, station.stationId);
                AppState.getInstance().routeQuery.setEndStation(station);
                sendBroadcast(new Intent(CMApplication.broadcastAction).putExtra("BROAD_CAST_EVENT_KEY", 118));
                Analytics.trackEvent(this, "站点详情屏幕", "设为终点", station.stationName, null);
                finish();
                break;
            }
            // Opens the exit map for this station; this page stays on the back stack.
            case R.id.exitMap: {
                Intent intent = new Intent(this, StationExitActivity.class);
                startActivity(intent.putExtra("KEY_STATION_ID", station.stationId));
                Analytics.trackEvent(this, "站点详情屏幕", "出口地图", station.stationName, null);
                break;
            }
            // The current state is read from the star's selected flag rather than queried again,
            // so the flag must stay in step with the database, as each branch here keeps it.
            case R.id.stationFavorite: {
                if (favoriteView.isSelected()) {
                    MetroDatabase.HistoryTable.removeFavoriteStation(this, station.stationId);
                    favoriteView.setSelected(false);
                    Toast.makeText(this, "取消收藏", Toast.LENGTH_SHORT).show();
                } else {
                    MetroDatabase.HistoryTable.addFavoriteStation(this, station.stationId);
                    favoriteView.setSelected(true);
                    Toast.makeText(this, "成功收藏", Toast.LENGTH_SHORT).show();
                    Analytics.trackEvent(this, "站点详情屏幕", "收藏", station.stationName, null);
                }
                break;
            }
            case R.id.stationShare: {
                // The listener is built once; each option reads shareText and imagePath at click
                // time.
                if (shareDialog == null) {
                    shareDialog = createOptionsDialog(false, false, false, new OptionClickListener() {
                        @Override
                        public void onCapture() {
                            // Shares only the text summary, and only when WeiXin reports
                            // supportsLogin; the analytics event is logged either way.
                            if (WeiXin.getInstance().supportsLogin())
                                WeiXin.getInstance().shareText(shareText.toString(), false);
                            Analytics.trackEvent(StationActivity.this, "站点详情屏幕", "分享", "朋友圈", null);
                        }

                        @Override
                        public void onFavorite() {
                            if (WeiXin.getInstance().isInstalled())
                                WeiXin.getInstance().shareImage(StationActivity.this, saveScreenshot() ? imagePath : null, true);
                            Analytics.trackEvent(StationActivity.this, "站点详情屏幕", "分享", "微信", null);
                        }

                        @Override
                        public void onPositioning() {
                            // Sends the text summary as an SMS with no recipient.
                            sendSms(shareText.toString(), null);
                            Analytics.trackEvent(StationActivity.this, "站点详情屏幕", "分享", "短信", null);
                        }

                        @Override
                        public void onConductor() {
                            Uri uri = null;
                            if (saveScreenshot()) {
                                // The file must be exposed through a FileProvider URI to be
                                // attached to another app; the authority must match the provider
                                // declared for this package. A failed screenshot leaves the URI
                                // null, so the email carries text only.
                                uri = FileProvider.getUriForFile(StationActivity.this, getPackageName() + ".fileprovider", new File(imagePath));
                            }
                            sendEmail(null, shareText.toString(), uri, true, null);
                            Analytics.trackEvent(StationActivity.this, "站点详情屏幕", "分享", "邮件", null);
                        }

                        @Override
                        public void onLink() {
                            // Shares straight away when already authorized; otherwise starts the
                            // Weibo auth screen with request code 7, and the share continues in
                            // onActivityResult.
                            if (ShareManager.getInstance().isAuthorized()) {
                                shareToWeibo(7);
                            } else {
                                startActivityForResult(new Intent(StationActivity.this, WBAuthActivity.class).putExtra("requestCode", 7), 7);
                                overridePendingTransition(R.anim.anim_show_in_from_right, R.anim.anim_show_out_from_left);
                            }
                            Analytics.trackEvent(StationActivity.this, "站点详情屏幕", "分享", "新浪微博", null);
                        }

                        @Override
                        public void onMap() {
                            // Shares to QQ with a fixed title, the text summary, a link and, if
                            // saved, the screenshot path; the listener reports the outcome with
                            // toasts and debug logs.
                            ShareHelper.getInstance().shareToQq(StationActivity.this, "坐地铁么？怎么能没有这个APP！推荐地铁通", shareText.toString(), "http://share.example/app",
                                    saveScreenshot() ? imagePath : null, new IUiListener() {
                                        @Override
                                        public void onComplete(Object result) {
                                            Log.d("QQ share", "onComplete : " + result.toString());
                                            Toast.makeText(StationActivity.this, "QQ：分享成功", Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onError(com.tencent.tauth.UiError error) {
                                            Log.d("QQ share", "onError : " + error.errorMessage);
                                            Toast.makeText(StationActivity.this, "QQ：" + error.errorMessage, Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onCancel() {
                                            Log.d("QQ share", "onCancel");
                                            Toast.makeText(StationActivity.this, "QQ：取消分享", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            Analytics.trackEvent(StationActivity.this, "站点详情屏幕", "分享", "QQ", null);
                        }
                    });
                }
                shareDialog.show();
                break;
            }
            case R.id.reportIssue: {
                Intent toStation = new Intent(getApplicationContext(), StationReportActivity.class);
                startActivity(toStation.putExtra("KEY_STATION_ID", station.stationId));
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result triggers a share; request code 7 is the Weibo auth started from
        // the share dialog, after which the activity registers with ShareManager before sharing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 7) {
                ShareManager.getInstance().registerActivity(this);
            }
            shareToWeibo(requestCode);
        }
        // Runs for every result, successful or not, so ShareManager can read any share result
        // carried in the data.
        ShareManager.getInstance().handleShareResult(data, this);
    }

    private void shareToWeibo(int requestCode) {
        // The waiting notification appears for any request code, even though only code 7 builds
        // and sends a message below.
        CMApplication.getInstance().showNotification(R.drawable.ic_item_waiting, getString(R.string.post_to_weibo_start));
        if (requestCode == 7) {
            WeiboMultiMessage message = new WeiboMultiMessage();
            TextObject textObject = new TextObject();
            textObject.text = shareText.toString();
            textObject.title = "地铁通";
            message.textObject = textObject;
            // The image is optional: a failed screenshot still posts the text and title.
            if (saveScreenshot()) {
                ImageObject image = new ImageObject();
                // Decodes the PNG just written so the Weibo image object gets bitmap data rather
                // than a path.
                image.setImageData(BitmapFactory.decodeFile(imagePath));
                message.imageObject = image;
            }
            // The outcome arrives through onComplete, onCancel or onError below, since this class
            // is the WbShareCallback.
            ShareManager.getInstance().shareMessage(this, message, false);
        }
    }

    @Override
    public void onComplete() {
        CMApplication.getInstance().showNotification(R.drawable.ic_item_correct, getString(R.string.post_to_weibo_success));
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(UiError error) {
        CMApplication.getInstance().showNotification(R.drawable.ic_item_error, getString(R.string.post_to_weibo_failure));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passes a relaunching intent to ShareManager so a share result delivered this way is also
        // handled.
        ShareManager.getInstance().handleShareResult(intent, this);
    }

    private FrameLayout.LayoutParams createBannerLayoutParams() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // The banner spans the screen width at a 6.4:1 ratio; a 1080 px wide screen gives 1080 by
        // 169, since 168.75 rounds up.
        return new FrameLayout.LayoutParams(size.x, Math.round(size.x / 6.4f));
    }

    private void loadBannerAd() {
        // Clears any earlier banner view before a new request.
        this.adContainer.removeAllViews();

        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(this);
        // Lets the ad SDK ask for the permissions it needs before loading.
        TTAdSdk.getAdManager().requestPermissionIfNecessary(this);

        FrameLayout.LayoutParams bannerLayoutParams = createBannerLayoutParams();
        // The accepted ad size is given in dp, so the pixel size from the layout params is
        // converted first.
        float expressViewWidth = TCUtil.px2dp(this, bannerLayoutParams.width);
        float expressViewHeight = TCUtil.px2dp(this, bannerLayoutParams.height);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_CSJ_BANNER_CODE_ID")
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeight)
                .setAdLoadType(TTAdLoadType.PRELOAD)
                .build();

        // Loads one express banner; errors hide the container, and a non-empty result is stored,
        // given listeners and rendered.
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.i("AD_CHINAMETRO", "CSJ:onError(" + RouteActivity.class.getSimpleName() + "), error code: " + code + ", error msg: " + message);
                adContainer.removeAllViews();
                adContainer.setVisibility(View.GONE);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                Log.i("AD_CHINAMETRO", "CSJ:onNativeExpressAdLoad(" + RouteActivity.class.getSimpleName() + ")");
                // A null or empty list returns early and leaves the container's visibility
                // unchanged.
                if (list == null || list.size() == 0) {
                    return;
                }

                adContainer.setVisibility(View.VISIBLE);

                // Only the first ad is used, matching the ad count of 1 requested in the slot.
                bannerAd = list.get(0);
                // Marks the load time so the render callbacks can log how long rendering took.
                final long startTime = System.currentTimeMillis();
                bannerAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        Log.i("AD_CHINAMETRO", "CSJ:onRenderFail, error code: " + code + ", error msg: " + msg + ", " + (System.currentTimeMillis() - startTime));
                        adContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        Log.i("AD_CHINAMETRO", "CSJ:onRenderSuccess : " + (System.currentTimeMillis() - startTime));
                        // The rendered view replaces whatever the container held, so a repeated
                        // render never stacks two banners.
                        adContainer.removeAllViews();
                        adContainer.addView(view);
                    }
                });

                bannerAd.setDislikeCallback(StationActivity.this, new TTAdDislike.DislikeInteractionCallback() {
                    @Override
                    public void onSelected(int position, String value, boolean enforce) {
                        adContainer.removeAllViews();
                        // The container is cleared for any dislike choice; the analytics event is
                        // sent only when the SDK forced the view closed.
                        if (enforce) {
                            Log.i("AD_CHINAMETRO", "CSJ:Dislike:onSelected 穿山甲sdk强制将view关闭了");
                            Analytics.onEvent(StationActivity.this, "CSJ_AD_StationBanner", "dislikeSelected");
                        }
                    }

                    @Override
                    public void onCancel() {
                        Log.i("AD_CHINAMETRO", "CSJ:Dislike:onCancel");
                    }

                    @Override
                    public void onShow() {
                    }
                });

                // Rendering starts only after both listeners are set, so onRenderSuccess or
                // onRenderFail can reach them.
                bannerAd.render();
            }
        });
    }
}
