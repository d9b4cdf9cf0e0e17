/*
 * Declares the remote client view of the CentralBeneficioSP session bean, obtained through
 * CentralBeneficioSPHome.create(). Each operation takes a single ServiceContext, returns nothing,
 * and declares both the checked Exception and RemoteException. Callers must therefore handle
 * failures of the remote call and errors raised by the bean alike.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

/**
 * This is a remote interface for the CentralBeneficioSP session bean
 */
public abstract interface CentralBeneficioSP extends javax.ejb.EJBObject {
    
    /**
     * Marking the parameter final has no effect on callers or on the implementing bean, because
     * Java does not make final parameters part of a method signature.
     */
    public abstract void processar(final ServiceContext ctx) throws Exception, RemoteException;

    /**
     * Like every operation here, it needs a public method with the same name and parameter list in
     * the bean class behind this interface.
     */
    public abstract void processarMult(final ServiceContext ctx) throws Exception, RemoteException;

    /**
     * deletarConfirmado, confirmar and concluir are independent remote calls at this level.
     * Nothing here enforces an order between them; that is left to the bean.
     */
    public abstract void deletarConfirmado(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void confirmar(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void concluir(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void vincular(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void incluirManual(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void getDependentes(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void simulacaoLancamento(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void lancamentoSelecionados(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void cleanSimulacao(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void getBeneficiarios(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void getColunasAdicionais(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void getBenCalc(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void getCalculo(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void updateCalculo(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void updateBeneficiario(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void getBeneficiarioCMV(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void validateCodCmv(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void getBeneficiarioInfo(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void excluirCalculoPendente(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void excluirBeneficiario(final ServiceContext ctx) throws Exception, RemoteException;

    public abstract void getTheme(final ServiceContext ctx) throws Exception, RemoteException;

    /**
     * The order of declarations has no meaning to the container, which matches operations only by
     * name and parameter types.
     */
    public abstract void getInfoLiderOuDp(final ServiceContext ctx) throws Exception, RemoteException;
}
