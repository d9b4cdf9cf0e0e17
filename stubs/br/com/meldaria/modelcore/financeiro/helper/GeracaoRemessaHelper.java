/* Stand-in for the host platform's bank remittance helper: the financial titles (TGFFIN) of a bank account to
 * be sent, those deleted after being sent (TGFFINEXC, same columns), and row-to-VO copying. */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Map;

public class GeracaoRemessaHelper {

    /** Titles of the account matching the compiled criteria; without reenvio only titles not yet in a remittance. */
    public static NativeSql buildSQLFinanceiros(JdbcWrapper jdbc, EntityDAO.CompiledCriteria criteria, BigDecimal codConta,
            boolean reenvio, String recDesp) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT ViewFinanceiroEDI.* FROM TGFFIN ViewFinanceiroEDI WHERE ViewFinanceiroEDI.CODCTABCOINT = ?");
        sql.addParameter(codConta);
        appendRecDesp(sql, recDesp);
        if (!reenvio) {
            sql.appendSql(" AND ViewFinanceiroEDI.NUMREMESSA IS NULL");
        }
        if (criteria != null && criteria.getSQL() != null && !criteria.getSQL().trim().isEmpty()) {
            sql.appendSql(" AND (" + criteria.getSQL() + ")");
            Object[] params = criteria.getParameters();
            if (params != null) {
                for (Object p : params) {
                    sql.addParameter(p);
                }
            }
        }
        sql.appendSql(" ORDER BY ViewFinanceiroEDI.NUFIN");
        return sql;
    }

    /** Titles of the account deleted after having been sent, to be sent as withdrawals. */
    public static NativeSql buildSQLFinanceirosExcluidos(JdbcWrapper jdbc, BigDecimal codConta, String recDesp) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT ViewFinanceiroEDI.* FROM TGFFINEXC ViewFinanceiroEDI WHERE ViewFinanceiroEDI.CODCTABCOINT = ?");
        sql.addParameter(codConta);
        appendRecDesp(sql, recDesp);
        sql.appendSql(" AND ViewFinanceiroEDI.NUMREMESSA IS NOT NULL ORDER BY ViewFinanceiroEDI.NUFIN");
        return sql;
    }

    /** recDesp "1" keeps receivables, "-1" payables; anything else keeps both. */
    private static void appendRecDesp(NativeSql sql, String recDesp) {
        if ("1".equals(recDesp) || "-1".equals(recDesp)) {
            sql.appendSql(" AND ViewFinanceiroEDI.RECDESP = ?");
            sql.addParameter(new BigDecimal(recDesp));
        }
    }

    /** Copies every column of the current row into the VO under its column name. */
    public static void buildVoFromResultSet(DynamicVO vo, ResultSet rs, Map fields, EntityDAO dao) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String name = md.getColumnLabel(i).toUpperCase();
            Object value = rs.getObject(i);
            if (value instanceof Number && !(value instanceof BigDecimal)) {
                value = new BigDecimal(value.toString());
            } else if (value instanceof java.sql.Date) {
                value = new java.sql.Timestamp(((java.sql.Date) value).getTime());
            }
            vo.setProperty(name, value);
        }
    }
}
