// Stand-in for a zoomable GifImageView: zoom, drag and taps go through PhotoView's PhotoViewAttacher.
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoViewAttacher;

public class GifImageViewTouch extends GifImageView {

	private final PhotoViewAttacher attacher;

	public GifImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		attacher = new PhotoViewAttacher(this);
	}

	public void setAllowParentInterceptOnEdge(boolean allow) {
		attacher.setAllowParentInterceptOnEdge(allow);
	}

	public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
		attacher.setOnPhotoTapListener(listener);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// the super constructor may set a drawable before the attacher exists
		if (attacher != null) {
			attacher.update();
		}
	}
}
