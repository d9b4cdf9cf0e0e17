/* Stand-in for the host platform's record of a failed update script. */
package br.com.meldaria.skw.environment.upd.db;

public class DBScriptError {

    private final DBScript dbScript;
    private final Throwable throwable;

    DBScriptError(DBScript dbScript, Throwable throwable) {
        this.dbScript = dbScript;
        this.throwable = throwable;
    }

    public DBScript getDbScript() {
        return dbScript;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
