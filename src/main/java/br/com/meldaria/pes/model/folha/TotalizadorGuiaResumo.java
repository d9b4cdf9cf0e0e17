/*
 * Builds the guide summaries (FGTS, GRRF, GPS, DARF and INSS gross revenue) for a set of payroll
 * summary records and holds them in six lists. buildTotalizadorGuia groups the records by company
 * and employee. For each company it writes the employee codes to a temporary table under a fresh
 * UUID, asks TotalizadorGuiaResumoService for each guide's data with that UUID, and deletes the
 * temporary rows in a finally block. JSON results are flattened into RegistroGuiaResumo rows by
 * the two private builders. agregaEventos then merges rows that share a description before the
 * setters store them.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.pes.model.folha.resumoFolha.RegistroTotalizadorInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

public class TotalizadorGuiaResumo {
	
	/**
	 * Each list starts empty, so a getter returns null only after a setter was given null. The
	 * FGTS, GRRF and DARF setters sort their argument, so they throw on null, while the other
	 * setters store null as is.
	 */
	List<RegistroGuiaResumo> dadosFGTS = new ArrayList<RegistroGuiaResumo>();
	List<RegistroGuiaResumo> dadosGRRF = new ArrayList<RegistroGuiaResumo>();
	List<RegistroGuiaResumo> resumoGPS = new ArrayList<RegistroGuiaResumo>();
	List<RegistroGuiaResumo> dadosDARF = new ArrayList<RegistroGuiaResumo>();
	List<RegistroGuiaResumo> receitaBrutaINSS = new ArrayList<RegistroGuiaResumo>();
	List<RegistroGuiaResumo> receitaBrutaMatrizFilialINSS = new ArrayList<RegistroGuiaResumo>();
	
	public List<RegistroGuiaResumo> getReceitaBrutaMatrizFilialINSS() {
		return receitaBrutaMatrizFilialINSS;
	}

	public void setReceitaBrutaMatrizFilialINSS(List<RegistroGuiaResumo> receitaBrutaMatrizFilialINSS) {
		this.receitaBrutaMatrizFilialINSS = receitaBrutaMatrizFilialINSS;
	}

	public List<RegistroGuiaResumo> getReceitaBrutaINSS() {
		return receitaBrutaINSS;
	}

	public void setReceitaBrutaINSS(List<RegistroGuiaResumo> receitaBrutaINSS) {
		this.receitaBrutaINSS = receitaBrutaINSS;
	}

	public List<RegistroGuiaResumo> getDadosFGTS() {
		return dadosFGTS;
	}

	public void setDadosFGTS(List<RegistroGuiaResumo> dadosFGTS) {
		// Sorts the caller's own list in place with OrdenaRegistroGuiaResumo before keeping it, so
		// the caller sees the new order and the list must support sorting.
		Collections.sort(dadosFGTS, new OrdenaRegistroGuiaResumo());
		this.dadosFGTS = dadosFGTS;
	}

	public List<RegistroGuiaResumo> getDadosGRRF() {
		return dadosGRRF;
	}

	public void setDadosGRRF(List<RegistroGuiaResumo> dadosGRRF) {
		Collections.sort(dadosGRRF, new OrdenaRegistroGuiaResumo());
		this.dadosGRRF = dadosGRRF;
	}

	public List<RegistroGuiaResumo> getResumoGPS() {
		return resumoGPS;
	}

	public void setResumoGPS(List<RegistroGuiaResumo> resumoGPS) {
		// Unlike the FGTS, GRRF and DARF setters, this one and the INSS gross revenue setters keep
		// the list in the order given.
		this.resumoGPS = resumoGPS;
	}

	public List<RegistroGuiaResumo> getDadosDARF() {
		return dadosDARF;
	}

	public void setDadosDARF(List<RegistroGuiaResumo> dadosDARF) {
		Collections.sort(dadosDARF, new OrdenaRegistroGuiaResumo());
		this.dadosDARF = dadosDARF;
	}
	
	/**
	 * Companies are visited in HashMap order, so the order of rows before aggregation and sorting
	 * is not fixed. An exception from any service call propagates only after the current company's
	 * temporary rows are removed.
	 */
	public static TotalizadorGuiaResumo buildTotalizadorGuia( List<RegistroResumo> registros, ResumoFolhaParams params ) throws Exception {
		TotalizadorGuiaResumo totalizadorGuiaResumo = new TotalizadorGuiaResumo();
		TotalizadorGuiaResumoService totalizadorGuiaResumoService = new TotalizadorGuiaResumoService();
		Timestamp referencia     = params.getFiltro().getReferencia();
		List<String> tiposFolha  = params.getFiltro().getTiposFolha();
		AgrupamentoResumo agrupamento = params.getAgrupamento();
		// Maps company code to a map of employee code to info. A second record for the same
		// employee in the same company replaces the first, so only the last record's proportional
		// index and partner code survive.
		Map<BigDecimal, Map<BigDecimal, RegistroTotalizadorInfo>> empresas = new HashMap<BigDecimal, Map<BigDecimal,RegistroTotalizadorInfo>>();
		
		for (RegistroResumo registroResumo : registros) {
			BigDecimal codEmp = BigDecimal.valueOf(registroResumo.getCabecalho().getCodEmp());
			Integer codFunc = registroResumo.getCabecalho().getCodFunc();
			BigDecimal indiceProporcional = registroResumo.getCabecalho().getIndiceProporcional();
			RegistroTotalizadorInfo func = new RegistroTotalizadorInfo(codEmp, BigDecimal.valueOf(codFunc));
			
			func.setIndiceProporcionalTomador(indiceProporcional);
			
			// The partner code is optional; when the header has none, setCodParc is not called.
			if ( registroResumo.getCabecalho().getCodigoParceiro() != null ) {
				func.setCodParc(BigDecimal.valueOf(registroResumo.getCabecalho().getCodigoParceiro()));
			}
			
			if ( !empresas.containsKey(codEmp) ) {
				Map<BigDecimal, RegistroTotalizadorInfo> registrosTotalizador = new HashMap<BigDecimal, RegistroTotalizadorInfo>();
				registrosTotalizador.put(BigDecimal.valueOf(codFunc), func);
				empresas.put(codEmp, registrosTotalizador);
			}else{
				empresas.get(codEmp).put(BigDecimal.valueOf(codFunc), func);
			}
		}
		
		// A folha type of "M" in the filter turns on the supplementary flag passed to
		// getDadosFGTS.
		boolean isSuplementar = tiposFolha.contains("M");
		// Never assigned in this method, so every service call below receives null for the
		// department.
		BigDecimal codDepto = null;
		List<JsonObject> dadosFGTS = new ArrayList<JsonObject>();
		List<RegistroGuiaResumo> dadosDARF = new ArrayList<RegistroGuiaResumo>();
		List<RegistroGuiaResumo> receitaBrutaINSS = new ArrayList<RegistroGuiaResumo>();
		List<RegistroGuiaResumo> receitaBrutaMatrizFilialINSS = new ArrayList<RegistroGuiaResumo>();
		JsonArray resumoGPS = new JsonArray();
		// Sums getMultaFGTS over all companies; the total later becomes a single GRRF row.
		BigDecimal totalMultaFGTS = BigDecimal.ZERO;
		for ( Entry<BigDecimal, Map<BigDecimal, RegistroTotalizadorInfo>> registro : empresas.entrySet() ) {
			String randomUUID = null;
			try {
				// Each company map holds at least one employee by construction, so a UUID and
				// temporary rows are created for every company. The UUID ties the service queries
				// to this company's employees.
				if ( registro.getValue() != null && !registro.getValue().isEmpty() ) {
					randomUUID = UUID.randomUUID().toString();
					// The employee codes are turned into a List<Object> for the temporary-table
					// insert.
					List<Object> codFuncs = Arrays.asList(registro.getValue().keySet().toArray());
					RegistroResumoHelper.insertTableResumoTmp( randomUUID, registro.getKey(), codFuncs);
				}
				
				dadosFGTS.add(totalizadorGuiaResumoService.getDadosFGTS(registro.getKey(), referencia, false, isSuplementar, tiposFolha, codDepto, registro.getValue(), randomUUID));
				totalMultaFGTS = totalMultaFGTS.add(totalizadorGuiaResumoService.getMultaFGTS(registro.getKey(), referencia, tiposFolha, registro.getValue(), codDepto, randomUUID));
				// The GPS result of each company is appended, so every company's rows are kept.
				JsonArray resumoGPSEmpresa = totalizadorGuiaResumoService.getResumoGPS(registro.getKey(), agrupamento, tiposFolha, referencia, registro.getValue(), randomUUID);
				if ( resumoGPSEmpresa != null ) resumoGPS.addAll(resumoGPSEmpresa);
				dadosDARF.addAll(totalizadorGuiaResumoService.getDadosDARF(registro.getKey(), codDepto, tiposFolha, registro.getValue(), referencia, 1, null, randomUUID));
				// INSS gross revenue rows exist only under the EmpresaMatrizFiliar grouping; with
				// any other grouping both lists stay empty. Each company adds one row of each
				// kind, all at index 0 with the same description, so agregaEventos without the
				// index later sums them into one row.
				if ( agrupamento != null && agrupamento.equals(AgrupamentoResumo.EmpresaMatrizFiliar) ){
					RegistroGuiaResumo registroInss = new RegistroGuiaResumo();
					RegistroGuiaResumo registroMatrizFilialInss = new RegistroGuiaResumo();
						
					registroInss.setDescricao("INSS RECEITA BRUTA");
					registroMatrizFilialInss.setDescricao("INSS RECEITA BRUTA");
	
					registroInss.setIndice(0);
					registroMatrizFilialInss.setIndice(0);
						
					registroInss.setValor(totalizadorGuiaResumoService.getReceitaBrutaInss(referencia, registro.getKey()));
					registroMatrizFilialInss.setValor(totalizadorGuiaResumoService.getReceitaBrutaInssMatrizFilial(referencia, registro.getKey()));
						
					receitaBrutaINSS.add(registroInss);
					receitaBrutaMatrizFilialINSS.add(registroMatrizFilialInss);
				}
			}finally{
				// Runs even when a service call throws, so the temporary rows for this UUID are
				// removed before the exception leaves the method.
				RegistroResumoHelper.deleteTableResumoTmp(randomUUID);
			}
		}
		
		totalizadorGuiaResumo.setReceitaBrutaINSS(receitaBrutaINSS);
		totalizadorGuiaResumo.setReceitaBrutaMatrizFilialINSS(receitaBrutaMatrizFilialINSS);
		
		List<RegistroGuiaResumo> dadosGRRF = new ArrayList<RegistroGuiaResumo>();
		
		// The FGTS fine total goes first, at index 1 with two zero amounts, ahead of the GRRF rows
		// read from JSON; setDadosGRRF then re-sorts the combined list.
		dadosGRRF.add( new RegistroGuiaResumo( 1, "Multa FGTS", BigDecimal.ZERO, BigDecimal.ZERO, totalMultaFGTS ) );
		
		if ( dadosFGTS != null ) {
			// The same FGTS results feed two lists: each object's "FGTS" array gives the FGTS rows
			// and its "GRRF" array gives the GRRF rows. Passing null for the company map keeps
			// every object.
			totalizadorGuiaResumo.setDadosFGTS( agregaEventos(buildDadosFromListJsonObject(dadosFGTS, "FGTS", null), false) );
			dadosGRRF.addAll( agregaEventos( buildDadosFromListJsonObject(dadosFGTS, "GRRF", null), false ) );
			totalizadorGuiaResumo.setDadosGRRF( dadosGRRF );
		}
		
		totalizadorGuiaResumo.setDadosDARF( agregaEventos( dadosDARF, false ) );
		
		if ( resumoGPS != null ) {
			// GPS objects whose "codemp" is not one of the companies seen above are dropped. Rows
			// come from each object's "campos" array and, unlike the other lists, are not merged.
			totalizadorGuiaResumo.setResumoGPS(buildDadosFromListJsonObject( JsonUtils.getJsonObjectList(resumoGPS), "campos", empresas ) );
		}
		
		return totalizadorGuiaResumo;
	}

	/**
	 * Reads the array named by field from each object and concatenates the resulting rows in input
	 * order. When a company map is given, objects whose codemp is absent from it are skipped.
	 */
	private static List<RegistroGuiaResumo> buildDadosFromListJsonObject( List<JsonObject> listJsonObject, String field, Map<BigDecimal, Map<BigDecimal, RegistroTotalizadorInfo>> empresas ) throws Exception {
		List<RegistroGuiaResumo> registros = new ArrayList<RegistroGuiaResumo>();
		for ( JsonObject jsonObject : listJsonObject ) {
			if (empresas != null && !empresas.containsKey(JsonUtils.getBigDecimal(jsonObject, "codemp"))) continue;
			registros.addAll(buildDadosFromJsonArray(JsonUtils.getJsonArray(jsonObject, field)));
		}
		return registros;
	}
	
	/**
	 * Each row is built with its position in the array as its index; for example, the third object
	 * gets index 2.
	 */
	private static List<RegistroGuiaResumo> buildDadosFromJsonArray( JsonArray jsonArray ) throws Exception {
		List<RegistroGuiaResumo> registros = new ArrayList<RegistroGuiaResumo>();
		for (int i = 0; i < JsonUtils.getJsonObjectList(jsonArray).size(); i++) {
			JsonObject jsonObject = JsonUtils.getJsonObjectList(jsonArray).get(i);
			registros.add( RegistroGuiaResumo.buildFromJson( jsonObject, i ) );
		}
		return registros;
	}
	
	/**
	 * Merges rows into one per description, or one per index and description when utilizaIndice is
	 * true, keeping first-seen order through the LinkedHashMap. The first row of a key is passed
	 * to the RegistroGuiaResumo(RegistroGuiaResumo) constructor. Each later row adds its FGTS base
	 * and value to that entry and recalculates the percentage, except rows described "Alíquota",
	 * whose later duplicates are ignored so the first rate stands. Example: rows (0, "INSS", 10)
	 * and (1, "INSS", 5) give one row worth 15 without the index, but stay two rows with it.
	 */
	public static List<RegistroGuiaResumo> agregaEventos( List<RegistroGuiaResumo> registros, boolean utilizaIndice ) {
		Map<String, RegistroGuiaResumo>  mapRegistros = new LinkedHashMap<String, RegistroGuiaResumo>();
		for (int i = 0; i < registros.size(); i ++) {
			String key = registros.get(i).getDescricao();
			if ( utilizaIndice ) key = registros.get(i).getIndice() + ":" + registros.get(i).getDescricao();
			if ( mapRegistros.containsKey( key ) ) {
				if ( !registros.get(i).getDescricao().equals("Alíquota") ) {
					mapRegistros.get(key).addBaseFGTS(registros.get(i).getBaseFGTS());
					mapRegistros.get(key).addValor(registros.get(i).getValor());
					mapRegistros.get(key).calculaPercentual();
				}
			}else{
				mapRegistros.put(key, new RegistroGuiaResumo( registros.get(i)));
			}
		}
		
		List<RegistroGuiaResumo> registrosAgrupados = new ArrayList<RegistroGuiaResumo>(); 
		for (Entry<String, RegistroGuiaResumo> registroGuiaResumo : mapRegistros.entrySet()) {
			registrosAgrupados.add(registroGuiaResumo.getValue());
		}
		return registrosAgrupados;
	}
	
}
