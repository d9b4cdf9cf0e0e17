/*
 * Remote EJB interface for distributing working hours. Each operation takes a ServiceContext and
 * returns void, exchanging its data through the context. The operations read employees and
 * workloads, insert, update and delete distributions, and handle the most recent entry date.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DistribuicaoHorariosSP extends EJBObject {

	public void getFuncionarios(ServiceContext ctx)
			throws Exception, RemoteException;

	public void getHorariosFuncSelecionado(ServiceContext ctx)
			throws Exception, RemoteException;

	public void getCargasHorarias(ServiceContext ctx)
			throws Exception, RemoteException;

	public void getCargasHorariasDH(ServiceContext ctx)
			throws Exception, RemoteException;

	public void delDistribuicao(ServiceContext ctx)
			throws Exception, RemoteException;

	public void delDistribuicaoPeriodo(ServiceContext ctx)
			throws Exception, RemoteException;

	public void insUpdHorarios(ServiceContext ctx)
			throws Exception, RemoteException;

	public void insUpdHorariosDistribuidos(ServiceContext ctx)
			throws Exception, RemoteException;

	public void getDataUltimoLancamento(ServiceContext ctx)
			throws Exception, RemoteException;

	public void finalizarLancamentoAutomatico(ServiceContext ctx)
			throws Exception, RemoteException;

}
