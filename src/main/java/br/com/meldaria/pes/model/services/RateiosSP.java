/*
 * Remote business interface for loading and changing rateios. Each operation takes a
 * ServiceContext and returns void, so any output must travel through that argument.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RateiosSP extends EJBObject {
  public abstract void loadFuncionarios(ServiceContext ctx) throws Exception, RemoteException;
  public abstract void loadDepartamentos(ServiceContext ctx) throws Exception, RemoteException;
  public abstract void loadEmpresas(ServiceContext ctx) throws Exception, RemoteException;
  public abstract void loadRateiosFuncionario(ServiceContext ctx) throws Exception, RemoteException;
  /**
   * Update and delete declare MGEModelException, while the load operations declare any Exception.
   */
  public abstract void atualizaRateiosFuncionarios(ServiceContext ctx) throws MGEModelException, RemoteException;
  public abstract void excluiRateiosFuncionarios(ServiceContext ctx) throws MGEModelException, RemoteException;
}
