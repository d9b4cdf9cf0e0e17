/* Stand-in for the host platform's PIS/PASEP/NIT validator: 11 digits and the check digit. */
package com.meldaria.util;

public class ValidadorPIS {

    private static final int[] WEIGHTS = {3, 2, 9, 8, 7, 6, 5, 4, 3, 2};

    public static boolean isValid(String pis) {
        if (pis == null) {
            return false;
        }
        String d = pis.replaceAll("[.\\-\\s]", "");
        if (d.length() != 11 || !d.matches("\\d+") || d.chars().distinct().count() == 1) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 10; i++) {
            sum += (d.charAt(i) - '0') * WEIGHTS[i];
        }
        int dv = 11 - sum % 11;
        if (dv >= 10) {
            dv = 0;
        }
        return dv == d.charAt(10) - '0';
    }
}
