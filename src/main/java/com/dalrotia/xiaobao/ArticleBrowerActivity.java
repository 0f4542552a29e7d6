package com.dalrotia.xiaobao;

import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.util.Utility;

/**
 * Shows a web post (Article.WapUrl) in a WebView. The post comes as the Serializable extra
 * Article, or is looked up by the extra ArticleId. Opened from a notification (FromNotify), Back
 * opens the main screen.
 */
public class ArticleBrowerActivity extends HelpActivity {
	private AsyncTaskRequestAPI taskLoadArticle;

	@Override
	protected void loadPage() {
		labTitle.setText(R.string.article_title);
		Article article = (Article) getIntent().getSerializableExtra("Article");
		if (article != null) {
			bindArticle(article);
		} else {
			// Without the Article extra, the post is looked up by ArticleId, which is 0 when
			// absent. The task is kept so onDestroy can cancel it.
			taskLoadArticle = NotifyScreen.loadArticle(this, progHeader, getIntent().getIntExtra("ArticleId", 0),
					new NotifyScreen.OnArticleLoaded() {
						@Override
						public void onArticleLoaded(Article article) {
							bindArticle(article);
						}
					});
		}
	}

	private void bindArticle(Article article) {
		// A null or empty title leaves the article_title text set in loadPage.
		if (article.Title != null && article.Title.length() > 0) {
			labTitle.setText(article.Title);
		}
		if (article.WapUrl != null) {
			Utility.println(article.WapUrl);
			webView.loadUrl(article.WapUrl);
		}
	}

	/** The back button and the back key. */
	@Override
	public void onBackPressed() {
		NotifyScreen.finish(this);
	}

	@Override
	protected void onDestroy() {
		// Only a running load is cancelled, so its callback cannot bind a post to a destroyed
		// screen.
		if (taskLoadArticle != null && taskLoadArticle.getStatus().equals(android.os.AsyncTask.Status.RUNNING)) {
			taskLoadArticle.cancel(true);
		}
		super.onDestroy();
	}
}
