/*
 * Hosts one subject fragment in pnlBody, chosen by the "position" extra: TopSubjectFragment for 0
 * and SubjectListFragment for 1. Title and flags come from the launching intent's extras. The
 * refresh button calls the fragment's refresh and swaps in the progress bar. The fragment then
 * reports loading through PageStatusListener, and onPageLoading applies that to the header only
 * after a refresh has been clicked.
 */
package com.dalrotia.xiaobao;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrotia.xiaobao.Fragment.PageStatusListener;
import com.dalrotia.xiaobao.Fragment.SubjectListFragment;
import com.dalrotia.xiaobao.Fragment.TopSubjectFragment;

public class TabSubjectActivity extends FragmentActivity implements	View.OnClickListener, PageStatusListener {
	private TextView tvTitle;
	private Button btnBack;
	private FrameLayout pnlBody;
	private Fragment fragment;
	/**
	 * Set to true on the first refresh click and never reset, so every later loading event also
	 * toggles the header.
	 */
	private boolean flag=false;//判断是否点击了刷新按钮
	public boolean fromPostArticle=false;//是否从投稿页面跳转过来
	// header
	protected ProgressBar progHeader;
	protected Button btnRefresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_subject_bayoushow);
		initView();
		// The launching intent must carry extras containing "title", "position" and
		// "fromPostArticle".
		String title = getIntent().getExtras().getString("title");
		tvTitle.setText(title);
		int position = getIntent().getExtras().getInt("position");
		fromPostArticle=getIntent().getExtras().getBoolean("fromPostArticle");
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Any position other than 0 or 1 leaves fragment null, so nothing is shown and refresh
		// does nothing.
		switch (position) {
		case 0:
			fragment = new TopSubjectFragment();
			break;
		case 1:
		{
			fragment = new SubjectListFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("fromPostArticle", fromPostArticle);
			fragment.setArguments(bundle);
		}
		break;
		}
		if (fragment != null) {
			transaction.replace(R.id.pnlBody, fragment, "SubjectListFragment");
			// commitAllowingStateLoss lets the commit go ahead even after the state has been
			// saved, at the cost of losing it if that state is restored.
			transaction.commitAllowingStateLoss();
		}
	}

	protected void initView() {
		this.tvTitle = (TextView) findViewById(R.id.tvTitle);
		this.btnBack = (Button) findViewById(R.id.btnBack);
		this.btnBack.setOnClickListener((android.view.View.OnClickListener) this);
		this.pnlBody = (FrameLayout) findViewById(R.id.pnlBody);
		this.btnRefresh=(Button) findViewById(R.id.btnRefresh);
		this.btnRefresh.setOnClickListener((android.view.View.OnClickListener) this);
		this.progHeader = (ProgressBar) findViewById(R.id.progHeader);
		this.progHeader.setVisibility(View.GONE);
	}
	
	/**
	 * Shows either the progress bar or the refresh button, never both.
	 */
	public void showWaitingView(boolean waiting){
		if (waiting) {
			progHeader.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.GONE);
		} else {
			progHeader.setVisibility(View.GONE);
			btnRefresh.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnRefresh://点击刷新
			if(fragment!=null){
				flag=true;
				progHeader.setVisibility(View.VISIBLE);
				btnRefresh.setVisibility(View.GONE);
				// refresh is called through a cast to the concrete fragment type, so only these
				// two types respond.
				if(fragment instanceof TopSubjectFragment){
					((TopSubjectFragment)fragment).refresh();
				}else if(fragment instanceof SubjectListFragment){
					((SubjectListFragment)fragment).refresh();
				}
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		Log.d("APP", this.getClass().getSimpleName() + ".onDestroy");
		super.onDestroy();
	}

	@Override
	public void onPageLoading(String tag, boolean isLoading) {
		// Loading events from the first load are ignored, so the header changes only after the
		// user has asked for a refresh.
		if(flag){
			showWaitingView(isLoading);
		}
	}

}
