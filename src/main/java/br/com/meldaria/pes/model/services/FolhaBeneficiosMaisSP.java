/*
 * Remote EJB interface for the benefits module, obtained from FolhaBeneficiosMaisSPHome.create().
 * Every method is void and works only through the ServiceContext passed in. It covers benefit
 * maintenance, employee and dependent assignment, grouping ("agrupador") management, compilation
 * checks and spreadsheet exports. It repeats getBeneficios, geraCodBeneficioAdicao,
 * getInfoBeneficios, deletaBeneficio, getFuncionariosSel, addFuncs, getDependentes and tryCompile
 * with the same signatures as FolhaBeneficiosSP. It also replaces that interface's confirm-style
 * calls with save, remove and group operations.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FolhaBeneficiosMaisSP extends EJBObject {
  /**
   * Only this method and tryCompile limit their checked exception to MGEModelException; every
   * other method here may throw any Exception.
   */
  void getBeneficios(ServiceContext ctx) throws MGEModelException, RemoteException;

  void geraCodBeneficioAdicao(ServiceContext ctx) throws Exception, RemoteException;

  void saveBeneficio(ServiceContext ctx) throws Exception, RemoteException;

  void getInfoBeneficios(ServiceContext ctx) throws Exception, RemoteException;

  void getColunasAdicionais(ServiceContext ctx) throws Exception, RemoteException;

  void deletaBeneficio(ServiceContext ctx) throws Exception, RemoteException;

  void getFuncionariosSel(ServiceContext ctx) throws Exception, RemoteException;

  void getFuncionariosAgrupador(ServiceContext ctx) throws Exception, RemoteException;

  /**
   * Removal of employees from a benefit; grouped employees have their own call,
   * removeFuncionariosGrupo.
   */
  void removerFuncionariosBeneficios(ServiceContext ctx) throws Exception, RemoteException;

  void addFuncs(ServiceContext ctx) throws Exception, RemoteException;

  void addFuncionariosAgrupador(ServiceContext ctx) throws Exception, RemoteException;

  void getFuncionarios(ServiceContext ctx) throws Exception, RemoteException;

  void getDependentes(ServiceContext ctx) throws Exception, RemoteException;

  void saveDependentes(ServiceContext ctx) throws Exception, RemoteException;

  void getAgrupadores(ServiceContext ctx) throws Exception, RemoteException;

  void getAgrupadoresBeneficio(ServiceContext ctx) throws Exception, RemoteException;

  /**
   * The group operations that follow (excluirAgrupador, getBeneficiosAgrupados,
   * addBeneficiosGrupo, removeBeneficiosGrupo, removeFuncionariosGrupo) all act on groups created
   * or loaded through these calls.
   */
  void saveAgrupador(ServiceContext ctx) throws Exception, RemoteException;

  void excluirAgrupador(ServiceContext ctx) throws Exception, RemoteException;

  void getBeneficiosAgrupados(ServiceContext ctx) throws Exception, RemoteException;

  void addBeneficiosGrupo(ServiceContext ctx) throws Exception, RemoteException;

  void removeBeneficiosGrupo(ServiceContext ctx) throws Exception, RemoteException;

  void removeFuncionariosGrupo(ServiceContext ctx) throws Exception, RemoteException;

  void tryCompile(ServiceContext ctx) throws MGEModelException, RemoteException;

  /**
   * The two Xls exports differ only in name here; what each writes out is decided by the bean
   * behind the interface.
   */
  void exportaResultadosXls(ServiceContext ctx) throws Exception, RemoteException;

  void exportaFuncionariosXls(ServiceContext ctx) throws Exception, RemoteException;

  void duplicarBeneficio(ServiceContext ctx) throws Exception, RemoteException;
}
