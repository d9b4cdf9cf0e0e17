/*
 * Remote EJB interface extending EJBObject with three service calls, each taking a ServiceContext,
 * returning nothing, and declaring both Exception and RemoteException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ReaberturaFolhaSP extends EJBObject {

    public void reabreFolha(ServiceContext ctx) throws Exception, RemoteException;

    public void carregaEmpresasParaReabertura(ServiceContext ctx) throws Exception, RemoteException;

    public void carregaFuncionariosParaReabertura(ServiceContext ctx) throws Exception, RemoteException;

}
