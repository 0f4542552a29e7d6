/*
 * Records stereo 16-bit PCM at 44100 Hz from the microphone and passes the samples to a PcmWriter
 * that runs on its own thread. A caller runs this object on a thread, which blocks until start()
 * sets the recording flag. Then it reads from an AudioRecord until stop() clears the flag,
 * reporting loudness levels and elapsed seconds along the way. The shared flag is guarded by
 * mutex. Listener callbacks are posted to the handler thread, except onStateChanged(true), which
 * runs on whichever thread calls start().
 */
package com.dalrotia.xiaobao.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;

import com.dalrotia.xiaobao.util.Utility;

import java.io.File;
import java.io.IOException;

public class PcmRecorder implements Runnable {

	// 设置输入参数
	private static final int frequency = 44100;
	private static final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * Elapsed seconds: the counter is increased by each periodic notification and reset by
	 * start().
	 */
	private int mPostion = 0;
	private Handler mHandler = new Handler();
	
	private String pcmFile;
	
	public interface OnStateChangedListener {
		public abstract void onStateChanged(boolean isRecording);
		public abstract void onAmplitudeChanged(int amplitude);
		public abstract void onRecordProgress(int position);
		public abstract void onError(int code);
	}
	private OnStateChangedListener onStateChangedListener;
	
	public PcmRecorder() {};
	/**
	 * @param pcmFile 写入存放录音的文件
	 */
	public PcmRecorder(String pcmFile) {
		this.pcmFile = pcmFile;
	}
	
	public String getPcmFile() {
		return pcmFile;
	}

	public void setPcmFile(String pcmFile) {
		this.pcmFile = pcmFile;
	}

	public OnStateChangedListener getOnStateChangedListener() {
		return onStateChangedListener;
	}

	public void setOnStateChangedListener(
			OnStateChangedListener onStateChangedListener) {
		this.onStateChangedListener = onStateChangedListener;
	}

	@Override
	
