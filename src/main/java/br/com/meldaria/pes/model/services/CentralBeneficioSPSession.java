/*
 * Concrete session-bean class for CentralBeneficioSP. It extends CentralBeneficioSPBean and
 * supplies the EJB lifecycle callbacks, which mostly forward to the parent.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionContext;

public class CentralBeneficioSPSession extends CentralBeneficioSPBean implements javax.ejb.SessionBean
{

	public void ejbActivate()
		throws EJBException, RemoteException
	{
		super.ejbActivate();
	}

	public void ejbPassivate()
		throws EJBException, RemoteException
	{
		super.ejbPassivate();
	}
	
	public void setSessionContext(SessionContext ctx)
		throws EJBException, RemoteException
	{
		super.setSessionContext(ctx);
	}
	
	/**
	 * Does nothing, so anything kept from setSessionContext stays in place.
	 */
	public void unsetSessionContext()
	{
	}
	
	public void ejbRemove()
		throws EJBException, RemoteException
	{
		super.ejbRemove();
	}

	/**
	 * Matches the no-argument create() on the home interface. Being empty, creation adds no state
	 * of its own.
	 */
	public void ejbCreate()
		throws CreateException
	{
	}

}
