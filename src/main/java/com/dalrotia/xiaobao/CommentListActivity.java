package com.dalrotia.xiaobao;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.Fragment.AuditArticleFragment;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.util.Utility;

/**
 * A post with its comments. The body is AuditArticleFragment (post header plus the CommentAdapter
 * list). The post comes as the JSON string extra Article, or is loaded by the extra ArticleId.
 * A comment written through CommentActivity (request 101, from here or from the comment list)
 * reloads the comments. Opened from a notification (FromNotify), Back opens the main screen.
 */
public class CommentListActivity extends BaseFragmentActivity implements View.OnClickListener {
	/**
	 * 101 matches AuditArticleActivity's REQ_CODE_COMMENT.
	 */
	private static final int REQ_CODE_COMMENT = 101;

	private ProgressBar progHeader;
	private TextView labTitle;

	private Article article;
	private int articleId;
	private AuditArticleFragment fragment;
	private AsyncTaskRequestAPI taskLoadArticle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_list);

		articleId = getIntent().getIntExtra("ArticleId", 0);
		String title = getIntent().getStringExtra("Title");

		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		labTitle = (TextView) findViewById(R.id.labTitle);
		if (title != null && title.length() > 0) {
			labTitle.setText(title);
		}
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnWriteComment).setOnClickListener(this);

		// Here the Article extra is a JSON string, unlike the Serializable extra
		// ArticleBrowerActivity reads.
		article = Article.parseJson(getIntent().getStringExtra("Article"));
		if (article != null && article.ArticleId != null) {
			// The parsed post's id wins over the ArticleId extra.
			articleId = article.ArticleId;
			showArticle();
		} else {
			taskLoadArticle = NotifyScreen.loadArticle(this, progHeader, articleId, new NotifyScreen.OnArticleLoaded() {
				@Override
				public void onArticleLoaded(Article loaded) {
					article = loaded;
					showArticle();
				}
			});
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

	/**
	 * Hosts the post and its comments; a fragment the system restored is reused.
	 */
	private void showArticle() {
		// After re-creation the restored fragment is reused with its own arguments, so no second
		// fragment is added to pnlContent.
		fragment = (AuditArticleFragment) getSupportFragmentManager().findFragmentById(R.id.pnlContent);
		if (fragment == null) {
			fragment = new AuditArticleFragment();
			Bundle args = new Bundle();
			args.putSerializable("Article", article);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.pnlContent, fragment).commit();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			NotifyScreen.finish(this);
			break;
		case R.id.btnWriteComment:
			// A guest may comment once; after that a login is needed.
			if (MyApp.getLastCommentTime() > 0 && MyApp.getTicket() == null) {
				Utility.showToast(getApplicationContext(), R.string.alert_please_login, Toast.LENGTH_SHORT);
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, CommentActivity.class);
				intent.putExtra("ArticleId", articleId);
				// Before the post has loaded, the Title extra is passed instead.
				intent.putExtra("Title", article != null ? article.Title : getIntent().getStringExtra("Title"));
				startActivityForResult(intent, REQ_CODE_COMMENT);
				overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom, android.R.anim.fade_out);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Until the post is shown, fragment is null and the result is dropped.
		if (requestCode == REQ_CODE_COMMENT && resultCode == RESULT_OK && fragment != null) {
			fragment.OnCommentCreated();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through NotifyScreen.finish like btnBack, and returning true consumes
		// it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			NotifyScreen.finish(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (taskLoadArticle != null && taskLoadArticle.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskLoadArticle.cancel(true);
		}
		super.onDestroy();
	}
}
