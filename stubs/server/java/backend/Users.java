// Stand-in for the app's backend server: users, profiles, settings, version check, attentions, fans, near users and shields.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.Server.Api;
import backend.Server.Fail;
import backend.Server.Part;
import backend.Server.Req;
import backend.State.Attention;
import backend.State.Setting;
import backend.State.Shield;
import backend.State.User;

/**
 * Answers user-related request paths by reading and changing a shared State: register maps each
 * path to a handler, which reads parameters from Req, reports errors by throwing Fail with code
 * 500, and returns JSON or the strings "1", "0" or "". Login looks up a user by name and platform,
 * with platform defaulting to "qq", and creates one with default settings if none matches. Follow,
 * fan and block lists are filtered from State's lists, sorted by descending id and paged by an id
 * cursor. The near-user search pages by offset instead and puts users from the asker's city first.
 * Settings accept only known names, with values "0" or "1", or "0" to "2" for MessageDND.
 */
class Users {

	private final State s;

	Users(State s) {
		this.s = s;
	}

	void register(Map<String, Api> m) {
		m.put("gender/login", this::login);
		m.put("gender/get_user_info", this::getUserInfo);
		m.put("gender/get_user_info_by_id", this::getUserInfoById);
		m.put("gender/set_user_info", this::setUserInfo);
		m.put("gender/user_settings", this::userSettings);
		m.put("gender/check_version", this::checkVersion);
		m.put("gender/add_attention", this::addAttention);
		m.put("gender/delete_attention", this::deleteAttention);
		m.put("gender/check_attentioned", this::checkAttentioned);
		m.put("gender/get_attention_list", r -> attentionList(r, true));
		m.put("gender/get_fans_list", r -> attentionList(r, false));
		m.put("gender/search_near", this::searchNear);
		m.put("gender/get_shield_list", this::shieldList);
		m.put("gender/delete_shield", this::deleteShield);
	}

	/** userName, platform, userNick, userIcon, gender: creates or updates the user of (userName, platform). */
	private Object login(Req r) throws Fail {
		String name = r.text("userName");
		if (name == null) {
			throw new Fail(500, "登录信息不完整");
		}
		String platform = r.text("platform") == null ? "qq" : r.text("platform");
		User u = find(name, platform);
		if (u == null) {
			u = new User();
			u.UserId = s.nextId("user");
			u.UserNumber = u.UserId;
			u.UserName = name;
			u.Platform = platform;
			u.UserNick = name;
			s.applyDefaultSettings(u);
			s.users.put(u.UserId, u);
		}
		if (r.text("userNick") != null) {
			u.UserNick = r.text("userNick");
		}
		if (r.text("userIcon") != null) {
			u.UserIcon = r.text("userIcon");
		}
		if (r.text("homeUrl") != null) {
			u.HomeUrl = r.text("homeUrl");
		}
		setGender(u, r.text("gender"));
		return s.userJson(u, r);
	}

	private User find(String name, String platform) {
		for (User u : s.users.values()) {
			if (name.equals(u.UserName) && platform.equals(u.Platform)) {
				return u;
			}
		}
		return null;
	}

	private static void setGender(User u, String gender) {
		if ("man".equals(gender) || "woman".equals(gender) || "none".equals(gender)) {
			u.Gender = gender;
		}
	}

	/** userName, platform: the user's own UserInfo with live counters. */
	private Object getUserInfo(Req r) throws Fail {
		String name = r.text("userName");
		User u = name == null ? s.user(r, "userId") : find(name, r.text("platform") == null ? "qq" : r.text("platform"));
		if (u == null) {
			throw new Fail(500, "用户不存在");
		}
		return s.userJson(u, r);
	}

	/** userId (viewer, may be 0), showUserId: that user's UserInfo with IsAttentioned and CanMessage. */
	private Object getUserInfoById(Req r) throws Fail {
		User u = s.user(r, "showUserId");
		if (u == null) {
			throw new Fail(500, "用户不存在");
		}
		User viewer = s.user(r, "userId");
		JSONObject o = s.userJson(u, r);
		if (viewer != u) {
			for (String key : new String[] { "Mobile", "QQ", "Address", "RealName", "AllMessages", "UnreadMessages", "Messages" }) {
				o.remove(key);
			}
		}
		State.put(o, "IsAttentioned", viewer != null && s.findAttention(viewer.UserId, u.UserId) != null);
		State.put(o, "CanMessage", s.canMessage(viewer, u));
		return o;
	}

	/** userId, userNick, gender, realName, mobile, qq, address, city, file userIcon: saves and echoes the UserInfo. */
	private Object setUserInfo(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		if (r.text("userNick") != null) {
			u.UserNick = r.text("userNick");
		}
		setGender(u, r.text("gender"));
		if (r.str("realName") != null) {
			u.RealName = r.str("realName").trim();
		}
		if (r.str("mobile") != null) {
			u.Mobile = r.str("mobile").trim();
		}
		if (r.str("qq") != null) {
			u.QQ = r.str("qq").trim();
		}
		if (r.str("address") != null) {
			u.Address = r.str("address").trim();
		}
		if (r.text("city") != null) {
			u.City = r.text("city");
		}
		Part icon = r.file("userIcon");
		if (icon != null) {
			u.UserIcon = s.store(icon, "icon", "jpg");
		}
		return s.userJson(u, r);
	}

