/*
 * Lets a signed-in user delete the message categories chosen by check boxes, after confirming,
 * through the delete_messages API. onClick joins the tags of the checked boxes into a comma list,
 * the confirm dialog's listener calls submit, and submit posts that list with the user id from
 * MyApp's ticket on an AsyncTaskRequestAPI kept in taskRequest. A short reply counts as success
 * and closes the screen with RESULT_OK; onDestroy cancels a request still running.
 */
package com.dalrotia.xiaobao;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

/**
 * 消息删除
 */
public class MessageClearActivity extends BaseActivity implements View.OnClickListener {
	
	private ProgressBar progHeader;
	private CheckBox chk1;
	private CheckBox chk2;
	private CheckBox chk3;
	private CheckBox chk5;
	private CheckBox chk8;
	private Button btnClear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    this.setContentView(R.layout.message_clear);

	    this.initView();

	}
	
	
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}

	private void initView(){
		Button btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		this.progHeader = (ProgressBar) this.findViewById(R.id.progHeader);
		
		this.chk1 = (CheckBox) this.findViewById(R.id.chk1);
		this.chk2 = (CheckBox) this.findViewById(R.id.chk2);
		this.chk3 = (CheckBox) this.findViewById(R.id.chk3);
		this.chk5 = (CheckBox) this.findViewById(R.id.chk5);
		this.chk8 = (CheckBox) this.findViewById(R.id.chk8);
		
		this.btnClear = (Button) this.findViewById(R.id.btnClear);
		this.btnClear.setOnClickListener(this);
	}


	private AsyncTaskRequestAPI taskRequest;
	/**
	 * A running request is cancelled first so only the latest submission reports back; btnClear
	 * stays disabled until the reply arrives.
	 */
	private void submit(final String type) {
		if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskRequest.cancel(true);
		}
		this.btnClear.setEnabled(false);
		this.progHeader.setVisibility(View.VISIBLE);
		
		taskRequest=new AsyncTaskRequestAPI(this.getApplicationContext());
		RequestPacket packet=new RequestPacket();
		packet.api="/?json=gender/delete_messages";
		// userId is read from the ticket LoginActivity stores through MyApp.setTicket, so a ticket
		// must be set before submitting.
		packet.addArgument("userId", MyApp.getTicket().UserId);
		packet.addArgument("type", type);
		
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
            public void OnPostExecute(ResponsePacket response) {
            	if(MessageClearActivity.this.isFinishing())return;
				progHeader.setVisibility(View.GONE);
                if (response.Error != null) {
                	Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
                	
                } else {
                   	// A trimmed body over 50 characters is taken as an error page rather than a
                   	// result: it shows the network error and re-enables the button. A shorter body
                   	// is inserted, trimmed, into the message_clear_success text.
                   	if(response.ResponseHTML.trim().length()>50){
                		Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
                		MessageClearActivity.this.btnClear.setEnabled(true);
                		return;
                	}
                	
                	Utility.showToast(getApplicationContext(), MessageClearActivity.this.getString(R.string.message_clear_success,response.ResponseHTML.trim()), Toast.LENGTH_SHORT);
                	// -1 is Activity.RESULT_OK, telling the caller the deletion succeeded.
                	setResult(-1);
					finish();
                }
                
                // Reached after an API error so the user can retry; on success the activity is
                // already finishing.
                MessageClearActivity.this.btnClear.setEnabled(true);
            }
		});
		taskRequest.executeExt(packet);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			this.finish();
			break;
			
		case R.id.btnClear:
			// Each checked box adds its tag and a comma: for checked boxes tagged a and b the
			// builder holds "a,b," and submit receives "a,b" after the last character is cut.
			final StringBuilder type = new StringBuilder();
			if(chk1.isChecked()){type.append(chk1.getTag() + ",");}
			if(chk2.isChecked()){type.append(chk2.getTag() + ",");}
			if(chk3.isChecked()){type.append(chk3.getTag() + ",");}
			if(chk5.isChecked()){type.append(chk5.getTag() + ",");}
			if(chk8.isChecked()){type.append(chk8.getTag() + ",");}
			
			// With nothing checked the builder is empty, so a reminder toast is shown and no
			// dialog opens.
			if(type.length() <= 0){
				Utility.showToast(MessageClearActivity.this.getApplicationContext(), R.string.message_clear_miss, Toast.LENGTH_SHORT);
				return;
			}

			Utility.showConfirmDialog(this
					, this.getString(R.string.message_clear_confirm), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// submit runs only from the confirm listener; because the builder is
							// final, the listener reads its contents when clicked.
							MessageClearActivity.this.submit(type.toString().substring(0, type.length()-1));
						}
                    }, null);
			break;
		}
	}

	@Override
    protected void onDestroy() {
	    super.onDestroy();
	    
	    // A running delete request is cancelled when the screen is destroyed; OnPostExecute also
	    // returns early once the activity is finishing.
	    if (taskRequest != null && taskRequest.getStatus().equals(AsyncTask.Status.RUNNING)) {
	    	taskRequest.cancel(true);
		}
    }
}
