/*
 * Remote interface with two survey operations. Only insertPesquisa declares Exception, so
 * implementations of isShowPesquisa must handle checked failures themselves.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface PesquisaNPSPortalRHSP extends EJBObject {
	 void insertPesquisa(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	 void isShowPesquisa(final ServiceContext ctx) throws java.rmi.RemoteException;
}
