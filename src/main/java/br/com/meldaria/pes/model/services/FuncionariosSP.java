/*
 * Remote EJB interface listing the calls a client can make on the FuncionariosSP session bean,
 * which it obtains through FuncionariosSPHome.create(). Every method takes one ServiceContext and
 * returns void, so it reads its input from that context and places its answer there. Most declare
 * Exception plus RemoteException; a few declare only RemoteException or MGEModelException, which
 * narrows what their implementations may throw. The interface itself sets no order in which these
 * methods must be called.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FuncionariosSP extends EJBObject {
    /**
     * Each method added here needs a matching public method in the bean class, whose throws clause
     * may list no checked exception that is absent here.
     */
    public void gerarRelatorioPendenciasESocial(ServiceContext ctx) throws Exception, RemoteException;

    public void getPendenciasFuncsEsocial(ServiceContext ctx) throws Exception, RemoteException;

    public void getFuncionarios(ServiceContext ctx) throws Exception, RemoteException;

    public void getInfoFuncionario(ServiceContext ctx) throws Exception, RemoteException;

    public void getHistoricoReducoes(ServiceContext ctx) throws Exception, RemoteException;

    /**
     * getAttachments and getAttachment, further down, differ by one letter but are separate remote
     * methods, so a client must use the exact name.
     */
    public void getAttachments(ServiceContext ctx) throws Exception, RemoteException;

    public void updateRequest(ServiceContext ctx) throws Exception, RemoteException;

    public void getEventos(ServiceContext ctx) throws Exception, RemoteException;

    public void getIncidenciasPensaoDependente(ServiceContext ctx) throws Exception, RemoteException;

    public void upEventosIncidentesDependente(ServiceContext ctx) throws Exception, RemoteException;

    /**
     * The singular counterpart of getAttachments. It is a distinct method with its own
     * implementation.
     */
    public void getAttachment(ServiceContext ctx) throws Exception, RemoteException;

    public void getCpfParceiro(ServiceContext ctx) throws Exception, RemoteException;

    public void getRegistroPreliminar(ServiceContext ctx) throws Exception, RemoteException;

    public void saveCadastroFuncionario(ServiceContext ctx) throws Exception, RemoteException;

    public void verificaDependenteAptoParaExclusao(ServiceContext ctx) throws Exception, RemoteException;

    public void excluirDependente(ServiceContext ctx) throws Exception, RemoteException;

    public void getDependentes(ServiceContext ctx) throws Exception, RemoteException;

    public void getConvenioVinculado(ServiceContext ctx) throws Exception, RemoteException;

    public void getTabelaDeFaixas(ServiceContext ctx) throws Exception, RemoteException;

    public void alteraADERIMP927(ServiceContext ctx) throws Exception, RemoteException;

    public void incluiRelatorioParaAssinaturaDigital(ServiceContext ctx) throws Exception, RemoteException;

    public void removeRelatoriosAssinaturaDigital(ServiceContext ctx) throws Exception, RemoteException;

    public void getValoresPlanSaudeSelecionado(ServiceContext ctx) throws Exception, RemoteException;

    public void getValoresPlanoSaude(ServiceContext ctx) throws Exception, RemoteException;

    public void saveUpdateDeletePlanAndValues(ServiceContext ctx) throws Exception, RemoteException;

    public void getConfiguration(ServiceContext ctx) throws Exception, RemoteException;

    public void saveConfiguration(ServiceContext ctx) throws Exception, RemoteException;

    public void getRelatoriosFunc(ServiceContext ctx) throws Exception, RemoteException;

    /**
     * getRelatorioFun and getRelatoriosFunc differ only in spelling. They are distinct remote
     * methods, and renaming either breaks clients that call it by name.
     */
    public void getRelatorioFun(ServiceContext ctx) throws Exception, RemoteException;

    public void getRelatorioAssinado(ServiceContext ctx) throws Exception, RemoteException;

    /**
     * This method and the two after it declare only RemoteException, so their implementations
     * cannot raise a checked exception. Any failure has to go back through the context or as an
     * unchecked exception. From here the parameter is named serviceContext instead of ctx, which
     * does not affect callers.
     */
    public void criarUsuarioPortalRH(ServiceContext serviceContext) throws RemoteException;

    public void removerUsuarioPortalRH(ServiceContext serviceContext) throws RemoteException;

    public void temAcessoAoPortalRH(ServiceContext serviceContext) throws RemoteException;

    public void getPopUpPdfAvisoPrevio(ServiceContext serviceContext) throws Exception, RemoteException;

    public void getRelatorioFerias(ServiceContext serviceContext) throws Exception, RemoteException;

    public void getFuncEstagiario(ServiceContext serviceContext) throws Exception, RemoteException;

    public void confereEhEstagiario(ServiceContext serviceContext) throws Exception, RemoteException;

    public void confirmaAlteracaoEstagio(ServiceContext serviceContext) throws Exception, RemoteException;

    public void excluirFuncionario(ServiceContext serviceContext) throws Exception, RemoteException;

    public void getCodigosAfastamento(ServiceContext serviceContext) throws Exception, RemoteException;

    /**
     * getInfoTFPROE, saveInfoTFPROE, updateInfoTFPROE and deleteInfoTFPROE are four separate
     * remote calls, each receiving its own context.
     */
    public void getInfoTFPROE(ServiceContext serviceContext) throws Exception, RemoteException;

    public void saveInfoTFPROE(ServiceContext serviceContext) throws Exception, RemoteException;

    public void updateInfoTFPROE(ServiceContext serviceContext) throws Exception, RemoteException;

    public void deleteInfoTFPROE(ServiceContext serviceContext) throws Exception, RemoteException;

    public void getCategoriasESocial(ServiceContext serviceContext) throws Exception, RemoteException;

    public void getHistoricoFuncionario(ServiceContext serviceContext) throws Exception, RemoteException;

    public void getHistoricoFuncionarioCompleto(ServiceContext serviceContext) throws Exception, RemoteException;

    public void updateInfoComplementarDependente(ServiceContext serviceContext) throws Exception, RemoteException;

    public void getDadosEnviadosESocial(ServiceContext serviceContext) throws Exception, RemoteException;

    public void getAlteracoesEventoESocial(ServiceContext serviceContext) throws Exception, RemoteException;

    public void getInfoAmbTrabalho(ServiceContext serviceContext) throws Exception, RemoteException;

    public void getDadosEPIs(ServiceContext serviceContext) throws Exception, RemoteException;

    public void getStatusParametroAdicionarFuncionario(ServiceContext ctx) throws Exception, RemoteException;

    public void getBeneficiosFunc(ServiceContext ctx) throws Exception, RemoteException;

    public void getOptantesBeneficio(ServiceContext ctx) throws Exception, RemoteException;

    public void editBatidaPonto(ServiceContext ctx) throws Exception, RemoteException;

    /**
     * Like criarUsuarioPortalRH, this method declares only RemoteException, so the same limit on
     * checked exceptions applies to its implementation.
     */
    public void gerarEventoeSocial(ServiceContext ctx) throws RemoteException;

    public void atualizaEsocial2205(ServiceContext ctx) throws Exception, RemoteException;

    public void getHistoricoCargaHoraria(ServiceContext ctx) throws Exception, RemoteException;

    public void excluiDataEsocial(ServiceContext ctx) throws Exception, RemoteException;

    public void editaOuIncluiTipTab(ServiceContext ctx) throws Exception, RemoteException;

    public void getItensTFPTTB(ServiceContext ctx) throws Exception, RemoteException;

    public void getRelatoriosParaAssinatura(ServiceContext ctx) throws Exception, RemoteException;

    public void getParametroAssinarDigitalmente(ServiceContext ctx) throws Exception, RemoteException;

    public void saveOrUpdateCargaHistorica(ServiceContext ctx) throws Exception, RemoteException;

    public void excluiCargaHoraria(ServiceContext ctx) throws Exception, RemoteException;

    public void getFuncionariosAfastados(ServiceContext ctx) throws Exception, RemoteException;

    public void baixaRelatorios(ServiceContext ctx) throws Exception, RemoteException;

    public void getCodigoRelatorio(ServiceContext ctx) throws Exception, RemoteException;

    /**
     * This method declares MGEModelException instead of Exception, so its implementation may throw
     * only that checked exception. It is one of the few here that a catch of MGEModelException
     * fully covers.
     */
    public void downloadRelatorios(ServiceContext ctx) throws MGEModelException, RemoteException;

    /**
     * setRelatoriosSelecionados and getRelatoriosSelecionados are separate remote calls. Whether a
     * get sees an earlier set depends on the bean, not on this interface.
     */
    public void setRelatoriosSelecionados(ServiceContext ctx) throws Exception, RemoteException;

    public void getRelatoriosSelecionados(ServiceContext ctx) throws Exception, RemoteException;

    // Eventos 2206
    public void existeEvento2206(ServiceContext ctx) throws Exception, RemoteException;

    public void isMatriculaAutomatica(ServiceContext ctx) throws Exception, RemoteException;

    public void getPaisNascimentoFunc(ServiceContext ctx) throws Exception, RemoteException;

    public void getLocalTrabalhoFunc(ServiceContext ctx) throws Exception, RemoteException;

    public void getInfoReintegracao(ServiceContext ctx) throws Exception, RemoteException;

    public void doGeraESocialFuncionario(ServiceContext ctx) throws Exception, RemoteException;

    public void getPrimeiroEventoNaReferencia(ServiceContext ctx) throws Exception, RemoteException;

    public void getExisteFolhasFuncionario(ServiceContext ctx) throws Exception, RemoteException;
}
