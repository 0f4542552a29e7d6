/*
 * Shows one VIP privilege chosen by the "index" intent extra and offers a button that opens the
 * VIP payment screen. The privilege's title, picture and description come from three parallel
 * seven-entry arrays. onCreate reads the index before initView, which depends on it for every
 * choice it makes.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ExclusivePrivilegeActivity extends BaseActivity implements View.OnClickListener {
	
	private Button btnBack;
	private Button buyVIP;
	private TextView labTitle;
	private ImageView imgPrivilege;
	private ImageView imgRules;
	private ImageView imgDiscountRules;
	private TextView labPrivilege;
	
	/**
	 * Index into titles, images and privileges; the values 1 and 6 also show extra rule images.
	 */
	private int index;
	private String[] titles = {"专属标识", "金币加速", "专属封面", "双倍金币", "会员等级", "变色评论", "商城打折"};
	private String[] privileges = {
			"1、开通会员，在您的首页、个人主页、评论区、昵称均改为红色，增加专属标识。\n\n" +
			"2、会员到期后，您的会员专属标识将变灰，此时其他用户也看不到您的尊贵会员标识了。",
			"1、开通会员，笑神每日登陆金币、积分立即加速。\n\n" +
			"2、会员等级越高，金币、积分加速越快。\n\n" +
			"3、会员到期后，将不再享有金币、积分加速。\n\n" +
			"4、会员每日登录加金币、积分规则。", 
			"1、全宇宙第一款为你打造专属封面的APP，彰显您的个性！\n\n" +
			"2、成为会员后，您可以拍照或者上传本地照片作为个人专属笑神App启动页。\n\n" +
			"3、会员到期后，您的封面特权消失。",
			"1、开通会员后，每连续登陆30天送双倍金币。普通用户增加100金币/积分，开通会员增加200金币/积分。\n\n" +
			"2、会员到期后，将不再享有双倍金币。",
			"会员等级的特权介绍",
			"1、开通会员后，在评论区写评论时，可以自定义彩色字体，彰显与众不同的尊贵身份。\n\n" +
			"2、会员到期后，评论区颜色将变默认黑色，此时其他用户也看不到您的变色评论了。", 
			"1、开通会员后，在商城兑换礼品立即享受VIP打折特权。\n\n" +
			"2、会员到期后，将不再享有商城打折特权。\n\n" +
			"3、打折特权规则如下。"};
	/**
	 * Entries 2 and 4 both use pic_cover.
	 */
	private int[] images = {
			R.drawable.exclusive_identification,
			R.drawable.accelerate, 
			R.drawable.pic_cover, 
			R.drawable.double_gold, 
			R.drawable.pic_cover, 
			R.drawable.exclusive_comment, 
			R.drawable.exclusive_mall,};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_exclusive_privilege);
		// The launching intent must carry extras; if the "index" key is missing, it reads as 0,
		// the first privilege.
		index = getIntent().getExtras().getInt("index");
		
		initView();
	}

	private void initView() {
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		buyVIP = (Button)findViewById(R.id.buyVIP);
		buyVIP.setOnClickListener(this);
		
		labTitle = (TextView)findViewById(R.id.labTitle);
		imgPrivilege = (ImageView)findViewById(R.id.imgPrivilege);
		
		imgRules = (ImageView)findViewById(R.id.imgRules);
		imgDiscountRules = (ImageView)findViewById(R.id.imgDiscountRules);
		labPrivilege = (TextView)findViewById(R.id.labPrivilege);
		
		// 按钮文字（续费会员 or 开通会员）
		if(MyApp.getTicket() != null && MyApp.getTicket().IsVip != 0) {
			buyVIP.setText("续费会员");
		} else {
			buyVIP.setText("开通会员");
		}
		
		// 会员规则按钮(金币加速显示)
		if(index == 1) {
			imgRules.setVisibility(View.VISIBLE);
		} else {
			imgRules.setVisibility(View.GONE);
		}
		
		// 打折规则按钮（商城打折显示）
		if(index == 6) {
			imgDiscountRules.setVisibility(View.VISIBLE);
		} else {
			imgDiscountRules.setVisibility(View.GONE);
		}
		
		// 标题文字
		if(index < titles.length) {
			labTitle.setText(titles[index]);
		}
		
		// 图片
		if(index < images.length) {
			imgPrivilege.setImageResource(images[index]);
		}
		
		// 文字描述
		if(index < privileges.length) {
			labPrivilege.setText(privileges[index]);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
			break;
		
			case R.id.buyVIP:
				Intent intent = new Intent(this, PayForVIPActivity.class);
				// Always requests VIP type 1 at a price of 10.00, passed as a double extra,
				// whatever privilege is shown.
				intent.putExtra("vipType", 1);
				intent.putExtra("price", 10.00);
				startActivity(intent);
			break; 
		}
	}
}
