package kr.cylevia.bizcardrecognition;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

/**
 * Holds at most one loaded app open ad, plus its load time and the loading and showing flags.
 */
public class AppOpenAdManager {
    public AppOpenAd appOpenAd = null;
    public boolean isLoadingAd = false;
    public boolean isShowingAd = false;
    public long loadTime = 0L;

    /**
     * 기본 생성자.
     */
    public AppOpenAdManager() {}

    /** 광고 가져오기 request를 만든다. */
    public final void loadAd(Context context) {
        // Do not load ad if there is an unused ad or one is already loading.
        if (isLoadingAd || isAdAvailable()) {
            return;
        }

        // Set before the asynchronous request, so further loadAd() calls return early until one of
        // the callbacks clears it.
        isLoadingAd = true;
        AdManagerAdRequest request = new AdManagerAdRequest.Builder().build();
        AppOpenAd.load(
                context,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // Called when an app open ad has loaded.
                        appOpenAd = ad;
                        isLoadingAd = false;
                        // The load time is in epoch milliseconds. isAdAvailable() treats the ad as
                        // expired four hours after this.
                        loadTime = (new Date()).getTime();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        isLoadingAd = false;
                    }
                });
    }

    /** 리스너를 등록하지 않습니다. */
    public void showAdIfAvailable(@NonNull final Activity activity) {
        showAdIfAvailable(
                activity,
                new MyApp.OnShowAdCompleteListener() {
                    @Override
                    public void onShowAdComplete() {}
                });
    }

    /** 로딩된 광고가 있을 경우 호출될 리스너를 등록합니다. */
    public void showAdIfAvailable(@NonNull final Activity activity,
                                  @NonNull MyApp.OnShowAdCompleteListener onShowAdCompleteListener) {
        // If the app open ad is already showing, do not show the ad again.
        if (isShowingAd) {
            return;
        }

        // If the app open ad is not available yet, invoke the callback then load the ad.
        if (!isAdAvailable()) {
            // With no usable ad, the listener still fires at once so the caller is never left
            // waiting, and then a new load starts.
            onShowAdCompleteListener.onShowAdComplete();
            loadAd(activity);
            return;
        }

        appOpenAd.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null;
                        isShowingAd = false;

                        // State is cleared before the listener runs. A showAdIfAvailable() call
                        // from the listener therefore sees no ad, and the loadAd() below returns
                        // early if that call already started a load.
                        onShowAdCompleteListener.onShowAdComplete();
                        loadAd(activity);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null;
                        isShowingAd = false;

                        onShowAdCompleteListener.onShowAdComplete();
                        loadAd(activity);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                    }
                });
        // Set before show(), so a repeated call while the ad is on screen returns early.
        isShowingAd = true;
        appOpenAd.show(activity);
    }

    public final boolean isAdAvailable() {
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    /**
     * For example, numHours 4 gives a limit of 14,400,000 ms. With loadTime still 0 the difference
     * is the whole epoch time, so the result is false.
     */
    public final boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        long dateDifference = (new Date()).getTime() - loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }
}
