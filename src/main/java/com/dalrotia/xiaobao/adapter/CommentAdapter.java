/*
 * Feeds a ListView with an article's comments. getView binds each Comment into a row layout:
 * avatar, nickname, VIP and level badges, floor, text, face picture, smiley and like button. A
 * comment without a CommentId gets a footer layout instead. Tapping a row body opens a popup whose
 * reply, report, delete and mute buttons carry the comment as their tag, and every tappable view
 * lands in the single onClick. Report, delete and mute pass through confirm dialogs to
 * submitReportComment or submitShutup, and likes go to SubmitCommentAction; their callbacks update
 * the list or the visible rows found through parentView. hots and total must be set before
 * rendering because they drive the section headers.
 */
package com.dalrotia.xiaobao.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.CommentActivity;
import com.dalrotia.xiaobao.FaceBrowerActivity;
import com.dalrotia.xiaobao.FansSessionActivity;
import com.dalrotia.xiaobao.Fragment.OptionMenuDialog;
import com.dalrotia.xiaobao.LoginActivity;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.PhotoBrowerActivity;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.UserShowActivity;
import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.Comment;
import com.dalrotia.xiaobao.entity.Pic;
import com.dalrotia.xiaobao.entity.VipLevel;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.GoodUtils;
import com.dalrotia.xiaobao.util.NetworkUtil;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;
import com.dalrotia.xiaobao.view.GifLoadingListener;
import com.dalrotia.xiaobao.view.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * Each row's clickable children and the popup menu buttons register the adapter itself as their
 * listener, so onClick tells them apart by view id and reads the data it needs from their tags.
 */
@SuppressLint("ResourceAsColor")
public class CommentAdapter extends BaseAdapter implements OnClickListener {
	private Activity activity;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Backing list, shared with the caller through getAllItem and replaced by reload; addItem,
	 * reload and clear do not notify the list view, so the caller calls notifyDataSetChanged after
	 * them.
	 */
	private List<Comment> list;
	private LayoutInflater inflater;
	/**
	 * Night mode is read once, in the constructor, and used for comment text colour, while the
	 * nickname colour checks MyApp.isNightMode() on every bind.
	 */
	private boolean nightTheme;
	/**
	 * The article is used to detect the author's comments and supplies the ids sent with every
	 * request; its Pic_2 is replaced when a GIF smiley is opened.
	 */
	private Article article;
	/**
	 * Holds the last popup shown from a row tap, so the menu buttons can dismiss it before acting.
	 */
	private PopupWindow menuPushPopup;
	private static final int REQ_CODE_COMMENT = 101;
	/**
	 * One mute request and one audit request are tracked; starting a new one cancels the previous
	 * one if it is still running, and onDestroy cancels both.
	 */
	private AsyncTaskRequestAPI taskShutup;
	private AsyncTaskRequestAPI taskSubmit;
	/**
	 * Options for GIF downloads in playGIF: disk cache only, no memory cache, no scaling, full
	 * ARGB_8888 colour and a 500 ms fade.
	 */
	private DisplayImageOptions options1;
	/**
	 * Last parent passed to getView; refreshItemView and hideItemFaceView scan its children, so
	 * they rely on getView having run at least once.
	 */
	protected ViewGroup parentView;
	/**
	 * Number of hot comments at the head of the list and the overall comment count; getView uses
	 * them to place and fill the two section headers.
	 */
	private int hots = 0;
	private int total = 0;

	public int getHots() {
		return hots;
	}

	public void setHots(int hots) {
		this.hots = hots;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public CommentAdapter(Activity activity, Article article,
			List<Comment> list) {
		this.activity = activity;
		this.article = article;
		this.inflater = activity.getLayoutInflater();
		this.list = list;
		this.nightTheme = MyApp.isNightMode();
		options1 = new DisplayImageOptions.Builder().cacheInMemory(false)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888)
				.imageScaleType(ImageScaleType.NONE)
				.resetViewBeforeLoading(false).considerExifParams(false)
				.displayer(new FadeInBitmapDisplayer(500)).build();
	}

	public int getCount() {
		// A list that was never set counts as empty.
		return list == null ? 0 : list.size();
	}

