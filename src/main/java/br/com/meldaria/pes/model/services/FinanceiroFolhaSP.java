/*
 * Remote EJB interface with two ServiceContext-driven operations for financial integration of the
 * payroll, obtained from FinanceiroFolhaSPHome.create().
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FinanceiroFolhaSP extends EJBObject {
  void integra(ServiceContext ctx) throws Exception, RemoteException;

  void resumoIntegracaoFinanceira(ServiceContext ctx) throws Exception, RemoteException;
}
