/*
 * Dispatches lifecycle events to MyApp. Only ON_START calls onMoveToForeground; calls with onAny
 * set return at once, and other events are ignored.
 */
package kr.cylevia.bizcardrecognition;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class MyApp_LifecycleAdapter implements GeneratedAdapter {

    public final MyApp mReceiver;

    public MyApp_LifecycleAdapter(MyApp receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
                            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // When a logger is present, onMoveToForeground is called only if approveCall permits
            // it for that method name.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                mReceiver.onMoveToForeground();
            }
            return;
        }
    }
}
