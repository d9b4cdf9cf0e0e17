/*
 * Remote interface of a session bean with six void operations. Each takes a ServiceContext, reads
 * its request from that context and writes any reply back into it. Clients obtain an instance
 * through MudancaLotacaoSPHome.create().
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface MudancaLotacaoSP
  extends EJBObject
{
  /**
   * Besides RemoteException, this operation declares only MGEModelException. The other five
   * declare the broader Exception.
   */
  public abstract void getFuncionarios(ServiceContext  ctx)
    throws MGEModelException, RemoteException;
  

  public  abstract void saveLotacao(ServiceContext  ctx)
    throws Exception, RemoteException;

  public  abstract void getFuncionariosSelecionados(ServiceContext  ctx)
    throws Exception, RemoteException;

  public  abstract void getLotacoesFuncionarios(ServiceContext  ctx)
    throws Exception, RemoteException;

  public  abstract void deleteLotacao(ServiceContext  ctx)
    throws Exception, RemoteException;

  public  abstract void updateLotacao(ServiceContext  ctx)
    throws Exception, RemoteException;
}
