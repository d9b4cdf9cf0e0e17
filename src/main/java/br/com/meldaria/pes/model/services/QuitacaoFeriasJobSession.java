/*
 * Session bean class that ties QuitacaoFeriasJobBean to the EJB container. Activation,
 * passivation, context setup and removal are passed straight to the superclass, so the lifecycle
 * behaviour lives there.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * This is the bean class for the QuitacaoFeriasJobSession enterprise bean.
 */
public class QuitacaoFeriasJobSession extends QuitacaoFeriasJobBean implements SessionBean {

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
   * The container calls this after setSessionContext on each create(); it adds no setup of its
   * own.
   */
  public void ejbCreate() throws CreateException {

  }
}
