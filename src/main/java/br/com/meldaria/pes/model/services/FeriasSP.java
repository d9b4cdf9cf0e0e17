/*
 * Remote EJB interface for vacation ("férias") services, obtained from FeriasSPHome.create().
 * Every method is void and takes only a ServiceContext, so its input and output travel through
 * that context rather than through parameters or return values.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FeriasSP extends EJBObject {
  void getConfig(ServiceContext ctx) throws Exception, RemoteException;

  void salvaAgendamento(ServiceContext ctx) throws Exception, RemoteException;

  void verificaAgrupamento(ServiceContext ctx) throws Exception, RemoteException;

  void cancelaAprovacao(ServiceContext ctx) throws Exception, RemoteException;

  void desmarcarAgendamento(ServiceContext ctx) throws Exception, RemoteException;

  void rejeitarSolicitacao(ServiceContext ctx) throws Exception, RemoteException;

  void getInfoFerias(ServiceContext ctx) throws Exception, RemoteException;

  void getProgramcaoFerias(ServiceContext ctx) throws Exception, RemoteException;

  void loadFerias(ServiceContext ctx) throws Exception, RemoteException;

  /**
   * This method, salvarNovoAgendamento, salvarNovoAgendamentoGrupo and retornaTaskGrupo declare
   * MGEModelException instead of Exception. Callers therefore handle only that checked type
   * besides RemoteException, while the others can throw any Exception.
   */
  void gerarProgramacaoInicial(ServiceContext ctx) throws MGEModelException, RemoteException;

  void salvarNovoAgendamento(ServiceContext ctx) throws MGEModelException, RemoteException;

  void salvarNovoAgendamentoGrupo(ServiceContext ctx) throws MGEModelException, RemoteException;

  void getSolicitacoesLiderados(ServiceContext ctx) throws Exception, RemoteException;

  void retornaTaskGrupo(ServiceContext ctx) throws MGEModelException, RemoteException;

  void aprovarSolicitacaoFerias(ServiceContext ctx) throws Exception, RemoteException;

  void cancelarSolicitacaoFerias(ServiceContext ctx) throws Exception, RemoteException;
}
