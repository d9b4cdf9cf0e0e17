package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Builds per-employee GPS amounts from payroll (TFPFOL) queries whose SQL text is edited through
 * placeholder comments, so a placeholder must still be in the query text when its filter is
 * applied.
 */
public class ProcessadorGuiaGPS {
    private GuiaParams params;
    private Timestamp dtIni = null;
    private Timestamp dtFim = null;
    /* Listas de Departamento, Tomadores Autonomos e Funcionarios */
    private String codDepList = "";
    private String codTomList = "";
    private String funcsFolCondition = "";
    /* Lista de Eventos de Identificação */
    private String strEventosContribInd = "(-1)";
    private String strEventoBaseRateio = "(-1)";
    /*Variaveis para os Filtros na query Principal*/ 
    private String regFiscal = "";
    private String excecaoRegFis = "";
    private String tipoFolNFR = "";
    private NativeSql queCampos = null;
    /* Variaveis para os Filtros de funcionarios */
    boolean booEmpresa = false;
    boolean booDepto = false;
    boolean booTomador = false;

    private void alterarValorCompensacao(JdbcWrapper jdbc, BigDecimal nuCompensacao, BigDecimal sequencia,
            Timestamp datCompensacao, Timestamp datRef, BigDecimal vlrCompensacao, String tipFolha) throws Exception {

        // A null sheet type is treated as "N", so the amount goes to VLRCOMPENSACAO.
        if (tipFolha == null) {
            tipFolha = "N";
        }

        NativeSql sql = null;

        try {

            // Same-date entries are updated in place; for any other reference date a new
            // current-account row is inserted instead of touching the existing one.
            if (datCompensacao.equals(datRef)) {

                sql = new NativeSql(jdbc);

                sql.appendSql("UPDATE TFPVCO");
                // Only the column matching TIPFOLHA gets the new amount ("N" normal, "D"
                // VLRCOMPDECTERC, "O" VLRCOMPLEMENTAR); the other two keep their stored value,
                // with null read as 0.
                sql.appendSql(" SET VLRCOMPENSACAO = CASE WHEN :TIPFOLHA = 'N' THEN :VLRCOMPENSACAO ELSE nullvalue(VLRCOMPENSACAO, 0) END");
                sql.appendSql(" ,VLRCOMPDECTERC = CASE WHEN :TIPFOLHA = 'D' THEN :VLRCOMPENSACAO ELSE nullvalue(VLRCOMPDECTERC, 0) END");
                sql.appendSql(" ,VLRCOMPLEMENTAR = CASE WHEN :TIPFOLHA = 'O' THEN :VLRCOMPENSACAO ELSE nullvalue(VLRCOMPLEMENTAR, 0) END");
                // The balance uses the new amount for the column being set and the stored values
                // for the other two. Example: corrected 1000, managed 100, new amount 300 with
                // TIPFOLHA "N", stored 50 and 20 in the other columns gives 1000 - 300 - 100 - 70
                // = 530.
                sql.appendSql(" ,VLRSALDO = nullvalue(VLRCORRIGIDO, 0) - :VLRCOMPENSACAO - nullvalue(VLRMANEJADO, 0) -");
                sql.appendSql(" CASE :TIPFOLHA WHEN 'N' THEN (nullvalue(VLRCOMPDECTERC, 0) + nullvalue(VLRCOMPLEMENTAR, 0))");
                sql.appendSql(" WHEN 'D' THEN (nullvalue(VLRCOMPENSACAO, 0) + nullvalue(VLRCOMPLEMENTAR, 0))");
                sql.appendSql(" ELSE (nullvalue(VLRCOMPDECTERC, 0) + nullvalue(VLRCOMPENSACAO, 0)) END");
                sql.appendSql(" ,DTALTER = :DTALTER");
                sql.appendSql(" ,CODUSU = :CODUSU");
                sql.appendSql(" WHERE NUCOMPENSACAO = :NUCOMPENSACAO");
                sql.appendSql(" AND DTCOMPENSACAO = :DTCOMPENSACAO");
                sql.appendSql(" AND SEQUENCIA = :SEQUENCIA");
                // The macros (nullvalue) must be translated for the database dialect before the
                // query runs.
                MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
                sql.setNamedParameter("NUCOMPENSACAO", nuCompensacao);
                sql.setNamedParameter("DTCOMPENSACAO", datCompensacao);
                sql.setNamedParameter("SEQUENCIA", sequencia);
                sql.setNamedParameter("VLRCOMPENSACAO", vlrCompensacao);
                sql.setNamedParameter("DTALTER", TimeUtils.getNow());
                sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                sql.setNamedParameter("TIPFOLHA", tipFolha);
                sql.executeUpdate();

            } else {
                insereContaCorrente(jdbc, nuCompensacao, BigDecimal.ZERO, datRef, datCompensacao, vlrCompensacao,
                        BigDecimal.ZERO, tipFolha);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql);
        }

    }

