package com.dalrotia.xiaobao.media;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Writes the recorder's buffers to a headerless 16-bit little-endian PCM file on its own thread.
 * Use: setPcmFile, init (creates the file), setRecording(true), start the thread, putData for
 * each buffer, then setRecording(false); run() writes what is still queued, closes the file and
 * returns.
 */
public class PcmWriter implements Runnable {

	private File pcmFile;
	private OutputStream out;
	/**
	 * volatile so that run() sees setRecording(false) made on the recorder's thread.
	 */
	private volatile boolean isRecording = false;
	private final LinkedBlockingQueue<short[]> queue = new LinkedBlockingQueue<short[]>();

	public void setPcmFile(File pcmFile) {
		this.pcmFile = pcmFile;
	}

	/**
	 * Creates (or empties) the file; its folder must exist.
	 */
	public void init() throws IOException {
		if (pcmFile == null) {
			throw new IOException("no pcm file");
		}
		out = new BufferedOutputStream(new FileOutputStream(pcmFile));
	}

	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}

	/**
	 * Queues a copy of the first size samples; the caller may reuse buf at once. A size of 0 or
	 * less is ignored.
	 */
	public void putData(short[] buf, int size) {
		if (buf == null || size <= 0) {
			return;
		}
		// At most buf.length samples are copied, even when size is larger.
		short[] data = new short[Math.min(size, buf.length)];
		System.arraycopy(buf, 0, data, 0, data.length);
		queue.offer(data);
	}

	@Override
	public void run() {
		// Without init() there is no file, and run() returns at once with nothing written.
		if (out == null) {
			return;
		}
		try {
			while (true) {
				// The timeout makes run() check the flag at least every 100 ms while the queue is
				// empty. The loop ends only after an empty poll with recording off.
				short[] data = queue.poll(100, TimeUnit.MILLISECONDS);
				if (data != null) {
					write(data);
				} else if (!isRecording) {
					// Everything put before setRecording(false) is queued by now.
					while ((data = queue.poll()) != null) {
						write(data);
					}
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closed on every exit. An interruption ends the loop, and anything still queued
				// is not written.
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void write(short[] data) throws IOException {
		byte[] bytes = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// Low byte first, the order MixRunnable reads.
			bytes[i * 2] = (byte) (data[i] & 0xff);
			bytes[i * 2 + 1] = (byte) ((data[i] >> 8) & 0xff);
		}
		out.write(bytes);
	}
}
