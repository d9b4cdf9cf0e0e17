/*
 * Loads one adjustment row in its constructor and then exposes its five columns through getters
 * only. Because there are no setters, each object shows the row as it was when it was built. A
 * missing row fails construction with a registered error, so no half-filled object can exist.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * One registration-data adjustment (TFPACD row): the employee, the TFPFUN column asked to change
 * and its new and previous values.
 */
public class AjusteCadastral {
    /**
     * These fields are assigned only in the constructor, after the row is found.
     */
    private BigDecimal codEmp;
    private BigDecimal codFunc;
    private String campo;
    private String valor;
    private String valorAntigo;

    /** Reads the TFPACD row ID = nuAjuste on the caller's connection. */
    public AjusteCadastral(BigDecimal nuAjuste, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            // Only the first row returned is read; any other rows with the same ID are ignored.
            sql.appendSql("SELECT CODEMP, CODFUNC, CAMPO, VALOR, VALORANTIGO FROM TFPACD WHERE ID = :ID");
            sql.setNamedParameter("ID", nuAjuste);
            res = sql.executeQuery();
            // When no row is found, error PES_E00462 is registered and thrown, and the fields
            // below are never set.
            if (!res.next()) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00462",
                        new IllegalStateException("Ajuste cadastral " + nuAjuste + " n\u00e3o encontrado."));
            }
            // Each column is copied as returned, so any of them may be null when the row holds
            // NULL.
            codEmp = res.getBigDecimal("CODEMP");
            codFunc = res.getBigDecimal("CODFUNC");
            campo = res.getString("CAMPO");
            valor = res.getString("VALOR");
            valorAntigo = res.getString("VALORANTIGO");
        } finally {
            // Runs on the not-found path too: the result set is closed before the statement is
            // released.
            if (res != null)
                res.close();
            NativeSql.releaseResources(sql);
        }
    }

    public BigDecimal getCodEmp() {
        return codEmp;
    }

    public BigDecimal getCodFunc() {
        return codFunc;
    }

    public String getCampo() {
        return campo;
    }

    public String getValor() {
        return valor;
    }

    public String getValorAntigo() {
        return valorAntigo;
    }
}
