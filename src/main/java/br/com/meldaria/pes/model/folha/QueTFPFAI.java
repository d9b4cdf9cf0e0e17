/*
 * Returns one value from a dated table of ranges and caches the last call's filters, so a repeated
 * call with equal arguments skips the database. When queREFINSS reports REFINSS "S" for the table
 * and codFai is 1 or 2, the method walks every range and adds each range's slice times its
 * percentage, truncated to cents. It then returns the total as a percentage of the base value. In
 * every other case it loads VALOR1 to VALOR11 of the matching range and returns the column chosen
 * by codFai.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class QueTFPFAI {
	//Codigo da tabela
	private int codTab = 0;
	//valor de base da faixa
	private BigDecimal valLim = BigDecimal.ZERO;
	//Campo
	private int codFai = 0;
	//TipoTab
	private String tipo = "";
	//DatRef
	private Timestamp datRef;
	//Valores retornados
	private BigDecimal[] valores = new BigDecimal[11];
	//Referencia INSS, total progressivo e divisor do ultimo calculo
	private String refInssAnt = "N";
	/**
	 * resultadoAnt and valorAnt hold the progressive total and divisor reused when the filters are
	 * unchanged.
	 */
	private BigDecimal resultadoAnt = BigDecimal.ZERO;
	private BigDecimal valorAnt = BigDecimal.ZERO;
	
	/**Inicializa o array de resultados.
	 */
	public QueTFPFAI () {
		limparValores();
	}
	
	/**Zera o array de resultados. */
	private void limparValores () {
		for(int i = 0;i<valores.length;i++){
			valores[i] = BigDecimal.ZERO;
		}
	}
	
	/**Recupera o valor de um determinado campo com base na tabela
	 */
	public BigDecimal  getValorFaixa(int codTab, int codFai, Number valLim,
			Timestamp datRef, String tipo) throws Exception {
		String refInss = "N";
		BigDecimal resultado = BigDecimal.ZERO;
		BigDecimal valor = new BigDecimal(valLim.toString());
		// valLim is compared with compareTo, so 100 and 100.00 count as the same filter.
		if(this.codTab != codTab
				|| this.codFai != codFai
				|| this.valLim.compareTo(valor) != 0
				|| !this.tipo.equals(tipo)
				|| this.datRef.compareTo(datRef) != 0){
			limparValores();			
			//Atualiza os filtros
			this.codTab=codTab;
			this.codFai=codFai;
			this.valLim=valor;
			this.datRef=datRef;
			this.tipo=tipo;
			this.refInssAnt="N";
			//Fim da atualização.
			
			JapeSession.SessionHandle hnd = null;
			NativeSql sql = null;
			ResultSet rset = null;
			NativeSql sqlRefInss = null;
			ResultSet rSetRefInss = null;

			ContextoFolha ctx = ContextoFolha.get();			
			try {
				hnd = JapeSession.open();
				sqlRefInss = new NativeSql(ctx.getJdbc());
				sqlRefInss = BibliotecaFolha.buildSQL("sql/queREFINSS.sql");
				sqlRefInss.setNamedParameter("CODTAB", codTab);
				sqlRefInss.setNamedParameter("REFERENCIA", datRef);
				sqlRefInss.setNamedParameter("TIPOTAB", tipo);
				
				rSetRefInss = sqlRefInss.executeQuery();

				// When queREFINSS returns no row, refInss stays "N" and valores stays zeroed, so
				// the call returns zero.
				if(rSetRefInss.next()){
					refInss = rSetRefInss.getString("REFINSS");				
					sql = BibliotecaFolha.buildSQL("sql/queTFPFAI.sql");					
					if("S".equals(refInss) && (codFai == 1 || codFai == 2)) {
						//Chama a nova consulta para buscar todas as faixas menores.
						sql.setNamedParameter("CODTAB", codTab);
						sql.setNamedParameter("LIMFAIXA", 0);
						sql.setNamedParameter("TIPOTAB", tipo);			
						sql.setNamedParameter("REFERENCIA", datRef);
						rset = sql.executeQuery();

						//Recupera o valor da faixa maior do bd e o valor a ser usado na conta.
						BigDecimal vlrFaixa;
						BigDecimal percFaixa;
						BigDecimal vlrFaixaAntiga = BigDecimal.ZERO;						
						BigDecimal limFaixa;

						while(rset.next()) {							
							vlrFaixa = rset.getBigDecimal("LIMFAIXA");
							percFaixa = rset.getBigDecimal("VALOR1");
							limFaixa = rset.getBigDecimal("VALOR4");

							// For example, with ranges 1000 at 7.5 and 2000 at 9 and a base of
							// 1500, the sum is 75.00 plus 45.00, which is 120.00. The returned
							// rate is 120 * 100 / 1500 = 8. A base above every range sums all the
							// full ranges.
							if(valor.compareTo(vlrFaixa) >= 0){
								BigDecimal diffFaixa = vlrFaixa.subtract(vlrFaixaAntiga);
								BigDecimal vlrAux = diffFaixa.multiply(percFaixa).divide(BigDecimal.valueOf(100));
								resultado = resultado.add(vlrAux.setScale(2, RoundingMode.DOWN));
								vlrFaixaAntiga = vlrFaixa;
							}
							else{
								BigDecimal diffFaixa = valor.subtract(vlrFaixaAntiga);
								BigDecimal vlrAux = diffFaixa.multiply(percFaixa).divide(BigDecimal.valueOf(100));
								resultado = resultado.add(vlrAux.setScale(2, RoundingMode.DOWN));
								// When the total exceeds VALOR4, the total becomes VALOR4 and
								// VALOR3 becomes the divisor.
								if(limFaixa != null && resultado.compareTo(limFaixa) == 1){
									resultado = limFaixa;
									valor = rset.getBigDecimal("VALOR3");
								}
								break;
							}
						}
					} else {						
						sql.setNamedParameter("CODTAB", codTab);
						sql.setNamedParameter("LIMFAIXA", valLim);
						sql.setNamedParameter("TIPOTAB", tipo);			
						sql.setNamedParameter("REFERENCIA", datRef);
						try {
							//Executa a consulta e verifica se recebeu algum resultado.
							rset = sql.executeQuery();

							if(rset.next()) {
								valores[0] = rset.getBigDecimal("VALOR1");
								valores[1] = rset.getBigDecimal("VALOR2");
								valores[2] = rset.getBigDecimal("VALOR3");
								valores[3] = rset.getBigDecimal("VALOR4");
								valores[4] = rset.getBigDecimal("VALOR5");
								valores[5] = rset.getBigDecimal("VALOR6");
								valores[6] = rset.getBigDecimal("VALOR7");
								valores[7] = rset.getBigDecimal("VALOR8");
								valores[8] = rset.getBigDecimal("VALOR9");
								valores[9] = rset.getBigDecimal("VALOR10");
								valores[10] = rset.getBigDecimal("VALOR11");
							} else
								limparValores();
						} catch(Exception e) {
							// Resetting codFai makes the next call miss the cache and query again.
							e.printStackTrace();
							this.codFai = 0;
							throw e;
						}
					}
				}
			} finally {	
				if(sql != null) {
					NativeSql.releaseResources(sql); sql = null;
				}
				if(sqlRefInss != null) {
					NativeSql.releaseResources(sqlRefInss); sqlRefInss = null;
				}
				if(rset != null) {
					JdbcUtils.closeResultSet(rset); rset = null;
				}
				if(rSetRefInss != null){
					rSetRefInss.close();
					rSetRefInss = null;
				}
				JapeSession.close(hnd);
			}
			// The cache is stored only after the query path finishes without an exception.
			refInssAnt = refInss;
			resultadoAnt = resultado;
			valorAnt = valor;
		} else {
			refInss = refInssAnt;
			resultado = resultadoAnt;
			valor = valorAnt;
		}
		if("S".equals(refInss) && (codFai == 1 || codFai == 2)){
			// A zero base would make the division fail, so zero is returned.
			if(valor.compareTo(BigDecimal.ZERO) == 0){
				return BigDecimal.ZERO;
			}
			// A cached call skips the query and reuses the stored refInss, total and divisor.
			return (resultado.multiply(BigDecimal.valueOf(100))).divide(valor, 20, RoundingMode.HALF_EVEN);
		} 
		// A null column read from the database is returned as zero.
		if(valores[codFai-1] == null){
			valores[codFai-1] = BigDecimal.ZERO;
		}
		return valores[codFai-1];		
	}
}
