/*
 * Server-side actions that each take a ServiceContext, read its JSON request body, run queries
 * over one JDBC session and write a JSON response back to the same context. Each public method
 * follows one frame: open a JapeSession, take the JdbcWrapper from the DWF entity facade, open the
 * payroll session on it, do the work, then in finally set the response, close both sessions and
 * release statements and result sets. The actions cover reading and writing time-clock
 * configuration rows (ConfiguracoesPonto and table TFPPONCONFIG), company, department and employee
 * lookups whose JSON shapes feed one another, a fixed-width AFDT or ACJEF report built as one
 * string, and filling and clearing TFPPES with one row per employee and day. gerarEspelho calls
 * the private getCH once per row it writes, and getCH opens its own nested sessions. On failure,
 * all public methods except gerarRelatorioFiscal mark the transaction for rollback and send an
 * error object from FolhaReturnObject.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.ponto.ConfiguracoesPonto;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.ejb.SessionBean;

/**
 * Declared as an EJB SessionBean that keeps no per-request data in fields: every method works on
 * its own locals, so the actions share data only through the tables they read and write. The
 * `context` checked in every catch block is not declared here and comes from BaseSPBean; when it
 * is null, the rollback request is skipped and only the error object is sent.
 */
public class GerenciadorPontoSPBean extends BaseSPBean implements SessionBean {
    private static final long serialVersionUID = 1L;

    /**
     * Returns every configuration loaded by ConfiguracoesPonto.findAll as an array under the key
     * "configuracoes". Each element carries chave, descricao and the stored json as a nested JSON
     * element rather than as text, so the client can read its properties directly.
     */
    public void getListaConfiguracoes(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonArray result = new JsonArray();
        JsonObject finalResult = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            List<ConfiguracoesPonto> listCP = new ArrayList<>();
            // The empty list created above is replaced by the one findAll returns; an empty table
            // gives an empty array and still a success response.
            listCP = ConfiguracoesPonto.findAll(jdbc);

            // The loop keeps the order findAll returns; no sorting is applied here, unlike the
            // search action below, which orders by CHAVE.
            for (ConfiguracoesPonto cp : listCP) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("chave", cp.getChave());
                resultJson.addProperty("descricao", cp.getDescricao());
                resultJson.add("json", cp.getJson());
                result.add(resultJson);
            }

