/*
 * Records microphone audio to a 3GPP file with AMR narrowband encoding and plays a file back,
 * reporting state, errors and elapsed seconds to one listener. startRecording and startPlayback
 * each call stop first, so at most one of the recorder and player is active. After a successful
 * start, they record the start time and begin a once-per-second task on the main looper that
 * reports progress and calls stop when the time limit is reached. State changes go through
 * setState, which reports stop states and then falls back to idle.
 */
package com.dalrotia.xiaobao.mp3;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

public class Recorder {
	public static Recorder mRecord = null;
	/**
	 * Created on first call; later calls return the same instance.
	 */
	public static Recorder getInstance(){
		if(mRecord == null){
			mRecord = new Recorder();
		}
		return mRecord;
	}
	
    /**
     * Codes passed to the listener's onError.
     */
    public static final int NO_ERROR = 0;
    public static final int SDCARD_ACCESS_ERROR = 1;
    public static final int INTERNAL_ERROR = 2;
    public static final int IN_CALL_RECORD_ERROR = 3;

    /**
     * The two stop states are only reported; mState returns to IDLE right after.
     */
    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;
    public static final int PLAYING_STATE = 2;
    public static final int RECORDING_STOP = 3;
    public static final int PLAYING_STOP = 4;

    private int mState = IDLE_STATE;
    /**
     * Limit in seconds at which TimeRunnable calls stop.
     */
    private int recodingTime = 60;
	/**
	 * Bound to the main looper, so ticks and progress callbacks run on the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());  

    public interface OnStateChangedListener {
		public abstract void onStateChanged(int state);
		public abstract void onError(int error);
		public abstract void onProgress(int progress);
	}
    
    OnStateChangedListener mOnStateChangedListener = null;
    
    long mSampleStart = 0;       // time at which latest record or play operation started
    int mSampleLength = 0;      // length of current sample
    File mSampleFile = null;
    
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;

    static final String SAMPLE_PREFIX = "recording";
    static final String SAMPLE_PATH_KEY = "sample_path";
    static final String SAMPLE_LENGTH_KEY = "sample_length";
    
    /**
     * Progress is read from the clock rather than counted. Example: with a limit of 60, the tick
     * at 60.0 s gives progress 60 and calls stop; earlier ticks schedule the next one.
     */
    Runnable TimeRunnable = new Runnable() {
		public void run() {
			int progress = progress();
			
			if (mOnStateChangedListener != null)
				mOnStateChangedListener.onProgress(progress);
			
			if(progress >= recodingTime)
				stop();
			else
				recordProgress();
		}
	};
    /**
     * Requires a non-null sample file.
     */
    public void saveState(Bundle recorderState) {
        recorderState.putString(SAMPLE_PATH_KEY, mSampleFile.getAbsolutePath());
        recorderState.putInt(SAMPLE_LENGTH_KEY, mSampleLength);
    }
    
    /**
     * Zero unless recording.
     */
    public int getMaxAmplitude() {
        if (mState != RECORDING_STATE)
            return 0;
        return mRecorder.getMaxAmplitude();
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
    	// The outgoing listener receives any stop state this produces.
    	stop();
    	
        mOnStateChangedListener = listener;
    }
    
    public int state() {
        return mState;
    }
    
    /**
     * Whole seconds since mSampleStart, truncated: 2.9 s gives 2; 0 in other states.
     */
    public int progress() {
        if (mState == RECORDING_STATE || mState == PLAYING_STATE) {
        	long retVal = (System.currentTimeMillis() - mSampleStart) / 1000;
            return (int) retVal;
        }
        return 0;
    }
    
    public int sampleLength() {
        return mSampleLength;
    }
    
    public File sampleFile() {
        return mSampleFile;
    }
    
    /**
     * Resets the recorder state. If a sample was recorded, the file is deleted.
     */
    public void delete() {
    	stop();

        if (mSampleFile != null)
            mSampleFile.delete();
        
        mSampleFile = null;
        mSampleLength = 0;
        
        signalStateChanged(IDLE_STATE);
    }

    /**
     * Resets the recorder state. If a sample was recorded, the file is left on disk.
     */
    public void clear() {
    	// Unlike delete, keeps the sample file.
    	stop();
        mSampleLength = 0;
        
        signalStateChanged(IDLE_STATE);
    }
    
    /**
     * TimeRunnable calls this again on each tick, forming the loop that stop cancels.
     */
    public void recordProgress(){
    	mHandler.postDelayed(TimeRunnable, 1000);
    }

