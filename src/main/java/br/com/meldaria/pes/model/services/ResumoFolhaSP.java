/*
 * Remote interface whose single operation matches geraResumoFolha(ServiceContext) in
 * ResumoFolhaSPBean.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ResumoFolhaSP extends EJBObject {
    void geraResumoFolha(ServiceContext ctx) throws Exception, RemoteException;
}
