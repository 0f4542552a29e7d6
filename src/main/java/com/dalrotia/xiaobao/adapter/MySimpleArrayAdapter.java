/*
 * Feeds a sticky-header grid of pictures. Items are grouped under headers by their type, with the
 * header showing the item's name. Each cell loads a thumbnail through the shared image loader and
 * marks the current cover with an overlay. getView keeps the grid as parentView and tags each
 * overlay with its PicItem, so refreshCoverList can later move the cover mark between visible
 * cells without rebinding them.
 */
package com.dalrotia.xiaobao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.PicItem;

import java.util.Arrays;
import java.util.List;

public class MySimpleArrayAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
	protected static final String TAG = MySimpleArrayAdapter.class.getSimpleName();

	/**
	 * Layout ids passed in by the caller. The header layout needs a TextView with
	 * android.R.id.text1. The item layout needs android.R.id.icon and R.id.current_cover_bg.
	 */
	private int mHeaderResId;
	private int mItemResId;

	private LayoutInflater mInflater;
	private List<PicItem> picItemList;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * Set on each getView call. refreshCoverList walks its children, so it is null until the grid
	 * has asked for a cell.
	 */
	private ViewGroup parentView;

	public MySimpleArrayAdapter(Context context, List<PicItem> picItems, int headerResId, int itemResId) {
		init(context, picItems, headerResId, itemResId);

	}

	/**
	 * Arrays.asList gives a fixed-size list backed by the array, so changes to the array show up
	 * here.
	 */
	public MySimpleArrayAdapter(Context context, PicItem[] picItems, int headerResId, int itemResId) {
		init(context, Arrays.asList(picItems), headerResId, itemResId);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return picItemList.size();
	}

	/**
	 * Items with the same type share a header id, so they fall under one header.
	 */
	@Override
	public long getHeaderId(int position) {
		return picItemList.get(position).type;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;

		// Reuse the recycled header and its holder when given one, and inflate only when there is
		// none.
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(mHeaderResId, parent, false);
			holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		PicItem picItem = getItem(position);
		holder.textView.setText(picItem.name);

		return convertView;
	}

	@Override
	public PicItem getItem(int position) {
		return picItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Kept so refreshCoverList can reach the cells that are on screen.
		parentView=parent;
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(mItemResId, parent, false);
			holder.imageView = (ImageView) convertView.findViewById(android.R.id.icon);
			holder.curCoverBg = (ImageView) convertView.findViewById(R.id.current_cover_bg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		PicItem picItem = getItem(position);
		String url = picItemList.get(position).Url;
		// wide images use the 300x300 thumbnail variant
		if (picItemList.get(position).Width > 300) {
			// Example: Url "a/b/pic.jpg" with Width 400 becomes "a/b/pic_300x300.jpg". The URL
			// must contain a '.', or lastIndexOf returns -1 and substring throws.
			url = url.substring(0, url.lastIndexOf('.')) + "_300x300" + url.substring(url.lastIndexOf('.'));
		}
		// The tag lets refreshCoverList find which item a visible cell shows.
		holder.curCoverBg.setTag(picItem);
		// The overlay is set on every bind, visible or gone, so a recycled cell never keeps an old
		// cover mark.
		if (MyApp.getCurCoverId() == picItemList.get(position).Id) {
			holder.curCoverBg.setVisibility(View.VISIBLE);
		} else {
			holder.curCoverBg.setVisibility(View.GONE);
		}
		imageLoader.getInstance().displayImage(url, holder.imageView, options, MyApp.imageLoadingListener);

		return convertView;
	}

	/**
	 * Updates only the rows currently attached to the grid. Each row's item is read from the tag
	 * that getView sets on its overlay. It needs getView to have run
	 * first so parentView is set.
	 */
	public void refreshCoverList(int oldCover,int curCover){
	   for(int i = 0 ; i < parentView.getChildCount();i++){
		   View coverBg = parentView.getChildAt(i).findViewById(R.id.current_cover_bg);
		   // Skip children that have no overlay or whose overlay has not been tagged by getView.
		   if(coverBg == null || !(coverBg.getTag() instanceof PicItem)){
			   continue;
		   }
		   PicItem picItem = (PicItem) coverBg.getTag();
		   if(picItem.Id == oldCover){
		      View view  = parentView.getChildAt(i);
		      ImageView imgBg = (ImageView) view.findViewById(R.id.current_cover_bg);
		      if(imgBg != null){
		    	  imgBg.setVisibility(View.GONE);
		      }
		   }
		   // If oldCover equals curCover, both branches match and the overlay ends up visible.
		   if(picItem.Id == curCover){
			   View view  = parentView.getChildAt(i);
			      ImageView imgBg = (ImageView) view.findViewById(R.id.current_cover_bg);
			      if(imgBg != null){
			    	  imgBg.setVisibility(View.VISIBLE);
			      }   
		   }
	   }
	}
	/**
	 * Shared by both constructors. The list is kept by reference, not copied. Loading and failed
	 * images use the same placeholder drawable, and results are cached in memory and on disk.
	 */
	private void init(Context context, List<PicItem> cityItems, int headerResId, int itemResId) {
		this.picItemList = cityItems;
		this.mHeaderResId = headerResId;
		this.mItemResId = itemResId;

		mInflater = LayoutInflater.from(context);
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.img_onloading)
				.showImageOnLoading(R.drawable.img_onloading)
				.cacheInMemory(true).cacheOnDisk(true)
				.build();
	}

	protected class ViewHolder {
		public ImageView imageView;
		public ImageView curCoverBg;
	}

	protected class HeaderViewHolder {
		public TextView textView;
	}

}
