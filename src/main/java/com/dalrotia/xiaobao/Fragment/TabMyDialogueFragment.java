package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.CommentAndFavoriteActivity;
import com.dalrotia.xiaobao.FansManagerActivity;
import com.dalrotia.xiaobao.FansSessionActivity;
import com.dalrotia.xiaobao.FeedbackActivity;
import com.dalrotia.xiaobao.LoginActivity;
import com.dalrotia.xiaobao.MessageActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.Message;
import com.dalrotia.xiaobao.entity.MessageDialogue;
import com.dalrotia.xiaobao.entity.ResponseError;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.sqlite.DBMessageDialogue;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponseHandler;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.trans.ServerException;
import com.dalrotia.xiaobao.trans.TransServer;
import com.dalrotia.xiaobao.util.ApiUtils;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对话列表
 */
public class TabMyDialogueFragment extends Fragment implements View.OnClickListener, FansManagerActivity.OnTabChangeListener {

	private static final int PAGE_SIZE = 20;
	public static final int REQ_CODE_SESSION = 101;
	
	public static final String MESSAGE_RECEIVER_ACTION = "com.dalrotia.xiaobao.message.receiver";
	private static final int LOGIN_ACTIVITY = 1;

	private PullToRefreshListView  pullToRefreshListView;
	private ListView  listView;
	private LinearLayout pnlWaiting;
	private LinearLayout pnlEmpty;
	private LinearLayout pnlOffline;
	private Button btnLogin;
	
	private View headerView;
	private TextView labMessage;
	private RelativeLayout pnlMessage;
	private TextView btnComment;
	private TextView btnFeedBack;
	private TextView btnMessage;
	private View footerWaiting = null;
	private boolean hasMore = true;
	
	private List<MessageDialogue> dialogueList = new ArrayList<MessageDialogue>();
	private MessageDialogueAdapter adapter;
	private AsyncTaskRequestAPI taskRequestUserInfo;
	
