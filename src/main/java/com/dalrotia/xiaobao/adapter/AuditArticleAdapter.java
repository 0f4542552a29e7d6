/*
 * Shows a review list of articles in which every row is built fresh from one editor layout. Each
 * row shows either audio or picture content, plus moderation buttons chosen by the user's ticket
 * level. Button clicks go through onClick to one of three request paths: submitAction for votes
 * and reports, submitTag for tags on picture-only articles, and submitManager for delete, top and
 * pass. The historys map is shared between these paths: successful vote, report and tag responses
 * write to it, and getView and refreshItemView read it to disable buttons. Only one manager
 * request is kept at a time; starting a new one or onDestroy cancels it while it is running.
 */
package com.dalrotia.xiaobao.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class AuditArticleAdapter extends ArticleAdapter {
	
	/**
	 * Action codes stored in historys per article: any stored code disables publish and report,
	 * and GOOD or BAD also disables the matching vote button.
	 */
	private static final int ACTION_PUBLISH = 1;
	private static final int ACTION_GOOD = 2;
	private static final int ACTION_BAD = 3;
	private static final int ACTION_REPORT = 4;
	
	/**
	 * Latest manager request, kept so that a new request or onDestroy can cancel it while it runs.
	 */
	private AsyncTaskRequestAPI taskSubmitManager;
	/**
	 * Told OnStart before a manager request is sent, OnFinish when its response arrives (unless
	 * the activity is finishing), and OnSuccess only after a delete succeeds.
	 */
	private MyPostAdapter.OnArticleDelete onArticleDelete;
	/**
	 * Maps article id to action code; entries are added only after a successful vote, report or
	 * tag response and are never removed, so they outlive list refreshes.
	 */
	private Map<Integer,Integer> historys = new HashMap<Integer,Integer>();
	
	public MyPostAdapter.OnArticleDelete getOnArticleDelete() {
		return onArticleDelete;
	}
	public void setOnArticleDelete(MyPostAdapter.OnArticleDelete onArticleDelete) {
		this.onArticleDelete = onArticleDelete;
	}
	
	public AuditArticleAdapter(Activity activity,List<Article> list) {
		super(activity, list);
	}
	
	/**
	 * Every row uses the same layout, so a single view type is reported.
	 */
	@Override
	public int getItemViewType(int position){
		return 0;
	}
	
	@Override
	public int getViewTypeCount(){
		return 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Kept so that refreshItemView can scan the rows currently on screen.
		parentView = parent;
		audioPlayHelper.setParentView(parent);
		
		Article item = list.get(position);
		
		// The passed convertView is ignored and a new row is inflated on every call, so the resets
		// below always work on a fresh row.
		convertView = buildAuditItemHolder();
        AuditItemHolder holder = (AuditItemHolder) convertView.getTag();
		
        // Hides all media parts and clears their tags, so only what the chosen binder turns on
        // ends up visible.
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
        
		// Audio articles bind base fields plus the audio section through a converted holder; all
		// others go through the picture binder.
		if (item.Audio_2 != null){
			bindBaseItemView(item, holder);
			bindAudioItemView(item, convertToAudioItemHolder(holder));
		}else{
			bindPicItemView(item, holder);
		}
        
		// Each button carries its article so onClick can read it from the clicked view;
		// refreshItemView finds rows by the article on btnComment.
		holder.btnDelete.setTag(item);
		holder.btnPublish.setTag(item);
		holder.btnComment.setTag(item);
		holder.btnGood.setTag(item);
		holder.btnBad.setTag(item);
		holder.btnReport.setTag(item);
		
		// Needs a non-null ticket here. Level 11 or more shows delete and publish and hides
		// comment; for example, level 10 gets only comment.
		if (MyApp.getTicket().Level >= 11){
			holder.btnDelete.setVisibility(View.VISIBLE);
			holder.btnPublish.setVisibility(View.VISIBLE);
			holder.btnComment.setVisibility(View.GONE);
		}else{
			holder.btnDelete.setVisibility(View.GONE);
			holder.btnPublish.setVisibility(View.GONE);
			holder.btnComment.setVisibility(View.VISIBLE);
		}
		
		// Buttons are re-enabled first, then disabled from history: ACTION_REPORT disables only
		// publish and report, while ACTION_GOOD also disables good.
		holder.btnGood.setEnabled(true);
		holder.btnBad.setEnabled(true);
		holder.btnPublish.setEnabled(true);
		holder.btnReport.setEnabled(true);
		if (historys.containsKey(item.ArticleId)){
			holder.btnPublish.setEnabled(false);
			holder.btnReport.setEnabled(false);
			switch(historys.get(item.ArticleId)){
			case ACTION_GOOD:
				holder.btnGood.setEnabled(false);
				break;
			case ACTION_BAD:
				holder.btnBad.setEnabled(false);
				break;
			}
		}
		
		return convertView;
	}
	
	/**
	 * Inflates with no parent, fills the shared fields through buildBaseItemHolder, then the
	 * picture, gif and audio views, and routes publish, bad and report clicks to this adapter.
	 */
	protected View buildAuditItemHolder(){
        View convertView = inflater.inflate(R.layout.list_item_editor, null);
        AuditItemHolder holder = new AuditItemHolder();
        buildBaseItemHolder(convertView, holder);
        holder.pnlPic = (RelativeLayout) convertView.findViewById(R.id.pnlPic);
        holder.imgPic = (ImageView) convertView.findViewById(R.id.imgPic);
        holder.imgGif = (ImageView) convertView.findViewById(R.id.imgGif);
        holder.gifView = (GifImageView)convertView.findViewById(R.id.gifView);
        holder.labLengthy = (TextView)convertView.findViewById(R.id.labLengthy);
        holder.audioHolder = new AudioSimpleHolder();
        audioPlayHelper.buildAudioSimpleHolder(convertView, holder.audioHolder);
        
        holder.btnPublish = (Button) convertView.findViewById(R.id.btnPublish);
        holder.btnPublish.setOnClickListener(this);
        holder.btnBad = (Button) convertView.findViewById(R.id.btnBad);
        holder.btnBad.setOnClickListener(this);
        holder.btnReport = (Button) convertView.findViewById(R.id.btnReport);
        holder.btnReport.setOnClickListener(this);
        
        convertView.setTag(holder);
        return convertView;
	}

	/**
	 * Copies only the panel, image and audio views into an AudioItemHolder so bindAudioItemView
	 * fills the same views this row shows.
	 */
	private AudioItemHolder convertToAudioItemHolder(AuditItemHolder holder){
        AudioItemHolder newHolder = new AudioItemHolder();
        newHolder.pnlPic = holder.pnlPic;
        newHolder.imgPic = holder.imgPic;
        newHolder.audioHolder = holder.audioHolder;
        return newHolder;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.btnDelete:
			// The article is read from the clicked button only once delete is confirmed.
			Utility.showConfirmDialog(activity, activity.getString(R.string.news_delete_confirm), new View.OnClickListener(){
				@Override
				public void onClick(View button) {
					Article article = (Article)v.getTag();
					submitManager(article,"delete");
				}
			},null);
			break;

		case R.id.btnPublish:
			{
				Article article = (Article)v.getTag();
				// Picture-only articles (Pic_2 set, Audio_2 null) get the audit tag texts; all
				// others get the fixed publish menu.
				List<String> tags = Arrays.asList(activity.getResources().getStringArray(R.array.ArticlePublish));
				if (article.Pic_2 != null && article.Audio_2 == null){
					tags = Arrays.asList(MyApp.getAuditArticleTagTextArray());
				}
				// Without a ticket or below level 20 the first entry is dropped; for example,
				// [A,B,C] becomes [B,C], and index 0 then means B.
				if (MyApp.getTicket() == null || MyApp.getTicket().Level < 20) {
					List<String> temp = new ArrayList<String>();
					for (int i = 1; i < tags.size(); i++) {
						temp.add(tags.get(i));
					}
					tags = temp;
				}
				final String[] arrTagText = new String[tags.size()];
				for (int i = 0; i < tags.size(); i++) {
					arrTagText[i] = tags.get(i);
				}
				
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
				dlgBuilder.setItems(arrTagText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Article article = (Article)v.getTag();
						// Index 0 means top only for level 20 or more, since only then is the
						// first entry kept. Otherwise picture-only articles send the chosen text
						// as a tag, and the rest are passed.
						if (which == 0 && MyApp.getTicket() != null && MyApp.getTicket().Level >= 20){
							submitManager(article, "top");
						}else if (article.Pic_2 != null && article.Audio_2 == null){
							submitTag(arrTagText[which],article.ArticleId);
						}else{
							submitManager(article, "pass");
						}
					}
				});
				dlgBuilder.create().show();
			}
			break;

		case R.id.btnGood:
			{
				Article article = (Article)v.getTag();
				// The button is disabled before the response arrives. If the request fails,
				// nothing is stored, so the next getView re-enables it.
				if (!historys.containsKey(article.ArticleId)){
					submitAction("good",article.ArticleId);
					v.setEnabled(false);
				}else{
					Utility.showToast(activity.getApplicationContext(), R.string.audit_article_done, Toast.LENGTH_SHORT);
				}
			}
			break;

		case R.id.btnBad:
			{
				Article article = (Article)v.getTag();
				if (!historys.containsKey(article.ArticleId)){
					submitAction("bad",article.ArticleId);
					v.setEnabled(false);
				}else{
					Utility.showToast(activity.getApplicationContext(), R.string.audit_article_done, Toast.LENGTH_SHORT);
				}
			}
			break;
			
		case R.id.btnReport:
			{
				Article article = (Article)v.getTag();
				// The dialog listener reads this field when a reason is picked, not when the
				// dialog opens.
				articleId = article.ArticleId;
				final String[] arrText = MyApp.getAuditArticleReportTextArray();
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
				dlgBuilder.setItems(arrText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String tag = arrText[which];
						// The reason is prefixed and, not being good or bad, goes out as a tag; on
						// success it is recorded as ACTION_REPORT without refreshing the row.
						submitAction("举报:" + tag, articleId);
					}
				});
				dlgBuilder.create().show();
			}
			break;
			
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Each call uses a new untracked task, so onDestroy does not cancel it; good and bad are sent
	 * as "action", and any other text as "tag".
	 */
	private void submitAction(final String tag,final int articleId){
		final AsyncTaskRequestAPI taskSubmitAction = new AsyncTaskRequestAPI(activity.getApplicationContext());

		RequestPacket request = new RequestPacket();
    	request.api = "/?json=gender/audit_article_v2";
    	request.addArgument("articleId", articleId);
    	request.addArgument("deviceId", MyApp.getDeviceId_2());
    	if (MyApp.getTicket() != null){
    		request.addArgument("userId", MyApp.getTicket().UserId);
    	}
    	if ("good".equals(tag) || "bad".equals(tag)){
    		request.addArgument("action", tag);
    	}else{
    		request.addArgument("tag", tag);
    	}

		taskSubmitAction.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {

			@Override
			public void OnPostExecute(ResponsePacket taskResponse) {
				// Responses that arrive after the activity starts finishing are dropped.
				if (activity.isFinishing()) return;
				if (taskResponse.Error != null) {
					// 网络连接失败
					Utility.showToast(activity.getApplicationContext(), taskResponse.Error.Message, Toast.LENGTH_LONG);
				} else if (taskResponse.ResponseHTML.length() > 50) {
					// 网络连接失败
					Utility.showToast(activity.getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
				} else if (taskSubmitAction.isCancelled()) {
					return;
				} else if (taskResponse.Error != null) {
					// 提交失败错误
					Utility.showToast(activity.getApplicationContext(), taskResponse.Error.Message, Toast.LENGTH_LONG);
				}else if ("good".equals(tag) || "bad".equals(tag)){
					historys.put(articleId, "good".equals(tag) ? ACTION_GOOD : ACTION_BAD);
					// Updates the visible row at once; other outcomes change buttons only on the
					// row's next getView.
					refreshItemView(articleId);
				}else{
					historys.put(articleId, ACTION_REPORT);
					Utility.showToast(activity.getApplicationContext(), R.string.alert_action_success, Toast.LENGTH_SHORT);
				}
			}
		});
		taskSubmitAction.executeExt(request);
	}
	
	/**
	 * Same response handling as submitAction; a tag text other than good or bad is stored as
	 * ACTION_REPORT, which disables publish and report on the row's next getView.
	 */
	private void submitTag(final String tag,final int articleId){
		final AsyncTaskRequestAPI taskSubmitTag = new AsyncTaskRequestAPI(activity.getApplicationContext());

		RequestPacket request = new RequestPacket();
    	request.api = "/?json=gender/set_article_tag";
    	request.addArgument("articleId", articleId);
    	if (MyApp.getTicket() != null){
    		request.addArgument("userId", MyApp.getTicket().UserId);
    	}
    	request.addArgument("tag", tag);

		taskSubmitTag.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {

			@Override
			public void OnPostExecute(ResponsePacket taskResponse) {
				if (activity.isFinishing()) return;
				if (taskResponse.Error != null) {
					// 网络连接失败
					Utility.showToast(activity.getApplicationContext(), taskResponse.Error.Message, Toast.LENGTH_LONG);
				} else if (taskResponse.ResponseHTML.length() > 50) {
					// 网络连接失败
					Utility.showToast(activity.getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
				} else if (taskSubmitTag.isCancelled()) {
					return;
				} else if (taskResponse.Error != null) {
					// 提交失败错误
					Utility.showToast(activity.getApplicationContext(), taskResponse.Error.Message, Toast.LENGTH_LONG);
				}else if ("good".equals(tag) || "bad".equals(tag)){
					historys.put(articleId, "good".equals(tag) ? ACTION_GOOD : ACTION_BAD);
					refreshItemView(articleId);
				}else{
					historys.put(articleId, ACTION_REPORT);
					Utility.showToast(activity.getApplicationContext(), R.string.alert_action_success, Toast.LENGTH_SHORT);
				}
			}
		});
		taskSubmitTag.executeExt(request);
	}
	
	/**
	 * Needs a non-null ticket for userId. A running manager request is cancelled before the new
	 * one starts, so only the latest action's response is shown.
	 */
	private void submitManager(final Article article,final String action){
		if (taskSubmitManager != null && taskSubmitManager.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskSubmitManager.cancel(true);
		}
		taskSubmitManager = new AsyncTaskRequestAPI(activity.getApplicationContext());
		if (onArticleDelete != null){
			onArticleDelete.OnStart(article);
		}
		// 构造Request请求包
		RequestPacket request = new RequestPacket();
    	request.api = "/?json=gender/manager_article";
    	request.addArgument("articleId", article.ArticleId);
    	request.addArgument("userId", MyApp.getTicket().UserId);
    	request.addArgument("action", action);
    	
		taskSubmitManager.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (activity.isFinishing()) return;
				// OnFinish fires before the outcome is checked, so the listener hears it on
				// failure too.
				if (onArticleDelete != null){
					onArticleDelete.OnFinish(article);
				}
				if (response.Error != null) {
					// 网络连接失败
					Utility.showToast(activity.getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
				} else if (response.ResponseHTML.length() > 50) {
					// 网络连接失败
					Utility.showToast(activity.getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
				} else if ("delete".equals(action)){
					Utility.showToast(activity.getApplicationContext(), R.string.alert_delete_success, Toast.LENGTH_SHORT);
					if (onArticleDelete != null){
						onArticleDelete.OnSuccess(article);
					}
				}else{
					Utility.showToast(activity.getApplicationContext(), R.string.alert_action_success, Toast.LENGTH_SHORT);
				}
			}
		});
		taskSubmitManager.executeExt(request);
	}
	
	/**
	 * Scans only on-screen rows, skips children without btnComment, and stops at the first row
	 * whose article matches; rows off screen pick up the state in getView.
	 */
	private void refreshItemView(int articleId){
		for (int i = 0;i < parentView.getChildCount();i++){
			View view = parentView.getChildAt(i);
			Button btnComment = (Button) view.findViewById(R.id.btnComment);
			if (btnComment == null) continue;
			Article tag = (Article) btnComment.getTag();
			if (tag.ArticleId.equals(articleId)) {
				Button btnGood = (Button)view.findViewById(R.id.btnGood);
				Button btnBad = (Button)view.findViewById(R.id.btnBad);
				Button btnReport = (Button)view.findViewById(R.id.btnReport);
				Button btnPublish = (Button)view.findViewById(R.id.btnPublish);
				// Applies the same disable rules as getView.
				if (historys.containsKey(articleId)){
					btnReport.setEnabled(false);
					btnPublish.setEnabled(false);
					if (historys.containsKey(articleId)){
						switch(historys.get(articleId)){
						case ACTION_GOOD:{
							btnGood.setEnabled(false);
							break;
						}
						case ACTION_BAD:{
							btnBad.setEnabled(false);
							break;
						}
						}
					}
				}else{
					btnReport.setEnabled(true);
					btnPublish.setEnabled(true);
					btnGood.setEnabled(true);
					btnBad.setEnabled(true);
				}
				return;
			}
		}
	}
	
	/**
	 * Only the manager task is cancelled here; vote, report and tag tasks rely on their
	 * isFinishing check.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (taskSubmitManager != null && taskSubmitManager.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskSubmitManager.cancel(true);
		}
	}
}
