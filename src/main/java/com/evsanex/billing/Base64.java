/*
 * Encodes bytes to a single-line Base64 string; the private constructor keeps the class from being
 * instantiated.
 */
package com.evsanex.billing;

/**
 * Base64 encoding on top of android.util.Base64, without line breaks.
 */
public class Base64 {

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    private Base64() {
    }
}
