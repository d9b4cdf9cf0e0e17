/*
 * Remote interface of the occurrences session bean. Every operation takes a ServiceContext and
 * returns void, so request data is read from that context and results are written back into it.
 * Most operations declare Exception besides RemoteException. Instances come from
 * OcorrenciasSPHome.create().
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface OcorrenciasSP
  extends EJBObject
{
  public abstract void getFuncionarios(ServiceContext ctx)
    throws Exception, RemoteException;

  /**
   * This one and the next declare only RemoteException, so callers handle no checked application
   * exception for either.
   */
  public abstract void validaLicencaMaternidadeFunIntermitente(ServiceContext ctx)
    throws RemoteException;

  public abstract void validaLicencaMaternidadeFunIntermitenteFromCalculo(ServiceContext ctx)
          throws RemoteException;

  /**
   * Like the remaining operations, declares Exception as well as RemoteException, so callers must
   * be ready for any checked failure.
   */
  public abstract void getAfastamentos(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void lancaOcorrencias(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void getAfastamento(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void deleteOco(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void getMotivoAfast(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void getFuncOco(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void excluirAtestado(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void salvaOcorrencia(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void updateRecorrencia(ServiceContext ctx)
    throws Exception, RemoteException;

  public abstract void updateOcorrencia(ServiceContext ctx)
    throws Exception, RemoteException;

  /**
   * The leading capital in the name is part of the remote contract. Renaming it changes the method
   * clients invoke.
   */
  public  abstract void VerificaCodAfastamentoEsocial(ServiceContext ctx)
    throws Exception, RemoteException;

  public  abstract void atualizaFechamentoPopupAfastamentoEsocial(ServiceContext ctx)
    throws Exception, RemoteException;

  public  abstract void excluirOcorrencia(ServiceContext ctx)
    throws Exception, RemoteException;

  public  abstract void getOcoMesmoCID60Dias(ServiceContext ctx)
    throws Exception, RemoteException;

  public  abstract void enviar2230(ServiceContext ctx)
    throws Exception, RemoteException;

  public  abstract void isFuncionarioEmPeriodoDeFerias(ServiceContext ctx)
    throws Exception, RemoteException;

  public  abstract void pegaAnexos(ServiceContext ctx)
    throws Exception, RemoteException;

  public  abstract void apagaAnexos(ServiceContext ctx)
    throws Exception, RemoteException;

}
