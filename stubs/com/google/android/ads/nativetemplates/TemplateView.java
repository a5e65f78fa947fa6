// Stand-in for TemplateView of Google's native ad templates sample module (not a Maven artifact):
// an empty FrameLayout that keeps the styles and ad given to it.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {
    public NativeTemplateStyle styles;
    public NativeAd nativeAd;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A null main background colour keeps the view's own background. */
    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
        if (styles.getMainBackgroundColor() != null) {
            setBackground(styles.getMainBackgroundColor());
        }
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
