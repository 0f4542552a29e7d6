/*
 * Describes one file download, with its title, URL, save path, byte counts and a status taken from
 * the STATUS_ constants. It can be passed between Android components as a Parcelable or stored
 * through Serializable.
 */
package com.dalrotia.xiaobao.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Download implements Serializable, Parcelable {
	
	public String title = null;
	public String url = null;
	public String saveAs = null;
	public long totalBytes = 0;//文件总大小
	public long downloadBytes = 0;//已下载字节
	/**
	 * 0.等待下载
	 * 1.下载中
	 * 2.下载成功
	 * 3.下载取消
	 */
	public int status = 0;//0-3 download task status
	
	/**
	 * These constants match the values listed in the status comment, and STATUS_WAIT equals the
	 * initial status of 0.
	 */
	public final static int STATUS_WAIT = 0;
	public final static int STATUS_DOWNLOADING = 1;
	public final static int STATUS_COMPLETED = 2;
	public final static int STATUS_CANCELED = 3;

	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(saveAs);
		dest.writeLong(totalBytes);
		dest.writeLong(downloadBytes);
		dest.writeInt(status);
	}
	
	public static final Parcelable.Creator<Download> CREATOR = new Parcelable.Creator<Download>() {

		@Override
		public Download createFromParcel(Parcel source) {
			Download entity = new Download();
			entity.title = source.readString();
			entity.url = source.readString();
			entity.saveAs = source.readString();
			entity.totalBytes = source.readLong();
			entity.downloadBytes = source.readLong();
			entity.status = source.readInt();
			return entity;
		}

		@Override
		public Download[] newArray(int size) {
			return new Download[size];
		}
	};
}
