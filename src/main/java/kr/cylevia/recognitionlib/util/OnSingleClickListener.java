/*
 * Click listener that passes a click on to onSingleClick only if more than 800 ms of uptime have
 * passed since the previous click on this same instance.
 */
package kr.cylevia.recognitionlib.util;

import android.os.SystemClock;
import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener {

    public long lastClickTime;

    @Override
    public final void onClick(View v) {
        long clickTime = SystemClock.uptimeMillis();

        long elapsedTime = clickTime - lastClickTime;
        // The timestamp is updated even for an ignored click, so taps every 500 ms are all dropped
        // after the first one.
        lastClickTime = clickTime;

        // ignore repeated clicks within 800 ms
        if (elapsedTime <= 800) {
            return;
        }

        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);
}
