package com.tc.cm.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tc.cm.CMApplication;
import com.tc.cm.R;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import analytics.Analytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.metro.AppState;
import app.metro.MetroMap;

public class WebViewActivity extends BaseActivity {
	
	public TextView titleView;
	public WebView webView;
	public View loadingView;
	public View timeoutView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);
		titleView = (TextView)findViewById(R.id.topbar_title_textview);
		String title = getIntent().getStringExtra("WEBVIEW_TITLE");
		if(!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
		findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		webView = (WebView)findViewById(R.id.webview);
		// Loads skip the cache and are fetched from the network.
		webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
		String ua = webView.getSettings().getUserAgentString();
		String channelId = CMApplication.getInstance().getChannel();
		// Prefixes the stock user agent with the channel id and a space; for example, channel c1
		// gives "c1 " followed by the default agent string.
		webView.getSettings().setUserAgentString(channelId + " " + ua);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		loadingView = findViewById(R.id.webview_loading_container);
		timeoutView = findViewById(R.id.webview_timeout_container);
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Only the spinner is shown here; the WebView becomes visible again when the page
				// finishes or reports that it has rendered.
				loadingView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				loadingView.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any http or https link carrying open_new_window= with a value other than false
				// opens in a new WebViewActivity. For example, ?open_new_window=true is pushed,
				// while ?open_new_window=false loads in place.
				if(url.startsWith("http") && url.contains("open_new_window=") && !url.contains("open_new_window=false")) {
					Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
					intent.putExtra("WEBVIEW_URL", url);
					startActivity(intent);
					return true;
				} 
				// Returning true consumes these links, so the WebView neither navigates nor dials.
				if(url.startsWith("tel:")) {
					return true;
				}
				if(url.startsWith("app://callNumber/")) {
					return true;
				}
				if(url.startsWith("app://setTopBarText/")) {
					String title = "";
					try {
						// If nothing follows the prefix, the title stays empty and setTopBarText
						// ignores it; if decoding fails, the raw encoded text is kept.
						String [] strs = url.split("app://setTopBarText/");
						title = strs[1];
						title = URLDecoder.decode(title,"UTF-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					setTopBarText(title);
					return true;
				}
				
				if(url.startsWith("app://openUrl/")) {
					Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
					// The remainder is URL-decoded and opened in a new WebViewActivity, while the
					// current page stays where it is.
					String[] pathes = url.split("app://openUrl/");
					String path = pathes[1];
					try {
						path = URLDecoder.decode(path, "UTF-8");
						intent.putExtra("WEBVIEW_URL", path);
						startActivity(intent);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					return true;
				}
				
				if(url.startsWith("app://flurry/")){
					return true;
				}
				
				if (url.startsWith("app://ga/")) {
                    String infoStr = url.split("app://ga/")[1];
                    try {
                        infoStr = URLDecoder.decode(infoStr, "UTF-8");

                        // The decoded text is slash-separated: the first segment picks the kind of
                        // hit and the rest are key/value pairs. For example,
                        // event/category/Bus/action/tap gives the map {category=Bus, action=tap}.
                        String[] infoArray = infoStr.split("/");
                        String catrgoty = infoArray[0];
                        Map<String, String> map = new HashMap<String, String>();
                        // Each pass consumes two segments via ++i. With a trailing key and no
                        // value, the catch steps i back, stores a fixed placeholder for that key,
                        // and the loop then ends normally.
                        for (int i = 1; i < infoArray.length; i++) {
                            try {
                                map.put(infoArray[i], infoArray[++i]);
                            } catch (IndexOutOfBoundsException e) {
                                map.put(infoArray[--i], "歹势，数组越界了！！");
                            }
                        }
                        if ("pageview".equalsIgnoreCase(catrgoty)) {
                            Analytics.trackScreen(WebViewActivity.this, String.valueOf(map.get("action")));
                        }

                        // Event categories are prefixed with the current city name, or with
                        // nothing when no metro map is loaded. Missing keys become the text null.
                        if ("event".equalsIgnoreCase(catrgoty)) {
							MetroMap metroMap = AppState.getInstance().getMetroMap();
							Analytics.trackEvent(WebViewActivity.this, String.valueOf((metroMap != null)?metroMap.cityName:"")
									+ map.get("category"), String.valueOf(map.get("action")), String.valueOf(map.get("label")), null);
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
				
				if(url.startsWith("app://product/")) {
					String productId = url.split("app://product/")[1];
					Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
					intent.putExtra("WEBVIEW_URL", String.format("http://b2b.shop.example/duoqu/v2/product?id=%1$s&&tourType=pengyou", productId));
					startActivity(intent);
					return true;
				}

				//支持 tcapp://message.for.app/
				//支持 tcapp://result.to.app/{处理结果}
				//处理结果为 base64encode后再URL编码的数据(UTF-8编码)，内容为action的JSON数组
				if(url.startsWith("tcapp://")) {
					URI uri = URI.create(url);
					String host = uri.getHost();
					// message.for.app makes the page run TCJsBridge.fetchMessages, while
					// result.to.app carries the page's actions to native code.
					if(host.equalsIgnoreCase("message.for.app")) {
						//fetching action from Web
						String javascriptArgStr = "javascript:TCJsBridge.fetchMessages();";
						view.loadUrl(javascriptArgStr);
						return true;
					} else if(host.equalsIgnoreCase("result.to.app")) {
						//handling native actions from Web
						String path = uri.getPath().substring(1);
						String[] elements = path.split("&");
						try {
							byte[] tempArray = Base64.decode(elements[1], Base64.DEFAULT);
							String json = new String(tempArray, "UTF-8");
							json = URLDecoder.decode(json, "UTF-8");
							JSONArray array = new JSONArray(json);
							// Actions run in array order. A JSONException on any entry abandons
							// the rest of the array, but the URL is still consumed.
							for(int i = 0; i < array.length(); i ++) {
								JSONObject tempJson = array.getJSONObject(i);
								String action = tempJson.getString("action");
								if("wxpay".equalsIgnoreCase(action) 
										|| "alipay_mobile".equalsIgnoreCase(action)
										|| "myorders".equalsIgnoreCase(action)) {
									continue;
								} else if("getuserid".equalsIgnoreCase(action)) {
									continue;
								} else if("backToDetail".equalsIgnoreCase(action)) {
									// finish does not stop this loop, so later actions in the same
									// array still run.
									finish();
								} else if("disableBack".equalsIgnoreCase(action)) {
									continue;
								} else if("setTopBarText".equalsIgnoreCase(action)
										|| "duquSetTitle".equalsIgnoreCase(action)) {
									String title = tempJson.getString("data");
									setTopBarText(title);
								} else if("duoquHideShareFavorBtn".equalsIgnoreCase(action)
										|| "duoquShowShareFavorBtn".equalsIgnoreCase(action)) {
									continue;
								} else if("duoquShowAlert".equalsIgnoreCase(action)) {
									final String title = tempJson.getString("title");
									final String cancelButtonTitle = tempJson.getString("cancel");
									final String message = tempJson.getString("content");
									new AlertDialog.Builder(WebViewActivity.this).setTitle(title).setMessage(message).setNegativeButton(cancelButtonTitle, null).show();
								} else if("gaTrack".equalsIgnoreCase(action)) {
									String gaModelJson = tempJson.getString("data");
									// The data field is itself a JSON string holding a messages
									// array. Entries with category become events, and entries with
									// only pageview become screen views.
									JSONObject gaModel = new JSONObject(gaModelJson);
									JSONArray messages = gaModel.getJSONArray("messages");
									for(int j = 0; j < messages.length(); j ++) {
										JSONObject message = messages.getJSONObject(j);
										if(message.has("category")) {
											Analytics.trackEvent(WebViewActivity.this, message.getString("category"), message.optString("action"), message.optString("label"), null);
										} else if (message.has("pageview")){
											Analytics.trackScreen(WebViewActivity.this, message.getString("pageview"));
										}
									}
									String callback = gaModel.optString("callback");
									if(!TextUtils.isEmpty(callback)) {
										String gaCallback = "{\"action\":\"" + callback + "\"}";
										try {
											// URL-safe Base64 with no line breaks yields only
											// letters, digits, - and _, so the payload fits inside
											// the single-quoted JavaScript string without
											// escaping.
											byte[] encodedArray = Base64.encode(gaCallback.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
											view.loadUrl("javascript:TCJsBridge.sendToWeb" 
													+ "('"
													+ new String(encodedArray, "UTF-8")
													+ "');");
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
									}
								} else if("duoquNotifyProductId".equalsIgnoreCase(action)) {

								} else if("getloginstatus".equalsIgnoreCase(action)) {
									// The page is always told that the user is not logged in.
									String loginStatusJson = "{\"action\":\"setloginstatus\", \"data\": \"false\"}";
									try {
										byte[] encodedArray = Base64.encode(loginStatusJson.getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
										view.loadUrl("javascript:TCJsBridge.sendToWeb" 
												+ "('"
												+ new String(encodedArray, "UTF-8")
												+ "');");
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								} else if("setOrderNo".equalsIgnoreCase(action)) {
									
								} else if("needCheckIsEmpty".equalsIgnoreCase(action)) {
									
								} else if("showDoNotQuitAlert".equalsIgnoreCase(action)) {
									
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return true;
					}
				}
				// These two exact URLs let the page itself switch to the timeout state or reveal
				// itself once rendered.
				if(url.equals("app://showPage/timeout")) {
					showTimeoutView();
					return true;
				} else if(url.equals("app://notify/pageRendered")) {
					showWebView();
					return true;
				}

				return super.shouldOverrideUrlLoading(view, url);
			}
			
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// A certificate error cancels the load instead of proceeding.
				handler.cancel();
			}
			
			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				// A form resubmission is resent without asking the user.
				resend.sendToTarget();
			}
		});
		String loadUrl = getIntent().getStringExtra("WEBVIEW_URL");
		if(TextUtils.isEmpty(loadUrl)) {
			Uri data = getIntent().getData();
			if(data != null) {
				loadUrl = data.getQueryParameter("url");
			}
			if(data != null && data.toString().startsWith("push://com.tc.cm/webview")) {
				getIntent().putExtra("KEY_IS_COME_FROM_PUSH", true);
			}
		}
		webView.loadUrl(loadUrl);
	}
	
	public void setTopBarText(String title) {
		// Empty titles are ignored. Single-line marquee ellipsizing only scrolls while the view is
		// selected and focusable, which is why those flags are set together.
		if(!TextUtils.isEmpty(title)) {
			titleView.setText(title);
			titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			titleView.setSingleLine(true);
			titleView.setSelected(true);
			titleView.setFocusable(true);
			titleView.setFocusableInTouchMode(true);
		}
	}

	public void showTimeoutView() {
		// Stops the load first, then hides the page and spinner behind the timeout view.
		webView.stopLoading();
		webView.setVisibility(View.GONE);
		timeoutView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
	}
	
	public void showWebView() {
		webView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		timeoutView.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		// Back moves through the page history first and leaves the activity only when there is
		// none.
		if(webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
