package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Serviços de Aviso Prévio
 * 
 * @ejbean.interface
 */
public interface AvisoPrevioSP extends EJBObject {

    /**
     *  @ejb.interface-method
     * @ejb.transaction 
     *  @ejb.permission role-name="*"
     * */
    public void getDtAdm(ServiceContext ctx) throws Exception, RemoteException;

    /**
     *  @ejb.interface-method
     * @ejb.transaction 
     *  @ejb.permission role-name="*"
     * */
    public void getSequencia(final ServiceContext ctx) throws Exception, RemoteException;

    /**
     *  @ejb.interface-method
     * @ejb.transaction 
     *  @ejb.permission role-name="*"
     * */
    public void getInfosGeracaoRelatorio(final ServiceContext ctx) throws Exception, RemoteException;

    /**
     * Verifica as se o aviso já possui cálculo (RUBRICAS)
     *  @ejb.interface-method
     *  @ejb.transaction 
     *  @ejb.permission role-name="*"
     * @param ctx
     * @throws Exception
     * @throws RemoteException 
     */
    public void getConfereSeTemCalculo(final ServiceContext ctx) throws Exception, RemoteException;

    /**
     * valida Aviso prévio
     *  @ejb.interface-method
     *  @ejb.transaction 
     *  @ejb.permission role-name="*"
     * @param ctx
     * @throws Exception
     * @throws RemoteException 
     */
    public void validaAvisoPrevio(final ServiceContext ctx) throws Exception, RemoteException;
}
