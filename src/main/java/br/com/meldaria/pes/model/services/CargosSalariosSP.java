/*
 * Remote EJB interface declaring five service operations. Each takes a ServiceContext and returns
 * void, so it delivers its results through that context, and each may throw MGEModelException or
 * RemoteException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface CargosSalariosSP
  extends EJBObject
{
  public abstract void getAnalytics(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getFilterOptions(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getFiltredData(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getGeralEmpData(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getFuncsPorCBO(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}
