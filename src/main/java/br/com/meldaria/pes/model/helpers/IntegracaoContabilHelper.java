/*
 * Reads payroll and accounting tables for the payroll-to-accounting integration and returns the
 * results as JSON or as FuncionarioContabilFolha and EventoContabilFolha lists. Three lookups
 * (employees, job positions, departments) wrap their rows with FolhaReturnObject, so a failure is
 * reported inside the result rather than thrown. The check and validation methods report whether a
 * batch already exists, whether a reference period is still open, and which events, accounts,
 * departments or cost centers have an inconsistent setup. The loader methods fetch, for each
 * employee, the calculated events, the accounting configuration, the TFPSAL rows and the
 * descriptions used to build entries. Each public method opens its own NativeSql on the caller's
 * JdbcWrapper and releases it in finally, except validacoesContabilidade, which runs several
 * queries on one NativeSql; comma-separated value lists are turned into bound parameters by
 * parseListaValores and bindInList.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.contabil.EventoContabilFolha;
import br.com.meldaria.pes.model.contabil.FuncionarioContabilFolha;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Has no fields, so each result depends only on the arguments and the current database contents.
 */
public class IntegracaoContabilHelper {
    /**
     * Lists the employees of the company given by CODEMP in requestBody. Each object repeats
     * CODFUNC under CODIGO, the generic key that the lookups in this class share. Query errors are
     * caught and returned as an exception return object, so callers must inspect the result
     * instead of expecting an exception; only errors raised while closing resources in finally can
     * escape.
     */
    public JsonObject getFuncionarios(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {
        JsonObject result = new JsonObject();
        JsonArray funcionarios = new JsonArray();
        StringBuilder queryBuilder = new StringBuilder();
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");

            queryBuilder.append("SELECT CODFUNC, CODEMP, NOMEFUNC FROM TFPFUN");
            queryBuilder.append(" WHERE CODEMP = :CODEMP");

            sql = new NativeSql(jdbc);
            sql.appendSql(queryBuilder.toString());
            sql.setNamedParameter("CODEMP", codEmp);

            rs = sql.executeQuery();
            while (rs.next()) {
                JsonObject funcionario = new JsonObject();

                funcionario.addProperty("CODIGO", rs.getBigDecimal("CODFUNC"));
                funcionario.addProperty("CODFUNC", rs.getBigDecimal("CODFUNC"));
                funcionario.addProperty("CODEMP", rs.getBigDecimal("CODEMP"));
                funcionario.addProperty("NOMEFUNC", rs.getString("NOMEFUNC"));

                funcionarios.add(funcionario);
            }

            // With no matching rows, the success object still carries an empty "funcionarios"
            // array rather than an error.
            result = FolhaReturnObject.createSuccessReturnObject("funcionarios", funcionarios);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações dos funcionários.", e);
            return result;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }

        return result;
    }

    /**
     * Lists every job position together with its CBO description. Because of the inner join, a
     * position whose CODCBO has no TFPCBO row is left out of the result. Errors are returned in
     * the result object, as in getFuncionarios.
     */
    public JsonObject getCargos(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;
        JsonArray cargos = new JsonArray();

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT CAR.CODCARGO, CAR.DESCRCARGO, CAR.CODCBO, CBO.DESCRCBO FROM TFPCAR CAR");
            sql.appendSql(" INNER JOIN TFPCBO CBO ON CAR.CODCBO = CBO.CODCBO");

            rs = sql.executeQuery();
            while (rs.next()) {
                JsonObject cargo = new JsonObject();

                cargo.addProperty("CODIGO", rs.getBigDecimal("CODCARGO"));
                cargo.addProperty("CODCARGO", rs.getBigDecimal("CODCARGO"));
                cargo.addProperty("DESCRCARGO", rs.getString("DESCRCARGO"));
                cargo.addProperty("CODCBO", rs.getBigDecimal("CODCBO"));
                cargo.addProperty("DESCRCBO", rs.getString("DESCRCBO"));

                cargos.add(cargo);
            }

            result = FolhaReturnObject.createSuccessReturnObject("cargos", cargos);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações dos cargos.", e);
            return result;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }

