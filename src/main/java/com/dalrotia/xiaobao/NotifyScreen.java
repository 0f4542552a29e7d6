package com.dalrotia.xiaobao;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

/**
 * What the screens a notification opens share (CommentListActivity, ArticleBrowerActivity,
 * FansSessionActivity): Back that lands on the main screen, and loading the post by its ArticleId.
 */
public class NotifyScreen {

	public interface OnArticleLoaded {
		public void onArticleLoaded(Article article);
	}

	/**
	 * Closes the screen. Opened from a notification (FromNotify) there may be no main screen below,
	 * so one is started first.
	 */
	public static void finish(Activity activity) {
		if (activity.getIntent().getBooleanExtra("FromNotify", false)) {
			Intent intent = new Intent(activity, MainActivity.class);
			// Activities above an existing MainActivity are cleared from the task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}
		activity.finish();
	}

	/**
	 * Loads the post (gender/get_article) with progHeader shown meanwhile; a failure is a toast.
	 */
	public static AsyncTaskRequestAPI loadArticle(final Activity activity, final View progHeader, int articleId,
			final OnArticleLoaded listener) {
		progHeader.setVisibility(View.VISIBLE);
		AsyncTaskRequestAPI task = new AsyncTaskRequestAPI(activity.getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_article";
		request.addArgument("articleId", articleId);
		task.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// If the screen is closing, no view is touched and the listener is not called.
				if (activity.isFinishing()) {
					return;
				}
				progHeader.setVisibility(View.GONE);
				if (response.Error != null) {
					Utility.showToast(activity.getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
				} else if (!response.ResponseHTML.startsWith("{")) {
					Utility.showToast(activity.getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
				} else {
					Article article = Article.parseJson(response.ResponseHTML);
					// If parsing gives no article, only the progress header is hidden, with no
					// toast.
					if (article != null) {
						listener.onArticleLoaded(article);
					}
				}
			}
		});
		task.executeExt(request);
		// The task is returned so the caller can keep hold of it.
		return task;
	}
}
