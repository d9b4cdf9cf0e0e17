/*
 * Remote EJB interface with thirteen operations, each taking a ServiceContext and returning
 * nothing, so all results travel back through the context; by prefix there are six get reads,
 * three del deletes and four insUpd insert-or-update calls.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface LimitesHorasExtrasSP extends EJBObject {

  /**
   * Each method lists Exception beside RemoteException, so implementations may throw any checked
   * exception; RemoteException stays listed because EJB remote methods must declare it.
   */
  void getAll(ServiceContext ctx) throws Exception, RemoteException;
  void getAllComposicao(ServiceContext ctx) throws Exception, RemoteException;
  void getAllFaixaLimite(ServiceContext ctx) throws Exception, RemoteException;
  void getAllComposicaoAndFaixas(ServiceContext ctx) throws Exception, RemoteException;
  void getEventos(ServiceContext ctx) throws Exception, RemoteException;
  void getTabelasHoras(ServiceContext ctx) throws Exception, RemoteException;
  void delLimiteHorasExtras(ServiceContext ctx) throws Exception, RemoteException;
  void delComposicao(ServiceContext ctx) throws Exception, RemoteException;
  void delLimite(ServiceContext ctx) throws Exception, RemoteException;
  void insUpdLimite(ServiceContext ctx) throws Exception, RemoteException;
  void insUpdLimites(ServiceContext ctx) throws Exception, RemoteException;
  void insUpdComposicao(ServiceContext ctx) throws Exception, RemoteException;
  void insUpdLimiteHorasExtras(ServiceContext ctx) throws Exception, RemoteException;

}
