/*
 * Collects a logged-in user's contact details to claim either a gift exchange or a lottery win,
 * then posts them to the server. onCreate reads the intent extras into fields, initView wires
 * views and listeners, and bindData prefills the form from the ticket user and switches labels and
 * the address panel by type and by the gift's virtual flag. Pressing submit runs checkData, and
 * only if it passes does submit build a request and start an async task whose callback shows a
 * success dialog. That dialog either returns a result to the caller or opens the gift log,
 * depending on the ForResult extra.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.Fragment.MessageDialog;
import com.dalrotia.xiaobao.entity.Gift;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.RegexUtil;
import com.dalrotia.xiaobao.util.Utility;

public class GetGiftActivity extends BaseActivity implements OnClickListener{
	/**
	 * Values of the "Type" extra; they pick the labels, the endpoint and the extra argument (money
	 * or lotteryId), and are passed on to GiftLogActivity, where 0 and 1 are also the winning and
	 * exchange page indexes.
	 */
	public static final int GET_WINNING=0;
	public static final int GET_GIFT=1;
	
	private ProgressBar progHeader;	
	private TextView labTitle,labGiftTitle,labGiftName,labQQ,labQQGroup;
	private LinearLayout pnlQQ,pnlAddress;
	private EditText txtFocus,txtRealName,txtMobile,txtQQ,txtAddress;
	private Button btnSubmit;
	
	private int type;
	private Gift gift=null;
	private String lotteryId=null;//未领取的中奖记录
	/**
	 * Chooses how the success dialog's button completes: with a result for the caller, or by
	 * opening the gift log.
	 */
	private boolean forResult=false;
	/**
	 * Only when true does a successful submit clear the app's stored free lottery.
	 */
	private boolean isFree=false;//免费抽奖的兑换
	
	private EditText currentEditText=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// bindData and submit both read MyApp.getTicket(), so the form is only built when a ticket
		// exists; otherwise the activity shows a toast and closes.
		if(MyApp.getTicket()==null){
			Utility.showToast(getApplicationContext(), R.string.user_please_login, Toast.LENGTH_SHORT);
			finish();
		}
		else{
			setContentView(R.layout.get_gift);
			
			// Type defaults to GET_GIFT when absent, while the Gift extra has no default and is
			// read by bindData and submit, so callers must supply it.
			type=getIntent().getIntExtra("Type",GET_GIFT);
			gift=(Gift)getIntent().getSerializableExtra("Gift");
			lotteryId=getIntent().getStringExtra("LotteryId");
			forResult=getIntent().getBooleanExtra("ForResult", false);
			isFree=getIntent().getBooleanExtra("IsFree", false);
			// initView must run first because bindData writes into the views it assigns.
			initView();
			bindData();
		}
	}
	private void initView(){
		Button btnBack=(Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		progHeader=(ProgressBar)findViewById(R.id.progHeader);
		labTitle=(TextView)findViewById(R.id.labTitle);
		// A focus sink: submit moves focus here so whichever input had it loses focus and goes
		// back to right alignment.
		txtFocus=(EditText)findViewById(R.id.txtFocus);
		pnlQQ=(LinearLayout)findViewById(R.id.pnlQQ);
		pnlAddress=(LinearLayout)findViewById(R.id.pnlAddress);
		labGiftTitle=(TextView)findViewById(R.id.labGiftTitle);
		labGiftName=(TextView)findViewById(R.id.labGiftName);
		txtRealName=(EditText)findViewById(R.id.txtRealName);
		txtRealName.setOnFocusChangeListener(onFocusChangeListener);
		txtMobile=(EditText)findViewById(R.id.txtMobile);
		txtMobile.setOnFocusChangeListener(onFocusChangeListener);
		txtQQ=(EditText)findViewById(R.id.txtQQ);
		txtQQ.setOnFocusChangeListener(onFocusChangeListener);
		txtAddress=(EditText)findViewById(R.id.txtAddress);
		txtAddress.setOnFocusChangeListener(onFocusChangeListener);
		btnSubmit=(Button)findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		labQQ=(TextView)findViewById(R.id.labQQ);
		labQQGroup=(TextView)findViewById(R.id.labQQGroup);		
	}
	private void bindData(){
		UserInfo user=MyApp.getTicket();
		txtRealName.setText(user.RealName);
		txtMobile.setText(user.Mobile);
		txtQQ.setText(user.QQ);
		txtAddress.setText(user.Address);
		if(type==GET_GIFT){
			labTitle.setText(R.string.gift_get_gift_title);
			labGiftTitle.setText("礼品名");
		}
		else{
			labTitle.setText(R.string.gift_get_winning_title);
			labGiftTitle.setText("奖品名");
		}
		labGiftName.setText(gift.GiftName);
		// Built after the title branch because the prompt embeds the title text just set.
		labQQ.setText(this.getString(R.string.gift_exchange_prompt,labTitle.getText(),MyApp.getAuditCustomerQQ()));
		labQQGroup.setText(MyApp.getCustomerQQGroup());
		// Virtual gifts hide the address panel, and checkData only demands an address while that
		// panel is visible.
		if(gift.IsVirtual==1){
			pnlAddress.setVisibility(View.GONE);
		}
		else{
			pnlAddress.setVisibility(View.VISIBLE);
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
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			finish();
			break;			
		case R.id.btnSubmit:
			if(checkData()){
				submit();
			}
			break;
		}
	}
	/**
	 * Checks run in a fixed order and stop at the first failure, which shows its own toast and
	 * focuses the offending field; the result is true only when every check passes, with mobile
	 * matched against RegexUtil's "mobile" pattern and QQ against "int+".
	 */
	private boolean checkData(){
		boolean result=false;
		if(txtRealName.getText().length()<=0){
			Utility.showToast(this, R.string.gift_get_miss_name, Toast.LENGTH_SHORT);
			txtRealName.requestFocus();
		}
		else if(txtMobile.getText().length()<=0){
			Utility.showToast(getApplicationContext(), R.string.gift_get_miss_mobile, Toast.LENGTH_SHORT);
			txtMobile.requestFocus();
		}
		else if(!RegexUtil.isMatch("mobile", txtMobile.getText().toString())){
			Utility.showToast(getApplicationContext(), R.string.gift_get_error_mobile, Toast.LENGTH_SHORT);
			txtMobile.requestFocus();
		}
		else if(txtQQ.getText().length()<=0){
			Utility.showToast(getApplicationContext(), R.string.gift_get_miss_qq, Toast.LENGTH_SHORT);
			txtQQ.requestFocus();
		}
		else if(!RegexUtil.isMatch("int+", txtQQ.getText().toString())){
			Utility.showToast(getApplicationContext(), R.string.gift_get_error_qq, Toast.LENGTH_SHORT);
			txtQQ.requestFocus();
		}
		else if(pnlAddress.getVisibility()==View.VISIBLE && txtAddress.getText().length()<=0){
			Utility.showToast(getApplicationContext(), R.string.gift_get_miss_address, Toast.LENGTH_SHORT);
			txtAddress.requestFocus();
		}
		else{
			result=true;
		}
		return result;
	}
	private OnFocusChangeListener onFocusChangeListener=new OnFocusChangeListener() {
		//获得焦点时居中显示并记为当前输入框,失去焦点时靠右显示
		public void onFocusChange(View v, boolean hasFocus) {
			EditText txt=(EditText)v;
			if(hasFocus){
				txt.setGravity(Gravity.CENTER_HORIZONTAL);
				currentEditText=txt;
			}
			else{
				txt.setGravity(Gravity.RIGHT);
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// Cancels an in-flight submit; the callback's isFinishing check also guards views for a
		// task that still completes.
		if (taskSubmit != null && taskSubmit.getStatus().equals(Status.RUNNING)) {
			taskSubmit.cancel(true);
		}
	}
	
	private AsyncTaskRequestAPI taskSubmit;
	private void submit(){
		progHeader.setVisibility(View.VISIBLE);
		txtFocus.requestFocus();
				
		// A repeated submit cancels the running task before replacing the reference, so only the
		// newest request drives the callback.
		if(taskSubmit!=null && taskSubmit.getStatus().equals(Status.RUNNING)){
			taskSubmit.cancel(true);
		}
		taskSubmit=new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request=new RequestPacket();
		// Gift exchanges send the gift's money and winnings send the lottery id; the address field
		// is sent in both cases, even when its panel is hidden.
		if(type==GET_GIFT){
			request.api="/?json=gender/exchange_gift";
			request.addArgument("money", gift.Money);
		}
		else{
			request.api="/?json=gender/get_winning_log";
			request.addArgument("lotteryId", lotteryId);
		}
		request.addArgument("userId", MyApp.getTicket().UserId);		
		request.addArgument("giftId", gift.GiftId);
		request.addArgument("realName", txtRealName.getText().toString().trim());
		request.addArgument("mobile", txtMobile.getText().toString().trim());
		request.addArgument("qq", txtQQ.getText().toString().trim());
		request.addArgument("address", txtAddress.getText().toString().trim());
		taskSubmit.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			public void OnPostExecute(ResponsePacket pResponse) {
				// Skips all UI work once the activity is finishing.
				if(!isFinishing()){
					progHeader.setVisibility(View.GONE);
					if(pResponse.Error!=null){
						Utility.showToast(getApplicationContext(), pResponse.Error.Message, Toast.LENGTH_LONG);
					}
					else if(pResponse.ResponseHTML.length()>50){
						//返回内容过长,视为网页源码而非API结果
						Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					}
					else{
						// Runs only on the success path, after the error and length checks have
						// passed.
						if(isFree){
							MyApp.setFreeLottery(null);
						}
						// The dialog cannot be cancelled by back or outside touch, so its share
						// button is the only way out.
						MessageDialog customDialog = new MessageDialog(GetGiftActivity.this,"提交成功，分享好友优先审核发放哦~","立即分享", new View.OnClickListener() {
			            	@Override
			                public void onClick(View v) {
			            		// Both paths pass GiftId, GiftName and Share=true; the gift log
			            		// path also adds Type, and GiftLogActivity opens its share sheet
			            		// when Share is true.
			            		if(forResult){
			            			Intent intent = new Intent();
			        				intent.putExtra("GiftId", gift.GiftId);
			        				intent.putExtra("GiftName", gift.GiftName);
			            			intent.putExtra("Share", true);
			            			setResult(RESULT_OK,intent);
			            			finish();
			            		}
			            		else{
			            			Intent intent = new Intent(GetGiftActivity.this,GiftLogActivity.class);
									intent.putExtra("Type",type);
	        						intent.putExtra("GiftId", gift.GiftId);
	        						intent.putExtra("GiftName", gift.GiftName);
			            			intent.putExtra("Share", true);
			            			startActivity(intent);
			            			finish();
			            		}
			            	}
      					},R.style.MyDialog);
      					customDialog.setCancelable(false);
						customDialog.setCanceledOnTouchOutside(false);
						customDialog.show();
					    Window dialogWindow = customDialog.getWindow();
						// Width is the display width minus 40dp; for example if dip2px returns 120
						// on a 1080-pixel display the dialog is 960 pixels wide, sized after
						// show() so the window exists.
						dialogWindow.setLayout(dialogWindow.getWindowManager().getDefaultDisplay().getWidth()-Utility.dip2px(GetGiftActivity.this, 40), LayoutParams.WRAP_CONTENT);
					}
				}
			}
		});
		// The listener is set before execution so the result is never delivered without a handler.
		taskSubmit.executeExt(request);
	}
}
