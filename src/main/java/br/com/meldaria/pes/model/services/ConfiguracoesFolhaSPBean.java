/*
 * Serves the payroll module's client calls, each taking a ServiceContext and writing its JSON
 * result back to it. Per-user settings are read and saved through FolhaConfigUtils under fixed
 * numeric slots, with each getter reading the slot its setter writes. Maintenance and import
 * methods open a JapeSession and a payroll JDBC session first. Imports fetch a JSON index over
 * HTTP and insert only rows whose key columns are not yet present. Report imports also register
 * report keys, store report files and update TSIPAR parameters. Most database endpoints catch
 * failures, mark the inherited EJB context rollback-only and return an error object built by
 * FolhaReturnObject.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.folha.FeriadoUtilFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.RegrasHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;

import org.apache.commons.io.IOUtils;

/**
 * The context field checked before setRollbackOnly is not declared here, so it comes from
 * BaseSPBean; it may be null, which is why every use is guarded.
 */
public class ConfiguracoesFolhaSPBean extends BaseSPBean implements SessionBean {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Used only by importarRelatorios: an index entry with VERSION 4 is skipped with a console
	 * message, while VERSION 3 or lower goes on to the database-type and parameter checks.
	 */
	private final static int VERSAOATUALRELAT = 3; //Versão atual que os relatórios deverão estar para funcionar corretamente
	
	/**
	 * Per-report holder filled from one relat_info entry (NOME, QNTARQ, VERSION, ATUALIZAPARAM,
	 * PARAMETRO, TPRELAT, DBTYPE, TIPO) and passed to insereChaveRelatorio; a new one is created
	 * for each entry, so no values carry over between reports.
	 */
	class RelatorioGeral{
		String relatName;
		int qntFiles;
		int version;
		boolean atualizaParam;
		String parametro;
		String tpRelat;
		String dbType;
		String relType;
	}

    // get all logged-user default configurations in folha
    public void getAllConfigurations(ServiceContext ctx) throws Exception {
        // Returns whatever FolhaConfigUtils collects for the logged user, with no filtering or
        // reshaping here.
        ctx.setJsonResponse(FolhaConfigUtils.getAllLoggedConfigurations());
    }

    /**
     * @param ctx ServiceContext services
     * @throws Exception Throws an exception, if it can't be gotten
     */
    public void getTheme(ServiceContext ctx) throws Exception {
        // Reads slot 1, the same slot setTheme writes, so the theme saved by the client is what
        // comes back; getAsJsonObject fails if that slot does not hold an object.
        ctx.setJsonResponse(FolhaConfigUtils.getLoggedConfigurations(1).getAsJsonObject());
    }

    /**
     * @param ctx ServiceContext services
     * @throws Exception Throws an exception, if it can not be saved
     */
    public void setTheme(ServiceContext ctx) throws Exception {
        JsonObject resultJson = new JsonObject();
        // The whole request body is stored as slot 1, replacing the previous theme, and the
        // boolean from saveConfiguration becomes the "success" flag.
        resultJson.addProperty("success", (Boolean.valueOf(FolhaConfigUtils.saveConfiguration(ctx.getJsonRequestBody(), 1))));
        ctx.setJsonResponse(resultJson);
    }

    // ===========================================================================
    // Analytic Configs
    // ===========================================================================

    /**
     * @param ctx ServiceContext services
     * @throws Exception Throws an exception, if it can not be got
     */
    public void getAnalyticConfiguration(ServiceContext ctx) throws Exception {
        // Slot 3 holds an object with an "analytics" array of {id, sequencia, score, ...} entries,
        // as written by setAnalyticConfiguration.
        ctx.setJsonResponse(FolhaConfigUtils.getLoggedConfigurations(3).getAsJsonObject());
    }

    public void getNovidadesVisualizadas(ServiceContext ctx) throws Exception {
        // Slot 17 is returned as stored, without the getAsJsonObject conversion the other getters
        // apply.
        ctx.setJsonResponse(FolhaConfigUtils.getLoggedConfigurations(17));
    }

    public void setNovidadesVisualizadas(ServiceContext ctx) throws Exception {
        JsonObject resultJson = new JsonObject();
        // Only the "novidades" sub-object of the request is stored; other request keys are dropped
        // and the previous slot 17 content is replaced.
        JsonObject novidades = JsonUtils.getJsonObject(ctx.getJsonRequestBody(), "novidades");
        resultJson.addProperty("success", (Boolean.valueOf(FolhaConfigUtils.saveConfiguration(novidades, 17))));
        ctx.setJsonResponse(resultJson);
    }

    public void getFiltro(ServiceContext ctx) throws Exception {

        JsonObject requestBody = ctx.getJsonRequestBody();
        JsonObject result = new JsonObject();
        JsonArray filterArray = new JsonArray();
        String tela = JsonUtils.getString(requestBody, "tela");
        String filtro = JsonUtils.getString(requestBody, "filtro");
        // Slot 12 is a two-level map: screen name, then filter name, then an array of filter
        // options.
        JsonObject configFiltros = FolhaConfigUtils.getLoggedConfigurations(12);

        // Each level is checked for absence and JSON null, so a missing screen or filter gives an
        // empty list instead of an exception.
        if (configFiltros != null && configFiltros.get(tela) != null && !configFiltros.get(tela).isJsonNull()) {
            JsonObject telaObj = JsonUtils.getJsonObject(configFiltros, tela);

            if (telaObj.get(filtro) != null && !telaObj.get(filtro).isJsonNull()) {
                filterArray = JsonUtils.getJsonArray(telaObj, filtro);
            }
        }
        // filterOptions is always present in the response; it stays the empty array created above
        // when nothing is stored.
        result.add("filterOptions", filterArray);
        ctx.setJsonResponse(result);
    }

