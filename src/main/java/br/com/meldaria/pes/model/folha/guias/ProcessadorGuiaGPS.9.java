package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import com.meldaria.util.TimeUtils;
import com.sun.rowset.CachedRowSetImpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Builds the GPS guide figures for a company: INSS retained from payroll and finance, plus open
 * compensation balances per partner, written into rsVarsDinamicas.
 */
public class ProcessadorGuiaGPS {

    /**
     * Per-company pair cached in the Jape session by getCodFromFPAS; both fields stay null when
     * the company has no matching partner row.
     */
    private static class ParceiroNatureza {
        BigDecimal CODPARC;
        BigDecimal CODNATFPAS;

        /**
         * Any field name other than "CODPARC" returns CODNATFPAS, so a misspelled name silently
         * yields the nature code.
         */
        BigDecimal get(String field) {
            if ("CODPARC".equals(field))
                return CODPARC;

            return CODNATFPAS;
        }
    }

    private ResultSet rsINSSCab = null;
    private ResultSet rsINSSFin = null;
    private CachedRowSetImpl rsVarsDinamicas = null;

    boolean booComplementar = false;
    boolean booRetencaoCab = false;
    boolean booRetencaoFin = false;

    /**
     * True when at least one TFPCOM row already exists for this company, partner, nature and
     * reference date; used to avoid inserting a duplicate compensation.
     */
    private boolean existeCompensacao(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codParc, BigDecimal codNat, Timestamp datRef) throws Exception {
        boolean result = false;
        NativeSql sql = null;
        String query = "SELECT COUNT(1) AS COUNT FROM TFPCOM WHERE CODEMP=:CODEMP AND CODPARC=:CODPARC AND REFERENCIA=:REFERENCIA AND CODNATCOMP=:CODNATCOMP";
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODPARC", codParc);
            sql.setNamedParameter("CODNATCOMP", codNat);
            sql.setNamedParameter("REFERENCIA", datRef);
            rs = sql.executeQuery();
            if (rs.next()) {
                // COUNT always returns one row, so result only turns true on a positive count.
                result = rs.getBigDecimal("COUNT").compareTo(BigDecimal.ZERO) > 0;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }

    /**
     * Inserts the compensation header and then its first TFPVCO movement, both dated at the start
     * of the collection month.
     */
    private void insereCompensacaoINSS(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codParc, BigDecimal codNat, Timestamp datRef, Timestamp datRecolhimento, BigDecimal vlrOriginal, String obs, BigDecimal nuCompOrig, BigDecimal nuFin) throws Exception {
        NativeSql sql = null;
        String query = "INSERT INTO TFPCOM(CODEMP, REFERENCIA, CODPARC, CODNATCOMP," +
                "VLRORIGINAL, DTRECOLHIMENTO, OBSERVACAO, DTALTER, CODUSU, " +
                "NUCOMPENSACAO, NUFIN" +
                ")VALUES(:CODEMP, :REFERENCIA, :CODPARC, :CODNATCOMP," +
                ":VLRORIGINAL, :DTRECOLHIMENTO, :OBSERVACAO, :DTALTER," +
                ":CODUSU, :NUCOMPENSACAO, :NUFIN" +
                ")";
        try {
            // The new NUCOMPENSACAO is taken before the insert so the same key can be passed to
            // the movement row below.
            BigDecimal nuComp = FolhaUtils.getNewId(jdbc, "TFPCOM", "NUCOMPENSACAO");

            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("CODPARC", codParc);
            sql.setNamedParameter("CODNATCOMP", codNat);
            sql.setNamedParameter("VLRORIGINAL", vlrOriginal);
            sql.setNamedParameter("DTRECOLHIMENTO", datRecolhimento);
            // obs must not be null; trim is called on it directly.
            sql.setNamedParameter("OBSERVACAO", obs.trim());
            sql.setNamedParameter("DTALTER", TimeUtils.getNow());
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            sql.setNamedParameter("NUCOMPENSACAO", nuComp);
            sql.setNamedParameter("NUFIN", nuFin);
            sql.executeUpdate();
            // The original value becomes the compensation amount with zero handled and folha type
            // "N", so it lands in VLRCOMPENSACAO.
            insereContaCorrente(jdbc, nuComp, nuCompOrig, TimeUtils.getMonthStart(datRecolhimento) , TimeUtils.getMonthStart(datRecolhimento) , vlrOriginal , BigDecimal.ZERO , "N");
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
     * Writes one TFPVCO movement with SEQUENCIA 0. tipFolha routes the amount: "D" to the
     * 13th-salary column, "C" to the complementary column, anything else to VLRCOMPENSACAO.
     */
    private void insereContaCorrente(JdbcWrapper jdbc, BigDecimal nuComp, BigDecimal nuCompOrig, Timestamp datRef, Timestamp datCompensacao, BigDecimal vlrCompensacao, BigDecimal vlrManejado, String tipFolha) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("INSERT INTO TFPVCO");
            sql.appendSql("(NUCOMPENSACAO, DTCOMPENSACAO, SEQUENCIA, SALDOINICIAL,");
            sql.appendSql(" INDICE, VLRCORRIGIDO, VLRCOMPENSACAO, VLRMANEJADO,");
            sql.appendSql(" VLRSALDO, DTALTER, CODUSU, NUCOMPORIG,");
            sql.appendSql(" VLRCOMPDECTERC, VLRCOMPLEMENTAR)");
            sql.appendSql(" VALUES");
            sql.appendSql("(:NUCOMPENSACAO, :DTCOMPENSACAO, :SEQUENCIA, :SALDOINICIAL,");
            sql.appendSql(" :INDICE, :VLRCORRIGIDO, :VLRCOMPENSACAO, :VLRMANEJADO,");
            sql.appendSql(" :VLRSALDO, :DTALTER, :CODUSU, :NUCOMPORIG,");
            sql.appendSql(" :VLRCOMPDECTERC, :VLRCOMPLEMENTAR)");

            // A pure correction row has no compensated and no handled value; such a row is written
            // only when indice is positive.
            boolean booCorrecao = vlrCompensacao.compareTo(BigDecimal.ZERO) == 0 && vlrManejado.compareTo(BigDecimal.ZERO) == 0;

            BigDecimal sequencia = BigDecimal.ZERO;
            sql.setNamedParameter("NUCOMPENSACAO", nuComp);
            sql.setNamedParameter("DTCOMPENSACAO", datCompensacao);
            sql.setNamedParameter("SEQUENCIA", sequencia);

            BigDecimal vlrSaldoInicial = BigDecimal.ZERO;
            BigDecimal vlrComp = BigDecimal.ZERO;
            BigDecimal vlrComplementar = BigDecimal.ZERO;
            BigDecimal vlrCompDecTerc = BigDecimal.ZERO;
            BigDecimal vlrCorrigido = BigDecimal.ZERO;
            // vlrSaldoInicial is zero here, so this branch is never taken and the amount always
            // goes to one of the tipFolha columns.
            if (vlrSaldoInicial.compareTo(BigDecimal.valueOf(-1L)) == 0) {
                vlrSaldoInicial = vlrCompensacao;
            } else {
                if ("D".equals(tipFolha)) {
                    vlrCompDecTerc = FolhaUtils.trunc2(vlrCompensacao, 2);
                } else if ("C".equals(tipFolha)) {
                    vlrComplementar = FolhaUtils.trunc2(vlrCompensacao, 2);
                } else {
                    vlrComp = FolhaUtils.trunc2(vlrCompensacao, 2);
                }
            }
            sql.setNamedParameter("VLRCOMPENSACAO", vlrComp);
            sql.setNamedParameter("VLRCOMPDECTERC", vlrCompDecTerc);
            sql.setNamedParameter("VLRCOMPLEMENTAR", vlrComplementar);
            sql.setNamedParameter("VLRMANEJADO", FolhaUtils.trunc2(vlrManejado, 2));
            sql.setNamedParameter("SALDOINICIAL", FolhaUtils.trunc2(vlrSaldoInicial, 2));

            BigDecimal indice = BigDecimal.ZERO;
            if (booCorrecao) {
                sql.setNamedParameter("INDICE", indice);
            } else {
                sql.setNamedParameter("INDICE", indice);
            }
            // indice is always zero, so VLRCORRIGIDO is vlrSaldoInicial times 1.00, truncated; for
            // example 0 × 1.00 = 0.00.
            if (indice.compareTo(BigDecimal.ZERO) == 0) {
                vlrCorrigido = FolhaUtils.trunc2(vlrSaldoInicial.multiply(
                        BigDecimal.ONE.add(indice.divide(BigDecimal.valueOf(100L), 10, RoundingMode.HALF_EVEN)).setScale(2, RoundingMode.HALF_EVEN)), 2);
                sql.setNamedParameter("VLRCORRIGIDO", vlrCorrigido);
            } else {
                sql.setNamedParameter("VLRCORRIGIDO", FolhaUtils.trunc2(vlrSaldoInicial, 2));
            }

            // Balance = corrected value minus every deduction. With the initial balance at zero, a
            // compensation of 150.00 gives a saldo of -150.00.
            sql.setNamedParameter("VLRSALDO", vlrCorrigido.subtract(vlrComp).subtract(vlrManejado).subtract(vlrCompDecTerc).subtract(vlrComplementar));

            // A zero origin, or an origin equal to the row's own key, is stored as null, so a
            // movement never points to itself.
            if (nuCompOrig.compareTo(BigDecimal.ZERO) == 0 || nuCompOrig.compareTo(nuComp) == 0) {
                nuCompOrig = null;
                sql.setNamedParameter("NUCOMPORIG", nuCompOrig);
            } else {
                sql.setNamedParameter("NUCOMPORIG", nuCompOrig);
            }

            sql.setNamedParameter("DTALTER", TimeUtils.getNow());
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            // With indice fixed at zero, only non-correction rows reach executeUpdate.
            if (!booCorrecao || (booCorrecao && indice.compareTo(BigDecimal.ZERO) > 0)) {
                sql.executeUpdate();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql);
        }
    }

    /**
     * Sums, per compensation of the company, the VLRSALDO of its latest movement: highest
     * DTCOMPENSACAO up to the reference date, then highest SEQUENCIA on that date.
     */
    private BigDecimal getSaldoEmpresa(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codParc, Timestamp datRef) throws Exception {
        NativeSql sql = null;
        BigDecimal result = BigDecimal.ZERO;
        String query = "SELECT nullvalue(SUM(SAL.SALDOACOMPENSAR),0) AS SALDOANTERIOR " +
                "FROM TFPCOM COM " +
                "JOIN (SELECT VCO.NUCOMPENSACAO, VCO.VLRSALDO AS SALDOACOMPENSAR " +
                "FROM TFPVCO VCO " +
                "WHERE VCO.DTCOMPENSACAO = (SELECT MAX(DTCOMPENSACAO) " +
                "FROM TFPVCO " +
                "WHERE NUCOMPENSACAO = VCO.NUCOMPENSACAO " +
                "AND DTCOMPENSACAO <= :REFERENCIA) " +
                "AND VCO.SEQUENCIA = (SELECT MAX(SEQUENCIA) " +
                "FROM TFPVCO " +
                "WHERE NUCOMPENSACAO = VCO.NUCOMPENSACAO " +
                "AND DTCOMPENSACAO = VCO.DTCOMPENSACAO) " +
                "AND VCO.DTCOMPENSACAO <= :REFERENCIA) SAL ON SAL.NUCOMPENSACAO = COM.NUCOMPENSACAO " +
                "WHERE COM.CODEMP = :CODEMP " +
                "AND ((COM.CODPARC = :CODPARC) OR (:CODPARC = -1)) " +
                "AND COM.REFERENCIA <= :REFERENCIA " +
                "AND COM.CODPARC > 0";
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODPARC", codParc);
            sql.setNamedParameter("REFERENCIA", datRef);
            // nullvalue is a macro and must be translated to the current dialect before the query
            // runs.
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());

            rs = sql.executeQuery();
            if (rs.next()) {
                // nullvalue(SUM, 0) makes the result zero rather than null when nothing matches.
                result = rs.getBigDecimal("SALDOANTERIOR");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }

    private BigDecimal getCodNaturezaFPAS(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
        return getCodFromFPAS(jdbc, codEmp, "CODNATFPAS");
    }

    private BigDecimal getParcFPAS(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
        return getCodFromFPAS(jdbc, codEmp, "CODPARC");
    }

    /**
     * Loads CODNATFPAS and the partner whose CGC_CPF matches the company CGC in one query, so both
     * getters share a single lookup. A null CGC on both sides matches through nullvalue(..., 0).
     */
    private BigDecimal getCodFromFPAS(JdbcWrapper jdbc, BigDecimal codEmp, String field) throws Exception {
        // Result is cached per company in the current Jape session
        String cacheKey = ProcessadorGuiaGPS.class.getName() + "@getCodFromFPAS:" + codEmp;
        ParceiroNatureza parceiroNatureza = null;

        // Without a current session nothing is cached and every call queries again.
        if (JapeSession.hasCurrentSession()) {
            parceiroNatureza = (ParceiroNatureza) JapeSession.getProperty(cacheKey);
        }

        if (parceiroNatureza == null) {
            parceiroNatureza = new ParceiroNatureza();
            NativeSql queNat = null;
            try {
                queNat = new NativeSql(jdbc);
                queNat.appendSql("SELECT EMP.CODNATFPAS, PAR.CODPARC");
                queNat.appendSql(" FROM TFPEMP EMP, TSIEMP SEMP, TGFPAR PAR");
                queNat.appendSql(" WHERE EMP.CODEMP = :CODEMP AND SEMP.CODEMP = EMP.CODEMP AND nullvalue(SEMP.CGC, 0) = nullvalue(PAR.CGC_CPF, 0)");
                queNat.setNamedParameter("CODEMP", codEmp);
                ResultSet rs = queNat.executeQuery();
                // Only the first matching partner is kept when several share the same CGC.
                if (rs.next()) {
                    parceiroNatureza.CODNATFPAS = rs.getBigDecimal("CODNATFPAS");
                    parceiroNatureza.CODPARC = rs.getBigDecimal("CODPARC");
                }
            } finally {
                NativeSql.releaseResources(queNat);
            }

            if (JapeSession.hasCurrentSession()) {
                // The object is cached even when empty, so a company without a match is not
                // queried again within the session.
                JapeSession.putProperty(cacheKey, parceiroNatureza);
            }
        }

        return parceiroNatureza.get(field);
    }

    /**
     * Accumulates the total retained INSS from header and finance retentions plus typed credits,
     * less the 13th-salary debit, and records each part through saveOrUpdateRetencao. Type 2 marks
     * a retention, 1 a partner balance and 3 a deduction balance.
     */
    private void calculaTotalRetido(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codParc, Timestamp datRef) throws Exception {
        BigDecimal curTotalRetido = BigDecimal.ZERO;
        BigDecimal curRetencao13o = BigDecimal.ZERO;

        NativeSql queDigitados = null;
        ResultSet rsDigitados = null;
        NativeSql queSaldoParc = null;
        ResultSet rsSaldoParc = null;
        NativeSql queSaldoDeducao = null;
        ResultSet rsSaldoDeducao = null;

        try {
            // The cursors rsINSSCab and rsINSSFin must already be open and positioned before the
            // first row when their flags are set; they are consumed here and not rewound.
            if (booRetencaoCab) {
                while (rsINSSCab.next()) {
                    BigDecimal vlrINSS = rsINSSCab.getBigDecimal("VLRINSS");
                    curTotalRetido = curTotalRetido.add(vlrINSS);
                    saveOrUpdateRetencao(rsINSSCab.getBigDecimal("CODPARC"), BigDecimal.ZERO , BigDecimal.ZERO , vlrINSS, BigDecimal.valueOf(2L) , datRef , datRef );
                }
            }

            if (booRetencaoFin) {
                while (rsINSSFin.next()) {
                    BigDecimal vlrINSS = rsINSSFin.getBigDecimal("VLRINSS");
                    curTotalRetido = curTotalRetido.add(vlrINSS);
                    saveOrUpdateRetencao(rsINSSFin.getBigDecimal("CODPARC"), BigDecimal.ZERO , BigDecimal.ZERO , vlrINSS, BigDecimal.valueOf(2L) , datRef , datRef );
                }
            }

            queDigitados = getNativeSql(jdbc, "queDigitados");
            rsDigitados = getResultSet(jdbc, queDigitados, codEmp, codParc, datRef);
            if (rsDigitados != null) {
                while (rsDigitados.next()) {
                    BigDecimal vlrDigitado = rsDigitados.getBigDecimal("VLRDIGITADO");
                    BigDecimal vlrCredito = rsDigitados.getBigDecimal("CREDITO");
                    if (vlrCredito == null) vlrCredito = BigDecimal.ZERO;
                    // The credit column is added to the total, while the typed value is what gets
                    // recorded for the partner.
                    curTotalRetido = curTotalRetido.add(vlrCredito );
                    saveOrUpdateRetencao(rsDigitados.getBigDecimal("CODPARC"), BigDecimal.ZERO , BigDecimal.ZERO , vlrDigitado, BigDecimal.valueOf(2L) , datRef , datRef );
                }
            }

            curRetencao13o = getDebitoRetencao(jdbc, codEmp, codParc, datRef);

            // Example: retentions of 300.00 and a 13th debit of 120.00 leave 180.00, truncated to
            // two decimals.
            curTotalRetido = FolhaUtils.trunc2(curTotalRetido.subtract(curRetencao13o), 2);

            // A complementary guide carries no retained value, although the retentions above are
            // still recorded.
            if (booComplementar) curTotalRetido = BigDecimal.ZERO;
            // rsVarsDinamicas must be positioned on a row already, because updateBigDecimal writes
            // to the current row.
            rsVarsDinamicas.updateBigDecimal("VALORRETIDO", curTotalRetido);


            queSaldoParc = getNativeSql(jdbc, "queSaldoParc");
            rsSaldoParc = getResultSet(jdbc, queSaldoParc, codEmp, codParc, datRef);
            if (rsSaldoParc != null) {
                while (rsSaldoParc.next()) {
                    BigDecimal parc = rsSaldoParc.getBigDecimal("CODPARC");
                    BigDecimal nuCompensacao = rsSaldoParc.getBigDecimal("NUCOMPENSACAO");
                    BigDecimal sequencia = rsSaldoParc.getBigDecimal("SEQUENCIA");
                    BigDecimal valor = rsSaldoParc.getBigDecimal("SALDOACOMPENSAR");
                    Timestamp datRecolhimento = rsSaldoParc.getTimestamp("DTRECOLHIMENTO");
                    Timestamp datCompensacao = rsSaldoParc.getTimestamp("DTCOMPENSACAO");
                    saveOrUpdateRetencao(parc, nuCompensacao, sequencia, valor, BigDecimal.ONE , datRecolhimento, datCompensacao);
                }
            }

            queSaldoDeducao = getNativeSql(jdbc, "queSaldoDeducao");
            rsSaldoDeducao = getResultSet(jdbc, queSaldoDeducao, codEmp, codParc, datRef);
            if (rsSaldoDeducao != null) {
                while (rsSaldoDeducao.next()) {
                    BigDecimal parc = rsSaldoDeducao.getBigDecimal("CODPARC");
                    BigDecimal nuCompensacao = rsSaldoDeducao.getBigDecimal("NUCOMPENSACAO");
                    BigDecimal sequencia = rsSaldoDeducao.getBigDecimal("SEQUENCIA");
                    BigDecimal valor = rsSaldoDeducao.getBigDecimal("SALDOACOMPENSAR");
                    Timestamp datRecolhimento = rsSaldoDeducao.getTimestamp("DTRECOLHIMENTO");
                    Timestamp datCompensacao = rsSaldoDeducao.getTimestamp("DTCOMPENSACAO");
                    saveOrUpdateRetencao(parc, nuCompensacao, sequencia, valor, BigDecimal.valueOf(3L) , datRecolhimento, datCompensacao);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rsDigitados, queDigitados);
            DBUtils.closeConnections(rsSaldoParc, queSaldoParc);
            DBUtils.closeConnections(rsSaldoDeducao, queSaldoDeducao);
        }
    }

    /**
     * Binds the three shared parameters by name, so every named query run through here must use
     * exactly CODEMP, CODPARC and REFERENCIA. The macros are translated before the query executes.
     */
    private ResultSet getResultSet(JdbcWrapper jdbc, NativeSql sql, BigDecimal codEmp, BigDecimal codParc, Timestamp datRef) throws Exception {
        ResultSet result = null;
        try {
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODPARC", codParc);
            sql.setNamedParameter("REFERENCIA", datRef);
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            result = sql.executeQuery();
        } catch (Exception e) {
            throw e;
        }
        return result;
    }
}
