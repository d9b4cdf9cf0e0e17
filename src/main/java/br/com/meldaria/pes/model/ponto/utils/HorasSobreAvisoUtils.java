/*
 * Reads, creates, edits and deletes time-window records in TFPSBA, the employee links to them in
 * TFPSBAF and the repetition settings of record series in TFPSBAG. The database methods open their
 * own NativeSql on the given JdbcWrapper and release it in finally. A repeated series is made by
 * insertGrupoSobreAviso followed by lancaSobreAvisoLote. The batch methods pick one record, the
 * rest of its group from its start on, or the whole group by an option letter, then call the
 * single-record method per row and collect failures as JSON error objects instead of stopping.
 * Links are only added or removed after podeIncluirFunc or podeExcluirFuncionario check work
 * schedules, overlapping records and closed time-sheet days, and rows written to TFPSBA and
 * TFPSBAF carry the current user and time.
 */
package br.com.meldaria.pes.model.ponto.utils;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class HorasSobreAvisoUtils {

	/**
	 * Lists the records linked to the employee whose start falls within the calendar day of data,
	 * from day start to day end, as objects with INICIO and FIM formatted as HHmm, so 18:30
	 * becomes "1830". A record that began the previous day is not matched even if it ends on this
	 * day.
	 */
	public static JsonArray getHorasSobreAviso(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp data) throws Exception {
		JsonArray horasSA = new JsonArray();
		String query = "SELECT * FROM TFPSBA WHERE DTINICIO >= :DTINICIO AND DTINICIO <= :DTFIM AND CODSOBREAVISO IN (SELECT CODSOBREAVISO FROM TFPSBAF WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC)";
		
		NativeSql sql = null;
		ResultSet rs = null;
		SimpleDateFormat sdfTime = new SimpleDateFormat("HHmm");
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			// Both bounds come from the same instant, so the window is one whole day whatever time
			// of day data carries.
			sql.setNamedParameter("DTINICIO", new Timestamp(TimeUtils.getDayStart(data.getTime())));
			sql.setNamedParameter("DTFIM", new Timestamp(TimeUtils.getDayEnd(data.getTime())));
			
			rs = sql.executeQuery();
			
			if (rs.next()) {
				
				JsonObject horaSA = new JsonObject();
				horaSA.addProperty("INICIO", sdfTime.format(rs.getTimestamp("DTINICIO")));
				horaSA.addProperty("FIM", sdfTime.format(rs.getTimestamp("DTFIM")));
				
				horasSA.add(horaSA);
				
			}
			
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
		
		return horasSA;
		
	}
	
	/**
	 * Uses the same day window and employee filter as getHorasSobreAviso and adds the difference
	 * TimeUtils.getDifferenceInMinutes reports between the matched row's DTINICIO and DTFIM to
	 * zero; with no match the result is BigDecimal.ZERO.
	 */
	public static BigDecimal getTotalHorasSobreAviso(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp data) throws Exception {
		BigDecimal total = BigDecimal.ZERO;
		String query = "SELECT * FROM TFPSBA WHERE DTINICIO >= :DTINICIO AND DTINICIO <= :DTFIM AND CODSOBREAVISO IN (SELECT CODSOBREAVISO FROM TFPSBAF WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC)";
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINICIO", new Timestamp(TimeUtils.getDayStart(data.getTime())));
			sql.setNamedParameter("DTFIM", new Timestamp(TimeUtils.getDayEnd(data.getTime())));
			
			rs = sql.executeQuery();
			
			if (rs.next()) {

				Timestamp dtInicio = rs.getTimestamp("DTINICIO");
				Timestamp dtFim = rs.getTimestamp("DTFIM");
				// The difference converts exactly into a BigDecimal with scale zero.
				BigDecimal diff = new BigDecimal(TimeUtils.getDifferenceInMinutes(dtInicio, dtFim));
				total = total.add(diff);
			}
			
		} catch(Exception e) {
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
		
		return total;
	}
	
	
	/**
	 * Decides whether a record may be deleted: false when any employee linked to it has a closed
	 * time-sheet day (FECHADO 'S') between the start of the record's first day and the end of its
	 * last day. An unknown code raises PES_E00482. deletaSobreAviso calls it before anything is
	 * removed.
	 */
	public static boolean podeExcluirSobreAviso(JdbcWrapper jdbc, BigDecimal codSobreAviso) throws Exception {
		boolean podeExcluir = true;
		
		NativeSql sql = null;
		ResultSet rs = null;
		Timestamp dhInicio = null;
		Timestamp dhFim = null;
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql("SELECT * FROM TFPSBA WHERE CODSOBREAVISO = :CODSOBREAVISO");
			sql.setNamedParameter("CODSOBREAVISO", codSobreAviso);
			
			rs = sql.executeQuery();
			
			if (rs.next()) {
				// Widening to whole days means a closed day blocks the delete even when the record
				// covers only part of it, e.g. a record from 22:00 to 02:00 checks both calendar
				// days in full.
				dhInicio = new Timestamp(TimeUtils.getDayStart(rs.getTimestamp("DTINICIO").getTime()));
				dhFim = new Timestamp(TimeUtils.getDayEnd(rs.getTimestamp("DTFIM").getTime()));
			} else
				throw SKError.registry(TSLevel.ERROR, "PES_E00482", new Exception("Sobre aviso com c\u00f3digo " + codSobreAviso + " n\u00e3o existe!"));
			
			// The same NativeSql is reused for the second query, so the first result set is closed
			// and the SQL text reset; the CODSOBREAVISO binding is not cleared and is used again
			// by the EXISTS clause.
			rs.close();
			sql.resetSqlBuf();
			sql.appendSql("SELECT 1 FROM TFPPONFECHAMENTO PON WHERE PON.DTMOV >= :DHINICIO AND PON.DTMOV <= :DHFIM ");
			sql.appendSql("AND EXISTS (SELECT 1 FROM TFPSBAF WHERE CODEMP = PON.CODEMP AND CODFUNC = PON.CODFUNC AND CODSOBREAVISO = :CODSOBREAVISO) ");
			sql.appendSql("AND PON.FECHADO = 'S'");
			sql.setNamedParameter("DHINICIO", dhInicio);
			sql.setNamedParameter("DHFIM", dhFim);
			
			rs = sql.executeQuery();
			
			if (rs.next())
				podeExcluir = false;
			
		} catch(Exception e) {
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

		return podeExcluir;
		
	}
	
	/**
	 * Same closed-day test as podeExcluirSobreAviso but for the single employee given by CODEMP
	 * and CODFUNC, over the whole days the record spans; whether that employee is linked to the
	 * record is not checked here. An unknown record raises PES_E00483. deleteFuncs and
	 * deleteAllFuncs call it per employee before unlinking.
	 */
	public static boolean podeExcluirFuncionario(JdbcWrapper jdbc, BigDecimal codSobreAviso, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		boolean podeExcluir = true;
		
		NativeSql sql = null;
		ResultSet rs = null;
		Timestamp dhInicio = null;
		Timestamp dhFim = null;
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql("SELECT * FROM TFPSBA WHERE CODSOBREAVISO = :CODSOBREAVISO");
			sql.setNamedParameter("CODSOBREAVISO", codSobreAviso);
			
			rs = sql.executeQuery();
			
			if (rs.next()) {
				dhInicio = new Timestamp(TimeUtils.getDayStart(rs.getTimestamp("DTINICIO").getTime()));
				dhFim = new Timestamp(TimeUtils.getDayEnd(rs.getTimestamp("DTFIM").getTime()));
			} else
				throw SKError.registry(TSLevel.ERROR, "PES_E00483", new Exception("Sobre aviso com c\u00f3digo " + codSobreAviso + " n\u00e3o existe!"));
			
			rs.close();
			sql.resetSqlBuf();
			sql.appendSql("SELECT 1 FROM TFPPONFECHAMENTO PON WHERE PON.DTMOV >= :DHINICIO AND PON.DTMOV <= :DHFIM AND PON.FECHADO = 'S' AND PON.CODEMP = :CODEMP AND PON.CODFUNC = :CODFUNC");
			sql.setNamedParameter("DHINICIO", dhInicio);
			sql.setNamedParameter("DHFIM", dhFim);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			rs = sql.executeQuery();
			
			if (rs.next())
				podeExcluir = false;
			
		} catch(Exception e) {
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

		return podeExcluir;
		
	}
	
	/**
	 * Inserts one TFPSBA row under a code chosen by the caller (lancaSobreAvisoLote takes it from
	 * FolhaUtils.getNewId), stamping CODUSU with the logged-in user and DHALTER with the current
	 * time; CODGRUPO ties the row to a TFPSBAG group.
	 */
	public static void insertSobreAviso(JdbcWrapper jdbc, BigDecimal CODSOBREAVISO, Timestamp DTINICIO, Timestamp DTFIM, String OBSERVACAO, BigDecimal CODGRUPO) throws Exception {
		NativeSql sql = null;
		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPSBA (CODSOBREAVISO, DTINICIO, DTFIM, OBSERVACAO, CODUSU, DHALTER, CODGRUPO) ");
			sql.appendSql("VALUES (:CODSOBREAVISO, :DTINICIO, :DTFIM, :OBSERVACAO, :CODUSU, :DHALTER, :CODGRUPO)");
			sql.setNamedParameter("CODSOBREAVISO", CODSOBREAVISO);
			sql.setNamedParameter("DTINICIO", DTINICIO);
			sql.setNamedParameter("DTFIM", DTFIM);
			sql.setNamedParameter("OBSERVACAO", OBSERVACAO);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("DHALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODGRUPO", CODGRUPO);
			
			sql.executeUpdate();
			
		} catch(Exception e) {
			throw e;
		} finally {
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
		}
		
	}
	
	/**
	 * Rewrites every editable column of the row with this CODSOBREAVISO and restamps user and
	 * time; this method does not check that the row exists.
	 */
	public static void updateSobreAviso(JdbcWrapper jdbc, BigDecimal CODSOBREAVISO, Timestamp DTINICIO, Timestamp DTFIM, String OBSERVACAO, BigDecimal CODGRUPO) throws Exception {
		NativeSql sql = null;
		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPSBA SET DTINICIO = :DTINICIO, DTFIM = :DTFIM, OBSERVACAO = :OBSERVACAO, ");
			sql.appendSql("CODUSU = :CODUSU, DHALTER = :DHALTER, CODGRUPO = :CODGRUPO WHERE CODSOBREAVISO = :CODSOBREAVISO");
			sql.setNamedParameter("CODSOBREAVISO", CODSOBREAVISO);
			sql.setNamedParameter("DTINICIO", DTINICIO);
			sql.setNamedParameter("DTFIM", DTFIM);
			sql.setNamedParameter("OBSERVACAO", OBSERVACAO);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("DHALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODGRUPO", CODGRUPO);
			
			sql.executeUpdate();
			
		} catch(Exception e) {
			throw e;
		} finally {
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
		}
		
	}
	
	/**
	 * Stores the repetition options of a series as a new TFPSBAG row and returns its new CODGRUPO,
	 * which the caller passes on to lancaSobreAvisoLote so every generated record points at the
	 * group. OPCOESREPETE uses the keys getGrupoJson produces, with DATAFIM as dd/MM/yyyy text and
	 * the weekday flags under DIASSEMANA stored in column SEMANA.
	 */
	public static BigDecimal insertGrupoSobreAviso(JdbcWrapper jdbc, JsonObject OPCOESREPETE) throws Exception {
		NativeSql sql = null;
		// The id is taken before the try, so a failure there reaches the caller with no NativeSql
		// to release.
		BigDecimal CODGRUPO = FolhaUtils.getNewId(jdbc, "TFPSBAG", "CODGRUPO");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPSBAG (CODGRUPO, QUANTIDADE, REPETICAO, TERMINO, COMPARECER, DATAFIM, QTDAPOS, SEMANA) ");
			sql.appendSql("VALUES (:CODGRUPO, :QUANTIDADE, :REPETICAO, :TERMINO, :COMPARECER, :DATAFIM, :QTDAPOS, :SEMANA)");
			sql.setNamedParameter("CODGRUPO", CODGRUPO);
			sql.setNamedParameter("QUANTIDADE", JsonUtils.getBigDecimal(OPCOESREPETE, "QUANTIDADE"));
			sql.setNamedParameter("REPETICAO", JsonUtils.getString(OPCOESREPETE, "REPETICAO"));
			sql.setNamedParameter("TERMINO", JsonUtils.getString(OPCOESREPETE, "TERMINO"));
			sql.setNamedParameter("COMPARECER", JsonUtils.getString(OPCOESREPETE, "COMPARECER"));
			// A DATAFIM not matching dd/MM/yyyy makes sdf.parse throw ParseException and nothing
			// is inserted.
			sql.setNamedParameter("DATAFIM", new Timestamp(sdf.parse(JsonUtils.getString(OPCOESREPETE, "DATAFIM")).getTime()));
			sql.setNamedParameter("QTDAPOS", JsonUtils.getBigDecimal(OPCOESREPETE, "QTDAPOS"));
			sql.setNamedParameter("SEMANA", JsonUtils.getString(OPCOESREPETE, "DIASSEMANA"));
			
			sql.executeUpdate();
			
		} catch(Exception e) {
			throw e;
		} finally {
			
			if ( sql != null ) {
				NativeSql.releaseResources( sql );
				sql = null;
			}
			
		}
		
		return CODGRUPO;
		
	}
	
	/**
	 * Generates the records of a series described by OPCOESREPETE, starting at DTINICIO to DTFIM
	 * and keeping that length for each occurrence. REPETICAO selects the step: S jumps to the next
	 * flagged weekday, D adds QUANTIDADE days, M adds whole months. TERMINO E ends the series by
	 * comparing a start date with DATAFIM; any other value stops after QTDAPOS records, so QTDAPOS
	 * 3 yields exactly three inserts.
	 */
	public static void lancaSobreAvisoLote(JdbcWrapper jdbc, Timestamp DTINICIO, Timestamp DTFIM, String OBSERVACAO, JsonObject OPCOESREPETE, BigDecimal CODGRUPO) throws Exception {
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		String TERMINO = JsonUtils.getString(OPCOESREPETE, "TERMINO");
		String REPETICAO = JsonUtils.getString(OPCOESREPETE, "REPETICAO");
		BigDecimal QUANTIDADE = JsonUtils.getBigDecimal(OPCOESREPETE, "QUANTIDADE");
		BigDecimal QTDAPOS = JsonUtils.getBigDecimal(OPCOESREPETE, "QTDAPOS");
		Timestamp DTFIMREPETICAO = new Timestamp(sdf.parse(JsonUtils.getString(OPCOESREPETE, "DATAFIM")).getTime());
		String SEMANA = JsonUtils.getString(OPCOESREPETE, "DIASSEMANA");

		
		// Seven flags indexed as Calendar.DAY_OF_WEEK minus one, so index 0 is Sunday; DIASSEMANA
		// is a comma-separated list where S marks a day, e.g. "N,S,N,S,N,N,N" marks Monday and
		// Wednesday. Missing trailing entries stay false.
		boolean[] semanaArray = new boolean[] {false, false, false, false, false, false, false};
		String[] semanaSplit = SEMANA.split(",");
		for( int i = 0; i < semanaSplit.length; i++) {
			semanaArray[i] = "S".equals(semanaSplit[i]);
		}
		
		int processados = 0;
		int meses = 0;
		Timestamp DTINICIOBASE = DTINICIO;
		// Kept so monthly steps can rebuild DTFIM from each new start at the original length.
		long duracao = DTFIM.getTime() - DTINICIO.getTime();
		while(true) {
			
			// Counted before the insert, so an occurrence whose insert fails still counts toward
			// QTDAPOS.
			processados++;
			
			try {
				
				// Each occurrence gets a fresh code; an exception here is printed and the loop
				// goes on to the next date.
				BigDecimal CODSOBREAVISO = FolhaUtils.getNewId(jdbc, "TFPSBA", "CODSOBREAVISO");
				insertSobreAviso(jdbc, CODSOBREAVISO, DTINICIO, DTFIM, OBSERVACAO, CODGRUPO);
				
			} catch(Exception e) {	
				e.printStackTrace();
			}
			
			// Weekly steps move before the end test, so with TERMINO E the test sees the upcoming
			// start; D and M steps move after it, so the test sees the start just inserted.
			if("S".equals(REPETICAO)) {
				
				// QUANTIDADE acts as the week interval here; see getDiffParaProximoDia.
				int diff = getDiffParaProximoDia(semanaArray, DTINICIO, QUANTIDADE.intValue());
				DTINICIO = TimeUtils.dataAddDay(DTINICIO, diff);
				DTFIM = TimeUtils.dataAddDay(DTFIM, diff);
				
			}
			
			if("E".equals(TERMINO)) {
				
				if(DTINICIO.after(DTFIMREPETICAO)) {
					break;
				}
				
			} else {
				// QTDAPOS is read only when TERMINO is not E, and must then be present.
				if(processados >= QTDAPOS.intValue()) {
					break;
				}
			}
			
			if("D".equals(REPETICAO)) {
				
				DTINICIO = TimeUtils.dataAddDay(DTINICIO, QUANTIDADE.intValue());
				DTFIM = TimeUtils.dataAddDay(DTFIM, QUANTIDADE.intValue());

			} else if("M".equals(REPETICAO)) {

				meses++;
				// Months are added to the first start each time rather than to the previous one,
				// e.g. the third occurrence is DTINICIOBASE plus two months, and DTFIM follows at
				// the original duration.
				DTINICIO = TimeUtils.dataAdd(DTINICIOBASE, meses, Calendar.MONTH);
				DTFIM = new Timestamp(DTINICIO.getTime() + duracao);


			}
			
		}		
		
	}
	
	/**
	 * Returns how many days to move from inicio to the next weekday flagged in semana, adding
	 * (quantidade - 1) weeks when that day falls in a later week. It steps forward one day at a
	 * time for up to seven days; the first flagged weekday sets diff to the difference
	 * TimeUtils.getDifference reports between the two day starts. A hit whose weekday number is
	 * not greater than the start's means the week wrapped: from a Friday with only Monday flagged
	 * and quantidade 2, the gap to Monday gets 7 more days. With no flags diff stays 1.
	 */
	public static int getDiffParaProximoDia(boolean[] semana, Timestamp inicio, int quantidade) {
		
		int diff = 1;
		Timestamp dtAux = inicio;
		// Calendar.getInstance uses the default time zone, so weekdays are those of the server's
		// zone.
		Calendar c = Calendar.getInstance();
		c.setTime(dtAux);
		int diaSemanaInicio = c.get(Calendar.DAY_OF_WEEK);
		boolean trocouSemana = false;

		for (int i = 0; i < 7; i++) {
			
			dtAux = TimeUtils.dataAddDay(dtAux, 1);
			c = Calendar.getInstance();
			c.setTime(dtAux);
			int diaSemana = c.get(Calendar.DAY_OF_WEEK);
			
			// semana needs seven entries, Sunday first, because DAY_OF_WEEK runs from 1 (Sunday)
			// to 7; if only the start's own weekday is flagged, the seventh step reaches it and
			// counts as a week change.
			if (semana[diaSemana-1]) {
				
				diff = TimeUtils.getDifference(new Timestamp(TimeUtils.getDayStart(inicio.getTime())), new Timestamp(TimeUtils.getDayStart(dtAux.getTime())));
				if (diaSemana <= diaSemanaInicio) {
					trocouSemana = true;
				}
				break;
				
			}
			
		}
		
		if (trocouSemana) {
			diff = diff + (7 * (quantidade - 1));
		}
		
		return diff;
	}
	
	/**
	 * Applies new times of day, OBSERVACAO and CODGRUPO to a set of records while keeping each
	 * record's own dates. OPCAOLOTE E or null picks CODSOBREAVISO alone, S its group from its
	 * start on, T the whole group. Each record first has its employee links removed through
	 * deleteAllFuncs; if any link is blocked by a closed day, PES_E00484 is raised inside the loop
	 * and the record is listed with CODSOBREAVISO, DTINICIO and OBSERVACAO instead of being
	 * updated. Links that could be removed stay removed even then.
	 */
	public static JsonArray updateSobreAvisoLote(JdbcWrapper jdbc, BigDecimal CODSOBREAVISO, Timestamp DTINICIO, Timestamp DTFIM, String OBSERVACAO, BigDecimal CODGRUPO, String OPCAOLOTE) throws Exception {
		
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray erros = new JsonArray();
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		
		String horaIni = null;
		String horaFim = null;
		
		try {
			
			// Only HH:mm of the new start and end are kept; their dates are discarded.
			horaIni = sdfTime.format(DTINICIO);
			horaFim = sdfTime.format(DTFIM);
			
			sql = new NativeSql(jdbc);
			
			if ("E".equals(OPCAOLOTE) || OPCAOLOTE == null) {
				sql.appendSql("SELECT * FROM TFPSBA WHERE CODSOBREAVISO = :CODSOBREAVISO");
			} else if ("S".equals(OPCAOLOTE)) {
				sql.appendSql("SELECT * FROM TFPSBA WHERE CODGRUPO = :CODGRUPO AND DTINICIO >= (SELECT DTINICIO FROM TFPSBA WHERE CODSOBREAVISO = :CODSOBREAVISO)");
			} else if ("T".equals(OPCAOLOTE)) {
				sql.appendSql("SELECT * FROM TFPSBA WHERE CODGRUPO = :CODGRUPO");
			}
			
			sql.setNamedParameter("CODSOBREAVISO", CODSOBREAVISO);
			sql.setNamedParameter("CODGRUPO", CODGRUPO);
			
			res = sql.executeQuery();
			
			while(res.next()) {
				
				try {

					JsonArray errosFunc = deleteAllFuncs(jdbc, res.getBigDecimal("CODSOBREAVISO"));
					if (errosFunc != null && errosFunc.size() > 0) {
						throw SKError.registry(TSLevel.ERROR, "PES_E00484", new Exception());
					}

					// Each record's dates are recombined with the new times: a record from 18:00
					// one day to 06:00 the next, with new times 20:00 and 08:00, becomes 20:00 to
					// 08:00 on those same two days.
					String dtIni = sdfDate.format(res.getTimestamp("DTINICIO"));
					String dtFim = sdfDate.format(res.getTimestamp("DTFIM"));
					
					Timestamp iniAux = new Timestamp(sdf.parse(dtIni + " " + horaIni).getTime());
					Timestamp fimAux = new Timestamp(sdf.parse(dtFim + " " + horaFim).getTime());
					
					// The CODGRUPO passed in replaces the group on every updated record.
					updateSobreAviso(jdbc, res.getBigDecimal("CODSOBREAVISO"), iniAux, fimAux, OBSERVACAO, CODGRUPO);
					
				} catch(Exception e) {
					
					JsonObject erro = new JsonObject();
					erro.addProperty("CODSOBREAVISO", res.getBigDecimal("CODSOBREAVISO"));
					erro.addProperty("DTINICIO", sdfDate.format(res.getTimestamp("DTINICIO")));
					erro.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
					
					erros.add(erro);
					
				}
				
			}
			
		} catch(Exception e) {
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
		
		return erros;
		
	}
	
	/**
	 * Unlinks the given employees (objects with CODEMP and CODFUNC) from one record, skipping each
	 * one whose podeExcluirFuncionario check finds a closed day; skipped ones are returned with
	 * CODEMP, CODFUNC and the record's start date as dd/MM/yyyy. An unknown record raises
	 * PES_E00485 before anything is deleted.
	 */
	public static JsonArray deleteFuncs(JdbcWrapper jdbc, BigDecimal CODSOBREAVISO, JsonArray funcionarios) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		
		JsonArray erros = new JsonArray();
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		String dtInicio = null;
		
		try {
		
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql("SELECT * FROM TFPSBA WHERE CODSOBREAVISO = :CODSOBREAVISO");
			sql.setNamedParameter("CODSOBREAVISO", CODSOBREAVISO);
			
			res = sql.executeQuery();
			if (res.next()) {
				dtInicio = sdf.format(res.getTimestamp("DTINICIO"));
			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E00485", new Exception("Sobre aviso com c\u00f3digo " + CODSOBREAVISO + " n\u00e3o existe!"));
			}
			
			// Clearing both buffer and bindings lets the DELETE start empty; CODSOBREAVISO is then
			// bound once and only CODEMP and CODFUNC change per employee.
			sql.resetSqlBuf();
			sql.cleanParameters();
			
			sql.appendSql("DELETE FROM TFPSBAF "
					+ "\tWHERE CODSOBREAVISO = :CODSOBREAVISO AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
					
			sql.setNamedParameter("CODSOBREAVISO", CODSOBREAVISO);
			
			for(Iterator<JsonElement> ite = funcionarios.iterator(); ite.hasNext();) {
				
				JsonObject func = ite.next().getAsJsonObject();
				
				BigDecimal CODEMP = JsonUtils.getBigDecimal(func, "CODEMP");
				BigDecimal CODFUNC = JsonUtils.getBigDecimal(func, "CODFUNC");
				
				sql.setNamedParameter("CODEMP", CODEMP);
				sql.setNamedParameter("CODFUNC", CODFUNC);
				
				// The check runs on its own NativeSql, so the parameters already bound on sql are
				// left as they are; a blocked employee skips executeUpdate.
				if (!podeExcluirFuncionario(jdbc, CODSOBREAVISO, CODEMP, CODFUNC)) {
					
					JsonObject erro = new JsonObject();
					erro.addProperty("CODEMP", CODEMP);
					erro.addProperty("CODFUNC", CODFUNC);
					erro.addProperty("DTINICIO", dtInicio);
					
					erros.add(erro);
					
					continue;
					
				}
				
				sql.executeUpdate();

			}

		} catch(Exception e) {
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
		
		return erros;
		
	}
	
	/**
	 * Runs deleteFuncs with the same employee list for each record chosen by OPCAOLOTE (E or null
	 * one record, S the rest of the group from its start, T the whole group). Per-employee
	 * refusals are merged into the result; a record whose deleteFuncs throws is added as one entry
	 * with CODSOBREAVISO, DTINICIO and OBSERVACAO, and the loop goes on.
	 */
	public static JsonArray deleteFuncsEmLote(JdbcWrapper jdbc, BigDecimal CODSOBREAVISO, BigDecimal CODGRUPO, String OPCAOLOTE, JsonArray funcionarios) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		
		JsonArray erros = new JsonArray();
		
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		
		try {
			
			sql = new NativeSql(jdbc);

			if ("E".equals(OPCAOLOTE) || OPCAOLOTE == null) {
				sql.appendSql("SELECT * FROM TFPSBA WHERE CODSOBREAVISO = :CODSOBREAVISO");
			} else if ("S".equals(OPCAOLOTE)) {
				sql.appendSql("SELECT * FROM TFPSBA WHERE CODGRUPO = :CODGRUPO AND DTINICIO >= (SELECT DTINICIO FROM TFPSBA WHERE CODSOBREAVISO = :CODSOBREAVISO)");
			} else if ("T".equals(OPCAOLOTE)) {
				sql.appendSql("SELECT * FROM TFPSBA WHERE CODGRUPO = :CODGRUPO");
			}

			sql.setNamedParameter("CODSOBREAVISO", CODSOBREAVISO);
			sql.setNamedParameter("CODGRUPO", CODGRUPO);
			
			res = sql.executeQuery();
			
			while(res.next()) {
				
				try {
					
					JsonArray aux = deleteFuncs(jdbc, res.getBigDecimal("CODSOBREAVISO"), funcionarios);
					erros.addAll(aux);
					
				} catch(Exception e) {
					JsonObject erro = new JsonObject();
					erro.addProperty("CODSOBREAVISO", res.getBigDecimal("CODSOBREAVISO"));
					erro.addProperty("DTINICIO", sdfDate.format(res.getTimestamp("DTINICIO")));
					erro.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
					
					erros.add(erro);
				}
				
			}
			
		} catch(Exception e) {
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
		
		return erros;
		
	}
	
	/**
	 * Removes each employee link of one record whose employee has no closed day in the record's
	 * span and returns the others as CODEMP/CODFUNC entries; updateSobreAvisoLote treats a
	 * non-empty result as failure. The DELETE is prepared once with CODSOBREAVISO and rebound per
	 * TFPSBAF row read; reading and deleting use separate NativeSql objects, one holding the open
	 * result set while the other executes.
	 */
	public static JsonArray deleteAllFuncs(JdbcWrapper jdbc, BigDecimal CODSOBREAVISO) throws Exception {
		NativeSql sql = null;
		NativeSql sqlDelete = null;
		ResultSet res = null;
		
		JsonArray erros = new JsonArray();
		
		try {
			sqlDelete = new NativeSql(jdbc);
			sqlDelete.setReuseStatements(true);
			sqlDelete.appendSql("DELETE FROM TFPSBAF WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODSOBREAVISO = :CODSOBREAVISO");
			sqlDelete.setNamedParameter("CODSOBREAVISO",CODSOBREAVISO);
			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPSBAF WHERE CODSOBREAVISO = :CODSOBREAVISO");
			sql.setNamedParameter("CODSOBREAVISO",CODSOBREAVISO);
			
			res = sql.executeQuery();
			
			while(res.next()) {
				
				if (!podeExcluirFuncionario(jdbc, CODSOBREAVISO, res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"))) {
					
					JsonObject erro = new JsonObject();
					erro.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
					erro.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
					
					erros.add(erro);
					continue;
					
				}
				
				sqlDelete.setNamedParameter("CODEMP", res.getBigDecimal("CODEMP"));
				sqlDelete.setNamedParameter("CODFUNC", res.getBigDecimal("CODFUNC"));
				
				sqlDelete.executeUpdate();
				
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			
			if (sqlDelete != null) {
				NativeSql.releaseResources(sqlDelete);
				sqlDelete = null;
			}
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
			
		}
		
		return erros;
		
	}
	
	/**
	 * Rebuilds the OPCOESREPETE-style object of a group from TFPSBAG, with DATAFIM formatted
	 * dd/MM/yyyy and SEMANA exposed as DIASSEMANA, the keys insertGrupoSobreAviso and
	 * lancaSobreAvisoLote read. A missing group raises PES_E00486.
	 */
	public static JsonObject getGrupoJson(JdbcWrapper jdbc, BigDecimal CODGRUPO) throws Exception {
		
		JsonObject grupo = new JsonObject();
		
		NativeSql sql = null;
		ResultSet res = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPSBAG WHERE CODGRUPO = :CODGRUPO");
			sql.setNamedParameter("CODGRUPO", CODGRUPO);
			
			res = sql.executeQuery();
			
			if (res.next()) {
				
				grupo.addProperty("CODGRUPO", CODGRUPO);
				grupo.addProperty("QUANTIDADE", res.getBigDecimal("QUANTIDADE"));
				grupo.addProperty("REPETICAO", res.getString("REPETICAO"));
				grupo.addProperty("TERMINO", res.getString("TERMINO"));
				grupo.addProperty("COMPARECER", res.getString("COMPARECER"));
				grupo.addProperty("DATAFIM", sdf.format(res.getTimestamp("DATAFIM")));
				grupo.addProperty("QTDAPOS", res.getBigDecimal("QTDAPOS"));
				grupo.addProperty("DIASSEMANA", res.getString("SEMANA"));
				
			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E00486", new Exception("Grupo com c\u00f3digo " + CODGRUPO + " n\u00e3o foi encontrado"));
			}
			
		} catch(Exception e) {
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
		
		return grupo;
		
	}
	
	/**
	 * Deletes one record and its employee links, refusing with PES_E00487 when
	 * podeExcluirSobreAviso finds a closed time-sheet day for a linked employee in the record's
	 * span.
	 */
	public static void deletaSobreAviso(JdbcWrapper jdbc, BigDecimal CODSOBREAVISO) throws Exception {
		
		NativeSql sql = null;
		
		try {
			
			if (!podeExcluirSobreAviso(jdbc, CODSOBREAVISO)) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00487", new Exception("Não foi possível realizar a exclusão do cadastro do sobre aviso, pois o ponto está fechado nesta referência. "
						+ "Favor reabrir o ponto para que a exclusão possa ser efetivada com sucesso."));
			}
			
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			// Links are removed before the record itself, so no TFPSBAF row is left pointing at a
			// deleted code; the binding is set again after resetSqlBuf for the second statement.
			sql.appendSql("DELETE FROM TFPSBAF WHERE CODSOBREAVISO = :CODSOBREAVISO");
			sql.setNamedParameter("CODSOBREAVISO", CODSOBREAVISO);
			sql.executeUpdate();

			sql.resetSqlBuf();
			sql.appendSql("DELETE FROM TFPSBA WHERE CODSOBREAVISO = :CODSOBREAVISO");
			sql.setNamedParameter("CODSOBREAVISO", CODSOBREAVISO);
			sql.executeUpdate();
			
		} catch(Exception e) {
			throw e;
		} finally {
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
		}
		
	}
	
	/**
	 * Deletes the records chosen by OPCAODELETE (E one record, S the rest of the group from its
	 * start, T the whole group) through deletaSobreAviso, listing each refused or failed record
	 * with CODSOBREAVISO, DTINICIO and OBSERVACAO while the loop goes on.
	 */
	public static JsonArray deletaLoteSobreAviso(JdbcWrapper jdbc, BigDecimal CODSOBREAVISO, BigDecimal CODGRUPO, String OPCAODELETE) throws Exception {
		
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray erros = new JsonArray();
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		
		try {
			
			sql = new NativeSql(jdbc);
			
			if ("E".equals(OPCAODELETE)) {
				sql.appendSql("SELECT * FROM TFPSBA WHERE CODSOBREAVISO = :CODSOBREAVISO");
			} else if ("S".equals(OPCAODELETE)) {
				sql.appendSql("SELECT * FROM TFPSBA WHERE CODGRUPO = :CODGRUPO AND DTINICIO >= (SELECT DTINICIO FROM TFPSBA WHERE CODSOBREAVISO = :CODSOBREAVISO)");
			} else if ("T".equals(OPCAODELETE)) {
				sql.appendSql("SELECT * FROM TFPSBA WHERE CODGRUPO = :CODGRUPO");
			}
			
			sql.setNamedParameter("CODSOBREAVISO", CODSOBREAVISO);
			sql.setNamedParameter("CODGRUPO", CODGRUPO);
			
			res = sql.executeQuery();
			
			while(res.next()) {
				
				try {
					deletaSobreAviso(jdbc, res.getBigDecimal("CODSOBREAVISO"));
				} catch(Exception e) {
					JsonObject erro = new JsonObject();
					erro.addProperty("CODSOBREAVISO", res.getBigDecimal("CODSOBREAVISO"));
					erro.addProperty("DTINICIO", sdfDate.format(res.getTimestamp("DTINICIO")));
					erro.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
					
					erros.add(erro);
				}
				
			}
			
		} catch(Exception e) {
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
		
		return erros;
		
	}
	
	/**
	 * Links the employees to one record with no extra exclusion set; see the four-argument
	 * overload.
	 */
	public static JsonArray addFuncs(JdbcWrapper jdbc, BigDecimal CODSOBREAVISO, JsonArray funcionarios) throws Exception {
		return addFuncs(jdbc, CODSOBREAVISO, funcionarios, null);
	}
	
	/**
	 * Links each listed employee to one record. Keys already present in naoPodeIncluir, or
	 * employees that fail podeIncluirFunc, are reported with the record's start date. An exception
	 * for a single employee is raised to the caller.
	 */
	public static JsonArray addFuncs(JdbcWrapper jdbc, BigDecimal CODSOBREAVISO, JsonArray funcionarios, HashMap<String, Boolean> naoPodeIncluir) throws Exception {
		
		JsonArray erros = new JsonArray();

		NativeSql sql = null;
		ResultSet res = null;

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		String dtInicio = null;
		
		// A null exclusion set becomes an empty map, so only podeIncluirFunc can then reject an
		// employee.
		if (naoPodeIncluir == null)
			naoPodeIncluir = new HashMap<String, Boolean>();
		
		try {
		
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql("SELECT * FROM TFPSBA WHERE CODSOBREAVISO = :CODSOBREAVISO");
			sql.setNamedParameter("CODSOBREAVISO", CODSOBREAVISO);
			
			res = sql.executeQuery();
			if (res.next()) {
				dtInicio = sdf.format(res.getTimestamp("DTINICIO"));
			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E00488", new Exception("Sobre aviso com c\u00f3digo " + CODSOBREAVISO + " n\u00e3o existe!"));
			}
			
			// After the lookup the buffer and bindings are cleared, then CODSOBREAVISO, CODUSU and
			// DHALTER are bound once, so every row inserted in this call shares one user and
			// timestamp; only CODEMP and CODFUNC change per employee.
			sql.resetSqlBuf();
			sql.cleanParameters();
			
			sql.appendSql("INSERT INTO TFPSBAF (CODSOBREAVISO, CODEMP, CODFUNC, CODUSU, DHALTER) VALUES (:CODSOBREAVISO, :CODEMP, :CODFUNC, :CODUSU, :DHALTER)");

			sql.setNamedParameter("CODSOBREAVISO", CODSOBREAVISO);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("DHALTER", TimeUtils.getNow());
			
			JsonObject func;
			BigDecimal CODEMP, CODFUNC;
			String key;
			
			for(Iterator<JsonElement> ite = funcionarios.iterator(); ite.hasNext();) {
				
				try {
					
					func = ite.next().getAsJsonObject();
					
					CODEMP = JsonUtils.getBigDecimal(func, "CODEMP");
					CODFUNC = JsonUtils.getBigDecimal(func, "CODFUNC");
					key = getKey(CODEMP, CODFUNC);
					
					// podeIncluirFunc is evaluated first, so it queries even for keys already in
					// naoPodeIncluir; a key present in the map is refused whatever its value,
					// since only null counts as absent.
					if (!podeIncluirFunc(jdbc, CODSOBREAVISO, CODEMP, CODFUNC) || naoPodeIncluir.get(key) != null) {
						
						JsonObject erro = new JsonObject();
						erro.addProperty("CODEMP", CODEMP);
						erro.addProperty("CODFUNC", CODFUNC);
						erro.addProperty("DTINICIO", dtInicio);
						
						erros.add(erro);
						
						continue;
						
					}
					
					sql.setNamedParameter("CODEMP", CODEMP);
					sql.setNamedParameter("CODFUNC", CODFUNC);
						
					sql.executeUpdate();
					
				} catch(Exception e) {
					
					e.printStackTrace();
					throw e;
					
				}
				
			}
			
		} catch(Exception e) {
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
		
		return erros;
		
	}
	
	/**
	 * Links the employees to every record chosen by OPCAOLOTE (E or null one record, S the rest of
	 * the group from its start, T the whole group), following the group's COMPARECER setting. With
	 * N, an employee who fails podeIncluirFunc on any chosen record is kept off all of them;
	 * otherwise each record is judged alone through addFuncs. A missing group raises PES_E00489,
	 * and a record whose addFuncs throws is listed with CODSOBREAVISO, DTINICIO and OBSERVACAO.
	 */
	public static JsonArray addFuncsEmLote(JdbcWrapper jdbc, BigDecimal CODSOBREAVISO, BigDecimal CODGRUPO, String OPCAOLOTE, JsonArray funcionarios) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;
		
		JsonArray erros = new JsonArray();
		
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		
		String COMPARECER = null;
		
		HashMap<String, Boolean> naoPodeIncluir = null;
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql("SELECT COMPARECER FROM TFPSBAG WHERE CODGRUPO = :CODGRUPO");
			sql.setNamedParameter("CODGRUPO", CODGRUPO);
			
			res = sql.executeQuery();
			
			if (res.next()) {
				COMPARECER = res.getString("COMPARECER");
			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E00489", new Exception("Grupo de sobre avisos com código " + CODGRUPO + " não foi encontrado!"));
			}
			
			// The COMPARECER lookup shares this NativeSql, so its result set is closed and the
			// buffer and bindings cleared before the record query.
			res.close();
			sql.resetSqlBuf();
			sql.cleanParameters();
			
			if ("E".equals(OPCAOLOTE) || OPCAOLOTE == null) {
				sql.appendSql("SELECT * FROM TFPSBA WHERE CODSOBREAVISO = :CODSOBREAVISO");
			} else if ("S".equals(OPCAOLOTE)) {
				sql.appendSql("SELECT * FROM TFPSBA WHERE CODGRUPO = :CODGRUPO AND DTINICIO >= (SELECT DTINICIO FROM TFPSBA WHERE CODSOBREAVISO = :CODSOBREAVISO)");
			} else if ("T".equals(OPCAOLOTE)) {
				sql.appendSql("SELECT * FROM TFPSBA WHERE CODGRUPO = :CODGRUPO");
			}
			
			sql.setNamedParameter("CODSOBREAVISO", CODSOBREAVISO);
			sql.setNamedParameter("CODGRUPO", CODGRUPO);
			
			res = sql.executeQuery();

			// First pass for N: every chosen record is checked against every employee, and a
			// refusal on any record puts the CODEMP:CODFUNC key in naoPodeIncluir and adds an
			// error with that record's date. An employee blocked only on the second of three
			// records gets one error here and is linked to none of the three. An exception for one
			// employee is printed and that employee is skipped for that record.
			if ("N".equals(COMPARECER)) {
				
				naoPodeIncluir = new HashMap<String, Boolean>();
				BigDecimal CODEMP, CODFUNC;
				JsonObject func;
				
				while(res.next()) {
					
					for(Iterator<JsonElement> ite = funcionarios.iterator(); ite.hasNext();) {
					
						try {
							
							func = ite.next().getAsJsonObject();
							
							CODEMP = JsonUtils.getBigDecimal(func, "CODEMP");
							CODFUNC = JsonUtils.getBigDecimal(func, "CODFUNC");
							
							if (!podeIncluirFunc(jdbc, res.getBigDecimal("CODSOBREAVISO"), CODEMP, CODFUNC)) {
								String key = getKey(CODEMP, CODFUNC);
								
								if (naoPodeIncluir.get(key) == null) {
									naoPodeIncluir.put(key, true);
								}
								
								JsonObject erro = new JsonObject();
								erro.addProperty("CODEMP", CODEMP);
								erro.addProperty("CODFUNC", CODFUNC);
								erro.addProperty("DTINICIO", sdfDate.format(res.getTimestamp("DTINICIO")));
								
								erros.add(erro);
								
							}
							
						} catch(Exception e) {
							
							e.printStackTrace();
							
						}
						
					}
					
				}
				
				// The first pass consumed the cursor, so the query is executed again to walk the
				// same records for the inserts.
				res.close();
				res = sql.executeQuery();
			}

			while(res.next()) {
				
				try {

					JsonArray aux = addFuncs(jdbc, res.getBigDecimal("CODSOBREAVISO"), funcionarios, naoPodeIncluir);
					
					// With N the first pass has already reported blocked employees and addFuncs's
					// refusals are not added; they are added only for S and dropped for any other
					// value.
					if ("S".equals(COMPARECER)) {
						erros.addAll(aux);
					}
					
				} catch(Exception e) {
					
					JsonObject erro = new JsonObject();
					erro.addProperty("CODSOBREAVISO", res.getBigDecimal("CODSOBREAVISO"));
					erro.addProperty("DTINICIO", sdfDate.format(res.getTimestamp("DTINICIO")));
					erro.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
					
					erros.add(erro);
					
				}
				
			}
			
		} catch(Exception e) {
			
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
		
		return erros;
	}

	/**
	 * Builds the naoPodeIncluir key as CODEMP, a colon and CODFUNC, e.g. 1 and 25 give "1:25"; a
	 * null part appears as the text null, and equal numbers with different scale give different
	 * keys.
	 */
	private static String getKey(BigDecimal CODEMP, BigDecimal CODFUNC) {
		StringBuilder key = new StringBuilder();
		
		key.append(CODEMP);
		key.append(":");
		key.append(CODFUNC);
		
		return key.toString();
	}
	
	/**
	 * Returns true only when two tests pass. First, the employee's weekly schedule (TFPHOR joined
	 * through TFPFUN.CODCARGAHOR) must not hold the record's start or end hour on the matching
	 * weekdays. Second, a count query must find exactly this active employee with no linked record
	 * overlapping the new one, the new minutes plus those of linked records ending one minute
	 * before it or starting one minute after it at most 1440, no existing link to this record, and
	 * no closed time-sheet day between the record's first day start and last day end.
	 */
	public static boolean podeIncluirFunc(JdbcWrapper jdbc, BigDecimal CODSOBREAVISO, BigDecimal CODEMP, BigDecimal CODFUNC) throws Exception {
		
		boolean podeIncluir = false;
		boolean podeIncluirBoolean = true;
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		Timestamp DTINICIO = null;
		Timestamp DTFIM = null;
		Timestamp INICIODIA = null;
		Timestamp FIMDIA = null;
		
		try {
			
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql("SELECT * FROM TFPSBA WHERE CODSOBREAVISO = :CODSOBREAVISO");
			sql.setNamedParameter("CODSOBREAVISO", CODSOBREAVISO);
			
			rs = sql.executeQuery();
			
			if (rs.next()) {
				
				DTINICIO = rs.getTimestamp("DTINICIO");
				DTFIM = rs.getTimestamp("DTFIM");
				
				INICIODIA = new Timestamp(TimeUtils.getDayStart(DTINICIO.getTime()));
				FIMDIA = new Timestamp(TimeUtils.getDayEnd(DTFIM.getTime()));
				
			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E00490", new Exception("Sobre aviso com c\u00f3digo " + CODSOBREAVISO + " n\u00e3o existe!"));
			}
			
			// One minute either side identifies records that join onto this one end to end; only
			// those are summed into the 1440-minute limit.
			Timestamp DTINICIO2 = TimeUtils.dataAdd(DTINICIO, -1, Calendar.MINUTE);
			Timestamp DTFIM2 = TimeUtils.dataAdd(DTFIM, 1, Calendar.MINUTE);
			
			long minutos = TimeUtils.getDifferenceInMinutes(DTINICIO, DTFIM);
			
			Calendar c = Calendar.getInstance();
			
			c.setTime(DTINICIO);
			int diaDaSemanaInicio = c.get(Calendar.DAY_OF_WEEK);
			int horaInicioSobreaviso = c.get(Calendar.HOUR_OF_DAY);
			
			
			c.setTime(DTFIM);
			int diaDaSemanaFim = c.get(Calendar.DAY_OF_WEEK);
			int horaFinalSobreaviso = c.get(Calendar.HOUR_OF_DAY);
			
			rs.close();
			sql.resetSqlBuf();
			
			sql.appendSql("SELECT ENTRADA, SAIDA, DIASEM FROM TFPHOR ");
			sql.appendSql("INNER JOIN TFPFUN ON TFPHOR.CODCARGAHOR = TFPFUN.CODCARGAHOR ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			sql.appendSql("ORDER BY DIASEM ");
			
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			
			rs = sql.executeQuery();
			
			BigDecimal entrada;
			BigDecimal saida;
			int diaDaSemana;
			
			int horaEntrada;
			int horaSaida;
			int cont = 0;
			while(rs.next()) {
				
				entrada = rs.getBigDecimal("ENTRADA");
				saida = rs.getBigDecimal("SAIDA");
				diaDaSemana = rs.getInt("DIASEM");
				
				if (entrada != null && saida != null) {
					horaEntrada = entrada.intValue();
					horaSaida = saida.intValue();
					
					if (diaDaSemanaInicio == diaDaSemana) {
						
						// ENTRADA and SAIDA are HHmm numbers, so dividing by 100 yields the hour:
						// a shift 800 to 1700 spans hours 8 to 17, and a record starting at 17:30
						// (hour 17) is rejected while one starting at 18:00 is not. Minutes are
						// ignored, and DIASEM is compared directly with Calendar.DAY_OF_WEEK,
						// Sunday being 1.
						if (horaInicioSobreaviso >= (horaEntrada / 100) && horaInicioSobreaviso <= (horaSaida / 100)) {
							podeIncluirBoolean = false;
						} 
						
						if (horaFinalSobreaviso >= (horaEntrada / 100) && horaFinalSobreaviso <= (horaSaida / 100)) {
							podeIncluirBoolean = false;
						}	
						
						// A same-day record that contains the shift's entry hour covers the shift.
						if (diaDaSemanaInicio == diaDaSemanaFim && (horaEntrada / 100) >= horaInicioSobreaviso && (horaEntrada / 100) <= horaFinalSobreaviso) {
							podeIncluirBoolean = false;
						}
						
					}
					
					// The hours are also tested against the shift of the weekday where the record
					// ends, which matters when it crosses midnight into another weekday.
					if (diaDaSemanaFim == diaDaSemana) {

						if (horaInicioSobreaviso >= (horaEntrada / 100) && horaInicioSobreaviso <= (horaSaida / 100)) {
							podeIncluirBoolean = false;
						} 
						
						if (horaFinalSobreaviso >= (horaEntrada / 100) && horaFinalSobreaviso <= (horaSaida / 100)) {
							podeIncluirBoolean = false;
						}	
						
					}
					
				}
				
				cont++;
				
			}
			
			rs.close();
			sql.resetSqlBuf();
			
			// FUN is narrowed to this CODEMP and CODFUNC further down, and podeIncluir requires
			// TOTAL to equal exactly 1.
			sql.appendSql("SELECT COUNT(*) AS TOTAL ");
			sql.appendSql("FROM TFPFUN FUN ");
			sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
			sql.appendSql("LEFT JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
			sql.appendSql("LEFT JOIN TFPCAR CAR ON CAR.CODCARGO = FUN.CODCARGO ");
			sql.appendSql("LEFT JOIN TFPSIN SIN ON SIN.CODSIND = FUN.CODSIND ");
			sql.appendSql("INNER JOIN TFPEMP E ON E.CODEMP = FUN.CODEMP ");
			sql.appendSql("WHERE E.ATIVO = 'S' ");
			
			// Subtracting Oracle dates yields days, hence the factor 1440 to get minutes; the
			// other branch asks DATEDIFF for minutes directly. A new 480-minute record joined by a
			// 600-minute neighbour gives 1080 and passes, while a 1000-minute neighbour gives 1480
			// and fails.
			if (jdbc.isOracle()) {
				sql.appendSql("AND (SELECT nullvalue(SUM((DTFIM - DTINICIO) * 1440), 0) + :MINUTOS AS MINUTOS ");
			} else {
				sql.appendSql("AND (SELECT nullvalue(SUM(DATEDIFF(minute,DTINICIO,DTFIM)), 0) + :MINUTOS AS MINUTOS ");
			}
			
			sql.appendSql("FROM TFPSBA WHERE ");
			sql.appendSql("CODSOBREAVISO IN (SELECT CODSOBREAVISO FROM TFPSBAF WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC ) ");
			sql.appendSql("AND (DTFIM = :DTINICIO2 OR DTINICIO = :DTFIM2)) <= 1440 ");
			sql.appendSql("AND NOT EXISTS (SELECT 1 FROM TFPSBA SBA WHERE SBA.CODSOBREAVISO IN (SELECT CODSOBREAVISO FROM TFPSBAF WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC) ");
            // The four OR clauses catch any overlap, including an existing record lying wholly
            // inside the new one or wholly containing it; touching ends count as overlap since the
            // bounds are inclusive.
            sql.appendSql("AND ((SBA.DTFIM >= :DTINICIO AND SBA.DTFIM <= :DTFIM) OR ");
            sql.appendSql("(SBA.DTINICIO >= :DTINICIO AND SBA.DTINICIO <= :DTFIM) OR ");
            sql.appendSql("(:DTINICIO >= SBA.DTINICIO AND :DTINICIO <= SBA.DTFIM) OR ");
            sql.appendSql("(:DTFIM >= SBA.DTINICIO AND :DTFIM <= SBA.DTFIM))) ");
            sql.appendSql("AND FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC ");
            // An employee already linked to this record is refused, so a repeated add does not
            // create a second link.
            sql.appendSql("AND NOT EXISTS (SELECT 1 FROM TFPSBAF SBAF WHERE SBAF.CODEMP = :CODEMP AND SBAF.CODFUNC = :CODFUNC AND SBAF.CODSOBREAVISO = :CODSOBREAVISO) ");
            sql.appendSql("AND NOT EXISTS (SELECT 1 FROM TFPPONFECHAMENTO PON WHERE PON.DTMOV >= :INICIODIA AND PON.DTMOV <= :FIMDIA ");
            sql.appendSql("AND PON.FECHADO = 'S' AND PON.CODEMP = :CODEMP AND PON.CODFUNC = :CODFUNC)");
            
			sql.setNamedParameter("DTINICIO", DTINICIO);
			sql.setNamedParameter("DTFIM", DTFIM);
			sql.setNamedParameter("DTINICIO2", DTINICIO2);
			sql.setNamedParameter("DTFIM2", DTFIM2);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("MINUTOS", minutos);
			sql.setNamedParameter("INICIODIA", INICIODIA);
			sql.setNamedParameter("FIMDIA", FIMDIA);
			
			rs = sql.executeQuery();
			
			// A missing row or any total other than 1 leaves podeIncluir false.
			if (rs.next() && rs.getBigDecimal("TOTAL") != null && rs.getBigDecimal("TOTAL").compareTo(BigDecimal.ONE) == 0)
				podeIncluir = true;
			
		} catch(Exception e) {
			
			e.printStackTrace();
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
		
		if (podeIncluirBoolean && podeIncluir) {
			return true;
		}
		
		return false;
		
	}
	
}
