/*
 * Binds a user's comment list to rows that show the commented article's text, picture, GIF or
 * audio together with the comment itself, and turns taps on those rows into screen launches and
 * server actions. getView resets a recycled row and then fills it through one of two paths:
 * bindBaseItemView plus bindAudioItemView when the item has audio, or bindPicItemView otherwise.
 * Click and long-click handlers, which are shared by all rows, read the bound Comment back from
 * the tapped view's tag. SubmitAction, SubmitCommentAction, submitDelete and excludeRandom post
 * requests through AsyncTaskRequestAPI; on a good reply they update the Comment in place and
 * repaint the matching row with refreshItemView, which needs parentView from an earlier getView.
 */
package com.dalrotia.xiaobao.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask.Status;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.dalrotia.xiaobao.ArticleBrowerActivity;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.CommentActivity;
import com.dalrotia.xiaobao.CommentListActivity;
import com.dalrotia.xiaobao.FaceBrowerActivity;
import com.dalrotia.xiaobao.LoginActivity;
import com.dalrotia.xiaobao.MainActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.PhotoBrowerActivity;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.SubjectArticleActivity;
import com.dalrotia.xiaobao.UserShowActivity;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.Comment;
import com.dalrotia.xiaobao.entity.Pic;
import com.dalrotia.xiaobao.entity.UserInfo;
import com.dalrotia.xiaobao.entity.VipLevel;
import com.dalrotia.xiaobao.sqlite.DBArticle;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.FavoriteUtils;
import com.dalrotia.xiaobao.util.FileUtils;
import com.dalrotia.xiaobao.util.GoodUtils;
import com.dalrotia.xiaobao.util.ShareUtils;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;
import com.dalrotia.xiaobao.view.GifLoadingListener;
import com.dalrotia.xiaobao.view.ProgressWheel;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as the list's adapter and also as the one click listener for every button in every row;
 * onClick tells the buttons apart by view id.
 */
public class UserCommentAdapter extends BaseAdapter implements OnClickListener {

	private Activity activity;
	/**
	 * Backing rows, held by reference; items are changed in place by the action callbacks (counts
	 * such as Goods, Shares, Favorites, CommentGoods).
	 */
	private List<Comment> list;

	/**
	 * Id of the user whose comments are listed; compared with currentUserId to show delete
	 * buttons, and with avatar tags to skip opening that same user's page.
	 */
	private int userId;
	/**
	 * Logged-in user's id, read once in the constructor; it stays 0 when no ticket exists at that
	 * time.
	 */
	private int currentUserId;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Placeholder avatar, used when a comment's UserIcon is missing, is not an http URL, or ends
	 * with ".bmp".
	 */
	protected Drawable iconUser = null;
	protected Drawable iconFaild = null;
	protected Drawable iconLoading = null;
	
	/**
	 * Image options for avatars and pictures: memory and disk caching, no scaling and no view
	 * reset, so the row keeps its size while loading.
	 */
	private DisplayImageOptions options1;
	private LayoutInflater inflater;

	/**
	 * Pixel width that pictures are drawn at; bindPicItemView scales each picture's height from
	 * this width to keep its aspect ratio.
	 */
	private int imgWidth = 0;
	protected UMSocialService mController;
	/**
	 * Article id of the last share that was opened; openShare sets it and snsPostListener reads it
	 * when the share completes.
	 */
	protected int articleId;
	/**
	 * ListView parent remembered from getView; refreshItemView walks its visible children, so it
	 * is only usable after at least one row was built.
	 */
	protected ViewGroup parentView;
	protected AudioPlayHelper audioPlayHelper;
	private int fontSize=18;
	private OnCommentDelete onCommentDelete;
	/**
	 * Only submitDelete uses this field; SubmitAction and SubmitCommentAction declare a local with
	 * the same name, so their tasks are never cancelled here.
	 */
	private AsyncTaskRequestAPI taskSubmitAction;
	/**
	 * Kept so that a new exclude request can cancel one still running and onDestroy can cancel it.
	 */
	private AsyncTaskRequestAPI taskExcludeRandom;
	
	/**
	 * Builds the shared resources once per adapter: the inflater, the image options, the share
	 * controller, the default drawables and the audio helper.
	 */
	public UserCommentAdapter(Activity activity, List<Comment> list, int userId
			,int fontSize) {
		super();
		this.activity = activity;
		this.inflater = activity.getLayoutInflater();
		this.list = list;
		this.userId = userId;
		this.fontSize = fontSize;
		// With no ticket at construction time, currentUserId keeps its default 0, so a later login
		// is not seen by this adapter.
		if (MyApp.getTicket() != null) {
			this.currentUserId = MyApp.getTicket().UserId;
		}

		// Screen width less 2*8+16 = 32 dip of padding; for example a 1080 px wide screen at
		// density 1 gives 1080 - 32 = 1048 px.
		imgWidth = activity.getWindowManager().getDefaultDisplay().getWidth()
				- Utility.dip2px(activity, 2 * 8 + 16);
		options1 = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888)
				.imageScaleType(ImageScaleType.NONE).considerExifParams(false)
				.resetViewBeforeLoading(false).build();

