/*
 * Runs the screen that follows a finished recording. It checks the intent extras, shows a preview
 * picture and, one second after creation, sends an "add" upload task to UploadAudioService under a
 * fresh UUID. When the user submits a caption of at least five characters, it sends a "confirm"
 * with the same taskId and then closes. The preview plays the recording through AudioPlayer and
 * the background music through MediaPlayer together. AudioPlayer's state callbacks keep the
 * MediaPlayer in step and redraw the play panel.
 */
package com.dalrotia.xiaobao;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.norvivex.mp3.Decode;
import com.norvivex.mp3.encode;
import com.dalrotia.xiaobao.entity.UploadAudioTask;
import com.dalrotia.xiaobao.media.AudioPlayer;
import com.dalrotia.xiaobao.util.ImageUtil;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.util.UUID;

/**
 * Every view and player field stays null when getParameters rejects the extras, because onCreate
 * then skips all setup.
 */
public class PostAudioOkActivity extends BaseActivity implements View.OnClickListener {
	private ProgressBar progHeader; // 进度条
	private ImageView imgPic; // 图片预览
	private EditText txtContent; // 内容
	private Button btnSubmit; // 发送按钮
	private Button btnSubmit1; // 发送按钮

	private RelativeLayout pnlPrePlay; // 播放面板
	private Button btnPlay; // 播放按钮
	private Button btnPause; // 暂停按钮
	private TextView labDuration; // 时长
	private ProgressBar progPlaying; // 播放进度

	// 接收参数
	private int duration;
	private String musicPath;
	private String audioPath;
	private String finalPath;
	/**
	 * The value 0 is used when the intent carries no "MusicId".
	 */
	private int musicId = 0;
	private String photoPath;
	private String subject = null;
	private int rotateDegree = 0;
	/**
	 * This holds the scaled preview bitmap so that recyclePhoto can free it later.
	 */
	private Bitmap photoThumb = null;

	// 音频播放
	private MediaPlayer player = null;
	private AudioPlayer audioPlayer = null;
	private Decode mDecode = null;
	private encode mEncode = null;
	private Handler mHandler = new Handler();