	public void run() {

		// If the writer cannot open the file, the error is reported as code 10 and the thread ends
		// before any recording.
		final PcmWriter pcmWriter = new PcmWriter();
			pcmWriter.setPcmFile(new File(pcmFile));
			try {
				pcmWriter.init();
			} catch (IOException e) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(onStateChangedListener != null) {
							onStateChangedListener.onError(10);
						}
					}
				});
				return;
			}
		
			try {
				// 开启IO数据写入线程
				Thread writer = new Thread(pcmWriter);
				pcmWriter.setRecording(true);
				writer.start();
	
				// start() may be called before or after this point: if the flag is already true,
				// the loop skips the wait.
				synchronized (mutex) {
					while (!isRecording) {
						try {
							mutex.wait();
						} catch (InterruptedException e) {
							throw new IllegalStateException("Wait() interrupted!", e);
						}
					}
				}
	
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
	
				int minBufferSize = AudioRecord.getMinBufferSize(frequency, 
						AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
						audioEncoding);
				
				// The buffer holds twice the minimum size counted in shorts, and each read asks
				// for that many shorts.
				final short[] buffer = new short[minBufferSize*2];
				
	    		AudioRecord audioRecord = new AudioRecord (MediaRecorder.AudioSource.MIC, 
	    				frequency, 
	    				AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
	    				audioEncoding,   				
	    				minBufferSize*2);
				// A period equal to the sample rate gives about one progress callback per second
				// of recording.
				audioRecord.setPositionNotificationPeriod(audioRecord.getSampleRate());
	    		audioRecord.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
					@Override
					public void onMarkerReached(AudioRecord recorder) {
						
						
				    }
	    			
	    			@Override
					public void onPeriodicNotification(AudioRecord recorder) {
						mPostion++;
						if(onStateChangedListener != null) {
							onStateChangedListener.onRecordProgress(mPostion);
						}
						
					}

	    		});
	    		// 录音
	    		audioRecord.startRecording();
	    		try {
	    		
	    		int level;
	    		int current=0;
	    		int i=0;
	    		int volume;
				while (isRecording) {
					int bufferReadResult = audioRecord.read(buffer, 0, minBufferSize*2);
					if (bufferReadResult == AudioRecord.ERROR_BAD_VALUE) {
						throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
					}else if( bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION ) {
						throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
					}
					// 统计音量
					if (bufferReadResult == AudioRecord.ERROR_INVALID_OPERATION) {
						throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
					} else {
						// The counter i rises on every read that is skipped, so the seventh and
						// later reads with data are measured.
						if(bufferReadResult > 0 && i > 5) {// 跳过开始的几次读取后再统计音量
							double sum = 0;
				    		for(int index = 0; index < bufferReadResult; index++) {
				    			sum += Math.abs(buffer[index]);
				    		}
				    		
		        			// The level in decibels is 10·log10 of the mean absolute sample value.
		        			// For example, a mean of 1000 gives 30, which is level 3, and a mean
		        			// of 100 gives 20, which is level 0.
		        			volume = (int) (Math.log10(sum / bufferReadResult) * 10);
		        			// 按分贝值划分为0~7级
				    		if(volume < 27) {
				    			level = 0;
				    		} else if(volume <= 28) {
				    			level = 1;
				    		} else if(volume <= 29) {
				    			level = 2;
				    		} else if(volume <= 30) {
				    			level = 3;
				    		} else if(volume <= 33) {
				    			level = 4;
				    		} else if(volume <= 37) {
				    			level = 5;
				    		} else if(volume <= 40) {
				    			level = 6;
				    		} else {
				    			level = 7;
				    		}
				    		
				    		// A level is posted only when it changes; current starts at 0, so a
				    		// quiet start posts nothing.
				    		if(level!=current){
				    			current=level;
					    		postAmplitude(level);
				    		}
						} else {
							i++;
						}
		    		}
		    		// Every read goes to the writer, including the reads skipped for loudness.
		    		pcmWriter.putData(buffer, bufferReadResult);
				}
	
				} finally {
					audioRecord.stop();
					audioRecord.release();
				}
				// This is reached after stop() clears the flag and the AudioRecord has been
				// released; the writer is told to finish, and then listeners learn that recording
				// ended.
				pcmWriter.setRecording(false);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(onStateChangedListener != null) {
							onStateChangedListener.onStateChanged(false);
						}		
					}
				});
			} catch (Exception e) {
				pcmWriter.setRecording(false);
				e.printStackTrace();
				Utility.printStackTrace(e);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(onStateChangedListener != null) {
							onStateChangedListener.onError(11);
						}
					}
				});
			}
	}
	
	private void postAmplitude(final int amplitude) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(onStateChangedListener != null) {
					onStateChangedListener.onAmplitudeChanged(amplitude);
				}
			}
		});
	}

	private final Object mutex = new Object();

	private volatile boolean isRecording;

	/**
	 * Setting the flag wakes the waiting run() and resets the seconds counter, all under the same
	 * lock that run() waits on.
	 */
	private void setRecording(boolean isRecording) {
		synchronized (mutex) {
			this.isRecording = isRecording;

			if (this.isRecording) {
				mutex.notify();
				mPostion=0;
				if(onStateChangedListener != null) {
					onStateChangedListener.onStateChanged(true);
				}
			}
		}
	}
	
	/**
	 * 开始录音
	 */
	public void start() {
		if(!isRecording()) {
			setRecording(true);
		}
	}

	/**
	 * 结束录音
	 */
	public void stop() {
		if(isRecording()) {
			setRecording(false);
		}
	}
	
	/**
	 * deleteOnExit only schedules the file for deletion when the virtual machine terminates; it
	 * does not remove the file now.
	 */
	public void release(boolean delFile) {
		stop();
		if(delFile && pcmFile != null) {
			File file = new File(pcmFile);
			file.deleteOnExit();
		}
	}

	public boolean isRecording() {
		synchronized (mutex) {
			return isRecording;
		}
	}
	
	public int getDuration() {
		return mPostion;
	}
	
	/**
	 * These values are restored by restoreState using the same keys.
	 */
	public void saveState(Bundle recorderState) {
		recorderState.putString("PcmRecorder.pcmFile", pcmFile);
		recorderState.putInt("PcmRecorder.mPostion", mPostion);
		recorderState.putBoolean("PcmRecorder.isRecording", isRecording);
	}

	public void restoreState(Bundle recorderState) {
		pcmFile = recorderState.getString("PcmRecorder.pcmFile");
		mPostion = recorderState.getInt("PcmRecorder.mPostion");
		isRecording = recorderState.getBoolean("PcmRecorder.isRecording");
	}

}
