/*
 * Remote interface for the selection stage service with six operations. Each operation reads its
 * request from the ServiceContext and writes any result back into it. Each operation can throw
 * MGEModelException for business failures and RemoteException for transport failures.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EtapasProcessoSelecaoSP extends EJBObject {
	void getCargos(ServiceContext ctx) throws MGEModelException, RemoteException;
	void getEmpresas(ServiceContext ctx) throws MGEModelException, RemoteException;
	void incluirCargos(ServiceContext ctx) throws MGEModelException, RemoteException;
	void incluirEmpresas(ServiceContext ctx) throws MGEModelException, RemoteException;;
	void salvarSequenciaCargo(ServiceContext ctx) throws MGEModelException, RemoteException;
	void salvarSequenciaEmpresa(ServiceContext ctx) throws MGEModelException, RemoteException;
}
