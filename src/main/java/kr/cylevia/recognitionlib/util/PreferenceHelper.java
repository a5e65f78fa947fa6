/*
 * Keeps a running recognition count and the state of the review and share prompts in the private
 * "config" SharedPreferences file. increaseRecognitionCount raises the total and a separate
 * counter for each prompt. postponeRecommendReview and postponeRecommendShare record the current
 * time and reset that prompt's counter. isRecommendReviewPossible and isRecommendSharePossible
 * combine an allow flag, a counter of at least 5 and a one-week wait since the recorded time.
 * Before any time is recorded, they require a total count of at least 5 instead. Several getters
 * write their default on first read. Writes use apply(), which updates the in-memory values at
 * once and saves to disk in the background.
 */
package kr.cylevia.recognitionlib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.MessageFormat;

import org.joda.time.DateTime;

public class PreferenceHelper {
    public static final String logTag = "PreferenceHelper";
    private static final String CONFIG_KEY = "config";
    private static final String KEY_ACCUMULATED_RECOGNITION_COUNT
            = "accumulated.recognition.count";
    private static final String KEY_RECOMMEND_REVIEW_SHOWN_TIME
            = "recommend.review.shown.time";
    private static final String KEY_RECOMMEND_SHARE_SHOWN_TIME
            = "recommend.share.shown.time";
    private static final String KEY_RECOMMEND_REVIEW_RECOGNITION_COUNT_AFTER_LAST_RECOMMEND
            = "recommend.review.recognition.count.after_recommend";
    private static final String KEY_RECOMMEND_SHARE_RECOGNITION_COUNT_AFTER_LAST_RECOMMEND
            = "recommend.share.recognition.count.after_recommend";
    private static final String KEY_RECOMMEND_REVIEW_ALLOWED
            = "recommend.review.allowed";
    private static final String KEY_RECOMMEND_SHARE_ALLOWED
            = "recommend.share.allowed";
    private static final String KEY_STORE_REVIEW_WRITTEN
            = "store.review.written";
    private static final String KEY_SERVER_MMS_SEND_ENABLED
            = "server.mms.send.enabled.v1";

    /**
     * Returns null rather than 0 when no time has been recorded; isAfterLastRecommendShareShown
     * passes this null on to signal the first-run case.
     */
    public static Long getLastRecommendShareShown(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);

        if (!pref.contains(KEY_RECOMMEND_SHARE_SHOWN_TIME))
            return null;

