/*
 * Shows one user's profile page from the "UserId" extra: a ListView whose header holds the profile
 * and whose rows are that user's comments. The profile and the first comment page are fetched
 * through two separate AsyncTaskRequestAPI tasks, and both start when the page opens. The profile
 * is fetched again on each resume, on pull-to-refresh, on the offline retry and after a follow
 * change, and bindUser redraws the header from the shared `user` field. Comments page by a
 * CommentId cursor: loadData(Integer.MAX_VALUE) replaces the list, and later pages start after the
 * last loaded CommentId. hasMore and the footer's visibility gate the loads that scrolling starts,
 * and a new request of either kind cancels a still-running one of the same kind.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.adapter.ArticleAdapter;
import com.dalrotia.xiaobao.adapter.UserCommentAdapter;
import com.dalrotia.xiaobao.entity.Comment;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户主页: the shown user's avatar, nick, level and VIP badges, counts of posts, fans and follows,
 * follow / unfollow and private message buttons (not for the viewer's own page), and the user's
 * comments (UserCommentAdapter) paged under the header.
 */
public class UserShowActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Sent as pageSize; a reply with fewer comments than this ends paging by clearing hasMore.
	 */
	private static final int PAGE_SIZE = 20;

	private TextView labTitle;
	private ProgressBar progHeader;
	private LinearLayout pnlOffline;
	private LinearLayout pnlWaiting;
	private LinearLayout pnlEmpty;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	/**
	 * Its visibility also serves as the "next page in flight" flag: onScroll starts no load while
	 * it is VISIBLE.
	 */
	private View footerWaiting = null;

	private ImageView imgIcon;
	private ImageView labLevel;
	private ImageView imgVipLevel;
	private ImageView imgVipLevelYear;
	private TextView labName;
	private TextView labUserId;
	private TextView btnPosts;
	private TextView btnFans;
	private TextView btnAttentions;
	private TextView labComments;
	private Button btnAttention;
	private Button btnCancel;
	private Button btnMessage;

	/** 被查看的用户 */
	private int userId = 0;
	/**
	 * Null until the first profile reply parses; error handling shows pnlOffline only while it is
	 * still null.
	 */
	private UserInfo user = null;
	/**
	 * Handed to the adapter's constructor, so it must be chosen before initView runs.
	 */
	private int fontSize = 18;
	/**
	 * Reset to true at each comment reply and cleared on a short page or any failure; a pull
	 * refresh starts over from the first page.
	 */
	private boolean hasMore = true;
	/**
	 * The server's total from the "count" field, lowered by one locally for each deleted comment;
	 * it feeds the header title.
	 */
	private int count = 0;
	private List<Comment> commentList = new ArrayList<Comment>();
	private UserCommentAdapter adapter;
	/**
	 * Kept so a newer profile request can cancel an older running one, and so onDestroy can cancel
	 * it.
	 */
	private AsyncTaskRequestAPI taskRequestUserInfo;
	private AsyncTaskRequestAPI taskRequestComments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_show);

		// Without the extra the id is 0.
		userId = getIntent().getIntExtra("UserId", 0);

		// 字体大小
		switch (MyApp.getFontMode()) {
		// Modes other than 0, 1 and 2 keep the default of 18.
		case 0:
			fontSize = 16;
			break;
		case 1:
			fontSize = 18;
			break;
		case 2:
			fontSize = 22;
			break;
		}

		// Runs after the font choice because initView builds the adapter with fontSize.
		initView();

		// The waiting panel sits in the list header and is hidden by the first comment reply.
		pnlWaiting.setVisibility(View.VISIBLE);
		loadData(Integer.MAX_VALUE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session tracking, paired with onPause.
		MobclickAgent.onResume(this);

		// Reloaded on every resume: a login, or a follow changed on the fans pages, changes the
		// buttons and the counts.
		requestUserInfo();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		pnlOffline = (LinearLayout) findViewById(R.id.pnlOffline);
		pnlOffline.setVisibility(View.GONE);
		pnlOffline.setOnClickListener(this);

		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				requestUserInfo();
				loadData(Integer.MAX_VALUE);
			}
		});
		pullToRefreshListView.onRefreshComplete();
		listView = pullToRefreshListView.getRefreshableView();

		View header = getLayoutInflater().inflate(R.layout.user_show_header, null);
		initHeader(header);
		// Header and footer are added before setAdapter, which older Android versions require;
		// passing false makes them unselectable.
		listView.addHeaderView(header, null, false);

		footerWaiting = getLayoutInflater().inflate(R.layout.list_item_refresh_footer, null);
		// Hidden until a next page is requested; loadData's reply hides it again.
		footerWaiting.setVisibility(View.GONE);
		listView.addFooterView(footerWaiting, null, false);

		// The adapter shares commentList, so list edits here show after notifyDataSetChanged.
		adapter = new UserCommentAdapter(this, commentList, userId, fontSize);
		listView.setAdapter(adapter);
		adapter.setOnCommentDelete(new UserCommentAdapter.OnCommentDelete() {
			@Override
			public void OnStart(Comment comment) {
				progHeader.setVisibility(View.VISIBLE);
			}

			@Override
			public void OnFinish(Comment comment) {
				progHeader.setVisibility(View.GONE);
			}

			@Override
			public void OnSuccess(Comment comment) {
				// Runs after the adapter's delete succeeds; the count drops and the empty panel
				// appears when the last comment goes.
				commentList.remove(comment);
				adapter.notifyDataSetChanged();
				count--;
				bindCommentTitle();
				if (commentList.size() <= 0) {
					pnlEmpty.setVisibility(View.VISIBLE);
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The check needs at least one visible item and no page already loading.
				if (hasMore && footerWaiting.getVisibility() == View.GONE && visibleItemCount >= 1) {
					// With a header, 20 comments and the footer, totalItemCount is 22 and
					// positions run header 0, comments 1 to 20, footer 21; a last visible position
					// of 20 or more, meaning the last comment is on screen, starts the next page.
					int lastItemPosition = firstVisibleItem + visibleItemCount - 1;
					// 滚动到列表末尾附近时加载下一页 (the count includes the header and the footer)
					if (lastItemPosition >= totalItemCount - 2) {
						onFooterRefresh(footerWaiting);
					}
				}
			}
		});
	}

	private void initHeader(View header) {
		imgIcon = (ImageView) header.findViewById(R.id.imgIcon);
		labName = (TextView) header.findViewById(R.id.labName);
		labLevel = (ImageView) header.findViewById(R.id.labLevel);
		imgVipLevel = (ImageView) header.findViewById(R.id.imgVipLevel);
		imgVipLevelYear = (ImageView) header.findViewById(R.id.imgVipLevelYear);
		labUserId = (TextView) header.findViewById(R.id.labUserId);

		btnPosts = (TextView) header.findViewById(R.id.btnPosts);
		btnFans = (TextView) header.findViewById(R.id.btnFans);
		// Only these header views react to taps; btnPosts is text only.
		btnFans.setOnClickListener(this);
		btnAttentions = (TextView) header.findViewById(R.id.btnAttentions);
		btnAttentions.setOnClickListener(this);

		btnAttention = (Button) header.findViewById(R.id.btnAttention);
		btnAttention.setOnClickListener(this);
		btnCancel = (Button) header.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		btnMessage = (Button) header.findViewById(R.id.btnMessage);
		btnMessage.setOnClickListener(this);

		labComments = (TextView) header.findViewById(R.id.labComments);
		pnlWaiting = (LinearLayout) header.findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);
		pnlEmpty = (LinearLayout) header.findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);
		// A tap on the empty panel retries the comment load.
		pnlEmpty.setOnClickListener(this);

		// Shows the title with count 0 until the first reply.
		bindCommentTitle();
	}

	/** 是否在看自己的主页 */
	private boolean isMe() {
		// False for a guest, because both the ticket and its UserId must be non-null.
		return MyApp.getTicket() != null && MyApp.getTicket().UserId != null
				&& MyApp.getTicket().UserId.intValue() == userId;
	}

	private void bindCommentTitle() {
		// Your own page and another user's page use different title strings, both formatted with
		// count.
		if (isMe()) {
			labComments.setText(getString(R.string.user_comment_list_title, count));
		} else {
			labComments.setText(getString(R.string.user_show_comments, count));
		}
	}

	private void bindUser() {
		labTitle.setText(user.UserNick);
		labName.setText(user.UserNick);
		labUserId.setText(getString(R.string.user_lab_id, user.UserNumber));

		// Only http URLs not ending in ".bmp" are loaded; anything else, null included, gets the
		// default icon.
		if (user.UserIcon != null && user.UserIcon.startsWith("http") && !user.UserIcon.endsWith(".bmp")) {
			ImageLoader.getInstance().displayImage(user.UserIcon, imgIcon, MyApp.userIconOptions, MyApp.imageLoadingListener);
		} else {
			imgIcon.setImageResource(R.drawable.icon_user_default);
		}

		ArticleAdapter.setLevel(labLevel, user.Level, user.UserId);
		// IsVip 1 shows only the VIP badge; IsVip 2 also shows the yearly badge; null or 0 hides
		// both.
		if (user.IsVip != null && user.IsVip.intValue() != 0) {
			ArticleAdapter.setVipLevel(imgVipLevel, user.VipPoint, user.IsVip);
			imgVipLevel.setVisibility(View.VISIBLE);
		} else {
			imgVipLevel.setVisibility(View.GONE);
		}
		if (user.IsVip != null && user.IsVip.intValue() == 2) {
			imgVipLevelYear.setImageResource(R.drawable.icon_vip_year);
			imgVipLevelYear.setVisibility(View.VISIBLE);
		} else {
			imgVipLevelYear.setVisibility(View.GONE);
		}

		btnPosts.setText(getString(R.string.fans_posts, user.Posts));
		btnFans.setText(getString(R.string.fans_fans, user.Fans));
		btnAttentions.setText(getString(R.string.fans_attentions, user.Attentions));

		// Your own page hides follow, unfollow and message.
		if (isMe()) {
			btnAttention.setVisibility(View.GONE);
			btnCancel.setVisibility(View.GONE);
			btnMessage.setVisibility(View.GONE);
		} else {
			// Exactly one of follow and unfollow is shown, depending on IsAttentioned.
			btnAttention.setVisibility(user.IsAttentioned ? View.GONE : View.VISIBLE);
			btnCancel.setVisibility(user.IsAttentioned ? View.VISIBLE : View.GONE);
			// A guest sees the button and is sent to log in; CanMessage is only meaningful for a
			// logged-in viewer.
			if (MyApp.getTicket() == null || user.CanMessage) {
				btnMessage.setVisibility(View.VISIBLE);
			} else {
				btnMessage.setVisibility(View.GONE);
			}
		}
		// Redrawn here as well because a login between resumes can change isMe and so the title
		// string.
		bindCommentTitle();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		// The offline retry reloads both the profile and the first comment page.
		case R.id.pnlOffline:
			pnlOffline.setVisibility(View.GONE);
			requestUserInfo();
			pnlWaiting.setVisibility(View.VISIBLE);
			loadData(Integer.MAX_VALUE);
			break;
		// The empty-panel retry reloads comments only.
		case R.id.pnlEmpty:
			pnlEmpty.setVisibility(View.GONE);
			pnlWaiting.setVisibility(View.VISIBLE);
			loadData(Integer.MAX_VALUE);
			break;
		case R.id.btnFans:// 粉丝
			intent = new Intent(this, UserFansActivity.class);
			intent.putExtra("UserId", userId);
			intent.putExtra("Type", UserFansActivity.TAB_FANS);
			startActivity(intent);
			break;
		case R.id.btnAttentions:// 关注
			intent = new Intent(this, UserFansActivity.class);
			intent.putExtra("UserId", userId);
			intent.putExtra("Type", UserFansActivity.TAB_ATTENTION);
			startActivity(intent);
			break;
		case R.id.btnAttention:// 添加关注
		case R.id.btnCancel:// 取消关注
			// A guest is sent to log in; on your own page the tap does nothing.
			if (MyApp.getTicket() == null) {
				Utility.showToast(getApplicationContext(), R.string.alert_please_login, Toast.LENGTH_SHORT);
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else if (!isMe()) {
				requestAttention(v.getId() == R.id.btnAttention);
			}
			break;
		case R.id.btnMessage:// 发私信
			if (MyApp.getTicket() == null) {
				Utility.showToast(getApplicationContext(), R.string.alert_please_login, Toast.LENGTH_SHORT);
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			} else if (!isMe() && user != null) {
				intent = new Intent(this, FansSessionActivity.class);
				intent.putExtra("UserId", userId);
				intent.putExtra("ToUserNick", user.UserNick);
				intent.putExtra("ToUserIcon", user.UserIcon);
				startActivity(intent);
			}
			break;
		}
	}

	private void requestUserInfo() {
		// A running profile request is cancelled so an older reply does not bind over a newer one.
		if (taskRequestUserInfo != null && taskRequestUserInfo.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestUserInfo.cancel(true);
		}
		progHeader.setVisibility(View.VISIBLE);

		taskRequestUserInfo = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_user_info_by_id";
		// The viewer's id, or 0 for a guest, goes as userId, and the shown user goes as
		// showUserId.
		request.addArgument("userId", MyApp.getTicket() != null ? MyApp.getTicket().UserId : 0);
		request.addArgument("showUserId", userId);

		taskRequestUserInfo.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// No views are touched once the activity is closing.
				if (isFinishing()) return;
				progHeader.setVisibility(View.GONE);

				// On a failed refresh the profile already shown stays; the offline panel appears
				// only when nothing has loaded yet.
				if (response.Error != null) {
					Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
					if (user == null) {
						pnlOffline.setVisibility(View.VISIBLE);
					}
				} else if (response.ResponseHTML.startsWith("{") == false) {
					Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					if (user == null) {
						pnlOffline.setVisibility(View.VISIBLE);
					}
				} else {
					UserInfo info = UserInfo.parseJson(response.ResponseHTML);
					// A reply that parses to null changes nothing.
					if (info != null) {
						user = info;
						pnlOffline.setVisibility(View.GONE);
						bindUser();
					}
				}
			}
		});
		taskRequestUserInfo.executeExt(request);
	}

	/**
	 * Follows the user (add) or stops following; the tapped button waits for the answer, then
	 * gives way to the other one and the counts reload.
	 */
	private void requestAttention(final boolean add) {
		// The tapped button is disabled until the reply, so repeated taps send no second request.
		final Button button = add ? btnAttention : btnCancel;
		button.setEnabled(false);
		AsyncTaskRequestAPI taskRequest = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = add ? "/?json=gender/add_attention" : "/?json=gender/delete_attention";// 添加/删除关注关系
		// The caller checked that the ticket is non-null.
		request.addArgument("userId", MyApp.getTicket().UserId);
		request.addArgument("targetId", userId);

		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// Re-enabled before the finishing check, so the button is never left disabled.
				button.setEnabled(true);
				if (isFinishing()) return;
				if (response.Error != null) {
					Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
				} else if (response.ResponseHTML.length() > 50) {
					Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
				} else {
					// On success the tapped button hides and the opposite one shows, without
					// waiting for the profile reload.
					button.setVisibility(View.GONE);
					(add ? btnCancel : btnAttention).setVisibility(View.VISIBLE);
					Utility.showToast(getApplicationContext(), add ? R.string.fans_attention_success
							: R.string.fans_cancel_attention_success, Toast.LENGTH_SHORT);
					// 刷新粉丝数
					requestUserInfo();
				}
			}
		});
		taskRequest.executeExt(request);
	}

	/**
	 * Next page after the last loaded comment; only when items are shown and more remain.
	 */
	protected void onFooterRefresh(View view) {
		// An empty list has no cursor to page from, and hasMore false means the last page already
		// came.
		if (hasMore && commentList.size() > 0) {
			footerWaiting.setVisibility(View.VISIBLE);
			// The CommentId of the last loaded comment becomes the next startId.
			loadData(commentList.get(commentList.size() - 1).CommentId);
		}
	}

	/**
	 * Integer.MAX_VALUE reloads the first page; any other start is the CommentId cursor.
	 */
	private void loadData(final int start) {
		// A first-page reload stops any voice comment playing in the adapter before the list is
		// replaced.
		if (start >= Integer.MAX_VALUE) {
			adapter.stopAudio();
		}
		// A running comment request is cancelled so its page cannot land after this one.
		if (taskRequestComments != null && taskRequestComments.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestComments.cancel(true);
		}

		taskRequestComments = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/comment_list";
		request.addArgument("fields", "ArticleId,UserId,UserNick,UserIcon,Pubtime,Comment,Title,Content,Pic");
		request.addArgument("userId", userId);
		request.addArgument("pageSize", PAGE_SIZE);
		request.addArgument("startId", start);

		taskRequestComments.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (isFinishing()) return;

				// Each reply first clears every loading indicator, whatever the outcome.
				hasMore = true;
				pnlWaiting.setVisibility(View.GONE);
				pullToRefreshListView.onRefreshComplete();
				footerWaiting.setVisibility(View.GONE);

				if (response.Error != null) {
					hasMore = false;
					Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
				} else if (response.ResponseHTML.startsWith("{") == false) {
					hasMore = false;
					Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
				} else {
					try {
						JSONObject obj = new JSONObject(response.ResponseHTML);
						List<Comment> comments = null;
						if (!obj.isNull("result")) {
							comments = Comment.parseCommentJsonArray(obj.getJSONArray("result"));
						}
						// The old list is cleared only here, after a successful parse of a
						// first-page reply, so a failed refresh keeps what was shown.
						if (start == Integer.MAX_VALUE) {
							commentList.clear();
						}
						if (comments != null) {
							commentList.addAll(comments);
						}
						// A page of 20 keeps hasMore true; a page of 7, or a null "result", ends
						// paging.
						if (comments == null || comments.size() < PAGE_SIZE) {
							hasMore = false;
						}
						adapter.notifyDataSetChanged();
						pnlEmpty.setVisibility(commentList.size() > 0 ? View.GONE : View.VISIBLE);

						// A reply without "count" keeps the previous total.
						if (!obj.isNull("count")) {
							count = obj.getInt("count");
						}
						bindCommentTitle();
					} catch (JSONException e) {
						hasMore = false;
						e.printStackTrace();
					}
				}
			}
		});
		taskRequestComments.executeExt(request);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both requests are cancelled and the adapter released so no reply or audio outlives the
		// activity.
		if (taskRequestUserInfo != null && taskRequestUserInfo.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestUserInfo.cancel(true);
		}
		if (taskRequestComments != null && taskRequestComments.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestComments.cancel(true);
		}
		if (adapter != null) {
			adapter.onDestroy();
		}
	}
}
