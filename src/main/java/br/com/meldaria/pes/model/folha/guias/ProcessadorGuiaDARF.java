/*
 * Builds the data for a DARF payment slip in the payroll module and returns it as JSON for the
 * front end. The constructor turns the request parameters into flags, dates and SQL filters.
 * initialize loads and parameterizes the SQL templates, and criarCampos registers the template's
 * formula texts. processa runs the queries, exposes their rows to the shared
 * FormulaInterpreterFolha as named data providers, evaluates every formula and assembles the JSON.
 * destroy releases queries and sessions, and verificarExistenciaFinanceiro runs its own query
 * using only what the constructor set. The calls depend on the order constructor, initialize,
 * criarCampos, processa, destroy.
 */
package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.ResultSetTypeProvider;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.exceptions.FalhaAoInicializarProcessadorGuiaException;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * A classe <strong>ProcessadorGuiaDARF</strong> se estabelece a transferência dos parâmetros enviados pelo front-end
 * para a parte do processamento que estabelecerá a guia a ser gerada para o empregado.
 */
public class ProcessadorGuiaDARF {
    /**
     * Opened by the constructor and closed only in destroy, so every instance has to reach
     * destroy.
     */
    private JapeSession.SessionHandle hnd;
    /**
     * Shared by every NativeSql built here; its session is opened in the constructor and closed in
     * destroy after all statements are released.
     */
    private JdbcWrapper jdbc;
    /**
     * Each query is paired with the result set of the same suffix below. destroy releases those it
     * lists that are still non-null; queValidaFinan and its result set are closed inside
     * verificarExistenciaFinanceiro instead.
     */
    private NativeSql queVlrIRRF, queCampos, queValidaFinan, queEmpresa, queRegFiscal, queFuncionariosConferencia;
    private ResultSet rsVlrIRRF, rsCampos, rsValidaFinan, rsEmpresa, rsRegFiscal, rsFuncionariosConferencia;
    /**
     * Used only to stamp the console log messages in initialize, processa and destroy.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * definirTipoReceita sets exactly one of the five receipt flags, and it is called only for
     * DARF Coletiva or DARF Individual. carregarEventos and criarVariaveis test these flags in the
     * same fixed order. booIRRF is always the negation of booDarfReceitaBruta.
     */
    private boolean booIRRF, booRegFisDep, booAssalariados, booAutonomos, booPLR, booAlugueisRoyalties, booPIS,
            booDarfColetiva, booDarfReceitaBruta;
    /**
     * eventosIRRF is a parenthesized list from concatenaEventos, such as "(10,20)", which is
     * spliced into IN clauses. tipoFolha holds the quoted list produced by prepararString.
     */
    private String eventosIRRF, tipoFolha, guiaPor;
    /**
     * codFunc is the requested employee only for an individual guide; collective and gross-revenue
     * guides store -1, matching the F.CODFUNC = -1 filter used for them in queCampos.
     */
    private BigDecimal codEmp, codFunc, multa, juros;
    /**
     * dataFim is derived in the constructor as the last day of referencia's month; the queries
     * bind referencia and dataFim as the period bounds.
     */
    private Timestamp referencia, vencimento, dataEntradaSaida, dataNegociacao, dataFim;
    private int tipoReceita;
    /**
     * Filled by criarCampos: each header key with a non-blank formula maps to an object holding
     * that formula's id, read back by montarRegistro.
     */
    private JsonObject info;
    /**
     * Field array exactly as received by criarCampos, blank entries included; its positions are
     * the keys of formulasList.
     */
    private JsonArray campos;

    private ContextoFolha ctxFolha;
    private FormulaInterpreterFolha formulaInterpreterFolha;
    /**
     * Field index in campos mapped to formula id; indexes whose value was blank have no entry and
     * are output as an empty string.
     */
    private Map<Integer, String> formulasList = null;

    /**
     * Tomador expression for queCampos. When :CODPARC is -1 it yields 0. Otherwise it takes the
     * employee's TFPTOM row with the latest DTINICIO on or before :DATFIM whose DTFIM is null or
     * not before :REFERENCIA, and yields 0 when there is none. prepararQuery binds CODPARC to 0,
     * so the lookup branch is the one evaluated.
     */
    private String strTomador = "CASE WHEN :CODPARC = -1 THEN 0 ELSE nullvalue((SELECT T.CODPARC FROM TFPTOM T WHERE T.CODEMP = F.CODEMP AND T.CODFUNC = F.CODFUNC AND T.DTINICIO = (SELECT MAX(T1.DTINICIO) FROM TFPTOM T1 "
            + "     WHERE T1.CODEMP = T.CODEMP "
            + "     AND T1.CODFUNC = T.CODFUNC "
            + "     AND T1.DTINICIO <= :DATFIM "
            + "     AND (T1.DTFIM IS NULL OR T1.DTFIM >= :REFERENCIA))),0) END";

    /**
     * Filled by criarVariaveis and registered as the Variaveis data provider before any formula is
     * evaluated.
     */
    private final HashMapComplexTypeProvider variaveis = new HashMapComplexTypeProvider();

