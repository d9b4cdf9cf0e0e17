package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface remota da SessionEJB de fotos de funcionários
 *
 * @see javax.ejb.EJBObject
 *
 */
public interface FuncFotoSP extends EJBObject {

	/**
	 * The result is returned through ctx, not as a return value.
	 */
	public void loadFotos(ServiceContext ctx) throws Exception, RemoteException;

}
