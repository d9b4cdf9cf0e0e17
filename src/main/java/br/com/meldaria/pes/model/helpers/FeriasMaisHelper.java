/*
 * Manages vacation requests stored in TFPSFE against the acquisition-period vacation rows in
 * TFPFER for one company and employee, running its reads and writes as native SQL through
 * JdbcWrapper sessions. Balance queries (absences, requested, sold and rested days) feed
 * criarSolicitacao and atualizarSolicitacao, which allow at most three active requests per period
 * and enforce the 5-day and 14-day rules before writing. Approval, rejection and cancellation
 * rewrite the SEQFER links between both tables. Creation, synchronization, cleanup and
 * cancellation also create, update, delete or cancel the matching TFPREQ requisition. Many public
 * methods first resolve the oldest unenjoyed acquisition period, and codUsuLogado, when set, names
 * the acting user.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FeriadoUtilFolha;
import br.com.meldaria.pes.model.folha.FeriasModel;
import br.com.meldaria.pes.model.folha.SolicitacaoFerias;
import br.com.meldaria.pes.model.folha.exceptions.DataFinalExcedePeriodoException;
import br.com.meldaria.pes.model.folha.exceptions.InicioFeriasDiasException;
import br.com.meldaria.pes.model.folha.medias.MediasCalculator;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Holds no per-employee state: every method takes the company and employee it works on, and each
 * query method opens and releases its own NativeSql statements.
 */
public class FeriasMaisHelper {
	/**
	 * Connection used by every query here except the INSERT in inserirTFPSFE, which opens its own
	 * JapeSession and JDBC session from the DWF facade.
	 */
	private JdbcWrapper jdbc;
	/**
	 * Code of the user acting through this helper; when null, update and getObsWithUsuName fall
	 * back to the TSIUSU user linked to the employee through getCodUsu.
	 */
	private BigDecimal codUsuLogado;

	public BigDecimal getCodUsuLogado() {
		return codUsuLogado;
	}

	public void setCodUsuLogado(BigDecimal codUsuLogado) {
		this.codUsuLogado = codUsuLogado;
	}