    /**
     * Opens a JapeSession and a JDBC session that stay open until destroy, then derives every
     * filter from params and tipo. For DARF Coletiva and DARF Individual the receipt type is
     * parsed and an unknown code throws PES_E01408. Any other tipo leaves every receipt flag
     * false.
     */
    public ProcessadorGuiaDARF(GuiaParams params, String tipo) throws Exception {
        this.hnd = JapeSession.open();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        this.jdbc = dwfFacade.getJdbcWrapper();
        // The session must be open here because initialize, processa and
        // verificarExistenciaFinanceiro all execute queries through this wrapper.
        this.jdbc.openSession();

        // A referência caso seja DARF Receita bruta será o periodo de apuração da guia
        this.booDarfReceitaBruta = "DARF Receita bruta".equals(tipo);
        // Every query later binds this value as REFERENCIA or DATINI, so it also fixes the month
        // used for dataFim.
        this.referencia = booDarfReceitaBruta ? params.dataPeriodoApuracao : params.dataFatoGerador;
        this.vencimento = params.dataVencimento;
        this.dataNegociacao = params.dataNegociacao;
        this.dataEntradaSaida = params.dataEntradaSaida;
        this.info = new JsonObject();
        // A gross-revenue guide skips the IRRF queries: queVlrIRRF and queFuncionariosConferencia
        // stay null, setProviderIRRF returns early and getFuncionariosConferencia yields null.
        this.booIRRF = !booDarfReceitaBruta;
        this.eventosIRRF = "";
        this.booDarfColetiva = "DARF Coletiva".equals(tipo);
        this.guiaPor = params.guiaPor;
        this.codEmp = params.codEmpDARF;
        // Only an individual guide keeps the requested employee; the -1 used otherwise also keeps
        // the FUNCIONARIO placeholders out of the queries.
        this.codFunc = (!booDarfColetiva && !booDarfReceitaBruta) ? params.codFuncDARF : new BigDecimal(-1);
        this.multa = params.multa;
        this.juros = params.juros;
        // A nonzero FPREGFISCAL makes queCampos join the fiscal register through DEP.CODREGFIS
        // instead of EMP.CODREGFIS.
        this.booRegFisDep = ((Integer) FolhaUtils.getParameterSpecificFieldByKey("FPREGFISCAL",
                FolhaUtils.ParameterField.INTEIRO)).intValue() != 0;
        this.booAssalariados = false;
        this.booAutonomos = false;
        this.booPLR = false;
        this.booAlugueisRoyalties = false;
        this.booPIS = false;

        this.tipoFolha = params.tipoFolhaDARF;
        // Coletiva and Individual quote tipoFolha as given, so "F,1" becomes "'F','1'". Other
        // types quote it only when present, and first expand the single value "F" to "F,1,2", so
        // it ends as "'F','1','2'".
        if ("DARF Coletiva".equals(tipo) || "DARF Individual".equals(tipo)) {
            definirTipoReceita(params.tipoReceitaDARF);
            tipoFolha = prepararString(tipoFolha);
        } else if (tipoFolha != null) {
            if ("F".equals(tipoFolha)) {
                this.tipoFolha = "F,1,2";
            }
            tipoFolha = prepararString(tipoFolha);
        }

        // Inicializa
        this.ctxFolha = new ContextoFolha();
        // The context is made current before the interpreter is taken from it, and
        // BibliotecaFolha's static methods then become callable from formulas.
        this.ctxFolha.makeCurrent();
        this.formulasList = new HashMap<>();
        this.formulaInterpreterFolha = ctxFolha.getFormulaInterpreterFolha(false);
        this.formulaInterpreterFolha.addStaticMethods(BibliotecaFolha.class);
        // The last day, month and year of referencia are joined with slashes and parsed back,
        // giving the month's final day. A referencia in a 30-day month, for example, yields day 30
        // of that month.
        this.dataFim = TimeUtils.buildTimestamp(
                (TimeUtils.getLastDayOfMonth(this.referencia) + "/" + TimeUtils.getMonth(this.referencia) + "/"
                        + TimeUtils.getYear(this.referencia)));

    }

    /**
     * Este método é responsável pela organização e pelo envio de registros. Tudo irá lidar com os métodos abaixo,
     * responsáveis por montar o JSON que será enviado pelo processador.
     * 
     * @return JsonObject
     * @throws Exception Trata todas as exceções
     */
    public JsonObject processa() throws Exception {
        // Starts empty and is replaced by montarRegistro's result. A failure is logged and
        // rethrown, and the finally block logs completion either way.
        JsonObject darf = new JsonObject();
        try {

            System.out.println("[DARF] Processamento iniciado " + sdf.format(TimeUtils.getNow()));

            darf = montarRegistro();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            System.out.println("[DARF] Processamento concluido " + sdf.format(TimeUtils.getNow()));
        }

        return darf;
    }

    /**
     * Prepares every query that processa executes, so it has to run after the constructor and
     * before processa. Any other exception is turned into a
     * FalhaAoInicializarProcessadorGuiaException built from the original message alone.
     */
    public void initialize() throws FalhaAoInicializarProcessadorGuiaException {

        try {

            System.out.println("[DARF] preparando para geração " + sdf.format(TimeUtils.getNow()));

            // Prepara as querys
            prepararQuery();

        } catch (Exception e) {
            throw e instanceof FalhaAoInicializarProcessadorGuiaException ? (FalhaAoInicializarProcessadorGuiaException) e
                    : new FalhaAoInicializarProcessadorGuiaException(e.getMessage());
        }
    }

    /**
     * Desliga as queys, fecha as sessões jdbc e JapeSession.
     * 
     * @throws SQLException
     */
    public void destroy() throws SQLException {
        // Each query and result set is released only while still non-null and then nulled. Those
        // already closed by getFuncionariosConferencia are therefore skipped.
        if (null != queEmpresa) {
            NativeSql.releaseResources(queEmpresa);
            queEmpresa = null;
        }

        if (null != rsEmpresa) {
            rsEmpresa.close();
            rsEmpresa = null;
        }

        if (null != queCampos) {
            NativeSql.releaseResources(queCampos);
            queCampos = null;
        }

        if (null != rsCampos) {
            rsCampos.close();
            rsCampos = null;
        }

        if (null != queVlrIRRF) {
            NativeSql.releaseResources(queVlrIRRF);
            queVlrIRRF = null;
        }

        if (null != rsVlrIRRF) {
            rsVlrIRRF.close();
            rsVlrIRRF = null;
        }

        if (null != queRegFiscal) {
            NativeSql.releaseResources(queRegFiscal);
            queRegFiscal = null;
        }

        if (null != rsRegFiscal) {
            rsRegFiscal.close();
            rsRegFiscal = null;
        }

        if (null != queFuncionariosConferencia) {
            NativeSql.releaseResources(queFuncionariosConferencia);
            queFuncionariosConferencia = null;
        }

        if (null != rsFuncionariosConferencia) {
            rsFuncionariosConferencia.close();
            rsFuncionariosConferencia = null;
        }

        // The sessions close last, after every statement that used jdbc has been released.
        JdbcWrapper.closeSession(jdbc);

        JapeSession.close(hnd);

        System.out.println("[DARF] geração finalizada! " + sdf.format(TimeUtils.getNow()));
    }

