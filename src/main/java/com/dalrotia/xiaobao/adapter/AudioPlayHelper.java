/*
 * Drives inline audio controls inside list rows and keeps them in step with a background play
 * service. Each row registers its play and pause buttons here. bindView draws a row from shared
 * state: the current media URL, the playing and waiting flags, and the last reported position in
 * milliseconds. Clicks send play, pause or stop intents to PlayService, and the service reports
 * back through a listener registered on the application object, which updates that state and
 * redraws the visible rows. bindView registers the listener on first use, and onDestroy removes
 * it.
 */
package com.dalrotia.xiaobao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.media.PlayService;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

public class AudioPlayHelper implements View.OnClickListener {

	/**
	 * Fallback picture for audio items; the constructor replaces it with a remote config value
	 * when one is present.
	 */
	public String audioDefaultPic = "http://media.example/audio_default.jpg";
	protected Activity activity;
	protected ViewGroup parentView;
	/**
	 * Compared against each row's article to choose which row shows progress; set by playAudio,
	 * setMediaUrl and every status callback.
	 */
	private String mediaUrl;
	private boolean isPlaying = false;
	/**
	 * True from a fresh play request until the next status callback, while the row shows the
	 * pre-play panel instead of buttons.
	 */
	private boolean isWaiting = false;
	/**
	 * Milliseconds as reported by the service; divided by 1000 for the label and used directly as
	 * progress against a max of Duration * 1000.
	 */
	private int position = 0;
	/**
	 * Keeps the status listener from being added twice; onDestroy resets it so a later bindView
	 * registers again.
	 */
	private boolean hadBindListener = false;

	public AudioPlayHelper(Activity activity) {
		this.activity = activity;
		String audioDefaultPic = MobclickAgent.getConfigParams(activity.getApplicationContext(), "AudioDefaultPic");
		// A null value or one of five characters or fewer keeps the default.
		if (audioDefaultPic != null && audioDefaultPic.length() > 5) {
			this.audioDefaultPic = audioDefaultPic;
		}
	}

	public ViewGroup getParentView() {
		return parentView;
	}

	public void setParentView(ViewGroup parentView) {
		this.parentView = parentView;
	}

	/**
	 * Looks up the audio controls of a newly built row; click listeners are attached only when the
	 * layout has a play button.
	 */
	public void buildAudioSimpleHolder(View convertView, AudioSimpleHolder holder) {
		holder.labDuration = (TextView) convertView.findViewById(R.id.labDuration);
		holder.labPlays = (TextView) convertView.findViewById(R.id.labPlays);
		holder.progPlaying = (ProgressBar) convertView.findViewById(R.id.progPlaying);
		holder.pnlPrePlay = (RelativeLayout) convertView.findViewById(R.id.pnlPrePlay);
		holder.btnPlay = (Button) convertView.findViewById(R.id.btnPlay);
		holder.btnPause = (Button) convertView.findViewById(R.id.btnPause);

		if (holder.btnPlay != null) {
			holder.btnPlay.setOnClickListener(this);
			holder.btnPause.setOnClickListener(this);
		}
	}

