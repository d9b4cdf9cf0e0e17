/*
 * Stand-in for the host platform's replication (DataSync) table manager. There is no
 * replication here, so no script concerns a synchronized table and the list it returns is empty.
 */
package br.com.meldaria.skw.environment.sync;

import br.com.meldaria.skw.environment.upd.db.DBScript;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class SyncTableManager {

    /** The scripts that touch synchronized tables, after their sync work; none here. */
    public static List<DBScript> processScripts(List<DBScript> scripts, Connection conn) {
        return new ArrayList<>();
    }
}
