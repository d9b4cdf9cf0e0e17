/*
 * Builds the employee income query for the selected companies and base year and loads its rows as
 * DadosFuncionario, keyed by head-office company code. The main query is extended with UNION ALL
 * parts for RRA, PLR, 3533 and, when a positive nature code is set, financial entries;
 * placeholders and named parameters are filled only after all parts are appended. setCodNatureza,
 * setAnoBase, setDtIni and setDtFim must be called before init, which reads those fields.
 * buildFiltro turns the selected employees into a set of CPFs from their companies.
 */
package br.com.meldaria.pes.model.folha.guias.dirf.provider;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.guias.dirf.exception.NoEmployeeException;
import br.com.meldaria.pes.model.folha.guias.dirf.model.DadosFuncionario;
import br.com.meldaria.pes.model.folha.providers.ObjectTypeProvider;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DadosFuncionarioProvider extends ObjectTypeProvider<DadosFuncionario> {

    /**
     * SQL sum expression shared by the main, PLR and 3533 parts; built by init.
     */
    StringBuilder strAcum = null;
    BigDecimal codNatureza;
    BigDecimal anoBase;
    java.sql.Timestamp dtIni;
    java.sql.Timestamp dtFim;

    private static final String LOCATION = "sql/guias/dirf/";

    public void init(JdbcWrapper jdbc, JsonArray funcionarios, String strEmps) throws Exception {
        this.jdbc = jdbc;
        NativeSql sql = getNativeSql(LOCATION + "queTFPFUN.sql");

        strAcum = new StringBuilder();
        // Adds the twelve monthly columns, counting each null as 0, then sums across grouped rows;
        // a row with VLRJANEIRO 100, VLRMARCO 50 and every other month null contributes 150.
        strAcum.append("SUM(nullvalue(ACU.VLRJANEIRO, 0) + nullvalue(ACU.VLRFEVEREIRO, 0) + nullvalue(ACU.VLRMARCO, 0) + nullvalue(ACU.VLRABRIL, 0) + nullvalue(ACU.VLRMAIO, 0) + nullvalue(ACU.VLRJUNHO, 0) + ");
        strAcum.append("nullvalue(ACU.VLRJULHO,0) + nullvalue(ACU.VLRAGOSTO, 0) + nullvalue(ACU.VLRSETEMBRO,0) + nullvalue(ACU.VLROUTUBRO,0) + nullvalue(ACU.VLRNOVEMBRO, 0) + nullvalue(ACU.VLRDEZEMBRO, 0))");

        sql.replaceSQLComment("ACUMULADOS", strAcum.toString());

        // Trata o RRA
        sql.appendSql(" UNION ALL ");
        // The RRA part gets no ACUMULADOS replacement, unlike the two parts after it.
        sql.appendSql(sqlToString(getNativeSql(LOCATION + "queUnionRRA.sql")));

        // Trata a PLR
        sql.appendSql(" UNION ALL ");
        sql.appendSql(sqlToString(getNativeSql(LOCATION + "queUnionPLR.sql"), "ACUMULADOS", strAcum.toString()));

        // Trata o 3533
        sql.appendSql(" UNION ALL ");
        sql.appendSql(sqlToString(getNativeSql(LOCATION + "queUnion3533.sql"), "ACUMULADOS", strAcum.toString()));

        // Trata os valores lançados em financeiro
        if (BigDecimal.ZERO.compareTo(this.codNatureza) < 0) {
            sql.appendSql(" UNION ALL ");
            sql.appendSql(sqlToString(getNativeSql(LOCATION + "queUnionFUN.sql")));
            sql.setNamedParameter("CODNAT", this.codNatureza);
        }

        // Done after every UNION part is appended, so the company list replaces the placeholder in
        // any part that contains it.
        DBUtils.replaceString(sql, "/* EMPRESAS */", "" + strEmps + "");
        sql.setNamedParameter("USARRAFOLCPL", FolhaUtils.getParameterByKey("FPINSSRRAFOLCPL", true));
        sql.setNamedParameter("ANOBASE", this.anoBase);
        sql.setNamedParameter("DTINI", this.dtIni);
        sql.setNamedParameter("DTFIM", this.dtFim);
        // Appended last, so the ordering applies to the combined UNION result.
        sql.appendSql(" ORDER BY 1, 2, 3");
        super.init(sql, DadosFuncionario.class, funcionarios, true, new String[]{"CPF"});
    }

    @Override
    protected Map<Object, List<Object>> buildFiltro(JsonArray funcionarios) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;

        List<String> emps = new ArrayList<>();
        // A null selection yields a null filter; an empty one is registered as an error and
        // thrown.
        if (funcionarios == null) return null;

        if (funcionarios.size() == 0) throw (NoEmployeeException) SKError.registry(TSLevel.ERROR, "PES_E01445", new NoEmployeeException("Nenhum funcionrio selecionado para gerao da guia."));

        // Collects each distinct CODEMP once, in first-seen order.
        for (JsonElement e : funcionarios) {
            JsonObject func = (JsonObject) e;
            String emp = JsonUtils.getString(func, "CODEMP");
            if (!emps.contains(emp)) {
                emps.add(emp);
            }
        }

        Map<Object, List<Object>> map = new HashMap<Object, List<Object>>();
        try {
            sql = new NativeSql(jdbc);
            List<String> params = new ArrayList<>();
            // One named parameter per company, so two companies give "IN(:CODEMP0,:CODEMP1)".
            for (int i = 0; i < emps.size(); i++) {
                params.add(":CODEMP" + i);
            }
            sql.appendSql("SELECT CPF FROM TFPFUN WHERE CODEMP IN(" + StringUtils.join(params.toArray(), ",") + ")");
            for (int i = 0; i < emps.size(); i++) {
                String emp = emps.get(i);
                // Codes are trimmed and parsed as BigDecimal; a non-numeric code throws
                // NumberFormatException.
                sql.setNamedParameter("CODEMP" + i, emp == null ? null : new BigDecimal(emp.trim()));
            }
            rs = sql.executeQuery();
            while (rs.next()) {
                String cpf = rs.getString("CPF");
                // Each CPF appears once as a key with a null value, even when several employees
                // share it.
                if (!map.containsKey(cpf)) {
                    map.put(cpf, null);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }

        return map;
    }

    public void setCodNatureza(BigDecimal codNatureza) {
        this.codNatureza = codNatureza;
    }

    public void setAnoBase(BigDecimal anoBase) {
        this.anoBase = anoBase;
    }

    public void setDtIni(java.sql.Timestamp dtIni) {
        this.dtIni = dtIni;
    }

    public void setDtFim(java.sql.Timestamp dtFim) {
        this.dtFim = dtFim;
    }

    public void setCodEmp(BigDecimal codEmp) {
        super.setItem(codEmp.toString());
    }

    @Override
    public String getKey(DadosFuncionario objeto) {
        // Keys by the integer part of the head-office company code; for example, 5 gives "5".
        return String.valueOf(objeto.getCODEMPMATRIZ().intValue());
    }
}
