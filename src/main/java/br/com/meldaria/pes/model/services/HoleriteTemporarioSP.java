/*
 * Remote EJB interface declaring two operations that take a ServiceContext, which carries the JSON
 * request and receives the JSON response.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface HoleriteTemporarioSP extends EJBObject {
    void getReferenciasHolerite(ServiceContext ctx) throws Exception, RemoteException;

    void getEventosHolerite(ServiceContext ctx) throws MGEModelException, RemoteException;
}
