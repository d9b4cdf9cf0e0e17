package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

/**Encapsulação da consulta QUEPERIODOAPURAPONTO.
 */
public class QuePeriodoApuraPonto {
	//Parâmetros
	private Timestamp datIni;
	/**
	 * Last day of the period: the day before the next period's start, capped by extension or
	 * dismissal date.
	 */
	private Timestamp datFim;
	
	private int diaApuracaoPonto;

	//Controle da configuração, qdo estender o período.
	private Map<String, String> mapConf = null;
	
	//Objetos SQL
	private NativeSql sql = null;
	
	/**
	 * The statement is reused across abrir calls until destroy releases it.
	 */
	public QuePeriodoApuraPonto() throws Exception {
		sql = BibliotecaFolha.buildSQL("sql/queFuncionario.sql");
		sql.setReuseStatements(true);
	}
	
	public Timestamp getDatIni() {
		return datIni;
	}

	public Timestamp getDatFim() {
		return datFim;
	}

	public int getDiaApuracaoPonto() {
		return this.diaApuracaoPonto;
	}
	
	/**
	 * Fills datIni, datFim and diaApuracaoPonto; with no row found, previous values stay.
	 */
	public void abrir(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia) throws Exception {
		Timestamp datRef = referencia;
		ContextoFolha ctx = ContextoFolha.get();
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			//Aplica o(s) parâmetro(s) à sql
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);			
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODHISTORICO", MGECoreParameter.getParameter("mge.pes", "folha.cod.hist.transf"));
			sql.setNamedParameter("INJECTEDSALBAS", null);
			sql.setNamedParameter("TIPFOLHA", ContextoFolha.get().getTipFol());
			sql.setNamedParameter("RECALC", ContextoFolha.get().getRecalc()?"S":"N");

			ResultSet rset = null;
			try {
				//Executa a consulta
				rset = sql.executeQuery();
				if(rset.next()) {
					//Primeiro dia do período será sempre o diaApuracaoPonto.
					diaApuracaoPonto = rset.getInt("DIAAPURAPONTO");

					//Recupera o primeiro dia do período, se for qualquer dia além do 01, é do mês anterior.
					if(diaApuracaoPonto > 1) {
						// Closing day 20 with reference in March gives a start on February 20 and
						// end on March 19.
						datRef = BibliotecaFolha.somaData(datRef, 0, -1, 0);
					} else
						diaApuracaoPonto = 1;

					//Recupra a data de inicio do período
					TimeUtils.DataDecoder refDD = TimeUtils.buildDataDecoder(datRef);
					datIni = TimeUtils.encodeDate(refDD.getAno(), refDD.getMes(), diaApuracaoPonto);
					//Calcula a data de término do período
					datFim = TimeUtils.dataAddDay(BibliotecaFolha.somaData(datIni, 0, 1, 0), -1);
					//Verifica se é possível estender o período.
					if (diaApuracaoPonto > 1 && estendeuPeriodoPonto(codEmp)){
						//Pega o último dia do mês.
						datFim = TimeUtils.getMonthEnd(datFim);
					}
					//Verifica se o período não ultrapassa a data de rescisão.
					if (rset.getTimestamp("DTDEM") != null && datFim.compareTo(rset.getTimestamp("DTDEM")) > 0 && !ctx.getRecalc())
						datFim = rset.getTimestamp("DTDEM");

					//Se a data de término ficou antes da data de início, recalcula o término
					//a partir da data de início.
					if(datFim.compareTo(datIni) < 0){
						TimeUtils.DataDecoder iniDD = TimeUtils.buildDataDecoder(datIni);
						datFim = TimeUtils.encodeDate(iniDD.getAno(), iniDD.getMes(), diaApuracaoPonto);
						datFim = TimeUtils.dataAddDay(BibliotecaFolha.somaData(datFim, 0, 1, 0), -1);
					}
				}
			} finally {
				//Fecha o ResultSet imediatamente após examiná-lo.
				JdbcUtils.closeResultSet(rset); rset = null;
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	private boolean estendeuPeriodoPonto(BigDecimal codEmp) throws Exception{
		if (this.mapConf == null)
			this.mapConf = BibliotecaFolha.getConfFromTSIConf(0, "ESTENDEPERPONTO");
		return "S".equals(this.mapConf.get(codEmp.toString()));
	}

	/**Libera os recursos nativos consumidos por este objeto
	 * para que possam ser utilizados por outro objeto.
	 */
	public void destroy(){
		if(sql != null) {
			NativeSql.releaseResources(sql); sql = null;
		}
	}
}
