/*
 * Records employee absences and their restitutions in TFPFAL, creates the matching payroll
 * movement in TFPMOV, and offers queries to list, delete and validate them. inserirFaltas checks
 * each date with verificaFalta and takes the hours for that weekday from calculaHorasFalta. It
 * stamps every row it inserts with one number from getNextNuFalta, then calls gerarMovimento,
 * which loads an EventoFalta and the next sequence before its own insert. A tipReg of -1 is an
 * absence and 1 a restitution, and a restitution is only written on a date that already holds an
 * absence. getFaltasFunc combines getReferenciaFalta and verificaSeFolhasEstaoAbertas to flag, for
 * each stored absence, whether a payroll with status 1 exists in its reference month.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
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
import java.util.GregorianCalendar;

public class FaltasHelper {

	/**
	 * These messages serve twice: as the text of the exception return object and as the message of
	 * the registered SQLException.
	 */
	public static final String MSGERROINSERIRFALTA = "Erro ao inserir falta.";
	public static final String MSGERROINSERIRMOVIMENTO = "Erro ao inserir movimento.";
	public static final String MSGERROINSERIRRESTFALTA = "Erro ao inserir restituição da falta.";

	/**
	 * Registry code shared by every failed movement insert in inserirFaltas, in both the range
	 * branch and the single-day branch.
	 */
	public static final String E00991 = "PES_E00991";

	/**
	 * Connection wrapper used by most queries here, including those in the inner EventoFalta;
	 * getReferenciaFalta, getFaltasFunc, deleteFaltaByFuncionario and verificaFalta take their own
	 * wrapper instead.
	 */
	private JdbcWrapper jdbc = null;
	
	public FaltasHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}
	
	/**
	 * Inserts one absence (tipReg -1) or restitution (tipReg 1) per date, from dtInicio alone or
	 * from dtInicio through dtFim, then one TFPMOV movement for the whole entry. Failures are
	 * registered and rethrown, so a normal return always carries the success object.
	 */
	public JsonObject inserirFaltas(JsonObject faltas, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia) throws Exception {
		JsonObject result = null;
		boolean inserido = false;
		boolean movimentoInserido = false;
		NativeSql sql = null;
		String query = "INSERT INTO TFPFAL(CODEMP, CODFUNC, DTFALTA, TIPREG, NUFALTA, DTALTER, CODUSU, ORIGEM, PERDEDSR, SUSPDISCIPLINAR, HORAS) VALUES "
				+ "(:CODEMP, :CODFUNC, :DTFALTA, :TIPREG, :NUFALTA, :DTALTER, :CODUSU, :ORIGEM, :PERDEDSR, :SUSPDISCIPLINAR, :HORAS)";
		try {
			Timestamp dtInicio = JsonUtils.getTimestamp(faltas, "dtInicio");
			Timestamp dtFim = JsonUtils.getTimestamp(faltas, "dtFim");
			
			// Both ends are reduced to the first day of their month, so 03/10 to 05/10 passes,
			// while 30/10 to 02/11 is rejected with PES_E00986 before anything is written.
			if (dtFim != null && !FolhaDateUtils.primeiroDiaMes(dtInicio).equals(FolhaDateUtils.primeiroDiaMes(dtFim))) {
				result = FolhaReturnObject.createExceptionReturnObject("Faltas só podem ser lançadas dentro da mesma referência.");
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00986", new IllegalStateException("Faltas só podem ser lançadas dentro da mesma referência."));
			}
			
			BigDecimal tipReg = JsonUtils.getBigDecimal(faltas, "tipReg");
			// Every day written by this call shares this number, which is what later ties the
			// movement and a delete to the whole range.
			BigDecimal nuFalta = getNextNuFalta();
			String origem = "M";
			String perdeDSR = JsonUtils.getString(faltas, "perdeDSR");
			String suspDisciplinar = JsonUtils.getString(faltas, "suspDisciplinar");
			BigDecimal codEvento = JsonUtils.getBigDecimal(faltas, "codEvento");
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			BigDecimal horas = BigDecimal.ZERO;
			BigDecimal horasTotais = BigDecimal.ZERO;
			// A range whose start and end are the same date counts as a single day here, so its
			// movement falls back to the event's own hours.
			Boolean temVariosDias = dtFim != null && dtInicio.compareTo(dtFim) != 0;
			
			// One statement is built with the fixed columns; inside the loop only HORAS and
			// DTFALTA are rebound before each executeUpdate.
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("TIPREG", tipReg);
			sql.setNamedParameter("NUFALTA", nuFalta);
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODUSU", codUsu);
			sql.setNamedParameter("ORIGEM", origem);
			sql.setNamedParameter("PERDEDSR", perdeDSR);
			sql.setNamedParameter("SUSPDISCIPLINAR", suspDisciplinar);
			
			Timestamp data = dtInicio;
			//Caso tenha data final, significa que o lançamento é dentro de um intervalo
			//Processamento deve ser diferente para evitar exceções indevidas
			if (dtFim != null) {
				GregorianCalendar cal;
				int count = 0;
				// The comparison is inclusive, so dtFim itself is processed.
				while (data.compareTo(dtFim) <= 0) {
					// Two lookups per day: one for a row of the requested type and one for an
					// absence, which a restitution needs as a precondition.
					boolean faltaLancada = verificaFalta(jdbc, codEmp, codFunc, data, tipReg);
					boolean faltaParaRestituicao = verificaFalta(jdbc, codEmp, codFunc, data, new BigDecimal(-1));
					// Days that already hold a row of the requested type, and restitution days
					// with no absence, fall through both branches and are skipped without error.
					if (!faltaLancada && tipReg.compareTo(new BigDecimal(-1)) == 0) {
						horas = calculaHorasFalta(codEmp, codFunc, data);
						if(temVariosDias) { 
							horasTotais = horasTotais.add(calculaHorasFalta(codEmp, codFunc, data));
						}
						sql.setNamedParameter("HORAS", horas);
						sql.setNamedParameter("DTFALTA", data);
						inserido = sql.executeUpdate();
						if (!inserido) {
							result = FolhaReturnObject.createExceptionReturnObject(MSGERROINSERIRFALTA);
							throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00992", new SQLException(MSGERROINSERIRFALTA));
						}
					} else if (!faltaLancada && tipReg.compareTo(new BigDecimal(1)) == 0 && faltaParaRestituicao) {
						// A restitution copies the day's scheduled hours but is left out of
						// horasTotais, which only sums absences.
						horas = calculaHorasFalta(codEmp, codFunc, data);
						sql.setNamedParameter("HORAS", horas);
						sql.setNamedParameter("DTFALTA", data);
						inserido = sql.executeUpdate();
						if (!inserido) {
							result = FolhaReturnObject.createExceptionReturnObject(MSGERROINSERIRRESTFALTA);
							throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00990", new SQLException(MSGERROINSERIRRESTFALTA));
						}
					}
					// The date is advanced one calendar day through GregorianCalendar, so month
					// lengths are handled by the calendar.
					cal = new GregorianCalendar(); 
					cal.setTime(data);
					cal.add(GregorianCalendar.DAY_OF_MONTH, 1);
					data = new Timestamp(cal.getTimeInMillis());
					// After the first pass the prepared statement is reused for the remaining
					// days.
					sql.setReuseStatements(true);
					count++;
				}
				
				// count grows on every iteration, including days skipped above, so indice is the
				// number of calendar days in the range.
				BigDecimal indice = new BigDecimal(count);
				// One movement covers the whole range. horasTotais is passed as INDICEHORA and
				// overrides the per-day hours the event would compute; for restitutions, or a
				// single-day range, null is passed so the event hours apply. Example: three
				// weekdays of 8.00 hours give indice 3 and INDICEHORA 24.00.
				movimentoInserido = gerarMovimento(codEvento, codEmp, codFunc, nuFalta, referencia, indice,
						(temVariosDias && tipReg.compareTo(new BigDecimal(-1)) == 0) ? horasTotais : null);
				
				if (!movimentoInserido) {
					result = FolhaReturnObject.createExceptionReturnObject(MSGERROINSERIRMOVIMENTO);
					throw (SQLException) SKError.registry(TSLevel.ERROR, E00991, new SQLException(MSGERROINSERIRMOVIMENTO));
				}
				
				result = FolhaReturnObject.createSuccessReturnObject();
			} else {
				// Without dtFim each conflict raises an error instead of being skipped: a repeated
				// absence (PES_E00988), a repeated restitution (PES_E00987) or a restitution with
				// no absence on that date (PES_E00989).
				boolean faltaLancada = verificaFalta(jdbc, codEmp, codFunc, data, tipReg);
				boolean faltaParaRestituicao = verificaFalta(jdbc, codEmp, codFunc, data, new BigDecimal(-1));
				
				if (faltaLancada && tipReg.compareTo(new BigDecimal(-1)) == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00988", new Exception("A falta já foi lançada!"));
				} else if (faltaLancada && tipReg.compareTo(new BigDecimal(1)) == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00987", new Exception("Restituição para essa falta já foi lançada"));
				} else if (!faltaLancada && tipReg.compareTo(new BigDecimal(1)) == 0 && !faltaParaRestituicao) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00989", new Exception("Restituição não pode ser lançada pois não existe falta na data selecionada."));
				} else if (!faltaLancada && tipReg.compareTo(new BigDecimal(-1)) == 0) {
					horas = calculaHorasFalta(codEmp, codFunc, data);
					sql.setNamedParameter("HORAS", horas);
					sql.setNamedParameter("DTFALTA", data);
					inserido = sql.executeUpdate();
					if (!inserido) {
						result = FolhaReturnObject.createExceptionReturnObject(MSGERROINSERIRFALTA);
						throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00992", new SQLException(MSGERROINSERIRFALTA));
					}
					// A single date always gives indice 1, and INDICEHORA falls back to the
					// event's hours for that date.
					movimentoInserido = gerarMovimento(codEvento, codEmp, codFunc, nuFalta, referencia, BigDecimal.ONE);
					if (!movimentoInserido) {
						result = FolhaReturnObject.createExceptionReturnObject(MSGERROINSERIRMOVIMENTO);
						throw (SQLException) SKError.registry(TSLevel.ERROR, E00991, new SQLException(MSGERROINSERIRMOVIMENTO));
					}
				} else if (!faltaLancada && tipReg.compareTo(new BigDecimal(1)) == 0 && faltaParaRestituicao) {
					horas = calculaHorasFalta(codEmp, codFunc, data);
					sql.setNamedParameter("HORAS", horas);
					sql.setNamedParameter("DTFALTA", data);
					inserido = sql.executeUpdate();
					if (!inserido) {
						result = FolhaReturnObject.createExceptionReturnObject(MSGERROINSERIRRESTFALTA);
						throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00990", new SQLException(MSGERROINSERIRRESTFALTA));
					}
					movimentoInserido = gerarMovimento(codEvento, codEmp, codFunc, nuFalta, referencia, BigDecimal.ONE);
					if (!movimentoInserido) {
						result = FolhaReturnObject.createExceptionReturnObject(MSGERROINSERIRMOVIMENTO);
						throw (SQLException) SKError.registry(TSLevel.ERROR, E00991, new SQLException(MSGERROINSERIRMOVIMENTO));
					}
				}
				
				result = FolhaReturnObject.createSuccessReturnObject();
			}
		} catch (Exception e) {
			// The stack trace is printed and the same exception propagates, so callers see the
			// registered error codes.
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				// Runs on both success and failure, releasing the statement that the loop reused.
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return result;
	}

	/**
	 * Lists the code and description of every event configured for the given type, -1 for absences
	 * and 1 for restitutions. Any failure becomes an exception return object rather than a thrown
	 * exception.
	 */
	public JsonObject getDetalhesEventos(int tipoEvt) {
		JsonObject result = null;
		StringBuilder query = new StringBuilder("SELECT CODEVENTO, DESCREVENTO FROM TFPEVE ");
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			String eventosStr = getCodEventos(tipoEvt);
			// An unset or unreadable parameter yields an empty string from getCodEventos, which is
			// reported as PES_E00993.
			if (eventosStr.equals("")) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00993", new IllegalStateException("Erro: Configure os parâmetro FPEVEFALTAD e FPEVEFALTAC."));
			}
			
			// The parameter text goes into the SQL as it is, so it has to be a comma-separated
			// list of codes; "10,20" gives WHERE CODEVENTO IN (10,20).
			query.append(" WHERE CODEVENTO IN (").append(eventosStr).append(")");
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query.toString());
			
			rs = sql.executeQuery();
			
			JsonArray eventos = new JsonArray();
			while (rs.next()) {
				JsonObject evento = new JsonObject();
				// Each entry uses the keys data for the event code and value for its description.
				evento.addProperty("data", rs.getBigDecimal("CODEVENTO"));
				evento.addProperty("value", rs.getString("DESCREVENTO"));
				eventos.add(evento);
			}
			
			result = FolhaReturnObject.createSuccessReturnObject("eventos", eventos);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Erro ao buscar descrição de eventos.", e);
		} finally {
			try {if (rs != null) {rs.close();rs = null;}} catch (Exception e) {e.printStackTrace();}
			if (sql != null) {NativeSql.releaseResources(sql);sql = null;}
			query = null;
		}
		
		return result;
	}
	
	/**
	 * True when TFPBAS holds at least one row with STATUS 1 for the employee and that exact
	 * reference date.
	 */
	public boolean verificaSeFolhasEstaoAbertas(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia) throws Exception {
		boolean existeFolhasAbertasNaReferencia = false; 
		existeFolhasAbertasNaReferencia =  NativeSql.getBigDecimal(" COUNT(1) ", "TFPBAS", 
				" CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND STATUS = 1", 
				new Object[] {codEmp, codFunc, referencia}).compareTo(BigDecimal.ZERO) > 0;
		return existeFolhasAbertasNaReferencia; 
	}
	
	public boolean verificaSePodeLancarFaltaPontoFechado() throws Exception {
		// Global boolean parameter read on every call; getFaltasFunc copies it into each row as
		// LANCAFALTMESANT.
		return MGECoreParameter.getParameterAsBoolean("br.com.meldaria.folha.lancamento.ponto.fechado");
	}
	
	
	/**
	 * Checks that the entry's dtInicio..dtFim lies within the employee's admission and dismissal
	 * dates. Returns false when the employee is not found or when anything fails.
	 */
	public boolean verificaFuncEmContrato(BigDecimal codEmp, BigDecimal codFunc, JsonObject faltas) throws Exception {
		boolean funcionarioEmContrato = false;
		String queFuncionario = "SELECT DTADM, DTDEM FROM TFPFUN FUN WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC";
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(queFuncionario);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			if (rs.next()) {
				Timestamp dataInicio = JsonUtils.getTimestamp(faltas, "dtInicio");
				Timestamp dataFim = JsonUtils.getTimestamp(faltas, "dtFim");
				Timestamp dataAdmissao = rs.getTimestamp("DTADM");
				// An employee with no dismissal date is treated as employed up to the current
				// moment.
				Timestamp dataDemissao = (rs.getTimestamp("DTDEM") == null) ? new Timestamp(System.currentTimeMillis()) : rs.getTimestamp("DTDEM");

				// Both bounds are inclusive and compared in epoch milliseconds, so an entry
				// starting exactly at DTADM passes.
				return ((dataFim.getTime() <= dataDemissao.getTime()) && (dataInicio.getTime() >= dataAdmissao.getTime()));
			}
		} catch (Exception e) {
			// Errors are only printed, leaving the result false.
			e.printStackTrace();
		} finally {
			// Unlike the other methods, this cleanup also receives the shared jdbc wrapper.
			DBUtils.closeConnections(rs, sql, jdbc);
		}
		
		return funcionarioEmContrato;
	}
	
	/**
	 * Passes null hours, so INDICEHORA comes from the event's own calculation.
	 */
	private boolean gerarMovimento(BigDecimal codEvento, BigDecimal codEmp, BigDecimal codFunc, BigDecimal nuFalta, Timestamp dataFalta, BigDecimal indice) {
		return gerarMovimento(codEvento, codEmp, codFunc, nuFalta, dataFalta, indice, null);
	}
	
	/**
	 * Inserts one TFPMOV row for the event and returns whether the insert succeeded. Exceptions
	 * are caught and printed, so failure shows up only as false, which inserirFaltas turns into
	 * E00991.
	 */
	private boolean gerarMovimento(BigDecimal codEvento, BigDecimal codEmp, BigDecimal codFunc, BigDecimal nuFalta, Timestamp dataFalta, BigDecimal indice, BigDecimal horas) {
		boolean gerado = false;
		
		String query = "INSERT INTO TFPMOV(REFERENCIA, CODEMP, CODFUNC, CODEVENTO, SEQUENCIA, TIPEVENTO, VLRMOV, INDICE, UNIDADE, TIPMOV, NUFALTA, MANTEMPROXIMAREF, INDICEHORA, CODUSU) VALUES "
				+ "(:REFERENCIA, :CODEMP, :CODFUNC, :CODEVENTO, :SEQUENCIA, :TIPEVENTO, :VLRMOV, :INDICE, :UNIDADE, :TIPMOV, :NUFALTA, :MANTEMPROXIMAREF, :INDICEHORA, :CODUSU)";
		
		NativeSql sql = null;
		
		try {
			// inserirFaltas passes its referencia here, so the event's month and its hours per
			// weekday come from that date, not from the absence dates.
			EventoFalta evento = new EventoFalta(codEvento, codEmp, codFunc, dataFalta);	
					
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			// The sequence is counted within the event's reference month, the same month written
			// to REFERENCIA below.
			BigDecimal sequencia = getNextSequenciaTFPMOV(codEmp, codFunc, codEvento, evento.getReferencia());
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA", evento.getReferencia());
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEVENTO", codEvento);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.setNamedParameter("TIPEVENTO", evento.getTipEvento());
			sql.setNamedParameter("VLRMOV", evento.getVlrEvento());
			sql.setNamedParameter("INDICE", indice);
			sql.setNamedParameter("UNIDADE", evento.getUnidade());
			sql.setNamedParameter("TIPMOV", "M");
			sql.setNamedParameter("NUFALTA", nuFalta);
			sql.setNamedParameter("MANTEMPROXIMAREF", "N");
			// Explicit hours, as passed for multi-day absences, take precedence over the event's
			// computed value.
			sql.setNamedParameter("INDICEHORA", (horas == null) ? evento.getIndiceHora() : horas);
			sql.setNamedParameter("CODUSU", codUsu);
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			
			gerado = sql.executeUpdate();
			if (!gerado) {
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00994", new SQLException(MSGERROINSERIRMOVIMENTO));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return gerado;
	}

	/**
	 * Returns the largest NUFALTA in all of TFPFAL plus one, with no filter by company or
	 * employee.
	 */
	private BigDecimal getNextNuFalta() {
		BigDecimal maximo = BigDecimal.ZERO;
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		String query = "SELECT " +
				"(CASE WHEN MAX(NUFALTA) IS NULL THEN 0 " +
				"ELSE MAX(NUFALTA) END) AS MAXIMO FROM TFPFAL";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			rs = sql.executeQuery();
			
			if (rs.next()) {
				maximo = rs.getBigDecimal("MAXIMO");
			}
			
			// An empty table gives 0 from the CASE and so 1; if the query throws, the add is
			// skipped and 0 is returned.
			maximo = maximo.add(BigDecimal.ONE);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {if (rs != null) {rs.close();rs = null;}} catch (Exception e) {e.printStackTrace();}
			if (sql != null) {NativeSql.releaseResources(sql);sql = null;}
		}
		
		return maximo;
	}
	
	/**
	 * Next SEQUENCIA for one employee, event and reference; with rows 1 and 2 already present it
	 * returns 3, with none it returns 1.
	 */
	private BigDecimal getNextSequenciaTFPMOV(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codEvento, Timestamp referencia) {
		BigDecimal maximo = BigDecimal.ZERO;
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		String query = "SELECT " +
				"(CASE WHEN MAX(SEQUENCIA) IS NULL THEN 0 " +
				"ELSE MAX(SEQUENCIA) END) AS MAXIMO FROM TFPMOV " +
				"WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODEVENTO = :CODEVENTO AND REFERENCIA = :REFERENCIA";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEVENTO", codEvento);
			sql.setNamedParameter("REFERENCIA", referencia);
			rs = sql.executeQuery();
			
			if (rs.next()) {
				maximo = rs.getBigDecimal("MAXIMO");
			}
			
			maximo = maximo.add(BigDecimal.ONE);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {if (rs != null) {rs.close();rs = null;}} catch (Exception e) {e.printStackTrace();}
			if (sql != null) {NativeSql.releaseResources(sql);sql = null;}
		}
		
		return maximo;
	}
	
	/**
	 * Reads the configured event list from TSIPAR: for -1 the TEXTO of FPEVEFALTAD, for 1 the
	 * INTEIRO of FPEVEFALTAC.
	 */
	private String getCodEventos(int tipo) {
		String eventos = "";
		NativeSql sql = null;
		ResultSet rs = null;
		StringBuilder query;
		
		if (tipo == -1) {
			query = new StringBuilder("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPEVEFALTAD'");
		} else if (tipo == 1) {
			query = new StringBuilder("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'FPEVEFALTAC'");
		} else {
			// This check sits outside the try, so an unsupported type reaches the caller as an
			// IllegalStateException with PES_E00995.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00995", new IllegalStateException("Erro ao definir tipo do evento (desconto / restituição)."));
		}
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query.toString());
			rs = sql.executeQuery();
			
			if (rs.next()) {
				if (tipo == -1) {
					eventos = rs.getString("TEXTO");
				} else if (tipo == 1) {
					eventos = rs.getString("INTEIRO");
				}
				// A missing key or a null column both end as an empty string, which
				// getDetalhesEventos treats as not configured.
				eventos = (eventos != null) ? eventos : "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {if (rs != null) {rs.close();rs = null;}} catch (Exception e) {e.printStackTrace();}
			if (sql != null) {NativeSql.releaseResources(sql);sql = null;}
			query = null;
		}
		
		return eventos;
	}
	
	/**
	 * Sums DURJORNADAESOCIAL over the employee's TFPHOR rows (joined through CODCARGAHOR) for the
	 * date's weekday, divided by 100. Returns zero when nothing matches or the query fails.
	 */
	private BigDecimal calculaHorasFalta(BigDecimal codEmp, BigDecimal codFunc, Timestamp data) {
		BigDecimal horas = BigDecimal.ZERO;
		
		String query = "SELECT " +
				"(CASE WHEN SUM(HOR.DURJORNADAESOCIAL) IS NULL THEN 0 " +
				"ELSE SUM(HOR.DURJORNADAESOCIAL) END) AS HORAS " +
				"FROM TFPFUN FUN, TFPHOR HOR " +
				"WHERE FUN.CODCARGAHOR = HOR.CODCARGAHOR " +
					"AND FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC AND HOR.DIASEM = :DIASEM";
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(data);
			// GregorianCalendar numbers days from 1 for Sunday to 7 for Saturday, so HOR.DIASEM
			// must follow that numbering.
			int dia = cal.get(GregorianCalendar.DAY_OF_WEEK);
			BigDecimal diaSem = new BigDecimal(dia);
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DIASEM", diaSem);
			rs = sql.executeQuery();
			
			if (rs.next()) {
				horas = rs.getBigDecimal("HORAS");
				// A sum of 800 becomes 8.00 and 815 becomes 8.15; ROUND_UNNECESSARY only accepts
				// quotients with at most two decimals.
				horas = horas.divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_UNNECESSARY);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {if (rs != null) {rs.close();rs = null;}} catch (Exception e) {e.printStackTrace();}
			if (sql != null) {NativeSql.releaseResources(sql);sql = null;}
		}
		
		return horas;
	}
	
	/**
	 * Maps an absence date to the reference month it belongs to, using the company's DIAAPURAPONTO
	 * as the cut-off day. Always returns the first day of a month.
	 */
	public Timestamp getReferenciaFalta(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp referenciaFalta) {
		String query = "SELECT DIAAPURAPONTO FROM TFPEMP WHERE CODEMP = :CODEMP";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			rs = sql.executeQuery();
			
			if(rs.next()) {
				// getInt yields 0 for a null column, and 0 or 1 disable the shift below.
				Integer diaApuraPonto = rs.getInt("DIAAPURAPONTO");
				Integer diaFalta = TimeUtils.getDay(referenciaFalta);
				
				// With DIAAPURAPONTO 21, an absence on the 25th of a month moves to the next
				// month, while one on the 10th stays.
				if(diaApuraPonto > 1) {
					if(diaFalta >= diaApuraPonto) {
						referenciaFalta = TimeUtils.dataAdd(referenciaFalta, 1, GregorianCalendar.MONTH);
					} 
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		
		} finally {
			try {if (rs != null) {rs.close();rs = null;}} catch (Exception e) {e.printStackTrace();}
			if (sql != null) {NativeSql.releaseResources(sql);sql = null;}
		}
		
		// Applied even when the query failed, so the result is at least the start of the absence's
		// own month.
		referenciaFalta = TimeUtils.getMonthStart(referenciaFalta);
		
		return referenciaFalta;
	}

	/**
	 * Returns every TFPFAL row of the employee as JSON, with dates passed through formataDDMMYYYY
	 * and two computed flags; errors are printed and rethrown.
	 */
	public JsonArray getFaltasFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject actualRegister = null;
		
		JsonArray result = new JsonArray();
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPFAL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			rs = sql.executeQuery();
			
			while (rs.next()) {
				actualRegister = new JsonObject();
				actualRegister.addProperty("CODEMP", rs.getInt("CODEMP"));
				actualRegister.addProperty("CODFUNC", rs.getInt("CODFUNC"));
				actualRegister.addProperty("DTFALTA", TimeUtils.formataDDMMYYYY(rs.getTimestamp("DTFALTA")));
				actualRegister.addProperty("TIPREG", rs.getInt("TIPREG"));
				actualRegister.addProperty("NUFALTA", rs.getInt("NUFALTA"));
				actualRegister.addProperty("DTALTER", TimeUtils.formataDDMMYYYY(rs.getTimestamp("DTALTER")));
				actualRegister.addProperty("CODUSU", rs.getInt("CODUSU"));
				actualRegister.addProperty("ORIGEM", rs.getString("ORIGEM"));
				actualRegister.addProperty("PERDEDSR", rs.getString("PERDEDSR"));
				actualRegister.addProperty("SUSPDISCIPLINAR", rs.getString("SUSPDISCIPLINAR"));
				actualRegister.addProperty("HORAS", rs.getFloat("HORAS"));
				// The same global parameter is read again for every row.
				actualRegister.addProperty("LANCAFALTMESANT", verificaSePodeLancarFaltaPontoFechado());
				if(rs.getTimestamp("DTFALTA") != null) { 
					// Each absence is mapped to its reference month before the open-payroll check;
					// rows without a date are marked false.
					Timestamp referencia = getReferenciaFalta(jdbc, codEmp, rs.getTimestamp("DTFALTA"));
					actualRegister.addProperty("EXISTEFOLHA", verificaSeFolhasEstaoAbertas(codEmp, codFunc, referencia));
				} else {
					actualRegister.addProperty("EXISTEFOLHA", false);
				}
				result.add(actualRegister);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// releaseResources is called without a null check, and closing the result set is
			// wrapped so a null rs is tolerated.
			NativeSql.releaseResources(sql);
			sql = null;
			try {rs.close();rs = null;} catch(Exception x) {rs = null;}
		}
		
		return result;
	}
	
	/**
	 * Deletes the absence found on the given date, together with every TFPFAL and TFPMOV row
	 * carrying its NUFALTA. Throws PES_E00996 when no row exists on that date.
	 */
	public void deleteFaltaByFuncionario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dataFalta) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal nuFalta = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			
			//Buscar número da falta.
			sql.appendSql("SELECT NUFALTA FROM TFPFAL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTFALTA = :DTFALTA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTFALTA", dataFalta);
			
			res = sql.executeQuery();
			if(res.next()) {
				// Only the first matching row's number is used if several rows share the date.
				nuFalta = res.getBigDecimal("NUFALTA");
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00996", new Exception("Não foi possível localizar a falta no sistema"));
			}
			
			//Deletando registros nas tabelas
			sql.resetSqlBuf();
			// Every day of a range was inserted with one NUFALTA, so deleting by number removes
			// the whole range, not just the given date.
			sql.appendSql("DELETE FROM TFPFAL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND NUFALTA = :NUFALTA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("NUFALTA", nuFalta);
			sql.executeUpdate();

			sql.resetSqlBuf();
			// Removes the movements linked to the same number, so the payroll entry goes with the
			// absence rows.
			sql.appendSql("DELETE FROM TFPMOV WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND NUFALTA = :NUFALTA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("NUFALTA", nuFalta);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);sql = null;
			}
			if(res != null) {
				res.close();res = null;
			}
		}
	}
	
	/**
	 * True when a TFPFAL row exists for the employee on exactly that timestamp with exactly that
	 * tipReg; errors are printed and rethrown.
	 */
	public boolean verificaFalta(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
			Timestamp dtFalta, BigDecimal tipReg) throws Exception {
		ResultSet rs = null;
		NativeSql sql = null;
		boolean faltaLancada = false;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TFPFAL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTFALTA = :DTFALTA AND TIPREG = :TIPREG");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTFALTA", dtFalta);
			sql.setNamedParameter("TIPREG", tipReg);
			rs = sql.executeQuery();

			if (rs.next()) {
				faltaLancada = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {if (rs != null) {rs.close();rs = null;}} catch (Exception e) {e.printStackTrace();}
			if (sql != null) {NativeSql.releaseResources(sql);sql = null;}
		}
		
		return faltaLancada;
	}	
	
	/**
	 * Non-static inner class: it uses the enclosing helper's jdbc and calculaHorasFalta, so it
	 * must be created from a FaltasHelper instance.
	 */
	public class EventoFalta {
		private Timestamp referencia;
		private BigDecimal codEvento;
		private BigDecimal tipEvento;
		private double vlrEvento;
		private String unidade;
		private double indiceHora;
		
		/**
		 * Loads the TFPEVE row for the event code. When no row exists, or the query fails, all
		 * fields keep their defaults (null or 0).
		 */
		public EventoFalta(BigDecimal codEvento, BigDecimal codEmp, BigDecimal codFunc, Timestamp dataFalta) {
			String query = "SELECT * FROM TFPEVE WHERE CODEVENTO = :CODEVENTO";
			
			NativeSql sql = null;
			ResultSet rs = null;
			
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql(query);
				sql.setNamedParameter("CODEVENTO", codEvento);
				rs = sql.executeQuery();

				if (rs.next()) {
					// The reference is the first day of dataFalta's month, which gerarMovimento
					// uses both for REFERENCIA and for the sequence lookup.
					this.referencia = FolhaDateUtils.primeiroDiaMes(dataFalta);
					this.codEvento = rs.getBigDecimal("CODEVENTO");
					this.tipEvento = rs.getBigDecimal("TIPEVENTO");
					this.vlrEvento = rs.getDouble("VLREVENTO");
					this.unidade = rs.getString("UNIDADE");
					
					// Scheduled hours for dataFalta's weekday, used as INDICEHORA unless the
					// caller passes explicit hours.
					this.indiceHora = calculaHorasFalta(codEmp, codFunc, dataFalta).doubleValue();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {if (rs != null) {rs.close();rs = null;}} catch (Exception e) {e.printStackTrace();}
				if (sql != null) {NativeSql.releaseResources(sql);sql = null;}
			}
		}

		public Timestamp getReferencia() {
			return referencia;
		}

		public void setReferencia(Timestamp referencia) {
			this.referencia = referencia;
		}

		public BigDecimal getCodEvento() {
			return codEvento;
		}

		public void setCodEvento(BigDecimal codEvento) {
			this.codEvento = codEvento;
		}

		public BigDecimal getTipEvento() {
			return tipEvento;
		}

		public void setTipEvento(BigDecimal tipEvento) {
			this.tipEvento = tipEvento;
		}

		public double getVlrEvento() {
			return vlrEvento;
		}

		public void setVlrEvento(double vlrEvento) {
			this.vlrEvento = vlrEvento;
		}

		public String getUnidade() {
			return unidade;
		}

		public void setUnidade(String unidade) {
			this.unidade = unidade;
		}

		public double getIndiceHora() {
			return indiceHora;
		}

		public void setIndiceHora(double indiceHora) {
			this.indiceHora = indiceHora;
		}
	}
	
}
