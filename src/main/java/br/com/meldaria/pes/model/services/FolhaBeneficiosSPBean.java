/*
 * Serves JSON requests that list, create, update and delete benefit records in TFPBEN, link
 * employees to a benefit through TFPFBE and dependents through TFPDFB, and test-compile benefit
 * formula text. Each public method runs on its own: it opens a JapeSession, gets a JdbcWrapper
 * from the DWF facade, opens the folha session, reads the request body from the ServiceContext,
 * runs SQL through NativeSql or FolhaSqlProvider, and closes the session in finally. The read
 * methods return results built by FolhaReturnObject. The write methods deletaBeneficio,
 * confirmaExclusaoFuncionarios, addFuncs, addDeps and confirmaExclusaoDependente set a response
 * only when they fail. The two public loaders turn the client's already-chosen codes into an
 * exclusion list and hand it to a private overload that runs the query.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.f1.core.IFormulaProvider;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.PayrollFormulaManager;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.FileUtils;
import br.com.meldaria.pes.model.helpers.PermissoesHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.ejb.SessionBean;

/**
 * Declares no fields of its own, so calls share no state. The inherited `context`, when it is not
 * null, is what the failure paths mark rollback-only.
 */
public class FolhaBeneficiosSPBean extends BaseSPBean implements SessionBean {

    /**
     * Returns every benefit joined to its company's RAZAOSOCIAL, optionally for one company, as an
     * array under returnFiltro, plus the provider's totalSize and pksResult.
     */
    public void getBeneficios(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        FolhaSqlProvider sqlProvider = null;
        JsonObject beneficio = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();

            String codEmp = null;
            // The filter applies only when codEmp is present and not JSON null. If the key is
            // absent or null, codEmp stays null, no WHERE clause is added, and benefits of all
            // companies are listed.
            if (requestBody.get("codEmp") != null && !requestBody.get("codEmp").isJsonNull()) {
                codEmp = JsonUtils.getString(requestBody, "codEmp");
            }

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            // The provider receives the request's jsonInfo and is built for sub-select use with
            // the database's Oracle flag. The statement text is given to it afterwards, and named
            // parameters are registered on the provider rather than on a NativeSql.
            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .setOracle(jdbc.isOracle())
                    .build();

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SELECT BEN.CODBEN, BEN.DESCRICAO, BEN.CODEMP, EMP.RAZAOSOCIAL ");
            stringBuilder.append("FROM TFPBEN BEN ");
            stringBuilder.append("JOIN TSIEMP EMP ON BEN.CODEMP = EMP.CODEMP ");

            if(codEmp != null) {
                // The clause and its parameter are added together. If the WHERE text is changed,
                // the CODEMP binding must change with it, or the statement will have an unbound or
                // unused parameter.
                stringBuilder.append(" WHERE BEN.CODEMP = :CODEMP ");
                sqlProvider.setNamedParameter("CODEMP", codEmp);
            }

            sqlProvider.setSqlStatement(stringBuilder.toString());
            // getNativeSql must run after setSqlStatement and all setNamedParameter calls, because
            // it builds the statement from what has been registered on the provider up to that
            // point.
            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();

                resultJson.addProperty("CODBEN", res.getString("CODBEN"));
                // Only the descriptive text columns go through AnalyticUtils.upperCaseFirsts. The
                // code columns are copied as raw strings.
                resultJson.addProperty("DESCRICAO", AnalyticUtils.upperCaseFirsts(res.getString("DESCRICAO")));
                resultJson.addProperty("CODEMP", res.getString("CODEMP"));
                resultJson.addProperty("RAZAOSOCIAL", AnalyticUtils.upperCaseFirsts(res.getString("RAZAOSOCIAL")));

                result.add(resultJson);
            }

            // The success object replaces the empty object created at the start, and the row array
            // is placed under returnFiltro.
            beneficio = FolhaReturnObject.createSuccessReturnObject();
            beneficio.add("returnFiltro", result);

            // totalSize comes from the provider's own row count rather than from the size of the
            // returned array. pksResult is added only when the provider returns one.
            if(sqlProvider != null) {
                beneficio.addProperty("totalSize", sqlProvider.getSqlRowCount());
                JsonObject pksResult = sqlProvider.getResultFromPks();
                if(pksResult != null)
                    beneficio.add("pksResult", pksResult);
            }

