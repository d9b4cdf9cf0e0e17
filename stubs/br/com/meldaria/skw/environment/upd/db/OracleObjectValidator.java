/*
 * Stand-in for the host platform's recompiler of invalid Oracle objects after an update. The
 * stand-in database keeps no compiled objects that can turn invalid, so there is nothing to do.
 */
package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.upd.MsgHandler;

import java.sql.Connection;

public class OracleObjectValidator {

    public static void validate(Connection conn, MsgHandler msgHandler) {
    }
}
