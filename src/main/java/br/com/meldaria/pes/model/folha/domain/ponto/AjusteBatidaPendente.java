/*
 * Records a manual adjustment to one employee's time-clock punch across several tables. salvar
 * first registers up to two occurrences through inserirTFPOCO: one for discarding the original
 * punch, and one for the inclusion or pre-marking. It then passes their numbers to incluirAjuste,
 * which discards or deletes the original BatidaAFDT, creates the new one, and writes the punch
 * time into FechamentoPonto (when the employee has any) and RegistroPonto for that day.
 * inserirTFPOCO clears the discard fields of the adjustment it is given, so a following call falls
 * back to codHistOcor and obsOcorrencia. All reads and writes go through the caller's JdbcWrapper.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.services.PendenciasPontoSPBean;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class AjusteBatidaPendente {
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instances.
	 */
	private static ThreadLocal<SimpleDateFormat> sdfHHmm = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm"));
	/**
	 * Used both to format the punch values stored in the JSON maps and to parse the rebuilt
	 * occurrence time in inserirTFPOCO.
	 */
	private static ThreadLocal<SimpleDateFormat> sdfDataHora = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/MM/yyy HH:mm:ss"));
	private static ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd/MM/yyy"));
	
	private BigDecimal  codEmp; 
	private BigDecimal  codFunc; 
	private BigDecimal  codHistOcor; 
	/**
	 * The discard history and the note in obsDesconsidera must both be non-null for salvar to
	 * record a separate discard occurrence.
	 */
	private BigDecimal  codHistOcorDesconsidera; 
	private Timestamp   dtParaAjuste; 
	private String      campoAjustado; 
	private String      obsOcorrencia;
	private String      obsDesconsidera;
	
	
	public AjusteBatidaPendente() {
		
	}

	/**
	 * Leaves the discard fields null, so salvar records no discard occurrence for an adjustment
	 * built this way.
	 */
	public AjusteBatidaPendente(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codHistOcor, 
			Timestamp dtParaAjuste, String campoAjustado, String obsOcorrencia) {
		
		this.codEmp          = codEmp;
		this.codFunc         = codFunc;
		this.codHistOcor     = codHistOcor;
		this.dtParaAjuste    = dtParaAjuste;
		this.campoAjustado   = campoAjustado;
		this.obsOcorrencia   = obsOcorrencia;
		this.codHistOcorDesconsidera = null;
		this.obsDesconsidera = null;
		
	}
	
	public AjusteBatidaPendente(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codHistOcor, BigDecimal codHistOcorDesconsidera,
			Timestamp dtParaAjuste, String campoAjustado, String obsOcorrencia, String obsDesconsidera) {
		
		this.codEmp                  = codEmp;
		this.codFunc                 = codFunc;
		this.codHistOcor             = codHistOcor;
		this.codHistOcorDesconsidera = codHistOcorDesconsidera;
		this.dtParaAjuste            = dtParaAjuste;
		this.campoAjustado           = campoAjustado;
		this.obsOcorrencia           = obsOcorrencia;
		this.obsDesconsidera         = obsDesconsidera;
		
	}
	
	/**
	 * The discard check reads this instance's fields, while the occurrences are built from ajuste.
	 * The discard occurrence is created first so its number can be passed on, both to avoid
	 * reusing it and to mark the original punch. Pre-marking saves the punch as type P and ignores
	 * nuOcor2; any other adjustment saves it as type I.
	 */
	public void salvar(JdbcWrapper jdbc, AjusteBatidaPendente ajuste, boolean preMarcacao, String original, String item) throws Exception{
		
		NativeSql sql = null;
		BigDecimal nuOcor = null, nuOcor2 = null;
		
		try {

			if ( this.codHistOcorDesconsidera != null && this.obsDesconsidera != null )
				nuOcor2 = inserirTFPOCO( ajuste, original, preMarcacao, jdbc);
			
			// An empty or null note skips the occurrence, so the punch is saved with a null
			// NUOCOR.
			if (this.obsOcorrencia != null && !"".equals(this.obsOcorrencia))
				nuOcor = inserirTFPOCO( ajuste, original, preMarcacao, nuOcor2, jdbc );
			
			if ( preMarcacao ){
				incluirAjuste( ajuste, nuOcor, "P", original, item, jdbc );
			}else{
				incluirAjuste( ajuste, nuOcor, nuOcor2, "I", original, item, jdbc );
			}
		}catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	private void incluirAjuste(AjusteBatidaPendente ajuste, BigDecimal nuOcor, String tipReg, String original, String item, JdbcWrapper jdbc) throws Exception{
		
		this.incluirAjuste(ajuste, nuOcor, null, tipReg, original, item, jdbc);
	}
	
	/**
	 * The numeric HHmm values here are the keys of BatidaAFDT and the columns of RegistroPonto, so
	 * both the old and new times are converted before any lookup.
	 */
	private void incluirAjuste(AjusteBatidaPendente ajuste, BigDecimal nuOcor, BigDecimal nuOcorDesconsidera, String tipReg, String original, String item, JdbcWrapper jdbc) throws Exception{

		try {
			
			BigDecimal     hora       = null;
			BigDecimal     orig       = null;
			BigDecimal     codUsu     = AuthenticationInfo.getCurrent().getUserID();
			Timestamp      dtAlter    = TimeUtils.getNow();
			BigDecimal     codEmp     = ajuste.getCodEmp();
			BigDecimal     codFunc    = ajuste.getCodFunc();
			
			if (!"".equals(sdfHHmm.get().format(ajuste.getDtParaAjuste()))){
				// The punch time becomes a number without the colon, e.g. 14:35 becomes 1435;
				// likewise an original of "08:00" becomes 800.
				hora = new BigDecimal( sdfHHmm.get().format( ajuste.getDtParaAjuste() ).replace(":", "") );
			}
			if ( original != null && !"".equals(original) ){
				orig = new BigDecimal( original.replace(":", "") );
			}
		
			Timestamp      dtMov      = TimeUtils.clearTime(ajuste.getDtParaAjuste());
			String         campoAjustado = ajuste.getCampoAjustado().toUpperCase();
			BatidaAFDT     afdt       = null;

			//Exclusão da batida original
			if (orig != null) {
				// Formatting and re-parsing with the date-only pattern truncates the timestamp to
				// midnight, so the lookup is keyed on the day plus the original time.
				afdt = BatidaAFDT.findByPK(jdbc, codEmp, codFunc, new Timestamp( sdf.get().parse(sdf.get().format(ajuste.getDtParaAjuste())).getTime() ), orig);
				
				if (afdt != null){
					boolean inclusao = "O".equals(afdt.getTIPREGISTRO()) || "H".equals(afdt.getTIPREGISTRO());
					if (inclusao){
						//Registros do tipo O ou H são marcados como desconsiderados; os demais são excluídos
						afdt.setTIPMARCACAO("D");
						// Prefers the discard occurrence's number when one was created, falling
						// back to the inclusion occurrence.
						afdt.setNUOCOR(nuOcorDesconsidera!=null ? nuOcorDesconsidera : nuOcor);
						afdt.setCODUSU(codUsu);
						afdt.setDTALTER(dtAlter);
						afdt.saveOrUpdate(jdbc);
					}else{
						afdt.deleteByPK(jdbc);
					}
					afdt = null;
				}
			} 
			if ( hora != null && item != null){
				// Looks for a punch already at the new time, using this instance's full timestamp
				// rather than the day alone.
				afdt = BatidaAFDT.findByPK(jdbc, codEmp, codFunc, getDtParaAjuste(), hora);
			}
			boolean existeAFDT = (afdt!=null);
			//Uma batida do tipo O já desconsiderada no mesmo horário não impede a inclusão da nova batida
			if (afdt!=null && afdt.getTIPREGISTRO().equals("O") && afdt.getTIPMARCACAO().equals("D")) existeAFDT = false;
			//Cria a nova batida
			if (!existeAFDT && hora != null && item != null){
				afdt = new BatidaAFDT(codEmp, codFunc, getDtParaAjuste(), hora);
				afdt.setTIPREGISTRO( tipReg );
				// The first letter of the field name becomes the marking type and its last
				// character becomes the sequence, e.g. "ENTRADA1" gives "E" and 1. The last
				// character must therefore be a digit or BigDecimal throws.
				afdt.setTIPMARCACAO( campoAjustado.substring(0, 1) );
				afdt.setSEQTIPMARCACAO( new BigDecimal( campoAjustado.substring( campoAjustado.length() - 1, campoAjustado.length())));
				afdt.setCODUSU(codUsu);
				afdt.setDTALTER(dtAlter);
				afdt.setSEQUENCIA(BigDecimal.ZERO);
				afdt.setNUOCOR(nuOcor);
				afdt.saveOrUpdate(jdbc);
			}
			
			//Atualiza FechamentoPonto
			if (FechamentoPonto.hasData(jdbc, codEmp, codFunc)){
			
				// Finds or creates the closing row for the day, keyed on the date with its time
				// cleared.
				FechamentoPonto pon = FechamentoPonto.findByPK( jdbc, codEmp, codFunc, dtMov );
				
				if (pon == null){ 
					pon = new FechamentoPonto( codEmp, codFunc, dtMov);
				}
	
				//Atualiza o JSON de batidas
				JsonObject obj = pon.getBATIDAS();
				if (obj == null) obj = new JsonObject();
				
				if (hora!=null && item != null) {
					// Stores the full date-time under the field name. When there is no new punch,
					// the key is removed so the slot is emptied.
					obj.addProperty(campoAjustado, sdfDataHora.get().format(getDtParaAjuste()));
				}else{
					obj.remove(campoAjustado);
				}
				
				pon.setBATIDAS( obj.toString() );
				pon.setDHALTER( dtAlter );
				pon.saveOrUpdate(jdbc);
				
			}
	
			//Atualiza RegistroPonto
			RegistroPonto rpo = RegistroPonto.findByPK( jdbc, codEmp, codFunc, dtMov );
			
			if (rpo == null){ 
				rpo = new RegistroPonto( codEmp, codFunc, dtMov);
			}
			
			// Only ENTRADA1 to ENTRADA8 and SAIDA1 to SAIDA8 map to columns; any other name
			// changes only the JSON below.
			if ( campoAjustado.equals("ENTRADA1") ){
				rpo.setENTRADA1( hora );
			} else if ( campoAjustado.equals("SAIDA1") ){
				rpo.setSAIDA1( hora );
			} else if ( campoAjustado.equals("ENTRADA2") ){
				rpo.setENTRADA2( hora );
			} else if ( campoAjustado.equals("SAIDA2") ){
				rpo.setSAIDA2( hora );
			} else if ( campoAjustado.equals("ENTRADA3") ){
				rpo.setENTRADA3( hora );
			} else if ( campoAjustado.equals("SAIDA3") ){
				rpo.setSAIDA3( hora );
			} else if ( campoAjustado.equals("ENTRADA4") ){
				rpo.setENTRADA4( hora );
			} else if ( campoAjustado.equals("SAIDA4") ){
				rpo.setSAIDA4( hora );
			} else if ( campoAjustado.equals("ENTRADA5") ){
				rpo.setENTRADA5( hora );
			} else if ( campoAjustado.equals("SAIDA5") ){
				rpo.setSAIDA5( hora );
			} else if ( campoAjustado.equals("ENTRADA6") ){
				rpo.setENTRADA6( hora );
			} else if ( campoAjustado.equals("SAIDA6") ){
				rpo.setSAIDA6( hora );
			} else if ( campoAjustado.equals("ENTRADA7") ){
				rpo.setENTRADA7( hora );
			} else if ( campoAjustado.equals("SAIDA7") ){
				rpo.setSAIDA7( hora );
			} else if ( campoAjustado.equals("ENTRADA8") ){
				rpo.setENTRADA8( hora );
			} else if ( campoAjustado.equals("SAIDA8") ){
				rpo.setSAIDA8( hora );
			}
			
			//Atualiza o JSON de batidas
			JsonObject obj = rpo.getBATIDAS();
			if (obj == null) obj = new JsonObject();
			
			// Unlike the closing JSON, this branch does not check item, so a null item still
			// writes the time here.
			if (hora!=null) {
				obj.addProperty(campoAjustado, sdfDataHora.get().format(getDtParaAjuste()));
			}else{
				obj.remove(campoAjustado);
			}
			
			rpo.setBATIDAS( obj.toString() );
			rpo.setCODUSU( codUsu );
			rpo.setDTALTER( dtAlter );
			
			rpo.saveOrUpdate(jdbc);
		
		} catch (Exception e) {
			// Prints and rethrows, leaving rollback of earlier writes to whoever owns the
			// JdbcWrapper transaction.
			e.printStackTrace();
			throw e;
		}
	}

	private BigDecimal inserirTFPOCO(AjusteBatidaPendente ajuste, String original, boolean preMarcacao, JdbcWrapper jdbc) throws Exception{
		return inserirTFPOCO( ajuste, original, preMarcacao, null, jdbc );
	}

	/**
	 * Returns the number of the occurrence it saved, either reused from an existing occurrence at
	 * that moment or newly allocated.
	 */
	private BigDecimal inserirTFPOCO(AjusteBatidaPendente ajuste, String original, boolean preMarcacao, BigDecimal nuOcor2, JdbcWrapper jdbc) throws Exception{
		
		BigDecimal nuOcor = null;
		BigDecimal codInclusao = PendenciasPontoSPBean.getHistOcor(jdbc, "I");
		BigDecimal codPreMarcacao = PendenciasPontoSPBean.getHistOcor(jdbc, "P");
		BigDecimal codDesconsidera = PendenciasPontoSPBean.getHistOcor(jdbc, "D");
		
		try {
			//Verifica se a histórico de ocorrência para inclusão está configurado. 
			if ( !preMarcacao && codInclusao == null ){
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00939", new Exception( "Histórico de Ocorrência para inclusões de batida não configurado ou configurado incorretamente. Acesse a aba de Cadastros na tela de Ocorrências para corrigir o cadastro."));
			}
			
			if ( preMarcacao && codPreMarcacao == null ){
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00940", new Exception( "Histórico de Ocorrência para pré-assinalação de batida não configurado ou configurado incorretamente. Acesse a aba de Cadastros na tela de Ocorrências para corrigir o cadastro."));
			}
			
			// A null obsDesconsidera also passes !"".equals, so non-pre-marking adjustments need
			// the D history configured unless the note is exactly empty.
			if ( !preMarcacao && codDesconsidera == null && !"".equals(ajuste.getObsDesconsidera())){
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00941", new Exception( "Histórico de Ocorrência para desconsiderar batidas não configurado ou configurado incorretamente." +
																				"Acesse a aba de Cadastros na tela de Ocorrências para corrigir o cadastro."));
			}
			
			Timestamp data = getDtParaAjuste();
			String hora = sdfHHmm.get().format(data);
			
			// At midnight, or when recording a discard, the occurrence time is rebuilt from the
			// day and the original time. For example, day + " 08:00" + ":00.0" parses to 08:00:00,
			// because parse ignores the trailing ".0".
			if ( "00:00".equals(hora) ||  ( !preMarcacao && ajuste.getObsDesconsidera() != null && !"".equals(ajuste.getObsDesconsidera()) ) ){
				
				data = new Timestamp( sdfDataHora.get().parse( sdf.get().format(data) + " " + original + ":00.0" ).getTime());
			}
			
			// Searches by this instance's employer and employee codes, not those of ajuste.
			Ocorrencia oco = Ocorrencia.findByDate( jdbc, codEmp, codFunc, data);
			
			if (oco == null){
				nuOcor = FolhaUtils.getNewId(jdbc, "TFPOCO","NUOCOR");
				
				// Bumps the new number by one when it equals the discard occurrence's number from
				// the same salvar, so the two never share a number.
				if (nuOcor2!=null && nuOcor.compareTo(nuOcor2)==0)
					nuOcor = nuOcor.add(BigDecimal.ONE);
				
				oco = new Ocorrencia(nuOcor);
				oco.setCODEMP(codEmp);
				oco.setCODFUNC(codFunc);
				oco.setCODHISTOCOR(ajuste.getCodHistOcorDesconsidera() != null && ajuste.getObsDesconsidera() != null ? ajuste.getCodHistOcorDesconsidera() : ajuste.getCodHistOcor());
			}
			
			//Só reutiliza uma ocorrência existente se o histórico dela for o de inclusão, pré-assinalação ou
			//desconsideração, conforme o tipo de ajuste.
			if ( (preMarcacao || !codInclusao.equals(oco.getCODHISTOCOR())) && 
				 (!preMarcacao || !codPreMarcacao.equals(oco.getCODHISTOCOR())) &&
				 (preMarcacao || !codDesconsidera.equals(oco.getCODHISTOCOR()))){ 
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00942", new Exception( "Já existe uma ocorrência na data e horário informado! [NUOCOR: "+oco.getNUOCOR() +"]"));
			}else{
				nuOcor = oco.getNUOCOR();
				// Reused or new, the occurrence is overwritten with the adjustment's history,
				// time, note and current user.
				oco.setCODHISTOCOR( ajuste.getCodHistOcorDesconsidera() != null && ajuste.getObsDesconsidera() != null ? ajuste.getCodHistOcorDesconsidera() : ajuste.codHistOcor );
				oco.setDTINICOCOR(data);
				oco.setDTFINALOCOR(data);
				oco.setDESCROCOR(ajuste.getCodHistOcorDesconsidera() != null && ajuste.getObsDesconsidera() != null ? ajuste.getObsDesconsidera() : ajuste.getObsOcorrencia());
				oco.setCODUSU( AuthenticationInfo.getCurrent().getUserID() );
				oco.setDTALTER( TimeUtils.getNow() );
				oco.saveOrUpdate(jdbc);
			}
			
			// Clearing these makes the next call in salvar record the inclusion history and
			// obsOcorrencia instead of the discard ones.
			ajuste.setCodHistOcorDesconsidera(null);
			ajuste.setObsDesconsidera(null);
		
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		// Null only if an exception was thrown; otherwise it holds the saved occurrence's number.
		return nuOcor;
	}
	
	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public BigDecimal getCodFunc() {
		return codFunc;
	}

	public void setCodFunc(BigDecimal codFunc) {
		this.codFunc = codFunc;
	}

	public BigDecimal getCodHistOcor() {
		return codHistOcor;
	}

	public void setCodHistOcor(BigDecimal codHistOcor) {
		this.codHistOcor = codHistOcor;
	}

	/**
	 * Supplies both the clock time (HH:mm) and the day used across incluirAjuste and
	 * inserirTFPOCO.
	 */
	public Timestamp getDtParaAjuste() {
		return dtParaAjuste;
	}

	public void setDtParaAjuste(Timestamp dtParaAjuste) {
		this.dtParaAjuste = dtParaAjuste;
	}

	public String getCampoAjustado() {
		return campoAjustado;
	}

	public void setCampoAjustado(String campoAjustado) {
		this.campoAjustado = campoAjustado;
	}

	public String getObsOcorrencia() {
		return obsOcorrencia;
	}

	public void setObsOcorrencia(String obsOcorrencia) {
		this.obsOcorrencia = obsOcorrencia;
	}

	public BigDecimal getCodHistOcorDesconsidera() {
		return codHistOcorDesconsidera;
	}

	public void setCodHistOcorDesconsidera(BigDecimal codHistOcorDesconsidera) {
		this.codHistOcorDesconsidera = codHistOcorDesconsidera;
	}

	/**
	 * Null and an empty string behave differently in inserirTFPOCO: a null note suppresses the
	 * discard history but still counts as non-empty in its configuration check.
	 */
	public String getObsDesconsidera() {
		return obsDesconsidera;
	}

	public void setObsDesconsidera(String obsDesconsidera) {
		this.obsDesconsidera = obsDesconsidera;
	}
	
}
