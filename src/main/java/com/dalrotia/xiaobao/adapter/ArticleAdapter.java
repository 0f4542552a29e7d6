/*
 * Binds a list of Article objects to rows of four view types (post, ad, WX follow, subject
 * recommendation) chosen from the IsAd, IsWX and IsSubjectRecommend flags. Post rows share one
 * full holder with both picture and voice parts: getView resets it, then binds the voice part
 * through AudioPlayHelper or the picture part through the image loader. Static helpers supply the
 * level and VIP badges to other screens. Each row view carries in its tag the Article, Subject,
 * user id or GIF URL it stands for; onClick reads that tag and either opens a screen or sends an
 * action through SubmitAction. An action's reply updates the Article in the list, the local like
 * and favourite records and the article database, then redraws the visible row found among the
 * parent's children. The host must call onDestroy so the share listener and the audio helper are
 * released.
 */
package com.dalrotia.xiaobao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.qq.e.gdtnativead.GDTNativeAdDataRef;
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
import com.dalrotia.xiaobao.LoginActivity;
import com.dalrotia.xiaobao.MainActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.PhotoBrowerActivity;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.SubjectArticleActivity;
import com.dalrotia.xiaobao.UserShowActivity;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.Level;
import com.dalrotia.xiaobao.entity.Subject;
import com.dalrotia.xiaobao.entity.VipLevel;
import com.dalrotia.xiaobao.sqlite.DBArticle;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.FavoriteUtils;
import com.dalrotia.xiaobao.util.GoodUtils;
import com.dalrotia.xiaobao.util.ShareUtils;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;
import com.dalrotia.xiaobao.view.GifLoadingListener;
import com.dalrotia.xiaobao.view.ProgressWheel;

import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Post list adapter: the base of the text, picture, audio, own-post and audit adapters, and used
 * as is for the mixed lists (hot, essence, subject, favourites, nearby). Rows are built from
 * list_item; ad, WX and subject-recommend rows are the inserted pseudo articles. One instance is
 * the click listener of every row view and dispatches on the view id.
 */
public class ArticleAdapter extends BaseAdapter implements OnClickListener {

	/**
	 * Called from SubmitAction after a successful cancel_favorite, with the article whose
	 * Favorites count was already lowered; it is only called when the article is still in the
	 * list.
	 */
	public interface OnArticleAction {
		void onCancelFavoriteSuccess(Article article);
	}

	/**
	 * Request code for CommentActivity; the result goes to the host activity's onActivityResult,
	 * not to this adapter.
	 */
	private static final int REQ_CODE_COMMENT = 101;

	/**
	 * Level icons in level order; the index is Level.getLevelPosition of the value passed to
	 * setLevel.
	 */
	private static final int[] LEVEL_ICONS = new int[] { R.drawable.icon_level_1, R.drawable.icon_level_2,
			R.drawable.icon_level_3, R.drawable.icon_level_4, R.drawable.icon_level_5, R.drawable.icon_level_6,
			R.drawable.icon_level_7, R.drawable.icon_level_8, R.drawable.icon_level_9, R.drawable.icon_level_10,
			R.drawable.icon_level_11 };

	/**
	 * Shows the ProgressWheel (id progressBar) next to the loading picture while it loads.
	 */
	public static ImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {
		// Resets the wheel, whose range is 0 to 360 as progressListener computes it.
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			ProgressWheel progressBar = findProgressBar(view);
			if (progressBar != null) {
				progressBar.setProgress(0);
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			hideProgressBar(view);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			hideProgressBar(view);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			hideProgressBar(view);
		}
	};

	protected Activity activity;
	protected List<Article> list;
	protected LayoutInflater inflater;
	/**
	 * The last parent passed to getView; refreshItemView walks its children to find a row after an
	 * action reply.
	 */
	protected ViewGroup parentView;
	protected AudioPlayHelper audioPlayHelper;
	/**
	 * The article of the pending share, written by openShare and read by snsPostListener. A second
	 * share started before the first completes overwrites it.
	 */
	protected int articleId;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected UMSocialService mController;

	private DisplayImageOptions options;
	/**
	 * The width a picture is drawn at, used to derive each picture's height from its aspect ratio.
	 */
	private int imgWidth = 0;
	private int fontSize = 18;
	/**
	 * Set by the nearby list. Article carries no city or distance, so pnlLocation stays hidden.
	 */
	private boolean showDistance = false;
	private OnArticleAction onArticleAction;

	/**
	 * Time of the last tap on a "#Subject#" span; the TextView's own click for the same touch is
	 * ignored within 100 ms of it.
	 */
	private long subjectClickedTime = 0;

	public ArticleAdapter(Activity activity, List<Article> list) {
		this(activity, list, false);
	}

	public ArticleAdapter(Activity activity, List<Article> list, boolean showDistance) {
		super();
		this.activity = activity;
		this.list = list;
		this.showDistance = showDistance;
		this.inflater = activity.getLayoutInflater();

		// list_item has 10dp padding on each side.
		imgWidth = activity.getWindowManager().getDefaultDisplay().getWidth() - Utility.dip2px(activity, 2 * 10);
		// Pictures are cached in memory and on disk at full size, with no downscaling. The view is
		// not reset before loading, so the bind methods clear the image themselves.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).imageScaleType(ImageScaleType.NONE).considerExifParams(false)
				.resetViewBeforeLoading(false).build();

		mController = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		// One audio helper per adapter keeps the playback state for every row of this list.
		audioPlayHelper = new AudioPlayHelper(activity);
	}

