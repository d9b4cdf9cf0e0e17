/* Stand-in for the host platform's employee helper: the service taker (tomador) history in TFPTOM. */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class FuncionarioUtil {

    /** From dataIni on the employee serves codTomador: the open period before it is closed the day before,
     *  a period starting on dataIni is rewritten, otherwise a new open period is added. */
    public static void insereAtualizaTomador(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codTomador, Timestamp dataIni)
            throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            Timestamp agora = new Timestamp(System.currentTimeMillis());
            Object codUsu = br.com.meldaria.jape.util.JapeSessionContext.getProperty("usuario_logado");

            NativeSql fecha = new NativeSql(jdbc);
            try {
                fecha.appendSql("UPDATE TFPTOM SET DTFIM = :DTFIM, DHALTER = :DHALTER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC "
                        + "AND DTFIM IS NULL AND DTINICIO < :DTINICIO");
                fecha.setNamedParameter("DTFIM", new Timestamp(dataIni.getTime() - 24L * 60 * 60 * 1000));
                fecha.setNamedParameter("DHALTER", agora);
                fecha.setNamedParameter("CODEMP", codEmp);
                fecha.setNamedParameter("CODFUNC", codFunc);
                fecha.setNamedParameter("DTINICIO", dataIni);
                fecha.executeUpdate();
            } finally {
                NativeSql.releaseResources(fecha);
            }

            boolean existe;
            NativeSql busca = new NativeSql(jdbc);
            try {
                busca.appendSql("SELECT 1 FROM TFPTOM WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINICIO = :DTINICIO");
                busca.setNamedParameter("CODEMP", codEmp);
                busca.setNamedParameter("CODFUNC", codFunc);
                busca.setNamedParameter("DTINICIO", dataIni);
                try (ResultSet rs = busca.executeQuery()) {
                    existe = rs.next();
                }
            } finally {
                NativeSql.releaseResources(busca);
            }

            NativeSql grava = new NativeSql(jdbc);
            try {
                if (existe) {
                    grava.appendSql("UPDATE TFPTOM SET CODPARC = :CODPARC, CODUSU = :CODUSU, DHALTER = :DHALTER "
                            + "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINICIO = :DTINICIO");
                } else {
                    grava.appendSql("INSERT INTO TFPTOM (CODEMP, CODFUNC, CODPARC, DTINICIO, CODUSU, DHALTER) "
                            + "VALUES (:CODEMP, :CODFUNC, :CODPARC, :DTINICIO, :CODUSU, :DHALTER)");
                }
                grava.setNamedParameter("CODEMP", codEmp);
                grava.setNamedParameter("CODFUNC", codFunc);
                grava.setNamedParameter("CODPARC", codTomador);
                grava.setNamedParameter("DTINICIO", dataIni);
                grava.setNamedParameter("CODUSU", codUsu);
                grava.setNamedParameter("DHALTER", agora);
                grava.executeUpdate();
            } finally {
                NativeSql.releaseResources(grava);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
}
