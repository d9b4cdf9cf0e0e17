package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.exceptions.FalhaAoInicializarProcessadorGuiaException;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.sun.rowset.CachedRowSetImpl;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class ProcessadorGuiaGPS {

    private static final String INNER_JOIN_TFPRESTMP = "INNER JOIN TFPRESTMP TMP ON FOL.CODFUNC = TMP.CODFUNC AND FOL.CODEMP = TMP.CODEMP AND TMP.UUID = :UUID";
    private static final String QUE_CAMPOS = "Campos";
    private GuiaParams params;
    private Timestamp dtIni = null;
    private Timestamp dtFim = null;
    private String codEmpList = "";
    private String codDepList = "";
    private String codTomList = "";
    private String funcsFolCondition = "";
    private String funcsBasCondition = "";
    private String regFiscal = "";
    private String excecaoRegFis = "";
    private String tipoFolNFR = "";
    private NativeSql queCampos = null;
    private NativeSql queSomas = null;
    private NativeSql queVlrINSS = null;
    private NativeSql queSomaRAT = null;
    private NativeSql queProcessoINSS = null;
    private NativeSql queINSSCab = null;
    private ResultSet rsINSSCab = null;
    private NativeSql queINSSFin = null;
    private ResultSet rsINSSFin = null;
    private NativeSql queLotacao = null;
    private NativeSql queEmpresa = null;
    private NativeSql queDepartamento = null;
    private NativeSql queBaseFin = null;
    private NativeSql queSENAT = null;
    private NativeSql queContribuintes = null;
    private NativeSql queEmpDeducoes = null;
    private ResultSet rsEmpDeducoes = null;
    private NativeSql queIndividuais = null;
    private CachedRowSetImpl rsIndividuais = null;
    private NativeSql queSESTSENAT = null;
    private CachedRowSetImpl rsSESTSENAT = null;
    private NativeSql cliRetencao = null;
    private CachedRowSetImpl rsCliRetencao = null;
    boolean booEmpresa = false;
    boolean booDepto = false;
    boolean booTomador = false;
    boolean booDecimoTerceiro = false;
    boolean booComplementar = false;
    boolean booRetencaoDecTerc = false;
    boolean booEhReceitaBruta = false;
    boolean booSemFerias = false;
    boolean booTruncaInss = false;
    boolean booRegFisEmpresa = false;
    boolean booINSSRetido = false;
    boolean booRetencaoCab = false;
    boolean booRetencaoFin = false;
    boolean booRetencaoDig = false;
    boolean booCompensaCampo09 = false;
    private String uuidTFPRESTMP;

    /**
     * Validates the parameters, resolves the grouping mode, and prepares every query with text
     * substitutions and bound parameters. It must run before any guide values are read. divGrau
     * becomes the department grouping divisor, and resumo selects how grouping is decided.
     */
    public void initialize(JdbcWrapper jdbc, int divGrau, boolean resumo) throws Exception {
        try {
            if (params.empArray == null || params.empArray.size() == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00768", new Exception("Selecione a(s) empresa(s)."));
            }

            if (params.dataRef == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00771", new Exception("Campo referência no pode ser vazio."));
            }

            // In resumo mode the caller chooses grouping by company (E), department (D) or tomador
            // (T). A department or tomador grouping needs a non-empty list. In the other mode the
            // grouping is by department whenever departments were passed, and by company
            // otherwise.
            if (resumo) {
                booEmpresa = "E".equals(params.groupGuiaBy);
                booDepto = "D".equals(params.groupGuiaBy);
                booTomador = "T".equals(params.groupGuiaBy);

                if (booDepto && (params.depArray == null || params.depArray.size() == 0)) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00769", new Exception("Selecione o(s) departamento(s)."));
                }

                if (booTomador && (params.tomArray == null || params.tomArray.size() == 0)) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00770", new Exception("Selecione o(s) tomador(es)."));
                }
            } else {

                booEmpresa = (params.depArray == null || params.depArray.size() == 0);
                booDepto = !booEmpresa;
                booTomador = false;
            }

            // Loads the cached event lists for these event codes before the queries below are
            // built.
            getListEventosCache(jdbc, 8, 9, 17, 28, 111, 113, 116, 117, 118, 119, 120, 129, 126, 135, 136, 101, 104, 107, 109, 182, 183, 184);

            variaveisDinamicas(jdbc);

            // These lists are spliced straight into IN clauses below, so they must be built before
            // any replaceQuery that uses them.
            codEmpList = montaLista(params.empArray, "CODEMP");
            codDepList = montaLista(params.depArray, "CODDEP");
            codTomList = montaLista(params.tomArray, "CODPARC");
            funcsFolCondition = montaFuncCondition(params.funcsGPS, "FOL");
            funcsBasCondition = montaFuncCondition(params.funcsGPS, "BAS");

            booDecimoTerceiro = "D".equals(params.tipFolhaGps);
            booComplementar = "C".equals(params.tipFolhaGps);
            booRetencaoDecTerc = (booDecimoTerceiro && params.retencaoDecimoTerceiro);
            booEhReceitaBruta = false;
            booSemFerias = FolhaUtils.getParameterFolhaAsBoolean("mgepes.nao.considera.inss.ferias.guia.normal");
            booTruncaInss = FolhaUtils.getParameterFolhaAsBoolean("mgepes.truncar.inss.resumo.folha");
            // A folha.regra.fiscal value of 0 means the fiscal rule comes from the company (E).
            // Any other value means it comes from the department (D).
            booRegFisEmpresa = FolhaUtils.getParameterFolhaAsInt("folha.regra.fiscal") == 0;
            booCompensaCampo09 = FolhaUtils.getParameterFolhaAsBoolean("mgepes.usa.creditos.compensacao.outras.entidades");
            booINSSRetido = params.inssRetido;
            int opcRetencao = params.opcRetencao;

            excecaoRegFis = "N";
            regFiscal = booRegFisEmpresa ? "E" : "D";

            // Inicialização dos datasets
            rsIndividuais = inicializaCachedDataSet(jdbc, queIndividuais, "queIndividuais");
            rsSESTSENAT = inicializaCachedDataSet(jdbc, queSESTSENAT, "queIndividuais");
            rsCliRetencao = inicializaCachedDataSet(jdbc, cliRetencao, "cliRetencao");
            // Removes the first row of the cached retention set, when there is one, so it starts
            // out without that row.
            if (rsCliRetencao.next()) {
                rsCliRetencao.deleteRow();
            }

            if (FolhaUtils.getParameterFolhaAsBoolean("mgepes.excecao.registro.fiscal")) {
                excecaoRegFis = "S";
            }

            // The reference date is widened to the whole month. For example, a reference in
            // mid-March gives the first and last days of March, and both bounds feed the
            // DATINI/DATFIM parameters.
            dtIni = TimeUtils.getMonthStart(params.dataRef);
            dtFim = TimeUtils.getMonthEnd(params.dataRef);


            queSomas = getNativeSql(jdbc, "queSomas");
            queVlrINSS = getNativeSql(jdbc, "queVlrINSS");
            queLotacao = getNativeSql(jdbc, "queLotacao");
            queCampos = getNativeSql(jdbc, QUE_CAMPOS);
            queINSSCab = getNativeSql(jdbc, "queINSSCab");
            queINSSFin = getNativeSql(jdbc, "queINSSFin");
            queSomaRAT = getNativeSql(jdbc, "queSomaRAT");
            queProcessoINSS = getNativeSql(jdbc, "queProcessoINSS");
            queEmpresa = getNativeSql(jdbc, "queEmpresa");
            queSENAT = getNativeSql(jdbc, "queSENAT");
            queContribuintes = getNativeSql(jdbc, "queContribuintes");
            queEmpDeducoes = getNativeSql(jdbc, "queEmpDeducoes");
            queDepartamento = getNativeSql(jdbc, "queDepartamento");


            // The TFPRESTMP join and its UUID parameter go only into the four FOL-based queries.
            // When a UUID is present, the employee set comes from that temporary table, so the
            // funcsGPS filter on those queries is skipped further down.
            if (StringUtils.isNotEmpty(this.uuidTFPRESTMP)) {
                StringUtils.replaceString("/*${JOIN_TFPRESTMP}*/", INNER_JOIN_TFPRESTMP, this.queSomas.getSqlBuf(), true);
                StringUtils.replaceString("/*${JOIN_TFPRESTMP}*/", INNER_JOIN_TFPRESTMP, this.queSomaRAT.getSqlBuf(), true);
                StringUtils.replaceString("/*${JOIN_TFPRESTMP}*/", INNER_JOIN_TFPRESTMP, this.queVlrINSS.getSqlBuf(), true);
                StringUtils.replaceString("/*${JOIN_TFPRESTMP}*/", INNER_JOIN_TFPRESTMP, this.queProcessoINSS.getSqlBuf(), true);

                this.queSomas.setNamedParameter("UUID", this.uuidTFPRESTMP);
                this.queSomaRAT.setNamedParameter("UUID", this.uuidTFPRESTMP);
                this.queVlrINSS.setNamedParameter("UUID", this.uuidTFPRESTMP);
                this.queProcessoINSS.setNamedParameter("UUID", this.uuidTFPRESTMP);
            }

            // Grouping by the parent company widens the CODEMP match to every company whose
            // CODEMPMATRIZ is the bound :CODEMP. In queCampos the INSS comment markers are
            // removed, so the SQL block between them becomes active.
            if (booEmpresa && params.groupByMatriz) {
                String gbMatriz = " OR FOL.CODEMP IN (SELECT EMP.CODEMP FROM TSIEMP EMP WHERE EMP.CODEMPMATRIZ = :CODEMP)";

                replaceQuery(queCampos, "/*INSS", "");
                replaceQuery(queCampos, "INSS*/", "");
                replaceQuery(queSomas, "/*INSS*/", gbMatriz);
                replaceQuery(queVlrINSS, "/*INSS*/", gbMatriz);
                replaceQuery(queSomaRAT, "/*EMPRESA_MATRIZ*/", gbMatriz);
            }

            if (!booEhReceitaBruta) {
                // Exactly one retention source is enabled by opcRetencao: 0 uses the header query,
                // 1 uses the financial query, and 2 uses typed-in values. Any other value, or an
                // INSS-not-retained setting, disables all three.
                booRetencaoCab = booINSSRetido && (opcRetencao == 0);
                booRetencaoFin = booINSSRetido && (opcRetencao == 1);
                booRetencaoDig = booINSSRetido && (opcRetencao == 2);

                if (!booRetencaoCab) {
                    // A disabled source still runs with a filter on CODTIPOPER = -1, which is
                    // expected to match no operation type, so its result is empty rather than
                    // absent.
                    replaceQuery(queINSSCab, "/* FILTRO RETENCAO */", "AND TPO.CODTIPOPER = -1");
                }

                if (!booRetencaoFin) {
                    replaceQuery(queINSSFin, "/* FILTRO RETENCAO */", "AND TPO.CODTIPOPER = -1");
                }

                replaceQuery(queCampos, "BAS.CODEMP > 0", " BAS.CODEMP IN " + codEmpList);
                replaceQuery(queINSSCab, "/*FILTRO CODEMP*/", " AND CODEMP IN " + codEmpList);
                replaceQuery(queINSSFin, "/*FILTRO CODEMP*/", " AND CODEMP IN " + codEmpList);


                // An explicit resumo folha type overrides the defaults. A bare value such as N is
                // quoted, and a value that already contains quotes is treated as a list and
                // rebuilt. An empty string stays empty.
                if (params.tipFolhaResumo != null) {
                    tipoFolNFR = params.tipFolhaResumo;
                    if (!tipoFolNFR.isEmpty() && !tipoFolNFR.contains("'")) {
                        tipoFolNFR = "'" + tipoFolNFR + "'";
                    } else if (tipoFolNFR.contains("'")) {
                        tipoFolNFR = montaListaTipoFolha(tipoFolNFR);
                    }
                } else {
                    if ("D".equals(params.tipFolhaGps)) {
                        tipoFolNFR = "'D'";
                    } else if ("O".equals(params.tipFolhaGps)) {
                        tipoFolNFR = "'O'";
                    } else if (booSemFerias) {
                        tipoFolNFR = "'N','R','L','C'";
                    } else {
                        tipoFolNFR = "'N','R','L','C','F','1','2'";
                    }
                }

                // This is the counterpart of the UUID join above. The explicit employee filter
                // applies only when no temporary table restricts the rows. queCampos always gets
                // the BAS filter.
                if (StringUtils.isEmpty(this.uuidTFPRESTMP)) {
                    setFiltroFuncs(queSomas, funcsFolCondition);
                    setFiltroFuncs(queSomaRAT, funcsFolCondition);
                    setFiltroFuncs(queVlrINSS, funcsFolCondition);
                    setFiltroFuncs(queProcessoINSS, funcsFolCondition);
                }

                setFiltroFuncs(queCampos, funcsBasCondition);

                setFiltroFolha(queSomas);
                setFiltroFolha(queSomaRAT);
                setFiltroFolha(queVlrINSS);
                setFiltroFolha(queProcessoINSS);

                if (booEmpresa) {
                    replaceQuery(queCampos, "/* ORDER BY */", " ORDER BY 1");
                } else if (booDepto) {
                    // Departments are compared after rounding down to a multiple of :DIVMULT,
                    // which is bound from divGrau. For example, with DIVMULT 100, department 1234
                    // is matched as 1200.
                    if (!"".equals(codDepList)) {
                        replaceQuery(queCampos, "/* FILTRO CODDEP */", "AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT ) IN " + codDepList + ") ");
                    }

                    replaceQuery(queCampos, "/*GUIADEP", "");
                    replaceQuery(queCampos, "GUIADEP*/", "");
                    replaceQuery(queCampos, "DIVMULTIPLICA", ":DIVMULT");
                    replaceQuery(queCampos, "/* ORDER BY */", "ORDER BY 1, 2");

                    // The per-group queries take one department at a time through :CODDEP. A value
                    // of -1 turns the filter off and sums every department.
                    replaceQuery(queSomas, "/* FILTRO CODDEP */", "AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT  = :CODDEP) OR (:CODDEP = -1))");
                    replaceQuery(queSomaRAT, "/* FILTRO CODDEP */", "AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT  = :CODDEP) OR (:CODDEP = -1))");
                    replaceQuery(queVlrINSS, "/* FILTRO CODDEP */", "AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT  = :CODDEP) OR (:CODDEP = -1))");
                    replaceQuery(queProcessoINSS, "/* FILTRO CODDEP */", "AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT  = :CODDEP) OR (:CODDEP = -1))");

                    replaceQuery(queSomas, "/*GUIADEP", "");
                    replaceQuery(queSomas, "GUIADEP*/", "");

                    replaceQuery(queCampos, "PARAM_REFERENCIA", ":REFERENCIA");
                    replaceQuery(queSomas, "PARAM_REFERENCIA", ":REFERENCIA");

                    queCampos.setNamedParameter("DIVMULT", divGrau);
                } else {
                    if (!"".equals(codTomList)) {
                        replaceQuery(queCampos, "/* FILTRO TOMADOR */", "AND TOM.CODPARC IN " + codTomList);
                    }

                    replaceQuery(queCampos, "/*GUIATOMADOR", "");
                    replaceQuery(queCampos, "GUIATOMADOR*/", "");
                    // For a complementar folha (C), the period comes from the employee's R-type
                    // base: its REFERENCIA up to the day before the next month. Other types use
                    // the guide's month.
                    replaceQuery(queCampos, "DATINI", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :REFERENCIA ELSE(SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queCampos, "DATFIM", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :DATFIM ELSE (SELECT SNK_DATE_ADD(SNK_DATE_ADD(REFERENCIA, 'MM', 1), 'DD', -1) FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    // This replaces every "FOL." in queCampos, including those just inserted by
                    // the DATINI/DATFIM expressions. That is why this replacement has to run after
                    // them.
                    replaceQuery(queCampos, "FOL.", "BAS.");
                    replaceQuery(queCampos, "/* ORDER BY */", "ORDER BY 1, 2");
                    queCampos.setNamedParameter("DATFIM", dtFim);

                    // Here a tomador is bound one at a time through :CODPARC, while queCampos
                    // filters on the whole selected list.
                    replaceQuery(queSomas, "/* FILTRO TOMADOR */", " AND TOM.CODPARC = :CODPARC");
                    replaceQuery(queSomas, "/*GUIATOMADOR", "");
                    replaceQuery(queSomas, "GUIATOMADOR*/", "");
                    replaceQuery(queSomas, "/* ORDER BY */", "ORDER BY 1, 2");

                    queSomas.setNamedParameter("DATFIM", dtFim);



                    replaceQuery(queSomaRAT, "/* FILTRO TOMADOR */", " AND TOM.CODPARC = :CODPARC");
                    replaceQuery(queSomaRAT, "/*GUIATOMADOR", "");
                    replaceQuery(queSomaRAT, "GUIATOMADOR*/", "");
                    replaceQuery(queSomaRAT, "DATINI", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :REFERENCIA ELSE(SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queSomaRAT, "DATFIM", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :DATFIM ELSE (SELECT SNK_DATE_ADD(SNK_DATE_ADD(REFERENCIA, 'MM', 1), 'DD', -1) FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queSomaRAT, "/* ORDER BY */", "ORDER BY 1, 2");

                    queSomaRAT.setNamedParameter("DATFIM", dtFim);


                    //INSS
                    replaceQuery(queVlrINSS, "/* FILTRO TOMADOR */", " AND TOM.CODPARC = :CODPARC");
                    replaceQuery(queVlrINSS, "/*GUIATOMADOR", "");
                    replaceQuery(queVlrINSS, "GUIATOMADOR*/", "");
                    replaceQuery(queVlrINSS, "DATINI", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :REFERENCIA ELSE(SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queVlrINSS, "DATFIM", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :DATFIM ELSE (SELECT SNK_DATE_ADD(SNK_DATE_ADD(REFERENCIA, 'MM', 1), 'DD', -1) FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queVlrINSS, "/* ORDER BY */", "ORDER BY 1, 2");

                    queVlrINSS.setNamedParameter("DATFIM", dtFim);

                    replaceQuery(queProcessoINSS, "/* FILTRO TOMADOR */", " AND TOM.CODPARC = :CODPARC");
                    replaceQuery(queProcessoINSS, "/*GUIATOMADOR", "");
                    replaceQuery(queProcessoINSS, "GUIATOMADOR*/", "");
                    replaceQuery(queProcessoINSS, "DATINI", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :REFERENCIA ELSE(SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queProcessoINSS, "DATFIM", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :DATFIM ELSE (SELECT SNK_DATE_ADD(SNK_DATE_ADD(REFERENCIA, 'MM', 1), 'DD', -1) FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queProcessoINSS, "/* ORDER BY */", "ORDER BY 1, 2");

                    queProcessoINSS.setNamedParameter("DATFIM", dtFim);

                    replaceQuery(queSENAT, "/*GUIATOMADOR", "");
                    replaceQuery(queSENAT, "GUIATOMADOR*/", "");
                    replaceQuery(queSENAT, "DATINI", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :REFERENCIA ELSE(SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queSENAT, "DATFIM", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :DATFIM ELSE (SELECT SNK_DATE_ADD(SNK_DATE_ADD(REFERENCIA, 'MM', 1), 'DD', -1) FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queSENAT, "/* FILTRO TOMADOR */", " AND TOM.CODPARC = :CODPARC");

                    queSENAT.setNamedParameter("DATFIM", dtFim);
                }


                queCampos.setNamedParameter("REFERENCIA", dtIni);
                // The company list is spliced directly into queLotacao in place of a bind
                // parameter.
                replaceQuery(queLotacao, ":CODEMP", codEmpList);

                // The retention result sets are opened only for the retention source that is
                // active, so rsINSSCab and rsINSSFin stay null otherwise.
                if (booRetencaoCab) {
                    queINSSCab.setNamedParameter("DATINI", dtIni);
                    queINSSCab.setNamedParameter("DATFIM", dtFim);

                    rsINSSCab = queINSSCab.executeQuery();
                }

                if (booRetencaoFin) {
                    queINSSFin.setNamedParameter("DATINI", dtIni);
                    queINSSFin.setNamedParameter("DATFIM", dtFim);

                    rsINSSFin = queINSSFin.executeQuery();
                }

                // Base values are restricted by nature only when a positive natureza is given.
                if (params.natureza > 0) {
                    queBaseFin.setNamedParameter("DATINI", dtIni);
                    queBaseFin.setNamedParameter("DATFIM", dtFim);
                    queBaseFin.setNamedParameter("NATUREZA", params.natureza);
                }
            } else {
                // --------------------------------------------
                // Processamento sobre a receita bruta
                // --------------------------------------------

                if (params.matrizCodRecolhimento) {
                    queCampos = getNativeSql(jdbc, "queCamposRecBruta");
                } else {
                    queCampos = getNativeSql(jdbc, "queRecBruta");
                }

                if (!"".equals(codEmpList)) {
                    if (params.matrizCodRecolhimento) {
                        replaceQuery(queCampos, "/* FILTRO EMPRESA */", " AND E1.CODEMP IN " + codEmpList);
                    } else {
                        replaceQuery(queCampos, "/* FILTRO EMPRESA */", " AND EMP.CODEMP IN " + codEmpList);
                    }
                }

                if (!params.matrizCodRecolhimento) {
                    queCampos.setNamedParameter("REFERENCIA", dtIni);
                }
            }

            replaceQuery(queLotacao, ":CODEMP", codEmpList);

            // This check runs only after all the SQL has been prepared.
            if (params.sobreReceitaBruta && params.dtVencimento == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00772", new Exception("Informe a data de Vencimento."));
            }

            // Both queries receive S or N, depending on whether the fiscal-registry exception
            // setting is enabled.
            queVlrINSS.setNamedParameter("EXCECAOREGFIS", excecaoRegFis);
            queProcessoINSS.setNamedParameter("EXCECAOREGFIS", excecaoRegFis);

            rsEmpDeducoes = queEmpDeducoes.executeQuery();

            // The deductions cursor is moved to its first row, so later readers can access its
            // columns directly. An empty result leaves the cursor past the end.
            rsEmpDeducoes.next();
        } catch (Exception e) {
            // Every failure, including the validation errors above, is rethrown as an
            // initialization failure that keeps only the original message.
            e.printStackTrace();
            throw (FalhaAoInicializarProcessadorGuiaException) SKError.registry(TSLevel.ERROR, "PES_E00767", new FalhaAoInicializarProcessadorGuiaException(e.getMessage()));
        }
    }

    /**
     * Normalizes a comma-separated list of folha types into SQL literals. Each item is trimmed,
     * one pair of surrounding quotes is stripped, inner quotes are doubled, and the result is
     * re-quoted. For example "'N', R ,'O''X'" becomes "'N','R','O''X'". An empty input yields
     * "''", because split returns one empty item.
     */
    private static String montaListaTipoFolha(String valor) {
        StringBuilder lista = new StringBuilder();
        for (String item : valor.split(",")) {
            String tipo = item.trim();
            // The length check keeps a lone "'" from being cut by substring into an empty item
            // with a bad index.
            if (tipo.length() >= 2 && tipo.startsWith("'") && tipo.endsWith("'")) {
                tipo = tipo.substring(1, tipo.length() - 1);
            }
            if (lista.length() > 0) {
                lista.append(",");
            }
            // Doubling quotes keeps an embedded quote inside its literal, so it cannot end the IN
            // list early.
            lista.append("'").append(tipo.replace("'", "''")).append("'");
        }
        return lista.toString();
    }
}
