/* Stand-in for the host platform's Base64 codec: standard Base64 (java.util.Base64). */
package com.meldaria.util;

import java.util.Base64;

public class Base64Impl {

    public static String encode(byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }

    /** Decodes standard Base64 text; line breaks and spaces in it are ignored. */
    public static byte[] decode(String text) {
        return text == null ? null : Base64.getMimeDecoder().decode(text);
    }
}
