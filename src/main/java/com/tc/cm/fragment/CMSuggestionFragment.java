/*
 * Builds a feedback form with two content fields, a contact field and a tappable label for
 * attaching one picture. The send button in the action bar checks the input and the network, shows
 * a progress dialog, then calls cmApplication.advice with the text. When that succeeds, it returns
 * to the side menu, uploads any attached picture with a second advice call, and clears the form.
 * Choosing a picture goes through getPicFromLib and comes back in onActivityResult. The send,
 * delete and reset paths all share the picName and picPah fields that onActivityResult fills.
 */
package com.tc.cm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCActionBar;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.R;
import com.tc.cm.activity.CMMainActivity;

import java.io.File;

public class CMSuggestionFragment extends CMBaseMainFragment {
	/**
	 * Request code passed to getPicFromLib; onActivityResult compares requestCode against the
	 * literal 7, so the two values must stay equal.
	 */
	private static final int CALL_PIC = 7;

	private EditText sugesstion_proposal;
	private EditText sugesstion_advice;
	private EditText sugesstion_contact;
	private TextView sugesstion_pic;

	/**
	 * picName is the file name of the chosen source image and is shown on the label; picPah is the
	 * path of the local copy. Both are set and cleared together, and null means nothing is
	 * attached.
	 */
	private String picName, picPah;
	private CMApplication cmApplication;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sugesstion, null);
		initTCActionbarFromView(view);
		getTCActionBar().disableImmersiveMode();

		getTCActionBar().setTitle("意见与建议");
		cmApplication = (CMApplication) getHostActivity().getApplication();

		getTCActionBar().setLeftAction(R.drawable.cm_action_bar_my,
				TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Hides the keyboard before sliding the side menu in, so it does not stay
						// over the menu.
						getHostActivity().hideSoftKeyBroad(sugesstion_advice);
						((CMMainActivity) getActivity()).showLeft();
					}
				});

		getTCActionBar().setRightAction(R.drawable.tc_action_bar_send,
				R.color.tc_action_bar_btn_bg_blue, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String p = sugesstion_proposal.getEditableText()
								.toString().trim();
						String a = sugesstion_advice.getEditableText()
								.toString().trim();
						// Blocks sending only when both proposal and advice are empty; a filled
						// contact field alone does not count as content.
						if (TextUtils.isEmpty(p) && TextUtils.isEmpty(a)) {
							new AlertDialog.Builder(getActivity())
									.setTitle("内容为空")
									.setMessage("你是不是忘记填写内容了？")
									.setPositiveButton(android.R.string.yes,
											null).show();
							return;
						}
						if (TCUtil.isNetAvailable(cmApplication)) {
							CMProgressDialog cmProgressDialog = ((CMActivity) getActivity())
									.getCMProgressDialog();
							cmProgressDialog.setMessage("发送中...");
							cmProgressDialog.show();
							// The fifth argument tells advice whether a picture will follow. The
							// contact text is passed untrimmed, unlike the two content fields.
							cmApplication.advice(picName, p, a,
									sugesstion_contact.getEditableText()
											.toString(), picPah == null ? false
											: true, new TCStatusListener() {
										@Override
										public void onTCStatus(boolean status,
												Object object) {
											// The reply can arrive after the fragment is detached,
											// when getActivity returns null. Dismissing the
											// dialog, showLeft and reset are skipped then, while
											// the toasts still show through the application
											// context.
											Activity host = getActivity();
											if (host != null) {
												((CMActivity) host)
														.getCMProgressDialog()
														.dismiss();
											}
											if (status) {
												Toast.makeText(
														cmApplication,
														"反馈已发送，感谢您的建议，我们会尽快核对纠正",
														Toast.LENGTH_SHORT)
														.show();
												if (host != null) {
													((CMMainActivity) host)
															.showLeft();
												}
												// The picture goes up only after the text feedback
												// succeeded. Its callback deletes the file whose
												// path comes back as object and reports success or
												// failure whether or not the screen is still shown.
												if (picName != null) {
													cmApplication
															.advice(picName,
																	picPah,
																	new TCStatusListener() {
																		@Override
																		public void onTCStatus(
																				boolean status,
																				Object object) {
																			TCUtil.deleteFile((String) object);
																			Toast.makeText(
																					cmApplication,
																					"截图发送"
																							+ (status ? "成功"
																									: "失败"),
																					Toast.LENGTH_SHORT)
																					.show();
																		}
																	});
												}
												if (host != null) {
													// reset nulls picName and picPah, but the upload
													// above already received their values as arguments,
													// so clearing them here does not affect it.
													reset();
												}
											} else {
												Toast.makeText(
														cmApplication,
														"网络不给力，发送失败。请稍后再试",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									});
						} else {
							Toast.makeText(cmApplication, "没有检测到网络，请检查连接是否可用",
									Toast.LENGTH_SHORT).show();
						}

					}
				});

		// Each newly created view starts with no attachment.
		picName = picPah = null;
		sugesstion_pic = (TextView) view.findViewById(R.id.sugesstion_pic);
		sugesstion_pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a picture attached, a chooser offers re-upload, delete or cancel; cancel
				// (index 2) matches no case and just closes the dialog.
				if (picName != null) {
					new AlertDialog.Builder(getActivity())
							.setItems(new String[] { "重新上传", "删除照片", "取消" },
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
											case 0:
												getPicFromLib(CALL_PIC);
												break;
											case 1:
												// The local copy is deleted before the fields are
												// cleared, so refreshPic brings back the placeholder
												// text.
												TCUtil.deleteFile(picPah);
												picName = picPah = null;
												refreshPic();
												break;
											}
										}
									}).show();
				} else {
					getPicFromLib(CALL_PIC);
				}

			}
		});
		sugesstion_proposal = (EditText) view
				.findViewById(R.id.sugesstion_proposal);
		sugesstion_advice = (EditText) view.findViewById(R.id.sugesstion_advice);
		sugesstion_contact = (EditText) view
				.findViewById(R.id.sugesstion_contact);

		// Any touch on the scroll area hides the keyboard; returning false lets the scroll view
		// still handle the touch.
		view.findViewById(R.id.sugesstion_scroll).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						getHostActivity().hideSoftKeyBroad(sugesstion_advice);
						return false;
					}
				});

		return view;
	}

	/**
	 * 刷新截图名称
	 */
	private void refreshPic() {
		if (picName == null) {
			sugesstion_pic.setText(R.string.cm_upload_screenshot);
		} else {
			sugesstion_pic.setText(picName);
		}
	}

	/**
	 * 清空页面
	 */
	private void reset() {
		picName = picPah = null;
		refreshPic();
		sugesstion_proposal.setText(null);
		sugesstion_advice.setText(null);
		sugesstion_contact.setText(null);
		getHostActivity().hideSoftKeyBroad(sugesstion_advice);
	}

	/***
	 * 图库中选图后的回调
	 * 
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// picPah here is a local destination path for the new copy, named from the current
		// millisecond time so each pick writes a different file.
		if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
			String picPah = CMApplication.appCacheRoot
					+ System.currentTimeMillis() + ".png";

			// A null result keeps the previous attachment and its file unchanged.
			String tempSrc = getHostActivity().getPicFromIntent(data, picPah);
			if (tempSrc == null) {
				return;
			} else {
				// The old copy is deleted only once a new one exists; this.picPah still holds the
				// old path at this point and takes the new one two lines later.
				TCUtil.deleteFile(this.picPah);// 删除旧截图
				picName = new File(tempSrc).getName();
				this.picPah = picPah;

				// Shrinks the copied image in place before it is shown and later uploaded.
				TCUtil.compressPic2NetSize(this.picPah);
				refreshPic();
			}
		}

	}

	@Override
	public int getLeftBtnWidth() {
		// Measures the button explicitly so a width is available even before a layout pass has
		// run.
		TCUtil.measureView(getTCActionBar().tc_action_bar_left_btn);
		return getTCActionBar().tc_action_bar_left_btn.getMeasuredWidth();
	}

	@Override
	public int getRightBtnWidth() {
		TCUtil.measureView(getTCActionBar().tc_action_bar_right_btn);
		return getTCActionBar().tc_action_bar_right_btn.getMeasuredWidth();
	}
}
