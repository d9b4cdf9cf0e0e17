/*
 * Looks up the GRPS rate for a process number by joining TFPTERC, TFPPSS, TFPPRTC and TFPFIS, then
 * reading the first grouped TAXAGRPS row. Subclasses only pass in the JdbcWrapper, so the same
 * native SQL runs whatever the database. Query errors are printed and swallowed, so callers get a
 * value back rather than an exception from the query.
 */
package br.com.meldaria.pes.model.processos;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

abstract class ProcessoProviderImpl implements ProcessosProvider {
    private final JdbcWrapper jdbc;

    public ProcessoProviderImpl(JdbcWrapper jdbc) {
        this.jdbc = jdbc;
    }

    public BigDecimal obterTaxaGRPSPeloNuprocesso(BigDecimal numeroProcesso) {
        NativeSql sql = null;
        ResultSet res = null;
        // Returned as is when no row matches or the query fails; a SQL NULL rate yields null
        // instead.
        BigDecimal taxaGRPS = BigDecimal.ZERO;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT FIS.TAXAGRPS FROM TFPTERC TERC" +
                    "  LEFT JOIN TFPPSS PSS ON PSS.NUPROCESSO = TERC.NUPROCESSO" +
                    "  LEFT JOIN TFPPRTC PRTC ON PRTC.NUPROCESSO = PSS.NUPROCESSO" +
                    "  LEFT JOIN TFPFIS FIS ON FIS.CODREGFIS = PRTC.CODREGFIS" +
                    "  WHERE PSS.NUPROCESSO = :NUPROCESSO" +
                    "  GROUP BY FIS.TAXAGRPS ");
            sql.setNamedParameter("NUPROCESSO", numeroProcesso);
            res = sql.executeQuery();
            if (res.next()) {
                taxaGRPS = res.getBigDecimal("TAXAGRPS");
            }
        } catch (Exception e) {
            System.out.println(String.format("Erro ao obter registro: %s", e.getMessage()));
            e.printStackTrace();
        } finally {
            // Runs on success and on failure alike, so the statement and result set are released
            // either way.
            closeStatements(sql, res);
        }

        return taxaGRPS;
    }

    private void closeStatements(NativeSql sql, ResultSet res) {
        if (sql != null) {
            NativeSql.releaseResources(sql);
            sql = null;
        }

        if (res != null) {
            try {
                res.close();
                res = null;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