    /**
     * Ao receber os parâmetros corretos, o ambiente ainda lida com a organização de seus registros. É aqui que os dados
     * importantes para o processamento da guia sejam preparados para serem utilizados pelo processador.
     * 
     * @throws Exception
     */
    private void prepararQuery() throws Exception {
        // Employee filter for queCampos in an individual guide; its :CODFUNC is bound further down
        // only in that case.
        String strFuncionarios = " F.CODFUNC = :CODFUNC";
        BigDecimal codRegFis = null;
        try {

            // Empresa
            queEmpresa = getNativeSql("queEmpresa");
            queEmpresa.setNamedParameter("REFERENCIA", this.referencia);
            queEmpresa.setNamedParameter("CODEMPLOTACAO", this.codEmp);

            // Must run before the IRRF check below, since it fills eventosIRRF from the receipt
            // flag. With no flag set, eventosIRRF keeps its empty initial value.
            carregarEventos();

            // Código do registro fiscal
            codRegFis = getCodRegFis();

            // IRRF
            if (this.booIRRF) {
                // An empty event list stops initialization with PES_E01403. This happens for a
                // tipo other than Coletiva or Individual, and also when every getListEventos call
                // returns an empty list.
                if ("".equals(eventosIRRF)) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01403",
                            new Exception("Não existe evento de IRRF configurado"));
                }

                // Query para definir o valor do IRRF
                queVlrIRRF = getNativeSql("queVlrIRRF");
                // The filters are spliced in as text. For example, eventosIRRF "(10,20)" and
                // tipoFolha "'F','1','2'" give AND FOL.CODEVENTO IN (10,20) and AND FOL.TIPFOLHA
                // IN ('F','1','2').
                queVlrIRRF.replaceSQLComment("FILTRO_CODEVENTO", " AND FOL.CODEVENTO IN " + eventosIRRF);
                queVlrIRRF.replaceSQLComment("FILTRO_TIPFOLHA", " AND FOL.TIPFOLHA IN (" + this.tipoFolha + ")");

                // Query para a consulta utilizada quando a formula for chamada para exibição da tela de conferência
                queFuncionariosConferencia = getNativeSql("queFuncionariosConferencia");
                queFuncionariosConferencia.replaceSQLComment("FILTRO_CODEVENTO",
                        " AND FOL.CODEVENTO IN " + eventosIRRF);
                queFuncionariosConferencia.replaceSQLComment("FILTRO_TIPFOLHA",
                        " AND FOL.TIPFOLHA IN (" + this.tipoFolha + ")");

                // Both queries receive identical placeholders so they are filtered the same way:
                // NOT for every receipt type except autonomous, and nothing for autonomous.
                if (this.booAutonomos) {
                    queVlrIRRF.replaceSQLComment("CONDICAO", "");
                    queFuncionariosConferencia.replaceSQLComment("CONDICAO", "");

                } else {
                    queVlrIRRF.replaceSQLComment("CONDICAO", "NOT");
                    queFuncionariosConferencia.replaceSQLComment("CONDICAO", "NOT");

                }

                // booDarfReceitaBruta is always false inside this block because booIRRF is its
                // negation, so the else branch below serves only DARF Coletiva.
                if (!booDarfColetiva && !booDarfReceitaBruta) {
                    // Apenas o funcionário individual da empresa informada
                    queVlrIRRF.replaceSQLComment("FUNCIONARIO", " AND BAS.CODFUNC = " + this.codFunc + " ");
                    queVlrIRRF.replaceSQLComment("INDIVIDUAL", " BAS.CODEMP = :CODEMP ");

                    queFuncionariosConferencia.replaceSQLComment("FUNCIONARIO", " AND BAS.CODFUNC = " + this.codFunc + " ");
                    queFuncionariosConferencia.replaceSQLComment("INDIVIDUAL", " BAS.CODEMP = :CODEMP ");
                } else {
                    if (booDarfColetiva) {
                        if ("M".equals(this.guiaPor)) {
                            // + registros da matriz
                            queVlrIRRF.replaceSQLComment("COLETIVA",
                                    "  (BAS.CODEMP IN (SELECT EMP.CODEMP FROM TSIEMP EMP WHERE EMP.CODEMPMATRIZ = :CODEMP OR CODEMP = :CODEMP)) ");
                            queFuncionariosConferencia.replaceSQLComment("COLETIVA",
                                    "  (BAS.CODEMP IN (SELECT EMP.CODEMP FROM TSIEMP EMP WHERE EMP.CODEMPMATRIZ = :CODEMP OR CODEMP = :CODEMP)) ");

                        } else if ("D".equals(this.guiaPor)) {
                            // + registros da filial que estiver selecionado
                            queVlrIRRF.replaceSQLComment("COLETIVA", "  BAS.CODEMP = :CODEMP ");
                            queFuncionariosConferencia.replaceSQLComment("COLETIVA", "  BAS.CODEMP = :CODEMP ");

                        } else {
                            // + registros da empresa origem, atual + registros da matriz (se aplicável)
                            queVlrIRRF.replaceSQLComment("COLETIVA",
                                    "  (BAS.CODEMP = :CODEMP OR BAS.CODEMP IN (SELECT EMP.CODEMP FROM TSIEMP EMP WHERE EMP.CODEMPMATRIZ = :CODEMP)) ");
                            queFuncionariosConferencia.replaceSQLComment("COLETIVA",
                                    "  (BAS.CODEMP = :CODEMP OR BAS.CODEMP IN (SELECT EMP.CODEMP FROM TSIEMP EMP WHERE EMP.CODEMPMATRIZ = :CODEMP)) ");

                        }
                        // Não traz registros se NUFIN já vinculado
                        queVlrIRRF.replaceSQLComment("FILTRO_NUFIN", "AND BAS.NUFINIRRF IS NULL");
                        queFuncionariosConferencia.replaceSQLComment("FILTRO_NUFIN", "AND BAS.NUFINIRRF IS NULL");
                    }
                }
                // DATINI is referencia and DATFIM its month's last day, so both queries cover
                // referencia through month end for the company in CODEMP.
                queVlrIRRF.setNamedParameter("DATINI", this.referencia);
                queVlrIRRF.setNamedParameter("DATFIM", this.dataFim);
                queVlrIRRF.setNamedParameter("CODEMP", this.codEmp);

                queFuncionariosConferencia.setNamedParameter("DATINI", this.referencia);
                queFuncionariosConferencia.setNamedParameter("DATFIM", this.dataFim);
                queFuncionariosConferencia.setNamedParameter("CODEMP", this.codEmp);

            }

