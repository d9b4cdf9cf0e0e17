/*
 * Loads DIRF detail rows for employees through a native SQL query and hands them to the generic
 * object provider, keyed by company and employee code. Callers set the nature code, link, period
 * dates and CBO through the setters before calling either init, because both read those fields
 * while building the query. When the nature code is positive, the financial query is appended with
 * UNION ALL and its parameters are bound. Afterwards, setFuncionario selects an employee's rows
 * using the same "company:employee" key that getKey produces.
 */
package br.com.meldaria.pes.model.folha.guias.dirf.provider;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.guias.dirf.model.DadosDetalhe;
import br.com.meldaria.pes.model.folha.providers.ObjectTypeProvider;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import com.google.gson.JsonArray;
import com.meldaria.util.SQLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

public class DadosDetalheProvider extends ObjectTypeProvider<DadosDetalhe> {

    /**
     * Read only by the init methods. A null value makes the compareTo guard throw
     * NullPointerException, so it must be set before either init.
     */
    private BigDecimal codNatureza;
    private BigDecimal vinculo;
    private Timestamp dtIni;
    private Timestamp dtFim;
    private BigDecimal cbo;
    private static final String LOCATION = "sql/guias/dirf/";

    public void init(JdbcWrapper jdbc, JsonArray funcionarios) throws Exception {
        this.jdbc = jdbc;
        NativeSql sql = null;
        try {
            sql = getNativeSql(LOCATION + "queDadosDetalhe.sql");

            // Trata os valores lançados em financeiro
            if (BigDecimal.ZERO.compareTo(this.codNatureza) < 0) {
                sql.appendSql(" UNION ALL ");
                sql.appendSql(sqlToString(getNativeSql(LOCATION + "queTGFFIN.sql")));
                sql.setNamedParameter("CODNAT", this.codNatureza);
                sql.setNamedParameter("VINCULO", this.vinculo);
                sql.setNamedParameter("DTINI", this.dtIni);
                sql.setNamedParameter("CBO", this.cbo);
            }

            // Ordering by company and then employee matches the two key columns passed to
            // super.init below.
            sql.appendSql(" ORDER BY EMPRESA_FUNCIONARIO, CODIGO_FUNCIONARIO");
            sql.setNamedParameter("DTFIM", this.dtFim);
            super.init(sql, DadosDetalhe.class, funcionarios, true, new String[]{"EMPRESA_FUNCIONARIO", "CODIGO_FUNCIONARIO"});
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql);
        }
    }

    public void init(JdbcWrapper jdbc, String strEmps, List<String> codigoFuncs) throws Exception {
        this.jdbc = jdbc;
        NativeSql sql = null;
        try {
            sql = getNativeSql(LOCATION + "queDadosDetalhe.sql");
            
            // Accepts companies listed in strEmps or any company whose parent company is listed.
            // strEmps is concatenated into the SQL, so it must be a comma-separated list of codes.
            sql.appendSql(" AND (F.CODEMP IN (" + strEmps +
            		") OR F.CODEMP IN (SELECT CODEMP FROM TSIEMP WHERE CODEMPMATRIZ IN (" + strEmps + ")))");
            
            sql.appendSql(" AND ");
            sql.appendSql(SQLUtils.buildINClauseByValues("F.CODFUNC", codigoFuncs));
            // Drops employees admitted after the period end.
            sql.appendSql(" AND F.DTADM <= :DTFIM ");
            sql.setNamedParameter("DTFIM", this.dtFim);

            // Trata os valores lancados em financeiro
            if (BigDecimal.ZERO.compareTo(this.codNatureza) < 0) {
                sql.appendSql(" UNION ALL ");
                sql.appendSql(sqlToString(getNativeSql(LOCATION + "queTGFFIN.sql")));
                sql.setNamedParameter("CODNAT", this.codNatureza);
                sql.setNamedParameter("VINCULO", this.vinculo);
                sql.setNamedParameter("DTINI", this.dtIni);
                sql.setNamedParameter("CBO", this.cbo);
            }

            
            
            // Unlike the other init, this one passes no employee array and no key columns, and
            // adds no ORDER BY.
            super.init(sql, DadosDetalhe.class, null, true, new String[]{});
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql);
        }
    }


    public void setFuncionario(BigDecimal codEmp, BigDecimal codFunc) {
        // Builds the key in the same format as getKey. For example, company 1 and employee 25 give
        // "1:25"; intValue drops any fraction.
        super.setItem(codEmp.intValue() + ":" + codFunc.intValue());
    }

    @Override
    public String getKey(DadosDetalhe objeto) {
        return objeto.getEMPRESA_FUNCIONARIO().intValue() + ":" + objeto.getCODIGO_FUNCIONARIO().intValue();
    }

    public void setCodNatureza(BigDecimal codNatureza) {
        this.codNatureza = codNatureza;
    }

    public void setVinculo(BigDecimal vinculo) {
        this.vinculo = vinculo;
    }

	public void setDtIni(Timestamp dtIni) {
		this.dtIni = dtIni;
	}

	public void setDtFim(Timestamp dtFim) {
		this.dtFim = dtFim;
	}

	public void setCbo(BigDecimal cbo) {
		this.cbo = cbo;
	}
}
