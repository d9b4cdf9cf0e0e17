/*
 * Service bean whose public methods are remote endpoints for payroll payment guides. Each reads a
 * JSON body from ServiceContext, opens its own JapeSession and JdbcWrapper where it needs the
 * database, and reports through ctx.setJsonResponse: either its payload or a FolhaReturnObject
 * exception object. Many handlers also mark the container transaction rollback-only on failure.
 * Guide files and demonstratives are produced by the processor classes (SEFIP, GRRF, DIRF, GPS,
 * DARF, FGTS). The remaining handlers serve selection grids, save and delete GPS compensations and
 * retentions, and turn guide values into RateioPayroll lists that FinanceiroIntegrator posts to
 * the financial module. For the income statement, a per-employee "campo sete" text is built from
 * plan and profit-sharing data and stored back in TFPCOMPREND.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.QueryTypeProvider;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.folha.PayrollCalculator;
import br.com.meldaria.pes.model.folha.domain.CompensacaoGPS;
import br.com.meldaria.pes.model.folha.domain.RetencaoGPS;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.guias.GuiaParams;
import br.com.meldaria.pes.model.folha.guias.ProcessadorDemonstrativoFGTS;
import br.com.meldaria.pes.model.folha.guias.ProcessadorDemonstrativoIndividualFGTS;
import br.com.meldaria.pes.model.folha.guias.ProcessadorGuia;
import br.com.meldaria.pes.model.folha.guias.ProcessadorGuiaDARF;
import br.com.meldaria.pes.model.folha.guias.ProcessadorGuiaDIRF;
import br.com.meldaria.pes.model.folha.guias.ProcessadorGuiaGPS;
import br.com.meldaria.pes.model.folha.guias.ProcessadorGuiaGRRF;
import br.com.meldaria.pes.model.folha.guias.ProcessadorGuiaSEFIP;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.ComprovanteRendimentosHelper;
import br.com.meldaria.pes.model.helpers.ConvocacaoTrabalhoIntermitenteHelper;
import br.com.meldaria.pes.model.helpers.FormulasHelper;
import br.com.meldaria.pes.model.helpers.GuiasHelper;
import br.com.meldaria.pes.model.rateio.FinanceiroConf;
import br.com.meldaria.pes.model.rateio.FinanceiroIntegrator;
import br.com.meldaria.pes.model.rateio.RateioPayroll;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ejb.SessionBean;
import javax.swing.text.MaskFormatter;

/**
 * Classe de serviços responsável por gerar as guias de folha de pagamento. A geração dos arquivos
 * das guias é feita pelos Processadores de Guia
 * (Analisar: {@link br.com.meldaria.pes.model.folha.guias.ProcessadorGuia})
 *
 */
public class GeradorGuiasSPBean extends BaseSPBean implements SessionBean {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by the three insUpd handlers to format REFERENCIA as day/month/year inside the
     * per-item validation errors they return; no other method uses it.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Posts a single Financeiro entry for a company's gross-revenue DARF in one reference month.
     * It then records the pair in TFPIRB so that a second call for the same company and reference
     * is refused. Every body key read with get() must be present, because a missing key yields
     * null and the chained getAs call throws; that exception becomes the error response and rolls
     * back.
     */
    public void gerarDARFReceitaBruta(ServiceContext ctx) throws Exception  {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody().getAsJsonObject();
            BigDecimal codEmp = requestBody.get("CODEMP").getAsBigDecimal();
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");

            // The duplicate check runs before anything is written, so a refused request leaves no
            // Financeiro row behind. The error message carries the NUFIN already on file.
            BigDecimal nuFinAnterior = existeIntegracaoFinanceiraNaReferencia(jdbc, codEmp, referencia);
            if(nuFinAnterior != null){
                throw new IllegalStateException("Guia DARF Receita Bruta já integrada ao financeiro "
                        + " para essa empresa e referência! N° Financeiro: " + nuFinAnterior);
            }

            // The amount comes from the packaged queVlrReceitaBruta.sql query for this company and
            // reference, or zero when that query returns no row.
            BigDecimal vlrDesdob = getValorDesdobramento(jdbc, codEmp, referencia);

            // Starting from the facade's default value object lets columns the code does not set
            // keep the entity defaults when createEntity inserts the row.
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO financeiroVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");

            financeiroVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            financeiroVO.setProperty("DTALTER", TimeUtils.getNow());
            financeiroVO.setProperty("ORIGEM", "P");
            // ORIGEM "P", RECDESP -1 and NUMNOTA 0 are fixed for every entry this method creates.
            // Only dates, codes and HISTORICO come from the request.
            financeiroVO.setProperty("RECDESP", BigDecimal.ONE.negate());
            financeiroVO.setProperty("DHMOV", TimeUtils.getNow());
            financeiroVO.setProperty("NUMNOTA", BigDecimal.ZERO);
            financeiroVO.setProperty("DTALTER", TimeUtils.getNow());
            // The company is read from the body again instead of using codEmp. It is the same
            // CODEMP value, so the Financeiro row and the TFPIRB row agree.
            financeiroVO.setProperty("CODEMP", requestBody.get("CODEMP").getAsBigDecimal());
            financeiroVO.setProperty("DTNEG", JsonUtils.getTimestamp(requestBody, "DTNEGOCIACAO"));
            financeiroVO.setProperty("DTVENC", JsonUtils.getTimestamp(requestBody, "DTVENCIMENTO"));
            financeiroVO.setProperty("DTENTSAI", JsonUtils.getTimestamp(requestBody, "DTENTRADASAIDA"));
            financeiroVO.setProperty("HISTORICO", requestBody.get("HISTORICO").getAsString());
            financeiroVO.setProperty("CODNAT", requestBody.get("CODNAT").getAsBigDecimal());
            financeiroVO.setProperty("CODPARC", requestBody.get("CODPARC").getAsBigDecimal());
            financeiroVO.setProperty("CODTIPOPER", requestBody.get("CODTIPOPER").getAsBigDecimal());
            financeiroVO.setProperty("CODTIPTIT", requestBody.get("CODTIPTIT").getAsBigDecimal());
            financeiroVO.setProperty("CODPROJ", requestBody.get("CODPROJ").getAsBigDecimal());
            financeiroVO.setProperty("CODCENCUS", requestBody.get("CODCENCUS").getAsBigDecimal());
            financeiroVO.setProperty("CODCTABCOINT", requestBody.get("CODCTABCOINT").getAsBigDecimal());
            financeiroVO.setProperty("CODBCO", requestBody.get("CODBCO").getAsBigDecimal());
            // VLRDESDOB is the only field whose value is computed rather than copied from the
            // request.
            financeiroVO.setProperty("VLRDESDOB", vlrDesdob);

            // The history insert must follow createEntity because it stores the NUFIN read back
            // from financeiroVO. That TFPIRB row is what existeIntegracaoFinanceiraNaReferencia
            // finds on a later call.
            dwfFacade.createEntity("Financeiro", (EntityVO) financeiroVO);
            insereHistoricoTFPIRB(jdbc, financeiroVO.asBigDecimal("NUFIN"), codEmp, referencia);
        } catch (Exception e) {
            // When either insert fails, the response becomes the error object and the transaction
            // is marked rollback-only, so the Financeiro row and the TFPIRB row are discarded
            // together.
            response = FolhaReturnObject.createExceptionReturnObject("#Falha# ao realizar a integração financeira!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            // On success the response is the empty JsonObject created at the start. Clients detect
            // failure by the exception object shape.
            ctx.setJsonResponse(response);
            DBUtils.closeConnections(sql, jdbc, hnd);
        }
    }

