/*
 * Remote interface for a session bean handling PJ links: add, list, detail, update, and single or
 * bulk delete. Each method takes a ServiceContext and returns nothing, so results do not come back
 * as return values.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface VinculoPJSP extends EJBObject {
    
    void addVinculoPJ(ServiceContext ctx) throws Exception, RemoteException;
    void getVinculosPJ(ServiceContext ctx) throws Exception, RemoteException;
    void getInfoVinculoPJ(ServiceContext ctx) throws Exception, RemoteException;
    void updateVinculoPJ(ServiceContext ctx) throws Exception, RemoteException;
    void deleteVinculoPJ(ServiceContext ctx) throws Exception, RemoteException;
    void deleteVinculosPJ(ServiceContext ctx) throws Exception, RemoteException;
}
