/*
 * Remote EJB interface with the single operation exportXlsxFromJson, implemented by
 * ExportacaoPlanilhaFolhaSPBean.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ExportacaoPlanilhaFolhaSP extends EJBObject {
	public void exportXlsxFromJson(ServiceContext ctx) throws Exception, RemoteException ;
}
