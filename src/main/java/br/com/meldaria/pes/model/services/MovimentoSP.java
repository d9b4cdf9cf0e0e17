/*
 * Remote EJB component interface exposing one service-style operation per method. Each takes only
 * a ServiceContext and returns void, so the inputs a call reads and any result it produces must
 * travel through that context or through side effects of the bean. Clients obtain an instance from
 * the bean's home interface and call these methods remotely.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Extending EJBObject makes this a remote interface, which is why every method declares
 * RemoteException alongside its own checked exception.
 */
public interface MovimentoSP extends EJBObject {
    public void getReferenciaAbertaEmpresa(ServiceContext ctx) throws Exception, RemoteException;

    public void lancaMovimentosPorEventoParaFuncs(ServiceContext ctx) throws Exception, RemoteException;

    public void carregarFuncionariosParaLancarMovimento(ServiceContext ctx) throws Exception, RemoteException;

    public void getEmpresasPagamento(ServiceContext ctx) throws Exception, RemoteException;

    public void ehPgtoOutrasEmpresas(ServiceContext ctx) throws Exception, RemoteException;

    public void getEventosParaLancamentoMov(ServiceContext ctx) throws Exception, RemoteException;

    public void salvaEventoEditado(ServiceContext ctx) throws Exception, RemoteException;

    public void getProximaSequencia(ServiceContext ctx) throws Exception, RemoteException;

    public void getMovimentosFuncionario(ServiceContext ctx) throws Exception, RemoteException;

    public void getParcelasMovimentoUnico(ServiceContext ctx) throws Exception, RemoteException;

    public void getParcelasMovimento(ServiceContext ctx) throws Exception, RemoteException;

    public void getPrazoAtual(ServiceContext ctx) throws Exception, RemoteException;
    
    public void updateParcelasMovimento(ServiceContext ctx) throws Exception, RemoteException;

    public void deleteParcelasMovimento(ServiceContext ctx) throws Exception, RemoteException;

    public void lancarMovimentosFuncionarios(ServiceContext ctx) throws Exception, RemoteException;

    public void updateMovimentosFuncionario(ServiceContext ctx) throws Exception, RemoteException;

    public void confereExisteEventoFuncionario(ServiceContext ctx) throws Exception, RemoteException;

    public void confereParcelas(ServiceContext ctx) throws Exception, RemoteException;

    public void adiaParcela(ServiceContext ctx) throws Exception, RemoteException;

    /**
     * Unlike every other method here, this one narrows its checked exception to MGEModelException,
     * so callers need not catch plain Exception.
     */
    public void getFuncionarios(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void testaSeqFuncs(ServiceContext ctx) throws Exception, RemoteException;

    public void getListaDpds(ServiceContext ctx) throws Exception, RemoteException;

    public void loadEvts(ServiceContext ctx) throws Exception, RemoteException;

    public void getResumeEvts(ServiceContext ctx) throws Exception, RemoteException;

    public void getFuncionariosByEvt(ServiceContext ctx) throws Exception, RemoteException;

    public void deleteEvt(ServiceContext ctx) throws Exception, RemoteException;

    /**
     * It receives only the ServiceContext, so any spreadsheet content must arrive inside that
     * context.
     */
    public void importarPlanilha(ServiceContext ctx) throws Exception, RemoteException;

    /**
     * It follows the same void, context-only shape, so any returned data must also reach the
     * caller through the context.
     */
    public void getTSICBO(ServiceContext ctx) throws Exception, RemoteException;
}
