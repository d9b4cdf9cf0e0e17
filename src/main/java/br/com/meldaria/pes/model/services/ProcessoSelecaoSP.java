/*
 * Remote EJB interface for the selection process service. Each of its four operations receives the
 * request's ServiceContext and, like any EJBObject call, may throw RemoteException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

public interface ProcessoSelecaoSP extends javax.ejb.EJBObject {
	public void vincular(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void setObservacao(ServiceContext ctx) throws Exception, RemoteException;
	public void setCancelar(ServiceContext ctx) throws Exception, RemoteException;
	public void alteraCampos(ServiceContext ctx) throws Exception, RemoteException;
}
