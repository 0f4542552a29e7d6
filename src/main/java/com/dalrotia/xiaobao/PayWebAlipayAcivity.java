/*
 * Shows a web payment page in a WebView, loading a prepare_charge URL built from the server host,
 * user id, amount and month. The page reports its outcome by calling the methods exposed as
 * PayWebListener. These post work to a handler, which shows a toast and closes the screen on
 * success. A header progress bar follows page loading.
 */
package com.dalrotia.xiaobao;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalrotia.xiaobao.util.Utility;

public class PayWebAlipayAcivity extends BaseActivity implements View.OnClickListener {
	private WebView webView;
	private View btnBack;
	private ProgressBar progHeader;
	/**
	 * Created with the activity on the UI thread; script-interface calls do not run on that
	 * thread, so their UI work is posted here.
	 */
	private Handler mhHandler = new Handler();
	
	private double money;
	private int month;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pay_web);
		
		money = this.getIntent().getDoubleExtra("money", 10);
		month = this.getIntent().getIntExtra("month", 1);
		
		webView = (WebView) this.findViewById(R.id.webView);
		btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		progHeader=(ProgressBar) findViewById(R.id.progHeader);
		
		WebSettings settings = webView.getSettings();
        // Enable Javascript
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false); 
        // Page scripts reach the inner class as PayWebListener; only its @JavascriptInterface
        // methods are callable.
        webView.addJavascriptInterface(new PayWebJavaScriptInterface(), "PayWebListener");
        
        settings.setBlockNetworkImage(false);
        webView.setWebChromeClient(new WebChromeClient(){

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			} 

		});

        webView.requestFocus();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
		webView.setWebChromeClient(new WebChromeClient() {
			 @Override
			 public void onProgressChanged(WebView view, int newProgress) {
				 // The bar stays visible until loading reports 100.
				 if (newProgress < 100) {
					 progHeader.setVisibility(View.VISIBLE);
				 } else { 
					 progHeader.setVisibility(View.GONE);
				 } 
			 }
		});
		
		// The double is appended as Java formats it, so money 10 and month 1 give
		// "&amount=10.0&month=1".
		String url = "http://" + MyApp.getWebServerHost()
				+ "/alipay_wap/prepare_charge.php?method=alipaywap&userId=" + MyApp.getTicket().UserId 
				+ "&amount=" + money + "&month=" + month;
		Utility.println(url);
		webView.loadUrl(url);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			super.onBackPressed();
			break;
		default:
			break;
		}
	}
	
	final class PayWebJavaScriptInterface {
		
		@JavascriptInterface
		public void clickOnAndroidFinsh() {
			mhHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
					// Success closes the screen; the failure callback only shows a toast and
					// leaves the page open.
					finish();
				}
			});
		}
		
		@JavascriptInterface
		public void clickOnAndroidErro() {
			mhHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "支付失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
