package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import com.google.gson.JsonArray;
import com.sun.rowset.CachedRowSetImpl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;

public class ProcessadorGuiaGPS {
    private ContextoFolha ctxFolha;
    private GuiaParams params;

    private Timestamp dtFim = null;
    private String codEmpList = "";
    private String funcsFolCondition = "";
    private String strEventosContribInd = "(-1)";
    private String regFiscal = "";
    private String tipoFolNFR = "";

    private ResultSet rsEmpresa = null;
    private CachedRowSetImpl rsVarsDinamicas = null;
    private CachedRowSetImpl rsCliRetencao = null;

    boolean booEmpresa = false;
    boolean booDepto = false;
    boolean booTomador = false;
    boolean booEhReceitaBruta = false;
    boolean temNextEmp = false;

    JsonArray dadosIndividuais;


    /**
     * This rewrites comment markers in the SQL text into real filters, then binds the parameters.
     * A null sql is returned untouched.
     */
    private NativeSql setFiltrosContribuinte(NativeSql sql) {
        if (sql != null) {
            if (rsEmpresa != null && temNextEmp) {
                // With a company cursor that has further rows, the single-employee join is dropped
                // so the query covers every employee.
                replaceQuery(sql, "=  FUN.CODFUNC AND FOL.CODFUNC = :CODFUNC", "= FUN.CODFUNC");
            }

            setFiltroFuncs(sql, funcsFolCondition);

            // When grouping by head office, this also takes in the companies whose CODEMPMATRIZ is
            // the given company.
            if (booEmpresa && params.groupByMatriz) {
                replaceQuery(sql, "/*INSS*/", " OR FUN.CODEMP IN (SELECT CODEMP FROM TSIEMP WHERE CODEMPMATRIZ = :CODEMP)");
            }

            // The folha-type filter is added only outside the receita bruta case. tipoFolNFR is
            // pasted in as a raw list and must already be valid SQL.
            if (!booEhReceitaBruta) {
                replaceQuery(sql, "/* FILTRO TIPFOLHA */", " AND FOL.TIPFOLHA IN (" + tipoFolNFR + ") ");
            }

            // The department filter truncates the department code by DIVMULT, so a parent code
            // matches all of its children. A CODDEP of -1 turns the filter off.
            if (booDepto) {
                replaceQuery(sql, "/* FILTRO CODDEP */", "AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT  = :CODDEP) OR (:CODDEP = -1))");
            } else if (booTomador) {
                replaceQuery(sql, "/*GUIATOMADOR", "");
                replaceQuery(sql, "GUIATOMADOR*/", "");

                replaceQuery(sql, "DATINI",
                        "CASE WHEN FOL.TIPFOLHA <> 'C' " +
                                "THEN :REFERENCIA " +
                                "ELSE" +
                                "(SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') " +
                                "END");
                replaceQuery(sql, "DATFIM",
                        "CASE WHEN FOL.TIPFOLHA <> 'C' " +
                                "THEN :DATFIM " +
                                "ELSE (SELECT SNK_DATE_ADD(SNK_DATE_ADD(REFERENCIA, 'MM', 1), 'DD', -1) FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') " +
                                "END");

                replaceQuery(sql, "/* FILTRO TOMADOR */", " AND TOM.CODPARC = :CODPARC");
                sql.setNamedParameter("DATFIM", dtFim);
            }

            // An empty event list would produce "IN " with no list, so it falls back to (-1),
            // which matches no event.
            if ("".equals(strEventosContribInd)) {
                replaceQuery(sql, "/* FILTRO EVENTOS */", " AND FOL.CODEVENTO IN (-1)");
            } else {
                replaceQuery(sql, "/* FILTRO EVENTOS */", " AND FOL.CODEVENTO IN " + strEventosContribInd + "");
            }

            sql.setNamedParameter("REFERENCIA", dtFim);
            sql.setNamedParameter("TIPREGFIS", regFiscal);
        }

        return sql;
    }

    public JsonArray getDadosIndividuais() throws Exception {

        return dadosIndividuais;
    }

