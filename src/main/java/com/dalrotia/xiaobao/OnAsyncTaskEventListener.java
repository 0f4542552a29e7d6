package com.dalrotia.xiaobao;

import com.dalrotia.xiaobao.trans.ResponsePacket;

import java.util.EventListener;

/**
 * AsyncTaskRequestBase 事件监听类
 */
public abstract class OnAsyncTaskEventListener implements EventListener {
    /**
     * 请求完成时回调
     * 
     * @param result
     *            {@link ResponsePacket}
     */
    public void OnPostExecute(ResponsePacket result) {
    }

    /**
     * 进度更新时回调
     * 
     * @param max
     *            最大值
     * @param progress
     *            当前进度
     */
    public void onProgressUpdate(int max, int progress) {
    }

    /**
     * 请求取消时回调
     */
    public void onCancelled() {
    }

}
