/*
 * Runs an Android service that plays one audio stream at a time through a single reused
 * MediaPlayer, driven by start intents whose action is play, pause or stop. A play request for a
 * new URL, or for a player still at position zero, resets the player and prepares it
 * asynchronously, and the prepared callback starts playback; otherwise playback resumes in place.
 * While playing, a self-reposting handler task reports the position each second. Every status
 * change goes to the app object's listener through notifyStatusChange, tagged with the currently
 * loaded URL. A call-state listener pauses on an incoming ring and resumes when the phone is idle
 * again if the same stream is still loaded.
 */
package com.dalrotia.xiaobao.media;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

public class PlayService extends Service
{
	public interface OnStatusChangedListener {
		void onStatusChanged(String url, int status, int playPos);
	}
	
	/**
	 * Status codes sent with each report; STOP and ERROR are reported with position 0.
	 */
	public static final int STATUS_STOP = 0;
	public static final int STATUS_PLAYING = 1;
	public static final int STATUS_PAUSE = 2;
	public static final int STATUS_ERROR = 3;
	
	/**
	 * Intent actions matched in onStart.
	 */
	public static final String ACTION_PLAY = "play";
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_PAUSE = "pause";
	public static final String ACTION_STATUS_CHANGED = "com.dalrotia.xiaobao.PlayService.status.changed";
	
	/**
	 * URL currently loaded; null after stop or destroy, and compared in playAudio to choose
	 * between re-preparing and resuming.
	 */
	private String mediaUrl;
	/**
	 * Only positive ids trigger the hit report; a missing extra gives 0.
	 */
	private int mediaId;
	private MediaPlayer player = null;
	private final Handler mHandler = new Handler();
	

	/**
	 * Runs once prepareAsync finishes: start, schedule the first progress tick one second later,
	 * then report PLAYING at once.
	 */
	private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			player.start();
			mHandler.postDelayed(playProgressTimer, 1000);
			
			notifyStatusChange(STATUS_PLAYING, player.getCurrentPosition());
		}
	};
	/**
	 * Returning false lets MediaPlayer go on to call the completion listener, which reports STOP
	 * and stops the service.
	 */
	private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			
			notifyStatusChange(STATUS_ERROR, 0);
			
			return false;
		}
	};
	/**
	 * stopSelf leads to onDestroy, which releases the player.
	 */
	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			notifyStatusChange(STATUS_STOP, 0);
			stopSelf();
		}
	};
	
	
	/**
	 * Ends its own loop once the player is gone or paused, so each resume path must post it again.
	 */
	private Runnable playProgressTimer = new Runnable() {
		public void run() {
			if(player == null || !player.isPlaying())
				return;
			
			mHandler.postDelayed(playProgressTimer, 1000);
			
			notifyStatusChange(STATUS_PLAYING, player.getCurrentPosition());
		}
	};
	
	PhoneStateListener phoneStateListener = new PhoneStateListener(){
		
		// Set only when this listener paused playback, so idle never resumes a stream the user
		// paused.
		private String url = null;
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			
			switch(state)
			{
			case TelephonyManager.CALL_STATE_RINGING:
				if (mediaUrl != null && player != null && player.isPlaying())
				{
					player.pause();
					url = mediaUrl;
					
					notifyStatusChange(STATUS_PAUSE, player.getCurrentPosition());
				}
				
				break;
			// Resumes only if the same URL is still loaded and has progressed; the remembered URL
			// is cleared on every idle state.
			case TelephonyManager.CALL_STATE_IDLE:
				if(url != null && mediaUrl != null && mediaUrl.equals(url) && player != null && player.getCurrentPosition() > 0)
				{
					player.start();
					mHandler.postDelayed(playProgressTimer, 1000);
					
					notifyStatusChange(STATUS_PLAYING, player.getCurrentPosition());
				}
				url = null;
				
				break;
			}
			
			super.onCallStateChanged(state, incomingNumber);
		}
		
	};
	
	@Override
	public void onCreate() {
		Log.i("APP", "PlayService onCreate");
		
		// One player per service instance, reused across tracks through reset.
		player = new MediaPlayer();
		player.setOnPreparedListener(onPreparedListener);
		player.setOnCompletionListener(onCompletionListener);
		player.setOnErrorListener(onErrorListener);
		player.setLooping(false);
		
		
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		if (intent == null)
			return;
		
		String action = intent.getAction();
		Log.i("APP", "PlayService onStart, action:"+action);
		if(action != null)
		{
			if(ACTION_PLAY.equals(action))
			{
				// This local shadows the field, which playAudio sets only after prepareAsync is
				// called without throwing.
				String mediaUrl = intent.getStringExtra("MediaUrl");
				this.mediaId = intent.getIntExtra("MediaId", 0);
				playAudio(mediaUrl);
			}
			else if(ACTION_PAUSE.equals(action))
			{
				pauseAudio();
			}
			else if(ACTION_STOP.equals(action))
			{
				stopAudio();
			}
		}
	}
	
	/**
	 * mediaUrl must be non-null. Example: same URL paused at 12000 ms resumes directly; a
	 * different URL, or position 0, resets and re-prepares.
	 */
	public void playAudio(String mediaUrl) {
		if(!mediaUrl.equals(this.mediaUrl) || player.getCurrentPosition() <= 0) {
			// reset returns the player to idle, which setDataSource requires.
			player.reset();
			try {
				player.setDataSource(this, Uri.parse(mediaUrl));
				Utility.println("play:" + mediaUrl);
				player.prepareAsync();
				
				this.mediaUrl = mediaUrl;
				
				if(mediaId > 0)
					SubmitAction("hit", mediaId); // mediaId是为了统计点播量.
			}
			catch(Exception e) {
				// Reported with the URL still held in the field.
				notifyStatusChange(STATUS_ERROR, 0);
				e.printStackTrace();
			}
		}
		else {
			player.start();
			mHandler.postDelayed(playProgressTimer, 1000);
			
			notifyStatusChange(STATUS_PLAYING, player.getCurrentPosition());
		}
	}
	/**
	 * Clearing the URL first makes the next play of any URL re-prepare.
	 */
	public void stopAudio() {
		mediaUrl = null;
		
		if (player != null)
			player.reset();
		
		notifyStatusChange(STATUS_STOP, 0);
	}
	
	/**
	 * PAUSE is reported even when nothing was playing.
	 */
	public void pauseAudio() {
		if(player.isPlaying()) {
			player.pause();
		}
		
		notifyStatusChange(STATUS_PAUSE, player.getCurrentPosition());
	}
	
	/**
	 * 发送播放状态
	 * @param status
	 */
	private void notifyStatusChange(int status, int position) {
		MyApp.getInstance().notifyPlayOnStatusChangedListener(mediaUrl, status, position);
	}
	
	/**
	 * Sends the action to the server asynchronously and ignores the response; userId is added only
	 * when a ticket exists.
	 */
	private void SubmitAction(String action, int articleId) {
		AsyncTaskRequestAPI taskSubmitAction = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/article_action_v2";
		request.addArgument("articleId", articleId);
		request.addArgument("deviceId", MyApp.getDeviceId_2());
		if(MyApp.getTicket() != null)
			request.addArgument("userId", MyApp.getTicket().UserId);
		request.addArgument("action", action);
		taskSubmitAction.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket responsePacket) {

			}
		});
		taskSubmitAction.executeExt(request);
	}

	@Override
	public void onDestroy() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		
		// Nulling the player makes the progress task and call listener see no player.
		player.reset();
		player.release();
		player = null;
		
		mediaUrl = null;
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Not bindable; the service is controlled only through start intents.
		return null;
	}
}
