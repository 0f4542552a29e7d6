/*
 * Runs one private conversation between the logged-in user (myId) and the other user (userId).
 * History comes page by page from DBMessage into messageList, and SessionAdapter draws it with my
 * messages and theirs on separate layouts. send posts to the server and, on success, stores the
 * returned message locally and appends it. While the screen is resumed, a broadcast receiver
 * appends pushed messages from the other user. After each change updateResult puts the newest
 * message into the activity result, so the opener can refresh its dialogue row.
 */
package com.dalrotia.xiaobao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.dalrotia.xiaobao.Fragment.MyFragmentPagerAdapter;
import com.dalrotia.xiaobao.Fragment.TabMyDialogueFragment;
import com.dalrotia.xiaobao.entity.Message;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;
import com.dalrotia.xiaobao.view.SmileData;
import com.dalrotia.xiaobao.view.SmileFragment;
import com.dalrotia.xiaobao.view.SmileListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 私信对话: the conversation with one user, kept in the local store (DBMessage), with an input,
 * the emoji panel (view/SmileFragment) and sending through gender/send_message. Messages pushed for
 * this dialogue (JPushReceiver's broadcast) are added while the screen is shown. The last message
 * is returned under "Message" for TabMyDialogueFragment.
 */
public class FansSessionActivity extends BaseFragmentActivity implements View.OnClickListener, SmileListener {

	/**
	 * Messages read from the local store per load, both for the first page and for each pull-down.
	 */
	private static final int PAGE_SIZE = 20;
	/** each emoji page shows 28 smileys (view/SmileFragment) */
	private static final int SMILES_PER_PAGE = 28;

	private TextView labTitle;
	private ProgressBar progHeader;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private EditText txtContent;
	private Button btnSend;
	private LinearLayout pnlSmile;
	private ViewPager viewPagerSmile;

	/**
	 * Filled from the login ticket in onCreate, which finishes early without one.
	 */
	private int myId = 0;
	/** 对方 */
	private int userId = 0;
	private String toUserNick;
	private String toUserIcon;
	/**
	 * Tracks whether messageReceiver is registered, so onPause unregisters it only after onResume
	 * registered it.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Kept oldest first: loadOlder inserts at index 0, new messages are appended, and the last
	 * entry is treated as the newest.
	 */
	private List<Message> messageList = new ArrayList<Message>();
	private SessionAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The chat needs a logged-in user, so without a ticket the screen opens login and closes
		// before any view is set.
		if (MyApp.getTicket() == null) {
			Utility.showToast(getApplicationContext(), R.string.alert_please_login, Toast.LENGTH_SHORT);
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		myId = MyApp.getTicket().UserId;
		userId = getIntent().getIntExtra("UserId", 0);
		toUserNick = getIntent().getStringExtra("ToUserNick");
		toUserIcon = getIntent().getStringExtra("ToUserIcon");

		setContentView(R.layout.fans_session);
		initView();

		loadHistory();

		// FeedbackActivity passes the feedback text: it is sent as the first message of the chat
		// (once, not again when the activity is re-created).
		String message = getIntent().getStringExtra("Message");
		// savedInstanceState is null only on the first creation, so a re-created activity does not
		// send the passed text again.
		if (savedInstanceState == null && message != null && message.trim().length() > 0) {
			txtContent.setText(message);
			send(message);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// adapter is null when onCreate returned before initView, and then no receiver is
		// registered.
		if (adapter == null) return;

		IntentFilter filter = new IntentFilter(TabMyDialogueFragment.MESSAGE_RECEIVER_ACTION);
		// From API 33 a receiver can be registered as not exported, which limits it to broadcasts
		// sent from inside this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(messageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(messageReceiver, filter);
		}
		receiverRegistered = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Unregistering a receiver that is not registered throws, hence the flag check.
		if (receiverRegistered) {
			unregisterReceiver(messageReceiver);
			receiverRegistered = false;
		}
	}

	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);
		labTitle.setText(toUserNick);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		Button btnSmile = (Button) findViewById(R.id.btnSmile);
		btnSmile.setOnClickListener(this);
		btnSend = (Button) findViewById(R.id.btnSend);
		btnSend.setOnClickListener(this);
		txtContent = (EditText) findViewById(R.id.txtContent);
		txtContent.setOnClickListener(this);

		// Pulling down shows older messages.
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadOlder();
			}
		});
		// Clears any refresh state before the first pull.
		pullToRefreshListView.onRefreshComplete();
		listView = pullToRefreshListView.getRefreshableView();
		adapter = new SessionAdapter();
		listView.setAdapter(adapter);

		pnlSmile = (LinearLayout) findViewById(R.id.pnlSmile);
		pnlSmile.setVisibility(View.GONE);
		viewPagerSmile = (ViewPager) findViewById(R.id.viewPagerSmile);
		ArrayList<Fragment> pages = new ArrayList<Fragment>();
		// Ceiling division. Example: 100 smiley names with 28 per page gives (100 + 27) / 28 = 4
		// pages of 28, 28, 28 and 16. With no names, no page is created.
		int pageCount = (SmileData.getInstance().smileName.length + SMILES_PER_PAGE - 1) / SMILES_PER_PAGE;
		for (int i = 0; i < pageCount; i++) {
			SmileFragment page = new SmileFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("position", i);
			page.setArguments(bundle);
			pages.add(page);
		}
		viewPagerSmile.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), pages));
	}

	/**
	 * The newest page of the conversation between the two users, then the dialogue is marked read.
	 */
	private void loadHistory() {
		// The same query loadOlder runs, here with Long.MAX_VALUE as the time bound so the first
		// page has no upper limit. The rows are shown in the order returned, with the last row
		// taken as the newest.
		List<Message> list = DBHelper.getInstance().getDBMessage().getList(myId, 0, userId, Long.MAX_VALUE, PAGE_SIZE);
		messageList.clear();
		messageList.addAll(list);
		adapter.notifyDataSetChanged();
		scrollToBottom();
		// Opening the conversation marks the dialogue as read locally, and the result is set now
		// in case the user leaves without sending.
		DBHelper.getInstance().getDBMessageDialogue().setHasReaded(myId, userId);
		updateResult();
	}

	private void loadOlder() {
		long pubtime = Long.MAX_VALUE;
		if (messageList.size() > 0 && messageList.get(0).Pubtime != null) {
			// The oldest shown message's time is the bound for the next page.
			pubtime = messageList.get(0).Pubtime.getTime();
		}
		List<Message> list = DBHelper.getInstance().getDBMessage().getList(myId, 0, userId, pubtime, PAGE_SIZE);
		messageList.addAll(0, list);
		adapter.notifyDataSetChanged();
		// Keeps the view on the message that was on top before the insert. Example: after 20 older
		// rows are inserted, that message is at index 20.
		listView.setSelection(list.size());
		// Posted, so the pull-to-refresh header is reset after this onRefresh callback has
		// returned.
		listView.post(new Runnable() {
			@Override
			public void run() {
				pullToRefreshListView.onRefreshComplete();
			}
		});
	}

	private void scrollToBottom() {
		if (adapter.getCount() > 0) {
			// Header rows of the pull-to-refresh list come before the adapter rows, so the last
			// message's list position is the header count plus count minus 1.
			listView.setSelection(listView.getHeaderViewsCount() + adapter.getCount() - 1);
		}
	}

	/** TabMyDialogueFragment (request 101) shows the last message of the dialogue. */
	private void updateResult() {
		if (messageList.size() > 0) {
			Intent data = new Intent();
			// The message goes into the intent as a Serializable extra, which is why Extend is
			// cleared wherever a message enters messageList.
			data.putExtra("Message", messageList.get(messageList.size() - 1));
			setResult(RESULT_OK, data);
		}
	}

	private boolean contains(Message message) {
		for (Message item : messageList) {
			// Messages match by MessageId; a message without an id never matches, so it is always
			// added.
			if (item.MessageId != null && item.MessageId.equals(message.MessageId)) {
				return true;
			}
		}
		return false;
	}

	private void send(String content) {
		// Blank text is refused before any request. The send button stays enabled until a request
		// actually starts.
		if (content.trim().length() <= 0) {
			Utility.showToast(getApplicationContext(), R.string.session_content_empty, Toast.LENGTH_SHORT);
			return;
		}
		btnSend.setEnabled(false);
		progHeader.setVisibility(View.VISIBLE);

		AsyncTaskRequestAPI taskSend = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/send_message";
		request.addArgument("userId", myId);
		request.addArgument("toUserId", userId);
		request.addArgument("content", content);

		taskSend.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// The button and progress bar are reset even when the activity is finishing.
				btnSend.setEnabled(true);
				progHeader.setVisibility(View.GONE);
				if (isFinishing()) return;

				// Refused when the other user blocked me or only takes messages from users they
				// follow: the server's message says so.
				if (response.Error != null) {
					Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
				} else if (response.ResponseHTML.startsWith("{") == false) {
					Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
				} else {
					Message message = Message.parseJson(response.ResponseHTML);
					if (message == null || message.MessageId == null) {
						Utility.showToast(getApplicationContext(), R.string.alert_JsonDataError, Toast.LENGTH_LONG);
						return;
					}
					// DBMessage.create needs IsReaded and Pubtime; UserNick/UserIcon are the
					// receiver's, shown in the dialogue list.
					if (message.IsReaded == null) message.IsReaded = true;
					if (message.Pubtime == null) message.Pubtime = new Date();
					if (message.UserNick == null) message.UserNick = toUserNick;
					if (message.UserIcon == null) message.UserIcon = toUserIcon;
					// Extend is not kept locally (DBMessage stores ExtendV2), and a JSONObject
					// would keep the result Message from being serialized.
					message.Extend = null;

					DBHelper.getInstance().getDBMessage().create(message, false);
					// The id check keeps a message from being listed twice if it is already in
					// messageList.
					if (!contains(message)) {
						messageList.add(message);
					}
					adapter.notifyDataSetChanged();
					scrollToBottom();
					// The input is cleared only after success, so a failed message can be resent
					// as typed.
					txtContent.setText("");
					updateResult();
				}
			}
		});
		taskSend.executeExt(request);
	}

	private void showSmile(boolean show) {
		if (show) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden first so the smiley panel does not open beside it.
			imm.hideSoftInputFromWindow(txtContent.getWindowToken(), 0);
			pnlSmile.setVisibility(View.VISIBLE);
		} else {
			pnlSmile.setVisibility(View.GONE);
		}
	}

	@Override
	public void SimleDrableEditext(int resid, String smile) {
		int start = txtContent.getSelectionStart();
		// With no cursor (selection −1), the smiley is inserted at the end.
		if (start < 0) start = txtContent.length();
		txtContent.getText().insert(start, smile);
		// EditSmile receives the full text, the insert position and the length of the inserted
		// token.
		SmileData.EditSmile(txtContent.getText().toString(), start, smile.length(), txtContent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			NotifyScreen.finish(this);
			break;
		case R.id.btnSmile:
			// The button toggles the panel; tapping the text field closes it.
			showSmile(pnlSmile.getVisibility() != View.VISIBLE);
			break;
		case R.id.txtContent:
			showSmile(false);
			break;
		case R.id.btnSend:
			send(txtContent.getText().toString());
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open smiley panel and only leaves the screen on the next press.
			if (pnlSmile != null && pnlSmile.getVisibility() == View.VISIBLE) {
				showSmile(false);
				return true;
			}
			NotifyScreen.finish(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** JPushReceiver has already stored the message; only this dialogue's messages are shown. */
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message message = (Message) intent.getSerializableExtra("Message");
			// Only messages from the other user to me pass; other messages, and my own messages
			// from elsewhere, are ignored.
			if (message == null || message.FromUserId == null || message.FromUserId.intValue() != userId
					|| message.ToUserId == null || message.ToUserId.intValue() != myId) {
				return;
			}
			if (!contains(message)) {
				message.Extend = null;
				messageList.add(message);
				adapter.notifyDataSetChanged();
				scrollToBottom();
			}
			// The dialogue is marked read even for a message already shown, since the user is
			// looking at it.
			DBHelper.getInstance().getDBMessageDialogue().setHasReaded(myId, userId);
			updateResult();
		}
	};

	/** 对话列表: my messages on the right, the other user's on the left. */
	private class SessionAdapter extends BaseAdapter {
		private static final int TYPE_FROM = 0;
		private static final int TYPE_TO = 1;

		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public Message getItem(int position) {
			return messageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			Message item = messageList.get(position);
			return (item.FromUserId != null && item.FromUserId.intValue() == myId) ? TYPE_TO : TYPE_FROM;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are for display only and do not respond to taps or selection.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Message item = messageList.get(position);
			boolean mine = getItemViewType(position) == TYPE_TO;
			ViewHolder holder;
			if (convertView == null) {
				// The layout is chosen by type. With two view types declared, a recycled view
				// always has the same layout as its row, so the cached holder fits.
				convertView = getLayoutInflater().inflate(mine ? R.layout.list_item_session_to : R.layout.list_item_session_from, null);
				holder = new ViewHolder();
				holder.labTime = (TextView) convertView.findViewById(R.id.labTime);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
				holder.labContent = (TextView) convertView.findViewById(R.id.labContent);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.labTime.setText(item.Pubtime == null ? null : StringUtils.formatDateTime(item.Pubtime, "yyyy-MM-dd HH:mm"));
			SmileData.textSmile(holder.labContent, item.Content == null ? "" : item.Content);

			String icon = item.FromUserIcon;
			if (icon == null) {
				// The icon falls back to my ticket's icon for my messages and to the passed
				// ToUserIcon for theirs.
				icon = mine ? (MyApp.getTicket() != null ? MyApp.getTicket().UserIcon : null) : toUserIcon;
			}
			if (icon != null && icon.startsWith("http") && !icon.endsWith(".bmp")) {
				// The old picture is cleared first, so a recycled row never shows another user's
				// icon while the new one loads.
				holder.imgIcon.setImageBitmap(null);
				ImageLoader.getInstance().displayImage(icon, holder.imgIcon, MyApp.userIconOptions, MyApp.imageLoadingListener);
			} else {
				holder.imgIcon.setImageResource(R.drawable.icon_user_default);
			}
			return convertView;
		}

		private class ViewHolder {
			TextView labTime;
			ImageView imgIcon;
			TextView labContent;
		}
	}
}
