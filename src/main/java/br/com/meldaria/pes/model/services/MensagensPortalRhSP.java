/*
 * Remote EJB interface of a session service whose four operations each take a ServiceContext,
 * return nothing and declare Exception and RemoteException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface MensagensPortalRhSP extends EJBObject {

    void getMensagens(final ServiceContext ctx) throws Exception, RemoteException;
    void salvar(final ServiceContext ctx) throws Exception, RemoteException;
    void deletar(final ServiceContext ctx) throws Exception, RemoteException;
    void carregatEmpresas(final ServiceContext ctx) throws Exception, RemoteException;

}
