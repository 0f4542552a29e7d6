/*
 * Runs a two-level area picker. A background task reads the raw "city" resource into a map keyed
 * "province" and "city", and the province list is shown. Tapping a province shows the cities whose
 * code starts with the province code's first two characters, sorted by code. Tapping a city
 * returns it with the province name. The type field is shared by the click handler, goback and the
 * adapter, and it decides which level is shown and whether rows show an arrow.
 */
package com.dalrotia.xiaobao;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrotia.xiaobao.entity.Area;
import com.dalrotia.xiaobao.util.AsyncTask;
import com.dalrotia.xiaobao.util.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectAreaActivity extends FragmentActivity implements View.OnClickListener {
	// 控件
	private ProgressBar progHeader;
	private ListView listView;

	// 控制属性
	private AreaAdapter adapter = null;
	private Map<String, List<Area>> areaSet;
	private Button btnBack;
	private String provinceName;

	private static final int TYPE_PROVINCE = 1; // 省
	private static final int TYPE_CITY = 2; // 城市
	private int type = TYPE_PROVINCE;
	/**
	 * The first visible province row is saved on entering a province so that goback can scroll
	 * back to it.
	 */
	private int lastPosition = 0;

	// 排序
	private Comparator<Area> comparator = new Comparator<Area>() {

		@Override
		public int compare(Area lhs, Area rhs) {
			return lhs.Code.compareTo(rhs.Code);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化控件
		setContentView(R.layout.select_area);
		initView();

		// 绑定数据
		loadData();
	}

	private void initView() {
		// 标题栏按钮
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		// 初始化控件
		progHeader = (ProgressBar) findViewById(R.id.progHeader);
		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view,
					int position,
					long id) {
				// getItem returns null past the end of the list, but a tapped position is always
				// inside the list.
				Area item = adapter.getItem(position);

				if (type == TYPE_PROVINCE) {
					type = TYPE_CITY;
					provinceName = item.Name;

					// 记录上一次位置
					lastPosition = listView.getFirstVisiblePosition();

					// 取前2位
					adapter.reload(getCitys(areaSet.get("city"),
							item.Code.substring(0, 2)));
					adapter.notifyDataSetChanged();
					listView.setSelection(0);
				} else // 返回
				{
					// 返回结果
					Intent intent = new Intent();
					intent.putExtra("City", item);
					intent.putExtra("Province", provinceName);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

	}

	private void loadData() {
		// 加载地区数据
		progHeader.setVisibility(View.VISIBLE);
		AsyncTaskLoadArea taskLoadArea = new AsyncTaskLoadArea();
		taskLoadArea.executeExt();
	}

	/**
	 * The first call creates the adapter with an empty list. Provinces are loaded only when the
	 * map is non-empty and the province level is active. After that it either attaches the adapter
	 * or notifies it of the change.
	 */
	private void bindList() {
		List<Area> areas = new ArrayList<Area>();

		if (adapter == null) {
			adapter = new AreaAdapter(areas);
		}

		if (areaSet != null && areaSet.size() > 0 && type == TYPE_PROVINCE) {
			List<Area> areas1 = areaSet.get("province");
			adapter.reload(areas1);
		}

		if (listView.getAdapter() == null) {
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds a new list, so the shared "city" list in areaSet is neither filtered nor reordered.
	 */
	private List<Area> getCitys(List<Area> list, String code) {
		List<Area> citys = new ArrayList<Area>();

		for (Area city : list) {
			if (city.Code.startsWith(code)) {
				citys.add(city);
			}
		}

		// 排序
		Collections.sort(citys, comparator);

		return citys;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			goback();
		}
	}

	// 监听返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The back key is always consumed and routed to goback, so at city level it returns to the
		// provinces instead of closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goback();

			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * At province level it finishes the activity. At city level it restores the province list,
	 * scrolls to the saved row and clears provinceName.
	 */
	private void goback() {
		if (type == TYPE_PROVINCE) {
			finish();
		} else {
			type = TYPE_PROVINCE;
			adapter.reload(areaSet.get("province"));
			adapter.notifyDataSetChanged();
			listView.setSelection(lastPosition);
			provinceName = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// <List视图适配器
	protected class AreaAdapter extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();
		private List<Area> list;

		public AreaAdapter(List<Area> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Area getItem(int position) {
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		/**
		 * The adapter keeps the given list itself rather than a copy, so addItem, removeItem and
		 * clear act on the caller's list.
		 */
		public void reload(List<Area> list) {
			this.list = list;
		}

		public void addItem(Area item) {
			list.add(item);
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public List<Area> getAllItem() {
			return list;
		}

		public void clear() {
			this.list.clear();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Area item = list.get(position);
			ViewHolder holder = null;

			// [1]创建View
			if (convertView == null) {
				// 创建View
				convertView = inflater.inflate(R.layout.list_item_area, null);

				// 创建控件
				holder = new ViewHolder();
				holder.labName = (TextView) convertView.findViewById(R.id.lib_labName);
				holder.imgArrow = (ImageView) convertView.findViewById(R.id.lib_imgArrow);

				// 保存到View
				convertView.setTag(holder);
			} else {
				// 获取对象
				holder = (ViewHolder) convertView.getTag();
			}

			// [2]绑定数据
			holder.labName.setText(item.Name);

			// The arrow shows that a row opens a further level, so only province rows show it.
			if (type == TYPE_PROVINCE) {
				holder.imgArrow.setVisibility(View.VISIBLE);
			} else {
				holder.imgArrow.setVisibility(View.GONE);
			}

			return convertView;
		}

		// 控件
		private class ViewHolder {
			TextView labName;
			ImageView imgArrow;
		}
	}

	// >List视图适配器

	// 加载地区文件
	private class AsyncTaskLoadArea extends AsyncTask<Void, Void, Map<String, List<Area>>> {
		@Override
		protected Map<String, List<Area>> doInBackground(Void... arg0) {
			// 读取JSON
			InputStream inStream = null;
			StringBuilder json = new StringBuilder();
			Utility.println("taskLoadArea.doInBackground");
			try {
				inStream = getResources().openRawResource(R.raw.city);
				// 读取
				BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
				String line;
				while ((line = reader.readLine()) != null) {
					json.append(line).append("\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}

			// 解析JSON
			Map<String, List<Area>> areas = new HashMap<String, List<Area>>();
			if (json.length() > 0) {
				areas = Area.parseAreaSet(json.toString());
			}

			return areas;
		}

		@Override
		protected void onPostExecute(Map<String, List<Area>> result) {
			// 刷新列表
			progHeader.setVisibility(View.GONE);
			// areaSet is assigned on the UI thread before bindList reads it.
			areaSet = result;
			bindList();
		}
	}
}
