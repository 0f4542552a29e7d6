/*
 * Turns JPush broadcasts into status-bar notifications. Registration-ID intents are only logged.
 * For custom-message intents, the "Type" field of the JSON extra picks the screen a tap opens.
 * Chat messages (type 0) are stored in the local message table and rebroadcast inside the app when
 * addressed to the logged-in user. When a push carries only a MessageId, the message is fetched
 * asynchronously and handled in the callback. The MessageDND setting suppresses chat
 * notifications, and every notification shares one ID, so a new one replaces the last.
 */
package com.dalrotia.xiaobao;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.dalrotia.xiaobao.entity.Article;
import com.dalrotia.xiaobao.entity.ExtendV2;
import com.dalrotia.xiaobao.entity.Message;
import com.dalrotia.xiaobao.entity.Setting;
import com.dalrotia.xiaobao.sqlite.DBHelper;
import com.dalrotia.xiaobao.sqlite.DBMessage;
import com.dalrotia.xiaobao.trans.RequestPacket;
import com.dalrotia.xiaobao.trans.ResponsePacket;
import com.dalrotia.xiaobao.util.StringUtils;
import com.dalrotia.xiaobao.util.Utility;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPushReceiver";
	/**
	 * Passed to every notify call, so each push notification replaces the previous one instead of
	 * stacking.
	 */
	public static final int PUSH_MESSAGE_NOTIFYID = 5208759;

	/**
	 * Starts with a MessageActivity intent as the default tap target. A Type branch may replace
	 * it, return so nothing is shown, or reach the single notification call at the end.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        // Both handled actions need non-null extras; anything else falls through to the final log.
        if (bundle != null && JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
            Log.d(TAG, "接收Registration Id : " + regId);
        } else if (bundle != null && JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
        	
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
            Log.d(TAG, "Receive message extra：" + extra);
            
            // Remains the target when the extra is null, the JSON fails to parse, or a branch
            // leaves it unchanged.
            Intent intentForGogo = new Intent(context, MessageActivity.class);
            intentForGogo.putExtra("FromNotify", true);
            
            if (extra != null) {
				JSONObject json;
				try {
					json = new JSONObject(extra);
					
					if(!json.isNull("Type")) {
						switch (json.getInt("Type")) {
						case 0:// 消息
							if(!json.isNull("Json")) {
								// If parsing or the database call throws, the error is printed and
								// the notification still shows with whatever intent was set by
								// then.
								try {
									Message msg = Message
											.parseJson(json.getString("Json"));
									intentForGogo = new Intent(context,
											FansSessionActivity.class);
									intentForGogo.putExtra("FromNotify", true);
									intentForGogo
											.putExtra("DialogueId", msg.DialogueId);
									intentForGogo.putExtra("UserId", msg.FromUserId);
									intentForGogo.putExtra("ToUserNick",
											msg.FromUserNick);
									intentForGogo.putExtra("ToUserIcon",
											msg.FromUserIcon);
									intentForGogo
											.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									DBMessage dbMessage = DBHelper.getInstance()
											.getDBMessage();
									// A result of zero or less means nothing was stored, so
									// neither a broadcast nor a notification follows.
									if(dbMessage.create(msg, true) <= 0) {
										Log.d(TAG, "message is unnecessary"+message);
										return;
									} else {
										// The in-app broadcast goes out only when a ticket exists
										// and its UserId equals the recipient. Otherwise the
										// message stays stored but no notification is shown.
										if(MyApp.getTicket() != null && MyApp.getTicket().UserId.equals(msg.ToUserId)) {
											Intent intent_update = new Intent("com.dalrotia.xiaobao.message.receiver");
											intent_update.putExtra("Message", msg);
											context.sendBroadcast(intent_update);
										} else {
											Log.d(TAG, "message receiver is null or not me"+message);
											return;
										}
									}
									// Checked after storing and broadcasting, so quiet hours
									// suppress only the notification.
									if(isDND())
										return;

								} catch (Exception exp) {
									exp.printStackTrace();
								}
							} else if(!json.isNull("MessageId")) {
								requestMessage(context, json.getInt("MessageId"), message);
								return;
							}
							break;
						case 1:// 跳转URL
							try {
								if(!json.isNull("Url")) {
									intentForGogo = new Intent(Intent.ACTION_VIEW);
									intentForGogo.setData(Uri.parse(json
											.getString("Url")));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						// Works like type 1, but falls back to MainActivity when no Url is given.
						case 99:// 跳转URL
							try {
								if(!json.isNull("Url")) {
									intentForGogo = new Intent(Intent.ACTION_VIEW);
									intentForGogo.setData(Uri.parse(json
											.getString("Url")));
								} else {
									intentForGogo = new Intent(context, MainActivity.class);
								}
							} catch (Exception exp) {
								exp.printStackTrace();
							}
							break;
						case 2:// 推送文章
						case 3:
						case 5:
							// Official pushes (GuanFang 1) are dropped when PushRecommend is "0";
							// any other value, or no setting, lets them through.
							if(!json.isNull("GuanFang")) {
								int isGuanFang = json.getInt("GuanFang");
								if (isGuanFang == 1) {
									Setting setting = MyApp.getUserSetting("PushRecommend");
									if(setting != null && "0".equals(setting.SettingValue))
										return;
								}
							}
							// 继续按文章处理
						case 8:
							// A missing "Json" throws JSONException, which the outer catch
							// handles, so the default MessageActivity notification is shown.
							String selectedJson = json.getString("Json");
		
							Article selectedArticle = Article.parseJson(selectedJson);
							// Articles without a WapUrl open the comment list with content shown;
							// the others open the in-app browser with the parsed Article.
							if(selectedArticle.WapUrl == null) {
								intentForGogo = new Intent(context,
										CommentListActivity.class);
								intentForGogo.putExtra("ArticleId",
										selectedArticle.ArticleId);
								intentForGogo.putExtra("Title",
										selectedArticle.Title);
								intentForGogo.putExtra("ShowContent", true);
								intentForGogo.putExtra("FromNotify", true);
								intentForGogo.putExtra("Article", selectedJson);
								intentForGogo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							} else {
								intentForGogo = new Intent(context,
										ArticleBrowerActivity.class);
								intentForGogo.putExtra("Article", selectedArticle);
								intentForGogo.putExtra("FromNotify", true);
							}
							// Flags official pushes to the target screen as isPush.
							if(!json.isNull("GuanFang")) {
								int isGuanFang = json.getInt("GuanFang");
								if (isGuanFang == 1) {
									intentForGogo.putExtra("isPush", true);
								}
							}
							break;
						case 4:// 礼物记录
							intentForGogo = new Intent(context,
									GiftLogActivity.class);
							intentForGogo.putExtra("FromNotify", true);
							intentForGogo.putExtra("Type", 0);
							break;
						case 6:// 跳转游戏列表
							intentForGogo = new Intent(context,
									GameListActivity.class);
							break;
						case 7:// 跳转广告列表
							try {
								intentForGogo = new Intent(context,
										DalrotiaAdListActivity.class);
								// If AdIds is missing, the exception is caught and the ad list
								// opens without that extra.
								intentForGogo.putExtra("AdIds", json.getString("AdIds"));
							} catch (Exception exp) {
								exp.printStackTrace();
							}
							break;
						// Unknown types show no notification.
						default:
							return;
						}
					} else {
						if(!json.isNull("Url")) {
							intentForGogo = new Intent(Intent.ACTION_VIEW);
							intentForGogo.setData(Uri.parse(json
									.getString("Url")));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
            // Every path that did not return ends here, with the push text as both ticker and
            // body.
            showPushMessageNotifycation(context, message, intentForGogo);
        } else {
        	Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
	}
	
	/** 显示一个消息通知 **/
	public static void showPushMessageNotifycation(Context context, String message, Intent intent) {
		NotificationManager ntfManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.tickerText = message;
		Utility.println(message);
		// 每日第一次脸评认证成功
		if(message.contains("每日第一次脸评认证成功")) {
			// This side effect runs for both the direct and the fetched-message paths, before the
			// notification is built.
			MyApp.setFaceCheckedDate();
			MyApp.setFaceChecked(true);
		}
		
		notification.icon = R.drawable.ic_launcher;
		// Only sound comes from the defaults; the LED is set by hand to blue, blinking 2000 ms on
		// and 2000 ms off.
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = Color.BLUE;
		notification.ledOnMS = 2000; // Set led blink
		notification.ledOffMS = 2000;// Set led blink
		// Auto-cancel removes the notification once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for intents that differ
		// only in extras, so the latest extras replace older ones.
		notification.contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 设置通知标题
		notification.setLatestEventInfo(context,
				context.getString(R.string.app_name),
				message, notification.contentIntent);
		try {
			ntfManager.notify(PUSH_MESSAGE_NOTIFYID, notification);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
	
	/**
	 * Sends messageId to the get_message API; notifyText is the original push text, reused as the
	 * notification body.
	 */
	private void requestMessage(final Context context, final int messageId, final String notifyText) {
		AsyncTaskRequestAPI taskSubmit = new AsyncTaskRequestAPI(
				context.getApplicationContext());
		RequestPacket request = new RequestPacket();
		request.api = "/?json=gender/get_message";
		request.addArgument("messageId", messageId);
		taskSubmit
				.setOnAsyncTaskListener(new OnAsyncTaskEventListener() {

					@Override
					public void OnPostExecute(ResponsePacket result) {
						if (context != null) {
							// Error paths only log. A body not starting with "{" is treated as a
							// network error.
							if (result.Error != null) {
								Log.e("APP",
										"requestMessage("
												+ messageId
												+ ") Error:"
												+ result.Error.Message);
							} else if (!result.ResponseHTML.startsWith("{")) {
								Log.e("APP", "requestMessage("
										+ messageId + ") Error:alert_NetWorkErr");
							} else {
								Message msg = Message.parseJson(result.ResponseHTML);
								if (msg != null) {
									// Re-parses Extend into ExtendV2_2 before the message is
									// stored.
									if (msg.Extend != null)
										msg.ExtendV2_2 = ExtendV2
												.parseJson(msg.Extend
														.toString());
									// Unlike the inline path, the notification is shown before
									// storing, so it appears even if create stores nothing or the
									// recipient differs.
									if(!isDND()) {
										Intent intentForGogo = new Intent(context,
												FansSessionActivity.class);
										intentForGogo.putExtra("FromNotify", true);
										intentForGogo
												.putExtra("DialogueId", msg.DialogueId);
										intentForGogo.putExtra("UserId", msg.FromUserId);
										intentForGogo.putExtra("ToUserNick",
												msg.FromUserNick);
										intentForGogo.putExtra("ToUserIcon",
												msg.FromUserIcon);
										intentForGogo
												.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										showPushMessageNotifycation(context, notifyText, intentForGogo);
									}
									DBMessage dbMessage = DBHelper.getInstance()
											.getDBMessage();
									if(dbMessage.create(msg, true) <= 0) {
										Log.d(TAG, "message is unnecessary"+msg);
										return;
									} else {
										if(MyApp.getTicket() != null && MyApp.getTicket().UserId.equals(msg.ToUserId)) {
											Intent intent_update = new Intent("com.dalrotia.xiaobao.message.receiver");
											intent_update.putExtra("Message", msg);
											context.sendBroadcast(intent_update);
										} else {
											Log.d(TAG, "message receiver is null or not me"+msg);
											return;
										}
									}
								}
							}
						}
					}
				});
		// onReceive has already returned by the time the callback runs.
		taskSubmit.executeExt(request);
	}
	
	/**
	 * MessageDND value 1 means quiet outside 08:00:00–22:00:00, 2 means always quiet, and any
	 * other number or no setting means no quiet. A non-numeric value throws NumberFormatException.
	 */
	private boolean isDND() {
		boolean dnd = false;
		Setting dndSetting = MyApp.getUserSetting("MessageDND");
		if (dndSetting != null) {
			switch (Integer.parseInt(dndSetting.SettingValue)) {
			case 1:
				String time = StringUtils.formatDateTime(new Date(), "HH:mm:ss");
				// Zero-padded HH:mm:ss strings compare in time order. For example, 23:15:00 is not
				// below 22:00:00, so DND applies, while 12:00:00 lies inside the window. Exactly
				// 08:00:00 and 22:00:00 also count as DND.
				if (time.compareTo("22:00:00") < 0
						&& time.compareTo("08:00:00") > 0) {

				} else {
					dnd = true;
				}
				break;
			case 2:
				dnd = true;
				break;
			}
		}
		return dnd;
	}
}
