package de.mirorix.utils;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Reversible encoding of titles carried inside in-app link URLs: URL-safe Base64 of the UTF-8
 * bytes without padding, so the result holds only letters, digits, '-' and '_' (never '/').
 */
public class CryptoUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private static CryptoUtils sInstance;

    private CryptoUtils() {
    }

    public static synchronized CryptoUtils getInstance() {
        if (sInstance == null)
            sInstance = new CryptoUtils();
        return sInstance;
    }

    public String encryptString(String value) {
        return Base64.encodeToString(value.getBytes(UTF8), FLAGS);
    }

    /**
     * @throws IllegalArgumentException if the value is no valid encoding
     */
    public String decryptString(String value) {
        return new String(Base64.decode(value.trim(), FLAGS), UTF8);
    }
}