            // Query de consulta aos campos substituíveis do template
            queCampos = getNativeSql("queCampos");

            // Collective and gross-revenue guides filter on F.CODFUNC = -1, matching the codFunc
            // the constructor set, and bind no :CODFUNC.
            if (!booDarfColetiva && !booDarfReceitaBruta) {
                queCampos.replaceSQLComment("FILTRO_EMPRESA_FUNCIONARIO", " AND " + strFuncionarios);
            } else {
                queCampos.replaceSQLComment("FILTRO_EMPRESA_FUNCIONARIO", " AND F.CODFUNC = -1");
            }

            if (booRegFisDep) {
                queCampos.replaceSQLComment("FILTRO_REGFIS", " AND DEP.CODREGFIS = FIS.CODREGFIS");
            } else {
                queCampos.replaceSQLComment("FILTRO_REGFIS", " AND EMP.CODREGFIS = FIS.CODREGFIS");
            }

            // removeSQLComment receives the tag of the active dialect, ORACLE or SQL, and
            // strTomador fills that dialect's TOMADOR placeholder.
            if (jdbc.isOracle()) {
                queCampos.removeSQLComment("ORACLE");
                queCampos.replaceSQLComment("TOMADOR_ORACLE", this.strTomador);
            } else {
                queCampos.removeSQLComment("SQL");
                queCampos.replaceSQLComment("TOMADOR_SQL", this.strTomador);
            }

            queCampos.setNamedParameter("REFERENCIA", this.referencia);
            queCampos.setNamedParameter("DATFIM", this.dataFim);
            // A value of 0 rather than -1 makes strTomador run its TFPTOM lookup.
            queCampos.setNamedParameter("CODPARC", BigDecimal.ZERO);
            if (!booDarfColetiva && !booDarfReceitaBruta) {
                queCampos.setNamedParameter("CODFUNC", this.codFunc);
            }

            // Query do registro fiscal
            queRegFiscal = getNativeSql("queRegFiscal");

            // Only gross-revenue guides vary this query by guiaPor; a guiaPor other than M or D
            // there leaves both placeholders untouched.
            if (booDarfReceitaBruta) {
                // DARF Receita bruta
                if ("M".equals(this.guiaPor)) {
                    // Soma da receita bruta de todas as filiais associadas a matriz origem
                    String selectReceitaBruta = " (SELECT SUM(nullvalue(HFI.VLRINSSRECBRUTA, FIS.VLRINSSRECBRUTA)) FROM TFPFIS FIS LEFT JOIN TFPHFI HFI ON HFI.CODREGFIS = FIS.CODREGFIS AND HFI.REFERENCIA = :REFERENCIA ";
                    selectReceitaBruta += " WHERE FIS.CODREGFIS IN (SELECT EMP2.CODREGFIS FROM TFPEMP EMP2 INNER JOIN TSIEMP EMP1 ON EMP1.CODEMP=EMP2.CODEMP WHERE EMP1.CODEMPMATRIZ=(SELECT CODEMPMATRIZ FROM TSIEMP WHERE CODEMP=:CODEMP))) AS VLRINSSRECBRUTA, ";
                    queRegFiscal.replaceSQLComment("SELECT RECEITA BRUTA", selectReceitaBruta);

                    String whereReceitaBruta = " FIS.CODREGFIS IN (SELECT EMP2.CODREGFIS FROM TFPEMP EMP2, TSIEMP EMP1 WHERE EMP1.CODEMP=EMP2.CODEMP AND EMP1.CODEMPMATRIZ=(SELECT CODEMPMATRIZ FROM TSIEMP WHERE CODEMP=:CODEMP)) AND ";
                    queRegFiscal.replaceSQLComment("WHERE RECEITA BRUTA", whereReceitaBruta);

                    // Only the M branch binds CODEMP; every branch binds REFERENCIA and CODREGFIS
                    // below.
                    queRegFiscal.setNamedParameter("CODEMP", this.codEmp);

                } else if ("D".equals(this.guiaPor)) {
                    // Pega apenas o da filial associada aquela DARF
                    queRegFiscal.replaceSQLComment("SELECT RECEITA BRUTA",
                            " nullvalue(HFI.VLRINSSRECBRUTA, FIS.VLRINSSRECBRUTA) AS VLRINSSRECBRUTA, ");
                    queRegFiscal.replaceSQLComment("WHERE RECEITA BRUTA", " FIS.CODREGFIS = :CODREGFIS AND ");
                }
            } else {
                // DARF Coletiva e Individual
                queRegFiscal.replaceSQLComment("SELECT RECEITA BRUTA",
                        " nullvalue(HFI.VLRINSSRECBRUTA, FIS.VLRINSSRECBRUTA) AS VLRINSSRECBRUTA, ");
                queRegFiscal.replaceSQLComment("WHERE RECEITA BRUTA", " FIS.CODREGFIS = :CODREGFIS AND ");
            }

