/*
 * Concrete session class for the vínculo job. The container callbacks forward to the empty methods
 * of AtualizaVinculoJobBean, and ejbCreate does no setup, so onSchedule runs the inherited update
 * unchanged. unsetSessionContext is not a SessionBean callback and does nothing.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AtualizaVinculoJobSession extends AtualizaVinculoJobBean implements SessionBean {

    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {
    }

    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    /**
     * Cria uma nova instancia de <code>AtualizaVinculoJobSession</code>.
     * 
     * @throws CreateException
     *             Caso ocorra algum erro durante o create do EJB
     */
    public void ejbCreate() throws CreateException {
    }

}
