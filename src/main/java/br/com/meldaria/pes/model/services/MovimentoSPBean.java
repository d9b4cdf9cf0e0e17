/*
 * Serves the payroll movement (TFPMOV) maintenance screens. Each public method reads its JSON
 * request from the ServiceContext, opens a JapeSession and usually a JdbcWrapper, runs native SQL
 * or entity/DAO calls, and writes a FolhaReturnObject success or exception object back as the JSON
 * response. On errors most methods also mark the inherited transaction context rollback-only.
 * Launch and delete paths first check TFPBAS for a calculated payroll, using one shared mapping
 * from TIPMOV to TIPFOLHA. Private helpers compute sequence numbers, build CODFUNC lists for SQL
 * text, insert rateio rows and group movements per employee for the list screens.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.domain.LancaMovimentoPorEvento;
import br.com.meldaria.pes.model.folha.domain.ponto.Movimento;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.EventosHelper;
import br.com.meldaria.pes.model.helpers.ImportaPlanilhasHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.SessionBean;

/**
 * Metodos referentes a manutencao do movimento
 */
public class MovimentoSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = -2606497513884652386L;
    /**
     * Shared dd/MM/yyyy formatter. Only getEventosParaLancamentoMov uses it; the other methods
     * that format dates declare a local formatter with the same pattern, which shadows this field.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Event code compared in lancarMovimentosFuncionarios. When the launched event equals this
     * code, an observation the caller supplied is kept as it is instead of getting the company CGC
     * appended.
     */
    private static final BigDecimal EVENTO_505 = BigDecimal.valueOf(505);
    /**
     * Retorna a a referencia aberta da empresa, de acordo com a TFPEMP
     */
    public void getReferenciaAbertaEmpresa(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        // The body is read before the try block, so everything after this point, including the
        // missing-key check, reports failures through the catch below.
        JsonObject requestBody = ctx.getJsonRequestBody();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
            // CODEMP is the only input. Its absence is raised as a registered error and turned
            // into an exception response by the catch block.
            if (!requestBody.has("CODEMP")) {
                throw SKError.registry(TSLevel.ERROR, "PES_E01168", new Exception("Código da Empresa não informado."));
            }
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody,"CODEMP");
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            //Referência atual da empresa na TFPEMP
            Timestamp referencia = FolhaUtils.getReferenciaAtualEmpresa(jdbc, codEmp);
            // A company with no current reference in TFPEMP is treated as an error rather than
            // answered with an empty value.
            if (referencia == null) {
              throw SKError.registry(TSLevel.ERROR, "PES_E01168", new Exception("Referência da Empresa não informada na TFPEMP."));
            }
            // On success the response carries a single "referencia" entry holding the reference
            // formatted as dd/MM/yyyy.
            result = FolhaReturnObject.createSuccessReturnObject("referencia",new JsonPrimitive(sdf.format(referencia)));
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# recuperar a referência da empresa", e);
            // context is inherited from BaseSPBean and may be null outside a container call. The
            // null check keeps the catch block itself from throwing.
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            // The response is written in finally, so the caller gets either the success object or
            // the exception object built in the catch.
            ctx.setJsonResponse(result);

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            // The JDBC session and then the Jape session are closed in that order, after the
            // response has been set.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Launches one event header (CODEMP, REFERENCIA, TIPMOV, SEQUENCIA, CODEVENTO, UNIDADE,
     * TIPEVENTO) for a list of employees. For each employee the MovimentoPessoal row is inserted,
     * updated or deleted. Employees whose payroll is already calculated for the reference are left
     * unchanged and listed under "erros".
     */
    public void lancaMovimentosPorEventoParaFuncs(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JsonObject result = new JsonObject();
        JsonArray erros = new JsonArray();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");

            // The inner checks run only when some header key is missing, and they throw on the
            // first missing key in the order listed. The empty-list check sits inside this block
            // too, so it is reached only when a header key is also absent. With all headers
            // present and an empty list, the loop below simply does nothing.
            if(!requestBody.has("CODEMP")
                    || !requestBody.has("REFERENCIA")
                    || !requestBody.has("TIPMOV")
                    || !requestBody.has("SEQUENCIA")
                    || !requestBody.has("CODEVENTO")
                    || !requestBody.has("UNIDADE")
                    || !requestBody.has("TIPEVENTO")) {
                if(!requestBody.has("CODEMP"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01168", new Exception("Código da Empresa não informado."));
                if(!requestBody.has("REFERENCIA"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01167", new Exception("Referência não informada."));
                if(!requestBody.has("TIPMOV"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01167", new Exception("Tipo de Movimento não informado."));
                if(!requestBody.has("SEQUENCIA"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01167", new Exception("Sequência não informada."));
                if(!requestBody.has("CODEVENTO"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01167", new Exception("Evento não informado."));
                if(!requestBody.has("UNIDADE"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01167", new Exception("Unidade não informada."));
                if(!requestBody.has("TIPEVENTO"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01167", new Exception("Tipo de evento não informada."));
                if(registros.size() == 0)
                    throw SKError.registry(TSLevel.ERROR, "PES_E01167", new Exception("Lista de funcionários não informada."));
            }

            BigDecimal codEmp = null;
            BigDecimal sequencia = null;
            BigDecimal codEvento = null;
            BigDecimal tipEvento = null;
            Timestamp referencia = null;
            String tipMov = "";
            String unidade = "";

            // Each value is read only when its key exists. Once past the validation all seven keys
            // are present, so the defaults of null and empty string are not used after that.
            if(requestBody.has("CODEMP"))
                codEmp = JsonUtils.getBigDecimal(requestBody,"CODEMP");

            if(requestBody.has("REFERENCIA"))
                referencia = JsonUtils.getTimestamp(requestBody,"REFERENCIA");

            if(requestBody.has("TIPMOV"))
                tipMov = JsonUtils.getString(requestBody,"TIPMOV");

            if(requestBody.has("SEQUENCIA"))
                sequencia = JsonUtils.getBigDecimal(requestBody,"SEQUENCIA");

            if(requestBody.has("CODEVENTO"))
                codEvento = JsonUtils.getBigDecimal(requestBody,"CODEVENTO");

            if(requestBody.has("UNIDADE"))
                unidade = JsonUtils.getString(requestBody,"UNIDADE");

            if(requestBody.has("TIPEVENTO"))
                tipEvento = JsonUtils.getBigDecimal(requestBody,"TIPEVENTO");

            // One Jape session covers the whole loop, so every employee's change belongs to the
            // same unit of work and is rolled back together if any employee fails.
            hnd = JapeSession.open();
            Iterator<JsonElement> ite = registros.iterator();
            JapeWrapper tfpbasDAO = JapeFactory.dao("BaseCalculoFolha");
            JapeWrapper movDAO = JapeFactory.dao("MovimentoPessoal");
            // The unit decides which column receives the amount. UNIDADE "V" writes VLRMOV; any
            // other unit, for example "H", writes INDICE. The other column is left untouched on
            // update.
            String property = "V".equals(unidade) ? "VLRMOV" : "INDICE";
            while(ite.hasNext()) {
                JsonObject reg = ite.next().getAsJsonObject();
                BigDecimal codFunc = JsonUtils.getBigDecimal(reg,"CODFUNC");
                BigDecimal valorOuIndice = JsonUtils.getBigDecimal(reg,"VALOR_OU_INDICE");
                // Rows without VALOR_OU_INDICE are skipped entirely. They are neither created nor
                // deleted, unlike rows that send an explicit zero.
                if(valorOuIndice == null){
                    continue;
                }
                // Verifica se o funcionario já possuí folha calculada ou a calcular na referência
                DynamicVO temFolhaCalculada = tfpbasDAO.findOne("this.CODEMP = ? AND this.CODFUNC = ? AND this.REFERENCIA = ? AND " +
                                " ((? IN ('F','M','S') AND this.TIPFOLHA IN ('N','R')) OR " +
                                "   (? = 'R' AND this.TIPFOLHA = 'R') OR " +
                                "\t(? = 'D' AND this.TIPFOLHA IN ('D','R')) OR " +
                                "\t(? = 'C' AND this.TIPFOLHA = 'C') OR " +
                                "\t(? = 'U' AND this.TIPFOLHA = 'U') OR " +
                                "\t(? = 'E' AND this.TIPFOLHA IN ('F','1','2','R','N')) OR " +
                                "\t(? = 'A' AND this.TIPFOLHA = 'A'))",
                        new Object[]{codEmp,codFunc,referencia,tipMov,tipMov,tipMov,tipMov,tipMov,tipMov,tipMov});
                // The findOne above binds tipMov to all seven "?" slots, so each OR branch tests
                // the same movement type. For example, TIPMOV "E" is blocked by any payroll of
                // type F, 1, 2, R or N in the reference, while TIPMOV "C" is blocked only by a
                // type C payroll. A null result means the employee is free to receive the
                // movement.
                if(temFolhaCalculada == null) {
                    // The primary key order is REFERENCIA, CODEMP, CODFUNC, TIPMOV, CODEVENTO,
                    // SEQUENCIA. The same six-value array is reused for the update and the delete
                    // below, so the order must stay aligned across all three calls.
                    DynamicVO movVO = movDAO.findByPK(new Object[]{referencia, codEmp, codFunc, tipMov, codEvento, sequencia});
                    if(movVO == null) {
                        // A missing row is created whatever the amount is, including zero. The
                        // value goes to the column chosen by the unit, and CODUSU/DTALTER stamp
                        // the current user and time.
                        movDAO.create()
                                .set("REFERENCIA", referencia)
                                .set("CODEMP", codEmp)
                                .set("CODFUNC", codFunc)
                                .set("TIPMOV", tipMov)
                                .set("CODEVENTO", codEvento)
                                .set("SEQUENCIA", sequencia)
                                .set("TIPEVENTO", tipEvento)
                                .set("UNIDADE", unidade)
                                .set(property, valorOuIndice)
                                .set("CODUSU", AuthenticationInfo.getCurrent().getUserID())
                                .set("DTALTER", TimeUtils.getNow())
                                .save();
                    } else if(valorOuIndice != null && valorOuIndice.compareTo(BigDecimal.ZERO) != 0){
                        // An existing row with a non-zero value has only its amount column and
                        // audit fields replaced. TIPEVENTO and UNIDADE keep their stored values.
                        movDAO.prepareToUpdateByPK(new Object[]{referencia,codEmp,codFunc,tipMov,codEvento,sequencia})
                                .set(property,valorOuIndice)
                                .set("CODUSU", AuthenticationInfo.getCurrent().getUserID())
                                .set("DTALTER", TimeUtils.getNow())
                                .update();
                    } else {
                        // An existing row receiving exactly zero is removed. Sending 0 for an
                        // already launched event therefore acts as a delete, whereas 0 for a new
                        // event creates a zero row.
                        movDAO.delete(new Object[]{referencia,codEmp,codFunc,tipMov,codEvento,sequencia});
                    }
                } else {
                    // The error entry identifies the employee and event so the caller can show
                    // which launches were refused. Processing continues with the next employee.
                    JsonObject erro = new JsonObject();
                    erro.addProperty("CODEMP",codEmp);
                    erro.addProperty("CODFUNC",codFunc);
                    erro.addProperty("ERRO","Funcionário já possui folha calculada na referência. O lançamento do evento, "+codEvento+", não foi realizado.");

                    erros.add(erro);
                }
            }


            // The call succeeds even when some or all employees were refused, so callers must
            // inspect "erros" to know what was actually launched.
            result = FolhaReturnObject.createSuccessReturnObject();
            result.add("erros",erros);
        } catch (Exception e) {
            // Any exception discards the partial "erros" list and returns only the exception
            // object. The rollback flag undoes the rows already written in this call.
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# lançar os eventos.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            // hnd stays null if the failure happened before the session opened, and the check
            // avoids closing a session that never existed.
            if (hnd != null) {
                JapeSession.close(hnd);
            }
            ctx.setJsonResponse(result);
        }
    }
//**** Carrega os funcionarios de acordo com os criterios informados
    public void carregarFuncionariosParaLancarMovimento(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray arrayJson = new JsonArray();
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject requestBody = ctx.getJsonRequestBody();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        try {
            // The same header keys as the single-event launch are required, except UNIDADE and
            // TIPEVENTO. Each missing key raises its own registered message.
            if (!requestBody.has("CODEMP")
                    || !requestBody.has("REFERENCIA")
                    || !requestBody.has("TIPMOV")
                    || !requestBody.has("SEQUENCIA")
                    || !requestBody.has("CODEVENTO")) {
                if (!requestBody.has("CODEMP"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01168", new Exception("Código da Empresa não informado."));
                if (!requestBody.has("REFERENCIA"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01167", new Exception("Referência não informada."));
                if (!requestBody.has("TIPMOV"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01167", new Exception("Tipo de Movimento não informado."));
                if (!requestBody.has("SEQUENCIA"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01167", new Exception("Sequência não informada."));
                if (!requestBody.has("CODEVENTO"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01167", new Exception("Evento não informado."));
            }


            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            // The payroll-specific session opening is done on the wrapper before
            // LancaMovimentoPorEvento builds and runs its SQL against it.
            JdbcWrapperFolha.openSession(jdbc);

            // The whole request body is handed over as search criteria. The returned provider owns
            // the SQL text and its parameters, and its result set must expose every column read in
            // the loop below.
            FolhaSqlProvider sqlProvider = LancaMovimentoPorEvento.findFuncsByCriteria(jdbc, requestBody);
            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                // INFO do Cabeçalho
                resultJson.addProperty("CODEMP", JsonUtils.getBigDecimal(requestBody, "CODEMP"));
                resultJson.addProperty("REFERENCIA", sdf.format(JsonUtils.getTimestamp(requestBody, "REFERENCIA")));
                resultJson.addProperty("TIPMOV", JsonUtils.getString(requestBody, "TIPMOV"));
                resultJson.addProperty("SEQUENCIA", JsonUtils.getString(requestBody, "SEQUENCIA"));
                resultJson.addProperty("CODEVENTO", JsonUtils.getString(requestBody, "CODEVENTO"));
                // INFO dos Funcionários
                resultJson.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                resultJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                resultJson.addProperty("CODCATEGESOCIAL",res.getBigDecimal("CODCATEGESOCIAL"));
                resultJson.addProperty("EMAIL",res.getString("EMAIL"));
                resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
                resultJson.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
                resultJson.addProperty("DESCRDEP", res.getString("DESCRDEP"));
                resultJson.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
                resultJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
                resultJson.addProperty("VINCULO", res.getBigDecimal("VINCULO"));
                resultJson.addProperty("CODSIND", res.getBigDecimal("CODSIND"));
                // DTADM is formatted directly, while DTDEM becomes an empty string when the
                // employee has no dismissal date.
                resultJson.addProperty("DTADM",sdf.format(res.getDate("DTADM")));
                resultJson.addProperty("DTDEM",res.getDate("DTDEM") == null ? "" :sdf.format(res.getDate("DTDEM")));
                resultJson.addProperty("SEXO",res.getString("SEXO"));
                resultJson.addProperty("SITUACAO",res.getString("SITUACAO"));
                // A null ADERIMP927 is reported as "N", so the screen always receives S/N-style
                // text for this flag.
                resultJson.addProperty("ADERIMP927",res.getString("ADERIMP927") == null ? "N" : res.getString("ADERIMP927"));
                resultJson.addProperty("TIPSAL",res.getString("TIPSAL"));
                resultJson.addProperty("CODFUNCAO", res.getBigDecimal("CODFUNCAO"));
                resultJson.addProperty("VALOR_OU_INDICE", res.getString("VALOR_OU_INDICE"));
                // TEM_FOLHA_CALCULADA é true se o funcionário já possui folha calculada na referência
                resultJson.addProperty("TEM_FOLHA_CALCULADA", res.getInt("TEM_FOLHA_CALCULADA") != 0);

                arrayJson.add(resultJson);
            }

            // The provider is passed along with the array so the success object is built from the
            // same provider that produced the rows.
            result = FolhaReturnObject.createSuccessReturnObject("funcionarios", arrayJson,sqlProvider);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os eventos.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            // The response is set first, and the statement and result set are released afterwards,
            // whether the call succeeded or failed.
            ctx.setJsonResponse(result);

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
//**** Popular dados da combo empresas para pagamento
    public void getEmpresasPagamento(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray arrayJson = new JsonArray();
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject requestBody = ctx.getJsonRequestBody();
        // Both keys are read outside the try block. The parameters are bound from these values and
        // are not validated before the query.
        BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody,"CODEMP");
        BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody,"CODFUNC");
        try {
            hnd = JapeSession.open();
            EntityFacade  entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT SEQUENCIA, CODCATEG, CGCCPF ");
            sql.appendSql("FROM TFPROE PROE ");
            sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            res = sql.executeQuery();
            // Each TFPROE row becomes one combo entry. SEQUENCIA is sent as text, and an employee
            // with no rows yields an empty "empresasPagamento" array.
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("SEQUENCIA", res.getString("SEQUENCIA"));
                resultJson.addProperty("CODCATEG", res.getString("CODCATEG"));
                resultJson.addProperty("CGCCPF", res.getString("CGCCPF"));
                arrayJson.add(resultJson);
            }
            result = FolhaReturnObject.createSuccessReturnObject("empresasPagamento", arrayJson);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as empresas para pagamento.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }

            JdbcWrapper.closeSession(jdbc);

            JapeSession.close(hnd);
        }
    }
//**** Verifica se o evento é de pagamento em outras empresas (IDENTIFICACAO = 178)
    public void ehPgtoOutrasEmpresas(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        JsonObject resultJson = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject requestBody = ctx.getJsonRequestBody();
        BigDecimal codEvento = JsonUtils.getBigDecimal(requestBody, "CODEVEN");
        try {
            hnd = JapeSession.open();

            EntityFacade  entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            sql = new NativeSql(jdbc);
            // This is an existence test only. Any matching row yields "S" and no row yields "N";
            // the selected value itself is never read.
            sql.appendSql("SELECT 1 FROM TFPEVE WHERE ");
            sql.appendSql("IDENTIFICACAO = 178 AND CODEVENTO = :CODEVENTO ");
            sql.setNamedParameter("CODEVENTO", codEvento);

            res = sql.executeQuery();

            if (res.next()) {
                resultJson.addProperty("EHPGTOOUTRAEMP", "S");
            } else {
                resultJson.addProperty("EHPGTOOUTRAEMP", "N");
            }

            result = FolhaReturnObject.createSuccessReturnObject("retorno", resultJson);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# verificar o tipo do evento.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }

            JdbcWrapper.closeSession(jdbc);

            JapeSession.close(hnd);
        }
    }
//**** Load da lista de eventos a serem lançados
    public void getEventosParaLancamentoMov(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray arrayJson = new JsonArray();
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;

        JsonObject requestBody = ctx.getJsonRequestBody();

        try {

            if(!requestBody.has("CODEMP")
                    || !requestBody.has("REFERENCIA")
                    || !requestBody.has("TIPMOV")
                    || !requestBody.has("SEQUENCIA")) {
                if(!requestBody.has("CODEMP"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01168", new Exception("Código da Empresa não informado."));
                if(!requestBody.has("REFERENCIA"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01167", new Exception("Referência não informada."));
                if(!requestBody.has("TIPMOV"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01167", new Exception("Tipo de Movimento não informado."));
                if(!requestBody.has("SEQUENCIA"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E01167", new Exception("Sequência não informada."));
            }

            hnd = JapeSession.open();

            EntityFacade  entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            // The event query and its parameters are built by LancaMovimentoPorEvento from the
            // request body, in the same way as the employee list above.
            FolhaSqlProvider sqlProvider = LancaMovimentoPorEvento.findEventoByCriteria(jdbc, requestBody);

            sql = sqlProvider.getNativeSql(jdbc);

            rs = sql.executeQuery();

            while (rs.next()) {
                JsonObject itemJson = new JsonObject();
                //INFO do Cabeçalho
                itemJson.addProperty("CODEMP", JsonUtils.getBigDecimal(requestBody, "CODEMP"));
                // This line uses the instance-level formatter rather than a local one.
                itemJson.addProperty("REFERENCIA", sdf.format(JsonUtils.getTimestamp(requestBody, "REFERENCIA")));
                itemJson.addProperty("TIPMOV", JsonUtils.getString(requestBody, "TIPMOV"));
                itemJson.addProperty("SEQUENCIA", JsonUtils.getString(requestBody, "SEQUENCIA"));
                //INFO dos Eventos
                itemJson.addProperty("CODEVENTO", rs.getBigDecimal("CODEVENTO"));
                itemJson.addProperty("DESCREVENTO", rs.getString("DESCREVENTO"));
                itemJson.addProperty("TIPEVENTO", rs.getBigDecimal("TIPEVENTO"));
                itemJson.addProperty("UNIDADE", rs.getString("UNIDADE"));
                itemJson.addProperty("USADOESOCIAL", rs.getString("USADOESOCIAL"));
                // MOV_LANCADO is passed through as text exactly as the provider's query returns
                // it.
                itemJson.addProperty("MOV_LANCADO", rs.getString("MOV_LANCADO"));

                arrayJson.add(itemJson);

            }

            result = FolhaReturnObject.createSuccessReturnObject("eventos", arrayJson, sqlProvider);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os eventos.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {

            ctx.setJsonResponse(result);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rs != null) {
                rs.close();
                rs = null;
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
//**** Editar evento em lancaMovimento
    public void salvaEventoEditado(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        JsonObject resultJson = new JsonObject();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            // This endpoint reads lower-camel keys (codEmp, codFunc, referencia, evento), unlike
            // the upper-case keys of the launch screens.
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");
            JsonObject evento = JsonUtils.getJsonObject(requestBody, "evento");

            sql = new NativeSql(jdbc);
            // VLRMOV and INDICE are both overwritten from the event object. TIPMOV is not part of
            // the filter, so every movement type sharing this employee, reference, event and
            // sequence receives the new values.
            sql.appendSql("UPDATE TFPMOV SET VLRMOV=:VLRMOV, INDICE=:INDICE WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEVENTO", JsonUtils.getBigDecimal(evento, "codEvento"));
            sql.setNamedParameter("SEQUENCIA", JsonUtils.getBigDecimal(evento, "sequencia"));
            sql.setNamedParameter("VLRMOV", JsonUtils.getBigDecimal(evento, "vlrMov"));
            sql.setNamedParameter("INDICE", JsonUtils.getBigDecimal(evento, "indice"));
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.executeUpdate();

        } catch (Exception e) {
            // On success nothing replaces the empty object created at the top, so the caller
            // receives {} rather than a success wrapper.
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar movimento editado.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(resultJson);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Computes the next free SEQUENCIA for an event across a set of employees in one reference. It
     * also reports whether the event is the one configured in the FPADSALARIAL parameter for
     * monthly movements.
     */
    public void getProximaSequencia(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        JsonObject resultJson = new JsonObject();
        ResultSet resProxSequencia = null;
        // Starts the parenthesised list that is spliced into the IN clause of the query below.
        String funcionariosAux = "(";
        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject result = new JsonObject();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            JsonArray funcionarios = requestBody.getAsJsonArray("codFunc");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");
            Integer codEvento = JsonUtils.getInt(requestBody, "codEvento");
            String tipMov = JsonUtils.getString(requestBody, "tipMov");
            boolean eventoEqParam = false;
            int codParam = -1;

            // The parameter value is cast to Integer, so a non-integer parameter fails here and
            // goes to the catch. eventoEqParam is set only when the event code matches the
            // parameter and tipMov is "M".
            codParam = (Integer) FolhaUtils.getParameterByKey("FPADSALARIAL");
            if(codParam == codEvento && tipMov.equals("M")) eventoEqParam = true;

            // The loop produces a list such as "(10,20,30)" for employees 10, 20 and 30. The first
            // code is appended without a comma and each later code with one.
            if (funcionarios.size() > 0) {

                Iterator<JsonElement> itFunc = funcionarios.iterator();
                int i = 0;
                while (itFunc.hasNext()) {
                    JsonObject auxFunc = (JsonObject) itFunc.next();
                    // somente códigos numéricos entram na lista do IN
                    String codFunc = auxFunc.get("CODFUNC").getAsBigDecimal().toPlainString();
                    // (1,2,3,...,N)
                    if (i == 0) funcionariosAux = funcionariosAux.concat(codFunc);
                    if (i != funcionarios.size() && i != 0) funcionariosAux = funcionariosAux.concat("," + codFunc);
                    i++;
                }
            }
            funcionariosAux = funcionariosAux.concat(")");

            sql = new NativeSql(jdbc);
            // The employee list is concatenated into the SQL text, while company, event and
            // reference are bound as named parameters. The maximum is taken over all listed
            // employees together, not per employee, and TIPMOV is not filtered.
            sql.appendSql("select MAX(SEQUENCIA) PROXIMASEQ from tfpmov where codemp = :CODEMP and codfunc in " + funcionariosAux + " " +
                    "and referencia = :DTREF and codevento = :CODEVENTO");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODEVENTO", codEvento);
            sql.setNamedParameter("DTREF", referencia);

            resProxSequencia = sql.executeQuery();

            // The next sequence is the maximum plus one. Existing sequences 0, 1 and 3 give 4.
            // When no row exists the reply is 0, so 0 is the first sequence.
            if (resProxSequencia.next() && resProxSequencia.getBigDecimal("PROXIMASEQ") != null) {
                result.addProperty("PROXIMASEQ", resProxSequencia.getBigDecimal("PROXIMASEQ").add(BigDecimal.ONE));
                result.addProperty("EVENTEQPARAM", eventoEqParam);
            } else {
                result.addProperty("EVENTEQPARAM", eventoEqParam);
                result.addProperty("PROXIMASEQ", 0);
            }

            resultJson = FolhaReturnObject.createSuccessReturnObject("resultJson", result);

        } catch (Exception e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# lançar movimento.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(resultJson);

            if (resProxSequencia != null) {
                resProxSequencia.close();
                resProxSequencia = null;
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
     * Returns true only when exactly one TFPMOV row has this company, employee, event, reference
     * and sequence, meaning the sequence must already exist to be accepted. A missing count is
     * read as zero, which gives false.
     */
    private boolean isSequenciaValida(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal codEvento,
                                      Timestamp referencia, BigDecimal sequencia) throws Exception {

        BigDecimal existeSequencia = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal(" COUNT(SEQUENCIA) ", "TFPMOV",
                " CODEMP = ? AND CODFUNC = ? AND CODEVENTO = ? AND REFERENCIA = ? AND SEQUENCIA = ? ",
                new Object[] { codEmp, codFunc, codEvento, referencia, sequencia }));

        return existeSequencia.compareTo(BigDecimal.ONE) == 0;
    }
//**** Popular lista de eventos na manutencao de movimento
    public void getMovimentosFuncionario(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        JsonObject movimentos = new JsonObject();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonArray result = new JsonArray();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");

            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT DISTINCT ");
            sql.appendSql("  M.CODEVENTO AS CODEVENTO ");
            sql.appendSql(" ,E.DESCREVENTO AS DESCREVENTO ");
            // SELECTEDOPT starts equal to SEQUENCIA. The grid edits it, and
            // updateMovimentosFuncionario later reads it back as the chosen dependent for events
            // marked BASEINFREND "Y".
            sql.appendSql(" ,M.SEQUENCIA AS SELECTEDOPT"); //Padrao recebe sequencia
            sql.appendSql(" ,M.SEQUENCIA AS SEQUENCIA ");
            sql.appendSql(" ,M.TIPEVENTO AS TIPEVENTO ");
            sql.appendSql(" ,M.TIPMOV AS TIPMOV ");
            sql.appendSql(" ,M.UNIDADE AS UNIDADE ");
            sql.appendSql(" ,M.VLRMOV AS VLRMOV ");
            sql.appendSql(" ,M.INDICE AS INDICE  ");
            sql.appendSql(" ,M.PRAZO AS PRAZO ");
            sql.appendSql(" ,M.PRAZOTOTAL AS PRAZOTOTAL ");
            sql.appendSql(" ,M.DTALTER AS DTALTER ");
            sql.appendSql(" ,M.CODUSU AS CODUSU ");
            sql.appendSql(" ,M.NUFALTA AS NUFALTA ");
            sql.appendSql(" ,M.MANTEMPROXIMAREF AS MANTEMPROXIMAREF ");
            sql.appendSql(" ,M.REFERENCIA "); //Data Referencia
            sql.appendSql(" ,M.OBS"); //Observação
            sql.appendSql(" ,(SELECT BASEINFREND FROM TFPEVE WHERE CODEVENTO=M.CODEVENTO) AS BASEINFREND ");
            // Sequence 0 resolves to the employee's own name. Any other sequence is looked up as a
            // TFPDPD dependent with that sequence number.
            sql.appendSql(" ,(CASE WHEN M.SEQUENCIA = 0 THEN (SELECT NOMEFUNC FROM TFPFUN WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP) " );
            sql.appendSql(" ELSE (SELECT NOMEDEPEND FROM TFPDPD WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = M.SEQUENCIA) END ) AS DEPENDENTE "); //(Nome Dependente)

            sql.appendSql(" FROM TFPMOV M ");
            sql.appendSql("     INNER JOIN TFPEVE E ");
            sql.appendSql("         ON M.CODEVENTO = E.CODEVENTO ");
            // Payroll type "R" takes movements from the given reference onward. Every other type
            // takes only the exact reference.
            if ("R".equals(tipFolha)) {
                sql.appendSql(" WHERE M.CODFUNC=:CODFUNC AND M.REFERENCIA>=:DATAREF AND M.CODEMP =:CODEMP ");
            } else {
                sql.appendSql(" WHERE M.CODFUNC=:CODFUNC AND M.REFERENCIA=:DATAREF AND M.CODEMP =:CODEMP ");
            }
            // This maps the payroll type to the movement types it shows: N shows F and M; R shows
            // F, M, A, D, E and R; F shows E; D shows D; C shows C; A shows A. Any other tipFolha
            // matches no rows.
            sql.appendSql(  " AND ((:TIPFOLHA = 'N' AND M.TIPMOV IN ('F','M')) " +
                    "OR (:TIPFOLHA = 'R' AND M.TIPMOV IN ('F','M','A','D','E','R')) " +
                    "OR (:TIPFOLHA = 'F' AND M.TIPMOV IN ('E')) " +
                    "OR (:TIPFOLHA = 'D' AND M.TIPMOV IN ('D')) " +
                    "OR (:TIPFOLHA = 'C' AND M.TIPMOV IN ('C')) " +
                    "OR (:TIPFOLHA = 'A' AND M.TIPMOV IN ('A')))");

            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("DATAREF", dataRef);
            sql.setNamedParameter("TIPFOLHA", tipFolha);

            res = sql.executeQuery();

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("codigo", res.getString("CODEVENTO"));
                resultJson.addProperty("descricao", res.getString("DESCREVENTO"));
                resultJson.addProperty("sequencia", res.getString("SEQUENCIA"));
                resultJson.addProperty("tipevento", res.getString("TIPEVENTO"));
                resultJson.addProperty("tipmov", res.getString("TIPMOV"));
                resultJson.addProperty("unidade", res.getString("UNIDADE"));
                resultJson.addProperty("valor", res.getString("VLRMOV"));
                resultJson.addProperty("indice", res.getString("INDICE"));
                resultJson.addProperty("prazo", res.getBigDecimal("PRAZO"));
                resultJson.addProperty("prazototal", res.getBigDecimal("PRAZOTOTAL"));
                resultJson.addProperty("dtalter", res.getString("DTALTER"));
                resultJson.addProperty("codusu", res.getBigDecimal("CODUSU"));
                resultJson.addProperty("referencia", sdf.format(res.getTimestamp("REFERENCIA")));
                resultJson.addProperty("baseinfrend", res.getString("BASEINFREND"));
                resultJson.addProperty("observacao", res.getString("OBS"));
                // The dependent name in parentheses is shown only for events whose BASEINFREND is
                // "Y"; all other rows get an empty string.
                if(res.getString("BASEINFREND").equals("Y")){
                    resultJson.addProperty("dependente", "(" + res.getString("DEPENDENTE") + ")" );
                }else{
                    resultJson.addProperty("dependente", "");
                }
                // The user's name is fetched through the entity facade once per row that has a
                // CODUSU, so a long list issues one lookup per movement.
                if (res.getBigDecimal("CODUSU") != null) {
                    DynamicVO nomeusuVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", res.getBigDecimal("CODUSU"));
                    resultJson.addProperty("nomeusu", nomeusuVO.asString("NOMEUSU"));
                }
                // getInt turns a null NUFALTA into 0.
                resultJson.addProperty("nufalta", res.getInt("NUFALTA"));
                resultJson.addProperty("mantemproximaref", res.getString("MANTEMPROXIMAREF"));
                // Each row starts as unchanged ("N"). The grid switches it to "S" on edit, and
                // only "S" rows get their CODUSU rewritten on save.
                resultJson.addProperty("alterado", "N");
                resultJson.addProperty("selectedOpt", res.getString("SELECTEDOPT"));//Padrao recebe sequencia
                result.add(resultJson);
            }

            movimentos = FolhaReturnObject.createSuccessReturnObject("movimentos", result);
        } catch (Exception e) {
            movimentos = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os movimentos do funcionário.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(movimentos);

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
//**** Parcelas de um movimento pelo prazo total
    public void getParcelasMovimentoUnico(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        JsonObject parcelas = new JsonObject();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonArray result = new JsonArray();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codEvt = JsonUtils.getBigDecimal(requestBody, "codEvt");
            BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
            BigDecimal prazoTotal = JsonUtils.getBigDecimal(requestBody, "prazoTotal");

            sql = new NativeSql(jdbc);
            // There is no reference window in this query, so the result can include installments
            // of earlier or later plans that have the same PRAZOTOTAL.
            sql.appendSql("SELECT REFERENCIA, VLRMOV, PRAZO, PRAZOTOTAL FROM TFPMOV WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC " +
                    "AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND PRAZOTOTAL=:PRAZOTOTAL");
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODEVENTO", codEvt);
            sql.setNamedParameter("SEQUENCIA", sequencia);
            sql.setNamedParameter("PRAZOTOTAL", prazoTotal);

            res = sql.executeQuery();
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("refEvt", TimeUtils.formataDDMMYYYY(res.getDate("REFERENCIA")));
                resultJson.addProperty("valorParcela", res.getBigDecimal("VLRMOV"));
                resultJson.addProperty("prazo", res.getBigDecimal("PRAZO"));
                resultJson.addProperty("prazoTotal", res.getBigDecimal("PRAZOTOTAL"));
                result.add(resultJson);
            }

            parcelas = FolhaReturnObject.createSuccessReturnObject("parcelas", result);
        } catch (Exception e) {
            parcelas = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# carregar as parcelas.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(parcelas);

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
//***** Prazo e Parcelamento do movimento
    public void getParcelasMovimento(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        JsonObject parcelas = new JsonObject();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonArray result = new JsonArray();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            JsonArray eventosInfo = JsonUtils.getJsonArray(requestBody, "eventosInfo");

            sql = new NativeSql(jdbc);
            // The SQL text is built once before the loop, and only its named parameters are
            // rebound for each eventosInfo entry.
            sql.appendSql("SELECT REFERENCIA, VLRMOV, PRAZO, PRAZOTOTAL FROM TFPMOV WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC " +
                    "AND CODEVENTO = :CODEVENTO AND SEQUENCIA = :SEQUENCIA AND PRAZOTOTAL = :PRAZOTOTAL AND REFERENCIA >= :DTINI AND REFERENCIA <= :DTFIM");

            for (int i = 0; i < eventosInfo.size(); i++) {
                JsonObject linhaEventosInfo = (JsonObject) eventosInfo.get(i);

                Integer codEvt = JsonUtils.getInt(linhaEventosInfo, "CODEVENTO");
                Integer prazoAtual = JsonUtils.getInt(linhaEventosInfo, "PRAZO");
                Integer prazoTotal = JsonUtils.getInt(linhaEventosInfo, "PRAZOTOTAL");
                Timestamp dataRef = JsonUtils.getTimestamp(linhaEventosInfo, "REFERENCIA");
                Integer sequencia = JsonUtils.getInt(linhaEventosInfo, "SEQUENCIA");

                int diminuirParc = 0;
                // The window runs from (PRAZO - 1) months before the given reference to
                // (PRAZOTOTAL - PRAZO) months after it. For example, installment 3 of 5 in month M
                // covers months M-2 to M+2, which spans installments 1 to 5.
                diminuirParc = (prazoAtual - 1) * -1;
                Timestamp dataIni = FolhaTimeUtils.dataAddMonth(dataRef, diminuirParc);
                Timestamp dataFim = FolhaTimeUtils.dataAddMonth(dataRef, prazoTotal - prazoAtual);

                sql.setNamedParameter("CODFUNC", codFunc);
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODEVENTO", codEvt);
                sql.setNamedParameter("SEQUENCIA", sequencia);
                sql.setNamedParameter("PRAZOTOTAL", prazoTotal);
                sql.setNamedParameter("DTINI", dataIni);
                sql.setNamedParameter("DTFIM", dataFim);

                // All plans append their rows to the same "parcelas" array, in the order the plans
                // appear in eventosInfo.
                res = sql.executeQuery();
                while (res.next()) {
                    JsonObject resultJson = new JsonObject();
                    resultJson.addProperty("refEvt", TimeUtils.formataDDMMYYYY(res.getDate("REFERENCIA")));
                    resultJson.addProperty("valorParcela", res.getBigDecimal("VLRMOV"));
                    resultJson.addProperty("prazo", res.getBigDecimal("PRAZO"));
                    resultJson.addProperty("prazoTotal", res.getBigDecimal("PRAZOTOTAL"));
                    result.add(resultJson);
                }
            }

            parcelas = FolhaReturnObject.createSuccessReturnObject("parcelas", result);
        } catch (Exception e) {
            parcelas = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as parcelas.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(parcelas);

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
     * Returns the PRAZO stored for the current calendar month inside the window of the given
     * installment plan, or 1 when no row is found.
     */
    public void getPrazoAtual(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        JsonObject result = new JsonObject();
        JsonObject prazos = new JsonObject();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codEvt = JsonUtils.getBigDecimal(requestBody, "codEvt");
            BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
            // The reference searched is the first day of the current month taken from the system
            // clock, not the dataRef sent in the request.
            Timestamp mesRefAtual = TimeUtils.getMonthStart(TimeUtils.getNow());
            int prazoTotal = JsonUtils.getInt(requestBody, "prazoTotal");
            int prazo = JsonUtils.getInt(requestBody, "prazo");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");

            int diminuirParc = 0;
            // The window follows the same rule as in getParcelasMovimento: installment 2 of 6 at
            // month M gives months M-1 to M+4.
            diminuirParc = (prazo - 1) * -1;
            Timestamp dataIni = FolhaTimeUtils.dataAddMonth(dataRef, diminuirParc);
            Timestamp dataFim = FolhaTimeUtils.dataAddMonth(dataRef, prazoTotal - prazo);

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT PRAZO FROM TFPMOV WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC " +
                    "AND CODEVENTO = :CODEVENTO AND SEQUENCIA = :SEQUENCIA AND REFERENCIA = :REFERENCIA AND REFERENCIA >= :DTINI AND REFERENCIA <= :DTFIM ");
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODEVENTO", codEvt);
            sql.setNamedParameter("SEQUENCIA", sequencia);
            sql.setNamedParameter("REFERENCIA", mesRefAtual);
            sql.setNamedParameter("DTINI", dataIni);
            sql.setNamedParameter("DTFIM", dataFim);

            res = sql.executeQuery();
            if (res.next()) {
                result.addProperty("prazoAtual", res.getBigDecimal("PRAZO"));
            } else {
                // The default of 1 treats the plan as being at its first installment when the
                // current month holds none of its rows.
                result.addProperty("prazoAtual", BigDecimal.ONE);
            }
            prazos = FolhaReturnObject.createSuccessReturnObject("prazos", result);
        } catch (Exception e) {
            prazos = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os prazos.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(prazos);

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
//**** updateParcelamento
    public void updateParcelasMovimento(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codEvt = JsonUtils.getBigDecimal(requestBody, "codEvt");
            BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
            int prazoTotal = JsonUtils.getInt(requestBody, "prazoTotal");
            int prazoAtual = JsonUtils.getInt(requestBody, "prazoAtual");
            int prazo = JsonUtils.getInt(requestBody, "prazo");
            BigDecimal valor = JsonUtils.getBigDecimal(requestBody, "valor");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");

            int diminuirParc = 0;
            // The window is derived from "prazo", while the lower limit on installments comes from
            // "prazoAtual". With prazo 2, prazoTotal 6 and prazoAtual 4, the window is months M-1
            // to M+4 and installments 4, 5 and 6 receive the new value.
            diminuirParc = (prazo - 1) * -1;
            Timestamp dataIni = FolhaTimeUtils.dataAddMonth(dataRef, diminuirParc);
            Timestamp dataFim = FolhaTimeUtils.dataAddMonth(dataRef, prazoTotal - prazo);

            sql = new NativeSql(jdbc);
            // Only rows with the same PRAZOTOTAL are touched, so installments of a plan with a
            // different length under the same event and sequence keep their value.
            sql.appendSql("UPDATE TFPMOV SET VLRMOV = :VLRMOV WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC " +
                    "AND CODEVENTO = :CODEVENTO AND SEQUENCIA = :SEQUENCIA AND PRAZOTOTAL = :PRAZOTOTAL AND PRAZO >= :PRAZO AND REFERENCIA >= :DTINI AND REFERENCIA <= :DTFIM");
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODEVENTO", codEvt);
            sql.setNamedParameter("SEQUENCIA", sequencia);
            sql.setNamedParameter("PRAZOTOTAL", prazoTotal);
            sql.setNamedParameter("VLRMOV", valor);
            sql.setNamedParameter("PRAZO", prazoAtual);
            sql.setNamedParameter("DTINI", dataIni);
            sql.setNamedParameter("DTFIM", dataFim);

            sql.executeUpdate();

            // The success object carries no data; the caller only learns that the update statement
            // ran.
            result = FolhaReturnObject.createSuccessReturnObject();
        } catch (Exception e) {
            e.printStackTrace();
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# fazer o update das parcelas.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);

            if (res != null) {
                res.close();
                res = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }
//**** Exclui as parcelas que ainda não têm folha calculada
    public void deleteParcelasMovimento(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();
            // This method takes its connection from DBUtils instead of the DWF facade, and it
            // releases everything through DBUtils.closeConnections in finally.
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codEvt = JsonUtils.getBigDecimal(requestBody, "codEvt");
            BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
            int prazoTotal = JsonUtils.getInt(requestBody, "prazoTotal");
            int prazoAtual = JsonUtils.getInt(requestBody, "prazoAtual");
            int prazo = JsonUtils.getInt(requestBody, "prazo");
            BigDecimal valor = JsonUtils.getBigDecimal(requestBody, "valor");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");

            int diminuirParc = 0;
            // The same window rule applies: installment 3 of 5 at month M covers months M-2 to
            // M+2, further limited to installments numbered prazoAtual or higher.
            diminuirParc = (prazo - 1) * -1;
            Timestamp dataIni = FolhaTimeUtils.dataAddMonth(dataRef, diminuirParc);
            Timestamp dataFim = FolhaTimeUtils.dataAddMonth(dataRef, prazoTotal - prazo );

            sql = new NativeSql(jdbc);
            // The NOT EXISTS test ignores TIPFOLHA, so any payroll row of the employee in that
            // reference protects the installment from deletion.
            sql.appendSql(
                    "SELECT * FROM TFPMOV MOV WHERE MOV.CODEMP = :CODEMP AND MOV.CODFUNC = :CODFUNC AND MOV.CODEVENTO = :CODEVENTO AND MOV.SEQUENCIA = :SEQUENCIA AND MOV.PRAZOTOTAL = :PRAZOTOTAL AND MOV.PRAZO >= :PRAZO AND MOV.REFERENCIA >= :DTINI AND MOV.REFERENCIA <= :DTFIM AND NOT EXISTS (SELECT 1 FROM TFPBAS BAS WHERE BAS.CODEMP = :CODEMP AND BAS.CODFUNC = MOV.CODFUNC AND BAS.REFERENCIA = MOV.REFERENCIA) ");

            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODEVENTO", codEvt);
            sql.setNamedParameter("SEQUENCIA", sequencia);
            sql.setNamedParameter("PRAZOTOTAL", prazoTotal);
            sql.setNamedParameter("VLRMOV", valor);
            sql.setNamedParameter("PRAZO", prazoAtual);
            sql.setNamedParameter("DTINI", dataIni);
            sql.setNamedParameter("DTFIM", dataFim);

            res = sql.executeQuery();
            while (res.next()) {
                Timestamp referencia = res.getTimestamp("REFERENCIA");
                String tipMov = res.getString("TIPMOV");

                // Each selected row is re-read as a Movimento by its full key, including the row's
                // own TIPMOV, and deleted through the domain object rather than by a bulk delete.
                Movimento mov = Movimento.findByPK(jdbc, codEmp, codFunc, referencia, codEvt, sequencia, tipMov);
                mov.deleteByPK(jdbc);
            }

            result = FolhaReturnObject.createSuccessReturnObject();

        } catch (Exception e) {
            e.printStackTrace();
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# excluir o parcelamento.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);

            // Closes the result set, statement, connection and session in one call, and also
            // covers the case where any of them is still null.
            DBUtils.closeConnections(res, sql, jdbc, hnd);
        }
    }
//**** Lança os eventos informados para cada funcionário informado
    public void lancarMovimentosFuncionarios(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        NativeSql sql1 = null;
        JsonObject resultJson = new JsonObject();
        JsonArray erros = new JsonArray();
        NativeSql sqlOBS = null;
        ResultSet rsOBS = null;
        NativeSql sqlCNPJ = null;
        ResultSet rsCNPJ = null;
        NativeSql sqlFolha = null;
        ResultSet resFolha = null;
        NativeSql sqlStatus = null;
        ResultSet resStatus = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonArray movimentos = requestBody.getAsJsonArray("movimentos");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            JsonArray funcionarios = requestBody.getAsJsonArray("codFunc");// Funcionario - para cada funcionario um movimento.
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");
            Boolean eventoEqParamBool = false;
            Boolean usaSeqPersonalizada = false;

            // This existence query applies the same TIPMOV-to-TIPFOLHA mapping as the other launch
            // paths. It is prepared once with statement reuse and rebound for each employee and
            // movement.
            sqlFolha = new NativeSql(jdbc);
            sqlFolha.setReuseStatements(true);
            sqlFolha.appendSql("SELECT 1 FROM TFPBAS BAS WHERE BAS.CODEMP = :CODEMP AND BAS.CODFUNC = :CODFUNC AND BAS.REFERENCIA = :REFERENCIA AND ");
            sqlFolha.appendSql("((:TIPMOV IN ('F','M','S') AND BAS.TIPFOLHA IN ('N','R')) OR ");
            sqlFolha.appendSql("(:TIPMOV = 'R' AND BAS.TIPFOLHA = 'R') OR ");
            sqlFolha.appendSql("(:TIPMOV = 'D' AND BAS.TIPFOLHA IN ('D','R')) OR ");
            sqlFolha.appendSql("(:TIPMOV = 'C' AND BAS.TIPFOLHA = 'C') OR ");
            sqlFolha.appendSql("(:TIPMOV = 'U' AND BAS.TIPFOLHA = 'U') OR ");
            sqlFolha.appendSql("(:TIPMOV = 'E' AND BAS.TIPFOLHA IN ('F','1','2','R','N')) OR ");
            sqlFolha.appendSql("(:TIPMOV = 'A' AND BAS.TIPFOLHA = 'A')) ");

            sqlStatus = new NativeSql(jdbc);
            sqlStatus.setReuseStatements(true);
            sqlStatus.appendSql("SELECT TIPFOLHA FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA =:REFERENCIA");


            // After this loop the flag holds the value of the last movement. Because a true flag
            // combined with more than one movement throws, the flag can only be true for a
            // single-movement request.
            if (movimentos.size()>=1) {
                for (JsonElement infoMov : movimentos) {
                    JsonObject obj = infoMov.getAsJsonObject();
                    eventoEqParamBool = JsonUtils.getBoolean(obj, "eventoEqParam");

                    if (eventoEqParamBool == true && movimentos.size() > 1) {
                        throw SKError.registry(TSLevel.ERROR, "PES_E01571", new Exception("Não é possível lançar um movimento com mais de um evento, utilizando a regra de sequenciamento (Cdigo do Evento = valor no Parametro FPADSALARIAL). Utilizando o evento do Parâmetro, o evento deve ser lançado unicamente."));
                    }
                }
            }
            // ultima seq cadastrada para o mesmo evento entre a referencia atual e a da ultima parcela
            sql1 = new NativeSql(jdbc);
            // This query finds the highest sequence of the event between the launch reference and
            // the reference of the last installment. It serves multi-installment launches, so
            // every installment gets one shared sequence that is free across the whole range.
            sql1.appendSql("select MAX(SEQUENCIA) ULTIMASEQ from tfpmov where codemp = :CODEMP and codfunc = :CODFUNC " +
                    "and codevento = :CODEVENTO and referencia >= :DTREFATUAL and referencia <= :DTREFFUTURA ");

            sql1.setNamedParameter("DTREFATUAL", referencia);
            sql1.setNamedParameter("CODEMP", codEmp);

            // The same-reference maximum query is prepared only when the parameter rule is off.
            // For that reason every later use of sql is guarded by the same flag.
            if (eventoEqParamBool == false) {
                // ultima seq cadastrada para o mesmo evento na referencia atual
                sql = new NativeSql(jdbc);

                sql.appendSql("select MAX(SEQUENCIA) ULTIMASEQ from tfpmov where codemp = :CODEMP and codfunc = :CODFUNC and referencia = :DTREF and codevento = :CODEVENTO");

                sql.setNamedParameter("DTREF", referencia);
                sql.setNamedParameter("CODEMP", codEmp);
            }

            // An event with IDENTIFICACAO 178 gets the company CGC added to its observation. Both
            // lookups are reused for every movement.
            sqlOBS = new NativeSql(jdbc);//Evento com IDENTIFICACAO = 178
            sqlOBS.appendSql(" SELECT 1 FROM TFPEVE WHERE IDENTIFICACAO = 178 AND CODEVENTO = :CODEVENTO ");
            sqlOBS.setReuseStatements(true);

            sqlCNPJ = new NativeSql(jdbc);
            sqlCNPJ.appendSql(" SELECT CGC FROM TSIEMP WHERE CODEMP = :CODEMP ");
            sqlCNPJ.setReuseStatements(true);

            // With an empty employee list nothing is launched, and the response stays the empty
            // object created at the top, without a success marker or "listaErros".
            if (funcionarios.size() > 0) {

                // Funcionario
                Iterator<JsonElement> itFunc = funcionarios.iterator();
                while (itFunc.hasNext()) {
                    JsonObject auxFunc = (JsonObject) itFunc.next();
                    BigDecimal codFunc = auxFunc.get("CODFUNC").getAsBigDecimal();

                    if (!eventoEqParamBool) {
                        // CODFUNC is bound once per employee on both sequence queries. CODEVENTO
                        // and the range end are bound later for each movement.
                        sql.setNamedParameter("CODFUNC", codFunc);
                    }
                    sql1.setNamedParameter("CODFUNC", codFunc);
                    // Movimento
                    Iterator<JsonElement> itMov = movimentos.iterator();
                    while (itMov.hasNext()) {
                        // A fresh value object is created per movement and then refilled for each
                        // installment. After the installment loop it holds the properties of the
                        // last installment created.
                        DynamicVO registroMovVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentoPessoal");

                        JsonObject auxMov = (JsonObject) itMov.next();
                        String tipMov = JsonUtils.getString(auxMov, "tipmov");
                        BigDecimal codEvento = JsonUtils.getBigDecimal(auxMov, "codigo");
                        String observacao = JsonUtils.getString(auxMov, "observacao");
                        BigDecimal sequencia = JsonUtils.getBigDecimal(auxMov, "selectedOpt");

                        boolean isRateio = JsonUtils.getBoolean(auxMov, "isRateio");
                        JsonArray listRateio = JsonUtils.getJsonArray(auxMov, "listRateio");

                        // The payroll check is rebound for each employee and movement. The
                        // previous result set is closed first because the reused statement
                        // produces a new one.
                        sqlFolha.setNamedParameter("CODFUNC", codFunc);
                        sqlFolha.setNamedParameter("REFERENCIA", referencia);
                        sqlFolha.setNamedParameter("CODEMP", codEmp);
                        sqlFolha.setNamedParameter("TIPMOV", tipMov);

                        if (resFolha != null) {
                            resFolha.close();
                            resFolha = null;
                        }

                        resFolha = sqlFolha.executeQuery();

                        // The condition reduces to "rateio requested and the percentages do not
                        // total 100". For example, 60 + 40 passes, while 60 + 30 aborts the entire
                        // request, rolling back every employee already processed. This check runs
                        // before the payroll check.
                        if (isRateio && !(isRateio && checkPercRateio(listRateio))) {
                            throw SKError.registry(TSLevel.ERROR, "PES_E01572", new Exception("A soma do percentual de rateio deve ser de 100%."));
                        }
                        // A calculated payroll only skips this movement for this employee; the
                        // remaining movements and employees are still launched.
                        if (resFolha.next()) {
                            // o funcionario já tem folha calculada para o movimento.
                            JsonObject erro = new JsonObject();
                            erro.addProperty("CODEMP", codEmp);
                            erro.addProperty("CODFUNC", codFunc);
                            erro.addProperty("ERRO", "Funcionário já possui folha calculada na referência. O lançamento do evento: " + codEvento + " não foi realizado.");

                            erros.add(erro);
                        }
                        else {
                            // "sequencia" is the sequence used by the parameter rule or by a
                            // custom sequence. It is distinct from "selectedOpt", which is checked
                            // first when setting SEQUENCIA.
                            BigDecimal seqCaseEventoEqParam = JsonUtils.getBigDecimal(auxMov, "sequencia");
                            usaSeqPersonalizada = JsonUtils.getBoolean(auxMov, "usaSeqPersonalizada");
                            // The installment count defaults to 1 when the key is absent, and zero
                            // or negative counts are raised to 1 below.
                            int parcelas = auxMov.has("parcelas") ? JsonUtils.getInt(auxMov, "parcelas") : 1;

                            sqlOBS.setNamedParameter("CODEVENTO", codEvento);

                            rsOBS = sqlOBS.executeQuery();

                            // For events with IDENTIFICACAO 178, the company CGC becomes the
                            // observation when none was given, or is appended after a space
                            // otherwise, unless the event is EVENTO_505. When TSIEMP has no row
                            // the appended text is empty.
                            if (rsOBS.next()) {

                                String cnpj = "";

                                sqlCNPJ.setNamedParameter("CODEMP", codEmp);

                                rsCNPJ = sqlCNPJ.executeQuery();
                                if (rsCNPJ.next())
                                    cnpj = rsCNPJ.getString("CGC");

                                if (observacao == null)
                                    observacao = cnpj;
                                else if (EVENTO_505.compareTo(codEvento) != 0) {
                                    // no caso da observação não seja vazia só adicionar o CNPJ no final da observação
                                    observacao += " " + cnpj;
                                }
                            }

                            if (parcelas <= 0)
                                parcelas = 1;

                            int lastSeq = 0;

                            // For several installments the sequence is the maximum found in the
                            // range plus one. For example, 3 installments where the range already
                            // holds sequences up to 2 all receive sequence 3. With no rows in the
                            // range, lastSeq stays 0.
                            if (parcelas > 1) {
                                sql1.setNamedParameter("DTREFFUTURA", FolhaTimeUtils.dataAddMonth(referencia, parcelas - 1));
                                sql1.setNamedParameter("CODEVENTO", codEvento);

                                ResultSet res = sql1.executeQuery();

                                if (res.next() && res.getBigDecimal("ULTIMASEQ") != null) {
                                    lastSeq = res.getInt("ULTIMASEQ");
                                    lastSeq++;
                                }

                                JdbcUtils.closeResultSet(res);
                            }

                            for (int i = 0; i < parcelas; i++) {
                                // referencia da parcela
                                Timestamp movReferencia = FolhaTimeUtils.dataAddMonth(referencia, i);

                                // A single launch under the default rule takes the maximum
                                // sequence in its own reference plus one, or 0 when the event has
                                // no row there yet.
                                if (!eventoEqParamBool && parcelas <= 1) {
                                    // insere uma nova sequencia acima da ultima existente na mesma referencia para esse evento p o func
                                    sql.setNamedParameter("CODEVENTO", codEvento);

                                    ResultSet res = sql.executeQuery();

                                    if (res.next() && res.getBigDecimal("ULTIMASEQ") != null) {
                                        lastSeq = res.getInt("ULTIMASEQ");
                                        lastSeq++;
                                    }
                                    JdbcUtils.closeResultSet(res);
                                }

                                registroMovVO.setProperty("CODEMP", codEmp);
                                registroMovVO.setProperty("CODFUNC", codFunc);
                                registroMovVO.setProperty("REFERENCIA", movReferencia);
                                registroMovVO.setProperty("CODEVENTO", codEvento);
                                registroMovVO.setProperty("TIPMOV", JsonUtils.getString(auxMov, "tipmov"));
                                registroMovVO.setProperty("TIPEVENTO", JsonUtils.getBigDecimal(auxMov, "tipevento"));
                                registroMovVO.setProperty("OBS", observacao);

                                // The sequence is chosen in priority order: an explicit
                                // selectedOpt, then the computed lastSeq under the default rule,
                                // then the supplied "sequencia". The supplied value is accepted
                                // only if exactly one row with it already exists; otherwise that
                                // installment is reported and skipped.
                                if (sequencia != null)
                                    registroMovVO.setProperty("SEQUENCIA", sequencia);
                                else if (!eventoEqParamBool && !usaSeqPersonalizada)
                                    // default
                                    registroMovVO.setProperty("SEQUENCIA", new BigDecimal(lastSeq));
                                else {
                                    if (!isSequenciaValida(jdbc, codEmp, codFunc, codEvento, movReferencia, seqCaseEventoEqParam)) {
                                        JsonObject erro = new JsonObject();
                                        erro.addProperty("CODEMP", codEmp);
                                        erro.addProperty("CODFUNC", codFunc);
                                        erro.addProperty("ERRO", "Sequência informada não é valida para o Funcionário. O lançamento do evento: " + codEvento + " não foi realizado.");

                                        erros.add(erro);
                                        continue;
                                    }

                                    registroMovVO.setProperty("SEQUENCIA", seqCaseEventoEqParam);
                                }

                                registroMovVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                                registroMovVO.setProperty("DTALTER", TimeUtils.getNow());

                                if (auxMov.getAsJsonObject().get("valor") != null) {
                                    // The amount is split evenly across installments with two
                                    // decimals, using HALF_EVEN rounding. For example, 100 over 3
                                    // installments stores 33.33 in each, 99.99 in total. INDICE is
                                    // not divided.
                                    BigDecimal vlrMov = JsonUtils.getBigDecimal(auxMov, "valor").divide(BigDecimal.valueOf(parcelas), 2, RoundingMode.HALF_EVEN);
                                    registroMovVO.setProperty("VLRMOV", vlrMov);
                                } else
                                    registroMovVO.setProperty("VLRMOV", null);

                                if (auxMov.getAsJsonObject().get("indice") != null)
                                    registroMovVO.setProperty("INDICE", JsonUtils.getBigDecimal(auxMov, "indice"));
                                else
                                    registroMovVO.setProperty("INDICE", null);

                                registroMovVO.setProperty("UNIDADE", JsonUtils.getString(auxMov, "unidade"));

                                // A single launch stores PRAZO 0 and a null PRAZOTOTAL. A
                                // 3-installment launch stores PRAZO 1, 2 and 3, each with
                                // PRAZOTOTAL 3.
                                registroMovVO.setProperty("PRAZO", parcelas == 1 ? BigDecimal.ZERO : BigDecimal.valueOf(i + 1));
                                registroMovVO.setProperty("PRAZOTOTAL", parcelas == 1 ? null : BigDecimal.valueOf(parcelas));

                                registroMovVO.setProperty("CODBCO", JsonUtils.getBigDecimal(auxMov, "codBco"));

                                // Each installment is inserted as its own MovimentoPessoal entity,
                                // one month apart starting at the launch reference.
                                dwfEntityFacade.createEntity("MovimentoPessoal", (EntityVO) registroMovVO);
                            }

                            // Rateio rows are written once per movement, keyed to the launch
                            // reference and to the sequence of the last installment created. They
                            // are written through a separate session opened by
                            // insertRateioMovimento.
                            if (isRateio) {
                                BigDecimal seqMov = (BigDecimal) registroMovVO.getProperty("SEQUENCIA");
                                insertRateioMovimento(listRateio, codEmp, codFunc, codEvento, referencia, seqMov);
                            }
                        }
                    }
                }

                // "listaErros" collects refusals from every employee and movement of the call; an
                // empty list means everything was launched.
                resultJson = FolhaReturnObject.createSuccessReturnObject();
                resultJson.add("listaErros", erros);
            }

        } catch (Exception e) {
            // Any thrown error, including the rateio and parameter-rule checks, replaces the whole
            // response and marks the transaction rollback-only.
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# lançar movimento.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(resultJson);

            if (resFolha != null) {
                resFolha.close();
                resFolha = null;
            }

            if (resStatus != null) {
                resStatus.close();
                resStatus = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (sql1 != null) {
                NativeSql.releaseResources(sql1);
                sql1 = null;
            }

            if (sqlFolha != null) {
                NativeSql.releaseResources(sqlFolha);
                sqlFolha = null;
            }

            if (sqlStatus != null) {
                NativeSql.releaseResources(sqlStatus);
                sqlStatus = null;
            }

            if (sqlCNPJ != null) {
                NativeSql.releaseResources(sqlCNPJ);
                sqlCNPJ = null;
            }

            if (sqlOBS != null) {
                NativeSql.releaseResources(sqlOBS);
                sqlOBS = null;
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Inserts one TFPRTM row per rateio item for a launched movement, stamped with the current
     * user and time and with DIGITADO "S". Any failure is rethrown as a RuntimeException so the
     * caller's catch rolls back the launch.
     */
    private void insertRateioMovimento(JsonArray listRateios, BigDecimal codEmp, BigDecimal codFunc, BigDecimal codEvt, Timestamp referencia, BigDecimal seqMov) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

            sql = new NativeSql(jdbc);
            // The insert statement is prepared once and reused. cleanParameters clears the
            // previous item's bindings before each new item is bound.
            sql.setReuseStatements(true);
            sql.appendSql("INSERT INTO TFPRTM (REFERENCIA, CODEMP, CODFUNC, CODEVENTO, SEQUENCIA, CODCENCUS, CODPROJ, PERCRATEIO, DTALTER, CODUSU, DIGITADO)");
            sql.appendSql(" VALUES(:REFERENCIA, :CODEMP, :CODFUNC, :CODEVENTO, :SEQUENCIA, :CODCENCUS, :CODPROJ, :PERCRATEIO, :DTALTER, :CODUSU, :DIGITADO)");

            Iterator<JsonElement> itRat = listRateios.iterator();
            while (itRat.hasNext()) {
                JsonObject rateioItem = (JsonObject) itRat.next();
                // CODCR from the item is stored in the CODCENCUS column, and together with CODPROJ
                // it is read as an int.
                int codCensus = JsonUtils.getInt(rateioItem, "CODCR");
                int codProj = JsonUtils.getInt(rateioItem, "CODPROJ");
                BigDecimal percRateio = JsonUtils.getBigDecimal(rateioItem, "PERCRATEIO");
                String digitado = "S";

                try {

                    sql.cleanParameters();
                    sql.setNamedParameter("REFERENCIA", referencia);
                    sql.setNamedParameter("CODEMP", codEmp);
                    sql.setNamedParameter("CODFUNC", codFunc);
                    sql.setNamedParameter("CODEVENTO", codEvt);
                    sql.setNamedParameter("SEQUENCIA", seqMov);
                    sql.setNamedParameter("CODCENCUS", codCensus);
                    sql.setNamedParameter("CODPROJ", codProj);
                    sql.setNamedParameter("PERCRATEIO", percRateio);
                    sql.setNamedParameter("CODUSU", codUsu);
                    sql.setNamedParameter("DTALTER", TimeUtils.getNow());
                    sql.setNamedParameter("DIGITADO", digitado);

                    sql.executeUpdate();

                } catch (Exception e) {
                    throw e;
                }

            }
        } catch (Exception e) {
            // The original exception is kept as the cause, so its message and stack remain visible
            // behind the generic rateio message.
            throw new RuntimeException("Erro ao cadastrar Rateio de Movimento.", e);
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            // The session and wrapper opened here are local to this call and closed in finally,
            // separately from the caller's own session.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Sums PERCRATEIO over the items and returns true only when the total equals 100 by value. For
     * example, 33.33 + 33.33 + 33.34 passes, and an empty list sums to 0 and fails.
     */
    private boolean checkPercRateio(JsonArray listRateio) {
        BigDecimal total = BigDecimal.ZERO;

        if (listRateio.size() > 0) {
            Iterator<JsonElement> itRat = listRateio.iterator();
            while (itRat.hasNext()) {
                JsonObject item = (JsonObject) itRat.next();
                total = total.add(JsonUtils.getBigDecimal(item, "PERCRATEIO"));
            }
        }

        // compareTo ignores scale, so a total of 100.00 counts as equal to 100.
        return total.compareTo(new BigDecimal(100)) == 0;
    }

    /**
     * Saves the edited movement grid of one employee. Each row is found by its key and updated, or
     * created when missing, through the Movimento domain object, and then the rows listed in
     * "movsExc" are deleted.
     */
    public void updateMovimentosFuncionario(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sqlCNPJ = null;
        ResultSet rsCNPJ  = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray result = requestBody.getAsJsonArray("movimentos");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codemp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codfunc");
            Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "referencia");
            JsonArray movsExc = requestBody.getAsJsonArray("movsExc") ;
            // The delete filter uses all six key columns, including TIPMOV, so each excluded row
            // removes only its exact movement.
            String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND TIPMOV=:TIPMOV";
            HashMap<String, Object> params = new HashMap<>();
            params.put("CODEMP", codEmp);
            params.put("CODFUNC",codFunc);
            Iterator<JsonElement> ite = result.iterator();
            String cnpj = "";

            sqlCNPJ = new NativeSql(jdbc);
            sqlCNPJ.appendSql(" SELECT CGC FROM TSIEMP WHERE CODEMP = :CODEMP ");

            sqlCNPJ.setNamedParameter("CODEMP",codEmp);

            rsCNPJ = sqlCNPJ.executeQuery();
            if (rsCNPJ.next()) {
                cnpj = rsCNPJ.getString("CGC");
            }

            while(ite.hasNext()) {
                JsonObject aux = ite.next().getAsJsonObject();

                BigDecimal sequencia = JsonUtils.getBigDecimal(aux, "sequencia");

                String observacao = JsonUtils.getString(aux,"observacao");

                Timestamp referencia = JsonUtils.getTimestamp(aux, "referencia");
                // A row without its own reference uses the reference of the request, which covers
                // rows created in the grid for the current month.
                if(referencia == null){
                    referencia = dtRef;
                }

                BigDecimal codEvento = JsonUtils.getBigDecimal(aux, "codigo");
                String tipMov = JsonUtils.getString(aux, "tipmov");

                if(aux.has("baseinfrend")){
                    String base = JsonUtils.getString(aux, "baseinfrend");
                    // For events marked BASEINFREND "Y", the dependent chosen in the grid
                    // (selectedOpt) replaces the sequence. Sequence 0 stands for the employee, as
                    // listed by getListaDpds.
                    if(base != null && "Y".equals(base) && aux.has("selectedOpt")){
                        BigDecimal optante = JsonUtils.getBigDecimal(aux, "selectedOpt");
                        System.out.println(optante);
                        if(optante != null){
                            sequencia = optante;
                        }
                    }
                }

                // A row without a sequence gets the next free one at the request reference: the
                // maximum plus one, or 0 when getSequencia finds nothing.
                if(sequencia == null) {

                    sequencia = getSequencia(jdbc, dtRef, codEmp, codFunc, codEvento);
                }

                // As in the launch path, the value is divided by the installment count with two
                // decimals; without "parcelas" it is stored whole.
                int parcelas = aux.has("parcelas") ? JsonUtils.getInt(aux, "parcelas") : 1;
                if (parcelas <= 0)
                    parcelas = 1;

                // An existing movement is loaded so that fields absent from the row keep their
                // stored values. A missing one is created from the six key values.
                Movimento mov = Movimento.findByPK(jdbc, codEmp, codFunc, referencia, codEvento, sequencia, tipMov);
                if (mov == null)
                    mov = new Movimento(codEmp, codFunc, referencia, codEvento, sequencia, tipMov);

                // OBS is set without checking for the key, while the other fields below change
                // only when their key is present in the row.
                mov.setOBS(observacao);

                if (aux.has("valor")) {
                    BigDecimal valor = JsonUtils.getBigDecimal(aux, "valor");
                    if (valor != null) {
                        mov.setVLRMOV(valor.divide(BigDecimal.valueOf(parcelas), 2, RoundingMode.HALF_EVEN));
                    }
                }

                if (aux.has("indice"))
                    mov.setINDICE(JsonUtils.getBigDecimal(aux, "indice"));

                if (aux.has("prazo"))
                    mov.setPRAZO(JsonUtils.getBigDecimal(aux, "prazo"));

                if (aux.has("prazototal"))
                    mov.setPRAZOTOTAL(JsonUtils.getBigDecimal(aux, "prazototal"));

                // CODUSU changes only for rows the grid flagged "S". The row's own codusu wins
                // when present and non-null; otherwise the current user is used.
                if (aux.has("alterado") && "S".equals(JsonUtils.getString(aux, "alterado"))) {
                    BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

                    if (aux.has("codusu"))
                        codUsu = JsonUtils.getBigDecimal(aux, "codusu");

                    if (codUsu == null)
                        codUsu = AuthenticationInfo.getCurrent().getUserID();

                    mov.setCODUSU(codUsu);
                }

                if (aux.has("nufalta"))
                    mov.setNUFALTA(JsonUtils.getBigDecimal(aux, "nufalta"));

                if (aux.has("mantemproximaref"))
                    mov.setMANTEMPROXIMAREF(JsonUtils.getString(aux, "mantemproximaref"));

                if (aux.has("tipevento")) {
                    BigDecimal tipEvento = JsonUtils.getBigDecimal(aux, "tipevento");
                    // A present but null tipevento is stored as zero rather than null.
                    if (tipEvento == null)
                        tipEvento = BigDecimal.ZERO;

                    mov.setTIPEVENTO(tipEvento);
                }

                if (aux.has("unidade")) {
                    mov.setUNIDADE(JsonUtils.getString(aux, "unidade"));
                }

                // Saves each row before the deletions run, all within the same session.
                mov.saveOrUpdate(jdbc);
            }

            // The params map keeps CODEMP and CODFUNC from the request. The other four key values
            // are overwritten for each excluded row before its delete.
            if(movsExc != null && movsExc.size()>0){
                Iterator<JsonElement> iteExc = movsExc.iterator();

                while(iteExc.hasNext()){
                    JsonObject aux = (JsonObject) iteExc.next();
                    params.put("REFERENCIA", JsonUtils.getTimestamp(aux, "referencia"));
                    params.put("CODEVENTO", JsonUtils.getBigDecimal(aux, "codigo"));
                    params.put("SEQUENCIA", JsonUtils.getBigDecimal(aux, "sequencia"));
                    params.put("TIPMOV", JsonUtils.getString(aux, "tipmov"));

                    Movimento.deleteByCriteria(jdbc, where, params);
                }
            }

            // On success the response is set inside the try. On failure the catch sets the
            // exception object instead, so only one of the two is sent.
            ctx.setJsonResponse(FolhaReturnObject.createSuccessReturnObject());

        } catch (Exception e) {
            e.printStackTrace();
            ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("#No foi possvel# confirmar alteraes.", e));
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {

            if (rsCNPJ != null) {
                rsCNPJ.close();
                rsCNPJ = null;
            }

            if (sqlCNPJ != null) {
                NativeSql.releaseResources(sqlCNPJ);
                sqlCNPJ = null;
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists this employee's rows of one event in one reference, leaving out events whose
     * BASEINFREND is "Y", so the screen can warn before a duplicate launch. The rows are returned
     * under the key "parcelas".
     */
    public void confereExisteEventoFuncionario(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject resultJson = null;

        JsonObject eventos = new JsonObject();
        JsonArray result = new JsonArray();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal CODEVENTO = JsonUtils.getBigDecimal(requestBody, "CODEVENTO");
            Timestamp DTREF = JsonUtils.getTimestamp(requestBody, "DTREF");

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT MOV.REFERENCIA, MOV.CODEMP, MOV.CODFUNC, MOV.CODEVENTO, MOV.SEQUENCIA, MOV.VLRMOV ");
            sql.appendSql("FROM TFPMOV MOV ");
            sql.appendSql("INNER JOIN TFPEVE EVE ON MOV.CODEVENTO = EVE.CODEVENTO ");

            sql.appendSql("WHERE MOV.CODEMP = :CODEMP AND MOV.CODFUNC = :CODFUNC AND MOV.CODEVENTO = :CODEVENTO AND MOV.REFERENCIA = :REFERENCIA AND EVE.BASEINFREND <> 'Y' ORDER BY MOV.REFERENCIA");

            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODEVENTO", CODEVENTO);
            sql.setNamedParameter("REFERENCIA", DTREF);

            res = sql.executeQuery();

            while (res.next()) {
                resultJson = new JsonObject();
                resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                resultJson.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                resultJson.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
                resultJson.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
                // REFERENCIA is sent as the database's text form of the value, not as dd/MM/yyyy.
                resultJson.addProperty("REFERENCIA", res.getString("REFERENCIA"));
                result.add(resultJson);
            }

            eventos = FolhaReturnObject.createSuccessReturnObject("parcelas", result);
        } catch (Exception e) {
            eventos = FolhaReturnObject.createExceptionReturnObject("#Falha# ao verificar se já existe o evento selecionado em alguma referência.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(eventos);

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
     * Lists every installment row of an event for an employee, across all references, ordered by
     * reference. Only rows with positive PRAZO and PRAZOTOTAL count as installments.
     */
    public void confereParcelas(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject resultJson = null;

        JsonObject parcelas = new JsonObject();
        JsonArray result = new JsonArray();

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal CODEVENTO = JsonUtils.getBigDecimal(requestBody, "CODEVENTO");

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT REFERENCIA, CODEMP, CODFUNC, CODEVENTO, SEQUENCIA, VLRMOV ");
            sql.appendSql("FROM TFPMOV ");
            sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODEVENTO = :CODEVENTO AND PRAZO IS NOT NULL AND PRAZO > 0 AND PRAZOTOTAL IS NOT NULL AND PRAZOTOTAL > 0 ORDER BY REFERENCIA");

            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODEVENTO", CODEVENTO);

            res = sql.executeQuery();

            while (res.next()) {
                resultJson = new JsonObject();
                resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                resultJson.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                resultJson.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
                resultJson.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
                resultJson.addProperty("REFERENCIA", res.getString("REFERENCIA"));
                resultJson.addProperty("VLRMOV", res.getString("VLRMOV"));

                result.add(resultJson);
            }

            parcelas = FolhaReturnObject.createSuccessReturnObject("parcelas", result);
        } catch (Exception e) {
            parcelas = FolhaReturnObject.createExceptionReturnObject("#Falha# ao verificar se existe valores parcelados para o movimento selecionado.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(parcelas);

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
     * Moves one installment from its selected reference to another reference. At the new reference
     * it receives the next free sequence, so it cannot clash with a row already stored there.
     */
    public void adiaParcela(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject resultJson = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal CODEVENTO = JsonUtils.getBigDecimal(requestBody, "CODEVENTO");
            BigDecimal SEQUENCIA = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");

            Timestamp REFERENCIASELECIONADA = JsonUtils.getTimestamp(requestBody, "REFERENCIASELECIONADA");
            Timestamp PROXIMAREFERENCIA = JsonUtils.getTimestamp(requestBody, "PROXIMAREFERENCIA");
            // The new sequence is computed before the update, at the target reference: the maximum
            // plus one, or 0 when the event has no row there.
            BigDecimal NOVASEQUENCIA = getSequencia(jdbc, PROXIMAREFERENCIA, CODEMP, CODFUNC, CODEVENTO);
            Timestamp DTALTER = TimeUtils.getNow();

            sql = new NativeSql(jdbc);
            sql.appendSql("UPDATE TFPMOV  ");
            sql.appendSql("SET REFERENCIA = :PROXIMAREFERENCIA, SEQUENCIA = :NOVASEQUENCIA, DTALTER = :DTALTER ");
            // The filter has no TIPMOV, so every movement type matching this key at the selected
            // reference is moved together.
            sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODEVENTO = :CODEVENTO AND SEQUENCIA = :SEQUENCIA AND REFERENCIA = :REFERENCIASELECIONADA");

            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODEVENTO", CODEVENTO);
            sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
            sql.setNamedParameter("REFERENCIASELECIONADA", REFERENCIASELECIONADA);
            sql.setNamedParameter("PROXIMAREFERENCIA", PROXIMAREFERENCIA);
            sql.setNamedParameter("NOVASEQUENCIA", NOVASEQUENCIA);
            sql.setNamedParameter("DTALTER", DTALTER);

            sql.executeUpdate();

            // The success object wraps the empty object created at the top under "result"; the
            // caller only learns that the update ran.
            resultJson = FolhaReturnObject.createSuccessReturnObject("result", resultJson);
        } catch (Exception e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Falha# ao salvar nova referência para parcela.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(resultJson);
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
     * Returns the next sequence for an event at one reference. Existing sequences 0, 1 and 2 give
     * 3. When no row exists, the maximum is null and the method returns 0.
     */
    private BigDecimal getSequencia(JdbcWrapper jdbc, Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC,
                                    BigDecimal CODEVENTO) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        BigDecimal result = BigDecimal.ZERO;

        try {
            sql = new NativeSql(jdbc);
            // nullvalue counts null sequences as 0 within the maximum. The expression is converted
            // for the connection's dialect before execution.
            sql.appendSql("SELECT MAX(nullvalue(SEQUENCIA,0))+1 AS SEQ  ");
            sql.appendSql("FROM TFPMOV  ");
            sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODEVENTO = :CODEVENTO AND REFERENCIA = :REFERENCIA");

            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("CODEVENTO", CODEVENTO);
            sql.setNamedParameter("REFERENCIA", REFERENCIA);

            // The SQL buffer is translated for the wrapper's dialect before execution, so the
            // query that runs is the translated text.
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            res = sql.executeQuery();

            if (res.next() && res.getBigDecimal("SEQ") != null) {
                result = res.getBigDecimal("SEQ");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (res != null) {
                res.close();
                res = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return result;
    }

    /**
     * Lists the employees of a company that can receive movements in a reference, filtered by
     * department, union, situation or code. Paging and search come from the FolhaSqlProvider built
     * from jsonInfo.
     */
    public void getFuncionarios(ServiceContext ctx) throws MGEModelException {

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
            jdbc.openSession();

            JsonArray result = new JsonArray();

            JsonObject requestBody = ctx.getJsonRequestBody();

            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String codFunc = JsonUtils.getString(requestBody, "codFunc");
            String codDep = JsonUtils.getString(requestBody, "codDep");
            String codSind = JsonUtils.getString(requestBody, "codSind");
            String situacao = JsonUtils.getString(requestBody, "situacao");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

            // Starting as true makes every optional filter begin with AND, which fits because the
            // base WHERE already contains conditions.
            boolean hasParams = true;

            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();

            StringBuilder stringBuilder = new StringBuilder();

            // QUERY PARA FILTRO DA TELA DE CRITÉRIOS
            stringBuilder.append("SELECT ");
            stringBuilder.append(" FUN.CODEMP AS CODEMP");
            stringBuilder.append(" ,(SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = FUN.CODEMP) AS NOMEFANTASIA");
            stringBuilder.append(" ,FUN.CODFUNC AS CODFUNC");
            stringBuilder.append(" ,FUN.NOMEFUNC AS NOMEFUNC");
            stringBuilder.append(" ,FUN.SEXO");

            stringBuilder.append(" ,FUN.CODDEP");
            stringBuilder.append(" ,FUN.CODSIND");
            stringBuilder.append(" ,FUN.CODFUNCAO");

            stringBuilder.append(" ,(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO");
            stringBuilder.append(" ,(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO");
            stringBuilder.append(" ,(SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND) AS SINDICATO");
            // AFETASEQ is a constant "N" here; testaSeqFuncs later sets it to "S" for employees
            // whose events already exist in the reference.
            stringBuilder.append(" ,'N' AS AFETASEQ");
            stringBuilder.append(" , FUN.SITUACAO AS SITUACAO");
            stringBuilder.append(" , FUN.CODCATEGESOCIAL" );
            stringBuilder.append(" , FUN.DTADM");
            stringBuilder.append(" , FUN.DTDEM");

            stringBuilder.append(" , FUN.TIPSAL");
            stringBuilder.append(" , FUN.VINCULO");

            stringBuilder.append(" FROM");
            stringBuilder.append(" TFPFUN FUN");

            stringBuilder.append(" WHERE FUN.CODEMP = :CODEMP");
            // Employees in situation 8 are left out.
            stringBuilder.append(" AND FUN.SITUACAO <> 8");
            // Employees with a TFPBAS row of STATUS 1 at the reference are excluded, whatever the
            // payroll type.
            stringBuilder.append(" AND NOT EXISTS (SELECT 1 FROM TFPBAS BAS WHERE BAS.CODEMP = :CODEMP AND BAS.CODFUNC = FUN.CODFUNC AND REFERENCIA = :DATAREF AND BAS.STATUS = 1)");

            // FILTROS
            if (codDep != null && !codDep.isEmpty()) {
                stringBuilder.append(hasParams ? " AND " : "");
                stringBuilder.append(" FUN.CODDEP = :CODDEP");
                sqlProvider.setNamedParameter("CODDEP", codDep);
                hasParams = true;
            }

            if (codSind != null && !codSind.isEmpty()) {
                stringBuilder.append(hasParams ? " AND " : "");
                stringBuilder.append(" FUN.CODSIND = :CODSIND");
                sqlProvider.setNamedParameter("CODSIND", codSind);
                hasParams = true;
            }

            if (situacao != null && !situacao.isEmpty()) {
                stringBuilder.append(hasParams ? " AND " : "");
                stringBuilder.append(" FUN.SITUACAO = :SITUACAO");
                sqlProvider.setNamedParameter("SITUACAO", situacao);
                hasParams = true;
            }

            // Each filter is bound as a named parameter on the provider, which turns the collected
            // text into the final NativeSql together with its paging.
            if(codFunc != null && !codFunc.isEmpty()){
                stringBuilder.append(" AND FUN.CODFUNC =:CODFUNC ");
                sqlProvider.setNamedParameter("CODFUNC", codFunc);
                hasParams = true;
            }

            sqlProvider.setNamedParameter("DATAREF", dataRef);
            // CODEMP is bound as the string read from the request, like the other code filters of
            // this method.
            sqlProvider.setNamedParameter("CODEMP", codEmp);

            sqlProvider.setSqlStatement(stringBuilder.toString());

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            // Monta o result
            while (res.next()) {
                JsonObject resultJson = new JsonObject();

                resultJson.addProperty("CODEMP", res.getString("CODEMP"));
                resultJson.addProperty("SEXO", res.getString("SEXO"));
                // Names and descriptions are passed through upperCaseFirsts before being sent.
                resultJson.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
                resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
                resultJson.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
                resultJson.addProperty("CARGO", AnalyticUtils.upperCaseFirsts(res.getString("CARGO")));
                resultJson.addProperty("DEPARTAMENTO", AnalyticUtils.upperCaseFirsts(res.getString("DEPARTAMENTO")));
                resultJson.addProperty("CODDEP", res.getString("CODDEP"));
                resultJson.addProperty("SINDICATO", AnalyticUtils.upperCaseFirsts(res.getString("SINDICATO")));
                resultJson.addProperty("CODSIND", res.getString("CODSIND"));
                resultJson.addProperty("AFETASEQ", res.getString("AFETASEQ"));
                resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));

                result.add(resultJson);
            }

            funcionario = FolhaReturnObject.createSuccessReturnObject();
            funcionario.add("returnFiltro", result);
            // Besides the rows, the response carries the number of decimal places for indexes and,
            // from the provider, the total row count and any pks result.
            funcionario.addProperty("casasDecimais", EventosHelper.getCasasDecimaisIndice());

            if (sqlProvider != null) {
                funcionario.addProperty("totalSize", sqlProvider.getSqlRowCount());
                JsonObject pksResult = sqlProvider.getResultFromPks();
                if (pksResult != null) {
                    funcionario.add("pksResult", pksResult);
                }
            }

            // The same object is written again in finally, so the response is the same whether it
            // is set here or there.
            ctx.setJsonResponse(funcionario);

        } catch (Exception e) {
            funcionario = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de funcionários.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(funcionario);

            if (res != null) {
                try {
                    res.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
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
     * Marks each listed employee with AFETASEQ "S" when they already have a movement of any listed
     * event in the reference, and "N" otherwise. The same employee objects are returned with the
     * flag added.
     */
    public void testaSeqFuncs(ServiceContext ctx) throws Exception{

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject job = new JsonObject();
        try{
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonArray funcs = JsonUtils.getJsonArray(requestBody, "funcs");
            JsonArray codeventos = JsonUtils.getJsonArray(requestBody, "codeventos");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "dataRef");

            Iterator<JsonElement> ite = codeventos.iterator();

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT 1 AS EXISTE FROM TFPMOV WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
            // The event codes are concatenated into the IN list as plain numbers taken from
            // BigDecimal values; employee, company and reference are bound.
            sql.appendSql("AND REFERENCIA = :REFERENCIA AND CODEVENTO IN(");

            // With no event codes the query is never run, and the employees are returned
            // unchanged, without AFETASEQ.
            if(ite.hasNext()){
                JsonObject aux = ite.next().getAsJsonObject();
                String evt = JsonUtils.getBigDecimal(aux, "codigo").toPlainString();
                sql.appendSql(evt);

                while(ite.hasNext()){
                    aux = ite.next().getAsJsonObject();
                    evt = JsonUtils.getBigDecimal(aux, "codigo").toPlainString();
                    sql.appendSql(", "+evt);
                }

                sql.appendSql(")");

                ite = funcs.iterator();

                while(ite.hasNext()){
                    aux = ite.next().getAsJsonObject();

                    BigDecimal codEmp = JsonUtils.getBigDecimal(aux, "CODEMP");
                    BigDecimal codFunc = JsonUtils.getBigDecimal(aux, "CODFUNC");

                    sql.setNamedParameter("CODEMP", codEmp);
                    sql.setNamedParameter("CODFUNC", codFunc);
                    sql.setNamedParameter("REFERENCIA", referencia);

                    res = sql.executeQuery();

                    if(res.next()){
                        // addProperty is given a char, so Gson stores it as the one-letter text
                        // "S" or "N".
                        aux.addProperty("AFETASEQ", 'S');
                    }else{
                        aux.addProperty("AFETASEQ", 'N');
                    }
                }
            }

            job = FolhaReturnObject.createSuccessReturnObject("funcs", funcs);
        }
        catch(Exception e){
            job = FolhaReturnObject.createExceptionReturnObject("Não foi possível realizar os testes.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        }
        finally {

            ctx.setJsonResponse(job);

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
     * Returns the people an event can be charged to: the employee as sequence 0, plus each
     * dependent with CONVENIO "S". The result uses the value and label shape of a combo.
     */
    public void getListaDpds(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        JsonArray dpds = new JsonArray();
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject funcionario = requestBody.getAsJsonObject("FUNC");
            JsonObject aux = null;
            BigDecimal CODEMP = JsonUtils.getBigDecimal(funcionario, "CODEMP");
            BigDecimal CODFUNC = JsonUtils.getBigDecimal(funcionario, "CODFUNC");

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DPD.SEQUENCIA, DPD.NOMEDEPEND AS NOME ");
            sql.appendSql("FROM TFPDPD DPD ");
            sql.appendSql("WHERE DPD.CODEMP = :CODEMP AND DPD.CODFUNC = :CODFUNC AND CONVENIO = 'S' ");

            // UNION joins the dependents with the titular row and removes identical rows from the
            // result.
            sql.appendSql("UNION ");

            sql.appendSql("SELECT 0 AS SEQUENCIA, FUN.NOMEFUNC AS NOME ");
            sql.appendSql("FROM TFPFUN FUN ");
            sql.appendSql("WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC");

            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);

            res = sql.executeQuery();

            while (res.next()) {
                aux = new JsonObject();

                // Sequence 0 is labelled "Titular - " and every other sequence "Dependente - ",
                // followed by the name.
                String grau = res.getBigDecimal("SEQUENCIA").equals(BigDecimal.ZERO)?"Titular - ":"Dependente - ";

                aux.addProperty("data", res.getBigDecimal("SEQUENCIA"));
                aux.addProperty("value", grau+res.getString("NOME"));
                aux.addProperty("nome", res.getString("NOME"));

                dpds.add(aux);
            }

            result.add("listaDpds", dpds);

            // The success response is a bare object holding "listaDpds", not a FolhaReturnObject
            // success wrapper.
            ctx.setJsonResponse(result);

        } catch (Exception e) {
            ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("#Não foi possível# buscar os dependentes do funcionário.", e));
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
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
     * Thin request wrapper: reads jsonInfo, employees, reference and company, and returns whatever
     * getEvtsByEmployees builds, including its own error object.
     */
    public void loadEvts(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject jsonInfo = JsonUtils.getJsonObject(requestBody, "jsonInfo");
            JsonArray funcs = JsonUtils.getJsonArray(requestBody, "funcs");
            Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "dtRef");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");

            ctx.setJsonResponse(getEvtsByEmployees(jdbc, funcs, dtRef, codEmp, jsonInfo));
        } catch (Exception e) {
            ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("#Não foi possível# visualizar os eventos lançados", e));
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Thin request wrapper around the private getResumeEvts, with the totals per event wrapped
     * under "resume".
     */
    public void getResumeEvts(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonArray funcs = JsonUtils.getJsonArray(requestBody, "funcs");
            Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "dtRef");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");

            ctx.setJsonResponse(FolhaReturnObject.createSuccessReturnObject("resume", getResumeEvts(jdbc, funcs, dtRef, codEmp)));
        } catch (Exception e) {
            ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os eventos lançados para as folhas selecionadas.", e));

            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Thin request wrapper around the private getFuncionariosByEvt. The response is written in
     * finally, after the session is closed.
     */
    public void getFuncionariosByEvt(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codEvt = JsonUtils.getBigDecimal(requestBody, "codEvt");
            JsonArray funcs = JsonUtils.getJsonArray(requestBody, "funcs");
            Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

            result = getFuncionariosByEvt(jdbc, funcs, dtRef, codEmp, codEvt, jsonInfo);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);

            ctx.setJsonResponse(result);
        }
    }

    /**
     * Deletes one event (a given sequence, or the highest one) for each listed employee, and
     * returns the rows that were removed so the screen can offer to restore them.
     */
    public void deleteEvt(ServiceContext ctx) throws Exception{

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;

        try{
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject evt = JsonUtils.getJsonObject(requestBody, "evt");
            JsonArray funcs = JsonUtils.getJsonArray(requestBody, "funcs");
            Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal sequencia = null;

            if(evt.has("sequencia"))
                sequencia = JsonUtils.getBigDecimal(evt, "sequencia");

            // A thrown error from the helper rolls back every deletion already made for earlier
            // employees in the list.
            JsonArray evtsDeleted = deleteAllEvtsByFunc(jdbc, funcs, evt, dtRef, codEmp, sequencia);

            if (evtsDeleted != null) {
                result = FolhaReturnObject.createSuccessReturnObject("evtsDeleted", evtsDeleted);
            } else {
                result = FolhaReturnObject.createExceptionReturnObject("Não foi possível excluir os eventos");
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# excluir eventos lançados.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);

            ctx.setJsonResponse(result);
        }
    }

    /**
     * Imports movements into TFPMOV from a spreadsheet file with a fixed name in the JVM temp
     * directory, which must already be there when this is called.
     */
    public void importarPlanilha(ServiceContext ctx) throws Exception{

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;

        try{
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            File planilhaFile = new File(System.getProperty("java.io.tmpdir")+"/planilha.xlsx");

            ImportaPlanilhasHelper importador = new ImportaPlanilhasHelper();

            // The import helper receives the table name, the file and its remaining arguments
            // exactly as written.
            importador.importarPlanilha("TFPMOV", planilhaFile, true, null, null);

            result = FolhaReturnObject.createSuccessReturnObject("Sucesso", "Planilha importada com Sucesso!!");
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao importar planilha. Verifique se a mesma está de acordo com o padrão e tente novamente!!!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);

            ctx.setJsonResponse(result);
        }

    }

    /**
     * Thin request wrapper that returns the bank list from TSIBCO through the paging provider.
     */
    public void getTSICBO(ServiceContext ctx) throws Exception{

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;

        try{
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject jsonInfo = JsonUtils.getJsonObject(requestBody, "jsonInfo");

            result = getTSICBO(jdbc, jsonInfo);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao importar planilha. Verifique se a mesma está de acordo com o padrão e tente novamente!!!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }

    }

    /**
     * Builds the per-employee movement list of a reference. One query finds which employees have
     * movements, paged by the provider, and then each employee's events are loaded by getEvents.
     */
    private JsonObject getEvtsByEmployees(JdbcWrapper jdbc, JsonArray funcs, Timestamp ref, BigDecimal codEmp, JsonObject jsonInfo) throws Exception{

        JsonArray list = new JsonArray();
        String whereCodEve = "";
        String codFuncList = "";
        String search = JsonUtils.getString(jsonInfo, "pesquisaValue");

        // A search like "12.salario" becomes a filter on event 12, and the search text becomes
        // "salario". The split happens only when at least two characters follow the dot: "12.ab"
        // splits, "12.a" does not. A non-numeric prefix adds "1=0", which returns no events.
        if(search != null && !search.equals("") && search.contains(".")){
            int id = search.indexOf(".");
            if(search.length()-2>id){
                String codEve = search.substring(0, id).trim();
                // só um código numérico entra no filtro montado em texto
                whereCodEve = codEve.matches("\\d+") ? " AND EVE.CODEVENTO="+codEve : " AND 1=0";
                // jsonInfo is changed before the provider is built, so the provider's own text
                // search sees only the part after the dot.
                jsonInfo.addProperty("pesquisaValue", search.substring(id + 1));
            }
        }

        FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();

        StringBuilder query0 = new StringBuilder();

        // For more than 1000 employees, FolhaUtils builds a combined condition that is placed in
        // parentheses; otherwise a plain comma list goes inside FUN.CODFUNC IN.
        if(funcs.size() > 1000){
            codFuncList = FolhaUtils.getKeyMaisDe1000(funcs, "FUN.CODFUNC", "CODFUNC");
        }
        else{
            codFuncList = buildCodFuncList(funcs);
        }

        System.out.println("[FOLHA] Building query");
        // The null columns keep a fixed shape for the provider. Only CODFUNC, CODEMP and NOMEFUNC
        // are read from this query's rows.
        query0.append("SELECT FUN.CODFUNC, FUN.CODEMP, FUN.NOMEFUNC, ");
        query0.append("MOV.CODEVENTO AS CODEVENTO, NULL AS SEQUENCIA,EVE.DESCREVENTO AS DESCREVENTO, NULL AS TIPO, ");
        query0.append("NULL AS VLRMOV, NULL AS INDICE, NULL AS UNIDADE, NULL AS TIPMOV, NULL AS PRAZO, NULL AS PRAZOTOTAL, ");
        query0.append("NULL AS BASEINFREND, NULL AS DEPENDENTE, NULL AS TEMFOLHA, ");
        query0.append("NULL AS OBSERVACAO ");
        query0.append("FROM TFPFUN FUN ");
        query0.append("JOIN TFPMOV MOV ON MOV.REFERENCIA =:REFERENCIA AND MOV.CODEMP = FUN.CODEMP AND MOV.CODFUNC = FUN.CODFUNC ");
        query0.append("JOIN TFPEVE EVE ON EVE.CODEVENTO = MOV.CODEVENTO ");
        query0.append("WHERE ");

        if(funcs.size()>1000){
            query0.append("("+codFuncList+") ");
        }
        else{
            query0.append("FUN.CODFUNC IN (");
            query0.append(codFuncList);
            query0.append(") ");
        }
        query0.append("AND FUN.CODEMP=:CODEMP");

        sqlProvider.setNamedParameter("CODEMP", codEmp);
        sqlProvider.setNamedParameter("REFERENCIA", ref);
        sqlProvider.setOrderCondition("CODFUNC");
        // Rows are ordered by employee and then by event. This keeps all rows of one employee
        // adjacent, which the grouping test in the loop relies on.
        sqlProvider.setOrderCondition("CODEVENTO");

        sqlProvider.setSqlStatement(query0.toString());

        JsonObject result = null;
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            JsonObject func = new JsonObject();
            JsonArray evts = new JsonArray();
            boolean temFolha = false;
            BigDecimal codEmpRS = BigDecimal.ZERO;
            BigDecimal codFuncRS = BigDecimal.ZERO;

            System.out.println("[FOLHA] Retrieving moviment");
            while (res.next()) {

                // uma entrada por funcionário; as linhas seguintes do mesmo funcionário são ignoradas
                if ((codEmpRS.compareTo(res.getBigDecimal("CODEMP")) != 0 || codFuncRS.compareTo(res.getBigDecimal("CODFUNC")) != 0)) {

                    // On the first row of each employee, that employee's key is remembered, their
                    // events are loaded and one entry is added to the list.
                    codEmpRS = res.getBigDecimal("CODEMP");
                    codFuncRS = res.getBigDecimal("CODFUNC");
                    func = new JsonObject();
                    func.addProperty("nomeFunc", res.getString("NOMEFUNC"));
                    func.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                    func.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));

                    // getEvents runs one query per employee, plus an RPA lookup per "M" movement,
                    // so the cost grows with the page size.
                    evts = getEvents(jdbc, func, ref, codEmp, whereCodEve);
                    func.add("evts", evts);

                    // The employee's TEMFOLHA is taken from the last event in their list.
                    if (evts.size() > 0) {
                        JsonElement eventElement = evts.get(evts.size() - 1);
                        JsonObject event = eventElement.getAsJsonObject();
                        temFolha = JsonUtils.getBoolean(event, "TEMFOLHA");
                    }

                    func.addProperty("TEMFOLHA", temFolha);

                    list.add(func);
                }
            }
            System.out.println("[FOLHA] Finished retrieving moviment");
            result = FolhaReturnObject.createSuccessReturnObject();
            result.add("resultMap", list);
            // totalSize comes from the provider's row count, which counts movement rows rather
            // than distinct employees.
            result.addProperty("totalSize", sqlProvider.getSqlRowCount());
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are returned as an exception object instead of being thrown, so loadEvts
            // sends them as a normal response.
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao buscar eventos.</br>#Motivo:# "+e.getMessage());
            return result;
        } finally {
            if (res != null) {
                res.close();
                res = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }

    /**
     * Loads the movements of one employee in one reference as JSON events, each with its
     * calculated-payroll flag. "M" movements already present in the RPA table are left out.
     */
    private JsonArray getEvents(JdbcWrapper jdbc, JsonObject func, Timestamp ref, BigDecimal codEmp, String whereCodEve) throws SQLException{
        NativeSql sql = null;
        ResultSet res = null;
        JsonArray evts = null;
        BigDecimal codFunc = null;
        JsonObject evt = null;

        try {
            sql = new NativeSql(jdbc);
            evts = new JsonArray();
            codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
            sql.appendSql("SELECT FUN.CODFUNC, FUN.CODEMP, FUN.NOMEFUNC, FUN.IMAGEM,");
            sql.appendSql("MOV.CODEVENTO, MOV.SEQUENCIA, EVE.DESCREVENTO, EVE.TIPEVENTO AS TIPO,");
            sql.appendSql("MOV.VLRMOV, MOV.INDICE, MOV.UNIDADE, MOV.TIPMOV, MOV.PRAZO, MOV.PRAZOTOTAL, ");
            sql.appendSql("EVE.BASEINFREND AS BASEINFREND, ");
            sql.appendSql("(CASE WHEN MOV.SEQUENCIA = 0 THEN FUN.NOMEFUNC ");
            sql.appendSql("ELSE (SELECT NOMEDEPEND FROM TFPDPD WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC AND SEQUENCIA = MOV.SEQUENCIA) END ) AS DEPENDENTE, ");
            // TEMFOLHA is 1 when TFPBAS has a payroll whose type covers this movement's TIPMOV,
            // using the same mapping as the launch checks, and 0 otherwise.
            sql.appendSql(" (CASE WHEN (SELECT COUNT(*) FROM TFPBAS BAS WHERE BAS.CODEMP = FUN.CODEMP AND BAS.CODFUNC = FUN.CODFUNC AND BAS.REFERENCIA = :REFERENCIA ");
            sql.appendSql(" AND ((MOV.TIPMOV IN ('F','M','S') AND BAS.TIPFOLHA IN ('N','R')) OR ");
            sql.appendSql(" (MOV.TIPMOV = 'R' AND BAS.TIPFOLHA = 'R') OR ");
            sql.appendSql(" (MOV.TIPMOV = 'D' AND BAS.TIPFOLHA IN ('D','R')) OR ");
            sql.appendSql(" (MOV.TIPMOV = 'C' AND BAS.TIPFOLHA = 'C') OR ");
            sql.appendSql(" (MOV.TIPMOV = 'U' AND BAS.TIPFOLHA = 'U') OR ");
            sql.appendSql(" (MOV.TIPMOV = 'E' AND BAS.TIPFOLHA IN ('F','1','2','R','N')) OR ");
            sql.appendSql(" (MOV.TIPMOV = 'A' AND BAS.TIPFOLHA = 'A'))) > 0 THEN 1 ");
            sql.appendSql(" ELSE 0 END) TEMFOLHA, ");
            sql.appendSql("MOV.OBS AS OBSERVACAO, ");
            sql.appendSql("MOV.CODPARCPENS ");
            sql.appendSql("FROM TFPMOV MOV ");
            sql.appendSql("LEFT JOIN TFPFUN FUN ON FUN.CODEMP=MOV.CODEMP AND FUN.CODFUNC=MOV.CODFUNC ");
            sql.appendSql("LEFT JOIN TFPEVE EVE ON EVE.CODEVENTO=MOV.CODEVENTO ");
            // Movements of type "S" are excluded. whereCodEve is either empty or the filter built
            // from the search prefix.
            sql.appendSql("WHERE MOV.TIPMOV<>'S' AND MOV.CODEMP=:CODEMP AND MOV.REFERENCIA=:REFERENCIA AND MOV.CODFUNC = :CODFUNC ");
            sql.appendSql(whereCodEve);

            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", ref);
            sql.setNamedParameter("CODEMP", codEmp);

            res = sql.executeQuery();

            while (res.next()) {
                // Because the joins are LEFT JOINs, a row without an event code is possible and is
                // skipped.
                if (res.getBigDecimal("CODEVENTO") != null) {
                    evt = new JsonObject();
                    evt.addProperty("codEvento", res.getBigDecimal("CODEVENTO"));
                    evt.addProperty("descricao", AnalyticUtils.upperCaseFirsts(res.getString("DESCREVENTO")));
                    evt.addProperty("tipMov", res.getString("TIPMOV"));
                    evt.addProperty("tipEvt", res.getString("TIPO"));
                    evt.addProperty("unidade", res.getString("UNIDADE"));
                    // getFloat returns 0 for a null value, so a movement with only an index shows
                    // vlrMov 0.
                    evt.addProperty("vlrMov", res.getFloat("VLRMOV"));
                    evt.addProperty("indice", res.getFloat("INDICE"));
                    evt.addProperty("TEMFOLHA", res.getInt("TEMFOLHA") >= 1);
                    evt.addProperty("CODPARCPENS", res.getBigDecimal("CODPARCPENS"));

                    // If reading PRAZO or PRAZOTOTAL throws, both are reported as 0 instead of
                    // failing the event.
                    try {
                        evt.addProperty("prazo", res.getInt("PRAZO"));
                        evt.addProperty("prazoTotal", res.getInt("PRAZOTOTAL"));
                    } catch (Exception e) {
                        evt.addProperty("prazo", 0);
                        evt.addProperty("prazoTotal", 0);
                    }

                    evt.addProperty("sequencia", res.getInt("SEQUENCIA"));

                    if (res.getString("BASEINFREND").equals("Y")) {
                        evt.addProperty("dependente", "(" + res.getString("DEPENDENTE") + ")");
                    } else {
                        evt.addProperty("dependente", "");
                    }

                    // The observation is wrapped in parentheses for display, or sent as an empty
                    // string when absent.
                    if (res.getString("OBSERVACAO") != null) {
                        evt.addProperty("observacao", "(" + res.getString("OBSERVACAO") + ")");
                    } else {
                        evt.addProperty("observacao", "");
                    }

                    //verifica se o movimento de tipo M já aparece na RPA
                    boolean booEventoJaCalculadoRPA = false;
                    // Only "M" movements are checked against the RPA table; the others are always
                    // added.
                    if("M".equals(evt.get("tipMov").getAsString())){
                        booEventoJaCalculadoRPA = movimentoJaCalculadoNaRPA(func, evt, ref, codEmp, jdbc);
                    }

                    if(!booEventoJaCalculadoRPA){
                        evts.add(evt);
                    }

                }
            }
        } catch (Exception e) {
            // On error the events collected so far are returned, so the employee shows a partial
            // list instead of failing the whole page.
            e.printStackTrace();
            return evts;
        } finally {
            if (res != null) {
                res.close();
                res = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return evts;
    }

    /**
     * Returns true when TFPBSU has a row for the employee and reference whose SEQFOLHA equals the
     * movement sequence and whose SALBRUTO equals the movement value. Any error is reported as
     * false.
     */
    public boolean movimentoJaCalculadoNaRPA(JsonObject func, JsonObject evt, Timestamp ref, BigDecimal codEmp, JdbcWrapper jdbc)
            throws SQLException {
        boolean result = false;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPBSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND SEQFOLHA = :SEQFOLHA AND SALBRUTO = :SALBRUTO");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", func.get("CODFUNC").getAsBigDecimal());
            sql.setNamedParameter("REFERENCIA", ref);
            sql.setNamedParameter("SEQFOLHA", evt.get("sequencia").getAsBigDecimal());
            // The SALBRUTO value comes from the vlrMov that getEvents stored from getFloat.
            sql.setNamedParameter("SALBRUTO", evt.get("vlrMov").getAsBigDecimal());
            rs = sql.executeQuery();
            if(rs.next()){
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }

    /**
     * Totals each event in a reference over the given employees: summed value, summed index, and
     * the number of distinct employees that have the event.
     */
    private JsonArray getResumeEvts(JdbcWrapper jdbc, JsonArray funcs, Timestamp ref, BigDecimal codEmp) throws Exception {
        String codFuncList = "";
        JsonArray list = new JsonArray();

        if(funcs.size() > 1000) {
            codFuncList = FolhaUtils.getKeyMaisDe1000(funcs, "FUN.CODFUNC", "CODFUNC");
        }
        else {
            codFuncList = buildCodFuncList(funcs);
        }

        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            // COUNT(DISTINCT) counts each employee once, even when they hold several sequences of
            // the same event.
            sql.appendSql("SELECT EVE.CODEVENTO, EVE.DESCREVENTO, EVE.TIPEVENTO AS TIPO, EVE.UNIDADE, SUM(MOV.VLRMOV) AS TOTVAL, SUM(MOV.INDICE) AS TOTIND, COUNT(DISTINCT(FUN.CODFUNC)) AS FUNCS FROM TFPMOV MOV ");
            sql.appendSql("JOIN TFPFUN FUN ON FUN.CODEMP=MOV.CODEMP AND FUN.CODFUNC=MOV.CODFUNC INNER JOIN TFPEVE EVE ON EVE.CODEVENTO=MOV.CODEVENTO ");
            sql.appendSql("WHERE MOV.CODEMP=:CODEMP AND MOV.REFERENCIA=:REFERENCIA ");
            if (funcs.size() > 1000) {
                sql.appendSql("AND (" + codFuncList + ") ");
            }
            else {
                sql.appendSql("AND FUN.CODFUNC IN (");
                sql.appendSql(codFuncList);
                sql.appendSql(") ");
            }
            sql.appendSql("GROUP BY EVE.CODEVENTO, EVE.DESCREVENTO, EVE.TIPEVENTO, EVE.UNIDADE");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", ref);

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject json = new JsonObject();

                json.addProperty("codEvento", res.getBigDecimal("CODEVENTO"));
                json.addProperty("descricao", AnalyticUtils.upperCaseFirsts(res.getString("DESCREVENTO")));
                json.addProperty("tipo", res.getInt("TIPO"));
                json.addProperty("unidade", res.getString("UNIDADE"));
                // The displayed total is the value sum unless it is 0, in which case the index sum
                // is shown. For example, TOTVAL 0 and TOTIND 12.5 show 12.5.
                json.addProperty("valor", res.getFloat("TOTVAL") == 0 ? res.getFloat("TOTIND") : res.getFloat("TOTVAL"));
                json.addProperty("funcs", res.getInt("FUNCS"));

                list.add(json);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (res != null) {
                res.close();
                res = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return list;
    }

    /**
     * Lists, with paging, the employees who have a given event in a reference. TOTAL counts how
     * many rows of that event each employee holds.
     */
    private JsonObject getFuncionariosByEvt(JdbcWrapper jdbc, JsonArray funcs, Timestamp ref, BigDecimal codEmp, BigDecimal codEve, JsonObject jsonInfo) throws Exception{
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject result = new JsonObject();

        try {
            String codFuncList = null;

            if(funcs.size()>1000){
                codFuncList = FolhaUtils.getKeyMaisDe1000(funcs, "FUN.CODFUNC", "CODFUNC");
            }
            else{
                // Unlike the other callers, this branch wraps the comma list in FUN.CODFUNC IN
                // itself, so both branches yield one complete condition.
                codFuncList = "FUN.CODFUNC IN ("+buildCodFuncList(funcs)+")";
            }

            StringBuilder query = new StringBuilder();

            // The DISTINCT query is wrapped as RESULT so the provider can page and filter it as a
            // sub-select.
            query.append("SELECT RESULT.*");
            query.append("FROM ( ");
            query.append("    SELECT DISTINCT FUN.CODFUNC, FUN.NOMEFUNC, FUN.SEXO, FUN.CODDEP, FUN.CODSIND, FUN.CODEMP, ");
            query.append("    (SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO, ");
            query.append("    (SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO, ");
            query.append("    (SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND) AS SINDICATO, ");
            query.append("    (SELECT COUNT(*) FROM TFPMOV MV WHERE MV.CODEMP=FUN.CODEMP AND MV.CODFUNC=FUN.CODFUNC AND REFERENCIA=:REFERENCIA AND MV.CODEVENTO=:CODEVENTO) AS TOTAL ");
            query.append("    FROM TFPFUN FUN INNER JOIN TFPMOV MOV ON MOV.CODEMP=FUN.CODEMP AND MOV.CODFUNC=FUN.CODFUNC AND REFERENCIA=:REFERENCIA");
            query.append("\t  WHERE ");
            query.append("FUN.CODEMP=:CODEMP AND MOV.CODEVENTO=:CODEVENTO ");
            query.append("AND (" + codFuncList + ")");
            query.append(") RESULT");

            FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();

            sqlProvider.setSqlStatement(query.toString());
            sqlProvider.setNamedParameter("CODEMP", codEmp);
            sqlProvider.setNamedParameter("CODEVENTO", codEve);
            sqlProvider.setNamedParameter("REFERENCIA", ref);

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            JsonArray list = new JsonArray();

            while (res.next()) {
                JsonObject json = new JsonObject();

                json.addProperty("CODEMP", res.getString("CODEMP"));
                json.addProperty("SEXO", res.getString("SEXO"));
                json.addProperty("CODFUNC", res.getString("CODFUNC"));
                json.addProperty("TOTAL", res.getString("TOTAL"));
                json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
                json.addProperty("CARGO", AnalyticUtils.upperCaseFirsts(res.getString("CARGO")));
                json.addProperty("DEPARTAMENTO", AnalyticUtils.upperCaseFirsts(res.getString("DEPARTAMENTO")));
                json.addProperty("CODDEP", res.getString("CODDEP"));
                json.addProperty("SINDICATO", AnalyticUtils.upperCaseFirsts(res.getString("SINDICATO")));
                json.addProperty("CODSIND", res.getString("CODSIND"));

                list.add(json);
            }

            result = FolhaReturnObject.createSuccessReturnObject("funcionarios", list, sqlProvider);
        } catch (Exception e){
            throw e;
        } finally {
            if (res != null) {
                res.close();
                res = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return result;
    }

    /**
     * For each employee, selects and then deletes one movement of the event: the given sequence,
     * or the highest one when none is given. A row is removed only when no calculated payroll
     * covers its TIPMOV. Each removed row is returned together with its employee.
     */
    public JsonArray deleteAllEvtsByFunc(JdbcWrapper jdbc, JsonArray funcs, JsonObject evt, Timestamp dtRef, BigDecimal codEmp, BigDecimal sequencia) throws Exception {
        NativeSql delete = null;
        NativeSql select = null;
        NativeSql updateMov = null;
        ResultSet res = null;
        JsonArray evtsDeleted = new JsonArray();

        try {
            // Select and delete share this filter, so the row reported back is the one the delete
            // targets.
            StringBuilder where = new StringBuilder(" WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND CODEVENTO=:CODEVENTO AND REFERENCIA=:REFERENCIA");

            //deleta a última sequência se não for informado
            if(sequencia == null)
                where.append(" AND SEQUENCIA=(SELECT MAX(SEQUENCIA) FROM TFPMOV WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND CODEVENTO=:CODEVENTO AND REFERENCIA=:REFERENCIA)");
            else
                where.append(" AND SEQUENCIA=:SEQUENCIA");

            where.append(" AND (SELECT COUNT(*) FROM TFPBAS BAS WHERE BAS.CODEMP = :CODEMP AND BAS.CODFUNC = :CODFUNC AND BAS.REFERENCIA = :REFERENCIA AND ");
            where.append("((TIPMOV IN ('F','M','S') AND BAS.TIPFOLHA IN ('N','R')) OR ");
            where.append("(TIPMOV = 'R' AND BAS.TIPFOLHA = 'R') OR ");
            where.append("(TIPMOV = 'D' AND BAS.TIPFOLHA IN ('D','R')) OR ");
            where.append("(TIPMOV = 'C' AND BAS.TIPFOLHA = 'C') OR ");
            where.append("(TIPMOV = 'U' AND BAS.TIPFOLHA = 'U') OR ");
            where.append("(TIPMOV = 'E' AND BAS.TIPFOLHA IN ('F','1','2','R','N')) OR ");
            where.append("(TIPMOV = 'A' AND BAS.TIPFOLHA = 'A'))) = 0 ");

            // Both statements are prepared once with reuse and rebound for each employee.
            delete = new NativeSql(jdbc);
            delete.setReuseStatements(true);
            delete.appendSql("DELETE FROM TFPMOV" + where.toString());

            select = new NativeSql(jdbc);
            select.setReuseStatements(true);
            select.appendSql("SELECT * FROM TFPMOV" + where.toString());

            // The select runs before the delete so the row's values can still be read and reported
            // after it is gone.
            for (JsonElement je : funcs) {
                JsonObject func = je.getAsJsonObject();
                BigDecimal codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
                BigDecimal codEvento = JsonUtils.getBigDecimal(evt, "codEvento");

                select.setNamedParameter("CODEMP", codEmp);
                select.setNamedParameter("CODFUNC", codFunc);
                select.setNamedParameter("CODEVENTO", codEvento);
                select.setNamedParameter("REFERENCIA", dtRef);
                if(sequencia != null)
                    select.setNamedParameter("SEQUENCIA", sequencia);
                res = select.executeQuery();

                res.next(); //já sabemos que existe pois foram selecionados para deletar la na tela
                JsonObject jsonEvt = new JsonObject();
                jsonEvt.addProperty("codigo", res.getBigDecimal("CODEVENTO"));
                jsonEvt.addProperty("tipmov", res.getString("TIPMOV"));
                jsonEvt.addProperty("tipevento", res.getString("TIPEVENTO"));
                jsonEvt.addProperty("valor", res.getFloat("VLRMOV"));
                jsonEvt.addProperty("indice", res.getFloat("INDICE"));
                jsonEvt.addProperty("unidade", res.getString("UNIDADE"));

                JsonObject json = new JsonObject();
                json.add("evt", jsonEvt);
                json.add("func", func);

                evtsDeleted.add(json);

                delete.setNamedParameter("CODEMP", codEmp);
                delete.setNamedParameter("CODFUNC", codFunc);
                delete.setNamedParameter("CODEVENTO", codEvento);
                delete.setNamedParameter("REFERENCIA", dtRef);
                if(sequencia != null)
                    delete.setNamedParameter("SEQUENCIA", sequencia);
                // A delete that reports no effect raises a registered error, which aborts the
                // remaining employees and makes the caller roll back.
                if(!delete.executeUpdate())
                    throw SKError.registry(TSLevel.ERROR, "PES_E00335", new Exception("Erro ao excluir eventos"));

                // A null PRAZOTOTAL is treated as 0, which is what makes a fixed movement count as
                // non-instalment below.
                BigDecimal prazoTotal = BigDecimalUtil.getValueOrZero(res.getBigDecimal("PRAZOTOTAL"));

                //quando um movimento fixo for excluído e o mesmo não possuir prazo total, então foi o ultimo mov parcelado deste tipo
                //portanto o movimento do mês retrógado não deve se replicar mais
                if (StringUtils.safelyEquals(res.getString("TIPMOV"), "F") && prazoTotal.compareTo(BigDecimal.ZERO) < 1) {
                    // When a fixed ("F") movement without a positive PRAZOTOTAL is removed, the
                    // same key one month earlier gets MANTEMPROXIMAREF "N", so that earlier
                    // movement is no longer carried into later references.
                    updateMov = new NativeSql(jdbc);
                    updateMov.appendSql("UPDATE TFPMOV");
                    updateMov.appendSql(" SET MANTEMPROXIMAREF = 'N'");
                    updateMov.appendSql(" WHERE CODEMP = :CODEMP");
                    updateMov.appendSql(" AND CODFUNC = :CODFUNC");
                    updateMov.appendSql(" AND CODEVENTO = :CODEVENTO");
                    updateMov.appendSql(" AND REFERENCIA = :REFERENCIA");
                    updateMov.appendSql(" AND SEQUENCIA = :SEQUENCIA");
                    updateMov.appendSql(" AND TIPMOV = 'F'");
                    updateMov.setNamedParameter("CODEMP", codEmp);
                    updateMov.setNamedParameter("CODFUNC", codFunc);
                    updateMov.setNamedParameter("CODEVENTO", codEvento);
                    updateMov.setNamedParameter("REFERENCIA", FolhaTimeUtils.dataAddMonth(dtRef, -1));
                    updateMov.setNamedParameter("SEQUENCIA", sequencia);
                    updateMov.executeUpdate();
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (res != null) {
                res.close();
                res = null;
            }
            if (delete != null) {
                NativeSql.releaseResources(delete);
                delete = null;
            }
            if (select != null) {
                NativeSql.releaseResources(select);
                select = null;
            }

            if (updateMov != null) {
                NativeSql.releaseResources(updateMov);
                updateMov = null;
            }
        }

        return evtsDeleted;
    }

    /**
     * Builds the bank list from TSIBCO through a provider made from jsonInfo, so paging and search
     * apply. The list is returned under "data".
     */
    private JsonObject getTSICBO(JdbcWrapper jdbc, JsonObject jsonInfo) throws Exception{
        FolhaSqlProvider sqlProvider = null;
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .setOracle(jdbc.isOracle())
                    .build();

            sqlProvider.setSqlStatement("SELECT CODBCO, ABREVIATURA, NOMEBCO FROM TSIBCO");

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            JsonArray bancos = new JsonArray();

            while(res.next()){
                JsonObject banco = new JsonObject();
                banco.addProperty("CODBCO", res.getBigDecimal("CODBCO"));
                banco.addProperty("ABREVIATURA", res.getString("ABREVIATURA"));
                banco.addProperty("NOMEBCO", res.getString("NOMEBCO"));

                bancos.add(banco);
            }

            return FolhaReturnObject.createSuccessReturnObject("data", bancos, sqlProvider);
        } catch (Exception e) {
          throw e;
        } finally {
            if (res != null) {
                res.close();
                res = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Joins the employees' CODFUNC values into text such as "7,12" for an IN clause. An empty
     * array gives an empty string.
     */
    private String buildCodFuncList(JsonArray funcs){
        String codFuncList = "";

        for(JsonElement je : funcs){
            JsonObject json = je.getAsJsonObject();
            if(!codFuncList.equals("")) codFuncList+=",";
            // toPlainString writes the number without exponent notation, so a code like 1E+3 is
            // written as 1000 in the SQL text.
            codFuncList+=JsonUtils.getBigDecimal(json, "CODFUNC").toPlainString();
        }

        return codFuncList;
    }
}