	// 任务ID
	private String taskId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取参数
		if (getParameters()) {
			setContentView(R.layout.post_audio_ok);

			// 初始化控件
			progHeader = (ProgressBar)findViewById(R.id.progHeader);
			txtContent = (EditText) findViewById(R.id.txtContent);
			if (subject != null) // 填入话题
			{
				// The span runs from 0 to subject.length() + 2 to cover both '#' marks; for
				// example, subject "abc" gives "#abc#", so the span is 0 to 5.
				SpannableString ssSubject = new SpannableString("#" + subject + "#");
				ssSubject.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)),
						0,
						subject.length() + 2,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				txtContent.setText(ssSubject);
				// The cursor goes after the topic so the user's text is typed after it.
				txtContent.setSelection(txtContent.getText().length());
			}

			Button btnBack = (Button) findViewById(R.id.btnBack);
			btnBack.setOnClickListener(this);

			btnSubmit = (Button) findViewById(R.id.btnSubmit);
			btnSubmit.setOnClickListener(this);

			btnSubmit1 = (Button) findViewById(R.id.btnSubmit1);
			btnSubmit1.setOnClickListener(this);

			imgPic = (ImageView) findViewById(R.id.imgPic);

			// 播放面板
			labDuration = (TextView) findViewById(R.id.labDuration);
			progPlaying = (ProgressBar) findViewById(R.id.progPlaying);
			pnlPrePlay = (RelativeLayout) findViewById(R.id.pnlPrePlay);
			btnPlay = (Button) findViewById(R.id.btnPlay);
			btnPlay.setOnClickListener(this);
			btnPause = (Button) findViewById(R.id.btnPause);
			btnPause.setOnClickListener(this);

			// 初始化播放控件
			player = new MediaPlayer();
			audioPlayer = new AudioPlayer();
			audioPlayer.setOnStateChangedListener(onPlayStateChangedListener); // 设置回调
			mDecode = new Decode();
			mEncode = new encode();
			// 显示时间
			labDuration.setText(StringUtils.formatDuration(duration));
			progPlaying.setMax(duration);

			// 显示图片
			if (photoPath != null) {
				// 获取图片方向
				rotateDegree = ImageUtil.getPictureDegree(photoPath);
				// 缩小
				Bitmap imgZoom = ImageUtil.zoomBitmap(photoPath, 800, 500);
				// A null result means the photo could not be scaled, so only a toast is shown and
				// imgPic keeps its layout state.
				if (imgZoom != null) {
					// 旋转
					if (rotateDegree > 0) {
						imgZoom = ImageUtil.rotate(imgZoom, rotateDegree, true);

						Utility.println("rotate bitmap degree:" + rotateDegree);
					}

					// 显示图片
					recyclePhoto();
					imgPic.setVisibility(View.VISIBLE);
					imgPic.setImageBitmap(imgZoom);
					imgPic.setTag(photoPath);
					photoThumb = imgZoom;
				} else {
					Utility.showToast(getApplicationContext(),
							R.string.alert_ZoomBitmapErr,
							Toast.LENGTH_LONG);
				}
			} else {
				// 默认图片
				String imgPath = "http://images.example/xb_audio_default.jpg";
				String value = MobclickAgent.getConfigParams(getApplicationContext(), "AudioDefaultPic");
				// A remote config value is used only when it is non-null and longer than five
				// characters; otherwise the built-in address stays.
				if (value != null && value.length() > 5) {
					imgPath = value;
				}
				ImageLoader.getInstance().displayImage(imgPath, imgPic, MyApp.userIconOptions, MyApp.imageLoadingListener);
			}

			// 延迟1秒开始上传
			txtContent.postDelayed(new Runnable() {

				@Override
				public void run() {
					// The task is skipped if the activity is already finishing or a taskId already
					// exists, so this instance sends "add" at most once.
					if (!PostAudioOkActivity.this.isFinishing() && taskId == null) {
						// 生成任务ID
						taskId = UUID.randomUUID().toString();
						// 创建任务
						UploadAudioTask task = new UploadAudioTask();
						task.TaskId = taskId;
						task.Duration = duration;
						task.AudioPath = audioPath;
						task.MusicId = musicId;
						task.MusicPath = musicPath;
						task.PhotoPath = photoPath;
						// The service gets the same rotation that was found for the preview.
						task.RotateDegree = rotateDegree;

						// 发送添加任务指令
						Intent service = new Intent(PostAudioOkActivity.this, UploadAudioService.class);
						service.setAction("add");
						service.putExtra("Task", task);
						startService(service);
					}
				}
			}, 1000);
		}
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
	 * Reads every extra into fields and returns true only when duration > 0 and audioPath is
	 * non-null. Otherwise it shows a dialog whose OK button finishes the activity, and it returns
	 * false so that onCreate builds nothing.
	 */
	private boolean getParameters() {
		boolean valid = false;
		Intent from = getIntent();
		duration = from.getIntExtra("Duration", 0);
		audioPath = from.getStringExtra("AudioPath");
		musicPath = from.getStringExtra("MusicPath");
		musicId = from.getIntExtra("MusicId", 0);
		photoPath = from.getStringExtra("PhotoPath");
		subject = from.getStringExtra("Subject"); // 话题

		if (duration <= 0 || audioPath == null) {
			// 提示
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setTitle(getString(R.string.alert_title));
			dlgBuilder.setMessage(getString(R.string.alert_ParameterErr));
			dlgBuilder.setNeutralButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			dlgBuilder.create().show();
		} else {
			valid = true;
		}

		return valid;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnSubmit1:
		case R.id.btnSubmit:
			// 提交内容
			String content = getContent();
			// The length is measured after getContent removes the leading topic; for example,
			// "#abc# hello" becomes "hello" (5, accepted) and "#abc# hi" becomes "hi" (2,
			// rejected).
			if (content.length() < 5) {
				Utility.showToast(getApplicationContext(), R.string.post_audio_content_miss,
						Toast.LENGTH_SHORT);
				txtContent.requestFocus();
			} else {
				// 停止声音
				audioPlayer.stop();
				// 隐藏键盘
				Utility.closeKeyboard(this, txtContent);

				// 发送确认指令
				Intent service = new Intent(PostAudioOkActivity.this, UploadAudioService.class);
				service.setAction("confirm");
				// This is the same taskId the delayed "add" sent, so the service can match the
				// caption to the queued upload.
				service.putExtra("TaskId", taskId);
				service.putExtra("TaskName", content);
				if (subject != null) {
					service.putExtra("Subject", subject);
				}
				startService(service);

				// 退出
				txtContent.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The delayed close is skipped if the activity is already finishing.
						if (!PostAudioOkActivity.this.isFinishing()) {
							setResult(RESULT_OK);
							finish();
						}
					}
				}, 1000);
			}
			break;
		case R.id.btnPlay:
			// 是否已预播放过（0：空闲，3：暂停）
			if (audioPlayer.getState() == 0) {
				playMusic();
			} else if (audioPlayer.getState() == 3) {
				// 播放录音
				audioPlayer.play();
				player.start();
			}
			break;
		case R.id.btnPause:
			// 暂停播放（2：播放中）
			if (audioPlayer.getState() == 2) {
				// Only the recording is paused here; onStateChanged pauses the MediaPlayer when
				// state 3 is reported.
				audioPlayer.pause();
			}
			break;
		}
	}

	// 去掉开头的话题
	private String getContent() {
		// Uses trim() first, so leading spaces do not prevent the '#' check.
		String content = txtContent.getText().toString().trim();

		if (content.startsWith("#")) {
			// The search starts at index 2, so the closing '#' must follow at least one topic
			// character; for example, "#ab#xyz" gives end = 3 and returns "xyz". With no closing
			// '#', the whole text is kept, including the '#'.
			int end = content.indexOf("#", 2);
			if (end > 0) {
				content = content.substring(end + 1).trim();
			}
		}
		return content;
	}

	/**
	 * If the recording is still playing (state 2), it stops it and retries itself every 100 ms
	 * until the state changes. After that it resets and prepares the music, prepares and plays the
	 * recording, and only then starts the music so that both begin together. Any exception shows a
	 * toast, and refreshUI runs either way.
	 */
	private void playMusic() {
		if (player.isPlaying()) {
			player.stop();
		}

		if (audioPlayer.getState() == 2) {
			// 停止声音，如果不停止播放不了
			audioPlayer.stop();
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					playMusic();
				}
			}, 100);

		} else {
			try {
				// 准备背景音乐
				if (musicPath != null) {
					player.reset();
					player.setDataSource(musicPath);
					player.prepare();
				}

				// 播放录音
				if (audioPath != null) {
					// Playback uses the audio parameters that PostAudioActivity.getAudioParam
					// returns.
					audioPlayer.setAudioParam(PostAudioActivity.getAudioParam());
					audioPlayer.setDataSource(audioPath);
					audioPlayer.prepare();
					Utility.println("playMusic replay audio,prepare="
							+ audioPlayer.getState());
					audioPlayer.play();
				}

				// 播放背景音乐
				if (musicPath != null) {
					player.start();
				}

				Utility.println("playMusic:" + musicPath);

			} catch (Exception e) {
				Utility.showToast(getApplicationContext(),
						R.string.post_audio_play_music_error,
						Toast.LENGTH_SHORT);
				e.printStackTrace();
			}

			// 设置界面状态
			refreshUI();
		}
	}

	/**
	 * The MediaPlayer is not touched here; onStateChanged stops it if state 0 is reported.
	 */
	public void stopMusic() {
		if (audioPlayer.getState() == 2) {
			audioPlayer.stop();
		}

		refreshUI();
	}

	// 刷新界面状态
	private void refreshUI() {
		if (audioPlayer.getState() == 2) {
			btnPlay.setVisibility(View.GONE);
			btnPause.setVisibility(View.VISIBLE);
			progPlaying.setVisibility(View.VISIBLE);
			labDuration.setText(StringUtils.formatDuration(audioPlayer.getProgress()));
		} else if (audioPlayer.getState() == 3) {
			btnPlay.setVisibility(View.VISIBLE);
			btnPause.setVisibility(View.GONE);
			progPlaying.setVisibility(View.VISIBLE);
			labDuration.setText(StringUtils.formatDuration(audioPlayer.getProgress()));
		} else {
			btnPlay.setVisibility(View.VISIBLE);
			btnPause.setVisibility(View.GONE);
			progPlaying.setVisibility(View.GONE);
			progPlaying.setProgress(0);
			labDuration.setText(StringUtils.formatDuration(duration));
		}
	}

	// 录音播放状态回调
	private AudioPlayer.OnStateChangedListener onPlayStateChangedListener = new AudioPlayer.OnStateChangedListener() {

		@Override
		public void onStateChanged(int state) {
			if (!PostAudioOkActivity.this.isFinishing()) {
				if (state == 0) {
					// 停止播放
					if (player.isPlaying()) {
						player.stop();
					}
				} else if (state == 3) {
					// 暂停播放
					if (player.isPlaying()) {
						player.pause();
					}
				}

				refreshUI();
			}
		}

		@Override
		public void onError(int errorCode) {
			if (!PostAudioOkActivity.this.isFinishing()) {
				Utility.showToast(getApplicationContext(), R.string.post_audio_play_error, Toast.LENGTH_SHORT);
				if (player.isPlaying()) {
					player.stop();
				}
			}
		}

		@Override
		public void onPlayProgress(int postion) {
			if (!PostAudioOkActivity.this.isFinishing()) {
				labDuration.setText(StringUtils.formatDuration(postion));

				// The bar's max is duration, so setProgress is skipped beyond it, while the label
				// still shows the real position.
				if (postion <= duration) {
					progPlaying.setProgress(postion);
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void recyclePhoto() {
		imgPic.setImageBitmap(null);

		// Checking isRecycled prevents a second recycle when this runs again from onDestroy.
		if (photoThumb != null && !photoThumb.isRecycled()) {
			Utility.println("recyclePhoto:" + photoThumb);
			photoThumb.recycle();
		}

		imgPic.setTag(null);
	}

	@Override
	protected void onDestroy() {
		// 回收（参数错误时控件未初始化）
		if (audioPlayer != null) {
			recyclePhoto();
			audioPlayer.stop();
			player.release();
		}

		super.onDestroy();
	}
}
