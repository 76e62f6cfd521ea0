/*
 * Base class for the app's activities. On every creation it copies two ad flags from shared
 * preferences into static fields that all screens read. It also registers a broadcast receiver on
 * CMApplication.broadcastAction that turns event 118 into a call to the overridable
 * onBroadcastReceived hook, and onDestroy unregisters that receiver. Permission results are
 * forwarded to EasyPermissions so that subclasses implementing its callbacks, such as
 * CoverActivity, receive them. Subclasses also get helpers: dp-to-pixel conversion, a lazily built
 * DialogHelper, custom-view dialogs, a bottom options sheet whose taps go to an
 * OptionClickListener, and mail and SMS intents.
 */
package com.tc.cm.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.tc.cm.CMApplication;
import com.tc.cm.R;

import pub.devrel.easypermissions.EasyPermissions;

import ui.DialogHelper;

public class BaseActivity extends AppCompatActivity {
    /**
     * Static, so one value is shared by every activity. Each BaseActivity.onCreate overwrites it
     * from the SP_GDT_ENABLE preference, which defaults to false. CoverActivity.startSplashFlow
     * checks it before csjEnabled.
     */
    public static boolean gdtEnabled;
    /**
     * Refreshed the same way from SP_CSJ_ENABLE. CoverActivity only consults it when gdtEnabled is
     * false.
     */
    public static boolean csjEnabled;
    /**
     * Cached by getDialogHelper and null until it is first requested.
     */
    public DialogHelper dialogHelper;
    /**
     * Created and registered in onCreate and cleared in onDestroy; the null check there keeps it
     * from being unregistered twice.
     */
    public BroadcastReceiver eventReceiver;

    @Override
    public void onBackPressed() {
        // The default back handling runs first. When the activity was opened with
        // KEY_IS_COME_FROM_PUSH set, CoverActivity is then started as a launcher MAIN intent, so
        // going back from a pushed screen runs the start screen again.
        super.onBackPressed();
        if (getIntent().getBooleanExtra("KEY_IS_COME_FROM_PUSH", false)) {
            // 从推送运行app
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClass(CMApplication.getInstance(), CoverActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on every activity creation, so a changed preference takes effect for the next
        // screen opened; missing keys give false.
        SharedPreferences share = getApplication().getSharedPreferences("CM_SHARE_PREFERENCE", Context.MODE_PRIVATE);
        BaseActivity.gdtEnabled = share.getBoolean("SP_GDT_ENABLE", false);
        BaseActivity.csjEnabled = share.getBoolean("SP_CSJ_ENABLE", false);

        eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives 0, which matches no case, and any event other than 118 is
                // ignored.
                int event = intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0);
                switch (event) {
                    case 118:
                        onBroadcastReceived();
                        break;
                }
            }
        };
        // From API 26 the overload with a flags argument is used to mark the receiver exported;
        // older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(eventReceiver, new IntentFilter(CMApplication.broadcastAction), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(eventReceiver, new IntentFilter(CMApplication.broadcastAction));
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy(). Nulling the field keeps a second call from
        // unregistering again, which would throw IllegalArgumentException.
        if (eventReceiver != null) {
            unregisterReceiver(eventReceiver);
            eventReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions reports the granted and denied permissions to this activity's
        // PermissionCallbacks methods when it implements that interface.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Hook that runs on the main thread when event 118 arrives. Subclasses override it to react;
     * the default does nothing.
     */
    public void onBroadcastReceived() {
        // do nothing
    }

    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds non-negative
     * values to the nearest pixel. For example, 50 dp at density 2.75 gives 137.5 + 0.5 = 138.0,
     * so 138 px.
     */
    public int dpToPx(double dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5);
    }

    /**
     * Creates the helper once per activity and reuses it afterwards. The message is reset to null
     * on every call, so text set by an earlier caller does not carry over.
     */
    public DialogHelper getDialogHelper() {
        if (dialogHelper == null) {
            dialogHelper = new DialogHelper(this);
        }
        dialogHelper.setMessage(null);
        return dialogHelper;
    }

    /**
     * Show dialog with custom view!
     *
     * @param view         Content View
     * @param autoWidth    指定自动满屏宽度.
     * @param autoHeight   指定自动满屏高度(减去50dp)
     * @param cancelable   指定是否可以取消
     * @param alignToParen 指定对话框样式
     */
    public Dialog createDialog(View view, boolean autoWidth, boolean autoHeight, boolean cancelable, boolean alignToParen) {
        // alignToParen only picks the style: true uses dialog_notitle_disable_outside, and false
        // uses dialog_notitle.
        Dialog dlg = new Dialog(this, alignToParen ? R.style.dialog_notitle_disable_outside : R.style.dialog_notitle);
        dlg.setCancelable(cancelable);
        dlg.setContentView(view);
        // The window's attribute object is edited in place, and only the requested dimensions
        // change. For example, autoHeight on a 2400 px tall screen at density 3 gives 2400 - 150 =
        // 2250 px.
        WindowManager.LayoutParams param = dlg.getWindow().getAttributes();
        if (autoWidth) {
            param.width = getResources().getDisplayMetrics().widthPixels;
        }
        if (autoHeight) {
            param.height = getResources().getDisplayMetrics().heightPixels - this.dpToPx(50);
        }
        return dlg;
    }

    /**
     * Receives the choice made in createOptionsDialog; each method matches one option button,
     * chosen by that button's view tag.
     */
    public interface OptionClickListener {
        void onCapture();

        void onFavorite();

        void onConductor();

        void onPositioning();

        void onMap();

        void onLink();
    }

