/*
 * Stand-in for the host platform's text helpers: null/empty handling, padding, CPF/CNPJ
 * formatting, marker replacement in SQL buffers and resources read as text.
 */
package com.meldaria.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

public class StringUtils {

    /** True for null, or a value whose text is empty once trimmed. */
    public static boolean isEmpty(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** null for null or blank text, else the value's text. */
    public static String getEmptyAsNull(Object value) {
        String s = value == null ? null : value.toString();
        return isEmpty(s) ? null : s;
    }

    /** The value's text, or "" for null. */
    public static String getNullAsEmpty(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String getValueOrDefault(String s, String defaultValue) {
        return isEmpty(s) ? defaultValue : s;
    }

    /** Null-safe equality: two nulls are equal. */
    public static boolean safelyEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True for non-empty text made only of digits. */
    public static boolean isNumeric(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** True for "S", "SIM", "TRUE", "Y", "YES" and "1" (any case). */
    public static boolean toBoolean(String s) {
        if (s == null) {
            return false;
        }
        String t = s.trim().toUpperCase();
        return t.equals("S") || t.equals("SIM") || t.equals("TRUE") || t.equals("Y") || t.equals("YES") || t.equals("1");
    }

    /** The date in the text, read as TimeUtils.toTimestamp does. */
    public static Timestamp toDate(String s) {
        return TimeUtils.toTimestamp(s);
    }

    public static String formatTimestamp(Timestamp ts, String pattern) {
        return ts == null ? null : new SimpleDateFormat(pattern).format(ts);
    }

    /** The digits of the text. */
    public static String onlyNumber(String s) {
        return s == null ? null : s.replaceAll("\\D", "");
    }

    /** 11 digits as CPF "000.000.000-00", 14 digits as CNPJ "00.000.000/0000-00", else as given. */
    public static String formataCgcCpf(String s) {
        if (s == null) {
            return null;
        }
        String d = onlyNumber(s);
        if (d.length() == 11) {
            return toCPF(d);
        }
        if (d.length() == 14) {
            return d.substring(0, 2) + "." + d.substring(2, 5) + "." + d.substring(5, 8) + "/" + d.substring(8, 12) + "-" + d.substring(12);
        }
        return s;
    }

    /** The digits, left-padded with zeros to 11, as "000.000.000-00". */
    public static String toCPF(String s) {
        if (s == null) {
            return null;
        }
        String d = padl(onlyNumber(s), 11, '0');
        if (d.length() != 11) {
            return s;
        }
        return d.substring(0, 3) + "." + d.substring(3, 6) + "." + d.substring(6, 9) + "-" + d.substring(9);
    }

    /** Left-padded with c to size; longer text is cut to its last size characters. */
    public static String padl(String s, int size, char c) {
        String t = s == null ? "" : s;
        if (t.length() >= size) {
            return t.substring(t.length() - size);
        }
        return replicate(String.valueOf(c), size - t.length()) + t;
    }

    /** Right-padded with c to size; longer text is cut to its first size characters. */
    public static String padr(String s, int size, char c) {
        String t = s == null ? "" : s;
        if (t.length() >= size) {
            return t.substring(0, size);
        }
        return t + replicate(String.valueOf(c), size - t.length());
    }

    /** The number's digits left-padded with zeros to size. */
    public static String stringZero(Object value, int size) {
        String t = value == null ? "" : value.toString();
        if (value instanceof java.math.BigDecimal) {
            t = ((java.math.BigDecimal) value).toPlainString();
        }
        return padl(t, size, '0');
    }

    public static String replicate(String s, int times) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < times; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    public static String rtrim(String s) {
        if (s == null) {
            return null;
        }
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(0, end);
    }

    /** substring that clamps the bounds to the text; null stays null. */
    public static String secureSubstring(String s, int begin, int end) {
        if (s == null) {
            return null;
        }
        int b = Math.max(0, Math.min(begin, s.length()));
        int e = Math.max(b, Math.min(end, s.length()));
        return s.substring(b, e);
    }

    /** Same as secureSubstring. */
    public static String substr(String s, int begin, int end) {
        return secureSubstring(s, begin, end);
    }

    /** Letters with accents replaced by the plain letters (á to a, Ç to C...). */
    public static String replaceAccentuatedChars(String s) {
        if (s == null) {
            return null;
        }
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /** Replaces every occurrence of oldText in buf. */
    public static void replaceString(String oldText, String newText, StringBuffer buf) {
        replaceString(oldText, newText, buf, true);
    }

    /** The text with every occurrence of oldText replaced. */
    public static String replaceString(String oldText, String newText, String text) {
        StringBuffer buf = new StringBuffer(text);
        replaceString(oldText, newText, buf, true);
        return buf.toString();
    }

    /** Replaces every occurrence (all) or only the first one of oldText in buf; the match is exact. */
    public static void replaceString(String oldText, String newText, StringBuffer buf, boolean all) {
        int from = 0;
        int i;
        while ((i = buf.indexOf(oldText, from)) >= 0) {
            buf.replace(i, i + oldText.length(), newText);
            if (!all) {
                return;
            }
            from = i + newText.length();
        }
    }

    public static String join(Object[] items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    /** Same as join. */
    public static String joinArray(Object[] items, String separator) {
        return join(items, separator);
    }

    /** The trimmed, non-empty parts of comma-separated text. */
    public static Collection<String> commaSeparetedToCollection(String s) {
        Collection<String> result = new ArrayList<>();
        if (s != null) {
            for (String part : s.split(",")) {
                if (!part.trim().isEmpty()) {
                    result.add(part.trim());
                }
            }
        }
        return result;
    }

    /** The text (UTF-8) of a resource that lies beside the package of baseClass. */
    public static String loadStringFromResource(Class<?> baseClass, String resource) throws IOException {
        try (InputStream in = baseClass.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("Recurso não encontrado: " + resource + " (" + baseClass.getName() + ")");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The text of a CLOB (or text) column of the current row; null for SQL NULL. */
    public static String getClobFromStream(ResultSet rs, String column) throws Exception {
        Object value = rs.getObject(column);
        if (value == null) {
            return null;
        }
        if (value instanceof Clob) {
            try (Reader reader = ((Clob) value).getCharacterStream()) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                int n;
                while ((n = reader.read(buf)) > 0) {
                    sb.append(buf, 0, n);
                }
                return sb.toString();
            }
        }
        return rs.getString(column);
    }
}
