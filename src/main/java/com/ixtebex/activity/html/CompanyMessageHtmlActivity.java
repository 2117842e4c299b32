/*
 * Opens a page from the fixed service host inside a WebView and lets that page close the screen.
 * onCCreate configures the WebView, then loads the host string followed by the "url" intent extra.
 * A progress dialog appears when a page starts, its message follows the load percentage, and it is
 * dismissed when the page finishes. JavaScript is enabled and JSInterface is exposed to page
 * scripts, whose closeActivity ends the activity.
 */
package com.ixtebex.activity.html;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.base.activity.CActivity;
import com.base.entity.CMessage;
import com.base.util.CLog;
import com.ixtebex.R;
import com.ixtebex.progressbar.CProgressDialog;

public class CompanyMessageHtmlActivity extends CActivity {
	private WebView mWebView;
	private WebSettings mWebSettings;
	private CProgressDialog proDlg;
	@Override
	protected void onCCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_company_html);
		mWebView = (WebView)findViewById(R.id.wv_company_info);
		init();
		// The extra is appended to the host with no separator, so it must begin with "/".
		String url = getIntent().getStringExtra("url");
		mWebView.loadUrl("http://www.carservice.example" + url);
	}

	@Override
	public void onHandlerMessage(CMessage cmsg) {
		
	}
	
	private void init() {
		mWebSettings = mWebView.getSettings();
		mWebSettings.setSupportZoom(true);
		mWebSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		mWebSettings.setJavaScriptEnabled(true);
		// Page scripts reach the bridge under the name "interface". Only methods marked
		// @JavascriptInterface can be called from them.
		mWebView.addJavascriptInterface(new JSInterface(),"interface");
		mWebView.setSaveEnabled(false);
		proDlg = new CProgressDialog(this);
		proDlg.setTitle("加载中，请稍后...");
		
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				proDlg.dismiss();
				CLog.d("页面加载完成");
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			    proDlg.show();
			}
		});
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// For example, progress 40 gives the message "已经加载:40 %".
				proDlg.setMessage("已经加载:" + newProgress + " %");
			}
		});
		
		
	}

	/**
	 * JS与Java交互接口
	 */
	final class JSInterface {
		/**
		 * 关闭当前页面，结束activity的生命周期
		 */
		@JavascriptInterface
		public void closeActivity(){
			finish();
		}
	}
}
