/*
 * Runs an SMS-billed top-up: the phone number typed on the first panel goes to createOrder with
 * the user id and amount, and the server's client_action reply picks one of three paths.
 * SUBMIT_VERIFYCODE switches to a panel where a code is typed and posted by postOrderVerifycode,
 * REPLY_VERIFYCODE opens a confirm dialog, and any other action opens the SMS app with a prefilled
 * recipient and text. When the SMS app returns, onActivityResult calls requestOrder to query the
 * order's status. The orderid field links the order reply to these later calls, and panel
 * visibility marks which stage the user sees.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.xiaobao.Fragment.ConfirmDialog;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.RegexUtil;
import com.dalrotia.xiaobao.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class PaySmsAcivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "SMSPAY";
	
	private View btnBack;
	
	private LinearLayout pnlStep2;
	private EditText txtMobile;
	private Button btnSubmit2;
	private ProgressBar progHeader;
	private TextView labMobileHide;
	private TextView labKFMobile;

	private LinearLayout pnlStep3;
	
	private LinearLayout pnlSuccess;
	private TextView labPayMoney;
	private TextView labPayTime;
	private TextView labOrderNo;
	private TextView labKFQQ;
	
	private LinearLayout pnlStep4;
	private EditText txtMobile4;
	private Button btnSubmit4;
	private TextView txtHit04;
	private TextView txtHitMoney;
	
	private int step = 2;
	/**
	 * Filled from the order reply in createOrder; while it is still 0, onActivityResult skips the
	 * status query.
	 */
	private int orderid;
	/**
	 * Sent as the "amount" argument when the order is created.
	 */
	private double money;
	private int month;
	
	/**
	 * Request code that links the SMS app's return in onActivityResult to the launch in
	 * createOrder.
	 */
	private static final int REQ_SEND_SMS = 1004;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pay_sms);
		
		// If the starting Intent has no extras, the amount defaults to 10 and the month count to
		// 1.
		money = this.getIntent().getDoubleExtra("money", 10);
		month = this.getIntent().getIntExtra("month", 1);
		
		btnBack = findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		labMobileHide = (TextView) findViewById(R.id.MobileHide);
		labKFMobile = (TextView) findViewById(R.id.labKFMobile);
		// The partner name and the customer contact values come from MyApp and are formatted into
		// string resources, so the labels follow the current configuration.
		labMobileHide.setText(getString(R.string.sms_mobile_strategy_name, MyApp.getPaySmsPartner()));
		labKFMobile.setText(getString(R.string.user_pay_customer02, MyApp.getCustomerQQ(), MyApp.getCustomerTel()));
		
		txtMobile4 = (EditText) findViewById(R.id.txtMobile4);
		txtHit04 = (TextView) findViewById(R.id.txtHit04);
		btnSubmit4 = (Button) findViewById(R.id.btnSubmit4);
		pnlStep4 = (LinearLayout) findViewById(R.id.pnlStep4);
		txtHitMoney = (TextView) findViewById(R.id.txtHitMoney);
		btnSubmit4.setOnClickListener(this);
		
		pnlStep2 = (LinearLayout) findViewById(R.id.pnlStep2);
		txtMobile = (EditText) findViewById(R.id.txtMobile);
		btnSubmit2 = (Button) findViewById(R.id.btnSubmit2);
		btnSubmit2.setOnClickListener(this);
		
		pnlStep3 = (LinearLayout) findViewById(R.id.pnlStep3);
		
		pnlSuccess = (LinearLayout) findViewById(R.id.pnlSuccess);
		labPayMoney = (TextView) findViewById(R.id.labPayMoney);
		labPayTime = (TextView) findViewById(R.id.labPayTime);
		labOrderNo = (TextView) findViewById(R.id.labOrderNo);
		labKFQQ = (TextView) findViewById(R.id.labKFQQ);
		String qq = MyApp.getCustomerQQ();
		labKFQQ.setText(getString(R.string.sms_prompt, qq, MyApp.getCustomerTel()));
		
		TextView payForVipPrompt = (TextView)findViewById(R.id.payForVipPrompt);
		payForVipPrompt.setText(getString(R.string.pay_for_vip_prompt, qq));
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			super.onBackPressed();
			break;
		case R.id.btnSubmit2:
			// Empty or whitespace-only input stops here with focus moved back, so createOrder
			// never sends a blank number.
			if(txtMobile.getText().toString().trim().length()<=0){
				Utility.showToast(getApplicationContext(),("请填写充值手机号"),Toast.LENGTH_SHORT);
				txtMobile.requestFocus();
				break;
			}
			// The text must match RegexUtil's "mobile" pattern; only a match reaches createOrder.
			if(!RegexUtil.isMatch("mobile", txtMobile.getText().toString())){
				Utility.showToast(getApplicationContext()
						,("手机号格式错误")
						,Toast.LENGTH_SHORT);
				txtMobile.requestFocus();
				break;
			}
			createOrder();
			break;
		case R.id.btnSubmit4:
			// Only emptiness is checked here; any non-empty text is posted as the code.
			if(txtMobile4.getText()==null
			||txtMobile4.getText().toString().equals("")){
				Utility.showToast(getApplicationContext(),"验证码不能为空",Toast.LENGTH_LONG);
				break;
			}
			postOrderVerifycode();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 下单
	 */
	private void createOrder(){
		// The wait dialog is shown before the async request and is cancelled first thing in the
		// callback, whatever the outcome.
		Utility.showWaitDialog(this,R.string.alert_wait);
		AsyncTaskRequestAPI taskSubmitLog = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/sms_charge/get_charge_method.php";
		request.addArgument("userId", MyApp.getTicket().UserId);
		request.addArgument("mobile", txtMobile.getText().toString().trim());
		request.addArgument("amount", String.valueOf(money));
		taskSubmitLog.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				Utility.cancelWaitDialog();
				// A transport error shows its message, and a body that does not start with "{" is
				// reported as a network error; only JSON-looking bodies are parsed.
				if (response.Error != null) {
					Utility.showToast(getApplicationContext(), response.Error.Message,Toast.LENGTH_LONG);
				} else if (!response.ResponseHTML.trim().startsWith("{")) {
					Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr,Toast.LENGTH_LONG);
				} else {
					try {
						JSONObject obj = new JSONObject(response.ResponseHTML.trim());
						// A reply with a missing or null client_action counts as a failed action.
						if (!obj.isNull("client_action")) {
							if(obj.getString("client_action").equals("SUBMIT_VERIFYCODE")){
								orderid = Integer.parseInt(obj.getString("orderid"));
								String mobile = obj.optString("mobile");
								String amount = obj.optString("amount")+"元";
								// Both earlier panels are hidden so that only the code-entry
								// panel, with the amount and number from the reply, stays visible.
								pnlStep2.setVisibility(View.GONE);
								pnlStep3.setVisibility(View.GONE);
								pnlStep4.setVisibility(View.VISIBLE);
								txtHitMoney.setText(amount);
								txtHit04.setText(mobile);
								Utility.showToast(getApplicationContext(),"请输入短信验证码",Toast.LENGTH_LONG);
							}else if(obj.getString("client_action").equals("REPLY_VERIFYCODE")){
								String servicer = obj.getString("servicer");
								// One listener finishes this activity and the other opens
								// FeedbackActivity; the button captions are set after
								// construction.
								final ConfirmDialog dialog = new ConfirmDialog(PaySmsAcivity.this,
										getString(R.string.sms_mobile_strategy_name_new, servicer),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												finish();
											}
										}
										, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(getApplicationContext(), FeedbackActivity.class);
												startActivity(intent);
											}
										}
										, R.style.MyDialog);
								dialog.setBtnOkText("充值成功");
								dialog.setBtnCancelText("联系客服");
								dialog.show();
								// The window size is set after show(): display width minus 40dp,
								// with height wrapped to the content.
								dialog.getWindow().setLayout(getWindowManager().getDefaultDisplay().getWidth() - Utility.dip2px(PaySmsAcivity.this, 40), LayoutParams.WRAP_CONTENT);
							}else{
								orderid = Integer.parseInt(obj.getString("orderid"));
								String channel = obj.getString("channel");
								String context = obj.getString("smschargetext");

								// The smsto: URI makes the channel the recipient, and "sms_body"
								// fills in the message text. Starting for a result makes the
								// return land in onActivityResult.
								Uri smsToUri = Uri.parse("smsto:" + channel);  
								Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);  
								intent.putExtra("sms_body", context);    
								startActivityForResult(intent, REQ_SEND_SMS);
								step =3 ;
								pnlStep2.setVisibility(View.GONE);
								pnlStep3.setVisibility(View.VISIBLE);
								Utility.showToast(getApplicationContext(),R.string.sms_please_send,Toast.LENGTH_LONG);
							}
						}else{
							Utility.showToast(getApplicationContext(),R.string.alert_action_faild,Toast.LENGTH_SHORT);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		taskSubmitLog.executeExt(request);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQ_SEND_SMS:
			if(orderid>0){
				requestOrder();
			}
			break;
		default: 
			break;
		}
	} 

	
	/**
	 * 查询订单状态
	 */
	private void requestOrder(){
		// Queries the stored order by orderid and user id. The answer is shown as a toast or panel
		// change, and orderid is not modified.
		Utility.showWaitDialog(this,R.string.alert_wait);
		AsyncTaskRequestAPI taskSubmitLog = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/sms_charge/get_smsorder.php";
		request.addArgument("orderid", String.valueOf(this.orderid));
		request.addArgument("userId", MyApp.getTicket().UserId);
		taskSubmitLog.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				Utility.cancelWaitDialog();
				if (response.Error != null) {
					Utility.showToast(getApplicationContext(), response.Error.Message,Toast.LENGTH_LONG);
				} else if (!response.ResponseHTML.trim().startsWith("{")) {
					Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr,Toast.LENGTH_LONG);
				} else {
					try {
						JSONObject obj = new JSONObject(response.ResponseHTML.trim());
						// "finished" shows the completion panel and a toast, "error" shows the
						// server's tperrmsg if present, and any other status shows a not-completed
						// toast. A reply without status shows nothing.
						if (!obj.isNull("status")) {
							if("finished".equals(obj.getString("status"))){
								pnlStep2.setVisibility(View.GONE);
								pnlStep3.setVisibility(View.VISIBLE);
								pnlStep4.setVisibility(View.GONE);
								Utility.showToast(getApplicationContext(),"充值成功，请返回会员中心查询订购状态",Toast.LENGTH_LONG);
							}else if("error".equals(obj.getString("status"))){
								if (!obj.isNull("tperrmsg")){
									Utility.showToast(getApplicationContext(),obj.getString("tperrmsg"),Toast.LENGTH_LONG);
								}
							}else{
								Utility.showToast(getApplicationContext(),"充值未完成",Toast.LENGTH_LONG);					    		
							}
						}
					} catch (Exception e) {
						Utility.showToast(getApplicationContext(),"充值失败",Toast.LENGTH_LONG);
					}
				}
			}
		});
		taskSubmitLog.executeExt(request);
	}
	/**
	 * 提交验证码
	 */
	private void postOrderVerifycode(){
		// Posts the typed code together with the stored orderid and user id, and fills the success
		// panel when the order is finished.
		Utility.showWaitDialog(this,R.string.alert_wait);
		AsyncTaskRequestAPI taskSubmitLog = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/sms_charge/submit_verifycode.php";
		request.addArgument("verifycode",txtMobile4.getText().toString());
		request.addArgument("mobile", String.valueOf(this.orderid)); 
		request.addArgument("userId", MyApp.getTicket().UserId); 
		taskSubmitLog.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				Utility.cancelWaitDialog();
				if (response.Error != null) {
					Utility.showToast(getApplicationContext(), response.Error.Message,Toast.LENGTH_LONG);
				} else if (response.ResponseHTML.trim().length()>20) {
					Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr,Toast.LENGTH_LONG);
				}else {
					try {
						JSONObject obj = new JSONObject(response.ResponseHTML.trim());
						// Only a "finished" status changes the screen. A missing key throws
						// JSONException, which is printed, and other statuses give no feedback.
						if("finished".equals(obj.getString("status"))){
							pnlSuccess.setVisibility(View.VISIBLE);
							labPayMoney.setText(obj.getString("amount")+"元");
							labPayTime.setText(obj.getString("createdat"));
							labOrderNo.setText(obj.getString("id"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		taskSubmitLog.executeExt(request);
	}
}
