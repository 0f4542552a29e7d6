// Stand-in for the app's backend server: posting, audit, article lists, article actions, favourites and subjects.
package backend;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import backend.Server.Api;
import backend.Server.Fail;
import backend.Server.Part;
import backend.Server.Req;
import backend.State.Article;
import backend.State.Favorite;
import backend.State.Subject;
import backend.State.User;
import backend.State.Vote;

class Articles {

	private final State s;

	Articles(State s) {
		this.s = s;
	}

	void register(Map<String, Api> m) {
		m.put("gender/post_article", this::postArticle);
		m.put("gender/post_audio", this::postAudio);
		m.put("gender/category_article_list_new_v2", this::listNew);
		m.put("gender/category_article_list_hot_v2", this::listHot);
		m.put("gender/category_article_list", this::listByDay);
		m.put("gender/check_article_update_v2", this::checkUpdate);
		m.put("gender/get_my_posts", this::myPosts);
		m.put("gender/delete_article", this::deleteArticle);
		m.put("gender/get_auditing_list_for_editor", this::auditingListForEditor);
		m.put("gender/get_auditing_list", this::auditingList);
		m.put("gender/audit_article_v2", this::auditArticle);
		m.put("gender/set_article_tag", this::setTag);
		m.put("gender/manager_article", this::manage);
		m.put("gender/article_action_v2", this::action);
		m.put("gender/article_click_count", this::click);
		m.put("gender/disabed_random_article", this::disableRandom);
		m.put("gender/get_article", this::getArticle);
		m.put("gender/get_favorite_list", this::favoriteList);
		m.put("gender/get_subject_recommend", this::subjectRecommend);
		m.put("gender/get_subject_info", this::subjectInfo);
		m.put("gender/get_subject_member_list", this::subjectMembers);
		m.put("gender/get_subject_list", this::subjectList);
	}

	// ------------------------------------------------------------------ posting

	private Article newArticle(Req r, User u, String content) throws Fail {
		String name = r.text("subject");
		if (name != null) {
			Subject x = s.subject(name);
			if (x == null) {
				throw new Fail(508, "专题不存在：" + name);
			}
			if (x.CanPostArticle != 1) {
				throw new Fail(508, "这个专题现在不接受投稿");
			}
		}
		Article a = new Article();
		a.UserId = u == null ? 0 : u.UserId;
		a.Content = content == null ? "" : content;
		a.Subject = name;
		a.AuditStatus = State.AUDIT_PENDING;
		a.PostTime = s.now();
		a.Pubtime = a.PostTime;
		Part pic = r.file("picFile");
		if (pic != null) {
			a.PicFile = s.store(pic, "pic", "jpg");
			int[] size = Media.imageSize(pic.data);
			a.PicWidth = size[0];
			a.PicHeight = size[1];
			for (int i = 2; r.file("picFile" + i) != null; i++) {
				Part more = r.file("picFile" + i);
				State.Picture p = new State.Picture();
				p.File = s.store(more, "pic", "jpg");
				size = Media.imageSize(more.data);
				p.Width = size[0];
				p.Height = size[1];
				a.morePics.add(p);
			}
		}
		a.WapUrl = r.text("wapUrl");
		return a;
	}

	private void add(Article a, User u) {
		a.ArticleId = s.nextId("article");
		s.articles.add(a);
		s.completeTask(u, "post");
	}

	/**
	 * content, userId (optional: anonymous), subject, wapUrl (a web post's page), files picFile (then picFile2, picFile3
	 * ... for a post of several pictures): a pending article; answers its ArticleId.
	 */
	private Object postArticle(Req r) throws Fail {
		User u = s.user(r, "userId");
		String content = r.text("content");
		if (content == null && r.file("picFile") == null) {
			throw new Fail(508, "稿子内容不能为空");
		}
		Article a = newArticle(r, u, content);
		add(a, u);
		return String.valueOf(a.ArticleId);
	}