	public FeriasMaisHelper(EntityFacade entityFacade, JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public FeriasMaisHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	/**
	 * Builds the JSON that prefills a new request: a pending (P) request for the oldest open
	 * acquisition period asking for the whole remaining balance, plus absences, rested days,
	 * balance, period end, limit dates and the company's PERMABONOPEC flag. It fails through
	 * getInicioPrimeiroPeriodoAquiNaoGozado when the employee has no open period.
	 */
	public JsonObject gerarDadosIniciais(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		SolicitacaoFerias solicitacao = new SolicitacaoFerias();

		// Pega a data de inicio do periodo aquisitivo atual.
		Timestamp dtIniAqui = this.getInicioPrimeiroPeriodoAquiNaoGozado(codEmp, codFunc);
		// Next request number inside the period: with requests 1 and 2 already stored this yields
		// 3, and with none getMaxNuSolicit returns 0 so numbering starts at 1.
		BigDecimal nuSolicit = this.getMaxNuSolicit(codEmp, codFunc, dtIniAqui);
		nuSolicit = nuSolicit.add(BigDecimal.ONE);
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(dtIniAqui);
		// The default predicted start is the period start plus one year plus 40 days; the lines
		// below replace it with today plus 40 days when that default already lies in the past, so
		// the suggested start is never a past date.
		cal.add(Calendar.YEAR, 1);
		cal.add(Calendar.DAY_OF_MONTH, 40);
		Timestamp prevInicio = new Timestamp(cal.getTimeInMillis());
		cal.setTime(TimeUtils.getNow());
		cal.add(Calendar.DAY_OF_MONTH, 40);
		Timestamp prevInicioAux = new Timestamp(cal.getTimeInMillis());
		prevInicio = prevInicio.before(TimeUtils.getNow()) ? prevInicioAux : prevInicio;
		solicitacao.setCodEmp(codEmp);
		solicitacao.setCodFunc(codFunc);
		solicitacao.setNuSolicit(nuSolicit);
		solicitacao.setDhSolicit(new Timestamp(System.currentTimeMillis()));
		solicitacao.setDtIniAqui(dtIniAqui);
		solicitacao.setStatus("P");
		solicitacao.setPrevInicio(prevInicio);
		solicitacao.setDiasAbonoPec(BigDecimal.ZERO);
		solicitacao.setAdiantaDecTerc("N");
		solicitacao.setObservacao("");
		// SEQFER 0 marks a request not yet linked to a TFPFER sequence; atualizarSeqFer looks for
		// exactly this value when handing out a freed sequence.
		solicitacao.setSeqFer(BigDecimal.ZERO);
		// The balance is 30 minus the absence discount and the days already requested and sold in
		// the period, and it becomes the requested days so the form starts with everything left;
		// for example a discount of 0, 18 requested and 2 sold leave 10.
		int saldo = this.getSaldoDiasDisponivel(solicitacao);
		solicitacao.setDiasSolicitados(new BigDecimal(saldo));
		// Run again only to capture the absence count for the JSON; it also refreshes the count
		// stored on the request.
		int faltaPer = this.apuraFaltasPeriodo(solicitacao);
		// Read again from stored rows; the requested days set on the request just above do not
		// enter this sum, because getDiasSolicitadosTFPSFE and getDiasVendidos query TFPSFE
		// directly.
		int saldoFerias = this.getSaldoDiasDisponivel(solicitacao);
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Date dtFinAqui;
		Date dtLimiteFer;
		Date dtLimiteInicio;
		cal = new GregorianCalendar();
		// The period end is its start plus one year minus one day, and the vacation deadline lies
		// one more year after that; a period starting on the first of a month therefore ends on
		// the last day of the previous month one year later.
		cal.setTime(solicitacao.getDtIniAqui());
		cal.add(Calendar.YEAR, 1);
		cal.add(Calendar.DAY_OF_MONTH, -1);
		dtFinAqui = cal.getTime();
		cal.add(Calendar.YEAR, 1);
		dtLimiteFer = cal.getTime();
		String strDtFinAqui = sdf.format(dtFinAqui);
		String strDtLimiteFerias = sdf.format(dtLimiteFer);
		cal.setTime(solicitacao.getDtIniAqui());
		cal.add(Calendar.DAY_OF_MONTH, 1);
		// The latest allowed start comes from SolicitacaoFerias, given the balance just read and
		// the company's city code from TSIEMP.
		dtLimiteInicio = solicitacao.getLimiteInicioFerias(true, saldoFerias, this.getCodCid(solicitacao));
		JsonObject solicitacaoJson = solicitacao.toJson();
		solicitacaoJson.addProperty("diasDescansados", String.valueOf(this.getDiasDescansados(solicitacao)));
		solicitacaoJson.addProperty("numDiasDescFalta", String.valueOf(solicitacao.getDescontoPorFalta()));
		solicitacaoJson.addProperty("saldo", saldoFerias);
		solicitacaoJson.addProperty("faltas", String.valueOf(faltaPer));
		solicitacaoJson.addProperty("dtFinAqui", strDtFinAqui);
		solicitacaoJson.addProperty("dtLimiteFer", strDtLimiteFerias);
		solicitacaoJson.addProperty("dtMaxInicioFer", sdf.format(dtLimiteInicio));
		solicitacaoJson.addProperty("saldoDiasAbonoPec", this.getSaldoDiasAbonoPec(solicitacao));
		
		// Defaults to N when the company row is missing; an empty column is also turned into N,
		// while a NULL column leaves the value null in the JSON.
		String permAbonoPec = "N";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT PERMABONOPEC FROM TFPEMP WHERE CODEMP = :CODEMP");
			sql.setNamedParameter("CODEMP", codEmp);
			rs = sql.executeQuery();
			
			if(rs.next()) {
				permAbonoPec = rs.getString("PERMABONOPEC");
				
				if (permAbonoPec != null) {
					permAbonoPec = permAbonoPec.equals("")?"N":permAbonoPec;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The result set is closed before the statement is released, and a close failure is
			// only printed, so it cannot replace an exception already thrown from the try block;
			// the same cleanup pattern recurs throughout the class.
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
				
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		solicitacaoJson.addProperty("permiteAbonoPec", permAbonoPec);
		
		return solicitacaoJson;
	}

	/**
	 * Returns the earliest DTINIAQUI among TFPFER rows with no exit date that are not settled, a
	 * NULL PERQUITADO counting as not settled. MIN always yields one row, so a null result means
	 * no open period and becomes error PES_E01499. Unlike getPrimeiroPeriodoAquiNaoGozado it
	 * ignores ATUALFERGOZ and does not hand back null.
	 */
	public Timestamp getInicioPrimeiroPeriodoAquiNaoGozado(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		// Buscar primeiro periodo aquisitivo aberto
		NativeSql sql = null;
		Timestamp primeiro = null;
		ResultSet rsPrimeiro = null;
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT\t\t\t\t\t\t\t");
			sql.appendSql("\t\tMIN(DTINIAQUI) AS PRIMEIRO\t");
			sql.appendSql("FROM\t\t\t\t\t\t\t\t");
			sql.appendSql("\t\tTFPFER\t\t\t\t\t\t");
			sql.appendSql("WHERE \t\t\t\t\t\t\t");
			sql.appendSql("\t\tCODEMP = :CODEMP\t\t\t");
			sql.appendSql("\t\tAND CODFUNC = :CODFUNC\t\t");
			sql.appendSql("\t\tAND DTSAIDA IS NULL\t\t\t");
			sql.appendSql("\t\tAND nullValue(PERQUITADO, 'N') <> 'S'\t");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rsPrimeiro = sql.executeQuery();
			if (rsPrimeiro.next()) {
				primeiro = rsPrimeiro.getTimestamp("PRIMEIRO");
				if(primeiro == null) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01499", new Exception("Funcionário não possui período aquisitivo em aberto."));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rsPrimeiro != null) {
					rsPrimeiro.close();
					rsPrimeiro = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return primeiro;
	}

	/**
	 * Highest NUSOLICIT for the employee in the given period; MAX over no rows gives NULL, which
	 * is mapped to 0 so callers that add one start numbering at 1.
	 */
	public BigDecimal getMaxNuSolicit(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui) throws Exception {
		NativeSql sqlMax = new NativeSql(this.jdbc);
		ResultSet rsMax = null;
		BigDecimal max = BigDecimal.ZERO;
		try {
			sqlMax.appendSql("SELECT\t\t\t\t\t\t\t\t");
			sqlMax.appendSql("\t\tMAX(NUSOLICIT) AS MAXSOLICIT\t");
			sqlMax.appendSql("FROM\t\t\t\t\t\t\t\t\t");
			sqlMax.appendSql("\t\tTFPSFE\t\t\t\t\t\t\t");
			sqlMax.appendSql("WHERE \t\t\t\t\t\t\t\t");
			sqlMax.appendSql("\t\tCODEMP = :CODEMP\t\t\t\t");
			sqlMax.appendSql("\t\tAND CODFUNC = :CODFUNC\t\t\t");
			sqlMax.appendSql("\t\tAND DTINIAQUI = :DTINIAQUI\t\t");
			sqlMax.setNamedParameter("CODEMP", codEmp);
			sqlMax.setNamedParameter("CODFUNC", codFunc);
			sqlMax.setNamedParameter("DTINIAQUI", dtIniAqui);
			rsMax = sqlMax.executeQuery();
			if (rsMax.next()) {
				max = rsMax.getBigDecimal("MAXSOLICIT");
				if (max == null) {
					max = BigDecimal.ZERO;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rsMax != null) {
					rsMax.close();
					rsMax = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sqlMax != null) {
				NativeSql.releaseResources(sqlMax);
				sqlMax = null;
			}
		}
		return max;
	}

	/**
	 * Remaining days in the request's period. Example: 30 minus a discount of 6, minus 10 days
	 * held by active requests, minus 4 sold leaves 10; the result goes negative when stored
	 * requests exceed the allowance.
	 */
	public int getSaldoDiasDisponivel(SolicitacaoFerias solicitacao) throws Exception {
		int saldo = 30;
		// Refreshes the absence count stored on the request, so getDescontoPorFalta is read only
		// after the count matches the current FALTPER value.
		this.apuraFaltasPeriodo(solicitacao);
		saldo -= solicitacao.getDescontoPorFalta();
		saldo -= this.getDiasSolicitadosTFPSFE(solicitacao);
		saldo -= this.getDiasVendidos(solicitacao);
		return saldo;
	}

	/**
	 * Reads FALTPER from the sequence-1 TFPFER row of the request's period and stores it on the
	 * request; a missing row or a NULL column gives 0, since ResultSet.getInt returns 0 for NULL.
	 */
	public int apuraFaltasPeriodo(SolicitacaoFerias solicitacao) throws Exception {
		int faltas = 0;
		NativeSql sql = new NativeSql(this.jdbc);
		ResultSet rsFaltas = null;
		sql.appendSql("SELECT\t\t\t\t\t\t\t");
		sql.appendSql(" \tFALTPER\t\t\t\t\t\t");
		sql.appendSql("FROM\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\tTFPFER\t\t\t\t\t\t");
		sql.appendSql("WHERE\t\t\t\t\t\t\t");
		sql.appendSql("\t\tCODEMP = :CODEMP\t\t\t");
		sql.appendSql("\t\tAND CODFUNC = :CODFUNC\t\t");
		sql.appendSql("\t\tAND DTINIAQUI = :DTINIAQUI\t");
		sql.appendSql("\t\tAND SEQUENCIA = 1\t\t\t");
		sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
		sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
		sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
		rsFaltas = sql.executeQuery();
		if (rsFaltas.next()) {
			faltas = rsFaltas.getInt("FALTPER");
		}
		solicitacao.setQtdFaltasPeriodo(faltas);
		NativeSql.releaseResources(sql);
		rsFaltas.close();
		return faltas;
	}
	
	// Se DTPREVISTA da TFPFER está nulo a solicitação não foi utilizada.
	public int getDiasSolicitadosTFPFER(SolicitacaoFerias solicitacao) throws Exception {
		int diasSolicitados = 0;
		NativeSql sql = new NativeSql(this.jdbc);
		ResultSet rsFER = null;
		sql.appendSql("SELECT (CASE\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\t\tWHEN SUM(FER.NUMDIASFER) IS NULL THEN 0\t");
		sql.appendSql("\t\t\tELSE SUM(FER.NUMDIASFER)\t\t\t\t");
		sql.appendSql("\t\tEND) AS DIASSOLICITADOS\t\t\t\t\t\t");
		sql.appendSql("FROM \t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("\tTFPFER FER\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("WHERE\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("\tFER.CODEMP = :CODEMP\t\t\t\t\t\t\t");
		sql.appendSql("\tAND FER.CODFUNC = :CODFUNC\t\t\t\t\t\t");
		sql.appendSql("\tAND FER.DTINIAQUI = :DTINIAQUI\t\t\t\t\t");
		sql.appendSql(" AND FER.DTPREVISTA IS NOT NULL\t\t\t\t\t");
		// Only rows with a predicted date whose sequence is not yet claimed by a request's SEQFER
		// are summed, so days already represented in TFPSFE are not counted twice; the SEQFER IS
		// NOT NULL filter keeps a NULL in the subquery from making NOT IN match nothing, and the
		// CASE turns an empty sum into 0.
		sql.appendSql("\tAND FER.SEQUENCIA NOT IN (\t\t\t\t\t\t");
		sql.appendSql("\t\tSELECT\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\t\tSFE.SEQFER\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\tFROM \t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\t\tTFPSFE SFE\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\tWHERE\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\t\tSFE.CODEMP = :CODEMP\t\t\t\t\t");
		sql.appendSql("\t\t\tAND SFE.CODFUNC = :CODFUNC\t\t\t\t");
		sql.appendSql("\t\t\tAND SFE.DTINIAQUI = :DTINIAQUI\t\t\t");
		sql.appendSql("\t\t\tAND SFE.SEQFER IS NOT NULL)\t\t\t\t");
		sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
		sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
		sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
		rsFER = sql.executeQuery();
		if (rsFER.next()) {
			diasSolicitados = rsFER.getInt("DIASSOLICITADOS");
		}
		NativeSql.releaseResources(sql);
		rsFER.close();
		return diasSolicitados;
	}
	
	// Soma os dias solicitados nas solicitações do período que não foram rejeitadas nem canceladas.
	public int getDiasSolicitadosTFPSFE(SolicitacaoFerias solicitacao) throws Exception {
		int diasSolicitados = 0;
		NativeSql sql = new NativeSql(this.jdbc);
		ResultSet rsSFE = null;
		sql.appendSql("SELECT (CASE\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\t\tWHEN SUM(DIASSOLICITADOS) IS NULL THEN 0\t");
		sql.appendSql("\t\t\tELSE SUM(DIASSOLICITADOS)\t\t\t\t\t");
		sql.appendSql("\t\tEND) AS DIASSOLICITADOS\t\t\t\t\t\t\t");
		sql.appendSql("FROM \t\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\tTFPSFE\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("WHERE\t\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\tCODEMP = :CODEMP\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\tAND CODFUNC = :CODFUNC\t\t\t\t\t\t\t");
		sql.appendSql("\t\tAND DTINIAQUI = :DTINIAQUI\t\t\t\t\t\t");
		// Rejected (N) and cancelled (C) requests do not consume balance; rows with a NULL STATUS
		// are left out too, because the comparison is unknown for them. The CASE turns an empty
		// sum into 0.
		sql.appendSql("\t\tAND STATUS <> 'N'\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\tAND STATUS <> 'C'\t\t\t\t\t\t\t\t");
		sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
		sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
		sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
		rsSFE = sql.executeQuery();
		if (rsSFE.next()) {
			diasSolicitados = rsSFE.getInt("DIASSOLICITADOS");
		}
		NativeSql.releaseResources(sql);
		rsSFE.close();
		return diasSolicitados;
	}

	/**
	 * City code of the request's company from TSIEMP, or null when the company row is missing or
	 * has no city; the overload below does the same for a bare company code.
	 */
	public BigDecimal getCodCid(SolicitacaoFerias solicitacao) throws Exception {
		BigDecimal codCid = null;
		NativeSql sql = new NativeSql(this.jdbc);
		ResultSet rsCodCid = null;
		sql.appendSql("SELECT\t\t\t\t\t");
		sql.appendSql("\t\tCODCID\t\t\t\t");
		sql.appendSql("FROM\t\t\t\t\t\t");
		sql.appendSql("\t\tTSIEMP\t\t\t\t");
		sql.appendSql("WHERE\t\t\t\t\t");
		sql.appendSql("\t\tCODEMP = :CODEMP\t");
		sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
		rsCodCid = sql.executeQuery();
		if (rsCodCid.next()) {
			codCid = rsCodCid.getBigDecimal("CODCID");
		}
		NativeSql.releaseResources(sql);
		rsCodCid.close();
		return codCid;
	}
	
	public BigDecimal getCodCid(BigDecimal codEmp) throws Exception {
		BigDecimal codCid = null;
		NativeSql sql = new NativeSql(this.jdbc);
		ResultSet rsCodCid = null;
		sql.appendSql("SELECT\t\t\t\t\t");
		sql.appendSql("\t\tCODCID\t\t\t\t");
		sql.appendSql("FROM\t\t\t\t\t\t");
		sql.appendSql("\t\tTSIEMP\t\t\t\t");
		sql.appendSql("WHERE\t\t\t\t\t");
		sql.appendSql("\t\tCODEMP = :CODEMP\t");
		sql.setNamedParameter("CODEMP", codEmp);
		rsCodCid = sql.executeQuery();
		if (rsCodCid.next()) {
			codCid = rsCodCid.getBigDecimal("CODCID");
		}
		NativeSql.releaseResources(sql);
		rsCodCid.close();
		return codCid;
	}

	/**
	 * Sums NUMDIASFER over rows already taken (exit date set) or flagged ATUALFERGOZ = 'S' in the
	 * request's period; 0 when none match.
	 */
	public int getDiasDescansados(SolicitacaoFerias solicitacao) throws Exception {
		int diasDescansados = 0;
		NativeSql sql = new NativeSql(this.jdbc);
		ResultSet rsDescanso = null;
		sql.appendSql("SELECT (CASE\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\t\tWHEN SUM(NUMDIASFER) IS NULL THEN 0\t\t");
		sql.appendSql("\t\t\tELSE SUM(NUMDIASFER)\t\t\t\t\t");
		sql.appendSql("\t\tEND) AS DIASGOZADOS\t\t\t\t\t\t\t");
		sql.appendSql(" FROM\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\tTFPFER\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql(" WHERE\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql(" CODEMP = :CODEMP\t\t\t\t\t\t\t\t");
		sql.appendSql(" AND CODFUNC = :CODFUNC\t\t\t\t\t\t\t");
		sql.appendSql(" AND DTINIAQUI = :DTINIAQUI\t\t\t\t\t\t");
		sql.appendSql(" AND (DTSAIDA IS NOT NULL OR ATUALFERGOZ = 'S')\t");
		sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
		sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
		sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
		rsDescanso = sql.executeQuery();
		if (rsDescanso.next()) {
			diasDescansados = rsDescanso.getInt("DIASGOZADOS");
		}
		rsDescanso.close();
		NativeSql.releaseResources(sql);
		return diasDescansados;
	}

	/**
	 * True when the employee has at least one request in the period that is neither cancelled nor
	 * rejected; criarRegistroDaFerNaSfe uses it to choose between synchronizing existing requests
	 * and generating them from TFPFER.
	 */
	public boolean existeRegistroTFPSFE(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui) throws Exception {
		boolean existe = false;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT CODEMP FROM TFPSFE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI AND STATUS <> 'C' AND STATUS <> 'N'";
		
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			rs = sql.executeQuery();
			
			if (rs.next()) {
				BigDecimal codE = rs.getBigDecimal("CODEMP");
				existe = (codE != null);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return existe;
	}

	// Criar registro da solicitação na TFPSFE.
	public void criarRegistroDaFerNaSfe(BigDecimal codEmp, BigDecimal codFunc, boolean lancadoPortal) throws Exception {
		NativeSql sql = new NativeSql(this.jdbc);

		// Pega a data de inicio do periodo aquisitivo mais antigo que ainda não foi gozado.
		Timestamp dtIniAqui = this.getPrimeiroPeriodoAquiNaoGozado(codEmp, codFunc);

		// With active requests present the work is handed to atualizaRequisicoes; otherwise one
		// request is inserted per TFPFER row of the period, its status derived from APROVADO and
		// the exit date.
		if (this.existeRegistroTFPSFE(codEmp, codFunc, dtIniAqui)) {
			this.atualizaRequisicoes(codEmp, codFunc, lancadoPortal);
			return;
		}

		// Gerar a solicitação de férias utilizando os dados da TFPFER.
		sql.appendSql("SELECT                   \t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tFER.CODEMP,\t\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tFER.CODFUNC, \t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tFER.DTINIAQUI, \t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tFER.DTFINAQUI, \t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tFER.SEQUENCIA, \t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tFER.DTPREVISTA, \t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tFER.DTSAIDA, \t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tFER.ABONOINICIO,\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tFER.ABONOPEC,\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tFER.NUMDIASFER, \t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tFER.ADIANTA13SAL, \t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tFER.ATUALFERGOZ, \t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tFER.APROVADO, \t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\t\tFER.QTDDIASSOLFERIAS\t\t\t\t\t\t\t\t\t");
		sql.appendSql("FROM  \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tTFPFER FER\t\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("WHERE\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tFER.CODEMP = :CODEMP\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tAND FER.CODFUNC = :CODFUNC\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\t\tAND FER.DTINIAQUI = :DTINIAQUI\t\t\t\t\t\t\t");
		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("CODFUNC", codFunc);
		sql.setNamedParameter("DTINIAQUI", dtIniAqui);
		
		ResultSet rs = sql.executeQuery();
		// Each TFPFER row of the period yields one request whose SEQFER is the row's SEQUENCIA.
		while (rs.next()) {
			BigDecimal sequencia = rs.getBigDecimal("SEQUENCIA");
			// Recounts absences for the row and writes them to FALTPER of this and every higher
			// sequence before the count is used to cap the days below.
			int faltas = this.atualizaFaltas(codEmp, codFunc, rs.getTimestamp("DTINIAQUI"), rs.getTimestamp("DTFINAQUI"), sequencia.intValue());

			/*
			  - aprovado: Pode ser 'S', 'N' ou null. Se for 'S' o STATUS deve ser 'A'.
				Se for 'N' o STATUS deve ser 'N'. Nos demais casos o STATUS é 'F'.
			 */
			String status = "F";
			Timestamp dtSaida = rs.getTimestamp("DTSAIDA");
			String aprovado = rs.getString("APROVADO");
			if (aprovado != null && !aprovado.equals("")) {
				if (aprovado.equals("S")) {
					status = "A";
				} else if (aprovado.equals("N")) {
					status = "N";
				} else {
					status = "F";
				}
			}		
			
			// - dtSaida: Data em que as férias foram gozadas. Pode ser null caso não tenham sido gozadas.
			if (dtSaida == null) {
				// Neste caso a data de saída é calculada a partir da data final do período aquisitivo menos 30 dias mais 1 ano.
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(rs.getTimestamp("DTFINAQUI"));
				cal.add(Calendar.YEAR, 1);
				cal.add(Calendar.DAY_OF_MONTH, -30);
				dtSaida = new Timestamp(cal.getTimeInMillis());
						
				if (aprovado == null) {
					// O status é F pois se o aprovado não esta setado a solicitação não poderia ser aprovada.
					status = "F";
					this.updateAprovadoFER(codEmp, codFunc, dtIniAqui, sequencia, null);
				}
			} else {
				// Como já foi gozada, a solicitação deve ser aprovada.
				if (aprovado == null) {
					status = "A";
					// The row is also marked approved (S) in TFPFER, so both tables agree with
					// status A.
					this.updateAprovadoFER(codEmp, codFunc, dtIniAqui, sequencia, "S");
				}
			}

			// O nuSolicit é o próximo número após o maior já existente no período.
			BigDecimal max = this.getMaxNuSolicit(codEmp, codFunc, dtIniAqui);
			max = max.add(BigDecimal.ONE);

			// Caso o campo QTDDIASSOLFERIAS esteja preenchido, ele deve conter a quantidade de dias de férias solicitadas
			// caso ela seja 0 ou null o campo NUMDIASFER contém a quantidade que realmente acaba sendo "gozada"
			BigDecimal diasSolicitados = rs.getBigDecimal("QTDDIASSOLFERIAS") != null && rs.getBigDecimal("QTDDIASSOLFERIAS").compareTo(BigDecimal.ZERO) != 0 ? rs.getBigDecimal("QTDDIASSOLFERIAS") : rs.getBigDecimal("NUMDIASFER");

			// Caso a solicitação venha com status F (Finalizado), o número de dias solicitados fica limitado aos dias de férias permitidos conforme as faltas
			if ("F".equals(status)) {
				// diasFerComFaltas maps absences to allowed days: 10 absences allow 24, so a
				// finished row asking 30 is stored with 24; 33 or more absences allow 0, which
				// makes inserirTFPSFE return false and raises PES_E00885 below.
				BigDecimal diasFerComFaltas = this.diasFerComFaltas(faltas);
				if (diasSolicitados.compareTo(diasFerComFaltas) > 0) {
					diasSolicitados = diasFerComFaltas;
				}
			}
					
			// Cria também a requisição quando o status não é F
			boolean inserido = this.inserirTFPSFE(codEmp, codFunc, status, dtSaida, diasSolicitados, rs.getString("ADIANTA13SAL"), rs.getBigDecimal("ABONOPEC"), dtIniAqui, sequencia, "#Atenção!# Criado automaticamente pelo #SISTEMA#.", max, (!"F".equals(status)), lancadoPortal, false);
			if (!inserido) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00885", new SQLException("Erro ao inserir nova solicitação de férias."));
			}
		}
		NativeSql.releaseResources(sql);
		rs.close();
	}

	// Atualiza faltas do período aquisitivo informado. Retornando o número de faltas.
	public Integer atualizaFaltas(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtInicio, Timestamp dtFim, Integer sequencia) throws Exception {
		NativeSql sqlUpdateFaltas = null;
		NativeSql sql = null;
		ResultSet rs = null;
		Integer faltas = 0;
		try {
			sql = new NativeSql(this.jdbc);
			sqlUpdateFaltas = new NativeSql(this.jdbc);
			// Counts absence entries (TIPREG -1) between the two dates inclusive that have no
			// TIPREG 1 entry on the same date; for example three absences where one date also has
			// a TIPREG 1 entry count as 2.
			sql.appendSql(" SELECT COUNT(1) AS FALTAS ");
			sql.appendSql(" FROM TFPFAL F ");
			sql.appendSql(" WHERE F.CODEMP = :CODEMP ");
			sql.appendSql(" AND F.CODFUNC = :CODFUNC ");
			sql.appendSql(" AND F.DTFALTA >= :DTINICIO ");
			sql.appendSql(" AND F.DTFALTA <= :DTFIM ");
			sql.appendSql(" AND F.TIPREG = -1 ");
			sql.appendSql(" AND NOT EXISTS (SELECT 1 FROM TFPFAL FAL WHERE F.CODEMP = FAL.CODEMP AND F.CODFUNC = FAL.CODFUNC AND F.DTFALTA = FAL.DTFALTA AND FAL.TIPREG = 1) ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTFIM", dtFim);
			sql.setNamedParameter("DTINICIO", dtInicio);
			rs = sql.executeQuery();
			if (rs.next()) {
				faltas = rs.getInt("FALTAS");
				sqlUpdateFaltas.appendSql(" UPDATE TFPFER ");
				sqlUpdateFaltas.appendSql(" SET FALTPER = :FALTAS");
				sqlUpdateFaltas.appendSql(" WHERE CODEMP = :CODEMP ");
				sqlUpdateFaltas.appendSql(" AND CODFUNC = :CODFUNC ");
				sqlUpdateFaltas.appendSql(" AND DTINIAQUI = :DTINIAQUI");
				// COUNT always returns a row, so FALTPER is rewritten on every call for this
				// sequence and all higher ones in the period; dtInicio doubles as the period key.
				sqlUpdateFaltas.appendSql(" AND SEQUENCIA >= :SEQUENCIA ");
				sqlUpdateFaltas.setNamedParameter("FALTAS", rs.getInt("FALTAS"));
				sqlUpdateFaltas.setNamedParameter("CODEMP", codEmp);
				sqlUpdateFaltas.setNamedParameter("CODFUNC", codFunc);
				sqlUpdateFaltas.setNamedParameter("DTINIAQUI", dtInicio);
				sqlUpdateFaltas.setNamedParameter("SEQUENCIA", sequencia);
				sqlUpdateFaltas.executeUpdate();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			NativeSql.releaseResources(sqlUpdateFaltas);
			sqlUpdateFaltas = null;
			// Closing a null or failing result set is swallowed, leaving any exception from the
			// try block to propagate.
			try {
				rs.close();
				rs = null;
			} catch (Exception e2) {
				rs = null;
			}
		}
		return faltas;
	}

	/**
	 * Encontra a solicitação de férias que possui o ID informado
	 */
	public SolicitacaoFerias getSolicitacaoPorId(BigDecimal id) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		SolicitacaoFerias solicitacao = null;
		try {
			sql = new NativeSql(this.jdbc);
			// The sequence-1 TFPFER row is joined only to obtain DTFINAQUI, so a request whose
			// period lacks that row is not found and null is returned.
			sql.appendSql("SELECT SFE.*, FER.DTFINAQUI FROM TFPSFE SFE  ");
			sql.appendSql("INNER JOIN TFPFER FER ON FER.CODEMP = SFE.CODEMP AND FER.CODFUNC = SFE.CODFUNC AND FER.DTINIAQUI = SFE.DTINIAQUI AND FER.SEQUENCIA = 1 ");
			sql.appendSql("WHERE SFE.ID = :ID ");
			sql.setNamedParameter("ID", id);
			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
				BigDecimal nuSolicit = rs.getBigDecimal("NUSOLICIT");
				Timestamp prevInicio = rs.getTimestamp("PREVINICIO");
				BigDecimal diasSolicitados = rs.getBigDecimal("DIASSOLICITADOS");
				String adiantaDecTerc = rs.getString("ADIANTADECTERC");
				BigDecimal diasAbonoPec = rs.getBigDecimal("DIASABONOPEC");
				Timestamp dtIniAqui = rs.getTimestamp("DTINIAQUI");
				Timestamp dtFinAqui = rs.getTimestamp("DTFINAQUI");
				solicitacao = new SolicitacaoFerias(codEmp, codFunc, nuSolicit, prevInicio, diasSolicitados, adiantaDecTerc, diasAbonoPec, dtIniAqui, dtFinAqui);
				// A NULL SEQFER becomes 0, the unlinked marker used elsewhere in the class.
				BigDecimal seqFer = rs.getBigDecimal("SEQFER") != null ? rs.getBigDecimal("SEQFER") : BigDecimal.ZERO;
				solicitacao.setSeqFer(seqFer);
				solicitacao.setStatus(rs.getString("STATUS"));
				solicitacao.setId(id);
				solicitacao.setObservacao(rs.getString("OBSERVACAO"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return solicitacao;
	}

	// Atualiza o campo aprovado no registro da TFPFER correspondente.
	private void updateAprovadoFER(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, BigDecimal sequencia, String aprovado) throws Exception {
		NativeSql sql = null;
		// Atualiza aprovado
		String query = "UPDATE TFPFER SET APROVADO = :APROVADO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI AND SEQUENCIA = :SEQUENCIA";
		
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.setNamedParameter("APROVADO", aprovado);
			// A false result from executeUpdate is turned into error PES_E00886.
			boolean atualizado = sql.executeUpdate();
			
			if(!atualizado) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00886", new SQLException("Não foi possível atualizar APROVADO na TFPFER."));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	// Inserir registro na TFPSFE
	private boolean inserirTFPSFE(BigDecimal codEmp, BigDecimal codFunc, String status, Timestamp prevInicio, BigDecimal diasSolicitados, String adianta13Sal, BigDecimal diasAbonoPec, Timestamp dtIniAqui, BigDecimal seqFer, String obs, BigDecimal nuSolicit, boolean criaReq, boolean lancadoPortal, boolean validaFer) throws Exception {
		// The approved-exit check runs before the day count is tested, so it can throw even for a
		// request that would be refused for having no days.
		if (!status.equals("F") && validaFer) {
			this.validaAprovacoesFer(this.jdbc, codEmp, codFunc, dtIniAqui, prevInicio);
		}

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		boolean inserido = false;

		// Se o número de dias solicitados não for maior que 0, retorna falso, informando que houve uma falha na inserção dos valores.
		if (diasSolicitados.compareTo(BigDecimal.ZERO) <= 0) {
			return false;
		}

		// Conexão com o BD, inserção na tabela TFPSFE, e fechamento da conexão
		try {
			// The INSERT uses a session opened here and closed in finally, separate from the
			// helper's jdbc, which still serves the validation above and the requisition steps
			// below.
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPSFE(CODEMP, CODFUNC, DHSOLICIT, STATUS, PREVINICIO, DIASSOLICITADOS, ADIANTADECTERC, ABONOPECUNIARIO, DIASABONOPEC, ");
			sql.appendSql("DTINIAQUI, SEQFER, OBSERVACAO, NUSOLICIT, ID) VALUES (:CODEMP, :CODFUNC, :DHSOLICIT, :STATUS, :PREVINICIO, :DIASSOLICITADOS, ");
			sql.appendSql(":ADIANTADECTERC, :ABONOPECUNIARIO, :DIASABONOPEC, :DTINIAQUI, :SEQFER, :OBSERVACAO, :NUSOLICIT, :ID)");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DHSOLICIT", TimeUtils.getNow());
			// Only rows that get a requisition receive an ID, taken as MAX(ID) + 1 over the whole
			// table; the others keep a NULL ID, which update and atualizaRequisicoes fill in
			// later.
			sql.setNamedParameter("ID", criaReq ? this.getMaxSequencia() : null);
			sql.setNamedParameter("STATUS", status);
			sql.setNamedParameter("PREVINICIO", prevInicio);
			sql.setNamedParameter("DIASSOLICITADOS", diasSolicitados);
			sql.setNamedParameter("ADIANTADECTERC", adianta13Sal);
			
			// ABONOPECUNIARIO só é S quando diasAbonoPec não é 0 nem null.
			if (diasAbonoPec != null) {
				sql.setNamedParameter("ABONOPECUNIARIO", diasAbonoPec.compareTo(BigDecimal.ZERO) == 0 ? "N" : "S");
			} else {
				sql.setNamedParameter("ABONOPECUNIARIO", "N");
			}
			
			sql.setNamedParameter("DIASABONOPEC", diasAbonoPec);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			sql.setNamedParameter("SEQFER", seqFer);
			sql.setNamedParameter("OBSERVACAO", obs);
			sql.setNamedParameter("NUSOLICIT", nuSolicit);
			inserido = sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		// Inserir requisição caso o parâmetro criaReq seja true
		if (criaReq) {
			// The new row's ID is read back by company, employee, request number and period, and
			// the requisition data is built around it.
			BigDecimal id = this.getIdSolFerias(codEmp, codFunc, nuSolicit, dtIniAqui);
			RequestHelper helper = new RequestHelper(this.jdbc);
			RequestHelper.RequestData data = new RequestHelper.RequestData(codEmp, codFunc, id, ProcessoManager.RequestType.Ferias);
			data.obs = obs;
			// The user passed to createRequest and sendNotification is the employee's own TSIUSU
			// user, not codUsuLogado.
			BigDecimal codUsu = this.getCodUsu(codEmp, codFunc);
			// Se o status for aprovado, o STATUSPRO deve receber 2.
			helper.createRequest(data, null, codUsu, true, "A".equals(status) ? 2 : 0, lancadoPortal);
			helper.sendNotification(data, codUsu);
		}
		return inserido;
	}

	/**
	 * Verifica se existe uma solicitação de férias já aprovada cuja
	 * a data de saída é posterior à nova solicitação a ser realizada.
	 */
	private void validaAprovacoesFer(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, Timestamp newDtSaida) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX (DTSAIDA)");
			sql.appendSql("  FROM TFPFER");
			sql.appendSql(" WHERE     APROVADO = 'S'");
			sql.appendSql("       AND CODEMP = :CODEMP");
			sql.appendSql("       AND CODFUNC = :CODFUNC");
			sql.appendSql("       AND DTINIAQUI = :DTINIAQUI");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			rs = sql.executeQuery();
			
			// No approved rows give a NULL maximum and pass; an approved exit equal to the new
			// date also passes, and only a strictly later one throws PES_E00887.
			if (rs.next() && rs.getTimestamp(1) != null) {
				if (rs.getTimestamp(1).after(newDtSaida)) {
					throw SKError.registry(TSLevel.ERROR, "PES_E00887", new Exception("A data de saída selecionada para esta requisição é anterior à data de outra requisição já aprovada, verifique os dados inseridos e tente novamente!!!"));
				}
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				rs.close();
				rs = null;
			} catch (Exception e) {
				rs = null;
			}
			NativeSql.releaseResources(sql);
			sql = null;
		}
	}

	// Retorna o ID da Solicitação de Férias
	public BigDecimal getIdSolFerias(BigDecimal codEmp, BigDecimal codFunc, BigDecimal nuSolicit, Timestamp dtIniAqui) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT ID FROM TFPSFE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND NUSOLICIT = :NUSOLICIT AND DTINIAQUI = :DTINIAQUI";
		BigDecimal id = null;

		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("NUSOLICIT", nuSolicit);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			rs = sql.executeQuery();
			
			if (rs.next()) {
				id = rs.getBigDecimal("ID");
			}
			
		} catch (Exception e) {
			// Errors are printed and not rethrown, so callers get null both for a missing row and
			// for a failed query; getIDSolicitacao runs the same query but rethrows.
			e.printStackTrace();
		}finally {
			
			try {
				
				if(rs != null) {
					rs.close();
					rs = null;
				}
				
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
		}
		
		return id;
	}

	// Buscar solicitação por partes das chaves primárias
	public SolicitacaoFerias buscarSolicitacaoPorPK(BigDecimal codEmp, BigDecimal codFunc, BigDecimal nuSolicit, Timestamp dtIniAqui) throws Exception {
		// Returns an empty SolicitacaoFerias rather than null when no row matches, so callers have
		// to check its fields.
		SolicitacaoFerias solicitacao = new SolicitacaoFerias();
		NativeSql sql = new NativeSql(this.jdbc);
		ResultSet rsPK = null;

		sql.appendSql("SELECT                   \t\t\t\t     ");
		sql.appendSql("  \t\tSFE.*, \t\t \t\t\t\t\t\t ");
		sql.appendSql("  \t\tFER.DTFINAQUI \t\t\t\t\t\t ");
		sql.appendSql("FROM  \t\t\t\t\t\t\t\t\t     ");
		sql.appendSql("  \t\tTFPSFE SFE                           ");
		// The sequence-1 TFPFER join supplies DTFINAQUI; requests whose period lacks that row are
		// not found.
		sql.appendSql("INNER JOIN TFPFER FER ON FER.CODEMP = SFE.CODEMP AND FER.CODFUNC = SFE.CODFUNC AND FER.DTINIAQUI = SFE.DTINIAQUI AND FER.SEQUENCIA = 1 ");
		sql.appendSql("WHERE\t\t\t\t\t\t\t\t\t     ");
		sql.appendSql("  \t\tSFE.CODEMP = :CODEMP\t\t\t\t ");
		sql.appendSql("  \t\tAND SFE.CODFUNC = :CODFUNC\t\t\t ");
		sql.appendSql("  \t\tAND SFE.NUSOLICIT = :NUSOLICIT\t\t ");
		sql.appendSql("\t\t\tAND SFE.DTINIAQUI = :DTINIAQUI       ");
		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("CODFUNC", codFunc);
		sql.setNamedParameter("NUSOLICIT", nuSolicit);
		sql.setNamedParameter("DTINIAQUI", dtIniAqui);
		rsPK = sql.executeQuery();
		if (rsPK.next()) {
			solicitacao.setCodEmp(rsPK.getBigDecimal("CODEMP"));
			solicitacao.setCodFunc(rsPK.getBigDecimal("CODFUNC"));
			solicitacao.setNuSolicit(rsPK.getBigDecimal("NUSOLICIT"));
			solicitacao.setDhSolicit(rsPK.getTimestamp("DHSOLICIT"));
			solicitacao.setStatus(rsPK.getString("STATUS"));
			solicitacao.setPrevInicio(rsPK.getTimestamp("PREVINICIO"));
			solicitacao.setDiasSolicitados(rsPK.getBigDecimal("DIASSOLICITADOS"));
			solicitacao.setAdiantaDecTerc(rsPK.getString("ADIANTADECTERC"));
			solicitacao.setDiasAbonoPec(rsPK.getBigDecimal("DIASABONOPEC"));
			solicitacao.setObservacao(rsPK.getString("OBSERVACAO"));
			solicitacao.setDtIniAqui(rsPK.getTimestamp("DTINIAQUI"));
			solicitacao.setDtFinAqui(rsPK.getTimestamp("DTFINAQUI"));
			solicitacao.setSeqFer(rsPK.getBigDecimal("SEQFER"));
			solicitacao.setId(rsPK.getBigDecimal("ID"));
		}
		NativeSql.releaseResources(sql);
		rsPK.close();
		return solicitacao;
	}

	// Buscar primeiro período aquisitivo aberto
	public Timestamp getPrimeiroPeriodoAquiNaoGozado(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		Timestamp primeiro = null;
		NativeSql sql = new NativeSql(this.jdbc);
		ResultSet rsPrimeiro = null;
		sql.appendSql("SELECT\t\t\t\t\t\t\t");
		sql.appendSql("\t\tMIN(DTINIAQUI) AS PRIMEIRO\t");
		sql.appendSql("FROM\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\tTFPFER\t\t\t\t\t\t");
		sql.appendSql("WHERE \t\t\t\t\t\t\t");
		sql.appendSql("\t\tCODEMP = :CODEMP\t\t\t");
		sql.appendSql("\t\tAND CODFUNC = :CODFUNC\t\t");
		sql.appendSql("\t\tAND DTSAIDA IS NULL\t\t\t");
		// Requires ATUALFERGOZ to be exactly 'N', so rows with NULL there are ignored, and it
		// returns null instead of throwing when nothing matches;
		// getInicioPrimeiroPeriodoAquiNaoGozado filters on PERQUITADO instead.
		sql.appendSql("\t\tAND ATUALFERGOZ = 'N'\t\t");
		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("CODFUNC", codFunc);
		rsPrimeiro = sql.executeQuery();
		if (rsPrimeiro.next()) {
			primeiro = rsPrimeiro.getTimestamp("PRIMEIRO");
		}
		NativeSql.releaseResources(sql);
		rsPrimeiro.close();
		return primeiro;
	}

	// Remove as solicitações de períodos aquisitivos anteriores ao primeiro período em aberto
	// quando o prazo de dois anos a partir do início do período já expirou.
	public void removerSolicitacoesPassadas(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = new NativeSql(this.jdbc);
		ResultSet rsBuscar = null;
		sql.appendSql("SELECT                   \t\t\t\t\t");
		sql.appendSql("  \t\t* \t\t \t\t\t\t\t\t\t");
		sql.appendSql("FROM  \t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tTFPSFE\t\t\t\t\t\t\t\t");
		sql.appendSql("WHERE\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tCODEMP = :CODEMP\t\t\t\t\t");
		sql.appendSql("  \t\tAND CODFUNC = :CODFUNC\t\t\t\t");
		sql.appendSql("\t\t\tAND DTINIAQUI < :DTINIAQUI\t\t\t");
		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("CODFUNC", codFunc);
		sql.setNamedParameter("DTINIAQUI", this.getPrimeiroPeriodoAquiNaoGozado(codEmp, codFunc));
		rsBuscar = sql.executeQuery();
		// The two-year limit is computed once from the first row fetched and then applied to every
		// row; the query has no ORDER BY, so that row is whichever the database returns first.
		// Example: a first period starting at D gives the limit D + 2 years, and rows are deleted
		// only once now is past it.
		if (rsBuscar.next()) {
			// O limite é de dois anos a partir do início do período aquisitivo do primeiro registro encontrado.
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(rsBuscar.getTimestamp("DTINIAQUI"));
			cal.add(Calendar.YEAR, 2);
			Timestamp limiteFerias = new Timestamp(cal.getTimeInMillis());
			do {
				if (limiteFerias.before(TimeUtils.getNow())) {
					SolicitacaoFerias solicitacao = new SolicitacaoFerias();
					solicitacao.setCodEmp(rsBuscar.getBigDecimal("CODEMP"));
					solicitacao.setCodFunc(rsBuscar.getBigDecimal("CODFUNC"));
					solicitacao.setNuSolicit(rsBuscar.getBigDecimal("NUSOLICIT"));
					solicitacao.setDtIniAqui(rsBuscar.getTimestamp("DTINIAQUI"));
					solicitacao.setId(rsBuscar.getBigDecimal("ID"));
					// Deletes the request through the SolicitacaoFerias DAO by its four-part key,
					// then removes the linked requisition with its timeline items, comments and
					// attachments.
					JapeWrapper solicitacaoDAO = JapeFactory.dao("SolicitacaoFerias");
					solicitacaoDAO.delete(new Object[] { solicitacao.getCodEmp(), solicitacao.getCodFunc(), solicitacao.getNuSolicit(), solicitacao.getDtIniAqui() });
					if(solicitacao.getId() != null) {
						// A failure while removing the requisition is printed and does not stop
						// the loop, so the request stays deleted even when its requisition
						// remains.
						try {
							BigDecimal reqID = this.getReqIDFerias(solicitacao.getId());
							if(reqID != null) {
								this.deletarRequisicao(reqID);
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}										
				}
			} while (rsBuscar.next());
		}
		NativeSql.releaseResources(sql);
		rsBuscar.close();
	}
	
	/**
	 * Retorna o ID da requisição de férias, passando o ID da solicitação de férias como origemID.
	 */
	private BigDecimal getReqIDFerias(BigDecimal id) throws Exception {
		// Matches TFPREQ rows with ORIGEMTIPO 'V', the same origin type updateReq and
		// cancelarTFPREQ filter on; the first match is returned, or null.
		String query = "SELECT ID FROM TFPREQ WHERE ORIGEMID = :ORIGEMID AND ORIGEMTIPO = 'V'"; 
		NativeSql sql = null;
		ResultSet rs = null;
		BigDecimal reqID = null;
		
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("ORIGEMID", id);
			rs = sql.executeQuery();
			
			if(rs.next()) {
				reqID = rs.getBigDecimal("ID");
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return reqID;
	}
	
	public void deletarRequisicao(BigDecimal id) throws Exception {
		// Order: timeline entries with their comments, then attachments, then the requisition row
		// itself.
		try {
			this.deleteTimelineItem(id);
			this.deleteReq(id);		
		} catch (Exception e) {
			throw e;
		}
	}
	
	private void deleteTimelineItem(BigDecimal id) throws Exception {
		if (id == null) {
			throw SKError.registry(TSLevel.ERROR, "PES_E00888", new IllegalArgumentException("ID não pode ser nulo ao deletar item da Timeline."));
		}
		// The match on PKS is by prefix ('ID:' followed by the id and the field separator),
		// restricted to type 'R'. Comments are deleted before their timeline items.
		String queryComment = "DELETE FROM TFPCOMMENT WHERE IDTIMELINE IN (SELECT ID FROM TFPDPT WHERE PKS LIKE 'ID:" + id.toString() + "|%' AND TIPO = 'R')";
		// Example: id 42 gives LIKE 'ID:42|%', which matches 'ID:42|...' but not 'ID:420|...',
		// since the separator ends the number.
		String query = "DELETE FROM TFPDPT WHERE PKS LIKE 'ID:" + id.toString() + "|%' AND TIPO = 'R'";
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(this.jdbc);
			// One NativeSql serves both statements and resetSqlBuf clears the text between them;
			// the comment DELETE must run first because its subquery reads the TFPDPT rows that
			// the second statement removes.
			sql.setReuseStatements(true);
			sql.appendSql(queryComment);
			sql.executeUpdate();
			sql.resetSqlBuf();
			sql.appendSql(query);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	private void deleteReq(BigDecimal id) throws Exception {
		// A null id is rejected with PES_E00889 before any SQL runs.
		if (id == null) {
			throw SKError.registry(TSLevel.ERROR, "PES_E00889", new IllegalArgumentException("ID não pode ser nulo ao deletar uma requisição."));
		}
		String queryAnx = "DELETE FROM TFPANX WHERE REQID = :ID";
		String query = "DELETE FROM TFPREQ WHERE ID = :ID";
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(this.jdbc);
			sql.setReuseStatements(true);
			sql.appendSql(queryAnx);
			sql.setNamedParameter("ID", id);
			sql.executeUpdate();
			// The ID parameter is bound once, before the buffer reset, and not bound again for the
			// TFPREQ statement.
			sql.resetSqlBuf();
			sql.appendSql(query);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	// Buscar todas solicitações por funcionário
	public ArrayList<SolicitacaoFerias> buscarSolicitacoesPorFuncionario(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		// Covers only the oldest unenjoyed period from getPrimeiroPeriodoAquiNaoGozado and leaves
		// out cancelled (C) rows; rejected (N) rows are included, so callers filter them. Results
		// come ordered by request number.
		NativeSql sql = new NativeSql(this.jdbc);
		ResultSet rsBuscar = null;
		ArrayList<SolicitacaoFerias> solicitacoes = new ArrayList<SolicitacaoFerias>();

		sql.appendSql("SELECT                   \t\t\t\t\t");
		sql.appendSql("  \t\tSFE.*, \t \t\t\t\t\t\t\t");
		sql.appendSql("  \t\tFER.DTFINAQUI\t\t\t\t\t\t");
		sql.appendSql("FROM  \t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tTFPSFE SFE\t\t\t\t\t\t\t");
		sql.appendSql("INNER JOIN TFPFER FER ON FER.CODEMP = SFE.CODEMP AND FER.CODFUNC = SFE.CODFUNC AND FER.DTINIAQUI = SFE.DTINIAQUI AND FER.SEQUENCIA = 1 ");
		sql.appendSql("WHERE\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("  \t\tSFE.CODEMP = :CODEMP\t\t\t\t");
		sql.appendSql("  \t\tAND SFE.CODFUNC = :CODFUNC\t\t\t");
		sql.appendSql("\t\t\tAND SFE.DTINIAQUI = :DTINIAQUI\t\t");
		sql.appendSql("\t\t\tAND SFE.STATUS <> 'C'\t\t\t\t");
		sql.appendSql("\t\t\tORDER BY SFE.DTINIAQUI, SFE.NUSOLICIT ASC\t");
		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("CODFUNC", codFunc);
		sql.setNamedParameter("DTINIAQUI", this.getPrimeiroPeriodoAquiNaoGozado(codEmp, codFunc));
		rsBuscar = sql.executeQuery();
		while (rsBuscar.next()) {
			SolicitacaoFerias solicitacao = new SolicitacaoFerias();
			solicitacao.setCodEmp(rsBuscar.getBigDecimal("CODEMP"));
			solicitacao.setCodFunc(rsBuscar.getBigDecimal("CODFUNC"));
			solicitacao.setNuSolicit(rsBuscar.getBigDecimal("NUSOLICIT"));
			solicitacao.setDhSolicit(rsBuscar.getTimestamp("DHSOLICIT"));
			solicitacao.setStatus(rsBuscar.getString("STATUS"));
			solicitacao.setPrevInicio(rsBuscar.getTimestamp("PREVINICIO"));
			solicitacao.setDiasSolicitados(rsBuscar.getBigDecimal("DIASSOLICITADOS"));
			solicitacao.setAdiantaDecTerc(rsBuscar.getString("ADIANTADECTERC"));
			// A NULL DIASABONOPEC becomes 0 so arithmetic on it does not meet null, while SEQFER
			// is copied as read and may stay null.
			solicitacao.setDiasAbonoPec(rsBuscar.getBigDecimal("DIASABONOPEC") != null ? rsBuscar.getBigDecimal("DIASABONOPEC"): BigDecimal.ZERO);
			solicitacao.setObservacao(rsBuscar.getString("OBSERVACAO"));
			solicitacao.setDtIniAqui(rsBuscar.getTimestamp("DTINIAQUI"));
			solicitacao.setDtFinAqui(rsBuscar.getTimestamp("DTFINAQUI"));
			solicitacao.setSeqFer(rsBuscar.getBigDecimal("SEQFER"));
			solicitacoes.add(solicitacao);
		}
		NativeSql.releaseResources(sql);
		rsBuscar.close();
		return solicitacoes;
	}

	/**
	 * Writes an edited request: at least 5 days (else CORE_E00855), observation reset to the
	 * creator text, status P, and the TFPSFE row updated with the approved-exit check. It then
	 * opens a requisition for the request's ID when none exists, or else only refreshes the
	 * existing requisition's observation.
	 */
	private void update(SolicitacaoFerias solicitacao) throws Exception {
		// Atualiza a solicitação e cria ou atualiza a requisição correspondente.
		if (solicitacao.getDiasSolicitados().intValue() >= 5) {
			solicitacao.setObservacao(this.getObsWithUsuName(solicitacao.getCodEmp(), solicitacao.getCodFunc(), solicitacao.isAdiantouFerias()));
			solicitacao.setStatus("P");
			// An ID is passed only for a row without one, taken as MAX(ID) + 1, so an existing ID
			// is never replaced.
			boolean atualizado = this.updateTFPSFE(solicitacao, solicitacao.getId() == null ? this.getMaxSequencia() : null, true);
			if(!atualizado) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00890", new SQLException("Erro ao atualizar solicitação de férias."));
			}
			BigDecimal codFunc = solicitacao.getCodFunc();
			BigDecimal codEmp = solicitacao.getCodEmp();
			RequestHelper helper = new RequestHelper(this.jdbc);
			BigDecimal id = this.getIdSolFerias(codEmp, codFunc, solicitacao.getNuSolicit(), solicitacao.getDtIniAqui());
			RequestHelper.RequestCriteria criteria = new RequestHelper.RequestCriteria();
			criteria.appendSql("ORIGEMID=:ID");
			criteria.setNamedParameter("ID", id);
			// Looks for an existing vacation requisition whose ORIGEMID equals this request's ID.
			if (!helper.haveRequest(ProcessoManager.RequestType.Ferias, codFunc, codEmp, criteria)) {
				RequestHelper.RequestData data = new RequestHelper.RequestData(codEmp, codFunc, id, ProcessoManager.RequestType.Ferias);
				data.obs = solicitacao.getObservacao();
				// The acting user is used when set; otherwise the employee's own TSIUSU user is
				// passed to createRequest and sendNotification.
				BigDecimal codUsu = codUsuLogado == null ? this.getCodUsu(codEmp, codFunc) : codUsuLogado;
				helper.createRequest(data, codUsu);
				helper.sendNotification(data, codUsu);
				solicitacao.setStatus("P");
			} else {
				helper.updateRequestObservation(ProcessoManager.RequestType.Ferias, id, solicitacao.getObservacao());
			}
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00855", new IllegalStateException("Não é permitido solicitar menos que 5 dias de férias."));
		}
	}

	// Método de update (sobrecarregado) para atualizar TFPSFE.
	private boolean updateTFPSFE(SolicitacaoFerias solicitacao, boolean validaFer) throws Exception {
		return this.updateTFPSFE(solicitacao, null, validaFer);
	}

	// Método de update (sobrecarregado) para atualizar TFPSFE; o ID só é atualizado quando informado.
	private boolean updateTFPSFE(SolicitacaoFerias solicitacao, BigDecimal ID, boolean validaFer) throws Exception {
		boolean atualizado = false;
		// Non-finished requests are checked against approved exits in the period unless the caller
		// turns validaFer off, as atualizaRequisicoes does.
		if (!"F".equals(solicitacao.getStatus()) && validaFer) {
			this.validaAprovacoesFer(this.jdbc, solicitacao.getCodEmp(), solicitacao.getCodFunc(), solicitacao.getDtIniAqui(), solicitacao.getPrevInicio());
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("UPDATE TFPSFE SET STATUS = :STATUS, ");
		buffer.append("PREVINICIO = :PREVINICIO, DIASSOLICITADOS = :DIASSOLICITADOS, ADIANTADECTERC = :ADIANTADECTERC, ABONOPECUNIARIO = :ABONOPECUNIARIO, ");
		if(ID != null) {
			buffer.append("ID = :ID,");
		}
		buffer.append("DIASABONOPEC = :DIASABONOPEC, OBSERVACAO = :OBSERVACAO, SEQFER = :SEQFER, DHSOLICIT = :DHSOLICIT WHERE CODEMP = :CODEMP ");
		buffer.append("AND CODFUNC = :CODFUNC AND NUSOLICIT = :NUSOLICIT AND DTINIAQUI = :DTINIAQUI");
		NativeSql sql = null;
		Timestamp dhSolicit = null;
		Timestamp prevInicioPadrao = null;
		try {
			// A missing request time becomes now and an existing one is kept; callers that want
			// the row to sort as new set it beforehand, as atualizarSeqFer does.
			if (solicitacao.getDhSolicit() == null) {
				dhSolicit = TimeUtils.getNow();
			} else {
				dhSolicit = solicitacao.getDhSolicit();
			}
			// Default start for finished (F) requests: period end minus the requested days, plus
			// one year. Example: 20 days give DTFINAQUI minus 20 days plus one year, so a 20-day
			// break starting then ends around DTFINAQUI plus one year.
			prevInicioPadrao = TimeUtils.dataAddYear(TimeUtils.dataAddDay(solicitacao.getDtFinAqui(), - solicitacao.getDiasSolicitados().intValue()), 1);
			sql = new NativeSql(this.jdbc);
			sql.appendSql(buffer.toString());
			sql.setNamedParameter("STATUS", solicitacao.getStatus());
			sql.setNamedParameter("DHSOLICIT", dhSolicit);
			sql.setNamedParameter("PREVINICIO", "F".equals(solicitacao.getStatus()) ? prevInicioPadrao : solicitacao.getPrevInicio());
			sql.setNamedParameter("DIASSOLICITADOS", solicitacao.getDiasSolicitados());
			sql.setNamedParameter("ADIANTADECTERC", solicitacao.getAdiantaDecTerc());
			
			// ABONOPECUNIARIO só é S quando diasAbonoPec não é 0 nem null.
			if (solicitacao.getDiasAbonoPec() != null) {
				sql.setNamedParameter("ABONOPECUNIARIO", solicitacao.getDiasAbonoPec().compareTo(BigDecimal.ZERO) == 0 ? "N" : "S");
			} else {
				sql.setNamedParameter("ABONOPECUNIARIO", "N");
			}
			
			sql.setNamedParameter("DIASABONOPEC", solicitacao.getDiasAbonoPec());
			sql.setNamedParameter("OBSERVACAO", solicitacao.getObservacao());
			sql.setNamedParameter("SEQFER", solicitacao.getSeqFer());
			sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
			sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
			sql.setNamedParameter("NUSOLICIT", solicitacao.getNuSolicit());
			sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
			sql.setNamedParameter("ID", ID);
			atualizado = sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return atualizado;
	}

	// Método principal para atualizar solicitação de férias - recebe o número de dias solicitados anteriormente como parâmetro.
	public SolicitacaoFerias atualizarSolicitacao(SolicitacaoFerias solicitacao, BigDecimal diasSolicitadosAnteriormente, BigDecimal diasVendidosAnteriormente) throws Exception {
		// Null previously-sold days count as 0; previously requested days must be given.
		diasVendidosAnteriormente = diasVendidosAnteriormente == null ? BigDecimal.ZERO : diasVendidosAnteriormente;
		BigDecimal diasVendidos = solicitacao.getDiasAbonoPec() == null ? BigDecimal.ZERO : solicitacao.getDiasAbonoPec();
		int saldoAnterior = this.getSaldoDiasDisponivel(solicitacao);
		// The current balance already subtracts this request's stored values, so they are added
		// back before the new ones are taken out. Example: balance 10, previously 10 requested and
		// 0 sold, now 15 requested gives 10 + 10 − 15 = 5, allowed; 18 requested gives 2 and
		// PES_E00301; 21 gives −1 and CORE_E00856.
		int saldoPosterior = saldoAnterior + diasSolicitadosAnteriormente.intValue() + diasVendidosAnteriormente.intValue() - solicitacao.getDiasSolicitados().intValue() - diasVendidos.intValue();
		if ((saldoPosterior != 0) && saldoPosterior < 5) {
			// Saldo negativo: foram solicitados ou vendidos mais dias do que o disponível.
			if (saldoPosterior < 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00856", new IllegalStateException("Saldo de férias insuficiente."));
			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E00301", new IllegalStateException("#Não foi possível# realizar a solicitação de férias pois saldo restante #não pode ser menor que 5 dias#!"));
			}
		}
		ArrayList<SolicitacaoFerias> solicitacoes = this.buscarSolicitacoesPorFuncionario(solicitacao.getCodEmp(), solicitacao.getCodFunc());
		int maxDiasSolicitados = 0;
		int pendencias = 0;
		
		// Loop para buscar o número de pendências
		for (SolicitacaoFerias sol : solicitacoes) {
			if (!sol.getStatus().equals("N")) {
				pendencias++;
				// Every non-rejected request is counted, this one included, but the largest day
				// count is taken only from the others.
				if(!sol.getNuSolicit().equals(solicitacao.getNuSolicit())) {
					maxDiasSolicitados = sol.getDiasSolicitados().intValue() > maxDiasSolicitados ? sol.getDiasSolicitados().intValue() : maxDiasSolicitados;
				}
			}
		}
		solicitacao.setDhSolicit(TimeUtils.getNow());
		// Validando o número de dias solicitados (e máximo de parcelas).
		switch (pendencias) {
		// Zero means the request itself is not among the active ones of the oldest open period.
		case 0:
			throw SKError.registry(TSLevel.ERROR, "PES_E00302", new IllegalStateException("Erro ao atualizar."));
		// A single active request is this one, so nothing beyond the balance check above applies.
		case 1:
			this.update(solicitacao);
			break;
		// Two active requests need one installment of at least 14 days: another request, this one,
		// or what remains. Example: another of 10, this one 10 and 10 remaining fails with
		// PES_E00301; this one 14 with 6 remaining passes.
		case 2:
			// Alguma parcela deve ter pelo menos 14 dias.
			if (maxDiasSolicitados >= 14) {
				if ((saldoPosterior == 0) || saldoPosterior >= 5) {
					this.update(solicitacao);
				} else {
					throw SKError.registry(TSLevel.ERROR, "PES_E00301", new IllegalStateException("#Não foi possível# realizar a solicitação de férias pois saldo restante #não pode ser menor que 5 dias#!"));
				}
			} else if (solicitacao.getDiasSolicitados().intValue() >= 14) {
				if ((saldoPosterior == 0) || saldoPosterior >= 5) {
					this.update(solicitacao);
				} else {
					throw SKError.registry(TSLevel.ERROR, "PES_E00301", new IllegalStateException("#Não foi possível# realizar a solicitação de férias pois saldo restante #não pode ser menor que 5 dias#!"));
				}
			} else if (saldoPosterior >= 14) {
				this.update(solicitacao);
			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E00301", new IllegalStateException("#Não foi possível# realizar a solicitação de férias pois o período em questão deve ter pelo menos *14 dias solicitados*."));
			}
			break;
		case 3:
			// Na última parcela todo o saldo restante deve ser solicitado.
			if (saldoPosterior == 0) {
				this.update(solicitacao);
			} else {
				// The message quotes the previous requested plus sold days; for example 6
				// requested and 2 sold before give 8.
				int diasParaSolicitar = diasVendidosAnteriormente.intValue() + diasSolicitadosAnteriormente.intValue();
				throw SKError.registry(TSLevel.ERROR, "PES_E00303", new IllegalStateException("Só é possível solicitar " + diasParaSolicitar + " dias."));
			}
			break;

		// Four or more active requests go past the three-installment limit.
		default:
			throw SKError.registry(TSLevel.ERROR, "PES_E00304", new IllegalStateException("Erro: existem mais solicitações que o permitido. Contate o suporte."));
		}
		return solicitacao;
	}

	// Valida se um período pode ser cadastrado, a partir das PKs da solicitação, da data de início e do número de dias solicitados.
	public boolean validarPeriodoSolicitado(BigDecimal codEmp, BigDecimal codFunc, BigDecimal nuSolicit, Timestamp prevInicio, BigDecimal diasSolicitados) throws Exception {
		// An empty list means no active request in the oldest open period, and the date is
		// accepted without checks.
		ArrayList<SolicitacaoFerias> solicitacoes = this.buscarSolicitacoesPorFuncionario(codEmp, codFunc);
		if (solicitacoes.size() > 0) {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(solicitacoes.get(0).getDtIniAqui());
			cal.add(Calendar.YEAR, 1);
			cal.add(Calendar.DAY_OF_MONTH, -1);
			// Window start is the first request's period start plus one year minus one day; the
			// new start must fall strictly after it.
			Timestamp comeco = new Timestamp(cal.getTimeInMillis());
			cal.add(Calendar.YEAR, 1);
			// Window end is one year after that; the new end, start plus requested days, may equal
			// it but not pass it.
			Timestamp limite = new Timestamp(cal.getTimeInMillis());
			cal.setTime(prevInicio);
			cal.add(Calendar.DAY_OF_MONTH, diasSolicitados.intValue());
			Timestamp prevFim = new Timestamp(cal.getTimeInMillis());
			// Now plus two days through TimeUtils.add; the start must be strictly later, so a
			// start exactly two days from now fails with the three-day message.
			Timestamp inicio3Dias = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), 2, Calendar.DAY_OF_MONTH));
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			// When any of the three window conditions fails, the else branch below always throws
			// one of three errors, so false is returned only for overlaps.
			if ((!prevFim.after(limite) && prevInicio.after(inicio3Dias)) && (prevInicio.after(comeco))) {
				for (SolicitacaoFerias sol : solicitacoes) {
					// Compares only with other non-rejected requests; cancelled ones are already
					// absent from the list.
					if (!nuSolicit.equals(sol.getNuSolicit()) && !sol.getStatus().equals("N")) {
						GregorianCalendar calendar = new GregorianCalendar();
						calendar.setTime(sol.getPrevInicio());
						calendar.add(Calendar.DAY_OF_MONTH, sol.getDiasSolicitados().intValue());
						Timestamp solDataFim = new Timestamp(calendar.getTimeInMillis());
						// Shared boundaries count as conflicts: equal starts, equal ends, or one
						// request starting on the other's computed end (start plus days) all
						// return false.
						if (!prevInicio.equals(sol.getPrevInicio())
								&& !prevFim.equals(solDataFim)
								&& !prevInicio.equals(solDataFim)
								&& !prevFim.equals(sol.getPrevInicio())) {
							// Example: another request starting S for 10 days ends at S + 10; a
							// new one starting S + 5 lies inside it, and one starting S − 3 for 5
							// days ends inside it, both false. The third test catches a new period
							// covering the other entirely.
							if (prevFim.before(solDataFim) && prevFim.after(sol.getPrevInicio())) {
								return false;
							}

							if (prevInicio.before(solDataFim) && prevInicio.after(sol.getPrevInicio())) {
								return false;
							}

							if (prevInicio.before(sol.getPrevInicio()) && prevFim.after(solDataFim)) {
								return false;
							}
						} else {
							return false;
						}
					}
				}
			} else {
				if (prevFim.after(limite)) {
					throw SKError.registry(TSLevel.ERROR, "PES_E00891", new DataFinalExcedePeriodoException("Data final da solicitação #excede# o limite para o período: " + sdf.format(limite)));
				} else if (!prevInicio.after(inicio3Dias)) {
					throw SKError.registry(TSLevel.ERROR, "PES_E00892", new InicioFeriasDiasException("Você está solicitando o início das férias com *menos de três dias* de antecedência."));
				} else if (!(prevInicio.after(comeco))) {
					throw SKError.registry(TSLevel.ERROR, "PES_E00077", new IllegalStateException("Data de início deve ser após o dia " + sdf.format(comeco)));
				}
			}
		}
		return true;
	}

	// Retorna o número de solicitações de férias ativas no período em aberto.
	public int getPendencias(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = new NativeSql(this.jdbc);
		ResultSet rsPendencia = null;
		int pendencias = 0;
		sql.appendSql("SELECT\t\t\t\t\t\t\t");
		sql.appendSql("\t\tCOUNT(1) AS PENDENCIAS\t\t");
		sql.appendSql("FROM\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\tTFPSFE\t\t\t\t\t\t");
		sql.appendSql("WHERE \t\t\t\t\t\t\t");
		sql.appendSql("\t\tCODEMP = :CODEMP\t\t\t");
		sql.appendSql("\t\tAND CODFUNC = :CODFUNC\t\t");
		sql.appendSql("\t\tAND DTINIAQUI = :DTINIAQUI\t");
		// The oldest unenjoyed period is used whatever request is being created; rejected,
		// cancelled and NULL-status rows are not counted.
		sql.appendSql("\t\tAND STATUS <> 'N'\t\t\t");
		sql.appendSql("\t\tAND STATUS <> 'C'\t\t\t");
		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("CODFUNC", codFunc);
		sql.setNamedParameter("DTINIAQUI", this.getPrimeiroPeriodoAquiNaoGozado(codEmp, codFunc));
		rsPendencia = sql.executeQuery();
		if (rsPendencia.next()) {
			pendencias = rsPendencia.getInt("PENDENCIAS");
		}
		NativeSql.releaseResources(sql);
		rsPendencia.close();
		return pendencias;
	}

	// Retorna os dias solicitados mais os vendidos da primeira solicitação ativa do período
	public int getMaxDiasSolicitados(SolicitacaoFerias solicitacao) throws Exception {
		int max = 0;
		NativeSql sql = new NativeSql(this.jdbc);
		ResultSet rsMaxDias = null;
		String query = "SELECT DIASSOLICITADOS, DIASABONOPEC FROM TFPSFE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI AND STATUS <> 'N' AND STATUS <> 'C'";
		sql.appendSql(query);
		sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
		sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
		sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
		rsMaxDias = sql.executeQuery();
		// Only the first row fetched is read, with no ORDER BY; criarSolicitacao calls this when
		// getPendencias counts one active request. Example: 20 requested and 5 sold give 25, a
		// NULL DIASABONOPEC counting as 0.
		if (rsMaxDias.next()) {
			BigDecimal diasSolicitados = rsMaxDias.getBigDecimal("DIASSOLICITADOS");
			BigDecimal diasVendidos = rsMaxDias.getBigDecimal("DIASABONOPEC");
			
			if(diasVendidos == null) {
				diasVendidos = BigDecimal.ZERO;
			}
			max = diasSolicitados.add(diasVendidos).intValue();
		}
		NativeSql.releaseResources(sql);
		rsMaxDias.close();
		return max;
	}

	// Inserir um novo registro na TFPSFE
	private SolicitacaoFerias salvarSolicitacao(SolicitacaoFerias solicitacao, boolean lancadoPortal) throws Exception {
		// Needs at least 5 requested days (CORE_E00860) that fit in the balance (CORE_E00861); the
		// new row gets the next number, status P, SEQFER 0, a requisition and the approved-exit
		// check.
		int saldo = this.getSaldoDiasDisponivel(solicitacao);
		if (solicitacao.getDiasSolicitados().intValue() >= 5) {
			if (solicitacao.getDiasSolicitados().intValue() <= saldo) {
				BigDecimal max = this.getMaxNuSolicit(solicitacao.getCodEmp(), solicitacao.getCodFunc(), solicitacao.getDtIniAqui());
				max = max.add(BigDecimal.ONE);
				BigDecimal codEmp = solicitacao.getCodEmp();
				BigDecimal codFunc = solicitacao.getCodFunc();
				BigDecimal nuSolicit = max;
				Timestamp dtIniAqui = solicitacao.getDtIniAqui();
				String status = "P";
				Timestamp prevInicio = solicitacao.getPrevInicio();
				BigDecimal diasSolicitados = solicitacao.getDiasSolicitados();
				String adianta13Sal = solicitacao.getAdiantaDecTerc();
				BigDecimal diasAbonoPec = solicitacao.getDiasAbonoPec();
				String obs = this.getObsWithUsuName(solicitacao.getCodEmp(), solicitacao.getCodFunc(), solicitacao.isAdiantouFerias());
				BigDecimal seqFer = BigDecimal.ZERO;
				boolean criaReq = true;
				this.inserirTFPSFE(codEmp, codFunc, status, prevInicio, diasSolicitados, adianta13Sal, diasAbonoPec, dtIniAqui, seqFer, obs, nuSolicit, criaReq, lancadoPortal, true);
			} else {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00861", new IllegalStateException("Saldo insuficiente no período atual."));
			}
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00860", new IllegalStateException("Não é possível solicitar menos que 5 dias de férias."));
		}
		return solicitacao;
	}

	// Método principal para salvar nova solicitação de férias.
	public SolicitacaoFerias criarSolicitacao(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, Timestamp prevInicio, BigDecimal diasSolicitados, String adiantaDecTerc, BigDecimal diasAbonoPec, boolean lancadoPortal, boolean adiantouFerias) throws Exception {
		// Numbered one above the highest request in the given period; salvarSolicitacao repeats
		// the same calculation before inserting.
		BigDecimal max = this.getMaxNuSolicit(codEmp, codFunc, dtIniAqui);
		max = max.add(BigDecimal.ONE);
		SolicitacaoFerias solicitacao = new SolicitacaoFerias(codEmp, codFunc, max, prevInicio, diasSolicitados, adiantaDecTerc, diasAbonoPec, dtIniAqui, adiantouFerias);
		String obs = this.getObsWithUsuName(codEmp, codFunc, adiantouFerias);
		solicitacao.setObservacao(obs);
		this.apuraFaltasPeriodo(solicitacao);
		int saldoAnterior = 0;
		// The active requests in the oldest open period decide which installment rules apply;
		// three or more reach the default branch and fail with PES_E00310.
		int	pendencias = this.getPendencias(codEmp, codFunc);
		switch (pendencias) {
		case 0:
			// First installment: only salvarSolicitacao's minimum-days and balance checks apply.
			solicitacao = this.salvarSolicitacao(solicitacao, lancadoPortal);
			break;
		case 1:
			// Verifica se as condições de férias foram atendidas.
			saldoAnterior = this.getSaldoDiasDisponivel(solicitacao);
			int maxDiasSolicitados = this.getMaxDiasSolicitados(solicitacao);
			// The balance already excludes the existing request, so with 30 days, 10 held and a
			// new 14 requested and 0 sold this is 20 − 14 = 6.
			int saldoAposSolicitacao = saldoAnterior - diasSolicitados.intValue() - diasAbonoPec.intValue();
			if (maxDiasSolicitados >= 14) {
				// Já existe parcela de 14 dias; o saldo restante deve ser 0 ou pelo menos 5.
				if (saldoAposSolicitacao != 0 && saldoAposSolicitacao < 5) {
					throw SKError.registry(TSLevel.ERROR, "PES_E00308", new IllegalStateException("#Não foi possível# realizar a solicitação de férias pois saldo restante #não pode ser menor que 5 dias#!"));
				} else {
					solicitacao = this.salvarSolicitacao(solicitacao, lancadoPortal);
				}
			} else if (saldoAposSolicitacao >= 14 || (diasSolicitados.intValue() + diasAbonoPec.intValue() >= 14 && (saldoAposSolicitacao == 0 || saldoAposSolicitacao >= 5))) {
				solicitacao = this.salvarSolicitacao(solicitacao, lancadoPortal);
			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E00308", new IllegalStateException("Período solicitado não obece a regra de férias parceladas."));
			}
			break;
		case 2:
			// Nesse caso ele deve solicitar todo o saldo restante.
			// Caso contrário deve retornar uma mensagem de erro.
			saldoAnterior = this.getSaldoDiasDisponivel(solicitacao);
			// The third installment must take exactly what is left, requested plus sold; with 8
			// left, 6 requested and 2 sold pass, while 5 and 2 get the message asking for 8 days.
			if ((diasSolicitados.intValue() + diasAbonoPec.intValue()) == saldoAnterior) {
				solicitacao = this.salvarSolicitacao(solicitacao, lancadoPortal);
			} else {
				if (saldoAnterior > 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E00859", new IllegalStateException("Devem ser solicitados *" + saldoAnterior + " dias*."));
				} else {
					throw SKError.registry(TSLevel.ERROR, "PES_E00309", new IllegalStateException("#Saldo insuficiente# para novo agendamento."));
				}
			}
			break;
		default:
			throw SKError.registry(TSLevel.ERROR, "PES_E00310", new IllegalStateException("#Não é possível# parcelar as férias mais de *3 vezes*."));
		}
		return solicitacao;
	}

	public int getSaldoDiasAbonoPec(SolicitacaoFerias solicitacao) throws Exception {
		NativeSql sql = new NativeSql(this.jdbc);
		ResultSet rs = null;
		
		ContextoFolha ctxF = new ContextoFolha();
		ctxF.makeCurrent();
		
		MediasCalculator mc = new MediasCalculator("F", new Timestamp(System.currentTimeMillis()));
		mc.initialize(solicitacao.getCodEmp(), solicitacao.getCodFunc());
		int countMeses = 0;
		
		// Conta os meses de direito nos 12 meses a partir do início do período aquisitivo.
		for(int i = 0; i < 12; i++) {
			Timestamp ref = new Timestamp(TimeUtils.add(solicitacao.getDtIniAqui().getTime(), i, Calendar.MONTH));
			if(mc.ehMesDireito(ref, false)) {
				countMeses++;
			}
		}
		
		int saldoFerias = 0;
		this.apuraFaltasPeriodo(solicitacao);
		
		saldoFerias = 30 - solicitacao.getDescontoPorFalta();
		
		int saldoAbonoPec = (int) Math.round(countMeses * 2.5 / 3.0);
		return 10;
	}

	// Retorna o número de dias que foram vendidos por um funcionário
	public int getDiasVendidos(SolicitacaoFerias solicitacao) throws Exception {
		int diasVendidos = 0;
		NativeSql sql = null;
		ResultSet rs = null;
		// Sums DIASABONOPEC over active (not rejected, not cancelled) requests in the period; the
		// CASE makes an empty sum 0.
		String query = "SELECT (CASE WHEN SUM(DIASABONOPEC) IS NULL THEN 0 ELSE SUM(DIASABONOPEC) END) AS DIASVENDIDOS FROM TFPSFE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI AND STATUS <> 'N' AND STATUS <> 'C'";

		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
			sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
			sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
			rs = sql.executeQuery();
			
			if (rs.next()) {			
				diasVendidos = rs.getBigDecimal("DIASVENDIDOS").intValue();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				
				if (rs != null) {
					rs.close();
					rs = null;
				}
				
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return diasVendidos;
	}

	// Retorna o saldo do período descontando faltas e os dias solicitados e abonados na TFPFER
	public int getSaldoTFPFER(SolicitacaoFerias solicitacao) throws Exception {
		int saldo = 30;
		NativeSql sql = new NativeSql(this.jdbc);
		ResultSet rsFER = null;
		// Subtraindo as faltas.
		this.apuraFaltasPeriodo(solicitacao);
		saldo -= solicitacao.getDescontoPorFalta();
		
		sql.appendSql("SELECT (CASE\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\t\tWHEN SUM(QTDDIASSOLFERIAS) IS NULL THEN 0\t");
		sql.appendSql("\t\t\tELSE SUM(QTDDIASSOLFERIAS)\t\t\t\t\t");
		sql.appendSql("\t\tEND) AS DIASSOLICITADOS,\t\t\t\t\t\t");
		// Subtraindo os dias vendidos.
		sql.appendSql("\t\t (CASE\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\t\tWHEN SUM(ABONOPEC) IS NULL THEN 0\t\t\t");
		sql.appendSql("\t\t\tELSE SUM(ABONOPEC)\t\t\t\t\t\t\t");
		sql.appendSql("\t\tEND) AS DIASABONADOS\t\t\t\t\t\t\t");
		sql.appendSql("FROM \t\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\tTFPFER\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("WHERE\t\t\t\t\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\tCODEMP = :CODEMP\t\t\t\t\t\t\t\t");
		sql.appendSql("\t\tAND CODFUNC = :CODFUNC\t\t\t\t\t\t\t");
		sql.appendSql("\t\tAND DTINIAQUI = :DTINIAQUI\t\t\t\t\t\t");
		// Only taken rows (exit date set) count, and APROVADO <> 'N' also drops rows whose
		// APROVADO is NULL. Example: 30 minus a discount of 0, 20 requested and 10 sold leave 0.
		sql.appendSql("\t\tAND DTSAIDA IS NOT NULL\t\t\t\t\t\t\t");
		sql.appendSql("\t\tAND APROVADO <> 'N'\t\t\t\t\t\t\t\t");
		sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
		sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
		sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
		rsFER = sql.executeQuery();
		if (rsFER.next()) {
			saldo -= rsFER.getInt("DIASSOLICITADOS");
			saldo -= rsFER.getInt("DIASABONADOS");
		}
		NativeSql.releaseResources(sql);
		rsFER.close();
		return saldo;
	}

	// Rejeitar a solicitação na tabela TFPSFE
	public boolean rejeitarSolicitacao(SolicitacaoFerias solicitacao) throws Exception {
		// The request is marked N and unlinked (SEQFER 0) before writing; the sequence it held is
		// remembered and handed to another request afterwards.
		solicitacao.setStatus("N");
		BigDecimal seqFer = solicitacao.getSeqFer();
		solicitacao.setSeqFer(BigDecimal.ZERO);
		boolean rejeitado = this.aprovarOuRejeitarTFPSFE(solicitacao);
		if(!rejeitado) {
			throw SKError.registry(TSLevel.ERROR, "PES_E00893", new Exception("Erro ao rejeitar solicitação de férias."));
		}
		// Caso a sequência da solicitação não seja igual a 0 então é preciso preencher esta sequência em uma das solicitações.
		if(!seqFer.equals(BigDecimal.ZERO)) {
			this.atualizarSeqFer(solicitacao.getCodEmp(), solicitacao.getCodFunc(), solicitacao.getDtIniAqui(), seqFer);
		}
		
		return rejeitado;
	}

	/**
	 * Blocks approval while the employee has another pending (P) request starting earlier, in any
	 * period; the strict comparison leaves the request itself out. Example: pending requests
	 * starting S and S + 30; approving the S + 30 one throws PES_E00894 until the one at S is no
	 * longer pending.
	 */
	private void validaAprovacao(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp prevInicio) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT COUNT(1) FROM TFPSFE WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND PREVINICIO < :PREVINICIO AND STATUS = 'P'");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("PREVINICIO", prevInicio);
			rs = sql.executeQuery();
			
			if (rs.next() && rs.getInt(1) > 0) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00894", new Exception("ATENÇÃO! Este funcionário possui outra solicitação de férias. Aprove por favor a solicitação com data de inicio mais próxima à referencia ou anteriores à mesma."));
			}			
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				rs.close();
				rs = null;
			} catch (Exception e) {
				rs = null;
			}
			NativeSql.releaseResources(sql);
			sql = null;
		}
	}
	
	// Se a solicitação for aprovada o STATUS deve ser 'A' e o nome do usuário que aprovou deve ser inserido no campo OBSERVACAO.
	public void aprovarSolicitacao(SolicitacaoFerias solicitacao) throws Exception {
		try {
			// No TFPFER exit in the period may fall on or after the requested start (PES_E00896);
			// the pending-order check follows.
			if(!this.validaDatas(solicitacao)) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00896", new IllegalStateException("Não foi possível aprovar esta solicitação: Já existem férias calculadas de data posterior à esta solicitação."));
			}
			BigDecimal codEmp = solicitacao.getCodEmp();
			BigDecimal codFunc = solicitacao.getCodFunc();	
			Timestamp dtIniAqui = solicitacao.getDtIniAqui();
			Timestamp prevInicio = solicitacao.getPrevInicio();
			
			this.validaAprovacao(this.jdbc, codEmp, codFunc, prevInicio);
			solicitacao.setStatus("A");
			// Rows of the period in the order FeriasModel returns them; the loop places the
			// request among them by predicted date.
			List<FeriasModel> listaFerias = FeriasModel.getTodasFeriasFuncPorPeriodo(codEmp, codFunc, dtIniAqui, this.jdbc);
			int numeroLinhas = listaFerias.size();
			int ordemSolicitacao = 0;
			boolean anterior = false;
			
			for(int i = 0; i < numeroLinhas; i++) {
				FeriasModel ferias = listaFerias.get(i);
				String aprovado = ferias.getAprovado(); 
				BigDecimal seqFer = solicitacao.getSeqFer();
				BigDecimal sequencia = ferias.getSequencia();
				Timestamp dtPrevista = ferias.getDtPrevista();
				// Approved rows, and every row after one that was pushed forward, are compared by
				// predicted date; a NULL DTPREVISTA counts as earlier than the request, and an
				// equal date fails with PES_E00895.
				if("S".equals(aprovado) || anterior) {
					// Posiciona a nova solicitação em relação às já aprovadas pela data prevista.
					int comparacao = dtPrevista == null ? 1 : prevInicio.compareTo(dtPrevista);
					if(comparacao < 0) {
						// A solicitação deve vir antes desta linha, que é deslocada uma posição para frente.
						BigDecimal oldSeq = ferias.getSequencia();
						BigDecimal novaSeq = oldSeq.add(BigDecimal.ONE);
						listaFerias.get(i).setSequencia(novaSeq);
						anterior = true;
					} else if (comparacao > 0){
						ordemSolicitacao ++;
					} else{
						throw SKError.registry(TSLevel.ERROR, "PES_E00895", new IllegalStateException("Não foi possível aprovar esta solicitação pois já existe um período de férias aprovado com a mesma previsão de início."));
					}
				} else {
					// Unapproved rows receive the request: when its SEQFER already names this row
					// it is written straight in; otherwise the requests holding this row's
					// sequence are first moved to the request's old SEQFER, a swap, and then the
					// row is written.
					if(seqFer.equals(sequencia)) {
						FeriasModel.updateTFPFERComSolicitacao(solicitacao, ferias, this.jdbc);
						solicitacao.setSeqFer(sequencia);
						this.aprovarOuRejeitarTFPSFE(solicitacao);
					} else {
						// A solicitação passa a ocupar a sequência desta linha; as solicitações com essa sequência recebem a anterior.
						BigDecimal novaSeqFer = seqFer;
						BigDecimal velhaSeqFer = sequencia;
						this.trocarSeqFer(codEmp, codFunc, dtIniAqui, novaSeqFer, velhaSeqFer);
						solicitacao.setSeqFer(velhaSeqFer);

						FeriasModel.updateTFPFERComSolicitacao(solicitacao, ferias, this.jdbc);
						solicitacao.setSeqFer(sequencia);
						this.aprovarOuRejeitarTFPSFE(solicitacao);
					}
				}
			}
					
			// When every row stays ahead, including an empty period where both counts are 0, the
			// request is appended as a new last TFPFER row with SEQFER equal to the row count plus
			// one, for example 3 after two rows.
			if (numeroLinhas == ordemSolicitacao) {
				FeriasModel.inserirNovaLinhaNoFim(solicitacao, this.jdbc);
				 
				// Colocando ordem da solicitação.
				solicitacao.setSeqFer(BigDecimal.valueOf(numeroLinhas + 1));
				this.aprovarOuRejeitarTFPSFE(solicitacao);
			} else {
				// Otherwise its sequence is the count ahead plus one; with at most two rows the
				// last row is copied with its sequence raised by one and inserted, so a period
				// with one row gains a second.
				solicitacao.setSeqFer(BigDecimal.valueOf(ordemSolicitacao + 1));
				FeriasModel ferSol = new FeriasModel(solicitacao);
				
				// Setando o número de dias de férias para ser gozado para o mesmo valor que será solicitado
				ferSol.setNumDiasFer(ferSol.getQtdDiasSolFerias());
				BigDecimal abono = ferSol.getAbonoPec();
				abono = abono == null ? BigDecimal.ZERO : abono;
				if (numeroLinhas <= 2) {
					// Insere uma linha a mais baseada na última sequência.
					FeriasModel auxModel = listaFerias.get(numeroLinhas - 1);
					auxModel.setSequencia(auxModel.getSequencia().add(BigDecimal.ONE));
					FeriasModel.insertTFPFER(auxModel, this.jdbc);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Retorna false se já existir férias com data de saída igual ou posterior
	 * à previsão de início da solicitação.
	 */
	private boolean validaDatas(SolicitacaoFerias solicitacao) throws Exception {
		String query = "SELECT DTSAIDA FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI AND DTSAIDA IS NOT NULL";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
			sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
			sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
			rs = sql.executeQuery();
			
			while (rs.next()) {
				Timestamp dtSaida = rs.getTimestamp("DTSAIDA");
				// Any exit date on or after the requested start returns false; no rows return
				// true.
				if (!"".equals(dtSaida.toString().trim()) && dtSaida.compareTo(solicitacao.getPrevInicio()) >= 0) {
					return false;
				}
				dtSaida = null;
			}
			
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	private void trocarSeqFer(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, BigDecimal novaSeqFer, BigDecimal velhaSeqFer) throws Exception {
		// Moves every non-cancelled request of the period from the old SEQFER to the new one; with
		// new 3 and old 2, requests at 2 end up at 3.
		String query = "UPDATE TFPSFE SET SEQFER = :NOVASEQ WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI AND SEQFER = :VELHASEQ AND STATUS <> 'C'";
		NativeSql sql = null;
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NOVASEQ", novaSeqFer);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			sql.setNamedParameter("VELHASEQ", velhaSeqFer);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	// Após liberar a SEQFER de uma solicitação, aloca essa SEQFER em outra solicitação.
	public void atualizarSeqFer(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, BigDecimal seqFer) throws Exception {
		SolicitacaoFerias solParaAlterar = null;
		
		try {
			// Candidates come from buscarSolicitacoesPorFuncionario, so only the oldest open
			// period and non-cancelled requests; among those with SEQFER 0 the earliest start
			// wins, and the first found keeps a tie.
			List<SolicitacaoFerias> solicitacoes = this.buscarSolicitacoesPorFuncionario(codEmp, codFunc);
			
			// Iterar sobre as solicitações, a que possuir a menor PREVINICIO deve receber o parâmetro.
			for(SolicitacaoFerias solicitacao : solicitacoes) {
				if(solicitacao.getSeqFer().equals(BigDecimal.ZERO)) {
					
					if(solParaAlterar != null) {
						if(solParaAlterar.getPrevInicio().after(solicitacao.getPrevInicio())) {
							solParaAlterar = solicitacao;
						}
					} else {
						solParaAlterar = solicitacao;
					}
				}
			}
			
			if(solParaAlterar != null) {
				solParaAlterar.setSeqFer(seqFer);
				// Deve setar o momento atual pois ela deve aparecer no topo da lista de solicitações.
				solParaAlterar.setDhSolicit(TimeUtils.getNow());
				// Written with validaFer true, so a non-finished request can still be refused by
				// the approved-exit check; with no candidate the sequence stays unassigned.
				this.updateTFPSFE(solParaAlterar, true);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private boolean aprovarOuRejeitarTFPSFE(SolicitacaoFerias solicitacao) throws Exception {
		boolean aprovado = false;
		NativeSql sql = null;
		String query = "UPDATE TFPSFE SET STATUS = :STATUS, OBSERVACAO = :OBSERVACAO, SEQFER = :SEQFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND NUSOLICIT = :NUSOLICIT AND DTINIAQUI = :DTINIAQUI";
				
		try {
			// The current authenticated user's name goes into the observation, replacing what was
			// there; a user with no TSIUSU row fails with PES_E00898 before anything is written.
			String nomeUsu = this.getNomeUsuario(AuthenticationInfo.getCurrent().getUserID());
			StringBuilder obs = new StringBuilder();

			// Only A and N are accepted; any other status raises PES_E00897.
			if (solicitacao.getStatus().equals("A")) {
				obs.append("Solicitação aprovada pelo usuário " + nomeUsu + ". :)");
			} else if (solicitacao.getStatus().equals("N")) {
				obs.append("Solicitação não autorizada pelo usuário " + nomeUsu + ".");
			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E00897", new IllegalStateException("Erro ao atualizar status da solicitação."));
			}

			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("OBSERVACAO", obs.toString());
			sql.setNamedParameter("STATUS", solicitacao.getStatus());
			sql.setNamedParameter("SEQFER", solicitacao.getSeqFer());
			sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
			sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
			sql.setNamedParameter("NUSOLICIT", solicitacao.getNuSolicit());
			sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
			aprovado = sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return aprovado;
	}

	/**
	 * Unlike getUsuName, a missing user is an error rather than null.
	 */
	private String getNomeUsuario(BigDecimal codUsu) throws Exception {
		StringBuilder nome = new StringBuilder();
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = :CODUSU";
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODUSU", codUsu);
			rs = sql.executeQuery();
			if (rs.next()) {
				nome.append(rs.getString("NOMEUSU"));
			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E00898", new SQLException("Erro ao buscar usuário logado para aprovar solicitação."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return nome.toString();
	}

	/**
	 * TSIUSU user linked to the employee; null when none, the first row when several.
	 */
	private BigDecimal getCodUsu(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT CODUSU FROM TSIUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		BigDecimal codUsu = null;
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			if (rs.next()) {
				codUsu = rs.getBigDecimal("CODUSU");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return codUsu;
	}
	private String getUsuName(BigDecimal codUsu) throws Exception {
		String usuName = null;
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT USU.NOMEUSU FROM TSIUSU USU WHERE USU.CODUSU = :CODUSU");
			sql.setNamedParameter("CODUSU", codUsu);
			res = sql.executeQuery();
			if (res.next()) {
				usuName = res.getString("NOMEUSU");
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return usuName;
	}

	/**
	 * With a name found the text reads 'Solicitação criada pelo usuário' followed by the name;
	 * with none the fixed default stays. adiantouFerias appends a note that the date precedes the
	 * entitlement period.
	 */
	private String getObsWithUsuName(BigDecimal codEmp, BigDecimal codFunc, boolean adiantouFerias) throws Exception {
		String nomeUsu = "";
		String obs = "Solicitação criada pelo USUÁRIO";
		if (this.codUsuLogado != null) {
			nomeUsu = this.getUsuName(this.codUsuLogado);
		} else {
			nomeUsu = this.getUsuName(this.getCodUsu(codEmp, codFunc));
		}
		
		if (nomeUsu != null) {
			obs = "Solicitação criada pelo usuário " + nomeUsu + ".";
		}
		
		if (adiantouFerias) {
			obs += " (Data solicitada é anterior ao início do período de direito)";
		}
		
		return obs;
	}

	// Retorna o próximo ID disponível da tabela TFPSFE.
	public BigDecimal getMaxSequencia() throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(this.jdbc);
			// MAX(ID) over the whole TFPSFE table, not per employee, plus one; an empty table
			// gives 0 + 1 = 1. The aggregate always returns a row, so the final return is only a
			// fallback.
			sql.appendSql("SELECT (CASE ");
			sql.appendSql("\t\t\tWHEN MAX(ID) IS NULL THEN 0\t");
			sql.appendSql("\t\t\tELSE MAX(ID)");
			sql.appendSql("\t\tEND) AS MAXIMO FROM TFPSFE");
			res = sql.executeQuery();

			if (res.next()) {
				return res.getBigDecimal("MAXIMO").add(BigDecimal.ONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return BigDecimal.ONE;
	}

	/**
	 * Synchronizes the oldest open period's TFPFER rows with its requests. Each row's status comes
	 * from the exit date (taken rows are A with their NUMDIASFER), then APROVADO: NULL gives F, S
	 * gives A, N gives N, anything else P. Absences are recounted for every row; matching and
	 * inserting happen only when the period already has requests.
	 */
	private void atualizaRequisicoes(BigDecimal codEmp, BigDecimal codFunc, boolean lancadoPortal) throws Exception {
		String query = "SELECT SEQUENCIA, NUMDIASFER, DTPREVISTA, DTSAIDA, DTINIAQUI, DTFINAQUI, ABONOPEC, NUMDIASFER, ADIANTA13SAL, DTALTER, " +
					   "QTDDIASSOLFERIAS, APROVADO FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			Timestamp dtIniAqui = this.getPrimeiroPeriodoAquiNaoGozado(codEmp, codFunc);
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			ArrayList<SolicitacaoFerias> solicitacoes = this.buscarSolicitacoesPorFuncionario(codEmp, codFunc);
			rs = sql.executeQuery();

			while (rs.next()) {
				boolean existeRegistro = false;
				BigDecimal sequencia = rs.getBigDecimal("SEQUENCIA");
				Timestamp dtPrevista = rs.getTimestamp("DTPREVISTA");
				String dtPrevistaStr = rs.getString("DTPREVISTA");
				Timestamp dtSaida = rs.getTimestamp("DTSAIDA");
				BigDecimal abonoPec = rs.getBigDecimal("ABONOPEC");
				BigDecimal numDiasFer = rs.getBigDecimal("NUMDIASFER");
				String adianta13Sal = rs.getString("ADIANTA13SAL");
				// Quantidade de dias solicitados.
				BigDecimal qtdDiasSolFerias = rs.getBigDecimal("QTDDIASSOLFERIAS");
				String aprovado = rs.getString("APROVADO");
				String status = "P";
				BigDecimal diasSolicitados = null;
				String obs = "Solicitação modificada pelo líder ou pelo RH";

				if (dtSaida != null) {
					status = "A";
					diasSolicitados = numDiasFer;
				} else if (aprovado == null) {
					status = "F";
				} else if (aprovado.equals("S")) {
					status = "A";
				} else if (aprovado.equals("N")) {
					status = "N";
				}

				// Recounted first so the cap for finished requests uses the current absences.
				int faltas = this.atualizaFaltas(codEmp, codFunc, rs.getTimestamp("DTINIAQUI"), rs.getTimestamp("DTFINAQUI"), sequencia.intValue());
				
				Timestamp dtAlter = rs.getTimestamp("DTALTER");
				if(solicitacoes.size() > 0) {
					existeRegistro = false;
					for(SolicitacaoFerias sol : solicitacoes) {
						if(sol.getSeqFer().equals(sequencia)) {
							existeRegistro = true;
							// Linked requests in any status other than F are left untouched; F and
							// NULL go on, but only F is capped by absences. Example: 8 absences
							// allow 24, so NUMDIASFER 30 is compared as 24.
							if(!"F".equals(sol.getStatus()) && sol.getStatus() != null) {
								continue;
							}
							
							// Caso a solicitação venha com status F (Finalizado), o número de dias fica limitado aos dias de férias permitidos conforme as faltas
							if ("F".equals(sol.getStatus())) {
								BigDecimal diasFerComFaltas = this.diasFerComFaltas(faltas);
								if (numDiasFer.compareTo(diasFerComFaltas) > 0) {
									numDiasFer = diasFerComFaltas;
								}
							}
							
							// Only a change in days triggers the refresh; the row's values
							// overwrite prediction, sold days and 13th-salary advance, and the
							// days come from the exit case, then QTDDIASSOLFERIAS, then the capped
							// NUMDIASFER.
							if(sol.getDiasSolicitados().compareTo(numDiasFer) != 0) {
								sol.setDhSolicit(dtAlter);
								if(dtPrevista != null && !dtPrevistaStr.equals("")) {
									sol.setPrevInicio(dtPrevista);
								}

								sol.setDiasAbonoPec(abonoPec);
								sol.setAdiantaDecTerc(adianta13Sal);
								if(diasSolicitados == null) {
									if(qtdDiasSolFerias != null) {
										sol.setDiasSolicitados(qtdDiasSolFerias);
									} else {
										sol.setDiasSolicitados(numDiasFer);
									}
								} else {
									sol.setDiasSolicitados(diasSolicitados);
								}
								sol.setStatus(status);
								sol.setObservacao(obs);
								boolean hasID = sol.getId() != null ? true : false;
								
								// An approved request that already has an ID also gets its
								// requisition set to status 2 through updateReq.
								if(status.equals("A") && hasID) {
									this.updateReq(sol);
								}
								
								// The check uses the status just assigned, so finished rows never
								// receive an ID or requisition here, while any other row without
								// an ID gets MAX(ID) + 1 and a new requisition.
								if(hasID || "F".equals(sol.getStatus())) {
									this.updateTFPSFE(sol, false);
								} else {
									BigDecimal ID = this.getMaxSequencia();
									this.updateTFPSFE(sol, ID, false);
									RequestHelper helper = new RequestHelper(this.jdbc);
									RequestHelper.RequestData data = new RequestHelper.RequestData(codEmp, codFunc, ID, ProcessoManager.RequestType.Ferias);
									data.obs = obs;
									BigDecimal codUsu = this.getCodUsu(codEmp, codFunc);
									helper.createRequest(data, null, codUsu, true, "A".equals(status) ? 2 : 0, lancadoPortal);
								}
								
								break;
							}
						}
					}
					// No request holds this sequence: the balance is read through the first
					// request in the list, and a new request is inserted only when it covers the
					// days.
					if(!existeRegistro) {
						int saldo = this.getSaldoDiasDisponivel(solicitacoes.get(0));
						if (diasSolicitados == null) {
							// Sem dias definidos pela data de saída, usa a quantidade solicitada ou, na falta dela, os dias de férias.
							if(qtdDiasSolFerias == null) {
								diasSolicitados = numDiasFer;
							} else {
								diasSolicitados = qtdDiasSolFerias;
							}
						}
						if(saldo >= diasSolicitados.intValue()) {
							BigDecimal nuSolicit = this.getMaxNuSolicit(codEmp, codFunc, dtIniAqui);
							nuSolicit = nuSolicit.add(BigDecimal.ONE);
							Timestamp dtFimAqui = rs.getTimestamp("DTFINAQUI");
							int diasSubtraidos = diasSolicitados.intValue() * (-1);
							// The predicted start is period end minus the days plus one year, the
							// same default updateTFPSFE uses for finished requests; a requisition
							// is created only for approved rows.
							dtPrevista = TimeUtils.dataAddYear(TimeUtils.dataAddDay(dtFimAqui, diasSubtraidos), 1);
							this.inserirTFPSFE(codEmp, codFunc, status, dtPrevista, diasSolicitados, adianta13Sal, abonoPec, dtIniAqui, sequencia, obs, nuSolicit, ("A".equals(status)), lancadoPortal, false);										
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public int getDiasFerGozadosPer(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		int diasFerGozados = 0;
		
		try {
			sql = new NativeSql(this.jdbc);
			// Only exit-dated rows count; nullvalue is a macro that MacroTranslator rewrites for
			// the connection's dialect before the parameters are bound.
			sql.appendSql("SELECT nullvalue((SUM(NUMDIASFER) + SUM(ABONOPEC)), 0) AS DIASFERGOZADO FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI AND DTSAIDA IS NOT NULL");
			MacroTranslator.translate(this.jdbc.getDialect(), sql.getSqlBuf());
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			res = sql.executeQuery();

			if (res.next()) {
				diasFerGozados = res.getInt("DIASFERGOZADO");
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return diasFerGozados;
	}

	/**
	 * Allowed vacation days by absence count: up to 5 give 30, 6 to 14 give 24, 15 to 23 give 18,
	 * 24 to 32 give 12, more than 32 give 0. Example: 15 absences allow 18.
	 */
	public BigDecimal diasFerComFaltas(int faltasInt) {
		if (faltasInt <= 5) {
			return BigDecimal.valueOf(30);
		} else if (faltasInt >= 6 && faltasInt <= 14) {
			return BigDecimal.valueOf(24);
		} else if (faltasInt >= 15 && faltasInt <= 23) {
			return BigDecimal.valueOf(18);
		} else if (faltasInt >= 24 && faltasInt <= 32) {
			return BigDecimal.valueOf(12);
		} else if (faltasInt > 32) {
			return BigDecimal.valueOf(0);
		}

		return null;
	}

	/**
	 * Sets the vacation requisition whose ORIGEMID is the request's ID to status 2 with priority
	 * -1 and a fixed observation, stamping DHALTER with the request's DHSOLICIT; a request without
	 * ID is skipped, and a false update raises PES_E00899.
	 */
	public void updateReq(SolicitacaoFerias solicitacao) throws Exception {
		String query = "UPDATE TFPREQ SET STATUS = 2, PRIORIDADE = -1, OBSERVACAO = :OBSERVACAO, DHALTER = :DHALTER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ORIGEMID = :ORIGEMID AND ORIGEMTIPO = 'V'";
		NativeSql sql = null;
		String obs = "Solicitação modificada pelo líder ou pelo RH";
			
		try {
			BigDecimal id = this.getIDSolicitacao(solicitacao);
			
			if(id == null) {
				return;
			}
			
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("OBSERVACAO", obs);
			sql.setNamedParameter("DHALTER", solicitacao.getDhSolicit());
			sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
			sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
			sql.setNamedParameter("ORIGEMID", id);
			boolean atualizado = sql.executeUpdate();
			
			if(!atualizado) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00899", new SQLException("Erro ao atualizar requisição."));
			}
				
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
	}

	/**
	 * Same lookup as getIdSolFerias, but query errors propagate instead of becoming null.
	 */
	public BigDecimal getIDSolicitacao(SolicitacaoFerias solicitacao) throws Exception {
		String query = "SELECT ID FROM TFPSFE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND NUSOLICIT = :NUSOLICIT AND DTINIAQUI = :DTINIAQUI";
		NativeSql sql = null;
		ResultSet rs = null;
		BigDecimal id = null;
		
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
			sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
			sql.setNamedParameter("NUSOLICIT", solicitacao.getNuSolicit());
			sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
			rs = sql.executeQuery();
			
			if(rs.next()) {
				id = rs.getBigDecimal("ID");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}

			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return id;
	}

	public boolean cancelarSolicitacaoFerias(SolicitacaoFerias solicitacao, String mensagem) throws Exception {
		boolean cancelado = false;
		// The row becomes C with SEQFER 0, then the requisition is cancelled; the returned flag is
		// the requisition result when the row was updated, otherwise false.
		String query = "UPDATE TFPSFE SET STATUS = 'C', SEQFER = 0 WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND NUSOLICIT = :NUSOLICIT AND DTINIAQUI = :DTINIAQUI";
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
			sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
			sql.setNamedParameter("NUSOLICIT", solicitacao.getNuSolicit());
			sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
			cancelado = sql.executeUpdate();
			
			if(cancelado) {
				cancelado = this.cancelarTFPREQ(solicitacao.getId(), solicitacao.getCodEmp(), solicitacao.getCodFunc(), mensagem);
			}
			
			// The object still carries the old SEQFER, so a freed non-zero sequence is handed to
			// the earliest unlinked request even though the row now holds 0.
			if(!solicitacao.getSeqFer().equals(BigDecimal.ZERO)) {
				this.atualizarSeqFer(solicitacao.getCodEmp(), solicitacao.getCodFunc(), solicitacao.getDtIniAqui(), solicitacao.getSeqFer());	
			}
						
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return cancelado;
	}
	
	public void cancelarSolicitacaoFeriasAprovada(SolicitacaoFerias solicitacao, String mensagem) throws Exception {
		boolean cancelado = false;
		String query = "UPDATE TFPSFE SET STATUS = 'C', SEQFER = 0 WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND NUSOLICIT = :NUSOLICIT AND DTINIAQUI = :DTINIAQUI";
		// An approved request in the same period with a higher SEQFER blocks cancellation with
		// PES_E00900; with approved sequences 1 and 2, sequence 2 must be cancelled before 1.
		String validacaoQuery = "SELECT 1 FROM TFPSFE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI AND STATUS = 'A' AND SEQFER > :SEQFER";
		NativeSql sql = null;
		NativeSql validacaoSql = null;
		ResultSet res = null;
		
		try {			
			validacaoSql = new NativeSql(this.jdbc);
			validacaoSql.appendSql(validacaoQuery);
			validacaoSql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
			validacaoSql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
			validacaoSql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
			validacaoSql.setNamedParameter("SEQFER", solicitacao.getSeqFer());
			res = validacaoSql.executeQuery();
			
			if (res.next()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00900", new Exception("#Não foi possível# cancelar a requisição. Existem *uma ou mais* requisicções de férias aprovadas com data de saída posterior que *devem ser canceladas primeiro*."));
			}
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
			sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
			sql.setNamedParameter("NUSOLICIT", solicitacao.getNuSolicit());
			sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
			cancelado = sql.executeUpdate();
			
			// After the row is cancelled, the requisition is cancelled (its result ignored), the
			// TFPFER rows are reshaped, and then the days of the next unapproved row are folded
			// into the freed sequence.
			if(cancelado) {
				this.cancelarTFPREQ(solicitacao.getId(), solicitacao.getCodEmp(), solicitacao.getCodFunc(), mensagem);			
				this.cancelarTFPFER(solicitacao);
				// Reaproveita na sequência cancelada os dias da próxima linha não aprovada da TFPFER.
				operaCancelamentoFer(this.jdbc, solicitacao.getCodEmp(), solicitacao.getCodFunc(), solicitacao.getSeqFer(), solicitacao.getDtIniAqui());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if(validacaoSql != null) {
				NativeSql.releaseResources(validacaoSql);
				validacaoSql = null;
			}
			
			if(res != null) {
				res.close();
				res = null;
			}
		}
	}
	
	/**
	 * Valida cancelamento de requisições cadastradas como resultado do RH.
	 * @param codEmp Código da empresa
	 * @param codFunc Código do funcionário
	 * @param dtIniAqui Data de início do período aquisitivo
	 * @param nuSolicit Número da solicitação de férias correspondente
	 * @throws Exception Mensagem de erro
	 */
	public void validaCancelamentoFER(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, BigDecimal nuSolicit) throws Exception {
		// Counts approved, exit-dated TFPFER rows of the period at the highest SEQFER stored for
		// that request number; the subquery filters company, employee and NUSOLICIT but not the
		// period. One or more rows raise PES_E00901.
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT COUNT (1)");
			sql.appendSql("  FROM TFPFER");
			sql.appendSql(" WHERE     CODEMP = :CODEMP");
			sql.appendSql("       AND CODFUNC = :CODFUNC");
			sql.appendSql("       AND DTINIAQUI = :DTINIAQUI");
			sql.appendSql("       AND DTSAIDA IS NOT NULL");
			sql.appendSql("       AND APROVADO = 'S'");
			sql.appendSql("\t\t  AND SEQUENCIA = (SELECT MAX(SEQFER) FROM TFPSFE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND NUSOLICIT = :NUSOLICIT)");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			sql.setNamedParameter("NUSOLICIT", nuSolicit);
			rs = sql.executeQuery();
			
			if (rs.next() && rs.getInt(1) > 0) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00901", new Exception("Não é possível cancelar férias com saída já realizada."));
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				rs.close();
				rs = null;
			} catch (Exception e) {
				rs = null;
			}
			NativeSql.releaseResources(sql);
			sql = null;
		}
	}
	
	/**
	 * Havendo solicitações canceladas no período, soma à sequência cancelada os dias (férias e abono)
	 * da primeira linha posterior não aprovada da TFPFER e apaga as linhas posteriores.
	 */
	private void operaCancelamentoFer(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
            BigDecimal sequenciaSolicit, Timestamp dtIniAqui) throws Exception {
		NativeSql sqlValidaSfe = null;
		ResultSet rsValidaSfe = null;
		NativeSql sqlValidaFer = null;
		ResultSet rsValidaFer = null;
		BigDecimal oldAbonoPec = null;
		BigDecimal oldNumDiasFer = null;
		BigDecimal somaOldDias = new BigDecimal(0);
		NativeSql sqlSomaFer = null;
		NativeSql sqlLimpaFer = null;
		
		try {
			sqlValidaSfe = new NativeSql(jdbc);
			sqlValidaFer = new NativeSql(jdbc);
			sqlSomaFer = new NativeSql(jdbc);
			sqlLimpaFer = new NativeSql(jdbc);
			
			// Proceeds only when the period has at least one cancelled request; when called from
			// cancelarSolicitacaoFeriasAprovada the request just cancelled already counts.
			sqlValidaSfe.appendSql("SELECT COUNT (1)");
			sqlValidaSfe.appendSql("  FROM TFPSFE");
			sqlValidaSfe.appendSql(" WHERE     CODEMP = :CODEMP");
			sqlValidaSfe.appendSql("       AND CODFUNC = :CODFUNC");
			sqlValidaSfe.appendSql("       AND DTINIAQUI = :DTINIAQUI");
			sqlValidaSfe.appendSql("       AND STATUS = 'C'");
			sqlValidaSfe.setNamedParameter("CODEMP", codEmp);
			sqlValidaSfe.setNamedParameter("CODFUNC", codFunc);
			sqlValidaSfe.setNamedParameter("DTINIAQUI", dtIniAqui);
			sqlValidaSfe.setNamedParameter("SEQFER", sequenciaSolicit);
			rsValidaSfe = sqlValidaSfe.executeQuery();
			
			if (rsValidaSfe.next() && rsValidaSfe.getInt(1) > 0) {
				sqlValidaFer.appendSql("SELECT ABONOPEC, NUMDIASFER");
				sqlValidaFer.appendSql("  FROM TFPFER");
				sqlValidaFer.appendSql(" WHERE     CODEMP = :CODEMP");
				sqlValidaFer.appendSql("       AND CODFUNC = :CODFUNC");
				sqlValidaFer.appendSql("       AND DTINIAQUI = :DTINIAQUI");
				sqlValidaFer.appendSql("       AND SEQUENCIA > :SEQUENCIA");
				// Later rows that are not approved, NULL APROVADO included; only the first row
				// fetched is used. This runs after cancelarTFPFER has handled the later sequences,
				// so it sees the rows as that step left them.
				sqlValidaFer.appendSql("       AND (APROVADO <> 'S' OR APROVADO IS NULL)");
				sqlValidaFer.setNamedParameter("CODEMP", codEmp);
				sqlValidaFer.setNamedParameter("CODFUNC", codFunc);
				sqlValidaFer.setNamedParameter("DTINIAQUI", dtIniAqui);
				sqlValidaFer.setNamedParameter("SEQUENCIA", sequenciaSolicit);
				rsValidaFer = sqlValidaFer.executeQuery();
				
				if (rsValidaFer.next()) {
					oldAbonoPec = rsValidaFer.getBigDecimal("ABONOPEC");
					oldNumDiasFer = rsValidaFer.getBigDecimal("NUMDIASFER");
					
					sqlSomaFer.appendSql("UPDATE TFPFER");
					// Example: the next row has ABONOPEC 5 and NUMDIASFER 10, so 15 is added; the
					// freed row with NUMDIASFER 10 and no abono becomes 10 + 0 + 15 = 25.
					sqlSomaFer.appendSql("   SET NUMDIASFER = NUMDIASFER + CASE WHEN ABONOPEC IS NOT NULL THEN ABONOPEC ELSE 0 END + :DIASADICIONAIS");
					sqlSomaFer.appendSql(" WHERE     CODEMP = :CODEMP");
					sqlSomaFer.appendSql("       AND CODFUNC = :CODFUNC");
					sqlSomaFer.appendSql("       AND DTINIAQUI = :DTINIAQUI");
					sqlSomaFer.appendSql("       AND SEQUENCIA = :SEQUENCIA");
					
					if(oldAbonoPec != null) {
						somaOldDias = somaOldDias.add(oldAbonoPec);
					}					
					if(oldNumDiasFer != null) {
						somaOldDias = somaOldDias.add(oldNumDiasFer);
					}
					
					sqlSomaFer.setNamedParameter("DIASADICIONAIS", somaOldDias);
					sqlSomaFer.setNamedParameter("CODEMP", codEmp);
					sqlSomaFer.setNamedParameter("CODFUNC", codFunc);
					sqlSomaFer.setNamedParameter("DTINIAQUI", dtIniAqui);
					sqlSomaFer.setNamedParameter("SEQUENCIA", sequenciaSolicit);
					sqlSomaFer.executeUpdate();
					
					// Every row after the freed sequence is then deleted, approved or not.
					sqlLimpaFer.appendSql("DELETE FROM TFPFER");
					sqlLimpaFer.appendSql("      WHERE     CODEMP = :CODEMP");
					sqlLimpaFer.appendSql("            AND CODFUNC = :CODFUNC");
					sqlLimpaFer.appendSql("            AND DTINIAQUI = :DTINIAQUI");
					sqlLimpaFer.appendSql("            AND SEQUENCIA > :SEQUENCIA");
					sqlLimpaFer.setNamedParameter("CODEMP", codEmp);
					sqlLimpaFer.setNamedParameter("CODFUNC", codFunc);
					sqlLimpaFer.setNamedParameter("DTINIAQUI", dtIniAqui);
					sqlLimpaFer.setNamedParameter("SEQUENCIA", sequenciaSolicit);
					sqlLimpaFer.executeUpdate();
				}
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sqlValidaSfe);
			sqlValidaSfe = null;
			NativeSql.releaseResources(sqlValidaFer);
			sqlValidaFer = null;
			NativeSql.releaseResources(sqlSomaFer);
			sqlSomaFer = null;
			NativeSql.releaseResources(sqlLimpaFer);
			sqlLimpaFer = null;
			
			try {
				rsValidaSfe.close();
				rsValidaSfe = null;
			} catch (Exception e) {
				rsValidaSfe = null;
			}
			try {
				rsValidaFer.close();
				rsValidaFer = null;
			} catch (Exception e) {
				rsValidaFer = null;
			}
		}
	}
	
	private void cancelarTFPFER(SolicitacaoFerias solicitacao) throws Exception {
		try {
			BigDecimal codEmp = solicitacao.getCodEmp();
            BigDecimal codFunc = solicitacao.getCodFunc();
            Timestamp dtIniAqui = solicitacao.getDtIniAqui();
            BigDecimal seqCancelada = solicitacao.getSeqFer();
            
            // Only an approved request with a real sequence can be undone here: zero raises
            // PES_E00902 and any status other than A raises PES_E00903.
            if(seqCancelada.equals(BigDecimal.ZERO)) {
            	throw SKError.registry(TSLevel.ERROR, "PES_E00902", new IllegalStateException("Erro ao cancelar registro da solicitação na tabela de Férias. Sequência não pode ser zero."));
            }
            
            if(!"A".equals(solicitacao.getStatus())) {
            	throw SKError.registry(TSLevel.ERROR, "PES_E00903", new IllegalStateException("Erro ao cancelar registro da solicitação na tabela de Férias. A solicitação não está aprovada."));
            }
            
            ArrayList<FeriasModel> listaFerias = FeriasModel.getTodasFeriasFuncPorPeriodo(codEmp, codFunc, dtIniAqui, this.jdbc);
            int numeroLinhas = listaFerias.size();
            BigDecimal saldoExtra = BigDecimal.ZERO;
            
            // Contador para apurar o número de linhas aprovadas
            int numeroLinhasAprovadas = 0;
            
            // Atualizar férias do período respeitando order de sequência
            for(FeriasModel ferias : listaFerias) {
            	if("S".equals(ferias.getAprovado())) {
            		numeroLinhasAprovadas++;
            	}
            	
                BigDecimal sequenciaAtual = ferias.getSequencia();
                
                // A linha cancelada libera seus dias solicitados mais o abono.
                if (sequenciaAtual.equals(seqCancelada)) {
                	BigDecimal diasSolicitados = ferias.getQtdDiasSolFerias();
                	// A NULL QTDDIASSOLFERIAS falls back to NUMDIASFER. Example: 10 requested plus
                	// 5 sold free 15 days.
                	diasSolicitados = diasSolicitados != null ? diasSolicitados : ferias.getNumDiasFer();
                    BigDecimal abono = ferias.getAbonoPec();
                    abono = abono != null ? abono : BigDecimal.ZERO;
                    saldoExtra = diasSolicitados.add(abono);
                    continue;
                }
                
                // Linhas não aprovadas recebem os dias liberados.
                if(!"S".equals(ferias.getAprovado())) {
                	BigDecimal novoNumDiasFer = ferias.getNumDiasFer();
                	// Rows before the cancelled one add 0, because the extra is set only when the
                	// cancelled row is reached; a later unapproved row with 5 days becomes 20 in
                	// the example above.
                	novoNumDiasFer = novoNumDiasFer.add(saldoExtra);
                	ferias.setNumDiasFer(novoNumDiasFer);
                }
                
                // Rows after the cancelled sequence are lowered by one, written with updateTFPFER
                // under the lowered number, and their linked requests are moved to it with
                // trocarSeqFer.
                if(sequenciaAtual.compareTo(seqCancelada) > 0){
                	BigDecimal novaSequencia = sequenciaAtual.subtract(BigDecimal.ONE);
                	ferias.setSequencia(novaSequencia);
                	this.updateTFPFER(ferias);
                	this.trocarSeqFer(codEmp, codFunc, dtIniAqui, novaSequencia, sequenciaAtual);
                }
            }
            
            // Apagar a linha correspondente à última sequência caso existam mais de três linhas aprovadas.
            if(numeroLinhasAprovadas > 3) {
            	// With more than three approved rows the row numbered as the row count is deleted;
            	// otherwise the cancelled sequence is rewritten with FeriasModel defaults for the
            	// request's days plus sold days, e.g. 10 + 5 = 15, a NULL abono adding nothing.
            	FeriasModel.delete(codEmp, codFunc, dtIniAqui, BigDecimal.valueOf(numeroLinhas), this.jdbc);
            } else {
            	BigDecimal numDiasFer = solicitacao.getDiasSolicitados();
            	BigDecimal abono = solicitacao.getDiasAbonoPec();
            	
            	// Caso o abono seja null usar somente o número de dias de férias.
            	if(abono != null) {
            		numDiasFer = numDiasFer.add(abono);
            	}
            	
            	Timestamp dtFinAqui = listaFerias.get(0).getDtFinAqui();
            	
            	// Limpa dtPrevista, qtdDiasSolFerias e aprovado da linha da sequência cancelada.
            	FeriasModel newFer = FeriasModel.getFeriasWithDefaultValues(codEmp, codFunc, dtIniAqui, numDiasFer, seqCancelada, dtFinAqui);
            	newFer.setAprovado(null);
            	newFer.setDtPrevista(null);
            	newFer.setQtdDiasSolFerias(null);
            	this.updateTFPFER(newFer);
            }
            
            
		} catch (Exception e) {
			
			e.printStackTrace();
			throw e;
		}
	}
	
	private boolean cancelarTFPREQ(BigDecimal id, BigDecimal codEmp, BigDecimal codFunc, String mensagem) throws Exception {
		boolean cancelado = false;
		// Vacation requisitions of the request (ORIGEMTIPO 'V') go to status -2 with priority -1.
		String query = "UPDATE TFPREQ SET STATUS = -2, PRIORIDADE = -1, OBSERVACAO = :OBS, DHALTER = :DHALTER, CODUSU = :CODUSU WHERE ORIGEMID = :ID AND ORIGEMTIPO = 'V' AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;
		
		try { 
			JsonObject usuario = this.getInfoUsu(codEmp, codFunc);
			BigDecimal codUsu = JsonUtils.getBigDecimal(usuario, "codUsu");
			// Without a message the text names the employee's own TSIUSU user, and that user's
			// code is stored as CODUSU either way; when the lookup finds nothing the JSON is
			// empty.
			if(mensagem == null || "".equals(mensagem)) {
				StringBuilder obs = new StringBuilder("Solicitação cancelada por ");
				String nomeUsu = JsonUtils.getString(usuario, "nomeUsu");
				if(nomeUsu != null) {
					obs.append(nomeUsu);
				}
				mensagem = obs.toString();
			}
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("ID", id);
			sql.setNamedParameter("OBS", mensagem);
			sql.setNamedParameter("DHALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODUSU", codUsu);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			// Caso tenha alguma requisição atrelada, cancelar.
			cancelado = sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return cancelado;
	}

	private void updateTFPFER(FeriasModel ferias) throws Exception {
		// Overwrites every listed column with the model's values, NULLs included, on the row keyed
		// by the model's current SEQUENCIA, so the model has to carry the full row.
		String query = "UPDATE TFPFER SET DTPREVISTA=:DTPREVISTA,DTSAIDA=:DTSAIDA,ABONOPEC=:ABONOPEC,NUMDIASFER=:NUMDIASFER,ADIANTA13SAL=:ADIANTA13SAL,DTALTER=:DTALTER,APROVADO=:APROVADO,QTDDIASSOLFERIAS=:QTDDIASSOLFERIAS,QTDPARCELAS=:QTDPARCELAS,NUMDIASLICREM=:NUMDIASLICREM,NUMDIASFERCOL=:NUMDIASFERCOL,NUOCOR=:NUOCOR,REFERENCIA=:REFERENCIA,DIGITADO=:DIGITADO,NUOCORLICGEST=:NUOCORLICGEST WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTINIAQUI=:DTINIAQUI AND SEQUENCIA=:SEQUENCIA";
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("DTPREVISTA", ferias.getDtPrevista());
			sql.setNamedParameter("DTSAIDA", ferias.getDtSaida());
			// FALTPER não consta no UPDATE; o número de faltas não é alterado nessa operação.
			sql.setNamedParameter("FALTPER", ferias.getFaltPer());
			sql.setNamedParameter("ABONOPEC", ferias.getAbonoPec());
			sql.setNamedParameter("NUMDIASFER", ferias.getNumDiasFer());
			sql.setNamedParameter("ADIANTA13SAL", ferias.getAdianta13Sal());
			sql.setNamedParameter("DTALTER", ferias.getDtAlter());
			sql.setNamedParameter("APROVADO", ferias.getAprovado());
			sql.setNamedParameter("QTDDIASSOLFERIAS", ferias.getQtdDiasSolFerias());
			sql.setNamedParameter("QTDPARCELAS", ferias.getQtdParcelas());
			sql.setNamedParameter("NUMDIASLICREM", ferias.getNumdiasLicRem());
			sql.setNamedParameter("NUMDIASFERCOL", ferias.getNumdiasFerCol());
			sql.setNamedParameter("NUOCOR", ferias.getNuOcor());
			sql.setNamedParameter("REFERENCIA", ferias.getReferencia());
			sql.setNamedParameter("DIGITADO", ferias.getDigitado());
			sql.setNamedParameter("NUOCORLICGEST", ferias.getNuOcorLicGest());
			// As PKs do parâmetro.
			sql.setNamedParameter("CODEMP", ferias.getCodEmp());
			sql.setNamedParameter("CODFUNC", ferias.getCodFunc());
			sql.setNamedParameter("DTINIAQUI", ferias.getDtIniAqui());
			sql.setNamedParameter("SEQUENCIA", ferias.getSequencia());
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	private JsonObject getInfoUsu(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		// Empty JSON when no user is linked to the employee; otherwise codUsu and nomeUsu.
		JsonObject usuario = new JsonObject();
		String query = "SELECT CODUSU, NOMEUSU FROM TSIUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {			
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			if(rs.next()) {
				BigDecimal codUsu = rs.getBigDecimal("CODUSU");
				String nomeUsu = rs.getString("NOMEUSU");
				usuario.addProperty("codUsu", codUsu);
				usuario.addProperty("nomeUsu", nomeUsu);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return usuario;
	}

	// Atualiza o ID da solicitação.
	public void updateIdSfe(BigDecimal id, BigDecimal codEmp, BigDecimal codFunc, BigDecimal nuSolicit, java.sql.Date dtIniAqui) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("UPDATE TFPSFE SET ID=:ID WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND NUSOLICIT=:NUSOLICIT AND DTINIAQUI=:DTINIAQUI");
			sql.setNamedParameter("ID", id);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("NUSOLICIT", nuSolicit);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);

			// A false result raises PES_E00904.
			if(!sql.executeUpdate()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00904", new Exception("Nope"));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public JsonArray buscarFeriasGozadasPorFuncionario(BigDecimal codEmp, BigDecimal codFunc) {
		// Lists taken vacations of every period, latest exit first. The return date is the exit
		// plus NUMDIASFER days, then adjusted by FeriadoUtilFolha.getProximoDiaUtil for the
		// company's city; status is always A. Any exception is printed and swallowed, so the
		// caller gets the items built so far.
		JsonArray feriasGozadas = new JsonArray();
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT * FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTSAIDA IS NOT NULL ORDER BY DTSAIDA DESC";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			while(rs.next()) {
				Timestamp dtSaida = rs.getTimestamp("DTSAIDA");
				int numDiasFer = rs.getInt("NUMDIASFER");
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(dtSaida);
				cal.add(Calendar.DAY_OF_MONTH, numDiasFer);
				FeriadoUtilFolha.getProximoDiaUtil(cal, this.getCodCid(codEmp), 1);
				Timestamp dataRetorno = new Timestamp(cal.getTimeInMillis());
				JsonObject item = new JsonObject();
				item.addProperty("codEmp", rs.getBigDecimal("CODEMP"));
				item.addProperty("codFunc", rs.getBigDecimal("CODFUNC"));
				item.addProperty("status", "A"); // Aprovada
				item.addProperty("dtPrevista", sdf.format(rs.getTimestamp("DTPREVISTA")));
				item.addProperty("dtSaida", sdf.format(dtSaida));
				item.addProperty("dataRetorno", sdf.format(dataRetorno));
				item.addProperty("diasSolicitados", numDiasFer);
				item.addProperty("adiantamento13", rs.getString("ADIANTA13SAL"));
				item.addProperty("abonoPec", rs.getBigDecimal("ABONOPEC") != null ? rs.getBigDecimal("ABONOPEC") : BigDecimal.ZERO);
				item.addProperty("dtIniAqui", rs.getDate("DTINIAQUI") == null ? "" : sdf.format(rs.getTimestamp("DTINIAQUI")));
				item.addProperty("dtFinalAqui", rs.getDate("DTFINAQUI") == null ? "" : sdf.format(rs.getTimestamp("DTFINAQUI")));
				feriasGozadas.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				
				if(rs != null) {
					rs.close();
				}
				
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			if(sql != null) {
				NativeSql.releaseResources(sql);
			}
			
			sql = null;
			rs = null;
			
		}
		
		return feriasGozadas;
	}

	// Verifica se a empresa permite férias antecipadas
	public boolean permiteFeriasAntecipadas(BigDecimal codEmp) throws Exception {
		boolean permiteFeriasAntecip = false;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT PERMFERIASANTECIP FROM TFPEMP WHERE CODEMP = :CODEMP";
		
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			rs = sql.executeQuery();
			
			if(rs.next()) {
				String feriasAntecip = rs.getString("PERMFERIASANTECIP");
				
				// Only an exact 'S' enables early vacations; a missing row or any other value
				// gives false.
				if("S".equals(feriasAntecip)) {
					permiteFeriasAntecip = true;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				
				if(rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
			
		return permiteFeriasAntecip;
	}

	/*
	 * Retorna a data máxima de solicitação de início das férias:
	 * - Avança a partir da data informada até o primeiro dia não útil;
	 * - Retrocede até encontrar dois dias úteis consecutivos;
	 * - Retorna o dia anterior a esses dois dias úteis.
	 */
	public Timestamp getDataMaxSolicitacao(Timestamp dtSolicitacao, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		Timestamp dataMax = null;
		Timestamp proxData = dtSolicitacao;
		// The city comes from FeriadoUtilFolha for company and employee, not from this class's
		// getCodCid.
		BigDecimal codCid = FeriadoUtilFolha.getCodCid(codEmp, codFunc);
		
		try {
			
			// Avança até o primeiro dia não útil.
			while(FeriadoUtilFolha.isDiaUtil(proxData, codCid)) {
				proxData = TimeUtils.dataAddDay(proxData, 1);
			}
			
			// Retrocede até contar dois dias úteis consecutivos.
			int dias = 0;
			dataMax = proxData;
			// Example, assuming isDiaUtil treats weekends as non-working and there are no
			// holidays: starting Wednesday, the first loop stops at Saturday, this loop steps back
			// to Friday and Thursday, and the final step returns Wednesday. With Thursday a
			// holiday and a Monday start, it stops at Thursday, counts Wednesday and Tuesday, and
			// returns Monday. A non-working start day is not moved by the first loop.
			while (dias < 2) {
				dataMax = TimeUtils.dataAddDay(dataMax, -1);
				if (FeriadoUtilFolha.isDiaUtil(dataMax, codCid)) {
					dias++;
				} else {
					dias = 0;
				}
			}
			
			dataMax = TimeUtils.dataAddDay(dataMax, -1);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return dataMax;
	}
}
