package br.com.meldaria.pes.model.services;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import javax.ejb.SessionBean;

public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

    /**
     * Builds the "regras" response for one employee (codFunc, codEmp) in three blocks: union
     * ("sindicato"), calculation rules ("calculo") and fiscal regime ("regfiscal"). A failure in
     * any query discards every block and returns only the error object.
     */
    public void getRegras(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject regras = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            String codFunc = JsonUtils.getString(requestBody, "codFunc");
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");

            JsonObject result = new JsonObject();

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT ");
            sql.appendSql("SIN.CODSIND, ");
            sql.appendSql("SIN.NOMESIND, ");
            sql.appendSql(
                    "(CASE WHEN SIN.TIPHORANOTURNA = 'U' THEN 'Urbano' WHEN SIN.TIPHORANOTURNA = 'L' THEN 'Rural (Lavoura)' WHEN SIN.TIPHORANOTURNA = 'P' THEN 'Rural (Pecuaria)' END ) AS TIPHORANOTURNA ");
            sql.appendSql("FROM TFPFUN FUN ");
            sql.appendSql("INNER JOIN TFPSIN SIN ON FUN.CODSIND = SIN.CODSIND ");
            sql.appendSql("WHERE FUN.CODFUNC = :CODFUNC AND FUN.CODEMP = :CODEMP");

            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            // REFERENCIA is bound here although this first query does not use it. The resource
            // query run later reads the parameters already bound on this NativeSql, because it
            // sets none of its own.
            sql.setNamedParameter("REFERENCIA", dataRef);

            res = sql.executeQuery();

            // JsonObject.add replaces an existing key. If the join returns several union rows,
            // only the last one stays under "sindicato". If it returns no rows, the key is left
            // out.
            while (res.next()) {

                JsonObject resultJson = new JsonObject();

                resultJson.addProperty("codsind", res.getString("CODSIND"));
                resultJson.addProperty("nomesind", res.getString("NOMESIND"));
                resultJson.addProperty("tiphoranoturna", res.getString("TIPHORANOTURNA"));

                result.add("sindicato", resultJson);
            }

            res.close();
            // Only the SQL text is cleared here. The same NativeSql and its bound parameters are
            // reused by the next two queries.
            sql.resetSqlBuf();

            sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queAbaRegraCalcFunc.sql"));

            // Rewrites the macros in the loaded SQL for the current database dialect before it
            // runs. The order matters: appending the resource text after this step would leave
            // those macros untranslated.
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());

            res = sql.executeQuery();
            JsonObject resultJson = new JsonObject();

            // Only the first row is read. Any further rows from the rule query are ignored.
            if (res.next()) {

                if (res.getString("DESCRICAO") != null && !res.getString("DESCRICAO").isEmpty()) {
                    resultJson.addProperty("DESCRICAO", res.getString("DESCRICAO"));
                }
                if (res.getString("RESPONSAVEL") != null && !res.getString("RESPONSAVEL").isEmpty()) {
                    resultJson.addProperty("RESPONSAVEL", res.getString("RESPONSAVEL"));
                }

                // From here on each flag column is compared with equals() on the column value
                // itself. A NULL in any of them throws, and the whole call then returns the error
                // object. A value outside the listed codes is simply skipped, and its key does not
                // appear in the JSON.
                if (res.getString("TIPMES").equals("C")) {
                    resultJson.addProperty("tipmes", "Comercial (30 dias)");
                } else if (res.getString("TIPMES").equals("R")) {
                    resultJson.addProperty("tipmes", "Real (30, 31 e 28)");
                }

                resultJson.addProperty("arredsalliq", res.getString("ARREDSALLIQ"));
                resultJson.addProperty("centvalores", res.getString("CENTVALORES"));

                if (res.getString("TIPARRED").equals("M")) {
                    resultJson.addProperty("tiparred", "Para Maior");
                } else if (res.getString("TIPARRED").equals("A")) {
                    resultJson.addProperty("tiparred", "Para Menor");
                }

                if (res.getString("ABATEFERDIVD").equals("N")) {
                    resultJson.addProperty("ABATEFERDIVD", "Não abate período de férias do dividendo");
                } else if (res.getString("ABATEFERDIVD").equals("S")) {
                    resultJson.addProperty("ABATEFERDIVD", "Abate período de férias do dividendo");
                }

                if (res.getString("ABATEFERDIVS").equals("N")) {
                    resultJson.addProperty("ABATEFERDIVS", "Não abate período de férias do divisor");
                } else if (res.getString("ABATEFERDIVS").equals("S")) {
                    resultJson.addProperty("ABATEFERDIVS", "Abate período de férias do divisor");
                }

                // QTDULTMESPERFER is sent only when the vacation period is "U". For "P" the month
                // count is left out.
                if (res.getString("PERFER").equals("U")) {
                    resultJson.addProperty("PERFER", "Últimos meses");
                    resultJson.addProperty("QTDULTMESPERFER", res.getString("QTDULTMESPERFER"));
                } else if (res.getString("PERFER").equals("P")) {
                    resultJson.addProperty("PERFER", "Aquisitivo");
                }

                // Unlike the neighbouring flags, any value other than "S" counts as "does not
                // consider", including values that are not "N".
                if (res.getString("DOISPERFER").equals("S")) {
                    resultJson.addProperty("DOISPERFER", "Considera Maior Média ");
                } else {
                    resultJson.addProperty("DOISPERFER", "Não considera Maior Média ");
                }

                if (res.getString("TIPODIVDFER").equals("P")) {
                    resultJson.addProperty("TIPODIVDFERDESCR", "período");
                    resultJson.addProperty("TIPODIVDFER", res.getString("TIPODIVDFER"));

                } else if (res.getString("TIPODIVDFER").equals("V")) {
                    resultJson.addProperty("TIPODIVDFERDESCR", "apenas meses com valor");
                    resultJson.addProperty("TIPODIVDFER", res.getString("TIPODIVDFER"));
                } else if (res.getString("TIPODIVDFER").equals("M")) {
                    resultJson.addProperty("TIPODIVDFERDESCR", "meses com maior com valor");
                    resultJson.addProperty("TIPODIVDFER", res.getString("TIPODIVDFER"));
                }

                resultJson.addProperty("MAIORVALQTDFER", res.getString("MAIORVALQTDFER"));

                if (res.getString("TIPODIVSFER").equals("P")) {
                    resultJson.addProperty("TIPODIVSFER", res.getString("TIPODIVSFER"));
                    resultJson.addProperty("TIPODIVSFERDESCR", "período");
                } else if (res.getString("TIPODIVSFER").equals("D")) {
                    resultJson.addProperty("TIPODIVSFER", res.getString("TIPODIVSFER"));
                    resultJson.addProperty("TIPODIVSFERDESCR", "número de meses do dividendo");
                }

                if (res.getString("PER13S").equals("D")) {
                    resultJson.addProperty("PER13S", res.getString("PER13S"));
                    resultJson.addProperty("PER13SDESCR", "Exercício atual");
                } else if (res.getString("PER13S").equals("U")) {
                    resultJson.addProperty("PER13S", res.getString("PER13S").equals("U"));
                    resultJson.addProperty("PER13SDESCR", "Últimos meses");
                }

                if (res.getString("TIPODIVD13S").equals("P")) {
                    resultJson.addProperty("TIPODIVD13S", res.getString("TIPODIVD13S"));
                    resultJson.addProperty("TIPODIVD13SDESCR", "período");
                } else if (res.getString("TIPODIVD13S").equals("V")) {
                    resultJson.addProperty("TIPODIVD13S", res.getString("TIPODIVD13S"));
                    resultJson.addProperty("TIPODIVD13SDESCR", "apenas meses com valor");
                } else if (res.getString("TIPODIVD13S").equals("M")) {
                    resultJson.addProperty("TIPODIVD13S", res.getString("TIPODIVD13S"));
                    resultJson.addProperty("TIPODIVD13SDESCR", " meses com maior valor");
                }

                resultJson.addProperty("MAIORVALQTD13S", res.getString("MAIORVALQTD13S"));

                if (res.getString("TIPODIVS13S").equals("P")) {
                    resultJson.addProperty("TIPODIVS13S", res.getString("TIPODIVS13S"));
                    resultJson.addProperty("TIPODIVS13SDESCR", "período");
                } else if (res.getString("TIPODIVS13S").equals("D")) {
                    resultJson.addProperty("TIPODIVS13S", res.getString("TIPODIVS13S"));
                    resultJson.addProperty("TIPODIVS13SDESCR", " número de meses do dividendo");

                }

                if (res.getString("PERRESC").equals("D")) {
                    resultJson.addProperty("PERRESC", res.getString("PERRESC"));
                    resultJson.addProperty("PERRESCDESCR", "duodecimal");
                } else if (res.getString("PERRESC").equals("U")) {
                    resultJson.addProperty("PERRESC", res.getString("PERRESC"));
                    resultJson.addProperty("PERRESCDESCR", "Últimos meses");
                }

                resultJson.addProperty("QTDULTMESPERRESC", res.getString("QTDULTMESPERRESC"));

                if (res.getString("DOISPERRESC").equals("N")) {
                    resultJson.addProperty("DOISPERRESC",
                            "Não considera maior média entre dois períodos da Rescisão");
                } else if (res.getString("DOISPERRESC").equals("S")) {
                    resultJson.addProperty("DOISPERRESC",
                            "Considera maior média entre dois períodos da Rescisão");
                }

                if (res.getString("TIPODIVDRESC").equals("P")) {
                    resultJson.addProperty("TIPODIVDRESC", res.getString("TIPODIVDRESC"));
                    resultJson.addProperty("TIPODIVDRESCDESCR", "período");
                } else if (res.getString("TIPODIVDRESC").equals("V")) {
                    resultJson.addProperty("TIPODIVDRESC", res.getString("TIPODIVDRESC"));
                    resultJson.addProperty("TIPODIVDRESCDESCR", "apenas meses com valor");

                } else if (res.getString("TIPODIVDRESC").equals("M")) {
                    resultJson.addProperty("TIPODIVDRESC", res.getString("TIPODIVDRESC"));
                    resultJson.addProperty("TIPODIVDRESCDESCR", " meses com maior valor");
                }

                if (res.getString("TIPODIVSRESC").equals("P")) {
                    resultJson.addProperty("TIPODIVSRESC", res.getString("TIPODIVSRESC"));
                    resultJson.addProperty("TIPODIVSRESCDESCR", "período");
                } else if (res.getString("TIPODIVSRESC").equals("D")) {
                    resultJson.addProperty("TIPODIVSRESC", res.getString("TIPODIVSRESC"));
                    resultJson.addProperty("TIPODIVSRESCDESCR", "número de meses do dividendo");

                }

                resultJson.addProperty("MAIORVALQTDRESC", res.getString("MAIORVALQTDRESC"));

                // If the rule query returns no row, "calculo" is absent from the response rather
                // than empty.
                result.add("calculo", resultJson);
            }

            res.close();
            sql.resetSqlBuf();

            // This query sets no parameters. It relies on CODFUNC and CODEMP still being bound
            // from the start of the method.
            sql.appendSql("SELECT ");
            sql.appendSql("FIS.TAXAGRPS, ");
            sql.appendSql("FIS.PERCINSS, ");
            sql.appendSql("FIS.TAXASEG, ");
            sql.appendSql("FIS.PERPAGTOFGTS, ");
            sql.appendSql("FIS.PERFGTSMENOR, ");
            sql.appendSql("FIS.PERFGTSCVA, ");
            sql.appendSql("FIS.PERCISEFIL, ");
            sql.appendSql("FIS.FATORFAP ");
            sql.appendSql("FROM TFPFUN FUN ");
            sql.appendSql("INNER JOIN TFPEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
            sql.appendSql("INNER JOIN TFPFIS FIS ON FIS.CODREGFIS = EMP.CODREGFIS ");
            sql.appendSql("WHERE FUN.CODFUNC = :CODFUNC AND FUN.CODEMP = :CODEMP");

            res = sql.executeQuery();

            while (res.next()) {

                resultJson = new JsonObject();

                resultJson.addProperty("ttinss", res.getString("TAXAGRPS"));
                resultJson.addProperty("pinss", res.getString("PERCINSS"));
                resultJson.addProperty("ptseguro", res.getString("TAXASEG"));
                resultJson.addProperty("pfgts", res.getString("PERPAGTOFGTS"));
                resultJson.addProperty("pfgtsmenor", res.getString("PERFGTSMENOR"));
                resultJson.addProperty("pfgtsCVA", res.getString("PERFGTSCVA"));
                resultJson.addProperty("pifilantropia", res.getString("PERCISEFIL"));
                resultJson.addProperty("fap", res.getString("FATORFAP"));

                // As with "sindicato", only the last fiscal regime row is kept.
                result.add("regfiscal", resultJson);
            }

            regras = FolhaReturnObject.createSuccessReturnObject("regras", result);

        } catch (Exception e) {

            // The catch returns early, but the finally block still runs and sends this error
            // object as the response.
            regras = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as regras.", e);

            // Marks the container transaction for rollback so that nothing from this call is
            // committed. When there is no session context, this step is skipped.
            if (context != null) {
                context.setRollbackOnly();
            }

            return;
        }

        finally {
            // The response is set before resources are released. Whatever value regras holds at
            // this point, success or error, is what the client receives.
            ctx.setJsonResponse(regras);
            if (res != null) {
                res.close();
                res = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;

            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Receives the payslip events in the proventos, descontos and demonstrativos arrays. Returns
     * those whose code is a component of the base codBase, with values summed per code.
     */
    public void getEventosQueCompoeBase(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject eventosCompoe = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            String codBase = JsonUtils.getString(requestBody, "codBase");

            HashMap<String, JsonObject> eventos = new HashMap<>();

            // All three arrays must be present. getAsJsonArray returns null for a missing key, and
            // calling iterator() on that throws, so the call returns the error object.
            Iterator<JsonElement> proventos = requestBody.getAsJsonArray("proventos").iterator();
            Iterator<JsonElement> descontos = requestBody.getAsJsonArray("descontos").iterator();
            Iterator<JsonElement> demonstrativos = requestBody.getAsJsonArray("demonstrativos").iterator();

            // Event codes go into the IN list as numbers only
            StringBuilder stringBuilder = new StringBuilder();
            // This single flag is shared by all three loops. Only the very first code of the
            // combined input is written without a leading comma, so the list stays one
            // comma-separated sequence across the arrays.
            boolean first = true;

            while (proventos.hasNext()) {
                JsonObject provento = (JsonObject) proventos.next();
                if (first) {
                    first = false;
                    stringBuilder.append(provento.get("CODIGO").getAsBigDecimal().toPlainString());
                } else {
                    stringBuilder.append(",");
                    stringBuilder.append(provento.get("CODIGO").getAsBigDecimal().toPlainString());
                }
                // Events are merged by the code's string form. When a code repeats, its VALOR is
                // added into the first object seen. For example, code 10 with 100.00 and then
                // 50.00 is kept once with VALOR 150.00. The later object is dropped, so its DESC
                // and TIPOEVE are lost. A repeated code still appears again in the IN list.
                if (eventos.get(provento.get("CODIGO").getAsString()) != null) {
                    JsonObject aux = eventos.get(provento.get("CODIGO").getAsString());
                    aux.addProperty("VALOR",
                            JsonUtils.getBigDecimal(aux, "VALOR").add(provento.get("VALOR").getAsBigDecimal()));
                } else {
                    // The request's own JsonObject is stored, not a copy. Later additions to VALOR
                    // change that request element.
                    eventos.put(provento.get("CODIGO").getAsString(), provento);
                }
            }

            // The descontos share the same map and list as the proventos. A code that appears as
            // both a provento and a desconto is summed into one entry.
            while (descontos.hasNext()) {
                JsonObject desconto = (JsonObject) descontos.next();
                if (first) {
                    first = false;
                    stringBuilder.append(desconto.get("CODIGO").getAsBigDecimal().toPlainString());
                } else {
                    stringBuilder.append(",");
                    stringBuilder.append(desconto.get("CODIGO").getAsBigDecimal().toPlainString());
                }
                if (eventos.get(desconto.get("CODIGO").getAsString()) != null) {
                    JsonObject aux = eventos.get(desconto.get("CODIGO").getAsString());
                    aux.addProperty("VALOR",
                            JsonUtils.getBigDecimal(aux, "VALOR").add(desconto.get("VALOR").getAsBigDecimal()));
                } else {
                    eventos.put(desconto.get("CODIGO").getAsString(), desconto);
                }
            }

            while (demonstrativos.hasNext()) {
                JsonObject demonstrativo = (JsonObject) demonstrativos.next();
                if (first) {
                    first = false;
                    stringBuilder.append(demonstrativo.get("CODIGO").getAsBigDecimal().toPlainString());
                } else {
                    stringBuilder.append(",");
                    stringBuilder.append(demonstrativo.get("CODIGO").getAsBigDecimal().toPlainString());
                }
                if (eventos.get(demonstrativo.get("CODIGO").getAsString()) != null) {
                    JsonObject aux = eventos.get(demonstrativo.get("CODIGO").getAsString());
                    aux.addProperty("VALOR",
                            JsonUtils.getBigDecimal(aux, "VALOR").add(demonstrativo.get("VALOR").getAsBigDecimal()));
                } else {
                    eventos.put(demonstrativo.get("CODIGO").getAsString(), demonstrativo);
                }
            }

            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc);

            sql.appendSql(
                    "SELECT EVE.CODEVENTO FROM TFPEBA EBA INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = EBA.CODEVENTOCOMP ");
            sql.appendSql(" WHERE EBA.CODEVENTOACUM = :CODEVENTOACUM AND EVE.CODEVENTO IN (");
            // Each code in the list is a BigDecimal printed with toPlainString. This keeps the
            // list in plain numeric form without exponent notation.
            sql.appendSql(stringBuilder.toString());
            sql.appendSql(")");
            sql.setNamedParameter("CODEVENTOACUM", codBase);

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();

                // The map lookup uses the column value as text. It matches only when that text
                // equals the code's string form in the request. For example, "10" and "10.0" are
                // different keys.
                JsonObject evento = eventos.get(res.getString("CODEVENTO"));
                // Values are copied as strings, so the summed VALOR goes back as text. Only events
                // that belong to the base reach the result. Their order follows the query rows,
                // not the request.
                resultJson.addProperty("CODIGO", JsonUtils.getString(evento, "CODIGO"));
                resultJson.addProperty("VALOR", JsonUtils.getString(evento, "VALOR"));
                resultJson.addProperty("DESC", JsonUtils.getString(evento, "DESC"));
                resultJson.addProperty("TIPOEVE", JsonUtils.getString(evento, "TIPOEVE"));

                result.add(resultJson);
            }

            eventosCompoe = FolhaReturnObject.createSuccessReturnObject("eventosCompoe", result);

        } catch (Exception e) {

            eventosCompoe = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os eventos.", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            return;
        }

        finally {
            ctx.setJsonResponse(eventosCompoe);

            if (res != null) {
                res.close();
                res = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;

            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Stores the dismiss flag on one warning in LOGFOLHA, recording who made the change and when.
     * It then returns the employee's payroll status, recomputed after that change.
     */
    public void changeDismissAviso(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        JsonObject obj = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            String codFunc = JsonUtils.getString(requestBody, "codFunc");
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
            String codErro = JsonUtils.getString(requestBody, "codErro");
            String tipErro = JsonUtils.getString(requestBody, "tipErro");
            String dismiss = JsonUtils.getString(requestBody, "dismiss");
            String teste = JsonUtils.getString(requestBody, "tabelateste");

            sql = new NativeSql(jdbc);

            // The row is chosen by company, employee, payroll type, reference date, error code and
            // error type together. If no row matches, nothing changes, and the status is still
            // computed and returned.
            sql.appendSql("UPDATE LOGFOLHA SET DISMISS=:DISMISS, CODUSUDISMISS=:USU, DTHR=:DTHR WHERE ");
            sql.appendSql(
                    "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA AND REFERENCIA=:REFERENCIA AND ");
            sql.appendSql("CODERRO=:CODERRO AND TIPERRO=:TIPERRO");

            sql.setNamedParameter("DTHR", TimeUtils.getNow());
            // The user recorded is the one authenticated for this request, not a value from the
            // body.
            sql.setNamedParameter("USU", AuthenticationInfo.getCurrent().getUserID());
            sql.setNamedParameter("DISMISS", dismiss);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("CODERRO", codErro);
            sql.setNamedParameter("TIPERRO", tipErro);

            sql.executeUpdate();

            // This runs after the update on the same JdbcWrapper, so the status it reads already
            // reflects the new dismiss value. Calling it before executeUpdate would return the old
            // state.
            BigDecimal status = verificaStatusFuncionario(codFunc, codEmp, tipFolha, dataRef, jdbc, dwfFacade, teste);

            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("status", status);

            obj = FolhaReturnObject.createSuccessReturnObject("resultado", jsonObject);

        } catch (Exception e) {

            // The update is undone through setRollbackOnly below, so a failed status lookup also
            // leaves the dismiss flag unchanged.
            obj = FolhaReturnObject.createExceptionReturnObject("Não foi possível arquivar os avisos.", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            return;
        }

        finally {
            ctx.setJsonResponse(obj);

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }


}
