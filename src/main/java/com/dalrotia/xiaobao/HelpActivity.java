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
 * Help, or any page: a WebView of the "Url" extra, by default the "HelpPage" online parameter or
 * the built-in help address. The base of the other titled web pages (XBWeiDianActivity,
 * ArticleBrowerActivity, AboutMeActivity), which choose their layout, title and address.
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {
	protected WebView webView;
	protected TextView labTitle;
	protected ProgressBar progHeader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses choose the layout, which must still contain webView, btnBack, labTitle and
		// progHeader.
		this.setContentView(getLayout());

		webView = (WebView) this.findViewById(R.id.webView);
		findViewById(R.id.btnBack).setOnClickListener(this);
		labTitle = (TextView) findViewById(R.id.labTitle);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setBlockNetworkImage(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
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
				// The header bar shows until the page reports 100.
				if (newProgress < 100) {
					progHeader.setVisibility(View.VISIBLE);
				} else {
					progHeader.setVisibility(View.GONE);
				}
			}
		});

		// Runs once the WebView is set up; subclasses override loadPage to set their own title and
		// address.
		loadPage();
	}

	protected int getLayout() {
		return R.layout.web_page;
	}

	/**
	 * Titles the page and loads its address.
	 */
	protected void loadPage() {
		String url = this.getIntent().getStringExtra("Url");
		// A blank or whitespace "Url" falls back to the online parameter.
		if (url == null || url.trim().length() <= 0) {
			url = MobclickAgent.getConfigParams(this, "HelpPage");
			// the same rule as VipCenterActivity: a missing or too short value is no address
			if (url == null || url.length() <= 5) {
				url = "http://www.helpsite.example/help";
			}
		}
		// This title overrides any title the loaded page has.
		labTitle.setText(R.string.help_title);
		Utility.println(url);
		webView.loadUrl(url);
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
			onBackPressed();
			break;
		default:
			break;
		}
	}
}
