/*
 * Remote EJB interface for the vagas service bean. It exposes reading, creating, changing and
 * deleting partner configurations, starting job and job-application imports, refreshing vagas and
 * syncing with the integration server. Every method returns void, so input and output both travel
 * through the ServiceContext.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface VagasSP extends EJBObject {
	
	  /**
     * @ejb:interface-method
     */
	public void obterVagas(ServiceContext ctx) throws RemoteException;
	
    /**
     * @ejb:interface-method
     */
    public void criarNovasVagas(ServiceContext ctx) throws RemoteException;
    
    /**
     * @ejb:interface-method
     */
    public void obterParceiros(ServiceContext ctx) throws RemoteException;
    
    /**
     * @ejb:interface-method
     */
    public void criarNovoParceiros(ServiceContext ctx) throws RemoteException;
    
    /**
     * @ejb:interface-method
     */
    public void alterarParceiros(ServiceContext ctx) throws RemoteException;
    
    /**
     * @ejb:interface-method
     */
    public void excluirParceiros(ServiceContext ctx) throws RemoteException;
    
    /**
     * @ejb:interface-method
     */
    public void criarNovaApplicacaoDeVaga(ServiceContext ctx) throws RemoteException;

    /**
     * @ejb:interface-method
     */
    public void atualizarVagas(ServiceContext ctx) throws RemoteException;

    /**
     * @ejb:interface-method
     */
    public void syncIntegrationService(ServiceContext ctx) throws RemoteException;
}
