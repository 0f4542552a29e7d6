// Stand-in for the app's backend server: its in-memory state, the seed it starts from, the JSON shapes the client reads, and the hooks tests call.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.Server.Fail;
import backend.Server.Part;
import backend.Server.Req;

/**
 * Everything the backend holds for the life of the process. Seeded from seed.json with what exists before any user
 * acts; every other list is computed from the records below. All access is under this object's lock (the server
 * takes it for each call; the public hooks are synchronized).
 */
public class State {

	/**
	 * Audit rule for community votes: a pending article passes when its good votes reach its bad votes plus this
	 * margin, and is refused when its bad votes reach its good votes plus this margin.
	 */
	public static final int AUDIT_MARGIN = 3;
	/** A passed article with at least this many likes belongs to the essence list (32). */
	public static final int ESSENCE_GOODS = 10;
	/** A comment with at least this many likes is listed in "ontop" on the first comment page. */
	public static final int HOT_COMMENT_GOODS = 3;
	/** Level from which a user is an editor (audit zone, pass, tag, delete). */
	public static final int EDITOR_LEVEL = 10;
	/** Level from which a user is a moderator (top, shut up, warn, exclude from random). */
	public static final int MODERATOR_LEVEL = 20;

	static final int PAGE = 20;
	static final int CATEGORY_TEXT = 1;
	static final int CATEGORY_PIC = 16;
	static final int CATEGORY_AUDIO = 29;
	static final int CATEGORY_HOT = 30;
	static final int CATEGORY_ESSENCE = 32;
	static final int AUDIT_PENDING = 0;
	static final int AUDIT_PASSED = 1;
	static final int AUDIT_REFUSED = 2;

	// ------------------------------------------------------------------ records

	static class User {
		int UserId;
		int UserNumber;
		String Platform;
		String UserName;
		String UserNick;
		String UserIcon;
		String Gender = "none";
		String HomeUrl;
		String Mobile;
		String QQ;
		String City;
		String Address;
		String RealName;
		String CurrentCover;
		String CommentStyle;
		String Location;
		double LonX;
		double LatY;
		int Level = 1;
		int Point;
		int Money;
		int VipPoint;
		int CanTryoutVip = 1;
		long VipExpires;
		boolean ShutUp;
		final Map<String, String> settings = new LinkedHashMap<String, String>();
		/** task kind -> the day (yyyy-MM-dd) it was last done */
		final Map<String, String> tasksDone = new HashMap<String, String>();
		String redPacketDay;
	}

	static class Article {
		int ArticleId;
		int UserId;
		String Title = "";
		String Content;
		String Subject;
		String PicFile;
		int PicWidth;
		int PicHeight;
		/** the pictures after the first of a post of several pictures */
		final List<Picture> morePics = new ArrayList<Picture>();
		/** the page of a web post, which the app opens in its browser */
		String WapUrl;
		String AudioFile;
		int Duration;
		int MusicId;
		long PostTime;
		long Pubtime;
		int AuditStatus;
		String Tag;
		boolean Top;
		boolean NoRandom;
		int Goods;
		int Shares;
		int Hits;
		int Favorites;
		int lastFloor;
		final List<Vote> votes = new ArrayList<Vote>();
		final Set<String> likers = new HashSet<String>();
		final List<String> reports = new ArrayList<String>();
	}

	static class Picture {
		String File;
		int Width;
		int Height;
	}

	static class Vote {
		int UserId;
		String DeviceId;
		boolean good;
	}

	static class Comment {
		int CommentId;
		int ArticleId;
		int UserId;
		String DeviceId;
		String Text;
		String FaceFile;
		int FaceWidth;
		int FaceHeight;
		int AtUserId;
		int AtCommentId;
		Smilie smilie;
		int Floor;
		int CommentGoods;
		long Pubtime;
		final Set<String> likers = new HashSet<String>();
		final List<String> reports = new ArrayList<String>();
	}

	static class Favorite {
		int FavoriteId;
		int UserId;
		int ArticleId;
		long Time;
	}

	static class Attention {
		int AttentionId;
		int UserId;
		int TargetId;
		long Time;
	}

	static class Shield {
		int ShieldId;
		int UserId;
		int TargetId;
		long Time;
	}

