/*
 * Remote interface with a single void update operation that takes a ServiceContext.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface NumerodeDiasUteisValesSP
  extends EJBObject
{
  public abstract void updateDiasUteisVales(ServiceContext ctx)
    throws Exception, RemoteException;
}
