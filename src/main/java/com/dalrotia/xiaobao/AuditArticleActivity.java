/*
 * Runs the audit queue. loadData fetches up to PAGE_SIZE pending posts into the articles list.
 * showNext moves the first one into article and shows it in an AuditArticleFragment. A vote, a
 * prop or a report goes through submitAction. On success a vote animation plays, and its end calls
 * showNext again. When the list runs out, showNext fetches another batch. The voting flag and the
 * article field gate every action, so only one submission is in flight at a time. Both running
 * tasks are cancelled in onDestroy.
 */
package com.dalrotia.xiaobao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.Fragment.AuditArticleFragment;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;
import com.dalrotia.xiaobao.view.AnimaitonAudit;
import com.dalrotia.xiaobao.view.AuditPropsAnim;

import java.util.ArrayList;
import java.util.List;

/**
 * Audit queue for users: the pending posts this user or device has not voted on come one at a
 * time; each is voted good or bad or reported, then the next one comes up.
 */
public class AuditArticleActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Batch size sent as pageSize. Ten votes use up one batch and trigger the next fetch.
	 */
	private static final int PAGE_SIZE = 10;
	private static final int REQ_CODE_COMMENT = 101;

	public interface OnCommentListener {
		void OnCommentCreated();
	}

	/**
	 * Set from outside through setOnCommentListener and told when a comment started with request
	 * code 101 returns RESULT_OK. It is cleared once the queue is empty.
	 */
	private OnCommentListener onCommentListener;

	private Button btnBack;
	private ProgressBar progHeader;
	private View pnlWaiting;
	private View pnlEmpty;
	private View pnlOffline;
	private View pnlAuditBar;
	private ViewGroup pnlProps;
	private ImageView imgAnim;

	/**
	 * Posts fetched but not yet shown, in server order. The shown post is removed from this list.
	 */
	private List<Article> articles = new ArrayList<Article>();
	/**
	 * The post on screen. When it is null, no post is shown, and voting and reporting do nothing.
	 */
	private Article article;
	/**
	 * True from the moment a submission starts until its response fails or the vote animation
	 * ends. While it is true, further votes and reports are ignored.
	 */
	private boolean voting = false;

	private AsyncTaskRequestAPI taskRequestArticles;
	private AsyncTaskRequestAPI taskSubmitAction;

	public void setOnCommentListener(OnCommentListener listener) {
		this.onCommentListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audit_article);

		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		pnlWaiting = findViewById(R.id.pnlWaiting);
		pnlEmpty = findViewById(R.id.pnlEmpty);
		pnlEmpty.setOnClickListener(this);
		pnlOffline = findViewById(R.id.pnlOffline);
		pnlOffline.setOnClickListener(this);
		pnlAuditBar = findViewById(R.id.pnlAuditBar);
		findViewById(R.id.btnGood).setOnClickListener(this);
		findViewById(R.id.btnBad).setOnClickListener(this);
		findViewById(R.id.btnReport).setOnClickListener(this);
		imgAnim = (ImageView) findViewById(R.id.imgAnim);

		// 道具：三个都是好笑（50、20、10），各投一票好笑
		pnlProps = (ViewGroup) findViewById(R.id.pnlProps);
		// The props go through submitAction too, so they obey the same article and voting guards
		// as the buttons.
		new AuditPropsAnim(this, pnlProps, R.drawable.audit_prop_good50, R.drawable.audit_prop_good20,
				R.drawable.audit_prop_good10, new AuditPropsAnim.OnPropsLisener() {
					@Override
					public void OnPropsSelected(int position, View view) {
						submitAction("good");
					}
				});

		// The first fetch starts as soon as the views are wired.
		loadData();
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
		case R.id.pnlEmpty:
		case R.id.pnlOffline:
			loadData();
			break;
		case R.id.btnGood:
			submitAction("good");
			break;
		case R.id.btnBad:
			submitAction("bad");
			break;
		case R.id.btnReport:
			showReportDialog();
			break;
		}
	}

	/**
	 * Fetches the pending posts this user (or, logged out, this device) has not voted on.
	 */
	private void loadData() {
		// A fetch already running is not duplicated, so repeated taps on the empty or offline
		// panel start only one request.
		if (taskRequestArticles != null && taskRequestArticles.getStatus().equals(AsyncTask.Status.RUNNING)) {
			return;
		}
		pnlEmpty.setVisibility(View.GONE);
		pnlOffline.setVisibility(View.GONE);
		// The waiting panel and the hidden bars apply only when no post is on screen. A post
		// already shown stays visible during a background refetch.
		if (article == null) {
			pnlWaiting.setVisibility(View.VISIBLE);
			pnlAuditBar.setVisibility(View.GONE);
			pnlProps.setVisibility(View.GONE);
		}
		progHeader.setVisibility(View.VISIBLE);

		taskRequestArticles = new AsyncTaskRequestAPI(this);
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_auditing_list";
		// Logged-in users are identified by userId and every request also sends the deviceId, so
		// the server can exclude posts already voted by either.
		if (MyApp.getTicket() != null) {
			request.addArgument("userId", MyApp.getTicket().UserId);
		}
		request.addArgument("deviceId", MyApp.getDeviceId_2());
		request.addArgument("pageSize", PAGE_SIZE);
		taskRequestArticles.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// A response that arrives after the activity began finishing leaves the views
				// alone.
				if (isFinishing()) {
					return;
				}
				pnlWaiting.setVisibility(View.GONE);
				progHeader.setVisibility(View.GONE);
				if (response.Error != null) {
					Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
					if (article == null) {
						pnlOffline.setVisibility(View.VISIBLE);
					}
				} else if (!response.ResponseHTML.startsWith("[")) {
					Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					if (article == null) {
						pnlOffline.setVisibility(View.VISIBLE);
					}
				} else {
					List<Article> list = Article.parseJsonArray(response.ResponseHTML);
					// The batch replaces whatever was left. A parse result of null leaves the list
					// empty, and showNext then shows the empty panel.
					articles.clear();
					if (list != null) {
						articles.addAll(list);
					}
					// Example: with a batch of 10, the first post is shown now and 9 remain in
					// articles.
					showNext();
				}
			}
		});
		taskRequestArticles.executeExt(request);
	}

	/**
	 * Shows the next fetched post, fetching again when none is left; with none pending the screen
	 * says so.
	 */
	private void showNext() {
		if (articles.size() > 0) {
			// Removing index 0 keeps the server order, and the list shrinks by one per shown post.
			article = articles.remove(0);
			AuditArticleFragment fragment = new AuditArticleFragment();
			Bundle args = new Bundle();
			args.putSerializable("Article", article);
			fragment.setArguments(args);
			// commitAllowingStateLoss lets the swap happen even if the callback runs after the
			// activity saved its state, where a plain commit would throw.
			getSupportFragmentManager().beginTransaction().replace(R.id.pnlBody, fragment).commitAllowingStateLoss();
			pnlEmpty.setVisibility(View.GONE);
			pnlAuditBar.setVisibility(View.VISIBLE);
			pnlProps.setVisibility(View.VISIBLE);
		} else if (article != null) {
			// the fetched ones are used up: ask the server for more
			article = null;
			loadData();
		} else {
			// Nothing is pending, so the last post's fragment is removed and no further comment
			// callbacks are delivered.
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.pnlBody);
			if (fragment != null) {
				getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
			}
			onCommentListener = null;
			pnlAuditBar.setVisibility(View.GONE);
			pnlProps.setVisibility(View.GONE);
			pnlEmpty.setVisibility(View.VISIBLE);
		}
	}

	private void showReportDialog() {
		// A report needs a shown post and no submission in progress, the same guard as
		// submitAction.
		if (article == null || voting) {
			return;
		}
		final String[] arrText = MyApp.getAuditArticleReportTextArray();
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setItems(arrText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The tag is the fixed prefix followed by the chosen reason text. It never equals
				// good or bad, so submitAction sends it as a tag.
				submitAction("举报:" + arrText[which]);
			}
		});
		dlgBuilder.create().show();
	}

	/**
	 * Sends the vote as AuditArticleAdapter does: "good" and "bad" as action, a report as tag.
	 */
	private void submitAction(final String tag) {
		// Taps and prop picks made while a submission is in flight, or while no post is shown, are
		// dropped here.
		if (article == null || voting) {
			return;
		}
		voting = true;
		progHeader.setVisibility(View.VISIBLE);

		taskSubmitAction = new AsyncTaskRequestAPI(this);
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/audit_article_v2";
		request.addArgument("articleId", article.ArticleId);
		request.addArgument("deviceId", MyApp.getDeviceId_2());
		if (MyApp.getTicket() != null) {
			request.addArgument("userId", MyApp.getTicket().UserId);
		}
		// Only the exact strings "good" and "bad" go out as action; anything else, a report, goes
		// out as tag.
		if ("good".equals(tag) || "bad".equals(tag)) {
			request.addArgument("action", tag);
		} else {
			request.addArgument("tag", tag);
		}
		taskSubmitAction.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (isFinishing()) {
					return;
				}
				progHeader.setVisibility(View.GONE);
				if (response.Error != null) {
					Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
					voting = false;
					// the server refused this post (audited already, or voted): move on
					Integer code = response.Error.Code;
					// Example: a refusal code that is neither transport id, or no code at all,
					// means the server will not take a vote on this post, so the next post is
					// shown. A network or server error keeps the same post, and voting is reset so
					// the user can retry.
					if (code == null || (code != R.string.alert_NetWorkErr && code != R.string.alert_ServerErr)) {
						showNext();
					}
				} else if (response.ResponseHTML.length() > 50) {
					Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					voting = false;
				} else {
					// Reports get a confirmation toast; good and bad votes only get the animation.
					if (!"good".equals(tag) && !"bad".equals(tag)) {
						Utility.showToast(getApplicationContext(), R.string.alert_action_success, Toast.LENGTH_SHORT);
					}
					// voting stays true through the 1000 ms animation, so the next post cannot be
					// voted before it appears.
					playVoteAnimation();
				}
			}
		});
		taskSubmitAction.executeExt(request);
	}

	private void playVoteAnimation() {
		imgAnim.setVisibility(View.VISIBLE);
		AnimaitonAudit.AnimationBigHead(imgAnim, R.drawable.audit_vote_anim, 1000, new AnimaitonAudit.AnimationBigHeadListener() {
			@Override
			public void animaitonFinsh() {
				// An animation that ends after the activity began finishing does not advance the
				// queue.
				if (isFinishing()) {
					return;
				}
				imgAnim.setVisibility(View.GONE);
				voting = false;
				showNext();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful comment (RESULT_OK for request 101) is forwarded to the listener.
		if (requestCode == REQ_CODE_COMMENT && resultCode == Activity.RESULT_OK) {
			if (onCommentListener != null) {
				onCommentListener.OnCommentCreated();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Both tasks are cancelled if still running. Their listeners also check isFinishing for
		// results that arrive late.
		if (taskRequestArticles != null && taskRequestArticles.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestArticles.cancel(true);
		}
		if (taskSubmitAction != null && taskSubmitAction.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskSubmitAction.cancel(true);
		}
		super.onDestroy();
	}
}
