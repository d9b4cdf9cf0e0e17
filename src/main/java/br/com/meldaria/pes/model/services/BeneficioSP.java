/*
 * Remote EJB interface with two calls that take the web-service request context: one links
 * employees to a benefit and the other refreshes payroll formulas.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BeneficioSP extends EJBObject {
	void vincularFuncionarios(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	void compilaFormulas(ServiceContext serviceContext) throws MGEModelException, RemoteException;
}
