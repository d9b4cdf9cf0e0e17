/*
 * Stand-in for the host platform's BigDecimal helpers: null-safe defaults, comparisons,
 * rounding and currency text.
 */
package com.meldaria.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class BigDecimalUtil {

    public static final BigDecimal ZERO_VALUE = BigDecimal.ZERO;
    public static final BigDecimal CEM_VALUE = BigDecimal.valueOf(100L);
    public static final MathContext MATH_CTX = MathContext.DECIMAL128;

    public static BigDecimal getValueOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public static BigDecimal getValue(BigDecimal value, BigDecimal defaultValue) {
        return value == null ? defaultValue : value;
    }

    /** True for null or a zero value. */
    public static boolean isEmpty(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean isNullOrZero(BigDecimal value) {
        return isEmpty(value);
    }

    /** Numeric equality ignoring scale (1.0 equals 1); two nulls are equal. */
    public static boolean safelyEquals(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.compareTo(b) == 0;
    }

    public static BigDecimal max(BigDecimal a, BigDecimal b) {
        return a.compareTo(b) >= 0 ? a : b;
    }

    /** Rounded half up to the given decimals. */
    public static BigDecimal getRounded(BigDecimal value, int decimals) {
        return value == null ? null : value.setScale(decimals, RoundingMode.HALF_UP);
    }

    public static BigDecimal getRounded(double value, int decimals) {
        return getRounded(BigDecimal.valueOf(value), decimals);
    }

    /** Cut (not rounded) to the given decimals. */
    public static BigDecimal truncate(BigDecimal value, int decimals) {
        return value == null ? null : value.setScale(decimals, RoundingMode.DOWN);
    }

    /** The number in the text ("1234.5" or "1.234,5"); null or empty text gives null. */
    public static BigDecimal valueOf(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        if (t.indexOf(',') >= 0) {
            t = t.replace(".", "").replace(',', '.');
        }
        return new BigDecimal(t);
    }

    public static BigDecimal valueOf(long value) {
        return BigDecimal.valueOf(value);
    }

    /** The number in the text, or defaultValue when it is empty or not a number. */
    public static BigDecimal strToBigDecimalDef(String text, BigDecimal defaultValue) {
        try {
            BigDecimal value = valueOf(text);
            return value == null ? defaultValue : value;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** A number, or the text of one, as BigDecimal; null stays null. */
    public static BigDecimal getBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return valueOf(value.toString());
    }

    /** The value as Brazilian currency text, e.g. 1234.5 gives "1.234,50"; null gives "0,00". */
    public static String toCurrency(BigDecimal value) {
        DecimalFormat format = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(new Locale("pt", "BR")));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value == null ? BigDecimal.ZERO : value);
    }
}
