/*
 * Remote EJB interface with two operations, each taking a ServiceContext and returning void, so
 * results travel through that context.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GruposBeneficiariosMaisSP extends EJBObject {

	void getFuncionarios(ServiceContext ctx) throws Exception, RemoteException;
	void alterarBeneficio(ServiceContext ctx) throws Exception, RemoteException;
	
}
