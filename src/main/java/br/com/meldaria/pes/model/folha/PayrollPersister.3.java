/*
 * Writes a calculated payroll into its stored records: a header row for the regular, supplementary
 * or test payroll, plus one row per payroll event. Each writer looks the row up by its full key,
 * builds a new entity with that key when none exists, overwrites its fields from the Payroll and
 * saves it with saveOrUpdate. The supplementary header also chooses the payroll sequence and an
 * RPA number, and writes the sequence back onto the Payroll. The supplementary event rows are
 * keyed by that sequence, so the header must be written first. Closing a supplementary payroll
 * checks the configured event parameters and then rebuilds the movement records in a fixed order
 * of helper calls.
 */
package br.com.meldaria.pes.model.folha;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaDomain;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaSuplementar;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaTeste;
import br.com.meldaria.pes.model.folha.domain.EventosFolha;
import br.com.meldaria.pes.model.folha.domain.EventosFolhaSuplementar;
import br.com.meldaria.pes.model.folha.domain.EventosFolhaTeste;
import br.com.meldaria.pes.model.folha.domain.FuncionarioConvocacao;
import br.com.meldaria.pes.model.folha.domain.ponto.Movimento;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class PayrollPersister implements StatusSubject {
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Loads the regular header by reference, company, employee and payroll type, or creates it
	 * with that key. It then overwrites the fields and saves. The saved entity is returned.
	 */
	private BaseFolhaDomain insertOrUpdateBase(JdbcWrapper jdbc, Payroll folha, BigDecimal indMv, BigDecimal codSind) throws Exception {
		BaseFolhaDomain result = BaseFolhaDomain.findByPK(jdbc, folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha());
		if (result == null) result = new BaseFolhaDomain(folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha());

		// Only type "R" sets the flag; other types leave whatever value a loaded row already
		// holds, since nothing resets it to "N".
		if ("R".equals(folha.getTipFolha())) result.setRESCISAODEFINITIVA("S");

		// When the parameter is not set, the header falls back to "N".
		String bloqueia = (String) FolhaUtils.getParameterByKey("FPBLOQPORTALRH", true);
		result.setBLOQUEIAPORTALRH(bloqueia != null ? bloqueia : "N");
		// For payroll types "F", "1" and "2" the days worked come from the holiday day count,
		// converted from int. For example, 30 holiday days store 30. Every other type stores
		// getDiasTrab as is.
		result.setDIASTRAB("F".equals(folha.getTipFolha()) || "1".equals(folha.getTipFolha()) || "2".equals(folha.getTipFolha()) ? BigDecimal.valueOf(folha.getDiasFerias()) : folha.getDiasTrab());
		result.setSALBRUTO(folha.getSalBruto());
		result.setSALLIQ(folha.getSalLiq());
		result.setSALBASE(getSalbase(jdbc, folha));
		result.setSTATUS(folha.getStatus());
		result.setPARAMETROS(folha.getParams().toString());
		// The recalculation marker is reset to "0" on every save.
		result.setRECALCULA("0");
		result.setCODUSU(folha.getCodUsu());
		result.setDIGITADO(folha.getDigitado());
		JsonObject fParams = folha.getParams();
		// The "dataPgto" entry in the params JSON takes priority. Only when it is absent is the
		// payroll's payment date string parsed.
		Timestamp datPagto = JsonUtils.getTimestamp(fParams, "dataPgto");
		if (datPagto == null) datPagto = new Timestamp(parseDate(folha.getDatPagto()).getTime());
		result.setDTPAGAMENTO(datPagto);
		result.setINDMV(indMv);
		// A null option keeps the value a loaded row already holds instead of clearing it.
		if (folha.getOpcEsocialRescComp() != null) result.setGERARPARESCISAO(folha.getOpcEsocialRescComp());
		result.setDSC(folha.getObsRescComp());
		result.setCODFUNCPRINC(folha.getCodFunc());
		result.setCODSIND(codSind);
		result.setSEQUENCIACNV(folha.getSequenciaCnv());
		result.setPROCESSO(folha.getProcessoCnv());
		result.setEVENTOSINC(folha.getEventosIncorporacaoJson().toString());

		result.saveOrUpdate(jdbc);
		return result;
	}

	/**
	 * Intermittent and autonomous workers are always stored under payroll type "N", whatever the
	 * Payroll says. When recalculo is true, no new sequence or RPA number is chosen: the Payroll's
	 * current seqFolha is used as the key and NUMRPA is left untouched.
	 */
	private BaseFolhaSuplementar insertOrUpdateBaseSuplementar(JdbcWrapper jdbc, Payroll folha, JsonObject folhaParams, boolean ehIntermitente, boolean ehAutonomo, boolean recalculo) throws Exception {
		String tipFol = ehIntermitente || ehAutonomo ? "N" : folha.getTipFolha();
		BigDecimal sequencia = BigDecimal.valueOf(folha.getSeqFolha());

		BigDecimal numRPA = null;
		if (!recalculo) {
			// For intermittent workers, the next sequence is counted only among rows that carry a
			// convocation code.
			String where = (ehIntermitente ? "CODCONV IS NOT NULL AND " : "") + "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA";
			Map<String, Object> wParams = new HashMap<String, Object>();
			wParams.put("CODEMP", folha.getCodEmp());
			wParams.put("CODFUNC", folha.getCodFunc());
			wParams.put("REFERENCIA", folha.getDatRefTimestamp());
			// With separaRPA, the sequence comes from the "seqFolha" entry in the params.
			// Otherwise it is the next SEQFOLHA in TFPBSU for this company, employee and
			// reference.
			boolean separaRPA = JsonUtils.getBoolean(folhaParams, "separaRPA");
			if (!separaRPA) {
				sequencia = FolhaUtils.getNewId(jdbc, "TFPBSU", "SEQFOLHA", where, wParams);
				// A null or zero result becomes 1, so the first supplementary payroll of a
				// reference gets sequence 1.
				if (sequencia == null || BigDecimal.ZERO.compareTo(sequencia) == 0) sequencia = BigDecimal.ONE;
				// The chosen sequence is written back because
				// insertOrUpdateEventosFolhaSuplementar builds its key from folha.getSeqFolha().
				folha.setSeqFolha(sequencia.intValue());
			} else {
				sequencia = JsonUtils.getBigDecimal(folhaParams, "seqFolha");
				folha.setSeqFolha(sequencia.intValue());
			}
			// Only non-intermittent workers get an RPA number. An existing number on the Payroll
			// is reused; otherwise the next NUMRPA from TFPBSU is taken.
			if (!ehIntermitente) {
				if (folha.getNumRPA() != null) numRPA = folha.getNumRPA();
				else numRPA = FolhaUtils.getNewId(jdbc, "TFPBSU", "NUMRPA");
			}
		}
		BaseFolhaSuplementar result = BaseFolhaSuplementar.findByPK(jdbc, folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), tipFol, sequencia);
		if (result == null) result = new BaseFolhaSuplementar(folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), tipFol, sequencia);
		result.setDIASTRAB(folha.getDiasTrab());
		result.setSALBRUTO(folha.getSalBruto());
		result.setSALLIQ(folha.getSalLiq());
		result.setSALBASE(folha.getSalBase());
		// The change timestamp is set to the current time on every save.
		result.setDTALTER(new Timestamp(System.currentTimeMillis()));
		result.setDIGITADO("N");
		JsonObject fParams = folha.getParams();
		Timestamp datPagto = JsonUtils.getTimestamp(fParams, "dataPgto");
		if (datPagto == null) datPagto = new Timestamp(parseDate(folha.getDatPagto()).getTime());
		result.setDTPAGAMENTO(datPagto);
		result.setCODUSU(folha.getCodUsu());
		// Intermittent rows store the convocation code from the params. Other rows store the
		// payroll status instead.
		if (ehIntermitente) result.setCODCONV(JsonUtils.getBigDecimal(folhaParams, "codConvocacao"));
		else result.setSTATUS(folha.getStatus());
		result.setPARAMETROS(folhaParams.toString());
		if (numRPA != null) {
			result.setNUMRPA(numRPA);
			boolean inseriu = false;
			// Retries with the next RPA number while the current one is already in use
			while (!inseriu) {
				try {
					result.saveOrUpdate(jdbc);
					return result;
				} catch (Exception e) {
					// Only a failure while the number already exists in TFPBSU leads to a retry;
					// any other failure is rethrown. The loop therefore ends with either a return
					// or an exception. For example, if 120 is taken the save is retried with 121,
					// then 122, and so on.
					if (!numRPAEmUso(jdbc, numRPA)) throw e;
					numRPA = numRPA.add(BigDecimal.ONE);
					result.setNUMRPA(numRPA);
				}
			}
		} else {
			// Recalculations and intermittent workers have no RPA number, so they save once with
			// no retry.
			result.saveOrUpdate(jdbc);
		}
		return result;
	}

	/**
	 * Fills the same fields as the regular header except the portal block, convocation sequence,
	 * process and incorporation events. The key is looked up with the payroll type first.
	 */
	private BaseFolhaTeste insertOrUpdateBaseTeste(JdbcWrapper jdbc, Payroll folha, BigDecimal indMv, BigDecimal codSind) throws Exception {
		BaseFolhaTeste result = BaseFolhaTeste.findByPK(jdbc, folha.getTipFolha(), folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc());
		if (result == null) result = new BaseFolhaTeste(folha.getTipFolha(), folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc());

		if ("R".equals(folha.getTipFolha())) result.setRESCISAODEFINITIVA("S");

		result.setDIASTRAB("F".equals(folha.getTipFolha()) || "1".equals(folha.getTipFolha()) || "2".equals(folha.getTipFolha()) ? BigDecimal.valueOf(folha.getDiasFerias()) : folha.getDiasTrab());
		result.setSALBRUTO(folha.getSalBruto());
		result.setSALLIQ(folha.getSalLiq());
		result.setSALBASE(getSalbase(jdbc, folha));
		result.setSTATUS(folha.getStatus());
		result.setPARAMETROS(folha.getParams().toString());
		result.setRECALCULA("0");
		result.setCODUSU(folha.getCodUsu());
		result.setDIGITADO(folha.getDigitado());
		JsonObject fParams = folha.getParams();
		Timestamp datPagto = JsonUtils.getTimestamp(fParams, "dataPgto");
		if (datPagto == null) datPagto = new Timestamp(parseDate(folha.getDatPagto()).getTime());
		result.setDTPAGAMENTO(datPagto);
		result.setINDMV(indMv);
		if (folha.getOpcEsocialRescComp() != null) result.setGERARPARESCISAO(folha.getOpcEsocialRescComp());
		result.setDSC(folha.getObsRescComp());
		result.setCODFUNCPRINC(folha.getCodFunc());
		result.setCODSIND(codSind);

		result.saveOrUpdate(jdbc);
		return result;
	}

	/**
	 * The event sequence is mapped through FolhaUtils.getSequenciaFol with the payroll type in
	 * both the lookup and the constructor. A recalculated event therefore updates its existing row
	 * instead of adding a second one.
	 */
	private EventosFolha insertOrUpdateEventosFolha(JdbcWrapper jdbc, Payroll folha, PayrollItem evento, String obs) throws Exception {
		EventosFolha result = EventosFolha.findByPK(jdbc, evento.getCodEve(), FolhaUtils.getSequenciaFol(BigDecimal.valueOf(evento.getSeqEve()), folha.getTipFolha(), true), BigDecimal.valueOf(evento.getTipoEve()), folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha());
		if (result == null) result = new EventosFolha(evento.getCodEve(), FolhaUtils.getSequenciaFol(BigDecimal.valueOf(evento.getSeqEve()), folha.getTipFolha(), true), BigDecimal.valueOf(evento.getTipoEve()), folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha());
		result.setVLREVENTO(evento.getValEve());
		if (evento.getUnidEve() != null) result.setUNIDADE(evento.getUnidEve());
		result.setINDICE(evento.getIndEve());
		// Missing original value and original index are stored as zero, not null.
		result.setVLRORIGINAL(evento.getVlrOrigEve() == null ? BigDecimal.ZERO : evento.getVlrOrigEve());
		result.setINDORIGINAL(evento.getIndOrigEve() == null ? BigDecimal.ZERO : evento.getIndOrigEve());
		result.setDHALTER(evento.getDhalterEve());
		if (evento.getDigitadoEve() != null) result.setDIGITADO(evento.getDigitadoEve());
		result.setCODUSU(evento.getCodUsuEve());
		result.setPROTEGIDO(evento.getProtegido());
		result.setUSADOESOCIAL(evento.getUsadoESocial());
		if (evento.getTipoEve() != 0) result.setREFERENCIAORIG(TimeUtils.buildTimestamp(folha.getRefRescisao()));
		result.setOBS(obs);
		// SEQROE is looked up with the raw event sequence, not the mapped one used in the key.
		result.setSEQROE(getSeqRoe(jdbc, folha.getCodEmp(), folha.getCodFunc(), folha.getDatRefTimestamp(), evento.getCodEve(), evento.getSeqEve()));
		result.setREFERENCIAORIG(evento.getDtRefOrig());
		result.setTIPFOLHAORIG(evento.getTipFolOrig());
		result.setSEQUENCIAORIG(BigDecimal.valueOf(evento.getSeqOrigEve()));
		result.setCODEVENTOORIG(evento.getCodOrigEve());
		result.setCODPARCPENS(evento.getCodParcPens());

		result.saveOrUpdate(jdbc);
		return result;
	}

	/**
	 * The key uses the sequence that insertOrUpdateBaseSuplementar set on the Payroll. The payroll
	 * type is forced to "N" for intermittent and autonomous workers, matching the header.
	 */
	private EventosFolhaSuplementar insertOrUpdateEventosFolhaSuplementar(JdbcWrapper jdbc, Payroll folha, PayrollItem evento, String obs, boolean ehIntermitente, boolean ehAutonomo) throws Exception {
		String tipFol = ehIntermitente || ehAutonomo ? "N" : folha.getTipFolha();
		EventosFolhaSuplementar result = EventosFolhaSuplementar.findByPK(jdbc, folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), tipFol, BigDecimal.valueOf(folha.getSeqFolha()), evento.getCodEve(), BigDecimal.valueOf(evento.getSeqEve()), BigDecimal.valueOf(evento.getTipoEve()));
		if (result == null) result = new EventosFolhaSuplementar(folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), tipFol, BigDecimal.valueOf(folha.getSeqFolha()), evento.getCodEve(), BigDecimal.valueOf(evento.getSeqEve()), BigDecimal.valueOf(evento.getTipoEve()));
		result.setVLREVENTO(evento.getValEve());
		// A missing unit defaults to "V" here, while the regular and test writers keep the
		// existing unit.
		result.setUNIDADE(evento.getUnidEve() == null ? "V" : evento.getUnidEve());
		result.setINDICE(evento.getIndEve());
		result.setREFERENCIAORIG(evento.getDtRefOrig());
		result.setTIPFOLHAORIG(evento.getTipFolOrig());
		result.setSEQUENCIAORIG(BigDecimal.valueOf(evento.getSeqOrigEve()));
		result.setCODEVENTOORIG(evento.getCodOrigEve());

		result.saveOrUpdate(jdbc);
		return result;
	}

	private EventosFolhaTeste insertOrUpdateEventosFolhaTeste(JdbcWrapper jdbc, Payroll folha, PayrollItem evento, String obs) throws Exception {
		EventosFolhaTeste result = EventosFolhaTeste.findByPK(jdbc, folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha(), evento.getCodEve(), FolhaUtils.getSequenciaFol(BigDecimal.valueOf(evento.getSeqEve()), folha.getTipFolha(), true), BigDecimal.valueOf(evento.getTipoEve()));
		if (result == null) result = new EventosFolhaTeste(folha.getDatRefTimestamp(), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha(), evento.getCodEve(), FolhaUtils.getSequenciaFol(BigDecimal.valueOf(evento.getSeqEve()), folha.getTipFolha(), true), BigDecimal.valueOf(evento.getTipoEve()));
		result.setVLREVENTO(evento.getValEve());
		if (evento.getUnidEve() != null) result.setUNIDADE(evento.getUnidEve());
		result.setINDICE(evento.getIndEve());
		result.setVLRORIGINAL(evento.getVlrOrigEve() == null ? BigDecimal.ZERO : evento.getVlrOrigEve());
		result.setINDORIGINAL(evento.getIndOrigEve() == null ? BigDecimal.ZERO : evento.getIndOrigEve());
		// A null change time becomes the current time. The regular event writer stores it as
		// given.
		result.setDHALTER(evento.getDhalterEve() == null ? TimeUtils.getNow() : evento.getDhalterEve());
		if (evento.getDigitadoEve() != null) result.setDIGITADO(evento.getDigitadoEve());
		result.setCODUSU(evento.getCodUsuEve());
		result.setPROTEGIDO(evento.getProtegido());
		result.setUSADOESOCIAL(evento.getUsadoESocial());
		if (evento.getTipoEve() != 0) result.setREFERENCIAORIG(TimeUtils.buildTimestamp(folha.getRefRescisao()));
		result.setOBS(obs);
		result.setSEQROE(getSeqRoe(jdbc, folha.getCodEmp(), folha.getCodFunc(), folha.getDatRefTimestamp(), evento.getCodEve(), evento.getSeqEve()));
		result.setREFERENCIAORIG(evento.getDtRefOrig());
		result.setTIPFOLHAORIG(evento.getTipFolOrig());

		result.saveOrUpdate(jdbc);
		return result;
	}

	private void updateConvocacao(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal codConv) throws Exception {
		// Marks the convocation for this company and employee as calculated ("S").
		FuncionarioConvocacao fc = FuncionarioConvocacao.findByPK(jdbc, codConv, codEmp, codFunc);
		fc.setCALCULADO("S");
		fc.saveOrUpdate(jdbc);
	}

	/**
	 * All four event codes are read first, so an inactive or unknown configured event aborts
	 * before any movement is touched. The rounding check decides which variant of the movement
	 * update and delete runs. Cost sharing is refreshed after the update and again after the gross
	 * and net movements are written.
	 */
	private void fechamentoSuplementar(JdbcWrapper jdbc, Payroll folha) throws Exception {
		int intEveArredondamento = validaParametro(jdbc, "FPCODEVEARRE");
		int intEveSalDevedor = validaParametro(jdbc, "FPCODEVESALD");
		int intEveLiquido = validaParametro(jdbc, "FPCODEVELIQS");
		int intEveBruto = validaParametro(jdbc, "FPCODEVEBRUS");
		BigDecimal codEmp = folha.getCodEmp();
		BigDecimal codFunc = folha.getCodFunc();
		Timestamp referencia = folha.getDatRefTimestamp();
		BigDecimal sequencia = BigDecimal.valueOf(folha.getSeqFolha());
		boolean temArredondamento = temArredondamento(jdbc, codEmp, codFunc, referencia, "N", intEveArredondamento);
		if (temArredondamento) updateMovimento(jdbc, folha, intEveArredondamento, intEveSalDevedor);
		else updateMovimento(jdbc, folha);
		updateRateioMovimento(jdbc, codEmp, codFunc, referencia);
		if (temArredondamento) deleteMovimento(jdbc, folha, intEveArredondamento, intEveSalDevedor);
		else deleteMovimento(jdbc, folha);
		// Rounding and debt-balance movements are added only when their parameter names an event.
		// A parameter of 0 skips them.
		if (intEveArredondamento > 0) incluirArredondamento(jdbc, codEmp, codFunc, referencia, intEveArredondamento, true);
		if (intEveSalDevedor > 0) incluirSaldoDevedor(jdbc, codEmp, codFunc, referencia, intEveSalDevedor, true);
		incluiFolhaMovimentoSuplementar(jdbc, codEmp, codFunc, referencia, sequencia, "N");
		// Gross and net movements use the supplementary sequence and the payroll's gross and net
		// totals. Neither is linked to a financial entry.
		if (intEveBruto != 0) gravaBrutoLiquido(jdbc, codEmp, codFunc, referencia, intEveBruto, null, sequencia.intValue(), folha.getSalBruto());
		if (intEveLiquido != 0) gravaBrutoLiquido(jdbc, codEmp, codFunc, referencia, intEveLiquido, null, sequencia.intValue(), folha.getSalLiq());
		updateRateioMovimento(jdbc, codEmp, codFunc, referencia);
	}

	/**
	 * Returns the configured event code when it is positive and the event exists and is active. A
	 * zero or negative parameter returns 0. The parameter value must be an Integer, or the cast
	 * fails.
	 */
	private int validaParametro(JdbcWrapper jdbc, String parametro) throws Exception {
		int result = 0;
		int evento = (Integer) FolhaUtils.getParameterByKey(parametro);
		if (evento > 0) {
			int status = temEvento(jdbc, evento);
			if (status != 0) {
				// Status 1 reports the event as not registered, status 2 as not active. The error
				// is registered under PES_E01494 before it is thrown.
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01494", new Exception("O parâmetro #" + parametro + "# possui o evento #" + evento + "# configurado, mas o evento não está " + (status == 1 ? "cadastrado" : "ativo") + " na base."));
			} else result = evento;
		}
		return result;
	}

	/**
	 * True when any supplementary header already holds this RPA number, whoever it belongs to.
	 */
	private boolean numRPAEmUso(JdbcWrapper jdbc, BigDecimal numRPA) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TFPBSU WHERE NUMRPA=:NUMRPA");
			sql.setNamedParameter("NUMRPA", numRPA);
			rs = sql.executeQuery();
			return rs.next();
		} finally {
			if (rs != null) rs.close();
			if (sql != null) NativeSql.releaseResources(sql);
		}
	}

	// Returns 0 when the event exists and is active, 1 when it does not exist, 2 when it is inactive
	private int temEvento(JdbcWrapper jdbc, int codEve) throws Exception {
		int result = 0;
		NativeSql sql = null;
        ResultSet rs = null;
        try {
            String query = "SELECT CODEVENTO, ATIVO " +
            		"FROM TFPEVE " +
            		"WHERE CODEVENTO=:CODEVE";
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEVE", codEve);
            rs = sql.executeQuery();
            if (rs.next()) {
            	// Any ATIVO value other than "S", null included, counts as inactive.
            	if (!"S".equals(rs.getString("ATIVO"))) result = 2;
            } else result = 1;
        } catch (Exception e) {
            throw e;
        } finally {
        	if (rs != null) {
                rs.close();
                rs = null;
            }
        	if (sql != null) {
        		NativeSql.releaseResources(sql);
        		sql = null;
        	}
        }
		return result;
	}

	/**
	 * Writes a supplementary ("S") movement carrying a gross or net total for the given payroll
	 * sequence.
	 */
	private void gravaBrutoLiquido(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, int codEve, BigDecimal nuFin, int sequencia, BigDecimal vlrMov) throws Exception {
		// The last key value is 1 when the amount is zero or negative and -1 when it is positive.
		// For example, 1500.00 gives -1 and 0 gives 1.
		Movimento m = new Movimento(codEmp, codFunc, referencia, BigDecimal.valueOf(codEve), BigDecimal.valueOf(sequencia), BigDecimal.valueOf(vlrMov.compareTo(BigDecimal.ZERO) <= 0 ? 1 : -1));
		m.setTIPMOV("S");
		// The sequence given to the constructor is replaced by the getMaxSeq result for this event
		// and movement type "S". The payroll sequence is kept separately in SEQFOLHA.
		m.setSEQUENCIA(BigDecimal.valueOf(getMaxSeq(jdbc, codEmp, codFunc, referencia, codEve, "S")));
		m.setVLRMOV(vlrMov);
		m.setUNIDADE("V");
		m.setSEQFOLHA(BigDecimal.valueOf(sequencia));
		try {
			// If reading the current user throws, the exception is swallowed and the movement is
			// saved without setting the user.
			m.setCODUSU(AuthenticationInfo.getCurrent().getUserID());
		} catch (Exception e) {
		}
		m.setNUFIN(nuFin);
		m.setMANTEMPROXIMAREF("S");
		m.saveOrUpdate(jdbc);
	}
}
