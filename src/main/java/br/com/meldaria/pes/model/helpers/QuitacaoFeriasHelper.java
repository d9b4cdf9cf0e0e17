/*
 * Finds employees whose acquisition periods for vacation ("férias") should be settled because of
 * long absences, writes those settlements, and normalises vacation rows in TFPFER. quitarFerias is
 * the main entry point. It loads the acquisition periods, and processaPeriodo walks each one
 * forward a year at a time until periodoDeveSerQuitado reports more than 180 net absent days.
 * Those days are summed by getDiasQuitacao over the overlapping occurrences in TFPOCO, following
 * each recurrence chain. quitarPeriodoAquisitivo then marks the period in TFPFER and records a
 * matching occurrence through lancaOco. After that, gerarQuitacaoPosterior extends settled periods
 * whose absence is still open into the following years.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.pes.model.QueryTypeProvider;
import br.com.meldaria.pes.model.folha.domain.Ferias;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.model.DiasQuitacao;
import br.com.meldaria.pes.model.helpers.model.Ocorrencia;
import br.com.meldaria.pes.model.helpers.model.PeriodoAquisitivo;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuitacaoFeriasHelper {

	/**
	 * Connection wrapper shared by every query and update in this class; both constructors set it.
	 */
	private JdbcWrapper jdbc;
	/**
	 * Entity facade used only by lancaOco to create the occurrence record; it stays null when the
	 * one-argument constructor is used.
	 */
	private EntityFacade dwfFacade;
	/**
	 * History code stamped on every occurrence that lancaOco creates; it is loaded once by the
	 * two-argument constructor and otherwise stays null.
	 */
	private BigDecimal codHistOcor;

	/**
	 * Runs a query at construction time to load codHistOcor. This is the constructor to use when
	 * quitarFerias will run, because lancaOco needs both the facade and that code.
	 */
	public QuitacaoFeriasHelper(JdbcWrapper jdbc, EntityFacade dwfFacade) throws Exception {
		this.jdbc = jdbc;
		this.dwfFacade = dwfFacade;
		getCodHistOcor();
	}

	/**
	 * Sets only the connection, which is enough for the query and ajusta* methods but not for
	 * settling periods.
	 */
	public QuitacaoFeriasHelper(JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;
	}

	/**
	 * Rows are read in query order, and the values from every matching TSIPAR row are joined into
	 * one list. For example, TEXTO "1,2,5" gives [1, 2, 5].
	 */
	public List<Integer> getVinculosSemFerias() throws Exception{
		NativeSql sql = null;
		ResultSet res = null;
		String retorno = null;
		List<Integer> vinculos = new ArrayList<Integer>();
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(" SELECT TEXTO FROM TSIPAR WHERE CHAVE LIKE '%FPSEMFERIAS%' ");
			res = sql.executeQuery();
			while (res.next()){
				retorno = res.getString("TEXTO");
				// Each piece must be bare digits, because Integer.parseInt throws on " 2" or on an
				// empty piece such as the one between ",,".
				String[] vetVinculos = retorno.split(",");
				for(String vinculo : vetVinculos){
					vinculos.add(Integer.parseInt(vinculo));
				}
			}
			return vinculos;
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * The SQL comes from a resource file, so the columns read below must match that file's SELECT
	 * list.
	 */
	public List<PeriodoAquisitivo> getPeriodosAquisitivos() throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		List<PeriodoAquisitivo> periodosAquisitivos = new ArrayList<PeriodoAquisitivo>();
		try {
			sql = new NativeSql(this.jdbc);
			sql.loadSql(QueryTypeProvider.class, "sql/quePeriodoAquisitivo.sql");
			res = sql.executeQuery();
			while (res.next()) {
				PeriodoAquisitivo periodo = new PeriodoAquisitivo();
				periodo.setCODFUNC(res.getBigDecimal("CODFUNC"));
				periodo.setCODEMP(res.getBigDecimal("CODEMP"));
				periodo.setDTFINAQUI(res.getTimestamp("DTFINAQUI"));
				periodo.setDTINIAQUI(res.getTimestamp("DTINIAQUI"));
				periodo.setDTPREVISTA(res.getTimestamp("DTPREVISTA"));
				periodo.setNUMDIASFER(res.getBigDecimal("NUMDIASFER"));
				periodo.setSEQUENCIA(res.getBigDecimal("SEQUENCIA"));
				periodosAquisitivos.add(periodo);
				// BigDecimal.compareTo returns -1 when ONE is smaller, so this branch runs only
				// when SEQUENCIA is greater than 1.
				if (BigDecimal.ONE.compareTo(res.getBigDecimal("SEQUENCIA")) == -1) {
					// Cria mock do periodo posterior
					PeriodoAquisitivo periodoPosteriorMock = new PeriodoAquisitivo();
					periodoPosteriorMock.setCODFUNC(res.getBigDecimal("CODFUNC"));
					periodoPosteriorMock.setCODEMP(res.getBigDecimal("CODEMP"));
					// The added period is the same period shifted forward one year, with 30 days,
					// no planned date and sequence 1. For example, a row for
					// 2013-01-01..2014-01-01 with sequence 2 also yields 2014-01-01..2015-01-01.
					periodoPosteriorMock.setDTFINAQUI(TimeUtils.dataAddYear(res.getTimestamp("DTFINAQUI"), 1));
					periodoPosteriorMock.setDTINIAQUI(TimeUtils.dataAddYear(res.getTimestamp("DTINIAQUI"), 1));
					periodoPosteriorMock.setDTPREVISTA(null);
					periodoPosteriorMock.setNUMDIASFER(BigDecimal.valueOf(30.0));
					periodoPosteriorMock.setSEQUENCIA(BigDecimal.ONE);
					periodosAquisitivos.add(periodoPosteriorMock);
				}
			}
			JdbcUtils.closeResultSet(res);
			return periodosAquisitivos;
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * A row counts as existing only when company, employee, both acquisition dates and sequence
	 * all match.
	 */
	private boolean existePeriodoTFPFER(PeriodoAquisitivo periodo) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(" SELECT 1  FROM TFPFER FER  ");
			sql.appendSql(
					" WHERE  FER.CODFUNC = :CODFUNC AND FER.CODEMP = :CODEMP AND FER.DTINIAQUI = :DTINIAQUI ");
			sql.appendSql(" AND  FER.DTFINAQUI = :DTFIMAQUI AND FER.SEQUENCIA = :SEQUENCIA");
			sql.setNamedParameter("CODEMP", periodo.getCODEMP());
			sql.setNamedParameter("CODFUNC", periodo.getCODFUNC());
			sql.setNamedParameter("DTINIAQUI", periodo.getDTINIAQUI());
			sql.setNamedParameter("DTFIMAQUI", periodo.getDTFINAQUI());
			sql.setNamedParameter("SEQUENCIA", periodo.getSEQUENCIA());
			res = sql.executeQuery();
			if (!res.next()) {
				return false;
			}
			return true;
		} finally {
			JdbcUtils.closeResultSet(res);
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Mutates the given period in place. Each recursive call re-reads the highest occurrence
	 * number and re-evaluates the shifted period.
	 */
	private void processaPeriodo(PeriodoAquisitivo periodo) throws Exception {
		try {
			BigDecimal nuocor = getMaxNuOco(this.jdbc);
			// When the period qualifies, the new occurrence number is the current maximum plus
			// one. On an empty TFPOCO, getMaxNuOco returns 1, so the first number used is 2.
			if (periodoDeveSerQuitado(periodo)) {
				//Incrementa o nuocor a cada periodo a ser quitado
				nuocor = nuocor.add(BigDecimal.ONE);
				// Occurrences are ordered by NUOCOR descending, so get(0) is the highest-numbered
				// overlapping occurrence, which becomes the settlement's origin.
				BigDecimal numUltimaOcorrencia = getOcorrenciasPeriodo(periodo).get(0).getNUOCOR();
				quitarPeriodoAquisitivo(nuocor, periodo, numUltimaOcorrencia);
			} else {
				// Both comparisons are strict, so a period that contains the present instant ends
				// the walk. A date exactly on a boundary does not count as inside.
				if (TimeUtils.getNow().after(periodo.getDTINIAQUI()) && TimeUtils.getNow().before(periodo.getDTFINAQUI())) {
					return;
				}
				if(periodo.getDTINIAQUI().after(TimeUtils.getNow())){
					return;
				}
				// Example: with now in mid-2015, a period 2013-01-01..2014-01-01 moves to
				// 2014..2015 and is re-checked. If it still does not qualify, it moves to
				// 2015..2016, which contains now, and the walk stops.
				periodo.setDTINIAQUI(TimeUtils.dataAddYear(periodo.getDTINIAQUI(), 1));
				periodo.setDTFINAQUI(TimeUtils.dataAddYear(periodo.getDTFINAQUI(), 1));
				periodo.setNUMDIASFER(BigDecimal.valueOf(30.0));
				PeriodoAquisitivo proxPeriodo = periodo;
				processaPeriodo(proxPeriodo);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts a plain, unsettled period with sequence 1 and 30 days, ignoring the sequence and day
	 * count carried by the given period.
	 */
	public void geraNovoPeriodoTFPFER(PeriodoAquisitivo periodo) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(this.jdbc);
			NativeSql.releaseResources(sql);
			sql.appendSql(
					"INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, DTFINAQUI, SEQUENCIA, NUMDIASFER, DIGITADO, ATUALFERGOZ )");
			sql.appendSql(" VALUES ");
			sql.appendSql("(:CODEMP, :CODFUNC, :DTINIAQUI, :DTFINAQUI, :SEQUENCIA, :NUMDIASFER, 'N', 'N') ");
			sql.setNamedParameter("CODEMP", periodo.getCODEMP());
			sql.setNamedParameter("CODFUNC", periodo.getCODFUNC());
			sql.setNamedParameter("DTINIAQUI", periodo.getDTINIAQUI());
			sql.setNamedParameter("DTFINAQUI", periodo.getDTFINAQUI());
			sql.setNamedParameter("SEQUENCIA", 1);
			sql.setNamedParameter("NUMDIASFER", 30);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * Returns the latest period (highest DTINIAQUI) of each employee when that period is settled
	 * (0 days, current flag 'S', no departure date) and its origin occurrence has no end date yet.
	 * These are the rows quitaParaFrente extends.
	 */
	public List<PeriodoAquisitivo> getPeriodosQuitadoSemRetorno() throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		List<PeriodoAquisitivo> periodos = new ArrayList<PeriodoAquisitivo>();
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(
					" SELECT FER.DTINIAQUI,FER.CODFUNC,FER.CODEMP,FER.DTFINAQUI,FER.NUOCORORIGQUITACAO  FROM TFPFER FER  ");
			sql.appendSql(" INNER JOIN TFPOCO OCO ");
			sql.appendSql(
					" ON OCO.NUOCOR = FER.NUOCORORIGQUITACAO AND FER.CODFUNC = OCO.CODFUNC AND FER.CODEMP = OCO.CODEMP ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" OCO.DTFINALOCOR IS NULL ");
			sql.appendSql(" AND FER.ATUALFERGOZ = 'S' ");
			sql.appendSql(" AND FER.DTSAIDA IS NULL ");
			sql.appendSql(" AND FER.NUMDIASFER = 0 ");
			// If an employee has several rows sharing the latest DTINIAQUI, each of them is
			// returned.
			sql.appendSql(
					" AND FER.DTINIAQUI = (SELECT MAX(DTINIAQUI) FROM TFPFER F WHERE F.CODEMP = FER.CODEMP AND F.CODFUNC = FER.CODFUNC)");
			sql.appendSql(" ORDER BY FER.CODFUNC");
			res = sql.executeQuery();
			while (res.next()) {
				PeriodoAquisitivo periodo = new PeriodoAquisitivo();
				periodo.setDTINIAQUI(res.getTimestamp("DTINIAQUI"));
				periodo.setDTFINAQUI(res.getTimestamp("DTFINAQUI"));
				periodo.setCODEMP(res.getBigDecimal("CODEMP"));
				periodo.setCODFUNC(res.getBigDecimal("CODFUNC"));
				periodo.setNUOCORORIGQUITACAO(res.getBigDecimal("NUOCORORIGQUITACAO"));
				periodos.add(periodo);
			}
			JdbcUtils.closeResultSet(res);
			return periodos;
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
		}

	}
	
	/**
	 * Stops when the period starts in the future or contains now. Otherwise it inserts the next
	 * year's settled row and advances the period in place.
	 */
	public void quitaParaFrente(PeriodoAquisitivo periodo) throws Exception {
		if(periodo.getDTINIAQUI().after(TimeUtils.getNow())){
			return;
		}
		if (TimeUtils.getNow().after(periodo.getDTINIAQUI()) && TimeUtils.getNow().before(periodo.getDTFINAQUI())) {
			return;
		}
		// The insert itself adds one year to the dates, so the row written is the year after the
		// period passed in. Example: 2013..2014 with now in mid-2015 inserts 2014..2015, then the
		// advanced period contains now and recursion ends.
		geraNovoPeriodoQuitadoTFPFER(periodo);
		periodo.setDTINIAQUI(TimeUtils.dataAddYear(periodo.getDTINIAQUI(), 1));
		periodo.setDTFINAQUI(TimeUtils.dataAddYear(periodo.getDTFINAQUI(), 1));
		PeriodoAquisitivo proxPeriodo = periodo;
		quitaParaFrente(proxPeriodo);
	}
	
	public void geraNovoPeriodoQuitadoTFPFER(PeriodoAquisitivo periodo) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		// Read before the insert and stored as-is, without adding one, unlike processaPeriodo.
		BigDecimal nuocor = getMaxNuOco(this.jdbc);
		try {
			sql = new NativeSql(this.jdbc);
			NativeSql.releaseResources(sql);
			sql.appendSql(
					"INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, DTFINAQUI, SEQUENCIA, NUMDIASFER, DIGITADO, ATUALFERGOZ,NUOCOR,NUOCORORIGQUITACAO,PERQUITADO )");
			sql.appendSql(" VALUES ");
			sql.appendSql("(:CODEMP, :CODFUNC, :DTINIAQUI, :DTFINAQUI, :SEQUENCIA, :NUMDIASFER, 'N', 'S',:NUOCOR,:NUOCORORIGQUITACAO,'S') ");
			sql.setNamedParameter("CODEMP", periodo.getCODEMP());
			sql.setNamedParameter("CODFUNC", periodo.getCODFUNC());
			sql.setNamedParameter("DTINIAQUI", TimeUtils.dataAddYear(periodo.getDTINIAQUI(), 1));
			sql.setNamedParameter("DTFINAQUI", TimeUtils.dataAddYear(periodo.getDTFINAQUI(), 1));
			sql.setNamedParameter("SEQUENCIA", 1);
			// Zero days and PERQUITADO 'S' mark the row as settled, and the origin occurrence is
			// copied so that getPeriodosQuitadoSemRetorno can find it again on a later run.
			sql.setNamedParameter("NUMDIASFER", 0);
			sql.setNamedParameter("NUOCOR",nuocor);
			sql.setNamedParameter("NUOCORORIGQUITACAO",periodo.getNUOCORORIGQUITACAO());
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}
	/**
	 * Runs after the period loop in quitarFerias, so it sees the settled rows written during that
	 * same run.
	 */
	public void gerarQuitacaoPosterior() throws Exception{
		List<PeriodoAquisitivo> periodos = getPeriodosQuitadoSemRetorno();
		for(PeriodoAquisitivo periodo : periodos){
			if(TimeUtils.getNow().after(periodo.getDTINIAQUI()) && TimeUtils.getNow().before(periodo.getDTFINAQUI())){
				continue;
			}
			quitaParaFrente(periodo);
		}
	}
	/**
	 * Order matters: every period is processed first, and only then are settled periods with
	 * still-open absences carried forward.
	 */
	public void quitarFerias() throws Exception {
		List<PeriodoAquisitivo> periodos = getPeriodosAquisitivos();
		try {
			for (PeriodoAquisitivo periodo : periodos) {
				processaPeriodo(periodo);
			}
			gerarQuitacaoPosterior();
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Uses the same filter and ordering as getOcorrenciasPeriodo but keeps only the first row's
	 * dates. It returns null when no occurrence overlaps the period.
	 */
	private Ocorrencia getUltimaOcorrencia(PeriodoAquisitivo periodoAquisitivo) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(
					" SELECT OCO.CODEMP, OCO.CODFUNC, OCO.NUOCOR, OCO.NUREINCID, OCO.DIASPREVRET, OCO.DTINICOCOR, OCO.DTFINALOCOR, OCO.DTPREVRET, OCO.DESCROCOR, OCO.RECORRENTE, HIS.AFASTAMENTO ");
			sql.appendSql(" FROM TFPOCO OCO ");
			sql.appendSql(" INNER JOIN TFPHIS HIS ON OCO.CODHISTOCOR = HIS.CODHISTOCOR ");
			// Overlap test: the occurrence starts on or before the period end and is either open
			// or ends on or after the period start.
			sql.appendSql(" WHERE  OCO.DTINICOCOR <= :dataFimPeriodo ");
			sql.appendSql(" AND ( OCO.DTFINALOCOR IS NULL OR OCO.DTFINALOCOR >= :dataInicioPeriodo ) ");
			sql.appendSql(" AND HIS.AFASTAMENTO IN ('A','D','T','Y','7') ");
			// Excludes any occurrence that another occurrence points to through NUREINCID, so only
			// the newest link of each recurrence chain is returned. Earlier links are reached
			// through getDiasQuitacao.
			sql.appendSql(" AND NOT EXISTS (SELECT 1 FROM TFPOCO OCO1 WHERE OCO1.NUREINCID = OCO.NUOCOR )");
			sql.appendSql(" AND OCO.CODEMP = :CODEMPRESA AND OCO.CODFUNC = :CODFUNCIONARIO ORDER BY NUOCOR  DESC");
			sql.setNamedParameter("dataInicioPeriodo", periodoAquisitivo.getDTINIAQUI());
			sql.setNamedParameter("dataFimPeriodo", periodoAquisitivo.getDTFINAQUI());
			sql.setNamedParameter("CODEMPRESA", periodoAquisitivo.getCODEMP());
			sql.setNamedParameter("CODFUNCIONARIO", periodoAquisitivo.getCODFUNC());
			res = sql.executeQuery();
			if (res.next()) {
				Ocorrencia ocorrencia = new Ocorrencia();
				ocorrencia.setDTINICOCOR(res.getTimestamp("DTINICOCOR"));
				ocorrencia.setDTFINALOCOR(res.getTimestamp("DTFINALOCOR"));
				ocorrencia.setDTPREVRET(res.getTimestamp("DTPREVRET"));
				return ocorrencia;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
		return null;
	}

	/**
	 * Returns every overlapping occurrence of the listed absence types for this employee, newest
	 * NUOCOR first. The list is empty when none match.
	 */
	private List<Ocorrencia> getOcorrenciasPeriodo(PeriodoAquisitivo periodoAquisitivo) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		List<Ocorrencia> ocorrencias = new ArrayList<Ocorrencia>();
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(
					" SELECT OCO.CODEMP, OCO.CODFUNC, OCO.NUOCOR, OCO.NUREINCID, OCO.DIASPREVRET, OCO.DTINICOCOR, OCO.DTFINALOCOR, OCO.DTPREVRET, OCO.DESCROCOR, OCO.RECORRENTE, HIS.AFASTAMENTO ");
			sql.appendSql(" FROM TFPOCO OCO ");
			sql.appendSql(" INNER JOIN TFPHIS HIS ON OCO.CODHISTOCOR = HIS.CODHISTOCOR ");
			sql.appendSql(" WHERE  OCO.DTINICOCOR <= :dataFimPeriodo ");
			sql.appendSql(" AND ( OCO.DTFINALOCOR IS NULL OR OCO.DTFINALOCOR >= :dataInicioPeriodo ) ");
			sql.appendSql(" AND HIS.AFASTAMENTO IN ('A','D','T','Y','7') ");
			sql.appendSql(" AND NOT EXISTS (SELECT 1 FROM TFPOCO OCO1 WHERE OCO1.NUREINCID = OCO.NUOCOR )");
			sql.appendSql(" AND OCO.CODEMP = :CODEMPRESA AND OCO.CODFUNC = :CODFUNCIONARIO ORDER BY NUOCOR DESC");
			sql.setNamedParameter("dataInicioPeriodo", periodoAquisitivo.getDTINIAQUI());
			sql.setNamedParameter("dataFimPeriodo", periodoAquisitivo.getDTFINAQUI());
			sql.setNamedParameter("CODEMPRESA", periodoAquisitivo.getCODEMP());
			sql.setNamedParameter("CODFUNCIONARIO", periodoAquisitivo.getCODFUNC());
			res = sql.executeQuery();
			while (res.next()) {
				Ocorrencia ocorrencia = new Ocorrencia();
				ocorrencia.setCODEMP(res.getBigDecimal("CODEMP"));
				ocorrencia.setCODFUNC(res.getBigDecimal("CODFUNC"));
				ocorrencia.setNUOCOR(res.getBigDecimal("NUOCOR"));
				ocorrencia.setNUREINCID(res.getBigDecimal("NUREINCID"));
				ocorrencia.setDIASPREVRET(res.getBigDecimal("DIASPREVRET"));
				ocorrencia.setDTINICOCOR(res.getTimestamp("DTINICOCOR"));
				ocorrencia.setDTFINALOCOR(res.getTimestamp("DTFINALOCOR"));
				ocorrencia.setDTPREVRET(res.getTimestamp("DTPREVRET"));
				ocorrencia.setDESCROCOR(res.getString("DESCROCOR"));
				ocorrencia.setRECORRENTE(res.getString("RECORRENTE"));
				ocorrencia.setAFASTAMENTO(res.getString("AFASTAMENTO"));
				ocorrencias.add(ocorrencia);
			}
			return ocorrencias;
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * Counts the absent days that fall inside the acquisition period, adding one to each
	 * difference so both end dates count. An occurrence without an end date is treated as running
	 * until now.
	 */
	private int getDiasAfastado(PeriodoAquisitivo periodo, Ocorrencia ocorrencia) {

		int tempoAfastado = 0;
		Timestamp finalOcorrencia = ocorrencia.getDTFINALOCOR() != null ? ocorrencia.getDTFINALOCOR()
				: TimeUtils.getNow();

		// Occurrence started after the period began: count from its start to whichever comes
		// first, its end or the period end.
		if (ocorrencia.getDTINICOCOR().after(periodo.getDTINIAQUI())) {
			if (periodo.getDTFINAQUI().after(finalOcorrencia)) {
				tempoAfastado = TimeUtils.getDifference(ocorrencia.getDTINICOCOR(), finalOcorrencia) + 1;
			} else {
				// periodo 01/01/2013 - 01/01/2014
				// ocorrencia 05/02/2013 - 08/03/2014
				tempoAfastado = TimeUtils.getDifference(ocorrencia.getDTINICOCOR(), periodo.getDTFINAQUI()) + 1;
			}
		} else {
			// Occurrence started on or before the period start: if it ended before the period end,
			// count from the period start to its end, unless it ended before the period even
			// began. Otherwise the whole period counts.
			if (periodo.getDTFINAQUI().after(finalOcorrencia)) {
				// periodo 01/01/2014 - 05/02/2015
				// ocorrencia 02/08/2011 - 03/01/2015
				if (finalOcorrencia.before(periodo.getDTINIAQUI()) && ocorrencia.getDTINICOCOR().before(periodo.getDTFINAQUI())) {
					// ocorrencia encerrada antes do periodo: nao conta dias
					// periodo 01/03/2015 - 05/04/2016
					// ocorrencia 02/01/2010 - 03/01/2015
				} else {
					tempoAfastado = TimeUtils.getDifference(periodo.getDTINIAQUI(), finalOcorrencia) + 1;
				}
			} else {
				// periodo 01/03/2014 - 07/04/2015
				// ocorrencia 02/08/2011 - 03/01/2016
				tempoAfastado = TimeUtils.getDifference(periodo.getDTINIAQUI(), periodo.getDTFINAQUI()) + 1;
			}

		}
		return tempoAfastado;
	}

	/**
	 * Loads one occurrence by number with the same absence-type filter. It returns an empty
	 * Ocorrencia, not null, when nothing matches.
	 */
	private Ocorrencia getOcorrencia(BigDecimal numOcorrencia) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		Ocorrencia ocorrencia = new Ocorrencia();
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(
					" SELECT NUOCOR,CODFUNC,CODEMP,NUREINCID,RECORRENTE,HIS.AFASTAMENTO,DTINICOCOR,DTFINALOCOR,DESCROCOR  FROM TFPOCO OCO");
			sql.appendSql(" INNER JOIN TFPHIS HIS ON OCO.CODHISTOCOR = HIS.CODHISTOCOR ");
			sql.appendSql(" WHERE  OCO.NUOCOR = :NUMOCO ");
			sql.appendSql(" AND HIS.AFASTAMENTO IN ('A','D','T','Y','7') ");
			sql.setNamedParameter("NUMOCO", numOcorrencia);
			res = sql.executeQuery();
			if (res.next()) {
				ocorrencia.setNUOCOR(res.getBigDecimal("NUOCOR"));
				ocorrencia.setDESCROCOR(res.getString("DESCROCOR"));
				ocorrencia.setCODFUNC(res.getBigDecimal("CODFUNC"));
				ocorrencia.setCODEMP(res.getBigDecimal("CODEMP"));
				ocorrencia.setNUREINCID(res.getBigDecimal("NUREINCID"));
				ocorrencia.setRECORRENTE(res.getString("RECORRENTE"));
				ocorrencia.setAFASTAMENTO(res.getString("AFASTAMENTO"));
				ocorrencia.setDTINICOCOR(res.getTimestamp("DTINICOCOR"));
				ocorrencia.setDTFINALOCOR(res.getTimestamp("DTFINALOCOR"));

			}
			return ocorrencia;
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * Counts the days of an occurrence that began before the period, capped at 15. Example: an
	 * occurrence running 20 days gives 15, and one running 10 days gives 10.
	 */
	private int getDiasPagosEmpresaForaPeriodo(PeriodoAquisitivo periodo, Ocorrencia ocorrencia) {

		Timestamp inicioPeriodoAquisitivo = periodo.getDTINIAQUI();
		Timestamp fimPeriodoAquisitivo = periodo.getDTFINAQUI();
		Timestamp inicioOcorrencia = ocorrencia.getDTINICOCOR();
		String tipoAfastamento = ocorrencia.getAFASTAMENTO();
		String ocorrenciaRecorrente = ocorrencia.getRECORRENTE();
		int diasPagosEmpresa = 0;
		int diasOcorrenciaForaDoPeriodo = 0;
		Timestamp fimOcorrencia = ocorrencia.getDTFINALOCOR() != null ? ocorrencia.getDTFINALOCOR()
				: TimeUtils.getNow();

		// Applies only to non-recurring occurrences, or to recurring ones of type T or 7. Any
		// other combination yields 0.
		if (ocorrenciaRecorrente.equalsIgnoreCase("N") || (ocorrenciaRecorrente.equalsIgnoreCase("S")
				&& (tipoAfastamento.equalsIgnoreCase("T") || tipoAfastamento.equalsIgnoreCase("7")))) {
			// An occurrence starting on or after the period start yields 0 here; its days are
			// handled by getDiasPagosEmpresaPeriodo.
			if (inicioOcorrencia.before(inicioPeriodoAquisitivo)) {
				if (fimOcorrencia.before(fimPeriodoAquisitivo)) {
					// periodo 01/03/2014 - 22/04/2015
					// ocorrencia 15/01/2004 - 01/04/2015
					diasOcorrenciaForaDoPeriodo = TimeUtils.getDifference(inicioOcorrencia, fimOcorrencia) + 1;
				} else {
					// periodo 01/03/2015 - 11/03/2016
					// ocorrencia 15/01/2009 - 23/04/2016
					diasOcorrenciaForaDoPeriodo = TimeUtils.getDifference(inicioOcorrencia, fimPeriodoAquisitivo) + 1;

				}
				if (diasOcorrenciaForaDoPeriodo > 15) {
					diasPagosEmpresa = 15;
				} else {
					diasPagosEmpresa = diasOcorrenciaForaDoPeriodo;
				}

			}
		}

		return diasPagosEmpresa;

	}

	/**
	 * Counts company-paid days attributed to the period, capped at 15.
	 */
	private int getDiasPagosEmpresaPeriodo(PeriodoAquisitivo periodo, Ocorrencia ocorrencia) {
		Timestamp inicioPeriodoAquisitivo = periodo.getDTINIAQUI();
		Timestamp fimPeriodoAquisitivo = periodo.getDTFINAQUI();
		Timestamp inicioOcorrencia = ocorrencia.getDTINICOCOR();
		String tipoAfastamento = ocorrencia.getAFASTAMENTO();
		String ocorrenciaRecorrente = ocorrencia.getRECORRENTE();
		int diasPagosEmpresa = 0;
		int diasOcorrenciaPeriodo = 0;
		Timestamp fimOcorrencia = ocorrencia.getDTFINALOCOR() != null ? ocorrencia.getDTFINALOCOR()
				: TimeUtils.getNow();

		if (ocorrenciaRecorrente.equalsIgnoreCase("N") || (ocorrenciaRecorrente.equalsIgnoreCase("S")
				&& (tipoAfastamento.equalsIgnoreCase("T") || tipoAfastamento.equalsIgnoreCase("7")))) {
			// For an occurrence that began before the period, days are counted only when it also
			// runs past the period end; otherwise the count stays 0.
			if (inicioOcorrencia.before(inicioPeriodoAquisitivo)) {
				if (fimOcorrencia.after(fimPeriodoAquisitivo)) {
					// periodo 01/03/2014 - 22/04/2015
					// ocorrencia 15/01/2004 - 23/04/2015
					diasOcorrenciaPeriodo = TimeUtils.getDifference(fimOcorrencia,
							periodo.getDTINIAQUI()) + 1;
				}
				if (diasOcorrenciaPeriodo > 15) {
					diasPagosEmpresa = 15;
				} else {
					diasPagosEmpresa = diasOcorrenciaPeriodo;
				}
			} else {
				// For an occurrence starting inside the period, the span runs from its start to
				// the period end, or to its own end when it finishes first.
				if (fimOcorrencia.after(fimPeriodoAquisitivo)) {
					// periodo 01/03/2014 - 22/04/2015
					// ocorrencia 26/01/2015 - 23/04/2015
					diasOcorrenciaPeriodo = TimeUtils.getDifference(periodo.getDTFINAQUI(),
							ocorrencia.getDTINICOCOR()) + 1;
					if (diasOcorrenciaPeriodo > 15) {
						diasPagosEmpresa = 15;
					} else {
						diasPagosEmpresa = diasOcorrenciaPeriodo;
					}

				} else {

					diasOcorrenciaPeriodo = TimeUtils.getDifference(fimOcorrencia, ocorrencia.getDTINICOCOR()) + 1;
					if (diasOcorrenciaPeriodo > 15) {
						diasPagosEmpresa = 15;
					} else {
						diasPagosEmpresa = diasOcorrenciaPeriodo;
					}

				}
			}
		}
		return diasPagosEmpresa;
	}

	/**
	 * Combines one occurrence with every earlier occurrence in its NUREINCID chain. Absent days
	 * add up, while the company-paid days across the whole chain share a single budget of 15.
	 */
	public DiasQuitacao getDiasQuitacao(PeriodoAquisitivo periodo, Ocorrencia ocorrencia) throws Exception {
		// Type Y contributes no absent days and no company-paid days of its own, though its chain
		// predecessors still count.
		boolean consideraDias = !"Y".equalsIgnoreCase(ocorrencia.getAFASTAMENTO());
		int diasAfastado = consideraDias ? getDiasAfastado(periodo, ocorrencia) : 0;
		int diasPagosEmpresaPeriodo = 0;
		int diasPagosEmpresaForaPeriodo = 0;
		
		DiasQuitacao diasRecorrencia = new DiasQuitacao();

		// Recursion follows NUREINCID back through the chain until an occurrence with no
		// predecessor is reached.
		if(ocorrencia.getNUREINCID() != null) {
			Ocorrencia recorrente = getOcorrencia(ocorrencia.getNUREINCID());
			diasRecorrencia = getDiasQuitacao(periodo, recorrente);
		}

		// Example: if the predecessors already used 10 days outside the period, 5 remain for this
		// occurrence.
		int diasDisponiveisEmpresa = 15 - (diasRecorrencia.getDiasPagosEmpresaPeriodo() + diasRecorrencia.getDiasPagosEmpresaForaPeriodo());
		if ((diasDisponiveisEmpresa > 0) && consideraDias) {
			diasPagosEmpresaForaPeriodo = getDiasPagosEmpresaForaPeriodo(periodo, ocorrencia);
			// Outside-period days are taken first. Example: with 5 available, 8 outside days are
			// cut to 5 and no in-period days are added. With 3 outside days, 2 remain for the
			// in-period count.
			if (diasPagosEmpresaForaPeriodo >= diasDisponiveisEmpresa) {
				diasPagosEmpresaForaPeriodo = diasDisponiveisEmpresa;
			} else {
				diasDisponiveisEmpresa -= diasPagosEmpresaForaPeriodo;
				diasPagosEmpresaPeriodo = getDiasPagosEmpresaPeriodo(periodo, ocorrencia);
				if (diasPagosEmpresaPeriodo >= diasDisponiveisEmpresa) {
					diasPagosEmpresaPeriodo = diasDisponiveisEmpresa;
				}
			}
		}

		// Returned totals include the whole chain, so a caller must not add the predecessors
		// again.
		int totalDiasAfastado = diasAfastado + diasRecorrencia.getDiasAfastado();
		int totalDiasPagosEmpresaPeriodo = diasPagosEmpresaPeriodo + diasRecorrencia.getDiasPagosEmpresaPeriodo();
		int totalDiasPagosEmpresaForaPeriodo = diasPagosEmpresaForaPeriodo + diasRecorrencia.getDiasPagosEmpresaForaPeriodo();

		return new DiasQuitacao(
			totalDiasAfastado,
			totalDiasPagosEmpresaPeriodo,
			totalDiasPagosEmpresaForaPeriodo
		);
	}

	/**
	 * Sums the chain-aware day counts over every overlapping occurrence and compares the result
	 * with a 180-day threshold.
	 */
	private boolean periodoDeveSerQuitado(PeriodoAquisitivo periodo) throws Exception {

		int diasAfastado = 0;
		int diasPagosEmpresaPeriodo = 0;
		int diasPagosEmpresaForaPeriodo = 0;

		List<Ocorrencia> ocorrencias = getOcorrenciasPeriodo(periodo);

		for (Ocorrencia ocorrencia : ocorrencias) {
			DiasQuitacao dias = getDiasQuitacao(periodo, ocorrencia);
			diasAfastado += dias.getDiasAfastado();
			diasPagosEmpresaPeriodo += dias.getDiasPagosEmpresaPeriodo();
			diasPagosEmpresaForaPeriodo += dias.getDiasPagosEmpresaForaPeriodo();
		}

		// Company-paid days inside the period are subtracted. Example: 200 absent days minus 15
		// paid gives 185, which is above 180, so the period is settled.
		int diasTotaisAfastado = diasAfastado - diasPagosEmpresaPeriodo;

		if (diasTotaisAfastado > 180) {
			return true;
		}

		return false;
	}

	// Desmarca o gozo atual das férias que possuem sequência posterior e marca como gozo atual
	// as férias já encerradas sem sequência posterior
	public void ajustaFerProGoz() throws Exception {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("NOW", TimeUtils.getNow());

			// The loop runs exactly twice. The flag makes the first pass clear ATUALFERGOZ and the
			// second pass set it, so the clearing always happens before the setting.
			Boolean removeFerGoz = true;
			String atualFerGoz = "N";
			String ferGoz1 = " ATUALFERGOZ = 'S' AND EXISTS (SELECT 1";
			String ferGoz2 = " ATUALFERGOZ = 'N' AND DTSAIDA + NUMDIASFER <= :NOW AND NOT EXISTS (SELECT 1";
			// Both passes share this tail: it checks whether the same acquisition period has a
			// later sequence, and it keeps only employees whose SITUACAO is not 0 or 8.
			String aux = " FROM TFPFER F WHERE F.CODEMP = TFPFER.CODEMP AND F.CODFUNC = TFPFER.CODFUNC AND F.DTINIAQUI = TFPFER.DTINIAQUI AND F.DTFINAQUI = TFPFER.DTFINAQUI AND F.SEQUENCIA > TFPFER.SEQUENCIA) AND EXISTS (SELECT 1 FROM TFPFUN FUN WHERE FUN.CODEMP = TFPFER.CODEMP AND FUN.CODFUNC = TFPFER.CODFUNC AND FUN.SITUACAO NOT IN (0,8))";
			for (int i = 1; i < 3; i++) {
				String where;
				if (removeFerGoz){
					where = ferGoz1 + aux;
					removeFerGoz = false;
				}
				else {
					where = ferGoz2 + aux;
					atualFerGoz = "S";
				}
				// Each matching row is updated by primary key, one at a time.
				List<Ferias> feriasList = Ferias.findByCriteria(jdbc, where, params);

				for (Ferias ferias : feriasList) {
					ferias.setATUALFERGOZ(atualFerGoz);
					ferias.updateByPK(jdbc);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	// não verifica data reincidência, nem numero reincidente/geradora.
	private void quitarPeriodoAquisitivo(BigDecimal nuocor, PeriodoAquisitivo periodoAquisitivo, BigDecimal numUltimaOcor) throws Exception {
		NativeSql sql = null;
		try {

			// The newest overlapping occurrence decides whether settlement applies. An open
			// occurrence is treated as lasting until now.
			Ocorrencia ocorrencia = getUltimaOcorrencia(periodoAquisitivo);

			Timestamp fimOcorrencia = ocorrencia.getDTFINALOCOR() != null ? ocorrencia.getDTFINALOCOR()
					: TimeUtils.getNow();

			// The array holds DTFINAQUI, DTPREVISTA and DTINIAQUI of the employee's latest period
			// without a departure date, in that order. Nothing is written when no such period
			// exists.
			Timestamp[] dts = getFimPeriodoAqui(periodoAquisitivo.getCODEMP(), periodoAquisitivo.getCODFUNC());

			if (dts == null) {
				return;
			}

			Timestamp dtFim = dts[0];
			Timestamp dtInicio = dts[2];

			// No settlement when the occurrence ended before that latest period began.
			if (fimOcorrencia.before(dtInicio)) {
				return;
			}

			sql = new NativeSql(this.jdbc);
			// Inserts the settled row if this exact period is not in TFPFER yet; otherwise the
			// existing row is updated in place. In both cases the row ends with 0 days,
			// ATUALFERGOZ 'S' and PERQUITADO 'S'.
			if (!existePeriodoTFPFER(periodoAquisitivo)) {
				sql.appendSql("INSERT INTO TFPFER ");
				sql.appendSql(
						"(CODEMP, CODFUNC, DTINIAQUI, DTFINAQUI,DTSAIDA,DTPREVISTA, SEQUENCIA, ATUALFERGOZ, DTALTER, NUOCOR, REFERENCIA, DIGITADO, NUMDIASFER, NUOCORORIGQUITACAO,PERQUITADO  )");
				sql.appendSql(" VALUES ");
				// DTSAIDA and DTPREVISTA both receive the DTPREVISTA parameter, which is bound to
				// null below.
				sql.appendSql(
						"(:CODEMP, :CODFUNC, :DTINIAQUI, :DTFINAQUI,:DTPREVISTA,:DTPREVISTA, :SEQUENCIA, 'S',:DTALTER,:NUOCOR,:REFERENCIA,'N',0,:NUOCORORIGQUITACAO,'S') ");
			} else {
				sql.appendSql("UPDATE TFPFER ");
				sql.appendSql(
						"SET PERQUITADO = 'S', ATUALFERGOZ='S',DTPREVISTA=:DTPREVISTA,DTSAIDA=:DTSAIDA, DTALTER=:DTALTER, NUOCOR=:NUOCOR, REFERENCIA=:REFERENCIA, NUMDIASFER=0,NUOCORORIGQUITACAO = :NUOCORORIGQUITACAO ");
				sql.appendSql("WHERE   SEQUENCIA = :SEQUENCIA AND");
				sql.appendSql("        DTINIAQUI = :DTINIAQUI AND ");
				sql.appendSql("        DTFINAQUI = :DTFINAQUI AND ");
				sql.appendSql("        CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			}
			sql.setNamedParameter("DTINIAQUI", periodoAquisitivo.getDTINIAQUI());
			sql.setNamedParameter("DTPREVISTA", null);
			sql.setNamedParameter("DTSAIDA", null);
			sql.setNamedParameter("DTFINAQUI", periodoAquisitivo.getDTFINAQUI());
			sql.setNamedParameter("SEQUENCIA", periodoAquisitivo.getSEQUENCIA());
			sql.setNamedParameter("CODEMP", periodoAquisitivo.getCODEMP());
			sql.setNamedParameter("CODFUNC", periodoAquisitivo.getCODFUNC());
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			sql.setNamedParameter("NUOCOR", nuocor);
			// REFERENCIA is the first day of the month of the latest period's end, taken from
			// getFimPeriodoAqui rather than from the period being settled.
			sql.setNamedParameter("REFERENCIA", TimeUtils.getMonthStart(dtFim));
			sql.setNamedParameter("NUOCORORIGQUITACAO", numUltimaOcor);
			sql.executeUpdate();
			// The occurrence uses the same number stored in NUOCOR above, so the TFPFER row and
			// the TFPOCO record point to each other. Both of its dates are the period end.
			lancaOco(periodoAquisitivo.getCODEMP(), periodoAquisitivo.getCODFUNC(), nuocor, periodoAquisitivo.getDTFINAQUI(), periodoAquisitivo.getDTFINAQUI());
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Returns null when the employee's latest period already has a departure date or when no row
	 * matches.
	 */
	private Timestamp[] getFimPeriodoAqui(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(
					"SELECT DTFINAQUI,DTINIAQUI, DTPREVISTA FROM TFPFER FER INNER JOIN"
							+ " TFPFUN FUN ON FER.CODEMP=FUN.CODEMP AND FER.CODFUNC=FUN.CODFUNC ");
			sql.appendSql(
					"WHERE DTINIAQUI = (SELECT MAX(DTINIAQUI) FROM TFPFER FER WHERE FER.CODEMP=FUN.CODEMP AND FER.CODFUNC=FUN.CODFUNC) AND ");
			sql.appendSql("        DTSAIDA IS NULL AND");
			sql.appendSql("        FUN.CODEMP=:CODEMP AND FUN.CODFUNC=:CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
			if (res.next()) {
				Timestamp[] dts = { res.getTimestamp("DTFINAQUI"), res.getTimestamp("DTPREVISTA"), res.getTimestamp("DTINIAQUI") };
				return dts;
			}
			return null;
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * Requires the two-argument constructor, because it uses dwfFacade and codHistOcor. The dtIni
	 * argument becomes the occurrence start date.
	 */
	private void lancaOco(BigDecimal codEmp, BigDecimal codFunc, BigDecimal nuocor, Timestamp dtIni, Timestamp dtFim) throws Exception {
		// The description spans one year ending at dtFim. Example: dtFim 31/12/2014 gives
		// "01/01/2014 até 31/12/2014".
		String iniPer = TimeUtils.formataDDMMYYYY(TimeUtils.dataAddDay(TimeUtils.dataAddYear(dtFim, -1), 1));
		String fimPer = TimeUtils.formataDDMMYYYY(dtFim);
		DynamicVO ocoVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("RegistroOcorrencia");
		ocoVO.setProperty("CODHISTOCOR", this.codHistOcor);
		ocoVO.setProperty("DTINICOCOR", dtIni);
		ocoVO.setProperty("DTFINALOCOR", dtFim);
		ocoVO.setProperty("DESCROCOR", "Quitação de férias do periodo aquisitivo de " + iniPer + " até " + fimPer);
		// User code zero is stored as the creator of the occurrence.
		ocoVO.setProperty("CODUSU", BigDecimal.ZERO);
		ocoVO.setProperty("CODFUNC", codFunc);
		ocoVO.setProperty("CODEMP", codEmp);
		ocoVO.setProperty("NUOCOR", nuocor);
		this.dwfFacade.createEntity("RegistroOcorrencia", (EntityVO) ocoVO);
	}

	/**
	 * Returns the current highest occurrence number, or 1 when TFPOCO is empty. Callers add one to
	 * obtain a new number.
	 */
	private BigDecimal getMaxNuOco(JdbcWrapper jdbc) throws Exception {
		BigDecimal result = null;
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT MAX(NUOCOR) AS MAX FROM TFPOCO");
		ResultSet res = sql.executeQuery();
		if (res.next()) {
			result = res.getBigDecimal("MAX");
		}
		if (result == null) {
			result = BigDecimal.ONE;
		}
		res.close();
		NativeSql.releaseResources(sql);
		return result;
	}

	private void getCodHistOcor() throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(this.jdbc);
			// MIN returns a single row even when nothing matches, so codHistOcor becomes null in
			// that case rather than staying unset.
			sql.appendSql("SELECT MIN(CODHISTOCOR) AS CODHISTOCOR FROM TFPHIS WHERE QFERAFART133 = 'S'");
			res = sql.executeQuery();
			if (res.next()) {
				this.codHistOcor = res.getBigDecimal("CODHISTOCOR");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}

	// Para todas as ferias onde o abono está como nulo, ajusta para zero
	public void ajustaAbonoNull() throws Exception {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			// Every vacation row whose ABONOPEC is null is set to zero, one update per row.
			List<Ferias> feriasList = Ferias.findByCriteria(jdbc, "ABONOPEC IS NULL", params);

			for (Ferias ferias : feriasList) {
				ferias.setABONOPEC(BigDecimal.ZERO);
				ferias.updateByPK(jdbc);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Forces out-of-range day counts into the range. Null, zero or negative values become 0, and
	 * values above 30 become 30. Example: -5 becomes 0 and 45 becomes 30.
	 */
	public void ajustaNumDiasFer() throws Exception {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			List<Ferias> feriasList = Ferias.findByCriteria(jdbc,
					"NUMDIASFER < 0 OR NUMDIASFER > 30 OR NUMDIASFER IS NULL", params);

			for (Ferias ferias : feriasList) {
				BigDecimal numDiasFer = BigDecimalUtil.getValueOrZero(ferias.getNUMDIASFER());
				boolean zeraNumDiasFer = numDiasFer.compareTo(BigDecimal.ZERO) <= 0;
				ferias.setNUMDIASFER(zeraNumDiasFer ? BigDecimal.ZERO : BigDecimal.valueOf(30L));
				ferias.updateByPK(jdbc);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Runs the three adjustments in a fixed order, so the ATUALFERGOZ pass sees NUMDIASFER values
	 * before they are normalised.
	 */
	public void ajustaFerias() throws Exception {
		ajustaAbonoNull();
		ajustaFerProGoz();
		ajustaNumDiasFer();
	}

	/**
	 * Reads DTINIAQUI from the first row of the resource query, or returns null when there is
	 * none. Any failure is printed and replaced by a SQLException with a fixed message.
	 */
	private Timestamp obterInicioPrimeiroPeriodoQuitado(BigDecimal codEmp, BigDecimal codFunc, Timestamp inicioAfastamento) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(this.jdbc, QuitacaoFeriasHelper.class, "sql/queInicioPrimeiroPeriodoQuitado.sql");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("INIAFAST", inicioAfastamento);
			res = sql.executeQuery();

			if (!res.next()) {
				return null;
			}

			return res.getTimestamp("DTINIAQUI");
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException("Erro ao obter data.");
		} finally {
			DBUtils.closeConnections(res, sql);
		}
	}

	/**
	 * Does nothing when no settled period is found for the absence start.
	 */
	public void atualizarDataLimiteGozoFerias(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataInicioAfastamento, Timestamp dataFimAfastamento) throws Exception {
		Timestamp inicioPrimeiroPeriodoQuitado = obterInicioPrimeiroPeriodoQuitado(codEmp, codFunc, dataInicioAfastamento);

		if (inicioPrimeiroPeriodoQuitado != null) {
			NativeSql sql = null;
			try {
				sql = new NativeSql(this.jdbc, QuitacaoFeriasHelper.class, "sql/queAtualizaDataLimiteGozoFerias.sql");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				// The start of the first settled period is bound as the DTFINAQUI parameter of the
				// update query.
				sql.setNamedParameter("DTFINAQUI", inicioPrimeiroPeriodoQuitado);
				sql.setNamedParameter("DTLIMGOZFER", calcularDataLimiteGozoFerias(dataInicioAfastamento, dataFimAfastamento, inicioPrimeiroPeriodoQuitado));
				sql.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
				throw new SQLException("Erro ao atualizar data.");
			} finally {
				DBUtils.closeConnections(sql);
			}
		}
	}

	/**
	 * Shifts the absence end forward by 365 days minus the days between the absence start and the
	 * first settled period. Example: a difference of 100 gives 265 days after the absence ends.
	 */
	public Timestamp calcularDataLimiteGozoFerias(Timestamp dataInicioAfastamento, Timestamp dataFimAfastamento, Timestamp inicioPrimeiroPeriodoQuitado) {
		int diasTrabalhadosAntesAfastamento = TimeUtils.getDifference(dataInicioAfastamento, inicioPrimeiroPeriodoQuitado);
		return new Timestamp(TimeUtils.add(dataFimAfastamento.getTime(), 365 - diasTrabalhadosAntesAfastamento, Calendar.DAY_OF_YEAR));
	}
}
