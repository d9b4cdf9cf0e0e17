/*
 * Remote interface of the screening service implemented by TriagemSPBean. Each of its four
 * operations reads XML parameters from the ServiceContext and reports failures as
 * MGEModelException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TriagemSP extends EJBObject {
	
	public void incluirCurriculoProcessoSelecao(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void incluirCurriculoCargo(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void removerProcSelCurriculo(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void alterarCurriculoInapropriado(ServiceContext ctx) throws MGEModelException, RemoteException;

}
