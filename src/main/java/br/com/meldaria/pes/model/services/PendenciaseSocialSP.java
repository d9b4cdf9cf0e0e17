/*
 * Remote business interface with six operations for eSocial pending items: listing events, pending
 * items and companies, adding one item, finalizing items and removing one. Each operation takes a
 * ServiceContext and returns void.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface PendenciaseSocialSP extends EJBObject {

     void getEventos(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
     void getPendencias(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
     void incluirPendenciaeSocial(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
     void finalizarPendencias(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
     void removerPendencia(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
     void getEmpresas(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
}