        return pref.getLong(KEY_RECOMMEND_SHARE_SHOWN_TIME, 0L);
    }

    public static Long getLastRecommendReviewShown(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);

        if (!pref.contains(KEY_RECOMMEND_REVIEW_SHOWN_TIME))
            return null;

        return pref.getLong(KEY_RECOMMEND_REVIEW_SHOWN_TIME, 0L);
    }

    /**
     * A first read stores 0, so the key exists from then on.
     */
    public static int getRecognitionCount(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);

        if (!pref.contains(KEY_ACCUMULATED_RECOGNITION_COUNT)) {
            // init
            SharedPreferences.Editor edit = pref.edit();

            edit.putInt(KEY_ACCUMULATED_RECOGNITION_COUNT, 0);
            edit.apply();

            return 0;
        }

        return pref.getInt(KEY_ACCUMULATED_RECOGNITION_COUNT, 0);
    }

    /**
     * A missing key returns 0 without writing it; the first increase creates it.
     */
    public static int getRecognitionCountAfterLastRecommendReview(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);

        if (!pref.contains(KEY_RECOMMEND_REVIEW_RECOGNITION_COUNT_AFTER_LAST_RECOMMEND)) {
            DebugUtil.v(logTag, "앱 업데이트 후 앱 리뷰 권유 최초 실행함");
            return 0;
        }

        int count = pref.getInt(KEY_RECOMMEND_REVIEW_RECOGNITION_COUNT_AFTER_LAST_RECOMMEND, 0);
        DebugUtil.v(logTag, "앱 리뷰 권유 이후 인식 회수 " + count);
        return count;
    }

    public static int getRecognitionCountAfterLastRecommendShare(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);

        if (!pref.contains(KEY_RECOMMEND_SHARE_RECOGNITION_COUNT_AFTER_LAST_RECOMMEND)) {
            DebugUtil.v(logTag, "앱 업데이트 후 앱 공유 권유 최초 실행함");
            return 0;
        }

        int count = pref.getInt(KEY_RECOMMEND_SHARE_RECOGNITION_COUNT_AFTER_LAST_RECOMMEND, 0);
        DebugUtil.v(logTag, "앱 공유 권유 이후 인식 회수 " + count);
        return count;
    }

    /**
     * The total and both prompt counters are each raised by a separate read followed by a write.
     */
    public static void increaseRecognitionCount(Context context) {
        int recognitionCount = getRecognitionCount(context);
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(KEY_ACCUMULATED_RECOGNITION_COUNT, recognitionCount + 1);
        edit.apply();

        // 권유 다이얼로그를 위한 별도의 카운트
        increaseRecognitionCountAfterLastRecommendShare(context);
        increaseRecognitionCountAfterLastRecommendReview(context);
    }

    public static void increaseRecognitionCountAfterLastRecommendReview(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // The read runs after edit() is opened, but it sees the stored value because nothing is
        // applied until apply().
        edit.putInt(KEY_RECOMMEND_REVIEW_RECOGNITION_COUNT_AFTER_LAST_RECOMMEND,
                getRecognitionCountAfterLastRecommendReview(context) + 1);
        edit.apply();
    }

    public static void increaseRecognitionCountAfterLastRecommendShare(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(KEY_RECOMMEND_SHARE_RECOGNITION_COUNT_AFTER_LAST_RECOMMEND,
                getRecognitionCountAfterLastRecommendShare(context) + 1);
        edit.apply();
    }

    /**
     * A negative min returns true without reading storage. Null means no time is stored. Otherwise
     * the result is true only when now is strictly later than the stored time plus min minutes.
     */
    public static Boolean isAfterLastRecommendReviewShown(Context context, int min) {
        if (min < 0)
            return true;

        Long last = getLastRecommendReviewShown(context);

        if (last == null)
            return null;

        DateTime now = new DateTime();
        DateTime then = new DateTime()
                .withMillis(last)
                .plusMinutes(min);

        Boolean result = now.isAfter(then);

        if (!result) {
            // Integer division truncates, so 90,500 ms remaining logs 90 seconds.
            long restSec = then.minus(now.getMillis()).getMillis() / 1000;
            DebugUtil.v(logTag, "앱 리뷰 권유까지 " + restSec + " 초 남음");
        }

        return result;
    }

    public static Boolean isAfterLastRecommendShareShown(Context context, int min) {
        if (min < 0)
            return true;

        // Same rules as the review check: a negative min gives true, and null means no share time
        // is stored.
        Long last = getLastRecommendShareShown(context);

        if (last == null)
            return null;

        DateTime now = new DateTime();
        DateTime then = new DateTime()
                .withMillis(last)
                .plusMinutes(min);

        Boolean result = now.isAfter(then);

        if (!result) {
            // Truncated to whole seconds, as in the review variant.
            long restSec = then.minus(now.getMillis()).getMillis() / 1000;
            DebugUtil.v(logTag, "앱 공유 권유까지 " + restSec + " 초 남음");
        }

        return result;
    }

    /**
     * Defaults to true and saves that default on the first read.
     */
    public static boolean isEnabledToSendMmsToServer(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);

        if (!pref.contains(KEY_SERVER_MMS_SEND_ENABLED)) {
            // init
            SharedPreferences.Editor edit = pref.edit();

            edit.putBoolean(KEY_SERVER_MMS_SEND_ENABLED, true);
            edit.apply();

            return true;
        }

        return pref.getBoolean(KEY_SERVER_MMS_SEND_ENABLED, true);
    }

    /**
     * The first read saves defaultAllow, so a later call with a different default still gets the
     * saved value.
     */
    public static boolean isRecommendReviewAllowed(Context context, boolean defaultAllow) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);

        if (!pref.contains(KEY_RECOMMEND_REVIEW_ALLOWED)) {
            // init
            SharedPreferences.Editor edit = pref.edit();

            edit.putBoolean(KEY_RECOMMEND_REVIEW_ALLOWED, defaultAllow);
            edit.apply();

            return defaultAllow;
        }

        return pref.getBoolean(KEY_RECOMMEND_REVIEW_ALLOWED, defaultAllow);
    }

    /**
     * Example: allowed and never postponed, with a total of 4, gives false, and a total of 5 gives
     * true. After a postpone, it takes 5 new recognitions and 10080 minutes (60*24*7) before it
     * becomes true.
     */
    public static boolean isRecommendReviewPossible(Context context) {
        boolean isAllowed = isRecommendReviewAllowed(context, true);
        boolean isMoreRecognitionCount = isMoreRecognitionCountAfterLastRecommendReview(context);
        Boolean isTimeElapsed = isAfterLastRecommendReviewShown(context, 60 * 24 * 7);

        DebugUtil.v(
                logTag,
                MessageFormat.format(
                        "앱 리뷰 권유 : {0} {1} {2}",
                        (isAllowed ? "허용" : "금지"),
                        (isMoreRecognitionCount ? "회수 이상" : "회수 미만"),
                        (isTimeElapsed == null ? "회수 초기값" : (isTimeElapsed ? "기간 경과" : "기간 미달"))
                )
        );

        if (isAllowed) {
            // The never-postponed case uses the total count, not the per-prompt counter.
            if (isTimeElapsed == null)
                return getRecognitionCount(context) >= 5;
            else
                return isTimeElapsed && isMoreRecognitionCount;
        } else {
            return false;
        }
    }

    public static boolean isRecommendShareAllowed(Context context, boolean defaultAllow) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);

        if (!pref.contains(KEY_RECOMMEND_SHARE_ALLOWED)) {
            // init
            SharedPreferences.Editor edit = pref.edit();

            edit.putBoolean(KEY_RECOMMEND_SHARE_ALLOWED, defaultAllow);
            edit.apply();

            return defaultAllow;
        }

        return pref.getBoolean(KEY_RECOMMEND_SHARE_ALLOWED, defaultAllow);
    }

    /**
     * Works like isRecommendReviewPossible, using the share keys.
     */
    public static boolean isRecommendSharePossible(Context context) {
        boolean isAllowed = isRecommendShareAllowed(context, true);
        boolean isMoreRecognitionCount = isMoreRecognitionCountAfterLastRecommendShare(context);
        Boolean isTimeElapsed = isAfterLastRecommendShareShown(context, 60 * 24 * 7);

        DebugUtil.v(
                logTag,
                MessageFormat.format(
                        "앱 공유 권유 : {0} {1} {2}",
                        (isAllowed ? "허용" : "금지"),
                        (isMoreRecognitionCount ? "회수 이상" : "회수 미만"),
                        (isTimeElapsed == null ? "회수 초기값" : (isTimeElapsed ? "기간 경과" : "기간 미달"))
                )
        );

        if (isAllowed) {
            if (isTimeElapsed == null)
                return getRecognitionCount(context) >= 5;
            else
                return isTimeElapsed && isMoreRecognitionCount;
        } else {
            return false;
        }
    }

    /**
     * The first read saves defaultWritten, just as the allow flags save their default.
     */
    public static boolean isStoreReviewWritten(Context context, boolean defaultWritten) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);

        if (!pref.contains(KEY_STORE_REVIEW_WRITTEN)) {
            // init
            SharedPreferences.Editor edit = pref.edit();

            edit.putBoolean(KEY_STORE_REVIEW_WRITTEN, defaultWritten);
            edit.apply();

            return defaultWritten;
        }

        return pref.getBoolean(KEY_STORE_REVIEW_WRITTEN, defaultWritten);
    }

    /**
     * The per-prompt counter must reach 5; a missing key counts as 0.
     */
    public static boolean isMoreRecognitionCountAfterLastRecommendReview(Context context) {
        return getRecognitionCountAfterLastRecommendReview(context) >= 5;
    }

    public static boolean isMoreRecognitionCountAfterLastRecommendShare(Context context) {
        return getRecognitionCountAfterLastRecommendShare(context) >= 5;
    }

    /**
     * After this the review time is stored, so isRecommendReviewPossible never takes the first-run
     * path again.
     */
    public static void postponeRecommendReview(Context context) {
        updateLastRecommendReviewShown(context);
        resetRecognitionCountAfterLastRecommendReview(context);
    }

    /**
     * Same as postponeRecommendReview, for the share keys.
     */
    public static void postponeRecommendShare(Context context) {
        updateLastRecommendShareShown(context);
        resetRecognitionCountAfterLastRecommendShare(context);
    }

    public static void resetRecognitionCountAfterLastRecommendReview(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(KEY_RECOMMEND_REVIEW_RECOGNITION_COUNT_AFTER_LAST_RECOMMEND, 0);
        edit.apply();
    }

    public static void resetRecognitionCountAfterLastRecommendShare(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(KEY_RECOMMEND_SHARE_RECOGNITION_COUNT_AFTER_LAST_RECOMMEND, 0);
        edit.apply();
    }

    /**
     * Overwrites the value without reading it, so the default set on first read no longer applies.
     */
    public static void setEnabledToSendMmsToServer(Context context, boolean enable) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();

        edit.putBoolean(KEY_SERVER_MMS_SEND_ENABLED, enable);
        edit.apply();
    }

    public static void setRecommendReviewAllowed(Context context, boolean allow) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(KEY_RECOMMEND_REVIEW_ALLOWED, allow);
        edit.apply();
    }

    public static void setRecommendShareAllowed(Context context, boolean allow) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(KEY_RECOMMEND_SHARE_ALLOWED, allow);
        edit.apply();
    }

    public static void setStoreReviewWritten(Context context, boolean written) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(KEY_STORE_REVIEW_WRITTEN, written);
        edit.apply();

    }

    /**
     * Stores the current time as epoch milliseconds, which isAfterLastRecommendReviewShown later
     * reads.
     */
    public static void updateLastRecommendReviewShown(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(KEY_RECOMMEND_REVIEW_SHOWN_TIME, new DateTime().getMillis());
        edit.apply();
    }

    public static void updateLastRecommendShareShown(Context context) {
        SharedPreferences pref = context.getSharedPreferences(CONFIG_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(KEY_RECOMMEND_SHARE_SHOWN_TIME, new DateTime().getMillis());
        edit.apply();
    }
}
