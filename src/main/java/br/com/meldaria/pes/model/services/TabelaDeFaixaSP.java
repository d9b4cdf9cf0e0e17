package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote EJB business interface with fourteen operations on TabelaDeFaixa data. Each takes a
 * ServiceContext and returns nothing, so inputs come from the context's request and results go
 * back through its response. Every operation declares both Exception and RemoteException. Remote
 * callers must therefore handle service errors as well as transport failures.
 */
public interface TabelaDeFaixaSP extends EJBObject {
	public void existeTabelasDeFaixasREFSimNaReferencia(ServiceContext contexto) throws Exception, RemoteException;
	
	public void getListaDasTabelasDeFaixas(ServiceContext contexto) throws Exception, RemoteException;

	public void getReferenciasTabela(ServiceContext contexto) throws Exception, RemoteException;

	public void getValoresTabelaPelaReferencia(ServiceContext contexto) throws Exception, RemoteException;

	public void getMaiorCodigo(ServiceContext contexto) throws Exception, RemoteException;

	public void getReferenciasFuturas(ServiceContext contexto) throws Exception, RemoteException;

	public void atualizarReferenciasFuturas(ServiceContext contexto) throws Exception, RemoteException;
	
	public void saveOrDropTabela(ServiceContext contexto) throws Exception, RemoteException;
	
	public void renomearTabela(ServiceContext contexto) throws Exception, RemoteException;
	
	public void excluiTabela(ServiceContext contexto) throws Exception, RemoteException;
	
	public void duplicaValores(ServiceContext contexto) throws Exception, RemoteException;
	
	public void existeTabelaDeFaixaNaReferecia(ServiceContext contexto) throws Exception, RemoteException;
	
	public void getUltimaReferenciaComTabelas(ServiceContext contexto) throws Exception, RemoteException;
	
	public void copiaUltimasTabelasParaAReferencia(ServiceContext contexto) throws Exception, RemoteException;
	
}
