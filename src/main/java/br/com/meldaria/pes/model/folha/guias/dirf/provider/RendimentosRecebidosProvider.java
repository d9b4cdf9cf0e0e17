/*
 * Loads RRA rows for the given companies and employee codes and keys them by company and employee
 * code, which setFuncionario uses to select rows. The WHERE clause is appended to the query text
 * before the inherited init runs, and the statement is closed afterwards whether or not init
 * succeeds.
 */
package br.com.meldaria.pes.model.folha.guias.dirf.provider;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.guias.dirf.model.RendimentosRecebidos;
import br.com.meldaria.pes.model.folha.providers.ObjectTypeProvider;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import com.meldaria.util.SQLUtils;

import java.math.BigDecimal;
import java.util.List;

public class RendimentosRecebidosProvider extends ObjectTypeProvider<RendimentosRecebidos> {

    private static final String LOCATION = "sql/guias/dirf/";

    public void init(JdbcWrapper jdbc, String strEmps, List<String> codigoFuncs) throws Exception {
        this.jdbc = jdbc;
        NativeSql sql = null;
        try {
            sql = getNativeSql(LOCATION + "queRRA.sql");

            // Company codes are pasted in as text, while the employee codes go through
            // SQLUtils.buildINClauseByValues on FUN.CODFUNC.
            sql.appendSql(" WHERE FUN.CODEMP IN (" + strEmps + ")");
            sql.appendSql(" AND ");
            sql.appendSql(SQLUtils.buildINClauseByValues("FUN.CODFUNC", codigoFuncs));
            
            super.init(sql, RendimentosRecebidos.class, null, true, new String[]{});
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql);
        }
    }

    /**
     * Uses intValue on both codes, matching getKey, so company 2 and employee 17 give "2:17".
     */
    public void setFuncionario(BigDecimal codEmp, BigDecimal codFunc) {
        super.setItem(codEmp.intValue() + ":" + codFunc.intValue());
    }

    @Override
    public String getKey(RendimentosRecebidos objeto) {
        return objeto.getEMPRESA_FUNCIONARIO().intValue() + ":" + objeto.getCODIGO_FUNCIONARIO().intValue();
    }
}
