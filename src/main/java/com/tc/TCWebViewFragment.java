package com.tc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.util.EncodingUtils;

/**
 * 内嵌Web页面通过JS调用pageRendered,就可以隐藏Loading<br>
 * UA前缀为TCApplication.userAgent，默认情况下WebView支持Js，DomStorage<br>
 *
 */
public class TCWebViewFragment extends TCFragment {
	private WebView tc_webview;
	private View tc_webview_loading;
	private View tc_webview_bad_net;
	private View tc_webview_bad_net_refresh;
	private Handler uiThreadHandler;
	/**
	 * Milliseconds, so 10 s: how long errorUrl is kept after a load error.
	 */
	private static final int TIME_OUT = 10000;
	private String originUA;
	private boolean hasLoadResource;
	/**
	 * False unless showLoadingView(true) is called, so by default onPageStarted only resets flags
	 * and shows no overlay.
	 */
	private boolean loadingViewEnable;
	/**
	 * True once the current load has been resolved as success or failure, which stops
	 * onPageFinished from switching panes again.
	 */
	private boolean tcHandled;
	/**
	 * URL of the last failed load; a restart of that same URL keeps the error pane.
	 */
	private String errorUrl;
	private Handler errorHandler;
	private Handler timeoutHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tc_webview_fragment_layout, null);

		tc_webview = (WebView) view.findViewById(R.id.tc_webview);
		WebSettings webSettings = tc_webview.getSettings();
		originUA = webSettings.getUserAgentString();
		// The app-wide prefix goes before the WebView's default agent, so pages still see the
		// stock UA string after it.
		webSettings.setUserAgentString(TCApplication.userAgent + " " + originUA);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		tc_webview.setWebViewClient(new TCWebViewClient(this));
		// Page scripts can call pageRendered() and showTimoutPage() on
		// window.androidJavascriptBridge.
		tc_webview.addJavascriptInterface(new TCJavascriptInterface(this), "androidJavascriptBridge");
		tc_webview.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				try {
					// Downloads are handed to whatever app handles ACTION_VIEW; if none does, the
					// exception is swallowed and the WebView still steps back.
					startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// No installed app handles this URL.
				}
				if (tc_webview.canGoBack()) {
					tc_webview.goBack();
				}
			}
		});

		tc_webview_bad_net = view.findViewById(R.id.tc_webview_bad_net);
		tc_webview_bad_net_refresh = view.findViewById(R.id.tc_webview_bad_net_refresh);
		tc_webview_bad_net_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refresh works only when online; errorUrl is cleared first so that reloading the
				// same URL resets the flags in onPageStarted.
				if (TCUtil.isNetAvailable(getActivity())) {
					errorUrl = null;
					reload();
				}
			}
		});
		tc_webview_bad_net_refresh.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Dims the button while it is pressed; returning false lets the click listener
				// still fire.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.getBackground().setAlpha(200);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.getBackground().setAlpha(255);
				}
				return false;
			}
		});

		tc_webview_loading = view.findViewById(R.id.tc_webview_loading);

		hasLoadResource = false;

		// The starting pane depends on connectivity: offline shows the bad-network view, online
		// shows the WebView and sets tcHandled.
		boolean netAvailable = TCUtil.isNetAvailable(getActivity());
		if (!netAvailable) {
			showLoadFailedView();
		}
		uiThreadHandler = new Handler();

		// 出错后延时清除errorUrl
		errorHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				errorUrl = null;
				return;
			}
		};
		
		if (netAvailable) {
			showLoadSuccessView();
		}
		return view;
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
	}

	public void showLoadingView(boolean loadingViewEnable) {
		this.loadingViewEnable = loadingViewEnable;
	}

	/**
	 * Resets both flags so that the next onPageFinished reveals the page unless an error or
	 * pageRendered resolves the load first.
	 */
	public void showLoadingView() {
		hasLoadResource = false;
		tcHandled = false;
		tc_webview_loading.setVisibility(View.VISIBLE);
		tc_webview_bad_net.setVisibility(View.GONE);
	}

	public void showLoadSuccessView() {
		tcHandled = true;
		tc_webview.setVisibility(View.VISIBLE);
		tc_webview_loading.setVisibility(View.GONE);
		tc_webview_bad_net.setVisibility(View.GONE);
	}

	public void showLoadFailedView() {
		// Setting tcHandled keeps onPageFinished for the failed load from replacing this pane with
		// the WebView.
		tc_webview.stopLoading();
		hasLoadResource = false;
		tcHandled = true;
		tc_webview_bad_net.setVisibility(View.VISIBLE);
		tc_webview.setVisibility(View.GONE);
		tc_webview_loading.setVisibility(View.GONE);
	}

	public boolean hasLoadResource() {
		return hasLoadResource;
	}

	public static class TCWebViewClient extends WebViewClient {

		private TCWebViewFragment tcWebViewFragment;

		public TCWebViewClient(TCWebViewFragment tcWebViewFragment) {
			this.tcWebViewFragment = tcWebViewFragment;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Every SSL error cancels the load; no certificate is accepted here.
			handler.cancel();
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, final Message resend) {
			// Resubmitting a POST form is always confirmed, without asking the user.
			resend.sendToTarget();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (tcWebViewFragment.loadingViewEnable) {
				// When the URL that just failed restarts, the error view stays instead of the
				// loading view. errorUrl is cleared TIME_OUT after the error, or by the refresh button.
				if (!url.equals(tcWebViewFragment.errorUrl)) {
					tcWebViewFragment.showLoadingView();
				}
			} else {
				// Without the overlay, only the flags are reset, and the same errorUrl exception
				// applies.
				if (!url.equals(tcWebViewFragment.errorUrl)) {
					tcWebViewFragment.hasLoadResource = false;
					tcWebViewFragment.tcHandled = false;
				}
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean rev = false;
			// These two reserved URLs are consumed (return true) and never navigated: timeout
			// shows the failed pane, and pageRendered marks resources loaded and shows the page.
			if (url.equals("app://showPage/timeout")) {
				rev = true;
				tcWebViewFragment.showLoadFailedView();
			} else if (url.equals("app://notify/pageRendered")) {
				rev = true;
				tcWebViewFragment.hasLoadResource = true;
				tcWebViewFragment.showLoadSuccessView();
			} else {
				rev = super.shouldOverrideUrlLoading(view, url);
			}
			return rev;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			tcWebViewFragment.hasLoadResource = true;
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// removeMessages restarts the countdown on each error: errors at 0 s and 6 s clear
			// errorUrl at 16 s, not at 10 s.
			tcWebViewFragment.showLoadFailedView();
			tcWebViewFragment.errorUrl = failingUrl;
			tcWebViewFragment.errorHandler.removeMessages(0);
			tcWebViewFragment.errorHandler.sendEmptyMessageDelayed(0, TIME_OUT);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Reveals the page only when neither an error nor a page signal has already settled
			// this load.
			if (!tcWebViewFragment.tcHandled) {
					tcWebViewFragment.showLoadSuccessView();
			}
			super.onPageFinished(view, url);
		}

	}

	public static class TCJavascriptInterface {
		private TCWebViewFragment tcWebViewFragment;

		public TCJavascriptInterface(TCWebViewFragment tcWebViewFragment) {
			this.tcWebViewFragment = tcWebViewFragment;
		}

		@JavascriptInterface
		public void pageRendered() {
			// JavascriptInterface methods run off the main thread, so view changes are posted to
			// the handler created in onCreateView.
			tcWebViewFragment.getUIThreadHandler().post(new Runnable() {

				@Override
				public void run() {
					tcWebViewFragment.showLoadSuccessView();
				}
			});
		}

		@JavascriptInterface
		public void showTimoutPage() {
			tcWebViewFragment.getUIThreadHandler().post(new Runnable() {

				@Override
				public void run() {
					tcWebViewFragment.showLoadFailedView();
				}
			});
		}
	}

	public void setNoCacheMode() {
		if (tc_webview != null) {
			tc_webview.clearCache(true);
			// Drops cached content and forces network loads from now on.
			tc_webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
	}

	public void clearCache() {
		if (tc_webview != null) {
			tc_webview.clearCache(true);
		}
	}

	public void addJavascriptInterface(TCJavascriptInterface crossDomainJavascriptInterface, String name) {
		if (tc_webview != null) {
			tc_webview.addJavascriptInterface(crossDomainJavascriptInterface, name);
		}
	}


	public String getTitle() {
		return tc_webview != null ? tc_webview.getTitle() : null;
	}

	public Bitmap getViewShot(boolean justVisible) {
		Bitmap bitmap = null;
		if (tc_webview != null) {
			// true copies the drawing cache (the visible area only) and then frees it; false
			// renders the full content picture at ARGB_8888, 4 bytes per pixel, so a 1080×5000
			// page needs about 21.6 MB.
			if (justVisible) {
				tc_webview.buildDrawingCache();
				Bitmap cacheBitmap = tc_webview.getDrawingCache();
				if (cacheBitmap != null) {
					bitmap = Bitmap.createBitmap(cacheBitmap);
					tc_webview.destroyDrawingCache();
				}
			} else {
				Picture picture = tc_webview.capturePicture();
				bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				picture.draw(canvas);
			}
		}
		return bitmap;
	}


	public boolean canGoBack() {
		return tc_webview != null ? tc_webview.canGoBack() : false;
	}

	public void goBack() {
		if (tc_webview != null) {
			tc_webview.goBack();
		}
	}

	public void setTCWebViewClient(TCWebViewClient tcWebViewClient) {
		if(tc_webview != null){
			tc_webview.setWebViewClient(tcWebViewClient);
		}
	}

	public void setWebChromeClient(WebChromeClient webChromeClient) {
		if (tc_webview != null) {
			tc_webview.setWebChromeClient(webChromeClient);
		}
	}

	public void setDownloadListener(DownloadListener downloadListener) {
		if (tc_webview != null) {
			tc_webview.setDownloadListener(downloadListener);
		}
	}

	public void stopLoading() {
		tc_webview.stopLoading();
	}


	public String getUserAgentString() {
		return tc_webview != null ? tc_webview.getSettings().getUserAgentString() : null;
	}


	public void setUserAgentString(String ua) {
		if (tc_webview != null) {
			tc_webview.getSettings().setUserAgentString(ua);
		}
	}


	public void clearHistory() {
		if (tc_webview != null) {
			// Runs one second after the call, so history entries added in that second are removed
			// too.
			tc_webview.postDelayed(new Runnable() {
				@Override
				public void run() {
					tc_webview.clearHistory();
				}
			}, 1000);

		}
		
	}

	public void loadUrl(String url) {
		if (tc_webview != null) {
			tc_webview.loadUrl(url);
		}
	}

	
	public void postUrl(String url, Map<String, Object> parameters) {
		if (tc_webview != null) {
			StringBuilder stringBuilder = new StringBuilder();
			// Builds key=value pairs joined by '&' and drops the trailing '&': {a=1, b=2} becomes
			// "a=1&b=2" in map iteration order and is sent as UTF-8. A null or empty map posts a
			// null body.
			if(parameters != null && !parameters.isEmpty()){
				Iterator<Entry<String, Object>> iterator = parameters.entrySet().iterator();
				while(iterator.hasNext()){
					Entry<String, Object> map = iterator.next();
					stringBuilder.append(map.getKey());
					stringBuilder.append("=");
					stringBuilder.append(map.getValue());
					stringBuilder.append("&");
				}
				String postData = stringBuilder.subSequence(0, stringBuilder.length()-1).toString();
				
				tc_webview.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
			}else{
				tc_webview.postUrl(url, null);
			}
			
		}

	}

	public void reload() {
		if (tc_webview != null) {
			// Reloads by loading the current URL again, so the load goes through onPageStarted and
			// the errorUrl check like any other navigation.
			tc_webview.loadUrl(tc_webview.getUrl());
		}
	}

	public Handler getUIThreadHandler() {
		return uiThreadHandler;
	}

	public boolean handleKeyEvent(int keyCode)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && tc_webview.canGoBack())
		{
			tc_webview.goBack(); 
			return true;
		}
		return false;
	}

	public void scrollToTop() {
		if (tc_webview != null) {
			tc_webview.scrollTo(0, 0);
		}
	}

	public boolean isScrollTop() {
		// A missing WebView counts as scrolled to the top.
		return tc_webview == null || tc_webview.getScrollY() == 0;
	}
}
