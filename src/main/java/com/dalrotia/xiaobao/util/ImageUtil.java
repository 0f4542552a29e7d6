package com.dalrotia.xiaobao.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 图片处理: Exif rotation, scaling down from a file, rotating.
 */
public class ImageUtil {

	/**
	 * Weak references, so registering a bitmap never keeps it alive. The list is only touched
	 * while holding its own monitor.
	 */
	private static final List<WeakReference<Bitmap>> bitmapRefs = new ArrayList<WeakReference<Bitmap>>();

	/**
	 * The rotation the photo's Exif orientation asks for: 0, 90, 180 or 270. A file without Exif
	 * data gives 0.
	 */
	public static int getPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			// A missing tag reads as ORIENTATION_NORMAL. Any other value, such as a flip or
			// transpose, falls through the switch and stays 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			// An unreadable file is treated as unrotated rather than failing the caller.
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * Decodes the image scaled down, keeping its proportions, to fit inside width x height. A
	 * smaller image keeps its size. Returns null when the file cannot be decoded.
	 */
	public static Bitmap zoomBitmap(String path, int width, int height) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// This pass only fills outWidth and outHeight and allocates no pixels. A file that
			// cannot be decoded leaves no positive size.
			BitmapFactory.decodeFile(path, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0) {
				return null;
			}
			// Decode at the largest power-of-two reduction that still covers the target.
			int sample = 1;
			// Example: 4000x3000 into 1000x1000 gives sample 2 (2000x1500), because 3000/4 = 750
			// is below 1000. The step below then scales by 0.5 to 1000x750.
			while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
			// Fresh options, so the real decode does not inherit inJustDecodeBounds.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
			if (bitmap == null) {
				return null;
			}
			float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			// A scale of 1 or more means the image already fits, and it is never enlarged.
			if (scale < 1) {
				// At least 1 pixel, so a very thin image cannot round to a zero dimension.
				int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
				int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
				// When the size is unchanged, createScaledBitmap may hand back the source itself,
				// which must then stay usable.
				if (scaled != bitmap) {
					bitmap.recycle();
				}
				bitmap = scaled;
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Rotates clockwise by degree. With recycle the source is recycled once a new bitmap was
	 * made. If rotating fails the source is returned unchanged.
	 */
	public static Bitmap rotate(Bitmap bitmap, int degree, boolean recycle) {
		// Also covers 360 and -360. Negative degrees turn counter-clockwise.
		if (bitmap == null || degree % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		try {
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (recycle && rotated != bitmap) {
				bitmap.recycle();
			}
			return rotated;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return bitmap;
		}
	}

	/**
	 * Keeps a weak reference to a decoded bitmap; references to collected bitmaps are dropped.
	 */
	public static void addBitmapRef(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		synchronized (bitmapRefs) {
			// Cleared references are pruned on every add, so the list grows only with live
			// bitmaps.
			Iterator<WeakReference<Bitmap>> it = bitmapRefs.iterator();
			while (it.hasNext()) {
				if (it.next().get() == null) {
					it.remove();
				}
			}
			bitmapRefs.add(new WeakReference<Bitmap>(bitmap));
		}
	}
}
