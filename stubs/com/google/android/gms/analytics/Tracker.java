// Stand-in for Google Analytics v4 (play-services-analytics) Tracker: tracks nothing.
package com.google.android.gms.analytics;

public class Tracker {
}
