package com.dalrotia.xiaobao.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad action (show, hit, install, activate, task:...) waiting to be reported to the ad server.
 * Status 0 is pending, 1 is reported.
 */
public class AdAction extends BaseEntity implements Serializable {

	public String AdId;
	public String AdAction;
	/**
	 * 创建时间(毫秒)
	 */
	public long Created;
	public Integer Status = 0;

	public String toJson() {
		JSONObject map = new JSONObject();
		try {
			map.put("AdId", AdId);
			map.put("AdAction", AdAction);
			map.put("Created", Created);
			// A null Status leaves the key out, since org.json's put removes a key given null.
			map.put("Status", Status);
			return map.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only on JSONException; toString then returns null too.
		return null;
	}

	/**
	 * The JSON object, so that a List of actions prints as a JSON array.
	 */
	@Override
	public String toString() {
		return toJson();
	}
}
