/* Stand-in for the host platform's typed null SQL parameter. */
package br.com.meldaria.jape.util;

public class NullParameter {

    private final int sqlType;

    public NullParameter(int sqlType) {
        this.sqlType = sqlType;
    }

    public int getSqlType() {
        return sqlType;
    }
}
