/*
 * A TextureView that, once given a width:height ratio, measures itself to the largest size with
 * that ratio that fits in the space the parent offers. With no ratio set, it takes the full
 * offered size. setAspectRatio stores the ratio and requests a new layout, which runs onMeasure
 * again.
 */
package kr.cylevia.bizcardrecognition.camera2basic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {
    public int aspectWidth = 0;
    public int aspectHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }


    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (0 == aspectWidth || 0 == aspectHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Integer arithmetic picks the limiting side. For example, with 1080x1920 offered and
            // a 3:4 ratio, 1920*3/4 = 1440 and 1080 < 1440, so the width is kept and the height
            // becomes 1080*4/3 = 1440.
            if (width < height * aspectWidth / aspectHeight) {

                setMeasuredDimension(width, width * aspectHeight / aspectWidth);
            } else {

                setMeasuredDimension(height * aspectWidth / aspectHeight, height);
            }
        }
    }


    /**
     * Zero is accepted for either side and makes onMeasure fall back to the full offered size;
     * only negative values throw.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }
}