	/** userId (0 = defaults), data = [{"Name":"value"},...]: applies data and answers {"result":[Setting...]}. */
	private Object userSettings(Req r) throws Fail {
		User u = s.user(r, "userId");
		String data = r.text("data");
		if (data != null) {
			if (u == null) {
				throw new Fail(500, "请先登录");
			}
			Map<String, String> changes = new LinkedHashMap<String, String>();
			try {
				JSONArray list = new JSONArray(data);
				for (int i = 0; i < list.length(); i++) {
					JSONObject o = list.getJSONObject(i);
					JSONArray names = o.names();
					for (int j = 0; names != null && j < names.length(); j++) {
						String name = names.getString(j);
						String value = o.getString(name);
						if (!validSetting(name, value)) {
							throw new Fail(500, "设置项无效：" + name);
						}
						changes.put(name, value);
					}
				}
			} catch (JSONException e) {
				throw new Fail(500, "设置数据格式错误");
			}
			u.settings.putAll(changes);
		}
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (Setting x : s.defaultSettings) {
			result.add(State.obj("SettingId", x.SettingId, "UserId", u == null ? 0 : u.UserId, "SettingName", x.Name,
					"SettingValue", u == null ? x.Value : u.settings.get(x.Name), "SettingIntro", x.Intro));
		}
		return State.obj("result", State.arr(result));
	}

	private boolean validSetting(String name, String value) {
		boolean known = false;
		for (Setting x : s.defaultSettings) {
			known |= x.Name.equals(name);
		}
		if (!known) {
			return false;
		}
		if (name.equals("MessageDND")) {
			return value.equals("0") || value.equals("1") || value.equals("2");
		}
		return value.equals("0") || value.equals("1");
	}

	/** client, versionCode, channel, osVersion: empty body when current, else the Version object. */
	private Object checkVersion(Req r) {
		if (r.num("versionCode", 0) >= s.version.code) {
			return "";
		}
		return State.obj("VersionCode", String.valueOf(s.version.code), "VersionName", s.version.name,
				"UpdateLog", s.version.notes, "Url", r.url(s.version.file), "Necessary", s.version.necessary ? 1 : 0);
	}

	private User target(Req r) throws Fail {
		User t = s.user(r, "targetId");
		if (t == null) {
			throw new Fail(500, "用户不存在");
		}
		return t;
	}

	/** userId, targetId: userId follows targetId. */
	private Object addAttention(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		User t = target(r);
		if (u == t) {
			throw new Fail(500, "不能关注自己");
		}
		if (s.findAttention(u.UserId, t.UserId) == null) {
			Attention a = new Attention();
			a.AttentionId = s.nextId("attention");
			a.UserId = u.UserId;
			a.TargetId = t.UserId;
			a.Time = s.now();
			s.attentions.add(a);
		}
		return "1";
	}

	private Object deleteAttention(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		Attention a = s.findAttention(u.UserId, target(r).UserId);
		if (a != null) {
			s.attentions.remove(a);
		}
		return "1";
	}

	/** userId, targetId: "1" when userId follows targetId, else "0". */
	private Object checkAttentioned(Req r) {
		return s.findAttention(r.num("userId", 0), r.num("targetId", 0)) != null ? "1" : "0";
	}

	/** userId (whose list), startId (AttentionId cursor), pageSize: {"count","result":[Fans]} newest first. */
	private Object attentionList(Req r, boolean outgoing) throws Fail {
		int userId = r.num("userId", 0);
		long startId = r.lng("startId", Long.MAX_VALUE);
		List<Attention> all = new ArrayList<Attention>();
		for (Attention a : s.attentions) {
			if ((outgoing ? a.UserId : a.TargetId) == userId) {
				all.add(a);
			}
		}
		all.sort((x, y) -> Integer.compare(y.AttentionId, x.AttentionId));
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (Attention a : all) {
			if (a.AttentionId < startId && page.size() < r.pageSize()) {
				User other = s.users.get(outgoing ? a.TargetId : a.UserId);
				page.add(s.fansJson(other, a.AttentionId, a.Time, r));
			}
		}
		return State.countResult(all.size(), page);
	}

	/** userId, startId (offset): other users, same city as the asker first, newest first; AttentionId = asker's follow id or 0. */
	private Object searchNear(Req r) throws Fail {
		User me = s.user(r, "userId");
		List<User> all = new ArrayList<User>();
		for (User u : s.users.values()) {
			if (u != me) {
				all.add(u);
			}
		}
		String city = me == null ? null : me.City;
		all.sort((x, y) -> {
			int c = Boolean.compare(city != null && city.equals(y.City), city != null && city.equals(x.City));
			return c != 0 ? c : Integer.compare(y.UserId, x.UserId);
		});
		int offset = Math.max(0, r.num("startId", 0));
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (int i = offset; i < all.size() && page.size() < r.pageSize(); i++) {
			page.add(s.fansJson(all.get(i), s.attentionId(me, all.get(i).UserId), 0, r));
		}
		return State.countResult(all.size(), page);
	}

	/** userId, startId (ShieldId cursor), pageSize: {"count","result":[ShieldUser]}. */
	private Object shieldList(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		long startId = r.lng("startId", Long.MAX_VALUE);
		List<Shield> all = new ArrayList<Shield>();
		for (Shield x : s.shields) {
			if (x.UserId == u.UserId) {
				all.add(x);
			}
		}
		all.sort((x, y) -> Integer.compare(y.ShieldId, x.ShieldId));
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (Shield x : all) {
			if (x.ShieldId < startId && page.size() < r.pageSize()) {
				User t = s.users.get(x.TargetId);
				page.add(State.obj("ShieldId", x.ShieldId, "UserId", t.UserId, "IsVip", State.isVip(t) ? 1 : 0,
						"UserNick", t.UserNick, "UserIcon", r.url(t.UserIcon), "ShieldTime", x.Time));
			}
		}
		return State.countResult(all.size(), page);
	}

	/** userId, targetId: lifts the block. */
	private Object deleteShield(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		Shield x = s.findShield(u.UserId, r.num("targetId", 0));
		if (x != null) {
			s.shields.remove(x);
		}
		return "1";
	}
}
