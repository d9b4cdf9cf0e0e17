/* Stand-in for the host platform's holiday calendar: the holidays of TSIFER (national by country,
 * state-wide by UF, or of one city), read from the database on each question. */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class FeriadoUtil {

    /** The host loads its holiday cache here; the stand-in reads TSIFER on every question, so there is nothing to load. */
    public static void inicializaFeriados() {
    }

    /**
     * True when data is a holiday in the city codCid: one of every place (no country, state or city),
     * a national one of the city's country (NACIONAL 'N'), a state one of its state ('E') or one of the
     * city itself. A recurring holiday (RECORRENTE 'S') counts on its day and month in every year.
     */
    public static boolean isFeriado(Timestamp data, BigDecimal codCid) throws Exception {
        if (data == null) {
            return false;
        }
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT 1 FROM TSIFER FER WHERE TO_CHAR(FER.DTFERIADO, 'DDMM') = :DIAMES "
                    + "AND (FER.RECORRENTE = 'S' OR TO_CHAR(FER.DTFERIADO, 'YYYY') = :ANO) "
                    + "AND ((NVL(FER.CODPAIS, 0) = 0 AND NVL(FER.CODUF, 0) = 0 AND NVL(FER.CODCID, 0) = 0) "
                    + "OR (FER.NACIONAL = 'N' AND FER.CODPAIS = (SELECT CASE WHEN NVL(UFS.CODPAIS, 0) = 0 THEN 55 ELSE UFS.CODPAIS END "
                    + "FROM TSICID CID LEFT JOIN TSIUFS UFS ON UFS.CODUF = CID.UF WHERE CID.CODCID = :CODCID)) "
                    + "OR (FER.NACIONAL = 'E' AND FER.CODUF = (SELECT CID.UF FROM TSICID CID WHERE CID.CODCID = :CODCID)) "
                    + "OR (NVL(FER.NACIONAL, 'C') NOT IN ('N', 'E') AND FER.CODCID = :CODCID))");
            sql.setNamedParameter("DIAMES", new SimpleDateFormat("ddMM").format(data));
            sql.setNamedParameter("ANO", new SimpleDateFormat("yyyy").format(data));
            sql.setNamedParameter("CODCID", codCid);
            try (ResultSet rs = sql.executeQuery()) {
                return rs.next();
            }
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
}
