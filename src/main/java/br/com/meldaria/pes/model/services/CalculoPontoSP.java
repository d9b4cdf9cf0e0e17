/*
 * Remote EJB business interface with six operations. Each takes one ServiceContext, returns void,
 * and declares Exception and RemoteException, the same calling convention that CalculoFolhaSP
 * uses.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CalculoPontoSP extends EJBObject {
    public void fecharPonto(ServiceContext ctx) throws Exception, RemoteException;
    
    public void atualizarMovimento(ServiceContext ctx) throws Exception, RemoteException;
    
    public void recalcularPonto(ServiceContext ctx) throws Exception, RemoteException;
    
    public void excluirMovimento(ServiceContext ctx) throws Exception, RemoteException;
    
    public void getFuncionarios(ServiceContext ctx) throws Exception, RemoteException;

	public void createDomain(ServiceContext ctx) throws Exception, RemoteException;
}
