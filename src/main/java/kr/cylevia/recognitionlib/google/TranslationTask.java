/*
 * Translates a block of text on a worker thread through an HTTP request to the Translate v2
 * endpoint and hands the result to a listener on the UI thread. doInBackground takes the first
 * Parameters and calls translateText. That method decrypts the API key, sends each input line as
 * its own q parameter along with app identity headers, then parses the JSON reply back into lines
 * joined by newlines. Any exception along the way gives the listener a null result. key and
 * baseUrl are static, so every instance shares them.
 */
package kr.cylevia.recognitionlib.google;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.io.BaseEncoding;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import kr.cylevia.recognitionlib.keystore.EncryptionUtils;
import kr.cylevia.recognitionlib.util.DebugUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class TranslationTask extends AsyncTask<TranslationTask.Parameters, Void, String> {
    public static final String TAG = TranslationTask.class.getSimpleName();

    public final AtomicReference<Context> contextRef = new AtomicReference<>();
    public TranslateListener listener;
    public String text;
    /**
     * Used to reach the PackageManager for the signing-certificate header.
     */
    public Context appContext;

    public static String key = "YOUR_DECRYPTION_KEY";
    /** Base URL of the Translate v2 service; runs and tests point it at a stand-in. */
    public static String baseUrl = "https://www.googleapis.com/language/translate/v2";
    /**
     * Filled by translateText on every call; keeps its earlier value if decryption throws.
     */
    public String decryptedKey;
    public String encryptedApiKey = "YOUR_ENCRYPTED_API_KEY";

    public static class Parameters {
        public String src;
        public String sourceLanguage;
        public String targetLanguage;

        public Parameters(String src, String sourceLanguage, String targetLanguage) {
            this.src = src;
            this.sourceLanguage = sourceLanguage;
            this.targetLanguage = targetLanguage;
        }
    }

    public interface TranslateListener {
        void onTranslationCompletedEvent(@Nullable final String translatedText);
    }

    public TranslationTask(Context context, TranslateListener listener, final String text) {
        contextRef.set(context);
        this.listener = listener;
        this.text = text;
        this.appContext = context;
    }
    /**
     * Same hashing as PackageManagerUtils.signatureSha1: the lowercase hex SHA-1 of the
     * certificate bytes, or null when SHA1 is unavailable.
     */
    public static String signatureSha1(Signature sig) {
        try {
            return BaseEncoding.base16().lowerCase().encode(
                    MessageDigest.getInstance("SHA1")
                            .digest(sig.toByteArray()));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
    /**
     * Returns null for an unknown package or one that reports no first signature.
     */
    public static String getSignature(@NonNull PackageManager pm, @NonNull String packageName) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (packageInfo == null
                || packageInfo.signatures == null
                || packageInfo.signatures.length == 0
                || packageInfo.signatures[0] == null) {
            return null;
        }
        return signatureSha1(packageInfo.signatures[0]);
    }
    /**
     * Returns one translated line per q parameter, each followed by "\n", or null on any
     * exception. For example, "Hi\nBye" becomes two q parameters and two translatedText entries,
     * giving "T1\nT2\n" with a trailing newline.
     */
    public final String translateText(String text, String sourceLanguage, String targetLanguage) {
        try {
            decryptedKey = EncryptionUtils.decByKey(key, encryptedApiKey);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // source and target are added without encoding, so they must already be plain language
        // codes; only the text lines below are URL-encoded.
        String api_url = baseUrl + "?" +
                "key=" + this.decryptedKey +
                "&source=" + sourceLanguage +
                "&target=" + targetLanguage;

        StringBuilder queryBuilder = new StringBuilder(api_url);

        try {
            // String.split drops trailing empty strings, so blank lines at the end send no q
            // parameter, while blank lines in the middle each send an empty one.
            String[] lines = text.split("\n");
            for (String line : lines) {
                queryBuilder.append("&q=").append(URLEncoder.encode(line, "UTF-8"));
            }
            URL translateUrl = new URL(queryBuilder.toString());

            // The API key is masked before the URL is logged
            DebugUtil.d(TAG, String.format("url :\n{%s}",
                    translateUrl.toString().replace("key=" + this.decryptedKey, "key=***")));
            URLConnection urlConnection = translateUrl.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // These two headers identify the calling app by a fixed package name and the SHA-1 of
            // that package's signing certificate.
            urlConnection.setRequestProperty("X-Android-Package", "kr.cylevia.bizcardrecognition");
            urlConnection.setRequestProperty("X-Android-Cert", getSignature(appContext.getPackageManager(), "kr.cylevia.bizcardrecognition"));
            urlConnection.connect();

            InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            // Lines are joined without separators, because the JSON parser does not need the line
            // breaks.
            try (BufferedReader br = new BufferedReader(isr, 512)) {
                String input;
                while ((input = br.readLine()) != null) {
                    page.append(input);
                }
            }

            String jsonString = page.toString();

            DebugUtil.d(TAG, String.format("json string = %s", jsonString));
            JSONObject jsonObj = new JSONObject(jsonString);
            // Expects a data object that holds a translations array; if a key is missing, the
            // parser throws and the method returns null.
            JSONArray translations = jsonObj.getJSONObject("data")
                    .getJSONArray("translations");

            StringBuilder resultBuilder = new StringBuilder();
            for (int i=0; i < translations.length(); i++) {
                String translationText = translations.getJSONObject(i)
                        .getString("translatedText");
                // Translated text can carry HTML entities such as &#39;, and this turns them back
                // into plain characters.
                translationText = Html.fromHtml(translationText).toString();

                DebugUtil.d(TAG, String.format(Locale.getDefault(), "번역된 라인(%d) : %s", i, translationText));

                resultBuilder.append(translationText).append("\n");
            }

            return resultBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;    // means, something wrong...
    }

    @Override
    public String doInBackground(Parameters... params) {
        // Only the first Parameters is used; the text passed to the constructor plays no part
        // here.
        Parameters parameters = params[0];

        return translateText(parameters.src, parameters.sourceLanguage, parameters.targetLanguage);
    }

    @Override
    public void onPostExecute(String result) {
        // A null from translateText reaches the listener unchanged, so the listener has to handle
        // that case.
        listener.onTranslationCompletedEvent(result);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
}
