/* Stand-in for the host platform's handler of failed update scripts. */
package br.com.meldaria.skw.environment.upd.db;

public interface DBErrorHandler {
}
