/*
 * Receives push callbacks. It stores the user and channel ids after a successful bind and replaces
 * the push tags with the app's current tags when they are listed. It turns each message into a
 * notification. onMessage parses the JSON message, builds the notification and picks its tap
 * target by open_type and, for links, by the URL prefix. Main-page links are resolved on a
 * background executor by handeleMainPageActionById, which posts the notification from
 * onPostExecute; the other cases post it at once. The application and the large icon are cached in
 * fields on the first message.
 */
package com.tc.cm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.tc.TCApplication;
import com.tc.TCTrackAgent;
import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.activity.CMOperationsNoticeItemActivity;
import com.tc.cm.activity.CMWebViewActivity;
import com.tc.cm.fragment.CMMainFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CMPushMessageReceiver extends PushMessageReceiver {
    public static final boolean IS_TEST = false;
    private static final String ACTION_OPEN_MAINPAGE_SLIDE = "app://adSlide/";
    private static final String ACTION_OPEN_MAINPAGE_LIST = "app://promotion/";
    private static final String ACTION_OPEN_NEWS = "app://infobox/";
    public static final String TAG = CMPushMessageReceiver.class.getSimpleName();
    
    private Bitmap bigIcon = null;
    private CMApplication cmApplication = null;
    
    @Override
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        // Ids are saved only when the bind reports error code 0.
        if (errorCode == 0) {
            CMApplication.saveBPushUIDandCID(userId, channelId);
        }
    }
    
    @Override
    public void onUnbind(Context context, int errorCode, String requestId) {
    }
    
    @Override
    public void onSetTags(Context context, int errorCode, List sucessTags, List failTags, String requestId) {
    }
    
    @Override
    public void onDelTags(Context context, int errorCode, List sucessTags, List failTags, String requestId) {
    }
    
    @Override
    public void onListTags(Context context, int errorCode, List tags, String requestId) {
        // Deletes every listed tag and then sets the current ones, so the listed tags are replaced
        // by CMApplication's current tags.
        PushManager.delTags(context, tags);
        PushManager.setTags(context, CMApplication.getCurrentTags());
    }
    
    @Override
    public void onMessage(Context context, String message, String customContentString) {
        if (cmApplication == null) {
            cmApplication = (CMApplication)context.getApplicationContext();
        }
        if (bigIcon == null) {
            bigIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.cm_icon);
        }
        
        // With push disabled, the message is dropped with neither a notification nor tracking.
        boolean is_push_enable = cmApplication.isPushEnable();
        if (is_push_enable) {
            
            try {
                JSONObject bjson = new JSONObject(message);
                // Test messages are never shown
                if (bjson.has("test")) {
                    return;
                }
                
                String title = bjson.optString("title");
                if (TextUtils.isEmpty(title)) {
                    title = context.getString(R.string.cm_app_name) + "推送";
                }
                // content is required: a missing key throws JSONException, which the catch below
                // logs, so nothing is shown.
                String content = bjson.getString("content");
                
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title).setContentText(content).setSmallIcon(R.drawable.cm_icon)
                    .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(content))
                    .setLargeIcon(bigIcon)
                    .setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);
                // Seconds since the epoch serve as both the notification id and the PendingIntent
                // request code, so notifications from different seconds keep separate intents. Two
                // messages in the same second share an id.
                int notificationId = (int)(System.currentTimeMillis()/1000L);
                
                // An open_type of 0 or none gives an empty tap intent, 1 opens the url, and 2
                // starts the cover activity as a launcher start. Any other value shows nothing but
                // is still tracked.
                int open_type = bjson.optInt("open_type", 0);
                switch (open_type) {
                case 0:
                    builder.setContentIntent(PendingIntent.getActivity(context, notificationId, new Intent(), 0));
                    cmApplication.showNotification(notificationId, builder.build());
                    break;
                case 1:
                    // url is required here; a missing key ends in the JSONException catch.
                    String url = bjson.getString("url");
                    if (url.startsWith(ACTION_OPEN_NEWS)) {
                        try {
                            int id = Integer.parseInt(url.split(ACTION_OPEN_NEWS)[1]);
                            Intent intent = new Intent(context, CMOperationsNoticeItemActivity.class);
                            intent.putExtra("KEY_CM_BROADCAST_ID", id);
                            intent.putExtra("KEY_IS_COME_FROM_PUSH", true);
                            // The data URI carries the notification id, so each such intent
                            // differs in its data from earlier ones.
                            intent.setData(Uri.parse(ACTION_OPEN_NEWS + notificationId));
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                            cmApplication.showNotification(notificationId, builder.build());
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    } else if (url.startsWith(ACTION_OPEN_MAINPAGE_SLIDE)) {
                        String id = url.split(ACTION_OPEN_MAINPAGE_SLIDE)[1];
                        handeleMainPageActionById(true, id, notificationId, builder);
                    } else if (url.startsWith(ACTION_OPEN_MAINPAGE_LIST)) {
                        String id = url.split(ACTION_OPEN_MAINPAGE_LIST)[1];
                        handeleMainPageActionById(false, id, notificationId, builder);
                    } else {
                        // Any other URL opens in the web view activity, passed as the WEBVIEW_URL
                        // extra.
                        Intent intent = new Intent(cmApplication, CMWebViewActivity.class);
                        intent.putExtra("WEBVIEW_URL", url);
                        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT));
                        cmApplication.showNotification(notificationId, builder.build());
                    }
                    break;
                case 2:
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setClass(context, CMCoverActivity.class);
                    builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                    cmApplication.showNotification(notificationId, builder.build());
                    break;
                }
                
                // Tracking runs for each parsed message that gets past the switch, whether or not
                // a notification was posted. The city name is empty when no metro is loaded.
                TCTrackAgent.onFlurryEvent("GetPushMessage");
                TCTrackAgent.onGoogleAgentEvent((CMData.getInstance().getMetro() == null ? "" : CMData
                    .getInstance().getMetro().cityName)
                    + "广播+推送", "接收推送");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    @Override
    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
    }
    
    @Override
    public void onNotificationArrived(Context context, String title, String description, String customContentString) {
    }
    
    /**
     * Looks up the main-page action off the main thread, then attaches the resulting intent and
     * posts the notification on the main thread. The arguments travel through the task's varargs
     * and are stored in fields in doInBackground so that onPostExecute can read them. If the id is
     * not numeric or the lookup returns null, nothing is posted.
     */
    private void handeleMainPageActionById(boolean slideOrList, String id, int notificationId,
            final NotificationCompat.Builder builder) {
        new AsyncTask<Object, Void, String>() {
            private boolean isFromSlideOrList;
            private int id;
            private int notificationId;
            private NotificationCompat.Builder builder;
            
            @Override
            protected String doInBackground(Object... params) {
                String action = null;
                try {
                    isFromSlideOrList = (Boolean)params[0];
                    id = Integer.parseInt((String)params[1]);
                    notificationId = (Integer)params[2];
                    builder = (NotificationCompat.Builder)params[3];
                    action = CMMainFragment.getMainPageActionById(isFromSlideOrList, id);
                } catch (NumberFormatException e) {}
                return action;
            }
            
            @Override
            protected void onPostExecute(String action) {
                super.onPostExecute(action);
                if (action != null) {
                    // The intent is marked as coming from push, and it clears the activities above
                    // its target when started.
                    Intent intent = CMMainFragment.getMainPageActionIntent(cmApplication, id, action, isFromSlideOrList);
                    intent.putExtra("KEY_IS_COME_FROM_PUSH", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    builder.setContentIntent(PendingIntent.getActivity(cmApplication, notificationId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                    cmApplication.showNotification(notificationId, builder.build());
                }
            }
        }.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, slideOrList, id, notificationId,
            builder);
    }
    
}
