/*
 * Shows the user's progress toward the next membership level: the level icon, the days left to
 * upgrade, a progress bar from 0 to the level's Max, and a button leading to payment. onCreate
 * reads the stored ticket once, after initView has looked up the views. Without a ticket it shows
 * the non-member state and hides the range labels.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.entity.VipLevel;

public class VipLevelActivity extends BaseActivity implements View.OnClickListener {
	private Button payNow,btnBack;
	private ProgressBar pbAccelerate;
	private TextView labUpgrade,labMin,labMax;
	private ImageView imgVipLevelYear,imgVipLevel;
	private DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_vip_level);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).build();
		initView();
		UserInfo user=MyApp.getTicket();
		if(user==null){
			imgVipLevel.setImageResource(VipLevel.getNoneVipIcon(0));
			imgVipLevelYear.setVisibility(View.GONE);
			labUpgrade.setText("未开通会员");
			payNow.setText("开通会员");
			labMin.setVisibility(View.GONE);
			labMax.setVisibility(View.GONE);
		}
		else{
			int vipLevelIndex=VipLevel.getVipLevelPosition(user.VipPoint);
			VipLevel vipLevel=VipLevel.VipLevels.get(vipLevelIndex);
			// dayLast stays 0 for IsVip values other than 1 and 2, and for non-members.
			int dayLast=0;
			if(user.IsVip==0){
				imgVipLevel.setImageResource(VipLevel.getNoneVipIcon(user.VipPoint));
				imgVipLevelYear.setVisibility(View.GONE);
				labUpgrade.setText("未开通会员");
				payNow.setText("开通会员");
			}
			else{
				if(user.IsVip==2){
					imgVipLevelYear.setVisibility(View.VISIBLE);
					// Remaining points are divided by 15 for IsVip 2 and by 10 for IsVip 1, and
					// adding divisor−1 rounds up. For example, with Max 100 and 71 points, IsVip 1
					// gives (100-71+9)/10 = 3 days.
					dayLast=(vipLevel.Max-user.VipPoint+14)/15;
				}
				else if(user.IsVip==1){
					imgVipLevelYear.setVisibility(View.GONE);
					dayLast=(vipLevel.Max-user.VipPoint+9)/10;
				}
				labUpgrade.setText("还差"+dayLast+"天升级");
				payNow.setText("续费会员");
				imgVipLevel.setImageResource(VipLevel.getVipIcon(user.VipPoint));
			}
			labMin.setVisibility(View.VISIBLE);
			labMax.setVisibility(View.VISIBLE);
			labMin.setText(VipLevel.getVipLevelName(user.VipPoint)+"("+user.VipPoint+")");
			// Passes Max+1 so that the right label names the level for one point past this level's
			// Max, and shows Max itself in brackets.
			labMax.setText(VipLevel.getVipLevelName(vipLevel.Max+1)+"("+vipLevel.Max+")");
			// The bar runs from 0 to the level's Max rather than from the level's lower bound.
			pbAccelerate.setMax(vipLevel.Max);
			pbAccelerate.setProgress(user.VipPoint);
			pbAccelerate.setVisibility(View.VISIBLE);
		}
		
	}
	private void initView() {
		payNow = (Button)findViewById(R.id.payNow);
		payNow.setOnClickListener(this);
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		imgVipLevelYear = (ImageView) findViewById(R.id.imgVipLevelYear);
		imgVipLevel = (ImageView) findViewById(R.id.imgVipLevel);
		labUpgrade=(TextView) findViewById(R.id.labUpgrade);
		labMax=(TextView) findViewById(R.id.labMax);
		labMin=(TextView) findViewById(R.id.labMin);
		pbAccelerate=(ProgressBar) findViewById(R.id.pbAccelerate);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.payNow:
			Intent i = new Intent(this, PayForVIPActivity.class);
			i.putExtra("vipType", 1); 
			// Always opens the one-month payment at a fixed 10.0, regardless of the VipPrice
			// config that VipCenterActivity reads.
			i.putExtra("price", 10.0);
			startActivity(i); 
			break;
		default:
			break;
		}
	}
}
