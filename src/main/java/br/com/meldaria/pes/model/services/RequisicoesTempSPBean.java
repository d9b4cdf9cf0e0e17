/*
 * Serves three JSON endpoints for the request screens: a picker list of companies, a list of
 * employee requests, and the detail popup for a single request. Each public method opens a
 * JapeSession, takes the JdbcWrapper from the DWF facade and opens the payroll session on it
 * before calling a private builder with that same wrapper. The list path runs one query over
 * TFPREQ and then, for each row, adds per-type details from the origin tables. The popup path
 * picks one detail query from the request's origin type. Any failure becomes an exception return
 * object and marks the transaction rollback-only.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.EnderecoHelper;
import br.com.meldaria.pes.model.helpers.FileUtils;
import br.com.meldaria.pes.model.helpers.LiderHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider.FolhaSqlProviderBuilder;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager.RequestType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.SessionBean;

/**
 * Holds no fields of its own; each call shares state only through the inherited context and the
 * jdbc wrapper it passes down.
 */
public class RequisicoesTempSPBean extends BaseSPBean implements SessionBean {

    /**
     * Replies with a success object whose "empresas" member is the array built by the private
     * getEmpList overload.
     */
    public void getEmpList(ServiceContext ctx) throws Exception {

        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject result = null;

        try {

            // The session must be opened and JdbcWrapperFolha.openSession called on the wrapper
            // before any NativeSql built on it runs.
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            result = FolhaReturnObject.createSuccessReturnObject("empresas", this.getEmpList(jdbc));

        } catch (Exception e) {

            // On failure the reply becomes an exception object carrying this message and the
            // cause, not a thrown error.
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar empresas.", e);

            // context is inherited, not declared here; the null check lets the call run where no
            // bean context was set.
            if (context != null) {
                context.setRollbackOnly();
            }

            // This return does not skip the finally block, so the error object built above is
            // still sent as the response.
            return;

        } finally {

            // Runs on both paths, so the client always gets a body, either success or error, and
            // the session is always closed.
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    /**
     * Expects a body with "codEmp" and a "jsonInfo" object; jsonInfo is passed to the SQL provider
     * builder and codEmp -1 lists requests of every company.
     */
    public void getRequisicoes(ServiceContext ctx) throws Exception {

        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject result = null;

        try {

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

            // The private overload already returns a finished success object, so it is set as the
            // result without being wrapped again.
            result = this.getRequisicoes(jdbc, jsonInfo, codEmp);

        } catch (Exception e) {

            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar lista de requisições", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            return;

        } finally {

            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    /**
     * Expects ORIGEMID and ORIGEMTIPO in the body; the type string is parsed into a RequestType
     * that chooses which detail query runs.
     */
    public void getRequisicoesPopupInfo(ServiceContext ctx) throws Exception {

        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject result = null;

        try {

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal reqId = JsonUtils.getBigDecimal(requestBody, "ORIGEMID");
            String orgTy = JsonUtils.getString(requestBody, "ORIGEMTIPO");
            RequestType type = ProcessoManager.RequestType.parse(orgTy);

            // Wraps the detail object under "request"; for an address request with no matching row
            // that value is null.
            result = FolhaReturnObject.createSuccessReturnObject("request", this.getRequestDetails(jdbc, reqId, type));

        } catch (Exception e) {

            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar informações da requisição.", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            return;

        } finally {

            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    // #region Lists
    private JsonArray getEmpList(JdbcWrapper jdbc) throws Exception {

        // Builds one {value, data} pair per company, with the display name in value and CODEMP in
        // data.
        JsonArray list = new JsonArray();
        NativeSql sql = null;
        ResultSet res = null;

        try {

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT EMP.CODEMP,EMP.NOMEFANTASIA FROM TSIEMP EMP");
            // Keeps only companies that have at least one TFPFUN row with SITUACAO=1 and VINCULO
            // other than 99; a company with none is left out of the list.
            sql.appendSql(" WHERE (SELECT COUNT(*) FROM TFPFUN FUN WHERE FUN.CODEMP=EMP.CODEMP AND FUN.SITUACAO=1 AND FUN.VINCULO<>99) <> 0");

            res = sql.executeQuery();

            while (res.next()) {

                JsonObject json = new JsonObject();
                // NOMEFANTASIA goes into value and CODEMP into data, so the picker shows names
                // while the client sends back codes.
                json.addProperty("value", res.getString("NOMEFANTASIA"));
                json.addProperty("data", res.getBigDecimal("CODEMP"));

                list.add(json);
            }

        } catch (Exception e) {

            throw e;

        } finally {

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }
        }

        return list;
    }

    /**
     * Runs the main request query through a FolhaSqlProvider built from jsonInfo, then adds status
     * text, an action flag, a type label and per-type info to each row. Errors from any query are
     * rethrown to the public method.
     */
    private JsonObject getRequisicoes(JdbcWrapper jdbc, JsonObject jsonInfo, BigDecimal codEmp) throws Exception {

        JsonArray list = new JsonArray();
        NativeSql sql = null;
        ResultSet res = null;
        FolhaSqlProvider sqlProvider = null;
        RequestHelper helper = new RequestHelper(jdbc);
        LiderHelper lider = new LiderHelper(jdbc);

        try {

            // The provider is set up as a sub-select from the client's jsonInfo and told whether
            // the database is Oracle; the base statement, parameters and ordering are handed to it
            // below.
            sqlProvider = new FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .setOracle(jdbc.isOracle())
                    .build();

            StringBuilder query = new StringBuilder();
            query.append("SELECT REQ.ID, REQ.DTCRIACAO, FUN.CODFUNC, FUN.CODEMP, FUN.NOMEFUNC, FUN.IMAGEM, ");
            query.append("REQ.ORIGEMTIPO, REQ.ORIGEMID, REQ.STATUS, EMP.NOMEFANTASIA, REQ.OBSERVACAO, ");
            // ANEXOS counts the TFPANX rows linked to each request, so a request with no
            // attachments shows 0.
            query.append("(SELECT COUNT(*) FROM TFPANX ANX WHERE REQID=REQ.ID) AS ANEXOS ");
            query.append("FROM TFPREQ REQ INNER JOIN TFPFUN FUN ON FUN.CODFUNC=REQ.CODFUNC AND FUN.CODEMP=REQ.CODEMP ");
            query.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP=REQ.CODEMP ");
            // Requests whose ORIGEMTIPO is A, R or T never appear in this list.
            query.append("WHERE ORIGEMTIPO NOT IN ('A', 'R', 'T') ");

            // codEmp -1 means no company filter. With codEmp 5 the clause is added and CODEMP is
            // bound to 5 below; with -1 neither happens. BigDecimal.equals also compares scale, so
            // -1.0 does not match -1 and would be used as a filter value.
            if (!codEmp.equals(BigDecimal.valueOf(-1)))
                query.append(" AND REQ.CODEMP=:CODEMP ");

            sqlProvider.setSqlStatement(query.toString());
            // The same test as above guards binding, so the parameter is only set when the
            // placeholder was appended.
            if (!codEmp.equals(BigDecimal.valueOf(-1)))
                sqlProvider.setNamedParameter("CODEMP", codEmp);

            // Newest requests come first.
            sqlProvider.setOrderCondition("DTCRIACAO DESC");

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            while (res.next()) {

                JsonObject json = new JsonObject();
                BigDecimal reqId = res.getBigDecimal("ID");

                json.addProperty("ID", reqId);
                // The creation timestamp is sent as formatted text, not a raw value.
                json.addProperty("DTCRIACAO", TimeUtils.formataDDMMYYYYHHMMSS(res.getTimestamp("DTCRIACAO")));
                json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                json.addProperty("STATUS", res.getInt("STATUS"));
                json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
                json.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
                json.addProperty("IMAGEM", FileUtils.GetImage(res.getBlob("IMAGEM")));
                json.addProperty("ORIGEMID", res.getBigDecimal("ORIGEMID"));
                json.addProperty("ORIGEMTIPO", res.getString("ORIGEMTIPO"));
                json.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
                json.addProperty("ANEXOS", res.getInt("ANEXOS"));

                // #region Text
                json.addProperty("statusText", helper.getRequestStatusText(reqId));
                // #endregion

                // #region Request Info
                String reqType = "";
                JsonObject info = null;
                // ORIGEMID points at the row in the type-specific table that each *Info helper
                // reads.
                BigDecimal origemId = res.getBigDecimal("ORIGEMID");
                RequestType type = ProcessoManager.RequestType.parse(res.getString("ORIGEMTIPO"));
                // Looked up again for every row and used only for the takeAction flag.
                BigDecimal codUsu = lider.getLiderRepresentado();

                // Chooses the display label and the info query from the origin type; a type not
                // listed here leaves reqType empty and info null.
                switch (type) {

                    case Beneficio:
                        reqType = "Benefício";
                        info = this.benefitInfo(origemId, jdbc);
                        break;

                    case Afastamento:
                        reqType = "Afastamento";
                        info = this.absenceInfo(origemId, jdbc);
                        break;

                    // Dependent requests get a label but no inline info; their details come only
                    // from the popup path.
                    case Dependente:
                        reqType = "Dependente";
                        break;

                    case AjustePonto:
                        reqType = "Ajuste de ponto";
                        info = this.adjustInfo(origemId, jdbc);
                        break;

                    case DadosCadastrais:
                        reqType = "Dados Cadastrais";
                        info = this.dadosCadastraisInfo(origemId, jdbc);
                        break;
                    case Ferias:
                        reqType = "Solicitação de férias";
                        info = this.feriasInfo(origemId, jdbc);
                        break;
                    case Endereco:
                        reqType = "Alteração de Endereço";
                        // Unlike the other helpers, enderecoInfo catches its own errors, so a
                        // failure here shows up as an error object inside info instead of failing
                        // the whole list.
                        info = this.enderecoInfo(origemId, jdbc);
                    default:
                        break;
                }

                // Passes the request id and the represented leader code to RequestHelper to decide
                // whether the current user may act on this request.
                json.addProperty("takeAction", helper.canTakeAction(reqId, codUsu));
                json.addProperty("tipo", reqType);
                // Gson stores a null info as JSON null, so the client gets the key in every case.
                json.add("info", info);
                // #endregion

                list.add(json);

            }

        } catch (Exception e) {

            throw e;

        } finally {

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }
        }

        // The provider is passed along with the list so its settings go into the reply together
        // with "reqs".
        return FolhaReturnObject.createSuccessReturnObject("reqs", list, sqlProvider);
    }

    /**
     * Reads one TFPAEN row by id and returns a success object with street, number, complement,
     * district, city and postal code. Returns null when no row matches, and an exception object
     * instead of throwing when a query fails.
     */
    private JsonObject enderecoInfo(BigDecimal reqId, JdbcWrapper jdbc) {
        JsonObject data = null;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODEMP, CODFUNC, CODEND, NUMEND, COMPLEMENTO, CODBAI, CODCID, CEP, STATUS FROM TFPAEN WHERE ID = :ID");
            sql.setNamedParameter("ID", reqId);

            rs = sql.executeQuery();
            // Only the first matching row is used; with no row data stays null.
            if (rs.next()) {
                BigDecimal codEmp = rs.getBigDecimal("CODEMP");
                BigDecimal codFunc = rs.getBigDecimal("CODFUNC");

                BigDecimal codEnd = rs.getBigDecimal("CODEND");
                String numEnd = rs.getString("NUMEND");
                String complemento = rs.getString("COMPLEMENTO");
                BigDecimal codBai = rs.getBigDecimal("CODBAI");
                BigDecimal codCid = rs.getBigDecimal("CODCID");
                String cep = rs.getString("CEP");

                // Each null column is replaced with the value EnderecoHelper's matching Anterior
                // method returns for the same CODEMP and CODFUNC, so a row that sets only CEP
                // still yields a full address with the other fields from those lookups.
                codEnd = (codEnd != null) ? codEnd : EnderecoHelper.getCodEndAnterior(codEmp, codFunc, jdbc);
                // Codes are turned into text with getDescricao; the code is resolved after the
                // fallback so a null CODEND still gets a description.
                String logradouro = EnderecoHelper.getDescricao(codEnd, "logradouro", jdbc);

                numEnd = (numEnd != null) ? numEnd : EnderecoHelper.getnumEndAnterior(codEmp, codFunc, jdbc);
                complemento = (complemento != null) ? complemento : EnderecoHelper.getComplementoAnterior(codEmp, codFunc, jdbc);

                codBai = (codBai != null) ? codBai : EnderecoHelper.getCodBaiAnterior(codEmp, codFunc, jdbc);
                String bairro = EnderecoHelper.getDescricao(codBai, "bairro", jdbc);

                codCid = (codCid != null) ? codCid : EnderecoHelper.getCodCidAnterior(codEmp, codFunc, jdbc);
                String cidade = EnderecoHelper.getDescricao(codCid, "cidade", jdbc);

                cep = (cep != null) ? cep : EnderecoHelper.getCEPAnterior(codEmp, codFunc, jdbc);

                data = FolhaReturnObject.createSuccessReturnObject();
                data.addProperty("logradouro", logradouro);
                data.addProperty("numero", numEnd);
                data.addProperty("complemento", complemento);
                data.addProperty("bairro", bairro);
                data.addProperty("cidade", cidade);
                data.addProperty("cep", cep);
            }
        } catch (Exception e) {
            // Errors are turned into a return object here rather than rethrown, so callers never
            // see this method fail.
            data = FolhaReturnObject.createExceptionReturnObject(
                "Erro ao buscar solicitação de alteração de endereço.",
                e
            );
        } finally {
            // Closing the result set is wrapped in its own try so a close error is only printed
            // and does not stop the statement release below.
            try {if (rs != null) {rs.close(); rs = null;} } catch (Exception e2) {e2.printStackTrace();}
            if (sql != null) {NativeSql.releaseResources(sql); sql = null;}
        }

        return data;
    }

    /**
     * Reads a TFPSFE row as raw strings; the popup version of the same data formats the date and
     * reads the day counts as numbers.
     */
    private JsonObject feriasInfo(BigDecimal reqId, JdbcWrapper jdbc) throws Exception {

        JsonObject json = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try {

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT PREVINICIO, DIASSOLICITADOS, DIASABONOPEC, ADIANTADECTERC FROM TFPSFE WHERE ID=:ID");
            sql.setNamedParameter("ID", reqId);

            res = sql.executeQuery();

            // No matching row returns an empty object, not an error; the finally block still
            // releases resources.
            if (!res.next())
                return json;

            json.addProperty("PREVINICIO", res.getString("PREVINICIO"));
            json.addProperty("DIASSOLICITADOS", res.getString("DIASSOLICITADOS"));
            json.addProperty("DIASABONOPEC", res.getString("DIASABONOPEC"));
            json.addProperty("ADIANTADECTERC", res.getString("ADIANTADECTERC"));

        } catch (Exception e) {

            throw e;

        } finally {

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }
        }

        return json;
    }

    /**
     * Joins the request to TFPTBE and TFPBEN to return the benefit type and benefit descriptions;
     * an empty object when the id matches nothing.
     */
    private JsonObject benefitInfo(BigDecimal reqId, JdbcWrapper jdbc) throws Exception {

        JsonObject json = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try {

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT TBE.DESCRICAO AS TIPO, BEN.DESCRICAO AS BENEFICIO FROM TFPREQBEN REQ ");
            sql.appendSql("INNER JOIN TFPTBE TBE ON TBE.CODTBE=REQ.CODTBE ");
            sql.appendSql("INNER JOIN TFPBEN BEN ON BEN.CODBEN=REQ.CODBEN ");
            sql.appendSql("WHERE ID=:ID");
            sql.setNamedParameter("ID", reqId);

            res = sql.executeQuery();

            if (!res.next())
                return json;

            json.addProperty("BENEFICIO", res.getString("BENEFICIO"));
            json.addProperty("TIPO", res.getString("TIPO"));

        } catch (Exception e) {

            throw e;

        } finally {

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }
        }

        return json;
    }

    /**
     * Returns the occurrence description and absence flag from TFPHIS along with two descriptions
     * fetched by subqueries; a subquery with no match gives a null field.
     */
    private JsonObject absenceInfo(BigDecimal reqId, JdbcWrapper jdbc) throws Exception {

        JsonObject json = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try {

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT HIS.DESCRHISTOCOR, HIS.AFASTAMENTO, ");
            sql.appendSql("(SELECT DESCRMOTAFAST FROM TFPMTA MTA WHERE MTA.CODMOTAFAST=HIS.CODMOTAFAST) AS DESCESOCIAL, ");
            // Only TFPAFA rows with TIPTAB 'C' can supply DESCAFASMOT.
            sql.appendSql("(SELECT DESCRAFAST FROM TFPAFA AFA WHERE TIPTAB = 'C' AND AFA.CODAFAST=HIS.CODAFACAUSA) AS DESCAFASMOT ");
            sql.appendSql("FROM TFPREQAFAS REQ INNER JOIN TFPHIS HIS ON HIS.CODHISTOCOR=REQ.CODHISTOCOR ");
            sql.appendSql("WHERE ID=:ID");
            sql.setNamedParameter("ID", reqId);

            res = sql.executeQuery();

            if (!res.next())
                return json;

            json.addProperty("DESCRHISTOCOR", res.getString("DESCRHISTOCOR"));
            json.addProperty("AFASTAMENTO", res.getString("AFASTAMENTO"));
            json.addProperty("DESCESOCIAL", res.getString("DESCESOCIAL"));
            json.addProperty("DESCAFASMOT", res.getString("DESCAFASMOT"));

        } catch (Exception e) {

            throw e;

        } finally {

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }
        }
        
        return json;
    }

