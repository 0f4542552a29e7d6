/*
 * Streams a multipart body and reports upload progress. writeTo wraps the target stream so that
 * every byte written through it is counted. After each write the listener gets the running count
 * and the total from setTotalSize, which stays 0 unless set first.
 */
package com.dalrotia.xiaobao.trans;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * multipart表单，写出时报告上传进度
 */
public class FileMultipartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long num, long totalSize);
	}

	private final ProgressListener listener;
	private long totalSize;

	public FileMultipartEntity(ProgressListener listener) {
		this.listener = listener;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			// The counter is created anew on each writeTo call, so a second write starts again
			// from 0.
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Counted only after the write returns, so failed bytes are never reported.
				out.write(b, off, len);
				transferred += len;
				listener.transferred(transferred, totalSize);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.transferred(transferred, totalSize);
			}
		});
	}
}
