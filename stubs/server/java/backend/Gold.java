// Stand-in for the app's backend server: gold, day tasks, the gift mall, the lottery, red packets, grab-gold and VIP bought with gold.
package backend;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Server.Api;
import backend.Server.Fail;
import backend.Server.Req;
import backend.State.ExchangeLog;
import backend.State.Gift;
import backend.State.Prize;
import backend.State.Task;
import backend.State.User;
import backend.State.WinningLog;

class Gold {

	private final State s;

	Gold(State s) {
		this.s = s;
	}

	void register(Map<String, Api> m) {
		m.put("gender/get_today_tasks", this::todayTasks);
		m.put("gender/get_gift_list", this::giftList);
		m.put("gender/exchange_gift", this::exchange);
		m.put("gender/get_exchanged_list", this::exchangedList);
		m.put("gender/lottery", this::lottery);
		m.put("gender/get_winning_log_list", this::winningList);
		m.put("gender/get_winning_log", this::claim);
		m.put("gender/lottery_red_packet", this::redPacket);
		m.put("gender/get_grab_gold_list", this::grabGoldList);
		m.put("gender/grab_gold_ok", this::grabGoldOk);
		m.put("gender/gdt_ad_click", r -> "0");
		m.put("gender/try_out_vip", this::tryOutVip);
	}

