/*
 * Remote interface with one void operation that answers through the ServiceContext passed to it.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface NovidadesPessoalSP
  extends EJBObject
{
  public abstract void getNovidades(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}
