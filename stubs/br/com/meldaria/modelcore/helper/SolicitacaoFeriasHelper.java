/* Stand-in for the host platform's vacation-request helper: vesting periods read from TFPFER. */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class SolicitacaoFeriasHelper {

    private final JdbcWrapper jdbc;

    /** The facade is the host's; the queries here need only the JDBC wrapper. */
    public SolicitacaoFeriasHelper(EntityFacade dwfFacade, JdbcWrapper jdbc) {
        this.jdbc = jdbc;
    }

    /** Start of the employee's first vesting period not yet taken (TFPFER open, not enjoyed); null when none. */
    public Timestamp getPrimeiroPeriodoAquiNaoGozado(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        try {
            sql.appendSql("SELECT MIN(DTINIAQUI) AS PRIMEIRO FROM TFPFER");
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTSAIDA IS NULL AND ATUALFERGOZ = 'N'");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            ResultSet rs = sql.executeQuery();
            return rs.next() ? rs.getTimestamp("PRIMEIRO") : null;
        } finally {
            NativeSql.releaseResources(sql);
        }
    }
}
