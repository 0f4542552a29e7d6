/*
 * Fills the about screen in one of two ways. When the "AppHome" online parameter holds an http
 * address, the static panel is hidden and the page from that address is loaded in the web view.
 * Otherwise the panel shows the app name, the version and three contact numbers taken from MyApp.
 */
package com.dalrotia.xiaobao;

import android.view.View;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.util.Utility;

/**
 * About: the app's name, version and contact numbers, or the "AppHome" online parameter's page
 * when one is given.
 */
public class AboutMeActivity extends HelpActivity {

	@Override
	protected int getLayout() {
		return R.layout.about_me;
	}

	@Override
	protected void loadPage() {
		String url = MobclickAgent.getConfigParams(this, "AppHome");
		// A null result means the parameter has no value. The prefix test accepts both http and
		// https addresses.
		if (url != null && url.startsWith("http")) {
			findViewById(R.id.pnlAbout).setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(url);
		} else {
			TextView labName = (TextView) findViewById(R.id.labName);
			labName.setText(R.string.app_name);
			TextView labVersion = (TextView) findViewById(R.id.labVersion);
			String version = Utility.getVersionName();
			// A missing version name is formatted as an empty string, so the label never reads
			// "null".
			labVersion.setText(getString(R.string.about_version, version == null ? "" : version));
			TextView labQQ = (TextView) findViewById(R.id.labQQ);
			labQQ.setText(getString(R.string.feedback_prompt, MyApp.getAuditCustomerQQ(), MyApp.getCustomerQQ(), MyApp.getAdCooperationQQ()));
		}
	}
}
