/*
 * Collects string constants that name entities of the payroll module, so code refers to them by
 * constant instead of repeating literals. Fields of an interface are implicitly public, static and
 * final, so the modifiers written here add nothing, and any class implementing the interface can
 * use the names unqualified. Because the interface extends Serializable, every implementing class
 * also becomes Serializable.
 */
package br.com.meldaria.pes.model.folha;

import java.io.Serializable;

public interface DynamicFolhaEntityNames extends Serializable{
    public static final String RATEIO_FUNCIONARIO = "RateioFuncionario";
    public static final String EVENTOS_CALCULO = "EventosCalculo";
    public static final String EVENTOS_FOLHA = "EventosFolha";
    /**
     * The value is BaseCalculo alone; the suffix in the constant name is not part of the string.
     */
    public static final String BASE_CALCULO_TFPEBA = "BaseCalculo";
    public static final String BASE_CALCULO_FOLHA = "BaseCalculoFolha";
    /**
     * Same as the BASE_CALCULO_FOLHA and EVENTOS_FOLHA values with Teste appended, so they are
     * distinct strings.
     */
    public static final String BASE_CALCULO_FOLHA_TESTE = "BaseCalculoFolhaTeste";
    public static final String EVENTOS_FOLHA_TESTE = "EventosFolhaTeste";
    public static final String LOG_FOLHA = "LogFolha";
    public static final String EVENTOS_PESSOAL = "EventosPessoal";
    public static final String AGENDAMENTO_FOLHA_PGTO =  "AgendamentoFolhaPgto";
    /**
     * The auditing names share the prefix Auditoria followed by an upper-case code taken as it
     * stands.
     */
    public static final String AUDITORIA_TFPBAS = "AuditoriaTFPBAS";
    public static final String AUDITORIA_TFPFOL = "AuditoriaTFPFOL";

    public static final String AUDITORIA_TFPAGE = "AuditoriaTFPAGE";

    public static final String AUDITORIA_TFPMOV = "AuditoriaTFPMOV";



    public static final String AUDITORIA_TFPACU = "AuditoriaTFPACU";

    public static final String MOVIMENTO_PESSOAL = "MovimentoPessoal";
    public static final String FOLHA_ANALYTIC = "FolhaAnalytic";

    public static final String SINDICATO = "Sindicato";
    public static final String FORMULA_CALCULO = "FormulaCalculo";
    public static final String MOTIVOS_AFASTAMENTO = "MotivosAfastamento";
    public static final String AFASTAMENTO_RAIS = "AfastamentoRAIS";
    public static final String AFASTAMENTO_FGTS = "AfastamentoFGTS";
    public static final String AFASTAMENTO_CAGED = "AfastamentoCAGED";
    public static final String TIPO_RESCISAO = "TipoRescisao";
    public static final String MOTIVOS_DESLIGAMENTO = "MotivosDesligamento";
    public static final String REGRAS_CALCULO_FOLHA = "RegrasCalculoFolha";
    /**
     * The value ends in Financeiro, not Financeira like the constant name, and callers receive
     * that exact string.
     */
    public static final String INTEGRACAO_FINANCEIRA = "IntegracaoFinanceiro";
    public static final String HISTORICO_REGRAS_CALCULO_FOLHA = "HistoricoRegrasCalculoFolha";
    public static final String AVISO_PREVIO = "AvisoPrevio";
    public static final String CONTA_CONTABIL_FOLHA = "ContaContabilFolha";
    public static final String FUNCIONARIO_BENEFICIO = "FuncionarioBeneficio";
    public static final String MEDIAS_FOLHA = "MediasFolha";
    public static final String BENEFICIO = "Beneficio";
    public static final String LANCAMENTO_BENEFICIO = "LancamentoBeneficio";
    public static final String LOGRADOURO = "Logradouro";
    public static final String MENSAGEM_PORTALRH = "MensagemPortalRh";
    public static final String PACOTES_FORMULAS = "PacotesFormulas";
    public static final String NEW_FORMULAS = "NewFormulas";

    public static final String AUDITORIA_ESOCIAL = "AuditoriaESocial";
    public static final String LOG_AUDITORIA_ESOCIAL = "LogAuditoriaESocial";
    public static final String AVISO_AUDITORIA_ESOCIAL = "AvisoAuditoriaESocial";
}