            // The finally block sets the response again with whatever `beneficio` holds then. On
            // success that is this same object; after a failure it is the exception object built
            // in catch.
            ctx.setJsonResponse(beneficio);

        } catch (Exception e) {
            // The exception is not rethrown. The caller receives an exception return object
            // carrying a fixed message and the caught exception.
            beneficio = FolhaReturnObject.createExceptionReturnObject("#N\u00ef\u00bf\u00bdo foi poss\u00ef\u00bf\u00bdvel# carregar a lista de benef\u00ef\u00bf\u00bdcios.", e);

        } finally {
            ctx.setJsonResponse((beneficio));
            JapeSession.close(hnd);

            // The null checks let cleanup run even when the failure happened before the statement
            // or result set was created.
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    // A failure while closing the result set is only printed, so it cannot replace
                    // the response that was already set.
                    e.printStackTrace();
                }
                res = null;
            }
        }
    }

    /**
     * Proposes the next free benefit code but does not insert it. The code is returned as CODBEN
     * inside a `newcod` object, and confirmaAdicao is the method that later writes the row.
     */
    public void geraCodBeneficioAdicao(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject resultJson = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject newCod = new JsonObject();
            // If getNextCodBen yields null, as it does on an empty table (see below), Gson stores
            // CODBEN as JSON null.
            newCod.addProperty("CODBEN", getNextCodBen(jdbc));

            resultJson = FolhaReturnObject.createSuccessReturnObject("newcod", newCod);

        } catch (Exception e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject("#N\u00ef\u00bf\u00bdo foi poss\u00ef\u00bf\u00bdvel# gerar o c\u00ef\u00bf\u00bddigo do benef\u00ef\u00bf\u00bdcio a ser adicionado.", e);
            // Rollback is requested only on the failure path, and only when the inherited context
            // exists.
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(resultJson);
            // Unlike the listing methods, this one closes the JDBC session explicitly before it
            // closes the JapeSession.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Computes one more than the highest existing CODBEN. For example, if the largest code is 41,
     * the query returns 42. MAX over an empty table is NULL and NULL+1 stays NULL, so
     * getBigDecimal returns null in that case.
     */
    private BigDecimal getNextCodBen(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT MAX (CODBEN)+1 AS CODBEN FROM TFPBEN");
        ResultSet rs = sql.executeQuery();
        // An aggregate query with no GROUP BY always yields exactly one row, so the single next()
        // call positions on it without checking the result.
        rs.next();

        BigDecimal cod = rs.getBigDecimal("CODBEN");

        rs.close();
        NativeSql.releaseResources(sql);

        return cod;
    }

    /**
     * Inserts one TFPBEN row whose 21 columns all come from the request body. On success the
     * response is the empty JsonObject created at the start, not a success return object.
     */
    public void confirmaAdicao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        JsonObject beneficio = new JsonObject();
        try {

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            // Several request keys differ from the column they fill: tipoBeneficio goes to CODTBE,
            // codConta to CODCTABCOINT, vlrEmp to VLRPARTEEMPRESA and validaAfast to
            // VALIDAAFASTAMENTO. Every value is read and bound as a string.
            String codBen = JsonUtils.getString(requestBody, "codBen");
            String descricao = JsonUtils.getString(requestBody, "descricao");
            String tipoBeneficio = JsonUtils.getString(requestBody, "tipoBeneficio");
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String codNat = JsonUtils.getString(requestBody, "codNat");
            String codBco = JsonUtils.getString(requestBody, "codBco");
            String codCencus = JsonUtils.getString(requestBody, "codCencus");
            String codCencusDif = JsonUtils.getString(requestBody, "codCencusDif");
            String codConta = JsonUtils.getString(requestBody, "codConta");
            String codEvento = JsonUtils.getString(requestBody, "codEvento");
            String codEventoEmp = JsonUtils.getString(requestBody, "codEventoEmp");
            String codParcEmp = JsonUtils.getString(requestBody, "codParcEmp");
            String codParc = JsonUtils.getString(requestBody, "codParc");
            String codProj = JsonUtils.getString(requestBody, "codProj");
            String codTipOper = JsonUtils.getString(requestBody, "codTipOper");
            String codTipTit = JsonUtils.getString(requestBody, "codTipTit");
            String vlrEmp = JsonUtils.getString(requestBody, "vlrEmp");
            String validaAfast = JsonUtils.getString(requestBody, "validaAfast");
            String formula = JsonUtils.getString(requestBody, "formula");
            String formulaInd = JsonUtils.getString(requestBody, "formulaInd");
            String descHrCarga = JsonUtils.getString(requestBody, "descHrCarga");

            sql = new NativeSql(jdbc);

            // The INSERT column list and the VALUES placeholders are in the same order. Binding is
            // by name, so a new column needs a column name, a placeholder and a setNamedParameter
            // call.
            sql.appendSql("INSERT INTO TFPBEN (CODBEN, DESCRICAO,CODTBE,CODEMP,CODNAT,CODBCO,CODCENCUS,CODCENCUSDIF,CODCTABCOINT,CODEVENTO,CODEVENTOEMP,CODPARCEMP,CODPARC,CODPROJ,CODTIPOPER,CODTIPTIT,VLRPARTEEMPRESA,VALIDAAFASTAMENTO,FORMULA,FORMULAIND,DESCHRCARGA)");
            sql.appendSql(" VALUES(:CODBEN,:DESCRICAO,:CODTBE,:CODEMP,:CODNAT,:CODBCO,:CODCENCUS,:CODCENCUSDIF,:CODCTABCOINT,:CODEVENTO,:CODEVENTOEMP,:CODPARCEMP,:CODPARC,:CODPROJ,:CODTIPOPER,:CODTIPTIT,:VLRPARTEEMPRESA,:VALIDAAFASTAMENTO,:FORMULA,:FORMULAIND,:DESCHRCARGA)");

            sql.setNamedParameter("CODBEN",codBen);
            sql.setNamedParameter("DESCRICAO",descricao);
            sql.setNamedParameter("CODTBE",tipoBeneficio);
            sql.setNamedParameter("CODEMP",codEmp);
            sql.setNamedParameter("CODNAT",codNat);
            sql.setNamedParameter("CODBCO",codBco);
            sql.setNamedParameter("CODCENCUS",codCencus);
            sql.setNamedParameter("CODCENCUSDIF",codCencusDif);
            sql.setNamedParameter("CODCTABCOINT",codConta);
            sql.setNamedParameter("CODEVENTO",codEvento);
            sql.setNamedParameter("CODEVENTOEMP",codEventoEmp);
            sql.setNamedParameter("CODPARCEMP",codParcEmp);
            sql.setNamedParameter("CODPARC",codParc);
            sql.setNamedParameter("CODPROJ",codProj);
            sql.setNamedParameter("CODTIPOPER",codTipOper);
            sql.setNamedParameter("CODTIPTIT",codTipTit);
            sql.setNamedParameter("VLRPARTEEMPRESA",vlrEmp);
            sql.setNamedParameter("VALIDAAFASTAMENTO",validaAfast);
            sql.setNamedParameter("FORMULA",formula);
            sql.setNamedParameter("FORMULAIND",formulaInd);
            sql.setNamedParameter("DESCHRCARGA",descHrCarga);

            sql.executeUpdate();

            ctx.setJsonResponse(beneficio);

        } catch (Exception e) {
            // The failure is turned into an exception return object and not rethrown. The finally
            // block then sends that object.
            beneficio = FolhaReturnObject.createExceptionReturnObject("#N\u00ef\u00bf\u00bdo foi poss\u00ef\u00bf\u00bdvel# inserir o benef\u00ef\u00bf\u00bdcio.", e);
        } finally {
            ctx.setJsonResponse((beneficio));
            JapeSession.close(hnd);

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                res = null;
            }
        }
    }

    /**
     * Overwrites every column of the TFPBEN row matched by both CODBEN and CODEMP. Because SET and
     * WHERE use the same :CODBEN and :CODEMP, those two columns are rewritten with the values that
     * matched, so this method cannot move a benefit to another code or company.
     */
    public void updateBeneficio(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject resultJson = new JsonObject();
        NativeSql sql = null;

        try {

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            // The request keys are the same as in confirmaAdicao, so a client can send the same
            // body shape for inserting and for updating.
            String codBen = JsonUtils.getString(requestBody, "codBen");
            String descricao = JsonUtils.getString(requestBody, "descricao");
            String tipoBeneficio = JsonUtils.getString(requestBody, "tipoBeneficio");
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String codNat = JsonUtils.getString(requestBody, "codNat");
            String codBco = JsonUtils.getString(requestBody, "codBco");
            String codCencus = JsonUtils.getString(requestBody, "codCencus");
            String codCencusDif = JsonUtils.getString(requestBody, "codCencusDif");
            String codConta = JsonUtils.getString(requestBody, "codConta");
            String codEvento = JsonUtils.getString(requestBody, "codEvento");
            String codEventoEmp = JsonUtils.getString(requestBody, "codEventoEmp");
            String codParcEmp = JsonUtils.getString(requestBody, "codParcEmp");
            String codParc = JsonUtils.getString(requestBody, "codParc");
            String codProj = JsonUtils.getString(requestBody, "codProj");
            String codTipOper = JsonUtils.getString(requestBody, "codTipOper");
            String codTipTit = JsonUtils.getString(requestBody, "codTipTit");
            String vlrEmp = JsonUtils.getString(requestBody, "vlrEmp");
            String validaAfast = JsonUtils.getString(requestBody, "validaAfast");
            String formula = JsonUtils.getString(requestBody, "formula");
            String formulaInd = JsonUtils.getString(requestBody, "formulaInd");
            String descHrCarga = JsonUtils.getString(requestBody, "descHrCarga");

            sql = new NativeSql(jdbc);

            sql.appendSql("UPDATE TFPBEN SET CODBEN=:CODBEN, DESCRICAO=:DESCRICAO, CODTBE=:CODTBE, CODEMP=:CODEMP, CODNAT=:CODNAT, CODBCO=:CODBCO, CODCENCUS=:CODCENCUS, CODCENCUSDIF=:CODCENCUSDIF,");
            sql.appendSql(" CODCTABCOINT=:CODCTABCOINT, CODEVENTO=:CODEVENTO, CODEVENTOEMP=:CODEVENTOEMP, CODPARCEMP=:CODPARCEMP, CODPARC=:CODPARC, CODPROJ=:CODPROJ, CODTIPOPER=:CODTIPOPER, CODTIPTIT=:CODTIPTIT,");
            sql.appendSql(" VLRPARTEEMPRESA=:VLRPARTEEMPRESA, VALIDAAFASTAMENTO=:VALIDAAFASTAMENTO, FORMULA=:FORMULA,FORMULAIND=:FORMULAIND, DESCHRCARGA=:DESCHRCARGA ");
            // If no row has this CODBEN and CODEMP pair, the update changes zero rows. The code
            // does not check the row count, so the client still receives the empty success object.
            sql.appendSql(" WHERE CODBEN=:CODBEN AND CODEMP=:CODEMP");

            sql.setNamedParameter("CODBEN",codBen);
            sql.setNamedParameter("DESCRICAO",descricao);
            sql.setNamedParameter("CODTBE",tipoBeneficio);
            sql.setNamedParameter("CODEMP",codEmp);
            sql.setNamedParameter("CODNAT",codNat);
            sql.setNamedParameter("CODBCO",codBco);
            sql.setNamedParameter("CODCENCUS",codCencus);
            sql.setNamedParameter("CODCENCUSDIF",codCencusDif);
            sql.setNamedParameter("CODCTABCOINT",codConta);
            sql.setNamedParameter("CODEVENTO",codEvento);
            sql.setNamedParameter("CODEVENTOEMP",codEventoEmp);
            sql.setNamedParameter("CODPARCEMP",codParcEmp);
            sql.setNamedParameter("CODPARC",codParc);
            sql.setNamedParameter("CODPROJ",codProj);
            sql.setNamedParameter("CODTIPOPER",codTipOper);
            sql.setNamedParameter("CODTIPTIT",codTipTit);
            sql.setNamedParameter("VLRPARTEEMPRESA",vlrEmp);
            sql.setNamedParameter("VALIDAAFASTAMENTO",validaAfast);
            sql.setNamedParameter("FORMULA",formula);
            sql.setNamedParameter("FORMULAIND",formulaInd);
            sql.setNamedParameter("DESCHRCARGA",descHrCarga);

            sql.executeUpdate();
        } catch (Exception e) {
            // On failure the empty object is replaced by an exception return object with a fixed
            // message. The finally block then sends it.
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao atualizar dados.", e);
        } finally {
            ctx.setJsonResponse(resultJson);
            JapeSession.close(hnd);
            // Closes the JDBC session opened by JdbcWrapperFolha.openSession, after the
            // JapeSession has been closed.
            jdbc.closeSession();

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

        }
    }

    /**
     * Loads all columns of one benefit by CODBEN, plus a TIPOBENEFICIO looked up in TFPTBE. The
     * result goes under returnFiltro as a single object rather than an array.
     */
    public void getInfoBeneficios(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        FolhaSqlProvider sqlProvider = null;
        JsonObject beneficio = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject resultJson = new JsonObject();
            JsonObject requestBody = ctx.getJsonRequestBody();
            // This method reads the uppercase key CODBEN, as a number, while the insert and update
            // methods read codBen.
            BigDecimal codBen = JsonUtils.getBigDecimal(requestBody, "CODBEN");

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .build();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" SELECT ");
            stringBuilder.append("   CODBEN ");
            stringBuilder.append("   ,DESCRICAO ");
            stringBuilder.append("   ,CODTBE ");
            stringBuilder.append("   ,CODEMP ");
            stringBuilder.append("   ,CODNAT ");
            stringBuilder.append("   ,CODBCO ");
            stringBuilder.append("   ,CODCENCUS ");
            stringBuilder.append("   ,CODCENCUSDIF ");
            stringBuilder.append("   ,CODCTABCOINT ");
            stringBuilder.append("   ,CODEVENTO ");
            stringBuilder.append("   ,CODEVENTOEMP ");
            stringBuilder.append("   ,CODPARCEMP ");
            stringBuilder.append("   ,CODPARC ");
            stringBuilder.append("   ,CODPROJ ");
            stringBuilder.append("   ,CODTIPOPER ");
            stringBuilder.append("   ,CODTIPTIT ");
            stringBuilder.append("   ,VLRPARTEEMPRESA ");
            stringBuilder.append("   ,VALIDAAFASTAMENTO ");
            stringBuilder.append("   ,FORMULA ");
            stringBuilder.append("   ,FORMULAIND ");
            stringBuilder.append("   ,DESCHRCARGA ");
            // The correlated subquery gives NULL when no TFPTBE row has the benefit's CODTBE, and
            // the null branch below handles that case.
            stringBuilder.append("   ,(SELECT TIPO FROM TFPTBE WHERE CODTBE = TFPBEN.CODTBE) AS TIPOBENEFICIO ");
            stringBuilder.append(" FROM ");
            stringBuilder.append("     TFPBEN ");
            stringBuilder.append(" WHERE  ");
            // Only CODBEN is filtered here, with no company condition.
            stringBuilder.append("     CODBEN =:CODBEN ");

            sqlProvider.setNamedParameter("CODBEN", codBen);
            sqlProvider.setSqlStatement(stringBuilder.toString());
            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            // Only the first matching row is read. If nothing matches, returnFiltro is an empty
            // object and the call still reports success.
            if (res.next()) {

                // CODBEN is written as a number, while the other code columns are written as
                // strings.
                resultJson.addProperty("CODBEN",res.getBigDecimal("CODBEN"));
                resultJson.addProperty("DESCRICAO",AnalyticUtils.upperCaseFirsts(res.getString("DESCRICAO")));
                resultJson.addProperty("CODTBE",res.getString("CODTBE"));
                resultJson.addProperty("CODEMP",res.getString("CODEMP"));
                resultJson.addProperty("CODNAT",res.getString("CODNAT"));
                resultJson.addProperty("CODBCO",res.getString("CODBCO"));
                resultJson.addProperty("CODCENCUS",res.getString("CODCENCUS"));
                resultJson.addProperty("CODCENCUSDIF",res.getString("CODCENCUSDIF"));
                resultJson.addProperty("CODCTABCOINT",res.getString("CODCTABCOINT"));
                resultJson.addProperty("CODEVENTO",res.getString("CODEVENTO"));
                resultJson.addProperty("CODEVENTOEMP",res.getString("CODEVENTOEMP"));
                resultJson.addProperty("CODPARCEMP",res.getString("CODPARCEMP"));
                resultJson.addProperty("CODPARC",res.getString("CODPARC"));
                resultJson.addProperty("CODPROJ",res.getString("CODPROJ"));
                resultJson.addProperty("CODTIPOPER",res.getString("CODTIPOPER"));
                resultJson.addProperty("CODTIPTIT",res.getString("CODTIPTIT"));
                resultJson.addProperty("VLRPARTEEMPRESA",res.getString("VLRPARTEEMPRESA"));
                resultJson.addProperty("VALIDAAFASTAMENTO",res.getString("VALIDAAFASTAMENTO"));
                resultJson.addProperty("FORMULA",res.getString("FORMULA"));
                resultJson.addProperty("FORMULAIND",res.getString("FORMULAIND"));
                resultJson.addProperty("DESCHRCARGA",res.getString("DESCHRCARGA"));
                // Writes JSON null when the type lookup found nothing, so TIPOBENEFICIO is always
                // present in the returned object.
                if (res.getString("TIPOBENEFICIO") != null){
                    resultJson.addProperty("TIPOBENEFICIO",res.getString("TIPOBENEFICIO"));
                }else{
                    resultJson.add("TIPOBENEFICIO",null);
                }

            }

            beneficio = FolhaReturnObject.createSuccessReturnObject();
            beneficio.add("returnFiltro", resultJson);

            if(sqlProvider != null) {
                beneficio.addProperty("totalSize", sqlProvider.getSqlRowCount());
                JsonObject pksResult = sqlProvider.getResultFromPks();
                if(pksResult != null)
                    beneficio.add("pksResult", pksResult);
            }

            ctx.setJsonResponse(beneficio);

        } catch (Exception e) {
            // Besides building the error response, this path marks the inherited context
            // rollback-only when it exists.
            beneficio = FolhaReturnObject.createExceptionReturnObject("#N\u00ef\u00bf\u00bdo foi poss\u00ef\u00bf\u00bdvel# carregar as informa\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdes do benef\u00ef\u00bf\u00bdcio selecionado.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse((beneficio));
            JapeSession.close(hnd);

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                res = null;
            }
        }
    }

    /**
     * Deletes benefit rows by CODBEN alone. On success nothing is written to the response, and a
     * response is set only in the catch block.
     */
    public void deletaBeneficio(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;

        try {

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            String codBen = JsonUtils.getString(requestBody, "CODBEN");

            sql = new NativeSql(jdbc);
            // The WHERE clause has no CODEMP condition, so every TFPBEN row with this code is
            // removed, whatever its company.
            sql.appendSql("DELETE FROM TFPBEN WHERE CODBEN = :CODBEN");

            sql.setNamedParameter("CODBEN",codBen);
            sql.executeUpdate();

        } catch (Exception e) {
            ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("#Erro# ao excluir benef\u00ef\u00bf\u00bdcio.", e));
        } finally {
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                res = null;
            }
        }
    }

    /**
     * Lists the employees of one company that are linked to one benefit in TFPFBE. It skips
     * employees whose SITUACAO is 8 and those that have a TFPBASTESTE row with STATUS 1 for the
     * same company.
     */
    public void getFuncionariosSel(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        FolhaSqlProvider sqlProvider = null;
        JsonObject funcionario = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();

            // CODEMP and CODBEN are read as strings under uppercase keys, and both are required by
            // the WHERE clause.
            String codEmp = JsonUtils.getString(requestBody, "CODEMP");
            String codBen = JsonUtils.getString(requestBody, "CODBEN");

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            boolean hasParams = true;

            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .build();
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("SELECT ");
            stringBuilder.append(" FUN.CODEMP AS CODEMP");
            // The company, department, cargo and sindicato names come from scalar subqueries. Each
            // one yields NULL when no matching row exists.
            stringBuilder.append(" ,(SELECT RAZAOSOCIAL FROM TSIEMP WHERE CODEMP = FUN.CODEMP) AS RAZAOSOCIAL");
            stringBuilder.append(" ,FUN.CODFUNC AS CODFUNC");
            stringBuilder.append(" ,FUN.NOMEFUNC AS NOMEFUNC");
            stringBuilder.append(" ,FUN.IMAGEM");
            stringBuilder.append(" ,FUN.SITUACAO");
            stringBuilder.append(" ,FUN.EMAIL");
            stringBuilder.append(" ,FUN.SEXO");
            stringBuilder.append(" ,FUN.CODDEP");
            stringBuilder.append(" ,FUN.CODSIND");
            stringBuilder.append(" ,(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO");
            stringBuilder.append(" ,(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO");
            stringBuilder.append(" ,(SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND) AS SINDICATO");
            // AFETASEQ is the constant 'N' for every row. It is copied into the output like any
            // other column.
            stringBuilder.append(" ,'N' AS AFETASEQ");
            stringBuilder.append(" FROM");
            stringBuilder.append(" TFPFUN FUN");
            // The join matches on CODFUNC only. The restriction to one company comes from
            // FUN.CODEMP in the WHERE clause.
            stringBuilder.append(" JOIN TFPFBE  FBE ON FUN.CODFUNC = FBE.CODFUNC ");
            stringBuilder.append(" WHERE FUN.CODEMP = :CODEMP");
            stringBuilder.append(" AND FBE.CODBEN = :CODBEN");
            stringBuilder.append(" AND FUN.SITUACAO <> 8");
            // :CODEMP appears twice in the statement and is set once below, so both occurrences
            // take the same company code.
            stringBuilder.append(" AND NOT EXISTS (SELECT 1 FROM TFPBASTESTE BAS WHERE BAS.CODEMP = :CODEMP AND BAS.CODFUNC = FUN.CODFUNC AND BAS.STATUS = 1)");

            sqlProvider.setNamedParameter("CODEMP", codEmp);
            sqlProvider.setNamedParameter("CODBEN", codBen);

            sqlProvider.setSqlStatement(stringBuilder.toString());
            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();

                resultJson.addProperty("CODEMP", res.getString("CODEMP"));
                resultJson.addProperty("SEXO", res.getString("SEXO"));
                resultJson.addProperty("RAZAOSOCIAL", AnalyticUtils.upperCaseFirsts(res.getString("RAZAOSOCIAL")));
                resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
                resultJson.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
                resultJson.addProperty("CARGO", AnalyticUtils.upperCaseFirsts(res.getString("CARGO")));
                resultJson.addProperty("DEPARTAMENTO", AnalyticUtils.upperCaseFirsts(res.getString("DEPARTAMENTO")));
                resultJson.addProperty("CODDEP", res.getString("CODDEP"));
                resultJson.addProperty("SINDICATO", AnalyticUtils.upperCaseFirsts(res.getString("SINDICATO")));
                resultJson.addProperty("CODSIND", res.getString("CODSIND"));
                // The IMAGEM blob is passed through FileUtils.GetImage, and its result is stored
                // as the property value.
                resultJson.addProperty("IMAGEM", FileUtils.GetImage(res.getBlob("IMAGEM")));
                resultJson.addProperty("AFETASEQ", res.getString("AFETASEQ"));
                resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
                resultJson.addProperty("EMAIL", res.getString("EMAIL"));

                result.add(resultJson);
            }

            funcionario = FolhaReturnObject.createSuccessReturnObject();
            funcionario.add("returnFiltro", result);

            if (sqlProvider != null) {
                funcionario.addProperty("totalSize", sqlProvider.getSqlRowCount());
                JsonObject pksResult = sqlProvider.getResultFromPks();
                if (pksResult != null)
                    funcionario.add("pksResult", pksResult);
            }

            ctx.setJsonResponse(funcionario);

        } catch (Exception e) {
            // Failure builds an exception return object and marks the inherited context
            // rollback-only when it exists.
            funcionario = FolhaReturnObject.createExceptionReturnObject("#N\u00ef\u00bf\u00bdo foi poss\u00ef\u00bf\u00bdvel# carregar a lista de funcion\u00ef\u00bf\u00bdrios.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(funcionario);
            JapeSession.close(hnd);

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                res = null;
            }
        }

    }

    /**
     * Removes the TFPFBE links of several employees to one benefit with a single DELETE. For two
     * employees the statement text becomes: DELETE FROM TFPFBE WHERE ( CODFUNC = :CODFUNC_0 AND
     * CODEMP = :CODEMP_0 AND CODBEN = :CODBEN ) OR ( CODFUNC = :CODFUNC_1 AND CODEMP = :CODEMP_1
     * AND CODBEN = :CODBEN ).
     */
    public void confirmaExclusaoFuncionarios(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            int count = 0;



            JsonObject requestBody = ctx.getJsonRequestBody();

            // Each element of funcs must be an object with CODFUNC and CODEMP. The company comes
            // from each employee, while the benefit code is shared by all of them.
            JsonArray funcs = JsonUtils.getJsonArray(requestBody, "funcs");
            String beneficio = JsonUtils.getString(requestBody, "beneficio");

            sql = new NativeSql(jdbc);
            sql.appendSql("DELETE FROM TFPFBE WHERE");
            // CODBEN is bound before it appears in the text. A single binding serves every group
            // appended in the loop.
            sql.setNamedParameter("CODBEN", beneficio);


            for (JsonElement je : funcs) {
                JsonObject func = je.getAsJsonObject();
                String codFunc = JsonUtils.getString(func, "CODFUNC");
                String codEmp = JsonUtils.getString(func, "CODEMP");

                // one numbered parameter pair per employee
                sql.appendSql(" ( ");
                sql.appendSql("CODFUNC = :CODFUNC_" + count);
                sql.appendSql(" AND CODEMP = :CODEMP_" + count);
                sql.appendSql(" AND CODBEN = :CODBEN");
                sql.appendSql(" ) ");
                sql.setNamedParameter("CODFUNC_" + count, codFunc);
                sql.setNamedParameter("CODEMP_" + count, codEmp);

                // OR is appended after every group except the last one, found by comparing count
                // with funcs.size()-1, so the WHERE clause never ends with a dangling OR.
                if(count != funcs.size()-1){
                    sql.appendSql(" OR ");
                }

                // count is increased only after both parameters are bound, so the suffixes run 0,
                // 1, 2 and match the placeholders appended in the same pass.
                count++;

            }

            // One executeUpdate runs the whole combined DELETE, so all the listed links are
            // removed by a single statement.
            sql.executeUpdate();

        } catch (Exception e) {
            ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("#Erro# ao excluir funcion\u00ef\u00bf\u00bdrio.", e));
        } finally {
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                res = null;
            }
        }
    }

    /**
     * Inserts one TFPFBE row per selected employee. Every row gets the same benefit and company
     * from the top-level ben and emp values. If an insert fails, the rows inserted before it were
     * already executed, and rollback depends on the inherited context.
     */
    public void addFuncs(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            // funcsSel elements must be objects with CODFUNC. Any company field inside an element
            // is ignored.
            JsonArray funcsSel = JsonUtils.getJsonArray(requestBody,"funcsSel");
            String ben = JsonUtils.getString(requestBody, "ben");
            String emp = JsonUtils.getString(requestBody, "emp");
            sql = new NativeSql(jdbc);
            // Statement reuse lets the one INSERT text be executed once per loop pass, with new
            // parameter values each time.
            sql.setReuseStatements(true);
            sql.appendSql("INSERT INTO TFPFBE (CODBEN, CODFUNC, CODEMP)");
            sql.appendSql(" VALUES(:CODBEN, :CODFUNC, :CODEMP)");

            for(JsonElement je : funcsSel){
                JsonObject func = je.getAsJsonObject();
                // Parameters are cleared at the start of each pass, so no value from the previous
                // employee can carry over.
                sql.cleanParameters();

                String codFunc = JsonUtils.getString(func, "CODFUNC");

                sql.setNamedParameter("CODBEN",ben);
                sql.setNamedParameter("CODFUNC",codFunc);
                sql.setNamedParameter("CODEMP",emp);

                // Each employee is inserted with its own executeUpdate. A failure stops the loop
                // at that element and goes to catch.
                sql.executeUpdate();
            }
        } catch (Exception e) {
            ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("#Erro# ao incluir funcion\u00ef\u00bf\u00bdrio.", e));
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                res = null;
            }
        }
    }

    /**
     * Lists the active employees of one company that are not already in the client's USUS array.
     * For USUS = [{CODFUNC: "7"}, {CODFUNC: "12"}] the exclusion list becomes "7,12" and the query
     * adds NOT IN (7,12).
     */
    public void loadUsus(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject json = null;
        try {

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonArray usus = null;
            String usuList = null;
            // empBen is the company whose employees are listed. It is bound to :CODEMP in the
            // private overload.
            String empBen = JsonUtils.getString(requestBody, "empBen");

            // If USUS is absent or an empty array, usuList stays null and the private overload
            // adds no NOT IN clause.
            if(JsonUtils.getJsonElement(requestBody, "USUS") != null){
                usus = JsonUtils.getJsonElement(requestBody, "USUS").getAsJsonArray();
                if(usus.size() > 0){
                    usuList = "";
                    // A comma is added after every element except the last. The `json` variable is
                    // reused for each element and is later overwritten by the query result.
                    for (int i = 0; i < usus.size(); i++) {
                        json =  usus.get(i).getAsJsonObject();
                        // only numeric codes go into the SQL list
                        usuList += new BigDecimal(json.get("CODFUNC").getAsString()).toPlainString();

                        if(i < usus.size()-1){
                            usuList += ",";
                        }
                    }
                }
            }

            // jsonInfo may be null, and the private overload chooses between the provider path and
            // a plain NativeSql depending on that.
            json = loadUsus(jdbc, usuList, empBen, requestBody.getAsJsonObject("jsonInfo"));
        }catch (Exception e){
            // A non-numeric CODFUNC makes the BigDecimal constructor throw, which lands here, so
            // the whole request gets the error response.
            e.printStackTrace();
            json = FolhaReturnObject.createExceptionReturnObject("#Falha ao carregar# usu\u00ef\u00bf\u00bdrios para sele\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        }finally {
            ctx.setJsonResponse((json));
            JapeSession.close(hnd);
        }
    }

    /**
     * Selects employees with SITUACAO 1 or NULL and VINCULO other than 99 for the given company,
     * minus any listed codes. The rows are returned under USUARIOS.
     */
    private JsonObject loadUsus(JdbcWrapper jdbc, String ususList, String empBen, JsonObject jsonInfo) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        NativeSql sql = null;
        FolhaSqlProvider sqlProvider = null;
        ResultSet res = null;

        try{

            stringBuilder.append("SELECT FUN.CODFUNC, FUN.CODEMP, FUN.NOMEFUNC, FUN.IMAGEM, FUN.EMAIL ");
            stringBuilder.append("FROM TFPFUN FUN ");
            // `(FUN.SITUACAO=1 OR FUN.SITUACAO IS NULL)` needs its parentheses. Without them, the
            // AND conditions that follow would bind only to the IS NULL branch.
            stringBuilder.append("WHERE (FUN.SITUACAO=1 OR FUN.SITUACAO IS NULL) AND FUN.VINCULO<>99");
            stringBuilder.append(" AND FUN.CODEMP = :CODEMP ");

            // The list is inserted into the SQL text rather than bound, so it must already be a
            // comma-separated list of plain numbers, as the public loadUsus builds it.
            if(ususList != null) {
                stringBuilder.append(" AND FUN.CODFUNC NOT IN (" + ususList+")");
            }

            // With jsonInfo, the statement goes through FolhaSqlProvider, which is given the text
            // and the CODEMP parameter.
            if(jsonInfo != null) {
                sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                        .setJsonInfo(jsonInfo)
                        .useAsSubSelect()
                        .setOracle(jdbc.isOracle())
                        .build();

                sqlProvider.setNamedParameter("CODEMP", empBen);
                sqlProvider.setSqlStatement(stringBuilder.toString());
                sql = sqlProvider.getNativeSql(jdbc);
                res = sql.executeQuery();
            }else{
                // Without jsonInfo, a plain NativeSql runs the same text and sqlProvider stays
                // null when the result object is built.
                sql = new NativeSql(jdbc);
                sql.appendSql(stringBuilder.toString());
                sql.setNamedParameter("CODEMP", empBen);
                res = sql.executeQuery();
            }

            JsonArray result = new JsonArray();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();

                resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
                resultJson.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
                // CODEMP is written as a number, while CODFUNC is written as a string.
                resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                // EMAIL is trimmed, and a NULL email becomes an empty string, so the property is
                // always a string.
                if(res.getString("EMAIL") != null) {
                    resultJson.addProperty("EMAIL", res.getString("EMAIL").trim());
                }else{
                    resultJson.addProperty("EMAIL", "");
                }
                resultJson.addProperty("IMAGEM", FileUtils.GetImage(res.getBlob("IMAGEM")));

                result.add(resultJson);
            }

            JsonObject funcionarios = new JsonObject();
            // The provider is passed together with the rows. It is null on the plain NativeSql
            // path.
            funcionarios = FolhaReturnObject.createSuccessReturnObject("USUARIOS", result, sqlProvider);

            return funcionarios;
        }catch (Exception e){
            // The failure is rethrown so the public loadUsus builds the error response. The
            // finally block still releases the statement and result set first.
            throw e;
        }finally {
            if(sql != null){
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if(res != null){
                res.close();
                res = null;
            }
        }
    }

    /**
     * Formats a date as two-digit day, two-digit month and four-digit year separated by slashes,
     * and returns an empty string for null. A new SimpleDateFormat is created on every call.
     */
    private String formatDate(Date data) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        if (data == null) {
            return "";
        }

        return sdf.format(data);
    }

    //DEPENDENTES
    public void getDependentes(ServiceContext ctx) throws Exception {
        // Lists the dependents of one employee that are linked to one benefit in TFPDFB, with
        // DTNASC formatted by formatDate. The rows go under returnFiltro together with the
        // provider's result data.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        FolhaSqlProvider sqlProvider = null;
        JsonObject dependente = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();

            // All three keys are read as numbers and are required by the WHERE clause.
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            BigDecimal codBen = JsonUtils.getBigDecimal(requestBody, "CODBEN");

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .build();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SELECT ");
            stringBuilder.append(" DPD.NOMEDEPEND AS NOMEDEPEND");
            stringBuilder.append(" ,DPD.CODFUNC AS CODFUNC");
            stringBuilder.append(" ,DPD.CODEMP AS CODEMP");
            stringBuilder.append(" ,DPD.SEQUENCIA AS SEQUENCIA");
            stringBuilder.append(" ,DPD.GRAUPARENTESCO");
            stringBuilder.append(" ,DPD.DTNASC");
            stringBuilder.append(" ,DPD.SEXO");
            stringBuilder.append(" FROM");
            stringBuilder.append(" TFPDFB DFB");
            // A dependent is identified by CODFUNC, CODEMP and SEQUENCIA together, so the join
            // matches on all three columns.
            stringBuilder.append(" JOIN TFPDPD  DPD ON DFB.CODFUNC = DPD.CODFUNC AND DFB.CODEMP = DPD.CODEMP AND DFB.SEQUENCIA = DPD.SEQUENCIA ");
            stringBuilder.append(" WHERE DFB.CODEMP = :CODEMP");
            stringBuilder.append(" AND DFB.CODFUNC = :CODFUNC");
            stringBuilder.append(" AND DFB.CODBEN = :CODBEN");

            sqlProvider.setNamedParameter("CODEMP", codEmp);
            sqlProvider.setNamedParameter("CODFUNC", codFunc);
            sqlProvider.setNamedParameter("CODBEN", codBen);
            sqlProvider.setSqlStatement(stringBuilder.toString());
            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                resultJson.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
                resultJson.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                resultJson.addProperty("NOMEDEPEND", AnalyticUtils.upperCaseFirsts(res.getString("NOMEDEPEND")));
                resultJson.addProperty("GRAUPARENTESCO", res.getBigDecimal("GRAUPARENTESCO"));
                // A NULL birth date becomes an empty string through formatDate.
                resultJson.addProperty("DTNASC", formatDate(res.getDate("DTNASC")));
                resultJson.addProperty("SEXO", res.getString("SEXO"));

                result.add(resultJson);
            }
            // The provider is passed in so the success object can carry its result data along with
            // the rows.
            dependente = FolhaReturnObject.createSuccessReturnObject("returnFiltro", result, sqlProvider);

        } catch (Exception e) {
            // The exception is turned into an error response and is not rethrown. This path does
            // not mark the context rollback-only.
            dependente = FolhaReturnObject.createExceptionReturnObject("#N\u00ef\u00bf\u00bdo foi poss\u00ef\u00bf\u00bdvel# carregar a lista de dependentes.", e);

        } finally {
            ctx.setJsonResponse((dependente));
            JapeSession.close(hnd);

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                res = null;
            }
        }
    }

    /**
     * Lists an employee's dependents that are not already in the client's deps array. The
     * exclusion list is built from each element's SEQUENCIA the same way loadUsus builds it from
     * CODFUNC; for example, [{SEQUENCIA: "1"}, {SEQUENCIA: "3"}] gives "1,3".
     */
    public void loadDeps(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject json = null;
        try {

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonArray deps = null;
            String depList = null;
            // codEmp and codFunc are lowercase keys here, unlike the uppercase keys that
            // getDependentes reads.
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String codFunc = JsonUtils.getString(requestBody, "codFunc");

            // If deps is absent or empty, depList stays null and no NOT IN clause is added.
            if(JsonUtils.getJsonElement(requestBody, "deps") != null){
                deps = JsonUtils.getJsonElement(requestBody, "deps").getAsJsonArray();
                if(deps.size() > 0){
                    depList = "";
                    for (int i = 0; i < deps.size(); i++) {
                        json =  deps.get(i).getAsJsonObject();
                        // only numeric sequences go into the SQL list
                        depList += new BigDecimal(json.get("SEQUENCIA").getAsString()).toPlainString();

                        if(i < deps.size()-1){
                            depList += ",";
                        }
                    }
                }
            }

            // jsonInfo may be null, and the private overload chooses between the provider path and
            // a plain NativeSql depending on that.
            json = loadDeps(jdbc, depList, codEmp, codFunc, requestBody.getAsJsonObject("jsonInfo"));
        }catch (Exception e){
            e.printStackTrace();
            json = FolhaReturnObject.createExceptionReturnObject("#Falha ao carregar# dependentes para sele\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        }finally {
            ctx.setJsonResponse((json));
            JapeSession.close(hnd);
        }
    }

    /**
     * Reads TFPDPD only, without TFPDFB, so it lists every dependent of the employee apart from
     * the listed sequences, whatever their benefit links are. The rows go under DEPENDENTES.
     */
    private JsonObject loadDeps(JdbcWrapper jdbc, String depList, String codEmp, String codFunc, JsonObject jsonInfo) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        NativeSql sql = null;
        FolhaSqlProvider sqlProvider = null;
        ResultSet res = null;

        try{

            stringBuilder.append("SELECT ");
            stringBuilder.append(" DPD.NOMEDEPEND AS NOMEDEPEND");
            stringBuilder.append(" ,DPD.CODFUNC AS CODFUNC");
            stringBuilder.append(" ,DPD.CODEMP AS CODEMP");
            stringBuilder.append(" ,DPD.SEQUENCIA AS SEQUENCIA");
            stringBuilder.append(" ,DPD.GRAUPARENTESCO");
            stringBuilder.append(" ,DPD.DTNASC");
            stringBuilder.append(" ,DPD.SEXO");
            stringBuilder.append(" FROM");
            stringBuilder.append(" TFPDPD DPD");
            stringBuilder.append(" WHERE DPD.CODEMP = :CODEMP ");
            stringBuilder.append(" AND DPD.CODFUNC = :CODFUNC ");

            // depList is inserted into the SQL text rather than bound, so it must be a
            // comma-separated list of plain numbers, as the public loadDeps builds it.
            if(depList != null) {
                stringBuilder.append(" AND DPD.SEQUENCIA NOT IN (" + depList+")");
            }

            // With jsonInfo, the provider runs the statement and receives both parameters.
            // Otherwise a plain NativeSql runs the same text, and sqlProvider stays null.
            if(jsonInfo != null) {
                sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                        .setJsonInfo(jsonInfo)
                        .useAsSubSelect()
                        .setOracle(jdbc.isOracle())
                        .build();

                sqlProvider.setNamedParameter("CODEMP", codEmp);
                sqlProvider.setNamedParameter("CODFUNC", codFunc);
                sqlProvider.setSqlStatement(stringBuilder.toString());
                sql = sqlProvider.getNativeSql(jdbc);
                res = sql.executeQuery();
            }else{
                sql = new NativeSql(jdbc);
                sql.appendSql(stringBuilder.toString());
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);
                res = sql.executeQuery();
            }

            JsonArray result = new JsonArray();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();

                // CODFUNC and CODEMP are selected but not copied to the output. Each row carries
                // SEQUENCIA, name, GRAUPARENTESCO, formatted DTNASC and SEXO.
                resultJson.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
                resultJson.addProperty("NOMEDEPEND", AnalyticUtils.upperCaseFirsts(res.getString("NOMEDEPEND")));
                resultJson.addProperty("GRAUPARENTESCO", res.getBigDecimal("GRAUPARENTESCO"));
                resultJson.addProperty("DTNASC", formatDate(res.getDate("DTNASC")));
                resultJson.addProperty("SEXO", res.getString("SEXO"));

                result.add(resultJson);
            }

            JsonObject dependentes = new JsonObject();
            dependentes = FolhaReturnObject.createSuccessReturnObject("DEPENDENTES", result, sqlProvider);

            return dependentes;
        }catch (Exception e){
            // The failure is rethrown for the public loadDeps to report, after finally has
            // released the statement and result set.
            throw e;
        }finally {
            if(sql != null){
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if(res != null){
                res.close();
                res = null;
            }
        }
    }

    /**
     * Inserts one TFPDFB row per selected dependent. Every row shares codBen, codEmp and codFunc
     * from the request, and only SEQUENCIA varies.
     */
    public void addDeps(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray depsSel = JsonUtils.getJsonArray(requestBody, "depsSel");
            String codBen = JsonUtils.getString(requestBody, "codBen");
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String codFunc = JsonUtils.getString(requestBody, "codFunc");
            sql = new NativeSql(jdbc);
            // Statement reuse lets the single INSERT text be executed once per selected dependent.
            sql.setReuseStatements(true);
            sql.appendSql("INSERT INTO TFPDFB (CODBEN, CODFUNC, CODEMP, SEQUENCIA )");
            sql.appendSql(" VALUES(:CODBEN, :CODFUNC, :CODEMP, :SEQUENCIA)");

            for(JsonElement je : depsSel){
                JsonObject seq = je.getAsJsonObject();
                // Parameters are cleared at the start of each pass, and all four are bound again
                // before the insert.
                sql.cleanParameters();
                String sequencia = JsonUtils.getString(seq, "SEQUENCIA");

                sql.setNamedParameter("CODBEN",codBen);
                sql.setNamedParameter("CODFUNC",codFunc);
                sql.setNamedParameter("CODEMP",codEmp);
                sql.setNamedParameter("SEQUENCIA",sequencia);
                sql.executeUpdate();
            }
        } catch (Exception e) {
            // A failure at any element stops the loop. The rows inserted before it were already
            // executed, and rollback depends on the inherited context.
            ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("#Erro# ao incluir dependente.", e));
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                res = null;
            }
        }
    }

    /**
     * Removes several dependents' TFPDFB links with one DELETE. For two dependents the text
     * becomes: DELETE FROM TFPDFB WHERE ( CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND CODBEN =
     * :CODBEN AND SEQUENCIA = :SEQUENCIA_0 ) OR ( ... SEQUENCIA = :SEQUENCIA_1 ).
     */
    public void confirmaExclusaoDependente(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            int count = 0;



            JsonObject requestBody = ctx.getJsonRequestBody();

            // Only SEQUENCIA is read from each element of deps. Employee, company and benefit come
            // from the top level of the request.
            JsonArray deps = JsonUtils.getJsonArray(requestBody, "deps");
            String codBen = JsonUtils.getString(requestBody, "codBen");
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String codFunc = JsonUtils.getString(requestBody, "codFunc");

            sql = new NativeSql(jdbc);
            sql.appendSql("DELETE FROM TFPDFB WHERE");
            // The three shared parameters are bound once before the loop, and every group reuses
            // them.
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODBEN", codBen);


            for (JsonElement je : deps) {
                JsonObject dep = je.getAsJsonObject();
                String seq = JsonUtils.getString(dep, "SEQUENCIA");

                // one numbered parameter per dependent
                sql.appendSql(" ( ");
                sql.appendSql("CODFUNC = :CODFUNC");
                sql.appendSql(" AND CODEMP = :CODEMP");
                sql.appendSql(" AND CODBEN = :CODBEN");
                sql.appendSql(" AND SEQUENCIA = :SEQUENCIA_" + count);
                sql.appendSql(" ) ");
                sql.setNamedParameter("SEQUENCIA_" + count, seq);

                // OR is appended after every group except the last, so the groups are joined
                // without a trailing OR.
                if(count != deps.size()-1){
                    sql.appendSql(" OR ");
                }

                count++;

            }

            // One executeUpdate runs the combined DELETE for all listed sequences.
            sql.executeUpdate();

        } catch (Exception e) {
            ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("#Erro# ao excluir dependente.", e));
        } finally {
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                res = null;
            }
        }
    }

    /**
     * Gives tryCompile a minimal formula object to hand to PayrollFormulaManager.testFormula. It
     * wraps raw source text with a fixed id, is not volatile and has no alteration timestamp.
     */
    private static class TestFormula implements IFormulaProvider.Formula {
        /**
         * Holds the formula source exactly as tryCompile passes it, after the entity and space
         * replacements made there.
         */
        private String text;

        public TestFormula(String text) {
            this.text = text;
        }

        /**
         * Every test formula reports the same id "0".
         */
        @Override
        public String getId() {
            return "0";
        }

        public String getSourceText() {
            return this.text;
        }

        public boolean isVolatile() {
            return false;
        }

        public Timestamp getDtAlter() {
            return null;
        }
    }

    /**
     * Rewrites a formula compiler error message for display. The replacements run in sequence, so
     * each one sees the output of the one before and their order matters.
     */
    private String trataSaidaFormula(String errorMessage){
        String fixed = errorMessage;
        // Removes this marker text from the message wherever it appears.
        fixed = fixed.replace("testeformula@0", "");
        // Replaces the phrase with a fixed label.
        fixed = fixed.replace("startup failed", "(Erro de Inicializa\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo)");
        // replaceFirst removes only the first colon in the message. Later colons are left for the
        // pattern on the next step.
        fixed = fixed.replaceFirst(":", "");
        // Collapses a colon, an optional carriage return, a line break, a name ending in .groovy,
        // a colon, a line number and a colon into a single line break. For example,
        // ":\nScript1.groovy: 3: " becomes "\n".
        fixed = fixed.replaceAll("(:(\r*)\n([A-z0-9])*.groovy:(\\s*)[0-9]*:(\\s*))", "\n");
        // Translates two English words that can appear in the compiler text.
        fixed = fixed.replace("expecting", "expectativa");
        fixed = fixed.replace("found", "encontrado");
        fixed = fixed.replaceAll("\\s@\\s((([A-z0-9]*\\s*)*),|.)*", ""); //removendo trecho do painel e valor @ ultima letra do código da linha
        // Removes a trailing count such as "\n1 error" together with the line breaks before it.
        // The pattern matches a single digit before " error".
        fixed = fixed.replaceAll("(((\r*)(\n*))*([0-9]\\serror))", "");
        fixed = fixed.replace("\\. at.*", "");
        return fixed;
    }

    /**
     * Tests FORMULA and, when present, INDICE from the request's formula object. A compile failure
     * of either one is returned as a FormulaValor or FormulaIndice message inside a success
     * response, so an empty resultado means both texts compiled.
     */
    public void tryCompile(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        // The formula manager is obtained through getInstance before the session is opened, and
        // the same instance tests both texts.
        PayrollFormulaManager pfm = PayrollFormulaManager.getInstance();
        JsonObject resultado = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            // The request must contain a formula object. If it is missing, the call fails here and
            // the outer catch answers.
            JsonObject formula = requestBody.get("formula").getAsJsonObject();

            // The check comes after formula has been read. On denial, the return still runs the
            // finally block, which sends the no-access response and closes the session.
            if (!PermissoesHelper.hasPermission(requestBody, "CRUD")) {
                resultado = PermissoesHelper.noAccessResponse();
                return;
            }

            // A missing FORMULA key is an error that is registered and thrown. A FORMULA present
            // as JSON null skips the value test but still lets INDICE be tested.
            if (formula.get("FORMULA") == null) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00362",
                        new IllegalArgumentException("F\u00ef\u00bf\u00bdrmula est\u00ef\u00bf\u00bd Vazia!"));
            }

            if (!formula.get("FORMULA").isJsonNull()) {
                String fValor = formula.get("FORMULA").getAsString();

                // Turns &gt; and &lt; (lower- and uppercase) back into > and <, and replaces
                // character code 160 with a plain space, before compiling.
                fValor = fValor.replaceAll("&gt;", ">")
                        .replaceAll("&GT;", ">")
                        .replaceAll("&lt;", "<")
                        .replaceAll("&LT;", "<")
                        .replace((char) 160,
                                ' ');

                // Text that is empty after removing line breaks and trimming is not compiled. For
                // example, "\n  \n" is skipped and gets no message.
                if (!fValor.replace("\n", "").trim().equals("")) {
                    TestFormula formulaValor = new TestFormula(fValor);
                    // The inner catch turns a compile failure into a field of the result, so the
                    // request as a whole still succeeds.
                    try {
                        pfm.testFormula(formulaValor);
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultado.addProperty("FormulaValor", trataSaidaFormula(e.getMessage()));
                    }
                }
            }
            // INDICE is optional. It is tested only when it is present and not JSON null, with the
            // same cleanup and blank check as FORMULA.
            if (formula.get("INDICE") != null && !formula.get("INDICE").isJsonNull()) {
                String iValor = formula.get("INDICE").getAsString();

                iValor = iValor.replaceAll("&gt;", ">")
                        .replaceAll("&GT;", ">")
                        .replaceAll("&lt;", "<")
                        .replaceAll("&LT;", "<")
                        .replace((char) 160,
                                ' ');

                // Whitespace-only index text is skipped, so no FormulaIndice message appears for
                // it.
                if (!iValor.replace("\n", "").trim().equals("")) {
                    TestFormula formulaIndice = new TestFormula(iValor);
                    try {
                        pfm.testFormula(formulaIndice);
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultado.addProperty("FormulaIndice", trataSaidaFormula(e.getMessage()));
                    }
                }
            }

            // Wraps the collected messages, zero, one or two of them, under resultado.
            resultado = FolhaReturnObject.createSuccessReturnObject("resultado", resultado);
        } catch (Exception e) {
            // Failures outside compilation, such as a missing formula object or a missing FORMULA
            // key, use the exception's own message as the response text.
            resultado = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            e.printStackTrace();
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            // Sent in every case, whether the content is success, no access or error, and the
            // JapeSession is closed after it.
            ctx.setJsonResponse(resultado);
            JapeSession.close(hnd);
        }
    }

}
