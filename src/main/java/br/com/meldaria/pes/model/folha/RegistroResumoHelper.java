/*
 * Builds the payroll summary records (RegistroResumo) for a set of employees that callers first
 * stage in TFPRESTMP under a UUID with insertTableResumoTmp, since the queries here join that
 * table on the UUID. findRegistrosResumo runs the resource SQL narrowed by addFilter, and
 * agregaRegistrosResumo merges every result row into a map of records. Before the loop it loads
 * vacation periods once and, for service-partner grouping, partner assignments once, so each row
 * only does map lookups. deleteTableResumoTmp removes the staged rows afterwards. The instance
 * field caches the partner-zero fallback, so one helper instance reads it at most once.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.jape.util.InMemoryDataSet.DatasetPreparer;
import br.com.meldaria.jape.util.InMemoryDataSet.Filter;
import br.com.meldaria.jape.util.InMemoryDataSet.Filter.Row;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.folha.domain.FuncionarioPK;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import com.google.gson.JsonObject;
import com.meldaria.util.Pair;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class RegistroResumoHelper {

	/**
	 * Fixed key under which the partner-zero fallback is stored in the parceiroZero map.
	 */
	private static final String							PARCEIRO_ZERO						= "parceiroZero";
	/**
	 * Cache key shared by every caller of findAcumuladoresEvento, so all of them read the same
	 * in-memory dataset.
	 */
	public static final String							CACHE_KEY_FIND_ACUMULADORES_EVENTO	= "RegistroResumoHelper.findAcumuladoresEvento.filter.codevento";
	/**
	 * Holds at most one entry, under PARCEIRO_ZERO. It lives per instance, so a new helper repeats
	 * the database lookup in getTomadorZero.
	 */
	private Map<String, ResumoFolhaTomador>				parceiroZero						= new HashMap<String, ResumoFolhaTomador>();

	/**
	 * Opens a session and connection, runs the summary query and aggregates it. The UUID from
	 * params goes both to the filter and to the extra queries so that all of them match the same
	 * staged rows. Resources are closed in finally even when a step throws, and the exception
	 * still propagates.
	 */
	public List<RegistroResumo> findRegistrosResumo( ResumoFolhaParams params ) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		List<RegistroResumo> registros = new ArrayList<RegistroResumo>();
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			sql = new NativeSql( jdbc );
			sql.setScrollableResult( true );
			String strSql = NativeSql.loadSQLFromResource( BibliotecaFolha.class, "sql/queResumoFolhaRegistros.sql" );
			sql.appendSql( strSql );
			// Appends the WHERE clause and binds every named parameter, so it has to run before
			// executeQuery.
			sql = addFilter( sql, params, params.getRandomUUID() );
			rs = sql.executeQuery();

			// Consumes rs to the end while issuing further queries on the same jdbc connection.
			Map<String, RegistroResumo> registrosAgregados = agregaRegistrosResumo( rs, jdbc, params, params.getRandomUUID() );
			registros = buildListRegistrosResumo( registrosAgregados, params );
		} finally {
			DBUtils.closeConnections( rs, sql, jdbc, hnd );
		}

		return registros;
	}

	/**
	 * Loads each partner assignment (TFPTOM) of the staged employees that overlaps the reference
	 * month, then clips its dates to that month.
	 */
	private static List<ResumoFolhaTomador> getAllMovTomadorReferencia( JdbcWrapper jdbc, Timestamp referencia, String randomUUID ) throws Exception {
		NativeSql sql = null;
		ResultSet rsTom = null;
		ResultSet rsParc = null;
		List<ResumoFolhaTomador> tomadores = new ArrayList<ResumoFolhaTomador>();
		Timestamp iniRef = TimeUtils.getMonthStart( referencia );
		Timestamp fimRef = TimeUtils.getMonthEnd( referencia );

		try {
			sql = new NativeSql( jdbc );
			sql.setScrollableResult( true );
			sql.appendSql( "SELECT " );
			sql.appendSql( " TOM.CODEMP, " );
			sql.appendSql( " TOM.CODFUNC, " );
			sql.appendSql( " TOM.CODPARC, " );
			sql.appendSql( " PAR.NOMEPARC, " );
			sql.appendSql( " TOM.DTINICIO, " );
			sql.appendSql( " TOM.DTFIM, " );
			sql.appendSql( " PAR.CGC_CPF " );
			sql.appendSql( " FROM TFPTOM TOM " );
			sql.appendSql( "     INNER JOIN TFPRESTMP TMP ON TMP.CODFUNC = TOM.CODFUNC AND TMP.CODEMP = TOM.CODEMP AND TMP.UUID = :UUID" );
			sql.appendSql( "     INNER JOIN TGFPAR PAR ON PAR.CODPARC = TOM.CODPARC " );
			// Five overlap cases: the assignment starts in the month, it ends in the month, it
			// spans the month start, it spans the month end, or it is open-ended and began by the
			// month start. An open-ended one starting mid-month is caught by the first case.
			sql.appendSql( " WHERE ((TOM.DTINICIO >= :DTINIREF AND TOM.DTINICIO <= :DTFIMREF) " );
			sql.appendSql( " OR (TOM.DTFIM >= :DTINIREF AND TOM.DTFIM <= :DTFIMREF) " );
			sql.appendSql( " OR (:DTINIREF >= TOM.DTINICIO AND :DTINIREF <= TOM.DTFIM) " );
			sql.appendSql( " OR (:DTFIMREF >= TOM.DTINICIO AND :DTFIMREF <= TOM.DTFIM) " );
			sql.appendSql( " OR (TOM.DTFIM IS NULL AND :DTINIREF >= TOM.DTINICIO)) " );
			sql.setNamedParameter( "DTINIREF", iniRef );
			sql.setNamedParameter( "DTFIMREF", fimRef );
			sql.setNamedParameter( "UUID", randomUUID );

			rsTom = sql.executeQuery();
			while ( rsTom.next() ) {
				ResumoFolhaTomador tomador = new ResumoFolhaTomador();
				tomador.setCodEmp( rsTom.getBigDecimal( "CODEMP" ) );
				tomador.setCodFunc( rsTom.getBigDecimal( "CODFUNC" ) );
				tomador.setCodParc( rsTom.getBigDecimal( "CODPARC" ) );
				tomador.setNomeParc( rsTom.getString( "NOMEPARC" ) );
				tomador.setCnpj( rsTom.getString( "CGC_CPF" ) );

				Timestamp dtIniMov = rsTom.getTimestamp( "DTINICIO" );
				Timestamp dtFimMov = rsTom.getTimestamp( "DTFIM" );

				// Clamps the period to the month. For a March reference, 20 Feb to 10 Mar becomes
				// 1 Mar to 10 Mar, and a null end becomes the month end.
				Pair dtIniDtFimAjustada = ajustaDtIniDtFim( iniRef, fimRef, dtIniMov, dtFimMov );
				dtIniMov = (Timestamp) dtIniDtFimAjustada.getFirst();
				dtFimMov = (Timestamp) dtIniDtFimAjustada.getSecond();
				tomador.setDtInicioMov( dtIniMov );
				tomador.setDtFimMov( dtFimMov );

				tomadores.add( tomador );
			}
		} finally {
			DBUtils.closeConnections( sql );
			DBUtils.closeConnections( rsTom, rsParc );
		}

		return tomadores;
	}

	/**
	 * Active days equal the days in the reference month minus the days before admission and the
	 * days after dismissal, counted only when that date falls in the reference month. Taking
	 * getDifference as the day count the existing comment describes, admission on the 11th of a
	 * 30-day month gives 30 − 10 = 20.
	 */
	private static BigDecimal getDiasAtivosNaReferencia( Timestamp iniRef, Timestamp fimRef, Timestamp dtAdmissao, Timestamp dtDemissao ) {
		BigDecimal diasTotaisReferencia = BigDecimal.valueOf( TimeUtils.getLastDayOfMonth( iniRef ) );
		// calcula dias do mes antes da admissao e apos a demissao
		BigDecimal diasNaoAtivos = BigDecimal.ZERO;
		// iniRef and fimRef share one month, so both checks together mean the admission date lies
		// in the reference month.
		if ( TimeUtils.compareDatesEqualsYearMonth( dtAdmissao, iniRef ) && TimeUtils.compareDatesEqualsYearMonth( dtAdmissao, fimRef ) ) {
			int difference = TimeUtils.getDifference( iniRef, dtAdmissao );
			diasNaoAtivos = BigDecimal.valueOf( difference );
		}
		if ( TimeUtils.compareDatesEqualsYearMonth( dtDemissao, iniRef ) && TimeUtils.compareDatesEqualsYearMonth( dtDemissao, fimRef ) ) {
			int difference = TimeUtils.getDifference( dtDemissao, fimRef );
			diasNaoAtivos = diasNaoAtivos.add( BigDecimal.valueOf( difference ) );
		}

		return diasTotaisReferencia.subtract( diasNaoAtivos );
	}

	/**
	 * Returns a Pair whose first value is the start, never before iniRef, and whose second is the
	 * end, never after fimRef. A null start becomes iniRef and a null end becomes fimRef. The
	 * method does not check that the start precedes the end.
	 */
	private static Pair ajustaDtIniDtFim( Timestamp iniRef, Timestamp fimRef, Timestamp dtIni, Timestamp dtFim ) {
		if ( dtIni != null ) {
			if ( dtIni.before( iniRef ) ) {
				dtIni = iniRef;
			}
		} else {
			dtIni = iniRef;
		}
		if ( dtFim != null ) {
			if ( dtFim.after( fimRef ) ) {
				dtFim = fimRef;
			}
		} else {
			dtFim = fimRef;
		}
		return new Pair( dtIni, dtFim );
	}

	/**
	 * Pairs each code in the set with one company and delegates to the list overload.
	 */
	public static void insertTableResumoTmp( String UUID, BigDecimal codEmpresa, Set<BigDecimal> codFuncs ) throws Exception {
		List<FuncionarioPK> funcs = new ArrayList<>();
		for ( BigDecimal funcionario : codFuncs ) {
			funcs.add( new FuncionarioPK( codEmpresa, funcionario ) );
		}
		insertTableResumoTmp( UUID, funcs );
	}

	/**
	 * Each element is cast to BigDecimal while the key list is built. A non-BigDecimal element
	 * throws ClassCastException before any row is inserted.
	 */
	public static void insertTableResumoTmp( String UUID, BigDecimal codEmpresa, Collection<Object> codFuncs ) throws Exception {
		List<FuncionarioPK> funcs = new ArrayList<>();
		for ( Object funcionario : codFuncs ) {
			funcs.add( new FuncionarioPK( codEmpresa, (BigDecimal) funcionario ) );
		}
		insertTableResumoTmp( UUID, funcs );
	}

	/**
	 * Inserts one TFPRESTMP row per key under the given UUID. The statement is reused and batched
	 * 500 at a time. This method uses the facade's JDBC wrapper with its own session instead of a
	 * JapeSession.
	 */
	public static void insertTableResumoTmp( String UUID, List<FuncionarioPK> funcs ) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql( jdbc );
			sql.setReuseStatements( true );
			sql.setBatchUpdateSize( 500 );
			sql.appendSql( "INSERT INTO TFPRESTMP (CODEMP, CODFUNC, UUID) " );
			sql.appendSql( " VALUES (:CODEMP, :CODFUNC, :UUID) " );
			for ( FuncionarioPK funcionario : funcs ) {
				// The statement is reused, so the previous row's bindings are cleared before the
				// next ones are set.
				sql.cleanParameters();
				sql.setNamedParameter( "CODEMP", funcionario.getCodEmp() );
				sql.setNamedParameter( "CODFUNC", funcionario.getCodFunc() );
				sql.setNamedParameter( "UUID", UUID );
				sql.addBatch();
			}
			// Sends the rows queued since the last full batch. With an empty list nothing was
			// queued.
			sql.flushBatchTail();
		} finally {
			DBUtils.closeConnections( sql );
			JdbcWrapper.closeSession( jdbc );
		}

	}

	/**
	 * Deletes every staged row for this UUID, whichever overload inserted it.
	 */
	public static void deleteTableResumoTmp( String UUID ) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			sql = new NativeSql( jdbc );
			sql.appendSql( " DELETE FROM TFPRESTMP WHERE UUID = :UUID " );
			sql.setNamedParameter( "UUID", UUID );
			sql.executeUpdate();
		} finally {
			DBUtils.closeConnections( sql, jdbc, hnd );
		}
	}

	/**
	 * Returns the CODEVENTOCOMP of every TFPEBA row whose CODEVENTOACUM equals codEvento. A
	 * duplicate pair appears once per row, and the list is empty when none match. The whole join
	 * is cached in memory under the shared key, so calls within the dataset's life span filter in
	 * memory instead of querying again.
	 */
	public static List<Integer> findAcumuladoresEvento( final Integer codEvento ) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		List<Integer> acumuladores = new ArrayList<Integer>();

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			String sql = new StringBuilder()
					.append( " SELECT EBA.CODEVENTOCOMP, EBA.CODEVENTOACUM " )
					.append( " FROM TFPEBA EBA INNER JOIN TFPEVE EVE " )
					.append( " ON EBA.CODEVENTOACUM = EVE.CODEVENTO " )
					.toString();
			String cacheKey = CACHE_KEY_FIND_ACUMULADORES_EVENTO;
			InMemoryDataSet memoryDataSet = InMemoryDataSet.getDataSet( cacheKey, jdbc, new DatasetPreparer() {
				public void prepare( NativeSql nativeSql, InMemoryDataSet ds ) throws Exception {
					// 10 × 60000 = 600,000, which is ten minutes if the unit is milliseconds.
					ds.setLifeSpan( 10 * 60000 );
					nativeSql.appendSql( sql );
				}
			} );

			rs = memoryDataSet.query().filter( new Filter() {
				@Override
				public boolean aceptRow( Row r ) {
					// A null codEvento throws NullPointerException as soon as any row is tested.
					return r.asLong( "CODEVENTOACUM" ) == codEvento.intValue();
				}
			} ).exec();

			while ( rs.next() ) {
				acumuladores.add( rs.getInt( "CODEVENTOCOMP" ) );
			}
		} finally {
			DBUtils.closeConnections( jdbc, hnd );
		}
		return acumuladores;
	}

	/**
	 * Record keys are "codEmp:codFunc", plus ":TIPFOLHA" when movements are not grouped, plus the
	 * partner code when grouping by service partner. The LinkedHashMap keeps keys in first-seen
	 * order, which buildListRegistrosResumo later preserves.
	 */
	public Map<String, RegistroResumo> agregaRegistrosResumo( ResultSet rs, JdbcWrapper jdbc, ResumoFolhaParams params, String randomUUID ) throws Exception {
		Map<String, RegistroResumo> mapRegistros = new LinkedHashMap<String, RegistroResumo>();
		List<ResumoFolhaTomador> allMovimentacaoTomador = new ArrayList<ResumoFolhaTomador>();
		Timestamp referencia = params.getFiltro().getReferencia();
		boolean agruparMovimentos = params.getFiltro().isAgruparMovimentos();
		// Partner assignments are only queried for the TomadorServico grouping; otherwise the list
		// stays empty.
		boolean agrupadoPorTomador = params.getAgrupamento().compareTo( AgrupamentoResumo.TomadorServico ) == 0;
		Map<String, List<Pair>> mapFerias = getAllFeriasFunc( jdbc, referencia, randomUUID );
		if ( agrupadoPorTomador ) {
			allMovimentacaoTomador = ( getAllMovTomadorReferencia( jdbc, referencia, randomUUID ) );
		}

		while ( rs.next() ) {
			BigDecimal codEmp = rs.getBigDecimal( "CODEMP" );
			BigDecimal codFunc = rs.getBigDecimal( "CODFUNC" );
			Timestamp dtAdmissao = rs.getTimestamp( "DTADM" );
			Timestamp dtDemissao = rs.getTimestamp( "DTDEM" );
			String keyFunc = codEmp + ":" + codFunc;
			// The lookup happens before TIPFOLHA is appended because the vacation map uses the
			// two-part key.
			List<Pair> listGozosFerias = mapFerias.get( keyFunc );

			if ( !agruparMovimentos ) {
				keyFunc += ":" + rs.getString( "TIPFOLHA" );
			}

			if ( !agrupadoPorTomador ) {
				resultSetToRegistroResumo( rs, mapRegistros, keyFunc, listGozosFerias );
			} else {
				// Yields the employee's partners with proportional indices set, or the single
				// partner-zero entry. Each one is merged under its own key extended with the
				// partner code.
				List<ResumoFolhaTomador> movTomadores = calcIndicePropTomadores( jdbc, allMovimentacaoTomador, codEmp, codFunc, referencia, dtAdmissao, dtDemissao );
				for ( ResumoFolhaTomador tomador : movTomadores ) {
					keyFunc += ":" + tomador.getCodParc();
					resultSetToRegistroResumo( rs, mapRegistros, keyFunc, tomador, listGozosFerias );
				}
			}
		}

		return mapRegistros;
	}

	/**
	 * Maps "codEmp:codFunc" to that employee's vacation periods whose start or end falls in the
	 * reference month. The end is DTSAIDA + NUMDIASFER − 1, so a 20-day vacation from the 10th
	 * ends on the 29th. ORDER BY keeps each list in start order.
	 */
	private Map<String, List<Pair>> getAllFeriasFunc( JdbcWrapper jdbc, Timestamp referencia, String randomUUID ) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		Map<String, List<Pair>> mapFerias = new HashMap<>();

		try {
			sql = new NativeSql( jdbc );
			sql.appendSql( " SELECT FER.CODEMP, FER.CODFUNC, FER.DTSAIDA AS INIGOZOFERIAS, FER.DTSAIDA + FER.NUMDIASFER - 1 AS FIMGOZOFERIAS, FUN.CODCIDTRAB " );
			sql.appendSql( " FROM TFPFER FER INNER JOIN TFPRESTMP TMP " );
			sql.appendSql( "     ON TMP.CODFUNC = FER.CODFUNC " );
			sql.appendSql( "     AND TMP.CODEMP = FER.CODEMP " );
			sql.appendSql( "     AND TMP.UUID = :UUID " );
			sql.appendSql( " INNER JOIN TFPFUN FUN ON(FUN.CODEMP = TMP.CODEMP AND FUN.CODFUNC = TMP.CODFUNC) " );
			sql.appendSql( " WHERE FER.DTSAIDA IS NOT NULL " );
			sql.appendSql( " AND (FER.DTSAIDA BETWEEN :INIREFERENCIA AND :FIMREFERENCIA " );
			sql.appendSql( "     OR FER.DTSAIDA + NUMDIASFER - 1 BETWEEN :INIREFERENCIA AND :FIMREFERENCIA) " );
			sql.appendSql( " ORDER BY FER.DTSAIDA ASC " );
			sql.setNamedParameter( "UUID", randomUUID );
			sql.setNamedParameter( "INIREFERENCIA", TimeUtils.getMonthStart( referencia ) );
			sql.setNamedParameter( "FIMREFERENCIA", TimeUtils.getMonthEnd( referencia ) );
			rs = sql.executeQuery();

			while ( rs.next() ) {
				BigDecimal codEmp = rs.getBigDecimal( "CODEMP" );
				BigDecimal codFunc = rs.getBigDecimal( "CODFUNC" );
				Timestamp dtIniGozo = rs.getTimestamp( "INIGOZOFERIAS" );
				Timestamp dtFimGozo = rs.getTimestamp( "FIMGOZOFERIAS" );
				BigDecimal codCid = rs.getBigDecimal( "CODCIDTRAB" );

				// When the employee has no work city, FeriadoUtilFolha.getCodCid supplies the code
				// passed to getProximoDiaUtil.
				if ( codCid == null ) {
					codCid = FeriadoUtilFolha.getCodCid( codEmp, codFunc );
				}

				// The computed end goes through FeriadoUtilFolha.getProximoDiaUtil with the city
				// and 1, and the adjusted calendar time replaces it.
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime( dtFimGozo );
				FeriadoUtilFolha.getProximoDiaUtil( cal, codCid, 1 );
				dtFimGozo = new Timestamp( cal.getTimeInMillis() );

				String chave = codEmp + ":" + codFunc;

				Pair value = new Pair( dtIniGozo, dtFimGozo );

				if ( mapFerias.get( chave ) == null ) {
					// Arrays.asList is fixed-size, so it is wrapped in an ArrayList to let later
					// periods of the same employee be added.
					mapFerias.put( chave, new ArrayList<>( Arrays.asList( value ) ) );
				} else {
					mapFerias.get( chave ).add( value );
				}
			}

		} finally {
			DBUtils.closeConnections( rs, sql );
		}

		return mapFerias;
	}

	/**
	 * Each of the employee's assignments gets an index equal to getQtdDiasMovTomador() divided by
	 * the active days, at 16 decimals rounded HALF_EVEN, so 10 days out of 30 gives
	 * 0.3333333333333333. This sets the index on the shared list objects themselves, and a zero
	 * active-day count makes divide throw ArithmeticException.
	 */
	private List<ResumoFolhaTomador> calcIndicePropTomadores( JdbcWrapper jdbc, List<ResumoFolhaTomador> allMovimentacaoTomador, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, Timestamp dtAdmissao,
																Timestamp dtDemissao ) throws Exception {
		List<ResumoFolhaTomador> tomadoresCalculados = new ArrayList<ResumoFolhaTomador>();
		Timestamp iniRef = TimeUtils.getMonthStart( referencia );
		Timestamp fimRef = TimeUtils.getMonthEnd( referencia );
		BigDecimal qtdDiasAtivosMes = getDiasAtivosNaReferencia( iniRef, fimRef, dtAdmissao, dtDemissao );
		boolean hasTomador = false;
		for ( ResumoFolhaTomador tomador : allMovimentacaoTomador ) {
			if ( codEmp.compareTo( tomador.getCodEmp() ) == 0 && codFunc.compareTo( tomador.getCodFunc() ) == 0 ) {
				tomador.setIndiceProporcional( tomador.getQtdDiasMovTomador().divide( qtdDiasAtivosMes, 16, RoundingMode.HALF_EVEN ) );
				tomadoresCalculados.add( tomador );
				hasTomador = true;
			}
		}
		// An employee with no assignment in the month is still reported, under the cached
		// partner-zero entry, which gets no index here.
		if ( !hasTomador ) {
			tomadoresCalculados.add( getTomadorZero( jdbc ) );
		}
		return tomadoresCalculados;
	}

	/**
	 * Reads partner code 0. If it is missing, a placeholder with code zero and "<SEM PARCEIRO>" is
	 * built. The result is cached, so the same object is returned to every employee without a
	 * partner.
	 */
	private ResumoFolhaTomador getTomadorZero( JdbcWrapper jdbc ) throws Exception {
		if ( parceiroZero.get( PARCEIRO_ZERO ) != null ) {
			return parceiroZero.get( PARCEIRO_ZERO );
		}
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql( jdbc );
			sql.appendSql( "SELECT PAR.CODPARC, PAR.NOMEPARC FROM TGFPAR PAR WHERE PAR.CODPARC = 0" );
			rs = sql.executeQuery();
			ResumoFolhaTomador movTomador = new ResumoFolhaTomador();
			if ( rs.next() ) {
				movTomador.setCodParc( rs.getBigDecimal( "CODPARC" ) );
				movTomador.setNomeParc( rs.getString( "NOMEPARC" ) );
			} else {
				movTomador.setCodParc( BigDecimal.ZERO );
				movTomador.setNomeParc( "<SEM PARCEIRO>" );
			}
			parceiroZero.put( PARCEIRO_ZERO, movTomador );
			return movTomador;
		} finally {
			DBUtils.closeConnections( rs, sql );
		}
	}

	/**
	 * Used when not grouping by partner, so the header gets a null partner.
	 */
	private void resultSetToRegistroResumo( ResultSet rs, Map<String, RegistroResumo> mapRegistros, String keyFunc, List<Pair> listGozosFerias ) throws Exception {
		resultSetToRegistroResumo( rs, mapRegistros, keyFunc, null, listGozosFerias );
	}

	/**
	 * The first row for a key builds the header and detail and attaches vacations and partner.
	 * Later rows with the same key only fold their values in through updateFromResultSet, so
	 * vacations and partner come from the first row.
	 */
	private void resultSetToRegistroResumo( ResultSet rs, Map<String, RegistroResumo> mapRegistros, String keyFunc, ResumoFolhaTomador tomador, List<Pair> listGozosFerias ) throws Exception {
		if ( mapRegistros.containsKey( keyFunc ) ) {
			mapRegistros.get( keyFunc ).getDetalhamento().updateFromResultSet( rs );
			mapRegistros.get( keyFunc ).getCabecalho().updateFromResultSet( rs );
		} else {
			CabecalhoRegistroResumo cabecalho = CabecalhoRegistroResumo.fromResultSet( rs );

			cabecalho.setGozoDeFerias( listGozosFerias );

			cabecalho.setInfoTomador( tomador );
			DetalhamentoResumo detalhamento = DetalhamentoResumo.fromResultSet( rs );
			RegistroResumo registroResumo = new RegistroResumo( cabecalho, detalhamento );
			mapRegistros.put( keyFunc, registroResumo );
		}
	}

	/**
	 * Returns the records in map iteration order, giving each one the same employee ordering taken
	 * from params.
	 */
	public static List<RegistroResumo> buildListRegistrosResumo( Map<String, RegistroResumo> mapRegistros, ResumoFolhaParams params ) {
		List<RegistroResumo> registros = new ArrayList<RegistroResumo>();
		RegistroResumo registro;
		for ( Entry<String, RegistroResumo> registroResumo : mapRegistros.entrySet() ) {
			registro = registroResumo.getValue();
			registro.setFuncionarioOrdem( params.getFuncionariosOrdem() );
			registros.add( registro );
		}
		return registros;
	}

	/**
	 * UUID is always bound. With no filter the SQL is returned without a WHERE. Every later
	 * condition is joined with AND, so the IMPHOLLERIT clause must come first.
	 */
	public static NativeSql addFilter( NativeSql sql, ResumoFolhaParams resumoFolhaParams, String randonUUID ) {

		sql.setNamedParameter( "UUID", randonUUID );

		if ( resumoFolhaParams.getFiltro() == null ) {
			return sql;
		}

		// When the payroll types include "S", the TFPBAS and TFPFOL markers are replaced with
		// TFPBSU and TFPFSU; otherwise each marker gets its own table name.
		if ( resumoFolhaParams.getFiltro().getTiposFolha().contains( "S" ) ) {
			sql.replaceSQLComment( "TFPBAS", "TFPBSU" );
			sql.replaceSQLComment( "TFPFOL", "TFPFSU" );
		} else {
			sql.replaceSQLComment( "TFPBAS", "TFPBAS" );
			sql.replaceSQLComment( "TFPFOL", "TFPFOL" );
		}

		sql.appendSql( " WHERE EVE.IMPHOLLERIT = 'S' " );

		// DTINIREF receives the reference value exactly as given, while DTFIMREF receives its
		// month end.
		sql.setNamedParameter( "DTINIREF", resumoFolhaParams.getFiltro().getReferencia() );
		sql.setNamedParameter( "DTFIMREF", TimeUtils.getMonthEnd( resumoFolhaParams.getFiltro().getReferencia() ) );

		if ( resumoFolhaParams.getFiltro().getFuncionarios().size() > 0 ) {
		}

		if ( resumoFolhaParams.getFiltro().getReferencia() != null ) {
			sql.appendSql( " AND BAS.REFERENCIA = :REFERENCIA " );
			sql.setNamedParameter( "REFERENCIA", resumoFolhaParams.getFiltro().getReferencia() );
		}

		// Each list filter is added only when non-empty. Quoted IN clauses serve the text columns,
		// and unquoted ones serve the code columns.
		if ( resumoFolhaParams.getFiltro().getTiposFolha().size() > 0 ) {
			sql.appendSql( " AND " + SQLUtils.buildINClauseByValuesWithQuotes( "BAS.TIPFOLHA", resumoFolhaParams.getFiltro().getTiposFolha() ) );
		}

		if ( resumoFolhaParams.getFiltro().getCargos().size() > 0 ) {
			sql.appendSql( " AND " + SQLUtils.buildINClauseByValues( "FUN.CODCARGO", resumoFolhaParams.getFiltro().getCargos() ) );
		}

		if ( resumoFolhaParams.getFiltro().getCodCategESocial() != null ) {
			sql.appendSql( " AND FUN.CODCATEGESOCIAL = :CODCATEGESOCIAL " );
			sql.setNamedParameter( "CODCATEGESOCIAL", resumoFolhaParams.getFiltro().getCodCategESocial() );
		}

		if ( resumoFolhaParams.getFiltro().getSituacoes().size() > 0 ) {
			sql.appendSql( " AND " + SQLUtils.buildINClauseByValuesWithQuotes( "FUN.SITUACAO", resumoFolhaParams.getFiltro().getSituacoes() ) );
		}

		if ( resumoFolhaParams.getFiltro().getSindicatos().size() > 0 ) {
			sql.appendSql( " AND " + SQLUtils.buildINClauseByValues( "FUN.CODSIND", resumoFolhaParams.getFiltro().getSindicatos() ) );
		}

		if ( resumoFolhaParams.getFiltro().getDepartamentos().size() > 0 ) {
			sql.appendSql( " AND " + SQLUtils.buildINClauseByValues( "FUN.CODDEP", resumoFolhaParams.getFiltro().getDepartamentos() ) );
		}

		if ( resumoFolhaParams.getFiltro().getSeqFolha() != null ) {
			sql.appendSql( " AND SEQFOLHA = :SEQFOLHA " );
			sql.setNamedParameter( "SEQFOLHA", resumoFolhaParams.getFiltro().getSeqFolha() );
		}
		
		if (resumoFolhaParams.getFiltro().getDataRefMesAdm() != null) {
            sql.appendSql(" AND FUN.DTADM = :DATAREFMESADM ");
            sql.setNamedParameter("DATAREFMESADM", resumoFolhaParams.getFiltro().getDataRefMesAdm());
        }

		return sql;
	}

	/**
	 * Wraps each string in single quotes and joins them with commas, so ["F","S"] gives 'F','S'
	 * and an empty list gives "".
	 */
	public static String listStringJoin( List<String> listString ) {
		StringBuilder stringBuilder = new StringBuilder();
		for ( String string : listString ) {
			if ( stringBuilder.length() > 0 ) {
				stringBuilder.append( "," );
			}
			stringBuilder.append( "'" + string + "'" );
		}
		return stringBuilder.toString();
	}

	/**
	 * Copies only the three ordering keys from the request into a new object and saves it as
	 * configuration 19. Gson's JsonObject.add stores a JsonNull for any key missing from the
	 * request.
	 */
	public static void insertConfigOrdernacao( JsonObject requestBody ) {
		JsonObject configOrdenacao = new JsonObject();
		configOrdenacao.add( "ordenacaoFuncionarios", requestBody.get( "ordenacaoFuncionarios" ) );
		configOrdenacao.add( "ordenacaoAgrupamento", requestBody.get( "ordenacaoAgrupamento" ) );
		configOrdenacao.add( "agrupaPor", requestBody.get( "agrupaPor" ) );
		FolhaConfigUtils.saveConfiguration( configOrdenacao, 19 );
	}

}
