/*
 * Remote business interface for payroll audit services. Each of the six methods returns nothing
 * and takes a ServiceContext, through which request data arrives and results are written back. All
 * but getAllAuditorias declare MGEModelException; getAllAuditorias declares plain Exception
 * instead.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Serviços de Auditoria de Folha de Pagamento
 *
 * @ejbean.interface
 */
public interface AuditoriaSP extends EJBObject {

    public void getAuditorias(ServiceContext ctx) throws br.com.meldaria.modelcore.MGEModelException, RemoteException;

    public void addAuditorias(ServiceContext ctx) throws br.com.meldaria.modelcore.MGEModelException, RemoteException;

    public void addAuditoriaFolha(ServiceContext ctx) throws br.com.meldaria.modelcore.MGEModelException,
            RemoteException;

    public void addMultAuditoriasFolhas(ServiceContext ctx) throws br.com.meldaria.modelcore.MGEModelException,
            RemoteException;

    public void excluiAuditoriasFolha(ServiceContext ctx) throws br.com.meldaria.modelcore.MGEModelException,
            RemoteException;

    public void getAllAuditorias(ServiceContext ctx) throws Exception, RemoteException;

}
