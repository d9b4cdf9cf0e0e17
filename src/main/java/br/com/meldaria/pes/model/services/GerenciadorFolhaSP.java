/*
 * Remote business interface of an EJB session bean, obtained from GerenciadorFolhaSPHome.create().
 * Nearly every operation takes a ServiceContext and returns void, so anything it reads or produces
 * has to travel through that context or through side effects. The two parameterless boolean
 * getters are the exception. The interface fixes no order between calls, and each method is a
 * separate remote invocation.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GerenciadorFolhaSP extends EJBObject {

	/**
	 * Declares MGEModelException instead of Exception, as changeDismissAvisosSelecionados and
	 * downloadHolerites also do. Callers of these three need only handle that type and
	 * RemoteException.
	 */
	void aplicarFiltro(ServiceContext ctx) throws MGEModelException, RemoteException;
	/**
	 * RemoteException is already covered by Exception, but EJB remote interfaces require each
	 * method to list it in its throws clause, so keep it on any method added here.
	 */
	void realizarProvisao(ServiceContext ctx) throws Exception, RemoteException;
	void getTotaisProvisoes(ServiceContext ctx) throws Exception, RemoteException;
	void getProvInfo(ServiceContext ctx) throws Exception, RemoteException;
	void getCalculos(ServiceContext ctx) throws Exception, RemoteException;
	void getBancos(ServiceContext ctx) throws Exception, RemoteException;
	void getFuncionarios(ServiceContext ctx) throws Exception, RemoteException;

	void getResumoFolha(ServiceContext ctx) throws Exception, RemoteException;
	void getReferenciasPassadas(ServiceContext ctx) throws Exception, RemoteException;
	void getTodosCargosFolha(ServiceContext ctx) throws Exception, RemoteException;
	void getAvisosAgrupados(ServiceContext ctx) throws Exception, RemoteException;
	void getAvisosEspecificos(ServiceContext ctx) throws Exception, RemoteException;
	void changeDismissAvisosSelecionados(ServiceContext ctx) throws MGEModelException, RemoteException;
	void getAdvertenciasAgrupadas(ServiceContext ctx) throws Exception, RemoteException;
	void getAdvertenciasEspecificas(ServiceContext ctx) throws Exception, RemoteException;
	//Modais Resumo Folha
	void getDepartamentos(ServiceContext ctx) throws Exception, RemoteException;
	void getEmpresasReferenciaResumoFolha(ServiceContext ctx) throws Exception, RemoteException;
	void getReferenciasResumoFolha(ServiceContext ctx) throws Exception, RemoteException;
	void getTiposFolhaResumo(ServiceContext ctx) throws Exception, RemoteException;
	void getFolhasParaResumo(ServiceContext ctx) throws Exception, RemoteException;
	void agruparResumo(ServiceContext ctx) throws Exception, RemoteException;
	void downloadHolerites(ServiceContext ctx) throws MGEModelException, RemoteException;
	void enviaHoleritePorEmail(ServiceContext ctx) throws Exception, RemoteException;
	//Resumo Folha Eventos
	void getDtEmissao(ServiceContext ctx) throws Exception, RemoteException;
	void getEventosFol(ServiceContext ctx) throws Exception, RemoteException;
	void getEventosFolByFuncionario(ServiceContext ctx) throws Exception, RemoteException;
	void realizaIntegracaoFinanceiraPorEventos(ServiceContext ctx) throws Exception, RemoteException;

	void getDashboard(ServiceContext ctx) throws Exception, RemoteException;

	void getCategoriaEsocial(ServiceContext ctx) throws Exception, RemoteException;
	void getCodCargos(ServiceContext ctx) throws Exception, RemoteException;
	void getCodSinds(ServiceContext ctx) throws Exception, RemoteException;
	void getCodigosDeps(ServiceContext ctx) throws Exception, RemoteException;
	void getFuncionariosIntegracaoContabil(ServiceContext ctx) throws Exception, RemoteException;
	void getDepartamentosIntegracaoContabil(ServiceContext ctx) throws Exception, RemoteException;
	void getCargosIntegracaoContabil(ServiceContext ctx) throws Exception, RemoteException;
	
	void getSeqFolhaIntermitente(ServiceContext ctx) throws Exception, RemoteException;

	void gerarArquivoSeguroDesemprego(ServiceContext ctx) throws Exception, RemoteException;

	void getPendenciaseSocial(ServiceContext ctx) throws Exception, RemoteException;
	void getPrecedenciaseSocial(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * This method takes the context and returns nothing, while getZeramentoFeriasResumoFolha below
	 * takes no context and returns a boolean directly. The Rescisao pair splits the same way.
	 */
	void getParametroZeramentoFeriasResumoFolha(ServiceContext ctx) throws Exception, RemoteException;
	void getParametroZeramentoRescisaoResumoFolha(ServiceContext ctx) throws Exception, RemoteException;
	/**
	 * With no ServiceContext parameter, the answer cannot depend on anything passed with the
	 * request.
	 */
	boolean getZeramentoFeriasResumoFolha() throws Exception, RemoteException;
	boolean getZeramentoRescisaoResumoFolha() throws Exception, RemoteException;
	void getTiposFolhaPermitidos(ServiceContext ctx) throws Exception, RemoteException;
	void getConfigOrdenacao(ServiceContext ctx) throws Exception, RemoteException;


}
