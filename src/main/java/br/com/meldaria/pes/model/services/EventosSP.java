/*
 * Declares the remote operations of the event service. Every operation takes a ServiceContext and
 * returns nothing, so results travel back through that context, as EventosPkgSPBean does with
 * setJsonResponse. Each operation may raise RemoteException along with its application exception.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EventosSP extends javax.ejb.EJBObject {

    // Lista eventos
    void getEventos(ServiceContext ctx) throws Exception, RemoteException;

    // Opcoes para ComboBox de Tipo
    void getOpcoesComboBox(ServiceContext ctx) throws Exception, RemoteException;

    // Busca evento para cadastro
    void getCadastroEvento(ServiceContext ctx) throws Exception, RemoteException;

    // Grid de Base de calculo
    void getEventoBaseDeCalculo(ServiceContext ctx) throws Exception, RemoteException;

    void getEventosCompoe(ServiceContext ctx) throws Exception, RemoteException;

    // Grava Evento Base Meldaria Payroll
    void gravaBaseDeCalculo(ServiceContext ctx) throws Exception, RemoteException;

    // Deleta Evento em Base de Calculo
    void deletaEventoBase(ServiceContext ctx) throws Exception, RemoteException;

    // Atualiza Evento
    void gravaEventoEditado(ServiceContext ctx) throws Exception, RemoteException;

    // Reflexivos
    void getEventosReflexivos(ServiceContext ctx) throws Exception, RemoteException;

    // Deleta Evento da Folha Meldaria Payroll
    void deletaEvento(ServiceContext ctx) throws Exception, RemoteException;

    // Busca configuracoes Contabeis
    void getConfiguracoesContabeis(ServiceContext ctx) throws Exception, RemoteException;

    // Grava ou Edita Evento
    void gravaEventoEditadoOuAdicionado(ServiceContext ctx) throws Exception, RemoteException;

    void getEmpresas(ServiceContext ctx) throws Exception, RemoteException;

    void getDetalhes(ServiceContext ctx) throws Exception, RemoteException;

    void verificaCodRubricaEsocialPopup(ServiceContext ctx) throws Exception, RemoteException;

    void verificaIRRFEsocialPopup(ServiceContext ctx) throws Exception, RemoteException;

    void atualizaFechamentoPopupIRRF(ServiceContext ctx) throws Exception, RemoteException;

    void geraCodEventoAdicao(ServiceContext ctx) throws Exception, RemoteException;

    void getPseudoCodFormsAndDescriptions(ServiceContext ctx) throws Exception, RemoteException;
    void getCodtabAndDescriptions(ServiceContext ctx) throws Exception, RemoteException;

    /**
     * Unlike the others, this one declares MGEModelException instead of Exception, so besides
     * RemoteException callers handle only that checked type.
     */
    void getAllPackages(ServiceContext ctx) throws MGEModelException, RemoteException;
    void getGruposEventos(ServiceContext ctx) throws Exception, RemoteException;
    void verificarAtualizacaoDisponivel(ServiceContext ctx) throws Exception, RemoteException;
    void atualizarEventosPadrao(ServiceContext ctx) throws Exception, RemoteException;

}
