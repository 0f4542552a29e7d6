/*
 * Shows the details of one subject named by the "Subject" intent extra, with an optional "Banner"
 * image URL extra. onCreate reads both extras before initView, which titles the screen with the
 * name and starts the banner load when the URL begins with http. loadData then hides the detail
 * panel, shows the header spinner and requests the subject's info by name. The reply fills the
 * time, intro, rule and award labels, supplies the banner when none was passed, and saves the
 * subject to the local database.
 */
package com.dalrotia.xiaobao;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.entity.Subject;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SubjectDetailActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Subject name from the intent, used as the screen title and as the "name" argument of the
	 * info request.
	 */
	private String subject=null;
	/**
	 * Banner URL from the intent. It stays null when the extra is absent, which lets the reply's
	 * banner be used instead.
	 */
	private String banner=null;
	private ImageView imgBanner;
	private LinearLayout pnlDetail;
	private ProgressBar progHeader;
	private TextView labTime;
	private TextView labIntro;
	private TextView labRule;
	private TextView labAward;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subject=getIntent().getStringExtra("Subject");
        banner=getIntent().getStringExtra("Banner");
        setContentView(R.layout.subject_detail);
        
        initView();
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
    
    private void initView() {
    	TextView labTitle = (TextView)findViewById(R.id.labTitle);
    	labTitle.setText(subject);
    	Button btnBack = (Button) findViewById(R.id.btnBack);
    	btnBack.setOnClickListener(this);
    	progHeader = (ProgressBar)findViewById(R.id.progHeader);
    	
    	imgBanner = (ImageView)findViewById(R.id.imgBanner);
    	// A null or non-http value loads nothing here.
    	if(banner!=null && banner.startsWith("http")) {
    		ImageLoader.getInstance().displayImage(banner, imgBanner, MyApp.userIconOptions, MyApp.imageLoadingListener);
    	}
    	pnlDetail = (LinearLayout)findViewById(R.id.pnlDetail);
    	labTime = (TextView)findViewById(R.id.labTime);
    	labIntro = (TextView)findViewById(R.id.labIntro);
    	labRule = (TextView)findViewById(R.id.labRule);
    	labAward = (TextView)findViewById(R.id.labAward);
    }
    
	private void loadData() {
		// The panel stays hidden until a reply parses, so an error leaves only the toast.
		pnlDetail.setVisibility(View.GONE);
		progHeader.setVisibility(View.VISIBLE);
		AsyncTaskRequestAPI task = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_subject_info";
		request.addArgument("name", subject);
		task.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// When the activity is already finishing as the reply arrives, the views are left
				// alone.
				if(!isFinishing()) {
					progHeader.setVisibility(View.GONE);
					if(response.Error!=null) {
						Utility.showToast(
							getApplicationContext(), 
							response.Error.Message, 
							Toast.LENGTH_LONG);
					} else {
						// A reply not starting with "{" is treated as a network error and is not
						// parsed.
						if(!response.ResponseHTML.startsWith("{")) {
							Utility.showToast(
								getApplicationContext(), 
								R.string.alert_NetWorkErr, 
								Toast.LENGTH_LONG);
						} else {
							// This local subject shadows the field that holds the name. A null
							// parse result leaves the panel hidden.
							Subject subject=Subject.parseJson(response.ResponseHTML);
							if(subject!=null) {
								// BeginTime and EndTime go to Date as milliseconds and are shown
								// as one range, begin then end.
								String beginTime=StringUtils.formatDateTime(new Date(subject.BeginTime), "yyyy年MM月dd日");
								String endTime=StringUtils.formatDateTime(new Date(subject.EndTime), "yyyy年MM月dd日");
								labTime.setText(beginTime+"到"+endTime);
						    	labIntro.setText(subject.Intro);
						    	labRule.setText(subject.Rule);
						    	labAward.setText(subject.Award);
						    	pnlDetail.setVisibility(View.VISIBLE);
						    	// The reply's banner is used only when the intent gave none. It is
						    	// kept in the field and loaded with its own options only if it
						    	// starts with http.
						    	if(banner==null) {
						    		banner = subject.Banner;
									if(banner!=null && banner.startsWith("http")) {
							    		// Banner options differ from userIconOptions: ARGB_8888
							    		// bitmaps and no scaling.
							    		DisplayImageOptions userIconOptions = new DisplayImageOptions.Builder()
									        .cacheInMemory(true)
									        .cacheOnDisk(true)
									        .bitmapConfig(Bitmap.Config.ARGB_8888)
									        .imageScaleType(ImageScaleType.NONE)
									        .resetViewBeforeLoading(false)
									        .considerExifParams(false)
									        .build();
							    		ImageLoader.getInstance().displayImage(banner, imgBanner, userIconOptions, MyApp.imageLoadingListener);
							    	}
						    	}
						    	// The subject is wrapped in a one-item list for saveList.
						    	List<Subject> subjects = new ArrayList<Subject>();
						    	subjects.add(subject);
								DBHelper.getInstance().getDBSubject().saveList(subjects, false);
							}
						}
					}
				}
			}
		});
		task.executeExt(request);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
		}
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
