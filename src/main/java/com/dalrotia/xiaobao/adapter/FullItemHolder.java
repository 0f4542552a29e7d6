/*
 * Picture row holder extended with the compact audio views' holder.
 */
package com.dalrotia.xiaobao.adapter;

public class FullItemHolder extends PicItemHolder {
	// audio
	public AudioSimpleHolder audioHolder;
}