	/** A notification in a user's message box. */
	static class Notice {
		int MessageId;
		int UserId;
		int FromUserId;
		int Type;
		String Content;
		String Extend;
		/** the article the notice is about, 0 if none */
		int ArticleId;
		long Pubtime;
		boolean IsReaded;
	}

	static class PrivateMessage {
		int MessageId;
		int FromUserId;
		int ToUserId;
		String Content;
		long Pubtime;
	}

	static class Dialogue {
		int DialogueId;
		int UserId;
		int OppositeId;
		int LastUserId;
		String Content;
		long LastTime;
		boolean IsReaded;
	}

	static class Subject {
		int SubjectId;
		String Name;
		int CanPostArticle;
		int Recommend;
		String Banner;
		String Icon;
		String Intro;
		String Rule;
		String Award;
		long BeginTime;
		long EndTime;
		long Pubtime;
	}

	static class Gift {
		int GiftId;
		String GiftName;
		String Icon;
		int Money;
		int IsVirtual;
	}

	static class Prize {
		int Position;
		int Result;
		int AwardMoney;
		int Weight;
		Gift gift;
	}

	static class WinningLog {
		int LogId;
		int UserId;
		int GiftId;
		String GiftName;
		String LotteryId;
		long CreateDate;
		int Status;
		String contact;
	}

	static class ExchangeLog {
		int LogId;
		int UserId;
		int GiftId;
		String GiftName;
		int Money;
		long CreateDate;
		int Status;
		String contact;
	}

	static class Music {
		int MusicId;
		String Name;
		String Icon;
		String Audio;
	}

	static class CoverGroup {
		int type;
		String name;
	}

	static class CoverPic {
		int Id;
		int UserId;
		int type;
		String File;
		int Width;
		int Height;
	}

	static class Smilie {
		int SmiliesId;
		String Name;
		String Icon;
		int Width;
		int Height;
	}

	static class Task {
		String TaskName;
		String Kind;
		String Intro;
		int Money;
	}

	static class Setting {
		int SettingId;
		String Name;
		String Value;
		String Intro;
	}

	static class Version {
		int code;
		String name;
		String notes;
		String file;
		boolean necessary;
	}

	static class SmsOrder {
		int OrderId;
		int UserId;
		String Mobile;
		String Amount;
		String Status;
	}

	// ------------------------------------------------------------------ state

	final File filesDir;
	final Random random = new Random();
	private long lastTime;
	private final Map<String, Integer> counters = new HashMap<String, Integer>();

	final Map<Integer, String> categories = new LinkedHashMap<Integer, String>();
	final List<Subject> subjects = new ArrayList<Subject>();
	final List<Gift> gifts = new ArrayList<Gift>();
	final List<Prize> prizes = new ArrayList<Prize>();
	final List<Music> music = new ArrayList<Music>();
	final List<CoverGroup> coverGroups = new ArrayList<CoverGroup>();
	final List<CoverPic> covers = new ArrayList<CoverPic>();
	final List<Smilie> smilies = new ArrayList<Smilie>();
	final List<Task> tasks = new ArrayList<Task>();
	final List<Setting> defaultSettings = new ArrayList<Setting>();
	final Map<Integer, Integer> vipGoldPrices = new LinkedHashMap<Integer, Integer>();
	int trialVipGold;
	int lotteryCost;
	int redPacketMin;
	int redPacketMax;
	// the grab-gold event: its days, the time of day its round starts, and the coins of a round
	final List<LocalDate> grabGoldDays = new ArrayList<LocalDate>();
	LocalTime grabGoldRound;
	JSONArray grabGolds;
	final Version version = new Version();

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final List<Article> articles = new ArrayList<Article>();
	final List<Comment> comments = new ArrayList<Comment>();
	final List<Favorite> favorites = new ArrayList<Favorite>();
	final List<Attention> attentions = new ArrayList<Attention>();
	final List<Shield> shields = new ArrayList<Shield>();
	final List<Notice> notices = new ArrayList<Notice>();
	final List<PrivateMessage> privateMessages = new ArrayList<PrivateMessage>();
	final List<Dialogue> dialogues = new ArrayList<Dialogue>();
	final List<WinningLog> winningLogs = new ArrayList<WinningLog>();
	final List<ExchangeLog> exchangeLogs = new ArrayList<ExchangeLog>();
	final List<SmsOrder> smsOrders = new ArrayList<SmsOrder>();
	final List<Map<String, String>> adReports = new ArrayList<Map<String, String>>();

