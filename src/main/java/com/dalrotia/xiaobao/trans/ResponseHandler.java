/*
 * Base class for transfer callbacks; only `onError` must be implemented. Stopping is cooperative:
 * `Stop` sets a flag, transfers poll `isStop`, and `onStop` clears the flag.
 */
package com.dalrotia.xiaobao.trans;

import java.util.EventListener;

public abstract class ResponseHandler implements EventListener {
	/**
	 * Volatile, because `Stop` and `isStop` can be called from different threads.
	 */
	public volatile boolean callStop = false;
	
	public boolean onContented(Object source, String url, long total, Long lastModified){
		return true;
	}
	public abstract void onError(Object source,RequestPacket request, Exception e);
	public void onTimeout(Object source,RequestPacket request){ }
	public void onReceive(Object source,RequestPacket request, String response){ }
	public void onReceive(Object source,RequestPacket request,byte[] response){}
	public void onArriveSlice(Object source, int total, int index, int dstIndex){}
	public void onArriveSlice(Object source, int total, int index, int dstIndex, byte[] slice, int len){}
	public void Stop(){
		callStop = true;
	}
	public void onStop(Object source,RequestPacket request){
		callStop = false;
	}
	public boolean isStop(){
		return callStop;
	}
}
