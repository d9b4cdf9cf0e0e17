/* Stand-in for the host platform's system parameters: rows of TSIPAR (CHAVE, TIPO, LOGICO, INTEIRO,
 * NUMDEC, DATA, TEXTO, CODUSU), typed by TIPO; defaults for parameters whose callers cannot take null. */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class MGECoreParameter {

    /** Keys named by the callers' messages under another TSIPAR key (FuncionarioListener: FPHISTLOTACAO). */
    private static final Map<String, String> ALIASES = new HashMap<>();

    /** Values used when the parameter has no row, for callers that unbox or dereference the value. */
    private static final Map<String, Object> DEFAULTS = new HashMap<>();

    static {
        ALIASES.put("com.cod.hist.ocorrencia.mudanca.cargo", "FPHISTLOTACAO");

        DEFAULTS.put("com.consiste.tomador.departamento", Boolean.FALSE);
        DEFAULTS.put("com.aceita.cpf.funcionario.repetido", Boolean.FALSE);
        DEFAULTS.put("folha.inss.mes.a.mes", Boolean.FALSE);
        DEFAULTS.put("folha.regra.fiscal", BigDecimal.ZERO);
        DEFAULTS.put("folha.ordem.do.calculo", BigDecimal.ZERO);
        DEFAULTS.put("folha.percentual.desc.max", BigDecimal.ZERO);
        DEFAULTS.put("folha.folga.segunda", Boolean.FALSE);
        DEFAULTS.put("folha.folga.terca", Boolean.FALSE);
        DEFAULTS.put("folha.folga.quarta", Boolean.FALSE);
        DEFAULTS.put("folha.folga.quinta", Boolean.FALSE);
        DEFAULTS.put("folha.folga.sexta", Boolean.FALSE);
        DEFAULTS.put("folha.folga.sabado", Boolean.FALSE);
        DEFAULTS.put("folha.folga.domingo", Boolean.TRUE);
        DEFAULTS.put("br.com.meldaria.folha.qtd.casas.decimais.indice.evento.visual", BigDecimal.valueOf(2));
        DEFAULTS.put("mgepes.tempo.inmemorydataset.batida.ponto", BigDecimal.valueOf(5));
    }

    public static Object getParameter(String name) throws Exception {
        return read(name, null);
    }

    /** Parameter of a module (e.g. "mge.pes"); the key alone names the row. */
    public static Object getParameter(String module, String name) throws Exception {
        return read(name, null);
    }

    /** Parameter of one user: the row with CODUSU = userID, else the general row. */
    public static Object getParameter(String name, int userID) throws Exception {
        return read(name, BigDecimal.valueOf(userID));
    }

    public static Object getParameter(String name, BigDecimal userID) throws Exception {
        return read(name, userID);
    }

    public static boolean getParameterAsBoolean(String name) throws Exception {
        Object value = read(name, null);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("S".equalsIgnoreCase(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public static int getParameterAsInt(String name) throws Exception {
        Object value = read(name, null);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0;
        }
        return new BigDecimal(value.toString().trim()).intValue();
    }

    public static String getParameterAsString(String name) throws Exception {
        Object value = read(name, null);
        return value == null ? null : value.toString();
    }

    private static Object read(String name, BigDecimal codUsu) throws Exception {
        Object value = readRow(name, codUsu);
        if (value == null && ALIASES.containsKey(name)) {
            value = readRow(ALIASES.get(name), codUsu);
        }
        if (value == null) {
            value = DEFAULTS.get(name);
        }
        return value;
    }

    private static Object readRow(String key, BigDecimal codUsu) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT TIPO, LOGICO, INTEIRO, NUMDEC, DATA, TEXTO FROM TSIPAR WHERE CHAVE = :CHAVE");
            if (codUsu != null) {
                sql.appendSql(" AND (CODUSU = :CODUSU OR CODUSU IS NULL OR CODUSU = 0) ORDER BY CASE WHEN CODUSU = :CODUSU THEN 0 ELSE 1 END");
                sql.setNamedParameter("CODUSU", codUsu);
            } else {
                sql.appendSql(" AND (CODUSU IS NULL OR CODUSU = 0)");
            }
            sql.setNamedParameter("CHAVE", key);
            rs = sql.executeQuery();
            if (!rs.next()) {
                return null;
            }
            String tipo = rs.getString("TIPO") == null ? "" : rs.getString("TIPO").trim().toUpperCase();
            switch (tipo) {
                case "L":
                    return rs.getString("LOGICO") == null ? null : Boolean.valueOf("S".equals(rs.getString("LOGICO")));
                case "I":
                case "C":
                    return rs.getBigDecimal("INTEIRO");
                case "F":
                    return rs.getBigDecimal("NUMDEC");
                case "D":
                    return rs.getTimestamp("DATA");
                case "T":
                    return rs.getString("TEXTO");
                default:
                    // No type: the first filled column answers.
                    if (rs.getString("LOGICO") != null) {
                        return Boolean.valueOf("S".equals(rs.getString("LOGICO")));
                    }
                    if (rs.getBigDecimal("INTEIRO") != null) {
                        return rs.getBigDecimal("INTEIRO");
                    }
                    if (rs.getBigDecimal("NUMDEC") != null) {
                        return rs.getBigDecimal("NUMDEC");
                    }
                    if (rs.getTimestamp("DATA") != null) {
                        return rs.getTimestamp("DATA");
                    }
                    return rs.getString("TEXTO");
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
}
