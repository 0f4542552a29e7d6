/*
 * Shows one page of up to 28 smiley images in a grid and reports taps to the host Activity. The
 * page number comes from the "position" argument. The view is inflated in onCreateView and wired
 * up in onActivityCreated, which runs later, so initUi can find the grid. Page p covers smileName
 * indexes p*28 to p*28+27.
 */
package com.dalrotia.xiaobao.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalrotia.xiaobao.R;

public class SmileFragment extends Fragment implements OnItemClickListener {
	private int postionid;
	private GridView gridView;
	private SmileListener mSmileListener;
	private View view;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		initUi();
		super.onActivityCreated(savedInstanceState);
	}

	private void initUi() {
		// Requires arguments holding a position int; getArguments() returns null when none were
		// set.
		postionid = getArguments().getInt("position");
		gridView = (GridView) view.findViewById(R.id.chat_bottom_gridview);
		gridView.setAdapter(new SmileAdapter());
		gridView.setOnItemClickListener(this);

	}

	@Override
	public void onAttach(Activity activity) {
		// The host must implement SmileListener; otherwise this cast throws ClassCastException.
		mSmileListener = (SmileListener) activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.chat_smile_fragment, null, false);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// each page shows 28 smileys
		mSmileListener.SimleDrableEditext(
				SmileData.getInstance().smileMap.get(SmileData.getInstance().smileName[postionid
						* 28 + position]), SmileData.getInstance().smileName[postionid
						* 28 + position]);
	}

	public class SmileAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// With 75 smileys, pages 0 and 1 show 28 items and page 2 shows 75 - 56 = 19.
			if (SmileData.getInstance().smileMap.size() > ((postionid + 1)) * 28) {
				return 28;
			} else {
				return SmileData.getInstance().smileMap.size() - postionid * 28;
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled ImageView when the grid passes one in and creates a new one only
			// when it is null.
			var mImageView = (ImageView) convertView;
			if (mImageView == null) {
				mImageView = new ImageView(parent.getContext());
			}
			mImageView.setImageResource(SmileData.getInstance().smileMap.get(SmileData.getInstance().smileName[postionid
					* 28 + position]));
			return mImageView;
		}
	}
}
