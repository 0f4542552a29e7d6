/*
 * A background service that turns recorded audio tasks into MP3 files and uploads them, each with
 * an optional photo, while keeping each task's status, result and notification current. Start
 * intents drive it: add begins encoding, confirm stores the user's text and uploads once encoding
 * is done, and retry re-encodes a failed task. Encoding and upload run as AsyncTasks whose
 * callbacks change the shared task objects held in a map keyed by TaskId. The upload starts when
 * the second of two events happens, either encoding finishing or the user confirming. The service
 * stops itself once every task in the map has succeeded.
 */
package com.dalrotia.xiaobao;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.norvivex.mp3.Decode;
import com.norvivex.mp3.encode;
import com.dalrotia.xiaobao.entity.ResponseError;
import com.dalrotia.xiaobao.entity.UploadAudioTask;
import com.dalrotia.xiaobao.media.MixRunnable;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponseHandler;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.trans.ServerException;
import com.dalrotia.xiaobao.trans.TransServer;
import com.dalrotia.xiaobao.trans.UploadFile;
import com.dalrotia.xiaobao.util.ApiUtils;
import com.dalrotia.xiaobao.util.AsyncTask;
import com.dalrotia.xiaobao.util.ImageUtil;
import com.dalrotia.xiaobao.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UploadAudioService extends Service {

	/**
	 * Actions understood by onStart; a null intent, a null action or any other action does
	 * nothing.
	 */
	public static final String ACTION_ADD = "add";
	public static final String ACTION_CONFIRM = "confirm";
	public static final String ACTION_RETRY = "retry";

	/** 状态:初始化 */
	public static final int STATUS_INIT = 0;
	/** 状态:格式转换中 */
	public static final int STATUS_PROCESS = 1;
	/** 状态:格式转换已完成 */
	public static final int STATUS_PROCESSOK = 2;
	/** 状态:发送中 */
	public static final int STATUS_UPLOADING = 3;
	/** 状态:发送完成 */
	public static final int STATUS_FINISH = 4;

	/** 结果:用户已确认 */
	public static final int RESULT_CONFIRMED = 1;
	/** 结果:发送成功 */
	public static final int RESULT_SUCCESS = 2;
	/** 结果:发送失败 */
	public static final int RESULT_FAILD = 3;

	/**
	 * Tasks by TaskId, kept after they finish so later confirm and retry intents and
	 * allTaskAreFinished can still see them; entries are never removed one by one, only cleared in
	 * onDestroy.
	 */
	private Map<String, UploadAudioTask> taskHistorys = new HashMap<String, UploadAudioTask>();

	@Override
	public void onCreate() {
		Log.i("APP", "UploadAudioService onCreate");
		// One decoder and one encoder are created here and shared by every AsyncTaskEncode of this
		// service.
		this.mDecode = new Decode();
		this.mEncode = new encode();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			String action = intent.getAction();
			Log.i("APP", "UploadAudioService onStart, action:" + action);
			if (action == null) {
				return;
			}

			if (ACTION_ADD.equals(action)) {
				if (intent.hasExtra("Task")) {
					UploadAudioTask task = (UploadAudioTask) intent.getSerializableExtra("Task");
					// A TaskId already in the map is ignored, so resending the same add intent
					// never starts a second encode.
					if (!taskHistorys.containsKey(task.TaskId)) {
						taskHistorys.put(task.TaskId, task);
						encodeTask(task);
					}
				}

			} else if (ACTION_CONFIRM.equals(action)) {
				String taskId = intent.getStringExtra("TaskId");
				if (taskId != null && taskHistorys.containsKey(taskId)) {
					UploadAudioTask task = taskHistorys.get(taskId);
					// A failed task is not confirmed again here; its notification is only shown
					// again, and tapping it sends the retry intent.
					if (task.Result != RESULT_FAILD) {
						task.TaskName = intent.getStringExtra("TaskName");
						task.Subject = intent.getStringExtra("Subject");

						task.Result = RESULT_CONFIRMED;
						// If encoding is still running, nothing is submitted now;
						// AsyncTaskEncode.onPostExecute submits the task when it finds
						// RESULT_CONFIRMED.
						if (task.Status == STATUS_PROCESSOK) {
							submitTask(task);
						}
					}
					showNotifycation(task);
				}

			} else if (ACTION_RETRY.equals(action)) {
				String taskId = intent.getStringExtra("TaskId");
				if (taskId != null && taskHistorys.containsKey(taskId)) {
					UploadAudioTask task = taskHistorys.get(taskId);
					// Result is already CONFIRMED before encoding restarts, so the task uploads as
					// soon as the new encode succeeds.
					if (task.Result == RESULT_FAILD) {
						task.Result = RESULT_CONFIRMED;
						task.Status = STATUS_INIT;
						task.Progress = 0;
						encodeTask(task);
						showNotifycation(task);
					}
				} else {
					// Reached for an id this instance never stored, for example from a
					// notification that outlived an earlier instance's in-memory map.
					Utility.showToast(getApplicationContext(),
							R.string.post_audio_task_remove, Toast.LENGTH_SHORT);
				}
			}

		}
	}

	private Decode mDecode = null;
	private encode mEncode = null;

	@SuppressWarnings("rawtypes")
	class AsyncTaskEncode extends AsyncTask<Void, Integer, ResponseError> {

		private UploadAudioTask task;

		public AsyncTaskEncode(UploadAudioTask task) {
			this.task = task;
		}

		@Override
		protected void onPreExecute() {
			task.Status = STATUS_PROCESS;
		}

		@Override
		protected ResponseError doInBackground(Void... arg0) {
			ResponseError error = new ResponseError();
			// 合成MP3
			Utility.println("begin encode...");

			// 处理背景音频
			String tempPcmFile = task.AudioPath;
			// With background music, the music is decoded to PCM beside itself. That .pcm file is
			// reused if it already exists. Voice and music are mixed into AudioPath + ".raw", and
			// that mix is encoded instead of the bare recording.
			if (task.MusicPath != null) {
				String fileBgPcm = task.MusicPath + ".pcm";
				File tempBgPcm = new File(fileBgPcm);
				if (!tempBgPcm.exists()) {
					try {
						mDecode.decode(task.MusicPath, fileBgPcm);
					} catch (Exception ex) {
						ex.printStackTrace();
						error.Message = "转换PCM错误";
						return error;
					}
				}

				tempPcmFile = task.AudioPath + ".raw";
				try {
					MixRunnable mixRunnable = new MixRunnable(task.AudioPath, fileBgPcm,
							tempPcmFile);
					mixRunnable.run();
				} catch (Exception e) {
					e.printStackTrace();
					error.Message = "合成MP3错误";
					return error;
				}
			}
			// 转换为MP3
			try {
				// No separator is added, so AudioPath "/a/rec" gives "/a/recfinal.mp3".
				task.FinalPath = task.AudioPath + "final.mp3";
				System.out.println("========task.FinalPath========="
						+ task.FinalPath);
				// deleteOnExit only marks the file for deletion when the VM exits; the file is not
				// removed now.
				new File(task.FinalPath).deleteOnExit();
				mEncode.encode(tempPcmFile, task.FinalPath);
				new File(tempPcmFile).deleteOnExit();
				
				// Encoding counts as successful only if the MP3 file exists afterwards.
				if (!new File(task.FinalPath).exists()) {
					throw new Exception("转换MP3错误");
				}
				// A null result is what onPostExecute reads as success.
				error = null;
			} catch (Exception e) {
				e.printStackTrace();
				error.Message = "转换MP3错误";
			}

			return error;
		}

		@Override
		protected void onPostExecute(ResponseError error) {
			Utility.println("AsyncTaskEncode.onPostExecute:" + error);
			// PROCESSOK is set even after an error, so an unconfirmed task that failed is still
			// submitted on a later confirm; the upload's FinalPath check then reports the error if
			// no MP3 was written.
			task.Status = STATUS_PROCESSOK;

			if (error == null) {
				if (task.Result == RESULT_CONFIRMED) {
					submitTask(task);
				}
			} else {
				// Errors are shown only for tasks that are already confirmed; otherwise the
				// failure stays silent until the upload checks FinalPath.
				if (task.Result == RESULT_CONFIRMED) {
					task.Result = RESULT_FAILD;
					task.ResultText = error.Message;
					task.Status = STATUS_FINISH;
					showNotifycation(task);
					Utility.showToast(getApplicationContext(), error.Message,
							Toast.LENGTH_LONG);
					
					if (task.FinalPath != null) {
						new File(task.FinalPath).deleteOnExit();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			Utility.println("AsyncTaskEncode.onCancelled");
		}

	}

	public class AsyncTaskUpload extends
			AsyncTask<Void, Integer, ResponsePacket> {

		private UploadAudioTask task;

		public AsyncTaskUpload(UploadAudioTask task) {
			this.task = task;
		}

		@Override
		protected void onPreExecute() {
			task.Status = STATUS_UPLOADING;
		}

		@Override
		protected ResponsePacket doInBackground(Void... params) {
			ResponsePacket response = new ResponsePacket();

			// 生成请求数据
			final RequestPacket request = new RequestPacket();
			request.api = "/?json=gender/post_audio";

			request.addArgument("userId", MyApp.getTicket().UserId);
			request.addArgument("content", task.TaskName);
			if (task.Subject != null) {
				request.addArgument("subject", task.Subject);
			}
			request.addArgument("musicId", task.MusicId);
			request.addArgument("duration", task.Duration);

			ApiUtils.packagingArgument(request);

			request.multipleFiles = new ArrayList<UploadFile>();

			if (task.PhotoPath != null) {
				// 组合个性图片
				File fileImg = new File(task.PhotoPath);
				if (fileImg.exists()) {
					// Photos of 8 MiB (8,388,608 bytes) or more are rejected before any bitmap is
					// decoded.
					if (fileImg.length() >= 1024 * 1024 * 8) {
						response.Error = new ResponseError();
						response.Error.Code = R.string.post_article_post_filetobig;
						response.Error.Message = getString(R.string.post_article_post_filetobig);
						return response;
					}

					Bitmap imgFinal = ImageUtil
							.zoomBitmap(task.PhotoPath, 800, 500);
					// Rotation is applied only for a positive RotateDegree.
					if (imgFinal != null && task.RotateDegree > 0) {
						imgFinal = ImageUtil.rotate(imgFinal, task.RotateDegree, true);
						Utility.println("rotate imgFinal degree:" + task.RotateDegree);
					}
					if (imgFinal == null) {
						response.Error = new ResponseError();
						response.Error.Code = R.string.alert_ZoomBitmapErr;
						response.Error.Message = getString(R.string.alert_ZoomBitmapErr);
						return response;
					}

					// If compression fails, the error is only logged and the upload goes on
					// without a picture.
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						imgFinal.compress(Bitmap.CompressFormat.JPEG, 80, baos);
						request.multipleFiles.add(new UploadFile(baos
								.toByteArray(), "pic.jpg", "picFile",
								"image/jpeg"));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// The pixels are released once the JPEG bytes have been captured.
					imgFinal.recycle();
				}
			}

			// If no encoded MP3 file exists, the upload stops before any network work.
			if (task != null && (task.FinalPath == null || !new File(task.FinalPath).exists())) {
				response.Error = new ResponseError();
				response.Error.Message = "转换MP3错误";
				return response;
			}

			request.multipleFiles.add(new UploadFile(task.FinalPath,
					"audioFile", "audio/mp3"));

			// 执行动态上传
			TransServer server = new TransServer(MyApp.getWebServerHost());
			// The callbacks write the outcome into response. onReceive stores either the parsed
			// error or the raw body. onError maps exactly ServerException, not its subclasses, to
			// a server error and maps any other exception to a network error.
			ResponseHandler uploadHandler = new ResponseHandler() {
				@Override
				public void onArriveSlice(Object source, int totalSize,
						int sliceSize, int completeSize) {
					publishProgress(completeSize, totalSize);
				}

				@Override
				public void onReceive(Object source, RequestPacket request,
						String responseHtml) {
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
					}
				}

				@Override
				public void onError(Object source, RequestPacket request,
						Exception ex) {
					response.Error = new ResponseError();
					if (ex.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.alert_ServerErr;
						response.Error.Message = "Server error";
					} else {
						response.Error.Code = R.string.alert_NetWorkErr;
						response.Error.Message = "Network unavailable";
					}
				}

				@Override
				public void onStop(Object source, RequestPacket request) {
					Utility.println("upload is stoped");
				}
			};
			server.upload(request, uploadHandler);

			return response;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			 // Float math keeps completeSize * 100 from overflowing an int; 300000 of 1200000
			 // bytes gives 300000*100.0/1200000 = 25.
			 task.Progress = (int) (values[0] * 100.0f / (values [1]));
			 showNotifycation(task);
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (response.Error != null) {
				// An error with Code 508 is still recorded as a failure, but no toast is shown for
				// it.
				if (!response.Error.Code.equals(508)) {
					Utility.showToast(getApplicationContext(),
							response.Error.Message, Toast.LENGTH_LONG);
				}

				task.Result = RESULT_FAILD;
				task.ResultText = response.Error.Message;
				task.Status = STATUS_FINISH;
				showNotifycation(task);
			} else {
				// Any error-free reply shorter than 20 characters counts as success; a longer one
				// is treated as a network failure.
				if (response.ResponseHTML.length() < 20) {
					Utility.showToast(getApplicationContext(),
							R.string.post_article_post_success,
							Toast.LENGTH_SHORT);
					task.Result = RESULT_SUCCESS;
					task.ResultText = null;
					task.Status = STATUS_FINISH;
					cancelNotifycation(task);
					// The service stops only when every stored task has succeeded, so a failed
					// task keeps it alive for a retry.
					if (allTaskAreFinished()) {
						stopSelf();
					}
				} else {
					task.Result = RESULT_FAILD;
					task.ResultText = getString(R.string.alert_NetWorkErr);
					task.Status = STATUS_FINISH;
					showNotifycation(task);
					Utility.showToast(getApplicationContext(),
							R.string.alert_NetWorkErr, Toast.LENGTH_SHORT);
				}
			}
			// The MP3 is only marked for deletion at VM exit, so it remains on disk for the rest
			// of the process's life, whether the upload succeeded or failed.
			if (task.FinalPath != null) {
				new File(task.FinalPath).deleteOnExit();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

	private void encodeTask(UploadAudioTask task) {
		AsyncTaskEncode async = new AsyncTaskEncode(task);
		async.executeExt(new Void[] {});
	}

	private void submitTask(UploadAudioTask task) {
		AsyncTaskUpload async = new AsyncTaskUpload(task);
		async.executeExt(new Void[] {});
	}

	/**
	 * An empty map counts as finished; any task whose Result is not RESULT_SUCCESS returns false
	 * at once.
	 */
	private boolean allTaskAreFinished() {
		boolean rv = true;
		for (String key : taskHistorys.keySet()) {
			UploadAudioTask tempTask = taskHistorys.get(key);
			if (tempTask.Result != RESULT_SUCCESS) {
				return false;
			}
		}
		return rv;
	}

	/**
	 * task.hashCode() serves as the notification id, so each task has one notification that every
	 * call replaces. Confirmed tasks still waiting get an ongoing notice, uploads show their
	 * percentage, and failures get a retry intent. Other states fall through with a null message
	 * and an intent with no action.
	 */
	private void showNotifycation(UploadAudioTask task) {
		NotificationManager ntfManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();

		Intent intentForGogo = new Intent();
		intentForGogo.setClass(this, UploadAudioService.class);
		String message = null;
		if (task.Status <= STATUS_PROCESSOK && task.Result == RESULT_CONFIRMED) {
			notification.icon = R.drawable.ic_launcher;
			notification.tickerText = getString(R.string.post_audio_upload);

			// 常驻通知
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			message = getString(R.string.post_audio_waiting);
		} else if (task.Status == STATUS_UPLOADING) {
			notification.icon = android.R.drawable.stat_sys_upload;
			notification.tickerText = getString(R.string.post_audio_upload);

			// 常驻通知
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			message = getString(R.string.post_audio_upload_progress, task.Progress + "%");
		} else if (task.Status == STATUS_FINISH
				&& task.Result == RESULT_FAILD) {
			notification.icon = android.R.drawable.stat_sys_warning;
			notification.tickerText = getString(R.string.post_audio_upload_faild, task.ResultText);
			// The failure text appears both as ticker and body.
			message = notification.tickerText.toString();

			// 点击后自动清楚这个通知
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// 一直闪烁灯光
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.ledARGB = Color.RED;
			notification.ledOnMS = 2000;
			notification.ledOffMS = 2000;

			// Tapping the failure notice sends ACTION_RETRY with this TaskId back to the service.
			intentForGogo.setAction(ACTION_RETRY);
			intentForGogo.putExtra("TaskId", task.TaskId);

			// 声音提醒
			notification.defaults = Notification.DEFAULT_SOUND;
		}
		// Request code task.hashCode() gives each task its own PendingIntent, so
		// FLAG_UPDATE_CURRENT only refreshes that task's extras.
		notification.contentIntent = PendingIntent.getService(this, task.hashCode(),
				intentForGogo, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, getString(R.string.app_name), message,
				notification.contentIntent);
		try {
			ntfManager.notify(task.hashCode(), notification);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	private void cancelNotifycation(UploadAudioTask task) {
		Utility.println("cancelNotifycation:" + task.TaskId);
		NotificationManager ntfManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// This uses the same task.hashCode() id that showNotifycation posted with.
		ntfManager.cancel(task.hashCode());
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is driven only by start intents.
		return null;
	}

	@Override
	public void onDestroy() {
		Utility.println("UploadAudioService.onDestroy");

		// Each task's cached background PCM is marked for deletion at VM exit, not deleted now.
		for (String key : taskHistorys.keySet()) {
			UploadAudioTask task = taskHistorys.get(key);
			if (task.MusicPath != null) {
				String fileBgPcm = task.MusicPath + ".pcm";
				File tempBgPcm = new File(fileBgPcm);
				tempBgPcm.deleteOnExit();
			}
		}

		taskHistorys.clear();
		taskHistorys = null;

		super.onDestroy();
	}

}
