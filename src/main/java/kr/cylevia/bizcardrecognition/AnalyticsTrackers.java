/*
 * Keeps one process-wide AnalyticsTrackers instance that lazily creates and caches a Google
 * Analytics Tracker for each Target. initialize must be called exactly once before getInstance:
 * calling getInstance first, or initialize a second time, throws IllegalStateException. get builds
 * a tracker from its XML configuration on the first request for a target and returns the cached
 * tracker after that. All three methods are synchronized, so the singleton and the cache are
 * guarded across threads.
 */
package kr.cylevia.bizcardrecognition;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTrackers {

    // ========================================================================
    // Member variables
    //
    public static AnalyticsTrackers instance;

    /**
     * Holds the application context rather than the caller's context, because the singleton
     * outlives any single screen.
     */
    public final Context appContext;

    /**
     * Filled only by get, which keeps at most one tracker per target.
     */
    public final Map<Target, Tracker> trackers = new HashMap<>();

    // ========================================================================
    // Definitions
    //
    // Enum used to identify the tracker that needs to be used for tracking.
    public enum Target {
        APP,
        // Add more trackers here if you need, and update the code in #get(Target) below
    }

    // ========================================================================
    // Constructors
    //
    public AnalyticsTrackers(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public static synchronized void initialize(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        instance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return instance;
    }

    public synchronized Tracker get(Target target) {
        // The first call for a target creates its tracker and stores it, so later calls return
        // that same Tracker object.
        if (!trackers.containsKey(target)) {
            Tracker tracker;
            switch (target) {
                case APP:
                    tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.app_tracker);
                    break;
                // Reached only if a Target constant has no matching case above.
                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }

            trackers.put(target, tracker);
        }

        return trackers.get(target);
    }
}