	private int userId = 0;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(MyApp.getTicket()!=null){
			userId = MyApp.getTicket().UserId;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tab_my_dialogue,  container, false);
		initView(view);
		showPage();
		return view;
	}
	
	private void initView(View view) {
		pnlWaiting = (LinearLayout) view.findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.VISIBLE);
		
		pnlEmpty = (LinearLayout) view.findViewById(R.id.pnlEmpty);
		
		pnlOffline = (LinearLayout) view.findViewById(R.id.pnlOffline);
		pnlOffline.setVisibility(View.GONE);
		btnLogin = (Button) view.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);

		pnlOffline.setOnClickListener(this);
		
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData(Long.MAX_VALUE, true);
			}
		});
		// Clears any refresh state left over, so the list does not begin in the refreshing state.
		pullToRefreshListView.onRefreshComplete();
		listView = pullToRefreshListView.getRefreshableView();
		listView.setFooterDividersEnabled(true);
		
		footerWaiting = getActivity().getLayoutInflater().inflate(R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);
		listView.addFooterView(footerWaiting);

		headerView = getActivity().getLayoutInflater().inflate(R.layout.layout_message_header, null);
		listView.addHeaderView(headerView);
		bindHeaderView(headerView);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,	int visibleItemCount, int totalItemCount) {
				// The footer being visible doubles as the "load in progress" flag, so a second
				// page request is not started while one is pending.
				if(adapter!=null && hasMore && footerWaiting.getVisibility()==View.GONE
						&& visibleItemCount>=1) {
					
					// Paging fires once four or fewer rows remain below the visible ones (the
					// count includes both headers and the footer), so a fast fling still
					// triggers a load.
					if (firstVisibleItem + visibleItemCount >= totalItemCount - 4) {
						onFooterRefresh(footerWaiting);
					}
				}
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 of the ListView is the pull-to-refresh header and row 1 is the message
				// header, so data rows start at position 2 and item i of the adapter sits at
				// position i+2.
				if(position>1){
					MessageDialogue item = adapter.getItem(position-2);
					if(item!=null){
						Intent intent = new Intent(getActivity(), FansSessionActivity.class);
						intent.putExtra("DialogueId", item.DialogueId);
						intent.putExtra("UserId", item.OppositeId);
						intent.putExtra("ToUserNick", item.OppositeNick);
						intent.putExtra("ToUserIcon", item.OppositeIcon);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, REQ_CODE_SESSION);
					}
				}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				// No position check here, unlike the click handler; getItem returns null for a
				// negative index, so a long press on either header row shows no dialog but is
				// still consumed.
				MessageDialogue item = adapter.getItem(position-2);
				if(item!=null){
					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
					dlgBuilder.setCancelable(true);
					dlgBuilder.setItems(R.array.DialogueRemove, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
			                 if(which==0){ //删除消息
			                	 submitDeleteDialogue(item.DialogueId, item.UserId);
			                 }
						}
					});
	
					AlertDialog dialog = dlgBuilder.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
				
				return true;
			}
		});
	}

	public void bindHeaderView(View view){
		btnComment = (TextView) view.findViewById(R.id.btnComment);
		btnComment.setOnClickListener(this);
		btnFeedBack = (TextView) view.findViewById(R.id.btnFeedBack);
		btnFeedBack.setOnClickListener(this);
		labMessage = (TextView) view.findViewById(R.id.labMessage);
		pnlMessage = (RelativeLayout) view.findViewById(R.id.pnlMessage);
		pnlMessage.setOnClickListener(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Utility.println("TabMyFansFragment.onActivityCreated");
	}
	
	@Override
	public void onTabSelected(int position) {
		Utility.println("onTabSelected:" + position);
	}
	
	private void showPage(){
		if(pnlWaiting!=null) {
			if(adapter!=null){
				pnlWaiting.setVisibility(View.GONE);
				pnlEmpty.setVisibility(View.GONE);
				pullToRefreshListView.setVisibility(View.VISIBLE);
				// Setting the adapter again reattaches the kept list to a new ListView after the
				// view is recreated.
				listView.setAdapter(adapter);
			}else{
				pnlWaiting.setVisibility(View.VISIBLE);
				pullToRefreshListView.setVisibility(View.GONE);
				loadData(Long.MAX_VALUE, false);
			}
		}
	}
	
	public void bindMessage(){
		UserInfo user = MyApp.getTicket();
		if(user.UnreadMessages!=0){
			labMessage.setText(getString(R.string.user_unread_message_list_title, user.UnreadMessages));
		}else{
			labMessage.setText("");
		}
	}
	
	private void updateMessage(){
		if(MyApp.getTicket()!=null){
			requestUserInfo(MyApp.getTicket().UserName, MyApp.getTicket().Platform);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on resume applies only once a first load has created the adapter; before that
		// showPage has already started the load.
		if(adapter!=null){
			loadData(Long.MAX_VALUE, false);
		}
		
		IntentFilter filter = new IntentFilter(MESSAGE_RECEIVER_ACTION);
		// The receiver is registered on every resume but unregistered only when the view is
		// destroyed; unregistering is wrapped in a catch because it throws if the receiver is not
		// registered.
		getActivity().registerReceiver(messageReceiver, filter);
		
		updateMessage();
	}
	
	@Override
	public void onDestroyView() {
		try{
		   getActivity().unregisterReceiver(messageReceiver);
		}catch(Exception ex){
		   ex.printStackTrace();
		}
		super.onDestroyView();
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		if ((taskRequestUserInfo != null && taskRequestUserInfo.getStatus().equals(AsyncTask.Status.RUNNING))) {
			taskRequestUserInfo.cancel(true);
		}
	}

	/**
	 * Every call starts a new task with no check for one already running, so overlapping loads can
	 * each add their pages to the list.
	 */
	private void loadData(long beforeTime, boolean refresh) {
		if(getActivity()!=null) {
			pnlOffline.setVisibility(View.GONE);
			if(adapter==null){
				pnlWaiting.setVisibility(View.VISIBLE);
			}
			pnlEmpty.setVisibility(View.GONE);
			AsyncTaskLoad taskRequestData = new AsyncTaskLoad(beforeTime, refresh);
		    taskRequestData.executeExt();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnMessage:
		case R.id.pnlMessage:
			Intent intent;
			if (MyApp.getTicket() != null) {
				intent = new Intent(getActivity(), MessageActivity.class);
			} else {
				intent = new Intent(getActivity(), LoginActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.btnComment:
			
			if (MyApp.getTicket() == null) {
				// 跳转到登陆页面
				intent = new Intent(getActivity(), LoginActivity.class);
			} else {
				intent = new Intent(getActivity(), CommentAndFavoriteActivity.class);
			}
			getActivity().startActivity(intent);
			break;
		case R.id.btnFeedBack:
			intent = new Intent(getActivity(), FeedbackActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.btnLogin:
			Intent i = new Intent(getActivity(), LoginActivity.class);
			startActivityForResult(i, LOGIN_ACTIVITY);
			break;
		case R.id.pnlEmpty:
		case R.id.pnlOffline:
			pnlWaiting.setVisibility(View.VISIBLE);
			loadData(Long.MAX_VALUE, false);
			break;
		}
	}
	
	private void bindList() {
		// A list size is never negative, so this branch always runs and an empty result still
		// shows the list with only its headers.
		if (dialogueList.size() >=0) {
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}else{
				adapter = new MessageDialogueAdapter(dialogueList);
				listView.setAdapter(adapter);
			}
			pullToRefreshListView.setVisibility(View.VISIBLE);
			pnlEmpty.setVisibility(View.GONE);
		} else {
			pullToRefreshListView.setVisibility(View.GONE);
			pnlEmpty.setVisibility(View.VISIBLE);
		}
	}

	class AsyncTaskLoad extends com.dalrotia.xiaobao.util.AsyncTask<Void, List<MessageDialogue>, Object[]>{

		private long beforeTime;
		private boolean refresh;
		public AsyncTaskLoad(long beforeTime, boolean refresh){
			this.beforeTime = beforeTime;
			this.refresh = refresh;
		}
		
		@Override
		protected void onPostExecute(Object[] data) {
			if(getActivity()!=null && data!=null){

				// hasMore is reset before each result is applied, so a refresh re-enables paging
				// even after an earlier page ended it.
				hasMore = true;
				pnlWaiting.setVisibility(View.GONE);
				pullToRefreshListView.onRefreshComplete();
				footerWaiting.setVisibility(View.GONE);
				
			    @SuppressWarnings("unchecked")
				List<MessageDialogue> result = (List<MessageDialogue>) data[0];
			    String error = (String) data[1];
				
				if (error == null && result != null) {
					// A short page ends paging; with PAGE_SIZE 20, a result of 12 sets hasMore to
					// false, while exactly 20 leaves it true and costs one more, possibly empty,
					// request.
					if(result.size() < PAGE_SIZE){
						hasMore = false;
					}
					// Long.MAX_VALUE means "first page", so only a first-page result replaces the
					// list; any other beforeTime appends to it.
					if (beforeTime >= Long.MAX_VALUE) {
						dialogueList.clear();
					}
					dialogueList.addAll(result);
					bindList();
				} else if(error!=null){
					// Errors are told apart by comparing the message text; only the network error
					// string shows the offline panel, every other error shows the empty panel.
					if(getString(R.string.alert_NetWorkErr).equals(error)){
						pnlOffline.setVisibility(View.VISIBLE);
					}else{
						pnlEmpty.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Utility.println(this + " Canceled");
		}

		
		@Override
		protected Object[] doInBackground(Void... params) {
			
			if(getActivity()!=null) {
				String error = null;
				List<MessageDialogue> result = null;
				DBMessageDialogue db = DBHelper.getInstance().getDBMessageDialogue();
				
				// A pull-to-refresh skips the local cache and always asks the server; other loads
				// use the cache and fall back to the server only when the cache returns nothing.
				if(!refresh){
					if(db!=null) {
						result = db.getList(userId, beforeTime, PAGE_SIZE);
						Log.d("APP", "AsyncTaskLoadFromCache from db beforeTime=" + beforeTime + " result=" + result.size());
					}
				}
				if(result==null || result.size()<=0) {
					RequestPacket packet = new RequestPacket();
					packet.api = "/?json=gender/get_message_dialogue_list";
					packet.addArgument("userId", userId);
					packet.addArgument("beforeTime", beforeTime);
					packet.addArgument("pageSize", PAGE_SIZE);
					
					final ResponsePacket response = new ResponsePacket();
					TransServer server = new TransServer(MyApp.getWebServerHost());
					ApiUtils.packagingArgument(packet);
					server.request(packet, new ResponseHandler() {
						public void onError(Object source, RequestPacket packet, Exception ex) {
							response.Error = new ResponseError();
							// Without an activity, getString cannot be called, so Error stays set
							// with no code or message.
							if(getActivity()!=null) {
								if (ex.getClass().equals(ServerException.class)) {
									response.Error.Code = R.string.alert_ServerErr;
									response.Error.Message = getString(R.string.alert_ServerErr);
								} else {
									response.Error.Code = R.string.alert_NetWorkErr;
									response.Error.Message = getString(R.string.alert_NetWorkErr);
								}
							}
						}

						public void onReceive(Object source, RequestPacket packet, String responseHTML) {
							response.Error = ResponseError.parseJson(responseHTML);
							if (response.Error == null) {
								response.ResponseHTML = responseHTML;
							}
						}
					});
					// The request call returns only after a handler has run, so the response is
					// complete here; if the fragment was detached meanwhile, a null result makes
					// onPostExecute do nothing.
					if(getActivity()==null){
						return null;
					}
					if (response.Error == null) {
						// A reply that is not a JSON object is treated as a network error instead
						// of being parsed.
						if (response.ResponseHTML.startsWith("{")) {
							JSONObject obj;
							try {
								obj = new JSONObject(response.ResponseHTML);
								// The server "count" is compared with the list size before this
								// page is added, so it only stops paging when earlier pages
								// already covered the total; onPostExecute also sets hasMore from
								// the page size.
								if (!obj.isNull("count") && dialogueList.size() >= obj.getInt("count")) {
									hasMore = false;
								}
								if (!obj.isNull("result")) {
									JSONArray jsonArray = obj.getJSONArray("result");
									result = MessageDialogue.parseJsonArray(jsonArray);
									if(result!=null ){
										// Server pages are written back to the cache so the next
										// non-refresh load for the same range can be served from
										// it.
										db.saveList(result);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							error = getString(R.string.alert_NetWorkErr);
						}
					} else {
						error = response.Error.Message;
					}
				}
				return new Object[] { result, error };
			}
			return null;
		}
	}

	
	protected class MessageDialogueAdapter extends BaseAdapter implements View.OnClickListener {

		protected Drawable iconUser = null;
		private boolean nightTheme = false;
		private LayoutInflater inflater = getActivity().getLayoutInflater();
		private List<MessageDialogue> list;

		public MessageDialogueAdapter(List<MessageDialogue> list) {
			this.list = list;
			iconUser = getResources().getDrawable(R.drawable.icon_user_default);
			nightTheme = MyApp.isNightMode();
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public MessageDialogue getItem(int position) {
			return position >= list.size() || position < 0 ? null : list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void clear(){
			list.clear();
		}
		
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

		    MessageDialogue item = list.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_dialogue, null);
				holder = new ViewHolder();
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
				holder.imgPoint = (ImageView) convertView.findViewById(R.id.imgPoint);
				holder.labName = (TextView) convertView.findViewById(R.id.labName);
				holder.labContent = (TextView) convertView.findViewById(R.id.labContent);
				holder.labTime = (TextView) convertView.findViewById(R.id.labTime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Only http(s) icons that are not .bmp are fetched; anything else shows the default
			// icon. The image is cleared first so a recycled row does not show the previous user's
			// icon while loading.
			if (item.OppositeIcon != null && item.OppositeIcon.startsWith("http") && !item.OppositeIcon.endsWith(".bmp")){
				holder.imgIcon.setImageBitmap(null);
				ImageLoader.getInstance().displayImage(item.OppositeIcon, holder.imgIcon, MyApp.userIconOptions, MyApp.imageLoadingListener);
			}else{
				holder.imgIcon.setImageDrawable(iconUser);
			}
			
			if(item.IsReaded){
				holder.imgPoint.setVisibility(View.GONE);
			}else{
				holder.imgPoint.setVisibility(View.VISIBLE);
			}

			holder.labName.setText(item.OppositeNick);
			holder.labContent.setText(item.Content);
			
			// The last message is tinted green when the current user sent it; other senders get
			// grey, dimmed in night mode.
			if(item.LastUserId.equals(userId)) {
				holder.labContent.setTextColor(Color.argb(255, 84, 195, 68));
			}else{
				if(nightTheme){
					holder.labContent.setTextColor(Color.argb(96, 255, 255, 255));
				}else{
					holder.labContent.setTextColor(Color.rgb(153, 153, 153));
				}
			}
			holder.labTime.setText(formatSmartDateTime(item.LastTime, "M月d日"));
			
			return convertView;
		}
		
		private String formatSmartDateTime(Date date, String defaultFormat){
			String result="" ;
			
			if(date==null){
				// A null date yields null, so the time label shows empty.
				result = null;
			}else{
				// Elapsed whole minutes: 0 to 9 show as just now, 10 to 59 as "N minutes ago";
				// older times fall through to the day-based checks below.
				long minutes = (System.currentTimeMillis() - date.getTime()) / (1000*60);
				if(minutes<=59){
					if (minutes<=9) {
						result = "刚刚";
					} else {
						result = minutes + "分钟前";
					}
				}else{
					Date nowTime = new Date();
					// Midnight today is built by formatting now with a zeroed time and parsing it
					// back, in the device's local zone.
					Date todayBeginTime = StringUtils.parseDate(StringUtils.formatDateTime(nowTime,"yyyy-MM-dd 00:00:00"));
					if(date.getTime() > todayBeginTime.getTime()){
						result = StringUtils.formatDateTime(date,"HH:mm");
					}else{
						// Midnight yesterday is taken from a moment exactly 24 hours earlier, so a
						// message from yesterday evening shows as yesterday with its time of day.
						Date yesterdayBeginTime = StringUtils.parseDate(StringUtils.formatDateTime(new Date(nowTime.getTime()-24*60*60*1000),"yyyy-MM-dd 00:00:00"));
						if(date.getTime() > yesterdayBeginTime.getTime()){
							result = StringUtils.formatDateTime(date, "昨天 HH:mm");
						}else{
							result = StringUtils.formatDateTime(date, defaultFormat);
						}
					}
				}
			}
				
			return result;
		}

		@Override
		public void onClick(View v) {
				
		}
	
		private class ViewHolder {
			ImageView imgIcon;
			ImageView imgPoint;
			TextView labName;
			TextView labContent;
			TextView labTime;
		}

		/**
		 * One holder field is shared by every row; getView assigns it before each use, so it holds
		 * no state between calls.
		 */
		ViewHolder holder = null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   switch(requestCode){
	   case LOGIN_ACTIVITY:
		   UserInfo user = MyApp.getTicket();
		   if (user != null) {
			   userId = user.UserId;
			   pnlWaiting.setVisibility(View.VISIBLE);
			   loadData(Long.MAX_VALUE, false);
		   }
		   break;
	   case REQ_CODE_SESSION:
		   Activity activity = getActivity();
		   if(resultCode == activity.RESULT_OK){
			 Message item = (Message) data.getSerializableExtra("Message");
			 if(item!=null){
				 for(int i=0; i< dialogueList.size(); i++){
					 MessageDialogue dialogue = dialogueList.get(i);
					 Utility.println("dialogue.OppositeId=:"+dialogue.OppositeId + ",item.ToUserId=" + item.ToUserId + ",dialogue.DialogueId=" + dialogue.DialogueId + ",item.DialogueId=" + item.DialogueId);
					 // Either match is enough: a session started from a dialogue carries its
					 // DialogueId, while a new message may only match by the other user's id. Only
					 // the first matching dialogue is updated.
					 if(dialogue.OppositeId.equals(item.ToUserId) || dialogue.DialogueId.equals(item.DialogueId)){
						 dialogue.Content = item.Content;
						 dialogue.LastTime = item.Pubtime;
						 dialogue.LastUserId = item.FromUserId;
						 // The user has just been in this session, so its unread dot is cleared
						 // locally without reloading.
						 dialogue.IsReaded = true;
						 adapter.notifyDataSetChanged();
						 break;
					 }
				 }
			 }
		   }
		   break;
	   }
	};
	
	protected void onFooterRefresh(View view) {
		if(adapter!=null && adapter.getCount() > 0 && hasMore){ //没有更多的时候，则不刷新；
			view.setVisibility(View.VISIBLE);
			// The next page is keyed by the LastTime of the last loaded dialogue, so the server
			// and cache must return dialogues ordered by LastTime descending; the method assumes
			// LastTime is never null.
			long beforeTime = adapter.getItem(adapter.getCount() - 1).LastTime.getTime();
			loadData(beforeTime, false);
		}
	}
	
	private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent!=null){
				loadData(Long.MAX_VALUE, false);
			}
		}
	};
	
	private void submitDeleteDialogue(final int dialogueId, int oppositeId) {
		if (getActivity() instanceof FansManagerActivity) {
			((FansManagerActivity) getActivity()).setHeaderWaiting(true);
		}
		
		AsyncTaskRequestAPI taskSubmit = new AsyncTaskRequestAPI(getActivity().getApplicationContext());
		RequestPacket packet = new RequestPacket();
		packet.api = "/?json=gender/delete_message_dialogue";
		packet.addArgument("dialogueId", dialogueId);
		packet.addArgument("userId", oppositeId);
		
		taskSubmit.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (getActivity() != null) {
					if (getActivity() instanceof FansManagerActivity) {
						((FansManagerActivity) getActivity()).setHeaderWaiting(false);
					}
					if (response.Error != null) {
						Utility.showToast(getActivity().getApplicationContext(),response.Error.Message, Toast.LENGTH_LONG);
					} else {
						// Any success reply of 50 characters or more is treated as a failure; a
						// shorter reply removes the dialogue both from the list and from the local
						// cache.
						if (response.ResponseHTML.length() < 50) {
							for (int i = 0; i < dialogueList.size(); i++) {
								if (dialogueList.get(i).DialogueId.equals(dialogueId)) {
									dialogueList.remove(i);
									adapter.notifyDataSetChanged();
									break;
								}
							}
							DBMessageDialogue db = DBHelper.getInstance().getDBMessageDialogue();
							db.delete(dialogueId);
						} else {
							Utility.showToast(getActivity().getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
		taskSubmit.executeExt(packet);
	}
	
	public void requestUserInfo(String userName, String platform) {

		// Only one user-info request is kept; a running one is cancelled so an older reply cannot
		// overwrite a newer ticket.
		if ((taskRequestUserInfo != null && taskRequestUserInfo.getStatus().equals(AsyncTask.Status.RUNNING))) {
			taskRequestUserInfo.cancel(true);
		}
		
		taskRequestUserInfo = new AsyncTaskRequestAPI(getActivity().getApplicationContext());
		RequestPacket packet = new RequestPacket();
		packet.api = "/?json=gender/get_user_info";
		packet.addArgument("userName", userName);
		packet.addArgument("platform", platform);
		
		taskRequestUserInfo.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			public void OnPostExecute(ResponsePacket response) {
				// The result is used only while the fragment is visible, because bindMessage
				// writes into the header views.
				if(isVisible()){ //如果绑定好当前的frament, 否则也就没有必要了。
					if (response.Error == null) {
						if(response.ResponseHTML.startsWith("{")){
							UserInfo user = UserInfo.parseJson(response.ResponseHTML);
							// Missing fields get defaults before the user is stored as the app
							// ticket; the UserId is the one of the ticket the request was made for.
							if (user.UserId == null) {
								user.UserId = MyApp.getTicket().UserId;
							}
							if (user.Platform == null || user.Platform.length() <= 0) {
								user.Platform = "qq";
							}
							MyApp.setTicket(user);
							bindMessage();
						}
					}
				}
			}
			});
		taskRequestUserInfo.execute(packet);
	}
}
