/*
 * Lets the user compose a text post with an optional "#subject#" prefix and at most one photo,
 * then sends it to the server. onCreate takes the subject and draft from the intent or from saved
 * state, and can open the photo chooser or the camera. onActivityResult turns a camera or gallery
 * image into a 150x150 preview and stores the file path as imgPhoto's tag. On submit, getContent
 * strips the subject prefix and AsyncTaskUpload builds and sends the request. The field
 * rotateDegree is set when a photo is picked and read again in the background task, so it must
 * describe the photo in the tag.
 */
package com.dalrotia.xiaobao;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.dalrotia.xiaobao.Fragment.TakePhotoDialog;
import com.dalrotia.xiaobao.entity.ResponseError;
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
import java.util.Date;

/**
 * 发表文字评论
 */
public class PostArticleActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes tell onActivityResult which started activity is returning, so each must be
	 * distinct.
	 */
	private static final int SELECT_SUBJECT = 100;

	private static final int RESULT_REQUEST_CAMERA = 101;// 照相机拍照请求值

	private static final int REQ_SELECT_PHOTO = 102;

	/** 头部进度条 */
	private ProgressBar progHeader;

	private Button btnSubmit, btnPhoto;

	/** 评论正文 */
	private EditText txtComment;

	/** 照相 */
	private ImageView imgPhoto;

	private ImageView imgPic;

	/** 专题 */
	private ImageView imgSubject;

	/** 拍语音 */
	private ImageView imgAudio;

	/**
	 * Preview bitmap shown in imgPhoto, owned by this activity; recyclePhoto frees it when it is
	 * replaced and in onDestroy.
	 */
	private Bitmap photoThumb = null;

	/**
	 * Rotation reported by ImageUtil.getPictureDegree for the last picked photo; the upload task
	 * uses it to decide whether to re-encode the full image.
	 */
	private int rotateDegree = 0;

	private AsyncTaskUpload taskSubmitComment;

	/**
	 * Read only when there is no saved state, so a recreated activity does not reopen the chooser.
	 */
	private boolean postPic = false;

	/**
	 * Also read only on a fresh start; after recreation it stays false and the camera is not
	 * relaunched.
	 */
	private boolean takePhoto = false;

	/**
	 * Subject name without the surrounding '#' marks; null means the post has no subject.
	 */
	private String subject = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_article);

		String content = null;
		// A fresh start reads the intent; a restored one reads the values written in
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			postPic = getIntent().getBooleanExtra("PostPic", false);
			takePhoto = getIntent().getBooleanExtra("takePhoto", false);

			subject = getIntent().getStringExtra("Subject");
			content = getIntent().getStringExtra("Content");
		} else {
			subject = savedInstanceState.getString("Subject");
			content = savedInstanceState.getString("Content");
		}

		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		txtComment = (EditText) findViewById(R.id.txtComment);
		if (subject != null) {
			// Example: subject "Food" and content "hi" give "#Food#hi". The red span runs from 0
			// to 4+2=6, which covers "#Food#" only.
			SpannableString ssSubject = new SpannableString(new StringBuilder().append("#").append(subject).append("#").append(content == null ? "" : content).toString());
			ssSubject.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red)), 0, subject.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtComment.setText(ssSubject);
			// 设置光标
			txtComment.setSelection(txtComment.getText().length());
		}

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		btnPhoto = (Button) findViewById(R.id.btnPhoto);
		btnPhoto.setOnClickListener(this);

		imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
		imgPhoto.setOnClickListener(this);

		imgPic = (ImageView) findViewById(R.id.imgPic);
		imgPic.setOnClickListener(this);

		imgSubject = (ImageView) findViewById(R.id.imgSubject);
		imgSubject.setOnClickListener(this);

		imgAudio = (ImageView) findViewById(R.id.imgAudio);
		imgAudio.setOnClickListener(this);

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);

		if (postPic && savedInstanceState == null) {
			takePhoto();
		}

		if (takePhoto) {
			takePhotoFromCamera();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (subject != null) {
			outState.putString("Subject", subject);
		}
		// getContent has already removed the "#subject#" prefix, so only the body is saved;
		// onCreate adds the prefix back from Subject.
		String content = getContent();
		if (content.length() > 0) {
			outState.putString("Content", content);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			// askDiscard returns true when it has shown a confirmation dialog; the dialog's button
			// then calls finish.
			if (!askDiscard()) {
				finish();
			}
			break;

		case R.id.imgPic:
		case R.id.btnPhoto:
			takePhoto();
			break;

		case R.id.imgPhoto:
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(PostArticleActivity.this);
			dlgBuilder.setCancelable(true);
			dlgBuilder.setTitle(R.string.menu_title);
			// Item 0 picks a new photo. Item 1 drops the photo, clears the tag and shows the add
			// button again.
			dlgBuilder.setItems(R.array.ReSelectPhoto, new DialogInterface.OnClickListener() {// 设置菜单内容
						public void onClick(DialogInterface dialog, int index) {
							switch (index) {
							case 0:
								takePhoto();
								break;
							case 1:
								recyclePhoto();
								imgPhoto.setVisibility(View.GONE);
								btnPhoto.setVisibility(View.VISIBLE);
								break;
							}
						}
					});
			AlertDialog dlgMenu = dlgBuilder.create();
			dlgMenu.show();
			break;

		case R.id.imgSubject:
			Intent subindent = new Intent(PostArticleActivity.this, TabSubjectActivity.class);
			subindent.putExtra("title", "选择专题");
			subindent.putExtra("position", 1);
			subindent.putExtra("fromPostArticle", true);

			// The subject picker is started and this activity finishes, so the typed text is not
			// carried over.
			startActivity(subindent);
			finish();
			break;

		case R.id.imgAudio:
			// Switching to an audio post carries over only the subject, not the typed text.
			Intent audioIndent = new Intent(PostArticleActivity.this, PostAudioActivity.class);
			if (subject != null) {
				audioIndent.putExtra("Subject", subject);
			}
			startActivity(audioIndent);
			finish();
			break;

		case R.id.btnSubmit:
			String content = getContent();
			// The length is counted after the subject prefix is removed, so "#Food#abc" counts 3
			// characters and is rejected.
			if (content.length() < 5) {
				Utility.showToast(getApplicationContext(), R.string.post_article_miss_content, Toast.LENGTH_SHORT);
				txtComment.requestFocus();
			} else {
				// The tag is the photo path set in onActivityResult, or null when no photo is
				// attached.
				submitArticle(content, (String) imgPhoto.getTag());
			}
			break;
		}
	}

	/**
	 * Trims the text, then drops a leading "#...#" subject marker. The search for the closing '#'
	 * starts at index 2, so the subject must have at least one character. Example: "#Food# hello"
	 * finds the closing '#' at 5 and returns "hello". Without a closing '#' the whole text is
	 * kept, leading '#' included.
	 */
	private String getContent() {
		String content = txtComment.getText().toString().trim();
		if (content.startsWith("#")) {
			int end = content.indexOf("#", 2);
			if (end > 0) {
				content = content.substring(end + 1).trim();
			}
		}
		return content;
	}

	/** 选择拍照或相册 */
	private void takePhoto() {
		showTakePhotoDialog();
	}

	private void showTakePhotoDialog() {
		TakePhotoDialog dialog = new TakePhotoDialog(this, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				takePhotoFromCamera();
			}
		}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				takePhotoFromGallery();
			}
		}, R.style.MyDialog);

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		// The dialog is sized after show(): screen width minus 40dp, with its height wrapping its
		// content.
		dialog.getWindow().setLayout(dialog.getWindow().getWindowManager().getDefaultDisplay().getWidth() - Utility.dip2px(PostArticleActivity.this, 40), LayoutParams.WRAP_CONTENT);
	}

	private void takePhotoFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		Intent wrapperIntent = Intent.createChooser(intent, null);
		startActivityForResult(wrapperIntent, REQ_SELECT_PHOTO);
	}

	private void takePhotoFromCamera() {
		// Photos are saved in ImageLoader's disk cache directory; when there is none, a storage
		// error toast is shown instead.
		if (ImageLoader.getInstance().getDiskCache().getDirectory() != null) {

			// The file name comes from the current time down to the second.
			String photoOutFile = ImageLoader.getInstance().getDiskCache().getDirectory().getAbsolutePath() + "/" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";

			// The path is kept in MyApp, and onActivityResult reads it back from there rather than
			// from a field of this instance.
			MyApp.setPhotoOutFile(photoOutFile);
			Utility.println("capture save at photoOutFile:" + photoOutFile);
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			Uri uri = Uri.fromFile(new File(photoOutFile));
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			startActivityForResult(intent, RESULT_REQUEST_CAMERA);
		} else {
			Utility.showToast(getApplicationContext(), R.string.alert_SDCardInvalid, Toast.LENGTH_LONG);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Utility.println("onActivityResult requestCode:" + requestCode);
		Uri uri;
		// Camera and gallery results go through the same steps once a file path is known: read the
		// rotation, scale, rotate, replace the preview, set the tag.
		switch (requestCode) {
		case RESULT_REQUEST_CAMERA:
			if (resultCode == RESULT_OK) {
				String photoPath = MyApp.getPhotoOutFile(); // 获取拍照输出的图片文件路径
				if (FileUtils.isFileExist(photoPath)) {
					Utility.println("created photo at " + photoPath);
					Utility.println("photoPath=" + photoPath);
					// 读取图片文件流 转换为Bitmap 并设置到 ImageView 控件中

					rotateDegree = ImageUtil.getPictureDegree(photoPath);

					// The preview is only 150x150; full-size processing happens in the upload
					// task.
					Bitmap imgZoom = ImageUtil.zoomBitmap(photoPath, 150, 150);

					if (imgZoom != null) {
						if (rotateDegree > 0) {
							imgZoom = ImageUtil.rotate(imgZoom, rotateDegree, true);
							Utility.println("rotate bitmap degree:" + rotateDegree);
						}
						// recyclePhoto clears the tag, so the new tag must be set after this call,
						// as it is below.
						recyclePhoto();

						imgPhoto.setVisibility(View.VISIBLE);
						btnPhoto.setVisibility(View.GONE);
						imgPhoto.setImageBitmap(imgZoom);
						imgPhoto.setTag(photoPath);
						photoThumb = imgZoom;
					} else {
						Utility.showToast(PostArticleActivity.this, R.string.alert_ZoomBitmapErr, Toast.LENGTH_LONG);
					}
				} else {
					Utility.showToast(PostArticleActivity.this, R.string.alert_access_media_error, Toast.LENGTH_LONG);
				}
			}
			break;

		case REQ_SELECT_PHOTO:
			if (resultCode == RESULT_OK) {
				Utility.println("data.getData:" + data.getData());
				uri = data.getData();
				// A null path from MediaUri.getPath leads to the media-access error toast.
				String imgPath = MediaUri.getPath(this, uri);

				if (imgPath != null) {
					rotateDegree = ImageUtil.getPictureDegree(imgPath);
					Bitmap imgZoom = ImageUtil.zoomBitmap(imgPath, 150, 150);
					if (imgZoom != null) {
						if (rotateDegree > 0) {
							imgZoom = ImageUtil.rotate(imgZoom, rotateDegree, true);
							Utility.println("rotate bitmap degree:" + rotateDegree);
						}
						recyclePhoto();

						imgPhoto.setVisibility(View.VISIBLE);
						btnPhoto.setVisibility(View.GONE);
						imgPhoto.setImageBitmap(imgZoom);
						imgPhoto.setTag(imgPath);
						photoThumb = imgZoom;
					} else {
						Utility.showToast(getApplicationContext(), R.string.alert_ZoomBitmapErr, Toast.LENGTH_LONG);
					}
				} else {
					Utility.showToast(getApplicationContext(), R.string.alert_access_media_error, Toast.LENGTH_LONG);
				}
			}
			break;
		case SELECT_SUBJECT:
			// A missing or empty subject in the result leaves the current subject unchanged.
			String sub = (String) data.getExtras().get("Subject");
			if (!TextUtils.isEmpty(sub)) {
				subject = sub;
			}
			break;

		}
	}

	/**
	 * Detaches the bitmap from the view before recycling it, so the view never draws a recycled
	 * bitmap. It also clears the tag, so a later submit sends no photo. photoThumb is not nulled;
	 * the isRecycled check stops a second recycle.
	 */
	public void recyclePhoto() {
		imgPhoto.setImageBitmap(null);
		if (photoThumb != null && !photoThumb.isRecycled()) {
			Utility.println("recyclePhoto:" + photoThumb);
			photoThumb.recycle();
		}
		imgPhoto.setTag(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when the discard dialog was shown; otherwise normal back handling
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && askDiscard()) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private boolean askDiscard() {
		// The limit applies to the raw text, subject prefix included. "#Food#abcd" has 10
		// characters and asks; shorter text leaves without asking.
		if (txtComment.getText().length() >= 10) {
			Utility.showConfirmDialog(PostArticleActivity.this, getString(R.string.post_article_confirm_discard), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			}, null);
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		recyclePhoto();
		super.onDestroy();
	}

	private void submitArticle(String content, String photo) {
		// A running submission is cancelled before a new one starts; a finished task is simply
		// replaced.
		if (taskSubmitComment != null && taskSubmitComment.getStatus().equals(AsyncTask.Status.RUNNING))
			taskSubmitComment.cancel(true);
		taskSubmitComment = new AsyncTaskUpload();
		taskSubmitComment.executeExt(new String[] { content, photo });
	}

	/**
	 * 发送文章
	 */
	public class AsyncTaskUpload extends com.dalrotia.xiaobao.util.AsyncTask<String, Integer, ResponsePacket> {

		@Override
		protected void onPreExecute() {
			progHeader.setVisibility(View.VISIBLE);
			btnSubmit.setVisibility(View.GONE);
		}

		@Override
		protected ResponsePacket doInBackground(String... args) {
			String content = args[0];
			String photo = args[1];
			final ResponsePacket response = new ResponsePacket();
			RequestPacket request = new RequestPacket();
			// Content, user id and subject are added first, then ApiUtils.packagingArgument runs
			// before any file is attached.
			request.api = "/?json=gender/post_article";
			request.addArgument("content", content);
			if (MyApp.getTicket() != null)
				request.addArgument("userId", MyApp.getTicket().UserId);
			if (subject != null)
				request.addArgument("subject", (String) subject);

			ApiUtils.packagingArgument(request);

			if (photo != null) {
				File photoFile = new File(photo);
				if (photoFile.exists()) {
					// Files of 8 MiB (8388608 bytes) or more are rejected here, without any
					// network call. A ".gif" file, or an unrotated file of at most 800 KiB (819200
					// bytes), is uploaded as the original file, labelled image/jpeg.
					if (photoFile.length() >= 1024 * 1024 * 8) {
						response.Error = new ResponseError();
						response.Error.Code = R.string.post_article_post_filetobig;
						response.Error.Message = getString(R.string.post_article_post_filetobig);
						return response;
					} else if (photo.toLowerCase().endsWith(".gif") || (photoFile.length() <= 1024 * 800 && rotateDegree == 0)) {
						// 小文件或GIF直接上传原文件
						request.uploadFile = new UploadFile(photo, "picFile", "image/jpeg");
					} else {
						// Other photos are decoded again through zoomBitmap with the 800 and 6000
						// limits, rotated when rotateDegree is positive, and re-encoded as JPEG.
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
						} else {
							/** 将图片转成byte数组，上传 */
							try {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								// Quality 70 when the decoded height is over 3000 pixels,
								// otherwise 80.
								if (imgFinal.getHeight() > 3000) {
									imgFinal.compress(Bitmap.CompressFormat.JPEG, 70, baos);
								} else {
									imgFinal.compress(Bitmap.CompressFormat.JPEG, 80, baos);
								}
								// If compression throws, uploadFile stays null, and the request at
								// the end goes out through server.request with no image.
								request.uploadFile = new UploadFile(baos.toByteArray(), "pic.jpg", "picFile", "image/jpeg");
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The bytes have already been copied out by toByteArray, so the full
							// bitmap can be freed here.
							imgFinal.recycle();
						}
					}
				}
			}

			// The handler writes its results into the same response object that doInBackground
			// returns.
			final TransServer server = new TransServer(MyApp.getWebServerHost());
			ResponseHandler uploadHandler = new ResponseHandler() {

				@Override
				public void onError(Object source, RequestPacket request, Exception e) {
					response.Error = new ResponseError();
					// The check is for the exact class, so a subclass of ServerException is
					// reported as a network error.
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
					// A null result from parseJson counts as success, and the raw body is kept.
					response.Error = ResponseError.parseJson(responseHtml);
					if (response.Error == null) {
						response.ResponseHTML = responseHtml;
					}
				}

				@Override
				public void onArriveSlice(Object source, int totalSize, int sliceSize, int completed) {
				}

				@Override
				public void onStop(Object source, RequestPacket request) {
					Utility.println("upload is stoped");
				}
			};

			// With a file attached the request goes through upload; otherwise it goes through a
			// plain request.
			if (request.uploadFile != null)
				server.upload(request, uploadHandler);
			else
				server.request(request, uploadHandler);

			return response;
		}

		@Override
		protected void onPostExecute(ResponsePacket response) {
			// UI updates are skipped when the activity is already finishing.
			if (!PostArticleActivity.this.isFinishing()) {
				progHeader.setVisibility(View.GONE);
				btnSubmit.setVisibility(View.VISIBLE);
				if (response.Error != null) {
					// Error code 508 shows its message in a modal dialog; any other error code
					// gets a toast.
					if (response.Error.Code.equals(508)) {
						Utility.showMessageDialog(PostArticleActivity.this, response.Error.Message);
					} else {
						Utility.showToast(getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
					}
				} else {
					Utility.showToast(getApplicationContext(), R.string.post_article_post_success, Toast.LENGTH_SHORT);
					// On success the activity closes.
					finish();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