    private JsonArray getEmpresas(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;

        final JsonArray result = new JsonArray();

        try {
            sql = new NativeSql(jdbc);

            // codEmpList is pasted in unchanged and must be a parenthesized list, for example
            // "(1,2)". The query returns both the listed companies and their branches.
            sql.appendSql("SELECT CODEMP FROM TSIEMP WHERE CODEMPMATRIZ IN " + codEmpList + "" +
                    " OR CODEMP IN " + codEmpList + "");

            rs = sql.executeQuery();

            while (rs.next()) {
                result.add(getJson("CODEMP", rs.getBigDecimal("CODEMP")));
            }

        } catch (Exception e) {
            System.err.printf("Erro ao consultar registro: %s", e.getMessage());
            e.printStackTrace();
            return result;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }

        return result;
    }

    public void release() {
        if (ctxFolha != null) {
            ctxFolha.release();
        }
    }

    /**
     * This reads rsVarsDinamicas at its current row, so the caller must have positioned it
     * already. It also expects every key set up by inicializaMapVlrsGPS to be present.
     */
    private HashMap<String, BigDecimal> manipulaSalFamilia(HashMap<String, BigDecimal> vlrsGPS) throws Exception {
        BigDecimal vlrSalFamilia = vlrsGPS.get("VLR_SAL_FAMILIA");
        BigDecimal curCompensaEmp = vlrsGPS.get("CUR_COMPENSA_EMP");
        BigDecimal curVlrCredUtilizado = vlrsGPS.get("CUR_VLR_CRED_UTILIZADO");
        BigDecimal vlrOutros = vlrsGPS.get("VLR_OUTROS");

        // This runs only when the dynamic SALFAMILIA value is positive and something is left to
        // offset it. Otherwise the map is returned unchanged and VLR_SAL_FAMILIA keeps its
        // incoming value.
        if (rsVarsDinamicas.getBigDecimal("SALFAMILIA").compareTo(BigDecimal.ZERO) > 0 &&
                (curCompensaEmp.compareTo(BigDecimal.ZERO) > 0 || vlrOutros.compareTo(BigDecimal.ZERO) > 0)) {
            vlrSalFamilia = rsVarsDinamicas.getBigDecimal("SALFAMILIA");

            // Salário-família is offset first against the company compensation and then against
            // VLR_OUTROS. Example: family 100, company 60, outros 30. The company drops to 0 and
            // 60 is counted as credit used. Family goes to 40, then to 10 with outros 0.
            if (curCompensaEmp.compareTo(vlrSalFamilia) >= 0) {
                curCompensaEmp = curCompensaEmp.subtract(vlrSalFamilia);
                curVlrCredUtilizado = curVlrCredUtilizado.add(vlrSalFamilia);

                vlrSalFamilia = BigDecimal.ZERO;
            } else {
                vlrSalFamilia = vlrSalFamilia.subtract(curCompensaEmp);
                curVlrCredUtilizado = curVlrCredUtilizado.add(curCompensaEmp);
                curCompensaEmp = BigDecimal.ZERO;

                // VLR_OUTROS MAIOR QUE O VALOR SALARIO FAMILIA?
                if (vlrOutros.compareTo(vlrSalFamilia) > 0) {
                    vlrOutros = vlrOutros.subtract(vlrSalFamilia);
                    vlrSalFamilia = BigDecimal.ZERO;
                } else {
                    vlrSalFamilia = vlrSalFamilia.subtract(vlrOutros);
                    vlrOutros = BigDecimal.ZERO;
                }
            }

            vlrsGPS.put("VLR_SAL_FAMILIA", vlrSalFamilia);
            vlrsGPS.put("CUR_COMPENSA_EMP", curCompensaEmp);
            vlrsGPS.put("CUR_VLR_CRED_UTILIZADO", curVlrCredUtilizado);
            vlrsGPS.put("VLR_OUTROS", vlrOutros);
        }

        return vlrsGPS;
    }