    /**
     * Sums the third-party percentages for one fiscal regime. An SQL error is only logged and
     * yields 0, so the caller cannot tell a failure from a regime with no percentages.
     */
    private BigDecimal obterPercentualOutrasEntidadesPorTipoContribuicao(JdbcWrapper jdbc, BigDecimal codRegFis)
            throws Exception {

        NativeSql sql = null;
        ResultSet rs = null;
        BigDecimal percentual = BigDecimal.ZERO;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            sql.appendSql("	SUM(TERC.PERCENTUAL) AS PERCENTUAL ");
            sql.appendSql(" FROM TFPTERC TERC ");
            sql.appendSql(" LEFT JOIN TFPPSS PSS ON PSS.NUPROCESSO = TERC.NUPROCESSO ");
            sql.appendSql(" LEFT JOIN TFPPRTC PRTC ON PRTC.NUPROCESSO = PSS.NUPROCESSO ");
            sql.appendSql(" LEFT JOIN TFPFIS FIS ON FIS.CODREGFIS = PRTC.CODREGFIS ");
            // The WHERE on FIS turns the left joins into inner joins, so only processes linked to
            // this regime are counted.
            sql.appendSql(" WHERE FIS.CODREGFIS = :CODREGFIS ");
            sql.setNamedParameter("CODREGFIS", codRegFis);

            rs = sql.executeQuery();

            if (rs.next()) {
                // SUM over no rows gives NULL, so this can return null rather than zero.
                percentual = rs.getBigDecimal("PERCENTUAL");
            }

        } catch (Exception e) {

            System.err.printf("Erro ao consultar registro: %s", e.getMessage());
            e.printStackTrace();
        } finally {
            DBUtils.closeConnections(rs, sql);
        }

