/* Stand-in for the host platform's per-user screen settings: XML kept in TSICFG (CODUSU, CHAVE, CONFIG). */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;

public class ConfigUtils {

    /** The settings of the user for the resource, as XML; null when there are none. */
    public static Element getConfigAsXML(BigDecimal codUsu, String resourceID) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        String xml = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CONFIG FROM TSICFG WHERE CODUSU = :CODUSU AND CHAVE = :CHAVE");
            sql.setNamedParameter("CODUSU", codUsu);
            sql.setNamedParameter("CHAVE", resourceID);
            rs = sql.executeQuery();
            if (rs.next()) {
                xml = rs.getString("CONFIG");
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
        if (xml == null || xml.trim().isEmpty()) {
            return null;
        }
        Document doc = new SAXBuilder().build(new StringReader(xml));
        return (Element) doc.getRootElement().detach();
    }
}