            queRegFiscal.setNamedParameter("REFERENCIA", this.referencia);
            // codRegFis comes from getCodRegFis and is null when the company's CODREGFIS column is
            // null.
            queRegFiscal.setNamedParameter("CODREGFIS", codRegFis);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Este método, a partir da importação de formúlas ao registro, como nome do trabalhador, número de telefone,
     * endereço e outros dados, executa a importação destes dados para que sejam processados para a criação do template.
     * 
     * @param fields
     * @param info
     */
    public void criarCampos(JsonArray fields, JsonObject info) {
        // A new manager per call; it becomes the interpreter's formula provider at the end, and
        // formulas are later evaluated by the ids it returns.
        GPSFormulaManager manager = new GPSFormulaManager();

        // Each of the seven header keys with non-blank formula text is registered, and this.info
        // maps the key to {"id": formulaId}. Blank or missing keys are left out, so montarRegistro
        // emits nothing for them. The parameter shadows the field, hence this.info.
        if (info != null) {
            String s = JsonUtils.getString(info, "nomeFunc");
            if (s != null && !"".equals(s.trim())) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", manager.addFormula(s));
                this.info.add("nomeFunc", obj);
            }

            s = JsonUtils.getString(info, "telefone");
            if (s != null && !"".equals(s.trim())) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", manager.addFormula(s));
                this.info.add("telefone", obj);
            }

