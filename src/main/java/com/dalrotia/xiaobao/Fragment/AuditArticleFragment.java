/*
 * Shows one article as a fixed list header with its comments paged beneath it in a pull-to-refresh
 * list, and reloads the comments when the hosting activity reports a new comment. onAttach
 * registers the listener and creates the audio helper. onCreate reads the article and works out
 * the picture width. onCreateView then builds the list, header and footer, and onActivityCreated
 * asks for the first page. Each loadData response fills the shared commentList and passes it to
 * bindList, which creates or updates the adapter. Scrolling near the end calls onFooterRefresh,
 * which asks for the next page starting from the last comment's publish time.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.dalrotia.xiaobao.ArticleBrowerActivity;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.AuditArticleActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.PhotoBrowerActivity;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.SubjectArticleActivity;
import com.dalrotia.xiaobao.UserShowActivity;
import com.dalrotia.xiaobao.adapter.ArticleAdapter;
import com.dalrotia.xiaobao.adapter.AudioItemHolder;
import com.dalrotia.xiaobao.adapter.AudioPlayHelper;
import com.dalrotia.xiaobao.adapter.AudioSimpleHolder;
import com.dalrotia.xiaobao.adapter.CommentAdapter;
import com.dalrotia.xiaobao.adapter.FullItemHolder;
import com.dalrotia.xiaobao.adapter.PicItemHolder;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.Comment;
import com.dalrotia.xiaobao.entity.VipLevel;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;
import com.dalrotia.xiaobao.view.ProgressWheel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class AuditArticleFragment extends Fragment implements View.OnClickListener,AuditArticleActivity.OnCommentListener  {
	private Article article;
	/**
	 * Usable picture width in pixels: the screen width minus 32dp of side margins, used to scale
	 * picture heights in bindPicItemView.
	 */
	private int imgWidth;
	private static final int PAGE_SIZE=10;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	
	private View pnlHeader=null;
	private View footerWaiting=null;
	
	private CommentAdapter adapter;
	private List<Comment> commentList;
	private DisplayImageOptions options;
	private ImageLoader imageLoader=ImageLoader.getInstance();
    private AsyncTaskRequestAPI taskRequestComments;
	/**
	 * Set to false once a response is an error, is not JSON, or returns fewer than PAGE_SIZE
	 * comments; while false, scrolling loads no more pages.
	 */
	private boolean hasMore=true;
	/**
	 * The comment total reported by the server, and how many pinned top comments head the list;
	 * both are passed to the adapter.
	 */
	private int count,hots;
	protected AudioPlayHelper audioPlayHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    if (getArguments() != null) {
	    	article = (Article)getArguments().getSerializable("Article");
	    }
		imgWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth() - Utility.dip2px(getActivity(), 32);  

		// Images are cached on disk only, not in memory, are shown unscaled and fade in over 500
		// ms.
		options=new DisplayImageOptions.Builder()
		.cacheInMemory(false)
		.cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.ARGB_8888)
        .imageScaleType(ImageScaleType.NONE)
        .resetViewBeforeLoading(false)
        .considerExifParams(false)
        .displayer(new FadeInBitmapDisplayer(500))
		.build();		
	}
    
    @Override
    public void onAttach(Activity activity) {
        // Registering here lets the activity call OnCommentCreated, which reloads the first page
        // after a comment is posted.
        if (activity instanceof AuditArticleActivity) ((AuditArticleActivity) activity).setOnCommentListener(this);
        Utility.println("AuditArticleFrament.onAttach:"+activity);
		// Created before onCreateView, because initView and buildHeaderHolder both use the helper
		// and would fail if it were still null.
		audioPlayHelper = new AudioPlayHelper(activity);

        super.onAttach(activity);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_item_audit, container, false);
		initView(view);
		return view;
    }
    
    private void initView(View view){
    	pullToRefreshListView =(PullToRefreshListView)view.findViewById(R.id.main_refresh_list);
    	// The list stays hidden until bindList receives the first comment data.
    	pullToRefreshListView.setVisibility(View.GONE);
    	pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
		    @Override
		    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		    	// Same as refreshView: a start time in the future with refresh true, so the
		    	// request has no startTime and the first page is rebuilt.
		    	loadData(System.currentTimeMillis()+172800000L,true);
		    }
		});
    	pullToRefreshListView.onRefreshComplete();
    	listView=pullToRefreshListView.getRefreshableView();
    	
    	// The article is a header view, so it scrolls with the comments and shifts adapter
    	// positions by one.
    	pnlHeader=LayoutInflater.from(this.getActivity()).inflate(R.layout.list_item,null);
		listView.addHeaderView(pnlHeader);
		bindHeader();

		audioPlayHelper.setParentView(listView);

		footerWaiting = getActivity().getLayoutInflater().inflate(R.layout.list_item_refresh_footer, null);		
		footerWaiting.setVisibility(View.GONE);
		listView.addFooterView(footerWaiting);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
						
			}
	
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// Loads the next page only when an adapter exists, more pages remain, and no page
				// load is already showing the footer, so one scroll burst does not start
				// overlapping loads.
				if(adapter!=null&&hasMore&&footerWaiting.getVisibility()==View.GONE){

					if(visibleItemCount>=1){
						int lastItemPosition= firstVisibleItem + visibleItemCount;
						// Triggers within four rows of the end. For example, 14 rows with first
						// visible 6 and 5 visible gives 11, and 11 >= 10 starts a load.
						if(lastItemPosition>=totalItemCount-4){				
							onFooterRefresh(footerWaiting);
						}
					}
				}
			}
	
		});    	
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The first comment load happens here, after initView has built the list, footer and
		// header.
		refreshView();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
    public void OnCommentCreated() {
		Utility.println("AuditArticleFrament.OnCommentCreated");
		refreshView();
	}
    
    private void refreshView(){
    	// start two days ahead so the first page holds the newest comments
    	this.loadData(System.currentTimeMillis()+172800000L,true);
    }
    
    private void bindHeader(){
		// 隐藏底部栏
		View pnlButtomBar = this.pnlHeader.findViewById(R.id.pnlButtomBar);
		// Two panels with similar ids: pnlButtomBar is hidden and pnlBottomBar is shown in this
		// header.
		pnlButtomBar.setVisibility(View.GONE);
		View pnlBottomBar = this.pnlHeader.findViewById(R.id.pnlBottomBar);
		pnlBottomBar.setVisibility(View.VISIBLE);

    	// The holder's views belong to the single header view, so every setting below changes the
    	// header directly.
    	FullItemHolder holder=buildHeaderHolder();
		setContent(holder.labContent,article);
    	if(this.article.UserIcon!=null&&this.article.UserIcon.startsWith("http")){
    		holder.imgIcon.setImageDrawable(null);
    		this.imageLoader.displayImage(this.article.UserIcon,holder.imgIcon,options,MyApp.imageLoadingListener);
    	}else{
    		holder.imgIcon.setImageResource(R.drawable.icon_user_default);
    	}
    	holder.imgIcon.setClickable(true);
    	// The user id stored as the tag is read back in onClick, which opens the user page only
    	// when it is a positive Integer.
    	holder.imgIcon.setTag(this.article.UserId);
    	holder.imgIcon.setOnClickListener(this);
    	if(this.article.UserNick!=null){
    		holder.labName.setText(this.article.UserNick);
    	}else{
    		// With no nickname, the name is built from a string resource and the article id.
    		holder.labName.setText(this.getString(R.string.news_comment_anonymity,this.article.ArticleId));
    	}
    	// A nonzero IsVip shows the level icon and a red name, and IsVip 2 also shows the yearly
    	// badge. Otherwise both badges are hidden and the name is half-transparent white in night
    	// mode or black in day mode.
    	if(article.IsVip!=0){
    		holder.imgVipLevel.setImageResource(VipLevel.getVipIcon(article.VipPoint));
        	holder.imgVipLevel.setVisibility(View.VISIBLE);
        	holder.labName.setTextColor(Color.RED);
        	if(article.IsVip==2){
        		holder.imgVipLevelYear.setVisibility(View.VISIBLE);
        		holder.imgVipLevelYear.setImageResource(R.drawable.icon_vip_year);
        	}else{
        		holder.imgVipLevelYear.setVisibility(View.GONE);
        	}
    	}else{
        	holder.imgVipLevel.setVisibility(View.GONE);
        	holder.imgVipLevelYear.setVisibility(View.GONE);
        	
        	if(MyApp.isNightMode()){
            	holder.labName.setTextColor(Color.argb(128, 255, 255, 255));
        	}else{
            	holder.labName.setTextColor(Color.BLACK);
        	}
    	}
    	
		// A level is shown only for a positive user id, so anonymous or missing ids hide it.
		if(this.article.UserId!=null&&this.article.UserId>0){
			ArticleAdapter.setLevel(holder.labLevel, this.article.UserLevel,this.article.UserId);
		}else{
	    	holder.labLevel.setVisibility(View.GONE);
		}
    	holder.labDate.setText(StringUtils.formatDateTime(this.article.Pubtime,"yyyy-MM-dd HH:mm"));
    	
    	holder.pnlBody.setOnClickListener(this);
    	holder.pnlBody.setTag(this.article);
 	
		// Picture, GIF and audio views are reset to hidden with cleared tags first, so the audio
		// or picture binder below only turns on what applies.
		holder.pnlPic.setVisibility(View.GONE);
		holder.gifView.setVisibility(View.GONE);
		holder.imgGif.setVisibility(View.GONE);
		holder.imgGif.setTag(null);
		holder.imgPic.setTag(null);

		//声音
		holder.audioHolder.labDuration.setVisibility(View.GONE);
		holder.audioHolder.labPlays.setVisibility(View.GONE);	
		holder.audioHolder.btnPlay.setVisibility(View.GONE);
		holder.audioHolder.btnPause.setVisibility(View.GONE);
		holder.audioHolder.progPlaying.setVisibility(View.GONE);
		holder.audioHolder.pnlPrePlay.setVisibility(View.GONE);
		
		holder.audioHolder.btnPlay.setTag(null);
		holder.audioHolder.btnPause.setTag(null);
		// An article with audio uses the audio layout, with its picture as a cover. Otherwise the
		// plain picture binder is used.
		if(this.article.Audio_2!=null){
			bindAudioItemView(article,convertToAudioItemHolder(holder));
		}else{
			bindPicItemView(article,holder); 
		}		
    }
    
	protected void setContent(TextView labContent, Article item) {
		String content=item.Content;
		// Falls back to the title when the content is null or empty. If both are empty, the label
		// is cleared and hidden.
		if(content==null||content.length()<=0){
			content=item.Title;
		}
		if(content!=null&&content.length()>0){
			if(item.Subject!=null&&item.Subject.length()>0){
				// The subject is wrapped in # marks before the text. For subject "abc" the prefix
				// "#abc#" is 5 characters, which matches the span end Subject.length()+2.
				SpannableString ssSubject = new SpannableString("#"+item.Subject+"#"+content);
				ssSubject.setSpan(new ClickableSpan() {
					@Override
					public void updateDrawState(TextPaint ds) {
						ds.setColor(AuditArticleFragment.this.getResources().getColor(R.color.red));
						ds.setUnderlineText(false);
					}

					@Override
					public void onClick(View v) {
						Utility.println("ClickableSpan.onClick");
						// The view's tag is the Article set on the label below, so the click opens
						// the subject list for that article's subject.
						Article article = (Article) v.getTag();
						Intent intent = new Intent(AuditArticleFragment.this.getActivity(),SubjectArticleActivity.class);
						intent.putExtra("Subject", article.Subject);
						AuditArticleFragment.this.startActivity(intent);
					}
				}, 0, item.Subject.length()+2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				labContent.setText(ssSubject);
				// LinkMovementMethod is needed for the ClickableSpan to receive touches.
				labContent.setMovementMethod(LinkMovementMethod.getInstance());
			}else{
				labContent.setText(content);
			}
			labContent.setTag(item);
			labContent.setVisibility(View.VISIBLE);
		}else{
			labContent.setText(null);
			labContent.setVisibility(View.GONE);
		}
	}
    
	/**
	 * Looks up the header's child views once. The audio holder is filled by the audio helper, and
	 * the delete button is wired only if the layout has one.
	 */
	protected FullItemHolder buildHeaderHolder() {
		View view=pnlHeader;
		FullItemHolder holder=new FullItemHolder();
		holder.imgIcon=(ImageView)view.findViewById(R.id.imgIcon);
		holder.labName=(TextView)view.findViewById(R.id.labName);
		holder.labLevel=(ImageView)view.findViewById(R.id.labLevel);
		holder.labDate=(TextView)view.findViewById(R.id.labDate);
		holder.pnlBody=(RelativeLayout)view.findViewById(R.id.pnlBody);
		holder.labContent=(TextView)view.findViewById(R.id.labContent);
		holder.pnlPic=(RelativeLayout)view.findViewById(R.id.pnlPic);
		holder.imgPic=(ImageView)view.findViewById(R.id.imgPic);
		holder.imgGif=(ImageView)view.findViewById(R.id.imgGif);
		holder.imgVipLevel=(ImageView)view.findViewById(R.id.imgVipLevel);
		holder.imgVipLevelYear=(ImageView)view.findViewById(R.id.imgVipLevelYear);
		holder.gifView=(GifImageView)view.findViewById(R.id.gifView);
		holder.labLengthy=(TextView)view.findViewById(R.id.labLengthy);
		
		holder.audioHolder=new AudioSimpleHolder();
		this.audioPlayHelper.buildAudioSimpleHolder(view,holder.audioHolder);
		holder.btnDelete = (Button) view.findViewById(R.id.btnDelete);
		if(holder.btnDelete != null){
			holder.btnDelete.setOnClickListener(this);
		}
		return holder;
	}
	
	/**
	 * Copies references, not views, so binding the new holder still changes the header's own
	 * picture and audio views.
	 */
	private AudioItemHolder convertToAudioItemHolder(FullItemHolder holder) {
		AudioItemHolder newHolder=new AudioItemHolder();
		newHolder.pnlPic=holder.pnlPic;
		newHolder.imgPic=holder.imgPic;
		newHolder.audioHolder=holder.audioHolder;
		return newHolder;
	}

	protected void bindPicItemView(Article item, PicItemHolder holder) {
		// Only http URLs that do not end in .bmp are shown; any other picture hides the picture
		// panel.
		if(item.Pic_2!=null&&item.Pic_2.Url!=null&&item.Pic_2.Url.startsWith("http")&&!item.Pic_2.Url.endsWith(".bmp")){
			holder.pnlPic.setVisibility(View.VISIBLE);
			
			// With a GIF URL, the URL is stored in the imgGif and gifView tags and imgPic becomes
			// clickable, so onClick can find the GIF or open the photo viewer later.
			if(item.Pic_2.Gif!=null&&item.Pic_2.Gif.startsWith("http")){
				holder.imgGif.setVisibility(View.GONE);
				holder.imgGif.setTag(item.Pic_2.Gif);
				holder.imgPic.setClickable(true);
				holder.imgPic.setOnClickListener(this);
				holder.imgPic.setTag(item);

				holder.gifView.setClickable(true);
				holder.gifView.setOnClickListener(this);
				holder.gifView.setTag(item.Pic_2.Gif);
			}else{
				holder.gifView.setVisibility(View.GONE);
				holder.imgGif.setVisibility(View.GONE);
				holder.imgGif.setTag(null);
				holder.imgPic.setTag(null);
				holder.imgPic.setClickable(false);

				holder.gifView.setTag(null);
			}
			// Keeps the picture's aspect ratio at the fixed width. For example, a 1048 px width
			// and an 800x600 picture give 1048*600/800 = 786 px.
			int height = (int) ((float) imgWidth * item.Pic_2.Height/ item.Pic_2.Width);      
			holder.gifView.getLayoutParams().height = height;
			// Any GIF already in the view is stopped and its memory recycled before the still
			// picture is loaded.
			holder.gifView.setVisibility(View.GONE);
			if(holder.gifView.getDrawable()!=null){
		        GifDrawable gifDrawable = (GifDrawable)holder.gifView.getDrawable();
		        gifDrawable.stop();
		        gifDrawable.recycle();
			}
			
			holder.imgPic.setScaleType(ImageView.ScaleType.FIT_XY);  
			holder.imgPic.getLayoutParams().height = height;  
			holder.imgPic.setImageBitmap(null);
			imageLoader.displayImage(MyApp.getFinalPicUrl(item.Pic_2.Url),holder.imgPic,options,ArticleAdapter.imageLoadingListener,new ImageLoadingProgressListener(){
				@Override
				public void onProgressUpdate(String imageUri, View view,
						int current, int total) {
					if(view!=null){
						ProgressWheel progressBar =(ProgressWheel)((ViewGroup)view.getParent()).findViewById(R.id.progressBar);
						if(progressBar!=null){
							// Maps download progress onto a 0 to 360 wheel. For example, 512 of
							// 1024 bytes gives 180.
							progressBar.setProgress(Math.round(360f*current/total));
						}
					}
				}
			});
		}else{
			holder.pnlPic.setVisibility(View.GONE);
		}
		if(holder.labLengthy!=null){
			// A WapUrl marks a long article, and the label shows its picture count.
			if(item.WapUrl!=null){
				holder.labLengthy.setVisibility(View.VISIBLE);
				holder.labLengthy.setText(getString(R.string.news_pic_lengthy,item.PicCount));
			}else{
				holder.labLengthy.setVisibility(View.GONE);
			}
		}
	}

	protected void bindAudioItemView(Article item, AudioItemHolder holder) {
		holder.pnlPic.setVisibility(View.VISIBLE);
		// Uses the helper's default cover unless the article has a usable http, non-.bmp picture.
		// The cover is then center-cropped to a fixed 200dp height rather than scaled to the
		// width.
		String picUrl=audioPlayHelper.audioDefaultPic;
		if(item.Pic_2!=null&&item.Pic_2.Url!=null&&item.Pic_2.Url.startsWith("http")&&!item.Pic_2.Url.endsWith(".bmp")){
			picUrl=item.Pic_2.Url;
		}
		holder.imgPic.setScaleType(ImageView.ScaleType.CENTER_CROP);  
		holder.imgPic.getLayoutParams().height = Utility.dip2px(getActivity(),200);  
		holder.imgPic.setImageBitmap(null);
		imageLoader.displayImage(MyApp.getFinalPicUrl(picUrl),holder.imgPic,options,ArticleAdapter.imageLoadingListener,new ImageLoadingProgressListener(){
			@Override
			public void onProgressUpdate(String imageUri, View view,int current, int total) {
				if(view!=null){
					ProgressWheel progressBar =(ProgressWheel)((ViewGroup)view.getParent()).findViewById(R.id.progressBar);
					if(progressBar!=null){
						progressBar.setProgress(Math.round(360f*current/total));
					}
				}
			}
		});
		audioPlayHelper.bindView(item,audioPlayHelper.converToSimpleHolder(holder));
	}

	protected void onFooterRefresh(View view) {
		if(adapter!=null&&adapter.getCount()>0&&hasMore){
    		// The future default is used only if the list is empty. Normally the next page starts
    		// at the last loaded comment's publish time.
    		long lastTime=System.currentTimeMillis()+172800000L;
    		if(commentList.size()>0){
    			lastTime=commentList.get(commentList.size()-1).Pubtime.getTime();
    			Utility.println("lastComment:"+commentList.get(commentList.size()-1));
    		}
			// Showing the footer also works as the busy flag checked by the scroll listener and
			// bindList.
			footerWaiting.setVisibility(View.VISIBLE);
			loadData(lastTime,false);
		}
	}

	private void loadData(final long start,final boolean refresh) {
        // Cancels an earlier request that is still running before starting a new one.
        if (this.taskRequestComments != null&&this.taskRequestComments.getStatus().equals(AsyncTask.Status.RUNNING)) this.taskRequestComments.cancel(true);
		this.taskRequestComments =new AsyncTaskRequestAPI(this.getActivity().getApplicationContext());
		
		RequestPacket request=new RequestPacket();
		request.api="/?json=gender/comment_list_v2";
		request.addArgument("fields", "ArticleId,UserId,UserNick,UserIcon,Pubtime,Comment");
		request.addArgument("articleId", this.article.ArticleId);
		request.addArgument("pageSize", PAGE_SIZE);
		// Only paging requests send startTime; a refresh omits it and asks for the first page.
		if(!refresh){
			request.addArgument("startTime", start);
		}
		this.taskRequestComments.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
	        public void OnPostExecute (ResponsePacket response) {
				// The response can arrive after the fragment has left its activity; then it is
				// ignored.
				if(AuditArticleFragment.this.getActivity()!=null){
					// Reset on every response and cleared again below on an error, a non-JSON
					// body, or a short page.
					hasMore=true;
				    pullToRefreshListView.onRefreshComplete();
					footerWaiting.setVisibility(View.GONE);		
					
					if(response.Error!=null){
						hasMore=false;
						Utility.showToast(AuditArticleFragment.this.getActivity().getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
					}else{
						if(!response.ResponseHTML.startsWith("{")){
							Utility.showToast(AuditArticleFragment.this.getActivity().getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
							hasMore=false;
						}else{
							try {
								JSONObject obj = new JSONObject(response.ResponseHTML);
								List<Comment> topComments=null;
								if(!obj.isNull("ontop")){
									topComments=Comment.parseCommentJsonArray(obj.getJSONArray("ontop"));
								}
								if(!obj.isNull("result")){
									List<Comment> comments=Comment.parseCommentJsonArray(obj.getJSONArray("result"));
									if(comments!=null){
										// The list is created on the first success and cleared on
										// a refresh, so paging appends to what is already shown.
										if(commentList==null){
											commentList=new ArrayList<Comment>();
										}else if(refresh){
											commentList.clear();
										}
										// Pinned comments, when present, are added before the
										// regular ones, and their number is kept in hots.
										if(topComments!=null&&topComments.size()>0){
											commentList.addAll(topComments);
											hots=topComments.size();
										}
										commentList.addAll(comments);
										count=obj.getInt("count");
										// The page counts as first when the start time is in the
										// future, which is the case for refresh calls, so bindList
										// builds a new adapter.
										bindList(count,hots,start<=System.currentTimeMillis()?false:true);
										// A page shorter than PAGE_SIZE ends paging. For example,
										// 7 comments is fewer than 10, so no further page is
										// requested.
										if(comments.size()<PAGE_SIZE)hasMore=false;
									}
								}
							}catch(JSONException e){	e.printStackTrace();}
						}
					}
				}
			}
		});
		this.taskRequestComments.executeExt(request);
	}
    private void bindList(int total,int hots,boolean firstPage){
    	if(commentList!=null){
    		pullToRefreshListView.setVisibility(View.VISIBLE);
	    	// With no comments, a blank Comment dated two days ahead is added so the adapter still
	    	// has a row.
	    	if(commentList.size()<=0){
	    		Comment comment=new Comment();
	    		comment.Pubtime=new Date(System.currentTimeMillis()+172800000L);
	    		this.commentList.add(comment);
	    	}
	        // The first page gets a new adapter on the same list. Later pages only update the
	        // totals and notify the existing adapter.
	        if(adapter==null||firstPage){
		        adapter=new CommentAdapter(this.getActivity(),this.article,this.commentList);
		        adapter.setTotal(total);
		        adapter.setHots(hots);
		        listView.setAdapter(adapter);
	        }else{
	        	adapter.setTotal(total);
		        adapter.setHots(hots);
		        adapter.notifyDataSetChanged();
		        if(hasMore&&footerWaiting.getVisibility()==View.GONE){
			        // If the new rows still leave the view within the last two positions, the next
			        // page is requested at once, because no scroll event may follow.
			        if(listView.getLastVisiblePosition()>1&&listView.getLastVisiblePosition()>=listView.getCount()-2){
			        	onFooterRefresh(footerWaiting);
			        }
		        }
	        }
    	}
    }
    
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
		case R.id.pnlBody:
			// Replaces the article field with the tag. For the header this is the same article,
			// and the pnlPic case below reads this field.
			article=(Article)v.getTag();
			// A long article opens in the article browser. Otherwise a usable non-.bmp picture
			// opens the photo browser, and anything else does nothing.
			if(article.WapUrl!=null){
				Intent intent2=new Intent(this.getActivity(),ArticleBrowerActivity.class);
				intent2.putExtra("Article", article);
				startActivity(intent2);
			}else if(article.Pic_2!=null&&article.Pic_2.Url!=null&&!article.Pic_2.Url.endsWith(".bmp")){
				Utility.println("article.Pic="+article.Pic_2);
				intent=new Intent(this.getActivity(),PhotoBrowerActivity.class);
				intent.putExtra("Article", article);
				this.getActivity().startActivity(intent);
			}
			break;
		case R.id.gifView:
			GifImageView gifView=(GifImageView)v;
			// Tapping a playing GIF stops and recycles it, hides it, and shows the imgGif marker
			// again if a GIF URL is still tagged on it.
			if(gifView.getDrawable()!=null){
				GifDrawable gifDrawable = (GifDrawable)gifView.getDrawable();
		        gifDrawable.stop();
		        gifDrawable.recycle();
		        gifView.setVisibility(View.GONE);
		        ImageView imgGif =(ImageView)((ViewGroup)v.getParent()).findViewById(R.id.imgGif);
		        if(imgGif!=null&&imgGif.getTag()!=null){
		        	imgGif.setVisibility(View.VISIBLE);
		        }
			}
			break;
		case R.id.imgPic:
			article=(Article)v.getTag();
			if(article.Pic_2!=null&&article.Pic_2.Url!=null&&!article.Pic_2.Url.endsWith(".bmp")){
				Utility.println("article.Pic="+article.Pic_2);
				Intent i=new Intent(this.getActivity(),PhotoBrowerActivity.class);
				i.putExtra("Article", article);
				this.getActivity().startActivity(i);
			}
			break;
		case R.id.imgIcon:
			// The tag must be a positive Integer user id, as set in bindHeader; CLEAR_TOP reuses
			// an existing user page in the back stack.
			if(v.getTag()!=null&&(Integer)v.getTag()>0){
				Intent intent2=new Intent(this.getActivity(),UserShowActivity.class);
				intent2.putExtra("UserId", (Integer)v.getTag());
				intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent2);
			}
			break;
		case R.id.pnlPic:
			intent=new Intent(this.getActivity(),PhotoBrowerActivity.class);
			intent.putExtra("Article", article);
			startActivity(intent);
			break;
		}
	}
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the adapter's and the audio helper's resources when the fragment is destroyed;
        // either may be null if no data was bound.
        if(adapter!=null){
        	adapter.onDestroy();
        }
        if (audioPlayHelper != null) {
        	audioPlayHelper.onDestroy();
        }
    }
}