	/** userId, content, subject, musicId, duration, files audioFile (+ picFile): a pending audio article; answers its ArticleId. */
	private Object postAudio(Req r) throws Fail {
		User u = s.user(r, "userId");
		Part audio = r.file("audioFile");
		if (audio == null) {
			throw new Fail(508, "没有收到录音文件");
		}
		Article a = newArticle(r, u, r.text("content"));
		a.AudioFile = s.store(audio, "audio", "mp3");
		a.Duration = r.num("duration", 0);
		a.MusicId = r.num("musicId", 0);
		add(a, u);
		return String.valueOf(a.ArticleId);
	}

	// ------------------------------------------------------------------ lists

	private List<JSONObject> json(List<Article> list, Req r) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Article a : list) {
			out.add(s.articleJson(a, r));
		}
		return out;
	}

	/** Newest-first list paged by Pubtime: beforeDate &gt; 0 gives the next page, else the newest after afterDate. */
	private List<Article> byPubtime(List<Article> list, Req r) {
		State.sortNewest(list);
		long before = r.lng("beforeDate", 0);
		long after = r.lng("afterDate", 0);
		List<Article> out = new ArrayList<Article>();
		for (Article a : list) {
			if (before > 0 ? a.Pubtime < before : a.Pubtime > after) {
				out.add(a);
			}
		}
		return State.first(out, State.PAGE);
	}

	/** categoryId (1, 16, 29), afterDate | beforeDate: array of passed articles, newest first. */
	private Object listNew(Req r) {
		return State.arr(json(byPubtime(s.passed(r.num("categoryId", State.CATEGORY_TEXT)), r), r));
	}

	/**
	 * categoryId (30 hot by default, 32 essence), allowRandom, afterDate | beforeDate; or near=1, userId, startId
	 * (offset). Hot is ordered by Goods + Comments, then newest; essence newest first. With allowRandom=1 and nothing
	 * newer than afterDate, a random batch of the list (without articles excluded from random) is answered.
	 */
	private Object listHot(Req r) {
		if (r.num("near", 0) == 1) {
			return near(r);
		}
		int category = r.num("categoryId", State.CATEGORY_HOT);
		List<Article> all = s.passed(category);
		List<Article> out;
		if (category != State.CATEGORY_HOT) {
			out = byPubtime(new ArrayList<Article>(all), r);
		} else {
			s.sortHot(all);
			long before = r.lng("beforeDate", 0);
			long after = r.lng("afterDate", 0);
			out = new ArrayList<Article>();
			if (before > 0) {
				int at = -1;
				for (int i = 0; i < all.size(); i++) {
					if (all.get(i).Pubtime == before) {
						at = i;
					}
				}
				for (int i = 0; i < all.size(); i++) {
					if (at >= 0 ? i > at : all.get(i).Pubtime < before) {
						out.add(all.get(i));
					}
				}
			} else {
				for (Article a : all) {
					if (a.Pubtime > after) {
						out.add(a);
					}
				}
			}
			out = State.first(out, State.PAGE);
		}
		if (out.isEmpty() && r.num("allowRandom", 0) == 1) {
			List<Article> pool = new ArrayList<Article>();
			for (Article a : all) {
				if (!a.NoRandom) {
					pool.add(a);
				}
			}
			Collections.shuffle(pool, s.random);
			out = State.first(pool, State.PAGE);
		}
		return State.arr(json(out, r));
	}

	/** Passed articles, those whose author lives in the asker's city first, then newest; paged by offset. */
	private Object near(Req r) {
		User me = s.user(r, "userId");
		String city = me == null ? null : me.City;
		List<Article> all = s.passed(State.CATEGORY_HOT);
		Map<Integer, Boolean> same = new HashMap<Integer, Boolean>();
		for (Article a : all) {
			User u = s.users.get(a.UserId);
			same.put(a.ArticleId, city != null && u != null && city.equals(u.City));
		}
		all.sort((x, y) -> {
			int c = Boolean.compare(same.get(y.ArticleId), same.get(x.ArticleId));
			return c != 0 ? c : Long.compare(y.Pubtime, x.Pubtime);
		});
		int offset = Math.max(0, r.num("startId", 0));
		List<Article> out = new ArrayList<Article>();
		for (int i = offset; i < all.size() && out.size() < State.PAGE; i++) {
			out.add(all.get(i));
		}
		return State.arr(json(out, r));
	}

	/**
	 * categoryId or subject, beforeDate (yyyy-MM-dd), lastTime, order: passed articles published up to the end of
	 * beforeDate's day, newest first (order=1: by Goods + Comments), at most 20.
	 */
	private Object listByDay(Req r) {
		String name = r.text("subject");
		List<Article> all;
		if (name != null) {
			all = new ArrayList<Article>();
			for (Article a : s.passed(State.CATEGORY_HOT)) {
				if (name.equals(a.Subject)) {
					all.add(a);
				}
			}
		} else {
			all = s.passed(r.num("categoryId", State.CATEGORY_TEXT));
		}
		long end = Long.MAX_VALUE;
		String day = r.text("beforeDate");
		if (day != null) {
			try {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
				f.setLenient(false);
				long start = f.parse(day).getTime();
				long dayLength = 24L * 3600 * 1000;
				// the client's first page names the day of Long.MAX_VALUE: its end would overflow
				end = start > Long.MAX_VALUE - dayLength ? Long.MAX_VALUE : start + dayLength;
			} catch (ParseException e) {
				end = Long.MAX_VALUE;
			}
		}
		List<Article> out = new ArrayList<Article>();
		for (Article a : all) {
			if (a.Pubtime < end) {
				out.add(a);
			}
		}
		if (r.num("order", 0) == 1) {
			s.sortHot(out);
		} else {
			State.sortNewest(out);
		}
		return State.arr(json(State.first(out, State.PAGE), r));
	}

	private int countNewer(int category, long pubtime) {
		int n = 0;
		for (Article a : s.passed(category)) {
			if (a.Pubtime > pubtime) {
				n++;
			}
		}
		return n;
	}

	/** categoryId + pubtime: {"count"}; or any of articleHotPubtime, picNewPubtime, textNewPubtime, audioNewPubtime: the matching counts. */
	private Object checkUpdate(Req r) {
		JSONObject o = new JSONObject();
		if (r.text("categoryId") != null) {
			State.put(o, "count", countNewer(r.num("categoryId", 0), r.lng("pubtime", 0)));
		}
		String[][] keys = { { "articleHotPubtime", "ArticleHot", "30" }, { "picNewPubtime", "PicNew", "16" },
				{ "textNewPubtime", "TextNew", "1" }, { "audioNewPubtime", "AudioNew", "29" } };
		for (String[] k : keys) {
			if (r.text(k[0]) != null) {
				State.put(o, k[1], (long) countNewer(Integer.parseInt(k[2]), r.lng(k[0], 0)));
			}
		}
		return o;
	}

	/** userId, isAudit (0 waiting, 1 passed, 2 refused), startId, pageSize: {"count","result":[Article]}. */
	private Object myPosts(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		int status = r.num("isAudit", State.AUDIT_PASSED);
		long startId = r.lng("startId", Long.MAX_VALUE);
		List<Article> all = new ArrayList<Article>();
		for (Article a : s.articles) {
			if (a.UserId == u.UserId && a.AuditStatus == status) {
				all.add(a);
			}
		}
		all.sort((x, y) -> Integer.compare(y.ArticleId, x.ArticleId));
		List<Article> page = new ArrayList<Article>();
		for (Article a : all) {
			if (a.ArticleId < startId && page.size() < r.pageSize()) {
				page.add(a);
			}
		}
		return State.countResult(all.size(), json(page, r));
	}

	private void remove(Article a) {
		s.articles.remove(a);
		s.comments.removeIf(c -> c.ArticleId == a.ArticleId);
		s.favorites.removeIf(f -> f.ArticleId == a.ArticleId);
	}

	/** articleId, userId: the author (or a moderator) deletes the article. */
	private Object deleteArticle(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		Article a = s.needArticle(r);
		if (a.UserId != u.UserId && u.Level < State.MODERATOR_LEVEL) {
			throw new Fail(500, "只能删除自己的稿子");
		}
		remove(a);
		return "1";
	}

	// ------------------------------------------------------------------ audit

	private User editor(Req r, int level) throws Fail {
		User u = s.needUser(r, "userId");
		if (u.Level < level) {
			throw new Fail(500, "没有权限");
		}
		return u;
	}

	/**
	 * userId (Level &gt;= EDITOR_LEVEL), type (0 all, 1 text, 2 pic, 3 audio), isPublish (0: pending articles; 1:
	 * passed articles not yet tagged or topped), startId, pageSize: array of Article, newest first.
	 */
	private Object auditingListForEditor(Req r) throws Fail {
		editor(r, State.EDITOR_LEVEL);
		int type = r.num("type", 0);
		boolean publish = r.num("isPublish", 0) == 1;
		long startId = r.lng("startId", Long.MAX_VALUE);
		int[] categories = { 0, State.CATEGORY_TEXT, State.CATEGORY_PIC, State.CATEGORY_AUDIO };
		List<Article> all = new ArrayList<Article>();
		for (Article a : s.articles) {
			boolean zone = publish ? a.AuditStatus == State.AUDIT_PASSED && a.Tag == null && !a.Top : a.AuditStatus == State.AUDIT_PENDING;
			boolean kind = type <= 0 || type > 3 || State.categoryOf(a) == categories[type];
			if (zone && kind && a.ArticleId < startId) {
				all.add(a);
			}
		}
		all.sort((x, y) -> Integer.compare(y.ArticleId, x.ArticleId));
		return State.arr(json(State.first(all, r.pageSize()), r));
	}

	private static boolean votedBy(Article a, int userId, String deviceId) {
		for (Vote v : a.votes) {
			if ((userId > 0 && v.UserId == userId) || (deviceId != null && deviceId.equals(v.DeviceId))) {
				return true;
			}
		}
		return false;
	}

	/** userId (optional), deviceId, pageSize: pending articles this user/device has not voted on, oldest first. */
	private Object auditingList(Req r) {
		int userId = r.num("userId", 0);
		String device = r.text("deviceId");
		List<Article> all = new ArrayList<Article>();
		for (Article a : s.articles) {
			if (a.AuditStatus == State.AUDIT_PENDING && !votedBy(a, userId, device)) {
				all.add(a);
			}
		}
		all.sort((x, y) -> Integer.compare(x.ArticleId, y.ArticleId));
		return State.arr(json(State.first(all, r.pageSize()), r));
	}

	/**
	 * articleId, deviceId, userId (optional), action good|bad or tag "举报:&lt;reason&gt;" (counts as a bad vote): one vote per
	 * user or device on a pending article; then the audit rule (State.AUDIT_MARGIN) passes or refuses it.
	 */
	private Object auditArticle(Req r) throws Fail {
		Article a = s.needArticle(r);
		if (a.AuditStatus != State.AUDIT_PENDING) {
			throw new Fail(500, "这篇稿子已经审核完了");
		}
		int userId = r.num("userId", 0);
		String device = r.text("deviceId");
		if (userId <= 0 && device == null) {
			throw new Fail(500, "缺少设备标识");
		}
		if (votedBy(a, userId, device)) {
			throw new Fail(500, "你已经审过这篇稿子了");
		}
		String action = r.text("action");
		String tag = r.text("tag");
		if (!"good".equals(action) && !"bad".equals(action) && tag == null) {
			throw new Fail(500, "未知的审稿操作");
		}
		Vote v = new Vote();
		v.UserId = userId;
		v.DeviceId = device;
		v.good = "good".equals(action);
		a.votes.add(v);
		if (!"good".equals(action) && !"bad".equals(action)) {
			a.reports.add(tag);
		}
		int good = 0;
		int bad = 0;
		for (Vote x : a.votes) {
			if (x.good) {
				good++;
			} else {
				bad++;
			}
		}
		if (good >= bad + State.AUDIT_MARGIN) {
			s.pass(a);
		} else if (bad >= good + State.AUDIT_MARGIN) {
			s.refuse(a);
		}
		return "1";
	}

	/** articleId, userId (editor), tag: the editor publishes the article with that tag (it joins the essence list). */
	private Object setTag(Req r) throws Fail {
		editor(r, State.EDITOR_LEVEL);
		Article a = s.needArticle(r);
		String tag = r.text("tag");
		if (tag == null) {
			throw new Fail(500, "标签不能为空");
		}
		a.Tag = tag;
		s.pass(a);
		return "1";
	}

	/** articleId, userId, action: pass (editor: passes at once), top (moderator: pins to essence and passes), delete (editor). */
	private Object manage(Req r) throws Fail {
		String action = r.text("action");
		Article a;
		if ("pass".equals(action)) {
			editor(r, State.EDITOR_LEVEL);
			a = s.needArticle(r);
			s.pass(a);
		} else if ("top".equals(action)) {
			editor(r, State.MODERATOR_LEVEL);
			a = s.needArticle(r);
			a.Top = true;
			s.pass(a);
		} else if ("delete".equals(action)) {
			editor(r, State.EDITOR_LEVEL);
			remove(s.needArticle(r));
		} else {
			throw new Fail(500, "未知操作");
		}
		return "1";
	}

	// ------------------------------------------------------------------ actions

	/**
	 * articleId, deviceId, userId (optional), action good|share|favorite|cancel_favorite|hit. Answers "1,&lt;gold
	 * reward&gt;"; a repeated like is error 501, favourites need a user.
	 */
	private Object action(Req r) throws Fail {
		Article a = s.needArticle(r);
		User u = s.user(r, "userId");
		String action = r.text("action");
		int reward = 0;
		if ("good".equals(action)) {
			String key = liker(u, r);
			if (!a.likers.add(key)) {
				throw new Fail(501, "你已经赞过了");
			}
			a.Goods++;
		} else if ("share".equals(action)) {
			a.Shares++;
			reward = s.completeTask(u, "share");
		} else if ("favorite".equals(action)) {
			if (u == null) {
				throw new Fail(500, "请先登录");
			}
			if (findFavorite(u, a) != null) {
				throw new Fail(500, "已经收藏过了");
			}
			Favorite f = new Favorite();
			f.FavoriteId = s.nextId("favorite");
			f.UserId = u.UserId;
			f.ArticleId = a.ArticleId;
			f.Time = s.now();
			s.favorites.add(f);
			a.Favorites++;
		} else if ("cancel_favorite".equals(action)) {
			if (u == null) {
				throw new Fail(500, "请先登录");
			}
			Favorite f = findFavorite(u, a);
			if (f != null) {
				s.favorites.remove(f);
				a.Favorites = Math.max(0, a.Favorites - 1);
			}
		} else if ("hit".equals(action)) {
			a.Hits++;
		} else {
			throw new Fail(500, "未知操作");
		}
		return "1," + reward;
	}

	/** The key a like is counted once under: the user, else the device. */
	static String liker(User u, Req r) throws Fail {
		if (u != null) {
			return "u" + u.UserId;
		}
		String device = r.text("deviceId");
		if (device == null) {
			throw new Fail(500, "缺少设备标识");
		}
		return "d" + device;
	}

	private Favorite findFavorite(User u, Article a) {
		for (Favorite f : s.favorites) {
			if (f.UserId == u.UserId && f.ArticleId == a.ArticleId) {
				return f;
			}
		}
		return null;
	}

	/** userId, articleId, isFromNotify: Hits + 1. */
	private Object click(Req r) throws Fail {
		s.needArticle(r).Hits++;
		return "1";
	}

	/** articleId, userId (moderator), level: the article is left out of random batches. */
	private Object disableRandom(Req r) throws Fail {
		editor(r, State.MODERATOR_LEVEL);
		s.needArticle(r).NoRandom = true;
		return "1";
	}

	/** articleId, userId (optional): the Article. */
	private Object getArticle(Req r) throws Fail {
		return s.articleJson(s.needArticle(r), r);
	}

	/** userId, startId (FavoriteId cursor), pageSize: {"count","result":[Article + FavoriteId]}. */
	private Object favoriteList(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		long startId = r.lng("startId", Long.MAX_VALUE);
		List<Favorite> all = new ArrayList<Favorite>();
		for (Favorite f : s.favorites) {
			if (f.UserId == u.UserId) {
				all.add(f);
			}
		}
		all.sort((x, y) -> Integer.compare(y.FavoriteId, x.FavoriteId));
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (Favorite f : all) {
			if (f.FavoriteId < startId && page.size() < r.pageSize()) {
				JSONObject o = s.articleJson(s.article(f.ArticleId), r);
				State.put(o, "FavoriteId", f.FavoriteId);
				page.add(o);
			}
		}
		return State.countResult(all.size(), page);
	}

	// ------------------------------------------------------------------ subjects

	private List<Subject> subjectsNewest() {
		List<Subject> list = new ArrayList<Subject>(s.subjects);
		list.sort((x, y) -> Long.compare(y.Pubtime, x.Pubtime));
		return list;
	}

	/** userId (optional): {"result":[recommended Subject]} newest first. */
	private Object subjectRecommend(Req r) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Subject x : subjectsNewest()) {
			if (x.Recommend == 1) {
				out.add(s.subjectJson(x, r));
			}
		}
		return State.obj("result", State.arr(out));
	}

	/** name: the Subject. */
	private Object subjectInfo(Req r) throws Fail {
		Subject x = r.text("name") == null ? null : s.subject(r.text("name"));
		if (x == null) {
			throw new Fail(500, "专题不存在");
		}
		return s.subjectJson(x, r);
	}

	/**
	 * name, userId (optional), startTime (join-time cursor), pageSize: users who posted into the subject, latest joiner
	 * first: {"count","result":[Fans + AttentionTime = first post time],"CanPostArticle"}.
	 */
	private Object subjectMembers(Req r) throws Fail {
		Subject x = r.text("name") == null ? null : s.subject(r.text("name"));
		if (x == null) {
			throw new Fail(500, "专题不存在");
		}
		User viewer = s.user(r, "userId");
		Map<Integer, Long> joined = new HashMap<Integer, Long>();
		for (Article a : s.articles) {
			if (x.Name.equals(a.Subject) && a.UserId > 0) {
				Long t = joined.get(a.UserId);
				if (t == null || a.PostTime < t) {
					joined.put(a.UserId, a.PostTime);
				}
			}
		}
		List<Integer> ids = new ArrayList<Integer>(joined.keySet());
		ids.sort((p, q) -> Long.compare(joined.get(q), joined.get(p)));
		long startTime = r.lng("startTime", Long.MAX_VALUE);
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (int id : ids) {
			if (joined.get(id) < startTime && page.size() < r.pageSize()) {
				page.add(s.fansJson(s.users.get(id), s.attentionId(viewer, id), joined.get(id), r));
			}
		}
		JSONObject o = State.countResult(ids.size(), page);
		State.put(o, "CanPostArticle", x.CanPostArticle);
		return o;
	}

	/** userId (optional), pageSize, startTime (Pubtime cursor): array of Subject, newest first. */
	private Object subjectList(Req r) {
		long startTime = r.lng("startTime", Long.MAX_VALUE);
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Subject x : subjectsNewest()) {
			if (x.Pubtime < startTime && out.size() < r.pageSize()) {
				out.add(s.subjectJson(x, r));
			}
		}
		return State.arr(out);
	}
}