    /**
     * Counts the TSIEMP rows whose CODEMPMATRIZ points at codEmp and that are not codEmp itself,
     * and returns true when that count is zero. Example: if companies 2 and 3 both have
     * CODEMPMATRIZ 1, the count for codEmp 1 is 2 and the result is false. gerarDARF uses this to
     * decide whether financial integration is enabled.
     */
    private boolean ehMatrizSemFilial(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT(1) AS CT FROM TSIEMP ");
            sql.appendSql(" WHERE ");
            // The "CODEMPMATRIZ <> CODEMP" term keeps a head-office row that names itself as its
            // own matrix from counting as a branch.
            sql.appendSql(" CODEMPMATRIZ = :CODEMP AND CODEMPMATRIZ <> CODEMP ");

            sql.setNamedParameter("CODEMP", codEmp);

            rs = sql.executeQuery();
            if (rs.next()) {
                return (rs.getInt("CT") == 0);
            }

        } finally{
            NativeSql.releaseResources(sql);
        }
        // Reached only if the count query returns no row. The method then reports false, the same
        // as having branches.
        return false;
    }

    /**
     * Looks up the NUFIN stored in TFPIRB for the company and reference. gerarDARFReceitaBruta
     * treats any non-null result as an integration that already exists.
     */
    private BigDecimal existeIntegracaoFinanceiraNaReferencia(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp referencia) throws Exception {
        return NativeSql.getBigDecimal("NUFIN", "TFPIRB", "CODEMP = ? AND REFERENCIA = ?", new Object[]{codEmp, referencia});
    }

    /**
     * Plain insert of the link between a company/reference and a Financeiro entry. It does no
     * duplicate check of its own and relies on the caller having called
     * existeIntegracaoFinanceiraNaReferencia first.
     */
    public void insereHistoricoTFPIRB(JdbcWrapper jdbc, BigDecimal nufin, BigDecimal codEmp, Timestamp referencia) throws Exception {
        NativeSql sql = null;
        try{
            sql = new NativeSql(jdbc);
            sql.appendSql("INSERT INTO TFPIRB (CODEMP, REFERENCIA, NUFIN )");
            sql.appendSql(" VALUES ");
            sql.appendSql("(:CODEMP, :REFERENCIA, :NUFIN) ");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("NUFIN", nufin);

            sql.executeUpdate();
        } catch (Exception e) {
            // The trace is printed and the exception rethrown, so the caller's catch still reports
            // the failure and rolls the transaction back.
            e.printStackTrace();
            throw e;
        } finally{
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * Runs the SQL resource loaded relative to QueryTypeProvider, with CODEMP and REFERENCIA bound
     * by name. It returns VLRDESDOB from the first row only, or zero when there is none. A null
     * column value in that row is returned as null.
     */
    private BigDecimal getValorDesdobramento(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp referencia) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.loadSql(QueryTypeProvider.class, "sql/queVlrReceitaBruta.sql");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", referencia);

            rs = sql.executeQuery();

            if (rs.next()) {
                return rs.getBigDecimal("VLRDESDOB");
            }

        } finally {
            NativeSql.releaseResources(sql);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Generates the guide chosen by the "guia" string for the companies in "empresas". DIRF runs
     * directly, without a transaction block. SEFIP, GRRF and "Demonstrativo de Rendimentos" run
     * inside execWithTX, each with its own JDBC connection. Any other guia value builds no
     * processor, so the reply is the initial empty object. The body is read before the try, so a
     * body without "empresas" or "guia" throws out of the method without a JSON reply.
     */
    public void gerarGuia(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JsonObject response = new JsonObject();
        JsonObject requestBody = ctx.getJsonRequestBody().getAsJsonObject();
        JsonArray empresas = requestBody.get("empresas").getAsJsonArray();
        String tipoGuia = requestBody.getAsJsonPrimitive("guia").getAsString();
        try {
            hnd = JapeSession.open();
            // Generation can run for a long time, so the session is told not to time out while the
            // processors work.
            hnd.setCanTimeout(false);
            GuiaParams params = GuiaParams.fromJson(requestBody.get("params").getAsJsonObject());
            // The company codes are copied in request order from each element's "codemp". The
            // processors receive them as an array.
            BigDecimal[] emps = new BigDecimal[empresas.size()];
            int i = 0;
            for (JsonElement e : empresas) {
                emps[i++] = e.getAsJsonObject().get("codemp").getAsJsonPrimitive().getAsBigDecimal();
            }

            // The anonymous TXBlock cannot reassign the local response, so the result travels
            // through this wrapper and is read back once the block finishes.
            FinalWrapper<JsonObject> responseTx = new FinalWrapper<>();
            responseTx.setWrapperReference(response);

            // DIRF returns the generated file text from call(). That text becomes the "sucesso"
            // payload.
            if("DIRF".equals(tipoGuia)) {
                JsonArray funcionarios = requestBody.get("funcionarios").getAsJsonArray();
                ProcessadorGuia gp; gp = new ProcessadorGuiaDIRF(params, emps, funcionarios);
                String arquivo = gp.call();
                responseTx.setWrapperReference(FolhaReturnObject.createSuccessReturnObject("sucesso", arquivo));
            } else {
                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        JdbcWrapper jdbc = null;
                        ProcessadorGuia gp = null;

                        try {
                            jdbc = DBUtils.openConnection();
                            if ("SEFIP".equals(tipoGuia)) {
                                JsonArray funcionarios = requestBody.get("funcionarios").getAsJsonArray();
                                gp = new ProcessadorGuiaSEFIP(params, emps, funcionarios);
                            }
                            else if ("GRRF".equals(tipoGuia)) {
                                JsonArray funcionarios = requestBody.get("funcionarios").getAsJsonArray();
                                gp = new ProcessadorGuiaGRRF(params, emps, funcionarios);
                            }
                            else if ("Demonstrativo de Rendimentos".equals(tipoGuia)) {
                                // The income statement reuses the DIRF processor. The flag must be
                                // set on params before the constructor runs, since the processor
                                // receives params at construction.
                                params.booDemonstrativoRendimentos = true;
                                JsonArray funcionarios = requestBody.get("funcionarios").getAsJsonArray();
                                gp = new ProcessadorGuiaDIRF(params, emps, funcionarios);
                            }

                            // gp stays null for an unrecognised guia type inside the transaction
                            // branch, and then the wrapper keeps its initial empty response.
                            if (gp != null) {
                                String arquivo = gp.call();
                                //Informe de rendimentos
                                if ("Demonstrativo de Rendimentos".equals(tipoGuia)) {
                                    // For the income statement the payload is the processor's JSON
                                    // (its "docs"), not the file string. Campo sete is generated
                                    // afterwards and edits those docs in place. The success object
                                    // must therefore be in the wrapper before
                                    // geraCampoSeteInformeRendimentos reads it.
                                    responseTx.setWrapperReference(FolhaReturnObject.createSuccessReturnObject("sucesso", gp.getJsonResponse()));
                                    //geração de campo sete (Info complementares)
                                    geraCampoSeteInformeRendimentos(responseTx.getWrapperReference(), params, requestBody.get("funcionarios").getAsJsonArray(), jdbc);
                                } else {
                                    responseTx.setWrapperReference(FolhaReturnObject.createSuccessReturnObject("sucesso", arquivo));
                                }
                            }
                        } finally {
                            // The inner connection is closed even when the processor throws. The
                            // exception then leaves execWithTX and reaches the outer catch, which
                            // builds an error naming the guide type.
                            DBUtils.closeConnections(jdbc);
                        }
                    }
                });
            }
            response = responseTx.getWrapperReference();
        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject("#Falha# ao realizar geração da " + tipoGuia + ".", e);
        } finally {
            // After the try the response is the wrapper's object or the error object. The null
            // guard only skips the write if neither was produced.
            if (response != null) {
                ctx.setJsonResponse(response);
            }
            DBUtils.closeConnections(hnd);
        }
    }

    /**
     * For each document in jsonGuia.sucesso.docs, reads CODEMP.VALUE, CODFUNC.VALUE and the
     * optional INF_MULTIPLO_VINCULO.VALUE and builds that employee's campo sete text. It attaches
     * the text to the document as CAMPO7NEW and then writes it to TFPCOMPREND for the employee,
     * anoBase and CPF. The client and the stored table receive the same text.
     */
    private void geraCampoSeteInformeRendimentos(JsonObject jsonGuia,
                                                 GuiaParams params, JsonArray funcionarios, JdbcWrapper jdbc) {
        JsonObject resultadoCampoSete = null;
        JsonObject docAtual = null;
        BigDecimal codEmpFunc = null;
        BigDecimal codFunc = null;
        String cpfFunc = null;
        String infMultiploVinculo = null;//mensagem de múltiplo vínculo que vai no campo sete

        // The docs array is resolved through the whole path again on every pass. The documents are
        // edited in place, so the response object changes along with them.
        for (int i=0; i < jsonGuia.getAsJsonObject().get("sucesso").getAsJsonObject().get("docs").getAsJsonArray().size(); i++) {

            docAtual = jsonGuia.getAsJsonObject().get("sucesso").getAsJsonObject().get("docs").getAsJsonArray().get(i).getAsJsonObject();
            codEmpFunc = docAtual.get("CODEMP").getAsJsonObject().get("VALUE").getAsBigDecimal();
            codFunc    = docAtual.get("CODFUNC").getAsJsonObject().get("VALUE").getAsBigDecimal();

            // Resetting here keeps one document's multiple-employment message from leaking into
            // the next document that lacks the key.
            infMultiploVinculo = null;
            if (docAtual.get("INF_MULTIPLO_VINCULO") != null) {
                infMultiploVinculo = docAtual.get("INF_MULTIPLO_VINCULO").getAsJsonObject().get("VALUE").getAsString();
            }

            resultadoCampoSete = carregaCampoSeteInformeFuncionario(codFunc, codEmpFunc, BigDecimal.valueOf(params.anoBase), infMultiploVinculo, jdbc);
            docAtual.add("CAMPO7NEW", resultadoCampoSete);
            // A failed CPF lookup is only printed, and the update below still runs.
            try {
                cpfFunc = (String) FolhaUtils.getSingleInfoFuncionario(jdbc, codEmpFunc, codFunc, "CPF");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The update is keyed by company, employee, year and CPF. A null CPF binds NULL, and
            // "CPF = NULL" matches no row, so nothing is stored in that case.
            updateCampoSeteTabela(codEmpFunc, codFunc, cpfFunc, BigDecimal.valueOf(params.anoBase), resultadoCampoSete.get("VALUE").getAsString(), jdbc);
        }
    }

    /**
     * Builds the campo sete text for one employee and calendar year from up to four parts, in this
     * order: the plan total, the profit-sharing total, the multiple-employment message, and the
     * per-operator block from getInfoPlanosDependentesCampoSete. An exception partway through is
     * printed and the text built so far is still returned. The result is a JsonObject holding that
     * text under VALUE.
     */
    private JsonObject carregaCampoSeteInformeFuncionario(BigDecimal codFunc, BigDecimal codEmpFunc, BigDecimal anoBase, String infMultiploVinculo, JdbcWrapper jdbc) {
        JsonObject result = null;
        StringBuilder campoSeteDados = new StringBuilder();

        BigDecimal totalPlanoSaude = null;
        BigDecimal totalPlr = null;

        boolean temMultiploVinculo = false;
        boolean temPlanoSaude = false;
        boolean temPlr = false;

        try {
            // The range runs from day 1, month index 0 to day 31, month index 11 of anoBase. All
            // three queries below use these same bounds.
            Timestamp iniAnoCalend = TimeUtils.buildData(1, 0, anoBase.intValue());
            Timestamp fimAnoCalend = TimeUtils.buildData(31, 11, anoBase.intValue());

            totalPlr         = getValoresPLRFunc(jdbc, codEmpFunc, codFunc, iniAnoCalend, fimAnoCalend);//total pago de PLR (eventos com BASEINFREND = 'T')

            totalPlanoSaude  = getValoresPlanoFunc(jdbc, codEmpFunc, codFunc, iniAnoCalend, fimAnoCalend);//soma das despesas com plano de saúde
            // A null total (a failed query) and a zero total are both treated as absent, so their
            // line is left out of the text.
            temPlanoSaude = totalPlanoSaude != null && totalPlanoSaude.compareTo(BigDecimal.ZERO) > 0;

            temPlr = totalPlr != null && totalPlr.compareTo(BigDecimal.ZERO) > 0;

            // Example with plan 1200.00 and profit sharing 500.00: a line separator, then "Total
            // das despesas com Plano de Saúde: 1200.00 / Total pago de PLR: 500.00", then a line
            // separator. With the plan total alone, the line ends in "\n" instead.
            if (temPlanoSaude) {
                campoSeteDados.append(System.lineSeparator() + "Total das despesas com Plano de Saúde: ");
                campoSeteDados.append(totalPlanoSaude);
                if(!temPlr) {
                    campoSeteDados.append("\n");
                }
            }

            // When the plan total is absent, profit sharing starts its own line, as a separator
            // followed by "Total pago de PLR: 500.00" and a separator.
            if (temPlr) {
                if(temPlanoSaude) {
                    campoSeteDados.append(" / Total pago de PLR: ");
                } else {
                    campoSeteDados.append(System.lineSeparator() + "Total pago de PLR: ");
                }

                campoSeteDados.append(totalPlr);
                campoSeteDados.append(System.lineSeparator());
            }

            // The multiple-employment message is copied verbatim and followed by two line
            // separators, which set it apart from the operator block after it.
            temMultiploVinculo = !StringUtils.isEmpty(infMultiploVinculo);

            if (temMultiploVinculo) {
                campoSeteDados.append(infMultiploVinculo);
                campoSeteDados.append(System.lineSeparator() + System.lineSeparator());
            }

            campoSeteDados.append(getInfoPlanosDependentesCampoSete(jdbc, codEmpFunc, codFunc, iniAnoCalend, fimAnoCalend));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The object is created even after an exception, so the caller's get("VALUE") always finds
        // a string, possibly empty.
        result = new JsonObject();
        result.addProperty("VALUE", campoSeteDados.toString());

        return result;
    }

    /**
     * Produces the health-plan section of campo sete in two steps. First it loads the TFPCON
     * operators that have TFPVPS entries for the employee in the range. Then it loads TFPVPS sums
     * grouped by SEQUENCIA and CODCONVENIO. For each operator it writes a header, the titular's
     * total (SEQUENCIA 0), and one line per dependent (SEQUENCIA above 0) that has a total for
     * that operator. A failed query is printed and the lists loaded so far are used; no operators
     * yields an empty string.
     */
    private String getInfoPlanosDependentesCampoSete(JdbcWrapper jdbc, BigDecimal codEmpFunc, BigDecimal codFunc, Timestamp dtIniAnoCalend, Timestamp dtFimAnoCalend) {
        StringBuilder result = new StringBuilder();
        NativeSql sql = null;
        ResultSet rs = null;

        Convenio convAtual = null;
        InfoUserConvenio infoUserAtual = null;
        List<Convenio> lsConvenios = new ArrayList<Convenio>();
        List<InfoUserConvenio> lsInfoUsersConvenio = new ArrayList<InfoUserConvenio>();

        try {//recupera os convenios
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODCONVENIO, CNPJ, RAZAOSOCIAL FROM TFPCON ");
            sql.appendSql(" WHERE CODCONVENIO IN(SELECT CODCONVENIO FROM TFPVPS ");
            sql.appendSql(" \t\t\t\t\t\tWHERE CODEMP = :CODEMP ");
            sql.appendSql(" \t\t\t\t\t\t  AND CODFUNC = :CODFUNC ");
            sql.appendSql(" \t\t\t\t\t\t  AND REFERENCIA >= :INIANOCALEND ");
            sql.appendSql(" \t\t\t\t\t\t  AND REFERENCIA <= :FIMANOCALEND) ");
            sql.setNamedParameter("CODEMP", codEmpFunc);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("INIANOCALEND", dtIniAnoCalend);
            sql.setNamedParameter("FIMANOCALEND", dtFimAnoCalend);

            rs = sql.executeQuery();

            // Each TFPCON row becomes one Convenio. Operators appear in the order the database
            // returns them, since the query has no ORDER BY.
            while (rs.next()) {
                convAtual = new Convenio();

                convAtual.codigo        = rs.getBigDecimal("CODCONVENIO");
                convAtual.cnpj          = rs.getString("CNPJ");
                convAtual.nomeOperadora = rs.getString("RAZAOSOCIAL");

                lsConvenios.add(convAtual);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The first query's result set and statement are released before the same variables
            // are reused for the second query.
            try {
                rs.close();
                rs = null;
            } catch (Exception eRs) {
                rs = null;
            }
            NativeSql.releaseResources(sql);
            sql = null;
        }

        try {//recupera lançamentos da tabela TFPVPS
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODEMP, CODFUNC, SEQUENCIA, CODCONVENIO, SUM(VALOR) AS VALOR FROM TFPVPS ");
            sql.appendSql(" WHERE CODEMP = :CODEMP ");
            sql.appendSql("  AND CODFUNC = :CODFUNC ");
            sql.appendSql("  AND REFERENCIA >= :INIANOCALEND ");
            sql.appendSql("  AND REFERENCIA <= :FIMANOCALEND ");
            sql.appendSql(" GROUP BY CODEMP, CODFUNC, SEQUENCIA, CODCONVENIO ");
            sql.setNamedParameter("CODEMP", codEmpFunc);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("INIANOCALEND", dtIniAnoCalend);
            sql.setNamedParameter("FIMANOCALEND", dtFimAnoCalend);

            rs = sql.executeQuery();

            while (rs.next()) {
                infoUserAtual = new InfoUserConvenio();

                // Dependent CPF and name come from TFPDPD, one lookup per row. For the titular row
                // (SEQUENCIA 0) getInfoDependente returns null for both.
                infoUserAtual.sequencia  = rs.getBigDecimal("SEQUENCIA");
                //cpf e nome dos dependentes na tabela TFPDPD campos CPF e NOMEDEPEND
                infoUserAtual.cpf   = (String) getInfoDependente(jdbc, codEmpFunc, codFunc, infoUserAtual.sequencia, "CPF");
                infoUserAtual.nome  = (String) getInfoDependente(jdbc, codEmpFunc, codFunc, infoUserAtual.sequencia, "NOMEDEPEND");

                // A null sum becomes zero, and all values are held to two decimals with HALF_EVEN
                // rounding. For example 120.505 becomes 120.50, because the preceding digit 0 is
                // even.
                infoUserAtual.valor = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR")).setScale(2, RoundingMode.HALF_EVEN);
                infoUserAtual.codConvenio = rs.getBigDecimal("CODCONVENIO");

                lsInfoUsersConvenio.add(infoUserAtual);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.close();
                rs = null;
            } catch (Exception eRs) {
                rs = null;
            }
            NativeSql.releaseResources(sql);
            sql = null;
        }

        // The employee is fixed and the grouping is by SEQUENCIA and CODCONVENIO, so each operator
        // has at most one titular row and at most one row per dependent.
        int indexUserTitular = -1;

        for (int i=0; i<lsConvenios.size(); i++) {

            result.append("Despesas Médico-Odonto-Hospitalares\n");
            result.append("   Operadora: ");
            try {
                // If CNPJ formatting throws, the raw CNPJ text is written instead, so one bad
                // value does not drop the operator from the text.
                result.append(StringUtils.formataCgcCpf(lsConvenios.get(i).cnpj));
            } catch (Exception e) {
                e.printStackTrace();
                result.append(lsConvenios.get(i).cnpj);
            }
            result.append(" - ");
            result.append(lsConvenios.get(i).nomeOperadora);
            result.append("\n");

            result.append("   Valor pago no ano referente ao titular: ");

            // The index is reset for every operator. When the titular has no row for this
            // operator, the literal "0,00" is written in place of a value.
            indexUserTitular = -1;
            for (int j=0; j<lsInfoUsersConvenio.size(); j++) {
                if (lsInfoUsersConvenio.get(j).sequencia.compareTo(BigDecimal.ZERO) == 0 && lsInfoUsersConvenio.get(j).codConvenio.compareTo(lsConvenios.get(i).codigo) == 0) {
                    indexUserTitular = j;
                }
            }

            if (indexUserTitular < 0) {
                result.append("0,00\n");
            } else {
                result.append(lsInfoUsersConvenio.get(indexUserTitular).valor);
                result.append("\n");
            }

            // The "dependentes" heading is written once per operator, just before its first
            // dependent. Operators without dependent rows get no heading.
            boolean possuiDependentesComLancamento = false;
            for (int j=0; j<lsInfoUsersConvenio.size(); j++) {
                if (lsInfoUsersConvenio.get(j).sequencia.compareTo(BigDecimal.ZERO) > 0 && lsInfoUsersConvenio.get(j).codConvenio.compareTo(lsConvenios.get(i).codigo) == 0) {
                    if (!possuiDependentesComLancamento) {
                        result.append("   Valor pago no ano referente aos dependentes:\n");
                        possuiDependentesComLancamento = true;
                    }

                    result.append("      Parcela correspondente ao dependente - ");
                    result.append(lsInfoUsersConvenio.get(j).nome);
                    result.append(" (");
                    // If CPF formatting throws, the raw CPF value is written between the
                    // parentheses instead.
                    try {
                        result.append(StringUtils.toCPF(lsInfoUsersConvenio.get(j).cpf));
                    } catch (Exception e) {
                        result.append(lsInfoUsersConvenio.get(j).cpf);
                    }
                    result.append("): ");
                    result.append(lsInfoUsersConvenio.get(j).valor);
                    result.append("\n");
                }
            }
            // A blank line separates the block of one operator from the next.
            result.append("\n");
        }

        return result.toString();
    }

    /**
     * Returns one column of the TFPDPD row for the employee's dependent number sequencia. It
     * returns null when sequencia or campo is null, sequencia is zero, campo is empty, no row
     * matches, or the query fails. The column name is concatenated into the SQL text, so callers
     * pass fixed column names; here they are "CPF" and "NOMEDEPEND".
     */
    private Object getInfoDependente(JdbcWrapper jdbc, BigDecimal codEmpFunc, BigDecimal codFunc, BigDecimal sequencia, String campo) {
        Object result = null;
        NativeSql sql = null;
        ResultSet rs = null;

        if (sequencia == null || campo == null) {
            return result;
        }

        // SEQUENCIA 0 marks the titular's own plan rows in TFPVPS and has no dependent record, so
        // the method returns before querying.
        if (sequencia.compareTo(BigDecimal.ZERO) == 0 || campo.equals("")) {
            return result;
        }

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            sql.appendSql(campo);
            sql.appendSql(" FROM TFPDPD WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");
            sql.setNamedParameter("CODEMP", codEmpFunc);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("SEQUENCIA", sequencia);

            rs = sql.executeQuery();

            // Only the first matching row is read, through column index 1, which is the single
            // selected field.
            if (rs.next()) {
                result = rs.getObject(1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.close();
                rs = null;
            } catch (Exception eRs) {
                rs = null;
            }
            NativeSql.releaseResources(sql);
            sql = null;
        }

        return result;
    }

    /**
     * Holds one operator row from TFPCON: the code used to match InfoUserConvenio.codConvenio, and
     * the CNPJ and name printed in the header.
     */
    private class Convenio {
        BigDecimal codigo;
        String cnpj;
        String nomeOperadora;
    }

    /**
     * Holds one summed TFPVPS row. sequencia 0 is the titular, and any larger value identifies a
     * dependent whose nome and cpf were looked up in TFPDPD. valor is already scaled to two
     * decimals.
     */
    private class InfoUserConvenio {
        BigDecimal sequencia;
        String cpf;
        String nome;
        BigDecimal valor;
        BigDecimal codConvenio;
    }

    /**
     * Sums TFPFOL.VLREVENTO for the employee, counting only events whose TFPEVE.BASEINFREND is 'T'
     * and payroll runs whose TFPBAS payment date falls within the range. The year is decided by
     * payment date, not by reference month. Example: events of 300.00 and 200.004 paid in the year
     * give 500.00. A null sum becomes 0.00, and the result is null only when the query throws.
     */
    private BigDecimal getValoresPLRFunc(JdbcWrapper jdbc, BigDecimal codEmpFunc, BigDecimal codFunc, Timestamp dtIniAnoCalend, Timestamp dtFimAnoCalend) {
        BigDecimal result = null;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT SUM(VLREVENTO) FROM TFPFOL FOL ");
            sql.appendSql("WHERE CODEMP = :CODEMP ");
            sql.appendSql("  AND CODFUNC = :CODFUNC ");
            // The EXISTS ties each TFPFOL row to its own TFPBAS record by company, employee,
            // reference and payroll type. That is where the payment date is checked.
            sql.appendSql("  AND EXISTS (SELECT 1 FROM TFPBAS BAS ");
            sql.appendSql("  \t\t\t\tWHERE BAS.CODEMP = FOL.CODEMP ");
            sql.appendSql("  \t\t\t\t  AND BAS.CODFUNC = FOL.CODFUNC ");
            sql.appendSql("  \t\t\t\t  AND BAS.REFERENCIA = FOL.REFERENCIA ");
            sql.appendSql("  \t\t\t\t  AND BAS.TIPFOLHA = FOL.TIPFOLHA ");
            sql.appendSql("  \t\t\t\t  AND BAS.DTPAGAMENTO >= :INIANOCALEND ");
            sql.appendSql("  \t\t\t\t  AND BAS.DTPAGAMENTO <= :FIMANOCALEND) ");
            sql.appendSql("  AND CODEVENTO IN (SELECT CODEVENTO FROM TFPEVE WHERE BASEINFREND IN ('T'))");
            sql.setNamedParameter("CODEMP", codEmpFunc);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("INIANOCALEND", dtIniAnoCalend);
            sql.setNamedParameter("FIMANOCALEND", dtFimAnoCalend);

            rs = sql.executeQuery();

            if (rs.next()) {
                result = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1)).setScale(2, RoundingMode.HALF_EVEN);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.close();
                rs = null;
            } catch (Exception eRs) {
                rs = null;
            }
            NativeSql.releaseResources(sql);
            sql = null;
        }

        return result;
    }

    /**
     * Sums every TFPVPS value for the employee whose REFERENCIA falls within the range; unlike the
     * profit-sharing total, no payment date is involved. The result has two decimals with
     * HALF_EVEN rounding, a null sum becomes 0.00, and the result is null only if the query
     * throws.
     */
    private BigDecimal getValoresPlanoFunc(JdbcWrapper jdbc, BigDecimal codEmpFunc, BigDecimal codFunc, Timestamp dtIniAnoCalend, Timestamp dtFimAnoCalend) {
        BigDecimal result = null;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT SUM(VALOR) FROM TFPVPS VPS ");
            sql.appendSql("WHERE VPS.CODEMP = :CODEMP ");
            sql.appendSql("  AND VPS.CODFUNC = :CODFUNC ");
            sql.appendSql("  AND VPS.REFERENCIA >= :INIANOCALEND ");
            sql.appendSql("  AND VPS.REFERENCIA <= :FIMANOCALEND ");
            sql.setNamedParameter("CODEMP", codEmpFunc);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("INIANOCALEND", dtIniAnoCalend);
            sql.setNamedParameter("FIMANOCALEND", dtFimAnoCalend);

            rs = sql.executeQuery();

            if (rs.next()) {
                result = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1)).setScale(2, RoundingMode.HALF_EVEN);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.close();
                rs = null;
            } catch (Exception eRs) {
                rs = null;
            }
            NativeSql.releaseResources(sql);
            sql = null;
        }

        return result;
    }

    /**
     * Writes the campo sete text into the income-statement row matched by company, employee, year
     * and CPF. If no row matches, nothing changes, and a failed update is only printed, so campo
     * sete generation never aborts the guide generation.
     */
    private void updateCampoSeteTabela(BigDecimal codEmpFunc, BigDecimal codFunc, String cpf, BigDecimal anoBase, String value, JdbcWrapper jdbc) {
        NativeSql sqlUpdate = null;

        try {
            sqlUpdate = new NativeSql(jdbc);
            sqlUpdate.appendSql("UPDATE TFPCOMPREND SET CAMPOSETE = :VALUE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ANOBASE = :ANOBASE AND CPF = :CPF");
            sqlUpdate.setNamedParameter("VALUE", value);
            sqlUpdate.setNamedParameter("CODEMP", codEmpFunc);
            sqlUpdate.setNamedParameter("CODFUNC", codFunc);
            sqlUpdate.setNamedParameter("ANOBASE", anoBase);
            sqlUpdate.setNamedParameter("CPF", cpf);
            sqlUpdate.executeUpdate();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NativeSql.releaseResources(sqlUpdate);
            sqlUpdate = null;
        }
    }

    /**
     * Computes GPS guides without opening a session of its own. The order is setParams first, then
     * buildFields with the layout "fields" and params.info, then processa with the dependent
     * degree from params. The reply carries the calculated guides under "calculated" plus the
     * processor's "dadosIndividuais" array.
     */
    public void geraGPS(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        try {
            ProcessadorGuiaGPS gps = new ProcessadorGuiaGPS();
            JsonObject requestBody = ctx.getJsonRequestBody();
            // The same "params" object is read twice: the raw JsonObject supplies "info" to
            // buildFields, and the parsed GuiaParams drives the processor.
            JsonObject p = requestBody.getAsJsonObject("params");
            GuiaParams params = GuiaParams.fromJson(requestBody.get("params").getAsJsonObject());

            gps.setParams(params);
            gps.buildFields(requestBody.getAsJsonArray("fields"), p.getAsJsonObject("info"));
            JsonArray ans = gps.processa(params.depGrau);
            result = FolhaReturnObject.createSuccessReturnObject("calculated", ans);
            JsonArray dadosIndividuais = gps.getDadosIndividuais();
            result.add("dadosIndividuais", dadosIndividuais);
        } catch (Exception e) {
            e.printStackTrace();
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao gerar guia(s) GPS.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Reports the progress of a generation registered in PayrollCalculator under "key": text
     * status, percentage, average, quantity and stage. A missing key and an unknown key both
     * produce an error object. The response is written after the try rather than in a finally, so
     * an error thrown by setJsonResponse itself is not caught here.
     */
    public void getGenerationStatus(ServiceContext ctx) throws Exception {
        JsonObject resultJson = new JsonObject();
        int error_type = 0;
        try {
            if(ctx.getJsonRequestBody().get("key") == null){
                error_type = 1;
                throw SKError.registry(TSLevel.ERROR,"PES_E00215",new Exception("Chave para consulta do status da geração não informada."));
            }
            String key = ctx.getJsonRequestBody().getAsJsonPrimitive("key").getAsString();
            // getCalculo returns null for keys that were never registered or were already removed
            // by aknowledgeGenerationEnd. That case is reported as "not found".
            PayrollCalculator calculo = PayrollCalculator.getCalculo(key);
            if (calculo == null) {
                error_type = 0;
                throw SKError.registry(TSLevel.ERROR,"PES_E00216",new Exception("Geração solicitada não encontrado para chave fornecida."));
            }
            resultJson = FolhaReturnObject.createSuccessReturnObject();
            resultJson.addProperty("textualStatus", calculo.getTextualStatus());
            resultJson.addProperty("porcentagem", calculo.getPercentage());
            resultJson.addProperty("media", calculo.getMedia());
            resultJson.addProperty("qtd", calculo.getQtd());
            resultJson.addProperty("estagio", calculo.getEstagio());
        } catch (Exception e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject( "Não foi possível carregar o status da geração.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        }
        ctx.setJsonResponse(resultJson);
    }

    /**
     * Removes the calculation registered under "key". After this, getGenerationStatus reports not
     * found for that key. The error reply uses the exception's own message.
     */
    public void aknowledgeGenerationEnd(ServiceContext ctx) throws Exception {
        JsonObject result = null;
        try {
            if(ctx.getJsonRequestBody().get("key") == null) {
                throw SKError.registry(TSLevel.ERROR,"PES_E00451",new IllegalArgumentException("A chave da geração para finalização não foi informada"));
            }
            String key = ctx.getJsonRequestBody().get("key").getAsString();
            PayrollCalculator.removeCalculo(key);
            result = FolhaReturnObject.createSuccessReturnObject();
        } catch (Exception e){
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Returns the company grid through GuiasHelper. The selected rows are reduced by
     * getListFromJson to their CODEMP values, and that list, the excludeSelected flag and the
     * grid's jsonInfo are passed through unchanged.
     */
    public void getEmpresas(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            JsonArray selecteds = requestBody.getAsJsonArray("selecteds");
            boolean excluseSelecteds = JsonUtils.getBoolean(requestBody, "excludeSelected");
            String list = GuiasHelper.getListFromJson(selecteds, "CODEMP");

            result = GuiasHelper.getEmpresas(jdbc, list, excluseSelecteds, jsonInfo);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar empresas", e);
        } finally {
            DBUtils.closeConnections(jdbc, hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Same pattern as getEmpresas for departments. It also reduces "empresas" to a CODEMP list so
     * the helper can restrict the departments to those companies.
     */
    public void getDepartamentos(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            JsonArray selecteds = requestBody.getAsJsonArray("selecteds");
            JsonArray empresas  = requestBody.getAsJsonArray("empresas");
            boolean excluseSelecteds = JsonUtils.getBoolean(requestBody, "excludeSelected");
            String list = GuiasHelper.getListFromJson(selecteds, "CODDEP");
            String listEmps = GuiasHelper.getListFromJson(empresas, "CODEMP");

            result = GuiasHelper.getDepartamentos(jdbc, list, listEmps, excluseSelecteds, jsonInfo);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar departamentos", e);
        } finally {
            DBUtils.closeConnections(jdbc, hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Passes the whole request body to GuiasHelper.getFuncsGRRF and returns its result. Only the
     * error text is set here.
     */
    public void getFuncsGRRF(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            result = GuiasHelper.getFuncsGRRF(jdbc, requestBody);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar departamentos", e);
        } finally {
            DBUtils.closeConnections(jdbc, hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Returns service-taker partners for a reference month. A missing "referencia" key and a value
     * that parses to null both fail with the same error code. "selecteds" is optional, and without
     * it the exclusion list passed on is empty.
     */
    public void getTomadores(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            JsonArray selecteds = requestBody.getAsJsonArray("selecteds");
            Timestamp referencia = null;
            if(!requestBody.has("referencia"))
                throw SKError.registry(TSLevel.ERROR,"PES_E01575",new Exception("Referência não preenchida."));
            else
                referencia = JsonUtils.getTimestamp(requestBody, "referencia");
            if(referencia == null)
                throw SKError.registry(TSLevel.ERROR,"PES_E01575",new Exception("Referência não preenchida."));
            boolean excluseSelecteds = JsonUtils.getBoolean(requestBody, "excludeSelected");
            String list = "";
            if(selecteds != null)
                list = GuiasHelper.getListFromJson(selecteds, "CODPARC");

            result = GuiasHelper.getTomadores(jdbc, list, referencia, excluseSelecteds, jsonInfo);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar Tomadores", e);
        } finally {
            DBUtils.closeConnections(jdbc, hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Returns GPS compensation records through GuiasHelper, filtered only by the grid's jsonInfo.
     */
    public void getCompensacoes(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

            result = GuiasHelper.getCompensacoes(jdbc, jsonInfo);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar Compensações", e);
        } finally {
            DBUtils.closeConnections(jdbc, hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Saves each element of COMPENSACOES independently. Elements missing company, partner,
     * reference, nature or collection date are not saved; each one adds an entry to "erros" naming
     * the first missing field, in that order. Example: CODEMP 1 with CODPARC absent yields MSG
     * "Parceiro não informado." with CODEMP 1 and REFERENCIA formatted. An exception on any
     * element stops the loop and rolls back every element saved before it.
     */
    public void insUpdCompensacoes(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray erros = new JsonArray();
        JsonObject erro = new JsonObject();
        JsonObject result = null;
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            Iterator<JsonElement> items = requestBody.getAsJsonArray("COMPENSACOES").iterator();
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            while(items.hasNext()){
                JsonObject item = items.next().getAsJsonObject();
                Timestamp datRef = JsonUtils.getTimestamp(item, "REFERENCIA");
                BigDecimal codEmp = JsonUtils.getBigDecimal(item, "CODEMP");
                BigDecimal codParc = JsonUtils.getBigDecimal(item,  "CODPARC");
                BigDecimal codNatComp = JsonUtils.getBigDecimal(item,  "CODNATCOMP");
                BigDecimal vlrOriginal = JsonUtils.getBigDecimal(item, "VLRORIGINAL");
                Timestamp datRecolhimento = JsonUtils.getTimestamp(item, "DTRECOLHIMENTO");
                String observacao = JsonUtils.getString(item, "OBSERVACAO");
                BigDecimal nuCompensacao = JsonUtils.getBigDecimal(item, "NUCOMPENSACAO");

                if(codEmp == null || codParc == null || datRef == null || codNatComp == null || datRecolhimento == null){
                    erro = new JsonObject();
                    if(codEmp == null)
                        erro.addProperty("MSG", "Empresa não informada.");
                    else if(codParc == null)
                        erro.addProperty("MSG", "Parceiro não informado.");
                    else if(datRef == null)
                        erro.addProperty("MSG", "Referência não informada.");
                    else if(codNatComp == null)
                        erro.addProperty("MSG", "Natureza não informada.");
                    else if(datRecolhimento == null)
                        erro.addProperty("MSG", "Data de Recolhimento não informada.");
                    erro.addProperty("CODEMP", codEmp);
                    erro.addProperty("CODPARC", codParc);
                    // The reference is formatted with sdf only when present, so the entry always
                    // carries the three keys, with null where a value is missing.
                    erro.addProperty("REFERENCIA", datRef == null? null:sdf.format(datRef));
                    erros.add(erro);
                } else{
                    CompensacaoGPS cg = null;
                    // A supplied NUCOMPENSACAO updates that record. Without it, the next number
                    // for TFPCOM.NUCOMPENSACAO is taken from FolhaUtils.getNewId before the save.
                    if(nuCompensacao != null){
                        cg = new CompensacaoGPS(nuCompensacao);
                    } else {
                        cg = new CompensacaoGPS(FolhaUtils.getNewId(jdbc, "TFPCOM", "NUCOMPENSACAO"));
                    }
                    cg.setREFERENCIA(datRef);
                    cg.setCODEMP(codEmp);
                    cg.setCODPARC(codParc);
                    cg.setCODNATCOMP(codNatComp);
                    cg.setVLRORIGINAL(vlrOriginal);
                    cg.setDTRECOLHIMENTO(datRecolhimento);
                    cg.setOBSERVACAO(observacao);
                    // The change date and the current user are stamped on every save, whether it
                    // is an insert or an update.
                    cg.setDTALTER(TimeUtils.getNow());
                    cg.setCODUSU(AuthenticationInfo.getCurrent().getUserID());

                    cg.saveOrUpdate(jdbc);
                }
            }
        } catch (Exception e) {
            if(context != null)
                context.setRollbackOnly();
            e.printStackTrace();
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao salvar compensações.", e);
        } finally {
            // The response carries "erros" as a success object unless the loop stopped on an
            // exception.
            if (result == null)
                result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
            ctx.setJsonResponse(result);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Deletes one compensation by NUCOMPENSACAO. The key is checked before the session and
     * connection are opened. A number with no record fails with PES_E01576 and a rollback. On
     * success the reply is an empty object.
     */
    public void delCompensacao(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            if(!requestBody.has("NUCOMPENSACAO"))
                throw SKError.registry(TSLevel.ERROR,"PES_E01577",new Exception("Compensação não informada."));
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            BigDecimal nuComp = JsonUtils.getBigDecimal(requestBody, "NUCOMPENSACAO");
            CompensacaoGPS cg = CompensacaoGPS.findByPK(jdbc, nuComp);

            if(cg == null) {
                throw SKError.registry(TSLevel.ERROR,"PES_E01576",  new Exception("Registro [NUCOMPENSACAO: "+ nuComp +"]" + " não encontrado."));
            }
            cg.deleteByPK(jdbc);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Excluir o registro.", e);
            if(context != null)
                context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Returns cooperative-act records for a reference month. The reference is required and is
     * checked only after the connection has been opened.
     */
    public void getCooperados(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");
            if(referencia == null)
                throw SKError.registry(TSLevel.ERROR,"PES_E01578", new Exception("Campo referência não pode ser vazio."));
            result = GuiasHelper.getCooperados(jdbc, jsonInfo, referencia);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar Atos cooperados", e);
        } finally {
            DBUtils.closeConnections(jdbc, hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Same per-item pattern as insUpdCompensacoes for COOPERADOS, saved as RetencaoGPS rows. Only
     * CREDITO, SALDO and OBSERVACAO come from the item, while DEBITO, VLRDIGITADO and
     * DEBITODECTERC are set to zero. The item is valid when company, partner and reference are
     * present.
     */
    public void insUpdCooperados(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray erros = new JsonArray();
        JsonObject erro = new JsonObject();
        JsonObject result = null;
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            Iterator<JsonElement> items = requestBody.getAsJsonArray("COOPERADOS").iterator();
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            while(items.hasNext()){
                JsonObject item = items.next().getAsJsonObject();
                Timestamp datRef = JsonUtils.getTimestamp(item, "REFERENCIA");
                BigDecimal codEmp = JsonUtils.getBigDecimal(item, "CODEMP");
                BigDecimal codParc = JsonUtils.getBigDecimal(item,  "CODPARC");
                BigDecimal credito = JsonUtils.getBigDecimal(item, "CREDITO");
                BigDecimal saldo = JsonUtils.getBigDecimal(item, "SALDO");
                String observacao = JsonUtils.getString(item, "OBSERVACAO");
                // The sequence is fetched before validation, so the helper is also called for
                // items that are then rejected. Together with reference, company and partner it
                // forms the record key.
                BigDecimal sequencia = GuiasHelper.getSequenciaCooperado(jdbc, datRef, codEmp, codParc);
                if(codEmp == null || codParc == null || datRef == null){
                    erro = new JsonObject();
                    if(codEmp == null)
                        erro.addProperty("MSG", "Empresa não informada.");
                    else if(codParc == null)
                        erro.addProperty("MSG", "Parceiro não informado.");
                    else if(datRef == null)
                        erro.addProperty("MSG", "Referência não informada.");
                    erro.addProperty("CODEMP", codEmp);
                    erro.addProperty("CODPARC", codParc);
                    erro.addProperty("REFERENCIA", datRef == null? null:sdf.format(datRef));
                    erros.add(erro);
                } else{
                    // saveOrUpdate is given the full four-part key. Whether an insert or an update
                    // happens depends on that key, including the sequence chosen above.
                    RetencaoGPS rg = new RetencaoGPS(datRef, codEmp, codParc, sequencia);
                    rg.setCREDITO(credito);
                    rg.setSALDO(saldo);
                    rg.setOBSERVACAO(observacao);
                    rg.setDEBITO(BigDecimal.ZERO);
                    rg.setVLRDIGITADO(BigDecimal.ZERO);
                    rg.setDEBITODECTERC(BigDecimal.ZERO);
                    rg.saveOrUpdate(jdbc);
                }
            }
        } catch (Exception e) {
            if(context != null)
                context.setRollbackOnly();
            e.printStackTrace();
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao salvar atos cooperados.", e);
        } finally {
            if (result == null)
                result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
            ctx.setJsonResponse(result);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }
    //REFERENCIA, CODEMP, CODPARC, SEQUENCIA
    public void delCooperado(ServiceContext ctx) throws Exception {
        // Deletes one cooperative record by its four-part key: CODEMP, CODPARC, REFERENCIA and
        // SEQUENCIA. When keys are missing, only the first missing one in that order is reported,
        // each with its own error code.
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            // Keys are checked with has(), so a key present with a null value passes this check.
            // It then reaches findByPK as null and normally ends in the "not found" error.
            if(requestBody.has("CODEMP") && requestBody.has("CODPARC") && requestBody.has("REFERENCIA") && requestBody.has("SEQUENCIA")){
                hnd = JapeSession.open();
                jdbc = DBUtils.openConnection();
                BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
                BigDecimal codParc = JsonUtils.getBigDecimal(requestBody,  "CODPARC");
                Timestamp datRef = JsonUtils.getTimestamp(requestBody,  "REFERENCIA");
                BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody,  "SEQUENCIA");
                RetencaoGPS rg = RetencaoGPS.findByPK(jdbc, datRef, codEmp, codParc, sequencia);

                if(rg == null) {
                    throw SKError.registry(TSLevel.ERROR,"PES_E01579",  new Exception("Registro [CODEMP: "+ codEmp +" | CODPARC: "+ codParc +" | REFERENCIA: "+ datRef +"]" + " não encontrado."));
                }
                rg.deleteByPK(jdbc);
            } else {
                if(!requestBody.has("CODEMP")){
                    throw SKError.registry(TSLevel.ERROR,"PES_E01583", new Exception("Empresa não informada."));
                } else if(!requestBody.has("CODPARC")) {
                    throw SKError.registry(TSLevel.ERROR,"PES_E01582", new Exception("Parceiro não informado."));
                } else if(!requestBody.has("REFERENCIA")) {
                    throw SKError.registry(TSLevel.ERROR,"PES_E01581", new Exception("Referência não informada."));
                } else if(!requestBody.has("SEQUENCIA")) {
                    throw SKError.registry(TSLevel.ERROR,"PES_E01580", new Exception("Sequencia não informada."));
                }
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Excluir o registro.", e);
            if(context != null)
                context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Returns retention records through GuiasHelper, filtered by the grid's jsonInfo. The reply is
     * written before the connections are closed.
     */
    public void getRetencoes(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            result = GuiasHelper.getRetencao(jdbc, jsonInfo);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar Retenções", e);
        } finally {
            ctx.setJsonResponse(result);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Lookup of partners for the retention and compensation grids, delegated to GuiasHelper.
     */
    public void getParceiros(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            result = GuiasHelper.getParceiros(jdbc, jsonInfo);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar parceiros", e);
        } finally {
            ctx.setJsonResponse(result);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Lookup of natures for the compensation grid, delegated to GuiasHelper.
     */
    public void getNaturezas(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            result = GuiasHelper.getNaturezas(jdbc, jsonInfo);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar naturezas", e);
        } finally {
            ctx.setJsonResponse(result);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Lookup of the companies offered in the retention grid, delegated to GuiasHelper.
     */
    public void getEmpresasRetencao(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            result = GuiasHelper.getEmpresasRetencao(jdbc, jsonInfo);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar empresas", e);
        } finally {
            ctx.setJsonResponse(result);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Saves each element of RETENCOES with the same validation and error-entry pattern as the
     * other insUpd handlers. The value fields come from the item, with DEBITO13 stored as
     * DEBITODECTERC. OBSERVACAO is not set here.
     */
    public void insUpdRetencoes(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray erros = new JsonArray();
        JsonObject erro = new JsonObject();
        JsonObject result = null;
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            Iterator<JsonElement> items = requestBody.getAsJsonArray("RETENCOES").iterator();
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            while(items.hasNext()){
                JsonObject item = items.next().getAsJsonObject();
                Timestamp datRef = JsonUtils.getTimestamp(item, "REFERENCIA");
                BigDecimal codEmp = JsonUtils.getBigDecimal(item, "CODEMP");
                BigDecimal codParc = JsonUtils.getBigDecimal(item,  "CODPARC");
                BigDecimal vlrDigitado = JsonUtils.getBigDecimal(item, "VLRDIGITADO");
                BigDecimal credito = JsonUtils.getBigDecimal(item, "CREDITO");
                BigDecimal saldo = JsonUtils.getBigDecimal(item, "SALDO");
                BigDecimal debito = JsonUtils.getBigDecimal(item, "DEBITO");
                BigDecimal debito13 = JsonUtils.getBigDecimal(item, "DEBITO13");
                // Retentions are always keyed with sequence zero, unlike cooperative acts, so each
                // company, partner and reference has one retention row. delRetencao looks it up
                // with the same zero.
                BigDecimal sequencia = BigDecimal.ZERO;
                if(codEmp == null || codParc == null || datRef == null){
                    erro = new JsonObject();
                    if(codEmp == null)
                        erro.addProperty("MSG", "Empresa não informada.");
                    else if(codParc == null)
                        erro.addProperty("MSG", "Parceiro não informado.");
                    else if(datRef == null)
                        erro.addProperty("MSG", "Referência não informada.");
                    erro.addProperty("CODEMP", codEmp);
                    erro.addProperty("CODPARC", codParc);
                    erro.addProperty("REFERENCIA", datRef == null? null:sdf.format(datRef));
                    erros.add(erro);
                } else{
                    RetencaoGPS rg = new RetencaoGPS(datRef, codEmp, codParc, sequencia);
                    rg.setVLRDIGITADO(vlrDigitado);
                    rg.setCREDITO(credito);
                    rg.setSALDO(saldo);
                    rg.setDEBITO(debito);
                    rg.setDEBITODECTERC(debito13);

                    rg.saveOrUpdate(jdbc);
                }
            }
        } catch (Exception e) {
            if(context != null)
                context.setRollbackOnly();
            e.printStackTrace();
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao salvar retenções.", e);
        } finally {
            if (result == null)
                result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
            ctx.setJsonResponse(result);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Deletes the retention for company, partner and reference, using sequence zero to match how
     * insUpdRetencoes stored it. Missing keys are reported one at a time in that order.
     */
    public void delRetencao(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            if(requestBody.has("CODEMP") && requestBody.has("CODPARC") && requestBody.has("REFERENCIA")){
                hnd = JapeSession.open();
                jdbc = DBUtils.openConnection();
                BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
                BigDecimal codParc = JsonUtils.getBigDecimal(requestBody,  "CODPARC");
                Timestamp datRef = JsonUtils.getTimestamp(requestBody,  "REFERENCIA");
                BigDecimal sequencia = BigDecimal.ZERO;
                RetencaoGPS rg = RetencaoGPS.findByPK(jdbc, datRef, codEmp, codParc, sequencia);

                if(rg == null) {
                    throw SKError.registry(TSLevel.ERROR,"PES_E01584",   new Exception("Registro [CODEMP: "+ codEmp +" | CODPARC: "+ codParc +" | REFERENCIA: "+ datRef +"]" + " não encontrado."));
                }
                rg.deleteByPK(jdbc);
            } else {
                if(!requestBody.has("CODEMP")){
                    throw SKError.registry(TSLevel.ERROR,"PES_E01587", new Exception("Empresa não informada."));
                } else if(!requestBody.has("CODPARC")) {
                    throw SKError.registry(TSLevel.ERROR,"PES_E01586", new Exception("Parceiro não informado."));
                } else if(!requestBody.has("REFERENCIA")) {
                    throw SKError.registry(TSLevel.ERROR,"PES_E01585", new Exception("Referência não informada."));
                }
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Excluir o registro.", e);
            if(context != null)
                context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Returns the shared GPS configuration, stored under slot 7 for user zero, under "config".
     * depGrau is forced to 1 in the returned copy; this method does not save it.
     */
    public void getConfigGPS(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        try {
            JsonObject config = FolhaConfigUtils.getConfigurations(BigDecimal.ZERO,7);
            temGPSJsonSetaGrauDepUm(config);
            result.add("config", config);
        } catch (Exception e){
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar Configurações", e);
        } finally{
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Only a configuration that has a "gps" entry is adjusted. Others are returned as loaded.
     */
    private void temGPSJsonSetaGrauDepUm(JsonObject config) {
        if (config.has("gps")) {
            JsonObject gps = JsonUtils.getJsonObject(config, "gps");
            setaUmGrauDep(gps);
        }
    }

    /**
     * Overwrites depGrau with 1 whatever value was stored or sent. getConfigGPS and setConfigGPS
     * both pass through here, so the GPS configuration they read and write carries depGrau 1.
     */
    private void setaUmGrauDep(JsonObject gps) {
        if (!gps.isJsonNull()) {
            gps.addProperty("depGrau", 1);//forca o depGrau = 1
        }
    }

    /**
     * Saves the GPS configuration as an object with the layout "fields" under gpsLayoutFields and
     * the "params" under gps, in slot 7 for user zero. A missing part is saved as an empty array
     * or object. With no params, the empty gps object gets no depGrau, because setaUmGrauDep is
     * called only inside the branch.
     */
    public void setConfigGPS(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject gps = new JsonObject();
            JsonArray gpsLayoutFields = new JsonArray();

            if (requestBody.has("params")) {
                gps = JsonUtils.getJsonObject(requestBody, "params");
                setaUmGrauDep(gps);
            }

            if (requestBody.has("fields")) {
                gpsLayoutFields = JsonUtils.getJsonArray(requestBody, "fields");
            }

            //building object to persist
            JsonObject config = new JsonObject();
            // The stored shape has exactly these two keys, and getConfigGPS reads "gps" from the
            // same shape back.
            config.add("gpsLayoutFields", gpsLayoutFields);
            config.add("gps", gps);

            FolhaConfigUtils.saveConfiguration(config,7, BigDecimal.ZERO);
        } catch (Exception e){
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar Configurações", e);
        } finally{
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Lists the active payroll companies the current user can reach through payroll group
     * membership (TFPPGE and TFPUSUGRU). It keeps only companies that are their own matrix or have
     * no matrix. The reply is under "empresas", as code, capitalised trade name and CNPJ.
     */
    public void getEmpresasMatriz(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject resultJson = null;
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC ");
            sql.appendSql("FROM TSIEMP TSI INNER JOIN TFPEMP TFP ON TSI.CODEMP = TFP.CODEMP ");
            sql.appendSql("WHERE TFP.ATIVO = 'S' AND TSI.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");
            sql.appendSql("AND (TSI.CODEMPMATRIZ = TSI.CODEMP OR TSI.CODEMPMATRIZ IS NULL) ");
            // The GROUP BY leaves one row per company even when the user reaches it through
            // several groups.
            sql.appendSql("GROUP BY TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC");

            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

            res = sql.executeQuery();

            while(res.next()) {
                resultJson = new JsonObject();
                resultJson.addProperty("codemp", res.getString("CODEMP"));
                resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
                String cnpj = res.getString("CGC").trim();
                // A CGC of 14 characters after trimming is masked. For example "12345678000190"
                // becomes "12.345.678/0001-90". Any other length is returned unformatted.
                if(cnpj.length() == 14){
                    MaskFormatter mask = new MaskFormatter("##.###.###/####-##");
                    mask.setValueContainsLiteralCharacters(false);
                    resultJson.addProperty("cnpj", mask.valueToString(res.getString("CGC")));
                } else {
                    resultJson.addProperty("cnpj", res.getString("CGC"));
                }
                result.add(resultJson);
            }
            resultJson = FolhaReturnObject.createSuccessReturnObject("empresas", result);

        } catch (Exception e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Falha# ao Recuperar Empresas", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(resultJson);
            DBUtils.closeConnections(res,sql, jdbc, hnd);
        }
    }

    /**
     * Builds the employee list for the guide screens. The base query returns active-company
     * employees with a CPF in the user's permitted companies. "tipoGuia" and "complementar" then
     * add columns, joins and filters. Named parameters are bound on the FolhaSqlProvider, which
     * wraps the statement as a sub-select together with the grid's jsonInfo filters and produces
     * the NativeSql that runs.
     */
    public void getFuncionarios(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject resultJson = null;
        FolhaSqlProvider sqlProvider = null;
        JsonObject funcionarios = new JsonObject();
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            sql = new NativeSql(jdbc);
            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();
            //inicializando as variaveis provenientes do requestBody
            Timestamp referencia = null;
            BigDecimal codSind = JsonUtils.getBigDecimal(requestBody, "codSind");
            JsonArray empresas = JsonUtils.getJsonArray(requestBody, "empresas");
            boolean complementar = JsonUtils.getBoolean(requestBody, "complementar");
            boolean hasGeracaoGuiaSEFIP = false;
            boolean hasGeracaoGuiaGRRF = false;
            boolean hasGeracaoGuiaDemRend = false;
            String tipoFolha = "";
            if (requestBody.has("tipFolha")) {
                tipoFolha = JsonUtils.getString(requestBody, "tipFolha");
            }

            // referencia is read only for guide requests or complementary payroll, and otherwise
            // stays null. Those are also the only branches that bind it.
            if (requestBody.has("tipoGuia") || complementar) {
                referencia = JsonUtils.getTimestamp(requestBody, "referencia");
            }
            //verificando a origem da requisição
            if(requestBody.has("tipoGuia")){
                String tipoGuia = JsonUtils.getString(requestBody, "tipoGuia");
                hasGeracaoGuiaGRRF = "GRRF".equals(tipoGuia);
                hasGeracaoGuiaSEFIP = "SEFIP".equals(tipoGuia);
                // DIRF and the income statement share one flag. It widens the company filter to
                // include branches of the selected companies.
                hasGeracaoGuiaDemRend = "Demonstrativo de Rendimentos".equals(tipoGuia) || "DIRF".equals(tipoGuia);
            }
            //construindo uma string com o código das empresas selecionadas
            StringBuilder builder = new StringBuilder();
            String strCodEmps = "";
            Iterator<JsonElement> ite = empresas.iterator();
            boolean first = true;
            // Joins the selected codes with commas, for example codemp 1 and 3 give "1,3". The
            // result is placed directly inside each IN (...) below.
            while(ite.hasNext()){
                JsonObject obj = ite.next().getAsJsonObject();
                if(!first) {
                    builder.append(",");
                }
                builder.append(JsonUtils.getBigDecimal(obj, "codemp"));
                first = false;
            }
            strCodEmps = builder.toString();
            //construindo a query de busca de funcionários
            JsonObject jsonInfo = JsonUtils.getJsonObject(requestBody, "jsonInfo");
            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SELECT ");
            stringBuilder.append("FUN.CODFUNC, ");
            stringBuilder.append("FUN.NOMEFUNC, ");
            stringBuilder.append("FUN.EMAIL, ");
            stringBuilder.append("FUN.CODEMP, ");
            stringBuilder.append("EMP.NOMEFANTASIA, ");
            stringBuilder.append("FUN.CODDEP, ");
            stringBuilder.append("FUN.CODCARGO, ");
            stringBuilder.append("FUN.VINCULO, ");
            stringBuilder.append("FUN.DTADM, ");
            stringBuilder.append("FUN.DTDEM, ");
            stringBuilder.append("FUN.CODSIND, ");
            stringBuilder.append("FUN.CODCATEGESOCIAL, ");
            stringBuilder.append("FUN.CODFUNCAO, ");
            stringBuilder.append("FUN.TIPSAL, ");
            stringBuilder.append("DEP.DESCRDEP, ");
            stringBuilder.append("CAR.DESCRCARGO, ");
            stringBuilder.append("FUN.SEXO, ");
            stringBuilder.append("FUN.SITUACAO, ");
            stringBuilder.append("FUN.ADERIMP927, ");
            stringBuilder.append("FUN.TEMDESCASSIST, ");
            stringBuilder.append("FUN.CPF, ");
            stringBuilder.append("FUN.CODTOMADOR, ");
            stringBuilder.append("FUN.TRABOUTRAEMP ");

            // GRRF adds TEM_NUFIN, which is 'S' when any TFPBAS row of the employee among the
            // selected companies at this reference and payroll type has NUFINFGTS filled. COUNT of
            // a column counts only non-null values.
            if (hasGeracaoGuiaGRRF) {
                stringBuilder.append(",(CASE WHEN (SELECT COUNT(BAS.NUFINFGTS) FROM TFPBAS BAS WHERE BAS.CODEMP IN (" + strCodEmps + ") AND BAS.CODFUNC = FUN.CODFUNC ");
                stringBuilder.append("AND BAS.REFERENCIA = :REFERENCIA AND BAS.TIPFOLHA = :TIPFOLHA)>0 THEN 'S' ELSE 'N' END) AS TEM_NUFIN ");
            }
            stringBuilder.append("FROM TFPFUN FUN ");
            // GRRF joins to the employee's highest-sequence TFPAVI row that has no cancel date and
            // no cancel reason, then to its TFPTPR. Employees without such a row are dropped by
            // the inner joins.
            if (hasGeracaoGuiaGRRF) {
                stringBuilder.append("INNER JOIN TFPAVI AVI ON AVI.CODFUNC = FUN.CODFUNC AND AVI.CODEMP = FUN.CODEMP AND AVI.DTCANCEL IS NULL AND AVI.MOTIVOCANCEL IS NULL ");
                stringBuilder.append("AND AVI.SEQUENCIA = (SELECT MAX(SEQUENCIA) FROM TFPAVI AVI WHERE AVI.CODFUNC = FUN.CODFUNC ");
                stringBuilder.append("AND AVI.CODEMP = FUN.CODEMP AND AVI.DTCANCEL IS NULL AND AVI.MOTIVOCANCEL IS NULL) ");
                stringBuilder.append("INNER JOIN TFPTPR TPR ON TPR.CODTPR = AVI.CODTPR ");
            }
            stringBuilder.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
            stringBuilder.append("LEFT JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
            stringBuilder.append("LEFT JOIN TFPCAR CAR ON CAR.CODCARGO = FUN.CODCARGO ");
            stringBuilder.append("INNER JOIN TFPEMP E ON E.CODEMP = FUN.CODEMP ");
            stringBuilder.append("WHERE E.ATIVO = 'S' ");
            // Limits the result to companies linked to a payroll group of the current user. CODUSU
            // is bound for every request type.
            stringBuilder.append("AND EMP.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");
            stringBuilder.append("AND FUN.CPF IS NOT NULL ");
            // For DIRF and the income statement, employees of branches whose CODEMPMATRIZ is one
            // of the selected companies are included as well.
            if(hasGeracaoGuiaDemRend){
                stringBuilder.append("AND ((FUN.CODEMP IN (" + strCodEmps + "))" +
                        " OR (FUN.CODEMP IN (SELECT EMP.CODEMP FROM TSIEMP EMP " +
                        "WHERE EMP.CODEMPMATRIZ IN (" + strCodEmps + ")))) ");
            } else {
                stringBuilder.append("AND FUN.CODEMP IN (" + strCodEmps + ") ");
            }
            // For complementary payroll, the CODSIND filter and the TFPBAS check are appended only
            // when their values exist. Both parameters are bound anyway, possibly as null.
            if(complementar) {
                if(codSind != null) {
                    stringBuilder.append("AND FUN.CODSIND = :CODSIND ");
                }
                if(referencia != null) {
                    // Keeps only employees who have a TFPBAS row with TIPFOLHA 'O' at the chosen
                    // reference.
                    stringBuilder.append("AND (SELECT COUNT(*) FROM TFPBAS BAS WHERE BAS.CODEMP = FUN.CODEMP AND BAS.CODFUNC = FUN.CODFUNC ");
                    stringBuilder.append("AND BAS.TIPFOLHA = 'O' AND BAS.REFERENCIA = :REFERENCIA) > 0");
                }
                sqlProvider.setNamedParameter("CODSIND", codSind);
                sqlProvider.setNamedParameter("REFERENCIA", referencia);
            }
            // SEFIP keeps only employees with a TFPBAS row at the reference for one of the listed
            // payroll types, matched to the employee's company.
            if (hasGeracaoGuiaSEFIP) {
                sqlProvider.setNamedParameter("REFERENCIA", referencia);
                stringBuilder.append("AND EXISTS (SELECT 1 FROM TFPBAS BAS WHERE BAS.REFERENCIA = :REFERENCIA AND TIPFOLHA IN ('N','R','F','1','2','D','C','O')");
                stringBuilder.append(" AND BAS.CODEMP = EMP.CODEMP AND BAS.CODFUNC = FUN.CODFUNC)");
            }
            // GRRF additionally requires SITUACAO 0, VINCULO other than 99, a TFPBAS row for the
            // requested payroll type, and a termination reason code in the listed set.
            if (hasGeracaoGuiaGRRF) {
                sqlProvider.setNamedParameter("REFERENCIA", referencia);
                sqlProvider.setNamedParameter("TIPFOLHA", tipoFolha);
                stringBuilder.append(" AND FUN.SITUACAO = 0 AND FUN.VINCULO <> 99 AND EXISTS (SELECT 1 FROM TFPBAS BAS WHERE BAS.REFERENCIA = :REFERENCIA AND TIPFOLHA =:TIPFOLHA AND BAS.CODEMP = EMP.CODEMP AND BAS.CODFUNC = FUN.CODFUNC)");
                stringBuilder.append(" AND TPR.CODMOTDESLIGESOCIAL IN(2,3,5,6,14,17,27,33)");
            }
            sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            sqlProvider.setSqlStatement(stringBuilder.toString());
            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();
            //inserindo os campos retornados na query dentro do Json de retorno, exposto pelo serviço.
            while(res.next()) {
                resultJson = new JsonObject();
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
                // A null ADERIMP927 is sent as "N", so the client always receives a value.
                resultJson.addProperty("ADERIMP927", res.getString("ADERIMP927") == null? "N":res.getString("ADERIMP927"));
                resultJson.addProperty("CPF", res.getString("CPF"));
                resultJson.addProperty("CODTOMADOR", res.getBigDecimal("CODTOMADOR"));
                resultJson.addProperty("TRABOUTRAEMP", res.getString("TRABOUTRAEMP"));
                // TEM_NUFIN exists only in the GRRF query, so it is read and sent as a boolean
                // only in that case.
                if(hasGeracaoGuiaGRRF)
                    resultJson.addProperty("TEM_NUFIN", "S".equals(res.getString("TEM_NUFIN")));
                // The flag is inverted on the way out: "N" in the database becomes "S", and any
                // other value, including null, becomes "N".
                resultJson.addProperty("TEMDESCASSIST", "N".equals(res.getString("TEMDESCASSIST"))? "S":"N");
                result.add(resultJson);
            }
            funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
        } catch (Exception e) {
            funcionarios = FolhaReturnObject.createExceptionReturnObject("#Falha# ao Recuperar as Informações dos Funcionários", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(funcionarios);
            DBUtils.closeConnections(res,sql, jdbc, hnd);
        }
    }

    /**
     * Returns the options of a table picker. The first entry is a blank option with empty data and
     * value. Each following entry is a distinct CODTAB shown as "CODTAB - DESCRTAB".
     */
    public void getOpcoesTabelas(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        NativeSql sql = null;
        ResultSet res = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        JsonArray tabelas = new JsonArray();
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT DESCRTAB, CODTAB FROM TFPFAI ORDER BY DESCRTAB");
            res = sql.executeQuery();
            JsonObject tabela = new JsonObject();
            tabela.addProperty("data", "");
            tabela.addProperty("value", "");
            tabelas.add(tabela);
            BigDecimal codTabAnt = null;
            // Rows arrive ordered by description. A row is skipped only when its CODTAB equals the
            // previous row's, so of consecutive rows sharing a code only the first description is
            // kept.
            while(res.next()){
                if(codTabAnt == null) {
                    tabela = new JsonObject();
                    tabela.addProperty("data", res.getBigDecimal("CODTAB"));
                    tabela.addProperty("value", res.getBigDecimal("CODTAB") + " - "+res.getString("DESCRTAB"));
                    tabelas.add(tabela);
                    codTabAnt = res.getBigDecimal("CODTAB");
                } else if(res.getBigDecimal("CODTAB").compareTo(codTabAnt) != 0) {
                    tabela = new JsonObject();
                    tabela.addProperty("data", res.getBigDecimal("CODTAB"));
                    tabela.addProperty("value", res.getBigDecimal("CODTAB") + " - "+ res.getString("DESCRTAB"));
                    tabelas.add(tabela);
                    codTabAnt = res.getBigDecimal("CODTAB");
                }
            }
            result = FolhaReturnObject.createSuccessReturnObject("tabelas", tabelas);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# buscar os registros.", e);
            if(context != null)
                context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);
            DBUtils.closeConnections(res,sql, jdbc, hnd);
        }
    }

    /**
     * Maps TIPO to a stored DARF configuration slot: 9 for individual, 10 for collective, 20 for
     * gross revenue, all for user zero. Any other TIPO leaves config null.
     */
    public void getConfiguracoesDARF(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        JsonObject config = null;
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            String tipoDarf = JsonUtils.getString(requestBody, "TIPO");
            if("DARF Individual".equals(tipoDarf)){
                config = FolhaConfigUtils.getConfigurations(BigDecimal.ZERO, 9);
            } else if("DARF Coletiva".equals(tipoDarf)){
                config = FolhaConfigUtils.getConfigurations(BigDecimal.ZERO, 10);
            } else if("DARF Receita bruta".equals(tipoDarf)){
                config = FolhaConfigUtils.getConfigurations(BigDecimal.ZERO, 20);
            }

            // Gson stores a null value as JsonNull, so an unknown TIPO answers with "config": null
            // rather than an error.
            result.add("config", config);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar Configurações", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Asks ProcessadorGuiaDARF whether a financial entry already exists for the guide described by
     * "params" and "tipo". It answers with the boolean existeFinanceiro.
     */
    public void verificarFinanceiroDARF(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            GuiaParams params = GuiaParams.fromJson(requestBody.get("params").getAsJsonObject());
            String tipoDarf = JsonUtils.getString(requestBody, "tipo");
            // For the collective DARF, the chosen payroll types are placed in params before the
            // processor is built, so the check covers only those payroll types.
            if("DARF Coletiva".equals(tipoDarf))
                params.tipoFolhaDARF = JsonUtils.getString(requestBody, "folhas");
            ProcessadorGuiaDARF processadorGuiaDARF = new ProcessadorGuiaDARF(params, tipoDarf);
            boolean existeFinanceiro = processadorGuiaDARF.verificarExistenciaFinanceiro();
            result = FolhaReturnObject.createSuccessReturnObject();
            result.addProperty("existeFinanceiro", existeFinanceiro);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# verificar existência de financeiro.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Generates DARF guides in a fixed order: criarCampos with the layout fields and params.info,
     * then initialize, processa and destroy. The reply holds the guides under "darf" and a
     * habilitaFinanceiro flag.
     */
    public void gerarDARF(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        JdbcWrapper jdbc = null;
        try {
            // The connection is used only by the matrix check below. The processor runs without
            // it.
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();
            GuiaParams params = GuiaParams.fromJson(requestBody.get("params").getAsJsonObject());
            JsonArray campos = requestBody.getAsJsonArray("fields");
            JsonObject info = requestBody.getAsJsonObject("params").getAsJsonObject("info");
            String tipoDarf = JsonUtils.getString(requestBody, "tipo");
            ProcessadorGuiaDARF processadorGuiaDARF;
            JsonObject darf;

            if("DARF Coletiva".equals(tipoDarf))
                params.tipoFolhaDARF = JsonUtils.getString(requestBody, "folhas");
            processadorGuiaDARF = new ProcessadorGuiaDARF(params, tipoDarf);
            processadorGuiaDARF.criarCampos(campos, info);
            processadorGuiaDARF.initialize();
            darf = processadorGuiaDARF.processa();
            processadorGuiaDARF.destroy();
            result = FolhaReturnObject.createSuccessReturnObject("darf", darf);
            // habilitaFinanceiro is false only for a gross-revenue DARF with guiaPor "D" whose
            // codEmpDARF company has branches. Example: a company with two branches gives false.
            // Every other case gives true.
            if("DARF Receita bruta".equals(tipoDarf)){
                if("D".equals(JsonUtils.getString(requestBody.getAsJsonObject("params"),"guiaPor"))) {
                    result.addProperty("habilitaFinanceiro",
                            ehMatrizSemFilial(jdbc, JsonUtils.getBigDecimal(requestBody.getAsJsonObject("params"),"codEmpDARF")));
                } else {
                    result.addProperty("habilitaFinanceiro", true);
                }
            } else {
                result.addProperty("habilitaFinanceiro", true);
            }

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao gerar guia(s) DARF.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            DBUtils.closeConnections(jdbc);
        }
    }

    /**
     * Posts a DARF or other guide to the financial module as one combined entry. Each element of
     * FUNCIONARIOS becomes a RateioPayroll, the guide total is their sum, and
     * FinanceiroIntegrator.start is called once. Its error array is returned under "erros".
     * CODTFPFIN must be present and non-null before anything else runs.
     */
    public void integrarFinanceiroGuia(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();
        BigDecimal codTFPFIN = null;
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");
            boolean lancUnico = true;

            boolean useDataFunc = JsonUtils.getBoolean(requestBody, "USEDATAFUNC");
            BigDecimal codNat = JsonUtils.getBigDecimal(requestBody, "CODNAT");

            if(!requestBody.has("CODTFPFIN") || requestBody.get("CODTFPFIN").isJsonNull()){
                throw SKError.registry(TSLevel.ERROR,"PES_E01588", new IllegalStateException("Não existem configurações financeiras, realize o cadastro antes deste procedimento!"));
            }
            codTFPFIN = JsonUtils.getBigDecimal(requestBody, "CODTFPFIN");
            String datvencimento = JsonUtils.getString(requestBody, "DTVENCIMENTO");
            String datNegociacao = JsonUtils.getString(requestBody, "DTNEGOCIACAO");
            String datEntradaSaida = JsonUtils.getString(requestBody, "DTENTRADASAIDA");
            // A missing HISTORICO becomes "", so the per-employee text below can be appended
            // without a null check.
            String historico = StringUtils.getNullAsEmpty(JsonUtils.getString(requestBody, "HISTORICO"));
            String guia = JsonUtils.getString(requestBody, "GUIA");
            String eventos = JsonUtils.getString(requestBody, "EVENTOS");
            boolean darfColetiva = JsonUtils.getBoolean(requestBody, "COLETIVA");
            String tipoReceitaDARF = JsonUtils.getString(requestBody, "TIPORECEITADARF");

            // The stored financial configuration is loaded first. The request's nature and the
            // three dates then override its values for this run.
            FinanceiroConf  confFinanceira = FinanceiroFolhaSPBean.getTFPFIN(codTFPFIN, false,  historico);
            // Receipt types "A" and "SV" turn on the per-employee DARF validation and are passed
            // to the integrator through setLancaNufinIRRF.
            boolean lancaNufinIRRF = "A".equals(tipoReceitaDARF) || "SV".equals(tipoReceitaDARF);
            BigDecimal codCenCus = null;
            BigDecimal codParc = null;

            confFinanceira.codNat = codNat;
            confFinanceira.setDates(datvencimento,  datNegociacao, datEntradaSaida);
            List<RateioPayroll> rateios = new ArrayList<>(funcionarios.size());
            Timestamp referencia;
            BigDecimal totalGuia = BigDecimal.ZERO;
            ArrayList<String> tiposFolha = new ArrayList<>();
            GuiasHelper guiasHelper = new GuiasHelper();
            for(JsonElement e : funcionarios){
                JsonObject funcionario = e.getAsJsonObject();
                BigDecimal codEmp = JsonUtils.getBigDecimal(funcionario, "CODEMP");
                BigDecimal codFunc = JsonUtils.getBigDecimal(funcionario, "CODFUNC");
                referencia = JsonUtils.getTimestamp(funcionario, "REFERENCIA");
                BigDecimal codCensusFunc = JsonUtils.getBigDecimal(funcionario, "CODCENCUS");
                String tipFolha = JsonUtils.getString(funcionario, "TIPFOLHA");

                // Any guide name containing "DARF" goes through these checks. When lancaNufinIRRF
                // is on, each employee's payroll is validated before anything is posted.
                if(guia.contains("DARF")){
                    if(darfColetiva){
                        if(!tiposFolha.contains(tipFolha)){
                            tiposFolha.add(tipFolha);
                        }
                    }
                    if(lancaNufinIRRF)
                        guiasHelper.validarIntegracaoDARF(codEmp, codFunc, tipFolha, referencia, jdbc);
                }
                BigDecimal valor = BigDecimal.ZERO;

                // Only a guide named exactly "DARF" takes VALOR_IRRF. Every other guide posts zero
                // per employee. Example: 100.00 and 50.25 give totalGuia 150.25.
                if("DARF".equals(guia)){
                    valor = funcionario.get("VALOR_IRRF").getAsBigDecimal();
                }


                String tipoFolha = JsonUtils.getString(funcionario, "TIPFOLHA");
                totalGuia = totalGuia.add(valor);
                // The value is handed over as a float, and the DARF event codes are attached to
                // each rateio.
                RateioPayroll rateio = new RateioPayroll(codFunc, codEmp, BigDecimal.ZERO, referencia, tipoFolha, valor.floatValue(), eventos, true, null);
                rateio.setTipoGuia(guia);
                rateio.setConf(confFinanceira);
                rateios.add(rateio);

                // With USEDATAFUNC, each employee is appended to historico as "Código: N,
                // Funcionário NAME". The name comes from the item when present, otherwise from a
                // database lookup. An empty starting historico gets no " | " before the first
                // employee, so a start of "Folha" with employees 5 and 7 reads "Folha | Código: 5,
                // ... | Código: 7, ...".
                if(useDataFunc) {
                    ConvocacaoTrabalhoIntermitenteHelper helper = new ConvocacaoTrabalhoIntermitenteHelper();
                    String nomeFunc = "";
                    if (funcionario.has("NOMEFUNC")) {
                        nomeFunc = JsonUtils.getString(funcionario, "NOMEFUNC");
                    } else {
                        nomeFunc = helper.buscarNomeFuncionario(codEmp, codFunc, jdbc);
                    }

                    if (historico != null && !"".equals(historico))
                        historico = historico + " | ";
                    historico = historico + "Código: " + codFunc + ", Funcionário " + nomeFunc;
                        }
                        // For a non-collective DARF the cost center and partner are taken from
                        // each employee in turn, so the last employee's values are the ones left.
                        // They replace the configuration values only in lancUnicoData.
                        if(!darfColetiva){
                    codCenCus = codCensusFunc;
                    codParc = JsonUtils.getBigDecimal(funcionario, "CODPARC");
                }
            }

            JsonObject lancUnicoData = new JsonObject();
            for (RateioPayroll rat : rateios) {
                // Each rateio is switched to a single entry carrying the configured partner and
                // cost center, the whole guide total and the final historico. This runs after the
                // loop, so every rateio sees the complete text.
                rat.setAsLancUnico(confFinanceira.codParc, totalGuia.floatValue(), confFinanceira.codCenCus, historico);
            }

            // A null override falls back to the configuration's value.
            lancUnicoData.addProperty("codCenCus", codCenCus != null ? codCenCus : confFinanceira.codCenCus);
            lancUnicoData.addProperty("codParc", codParc != null ? codParc : confFinanceira.codParc);
            lancUnicoData.addProperty("salLiqTotal", totalGuia);
            lancUnicoData.addProperty("historico", historico);

            // lancUnico is true, so the integrator receives the employee rateios together with
            // lancUnicoData describing the one combined entry.
            FinanceiroIntegrator integrator = new FinanceiroIntegrator(rateios, lancUnico, lancUnicoData, confFinanceira);
            integrator.setTipoGuia(guia);
            integrator.setLancaNufinIRRF(lancaNufinIRRF);
            JsonArray erros = integrator.start();
            response.add("erros", erros);
        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject("#Falha# na integração com o financeiro!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(response);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Posts GPS guides with one combined financial entry per element of DADOS. Each element has
     * its own employee list and total, and the integrator's error array from each element is added
     * to "erros". A failed validation or an exception in any element rolls back every element.
     */
    public void integrarFinanceiroGuiaGPS(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();
        BigDecimal codTFPFIN = null;
        JsonArray erros = new JsonArray();
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray dados = JsonUtils.getJsonArray(requestBody, "DADOS");
            boolean lancUnico = true;
            BigDecimal codNat = JsonUtils.getBigDecimal(requestBody, "CODNAT");

            // The financial configuration is loaded once and shared by all groups, with the
            // request's nature and dates applied to it.
            if(!requestBody.has("CODTFPFIN") || requestBody.get("CODTFPFIN").isJsonNull()){
                throw SKError.registry(TSLevel.ERROR,"PES_E01589", new IllegalStateException("Não existem configurações financeiras, realize o cadastro antes deste procedimento!"));
            }

            codTFPFIN = JsonUtils.getBigDecimal(requestBody, "CODTFPFIN");
            String datvencimento = JsonUtils.getString(requestBody, "DTVENCIMENTO");
            String datNegociacao = JsonUtils.getString(requestBody, "DTNEGOCIACAO");
            String datEntradaSaida = JsonUtils.getString(requestBody, "DTENTRADASAIDA");
            String historico = JsonUtils.getString(requestBody, "HISTORICO");
            String guia = JsonUtils.getString(requestBody, "GUIA");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            String tipoFolha = JsonUtils.getString(requestBody, "TIPFOLHA");

            FinanceiroConf confFinanceira = FinanceiroFolhaSPBean.getTFPFIN(codTFPFIN, false,  historico);
            confFinanceira.codNat = codNat;
            confFinanceira.setDates(datvencimento,  datNegociacao, datEntradaSaida);

            for(JsonElement d : dados){
                JsonObject dado = d.getAsJsonObject();
                JsonArray funcionarios = JsonUtils.getJsonArray(dado, "funcionarios");
                JsonUtils.getJsonObject(dado, "vlrIsento");
                List<RateioPayroll> rateios = new ArrayList<>(funcionarios.size());
                BigDecimal valorTotal = BigDecimal.ZERO;
                boolean primeiro = true;
                BigDecimal vlrRetidoTotal = BigDecimal.ZERO,
                        inssIndividualTotal = BigDecimal.ZERO,
                        vlrRatTotal = BigDecimal.ZERO,
                        vlrOutrosTotal = BigDecimal.ZERO,
                        vlrSestSenatTotal = BigDecimal.ZERO,
                        curFPASTotal = BigDecimal.ZERO,
                        parteEmpresaTotal = BigDecimal.ZERO,
                        satTotal = BigDecimal.ZERO;

                for(JsonElement f : funcionarios){
                    JsonObject funcionario = f.getAsJsonObject();
                    BigDecimal codEmp = JsonUtils.getBigDecimal(funcionario, "CODEMP");
                    BigDecimal codFunc = JsonUtils.getBigDecimal(funcionario, "CODFUNC");
                    JsonUtils.getString(funcionario, "EVENTOS");
                    BigDecimal valor = funcionario.get("VALOR").getAsBigDecimal();
                    BigDecimal vlrRetido = funcionario.get("vlrRetido").getAsBigDecimal();
                    BigDecimal parteEmpresa = funcionario.get("parteEmpresa").getAsBigDecimal();
                    BigDecimal inssIndividual = funcionario.get("inssIndividual").getAsBigDecimal();
                    BigDecimal sat = funcionario.get("sat").getAsBigDecimal();
                    BigDecimal vlrRat = funcionario.get("vlrRat").getAsBigDecimal();
                    BigDecimal vlrOutros = funcionario.get("vlrOutros").getAsBigDecimal();
                    BigDecimal vlrSestSenat = funcionario.get("vlrSestSenat").getAsBigDecimal();
                    BigDecimal curFPAS = funcionario.get("curFPAS").getAsBigDecimal();

                    // GPS validation runs once per group, for the company of the group's first
                    // employee and the request's reference. A non-empty message aborts the whole
                    // request.
                    if(primeiro){
                        String validacao = GuiasHelper.validarIntegracaoGPS(codEmp, referencia, jdbc);
                        if(!"".equals(validacao)) {
                            throw SKError.registry(TSLevel.ERROR,"PES_E01127", new Exception(validacao));
                        }
                        primeiro = false;
                    }

                    valorTotal = valorTotal.add(valor);
                    vlrRetidoTotal = vlrRetidoTotal.add(vlrRetido);
                    parteEmpresaTotal = parteEmpresaTotal.add(parteEmpresa);
                    inssIndividualTotal = inssIndividualTotal.add(inssIndividual);
                    satTotal = satTotal.add(sat);
                    vlrRatTotal = vlrRatTotal.add(vlrRat);
                    vlrOutrosTotal = vlrOutrosTotal.add(vlrOutros);
                    vlrSestSenatTotal = vlrSestSenatTotal.add(vlrSestSenat);
                    curFPASTotal = curFPASTotal.add(curFPAS);

                    // This constructor overload takes the employee's VALOR as a float together
                    // with payroll type, reference and guide name.
                    RateioPayroll rateio = new RateioPayroll(codFunc, codEmp, valor.floatValue(), tipoFolha, referencia, guia, true, null);
                    rateio.setTipoGuia(guia);
                    rateio.setConf(confFinanceira);
                    rateios.add(rateio);
                }

                // When the parameter FPTRUNCAINSS is "S", the SAT total, the subtotal and the
                // other-entities total are truncated with trunc2. Otherwise they are rounded
                // HALF_EVEN to two decimals.
                boolean booTruncaInss = "S".equals(FolhaUtils.getParameterByKey("FPTRUNCAINSS"));

                // valorTotal is recomputed here from the component totals, and the VALOR sum built
                // in the loop does not enter it. Example with whole-cent inputs: employer 200.00
                // plus individual 80.00, plus withheld 30.00, SAT 20.00 and RAT 10.00, gives
                // 340.00. Minus FPAS 15.00 gives 325.00. Adding other 5.00 plus Sest/Senat 2.00
                // gives 332.00.
                valorTotal = FolhaUtils.trunc2(parteEmpresaTotal.add(inssIndividualTotal), 2);
                valorTotal = valorTotal.add(vlrRetidoTotal);
                valorTotal = valorTotal.add(booTruncaInss ? FolhaUtils.trunc2(satTotal, 2) : satTotal.setScale(2, RoundingMode.HALF_EVEN));
                valorTotal = valorTotal.add(vlrRatTotal);
                valorTotal = booTruncaInss ? FolhaUtils.trunc2(valorTotal, 2) : valorTotal.setScale(2, RoundingMode.HALF_EVEN);
                valorTotal = valorTotal.subtract(curFPASTotal);
                // The other-entities amount is always truncated before Sest/Senat is added. The
                // rounding mode chosen above then applies to their sum.
                vlrOutrosTotal = FolhaUtils.trunc2(vlrOutrosTotal, 2).add(vlrSestSenatTotal);
                vlrOutrosTotal = booTruncaInss ? FolhaUtils.trunc2(vlrOutrosTotal, 2) : vlrOutrosTotal.setScale(2, RoundingMode.HALF_EVEN);
                valorTotal = valorTotal.add(vlrOutrosTotal);

                JsonObject lancUnicoData = new JsonObject();
                // Every rateio of the group carries the group total and the configured partner and
                // cost center, so each group ends up as its own combined entry.
                for (RateioPayroll rat : rateios) {
                    rat.setAsLancUnico(confFinanceira.codParc, valorTotal.floatValue(), confFinanceira.codCenCus, historico);
                }
                lancUnicoData.addProperty("codCenCus", confFinanceira.codCenCus);
                lancUnicoData.addProperty("codParc", confFinanceira.codParc);
                lancUnicoData.addProperty("salLiqTotal", valorTotal);
                lancUnicoData.addProperty("historico", historico);
                FinanceiroIntegrator integrator = new FinanceiroIntegrator(rateios, lancUnico, lancUnicoData, confFinanceira);
                integrator.setTipoGuia(guia);
                integrator.setReferencia(referencia);
                // Each group contributes its own error array, so "erros" is an array of arrays in
                // DADOS order.
                erros.add(integrator.start());
            }

            response.add("erros", erros);
        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject("#Falha# na integração com o financeiro!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(response);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Posts an FGTS demonstrative as one combined financial entry. Each element of DADOS is one
     * employee: it is validated, its VALOR is added to the total, and it becomes one
     * RateioPayroll. The integrator's error array is returned as the only element of "erros".
     */
    public void integrarFinanceiroDemonstrativoFGTS(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();
        BigDecimal codTFPFIN = null;
        JsonArray erros = new JsonArray();
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray dados = JsonUtils.getJsonArray(requestBody, "DADOS");
            boolean lancUnico = true;
            BigDecimal codNat = JsonUtils.getBigDecimal(requestBody, "CODNAT");

            if (!requestBody.has("CODTFPFIN") || requestBody.get("CODTFPFIN").isJsonNull()) {
                throw SKError.registry(TSLevel.ERROR,"PES_E01590", new IllegalStateException("Não existem configurações financeiras, realize o cadastro antes deste procedimento!"));
            }

            codTFPFIN = JsonUtils.getBigDecimal(requestBody, "CODTFPFIN");
            String datvencimento = JsonUtils.getString(requestBody, "DTVENCIMENTO");
            String datNegociacao = JsonUtils.getString(requestBody, "DTNEGOCIACAO");
            String datEntradaSaida = JsonUtils.getString(requestBody, "DTENTRADASAIDA");
            String historico = JsonUtils.getString(requestBody, "HISTORICO");
            String guia = JsonUtils.getString(requestBody, "GUIA");
            String eventosFGTS = JsonUtils.getString(requestBody, "EVENTOS");

            FinanceiroConf confFinanceira = FinanceiroFolhaSPBean.getTFPFIN(codTFPFIN, false, historico);
            confFinanceira.codNat = codNat;
            confFinanceira.setDates(datvencimento, datNegociacao, datEntradaSaida);

            List<RateioPayroll> rateios = new ArrayList<>(dados.size());
            float totalFGTS = 0;

            for (JsonElement e : dados) {
                JsonObject funcionario = e.getAsJsonObject();
                BigDecimal codFunc = JsonUtils.getBigDecimal(funcionario, "CODFUNC");
                BigDecimal codEmp = JsonUtils.getBigDecimal(funcionario, "CODEMP");
                float valorFGTS = funcionario.get("VALOR").getAsFloat();
                Timestamp referencia = JsonUtils.getTimestamp(funcionario, "REFERENCIA");
                String tipFolha = JsonUtils.getString(funcionario, "TIPFOLHA");

                GuiasHelper guiasHelper = new GuiasHelper();
                // The helper is called with false as its fifth argument, and the text it returns
                // is not used here.
                guiasHelper.validarIntegracaoFGTSInd(codEmp, codFunc, tipFolha, referencia, false, jdbc);
                // VALOR is read with getAsFloat and summed as a float. The total passed to
                // setAsLancUnico and lancUnicoData therefore carries float precision, not
                // BigDecimal precision.
                totalFGTS += valorFGTS;
                RateioPayroll rateio = new RateioPayroll(codFunc, codEmp, BigDecimal.ZERO, referencia, tipFolha, valorFGTS, eventosFGTS, true, null);
                rateio.setTipoGuia(guia);
                rateio.setConf(confFinanceira);
                rateios.add(rateio);
            }

            JsonObject lancUnicoData = new JsonObject();
            for (RateioPayroll rat : rateios) {
                rat.setAsLancUnico(confFinanceira.codParc, totalFGTS, confFinanceira.codCenCus, historico);
            }
            lancUnicoData.addProperty("codCenCus", confFinanceira.codCenCus);
            lancUnicoData.addProperty("codParc", confFinanceira.codParc);
            lancUnicoData.addProperty("salLiqTotal", totalFGTS);
            lancUnicoData.addProperty("historico", historico);

            FinanceiroIntegrator integrator = new FinanceiroIntegrator(rateios, lancUnico, lancUnicoData, confFinanceira);
            integrator.setTipoGuia(guia);
            // A single integrator call covers all employees, because the rateios were all switched
            // to the same combined entry.
            erros.add(integrator.start());
            response.add("erros", erros);
        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject("#Falha# na integração com o financeiro!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(response);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Reads the financial bank, internal bank account and financial company of a payroll company.
     * Only columns that are non-null are added, and no row yields an empty object, so callers must
     * check has() before reading a key.
     */
    public JsonObject getDadosFinanceiroEmpresa(BigDecimal codEmp, JdbcWrapper jdbc) throws Exception{
        NativeSql sql = null;
        ResultSet rs = null;
        JsonObject dadosFinanceiro = new JsonObject();
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODBCOFIN, CODCTABCOINT, CODEMPFIN FROM TFPEMP WHERE CODEMP = :CODEMP");
            sql.setNamedParameter("CODEMP", codEmp);
            rs = sql.executeQuery();
            if(rs.next()){
                if(rs.getBigDecimal("CODBCOFIN") != null)
                    dadosFinanceiro.addProperty("CODBCOFIN", rs.getBigDecimal("CODBCOFIN"));
                if(rs.getBigDecimal("CODCTABCOINT") != null)
                    dadosFinanceiro.addProperty("CODCTABCOINT", rs.getBigDecimal("CODCTABCOINT"));
                if(rs.getBigDecimal("CODEMPFIN") != null)
                    dadosFinanceiro.addProperty("CODEMPFIN", rs.getBigDecimal("CODEMPFIN"));
            }
        } catch (Exception e){
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
        return dadosFinanceiro;
    }

    /**
     * Builds the company FGTS demonstrative. The chosen payroll types go into
     * params.tipoFolhaSefip before the processor is constructed, and then initialize, processa and
     * destroy run in that order. The result is returned under "demonstrativoFGTS".
     */
    public void gerarDemonstrativoSEFIP(ServiceContext ctx) throws Exception{
        JsonObject result = new JsonObject();
        try{
            JsonObject requestBody = ctx.getJsonRequestBody();
            GuiaParams params = GuiaParams.fromJson(requestBody.get("params").getAsJsonObject());
            String folhas = JsonUtils.getString(requestBody, "folhas");
            params.tipoFolhaSefip = folhas;
            ProcessadorDemonstrativoFGTS processador = new ProcessadorDemonstrativoFGTS(params);
            processador.initialize();
            JsonObject demonstrativo = processador.processa();
            processador.destroy();
            result = FolhaReturnObject.createSuccessReturnObject("demonstrativoFGTS", demonstrativo);
        } catch (Exception e){
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# na geração do demonstrativo de FGTS!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Returns the stored configuration of the individual FGTS demonstrative, slot 11 for user
     * zero, under "config".
     */
    public void getConfiguracoesDemonstrativoFGTSInd(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        JsonObject config = null;
        try{
            config = FolhaConfigUtils.getConfigurations(BigDecimal.ZERO, 11);
            result.add("config", config);
        } catch (Exception e){
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar Configurações", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Checks an employee's payroll for individual FGTS integration. The helper is called with true
     * as its fifth argument, and the text it returns is sent under MENSAGEM inside a success
     * object; the check is not turned into an error.
     */
    public void validaFinanDemonstrativoFGTSInd(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            String tipFolha = JsonUtils.getString(requestBody, "TIPFOLHA");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            GuiasHelper guiasHelper = new GuiasHelper();
            String validacao = guiasHelper.validarIntegracaoFGTSInd(codEmp, codFunc, tipFolha, referencia, true, jdbc);
            response = FolhaReturnObject.createSuccessReturnObject();
            response.addProperty("MENSAGEM", validacao);
        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject("#Falha# ao verificar financeiro!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(response);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Builds one individual FGTS demonstrative per element of FUNCS, each with a new processor and
     * an empty info object. They are returned in request order under "demonstrativos".
     */
    public void gerarDemonstrativoFGTSInd(ServiceContext ctx) throws Exception {
        JsonObject response = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            GuiaParams params = GuiaParams.fromJson(requestBody.get("params").getAsJsonObject());
            JsonArray fields = requestBody.getAsJsonArray("fields");

            JsonArray funcsSelecionados = requestBody.getAsJsonArray("FUNCS");
            JsonArray itens = new JsonArray();
            Iterator<JsonElement> ite = funcsSelecionados.iterator();
            while(ite.hasNext()){
                JsonObject func = ite.next().getAsJsonObject();
                BigDecimal codFunc= JsonUtils.getBigDecimal(func, "CODFUNC");
                BigDecimal codEmp= JsonUtils.getBigDecimal(func, "CODEMP");
                // The same params object is reused for every employee. The FGTS company and
                // employee are overwritten just before each processor is constructed, so each
                // processor sees its own employee.
                params.codFuncFGTS = codFunc;
                params.codEmpFGTS = codEmp;
                JsonObject info = new JsonObject();
                ProcessadorDemonstrativoIndividualFGTS processador = new ProcessadorDemonstrativoIndividualFGTS(params);
                processador.criarCampos(fields, info);
                processador.initialize();
                JsonObject demonstrativo = processador.processa();
                JsonArray camposCalculados = JsonUtils.getJsonArray(demonstrativo, "camposCalculados");
                // A {CODEMP, CODFUNC} marker is appended as the last element of camposCalculados.
                // integrarFinanceiroDemonstrativoGRRF reads these values back from the last
                // position, so nothing may be added after the marker.
                JsonObject objCodEmpCodFunc = new JsonObject();
                objCodEmpCodFunc.addProperty("CODEMP", codEmp);
                objCodEmpCodFunc.addProperty("CODFUNC", codFunc);
                camposCalculados.add(objCodEmpCodFunc);

                // Gson's add replaces an existing key, so this puts the same array, now holding
                // the marker, back under camposCalculados.
                demonstrativo.add("camposCalculados", camposCalculados);
                itens.add(demonstrativo);

                processador.destroy();
            }

            response = FolhaReturnObject.createSuccessReturnObject("demonstrativos", itens);
        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar Configurações", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(response);
        }
    }

    /**
     * Posts each demonstrative in DEMONSTRATIVOS as its own financial entry, without the
     * combined-entry mode. The first validation message or the first integrator error aborts the
     * request and rolls back every entry posted so far. On success the reply is an empty object.
     */
    public void integrarFinanceiroDemonstrativoGRRF(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();
        BigDecimal codTFPFIN = null;
        JsonArray erros = new JsonArray();

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();
            String tipoFol = JsonUtils.getString(requestBody, "TIPOFOL");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            JsonArray demonstrativos = requestBody.getAsJsonArray("DEMONSTRATIVOS");
            BigDecimal codNat = JsonUtils.getBigDecimal(requestBody, "CODNAT");

            if(!requestBody.has("CODTFPFIN") || requestBody.get("CODTFPFIN").isJsonNull()){
                throw SKError.registry(TSLevel.ERROR,"PES_E01591", new IllegalStateException("Não existem configurações financeiras, realize o cadastro antes deste procedimento!"));
            }

            codTFPFIN = JsonUtils.getBigDecimal(requestBody, "CODTFPFIN");
            String datvencimento = JsonUtils.getString(requestBody, "DTVENCIMENTO");
            String datNegociacao = JsonUtils.getString(requestBody, "DTNEGOCIACAO");
            String datEntradaSaida = JsonUtils.getString(requestBody, "DTENTRADASAIDA");
            String historico = JsonUtils.getString(requestBody, "HISTORICO");
            String guia = JsonUtils.getString(requestBody, "GUIA");


            Iterator<JsonElement> itDemo = demonstrativos.iterator();
            BigDecimal codEmp = null;
            BigDecimal codFunc = null;
            float totalGuia = 0;
            while(itDemo.hasNext()){
                JsonObject item = itDemo.next().getAsJsonObject();
                JsonArray camposCalculados = JsonUtils.getJsonArray(item, "camposCalculados");
                // Company and employee come from the marker that gerarDemonstrativoFGTSInd appends
                // at the end of camposCalculados.
                codEmp = camposCalculados.get(camposCalculados.size()-1).getAsJsonObject().get("CODEMP").getAsBigDecimal();
                if(codEmp == null){
                    throw SKError.registry(TSLevel.ERROR,"PES_E01592", new IllegalStateException("Houve um problema ao capturar o código da Empresa. Sorry."));
                }
                codFunc = camposCalculados.get(camposCalculados.size()-1).getAsJsonObject().get("CODFUNC").getAsBigDecimal();
                if(codFunc == null){
                    throw SKError.registry(TSLevel.ERROR,"PES_E01593", new IllegalStateException("Houve um problema ao capturar o código da do funcionário. Sorry."));
                }
                // The amount is the "value" of the element at fixed position 34 of
                // camposCalculados, so that position in the processor's field list must not move.
                totalGuia = camposCalculados.get(34).getAsJsonObject().get("value").getAsFloat();

                // The financial configuration is reloaded for every demonstrative, each time with
                // the request's nature and dates applied.
                FinanceiroConf confFinanceira = FinanceiroFolhaSPBean.getTFPFIN(codTFPFIN, false, historico);
                confFinanceira.codNat = codNat;
                confFinanceira.setDates(datvencimento, datNegociacao, datEntradaSaida);

                GuiasHelper guiasHelper = new GuiasHelper();
                // Called with false as in the FGTS integration. Here any non-empty returned text
                // becomes an error, so the employee is not posted.
                String validacao = guiasHelper.validarIntegracaoFGTSInd(codEmp, codFunc, tipoFol, referencia, false, jdbc);
                if(validacao != null && !"".equals(validacao)){
                    throw SKError.registry(TSLevel.ERROR,"PES_E01130", new Exception(validacao));
                }

                List<RateioPayroll> rateios = new ArrayList<>();
                RateioPayroll rateio = new RateioPayroll(codFunc, codEmp, totalGuia, tipoFol, referencia, guia, true, null);
                rateio.setConf(confFinanceira);
                rateios.add(rateio);
                // lancUnico false with null lancUnicoData, so the integrator posts this single
                // rateio as an entry of its own.
                FinanceiroIntegrator integrator = new FinanceiroIntegrator(rateios, false, null, confFinanceira);
                integrator.setTipoGuia(guia);
                erros = integrator.start();
                Iterator<JsonElement> ite = erros.iterator();
                // Only the message of the first error is used, and any error at all stops the
                // loop.
                if(erros.size() > 0){
                    StringBuilder mensagem = new StringBuilder();
                    if(ite.hasNext()) {
                        JsonObject obj = ite.next().getAsJsonObject();
                        mensagem.append(JsonUtils.getString(obj, "message"));
                    }
                    throw SKError.registry(TSLevel.ERROR,"PES_E01594", new Exception(mensagem.toString()));
                }
            }
        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject("#Falha# na integração com o financeiro!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(response);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Returns the user's own saved SEFIP or GRRF configuration, in slots 13 and 14 keyed by the
     * current user ID. Any other GUIA answers "config": null.
     */
    public void getConfigGuias(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        JsonObject config = null;
        try{
            JsonObject requestBody = ctx.getJsonRequestBody();
            String guia = JsonUtils.getString(requestBody, "GUIA");
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            if("SEFIP".equals(guia)){
                config = FolhaConfigUtils.getConfigurations(codUsu, 13);
            } else if("GRRF".equals(guia)){
                config = FolhaConfigUtils.getConfigurations(codUsu, 14);
            }
            result.add("config", config);
        } catch (Exception e){
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar Configurações", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Imports the guides listed in GUIAS into the system tables and then runs the formula
     * compilation job; the job runs after the import is done. On success the reply is an empty
     * object.
     */
    public void importarGuiasFromS3ParaTabelasSistema(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray guias = JsonUtils.getJsonArray(requestBody, "GUIAS");
            GuiasHelper.importaGuiaFiltradaParaTabelas(guias);

            FormulasHelper forHelper = new FormulasHelper();
            forHelper.compilaFormulasJob();
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao importar Guias", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Replies with the helper's "publicado" answer on whether the guides have been published.
     */
    public void verificaPublicacaoGuiasS3(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        try {
            result.addProperty("publicado", GuiasHelper.verificaGuiasPublicadasS3());
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao verificar publicação das Guias no S3", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Saves DATA as the current user's SEFIP (slot 13) or GRRF (slot 14) configuration, the slots
     * getConfigGuias reads. Any other GUIA is ignored and still answered with an empty object.
     */
    public void saveConfigGuias(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        try{
            JsonObject requestBody = ctx.getJsonRequestBody();
            String guia = JsonUtils.getString(requestBody, "GUIA");
            JsonObject data = JsonUtils.getJsonObject(requestBody, "DATA");

            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            if ("SEFIP".equals(guia)) {
                FolhaConfigUtils.saveConfiguration(data, 13, codUsu);
            }
            if ("GRRF".equals(guia)) {
                FolhaConfigUtils.saveConfiguration(data, 14, codUsu);
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao salvar Configurações", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Sends one employee's income statement for ANOBASE by email through
     * ComprovanteRendimentosHelper and returns the helper's data object. It passes the same fixed
     * null and true arguments as the batch version.
     */
    public void enviarComprovanteRendimentosEmail(ServiceContext ctx) throws Exception {
        JsonObject response = new JsonObject();
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal anoBase = JsonUtils.getBigDecimal(requestBody, "ANOBASE");
            ComprovanteRendimentosHelper informeHelper = new ComprovanteRendimentosHelper();
            JsonObject data = informeHelper.enviarComprovanteRendimentosEmail(codEmp, codFunc, null, anoBase, true, jdbc);
            response = FolhaReturnObject.createSuccessReturnObject("data", data);

        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject("Erro ao enviar comprovante de rendimentos", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(response);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Sends income statements for every document in "docs", each shaped with CODEMP.VALUE and
     * CODFUNC.VALUE as in the generated statement. Each helper result is collected in order under
     * "data". "erro" becomes true if any result reports ERRO. An empty list answers with empty
     * data and erro false.
     */
    public void enviarComprovantesRendimentosEmail(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal anoBase = JsonUtils.getBigDecimal(requestBody, "anoBase");
            JsonArray docs = JsonUtils.getJsonArray(requestBody, "docs");
            JsonArray response = new JsonArray();
            boolean erro = false;
            if (docs.size() > 0) {
                ComprovanteRendimentosHelper informeHelper = new ComprovanteRendimentosHelper();
                for (JsonElement el : docs) {
                    JsonObject doc = (JsonObject) el;
                    JsonObject CODEMP = JsonUtils.getJsonObject(doc, "CODEMP");
                    JsonObject CODFUNC = JsonUtils.getJsonObject(doc, "CODFUNC");
                    BigDecimal codEmp = JsonUtils.getBigDecimal(CODEMP, "VALUE");
                    BigDecimal codFunc = JsonUtils.getBigDecimal(CODFUNC, "VALUE");
                    // Codes are normalised through intValue, which drops any fractional part and
                    // leaves scale 0, so 12.0 is passed as 12.
                    if(codEmp!= null)
                        codEmp = BigDecimal.valueOf(codEmp.intValue());
                    if(codFunc!=null)
                        codFunc = BigDecimal.valueOf(codFunc.intValue());
                    JsonObject data = informeHelper.enviarComprovanteRendimentosEmail(codEmp, codFunc, null, anoBase, true, jdbc);
                    // A helper result flagged ERRO does not stop the loop. Only a thrown exception
                    // aborts the batch and replaces the reply with an error object.
                    if (JsonUtils.getBoolean(data, "ERRO"))
                        erro = true;
                    response.add(data);
                }
            }
            result = FolhaReturnObject.createSuccessReturnObject("data", response);
            result.addProperty("erro", erro);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao enviar comprovante de rendimentos", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Stores one employee's statement document for ANOBASE, received as the DOCBASE64 string,
     * through ComprovanteRendimentosHelper. On success the reply is an empty success object.
     */
    public void salvarComprovanteRendimentos(ServiceContext ctx) throws Exception {
        JsonObject response = new JsonObject();
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            BigDecimal anoBase = JsonUtils.getBigDecimal(requestBody, "ANOBASE");
            String docBase64 = JsonUtils.getString(requestBody, "DOCBASE64");
            ComprovanteRendimentosHelper informeHelper = new ComprovanteRendimentosHelper();
            informeHelper.salvarComprovante(codEmp, codFunc, anoBase, docBase64, jdbc);
            response = FolhaReturnObject.createSuccessReturnObject();

        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject("Erro ao salvar comprovante de rendimentos", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(response);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Returns the layout rows of module MODULO under "layouts". The static overload does the
     * database work in its own session.
     */
    public void getLayouts(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            String modulo = JsonUtils.getString(requestBody, "MODULO");
            JsonArray json = getLayouts(modulo);
            result.add("layouts", json);
        }catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os arquivos de leiaute.", e);
        } finally{
            ctx.setJsonResponse(result);
        }
    }

    /**
     *
     * @param modulo módulo dos leiautes
     * @return JsonArray with the TSIFTM rows of the given module
     */
    private static JsonArray getLayouts(String modulo)throws Exception{
        // Opens its own session and connection and releases them in the finally, so it does not
        // depend on any caller's connection. Each row becomes one JSON object built from all of
        // its columns.
        JsonArray result = new JsonArray();
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try{
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TSIFTM WHERE MODULO=:MODULO");
            sql.setNamedParameter("MODULO", modulo);
            rs = sql.executeQuery();
            while(rs.next()){
                result.add(JsonUtils.buildJsonObjectFromResultSet(rs));
            }
        }catch (Exception ex){
            // The exception is rethrown unchanged. The catch only ensures the finally runs before
            // it reaches the endpoint's error handling.
            throw ex;
        }finally{
            DBUtils.closeConnections(rs, sql, jdbc, hnd);
        }
        return result;
    }

}
