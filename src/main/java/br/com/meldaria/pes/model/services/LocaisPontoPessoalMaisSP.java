/*
 * Remote EJB interface for location operations: four methods, each taking a ServiceContext for
 * request and response, returning nothing and declaring Exception and RemoteException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface LocaisPontoPessoalMaisSP extends EJBObject {
    void getLocaisPermitidos(final ServiceContext ctx) throws Exception, RemoteException;
    void alterarInformacoesLocal(final ServiceContext ctx) throws Exception, RemoteException;
    void excluiLocal(final ServiceContext ctx) throws Exception, RemoteException;
    void incluiNovoLocal(final ServiceContext ctx) throws Exception, RemoteException;
}
