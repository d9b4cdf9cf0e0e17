/*
 * Stand-in for the host platform's password format: the stored form of a password is its
 * SHA-256 digest in upper-case hex (a null password stays null).
 */
package com.meldaria.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class PasswordFormat {

    public static String format(String password) {
        return password == null ? null : DigestUtils.sha256Hex(password.getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }
}
