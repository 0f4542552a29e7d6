/*
 * A screen for a logged-in user to browse cover pictures, preview one full-screen, make it the
 * current cover, delete their own covers, and upload new ones from the camera or the gallery. On
 * start it loads the cover groups and flattens them into picItemList, which backs the grid
 * adapter. Every later change edits that list and then calls refreshCoverList. A tap fills the
 * hidden overlay and stores the item in cover, which the set button then sends through
 * changeCover. A photo result sets rotateDegree and a thumbnail, then starts AsyncTaskUpload,
 * which reads rotateDegree in the background and inserts the new cover into picItemList.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.Fragment.TodayMoneyDialog;
import com.dalrotia.xiaobao.adapter.MySimpleArrayAdapter;
import com.dalrotia.xiaobao.entity.Cover;
import com.dalrotia.xiaobao.entity.Pic;
import com.dalrotia.xiaobao.entity.PicItem;
import com.dalrotia.xiaobao.entity.ResponseError;
import com.dalrotia.xiaobao.entity.VipLevel;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponseHandler;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.trans.ServerException;
import com.dalrotia.xiaobao.trans.TransServer;
import com.dalrotia.xiaobao.trans.UploadFile;
import com.dalrotia.xiaobao.util.ApiUtils;
import com.dalrotia.xiaobao.util.FileUtils;
import com.dalrotia.xiaobao.util.ImageUtil;
import com.dalrotia.xiaobao.util.MediaUri;
import com.dalrotia.xiaobao.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fields are shared by the UI callbacks and the async tasks, so the tasks check isFinishing before
 * they touch views.
 */