        return result;
    }

    /**
     * Returns only departments flagged both active and analytic ('S' in ATIVO and ANALITICO),
     * which are the ones the validations below accept; CODIGO repeats CODDEP.
     */
    public JsonObject getDepartamentos(JdbcWrapper jdbc) throws Exception {
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;
        JsonArray departamentos = new JsonArray();

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT CODDEP, DESCRDEP FROM TFPDEP WHERE ATIVO = 'S' AND ANALITICO = 'S'");

            rs = sql.executeQuery();
            while (rs.next()) {
                JsonObject departamento = new JsonObject();

                departamento.addProperty("CODIGO", rs.getBigDecimal("CODDEP"));
                departamento.addProperty("CODDEP", rs.getBigDecimal("CODDEP"));
                departamento.addProperty("DESCRDEP", rs.getString("DESCRDEP"));

                departamentos.add(departamento);
            }

            result = FolhaReturnObject.createSuccessReturnObject("departamentos", departamentos);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações dos departamentos.", e);
            return result;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }

        return result;
    }

    /**
     * Reports whether the accounting batch already exists. Query errors are printed and rethrown,
     * so a failure is never reported as "not posted".
     */
    public boolean verificaLancamento(BigDecimal codEmp, BigDecimal loteContabil, Timestamp referencia, JdbcWrapper jdbc) throws Exception {
        boolean lancado = false;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);

            // The placeholder is named NULOTE although the column is NUMLOTE; the
            // setNamedParameter call below must use the same placeholder name.
            sql.appendSql("SELECT 1 FROM TCBLOT WHERE CODEMP = :CODEMP AND NUMLOTE = :NULOTE AND REFERENCIA = :REFERENCIA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("NULOTE", loteContabil);
            sql.setNamedParameter("REFERENCIA", referencia);

            rs = sql.executeQuery();
            // Any single matching row is enough, so SELECT 1 reads no columns and the loop stops
            // after one row.
            if (rs.next())
                lancado = true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }

        return lancado;
    }

    /**
     * Lists the events of the given payroll types, company and reference that the validation
     * script flags, numbering them in result order. The script is loaded as a resource relative to
     * BibliotecaFolha, and comment markers inside it are replaced with SQL built at run time.
     */
    public JsonArray validaConfiguracaoContabil(JdbcWrapper jdbc, String folhas, Timestamp referencia, BigDecimal codEmp) throws Exception {
        JsonArray eventosInconsistentes = new JsonArray();
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/validaConfiguracaoContabil.sql");

            // Adds a CASE branch that labels events with neither a credit nor a debit account; NVL
            // on Oracle and IsNull on other databases treat a null account as 0.
            if (jdbc.isOracle())
                sql.replaceSQLComment("ORACLE", "WHEN NVL(CTB.CONTACREDITO,0) = 0 AND NVL(CTB.CONTADEBITO,0) = 0 THEN 'SEM CONTA CONTÁBIL'");
            else
                sql.replaceSQLComment("SQLSERVER", "WHEN IsNull(CTB.CONTACREDITO,0) = 0 AND IsNull(CTB.CONTADEBITO,0) = 0 THEN 'SEM CONTA CONTÁBIL'");

            // folhas is a comma list such as "'N','R'": parseListaValores strips the quotes to [N,
            // R], and bindInList binds FOLHA_0 and FOLHA_1 and returns ":FOLHA_0, :FOLHA_1" for
            // the IN clause.
            sql.replaceSQLComment("FOLHAS", " AND FOL.TIPFOLHA IN (" + bindInList(sql, "FOLHA_", parseListaValores(folhas)) + ")");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("FOLHAS", folhas);
            rs = sql.executeQuery();

            // CODIGO is a zero-based position in this result (0, 1, 2...), not a database key; it
            // gives each returned row a unique id.
            int codigo = 0;
            while (rs.next()) {
                JsonObject evento = new JsonObject();

                evento.addProperty("CODIGO", codigo);
                evento.addProperty("INTEGRACTB", rs.getString("INTEGRACTB"));
                evento.addProperty("CODEVENTO", rs.getBigDecimal("CODEVENTO"));
                evento.addProperty("DESCREVENTO", rs.getString("DESCREVENTO"));
                evento.addProperty("CODREGFIS", rs.getBigDecimal("CODREGFIS"));
                evento.addProperty("CODGRUPOCTBZ", rs.getBigDecimal("CODGRUPOCTBZ"));
                evento.addProperty("TIPEVENTO", rs.getString("TIPEVENTO"));
                evento.addProperty("BASELIQUIDO", rs.getString("BASELIQUIDO"));
                evento.addProperty("TIPO", rs.getString("TIPO"));

                eventosInconsistentes.add(evento);

                codigo++;
            }
        } catch (Exception e) {
            // Errors are rethrown unchanged, so unlike the lookups above this method propagates
            // failures to its caller.
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }

        return eventosInconsistentes;
    }

    /**
     * Runs up to three consistency checks for the payroll types in folhas and returns a
     * two-element array: the first element is an array holding one object whose "contador" is the
     * total error count, the second is the list of inconsistency groups, each with a title, a
     * message and an "erros" array. The count includes every offending row, but detail messages
     * are capped at 50 across all groups together.
     */
    public JsonArray validacoesContabilidade(JdbcWrapper jdbc, String folhas, Timestamp referencia, BigDecimal codEmp) throws Exception {
        JsonArray inconsistencias = new JsonArray();
        JsonArray retornoJsonArray = new JsonArray();
        NativeSql sql = null;
        ResultSet res = null;
        List<String> funcionariosList = new ArrayList<>();
        List<String> eventosList = new ArrayList<>();
        // One counter shared by the three checks. For example, 45 account errors followed by 10
        // department errors give contador 55, and only the first 5 department messages are kept.
        int countErros = 0;

        try {
            sql = new NativeSql(jdbc);
            // The same NativeSql runs every query in this method. CODEMP and REFERENCIA are set
            // only here, so the later queries that use :CODEMP and :REFERENCIA rely on these
            // values staying on this object after resetSqlBuf.
            sql.setReuseStatements(true);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", referencia);

            // Both lists come from TFPFOL for the same payroll types; the second call binds the
            // FOLHA_ parameters again with the same names and values.
            funcionariosList.addAll(getListaFuncEventos(sql, res, folhas, jdbc, "CODFUNC"));
            eventosList.addAll(getListaFuncEventos(sql, res, folhas, jdbc, "CODEVENTO"));

            // With no events in the period there is nothing to check, so the account check is
            // skipped entirely.
            if (!eventosList.isEmpty()) {
                JsonObject inconsistencia = new JsonObject();
                JsonArray aux = new JsonArray();
                boolean temErro = false;

                // The company's fiscal regime, read from TFPEMP, filters the event accounting
                // configuration in the query loaded next.
                BigDecimal codRegFis = NativeSql.getBigDecimal("CODREGFIS", "TFPEMP", " CODEMP = :CODEMP", new Object[]{codEmp});
                sql.setNamedParameter("CODREGFIS", codRegFis);
                sql.loadSql(IntegracaoContabilHelper.class, "sql/queEventoContabil.sql");
                // The event codes go into the IN clause as values built by SQLUtils, not as bound
                // parameters.
                sql.replaceSQLComment("LISTA_CODEVENTO", SQLUtils.buildINClauseByValues("CTB.CODEVENTO", eventosList));
                res = sql.executeQuery();

                while (res.next()) {
                    temErro = true;
                    // Incremented for every row, including rows past the cap, so contador reports
                    // the real total.
                    countErros++;

                    JsonObject erro = new JsonObject();
                    if (countErros <= 50) {
                        // The flags choose the wording: both 'S' gives "(crédito e débito)", only
                        // credit gives "(crédito)", only debit gives "(débito)".
                        boolean ehCredito = "S".equals(res.getString("EHCREDITO"));
                        boolean ehDebito = "S".equals(res.getString("EHDEBITO"));
                        boolean osDois = ehCredito && ehDebito;

                        StringBuilder builder = new StringBuilder();
                        builder.append("Conta *" + res.getString("CODCTACTB") + "* (");
                        builder.append(ehCredito ? "crédito" : "");
                        builder.append(osDois ? " e" : "");
                        builder.append((osDois ? " " : "") + (ehDebito ? "débito" : ""));
                        builder.append(").");
                        builder.append(" CODREGFIS: "); builder.append(res.getBigDecimal("CODREGFIS")); builder.append("; ");
                        builder.append("SEQUENCIA: "); builder.append(res.getBigDecimal("SEQUENCIA")); builder.append("; ");
                        builder.append("TIPCONTABIL: "); builder.append(res.getString("TIPCONTABIL")); builder.append("; ");
                        builder.append("CODEVENTO: "); builder.append(res.getBigDecimal("CODEVENTO"));

                        erro.addProperty("mensagem", builder.toString());
                        aux.add(erro);
                    }
                }

                // A group is added whenever at least one row was found. When the shared cap was
                // already reached by an earlier group, its "erros" array can be empty while
                // contador still counts the rows.
                if (temErro) {
                    inconsistencia.add("erros", aux);
                    inconsistencia.addProperty("title", "Conta de crédito e/ou débito inativa e/ou não analítica");
                    inconsistencia.addProperty("mensagem", "Existem contas de crédito e/ou débito nas configurações contábeis que estão #inativas# e/ou #não são analíticas#.");
                    inconsistencias.add(inconsistencia);
                }

                // The buffer is appended to, so it must be cleared before the next query is built;
                // the open ResultSet is closed first.
                res.close();
                sql.resetSqlBuf();
            }

            // The department and cost center checks both restrict to the employees found in the
            // period, so an empty employee list skips both.
            if (!funcionariosList.isEmpty()) {
                JsonObject inconsistencia = new JsonObject();
                JsonArray aux = new JsonArray();
                boolean temErro = false;

                sql.appendSql("SELECT DISTINCT(DEP.CODDEP), DEP.DESCRDEP ");
                sql.appendSql("FROM TFPFUN FUN ");
                sql.appendSql("INNER JOIN TFPDEP DEP ON FUN.CODDEP = DEP.CODDEP ");
                sql.appendSql("WHERE FUN.CODEMP = :CODEMP AND (DEP.ANALITICO = 'N' OR DEP.ATIVO = 'N') ");
                sql.appendSql("AND ");
                sql.appendSql(SQLUtils.buildINClauseByValues("FUN.CODFUNC", funcionariosList));
                res = sql.executeQuery();

                while (res.next()) {
                    temErro = true;
                    // Pre-increment counts this row before the cap test, which matches the
                    // post-increment followed by the test in the account loop.
                    if (++countErros <= 50) {
                        JsonObject erro = new JsonObject();
                        erro.addProperty("mensagem", "Departamento *" + res.getBigDecimal("CODDEP") + "* - *" + res.getString("DESCRDEP") + "* inativo e/ou não analítico.");
                        aux.add(erro);
                    }
                }

                if (temErro) {
                    inconsistencia.add("erros", aux);
                    inconsistencia.addProperty("title", "Departamento inativo e/ou não analítico");
                    inconsistencia.addProperty("mensagem", "Existem funcionários cadastrados em departamentos que estão #inativos# e/ou #não são analíticos#. Verificar se o cadastro está certo e se estiver verificar quais funcionários estão no departamento.");
                    inconsistencias.add(inconsistencia);
                }

                // Clears the buffer and starts a fresh group object, error array and flag so that
                // cost center findings are not mixed into the department group.
                res.close();
                sql.resetSqlBuf();
                aux = new JsonArray();
                inconsistencia = new JsonObject();
                temErro = false;

                sql.appendSql("SELECT DISTINCT(CUS.CODCENCUS), CUS.DESCRCENCUS ");
                sql.appendSql("FROM TFPFUN FUN ");
                sql.appendSql("INNER JOIN TFPDEP DEP ON FUN.CODDEP = DEP.CODDEP ");
                sql.appendSql("INNER JOIN TSICUS CUS ON DEP.CODCENCUS = CUS.CODCENCUS  ");
                // Cost centers are reached through each employee's department, so one inactive
                // cost center is listed once even when several departments point to it, thanks to
                // DISTINCT.
                sql.appendSql("WHERE (CUS.ATIVO = 'N' OR CUS.ANALITICO = 'N') AND FUN.CODEMP = :CODEMP ");
                sql.appendSql("AND ");
                sql.appendSql(SQLUtils.buildINClauseByValues("FUN.CODFUNC", funcionariosList));
                res = sql.executeQuery();

                while (res.next()) {
                    temErro = true;
                    if (++countErros <= 50) {
                        JsonObject erro = new JsonObject();
                        erro.addProperty("mensagem", "Centro de Resultado *" + res.getBigDecimal("CODCENCUS") + "* - *" + res.getString("DESCRCENCUS") + "* inativo e/ou não analítico.");
                        aux.add(erro);
                    }
                }

                if (temErro) {
                    inconsistencia.add("erros", aux);
                    inconsistencia.addProperty("title", "Centro de Resultado inativo e/ou não analítico");
                    inconsistencia.addProperty("mensagem", "Existem funcionários cadastrados em departamentos que possuem Centros de Resultado  #inativos# e/ou #não analíticos#.");
                    inconsistencias.add(inconsistencia);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closes whichever ResultSet was opened last, together with the shared NativeSql, on
            // both success and failure.
            DBUtils.closeConnections(res, sql);
        }

        // Built only after the try block completes; a failure in any check is rethrown and no
        // partial result is returned.
        JsonArray aux = new JsonArray();
        JsonObject qtdInconsistencias = new JsonObject();
        qtdInconsistencias.addProperty("contador", countErros);
        aux.add(qtdInconsistencias);

        retornoJsonArray.add(aux);
        retornoJsonArray.add(inconsistencias);
        return retornoJsonArray;
    }

    /**
     * Appends to the shared NativeSql a DISTINCT query on TFPFOL for the given column and returns
     * the values as strings. It relies on CODEMP and REFERENCIA already being set by the caller.
     * coluna is concatenated into the SQL as is, so callers pass literal column names.
     */
    private List<String> getListaFuncEventos(NativeSql sql, ResultSet res, String folhas, JdbcWrapper jdbc, String coluna) throws Exception {
        List<String> result = new ArrayList<>();

        sql.appendSql("SELECT ");
        sql.appendSql("DISTINCT(" + coluna + ") AS CODIGO ");
        sql.appendSql("FROM TFPFOL ");
        sql.appendSql("WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND TIPFOLHA IN (");
        sql.appendSql(bindInList(sql, "FOLHA_", parseListaValores(folhas)));
        sql.appendSql(") ");

        // Assigning to the res parameter does not change the caller's variable, so this ResultSet
        // is closed here before returning.
        res = sql.executeQuery();

        while (res.next()) {
            String CODIGO = res.getString("CODIGO");
            result.add(CODIGO);
        }

        res.close();
        // Leaves the buffer empty so the caller can append the next query on the same NativeSql.
        sql.resetSqlBuf();

        return result;
    }

    /**
     * Sets INTEGRACTB to 'N' on every event listed in eventos, stamping the current time and user
     * in DTALTER and CODUSU. Each element must be an object with a numeric CODEVENTO.
     */
    public void atualizaEventosInconsistentes(JsonArray eventos, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;

        try {
            StringBuilder lista = this.parseJsonArrayToStringBuilder(eventos, "CODEVENTO");
            // An empty array is rejected with the registered error PES_E00635 before any SQL is
            // built; the joined string serves only for this emptiness test.
            if (lista.length() == 0)
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00635", new Exception("Falha ao atualizar eventos!"));

            Timestamp now = TimeUtils.getNow();
            // The user of the current authenticated session is recorded as the one who made the
            // change.
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

            sql = new NativeSql(jdbc);
            sql.appendSql("UPDATE TFPEVE SET INTEGRACTB = 'N', DTALTER = :NOW, CODUSU = :CODUSU");
            // Each code is bound as EVT_0, EVT_1... instead of being concatenated into the
            // statement.
            sql.appendSql(" WHERE CODEVENTO IN (" + bindInList(sql, "EVT_", parseJsonArrayToList(eventos, "CODEVENTO")) + ")");
            sql.setNamedParameter("NOW", now);
            sql.setNamedParameter("CODUSU", codUsu);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Reports whether the company still has TFPBAS rows for the reference whose STATUS is null,
     * which this method treats as the period still being open.
     */
    public boolean verificaReferenciaAberta(BigDecimal codEmp, Timestamp referencia, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        boolean folAberta = false;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT(CODEMP) AS QUANTIDADE FROM TFPBAS WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND STATUS IS NULL");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", referencia);

            rs = sql.executeQuery();
            if (rs.next()) {
                BigDecimal quantidade = rs.getBigDecimal("QUANTIDADE");
                // compareTo returns 1 only when the count is greater than zero. COUNT always
                // returns one row, so a count of 0 leaves the result false.
                if (quantidade != null && quantidade.compareTo(BigDecimal.ZERO) == 1)
                    folAberta = true;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }

        return folAberta;
    }

    /**
     * Builds one FuncionarioContabilFolha per row of the employee integration script, filtered by
     * company and reference and optionally by departments, job positions, employment types,
     * employees and payroll types. An empty JSON array means that filter is not applied: its
     * marker is not replaced.
     */
    public List<FuncionarioContabilFolha> getFuncionariosDataIntegracaoContabil(BigDecimal codEmp,
                                                                                JsonArray departamentos,
                                                                                JsonArray cargos,
                                                                                JsonArray vinculos,
                                                                                JsonArray funcionarios,
                                                                                Timestamp referencia,
                                                                                String folhas,
                                                                                JdbcWrapper jdbc) throws Exception {
        List<FuncionarioContabilFolha> funcsData = new ArrayList<>();
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/queFuncionarioIntegracaoContabil.sql");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", referencia);

            StringBuilder codDeps = this.parseJsonArrayToStringBuilder(departamentos, "CODDEP");
            StringBuilder codCargos = this.parseJsonArrayToStringBuilder(cargos, "CODCARGO");
            StringBuilder codVincs = this.parseJsonArrayToStringBuilder(vinculos, "CODIGO");
            StringBuilder codFuncs = this.parseJsonArrayToStringBuilder(funcionarios, "CODFUNC");
            // split on an empty string yields one empty element, but this list is used only when
            // codFuncs is non-empty.
            List<String> codFuncsList = Arrays.asList(codFuncs.toString().split(","));

            if (codDeps.length() > 0)
                sql.replaceSQLComment("DEPARTAMENTOS", " AND FUN.CODDEP IN (" + bindInList(sql, "DEP_", parseJsonArrayToList(departamentos, "CODDEP")) + ")");
            if (codCargos.length() > 0)
                sql.replaceSQLComment("CARGOS", " AND FUN.CODCARGO IN (" + bindInList(sql, "CARGO_", parseJsonArrayToList(cargos, "CODCARGO")) + ")");
            if (codVincs.length() > 0)
                sql.replaceSQLComment("VINCULOS", " AND FUN.VINCULO IN (" + bindInList(sql, "VINC_", parseJsonArrayToList(vinculos, "CODIGO")) + ")");
            // Unlike the other filters, employee codes go into the IN clause as literal values
            // built by SQLUtils.
            if (codFuncs.length() > 0)
                sql.replaceSQLComment("FUNCIONARIOS", " AND " + SQLUtils.buildINClauseByValues("BAS.CODFUNC", codFuncsList));

            // The value "prov" is not a list: it always selects payroll types N and R; any other
            // value is parsed as a comma list of types.
            if ("prov".equals(folhas)) {
                sql.replaceSQLComment("FOLHAS", " AND BAS.TIPFOLHA IN ('N', 'R')");
            } else {
                sql.replaceSQLComment("FOLHAS", " AND BAS.TIPFOLHA IN (" + bindInList(sql, "FOLHA_", parseListaValores(folhas)) + ")");
            }

            // Picks the Oracle or SQL Server variant inside the script by removing the marker that
            // matches the running database.
            if (jdbc.isOracle())
                sql.removeSQLComment("ORACLE");
            else
                sql.removeSQLComment("SQLSERVER");

            rs = sql.executeQuery();
            // Columns are copied as is; nullable ones such as CODLTR or CODREGFISLTR stay null in
            // the object.
            while (rs.next()) {
                FuncionarioContabilFolha funcData = new FuncionarioContabilFolha();

                funcData.setCodEmp(rs.getBigDecimal("CODEMP"));
                funcData.setCodFunc(rs.getBigDecimal("CODFUNC"));
                funcData.setNomeFunc(rs.getString("NOMEFUNC"));
                funcData.setTipFolha(rs.getString("TIPFOLHA"));
                funcData.setSalLiq(rs.getBigDecimal("SALLIQ"));
                funcData.setSequencia(rs.getBigDecimal("SEQUENCIA"));
                funcData.setCodDep(rs.getBigDecimal("CODDEP"));
                funcData.setCodCenCusEmp(rs.getBigDecimal("CODCENCUS_EMP"));
                funcData.setCodCenCusDep(rs.getBigDecimal("CODCENCUS_DEPTO"));
                funcData.setCodRegFisEmp(rs.getBigDecimal("CODREGFIS_EMP"));
                funcData.setCodRegFisDep(rs.getBigDecimal("CODREGFIS_DEPTO"));
                funcData.setCodParc(rs.getBigDecimal("CODPARC"));
                funcData.setCodGrupoCtbz(rs.getBigDecimal("CODGRUPOCTBZ"));
                funcData.setVinculo(rs.getBigDecimal("VINCULO"));
                funcData.setCodEmpCtb(rs.getBigDecimal("CODEMPCTB"));
                funcData.setCodCategoriaESocial(rs.getBigDecimal("CODCATEGESOCIAL"));
                funcData.setCodLtr(rs.getBigDecimal("CODLTR"));
                funcData.setCodRegFisLtr(rs.getBigDecimal("CODREGFISLTR"));

                funcsData.add(funcData);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }

        return funcsData;
    }

    /**
     * Reads the integer parameter FPEXCECAOCTB from TSIPAR. If the key is missing the result is 0,
     * and a SQL NULL also gives 0, because that is what ResultSet.getInt returns for it.
     * getConfigContabil treats 1 as "configuration by department".
     */
    public Integer getParametroExcecoes(JdbcWrapper jdbc) throws Exception {
        Integer valor = 0;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'FPEXCECAOCTB'");

            rs = sql.executeQuery();
            if (rs.next())
                valor = rs.getInt("INTEIRO");
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }

        return valor;
    }

    /**
     * Loads the calculated events of one employee, payroll type and reference, limited by
     * accounting type. tipContabil "N" is written into the SQL as a literal; any other value is
     * read as a comma list such as "'N','P'" and bound as TIPCTB_0, TIPCTB_1...
     */
    public List<EventoContabilFolha> getEventosCalculo(BigDecimal codFunc, BigDecimal codEmp, Timestamp referencia, String tipFol, JdbcWrapper jdbc, String tipContabil) throws Exception {
        List<EventoContabilFolha> eventosCalculo = new ArrayList<>();
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/queEventosCalculo.sql");
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("TIPFOL", tipFol);

            if ("N".equals(tipContabil))
                sql.replaceSQLComment("TIPCONTABIL", "AND CTB.TIPCONTABIL = 'N'");
            else
                sql.replaceSQLComment("TIPCONTABIL", "AND CTB.TIPCONTABIL IN (" + bindInList(sql, "TIPCTB_", parseListaValores(tipContabil)) + ")");

            rs = sql.executeQuery();
            while (rs.next()) {
                EventoContabilFolha eventoData = new EventoContabilFolha();

                eventoData.setTipFol(rs.getString("TIPFOLHA"));
                eventoData.setCodEvento(rs.getBigDecimal("CODEVENTO"));
                eventoData.setTipEvento(rs.getBigDecimal("TIPEVENTO"));
                eventoData.setSequencia(rs.getBigDecimal("SEQUENCIA"));
                eventoData.setCodCenCus(rs.getBigDecimal("CODCENCUS"));
                eventoData.setVlrEvento(rs.getBigDecimal("VLREVENTO"));
                eventoData.setFormulaId(rs.getBigDecimal("FORMULAID"));
                eventoData.setIncSobreMedias(rs.getString("INCSOBREMEDIAS"));
                eventoData.setIdentificacao(rs.getString("IDENTIFICACAO"));

                eventosCalculo.add(eventoData);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }

        return eventosCalculo;
    }

    /**
     * Returns the accounting configuration of one event for accounting type 'N', fiscal regime and
     * accounting group. When paramExc is 1 the match is by department; any other value matches by
     * payroll type. paramExc must not be null, because the comparison unboxes it.
     */
    public JsonObject getConfigContabil(BigDecimal codEvento, Integer paramExc, BigDecimal codDep, String tipFolha, BigDecimal codRegFis, BigDecimal codGrupoCtbz, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        JsonObject contabilEvento = new JsonObject();

        try {
            sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/queEventosIntegracaoContabil.sql");

            sql.setNamedParameter("CODEVENTO", codEvento);
            sql.setNamedParameter("TIPCONTABIL", "N");
            sql.setNamedParameter("CODREGFIS", codRegFis);
            sql.setNamedParameter("CODGRUPOCTBZ", codGrupoCtbz);

            // Only one of the DEPARTAMENTO and FOLHA markers is replaced; the other stays
            // unreplaced in the script, so that filter is not applied.
            if (paramExc == 1) {
                sql.replaceSQLComment("DEPARTAMENTO", " AND CTF.CODDEP = :CODDEP");
                sql.setNamedParameter("CODDEP", codDep);
            } else {
                sql.replaceSQLComment("FOLHA", " AND CTF.TIPFOLHA = :TIPFOLHA");
                sql.setNamedParameter("TIPFOLHA", tipFolha);
            }

            rs = sql.executeQuery();
            // Only the first row is read. If no configuration matches, an empty JsonObject is
            // returned, and callers must check for the missing keys.
            if (rs.next()) {
                contabilEvento.addProperty("CODEVENTO", rs.getBigDecimal("CODEVENTO"));
                contabilEvento.addProperty("TIPEVENTO", rs.getBigDecimal("TIPEVENTO"));
                contabilEvento.addProperty("CONTACREDITO", rs.getBigDecimal("CONTACREDITO"));
                contabilEvento.addProperty("CONTADEBITO", rs.getBigDecimal("CONTADEBITO"));
                contabilEvento.addProperty("HISTORICOCREDITO", rs.getBigDecimal("HISTORICOCREDITO"));
                contabilEvento.addProperty("HISTORICODEBITO", rs.getBigDecimal("HISTORICODEBITO"));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }

        return contabilEvento;
    }

	/**
	 * Returns the TFPSAL provision rows of one employee and reference for the provision types in
	 * tipProvisao, joined to the accounting configuration whose credit account equals the row's
	 * account. Only configurations with a positive FORMULAID are kept, and DESCREVENTO comes from
	 * a correlated subquery on TFPEVE.
	 */
	public JsonArray getDadosTFPSAL(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, String tipProvisao, BigDecimal codRegFis, BigDecimal codGrupoCtbz, JdbcWrapper jdbc) throws Exception {
		JsonArray dadosTFPSAL = new JsonArray();
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT CTB.CONTACREDITO, CTB.CONTADEBITO, CTB.HISTORICOCREDITO, ");
			sql.appendSql("   CTB.HISTORICODEBITO, SAL.CREDITO, SAL.DEBITO, SAL.CODPROJ, ");
			sql.appendSql("   SAL.CODCENCUS, SAL.VLRPARCELA, SAL.SALDO, SAL.VLRBASE, SAL.BAIXA, ");
			sql.appendSql("   SAL.TIPPROVISAO, CTB.FORMULAID, ");
			sql.appendSql("   (SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO = CTB.CODEVENTO) AS DESCREVENTO ");
			sql.appendSql("FROM TFPSAL SAL ");
			// The TFPSAL filters sit in the join condition and the TFPCTB filters sit in WHERE;
			// with an inner join both narrow the result in the same way.
			sql.appendSql("INNER JOIN TFPCTB CTB ON SAL.CODCTACTB = CTB.CONTACREDITO");
			sql.appendSql(" AND SAL.REFERENCIA = :REFERENCIA");
			// tipProvisao is a comma list, for example "'F','D'", bound as TIPPROV_0, TIPPROV_1...
			sql.appendSql(" AND SAL.TIPPROVISAO IN (" + bindInList(sql, "TIPPROV_", parseListaValores(tipProvisao)) + ")");
			sql.appendSql(" AND SAL.CODEMP = :CODEMP ");
			sql.appendSql(" AND SAL.CODFUNC = :CODFUNC ");
			sql.appendSql("WHERE");
			sql.appendSql(" CTB.CODREGFIS = :CODREGFIS");
			sql.appendSql(" AND CTB.CODGRUPOCTBZ = :CODGRUPOCTBZ");
			sql.appendSql(" AND (CTB.FORMULAID IS NOT NULL AND CTB.FORMULAID > 0)");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODREGFIS", codRegFis);
			sql.setNamedParameter("CODGRUPOCTBZ", codGrupoCtbz);

			rs = sql.executeQuery();
			while (rs.next()) {
				JsonObject dadoTFPSAL = new JsonObject();

				dadoTFPSAL.addProperty("CONTACREDITO", rs.getBigDecimal("CONTACREDITO"));
				dadoTFPSAL.addProperty("CONTADEBITO", rs.getBigDecimal("CONTADEBITO"));
				dadoTFPSAL.addProperty("HISTORICOCREDITO", rs.getBigDecimal("HISTORICOCREDITO"));
				dadoTFPSAL.addProperty("HISTORICODEBITO", rs.getBigDecimal("HISTORICODEBITO"));
				dadoTFPSAL.addProperty("CREDITO", rs.getBigDecimal("CREDITO"));
				dadoTFPSAL.addProperty("DEBITO", rs.getBigDecimal("DEBITO"));
				dadoTFPSAL.addProperty("CODPROJ", rs.getBigDecimal("CODPROJ"));
				dadoTFPSAL.addProperty("CODCENCUS", rs.getBigDecimal("CODCENCUS"));
				dadoTFPSAL.addProperty("VLRPARCELA", rs.getBigDecimal("VLRPARCELA"));
				dadoTFPSAL.addProperty("SALDO", rs.getBigDecimal("SALDO"));
				dadoTFPSAL.addProperty("VLRBASE", rs.getBigDecimal("VLRBASE"));
				dadoTFPSAL.addProperty("BAIXA", rs.getBigDecimal("BAIXA"));
				dadoTFPSAL.addProperty("TIPPROVISAO", rs.getString("TIPPROVISAO"));
				dadoTFPSAL.addProperty("FORMULAID", rs.getBigDecimal("FORMULAID"));
				dadoTFPSAL.addProperty("DESCREVENTO", rs.getString("DESCREVENTO"));

				dadosTFPSAL.add(dadoTFPSAL);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}

		return dadosTFPSAL;
	}
    
    /**
     * Returns the plan account description, or "" when the account does not exist; a null DESCRCTA
     * in an existing row is returned as null.
     */
    public String getDescrConta(BigDecimal codCta, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        String descrConta = "";

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DESCRCTA FROM TCBPLA WHERE CODCTACTB = :CODCTACTB");
            sql.setNamedParameter("CODCTACTB", codCta);

            rs = sql.executeQuery();
            if (rs.next())
                descrConta = rs.getString("DESCRCTA");
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }

        return descrConta;
    }

    /**
     * Same pattern as getDescrConta for the accounting history text in TCBHIS: "" when the code is
     * not found.
     */
    public String getDescrHistorico(BigDecimal codHistTCB, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        String descrHistTCB = "";

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT HISTORICO FROM TCBHIS WHERE CODHISTCTB = :CODHISTCTB");
            sql.setNamedParameter("CODHISTCTB", codHistTCB);

            rs = sql.executeQuery();
            if (rs.next())
                descrHistTCB = rs.getString("HISTORICO");
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }

        return descrHistTCB;
    }

    /**
     * Returns the trade name of the company from TSIEMP, or "" when there is no row for codEmp.
     */
    public String getNomeFantasiaEmp(BigDecimal codEmp, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        String nomeFantasia = "";

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = :CODEMP");
            sql.setNamedParameter("CODEMP", codEmp);

            rs = sql.executeQuery();
            if (rs.next())
                nomeFantasia = rs.getString("NOMEFANTASIA");
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }

        return nomeFantasia;
    }

    /**
     * Returns the event description from TFPEVE, or "" when codEvento has no row.
     */
    public String getDescrEvento(BigDecimal codEvento, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        String descrEvt = "";

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO = :CODEVENTO");
            sql.setNamedParameter("CODEVENTO", codEvento);

            rs = sql.executeQuery();
            if (rs.next())
                descrEvt = rs.getString("DESCREVENTO");
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }

        return descrEvt;
    }

    /**
     * Joins the target value of each object with commas and no trailing separator:
     * [{CODDEP:1},{CODDEP:2}] gives "1,2". An empty array gives an empty builder, which callers
     * read as "no filter". An element without the key makes get return null, so getAsString
     * throws.
     */
    public StringBuilder parseJsonArrayToStringBuilder(JsonArray array, String target) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < array.size(); i++) {
            JsonObject obj = array.get(i).getAsJsonObject();
            builder.append(obj.get(target).getAsString());

            if (i < array.size() - 1)
                builder.append(",");
        }

        return builder;
    }

    /**
     * Same traversal as parseJsonArrayToStringBuilder, but keeps each value as a BigDecimal for
     * binding; a non-numeric value makes the conversion throw.
     */
    private List<BigDecimal> parseJsonArrayToList(JsonArray array, String target) {
        List<BigDecimal> valores = new ArrayList<>();
        for (int i = 0; i < array.size(); i++)
            valores.add(array.get(i).getAsJsonObject().get(target).getAsBigDecimal());
        return valores;
    }

    /**
     * Splits on commas, trims, and strips one pair of surrounding single quotes: "'N', 'R'" gives
     * [N, R], and an unquoted "N" stays N. A lone "'" is kept because the length test needs at
     * least 2 characters, and "''" becomes an empty value.
     */
    private List<String> parseListaValores(String lista) {
        List<String> valores = new ArrayList<>();
        for (String valor : lista.split(",")) {
            String v = valor.trim();
            if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'"))
                v = v.substring(1, v.length() - 1);
            valores.add(v);
        }
        return valores;
    }

    /**
     * Binds each value under prefix plus its index and returns the matching placeholders: prefix
     * "DEP_" with [3, 7] binds DEP_0=3 and DEP_1=7 and returns ":DEP_0, :DEP_1". Calling it twice
     * with the same prefix on one NativeSql reuses the same names, so the later values replace the
     * earlier ones.
     */
    private String bindInList(NativeSql sql, String prefixo, List<?> valores) throws Exception {
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < valores.size(); i++) {
            if (i > 0)
                placeholders.append(", ");
            String nome = prefixo + i;
            placeholders.append(":").append(nome);
            sql.setNamedParameter(nome, valores.get(i));
        }
        return placeholders.toString();
    }

    /**
     * Returns the company whose books receive the entries: null unless TCBEMP flags USAEMPAUXCTBZ
     * as true for codEmp, in which case it returns the EMPDESTINOCTB value read through
     * FolhaUtils. A company with no TCBEMP row also gets null.
     */
    public BigDecimal getCodEmpCtb(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        BigDecimal codEmpCtb = null;
        boolean usaEmpAuxCtbz = false;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT USAEMPAUXCTBZ FROM TCBEMP WHERE CODEMP = :CODEMP");
            sql.setNamedParameter("CODEMP", codEmp);

            res = sql.executeQuery();
            if (res.next())
                usaEmpAuxCtbz = StringUtils.toBoolean(res.getString("USAEMPAUXCTBZ"));

            if (usaEmpAuxCtbz)
                codEmpCtb = BigDecimalUtil.getBigDecimal(FolhaUtils.getSingleInfoEmpFun(jdbc, codEmp, "EMPDESTINOCTB"));
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(res, sql);
        }

        return codEmpCtb;
    }
}
