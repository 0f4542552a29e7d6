package com.dalrotia.xiaobao.media;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Mixes a voice recording with background music into a new file. All three files are headerless
 * 16-bit little-endian PCM in the same format. Samples are added one by one and clipped to the
 * 16-bit range. The output is as long as the voice: the background is looped when shorter and
 * cut when longer. A missing or empty background gives a copy of the voice. An I/O failure is
 * thrown as a RuntimeException.
 */
public class MixRunnable implements Runnable {

	private String voicePcm;
	private String bgPcm;
	private String outPcm;

	public MixRunnable(String voicePcm, String bgPcm, String outPcm) {
		this.voicePcm = voicePcm;
		this.bgPcm = bgPcm;
		this.outPcm = outPcm;
	}

	@Override
	public void run() {
		try {
			mix();
		} catch (IOException e) {
			// run() cannot throw a checked exception, so the failure is wrapped.
			throw new RuntimeException("mix failed: " + e.getMessage(), e);
		}
	}

	private void mix() throws IOException {
		File bgFile = bgPcm == null ? null : new File(bgPcm);
		// Counted in 2-byte samples; an odd last byte of the background is never read. 0 here
		// means no background stream, so the voice is copied.
		long bgSamples = (bgFile != null && bgFile.isFile()) ? bgFile.length() / 2 : 0;

		InputStream voice = new BufferedInputStream(new FileInputStream(voicePcm));
		InputStream bg = null;
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(outPcm));
			long bgRead = 0;
			if (bgSamples > 0) {
				bg = new BufferedInputStream(new FileInputStream(bgFile));
			}
			while (true) {
				int lo = voice.read();
				if (lo < 0) {
					break;
				}
				int hi = voice.read();
				if (hi < 0) {
					// A trailing odd byte is kept as it is.
					out.write(lo);
					break;
				}
				// Low byte first. The short cast sign-extends: lo=0x00, hi=0xFF gives -256.
				int sample = (short) ((hi << 8) | lo);
				if (bg != null) {
					// Every background sample has been used, so the background starts again from
					// its beginning.
					if (bgRead == bgSamples) {
						// 背景音乐较短: start it again
						bg.close();
						bg = new BufferedInputStream(new FileInputStream(bgFile));
						bgRead = 0;
					}
					int bgLo = bg.read();
					int bgHi = bg.read();
					// The background file is shorter than its length was when the mix started.
					if (bgLo < 0 || bgHi < 0) {
						throw new IOException("background ended early: " + bgPcm);
					}
					bgRead++;
					// Summed in an int so the total can pass the 16-bit range before clipping:
					// 30000 + 10000 = 40000, written as 32767.
					sample += (short) ((bgHi << 8) | bgLo);
					if (sample > Short.MAX_VALUE) {
						sample = Short.MAX_VALUE;
					} else if (sample < Short.MIN_VALUE) {
						sample = Short.MIN_VALUE;
					}
				}
				// Written back low byte first, the same order it was read.
				out.write(sample & 0xff);
				out.write((sample >> 8) & 0xff);
			}
		} finally {
			// The voice is closed even when the output could not be opened.
			voice.close();
			if (bg != null) {
				bg.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}
}
