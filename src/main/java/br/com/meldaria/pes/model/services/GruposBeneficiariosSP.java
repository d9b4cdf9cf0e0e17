/*
 * Remote client view of the two service operations; both take a ServiceContext and return void, so
 * results travel back through the context.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface GruposBeneficiariosSP
  extends EJBObject
{
  public abstract void getFuncionarios(ServiceContext ctx)
    throws Exception, RemoteException;
  
  public abstract void alterarBeneficio(ServiceContext ctx)
    throws Exception, RemoteException;
}
