// Stand-in for the app's backend server: the notification box, private messages and dialogues.
package backend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import backend.Server.Api;
import backend.Server.Fail;
import backend.Server.Req;
import backend.State.Article;
import backend.State.Dialogue;
import backend.State.Notice;
import backend.State.PrivateMessage;
import backend.State.User;

class Messages {

	private final State s;

	Messages(State s) {
		this.s = s;
	}

	void register(Map<String, Api> m) {
		m.put("gender/get_messages_list", this::noticeList);
		m.put("gender/delete_messages", this::deleteNotices);
		m.put("gender/get_message", this::getMessage);
		m.put("gender/get_message_dialogue_list", this::dialogueList);
		m.put("gender/delete_message_dialogue", this::deleteDialogue);
		m.put("gender/send_message", this::send);
	}

	/** A notice about an article carries the article as it is now (author, picture, counters) in Extend. */
	private JSONObject noticeJson(Notice n, Req r) {
		User from = s.users.get(n.FromUserId);
		Article a = s.article(n.ArticleId);
		String extend = a == null ? n.Extend : s.articleJson(a, r).toString();
		return State.obj("MessageId", n.MessageId, "FromUserId", n.FromUserId, "FromUserNick", from == null ? null : from.UserNick,
				"FromUserIcon", from == null ? null : r.url(from.UserIcon), "UserLevel", from == null ? 0 : from.Level,
				"IsVip", from != null && State.isVip(from) ? 1 : 0, "VipPoint", from == null ? 0 : from.VipPoint,
				"ToUserId", n.UserId, "Type", n.Type, "Content", n.Content, "Extend", extend, "Pubtime", n.Pubtime,
				"IsReaded", n.IsReaded);
	}

	private JSONObject privateJson(PrivateMessage m, int dialogueId, Req r) {
		User from = s.users.get(m.FromUserId);
		User to = s.users.get(m.ToUserId);
		String extend = State.obj("Type", 1, "Content", m.Content).toString();
		return State.obj("MessageId", m.MessageId, "FromUserId", m.FromUserId, "FromUserNick", from.UserNick,
				"FromUserIcon", r.url(from.UserIcon), "UserLevel", from.Level, "IsVip", State.isVip(from) ? 1 : 0,
				"VipPoint", from.VipPoint, "ToUserId", m.ToUserId, "UserNick", to.UserNick, "UserIcon", r.url(to.UserIcon),
				"DialogueId", dialogueId, "Type", 0, "Content", m.Content, "Extend", extend, "ExtendV2", extend,
				"Pubtime", m.Pubtime, "IsReaded", false);
	}

	/**
	 * userId, startId (MessageId cursor), pageSize: {"count","result":[Message]} newest first. Reading the first page
	 * marks the box read (the answer still shows what was unread).
	 */
	private Object noticeList(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		long startId = r.lng("startId", Long.MAX_VALUE);
		List<Notice> all = new ArrayList<Notice>();
		for (Notice n : s.notices) {
			if (n.UserId == u.UserId) {
				all.add(n);
			}
		}
		all.sort((x, y) -> Integer.compare(y.MessageId, x.MessageId));
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (Notice n : all) {
			if (n.MessageId < startId && page.size() < r.pageSize()) {
				page.add(noticeJson(n, r));
			}
		}
		if (startId >= Integer.MAX_VALUE) {
			for (Notice n : all) {
				n.IsReaded = true;
			}
		}
		return State.countResult(all.size(), page);
	}

	/** userId, type (comma list of Message.Type): deletes those notifications; answers how many. */
	private Object deleteNotices(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		Set<Integer> types = new HashSet<Integer>();
		String list = r.text("type");
		if (list != null) {
			for (String t : list.split(",")) {
				try {
					types.add(Integer.parseInt(t.trim()));
				} catch (NumberFormatException e) {
					// not a type
				}
			}
		}
		int before = s.notices.size();
		s.notices.removeIf(n -> n.UserId == u.UserId && types.contains(n.Type));
		return String.valueOf(before - s.notices.size());
	}

