package kr.cylevia.recognitionlib.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Lightweight drawable that draws a bitmap at its origin.
 * <p/>
 * NULL_DRAWABLE holds no bitmap and is used as a placeholder
 * where no actual bitmap was generated.
 */
public class FastBitmapDrawable extends Drawable {

	public static final FastBitmapDrawable NULL_DRAWABLE = new FastBitmapDrawable(null);
	public final Bitmap bitmap;

	public FastBitmapDrawable(@Nullable Bitmap b) {
		bitmap = b;
	}

	@Override
	public void draw(@NonNull final Canvas canvas) {
		// A missing or recycled bitmap draws nothing instead of throwing. Bounds are ignored: the
		// bitmap is always drawn unscaled at the canvas origin.
		if (this.bitmap != null && ! this.bitmap.isRecycled()) {
			canvas.drawBitmap(this.bitmap, 0F, 0F, null);
		}
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	@Override
	public int getIntrinsicHeight() {
		// Intrinsic and minimum sizes all equal the bitmap's pixel size. Without a bitmap there is
		// no intrinsic size (-1) and the minimum is 0, as for a plain Drawable.
		return this.bitmap == null ? -1 : this.bitmap.getHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return this.bitmap == null ? -1 : this.bitmap.getWidth();
	}

	@Override
	public int getMinimumHeight() {
		return this.bitmap == null ? 0 : this.bitmap.getHeight();
	}

	@Override
	public int getMinimumWidth() {
		return this.bitmap == null ? 0 : this.bitmap.getWidth();
	}

	@Override
	public int getOpacity() {
		// Reported as translucent whatever the bitmap holds, so the area is never treated as fully
		// covered.
		return PixelFormat.TRANSLUCENT;
	}

	// Alpha and color filters are not supported

	@Override
	public void setAlpha(final int alpha) {
		// do nothing
	}

	@Override
	public void setColorFilter(final ColorFilter cf) {
		// do nothing
	}
}
