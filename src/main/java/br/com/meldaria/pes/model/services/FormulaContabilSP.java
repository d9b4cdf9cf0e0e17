/*
 * Remote EJB interface for accounting formulas: listing them, loading one configuration and saving
 * a registration, each through a ServiceContext.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FormulaContabilSP extends EJBObject {
  void getFormulasContabeis(ServiceContext ctx) throws Exception, RemoteException;

  void getConfiguracaoFormula(ServiceContext ctx) throws Exception, RemoteException;

  void saveCadastroFormula(ServiceContext ctx) throws Exception, RemoteException;
}