	private State(File filesDir) {
		this.filesDir = filesDir;
	}

	// ------------------------------------------------------------------ hooks for tests

	/** Sets a user's Level (EDITOR_LEVEL makes an editor, MODERATOR_LEVEL a moderator). */
	public synchronized void setLevel(int userId, int level) {
		requireUser(userId).Level = level;
	}

	/** Adds gold to a user's balance (a negative amount takes it away, down to 0). */
	public synchronized void giveGold(int userId, int amount) {
		User u = requireUser(userId);
		u.Money = Math.max(0, u.Money + amount);
	}

	/** Replaces the latest-version record that check_version compares against; the download stays the served update file. */
	public synchronized void setVersion(int versionCode, String versionName, String updateLog, boolean necessary) {
		version.code = versionCode;
		version.name = versionName;
		version.notes = updateLog;
		version.necessary = necessary;
	}

	/** Makes userId block targetId: targetId can no longer message userId (the app has no block control). */
	public synchronized void block(int userId, int targetId) {
		requireUser(userId);
		requireUser(targetId);
		if (findShield(userId, targetId) == null) {
			Shield s = new Shield();
			s.ShieldId = nextId("shield");
			s.UserId = userId;
			s.TargetId = targetId;
			s.Time = now();
			shields.add(s);
		}
	}