            s = JsonUtils.getString(info, "razaoSocial");
            if (s != null && !"".equals(s.trim())) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", manager.addFormula(s));
                this.info.add("razaoSocial", obj);
            }

            s = JsonUtils.getString(info, "endereco");
            if (s != null && !"".equals(s.trim())) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", manager.addFormula(s));
                this.info.add("endereco", obj);
            }

            s = JsonUtils.getString(info, "numero");
            if (s != null && !"".equals(s.trim())) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", manager.addFormula(s));
                this.info.add("numero", obj);
            }

            s = JsonUtils.getString(info, "bairro");
            if (s != null && !"".equals(s.trim())) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", manager.addFormula(s));
                this.info.add("bairro", obj);
            }

            s = JsonUtils.getString(info, "cidade");
            if (s != null && !"".equals(s.trim())) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", manager.addFormula(s));
                this.info.add("cidade", obj);
            }

        }

        // formulasList is keyed by array position. For example, a blank value at index 1 and a
        // formula at index 2 store only key 2, and montarRegistro outputs an empty value for index
        // 1.
        if (fields != null) {
            for (int i = 0; i < fields.size(); i++) {
                JsonObject field = fields.get(i).getAsJsonObject();
                String value = JsonUtils.getString(field, "value");

                if (value != null && !"".equals(value.trim())) {
                    String formId = manager.addFormula(value);
                    formulasList.put(i, formId);
                }
            }
        }

        // Every field is kept, blank ones included, so the output has one calculados entry per
        // input field.
        this.campos = fields;

        formulaInterpreterFolha.setFormulaProvider(manager);
    }

    /**
     * Builds the result JSON with the keys info, calculados, funcionariosConferencia and eventos.
     * Data providers are registered first because every formula below reads from them. The order
     * is Variaveis, Empresa, then Campos for an individual guide or queRegFiscal otherwise, then
     * queVlrIRRF when it was prepared.
     */
    private JsonObject montarRegistro() throws Exception {
        JsonObject json = new JsonObject();
        JsonArray camposCalculados = new JsonArray();
        JsonObject infoGerais = new JsonObject();

        this.criarVariaveis();
        setProviderVariaveis();

        setProviderEmpresa();
        if (!this.booDarfColetiva && !this.booDarfReceitaBruta) {
            setProviderCampos();
        } else {
            setProviderRegistroFiscal();
        }
        setProviderIRRF();

        // Campos do nome do trabalhador, e/ou de telefone etc.
        try {
            // Each header key repeats the same steps: evaluate the stored formula id, use an empty
            // string for a missing id or a null result, and output the id with the value as text.
            if (info.has("nomeFunc")) {
                JsonObject obj = info.getAsJsonObject("nomeFunc");
                Object result = null;
                if (obj != null && obj.has("id")) {
                    String s = JsonUtils.getString(obj, "id");
                    if (s != null && !"".equals(s)) {
                        result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(s);
                    }
                }

                if (result == null) {
                    result = "";
                }

                JsonObject o = new JsonObject();
                o.addProperty("id", JsonUtils.getString(obj, "id"));
                o.addProperty("value", result.toString());
                infoGerais.add("nomeFunc", o);
            }

            if (info.has("telefone")) {
                JsonObject obj = info.getAsJsonObject("telefone");
                Object result = null;
                if (obj != null && obj.has("id")) {
                    String s = JsonUtils.getString(obj, "id");
                    if (s != null && !"".equals(s)) {
                        result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(s);
                    }
                }

                if (result == null) {
                    result = "";
                }

                JsonObject o = new JsonObject();
                o.addProperty("id", JsonUtils.getString(obj, "id"));
                o.addProperty("value", result.toString());
                infoGerais.add("telefone", o);
            }

            if (info.has("razaoSocial")) {
                JsonObject obj = info.getAsJsonObject("razaoSocial");
                Object result = null;
                if (obj != null && obj.has("id")) {
                    String s = JsonUtils.getString(obj, "id");
                    if (s != null && !"".equals(s)) {
                        result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(s);
                    }
                }

                if (result == null) {
                    result = "";
                }

                JsonObject o = new JsonObject();
                o.addProperty("id", JsonUtils.getString(obj, "id"));
                o.addProperty("value", result.toString());
                infoGerais.add("razaoSocial", o);
            }

            if (info.has("endereco")) {
                JsonObject obj = info.getAsJsonObject("endereco");
                Object result = null;
                if (obj != null && obj.has("id")) {
                    String s = JsonUtils.getString(obj, "id");
                    if (s != null && !"".equals(s)) {
                        result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(s);
                    }
                }

                if (result == null) {
                    result = "";
                }

                JsonObject o = new JsonObject();
                o.addProperty("id", JsonUtils.getString(obj, "id"));
                o.addProperty("value", result.toString());
                infoGerais.add("endereco", o);
            }

            if (info.has("numero")) {
                JsonObject obj = info.getAsJsonObject("numero");
                Object result = null;
                if (obj != null && obj.has("id")) {
                    String s = JsonUtils.getString(obj, "id");
                    if (s != null && !"".equals(s)) {
                        result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(s);
                    }
                }

                if (result == null) {
                    result = "";
                }

                JsonObject o = new JsonObject();
                o.addProperty("id", JsonUtils.getString(obj, "id"));
                o.addProperty("value", result.toString());
                infoGerais.add("numero", o);
            }

            if (info.has("bairro")) {
                JsonObject obj = info.getAsJsonObject("bairro");
                Object result = null;
                if (obj != null && obj.has("id")) {
                    String s = JsonUtils.getString(obj, "id");
                    if (s != null && !"".equals(s)) {
                        result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(s);
                    }
                }

                if (result == null) {
                    result = "";
                }

                JsonObject o = new JsonObject();
                o.addProperty("id", JsonUtils.getString(obj, "id"));
                o.addProperty("value", result.toString());
                infoGerais.add("bairro", o);
            }

            if (info.has("cidade")) {
                JsonObject obj = info.getAsJsonObject("cidade");
                Object result = null;
                if (obj != null && obj.has("id")) {
                    String s = JsonUtils.getString(obj, "id");
                    if (s != null && !"".equals(s)) {
                        result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(s);
                    }
                }

                if (result == null) {
                    result = "";
                }

                JsonObject o = new JsonObject();
                o.addProperty("id", JsonUtils.getString(obj, "id"));
                o.addProperty("value", result.toString());
                infoGerais.add("cidade", o);
            }

        } catch (Exception e) {
            // A failing header formula is only logged. Keys evaluated before it stay in
            // infoGerais, which the finally block still adds to json, and the remaining keys are
            // skipped.
            e.printStackTrace();

        } finally {
            json.add("info", infoGerais);
        }

        // Outros campos
        try {
            // Unlike the header block, a failure here propagates out of processa.
            if (campos != null) {
                for (int i = 0; i < campos.size(); i++) {
                    JsonObject field = campos.get(i).getAsJsonObject();
                    Object result = null;
                    if (formulasList.containsKey(i)) {
                        result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(formulasList.get(i));
                    }

                    if (result == null) {
                        result = "";
                    }

                    JsonObject val = new JsonObject();
                    String Label = JsonUtils.getString(field, "label");
                    val.addProperty("label", Label);
                    val.addProperty("value", result.toString());
                    // campo is the label's first two characters, so label "05 Valor" gives "05". A
                    // label shorter than two characters makes substring throw.
                    val.addProperty("campo", Label.substring(0, 2));
                    camposCalculados.add(val);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            json.add("calculados", camposCalculados);
        }

        // Null for a gross-revenue guide, and Gson stores it as a JSON null.
        JsonArray funcionariosConferencia = getFuncionariosConferencia();
        json.add("funcionariosConferencia", funcionariosConferencia);

        // Removes the parentheses added by concatenaEventos, so "(10,20)" becomes "10,20". The
        // field itself is changed, not a copy.
        eventosIRRF = eventosIRRF.replace("(", "");
        eventosIRRF = eventosIRRF.replace(")", "");
        json.addProperty("eventos", eventosIRRF);

        return json;
    }

    /**
     * Define valores reservados para o provider de variáveis
     * 
     * @throws Exception
     */
    private void criarVariaveis() throws Exception {
        // Values that formulas read through the Variaveis provider. Vencimento goes in already
        // formatted by TimeUtils, while Referencia stays a Timestamp.
        variaveis.addProperty("Referencia", this.referencia);
        variaveis.addProperty("Autonomos", this.booAutonomos ? "S" : "N");
        variaveis.addProperty("Vencimento", TimeUtils.formataDDMMYYYY(this.vencimento));
        variaveis.addProperty("Multa", this.multa);
        variaveis.addProperty("Juros", this.juros);

        // The first true flag in this order picks the fixed code. definirTipoReceita sets exactly
        // one flag, so at most one branch applies, and a gross-revenue guide gets no
        // CodigoReceita.
        if (this.booAssalariados) {
            variaveis.addProperty("CodigoReceita", "0561");
        } else if (this.booAutonomos) {
            variaveis.addProperty("CodigoReceita", "0588");
        } else if (this.booAlugueisRoyalties) {
            variaveis.addProperty("CodigoReceita", "3208");
        } else if (this.booPIS) {
            variaveis.addProperty("CodigoReceita", "8301");
        } else if (this.booPLR) {
            variaveis.addProperty("CodigoReceita", "3562");
        }

    }

    /**
     * Invoca o provedor de variáveis
     * 
     * @throws Exception
     */
    private void setProviderVariaveis() throws Exception {
        try {
            // Formulas address these values through the domain name Variaveis.
            this.formulaInterpreterFolha.addDataProvider("Variaveis", variaveis, false);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Prepara o provider de empresa utilizado nas fórmulas
     * 
     * @throws Exception
     */
    private void setProviderEmpresa() throws Exception {
        try {
            // The cursor is moved to the first row before the provider wraps the result set; an
            // empty result stops with PES_E01404.
            this.rsEmpresa = this.queEmpresa.executeQuery();
            if (!this.rsEmpresa.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01404",
                        new Exception("Falha ao buscar dados das Empresas"));
            }
            addDataProviderAsResultSetTypeProvider(this.rsEmpresa, "Empresa");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Prepara o provider de campos utilizados nas fórmulas
     * 
     * @throws Exception
     */
    private void setProviderCampos() throws Exception {
        try {
            // Runs only for an individual guide; an empty result stops with PES_E01405.
            this.rsCampos = this.queCampos.executeQuery();
            if (!this.rsCampos.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01405",
                        new Exception("Falha ao buscar dados dos campos"));
            }
            addDataProviderAsResultSetTypeProvider(this.rsCampos, "Campos");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Prepara o provider de IRRF utilizados nas fórmulas
     * 
     * @throws Exception
     */
    private void setProviderIRRF() throws Exception {
        // Null for DARF Receita bruta, so no IRRF provider is registered for it.
        if (this.queVlrIRRF == null) {
            return;
        }
        try {
            this.rsVlrIRRF = this.queVlrIRRF.executeQuery();
            if (!this.rsVlrIRRF.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01406",
                        new Exception("Falha ao buscar os dados de IRRF"));
            }
            // Formulas reach this row under the domain queVlrIRRF; an empty result stops with
            // PES_E01406.
            addDataProviderAsResultSetTypeProvider(this.rsVlrIRRF, "queVlrIRRF");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Prepara o provider do registro fiscal utilizado nas fórmulas.
     * 
     * @throws Exception
     */
    private void setProviderRegistroFiscal() throws Exception {
        try {
            // Runs for collective and gross-revenue guides. For guiaPor M in a gross-revenue
            // guide, the row carries the summed VLRINSSRECBRUTA.
            this.rsRegFiscal = this.queRegFiscal.executeQuery();
            if (!this.rsRegFiscal.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01407",
                        new Exception("Falha ao encontrar dados de Registro Fiscal"));
            }
            addDataProviderAsResultSetTypeProvider(this.rsRegFiscal, "queRegFiscal");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Invoca o provedor de dados para uso em fórmulas.
     * 
     * @param resultSet
     * @param domain Define o domínio da fórmula.
     */
    private void addDataProviderAsResultSetTypeProvider(ResultSet resultSet, String domain) {
        // Wraps a result set the caller has already positioned on its first row. Result sets
        // registered this way are closed only in destroy, after processa has evaluated the
        // formulas.
        ResultSetTypeProvider rstp = new ResultSetTypeProvider(resultSet);
        this.formulaInterpreterFolha.addDataProvider(domain, rstp, false);
    }

    /**
     * Este dados dos funcionários é obtido através de uma consulta avulsa, que serve para a exibição das informações do
     * trabalhador a qual se refere a guia no plugin de conferência.
     * 
     * @return JsonArray Realiza o retorno dos funcionários que estão administrados pela empresa geradora da guia
     * @throws Exception
     */
    private JsonArray getFuncionariosConferencia() throws Exception {
        // Null when the IRRF queries were never prepared, as for DARF Receita bruta.
        if (queFuncionariosConferencia == null) {
            return null;
        }
        JsonArray funcionarios = new JsonArray();
        try {

            // Each row becomes one object. REFERENCIA is formatted by TimeUtils, while the code
            // and value columns stay numeric.
            rsFuncionariosConferencia = queFuncionariosConferencia.executeQuery();

            while (rsFuncionariosConferencia.next()) {
                JsonObject funcionario = new JsonObject();

                funcionario.addProperty("CODEMP", rsFuncionariosConferencia.getBigDecimal("CODEMP"));
                funcionario.addProperty("CODFUNC", rsFuncionariosConferencia.getBigDecimal("CODFUNC"));
                funcionario.addProperty("NOMEFUNC", rsFuncionariosConferencia.getString("NOMEFUNC"));
                funcionario.addProperty("TIPFOLHA", rsFuncionariosConferencia.getString("TIPFOLHA"));
                funcionario.addProperty("REFERENCIA",
                        TimeUtils.formataDDMMYYYY(rsFuncionariosConferencia.getTimestamp("REFERENCIA")));
                funcionario.addProperty("VALOR_IRRF", rsFuncionariosConferencia.getBigDecimal("VALOR_IRRF"));
                funcionario.addProperty("CODCENCUS", rsFuncionariosConferencia.getBigDecimal("CODCENCUS"));
                funcionario.addProperty("CODPARC", rsFuncionariosConferencia.getBigDecimal("CODPARC"));
                funcionarios.add(funcionario);

            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Released right after use and the field nulled, so destroy skips it and a later call
            // returns null.
            if (queFuncionariosConferencia != null) {
                NativeSql.releaseResources(queFuncionariosConferencia);
                queFuncionariosConferencia = null;
            }
            if (rsFuncionariosConferencia != null) {
                rsFuncionariosConferencia.close();
                rsFuncionariosConferencia = null;
            }
        }
        return funcionarios;
    }

    /**
     * Verifica se o primeiro registro encontrado possui NUFIN de IRRF gerado.
     * 
     * @return boolean Retorna verdadeiro se o registro encontrado possuir algum NUFIN.
     * @throws Exception
     */
    public boolean verificarExistenciaFinanceiro() throws Exception {
        boolean existeFinanceiro = false;
        try {
            queValidaFinan = getNativeSql("queValidaFinan");
            queValidaFinan.setNamedParameter("CODEMP", this.codEmp);
            // Only an individual guide adds the employee filter; the others bind the company
            // alone.
            if (!booDarfColetiva && !booDarfReceitaBruta) {
                queValidaFinan.replaceSQLComment("FUNCIONARIO", "AND CODFUNC = " + this.codFunc);

            }
            queValidaFinan.setNamedParameter("REFERENCIA", this.referencia);
            // tipoFolha is already quoted, such as "'F','1','2'". It is spliced into the IN list
            // and also bound as TIPFOLHA.
            queValidaFinan.replaceSQLComment("FOLHAS", "AND TIPFOLHA IN (" + this.tipoFolha + ")");
            queValidaFinan.setNamedParameter("TIPFOLHA", this.tipoFolha);

            rsValidaFinan = queValidaFinan.executeQuery();
            // Only the first row is examined. No row, or a first row with a null NUFINIRRF,
            // returns false.
            if (rsValidaFinan.next()) {
                if (rsValidaFinan.getBigDecimal("NUFINIRRF") != null) {
                    existeFinanceiro = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // DBUtils closes the result set and query whether or not the query failed.
            DBUtils.closeConnections(rsValidaFinan, queValidaFinan);
        }
        return existeFinanceiro;
    }

    /**
     * Define os tipos de eventos
     * 
     * @throws Exception
     */
    private void carregarEventos() throws Exception {
        try {
            // The flags are tested in a fixed order and exactly one is set for Coletiva and
            // Individual, so one branch runs. Each number is passed to
            // ProcessadorGuiaGPS.getListEventos, and the returned lists are merged by
            // concatenaEventos.
            if (booAutonomos) {
                String eventosIdent110 = ProcessadorGuiaGPS.getListEventos(jdbc, 110);
                String eventosIdent112 = ProcessadorGuiaGPS.getListEventos(jdbc, 112);
                this.eventosIRRF = concatenaEventos(eventosIdent110, eventosIdent112);
            } else if (booAssalariados) {
                String eventosIdent103 = ProcessadorGuiaGPS.getListEventos(jdbc, 103);
                String eventosIdent106 = ProcessadorGuiaGPS.getListEventos(jdbc, 106);
                String eventosIdent108 = ProcessadorGuiaGPS.getListEventos(jdbc, 108);
                this.eventosIRRF = concatenaEventos(eventosIdent103, eventosIdent106, eventosIdent108);
            } else if (booAlugueisRoyalties) {
                String eventosIdent163 = ProcessadorGuiaGPS.getListEventos(jdbc, 163);
                this.eventosIRRF = concatenaEventos(eventosIdent163);
            } else if (booPIS) {
                String eventosIdent114 = ProcessadorGuiaGPS.getListEventos(jdbc, 114);
                this.eventosIRRF = concatenaEventos(eventosIdent114);
            } else if (booPLR) {
                String eventosIdent130 = ProcessadorGuiaGPS.getListEventos(jdbc, 130);
                this.eventosIRRF = concatenaEventos(eventosIdent130);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Realiza um agrupamento de eventos de uma guia a partir do tipo de receita.
     * 
     * @param eventos
     * @return String
     */
    private String concatenaEventos(String... eventos) {
        // Null or empty inputs are skipped, so ("1,2", "", "5") gives "(1,2,5)". If every input is
        // empty the result is "" rather than "()", which prepararQuery reports as no IRRF event
        // configured.
        StringBuilder finalList = new StringBuilder("");

        for (String evt : eventos) {
            if (evt != null && !evt.isEmpty()) {
                if (!"".equals(finalList.toString())) {
                    finalList.append(",");
                }

                finalList.append(evt);
            }
        }

        if ("".equals(finalList.toString())) {
            return "";
        } else {
            return "(" + finalList.toString() + ")";
        }

    }

    /**
     * Atribui o valor daquela consulta de NativeSql
     * 
     * @param file
     * @return NativeSql Recebe a consulta NativeSql preparada.
     * @throws Exception
     */
    private NativeSql getNativeSql(String file) throws Exception {
        try {
            // The path is sql/guias/darf/ plus file plus .sql, so "queCampos" reads
            // sql/guias/darf/queCampos.sql; BibliotecaFolha.class is passed alongside it.
            return new NativeSql(this.jdbc, BibliotecaFolha.class, "sql/guias/darf/" + file + ".sql");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Método criado para formatar as strings que serão utilizadas quando diversos tipos de folha estão sendo listados na
     * seleção.
     * 
     * @param str
     * @return String
     * @throws Exception
     */
    private String prepararString(String str) throws Exception {
        int index = -1;
        String strFormatada = "";
        try {
            // An empty string is returned unchanged.
            if ("".equals(str)) {
                return str;
            }

            // Existing quotes are removed first, so "'F','1'" and "F,1" both give "'F','1'", and a
            // single value "A" gives "'A'".
            str = str.replaceAll("'", "");

            index = str.indexOf(",");
            if (index != -1) {
                String[] valores = str.split(",");

                for (int i = 0; i < valores.length; i++) {
                    strFormatada += "'" + valores[i] + "'";
                    if (i < valores.length - 1) {
                        strFormatada += ",";
                    }
                }

            } else {
                strFormatada = "'" + str + "'";
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return strFormatada;
    }

    /**
     * Verifica qual o tipo da guia.
     * 
     * @param tipoReceitaIRRF
     * @throws Exception
     */
    private void definirTipoReceita(String tipoReceitaIRRF) throws Exception {
        try {
            // Accepts the codes A, SV, AR, PIS and PLR. Any other value, including null, throws
            // PES_E01408, which also stops the constructor.
            if ("A".equals(tipoReceitaIRRF)) {
                this.booAssalariados = true;
            } else if ("SV".equals(tipoReceitaIRRF)) {
                this.booAutonomos = true;
            } else if ("AR".equals(tipoReceitaIRRF)) {
                this.booAlugueisRoyalties = true;
            } else if ("PIS".equals(tipoReceitaIRRF)) {
                this.booPIS = true;
            } else if ("PLR".equals(tipoReceitaIRRF)) {
                this.booPLR = true;
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01408",
                        new Exception("#Falha# não foi possível definir o tipo de receita!"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Retorna o código de registro fiscal atribuido a empresa.
     * 
     * @return BigDecimal Retorna o código de registro fiscal a partir da empresa.
     * @throws Exception
     */
    private BigDecimal getCodRegFis() throws Exception {
        BigDecimal codRegFis = null;
        NativeSql sqlRegFis = null;
        ResultSet rsRegFis = null;
        try {
            sqlRegFis = new NativeSql(this.jdbc);
            // Reads TFPEMP for codEmp directly, independently of the templated queries, and uses
            // only the first row.
            sqlRegFis.appendSql("SELECT CODREGFIS FROM TFPEMP WHERE CODEMP = :CODEMP");
            sqlRegFis.setNamedParameter("CODEMP", codEmp);

            rsRegFis = sqlRegFis.executeQuery();

            // A missing TFPEMP row for the company throws PES_E01409, while a row with a null
            // CODREGFIS returns null.
            if (!rsRegFis.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01409",
                        new Exception("Falha ao encontrar Código de Registro Fiscal para a empresa"));
            }

            codRegFis = rsRegFis.getBigDecimal("CODREGFIS");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Released in finally, so this ad hoc query is closed even when the lookup throws.
            if (sqlRegFis != null) {
                NativeSql.releaseResources(sqlRegFis);
                sqlRegFis = null;
            }
            if (rsRegFis != null) {
                rsRegFis.close();
                rsRegFis = null;
            }

        }
        return codRegFis;
    }

}
