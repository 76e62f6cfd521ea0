package com.tc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity 基类，提供 ActionBar、对话框、分享、图片及草稿箱等常用功能
 */
public class TCActivity extends FragmentActivity {
	
	/**
	 * 若要调用 {@link TCActivity#getTCActionBar()} 获得 {@link TCActionBar}，从前一个 Activity 传过来的 TCActionBar Title 对应的 Key
	 */
	public final static String KEY_TC_TITLE = "KEY_TC_TITLE";
	
	
	/**
	 * Every setContentView call replaces this with a new bar. A bar fetched through getTCActionBar
	 * before setContentView is discarded, along with any title set on it.
	 */
	private TCActionBar	tcActionbar;
	
	private ProgressDialog progressDialog;
	
	public TCApplication tcApplication;
	
	
	// onCreate -- onStart -- onResume -- onPause -- onStop -- onDestory
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The manifest application must be a TCApplication, or this cast throws. Subclasses must
		// call super.onCreate before touching tcApplication.
		tcApplication = (TCApplication) getApplication();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		TCTrackAgent.onTalkingDataResume(this);
		
		// isStorageAvailable 可帮助判断本地存储是否可用
		tcApplication.isStorageAvailable();
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		
		TCTrackAgent.onTalkingDataPause(this);
	}

	
	@Override
	protected void onStart() {
		super.onStart();
		
		// 设置了 Flurry Id 时才启动 Flurry 统计
		if (!TextUtils.isEmpty(tcApplication.getFlurryId())) {
			// The session starts only when a Flurry id is set. onStop ends it.
			TCTrackAgent.onFlurryStartSession(this, tcApplication.getFlurryId());
		}
	}

	
	@Override
	protected void onStop() {
		super.onStop();
		
		TCTrackAgent.onFlurryEndSession(this);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 若有集成 QQ 功能
		if (tcApplication.getTCQQ() != null) {
			// Results are passed on only when QQ is configured, so QQ callbacks receive the
			// activity results.
			tcApplication.getTCQQ().onActivityResult(requestCode, resultCode, data);
		}
		
	}

	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
		// The bar is built and given its passed-in title before onInitActionBar runs, so an
		// override always sees the current bar.
		iniActionBar();
		onInitActionBar();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		
		iniActionBar();
		onInitActionBar();;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		
		iniActionBar();
		onInitActionBar();
	}
	
	
	private void iniActionBar() {
		tcActionbar = new TCActionBar(this);
		
		// 上一个 Activity，通过 intent.putExtra(TCActivity.KEY_TC_TITLE, "TCActionBar Title") 传过来
		String title = getIntent().getStringExtra(KEY_TC_TITLE);
		// An empty or missing extra keeps the bar's default title.
		if (!TCUtil.isStringEmpty(title)) {
			tcActionbar.setTitle(title);
		}
	}
	
	/**
	 * 获取 {@link TCActionBar}，若要调用通过前一个 Activity 传过来的 ActionBar Title，前一个 Activity 需通过
	 * <p>intent.putExtra({@link TCActivity#KEY_TC_TITLE}, "TCActionBar Title") 进行传递。
	 * 
	 * @return 返回 {@link TCActionBar}
	 */
	public TCActionBar getTCActionBar() {
		// 若 Activity 没有 setContentView 而直接以 getTCActionBar().setTitle("TCActionBar Title") 方式进行设置
		// 可解决问题
		if (tcActionbar == null) {
			tcActionbar = new TCActionBar(this);
		}
		return tcActionbar;
	}
	
	
	/**
	 * <p>若在进入某个 Activity 需要第一时间获取 {@link TCActionBar}。请重载下面这个方法。
	 */
	protected void onInitActionBar() {
		
	}
	
	
	/**
	 * 把 dp 单位的尺寸转成 px 单位的尺寸
	 * 
	 * @param dp	要转换的 dp 单位尺寸
	 * @return	返回用 px 来表示的尺寸
	 */
	public int dp2px(double dp) {
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel for non-negative sizes: 16 dp
		// at density 2.0 gives 32.5, which becomes 32. 11 dp at density 1.5 gives 17.
		return (int) (dp * scale + 0.5f);
	}
	
	
	/**
	 * 把 px 单位的尺寸转成 dp 单位的尺寸
	 * 
	 * @param px  要进行转换的 px 单位尺寸
	 * @return	返回用 dp 来表示的尺寸
	 */
	public float px2dp(int px) {
		float scale = getResources().getDisplayMetrics().density;
		// There is no rounding here: 45 px at density 1.5 gives 30.0 dp.
		return px / scale;
	}
	
	
	/**
	 * 只有使用了 tc_simple_listview 的 Activity 才能调用
	 * <p>调用此函数，进行传入背景图
	 * 
	 * @param resId  背景图片的资源
	 */
	public void setSimpleListviewlayoutBackgroundResource(int resId) {
		// The current layout must contain tc_simple_listview_layout, or findViewById returns null
		// and this call throws.
		findViewById(R.id.tc_simple_listview_layout).setBackgroundResource(resId);
	}
	
	
	/**
	 * 只有使用了 tc_simple_listview 的 Activity 才能调用
	 * <p>调用此函数，进行设定背景颜色
	 * 
	 * @param color  背景色
	 */
	public void setSimpleListviewlayoutBackgroundColor(int color) {
		findViewById(R.id.tc_simple_listview_layout).setBackgroundColor(color);
	}
	
	
	/**
	 * 获取 {@link ProgressDialog}
	 * 
	 * @return  返回一个 {@link ProgressDialog}，若重复多次调用此函数只会返回一个实例
	 */
	public ProgressDialog getProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		
		// Each call resets cancelable and message on the shared instance, so settings made after
		// an earlier call do not carry over.
		progressDialog.setCancelable(false);
		progressDialog.setMessage("");
		
		return progressDialog;
	}
	
	
	/**
	 * <p>获取统一风格的 Dialog
	 * <p>背景变暗的 style 具体样式可在 R.style.tc_bg_dim_enable_dialog 中查看
	 * <p>背景不变暗的 style 具体样式可在 R.style.tc_bg_dim_disable_dialog 中查看
	 * 
	 * @param view	在 Dialog 中要显示的 View
	 * @param isMatchWidth true 用户屏幕宽度；false 使用 view 宽度
	 * @param isMatchHeight true 用户屏幕高度；false 使用 view 高度
	 * @param cancelable 是否能"取消" Dialog ( true 点击返回键会 dismiss; false 无反应 )
	 * @param backgroundDimEnabled 背景是否变暗 (true 变暗/false 不变)
	 * @return Dialog
	 */
	public Dialog getTCDialog(View view, boolean isMatchWidth, boolean isMatchHeight, boolean cancelable, boolean backgroundDimEnabled) {
		// 匹配高度时，以 screenHeight - statusBarHeight 值作为 height 值
		final Dialog fullScrennDialog = new Dialog(this, backgroundDimEnabled ? R.style.tc_bg_dim_enable_dialog : R.style.tc_bg_dim_disable_dialog);
		fullScrennDialog.setCancelable(cancelable);
		fullScrennDialog.setContentView(view);
		
		LayoutParams layoutParams = fullScrennDialog.getWindow().getAttributes();
		if (isMatchWidth) {
			// screenWidth, screenHeight and statusBarHeight are static values on TCApplication.
			// They must be set before any dialog is built. When a flag is false, the size comes
			// from the dialog style.
			layoutParams.width = TCApplication.screenWidth;
		}
		if (isMatchHeight) {
			layoutParams.height = TCApplication.screenHeight - TCApplication.statusBarHeight;
		}
		
		return fullScrennDialog;
	}
	
	
	/**
	 * <p>获取 IOS 风格的 Dialog，显示在屏幕底部，最后一项以取消按钮样式显示
	 * 
	 * @param title 显示标题，可传入 null
	 * @param strings 显示的内容数组 "0:选项按钮1;1:选项按钮2;2:取消"
	 * @param onClickListener 用 getTag() 获取对于 TextView 在 strings 的索引
	 * 	<p>用法: tag = (Integer) v.getTag(); if (tag == 0) { } else if (tag == 1) {}
	 * @return Dialog
	 */
	public Dialog getIOSDialog(String title, String[] strings, View.OnClickListener onClickListener) {
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setBackgroundResource(R.drawable.tc_ios_dialog_bg);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		if (!TextUtils.isEmpty(title)) {
			TextView textView = new TextView(this);
			textView.setGravity(Gravity.CENTER);
			textView.setText(title);
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(18);
			
			// The width is 30 px less than the screen to match the 15 px left and right margins
			// below, for example 690 px on a 720 px wide screen. These are raw pixels, not dp.
			ViewGroup.LayoutParams textViewLayoutParams = new ViewGroup.LayoutParams(TCApplication.screenWidth - 30, LayoutParams.WRAP_CONTENT);
			
			linearLayout.addView(textView, textViewLayoutParams);
		}
		
		for (int i=0; i<strings.length; i++) {
			TextView textView = new TextView(this);
			textView.setGravity(Gravity.CENTER);
			textView.setText(strings[i]);
			textView.setTextSize(18);
			
			LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(TCApplication.screenWidth - 30, LayoutParams.WRAP_CONTENT);
			
			// The last entry is always styled as the cancel button and gets a bottom margin. With
			// a single entry, that entry is the cancel button. An empty array leaves only the
			// title.
			if (i < strings.length - 1) {
				textView.setTextColor(Color.BLACK);
				textView.setBackgroundResource(R.drawable.tc_ios_normal_btn);
				
				textViewLayoutParams.setMargins(15, 12, 15, 0);
			} else {
				textView.setTextColor(Color.WHITE);
				textView.setBackgroundResource(R.drawable.tc_ios_cancel_btn);
				
				textViewLayoutParams.setMargins(15, 12, 15, 12);
			}
			
			// The tag is the Integer index into strings. The title is not counted.
			textView.setTag(i);
			// 设定 TextView 为可点击状态
			textView.setOnClickListener(onClickListener);
			
			linearLayout.addView(textView, textViewLayoutParams);
		}
		
		Dialog dialog = getTCDialog(linearLayout, true, false, true, true);
		dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		
		return dialog;
	}
	
	
	/**
	 * <p>获取一个全屏图片 Dialog
	 * <p>单击此图片，Dialog.dismiss()
	 * 
	 * @param bitmap	需要在全屏中显示的图片
	 * @return	一个 Dialog，其中装载着一个 ImageView
	 */
	public Dialog getFullScreenPicDialog(Bitmap bitmap) {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ScaleType.FIT_CENTER);
		imageView.setImageBitmap(bitmap);
		
		LinearLayout linearLayout = new LinearLayout(this);
		
		// 返回一个 full screen 的 Dialog
		// 因为要设置 Dialog 的 TouchOutside 事件，需要先获得 Dialog 实例，才能进行设置
		// 所以这里之前先定义要返回的 Dialog dialog
		Dialog dialog = getTCDialog(linearLayout, true, true, true, true);
		dialog.setCanceledOnTouchOutside(true);
		
		// 点击 linearLayout 时，解散 Dialog
		linearLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 令 linearLayout 中的 View，放居中
		linearLayout.setGravity(Gravity.CENTER);
		// 把 imageView 填入 linearLayout 中
		linearLayout.addView(imageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		return dialog;
	}

	
	/**
	 * <p>获取 6 个按钮的分享界面
	 * <p>背景变暗的 style 具体样式可在 R.style.tc_bg_dim_enable_dialog 中查看
	 * <p>背景不变暗的 style 具体样式可在 R.style.tc_bg_dim_disable_dialog 中查看
	 * 
	 * @param disableTencentWeibo 是否隐藏腾讯微博分享按钮
	 * @param disableWeixin 是否隐藏微信分享按钮
	 * @param disableWeixinTimeline 是否隐藏微信朋友圈分享按钮
	 * @param shareListener 处理分享动作事件
	 * @return  返回一个 Dialog，用 {@link Dialog#show()} 显示
	 */
	public Dialog getTCShareDialog(boolean disableTencentWeibo, boolean disableWeixin, boolean disableWeixinTimeline, final TCShareListener shareListener) {
		View view = getLayoutInflater().inflate(R.layout.tc_share_dialog_6, null);
		
		final Dialog dialog = getTCDialog(view, true, false, true, true);
		dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		
		// 设置按住效果
		OnTouchListener srcOnTouchListener = new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the same touch reach the click listener. This listener must
				// only be attached to ImageViews because of the cast.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setAlpha(0.5f);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setAlpha(1.0f);
				}
				return false;
			}
		};
		
		// 设置按住效果
		OnTouchListener bgOnTouchListener = new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The view must have a background. 150 of 255 gives the pressed look, and 255
					// restores it.
					v.getBackground().setAlpha(150);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.getBackground().setAlpha(255);
				}
				return false;
			}
		};
		
		OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 处理用户点击事件
				int type = Integer.parseInt((String) v.getTag());
				switch (type) {
				case 0:
					if (shareListener != null) {
						shareListener.onMail(); // 处理邮件分享
					}
					break;
				case 1:
					if (shareListener != null) {
						shareListener.onSMS(); // 处理短信分享
					}
					break;
				case 2:
					if (shareListener != null) {
						shareListener.onSinaWeibo(); // 处理新浪微博分享
					}
					break;
				case 3:
					if (shareListener != null) {
						shareListener.onTencentWeibo(); // 处理腾讯微博分享
					}
					break;
				case 4:
					if (shareListener != null) {
						shareListener.onWeixin(); // 处理微信分享
					}
					break;
				case 5:
					if (shareListener != null) {
						shareListener.onWeixinTimeline(); // 处理微信朋友圈分享
					}
					break;
				}

				// The dialog closes after any share click, even when shareListener is null.
				dialog.dismiss();
			}
		};
		
		view.findViewById(R.id.tc_share_dialog_mail).setOnTouchListener(srcOnTouchListener);
		view.findViewById(R.id.tc_share_dialog_mail).setOnClickListener(onClickListener);
		
		view.findViewById(R.id.tc_share_dialog_message).setOnTouchListener(srcOnTouchListener);
		view.findViewById(R.id.tc_share_dialog_message).setOnClickListener(onClickListener);
		
		view.findViewById(R.id.tc_share_dialog_sina).setOnTouchListener(srcOnTouchListener);
		view.findViewById(R.id.tc_share_dialog_sina).setOnClickListener(onClickListener);
		
		// Hiding the whole cell removes both icon and label. A hidden button gets no listeners.
		if (disableTencentWeibo) {
			view.findViewById(R.id.tc_share_dialog_tencent_cell).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.tc_share_dialog_tencent).setOnTouchListener(srcOnTouchListener);
			view.findViewById(R.id.tc_share_dialog_tencent).setOnClickListener(onClickListener);
		}
		
		if (disableWeixin) {
			view.findViewById(R.id.tc_share_dialog_weixin_cell).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.tc_share_dialog_weixin).setOnTouchListener(srcOnTouchListener);
			view.findViewById(R.id.tc_share_dialog_weixin).setOnClickListener(onClickListener);
		}
		
		if (disableWeixinTimeline) {
			view.findViewById(R.id.tc_share_dialog_weixin_timeline_cell).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.tc_share_dialog_weixin_timeline).setOnTouchListener(srcOnTouchListener);
			view.findViewById(R.id.tc_share_dialog_weixin_timeline).setOnClickListener(onClickListener);
		}
		
		view.findViewById(R.id.tc_share_dialog_cancel).setOnTouchListener(bgOnTouchListener);
		view.findViewById(R.id.tc_share_dialog_cancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		return dialog;
	}
	
	/**
	 * <p>获得 4 个按钮的分享界面
	 * <p>背景变暗的 style 具体样式可在 R.style.tc_bg_dim_enable_dialog 中查看
	 * <p>背景不变暗的 style 具体样式可在 R.style.tc_bg_dim_disable_dialog 中查看
	 * 
	 * @param shareListener 处理分享动作事件
	 * @return 返回一个 Dialog，用 {@link Dialog#show()} 显示
	 */
	public Dialog getTCShareDialog(final TCShareListener shareListener) {
		View view = getLayoutInflater().inflate(R.layout.tc_share_dialog_4, null);
		
		TCUtil.measureView(view);
		final Dialog dialog = getTCDialog(view, false, false, true, true);
		
		// The dialog is made square from the measured height, for example a 300 px tall layout
		// becomes 300 by 300. getLayoutParams is read only after getTCDialog has put the view into
		// the dialog window, since the view was inflated with no parent.
		int height = view.getMeasuredHeight();
		view.getLayoutParams().width = height;
		view.getLayoutParams().height = height;
		
		// 设置按住效果
		OnTouchListener srcOnTouchListener = new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((ImageView) v).setAlpha(0.5f);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					((ImageView) v).setAlpha(1.0f);
				}
				return false;
			}
		};
		
		OnClickListener onClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int type = Integer.parseInt((String) v.getTag());
				switch (type) {
				case 0:
					if (shareListener != null) {
						shareListener.onWeixinTimeline(); // 处理微信朋友圈分享
					}
					break;
				case 1:
					if (shareListener != null) {
						shareListener.onWeixin(); // 处理微信分享
					}
					break;
				case 2:
					if (shareListener != null) {
						shareListener.onSinaWeibo(); // 处理新浪微博分享
					}
					break;
				case 3:
					if (shareListener != null) {
						shareListener.onQQ(); // 处理 QQ 分享
					}
					break;
				}
				
				dialog.dismiss();
			}
		};
		
		// The cancel button shares the share click listener. Its tag must still be a numeric
		// string or parseInt throws. Any number outside 0 to 3 only dismisses the dialog.
		view.findViewById(R.id.tc_share_dialog_cancel).setOnClickListener(onClickListener);
		view.findViewById(R.id.tc_share_dialog_weixin_timeline).setOnTouchListener(srcOnTouchListener);
		view.findViewById(R.id.tc_share_dialog_weixin_timeline).setOnClickListener(onClickListener);
		view.findViewById(R.id.tc_share_dialog_weixin).setOnTouchListener(srcOnTouchListener);
		view.findViewById(R.id.tc_share_dialog_weixin).setOnClickListener(onClickListener);
		view.findViewById(R.id.tc_share_dialog_sina).setOnTouchListener(srcOnTouchListener);
		view.findViewById(R.id.tc_share_dialog_sina).setOnClickListener(onClickListener);
		view.findViewById(R.id.tc_share_dialog_qq).setOnTouchListener(srcOnTouchListener);
		view.findViewById(R.id.tc_share_dialog_qq).setOnClickListener(onClickListener);
		
		return dialog;
	}
	
	
	/**
	 * <p>显示软键盘
	 * 
	 * <p>一般为，获取编辑焦点后，调用之
	 * @param edittext  需要显示软键盘的 EditText
	 */
	public void showSoftKeyBroad(EditText edittext) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
	}
	
	
	/**
	 * 隐藏软键盘
	 * <p>一般为，失去编辑焦点后，调用之
	 * 
	 * @param edittext 需要隐藏软键盘的 EditText
	 */
	public void hideSoftKeyBroad(EditText edittext) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
	}
	
	
	/**
	 * 系统默认的分享功能，弹出系统的应用选择列表
	 * 
	 * @param subject 显示主题内容
	 * @param content 显示主体内容
	 * @param filePath 分享文件路径
	 * @param isFilePic true 为图片，false 为普通文件
	 */
	public void sendBySystemShare(String subject, String content, String filePath, boolean isFilePic) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			if (file.exists()) {
				intent.setType(isFilePic ? "image/*" : "application/*"); 
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}
		}
		
		startActivity(Intent.createChooser(intent, null));
	}
	
	
	/**
	 * <p>发送邮件，可附带单个文件
	 * 
	 * @param to	邮箱地址，可为空
	 * @param subject 显示主题内容
	 * @param content 显示主体内容
	 * @param filePath 分享文件路径，非图片只能是文件 (* 号代表某种具体格式 如：pdf,jpg)
	 * @param isFilePic  true 为图片，false 为普通文件
	 */
	public void sendEmail(String subject, String content, String filePath, boolean isFilePic, String to) {
		Intent intent = new Intent();
		intent.setData(Uri.parse("mailto:" + (TextUtils.isEmpty(to) ? "" : to)));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		
		// Without an attachment, ACTION_SENDTO with the mailto data restricts the choice to mail
		// apps. With an attachment, ACTION_SEND is used so EXTRA_STREAM can be carried. If the
		// path does not exist, the intent is sent with no type and no stream.
		if (TextUtils.isEmpty(filePath)) {
			intent.setAction(Intent.ACTION_SENDTO);
		} else {
			intent.setAction(Intent.ACTION_SEND);
			
			// Need to send files? We'll search for that file and send it
			if (!TextUtils.isEmpty(to)) {
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
			}
			File file = new File(filePath);
			if (file.exists()) {
				// Intent.setType clears data set earlier by setData, so the mailto address is lost
				// when a file is attached. That is why the recipient is also passed through
				// EXTRA_EMAIL above.
				intent.setType(isFilePic ? "image/*" : "application/*"); 
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}
		}
		startActivity(intent);
	}
	
	
	/**
	 * 发送短信
	 * 
	 * @param to	接收短信的号码，可为空
	 * @param content	短信展示内容
	 */
	public void sendSMS(String content, String to) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (TextUtils.isEmpty(to) ? "" : to)));
		intent.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(intent);
	}
	
	
	/**
	 * 从相机获取图片，获取图片后需用 {@link TCActivity#getPicFromIntent(Intent, String)} 进行处理
	 * 
	 * @param pic	保存相机获得图片的地址
	 * @param requestCode	保存相机获得图片的 requestCode
	 */
	public void getPicFromCamera(String pic, int requestCode) {
		File file = new File(pic);
		TCUtil.mkDir(file.getParent());
		
		// The parent directory is created first because the camera app writes the picture straight
		// to this path.
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(pic))), requestCode);
	}
	
	
	/**
	 * 从图库中获取图片，获取图片后需用 {@link TCActivity#getPicFromIntent(Intent, String)} 进行处理
	 * 
	 * @param requestCode	保存图库选择图片的 requestCode
	 */
	public void getPicFromLib(int requestCode) {
		startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), requestCode);
	}
	
	
	/**
	 * 利用 {@link TCUtil#cpFile(String, String)} 从 uri 中把图片拷贝到 pic 中
	 * @param data	处理使用从相机或相册获取图片后返回来的 Intent data
	 * @param pic	处理返回来的图片
	 * @return	返回 Intent data 中获取的图片路径，若无返回 null
	 */
	public String getPicFromIntent(Intent data, String pic) {
		String srcPic = null;
		if (data != null) {
			File file = new File(pic);
			TCUtil.mkDir(file.getParent());
			
			Uri uri = data.getData();
			if (uri != null) {
				// The file path is looked up in the media DATA column. When the provider returns
				// no cursor or no path, the path part of the uri is used instead. The source path is
				// returned, not pic. The result is null when data or its uri is null.
				Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
				if (cursor != null) {
					try {
						int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						if (columnIndex != -1 && cursor.moveToFirst()) {
							srcPic = cursor.getString(columnIndex);
						}
					} finally {
						cursor.close();
					}
				}
				if (srcPic == null) {
					srcPic = uri.getPath();
				}
				
				TCUtil.cpFile(srcPic, pic);
			}
		}
		
		return srcPic;
	}
	
	
	/**
	 * 保存图片至相册
	 * 
	 * @param picPath  需要存入相册的图片地址
	 * @param newName 存入相册后的新名字 (为空时，自动以当前时间戳为名)
	 */
	public void savePic2DCIM(String picPath, String newName) {
		// getSDPath must end with a separator, since DCIM/Camera/ is appended directly. A blank
		// newName becomes the current millisecond time plus .jpg. A given newName is used as is,
		// with no extension added.
		String newPath = TCUtil.getSDPath() + "DCIM/Camera/" + (TextUtils.isEmpty(newName) ? ((System.currentTimeMillis()) + ".jpg") : newName);
		TCUtil.cpFile(picPath, newPath);

		// The scan broadcast makes the gallery index the copied file.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
		intent.setData(Uri.fromFile(new File(newPath)));
		sendBroadcast(intent);
	}
	
	
	/**
	 * 通过反射读取 {@link TCDraftData} 的 public 字段 (id 除外)，把数据存入草稿箱
	 * 
	 * @param dbPath 需要存储到的数据库路径
	 * @param dbCreateIfNotExists 表不存在时执行的建表语句
	 * @param tableName 存储草稿箱信息数据库表名
	 * @param tcDraftData 需要保存到草稿箱的内容实体
	 */
	public void saveDraft2DB(String dbPath, String dbCreateIfNotExists, String tableName, TCDraftData tcDraftData) {
		SQLiteDatabase sqLiteDatabase = openOrCreateDatabase(dbPath, MODE_PRIVATE, null);
		// The create statement runs on every call in every draft method, so it must be safe to
		// repeat, as CREATE TABLE IF NOT EXISTS is. Each method opens and closes its own
		// connection.
		sqLiteDatabase.execSQL(dbCreateIfNotExists);
		
		ContentValues contentValues = new ContentValues();
		Field[] fields = tcDraftData.getClass().getFields();
		for (Field field : fields) {
			// Only fields whose modifiers are exactly public are stored; public static or public
			// final fields are skipped. The id field is left out so the table assigns the row id
			// itself. Every value is written as String.valueOf, so a null field is stored as the
			// text "null".
			if (field.getModifiers() == Modifier.PUBLIC) {
				try {
					if (!"id".equals(field.getName())) {
						contentValues.put(field.getName(), String.valueOf(field.get(tcDraftData)));
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		sqLiteDatabase.insert(tableName, null, contentValues);
		
		sqLiteDatabase.close();
	}
	
	
	/**
	 * 根据 id，删除数据库中的一行数据
	 * 
	 * @param dbPath 需要存储到的数据库路径
	 * @param dbCreateIfNotExists 当数据库不存在时，需要创建
	 * @param tableName 数据库表名
	 * @param id	需要删除的那一行数据的 id
	 */
	public void deleteDraftById(String dbPath, String dbCreateIfNotExists, String tableName, int id) {
		SQLiteDatabase sqLiteDatabase = openOrCreateDatabase(dbPath, MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(dbCreateIfNotExists);
		
		// The select and delete statements are string resources formatted with tableName, with id bound.
		// The file named in the picPath column is removed before its row. If no row matches, only
		// the delete statement runs.
		Cursor cursor = sqLiteDatabase.rawQuery(getString(R.string.tc_db_select_item_by_id, tableName), new String[]{String.valueOf(id)});
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			int picColumnIndex = cursor.getColumnIndex("picPath");
			if (picColumnIndex != -1) {
				String picPath = cursor.getString(picColumnIndex);
				TCUtil.deleteFile(picPath);
			}
		}
		cursor.close();
				
		sqLiteDatabase.execSQL(getString(R.string.tc_db_delete_item_by_id, tableName), new Object[]{id});
		
		sqLiteDatabase.close();
	}
	
	
	/**
	 * 根据 id，更新数据库表中的数据
	 * 
	 * @param dbPath 需要存储到的数据库路径
	 * @param dbCreateIfNotExists 当数据库不存在时，需要创建
	 * @param tableName 数据库表名
	 * @param id	需要更新的那一行数据的 id
	 * @param contentValues 需要保存到草稿箱的内容实体
	 */
	public void updateDraftById(String dbPath, String dbCreateIfNotExists, String tableName, int id, ContentValues contentValues) {
		SQLiteDatabase sqLiteDatabase = openOrCreateDatabase(dbPath, MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(dbCreateIfNotExists);
		
		// The table must have a column named id. If no row matches, nothing changes.
		sqLiteDatabase.update(tableName, contentValues, "id=?", new String[]{String.valueOf(id)});
		
		sqLiteDatabase.close();
	}
	
	
	/**
	 * 根据数据 id，返回 {@link TCDraftData}
	 * 
	 * @param dbPath 需要存储到的数据库路径
	 * @param dbCreateIfNotExists 当数据库不存在时，需要创建
	 * @param tableName 数据库的表名
	 * @param id	数据在数据库表的 id
	 * @return {@link TCDraftData}
	 */
	public TCDraftData getDraftById(String dbPath, String dbCreateIfNotExists, String tableName, int id) {
		SQLiteDatabase sqLiteDatabase = openOrCreateDatabase(dbPath, MODE_PRIVATE, null);
		sqLiteDatabase.execSQL(dbCreateIfNotExists);
		
		Cursor cursor = sqLiteDatabase.rawQuery(getString(R.string.tc_db_select_item_by_id, tableName), new String[]{String.valueOf(id)});
		
		cursor.moveToFirst();
		
		TCDraftData tcDraftData = null;
		// moveToFirst on an empty result leaves the cursor after the last row, so null is returned
		// when no row has this id.
		if (!cursor.isAfterLast()) {
			tcDraftData = readDraftCursor(cursor);
		}
		
		cursor.close();
		sqLiteDatabase.close();
		
		return tcDraftData; 
	}
	
	
	/**
	 * 从数据库里，返回所有数据
	 * 
	 * @param dbPath 需要存储到的数据库路径
	 * @param dbCreateIfNotExists 当数据库不存在时，需要创建
	 * @param tableName 数据库的表名
	 * @return 返回表中全部记录
	 */
	public ArrayList<TCDraftData> getAllDrafts(String dbPath, String dbCreateIfNotExists, String tableName) {
		SQLiteDatabase sqlitedDatabase = openOrCreateDatabase(dbPath, MODE_PRIVATE, null);
		sqlitedDatabase.execSQL(dbCreateIfNotExists);
		
		Cursor cursor = sqlitedDatabase.rawQuery(getString(R.string.tc_db_select_all, tableName), null);
		
		ArrayList<TCDraftData> tcDraftDatas = new ArrayList<TCDraftData>();
		// The cursor starts before the first row. An empty table gives an empty list, never null.
		while (cursor.moveToNext()) {
			tcDraftDatas.add(readDraftCursor(cursor));
		}
		
		cursor.close();
		sqlitedDatabase.close();
		
		return tcDraftDatas;
	}
	
	
	/**
	 * 从数据库中读出 {@link TCDraftData} 信息
	 * 
	 * @param cursor	数据库的游标，保存着 {@link TCDraftData} 信息
	 * @return 读出来的 {@link TCDraftData} 信息
	 */
	public TCDraftData readDraftCursor(Cursor cursor) {
		// Columns are read by position, not by name. The table built by dbCreateIfNotExists must
		// hold at least ten columns in this order, matching the TCDraftData constructor. Adding or
		// reordering a column shifts every value after it.
		return new TCDraftData(
				cursor.getInt(0),
				cursor.getInt(1),
				cursor.getFloat(2),
				cursor.getFloat(3),
				cursor.getInt(4),
				cursor.getInt(5),
				cursor.getString(6),
				cursor.getString(7),
				cursor.getString(8),
				cursor.getInt(9));
	}
	
	
	/**
	 * 用于产生一个可设定标题与内容是否居中的 {@link AlertDialog.Builder}
	 * 
	 * @param isTitleCenter 标题是否居中
	 * @param title 标题内容 (null 时不设置)
	 * @param isContentCenter 内容是否居中
	 * @param content 内容 (null 时不设置)
	 * @return {@link AlertDialog.Builder}
	 */
	public AlertDialog.Builder getAlertDialogBuilder(boolean isTitleCenter, Spanned title, boolean isContentCenter, Spanned content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		float textSize = 20.0f;
		int padding = dp2px(16);
		
		if (title != null) {
			if (isTitleCenter) {
				TextView titleView = new TextView(this);
				titleView.setText(title);
				titleView.setTextSize(textSize);
				titleView.setPadding(padding, padding, padding, padding);
				titleView.setTextColor(getResources().getColor(R.color.tc_dialog_android_blue));
				titleView.setGravity(Gravity.CENTER);
				builder.setCustomTitle(titleView);
			} else {
				builder.setTitle(title);
			}
		}
		
		if (content != null) {
			if (isContentCenter) {
				TextView contentView = new TextView(this);
				contentView.setText(content);
				contentView.setTextSize(textSize);
				contentView.setPadding(padding, padding, padding, padding);
				contentView.setTextColor(Color.BLACK);
				contentView.setGravity(Gravity.CENTER);
				builder.setView(contentView);
			} else {
				builder.setMessage(content);
			}
		}
		
		return builder;
	}
	
	
	/**
	 * 打电话功能
	 * 
	 * @param directly 是否直接打出，false 把号码填入拨打电话界面，true 直接拨打电话
	 * @param number 需要拨打的电话号码
	 */
	public void call(boolean directly, String number) {
		if (TextUtils.isEmpty(number)) {
			// Toasts use the application context. Any failure to start the call, including a
			// missing permission for a direct call, shows the unsupported-device message.
			Toast.makeText(tcApplication, "歹势，号码为空！", Toast.LENGTH_SHORT).show();
		} else {
			try {
				startActivity(new Intent(directly ? Intent.ACTION_CALL : Intent.ACTION_DIAL,
						Uri.parse("tel:" + number)));
			} catch (Exception e) {
				Toast.makeText(tcApplication, "抱歉，您的设备不支持电话功能", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	/**
	 * 将当前的 {@link Activity} 设置为满屏
	 */
	public void setActivityFullScreen(){
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
	}
	
	
	/**
	 * 最小化 activity 至手机主界面
	 */
	public void back2Home() {
		moveTaskToBack(true);
	}
	
	
	/**
	 * <p>判断传入的 activity 是否为某个运行中任务的根 Activity
	 * <p>Note: android.permission.GET_TASKS
	 * 
	 * @param componentName activity 的 componentName
	 * @return true: 活动中; false: 非活动
	 */
	public boolean isTheActivity(ComponentName componentName) {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Only each task's root activity is compared, so an activity that is running but not at
		// the root of its task gives false. On newer Android versions this list holds only the
		// caller's own tasks.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);
		
		boolean isThe = false;
		for (ActivityManager.RunningTaskInfo runningTaskInfo : runningTaskInfos) {
			if (runningTaskInfo.baseActivity.equals(componentName)) {
				isThe = true;
				break;
			}
		}
		return isThe;
	}
	
	/**
	 * 分享动作监听器
	 */
	public interface TCShareListener {
		/**
		 * The six-button dialog uses every method except onQQ. The four-button dialog uses only
		 * onWeixinTimeline, onWeixin, onSinaWeibo and onQQ.
		 */
		public void onQQ();
		public void onMail();
		public void onSMS();
		public void onSinaWeibo();
		public void onTencentWeibo();
		public void onWeixin();
		public void onWeixinTimeline();
	}
}
