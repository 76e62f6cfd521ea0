package com.tc.cm.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCWebViewFragment;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMUserInfo;
import com.tc.cm.R;
import com.tc.cm.activity.CMLoginActivity;
import com.tc.cm.activity.CMWebViewActivity;
import com.tc.cm.wxapi.WXPayEntryActivity;
import com.tc.pay.TCAlipayResult;
import com.tc.pay.TCPayStatus;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多趣专用的 WebView页面
 */
public class CMWebviewFragment extends TCWebViewFragment {
	private final static String PRODUCT_URL = "http://b2b.travel.example/duoqu/v2/product?id=%1$s&&tourType=pengyou";
	private BroadcastReceiver cmBroadcastReceiver; // 接收CM内部广播
	private boolean needCheckIsEmpty; // 是否需要检测页面是否为空
	private boolean isOrderCheckPage; // 是否是预订确认页
	private String urlAfterLogin; // 登陆后需要打开的Web页面
	private CMWebEventListener webEventListener; // 网页事件的监听器

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);
		cmBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing key yields 0, which matches no case, so unrelated broadcasts on the
				// shared action are ignored.
				switch (intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0)) {
				// Key 17 is also broadcast by this class for the page's myorders action and by the
				// confirm button in isOrderCheckPage.
				case 17:
					// 跳转到我的订单
					if (webEventListener != null) {
						webEventListener.gotoMyOrder();
					}
					break;
				case 27:
					// urlAfterLogin is cleared before the login screen opens, so after getuserid
					// this takes the else branch and pushes the uid to the page.
					if (urlAfterLogin != null) {
						// Same new-window rule as shouldOverrideUrlLoading: the URL must start
						// with http, contain open_new_window= and not open_new_window=false.
						if (urlAfterLogin.startsWith("http") && urlAfterLogin.contains("open_new_window=")
								&& !urlAfterLogin.contains("open_new_window=false")) {
							Intent intentToNewWindow = new Intent(getActivity().getApplicationContext(),
									CMWebViewActivity.class);
							intentToNewWindow.putExtra("WEBVIEW_URL", urlAfterLogin);
							startActivity(intentToNewWindow);
						} else {
							loadUrl(urlAfterLogin);
						}
						// Cleared so the stored URL opens only once.
						urlAfterLogin = null;
					} else {
						String uid = CMUserInfo.getUID(getHostActivity().tcApplication);
						String json = "{\"action\":\"setuserid\", \"data\": \"" + uid + "\"}";
						try {
							// URL_SAFE and NO_WRAP keep the encoded text free of newlines, + and /
							// so it can sit inside the single-quoted JavaScript string below.
							byte[] bytes = Base64.encode(json.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
							String encodedJson = new String(bytes, "UTF-8");
							loadUrl("javascript:TCJsBridge.sendToWeb('" + encodedJson + "');");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					break;
				}
			}
		};
		// Registered each time the view is created; onDestroyView unregisters it.
		getActivity().registerReceiver(cmBroadcastReceiver, new IntentFilter(CMApplication.broadcastAction));

		this.setTCWebViewClient(new TCWebViewFragment.TCWebViewClient(this) {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				// For example ...?open_new_window=true opens a separate CMWebViewActivity and
				// cancels loading here, while open_new_window=false or no flag keeps the page in
				// this view.
				if (url.startsWith("http") && url.contains("open_new_window=") && !url.contains("open_new_window=false")) {
					Intent i = new Intent(getActivity().getApplicationContext(), CMWebViewActivity.class);
					i.putExtra("WEBVIEW_URL", url);
					startActivity(i);
					return true;
				} else if (url.startsWith("tel:")) {
					// For tel:4001234 the number is 4001234; the call is made only if the user
					// confirms.
					final String number = url.split("tel:")[1];
					new AlertDialog.Builder(getActivity()).setTitle("工作时间：每天9:30-18:30").setMessage("呼叫" + number + "吗？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							getHostActivity().call(true, number); // 拨打电话
						}
					}).show();
					return true;
				} else if (url.startsWith("app://callNumber/")) {
					final String number = url.split("app://callNumber/")[1];
					new AlertDialog.Builder(getActivity()).setMessage("您要呼叫" + number + "吗？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							getHostActivity().call(true, number); // 拨打电话
						}
					}).show();
					TCTrackAgent.onFlurryEvent("POIInfoPhoneNumber");
					return true;
				} else if (url.startsWith("app://setTopBarText/")) {
					// If the split or decode fails, the title stays empty and is still passed to
					// the listener.
					String title = "";
					try {
						title = url.split("app://setTopBarText/")[1];
						title = URLDecoder.decode(title, "UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (webEventListener != null) {
						webEventListener.setTitle(title);
					}
					return true;
				} else if (url.startsWith("app://openUrl/")) {
					// ///////////////////////// App协议：跳转到指定Url
					// //////////////////////////
					Intent i = new Intent(getActivity().getApplicationContext(), CMWebViewActivity.class);
					String uri = url.split("app://openUrl/")[1];
					try {
						uri = URLDecoder.decode(uri, "UTF-8");
						i.putExtra("WEBVIEW_URL", uri);
						startActivity(i);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return true;
				} else if (url.startsWith("app://flurry/")) {
					// ///////////////////////// App协议：Flurry事件跟踪
					// //////////////////////////
					String uri = url.split("app://flurry/")[1];
					String[] array = uri.split("/");
					String category = array[0];
					Map<String, String> parameters = new HashMap<String, String>();
					for (int i = 1; i + 1 < array.length; i++) {
						parameters.put(array[i++], array[i]);
					}
					TCTrackAgent.onFlurryEvent(category, parameters);
					return true;
				} else if (url.startsWith("app://ga/")) {
					// ///////////////////////// App协议：GA事件跟踪 //////////////////
					String uri = url.split("app://ga/")[1];
					try {
						uri = URLDecoder.decode(uri, "UTF-8");
						String[] array = uri.split("/");
						String propertyId = array[0];
						String action = null;
						String category = null;
						String label = null;
						Map<String, String> parameters = new HashMap<String, String>();
						// Keys and values alternate as in the Flurry case, but here the loop also
						// runs for an unpaired last key: with pageview/action, array[2] throws, i
						// steps back to 1 and action is stored with a placeholder text.
						for (int i = 1; i < array.length; i++) {
							try {
								parameters.put(array[i++], array[i]);
							} catch (IndexOutOfBoundsException e) {
								parameters.put(array[--i], "歹势，数组越界了！！");
							}
						}
						if ("pageview".equalsIgnoreCase(propertyId)) {
							// String.valueOf turns a missing parameter into the text "null" rather
							// than a null reference.
							action = String.valueOf(parameters.get("action"));
							TCTrackAgent.onGoogleAgentScreen(action);
						} else if ("event".equalsIgnoreCase(propertyId)) {
							CMData.Metro metro = CMData.getInstance().getMetro();
							// The current metro's city name is prefixed to the category, or
							// nothing when no metro is loaded.
							category = (metro == null ? "" : metro.cityName) + String.valueOf(parameters.get("category"));
							action = String.valueOf(parameters.get("action"));
							label = String.valueOf(parameters.get("label"));
							TCTrackAgent.onGoogleAgentEvent(category, action, label);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return true;
				} else if (url.startsWith("app://product/")) {
					// ///////////////////////// App协议：打开产品详细介绍 //////////////////
					String uri = url.split("app://product/")[1];
					Intent i = new Intent(getActivity().getApplicationContext(), CMWebViewActivity.class);
					i.putExtra("WEBVIEW_URL", String.format(PRODUCT_URL, uri));
					startActivity(i);
					return true;
				} else if (url.startsWith("tcapp://")) {
					// ///////////////////////// App协议：JSBriage协议 //////////////////
					URI uri = URI.create(url);
					String command = uri.getHost();
					if ("message.for.app".equalsIgnoreCase(command)) {
						// 事件机制：从Web发送事件由App接收
						view.loadUrl("javascript:TCJsBridge.fetchMessages();");
						return true;
					} else if ("result.to.app".equalsIgnoreCase(command)) {
						// The path drops its leading slash and is split on &; only the second part
						// is used, Base64-decoded, then URL-decoded into a JSON array of {action,
						// data} objects handled in order.
						String path = uri.getPath().substring(1);
						String[] tcdatas = path.split("&");
						try {
							String encodedData = new String(Base64.decode(tcdatas[1], Base64.DEFAULT), "UTF-8");
							String json = URLDecoder.decode(encodedData, "UTF-8");
							JSONArray jsonArray = new JSONArray(json);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								String action = jsonObject.getString("action");
								if ("wxpay".equalsIgnoreCase(action)) {
									// 调用 微信支付
									if (getHostActivity().tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(getActivity(), true)) {
										JSONObject data = jsonObject.getJSONObject("data");
										getHostActivity().tcApplication.getTCWeiXin().callWeiXinPay(data.getString("appid"), data.getString("noncestr"), data.getString("package"), data.getString("partnerid"), data.getString("prepayid"), data.getString("sign"), data.getString("timestamp"));

										// The pay result arrives through WXPayEntryActivity, which
										// hands a TCPayStatus to refreshByPayStatus.
										WXPayEntryActivity.setPayStatusListner(new TCStatusListener() {
											@Override
											public void onTCStatus(boolean isThread, Object object) {
												refreshByPayStatus((TCPayStatus) object);
											}
										});
									} else {
										new AlertDialog.Builder(getActivity()).setMessage("当前手机未安装微信，是否前去安装").setNegativeButton("不安装", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Declining to install leaves the payment page by
												// going back.
												goBack();
											}
										}).setPositiveButton("安装", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												String mAddress = "market://details?id=com.tencent.mm";
												Intent marketIntent = new Intent(Intent.ACTION_VIEW);
												marketIntent.setData(Uri.parse(mAddress));
												marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												startActivity(marketIntent);
											}
										}).show();
									}
								} else if ("alipay_mobile".equalsIgnoreCase(action)) {
									// 调用 支付宝支付
									final Handler alipayHandler = new Handler() {
										public void handleMessage(Message msg) {
											switch (msg.what) {
											case 1: {
												TCAlipayResult alipayResult = new TCAlipayResult((String) msg.obj);
												refreshByPayStatus(alipayResult.getResult());
												break;
											}
											}
										}
									};

									// 网页传入的支付订单信息
									final String orderString = jsonObject.getString("data");
									// PayTask.pay blocks until the payment finishes, so it runs on
									// a new thread and posts the raw result string as message 1.
									Runnable payRunnable = new Runnable() {
										@Override
										public void run() {
											// 构造PayTask 对象
											PayTask alipay = new PayTask(getHostActivity());
											// 调用支付接口
											String result = alipay.pay(orderString);

											Message msg = new Message();
											msg.what = 1;
											msg.obj = result;
											alipayHandler.sendMessage(msg);
										}
									};
									// 在子线程中调用
									new Thread(payRunnable).start();
								} else if ("myorders".equalsIgnoreCase(action)) {
									// 订单查询
									getActivity().sendBroadcast(
											new Intent(CMApplication.broadcastAction).putExtra("BROAD_CAST_EVENT_KEY", 17));
								} else if ("getuserid".equalsIgnoreCase(action)) {
									String uid = CMUserInfo.getUID(getHostActivity().tcApplication);
									String data = jsonObject.getString("data");
									// A logged-in user gets setuserid with the uid; otherwise data
									// equal to false sends setuserid with no data, and any other
									// value opens the login screen.
									if (uid != null) {
										String json0 = "{\"action\":\"setuserid\", \"data\": \"" + uid + "\"}";
										try {
											byte[] bytes = Base64.encode(json0.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
											String encodedJson = new String(bytes, "UTF-8");
											view.loadUrl("javascript:TCJsBridge.sendToWeb('" + encodedJson + "');");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
									} else {
										if (data.equals("false")) {
											String json0 = "{\"action\":\"setuserid\"}";
											try {
												byte[] bytes = Base64.encode(json0.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
												String encodedJson = new String(bytes, "UTF-8");
												view.loadUrl("javascript:TCJsBridge.sendToWeb('" + encodedJson + "');");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										} else {
											// 等待登录
											urlAfterLogin = null;
											CMWebviewFragment.this.startActivity(new Intent(getActivity().getApplicationContext(),
													CMLoginActivity.class));
											getActivity().overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
										}
									}
								} else if ("backToDetail".equalsIgnoreCase(action)) {

									// 回到上一页
									getActivity().finish();

								} else if ("disableBack".equalsIgnoreCase(action)) {
									if (webEventListener != null) {
										// Data NO calls disableBack(true); any other value calls
										// disableBack(false).
										String disableBack = jsonObject.optString("data");
										if (disableBack != null) {
											if ("NO".equalsIgnoreCase(disableBack)) {
												webEventListener.disableBack(true);
											} else {
												webEventListener.disableBack(false);
											}
										} else {
											webEventListener.disableBack(false);
										}
									}

								} else if ("setTopBarText".equalsIgnoreCase(action)) {

									if (webEventListener != null) {
										webEventListener.setTitle(jsonObject.getString("data"));
									}

								} else if ("duquSetTitle".equalsIgnoreCase(action)) {
									// duoqu 设置 标题
									if (webEventListener != null) {
										webEventListener.setTitle(jsonObject.getString("data"));
									}
								} else if ("duoquHideShareFavorBtn".equalsIgnoreCase(action)) {
									// duoqu 设置 分享和收藏按钮
									if (webEventListener != null) {
										// The hide action passes false and the show action below
										// passes true.
										webEventListener.disableFav(false);
									}
								} else if ("duoquShowShareFavorBtn".equalsIgnoreCase(action)) {
									// duoqu 设置 分享和收藏按钮
									if (webEventListener != null) {
										webEventListener.disableFav(true);
									}
								} else if ("duoquShowAlert".equalsIgnoreCase(action)) {
									// duoqu 弹出窗口
									String title = jsonObject.getString("title");
									String cancel = jsonObject.getString("cancel");
									String content = jsonObject.getString("content");
									// The cancel button has no listener, so it only closes the
									// dialog.
									new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(content).setNegativeButton(cancel, null).show();
								} else if ("gaTrack".equalsIgnoreCase(action)) {
									// 将app统计数据发送到Google Analytics
									JSONObject gaTrackData = new JSONObject(jsonObject.getString("data"));
									JSONArray gaMessages = gaTrackData.getJSONArray("messages");
									for (int j = 0; j < gaMessages.length(); j++) {
										JSONObject gaObj = gaMessages.getJSONObject(j);
										// 发送事件到Google Analytics
										if (gaObj.has("category")) {
											
											TCTrackAgent.onGoogleAgentEvent(
													gaObj.getString("category"), 
													gaObj.optString("action"), 
													gaObj.optString("label"));
											
										} else if (gaObj.has("pageview")) {
											
											TCTrackAgent.onGoogleAgentScreen(gaObj.getString("pageview"));
										}
									}

									String callback = gaTrackData.optString("callback");
									if (!TextUtils.isEmpty(callback)) {
										// When a callback name is given, it is sent back to the
										// page as the action of a reply message.
										String json0 = "{\"action\":\"" + callback + "\"}";
										try {
											byte[] bytes = Base64.encode(json0.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
											String encodedJson = new String(bytes, "UTF-8");
											view.loadUrl("javascript:TCJsBridge.sendToWeb('" + encodedJson + "');");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
									}

								} else if ("duoquNotifyProductId".equalsIgnoreCase(action)) {
									if (webEventListener != null) {
										webEventListener.detailInfo(jsonObject.getString("id"), jsonObject.getString("name"));
									}
								} else if ("getloginstatus".equalsIgnoreCase(action)) {
									String uid = CMUserInfo.getUID(getHostActivity().tcApplication);
									// The reply data is the string true when a uid exists and
									// false otherwise.
									String json0 = "{\"action\":\"setloginstatus\", \"data\": \"" + (uid == null ? "false" : "true") + "\"}";
									try {
										byte[] bytes = Base64.encode(json0.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
										String encodedJson = new String(bytes, "UTF-8");
										view.loadUrl("javascript:TCJsBridge.sendToWeb('" + encodedJson + "');");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								} else if ("setOrderNo".equalsIgnoreCase(action)) {
									// 设置当前是否是预订确认页；
									isOrderCheckPage = !TextUtils.isEmpty(jsonObject.optString("data"));
								} else if ("needCheckIsEmpty".equalsIgnoreCase(action)) {
									// 设置当前需要检测页面是否是空
									String needCheckIsEmptyStr = jsonObject.optString("data");
									if (needCheckIsEmptyStr != null) {
										if ("YES".equalsIgnoreCase(needCheckIsEmptyStr)) {
											// Only YES, in any case, turns the check on; other
											// values turn it off.
											needCheckIsEmpty = true;
										} else {
											needCheckIsEmpty = false;
										}
									} else {
										needCheckIsEmpty = false;
									}
								} else if ("showDoNotQuitAlert".equalsIgnoreCase(action)) {
									// 检测 网页返回条件
									String isShowDoNotQuitAlert = jsonObject.optString("data");
									if (isShowDoNotQuitAlert != null) {
										// YES asks the user before leaving; any other value
										// finishes the activity at once.
										if ("YES".equalsIgnoreCase(isShowDoNotQuitAlert)) {
											getHostActivity()
													.getAlertDialogBuilder(
															true,
															null,
															true,
															Html.fromHtml("您的订单尚未提交<br>返回将放弃填写"))
													.setNegativeButton("继续填写", null)
													.setPositiveButton("返回",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	getActivity()
																			.finish();
																}
															}).show();
										} else {
											getActivity().finish();
										}
									} else {
										getActivity().finish();
									}

								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// A decode or JSON error stops the remaining messages in the array, but
						// the URL is still treated as handled.
						return true;
					}
				}

				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (webEventListener != null) {
					webEventListener.onPageFinished();
				}
			}
		});

		this.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				// Delegates to the default handling of JavaScript alerts.
				return super.onJsAlert(view, url, message, result);
			}
		});

		return layout;
	}

	@Override
	public void onDestroyView() {
		if (cmBroadcastReceiver != null) {
			// Pairs the registration in onCreateView; setting the field to null keeps a second
			// call from unregistering again.
			getActivity().unregisterReceiver(cmBroadcastReceiver);
			cmBroadcastReceiver = null;
		}
		super.onDestroyView();
	}

	/**
	 * Besides returning the flag, shows a confirm dialog when it is set; confirming broadcasts key
	 * 17, which the receiver turns into gotoMyOrder.
	 */
	public boolean isOrderCheckPage() {
		if (isOrderCheckPage) {
			getHostActivity()
					.getAlertDialogBuilder(true, null, true,
							Html.fromHtml("马上就要预订成功了<br>确定要退出吗？"))
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(CMApplication.broadcastAction).putExtra(
													"BROAD_CAST_EVENT_KEY",
													17);
									getActivity().sendBroadcast(intent);
								}
							}).show();
		}
		return isOrderCheckPage;
	}

	public boolean isNeedcheckEmpty() {
		if (needCheckIsEmpty) {
			// Runs the page's checkIsEmpty function; only the flag set by the needCheckIsEmpty
			// message is returned.
			loadUrl("javascript:checkIsEmpty()");
		}
		return needCheckIsEmpty;
	}
	
	/**
	 * Success and Failed report to the page through ws_secure_pay_success; Cancel goes back; any
	 * other status does nothing.
	 */
	private void refreshByPayStatus(TCPayStatus tcPayStatus) {
		if (tcPayStatus == TCPayStatus.Success) {
			// 通知网页支付成功
			loadUrl("javascript:ws_secure_pay_success(true)");
		} else if (tcPayStatus == TCPayStatus.Failed) {
			loadUrl("javascript:ws_secure_pay_success(false)");
		} else if (tcPayStatus == TCPayStatus.Cancel) {
			goBack();
		}
	}

	public void setCMWebEventListener(CMWebEventListener webEventListener) {
		this.webEventListener = webEventListener;
	}

	/**
	 * Receives page events forwarded by the bridge; every call is skipped while no listener is
	 * set.
	 */
	public interface CMWebEventListener {
		public void detailInfo(String id, String name);

		public void disableFav(boolean enable);

		public void disableBack(boolean enable);

		public void setTitle(String title);

		public void gotoMyOrder();

		public void onPageFinished();
	}
}
