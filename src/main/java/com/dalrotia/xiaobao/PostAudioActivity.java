/*
 * Records a voice clip to a raw PCM file, lets the user pick a photo and an optional background
 * track, plays the clip back over that track, and forwards everything to PostAudioActivity's
 * follow-up screen for posting. The PcmRecorder writes the clip, an AudioPlayer replays it, and a
 * looping MediaPlayer plays the chosen track; their listeners drive updateUi, which picks the
 * visible panels from recorder and player state. Tracks come from a server list, are downloaded
 * once into the app directory under an MD5-derived name, and are played only after the file
 * exists. State needed after recreation (subject, PCM path, chosen track, photo path, list JSON,
 * recorder and player state) is saved in onSaveInstanceState and read back in onCreate.
 */
package com.dalrotia.xiaobao;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.norvivex.mp3.Decode;
import com.dalrotia.xiaobao.Fragment.TakePhotoDialog;
import com.dalrotia.xiaobao.entity.Music;
import com.dalrotia.xiaobao.entity.ResponseError;
import com.dalrotia.xiaobao.media.AudioParam;
import com.dalrotia.xiaobao.media.AudioPlayer;
import com.dalrotia.xiaobao.media.PlayState;
import com.dalrotia.xiaobao.media.AudioPlayer.OnStateChangedListener;
import com.dalrotia.xiaobao.media.PcmRecorder;
import com.dalrotia.xiaobao.media.PlayService;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponseHandler;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.trans.ServerException;
import com.dalrotia.xiaobao.trans.TransServer;
import com.dalrotia.xiaobao.util.FileUtils;
import com.dalrotia.xiaobao.util.ImageUtil;
import com.dalrotia.xiaobao.util.MediaUri;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;
import com.dalrotia.xiaobao.view.HorizontalListView;
import com.dalrotia.xiaobao.view.ProgressWheel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PostAudioActivity extends BaseActivity implements OnClickListener {
	/**
	 * Request codes that onActivityResult uses to tell the camera, the gallery picker and the
	 * posting screen apart.
	 */
	private static final int RESULT_REQUEST_CAMERA = 101;
	private static final int REQ_SELECT_PHOTO = 102;
	private static final int REQ_POST = 103;
	private HorizontalListView hlvMusic;
	private ProgressBar progHeader;
	private RelativeLayout pnlRecording, pnlPlay;
	private ImageView imgPhoto, imgRecording;
	private TextView labRecordProgress, labDuration;
	private ProgressBar progPlaying;
	private Button btnRecord,btnSubmit,btnStop,btnPlay;
	/**
	 * Bitmap currently shown in imgPhoto; kept so recyclePhoto can free it when a new photo
	 * replaces it or the activity is destroyed.
	 */
	private Bitmap photoThumb=null;
	private PowerManager.WakeLock mWakeLock;
	private String subject;
	private List<Music> musicList;
	private AsyncTaskRequestAPI taskRequestMusic;
	private int rotateDegree=0,musicId=0;
	/**
	 * True only when the background track was paused along with the voice playback, so resuming
	 * playback also restarts the track.
	 */
	private boolean musicPause=false;
	private PcmRecorder mRecorder = null;
	private String audioFilePath=null;
	private final Handler mHandler = new Handler();
	/**
	 * Recording limit checked in onRecordProgress; a config value can replace it in onCreate.
	 */
	private int maxSecond=300;
	/**
	 * Plays the background track on a loop alongside the recorded voice.
	 */
	private MediaPlayer player;
	private String musicUrl=null;
	private AudioPlayer audioPlayer=null;
	private Decode mDecode=null;
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Debug output through Utility is switched on for this screen.
		Utility.debug=true;
		setContentView(R.layout.post_audio);
		initView();
		
		mRecorder = new PcmRecorder();
		mRecorder.setOnStateChangedListener(onRecordStateChangedListener);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Screen-dim wake lock, acquired when recording starts and released when it stops (see
        // onRecordStateChangedListener).
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"SoundRecorder");
        String strMaxSecond = MobclickAgent.getConfigParams(getApplicationContext(), "MaxAudioDuration");        
        // Only a config value at least two characters long replaces the default of 300.
        if (strMaxSecond!=null && strMaxSecond.length()>1) {
        	this.maxSecond=Integer.parseInt(strMaxSecond);
        }
        
        this.player=new MediaPlayer();
        this.player.setLooping(true);
        // Returning true marks the error as handled, so the player does not also report
        // completion.
        this.player.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {				
				Utility.showToast(getApplicationContext(), R.string.post_audio_play_music_error, Toast.LENGTH_SHORT);
				return true;
			}
        });
        
        this.audioPlayer=new AudioPlayer();
        this.audioPlayer.setOnStateChangedListener(onPlayStateChangedListener);
        this.mDecode=new Decode();
        
        // A fresh start sets up a new session; a recreated activity instead restores the previous
        // one from the bundle.
        if (savedInstanceState == null) {
        	this.subject = getIntent().getStringExtra("Subject");
        	
        	String defaultPicUrl="http://media.example/audio_default.jpg";
    		String url=MobclickAgent.getConfigParams(this.getApplicationContext(), "AudioDefaultPic");
    		// The remote config URL replaces the built-in default only when longer than five
    		// characters.
    		if (url!=null && url.length()>5) {
    			defaultPicUrl=url;
    		}
    		ImageLoader.getInstance().displayImage(defaultPicUrl, imgPhoto, MyApp.userIconOptions, MyApp.imageLoadingListener);
        	
    		// Sends a "stop" action to PlayService so other playback does not overlap with
    		// recording.
    		Intent svc=new Intent(this, PlayService.class);
        	svc.setAction("stop");
            startService(svc);
            
            File dstFile=new File(MyApp.APP_DIR);
            if (dstFile.mkdir()) {
            	System.out.println("created root dir:"+MyApp.APP_DIR);
            }
            
        	// The PCM file is named after the current time to the second, e.g. APP_DIR plus
        	// 20240101120000.pcm.
        	String minuteStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			this.audioFilePath=MyApp.APP_DIR+minuteStr+".pcm";
        	this.mRecorder.setPcmFile(this.audioFilePath);
        	this.loadMusic();
        	this.showTakePhotoDialog();
        }
        else {
        	this.subject = savedInstanceState.getString("Subject");
        	this.audioFilePath = savedInstanceState.getString("audioFilePath");
        	this.musicId = savedInstanceState.getInt("musicId");
        	this.musicUrl = savedInstanceState.getString("musicUrl");
        	String photoPath = savedInstanceState.getString("photoPath");
        	if (photoPath!=null) {
        		this.showPhoto(photoPath);
        	}
        	// The music list is restored from the JSON string written by onSaveInstanceState,
        	// which avoids another server request.
        	String musicListJson = savedInstanceState.getString("musicList");
			if (musicListJson != null) {
				this.musicList=Music.parseJsonArray(musicListJson);
			}
			
        	if (this.musicList!=null) {
        		this.bindMusicList();
        	}
        	else {
        		this.loadMusic();
        	}
        	// Recorder and player state are restored before updateUi, which reads them to choose
        	// which panels to show.
        	this.mRecorder.restoreState(savedInstanceState);
        	this.audioPlayer.restoreState(savedInstanceState);
        	this.updateUi();
        }
        Utility.println("PostAudioActivity.onCreate");
	}
	
	private void initView() {
		this.progHeader=(ProgressBar)findViewById(R.id.progHeader);
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		this.imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		this.imgPhoto.setOnClickListener(this);
		this.pnlRecording=(RelativeLayout)findViewById(R.id.pnlRecording);
		this.imgRecording =(ImageView) findViewById(R.id.imgRecording);
		this.labRecordProgress = (TextView) findViewById(R.id.labRecordProgress);
		this.hlvMusic = (HorizontalListView) findViewById(R.id.hlvMusic);
		// Picking a track is ignored while recording; otherwise the tapped item becomes the only
		// checked one and its URL and id become the current choice.
		this.hlvMusic.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Utility.println("onItemClick:"+position);
				if (mRecorder.isRecording()) {
					Utility.showToast(getApplicationContext(), R.string.news_audio_recording, Toast.LENGTH_SHORT);
				}
				else {
					MusicAdapter adapter=(MusicAdapter)hlvMusic.getAdapter();
					adapter.checked(position);
					Music musicItem=adapter.getItem(position);
					musicUrl=musicItem.Audio;
					musicId=musicItem.MusicId;
					// Items with a positive id are real tracks and are downloaded or played from
					// cache; any other item means voice only, so the track is stopped and only the
					// recording is replayed.
					if (musicId>0) {
						prePlayMusic(musicUrl);
					}
					else {
						if (player.isPlaying()) {
							player.stop();
						}
						playMusic(null);
					}
				}
			}
		});
		
		this.btnSubmit = (Button) findViewById(R.id.btnSubmit);
		this.btnSubmit.setOnClickListener(this);
		this.btnRecord = (Button) findViewById(R.id.btnRecord);
		this.btnRecord.setOnClickListener(this);
		this.btnStop = (Button) findViewById(R.id.btnStop);
		this.btnStop.setOnClickListener(this);
		this.pnlPlay=(RelativeLayout)findViewById(R.id.pnlPlay);
		this.btnPlay = (Button) findViewById(R.id.btnPlay);
		this.btnPlay.setOnClickListener(this);
		this.progPlaying=(ProgressBar)findViewById(R.id.progPlaying);
		this.labDuration=(TextView)findViewById(R.id.labDuration);
	}
	
	private void showTakePhotoDialog() {
		TakePhotoDialog dialog=new TakePhotoDialog(this
				,new OnClickListener() {
					@Override
					public void onClick(View v) {
						takePhoto();				
					}
				}
				, new OnClickListener() {
					@Override
					public void onClick(View v) {
						takePhotoFromGallery();
					}
				}
				, R.style.MyDialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);		
		dialog.show();
		// The dialog is sized to the screen width minus 40dp; this runs after show() so the window
		// already exists.
		dialog.getWindow().setLayout(dialog.getWindow().getWindowManager().getDefaultDisplay().getWidth()-Utility.dip2px(this, 40), LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		if (this.subject != null) {
			outState.putString("Subject", this.subject);
		}
		outState.putString("audioFilePath", this.audioFilePath);
		outState.putInt("musicId", this.musicId);
		outState.putString("musicUrl", this.musicUrl);
		// The photo path is kept in imgPhoto's tag by showPhoto, so the tag doubles as "a photo
		// has been chosen".
		if (this.imgPhoto.getTag()!=null) {
			outState.putString("photoPath", (String)this.imgPhoto.getTag());
		}
		if (this.musicList != null) {
			outState.putString("musicList", this.musicList.toString());
		}
		// Recorder and player save their own state into the same bundle under their own keys.
		this.mRecorder.saveState(outState);
		this.audioPlayer.saveState(outState);
		super.onSaveInstanceState(outState);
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
	
	/**
	 * Picks one of four layouts: recording, voice playing, voice paused, or idle; idle shows the
	 * play panel only when a recording with positive duration exists.
	 */
	private void updateUi() {
		if (this.mRecorder.isRecording()) {			
			this.btnRecord.setVisibility(View.GONE);
			this.btnRecord.setText(R.string.post_audio_rerecord);
			this.btnStop.setVisibility(View.VISIBLE);
			this.pnlRecording.setVisibility(View.VISIBLE);
			this.pnlPlay.setVisibility(View.GONE);
			this.labRecordProgress.setText(StringUtils.formatDuration(this.mRecorder.getDuration()));
			this.progPlaying.setVisibility(View.GONE);
		}
		else if (this.audioPlayer.getState()==PlayState.MPS_PLAYING) {
			this.btnRecord.setVisibility(View.VISIBLE);
			this.btnRecord.setText(R.string.post_audio_rerecord);
			this.btnStop.setVisibility(View.GONE);
			this.pnlRecording.setVisibility(View.GONE);
			this.pnlPlay.setVisibility(View.VISIBLE);
			this.btnPlay.setBackgroundResource(R.drawable.btn_pause_big);
			this.labDuration.setText(StringUtils.formatDuration(this.audioPlayer.getProgress()));
			this.progPlaying.setVisibility(View.VISIBLE);
			this.progPlaying.setMax(this.mRecorder.getDuration());			
		}
		else if (this.audioPlayer.getState()==PlayState.MPS_PAUSE) {
			this.btnRecord.setVisibility(View.VISIBLE);
			this.btnRecord.setText(R.string.post_audio_rerecord);
			this.btnStop.setVisibility(View.GONE);
			this.pnlRecording.setVisibility(View.GONE);
			this.pnlPlay.setVisibility(View.VISIBLE);
			this.btnPlay.setBackgroundResource(R.drawable.btn_play_big);
			this.progPlaying.setVisibility(View.VISIBLE);			
		}
		else {		
			this.btnRecord.setVisibility(View.VISIBLE);
			this.btnStop.setVisibility(View.GONE);
			this.pnlRecording.setVisibility(View.GONE);
			this.progPlaying.setVisibility(View.GONE);
			if (this.mRecorder.getDuration()<=0) {
				this.pnlPlay.setVisibility(View.GONE);
			}
			else {
				this.pnlPlay.setVisibility(View.VISIBLE);
				this.btnPlay.setBackgroundResource(R.drawable.btn_play_big);
				this.progPlaying.setMax(this.mRecorder.getDuration()/1000);
				this.progPlaying.setProgress(0);
				this.btnRecord.setText(R.string.post_audio_rerecord);
				this.labDuration.setText(StringUtils.formatDuration(this.mRecorder.getDuration()));
			}
		}
	}
	
	private void loadMusic() {
		// A request still running is cancelled first so an earlier response cannot overwrite the
		// new list.
		if (this.taskRequestMusic!=null) {
			if (this.taskRequestMusic.getStatus().equals(Status.RUNNING)) {
				this.taskRequestMusic.cancel(true);
			}
		}
		this.progHeader.setVisibility(View.VISIBLE);
		this.taskRequestMusic = new AsyncTaskRequestAPI(this.getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_music_list";
		request.addArgument("userId", MyApp.getTicket().UserId);
		this.taskRequestMusic.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (!isFinishing()) {
					progHeader.setVisibility(View.GONE);
					if (response.Error!=null) {
						Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
					}
					else {
						// Only a body starting with "[" is treated as a JSON array; anything else
						// is reported as a network error.
						if (!response.ResponseHTML.startsWith("[")) {
							Utility.showToast(getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
						}
						else {
							musicList = Music.parseJsonArray(response.ResponseHTML);
							// A fixed entry is inserted at position 0 as the voice-only choice; it
							// is a new Music object, not one from the server.
							Music oldItem=new Music();
							oldItem.Name="原声";
							musicList.add(0,oldItem);
							bindMusicList();
						}
					}
				}
			}
		});
		this.taskRequestMusic.executeExt(request);
	}
	
	private void bindMusicList() {
		// Checks the first item whose id equals the stored musicId, so a selection restored after
		// recreation is shown again.
		for (int i=0;i<musicList.size();i++) {
			if (musicList.get(i).MusicId==this.musicId) {
				musicList.get(i).Checked=true;
				break;
			}
		}
		MusicAdapter adapter=new MusicAdapter(musicList);
		hlvMusic.setAdapter(adapter);
	}
	
	
	/**
	 * The cache name is the MD5 of the URL plus ".mp3" in APP_DIR; the same rule is used in
	 * onClick to find the file again, so the two must stay in step.
	 */
	private void prePlayMusic(String url) {
		File dstFile=new File(MyApp.APP_DIR);
		if (dstFile.mkdir()) {
			System.out.println("created root dir:"+MyApp.APP_DIR);
		}
		
		String fileName=new Md5FileNameGenerator().generate(url)+".mp3";
		String saveAs=MyApp.APP_DIR+fileName;
		File dstFile2=new File(saveAs);
		if (!dstFile2.exists()) {
			AsyncTaskDownload asyncTask=new AsyncTaskDownload(url, saveAs);
			asyncTask.executeExt();
		}
		else {
			playMusic(saveAs);
		}
	}
	
	/**
	 * Downloads one track into APP_DIR, reporting progress to the matching list row and starting
	 * playback only if that track is still the current choice when it finishes.
	 */
	class AsyncTaskDownload extends com.dalrotia.xiaobao.util.AsyncTask<Void, Integer, ResponseError> {
		private String url = null;
		private String saveAs = null;

		public AsyncTaskDownload(String url,String saveAs) {
			this.url = url;
			this.saveAs = saveAs;
		}
		
		@Override
		protected void onPreExecute() {
			// Setting Progress to 0 makes getView show the progress wheel for this track from the
			// start.
			if (hlvMusic.getAdapter()!=null) {
				MusicAdapter adapter=(MusicAdapter)hlvMusic.getAdapter();
				Music musicItem=adapter.findItem(this.url);
				if (musicItem!=null) {
					musicItem.Progress=0;
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override		
		protected ResponseError doInBackground(Void... arg0) {
			final ResponseError responseError = new ResponseError();
			Utility.println("begin download:"+this.url);
			TransServer transServer = new TransServer();
			// download into a temporary ".dwl" file, renamed once complete
			transServer.Download(this.url, this.saveAs+".dwl",new ResponseHandler() {
				@Override
				public boolean isStop() {
					return isCancelled();
				}
				
				@Override
				public void onStop(Object sender, RequestPacket request) {
					responseError.Code = R.string.alert_action_cancel;
					responseError.Message = getString(R.string.alert_action_cancel);
					Utility.println("onStop:"+url);
				}
				@Override
				public void onError(Object sender,RequestPacket request, Exception ex) {
					// Only an exact ServerException class is reported as a server error; any other
					// exception, including subclasses, counts as a network error.
					if (ex.getClass().equals(ServerException.class)) {
						responseError.Code = R.string.alert_ServerErr;
						if (!isFinishing()) {
							responseError.Message = getString(R.string.alert_ServerErr); 
						}
					} else {
						responseError.Code = R.string.alert_NetWorkErr;
						if (!isFinishing()) {
							responseError.Message = getString(R.string.alert_NetWorkErr);
						}
					}
				}
				@Override
				public void onArriveSlice(Object sender, int totalSize, int sliceIndex, int completed, byte[] data, int len) {
					publishProgress(totalSize,completed);
				}
			});
			// A non-null code means the download stopped or failed, so the partial ".dwl" file is
			// not renamed.
			if (responseError.Code != null) {
				return responseError;
			}
			if (!isCancelled()) {
				File dstFile=new File(this.saveAs);
				// Any old file at the target name is deleted first because renameTo may fail when
				// the target exists.
				if (dstFile.exists()) {
					dstFile.delete();
				}
				File srcFile = new File(this.saveAs+".dwl");
				boolean bRet=srcFile.renameTo(dstFile);
				if (bRet) {
					Utility.println("rename download cache to:"+dstFile.getName()+",size="+dstFile.length());
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			if (!isFinishing()) {
				int totalSize=values[0];
				int completed=values[1];
				// Percentage of bytes received, e.g. 250000 of 1000000 bytes gives 25.
				int ratio=(int)(completed*100.0F/totalSize);
				refreshMusicProgressUI(this.url, ratio);
			}
		}

		@Override
		protected void onPostExecute(ResponseError responseError) {
			if (!isFinishing()) {
				Utility.println("AsyncTaskDownload.onPostExecute:"+responseError);
				if (responseError==null) {
					// 100 hides the wheel; -1 on failure hides it too, since only values 0 to 99
					// show it.
					refreshMusicProgressUI(this.url, 100);
					// If the user picked another track while this one was downloading, the file is
					// kept but not played.
					if (this.url.equals(musicUrl)) {
						playMusic(this.saveAs);
					}
				}
				else {
					Utility.showToast(getApplicationContext(), responseError.Message, Toast.LENGTH_SHORT);
					refreshMusicProgressUI(this.url, -1);
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			Utility.println("AsyncTaskDownload.onCancelled");
		}
	}
	
	/**
	 * Stops the track and, if the voice is still playing, stops it and retries after 100 ms so the
	 * player has left the playing state. Then it prepares the track (null means voice only),
	 * starts the voice if a recording exists, and starts the track last so both begin together.
	 */
	private void playMusic(final String filePath) {
		if (this.player.isPlaying()) {
			this.player.stop();
			this.musicPause=false;
		}
		if (this.audioPlayer.getState()==PlayState.MPS_PLAYING) {
			this.audioPlayer.stop();
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					playMusic(filePath);
				}
			}, 100);
		}
		else {
			try {
				if (filePath!=null) {
					this.player.reset();
					this.player.setDataSource(filePath);
					this.player.prepare();
				}
				// The voice is replayed only when a PCM path exists and the recorder reports a
				// positive duration.
				if (this.audioFilePath!=null && this.mRecorder.getDuration()>0) {
					this.audioPlayer.setAudioParam(getAudioParam());
					this.audioPlayer.setDataSource(this.audioFilePath);
					this.audioPlayer.prepare();
					Utility.println("playMusic replay audio,prepare="+audioPlayer.getState());
					this.audioPlayer.play();
				}
				if (filePath!=null) {
					this.player.start();
					this.musicPause=false;
				}
				Utility.println("playMusic:"+filePath);
			} catch (Exception e) {
				Utility.showToast(getApplicationContext(), R.string.post_audio_play_music_error, Toast.LENGTH_SHORT);
				e.printStackTrace();
			}
		}
	}
		
	/**
	 * Adapter for the horizontal track list; each Music item holds its own Checked flag and
	 * download Progress, which the activity changes directly and this adapter draws.
	 */
	class MusicAdapter extends BaseAdapter {
		private List<Music> list;
		private ImageLoader imageLoader = ImageLoader.getInstance();
		private LayoutInflater inflater = getLayoutInflater();
		private class ViewHolder {
			 public ImageView imgIcon;
			 public ProgressWheel progressBar;
			 public ImageView imgChecked;
			 public TextView labName;			
		}
		/**
		 * Last parent seen in getView; checked uses it to update visible rows in place.
		 */
		private ViewGroup parent;
		
		public MusicAdapter(List<Music> list) {
			this.list=list;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
	
		@Override
		public Music getItem(int position) {
			return list.get(position);
		}
	
		public Music getCheckedMusic() {
			for (int i=0;i<this.list.size();i++) {
				if (this.list.get(i).Checked) {
					return this.list.get(i);
				}
			}
			return null;
		}
		
		/**
		 * Returns the first item whose Audio URL equals the argument, or null; the argument must
		 * not be null.
		 */
		public Music findItem(String Url) {
			for (int i=0;i<this.list.size();i++) {
				if (Url.equals(this.list.get(i).Audio)) {
					return this.list.get(i);
				}
			}
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			this.parent=parent;
			Music entity = list.get(position);
			ViewHolder holder;
			if (view == null) {
				view = this.inflater.inflate(R.layout.list_item_music, null);
				holder = new ViewHolder();
				holder.imgIcon=(ImageView)view.findViewById(R.id.imgIcon);
				holder.progressBar=(ProgressWheel)view.findViewById(R.id.progressBar);
				holder.imgChecked=(ImageView)view.findViewById(R.id.imgChecked);
				holder.labName=(TextView)view.findViewById(R.id.labName);
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder) view.getTag();
			}
			// Real tracks show their remote icon, cleared first so a reused row does not briefly
			// show another track's icon; other entries show a fixed icon.
			if (entity.MusicId>0) {
				if (entity.Icon!=null) {
					holder.imgIcon.setImageDrawable(null);					
					this.imageLoader.displayImage(entity.Icon, holder.imgIcon
						, MyApp.userIconOptions, MyApp.imageLoadingListener);
				}
				else {
					holder.imgIcon.setImageDrawable(null);
				}
			}
			else {
				holder.imgIcon.setImageResource(R.drawable.icon_music_none);
			}
			holder.labName.setText(entity.Name);
			if (entity.Checked) {
				holder.imgChecked.setVisibility(View.VISIBLE);
			}
			else {
				holder.imgChecked.setVisibility(View.INVISIBLE);
			}
			// The row's check-mark view carries its Music item so checked and
			// refreshMusicProgressUI can map visible rows back to items.
			holder.imgChecked.setTag(entity);
			// The wheel is shown only for progress 0 to 99 and is scaled to 360 degrees, e.g. 50
			// percent gives 180.
			if (entity.Progress>=0 && entity.Progress<100) {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.progressBar.setProgress(Math.round(360*(((float)entity.Progress)/100)));
			}
			else {
				holder.progressBar.setVisibility(View.GONE);
			}			
			return view;
		}

		/**
		 * Leaves exactly the selected index checked. Once getView has run, it flips the check
		 * marks of visible rows through their tags instead of rebinding the whole list.
		 */
		public void checked(int selected) {
			for (int i=0;i<this.list.size();i++) {
				if (i==selected) {
					this.list.get(i).Checked=true;
				}
				else {
					this.list.get(i).Checked=false;
				}
			}
			if (this.parent==null) {
				this.notifyDataSetChanged();
			}
			else {
				for (int i=0;i<this.parent.getChildCount();i++) {
					View itemView = this.parent.getChildAt(i);
					ImageView imgChecked=(ImageView)itemView.findViewById(R.id.imgChecked);
					if (imgChecked!=null) {
						Music entity=(Music)imgChecked.getTag();
						if (entity.Checked) {
							imgChecked.setVisibility(View.VISIBLE);	
						}
						else {
							imgChecked.setVisibility(View.INVISIBLE);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Fixed playback format for the recorded PCM: 44100 Hz and 16-bit samples; the channel value
	 * is passed to AudioParam as is.
	 */
	public static AudioParam getAudioParam() {
		AudioParam audioParam=new AudioParam();
		audioParam.mFrequency=44100;
		audioParam.mChannel=3;
		audioParam.mSampBit=AudioFormat.ENCODING_PCM_16BIT;
		
		return audioParam;
	}
	
	private void startRecorder() {
		// External free space is used when known; -1 means unknown, and internal space is checked
		// instead.
		long available=Utility.getAvailableExternalMemorySize();
		if (available==-1) {
			available=Utility.getAvailableInternalMemorySize();
		}
		// At least 100 MB (104857600 bytes) must be free before recording starts.
		if (available<100 * 1024 * 1024L) {
			Utility.showToast(this, getString(R.string.external_storage_not_enough),Toast.LENGTH_LONG);
		}
		else if (this.audioFilePath!=null) {
			try {
				this.mRecorder.setPcmFile(this.audioFilePath);
				// The recorder runs on its own thread, and start() is called after the thread is
				// launched.
				Thread th = new Thread(this.mRecorder);
		        th.start();
				this.mRecorder.start();		
			} catch (Exception ex) {
				ex.printStackTrace();
				Utility.showToast(this.getApplicationContext(), R.string.alert_MicError, Toast.LENGTH_SHORT);
			}
		}
		else {
			Utility.showToast(this.getApplicationContext(), R.string.alert_SDCardInvalid, Toast.LENGTH_SHORT);
		}
	}
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch (id) {
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.imgPhoto:
			if (this.mRecorder.isRecording()) {
				Utility.showToast(getApplicationContext(), R.string.news_audio_recording, Toast.LENGTH_SHORT);
			}
			else {
				Builder dlgBuilder = new AlertDialog.Builder(this);
				dlgBuilder.setCancelable(true);
				dlgBuilder.setTitle(R.string.menu_title);
				Dialog dlg = dlgBuilder.setItems(R.array.ReTakePhotoPlus,
					new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								takePhoto();
								break;
							case 1:
								takePhotoFromGallery();
								break;
							default:
								break;
							}
					    }
					}).show();
				dlg.setCanceledOnTouchOutside(true);
			}
			break;
		case R.id.btnSubmit:
			if (this.mRecorder.isRecording()) {
				Utility.showToast(getApplicationContext(), R.string.post_audio_recording_audio, Toast.LENGTH_LONG);
			}
			else if (this.mRecorder.getDuration()<=0) {
				Utility.showToast(getApplicationContext(), R.string.post_audio_miss_audio, Toast.LENGTH_LONG);
			}
			else if (this.mRecorder.getDuration()<8) {
				Utility.showToast(getApplicationContext(), R.string.post_audio_short_audio, Toast.LENGTH_LONG);
			}
			else {
				if (this.player.isPlaying()) {
					this.player.stop();
					this.musicPause=false;
				}
				this.audioPlayer.stop();
				Intent intent=new Intent(this,PostAudioOkActivity.class);
				intent.putExtra("Duration", this.mRecorder.getDuration());
				intent.putExtra("AudioPath", this.audioFilePath);
				// The track path is derived the same way as in prePlayMusic, so it points to the
				// cached download.
				if (this.musicUrl!=null) {
					String fileName=new Md5FileNameGenerator().generate(this.musicUrl)+".mp3";
					String saveAs=MyApp.APP_DIR+fileName;
					intent.putExtra("MusicPath", saveAs);
					intent.putExtra("MusicId", this.musicId);
				}
				if (this.imgPhoto.getTag()!=null) {
					intent.putExtra("PhotoPath", (String)this.imgPhoto.getTag());
				}
				if (this.subject!=null) {
					intent.putExtra("Subject", this.subject);
				}
				// The posting screen is started for a result; onActivityResult finishes this
				// screen when it returns RESULT_OK.
				startActivityForResult(intent, REQ_POST);
			}
			break;
		case R.id.btnRecord:
			if (this.player.isPlaying()) {
				this.player.stop();
				this.musicPause=false;
			}
			if (this.audioPlayer.getState()!=PlayState.MPS_IDLE) {
				this.audioPlayer.stop();
			}
			// A recording longer than 10 asks for confirmation before it is replaced; shorter ones
			// are recorded over directly.
			if (this.mRecorder.getDuration()>10) {
				Utility.showConfirmDialog(this, this.getString(R.string.post_audio_record_confirm) 
					, new OnClickListener() {
					@Override
					public void onClick(View v) {
						startRecorder();
					}					
					}, null);
			}
			else {
				startRecorder();
			}
			break;
		case R.id.btnPlay:
			if (!this.mRecorder.isRecording()) {
				// From idle, playback starts through playMusic, with the cached track if one was
				// chosen; from paused it resumes and restarts the track only if it was paused
				// together with the voice.
				if (this.audioPlayer.getState()==PlayState.MPS_IDLE) {
					if (this.musicUrl!=null) {
						String fileName=new Md5FileNameGenerator().generate(this.musicUrl)+".mp3";
						String saveAs=MyApp.APP_DIR+fileName;
						playMusic(saveAs);
					}
					else {
						this.audioPlayer.play();
						playMusic(null);
					}
				}
				else if (this.audioPlayer.getState()==PlayState.MPS_PAUSE) {
					this.audioPlayer.play();
					if (this.musicPause) {
						this.player.start();
					}
				}
				else if (this.audioPlayer.getState()==PlayState.MPS_PLAYING) {
					this.audioPlayer.pause();
				}
			}
			break;
		case R.id.btnPhoto:
			if (this.mRecorder.isRecording()) {
				Utility.showToast(getApplicationContext(), R.string.news_audio_recording, Toast.LENGTH_SHORT);
			}
			else {
				showTakePhotoDialog();
			}
			break;
		case R.id.btnStop:
			if (this.player.isPlaying()) {
				this.player.stop();
				this.musicPause=false;
			}
			// Stopping the recorder fires onStateChanged(false), which releases the wake lock and
			// refreshes the UI.
			this.mRecorder.stop();
			break;
		}
	}
	
	/**
	 * Recorder callbacks: manage the wake lock, refresh the UI, show the input level and enforce
	 * maxSecond.
	 */
	private PcmRecorder.OnStateChangedListener onRecordStateChangedListener=new PcmRecorder.OnStateChangedListener() {
		@Override
		public void onStateChanged(boolean isRecording) {
			if (isRecording) {
		        mWakeLock.acquire();
			}
			else if (mWakeLock.isHeld()) {
		        mWakeLock.release();
			}
			updateUi();
		}
		@Override
		public void onError(int errID) {
			Utility.showToast(getApplicationContext(), R.string.post_audio_recording_error, Toast.LENGTH_SHORT);
		}
		@Override
		public void onAmplitudeChanged(int volume) {
			int nIconID=R.drawable.chatting_vol_icon00;
			if (volume>6) {
				volume=6;
			}
			// Level icons are picked by offset from chatting_vol_icon00, so volume 4 gives the
			// fifth icon; this relies on the seven icons having consecutive resource ids.
			nIconID=nIconID+volume;
			imgRecording.setImageResource(nIconID);
		}
		@Override
		public void onRecordProgress(int progress) {
			// Reaching maxSecond stops recording automatically; the label is still updated with
			// the final value.
			if (progress>=maxSecond) {
				mRecorder.stop();
			}
			labRecordProgress.setText(StringUtils.formatDuration(progress));
		}
	};
	
	/**
	 * Voice playback callbacks keep the background track in step: idle stops it, pause pauses it
	 * and records that in musicPause.
	 */
	private OnStateChangedListener onPlayStateChangedListener=new OnStateChangedListener() {
			
			@Override
			public void onStateChanged(int state) {
				if (!isFinishing()) {
					if (state==PlayState.MPS_IDLE) {
						if (player.isPlaying()) {
							player.stop();
							musicPause=false;
						}
					}
					else if (state==PlayState.MPS_PAUSE) {
						if (player.isPlaying()) {
							player.pause();
							musicPause=true;
						}
					}
					updateUi();
				}				
			}
			
			@Override
			public void onPlayProgress(int progress) {
				if (!isFinishing()) {
					labDuration.setText(StringUtils.formatDuration(progress));
					progPlaying.setProgress(progress);
				}
			}
			
			@Override
			public void onError(int errID) {
				if (!isFinishing()) {
					Utility.showToast(getApplicationContext(), R.string.post_audio_play_error, Toast.LENGTH_SHORT);
					if (player.isPlaying()) {
						player.stop();
						musicPause=false;
					}
				}
			}
	};
	
	private void takePhoto() {
		// The photo is written into the image loader's disk cache directory; a null directory
		// means no storage, so the camera is not launched.
		File cacheDir=ImageLoader.getInstance().getDiskCache().getDirectory();
		if (cacheDir!=null) {
			String minuteStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			String photoOutFile=cacheDir.getAbsolutePath()+"/"+minuteStr+".jpg";
			// The output path is stored in MyApp, and onActivityResult reads it back from there
			// because the camera result carries no path.
			MyApp.setPhotoOutFile(photoOutFile);
			Utility.println("capture save at photoOutFile:"+photoOutFile);
						
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Uri uriOutFile=Uri.fromFile(new File(photoOutFile));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOutFile);
			this.startActivityForResult(intent, RESULT_REQUEST_CAMERA);
		}
		else {
			Utility.showToast(getApplicationContext(), R.string.alert_SDCardInvalid, Toast.LENGTH_LONG);
		}
	}
	
	private void takePhotoFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		Intent wrapperIntent = Intent.createChooser(intent, null);
		startActivityForResult(wrapperIntent, REQ_SELECT_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utility.println("onActivityResult requestCode:"+requestCode);
		switch( requestCode ) {
		case RESULT_REQUEST_CAMERA:  
	        if( resultCode == RESULT_OK ) {
	        	String photoPath=MyApp.getPhotoOutFile();
				// The camera can return RESULT_OK without writing the file, so the file is checked
				// before it is shown.
				if (FileUtils.isFileExist(photoPath)) {
					Utility.println("created photo at "+photoPath);
					Utility.println("photoPath="+photoPath);
					if (!this.showPhoto(photoPath)) {
						Utility.showToast(this, R.string.alert_ZoomBitmapErr, Toast.LENGTH_LONG);
					}
				}
				else {
					Utility.showToast(this, R.string.alert_access_media_error, Toast.LENGTH_LONG);
				}
	        }		
			break;
		case REQ_SELECT_PHOTO:
			if( resultCode == RESULT_OK ) {
				Utility.println("data.getData:"+data.getData());	        	
				Uri uri = data.getData();
	            // The returned content URI is resolved to a file path; null means it could not be
	            // mapped and an error is shown.
	            String filePath = MediaUri.getPath(this, uri);
				if (filePath!=null) {
		        	if (!this.showPhoto(filePath)) {
		        		Utility.showToast(this.getApplicationContext(), R.string.alert_ZoomBitmapErr, Toast.LENGTH_LONG);
		        	}
				}
				else {
					Utility.showToast(this.getApplicationContext(), R.string.alert_access_media_error, Toast.LENGTH_LONG);
				}
			}		
			break;
		case REQ_POST:
			if( resultCode == RESULT_OK ) {
				this.finish();
			}
			break;
		}
		super.onActivityResult( requestCode, resultCode, data );		
	}
	
	/**
	 * Shows the photo as the thumbnail, upright, and keeps its path in the tag; false when it
	 * cannot be read.
	 */
	private boolean showPhoto(String photoPath) {
		// Rotation is read before scaling so the thumbnail can be turned upright afterwards.
		this.rotateDegree=ImageUtil.getPictureDegree(photoPath);
		Bitmap thumb=ImageUtil.zoomBitmap(photoPath, 800, 500);
		if (thumb==null) {
			return false;
		}
		if (this.rotateDegree>0) {
			thumb = ImageUtil.rotate(thumb, this.rotateDegree, true);
			Utility.println("rotate bitmap degree:"+rotateDegree);
		}
		// The old bitmap is freed and the tag cleared before the new bitmap and path are set, so
		// the order here matters.
		recyclePhoto();
		this.imgPhoto.setVisibility(View.VISIBLE);
		this.imgPhoto.setImageBitmap(thumb);
		this.imgPhoto.setTag(photoPath);
		this.photoThumb=thumb;
		return true;
	}

	/**
	 * Removes the bitmap from the view before recycling it so the view never draws a recycled
	 * bitmap, then clears the photo path tag.
	 */
	public void recyclePhoto() {
		this.imgPhoto.setImageBitmap(null);
		if (this.photoThumb!=null) {
			if (!this.photoThumb.isRecycled()) {
				Utility.println("recyclePhoto:"+this.photoThumb);
				this.photoThumb.recycle();
			}
		}
		this.imgPhoto.setTag(null);
	}
	
	@Override
    public void onBackPressed() {
        // askDiscard returns true when it showed a dialog; the dialog then decides whether to
        // finish, so the default back action is skipped.
        if (!askDiscard()) {
        	super.onBackPressed();
        }
    }
	
	private boolean askDiscard() {
		boolean asked=true;
		// While recording, confirming stops the recorder and finishes; with a finished recording,
		// confirming stops playback, releases the recorder with true and finishes.
		if (this.mRecorder.isRecording()) {
			Utility.showConfirmDialog(this, this.getString(R.string.post_audio_discard_audio2)
				, new OnClickListener() {					
					@Override
					public void onClick(View v) {
						mRecorder.stop();
						finish();
					}
				}, null);
		}
		else if (this.mRecorder.getDuration()>0) {
			Utility.showConfirmDialog(this, this.getString(R.string.post_audio_discard_audio1)
				, new OnClickListener() {					
					@Override
					public void onClick(View v) {
						if (audioPlayer.getState()!=PlayState.MPS_IDLE) {
							audioPlayer.stop();
						}
						mRecorder.release(true);
						finish();
					}
				}, null);
		}
		else {
			asked=false;
		}
		return asked;
	}
	
	@Override
	protected void onDestroy() {
		// The listener is cleared before stopping so the stop does not call back into a screen
		// being destroyed.
		if (this.audioPlayer.getState()!=PlayState.MPS_IDLE) {
			this.audioPlayer.setOnStateChangedListener(null);
			this.audioPlayer.stop();
		}
		this.recyclePhoto();
		this.player.release();
		this.mRecorder.release(true);
		super.onDestroy();
		
		// A music list request still running is cancelled so its callback does not run for this
		// destroyed screen.
		if (this.taskRequestMusic!=null) {
			if (this.taskRequestMusic.getStatus().equals(Status.RUNNING)) {
				this.taskRequestMusic.cancel(true);
			}
		}
	}
	
	/**
	 * Updates only visible rows: it finds the one whose tagged Music has this URL, stores the
	 * ratio on the item for later getView calls, and either advances or hides its wheel; scanning
	 * stops at the first match.
	 */
	private void refreshMusicProgressUI(String musicUrl,int ratio) {
		for (int i=0;i<this.hlvMusic.getChildCount();i++) {
			View itemView=this.hlvMusic.getChildAt(i);
			View imgChecked=itemView.findViewById(R.id.imgChecked);
			if (imgChecked!=null) {
				Music entity=(Music)imgChecked.getTag();
				if (musicUrl.equals(entity.Audio)) {
					entity.Progress=ratio;
					ProgressWheel progressBar=(ProgressWheel)itemView.findViewById(R.id.progressBar);
					if (ratio>=0 && ratio<100) {
						progressBar.setProgress(Math.round(360*(((float)ratio)/100)));
					}
					else {
						progressBar.setVisibility(View.GONE);
					}
					break;
				}
			}
		}
	}
}
