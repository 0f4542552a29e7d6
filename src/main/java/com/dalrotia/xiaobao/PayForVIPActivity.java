/*
 * Lets a logged-in user buy a VIP membership for a month count and price passed in as intent
 * extras. initView reads a comma-separated gold-price setting to decide whether gold-coin payment
 * is offered, and onClick dispatches on the checked payment option. Gold payments go through an
 * API request. Alipay payments are signed and run on a background thread whose result comes back
 * through mHandler. Bank card and SMS payments open other activities. The user field and the
 * running request task are shared between these paths, and onDestroy drops queued handler messages
 * and cancels a running request.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dalrotia.xiaobao.alipay.Keys;
import com.dalrotia.xiaobao.alipay.PayResult;
import com.dalrotia.xiaobao.alipay.SignUtils;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PayForVIPActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Message code that tags Alipay results posted to mHandler.
	 */
	private static final int RQF_PAY = 1;
	private static final int RQF_LOGIN = 2;
	private UserInfo user;
	private TextView labRestPoint, labVipType, labPrice, payForVipPrompt;

	private Button btnBack, btnPayNow;
	private ProgressBar progHeader;
	private AsyncTaskRequestAPI taskRequestUserInfo;
	/**
	 * Membership length in months, read from the vipType extra; initView maps 1, 3, 6 and 12 to a
	 * gold price.
	 */
	private int type;
	private double price;
	private RadioGroup groupPayType;
	private RadioButton aliPay,bankCard,payBySms,tryByGold,
						payByGold;
	/**
	 * Gold price for the chosen month count, taken from the getCanPayByGold setting; it stays
	 * empty when gold payment is not offered.
	 */
	private String golds = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_pay_for_vip);
		// Without a login ticket the screen opens login and closes itself, so the rest of the
		// class can rely on user being set.
		if(MyApp.getTicket()==null)
		{
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			type = getIntent().getExtras().getInt("vipType");
			price = getIntent().getExtras().getDouble("price");
			user = MyApp.getTicket();
			initView();
		}
	}
	
	private void initView(){
		groupPayType = (RadioGroup) findViewById(R.id.groupPayType);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		tryByGold = (RadioButton) findViewById(R.id.tryByGold);
		aliPay = (RadioButton) findViewById(R.id.aliPay);
		bankCard = (RadioButton) findViewById(R.id.bankCard);
		payBySms = (RadioButton) findViewById(R.id.payBySms);
		payByGold = (RadioButton) findViewById(R.id.payByGold);
		payForVipPrompt = (TextView) findViewById(R.id.payForVipPrompt);
		String qq = MyApp.getCustomerQQ();
		payForVipPrompt.setText(getString(R.string.pay_for_vip_prompt, qq));
		
		labVipType = (TextView) findViewById(R.id.labVipType);
		labPrice = (TextView) findViewById(R.id.labPrice);
		labRestPoint = (TextView) findViewById(R.id.labRestPoint);
		labRestPoint.setText("剩余金币："+MyApp.getTicket().Money);
		btnPayNow = (Button) findViewById(R.id.btnPayNow);
		btnPayNow.setOnClickListener(this);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		labVipType.setText(type+"个月会员");
		labPrice.setText(price+"元");
		// The setting is read as flag,gold1,gold3,gold6,gold12, and only flag "1" with at least
		// five fields enables gold payment; for example "1,300,800,1500,2800" with type 6 gives
		// golds "1500".
		String payInfo = MyApp.getCanPayByGold();
		if(!TextUtils.isEmpty(payInfo))
		{
			String[] fields = payInfo.split(",");
			if(fields!=null&&"1".equals(fields[0])&&fields.length>=5)
			{
				switch (type) {
				case 1:
					golds = fields[1];
					break;
				case 3:
					golds = fields[2];
					break;
				case 6:
					golds = fields[3];
					break;
				case 12:
					golds = fields[4];
					break;
				}
				payByGold.setText(golds+"金币支付");
				payByGold.setVisibility(View.VISIBLE);
				// Gold payment is preselected when it is offered; otherwise Alipay is the default
				// and the remaining-gold label is hidden.
				groupPayType.check(R.id.payByGold);
				labRestPoint.setVisibility(View.VISIBLE);
			}
			else
			{
				payByGold.setVisibility(View.GONE);
				groupPayType.check(R.id.aliPay);
				labRestPoint.setVisibility(View.GONE);
			}
		}
		else
		{
			payByGold.setVisibility(View.GONE);
			groupPayType.check(R.id.aliPay);
			labRestPoint.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnPayNow:{
				int id = groupPayType.getCheckedRadioButtonId();
				// The trial costs a fixed 3000 gold and asks for confirmation before
				// payByGold(false) is sent.
				if(id==R.id.tryByGold)
				{
					if(user.Money < 3000)
					{
						Utility.showToast(this, R.string.gift_too_little,0);
					}
					else{
						Utility.showConfirmDialog(this, "确定用3000金币试用会员1个月吗？",
								new View.OnClickListener() {
							
								@Override
								public void onClick(View v) {
									payByGold(false);
								}
							}, null);
					}
				}
					// This check is not chained to the trial branch, but the checked id matches at
					// most one option, so only one path acts.
					if(id==R.id.payByGold)
					{
						// The month's gold price from initView is compared with the user's balance
						// before the purchase is confirmed.
						int gold = Integer.parseInt(golds);
						if(user.Money<gold)
						{
							Utility.showToast(this, R.string.gift_too_little,0);
						}
						else
						{
							Utility.showConfirmDialog(this, getString(R.string.pay_vip_by_gold, gold, type),
									new View.OnClickListener() {
								
										@Override
										public void onClick(View v) {
											payByGold(true);
										}
									}, null);
						}
					}
					
					// The remaining options either start the in-app Alipay flow or open a separate
					// payment screen with the price and month count as extras; gold options reach
					// the default case and do nothing more here.
					switch (id) {
					case R.id.aliPay:
						payAlipay(price, type);
						break;
					case R.id.bankCard:{
						Intent intent = new Intent(this, PayWebAlipayAcivity.class);
						intent.putExtra("money", price);
						intent.putExtra("month", type);
						startActivity(intent);
					}
						break;
					case R.id.payBySms:{
						Intent intent = new Intent(this, PaySmsAcivity.class);
						intent.putExtra("money", price);
						intent.putExtra("month", type);
						startActivity(intent);
					}
						break;
					default:
						break;
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Shows the progress bar, cancels a running request, and posts to the try-out endpoint; true
	 * sends the month count with isBuy=1 for a paid gold purchase, false sends isBuy=0 for the
	 * trial.
	 */
	public void payByGold(boolean isBuy) {
		progHeader.setVisibility(View.VISIBLE);
		if (taskRequestUserInfo != null && taskRequestUserInfo.getStatus().equals(AsyncTask.Status.RUNNING)) 
		taskRequestUserInfo.cancel(true);
		taskRequestUserInfo = new AsyncTaskRequestAPI(this);
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/try_out_vip";
		if(isBuy)
		{
			request.addArgument("month", type);
			request.addArgument("isBuy", 1);
		}
		else
		{
			request.addArgument("isBuy", 0);
		}
		request.addArgument("userId", user.UserId);
		taskRequestUserInfo.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// A callback that arrives after the activity starts finishing is ignored, so no
				// views are touched.
				if (isFinishing())
					return;
				
				progHeader.setVisibility(View.GONE);
				// On a transport error the progress bar stays hidden and only the message is
				// printed.
				if(response.Error != null){
					System.out.println(response.Error.Message);
					return;
				}
				try {
					JSONObject obj = new JSONObject(response.ResponseHTML);
					// A non-null result field is shown as a long toast and closes the screen; the
					// response is still parsed into user afterwards.
					if(!obj.isNull("result"))
					{
						Utility.showToast(PayForVIPActivity.this, obj.getString("result"), Toast.LENGTH_LONG);
						finish();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				user = UserInfo.parseJson(response.ResponseHTML);
				// The label reads the balance from MyApp's ticket rather than from the freshly
				// parsed user.
				labRestPoint.setText("剩余金币："+MyApp.getTicket().Money);
				if(user.UserId==null)
					user.UserId = 8;
			}
		});
		taskRequestUserInfo.execute(request);
	}
	
	/**
	 * Disables the pay button until mHandler gets a result, so repeated taps do not start parallel
	 * payments; any exception while building or signing the order re-enables the button and shows
	 * a failure dialog.
	 */
	private void payAlipay(double money, int month)
	{
		btnPayNow.setEnabled(false);
		try {
			String orderInfo = getNewOrderInfo(money, month);
			String sign = SignUtils.sign(orderInfo, Keys.PRIVATE);
			try {
				// 仅需对sign 做URL编码
				sign = URLEncoder.encode(sign, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Only the signature is URL-encoded; the quoted order fields and sign_type are
			// appended as they are.
			final String payInfo = orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
			Runnable payRunnable = new Runnable() {

				// PayTask.pay blocks until Alipay finishes, so it runs on its own thread and hands
				// the raw result string to mHandler.
				public void run() {
					PayTask alipay = new PayTask(PayForVIPActivity.this);
					String result = alipay.pay(payInfo);
					Log.i("Alipay", "result = " + result);
					Message msg = new Message();
					msg.what = RQF_PAY;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			};
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			btnPayNow.setEnabled(true);
			Utility.showMessageDialog(this, getString(R.string.alipay_remote_call_failed));
		}
	}
	
	/**
	 * Every message re-enables the pay button before its status is examined.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d("Alipay", "result: " + msg.obj);
			btnPayNow.setEnabled(true);
			switch (msg.what) {
				case RQF_PAY: {
					PayResult payResult = new PayResult((String)msg.obj);
					String resultInfo = payResult.getResult();
					String resultStatus = payResult.getResultStatus();
					if (TextUtils.equals(resultStatus, "9000"))  //订单支付成功
						Utility.showMessageDialog(PayForVIPActivity.this, "订购成功");
					else if (TextUtils.equals(resultStatus, "8000"))  //支付结果确认中
						Utility.showMessageDialog(PayForVIPActivity.this, "支付成功，等待客服确认");
					else {
						// A cancel shows nothing. Any other status with an empty description calls
						// onClick with the pay button again, so the currently checked option is
						// retried.
						if (TextUtils.equals(resultStatus, "6001"))  //支付取消
							return;
						if (resultInfo != null && resultInfo.length() > 0) {  //错误描述
							Utility.showMessageDialog(PayForVIPActivity.this, resultInfo);
						} else {
							Utility.println("retry connect alipay");
							onClick(btnPayNow);  //遇到错误重试连接
						}
					}
				}
				break;
			}
		};
	};
	
	/**
	 * create the order info. 创建订单信息
	 *
	 */
	private String getNewOrderInfo(double money, int month) {
		// Builds Alipay's key="value" order string joined by &; notify_url combines the server
		// host, the notify path from Keys and the user id.
		StringBuilder sb = new StringBuilder();
		sb.append("partner=\"");
		sb.append(Keys.DEFAULT_PARTNER);
		sb.append("\"&out_trade_no=\"");
		sb.append(getOutTradeNo());
		sb.append("\"&subject=\"");
		sb.append(getString(R.string.user_pay_subject, getString(R.string.app_name)));
		sb.append("\"&body=\"");
		sb.append(getString(R.string.user_pay_body, (Object)month));
		sb.append("\"&total_fee=\"");
		sb.append(money);
		sb.append("\"&notify_url=\"");
		// URLEncoder.encode without a charset argument uses the platform default encoding.
		sb.append(URLEncoder.encode("http://" + MyApp.getWebServerHost() + Keys.NOTIFY_URL + MyApp.getTicket().UserId));
		sb.append("\"&service=\"mobile.securitypay.pay");
		sb.append("\"&_input_charset=\"UTF-8");
		sb.append("\"&return_url=\"");
		sb.append(URLEncoder.encode("http://m.alipay.com"));
		sb.append("\"&payment_type=\"1");
		sb.append("\"&seller_id=\"");
		sb.append(Keys.DEFAULT_SELLER);

		sb.append("\"&it_b_pay=\"1m");
		sb.append("\"");
		return new String(sb);
	}
	private String getOutTradeNo() {
		// The trade number is a month-day-time stamp followed by a random int, cut to 15
		// characters; for example, 0312143005 and 123456789 give 031214300512345.
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		key = key + r.nextInt();
		key = key.substring(0, 15);
		Log.d("Alipay", "outTradeNo: " + key);
		return key;
	}

	@Override
	public void onDestroy(){
		// Drops Alipay results already queued for the handler, then cancels a running request
		// task.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		//cancel taskRequestUserInfo loading task.
		if (taskRequestUserInfo != null && taskRequestUserInfo.getStatus().equals(AsyncTask.Status.RUNNING)) 
			taskRequestUserInfo.cancel(true);
	}


}
