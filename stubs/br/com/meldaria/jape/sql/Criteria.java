/* Stand-in for the host platform's criteria builder: where-clause tokens joined with AND. */
package br.com.meldaria.jape.sql;

import java.util.ArrayList;
import java.util.List;

public class Criteria {

    private final StringBuilder text = new StringBuilder();
    private final List<Object> values = new ArrayList<>();

    public void addTokenAnd(String token, Object[] tokenValues) {
        if (token == null || token.trim().isEmpty() || "()".equals(token.trim())) {
            return;
        }
        text.append(text.length() > 0 ? " AND " : "").append(token);
        if (tokenValues != null) {
            values.addAll(java.util.Arrays.asList(tokenValues));
        }
    }

    public Object[] getValues() {
        return values.toArray();
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
