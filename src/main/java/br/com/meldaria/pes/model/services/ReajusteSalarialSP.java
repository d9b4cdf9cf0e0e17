/*
 * Remote EJB interface for the salary readjustment service. Every operation takes a ServiceContext
 * and returns nothing, so request data and results both travel through that context.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.ejb.EJBObject;

public interface ReajusteSalarialSP extends EJBObject
{
	/**
	 * Declared exceptions differ by method: MGEModelException here and in getConfArrdRegra,
	 * SQLException in buscaRegistroCnv, Exception elsewhere.
	 */
	public void getFuncionarios(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getReferenciaParaReajuste(ServiceContext ctx) throws Exception, RemoteException;
	public void cancelarReajusteSalarial(ServiceContext ctx) throws Exception, RemoteException;
	public void getHistOcorrenciasReajusteSalarialComboBox(ServiceContext ctx) throws Exception, RemoteException;
	public void getProcessosReajusteComboBox(ServiceContext ctx) throws Exception, RemoteException;
	public void buscaValoresParaConferencia(ServiceContext ctx) throws Exception, RemoteException;
	public void lancaReajusteSalarial(ServiceContext ctx) throws Exception, RemoteException;
	public void getConfArrdRegra(ServiceContext ctx) throws MGEModelException, RemoteException;	
	public void validaReajusteSindical(ServiceContext ctx) throws Exception, RemoteException;
	public void buscaRegistroCnv(ServiceContext ctx) throws SQLException, RemoteException; 
	public void getExisteFolhasFuncionario(ServiceContext ctx) throws Exception, RemoteException;

}
