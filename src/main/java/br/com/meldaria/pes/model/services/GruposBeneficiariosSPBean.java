/*
 * Serves two JSON operations over the TFPBRH rows that link an employee (company plus employee
 * code) to a benefit code. getFuncionarios lists employees matching optional filters and flags
 * whether each holds the benefit and may request it on the portal; alterarBeneficio creates,
 * updates or deletes those rows for a batch of employees. Both open a JapeSession and a payroll
 * JDBC session and refuse callers who are neither DP members per ProcessoManager.isDP nor user ID
 * zero. Both always write a FolhaReturnObject success or exception object as the response in
 * finally.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Has no per-call fields: each operation opens and releases its own JapeSession, JDBC session,
 * statement and result set, so calls share no state.
 */
public class GruposBeneficiariosSPBean extends BaseSPBean implements SessionBean {
    private static final long serialVersionUID = 1L;

    public GruposBeneficiariosSPBean() {
    }

    @SuppressWarnings ("deprecation")
    public void getFuncionarios(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        FolhaSqlProvider sqlProvider = null;
        JsonObject funcionarios = new JsonObject();
        // Declared outside the try so the catch block can still report it; it stays false if the
        // failure happens before the DP check runs.
        boolean isDP = false;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();
            // User ID zero counts as a superuser: it passes the DP check and is not limited to the
            // companies of its groups.
            boolean isSup = AuthenticationInfo.getCurrent().getUserID().equals(BigDecimal.ZERO);
            isDP = ProcessoManager.isDP(jdbc);
            if (!isDP && !isSup) {
                funcionarios = FolhaReturnObject.createExceptionReturnObject("Voc\u00ef\u00bf\u00bd n\u00ef\u00bf\u00bdo pertence ao DP");
            } else {
                BigDecimal codEmp = null;
                BigDecimal codDep = null;
                BigDecimal codCargo = null;
                String situacao = null;
                BigDecimal codBen = null;
                BigDecimal operacao = null;

                // Each filter is read only when its key is present and not JSON null; a missing or
                // null key leaves that filter variable null, and no clause is added for it.
                if (requestBody.get("CODEMP") != null && !requestBody.get("CODEMP").isJsonNull()) {
                    codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
                }

                if (requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
                    codDep = JsonUtils.getBigDecimal(requestBody, "CODDEP");
                }

                if (requestBody.get("CODCARGO") != null && !requestBody.get("CODCARGO").isJsonNull()) {
                    codCargo = JsonUtils.getBigDecimal(requestBody, "CODCARGO");
                }

                if (requestBody.get("SITUACAO") != null && !requestBody.get("SITUACAO").isJsonNull()) {
                    situacao = JsonUtils.getString(requestBody, "SITUACAO");
                }

                if (requestBody.get("BENEFICIO") != null && !requestBody.get("BENEFICIO").isJsonNull()) {
                    codBen = JsonUtils.getBigDecimal(requestBody, "BENEFICIO");
                }

                if (requestBody.get("OPERACAO") != null && !requestBody.get("OPERACAO").isJsonNull()) {
                    operacao = JsonUtils.getBigDecimal(requestBody, "OPERACAO");
                }

                // The provider built from the request's jsonInfo receives both the final SQL text
                // and every named parameter below, and is passed to createSuccessReturnObject
                // along with the rows.
                JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
                sqlProvider = (new FolhaSqlProvider.FolhaSqlProviderBuilder()).setJsonInfo(jsonInfo).useAsSubSelect()
                        .setOracle(jdbc.isOracle()).build();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("SELECT ");
                stringBuilder.append("FUN.CODFUNC, ");
                stringBuilder.append("FUN.NOMEFUNC, ");
                stringBuilder.append("FUN.EMAIL, ");
                stringBuilder.append("FUN.CODEMP, ");
                stringBuilder.append("EMP.NOMEFANTASIA, ");
                stringBuilder.append("FUN.CODDEP, ");
                stringBuilder.append("DEP.DESCRDEP, ");
                stringBuilder.append("CAR.DESCRCARGO, ");
                stringBuilder.append("FUN.SEXO, ");
                stringBuilder.append("FUN.SITUACAO, ");
                // Both flags come from scalar subselects that yield 1 or no row, so a missing
                // TFPBRH row falls to ELSE 'N'. PODESOLICITAR also requires SOLICITAPORTAL = 'S'
                // on that row. For example, a row with SOLICITAPORTAL 'N' gives PODETER 'S' and
                // PODESOLICITAR 'N'.
                stringBuilder.append("(CASE WHEN (SELECT 1 FROM TFPBRH WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC AND CODBEN = :CODBEN) = 1 THEN 'S' ELSE 'N' END) AS PODETER, ");
                stringBuilder.append("(CASE WHEN (SELECT 1 FROM TFPBRH WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC AND CODBEN = :CODBEN AND SOLICITAPORTAL = 'S') = 1 THEN 'S' ELSE 'N' END) AS PODESOLICITAR ");
                stringBuilder.append("FROM TFPFUN FUN ");
                stringBuilder.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
                stringBuilder.append("INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
                stringBuilder.append("INNER JOIN TFPCAR CAR ON CAR.CODCARGO = FUN.CODCARGO ");
                stringBuilder.append("INNER JOIN TFPEMP E ON E.CODEMP = FUN.CODEMP ");
                // Only employees of companies marked active in TFPEMP are listed.
                stringBuilder.append("WHERE E.ATIVO = 'S'");

                // Only OPERACAO equal to 1 adds this clause, which requires the subselect to equal
                // :OPERACAO, i.e. 1, so the list keeps only current holders of the benefit. Any
                // other value, such as 0, adds no clause, although it is still bound as a
                // parameter further down.
                if (operacao != null && operacao.compareTo(BigDecimal.ONE) == 0) {
                    stringBuilder.append("AND (SELECT 1 FROM TFPBRH WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC AND CODBEN = :CODBEN) = :OPERACAO ");
                }

                // Non-superusers see only companies reachable through the permission groups
                // (TFPUSUGRU to TFPPGE) of their own user code.
                if (!isSup) {
                    stringBuilder.append("AND EMP.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");
                    sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                }

                if (codEmp != null) {
                    stringBuilder.append(" AND FUN.CODEMP = :CODEMP ");
                    sqlProvider.setNamedParameter("CODEMP", codEmp);
                }

                if (codDep != null) {
                    stringBuilder.append(" AND FUN.CODDEP = :CODDEP");
                    sqlProvider.setNamedParameter("CODDEP", codDep);
                }

                if (codCargo != null) {
                    stringBuilder.append(" AND FUN.CODCARGO = :CODCARGO");
                    sqlProvider.setNamedParameter("CODCARGO", codCargo);
                }

                if (codBen != null) {
                    sqlProvider.setNamedParameter("CODBEN", codBen);
                }

                if (operacao != null) {
                    sqlProvider.setNamedParameter("OPERACAO", operacao);
                }

                // SITUACAO has three modes. An empty value or "ALL" applies no filter. "OTHERS"
                // excludes situations 0, 1 and 8. Any other value must match exactly, so "1" adds
                // FUN.SITUACAO = :SITUACAO bound to "1".
                if (situacao != null && !situacao.isEmpty() && !situacao.equals("ALL") && !situacao.equals("OTHERS")) {
                    stringBuilder.append(" AND FUN.SITUACAO = :SITUACAO");
                    sqlProvider.setNamedParameter("SITUACAO", situacao);
                }

                if (situacao != null && !situacao.isEmpty() && situacao.equals("OTHERS")) {
                    stringBuilder.append(" AND FUN.SITUACAO NOT IN (0, 1, 8) ");
                }

                // Employees with VINCULO 99 are excluded whatever filters were sent.
                stringBuilder.append(" AND FUN.VINCULO <> 99 ");
                sqlProvider.setSqlStatement(stringBuilder.toString());
                sql = sqlProvider.getNativeSql(jdbc);
                res = sql.executeQuery();

                // Text columns are copied as strings, while the two 'S'/'N' flags become JSON
                // booleans.
                while (res.next()) {
                    JsonObject resultJson = new JsonObject();
                    resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
                    resultJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                    resultJson.addProperty("EMAIL", res.getString("EMAIL"));
                    resultJson.addProperty("CODEMP", res.getString("CODEMP"));
                    resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
                    resultJson.addProperty("CODDEP", res.getString("CODDEP"));
                    resultJson.addProperty("DESCRDEP", res.getString("DESCRDEP"));
                    resultJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
                    resultJson.addProperty("SEXO", res.getString("SEXO"));
                    resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
                    resultJson.addProperty("PODETER", res.getString("PODETER").equals("S"));
                    resultJson.addProperty("PODESOLICITAR", res.getString("PODESOLICITAR").equals("S"));
                    result.add(resultJson);
                }

                funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
                // isDP is returned in both success and error responses, so a superuser outside DP
                // receives false here while still getting the rows.
                funcionarios.addProperty("isDP", Boolean.valueOf(isDP));
            }
        } catch (Exception e) {
            funcionarios = FolhaReturnObject.createExceptionReturnObject("#N\u00ef\u00bf\u00bdo foi poss\u00ef\u00bf\u00bdvel# carregar os funcion\u00ef\u00bf\u00bdrios.", e);
            funcionarios.addProperty("isDP", Boolean.valueOf(isDP));
        } finally {
            // The response is set before any cleanup, so an exception thrown while closing the
            // session or releasing the statement happens after the response is assigned.
            ctx.setJsonResponse(funcionarios);
            if (jdbc != null) {
                jdbc.closeSession();
            }
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }

        }

    }

    @SuppressWarnings ("deprecation")
    public void alterarBeneficio(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        NativeSql sql = null;
        ResultSet res = null;

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");
            BigDecimal codBen = JsonUtils.getBigDecimal(requestBody, "codBen");
            boolean podeSolicitar = JsonUtils.getBoolean(requestBody, "podeSolicitar");
            boolean podeTer = JsonUtils.getBoolean(requestBody, "podeTer");
            boolean temLinha = false;
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            boolean isSup = AuthenticationInfo.getCurrent().getUserID().equals(BigDecimal.ZERO);
            // The return still runs the finally block, which sends this refusal object as the
            // response.
            if (!ProcessoManager.isDP(jdbc) && !isSup) {
                result = FolhaReturnObject.createExceptionReturnObject("Voc\u00ef\u00bf\u00bd n\u00ef\u00bf\u00bdo pertence ao DP");
                return;
            }
            sql = new NativeSql(jdbc);
            // One NativeSql is reused for the existence check and the write of every employee,
            // with the same handful of SQL texts.
            sql.setReuseStatements(true);
            String select = "SELECT 1 FROM TFPBRH WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODBEN = :CODBEN";
            String insert = "INSERT INTO TFPBRH (CODEMP, CODFUNC, CODBEN, SOLICITAPORTAL) VALUES (:CODEMP, :CODFUNC, :CODBEN, :SOLICITAPORTAL)";
            String update = "UPDATE TFPBRH SET SOLICITAPORTAL = :SOLICITAPORTAL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODBEN = :CODBEN";
            String delete = "DELETE FROM TFPBRH WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODBEN = :CODBEN";
            Iterator<JsonElement> funcionariosIterator = funcionarios.iterator();

            while (funcionariosIterator.hasNext()) {
                JsonObject funcionario = funcionariosIterator.next().getAsJsonObject();
                temLinha = false;
                // The SQL buffer is cleared before each statement, and the four named parameters
                // are rebound per employee. SOLICITAPORTAL is set as well, since the insert and
                // update need it.
                sql.resetSqlBuf();
                sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(funcionario, "CODEMP"));
                sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(funcionario, "CODFUNC"));
                sql.setNamedParameter("CODBEN", codBen);
                sql.setNamedParameter("SOLICITAPORTAL", podeSolicitar ? "S" : "N");
                sql.appendSql(select);
                res = sql.executeQuery();
                if (res.next()) {
                    temLinha = true;
                }

                // The result set is closed and the buffer cleared before the same NativeSql is
                // reused for the write.
                res.close();
                sql.resetSqlBuf();
                // Decision table: an existing row with podeTer false is deleted, and an existing
                // row with podeTer true gets SOLICITAPORTAL updated. No row with podeTer true is
                // inserted, and no row with podeTer false leaves nothing to run.
                if (temLinha) {
                    if (!podeTer) {
                        sql.appendSql(delete);
                    } else {
                        sql.appendSql(update);
                    }
                } else if (podeTer) {
                    sql.appendSql(insert);
                }

                // This guard matches the branches above, so executeUpdate runs only when a
                // statement was appended.
                if (temLinha || podeTer) {
                    sql.executeUpdate();
                }
            }

            // Success is reported only after every employee has been processed; an exception on
            // any employee jumps to the catch and stops the loop there.
            result = FolhaReturnObject.createSuccessReturnObject("result", new JsonObject());
        } catch (Exception e) {
            // The exception's own message becomes the response text.
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
        } finally {
            jdbc.closeSession();
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }

        }

    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(SessionContext arg0) throws EJBException, RemoteException {
    }
}