        return percentual;
    }

    /**
     * Returns one JSON object per employee with the total and its parts. Every per-employee query
     * is rebuilt on each pass because replaceQuery edits the SQL text, and a reused query would no
     * longer have its placeholders.
     */
    private JsonArray getDadosIndividuais(BigDecimal codEmp, BigDecimal codDep, int divGrau, BigDecimal codParc,
            BigDecimal idAjuste, Timestamp datRef, JdbcWrapper jdbc) throws Exception {

        /* Passo 1 - Define variaveis */
        NativeSql queFuncRateio = null;
        ResultSet rsFuncRateio = null;
        NativeSql queINSSRetido = null;
        ResultSet rsINSSRetido = null;
        NativeSql queSomaRateio = null;
        ResultSet rsSomaRateio = null;
        NativeSql queSEFunc = null;
        ResultSet rsSEFunc = null;
        NativeSql queIndividual = null;
        ResultSet rsIndividual = null;
        NativeSql queFPASFunc = null;
        ResultSet rsFPASFunc = null;
        JsonArray dados = new JsonArray();
        BigDecimal vlrFinanceiro = BigDecimal.ZERO;

        try {
            /*
             * Passo 2 - percorre os funcionarios e calcula os valores de cada um
             */
            queFuncRateio = getNativeSql(jdbc, "queFuncRateio");
            setFiltroFuncs(queFuncRateio, funcsFolCondition);
            setFiltroFolha(queFuncRateio);
            queFuncRateio.setNamedParameter("REFERENCIA", dtIni);
            queFuncRateio.setNamedParameter("CODEMP", codEmp);
            queFuncRateio.setNamedParameter("CODDEP", codDep);

            rsFuncRateio = queFuncRateio.executeQuery();

            while (rsFuncRateio.next()) {
                JsonObject dado = new JsonObject();

                BigDecimal codFunc = rsFuncRateio.getBigDecimal("CODFUNC");
                BigDecimal vlrFunc = BigDecimal.ZERO;
                BigDecimal vlrRetido = BigDecimal.ZERO;
                BigDecimal parteEmpresa = BigDecimal.ZERO;
                BigDecimal inssIndividual = BigDecimal.ZERO;
                BigDecimal sat = BigDecimal.ZERO;
                BigDecimal vlrRat = BigDecimal.ZERO;
                BigDecimal vlrOutros = BigDecimal.ZERO;
                BigDecimal vlrSestSenat = BigDecimal.ZERO;
                BigDecimal curFPAS = BigDecimal.ZERO;
                String eventosFunc = "";

                // Valores do Trabalhador
                queINSSRetido = getNativeSql(jdbc, "queINSSRetido");
                queSomaRateio = getNativeSql(jdbc, "queSomaRateio");
                queFPASFunc = getNativeSql(jdbc, "queFPASFunc");
                queSEFunc = getNativeSql(jdbc, "queSEFunc");

                // With no base-rate events the filter is "CODEVENTO = -1", so only the
                // IDAJUSTEBASE branch is left out and the query still matches nothing by event.
                if (!"".equals(strEventoBaseRateio)) {
                    replaceQuery(queSomaRateio, "/* FILTRO EVENTO */",
                            "AND ((FOL.CODEVENTO IN " + strEventoBaseRateio + ") OR (EVE.IDENTIFICACAO = :IDAJUSTEBASE))");
                } else {
                    replaceQuery(queSomaRateio, "/* FILTRO EVENTO */", "AND FOL.CODEVENTO = -1");
                }

                /* Filtro de Funcionarios */
                setFiltroFuncs(queINSSRetido, funcsFolCondition);
                setFiltroFuncs(queSomaRateio, funcsFolCondition);
                setFiltroFuncs(queFPASFunc, funcsFolCondition);
                setFiltroFuncs(queSEFunc, funcsFolCondition);

                /* Filtro da tfpfol */
                setFiltroFolha(queINSSRetido);
                setFiltroFolha(queSomaRateio);
                setFiltroFolha(queFPASFunc);
                setFiltroFolha(queSEFunc);

                /* Definindo Filtro em departamento */
                if (!booEmpresa && booDepto) {
                    if (!"".equals(codDepList)) {
                        // queCampos is a shared field, so this replacement lasts past the current
                        // employee; once the placeholder is gone, later passes leave it unchanged.
                        replaceQuery(queCampos, "/* FILTRO CODDEP */",
                                "AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT ) IN "
                                        + codDepList + ") ");
                        replaceQuery(queFuncRateio, "/* FILTRO CODDEP */",
                                "AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT ) IN "
                                        + codDepList + ") ");
                        // DIVMULT truncates the department code to its grouping level. For
                        // example, with divGrau 100, department 1234 is compared as 1200.
                        queFuncRateio.setNamedParameter("DIVMULT", divGrau);
                    }
                }
                /* Definir Filtro em Tomador */
                else {
                    if (!"".equals(codTomList)) {
                        replaceQuery(queCampos, "/* FILTRO TOMADOR */", "AND TOM.CODPARC IN " + codTomList);
                        // The tomador filter is applied whenever the department branch is not
                        // taken, including company-level runs, but only if codTomList is not
                        // empty.
                        replaceQuery(queSomaRateio, "/* FILTRO TOMADOR */", "AND TOM.CODPARC IN " + codTomList);
                    }
                }

                // INSS Retido
                queINSSRetido.setNamedParameter("CODEMP", codEmp);
                queINSSRetido.setNamedParameter("REFERENCIA", dtIni);
                queINSSRetido.setNamedParameter("CODFUNC", codFunc);

                // Soma do rateio
                queSomaRateio.setNamedParameter("CODFUNC", codFunc);
                queSomaRateio.setNamedParameter("EXCECAOREGFIS", excecaoRegFis);
                queSomaRateio.setNamedParameter("POREMPRESA", booEmpresa ? "S" : "N");
                queSomaRateio.setNamedParameter("PORTOMADOR", booTomador ? "S" : "N");
                queSomaRateio.setNamedParameter("PORDEPARTAMENTO", booDepto ? "S" : "N");
                queSomaRateio.setNamedParameter("CODEMP", codEmp);
                queSomaRateio.setNamedParameter("REFERENCIA", dtIni);
                queSomaRateio.setNamedParameter("IDAJUSTEBASE", idAjuste);
                queSomaRateio.setNamedParameter("TIPREGFIS", regFiscal);
                queSomaRateio.setNamedParameter("DATFIM", dtFim);

                // Sest/Senat
                queSEFunc.setNamedParameter("CODFUNC", codFunc);
                queSEFunc.setNamedParameter("CODEMP", codEmp);
                queSEFunc.setNamedParameter("REFERENCIA", dtIni);

                rsINSSRetido = queINSSRetido.executeQuery();

                String eventosAux = null;

                if (rsINSSRetido.next()) {
                    if (rsINSSRetido.getBigDecimal("VLRRETIDO") != null) {
                        vlrRetido = rsINSSRetido.getBigDecimal("VLRRETIDO");
                    }

                    eventosAux = getListEventos(jdbc, 101, 104, 107, 109,
                            111, 135);

                    if (eventosAux != null && !"".equals(eventosAux)) {
                        eventosFunc += eventosAux;
                        eventosFunc += ",";
                    }
                }

                // Each cursor is closed as soon as it is read. The finally block closes them again
                // in case of an exception.
                DBUtils.closeConnections(rsINSSRetido, queINSSRetido);

                rsSomaRateio = queSomaRateio.executeQuery();

                if (rsSomaRateio.next()) {
                    if (rsSomaRateio.getBigDecimal("PARTEEMPRESA") != null) {
                        parteEmpresa = rsSomaRateio.getBigDecimal("PARTEEMPRESA");
                        BigDecimal isentoEmpresa = BigDecimalUtil
                                .getValueOrZero(rsSomaRateio.getBigDecimal("ISENTOINSSEMPRESA"));
                        parteEmpresa = parteEmpresa.subtract(isentoEmpresa);
                    }
                    if (rsSomaRateio.getBigDecimal("SAT") != null) {
                        sat = rsSomaRateio.getBigDecimal("SAT");
                        BigDecimal isentoSeguro = BigDecimalUtil
                                .getValueOrZero(rsSomaRateio.getBigDecimal("ISENTOVLRSEGURO"));
                        sat = sat.subtract(isentoSeguro);
                    }
                    if (rsSomaRateio.getBigDecimal("VLRRAT") != null) {
                        vlrRat = rsSomaRateio.getBigDecimal("VLRRAT").setScale(2, RoundingMode.HALF_EVEN);
                    }
                    if (rsSomaRateio.getBigDecimal("VLROUTROS") != null) {
                        vlrOutros = rsSomaRateio.getBigDecimal("VLROUTROS");
                        BigDecimal isentoOutros = BigDecimalUtil
                                .getValueOrZero(rsSomaRateio.getBigDecimal("ISENTOOUTROS"));
                        vlrOutros = vlrOutros.subtract(isentoOutros);
                    }

                    // strEventoBaseRateio still has its parentheses here; they are removed from
                    // the whole list before it is stored.
                    eventosFunc += strEventoBaseRateio;
                }

                DBUtils.closeConnections(rsSomaRateio, queSomaRateio);

                rsSEFunc = queSEFunc.executeQuery();

                if (rsSEFunc.next()) {
                    if (rsSEFunc.getBigDecimal("VLRSESTSENAT") != null) {
                        vlrSestSenat = rsSEFunc.getBigDecimal("VLRSESTSENAT").setScale(2, RoundingMode.HALF_EVEN);
                    }

                    // Adds a separator when the previous step did not leave one, such as after the
                    // bare rate event list.
                    if (!"".equals(eventosFunc)) {
                        eventosFunc += ",";
                    }

                    eventosAux = getListEventos(jdbc, 113, 129);

                    if (eventosAux != null && !"".equals(eventosAux)) {
                        eventosFunc += eventosAux;
                        eventosFunc += ",";
                    }
                }

                DBUtils.closeConnections(rsSEFunc, queSEFunc);

                queIndividual = getNativeSql(jdbc, "queIndividual");
                queIndividual = setFiltrosContribuinte(queIndividual);

                // Narrows the shared contribution query to this employee by extending its join
                // condition text, so it depends on that literal "= FUN.CODFUNC" being in the SQL.
                replaceQuery(queIndividual, "= FUN.CODFUNC", "= FUN.CODFUNC AND FOL.CODFUNC = :CODFUNC");

                queIndividual.setNamedParameter("CODEMP", codEmp);
                queIndividual.setNamedParameter("CODFUNC", codFunc);
                queIndividual.setNamedParameter("REFERENCIA", dtIni);

                // CODDEP and DIVMULT are bound only for department runs, because only then does
                // the department filter contain those parameters.
                if (booDepto) {
                    queIndividual.setNamedParameter("CODDEP", codDep);
                    queIndividual.setNamedParameter("DIVMULT", divGrau);
                }

                rsIndividual = queIndividual.executeQuery();

                if (rsIndividual.next()) {
                    if (rsIndividual.getBigDecimal("INSS_INDIVIDUAL") != null) {
                        inssIndividual = rsIndividual.getBigDecimal("INSS_INDIVIDUAL");
                    }

                    eventosFunc += this.strEventosContribInd;
                }

                DBUtils.closeConnections(rsIndividual, queIndividual);

                // Family allowance and maternity leave are deducted only on normal ("N") sheets.
                // On other sheets the FPAS query is built but never run.
                if ("N".equals(this.params.tipFolhaGps)) {
                    queFPASFunc.setNamedParameter("CODFUNC", codFunc);
                    queFPASFunc.setNamedParameter("CODEMP", codEmp);
                    queFPASFunc.setNamedParameter("REFERENCIA", dtIni);

                    rsFPASFunc = queFPASFunc.executeQuery();

                    if (rsFPASFunc.next()) {
                        if (rsFPASFunc.getBigDecimal("SALFAMILIA") != null) {
                            curFPAS = curFPAS.add(rsFPASFunc.getBigDecimal("SALFAMILIA")).setScale(2,
                                    RoundingMode.HALF_EVEN);
                        }
                        if (rsFPASFunc.getBigDecimal("LICGESTANTE") != null) {
                            curFPAS = curFPAS.add(rsFPASFunc.getBigDecimal("LICGESTANTE")).setScale(2,
                                    RoundingMode.HALF_EVEN);
                        }

                        eventosAux = getListEventos(jdbc, 116, 117, 118);

                        if (eventosAux != null && !"".equals(eventosAux)) {
                            eventosFunc += eventosAux;
                            eventosFunc += ",";
                        }
                    }

                    DBUtils.closeConnections(rsFPASFunc, queFPASFunc);
                }

                // Calculo do Valor Total
                vlrFunc = vlrFunc.add(vlrRetido);
                vlrFunc = vlrFunc.add(parteEmpresa);
                vlrFunc = vlrFunc.add(inssIndividual);
                vlrFunc = vlrFunc.add(sat);
                vlrFunc = vlrFunc.add(vlrRat);
                vlrFunc = vlrFunc.add(vlrOutros);
                vlrFunc = vlrFunc.add(vlrSestSenat);
                vlrFunc = vlrFunc.subtract(curFPAS);

                // Monta dados
                dado.addProperty("CODEMP", codEmp);
                dado.addProperty("CODFUNC", codFunc);
                // Only the total is rounded to two places; the component values are stored as
                // returned.
                dado.addProperty("VALOR", vlrFunc.setScale(2, RoundingMode.HALF_EVEN));
                // Valores separados por componente
                dado.addProperty("vlrRetido", vlrRetido);
                dado.addProperty("parteEmpresa", parteEmpresa);
                dado.addProperty("inssIndividual", inssIndividual);
                dado.addProperty("sat", sat);
                dado.addProperty("vlrRat", vlrRat);
                dado.addProperty("vlrOutros", vlrOutros);
                dado.addProperty("vlrSestSenat", vlrSestSenat);
                dado.addProperty("curFPAS", curFPAS);

                // Removes the parentheses from the "(a,b)" lists so EVENTOS is a flat
                // comma-separated list, which may end with a trailing comma.
                eventosFunc = eventosFunc.replace("(", "");
                eventosFunc = eventosFunc.replace(")", "");

                dado.addProperty("EVENTOS", eventosFunc);

                dados.add(dado);

                // Soma dos valores de todos os funcionarios
                vlrFinanceiro = vlrFinanceiro.add(vlrFunc);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(rsFuncRateio, queFuncRateio);
            DBUtils.closeConnections(rsINSSRetido, queINSSRetido);
            DBUtils.closeConnections(rsSomaRateio, queSomaRateio);
            DBUtils.closeConnections(rsSEFunc, queSEFunc);
            DBUtils.closeConnections(rsIndividual, queIndividual);
            DBUtils.closeConnections(rsFPASFunc, queFPASFunc);
        }

        /*
         * Fim passo 2
         */

        return dados;
    }

    // Seta filtro de acordo com o parametro *@params.funcsGPS.CODFUNCS*
    private NativeSql setFiltroFuncs(NativeSql sql, String filtro) {
        if (sql != null && params.funcsGPS != null
                && !"".equals(JsonUtils.getString(params.funcsGPS, "CODFUNCS"))) {

            replaceQuery(sql, "/* FILTRO FUNCS */", filtro);
        }

        return sql;
    }

    // Seta filtro de acordo com *@tipoFolNFR*
    private NativeSql setFiltroFolha(NativeSql sql) {
        if (sql != null) {
            // tipoFolNFR is inserted directly into the IN list, so it must already be a
            // comma-separated list of quoted sheet types.
            replaceQuery(sql, "/* FILTRO TIPFOLHA */", "AND FOL.TIPFOLHA IN (" + tipoFolNFR + ") ");
        }

        return sql;
    }

}
