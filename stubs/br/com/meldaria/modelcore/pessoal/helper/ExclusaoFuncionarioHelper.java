/* Stand-in for the host platform's employee deletion check: an employee with payroll results (TFPBAS), payroll
 * entries (TFPMOV), vacation periods (TFPFER) or occurrences (TFPOCO) cannot be deleted. */
package br.com.meldaria.modelcore.pessoal.helper;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExclusaoFuncionarioHelper {

    private static final Map<String, String> DEPENDENTES = new LinkedHashMap<>();

    static {
        DEPENDENTES.put("TFPBAS", "folhas calculadas");
        DEPENDENTES.put("TFPMOV", "movimentos da folha");
        DEPENDENTES.put("TFPFER", "períodos de férias");
        DEPENDENTES.put("TFPOCO", "ocorrências");
    }

    public static void validarExcluirRegistrosDependentes(DynamicVO vo) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            for (Map.Entry<String, String> dep : DEPENDENTES.entrySet()) {
                NativeSql sql = new NativeSql(jdbc);
                try {
                    sql.appendSql("SELECT 1 FROM " + dep.getKey() + " WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
                    sql.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
                    sql.setNamedParameter("CODFUNC", vo.asBigDecimal("CODFUNC"));
                    try (ResultSet rs = sql.executeQuery()) {
                        if (rs.next()) {
                            throw new PersistenceException("Funcionário não pode ser excluído: possui " + dep.getValue() + ".");
                        }
                    }
                } finally {
                    NativeSql.releaseResources(sql);
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
}