	/** userId (optional), channel: array of DayTask; ResultCode 1 when the user did that today. */
	private Object todayTasks(Req r) {
		User u = s.user(r, "userId");
		String today = State.today();
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Task t : s.tasks) {
			boolean done = u != null && today.equals(u.tasksDone.get(t.Kind));
			out.add(State.obj("TaskName", t.TaskName, "Money", t.Money, "Intro", t.Intro, "ResultCode", done ? 1 : 0,
					"ResultMessage", done ? "已完成" : u == null ? "登录后才能做任务" : "今天还没有完成"));
		}
		return State.arr(out);
	}

	/** userId (optional), pageSize, pageIndex (from 1): {"count","result":[Gift]}. */
	private Object giftList(Req r) {
		int size = r.pageSize();
		int index = Math.max(1, r.num("pageIndex", 1));
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (int i = (index - 1) * size; i < s.gifts.size() && page.size() < size; i++) {
			page.add(s.giftJson(s.gifts.get(i), r));
		}
		return State.countResult(s.gifts.size(), page);
	}

	private static String contact(Req r) {
		return State.obj("realName", r.str("realName"), "mobile", r.str("mobile"), "qq", r.str("qq"), "address", r.str("address")).toString();
	}

	/** money (ignored: the catalogue price counts), userId, giftId, realName, mobile, qq, address: spends the gold; answers the LogId. */
	private Object exchange(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		Gift g = null;
		for (Gift x : s.gifts) {
			if (x.GiftId == r.num("giftId", 0)) {
				g = x;
			}
		}
		if (g == null) {
			throw new Fail(500, "礼品不存在");
		}
		if (u.Money < g.Money) {
			throw new Fail(500, "金币不足，兑换" + g.GiftName + "需要" + g.Money + "金币");
		}
		u.Money -= g.Money;
		ExchangeLog log = new ExchangeLog();
		log.LogId = s.nextId("exchange");
		log.UserId = u.UserId;
		log.GiftId = g.GiftId;
		log.GiftName = g.GiftName;
		log.Money = g.Money;
		log.CreateDate = s.now();
		log.Status = 0;
		log.contact = contact(r);
		s.exchangeLogs.add(log);
		s.notify(u.UserId, 4, null, "你用" + g.Money + "金币兑换了" + g.GiftName + "，我们会尽快处理", null);
		return String.valueOf(log.LogId);
	}

	/** userId, startId (LogId cursor), pageSize: {"count","result":[ExchangeLog]}. */
	private Object exchangedList(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		long startId = r.lng("startId", Long.MAX_VALUE);
		List<ExchangeLog> all = new ArrayList<ExchangeLog>();
		for (ExchangeLog x : s.exchangeLogs) {
			if (x.UserId == u.UserId) {
				all.add(x);
			}
		}
		all.sort((x, y) -> Integer.compare(y.LogId, x.LogId));
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (ExchangeLog x : all) {
			if (x.LogId < startId && page.size() < r.pageSize()) {
				page.add(State.obj("LogId", x.LogId, "UserId", x.UserId, "UserNick", u.UserNick, "GiftId", x.GiftId,
						"GiftName", x.GiftName, "Money", x.Money, "CreateDate", x.CreateDate, "Status", x.Status));
			}
		}
		return State.countResult(all.size(), page);
	}

	/**
	 * userId (optional): a signed-in user pays the lottery cost; the prize is drawn at random by weight from the prize
	 * table. Gold prizes are credited (Status 1), physical prizes (Result 3) wait to be claimed (Status -1).
	 */
	private Object lottery(Req r) throws Fail {
		User u = s.user(r, "userId");
		if (u != null) {
			if (u.Money < s.lotteryCost) {
				throw new Fail(500, "金币不足，抽奖一次需要" + s.lotteryCost + "金币");
			}
			u.Money -= s.lotteryCost;
		}
		int total = 0;
		for (Prize p : s.prizes) {
			total += p.Weight;
		}
		int pick = s.random.nextInt(total);
		Prize prize = s.prizes.get(s.prizes.size() - 1);
		for (Prize p : s.prizes) {
			if (pick < p.Weight) {
				prize = p;
				break;
			}
			pick -= p.Weight;
		}
		JSONObject o = State.obj("Result", prize.Result, "AwardMoney", prize.AwardMoney, "Position", prize.Position);
		if (prize.Result > 0) {
			WinningLog log = new WinningLog();
			log.LogId = s.nextId("winning");
			log.UserId = u == null ? 0 : u.UserId;
			log.GiftId = prize.gift.GiftId;
			log.GiftName = prize.gift.GiftName;
			log.LotteryId = String.valueOf(log.LogId);
			log.CreateDate = s.now();
			log.Status = prize.Result == 3 ? -1 : 1;
			s.winningLogs.add(log);
			if (u != null) {
				if (prize.Result != 3) {
					u.Money += prize.AwardMoney;
				}
				s.notify(u.UserId, 4, null, "恭喜你抽中了" + prize.gift.GiftName, null);
			}
			State.put(o, "LotteryId", log.LotteryId);
			State.put(o, "Gift", s.giftJson(prize.gift, r));
		}
		State.put(o, "RemainMoney", u == null ? 0 : u.Money);
		return o;
	}

	/** userId (absent: everyone's wins), startId (LogId cursor), pageSize: {"count","result":[WinningLog]}. */
	private Object winningList(Req r) {
		User u = s.user(r, "userId");
		long startId = r.lng("startId", Long.MAX_VALUE);
		List<WinningLog> all = new ArrayList<WinningLog>();
		for (WinningLog x : s.winningLogs) {
			if (u == null || x.UserId == u.UserId) {
				all.add(x);
			}
		}
		all.sort((x, y) -> Integer.compare(y.LogId, x.LogId));
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (WinningLog x : all) {
			if (x.LogId < startId && page.size() < r.pageSize()) {
				User w = s.users.get(x.UserId);
				page.add(State.obj("LogId", x.LogId, "UserId", x.UserId, "UserNick", w == null ? "游客" : w.UserNick,
						"GiftId", x.GiftId, "GiftName", x.GiftName, "LotteryId", x.LotteryId, "CreateDate", x.CreateDate,
						"Status", x.Status));
			}
		}
		return State.countResult(all.size(), page);
	}

	/** lotteryId, userId, giftId, realName, mobile, qq, address: claims an unclaimed physical prize (Status -1 -&gt; 0). */
	private Object claim(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		String id = r.text("lotteryId");
		for (WinningLog x : s.winningLogs) {
			if (x.LotteryId.equals(id)) {
				if (x.UserId != 0 && x.UserId != u.UserId) {
					throw new Fail(500, "这不是你的奖品");
				}
				if (x.Status != -1) {
					throw new Fail(500, "这个奖品已经领取过了");
				}
				x.UserId = u.UserId;
				x.Status = 0;
				x.contact = contact(r);
				return "1";
			}
		}
		throw new Fail(500, "中奖记录不存在");
	}

	/** userId: one red packet a day of a random amount, added to the gold; {"Money":n}, a second one is error 405. */
	private Object redPacket(Req r) throws Fail {
		User u = s.user(r, "userId");
		if (u == null) {
			throw new Fail(405, "登录后才能领红包");
		}
		if (State.today().equals(u.redPacketDay)) {
			throw new Fail(405, "今天的红包已经领过了，明天再来吧");
		}
		u.redPacketDay = State.today();
		int money = s.redPacketMin + s.random.nextInt(s.redPacketMax - s.redPacketMin + 1);
		u.Money += money;
		return State.obj("Money", money);
	}

	/**
	 * userId: on a day of the grab-gold event {"result":[the round's coin face values],"countDown":ms until the day's
	 * round, 0 once it began}; on other days {"result":[]} and no countDown.
	 */
	private Object grabGoldList(Req r) {
		LocalDate today = LocalDate.now();
		if (!s.grabGoldDays.contains(today)) {
			return State.obj("result", new JSONArray());
		}
		long start = today.atTime(s.grabGoldRound).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return State.obj("result", s.grabGolds, "countDown", Math.max(0, start - System.currentTimeMillis()));
	}

	/** userId, golds, goldsSum: on a day of the grab-gold event goldsSum is added to the user's gold; refused otherwise. */
	private Object grabGoldOk(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		if (!s.grabGoldDays.contains(LocalDate.now())) {
			throw new Fail(500, "今天没有抢金币活动");
		}
		u.Money += r.num("goldsSum", 0);
		return "1";
	}

	/**
	 * isBuy=0: a one-month trial for the trial price in gold, once per user; isBuy=1 + month: months bought for the
	 * seed's gold price. Answers the UserInfo plus "result" (the text shown), for success and refusal alike.
	 */
	private Object tryOutVip(Req r) throws Fail {
		User u = s.needUser(r, "userId");
		String result;
		int months = 0;
		int price = 0;
		if (r.num("isBuy", 0) == 0) {
			if (u.CanTryoutVip != 1) {
				result = "你已经试用过会员了";
			} else if (u.Money < s.trialVipGold) {
				result = "金币不足，试用会员需要" + s.trialVipGold + "金币";
			} else {
				months = 1;
				price = s.trialVipGold;
				u.CanTryoutVip = 0;
				result = null;
			}
		} else {
			Integer p = s.vipGoldPrices.get(r.num("month", 0));
			if (p == null) {
				result = "不能用金币购买" + r.num("month", 0) + "个月会员";
			} else if (u.Money < p) {
				result = "金币不足，需要" + p + "金币";
			} else {
				months = r.num("month", 0);
				price = p;
				result = null;
			}
		}
		if (months > 0) {
			u.Money -= price;
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(Math.max(System.currentTimeMillis(), u.VipExpires));
			c.add(Calendar.MONTH, months);
			u.VipExpires = c.getTimeInMillis();
			result = "开通成功，会员有效期至" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(u.VipExpires));
		}
		JSONObject o = s.userJson(u, r);
		State.put(o, "result", result);
		return o;
	}
}