	/**
	 * Does nothing for rows without a progress bar. Rows whose article has no audio get their
	 * controls hidden and their button tags cleared, which makes refreshAudioUI skip them.
	 */
	public void bindView(Article article, AudioSimpleHolder holder) {
		if (!hadBindListener)
			bindListener();

		if (holder.progPlaying != null) {
			if (article.Audio_2 != null) {
				holder.btnPlay.setTag(article);
				holder.btnPause.setTag(article);
				holder.labDuration.setVisibility(View.VISIBLE);
				holder.labPlays.setVisibility(View.VISIBLE);
				holder.pnlPrePlay.setVisibility(View.GONE);
				holder.labPlays.setText(activity.getString(R.string.news_audio_plays, article.Hits));

				// Only the row for the current URL shows live progress; the others show the full
				// duration and a play button.
				if (article.Audio_2.Audio.equals(mediaUrl)) {
					// 当前音频中
					if (isPlaying) {
						holder.btnPlay.setVisibility(View.GONE);
						holder.btnPause.setVisibility(View.VISIBLE);

					} else {
						if (position > 0) {
							holder.btnPlay.setVisibility(View.VISIBLE);
							holder.btnPause.setVisibility(View.GONE);
						}
					}
					holder.labDuration.setText(StringUtils.formatDuration(position / 1000));
					holder.progPlaying.setVisibility(View.VISIBLE);
					// Progress is in milliseconds: for a 90-second clip the max is 90000, and a
					// position of 45000 draws the bar halfway, with the label formatted from 45
					// seconds.
					holder.progPlaying.setMax(article.Audio_2.Duration * 1000);
					holder.progPlaying.setProgress(position);

				} else {
					holder.labDuration.setText(StringUtils.formatDuration(article.Audio_2.Duration));
					holder.btnPlay.setVisibility(View.VISIBLE);
					holder.btnPause.setVisibility(View.GONE);
					holder.progPlaying.setVisibility(View.GONE);
				}
			} else {
				// 隐藏播放控键
				holder.labDuration.setVisibility(View.GONE);
				holder.labPlays.setVisibility(View.GONE);
				holder.btnPlay.setVisibility(View.GONE);
				holder.btnPause.setVisibility(View.GONE);
				holder.progPlaying.setVisibility(View.GONE);
				holder.pnlPrePlay.setVisibility(View.GONE);
				// 标记
				holder.btnPlay.setTag(null);
				holder.btnPause.setTag(null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Play reads its article from the button tag set in bindView; with a cleared tag or no
		// audio, the click is ignored.
		switch (v.getId()) {
		case R.id.btnPlay:
			Article ar = (Article) v.getTag();
			if (ar != null && ar.Audio_2 != null)
				playAudio(v, ar.Audio_2.Audio);
			break;
		case R.id.btnPause:
			pauseAudio();
			break;
		}
	}

	public void bindListener() {
		// 注册播放状态监听回调
		MyApp.getInstance().addPlayOnStatusChangedListener(onStatusChangedListener);
		hadBindListener = true;
	}

	public void playAudio(View v, String mediaUrl) {
		// The other controls are found through the clicked button's direct parent, so they must
		// share that parent in the row layout.
		ViewGroup parent = (ViewGroup) v.getParent();
		View pnlPrePlay = parent.findViewById(R.id.pnlPrePlay);
		View btnPlay = parent.findViewById(R.id.btnPlay);
		View btnPause = parent.findViewById(R.id.btnPause);
		ProgressBar progPlaying = (ProgressBar) parent.findViewById(R.id.progPlaying);
		TextView labDuration = (TextView) parent.findViewById(R.id.labDuration);

		// Resuming the same URL with saved progress shows the pause button at once. Any other
		// request resets the position and shows the pre-play panel until the service's first
		// callback.
		if (mediaUrl.equals(this.mediaUrl) && position > 0) {
			isWaiting = false;
			pnlPrePlay.setVisibility(View.GONE);
			btnPlay.setVisibility(View.GONE);
			btnPause.setVisibility(View.VISIBLE);
			progPlaying.setVisibility(View.VISIBLE);
			progPlaying.setProgress(position);
			labDuration.setText(StringUtils.formatDuration(position / 1000));
		} else {
			isWaiting = true;
			position = 0;
			pnlPrePlay.setVisibility(View.VISIBLE);
			btnPlay.setVisibility(View.GONE);
			btnPause.setVisibility(View.GONE);
			progPlaying.setVisibility(View.VISIBLE);
			progPlaying.setProgress(0);
		}

		// Stored before the intent goes out, so callbacks and redraws treat this URL as current.
		this.mediaUrl = mediaUrl;
		Intent intent = new Intent(activity, PlayService.class);
		intent.setAction("play");
		intent.putExtra("MediaUrl", this.mediaUrl);
		Article article = (Article) v.getTag();
		if (article != null) {
			intent.putExtra("MediaId", article.ArticleId);
		}
		activity.startService(intent);
	}

	/**
	 * Clears both flags and redraws before telling the service to stop. The URL and position are
	 * kept, so the current row still shows progress if the position is above zero.
	 */
	public void stopAudio() {
		isPlaying = false;
		isWaiting = false;
		refreshAudioUI();

		Intent intent = new Intent(activity, PlayService.class);
		intent.setAction("stop");
		activity.startService(intent);
	}

	/**
	 * Same redraw as stopAudio, so a paused row keeps its bar and label at the last reported
	 * position.
	 */
	public void pauseAudio() {
		isPlaying = false;
		isWaiting = false;
		refreshAudioUI();

		Intent intent = new Intent(activity, PlayService.class);
		intent.setAction("pause");
		activity.startService(intent);
	}

	/**
	 * Runs for each status report from the service: status 1 sets playing, any other status clears
	 * it, and waiting ends on every report.
	 */
	private PlayService.OnStatusChangedListener onStatusChangedListener = new PlayService.OnStatusChangedListener() {

		@Override
		public void onStatusChanged(String mediaUrl, int status, int position) {
			// 音频播放状态回调
			if (activity == null||activity.isFinishing()) {
				return;
			}
			AudioPlayHelper.this.position = position;
			// 1: 播放中
			if (1 == status) {
				isPlaying = true;
			} else {
				isPlaying = false;
			}
			isWaiting = false;
			// This redraw runs before the reported URL is stored below, so it still matches rows
			// against the previous URL.
			refreshAudioUI();

			if (mediaUrl != null && mediaUrl.equals(AudioPlayHelper.this.mediaUrl)) {

				// 3: 播放出错
				if (3 == status) {
					Utility.showToast(activity.getApplicationContext(), R.string.news_audio_play_error, Toast.LENGTH_SHORT);
				}

			}

			AudioPlayHelper.this.mediaUrl = mediaUrl;
		}
	};

	/**
	 * Walks only the children currently attached to parentView; rows that are off screen are
	 * redrawn by bindView when they are reused. Rows count only if they have a play button
	 * carrying an article tag.
	 */
	private void refreshAudioUI() {
		// 刷新列表中的音频状态
		if (parentView != null) {
			for (int i = 0; i < parentView.getChildCount(); i++) {
				View child = parentView.getChildAt(i);
				View btnPlay = child.findViewById(R.id.btnPlay);
				if (btnPlay != null) {
					View btnPause = child.findViewById(R.id.btnPause);
					View pnlPrePlay = child.findViewById(R.id.pnlPrePlay);
					ProgressBar progPlaying = (ProgressBar) child.findViewById(R.id.progPlaying);
					TextView labDuration = (TextView) child.findViewById(R.id.labDuration);

					if (btnPlay.getTag() != null) {
						Article article = (Article) btnPlay.getTag();
						if (article.Audio_2 != null && (article.Audio_2.Audio.equals(mediaUrl))) {
							// 当前音频
							if (isPlaying) {
								btnPlay.setVisibility(View.GONE);
								pnlPrePlay.setVisibility(View.GONE);
								btnPause.setVisibility(View.VISIBLE);

								progPlaying.setVisibility(View.VISIBLE);
								progPlaying.setMax(article.Audio_2.Duration * 1000);
								progPlaying.setProgress(position);
								labDuration.setText(StringUtils.formatDuration(position / 1000));
							} else if (isWaiting) {
								pnlPrePlay.setVisibility(View.VISIBLE);
								btnPlay.setVisibility(View.GONE);
								btnPause.setVisibility(View.GONE);
								progPlaying.setVisibility(View.VISIBLE);
								progPlaying.setProgress(0);
								labDuration.setText(StringUtils.formatDuration(article.Audio_2.Duration));
							} else {
								// 未播放: 有进度时保留进度
								btnPlay.setVisibility(View.VISIBLE);
								pnlPrePlay.setVisibility(View.GONE);
								btnPause.setVisibility(View.GONE);
								if (mediaUrl != null && position > 0) {
									progPlaying.setVisibility(View.VISIBLE);
									progPlaying.setMax(article.Audio_2.Duration * 1000);
									progPlaying.setProgress(position);
									labDuration.setText(StringUtils.formatDuration(position / 1000));
								} else {
									progPlaying.setVisibility(View.GONE);
								}
							}
						} else {
							// 停止其它
							btnPlay.setVisibility(View.VISIBLE);
							pnlPrePlay.setVisibility(View.GONE);
							btnPause.setVisibility(View.GONE);
							progPlaying.setVisibility(View.GONE);
							labDuration.setText(StringUtils.formatDuration(article.Audio_2.Duration));
						}
					}
				}
			}
		}

	}

	/**
	 * Changes which row bindView and refreshAudioUI treat as current without sending any intent.
	 */
	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	/**
	 * Removes the status listener from the application object and clears the flag, so a later
	 * bindView registers it again.
	 */
	public void onDestroy() {
		MyApp.getInstance().removePlayOnStatusChangedListener(onStatusChangedListener);
		hadBindListener = false;
	}

	/**
	 * 转换为简单的Holder
	 */
	public AudioSimpleHolder converToSimpleHolder(AudioItemHolder holder) {
		// Copies the six control references into a new holder; the source's audioHolder must
		// already be filled.
		AudioSimpleHolder audioHolder = new AudioSimpleHolder();
		audioHolder.labDuration = holder.audioHolder.labDuration;
		audioHolder.labPlays = holder.audioHolder.labPlays;
		audioHolder.progPlaying = holder.audioHolder.progPlaying;
		audioHolder.pnlPrePlay = holder.audioHolder.pnlPrePlay;
		audioHolder.btnPlay = holder.audioHolder.btnPlay;
		audioHolder.btnPause = holder.audioHolder.btnPause;
		return audioHolder;
	}

}
