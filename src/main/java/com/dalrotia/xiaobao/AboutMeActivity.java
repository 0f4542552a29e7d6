package com.dalrotia.xiaobao;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.util.Utility;

/**
 * About: the app's name, version and contact numbers, or the "AppHome" online parameter's page
 * when one is given.
 */
public class AboutMeActivity extends BaseActivity implements View.OnClickListener {
	private View btnBack;
	private ProgressBar progHeader;
	private View pnlAbout;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.about_me);

		btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		pnlAbout = findViewById(R.id.pnlAbout);
		webView = (WebView) findViewById(R.id.webView);

		String url = MobclickAgent.getConfigParams(this, "AppHome");
		if (url != null && url.startsWith("http")) {
			pnlAbout.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);

			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setBlockNetworkImage(false);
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
					if (newProgress < 100) {
						progHeader.setVisibility(View.VISIBLE);
					} else {
						progHeader.setVisibility(View.GONE);
					}
				}
			});
			webView.loadUrl(url);
		} else {
			TextView labName = (TextView) findViewById(R.id.labName);
			labName.setText(R.string.app_name);
			TextView labVersion = (TextView) findViewById(R.id.labVersion);
			String version = Utility.getVersionName();
			labVersion.setText(getString(R.string.about_version, version == null ? "" : version));
			TextView labQQ = (TextView) findViewById(R.id.labQQ);
			labQQ.setText(getString(R.string.feedback_prompt, MyApp.getAuditCustomerQQ(), MyApp.getCustomerQQ(), MyApp.getAdCooperationQQ()));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}
}
