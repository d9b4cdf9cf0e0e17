/*
 * Remote EJB interface with three ServiceContext-driven operations. Each returns void, so replies
 * travel through the context or a thrown exception.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RequisicoesTempSP extends EJBObject {
	void getEmpList(ServiceContext ctx) throws Exception, RemoteException;

	void getRequisicoes(ServiceContext ctx) throws Exception, RemoteException;

	void getRequisicoesPopupInfo(ServiceContext ctx) throws Exception, RemoteException;
}