    public void setFiltro(ServiceContext ctx) throws Exception {

        JsonObject requestBody = ctx.getJsonRequestBody();
        String tela = JsonUtils.getString(requestBody, "tela");
        String filtro = JsonUtils.getString(requestBody, "filtro");
        JsonArray filtroObj = JsonUtils.getJsonArray(requestBody, "filterOptions");
        // Read-modify-write of the whole slot: the stored object is loaded, one screen/filter
        // entry is changed, and the complete object is saved back, so other screens and filters
        // are kept.
        JsonObject configFiltros = FolhaConfigUtils.getLoggedConfigurations(12);
        JsonObject telaObj = null;

        if (configFiltros == null) {
            configFiltros = new JsonObject();
        }
        if (configFiltros.get(tela) != null && !configFiltros.get(tela).isJsonNull()) {
            telaObj = JsonUtils.getJsonObject(configFiltros, tela);
        } else {
            telaObj = new JsonObject();
        }

        // JsonObject.add replaces any existing array under the same filter name, so the client's
        // list overwrites the stored one rather than merging with it.
        telaObj.add(filtro, filtroObj);
        configFiltros.add(tela, telaObj);
        // The boolean returned by saveConfiguration is discarded and no JSON response is set.
        FolhaConfigUtils.saveConfiguration(configFiltros, 12);
    }

    public void resetarCaches(ServiceContext ctx) throws Exception {
        // Only the holiday cache in FeriadoUtilFolha is cleared; no response body is set.
        FeriadoUtilFolha.resetaFeriados();
    }

    /**
     * @param ctx ServiceContext services
     * @throws Exception Throws an exception, if it can not be saved
     */
    public void setAnalyticConfiguration(ServiceContext ctx) throws Exception {
        JsonObject resultJson = new JsonObject();
        JsonObject requestBody = new JsonObject();
        requestBody = ctx.getJsonRequestBody();

        // "default" is checked first, so a body carrying both "default" and "save" takes the
        // default branch; a body with neither returns an empty JSON object without saving.
        if (requestBody.has("default")) {
            JsonArray arrayAnalytics = JsonUtils.getJsonArray(requestBody, "analytics");
            JsonObject config = new JsonObject();
            config.add("analytics", arrayAnalytics);
            // Default mode stores the client's analytics array as the entire slot 3 content,
            // discarding any scores kept before.
            resultJson.addProperty("success", (Boolean.valueOf(FolhaConfigUtils.saveConfiguration(config, 3))));
        } else if (requestBody.has("save")) {
            BigDecimal id = JsonUtils.getBigDecimal(requestBody, "id");
            BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
            BigDecimal score = JsonUtils.getBigDecimal(requestBody, "rate");
            // Save mode rebuilds the stored list entry by entry, changing only the entry whose id
            // matches the request.
            JsonObject configuration = FolhaConfigUtils.getLoggedConfigurations(3);
            JsonArray arrayAux = JsonUtils.getJsonArray(configuration, "analytics");
            JsonArray configurations = new JsonArray();

            for (JsonElement aux : arrayAux) {

                JsonObject auxConfig = new JsonObject();
                JsonObject config = new JsonObject();
                auxConfig = aux.getAsJsonObject();
                BigDecimal auxID = JsonUtils.getBigDecimal(auxConfig, "id");
                // BigDecimal.equals also compares scale, so a stored id 5 and a requested id 5.0
                // do not match and the entry is left as it was.
                if (auxID.equals(id)) {
                    config.addProperty("id", id);
                    config.addProperty("sequencia", sequencia);
                    config.addProperty("score", score);
                  // se o score for menor ou igual a 2 ele coloca como não agradar o user
                    if(score.intValue() <= 2)
                    {
                    	// score.intValue() truncates, so a rate of 2.9 becomes 2 and sets deslike
                    	// true, while 3 sets it false.
                    	config.addProperty("deslike", true);                      	
                    }
                    else
                    {
                    	config.addProperty("deslike", false);
                    }
                } else {
                    // Non-matching entries are rebuilt with only id, sequencia and score, so any
                    // other property they held, such as deslike, is not written back.
                    config.addProperty("id", auxID);
                    config.addProperty("sequencia", JsonUtils.getBigDecimal(auxConfig, "sequencia"));
                    config.addProperty("score", JsonUtils.getBigDecimal(auxConfig, "score"));
                }

                configurations.add(config);

            }

            JsonObject config = new JsonObject();
            config.add("analytics", configurations);
            // The rebuilt list replaces slot 3 entirely, and the save result becomes the "success"
            // flag.
            resultJson.addProperty("success", (Boolean.valueOf(FolhaConfigUtils.saveConfiguration(config, 3))));
        }
        ctx.setJsonResponse(resultJson);
    }

    // ===========================================================================
    // Atualizacao de scripts da folha
    // ===========================================================================

    public void atualizaScripts(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        // Same opening sequence as the other database methods: open the Jape session, take the
        // JDBC wrapper from the DWF facade, then open the payroll session on it before running any
        // SQL.
        hnd = JapeSession.open();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        jdbc = dwfFacade.getJdbcWrapper();
        JdbcWrapperFolha.openSession(jdbc);
        ScriptUpdater sc = new ScriptUpdater(jdbc, dwfFacade);
        // The null argument is passed through to ScriptUpdater.runScriptUpdate; the response
        // reports success whenever this call returns, and any exception leaves the method before a
        // response is set.
        sc.runScriptUpdate(null);
        
        JsonObject resultJson = new JsonObject();
        resultJson.addProperty("success", (Boolean.valueOf(true)));
        ctx.setJsonResponse(resultJson);

        // The session is closed only after the response is built.
        JapeSession.close(hnd);
    }
    
 // ===========================================================================
    // Criar tabela TFPPRE dummy
    // ===========================================================================

    public void createDummyTFPPRE(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        hnd = JapeSession.open();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        jdbc = dwfFacade.getJdbcWrapper();
        JdbcWrapperFolha.openSession(jdbc);
       
        RegrasHelper rh = new RegrasHelper();
        // The table checks are done entirely inside RegrasHelper; this method only wraps them in a
        // session and reports success when the call returns.
        rh.verificarCorrespondenciaTabelas(jdbc);
        
        JsonObject resultJson = new JsonObject();
        resultJson.addProperty("success", (Boolean.valueOf(true)));
        ctx.setJsonResponse(resultJson);

        JapeSession.close(hnd);
    }
    

    // ===========================================================================
    // CBO
    // ===========================================================================

