/*
 * Shows the signed-in user's membership page: a profile header, the membership status, four
 * membership price options and links to the privilege pages. initView looks up the views and fills
 * in the prices, the banner and the award labels. It reads remote config params when the network
 * is connected and uses built-in defaults otherwise. bindUserInfo then renders the ticket held by
 * MyApp. onResume re-runs initView and starts requestUserInfo, whose background result replaces
 * the stored ticket and calls bindUserInfo again. onClick sends each tapped view to the payment,
 * help or privilege screens, and any price it passes comes from the same prices array that
 * initView parsed.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.entity.Level;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.entity.VipLevel;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.NetworkUtil;
import com.dalrotia.xiaobao.util.StringUtils;

import java.util.Date;

public class VipCenterActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Request code that every price option passes to startActivityForResult and that
	 * onActivityResult compares against.
	 */
	private static int PAY_FOR_VIP=1;
	private DisplayImageOptions options;
	private Button btnBack;
	private LinearLayout pnlVip;
	private ImageView imgLevel,imgVipLevel,imgIcon,imgVipLevelYear;
	private TextView labName, labID, labVipStatus, lab1,lab3,lab6,lab12;
	private RelativeLayout labVipPrice1,labVipPrice3,labVipPrice6,labVipPrice12,labExclusiveTag,labVipLevel,labVipAccelerate,labExclusiveCover,labExclusiveComment,labExclusiveMall,labVipDoubleGold;
	private TextView labDiscount3,labDiscount6,labDiscount12;
	private ImageView imgBanner,imgCommentNew,imgMallNew;
	private TextView labHelp,gold1,gold3,gold6,gold12;
	private UserInfo user;
	private double price;
	/**
	 * Discount factors for 3, 6 and 12 months, parsed from prices[1..3]; a total is multiplied by
	 * factor/10, so 10 means no discount.
	 */
	private Double[] dPrices;
	/**
	 * prices holds the monthly price followed by the three discount factors; the default gives
	 * 10.0 per month with no discount. bannerInfos holds the banner's click tag and image URL.
	 */
	private String banner,bannerInfos[],prices[]={"10.0","10","10","10"};
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * At most one user-info request is kept here; requestUserInfo and onDestroy cancel it while it
	 * is running.
	 */
	private AsyncTaskRequestAPI taskRequestUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_vip_center);
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).build();
		// initView must run before bindUserInfo, because bindUserInfo writes to the views that
		// initView looks up.
		initView();
		user = MyApp.getTicket();
		if (user != null) {
			bindUserInfo();
		} else {
			// Without a ticket the whole membership panel stays hidden, and onResume does not
			// request a refresh either.
			pnlVip.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initView runs again on each resume so that prices, the banner and the new-item badges
		// pick up changes, such as the mall badge cleared in onClick.
		initView();
		user = MyApp.getTicket();
		if (user != null) {
			// The refreshed user arrives asynchronously; until then the screen shows the cached
			// ticket bound in onCreate.
			requestUserInfo(user.UserName, user.Platform);
		}
	}

	/**
	 * Rereads the ticket from MyApp instead of trusting the field, so it shows whatever
	 * requestUserInfo stored last.
	 */
	public void bindUserInfo() {
		user = MyApp.getTicket();
		if (user != null) {
			pnlVip.setVisibility(View.VISIBLE);
			if (user.UserIcon == null) {
				imgIcon.setImageResource(R.drawable.icon_user_default);
			} else {
				imageLoader.displayImage(user.UserIcon, imgIcon, options, MyApp.imageLoadingListener);
			}
			int levelIndex = Level.getLevelPosition(user.Point);
			Level level = Level.Levels.get(levelIndex);
			// Wrapping the id in commas matches only a whole entry of the comma-separated list, so
			// id 12 does not match inside ",123,".
			if (MyApp.getGuanFangHaos().indexOf("," + user.UserId + ",") >= 0) {
				imgLevel.setImageResource(R.drawable.icon_lvgf);
			} else {
				// level icons are consecutive drawables starting at this resource id
				imgLevel.setImageResource(2130838048 + levelIndex);
			}
			VipLevel.getVipLevelPosition(user.VipPoint);
			// IsVip 0 means no membership, and 2 also shows the yearly badge; any other nonzero
			// value is shown as plain membership.
			if (user.IsVip == 0) {
				imgVipLevel.setImageResource(VipLevel
						.getNoneVipIcon(user.VipPoint));
				labVipStatus.setText("会员状态：未开通会员");
				imgVipLevelYear.setVisibility(View.GONE);
			} else {
				labName.setTextColor(0xffff0000);
				labVipStatus
						.setText("会员有效期："
								+ StringUtils.formatDateTime(
										new Date(user.VipExpires),
										"yyyy年MM月dd日"));
				if (user.IsVip == 2) {
					imgVipLevelYear.setImageResource(R.drawable.icon_vip_year);
					imgVipLevelYear.setVisibility(View.VISIBLE);
				} else {
					imgVipLevelYear.setVisibility(View.GONE);
				}
				imgVipLevel
						.setImageResource(VipLevel.getVipIcon(user.VipPoint));
			}
			labName.setText(user.UserNick);
			labID.setText(getString(R.string.user_lab_id, user.UserNumber));
		}
	}

	private void initView() {
		pnlVip = (LinearLayout) findViewById(R.id.pnlVip);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		gold1=(TextView) findViewById(R.id.gold1);
		gold3=(TextView) findViewById(R.id.gold3);
		gold6=(TextView) findViewById(R.id.gold6);
		gold12=(TextView) findViewById(R.id.gold12);

		imgMallNew=(ImageView) findViewById(R.id.imgMallNew);
		imgCommentNew=(ImageView) findViewById(R.id.imgCommentNew);
		if(MyApp.isMallNew()){
			imgMallNew.setVisibility(View.VISIBLE);
		}else{
			imgMallNew.setVisibility(View.GONE);
		}
		if(MyApp.isCommentNew()){
			imgCommentNew.setVisibility(View.VISIBLE);
		}else{
			imgCommentNew.setVisibility(View.GONE);
		}
		
		imgIcon = (ImageView) findViewById(R.id.imgIcon);
		imgVipLevelYear = (ImageView) findViewById(R.id.imgVipLevelYear);
		imgLevel = (ImageView) findViewById(R.id.imgLevel);
		imgVipLevel = (ImageView) findViewById(R.id.imgVipLevel);
		labName = (TextView) findViewById(R.id.labName);
		labID = (TextView) findViewById(R.id.labID);
		labVipStatus = (TextView) findViewById(R.id.labVipStatus);
		imgBanner = (ImageView) findViewById(R.id.imgBanner);
		// Remote config is read only when the device is connected; offline, the built-in banner
		// and the default prices are used.
		if(NetworkUtil.isNetworkConnected(this)){
			String VipPrice = MobclickAgent.getConfigParams(this, "VipPrice");
			if (!TextUtils.isEmpty(VipPrice)) {
				// VipPrice needs at least four numeric fields: with fewer, prices[1..3] below
				// throws ArrayIndexOutOfBoundsException, and a non-number throws
				// NumberFormatException.
				prices = VipPrice.split(",");
			} else {
				prices = new String[]{"10.0","10","10","10"};
			}
			banner = MobclickAgent.getConfigParams(this, "PrivilegeBannerPic");
			if (!TextUtils.isEmpty(banner)) {
				 // PrivilegeBannerPic is read as "tag,imageUrl". The tag becomes the banner's
				 // target index in onClick, and the banner is hidden unless the second field
				 // starts with http.
				 bannerInfos=banner.split(",");
				 if(bannerInfos.length>=2&&!TextUtils.isEmpty(bannerInfos[1])&&bannerInfos[1].startsWith("http")){
					imgBanner.setTag(bannerInfos[0]);
					imgBanner.setVisibility(View.VISIBLE);
					imageLoader.displayImage(bannerInfos[1], imgBanner, options,
							MyApp.imageLoadingListener);
				 }
				 else {
						imgBanner.setVisibility(View.GONE);
					}
			} else {
				// With no banner config, the built-in picture is shown with tag 2, which onClick
				// opens as privilege index 2.
				imgBanner.setVisibility(View.VISIBLE);
				imgBanner.setImageResource(R.drawable.vip_pager_pic);
				imgBanner.setTag("2");
			}
		}else{
			imgBanner.setVisibility(View.VISIBLE);
			imgBanner.setImageResource(R.drawable.vip_pager_pic);
			imgBanner.setTag("2");
			prices = new String[]{"10.0","10","10","10"};
		}
		imgBanner.setOnClickListener(this);
		labHelp = (TextView) findViewById(R.id.labHelp);
		labHelp.setOnClickListener(this);
		labVipPrice1=(RelativeLayout) findViewById(R.id.labVipPrice1);
		labVipPrice1.setOnClickListener(this);
		labVipPrice3=(RelativeLayout) findViewById(R.id.labVipPrice3);
		labVipPrice3.setOnClickListener(this);
		labVipPrice6=(RelativeLayout) findViewById(R.id.labVipPrice6);
		labVipPrice6.setOnClickListener(this);
		labVipPrice12=(RelativeLayout) findViewById(R.id.labVipPrice12);
		labVipPrice12.setOnClickListener(this);
		lab1=(TextView) findViewById(R.id.lab1);
		lab3=(TextView) findViewById(R.id.lab3);
		lab6=(TextView) findViewById(R.id.lab6);
		lab12=(TextView) findViewById(R.id.lab12);
		labDiscount3=(TextView) findViewById(R.id.labDiscount3);
		labDiscount6=(TextView) findViewById(R.id.labDiscount6);
		labDiscount12=(TextView) findViewById(R.id.labDiscount12);
		// Worked example with prices "10,9,8,7": one month costs 10.0, three months 10*3*9/10 =
		// 27.0, six months 48.0 and twelve months 84.0, and the labels read "9.0折", "8.0折" and
		// "7.0折".
		price=Double.parseDouble(prices[0]);
		lab1.setText("￥"+price);
		dPrices=new Double[]{Double.parseDouble(prices[1]),Double.parseDouble(prices[2]),Double.parseDouble(prices[3])};
		labDiscount3.setText(dPrices[0]+"折");
		labDiscount6.setText(dPrices[1]+"折");
		labDiscount12.setText(dPrices[2]+"折");
		// A factor of exactly 10 hides the discount badge and prints the plain multiple of the
		// monthly price.
		if(dPrices[0]!=10D){
			lab3.setText("￥"+(price*3*dPrices[0]/10));
			labDiscount3.setVisibility(View.VISIBLE);
		}
		else{
			lab3.setText("￥"+(price*3));
			labDiscount3.setVisibility(View.GONE);
		}
		if(dPrices[1]!=10D){
			lab6.setText("￥"+(price*6*dPrices[1]/10));
			labDiscount6.setVisibility(View.VISIBLE);
		}
		else{
			lab6.setText("￥"+(price*6));
			labDiscount6.setVisibility(View.GONE);
		}
		if(dPrices[2]!=10D){
			lab12.setText("￥"+(price*12*dPrices[2]/10));
			labDiscount12.setVisibility(View.VISIBLE);
		}
		else{
			lab12.setText("￥"+(price*12));
			labDiscount12.setVisibility(View.GONE);
		}
		labExclusiveTag=(RelativeLayout) findViewById(R.id.labExclusiveTag);
		labExclusiveTag.setOnClickListener(this);
		labVipLevel=(RelativeLayout) findViewById(R.id.labVipLevel);
		labVipLevel.setOnClickListener(this);
		labVipAccelerate=(RelativeLayout) findViewById(R.id.labVipAccelerate);
		labVipAccelerate.setOnClickListener(this);
		labExclusiveCover=(RelativeLayout) findViewById(R.id.labExclusiveCover);
		labExclusiveCover.setOnClickListener(this);
		labExclusiveComment=(RelativeLayout) findViewById(R.id.labExclusiveComment);
		labExclusiveComment.setOnClickListener(this);
		labExclusiveMall=(RelativeLayout) findViewById(R.id.labExclusiveMall);
		labExclusiveMall.setOnClickListener(this);
		labVipDoubleGold=(RelativeLayout) findViewById(R.id.labVipDoubleGold);
		labVipDoubleGold.setOnClickListener(this);
		// AwardGold is read as bonus gold for 1, 3, 6 and 12 months, plus an optional fifth "true"
		// flag that shows the mall row. A value of "0" hides that label, and fewer than four
		// fields leaves the labels as the layout set them.
		String awardGold=MyApp.getAwardGold();
		if(!TextUtils.isEmpty(awardGold)){
			String[] awards=awardGold.split(",");
			if(awards!=null&&awards.length>=4){
				if("0".equals(awards[0]))
					gold1.setVisibility(View.GONE);
				else{
					gold1.setVisibility(View.VISIBLE);
					gold1.setText(getString(R.string.vip_award_gold,awards[0]));
				}
				if("0".equals(awards[1]))
					gold3.setVisibility(View.GONE);
				else{
					gold3.setVisibility(View.VISIBLE);
					gold3.setText(getString(R.string.vip_award_gold,awards[1]));
				}
				if("0".equals(awards[2]))
					gold6.setVisibility(View.GONE);
				else{
					gold6.setVisibility(View.VISIBLE);
					gold6.setText(getString(R.string.vip_award_gold,awards[2]));
				}
				if("0".equals(awards[3]))
					gold12.setVisibility(View.GONE);
				else{
					gold12.setVisibility(View.VISIBLE);
					gold12.setText(getString(R.string.vip_award_gold,awards[3]));
				}
				
			}
			// With fewer than five fields the mall row keeps its layout visibility.
			if(awards!=null&&awards.length>=5){
				String showMall=awards[4];
				if("true".equals(showMall))
					labExclusiveMall.setVisibility(View.VISIBLE);
				else
					labExclusiveMall.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The default intent targets the payment screen, so the price cases only add extras while
		// the other cases replace it.
		Intent i = new Intent(this, PayForVIPActivity.class);
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.labHelp:
			  i=new Intent(this,HelpActivity.class);
				String url=MobclickAgent.getConfigParams(this,"HelpPage");
				// A HelpPage value of five characters or fewer counts as missing and the fixed
				// address is used; the suffix below is appended in both cases.
				if(url==null||url.length()<=5){
					url="http://www.helpsite.example/help";
				}
				i.putExtra("Url",url+"s/25");
				startActivity(i);
			break;
		case R.id.imgBanner:
			// The tag is the string set by initView; a non-numeric tag from config throws
			// NumberFormatException here.
			int index = Integer.parseInt((String)imgBanner.getTag());
			// Indexes 0-3, 5 and 6 open the matching privilege page and 4 opens the level page;
			// any other number opens the one-month payment at the configured price.
			switch (index){
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
			case 6:
				 i = new Intent(this, ExclusivePrivilegeActivity.class);
				 i.putExtra("index", index);
				 startActivity(i);
				break;
			case 4:
				i = new Intent(this, VipLevelActivity.class);
				startActivity(i);
				break;
			default:
				i.putExtra("vipType", 1);
				i.putExtra("price", Double.parseDouble(prices[0]));
				startActivity(i);
				break;
			}
			break;
		case R.id.labVipPrice1:
			 i.putExtra("vipType", 1); 
			 i.putExtra("price",Double.parseDouble(prices[0]));
			 startActivityForResult(i, PAY_FOR_VIP);
			break;
		case R.id.labVipPrice3:
			 i.putExtra("vipType", 3); 
			 // Uses the same formula as the lab3 label, so the amount charged matches the amount
			 // shown, for example 27.0 for price 10 and factor 9.
			 i.putExtra("price",price*3*Double.parseDouble(prices[1])/10);
			 startActivityForResult(i, PAY_FOR_VIP);
			break;
		case R.id.labVipPrice6:
			 i.putExtra("vipType", 6); 
			 i.putExtra("price",price*6*Double.parseDouble(prices[2])/10);
			 startActivityForResult(i, PAY_FOR_VIP);
			break;
		case R.id.labVipPrice12:
			 i.putExtra("vipType", 12); 
			 i.putExtra("price", price*12*Double.parseDouble(prices[3])/10);
			 startActivityForResult(i, PAY_FOR_VIP);
			break;
		case R.id.labExclusiveMall:
			// Clearing the flag hides the new badge the next time initView runs, on resume.
			MyApp.setMallNew(false);
			i = new Intent(this, ExclusivePrivilegeActivity.class);
			i.putExtra("index", 6);
			startActivity(i);
			break;
		case R.id.labExclusiveComment:
			MyApp.setCommentNew(false);
			i = new Intent(this, ExclusivePrivilegeActivity.class);
			i.putExtra("index", 5);
			startActivity(i);
			break;
		case R.id.labExclusiveCover:
			// Without a ticket the cover row shows the privilege description instead of the cover
			// screen.
			if(MyApp.getTicket()==null){
				i = new Intent(this, ExclusivePrivilegeActivity.class);
				i.putExtra("index", 2);
			}else
			 i = new Intent(this, CoverActivity.class);
			startActivity(i);
			break;
		case R.id.labExclusiveTag:
			i = new Intent(this, ExclusivePrivilegeActivity.class);
			i.putExtra("index", 0);
			startActivity(i);
			break;
		case R.id.labVipLevel:
			i = new Intent(this, VipLevelActivity.class);
			startActivity(i);
			break;
		case R.id.labVipAccelerate:
			i = new Intent(this, ExclusivePrivilegeActivity.class);
			i.putExtra("index", 1);
			startActivity(i);
			break;
		case R.id.labVipDoubleGold:
			i = new Intent(this, ExclusivePrivilegeActivity.class);
			i.putExtra("index", 3);
			startActivity(i);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==PAY_FOR_VIP){
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A request still running is cancelled when the screen goes away; the listener also
		// returns early while the activity is finishing.
		if (taskRequestUserInfo != null
				&& taskRequestUserInfo.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestUserInfo.cancel(true);
		}
	}
	
	/**
	 * Replaces any request still running, so only the latest refresh is kept in
	 * taskRequestUserInfo.
	 */
	public void requestUserInfo(String userName, String platform) {
		if (taskRequestUserInfo != null
				&& taskRequestUserInfo.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequestUserInfo.cancel(true);
		}
		taskRequestUserInfo = new AsyncTaskRequestAPI(this);
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_user_info";
		request.addArgument("userName", userName);
		request.addArgument("platform", platform);
		taskRequestUserInfo
				.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
					@Override
					public void OnPostExecute(ResponsePacket response) {
						// Responses that arrive while finishing, that carry an Error, or whose
						// body is not a JSON object are ignored, and the cached ticket stays.
						if (VipCenterActivity.this.isFinishing())
							return;
						if (response.Error != null)
							return;
						if (response.ResponseHTML.startsWith("{")) {
							UserInfo user = UserInfo
									.parseJson(response.ResponseHTML);
							// Missing fields get defaults before the user is stored, so later
							// readers of the ticket see a non-null UserId and Platform; the
							// UserId is the one of the ticket this request was made for.
							if (user.UserId == null) {
								user.UserId = VipCenterActivity.this.user.UserId;
							}
							if (user.Platform == null
									|| user.Platform.length() <= 0) {
								user.Platform = "qq";
							}
							// Stored before binding, because bindUserInfo reads the user back from
							// MyApp.getTicket rather than from this local.
							MyApp.setTicket(user);
							bindUserInfo();
						}
					}
				});
		taskRequestUserInfo.execute(request);
	}
	
	
}