		// 首先实例化
		mController = UMServiceFactory.getUMSocialService(
				"com.umeng.share", RequestType.SOCIAL);
		iconUser = activity.getResources().getDrawable(
				R.drawable.icon_user_default);
		iconFaild = activity.getResources().getDrawable(
				R.drawable.icon_pic_load_faild);
		iconLoading = activity.getResources().getDrawable(
				R.drawable.icon_pic_loading);
		audioPlayHelper = new AudioPlayHelper(activity);
	}

	public OnCommentDelete getOnCommentDelete() {
		return onCommentDelete;
	}

	public void setOnCommentDelete(OnCommentDelete onCommentDelete) {
		this.onCommentDelete = onCommentDelete;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView shows no rows instead of failing.
		return list == null ? 0 : list.size();
	}

	@Override
	public Comment getItem(int position) {
		// Returns null for an index at or past the end rather than throwing; findArticle only
		// passes indexes below getCount.
		return position < list.size() ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are never selectable as whole list items; all taps go to the child views, which have
	 * their own listeners.
	 */
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Kept for refreshItemView and handed to the audio helper so that both can find views in
		// rows that are already on screen.
		parentView = parent;
		audioPlayHelper.setParentView(parent);
		UserCommentItemHolder holder = null;
		Comment item = list.get(position);
		
		System.out.println("--------getView,item.Subject:----------"+item.Subject);
		
		// A new row finds each child once and stores it in the holder tag; the buttons get this
		// adapter as their listener here and again during binding.
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_user_comment, null);
			holder = new UserCommentItemHolder();
			holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
			holder.labName = (TextView) view.findViewById(R.id.labName);
			holder.labLevel = (ImageView) view.findViewById(R.id.labLevel);
			holder.imgVipLevel = (ImageView) view
					.findViewById(R.id.imgVipLevel);
			holder.imgVipLevelYear = (ImageView) view
					.findViewById(R.id.imgVipLevelYear);
			holder.labDate = (TextView) view.findViewById(R.id.labDate);
			holder.labComment = (TextView) view.findViewById(R.id.labComment);
			holder.pnlFace = (RelativeLayout) view.findViewById(R.id.pnlFace);
			holder.imgFace = (ImageView) view.findViewById(R.id.imgFace);
			holder.imgSmilies = (ImageView) view.findViewById(R.id.imgSmilies);
			holder.labContent = (TextView) view.findViewById(R.id.labContent);
			holder.pnlPic = (RelativeLayout) view.findViewById(R.id.pnlPic);
			holder.imgPic = (ImageView) view.findViewById(R.id.imgPic);
			holder.imgGif = (ImageView) view.findViewById(R.id.imgGif);
			holder.gifView = (GifImageView) view.findViewById(R.id.gifView);
			
			holder.btnComment = (Button) view.findViewById(R.id.btnComment);
			holder.btnComment.setOnClickListener(this);
			holder.btnGood = (Button) view.findViewById(R.id.btnGood);
			holder.btnGood.setOnClickListener(this);
			holder.btnGoodComment = (Button) view
					.findViewById(R.id.btnGoodComment);
			holder.btnGoodComment.setOnClickListener(this);
			
			holder.btnDelete = (Button) view.findViewById(R.id.btnDelete);
			holder.btnDelete.setOnClickListener(this);
			holder.chkFavorite = (CheckBox) view.findViewById(R.id.chkFavorite);
			holder.chkFavorite.setOnClickListener(this);
			holder.btnShare = (Button) view.findViewById(R.id.btnShare);
			holder.btnShare.setOnClickListener(this);
			holder.pnlBody = (RelativeLayout) view.findViewById(R.id.pnlBody);
			holder.labLengthy = (TextView) view.findViewById(R.id.labLengthy);
			holder.audioHolder = new AudioSimpleHolder();
			audioPlayHelper.buildAudioSimpleHolder(view, holder.audioHolder);			
			view.setTag(holder);
		} else {
			holder = (UserCommentItemHolder) view.getTag();
		}

		// Recycled rows may still show another item's picture, GIF marker or audio controls, so
		// all of these are hidden and their tags cleared before binding.
		holder.pnlPic.setVisibility(View.GONE);
		holder.gifView.setVisibility(View.GONE);
		holder.imgGif.setVisibility(View.GONE);
		holder.imgGif.setTag(null);
		holder.imgPic.setTag(null);
		holder.audioHolder.labDuration.setVisibility(View.GONE);
		holder.audioHolder.labPlays.setVisibility(View.GONE);
		holder.audioHolder.btnPlay.setVisibility(View.GONE);
		holder.audioHolder.btnPause.setVisibility(View.GONE);
		holder.audioHolder.progPlaying.setVisibility(View.GONE);
		holder.audioHolder.pnlPrePlay.setVisibility(View.GONE);
		holder.audioHolder.btnPlay.setTag(null);
		holder.audioHolder.btnPause.setTag(null);
		
		
		// Audio items get the base binding on the full holder first, because the converted audio
		// holder carries only the picture panel, the picture view and the audio views.
		if (item.Audio_2 != null) {
			bindBaseItemView(item, holder);
			AudioItemHolder audioItemHolder = convertToAudioItemHolder(holder);
			bindAudioItemView(item, audioItemHolder);
		} else {
			bindPicItemView(item, holder);
		}
		
		// Comment text that is empty after trimming hides the line; the value is not null-checked,
		// so a Comment must always carry text.
		if (item.Comment.trim().length() > 0) {
			holder.labComment.setVisibility(View.VISIBLE);
			holder.labComment.setText(item.Comment);	
		} else {
			holder.labComment.setText(null);
			holder.labComment.setVisibility(View.GONE);
		}

		// The tag lets the labComment click open a reply screen addressed to this comment's
		// author.
		holder.labComment.setTag(item);
		holder.labComment.setOnClickListener(this);
		
		// Shows the comment's face picture; its load progress is drawn on a ProgressWheel with id
		// progressBar that is looked up in the image view's parent.
		if (item.Face != null) {
			holder.imgFace.setImageDrawable(null);
			holder.pnlFace.setVisibility(View.VISIBLE);
			imageLoader.displayImage(MyApp.getFinalPicUrl(item.Face.Url),
					holder.imgFace, MyApp.userIconOptions,
					ArticleAdapter.imageLoadingListener,
					new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri,
								View view, int current, int total) {
							if (view != null) {
								ViewGroup pnlPic = (ViewGroup) view
										.getParent();
								ProgressWheel progressBar = (ProgressWheel) pnlPic
										.findViewById(R.id.progressBar);
								if (progressBar != null) {
									// Maps bytes loaded to degrees of the wheel; for example 512
									// of 1024 bytes gives round(360 * 512 / 1024) = 180.
									int progress = Math
											.round(360.0f * current / total);
									progressBar.setProgress(progress);
								}
							}
						}
					});

			holder.pnlFace.setTag(item);
			holder.pnlFace.setOnClickListener(this);
		} else {
			holder.pnlFace.setVisibility(View.GONE);
		}

		// Smilies load from their Icon URL as is, while face pictures go through
		// MyApp.getFinalPicUrl.
		if (item.Smilies_2 != null) {
			holder.imgSmilies.setVisibility(View.VISIBLE);
			holder.imgSmilies.setImageDrawable(null);
			imageLoader.displayImage(item.Smilies_2.Icon, holder.imgSmilies,
					MyApp.userIconOptions, MyApp.imageLoadingListener);
		} else {
			holder.imgSmilies.setVisibility(View.GONE);
		}

		// Runs after bindBaseItemView, so this trimmed count replaces the text set there.
		holder.btnComment.setText(item.Comments.toString().trim());
		holder.btnComment.setTag(item);
		holder.btnComment.setOnClickListener(this);

		holder.btnGoodComment.setText(item.CommentGoods.toString());
		holder.btnGoodComment.setTag(item);
		holder.btnGoodComment.setOnClickListener(this);
		// Comment likes are keyed as 1000000000 plus CommentId, so they use different keys from
		// article likes, which are keyed by plain ArticleId; CommentId 42 gives key 1000000042.
		holder.btnGoodComment.setEnabled(!GoodUtils.isGood(1 * 1000000000
				+ item.CommentId.intValue()));

		return view;
	}

	/**
	 * Copies the three views the audio binding needs into a fresh AudioItemHolder; no other field
	 * of the row holder is copied.
	 */
	private AudioItemHolder convertToAudioItemHolder(
			UserCommentItemHolder holder) {
		AudioItemHolder newHolder = new AudioItemHolder();
		newHolder.pnlPic = holder.pnlPic;
		newHolder.imgPic = holder.imgPic;
		newHolder.audioHolder = holder.audioHolder;
		return newHolder;
	}

	/**
	 * Fills the author header (avatar, name, VIP icons, level, date), wires body clicks and long
	 * clicks, shows delete only on one's own list, sets the article text and, when the row has a
	 * favorite box, the article counters.
	 */
	protected void bindBaseItemView(Comment item, TextItemHolder holder) {

		// Only http URLs that are not ".bmp" are loaded; anything else, null included, shows the
		// default avatar.
		if (item.UserIcon != null && item.UserIcon.startsWith("http")
				&& !item.UserIcon.endsWith(".bmp")) {
			holder.imgIcon.setImageBitmap(null);
			imageLoader.displayImage(item.UserIcon, holder.imgIcon, options1,
					MyApp.imageLoadingListener);
		} else {
			holder.imgIcon.setImageDrawable(iconUser);
		}
		holder.imgIcon.setClickable(true);
		holder.imgIcon.setOnClickListener(this);
		// The avatar's tag is the author's UserId, which onClick casts to Integer to open that
		// profile.
		holder.imgIcon.setTag(item.UserId);

		if (item.UserNick != null) {
			holder.labName.setText(item.UserNick);
		} else {
			holder.labName.setText(activity.getString(
					R.string.news_comment_anonymity, item.ArticleId));
		}

		// Any non-zero IsVip shows the VIP icon and a red name; only the value 2 adds the yearly
		// VIP badge.
		if (item.IsVip != 0) {
			holder.imgVipLevel.setImageResource(VipLevel
					.getVipIcon(item.VipPoint));
			holder.imgVipLevel.setVisibility(View.VISIBLE);
			holder.labName.setTextColor(Color.RED);
			// The year badge's visibility is set on both branches so that a recycled row never
			// keeps a badge from an earlier item.
			if (item.IsVip == 2) {
				holder.imgVipLevelYear.setVisibility(View.VISIBLE);
				holder.imgVipLevelYear.setImageResource(R.drawable.icon_vip_year);
			} else {
				holder.imgVipLevelYear.setVisibility(View.GONE);
			}
		} else {
			holder.imgVipLevel.setVisibility(View.GONE);
			holder.imgVipLevelYear.setVisibility(View.GONE);
			if (MyApp.isNightMode()) {
				holder.labName.setTextColor(Color.argb(128, 255, 255, 255));
			} else {
				holder.labName.setTextColor(activity.getResources().getColor(
						R.color.second_color));
			}
		}

		// Anonymous authors, with a null or non-positive UserId, have the level badge hidden.
		if (item.UserId != null && item.UserId.intValue() > 0) {
			ArticleAdapter.setLevel(holder.labLevel, item.UserLevel, item.UserId);
		} else {
			holder.labLevel.setVisibility(View.GONE);
		}

		holder.labDate.setText(StringUtils.formatDateTime(item.Pubtime,
				"yyyy-MM-dd HH:mm"));

		holder.pnlBody.setTag(item);
		holder.pnlBody.setOnClickListener(this);
		holder.pnlBody.setOnLongClickListener(onLongClickListener);

		holder.btnDelete.setTag(item);
		holder.btnDelete.setOnClickListener(this);
		// Delete shows only when the logged-in user is the owner of the listed comments.
		if (currentUserId == userId) {
			holder.btnDelete.setVisibility(View.VISIBLE);
		} else {
			holder.btnDelete.setVisibility(View.GONE);
		}

		setContent(holder.labContent, item);
		
		// A missing chkFavorite means the layout has no article action bar, and the counters are
		// skipped.
		if (holder.chkFavorite != null) {
			Utility.println("item.ArticleId=" + item.ArticleId);
			holder.btnComment.setText(item.Comments.toString());
			holder.btnComment.setTag(item);
			holder.btnGood.setText(item.Goods.toString());
			holder.btnGood.setTag(item);
			// Article likes are looked up by the plain ArticleId, unlike comment likes, which use
			// the offset key.
			holder.btnGood.setEnabled(!GoodUtils.isGood(item.ArticleId.intValue()));
			
			holder.btnShare.setText(item.Shares.toString());
			holder.btnShare.setTag(item);
			holder.chkFavorite.setText(item.Favorites.toString());
			holder.chkFavorite.setChecked(FavoriteUtils
					.isArticleFavorite(item.ArticleId));
			holder.chkFavorite.setTag(item);
		}
	}

	/**
	 * Binds a text or picture item: the picture panel replaces the text when a usable picture URL
	 * exists, and a GIF URL is stored in tags so a tap on the still image can load the animation.
	 */
	protected void bindPicItemView(Comment item, PicItemHolder holder) {
		if (holder.imgIcon != null) {
			bindBaseItemView(item, holder);
		}

		// The same test as the avatar: a non-null http URL that does not end in ".bmp"; otherwise
		// the text is shown and the panel is hidden.
		if (item.Pic_2 != null && item.Pic_2.Url != null
				&& item.Pic_2.Url.startsWith("http") && !item.Pic_2.Url.endsWith(".bmp")) {
			holder.labContent.setVisibility(View.GONE);
			holder.pnlPic.setVisibility(View.VISIBLE);
			// The GIF URL goes into the tags of imgGif, imgPic and gifView; onClick uses imgPic's
			// tag to start loading and imgGif's tag to decide whether to show the marker again.
			if (item.Pic_2.Gif != null && item.Pic_2.Gif.startsWith("http")) {
				holder.imgGif.setVisibility(View.GONE);
				holder.imgGif.setTag(item.Pic_2.Gif);
				holder.imgPic.setClickable(true);
				holder.imgPic.setOnClickListener(this);
				holder.imgPic.setTag(item.Pic_2.Gif);

				holder.gifView.setClickable(true);
				holder.gifView.setOnClickListener(this);
				holder.gifView.setTag(item.Pic_2.Gif);
			} else {
				holder.gifView.setVisibility(View.GONE);
				holder.imgGif.setVisibility(View.GONE);
				holder.imgGif.setTag(null);
				holder.imgPic.setTag(null);
				holder.imgPic.setClickable(false);
				holder.gifView.setTag(null);
			}

			// Height keeps the picture's ratio at imgWidth; with imgWidth 1048 and a 600x800
			// picture, 1048 * 800 / 600 = 1397 px. Width and Height must be non-null.
			int heiht =(int)( (float) imgWidth * item.Pic_2.Height.intValue() / item.Pic_2.Width
					.intValue());
			
			holder.gifView.getLayoutParams().height=heiht; 
			holder.gifView.setVisibility(View.GONE);
			// A recycled row may still hold a playing GIF, which is stopped and recycled before
			// the still picture is loaded over it.
			if (holder.gifView.getDrawable() != null) {
				GifDrawable drawable = (GifDrawable) holder.gifView.getDrawable();
				drawable.stop();
				drawable.recycle();
			}
			holder.imgPic.setScaleType(ScaleType.FIT_XY);
			holder.imgPic.getLayoutParams().height = heiht;
			holder.imgPic.setImageBitmap(null);
			
			// Progress is drawn on the ProgressWheel next to the picture, with the same mapping of
			// bytes to degrees as for faces.
			imageLoader.displayImage(MyApp.getFinalPicUrl(item.Pic_2.Url),
					holder.imgPic, options1,
					ArticleAdapter.imageLoadingListener,
					new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri,
								View view, int current, int total) {
							if (view != null) {
								ViewGroup pnlPic = (ViewGroup) view
										.getParent();
								ProgressWheel progressBar = (ProgressWheel) pnlPic
										.findViewById(R.id.progressBar);
								if (progressBar != null) {
									int progress = Math
											.round(360.0f * current / total);
									progressBar.setProgress(progress);
								}
							}
						}
					});
		} else {
			holder.labContent.setVisibility(View.VISIBLE);
			holder.pnlPic.setVisibility(View.GONE);
		}
		
		
		if (holder.labLengthy != null) {
			// Items with a WapUrl show a long-article label that includes PicCount.
			if (item.WapUrl != null) {
				holder.labLengthy.setVisibility(View.VISIBLE);
				holder.labLengthy.setText(activity.getString(
						R.string.news_pic_lengthy, item.PicCount));
			} else {
				holder.labLengthy.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Binds an audio item: a cover picture with fixed height and center crop, then the audio
	 * controls through the helper.
	 */
	protected void bindAudioItemView(Comment item, AudioItemHolder holder) {
		if (holder.imgIcon != null) {
			bindBaseItemView(item, holder);
		}
		
		holder.pnlPic.setVisibility(View.VISIBLE);
		// The helper's default picture is used unless the item has a usable http, non-".bmp"
		// picture URL.
		String picUrl = audioPlayHelper.audioDefaultPic;
		if (item.Pic_2 != null && item.Pic_2.Url != null
				&& item.Pic_2.Url.startsWith("http") && !item.Pic_2.Url.endsWith(".bmp")) {
			picUrl = item.Pic_2.Url;
		}
		holder.imgPic.setScaleType(ScaleType.CENTER_CROP);
		// Cover height is fixed at 200 dip instead of following the picture's ratio as pictures
		// do.
		holder.imgPic.getLayoutParams().height = Utility.dip2px(activity, 200);
		holder.imgPic.setImageBitmap(null);
		imageLoader.displayImage(MyApp.getFinalPicUrl(picUrl), holder.imgPic,
				options1, ArticleAdapter.imageLoadingListener,
				new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view,
							int current, int total) {
						if (view != null) {
							ViewGroup pnlPic = (ViewGroup) view.getParent();
							ProgressWheel progressBar = (ProgressWheel) pnlPic
									.findViewById(R.id.progressBar);
							if (progressBar != null) {
								int progress = Math
										.round(360.0f * current / total);
								progressBar.setProgress(progress);
							}
						}
					}
				});

		// The audio holder's views were cleared in getView, so the helper decides here which
		// controls to show.
		audioPlayHelper.bindView(item, audioPlayHelper.converToSimpleHolder(holder));
	}

	/**
	 * Writes the article body, or the title when the body is empty, into the TextView; a non-empty
	 * Subject is put in front as a red clickable "#Subject#" tag.
	 */
	protected void setContent(TextView labContent, final Article item) {
		String content = item.Content;
		if (content == null || content.length() <= 0) {
			content = item.Title;
		}
		if (content != null && content.length() > 0) {
			if (item.Subject != null && item.Subject.length() > 0) {
				// For Subject "abc" and content "hi" the text is "#abc#hi", and the span covers
				// indexes 0 to 5, both hash marks included.
				SpannableString ssSubject = new SpannableString("#"
						+ item.Subject + "#" + content);
				ssSubject.setSpan(subjectClick, 0, item.Subject.length() + 2,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				labContent.setText(ssSubject);
				// LinkMovementMethod is needed for the span to receive taps; it is set only on the
				// subject branch, so a recycled view may keep it.
				labContent.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				labContent.setText(content);
			}
			// The tag must be the item, because subjectClick and both listeners read it back from
			// this view.
			labContent.setTag(item);
			labContent.setClickable(true);
			labContent.setOnClickListener(this);
			labContent.setOnLongClickListener(onLongClickListener);
			labContent.setVisibility(View.VISIBLE);
		} else {
			labContent.setVisibility(View.GONE);
		}
	}

	/**
	 * Time of the last subject tap; a click or long click on the content within 100 ms after it is
	 * ignored, so one tap on the tag does not also open the comment list or a menu.
	 */
	private long subjectClickedTime = 0;

	/**
	 * Long press on the content or the body opens a menu; items with a usable picture get the
	 * picture menu (save, share, exclude) and others get the text menu (copy, share, exclude),
	 * with the larger arrays used for ticket level 20 and up.
	 */
	private OnLongClickListener onLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {

			if (v.getId() == R.id.labContent) {
				Utility.println("labContent.onClick");
				if (System.currentTimeMillis() - subjectClickedTime <= 100L) {
					return true;
				}
			}
			final Comment article = (Comment) v.getTag();
			// The picture test matches the one in bindPicItemView, so the save option is offered
			// only when a picture was shown.
			if (article != null
					&& article.Pic_2 != null
					&& article.Pic_2.Url != null
					&& article.Pic_2.Url.startsWith("http")
					&& !article.Pic_2.Url.endsWith(".bmp")) {
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(
						activity);
				int res = R.array.PicItemMenu;
				if (MyApp.getTicket() != null
						&& MyApp.getTicket().Level.intValue() >= 20) {
					res = R.array.PicItemMenu1;
				}
				dlgBuilder.setItems(res,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								// Save works only on a writable SD card and only when the image is
								// already in the image loader's disk cache; when it is not cached,
								// nothing happens and no message appears.
								case 0:
									if (FileUtils.isSDWriteable()) {
										// mkdir returns false when the folder already exists,
										// which is fine here; the message is printed only on
										// creation.
										if (new File(MyApp.APP_DIR).mkdir()) {
											System.out.println("created root dir:"
													+ MyApp.APP_DIR);
										}
										String picUrl = article.Pic_2.Url;
										if (article.Pic_2.Gif != null) {
											picUrl = article.Pic_2.Gif;
										}
										File filePath = DiskCacheUtils
												.findInCache(
														picUrl,
														ImageLoader
																.getInstance()
																.getDiskCache());
										if (filePath != null
												&& filePath.exists()) {
											try {
												// The file is named by the current time to the
												// second, for example 20240101120000.jpg, with
												// ".gif" kept only when the chosen URL ends in
												// ".gif".
												String newFilePath = MyApp.APP_DIR
														+ StringUtils
																.formatDateTime(
																		new Date(),
																		"yyyyMMddHHmmss")
														+ (picUrl
																.endsWith(".gif") ? ".gif"
																: ".jpg");
												FileUtils.copyFile(
														filePath
																.getAbsolutePath(),
														newFilePath);
												Uri localUri = Uri
														.fromFile(new File(
																newFilePath));
												// A media scan broadcast makes the copied file
												// appear in the gallery.
												Intent localIntent = new Intent(
														Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
														localUri);
												activity.sendBroadcast(localIntent);
												Utility.showToast(
														activity.getApplicationContext(),
														R.string.news_save_pic_success,
														Toast.LENGTH_SHORT);
											} catch (IOException e) {
												Utility.showToast(
														activity.getApplicationContext(),
														R.string.alert_save_fail,
														Toast.LENGTH_SHORT);
												e.printStackTrace();
											}
										}
									} else {
										Utility.showToast(
												activity.getApplicationContext(),
												R.string.alert_SDCardInvalid,
												Toast.LENGTH_SHORT);
									}
									break;
								case 1:
									openShare(article);
									break;
								// Option 2 exists in both menus; excludeRandom checks the level
								// again before it sends anything.
								case 2:
									excludeRandom(article);
									break;
								default:
									break;
								}
							}
						});
				dlgBuilder.create().show(); // 显示对话框
			} else if (article != null) {
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(
						activity);
				int res = R.array.TextItemMenu;
				if (MyApp.getTicket() != null
						&& MyApp.getTicket().Level.intValue() >= 20) {
					res = R.array.TextItemMenu1;
				}

				dlgBuilder.setItems(res,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									// The article link base comes from the online configuration
									// parameter "ArticleViewV2", with a built-in base used when
									// the parameter is empty.
									String baseUrl = MobclickAgent
											.getConfigParams(activity,
													"ArticleViewV2");
									if (baseUrl == null
											|| baseUrl.trim().length() <= 0) {
										baseUrl = "http://www.jokes-app.example/details/";
									}
									String url = baseUrl + article.ArticleId;

									ClipboardManager clipboardManager = (ClipboardManager) activity
											.getSystemService(Context.CLIPBOARD_SERVICE);
									// Copies the article content, a newline and the link built
									// from the base and ArticleId.
									clipboardManager.setText(article.Content
											+ "\n" + url);
									Utility.showToast(
											activity.getApplicationContext(),
											"已复制",
											Toast.LENGTH_SHORT);
									break;
								case 1:
									openShare(article);
									break;
								case 2:
									excludeRandom(article);
									break;
								default:
									break;
								}
							}
						});
				dlgBuilder.create().show(); // 显示对话框
			}
			return true;
		}
	};
	/**
	 * Registered by openShare and removed after each completion, so a share is counted once and
	 * only on result code 200.
	 */
	private SnsPostListener snsPostListener = new SnsPostListener() {
		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode,
				SocializeEntity entity) {

			if (eCode == 200) {
				Utility.showToast(activity,
						R.string.share_success, Toast.LENGTH_SHORT);

				// Uses the articleId field set by openShare, because the callback itself gets no
				// article.
				SubmitAction("share", articleId);
			} else {
				Utility.showToast(activity.getApplicationContext(),
						R.string.share_faild, Toast.LENGTH_SHORT);
			}
			if (mController != null) {
				mController.unregisterListener(snsPostListener);
			}
		}
	};

	/**
	 * Dispatches every row tap by view id; except for the subject span, every handler reads what
	 * it needs from the tag set during binding.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.labContent:
		case R.id.btnComment:
		case R.id.pnlBody:
			// Repeats the 100 ms check used for long clicks, because tapping the subject span also
			// clicks the content TextView.
			if (v.getId() == R.id.labContent) {
				Utility.println("labContent.onClick");
				if (System.currentTimeMillis() - subjectClickedTime <= 100L) {
					return;
				}
			}

			final Comment comment = (Comment) v.getTag();
			// Only a body tap on a picture or audio item opens a viewer: the article browser when
			// WapUrl is set, otherwise the photo browser for a non-".bmp" picture; comment-button
			// and content taps open the comment list.
			if ((comment.Pic_2 != null || comment.Audio_2 != null)
					&& v.getId() != R.id.btnComment
					&& v.getId() != R.id.labContent) {
				if (comment.WapUrl != null) {
					Intent intent = new Intent(activity,
							ArticleBrowerActivity.class);
					intent.putExtra("Article", Article.parseJson(comment.toJson()));
					activity.startActivity(intent);
				} else if (comment.Pic_2 != null
						&& comment.Pic_2.Url != null && !comment.Pic_2.Url.endsWith(".bmp")) {
					Intent intent = new Intent(activity,
							PhotoBrowerActivity.class);
					intent.putExtra("Article", Article.parseJson(comment.toJson()));
					activity.startActivity(intent);
				}
			} else {
				// The comment list receives the id, the title and the whole item as JSON;
				// CLEAR_TOP reuses an instance of the comment list that is already in the back
				// stack.
				Intent intent = new Intent(activity, CommentListActivity.class);
				intent.putExtra("ArticleId", comment.ArticleId);
				intent.putExtra("Title", comment.Title);
				intent.putExtra("Article", comment.toJson());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			}
			break;
		case R.id.btnGood:
			// Likes are sent at once and the button is disabled at once; the count and the stored
			// like state change only when the reply succeeds.
			SubmitAction("good", ((Comment) v
					.getTag()).ArticleId
			);
			v.setEnabled(false);
			break;

		case R.id.btnShare:
			final Comment article = (Comment) v
					.getTag();
			openShare(article);

			break;

		case R.id.chkFavorite:
			// Favorite toggles need a login; without one the box is unchecked again and the user
			// is sent to the main menu or to the login screen.
			if (MyApp.getTicket() != null) {
				final Comment article1 = (Comment) v.getTag();
				boolean isChecked = ((CheckBox) v).isChecked();
				if (isChecked) {
					SubmitAction("favorite",
							article1.ArticleId);
				} else {
					SubmitAction("cancel_favorite",
							article1.ArticleId);
				}
			} else {
				((CheckBox) v).setChecked(false);
				Utility.showToast(activity.getApplicationContext(),
						R.string.alert_please_login, Toast.LENGTH_SHORT);
				if (activity instanceof MainActivity) {
					((MainActivity) activity).showMenu();
				} else {
					Intent intent = new Intent(activity, LoginActivity.class);
					activity.startActivity(intent);
				}
			}
			break;

		case R.id.pnlFace:
			Comment comment1 = (Comment) v.getTag();

			// The face is copied through JSON, so changing its Url to the original-size one does
			// not change the Pic held by the item.
			Pic face = Pic.parseJson(comment1.Face.toJson());
			face.Url=CommentAdapter.parseOriginalFaceUrl(face.Url);
	
			Intent intent = new Intent(activity, FaceBrowerActivity.class);
			intent.putExtra("UserId", comment1.UserId);
			intent.putExtra("UserNick", comment1.UserNick);
			intent.putExtra("UserIcon", comment1.UserIcon);
			intent.putExtra("Pic", face);
			activity.startActivity(intent);
			break;

		case R.id.gifView:
			GifImageView img = (GifImageView) v;
			// A tap on a playing GIF stops and frees it and shows the still picture again, and
			// shows the GIF marker when the row was bound with a GIF.
			if (img.getDrawable() != null) {
				GifDrawable drawable = (GifDrawable) img.getDrawable();
				drawable.stop();
				drawable.recycle();

				img.setVisibility(View.GONE);
				ImageView imgGif = (ImageView) ((ViewGroup) v.getParent())
						.findViewById(R.id.imgGif);
				if (imgGif != null && imgGif.getTag() != null) {
					imgGif.setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.imgPic:
			// A non-null tag on the still picture means a GIF is available; it is loaded with its
			// progress shown on the row's wheel.
			final String gif = (String) v.getTag();
			if (gif != null) {
				ImageView imgGif = (ImageView) ((ViewGroup) v.getParent())
						.findViewById(R.id.imgGif);
				if (imgGif != null && imgGif.getTag() != null) {
					imgGif.setVisibility(View.GONE);
				}
				final ProgressWheel progressBar = (ProgressWheel) ((ViewGroup) v
						.getParent()).findViewById(R.id.progressBar);
				if (progressBar != null) {
					// The wheel is tagged with the URL so that progress from another load, after
					// the row was reused, is ignored.
					progressBar.setTag(gif);
					imageLoader.loadImage(gif, null, options1,
							new GifLoadingListener(gif, progressBar),
							new ImageLoadingProgressListener() {
								@Override
								public void onProgressUpdate(String imageUri,
										View view, int current, int total) {
									if (progressBar.getVisibility() == View.VISIBLE
											&& imageUri.equals(progressBar
													.getTag())) {
										int progress = Math
												.round(360.0f * current / total);
										progressBar.setProgress(progress);
									}
								}
							});
				}
			}
			break;
		case R.id.imgIcon:
			// Tapping an avatar of the listed user does nothing; any other user opens a profile,
			// and the cast fails if the tag is not an Integer.
			if (userId != ((Integer) v.getTag())) {
				Intent intent1 = new Intent(activity, UserShowActivity.class);
				intent1.putExtra("UserId", (Integer) v.getTag());
				intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent1);
			}
			break;
		case R.id.btnDelete:

			// The comment is read from the delete button's tag only after the user confirms.
			Utility.showConfirmDialog(activity,
					activity.getString(R.string.news_delete_confirm),
					new OnClickListener() {
						@Override
						public void onClick(View button) {
							Comment comment = (Comment) v
									.getTag();
							submitDelete(comment);
						}
					}, null);
			break;

		case R.id.labComment:
			Comment comment2 = (Comment) v.getTag();
			// Once any comment was posted before and nobody is logged in, replying requires a
			// login; otherwise the reply screen opens addressed to this comment's author.
			if (MyApp.getLastCommentTime() > 0 && MyApp.getTicket() == null) {
				Utility.showToast(activity.getApplicationContext(),
						R.string.alert_please_login, Toast.LENGTH_SHORT);
				Intent intent2 = new Intent(activity, LoginActivity.class);
				activity.startActivity(intent2);
			} else {
				Intent intent2 = new Intent(activity, CommentActivity.class);
				intent2.putExtra("ArticleId", comment2.ArticleId);
				intent2.putExtra("Title", comment2.Title);
				intent2.putExtra("At", comment2.UserNick);
				intent2.putExtra("AtUserId", comment2.UserId);
				intent2.putExtra("AtCommentId", comment2.CommentId);
				activity.startActivity(intent2);
				activity.overridePendingTransition(
						R.anim.umeng_socialize_slide_in_from_bottom,
						android.R.anim.fade_out);
			}
			break;
			
		case R.id.btnGoodComment:
			Comment comment3 = (Comment) v.getTag();
			// The comment count is raised on screen at once; SubmitCommentAction later sets the
			// stored state and refreshes the row.
			SubmitCommentAction("good", comment3);
			Utility.playGoodAnimaiton(activity, v);
			Button btnGoodComment = (Button) v;
			// Strips a "+" before parsing the current text; "12" becomes "13" and "+12" also
			// becomes "13".
			btnGoodComment.setText(""
					+ (Integer.parseInt(btnGoodComment.getText().toString()
							.replace("+", "")) + 1));
			v.setEnabled(false);
			break;	
		default:
			break;
		}
	}

	/**
	 * Uses the Content as the share text unless it is null or at most 5 characters long, then the
	 * Title; the picture URL is passed when there is one.
	 */
	protected void openShare(final Comment article) {
		String summary = article.Content;
		if (summary == null || summary.length() <= 5) {
			summary = article.Title;
		}
		String pic = null;
		if (article.Pic_2 != null) {
			pic = article.Pic_2.Url;
		}
		// Stored before the share opens so that snsPostListener can count the share for the right
		// article.
		articleId = article.ArticleId;
		// Registered on every call and removed when the share completes or in onDestroy.
		mController.registerListener(snsPostListener);
		
		ShareUtils.openShare(activity, summary, pic, article.ArticleId);		
	}

	/**
	 * Red, not underlined span for "#Subject#"; a tap opens the subject's article list and records
	 * the time that the content listeners check.
	 */
	private ClickableSpan subjectClick = new ClickableSpan() {
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(activity.getResources().getColor(R.color.red));
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			Utility.println("ClickableSpan.onClick");
			// The widget is the content TextView whose tag setContent set to the item.
			Article article = (Article) widget.getTag();
			Intent intent = new Intent(activity, SubjectArticleActivity.class);
			intent.putExtra("Subject", article.Subject);
			activity.startActivity(intent);
			subjectClickedTime = System.currentTimeMillis();
		}
	};
		
	/**
	 * Asks the server to exclude the article from random lists; only ticket level 20 and up may do
	 * so, and a still-running earlier request is cancelled first.
	 */
	private void excludeRandom(final Article article){
		UserInfo user = MyApp.getTicket();
		if (user!=null&&user.Level>=20) {
			if (taskExcludeRandom != null
					&& taskExcludeRandom.getStatus()
							.equals(Status.RUNNING)) {
				taskExcludeRandom.cancel(true);
	            
			}
			taskExcludeRandom = new AsyncTaskRequestAPI(
					activity.getApplicationContext());

			RequestPacket request=new RequestPacket();
			request.api = "/?json=gender/disabed_random_article";
			request.addArgument("articleId", article.ArticleId);
			request.addArgument("userId", user.UserId);
			request.addArgument("level", user.Level);
			taskExcludeRandom.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
				@Override
				public void OnPostExecute(ResponsePacket response) {
					 if (!activity.isFinishing()) {	
		                    if (response.Error != null) {
		                        Utility.showToast(activity.getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
		                    } else {
		                        // A reply text longer than 50 characters is shown as a network
		                        // error; any shorter reply counts as success.
		                        if (response.ResponseHTML.length() > 50) {
		                           Utility.showToast(activity.getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
		                        } else {
		                            Utility.showToast(activity.getApplicationContext(), R.string.alert_exclude_random_success, Toast.LENGTH_LONG);
		                        }
		                    }
		                }
				}
			});
			taskExcludeRandom.executeExt(request);		
		}else{
			Utility.showToast(activity, "权限过低", Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Posts an article action ("good", "share", "favorite" or "cancel_favorite") with the device
	 * id and, when logged in, the user id; on success it updates the item's counts, the local like
	 * or favorite state and the article database.
	 */
	private void SubmitAction(final String action, final int articleId) {
		AsyncTaskRequestAPI taskSubmitAction;
		taskSubmitAction = new AsyncTaskRequestAPI(activity.getApplicationContext());
		RequestPacket request=new RequestPacket();
        request.api = "/?json=gender/article_action_v2";
        request.addArgument("articleId", articleId);
        request.addArgument("deviceId", MyApp.getDeviceId_2());
        if (MyApp.getTicket() != null) {
            request.addArgument("userId", MyApp.getTicket().UserId);
        }
        request.addArgument("action", action);

		taskSubmitAction.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				 if (!activity.isFinishing()) {
		                if (response.Error != null) {
		                    Utility.showToast(activity.getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
		                    if ("favorite".equals(action) || "cancel_favorite".equals(action)) {
		                        // A failed favorite toggle rebinds the rows so that the check box
		                        // shows the stored state again instead of the tapped state.
		                        notifyDataSetChanged();
		                    }
		                } else if (response.ResponseHTML.length() > 50) {
		                    Utility.showToast(activity.getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
		                    if ("favorite".equals(action) || "cancel_favorite".equals(action)) {
		                        notifyDataSetChanged();
		                    }
		                } else {
		                	// Looks up the item by ArticleId among the loaded rows; the updates
		                	// below expect that a row for the article is still in the list.
		                	Comment item = findArticle(articleId);		               
		                    DBArticle db = DBHelper.getInstance().getDBArticle();
		                    // The second value of the parsed result, when above 0, is an amount
		                    // shown in a money toast.
		                    int[] result = ArticleAdapter.parseActionResult(response.ResponseHTML);
		                    if ("good".equals(action)) {
		                        item.Goods++;
		                        GoodUtils.setGood(activity, articleId);
		                        db.modify(articleId, item.Goods, null, null, null, null);
		                    }
		                    if ("share".equals(action)) {
		                        item.Shares++;
		                        db.modify(articleId, null, item.Shares, null, null, null);
		                    }
		                    if ("favorite".equals(action)) {
		                        item.Favorites++;
		                        Utility.showToast(activity.getApplicationContext(), activity.getString(R.string.news_favorite_success, item.Favorites), Toast.LENGTH_SHORT);
		                        FavoriteUtils.setArticleFavorite(activity, articleId);
		                        db.modify(articleId, null, null, null, null, item.Favorites);
		                    }
		                    if ("cancel_favorite".equals(action)) {
		                        item.Favorites--;
		                        FavoriteUtils.removeArticleFavorite(activity, articleId);
		                        db.modify(articleId, null, null, null, null, item.Favorites);
		                    }
		                    if (result != null && result.length > 1 && result[1] > 0) {
		                        Utility.showToastMoney(activity, result[1]);
		                    }
		                    // Repaints only the visible row that matches the item; rows off screen
		                    // get the new counts on their next getView.
		                    refreshItemView(item);
		                }
		            }
			}
		});
		taskSubmitAction.executeExt(request);
	}

	/**
	 * Posts a comment action; on success, or on an error with code 501, a "good" stores the offset
	 * like key, adds one to CommentGoods and repaints the row.
	 */
	private void SubmitCommentAction(final String action, final Comment comment) {
		AsyncTaskRequestAPI taskSubmitAction;
		taskSubmitAction = new AsyncTaskRequestAPI(activity.getApplicationContext());
		RequestPacket request=new RequestPacket();
        request.api = "/?json=gender/comment_action";
        request.addArgument("articleId", comment.ArticleId);
        request.addArgument("commentId", comment.CommentId);
        request.addArgument("deviceId", MyApp.getDeviceId_2());
        if (MyApp.getTicket() != null) {
            request.addArgument("userId", MyApp.getTicket().UserId);
        }
        request.addArgument("action", action);
		taskSubmitAction.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (!activity.isFinishing()) {		
		              if (response.Error != null) {
		                  Utility.showToast(activity.getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
		              } else {
		                  if (response.ResponseHTML.length() > 50) {
		                      Utility.showToast(activity.getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
		                      return;
		                  }
		                  ArticleAdapter.parseActionResult(response.ResponseHTML);
		              }
		              // An error with code 501 still marks the comment liked; a reply over 50
		              // characters has already returned above without marking it.
		              if (response.Error == null || response.Error.Code == 501) {
		                  if ("good".equals(action)) {
		                      // Uses the same key as getView: 1000000000 plus CommentId.
		                      GoodUtils.setGood(activity, 1 * 1000000000 + comment.CommentId);
		                      comment.CommentGoods++;
		                      refreshItemView(comment);
		                  }
		              }
		          }
			}
		});
		taskSubmitAction.executeExt(request);
	}

	/**
	 * Deletes a comment by id for the logged-in user, whose ticket must exist; any delete still
	 * running is cancelled first.
	 */
	private void submitDelete(final Comment comment) {
		if (taskSubmitAction != null
				&& taskSubmitAction.getStatus().equals(Status.RUNNING)) {
			taskSubmitAction.cancel(true);
		}

		// OnStart runs before the request and OnFinish after any reply; OnSuccess only runs when
		// there is no error and the reply is 50 characters or less.
		if (onCommentDelete != null) {
			onCommentDelete.OnStart(comment);
		}

		taskSubmitAction = new AsyncTaskRequestAPI(activity.getApplicationContext());
		RequestPacket request=new RequestPacket();
        request.api = "/?json=gender/delete_comment";
        request.addArgument("commentId", comment.CommentId);
        request.addArgument("userId", MyApp.getTicket().UserId);

		taskSubmitAction.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				if (!activity.isFinishing()) {		
	                if (onCommentDelete != null) {
						onCommentDelete.OnFinish(comment);
					}
	                if (response.Error != null) {
	                    Utility.showToast(activity.getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
	                } else {
	                    if (response.ResponseHTML.length() > 50) {
	                        Utility.showToast(activity.getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
	                    } else {
	                        if (onCommentDelete != null) {
	    						onCommentDelete.OnSuccess(comment);
	    					}
	                    }
	                }
	            }
			}
		});
		taskSubmitAction.executeExt(request);
	}

	/**
	 * Returns the first loaded comment with that ArticleId, or null; several comments on one
	 * article share an ArticleId.
	 */
	private Comment findArticle(int articleId){
		for(int i=0;i<getCount();i++){	
			if (getItem(i).ArticleId!=null && getItem(i).ArticleId.intValue()==articleId) {
				return getItem(i);
			}
		}
		return null;
	}

	/**
	 * Finds the on-screen row whose comment button tag has the same CommentId and rewrites its
	 * counters and enabled states; the row must have all these buttons.
	 */
	private void refreshItemView(Comment item){
		for (int i = 0; i < parentView.getChildCount(); i++) {
			View view = parentView.getChildAt(i);			
			Button btnComment = (Button) view.findViewById(R.id.btnComment);				
			if (btnComment != null) {
				Comment tag = (Comment) btnComment.getTag();
				if (item.CommentId.equals(tag.CommentId)) {
					Button  btnGood = (Button)view.findViewById(R.id.btnGood);
					CheckBox chkFavorite= (CheckBox)view.findViewById(R.id.chkFavorite);					
					Button btnShare= (Button)view.findViewById(R.id.btnShare);
					Button btnGoodComment= (Button)view.findViewById(R.id.btnGoodComment);
					
					btnComment.setText(item.Comments.toString());					
					btnGood.setText(item.Goods.toString());
					btnGood.setEnabled(!GoodUtils.isGood(item.ArticleId));
					btnShare.setText(item.Shares.toString());
					chkFavorite.setText(item.Favorites.toString());
					chkFavorite.setChecked(FavoriteUtils.isArticleFavorite(item.ArticleId));
					btnGoodComment
							.setText("" + item.CommentGoods.toString());
					// Re-reads the stored like with the offset key, so a like that succeeded stays
					// disabled.
					btnGoodComment.setEnabled(!GoodUtils.isGood(1 * 1000000000
							+ item.CommentId.intValue()));
					break;
				}
			}
		}
	}
	
	/**
	 * Lets the host screen stop playback, for example when it goes to the background.
	 */
	public void stopAudio() {
		if (audioPlayHelper != null) {
			audioPlayHelper.stopAudio();
		}
	}
	
	/**
	 * The host should call this when it is destroyed: it removes the share listener, frees the
	 * audio helper and cancels the delete and exclude tasks that are running.
	 */
	public void onDestroy() {
		if (mController != null) {
			mController.unregisterListener(snsPostListener);
		}
		if (audioPlayHelper != null) {
			audioPlayHelper.onDestroy();
		}
		if (taskSubmitAction != null
				&& taskSubmitAction.getStatus().equals(Status.RUNNING)) {
			taskSubmitAction.cancel(true);
		}
		if (taskExcludeRandom != null
				&& taskExcludeRandom.getStatus().equals(Status.RUNNING)) {
			taskExcludeRandom.cancel(true);
		}
	}
	/**
	 * Callbacks around a delete, called in the order OnStart, OnFinish, then OnSuccess when the
	 * server accepts it.
	 */
	public interface OnCommentDelete {
		public void OnFinish(Comment comment);

		public void OnStart(Comment comment);

		public void OnSuccess(Comment comment);
	}
}