	public void setOnArticleAction(OnArticleAction onArticleAction) {
		this.onArticleAction = onArticleAction;
	}

	public void setFontSize(int size) {
		this.fontSize = size;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Article getItem(int position) {
		// Positions past the end give null; findArticle only asks for positions below getCount.
		return position < list.size() ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 0 post, 1 ad, 2 WX, 3 subject recommendation; getView checks the flags in the same order.
	 */
	@Override
	public int getItemViewType(int position) {
		Article article = getItem(position);
		// The flags are checked in order: an article with both IsAd and IsWX set is type 1, an ad.
		return article.IsAd ? 1 : (article.IsWX ? 2 : (article.IsSubjectRecommend ? 3 : 0));
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Kept for refreshItemView and for the audio helper, which works on the same list view.
		parentView = parent;
		audioPlayHelper.setParentView(parent);
		Article article = list.get(position);

		View view = convertView;
		// A non-null convertView is reused as is. The ListView returns only views of the same item
		// view type, so its tag matches the holder cast below.
		if (view == null) {
			if (article.IsAd) {
				view = buildAdItemHolder();
			} else if (article.IsWX) {
				view = buildWXAttentionHolder();
			} else if (article.IsSubjectRecommend) {
				view = buildSubjectRecommendHolder();
			} else {
				view = buildFullItemHolder();
			}
		}

		if (article.IsAd) {
			bindAdView((AdItemHolder) view.getTag(), article, position, view);
		} else if (article.IsWX) {
			bindWXAttentionView(article, (WXAttentionHolder) view.getTag());
		} else if (article.IsSubjectRecommend) {
			bindSubjectRecommendView(article, (SubjectRecommendHolder) view.getTag());
		} else {
			FullItemHolder holder = (FullItemHolder) view.getTag();
			// A recycled row may have shown a picture, a GIF or a voice post before.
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

			// Audio_2 marks a voice post. The picture path binds the base views itself because the
			// full holder has imgIcon set.
			if (article.Audio_2 != null) {
				bindBaseItemView(article, holder);
				// The converted holder has no base views, so the base bind must run first, just
				// above.
				bindAudioItemView(article, convertToAudioItemHolder(holder));
			} else {
				bindPicItemView(article, holder);
			}
		}
		return view;
	}

	// ---------------------------------------------------------------- building rows

	/**
	 * list_item with its action bar shown and the "comments" caption (used by the post header of
	 * the comment screen) hidden.
	 */
	private View inflateArticleItem() {
		View view = inflater.inflate(R.layout.list_item, null);
		view.findViewById(R.id.pnlButtomBar).setVisibility(View.VISIBLE);
		view.findViewById(R.id.pnlBottomBar).setVisibility(View.GONE);
		return view;
	}

	/**
	 * Finds the base row views and makes this adapter their click listener. Views a layout does
	 * not have stay null.
	 */
	protected void buildBaseItemHolder(View view, TextItemHolder holder) {
		holder.pnlBody = (RelativeLayout) view.findViewById(R.id.pnlBody);
		holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
		holder.labLevel = (ImageView) view.findViewById(R.id.labLevel);
		holder.labName = (TextView) view.findViewById(R.id.labName);
		holder.labCity = (TextView) view.findViewById(R.id.labCity);
		holder.labDistance = (TextView) view.findViewById(R.id.labDistance);
		holder.imgVipLevel = (ImageView) view.findViewById(R.id.imgVipLevel);
		holder.imgVipLevelYear = (ImageView) view.findViewById(R.id.imgVipLevelYear);
		holder.labDate = (TextView) view.findViewById(R.id.labDate);
		holder.labContent = (TextView) view.findViewById(R.id.labContent);
		holder.pnlLocation = (LinearLayout) view.findViewById(R.id.pnlLocation);
		holder.chkFavorite = (CheckBox) view.findViewById(R.id.chkFavorite);
		holder.btnShare = (Button) view.findViewById(R.id.btnShare);
		holder.btnDelete = (Button) view.findViewById(R.id.btnDelete);
		holder.btnComment = (Button) view.findViewById(R.id.btnComment);
		holder.btnMessage = (LinearLayout) view.findViewById(R.id.btnMessage);
		holder.btnGood = (Button) view.findViewById(R.id.btnGood);

		View[] clickables = new View[] { holder.pnlBody, holder.imgIcon, holder.labContent, holder.chkFavorite,
				holder.btnShare, holder.btnDelete, holder.btnComment, holder.btnGood };
		for (View v : clickables) {
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
	}

	private void buildPicViews(View view, PicItemHolder holder) {
		holder.pnlPic = (RelativeLayout) view.findViewById(R.id.pnlPic);
		holder.imgPic = (ImageView) view.findViewById(R.id.imgPic);
		holder.imgGif = (ImageView) view.findViewById(R.id.imgGif);
		holder.gifView = (GifImageView) view.findViewById(R.id.gifView);
		holder.labLengthy = (TextView) view.findViewById(R.id.labLengthy);
		// Picture taps go through onClick, which opens the photo or plays a GIF.
		holder.imgPic.setOnClickListener(this);
		holder.gifView.setOnClickListener(this);
	}

	protected View buildTextItemHolder() {
		View view = inflateArticleItem();
		TextItemHolder holder = new TextItemHolder();
		buildBaseItemHolder(view, holder);
		view.setTag(holder);
		return view;
	}

	protected View buildPicItemHolder() {
		View view = inflateArticleItem();
		PicItemHolder holder = new PicItemHolder();
		buildBaseItemHolder(view, holder);
		buildPicViews(view, holder);
		view.setTag(holder);
		return view;
	}

	protected View buildAudioItemHolder() {
		View view = inflateArticleItem();
		AudioItemHolder holder = new AudioItemHolder();
		buildBaseItemHolder(view, holder);
		// Audio rows find only pnlPic and imgPic, with no GIF views; bindAudioItemView touches
		// nothing else of the picture part.
		holder.pnlPic = (RelativeLayout) view.findViewById(R.id.pnlPic);
		holder.imgPic = (ImageView) view.findViewById(R.id.imgPic);
		holder.audioHolder = new AudioSimpleHolder();
		audioPlayHelper.buildAudioSimpleHolder(view, holder.audioHolder);
		view.setTag(holder);
		return view;
	}

	/**
	 * The row of the mixed lists: picture and voice parts both present, shown by the post kind.
	 */
	private View buildFullItemHolder() {
		View view = inflateArticleItem();
		FullItemHolder holder = new FullItemHolder();
		buildBaseItemHolder(view, holder);
		buildPicViews(view, holder);
		holder.audioHolder = new AudioSimpleHolder();
		audioPlayHelper.buildAudioSimpleHolder(view, holder.audioHolder);
		view.setTag(holder);
		return view;
	}

	protected View buildAdItemHolder() {
		View view = inflater.inflate(R.layout.list_item_ad, null);
		AdItemHolder holder = new AdItemHolder();
		holder.pnlAdBody = (LinearLayout) view.findViewById(R.id.pnlAdBody);
		holder.labAdName = (TextView) view.findViewById(R.id.labAdName);
		holder.imgAdIcon = (ImageView) view.findViewById(R.id.imgAdIcon);
		holder.imgAdPic = (ImageView) view.findViewById(R.id.imgAdPic);
		holder.labAdDate = (TextView) view.findViewById(R.id.labAdDate);
		holder.labAdContent = (TextView) view.findViewById(R.id.labAdContent);
		holder.btnDownload = (Button) view.findViewById(R.id.btnDownload);
		view.setTag(holder);
		return view;
	}

	protected View buildWXAttentionHolder() {
		View view = inflater.inflate(R.layout.list_item_wx_attention, null);
		WXAttentionHolder holder = new WXAttentionHolder();
		holder.btn_attention = (Button) view.findViewById(R.id.btn_attention);
		holder.btn_attention.setOnClickListener(this);
		view.setTag(holder);
		return view;
	}

	protected View buildSubjectRecommendHolder() {
		View view = inflater.inflate(R.layout.list_item_subject_recommend, null);
		SubjectRecommendHolder holder = new SubjectRecommendHolder();
		holder.pnlBottomBlock = (LinearLayout) view.findViewById(R.id.pnlBottomBlock);
		holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
		holder.labName = (TextView) view.findViewById(R.id.labName);
		holder.labStateOpen = (TextView) view.findViewById(R.id.labStateOpen);
		holder.labLevel = (ImageView) view.findViewById(R.id.labLevel);
		holder.joinNow = (Button) view.findViewById(R.id.joinNow);
		holder.pnlBottomBlock.setOnClickListener(this);
		holder.joinNow.setOnClickListener(this);
		view.setTag(holder);
		return view;
	}

	/**
	 * Only the picture and audio references are copied; the base fields stay null, which makes
	 * bindAudioItemView skip its own base bind.
	 */
	private AudioItemHolder convertToAudioItemHolder(FullItemHolder holder) {
		AudioItemHolder newHolder = new AudioItemHolder();
		newHolder.pnlPic = holder.pnlPic;
		newHolder.imgPic = holder.imgPic;
		newHolder.audioHolder = holder.audioHolder;
		return newHolder;
	}

	// ---------------------------------------------------------------- binding rows

	protected void bindBaseItemView(Article item, TextItemHolder holder) {
		if (item.UserIcon != null && item.UserIcon.startsWith("http") && !item.UserIcon.endsWith(".bmp")) {
			// Cleared first so a recycled row does not show the previous user's icon while the new
			// one loads.
			holder.imgIcon.setImageBitmap(null);
			imageLoader.displayImage(item.UserIcon, holder.imgIcon, MyApp.userIconOptions, MyApp.imageLoadingListener);
		} else {
			holder.imgIcon.setImageResource(R.drawable.icon_user_default);
		}
		// The user id in the tag is what onClick opens a profile with.
		holder.imgIcon.setTag(item.UserId);

		if (item.UserNick != null) {
			holder.labName.setText(item.UserNick);
		} else {
			// Anonymous posts are named with a string formatted with the ArticleId.
			holder.labName.setText(activity.getString(R.string.news_comment_anonymity, item.ArticleId));
		}

		// A VIP name is red. IsVip 2 also shows the yearly badge.
		if (item.IsVip != null && item.IsVip != 0) {
			setVipLevel(holder.imgVipLevel, item.VipPoint, item.IsVip);
			holder.imgVipLevel.setVisibility(View.VISIBLE);
			holder.labName.setTextColor(Color.RED);
			if (item.IsVip == 2) {
				holder.imgVipLevelYear.setVisibility(View.VISIBLE);
				holder.imgVipLevelYear.setImageResource(R.drawable.icon_vip_year);
			} else {
				holder.imgVipLevelYear.setVisibility(View.GONE);
			}
		} else {
			holder.imgVipLevel.setVisibility(View.GONE);
			holder.imgVipLevelYear.setVisibility(View.GONE);
			// A non-VIP name takes a half-transparent white at night and the secondary colour by
			// day.
			if (MyApp.isNightMode()) {
				holder.labName.setTextColor(Color.argb(128, 255, 255, 255));
			} else {
				holder.labName.setTextColor(activity.getResources().getColor(R.color.second_color));
			}
		}

		// A null or non-positive UserId hides the level icon.
		if (item.UserId != null && item.UserId.intValue() > 0) {
			setLevel(holder.labLevel, item.UserLevel, item.UserId);
		} else {
			holder.labLevel.setVisibility(View.GONE);
		}

		// The server's ready-made PubtimeText wins; otherwise Pubtime is formatted; with neither,
		// the date is blank.
		if (item.PubtimeText != null) {
			holder.labDate.setText(item.PubtimeText);
		} else if (item.Pubtime != null) {
			holder.labDate.setText(StringUtils.formatDateTime(item.Pubtime, "yyyy-MM-dd HH:mm"));
		} else {
			holder.labDate.setText(null);
		}
		if (holder.pnlLocation != null) {
			holder.pnlLocation.setVisibility(View.GONE);
		}

		setContent(holder.labContent, item);
		holder.labContent.setTextSize(fontSize);

		// The Article tags here are what onClick reads for row, comment, like, share and favourite
		// taps.
		holder.pnlBody.setTag(item);
		if (holder.btnDelete != null) {
			holder.btnDelete.setTag(item);
		}
		if (holder.btnMessage != null) {
			holder.btnMessage.setVisibility(View.GONE);
		}

		// chkFavorite marks a layout that has the action bar.
		if (holder.chkFavorite != null) {
			// Comments, Goods, Shares and Favorites must be non-null, since toString is called on
			// each.
			holder.btnComment.setText(item.Comments.toString());
			holder.btnComment.setTag(item);
			holder.btnGood.setText(item.Goods.toString());
			holder.btnGood.setTag(item);
			// The like button stays disabled for an article already liked on this device.
			holder.btnGood.setEnabled(!GoodUtils.isGood(item.ArticleId.intValue()));
			holder.btnShare.setText(item.Shares.toString());
			holder.btnShare.setTag(item);
			holder.chkFavorite.setText(item.Favorites.toString());
			holder.chkFavorite.setChecked(FavoriteUtils.isArticleFavorite(item.ArticleId));
			holder.chkFavorite.setTag(item);
		}
	}

	protected void bindPicItemView(Article item, PicItemHolder holder) {
		// Rows built by buildTextItemHolder-style holders have imgIcon set, so the base views are
		// bound here too; holders without it bind only the picture.
		if (holder.imgIcon != null) {
			bindBaseItemView(item, holder);
		}

		if (item.Pic_2 != null && item.Pic_2.Url != null && item.Pic_2.Url.startsWith("http")
				&& !item.Pic_2.Url.endsWith(".bmp")) {
			// Clickable again because a recycled voice row may have left the picture untagged.
			holder.pnlPic.setVisibility(View.VISIBLE);
			holder.imgPic.setTag(item);
			holder.imgPic.setClickable(true);
			holder.imgPic.setOnClickListener(this);
			// A GIF is not played on bind: the still picture shows with the GIF badge, and a tap
			// on the picture fetches and plays the GIF in gifView.
			if (item.Pic_2.Gif != null && item.Pic_2.Gif.startsWith("http")) {
				holder.imgGif.setVisibility(View.VISIBLE);
				holder.imgGif.setTag(item.Pic_2.Gif);
				holder.gifView.setClickable(true);
				holder.gifView.setOnClickListener(this);
				holder.gifView.setTag(item.Pic_2.Gif);
			} else {
				holder.imgGif.setVisibility(View.GONE);
				holder.imgGif.setTag(null);
				holder.gifView.setTag(null);
			}

			// Without a usable width the picture gets 200 dp. With imgWidth 1020 and a 600 by 400
			// picture, the height is 1020 × 400 / 600 = 680 px; computing in float keeps the
			// fraction until the final cast, and Width > 0 avoids dividing by zero.
			int height = Utility.dip2px(activity, 200);
			if (item.Pic_2.Width != null && item.Pic_2.Width > 0 && item.Pic_2.Height != null) {
				height = (int) ((float) imgWidth * item.Pic_2.Height.intValue() / item.Pic_2.Width.intValue());
			}
			holder.gifView.getLayoutParams().height = height;
			holder.gifView.setVisibility(View.GONE);
			// A GIF still playing from an earlier bind of this row is stopped and its memory
			// freed.
			if (holder.gifView.getDrawable() instanceof GifDrawable) {
				GifDrawable drawable = (GifDrawable) holder.gifView.getDrawable();
				drawable.stop();
				drawable.recycle();
				holder.gifView.setImageDrawable(null);
			}
			// FIT_XY stretches the bitmap to imgWidth by the computed height, so the aspect ratio
			// comes from the height above.
			holder.imgPic.setScaleType(ScaleType.FIT_XY);
			holder.imgPic.getLayoutParams().height = height;
			holder.imgPic.setImageBitmap(null);
			imageLoader.displayImage(MyApp.getFinalPicUrl(item.Pic_2.Url), holder.imgPic, options,
					imageLoadingListener, progressListener);
		} else {
			holder.pnlPic.setVisibility(View.GONE);
		}

		if (holder.labLengthy != null) {
			// A post with a WapUrl shows the "long picture" label with its PicCount.
			if (item.WapUrl != null) {
				holder.labLengthy.setVisibility(View.VISIBLE);
				holder.labLengthy.setText(activity.getString(R.string.news_pic_lengthy, item.PicCount));
			} else {
				holder.labLengthy.setVisibility(View.GONE);
			}
		}
	}

	protected void bindAudioItemView(Article item, AudioItemHolder holder) {
		if (holder.imgIcon != null) {
			bindBaseItemView(item, holder);
		}

		holder.pnlPic.setVisibility(View.VISIBLE);
		// Without its own http picture that is not a ".bmp", a voice post uses the helper's
		// default cover.
		String picUrl = audioPlayHelper.audioDefaultPic;
		if (item.Pic_2 != null && item.Pic_2.Url != null && item.Pic_2.Url.startsWith("http")
				&& !item.Pic_2.Url.endsWith(".bmp")) {
			picUrl = item.Pic_2.Url;
		}
		// The cover of a voice post opens nothing; the play controls sit on it.
		holder.imgPic.setTag(null);
		holder.imgPic.setScaleType(ScaleType.CENTER_CROP);
		// Covers always get a fixed 200 dp height, cropped to fill.
		holder.imgPic.getLayoutParams().height = Utility.dip2px(activity, 200);
		holder.imgPic.setImageBitmap(null);
		imageLoader.displayImage(MyApp.getFinalPicUrl(picUrl), holder.imgPic, options, imageLoadingListener,
				progressListener);

		audioPlayHelper.bindView(item, audioPlayHelper.converToSimpleHolder(holder));
	}

	/**
	 * Ad rows are the articles MyApp.interCutAd inserts, titled after a native ad; the ad is told
	 * it was shown.
	 */
	protected void bindAdView(AdItemHolder holder, Article article, int position, View view) {
		holder.labAdName.setText(article.Title);
		if (holder.labAdDate != null) {
			holder.labAdDate.setText(article.PubtimeText);
		}
		if (article.Content != null && article.Content.length() > 0) {
			holder.labAdContent.setText(article.Content);
			holder.labAdContent.setVisibility(View.VISIBLE);
		} else {
			holder.labAdContent.setVisibility(View.GONE);
		}
		// The native ad data has no picture or download link.
		((View) holder.imgAdPic.getParent()).setVisibility(View.GONE);
		holder.btnDownload.setVisibility(View.GONE);

		// The first native ad whose title equals the row title is reported as shown; the title is
		// the only link between the row and the ad.
		if (MyApp.gdtNativeAds != null) {
			for (GDTNativeAdDataRef ad : MyApp.gdtNativeAds) {
				if (ad.getTitle() != null && ad.getTitle().equals(article.Title)) {
					ad.onExposured(view);
					break;
				}
			}
		}
	}

	protected void bindWXAttentionView(Article article, WXAttentionHolder holder) {
		holder.btn_attention.setTag(article);
	}

	/**
	 * Shows the subject named in article.Subject as stored by the subject lists.
	 */
	protected void bindSubjectRecommendView(Article article, SubjectRecommendHolder holder) {
		Subject subject = DBHelper.getInstance().getDBSubject().getSubject(article.Subject);
		// A subject not in the local table still shows its name; intro, members and icon come from
		// the empty Subject.
		if (subject == null) {
			subject = new Subject();
			subject.Name = article.Subject;
		}
		holder.labName.setText(subject.Name);
		if (subject.Intro != null && subject.Intro.length() > 0) {
			holder.labStateOpen.setText(subject.Intro);
		} else {
			holder.labStateOpen.setText(activity.getString(R.string.subject_members, subject.Members));
		}
		// Cleared so a recycled row does not keep the previous subject's icon.
		holder.imgIcon.setImageDrawable(null);
		if (subject.Icon != null && subject.Icon.startsWith("http")) {
			imageLoader.displayImage(MyApp.getFinalPicUrl(subject.Icon), holder.imgIcon, options);
		}
		// Both tap targets carry the Subject, which onClick reads to open the subject page.
		holder.pnlBottomBlock.setTag(subject);
		holder.joinNow.setTag(subject);
	}

	/**
	 * Shows Content, or Title when Content is empty, with a clickable "#Subject#" in front.
	 */
	protected void setContent(TextView labContent, Article item) {
		String content = item.Content;
		if (content == null || content.length() <= 0) {
			content = item.Title;
		}
		if (content != null && content.length() > 0) {
			if (item.Subject != null && item.Subject.length() > 0) {
				SpannableString ssSubject = new SpannableString("#" + item.Subject + "#" + content);
				// For Subject "abc" the text is "#abc#" plus the content, and the span covers 0 to
				// 5, the length plus the two '#'.
				ssSubject.setSpan(subjectClick, 0, item.Subject.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				labContent.setText(ssSubject);
				// Without LinkMovementMethod the ClickableSpan would never receive taps.
				labContent.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				labContent.setText(content);
			}
			// subjectClick and onClick both read the Article from this tag.
			labContent.setTag(item);
			labContent.setVisibility(View.VISIBLE);
		} else {
			labContent.setText(null);
			labContent.setTag(item);
			labContent.setVisibility(View.GONE);
		}
	}

	private ImageLoadingProgressListener progressListener = new ImageLoadingProgressListener() {
		@Override
		public void onProgressUpdate(String imageUri, View view, int current, int total) {
			ProgressWheel progressBar = findProgressBar(view);
			if (progressBar != null && total > 0) {
				// For 512 of 1024 bytes the wheel gets Math.round(360 × 0.5) = 180.
				progressBar.setProgress(Math.round(360.0f * current / total));
			}
		}
	};

	private static ProgressWheel findProgressBar(View view) {
		if (view != null && view.getParent() instanceof ViewGroup) {
			// The wheel is looked up among the image's siblings, in the same parent.
			return (ProgressWheel) ((ViewGroup) view.getParent()).findViewById(R.id.progressBar);
		}
		return null;
	}

	private static void hideProgressBar(View view) {
		ProgressWheel progressBar = findProgressBar(view);
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	private ClickableSpan subjectClick = new ClickableSpan() {
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(activity.getResources().getColor(R.color.red));
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			// The Article comes from the tag setContent placed on the TextView.
			Article article = (Article) widget.getTag();
			Intent intent = new Intent(activity, SubjectArticleActivity.class);
			intent.putExtra("Subject", article.Subject);
			activity.startActivity(intent);
			// The time lets onClick drop the TextView click that the same touch produces.
			subjectClickedTime = System.currentTimeMillis();
		}
	};

	// ---------------------------------------------------------------- level and VIP badges

	/**
	 * The level icon of a user: the official accounts get their own icon, everyone else the icon
	 * of Level.getLevelPosition(level).
	 */
	public static void setLevel(ImageView view, Integer level, Integer userId) {
		if (view == null) {
			return;
		}
		view.setVisibility(View.VISIBLE);
		// The list is searched for ",<id>,", so id 12 does not match inside ",123,".
		if (userId != null && MyApp.getGuanFangHaos().indexOf("," + userId + ",") >= 0) {
			view.setImageResource(R.drawable.icon_lvgf);
		} else {
			// A null level counts as 0.
			view.setImageResource(LEVEL_ICONS[Level.getLevelPosition(level == null ? 0 : level.intValue())]);
		}
	}

	/**
	 * The VIP icon of the VIP points, in colour for a member and grey for a former one.
	 */
	public static void setVipLevel(ImageView view, Integer vipPoint, Integer isVip) {
		if (view == null) {
			return;
		}
		int point = vipPoint == null ? 0 : vipPoint.intValue();
		// Any non-zero isVip picks the member icon; null or 0 picks the non-member icon for the
		// same points.
		if (isVip != null && isVip.intValue() != 0) {
			view.setImageResource(VipLevel.getVipIcon(point));
		} else {
			view.setImageResource(VipLevel.getNoneVipIcon(point));
		}
	}

	/**
	 * Splits an action reply "1,<gold reward>" into its numbers; null when it does not parse.
	 */
	public static int[] parseActionResult(String html) {
		if (html == null || html.trim().length() <= 0) {
			return null;
		}
		// "1,50" gives {1, 50}; "1" gives {1}; "ok" or "1,x" gives null.
		String[] parts = html.trim().split(",");
		int[] result = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				result[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return result;
	}

	// ---------------------------------------------------------------- row actions

	private SnsPostListener snsPostListener = new SnsPostListener() {
		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
			// 200 is the share SDK's success code; articleId was stored by openShare.
			if (eCode == 200) {
				Utility.showToast(activity, R.string.share_success, Toast.LENGTH_SHORT);
				SubmitAction("share", articleId);
			} else {
				Utility.showToast(activity.getApplicationContext(), R.string.share_faild, Toast.LENGTH_SHORT);
			}
			// Unregistered after every result, since openShare registers it again for each share.
			if (mController != null) {
				mController.unregisterListener(snsPostListener);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.labContent:
		case R.id.pnlBody: {
			// Skip the row click that comes with a tap on the subject span.
			if (v.getId() == R.id.labContent && System.currentTimeMillis() - subjectClickedTime <= 100L) {
				return;
			}
			Article article = (Article) v.getTag();
			if (article == null) {
				break;
			}
			// An article with a WapUrl opens in the browser screen; any other opens its comment
			// list, with the article passed as JSON.
			if (article.WapUrl != null) {
				Intent intent = new Intent(activity, ArticleBrowerActivity.class);
				intent.putExtra("Article", article);
				activity.startActivity(intent);
			} else {
				Intent intent = new Intent(activity, CommentListActivity.class);
				intent.putExtra("ArticleId", article.ArticleId);
				intent.putExtra("Title", article.Title);
				intent.putExtra("Article", article.toJson());
				activity.startActivity(intent);
			}
			break;
		}
		case R.id.imgPic: {
			Article article = (Article) v.getTag();
			if (article == null || article.Pic_2 == null) {
				break;
			}
			// A GIF plays in place first; otherwise a WapUrl opens the browser, and anything else
			// opens the photo browser.
			if (article.Pic_2.Gif != null && article.Pic_2.Gif.startsWith("http")) {
				playGif(v, article.Pic_2.Gif);
			} else if (article.WapUrl != null) {
				Intent intent = new Intent(activity, ArticleBrowerActivity.class);
				intent.putExtra("Article", article);
				activity.startActivity(intent);
			} else {
				Intent intent = new Intent(activity, PhotoBrowerActivity.class);
				intent.putExtra("Article", article);
				activity.startActivity(intent);
			}
			break;
		}
		case R.id.gifView: {
			// A tap on a playing GIF stops it and shows the still picture with its badge again.
			GifImageView img = (GifImageView) v;
			if (img.getDrawable() instanceof GifDrawable) {
				GifDrawable drawable = (GifDrawable) img.getDrawable();
				drawable.stop();
				drawable.recycle();
				img.setImageDrawable(null);
			}
			img.setVisibility(View.GONE);
			ImageView imgGif = (ImageView) ((ViewGroup) v.getParent()).findViewById(R.id.imgGif);
			if (imgGif != null && imgGif.getTag() != null) {
				imgGif.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.imgIcon:
			// Tags of null or 0 are ignored. FLAG_ACTIVITY_CLEAR_TOP closes the screens above an
			// existing UserShowActivity in the task instead of stacking another one.
			if (v.getTag() != null && (Integer) v.getTag() > 0) {
				Intent intent = new Intent(activity, UserShowActivity.class);
				intent.putExtra("UserId", (Integer) v.getTag());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			}
			break;
		case R.id.btnComment: {
			Article article = (Article) v.getTag();
			// A guest may comment once; after that a login is needed.
			if (MyApp.getLastCommentTime() > 0 && MyApp.getTicket() == null) {
				Utility.showToast(activity.getApplicationContext(), R.string.alert_please_login, Toast.LENGTH_SHORT);
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivity(intent);
			} else {
				Intent intent = new Intent(activity, CommentActivity.class);
				intent.putExtra("ArticleId", article.ArticleId);
				intent.putExtra("Title", article.Title);
				// The host activity receives the comment result under REQ_CODE_COMMENT.
				activity.startActivityForResult(intent, REQ_CODE_COMMENT);
				activity.overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom,
						android.R.anim.fade_out);
			}
			break;
		}
		case R.id.btnGood:
			// The tag is the Article set by bindBaseItemView.
			SubmitAction("good", ((Article) v.getTag()).ArticleId);
			// Disabled at once so repeated taps send no second like before the reply.
			v.setEnabled(false);
			break;
		case R.id.btnShare:
			openShare((Article) v.getTag());
			break;
		case R.id.chkFavorite:
			if (MyApp.getTicket() != null) {
				Article article = (Article) v.getTag();
				// The CheckBox has already toggled when the click arrives, so checked means a
				// favourite should be added.
				if (((CheckBox) v).isChecked()) {
					SubmitAction("favorite", article.ArticleId);
				} else {
					SubmitAction("cancel_favorite", article.ArticleId);
				}
			} else {
				((CheckBox) v).setChecked(false);
				Utility.showToast(activity.getApplicationContext(), R.string.alert_please_login, Toast.LENGTH_SHORT);
				// MainActivity shows its menu instead of starting the login screen.
				if (activity instanceof MainActivity) {
					((MainActivity) activity).showMenu();
				} else {
					Intent intent = new Intent(activity, LoginActivity.class);
					activity.startActivity(intent);
				}
			}
			break;
		case R.id.btn_attention: {
			Utility.showWindowView(activity);
			// Once followed, the row is no longer needed.
			if (MyApp.isAttention()) {
				list.remove(v.getTag());
				notifyDataSetChanged();
			}
			break;
		}
		case R.id.pnlBottomBlock:
		case R.id.joinNow: {
			// The Subject comes from bindSubjectRecommendView.
			Subject subject = (Subject) v.getTag();
			Intent intent = new Intent(activity, SubjectArticleActivity.class);
			intent.putExtra("Subject", subject.Name);
			intent.putExtra("Banner", subject.Banner);
			intent.putExtra("Icon", subject.Icon);
			activity.startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Fetches the GIF into the disk cache; GifLoadingListener then plays it in the row's gifView.
	 */
	private void playGif(View imgPic, final String gif) {
		// The GIF badge and the progress wheel are siblings of the picture in pnlPic.
		ViewGroup pnlPic = (ViewGroup) imgPic.getParent();
		ImageView imgGif = (ImageView) pnlPic.findViewById(R.id.imgGif);
		if (imgGif != null) {
			imgGif.setVisibility(View.GONE);
		}
		final ProgressWheel progressBar = (ProgressWheel) pnlPic.findViewById(R.id.progressBar);
		if (progressBar != null) {
			// The progress bar's tag holds the URL being loaded, so an earlier load cannot move it
			// after the row is rebound.
			progressBar.setTag(gif);
			// Loaded without a target view; GifLoadingListener handles the finished file.
			imageLoader.loadImage(gif, null, options, new GifLoadingListener(gif, progressBar),
					new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri, View view, int current, int total) {
							// Progress is drawn only while the wheel shows and still belongs to
							// this URL.
							if (progressBar.getVisibility() == View.VISIBLE && imageUri.equals(progressBar.getTag())
									&& total > 0) {
								progressBar.setProgress(Math.round(360.0f * current / total));
							}
						}
					});
		}
	}

	protected void openShare(Article article) {
		String summary = article.Content;
		// Content of five characters or fewer is too short for a summary, so Title is used.
		if (summary == null || summary.length() <= 5) {
			// Content "haha" has 4 characters, so Title is shared instead.
			summary = article.Title;
		}
		String pic = null;
		if (article.Pic_2 != null) {
			pic = article.Pic_2.Url;
		}
		articleId = article.ArticleId;
		// Registered here and removed in onComplete or onDestroy.
		mController.registerListener(snsPostListener);
		ShareUtils.openShare(activity, summary, pic, article.ArticleId);
	}

	/**
	 * Sends an article action ("good", "share", "favorite", "cancel_favorite") and updates the
	 * counts, the local like/favourite records and the cached article.
	 */
	private void SubmitAction(final String action, final int articleId) {
		AsyncTaskRequestAPI taskSubmitAction = new AsyncTaskRequestAPI(activity.getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/article_action_v2";
		request.addArgument("articleId", articleId);
		// The device id is always sent; the user id only when logged in.
		request.addArgument("deviceId", MyApp.getDeviceId_2());
		if (MyApp.getTicket() != null) {
			request.addArgument("userId", MyApp.getTicket().UserId);
		}
		request.addArgument("action", action);

		taskSubmitAction.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// No views are touched once the host activity is closing.
				if (activity.isFinishing()) {
					return;
				}
				if (response.Error != null) {
					Utility.showToast(activity.getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
					// A failed favourite change is undone on screen by rebinding from
					// FavoriteUtils.
					if ("favorite".equals(action) || "cancel_favorite".equals(action)) {
						notifyDataSetChanged();
					}
				} else if (response.ResponseHTML.length() > 50) {
					Utility.showToast(activity.getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					if ("favorite".equals(action) || "cancel_favorite".equals(action)) {
						notifyDataSetChanged();
					}
				} else {
					// Null when the article has left the list; local like and favourite records
					// are still updated below.
					Article item = findArticle(articleId);
					DBArticle db = DBHelper.getInstance().getDBArticle();
					int[] result = parseActionResult(response.ResponseHTML);
					// The like is recorded locally even when the row is gone, so the button stays
					// disabled later.
					if ("good".equals(action)) {
						GoodUtils.setGood(activity, articleId);
						if (item != null) {
							item.Goods++;
							db.modify(articleId, item.Goods, null, null, null, null);
						}
					}
					if ("share".equals(action) && item != null) {
						item.Shares++;
						db.modify(articleId, null, item.Shares, null, null, null);
					}
					if ("favorite".equals(action)) {
						FavoriteUtils.setArticleFavorite(activity, articleId);
						if (item != null) {
							item.Favorites++;
							Utility.showToast(activity.getApplicationContext(),
									activity.getString(R.string.news_favorite_success, item.Favorites),
									Toast.LENGTH_SHORT);
							db.modify(articleId, null, null, null, null, item.Favorites);
						}
					}
					if ("cancel_favorite".equals(action)) {
						FavoriteUtils.removeArticleFavorite(activity, articleId);
						if (item != null) {
							item.Favorites--;
							db.modify(articleId, null, null, null, null, item.Favorites);
							if (onArticleAction != null) {
								onArticleAction.onCancelFavoriteSuccess(item);
							}
						}
					}
					// The second number of the reply is a gold reward.
					if (result != null && result.length > 1 && result[1] > 0) {
						Utility.showToastMoney(activity, result[1]);
					}
					if (item != null) {
						// Only the visible row is redrawn; rows off screen pick up the new counts
						// on their next bind.
						refreshItemView(item);
					}
				}
			}
		});
		taskSubmitAction.executeExt(request);
	}

	private Article findArticle(int articleId) {
		// Linear scan that returns the first article with this id.
		for (int i = 0; i < getCount(); i++) {
			Article item = getItem(i);
			if (item.ArticleId != null && item.ArticleId.intValue() == articleId) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Updates the counts of the visible row of this article, found through the btnComment tag.
	 */
	private void refreshItemView(Article item) {
		// Null before the first getView, when no row exists to update.
		if (parentView == null) {
			return;
		}
		for (int i = 0; i < parentView.getChildCount(); i++) {
			View view = parentView.getChildAt(i);
			Button btnComment = (Button) view.findViewById(R.id.btnComment);
			// Rows without an action bar, and rows whose tag is not an Article, are skipped.
			if (btnComment == null || !(btnComment.getTag() instanceof Article)) {
				continue;
			}
			Article tag = (Article) btnComment.getTag();
			// Compared with equals because both ids are Integer objects.
			if (item.ArticleId.equals(tag.ArticleId)) {
				Button btnGood = (Button) view.findViewById(R.id.btnGood);
				Button btnShare = (Button) view.findViewById(R.id.btnShare);
				CheckBox chkFavorite = (CheckBox) view.findViewById(R.id.chkFavorite);
				btnComment.setText(item.Comments.toString());
				btnGood.setText(item.Goods.toString());
				btnGood.setEnabled(!GoodUtils.isGood(item.ArticleId));
				btnShare.setText(item.Shares.toString());
				chkFavorite.setText(item.Favorites.toString());
				chkFavorite.setChecked(FavoriteUtils.isArticleFavorite(item.ArticleId));
				break;
			}
		}
	}

	public void stopAudio() {
		if (audioPlayHelper != null) {
			audioPlayHelper.stopAudio();
		}
	}

	/**
	 * Call when the host closes, so the share listener and the audio listener do not outlive it.
	 */
	public void onDestroy() {
		// Removes the share listener that openShare registered in case no share result arrived.
		if (mController != null) {
			mController.unregisterListener(snsPostListener);
		}
		if (audioPlayHelper != null) {
			audioPlayHelper.onDestroy();
		}
	}
}
