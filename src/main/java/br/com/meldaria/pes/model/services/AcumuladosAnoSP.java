/*
 * Remote EJB interface declaring eight operations. Each takes only a ServiceContext, returns void
 * and declares Exception and RemoteException, so every operation gets its input from the context
 * it is given and has no return value for callers.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AcumuladosAnoSP extends EJBObject {
	
	void getFuncionarios(ServiceContext paramServiceContext) throws Exception, RemoteException;
	
	void getEventosAcumulados(ServiceContext paramServiceContext) throws Exception, RemoteException;
	
	void getValorEventoEmMeses(ServiceContext paramServiceContext) throws Exception, RemoteException;
	
	void getValorEventoEmMesesDetalhado(ServiceContext paramServiceContext) throws Exception, RemoteException;
	
	void getCalculosFechadosNoAno(ServiceContext paramServiceContext) throws Exception, RemoteException;
	
	void importarPlanilha(ServiceContext paramServiceContext) throws Exception, RemoteException;
	
	void deletaEventoAcumulado(ServiceContext paramServiceContext) throws Exception, RemoteException;
	
	void salvaEventoAcumulado(ServiceContext paramServiceContext) throws Exception, RemoteException;
}
