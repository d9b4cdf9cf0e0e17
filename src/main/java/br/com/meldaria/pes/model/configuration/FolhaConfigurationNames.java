/*
 * Integer ids for the configuration kinds, stored in the CONFID column of TFPCONF and used as map
 * keys in FolhaConfigUtils. The values skip 6, and each must stay unique across kinds.
 */
package br.com.meldaria.pes.model.configuration;

import java.io.Serializable;

public interface FolhaConfigurationNames extends Serializable {

	int ALL_COLORS = 1;
	int FUNCIONARIO_CAMPOS = 2;
	int ANALYTIC = 3;
	int CONTROLE_PONTO_COLUNAS = 4;
	int LEMBRETE_PONTO = 5;
	int GPS = 7;
    int PROCESSOS = 8;
    int DARF = 9;
    int DARF_COLETIVA = 10;
    int DEMONSTRATIVO_FGTS_INDIVIDUAL = 11;
    int FILTRO_PERSONALIZADO = 12;
    int SEFIP = 13;
    int GRRF = 14;
	int INTEGRACAO_CONTABIL_PROVISAO = 15;
	int INTEGRACAO_CONTABIL_FOLHA = 16;
	int NOVIDADES = 17;
	int RELATORIOS_SELECIONADOS_FUNC = 18;
	int RESUMO_DA_FOLHA = 19;
    int DARF_RECEITA_BRUTA = 20;
}
