/* Stand-in for the host platform's employee repository: the company's registration number setting. */
package br.com.meldaria.modelcore.folha.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class FuncionariosRepository {

    /** TFPEMP.GERAMATRICULA of the company (N, S or A), or null. */
    public String getConfigGeraMatricula(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        try {
            sql.appendSql("SELECT GERAMATRICULA FROM TFPEMP WHERE CODEMP = :CODEMP");
            sql.setNamedParameter("CODEMP", codEmp);
            try (ResultSet rs = sql.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
    }
}
