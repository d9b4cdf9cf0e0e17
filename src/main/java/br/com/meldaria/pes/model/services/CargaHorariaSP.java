/*
 * Remote EJB view declaring three service operations, each taking a ServiceContext and able to
 * throw Exception or RemoteException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface CargaHorariaSP extends EJBObject {

	public abstract void getCargasHorariasCadastradas(ServiceContext sctx)
			throws Exception, RemoteException;

	public abstract void getDuracaoJornada(ServiceContext sctx)
			throws Exception, RemoteException;

	public abstract void getTemLancamento(ServiceContext sctx) throws Exception,
			RemoteException;

}
