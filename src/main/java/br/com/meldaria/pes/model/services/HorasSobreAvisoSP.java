/*
 * Remote EJB interface with eight operations, each taking a ServiceContext and returning void, so
 * any result must travel through that context. Saving and deleting a registration declare
 * MGEModelException; the other six declare Exception, and all eight declare RemoteException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface HorasSobreAvisoSP extends EJBObject
{

	public void getSobreAvisos( ServiceContext ctx ) throws Exception, RemoteException;

	public void getCadastroSobreAviso( ServiceContext ctx ) throws Exception, RemoteException;

	public void saveCadastroSobreAviso( ServiceContext ctx ) throws MGEModelException, RemoteException;

	public void deleteCadastroSobreAviso( ServiceContext ctx ) throws MGEModelException, RemoteException;

	public void getFuncionariosSobreAviso( ServiceContext ctx ) throws Exception, RemoteException;

	public void getFuncionarios( ServiceContext ctx ) throws Exception, RemoteException;

	public void addFuncs( ServiceContext ctx ) throws Exception, RemoteException;

	public void deleteFuncs( ServiceContext ctx ) throws Exception, RemoteException;

}