    /**
     * This applies the same offset order as manipulaSalFamilia, using the dynamic NATALIDADE
     * value. It depends on the same current-row and initialized-map conditions.
     */
    private HashMap<String, BigDecimal> manipulaSalMaternidade(HashMap<String, BigDecimal> vlrsGPS) throws Exception {
        BigDecimal vlrSalMaternidade = vlrsGPS.get("VLR_SAL_MATERNIDADE");
        BigDecimal curCompensaEmp = vlrsGPS.get("CUR_COMPENSA_EMP");
        BigDecimal curVlrCredUtilizado = vlrsGPS.get("CUR_VLR_CRED_UTILIZADO");
        BigDecimal vlrOutros = vlrsGPS.get("VLR_OUTROS");

        if (rsVarsDinamicas.getBigDecimal("NATALIDADE").compareTo(BigDecimal.ZERO) > 0 &&
                (curCompensaEmp.compareTo(BigDecimal.ZERO) > 0 || vlrOutros.compareTo(BigDecimal.ZERO) > 0)) {
            vlrSalMaternidade = rsVarsDinamicas.getBigDecimal("NATALIDADE");

            if (curCompensaEmp.compareTo(vlrSalMaternidade) >= 0) {
                curCompensaEmp = curCompensaEmp.subtract(vlrSalMaternidade);
                curVlrCredUtilizado = curVlrCredUtilizado.add(vlrSalMaternidade);
                vlrSalMaternidade = BigDecimal.ZERO;
            } else {
                vlrSalMaternidade = vlrSalMaternidade.subtract(curCompensaEmp);
                curVlrCredUtilizado = curVlrCredUtilizado.add(curCompensaEmp);
                curCompensaEmp = BigDecimal.ZERO;

                // VLR_OUTROS MAIOR QUE O VALOR SALARIO MATERNIDADE?
                if (vlrOutros.compareTo(vlrSalMaternidade) > 0) {
                    vlrOutros = vlrOutros.subtract(vlrSalMaternidade);
                    vlrSalMaternidade = BigDecimal.ZERO;
                } else {
                    vlrSalMaternidade = vlrSalMaternidade.subtract(vlrOutros);
                    vlrOutros = BigDecimal.ZERO;
                }
            }

            vlrsGPS.put("VLR_SAL_MATERNIDADE", vlrSalMaternidade);
            vlrsGPS.put("CUR_COMPENSA_EMP", curCompensaEmp);
            vlrsGPS.put("CUR_VLR_CRED_UTILIZADO", curVlrCredUtilizado);
            vlrsGPS.put("VLR_OUTROS", vlrOutros);
        }

        return vlrsGPS;
    }

