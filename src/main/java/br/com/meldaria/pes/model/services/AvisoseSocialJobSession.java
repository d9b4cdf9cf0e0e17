/*
 * Container-facing session class that adds EJB lifecycle hooks to AvisoseSocialJobBean.
 * Activation, passivation, setting the context and removal each delegate to the superclass, while
 * creation and unsetting the context do nothing.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AvisoseSocialJobSession extends AvisoseSocialJobBean implements SessionBean{

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

    public void unsetSessionContext(){
		
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

    /**
     * Nothing is set up on creation, so the bean depends only on superclass state and on the
     * context passed to setSessionContext.
     */
    public void ejbCreate() throws CreateException {
    
    }
	
}
