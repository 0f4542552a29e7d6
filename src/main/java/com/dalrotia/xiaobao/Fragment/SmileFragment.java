/*
 * Shows emoticons in swipeable pages of six, with a row of radio-button dots marking the current
 * page. A tapped emoticon goes to the hosting activity when it implements StatusListener.
 * onCreateView only builds empty views, and nothing is filled until showPage is called. showPage
 * takes the list cached in MyApp, or fetches it from the server, caches it and then binds it.
 * bindData splits the list into pages and shows one dot per page; the inner adapter builds each
 * page as two rows of three cells whose clicks go to this fragment's onClick.
 */
package com.dalrotia.xiaobao.Fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dalrotia.xiaobao.AsyncTaskRequestAPI;
import com.dalrotia.xiaobao.MyApp;
import com.dalrotia.xiaobao.OnAsyncTaskEventListener;
import com.dalrotia.xiaobao.R;
import com.dalrotia.xiaobao.entity.Smilies;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class SmileFragment extends Fragment implements View.OnClickListener {
	/**
	 * getView lays out exactly 2 rows of 3 cells, so this page size matches what one page can
	 * show.
	 */
	private static final int PAGE_SIZE = 6;// 每页显示的表情数量
	private List<Smilies> smiliesList;
	private ViewPager viewPager1;
	private RadioGroup pnlPagerPoint;
	private StatusListener statusListener = null;

	@Override
	public void onAttach(Activity activity) {
		if (activity instanceof StatusListener)
			statusListener = (StatusListener) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		statusListener = null;
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.smilelist, container, false);
		initView(view);
		return view;
	}

	private void initView(View view) {
		viewPager1 = (ViewPager) view.findViewById(R.id.viewPager1);
		viewPager1.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				// Only visible dots take part; dot i is checked exactly when i equals the selected
				// page.
				for (int i = 0; i < pnlPagerPoint.getChildCount(); i++) {
					if (pnlPagerPoint.getChildAt(i).getVisibility() == View.VISIBLE) {
						RadioButton rdo = (RadioButton) pnlPagerPoint.getChildAt(i);
						if (i == position)
							rdo.setChecked(true);
						else
							rdo.setChecked(false);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		pnlPagerPoint = (RadioGroup) view.findViewById(R.id.pnlPagerPoint);
	}

	public void showPage() {
		// Does nothing while the fragment has no activity. A cached list binds at once, while a
		// null cache triggers a request and the bind happens in its callback.
		if (getActivity() != null) {
			smiliesList = MyApp.getSmilies();
			Utility.println("SmileFragment.showPage:" + smiliesList);
			if (smiliesList == null) {
				loadSmilies();
			} else {
				bindData();
			}
		}
	}

	private void bindData() {
		// Ceiling of size over PAGE_SIZE: 13 items give 3 pages, 12 give 2. An empty list
		// gives 0 pages.
		int pageCount = (smiliesList.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		// Each child of the radio group is one page dot, and dots beyond pageCount are hidden.
		for (int i = 0; i < pnlPagerPoint.getChildCount(); i++) {
			if (i < pageCount) {
				pnlPagerPoint.getChildAt(i).setVisibility(View.VISIBLE);
			} else {
				pnlPagerPoint.getChildAt(i).setVisibility(View.GONE);
			}
		}

		int index = 0;
		List<List<Smilies>> pageData = new ArrayList<List<Smilies>>();
		// Pages fill in order, and the inner loop stops when the list runs out, so 13 items give
		// pages of 6, 6 and 1 without reading past the end.
		for (int p = 0; p < pageCount; p++) {
			List<Smilies> list = new ArrayList<Smilies>();
			for (int j = 0; j < PAGE_SIZE; j++) {
				list.add(smiliesList.get(index));
				index += 1;
				if (index >= smiliesList.size())
					break;
			}
			pageData.add(list);
		}
		SmilePagerAdapter adapter = new SmilePagerAdapter(pageData);
		viewPager1.setAdapter(adapter);
		// Each bind installs a new adapter and returns to the first page.
		viewPager1.setCurrentItem(0);
	}

	public interface StatusListener {
		public void onSmiliesSelected(Smilies smilies);
	}

	public class SmilePagerAdapter extends PagerAdapter {
		private List<List<Smilies>> pageData = null;
		private LayoutInflater inflater;
		private ImageLoader imageLoader = ImageLoader.getInstance();
		private SimpleImageLoadingListener imageLoadingListener = new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				Utility.println("onLoadingFailed(" + imageUri + "):" + failReason.getType());
			}
		};

		@Override
		public int getCount() {
			return pageData.size();
		}

		/**
		 * Takes the inflater from the fragment's activity, so the adapter is created only while
		 * the fragment is attached.
		 */
		public SmilePagerAdapter(List<List<Smilies>> pageData) {
			this.pageData = pageData;
			this.inflater = getActivity().getLayoutInflater();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = getView(container, pageData.get(position));
			container.addView(v);
			return v;
		}

		private View getView(ViewGroup container, List<Smilies> data) {
			LinearLayout parent = new LinearLayout(getActivity());
			parent.setOrientation(LinearLayout.VERTICAL);
			parent.setGravity(Gravity.CENTER);
			// Cell index r*3+c runs from 0 to 5 across the two rows. Cells past the end of a short
			// page are INVISIBLE rather than GONE, so they still take up their space and the grid
			// keeps its shape.
			for (int r = 0; r < 2; r++) {
				LinearLayout row = new LinearLayout(getActivity());
				row.setOrientation(LinearLayout.HORIZONTAL);
				for (int c = 0; c < 3; c++) {
					View subv = inflater.inflate(R.layout.list_item_smile, null);
					int index = r * 3 + c;
					if (index < data.size()) {
						Smilies item = data.get(index);
						ImageView imgIcon = (ImageView) subv.findViewById(R.id.imgIcon);
						if (item.Icon != null) {
							imageLoader.displayImage(item.Icon, imgIcon, MyApp.userIconOptions, imageLoadingListener);
						}
						// The tag carries the item, and the shared id routes the click to the
						// btnFace case in onClick.
						subv.setTag(item);
						subv.setId(R.id.btnFace);
						subv.setClickable(true);
						subv.setOnClickListener(SmileFragment.this);
					} else {
						subv.setVisibility(View.INVISIBLE);
					}
					// The params are changed only after addView, which supplies LinearLayout
					// params to a view inflated with no parent; weight 1 gives each of the three
					// cells an equal share of the row.
					row.addView(subv);
					((LinearLayout.LayoutParams) subv.getLayoutParams()).width = 200;
					((LinearLayout.LayoutParams) subv.getLayoutParams()).weight = 1;
				}
				parent.addView(row);
			}
			return parent;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager discard and rebuild every page whenever the adapter
			// reports a change.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View v, Object o) {
			return v == ((View) o);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnFace:
				Smilies smilies = (Smilies) v.getTag();
				if (smilies != null && statusListener != null)
					statusListener.onSmiliesSelected(smilies);
				break;
		}
	}

	private void loadSmilies() {
		AsyncTaskRequestAPI taskRequest = new AsyncTaskRequestAPI(getActivity().getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/comment_smilies";
		if (MyApp.getTicket() != null)
			request.addArgument("userId", MyApp.getTicket().UserId);
		taskRequest.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {
			@Override
			public void OnPostExecute(ResponsePacket response) {
				// Replies that arrive after the fragment has lost its activity are ignored, and a
				// reply must start as a JSON array.
				if (getActivity() != null) {
					if (response.Error != null) {
						Utility.showToast(getActivity().getApplicationContext(), response.Error.Message, Toast.LENGTH_LONG);
					} else if (!response.ResponseHTML.startsWith("[")) {
						Utility.showToast(getActivity().getApplicationContext(), R.string.alert_NetWorkErr, Toast.LENGTH_LONG);
					} else {
						// A non-null parsed list is cached in MyApp, so later showPage calls bind
						// without a request.
						smiliesList = Smilies.parseJsonArray(response.ResponseHTML);
						if (smiliesList != null) {
							MyApp.setSmilies(smiliesList);
							bindData();
						}
					}
				}
			}
		});
		taskRequest.executeExt(request);
	}
}
