package com.dalrotia.xiaobao;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

/**
 * Shows a web post (Article.WapUrl) in a WebView. The post comes as the Serializable extra
 * Article, or is looked up by the extra ArticleId. Opened from a notification (FromNotify), Back
 * opens the main screen.
 */
public class ArticleBrowerActivity extends BaseActivity implements View.OnClickListener {
	private WebView webView;
	private View btnBack;
	private TextView labTitle;
	private ProgressBar progHeader;

	private Article article;
	private boolean fromNotify = false;
	private AsyncTaskRequestAPI taskLoadArticle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.article_brower);

		fromNotify = getIntent().getBooleanExtra("FromNotify", false);
		article = (Article) getIntent().getSerializableExtra("Article");

		webView = (WebView) this.findViewById(R.id.webView);
		btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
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
				if (newProgress < 100) {
					progHeader.setVisibility(View.VISIBLE);
				} else {
					progHeader.setVisibility(View.GONE);
				}
			}
		});

		if (article != null) {
			bindArticle();
		} else {
			loadArticle(getIntent().getIntExtra("ArticleId", 0));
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

	private void bindArticle() {
		if (article.Title != null && article.Title.length() > 0) {
			labTitle.setText(article.Title);
		}
		if (article.WapUrl != null) {
			Utility.println(article.WapUrl);
			webView.loadUrl(article.WapUrl);
		}
	}

	private void loadArticle(int articleId) {
		progHeader.setVisibility(View.VISIBLE);
		taskLoadArticle = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_article";
		request.addArgument("articleId", articleId);
		taskLoadArticle.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (isFinishing()) {
					return;
				}
				progHeader.setVisibility(View.GONE);
				if (response.Error != null) {
					Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
				} else if (!response.ResponseHTML.startsWith("{")) {
					Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
				} else {
					article = Article.parseJson(response.ResponseHTML);
					if (article != null) {
						bindArticle();
					}
				}
			}
		});
		taskLoadArticle.executeExt(request);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			beforeFinish();
			finish();
			break;
		default:
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			beforeFinish();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Opened from a notification there may be no main screen below, so one is started first.
	 */
	private void beforeFinish() {
		if (fromNotify) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		if (taskLoadArticle != null && taskLoadArticle.getStatus().equals(android.os.AsyncTask.Status.RUNNING)) {
			taskLoadArticle.cancel(true);
		}
		super.onDestroy();
	}
}
