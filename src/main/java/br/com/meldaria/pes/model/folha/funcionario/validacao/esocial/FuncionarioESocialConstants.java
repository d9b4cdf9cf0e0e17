/*
 * Two text markers replaced inside the loaded query, and the resource path of that query file,
 * shared by the providers.
 */
package br.com.meldaria.pes.model.folha.funcionario.validacao.esocial;

interface FuncionarioESocialConstants {
    public static final String LENGTH_FUNC = "--LENGTH-FUNC";
    public static final String FILTRO_ADICIONAL = "--FILTRO-ADICIONAL";
    public static final String QUERY_PEND_FUNC_ESOCIAL = "folha/sql/quePendFuncsEsocial.sql";
}
