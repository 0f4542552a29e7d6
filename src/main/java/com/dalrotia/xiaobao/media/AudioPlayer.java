/*
 * Plays a raw PCM file through a streaming AudioTrack built from an AudioParam. The caller sets a
 * data source, calls prepare() to create the track, and then calls play(). play() starts a worker
 * thread that copies fixed-size chunks from the file into the track. pause() and play() move the
 * shared state, and the worker blocks on a shared lock while paused. When the worker ends, whether
 * at end of file, on stop() or on an error, release() is posted to the handler thread, which frees
 * the track and sets the state to idle, so prepare() is needed again before the next play. Errors
 * are reported as code 10 for track creation and 11 for reading or writing.
 */
package com.dalrotia.xiaobao.media;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioPlayer implements IPlayComplete {
	public static final int STATE_MSG_ID = 0x10;
	
	// Debugging
	private static final String TAG = "AudioPlayer";

	// 播放参数
	private AudioParam mAudioParam;

	// AudioTrack对象，用于播放
	private AudioTrack mAudioTrack;
	
	// 是否初始化完成
	private boolean mBReady = false;
	
	/**
	 * Created on the constructing thread's Looper; error callbacks and the final release() run on
	 * that thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Counts the periodic track notifications, one per sampleRate frames, which is about one per
	 * second of playback.
	 */
	private int mPostion = 0;

	// 播放线程
	private PlayAudioThread mPlayAudioThread;
	/**
	 * The worker checks this flag at the start of each loop and again after any pause wait.
	 */
	private volatile boolean mThreadExitFlag = false;
	// 每次播放的音频数据的大小
	private volatile int mPrimePlaySize = 0;
	
	// 播放状态：0空闲 1就绪 2播放中 3暂停
	private volatile int mPlayState = PlayState.MPS_IDLE;

	
	private String audioFilePath;
	
	public interface OnStateChangedListener {
		public abstract void onStateChanged(int state);
		public abstract void onPlayProgress(int progress);
		public abstract void onError(int code);
	}
	private OnStateChangedListener onStateChangedListener;
	public OnStateChangedListener getOnStateChangedListener() {
		return onStateChangedListener;
	}
	public void setOnStateChangedListener(
			OnStateChangedListener onStateChangedListener) {
		this.onStateChangedListener = onStateChangedListener;
	}
	
	 public AudioPlayer() {
	 };
	 
	public AudioPlayer(OnStateChangedListener listener, AudioParam param) {
		this.onStateChangedListener = listener;
		setAudioParam(param);
	};

	public void setAudioParam(AudioParam param) {
	    mAudioParam = param;
	}
	
	public void setDataSource(String audioFilePath) {
		this.audioFilePath = audioFilePath;
	}
	
	public boolean prepare() {
		if(audioFilePath == null || mAudioParam == null) {
			return false;
		}
		File file = new File(audioFilePath);
		if(file == null || !file.exists() || file.length() <= 0) {
			return false;
		}
	    // If the player is already prepared it returns true and keeps the existing track.
	    if (mBReady == false) {
	    	try {
		        createAudioTrack();
	    	}catch(Exception e) {
	    		e.printStackTrace();
	    		mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(onStateChangedListener != null) {
							onStateChangedListener.onError(10);
						}
					}
	    		});
	    		return false;
	    	}
	        mBReady = true;
	        setPlayState(PlayState.MPS_PREPARE);
	    }
	    return true;
	}

	public boolean release() {
		stop();
		releaseAudioTrack();
		mBReady = false;
		setPlayState(PlayState.MPS_IDLE);
		return true;
	}
	
	public boolean play() {
		if (mBReady == false) {
			return false;
		}
		// In idle or playing state the call does nothing, yet it still returns true.
		switch(mPlayState) {
			case PlayState.MPS_PREPARE:
				// State is set to playing before the thread starts so its first loop does not block on
				// the pause wait.
				setPlayState(PlayState.MPS_PLAYING);
				startThread();
			break;
			case PlayState.MPS_PAUSE:
				setPlayState(PlayState.MPS_PLAYING);
				// 从暂停处继续播放
				synchronized(mutex) {
					mutex.notify();
	            	mAudioTrack.play();
	            }
			break;
		}
	    return true;
	}

	public boolean pause() {
		if (mBReady == false) {
			return false;
		}
		if(mPlayState == PlayState.MPS_PLAYING) {
			setPlayState(PlayState.MPS_PAUSE);
			// The worker notices the pause state at the start of its next chunk and waits on the
			// mutex there.
			mAudioTrack.pause();
		}
	    return true;
	}
	
	public boolean stop() {
		if (mBReady == false) {
			return false;
		}
		// Playback is released by the worker itself: when it exits, onPlayComplete posts
		// release().
		stopThread();
		return true;
	}

	private synchronized void setPlayState(int state) {
		mPlayState = state;
		if(onStateChangedListener != null) {
			onStateChangedListener.onStateChanged(state);
		}
	}
	
	public int getState() {
		return mPlayState;
	}
	
	public int getProgress() {
		return mPostion;
	}
	
	// 创建AudioTrack对象
	private void createAudioTrack() throws Exception {
		int minBufSize = AudioTrack.getMinBufferSize(mAudioParam.mFrequency,
				mAudioParam.mChannel,
				mAudioParam.mSampBit);
		
		// 每次读取并写入的数据量取最小缓冲大小的两倍
		mPrimePlaySize = minBufSize * 2;
		
		Log.d(TAG, "mPrimePlaySize = " + mPrimePlaySize);
		
		// 创建AudioTrack
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				mAudioParam.mFrequency,
				mAudioParam.mChannel,
				mAudioParam.mSampBit,
				minBufSize,
				AudioTrack.MODE_STREAM);	
		// A period equal to the sample rate in frames produces about one progress callback per
		// second.
		mAudioTrack.setPositionNotificationPeriod(mAudioTrack.getSampleRate());
		mAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

			@Override
			public void onMarkerReached(AudioTrack tt) {
				
			}

			@Override
			public void onPeriodicNotification(AudioTrack tt) {
				mPostion++;
				if(onStateChangedListener != null) {
					onStateChangedListener.onPlayProgress(mPostion);
				}
			}
			
		});

	}

	/**
	 * 关闭并释放AudioTrack对象
	 */
	private void releaseAudioTrack() {
		if(mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	/**
	 * 开始播放
	 */
	private void startThread() {
		// Only one worker can exist at a time, and the progress counter restarts with each new
		// one.
		if(mPlayAudioThread == null) {
			mPostion = 0;
			mThreadExitFlag = false;
			mPlayAudioThread = new PlayAudioThread();
			mPlayAudioThread.start();
		}
	    
	}

	/**
	 * 停止播放
	 */
	private void stopThread() {
		// Sets the flag and wakes a paused worker; the worker exits on its next loop check.
		if(mPlayAudioThread != null) {
			mThreadExitFlag = true;
			mPlayAudioThread = null;
			synchronized (mutex) {
				mutex.notify();
			}
		}
	}
	
	/**
	 * Only the file path is saved; the play state and the position are not.
	 */
	public void saveState(Bundle recorderState) {
		recorderState.putString("PcmRecorder.audioFilePath", audioFilePath);
	}

	public void restoreState(Bundle recorderState) {
		audioFilePath = recorderState.getString("PcmRecorder.audioFilePath");
	}

	/**
	 * 播放线程
	 */
	class PlayAudioThread extends Thread {

		/**
		 * The worker keeps its own reference, so it still holds this track after releaseAudioTrack
		 * sets the field to null.
		 */
		private final AudioTrack mTrack = mAudioTrack;

		@Override
		public void run() {
			FileInputStream inStream;
			try {
				inStream = new FileInputStream(new File(audioFilePath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			
			//播放录音文件
			try {
				mTrack.play();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			while (mThreadExitFlag == false) {
				
				synchronized (mutex) {
					// A single wait; play() sets the state to playing before it notifies, so a
					// woken worker goes on writing.
					if(mPlayState == PlayState.MPS_PAUSE && mThreadExitFlag == false) {
						try {
							mutex.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
                	}

                }
				if (mThreadExitFlag) {
					break;
				}
				
				byte[] data = new byte[mPrimePlaySize];
				try {
					
					int size = inStream.read(data);
					// read returns -1 at end of file, which ends the loop and leads to normal
					// completion.
					if (size > 0) {
						mTrack.write(data, 0, size);
					} else {
						break;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					onPlayComplete();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(onStateChangedListener != null) {
								onStateChangedListener.onError(11);
							}
						}
					});
					break;
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (mTrack != null) {
				try {
					mTrack.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			onPlayComplete();
			Log.d(TAG, "PlayAudioThread complete...");
		}

	}
	
	private final Object mutex = new Object();
	@Override
	public void onPlayComplete() {
		// The worker calls this, and release() is posted rather than called so that the track is
		// stopped and freed on the handler thread.
		mPlayAudioThread = null;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				release();
			}
		});
	}

}
