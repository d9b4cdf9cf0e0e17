/*
 * Remote business interface for the novidades session bean: four operations to list, save, delete
 * and change the publication state, all taking a ServiceContext that carries the JSON request.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PublicacaoNovidadesSP extends EJBObject {
	public void getNovidades(ServiceContext ctx) throws Exception, RemoteException;
	public void persistNovidade(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void deleteNovidades(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void changePublished(ServiceContext ctx) throws MGEModelException, RemoteException;
}
