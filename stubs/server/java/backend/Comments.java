// Stand-in for the app's backend server: comments, comment likes, comment moderation and shut-up.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Server.Api;
import backend.Server.Fail;
import backend.Server.Req;
import backend.State.Article;
import backend.State.Comment;
import backend.State.Smilie;
import backend.State.User;

class Comments {

	private final State s;

	Comments(State s) {
		this.s = s;
	}

	void register(Map<String, Api> m) {
		m.put("gender/post_comment", this::postComment);
		m.put("gender/comment_list_v2", this::articleComments);
		m.put("gender/comment_list", this::userComments);
		m.put("gender/comment_action", this::action);
		m.put("gender/delete_comment", this::deleteComment);
		m.put("gender/audit_comment", this::auditComment);
		m.put("gender/shutup", this::shutup);
	}

	/**
	 * articleId, userId (0 or absent = guest), deviceId, comment, atUserId, atCommentId, smiliesId (a sticker of the
	 * catalogue, optional): adds the comment (next Floor),
	 * tells the article's author (Type 5) and the user replied to (Type 2); answers the CommentId.
	 */
	private Object postComment(Req r) throws Fail {
		Article a = s.needArticle(r);
		User u = s.user(r, "userId");
		if (u != null && u.ShutUp) {
			throw new Fail(500, "你已被禁言，暂时不能评论");
		}
		String text = r.text("comment");
		if (text == null) {
			throw new Fail(500, "评论内容不能为空");
		}
		Comment c = new Comment();
		c.CommentId = s.nextId("comment");
		c.ArticleId = a.ArticleId;
		c.UserId = u == null ? 0 : u.UserId;
		c.DeviceId = r.text("deviceId");
		c.Text = text;
		c.AtUserId = Math.max(0, r.num("atUserId", 0));
		c.AtCommentId = Math.max(0, r.num("atCommentId", 0));
		for (Smilie x : s.smilies) {
			if (x.SmiliesId == r.num("smiliesId", 0)) {
				c.smilie = x;
			}
		}
		c.Floor = ++a.lastFloor;
		c.Pubtime = s.now();
		s.comments.add(c);
		if (a.UserId != c.UserId) {
			s.notify(a.UserId, 5, u, text, a);
		}
		if (c.AtUserId > 0 && c.AtUserId != c.UserId) {
			s.notify(c.AtUserId, 2, u, text, a);
		}
		s.completeTask(u, "comment");
		return String.valueOf(c.CommentId);
	}

	/**
	 * articleId, pageSize (10), startTime (Pubtime cursor, absent on the first page): {"count","ontop","result"} newest
	 * first; "ontop" (the most liked comments with at least HOT_COMMENT_GOODS likes) only on the first page.
	 */
	private Object articleComments(Req r) throws Fail {
		Article a = s.needArticle(r);
		long startTime = r.lng("startTime", 0);
		List<Comment> all = new ArrayList<Comment>();
		for (Comment c : s.comments) {
			if (c.ArticleId == a.ArticleId) {
				all.add(c);
			}
		}
		all.sort((x, y) -> Long.compare(y.Pubtime, x.Pubtime));
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (Comment c : all) {
			if ((startTime <= 0 || c.Pubtime < startTime) && page.size() < r.num("pageSize", 10)) {
				page.add(s.commentJson(c, r, false));
			}
		}
		JSONObject o = State.countResult(all.size(), page);
		if (startTime <= 0) {
			List<Comment> hot = new ArrayList<Comment>();
			for (Comment c : all) {
				if (c.CommentGoods >= State.HOT_COMMENT_GOODS) {
					hot.add(c);
				}
			}
			hot.sort((x, y) -> Integer.compare(y.CommentGoods, x.CommentGoods));
			JSONArray top = new JSONArray();
			for (Comment c : State.first(hot, 3)) {
				top.put(s.commentJson(c, r, false));
			}
			State.put(o, "ontop", top);
		}
		return o;
	}

	/** userId, startId (CommentId cursor), pageSize: {"count","result":[Comment + its article]} newest first. */
	private Object userComments(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		long startId = r.lng("startId", Long.MAX_VALUE);
		List<Comment> all = new ArrayList<Comment>();
		for (Comment c : s.comments) {
			if (c.UserId == u.UserId) {
				all.add(c);
			}
		}
		all.sort((x, y) -> Integer.compare(y.CommentId, x.CommentId));
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (Comment c : all) {
			if (c.CommentId < startId && page.size() < r.pageSize()) {
				page.add(s.commentJson(c, r, true));
			}
		}
		return State.countResult(all.size(), page);
	}

	private Comment needComment(Req r) throws Fail {
		Comment c = s.comment(r.num("commentId", 0));
		if (c == null) {
			throw new Fail(500, "评论不存在或已被删除");
		}
		return c;
	}

	/** articleId, commentId, deviceId, userId (optional), action=good: one like per user or device (repeat: 501). */
	private Object action(Req r) throws Fail {
		Comment c = needComment(r);
		if (!"good".equals(r.text("action"))) {
			throw new Fail(500, "未知操作");
		}
		if (!c.likers.add(Articles.liker(s.user(r, "userId"), r))) {
			throw new Fail(501, "你已经赞过了");
		}
		c.CommentGoods++;
		return "1,0";
	}

	/** commentId, userId: the comment's writer (or a moderator) deletes it. */
	private Object deleteComment(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		Comment c = needComment(r);
		if (c.UserId != u.UserId && u.Level < State.MODERATOR_LEVEL) {
			throw new Fail(500, "只能删除自己的评论");
		}
		s.comments.remove(c);
		return "1";
	}

	/**
	 * articleId, commentId, userId and one of: delete=1 (writer, article author or moderator), deleFace=1 (writer or
	 * moderator), tag="警告" (moderator: the writer is warned, Type 0) or tag=&lt;report reason&gt; (kept with the comment).
	 */
	private Object auditComment(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		Comment c = needComment(r);
		Article a = s.article(c.ArticleId);
		boolean moderator = u.Level >= State.MODERATOR_LEVEL;
		if (r.num("delete", 0) == 1) {
			if (!moderator && c.UserId != u.UserId && (a == null || a.UserId != u.UserId)) {
				throw new Fail(500, "没有权限");
			}
			s.comments.remove(c);
		} else if (r.num("deleFace", 0) == 1) {
			if (!moderator && c.UserId != u.UserId) {
				throw new Fail(500, "没有权限");
			}
			c.FaceFile = null;
		} else if ("警告".equals(r.text("tag"))) {
			if (!moderator) {
				throw new Fail(500, "没有权限");
			}
			s.notify(c.UserId, 0, null, "你的评论“" + c.Text + "”收到管理员警告，请注意发言", a);
		} else if (r.text("tag") != null) {
			c.reports.add(r.text("tag"));
		} else {
			throw new Fail(500, "未知操作");
		}
		return "1";
	}

	/** userId (moderator), shutupId: that user can no longer comment. */
	private Object shutup(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		if (u.Level < State.MODERATOR_LEVEL) {
			throw new Fail(500, "没有权限");
		}
		User t = s.user(r, "shutupId");
		if (t == null) {
			throw new Fail(500, "用户不存在");
		}
		t.ShutUp = true;
		return "1";
	}
}
