/*
 * Draws a half-transparent black frame along the four edges of the view as a capture guide. The
 * frame path is built once, on the first window focus change, from the view's size at that moment;
 * onDraw paints it only after that, and later size changes leave it as it is.
 */
package kr.cylevia.bizcardrecognition.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

class CaptureGuideView extends View {

    public Paint guidePaint;

    public Path guidePath;

    public boolean pathCreated;

    public CaptureGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        guidePaint = new Paint();
        // ARGB color: alpha 0x80, which is about half, on black.
        guidePaint.setColor(0x80000000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(!isPathCreated()) {
            createPath();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (isPathCreated()) {
            canvas.drawPath(guidePath, guidePaint);
        }
        super.onDraw(canvas);
    }

    public final boolean isPathCreated() {
        return pathCreated;
    }

    public final void  markPathCreated() {
        pathCreated = true;
    }

    // Builds a border frame path along the four edges of the view
    public final void createPath() {
        // The border thickness is 10% of the shorter side: a 1080x1920 view gives a border of 108.
        final float BORDER_RATIO = 0.100000024f;

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        float borderSize = Math.min(viewWidth * BORDER_RATIO, viewHeight * BORDER_RATIO);

        guidePath = new Path();
        // The four strips overlap at the corners. All four run clockwise and use winding fill, so
        // each corner is filled once as part of a single path, not drawn twice.
        guidePath.addRect(new RectF(0, 0, viewWidth, borderSize), Path.Direction.CW);
        guidePath.addRect(new RectF(0, 0, borderSize, viewHeight), Path.Direction.CW);
        guidePath.addRect(new RectF(viewWidth - borderSize, 0, viewWidth, viewHeight), Path.Direction.CW);
        guidePath.addRect(new RectF(0, viewHeight - borderSize, viewWidth, viewHeight), Path.Direction.CW);
        guidePath.setFillType(Path.FillType.WINDING);


        markPathCreated();
    }
}
