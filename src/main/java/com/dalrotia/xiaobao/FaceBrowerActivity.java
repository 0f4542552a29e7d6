/*
 * Shows one user's picture at full screen width and lets the viewer save it, follow or unfollow
 * its owner, or open a message session with them. onCreate reads the user and the Pic from the
 * launching Intent, and initView passes the picture to a PhotoBrowerPage fragment. When a login
 * ticket exists, requestUserInfo asks the server whether that user is already followed, so that
 * only one of the follow and unfollow buttons shows. Server calls run through AsyncTaskRequestAPI
 * and update the buttons in their callbacks, which return early once the activity is finishing.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.dalrotia.xiaobao.Fragment.PhotoBrowerPage;
import com.dalrotia.xiaobao.entity.Pic;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.FileUtils;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FaceBrowerActivity extends BaseFragmentActivity implements View.OnClickListener, PhotoViewAttacher.OnPhotoTapListener {
	private RelativeLayout pnlTop;
	private LinearLayout pnlBottom;
	private TextView labTitle;
	private Button btnAttention;
	private Button btnCancel;
	private Button btnMessage;
	
	/**
	 * Screen width in pixels; the picture is scaled to this width.
	 */
	private int imgWidth = 0;
	/**
	 * Owner of the picture; 0 when the Intent carries no UserId.
	 */
	private int userId = 0;
	private String userNick = null;
	private String userIcon = null;
	/**
	 * Picture being shown, read from the Intent. Both initView and the download button dereference
	 * it, so the launching Intent must carry one.
	 */
	private Pic pic = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.face_brower);
        
        userId = getIntent().getIntExtra("UserId", 0);
        userNick = getIntent().getStringExtra("UserNick");
        userIcon = getIntent().getStringExtra("UserIcon");
        pic = (Pic)getIntent().getSerializableExtra("Pic");
        
        imgWidth = getWindowManager().getDefaultDisplay().getWidth();
		
		initView();
		
		// requestUserInfo reads the ticket's UserId, so it runs only when someone is logged in.
		// Otherwise both follow buttons keep the visibility set in the layout.
		if(MyApp.getTicket() != null)
			requestUserInfo();
    }
    
    /**
	 * 初始化
	 */
	private void initView(){
		pnlTop = (RelativeLayout)findViewById(R.id.pnlTop);
		pnlBottom = (LinearLayout)findViewById(R.id.pnlBottom);
		
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		Button btnDownload = (Button)findViewById(R.id.btnDownload);
		btnDownload.setOnClickListener(this);
		
		labTitle = (TextView)findViewById(R.id.labTitle);
		
		btnAttention = (Button)findViewById(R.id.btnAttention);
		btnAttention.setOnClickListener(this);
		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		btnMessage = (Button)findViewById(R.id.btnMessage);
		btnMessage.setOnClickListener(this);
		
		labTitle.setText(userNick);
		
		PhotoBrowerPage fargment = new PhotoBrowerPage();
		Bundle bundle = new Bundle(); 
		bundle.putString("Url", pic.Url);
		bundle.putInt("Width", imgWidth);
		// The height keeps the picture's aspect ratio at screen width: a 600x400 picture on a
		// 1080-pixel screen gives 1080 * 400 / 600 = 720. The float cast stops integer division
		// from truncating the result before it is rounded down to an int.
		int heiht = (int)((float)imgWidth * pic.Height / pic.Width);
		bundle.putInt("Height", heiht);
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.pnlBody, fargment).commitAllowingStateLoss();
		fargment.setArguments(bundle);
    }
    
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnDownload://保存图片
			// Saving copies the file the image loader has already cached on disk and does not
			// download it again. A picture that is not yet in the cache gives the IO error toast.
			if(FileUtils.isSDWriteable()){		
				File rootExternalStorage = new File(MyApp.APP_DIR);
				// mkdir returns false when the folder already exists, so the message is logged
				// only the first time the folder is created.
				if(rootExternalStorage.mkdir())
					System.out.println("created root dir:" + MyApp.APP_DIR);
				
				String picUrl = pic.Url;
				// Animated pictures are saved from their Gif address, which is also the cache key
				// looked up next.
				if(pic.Gif != null){
					picUrl = pic.Gif;
				}
				final  File filePath = DiskCacheUtils.findInCache(picUrl, ImageLoader.getInstance().getDiskCache());
				if(filePath != null && filePath.exists()){
					try {
						// The copy is named by the current time to the second in yyyyMMddHHmmss
						// form. It gets .gif when the chosen address ends in .gif and .jpg
						// otherwise.
						String newFilePath = MyApp.APP_DIR + StringUtils.formatDateTime(new Date(), "yyyyMMddHHmmss") + (picUrl.endsWith(".gif")?".gif":".jpg");
						FileUtils.copyFile(filePath.getAbsolutePath(), newFilePath);
						//通知图库更新 
						Uri localUri = Uri.fromFile(new File(newFilePath)); 
						// A media scan broadcast makes the new file appear in the gallery.
						Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri); 
						sendBroadcast(localIntent);
						Utility.showToast(getApplicationContext(), R.string.news_save_pic_success, Toast.LENGTH_SHORT);
					} catch (IOException e) {
						Utility.showToast(getApplicationContext(), R.string.alert_save_fail, Toast.LENGTH_SHORT);
						e.printStackTrace();
					}
				}else{
					Utility.showToast(getApplicationContext(), R.string.alert_IOError, Toast.LENGTH_SHORT);
				}
			}else{
				Utility.showToast(getApplicationContext(), R.string.alert_SDCardInvalid, Toast.LENGTH_SHORT);
			}
			break;
		case R.id.btnCancel://取消关注
		{
			// Without a ticket the user is shown a toast and sent to log in. The follow and
			// message buttons below use the same check.
			if(MyApp.getTicket() == null){
				Utility.showToast(getApplicationContext(), R.string.alert_please_login, Toast.LENGTH_SHORT);
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}else{
				// When the ticket's UserId equals the viewed userId, nothing happens.
				if(!MyApp.getTicket().UserId.equals(userId)){
					requestCancelAttention(); 	
				}
			}
		}
		break;
		case R.id.btnAttention://添加关注
		{
			if(MyApp.getTicket() == null){
				Utility.showToast(getApplicationContext(), R.string.alert_please_login, Toast.LENGTH_SHORT);
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}else{
				if(!MyApp.getTicket().UserId.equals(userId)){
					requestAttention(); 	
				}
			}
		}
		break;
		case R.id.btnMessage://发消息
		{
			if(MyApp.getTicket() == null){
				Utility.showToast(getApplicationContext(), R.string.alert_please_login, Toast.LENGTH_SHORT);
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}else{
				if(!MyApp.getTicket().UserId.equals(userId)){
					// The session screen receives the owner's id, nickname and avatar address.
					intent = new Intent(this, FansSessionActivity.class);
					intent.putExtra("UserId", userId);
					intent.putExtra("ToUserNick", userNick);
					intent.putExtra("ToUserIcon", userIcon);
					startActivity(intent);
				}
			}
		}
		break;
		}
	}
	private void requestUserInfo() {
		AsyncTaskRequestAPI taskRequestUserInfo = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/check_attentioned";//检测用户是否被关注
		request.addArgument("userId", MyApp.getTicket().UserId);
		request.addArgument("targetId", userId);
		
		taskRequestUserInfo.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// The reply can arrive after the user has left the screen, so a finishing activity
				// leaves its views alone.
				if(isFinishing())return;

				if (response.Error != null) {
				} else {
					// Only short replies are read, meaning a trimmed body of 10 characters or
					// fewer. Exactly "1" means the user is followed and shows the unfollow button;
					// any other short body shows the follow button. An error or a longer body
					// leaves both buttons as they are.
					if(response.ResponseHTML.trim().length() <= 10){
						if(response.ResponseHTML.trim().equals("1")){
							btnAttention.setVisibility(View.GONE);
							btnCancel.setVisibility(View.VISIBLE);
						} else {
							btnAttention.setVisibility(View.VISIBLE);
							btnCancel.setVisibility(View.GONE);
						}
					}
				}
			}
		});
		
		taskRequestUserInfo.executeExt(request);
	}
	private void requestAttention(){
		// The button stays disabled while the request is pending, so repeated taps cannot send
		// duplicate requests. The callback re-enables it before the finishing check.
		btnAttention.setEnabled(false);
		AsyncTaskRequestAPI taskRequest = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/add_attention";//添加关注关系
		request.addArgument("userId", MyApp.getTicket().UserId);
		request.addArgument("targetId", userId);
		
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				btnAttention.setEnabled(true);
				if(isFinishing())return;
				if (response.Error != null) {
					Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
				} else {
					// A body over 50 characters is treated as a network failure. A shorter body
					// counts as success, and the follow and unfollow buttons swap.
					if(response.ResponseHTML.length() > 50){
						Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					}else{
						btnAttention.setVisibility(View.GONE);
						btnCancel.setVisibility(View.VISIBLE);
						Utility.showToast(getApplicationContext(), R.string.fans_attention_success, Toast.LENGTH_SHORT);
					}
				}
			}
		});
		
		taskRequest.executeExt(request);
	}
	
	private void requestCancelAttention(){
		// Works like requestAttention but deletes the follow relation, and it disables and
		// re-enables the unfollow button instead.
		btnCancel.setEnabled(false);
		AsyncTaskRequestAPI taskRequest = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/delete_attention";//删除关注关系
		request.addArgument("userId", MyApp.getTicket().UserId);
		request.addArgument("targetId", userId);
		
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				btnCancel.setEnabled(true);
				if(isFinishing())return;
				if (response.Error != null) {
					Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
				} else {
					if(response.ResponseHTML.length() > 50){
						Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					}else{
						btnCancel.setVisibility(View.GONE);
						btnAttention.setVisibility(View.VISIBLE);
						Utility.showToast(getApplicationContext(), R.string.fans_cancel_attention_success, Toast.LENGTH_SHORT);
					}
				}
			}
		});
		
		taskRequest.executeExt(request);
	}

    @Override
    protected void onDestroy() {    
        super.onDestroy();
    }
    
    @Override  
    public void onPhotoTap(View view, float x, float y) {  
        // The top bar's visibility is the state, so one tap hides or shows both bars together.
        if (pnlTop.getVisibility() == View.VISIBLE) {  
            pnlBottom.setVisibility(View.GONE);  
            pnlTop.setVisibility(View.GONE);  
        } else {  
            pnlBottom.setVisibility(View.VISIBLE);  
            pnlTop.setVisibility(View.VISIBLE);  
        }  
    }
}
