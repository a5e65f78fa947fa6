package kr.cylevia.recognitionlib.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Log helper. Verbose, debug and info lines are written only by a debuggable build; warnings and
 * errors always. isDebuggable() is false until init runs.
 */
public class DebugUtil {
    public static boolean debuggable = false;

    public static void init(Context context) {
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    public static void v(String tag, String msg) {
        if (debuggable) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (debuggable) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (debuggable) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
