/* Stand-in for the host platform's base of the service beans: keeps the container's session context. */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.MGEModelException;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class BaseSPBean implements SessionBean {

    private static final long serialVersionUID = 1L;

    protected SessionContext context;

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /** Marks the transaction for rollback and rethrows the failure as MGEModelException. */
    protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
        SPBeanUtils.throwExceptionRollingBack(e, context);
    }
}