    /**
     * Returns the field name and new value from TFPACD; only the first row for the id is read.
     */
    private JsonObject dadosCadastraisInfo(BigDecimal reqId, JdbcWrapper jdbc) throws Exception {

        JsonObject json = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try {

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CAMPO, VALOR FROM TFPACD WHERE ID=:ID");
            sql.setNamedParameter("ID", reqId);

            res = sql.executeQuery();

            if (!res.next())
                return json;

            json.addProperty("CAMPO", res.getString("CAMPO"));
            json.addProperty("VALOR", res.getString("VALOR"));

        } catch (Exception e) {

            throw e;

        } finally {

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }
        }

        return json;

    }

    /**
     * TFPAPO is keyed by NUAJUSTE, so the origin id is matched against that column rather than an
     * ID column.
     */
    private JsonObject adjustInfo(BigDecimal reqId, JdbcWrapper jdbc) throws Exception {

        JsonObject json = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try {

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT NUAJUSTE AS ID, DHAJUSTADA, CAMPOAJUSTADO FROM TFPAPO WHERE NUAJUSTE=:ID");
            sql.setNamedParameter("ID", reqId);

            res = sql.executeQuery();

            if (!res.next())
                return json;

            json.addProperty("DHAJUSTADA", res.getString("DHAJUSTADA"));
            json.addProperty("CAMPOAJUSTADO", res.getString("CAMPOAJUSTADO"));

        } catch (Exception e) {

            throw e;

        } finally {

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }
        }

        return json;

    }
    // #endregion

    // #region Popup Info
    private JsonObject getRequestDetails(JdbcWrapper jdbc, BigDecimal reqID, RequestType type) throws Exception {
        // Chooses one detail query by type; the if tests exclude one another, so at most one
        // branch runs. A type matched by none of them returns an empty object.
        JsonObject json = new JsonObject();
        NativeSql sql = null;

        try {
            // This single NativeSql is passed to whichever detail method runs, which appends its
            // statement to it, and is released here whatever the outcome.
            sql = new NativeSql(jdbc);

            if (type == RequestType.Beneficio)
                json = this.getBenefitDetails(sql, reqID);

            if (type == RequestType.Dependente)
                json = this.getRelativeDetails(sql, reqID);

            if (type == RequestType.AjustePonto)
                json = this.getAdjustDetails(sql, reqID);

            if (type == RequestType.Ferias)
                json = this.getVacationDetails(sql, reqID);    

            if (type == RequestType.Afastamento)
                json = this.getAbsenceDetails(sql, reqID);    

            if (type == RequestType.DadosCadastrais)
                json = this.getEmployeeInfoDetails(sql, reqID);

            // Address details use enderecoInfo, which opens its own NativeSql, so the shared one
            // stays unused for this type.
            if (type == RequestType.Endereco)
                json = this.enderecoInfo(reqID, jdbc);

        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return json;
    }

    /**
     * Unlike benefitInfo, a missing row is an error here: it is registered as PES_E00378 and
     * thrown, which makes the public method reply with an error and roll back.
     */
    private JsonObject getBenefitDetails(NativeSql sql, BigDecimal reqID) throws Exception {
        sql.appendSql("SELECT BEN.DESCRICAO AS BENDESC, TBE.DESCRICAO AS TBEDESC ");
        sql.appendSql("FROM TFPREQBEN REQ ");
        sql.appendSql("INNER JOIN TFPBEN BEN ON REQ.CODBEN=BEN.CODBEN ");
        sql.appendSql("INNER JOIN TFPTBE TBE ON REQ.CODTBE=TBE.CODTBE ");
        sql.appendSql("WHERE REQ.ID=:REQID ");
        sql.setNamedParameter("REQID", reqID);

        ResultSet res = sql.executeQuery();

        if (!res.next())
            throw SKError.registry(TSLevel.ERROR, "PES_E00378", new Exception("Erro ao recuperar informações da requisição"));

        JsonObject result = new JsonObject();
        result.addProperty("BENDESC", res.getString("BENDESC"));
        result.addProperty("TBEDESC", res.getString("TBEDESC"));

        // Closes only the result set; the statement it came from is released by getRequestDetails.
        if (res != null) {
            res.close();
            res = null;
        }

        return result;
    }

    /**
     * Returns every TFPREQDPD row for the id as an array under "list"; with no rows the array is
     * empty and no error is raised.
     */
    private JsonObject getRelativeDetails(NativeSql sql, BigDecimal reqID) throws Exception {
        sql.appendSql("SELECT * FROM TFPREQDPD WHERE ID=:REQID");
        sql.setNamedParameter("REQID", reqID);

        JsonArray list = new JsonArray();
        ResultSet res = sql.executeQuery();

        while (res.next()) {
            JsonObject dep = new JsonObject();
            dep.addProperty("nome", res.getString("NOME"));
            dep.addProperty("grauParent", res.getInt("GRAUPARENT"));
            dep.addProperty("sexo", res.getString("SEXO"));
            dep.addProperty("cpf", res.getString("CPF"));
            // Birth date goes out as formatted day/month/year text.
            dep.addProperty("dtNasc", TimeUtils.formataDDMMYYYY(res.getDate("DTNASC")));
            dep.addProperty("DEPENDIRF", res.getString("DEPENDIRF"));
            dep.addProperty("SALFAM", res.getString("SALFAM"));
            dep.addProperty("PENSIONISTA", res.getString("PENSIONISTA"));

            list.add(dep);
        }

        JsonObject result = new JsonObject();
        result.add("list", list);

        if (res != null) {
            res.close();
            res = null;
        }

        return result;
    }

    /**
     * Same columns as adjustInfo, but a missing TFPAPO row is registered as PES_E00379 and thrown
     * instead of giving an empty object.
     */
    private JsonObject getAdjustDetails(NativeSql sql, BigDecimal reqID) throws Exception {
        sql.appendSql("SELECT DHAJUSTADA, CAMPOAJUSTADO FROM TFPAPO WHERE NUAJUSTE=:REQID");
        sql.setNamedParameter("REQID", reqID);

        ResultSet res = sql.executeQuery();

        if (!res.next())
            throw SKError.registry(TSLevel.ERROR, "PES_E00379", new Exception("Erro ao recuperar informações da requisição"));

        JsonObject result = new JsonObject();
        result.addProperty("DHAJUSTADA", res.getString("DHAJUSTADA"));
        result.addProperty("CAMPOAJUSTADO", res.getString("CAMPOAJUSTADO"));

        if (res != null) {
            res.close();
            res = null;
        }

        return result;
    }

    /**
     * Formats PREVINICIO as a date and reads the day counts as integers; a missing row is
     * registered as PES_E00380 and thrown.
     */
    private JsonObject getVacationDetails(NativeSql sql, BigDecimal reqID) throws Exception {
        sql.appendSql("SELECT * FROM TFPSFE WHERE ID=:REQID");
        sql.setNamedParameter("REQID", reqID);

        ResultSet res = sql.executeQuery();

        if (!res.next())
            throw SKError.registry(TSLevel.ERROR, "PES_E00380", new Exception("Erro ao recuperar informações da requisição"));

        JsonObject result = new JsonObject();
        result.addProperty("PREVINICIO", TimeUtils.formataDDMMYYYY(res.getDate("PREVINICIO")));
        result.addProperty("DIASSOLICITADOS", res.getInt("DIASSOLICITADOS"));
        result.addProperty("DIASABONOPEC", res.getInt("DIASABONOPEC"));
        result.addProperty("ADIANTADECTERC", res.getString("ADIANTADECTERC"));

        if (res != null) {
            res.close();
            res = null;
        }

        return result;
    }

    /**
     * Adds the request's start and end dates to the absence description; description words are
     * capitalised with upperCaseFirsts, and a missing row raises PES_E00381.
     */
    private JsonObject getAbsenceDetails(NativeSql sql, BigDecimal reqID) throws Exception {
        sql.appendSql("SELECT HIS.DESCRHISTOCOR, HIS.AFASTAMENTO, REQ.DTINICOCOR, REQ.DTFINALCOR ");
        sql.appendSql("FROM TFPREQAFAS REQ INNER JOIN TFPHIS HIS ON HIS.CODHISTOCOR=REQ.CODHISTOCOR WHERE ID=:ID");
        sql.setNamedParameter("ID", reqID);

        ResultSet res = sql.executeQuery();

        if (!res.next())
            throw SKError.registry(TSLevel.ERROR, "PES_E00381", new Exception("Erro ao recuperar informações da requisição"));

        JsonObject result = new JsonObject();
        result.addProperty("DESCRHISTOCOR", AnalyticUtils.upperCaseFirsts(res.getString("DESCRHISTOCOR")));
        result.addProperty("AFASTAMENTO", res.getString("AFASTAMENTO"));
        result.addProperty("DTINICOCOR", TimeUtils.formataDDMMYYYY(res.getDate("DTINICOCOR")));

        // A null end date leaves DTFINALCOR out of the object instead of sending an empty value.
        if (res.getDate("DTFINALCOR") != null)
            result.addProperty("DTFINALCOR", TimeUtils.formataDDMMYYYY(res.getDate("DTFINALCOR")));

        if (res != null) {
            res.close();
            res = null;
        }

        return result;
    }

    /**
     * Reads the same TFPACD columns as dadosCadastraisInfo but throws a registered error when the
     * id has no row.
     */
    private JsonObject getEmployeeInfoDetails(NativeSql sql, BigDecimal reqID) throws Exception {
        sql.appendSql("SELECT CAMPO, VALOR FROM TFPACD WHERE ID=:ID");
        sql.setNamedParameter("ID", reqID);

        ResultSet res = sql.executeQuery();

        if (!res.next())
            throw SKError.registry(TSLevel.ERROR, "PES_E00381", new Exception("Erro ao recuperar informações da requisição"));

        JsonObject result = new JsonObject();
        result.addProperty("CAMPO", res.getString("CAMPO"));
        result.addProperty("VALOR", res.getString("VALOR"));

        if (res != null) {
            res.close();
            res = null;
        }

        return result;
    }
    // #endregion
}
