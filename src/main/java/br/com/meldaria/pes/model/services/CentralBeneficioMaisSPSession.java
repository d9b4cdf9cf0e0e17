/*
 * Concrete session-bean class the container uses for this service. It extends
 * CentralBeneficioMaisSPBean and adds only the EJB lifecycle callbacks, most of which forward to
 * that parent.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionContext;

public class CentralBeneficioMaisSPSession extends CentralBeneficioMaisSPBean implements javax.ejb.SessionBean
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
	 * Empty, so nothing stored by setSessionContext is released here.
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
	 * Paired with the no-argument create() on the home interface. Being empty, it adds no state
	 * beyond what the parent class and setSessionContext establish.
	 */
	public void ejbCreate()
		throws CreateException
	{
	}

}
