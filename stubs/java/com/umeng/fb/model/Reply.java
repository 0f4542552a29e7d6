// Stand-in for the Umeng feedback SDK: a reply the user sent.
package com.umeng.fb.model;

public class Reply {

	final String content;

	Reply(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return content;
	}
}
