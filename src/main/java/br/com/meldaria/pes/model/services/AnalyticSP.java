/*
 * Remote interface of an analytics service. Three operations answer only through the
 * ServiceContext and throw MGEModelException, while getFuncionarios also returns its employee
 * array and may throw any Exception.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AnalyticSP extends EJBObject {
	public void getAnalises(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void rateAnalise(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void pinAnalise(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public JsonArray getFuncionarios(ServiceContext ctx) throws Exception, RemoteException;
}
