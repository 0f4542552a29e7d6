package com.dalrotia.xiaobao;

/**
 * The shop page: a WebView of the "url" extra under the "title" extra.
 */
public class XBWeiDianActivity extends HelpActivity {

	@Override
	protected void loadPage() {
		labTitle.setText(this.getIntent().getStringExtra("title"));
		String url = this.getIntent().getStringExtra("url");
		// Without a url extra the WebView stays blank. The title may be null.
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