    /**
     * This distributes the company's compensation over the partner credits whose ORDEM matches
     * ordem. Each use is written back through alterarValorCompensacao, and the running totals are
     * returned in the same map.
     */
    private HashMap<String, BigDecimal> manipulaCompensacoes(JdbcWrapper jdbc, int ordem, Timestamp datRef, HashMap<String, BigDecimal> vlrsGPS) throws Exception {
        BigDecimal curCompensaEmp = vlrsGPS.get("CUR_COMPENSA_EMP");
        BigDecimal curVlrCredUtilizado = vlrsGPS.get("CUR_VLR_CRED_UTILIZADO");
        BigDecimal vlrOutros = vlrsGPS.get("VLR_OUTROS");
        BigDecimal curCompensaParceiro = vlrsGPS.get("CUR_COMPENSA_PARCEIRO");
        BigDecimal curVlrCompensado = vlrsGPS.get("CUR_VLR_COMPENSADO");

        // CASO O VALOR COMPENSADO PARA ESSA EMPRESA SEJA MAIOR QUE 0, VAMOS
        // EXECUTAR A MANIPULAÇÃO DOS CRÉDITOS
        if (curCompensaEmp.compareTo(BigDecimal.ZERO) > 0) {
            // The cursor is shared across calls, so it is rewound here. Each call then walks the
            // partner credits from the first row.
            if (!rsCliRetencao.isBeforeFirst()) {
                rsCliRetencao.beforeFirst();
            }
            // Stops at the first partner row once both the company's compensation and VLR_OUTROS
            // reach zero. Rows whose ORDEM differs from the given ordem are read past without
            // being used.
            while (rsCliRetencao.next() && (curCompensaEmp.compareTo(BigDecimal.ZERO) > 0 || vlrOutros.compareTo(BigDecimal.ZERO) > 0)) {

                if (BigDecimal.valueOf(ordem).compareTo(rsCliRetencao.getBigDecimal("ORDEM")) == 0) {
                    curCompensaParceiro = (rsCliRetencao.getBigDecimal("VLRCREDITO"));

                    if (curCompensaEmp.compareTo(curCompensaParceiro) > 0) {
                        curCompensaEmp = curCompensaEmp.subtract(curCompensaParceiro);
                        curVlrCredUtilizado = curVlrCredUtilizado.add(curCompensaParceiro);
                    } else {
                        // The partner credit covers the whole remaining company compensation. The
                        // amount used is capped at what the company still has, and the rest of the
                        // credit may be absorbed by VLR_OUTROS. Example: company 100, credit 150,
                        // outros 80. The 50 left on the credit comes from outros, leaving outros
                        // 30 and partner compensation 150. With outros 20, the partner gets 100 +
                        // 20 = 120 and outros becomes 0.
                        curCompensaParceiro = curCompensaEmp;
                        curVlrCredUtilizado = curVlrCredUtilizado.add(curCompensaEmp);

                        if (vlrOutros.compareTo((rsCliRetencao.getBigDecimal("VLRCREDITO")).subtract(curCompensaEmp)) > 0) {
                            vlrOutros = vlrOutros.subtract((rsCliRetencao.getBigDecimal("VLRCREDITO")).subtract(curCompensaEmp));
                            curCompensaParceiro = rsCliRetencao.getBigDecimal("VLRCREDITO");
                        } else {
                            curCompensaParceiro = curCompensaParceiro.add(vlrOutros);
                            vlrOutros = BigDecimal.ZERO;
                        }

                        curCompensaEmp = BigDecimal.ZERO;
                    }

                    // The compensation row is updated only when a positive amount was taken from
                    // this partner.
                    if (curCompensaParceiro.compareTo(BigDecimal.ZERO) > 0) {
                        curVlrCompensado = curVlrCompensado.add(curCompensaParceiro);

                        BigDecimal nuCompensacao = rsCliRetencao.getBigDecimal("NUCOMPENSACAO");
                        BigDecimal sequencia = rsCliRetencao.getBigDecimal("SEQUENCIA");
                        final Timestamp datCompensacao = rsCliRetencao.getTimestamp("DTCOMPENSACAO");

                        // ALTERO O VALOR COMPENSADO
                        this.alterarValorCompensacao(jdbc, nuCompensacao, sequencia, datCompensacao, datRef, curCompensaParceiro, params.tipFolhaGps);
                    }
                }
            }

            vlrsGPS.put("CUR_COMPENSA_EMP", curCompensaEmp);
            vlrsGPS.put("CUR_VLR_CRED_UTILIZADO", curVlrCredUtilizado);
            vlrsGPS.put("VLR_OUTROS", vlrOutros);
            vlrsGPS.put("CUR_COMPENSA_PARCEIRO", curCompensaParceiro);
            vlrsGPS.put("CUR_VLR_COMPENSADO", curVlrCompensado);
        }

        return vlrsGPS;
    }

    /**
     * The argument is ignored and a fresh map is always returned. Every key read by the manipula
     * methods starts at zero, so none of them sees a null.
     */
    private HashMap<String, BigDecimal> inicializaMapVlrsGPS(HashMap<String, BigDecimal> mapVlrsGPS) {
        mapVlrsGPS = new HashMap<String, BigDecimal>();
        mapVlrsGPS.put("CUR_CREDITO", BigDecimal.ZERO);
        mapVlrsGPS.put("CUR_COMPENSA_EMP", BigDecimal.ZERO);
        mapVlrsGPS.put("CUR_VLR_CRED_UTILIZADO", BigDecimal.ZERO);
        mapVlrsGPS.put("CUR_COMPENSA_PARCEIRO", BigDecimal.ZERO);
        mapVlrsGPS.put("VLR_OUTROS", BigDecimal.ZERO);
        mapVlrsGPS.put("VLR_SAL_FAMILIA", BigDecimal.ZERO);
        mapVlrsGPS.put("VLR_SAL_MATERNIDADE", BigDecimal.ZERO);
        mapVlrsGPS.put("CUR_VLR_COMPENSADO", BigDecimal.ZERO);

        return mapVlrsGPS;
    }

    private static class ParceiroNatureza {
        BigDecimal CODPARC;
        BigDecimal CODNATFPAS;

        /**
         * Any field name other than "CODPARC" returns CODNATFPAS.
         */
        BigDecimal get(String field) {
            if ("CODPARC".equals(field)) {
                return CODPARC;
            }
            return CODNATFPAS;
        }
    }

}