	/** messageId: the private message (with the receiver's DialogueId) or notification. */
	private Object getMessage(Req r) throws Fail {
		int id = r.num("messageId", 0);
		for (PrivateMessage m : s.privateMessages) {
			if (m.MessageId == id) {
				Dialogue d = dialogue(m.ToUserId, m.FromUserId);
				return privateJson(m, d == null ? 0 : d.DialogueId, r);
			}
		}
		for (Notice n : s.notices) {
			if (n.MessageId == id) {
				return noticeJson(n, r);
			}
		}
		throw new Fail(500, "消息不存在");
	}

	private Dialogue dialogue(int owner, int opposite) {
		for (Dialogue d : s.dialogues) {
			if (d.UserId == owner && d.OppositeId == opposite) {
				return d;
			}
		}
		return null;
	}

	/** userId, beforeTime (LastTime cursor), pageSize: {"count","result":[MessageDialogue]} latest first. */
	private Object dialogueList(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		long before = r.lng("beforeTime", Long.MAX_VALUE);
		List<Dialogue> all = new ArrayList<Dialogue>();
		for (Dialogue d : s.dialogues) {
			if (d.UserId == u.UserId) {
				all.add(d);
			}
		}
		all.sort((x, y) -> Long.compare(y.LastTime, x.LastTime));
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (Dialogue d : all) {
			if (d.LastTime < before && page.size() < r.pageSize()) {
				User o = s.users.get(d.OppositeId);
				page.add(State.obj("DialogueId", d.DialogueId, "UserId", d.UserId, "OppositeId", d.OppositeId,
						"OppositeNick", o.UserNick, "OppositeIcon", r.url(o.UserIcon), "Content", d.Content,
						"LastTime", d.LastTime, "LastUserId", d.LastUserId, "IsReaded", d.IsReaded, "UserLevel", o.Level));
			}
		}
		return State.countResult(all.size(), page);
	}

	/** dialogueId, userId (its owner): removes the owner's side of the dialogue. */
	private Object deleteDialogue(Req r) throws Fail {
		int id = r.num("dialogueId", 0);
		int owner = r.num("userId", 0);
		for (Dialogue d : s.dialogues) {
			if (d.DialogueId == id && d.UserId == owner) {
				s.dialogues.remove(d);
				return "1";
			}
		}
		throw new Fail(500, "对话不存在");
	}

	private Dialogue touch(int owner, int opposite, PrivateMessage m, boolean read) {
		Dialogue d = dialogue(owner, opposite);
		if (d == null) {
			d = new Dialogue();
			d.DialogueId = s.nextId("dialogue");
			d.UserId = owner;
			d.OppositeId = opposite;
			s.dialogues.add(d);
		}
		d.Content = m.Content;
		d.LastTime = m.Pubtime;
		d.LastUserId = m.FromUserId;
		d.IsReaded = read;
		return d;
	}

	/**
	 * userId (sender), toUserId, content: stores the message in both users' dialogues and answers the Message (with
	 * the sender's DialogueId). Refused when the receiver blocked the sender, or has MessagePrivacy "1" and does not
	 * follow the sender.
	 */
	private Object send(Req r) throws Fail {
		User from = s.needUser(r, "userId");
		User to = s.user(r, "toUserId");
		if (to == null) {
			throw new Fail(500, "用户不存在");
		}
		if (to == from) {
			throw new Fail(500, "不能给自己发私信");
		}
		String content = r.text("content");
		if (content == null) {
			throw new Fail(500, "私信内容不能为空");
		}
		if (!s.canMessage(from, to)) {
			throw new Fail(500, "对方设置了权限，你不能给TA发私信");
		}
		PrivateMessage m = new PrivateMessage();
		m.MessageId = s.nextId("message");
		m.FromUserId = from.UserId;
		m.ToUserId = to.UserId;
		m.Content = content;
		m.Pubtime = s.now();
		s.privateMessages.add(m);
		Dialogue mine = touch(from.UserId, to.UserId, m, true);
		touch(to.UserId, from.UserId, m, false);
		return privateJson(m, mine.DialogueId, r);
	}
}
