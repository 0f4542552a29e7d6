/*
 * Runs one file download at a time and queues the rest, driven by intent actions that `onStart`
 * receives. State changes are reported to every registered `Handler` as a `Message` whose `arg1`
 * is one of the ON_ codes. Depending on the code, `obj` is either the `Download` or the URL-keyed
 * history map. Each transfer writes to a temporary ".dwl" file, which is renamed onto the target
 * path on success; finishing or failing then starts the next queued item. A separate task fetches
 * an update package into the image loader's disk cache, shows its progress in a notification, and
 * then opens the file with an `ACTION_VIEW` intent.
 */
package com.dalrotia.xiaobao.trans;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalrotia.xiaobao.EmptyService;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.Download;
import com.dalrotia.xiaobao.entity.ResponseError;
import com.dalrotia.xiaobao.util.FileUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class DownloadService extends Service {
	/**
	 * Suffix for the partial file: a download is written to saveAs plus this suffix and renamed to
	 * saveAs only after it succeeds.
	 */
	public static final String CACHE_FILE_EXTENSION = ".dwl";
	/**
	 * Event codes placed in `Message.arg1` for listeners; `ON_DONWLOAD_PROGRESS`,
	 * `ON_DONWLOAD_SUCCESSED` and `ON_DONWLOAD_FAILED` also choose the notification icon.
	 */
	public static final int ON_START = 1;
	public static final int ON_STOP = 2;
	public static final int ON_QUEUE_CHANGED = 3;
	public static final int ON_DONWLOAD_PROGRESS = 4;
	public static final int ON_DONWLOAD_SUCCESSED = 5;
	public static final int ON_DONWLOAD_FAILED=6;
	public static final int ON_DONWLOAD_NEXT=7;
	public static final int ON_DONWLOAD_CANCELED=8;
 
	/**
	 * Static, so handlers registered through `addListener` receive events from whichever service
	 * instance is running; keyed by the handler's hash code.
	 */
	private static Map<Integer, Handler> listeners = new HashMap<Integer, Handler>(); 
	/**
	 * Downloads waiting to run; the running one is held in current and is not in this queue.
	 */
	private Queue<Download> queue = new LinkedList<Download>();
	private Download current = null; 
	/**
	 * Every download added and not yet removed, keyed by URL; it is sent as `msg.obj` for
	 * queue-change and next events.
	 */
	private Map<String,Download> downloadHistorys=new HashMap<String,Download>();
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returns null, so the service cannot be bound; it is used only through intents.
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("APP", "Download Service onCreate"); 
		queue.clear();
	}
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent == null) return;
		
		
		String action = intent.getAction();
		Log.i("APP", "Download Service onStart, action:" + action);
		if (action == null)return;
		 
		// Builds a `Download` from the "Url", "SaveAs" and "Title" extras; `addDownload` ignores
		// it if that URL is already waiting.
		if (action.equals(ACTION_ADD)) {
			Download d = new Download();
			d.url = intent.getStringExtra("Url");
			d.saveAs = intent.getStringExtra("SaveAs");
			d.title = intent.getStringExtra("Title");
			this.addDownload(d);
			return;
		}

		// The running download is stopped and the queue advances; a waiting one is simply taken
		// out of the queue.
		if (action.equals(ACTION_CANCEL)) {
			String url = intent.getStringExtra("Url");
			if (this.current != null && this.current.url.equals(url)) {
				stopDownload(url, true);
			} else {
				removeDownload(url);
			}
			return;
		}		
		
		if (action.equals(ACTION_STOP)) {
			String url = intent.getStringExtra("Url");
			stopDownload(url, true);
			return;
		}

		// Queued entries are marked cancelled before the queue is emptied, so listeners still
		// holding them see status 3.
		if (action.equals(ACTION_CANCEL_ALL)) {
			// status 1: running
			if (this.current != null && this.current.status == 1)
				this.stopDownload(this.current.url,false);
			
			Iterator<Download> times = queue.iterator();
			while (times.hasNext()) {
				Download d = times.next();
				// status 3: cancelled
				d.status=3;
			}
			this.clear();
			return;
		}
		
		// Update packages bypass the queue and use their own task and notification.
		if (action.equals(ACTION_UPDATE)) {
			String url = intent.getStringExtra("Url");
			String appName=intent.getStringExtra("AppName");
			this.installUpdateApk(appName,url);  
		}
	}
	
	/**
	 * Searches only the waiting queue, never current; entries with a null URL are skipped and the
	 * first match wins.
	 */
	public Download find(String  url) {
		Iterator<Download> times = queue.iterator();
		while (times.hasNext()) {
			Download d = times.next();
			if (d.url!=null && d.url.equals(url))return d;
		} 
		return null;
	}
	
	public static Download find(Queue<Download> queue, String  url) {
		Iterator<Download> times = queue.iterator();
		while (times.hasNext()) {
			Download d = times.next();
			if (d.url!=null && d.url.equals(url))return d;
		} 
		return null;
	}
		
	public boolean exist(String url){
		for(Download d : queue){
			if(d.url!=null && d.url.equals(url)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false if the URL is already waiting, true if the item started at once, otherwise
	 * whatever `queue.add` returns.
	 */
	public boolean addDownload(Download d)
	{
		boolean ret = false;
		if(this.exist(d.url)){
			ret = false;
		}else{
			// Put into the history before notifying, so the queue-change message already holds the
			// new entry.
			downloadHistorys.put(d.url, d);
			
			Utility.println("addDownload:" + d.title + d.url);
			Iterator<Handler> times = listeners.values().iterator();
			while (times.hasNext()) {
				Handler listener = times.next();
				Message msg = Message.obtain();
				msg.arg1 = ON_QUEUE_CHANGED;
				msg.obj = downloadHistorys;
				listener.sendMessage(msg);
			}
			
			// status 1: running
			if (this.current != null && (this.current.status == 1
					|| (asyncTask != null && asyncTask.getDownload() == this.current && !asyncTask.isCancelled()
					&& asyncTask.getStatus().equals(AsyncTask.Status.RUNNING)))) {
				// Queued when current is running. The task check covers the gap after `download()`
				// starts a task but before `doInBackground` sets the status to 1.
				ret = queue.add(d);
			}
			else {
				// Nothing is running, so the new item becomes current and starts immediately.
				this.current = d;
				this.download(d);
				ret = true;
			} 
		}
		return ret;
	}

	/**
	 * Returns true only if the URL was waiting in the queue. Its history entry is removed even
	 * when the URL is not queued.
	 */
	public boolean removeDownload(String url) {
		boolean ret = false;
		downloadHistorys.remove(url);
		Download d = find(url);
		
		if (d != null) {
			// status 3: cancelled
			d.status = 3;
			Iterator<Handler> times = listeners.values().iterator();
			while (times.hasNext()) {
				Handler listener = times.next();
				Message msg = Message.obtain();
				msg.arg1 = ON_DONWLOAD_CANCELED;
				msg.obj = d;
				listener.sendMessage(msg);
			} 
			
			// The queue-change event is sent only when an entry was actually removed.
			if (queue.remove(d)) {
				times = listeners.values().iterator();
				while (times.hasNext()) {
					Handler listener = times.next();
					Message msg = Message.obtain();
					msg.arg1 = ON_QUEUE_CHANGED;
					msg.obj = downloadHistorys;
					listener.sendMessage(msg);
				} 
				ret = true;
			}
				
		}
		
		return ret;
	} 

	/**
	 * The current download is stopped without advancing, then the requested one is taken out of
	 * the queue and started. If the URL is not queued, the method returns false after the stop.
	 */
	public boolean startDownload(String url){ 
		if (this.current != null)
			stopDownload(this.current.url, false);

		Download d = find(url);
		if (d == null)return false;
		
		queue.remove(d);
		this.current = d;
		if (this.current == null)return false;
		
		this.download(this.current); 		
		return true;
	}

	/**
	 * If storage is not writable, it only shows a toast, and current keeps the item even though no
	 * task runs.
	 */
	private void download(Download d) {
		if(!FileUtils.isSDWriteable()){ 
			Utility.showToast(getApplicationContext(), R.string.alert_SDCardInvalid, Toast.LENGTH_SHORT);
		}else{ 
			// Only one transfer task runs; a running one is cancelled before the field is
			// replaced.
			if (asyncTask != null && asyncTask.getStatus().equals(AsyncTask.Status.RUNNING))
				asyncTask.cancel(true);
			
	 		asyncTask = new AsyncTaskDownload(d); 
			asyncTask.execute(d.url,d.saveAs); 
			
			Iterator<Handler> times = listeners.values().iterator();
			while (times.hasNext()) {
				Handler listener = times.next();
				Message msg = Message.obtain();
				msg.arg1 = ON_START;
				msg.obj = d;
				listener.sendMessage(msg);
			} 
		} 
	} 

	/**
	 * The task for the current download; `stopDownload`, `addDownload` and `onDestroy` compare
	 * against it.
	 */
	AsyncTaskDownload asyncTask=null;
	/**
	 * Acts only when url matches current. It marks it cancelled and notifies listeners, but
	 * returns true only if the running task belonged to current and was cancelled.
	 */
	public boolean stopDownload(String url, boolean autoNext) {
		boolean ret = false;
		if (current==null || !current.url.equals(url))
			return ret;
		
		// status 3: cancelled
		current.status=3;
		Iterator<Handler> times = listeners.values().iterator();
		while (times.hasNext()) {
			Handler listener = times.next();
			Message msg = Message.obtain();
			msg.arg1 = ON_DONWLOAD_CANCELED;
			msg.obj = current;
			listener.sendMessage(msg);
		} 
		
		if (asyncTask != null && asyncTask.getDownload() == current
				&& asyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			// A cancelled task skips its own `downloadNext` in `onPostExecute`, so advancing has
			// to happen here when autoNext is set.
			asyncTask.cancel(true);

			if (autoNext)
				this.downloadNext();
			ret = true;
		}
		
		return ret;
	} 
	
	/**
	 * Listeners get `ON_DONWLOAD_NEXT` before the queue is polled. When the queue is empty,
	 * current becomes null and the method returns false.
	 */
	public boolean downloadNext(){
		Iterator<Handler> times = listeners.values().iterator();
		while (times.hasNext()) {
			Handler listener = times.next();
			Message msg = Message.obtain();
			msg.arg1 = ON_DONWLOAD_NEXT;
			msg.obj = downloadHistorys;
			listener.sendMessage(msg);
		} 
		
		boolean ret=false; 
		this.current = queue.poll(); 
		if(current!=null){
			this.download(current);
			ret=true;
		}		
		return ret;
	}
 
	/**
	 * Empties only the waiting queue; current and the history map are left as they are.
	 */
	public void clear() {
		queue.clear();
		
		Iterator<Handler> times = listeners.values().iterator();
		while (times.hasNext()) {
			Handler listener = times.next();
			Message msg = Message.obtain();
			msg.arg1 = ON_QUEUE_CHANGED;
			msg.obj = downloadHistorys;
			listener.sendMessage(msg);
		} 
	}
	
	@Override
	public void onDestroy() {
		// `clear()` runs before the listeners are removed, so they still receive the last
		// queue-change message.
		this.clear();
		listeners.clear();
		this.downloadHistorys.clear();
		
		if(asyncTask!=null && asyncTask.getStatus().equals(AsyncTask.Status.RUNNING)){
			asyncTask.cancel(true);
		}
	} 
	 
	/**
	 * A handler whose hash code equals an existing key replaces that entry.
	 */
	public static void addListener(Handler listener) {
		listeners.put(listener.hashCode(), listener);		
	}
	
	public static void removeListener(Handler handler) {
		listeners.remove(handler.hashCode()); 
	}

	/**
	 * Runs a single download on a background thread. It reports progress through
	 * `publishProgress`, and on completion either renames the temporary file or reports failure,
	 * then advances the queue.
	 */
	class AsyncTaskDownload extends com.dalrotia.xiaobao.util.AsyncTask<String,Integer,ResponseError> {
		private Download download=null;
		public AsyncTaskDownload(Download d){
			download=d;
		}

		public Download getDownload(){
			return download;
		}

		@Override
		protected ResponseError doInBackground(String... params) {
			ResponseError error = new ResponseError();
			
			String url = params[0];
			// Same suffix as `CACHE_FILE_EXTENSION`; `onPostExecute` renames this file to saveAs.
			final String saveAs = params[1]+".dwl";				
			// status 1: running
			download.status = 1;
			
			TransServer server = new TransServer();
			final ResponseError errorHolder = error;
			// isStop ties the transfer's stop check to this task's cancel flag. The callbacks
			// record failure or stop in errorHolder, which is the same object as error.
			server.Download(url, saveAs,true, new ResponseHandler() {
				public void onArriveSlice(Object source, int size, int len,
						int completed, byte[] slice, int slice_len) {
					publishProgress(new Integer[]{size,completed}); 
				}
				public boolean isStop(){
					return AsyncTaskDownload.this.isCancelled();
				}
				public void onError(Object source, RequestPacket request, Exception e) {
					
					if(e.getClass().equals(ServerException.class)){				
						errorHolder.Code = R.string.alert_ServerErr;
						errorHolder.Message = DownloadService.this.getString( R.string.alert_ServerErr);
					}else{			
						errorHolder.Code = R.string.alert_ServerErr;
						errorHolder.Message = DownloadService.this.getString( R.string.alert_ServerErr); 
					}
				}
				public void onStop(Object source, RequestPacket request) {
					errorHolder.Code = R.string.alert_action_cancel;
					errorHolder.Message = DownloadService.this.getString(R.string.alert_action_cancel);
				}
			});
			
			// A null Code means no callback reported a problem, so null is returned and
			// `onPostExecute` treats it as success.
			if(error.Code==null){
				error=null;
			}
			return error;
		}
				
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// `progress[0]` is the total size and `progress[1]` the bytes completed. Both are
			// copied onto the shared `Download` that listeners receive.
			download.totalBytes = progress[0];
			download.downloadBytes = progress[1];

			Iterator<Handler> times = listeners.values().iterator();
			while (times.hasNext()) {
				Handler listener = times.next();
				Message msg = Message.obtain();
				msg.arg1 = ON_DONWLOAD_PROGRESS;
				msg.obj = download;
				listener.sendMessage(msg);
			}  
		}
		
		 
		@Override
		protected void onPostExecute(ResponseError error) {
			// Cancelled tasks do nothing here; the cancel path handles notifying and advancing.
			if(!isCancelled()){
				Iterator<Handler> times;
				if(error!=null){
					Utility.showToast(getApplicationContext(),error.Message,Toast.LENGTH_LONG);
					// status 3: cancelled
					download.status=3;
					times = listeners.values().iterator();
					while (times.hasNext()) {
						Handler listener = times.next();
						Message msg = Message.obtain();
						msg.arg1 = ON_DONWLOAD_FAILED;
						msg.obj = download;
						listener.sendMessage(msg);
					} 
				}
				else{
					// Any existing file at saveAs is deleted first so the rename of the ".dwl"
					// file can take its place.
					File file=new File(download.saveAs);
					if(file.exists()){
						file.delete();
					}
					File tmpFile=new File(download.saveAs+CACHE_FILE_EXTENSION);
					if(tmpFile.renameTo(file)){
						Utility.println("rename download cache to:"+file.getName()+",size="+file.length());
					}
					
					// status 2: succeeded
					download.status=2;
					
					times = listeners.values().iterator();
					while (times.hasNext()) {
						Handler listener = times.next();
						Message msg = Message.obtain();
						msg.arg1 = ON_DONWLOAD_SUCCESSED;
						msg.obj = download;
						listener.sendMessage(msg);
					} 
				}
				
				
				// Runs after both failure and success, so one failed item does not halt the queue.
				DownloadService.this.downloadNext();
			}
		}
		 
		/**
		 * Listeners get another `ON_DONWLOAD_CANCELED`, in addition to the one `stopDownload` may
		 * already have sent.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled(); 
			
			Utility.println("AsyncTaskDownload.onCancelled:"+download.title);
			Iterator<Handler> times = listeners.values().iterator();
			while (times.hasNext()) {
				Handler listener = times.next();
				Message msg = Message.obtain();
				msg.arg1 = ON_DONWLOAD_CANCELED;
				msg.obj = download;
				listener.sendMessage(msg);
			} 
		}
	}
	
	/**
	 * Intent action strings matched in `onStart`; extras are read by name ("Url", "SaveAs",
	 * "Title", "AppName").
	 */
	public final static String ACTION_ADD = "add";
	public final static String ACTION_CANCEL = "cancel";
	public final static String ACTION_CANCEL_ALL = "cancelall";
	public final static String ACTION_STOP = "stop";
	public final static String ACTION_UPDATE="update";
	
	/**
	 * Only one update download runs at a time; a second request while one is running just shows a
	 * toast.
	 */
	private void installUpdateApk(String appname,String url) {
		if(asyncInstallUpdate!=null && asyncInstallUpdate.getStatus()==AsyncTask.Status.RUNNING){
			Utility.showToast(getApplicationContext(), R.string.setting_version_downloading, Toast.LENGTH_SHORT);
		}else{			
			if(ImageLoader.getInstance().getDiskCache().getDirectory()!=null){
				// The file name is taken from the URL and placed in the image loader's disk cache
				// directory.
				String saveAs=ImageLoader.getInstance().getDiskCache().getDirectory()+"/"+FileUtils.getFileName(url);
				Utility.println("saveAs:"+saveAs);
				
				asyncInstallUpdate=new AsyncTaskInstallUpdateApk(appname,url,saveAs);
				asyncInstallUpdate.executeExt();
			}else{
				Utility.showToast(getApplicationContext(), R.string.alert_SDCardInvalid, Toast.LENGTH_SHORT);
			}
		}		
	} 
	
	AsyncTaskInstallUpdateApk asyncInstallUpdate=null;
	/**
	 * Downloads an update package to saveAs plus ".dwl", shows percent progress in the download
	 * notification, and on success renames the file and opens it.
	 */
	class AsyncTaskInstallUpdateApk extends com.dalrotia.xiaobao.util.AsyncTask<Void,Integer,ResponseError> {
	 
		private String url=null;
		private String saveAs=null;
		private String taskName=null;
		
		public AsyncTaskInstallUpdateApk(String taskName,String url,String saveAs){
			this.taskName=taskName;
			this.url=url;
			this.saveAs=saveAs;
		}
		
		@Override
		protected ResponseError doInBackground(Void...params) {
			ResponseError error = new ResponseError();		
			
			TransServer server = new TransServer();
			final ResponseError errorHolder = error;
			server.Download(url, saveAs+DownloadService.CACHE_FILE_EXTENSION,true, new ResponseHandler() {
				public void onArriveSlice(Object source, int size, int len,
						int completed, byte[] slice, int slice_len) {
					publishProgress(new Integer[]{size,completed}); 
				}
				public boolean isStop(){
					return AsyncTaskInstallUpdateApk.this.isCancelled();
				}
				public void onError(Object source, RequestPacket request, Exception e) {
					
					// The exact class is compared, so a subclass of `ServerException` is reported
					// as a network error.
					if(e.getClass().equals(ServerException.class)){				
						errorHolder.Code = R.string.alert_ServerErr;
						errorHolder.Message = DownloadService.this.getString( R.string.alert_ServerErr);
					}else{			
						errorHolder.Code = R.string.alert_NetWorkErr;
						errorHolder.Message = DownloadService.this.getString( R.string.alert_NetWorkErr); 
					}
				}
				public void onStop(Object source, RequestPacket request) {
					errorHolder.Code = R.string.alert_action_cancel;
					errorHolder.Message = DownloadService.this.getString(R.string.alert_action_cancel);
				}
			});
			
			if(error.Code==null){
				error=null;
			}
			return error;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			int totalBytes = progress[0];
			int downloadBytes = progress[1];
			
			int totalProgress=0;
			// Guards against division by zero when the size is unknown; for example, 500 of 2000
			// bytes gives 500*100/2000 = 25.
			if(totalBytes>0){
				totalProgress=(int)((downloadBytes*100.0f)/(float)totalBytes);
			}
			showDownloadNotifycation(DownloadService.ON_DONWLOAD_PROGRESS, taskName,totalProgress);
		}

		@Override
		protected void onPostExecute(ResponseError error) {
			// On failure the notification stays with the message; the -1 progress is unused
			// because failure hides the bar.
			if(!isCancelled()){
				if(error!=null){
					Utility.showToast(getApplicationContext(),error.Message, Toast.LENGTH_LONG);  	
					showDownloadNotifycation(DownloadService.ON_DONWLOAD_FAILED,
							getString(R.string.setting_version_update_faild, error.Message),-1);
				}
				else{
					DownloadService.this.cancelDownloadNotifycation();
					
					File file=new File(saveAs);
					if(file.exists()){
						file.delete();
					}
					File tmpFile=new File(saveAs+CACHE_FILE_EXTENSION);
					if(tmpFile.renameTo(file)){
						Utility.println("rename download cache to:"+file.getName()+",size="+file.length());
					}
					
					Intent intent = new Intent(Intent.ACTION_VIEW); 
					// `FLAG_ACTIVITY_NEW_TASK` is needed to start an activity from a service
					// context. The MIME type is looked up from the file extension.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					intent.setDataAndType(  
						     Uri.fromFile(file),  
						     MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getPath())));
					startActivity(intent);
				}
			}
		} 
		
		@Override
		protected void onCancelled() {
			super.onCancelled(); 	
			DownloadService.this.cancelDownloadNotifycation();
			Utility.println("AsyncTaskDownload.onCancelled:"+url);
		}
	}
	
	/**
	 * Fixed id, so each call replaces the one download notification and
	 * `cancelDownloadNotifycation` removes it.
	 */
	public static final int DOWNLOAD_NOTIFYCATION_ID=23512;
	/**
	 * Types other than progress, success and failure leave the icon unset.
	 */
	public void showDownloadNotifycation(int type,String infos,int progress){ 
		Notification downloadNotifycation =new Notification(); 
		
		if(type==ON_DONWLOAD_PROGRESS){
			downloadNotifycation.icon=android.R.drawable.stat_sys_download;
		}else if(type==ON_DONWLOAD_SUCCESSED){
			downloadNotifycation.icon=android.R.drawable.stat_sys_download_done;
		}else if(type==ON_DONWLOAD_FAILED){
			downloadNotifycation.icon=android.R.drawable.stat_notify_error;
		}
		downloadNotifycation.tickerText=infos; 
		downloadNotifycation.defaults = Notification.DEFAULT_LIGHTS;
		// Finished states auto-cancel when tapped and play a sound; progress states stay as an
		// ongoing notification.
		if(type==ON_DONWLOAD_FAILED || type==ON_DONWLOAD_SUCCESSED){
			downloadNotifycation.defaults |= Notification.DEFAULT_SOUND;
			downloadNotifycation.flags |=Notification.FLAG_AUTO_CANCEL;
		}else{
			downloadNotifycation.flags |= Notification.FLAG_ONGOING_EVENT; 
		}
		
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.notification_download);		
		contentView.setTextViewText(R.id.labInfo, infos);
		if(type==ON_DONWLOAD_FAILED){
			contentView.setViewVisibility(R.id.progressBar1, View.GONE);
		}else{
			// The bar's maximum is 100, so progress is expected as a percentage.
			contentView.setProgressBar(R.id.progressBar1, 100, progress,false);
		}
		downloadNotifycation.contentView=contentView;
		
		// Tapping the notification starts `EmptyService` through a `PendingIntent`.
		Intent intentForGogo = new Intent(this, EmptyService.class);
		PendingIntent contentIntent = PendingIntent.getService(this, 0,intentForGogo, 0);
		downloadNotifycation.contentIntent =contentIntent;
		
		// Any failure while posting is printed and swallowed, so progress updates never crash the
		// task.
		try{
			NotificationManager ns = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
			ns.notify(DOWNLOAD_NOTIFYCATION_ID,downloadNotifycation);
		}catch(Exception exp){
			exp.printStackTrace();
		}
	} 
	
	private void cancelDownloadNotifycation(){
		NotificationManager ns = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		ns.cancel(DOWNLOAD_NOTIFYCATION_ID);
	}
}
