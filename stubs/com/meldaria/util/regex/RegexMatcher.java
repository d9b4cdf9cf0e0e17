/* Stand-in for the host platform's regular expression matcher (over java.util.regex.Matcher). */
package com.meldaria.util.regex;

import java.util.regex.Matcher;

public class RegexMatcher {

    private final Matcher matcher;

    RegexMatcher(Matcher matcher) {
        this.matcher = matcher;
    }

    public boolean find() {
        return matcher.find();
    }

    public int start() {
        return matcher.start();
    }

    public int start(int group) {
        return matcher.start(group);
    }

    public int end() {
        return matcher.end();
    }

    public int end(int group) {
        return matcher.end(group);
    }

    public String group(int group) {
        return matcher.group(group);
    }

    /** Starts over from the beginning of the text, as it is now. */
    public void reset() {
        matcher.reset();
    }
}