	/**
	 * Returns null for a position past the end instead of throwing.
	 */
	public Comment getItem(int position) {
		return position < list.size() ? list.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Swaps the backing list without notifying; callers refresh the list view themselves.
	 */
	public void reload(ArrayList<Comment> list) {
		this.list = list;
	}

	public void addItem(Comment item) {
		list.add(item);
	}

	/**
	 * Removes only the first comment whose CommentId equals the id, then notifies so the row
	 * disappears; an id that matches nothing leaves the list untouched.
	 */
	public void removeItem(int commentId) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).CommentId.equals(commentId)) {
				list.remove(i);
				notifyDataSetChanged();
				break;
			}
		}
	}

	public List<Comment> getAllItem() {
		return list;
	}

	public void clear() {
		list.clear();
	}

	/**
	 * Reporting every row as disabled keeps the list from handling row selection; taps are handled
	 * by the child views' own listeners.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	/**
	 * A comment with a CommentId uses the comment layout (type 0); one without uses the footer
	 * layout (type 1).
	 */
	@Override
	public int getItemViewType(int position) {
		return getItem(position).CommentId != null ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types are reported, so a recycled convertView comes from the matching layout.
		// getView still rebuilds a holder whenever the tag is missing, and the binding checks
		// that imgIcon is non-null.
		return 2;
	}

	/**
	 * Binding runs in a fixed order: recycle or inflate the view, then for comment rows fill
	 * author, badges, floor, text, face, smiley, headers, separators and the like button. Footer
	 * rows are returned as inflated, with no binding.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Remembered so later network callbacks can find the rows currently on screen.
		this.parentView = parent;
		Comment item = list.get(position);
		View view = convertView;
		ViewHolder cur_holder = null;
		if (view == null) {
			if (getItemViewType(position) == 0) {
				view = inflater.inflate(R.layout.list_item_comment, null);
				cur_holder = buildHolder(view);
			} else {
				// A freshly inflated footer gets no holder; the type check below keeps the null
				// holder from being used.
				view = inflater.inflate(R.layout.list_item_comment_footer, null);
			}
		} else {
			// A recycled view whose tag holds no holder gets one built from its own children.
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = buildHolder(view);
			}
			cur_holder = holder;
		}

		final ViewHolder holder = cur_holder;

		// imgIcon is null when the view is a footer layout, so this check also skips a holder
		// built from a footer.
		if (getItemViewType(position) == 0 && holder.imgIcon != null) {
			if (item.UserIcon != null) {
				// Clearing the drawable first stops a recycled row from briefly showing the
				// previous user's avatar while the new one loads.
				holder.imgIcon.setImageDrawable(null);
				ImageLoader.getInstance().displayImage(item.UserIcon,
						holder.imgIcon, MyApp.userIconOptions,
						MyApp.imageLoadingListener);
			} else {
				holder.imgIcon.setImageResource(R.drawable.icon_user_default);
			}
			holder.imgIcon.setClickable(true);
			holder.imgIcon.setOnClickListener(this);
			// onClick reads this user id tag for imgIcon, and only positive ids open a profile.
			holder.imgIcon.setTag(item.UserId);

			if (item.UserNick != null) {
				holder.labName.setText(item.UserNick);
			} else {
				// Comments without a nickname fall back to a string formatted with the comment id.
				holder.labName.setText(activity.getString(
						R.string.news_comment_anonymity, item.CommentId));
			}
			// Any non-zero IsVip shows the VIP badge chosen from VipPoint and a red name; IsVip
			// equal to 2 also shows the yearly badge, and other values hide it.
			if (item.IsVip != 0) {
				holder.imgVipLevel
						.setImageResource(VipLevel.getVipIcon(item.VipPoint));
				holder.imgVipLevel.setVisibility(View.VISIBLE);
				holder.labName.setTextColor(Color.rgb(0xFF, 0, 0));	//vip name color
				if(item.IsVip == 2){
					holder.imgVipLevelYear.setVisibility(View.VISIBLE);
					holder.imgVipLevelYear.setImageResource(R.drawable.icon_vip_year);
				}else{
					holder.imgVipLevelYear.setVisibility(View.GONE);
				}
			} else {
				holder.imgVipLevel.setVisibility(View.GONE);
				holder.imgVipLevelYear.setVisibility(View.GONE);
				// Non-VIP names are half-transparent white in night mode and the second_color
				// resource otherwise.
				if (MyApp.isNightMode()) {
					holder.labName.setTextColor(Color.argb(128, 255, 255, 255));
				} else {
					holder.labName.setTextColor(activity.getResources()
							.getColor(R.color.second_color));
				}
			}
			// The level badge is shown only for a positive UserId; null or zero ids hide it.
			if (item.UserId != null && item.UserId > 0) {
				ArticleAdapter.setLevel(holder.labLevel, item.UserLevel,
						item.UserId);
			} else {
				holder.labLevel.setVisibility(View.GONE);
			}
			holder.labDate.setText(" · "
					+ StringUtils.formatSmartDateTime(item.Pubtime,
							"yyyy-MM-dd"));
			// A comment with a null UserId is never treated as the author's. Comments by the
			// article's author show an owner label and green text instead of a floor number.
			if(item.UserId != null && item.UserId.equals(article.UserId)){
				holder.labFloor.setText(activity
						.getString(R.string.news_comment_floor_owner));
				holder.labComment.setTextColor(Color.argb(255, 84, 195, 68));
			}else{
				// Floors above 999 show the bare number and smaller ones go through the floor
				// format string; floor 1200 shows "1200", while floor 12 is formatted with
				// news_comment_floor_n.
				if (item.Floor > 999) {
					holder.labFloor.setText(String.valueOf(item.Floor));
				} else {
					holder.labFloor.setText(activity.getString(
							R.string.news_comment_floor_n, item.Floor));
				}
				if (nightTheme) {
					holder.labComment.setTextColor(Color.argb(96, 255, 255, 255));
				} else {
					holder.labComment.setTextColor(Color.argb(255, 51, 51, 51));
				}
			}
			
			// A VIP's own text colour from style overrides the colours set above, except for the
			// article's author, whose green text is kept; Color.parseColor reads the colour
			// string.
			if (item.IsVip != 0 && !(item.UserId != null && item.UserId.equals(article.UserId)) && item.style != null) {
				holder.labComment.setTextColor(Color.parseColor(item.style.TextColor));
			}

			// Text that is empty after trimming hides the label so it takes no space; otherwise
			// the trimmed text is shown.
			if (item.Comment.trim().length() <= 0) {
				holder.labComment.setText(null);
				holder.labComment.setVisibility(View.GONE);
			} else {
				holder.labComment.setVisibility(View.VISIBLE);
				holder.labComment.setText(item.Comment.trim());
			}

			// The face panel gets the comment as its tag for the tap handler, the long-press
			// handler and hideItemFaceView.
			if (item.Face != null) {
				holder.imgFace.setImageDrawable(null);
				holder.pnlFace.setVisibility(View.VISIBLE);
				holder.pnlFace.setOnLongClickListener(onLongClickListener);
				ImageLoader.getInstance().displayImage(
						MyApp.getFinalPicUrl(item.Face.Url),
						holder.imgFace,
						MyApp.userIconOptions,
						ArticleAdapter.imageLoadingListener, new ImageLoadingProgressListener() {
							@Override
							public void onProgressUpdate(String imageUri,
									View view, int current, int total) {
								// Progress maps downloaded bytes to degrees on the wheel beside
								// the image: 512 of 1024 bytes gives round(360 * 512 / 1024) =
								// 180.
								if (view != null) {
									ProgressWheel progressBar = (ProgressWheel) ((ViewGroup)view.getParent()).findViewById(R.id.progressBar);
									if (progressBar != null) {
										progressBar.setProgress(Math
												.round(360.0f * current / total));
									}
								}
							}
						});
				holder.pnlFace.setTag(item);
				holder.pnlFace.setOnClickListener(this);
				
				// btnMessage receives the comment as its tag only in this branch; onClick does
				// nothing for btnMessage while the tag is null.
				holder.btnMessage.setTag(item);
			} else {
				holder.pnlFace.setVisibility(View.GONE);
			}
			
			// Smileys are shown as a static image here; tapping one opens the browser only when
			// the icon URL ends in .gif.
			if(item.Smilies_2!=null){
				
				holder.imgSmilies.setVisibility(View.VISIBLE);
				holder.imgSmilies.setImageDrawable(null);
				ImageLoader.getInstance().displayImage(
						item.Smilies_2.Icon,
						holder.imgSmilies,
						MyApp.userIconOptions,
						MyApp.imageLoadingListener);
				holder.imgSmilies.setOnClickListener(this);
				holder.imgSmilies.setTag(item);
				
			}else{holder.imgSmilies.setVisibility(View.GONE);}

			// Header placement with hots = 3: position 0 shows the hot header with 3, positions 1
			// and 2 show none, and position 3 shows the second header with total. With hots = 0,
			// position 0 shows total in the first header and the second header never appears,
			// because position == hots is only tested above position 0.
			if (position == 0) {
				holder.pnlCommentHeader.setVisibility(View.VISIBLE);
				holder.pnlCommentHeader1.setVisibility(View.GONE);
				if (hots == 0) {
					holder.labHotCommentCount.setText(activity.getString(
							R.string.news_comment_count, total));
				} else {
					holder.labHotCommentCount.setText(activity.getString(
							R.string.news_hot_comment_count, hots));
				}
			} else {
				holder.pnlCommentHeader.setVisibility(View.GONE);
				if (position == hots) {
					holder.pnlCommentHeader1.setVisibility(View.VISIBLE);
					holder.labCommentCount.setText(activity.getString(
							R.string.news_comment_count, total));
				} else {
					holder.pnlCommentHeader1.setVisibility(View.GONE);
				}
			}

			// Every row but the last shows a separator line, except the last hot row (position
			// hots - 1), whose line would run into the next header; the last row shows a bottom
			// block instead.
			if (position < list.size() - 1) {
				if (position == hots - 1) {
					holder.pnlBottomLine.setVisibility(View.GONE);
				} else {
					holder.pnlBottomLine.setVisibility(View.VISIBLE);
				}
				holder.pnlBottomBlock.setVisibility(View.GONE);
			} else {
				holder.pnlBottomLine.setVisibility(View.GONE);
				holder.pnlBottomBlock.setVisibility(View.VISIBLE);
			}

			holder.pnlBody.setTag(item);
			holder.pnlBody.setOnClickListener(this);
			
			// onClick later parses this text back to bump it by one, so it must stay a plain
			// integer.
			holder.btnGoodComment.setText("" + item.CommentGoods);
			holder.btnGoodComment.setTag(item.CommentId);
			holder.btnGoodComment.setOnClickListener(this);
			// The like state is looked up under the comment id plus 1000000000, the same key
			// SubmitCommentAction stores after a like; a true result disables the button.
			holder.btnGoodComment.setEnabled(!GoodUtils.isGood(1000000000	+item.CommentId));
			
			
		}
		return view;
	}

	/**
	 * Looks up every child used in binding and stores the holder as the view's tag. On a footer
	 * layout the ids it lacks come back null, which the imgIcon check in getView relies on.
	 * btnMessage gets its listener once here rather than on every bind.
	 */
	protected ViewHolder buildHolder(View view) {
		ViewHolder holder = new ViewHolder();
		holder.pnlCommentHeader = (LinearLayout) view
				.findViewById(R.id.pnlCommentHeader);
		holder.pnlCommentHeader1 = (LinearLayout) view
				.findViewById(R.id.pnlCommentHeader1);
		holder.pnlAd = (LinearLayout) view.findViewById(R.id.pnlAd);
		holder.pnlBody = (RelativeLayout) view.findViewById(R.id.pnlBody);
		holder.labCommentCount = (TextView) view
				.findViewById(R.id.labCommentCount);
		holder.labHotCommentCount = (TextView) view
				.findViewById(R.id.labHotCommentCount);
		holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
		holder.labName = (TextView) view.findViewById(R.id.labName);
		holder.imgVipLevel = (ImageView) view.findViewById(R.id.imgVipLevel);
		holder.imgVipLevelYear = (ImageView) view.findViewById(R.id.imgVipLevelYear);
		holder.labLevel = (ImageView) view.findViewById(R.id.labLevel);
		holder.labDate = (TextView) view.findViewById(R.id.labDate);
		holder.labFloor = (TextView) view.findViewById(R.id.labFloor);
		holder.btnGoodComment = (Button) view.findViewById(R.id.btnGoodComment);
		holder.labComment = (TextView) view.findViewById(R.id.labComment);
		holder.pnlFace = (RelativeLayout) view.findViewById(R.id.pnlFace);
		holder.imgFace = (ImageView) view.findViewById(R.id.imgFace);
		holder.imgSmilies = (ImageView) view.findViewById(R.id.imgSmilies);
		holder.pnlBottomLine = (LinearLayout) view
				.findViewById(R.id.pnlBottomLine);
		holder.pnlBottomBlock = (LinearLayout) view
				.findViewById(R.id.pnlBottomBlock);
		holder.btnMessage = (LinearLayout) view
				.findViewById(R.id.btnMessage);
		if(holder.btnMessage!=null){holder.btnMessage.setOnClickListener(this);}
		
		holder.imgGif = (ImageView) view.findViewById(R.id.imgGif);
		holder.gifView = (GifImageView) view
				.findViewById(R.id.gifView);
		view.setTag(holder);
		return holder;
	}
	/**
	 * Chooses how to show a comment's smiley. GIF URLs on Wi-Fi are downloaded with options1 and
	 * shown in gifView, sized to the smiley's Width and Height. GIF URLs off Wi-Fi show the static
	 * image with the imgGif marker. Other URLs are loaded into imgSmilies, and no smiley hides all
	 * three views.
	 */
	public void playGIF(ViewHolder holder, Comment item, View view) {

		if (item.Smilies_2 != null) {
			holder.imgSmilies.setVisibility(View.VISIBLE);
			holder.imgSmilies.setImageDrawable(null);
			String url = item.Smilies_2.Icon;

			if (url != null && url.endsWith(".gif")) {
				// The comment goes under the keyed tag R.id.gifView because the plain tag is set
				// to the URL below; onClick reads the keyed tag for gifView.
				holder.gifView.setTag(R.id.gifView, item);
				holder.gifView.setOnClickListener(this);
				if (NetworkUtil.usingWifi(activity)) {

					final ProgressWheel progressBarGif = (ProgressWheel) view
							.findViewById(R.id.progressBarGif);
					// If the given view has no progressBarGif, nothing is loaded and the GIF views
					// keep their previous state.
					if (progressBarGif != null) {

						ImageLoader.getInstance()
								.loadImage(
										url,
										null,
										options1,
										new GifLoadingListener(url,
												progressBarGif),
										new ImageLoadingProgressListener() {
											@Override
											public void onProgressUpdate(
													String imageUri,
													View view, int current,
													int total) {
												// Progress is applied only while the wheel is
												// visible and its tag equals the URI being loaded,
												// so a wheel reused for another URL is not moved.
												if (progressBarGif
														.getVisibility() == View.VISIBLE
														&& imageUri
																.equals(progressBarGif
																		.getTag())) {
													progressBarGif.setProgress(Math
															.round(360.0f
																	* current
																	/ total));
												}
											}
										});
						holder.gifView.setVisibility(View.VISIBLE);
						holder.gifView.setTag(item.Smilies_2.Icon);
						holder.imgGif.setVisibility(View.GONE);
						holder.imgSmilies.setVisibility(View.GONE);
						System.out.println("===========smiles:"
								+ item.Smilies_2.toJson());
						holder.gifView.getLayoutParams().height = item.Smilies_2.Height;
						holder.gifView.getLayoutParams().width = item.Smilies_2.Width;
					}

				} else {

					holder.imgSmilies.setVisibility(View.VISIBLE);
					holder.imgGif.setVisibility(View.VISIBLE);
					holder.gifView.setTag(null);
					holder.gifView.setVisibility(View.GONE);

				}
			} else {
				holder.imgSmilies.setVisibility(View.VISIBLE);
				holder.imgGif.setVisibility(View.GONE);
				holder.gifView.setTag(null);
				holder.gifView.setVisibility(View.GONE);
				ImageLoader.getInstance().displayImage(
						item.Smilies_2.Icon,
						holder.imgSmilies,
						MyApp.userIconOptions,
						MyApp.imageLoadingListener);
				holder.imgSmilies.setOnClickListener(this);
				holder.imgSmilies.setTag(item);
			}

		} else {
			holder.imgSmilies.setVisibility(View.GONE);
			holder.gifView.setTag(null);
			holder.gifView.setVisibility(View.GONE);
			holder.imgGif.setVisibility(View.GONE);
		}
	}
	/**
	 * Caches one row's child views; a field stays null when the inflated layout lacks that id.
	 */
	private class ViewHolder {
		LinearLayout pnlCommentHeader;
		LinearLayout pnlCommentHeader1;
		LinearLayout pnlAd;	
		RelativeLayout pnlBody;
		TextView labCommentCount;
		TextView labHotCommentCount;
		ImageView imgIcon;
		TextView labName;
		ImageView imgVipLevel;
		ImageView imgVipLevelYear;
		ImageView labLevel;
		TextView labDate;
		TextView labFloor;
		Button btnGoodComment;
		TextView labComment;
		RelativeLayout pnlFace;
		ImageView imgFace;
		ImageView imgSmilies;
		LinearLayout btnMessage;
		
		ImageView imgGif;
		GifImageView gifView;
		LinearLayout pnlBottomLine;
		LinearLayout pnlBottomBlock;
	};

	/**
	 * Each branch reads its payload from the tapped view's tag, which getView, buildHolder or
	 * makeDownPopupMenu set.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pnlBody:{
			Comment comment = (Comment) v.getTag();
			menuPushPopup = makeDownPopupMenu(comment);
			// The popup sits at the left edge, 20 dp above the row's top on screen; for a row at y
			// 600 px on a 2x density screen it shows at y 560.
			int[] locaton = new int[2];
			v.getLocationOnScreen(locaton);
			menuPushPopup.showAtLocation(v, Gravity.NO_GRAVITY, 0,
					locaton[1] - Utility.dip2px(activity, 20));
			break;}
		case R.id.pnlFace: {
			Comment comment = (Comment) v.getTag();
			// The face is rebuilt from its JSON, and its Url is switched to the original-size form
			// by parseOriginalFaceUrl before the viewer opens.
			Pic face = Pic.parseJson(comment.Face.toJson());
			face.Url = parseOriginalFaceUrl(face.Url);
			Intent intent = new Intent(activity, FaceBrowerActivity.class);
			intent.putExtra("UserId", comment.UserId);
			intent.putExtra("UserNick", comment.UserNick);
			intent.putExtra("UserIcon", comment.UserIcon);
			intent.putExtra("Pic", face);
			activity.startActivity(intent);
			break;}
		case R.id.gifView:
		case R.id.imgSmilies:{
			Comment item ;
			// gifView keeps the comment under a keyed tag while imgSmilies keeps it as the plain
			// tag, so the lookup differs by id.
			if(v.getId()==R.id.gifView){
				item = (Comment) v.getTag(R.id.gifView);
			}else{
				item = (Comment) v.getTag();
			}
			String url = item.Smilies_2.Icon;
			if (url != null && url.endsWith(".gif")) {
				Intent i = new Intent(activity, PhotoBrowerActivity.class);
				i.putExtra("GIFUrl", url);
				Pic pic = new Pic();
				pic.Gif = url;
				// The article's Pic_2 is replaced with a Pic holding only the GIF URL, and the
				// whole article is passed to the viewer; the change stays on the adapter's
				// article.
				article.Pic_2 = pic;
				i.putExtra("Article", article);
				activity.startActivity(i);		
			}
			break;}
		case R.id.btnMessage:{
			Comment comment = (Comment) v.getTag();
			if (comment != null) {
				// Messaging requires a login, and tapping the message button on one's own comment
				// does nothing.
				if (MyApp.getTicket() != null) {
					if (!MyApp.getTicket().UserId.equals(comment.UserId)) {
						Intent intent = new Intent(activity,
								FansSessionActivity.class);
						intent.putExtra("UserId", comment.UserId);
						intent.putExtra("ToUserNick", comment.UserNick);
						intent.putExtra("ToUserIcon", comment.UserIcon);
						activity.startActivity(intent);
					}
				} else {
					Utility.showToast(activity.getApplicationContext(),
							R.string.alert_please_login, Toast.LENGTH_SHORT);
					Intent intent = new Intent(activity, LoginActivity.class);
					activity.startActivity(intent);
				}
			}
			break;}		
		case R.id.imgIcon:
			// Comments whose user id is 0 or less do not open a profile; the cast expects the
			// Integer tag set in getView.
			if ((Integer) v.getTag() > 0) {
				Intent intent = new Intent(activity, UserShowActivity.class);
				intent.putExtra("UserId", (Integer) v.getTag());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);	
			}
			break;		
		case R.id.btnDelete:{
			// Delete, report, mute and reply come from the popup, so each first dismisses it.
			if (menuPushPopup != null) {
				menuPushPopup.dismiss();
			}
			if (MyApp.getTicket() == null) {
				Utility.showToast(activity.getApplicationContext(),
						R.string.alert_please_login, Toast.LENGTH_SHORT);
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivity(intent);
			} else {
				final Comment c = (Comment) v.getTag();

				Utility.showConfirmDialog(activity, activity.getString(R.string.news_delete_confirm),
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								submitReportComment(article.ArticleId,
										c.CommentId, "delete");
							}
						}, null);
			}
			break;}
		case R.id.btnGoodComment:{
			// The like shows at once: the button text is bumped by one, with any "+" stripped
			// before parsing, and the button is disabled. The server reply may later rewrite the
			// count through refreshItemView.
			int commentId = (Integer) v.getTag();
			SubmitCommentAction("good", article.ArticleId, commentId);
			Utility.playGoodAnimaiton(activity, v);
			Button btnGoodComment = ((Button) v);
			btnGoodComment
					.setText(""
							+ (Integer.parseInt(btnGoodComment.getText()
									.toString().replace("+", "")) + 1));
			v.setEnabled(false);
			break;}
		case R.id.btnReply:{
			if (menuPushPopup != null) {
				menuPushPopup.dismiss();
			}

			// A guest is sent to login only when a last comment time greater than zero is
			// recorded; otherwise the comment screen opens even without a ticket.
			if (MyApp.getLastCommentTime() > 0 && MyApp.getTicket() == null) {
				Utility.showToast(activity.getApplicationContext(),
						R.string.alert_please_login, Toast.LENGTH_SHORT);
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivity(intent);
			} else {
				Intent intent = new Intent(activity, CommentActivity.class);
				intent.putExtra("ArticleId", article.ArticleId);
				intent.putExtra("Title", article.Title);
				// A tag is present when reply comes from a row's popup; the comment's author and
				// id are passed so the new comment addresses them.
				if (v.getTag() != null) {
					Comment comment = (Comment) v.getTag();
					intent.putExtra("At", comment.UserNick);
					intent.putExtra("AtUserId", comment.UserId);
					intent.putExtra("AtCommentId", comment.CommentId);
				}
				activity.startActivityForResult(intent, REQ_CODE_COMMENT);
				activity.overridePendingTransition(R.anim.umeng_socialize_slide_in_from_bottom,android.R.anim.fade_out);
			}
			break;}
		case R.id.btnReportComment:{			
			if (menuPushPopup != null) {
				menuPushPopup.dismiss();
			}
			if (MyApp.getTicket() == null) {
				Utility.showToast(activity.getApplicationContext(),
						R.string.alert_please_login, Toast.LENGTH_SHORT);
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivity(intent);
			} else {
				final Comment c = (Comment) v.getTag();
				// Users at level 20 or above get a one-step confirm that sends a fixed tag. Others
				// pick a reason from the CommentReport array, and the chosen text is sent as the
				// tag.
				if(MyApp.getTicket() != null && MyApp.getTicket().Level >= 20){
					Utility.showConfirmDialog(activity, activity.getString(R.string.news_warn_confirm, c.UserNick),
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									submitReportComment(article.ArticleId,
											c.CommentId, "警告");
								}
							}, null);
				}else{
					String[] arrText = activity.getResources().getStringArray(R.array.CommentReport);
					OptionMenuDialog dialog = new OptionMenuDialog(activity, activity.getString(R.string.news_comment_report_title), arrText, new OptionMenuDialog.OnItemClickListener() {
						@Override
						public void onItemClick(int position, String menu) {
							submitReportComment(article.ArticleId, c.CommentId, menu);
						}
					}, R.style.MyDialog);
					dialog.setCanceledOnTouchOutside(true);  
					dialog.show();
					// Width is set after show, to the screen width minus 60 dp, with the height
					// wrapping the content.
					dialog.getWindow().setLayout(dialog.getWindow().getWindowManager().getDefaultDisplay().getWidth() - Utility.dip2px(activity, 60), LinearLayout.LayoutParams.WRAP_CONTENT);//设置宽度
				}
				
			}

			break;}
		case R.id.btnShutup:{			
			if (menuPushPopup != null) {
				menuPushPopup.dismiss();
			}
			if (MyApp.getTicket() == null) {
				Utility.showToast(activity.getApplicationContext(),
						R.string.alert_please_login, Toast.LENGTH_SHORT);
				Intent intent = new Intent(activity, LoginActivity.class);
				activity.startActivity(intent);
			} else {
				final Comment c = (Comment) v.getTag();
				Utility.showConfirmDialog(activity, activity.getString(R.string.news_shutup_confirm, c.UserNick),
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Mute targets the comment's author, unboxed from the Integer
								// UserId.
								submitShutup(c.UserId);
							}
						}, null);
			}
			break;}
		default:
			break;
		}
	}
	/**
	 * Strips a three-digit by three-digit size suffix before .jpg, so "a_120x120.jpg" becomes
	 * "a.jpg"; a URL without such a suffix is returned unchanged, and null stays null.
	 */
	public static String parseOriginalFaceUrl(String url) {
		return url == null ? null : url.replaceAll("_\\d{3}x\\d{3}\\.jpg", ".jpg");
	}

	/**
	 * Builds a fresh full-width, focusable popup for one comment and tags all four buttons with
	 * it; users at level 20 or above also see the delete panel, and the report button gets the
	 * other label.
	 */
	private PopupWindow makeDownPopupMenu(Comment comment) {
		PopupWindow window = new PopupWindow(activity);
		View contentView = LayoutInflater.from(activity).inflate(R.layout.menu_comment_pop, null);
		window.setContentView(contentView);
		Button btnReply = (Button) contentView.findViewById(R.id.btnReply);
		btnReply.setOnClickListener(this);
		btnReply.setTag(comment);

		Button btnReportComment = (Button) contentView.findViewById(R.id.btnReportComment);
		btnReportComment.setOnClickListener(this);
		btnReportComment.setTag(comment);

		Button btnDelete = (Button) contentView.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(this);
		btnDelete.setTag(comment);

		Button btnShutup = (Button) contentView.findViewById(R.id.btnShutup);
		btnShutup.setOnClickListener(this);
		btnShutup.setTag(comment);

		if (MyApp.getTicket() != null && MyApp.getTicket().Level >= 20) {
			LinearLayout pnlDelete = (LinearLayout) contentView.findViewById(R.id.pnlDelete);
			pnlDelete.setVisibility(View.VISIBLE);
			btnReportComment.setText("警告");
		}else{
			btnReportComment.setText("举报");
		}
		window.setAnimationStyle(android.R.style.Animation_Dialog);
		window.setBackgroundDrawable(activity.getResources().getDrawable(android.R.color.transparent));
		window.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		window.setFocusable(true);
		window.setTouchable(true);
		window.setOutsideTouchable(true);
		return window;
	}
	
	/**
	 * Sends a mute request for shutupId on behalf of the logged-in user; MyApp.getTicket() must be
	 * non-null, which the calling onClick branch checks first.
	 */
	private void submitShutup(int shutupId) {
		
		if (taskShutup != null) {
			if (taskShutup.getStatus().equals(AsyncTask.Status.RUNNING)) {
				taskShutup.cancel(true);
			}
		}
		
		taskShutup = new AsyncTaskRequestAPI(
				activity.getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/shutup";
		request.addArgument("userId", MyApp.getTicket().UserId);
		request.addArgument("shutupId", shutupId);
		taskShutup
				.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {

					@Override
					public void OnPostExecute(ResponsePacket response) {
						// Results are dropped once the activity is finishing or the task was
						// cancelled. An error message is toasted, a trimmed body longer than 50
						// characters counts as a network error, and anything else counts as
						// success.
						if (activity != null
								&& !activity.isFinishing() && !taskShutup.isCancelled()) {
							if (response.Error != null) {
								Utility.showToast(activity.getApplicationContext(),
										response.Error.Message, Toast.LENGTH_LONG);
							} else if (response.ResponseHTML.trim()
									.length() > 50) {
								Utility.showToast(activity.getApplicationContext(),
										R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
							} else {
								Utility.showToast(activity.getApplicationContext(),
										R.string.alert_action_success, Toast.LENGTH_SHORT);
							}
						}
					}
				});
		taskShutup.executeExt(request);
	}

	/**
	 * Sends an audit request for one comment. The tag picks the argument: "delete" sends delete=1,
	 * "deleFace" sends deleFace=1, and any other text, such as a report reason, is sent as the tag
	 * value.
	 */
	private void submitReportComment(int articleId, final int commentId, final String tag) {
		if (taskSubmit != null) {
			if (taskSubmit.getStatus().equals(AsyncTask.Status.RUNNING)) {
				taskSubmit.cancel(true);
			}
		}
		
		taskSubmit = new AsyncTaskRequestAPI(
				activity.getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/audit_comment";
		request.addArgument("articleId", articleId);
		request.addArgument("commentId", commentId);
		request.addArgument("userId", MyApp.getTicket().UserId);
		if ("delete".equals(tag)) {
			request.addArgument("delete", 1);
		} else if ("deleFace".equals(tag)) {
			request.addArgument("deleFace", 1);
		} else {
			request.addArgument("tag", tag);
		}
		taskSubmit
				.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {

					@Override
					public void OnPostExecute(ResponsePacket response) {
						if (activity != null
								&& !activity.isFinishing() && !taskSubmit.isCancelled()) {
							if (response.Error != null) {
								Utility.showToast(activity.getApplicationContext(),
										response.Error.Message, Toast.LENGTH_LONG);
							} else if (response.ResponseHTML.trim()
									.length() > 50) {
								Utility.showToast(activity.getApplicationContext(),
										R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
							} else if ("delete".equals(tag)) {
								// On success, a delete drops the comment from the list through
								// removeItem, and a face deletion hides the face on its visible
								// row.
								CommentAdapter.this
										.removeItem(commentId);
								Utility.showToast(activity.getApplicationContext(),
										R.string.alert_delete_success, Toast.LENGTH_SHORT);
							} else if ("deleFace".equals(tag)) {
								CommentAdapter.this
										.hideItemFaceView(commentId);
								Utility.showToast(activity.getApplicationContext(),
										R.string.alert_delete_success, Toast.LENGTH_SHORT);
							}else{
								Utility.showToast(activity.getApplicationContext(),
										R.string.news_comment_report_success, Toast.LENGTH_SHORT);
							}
						}
					}
				});
		taskSubmit.executeExt(request);
	}

	/**
	 * Sends a comment action such as "good" with the device id and, when logged in, the user id;
	 * each call uses its own task, which is not kept in a field.
	 */
	private void SubmitCommentAction(final String action, int articleId,
			final int commentId) {
		AsyncTaskRequestAPI taskSubmitAction = new AsyncTaskRequestAPI(
				activity.getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/comment_action";
		request.addArgument("articleId", articleId);
		request.addArgument("commentId", commentId);
		request.addArgument("deviceId", MyApp.getDeviceId_2());
		if (MyApp.getTicket() != null) {
			request.addArgument("userId", MyApp.getTicket().UserId);
		}
		request.addArgument("action", action);

		taskSubmitAction
				.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
					@Override
					public void OnPostExecute(ResponsePacket response) {
						if (activity.isFinishing()) {
							return;
						}
						if (response.Error != null) {
							Utility.showToast(activity.getApplicationContext(),
									response.Error.Message, Toast.LENGTH_LONG);
						} else if (response.ResponseHTML.length() > 50) {
							Utility.showToast(activity.getApplicationContext(),
									R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
							return;
						} else {
							ArticleAdapter
									.parseActionResult(response.ResponseHTML);
						}

						// A success and error code 501 both store the offset key with
						// GoodUtils.setGood, but only a success increments CommentGoods; the
						// visible count is then rewritten from the model, replacing the bump made
						// in onClick.
						if ((response.Error == null || response.Error.Code == 501)
								&& "good".equals(action)) {
							GoodUtils.setGood(activity, 1000000000+commentId);
							for (Comment comment : CommentAdapter.this.list) {
								if (comment.CommentId.equals(commentId)) {
									if (response.Error == null) {
										comment.CommentGoods++;
									}
									refreshItemView(comment);
								}
							}
						}
					}
				});
		taskSubmitAction.executeExt(request);
	}

	/**
	 * Finds the on-screen row whose like button tag equals the comment id and sets its text from
	 * CommentGoods; rows scrolled off screen pick up the model value on their next getView.
	 */
	private void refreshItemView(Comment item) {
		int childCount = parentView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = parentView.getChildAt(i);
			Button btnGoodComment = (Button) view.findViewById(R.id.btnGoodComment);
			if (btnGoodComment != null) {
				// getView tags every bound comment row's like button with its comment id, so the
				// cast holds for those rows.
				int cid = (Integer) btnGoodComment.getTag();
				if (item.CommentId.equals(cid)) {
					btnGoodComment.setText("" + item.CommentGoods);
					break;
				}
			}
		}
	}

	/**
	 * Call when the host screen is destroyed; only the mute and audit tasks are cancelled, and
	 * only while they are still running.
	 */
	public void onDestroy() {
		if (taskShutup != null) {
			if (taskShutup.getStatus().equals(AsyncTask.Status.RUNNING)) {
				taskShutup.cancel(true);
			}
		}
		if (taskSubmit != null) {
			if (taskSubmit.getStatus().equals(AsyncTask.Status.RUNNING)) {
				taskSubmit.cancel(true);
			}
		}
	}

	// 长按表情图片：管理员可删除
	private OnLongClickListener onLongClickListener = new OnLongClickListener() {
		// Users who are not logged in or are below level 20 get false, so the press is not
		// consumed. For others a non-null comment always consumes it, but the delete confirm only
		// appears while the comment still has a face.
		@Override
		public boolean onLongClick(View v) {
			if (MyApp.getTicket() == null || MyApp.getTicket().Level < 20) {
				return false;
			}
			final Comment comment = (Comment) v.getTag();
			if (comment != null) {
				if(comment.Face != null){
					Utility.showConfirmDialog(activity, activity.getString(R.string.news_comment_report_face),
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									submitReportComment(article.ArticleId,
											comment.CommentId, "deleFace");
								}
							}, null);
				}
				return true;
			}
			return false;
		}
	};

	/**
	 * Hides the face panel of the visible row showing this comment and clears the comment's Face,
	 * so a later getView for it keeps the panel hidden; rows off screen are not touched.
	 */
	private void hideItemFaceView(int commentId) {
		int childCount = parentView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = parentView.getChildAt(i);
			RelativeLayout pnlFace = (RelativeLayout) view
					.findViewById(R.id.pnlFace);
			if (pnlFace != null) {
				Comment comment = (Comment) pnlFace.getTag();
				if (comment != null && comment.CommentId.equals(commentId)) {
					pnlFace.setVisibility(View.GONE);
					comment.Face = null;
					break;
				}
			}
		}
	}
}
