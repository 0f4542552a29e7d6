// Stand-in for the app's backend server: its ad-service part (no ads to show; every reported action is kept for tests to read).
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Server.Api;
import backend.Server.Req;

class Ads {

	private final State s;

	Ads(State s) {
		this.s = s;
	}

	void register(Map<String, Api> m) {
		m.put("get_ad_banner", r -> new JSONObject());
		m.put("get_ad_list_by_ids", r -> new JSONArray());
		m.put("get_ad_wall_list", r -> new JSONArray());
		m.put("ad_action", this::report);
		m.put("batch_action", this::report);
	}

	/** ad_action (adId, action) and batch_action (actions): the form fields are kept in State.adReports. */
	private Object report(Req r) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		m.put("api", r.api);
		m.putAll(r.args);
		m.remove("json");
		s.adReports.add(m);
		return "1";
	}
}
