/*
 * Shows winning records and exchange records as two swipeable pages kept in step with a row of
 * radio tabs. The Type extra picks the starting page (0 winning, 1 exchange), FromNotify makes
 * leaving return to MainActivity, and Share opens a share sheet once the layout is running.
 * setHeaderWaiting and selectTabPage are public for other code to drive the header spinner and the
 * page.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.Fragment.ExchangeLogFragment;
import com.dalrotia.xiaobao.Fragment.MyFragmentPagerAdapter;
import com.dalrotia.xiaobao.Fragment.WinningLogFragment;
import com.dalrotia.xiaobao.util.ShareUtils;

import java.util.ArrayList;

public class GiftLogActivity extends BaseFragmentActivity implements OnClickListener {
	private RadioGroup pnlTabs;
	private TextView labQQ;
	private ProgressBar progHeader;

	private int type;
	private ViewPager viewPager1;
	private boolean fromNotify = false;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_log);

		type = getIntent().getIntExtra("Type", 1);// 0为中奖记录,1为兑换记录
		fromNotify = getIntent().getBooleanExtra("FromNotify", false);// 是否来自消息提醒页面;
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		pnlTabs = (RadioGroup) findViewById(R.id.pnlTabs);
		// Tabs map to pages by child index, so the tab order in the layout must match the page
		// order built in bindView.
		pnlTabs.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < pnlTabs.getChildCount(); i++) {
					if (pnlTabs.getChildAt(i).getId() == checkedId) {
						viewPager1.setCurrentItem(i, true);
						break;
					}
				}
			}
		});
		viewPager1 = (ViewPager) findViewById(R.id.viewPager1);
		labQQ = (TextView) findViewById(R.id.labQQ);
		bindView();
		boolean share=getIntent().getBooleanExtra("Share", false);
		if(share){
			// Posted to the view's queue so the share sheet opens only after onCreate has finished
			// and the UI thread reaches it.
			labQQ.post(new Runnable() {
				@Override
				public void run() {
					String shareUrl=MobclickAgent.getConfigParams(GiftLogActivity.this, "AppHome");
					// The configured address is used only if it has more than 10 characters after
					// trimming; otherwise the built-in default applies.
					if(shareUrl==null || shareUrl.trim().length()<=10){//友盟服务端没有返回此值时，采用默认地址
						shareUrl="http://www.app-home.example/about.html";
					}
					// The page name is swapped and the query appended, e.g. GiftId 7 and UserId 3
					// give "gift.php?id=7&uid=3".
					shareUrl=shareUrl.replace("about.html", "gift.php");
					shareUrl+="?id="+getIntent().getIntExtra("GiftId", 0)+"&uid="+MyApp.getTicket().UserId;
					ShareUtils.openShare(GiftLogActivity.this, getString(R.string.app_name),"看笑神真的能赚礼物，刚刚兑换了"+getIntent().getStringExtra("GiftName")+"，大家都来试试手气吧！",null,shareUrl);
				}
			});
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
	public void setHeaderWaiting(boolean waiting) {
		if (waiting) {
			progHeader.setVisibility(View.VISIBLE);
		} else {
			progHeader.setVisibility(View.GONE);
		}
	}
	private void bindView(){
		labQQ.setText(this.getString(R.string.gift_exchange_prompt1,MyApp.getAuditCustomerQQ()));
		
		ArrayList<android.support.v4.app.Fragment> tabPages = new ArrayList<android.support.v4.app.Fragment>();
		
		tabPages.add(new WinningLogFragment());// 中奖记录
		tabPages.add(new ExchangeLogFragment());// 兑换记录
		// Page 0 is winning records and page 1 exchange records, matching the Type values.
		MyFragmentPagerAdapter adapter=new MyFragmentPagerAdapter(this.getSupportFragmentManager(), tabPages);
		viewPager1.setAdapter(adapter);
		// Swiping checks the matching tab, and checking a tab moves the pager, keeping both in
		// step.
		viewPager1.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				checkRadio(position);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		viewPager1.setCurrentItem(type);
	}
	/**
	 * Checking one radio lets the RadioGroup uncheck the rest; a position outside the tab count
	 * changes nothing.
	 */
	private void checkRadio(int position) {
		for (int i = 0; i < pnlTabs.getChildCount(); i++) {
			if (i == position) {
				RadioButton radio = (RadioButton) pnlTabs.getChildAt(i);
				radio.setChecked(true);
				break;
			}
		}
	}
	/**
	 * Positions outside the tab count are ignored, so the pager only moves to pages that have a
	 * tab.
	 */
	public void selectTabPage(int position){
		for (int i = 0; i < pnlTabs.getChildCount(); i++) {
			if (i == position) {				
				viewPager1.setCurrentItem(i,true);
				break;
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			beforeFinish();
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			beforeFinish();
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	/**
	 * CLEAR_TOP brings an existing MainActivity forward and clears activities above it, so a log
	 * opened from a notification returns to the main screen.
	 */
	private void beforeFinish() {
		if (fromNotify) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	protected void onDestroy() {
		super.onDestroy();
	}
}
