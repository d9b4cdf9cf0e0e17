/*
 * Remote EJB interface for benefits, obtained from FolhaBeneficiosSPHome.create(). Every method is
 * void and exchanges its data only through the ServiceContext it receives. Beside benefit lookup,
 * it offers load/add/confirm-exclusion call pairs for employees ("Funcs", "Usus") and dependents
 * ("Deps").
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FolhaBeneficiosSP extends EJBObject {
  void getBeneficios(ServiceContext ctx) throws MGEModelException, RemoteException;

  void geraCodBeneficioAdicao(ServiceContext ctx) throws Exception, RemoteException;

  /**
   * getBeneficios, confirmaAdicao and tryCompile are the three methods declaring
   * MGEModelException; the rest declare plain Exception.
   */
  void confirmaAdicao(ServiceContext ctx) throws MGEModelException, RemoteException;

  void updateBeneficio(ServiceContext ctx) throws Exception, RemoteException;

  void getInfoBeneficios(ServiceContext ctx) throws Exception, RemoteException;

  void deletaBeneficio(ServiceContext ctx) throws Exception, RemoteException;

  void getFuncionariosSel(ServiceContext ctx) throws Exception, RemoteException;

  void confirmaExclusaoFuncionarios(ServiceContext ctx) throws Exception, RemoteException;

  void addFuncs(ServiceContext ctx) throws Exception, RemoteException;

  void loadUsus(ServiceContext ctx) throws Exception, RemoteException;

  void getDependentes(ServiceContext ctx) throws Exception, RemoteException;

  void loadDeps(ServiceContext ctx) throws Exception, RemoteException;

  void addDeps(ServiceContext ctx) throws Exception, RemoteException;

  void confirmaExclusaoDependente(ServiceContext ctx) throws Exception, RemoteException;

  void tryCompile(ServiceContext ctx) throws MGEModelException, RemoteException;
}
