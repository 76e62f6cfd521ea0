/*
 * Hosts a web store page in a TCWebViewFragment and bridges it to native features. Launched as the
 * main page, it shows a four-tab bar whose tabs map by index onto URLS; other launches just load
 * the URL from the intent. Page navigations are intercepted in initWebClient, where special
 * schemes trigger phone calls, titles, tracking and new windows, plus a base64 JSON action channel
 * for WeChat and Alipay payment, login status, dialogs and image upload. Replies go back to the
 * page as a javascript: URL that calls TCJsBridge.sendToWeb with base64 JSON. A broadcast
 * receiver, registered in onCreate and removed in onDestroy, resumes whatever was waiting on
 * WeChat login through urlAfterLogin.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tc.TCActionBar;
import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.TCWebViewFragment;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.R;
import com.tc.cm.wxapi.WXPayEntryActivity;
import com.tc.net.TCNetUtil;
import com.tc.pay.TCAlipayResult;
import com.tc.pay.TCPayStatus;
import com.tc.sns.TCWeiXin;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TKYBuybuybuyActivity extends CMActivity implements View.OnClickListener {
	  /**
	   * Text colour for the selected tab; TAB_COLOR_GREY is the colour resetTabBtn gives every tab
	   * before one is highlighted.
	   */
	  private final static int TAB_COLOR_RED = Color.parseColor("#FF5563");
	  private final static int TAB_COLOR_GREY = Color.parseColor("#4B5963");
	  
	  /**
	   * Request codes passed to the library and camera helpers; onActivityResult uses them to tell
	   * the two sources apart, since only a library pick has to be copied into uploadPic.
	   */
	  private static final int CALL_PICK_PIC_FROM_LIB = 7;
	  private static final int CALL_PICK_PIC_FROM_CEMERA = 17;
	  /**
	   * Set or cleared by the page's disableBack action; while true, onKeyDown swallows the
	   * hardware back key.
	   */
	  private boolean isDisableBack;
	  /**
	   * Cache file path chosen in uploadImage. The camera writes to it, a library pick is copied
	   * into it, and the upload task posts it and then deletes it.
	   */
	  private String uploadPic;
	  
	  public static final String INTENT_KEY_BUYBUYBUY_MAINPAGE = "INTENT_KEY_BUYBUYBUY_MAINPAGE";
	  public static final String INTENT_KEY_URL = "WEBVIEW_URL";
	  public static final String INTENT_KEY_IS_FROM_PUSH = "INTENT_KEY_IS_FROM_PUSH";
	  /**
	   * Tab URLs, in the same order as the tab bar arrays: 0 hot, 1 list, 2 shop, 3 info. Entries
	   * 1 and 2 also mark pending logins in urlAfterLogin and get a wxid query appended when the
	   * user is known.
	   */
	  private static final String[] URLS = { "http://b2b.shop.example/tokyo/customer/prodcategory?utm_source=androidapp&utm_medium=menumap&utm_content=saohuo&utm_campaign=chinametro",
	                                         "http://b2b.shop.example/tokyo/customer/user/shoppinglist",
	                                         "http://b2b.shop.example/tokyo/customer/user/shop/favoritelist",
	                                         "http://b2b.shop.example/tokyo/customer/articlelist" };
	  
	private TCWebViewFragment tc_simple_webview_fragment;
	/**
	 * Filled only on the main page. onClick and resetTabBtn index these arrays, so they must be
	 * set before any tab is selected.
	 */
	private View[] buybuybuy_tabbar_imgs;
	private TextView[] buybuybuy_tabbar_txts;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buybuybuy);

		// The fragment's web view is not ready until its init listener fires, so client setup and
		// the first load wait for that callback instead of running here.
		tc_simple_webview_fragment = new TCWebViewFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.tc_simple_container, tc_simple_webview_fragment).commit();
		tc_simple_webview_fragment.setOnInitListener(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean status, Object object) {
				initWebClient();
				// The extra is read when the listener runs, not at this point, so the main-page
				// URL written into the intent further down is the one that gets loaded.
				String url = getIntent().getStringExtra(INTENT_KEY_URL);
			    tc_simple_webview_fragment.loadUrl(url);
			}
		});
		
		if(getIntent().getBooleanExtra(INTENT_KEY_BUYBUYBUY_MAINPAGE, false)) { //Buybuybuy主页面增加tab bar
			getTCActionBar().enableImmersiveMode(false);
			
			findViewById(R.id.buybuybuy_tabbar_hot).setOnClickListener(this);
			findViewById(R.id.buybuybuy_tabbar_list).setOnClickListener(this);
			findViewById(R.id.buybuybuy_tabbar_shop).setOnClickListener(this);
			findViewById(R.id.buybuybuy_tabbar_info).setOnClickListener(this);
			
			buybuybuy_tabbar_imgs = new View[4];
			buybuybuy_tabbar_imgs[0] = findViewById(R.id.buybuybuy_tabbar_hot_img);
			buybuybuy_tabbar_imgs[1] = findViewById(R.id.buybuybuy_tabbar_list_img);
			buybuybuy_tabbar_imgs[2] = findViewById(R.id.buybuybuy_tabbar_shop_img);
			buybuybuy_tabbar_imgs[3] = findViewById(R.id.buybuybuy_tabbar_info_img);
			buybuybuy_tabbar_txts = new TextView[4];
			buybuybuy_tabbar_txts[0] = (TextView) findViewById(R.id.buybuybuy_tabbar_hot_txt);
			buybuybuy_tabbar_txts[1] = (TextView) findViewById(R.id.buybuybuy_tabbar_list_txt);
			buybuybuy_tabbar_txts[2] = (TextView) findViewById(R.id.buybuybuy_tabbar_shop_txt);
			buybuybuy_tabbar_txts[3] = (TextView) findViewById(R.id.buybuybuy_tabbar_info_txt);
			// Selects the first tab. The arrays above must already be filled, because onClick
			// indexes them.
			onClick(findViewById(R.id.buybuybuy_tabbar_hot));
			// Makes the fragment's init listener load the first tab's page when it fires.
			getIntent().putExtra(INTENT_KEY_URL, URLS[0]);
		} else {
			// Other launches hide the bar and leave the tab arrays null.
			findViewById(R.id.buybuybuy_tabbar).setVisibility(View.GONE);
		}
		
		// Only event 27 is handled. A non-null urlAfterLogin means a tab or link was waiting on
		// login, and it is resumed here. Otherwise the login came from the page's getuserid
		// action, and the new union id is pushed back to the page.
		tkyBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				switch(intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0)) {
				case 27: { //微信登录成功
					if(urlAfterLogin != null) {
						if(URLS[1].equals(urlAfterLogin)) { //刷新tabbar购物清单
							onClick(findViewById(R.id.buybuybuy_tabbar_list));
						} else if(URLS[2].equals(urlAfterLogin)) { //刷新tabbar购物小帮手
	                      onClick(findViewById(R.id.buybuybuy_tabbar_shop));
	                    } else if(urlAfterLogin.startsWith("http") && urlAfterLogin.contains("open_new_window=") && !urlAfterLogin.contains("open_new_window=false")) {
	                      Intent intentToNewWindow = new Intent(tcApplication, TKYBuybuybuyActivity.class);
	                      intentToNewWindow.putExtra(INTENT_KEY_URL, urlAfterLogin);
	                      startActivity(intentToNewWindow);
	                    } else { //刷新当前WebView
	                      tc_simple_webview_fragment.loadUrl(urlAfterLogin);
	                    }
						// Cleared so the next login broadcast is treated as a page-triggered login
						// again.
						urlAfterLogin = null;
					} else {
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("action", "setuserid");
							jsonObject.put("data", tcApplication.getTCWeiXin().getUserInfo(tcApplication).unionid);
							
							try {
								// Encodes URL-safe with no line breaks, then maps '-' and '_' back
								// to '+' and '/'. The page therefore gets standard-alphabet base64
								// on one line, with padding kept. Every sendToWeb reply below uses
								// this same encoding.
								byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
								String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');

								tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				}
				}
			}
		};
		// Listens on the application's broadcast action until onDestroy unregisters it.
		registerReceiver(tkyBroadcastReceiver, new IntentFilter(CMApplication.broadcastAction));
	}

	private void initWebClient() {
		tc_simple_webview_fragment.setTCWebViewClient(new TCWebViewFragment.TCWebViewClient(tc_simple_webview_fragment) {
			// Returns true for each branch it handles, so the web view does not navigate itself.
			// Unhandled tcapp hosts and any other URL fall through to the fragment's client.
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				if(url.startsWith("http") && url.contains("open_new_window=") && !url.contains("open_new_window=false")) {
					Intent intent = new Intent(tcApplication, TKYBuybuybuyActivity.class);
					intent.putExtra(INTENT_KEY_URL, url);
					startActivity(intent);
				} else if(url.startsWith("tel:")){
					// The number is the text after the prefix. The call is placed only after the
					// user confirms in the dialog.
					final String number = url.split("tel:")[1];
					new AlertDialog.Builder(TKYBuybuybuyActivity.this).setTitle("工作时间：每天9:30-18:30").setMessage("呼叫" + number + "吗？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							call(true, number);
						}
					}).show();
				} else if(url.startsWith("app://callNumber/")) {
					final String number = url.split("app://callNumber/")[1];
					new AlertDialog.Builder(TKYBuybuybuyActivity.this).setMessage("您要呼叫" + number + "吗？").setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							call(true, number);
						}
					}).show();
				} else if(url.startsWith("app://setTopBarText/")){
					// Starts empty, so a URL with nothing after the prefix sets a blank title. If
					// decoding fails, the raw encoded text is used.
					String string = "";
					try {
						string = url.split("app://setTopBarText/")[1];
						string = URLDecoder.decode(string, "UTF-8");
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					getTCActionBar().setTitle(string);
				} else if(url.startsWith("app://openUrl/")) {
					Intent intent = new Intent(tcApplication, TKYBuybuybuyActivity.class);
					// The target is URL-decoded before a new instance of this activity opens it.
					// On an encoding failure nothing opens.
					String openUrl = url.split("app://openUrl/")[1];
					try {
						openUrl = URLDecoder.decode(openUrl, "UTF-8");
						intent.putExtra(INTENT_KEY_URL, openUrl);
						startActivity(intent);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				} else if(url.startsWith("app://flurry/")) {
					String string = url.split("app://flurry/")[1];
					String[] strings = string.split("/");
					
					String event = strings[0];
					Map<String, String> map = new HashMap<String, String>();
					for(int i = 1; i + 1 < strings.length;i++) {
						// The ++i consumes the value, so together with the loop's i++ each pass
						// advances two segments.
						map.put(strings[i], strings[++i]);
					}
					TCTrackAgent.onFlurryEvent(event, map);
				} else if(url.startsWith("tcapp://")) {
					URI uri = URI.create(url);
					String host = uri.getHost();
					// message.for.app asks the page to hand over its queued messages; the page
					// answers with a result.to.app URL.
					if(host.equalsIgnoreCase("message.for.app")) {
						view.loadUrl("javascript:TCJsBridge.fetchMessages();");
					} else if(host.equalsIgnoreCase("result.to.app")) {
						String path = uri.getPath().substring(1);
						String []paths = path.split("&");
						
						try {
							String decoded = new String(Base64.decode(paths[1], Base64.DEFAULT), "UTF-8");
							String jsonstr = URLDecoder.decode(decoded, "UTF-8");
							
							// Actions run in array order. A JSONException from any of them, such
							// as a missing required field, is caught after the loop, so the
							// remaining actions are skipped.
							JSONArray jsonArray = new JSONArray(jsonstr);
							for(int i = 0;i < jsonArray.length(); i++) {
								JSONObject json = jsonArray.getJSONObject(i);
								final String action = json.getString("action");
								
								if("wxpay".equalsIgnoreCase(action)) {
									if(tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(tcApplication, true)) {
										JSONObject wxpay = json.getJSONObject("data");
										// The WeChat pay parameters are passed through unchanged
										// from the page's data object.
										tcApplication.getTCWeiXin().callWeiXinPay(wxpay.getString("appid"), wxpay.getString("noncestr"), wxpay.getString("package"),
												wxpay.getString("partnerid"), wxpay.getString("prepayid"), wxpay.getString("sign"), wxpay.getString("timestamp"));
										
										// The listener is static on WXPayEntryActivity, so the pay
										// result delivered there reaches this page.
										WXPayEntryActivity.setPayStatusListner(new TCStatusListener() {
											@Override
											public void onTCStatus(boolean status, Object object) {
												refreshByPayStatus((TCPayStatus) object);
											}
										});
									}else {
										new AlertDialog.Builder(TKYBuybuybuyActivity.this).setMessage("当前手机未安装微信，是否前去安装").setNegativeButton("不安装", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Declining the install leaves the payment page by
												// stepping back in the web view.
												tc_simple_webview_fragment.goBack();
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
								} else if("alipay_mobile".equalsIgnoreCase(action)) {
									// Bound to the UI thread, where WebView client callbacks run,
									// so refreshByPayStatus can touch the web view. Message what 1
									// carries the raw pay result string from the worker.
									final Handler alipayHandler = new Handler() {
										public void handleMessage(Message msg) {
											switch (msg.what) {
											case 1:
											    TCAlipayResult alipayResult = new TCAlipayResult((String) msg.obj);
												refreshByPayStatus(alipayResult.getResult());
												break;
											}
										}
									};
									
									final String orderString = json.getString("data");
									// PayTask.pay blocks until the payment flow ends, so it runs
									// on its own thread and posts the result back through the
									// handler.
									new Thread() {
										public void run() {
											PayTask payTask = new PayTask(TKYBuybuybuyActivity.this);
											String result = payTask.pay(orderString);
										
											Message msg = new Message();
											msg.what = 1;
											msg.obj = result;
											alipayHandler.sendMessage(msg);
										}
									}.start();
								} else if("getuserid".equalsIgnoreCase(action)) {
									TCWeiXin.TCWeiXinUserInfo weiXinUserInfo = tcApplication.getTCWeiXin().getUserInfo(tcApplication);
									String shouldLogin = json.getString("data");
									// Three cases. A known union id is sent back; data "false"
									// sends setuserid with no data; otherwise WeChat login starts.
									if(weiXinUserInfo != null && weiXinUserInfo.unionid != null) {
										try {
											JSONObject jsonObject = new JSONObject();
											jsonObject.put("action", "setuserid");
											jsonObject.put("data", weiXinUserInfo.unionid);
											
											try {
												byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
												String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
												
												tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									} else if(shouldLogin.equals("false")) {
										try {
											JSONObject jsonObject = new JSONObject();
											jsonObject.put("action", "setuserid");
											
											try {
												byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
												String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
												
												tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									} else {
										//微信授权登陆
										urlAfterLogin = null;
										// urlAfterLogin was just cleared, so the login broadcast
										// takes the branch that sends the union id to the page. If
										// WeChat is missing, nothing is sent.
										if(tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(tcApplication, true)) {
											tcApplication.getTCWeiXin().callWeiXinAuth(tcApplication);
										}
									}
								} else if ("backToDetail".equalsIgnoreCase(action)) {
									finish();
								} else if("disableBack".equalsIgnoreCase(action)) {
									// optString returns an empty string, not null, when data is
									// missing. So only a value of NO, in any case, clears the
									// flag; anything else, including no data, sets it.
									String s = json.optString("data");
									if(s != null) {
										if("NO".equalsIgnoreCase(s)) {
											isDisableBack = false;
										} else {
											isDisableBack = true;
										}
									} else {
										isDisableBack = true;
									}
								} else if("setTopBarText".equalsIgnoreCase(action)) {
									getTCActionBar().setTitle(json.getString("data"));
								} else if("duquSetTitle".equalsIgnoreCase(action)) {
									getTCActionBar().setTitle(json.getString("data"));
								} else if("duoquHideShareFavorBtn".equalsIgnoreCase(action)) {
									
								} else if("duoquShowShareFavorBtn".equalsIgnoreCase(action)) {
									
								} else if("duoquHideFavorBtn".equalsIgnoreCase(action)) {
									
								} else if("duoquShowFavorBtn".equalsIgnoreCase(action)) {
									
								} else if("duoquShowAlert".equalsIgnoreCase(action)) {
									// Missing fields become empty strings. The single button only
									// closes the dialog.
									String title = json.optString("title");
									String cancel = json.optString("cancel");
									String content = json.optString("content");
									new AlertDialog.Builder(TKYBuybuybuyActivity.this).setTitle(title).setMessage(content).setNegativeButton(cancel, null).show();
								} else if("gaTrack".equalsIgnoreCase(action)) {
									// data is itself a JSON string and is parsed again. A message
									// with category becomes an event, with action and label
									// optional; otherwise one with pageview becomes a screen view;
									// any other message is ignored.
									JSONObject dataObject = new JSONObject(json.getString("data"));
									JSONArray gaJsonArray = dataObject.getJSONArray("messages");
									for(int j = 0; j < gaJsonArray.length(); j++) {
										JSONObject gaJsonObject = gaJsonArray.getJSONObject(j);
										if(gaJsonObject.has("category")) {
										  TCTrackAgent.onGoogleAgentEvent(gaJsonObject.getString("category"), gaJsonObject.optString("action"), gaJsonObject.optString("label"));
										} else if(gaJsonObject.has("pageview")) {
										  TCTrackAgent.onGoogleAgentScreen(gaJsonObject.getString("pageview"));
										}
		                            }
									
									// A non-empty callback is echoed back as the action of a
									// reply, telling the page tracking is done.
									String callback = dataObject.optString("callback");
									if(callback != null && callback.length() > 0) {
										try {
											JSONObject jsonObject = new JSONObject();
											jsonObject.put("action", callback);
											
											try {
												byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
												String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
												
												tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
											} catch (UnsupportedEncodingException e) {
												e.printStackTrace();
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								} else if("getloginstatus".equalsIgnoreCase(action)) {
									try {
										JSONObject jsonObject = new JSONObject();
										jsonObject.put("action", "setloginstatus");
										TCWeiXin.TCWeiXinUserInfo weiXinUserInfo = tcApplication.getTCWeiXin().getUserInfo(tcApplication);
										// Logged in means user info with a union id; the result is
										// sent as the string true or false.
										jsonObject.put("data", (weiXinUserInfo != null && weiXinUserInfo.unionid != null) ? "true" : "false");
										
										try {
											byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
											String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
											
											tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else if("showDoNotQuitAlert".equalsIgnoreCase(action)) {
									// Only YES asks the user to confirm leaving an unsubmitted
									// order. Any other value, including missing data, closes the
									// activity at once.
									String s = json.optString("data");
									if(s != null) {
										if("YES".equalsIgnoreCase(s)) {
											getAlertDialogBuilder(true, null, true, Html.fromHtml("您的订单尚未提交<br>返回将放弃填写")).setNegativeButton("继续填写", null).setPositiveButton("返回", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													finish();
												}
											}).show();
										} else {
											finish();
										}
									} else {
										finish();
									}
								} else if("duoquAlert".equalsIgnoreCase(action)) {
									// Both button objects and their titles are required. Each
									// click sends duoquAlertOnClick with that button's callback,
									// or an empty string if it has none.
									final JSONObject leftJsonObject = json.getJSONObject("leftButton");
									final JSONObject rightJsonObject = json.getJSONObject("rightButton");
									new AlertDialog.Builder(TKYBuybuybuyActivity.this).setMessage(json.optString("content")).
									       setNegativeButton(leftJsonObject.getString("title"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											try {
												JSONObject jsonObject = new JSONObject();
												jsonObject.put("action", "duoquAlertOnClick");
												jsonObject.put("callback", leftJsonObject.optString("callback"));
												
												try {
													byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
													String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
													
													tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
												} catch (UnsupportedEncodingException e) {
													e.printStackTrace();
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}).setPositiveButton(rightJsonObject.getString("title"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											try {
												JSONObject jsonObject = new JSONObject();
												jsonObject.put("action", "duoquAlertOnClick");
												jsonObject.put("callback", rightJsonObject.optString("callback"));
												
												try {
													byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
													String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
													
													tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
												} catch (UnsupportedEncodingException e) {
													e.printStackTrace();
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}).show();
								} else if("duoquPageBack".equalsIgnoreCase(action)) {
									finish();
								} else if("duoquShouldRefresh".equalsIgnoreCase(action)) {
									// Reloads only when data is true. A missing or non-boolean
									// value throws and ends the action loop.
									if(json.getBoolean("data")) {
										tc_simple_webview_fragment.reload();
									}
								} else if("duoquShowShareBtn".equalsIgnoreCase(action)) {
									
								} else if("duoquShareSettings".equalsIgnoreCase(action)) {

								} else if("duoquUploadImage".equalsIgnoreCase(action)) {
									// The chosen image is uploaded later in onActivityResult,
									// which reports back with duoquUploadImageResult.
									uploadImage();
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						return super.shouldOverrideUrlLoading(view, url);
					}
				} else if(url.startsWith("mqqwpa://im/chat")) {
				    try {
						// Throws NameNotFoundException when the chat app's package is absent,
						// which shows the notice instead of launching the URL.
						getPackageManager().getApplicationInfo("com.tencent.mobileqq", 0);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				    } catch(PackageManager.NameNotFoundException e) {
				    	e.printStackTrace();
				    	new AlertDialog.Builder(TKYBuybuybuyActivity.this).setMessage("抱歉，您尚未安装QQ，无法发起对话").setPositiveButton("好，知道了", null).show();
				    }
					return true;
				} else {
					return super.shouldOverrideUrlLoading(view, url);
				}
				return true;
			}
			
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Shown on every page start and dismissed on finish or error. It is cancelable so
				// the user can close it during a slow load.
				ProgressDialog progressDialog = getProgressDialog();
				progressDialog.setCancelable(true);
				progressDialog.show();
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				getProgressDialog().dismiss();
			}
			
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				getProgressDialog().dismiss();
			}
		});
		tc_simple_webview_fragment.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
	}
	
	@Override
	protected void onInitActionBar() {
		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
		getTCActionBar().tc_action_bar_title.setTextColor(Color.BLACK);
		// The back arrow first lets the fragment step back through its own history, and leaves the
		// page only when the fragment does not handle it.
		getTCActionBar().setLeftAction(R.drawable.tky_actionbar_back, TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!tc_simple_webview_fragment.handleKeyEvent(KeyEvent.KEYCODE_BACK)) {
					onBackPressed();
				}
			}
		});
	}
	
	/**
	 * Back is swallowed while the page has disabled it. Any other key, or back while enabled, goes
	 * to the fragment first and to the activity only if the fragment does not handle it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	  if(isDisableBack && keyCode == KeyEvent.KEYCODE_BACK) {
	  } else if(!tc_simple_webview_fragment.handleKeyEvent(keyCode)) {
		return super.onKeyDown(keyCode, event);
	  }
	  return true;
	}
	
	/**
	 * Destination waiting on WeChat login. It is set when a login-only tab starts authorization
	 * and consumed by the broadcast receiver.
	 */
	private String urlAfterLogin;
	/**
	 * Tabs 1 and 2 need a logged-in user unless WeChat is unavailable. Without login they start
	 * authorization, remember their URL and leave index at -1, so the visible tab does not change
	 * until the login broadcast clicks the tab again.
	 */
	public void onClick(View v) {
	  int index = -1;
	  TCWeiXin.TCWeiXinUserInfo weiXinUserInfo = tcApplication.getTCWeiXin().getUserInfo(tcApplication);
	  
	  switch(v.getId()) {
	  case R.id.buybuybuy_tabbar_hot:
	    index = 0;
	    break;
	  case R.id.buybuybuy_tabbar_list:
		// && binds tighter than ||, so the tab opens when a union id is known or when WeChat is
		// not installed or supported.
		if(weiXinUserInfo != null && weiXinUserInfo.unionid != null || !tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(tcApplication, true)) {
		  index = 1;
		} else {
		  tcApplication.getTCWeiXin().callWeiXinAuth(tcApplication);
		  urlAfterLogin = URLS[1];
		}
	    break;
	  case R.id.buybuybuy_tabbar_shop:
		if(weiXinUserInfo != null && weiXinUserInfo.unionid != null || !tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(tcApplication, true)) {
		  index = 2;
		} else {
		  tcApplication.getTCWeiXin().callWeiXinAuth(tcApplication);
		  urlAfterLogin = URLS[2];
		}
	    break;
	  case R.id.buybuybuy_tabbar_info:
	    index = 3;
	    break;
	  }
	  
	  if(index != -1) {
		resetTabBtn();
		buybuybuy_tabbar_imgs[index].setSelected(true);
		buybuybuy_tabbar_txts[index].setTextColor(TAB_COLOR_RED);
		getTCActionBar().setTitle(buybuybuy_tabbar_txts[index].getText().toString());
		tc_simple_webview_fragment.clearHistory();
		// Tabs 0 and 3, or any tab when no user info is stored, load the plain URL. Tabs 1 and 2
		// otherwise append ?wxid= with the union id.
		if(index != 1 && index != 2 || weiXinUserInfo == null) {
		  tc_simple_webview_fragment.loadUrl(URLS[index]);
		} else {
		  tc_simple_webview_fragment.loadUrl(URLS[index]+"?wxid=" + weiXinUserInfo.unionid);
		}
	  }
	}
	
	/**
	 * Clears the selection and colour on every tab so onClick can highlight just the chosen one.
	 */
	private void resetTabBtn() {
	  for(View iterable_element : buybuybuy_tabbar_imgs) {
		iterable_element.setSelected(false);
	  }
	  for(TextView iterable_element : buybuybuy_tabbar_txts) {
		iterable_element.setTextColor(TAB_COLOR_GREY);
	  }
	}
	
	private BroadcastReceiver tkyBroadcastReceiver;
	/**
	 * Unregisters the receiver and nulls the field so a repeat call does not unregister it twice.
	 */
	protected void onDestroy() {
		if(tkyBroadcastReceiver != null) {
			unregisterReceiver(tkyBroadcastReceiver);
			tkyBroadcastReceiver = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Handles only the two picture request codes. On success the file at uploadPic is compressed
	 * and posted in the background. A cancelled or failed pick tells the page success false with
	 * an empty path.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == CALL_PICK_PIC_FROM_LIB || requestCode == CALL_PICK_PIC_FROM_CEMERA) {
		  if(resultCode == RESULT_OK) {
		    // The camera already wrote to uploadPic; only a library pick has to be copied there.
		    if(requestCode == CALL_PICK_PIC_FROM_LIB) {
			  getPicFromIntent(data, uploadPic);
		    }
		    TCUtil.compressPic2NetSize(uploadPic);
		    
		    new AsyncTask<Void, Void, String>() {
		    	protected void onPreExecute() {
		    		getProgressDialog().show();
		    	};
				@Override
				protected String doInBackground(Void... params) {
					String picUrl = null;
					Map<String, Object> parameters = new HashMap<String, Object>();
					parameters.put("pic", new FileBody(new File(uploadPic)));
					String result = TCNetUtil.httpPost2String("http://b2b.shop.example/duoqu/kouhongkong/uploadimage", parameters, true);
					// The local file is deleted once the post returns, whether or not it
					// succeeded.
					TCUtil.deleteFile(uploadPic);
					if(result != null) {
						try {
					      JSONObject jsonObject = new JSONObject(result);
					      // The uploaded image's address comes from the reply's path field. A null
					      // reply or unparseable JSON leaves it null, which onPostExecute reports
					      // as a failure.
					      picUrl = jsonObject.optString("path");
						} catch (JSONException e) {
						  e.printStackTrace();
					    }
					}
					return picUrl;
				}
				protected void onPostExecute(String result) {
					getProgressDialog().dismiss();
					if(result != null) {
				      try {
					    JSONObject jsonObject = new JSONObject();
					    jsonObject.put("action", "duoquUploadImageResult");
					    jsonObject.put("success", true);
					    jsonObject.put("path", result);
						
						try {
							byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
							String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
							
							tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					  } catch (JSONException e) {
						e.printStackTrace();
				      }
					} else {
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("action", "duoquUploadImageResult");
							jsonObject.put("success", false);
							jsonObject.put("path", "");
							
							try {
								byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
								String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
								
								tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						  } catch (JSONException e) {
							e.printStackTrace();
					      }
					}
				}
			}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
		  } else {
			  try {
				    JSONObject jsonObject = new JSONObject();
				    jsonObject.put("action", "duoquUploadImageResult");
				    jsonObject.put("success", false);
				    jsonObject.put("path", "");
					
					try {
						byte[] base64bytes = Base64.encode(jsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
						String base64 = new String(base64bytes, "UTF-8").replace('-', '+').replace('_', '/');
						
						tc_simple_webview_fragment.loadUrl("javascript:TCJsBridge.sendToWeb('" + base64 + "');");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				  } catch (JSONException e) {
					e.printStackTrace();
			      }
		  }
		}
	}
	
	/**
	 * Success and failure call the page's pay callback with true or false, and cancel steps back
	 * in the web view. Any other status does nothing.
	 */
	private void refreshByPayStatus(TCPayStatus payStatus) {
		if(payStatus == TCPayStatus.Success) {
			tc_simple_webview_fragment.loadUrl("javascript:ws_secure_pay_success(true)");
		} else if(payStatus == TCPayStatus.Failed) {
			tc_simple_webview_fragment.loadUrl("javascript:ws_secure_pay_success(false)");
		} else if(payStatus == TCPayStatus.Cancel) {
			tc_simple_webview_fragment.goBack();
		}
	}

	/**
	 * A fresh cache path is chosen before the user picks a source, so the camera can write
	 * straight to it. Item 0 takes a photo and item 1 picks from the library; both return through
	 * onActivityResult.
	 */
	private void uploadImage() {
		uploadPic = tcApplication.getAppCachePicByTime();
		new AlertDialog.Builder(this).setItems(new String[] { "立刻拍照", "本地图片" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					getPicFromCamera(uploadPic, CALL_PICK_PIC_FROM_CEMERA);
					break;
				case 1:
					getPicFromLib(CALL_PICK_PIC_FROM_LIB);
					break;
				}
			}
		}).show();
	}
}
