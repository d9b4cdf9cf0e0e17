/* Stand-in for the host platform's default handler of failed update scripts. */
package br.com.meldaria.skw.environment.utils;

import br.com.meldaria.skw.environment.upd.db.DBErrorHandler;

public class DefaultDbErrorHandler implements DBErrorHandler {
}
