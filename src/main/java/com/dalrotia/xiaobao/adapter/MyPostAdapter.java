/*
 * Builds the list rows for a user's own posts and runs deleting a post on the server. getView
 * inflates a fresh row each time, binds it as an audio post or a picture post, then shows or hides
 * the bottom bar, the audit labels and the delete button by the article's audit status. Pressing
 * delete opens a confirm dialog, and confirming calls submitDelete, which sends one request at a
 * time and reports start, finish and success through the OnArticleDelete listener. onDestroy
 * cancels a delete request that is still running.
 */
package com.dalrotia.xiaobao.adapter;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class MyPostAdapter extends ArticleAdapter {

	/**
	 * Callbacks for one delete request. OnStart comes before the request is sent. OnFinish comes
	 * once a response arrives, whether or not it is an error. OnSuccess follows only a response
	 * with no error and a short body.
	 */
	public interface OnArticleDelete {
		void OnStart(Article article);

		void OnSuccess(Article article);

		void OnFinish(Article article);
	}

	/**
	 * Optional: every call site checks for null, so with no listener deletes still run but nothing
	 * is told.
	 */
	private OnArticleDelete onArticleDelete;

	public OnArticleDelete getOnArticleDelete() {
		return onArticleDelete;
	}

	public void setOnArticleDelete(OnArticleDelete onArticleDelete) {
		this.onArticleDelete = onArticleDelete;
	}

	public MyPostAdapter(Activity activity, List<Article> list) {
		super(activity, list);
	}

	/**
	 * All rows share one layout, so there is a single view type, 0.
	 */
	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * The convertView is never reused, so each call inflates and binds a new row. parentView and
	 * the audio helper's parent are updated first so later work can find the row's views.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		parentView = parent;
		audioPlayHelper.setParentView(parent);
		Article article = list.get(position);

		View view;
		MyPostItemHolder holder;
		view = buildMyPostItemHolder();
		holder = (MyPostItemHolder) view.getTag();
		// Before binding, hide the picture, gif and audio controls and clear the tags on the image
		// and play/pause views.
		holder.pnlPic.setVisibility(View.GONE);
		holder.gifView.setVisibility(View.GONE);
		holder.imgGif.setVisibility(View.GONE);
		holder.imgGif.setTag(null);
		holder.imgPic.setTag(null);
		holder.audioHolder.labDuration.setVisibility(View.GONE);
		holder.audioHolder.labPlays.setVisibility(View.GONE);
		holder.audioHolder.btnPlay.setVisibility(View.GONE);
		holder.audioHolder.btnPause.setVisibility(View.GONE);
		holder.audioHolder.progPlaying.setVisibility(View.GONE);
		holder.audioHolder.pnlPrePlay.setVisibility(View.GONE);
		holder.audioHolder.btnPlay.setTag(null);
		holder.audioHolder.btnPause.setTag(null);

		// A post with Audio_2 is bound as base content plus an audio row built from the same
		// views. Any other post is bound as a picture post.
		if (article.Audio_2 != null) {
			this.bindBaseItemView(article, holder);
			this.bindAudioItemView(article, convertToAudioItemHolder(holder));
		} else {
			this.bindPicItemView(article, holder);
		}

		// AuditStatus 1 counts as passed: the bottom bar and pass icon are shown and delete is
		// hidden. 0 shows the auditing label. Any other value, for example 2, shows the not-passed
		// label and the delete button.
		if (article.AuditStatus == 1) {
			holder.pnlButtomBar.setVisibility(View.VISIBLE);
			holder.imgIsPass.setVisibility(View.VISIBLE);
			holder.labNoAudit.setVisibility(View.GONE);
			holder.labAuditing.setVisibility(View.GONE);
			holder.btnDelete.setVisibility(View.GONE);
		} else {
			holder.pnlButtomBar.setVisibility(View.GONE);
			holder.imgIsPass.setVisibility(View.GONE);
			if (article.AuditStatus == 0) {
				holder.labAuditing.setVisibility(View.VISIBLE);
				holder.labNoAudit.setVisibility(View.GONE);
				holder.btnDelete.setVisibility(View.GONE);
			} else {
				holder.labAuditing.setVisibility(View.GONE);
				holder.labNoAudit.setVisibility(View.VISIBLE);
				holder.btnDelete.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}

	/**
	 * Shared by every row's delete button. The Article to delete is read from the clicked button's
	 * tag, so that tag must hold an Article.
	 */
	View.OnClickListener onDeleteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Utility.showConfirmDialog(activity, activity.getString(R.string.news_delete_confirm),
					new View.OnClickListener() {

						@Override
						public void onClick(View v1) {
							Article article = (Article) (v.getTag());
							submitDelete(article);
						}
					}, null);
		}
	};

	/**
	 * Holds the last delete request so a new one, or onDestroy, can cancel it while it is running.
	 */
	private AsyncTaskRequestAPI taskSubmitDelete;

	protected View buildMyPostItemHolder() {
		View view = inflater.inflate(R.layout.list_item_mypost, null);
		MyPostItemHolder holder = new MyPostItemHolder();
		buildBaseItemHolder(view, holder);
		holder.pnlPic = (RelativeLayout) view.findViewById(R.id.pnlPic);
		holder.imgPic = (ImageView) view.findViewById(R.id.imgPic);
		holder.imgGif = (ImageView) view.findViewById(R.id.imgGif);
		holder.gifView = (GifImageView) view.findViewById(R.id.gifView);
		holder.labLengthy = (TextView) view.findViewById(R.id.labLengthy);
		holder.audioHolder = new AudioSimpleHolder();
		audioPlayHelper.buildAudioSimpleHolder(view, holder.audioHolder);

		holder.pnlButtomBar = (LinearLayout) view.findViewById(R.id.pnlButtomBar);
		holder.imgIsPass = (ImageView) view.findViewById(R.id.imgIsPass);
		holder.labNoAudit = (TextView) view.findViewById(R.id.labNoAudit);
		holder.labAuditing = (TextView) view.findViewById(R.id.labAuditing);

		// The listener is attached only when the base holder setup found a delete button in this
		// layout.
		if (holder.btnDelete != null) {
			holder.btnDelete.setOnClickListener(onDeleteClickListener);
		}

		view.setTag(holder);
		return view;
	}

	/**
	 * Wraps the picture and audio views of a my-post holder in an AudioItemHolder so the shared
	 * audio binding can run on them. No views are copied, only the references.
	 */
	private AudioItemHolder convertToAudioItemHolder(MyPostItemHolder holder) {
		AudioItemHolder newHolder = new AudioItemHolder();
		newHolder.pnlPic = holder.pnlPic;
		newHolder.imgPic = holder.imgPic;
		newHolder.audioHolder = holder.audioHolder;
		return newHolder;
	}

	/**
	 * A request still running is cancelled first, so at most one delete is in flight. The request
	 * carries the article id and the logged-in user's id from MyApp's ticket.
	 */
	private void submitDelete(final Article article) {
		if (taskSubmitDelete != null && taskSubmitDelete.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskSubmitDelete.cancel(true);
		}

		if (onArticleDelete != null) {
			onArticleDelete.OnStart(article);
		}

		taskSubmitDelete = new AsyncTaskRequestAPI(activity.getApplicationContext());

		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/delete_article";

		request.addArgument("articleId", article.ArticleId);
		request.addArgument("userId", MyApp.getTicket().UserId);
		taskSubmitDelete.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {

			@Override
			public void OnPostExecute(ResponsePacket response) {
				// Once the activity is finishing, the response is dropped and no callback runs,
				// not even OnFinish.
				if (activity.isFinishing()) {
					return;
				}

				if (onArticleDelete != null) {
					onArticleDelete.OnFinish(article);
				}

				if (response.Error != null) {
					Utility.showToast(activity.getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
					return;
				}
				// A body longer than 50 characters is treated as a failed call and shows the
				// network error toast instead of OnSuccess.
				if (response.ResponseHTML.length() > 50) {
					Utility.showToast(activity.getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					return;
				}

				if (onArticleDelete != null) {
					onArticleDelete.OnSuccess(article);
				}

			}
		});

		taskSubmitDelete.executeExt(request);
	}

	/**
	 * Stops a delete still running when the owner is destroyed, in addition to the base class
	 * cleanup.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (taskSubmitDelete != null && taskSubmitDelete.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskSubmitDelete.cancel(true);
		}
	}
}
