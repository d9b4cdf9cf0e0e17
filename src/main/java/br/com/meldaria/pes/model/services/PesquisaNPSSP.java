/*
 * Remote NPS survey interface with four operations: it adds getResultadosNPS and
 * exportResultadosXls to the two portal operations. Only insertPesquisa declares Exception.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface PesquisaNPSSP extends EJBObject {
	 void insertPesquisa(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	 void isShowPesquisa(final ServiceContext ctx) throws java.rmi.RemoteException;
	 void getResultadosNPS(final ServiceContext ctx) throws java.rmi.RemoteException;
	 void exportResultadosXls(final ServiceContext ctx) throws java.rmi.RemoteException;
}
