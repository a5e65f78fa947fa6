package kr.cylevia.recognitionlib.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Draws the start bitmap until startTransition, then fades to the end bitmap over the given time.
 * With cross-fade enabled the start bitmap fades out while the end bitmap fades in; otherwise the
 * end bitmap fades in over the start bitmap. Each bitmap is fitted into the bounds, centred and
 * with its aspect ratio kept. The intrinsic size is the start bitmap's.
 */
public class CrossFadeDrawable extends Drawable {
    public Bitmap start;
    public Bitmap end;
    public boolean crossFadeEnabled;
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public int alpha = 255;

    /** -1 before startTransition; otherwise the uptime at which the fade began. */
    public long transitionStart = -1;
    public int duration;

    public CrossFadeDrawable(@Nullable Bitmap start, @Nullable Bitmap end) {
        this.start = start;
        this.end = end;
    }

    public void setCrossFadeEnabled(boolean enabled) {
        crossFadeEnabled = enabled;
    }

    public void setEnd(@Nullable Bitmap end) {
        this.end = end;
        invalidateSelf();
    }

    public void startTransition(int durationMillis) {
        duration = durationMillis;
        transitionStart = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (transitionStart < 0) {
            drawBitmap(canvas, start, 255);
            return;
        }
        float progress = duration <= 0 ? 1f
                : Math.min(1f, (SystemClock.uptimeMillis() - transitionStart) / (float) duration);
        if (progress >= 1f) {
            drawBitmap(canvas, end, 255);
            return;
        }
        int endAlpha = (int) (255 * progress);
        drawBitmap(canvas, start, crossFadeEnabled ? 255 - endAlpha : 255);
        drawBitmap(canvas, end, endAlpha);
        invalidateSelf();
    }

    public void drawBitmap(Canvas canvas, @Nullable Bitmap bitmap, int bitmapAlpha) {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }
        Rect bounds = getBounds();
        float scale = Math.min(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
        float w = bitmap.getWidth() * scale;
        float h = bitmap.getHeight() * scale;
        RectF dst = new RectF(bounds.exactCenterX() - w / 2, bounds.exactCenterY() - h / 2,
                bounds.exactCenterX() + w / 2, bounds.exactCenterY() + h / 2);
        paint.setAlpha(bitmapAlpha * alpha / 255);
        canvas.drawBitmap(bitmap, null, dst, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return start != null ? start.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return start != null ? start.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
