/*
 * Remote EJB interface through which clients call rodaJobsTemp with a service request context.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

public interface RodaJobsTemporariamenteSP extends javax.ejb.EJBObject {

	public void rodaJobsTemp(ServiceContext ctx) throws Exception, java.rmi.RemoteException;

}
