/*
 * Remote EJB business interface whose stubs come from RequisicoesSPHome.create(). Every method
 * takes only a ServiceContext and returns void, so input arrives through the context, and any
 * reply has to be placed on it or signalled by an exception. Each method declares RemoteException,
 * as EJB remote methods must, and also the broad Exception, so callers have to handle any checked
 * exception.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Because it extends EJBObject, the container-generated stub also offers getEJBHome, getHandle,
 * getPrimaryKey, remove and isIdentical next to the methods below.
 */
public interface RequisicoesSP extends EJBObject {
	/**
	 * Every method here needs a public method with the same name and parameters on the
	 * implementing bean class for the container to dispatch the call. Removing or renaming one
	 * breaks clients compiled against this interface.
	 */
	void getReferenciaEmpresaOrigem(ServiceContext ctx) throws Exception, RemoteException;

	void criaNovaVagaTRSANU(ServiceContext ctx) throws Exception, RemoteException;

	void getTipoRescisao(ServiceContext ctx) throws Exception, RemoteException;

	void updateRequest(ServiceContext ctx) throws Exception, RemoteException;

	void createNewRequest(ServiceContext ctx) throws Exception, RemoteException;

	void getFiltredRequests(ServiceContext ctx) throws Exception, RemoteException;

	void getHistoricoOcorrenciasCargo(ServiceContext ctx) throws Exception, RemoteException;

	void canStartRequest(ServiceContext ctx) throws Exception, RemoteException;

	void loadEmpresas(ServiceContext ctx) throws Exception, RemoteException;

	void loadEmpresasWithBeneficios(ServiceContext ctx) throws Exception, RemoteException;

	void hasRequest(ServiceContext ctx) throws Exception, RemoteException;

	void takeAction(ServiceContext ctx) throws Exception, RemoteException;

	void insertTFPACU(ServiceContext ctx) throws Exception, RemoteException;

	void getFuncInfo(ServiceContext ctx) throws Exception, RemoteException;

	void getCodFuncAtualizadoPosAdmissao(ServiceContext ctx) throws Exception, RemoteException;

	void getRequestInfo(ServiceContext ctx) throws Exception, RemoteException;

	void criarNovaVagaRequisicaoRescisao(ServiceContext ctx) throws Exception, RemoteException;

	void getTipoBeneficio(ServiceContext ctx) throws Exception, RemoteException;

	void getBeneficios(ServiceContext ctx) throws Exception, RemoteException;

	void getFuncionarios(ServiceContext ctx) throws Exception, RemoteException;

	void getDependentes(ServiceContext ctx) throws Exception, RemoteException;

	void getInfoLiderOuDp(ServiceContext ctx) throws Exception, RemoteException;

	void getCategsESocial(ServiceContext ctx) throws Exception, RemoteException;

	void carregaFuncionariosPorLiderOuDp(ServiceContext ctx) throws Exception, RemoteException;

	void transLoadDepartamentos(ServiceContext ctx) throws Exception, RemoteException;

	void admLoadDepartamentos(ServiceContext ctx) throws Exception, RemoteException;

	void transfGetEmployees(ServiceContext ctx) throws Exception, RemoteException;

	void getSelectedTrnsEmployees(ServiceContext ctx) throws Exception, RemoteException;

	void getTiposAfastamento(ServiceContext ctx) throws Exception, RemoteException;

	void getAtestadosFuncionario(ServiceContext ctx) throws Exception, RemoteException;

	void hasBenefits(ServiceContext ctx) throws Exception, RemoteException;

	void getRequestViewInfo(ServiceContext ctx) throws Exception, RemoteException;

	void getRequestData(ServiceContext ctx) throws Exception, RemoteException;

	void getInfos22PopUp(ServiceContext ctx) throws Exception, RemoteException;

	void getUsersByRequest(ServiceContext ctx) throws Exception, RemoteException;

	void getFuncsFromTransReqData(ServiceContext ctx) throws Exception, RemoteException;

	void getFuncsFromAfasReqData(ServiceContext ctx) throws Exception, RemoteException;

	void loadFuncsBeneficio(ServiceContext ctx) throws Exception, RemoteException;

	void getBeneficiosFunc(ServiceContext ctx) throws Exception, RemoteException;

	void solicitouBeneficiosAdm(ServiceContext ctx) throws Exception, RemoteException;

	void getOpcoesAfastamento(ServiceContext ctx) throws Exception, RemoteException;

	void getColunasAdicionais(ServiceContext ctx) throws Exception, RemoteException;

	void getFullAttachments(ServiceContext ctx) throws Exception, RemoteException;

	void getReqAdmForm(ServiceContext ctx) throws Exception, RemoteException;

	void criarUsuarioPortalRH(ServiceContext ctx) throws Exception, RemoteException;

	void getEventos(ServiceContext ctx) throws Exception, RemoteException;

	void getIncidenciasPensaoDependente(ServiceContext ctx) throws Exception, RemoteException;

	void upEventosIncidentesDependente(ServiceContext ctx) throws Exception, RemoteException;

	void getDadosAnterioresFuncionario(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * The several cancelarRequisicao* operations are separate remote methods, each with the same
	 * ServiceContext-only signature. Any distinction between them lives in the bean that
	 * implements them.
	 */
	void cancelarRequisicaoFerias(ServiceContext ctx) throws Exception, RemoteException;

	void getFuncsParaAtestado(ServiceContext ctx) throws Exception, RemoteException;

	void cancelarRequisicaoRescisao(ServiceContext ctx) throws Exception, RemoteException;

	void cancelarRequisicaoCargoSalario(ServiceContext ctx) throws Exception, RemoteException;

	void cancelarRequisicaoDadosCadastrais(ServiceContext ctx) throws Exception, RemoteException;

	void getEstabilidade(ServiceContext ctx) throws Exception, RemoteException;

	void checkLimitacaoAbono(ServiceContext ctx) throws Exception, RemoteException;

	void verificaPendenciaEsocialDataDemissao(ServiceContext ctx) throws Exception, RemoteException;

	void incluiTipTab(ServiceContext ctx) throws Exception, RemoteException;

	void editaOuIncluiTipTab(ServiceContext ctx) throws Exception, RemoteException;

	void getItensTFPTTB(ServiceContext ctx) throws Exception, RemoteException;

	void getInfoTFPLIN(ServiceContext ctx) throws Exception, RemoteException;

	void excluirDependente(ServiceContext ctx) throws Exception, RemoteException;

	void validarDependenteFoiEnviadoEsocial(ServiceContext ctx) throws Exception, RemoteException;

	void validarHouveMovsEmPlanosDoDependente(ServiceContext ctx) throws Exception, RemoteException;

	void validarTemIncidenciaFuncionario(ServiceContext ctx) throws Exception, RemoteException;

	void getFeriasFuncionario(ServiceContext ctx) throws Exception, RemoteException;

	void delAquisitivo(ServiceContext ctx) throws Exception, RemoteException;

	void insUpdAquisitivo(ServiceContext ctx) throws Exception, RemoteException;

	void desfazerTransLoadFuncionarios(ServiceContext ctx) throws Exception, RemoteException;

	void desfazerTransferenciaDeForaDoSistema(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * The desfazer* operations share the same contract: no return value, with results and errors
	 * carried by the context or by the declared exceptions.
	 */
	void desfazerTransferencia(ServiceContext ctx) throws Exception, RemoteException;
}
