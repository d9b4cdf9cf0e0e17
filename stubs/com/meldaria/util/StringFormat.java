/* Stand-in for the host platform's mask formatter: each '#' of the pattern takes the next character. */
package com.meldaria.util;

public class StringFormat {

    private String pattern;

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * The text laid into the pattern, e.g. "##.###" and "12345" give "12.345". Characters beyond
     * the pattern's '#' slots are dropped; a shorter text leaves the pattern cut after its last
     * character.
     */
    public String format(String text) {
        if (text == null || pattern == null) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (char c : pattern.toCharArray()) {
            if (i >= text.length()) {
                break;
            }
            if (c == '#') {
                sb.append(text.charAt(i++));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
