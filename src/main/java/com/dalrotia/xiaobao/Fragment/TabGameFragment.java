/*
 * Shows a scrollable list of apps the user can download or launch, optionally with the points each
 * one earns. It first loads the app's own ad wall on a background task (AsyncTaskLoadAd). If that
 * list is short or fails, it tops up or replaces it with pages from DevInit.getList. Both sources
 * write into the one gameApps list, which GameAppAdapter reads. Scrolling near the end fetches the
 * next DevInit page. Rows from the own server record one "show" action each, which onDestroy saves
 * in a batch. An optional video header plays a rewarded video, and finishing it triggers
 * thirdAdClick, which reports the view and toasts the coins earned.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.zenterel.AdType;
import com.zenterel.DevInit;
import com.zenterel.GetAdListListener;
import com.zenterel.OAPListener;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.MainActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.AdAction;
import com.dalrotia.xiaobao.entity.AdItem;
import com.dalrotia.xiaobao.entity.DeviceLog;
import com.dalrotia.xiaobao.entity.GameApp;
import com.dalrotia.xiaobao.entity.ResponseError;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.sqlite.DBAdAction;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponseHandler;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.trans.ServerException;
import com.dalrotia.xiaobao.trans.TransServer;
import com.dalrotia.xiaobao.util.ApiUtils;
import com.dalrotia.xiaobao.util.AppDownloader;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.youmi.android.video.VideoAdManager;
import net.youmi.android.video.listener.VideoAdListener;
import net.youmi.android.video.listener.VideoAdRequestListener;

public class TabGameFragment extends Fragment implements OnClickListener,MainActivity.OnPageListener{
    /**
     * Page size for DevInit.getList. It is also the threshold below which own-server results are
     * topped up, and a DevInit page shorter than this ends paging.
     */
    private static final int PAGE_SIZE = 10;
	private LinearLayout pnlWaiting,pnlEmpty;
	private GameAppAdapter adapter;
	private MainActivity parent;
	private Button btnBack,btnRefresh,btnUser;
	private ProgressBar progHeader;
	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private View footerWaiting = null;
	/**
	 * Gates every scroll-triggered load. It is cleared when a DevInit page comes back null, empty
	 * or shorter than PAGE_SIZE.
	 */
	private boolean hasMore = true;
	/**
	 * The single list shared by both loaders and the adapter. The adapter keeps this same
	 * reference, so changes here only need notifyDataSetChanged.
	 */
	private List<GameApp> gameApps = new ArrayList<GameApp>();
	/**
	 * Next 1-based DevInit page to request. It is reset to 1 after an own-server load and on
	 * refresh, and incremented after each non-empty page.
	 */
	private int pageIndex = 1;
	/**
	 * Snapshot of installed packages read by hasInstalledPackage. It stays null until
	 * loadInstalledPackages runs, and then every row offers Download.
	 */
	private List<PackageInfo> pkgList;
	private boolean showMoney = false;
	/**
	 * Keyed by app name, so each name records one "show" action per fragment instance until
	 * onDestroy writes them all out.
	 */
	private Map<String,AdAction> adShowActions = new HashMap<String,AdAction>();
	/**
	 * The latest reward report. thirdAdClick cancels a still-running one before starting another,
	 * and onDestroy cancels it too.
	 */
	private AsyncTaskRequestAPI taskAdClick;
	//有米 积分墙
	private View ymHeader;
	/**
	 * Comma-split online setting. Index 0 equal to "1" enables the header, index 1 is the money
	 * text, and index 5, if present, is the intro.
	 */
	private String[] youmiStr;
	
	

	@Override
	public void onAttach(Activity activity) {
		// parent is set only when hosted by MainActivity. When it stays null, initView swaps the
		// user-menu button for a back button, and btnUser clicks do nothing.
		if(activity instanceof MainActivity)
			parent = (MainActivity)activity;
		
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		if(getArguments() != null)
		{
			// ShowMoney sets the title text, and it is passed to the adapter, which then shows a
			// money label on each row.
			showMoney = getArguments().getBoolean("ShowMoney", false);
		}		
		
		//初始化视频内容
    	setVideoAd();
    	
    	//初始化有米积分墙
    	String ShowYoumiAdV2 = MyApp.getShowYoumiAdV2();
    	// With no setting, youmiStr stays null and initHeader adds no header.
    	if (ShowYoumiAdV2 != null) {
    		 youmiStr = ShowYoumiAdV2.split(",");
		}    	
    	
	}
	
	/**
	 * Sets the interrupt prompt and requests a video ad as soon as the fragment is created. The
	 * header's watch button can then play it. Request success or failure is only logged.
	 */
	private void setVideoAd(){
		//设置视频播放提示文字
		VideoAdManager.getInstance(getActivity()).getVideoAdSetting().setInterruptsTips("是否要退出视频\n当前未播放完，退出后不奖励金币");
		//请求视频接口
		VideoAdManager.getInstance(getActivity()).requestVideoAd(new VideoAdRequestListener() {
			
			@Override
			public void onRequestSucceed() {
				Log.d("videoPlay", "请求成功");
				
			}
			
			@Override
			public void onRequestFail(int errorCode) {
				Log.d("videoPlay", "请求失败，错误码为:" + errorCode);				
			}
		});
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.tab_game, container,false);
		initView(view);
		
		return view;
	}

	/**
	 * Binds all views in the waiting state: the spinner panel shows, and the list stays hidden
	 * until bindList or showPage reveals it.
	 */
	private void initView(View view) {
		TextView labTitle = (TextView) view.findViewById(R.id.labTitle);
		if(showMoney)
			labTitle.setText(R.string.game_list_title);		
		
		
		btnUser = (Button) view.findViewById(R.id.btnUser);
		btnUser.setOnClickListener(this);
		btnBack = (Button) view.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		// Outside MainActivity there is no side menu to open, so the back button finishes the
		// activity instead.
		if(parent == null){
			btnUser.setVisibility(View.GONE);
			btnBack.setVisibility(View.VISIBLE);
		}
		
		btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);
		
		progHeader = (ProgressBar) view.findViewById(R.id.progHeader);
		
		pnlWaiting= (LinearLayout) view.findViewById(R.id.pnlWaiting);
		pnlWaiting.setVisibility(View.VISIBLE);
		
		pnlEmpty= (LinearLayout) view.findViewById(R.id.pnlEmpty);
		pnlEmpty.setVisibility(View.GONE);
		
		pnlEmpty.setOnClickListener(this);
		
		pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.main_refresh_list);
		pullToRefreshListView.setVisibility(View.GONE);
		// Pull-to-refresh restarts from the own server through loadMyData, which may then chain
		// into a DevInit load, rather than calling loadData(true) directly.
		pullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMyData();
				progHeader.setVisibility(View.GONE);
			}
		});
		// Resets any refreshing state before the list has data.
		pullToRefreshListView.onRefreshComplete();
		listView = pullToRefreshListView.getRefreshableView();
		
				
		// The footer is added before any adapter is set. Its visibility doubles as a "page load in
		// progress" flag, read by the scroll listener.
		footerWaiting = getActivity().getLayoutInflater().inflate(
				R.layout.list_item_refresh_footer, null);
		footerWaiting.setVisibility(View.GONE);
		listView.addFooterView(footerWaiting);
		
		//追加有米Header，注意addhandlerView 要在 setAdapter 之前    			
    	ymHeader = View.inflate(getActivity(), R.layout.list_item_youmi_video, null);    	
    	// Must run here, before bindList or showPage calls setAdapter, so the header can still be
    	// added.
    	initHeader();
    	    	
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Loads more only once data exists and paging is open. The check below fires
				// within 3 rows of the end. For example, first 14, visible 5 and total 22 gives 19
				// >= 19. The footer-GONE test stops repeat loads while one is pending.
				if (adapter == null || adapter.getCount() == 0||!hasMore)
					return;

				// 判断是否滚动到底部
				if (visibleItemCount >= 1
						&& firstVisibleItem + visibleItemCount >= totalItemCount - 3) {
					// 加载更多功能的代码
					if (footerWaiting.getVisibility() == View.GONE)
						onFooterRefresh(footerWaiting);
				}
			}
		});			
	}
	
	//有米积分墙
	public void initHeader(){
		
    	// Needs at least two fields with "1" first. For example, "1,50" shows the header with "50"
    	// and the default intro, while "0,50" or "1" adds nothing.
    	if (youmiStr != null && youmiStr.length>1  && "1".equals(youmiStr[0])) {//1表示积分墙显示
    		listView.addHeaderView(ymHeader);
    		ymHeader.setVisibility(View.VISIBLE);
        	
        	TextView labIntro = (TextView)ymHeader.findViewById(R.id.labIntro);
        	String youmiIntro = "";
        	// The intro is taken from the sixth field only when six or more fields exist. A
        	// missing or empty one falls back to the default text.
        	if (youmiStr.length>5) {
				youmiIntro = youmiStr[5];
			}
        	if (TextUtils.isEmpty(youmiIntro)) {
				youmiIntro = "观看视频秀，随机送金币";
			}
        	labIntro.setText(youmiIntro);
        	
        	TextView labMoney = (TextView)ymHeader.findViewById(R.id.labMoney);    		
    		if(youmiStr!=null && youmiStr.length>1)
    			labMoney.setText(youmiStr[1]);
    		
    		Button btnWatch = (Button)ymHeader.findViewById(R.id.btnDownload);
    		// Plays the video prefetched in setVideoAd. videoListener's completion callback then
    		// reports the reward via thirdAdClick.
    		btnWatch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					VideoAdManager.getInstance(getActivity()).showVideo(getActivity(), videoListener);					

				}
			});    		
		}
    	
	}
	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs once the host activity exists, so getActivity and its window are available to the
		// loaders.
		showPage();

	}

	@Override
	public void onPageShowed() {
	}	

	/**
	 * If an adapter already holds data, for example when the view is rebuilt for the same fragment
	 * instance, it is reattached without reloading. Otherwise the spinner shows and a fresh load
	 * starts.
	 */
	private void showPage(){
		if (pnlWaiting != null) {
			if (adapter != null) {				
				pnlWaiting.setVisibility(View.GONE);
				pnlEmpty.setVisibility(View.GONE);
				pullToRefreshListView.setVisibility(View.VISIBLE);						
				listView.setAdapter(adapter);
			} else {
				pnlWaiting.setVisibility(View.VISIBLE);
				pullToRefreshListView.setVisibility(View.GONE);
				loadMyData();
				// Runs synchronously right after the async load is started, so pkgList is filled
				// before the load's result binds rows and checks installs.
				loadInstalledPackages();
			}
		}
	}

    /**
     * Starts the own-server load, sending a DeviceLog built from the current screen width and
     * height.
     */
    private void loadMyData(){
    	Utility.println("loadMyData");
    	
    	AsyncTaskLoadAd asyncTask = new AsyncTaskLoadAd(getActivity(),
    			MyApp.getDevice(getActivity().getWindowManager().getDefaultDisplay().getWidth(),
    				getActivity().getWindowManager().getDefaultDisplay().getHeight()));
    	asyncTask.executeExt(new Void[]{});
    }        
	 
	/**
	 * Requests DevInit page pageIndex. With refresh, paging restarts at 1, and the success
	 * callback clears gameApps before adding, then scrolls to the top.
	 */
	private void loadData(final boolean refresh) {
		if(getActivity()!=null){

			if (refresh) {
				pageIndex = 1;//刷新，取第一页
			}
			if (adapter == null) {
				pnlWaiting.setVisibility(View.VISIBLE);
			}

			// The small header spinner shows only when the full-screen waiting panel is hidden, so
			// two spinners never appear together.
			if (pnlWaiting.getVisibility() == View.GONE) {
				progHeader.setVisibility(View.VISIBLE);
			}else{
				progHeader.setVisibility(View.GONE);
			}
			btnRefresh.setVisibility(View.GONE);			
			pnlEmpty.setVisibility(View.GONE);
		
			DevInit.getList(getActivity().getApplicationContext(), pageIndex,PAGE_SIZE, new GetAdListListener() {	
				
				@Override
				public void getAdListSucceeded(List adList) {
					// Results that arrive while the fragment is not visible are dropped entirely,
					// including their data.
					if (isVisible() == false)
						return;
					
					// Paging is reopened first, then closed below by a null, empty or short page.
					hasMore = true;
					pnlWaiting.setVisibility(View.GONE);
					progHeader.setVisibility(View.GONE);
					pullToRefreshListView.onRefreshComplete();
					footerWaiting.setVisibility(View.GONE);
					btnRefresh.setVisibility(View.VISIBLE);
					
					// A null list ends paging. The empty panel shows only if nothing at all has
					// been loaded.
					if(adList == null)
					{
						if(gameApps.size() <= 0)
						{
							pnlEmpty.setVisibility(View.VISIBLE);
						}
						hasMore = false;//没数据了
						return;
					} else if (adList.size() > 0) {
						//刷新
						if (refresh) {
							gameApps.clear();
						}
						//加载数据
						for(Object object : adList)
						{
							// Each entry is read as a map. An entry whose cast, string fields or
							// "number" parse fails is skipped by the catch, and the rest are still
							// added.
							HashMap<String, Object> item = (HashMap<String, Object>)object;
							
							System.out.println("name="+item.get("name"));
							System.out.println("text="+item.get("text"));
							System.out.println("description="+item.get("description"));
							System.out.println("icon="+item.get("icon"));
							System.out.println("number="+item.get("number"));
							
							try
							{
								GameApp itemdata = new GameApp();
						        itemdata.Name =(String)item.get("name");					        
						        itemdata.Icon = (String)item.get("icon");
						        itemdata.Intro = (String)item.get("text");
						        itemdata.Url = null;
						        itemdata.SizeText = (String)item.get("size");
						        itemdata.PackageName = (String)item.get("pack_name");
						        // A missing "number" throws on toString, and that item is dropped.
						        itemdata.Score = Integer.parseInt(item.get("number").toString());
						        // "DL" marks DevInit items. Their Download goes through
						        // DevInit.download, and the adapter records no show action for
						        // them.
						        itemdata.Platform = "DL";
						        
						        gameApps.add(itemdata);	
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						
						bindList();
						// Advances only after a non-empty page. For example, page 1 with 10 items
						// requests page 2 next, while page 1 with 7 items also closes paging
						// below.
						pageIndex++;
						//分页已加载完毕
						if (adList.size() < PAGE_SIZE) {
							hasMore = false;
						}
						if (refresh) {
							//回到顶部
							listView.setSelection(0);
						}
					} else {
						// An empty page closes paging. The empty panel shows only if this was page
						// 1 and nothing is loaded.
						hasMore = false;
						//第一页没数据
						if (pageIndex == 1 && gameApps.size() <= 0) {
							pnlWaiting.setVisibility(View.GONE);
							progHeader.setVisibility(View.GONE);
							pullToRefreshListView.onRefreshComplete();							
							pnlEmpty.setVisibility(View.VISIBLE);
						}
					}					
				}

				@Override
				public void getAdListFailed(String error) {
					// On failure all loading indicators are cleared, and existing rows stay. The
					// empty panel appears only when the list has nothing.
					if (isVisible() == false)
						return;
					footerWaiting.setVisibility(View.GONE);
					btnRefresh.setVisibility(View.VISIBLE);
					pnlWaiting.setVisibility(View.GONE);
					progHeader.setVisibility(View.GONE);
					pullToRefreshListView.onRefreshComplete();
					if(gameApps.size() <= 0)
					{
						pnlEmpty.setVisibility(View.VISIBLE);
					}
					
					if(error != null && error.trim().length() > 0)
						Log.e("APP", "DevInit.getList Error:" + error);
				}
				
			});
		}			
	}	    
    

    //点击事件分发
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btnUser:
			if(parent != null)
				parent.showMenu();
			break;
		case R.id.btnBack:
			getActivity().finish();
			break;
		case R.id.pnlEmpty:
		case R.id.btnRefresh:
			// Both the empty panel and the refresh button restart the full sequence from the own
			// server, not just the DevInit pages.
			pnlWaiting.setVisibility(View.VISIBLE);
			loadMyData();
			break;
		default:
			break;
		}		
	}
	
	
	private void loadInstalledPackages(){
		// Flag 0 returns basic PackageInfo, which is enough here because only packageName is read.
		pkgList = getActivity().getPackageManager().getInstalledPackages(0);
	}
	
	
	/**
	 * Creates the adapter once over gameApps. Later calls just notify it, because it reads the
	 * same list. The list is made visible in both cases.
	 */
	private void bindList(){
		if (gameApps != null) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			} else {
				adapter = new GameAppAdapter(gameApps,showMoney);
				listView.setAdapter(adapter);
			}
		}
		pullToRefreshListView.setVisibility(View.VISIBLE);
	}	
	
	
	
	/**
	 * Repeats the scroll listener's guards. Making the footer visible marks a load as pending, and
	 * loadData(false) appends the next page. The success and failure callbacks hide the footer
	 * again.
	 */
	protected void onFooterRefresh(View view) {

		if (adapter != null && adapter.getCount() > 0 && hasMore) {
			view.setVisibility(View.VISIBLE);

			loadData(false);
		}
	}	
	
	
	@Override
	public void onDestroy() {
		Utility.println("TabGameFragment.onDestroy AdAction Count=" + adShowActions.size());
		// All show actions collected while rows were displayed are saved in one batch.
		if(adShowActions.size() > 0)
		{
			DBAdAction db = DBHelper.getInstance().getDBAdAction();
			db.saveList(adShowActions.values());
		}
		//销毁视频实例
		VideoAdManager.getInstance(getActivity()).onDestroy();	
		super.onDestroy();
		// A reward report still running is cancelled, so its callback does not touch a destroyed
		// fragment.
		if(taskAdClick != null && taskAdClick.getStatus().equals(Status.RUNNING))
			taskAdClick.cancel(true);
	}
	

	/**
	 * Loads the own ad wall off the UI thread. A null result means an error or that the fragment
	 * has detached. An empty list is also possible.
	 */
	class AsyncTaskLoadAd extends com.dalrotia.xiaobao.util.AsyncTask<Void,Void,List<AdItem>> {
		
		private DeviceLog device;
		private Context context;
		
		public AsyncTaskLoadAd(Context context,DeviceLog device){
			this.device = device;
			this.context = context;
		}
		
		@Override
		protected List<AdItem> doInBackground(Void... args) {
			List<AdItem> result = new ArrayList<AdItem>();
			
			RequestPacket request = new RequestPacket();
			request.api = "/?json=get_ad_wall_list";
			request.addArgument("appkey", "xb");
			request.addArgument("device", device.toJson());
			
			final ResponsePacket response = new ResponsePacket();
			TransServer server = new TransServer(MyApp.getAdServerHost());
			ApiUtils.packagingArgument(request,"YOUR_SECRET_KEY");
			// The code reads response right after request returns, so it relies on the handler
			// having already filled it in by then.
			server.request(request,new ResponseHandler() {
				@Override
				public void onError(Object source,RequestPacket request,Exception ex) {
					response.Error = new ResponseError();
					// Only an exception whose exact class is ServerException maps to the
					// server-error string. Any other exception, including a subclass, maps to the
					// network-error string.
					if(ex.getClass().equals(ServerException.class))
						response.Error.Code = R.string.alert_ServerErr;
					else
						response.Error.Code = R.string.alert_NetWorkErr;
					if(getActivity()!=null)
						response.Error.Message = context.getString(response.Error.Code);
				}
	
				@Override
				public void onReceive(Object source,RequestPacket request,String responseHtml) {
					// A body that parses as an error is kept as Error. Otherwise the raw body is
					// stored for the array check below.
					response.Error = ResponseError.parseJson(responseHtml);
					if(response.Error == null)
						response.ResponseHTML = responseHtml;
				}
			});
			if(getActivity()!=null){
				if(response.Error == null){
					// Only a JSON array is parsed. Any other body sets an error, but result stays
					// an empty list rather than null. onPostExecute then binds nothing and tops up
					// from DevInit.
					if(response.ResponseHTML.startsWith("[")){
						result.addAll(AdItem.parseJsonArray(response.ResponseHTML));
					}
					else{
						response.Error = new ResponseError();
						response.Error.Code = R.string.alert_NetWorkErr;
					}
				}else{
					result = null;
				}
			}
			else
				result = null;
			return result;
		}
		  
		@Override
		protected void onPostExecute(List<AdItem> result) {
			// Replaces gameApps wholesale with own-server items. Platform null marks them for
			// AppDownloader downloads and show tracking. The byte size is formatted for display.
			if(getActivity()!=null){
				pnlWaiting.setVisibility(View.GONE);
				if(result != null){
					gameApps.clear();
					for (AdItem ad : result) {
						GameApp app = new GameApp();
				        app.Name = ad.Name;
				        app.Icon = ad.Icon;
				        app.Intro = ad.Intro;
				        app.Url = ad.Url;
				        app.SizeText =  StringUtils.formatFileSize(ad.Size);
				        app.PackageName = ad.Package;
				        app.Score = ad.Score;
				        app.Platform = null;
				        app.AdId = ad.AdId;
				        gameApps.add(app);
					}
					bindList();
					
					//自己服务器的数据不够分页了再请求其他游戏数据
					if(gameApps.size() < PAGE_SIZE){
						pageIndex = 1;
						loadData(false);
					} else {
						pageIndex = 1;
						hasMore = true;
						pullToRefreshListView.onRefreshComplete();
					}
				}else{
					// On error, DevInit page 1 replaces whatever was listed.
					loadData(true);
				}
			}
		}
		
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	        Utility.println(this + " Canceled");
	    }        
	}
	
	/**
	 * Passed to DevInit.download. On success it refreshes the installed-package snapshot, so that
	 * app's row switches from Download to Run.
	 */
	private OAPListener onAddPointsListener=new OAPListener() {				
		@Override
		public void aPF(String errorMessage){
			Utility.println("addPointsFailed:" + errorMessage);
		}
		
		@Override
		public void aPS(String name, String appPackageName,int point) {
			Utility.println("addPointsSucceeded:"+ name + "," + appPackageName);
			if(getActivity() != null){
				loadInstalledPackages();
				adapter.notifyDataSetChanged();
				Utility.showToast(getActivity(), "已经激活：" + name ,Toast.LENGTH_LONG);
			}
		}
		
	};
	
	/**
	 * Renders one row per GameApp. It reads the fragment's pkgList and adShowActions, and it
	 * handles both row buttons itself, finding the clicked app through the button's tag.
	 */
	protected class GameAppAdapter extends BaseAdapter implements OnClickListener{
		
		  private class ViewHolder {
			  ImageView imgIcon;
			  TextView labName;
			  TextView labIntro;
			  TextView labSize;
			  TextView labMoney;
			  Button btnDownload,btnRun;
		  }
		  
		  private List<GameApp> list;
		  private ImageLoader imageLoader = ImageLoader.getInstance();
		  private boolean showMoney = false;
		  /**
		   * Fallback points for items whose Score is 0 or less, overridable by the online setting
		   * ActivateAppMoney. For example, Score 0 with the setting "30" shows 30.
		   */
		  private int money = 20;
		  public GameAppAdapter(List<GameApp> list,boolean showMoney) {
		    this.list = list;
		    this.showMoney = showMoney;
		    
		    String strMoney = MobclickAgent.getConfigParams(getActivity().getApplicationContext(), "ActivateAppMoney");
		    if(strMoney!=null&&strMoney.length()>0)
		    	money = Integer.parseInt(strMoney);		    	
		  }


		  @Override
		  public int getCount() {
		    return list == null ? 0 : list.size();
		  }

		  @Override
		  public GameApp getItem(int position) {
		    // Returns null for a position past the end instead of throwing.
		    return position < list.size() ? list.get(position) : null;
		  }

		  @Override
		  public long getItemId(int position) {
		    return position;
		  }

		  public void reload(ArrayList<GameApp> list){
			  this.list = list;
		  }
		  
		  public void addItem(GameApp item) {
			  list.add(item);
		  }

		  public void removeItem(int position) {
			  list.remove(position);
		  }

		  public List<GameApp> getAllItem(){
			  return list;
		  }
		  
		  public void clear(){
			  list.clear();
		  }
		  
		  /**
		   * Initialized when the adapter is constructed, so getActivity must be non-null at that
		   * time.
		   */
		  private LayoutInflater inflater = getActivity().getLayoutInflater();

		  @Override
		  public View getView(int position, View view, ViewGroup parent) {
			
		    ViewHolder holder;
		    GameApp  item = list.get(position);
		    // A new row view gets its holder and listeners once. Recycled views reuse the holder
		    // from the tag, and the current item is attached to the buttons below.
		    if (view == null) {
		      view = inflater.inflate(R.layout.list_item_appwall, null);
		      holder = new ViewHolder();
		      holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
		      holder.labName = (TextView) view.findViewById(R.id.labName);
		      holder.labIntro = (TextView) view.findViewById(R.id.labIntro);
		      holder.labSize = (TextView) view.findViewById(R.id.labSize);
		      holder.labMoney = (TextView) view.findViewById(R.id.labMoney);
		      
		      holder.btnDownload = (Button) view.findViewById(R.id.btnDownload);
		      holder.btnDownload.setOnClickListener(this);
		      
		      holder.btnRun= (Button) view.findViewById(R.id.btnRun);
		      holder.btnRun.setOnClickListener(this);

					
		      view.setTag(holder);			      
			} else {
				holder = (ViewHolder) view.getTag();
			}
		    
		    holder.labName.setText(item.Name);
		    holder.labSize.setText(item.SizeText);
		    holder.labIntro.setText(item.Intro);
		    holder.labMoney.setText(
		    		getString(R.string.game_score,
		    		(item.Score<=0 ? money:item.Score)));
		    // Visibility is only ever set to VISIBLE here, so rows without showMoney keep whatever
		    // the layout defines.
		    if(showMoney)
		    {
		    	holder.labMoney.setVisibility(View.VISIBLE);
		    }
		    
			if (item.Icon != null) {
				// Clearing first stops a recycled row from showing the previous app's icon while
				// the new one loads.
				holder.imgIcon.setImageDrawable(null);
				imageLoader.displayImage(item.Icon, holder.imgIcon, MyApp.userIconOptions, MyApp.imageLoadingListener);
			} else {
				holder.imgIcon.setImageDrawable(null);
			}					
			
			// Exactly one button ends up visible: Run if the package is installed, otherwise
			// Download. The tag carries the GameApp to onClick.
			holder.btnDownload.setVisibility(View.GONE);
			holder.btnRun.setVisibility(View.GONE);
			if (hasInstalledPackage(item.PackageName)) {
				holder.btnRun.setVisibility(View.VISIBLE);
				holder.btnRun.setTag(item);
			} else {
				holder.btnDownload.setVisibility(View.VISIBLE);
				holder.btnDownload.setTag(item);
			}
			
			// Only own-server items (Platform null) are tracked, and the name key means only an
			// app's first display is recorded.
			if(item.Platform == null && !adShowActions.containsKey(item.Name))
			{
				AdAction action = new AdAction();
				action.AdId = item.AdId;
				action.AdAction = "show";
				action.Created = System.currentTimeMillis();
				adShowActions.put(item.Name, action);
			}
				
		    return view;					

		    
		  }
		  
			/**
			 * Case-insensitive linear scan of the snapshot. It returns false when the snapshot is
			 * missing or the name is null or empty.
			 */
			private boolean hasInstalledPackage(String packageName){
				if(pkgList!=null && packageName!=null && packageName.length()>0){
					for (int i = 0; i < pkgList.size(); i++) {
						PackageInfo pi = pkgList.get(i);
						if(pi.packageName.equalsIgnoreCase(packageName))
							return true;
					}
				}
				return false;
			}
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.pnlEmpty:
					loadMyData();
					break;
				case R.id.btnDownload:{
					GameApp app = (GameApp)v.getTag();
					Utility.println("btnDownload app.Name="+ app.Name);
					// Own-server apps are downloaded from their Url, and a broadcast reports a
					// "hit" for their AdId. DevInit apps go through DevInit.download, with the
					// points listener refreshing install state.
					if(app.Platform == null){
						AppDownloader downloader = new AppDownloader(getActivity(), 
                                app.Url.trim(), app.Name.trim() ,app.Icon,app.AdId,app.PackageName);
						downloader.download();
	                    // Report Action
	        			Intent it = new Intent("com.dalrotia.intent.action.AD_ACTION");
	        			it.putExtra("AdId", app.AdId);
	        			it.putExtra("Action", "hit");
	        			getActivity().sendBroadcast(it);					
					} else {					
						DevInit.download(getActivity(), app.Name, AdType.ADLIST,onAddPointsListener);
					}
				}
					break;
				case R.id.btnRun:{
					GameApp app = (GameApp)v.getTag();
					String packageName = app.PackageName;
					if(packageName!=null&&packageName.length()>0){
						try {
							PackageManager pm = getActivity().getPackageManager();
							Intent LaunchIntent = new Intent();
							// Yields null when the package has no launchable activity, which gets
							// the not-found toast.
							LaunchIntent = pm.getLaunchIntentForPackage(packageName);
							if (LaunchIntent == null) {
								Utility.showToast(getActivity().getApplicationContext(),
										R.string.game_app_notfound, Toast.LENGTH_SHORT);
							} else {
								startActivity(LaunchIntent);
								Utility.showToast(getActivity().getApplicationContext(),
										R.string.game_torun_app, Toast.LENGTH_SHORT);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							Utility.showToast(getActivity().getApplicationContext(),
									R.string.game_app_notfound, Toast.LENGTH_SHORT);
						}
					}
					
				}
					break;
				default:
					break;
				}
			}
	}

	
	//==================================
	// 视频播放 统计
	//==================================
    VideoAdListener videoListener=new VideoAdListener() {
		
		@Override
		public void onVideoPlayFail() {
			//视频播放失败
			Log.d("videoPlay", "failed");			
		}
		
		// Only a completed play triggers the reward report. Failure and interrupt are just logged.
		@Override
		public void onVideoPlayComplete() {
			//视频播放完成
			Log.d("videoPlay", "complete");
			//******视频完成回调到服务端******
			thirdAdClick();
		}
		
		@Override
		public void onVideoPlayInterrupt() {
			//视频播放中断
			Log.d("videoPlay", "interrupt");
		}
		
		@Override
		public void onDownloadComplete(String packageName) {
			Log.e("videoPlay","download complete: " + packageName);			
		}
		
		@Override
		public void onNewApkDownloadStart() {
			Log.e("videoPlay","开始下载");
			
		}
		
		@Override
		public void onVideoLoadComplete() {
			Log.e("videoPlay","视频加载完成");			
		}
		
		@Override
		public void onVideoCallback(boolean completeEffect) {	
			Log.d("videoPlay", "completeEffect:" + completeEffect);
		}


	};	
	
	/**
	 * Reports a finished video for the logged-in user. Without a ticket it does nothing. The
	 * server's reply body is read as an integer coin amount.
	 */
	private void thirdAdClick()
	{
		UserInfo user = MyApp.getTicket();
		if(user != null)
		{
			// Cancel Exist Task First
			if(taskAdClick != null && taskAdClick.getStatus().equals(Status.RUNNING))
				taskAdClick.cancel(true);
			taskAdClick = new AsyncTaskRequestAPI(getActivity());										
			
			RequestPacket request = new RequestPacket();
			request.api = "/?json=gender/gdt_ad_click";
			if(user != null)
			{
				request.addArgument("userId", user.UserId);
			}					
			request.addArgument("isApp", 0);
			request.addArgument("platForm", "YOUMI");
			request.addArgument("adTitle", "YOUMI");
			

			taskAdClick.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {		
				@Override
				public void OnPostExecute(ResponsePacket response) {
					if(response.Error == null && response.ResponseHTML != null)
					{
						try{
							int money = Integer.parseInt(response.ResponseHTML);
							// Only a positive amount is toasted. A non-numeric body is caught and
							// ignored.
							if(money >0){
								Utility.showToastMoney(getActivity(), money);
							}
						}catch(NumberFormatException e)
						{
							e.printStackTrace();
						}
					}
				}		
			});
			taskAdClick.executeExt(new RequestPacket[]{request});
		}
		
	}


}
