/*
 * Runs one website API call on a background thread and hands the result to the listener on the UI
 * thread. doInBackground packs the request arguments through ApiUtils and sends the request to
 * MyApp's web host through TransServer. The handler fills the single ResponsePacket that is
 * returned, and onPostExecute passes it to the listener. A failed transport becomes a
 * ResponseError whose Code is a string resource id and whose Message is that string's text.
 */
package com.dalrotia.xiaobao;

import android.content.Context;

import com.dalrotia.xiaobao.entity.ResponseError;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponseHandler;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.trans.ServerException;
import com.dalrotia.xiaobao.trans.TransServer;
import com.dalrotia.xiaobao.util.ApiUtils;
import com.dalrotia.xiaobao.util.AsyncTask;

/**
 * 在后台调用网站接口，结果交给 {@link OnAsyncTaskEventListener}
 */
public class AsyncTaskRequestAPI extends AsyncTask<RequestPacket, Integer, ResponsePacket> {

	private Context context;
	private OnAsyncTaskEventListener listener;

	public AsyncTaskRequestAPI(Context context) {
		// Keeps the application context, so the task holds no reference to the calling activity.
		// It is used only to resolve the error text.
		this.context = context.getApplicationContext();
	}

	public void setOnAsyncTaskListener(OnAsyncTaskEventListener listener) {
		this.listener = listener;
	}

	@Override
	protected ResponsePacket doInBackground(RequestPacket... params) {
		final ResponsePacket response = new ResponsePacket();
		// Only the first packet is sent; any further packets passed to execute are ignored.
		RequestPacket request = params[0];
		ApiUtils.packagingArgument(request);
		new TransServer(MyApp.getWebServerHost()).request(request, new ResponseHandler() {

			@Override
			public void onError(Object source, RequestPacket request, Exception e) {
				response.Error = new ResponseError();
				// Code stores a string resource id: alert_ServerErr for a ServerException and
				// alert_NetWorkErr for anything else. AuditArticleActivity compares Code against
				// these two ids to tell transport failures apart from refusals sent by the server.
				response.Error.Code = e instanceof ServerException ? R.string.alert_ServerErr : R.string.alert_NetWorkErr;
				response.Error.Message = context.getString(response.Error.Code);
				response.ResponseHTML = "";
			}

			@Override
			public void onReceive(Object source, RequestPacket request, String html) {
				// 错误信息也保留原文
				response.Error = ResponseError.parseJson(html);
				response.ResponseHTML = html;
			}
		});
		return response;
	}

	@Override
	protected void onPostExecute(ResponsePacket result) {
		if (listener != null) {
			listener.OnPostExecute(result);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (listener != null) {
			// Reads two values, so any publishProgress call must pass at least two integers.
			listener.onProgressUpdate(values[0], values[1]);
		}
	}

	@Override
	protected void onCancelled() {
		if (listener != null) {
			listener.onCancelled();
		}
	}
}
