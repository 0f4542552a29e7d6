/*
 * A fragment for the discover tab: it shows a scrolling header of pinned subjects and a column of
 * entry panels that open other screens, ad walls or a rewarded video. onCreate loads the pinned
 * subjects from the local database and requests a video ad. onCreateView finds the views and sets
 * each panel's visibility and label from comma-separated remote config strings. Every onResume
 * calls showPage, which builds a new SubjectPagerAdapter whose first page is a fixed near-users
 * banner. AsyncTaskLoadTopSubject fetches pinned subjects from the server, falls back to the
 * database, and rebinds the header through onProgressUpdate.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.GameListActivity;
import com.dalrotia.xiaobao.LoginActivity;
import com.dalrotia.xiaobao.MainActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.NearUserActivity;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.SubjectArticleActivity;
import com.dalrotia.xiaobao.TabSubjectActivity;
import com.dalrotia.xiaobao.XBWeiDianActivity;
import com.dalrotia.xiaobao.entity.ResponseError;
import com.dalrotia.xiaobao.entity.Subject;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.sqlite.DBSubject;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponseHandler;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.trans.ServerException;
import com.dalrotia.xiaobao.trans.TransServer;
import com.dalrotia.xiaobao.util.AdUtils;
import com.dalrotia.xiaobao.util.ApiUtils;
import com.dalrotia.xiaobao.util.Utility;
import com.dalrotia.xiaobao.view.AutoScrollViewPager;

import java.util.List;
import java.util.Random;

import net.youmi.android.video.VideoAdManager;
import net.youmi.android.video.listener.VideoAdListener;
import net.youmi.android.video.listener.VideoAdRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代表Tab项——发现。
 */
