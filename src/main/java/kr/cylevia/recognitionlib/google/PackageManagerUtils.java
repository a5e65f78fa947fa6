/*
 * Reads package metadata through PackageManager: the SHA-1 of an app's first signing certificate
 * as lowercase hex, its version code and name, and a combined version label. Each of these returns
 * null or a fallback when the package is not found. It also decrypts a stored API key on demand
 * and returns a fixed text-to-speech endpoint and a request header name.
 */
package kr.cylevia.recognitionlib.google;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

import kr.cylevia.recognitionlib.keystore.EncryptionUtils;

public class PackageManagerUtils {

    /**
     * Returns null when the package is unknown or reports no first signature; otherwise it hashes
     * signatures[0] only, so any extra signers are ignored.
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
     * Boxed so that null can mark a missing package, which getVersions uses to pick its fallback
     * label.
     */
    public static Integer getVersionCode(@NonNull PackageManager pm, @NonNull String packageName) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    @Nullable
    public static String getVersionName(@NonNull PackageManager pm, @NonNull String packageName) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Hashes the certificate bytes and encodes them as lowercase hex: 20 digest bytes give a
     * 40-character string with no separators. Returns null only when the SHA1 algorithm is
     * unavailable.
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

    public static String encryptedValueApiKey = "YOUR_ENCRYPTED_API_KEY";
    public static String key = "YOUR_DECRYPTION_KEY";
    /**
     * Overwritten by every call to getNativeCloudTTSApiKey and set to null after a failed
     * decryption.
     */
    public static String decryptedValueApiKey;

    /**
     * Decrypts encryptedValueApiKey with key on every call instead of reusing the earlier result;
     * any exception during decryption is swallowed and gives null.
     */
    public static String getNativeCloudTTSApiKey() {
        try {
            decryptedValueApiKey = EncryptionUtils.decByKey(key,encryptedValueApiKey);
        } catch (Exception e) {
            decryptedValueApiKey = null;
        }
        return decryptedValueApiKey;
    }
    /**
     * Version name "2.3" and code 15 of the package give "v2.3 (15)". Name only gives
     * "v2.3", code only gives "v1.0.0 (15)", and neither gives "v1.0.0 (0)".
     */
    public static String getVersions(@NonNull PackageManager pm, @NonNull String packageName)
    {
        String versionName = getVersionName(pm, packageName);
        Integer versionCode = getVersionCode(pm, packageName);

        if (TextUtils.isEmpty(versionName) || versionCode == null) {
            if (!TextUtils.isEmpty(versionName))
                return "v" + versionName;
            else if (versionCode != null)
                return "v" + "1.0.0" + " (" + versionCode + ")";
            else
                return "v" + "1.0.0" + " (" + 0 + ")";

        } else {
            // MessageFormat formats the Integer with the default locale's digit grouping, so
            // version code 12345 can show as "12,345" in the label.
            return MessageFormat.format(("v{0} ({1})"), versionName, versionCode);
        }


    }
    public static String getNativeCloudTTSUrl() {
        return "https://texttospeech.googleapis.com/v1beta1/text:synthesize";
    }
    public static String getNativeCloudTTSApiKeyHeader() {
        return "X-Goog-Api-Key";
    }
}
