/* Stand-in for the host platform's compiled regular expression (java.util.regex, Pattern flags). */
package com.meldaria.util.regex;

import java.util.regex.Pattern;

public class Regex {

    private final Pattern pattern;

    private Regex(Pattern pattern) {
        this.pattern = pattern;
    }

    /** flags are java.util.regex.Pattern flags, e.g. 34 = CASE_INSENSITIVE | DOTALL. */
    public static Regex compile(String regex, int flags) {
        return new Regex(Pattern.compile(regex, flags));
    }

    /** A matcher over text; it sees later changes of a mutable text after reset(). */
    public RegexMatcher matcher(CharSequence text) {
        return new RegexMatcher(pattern.matcher(text));
    }
}
