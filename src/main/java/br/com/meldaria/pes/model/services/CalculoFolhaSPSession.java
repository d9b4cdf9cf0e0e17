/*
 * Concrete session class for CalculoFolhaSPBean. ejbActivate, ejbPassivate, setSessionContext and
 * ejbRemove each forward to the inherited implementation. unsetSessionContext and ejbCreate are
 * empty.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CalculoFolhaSPSession extends CalculoFolhaSPBean implements SessionBean {
    @Override
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {}

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    /**
     * Matches CalculoFolhaSPHome.create(), which takes no arguments, so the container can create
     * instances.
     */
    public void ejbCreate() throws CreateException {}
}