            finalResult = FolhaReturnObject.createSuccessReturnObject("configuracoes", result);
        } catch (Exception e) {
            // Any exception, whether from opening the session or from findAll, lands here. The
            // return inside catch still runs the finally block, and that block is what puts this
            // error object into the context.
            finalResult = FolhaReturnObject
                    .createExceptionReturnObject("#Não foi possível# carregar a lista de.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            // The response is set first in finally, so it reaches the context on both the success
            // path and the error path, even if closing the sessions afterwards throws.
            ctx.setJsonResponse(finalResult);
            JdbcWrapper.closeSession(jdbc);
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
     * Searches TFPPONCONFIG for rows whose DESCRICAO or CHAVE contains the request's "pesquisa"
     * text, ordered by CHAVE, and returns them under "parametros". Unlike getListaConfiguracoes it
     * reads the table with SQL and parses the JSON column text itself, giving each element the
     * same chave, descricao and json shape.
     */
    public void getParametrosDaPesquisaConf(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonArray result = new JsonArray();
        JsonObject resultJson;
        JsonObject finalResult = new JsonObject();
        String config;
        JsonObject json;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            String pesquisa = JsonUtils.getString(requestBody, "pesquisa");

            // When pesquisa is null the query is skipped, and the response is a success object
            // holding an empty array, not an error.
            if (pesquisa != null) {
                sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT CHAVE, DESCRICAO, JSON FROM TFPPONCONFIG "
                        + "WHERE (DESCRICAO LIKE :PESQUISA OR CHAVE LIKE :PESQUISA) ORDER BY CHAVE");
                // The search text is wrapped in % on both sides, so "abc" is bound as "%abc%" and
                // matches anywhere in either column. The same named parameter feeds both LIKE
                // conditions, so one binding serves the whole OR.
                sql.setNamedParameter("PESQUISA", "%" + pesquisa + "%");
                res = sql.executeQuery();
                while (res.next()) {
                    resultJson = new JsonObject();
                    resultJson.addProperty("chave", res.getString("CHAVE"));
                    resultJson.addProperty("descricao", res.getString("DESCRICAO"));
                    config = res.getString("JSON");
                    // The JSON column holds text, and it is turned back into an object so that the
                    // client receives nested JSON, matching the shape getListaConfiguracoes
                    // produces from the entity.
                    json = JsonUtils.convertStringToJsonObject(config);
                    resultJson.add("json", json);
                    result.add(resultJson);
                }
            }

            // The result array is wrapped whether or not the search ran, so the client always
            // finds the "parametros" key on success.
            finalResult = FolhaReturnObject.createSuccessReturnObject("parametros", result);
        } catch (Exception e) {
            finalResult = FolhaReturnObject.createExceptionReturnObject(
                    "#Não foi possível# carregar a lista de parâmetros de configuração do ponto.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(finalResult);
            JdbcWrapper.closeSession(jdbc);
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
     * Builds one ConfiguracoesPonto from infoParametro's chave and descricao plus a JSON object
     * assembled from the request's jsonList key/value pairs, then passes it to saveOrUpdate. The
     * stored JSON is rebuilt whole from jsonList on each call, so a property left out of the list
     * is not carried over from an earlier save.
     */
    public void saveInfoParameter(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject finalResult = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            // infoParametro supplies the row key and description, while the properties come from
            // the sibling array jsonList at the top level of the body, not from inside
            // infoParametro.
            JsonObject infoParametro = JsonUtils.getJsonObject(requestBody, "infoParametro");
            String chave = JsonUtils.getString(infoParametro, "chave");
            String descricao = JsonUtils.getString(infoParametro, "descricao");

            JsonArray propertiesList = JsonUtils.getJsonArray(requestBody, "jsonList");
            JsonObject jsonRes = new JsonObject();
            // Each item becomes one property of the stored object. Values are lower-cased first,
            // and a value that trims to "true" or "false" is stored as a JSON boolean. Example:
            // {chave:"ativo", valor:" True "} gives "ativo": true, and {chave:"modo", valor:"ABC"}
            // gives "modo": "abc", untrimmed. A repeated chave replaces the earlier property,
            // because Gson's addProperty overwrites an existing name.
            for (JsonElement property : propertiesList) {
                JsonObject item = property.getAsJsonObject();
                String chaveItem = JsonUtils.getString(item, "chave");
                // If getString yields null for valor, toLowerCase throws and the whole save ends
                // in the error response with a rollback request; nothing is saved.
                String valor = JsonUtils.getString(item, "valor").toLowerCase();

                if (valor.trim().equals("true")) {
                    jsonRes.addProperty(chaveItem, true);
                } else if (valor.trim().equals("false")) {
                    jsonRes.addProperty(chaveItem, false);
                } else {
                    jsonRes.addProperty(chaveItem, valor);
                }
            }

            // The current time from TimeUtils.getNow() is passed into the entity on every save,
            // along with the key, the rebuilt JSON and the description.
            ConfiguracoesPonto config = new ConfiguracoesPonto(chave, jsonRes, TimeUtils.getNow(),
                    descricao);
            // The write goes through the entity's saveOrUpdate on the same jdbc session. A failure
            // there reaches the catch, which requests rollback.
            config.saveOrUpdate(jdbc);
            NativeSql.releaseResources(sql);
            finalResult = FolhaReturnObject.createSuccessReturnObject();
        } catch (Exception e) {
            finalResult = FolhaReturnObject.createExceptionReturnObject(
                    "#Não foi possível# salvar as informações do parâmetro do ponto.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(finalResult);
            JdbcWrapper.closeSession(jdbc);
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
     * Deletes the configuration whose key is infoParametro.chave, using deleteByPK on a
     * ConfiguracoesPonto built from the key alone; the description and JSON are not needed for the
     * delete.
     */
    public void deleteConfiguracao(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject finalResult = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject infoParametro = JsonUtils.getJsonObject(requestBody, "infoParametro");
            String chave = JsonUtils.getString(infoParametro, "chave");

            // With no chave nothing is deleted, and the response stays the empty JsonObject
            // created at the start, neither a success object nor an error object.
            if (chave != null) {
                ConfiguracoesPonto config = new ConfiguracoesPonto(chave);

                // A failure in the delete goes to the catch, which sends the error object and
                // requests rollback.
                config.deleteByPK(jdbc);

                finalResult = FolhaReturnObject.createSuccessReturnObject();
            } else {
                ctx.setJsonResponse(finalResult);
                JapeSession.close(hnd);
            }
        } catch (Exception e) {
            finalResult = FolhaReturnObject
                    .createExceptionReturnObject("#Não foi possível# excluir parâmetro do ponto.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(finalResult);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Answers whether the stored configuration with key SERVIDORW has a non-empty URL, returning
     * {urlEstaConfigurada: boolean} inside a success object. The request's jsonList only has to
     * end in an item with a non-empty chave and valor; those values are not compared with the
     * stored URL.
     */
    public void verificaURLEstaConfigurada(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject finalResult = new JsonObject();
        // Starts false, so every path that does not reach the final assignment below answers
        // false.
        boolean urlEstaConfigurada = false;
        String valorURLObjBanco;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonUtils.getJsonObject(requestBody, "infoParametro");

            JsonArray propertiesList = JsonUtils.getJsonArray(requestBody, "jsonList");
            String chaveURL = "";
            String valorURL = "";

            // Each pass overwrites chaveURL and valorURL, so only the last item of jsonList
            // counts. An empty list leaves both empty, which the check below treats as not
            // configured.
            for (JsonElement property : propertiesList) {
                JsonObject item = property.getAsJsonObject();
                chaveURL = JsonUtils.getString(item, "chave");
                valorURL = JsonUtils.getString(item, "valor").toLowerCase();
            }
            // This inner try has its own catch: a failure in findByPK or while reading the stored
            // JSON is printed and swallowed. The method then still answers success, with
            // urlEstaConfigurada false, because the assignment to true is the last step of the
            // check.
            try {
                ConfiguracoesPonto obj = ConfiguracoesPonto.findByPK(jdbc, "SERVIDORW");
                if (obj != null && !chaveURL.isEmpty() && !valorURL.isEmpty()) {
                    // Both the "url" and the "URL" property are accepted. The lower-case one wins,
                    // and the upper-case one is read only when the first is missing or empty.
                    valorURLObjBanco = JsonUtils.getString(obj.getJson(), "url");
                    if (valorURLObjBanco == null || valorURLObjBanco.isEmpty())
                        valorURLObjBanco = JsonUtils.getString(obj.getJson(), "URL");

                    // A stored value that is present but empty counts as not configured, the same
                    // as a missing property.
                    if (valorURLObjBanco == null || valorURLObjBanco.isEmpty()) {
                        urlEstaConfigurada = false;
                    } else {
                        urlEstaConfigurada = true;
                    }
                } else {
                    urlEstaConfigurada = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The boolean is wrapped in a JsonPrimitive so that the success object carries it as a
            // JSON true or false, not as text.
            finalResult = FolhaReturnObject.createSuccessReturnObject("urlEstaConfigurada",
                    new JsonPrimitive(urlEstaConfigurada));

        } catch (Exception e) {
            finalResult = FolhaReturnObject.createExceptionReturnObject(
                    "#Não foi possível# salvar as informações do parâmetro do ponto.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(finalResult);
            JdbcWrapper.closeSession(jdbc);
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
     * <p>
     * Gera o arquivo do relatório fiscal (AFDT ou ACJEF) da empresa no período informado.
     * </p>
     *
     * @param ctx
     */
    public void gerarRelatorioFiscal(ServiceContext ctx) throws Exception {
        // Builds the whole file in memory as one String. First comes a type 1 header per company
        // row. For ACJEF, a type 2 record follows for each schedule and weekday row. Then come the
        // detail records, type 2 for AFDT and type 3 for ACJEF, and last a trailer holding the
        // next sequence number and 9. The counter sequencial numbers every record across all
        // sections, starting at 0.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();
        NativeSql sqlCabecalho = null;
        ResultSet resCabecalho = null;
        NativeSql sqlDetalhe = null;
        ResultSet resDetalhe = null;
        NativeSql sqlCargaHoraria = null;
        ResultSet resCargaHoraria = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            // The four inputs are read with JsonObject.get, so a missing key gives null and throws
            // here, before any query runs. Unlike the other actions, this one rethrows instead of
            // building an error object.
            BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();
            String relatorio = requestBody.get("relatorio").getAsString();
            String dataInicialStr = requestBody.get("dataInicial").getAsString();
            String dataFinalStr = requestBody.get("dataFinal").getAsString();
            // A single calendar is reused for every ACJEF detail row to find the weekday of DTMOV.
            GregorianCalendar gc = new GregorianCalendar();
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            // Generation date and time are taken once, so every header line carries the same
            // ddMMyyyy and HHmm values; 14:05 is written as "1405".
            String dataAtual = new SimpleDateFormat("ddMMyyyy").format(timestamp.getTime());
            String horaAtual = new SimpleDateFormat("HHmm").format(timestamp.getTime());
            String arquivo = "";
            Integer sequencial = 0;
            JsonArray cargasHorarias = new JsonArray();

            // Montar o cabeçalho do relatório fiscal.
            sqlCabecalho = new NativeSql(jdbc);
            sqlCabecalho.setReuseStatements(true);
            sqlCabecalho.appendSql(" SELECT SEMP.RAZAOSOCIAL, ");
            // CGCCPF takes the producer CPF when the company has one and the company CGC
            // otherwise. CEI is filled only when the fiscal register is marked 'E' and has a
            // number, and the LEFT JOIN keeps companies that have no fiscal register at all.
            sqlCabecalho.appendSql(" CASE WHEN EMP.CPFPRODRURAL IS NULL  ");
            sqlCabecalho.appendSql("     THEN SEMP.CGC  ");
            sqlCabecalho.appendSql("     ELSE EMP.CPFPRODRURAL  ");
            sqlCabecalho.appendSql(" END AS CGCCPF, ");
            sqlCabecalho.appendSql(" CASE WHEN (FIS.CGCOUCEI = 'E')  ");
            sqlCabecalho.appendSql("     AND (FIS.CGC_CEI IS NOT NULL) ");
            sqlCabecalho.appendSql("     THEN FIS.CGC_CEI  ");
            sqlCabecalho.appendSql("     ELSE ''  ");
            sqlCabecalho.appendSql(" END AS CEI  ");
            sqlCabecalho.appendSql(" FROM TSIEMP SEMP ,TFPEMP EMP  ");
            sqlCabecalho.appendSql(" LEFT JOIN TFPFIS FIS  ");
            sqlCabecalho.appendSql(" ON FIS.CODREGFIS = EMP.CODREGFIS  ");
            sqlCabecalho.appendSql(" WHERE SEMP.CODEMP = :CODEMP  ");
            sqlCabecalho.appendSql(" AND EMP.CODEMP = SEMP.CODEMP  ");
            sqlCabecalho.setNamedParameter("CODEMP", codEmp);
            // CODEMP is bound as a parameter, while the date parameters used later are bound as
            // the raw request strings.
            resCabecalho = sqlCabecalho.executeQuery();

            // Each company row yields one type 1 header line. Widths come from String.format
            // minimum widths, so a field keeps its column only while its value fits. %1$150s pads
            // the company name on the left with spaces. The two period fields are the request
            // strings with every '/' removed, so their length follows whatever format the client
            // sends. The inscription type is 1 for an 11-character CGCCPF and 2 otherwise, and a
            // null CGCCPF fails at length().
            while (resCabecalho.next()) {
                // Cada linha do arquivo é montada campo a campo, com tamanho fixo por campo.

                // [1-9] Número sequencial
                arquivo += String.format("%09d", sequencial);
                // [10] Tipo de registro
                arquivo += "1";
                // [11] Tipo de inscrição da empresa
                arquivo += resCabecalho.getString("CGCCPF").length() == 11 ? "1" : "2";
                // [12-25] Inscrição da empresa
                arquivo += String.format("%1$14s", resCabecalho.getString("CGCCPF")).replace(' ',
                        '0');
                // [26-37] Caso haja CEI trocar por ele
                String CEI = resCabecalho.getString("CEI") != null ? resCabecalho.getString("CEI")
                        : "0";
                // %1$12s right-aligns and the replace turns the leading spaces into zeros. A null
                // CEI becomes "0" above and is written as "000000000000", and a CEI of "123"
                // becomes "000000000123". The inscription above follows the same pattern at 14
                // characters.
                arquivo += String.format("%1$12s", CEI).replace(' ', '0');
                // [38-187] Razão social
                arquivo += String.format("%1$150s", resCabecalho.getString("RAZAOSOCIAL"));
                // [188-195] Período inicial
                arquivo += dataInicialStr.replace("/", "");
                // [196-203] Período final
                arquivo += dataFinalStr.replace("/", "");
                // [204-211] Data de geração do arquivo
                arquivo += dataAtual;
                // [212-215] Hora de geração do arquivo
                arquivo += horaAtual;
                // Each record is ended with \n as soon as it is built. Only the type 9 trailer at
                // the very end is left without one, so the file has no trailing newline.
                arquivo += "\n";

                // sequencial is shared by all sections and only grows. The first header is
                // numbered 000000000, and the ACJEF schedule records and the detail records
                // continue from there.
                sequencial++;
            }

            // Monta a Carga Horária
            if ("ACJEF".equals(relatorio)) {
                // Lists each schedule (CODCARGAHOR) and weekday used by company employees who have
                // clock marks in the period. A schedule is taken if its TFPFHO change falls in the
                // period or is the employee's latest change. The first half covers days with turn
                // 1 and no turn 3, pairing turn 1 with an optional turn 2. The second half covers
                // days with turns 1, 2 and 3 and folds them into two pairs.
                sqlCargaHoraria = new NativeSql(jdbc);
                sqlCargaHoraria.setReuseStatements(true);
                sqlCargaHoraria.appendSql(" SELECT DISTINCT ");
                // Every column is multiplied by 1.0, and SEQUENCIA is a cast constant, in both
                // halves, so the two sides of the UNION ALL produce the same numeric column types.
                sqlCargaHoraria.appendSql("   CODCARGAHOR * 1.0 AS CODCARGAHOR, ");
                sqlCargaHoraria.appendSql("   DIASEM * 1.0 AS DIASEM, ");
                sqlCargaHoraria.appendSql("   CAST(0.0 AS FLOAT) AS SEQUENCIA, ");
                sqlCargaHoraria.appendSql("   ENTRADA * 1.0 AS ENTRADA1, ");
                sqlCargaHoraria.appendSql("   SAIDA * 1.0 AS SAIDA1, ");
                sqlCargaHoraria.appendSql("   ENT2 * 1.0 AS ENTRADA2, ");
                sqlCargaHoraria.appendSql("   SAI2 * 1.0 AS SAIDA2 ");
                sqlCargaHoraria.appendSql(" FROM ( ");
                sqlCargaHoraria.appendSql("   SELECT  ");
                sqlCargaHoraria.appendSql("     H1.CODCARGAHOR, ");
                sqlCargaHoraria.appendSql("     H1.DIASEM, ");
                sqlCargaHoraria.appendSql("     H1.ENTRADA, ");
                sqlCargaHoraria.appendSql("     H1.SAIDA, ");
                sqlCargaHoraria.appendSql("     H2.ENTRADA AS ENT2, ");
                sqlCargaHoraria.appendSql("     H2.SAIDA AS SAI2 ");
                sqlCargaHoraria.appendSql("   FROM TFPHOR H1  ");
                sqlCargaHoraria.appendSql("   LEFT JOIN TFPHOR H2  ");
                sqlCargaHoraria.appendSql("     ON H2.CODCARGAHOR = H1.CODCARGAHOR  ");
                sqlCargaHoraria.appendSql("     AND H2.DIASEM = H1.DIASEM  ");
                sqlCargaHoraria.appendSql("     AND H2.TURNO = 2 ");
                sqlCargaHoraria.appendSql("   WHERE H1.TURNO = 1 ");
                sqlCargaHoraria.appendSql("   AND H1.ENTRADA IS NOT NULL ");
                sqlCargaHoraria.appendSql("   AND H1.SAIDA IS NOT NULL ");
                // Days that also have a turn 3 are excluded here, so the two halves never list the
                // same schedule and weekday twice.
                sqlCargaHoraria.appendSql(
                        "   AND NOT EXISTS (SELECT 1 FROM TFPHOR H WHERE H.CODCARGAHOR = H1.CODCARGAHOR AND H.DIASEM = H1.DIASEM AND H.TURNO = 3) ");
                sqlCargaHoraria.appendSql("   AND H1.CODCARGAHOR IN ( ");
                sqlCargaHoraria.appendSql("     SELECT DISTINCT FHO.CODCARGAHOR ");
                sqlCargaHoraria.appendSql("     FROM TFPFHO FHO ");
                sqlCargaHoraria.appendSql("     WHERE FHO.CODEMP = :CODEMP ");
                sqlCargaHoraria.appendSql("     AND ( ");
                sqlCargaHoraria.appendSql("       (FHO.DHALTER BETWEEN :DATINI AND :DATFIM) OR ");
                sqlCargaHoraria.appendSql("       (FHO.DHALTER = (SELECT MAX(DHALTER)  ");
                sqlCargaHoraria.appendSql("         FROM TFPFHO ");
                sqlCargaHoraria.appendSql("         WHERE CODEMP = FHO.CODEMP ");
                sqlCargaHoraria.appendSql("         AND CODFUNC = FHO.CODFUNC)) ");
                sqlCargaHoraria.appendSql("     ) ");
                sqlCargaHoraria.appendSql("     AND FHO.CODFUNC IN ( ");
                sqlCargaHoraria.appendSql("       SELECT DISTINCT CODFUNC ");
                sqlCargaHoraria.appendSql("       FROM TFPAFDT ");
                sqlCargaHoraria.appendSql("       WHERE CODEMP = :CODEMP ");
                sqlCargaHoraria.appendSql("       AND DTMOV BETWEEN :DATINI AND :DATFIM ");
                sqlCargaHoraria.appendSql("     ) ");
                sqlCargaHoraria.appendSql("   ) ");
                sqlCargaHoraria.appendSql(" ) T1 ");
                sqlCargaHoraria.appendSql(" UNION ALL ");
                sqlCargaHoraria.appendSql(" SELECT DISTINCT ");
                sqlCargaHoraria.appendSql("   CODCARGAHOR * 1.0 AS CODCARGAHOR, ");
                sqlCargaHoraria.appendSql("   DIASEM * 1.0 AS DIASEM, ");
                sqlCargaHoraria.appendSql("   CAST(0.0 AS FLOAT) AS SEQUENCIA, ");
                sqlCargaHoraria.appendSql("   ENTRADA * 1.0 AS ENTRADA1, ");
                // The longer of the two gaps becomes the single break. With turns 0800-1000,
                // 1015-1200 and 1300-1700, INTERVALO is 1015-1000=15 and INTERVALO2 is
                // 1300-1200=100, so SAIDA1 is 1200 and ENTRADA2 is 1300. On a tie the second gap
                // is used.
                sqlCargaHoraria.appendSql(
                        "   CASE WHEN INTERVALO > INTERVALO2 THEN SAIDA ELSE SAI2 END * 1.0 AS SAIDA1, ");
                sqlCargaHoraria.appendSql(
                        "   CASE WHEN INTERVALO > INTERVALO2 THEN ENT2 ELSE ENT3 END * 1.0 AS ENTRADA2, ");
                sqlCargaHoraria.appendSql("   SAI3 * 1.0 AS SAIDA2 ");
                sqlCargaHoraria.appendSql(" FROM ( ");
                sqlCargaHoraria.appendSql("   SELECT  ");
                sqlCargaHoraria.appendSql("     H1.CODCARGAHOR, ");
                sqlCargaHoraria.appendSql("     H1.DIASEM, ");
                sqlCargaHoraria.appendSql("     H1.ENTRADA, ");
                sqlCargaHoraria.appendSql("     H1.SAIDA, ");
                sqlCargaHoraria.appendSql("     H2.ENTRADA - H1.SAIDA AS INTERVALO, ");
                sqlCargaHoraria.appendSql("     H2.ENTRADA AS ENT2, ");
                sqlCargaHoraria.appendSql("     H2.SAIDA AS SAI2, ");
                sqlCargaHoraria.appendSql("     H3.ENTRADA - H2.SAIDA AS INTERVALO2, ");
                sqlCargaHoraria.appendSql("     H3.ENTRADA AS ENT3, ");
                sqlCargaHoraria.appendSql("     H3.SAIDA AS SAI3 ");
                sqlCargaHoraria.appendSql("   FROM TFPHOR H1, TFPHOR H2, TFPHOR H3 ");
                sqlCargaHoraria.appendSql(
                        "   WHERE H1.CODCARGAHOR = H2.CODCARGAHOR ");
                sqlCargaHoraria.appendSql("   AND H1.DIASEM = H2.DIASEM ");
                sqlCargaHoraria.appendSql(
                        "   AND H1.CODCARGAHOR = H3.CODCARGAHOR ");
                sqlCargaHoraria.appendSql("   AND H1.DIASEM = H3.DIASEM ");
                sqlCargaHoraria.appendSql("   AND H1.TURNO = 1 ");
                sqlCargaHoraria.appendSql("   AND H2.TURNO = 2 ");
                sqlCargaHoraria.appendSql("   AND H3.TURNO = 3 ");
                sqlCargaHoraria.appendSql("   AND H1.CODCARGAHOR IN ( ");
                sqlCargaHoraria.appendSql("     SELECT DISTINCT FHO.CODCARGAHOR ");
                sqlCargaHoraria.appendSql("     FROM TFPFHO FHO ");
                sqlCargaHoraria.appendSql("     WHERE FHO.CODEMP = :CODEMP ");
                sqlCargaHoraria.appendSql(
                        "     AND ((FHO.DHALTER BETWEEN :DATINI AND :DATFIM) OR ");
                sqlCargaHoraria.appendSql("     (FHO.DHALTER = ( ");
                sqlCargaHoraria.appendSql("       SELECT MAX(DHALTER) FROM TFPFHO ");
                sqlCargaHoraria.appendSql("       WHERE CODEMP = FHO.CODEMP ");
                sqlCargaHoraria.appendSql("       AND CODFUNC = FHO.CODFUNC))) ");
                sqlCargaHoraria.appendSql("     AND FHO.CODFUNC IN ( ");
                sqlCargaHoraria.appendSql("       SELECT DISTINCT CODFUNC ");
                sqlCargaHoraria.appendSql("       FROM TFPAFDT ");
                sqlCargaHoraria.appendSql("       WHERE CODEMP = :CODEMP ");
                sqlCargaHoraria.appendSql(
                        "       AND DTMOV BETWEEN :DATINI AND :DATFIM) ");
                sqlCargaHoraria.appendSql("   ) ");
                sqlCargaHoraria.appendSql(" ) T2 ");
                // Sorting by schedule and then weekday fixes the order in which sequencialCH
                // numbers are handed out below, and the ACJEF detail records refer back to those
                // numbers.
                sqlCargaHoraria.appendSql(" ORDER BY 1,2 ");

                sqlCargaHoraria.setNamedParameter("CODEMP", codEmp);
                // The dates are bound as the request strings, so the database has to accept the
                // client's format when comparing them with DHALTER and DTMOV.
                sqlCargaHoraria.setNamedParameter("DATINI", dataInicialStr);
                sqlCargaHoraria.setNamedParameter("DATFIM", dataFinalStr);

                resCargaHoraria = sqlCargaHoraria.executeQuery();

                // sequencialCH numbers the schedule records from 1 in query order. Each
                // cargasHorarias entry stores that number with codCH and diaSemana, so that the
                // detail records can look it up by schedule and weekday.
                Integer sequencialCH = 1;
                Integer entrada = 0;
                Integer inicioIntervalo = 0;
                Integer fimIntervalo = 0;
                Integer saida = 0;

                while (resCargaHoraria.next()) {
                    JsonObject cargaHoraria = new JsonObject();
                    cargaHoraria.addProperty("sequencial", sequencialCH);
                    cargaHoraria.addProperty("codCH", resCargaHoraria.getString("CODCARGAHOR"));
                    cargaHoraria.addProperty("diaSemana", resCargaHoraria.getString("DIASEM"));

                    cargasHorarias.add(cargaHoraria);

                    // Type 2 schedule record: sequence, "2", a 4-digit schedule number, then four
                    // 4-digit hhmm times. With one header before it, a row of 0800/1200/1300/1700
                    // gives 000000001, 2, 0001, 0800, 1200, 1300 and 1700, written with no
                    // separators.
                    arquivo += String.format("%09d", sequencial);
                    arquivo += "2";
                    arquivo += String.format("%04d", sequencialCH);

                    // Both entries present gives a full entry/break/exit line. With only one turn,
                    // only entrada and saida are set and the break stays zero. Entry and exit not
                    // set in a row keep those of the previous row, because the variables live
                    // outside the loop.
                    inicioIntervalo = 0;
                    fimIntervalo = 0;
                    // getInt returns 0 for SQL NULL. A day from the first query half that has no
                    // turn 2 reads ENTRADA2 as 0 and falls into the entrada/saida-only branch. The
                    // third branch serves a row whose ENTRADA1 reads as 0.
                    if (resCargaHoraria.getInt("ENTRADA1") > 0
                            && resCargaHoraria.getInt("ENTRADA2") > 0) {
                        entrada = resCargaHoraria.getInt("ENTRADA1");
                        inicioIntervalo = resCargaHoraria.getInt("SAIDA1");
                        fimIntervalo = resCargaHoraria.getInt("ENTRADA2");
                        saida = resCargaHoraria.getInt("SAIDA2");
                    } else if (resCargaHoraria.getInt("ENTRADA1") > 0) {
                        entrada = resCargaHoraria.getInt("ENTRADA1");
                        saida = resCargaHoraria.getInt("SAIDA1");
                    } else if (resCargaHoraria.getInt("ENTRADA2") > 0) {
                        entrada = resCargaHoraria.getInt("ENTRADA2");
                        saida = resCargaHoraria.getInt("SAIDA2");
                    }

                    // %04d zero-pads each time, so 800 is written as "0800". A break that was
                    // reset to 0 is written as "0000".
                    arquivo += String.format("%04d", entrada);
                    arquivo += String.format("%04d", inicioIntervalo);
                    arquivo += String.format("%04d", fimIntervalo);
                    arquivo += String.format("%04d", saida);

                    arquivo += "\n";

                    sequencial++;
                    sequencialCH++;
                }
            }

            // Monta o detalhe (tanto do ACJEF quanto do AFDT).
            sqlDetalhe = new NativeSql(jdbc);
            sqlDetalhe.setReuseStatements(true);

            // For AFDT, every clock mark of the company in the period is listed with its
            // occurrence description, the employee PIS and the company data, ordered by PIS, day
            // and hour, so each employee's marks come out together in time order. The comma after
            // the LEFT JOIN condition adds TFPFUN and TSIEMP as plain joins constrained in WHERE.
            if ("AFDT".equals(relatorio)) {
                sqlDetalhe.appendSql(" SELECT");
                sqlDetalhe.appendSql("     AFD.CODEMP,");
                sqlDetalhe.appendSql("     AFD.CODFUNC,");
                sqlDetalhe.appendSql("     AFD.DTMOV,");
                sqlDetalhe.appendSql("     AFD.HORA,");
                sqlDetalhe.appendSql("     AFD.SEQUENCIA,");
                sqlDetalhe.appendSql("     AFD.TIPREGISTRO,");
                sqlDetalhe.appendSql("     AFD.TIPMARCACAO,");
                sqlDetalhe.appendSql("     AFD.SEQTIPMARCACAO,");
                sqlDetalhe.appendSql("     AFD.NURELOGIO,");
                sqlDetalhe.appendSql("     AFD.NUOCOR,");
                sqlDetalhe.appendSql("     OCO.DESCROCOR,");
                sqlDetalhe.appendSql("     FUN.PIS,");
                sqlDetalhe.appendSql("     SEMP.RAZAOSOCIAL,");
                sqlDetalhe.appendSql("     SEMP.CGC");
                sqlDetalhe.appendSql(" FROM TFPAFDT AFD");
                sqlDetalhe.appendSql(" LEFT JOIN TFPOCO OCO");
                sqlDetalhe.appendSql("     ON OCO.NUOCOR = AFD.NUOCOR,");
                sqlDetalhe.appendSql(" TFPFUN FUN, TSIEMP SEMP");
                sqlDetalhe.appendSql(" WHERE AFD.CODEMP = :CODEMP");
                sqlDetalhe.appendSql(" AND AFD.DTMOV BETWEEN :DATINI AND :DATFIM");
                sqlDetalhe.appendSql(" AND AFD.CODEMP = FUN.CODEMP");
                sqlDetalhe.appendSql(" AND AFD.CODFUNC = FUN.CODFUNC");
                sqlDetalhe.appendSql(" AND SEMP.CODEMP = AFD.CODEMP");
                sqlDetalhe.appendSql(" ORDER BY FUN.PIS, AFD.DTMOV, AFD.HORA");
            } else if ("ACJEF".equals(relatorio)) {
                sqlDetalhe.appendSql(" SELECT");
                sqlDetalhe.appendSql("     AFD.DTMOV,");
                sqlDetalhe.appendSql("     AFD.HORA,");
                sqlDetalhe.appendSql("     AFD.CODEMP,");
                sqlDetalhe.appendSql("     AFD.CODFUNC,");
                // Each total is a scalar subquery keyed by company, employee and day, so it yields
                // NULL when the table has no row for that day. getInt later reads that NULL as 0.
                sqlDetalhe.appendSql(
                        "     (SELECT CODCARGAHOR FROM TFPRPO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS CODCARGAHOR,");
                sqlDetalhe.appendSql(
                        "     (SELECT NORMAL FROM TFPRPO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS NORMAL,");
                sqlDetalhe.appendSql(
                        "     (SELECT EXTRA FROM TFPRPO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS EXTRA,");
                sqlDetalhe.appendSql(
                        "     (SELECT EXCEDENTE FROM TFPRPO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS EXCEDENTE,");
                sqlDetalhe.appendSql(
                        "     (SELECT DOMFER FROM TFPRPO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS DOMFER,");
                sqlDetalhe.appendSql(
                        "     (SELECT EXTRANOT FROM TFPRPO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS EXTRANOT,");
                sqlDetalhe.appendSql(
                        "     (SELECT EXCEDENTENOT FROM TFPRPO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS EXCEDENTENOT,");
                sqlDetalhe.appendSql(
                        "     (SELECT DOMFERNOT FROM TFPRPO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS DOMFERNOT,");
                sqlDetalhe.appendSql(
                        "     (SELECT ATRASOS FROM TFPRPO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS ATRASOS,");
                sqlDetalhe.appendSql(
                        "     (SELECT FALTAS FROM TFPRPO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS FALTAS,");
                sqlDetalhe.appendSql(
                        "     (SELECT NOTURNA FROM TFPRPO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS NOTURNA,");
                sqlDetalhe.appendSql("     FUN.PIS");
                sqlDetalhe.appendSql(" FROM TFPAFDT AFD");
                sqlDetalhe.appendSql(" LEFT JOIN TFPRPO RPO");
                sqlDetalhe.appendSql("     ON RPO.CODEMP = AFD.CODEMP");
                sqlDetalhe.appendSql("     AND RPO.CODFUNC = AFD.CODFUNC");
                sqlDetalhe.appendSql("     AND RPO.DTMOV = AFD.DTMOV,");
                sqlDetalhe.appendSql(" TFPFUN FUN");
                sqlDetalhe.appendSql(" WHERE AFD.CODEMP = :CODEMP");
                sqlDetalhe.appendSql(" AND AFD.DTMOV BETWEEN :DATINI AND :DATFIM");
                sqlDetalhe.appendSql(" AND AFD.TIPMARCACAO = 'E'");
                sqlDetalhe.appendSql(" AND AFD.SEQTIPMARCACAO = 1");
                sqlDetalhe.appendSql(" AND AFD.CODEMP = FUN.CODEMP");
                sqlDetalhe.appendSql(" AND AFD.CODFUNC = FUN.CODFUNC");
                sqlDetalhe.appendSql(" UNION");
                sqlDetalhe.appendSql(" SELECT");
                sqlDetalhe.appendSql("     AFD.DTMOV,");
                sqlDetalhe.appendSql("     AFD.HORA,");
                sqlDetalhe.appendSql("     AFD.CODEMP,");
                sqlDetalhe.appendSql("     AFD.CODFUNC,");
                sqlDetalhe.appendSql(
                        "     (SELECT CODCARGAHOR FROM TFPPONFECHAMENTO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS CODCARGAHOR,");
                sqlDetalhe.appendSql(
                        "     (SELECT NORMAL FROM TFPPONFECHAMENTO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS NORMAL,");
                sqlDetalhe.appendSql(
                        "     (SELECT EXTRA FROM TFPPONFECHAMENTO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS EXTRA,");
                sqlDetalhe.appendSql(
                        "     (SELECT EXCEDENTE FROM TFPPONFECHAMENTO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS EXCEDENTE,");
                sqlDetalhe.appendSql(
                        "     (SELECT DOMFER FROM TFPPONFECHAMENTO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS DOMFER,");
                sqlDetalhe.appendSql(
                        "     (SELECT EXTRANOT FROM TFPPONFECHAMENTO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS EXTRANOT,");
                sqlDetalhe.appendSql(
                        "     (SELECT EXCEDENTENOT FROM TFPPONFECHAMENTO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS EXCEDENTENOT,");
                sqlDetalhe.appendSql(
                        "     (SELECT DOMFERNOT FROM TFPPONFECHAMENTO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS DOMFERNOT,");
                sqlDetalhe.appendSql(
                        "     (SELECT ATRASO FROM TFPPONFECHAMENTO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS ATRASOS,");
                sqlDetalhe.appendSql(
                        "     (SELECT FALTA FROM TFPPONFECHAMENTO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS FALTAS,");
                sqlDetalhe.appendSql(
                        "     (SELECT NOTURNA FROM TFPPONFECHAMENTO WHERE CODEMP=AFD.CODEMP AND CODFUNC=AFD.CODFUNC AND DTMOV=AFD.DTMOV) AS NOTURNA,");
                sqlDetalhe.appendSql("     FUN.PIS");
                sqlDetalhe.appendSql(" FROM TFPAFDT AFD");
                sqlDetalhe.appendSql(" LEFT JOIN TFPPONFECHAMENTO PON");
                sqlDetalhe.appendSql("     ON PON.CODEMP = AFD.CODEMP");
                sqlDetalhe.appendSql("     AND PON.CODFUNC = AFD.CODFUNC");
                sqlDetalhe.appendSql("     AND PON.DTMOV = AFD.DTMOV,");
                sqlDetalhe.appendSql(" TFPFUN FUN");
                sqlDetalhe.appendSql(" WHERE AFD.CODEMP = :CODEMP");
                sqlDetalhe.appendSql(" AND AFD.DTMOV BETWEEN :DATINI AND :DATFIM");
                sqlDetalhe.appendSql(" AND AFD.TIPMARCACAO = 'E'");
                sqlDetalhe.appendSql(" AND AFD.SEQTIPMARCACAO = 1");
                sqlDetalhe.appendSql(" AND AFD.CODEMP = FUN.CODEMP");
                sqlDetalhe.appendSql(" AND AFD.CODFUNC = FUN.CODFUNC");
                // Both halves produce the same output column names, so ORDER BY uses PIS, DTMOV
                // and HORA without table prefixes.
                sqlDetalhe.appendSql(" ORDER BY PIS, DTMOV, HORA");
            }

            // Both report queries use all three named parameters, so the same bindings serve
            // either text.
            sqlDetalhe.setNamedParameter("CODEMP", codEmp);
            sqlDetalhe.setNamedParameter("DATINI", dataInicialStr);
            sqlDetalhe.setNamedParameter("DATFIM", dataFinalStr);

            resDetalhe = sqlDetalhe.executeQuery();

            // Declared once outside the loop and reset to 0 for each ACJEF row before the schedule
            // lookup.
            Integer sequencialCH;

            while (resDetalhe.next()) {
                if ("AFDT".equals(relatorio)) {
                    arquivo += String.format("%09d", sequencial);
                    arquivo += "2";
                    // AFDT type 2 record: sequence, "2", the day as ddMMyyyy, the hour as a
                    // 4-digit number (745 becomes "0745") and the PIS zero-padded to 12
                    // characters.
                    arquivo += new SimpleDateFormat("ddMMyyyy").format(resDetalhe.getDate("DTMOV"));
                    arquivo += String.format("%04d", resDetalhe.getInt("HORA"));
                    arquivo +=
                            String.format("%1$12s", resDetalhe.getString("PIS")).replace(" ", "0");

                    // A null clock number is written as "0" and then padded to 17 zeros. A clock
                    // number of "42" becomes fourteen zeros followed by 42.
                    String NURELOGIO = resDetalhe.getString("NURELOGIO") != null
                            ? resDetalhe.getString("NURELOGIO")
                            : "0";

                    arquivo += String.format("%1$17s", NURELOGIO).replace(' ', '0');
                    arquivo +=
                            resDetalhe.getString("TIPMARCACAO") != null ? resDetalhe.getString("TIPMARCACAO") : " ";
                    // The mark sequence is padded to 2 characters with zeros, so 1 becomes "01"
                    // and a null becomes "00". A null mark type is written as one space, which
                    // keeps the field one character wide.
                    arquivo += String.format("%1$2s",
                            resDetalhe.getString("SEQTIPMARCACAO") != null ? resDetalhe.getString("SEQTIPMARCACAO")
                                    : "0")
                            .replace(" ", "0");
                    arquivo += resDetalhe.getString("TIPREGISTRO");
                    // The occurrence description is right-aligned in 100 characters with leading
                    // spaces, and a null is written as 100 spaces.
                    arquivo += String.format("%1$100s", resDetalhe.getString("DESCROCOR") != null
                            ? resDetalhe.getString("DESCROCOR")
                            : " ");
                } else if ("ACJEF".equals(relatorio)) {
                    // ACJEF type 3 record: sequence, "3", the 12-character PIS, the day, and the
                    // hour of the first entry, followed by the schedule number and the totals
                    // built below.
                    arquivo += String.format("%09d", sequencial);
                    arquivo += "3";
                    arquivo +=
                            String.format("%1$12s", resDetalhe.getString("PIS")).replace(" ", "0");
                    arquivo += new SimpleDateFormat("ddMMyyyy").format(resDetalhe.getDate("DTMOV"));
                    arquivo += String.format("%04d", resDetalhe.getInt("HORA"));

                    // Stays 0 when no schedule entry matches, and is then written as "0000".
                    sequencialCH = 0;

                    // The scan goes over every stored schedule entry and keeps the last match. An
                    // entry matches when its codCH equals the day's CODCARGAHOR text and its
                    // diaSemana equals the GregorianCalendar weekday of DTMOV, numbered Sunday=1
                    // through Saturday=7.
                    for (JsonElement cargaHoraria : cargasHorarias) {
                        JsonObject cargaHorariaJson = cargaHoraria.getAsJsonObject();
                        String codCH = cargaHorariaJson.get("codCH").getAsString();
                        Integer diaSemanaCH = cargaHorariaJson.get("diaSemana").getAsInt();
                        Date dtMov = resDetalhe.getDate("DTMOV");
                        gc.setTime(dtMov);

                        Integer diaSemana = gc.get(GregorianCalendar.DAY_OF_WEEK);

                        if (codCH.equals(resDetalhe.getString("CODCARGAHOR"))
                                && diaSemanaCH.equals(diaSemana)) {
                            sequencialCH = cargaHorariaJson.get("sequencial").getAsInt();
                        }
                    }

                    arquivo += String.format("%04d", sequencialCH);

                    // NORMAL is treated as minutes and split into hours and minutes: 500 gives
                    // minutos 20 and horas (500-20)/60 = 8, written as "0820".
                    Integer minutos = resDetalhe.getInt("NORMAL") % 60;
                    Integer horas = (resDetalhe.getInt("NORMAL") - minutos) / 60;

                    arquivo += String.format("%02d", horas);
                    arquivo += String.format("%02d", minutos);


                    // Night minutes that are not overtime are NOTURNA minus the three night
                    // overtime parts. For example 180-60-0-0 = 120 gives "0200". Java's % keeps
                    // the sign, so -70 gives minutes -10 and hours -1, and the clamps below write
                    // both as "00".
                    Integer minutosNoturnoExt = resDetalhe.getInt("NOTURNA")
                            - resDetalhe.getInt("EXTRANOT") - resDetalhe.getInt("EXCEDENTENOT")
                            - resDetalhe.getInt("DOMFERNOT");

                    Integer minutosNoturno = minutosNoturnoExt % 60;
                    Integer horasNoturno = (minutosNoturnoExt - minutosNoturno) / 60;

                    arquivo += String
                            .format("%02d", horasNoturno < 0 ? 0 : horasNoturno);
                    arquivo += String.format("%02d", minutosNoturno < 0 ? 0 : minutosNoturno);

                    // The first overtime slot is daytime EXTRA plus EXCEDENTE. A positive total
                    // writes its hhmm, then EXTRA alone as its raw value in %04d, then "D". Zero
                    // or less writes "00000000 " (eight zeros and a space), which keeps the
                    // 9-character width. Example: EXTRA 90 and EXCEDENTE 30 give 120, written as
                    // "0200", "0090" and "D".
                    Integer horaExtra1 = resDetalhe.getInt("EXTRA") + resDetalhe.getInt("EXCEDENTE");

                    if (horaExtra1 <= 0) {
                        arquivo += "00000000 ";
                    } else {
                        Integer minutosHoraExtra1 = horaExtra1 % 60;
                        Integer horasHoraExtra1 = (horaExtra1 - minutosHoraExtra1) / 60;

                        arquivo += String.format("%02d", horasHoraExtra1);
                        arquivo += String.format("%02d", minutosHoraExtra1);
                        arquivo += String.format("%04d", resDetalhe.getInt("EXTRA"));
                        arquivo += "D";
                    }

                    // The second slot is night overtime, EXTRANOT plus EXCEDENTENOT, with the same
                    // 9-character layout ending in "N"; the raw part is EXTRANOT alone.
                    Integer horaExtra2 =
                            resDetalhe.getInt("EXTRANOT") + resDetalhe.getInt("EXCEDENTENOT");

                    if (horaExtra2 <= 0) {
                        arquivo += "00000000 ";
                    } else {
                        Integer minutosHoraExtra2 = horaExtra2 % 60;
                        Integer horasHoraExtra2 = (horaExtra2 - minutosHoraExtra2) / 60;

                        arquivo += String.format("%02d", horasHoraExtra2);
                        arquivo += String.format("%02d", minutosHoraExtra2);
                        arquivo += String.format("%04d", resDetalhe.getInt("EXTRANOT"));
                        arquivo += "N";
                    }

                    // The third slot is DOMFER alone, so the hhmm part and the raw part come from
                    // the same number: 75 is written as "0115", "0075" and "D".
                    Integer horaExtra3 = resDetalhe.getInt("DOMFER");

                    if (horaExtra3 <= 0) {
                        arquivo += "00000000 ";
                    } else {
                        Integer minutosHoraExtra3 = horaExtra3 % 60;
                        Integer horasHoraExtra3 = (horaExtra3 - minutosHoraExtra3) / 60;

                        arquivo += String.format("%02d", horasHoraExtra3);
                        arquivo += String.format("%02d", minutosHoraExtra3);
                        arquivo += String.format("%04d", resDetalhe.getInt("DOMFER"));
                        arquivo += "D";
                    }

                    // The fourth slot is DOMFERNOT with the same layout ending in "N"; 30 is
                    // written as "0030", "0030" and "N".
                    Integer horaExtra4 = resDetalhe.getInt("DOMFERNOT");

                    if (horaExtra4 <= 0) {
                        arquivo += "00000000 ";
                    } else {
                        Integer minutosHoraExtra4 = horaExtra4 % 60;
                        Integer horasHoraExtra4 = (horaExtra4 - minutosHoraExtra4) / 60;

                        arquivo += String.format("%02d", horasHoraExtra4);
                        arquivo += String.format("%02d", minutosHoraExtra4);
                        arquivo += String.format("%04d", resDetalhe.getInt("DOMFERNOT"));
                        arquivo += "N";
                    }

                    // Delays and absences are summed and written as hhmm without a clamp: 45 + 480
                    // = 525 becomes "0845".
                    Integer totalAtrasosFaltas =
                            resDetalhe.getInt("ATRASOS") + resDetalhe.getInt("FALTAS");

                    Integer minutosAtrasosFaltas = totalAtrasosFaltas % 60;
                    Integer horasAtrasosFaltas = (totalAtrasosFaltas - minutosAtrasosFaltas) / 60;

                    arquivo += String.format("%02d", horasAtrasosFaltas);
                    arquivo += String.format("%02d", minutosAtrasosFaltas);

                    // The balance is the four overtime sums minus delays and absences, using the
                    // raw sums computed above. A sign digit comes first: 1 for a positive balance
                    // and 2 for zero or negative. Example: 120 - 45 = 75 gives "1" and then
                    // "0115".
                    Integer saldo = horaExtra1 + horaExtra2 + horaExtra3 + horaExtra4
                            - totalAtrasosFaltas;

                    arquivo += saldo > 0 ? "1" : "2";


                    // For a negative balance both parts come out negative: -130 gives minutes -10
                    // and hours (-130+10)/60 = -2, and Math.abs writes "0210" after the sign digit
                    // 2.
                    Integer minutosSaldo = saldo % 60;
                    Integer horasSaldo = (saldo - minutosSaldo) / 60;

                    arquivo += String.format("%02d", Math.abs(horasSaldo));
                    arquivo += String.format("%02d", Math.abs(minutosSaldo));
                }

                // Shared by both layouts: each detail record ends in \n and takes the next
                // sequence number.
                arquivo += "\n";

                sequencial++;
            }

            // The trailer holds the next unused sequence number followed by "9". With one header
            // and three detail lines, numbered 0 to 3, the trailer is 000000004 followed by 9.
            arquivo += String.format("%09d", sequencial);
            arquivo += "9";

            // The whole file text is returned as the string value "relatorio" inside the success
            // object.
            response = FolhaReturnObject.createSuccessReturnObject("relatorio", arquivo);
        } catch (Exception e) {
            // This action prints and rethrows instead of building an error object or asking for
            // rollback. The response that finally sets is then the empty JsonObject created at the
            // start.
            e.printStackTrace();
            throw e;
        } finally {
            // The three result sets are closed inside one try. If closing one throws, the ones
            // after it are not closed, and all three references are cleared in the catch.
            try {
                if (resCabecalho != null) {
                    resCabecalho.close();
                    resCabecalho = null;
                }

                if (resDetalhe != null) {
                    resDetalhe.close();
                    resDetalhe = null;
                }

                if (resCargaHoraria != null) {
                    resCargaHoraria.close();
                    resCargaHoraria = null;
                }
            } catch (Exception e) {
                resCabecalho = null;
                resDetalhe = null;
                resCargaHoraria = null;
                e.printStackTrace();
            }
            if (sqlCabecalho != null) {
                NativeSql.releaseResources(sqlCabecalho);
                sqlCabecalho = null;
            }

            if (sqlDetalhe != null) {
                NativeSql.releaseResources(sqlDetalhe);
                sqlDetalhe = null;
            }
            if (sqlCargaHoraria != null) {
                NativeSql.releaseResources(sqlCargaHoraria);
                sqlCargaHoraria = null;
            }
            // Here the sessions are closed before the response is set, the reverse of the order
            // used by the other actions.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(response);
        }
    }

    /**
     * <p>
     * Busca as empresas que serão inseridas na tela.
     * </p>
     *
     * @param ctx
     */
    public void getEmpresas(ServiceContext ctx) throws Exception {
        // Returns active companies (TFPEMP.ATIVO = 'S') joined to TSIEMP, ordered by the second
        // column, NOMEFANTASIA, under "EMPRESAS", with CGC sent as INSCRICAO. The numeric CODEMP
        // of each element is what getDepartamentos and getFuncionarios read back from their
        // "empresas" arrays.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject resultJson = null;
        JsonObject empresas = new JsonObject();
        JsonArray result = new JsonArray();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC\t ");
            sql.appendSql("FROM TSIEMP TSI ");
            sql.appendSql("INNER JOIN TFPEMP EMP ON EMP.CODEMP = TSI.CODEMP ");
            sql.appendSql("WHERE EMP.ATIVO = 'S' ");
            sql.appendSql("ORDER BY 2");

            // The query has no parameters. A company without a TFPEMP row is left out by the inner
            // join.
            res = sql.executeQuery();

            while (res.next()) {
                resultJson = new JsonObject();

                // CODEMP is added as a BigDecimal, so it reaches the client as a JSON number, the
                // form that getAsBigDecimal expects in the next two actions.
                resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
                resultJson.addProperty("INSCRICAO", res.getString("CGC"));

                result.add(resultJson);
            }

            // An empty result still gives a success object, with an empty array under "EMPRESAS".
            empresas = FolhaReturnObject.createSuccessReturnObject("EMPRESAS", result);
        } catch (Exception e) {
            empresas = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar as empresas",
                    e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(empresas);
            JdbcWrapper.closeSession(jdbc);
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

    /**
     * <p>
     * Busca os departamentos que serão inseridos na tela.
     * </p>
     *
     * @param ctx
     */
    public void getDepartamentos(ServiceContext ctx) throws Exception {
        // Returns one entry per department that has employees in the selected companies, leaving
        // out employees whose SITUACAO is 0 or 8 or whose VINCULO is 99, ordered by department
        // description under "DEPARTAMENTOS". The request's "empresas" array must hold objects with
        // a numeric CODEMP.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject resultJson = null;
        JsonObject departamentos = new JsonObject();
        JsonArray result = new JsonArray();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            // getAsJsonArray returns null for a missing key, and size() then throws, which ends in
            // the error response.
            JsonArray empresasSelecionadas = requestBody.getAsJsonArray("empresas");
            String[] codigoEmpresas;
            codigoEmpresas = new String[empresasSelecionadas.size()]; // Códigos das empresas
            // para inserir no WHERE

            for (int i = 0; i < empresasSelecionadas.size(); i++) {
                JsonElement aux = empresasSelecionadas.get(i);
                // toPlainString writes the code without an exponent, so a value held as 1E+1
                // becomes "10". The codes are then placed directly into the SQL text rather than
                // bound as parameters.
                codigoEmpresas[i] = aux.getAsJsonObject().getAsJsonPrimitive("CODEMP").getAsBigDecimal()
                        .toPlainString();
            }

            sql = new NativeSql(jdbc);

            sql.appendSql(
                    "SELECT DISTINCT D.CODDEP AS CODDEP, D.DESCRDEP AS DESCRICAO FROM ");
            sql.appendSql(
                    "(SELECT DISTINCT F.CODDEP, E.CODEMP, E.NOMEFANTASIA, F.CODFUNC FROM TFPFUN F ");
            sql.appendSql(
                    "INNER JOIN (SELECT I.NOMEFANTASIA, C.CODEMP FROM TFPEMP C INNER JOIN TSIEMP I ON C.CODEMP = I.CODEMP) E ");
            sql.appendSql("ON E.CODEMP = F.CODEMP  ");
            // The IN list is opened with the first code. An empty "empresas" array makes
            // codigoEmpresas zero-length, so index 0 throws here and the request ends in the error
            // response.
            sql.appendSql(" WHERE F.SITUACAO NOT IN (0, 8) AND F.VINCULO <> 99 AND E.CODEMP IN ("
                    + codigoEmpresas[0]); // Concatenação dos códigos das empresas selecionadas.

            // Each further code is added after a comma: codes 1, 5 and 7 give "IN (1, 5, 7", and
            // the next append closes the list and the inner select.
            for (int i = 1; i < codigoEmpresas.length; i++) {
                sql.appendSql(", " + codigoEmpresas[i]);
            }

            sql.appendSql(") ) A ");
            sql.appendSql("INNER JOIN TFPDEP D ");
            sql.appendSql("ON D.CODDEP = A.CODDEP ");
            // The groups still include the company and its name, but the outer DISTINCT over
            // CODDEP and DESCRICAO leaves one row per department, even when two selected companies
            // share it.
            sql.appendSql("GROUP BY A.CODEMP, D.CODDEP, A.NOMEFANTASIA,  D.DESCRDEP ");
            sql.appendSql("ORDER BY D.DESCRDEP");

            res = sql.executeQuery();

            while (res.next()) {
                resultJson = new JsonObject();

                // CODDEP goes out as a JSON number, the form getFuncionarios reads back with
                // getAsBigDecimal.
                resultJson.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
                resultJson.addProperty("DESCRICAO", res.getString("DESCRICAO"));

                result.add(resultJson);
            }

            departamentos = FolhaReturnObject.createSuccessReturnObject("DEPARTAMENTOS", result);
        } catch (Exception e) {
            departamentos = FolhaReturnObject
                    .createExceptionReturnObject("#Falha# ao buscar os Departamentos", e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(departamentos);
            JdbcWrapper.closeSession(jdbc);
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

    /**
     * <p>
     * Busca os funcionários que serão inseridos na tela.
     * </p>
     *
     * @param ctx
     */
    public void getFuncionarios(ServiceContext ctx) throws Exception {
        // Lists employees of the selected companies, optionally only those in the selected
        // departments, who have at least one TFPAFDT mark between DATINI and DATFIM. Results under
        // "FUNCIONARIOS" carry CODEMP and CODFUNC, the pair that gerarEspelho later reads from its
        // "funcionarios" array to decide which days to write.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject resultJson = null;
        JsonObject funcionarios = new JsonObject();
        JsonArray result = new JsonArray();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            // The period bounds are passed through as the request strings to the named parameters
            // of the EXISTS clause below.
            String DATINI = JsonUtils.getString(requestBody, "DATINI");
            String DATFIM = JsonUtils.getString(requestBody, "DATFIM");

            JsonArray empresasSelecionadas = requestBody.getAsJsonArray("empresas");
            JsonArray departamentosSelecionados = requestBody.getAsJsonArray("departamentos");
            String[] codigoDepartamentos = null;

            String[] codigoEmpresas;
            codigoEmpresas = new String[empresasSelecionadas.size()];

            for (int i = 0; i < empresasSelecionadas.size(); i++) {
                JsonElement aux = empresasSelecionadas.get(i);
                codigoEmpresas[i] = aux.getAsJsonObject().getAsJsonPrimitive("CODEMP").getAsBigDecimal()
                        .toPlainString();
            }

            sql = new NativeSql(jdbc);

            // The query has no ORDER BY, so employees come back in whatever order the database
            // returns.
            sql.appendSql("SELECT FUN.CODFUNC, FUN.NOMEFUNC, FUN.CODEMP, EMP.NOMEFANTASIA FROM TFPFUN FUN ");
            sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
            // The company list is spliced in the same way as in getDepartamentos, and an empty
            // "empresas" array throws at index 0 in the same way.
            sql.appendSql("WHERE FUN.CODEMP IN (" + codigoEmpresas[0]); // Concatenação dos
            // códigos
            // das empresas
            // selecionadas.

            for (int i = 1; i < codigoEmpresas.length; i++) {
                sql.appendSql(", " + codigoEmpresas[i]);
            }

            sql.appendSql(") ");

            // Departments are optional: an empty array adds no filter. A missing "departamentos"
            // key makes getAsJsonArray return null, and size() then throws.
            if (departamentosSelecionados.size() > 0) {
                codigoDepartamentos = new String[departamentosSelecionados.size()];

                for (int i = 0; i < departamentosSelecionados.size(); i++) {
                    JsonElement aux = departamentosSelecionados.get(i);
                    codigoDepartamentos[i] = aux.getAsJsonObject().getAsJsonPrimitive("CODDEP").getAsBigDecimal()
                            .toPlainString();
                }

                // The department codes come from CODDEP with toPlainString and are spliced into
                // the text after the company list, so the clause reads "AND FUN.CODDEP IN (3, 8)"
                // for departments 3 and 8.
                sql.appendSql("AND FUN.CODDEP IN (" + codigoDepartamentos[0]); // Concatenação dos
                // códigos dos departamentos
                // selecionados,
                // caso haja algum.

                for (int i = 1; i < codigoDepartamentos.length; i++) {
                    sql.appendSql(", " + codigoDepartamentos[i]);
                }

                sql.appendSql(") ");
            }

            // The WHERE already begins with the company IN clause, so this AND attaches whether or
            // not the department filter was added.
            sql.appendSql("AND EXISTS (SELECT 1 FROM TFPAFDT ");
            sql.appendSql("WHERE CODEMP = FUN.CODEMP ");
            sql.appendSql("AND CODFUNC = FUN.CODFUNC ");
            sql.appendSql("AND DTMOV BETWEEN :DATINI AND :DATFIM)");

            sql.setNamedParameter("DATINI", DATINI);
            sql.setNamedParameter("DATFIM", DATFIM);

            res = sql.executeQuery();

            while (res.next()) {
                resultJson = new JsonObject();

                resultJson.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                resultJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                // CODEMP is sent as text here, while CODFUNC is a number. gerarEspelho turns both
                // back into text with getAsString when it builds its employee keys.
                resultJson.addProperty("CODEMP", res.getString("CODEMP"));
                resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));

                result.add(resultJson);
            }

            funcionarios = FolhaReturnObject.createSuccessReturnObject("FUNCIONARIOS", result);
        } catch (Exception e) {
            funcionarios = FolhaReturnObject
                    .createExceptionReturnObject("#Falha# ao buscar os Funcionários", e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(funcionarios);
            JdbcWrapper.closeSession(jdbc);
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

    /**
     * <p>
     * Gera o espelho de ponto dos funcionários selecionados na tabela TFPPES.
     * </p>
     *
     * @param ctx
     */
    public void gerarEspelho(ServiceContext ctx) throws Exception {
        // Reads every E, S or untyped clock mark in the period for all companies, ordered by
        // company, employee, day and hour. Consecutive rows of the same employee and day are
        // grouped into one TFPPES row holding up to six times plus one line per mark in HORARIO,
        // TIPO and MOTIVO. Only groups whose company:employee key is in the request's funcionarios
        // list are inserted. Nothing is deleted first; cleanTFPPES is the action that empties the
        // table.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        NativeSql sqlSelect = null;
        NativeSql sqlInsert = null;
        ResultSet res = null;
        // Counts the marks taken into the current group. The first six fill ENTRADA1 through
        // SAIDA3, and later ones fall to the switch default.
        int actualReading;
        // The actual* values hold the key of the row just reached by res.next() inside the
        // grouping loop, and they are copied into the group key on the following pass.
        Timestamp actualDtmov = null;
        BigDecimal actualCodemp = null;
        BigDecimal actualCodfunc = null;
        JsonObject finalResult = new JsonObject();
        // CH receives getCH's sequence number for the group and is bound to the CH column, while
        // actualCh holds the schedule code read from the group's first row.
        BigDecimal CH = null;
        BigDecimal actualCh = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sqlSelect = new NativeSql(jdbc);
            sqlInsert = new NativeSql(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject jsonParameter = JsonUtils.getJsonObject(requestBody, "pk");
            // funcionarios decides which groups are written. The "pk" object is only stored as
            // text in JSONCHAMADO on every inserted row.
            JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");
            String DATINI = JsonUtils.getString(requestBody, "DATINI");
            String DATFIM = JsonUtils.getString(requestBody, "DATFIM");
            List<String> listFuncStrings = new ArrayList<>();

            // Each selected employee becomes a "CODEMP:CODFUNC" text key; CODEMP 1 and CODFUNC 25
            // give "1:25". Each group is checked against this list with contains.
            for (int i = 0; i < funcionarios.size(); i++) {
                String funAtual = funcionarios.get(i).getAsJsonObject().get("CODEMP").getAsString()
                        + ":"
                        + funcionarios.get(i).getAsJsonObject().get("CODFUNC").getAsString();
                listFuncStrings.add(funAtual);
            }

            // The insert text is built once with named parameters, then rebound and executed once
            // for each group that is written.
            sqlInsert.appendSql(" INSERT INTO ");
            sqlInsert.appendSql("     TFPPES ( ");
            sqlInsert.appendSql("         JSONCHAMADO, ");
            sqlInsert.appendSql("         CODEMP, ");
            sqlInsert.appendSql("         CODFUNC, ");
            sqlInsert.appendSql("         DTMOV, ");
            sqlInsert.appendSql("         DIA, ");
            sqlInsert.appendSql("         ENTSAIELETRONICAS, ");
            sqlInsert.appendSql("         ENTRADA1, ");
            sqlInsert.appendSql("         SAIDA1, ");
            sqlInsert.appendSql("         ENTRADA2, ");
            sqlInsert.appendSql("         SAIDA2, ");
            sqlInsert.appendSql("         ENTRADA3, ");
            sqlInsert.appendSql("         SAIDA3, ");
            sqlInsert.appendSql("         CH, ");
            sqlInsert.appendSql("         HORARIO, ");
            sqlInsert.appendSql("         TIPO, ");
            sqlInsert.appendSql("         MOTIVO ");
            sqlInsert.appendSql("     ) ");
            sqlInsert.appendSql(" VALUES ");
            sqlInsert.appendSql("     ( ");
            sqlInsert.appendSql("         :JSONCHAMADO, ");
            sqlInsert.appendSql("         :CODEMP, ");
            sqlInsert.appendSql("         :CODFUNC, ");
            sqlInsert.appendSql("         :DTMOV, ");
            sqlInsert.appendSql("         :DIA, ");
            sqlInsert.appendSql("         :ENTSAIELETRONICAS, ");
            sqlInsert.appendSql("         :ENTRADA1, ");
            sqlInsert.appendSql("         :SAIDA1, ");
            sqlInsert.appendSql("         :ENTRADA2, ");
            sqlInsert.appendSql("         :SAIDA2, ");
            sqlInsert.appendSql("         :ENTRADA3, ");
            sqlInsert.appendSql("         :SAIDA3, ");
            sqlInsert.appendSql("         :CH, ");
            sqlInsert.appendSql("         :HORARIO, ");
            sqlInsert.appendSql("         :TIPO, ");
            sqlInsert.appendSql("         :MOTIVO ");
            sqlInsert.appendSql("     ) ");

            sqlInsert.setReuseStatements(true);

            sqlSelect.appendSql("SELECT ");
            sqlSelect.appendSql("    AFDT.CODEMP, ");
            sqlSelect.appendSql("    AFDT.CODFUNC, ");
            sqlSelect.appendSql("    AFDT.DTMOV, ");
            sqlSelect.appendSql("    AFDT.HORA, ");
            sqlSelect.appendSql("    AFDT.TIPREGISTRO, ");
            sqlSelect.appendSql("    AFDT.TIPMARCACAO, ");
            sqlSelect.appendSql("    AFDT.SEQTIPMARCACAO, ");
            sqlSelect.appendSql("    AFDT.NUOCOR, ");
            sqlSelect.appendSql(
                    "    (SELECT OCO.DTINICOCOR FROM TFPOCO OCO WHERE OCO.NUOCOR = AFDT.NUOCOR ) AS DTINICOCOR, ");
            sqlSelect.appendSql(
                    "    (SELECT OCO.DESCROCOR FROM TFPOCO OCO WHERE OCO.NUOCOR = AFDT.NUOCOR ) AS DESCROCOR, ");
            // CH is the employee's schedule code from TFPFUN. It is taken from the first row of
            // each group and passed to getCH.
            sqlSelect.appendSql(
                    "    (SELECT FUN.CODCARGAHOR FROM TFPFUN FUN WHERE FUN.CODEMP = AFDT.CODEMP AND FUN.CODFUNC = AFDT.CODFUNC) AS CH ");
            sqlSelect.appendSql("FROM TFPAFDT AFDT ");
            // Both bounds are inclusive and bound as the request strings. The select has no
            // company or employee filter: all marks of the period are read, and the employee
            // filter is applied in Java further down.
            sqlSelect.appendSql("WHERE AFDT.DTMOV >= :DATINI AND AFDT.DTMOV <= :DATFIM ");
            // Marks of type E or S and marks with no type are grouped, and any other type is left
            // out of TFPPES entirely.
            sqlSelect.appendSql("AND (TIPMARCACAO IN ('E', 'S') OR TIPMARCACAO IS NULL) ");
            sqlSelect.appendSql("ORDER BY CODEMP, CODFUNC, AFDT.DTMOV, HORA ");

            sqlSelect.setNamedParameter("DATINI", DATINI);
            sqlSelect.setNamedParameter("DATFIM", DATFIM);
            res = sqlSelect.executeQuery();
            // These -1 starting values are never copied into a group key. A group's first pass
            // reads its key from the row itself, and later passes use values set right after
            // res.next().
            actualCodemp = BigDecimal.valueOf(-1L);
            actualCodfunc = BigDecimal.valueOf(-1L);

            // The cursor is moved once before the loop. From then on each outer pass starts on a
            // row not yet grouped, because the inner loop stops either on the first row of the
            // next group or after the last row.
            res.next();
            // isAfterLast turns true once the inner loop's res.next() has run past the final row.
            // The walk then ends after that last group has been written.
            while (!res.isAfterLast()) {

                // Necessário para os casos em que há mais de duas entradas e saídas em um dia.
                BigDecimal ENTRADA1 = null;
                BigDecimal SAIDA1 = null;
                BigDecimal ENTRADA2 = null;
                BigDecimal SAIDA2 = null;
                BigDecimal ENTRADA3 = null;
                BigDecimal SAIDA3 = null;
                // Necessário para os casos em que há mais de duas entradas e saídas em um dia.
                String horEntrada1 = null;
                String horEntrada2 = null;
                String horEntrada3 = null;
                String horSaida1 = null;
                String horSaida2 = null;
                String horSaida3 = null;
                // Necessário para os casos em que há mais de duas entradas e saídas em um dia.
                StringBuilder sbTipo = new StringBuilder();
                StringBuilder sbMotivo = new StringBuilder();
                StringBuilder sbHorario = new StringBuilder();

                StringBuilder ENTSAIELETRONICAS = new StringBuilder();

                actualReading = 0;
                // Read while the cursor is on the group's first row, before the inner loop moves
                // it.
                actualCh = res.getBigDecimal("CH");
                boolean isSameFunc = true;
                BigDecimal lastCodFunc = null;
                BigDecimal lastCodEmp = null;
                Timestamp lastMov = null;
                // Agrupa as marcações do mesmo funcionário e dia em uma única linha.
                while (true) {
                    // isSameFunc compares the row about to be grouped with the group's employee.
                    // On the first row of a group no employee is set yet, so it counts as the same.
                    isSameFunc = lastCodFunc == null
                            || (lastCodFunc.compareTo(res.getBigDecimal("CODFUNC")) == 0
                            && lastCodEmp.compareTo(res.getBigDecimal("CODEMP")) == 0);
                    // The loop breaks before taking the current row when the group already has a
                    // day (lastMov set) and the row is on another day or belongs to another
                    // employee. On a group's first pass lastMov is null and isSameFunc is true, so
                    // that row is always taken. Example: rows (1,10,dayA,800), (1,10,dayA,1200),
                    // (1,10,dayB,800): the first two form one group, and the third breaks the loop
                    // and starts the next group.
                    if ((lastMov != null || !isSameFunc)
                            && (lastMov == null || lastMov.compareTo(res.getTimestamp("DTMOV")) != 0
                            || !isSameFunc)) {
                        break;
                    }

                    // Incremented before the switch, so the first mark of a group is reading 1.
                    actualReading++;

                    // Readings 1 to 6 fill the six time slots in hour order and add one line each
                    // to tipo, motivo and horario. A seventh or later mark matches default and is
                    // left out of all four.
                    switch (actualReading) {
                        case 1:

                            ENTRADA1 = res.getBigDecimal("HORA");
                            sbTipo.append(res.getString("TIPREGISTRO"));
                            sbTipo.append("\n");
                            // A mark without an occurrence still adds an empty line to sbMotivo,
                            // so line n of TIPO, MOTIVO and HORARIO always refers to the same
                            // mark.
                            sbMotivo.append(res.getString("DESCROCOR") != null ? res.getString("DESCROCOR") : "");
                            sbMotivo.append("\n");
                            horEntrada1 = String.format("%3s", ENTRADA1.toString()).replace(' ', '0');
                            // HORA is an hhmm integer without leading zero. Three digits become
                            // "0h:mm" and four become "hh:mm", for example 830 -> "08:30" and 1745
                            // -> "17:45". A value with one or two digits, such as 5 or 45, is first
                            // padded to three digits, giving "00:05" and "00:45".
                            sbHorario
                                    .append(horEntrada1.length() == 3
                                            ? "0" + horEntrada1.substring(0, 1) + ":"
                                            + horEntrada1.substring(1, 3)
                                            : horEntrada1.substring(0, 2) + ":"
                                            + horEntrada1.substring(2, 4));
                            sbHorario.append("\n");
                            break;

                        case 2:
                            SAIDA1 = res.getBigDecimal("HORA");
                            sbTipo.append(res.getString("TIPREGISTRO"));
                            sbTipo.append("\n");
                            sbMotivo.append(res.getString("DESCROCOR") != null ? res.getString("DESCROCOR") : "");
                            sbMotivo.append("\n");
                            horSaida1 = String.format("%3s", SAIDA1.toString()).replace(' ', '0');
                            sbHorario
                                    .append(horSaida1.length() == 3
                                            ? "0" + horSaida1.substring(0, 1) + ":"
                                            + horSaida1.substring(1, 3)
                                            : horSaida1.substring(0, 2) + ":"
                                            + horSaida1.substring(2, 4));
                            sbHorario.append("\n");
                            break;

                        case 3:
                            ENTRADA2 = res.getBigDecimal("HORA");
                            sbTipo.append(res.getString("TIPREGISTRO"));
                            sbTipo.append("\n");
                            sbMotivo.append(res.getString("DESCROCOR") != null ? res.getString("DESCROCOR") : "");
                            sbMotivo.append("\n");
                            horEntrada2 = String.format("%3s", ENTRADA2.toString()).replace(' ', '0');
                            sbHorario
                                    .append(horEntrada2.length() == 3
                                            ? "0" + horEntrada2.substring(0, 1) + ":"
                                            + horEntrada2.substring(1, 3)
                                            : horEntrada2.substring(0, 2) + ":"
                                            + horEntrada2.substring(2, 4));
                            sbHorario.append("\n");
                            break;

                        case 4:
                            SAIDA2 = res.getBigDecimal("HORA");
                            sbTipo.append(res.getString("TIPREGISTRO"));
                            sbTipo.append("\n");
                            sbMotivo.append(res.getString("DESCROCOR") != null ? res.getString("DESCROCOR") : "");
                            sbMotivo.append("\n");
                            horSaida2 = String.format("%3s", SAIDA2.toString()).replace(' ', '0');
                            sbHorario
                                    .append(horSaida2.length() == 3
                                            ? "0" + horSaida2.substring(0, 1) + ":"
                                            + horSaida2.substring(1, 3)
                                            : horSaida2.substring(0, 2) + ":"
                                            + horSaida2.substring(2, 4));
                            sbHorario.append("\n");
                            break;

                        case 5:
                            ENTRADA3 = res.getBigDecimal("HORA");
                            sbTipo.append(res.getString("TIPREGISTRO"));
                            sbTipo.append("\n");
                            sbMotivo.append(res.getString("DESCROCOR") != null ? res.getString("DESCROCOR") : "");
                            sbMotivo.append("\n");
                            horEntrada3 = String.format("%3s", ENTRADA3.toString()).replace(' ', '0');
                            sbHorario
                                    .append(horEntrada3.length() == 3
                                            ? "0" + horEntrada3.substring(0, 1) + ":"
                                            + horEntrada3.substring(1, 3)
                                            : horEntrada3.substring(0, 2) + ":"
                                            + horEntrada3.substring(2, 4));
                            sbHorario.append("\n");
                            break;

                        case 6:
                            SAIDA3 = res.getBigDecimal("HORA");
                            sbTipo.append(res.getString("TIPREGISTRO"));
                            sbTipo.append("\n");
                            sbMotivo.append(res.getString("DESCROCOR") != null ? res.getString("DESCROCOR") : "");
                            sbMotivo.append("\n");
                            horSaida3 = String.format("%3s", SAIDA3.toString()).replace(' ', '0');
                            sbHorario
                                    .append(horSaida3.length() == 3
                                            ? "0" + horSaida3.substring(0, 1) + ":" + horSaida3.substring(1, 3)
                                            : horSaida3.substring(0, 2) + ":" + horSaida3.substring(2, 4));
                            sbHorario.append("\n");
                            break;

                        default:
                            break;
                    }

                    if (lastCodEmp == null && lastCodFunc == null) {
                        isSameFunc = true;
                    }

                    // On the first pass the group key comes from the row itself. Later passes copy
                    // the actual* values, which were read from this same row right after the
                    // previous res.next(), so last* always holds the key of the row just grouped.
                    if (lastMov == null) {
                        lastMov = res.getTimestamp("DTMOV");
                    } else {
                        lastMov = actualDtmov;
                    }
                    if (lastCodEmp == null) {
                        lastCodEmp = res.getBigDecimal("CODEMP");
                    } else {
                        lastCodEmp = actualCodemp;
                    }
                    if (lastCodFunc == null) {
                        lastCodFunc = res.getBigDecimal("CODFUNC");
                    } else {
                        lastCodFunc = actualCodfunc;
                    }

                    // Fim do resultado: grava o último agrupamento.
                    if (!res.next()) {
                        break;
                    }

                    // Read from the freshly advanced row before the next pass compares it with the
                    // group. They become the group key only if that row joins the group.
                    actualCodemp = res.getBigDecimal("CODEMP");
                    actualCodfunc = res.getBigDecimal("CODFUNC");
                    actualDtmov = res.getTimestamp("DTMOV");

                }

                // Only groups of employees named in the request are written; other groups are read
                // and dropped. The key is built from BigDecimal.toString, for example "1:25", and
                // must equal the request's text form exactly.
                if (listFuncStrings.contains(
                        lastCodEmp.toString() + ":"
                                + lastCodFunc.toString())) {
                    // On Oracle the whole "pk" JSON is stored. On other databases it is cut to its
                    // first 600 characters, so a 750-character text keeps characters 0 to 599.
                    if (jdbc.isOracle()) {
                        sqlInsert.setNamedParameter("JSONCHAMADO", jsonParameter.toString());
                    } else {
                        String jsonChamado = jsonParameter.toString();
                        sqlInsert.setNamedParameter("JSONCHAMADO",
                                jsonChamado.substring(0, Math.min(600, jsonChamado.length())));
                    }
                    // Only MOTIVO is cut, to its first 4000 characters; HORARIO and TIPO are
                    // stored whole.
                    if (sbMotivo.toString().length() > 4000) {
                        String aux = sbMotivo.toString();
                        sbMotivo = new StringBuilder(aux.substring(0, 4000));
                    }
                    if (lastMov != null) {
                        // getCH opens its own sessions and returns the position of the group's
                        // weekday in the employee's schedule, or 0. It runs once for each group
                        // that is written.
                        CH = getCH(actualCh, lastMov);
                        sqlInsert.setNamedParameter("CODEMP", lastCodEmp);
                        sqlInsert.setNamedParameter("CODFUNC", lastCodFunc);
                        sqlInsert.setNamedParameter("DTMOV", lastMov);
                        sqlInsert.setNamedParameter("DIA", TimeUtils.getDay(lastMov));
                        sqlInsert.setNamedParameter("ENTSAIELETRONICAS",
                                ENTSAIELETRONICAS.toString());
                        // Slots with no mark stay null, so a day with three marks stores ENTRADA1,
                        // SAIDA1 and ENTRADA2, with the other three columns null.
                        sqlInsert.setNamedParameter("ENTRADA1", ENTRADA1);
                        sqlInsert.setNamedParameter("SAIDA1", SAIDA1);
                        sqlInsert.setNamedParameter("ENTRADA2", ENTRADA2);
                        sqlInsert.setNamedParameter("SAIDA2", SAIDA2);
                        sqlInsert.setNamedParameter("ENTRADA3", ENTRADA3);
                        sqlInsert.setNamedParameter("SAIDA3", SAIDA3);
                        sqlInsert.setNamedParameter("CH", CH);
                        sqlInsert.setNamedParameter("HORARIO", sbHorario.toString());
                        sqlInsert.setNamedParameter("TIPO", sbTipo.toString());
                        sqlInsert.setNamedParameter("MOTIVO", sbMotivo.toString());
                        // A failing insert reaches the catch, which sends the error object and
                        // requests rollback, so rows inserted earlier in this call depend on that
                        // rollback.
                        sqlInsert.executeUpdate();
                    }
                }
            }

            // Em caso de sucesso não há objeto de retorno.
            finalResult = null;
        } catch (Exception e) {
            finalResult = FolhaReturnObject
                    .createExceptionReturnObject("#Não foi possível# gerar o relatorio.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(finalResult);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            // These run even when setup failed before the objects were created. The close on a
            // null res throws inside its own try and is ignored.
            NativeSql.releaseResources(sqlSelect);
            sqlSelect = null;
            NativeSql.releaseResources(sqlInsert);
            sqlInsert = null;
            try {
                res.close();
                res = null;
            } catch (Exception e2) {
                res = null;
            }
        }
    }

    /**
     * Collects the HORA values of the marks with TIPREGISTRO 'O' or 'H' for one employee and day,
     * in hour order, each followed by two spaces. It opens and closes its own JapeSession and JDBC
     * session on every call, and any failure is rethrown to the caller.
     */
    private StringBuilder getENTSAIELETRONICAS(BigDecimal codEmp, BigDecimal codFunc,
                                               Timestamp dtMov)
            throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sqlSelect = null;
        ResultSet res = null;
        StringBuilder hora = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sqlSelect = new NativeSql(jdbc);

            // The filter is by exact company, employee and day, and the day is bound as the
            // Timestamp passed in.
            sqlSelect.appendSql("SELECT HORA FROM TFPAFDT ");
            sqlSelect.appendSql(
                    "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV AND TIPREGISTRO IN('O', 'H') ");
            sqlSelect.appendSql("ORDER BY HORA");

            sqlSelect.setNamedParameter("CODEMP", codEmp);
            sqlSelect.setNamedParameter("CODFUNC", codFunc);
            sqlSelect.setNamedParameter("DTMOV", dtMov);

            res = sqlSelect.executeQuery();
            hora = new StringBuilder();

            // With no matching marks the builder stays empty but not null, because it is created
            // before the loop.
            while (res.next()) {
                hora.append(res.getString("HORA"));
                hora.append("  ");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            NativeSql.releaseResources(sqlSelect);
            sqlSelect = null;
            try {
                res.close();
                res = null;
            } catch (Exception e2) {
                res = null;
            }
        }

        return hora;
    }

    /**
     * Returns the 1-based position, among the schedule's working weekdays ordered by DIASEM, of
     * the weekday of date, or zero when the schedule has no such day. Example: a schedule with
     * rows for DIASEM 2 to 6, numbered 1 to 5, and a date falling on DIASEM 4 gives 3. It opens
     * and closes its own JapeSession and JDBC session on every call.
     */
    private BigDecimal getCH(BigDecimal CH, Timestamp date) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sqlSelect = null;
        ResultSet res = null;
        JsonObject diaCH = null;
        BigDecimal diaSemana = null;
        BigDecimal actualCH = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            // Pegando o dia da Semana

            JsonArray cargaHoraria = new JsonArray();
            // The weekday name comes from SimpleDateFormat with a Portuguese locale. The chain
            // below compares it, ignoring case, to Portuguese names and maps Sunday=1 through
            // Saturday=7, the same numbering as Calendar.DAY_OF_WEEK. If no name matches,
            // diaSemana stays null, and the compareTo at the end throws once any row was read.
            String day = new SimpleDateFormat("EEEE", Locale.forLanguageTag("pt-BR")).format(date.getTime());

            if (day.equalsIgnoreCase("Domingo")) {
                diaSemana = new BigDecimal(1);
            } else if (day.equalsIgnoreCase("Segunda-feira")) {
                diaSemana = new BigDecimal(2);
            } else if (day.equalsIgnoreCase("Terça-feira")) {
                diaSemana = new BigDecimal(3);
            } else if (day.equalsIgnoreCase("Quarta-feira")) {
                diaSemana = new BigDecimal(4);
            } else if (day.equalsIgnoreCase("Quinta-feira")) {
                diaSemana = new BigDecimal(5);
            } else if (day.equalsIgnoreCase("Sexta-feira")) {
                diaSemana = new BigDecimal(6);
            } else if (day.equalsIgnoreCase("Sábado")) {
                diaSemana = new BigDecimal(7);
            }

            // Buscando a sequência da carga horária nesse dia da semana.

            sqlSelect = new NativeSql(jdbc);

            // ROW_NUMBER is applied over the union as a whole, so SEQUENCIA numbers all returned
            // rows 1, 2, 3 and so on in DIASEM order. A weekday that appears in both halves gets
            // two numbers.
            sqlSelect.appendSql(
                    "SELECT CODCARGAHOR, DIASEM, ROW_NUMBER() OVER( ORDER BY DIASEM) AS SEQUENCIA, ESCALONAR, ENTRADA1, SAIDA1, ENTRADA2, SAIDA2 FROM ");
            sqlSelect.appendSql(
                    "(SELECT DISTINCT HOR.CODCARGAHOR * 1.0 AS CODCARGAHOR ,HOR.DIASEM * 1.0 AS DIASEM ,CGH.ESCALONAR ");
            sqlSelect.appendSql(
                    ",(SELECT ENTRADA FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND TURNO = 1 AND DIASEM = HOR.DIASEM) * 1.0 AS ENTRADA1 ");
            sqlSelect.appendSql(
                    ",(SELECT SAIDA FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND TURNO = 1 AND DIASEM = HOR.DIASEM) * 1.0  AS SAIDA1 ");
            sqlSelect.appendSql(
                    ",(SELECT ENTRADA FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND TURNO = 2 AND DIASEM = HOR.DIASEM) * 1.0  AS ENTRADA2 ");
            sqlSelect.appendSql(
                    ",(SELECT SAIDA FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND TURNO = 2 AND DIASEM = HOR.DIASEM) * 1.0  AS SAIDA2 ");
            sqlSelect.appendSql("FROM TFPCGH CGH, TFPHOR HOR ");
            sqlSelect.appendSql("WHERE CGH.CODCARGAHOR = :CODCARGAHOR ");
            sqlSelect.appendSql("AND HOR.CODCARGAHOR = CGH.CODCARGAHOR ");
            // The first half keeps weekdays whose turn 1 or turn 2 has both entry and exit above
            // zero, and reports turns 1 and 2 as ENTRADA1 to SAIDA2.
            sqlSelect.appendSql("AND ((((SELECT ENTRADA FROM TFPHOR ");
            sqlSelect.appendSql("WHERE CODCARGAHOR = CGH.CODCARGAHOR AND TURNO = 1 ");
            sqlSelect.appendSql("AND DIASEM = HOR.DIASEM) > 0) ");
            sqlSelect.appendSql("AND ((SELECT SAIDA FROM TFPHOR ");
            sqlSelect.appendSql("WHERE CODCARGAHOR = CGH.CODCARGAHOR AND TURNO = 1 ");
            sqlSelect.appendSql("AND DIASEM = HOR.DIASEM) > 0)) OR ");
            sqlSelect.appendSql("(((SELECT ENTRADA FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR ");
            sqlSelect.appendSql("AND TURNO = 2 AND DIASEM = HOR.DIASEM) > 0) ");
            sqlSelect.appendSql("AND ((SELECT SAIDA FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR ");
            sqlSelect.appendSql("AND TURNO = 2 AND DIASEM = HOR.DIASEM) > 0))) ");

            sqlSelect.appendSql("UNION ALL ");

            // The second half adds a row for each weekday whose turn 3 has an entry above zero,
            // reporting turns 3 and 4 in the same four columns.
            sqlSelect.appendSql(
                    "SELECT DISTINCT HOR.CODCARGAHOR * 1.0 AS CODCARGAHOR ,HOR.DIASEM * 1.0 AS DIASEM ,CGH.ESCALONAR ");
            sqlSelect.appendSql(
                    ",(SELECT ENTRADA FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND TURNO = 3 AND DIASEM = HOR.DIASEM) * 1.0  AS ENTRADA1 ");
            sqlSelect.appendSql(
                    ",(SELECT SAIDA FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND TURNO = 3 AND DIASEM = HOR.DIASEM) * 1.0  AS SAIDA1 ");
            sqlSelect.appendSql(
                    ",(SELECT ENTRADA FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND TURNO = 4 AND DIASEM = HOR.DIASEM) * 1.0  AS ENTRADA2 ");
            sqlSelect.appendSql(
                    ",(SELECT SAIDA FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND TURNO = 4 AND DIASEM = HOR.DIASEM) * 1.0  AS SAIDA2 ");
            sqlSelect.appendSql("FROM TFPCGH CGH, TFPHOR HOR ");
            sqlSelect.appendSql("WHERE CGH.CODCARGAHOR = :CODCARGAHOR ");
            sqlSelect.appendSql("AND HOR.CODCARGAHOR = CGH.CODCARGAHOR ");

            // Oracle does not accept AS before a table alias, and other databases such as SQL
            // Server require an alias on a derived table, so only the non-Oracle text ends with
            // "AS T".
            if (jdbc.isOracle()) {
                sqlSelect.appendSql(
                        "AND ((SELECT ENTRADA FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND TURNO = 3 AND DIASEM = HOR.DIASEM) > 0)) "
                                + "ORDER BY DIASEM");
            } else {
                sqlSelect.appendSql(
                        "AND ((SELECT ENTRADA FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND TURNO = 3 AND DIASEM = HOR.DIASEM) > 0)) AS T "
                                + "ORDER BY DIASEM");
            }

            sqlSelect.setNamedParameter("CODCARGAHOR", CH);

            res = sqlSelect.executeQuery();

            // Only DIASEM and SEQUENCIA are kept from each row; the times and ESCALONAR are
            // selected but not read here.
            while (res.next()) {
                diaCH = new JsonObject();
                diaCH.addProperty("DIASEM", res.getBigDecimal("DIASEM"));
                diaCH.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));

                cargaHoraria.add(diaCH);
            }

            // The scan keeps the last row whose DIASEM equals the date's weekday, so when a
            // weekday appears in both halves, the higher sequence wins.
            for (int i = 0; i < cargaHoraria.size(); i++) {
                if (diaSemana.compareTo(cargaHoraria.get(i).getAsJsonObject().get("DIASEM")
                        .getAsBigDecimal()) == 0) {
                    actualCH = cargaHoraria.get(i).getAsJsonObject().get("SEQUENCIA")
                            .getAsBigDecimal();
                }
            }

            // A schedule with no rows, or no row for that weekday, yields ZERO rather than null,
            // so the CH column written by gerarEspelho is always a number.
            if (actualCH == null) {
                actualCH = BigDecimal.ZERO;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            NativeSql.releaseResources(sqlSelect);
            sqlSelect = null;
            try {
                res.close();
                res = null;
            } catch (Exception e2) {
                res = null;
            }
        }

        return actualCH;
    }

    /**
     * <p>
     * Deleta os dados da tabela TFPPES.
     * </p>
     *
     * @param ctx
     */
    public void cleanTFPPES(ServiceContext ctx) throws Exception {
        // Deletes every row of TFPPES with no filter by company, employee or period. gerarEspelho
        // only inserts, so this action is what removes rows written earlier.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject cleanTFPPES = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);

            // The statement has no parameters and takes nothing from the request body.
            sql.appendSql("DELETE FROM TFPPES");

            sql.executeUpdate();

        } catch (Exception e) {
            cleanTFPPES = FolhaReturnObject.createExceptionReturnObject(
                    "#Falha# ao buscar o maior valor de código das tabelas", e);
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            // On success the response stays the empty JsonObject created at the start; only the
            // error path replaces it.
            ctx.setJsonResponse(cleanTFPPES);
            JdbcWrapper.closeSession(jdbc);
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
}