	/** The ad reports received so far (ad_action and batch_action form fields, plus "api"), oldest first. */
	public synchronized List<Map<String, String>> adReports() {
		List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : adReports) {
			copy.add(new LinkedHashMap<String, String>(m));
		}
		return copy;
	}

	private User requireUser(int userId) {
		User u = users.get(userId);
		if (u == null) {
			throw new IllegalArgumentException("no user " + userId);
		}
		return u;
	}

	// ------------------------------------------------------------------ seed

	static State load(File filesDir) throws IOException {
		State s = new State(filesDir);
		try {
			s.seed(new JSONObject(readSeed()));
		} catch (JSONException e) {
			throw new IOException("bad seed.json", e);
		}
		return s;
	}

	/** seed.json from the class path root, else stubs/server/seed.json under the working directory. */
	private static String readSeed() throws IOException {
		InputStream in = State.class.getResourceAsStream("/seed.json");
		if (in == null) {
			in = new FileInputStream(new File("stubs/server/seed.json"));
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	private void seed(JSONObject seed) throws JSONException, IOException {
		long start = System.currentTimeMillis();
		long day = 24L * 3600 * 1000;
		JSONArray files = seed.getJSONArray("files");
		for (int i = 0; i < files.length(); i++) {
			JSONObject f = files.getJSONObject(i);
			Files.write(new File(filesDir, f.getString("name")).toPath(), Media.generate(f));
		}
		JSONArray a = seed.getJSONArray("categories");
		for (int i = 0; i < a.length(); i++) {
			categories.put(a.getJSONObject(i).getInt("CategoryId"), a.getJSONObject(i).getString("Name"));
		}
		a = seed.getJSONArray("subjects");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Subject x = new Subject();
			x.SubjectId = o.getInt("SubjectId");
			x.Name = o.getString("Name");
			x.CanPostArticle = o.getInt("CanPostArticle");
			x.Recommend = o.optInt("Recommend");
			x.Banner = o.optString("Banner", null);
			x.Icon = o.optString("Icon", null);
			x.Intro = o.optString("Intro", "");
			x.Rule = o.optString("Rule", "");
			x.Award = o.optString("Award", "");
			x.BeginTime = start + o.getLong("BeginDays") * day;
			x.EndTime = start + o.getLong("EndDays") * day;
			x.Pubtime = start + o.getLong("PubDays") * day;
			subjects.add(x);
		}
		a = seed.getJSONArray("gifts");
		for (int i = 0; i < a.length(); i++) {
			gifts.add(gift(a.getJSONObject(i)));
		}
		JSONObject lottery = seed.getJSONObject("lottery");
		lotteryCost = lottery.getInt("cost");
		a = lottery.getJSONArray("prizes");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Prize p = new Prize();
			p.Position = o.getInt("Position");
			p.Result = o.getInt("Result");
			p.AwardMoney = o.optInt("AwardMoney");
			p.Weight = o.getInt("Weight");
			p.gift = o.isNull("Gift") ? null : gift(o.getJSONObject("Gift"));
			prizes.add(p);
		}
		a = seed.getJSONArray("music");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Music m = new Music();
			m.MusicId = o.getInt("MusicId");
			m.Name = o.getString("Name");
			m.Icon = o.optString("Icon", null);
			m.Audio = o.getString("Audio");
			music.add(m);
		}
		a = seed.getJSONArray("covers");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			CoverGroup g = new CoverGroup();
			g.type = o.getInt("type");
			g.name = o.getString("name");
			coverGroups.add(g);
			JSONArray list = o.getJSONArray("list");
			for (int j = 0; j < list.length(); j++) {
				JSONObject p = list.getJSONObject(j);
				CoverPic c = new CoverPic();
				c.Id = p.getInt("Id");
				c.type = g.type;
				c.File = p.getString("File");
				c.Width = p.getInt("Width");
				c.Height = p.getInt("Height");
				covers.add(c);
				counters.put("cover", Math.max(counter("cover"), c.Id));
			}
		}
		a = seed.getJSONArray("smilies");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Smilie x = new Smilie();
			x.SmiliesId = o.getInt("SmiliesId");
			x.Name = o.getString("Name");
			x.Icon = o.getString("Icon");
			x.Width = o.getInt("Width");
			x.Height = o.getInt("Height");
			smilies.add(x);
		}
		a = seed.getJSONArray("tasks");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Task t = new Task();
			t.TaskName = o.getString("TaskName");
			t.Kind = o.getString("Kind");
			t.Intro = o.optString("Intro", "");
			t.Money = o.getInt("Money");
			tasks.add(t);
		}
		a = seed.getJSONArray("settings");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Setting x = new Setting();
			x.SettingId = i + 1;
			x.Name = o.getString("SettingName");
			x.Value = o.getString("SettingValue");
			x.Intro = o.optString("SettingIntro", "");
			defaultSettings.add(x);
		}
		JSONObject vip = seed.getJSONObject("vip");
		trialVipGold = vip.getInt("trialGold");
		JSONObject prices = vip.getJSONObject("monthGold");
		Iterator<String> keys = prices.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			vipGoldPrices.put(Integer.parseInt(k), prices.getInt(k));
		}
		JSONObject packet = seed.getJSONObject("redPacket");
		redPacketMin = packet.getInt("min");
		redPacketMax = packet.getInt("max");
		JSONObject grab = seed.getJSONObject("grabGold");
		for (int i = 0; i < grab.getJSONArray("days").length(); i++) {
			grabGoldDays.add(LocalDate.parse(grab.getJSONArray("days").getString(i)));
		}
		grabGoldRound = LocalTime.parse(grab.getString("round"));
		grabGolds = grab.getJSONArray("golds");
		JSONObject v = seed.getJSONObject("version");
		version.code = v.getInt("VersionCode");
		version.name = v.getString("VersionName");
		version.notes = v.optString("UpdateLog", "");
		version.file = v.getString("File");
		version.necessary = v.optInt("Necessary") > 0;
		counters.put("user", seed.getInt("firstUserId") - 1);
		a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.UserId = o.getInt("UserId");
			u.UserNumber = u.UserId;
			u.UserName = o.getString("UserName");
			u.Platform = o.getString("Platform");
			u.UserNick = o.getString("UserNick");
			u.UserIcon = o.optString("UserIcon", null);
			u.Gender = o.optString("Gender", "none");
			u.Level = o.optInt("Level", 1);
			applyDefaultSettings(u);
			users.put(u.UserId, u);
		}
	}

	private static Gift gift(JSONObject o) throws JSONException {
		Gift g = new Gift();
		g.GiftId = o.getInt("GiftId");
		g.GiftName = o.getString("GiftName");
		g.Icon = o.optString("Icon", null);
		g.Money = o.optInt("Money");
		g.IsVirtual = o.optInt("IsVirtual");
		return g;
	}

	void applyDefaultSettings(User u) {
		for (Setting x : defaultSettings) {
			u.settings.put(x.Name, x.Value);
		}
	}

	// ------------------------------------------------------------------ ids, time

	private int counter(String kind) {
		Integer v = counters.get(kind);
		return v == null ? 0 : v;
	}

	int nextId(String kind) {
		int id = counter(kind) + 1;
		counters.put(kind, id);
		return id;
	}

	/** A timestamp for a new record: the current time in ms, made strictly increasing so cursors never tie. */
	long now() {
		long t = System.currentTimeMillis();
		if (t <= lastTime) {
			t = lastTime + 1;
		}
		lastTime = t;
		return t;
	}

	static String today() {
		return LocalDate.now().toString();
	}

	// ------------------------------------------------------------------ lookups

	User user(Req r, String key) {
		int id = r.num(key, 0);
		return id > 0 ? users.get(id) : null;
	}

	User needUser(Req r, String key) throws Fail {
		User u = user(r, key);
		if (u == null) {
			throw new Fail(500, "请先登录");
		}
		return u;
	}

	Article article(int id) {
		for (Article a : articles) {
			if (a.ArticleId == id) {
				return a;
			}
		}
		return null;
	}

	Article needArticle(Req r) throws Fail {
		Article a = article(r.num("articleId", 0));
		if (a == null) {
			throw new Fail(500, "稿子不存在或已被删除");
		}
		return a;
	}

	Comment comment(int id) {
		for (Comment c : comments) {
			if (c.CommentId == id) {
				return c;
			}
		}
		return null;
	}

	Subject subject(String name) {
		for (Subject x : subjects) {
			if (x.Name.equals(name)) {
				return x;
			}
		}
		return null;
	}

	Attention findAttention(int userId, int targetId) {
		for (Attention a : attentions) {
			if (a.UserId == userId && a.TargetId == targetId) {
				return a;
			}
		}
		return null;
	}

	int attentionId(User viewer, int targetId) {
		if (viewer == null) {
			return 0;
		}
		Attention a = findAttention(viewer.UserId, targetId);
		return a == null ? 0 : a.AttentionId;
	}

	Shield findShield(int userId, int targetId) {
		for (Shield s : shields) {
			if (s.UserId == userId && s.TargetId == targetId) {
				return s;
			}
		}
		return null;
	}

	/** Whether from may send to a private message: not blocked by to, and to's MessagePrivacy allows it. */
	boolean canMessage(User from, User to) {
		if (from == null || to == null || from.UserId == to.UserId) {
			return false;
		}
		if (findShield(to.UserId, from.UserId) != null) {
			return false;
		}
		return !"1".equals(to.settings.get("MessagePrivacy")) || findAttention(to.UserId, from.UserId) != null;
	}

	static boolean isVip(User u) {
		return u.VipExpires > System.currentTimeMillis();
	}

	static int categoryOf(Article a) {
		if (a.AudioFile != null) {
			return CATEGORY_AUDIO;
		}
		if (a.PicFile != null) {
			return CATEGORY_PIC;
		}
		return CATEGORY_TEXT;
	}

	static boolean isEssence(Article a) {
		return a.AuditStatus == AUDIT_PASSED && (a.Tag != null || a.Top || a.Goods >= ESSENCE_GOODS);
	}

	/** Passed articles of a category (1, 16, 29 by attachment; 30 all; 32 essence), in no particular order. */
	List<Article> passed(int categoryId) {
		List<Article> list = new ArrayList<Article>();
		if (!categories.containsKey(categoryId)) {
			return list;
		}
		for (Article a : articles) {
			if (a.AuditStatus != AUDIT_PASSED) {
				continue;
			}
			if (categoryId == CATEGORY_HOT || (categoryId == CATEGORY_ESSENCE && isEssence(a)) || categoryOf(a) == categoryId) {
				list.add(a);
			}
		}
		return list;
	}

	static void sortNewest(List<Article> list) {
		list.sort((x, y) -> Long.compare(y.Pubtime, x.Pubtime));
	}

	int commentCount(Article a) {
		int n = 0;
		for (Comment c : comments) {
			if (c.ArticleId == a.ArticleId) {
				n++;
			}
		}
		return n;
	}

	/** Hot order: Goods + Comments descending, then newest first. */
	void sortHot(List<Article> list) {
		Map<Integer, Integer> score = new HashMap<Integer, Integer>();
		for (Article a : list) {
			score.put(a.ArticleId, a.Goods + commentCount(a));
		}
		list.sort((x, y) -> {
			int c = Integer.compare(score.get(y.ArticleId), score.get(x.ArticleId));
			return c != 0 ? c : Long.compare(y.Pubtime, x.Pubtime);
		});
	}

	static <T> List<T> first(List<T> list, int n) {
		return new ArrayList<T>(list.subList(0, Math.min(n, list.size())));
	}

	// ------------------------------------------------------------------ actions shared by domains

	/** Passes a pending article: it enters the lists as new (Pubtime = now) and its author is told (Type 3). */
	void pass(Article a) {
		if (a.AuditStatus == AUDIT_PASSED) {
			return;
		}
		a.AuditStatus = AUDIT_PASSED;
		a.Pubtime = now();
		notify(a.UserId, 3, null, "你的投稿已通过审核", a);
	}

	void refuse(Article a) {
		if (a.AuditStatus != AUDIT_PENDING) {
			return;
		}
		a.AuditStatus = AUDIT_REFUSED;
		notify(a.UserId, 3, null, "你的投稿没有通过审核", a);
	}

	/** Writes a notification into a user's box; article (may be null) goes into Extend as a JSON string. */
	void notify(int userId, int type, User from, String content, Article article) {
		if (userId <= 0 || !users.containsKey(userId)) {
			return;
		}
		Notice n = new Notice();
		n.MessageId = nextId("message");
		n.UserId = userId;
		n.FromUserId = from == null ? 0 : from.UserId;
		n.Type = type;
		n.Content = content;
		if (article != null) {
			n.ArticleId = article.ArticleId;
			n.Extend = obj("ArticleId", article.ArticleId, "Title", article.Title, "Content", article.Content).toString();
		}
		n.Pubtime = now();
		notices.add(n);
	}

	/** Marks a day task of this kind done for today; the first time today it pays the task's gold, which is returned. */
	int completeTask(User u, String kind) {
		if (u == null) {
			return 0;
		}
		String day = today();
		if (day.equals(u.tasksDone.get(kind))) {
			return 0;
		}
		u.tasksDone.put(kind, day);
		int reward = 0;
		for (Task t : tasks) {
			if (t.Kind.equals(kind)) {
				reward += t.Money;
			}
		}
		u.Money += reward;
		return reward;
	}

	/** Writes an uploaded part under filesDir as &lt;prefix&gt;_u&lt;n&gt;.&lt;ext&gt; (no seed file is named so) and returns that name. */
	String store(Part p, String prefix, String defaultExt) {
		String ext = defaultExt;
		if (p.fileName != null) {
			int dot = p.fileName.lastIndexOf('.');
			if (dot >= 0 && p.fileName.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
				ext = p.fileName.substring(dot + 1).toLowerCase();
			}
		}
		String name = prefix + "_u" + nextId("file") + "." + ext;
		try {
			Files.write(new File(filesDir, name).toPath(), p.data);
		} catch (IOException e) {
			throw new IllegalStateException("cannot store " + name, e);
		}
		return name;
	}

	// ------------------------------------------------------------------ JSON shapes

	/** A JSON object of key/value pairs; null values are left out. */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i + 1 < kv.length; i += 2) {
				if (kv[i + 1] != null) {
					o.put((String) kv[i], kv[i + 1]);
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	static void put(JSONObject o, String key, Object value) {
		try {
			o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONArray arr(List<JSONObject> list) {
		JSONArray a = new JSONArray();
		for (JSONObject o : list) {
			a.put(o);
		}
		return a;
	}

	/** {"count":count,"result":[...]} */
	static JSONObject countResult(int count, List<JSONObject> list) {
		return obj("count", count, "result", arr(list));
	}

	/** UserInfo as the user sees themself, with live counters. */
	JSONObject userJson(User u, Req r) {
		int posts = 0;
		int audited = 0;
		for (Article a : articles) {
			if (a.UserId == u.UserId) {
				posts++;
				if (a.AuditStatus == AUDIT_PASSED) {
					audited++;
				}
			}
		}
		int ncomments = 0;
		for (Comment c : comments) {
			if (c.UserId == u.UserId) {
				ncomments++;
			}
		}
		int nfavorites = 0;
		for (Favorite f : favorites) {
			if (f.UserId == u.UserId) {
				nfavorites++;
			}
		}
		int all = 0;
		int unread = 0;
		for (Notice n : notices) {
			if (n.UserId == u.UserId) {
				all++;
				if (!n.IsReaded) {
					unread++;
				}
			}
		}
		int unreadDialogues = 0;
		for (Dialogue d : dialogues) {
			if (d.UserId == u.UserId && !d.IsReaded) {
				unreadDialogues++;
			}
		}
		JSONObject o = obj("UserId", u.UserId, "UserNumber", u.UserNumber, "Platform", u.Platform, "UserName", u.UserName,
				"UserNick", u.UserNick, "UserIcon", r.url(u.UserIcon), "Gender", u.Gender, "HomeUrl", u.HomeUrl,
				"Level", u.Level, "Point", u.Point, "Money", u.Money,
				"Posts", posts, "AuditedPosts", audited, "Comments", ncomments, "Favorites", nfavorites,
				"Attentions", countAttentions(u.UserId, true), "Fans", countAttentions(u.UserId, false),
				"AllMessages", all, "UnreadMessages", unread, "Messages", unreadDialogues,
				"Mobile", u.Mobile, "QQ", u.QQ, "City", u.City, "Address", u.Address, "RealName", u.RealName,
				"IsVip", isVip(u) ? 1 : 0, "VipExpires", u.VipExpires, "VipPoint", u.VipPoint, "CanTryoutVip", u.CanTryoutVip,
				"CurrentCover", u.CurrentCover == null ? "" : r.url(u.CurrentCover), "CommentStyle", u.CommentStyle,
				"Location", u.Location, "LonX", u.LonX, "LatY", u.LatY);
		return o;
	}

	int countAttentions(int userId, boolean outgoing) {
		int n = 0;
		for (Attention a : attentions) {
			if ((outgoing ? a.UserId : a.TargetId) == userId) {
				n++;
			}
		}
		return n;
	}

	int countPosts(int userId) {
		int n = 0;
		for (Article a : articles) {
			if (a.UserId == userId) {
				n++;
			}
		}
		return n;
	}

	/** A user row of the attention, fans, near and member lists. */
	JSONObject fansJson(User u, int attentionId, long attentionTime, Req r) {
		return obj("AttentionId", attentionId, "AttentionTime", attentionTime > 0 ? attentionTime : null,
				"UserId", u.UserId, "UserName", u.UserName, "UserNick", u.UserNick, "UserIcon", r.url(u.UserIcon),
				"Gender", u.Gender, "Posts", countPosts(u.UserId), "Point", u.Point, "IsVip", isVip(u) ? 1 : 0,
				"VipPoint", u.VipPoint, "Attentions", countAttentions(u.UserId, true), "Fans", countAttentions(u.UserId, false),
				"LonX", u.LonX, "LatY", u.LatY, "Location", u.Location != null ? u.Location : u.City);
	}

	JSONObject picJson(String file, int width, int height, Req r) {
		if (file == null) {
			return null;
		}
		String url = r.url(file);
		return obj("Url", url, "Gif", file.toLowerCase().endsWith(".gif") ? url : null, "Width", width, "Height", height);
	}

	/** All pictures of a post of several pictures, else null. */
	JSONArray picList(Article a, Req r) {
		if (a.morePics.isEmpty()) {
			return null;
		}
		JSONArray list = new JSONArray();
		list.put(picJson(a.PicFile, a.PicWidth, a.PicHeight, r));
		for (Picture p : a.morePics) {
			list.put(picJson(p.File, p.Width, p.Height, r));
		}
		return list;
	}

	/** The full Article object. */
	JSONObject articleJson(Article a, Req r) {
		User u = users.get(a.UserId);
		JSONObject audio = a.AudioFile == null ? null : obj("Audio", r.url(a.AudioFile), "Duration", a.Duration, "MusicId", a.MusicId);
		return obj("ArticleId", a.ArticleId, "CategoryId", categoryOf(a), "Title", a.Title, "Content", a.Content,
				"UserId", a.UserId, "UserNick", u == null ? "匿名用户" : u.UserNick, "UserIcon", u == null ? null : r.url(u.UserIcon),
				"UserLevel", u == null ? 0 : u.Level, "IsVip", u != null && isVip(u) ? 1 : 0, "VipPoint", u == null ? 0 : u.VipPoint,
				"Pic", picJson(a.PicFile, a.PicWidth, a.PicHeight, r), "PicCount", a.PicFile == null ? 0 : 1 + a.morePics.size(),
				"PicList", picList(a, r), "WapUrl", a.WapUrl, "Audio", audio,
				"Pubtime", a.Pubtime, "Hits", a.Hits, "Goods", a.Goods, "Shares", a.Shares, "Comments", commentCount(a),
				"Favorites", a.Favorites, "Subject", a.Subject, "AuditStatus", a.AuditStatus);
	}

	/** A Comment; withArticle adds the article's body, media and counters (user comment lists). */
	JSONObject commentJson(Comment c, Req r, boolean withArticle) {
		User u = users.get(c.UserId);
		Article a = article(c.ArticleId);
		JSONObject o = obj("CommentId", c.CommentId, "ArticleId", c.ArticleId, "Title", a == null ? "" : a.Title,
				"UserId", c.UserId, "UserNick", u == null ? null : u.UserNick, "UserIcon", u == null ? null : r.url(u.UserIcon),
				"UserLevel", u == null ? 0 : u.Level, "IsVip", u != null && isVip(u) ? 1 : 0, "VipPoint", u == null ? 0 : u.VipPoint,
				"CommentStyle", u == null ? null : u.CommentStyle, "Comment", c.Text,
				"Face", picJson(c.FaceFile, c.FaceWidth, c.FaceHeight, r), "CommentGoods", c.CommentGoods,
				"AtUserId", c.AtUserId, "AtCommentId", c.AtCommentId, "Floor", c.Floor, "Pubtime", c.Pubtime,
				"Smilies", c.smilie == null ? null : smilieJson(c.smilie, r));
		if (a != null) {
			put(o, "Goods", a.Goods);
			put(o, "Shares", a.Shares);
			put(o, "Comments", commentCount(a));
			put(o, "Favorites", a.Favorites);
			put(o, "Hits", a.Hits);
			if (withArticle) {
				put(o, "Content", a.Content);
				put(o, "Pic", picJson(a.PicFile, a.PicWidth, a.PicHeight, r));
				put(o, "PicCount", a.PicFile == null ? 0 : 1);
				if (a.AudioFile != null) {
					put(o, "Audio", obj("Audio", r.url(a.AudioFile), "Duration", a.Duration, "MusicId", a.MusicId));
				}
				put(o, "Subject", a.Subject);
			}
		}
		return o;
	}

	int members(Subject x) {
		Set<Integer> ids = new HashSet<Integer>();
		for (Article a : articles) {
			if (x.Name.equals(a.Subject) && a.UserId > 0) {
				ids.add(a.UserId);
			}
		}
		return ids.size();
	}

	JSONObject subjectJson(Subject x, Req r) {
		return obj("SubjectId", x.SubjectId, "Name", x.Name, "CanPostArticle", x.CanPostArticle, "Banner", r.url(x.Banner),
				"Icon", r.url(x.Icon), "Intro", x.Intro, "BeginTime", x.BeginTime, "EndTime", x.EndTime, "Rule", x.Rule,
				"Award", x.Award, "Members", members(x), "Pubtime", x.Pubtime);
	}

	static JSONObject smilieJson(Smilie x, Req r) {
		return obj("SmiliesId", x.SmiliesId, "Name", x.Name, "Icon", r.url(x.Icon), "Width", x.Width, "Height", x.Height);
	}

	JSONObject giftJson(Gift g, Req r) {
		return obj("GiftId", g.GiftId, "GiftName", g.GiftName, "Icon", r.url(g.Icon), "Money", g.Money, "IsVirtual", g.IsVirtual);
	}
}
