package kr.cylevia.recognitionlib.keystore;

import java.security.GeneralSecurityException;

/**
 * The code keeps its API keys and notice-server addresses encrypted. This build carries no
 * decoder: decByKey always throws, and every caller falls back on its own.
 */
public class EncryptionUtils {

    public static String decByKey(String key, String text) throws GeneralSecurityException {
        throw new GeneralSecurityException("decryption is not available");
    }
}
