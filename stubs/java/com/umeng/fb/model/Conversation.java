// Stand-in for the Umeng feedback SDK: replies are "sent" on sync and their texts kept for tests.
package com.umeng.fb.model;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Conversation {

	private static final List<String> sentTexts = new ArrayList<String>();

	private final List<Reply> pending = new ArrayList<Reply>();

	public interface SyncListener {
		void onReceiveDevReply(List<DevReply> replyList);

		void onSendUserReply(List<Reply> replyList);
	}

	public synchronized void addUserReply(String content) {
		pending.add(new Reply(content));
	}

	/**
	 * onReceiveDevReply is never called here, unlike Umeng, which delivers developer replies.
	 */
	public void sync(final SyncListener listener) {
		final List<Reply> sent;
		synchronized (this) {
			sent = new ArrayList<Reply>(pending);
			pending.clear();
		}
		synchronized (sentTexts) {
			for (Reply reply : sent) {
				sentTexts.add(reply.content);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onSendUserReply(sent);
				}
			}
		});
	}

	/** Test hook: the texts of every reply sent so far, oldest first. */
	public static List<String> getSentTexts() {
		synchronized (sentTexts) {
			return Collections.unmodifiableList(new ArrayList<String>(sentTexts));
		}
	}
}
