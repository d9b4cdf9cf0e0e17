/*
 * Remote EJB business interface in which every operation takes a single ServiceContext and returns
 * void. Any result must therefore come back through that context or through side effects. The job
 * beans follow this pattern: they place their JSON request body in the context before calling
 * calcular. Every method declares Exception and RemoteException, except changeDismissAviso, which
 * narrows the checked exception to MGEModelException. CalculoFolhaSPHome creates instances of this
 * interface, and CalculoFolhaSPSession is the concrete bean class behind it.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CalculoFolhaSP extends EJBObject {
	/**
	 * Both scheduled jobs call this on a CalculoFolhaSPBean they create directly. Their request
	 * body holds params, empresas, funcs, departamentos and the suggestion collections, and the
	 * context they pass has a null HTTP request.
	 */
	public void calcular(ServiceContext ctx) throws Exception, RemoteException;
	
	public void validaMovimentosBeneficios(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getCalculationStatus(ServiceContext ctx) throws Exception, RemoteException;
	
	public void reconheceFinalizacaoCalculo(ServiceContext ctx) throws Exception, RemoteException;
	
	public void persistPayroll(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getDataAdm(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getProvInfo(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getProvisoes(ServiceContext ctx) throws Exception, RemoteException;

	public void periodoAquisitivo(ServiceContext ctx) throws Exception, RemoteException;

	public void getDataMedias(ServiceContext ctx) throws Exception, RemoteException;
	
	public void excluiFolha(ServiceContext ctx) throws Exception, RemoteException;
	
	public void excluiFolhas(ServiceContext ctx) throws Exception, RemoteException;
	
	public void excluiPacoteFolhas(ServiceContext ctx) throws Exception, RemoteException;
	
    public void existeFolhaNaOficial(ServiceContext ctx) throws Exception, RemoteException;
	
	public void copiaPacoteFolhasParaTabelasOficiais(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getTotaisIncidenciasEsocial(ServiceContext ctx) throws Exception, RemoteException;	
	
	public void getEventosParcelados(ServiceContext ctx) throws Exception, RemoteException;

	public void getIncidenciasEsocial(ServiceContext ctx) throws Exception, RemoteException;	
	
	public void getFuncDetail(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getOcorrenciasFuncionario(ServiceContext ctx) throws Exception, RemoteException;
	
	/**
	 * The jobs do not use this method. They call CalculoJobHelper.getFuncionarios with their JDBC
	 * wrapper instead.
	 */
	public void getFuncionarios(ServiceContext ctx) throws Exception, RemoteException;
	
	/**
	 * The jobs also skip this method and call CalculoJobHelper.getEmpresas with their JDBC
	 * wrapper.
	 */
	public void getEmpresas(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getEmpresasSugeridasCalcAdiantamento(ServiceContext ctx) throws Exception, RemoteException;;
	
	public void getSugestoesCalculoMensal(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getTipSalFuncionario(ServiceContext ctx) throws Exception, RemoteException;

	public void getRegras(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getEventosQueCompoeBase(ServiceContext ctx) throws Exception, RemoteException;
	
	/**
	 * This is the only method that declares MGEModelException instead of Exception. An
	 * implementation may therefore throw no other checked exception here besides RemoteException,
	 * and callers need to handle only those two.
	 */
	public void changeDismissAviso(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void getAvisoChartData(ServiceContext ctx) throws Exception, RemoteException;
	
	/**
	 * The name reads like a question, but the method returns void like every method here, so any
	 * answer has to be carried back in ctx.
	 */
	public void temFolhaFuncionario(ServiceContext ctx) throws Exception, RemoteException;
	
	public void setFolhaFunc(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getInfosEvento(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getResumoFolhaFuncionario(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getDepartamento(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getTodosFuncionariosEmpresaDepartamento(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getFuncionariosSugeridosFerias(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getFuncionariosSugeridosFeriasIndividuais(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getFuncionariosSugeridosRescisaoIndividual(ServiceContext ctx) throws Exception, RemoteException;
	
	public void sugereInfoFer(ServiceContext ctx) throws Exception, RemoteException;
	
	public void verificaInicioFerias(ServiceContext ctx) throws Exception, RemoteException;
	
	public void verificaADERIMP927(ServiceContext ctx) throws Exception, RemoteException;
	
	public void validaDataPgtoFer(ServiceContext ctx) throws Exception, RemoteException;
	
	public void carregaInfoTipoRescisao(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getDadosRescisao(ServiceContext ctx) throws Exception, RemoteException;
	
	public void validaAdiantamento(ServiceContext ctx) throws Exception, RemoteException;
	
	public void carregaFuncionariosPorEmpresa(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getReferenciasEmAberto(ServiceContext ctx) throws Exception, RemoteException;
	
	public void carregaFuncionariosAtivosPorEmpresaSemCalculo(ServiceContext ctx) throws Exception, RemoteException;
	
	public void carregaFuncionariosAtivosPorEmpresaSemCalculoAdiantamento(ServiceContext ctx) throws Exception, RemoteException;
	
	public void validaFuncionarioDemitido(ServiceContext ctx) throws Exception, RemoteException;
	
	public void validadeNewForm(ServiceContext ctx) throws Exception, RemoteException;
	
	public void carregaFuncionariosPorEmpresaEDepartamento(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getPopUpPdfAvisoPrevio(ServiceContext ctx) throws Exception, RemoteException;
	
	public void infoRescisaoComplementar(ServiceContext ctx) throws Exception, RemoteException;
	
	public void buscaRescisao(ServiceContext ctx) throws Exception, RemoteException;
	
	public void recuperaInfoCNV(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getRelatorioMediasPDF(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getOutrasFolhas(ServiceContext ctx) throws Exception, RemoteException;
	
	public void temMedia(ServiceContext ctx) throws Exception, RemoteException;
	
	public void temTFPBASTESTE(ServiceContext ctx) throws Exception, RemoteException;
	
	public void temTFPBSUTESTE(ServiceContext ctx) throws Exception, RemoteException;
	
	public void existeReqRescisao(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getStatusCalculoAutonomo(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getSequenciasRPA(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getHonorariosAutonomo(ServiceContext ctx) throws Exception, RemoteException;
	
	public void saveHonorarioAutonomo(ServiceContext ctx) throws Exception, RemoteException;
	
	public void updateHonorarioAutonomo(ServiceContext ctx) throws Exception, RemoteException;
	
	public void deleteHonorario(ServiceContext ctx) throws Exception, RemoteException;
	
	public void filtroCODCTACTB(ServiceContext ctx) throws Exception, RemoteException;

	public void salvaAvisoPrevio(ServiceContext ctx) throws Exception, RemoteException;

	public void atualizaPLS(ServiceContext ctx) throws Exception, RemoteException;

	public void getConvocacoes(ServiceContext ctx) throws Exception, RemoteException;

	public void getSindicatos(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getSequenciaIntermitente(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * As with the other is-prefixed and tem-prefixed methods, the return type is void, so any
	 * answer travels through ctx and not through the return value.
	 */
	public void isFolhaCalculada(ServiceContext ctx) throws Exception, RemoteException;

	public void getFuncionarioDeFerias(ServiceContext ctx) throws Exception, RemoteException;

	public void isIntermitente(ServiceContext ctx) throws Exception, RemoteException;

	public void isAllConvocacoesCalculadas(ServiceContext ctx) throws Exception, RemoteException;
	
	public void confereEventosTRCTFOL(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getCODMOTDESLIGESOCIAL(ServiceContext ctx) throws Exception, RemoteException;
	
	public void setValidado(ServiceContext ctx) throws Exception, RemoteException;

	public void getValidado(ServiceContext ctx) throws Exception, RemoteException;

	public void getSequenciasValidadasAutonomo(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getOcorrenciaFerias(ServiceContext ctx) throws Exception, RemoteException;
	
	public void isMotivoRescisaoValid(ServiceContext ctx) throws Exception, RemoteException;
	
	public void podeEditarEventos(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getBasesOrigemComplementar(ServiceContext ctx) throws Exception, RemoteException;
	
	public void foiIntegradoFinan(ServiceContext ctx) throws Exception, RemoteException;
	
	public void isAutonomo(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getFuncionariosFolhaRef(ServiceContext ctx) throws Exception, RemoteException; 	
	
	public void getCalculoPosterior(ServiceContext ctx) throws Exception, RemoteException;
	
	public void downloadLogs(ServiceContext ctx) throws Exception, RemoteException;

	public void realizarProvisao(ServiceContext ctx) throws Exception, RemoteException;



}