    public void importarCBO(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject resultJson = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);
            // the update repository; the setting pes.repo.url points it at this machine
            importFromRepo(getInfoFromS3(System.getProperty("pes.repo.url", "http://localhost:8098/") + "folha-data-repository/repo_info.json"), null, jdbc);
            // Success is reported only if every table entry in the index was processed; an
            // exception in any one entry stops the loop and skips the rest.
            resultJson.addProperty("success", (Boolean.valueOf(true)));
        } catch (Exception e) {
            // Marking the context rollback-only causes the container to undo rows already inserted
            // for earlier tables in the same transaction.
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar a importação!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            // Set in finally so the caller gets either the success flag or the error object, and
            // the Jape session is closed on both paths.
            ctx.setJsonResponse(resultJson);
            JapeSession.close(hnd);
        }
    }
    
    // ===========================================================================
    // RELATORIOS
    // ===========================================================================
    
    public void importarRelatorios(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject resultJson = new JsonObject();
        
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);
            // The report index is fetched from the same repository base as the CBO data and handed
            // to the private importarRelatorios overload, which does all the per-report work.
            importarRelatorios(getInfoFromS3(System.getProperty("pes.repo.url", "http://localhost:8098/") + "folha-relatorios/relat_info.json"), jdbc);
            resultJson.addProperty("success", (Boolean.valueOf(true)));
            
        } catch(Exception e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar a importação!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(resultJson);
            JapeSession.close(hnd);
        }
    }
    
    // ===========================================================================
    // Campos Opcionais
    // ===========================================================================

    public void getCamposOpcionais(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject resultJson = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);

            // Seeds the CONFID 6 row with the default field list when it is missing, so the SELECT
            // below finds a row on first use.
            verificaCampoOpcionaisAdmissao(jdbc);

            sql.appendSql("SELECT CONFIG FROM TFPCONF WHERE CONFID = 6");

            res = sql.executeQuery();

            // Each row replaces resultJson, so if several rows exist the last one is returned;
            // with no rows, resultJson stays null.
            while (res.next()) {
                resultJson = new JsonObject();
                resultJson.addProperty("CONFIG", res.getString("CONFIG"));
            }
            // CONFIG is returned as the raw JSON text from the column, not parsed into an array;
            // the client has to parse it.
            result = FolhaReturnObject.createSuccessReturnObject("fields", resultJson);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os campos adicionais para requisição de admissão.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
            // Statement and result set are released after the response is set and the session
            // closed, whether the method succeeded or failed.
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

    public void verificaCampoOpcionaisAdmissao(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        NativeSql sqlInsert = null;

        try {
            sql = new NativeSql(jdbc);
            sqlInsert = new NativeSql(jdbc);
            sql.appendSql("SELECT CONFIG FROM TFPCONF WHERE CONFID = 6");

            res = sql.executeQuery();

            // The default list is inserted only when no CONFID 6 row exists, with CODUSU 0, so an
            // existing customized list is never overwritten here.
            if (!res.next()) {
                sqlInsert.setNamedParameter("CONFIG", arrayCamposOpcionais().toString());
                sqlInsert.appendSql("INSERT INTO TFPCONF (CONFID, CONFIG, CODUSU ) VALUES (6, :CONFIG, 0)");
                sqlInsert.executeUpdate();
            }
        } catch (Exception e) {
            // The stack trace is printed and the exception is rethrown, so getCamposOpcionais'
            // catch builds the error response and marks the rollback.
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (sqlInsert != null) {
                NativeSql.releaseResources(sqlInsert);
                sqlInsert = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
    }

    /**
     * Builds the default admission field list stored on first use. Each entry has a column name, a
     * display label, a type letter (I, D, S or F), selected set to "N", and an entity name or an
     * empty string.
     */
    private JsonArray arrayCamposOpcionais() {
        JsonArray campos = new JsonArray();

        campos.add(montaJSON("ANOCHEGPAIS", "Ano chegada ao país", "I", "N", ""));
        campos.add(montaJSON("DEPENDIRF", "Dependentes IRF", "I", "N", ""));
        campos.add(montaJSON("DEPENDSALFAM", "Dependentes salário família", "I", "N", ""));
        campos.add(montaJSON("MESDIA", "Mês e dia nascimento", "I", "N", ""));
        campos.add(montaJSON("DTCARTEIRASAUDE", "Data carteira saúde", "D", "N", ""));
        campos.add(montaJSON("CODBCO", "Banco", "I", "N", ""));
        campos.add(montaJSON("CODAGE", "Agência bancária", "I", "N", ""));
        campos.add(montaJSON("CODCTABCO", "Conta bancária", "S", "N", ""));
        campos.add(montaJSON("CTAFGTS", "Conta do FGTS", "S", "N", ""));
        campos.add(montaJSON("CODSAQ", "Código do Saque", "I", "N", ""));
        campos.add(montaJSON("NUMCARTAOPONTO", "Número do Cartão de Ponto", "I", "N", ""));
        campos.add(montaJSON("TIPRECEB", "Tipo de recebimento", "S", "N", ""));
        campos.add(montaJSON("CODPARC", "Cód. Parceiro", "I", "N", "Parceiro"));
        campos.add(montaJSON("CODTOMADOR", "Tomador", "I", "N", "FuncionarioTomador"));
        campos.add(montaJSON("PARTPAT", "Programa de Alimentação do Trabalhador", "S", "N", ""));
        campos.add(montaJSON("NACIONALPAIS", "Naturalidade da mãe", "I", "N", "FuncionarioNaturalidadeMae"));
        campos.add(montaJSON("DIACADPIS", "Dia de cadastro no PIS", "I", "N", ""));
        campos.add(montaJSON("DTVALPAIS", "Dt. validade visto", "D", "N", ""));
        campos.add(montaJSON("SITPAIS", "Situação no país", "S", "N", ""));
        campos.add(montaJSON("REMUMINIMA", "Remuneração mínima  assegurada", "F", "N", ""));
        campos.add(montaJSON("TIPCONTA", "Tipo de conta", "S", "N", ""));
        campos.add(montaJSON("SINDICALIZADO", "Filiado ao Sindicato de Classe", "S", "N", ""));
        campos.add(montaJSON("CODEMPORIG", "Empresa origem", "I", "N", "FuncionarioOrigem"));
        campos.add(montaJSON("CODFUNCORIG", "Funcionário Origem", "I", "N", "FuncionarioOrigem"));
        campos.add(montaJSON("TIPPONTO", "Ultiliza Ponto Manual / Mecânico", "S", "N", ""));
        campos.add(montaJSON("DIAAPURAPONTO", "Dia de início da apuração", "I", "N", ""));
        campos.add(montaJSON("DIRRECIPROCO", "Possui cláusula de direito recíproco", "S", "N", ""));
        campos.add(montaJSON("POSSUIRRA", "Possui RRA", "S", "N", ""));
        campos.add(montaJSON("QUEMPAGARRA", "Quem Paga RRA", "I", "N", ""));
        campos.add(montaJSON("NROPROCESSORRA", "Nro Proc./Rec. RRA", "S", "N", ""));
        campos.add(montaJSON("DTLAUDORRA", "Data Laudo", "D", "N", ""));
        campos.add(montaJSON("CAIXAPOSTAL", "Cx. Postal", "S", "N", ""));
        campos.add(montaJSON("NRONATURAL", "Número Naturalização", "S", "N", ""));
        campos.add(montaJSON("DTNATURAL", "Data Naturalização", "D", "N", ""));
        campos.add(montaJSON("NRORIC", "Número RIC", "S", "N", ""));
        campos.add(montaJSON("ORGAORIC", "Órgão Expedidor RIC", "S", "N", ""));
        campos.add(montaJSON("DTEMIRIC", "Data de emissão RIC", "D", "N", ""));
        campos.add(montaJSON("CODCIDRIC", "Município", "I", "N", "Cidade"));
        campos.add(montaJSON("TIPCERTIDAO", "Tipo Certidão", "S", "N", ""));
        campos.add(montaJSON("NROCERTCIVIL", "Nro Certidão", "S", "N", ""));
        campos.add(montaJSON("CARTORIO", "Cartório", "S", "N", ""));
        campos.add(montaJSON("NROLIVROREG", "Nro Livro Reg.", "S", "N", ""));
        campos.add(montaJSON("DTEMICERTCIVIL", "Dt. Emissao Reg. Civil", "D", "N", ""));
        campos.add(montaJSON("CODCIDCERTCIVIL", "Cód. Cid. Certificado Civil", "I", "N", "Cidade"));
        campos.add(montaJSON("NUREQUISICAO", "Nro. Requisição", "I", "N", ""));
        campos.add(montaJSON("CODCARREIRA", "Cód. Carreira", "I", "N", "Carreiras"));
        campos.add(montaJSON("TEMPOPARCIAL", "Tempo Parcial", "S", "N", ""));
        campos.add(montaJSON("SEMINTEGRAL", "Semana Integ.", "S", "N", ""));
        campos.add(montaJSON("COMPSALARIO", "Tipo de Remuneração", "S", "N", ""));
        campos.add(montaJSON("COMPENSASABADO", "Compensa Sábado", "S", "N", ""));
        campos.add(montaJSON("NOMEARQHOMOLOGNET", "Arquivo Homolognet", "S", "N", ""));
        campos.add(montaJSON("DISPENSAPONTO", "Dispensado Ponto", "S", "N", ""));
        campos.add(montaJSON("CODPAISNAC", "Pais de Nascimento", "I", "N", "Pais"));
        campos.add(montaJSON("NROC", "Nro. OC", "S", "N", ""));
        campos.add(montaJSON("ORGAOOC", "Orgão OC", "S", "N", ""));
        campos.add(montaJSON("DTEXPOC", "Data de expedição OC", "D", "N", ""));
        campos.add(montaJSON("DTVALOC", "Data Validade OC", "D", "N", ""));
        campos.add(montaJSON("CONTTRABTEMP", "Contrato Trabalho Temporário", "I", "N", ""));
        campos.add(montaJSON("CNPJEMPANT", "CNPJ Empresa Anterior", "S", "N", ""));
        campos.add(montaJSON("MATRICULAEMPANT", "Matricula Empresa Anterior", "S", "N", ""));
        campos.add(montaJSON("DTVINCEMPANT", "AData In. Vínculo", "D", "N", ""));
        campos.add(montaJSON("OBSEMPANT", "Observação Empresa anterior", "S", "N", ""));
        campos.add(montaJSON("CNPJEMPCED", "CNPJ Empresa Cedida", "S", "N", ""));
        campos.add(montaJSON("MATRICULAEMPCED", "Observação Empresa Cedida", "S", "N", ""));
        campos.add(montaJSON("DTADMEMPCED", "Data Adm. Trabalhador Cedido", "D", "N", ""));
        campos.add(montaJSON("INFOONUS", "Info. Onus?", "I", "N", ""));
        campos.add(montaJSON("DTASO", "Data ASO", "D", "N", ""));
        campos.add(montaJSON("MEDICOASO", "Médico ASO", "S", "N", ""));
        campos.add(montaJSON("TELMEDICOASO", "Telefone médico do ASO", "S", "N", ""));
        campos.add(montaJSON("CRMMEDICOASO", "Médioco Responsável ASO", "S", "N", ""));
        campos.add(montaJSON("UFCRMMEDASO", "UF CRM Médico ASO", "S", "N", ""));
        campos.add(montaJSON("CAGEDADM", "Gerou CAGED", "S", "N", ""));
        campos.add(montaJSON("DTLOTENIS", "Data Lote NIS", "D", "N", ""));
        campos.add(montaJSON("NUMLOTENIS", "Num. Lote NIS", "I", "N", ""));
        campos.add(montaJSON("CODEMPRESPNIS", "Cód. Empresa Resp. NIS", "I", "N", ""));
        campos.add(montaJSON("NISENVIADO", "NIS Enviado", "S", "N", ""));
        campos.add(montaJSON("CODNIVEL", "Cód. Nível", "I", "N", "Nivel"));
        campos.add(montaJSON("STEP", "STEP", "S", "N", ""));
        campos.add(montaJSON("NROFOLHAREG", "Nro Folha Reg.", "S", "N", ""));
        campos.add(montaJSON("TRABAPOSENT", "Trabalhador Aposentado?", "S", "N", ""));
        campos.add(montaJSON("OBSVARIAVEL", "Obs. Remuneração Váriavel", "S", "N", ""));
        campos.add(montaJSON("JUSTCONTR", "Justificativa de Contratação", "S", "N", ""));
        campos.add(montaJSON("TPINCLCONTR", "Tipo Inclusão Contratual", "S", "N", ""));
        campos.add(montaJSON("TEMDESCASSIST", "Tem desconto assistencial?", "S", "N", ""));
        campos.add(montaJSON("TPINSCTOMADOR", "Tipo de inscrição Tomador", "I", "N", ""));
        campos.add(montaJSON("TPINSCESTABVINC", "Tipo de inscrição Estabelecimento de Vínculo", "I", "N", ""));
        campos.add(montaJSON("NRINSCTOMADOR", "Nro. Inscrição Estabelecimento", "S", "N", ""));
        campos.add(montaJSON("NRINSCESTABVINC", "Nro. Inscrição Estabeleciomento Vinculo", "S", "N", ""));
        campos.add(montaJSON("INDMV", "Ind. desconto INSS", "I", "N", ""));
        campos.add(montaJSON("TEMCONTRIBSINDICAL", "Tem Contr. Sindical", "S", "N", ""));
        campos.add(montaJSON("APRENDIZGRAVIDA", "Aprendiz Grávida", "S", "N", ""));
        campos.add(montaJSON("NRCONTR", "Contrato Consig.FGTS", "S", "N", ""));
        campos.add(montaJSON("NUPROCESSOTRAB", "Nro. Processo Trabalhista", "I", "N", ""));
        campos.add(montaJSON("CODCATEGTRABCEDIDO", "Cód. Categoria Trabalhador Cedido", "I", "N", ""));
        campos.add(montaJSON("TPREGTRABCED", "Tipo de regime trabalhador cedido", "I", "N", ""));
        campos.add(montaJSON("TPREGPREVCED", "Tipo de regime previdencia Cedido", "I", "N", ""));
        campos.add(montaJSON("INDNIF", "Identificação Fiscal (NIF)", "I", "N", ""));
        campos.add(montaJSON("NIFBENEF", "Número NIF", "S", "N", ""));
        campos.add(montaJSON("DTTRANSFDEST", "Data Transferido", "D", "N", ""));
        campos.add(montaJSON("SALPROFESSOR", "Salário Professor", "F", "N", ""));
        campos.add(montaJSON("METERG", "METERG", "S", "N", ""));
        campos.add(montaJSON("DSCATIVDES", "Descrição Atividades", "S", "N", ""));

        return campos;
    }

    /**
     * Produces one field descriptor with five string properties; the property names are the ones
     * the stored CONFIG text uses.
     */
    private JsonObject montaJSON(String name, String description, String type, String selected, String entity) {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("description", description);
        json.addProperty("type", type);
        json.addProperty("selected", selected);
        json.addProperty("entity", entity);
        return json;
    }

    private void importFromRepo(JsonArray repoInfo, String table, JdbcWrapper jdbc) throws Exception {
        int i = 0;

        for (i = 0; i < repoInfo.size(); i++) {
            // A null table imports every index entry in order; otherwise only entries whose TABLE
            // matches exactly (case-sensitive) are imported.
            if (table == null || (repoInfo.get(i).getAsJsonObject().get("TABLE").getAsString().equals(table))) {
                importData(repoInfo.get(i).getAsJsonObject(), jdbc);
            }
        }

    }

    public void setCamposAdicionais(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            // A missing "fields" key is registered as error PES_E01064 and then caught below, so
            // the client receives an error object rather than an unhandled exception.
            if (!requestBody.has("fields")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01064", new Exception("Campos não foram informados."));
            }
            JsonArray array = JsonUtils.getJsonArray(requestBody, "fields");
            // The array is stored as its JSON text, so an empty list is saved as "[]".
            String config = array.toString();

            if ("".equals(config) || config == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01065", new Exception("Lista de campos não pode ser vazia."));
            }

            // Only updates the existing CONFID 6 row; if that row does not exist yet, no row is
            // changed and the method still returns success, because the update count is not
            // checked.
            String query = "UPDATE TFPCONF SET CONFIG=:CONFIG WHERE CONFID = 6";

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            NativeSql sql = null;
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CONFIG", config);

            sql.executeUpdate();

            result = FolhaReturnObject.createSuccessReturnObject();
        } catch (Exception e) {
            if (context != null) {
                context.setRollbackOnly();
            }

            e.printStackTrace();
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar a configuração.", e);
        } finally {
            ctx.setJsonResponse(result);
            // Both the JDBC session and the Jape session are closed here, each only if it was
            // opened, so an early validation failure skips the closing.
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }

            if (hnd != null) {
                JapeSession.close(hnd);
            }
        }
    }

    private void importData(JsonObject importInstructions, JdbcWrapper jdbc) throws Exception {
        
        // Each index entry names the target TABLE, its key columns in TABLE_PKS, a COLUMN_CONFIG
        // mapping, and an INFO_LINK from which the data rows are downloaded.
        String table = importInstructions.get("TABLE").getAsString();
        // The split does not trim, so the key names must match the COLUMN_CONFIG keys exactly; "A,
        // B" yields " B", which matches no column.
        String[] tableKeyConfig = importInstructions.get("TABLE_PKS").getAsString().split(",");
        JsonObject columnConfigurations = importInstructions.get("COLUMN_CONFIG").getAsJsonObject();
        // Second download: the data file itself, which must also be a JSON array of row objects.
        JsonArray bruteData = getInfoFromS3(importInstructions.get("INFO_LINK").getAsString());

        JsonObject actualData = null;
        Map<String, String> mapConfig = new HashMap<String, String>();
        Map<String, Object> mapData = new HashMap<String, Object>();
        int i = 0;

        // COLUMN_CONFIG maps a table column to a field name in the data, and this inverts it:
        // {"CODCBO":"codigo"} gives mapConfig "codigo"→"CODCBO", so a row {"codigo":"123"} becomes
        // CODCBO="123".
        for (Map.Entry<String, JsonElement> e : columnConfigurations.entrySet()) {
            mapConfig.put(columnConfigurations.get(e.getKey()).getAsString(), e.getKey());
        }

        for (i = 0; i < bruteData.size(); i++) {
            actualData = bruteData.get(i).getAsJsonObject();
            // One map is reused for all rows, so it must be cleared before each row to avoid
            // carrying over columns from the previous row.
            mapData.clear();

            for (Map.Entry<String, JsonElement> e : actualData.entrySet()) {
                // Every value is bound as a string through getAsString, whatever the JSON type,
                // leaving any conversion to the database.
                mapData.put(mapConfig.get(e.getKey()), actualData.get(e.getKey()).getAsString());
            }

            // Rows whose key columns already match an existing row are skipped, so re-running the
            // import only adds missing rows and never updates existing ones.
            if (verifyTableData(table, jdbc, mapData, tableKeyConfig)) {
                insertData(table, jdbc, mapData);
            }
        }

    }

    /**
     * Builds "INSERT INTO table (c1, c2) VALUES (:c1, :c2)" from the map's keys and binds each
     * value by name.
     */
    private void insertData(String table, JdbcWrapper jdbc, Map<String, Object> mapData) throws Exception {
        StringBuilder sbSelect = new StringBuilder();
        NativeSql sql = new NativeSql(jdbc);
        int i = 0;
        try {
            sbSelect.append("INSERT INTO ");
            sbSelect.append(table);
            sbSelect.append(" (");

            // The comma is written before every column except the first, counted by i, which is
            // reset before the placeholder loop.
            for (Map.Entry<String, Object> e : mapData.entrySet()) {
                if (i != 0) {
                    sbSelect.append(", ");
                }
                sbSelect.append(e.getKey());
                i++;
            }
            i = 0;
            sbSelect.append(" ) VALUES ( ");
            // Iterating the same unchanged map again gives the same key order, so each placeholder
            // lines up with its column.
            for (Map.Entry<String, Object> e : mapData.entrySet()) {
                if (i != 0) {
                    sbSelect.append(", ");
                }
                sbSelect.append(":" + e.getKey());
                i++;
            }
            sbSelect.append(" )");

            sql.appendSql(sbSelect.toString());

            for (Map.Entry<String, Object> e : mapData.entrySet()) {
                // Binding is by name, so each value reaches its own placeholder whatever the
                // iteration order.
                sql.setNamedParameter(e.getKey(), mapData.get(e.getKey()));
            }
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
     * Returns true when no row in the table has the same values in the key columns, meaning the
     * row may be inserted; it returns false when COUNT finds at least one.
     */
    private boolean verifyTableData(String table, JdbcWrapper jdbc, Map<String, Object> mapData, String[] tableKeyConfig) throws Exception {
        StringBuilder sbSelect = new StringBuilder();
        boolean result = false;
        NativeSql sql = new NativeSql(jdbc);
        ResultSet rs = null;
        int i = 0;
        int pkAux = 0;

        try {
            sbSelect.append("SELECT COUNT(1) FROM ");
            sbSelect.append(table);
            sbSelect.append(" WHERE ");

            // Only map entries whose name appears in TABLE_PKS become WHERE conditions, joined by
            // AND; non-key columns do not affect the check.
            for (Map.Entry<String, Object> e : mapData.entrySet()) {
                for (pkAux = 0; pkAux < tableKeyConfig.length; pkAux++) {
                    if (e.getKey().equals(tableKeyConfig[pkAux])) {
                        if (i != 0) {
                            sbSelect.append(" AND ");
                        }
                        sbSelect.append(e.getKey());
                        sbSelect.append(" = ");
                        sbSelect.append(":" + e.getKey());
                        // The parameter is bound as the condition is appended, so only key columns
                        // get parameters in this statement.
                        sql.setNamedParameter(e.getKey(), mapData.get(e.getKey()));

                        i++;
                    }
                }
            }

            sql.appendSql(sbSelect.toString());

            rs = sql.executeQuery();

            // An empty result or a count of 0 both mean "not present"; for example, a count of 1
            // on CODCBO="123" skips that row.
            if (rs.next() && rs.getInt(1) > 0) {
                result = false;
            } else {
                result = true;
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
        return result;
    }

    /**
     * Opens the URL, reads the whole response, and parses it as a UTF-8 JSON array; content that
     * is not an array makes Gson's getAsJsonArray throw.
     */
    private JsonArray getInfoFromS3(String s3) throws Exception {

        boolean ok = false;
        URL url = null;
        InputStream is = null;
        JsonArray info = null;
        int connCount = 0;
        boolean connected = false;

        try {
            // Every pass either sets ok or throws, so the outer loop runs only once; retrying
            // happens in the inner loop.
            while (!ok) {
                try {
                    url = new URL(s3);

                    // Proteção para timeout de Conexão
                    for (connCount = 0; connCount < 3; connCount++) {
                        if (!connected) {
                            try {
                                is = url.openStream();
                                connected = true;
                            } catch (Exception e) {
                                // On a failure the counter moves forward here and again through
                                // the loop update, so after the first failure connCount is 2 and
                                // openStream is tried at most twice.
                                connCount++;
                                connected = false;
                            }
                        }
                    }
                    // After the attempts run out without a stream, error PES_E01066 is registered
                    // and thrown, and the calling import turns it into an error response with
                    // rollback.
                    if (!connected) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01066", new Exception("Não foi possível criar conexão com o servidor de atualizações. <br> Isto pode estar ocorrendo devido à bloqueios de firewall, proxy ou instabilidade de sua internet.<br> Acesse o log para mais informações e procure o provedor de infraestrutura de rede (TI) para verificação. <br>(Connection Timeout)"));
                    }

                    ok = true;
                } catch (MalformedURLException e) {
                    System.out.println("MalformedURLException " + s3);
                    throw e;
                } catch (IOException e) {
                    System.out.println("IOException " + s3);
                    ok = true;
                    throw e;
                }
            }

            // The whole body is read into memory before parsing, and the stream is then closed in
            // finally.
            byte[] cloudData = IOUtils.toByteArray(is);

            info = new JsonParser().parse(new String(cloudData, "UTF-8")).getAsJsonArray();

        } finally {
            if (is != null) {
                is.close();
                is = null;
            }
        }
        return info;
    }
    
    /**
     * Downloads one report file as raw bytes for the ARQUIVOBIN column, with the same connection
     * handling as getInfoFromS3 but its own error code.
     */
    private byte[] getArqFromS3(String link) throws Exception {
    	
        boolean ok = false;
        URL url = null;
        InputStream is = null;
        int connCount = 0;
        boolean connected = false;

        try {
            while (!ok) {
                try {
                    url = new URL(link);

                    // Proteção para timeout de Conexão
                    for (connCount = 0; connCount < 3; connCount++) {
                        // With only the loop advancing the counter here, openStream is tried up to
                        // three times and stops at the first success.
                        if (!connected) {
                            try {
                                is = url.openStream();
                                connected = true;
                            } catch (Exception e) {
                                connected = false;
                            }
                        }
                    }
                    if (!connected) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01067", new Exception("Não foi possível criar conexão com o servidor de atualizações. <br> Isto pode estar ocorrendo devido à bloqueios de firewall, proxy ou instabilidade de sua internet.<br> Acesse o log para mais informações e procure o provedor de infraestrutura de rede (TI) para verificação. <br>(Connection Timeout)"));
                    }

                    ok = true;
                } catch (MalformedURLException e) {
                    System.out.println("MalformedURLException " + link);
                    throw e;
                } catch (IOException e) {
                    System.out.println("IOException " + link);
                    ok = true;
                    throw e;
                }
            }

            // Returns the raw bytes with no decoding, so binary report files are stored exactly as
            // downloaded.
            byte[] cloudData = IOUtils.toByteArray(is);
            
            return cloudData;

        } finally {
            if (is != null) {
                is.close();
                is = null;
            }
        }
    }
    
    /**
     * For each index entry it runs three checks: version, database type and, when ATUALIZAPARAM is
     * set, parameter existence. A report that passes gets a TSIRFE key, has its QNTARQ files
     * stored in TSIRFA, and has its parameter pointed at the new key. An exception on any report
     * stops the loop.
     */
    private void importarRelatorios(JsonArray relatsJson, JdbcWrapper jdbc) throws Exception {
        
    	int relat = 0;
    	int i = 1;
    	RelatorioGeral relatInfo = null;
    	BigDecimal relatKey = null;
    	NativeSql sql = null;
    	boolean ignore = false;
    	
		try {
			for (relat = 0; relat < relatsJson.size(); relat++) {
				
				relatInfo = new RelatorioGeral();
				ignore = false;
				
				JsonObject rel = relatsJson.get(relat).getAsJsonObject();
				relatInfo.relatName = JsonUtils.getString(rel, "NOME");
				relatInfo.qntFiles = JsonUtils.getInt(rel, "QNTARQ");
				relatInfo.version = JsonUtils.getInt(rel, "VERSION");
				relatInfo.atualizaParam = JsonUtils.getBoolean(rel, "ATUALIZAPARAM");
				relatInfo.parametro = JsonUtils.getString(rel, "PARAMETRO");
				relatInfo.tpRelat = JsonUtils.getString(rel, "TPRELAT");
				relatInfo.dbType = JsonUtils.getString(rel, "DBTYPE");
				relatInfo.relType = JsonUtils.getString(rel, "TIPO");
				if (relatInfo.version > VERSAOATUALRELAT) {
					System.out.println(String.format("Atualize a versão do seu ERP pois sua versão não suporta mais os parâmetros atuais do relatório: %s", relatInfo.relatName));
					ignore = true;
				}
							
				if (((jdbc.isOracle() && relatInfo.dbType.equals("ORACLE")) || (!jdbc.isOracle() && relatInfo.dbType.equals("SQL")) || relatInfo.dbType.equals("TODOS")) && !ignore) {
					ignore = false;
				} else {
					ignore = true;
				}		
				
				// Verifica se o parâmetro está correto
				if (relatInfo.atualizaParam) {
					// The parameter lookup runs whenever ATUALIZAPARAM is true, even for an entry
					// already ignored, and a missing TSIPAR key also causes the report to be
					// skipped.
					if (!verifyParameter(jdbc, relatInfo.parametro)) {
						System.out.println("Ignorando relatório " + relatInfo.relatName + " pois o parâmetro: " + relatInfo.parametro +" não foi encontrado na base!!");
						ignore = true;
					}
				}
				
				if (!ignore) {
					// The key must be created before the files, because each TSIRFA row references
					// it through NURFE.
					relatKey = insereChaveRelatorio(relatInfo, jdbc);
					
					 // A null or non-positive key means the report was skipped by
					 // insereChaveRelatorio (not JASPERW, or already registered), so its files are
					 // not downloaded again.
					 if (relatKey == null || relatKey.compareTo(BigDecimal.ZERO) <= 0) {
						 System.out.println("Ignorando arquivos de " + relatInfo.relatName + " pois os mesmos já foram importados!!!");
						 ignore = true;
					 }
				}
				
				// Processo de importação dos arquivos de relatório na tabela
				if (!ignore) {
					// Files are numbered from 1, so with QNTARQ 3 the entry must contain ARQ1,
					// ARQ2 and ARQ3, each with NOMEARQ and LINK; SEQUENCIA takes the same number.
					for (i = 1; i <= relatInfo.qntFiles; i++) {	
						sql = new NativeSql(jdbc);
						sql.appendSql("INSERT INTO TSIRFA (NURFE, SEQUENCIA, NOME, ARQUIVOBIN) "
									+ "VALUES (:NURFE, :SEQUENCIA, :NOME, :ARQUIVOBIN)");
						sql.setNamedParameter("NURFE", relatKey);
						sql.setNamedParameter("SEQUENCIA", i);
						sql.setNamedParameter("NOME", relatsJson.get(relat).getAsJsonObject().get("ARQ" + i).getAsJsonObject().get("NOMEARQ").getAsString());
						// Each file is downloaded only when its row is inserted, so a failed
						// download stops the import partway through the report's files.
						sql.setNamedParameter("ARQUIVOBIN", getArqFromS3(relatsJson.get(relat).getAsJsonObject().get("ARQ" + i).getAsJsonObject().get("LINK").getAsString()));
						sql.executeUpdate();	
						
						// Each file gets its own statement, which is released right after
						// execution.
						if (sql != null) {
							NativeSql.releaseResources(sql);
							sql = null;
						}
					}
					
					// Atualiza parâmetro para o último relatório criado
					setParametros(jdbc, relatInfo.parametro, relatKey);
				}
				
				// setParametros runs for every imported report, whatever ATUALIZAPARAM says; when
				// PARAMETRO is not a TSIPAR key, the UPDATE changes no rows.
				relatInfo = null;
			}
		} catch (Exception e) {
			throw e;
		}
    }
    
    // Atualiza parâmetro
    private void setParametros(JdbcWrapper jdbc, String param, BigDecimal val) throws Exception {
    	// Writes the value into the INTEIRO column of the TSIPAR row whose CHAVE equals param; no
    	// row is created when the key is absent.
    	NativeSql sql = null;
    	
    	try {
            sql = new NativeSql(jdbc);
            sql.appendSql("UPDATE TSIPAR SET INTEIRO = :VAL WHERE CHAVE = :PARAM");
            sql.setNamedParameter("VAL", val);
            sql.setNamedParameter("PARAM", param);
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
    
    // Verifica se o parâmetro existe
    private boolean verifyParameter(JdbcWrapper jdbc, String param) throws Exception {
    	// Returns true only when COUNT over TSIPAR rows with this CHAVE is above zero.
    	NativeSql sql = null;
    	ResultSet rs = null;
    	boolean result = false;
    	
    	try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT(1) FROM TSIPAR WHERE CHAVE = :PARAM");
            sql.setNamedParameter("PARAM", param);
            rs = sql.executeQuery();
            
            if (rs.next() && rs.getInt(1) > 0) {
            	result = true;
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
    	
    	return result;
    }
    
	private BigDecimal insereChaveRelatorio(RelatorioGeral relatInfo, JdbcWrapper jdbc) throws Exception {
			
    	NativeSql sql = null;
    	NativeSql sqlNurfe = null;
    	ResultSet rs = null;
    	
    	try {
    		
    		// Returns the NURFE assigned to a newly registered report, or null when nothing was
    		// inserted; the caller treats null as "skip the files".
    		sql = new NativeSql(jdbc);
    		
    		// Verifica se o relatório está na tabela TSIRFE
            if (!relatInfo.tpRelat.toUpperCase().equals("JASPERW")) {
                // Only JASPERW reports (compared after toUpperCase, so "jasperw" also counts) are
                // registered; every other type returns null.
                return null;
            }
            sql.appendSql("SELECT COUNT(1) FROM TSIRFE WHERE DESCRICAO = :NMRELAT");
            sql.setNamedParameter("NMRELAT", relatInfo.relatName.toUpperCase());
            rs = sql.executeQuery();

            // Descriptions are stored and compared in upper case, so an existing row with the same
            // name in any letter case gives a count of 1 or more and returns null, which prevents
            // duplicates.
            if (!rs.next() || rs.getInt(1) >= 1) {
                return null;
            }
    		
            // Define qual será a nova chave do relatório (pois a mesma não é automática)
            NativeSql sqlNurfe1 = new NativeSql(jdbc);
            // NURFE is not generated by the database, so the next key is MAX(NURFE) + 1.
            sqlNurfe1.appendSql("SELECT MAX(NURFE) FROM TSIRFE");
            
            // The count statement and its result set are released before the variables are reused
            // for the INSERT and the MAX query.
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
            
            sql = new NativeSql(jdbc);
            rs = sqlNurfe1.executeQuery();
            
            // Inseri o novo relatório na tabela TSIRFE (nunca foi criado antes)
    		sql.appendSql("INSERT INTO TSIRFE (NURFE, DESCRICAO, DHALTER, CODUSU, TIPO) "
					    + "VALUES (:NURFE, :DESCRICAO, :DHALTER, 0, :TIPO)");

            // With a positive maximum the new key is max + 1 (41 gives 42); an empty table (NULL
            // maximum) or a non-positive maximum inserts 1.
            if (rs.next() && rs.getBigDecimal(1) != null && rs.getBigDecimal(1).compareTo(BigDecimal.ZERO) > 0) {
                sql.setNamedParameter("NURFE", rs.getBigDecimal(1).add(BigDecimal.ONE));
            } else {
                sql.setNamedParameter("NURFE", 1);
            }
			
			sql.setNamedParameter("DESCRICAO", relatInfo.relatName.toUpperCase());
			sql.setNamedParameter("DHALTER", TimeUtils.getNow());
			sql.setNamedParameter("TIPO", relatInfo.relType);
			
			sql.executeUpdate();
			
			// The returned key is read again from the MAX result set on its current row: a NULL
			// maximum returns 1, otherwise max + 1, as in the insert for a positive maximum.
			return rs.getBigDecimal(1) == null ? BigDecimal.ONE : rs.getBigDecimal(1).add(BigDecimal.ONE);
		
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
	}
    


	// ===========================================================================
    // PARAMETROS
    // ===========================================================================
	
	public void getParameterByKey(ServiceContext ctx) throws Exception {
		// Recupera a chave
		String key = ctx.getJsonRequestBody().getAsJsonPrimitive("key").getAsString();
		// Dates are formatted as two-digit day, two-digit month and four-digit year separated by
		// slashes; a new formatter is created per call, so no instance is shared between requests.
		SimpleDateFormat  sdf = new SimpleDateFormat("dd/MM/yyyy"); 
		// Verifica se a chave não está nula e nem vazia e recupera valor do parâmetro
		JsonObject retorno = new JsonObject();
		
		// A null or empty key skips the lookup and builds an error object instead of a value.
		if(key != null && !key.isEmpty()) {
			Object resultado = FolhaUtils.getParameterByKey(key);
			
			// The result is converted according to its runtime type, so numbers and booleans keep
			// their JSON types rather than becoming strings.
			if(resultado instanceof Number) {
				retorno.addProperty("value", (Number)resultado);
			} else if (resultado instanceof Date || resultado instanceof Timestamp) {
				// Timestamp is a subclass of Date, so the first test already covers both, and a
				// timestamp loses its time part in this format.
				retorno.addProperty("value", sdf.format(resultado));
			} else if (resultado instanceof String) {
				retorno.addProperty("value", resultado.toString());
			} else if (resultado instanceof Boolean) {
				retorno.addProperty("value", (Boolean)resultado);
			} else {
				// Types not handled above, including a null result from FolhaUtils, produce an
				// empty string value.
				retorno.addProperty("value", "");
			}
		} else {
			// This error object is then wrapped by createSuccessReturnObject below, just as a
			// normal value object is.
			retorno = FolhaReturnObject.createExceptionReturnObject("Chave nula ou vazia");
		}
		
		// Retorna os dados
		retorno = FolhaReturnObject.createSuccessReturnObject("resultado", retorno);
		ctx.setJsonResponse(retorno);
	}
	
}
