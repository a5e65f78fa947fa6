/*
 * Sets up app-wide services when the process starts and shows an app-open ad the first time the
 * app comes to the foreground. onCreate registers this object for activity callbacks and for
 * process lifecycle events, starts the Mobile Ads SDK and initializes helper libraries.
 * onActivityStarted keeps currentActivity pointing at the latest started activity except while an
 * ad is showing, and onMoveToForeground hands that activity to the AppOpenAdManager.
 * preferenceListener maps the usage_stats preference onto Google Analytics' app-level opt-out.
 */
package kr.cylevia.bizcardrecognition;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.analytics.GoogleAnalytics;

import kr.cylevia.recognitionlib.google.TranslatorAppLauncher;
import kr.cylevia.recognitionlib.image.ImageResource;
import kr.cylevia.recognitionlib.util.DebugUtil;
import kr.cylevia.recognitionlib.util.PathHelper;

import net.danlew.android.joda.JodaTimeAndroid;

public class MyApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    public static final String TAG = MyApp.class.getSimpleName();
    /**
     * Holds 0 until the first foreground event has tried to show an ad, then 1. It lives in this
     * instance, so it resets only when the process restarts.
     */
    public int firstStartHandled;
    public boolean analyticsOptOut;
    public AppOpenAdManager appOpenAdManager;
    /**
     * The last activity started while no ad was showing. It is null until the first activity
     * starts.
     */
    public Activity currentActivity;

    public int getFirstStartHandled() {
        return firstStartHandled;
    }

    public void setFirstStartHandled(int handled) {
        this.firstStartHandled = handled;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        registerActivityLifecycleCallbacks(this);

// Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this,
                new OnInitializationCompleteListener() {
                    // The completion callback is empty, so nothing here waits for the SDK to
                    // finish initializing.
                    @Override
                    public void onInitializationComplete(@NonNull final InitializationStatus initializationStatus) {
                    }
                });

        // Listen to app going background/foreground
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        appOpenAdManager = new AppOpenAdManager();
        JodaTimeAndroid.init(this);
        DebugUtil.init(this);
        PathHelper.init("ifz.bizcardrecognition");
        ImageResource.init(this,false);
        // The install prompt's title, message and button labels are read from string resources.
        TranslatorAppLauncher.initInstallString(getString(R.string.title_install_translator), getString(R.string.msg_install_translator), getString(R.string.label_cancel), getString(R.string.label_install));
    }

    public AppOpenAdManager getAppOpenAdManager() {
        return appOpenAdManager;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        // Show the ad (if available) when the app moves to foreground.
//If firstStartHandled is zero - on first loading of app
        if (getFirstStartHandled() == 0) {
            appOpenAdManager.showAdIfAvailable(currentActivity);
            setFirstStartHandled(1);
        }
    }

    /**
     * Callback that showAdIfAvailable passes through to AppOpenAdManager.
     */
    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    public void showAdIfAvailable(
            @NonNull final Activity activity,
            @NonNull final OnShowAdCompleteListener onShowAdCompleteListener) {
        appOpenAdManager.showAdIfAvailable(activity, onShowAdCompleteListener);

    }

    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Only the usage_stats key is handled, and it defaults to true, meaning stats are
            // allowed. Unchecking it gives false, so analyticsOptOut becomes true and Analytics
            // opts the whole app out.
            if (key.equals("usage_stats")) {
                analyticsOptOut = !prefs.getBoolean("usage_stats",true);
                GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(analyticsOptOut);
            }
        }

    };

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

        // Activities started while appOpenAdManager reports an ad on screen are ignored, so
        // currentActivity keeps the app activity that was active before the ad.
        if (!appOpenAdManager.isShowingAd) {
            currentActivity = activity;
        }
    }

    /**
     * The remaining lifecycle callbacks are required by the interface and do nothing.
     */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

}