public class CoverActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private Button btnBack;
	private GridView mGridView;
	private ProgressBar progHeader;
	private ImageView imgTakePhoto;
	private ImageView imgSelectPhoto;

	/**
	 * list keeps the groups as parsed. picItemList has one entry per picture, and each entry
	 * copies its group's type and name.
	 */
	private List<Cover> list;
	private List<PicItem> picItemList;
	/**
	 * This is the item last tapped in the grid, or null until the first tap. The set button and
	 * changeCover read it.
	 */
	private PicItem cover;

	/**
	 * These request codes tell the gallery result apart from the camera result in
	 * onActivityResult.
	 */
	private static final int REQ_SELECT_PHOTO = 1;
	private static final int RESULT_REQUEST_CAMERA = 0;
	/**
	 * The rotation read from the chosen photo in onActivityResult. The upload task reads it too,
	 * to decide whether to re-encode and rotate before sending.
	 */
	private int rotateDegree = 0;
	private MySimpleArrayAdapter mySimpleArrayAdapter;
	private DisplayImageOptions options;
	/**
	 * The full-screen preview overlay and its layout params. initView creates it once and toggles
	 * it with GONE and VISIBLE.
	 */
	private LinearLayout.LayoutParams p;
	private View view;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_cover);
		// 使用DisplayImageOption.Builder()创建DisplayImageOptions
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.onloading_cover)// 图片链接失败时显示的默认图片
				.showImageOnLoading(R.drawable.onloading_cover)// 图片正在被加载是显示的默认的图片
				.cacheInMemory(true)// 默认是false.允许向内存中缓存图片
				.cacheOnDisk(true)// 默认是false.允许向硬盘中缓存图片
				.build();
		// The views must exist before the ticket check, because the cover-list callback sets the
		// grid adapter.
		initView();
		// Without a ticket, go to login and close. getCoverList reads the ticket's UserId, so it
		// must not run without one.
		if (MyApp.getTicket() == null) {
			Intent intentLogin = new Intent(CoverActivity.this, LoginActivity.class);
			startActivity(intentLogin);
			finish();
		} else {
			getCoverList();
		}
	}
	
	private void initView() {
		
		// The overlay is stacked over the main layout with addContentView and stays hidden until a
		// grid item is tapped.
		p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		view = View.inflate(this, R.layout.personal_cover_browser, null);
		// Returning true consumes every touch, so while the overlay is visible the grid underneath
		// gets none.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		Button btnSet = (Button) view.findViewById(R.id.btnSet);
		btnSet.setOnClickListener(this);
		addContentView(view, p);
		view.setVisibility(View.GONE);
		
		
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		ImageView imgTxtCover = (ImageView) findViewById(R.id.imgTxtCover);
		// This online config value is used as an image URL only when it starts with "http".
		// Otherwise the bundled drawable is shown.
		String StartPageTxtPic  = MobclickAgent
				.getConfigParams(this, "StartPageTxtPic");
		if (StartPageTxtPic != null && StartPageTxtPic.startsWith("http")) {
			ImageLoader.getInstance().displayImage(StartPageTxtPic, imgTxtCover, options, MyApp.imageLoadingListener);
		} else {
			imgTxtCover.setImageResource(R.drawable.img_txt_cover);
		}
		imgTakePhoto = (ImageView) findViewById(R.id.imgTakePhoto);
		imgTakePhoto.setOnClickListener(this);
		imgSelectPhoto = (ImageView) findViewById(R.id.imgSelectPhoto);
		imgSelectPhoto.setOnClickListener(this);
		mGridView = (GridView) findViewById(R.id.mGridView);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
	
	}

	@Override
	public void onBackPressed() {
		// Back closes the preview overlay first. Only when the overlay is hidden does it leave the
		// screen.
		if (view != null && view.getVisibility()==View.VISIBLE) {
			view.setVisibility(View.GONE);
		}else{
			super.onBackPressed();	
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int position,
			long id) {
		// The position indexes picItemList directly, because the adapter was built from that same
		// list.
		cover = picItemList.get(position);
		ImageView imageCover= (ImageView) findViewById(R.id.imageCover);
		ImageLoader.getInstance().displayImage(cover.Url, imageCover, options, MyApp.imageLoadingListener);
		
		ImageView imgIcon= (ImageView) findViewById(R.id.imgIcon);
		ImageLoader.getInstance().displayImage(MyApp.getTicket().UserIcon, imgIcon, options, MyApp.imageLoadingListener);
		TextView labName = (TextView) findViewById(R.id.labName);
		labName.setText(MyApp.getTicket().UserNick);
		ImageView imgLevel = (ImageView) findViewById(R.id.imgLevel);
		// An IsVip of 0 picks the non-VIP level icon. Both branches scale the icon by VipPoint.
		if (MyApp.getTicket().IsVip==0) {
			imgLevel.setImageResource(VipLevel.getNoneVipIcon(MyApp.getTicket().VipPoint));
		}else {
			imgLevel.setImageResource(VipLevel.getVipIcon(MyApp.getTicket().VipPoint));
		}
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> a, View v, int position,
			long id) {
		// Deletion is offered only when IsVip is non-zero, and only for type 0 items, the type
		// that uploaded covers are given.
		if(MyApp.getTicket()==null||MyApp.getTicket().IsVip!=0){
			final PicItem item = picItemList.get(position);
			if(item.type ==0){
				Utility.showConfirmDialog(CoverActivity.this, "确定要删除这个封面吗？", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deletePicItem(item);
					}
				}, null);
			}
		}
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}
	
	private AsyncTaskRequestAPI taskRequestChangeCover;
	public void changeCover() {
		// A running earlier request is cancelled, so only the newest request's listener updates
		// the screen.
		if(taskRequestChangeCover!=null&&taskRequestChangeCover.getStatus().equals(AsyncTask.Status.RUNNING)){
			taskRequestChangeCover.cancel(true);
		}
		taskRequestChangeCover = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		//api
		request.api ="/?json=gender/change_cover";
		request.addArgument("userId", MyApp.getTicket().UserId);
		request.addArgument("coverId", cover.Id);
		taskRequestChangeCover.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// If the activity is closing when the reply arrives, the reply is dropped instead
				// of touching the UI.
				if(isFinishing()){
					return;
				}
				if (response.Error != null) {
					Utility.showToast(CoverActivity.this,response.Error.Message, Toast.LENGTH_LONG);
				} else  {
					// On success the grid is redrawn and the chosen cover id is saved in MyApp.
					refreshCoverList();
					MyApp.saveCurCoverId(cover.Id);
				}
			}
		});

		taskRequestChangeCover.execute(request);
	}
	
	private AsyncTaskRequestAPI taskRequestDeletePic;
	
	/**
	 * The item is captured as final, so the callback can remove that same object once the server
	 * confirms.
	 */
	public void deletePicItem(final PicItem item) {
		if(taskRequestDeletePic!=null&&taskRequestDeletePic.getStatus().equals(AsyncTask.Status.RUNNING)){
			taskRequestDeletePic.cancel(true);
		}
		taskRequestDeletePic = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		//api
		request.api ="/?json=gender/delete_cover";
		request.addArgument("userId", MyApp.getTicket().UserId);
		request.addArgument("coverId", item.Id);
		taskRequestDeletePic.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (isFinishing()){
					return;
				}
				if (response.Error != null) {
					Utility.showToast(CoverActivity.this, response.Error.Message, Toast.LENGTH_LONG);
				} else{
					// The item is removed by reference, not by position, so positions that changed
					// during the request do not matter.
					picItemList.remove(item);
					refreshCoverList();
				}

			}
		});

		taskRequestDeletePic.execute(request);
	}

	private AsyncTaskRequestAPI taskRequestUserInfo;
	public void getCoverList() {
		if(taskRequestUserInfo!=null&&taskRequestUserInfo.getStatus().equals(AsyncTask.Status.RUNNING)){
			taskRequestUserInfo.cancel(true);
		}

		taskRequestUserInfo = new AsyncTaskRequestAPI(getApplicationContext());
		RequestPacket request = new RequestPacket();
		//api
		request.api ="/?json=gender/get_cover_list";
		request.addArgument("userId", MyApp.getTicket().UserId);
		
		taskRequestUserInfo.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if(isFinishing()){
					return;
				}
				if (response.Error != null) {
					Utility.showToast(CoverActivity.this, response.Error.Message, Toast.LENGTH_LONG);
				} else {
					// A successful reply must be a JSON array. Any other body shows the network
					// error toast and leaves the grid as it was.
					if(!response.ResponseHTML.startsWith("[")){
						Utility.showToast(CoverActivity.this, R.string.alert_NetWorkErr, Toast.LENGTH_LONG);	
						return;
					}
					list = Cover.parseJsonArray(response.ResponseHTML);
					// Flattening example: two groups with 2 and 3 pictures give 5 items. The first
					// 2 carry group one's type and name, the next 3 carry group two's.
					picItemList = new ArrayList<PicItem>();
					for (int i = 0; i < list.size(); i++) {
						List<Pic> picList = list.get(i).list;
						if (picList != null && picList.size() > 0) {
							for (int j = 0; j <picList.size(); j++) {
								PicItem picItem = new PicItem();
								picItem.type = list.get(i).type;
								picItem.name = list.get(i).name;
								picItem.Height = picList.get(j).Height;
								picItem.Width = picList.get(j).Width;
								picItem.Url = picList.get(j).Url;
								picItem.Id = picList.get(j).Id;
								picItemList.add(picItem);
							}
						}
					}
					// A new adapter is built on every load, so it is bound to the newly created
					// picItemList.
					mySimpleArrayAdapter = new MySimpleArrayAdapter(CoverActivity.this, picItemList, R.layout.header, R.layout.item);
					mGridView.setAdapter(mySimpleArrayAdapter);
					// The notify step runs only when at least one group came back.
					if (list != null && list.size() > 0) {
						refreshCoverList();
					}		
				}
			}
		});

		taskRequestUserInfo.execute(request);
	}


	public void refreshCoverList() {
		System.out.println("----------refreshCoverList-----------");
		mySimpleArrayAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		intent = new Intent(this, PayForVIPActivity.class);//VIP收费
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		// Cancel hides the preview and releases the last photo thumbnail.
		case R.id.btnCancel:
			view.setVisibility(View.GONE);
			recyclePhoto();
			break;
		case R.id.imgTakePhoto:
			if(checkVip()) takePhoto();
			break;
		case R.id.imgSelectPhoto:
			if(checkVip()) selectPhoto();
			break;
		case R.id.labHelp:
			 intent = new Intent(this, HelpActivity.class);
			 startActivity(intent);
			break;
		// The ticket's CurrentCover and the success toast are updated locally before the server
		// call. A server error from changeCover is only toasted.
		case R.id.btnSet://启用封面
			if(checkVip()){
				MyApp.getTicket().CurrentCover=cover.Url;
				Utility.showToast(CoverActivity.this, "启动封面设置成功！", Toast.LENGTH_SHORT);
				view.setVisibility(View.GONE);
				changeCover();
				recyclePhoto();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns true only when a ticket exists and IsVip is non-zero. Otherwise it opens the
	 * privilege screen with index 2 and returns false.
	 */
	private boolean checkVip() {
		if(MyApp.getTicket()!=null&&MyApp.getTicket().IsVip!=0){
			return true;
		}else{
			Intent intent = new Intent(this, ExclusivePrivilegeActivity.class);//VIP特权介绍界面
			intent.putExtra("index", 2);
			startActivity(intent);
			return false;
		}
	}

	private void takePhoto() {
		// The photo goes in the image loader's disk-cache folder, named by the time to the second
		// (yyyyMMddHHmmss.jpg). Without that folder the user gets the SD-card toast.
		if (ImageLoader.getInstance().getDiskCache().getDirectory()!=null) {
			String photoOutFile = ImageLoader.getInstance().getDiskCache().getDirectory().getAbsolutePath()
					+ "/" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
			// The path is kept in MyApp, because onActivityResult reads it back to find the
			// captured file.
			MyApp.setPhotoOutFile(photoOutFile);
			Utility.println("capture save at photoOutFile:" + photoOutFile);
			// 利用系统自带的相机应用:拍照
			Intent intentPhoto = new Intent("android.media.action.IMAGE_CAPTURE");
			// 根据文件地址创建Uri
			Uri uri = Uri.fromFile(new File(photoOutFile));
			intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, uri); // 将拍摄的照片保存到指定URI
			startActivityForResult(intentPhoto, RESULT_REQUEST_CAMERA);
		} else {
			Utility.showToast(getApplicationContext(), R.string.alert_SDCardInvalid, Toast.LENGTH_LONG);
		}

	}

	private void selectPhoto() {
		// Lets the user pick any openable image through a system chooser, with REQ_SELECT_PHOTO as
		// the result code.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		Intent wrapperIntent = Intent.createChooser(intent, null);
		startActivityForResult(wrapperIntent, REQ_SELECT_PHOTO);
	}
	
	/**
	 * The thumbnail, at most about 150x150, built from the last chosen photo. It is recycled
	 * before being replaced.
	 */
	private Bitmap photoThumb = null;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("onActivityResult requestCode:" + requestCode);
		switch (requestCode) {
		case REQ_SELECT_PHOTO:
			// uploadCover runs even when the path could not be resolved. With a null path,
			// doInBackground sends the request without a file.
			if (resultCode == RESULT_OK) {
				Utility.println("data.getData:" + data.getData());
				Uri uri = data.getData();
				String imgPath = MediaUri.getPath(this, uri);
				if (imgPath != null) {
					rotateDegree = ImageUtil.getPictureDegree(imgPath);
					Bitmap imgZoom = ImageUtil.zoomBitmap(imgPath, 150, 150);
					if (imgZoom != null) {
						// Only a positive rotation is applied. The same value later decides
						// whether the upload is re-encoded.
						if (rotateDegree > 0) {
							imgZoom = ImageUtil.rotate(imgZoom, rotateDegree, true);
							Utility.println("rotate bitmap degree:" + rotateDegree);
						}
						recyclePhoto();
						photoThumb = imgZoom;
					} else {
						Utility.showToast(getApplicationContext(), R.string.alert_ZoomBitmapErr, Toast.LENGTH_LONG);
					}
				} else {
					Utility.showToast(getApplicationContext(), R.string.alert_access_media_error, Toast.LENGTH_LONG);
				}

				uploadCover(imgPath);
			}
			break;
		case RESULT_REQUEST_CAMERA:
			if (resultCode == RESULT_OK) {
				// This is the path takePhoto stored before it launched the camera.
				String photoPath = MyApp.getPhotoOutFile();
				if (FileUtils.isFileExist(photoPath)) {
					Utility.println("created photo at " + photoPath);
					Utility.println("photoPath=" + photoPath);
					rotateDegree = ImageUtil.getPictureDegree(photoPath);
					Bitmap imgZoom = ImageUtil.zoomBitmap(photoPath, 150, 150);
					if (imgZoom != null) {
						if (rotateDegree > 0) {
							imgZoom = ImageUtil.rotate(imgZoom, rotateDegree, true);
							Utility.println("rotate bitmap degree:" + rotateDegree);
						}
						recyclePhoto();
						photoThumb = imgZoom;
					} else {
						Utility.showToast(CoverActivity.this, R.string.alert_ZoomBitmapErr, Toast.LENGTH_LONG);
					}
				}else {
					Utility.showToast(CoverActivity.this, R.string.alert_access_media_error, Toast.LENGTH_LONG);
				}
				// As with the gallery case, the upload is started whether or not the file was
				// found.
				uploadCover(photoPath);
			}
			break;
		}
	}
	
	/**
	 * 回收Bitmap
	 */
	public void recyclePhoto() {
		// The isRecycled check makes repeated calls harmless, for example from both cancel and
		// set.
		if (photoThumb != null && !photoThumb.isRecycled()) {
			Utility.println("recyclePhoto:" + photoThumb);
			photoThumb.recycle();
		}
	}

	private CoverActivity.AsyncTaskUpload taskSubmitComment;
	private void uploadCover(String photo) {
		// A running upload is cancelled before the new one starts.
		if (taskSubmitComment != null && taskSubmitComment.getStatus().equals(AsyncTask.Status.RUNNING)) {
			taskSubmitComment.cancel(true);
		}
		taskSubmitComment = new CoverActivity.AsyncTaskUpload();
		taskSubmitComment.executeExt(photo);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The three API tasks are cancelled here. The upload task protects itself by checking
		// isFinishing in onPostExecute.
		if(taskRequestChangeCover!=null&&taskRequestChangeCover.getStatus().equals(AsyncTask.Status.RUNNING)){
			taskRequestChangeCover.cancel(true);
		}
		if(taskRequestDeletePic!=null&&taskRequestDeletePic.getStatus().equals(AsyncTask.Status.RUNNING)){
			taskRequestDeletePic.cancel(true);
		}
		if(taskRequestUserInfo!=null&&taskRequestUserInfo.getStatus().equals(AsyncTask.Status.RUNNING)){
			taskRequestUserInfo.cancel(true);
		}
	}
	
	public class AsyncTaskUpload extends com.dalrotia.xiaobao.util.AsyncTask<String, Integer, ResponsePacket> {

		@Override
		protected void onPreExecute() {
			// The header spinner stays visible until onPostExecute hides it.
			progHeader.setVisibility(View.VISIBLE);
		}

		@Override
		protected ResponsePacket doInBackground(String... args) {
			String photo = args[0];
			final ResponsePacket response = new ResponsePacket();
			RequestPacket request = new RequestPacket();
			// api
			request.api = "/?json=gender/upload_cover";
			request.addArgument("userId", MyApp.getTicket().UserId);
			ApiUtils.packagingArgument(request);
			if(photo != null){
				File photoFile = new File(photo);
				if (photoFile.exists()) {
					// The limit is 8 MiB (8,388,608 bytes). A larger file fails at once, with the
					// string resource id as the error code.
					if (photoFile.length() >= 8 * 1024 * 1024) {// 8M
						response.Error = new ResponseError();
						response.Error.Code = R.string.post_article_post_filetobig;
						response.Error.Message = getString(R.string.post_article_post_filetobig);
						return response;
					}
					// 如果大于800kb或需要旋转，压缩图片
					if (photo.toLowerCase().endsWith(".gif") || (photoFile.length() <= 800 * 1024 && rotateDegree <= 0)) {
						request.uploadFile = new UploadFile(photo, "picFile", "image/jpeg");
					} else {
						// The photo is decoded scaled with bounds 800 and 6000, then rotated if
						// needed. A failed decode returns an error instead of uploading.
						Bitmap imgFinal = ImageUtil.zoomBitmap(photo, 800, 6000);
						if (imgFinal != null && rotateDegree > 0) {
							imgFinal = ImageUtil.rotate(imgFinal, rotateDegree, true);
							Utility.println("rotate imgFinal degree:" + rotateDegree);
						}
						if (imgFinal == null) {
							response.Error = new ResponseError();
							response.Error.Code = R.string.alert_ZoomBitmapErr;
							response.Error.Message = getString(R.string.alert_ZoomBitmapErr);
							return response;
						}
						try {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// Tall images, over 3000 pixels high, use JPEG quality 70, and the
							// rest use 80.
							if (imgFinal.getHeight() > 3000) {
								imgFinal.compress(Bitmap.CompressFormat.JPEG, 70, baos);
							} else {
								imgFinal.compress(Bitmap.CompressFormat.JPEG, 80, baos);
							}
							// The re-encoded bytes go up as pic.jpg under the same picFile field
							// as the raw upload.
							request.uploadFile = new UploadFile(baos.toByteArray(), "pic.jpg", "picFile", "image/jpeg");
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// The bitmap is freed right after encoding, because only the byte array is
						// needed for the request.
						imgFinal.recycle();
					}
				}
			}
			TransServer server = new TransServer(MyApp.getWebServerHost());
			// The handler callbacks write into the same response object that doInBackground
			// returns.
			ResponseHandler uploadHandler = new ResponseHandler() {

				@Override
				public void onStop(Object source, RequestPacket request) {
					Utility.println("upload is stoped");
				}

				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
					response.Error = new ResponseError();
					// Only an exact ServerException maps to the server error. Any other exception
					// type, subclasses included, counts as a network error.
					if (e.getClass().equals(ServerException.class)) {
						response.Error.Code = R.string.alert_ServerErr;
						response.Error.Message = "Server error";
					} else {
						response.Error.Code = R.string.alert_NetWorkErr;
						response.Error.Message = "Network unavailable";
					}
				}

				@Override
				public void onReceive(Object source, RequestPacket request, String responseHtml) {
					// The body is checked for an error first. ResponseHTML is kept only when no
					// error was parsed, so success means Error is null and the body is set.
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
					}
				}

				@Override
				public void onArriveSlice(Object source, int totalSize, int sliceSize, int completed) {
				}

			};
			// With a file attached it uses the upload call, otherwise a plain request with the
			// same arguments.
			if (request.uploadFile != null) {
				server.upload(request, uploadHandler);
			} else {
				server.request(request, uploadHandler);
			}
			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			if (isFinishing()) {
				return;
			}
			progHeader.setVisibility(View.GONE);
			if (response.Error != null) {
				// Codes 508 and 400 show a dialog; any other error shows its message as a
				// toast.
				if (response.Error.Code.equals(508)) {
					Utility.showMessageDialog(CoverActivity.this, response.Error.Message);
				} else if (response.Error.Code.equals(400)) {// 用户没有封面的上传权限。
					TodayMoneyDialog todayMoneyDialog = new TodayMoneyDialog(CoverActivity.this, getString(R.string.upload_cover_error_message), getString(
							R.string.upload_cover_error_tips), "");
					todayMoneyDialog.show();
				} else {
					Utility.showToast(CoverActivity.this, response.Error.Message, Toast.LENGTH_LONG);
				}
			} else{
				// A successful upload reply must be a JSON object describing the new picture. Any
				// other body is silently ignored.
				if (response.ResponseHTML.startsWith("{")) {
					Pic pic = Pic.parseJson(response.ResponseHTML);
					PicItem item = new PicItem();
					// Type 0 marks the item as the user's own, which also makes it deletable by
					// long press.
					item.type = 0;
					item.name = "我的封面";
					item.Height = pic.Height;
					item.Width = pic.Width;
					item.Id = pic.Id;
					item.Url = pic.Url;
					// An upload can finish before the cover list has loaded, so the list and
					// adapter are created here if missing.
					if (picItemList == null) {
						picItemList = new ArrayList<PicItem>();
						mySimpleArrayAdapter = new MySimpleArrayAdapter(CoverActivity.this, picItemList, R.layout.header, R.layout.item);
						mGridView.setAdapter(mySimpleArrayAdapter);
					}
					// Finds the first item whose type is not 0. For types [0,0,1,1] i becomes 2.
					// For all-zero types or an empty list, i equals the size and the item is
					// appended.
					int i = 0;
					for (i = 0; i <picItemList.size(); i++) {
						// 插入到我的封面里面的最后一个
						if (picItemList.get(i).type != 0) {
							break;
						}
					}
					picItemList.add(i, item);
					System.out.println("---------上传图片成功---------picItemList.size:" + picItemList.size());
					Utility.showToast(getApplicationContext(), "图片上传成功", Toast.LENGTH_SHORT);
					refreshCoverList();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
