/* Stand-in for the host platform's database kinds. */
package br.com.meldaria.skw.environment;

public enum DBType {
    ORACLE, MS_SQLSERVER
}
