/*
 * Lets a user send feedback text, with optional contact details, through the Umeng feedback SDK.
 * On submit, the comment must not be blank and the contact is joined to it with a comma.
 * submitFeedback then appends device, app and account details, adds the text as a user reply to
 * the default conversation and syncs it. Once the reply is sent, a logged-in user is taken to a
 * message session carrying the comment and a guest only sees a toast; the screen closes in both
 * cases.
 */
package com.dalrotia.xiaobao;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;
import com.dalrotia.xiaobao.util.NetworkUtil;
import com.dalrotia.xiaobao.util.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	private ProgressBar progHeader;
	private EditText txtComment;
	private EditText txtContact;
	/**
	 * Created in onCreate; submitFeedback takes its default conversation.
	 */
	private FeedbackAgent feedbackAgent;
	private TextView labQQ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);

        progHeader = (ProgressBar)findViewById(R.id.progHeader);

        txtComment = (EditText)findViewById(R.id.txtComment);
        txtContact = (EditText)findViewById(R.id.txtContact);
        
        Button btnBack = (Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        
        Button btnSubmit = (Button)findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        
        feedbackAgent = new FeedbackAgent(this);
        labQQ = (TextView)findViewById(R.id.labQQ);
        // The prompt template receives three values from MyApp as format arguments.
        labQQ.setText(getString(R.string.feedback_prompt, MyApp.getAuditCustomerQQ(), MyApp.getCustomerQQ(), MyApp.getAdCooperationQQ()));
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
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnSubmit://提交
			// A comment made only of whitespace counts as empty: focus moves to the comment field
			// and nothing is sent.
			if(txtComment.getText().toString().trim().length() <= 0){
				txtComment.requestFocus();
				Utility.showToast(getApplicationContext(), R.string.setting_feedback_miss, Toast.LENGTH_SHORT);
			}else{
				// The comment is sent untrimmed. A typed contact follows after a comma, so "slow
				// loading" and "abc" become "slow loading,abc".
				String content = txtComment.getText().toString();
				if(txtContact.getText().length() > 0){
					content += "," + txtContact.getText();
				}
				
				submitFeedback(content);
			}
			break;
		}
	}
	private void submitFeedback(String comment) {
		// The spinner is not hidden here; the activity finishes once the reply is sent.
		progHeader.setVisibility(View.VISIBLE);
		UserInfo userInfo = new UserInfo();
		Map<String,String> remarks = new HashMap<String, String>();
		remarks.put("DeviceId", MyApp.getDeviceId_2());
		remarks.put("AppVersion", Utility.getVersionName());
		remarks.put("AppChannel", Utility.getMetaData(this, "UMENG_CHANNEL"));
		remarks.put("OS", "Android" + android.os.Build.VERSION.RELEASE + "/" + android.os.Build.VERSION.SDK_INT);
			
		// Account fields are added only when a user is logged in.
		if(MyApp.getTicket() != null){
			remarks.put("UserId", String.valueOf(MyApp.getTicket().UserId)); 
			remarks.put("UserName", MyApp.getTicket().UserName);
		}
		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		remarks.put("Device", android.os.Build.BRAND + " " + android.os.Build.MODEL);
		remarks.put("IMEI", tm.getDeviceId());
		remarks.put("Mac", Utility.getWifiMacAddress(this));
		remarks.put("PhoneNumber", tm.getLine1Number());
		remarks.put("Screen", getWindowManager().getDefaultDisplay().getWidth() + "x" + getWindowManager().getDefaultDisplay().getHeight());
		remarks.put("Network", NetworkUtil.getNetworkTypeName(this));
		StringBuilder remarkTxt = new StringBuilder();
		// HashMap iteration order is unspecified, so keys appear in no fixed order. A comma goes
		// before an entry only when text already exists and that entry's value is non-empty. A
		// null or empty value is appended with no comma before it, and null is written as "null".
		for (String key : remarks.keySet()) {
			if(remarks.get(key) != null && remarks.get(key).length() > 0 && remarkTxt.length() > 0)
				remarkTxt.append(",");
			remarkTxt.append(key);
			remarkTxt.append("=");
			remarkTxt.append(remarks.get(key));
		}
		
		final Conversation conversation = feedbackAgent.getDefaultConversation();
		// The final text is the user's comment, a newline, then the key=value block.
		String content = comment + "\n" + remarkTxt; 
		  
		conversation.addUserReply(content);
		
		Conversation.SyncListener listener = new Conversation.SyncListener(){
			@Override
			public void onSendUserReply(List<Reply> replyList) {
				// A send that completes after the user has left does nothing.
				if(isFinishing())return;
				
				if(MyApp.getTicket() == null){
					Utility.showToast(getApplicationContext(), R.string.setting_feedback_success, Toast.LENGTH_SHORT);
				}else{
					Intent intent = new Intent(FeedbackActivity.this, FansSessionActivity.class);
					// Logged-in users continue in a message session with a fixed recipient,
					// pre-filled with the feedback text behind a prefix.
					intent.putExtra("UserId", 149297);
					intent.putExtra("ToUserNick", "小助手");
					intent.putExtra("ToUserIcon", "http://img.example/avatar/helper.jpg");
					intent.putExtra("Message", "意见反馈：" + comment);
					startActivity(intent);
				}
				// Runs for both guests and logged-in users after the reply is sent.
				finish();
			}
			@Override
			public void onReceiveDevReply(List<DevReply> replyList) {
				if(isFinishing())return;
				Utility.println("onReceiveDevReply:" + replyList);
			}
			
		};
		conversation.sync(listener);
	}
}
