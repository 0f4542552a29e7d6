// Stand-in for android-gif-drawable: shows a GIF file's first frame, without animation.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class GifDrawable extends Drawable {

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private final Bitmap frame;

	/** Reads the first frame of a GIF file; IOException when the file is missing, not a GIF or undecodable. */
	public GifDrawable(File file) throws IOException {
		byte[] header = new byte[4];
		FileInputStream in = new FileInputStream(file);
		try {
			int read = 0;
			while (read < header.length) {
				int n = in.read(header, read, header.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			if (read < header.length || header[0] != 'G' || header[1] != 'I' || header[2] != 'F' || header[3] != '8') {
				throw new IOException("not a GIF file: " + file);
			}
		} finally {
			in.close();
		}
		// Only the first frame is kept, so unlike the library's GifDrawable nothing animates.
		frame = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (frame == null) {
			throw new IOException("cannot decode GIF file: " + file);
		}
	}

	/**
	 * This is a no-op here, while the library's GifDrawable stops its animation.
	 */
	public void stop() {
	}

	public void recycle() {
		frame.recycle();
	}

	@Override
	public void draw(Canvas canvas) {
		if (!frame.isRecycled()) {
			canvas.drawBitmap(frame, null, getBounds(), paint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return frame.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return frame.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
