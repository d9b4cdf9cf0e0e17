/*
 * Stand-in for the host database's eSocial functions and procedures (SNK_GET_DTREF_ESOCIAL,
 * SNK_GET_TPAMB_ESOCIAL, SNK_GET_DTREF_EXEC_ESOCIAL, SNK_INS_TABS_APOIO_ESOCIAL,
 * SNK_TAB_BASE_ESOCIAL and CONCATSTR), added to the stand-in database as aliases (functions.sql).
 * H2 passes the connection as the first parameter.
 */
package br.com.meldaria.jape.dao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class EsocialDatabaseFunctions {

    /** The generation in progress (status P or W), else the eSocial employer's reference and environment. */
    private static final String GERACAO = "SELECT REFERENCIA, TIPAMB FROM TFPPARAMESOCIAL WHERE STATUS IN ('P', 'W') ORDER BY REFERENCIA DESC";
    private static final String EMPREGADOR = "SELECT FPE.REFERENCIA FROM TFPEMP FPE JOIN TSIEMP EMP ON EMP.CODEMP = FPE.CODEMP"
            + " WHERE FPE.USADOESOCIAL = 'S' AND (EMP.CODEMPMATRIZ IS NULL OR EMP.CODEMPMATRIZ = EMP.CODEMP) ORDER BY FPE.CODEMP";

    private EsocialDatabaseFunctions() {
    }

    /** The eSocial reference: the month of the generation in progress, else of the eSocial employer. */
    public static Timestamp dtRefEsocial(Connection conn) throws SQLException {
        Timestamp ref = firstTimestamp(conn, GERACAO);
        if (ref == null) {
            ref = firstTimestamp(conn, EMPREGADOR);
        }
        return OracleFunctions.truncDate(ref, "MM");
    }

    /** The reference of the running execution: the generation in progress, else the eSocial reference. */
    public static Timestamp dtRefExecEsocial(Connection conn) throws SQLException {
        return dtRefEsocial(conn);
    }

    /** The environment ('P' production, 'T' test): of the generation in progress, else of TFPSAMB, else 'P'. */
    public static String tpAmbEsocial(Connection conn) throws SQLException {
        String amb = firstString(conn, GERACAO, 2);
        if (amb == null) {
            amb = firstString(conn, "SELECT CAST(AMBIENTE AS VARCHAR(10)) FROM TFPSAMB", 1);
        }
        return amb == null || "P".equals(amb.trim()) ? "P" : "T";
    }

    /**
     * SNK_INS_TABS_APOIO_ESOCIAL(company, reference, sequence, environment): writes the employer's
     * S-1000 row of the generation (TFPS1000, key the CNPJ root), which holds its sequence.
     */
    public static void insTabsApoioEsocial(Connection conn, BigDecimal codEmp, Timestamp ref, int sequencia, String tpAmb)
            throws SQLException {
        String sql = "INSERT INTO TFPS1000 (CHAVE, CODEMP, DTREF, SEQUENCIA, TPAMB, STATUS, ACAO, INDRETIF, DHINC, NMRAZAO)"
                + " SELECT NRINSCEMPREGADOR, CODEMP, ?, ?, ?, 'P', 'I', '1', CURRENT_TIMESTAMP, NMRAZAO FROM VGF_EVENTO_EMPREGADOR V"
                + " WHERE CODEMP = ? AND NRINSCEMPREGADOR IS NOT NULL AND NOT EXISTS (SELECT 1 FROM TFPS1000 S"
                + " WHERE S.CHAVE = V.NRINSCEMPREGADOR AND S.DTREF = ? AND S.SEQUENCIA = ? AND S.TPAMB = ?)";
        update(conn, sql, ref, sequencia, tpAmb, codEmp, ref, sequencia, tpAmb);
    }

    /**
     * SNK_TAB_BASE_ESOCIAL(company, reference, sequence, environment): writes the period's event
     * rows of the employer's workers (its own and its branches'): S-2200, keyed "CODEMP:CODFUNC" as
     * the module's admission loader keys it, for each one admitted up to the end of the month and
     * still employed at its start that has no S-2200 yet; keyed by the worker's CPF: S-2190 for each preliminary register (TFPRGPR) admitted up to the end of the
     * month that has no S-2190 yet, and S-1200 for each worker whose payroll of the month is
     * released for eSocial.
     */
    public static void tabBaseEsocial(Connection conn, BigDecimal codEmp, Timestamp ref, int sequencia, String tpAmb)
            throws SQLException {
        String empresas = " FUN.CODEMP IN (SELECT CODEMP FROM VGF_EVENTO_EMPREGADOR WHERE CODEMPMATRIZ = ?)";
        String s2200 = "INSERT INTO TFPS2200 (CHAVE, CODEMP, DTREF, SEQUENCIA, TPAMB, STATUS, ACAO, INDRETIF, DHINC, CPFTRAB, NMTRAB, DTADM)"
                + " SELECT FUN.CODEMP || ':' || FUN.CODFUNC, CAST(? AS NUMBER(10)), CAST(? AS DATE), CAST(? AS NUMBER(10)), CAST(? AS VARCHAR2(1)), 'P', 'I', '1', CURRENT_TIMESTAMP, FUN.CPF, FUN.NOMEFUNC, FUN.DTADM"
                + " FROM TFPFUN FUN WHERE" + empresas
                + " AND FUN.CPF IS NOT NULL AND FUN.DTADM < DATEADD(MONTH, 1, CAST(? AS DATE)) AND (FUN.DTDEM IS NULL OR FUN.DTDEM >= ?)"
                + " AND NOT EXISTS (SELECT 1 FROM TFPS2200 S WHERE S.CHAVE = FUN.CODEMP || ':' || FUN.CODFUNC AND S.TPAMB = ?)";
        update(conn, s2200, codEmp, ref, sequencia, tpAmb, codEmp, ref, ref, tpAmb);
        String s2190 = "INSERT INTO TFPS2190 (CHAVE, CODEMP, DTREF, SEQUENCIA, TPAMB, STATUS, ACAO, INDRETIF, DHINC, CPFTRAB, DTADM, MATRICULA)"
                + " SELECT FUN.CPF, CAST(? AS NUMBER(10)), CAST(? AS DATE), CAST(? AS NUMBER(10)), CAST(? AS VARCHAR2(1)), 'P', 'I', '1', CURRENT_TIMESTAMP, FUN.CPF, MIN(FUN.DTADM), MAX(FUN.MATRICULA)"
                + " FROM TFPRGPR FUN WHERE" + empresas + " AND FUN.CPF IS NOT NULL AND FUN.DTADM < DATEADD(MONTH, 1, CAST(? AS DATE))"
                + " AND NOT EXISTS (SELECT 1 FROM TFPS2190 S WHERE S.CHAVE = FUN.CPF AND S.TPAMB = ?) GROUP BY FUN.CPF";
        update(conn, s2190, codEmp, ref, sequencia, tpAmb, codEmp, ref, tpAmb);
        String s1200 = "INSERT INTO TFPS1200 (CHAVE, CODEMP, DTREF, SEQUENCIA, TPAMB, STATUS, ACAO, INDRETIF, DHINC, CPFTRAB, INDAPURACAO)"
                + " SELECT DISTINCT FUN.CPF, CAST(? AS NUMBER(10)), CAST(? AS DATE), CAST(? AS NUMBER(10)), CAST(? AS VARCHAR2(1)), 'P', 'I', '1', CURRENT_TIMESTAMP, FUN.CPF, '1'"
                + " FROM TFPFUN FUN JOIN TFPBAS BAS ON BAS.CODEMP = FUN.CODEMP AND BAS.CODFUNC = FUN.CODFUNC WHERE" + empresas
                + " AND FUN.CPF IS NOT NULL AND BAS.REFERENCIA = ? AND BAS.LIBESOCIAL = 'S'"
                + " AND NOT EXISTS (SELECT 1 FROM TFPS1200 S WHERE S.CHAVE = FUN.CPF AND S.DTREF = ? AND S.SEQUENCIA = ? AND S.TPAMB = ?)";
        update(conn, s1200, codEmp, ref, sequencia, tpAmb, codEmp, ref, ref, sequencia, tpAmb);
    }

    /** CONCATSTR(a, b, ...): the texts joined, a null counting as empty text. */
    public static String concatStr(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    private static void update(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    private static Timestamp firstTimestamp(Connection conn, String sql) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getTimestamp(1) : null;
        }
    }

    private static String firstString(Connection conn, String sql, int column) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(column) : null;
        }
    }
}
