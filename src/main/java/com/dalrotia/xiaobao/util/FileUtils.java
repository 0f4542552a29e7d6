package com.dalrotia.xiaobao.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 文件操作
 */
public class FileUtils {

	/**
	 * SD卡根目录, ending with "/".
	 */
	public static String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

	/**
	 * Writes the text as UTF-8, appending or replacing. Errors are only printed.
	 */
	public static void writeTextToFile(String path, String text, boolean append) {
		Writer writer = null;
		try {
			// Written explicitly as UTF-8, so the platform's default charset does not matter.
			// append=false replaces the file.
			writer = new OutputStreamWriter(new FileOutputStream(path, append), "UTF-8");
			writer.write(text);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * SD卡已挂载且可写
	 */
	public static boolean isSDWriteable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Copies src to dst, replacing dst.
	 */
	public static void copyFile(String src, String dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				// Both streams are closed even when the copy throws, the output first.
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Deletes everything inside the directory, sub-directories included, and keeps the directory
	 * itself. A file that cannot be deleted throws.
	 */
	public static void clearFiles(String dir) throws IOException {
		// null when the directory is missing or is not a directory; there is then nothing to
		// clear.
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Emptied first, because delete fails on a directory that is not empty.
				clearFiles(file.getAbsolutePath());
			}
			// A file that vanished between listing and delete is not an error.
			if (!file.delete() && file.exists()) {
				throw new IOException("cannot delete " + file.getAbsolutePath());
			}
		}
	}

	/**
	 * Total bytes of the files under dir; 0 for a missing directory. A plain file gives its own
	 * length.
	 */
	public static long getDirSize(File dir) {
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (!dir.isDirectory()) {
			return dir.length();
		}
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += getDirSize(file);
			}
		}
		return size;
	}

	/**
	 * The last path segment of a url, without its query, for example
	 * "http://host/app/x.apk?v=2" gives "x.apk".
	 */
	public static String getFileName(String url) {
		if (url == null) {
			return null;
		}
		String name = url;
		// The query is cut before the fragment is looked for, so "x.apk?v=1#t" gives "x.apk".
		int end = name.indexOf('?');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		end = name.indexOf('#');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		// A url ending in "/" gives "". Without any "/" the whole string is returned (lastIndexOf
		// -1 + 1 = 0).
		return name.substring(name.lastIndexOf('/') + 1);
	}
}
