package br.com.meldaria.pes.model.services;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.PayrollItem;
import br.com.meldaria.pes.model.folha.domain.FuncionarioResumo;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.GerenciadorFolhaHelper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionBean;

public class GerenciadorFolhaSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Builds one payroll summary object for func and appends it to list, unless the employee has
	 * no events and mostrarFolhasSemMovimentos is false. outrosEventos "S" keeps only events with
	 * IMPHOLLERIT 'S'; "N" keeps all; any other value keeps none.
	 */
	private void preparaResumo(FuncionarioResumo func, JdbcWrapper jdbc, JsonArray list, String outrosEventos, boolean mostrarFolhasSemMovimentos) throws Exception {
		JsonObject jo = new JsonObject();
		List<BigDecimal> basesCods = new ArrayList<BigDecimal>();
		HashMap<BigDecimal, PayrollItem> map = null;
		JsonArray bases = new JsonArray();
		// Sentinel code for the synthetic "Outros" base. It has to differ from every real
		// CODEVENTO because it shares the basesCods lookup with them.
		BigDecimal outros = BigDecimal.valueOf(-999);
		BigDecimal descontos = BigDecimal.ZERO;
		BigDecimal proventos = BigDecimal.ZERO;

		NativeSql sqlFgts = null;
		ResultSet setFgts = null;

		JsonObject resultFuncInfo = new JsonObject();

		NativeSql sqlFunc = null;
		ResultSet setFunc = null;

		JsonArray resultEvts = null;

		NativeSql sqlEvts = null;
		ResultSet setEvts = null;

		Timestamp datRef = null;
        datRef = func.getReferencia();
        Timestamp datRefFim = null;
        datRefFim = TimeUtils.getMonthEnd(datRef);

		boolean possuiEventos = false;

		try {
			sqlFgts = new NativeSql(jdbc);
			sqlFgts.setReuseStatements(true);
			sqlFgts.appendSql("SELECT * FROM TFPEVE WHERE ACUMULADOR='S' AND IDENTIFICACAO IN (10,11,31) AND ATIVO='S'");
			if ("S".equals(outrosEventos)) {
				sqlFgts.appendSql(" AND IMPHOLLERIT = 'S' ");
			}

			sqlFunc = new NativeSql(jdbc);
			sqlFunc.setReuseStatements(true);
			// This replaces the statement built two lines above, so the reuse flag set there is
			// not carried to the query that actually runs.
			sqlFunc = new NativeSql(jdbc, BibliotecaFolha.class, "sql/queInfoFuncResumo.sql");

			sqlEvts = new NativeSql(jdbc);
			sqlEvts.setReuseStatements(true);
			sqlEvts.appendSql("SELECT EVE.* FROM ");
			sqlEvts.appendSql("(SELECT CODEVENTOACUM FROM TFPEBA WHERE CODEVENTOCOMP=:CODEVE ) EBA ");
			sqlEvts.appendSql("INNER JOIN TFPEVE EVE ");
			sqlEvts.appendSql("ON EBA.CODEVENTOACUM=EVE.CODEVENTO ");

			String basesInFol = "";

			map = new HashMap<BigDecimal, PayrollItem>();
            // Collects accumulator events as a comma-separated code list, e.g. codes 10, 31 and
            // 205 give "10,31,205". The same codes are mapped to their items. The list is
            // concatenated into SQL, so it only holds BigDecimal codes.
            List<PayrollItem> listaEventos = func.getEventos(jdbc, outrosEventos);
            for(PayrollItem evt : listaEventos){

                if("S".equals(evt.getAcumulador())){

                    if( ("S".equals(outrosEventos) && outrosEventos.equals(evt.getImprimeHolerite())) || "N".equals(outrosEventos)){
                        if(!basesInFol.equals("")){
                            basesInFol = basesInFol + ",";
                        }

                        basesInFol = basesInFol + evt.getCodEve().toString();

                        map.put(evt.getCodEve(), evt);
                    }
                }
            }

			jo.addProperty("CODFUNC", func.getCodFunc());
			jo.addProperty("CODEMP", func.getCodEmp());
			jo.addProperty("SALBASE", func.getSalBase());
			jo.addProperty("SALBRUTO", func.getSalBruto());
			jo.addProperty("DIASTRAB", func.getDiasTrab());
			jo.addProperty("TIPOFOLHA", func.getTipFolha());

			//FGTS
			try {
				BigDecimal result = BigDecimal.ZERO;

				// When no accumulator event passed the filter, the IN clause is left off and the
				// query returns every active FGTS accumulator. The result stays zero anyway,
				// because map is empty.
				if( basesInFol != null && !basesInFol.isEmpty() && !"".equals(basesInFol) ) {
					sqlFgts.appendSql(" AND CODEVENTO IN (" + basesInFol + ") ");
				}

				// The inner catch only prints and rethrows. The outer catch turns any failure into
				// VALORFGTS 0, so a failed FGTS query never aborts the summary.
				try {
					setFgts = sqlFgts.executeQuery();

                    while (setFgts.next()) {
						BigDecimal codEve = setFgts.getBigDecimal("CODEVENTO");
						if(map.containsKey(codEve)){
							result = result.add(map.get(codEve).getValEve());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					if (setFgts != null) {
						setFgts.close();
						setFgts = null;
					}
				}
				jo.addProperty("VALORFGTS", result);
			} catch (Exception e) {
				jo.addProperty("VALORFGTS", 0);
			}

            sqlFunc.setNamedParameter("CODFUNC", func.getCodFunc());
            sqlFunc.setNamedParameter("CODEMP", func.getCodEmp());
            sqlFunc.setNamedParameter("REFERENCIA", func.getReferencia());
            sqlFunc.setNamedParameter("DTFIMREF", datRefFim);
            sqlFunc.setNamedParameter("DTINIREF", datRef);

			setFunc = sqlFunc.executeQuery();


            // Processa resultset
            while (setFunc.next()) {
				// The formatter is created per row; SimpleDateFormat is not thread-safe, so it is
				// not shared.
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                resultFuncInfo.addProperty("CODFUNC", setFunc.getBigDecimal("CODFUNC"));
                resultFuncInfo.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(setFunc.getString("NOMEFUNC")));
    			jo.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(setFunc.getString("NOMEFUNC")));
				Date dtNasc =  setFunc.getDate("DTNASC");
				if(dtNasc != null){
					resultFuncInfo.addProperty("DTNASC", format.format(dtNasc));
				}
				else{
					resultFuncInfo.addProperty("DTNASC", "");
				}
                resultFuncInfo.addProperty("DTADM", format.format(setFunc.getDate("DTADM")));
                resultFuncInfo.addProperty("CPF", StringUtils.formataCgcCpf(setFunc.getString("CPF")));
                resultFuncInfo.addProperty("PIS", setFunc.getString("PIS"));
                resultFuncInfo.addProperty("NUMCPS", setFunc.getString("NUMCPS"));
                resultFuncInfo.addProperty("FUNCAO", AnalyticUtils.upperCaseFirsts(setFunc.getString("FUNCAO")));
                resultFuncInfo.addProperty("CARGO", setFunc.getString("CARGO"));
                resultFuncInfo.addProperty("CODDEP", setFunc.getBigDecimal("CODDEP"));
				resultFuncInfo.addProperty("DEPARTAMENTO", setFunc.getString("DEPARTAMENTO"));
                resultFuncInfo.addProperty("DESCRCATEGESOCIAL", setFunc.getString("DESCRCATEGESOCIAL"));
                resultFuncInfo.addProperty("CODCATEGESOCIAL", setFunc.getString("CODCATEGESOCIAL"));
                resultFuncInfo.addProperty("SITUACAO", setFunc.getBigDecimal("SITUACAO"));
				// Parses SITUACAO as text. A null value throws here, and getDescricaoSituacao maps
				// unknown codes to "".
				resultFuncInfo.addProperty("DESCRSITUACAO", getDescricaoSituacao(Integer.parseInt(setFunc.getString("SITUACAO"))));
                if(setFunc.getDate("DTINIOCOR") != null){
                    resultFuncInfo.addProperty("DTINIOCOR", format.format(setFunc.getDate("DTINIOCOR")));
                }

				// Dismissal date and reason are filled only for situation 0, which is "Demitido".
				if(setFunc.getBigDecimal("SITUACAO").compareTo(BigDecimal.ZERO) == 0){
					Timestamp dtDem = setFunc.getTimestamp("DTDEM");
					String dataDemissao = "";

					if(dtDem != null){
						dataDemissao = format.format(dtDem);
					}

				 	resultFuncInfo.addProperty("DTDEM", dataDemissao);
					resultFuncInfo.addProperty("DESCRTIPRESC", setFunc.getString("DESCRTIPRESC"));
            	}

                resultFuncInfo.addProperty("DEPENDIRF", setFunc.getInt("DEPENDIRF"));
				resultFuncInfo.addProperty("SALFAM", setFunc.getInt("SALFAM"));
				resultFuncInfo.addProperty("VINCULO", setFunc.getInt("VINCULO"));
				resultFuncInfo.addProperty("CONVENIO", setFunc.getInt("CONVENIO"));
                resultFuncInfo.addProperty("DEPENDIRF", setFunc.getInt("DEPENDIRF"));
				resultFuncInfo.addProperty("SALFAM", setFunc.getInt("SALFAM"));
				if(setFunc.getString("CODGOVERNO") != null){
					resultFuncInfo.addProperty("CODGOVERNO", setFunc.getString("CODGOVERNO"));
				}else{
					resultFuncInfo.addProperty("CODGOVERNO", "");
				}

				// Default FGTS rate of 8 percent. For VINCULO 55 the rate comes from the fiscal
				// registry instead, chosen by company or department according to the FPREGFISCAL
				// parameter.
				BigDecimal percFGTS = BigDecimal.valueOf(8);

				if(setFunc.getBigDecimal("VINCULO").compareTo(BigDecimal.valueOf(55)) == 0){

				  	boolean booRegFisEmpresa = ((Integer) FolhaUtils.getParameterSpecificFieldByKey("FPREGFISCAL", FolhaUtils.ParameterField.INTEIRO) == 0);
				  	BigDecimal codRegFis = getCodRegFis(jdbc, func.getCodEmp(), setFunc.getBigDecimal("CODDEP"), booRegFisEmpresa);
                    JsonObject registroFiscal = FolhaUtils.getDadosRegistroFiscal(codRegFis, datRef);
				  	percFGTS = JsonUtils.getBigDecimal(registroFiscal, "PERFGTSMENOR");
				  }

				// Turns the accumulated FGTS base into the deposit amount, truncated and not
				// rounded. Example: a base of 1234.56 at 8 gives 98.7648, which becomes 98.76. If
				// the query returns several rows, the rate is applied again on each row.
				BigDecimal vlrFgtsFunc = FolhaUtils.trunc2(JsonUtils.getBigDecimal(jo, "VALORFGTS").multiply(percFGTS).divide(BigDecimal.valueOf(100)), 2);
				jo.addProperty("VALORFGTS", vlrFgtsFunc);
            }

            jo.add("INFO", resultFuncInfo);

			// The same guard as the FGTS query. Without an IN list, the subquery for each event
			// returns every accumulator that the event feeds.
			if( basesInFol != null && !basesInFol.isEmpty() && !"".equals(basesInFol) ) {
				sqlEvts.appendSql("WHERE EVE.CODEVENTO IN (" + basesInFol + ") ");
			}

            // Reloads the events for the second pass. The first pass only looked at accumulators,
            // while this pass classifies every event that passes the filter.
            listaEventos = func.getEventos(jdbc, outrosEventos);

			for(PayrollItem evt : listaEventos){
				if( ("S".equals(outrosEventos)
						&& outrosEventos.equals(evt.getImprimeHolerite())
						&& outrosEventos.equals(evt.getImprimeHolerite()))

						|| ("N".equals(outrosEventos) )
				) {
					// A new array per event. Bases across events are merged through basesCods and
					// bases, not through this array.
					resultEvts = new JsonArray();
					// Total de proventos e total de descontos
					if (evt.getTipoEve() != 0) {
						possuiEventos = true;
					}
					// Only events flagged for the net pay (getBaseLiquido "S") count toward the
					// totals: tipo 1 adds to earnings, tipo -1 to deductions. Tipo 0 events are
					// bases and list themselves as a base entry.
					if (evt.getTipoEve() == -1 && evt.getBaseLiquido().equals("S")) {
						descontos = descontos.add(evt.getValEve());
					} else if (evt.getTipoEve() == 1 && evt.getBaseLiquido().equals("S")) {
						proventos = proventos.add(evt.getValEve());
					} else if (evt.getTipoEve() == 0) {
						JsonObject evtAux = new JsonObject();
						evtAux.addProperty("CODEVENTO", evt.getCodEve());
						evtAux.addProperty("IMPHOLLERIT", evt.getImprimeHolerite());
						evtAux.addProperty("DESCREVENTO", evt.getDescEve());
						evtAux.addProperty("UNIDADE", evt.getUnidEve());
						evtAux.addProperty("VLREVENTO", evt.getValEve());
						evtAux.addProperty("INDICE", evt.getIndEve());
						evtAux.add("provs", new JsonArray());
						evtAux.add("descs", new JsonArray());
						resultEvts.add(evtAux);
					}

					if( basesInFol != null && !basesInFol.isEmpty() && !"".equals(basesInFol) ) {
						// intValueExact throws if the code has a fraction or does not fit in an
						// int.
						sqlEvts.setNamedParameter("CODEVE", evt.getCodEve().intValueExact());

						try {
							setEvts = sqlEvts.executeQuery();

							while (setEvts.next()) {
								JsonObject evtAux = new JsonObject();
								evtAux.addProperty("CODEVENTO", setEvts.getBigDecimal("CODEVENTO"));
								evtAux.addProperty("IMPHOLLERIT", setEvts.getString("IMPHOLLERIT"));
								evtAux.addProperty("DESCREVENTO", setEvts.getString("DESCREVENTO"));
								evtAux.addProperty("UNIDADE", setEvts.getString("UNIDADE"));
								evtAux.addProperty("VLREVENTO", setEvts.getFloat("VLREVENTO"));
								evtAux.addProperty("INDICE", setEvts.getFloat("INDICE"));
								evtAux.add("provs", new JsonArray());
								evtAux.add("descs", new JsonArray());
								resultEvts.add(evtAux);
							}
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						} finally {
							if (setEvts != null) {
								setEvts.close();
								setEvts = null;
							}
						}
					}

					// An event that yields any base entry, either itself as tipo 0 or through
					// TFPEBA links, is grouped under those bases. All others fall to "Outros".
					JsonArray nBases = resultEvts;
					if (nBases.size() > 0) {
						for(int i = 0; i < nBases.size(); i++){
							JsonObject base = nBases.get(i).getAsJsonObject();
							BigDecimal codEve = JsonUtils.getBigDecimal(base, "CODEVENTO");
							// Each base code is added to bases only once, and basesCods keeps the
							// same index order so indexOf finds the matching JSON object.
							if (!basesCods.contains(codEve)) {
								basesCods.add(codEve);
								bases.add(base);
							}
							int idx = basesCods.indexOf(codEve);

							// The event is listed under the base only when compoeBase confirms the
							// link. VLREVENTO and INDICE are then overwritten with the calculated
							// values from map, or zero when the base was not calculated for this
							// employee.
							if(compoeBase(jdbc, evt.getCodEve(), codEve)){
								if (evt.getTipoEve() == 1) {
									bases.get(idx).getAsJsonObject().get("provs").getAsJsonArray().add(evt.toJson());
								} else if (evt.getTipoEve() == -1) {
									bases.get(idx).getAsJsonObject().get("descs").getAsJsonArray().add(evt.toJson());
								}
							}
							// Aqui vai o total por base de cálculo para ser apresentado como resumo na tabela
								bases.get(idx).getAsJsonObject().addProperty("VLREVENTO", (map.get(codEve) != null ? map.get(codEve).getValEve() : BigDecimal.ZERO));
								bases.get(idx).getAsJsonObject().addProperty("INDICE", (map.get(codEve) != null ? map.get(codEve).getIndEve() : BigDecimal.ZERO));
						}
					} else {
						// Evento calculados mas não atribuídos a bases
						if (!basesCods.contains(outros)) {
							JsonObject base = new JsonObject();
							base.addProperty("CODEVENTO", outros);
							base.addProperty("DESCREVENTO", "Outros");
							base.addProperty("UNIDADE", "");
							base.addProperty("VLREVENTO", BigDecimal.ZERO);
							base.addProperty("INDICE", 0);
							base.add("provs", new JsonArray());
							base.add("descs", new JsonArray());
							basesCods.add(outros);
							bases.add(base);
						}
						int idx = basesCods.indexOf(outros);

						BigDecimal otsVal = bases.get(idx).getAsJsonObject().get("VLREVENTO").getAsBigDecimal();
						if (evt.getTipoEve() == 1) {
							bases.get(idx).getAsJsonObject().get("provs").getAsJsonArray().add(evt.toJson());
							otsVal = otsVal.add(evt.getValEve());
						} else {
							bases.get(idx).getAsJsonObject().get("descs").getAsJsonArray().add(evt.toJson());
							otsVal = otsVal.subtract(evt.getValEve());
						}
						bases.get(idx).getAsJsonObject().addProperty("VLREVENTO", otsVal);
					}
				}

			}

			jo.addProperty("DESCONTOS", descontos);
			// Net pay is earnings minus deductions, using only the events flagged for the net pay.
			jo.addProperty("SALLIQ", proventos.subtract(descontos));
			jo.add("evts", bases);

			// With more than one base present, or any non-base event, the summary is shown even
			// when folhas sem movimento are hidden.
			if (mostrarFolhasSemMovimentos || bases.size() > 1 || possuiEventos	) {
				list.add(jo);
			}
		} finally {
            // sqlEvts and setEvts are not released in this block.
            if (sqlFgts != null) {
                NativeSql.releaseResources(sqlFgts);
                sqlFgts = null;
            }

			if (setFgts != null) {
				setFgts.close();
				setFgts = null;
			}

			if (sqlFunc != null) {
				NativeSql.releaseResources(sqlFunc);
				sqlFunc = null;
			}

			if (setFunc != null) {
				setFunc.close();
				setFunc = null;
			}

			if(map != null){
				map.clear();
				map = null;
			}

			if(basesCods != null){
				basesCods.clear();
				basesCods = null;
			}




        }
	}

	/**
	* Retorna o descritivo da situação do funcionário
	*
	* @param codSituacao
	*            Situacao do colaborador
	*
    * @return String com a descrição
	*/
	private String getDescricaoSituacao(Integer codSituacao){
		String descrSituacao = "";
		// Unboxing a null codSituacao throws NullPointerException. Codes outside 0 to 9 give "".
		switch(codSituacao){
			case 0:
				//DEMITIDO
				descrSituacao = "Demitido";
				break;
			case 1:
				//ATIVIDADE NORMAL
				descrSituacao = "Atividade normal";
				break;
			case 2:
				//AFASTADO SEM REMUNERAÇÃO
				descrSituacao = "Afastado sem remunera\u00e7\u00e3o";
				break;
			case 3:
				//AFASTADO POR ACIDENTE DE TRABALHO
				descrSituacao = "Afastado por acidente de trabalho";
				break;
			case 4:
				//AFASTADO P/ SERVIÇO MILITAR
				descrSituacao = "Afastado para servi\u00e7o militar";
				break;
			case 5:
				//AFASTADO POR LICENÇA GESTANTE
				descrSituacao = "Afastado por licen\u00e7a gestante";
				break;
			case 6:
				//AFASTADO POR DOENÇA MAIS DE 15 DIAS
				descrSituacao = "Afastado por doen\u00e7a acima de 15 dias";
				break;
			case 7:
				//OUTROS
				descrSituacao = "Outros";
				break;
			case 8:
				//TRANSFERIDO
				descrSituacao = "Transferido";
				break;
			case 9:
				//APOSENTADO POR INVALIDEZ
				descrSituacao = "Aposentadoria por Invalidez";
				break;
			default:
				//VAZIO
				descrSituacao = "";
				break;
		}

		return descrSituacao;

	}

	/**
	* Retorna o CNPJ da Empresa
	*
	* @param jdbc
	*            Conexão com o banco
	* @param codEmp
	*            Código da Empresa
	*
	* @return CNPJ da empresa
	*
	* @throws Exception
	*/
	private String getEmpresaCNPJ(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception{
		String result = null;
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT CGC FROM TSIEMP WHERE CODEMP=:CODEMP");
		sql.setNamedParameter("CODEMP", codEmp);
		ResultSet set = sql.executeQuery();
		// If several rows match, the last CNPJ wins. With no row, null is returned.
		while(set.next()){
			result = StringUtils.formataCgcCpf(set.getString("CGC"));
		}
		
		// The statement is released before the result set is closed. Nothing here is released if
		// the query or iteration throws.
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		
		if (set != null) {
			set.close();
			set = null;
		}
		return result;
	}

	
	private static byte[] getBlobAsByte(Blob blob) throws SQLException
	{
		if(blob != null)
			return blob.getBytes(1, (int) blob.length());
	
		return null;
	}
	

	private static String GetImage(Blob image) throws SQLException
	{
		String result = "";
		byte[] imagem = getBlobAsByte(image);
		// The data URI always says PNG, whatever the bytes actually are. A null blob gives "".
		if (imagem != null){
			result = "data:image/png;base64," + Base64Impl.encode(imagem);
		}else{
			result = "";
		}
		return result;
   }

	/**
	* Verifica deletados nas tabelas TFPBAS e TFPBSU e atualiza o status do NUFIN
	*
	* @param jdbc
	*            Definicao do Jdbc.
	*
	* @throws Exception
	*/
	private void checkForDeletedNUFIN(JdbcWrapper jdbc) throws Exception {
		// Both tables are updated in sequence on the same connection. If the first call throws,
		// the second is skipped.
		GerenciadorFolhaHelper.atualizaStatusBasBsu(jdbc, "TFPBAS");
		GerenciadorFolhaHelper.atualizaStatusBasBsu(jdbc, "TFPBSU");

	}
}
