package com.dalrotia.xiaobao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地区: a province or a city, by its administrative code. A city's code starts with the first
 * two digits of its province's code.
 */
public class Area extends BaseEntity implements Serializable {

	public String Code;
	public String Name;

	/**
	 * Reads the area file {"province":[{"Code","Name"}...],"city":[{"Code","Name"}...]}: each key
	 * holding an array becomes a list of that name, in file order. SelectAreaActivity lists
	 * "province" and picks a province's cities out of "city" by the first two code digits.
	 * Malformed text gives an empty map; entries without a Code are dropped.
	 */
	public static Map<String, List<Area>> parseAreaSet(String json) {
		Map<String, List<Area>> resu = new HashMap<String, List<Area>>();
		try {
			JSONObject obj = new JSONObject(json);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// optJSONArray gives null for a value that is not an array, so such keys are
				// skipped.
				JSONArray array = obj.optJSONArray(key);
				if (array != null) {
					List<Area> list = new ArrayList<Area>();
					addAreas(list, array);
					resu.put(key, list);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A failure partway through drops the lists already filled, so the caller gets every
			// key or none.
			resu.clear();
		}
		return resu;
	}

	private static void addAreas(List<Area> list, JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			// isNull is true for a missing key and for JSON null alike, so an entry without a Code
			// never reaches the list.
			if (item == null || item.isNull("Code")) {
				continue;
			}
			Area area = new Area();
			area.Code = item.getString("Code");
			if (!item.isNull("Name")) {
				area.Name = item.getString("Name");
			}
			list.add(area);
		}
	}
}
