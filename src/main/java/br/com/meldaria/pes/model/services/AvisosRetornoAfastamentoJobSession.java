/*
 * Container-facing session bean class whose activation, passivation, context-setting and removal
 * callbacks forward to the inherited AvisosRetornoAfastamentoJobBean implementation. ejbCreate and
 * unsetSessionContext are empty and no fields or business methods are added, so all job behavior
 * comes from the superclass.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AvisosRetornoAfastamentoJobSession extends AvisosRetornoAfastamentoJobBean implements SessionBean {

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
		
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);		
	}

	
	public void unsetSessionContext() {
		
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();		
	}

	public void ejbCreate() throws CreateException {
		
	}

}
