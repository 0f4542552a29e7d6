// Stand-in for the app's backend server: the SMS and web (Alipay) charge endpoints, which always answer unpaid.
package backend;

import java.util.Map;

import backend.Server.Api;
import backend.Server.Fail;
import backend.Server.Html;
import backend.Server.Req;
import backend.State.SmsOrder;

/** No path here grants VIP or gold: every order ends unpaid. */
class Billing {

	private final State s;

	Billing(State s) {
		this.s = s;
	}

	void register(Map<String, Api> m) {
		m.put("/sms_charge/get_charge_method.php", this::chargeMethod);
		m.put("/sms_charge/get_smsorder.php", this::order);
		m.put("/sms_charge/submit_verifycode.php", this::verifyCode);
		m.put("/alipay_wap/prepare_charge.php", this::webCharge);
	}

	/**
	 * userId, mobile, amount: an order paid by sending an SMS: {"client_action":"SEND_SMS","orderid","channel","smschargetext"};
	 * the SMS text names the order and the amount.
	 */
	private Object chargeMethod(Req r) throws Fail {
		SmsOrder o = new SmsOrder();
		o.OrderId = s.nextId("order");
		o.UserId = r.num("userId", 0);
		o.Mobile = r.text("mobile");
		o.Amount = r.text("amount") == null ? "10" : r.text("amount");
		o.Status = "unpaid";
		s.smsOrders.add(o);
		return State.obj("client_action", "SEND_SMS", "orderid", String.valueOf(o.OrderId), "mobile", o.Mobile,
				"amount", o.Amount, "channel", "10660000", "smschargetext", "CZ" + o.OrderId + "#" + o.Amount);
	}

	/** orderid, userId: {"status":"error","tperrmsg":...}: no payment ever arrives. */
	private Object order(Req r) throws Fail {
		int id = r.num("orderid", 0);
		for (SmsOrder o : s.smsOrders) {
			if (o.OrderId == id) {
				o.Status = "error";
				return State.obj("status", "error", "tperrmsg", "没有收到付款，充值未完成");
			}
		}
		throw new Fail(500, "订单不存在");
	}

	/** verifycode, mobile (= orderid), userId: the code is never accepted. */
	private Object verifyCode(Req r) throws Fail {
		throw new Fail(500, "验证码无效，充值未完成");
	}

	/** GET method, userId, amount, month: a page saying the payment did not go through. */
	private Object webCharge(Req r) {
		return new Html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>支付</title></head><body>"
				+ "<p>支付没有完成，未扣款，会员未开通。</p>"
				+ "<p><a href=\"javascript:window.PayWebListener&amp;&amp;PayWebListener.clickOnAndroidErro()\">返回</a></p>"
				+ "</body></html>");
	}
}
