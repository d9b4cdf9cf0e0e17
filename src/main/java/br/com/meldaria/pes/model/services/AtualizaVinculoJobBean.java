/*
 * Sets employees to VINCULO 10 once their second extension has expired. A scheduled call to
 * onSchedule runs one native UPDATE on TFPFUN that changes VINCULO from 60 to 10 for rows with
 * SITUACAO 1 and a DTVENCEXP2 before today. The private worker opens a JapeSession, takes the JDBC
 * wrapper from the core facade and opens the payroll session on it. It then runs the statement
 * and, in finally, releases the statement before closing the JDBC and Jape sessions. Errors are
 * printed at both levels and not rethrown, so the scheduler sees the call succeed.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.meldaria.util.TimeUtils;

import java.rmi.RemoteException;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * <p>
 * Classe responsável por atualizar o vínculo dos funcionários após a 2ª Prorrogação.
 */
public class AtualizaVinculoJobBean implements SessionBean {

    private static final long serialVersionUID = 1L;

    @Override
    public void ejbActivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * @ejbean.interface
     */
    public void onSchedule() throws Exception {
        try {
            this.atualizaVinculaAposExperiencia();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Atualiza o Vínculo de todos os Funcionários que já passaram da segunda Prorrogação,
     * mudando o VÍNCULO para Efetivo. (Vínculo 10)
     * 
     * @throws Exception
     */
    private void atualizaVinculaAposExperiencia() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            // Clearing the time makes the cut-off midnight. With the strict comparison below, a
            // DTVENCEXP2 of today is not changed yet, while one of yesterday is.
            Timestamp hoje = TimeUtils.clearTime(TimeUtils.getNow());

            sql = new NativeSql(jdbc);
            sql.appendSql("UPDATE TFPFUN");
            sql.appendSql(" SET VINCULO = 10");
            sql.appendSql(" WHERE SITUACAO = 1");
            sql.appendSql(" AND DTVENCEXP2 IS NOT NULL");
            sql.appendSql(" AND DTVENCEXP2 < :HOJE");
            // Only rows still at 60 change, so running the job again on the same day updates no
            // row a second time.
            sql.appendSql(" AND VINCULO = 60");
            sql.setNamedParameter("HOJE", hoje);

            sql.executeUpdate();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    }

}
