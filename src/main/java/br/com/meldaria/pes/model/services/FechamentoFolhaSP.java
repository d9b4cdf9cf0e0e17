/*
 * Remote EJB interface for payroll-closing ("fechamento de folha") services, obtained from
 * FechamentoFolhaSPHome.create(). Every method is void and exchanges its request and reply through
 * the ServiceContext it receives, like the handlers in FaltasSPBean.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FechamentoFolhaSP extends EJBObject {
  void fechaFolha(ServiceContext ctx) throws Exception, RemoteException;

  void carregaEmpresasParaFechamento(ServiceContext ctx) throws Exception, RemoteException;

  void temPendenciasFolhas(ServiceContext ctx) throws Exception, RemoteException;

  void carregaFuncionariosSemCalculo(ServiceContext ctx) throws Exception, RemoteException;
}
