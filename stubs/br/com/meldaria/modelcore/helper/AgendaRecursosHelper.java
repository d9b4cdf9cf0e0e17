/* Stand-in for the host platform's resource calendar: events of TCSEAG (NUEVENTO, CODUSU, NUSELECAO, CODETAPA,
 * NUCURRICULO, DHINICIO, DHFINAL, CANCELADO), read from an "agendamento" element (attributes or child elements). */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import org.jdom.Element;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class AgendaRecursosHelper {

    /** Inserts the event, or updates it when NUEVENTO names an existing one. */
    public void salvar(EntityFacade entityFacade, BigDecimal codUsu, Element agendamento) throws Exception {
        JdbcWrapper jdbc = entityFacade.getJdbcWrapper();
        jdbc.openSession();
        try {
            BigDecimal nuEvento = number(agendamento, "NUEVENTO");
            boolean existe = nuEvento != null && existe(jdbc, nuEvento);
            if (nuEvento == null) {
                nuEvento = proximo(jdbc);
            }
            BigDecimal codUsuEvento = number(agendamento, "CODUSU");
            NativeSql sql = new NativeSql(jdbc);
            try {
                if (existe) {
                    sql.appendSql("UPDATE TCSEAG SET CODUSU = :CODUSU, NUSELECAO = :NUSELECAO, CODETAPA = :CODETAPA, "
                            + "NUCURRICULO = :NUCURRICULO, DHINICIO = :DHINICIO, DHFINAL = :DHFINAL, CANCELADO = 'N' WHERE NUEVENTO = :NUEVENTO");
                } else {
                    sql.appendSql("INSERT INTO TCSEAG (NUEVENTO, CODUSU, NUSELECAO, CODETAPA, NUCURRICULO, DHINICIO, DHFINAL, CANCELADO) "
                            + "VALUES (:NUEVENTO, :CODUSU, :NUSELECAO, :CODETAPA, :NUCURRICULO, :DHINICIO, :DHFINAL, 'N')");
                }
                sql.setNamedParameter("NUEVENTO", nuEvento);
                sql.setNamedParameter("CODUSU", codUsuEvento != null ? codUsuEvento : codUsu);
                sql.setNamedParameter("NUSELECAO", number(agendamento, "NUSELECAO"));
                sql.setNamedParameter("CODETAPA", number(agendamento, "CODETAPA"));
                sql.setNamedParameter("NUCURRICULO", number(agendamento, "NUCURRICULO"));
                sql.setNamedParameter("DHINICIO", date(agendamento, "DHINICIO"));
                sql.setNamedParameter("DHFINAL", date(agendamento, "DHFINAL"));
                sql.executeUpdate();
            } finally {
                NativeSql.releaseResources(sql);
            }
            agendamento.setAttribute("NUEVENTO", nuEvento.toString());
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public void cancelarEvento(EntityFacade entityFacade, BigDecimal codUsu, Element agendamento) throws Exception {
        BigDecimal nuEvento = number(agendamento, "NUEVENTO");
        if (nuEvento == null) {
            throw new IllegalArgumentException("Evento da agenda não informado para cancelamento.");
        }
        JdbcWrapper jdbc = entityFacade.getJdbcWrapper();
        jdbc.openSession();
        NativeSql sql = new NativeSql(jdbc);
        try {
            sql.appendSql("UPDATE TCSEAG SET CANCELADO = 'S' WHERE NUEVENTO = :NUEVENTO");
            sql.setNamedParameter("NUEVENTO", nuEvento);
            sql.executeUpdate();
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private static boolean existe(JdbcWrapper jdbc, BigDecimal nuEvento) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        try {
            sql.appendSql("SELECT 1 FROM TCSEAG WHERE NUEVENTO = :NUEVENTO");
            sql.setNamedParameter("NUEVENTO", nuEvento);
            try (ResultSet rs = sql.executeQuery()) {
                return rs.next();
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    private static BigDecimal proximo(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        try {
            sql.appendSql("SELECT COALESCE(MAX(NUEVENTO), 0) + 1 FROM TCSEAG");
            try (ResultSet rs = sql.executeQuery()) {
                rs.next();
                return rs.getBigDecimal(1);
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    private static String value(Element el, String name) {
        String v = el.getAttributeValue(name);
        if (v == null) {
            v = el.getChildTextTrim(name);
        }
        return v == null || v.trim().isEmpty() ? null : v.trim();
    }

    private static BigDecimal number(Element el, String name) {
        String v = value(el, name);
        return v == null ? null : new BigDecimal(v);
    }

    private static Timestamp date(Element el, String name) throws Exception {
        String v = value(el, name);
        if (v == null) {
            return null;
        }
        String[] patterns = { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };
        for (String p : patterns) {
            SimpleDateFormat fmt = new SimpleDateFormat(p);
            fmt.setLenient(false);
            try {
                return new Timestamp(fmt.parse(v).getTime());
            } catch (java.text.ParseException ignored) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("Data inválida em " + name + ": " + v);
    }
}
