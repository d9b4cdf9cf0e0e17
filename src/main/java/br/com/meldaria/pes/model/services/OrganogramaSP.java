/*
 * Remote EJB business interface for the organogram service. Each operation takes only a
 * ServiceContext and returns void, so its input and its output both travel through that context.
 * Every method declares MGEModelException as well as RemoteException, which EJB remote interfaces
 * require.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface OrganogramaSP extends EJBObject {

	/**
	 * Callers receive no return value, so any result of this check must be read from the context
	 * the call was given.
	 */
	public void validarInclusaoFuncionario(final ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getEmpresasOrganograma(final ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getEstruturaOrganograma(final ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getCargoOuDepartamento(final ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getVagasPorItem(final ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getEmpresaContexto(final ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void getCadastrosDisponiveis(final ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void saveNode(final ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void saveVagasPorItem(final ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;

	public void excluirNode(final ServiceContext ctx) throws MGEModelException, java.rmi.RemoteException;
}
