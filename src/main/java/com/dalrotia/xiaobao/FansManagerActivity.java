/*
 * Hosts two pages, the fans list and the followed list, in a ViewPager kept in step with a
 * RadioGroup of tabs. Checking a radio scrolls the pager to that radio's index. Selecting a page
 * checks the matching radio and tells the page's fragment through OnTabChangeListener. The
 * Intent's Type extra picks the first page shown.
 */
package com.dalrotia.xiaobao;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.Fragment.MyFragmentPagerAdapter;
import com.dalrotia.xiaobao.Fragment.TabMyAttentionFragment;
import com.dalrotia.xiaobao.Fragment.TabMyFansFragment;

import java.util.ArrayList;

public class FansManagerActivity extends BaseFragmentActivity implements View.OnClickListener {
	private ViewPager viewPager1;
	private RadioGroup pnlTabs;
	private ProgressBar progHeader;
	/**
	 * Index of the first page shown; 0, the fans page, when the Intent has no Type.
	 */
	private int type;//默认显示界面
	
	public static final int TAB_FANS = 0;
	public static final int TAB_ATTENTION = 1;
	public static final int TAB_MESSAGE = 2;
	
	/**
	 * Page fragments that implement this are told their position each time their tab is selected.
	 */
	public interface OnTabChangeListener{
		void onTabSelected(int position);
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fans_manager);
        
        type = getIntent().getIntExtra("Type", 0);
        
        Button btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        
        progHeader = (ProgressBar)findViewById(R.id.progHeader);
        
        pnlTabs = (RadioGroup)findViewById(R.id.pnlTabs);
        pnlTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Radios are matched to pages by child order, so the group's children must be
					// in the same order as the pages added in bindView.
					for(int i = 0; i < pnlTabs.getChildCount(); i++){
						if(pnlTabs.getChildAt(i).getId() == checkedId){
							viewPager1.setCurrentItem(i, true);
							break;
						}
					}
				}
        	}
        );
        // Assigned after the radio listener is registered; the listener reads it only when a radio
        // is checked later.
        viewPager1 = (ViewPager)findViewById(R.id.viewPager1);

        bindView();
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
    
    public void setHeaderWaiting(boolean show){
    	if(show){
    		progHeader.setVisibility(View.VISIBLE);
    	}else{
    		progHeader.setVisibility(View.GONE);
    	}
    }
    
	private void bindView() {
		ArrayList<Fragment> tabPages = new ArrayList<Fragment>();
		tabPages.add(new TabMyFansFragment());
		tabPages.add(new TabMyAttentionFragment());
		
		MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), tabPages);
		viewPager1.setAdapter(adapter);
		viewPager1.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				checkRadio(position);
				selectedTab(position);
			}
		});
		
		// setCurrentItem raises onPageSelected only when the page changes, and the pager already
		// starts at 0. So the fans page is notified directly here. Any other Type reaches
		// selectedTab through the listener above.
		viewPager1.setCurrentItem(type);
		if(type == TAB_FANS)selectedTab(type);
	}
	private void selectedTab(final int position){
		// Posting defers the fragment lookup until after the current setup work. instantiateItem,
		// called with the pager as container, gives the fragment at that position.
		viewPager1.post(new Runnable(){
			@Override
			public void run() {
				Fragment frament = (Fragment)viewPager1.getAdapter().instantiateItem(viewPager1, position);
				if(frament instanceof OnTabChangeListener){
					OnTabChangeListener listener = (OnTabChangeListener)frament;
					listener.onTabSelected(position);
				}				
			}});
	}
	private void checkRadio(int position){
		// Checking the radio also fires the group's listener, which asks the pager for the page it
		// is already on.
		for(int i = 0; i < pnlTabs.getChildCount(); i++){
			if(i == position){
				((RadioButton)pnlTabs.getChildAt(i)).setChecked(true);
				break;
			}
		}
	}
	public void selectTabPage(int position){
		// Positions outside the tab count are ignored. Valid positions scroll with animation,
		// which then fires onPageSelected.
		for(int i = 0; i < pnlTabs.getChildCount(); i++){
			if(i == position){
				viewPager1.setCurrentItem(i, true);
				break;
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			finish();
			break;
			
		}
	}
	
    @Override
    protected void onDestroy() {  	
        super.onDestroy();
    }
}
