/*
 * Shared base for the database-specific providers. It loads the query from a resource, splices the
 * caller's filter into the --FILTRO-ADICIONAL marker, and then lets the subclass hook rewrite
 * dialect-specific parts. obterFuncionariosPendentes runs the resulting text through a
 * FolhaSqlProvider and maps each row to a FuncionarioPendenciasESocial. The two report methods
 * instead pass the same built text to RelatoriosHelper as a PDF report parameter. These public
 * methods satisfy the interfaces that the concrete subclasses declare, and getSqlProvider returns
 * null until obterFuncionariosPendentes has built a FolhaSqlProvider.
 */
package br.com.meldaria.pes.model.folha.funcionario.validacao.esocial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.QueryTypeProvider;
import br.com.meldaria.pes.model.helpers.RelatoriosHelper;
import br.com.meldaria.pes.model.helpers.model.FuncionarioPendenciasESocial;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

abstract class FuncionarioESocialProviderImpl {

    private final JdbcWrapper wrapper;
    /**
     * Replaced on every call to obterFuncionariosPendentes and read back by getSqlProvider.
     */
    private FolhaSqlProvider sqlProvider = null;

    /**
     * The first %s is the report kind and the second is the exception message.
     */
    private static final String REPORT_GENERATION_ERROR = "Erro ao gerar o relatório %s de Pendencias Esocial: %s";

    public FuncionarioESocialProviderImpl(final JdbcWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /**
     * Hook executado antes de montar a query geral de Pendencias.
     * 
     * @param query
     * @param filtro
     * @return
     */
    abstract String onBeforeBuildPendenciasFuncionario(final String query, final String filtro);

    /**
     * Obtem a lista geral de funcionarios com observação de pendencias.
     * 
     * @param jsonInfo {@link JsonObject}
     * @param filtro   {@link String}
     * @return {@link List<FuncionarioPendenciasESocial>}
     */
    public List<FuncionarioPendenciasESocial> obterFuncionariosPendentes(final JsonObject jsonInfo,
            final String filtro) {
        NativeSql sql = null;
        ResultSet res = null;
        List<FuncionarioPendenciasESocial> funcionarioPendenciasESocial = new ArrayList<FuncionarioPendenciasESocial>();
        // Any exception from building, running or reading the query is caught and printed, so the
        // caller gets the rows mapped so far, which may be an empty list.
        try {
            // The builder gets the request JSON and whether the wrapper's connection is Oracle;
            // the query text is set on the built provider afterwards.
            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
                    .setOracle(wrapper.isOracle()).build();

            StringBuilder query = buildPendenciaESocialQuery(filtro);

            sqlProvider.setSqlStatement(query.toString());
            sql = sqlProvider.getNativeSql(this.wrapper);
            res = sql.executeQuery();
            // Each row must carry CODFUNC, CODEMP, NOMEFUNC and OBS columns; a missing column
            // throws, which ends the loop and keeps the rows already added.
            while (res.next())
                funcionarioPendenciasESocial.add(new FuncionarioPendenciasESocial.Builder()
                        .CODFUNC(res.getString("CODFUNC")).CODEMP(res.getString("CODEMP"))
                        .NOMEFUNC(res.getString("NOMEFUNC")).OBS(res.getString("OBS")).build());
        } catch (Exception e) {
            System.err.println(String.format("Erro ao obter lista de pendencias: %s", e.getMessage()));
        } finally {
            // Runs on success and failure alike, so the statement and result set are released
            // either way.
            closeStatements(sql, res);
        }
        return funcionarioPendenciasESocial;
    }

    /**
     * Order matters: the filter is spliced in first and the subclass hook then runs on the
     * combined text, so a dialect marker inside the filter is rewritten too.
     */
    private StringBuilder buildPendenciaESocialQuery(final String filtro) throws Exception {
        String queryString = NativeSql.loadSQLFromResource(QueryTypeProvider.class,
                FuncionarioESocialConstants.QUERY_PEND_FUNC_ESOCIAL);
        queryString = buildQueryFilter(filtro, queryString);
        StringBuilder query = new StringBuilder(onBeforeBuildPendenciasFuncionario(queryString, filtro));
        return query;
    }

    /**
     * Gera um relatório geral de Pendencias do esocial.
     * 
     * @return {@link String}
     */
    public String relatorioGeralDePendencias() {
        try {
            // ' AND 1=1 ' replaces the filter marker with an always-true condition, so the general
            // report is not narrowed by it.
            return exportReport(" AND 1=1 ");
        } catch (Exception e) {
            System.err.println(String.format(REPORT_GENERATION_ERROR, "GERAL", e.getMessage()));
            e.printStackTrace();
        }
        return "";
    }

    private String exportReport(final String filtro) throws Exception {
        String reportBuilder = new String();
        JsonObject paramsJson = new JsonObject();
        // The report receives the SQL text itself under QUERY_STRING, not a result set; the
        // returned String comes straight from getPdfRelatorio.
        reportBuilder = buildPendenciaESocialQuery(filtro).toString();
        paramsJson.addProperty("QUERY_STRING", reportBuilder);
        return RelatoriosHelper.getPdfRelatorio(paramsJson, "FPRELPENESOCIAL");
    }

    /**
     * Gera um relatório individual do esocial
     * 
     * @return {@link String}
     */
    public String relatorioIndividualDePendencias(BigDecimal codEmp, BigDecimal codFunc) {
        try {
            // %.0f prints each BigDecimal with no decimals, e.g. codEmp 3 and codFunc 1520 give '
            // AND probs.codemp=3 AND probs.codfunc=1520 '; a fraction is rounded half up (7.5
            // gives 8) and a null argument prints as null.
            return exportReport(String.format(" AND probs.codemp=%.0f AND probs.codfunc=%.0f ", codEmp, codFunc));
        } catch (Exception e) {
            System.err.println(String.format(REPORT_GENERATION_ERROR, "GERAL", e.getMessage()));
            e.printStackTrace();
        }
        return "";
    }

    public FolhaSqlProvider getSqlProvider() {
        return sqlProvider;
    }

    private String buildQueryFilter(final String filtro, String queryString) {
        // An empty filtro leaves the --FILTRO-ADICIONAL marker in the text, where its leading '--'
        // reads as an SQL line comment. A null filtro is not equal to "" and reaches replace,
        // which throws NullPointerException.
        if (!"".equals(filtro)) {
            queryString = queryString.replace(FuncionarioESocialConstants.FILTRO_ADICIONAL, filtro);
        }
        return queryString;
    }

    private void closeStatements(NativeSql sql, ResultSet res) {
        try {
            // The NativeSql is released before the ResultSet is closed; an SQLException here is
            // printed and not rethrown.
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
