package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.sql.NativeSql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base of the repositories: releases the statement and the result set a query used.
 */
public abstract class Repository {

    protected Repository() {
    }

    /** Closes the result set (when given) and releases the statement; either may be null. */
    protected void closeStatements(NativeSql sql, ResultSet res) {
        if (res != null) {
            try {
                res.close();
            } catch (SQLException e) {
                // A close failure is only printed. The statement below is still released, and the
                // caller's result or exception is kept.
                e.printStackTrace();
            }
        }
        NativeSql.releaseResources(sql);
    }
}