public class TabDiscoverFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, cast in onAttach; the cast throws ClassCastException if this fragment is
     * attached to any other activity. onClick uses it to open the side menu.
     */
    private MainActivity parent;
    private LinearLayout divider1,divider2,dividerGDT,dividerWDJ,dividerYoumi;
    private TextView labNear;
    private TextView labYoumi;
    private TextView labGameList;
    private TextView labGDT;
    private TextView labWDJ;
    private TextView labGame;
    private TextView labWeiDian;
    private AutoScrollViewPager viewPager1;
    private RelativeLayout pnlHeader,pnlBayouShow,pnlNear,pnlYoumi,pnlSubject,pnlGameList,pnlGDT,pnlWDJ,pnlGame,pnlWeiDian;
    private RadioGroup pnlPagerPoint;
    private ProgressBar progHeader;
    private Button btnUser;
    /**
     * Comma-separated fields of the "WeiDianIntroduce" config value, or null if that value was
     * missing. Indexes read here: 0/1 shop flag and label, 4/5 app hall flag and label, 6
     * "start-end" range for the near count, 7 near banner image, 8/9 and 10/11 ad wall flags and
     * labels.
     */
    private String[] weiDians;
    private AsyncTaskRequestAPI taskAdClick;
    /**
     * Pinned subjects shown by the header pager. Set from the database in onCreate and replaced by
     * onProgressUpdate when the loader task publishes a list.
     */
    private List<Subject> topSubjects;
    /**
     * Video panel label taken from config field 5; stays empty when that config has too few
     * fields.
     */
    private String youmiIntro = "";

    @Override
    public void onAttach(Activity activity) {
        // Stored before super.onAttach so the reference is set before any later lifecycle callback
        // uses it.
        parent = (MainActivity)activity;

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The share service, with snsPostListener registered on it, is unregistered in
        // onDestroyView and in the listener's own onComplete.
        mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
        // 加载顶置推广
        DBSubject db = DBHelper.getInstance().getDBSubject();
        // Reads the cached list synchronously so the header can be bound in the first onResume
        // without waiting for the network.
        topSubjects = db.getTopList();

        // Called here, not on click, so an ad is already requested by the time the user taps the
        // video panel.
        setVideoAd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false because the fragment manager adds the
        // returned view to the container itself.
        View mView = inflater.inflate(R.layout.tab_discover, container, false);
        initView(mView);
        // This only looks up the header views; they are filled later by showPage in onResume.
        bindHeader(mView);
        Log.d("APP","TabDiscoverFragment.onCreateView:"+mView);
        return mView;
    }

    private void initView(View view){
        divider1 = (LinearLayout)view.findViewById(R.id.divider1);
        divider2 = (LinearLayout)view.findViewById(R.id.divider2);
        dividerGDT = (LinearLayout)view.findViewById(R.id.dividerGDT);
        dividerWDJ = (LinearLayout)view.findViewById(R.id.dividerWDJ);
        dividerYoumi = (LinearLayout)view.findViewById(R.id.dividerYoumi);

        btnUser = (Button)view.findViewById(R.id.btnUser);
        btnUser.setOnClickListener(this);
        progHeader = (ProgressBar)view.findViewById(R.id.progHeader);

        pnlBayouShow = (RelativeLayout) view.findViewById(R.id.pnlBayouShow);
        pnlBayouShow.setOnClickListener(this);
        pnlNear = (RelativeLayout)view.findViewById(R.id.pnlNear);
        pnlNear.setOnClickListener(this);
        pnlYoumi = (RelativeLayout)view.findViewById(R.id.pnlYoumi);
        pnlYoumi.setOnClickListener(this);
        pnlSubject = (RelativeLayout)view.findViewById(R.id.pnlSubject);
        pnlSubject.setOnClickListener(this);
        pnlGameList = (RelativeLayout)view.findViewById(R.id.pnlGameList);
        pnlGameList.setOnClickListener(this);
        pnlGDT = (RelativeLayout)view.findViewById(R.id.pnlGDT);
        pnlGDT.setOnClickListener(this);
        pnlWDJ = (RelativeLayout)view.findViewById(R.id.pnlWDJ);
        pnlWDJ.setOnClickListener(this);
        pnlGame = (RelativeLayout)view.findViewById(R.id.pnlGame);
        pnlGame.setOnClickListener(this);
        pnlWeiDian = (RelativeLayout)view.findViewById(R.id.pnlWeiDian);
        pnlWeiDian.setOnClickListener(this);

        labNear = (TextView)view.findViewById(R.id.labNear);
        labYoumi = (TextView)view.findViewById(R.id.labYoumi);
        labGameList = (TextView)view.findViewById(R.id.labGameList);
        labGDT = (TextView)view.findViewById(R.id.labGDT);
        labWDJ = (TextView)view.findViewById(R.id.labWDJ);
        labGame = (TextView)view.findViewById(R.id.labGame);
        labWeiDian = (TextView)view.findViewById(R.id.labWeiDian);

        // Each panel block below is applied only when this config value exists; without it every
        // panel keeps its visibility from the layout XML.
        String weiDianStr = MobclickAgent.getConfigParams(getActivity().getApplicationContext(), "WeiDianIntroduce");
        if(weiDianStr!=null){
            // Example: "1,Shop,,,0,Hall,20-50,http...,1,Wall,0,Wall2" enables the shop and first
            // wall panels and hides the hall and second wall panels.
            weiDians = weiDianStr.split(",");
            //新推广位
            if("1".equals(weiDians[0])){
                // The label is optional: a single "1" shows the panel with its default text.
                if(weiDians.length>=2){
                    labWeiDian.setText(weiDians[1]);
                }
                pnlWeiDian.setVisibility(View.VISIBLE);
                divider2.setVisibility(View.VISIBLE);
            }else{
                divider2.setVisibility(View.GONE);
                pnlWeiDian.setVisibility(View.GONE);
            }

            // This value is a separate comma list: field 1 is the show flag and field 2 is the
            // label. With fewer than three fields the panel is left unchanged.
            String[] showGame = MyApp.getShowGame().split(",");
            if(showGame!=null && showGame.length>2){
                if("1".equals(showGame[1])){
                    labGame.setText(showGame[2]);
                    pnlGame.setVisibility(View.VISIBLE);
                }else{
                    pnlGame.setVisibility(View.GONE);
                }
            }

            //App大厅
            if(weiDians.length>=6){
                // Each remaining block is guarded by a minimum length so a short config string
                // leaves those panels as the layout defines them instead of indexing past the
                // array.
                if("1".equals(weiDians[4])){
                    labGameList.setText(weiDians[5]);
                    divider1.setVisibility(View.VISIBLE);
                    pnlGameList.setVisibility(View.VISIBLE);
                }else{
                    pnlGameList.setVisibility(View.GONE);
                    divider1.setVisibility(View.GONE);
                }
            }

            //广点通
            if(weiDians.length>=10){
                // Flag and label pairs follow the same rule: the exact string "1" shows the panel
                // and its divider with the label; any other value hides both.
                if("1".equals(weiDians[8])){
                    labGDT.setText(weiDians[9]);
                    dividerGDT.setVisibility(View.VISIBLE);
                    pnlGDT.setVisibility(View.VISIBLE);
                }else{
                    dividerGDT.setVisibility(View.GONE);
                    pnlGDT.setVisibility(View.GONE);
                }
            }

            //联盟
            if(weiDians.length>=12){
                // Controls a second ad wall panel with the same flag and label rule, read from
                // fields 10 and 11.
                if("1".equals(weiDians[10])){
                    labWDJ.setText(weiDians[11]);
                    dividerWDJ.setVisibility(View.VISIBLE);
                    pnlWDJ.setVisibility(View.VISIBLE);
                }else{
                    pnlWDJ.setVisibility(View.GONE);
                    dividerWDJ.setVisibility(View.GONE);
                }
            }

            // A separate config list controls the video panel: field 4 is the flag and field 5 is
            // the label. youmiIntro is set whenever the list has at least six fields, even when
            // the panel is hidden.
            String[] youmiStr = MyApp.getShowYoumiAdV2().split(",");
            if(youmiStr!=null && youmiStr.length>5){
                youmiIntro = youmiStr[5];
                if ("1".equals(youmiStr[4])) {
                    labYoumi.setText(youmiIntro);
                    dividerYoumi.setVisibility(View.VISIBLE);
                    pnlYoumi.setVisibility(View.VISIBLE);
                }else{
                    pnlYoumi.setVisibility(View.GONE);
                    dividerYoumi.setVisibility(View.GONE);
                }

            }

            // Runs after all flag checks so that, on a shielded channel, the app hall, both ad
            // walls and the video panel stay hidden whatever the config flags say.
            if(MyApp.isChannelShield()){
                pnlGameList.setVisibility(View.GONE);
                divider1.setVisibility(View.GONE);
                dividerGDT.setVisibility(View.GONE);
                pnlGDT.setVisibility(View.GONE);
                pnlWDJ.setVisibility(View.GONE);
                dividerWDJ.setVisibility(View.GONE);
                pnlYoumi.setVisibility(View.GONE);
                dividerYoumi.setVisibility(View.GONE);
            }

            // The near label shows a random count drawn from the "start-end" range in field 6;
            // Integer.parseInt throws NumberFormatException if either end is not a number.
            if(weiDians.length>=8){
                String[] nearRange = weiDians[6].split("-");
                int start = Integer.parseInt(nearRange[0]);
                int end = Integer.parseInt(nearRange[1]);
                // nextInt(end-start) gives 0 up to end-start-1, so the count lies in [start, end).
                // For example, "20-50" gives 20 to 49.
                int num = new Random().nextInt(end-start) + start;
                labNear.setText(getString(R.string.near_article_count,num));
            }
        }
    }

    public void bindHeader(View view){
        pnlHeader = (RelativeLayout)view.findViewById(R.id.pnlHeader);
        viewPager1 = (AutoScrollViewPager)view.findViewById(R.id.viewPager1);
        pnlPagerPoint = (RadioGroup)view.findViewById(R.id.pnlPagerPoint);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d("APP","TabDiscoverFragment.onResume");
        super.onResume();
        // Rebinds the header on every resume, so the pager gets a new adapter and auto scroll
        // restarts each time the fragment comes back.
        showPage();
    }

    @Override
    public void onDestroy() {
        Log.d("APP","TabDiscoverFragment.onDestroy:"+this);
        // Releases the video ad manager before super.onDestroy, while getActivity still returns
        // the activity.
        VideoAdManager.getInstance(getActivity()).onDestroy();
        super.onDestroy();
        // A reward request still running is cancelled so its callback does not run after the
        // fragment is gone.
        if(taskAdClick!=null && taskAdClick.getStatus().equals(AsyncTask.Status.RUNNING)){
            taskAdClick.cancel(true);
        }
    }

    public void showPage(){
        // The header is shown only when at least one pinned subject exists; an empty list or null
        // hides it, including the near-users page.
        if(topSubjects!=null && topSubjects.size()>0){
            bindTopSubjects(topSubjects);
        }else{
            pnlHeader.setVisibility(View.GONE);
        }
    }

    public void loadTopSubject(){
        AsyncTaskLoadTopSubject task = new AsyncTaskLoadTopSubject();
        // executeExt belongs to the project's own AsyncTask class; results reach the header
        // through onProgressUpdate.
        task.executeExt();
    }

    @Override
    public void onClick(View v) {
        // Each panel id maps to one action; ids not listed here do nothing.
        switch (v.getId()){
            case R.id.btnUser:
                parent.showMenu();
                break;
            case R.id.pnlSubject:
                //显示全部活动
                Intent intent = new Intent(getActivity(), TabSubjectActivity.class);
                intent.putExtra("title", "活动专题");
                // Extras are read by TabSubjectActivity; position 1 is the value this panel always
                // passes.
                intent.putExtra("position", 1);
                getActivity().startActivity(intent);
                break;
            case R.id.pnlNear:
                // The near-users screen needs a logged-in user: with no ticket the login screen
                // opens instead. The header's first page uses the same rule.
                if(MyApp.getTicket()==null){
                    intent = new Intent(getActivity(), LoginActivity.class);
                }else{
                    intent = new Intent(getActivity(), NearUserActivity.class);
                }
                getActivity().startActivity(intent);
                break;
            case R.id.pnlBayouShow:
                intent = new Intent(getActivity(),SubjectArticleActivity.class);
                intent.putExtra("Subject", "霸友秀");
                getActivity().startActivity(intent);
                break;
            case R.id.pnlYoumi:
                // Plays the ad requested in setVideoAd; the reward is claimed in videoListener
                // only after the video plays to the end.
                VideoAdManager.getInstance(getActivity()).showVideo(getActivity(), videoListener);
                break;
            case R.id.pnlWeiDian:
                intent = new Intent(getActivity(), XBWeiDianActivity.class);
                intent.putExtra("title","笑神微店");
                intent.putExtra("url", "http://shop.example/s/100000000");
                getActivity().startActivity(intent);
                break;
            case R.id.pnlGameList:
                //app大厅
                intent = new Intent(getActivity(), GameListActivity.class);
                // Unlike the other cases, this uses the fragment's own startActivity.
                startActivity(intent);
                break;
            case R.id.pnlGDT:
                //广点通
                AdUtils.showGDTAPPWall(getActivity());
                break;
            case R.id.pnlWDJ:
                //wdj
                AdUtils.showWDJAPPWall(getActivity());
                break;
        }
    }

    //友盟社会化分享实体
    private UMSocialService mController;

    /**
     * The interrupt tip tells the user that quitting before the end gives no coins, which matches
     * the listener claiming the reward only in onVideoPlayComplete.
     */
    private void setVideoAd() {
        //设置自定义的插播退出弹窗提示语
        VideoAdManager.getInstance(getActivity()).getVideoAdSetting().setInterruptsTips("是否要退出视频\n当前未播放完，退出后不奖励金币");
        //请求视频广告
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

    /**
     * Most callbacks only log. onVideoPlayComplete is the only one that acts: it asks the server
     * for the reward. An interrupted or failed play gives nothing.
     */
    VideoAdListener videoListener = new VideoAdListener() {

        @Override
        public void onVideoPlayFail() {
            Log.d("videoPlay", "failed");
        }

        @Override
        public void onVideoPlayComplete() {
            Log.d("videoPlay", "complete");
            // Only a full play reaches this point.
            thirdAdClick();
        }

        @Override
        public void onVideoPlayInterrupt() {
            Log.d("videoPlay", "interrupt");

        }

        @Override
        public void onDownloadComplete(String id) {
            Log.e("videoPlay", "download complete: " + id);
        }

        @Override
        public void onNewApkDownloadStart() {
            Log.e("videoPlay", "开始下载");
        }

        @Override
        public void onVideoLoadComplete() {
            Log.e("videoPlay", "视频加载完成");
        }

        @Override
        public void onVideoCallback(boolean completeEffect) {
            Log.d("videoPlay", "completeEffect:" + completeEffect);
        }

    };


    /**
     * Reports a completed video to the server and shows the coins it grants. Nothing is sent when
     * no user is logged in.
     */
    private void thirdAdClick(){
        UserInfo user = MyApp.getTicket();
        if(user!=null){
            // Any earlier request still running is cancelled first, so only one claim task runs at
            // a time and the field always holds the latest one.
            if(taskAdClick!=null && taskAdClick.getStatus().equals(AsyncTask.Status.RUNNING)){
                taskAdClick.cancel(true);
            }
            taskAdClick = new AsyncTaskRequestAPI(getActivity());
            RequestPacket request = new RequestPacket();
            // The endpoint and platform and title values are fixed strings; the user id lets the
            // server credit that account.
            request.api = "/?json=gender/gdt_ad_click";
            if(user!=null){
                request.addArgument("userId", user.UserId);
            }
            // isApp is sent as 0 with every video reward claim.
            request.addArgument("isApp",0);
            request.addArgument("platForm","YOUMI");
            request.addArgument("adTitle","YOUMI");

            taskAdClick.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
                @Override
                public void OnPostExecute(ResponsePacket response) {
                    // The response body is expected to be a bare integer amount of coins; an error
                    // or a missing body shows nothing.
                    if(response.Error == null && response.ResponseHTML!=null){
                        try{
                            // Non-numeric bodies throw NumberFormatException, which is only
                            // printed. Zero or a negative amount is parsed but shows no toast.
                            int money = Integer.parseInt(response.ResponseHTML);
                            if(money>0){
                                Utility.showToastMoney(getActivity(), money);
                            }
                        }catch (NumberFormatException e){
                            e.printStackTrace();
                        }
                    }
                }
            });
            taskAdClick.executeExt(request);
        }
    }

    @Override
    public void onDestroyView() {
        if(mController!=null){
            // Removes the share listener when the view goes away so a late share result does not
            // call into a fragment without a view.
            mController.unregisterListener(snsPostListener);
        }
        super.onDestroyView();
    }

    /**
     * Shows a short success or failure toast for a finished share, then unregisters itself, so one
     * registration covers one share.
     */
    private SocializeListeners.SnsPostListener snsPostListener = new SocializeListeners.SnsPostListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
            if(getActivity()!=null){
                // The share library reports success with code 200; any other code counts as a
                // failure.
                if(eCode == 200){
                    // 分享成功
                    Utility.showToast(getActivity().getApplicationContext(), R.string.share_success, Toast.LENGTH_SHORT);
                }else{
                    Utility.showToast(getActivity().getApplicationContext(), R.string.share_faild, Toast.LENGTH_SHORT);
                }
            }
            // Runs even when the fragment is detached, so the listener is always removed after one
            // result.
            if(mController!=null) {
                mController.unregisterListener(snsPostListener);
            }
        }
    };

    /**
     * Shows the header, sets a new adapter, starts auto scroll and syncs the page dots with the
     * current page.
     */
    private void bindTopSubjects(List<Subject> topSubjects){
        pnlHeader.setVisibility(View.VISIBLE);
        // The adapter adds one near-users page before the subjects, so n subjects give n+1 pages.
        SubjectPagerAdapter adapter = new SubjectPagerAdapter(topSubjects);
        // 设置Adatper
        viewPager1.setAdapter(adapter);
        // 开启自动滚动
        viewPager1.startAutoScroll();

        // 翻页时同步指示点
        viewPager1.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Dot i is checked when i equals the selected page; hidden dots are skipped and
                // keep their state.
                for(int i=0;i<pnlPagerPoint.getChildCount();i++){
                    if(pnlPagerPoint.getChildAt(i).getVisibility() == View.VISIBLE) {
                        RadioButton rdo = (RadioButton)pnlPagerPoint.getChildAt(i);
                        if(i == position){
                            rdo.setChecked(true);
                        }else{
                            rdo.setChecked(false);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Shows one dot per page, topSubjects.size()+1 in all. For example, 3 subjects show dots 0
        // to 3 and hide the rest. Pages beyond the number of dot children get no dot.
        for(int i=0; i<pnlPagerPoint.getChildCount(); i++){
            if(i<topSubjects.size()+1){
                pnlPagerPoint.getChildAt(i).setVisibility(View.VISIBLE);
            }else{
                pnlPagerPoint.getChildAt(i).setVisibility(View.GONE);
            }
        }

        // The listener above fires only on later page changes, so the dot for the page shown now
        // is checked here by hand.
        int currentPage = viewPager1.getCurrentItem();
        for(int i=0;i<pnlPagerPoint.getChildCount();i++){
            if(pnlPagerPoint.getChildAt(i).getVisibility() == View.VISIBLE) {
                RadioButton rdo = (RadioButton)pnlPagerPoint.getChildAt(i);
                if(i == currentPage){
                    rdo.setChecked(true);
                }else{
                    rdo.setChecked(false);
                }
            }
        }
    }

    /**
     * 头部置顶专题轮播的适配器，第一页为附近的人
     */
    public class SubjectPagerAdapter extends PagerAdapter {

        /**
         * Holds the list passed in by bindTopSubjects, not a copy; page i+1 shows pageData.get(i).
         */
        private List<Subject> pageData = null;
        private LayoutInflater inflater;
        private ImageLoader imageLoader = ImageLoader.getInstance();

        /**
         * Images are cached in memory and on disk. RGB_565 uses 2 bytes per pixel instead of 4 for
         * ARGB_8888, and ImageScaleType.NONE loads the bitmap without downscaling.
         */
        private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.NONE)
                .resetViewBeforeLoading(false)
                .considerExifParams(false)
                .build();

        /**
         * Subject pages keep their Subject in the banner view's tag; the click opens that
         * subject's article list with its name, banner and icon.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Subject item = (Subject)v.getTag();
                Intent intent = new Intent(getActivity(),SubjectArticleActivity.class);
                intent.putExtra("Subject", item.Name);
                intent.putExtra("Banner",item.Banner);
                intent.putExtra("Icon",item.Icon);
                startActivity(intent);
            }
        };

        /**
         * Used only by the first page: it opens the near-users list when logged in and the login
         * screen otherwise.
         */
        private View.OnClickListener onClickListener1 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if(MyApp.getTicket()==null){
                    intent = new Intent(getActivity(), LoginActivity.class);
                }else{
                    intent = new Intent(getActivity(), NearUserActivity.class);
                }
                startActivity(intent);
            }
        };

        /**
         * getActivity must not be null here; the adapter is only built from bindTopSubjects while
         * the fragment is attached.
         */
        public SubjectPagerAdapter(List<Subject> pageData){
            this.pageData = pageData;
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getCount() {
            // One more than the subject count for the fixed near-users page at position 0.
            return pageData.size()+1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v;
            // Position 0 is always the near-users banner, so subject pages are shifted by one:
            // position p shows pageData.get(p-1).
            if(position==0){
                v = getNearView(container);
            }else{
                v = getView(container, pageData.get(position-1));
            }

            // 把每个page视图对象加入 ViewPager 中
            container.addView(v);
            return v;
        }

        private View getNearView(ViewGroup container){
            // Inflated with a null root; the view gets its layout params when instantiateItem adds
            // it to the container.
            View view = inflater.inflate(R.layout.list_item_subject_pic, null);
            ImageView imgBanner = (ImageView) view.findViewById(R.id.imgBanner);
            // Config field 7 gives a remote banner image when it starts with "http"; otherwise, or
            // with no config, the bundled near banner is shown.
            if(weiDians!=null && weiDians.length>=8){
                if(weiDians[7].startsWith("http")){
                    imageLoader.displayImage(weiDians[7], imgBanner, displayOptions, MyApp.imageLoadingListener);
                }else{
                    imgBanner.setImageResource(R.drawable.img_near_banner);
                }
            }else{
                imgBanner.setImageResource(R.drawable.img_near_banner);
            }

            view.setOnClickListener(onClickListener1);
            return view;
        }

        private View getView(ViewGroup container, Subject data) {
            View view = inflater.inflate(R.layout.list_item_subject_pic, null);
            ImageView imgBanner = (ImageView) view.findViewById(R.id.imgBanner);
            // The click target is the image, not the whole page, because the tag with the Subject
            // is set on the image view.
            imageLoader.displayImage(data.Banner, imgBanner, displayOptions, MyApp.imageLoadingListener);
            imgBanner.setTag(data);
            imgBanner.setClickable(true);
            imgBanner.setOnClickListener(onClickListener);
            return view;
        }

        /*
         * 返回POSITION_NONE，使notifyDataSetChanged()时重建所有页面
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }



        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view itself is the key returned by instantiateItem, so the key can be
            // removed from the container directly.
            container.removeView((View)object);
        }



        @Override
        public boolean isViewFromObject(android.view.View view, Object object) {
            // Compares by identity because instantiateItem returns the page view as its key.
            return view == (android.view.View)object;
        }
    }



    //加载头部Banner
    public class AsyncTaskLoadTopSubject extends com.dalrotia.xiaobao.util.AsyncTask<Void, List<Subject>, String>{

        @Override
        protected void onPreExecute() {
        }

        /**
         * Returns an error message, or null on success or when the fragment is detached. Subject
         * lists go out through publishProgress rather than the return value.
         */
        @Override
        protected String doInBackground(Void... args) {
            String errorMessage = null;

            // Stops early when detached, because getString and the request below need the
            // fragment's activity.
            if (getActivity() == null){
                return errorMessage;
            }

            boolean fromNetwork = false;
            RequestPacket request = new RequestPacket();
            request.api = "/?json=gender/get_subject_recommend";

            // The user id is sent only for a logged-in user; otherwise the request has no user
            // argument.
            if(MyApp.getTicket()!=null){
                request.addArgument("userId", MyApp.getTicket().UserId);
            }

            final ResponsePacket response = new ResponsePacket();
            TransServer server = new TransServer(MyApp.getWebServerHost());
            ApiUtils.packagingArgument(request);
            // The response fields are read right after this call, so this code expects the handler
            // to have been called by the time request returns.
            server.request(request, new ResponseHandler() {

                @Override
                public void onError(Object source, RequestPacket request, Exception e) {
                    response.Error = new ResponseError();
                    if (getActivity() == null){
                        return;
                    }

                    // An exact ServerException is reported as a server error; every other
                    // exception, including subclasses, is reported as a network error. The string
                    // id also serves as the error code.
                    if (e.getClass().equals(ServerException.class)) {
                        response.Error.Code = R.string.alert_ServerErr;
                        response.Error.Message = getString(R.string.alert_ServerErr);
                    } else {
                        response.Error.Code = R.string.alert_NetWorkErr;
                        response.Error.Message = getString(R.string.alert_NetWorkErr);
                    }
                }

                @Override
                public void onReceive(Object source, RequestPacket request,
                                      String responseHtml) {
                    // A body that parses to an error keeps ResponseHTML null, so the JSON branch
                    // below runs only for bodies with no error.
                    response.Error = ResponseError.parseJson(responseHtml);
                    if (response.Error == null) {
                        response.ResponseHTML = responseHtml;
                    }
                }
            });

            // Checked again because the fragment may have detached during the request.
            if (getActivity() == null) return errorMessage;
            List<Subject> result = null;

            DBSubject db = DBHelper.getInstance().getDBSubject();
            if (response.Error == null) {
                // A body that is not a JSON object is treated as a network error and the cached
                // list is used.
                if(response.ResponseHTML.startsWith("{")){
                    try {
                        JSONObject obj = new JSONObject(response.ResponseHTML);
                        if (!obj.isNull("result")) {
                            result = Subject.parseJsonArray(obj.getJSONArray("result"));
                        }

                        // A parsed list is published first and then saved to the database with the
                        // flag set to true, so the next onCreate reads the fresh list.
                        if (result != null) {
                            fromNetwork = true;
                            publishProgress(result);
                            //保存到数据库
                            db.saveList(result, true);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    errorMessage = getString(R.string.alert_NetWorkErr);
                }
            } else {
                errorMessage = response.Error.Message;
            }

            //读取本地置顶缓存
            if(!fromNetwork && result==null){
                // Reached on any failure, or when the JSON had no "result", so the header still
                // shows the last saved pinned subjects.
                result = db.getTopList();
                Log.d("APP","AsyncTaskLoadTopSubject from db result="+result.size());
                publishProgress(result);
            }
            return errorMessage;
        }

        /**
         * values[0] is the list passed to publishProgress; null lists and a detached fragment are
         * ignored.
         */
        @Override
        protected void onProgressUpdate(List<Subject>... values) {
            if (getActivity() == null || values[0]==null)
                return;
            // Replacing the field means the next onResume rebinds with this list rather than the
            // one loaded in onCreate.
            topSubjects = values[0];
            if(topSubjects!=null){
                bindTopSubjects(topSubjects);
            }
        }

        @Override
        protected void onPostExecute(String error) {
            // The returned error message is not shown; this method only checks that the fragment
            // is still attached.
            if (getActivity() == null)
                return;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Utility.println(this + " Canceled");
        }
    }
}