    /**
     * Builds a full-width, cancelable sheet pinned to the bottom of the window. The three disable
     * flags hide whole option groups, while shown buttons get a press-dimming touch listener and
     * the shared click listener. The dialog is returned without being shown, so the caller must
     * call show().
     */
    public Dialog createOptionsDialog(boolean disableQRCode, boolean disableFav, boolean disableCapture, OptionClickListener listener) {
        final View dialogView = this.getLayoutInflater().inflate(R.layout.layout_option_dialog, null);
        final Dialog dialog = createDialog(dialogView, true, false, true, true);
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;

        // Dims the pressed icon to half opacity on ACTION_DOWN and restores it on ACTION_UP.
        // Returning false lets the click listener still run. Views using this listener must be
        // ImageViews because of the cast.
        View.OnTouchListener imageViewChangeAlphaListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setAlpha(0.5f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) v).setAlpha(1.0f);
                }
                return false;
            }
        };

        // Same idea for the padding area, using the background drawable's 0 to 255 alpha: 150
        // while pressed and 255 on release.
        View.OnTouchListener backgroundChangeAlphaListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.getBackground().setAlpha(150);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getBackground().setAlpha(255);
                }
                return false;
            }
        };

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each option view's tag must be a numeric string: 0 positioning, 1 conductor, 2
                // map, 3 link, 4 favorite, 5 capture. A null or non-numeric tag makes
                // Integer.valueOf throw. Any other number calls nothing but still dismisses the
                // dialog.
                switch (Integer.valueOf((String) view.getTag())) {
                    case 0:
                        if (listener != null) {
                            listener.onPositioning();
                        }
                        break;
                    case 1:
                        if (listener != null) {
                            listener.onConductor();
                        }
                        break;
                    case 2:
                        if (listener != null) {
                            listener.onMap();
                        }
                        break;
                    case 3:
                        if (listener != null) {
                            listener.onLink();
                        }
                        break;
                    case 4:
                        if (listener != null) {
                            listener.onFavorite();
                        }
                        break;
                    case 5:
                        if (listener != null) {
                            listener.onCapture();
                        }
                        break;
                }
                // The dialog closes after every option tap, whether or not a listener was given.
                dialog.dismiss();
            }
        };

        dialogView.findViewById(R.id.view_select_option_positioning).setOnTouchListener(imageViewChangeAlphaListener);
        dialogView.findViewById(R.id.view_select_option_positioning).setOnClickListener(onClickListener);

        dialogView.findViewById(R.id.view_select_option_conductor).setOnTouchListener(imageViewChangeAlphaListener);
        dialogView.findViewById(R.id.view_select_option_conductor).setOnClickListener(onClickListener);

        dialogView.findViewById(R.id.view_select_option_map).setOnTouchListener(imageViewChangeAlphaListener);
        dialogView.findViewById(R.id.view_select_option_map).setOnClickListener(onClickListener);

        // Hiding the whole *_layout container removes the option, and its button never gets
        // listeners.
        if (disableQRCode) {
            dialogView.findViewById(R.id.view_select_option_link_layout).setVisibility(View.GONE);
        } else {
            dialogView.findViewById(R.id.view_select_option_link).setOnTouchListener(imageViewChangeAlphaListener);
            dialogView.findViewById(R.id.view_select_option_link).setOnClickListener(onClickListener);
        }

        if (disableFav) {
            dialogView.findViewById(R.id.view_select_option_favorite_layout).setVisibility(View.GONE);
        } else {
            dialogView.findViewById(R.id.view_select_option_favorite).setOnTouchListener(imageViewChangeAlphaListener);
            dialogView.findViewById(R.id.view_select_option_favorite).setOnClickListener(onClickListener);
        }

        if (disableCapture) {
            dialogView.findViewById(R.id.view_select_option_capture_layout).setVisibility(View.GONE);
        } else {
            dialogView.findViewById(R.id.view_select_option_capture).setOnTouchListener(imageViewChangeAlphaListener);
            dialogView.findViewById(R.id.view_select_option_capture).setOnClickListener(onClickListener);
        }

        // 空白区取消对话框
        dialogView.findViewById(R.id.view_dlg_pad_container).setOnTouchListener(backgroundChangeAlphaListener);
        // Tapping the padding around the options dismisses the sheet without calling the listener.
        dialogView.findViewById(R.id.view_dlg_pad_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * 发送邮件
     *
     * @param subject 标题
     * @param content 内容
     * @param attach  附件 Uri，如果不加附件则传null
     * @param image   附件为图片时传 true，附件文件传 false
     * @param address 收件地址
     */
    public void sendEmail(String subject, String content, Uri attach, boolean image, String address) {
        Intent i = new Intent();
        // A blank address leaves the URI as a bare mailto:. With no attachment, the intent is
        // ACTION_SENDTO on that URI.
        i.setData(Uri.parse("mailto:" + (TextUtils.isEmpty(address) ? "" : address)));
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, content);
        if (attach == null) {
            i.setAction(Intent.ACTION_SENDTO);
        } else {
            i.setAction(Intent.ACTION_SEND);
            if (!TextUtils.isEmpty(address)) {
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
            }
            i.setType(image ? "image/*" : "application/*");
            i.putExtra(Intent.EXTRA_STREAM, attach);
        }
        // If no app handles the intent, startActivity throws ActivityNotFoundException, which is
        // not caught here.
        startActivity(i);
    }

    public void sendSms(String content, String phone) {
        // ACTION_SENDTO on an smsto: URI, with the body in EXTRA_TEXT; an empty phone gives a bare
        // smsto: URI with no recipient.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("smsto:" + (TextUtils.isEmpty(phone) ? "" : phone)));
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        startActivity(sendIntent);
    }
}
