/*
 * Collects string keys for payroll configuration parameters as constants. Interface fields are
 * implicitly public, static and final, so any implementing class can use these names unqualified.
 * The interface declares no methods and extends Serializable, which makes implementing classes
 * serializable too.
 */
package br.com.meldaria.pes.model.folha;

import java.io.Serializable;

public interface ParametrosFolha extends Serializable {
		
	//Parâmetros de Configuração de Folha
	static final String FPTRUNCINDEVE = "br.com.meldaria.folha.qtd.casas.decimais.indice.evento.visual";
	static final String FPTABELASTESTE = "br.com.meldaria.folha.utiliza.tabelas.teste.calculo";
	static final String FPCODHISESTABIL = "br.com.meldaria.folha.codigo.historico.para.estabilidade";
	static final String FPSEMFERIAS = "com.cod.viculos.empregaticios.sem.ferias";
	static final String FPOCOINCSAL = "br.com.meldaria.folha.ocorrencia.de.incorporacao.das.variaveis.ao.salario";
	static final String FPMEDIAESPEVE = "br.com.meldaria.folha.usa.medias.especiais";
	static final String FPEVEINCSAL = "br.com.meldaria.folha.eventos.variaveis.incorporados.ao.salario";
	static final String FPREAJANTECIPA = "br.com.meldaria.folha.cod.hist.oco.p.antecipacao.reajuste.sindical";
	static final String CALCULOTHREAD = "br.com.meldaria.folha.calculo.thread";
	static final String LANCAFALTMESANT = "br.com.meldaria.folha.lancamento.ponto.fechado";
	
}
