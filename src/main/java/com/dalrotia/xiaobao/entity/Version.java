/*
 * Parses an update-check reply from JSON text into a Version, returning null when the text is null
 * or any required key is missing or malformed.
 */
package com.dalrotia.xiaobao.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class Version extends BaseEntity {

	public String VersionCode = null;
	public String VersionName = null;
	public String UpdateLog = null;
	public String Url = null;
	public boolean Necessary = false;

	public static Version parseJson(String content) {
		Version result = null;
		if (content == null) {
			return result;
		}
		try {
			JSONObject jsonobj = new JSONObject(content);
			result = new Version();
			result.VersionCode = jsonobj.getString("VersionCode");
			result.VersionName = jsonobj.getString("VersionName");
			result.UpdateLog = jsonobj.getString("UpdateLog");
			if (!jsonobj.isNull("Url")) {
				result.Url = jsonobj.getString("Url");
			}
			if (!jsonobj.isNull("Necessary")) {
				// Necessary is an integer flag: any positive value sets it, so 1 gives true while
				// 0 or -1 give false.
				result.Necessary = jsonobj.getInt("Necessary") > 0 ? true : false;
			}
		} catch (JSONException exp) {
			exp.printStackTrace();
			result = null;
		}
		return result;
	}
}
