/*
 * Remote EJB interface with two operations on request priorities: one saves an updated list and
 * one reads the ordered list.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PrioridadeRequisicaoSP extends EJBObject
{
	public void updatePriorityTable (ServiceContext serviceContext) throws Exception, RemoteException;
	public void getListOfPriorities (ServiceContext serviceContext) throws Exception, RemoteException;
}
