/*
 * Hands text to the installed translate app, or offers to install it when it is absent. start
 * checks for the app by resolving an explicit ACTION_SEND component. If nothing resolves, it shows
 * a dialog whose texts come from initInstallString and whose positive button opens the app's store
 * page. Otherwise it builds a mobile translate web URI and opens it with a VIEW intent limited to
 * the app's package. resolveLanguagePair picks the direction: any language other than Korean goes
 * to Korean, and Korean goes to English.
 */
package kr.cylevia.recognitionlib.google;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;
import java.util.Locale;

import kr.cylevia.recognitionlib.util.DebugUtil;

public class TranslatorAppLauncher {
    public static final String TAG = TranslatorAppLauncher.class.getSimpleName();

    // Texts of the dialog offering to install the translate app
    public static String dialogTitle;
    public static String dialogMessage;
    public static String negativeButtonText;
    public static String positiveButtonText;
    
    /**
     * Stores the dialog texts in static fields that every later start call shares; they stay null
     * until this is called.
     */
    public static void initInstallString(String dialogTitle, String dialogMessage, String negativeButtonText, String positiveButtonText) {
        TranslatorAppLauncher.dialogTitle = dialogTitle;
        TranslatorAppLauncher.dialogMessage = dialogMessage;
        TranslatorAppLauncher.negativeButtonText = negativeButtonText;
        TranslatorAppLauncher.positiveButtonText = positiveButtonText;
    }

    public static void start(Context context, String text, String sourceLanguage) {

        if (!isTranslateAppInstalled(context)) {
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_menu_info_details)
                    .setTitle(dialogTitle)
                    .setMessage(dialogMessage)
                    .setNegativeButton(negativeButtonText, null)
                    .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            installTranslateApp(context);
                        }
                    })
                    .show();

            // After the dialog is shown the text is not sent anywhere, even if the user goes on to
            // install the app.
            return;
        }

        launchTranslateApp(context, text, sourceLanguage);
    }

    /**
     * Explicit-component intent used only as a probe, with ACTION_SEND and no data or type.
     */
    public static Intent createTranslateAppIntent() {
        return new Intent()
                .setAction(Intent.ACTION_SEND)
                .setComponent(new ComponentName(
                        "com.google.android.apps.translate",
                        "com.google.android.apps.translate.TranslateActivity"));
    }

    public static boolean isTranslateAppInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(createTranslateAppIntent(), 0);
        // Any resolving activity counts as the app being installed.
        return !list.isEmpty();
    }

    public static void installTranslateApp(Context context) {
        openAppStore(context);
    }

    public static void launchTranslateApp(Context context, String text, String sourceLanguage) {
        openTranslatePage(context, text, sourceLanguage);
    }

    public static void openTranslatePage(Context context, String text, String sourceLanguage) {
        LanguagePair pair = resolveLanguagePair(sourceLanguage);

        Uri uri = buildTranslateUri(text, pair.sourceLanguage, pair.targetLanguage);

        Intent intent = new Intent().setAction(Intent.ACTION_VIEW)
                .setPackage("com.google.android.apps.translate").setData(uri);
        // startActivity throws ActivityNotFoundException if nothing in that package handles the
        // URI, and that exception is not caught here.
        context.startActivity(intent);
    }

    /**
     * Example: text "hello", source "en" and target "ko" give path /m/translate with query
     * q=hello&tl=ko&sl=en, with each value encoded by Uri.Builder. A null source leaves sl out
     * entirely.
     */
    public static Uri buildTranslateUri(String text, String sourceLanguage, String targetLanguage) {
        Uri.Builder builder = new Uri.Builder()
                .scheme("http")
                .authority("translate.google.com")
                .path("/m/translate")
                .appendQueryParameter("q", text)
                .appendQueryParameter("tl", targetLanguage);

        if (sourceLanguage != null) {
            builder = builder.appendQueryParameter("sl", sourceLanguage);
        }

        return builder.build();
    }

    /**
     * Examples: "fr" gives (fr, ko), and "ko" gives (ko, en). null, or a code missing from the
     * two-letter Locale.getISOLanguages list such as "fra", gives (null, ko), which
     * buildTranslateUri turns into a query with no sl.
     */
    public static LanguagePair resolveLanguagePair(String sourceLanguage) {
        String resolvedSource = null;
        String resolvedTarget = null;
        String koreanLanguage = Locale.KOREA.getLanguage();

        DebugUtil.d(TAG, String.format(Locale.getDefault(), "입력 로케일 = %s", sourceLanguage));

        // equals with a null argument is false, so null input also takes this branch.
        if (!koreanLanguage.equals(sourceLanguage)) {
            DebugUtil.d(TAG, String.format(Locale.getDefault(), "입력 로케일[%s] 이 한국어 [%s] 과 다름", sourceLanguage, koreanLanguage));

            // 입력 로케일이 한국어와 다름
            for (String item : Locale.getISOLanguages()) {
                if (item.equals(sourceLanguage)) {
                    resolvedSource = item;
                    break;
                }
            }

            // Both branches pick Korean as the target; they differ only in the log message and in
            // whether resolvedSource stays null.
            if (resolvedSource != null) {
                DebugUtil.d(TAG, String.format(Locale.getDefault(), "입력 로케일[%s] ISO 로케일에서 검색됨", sourceLanguage));

                resolvedTarget = koreanLanguage;
            } else {
                DebugUtil.d(TAG, String.format(Locale.getDefault(), "입력 로케일[%s] 이 ISO 로케일에서 검색되지 않음", sourceLanguage));

                resolvedTarget = koreanLanguage;
            }

        } else {
            // 입력 로케일이 한국어와 동일함
            DebugUtil.d(TAG, String.format(Locale.getDefault(), "입력 로케일[%s] 이 한국어 [%s] 과 동일함", sourceLanguage, koreanLanguage));

            resolvedTarget = Locale.US.getLanguage();
            resolvedSource = koreanLanguage;
        }

        return new LanguagePair(resolvedSource, resolvedTarget);
    }

    /**
     * Tries the market scheme first so a store app can handle it. If no activity accepts that, it
     * falls back to the store's https page, which a browser can open; the fallback's startActivity
     * is not wrapped in a try.
     */
    public static void openAppStore(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.apps.translate"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.translate"));
            context.startActivity(intent);
        }
    }

    /**
     * sourceLanguage may be null; when built by resolveLanguagePair, targetLanguage is always
     * either "ko" or "en".
     */
    public static class LanguagePair {
        public final String sourceLanguage;
        public final String targetLanguage;

        public LanguagePair(String sourceLanguage, String targetLanguage) {
            this.sourceLanguage = sourceLanguage;
            this.targetLanguage = targetLanguage;
        }
    }

}