    /**
     * A value of 0 or less makes the first tick stop.
     */
    public void setRecordTime(int time){
    	recodingTime = time;
    }
    
    /**
     * outDir is used as the output file path.
     */
    public void startRecording(Context context, String outDir) {
    	stop();
    	
    	mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(outDir);
        
        try {
            // On failure the recorder is released and the state stays unchanged.
            mRecorder.prepare();
        } catch (IOException exception) {
            setError(INTERNAL_ERROR);
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            return;
        }
        
        try{
            mRecorder.start();
        }catch (RuntimeException exception) {
            // Audio mode tells whether the start failed because a call holds the microphone.
            AudioManager audioMngr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            boolean isInCall = (audioMngr.getMode() ==
                    AudioManager.MODE_IN_CALL);
            if (isInCall) {
                setError(IN_CALL_RECORD_ERROR);
            } else {
                setError(INTERNAL_ERROR);
            }
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            return;
        }
        // Set only after a successful start; progress and length are measured from here.
        mSampleStart = System.currentTimeMillis();
        recordProgress();
        setState(RECORDING_STATE);
    }

    public void stopRecording() {
    	if (mRecorder == null)
            return;
    	
        // Exceptions from stop are ignored; the recorder is still released and the length below
        // is still computed.
        try{
            mRecorder.stop();
        }catch(Exception e){
        	//nop
        }
        mRecorder.release();
        mRecorder = null;
                
        // Whole seconds, e.g. 12.7 s gives 12, computed even if stop threw.
        mSampleLength = (int) ((System.currentTimeMillis() - mSampleStart)/1000);

        if (mState == RECORDING_STATE) {
            setState(RECORDING_STOP);
        }
    }
    
    public void startPlayback(String outDir) {
    	stop();

    	// Playback is limited to 60 seconds whatever setRecordTime set.
    	recodingTime = 60;
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(outDir);
            mPlayer.setOnCompletionListener(onPlayCompletionListener);
            mPlayer.setOnErrorListener(onPlayErrorListener);
            // Synchronous prepare, so start can follow directly.
            mPlayer.prepare();
            mPlayer.start();
        } catch (IllegalArgumentException exception) {
            // IllegalArgumentException maps to INTERNAL_ERROR, IOException to SDCARD_ACCESS_ERROR.
            setError(INTERNAL_ERROR);
            mPlayer = null;
            return;
        } catch (IOException exception) {
            setError(SDCARD_ACCESS_ERROR);
            mPlayer = null;
            return;
        }
        
        mSampleStart = System.currentTimeMillis();
        recordProgress();
        
        setState(PLAYING_STATE);
    }

    public void stopPlayback() {
        if (mPlayer == null) // we were not in playback
            return;

        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;

        if (mState == PLAYING_STATE) {
            setState(PLAYING_STOP);
        }
    }

    /**
     * Cancelling the pending tick first keeps it from running after release; both stop calls do
     * nothing while idle.
     */
    public void stop() {
    	mHandler.removeCallbacks(TimeRunnable);
    	
        stopRecording();
        stopPlayback();
    }
    
    /**
     * Repeats are ignored. Example: from PLAYING_STATE, setState(PLAYING_STOP) reports 4, then
     * state() returns 0.
     */
    private void setState(int state) {
        if (state == mState)
            return;
        
        mState = state;
        signalStateChanged(mState);
        if (mState == PLAYING_STOP || mState == RECORDING_STOP) {
            mState = IDLE_STATE;
        }
    }
    
    private void signalStateChanged(int state) {
        if (mOnStateChangedListener != null)
        	mOnStateChangedListener.onStateChanged(state);
    }
    
    private void setError(int error) {
        if (mOnStateChangedListener != null)
            mOnStateChangedListener.onError(error);
    }

    /**
     * Returning true marks the error handled, so the completion listener is not called.
     */
    MediaPlayer.OnErrorListener onPlayErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            stop();
            setError(Recorder.SDCARD_ACCESS_ERROR);
            return true;
        }
    };

    /**
     * 添加响应事件播放完后处理事件
     */
    MediaPlayer.OnCompletionListener onPlayCompletionListener = new MediaPlayer.OnCompletionListener() {
        /**
         * 监听播放是否完成
         */
        public void onCompletion(MediaPlayer mp) {
            // Stops playback, so the listener receives PLAYING_STOP and the state returns to idle.
            stop();
        }
    };
}
