/*
 * Shows the signed-in user's messages as a paged list fetched from the server, reloaded by
 * pull-to-refresh and extended automatically when scrolling near the end. Every request goes
 * through loadData, where a startId of Integer.MAX_VALUE asks for the first page and replaces the
 * list, and any other value is the MessageId of the last loaded row and appends to it. Results
 * collect in messageList, which the adapter holds by reference, so notifyDataSetChanged is enough
 * to show them. Taps route by message Type to other screens, and long presses open a popup whose
 * buttons return through onClick with the Message in their tag.
 */
package com.dalrotia.xiaobao;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.adapter.ArticleAdapter;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.Message;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.entity.VipLevel;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Sent as pageSize; a page returned with fewer rows than this ends paging.
	 */
	private static final int PAGE_SIZE = 20;
	private LinearLayout pnlOffline;
	private LinearLayout pnlEmpty;
	private LinearLayout pnlWaiting;
	private ProgressBar progHeader; // 顶部状态栏遮住的进度条首次进入自动开启
	private MessageAdapter adapter; // 数据适配器
	private PullToRefreshListView pullToRefreshListView; // 下拉刷新组件
	private ListView listView;
	private TextView labTitle;
	private Button btnSetting;
	private PopupWindow menuPushPopup;
	/**
	 * Kept so that a running click-count request can be cancelled by the next one or by onDestroy.
	 */
	private AsyncTaskRequestAPI taskArticleClickCount;
	/**
	 * At most one list request runs at a time: each loadData cancels the previous one if it is
	 * still running.
	 */
	private AsyncTaskRequestAPI taskRequestMessages;

	/**
	 * The same instance is given to MessageAdapter; first-page loads clear it, later pages append
	 * to it.
	 */
	private List<Message> messageList = new ArrayList<Message>();
	/**
	 * Its visibility also marks a page request in flight: onScroll only pages while it is GONE,
	 * and OnPostExecute hides it again.
	 */
	private View footerWaiting = null;
	/**
	 * Set back to true on every response, then cleared when the total count is reached or a short
	 * page arrives.
	 */
	private boolean hasMore = true;
	/**
	 * Read from the "FromNotify" extra; when set, beforeFinish reopens MainActivity on the way
	 * out.
	 */
	private boolean fromNotify = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fromNotify = getIntent().getBooleanExtra("FromNotify", false);
		setContentView(R.layout.message);
		initView();
		// Progress is shown and settings hidden until the first response; OnPostExecute reverses
		// both.
		progHeader.setVisibility(View.VISIBLE);
		btnSetting.setVisibility(View.GONE);
		// loadData reads UserId from the ticket, so without a ticket the screen closes
		// immediately.
		if (MyApp.getTicket() == null) {
			beforeFinish();
			finish();
		} else {
			loadData(Integer.MAX_VALUE);
		}
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Hides the panels and the list until data arrives, and wires refresh, paging, row taps and
	 * long presses.
	 */
	private void initView() {
		final Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		btnSetting = (Button) findViewById(R.id.btnSetting);
		btnSetting.setOnClickListener(this);

		labTitle = (TextView) findViewById(R.id.labTitle);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		pnlWaiting = (LinearLayout) findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.GONE);

		pnlEmpty = (LinearLayout) findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);
		pnlEmpty.setOnClickListener(this);

		pnlOffline = (LinearLayout) findViewById(R.id.pnlOffline);
		pnlOffline.setVisibility(View.GONE);
		pnlOffline.setOnClickListener(this);

		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull always reloads the first page, replacing whatever was loaded.
						loadData(Integer.MAX_VALUE);
					}
				});
		pullToRefreshListView.onRefreshComplete();
		listView = pullToRefreshListView.getRefreshableView();
		listView.setFooterDividersEnabled(true);
		// 添加Footer
		footerWaiting = getLayoutInflater().inflate(
				R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);
		// The footer is added here, before bindList sets the adapter, since older ListView
		// versions accept footers only before setAdapter.
		listView.addFooterView(footerWaiting);
		// 滚动事件处理
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// No paging before the first page is bound or after the last one.
				if (adapter == null || !hasMore) {
					return;
				}
				if (footerWaiting.getVisibility() == View.GONE
						&& visibleItemCount >= 1) {
					// Example: firstVisibleItem 15 and visibleItemCount 5 give lastItem 20, which
					// pages when totalItemCount is 24 or less (20 >= 24 - 4).
					int lastItem = firstVisibleItem + visibleItemCount;
					// Paging starts when the last visible row is within four rows of the end,
					// counting the header and footer rows.
					if (lastItem >= totalItemCount - 4) {
						// 滚动到底部自动加载
						onFooterRefresh(footerWaiting);
					}
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter index is one below the list position, because one row sits above the
				// first message; a position past the messages gives getItem null.
				final Message item = adapter.getItem(position - 1);
				if (item == null) {
					return;
				}
				switch (item.Type) {
				// 内置消息类类型：0系统消息、1客服消息、2回帖@你、3审核消息、4充值消息、5新评论、6赠送游戏、7推广广告、8新帖推送
				case 0: // 系统消息
				case 1: // 客服消息
				case 2: // 回帖@你
					System.out.println();
				// Types 0, 1 and 2 have no break, so they run the same article/Url handling as 3,
				// 5 and 8.
				case 3: // 审核消息
				case 5: // 新评论
				case 8: // 新贴推送
					if (item.Extend != null) {
						// An ArticleId opens the article; otherwise a Url is opened by whatever
						// app handles ACTION_VIEW.
						if (!item.Extend.isNull("ArticleId")) {
							Article article = Article.parseJson(item.Extend);
							// The sender counts only when ",id," appears in the list, so with
							// ",5,12," id 12 matches while id 2 does not.
							if (MyApp.getPushArticleUser().indexOf(
									"," + item.FromUserId + ",") >= 0) {
								submitArticleClick(MessageActivity.this,
										article.ArticleId);
							}
							// Without a WapUrl the comment list opens with the raw Extend JSON;
							// with one, the browser screen gets the parsed Article.
							if (article.WapUrl == null) {
								final Intent intent = new Intent(
										MessageActivity.this,
										CommentListActivity.class);
								intent.putExtra("ArticleId", article.ArticleId);
								intent.putExtra("Title", article.Title);
								intent.putExtra("ShowContent", true);
								intent.putExtra("FromNotify", false);
								intent.putExtra("Article",
										item.Extend.toString());
								// If CommentListActivity is already in the task, the activities
								// above it are removed and it comes to the top.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} else {
								Intent intent = new Intent(
										MessageActivity.this,
										ArticleBrowerActivity.class);
								intent.putExtra("Article", article);
								intent.putExtra("FromNotify", false);
								startActivity(intent);
							}
						} else if (!item.Extend.isNull("Url")) {
							// A malformed Url or no app able to view it throws; the error is
							// printed and the tap does nothing.
							try {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.setData(Uri.parse(item.Extend
										.getString("Url")));
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					break;
				case 4: // 充值消息
					Intent intent1 = new Intent(MessageActivity.this,
							GiftLogActivity.class);
					// Type 0 is passed to GiftLogActivity for recharge messages.
					intent1.putExtra("Type", 0);
					startActivity(intent1);
					break;
				case 6: // 赠送游戏
					Intent intent2 = new Intent(MessageActivity.this,
							GameListActivity.class);
					startActivity(intent2);
					break;
				case 7: // 推广广告
					if (item.Extend != null) {
						if (!item.Extend.isNull("AdIds")) {
							try {
								Intent adIntent = new Intent(
										MessageActivity.this,
										DalrotiaAdListActivity.class);
								// AdIds is forwarded as one string, exactly as it appears in
								// Extend.
								adIntent.putExtra("AdIds",
										item.Extend.getString("AdIds"));
								startActivity(adIntent);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					break;
				}
			}
		});
		// Only types 2, 5 and 8 with an ArticleId get a menu; returning true consumes the press so
		// no tap follows.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				boolean ok = false;
				Message msg = adapter.getItem(position - 1);
				if (msg == null) {
					return false;
				}
				// 内置消息类类型：0系统消息、1客服消息、2回帖@你、3审核消息、4充值消息、5新评论、6赠送游戏、7推广广告、8新帖推送
				if (msg.Type == 5 || msg.Type == 2 || msg.Type == 8) {
					if (msg.Extend != null && !msg.Extend.isNull("ArticleId")) {
						ok = true;
						// A new popup is built for each press and kept in menuPushPopup so that
						// onClick can dismiss it.
						menuPushPopup = makeDownPopupMenu(msg);
						final int[] location = new int[2];
						// The popup is placed at the left edge, 20dp above the top of the pressed
						// row on screen.
						view.getLocationOnScreen(location);
						menuPushPopup
								.showAtLocation(
										view,
										0,
										0,
										location[1]
												- Utility.dip2px(
														MessageActivity.this,
														20));
					}
				}
				return ok;
			}
		});
	}

	/**
	 * Continues the list from the last loaded message; the footer shown here blocks further
	 * triggers until the response hides it.
	 */
	protected void onFooterRefresh(View v) {
		if (adapter == null || adapter.getCount() <= 0 || !hasMore) {
			return;
		}
		v.setVisibility(View.VISIBLE);
		Message item = adapter.getItem(adapter.getCount() - 1);
		// Example: if the last loaded row has MessageId 5032, the next request sends startId 5032.
		int startId = item.MessageId; // 本页从这里开始
		loadData(startId);
	}

	/**
	 * Both buttons carry the Message as their tag and report to onClick; the transparent
	 * background lets a touch outside the popup close it.
	 */
	private PopupWindow makeDownPopupMenu(Message msg) {
		PopupWindow menuPopup = new PopupWindow(MessageActivity.this);
		View popupView = LayoutInflater.from(MessageActivity.this).inflate(
				R.layout.menu_message_pop, null);
		menuPopup.setContentView(popupView);
		final Button btnReply = (Button) popupView.findViewById(R.id.btnReply);
		btnReply.setOnClickListener(MessageActivity.this);
		btnReply.setTag(msg);
		final Button btnMessage = (Button) popupView
				.findViewById(R.id.btnMessage);
		btnMessage.setOnClickListener(MessageActivity.this);
		btnMessage.setTag(msg);
		// 显示的动画效果
		menuPopup.setAnimationStyle(android.R.style.Animation_Dialog);
		menuPopup.setBackgroundDrawable(getResources().getDrawable(
				android.R.color.transparent));
		menuPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		menuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		menuPopup.setFocusable(true);
		menuPopup.setTouchable(true);
		menuPopup.setOutsideTouchable(true);
		return menuPopup;
	}

	/**
	 * Builds and runs the list request; the callback fills messageList and restores the header,
	 * footer and panels.
	 */
	private void loadData(final int startId) {
		if (taskRequestMessages != null
				&& taskRequestMessages.getStatus().equals(
						AsyncTask.Status.RUNNING))
			taskRequestMessages.cancel(true);
		taskRequestMessages = new AsyncTaskRequestAPI(getApplicationContext());
		final RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_messages_list";
		request.addArgument("userId", MyApp.getTicket().UserId);
		request.addArgument("pageSize", PAGE_SIZE);
		request.addArgument("startId", startId);
		taskRequestMessages
				.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
					public void OnPostExecute(ResponsePacket response) {
						// A response that arrives after finish() leaves the views untouched.
						if (isFinishing())
							return;
						hasMore = true;
						pullToRefreshListView.onRefreshComplete();
						footerWaiting.setVisibility(View.GONE);
						progHeader.setVisibility(View.GONE);
						pnlWaiting.setVisibility(View.GONE);
						btnSetting.setVisibility(View.VISIBLE);

						// On a request error the offline panel is shown, and tapping it retries
						// the first page.
						if (response.Error != null) {
							Utility.showToast(getApplicationContext(),
									response.Error.Message,
									Toast.LENGTH_LONG);
							pnlOffline.setVisibility(View.VISIBLE);
						} else {
							pnlOffline.setVisibility(View.GONE);
							pnlEmpty.setVisibility(View.GONE);
							// A body that is not a JSON object only raises a toast; the loaded
							// list stays as it was.
							if (!response.ResponseHTML.startsWith("{")) {
								Utility.showToast(getApplicationContext(),
										R.string.alert_NetWorkErr,
										Toast.LENGTH_LONG);
							} else {
								try {
									JSONObject json = new JSONObject(
											response.ResponseHTML);
									// Applies to later pages only: with count 40 and 40 rows
									// already loaded, hasMore becomes false.
									if (!json.isNull("count")
											&& messageList != null
											&& startId < Integer.MAX_VALUE
											&& messageList.size() >= json
													.getInt("count")) {
										hasMore = false;
									}
									if (!json.isNull("result")) {
										List<Message> result = Message
												.parseJsonArray(json
														.getJSONArray("result"));
										// Example: a page of 13 rows, fewer than 20, marks the
										// end.
										if (result.size() < PAGE_SIZE) {
											hasMore = false;
										}
										// A first-page result replaces the list rather than adding
										// to it.
										if (startId >= Integer.MAX_VALUE) {
											messageList.clear();
										}
										messageList.addAll(result);
										Utility.println("messageList:"
												+ messageList.size());
										bindList();
									} else {
										// Without a result array the empty panel is shown, but
										// rows already loaded stay in the list.
										pnlEmpty.setVisibility(View.VISIBLE);
									}
									if (!json.isNull("count")) {
										// The title shows the server's total count through the
										// message_title format.
										labTitle.setText(getString(
												R.string.message_title,
												json.getInt("count")));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
		taskRequestMessages.executeExt(request);
	}

	/**
	 * The adapter is created on the first call and bound to messageList; later calls only notify
	 * it.
	 */
	private void bindList() {
		if (messageList != null) {
			pullToRefreshListView.setVisibility(View.VISIBLE);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new MessageAdapter(messageList);
				listView.setAdapter(adapter);
			}
		} else {
			pnlEmpty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Handles the header buttons, the retry panels, the popup buttons and the row avatars.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack: // 返回
			beforeFinish();
			finish();
			break;
		case R.id.pnlOffline: // 网络异常
		case R.id.pnlEmpty: // 无相关数据
			// Retrying from either panel shows the waiting state until the response clears it.
			pnlWaiting.setVisibility(View.VISIBLE);
			progHeader.setVisibility(View.VISIBLE);
			btnSetting.setVisibility(View.GONE);
			loadData(Integer.MAX_VALUE);
			break;
		case R.id.btnReply: // 弹出窗口回复
			if (menuPushPopup != null) {
				menuPushPopup.dismiss();
			}
			// The tag was set to the long-pressed Message in makeDownPopupMenu.
			Message msg = (Message) v.getTag();
			Article article = Article.parseJson(msg.Extend);
			final Intent intent = new Intent(MessageActivity.this,
					CommentActivity.class);
			intent.putExtra("ArticleId", article.ArticleId);
			intent.putExtra("Title", article.Title);
			intent.putExtra("At", msg.FromUserNick);
			intent.putExtra("AtUserId", msg.FromUserId);
			startActivity(intent);
			overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom,
					android.R.anim.fade_out);
			break;
		case R.id.btnMessage: // 弹出窗口 私信
			if (menuPushPopup != null) {
				menuPushPopup.dismiss();
			}
			Message msgItem = (Message) v.getTag();
			final Intent intentChat = new Intent(this,
					FansSessionActivity.class);
			intentChat.putExtra("UserId", msgItem.FromUserId);
			intentChat.putExtra("ToUserNick", msgItem.FromUserNick);
			intentChat.putExtra("ToUserIcon", msgItem.FromUserIcon);
			startActivity(intentChat);
			break;
		case R.id.imgIcon: // 用户头像
			// getView sets this tag to the sender's id, or null when there is none.
			if (v.getTag() != null && (Integer) v.getTag() > 0) {
				Intent intent2 = new Intent(MessageActivity.this,
						UserShowActivity.class);
				intent2.putExtra("UserId", (Integer) v.getTag());
				intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent2);
			}
			break;
		case R.id.btnSetting: // 消息选项
			Intent intent3 = new Intent(this, MessageSettingActivity.class);
			// Request code 101 is matched in onActivityResult.
			startActivityForResult(intent3, 101);
			break;
		}
	}

	/**
	 * The back key also goes through beforeFinish so a screen opened from a notification returns
	 * to MainActivity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			beforeFinish();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void beforeFinish() {
		if (fromNotify) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After settings are saved with RESULT_OK, the first page is reloaded with the progress
		// shown.
		if (requestCode == 101 && resultCode == RESULT_OK) {
			progHeader.setVisibility(View.VISIBLE);
			btnSetting.setVisibility(View.GONE);
			loadData(Integer.MAX_VALUE);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Both requests are cancelled so their callbacks do not run against a destroyed screen.
		if (taskRequestMessages != null
				&& taskRequestMessages.getStatus().equals(
						AsyncTask.Status.RUNNING))
			taskRequestMessages.cancel(true);
		if (taskArticleClickCount != null
				&& taskArticleClickCount.getStatus().equals(
						AsyncTask.Status.RUNNING))
			taskArticleClickCount.cancel(true);
	}

	/**
	 * Reports an article open; userId is 0 without a ticket, and isFromNotify is always 0 from
	 * here.
	 */
	private void submitArticleClick(Context context, int articleId) {
		int userId = 0;
		final UserInfo user = MyApp.getTicket();
		if (user != null) {
			userId = user.UserId;
		}
		if (taskArticleClickCount != null
				&& taskArticleClickCount.getStatus().equals(
						AsyncTask.Status.RUNNING)) {
			taskArticleClickCount.cancel(true);
		}
		taskArticleClickCount = new AsyncTaskRequestAPI(context);
		final RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/article_click_count";
		request.addArgument("userId", userId);
		request.addArgument("articleId", articleId);
		request.addArgument("isFromNotify", 0);
		taskArticleClickCount
				.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
					// The response is not used.
					public void OnPostExecute(ResponsePacket response) {
						if (response.Error != null) {
						}
					}
				});
		taskArticleClickCount.executeExt(request);
	}

	/**
	 * 内置适配器模式 动态数据
	 */
	protected class MessageAdapter extends BaseAdapter {
		/**
		 * Holds the activity's messageList itself, so clear() also empties the activity's list.
		 */
		private List<Message> list;
		protected Drawable iconUser = null;
		protected Drawable iconApp = null;
		private boolean nightMode = false;
		private int colorRed = 0;
		private int colorNightRed = 0;

		private LayoutInflater inflater = getLayoutInflater();

		public MessageAdapter(List<Message> list) {
			this.list = list;
			iconUser = getResources().getDrawable(R.drawable.icon_user_default);
			iconApp = getResources().getDrawable(R.drawable.ic_launcher);
			// Night mode is read once when the adapter is created, while the non-VIP branch of
			// getView reads it again for each row.
			nightMode = MyApp.isNightMode();
			colorRed = getResources().getColor(R.color.red);
			colorNightRed = getResources().getColor(R.color.night_red);
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		public Message getItem(int position) {
			// Positions past the end give null instead of throwing.
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void clear() {
			list.clear();
		}

		/**
		 * Rows are recycled through ViewHolder, so each branch sets every visibility and text it
		 * depends on to undo the recycled row's state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final Message item = list.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_message, null);
				holder = new ViewHolder();
				holder.labName = (TextView) convertView
						.findViewById(R.id.labName);
				holder.labDate = (TextView) convertView
						.findViewById(R.id.labDate);
				holder.labType = (TextView) convertView
						.findViewById(R.id.labType);
				holder.labMessage = (TextView) convertView
						.findViewById(R.id.labMessage);
				holder.imgIcon = (ImageView) convertView
						.findViewById(R.id.imgIcon);
				holder.imgIcon.setOnClickListener(MessageActivity.this);
				holder.labLevel = (ImageView) convertView
						.findViewById(R.id.labLevel);
				holder.imgVipLevel = (ImageView) convertView
						.findViewById(R.id.imgVipLevel);
				holder.imgVipLevelYear = (ImageView) convertView
						.findViewById(R.id.imgVipLevelYear);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			boolean isCajj = false;
			// Only http icons not ending in .bmp are loaded from the network; the image is cleared
			// first so a recycled row does not show the old one.
			if (item.FromUserIcon != null && item.FromUserIcon.startsWith("http")
					&& !item.FromUserIcon.endsWith(".bmp")) {
				holder.imgIcon.setImageBitmap(null);
				ImageLoader.getInstance().displayImage(item.FromUserIcon,
						holder.imgIcon, MyApp.userIconOptions,
						MyApp.imageLoadingListener);
			} else if (item.Type == 1 || item.Type == 3 || item.Type == 4
					|| item.Type == 6 || item.Type == 7) {
				holder.imgIcon.setImageDrawable(iconApp);
			} else {
				holder.imgIcon.setImageDrawable(iconUser);
				// Types 2 and 5 without a remote icon are marked isCajj, which styles the name as
				// a user's name but skips the level icon.
				if (item.Type == 2 || item.Type == 5) { // 2回帖@你 5新评论
					isCajj = true;
				}
			}
			// The sender's id goes into the tag so that onClick can open that user's page.
			if (item.FromUserId != null && item.FromUserId > 0) {
				holder.imgIcon.setClickable(true);
				holder.imgIcon.setTag(item.FromUserId);
			} else {
				holder.imgIcon.setClickable(false);
				holder.imgIcon.setTag(null);
			}
			// 用户昵称颜色
			holder.labName.setText(item.FromUserNick);
			holder.labLevel.setImageBitmap(null);
			// Chooses the name colour and level icon from the sender id and isCajj; the VIP block
			// below may override the colour.
			if (nightMode) {
				if ((item.FromUserId != null && item.FromUserId > 0) || isCajj) {
					holder.labName.setTextColor(Color.argb(96, 255, 255, 255));
					if (!isCajj) {
						ArticleAdapter.setLevel(holder.labLevel,
								item.UserLevel, item.FromUserId);
					}
				} else {
					holder.labName.setTextColor(0xFFFF0000);
				}
			} else {
				if ((item.FromUserId != null && item.FromUserId > 0) || isCajj) {
					holder.labName.setTextColor(Color.rgb(51, 51, 51));
					if (!isCajj) {
						ArticleAdapter.setLevel(holder.labLevel,
								item.UserLevel, item.FromUserId);
						// Same comma-delimited lookup as the push list: official accounts hide the
						// VIP icon.
						if (MyApp.getGuanFangHaos().indexOf(
								"," + item.FromUserId + ",") >= 0) {
							// 官方号
							holder.imgVipLevel.setVisibility(View.GONE);
						}
					}
				}
			}
			// VIP关系
			if (item.IsVip != 0) {
				if (item.Type == 5 || item.Type == 2 || item.Type == 8) {
					holder.imgVipLevel.setImageBitmap(null);
					ArticleAdapter.setVipLevel(holder.imgVipLevel,
							item.VipPoint, item.IsVip);
					holder.imgVipLevel.setVisibility(View.VISIBLE);
					if (item.IsVip == 2) {
						holder.imgVipLevelYear.setVisibility(View.VISIBLE);
						holder.imgVipLevelYear
								.setImageResource(R.drawable.icon_vip_year);
					} else {
						holder.imgVipLevelYear.setVisibility(View.GONE);
					}
				} else {
					holder.imgVipLevelYear.setVisibility(View.GONE);
					holder.imgVipLevel.setVisibility(View.GONE);
				}
				holder.imgVipLevel.setImageResource(VipLevel
						.getVipIcon(item.VipPoint));
				holder.imgVipLevel.setVisibility(View.VISIBLE);
				holder.labName.setTextColor(0xFFFF0000);
			} else {
				// Non-VIP rows get their name colour here, replacing the colour chosen above.
				holder.imgVipLevel.setVisibility(View.GONE);
				holder.imgVipLevelYear.setVisibility(View.GONE);
				if (MyApp.isNightMode()) {
					holder.labName.setTextColor(Color.argb(128, 255, 255, 255));
				} else {
					holder.labName.setTextColor(Color.BLACK);
				}
			}
			holder.labDate.setText(formatSmartDateTime(item.Pubtime,
					"yyyy-MM-dd"));
			// 内置消息类类型：0系统消息、1客服消息、2回帖@你、3审核消息、4充值消息、5新评论、6赠送游戏、7推广广告、8新帖推送
			switch (item.Type) {
			case 0: // 系统消息
				holder.labType.setVisibility(View.GONE);
				break;
			case 1: // 客服消息
				holder.labName.setText(getString(R.string.message_system));
				holder.labType.setVisibility(View.GONE);
				break;
			case 2: // 回帖@你
			case 5: // 新评论
			case 8: // 新帖子
				// Without a nick the name is built from the string resource with the MessageId.
				if (item.FromUserNick != null && item.FromUserNick.length() > 0) {
					holder.labName.setText(item.FromUserNick);
				} else {
					holder.labName.setText(getString(
							R.string.news_comment_anonymity, item.MessageId));
				}
				holder.labType.setVisibility(View.VISIBLE);
				String title = item.Subject;
				// The title falls back from Subject to Extend's Title, then to Content cut to 40
				// characters, so a 100-character Content gives characters 0 to 39.
				if ((title == null || title.length() <= 0)
						&& item.Extend != null && !item.Extend.isNull("Title")) {
					try {
						title = item.Extend.getString("Title");
						if (title == null || title.length() <= 0) { // Title 为空时取 Content
							String content = item.Extend.getString("Content");
							if (content.length() > 40) {
								title = content.substring(0, 40);
							} else {
								title = content;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (item.Type.equals(5)) {
					holder.labType.setText("新评论 #" + title + "#");
				} else if (item.Type.equals(2)) {
					holder.labType.setText("@你 #" + title + "#");
				} else if (item.Type.equals(8)) {
					// New-post rows show fixed text in labType and the title in labMessage.
					holder.labType.setText("我发了一个稿子，欢迎吐槽~");
					holder.labMessage.setText(title);
				}
				break;
			case 3: // 审核消息
				holder.labName.setText(getString(R.string.message_audit));
				holder.labType.setVisibility(View.GONE);
				break;
			case 4: // 充值消息
			case 6: // 赠送游戏
			case 7: // 推广广告
				holder.labName.setText(getString(R.string.message_system));
				holder.labType.setVisibility(View.GONE);
				break;
			default:
				holder.labType.setVisibility(View.GONE);
				break;
			}
			// Type 8 is skipped so its title in labMessage is not replaced by Content.
			if (!item.Type.equals(8)) {
				holder.labMessage.setText(item.Content);
			}
			return convertView;
		}

		/**
		 * Returns null for a null time; otherwise a relative or calendar text, using truncating
		 * division, so 119 minutes is 1 hour.
		 */
		private String formatSmartDateTime(Date time, String format) {
			String strDate = null;
			if (time == null) {
				return strDate;
			} else {
				long minute = (System.currentTimeMillis() - time.getTime())
						/ (60 * 1000);
				// Example: 5 minutes gives the fixed text, 35 gives "35分钟前", and 3 hours gives
				// "3小时前".
				if (minute <= 59) {
					if (minute <= 9) {
						strDate = "刚刚";
					} else {
						strDate = minute + "分钟前";
					}
				} else {
					long hour = (System.currentTimeMillis() - time.getTime())
							/ (60 * 60 * 1000);
					// From 9 hours on, times since today's midnight show with the today prefix and
					// the hour.
					if (hour <= 8) {
						strDate = hour + "小时前";
					} else {
						Date now = new Date();
						// 今天
						Date today = StringUtils.parseDate(StringUtils
								.formatDateTime(now, "yyyy-MM-dd 00:00:00"));
						if (time.getTime() > today.getTime()) {
							strDate = StringUtils.formatDateTime(time,
									"今天 HH:mm");
						} else {
							// 昨天
							Date yestday = new Date(now.getTime()
									- 24 * 60 * 60 * 1000);
							yestday = StringUtils.parseDate(StringUtils
									.formatDateTime(yestday,
											"yyyy-MM-dd 00:00:00"));
							if (time.getTime() > yestday.getTime()) {
								strDate = StringUtils.formatDateTime(time,
										"昨天 HH:mm");
							} else {
								// 显示日期
								strDate = StringUtils
										.formatDateTime(time, format);
							}
						}
					}
				}
			}
			return strDate;
		}

		/**
		 * Caches a row's views in its tag so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			ImageView imgIcon;
			ImageView imgVipLevel;
			TextView labName;
			ImageView labLevel;
			ImageView imgVipLevelYear;
			TextView labDate;
			TextView labType;
			TextView labMessage;
		}
	}
}
