/*
 * Reads and writes rows of the TFPSPEN table and turns them into Gson JSON for callers, adding
 * company, employee, event or occurrence details looked up from other tables according to each
 * row's event code. finalizarPendencias closes a reference: it refuses if an earlier reference
 * still has status 'P' rows, hands the current 'P' rows (grouped by event) to EsocialHelper on a
 * background thread, then deletes them. verificaPendenciaEsocialDataDemissao checks a list of
 * employees for open TFPSPEN rows and occurrences that end after a dismissal date. Most static
 * methods open their own JapeSession and JDBC session from the DWF facade and close them in
 * finally. The validation helpers and verificaEventosEsocialPendentes instead run on a JdbcWrapper
 * supplied by the caller. verificaEventosEsocialPendentes builds a map that criaMensagem then
 * formats.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields, so every piece of state lives in locals of a single call; the two instance
 * methods need an instance only to be called, not for shared data.
 */
public class PendenciaseSocialHelper {

	/**
	 * Returns one object per distinct event of the company's rows with the given status, carrying
	 * the event code, a count and a description, all as strings. DESCREVENTO comes from TFPEVT by
	 * TIPOEVENTO and becomes JSON null when no type matches. Nothing is found, so an empty array
	 * is returned, when the company has no row with that status.
	 */
	public static JsonArray getEventosComPendencias(String status, BigDecimal codEmp) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray eventos = new JsonArray();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			// DISTINCT collapses the company's many rows per event into one, and the two scalar
			// subqueries are evaluated for each event that remains.
			sql.appendSql("SELECT DISTINCT(PEN.EVENTO), ");
			sql.appendSql("(SELECT COUNT(*) FROM TFPSPEN WHERE STATUS = :STATUS AND EVENTO = PEN.EVENTO) AS QTDPENDENCIAS, ");
			sql.appendSql("(SELECT DESCRTIPOEVENTO FROM TFPEVT WHERE TIPOEVENTO = PEN.EVENTO) AS DESCREVENTO ");
			sql.appendSql("FROM TFPSPEN PEN WHERE PEN.STATUS = :STATUS AND PEN.CODEMP = :CODEMP ");
			sql.appendSql("ORDER BY EVENTO");

			// The one STATUS binding serves both the count subquery and the outer WHERE.
			sql.setNamedParameter("STATUS", status);
			sql.setNamedParameter("CODEMP", codEmp);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject evento = new JsonObject();
				evento.addProperty("EVENTO", res.getString("EVENTO"));
				evento.addProperty("QTDPENDENCIAS", res.getString("QTDPENDENCIAS"));
				evento.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				eventos.add(evento);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return eventos;
	}

	/**
	 * Lists the rows for one event, status and company, with REFERENCIA formatted as dd/MM/yyyy,
	 * which must therefore be non-null. For some event codes the CHAVE column is resolved into a
	 * nested object whose name depends on the code; any other event gets no nested object. Each
	 * nested lookup opens its own session while this method's result set is still open.
	 */
	public static JsonArray getPendencias(String evento, String status, BigDecimal codEmp) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray pendenciaseSocial = new JsonArray();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPSPEN WHERE STATUS = :STATUS AND EVENTO = :EVENTO AND CODEMP = :CODEMP");

			sql.setNamedParameter("STATUS", status);
			sql.setNamedParameter("EVENTO", evento);
			sql.setNamedParameter("CODEMP", codEmp);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject pendencia = new JsonObject();
				pendencia.addProperty("ID", res.getBigDecimal("ID"));
				pendencia.addProperty("REFERENCIA", sdf.format(res.getTimestamp("REFERENCIA")));
				pendencia.addProperty("CHAVE", res.getString("CHAVE"));
				pendencia.addProperty("CODEMP", res.getBigDecimal("CODEMP"));

				// CHAVE means something different per branch: a company code for S-1000 and
				// S-1005, a CODEVENTO for S-1010, "CODEMP:CODFUNC" for the employee events (for
				// example "1:25"), and a NUOCOR for S-2230.
				if ("S-1000".equals(evento) || "S-1005".equals(evento)) {
					pendencia.add("empInfo", getEmpInfo(res.getString("CHAVE")));
				} else if ("S-1010".equals(evento)) {
					pendencia.add("eventoInfo", getEventoInfo(res.getString("CHAVE")));
				} else if ("S-2200".equals(evento) || "S-2205".equals(evento) || "S-2206".equals(evento)
						|| "S-2190".equals(evento) || "S-2306".equals(evento)) {
					pendencia.add("funcInfo", getFuncInfo(res.getString("CHAVE")));
				} else if ("S-2230".equals(evento)) {
					pendencia.add("ocoInfo", getOcoInfo(res.getString("CHAVE")));
				}

				pendenciaseSocial.add(pendencia);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return pendenciaseSocial;
	}

	/**
	 * Inserts a new row with status "J" and no DTAGENDAMENTO. finalizarPendencias and
	 * verificaEventosEsocialPendentes only read status 'P', so rows added here are not picked up
	 * by them until their status changes.
	 */
	public static void incluirPendencia(BigDecimal codEmp, String evento, String chave, Timestamp referencia)
			throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// When getNewId returns null, the first ID used is 1.
			BigDecimal id = FolhaUtils.getNewId(jdbc, "TFPSPEN", "ID");
			if (id == null)
				id = BigDecimal.ONE;

			String status = "J";

			// A null reference falls back to the company's current reference in TFPEMP, which is
			// itself null when the company has no TFPEMP row.
			if (referencia == null)
				referencia = getReferenciaEmpresa(codEmp);

			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPSPEN (ID, REFERENCIA, EVENTO, CHAVE, DTAGENDAMENTO, STATUS, CODEMP) ");
			sql.appendSql("VALUES (:ID, :REFERENCIA, :EVENTO, :CHAVE, :DTAGENDAMENTO, :STATUS, :CODEMP) ");

			sql.setNamedParameter("ID", id);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("EVENTO", evento);
			sql.setNamedParameter("CHAVE", chave);
			sql.setNamedParameter("DTAGENDAMENTO", null);
			sql.setNamedParameter("STATUS", status);

			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Deletes by ID. When no row matches, the update affects zero rows and no error is raised
	 * here.
	 */
	public static void removerPendencia(String id) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPSPEN WHERE ID = :ID");
			sql.setNamedParameter("ID", id);

			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * The order matters. It first rejects the call with PES_E00700 if any 'P' row exists at an
	 * earlier reference. It then groups this reference's 'P' rows by event. The grouped rows are
	 * passed to EsocialHelper on a new thread, and finally the same rows are deleted. The deletion
	 * does not wait for that thread, and errors raised inside the thread are only printed, never
	 * reported to the caller.
	 */
	public static void finalizarPendencias(final Timestamp referencia, final BigDecimal codEmp) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		HashMap<String, ArrayList<String>> eventos = new HashMap<String, ArrayList<String>>();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			if (existePendenciaAnterior(referencia, codEmp)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00700", new Exception(
						"Não é possível gerar para a referência escolhida pois existem pendências em referências anteriores."));
			}

			// The DELETE below sets no parameters of its own. It relies on the REFERENCIA and
			// CODEMP bindings set here staying in place after resetSqlBuf on this reused
			// statement.
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql("SELECT * FROM TFPSPEN WHERE STATUS = 'P' AND REFERENCIA = :REFERENCIA AND CODEMP = :CODEMP");
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEMP", codEmp);

			res = sql.executeQuery();

			// Builds event -> list of CHAVE values. For example, rows (S-2200,"1:25"),
			// (S-2200,"1:30") and (S-1010,"7") give {S-2200=[1:25, 1:30], S-1010=[7]}. The map is
			// complete before the thread starts and is not changed afterwards.
			while (res.next()) {
				String evento = res.getString("EVENTO");

				ArrayList<String> eventosAux = eventos.get(evento);
				if (eventosAux == null) {
					eventosAux = new ArrayList<String>();
					eventos.put(evento, eventosAux);
				}
				eventosAux.add(res.getString("CHAVE"));
			}

			if (eventos.size() > 0) {
				// The user ID is resolved here on the calling thread and captured as a final
				// local, so the worker receives an already resolved value.
				final BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
				Thread eSocial = new Thread(new Runnable () {
					@Override
					public void run() {
						try {
							EsocialHelper helper = new EsocialHelper();
							helper.gerarEventos(codEmp, referencia, eventos, codUsu, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				eSocial.start();
			}

			// Runs even when no rows were found, and uses the same WHERE clause as the SELECT
			// above.
			sql.resetSqlBuf();
			sql.appendSql("DELETE FROM TFPSPEN WHERE STATUS = 'P' AND REFERENCIA = :REFERENCIA AND CODEMP = :CODEMP");

			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

	/**
	 * Lists every TFPEMP company that also has a TSIEMP row; the inner join drops companies
	 * missing from TSIEMP. REFERENCIA is formatted as dd/MM/yyyy.
	 */
	public static JsonArray getEmpresas() throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray empresas = new JsonArray();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT EMP.CODEMP, TSI.RAZAOSOCIAL, TSI.CGC, EMP.REFERENCIA FROM TFPEMP EMP ");
			sql.appendSql("INNER JOIN TSIEMP TSI ON TSI.CODEMP = EMP.CODEMP ");

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject empresa = new JsonObject();
				empresa.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				empresa.addProperty("RAZAOSOCIAL", res.getString("RAZAOSOCIAL"));
				empresa.addProperty("CGC", res.getString("CGC"));
				empresa.addProperty("REFERENCIA", sdf.format(res.getTimestamp("REFERENCIA")));
				empresas.add(empresa);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return empresas;
	}

	/**
	 * Counts 'P' rows for the company strictly before the given reference. Rows at the same
	 * reference do not count. For example, with reference 01/03 and one 'P' row at 01/02, QTD is 1
	 * and the result is true.
	 */
	private static boolean existePendenciaAnterior(Timestamp referencia, BigDecimal codEmp) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		boolean temPendencia = false;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT COUNT(*) AS QTD FROM TFPSPEN WHERE REFERENCIA < :REFERENCIA AND CODEMP = :CODEMP AND STATUS = 'P'");

			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEMP", codEmp);

			res = sql.executeQuery();

			if (res.next())
				temPendencia = BigDecimal.ZERO.compareTo(res.getBigDecimal("QTD")) < 0;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return temPendencia;
	}

	/**
	 * Returns the company's TFPEMP reference, or null when the company has no row.
	 */
	private static Timestamp getReferenciaEmpresa(BigDecimal codEmp) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		Timestamp referenciaEmpresa = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT REFERENCIA FROM TFPEMP WHERE CODEMP = :CODEMP");
			sql.setNamedParameter("CODEMP", codEmp);

			res = sql.executeQuery();

			if (res.next())
				referenciaEmpresa = res.getTimestamp("REFERENCIA");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return referenciaEmpresa;
	}

	/**
	 * Parses a CHAVE of the form "CODEMP:CODFUNC" after trimming. " 3:120 " gives codEmp "3" and
	 * codFunc "120". "3", "3:" (split drops the trailing empty part) and "3:120:9" give 1, 1 and 3
	 * parts, and each fails with PES_E00701.
	 */
	private static JsonObject getFuncInfo(String chave) throws Exception {
		String chaveAux[] = chave.trim().split(":");
		if (chaveAux.length != 2)
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00701",
					new Exception("Chave inválida para coletar informações de funcionário."));

		String codEmp = chaveAux[0], codFunc = chaveAux[1];
		return getFuncInfo(codEmp, codFunc);
	}

	/**
	 * Returns an empty object when no employee matches. Otherwise CODEMP and CODFUNC are echoed as
	 * given, next to NOMEFUNC and CPF. verificaPendenciaEsocialDataDemissao reads CPF from this
	 * result, so it expects the employee to exist.
	 */
	private static JsonObject getFuncInfo(String codEmp, String codFunc) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject funcInfo = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NOMEFUNC, CPF FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			if (res.next()) {
				funcInfo.addProperty("CODEMP", codEmp);
				funcInfo.addProperty("CODFUNC", codFunc);
				funcInfo.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				funcInfo.addProperty("CPF", res.getString("CPF"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return funcInfo;
	}

	/**
	 * The lookup binds the trimmed CHAVE, while the CODEMP echoed in the result is the untrimmed
	 * value. An empty object is returned when TSIEMP has no match.
	 */
	private static JsonObject getEmpInfo(String chave) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject empInfo = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT RAZAOSOCIAL, CGC FROM TSIEMP WHERE CODEMP = :CODEMP");

			sql.setNamedParameter("CODEMP", chave.trim());

			res = sql.executeQuery();

			if (res.next()) {
				empInfo.addProperty("CODEMP", chave);
				empInfo.addProperty("RAZAOSOCIAL", res.getString("RAZAOSOCIAL"));
				empInfo.addProperty("CGC", res.getString("CGC"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return empInfo;
	}

	/**
	 * Resolves CHAVE against TFPEVE.CODEVENTO. This is a different table from the TFPEVT used for
	 * descriptions in getEventosComPendencias. An empty object is returned when nothing matches.
	 */
	private static JsonObject getEventoInfo(String chave) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject eventoInfo = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPEVE WHERE CODEVENTO = :CODEVENTO");

			sql.setNamedParameter("CODEVENTO", chave);

			res = sql.executeQuery();

			if (res.next()) {
				eventoInfo.addProperty("CODEVENTO", chave);
				eventoInfo.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return eventoInfo;
	}

	/**
	 * The inner join with TFPFUN means an occurrence whose employee row is missing yields an empty
	 * object, just like an unknown NUOCOR.
	 */
	private static JsonObject getOcoInfo(String chave) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject ocoInfo = new JsonObject();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT OCO.DESCROCOR, OCO.DTINICOCOR, OCO.DTFINALOCOR, ");
			sql.appendSql("FUN.NOMEFUNC, ");
			sql.appendSql("FUN.CPF ");
			sql.appendSql("FROM TFPOCO OCO  ");
			sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODEMP = OCO.CODEMP AND FUN.CODFUNC = OCO.CODFUNC ");
			sql.appendSql("WHERE OCO.NUOCOR = :NUOCOR ");

			sql.setNamedParameter("NUOCOR", chave);

			res = sql.executeQuery();

			if (res.next()) {
				ocoInfo.addProperty("DESCROCOR", res.getString("DESCROCOR"));
				ocoInfo.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				ocoInfo.addProperty("CPF", res.getString("CPF"));
				// The start date must be non-null, because format throws on null. The query
				// itself allows a null end date, which is passed on as null.
				ocoInfo.addProperty("DTINICOCOR", sdf.format(res.getTimestamp("DTINICOCOR")));
				Timestamp dtFinalOcor = res.getTimestamp("DTFINALOCOR");
				ocoInfo.addProperty("DTFINALOCOR", dtFinalOcor != null ? sdf.format(dtFinalOcor) : null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return ocoInfo;
	}

	/**
	 * Runs on the caller's open JdbcWrapper and never opens or closes a session itself. For each
	 * event it counts 'P' rows across all companies. "total" counts the events that got a count,
	 * not the sum of the counts. For example, ["S-2200","S-1010"] with counts 3 and 0 gives
	 * {S-2200=3, S-1010=0, total=2}.
	 */
	public Map<String, BigDecimal> verificaEventosEsocialPendentes(final JdbcWrapper jdbc,
			final List<String> eventos) {
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal totalGeral = BigDecimal.ZERO;
		Map<String, BigDecimal> mensagemEvts = new HashMap<>();

		for (String evt : eventos) {
			// A failure for one event is printed and skipped, so the loop goes on with the next
			// event and that event is missing from the map and from "total".
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT COUNT(ID) AS TOTAL FROM TFPSPEN WHERE STATUS = 'P' AND EVENTO = :EVENTO");
				sql.setNamedParameter("EVENTO", evt);
				res = sql.executeQuery();

				if (res.next()) {
					BigDecimal total = res.getBigDecimal("TOTAL");

					if (total != null) {
						mensagemEvts.put(evt, total);
						// COUNT returns a row even when nothing matches, so an event with zero
						// rows still adds one here.
						totalGeral = totalGeral.add(BigDecimal.ONE);
					}
				}
			} catch (Exception e) {
				System.out.println(String.format("Erro ao obter dados sobre o evento: %s \nErro:%s", evt,
						e.getMessage()));
				e.printStackTrace();
			} finally {
				closeStatements(sql, res);
			}
		}

		// Written after the loop, so an event literally named "total" would be replaced by this
		// value.
		mensagemEvts.put("total", totalGeral);

		return mensagemEvts;
	}

	/**
	 * Starts with the "total" value, then adds one line per map entry. Because "total" is itself
	 * in the map, it appears again among those lines. The HashMap gives no fixed order, so the
	 * lines after the header may come in any order.
	 */
	public StringBuilder criaMensagem(Map<String, BigDecimal> mensagemEvts) {
		StringBuilder builder = new StringBuilder();
		builder.append(String.format("Eventos pendentes: %s", mensagemEvts.get("total")));
		for (Map.Entry<String, BigDecimal> msg : mensagemEvts.entrySet()) {
			builder.append(String.format("\n%s: %s", msg.getKey(), msg.getValue()));
		}
		return builder;
	}

	/**
	 * Closes the result set and releases the statement in separate try blocks, so a failure
	 * closing the first still lets the second run; both failures are only printed.
	 */
	private void closeStatements(NativeSql sql, ResultSet result) {
		try {
			if (result != null) {
				result.close();
				result = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			result = null;
		}

		try {
			NativeSql.releaseResources(sql);
			sql = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			sql = null;
		}
	}

	/**
	 * Checks each employee for open TFPSPEN rows and for occurrences ending after the dismissal
	 * date. Only employees with at least one hit are returned, as their getFuncInfo object plus
	 * EVENTOS and OCORRENCIAS strings. The checks share this method's session, while getFuncInfo
	 * opens its own. Cleanup closes the JDBC session before the JapeSession and skips it when the
	 * facade was never reached.
	 */
	public static JsonArray verificaPendenciaEsocialDataDemissao(final JsonArray funcionarios,
			final Timestamp dtDemissao) throws Exception {
		JsonArray funcInfos = new JsonArray();
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			for (JsonElement func : funcionarios) {
				JsonObject jsonFunc = func.getAsJsonObject();

				String codEmp = jsonFunc.get("CODEMP").getAsString();
				// CODFUNCLIDERADO wins whenever that key is present; CODFUNC is read only when it
				// is absent.
				String codFunc = jsonFunc.get("CODFUNCLIDERADO") != null ?
						jsonFunc.get("CODFUNCLIDERADO").getAsString() : jsonFunc.get("CODFUNC").getAsString();

				JsonObject funcInfo = getFuncInfo(codEmp, codFunc);
				ArrayList<String> eventos = new ArrayList<>();
				ArrayList<String> ocorrencias = new ArrayList<>();

				if (validaTFPSparaS2299(jdbc, "TFPS2200", codEmp, funcInfo.get("CPF").getAsString(), dtDemissao)) {
					eventos.add("S-2200");
				}

				if (validaTFPSparaS2299(jdbc, "TFPS2205", codEmp, funcInfo.get("CPF").getAsString(), dtDemissao)) {
					eventos.add("S-2205");
				}

				if (validaTFPSparaS2299(jdbc, "TFPS2206", codEmp, funcInfo.get("CPF").getAsString(), dtDemissao)) {
					eventos.add("S-2206");
				}

				if (validaTFPSparaS2299(jdbc, "TFPS2230", codEmp, funcInfo.get("CPF").getAsString(), dtDemissao)) {
					eventos.add("S-2230");
				}

				// TFPSPEN rows are matched by the same "CODEMP:CODFUNC" key that
				// getFuncInfo(String) parses.
				eventos.addAll(validaTFPSPENparaS2299(jdbc, codEmp, codFunc, dtDemissao));
				ocorrencias.addAll(validaTFPOCOparaS2299(jdbc, codEmp, codFunc, dtDemissao));

				if (!(eventos.isEmpty() && ocorrencias.isEmpty())) {
					// The list's toString output with brackets removed, for example [S-2200,
					// S-1010] becomes "S-2200, S-1010". An empty list is stored as JSON null
					// instead of an empty string.
					funcInfo.addProperty("EVENTOS", eventos.isEmpty() ? null : eventos.toString().replaceAll("[\\[\\]]", ""));
					funcInfo.addProperty("OCORRENCIAS", ocorrencias.isEmpty() ? null : ocorrencias.toString().replaceAll("[\\[\\]]", ""));
					funcInfos.add(funcInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (jdbc != null)
				jdbc.closeSession();

			JapeSession.close(hnd);
		}

		return funcInfos;
	}

	// The query is built but never executed, so this always reports no record.
	private static boolean validaTFPSparaS2299(final JdbcWrapper jdbc, final String tabela, final String codEmp,
			final String cpf, final Timestamp dtDemissao) throws SQLException {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			// Uses a substring test: a table name contained in this list selects column CPFTRAB,
			// and any other name selects CPF. For example, "TFPS2205" gives "AND CPFTRAB = :CPF".
			String cpfTrab = "TFPS2200,TFPS2205,TFPS2206,TFPS2230";
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) AS REGISTROS FROM ");
			sql.appendSql(tabela);
			sql.appendSql(" WHERE CODEMP = :CODEMP");
			sql.appendSql(" AND CPF");
			if (cpfTrab.contains(tabela)) {
				sql.appendSql("TRAB");
			}
			sql.appendSql(" = :CPF ");
			sql.appendSql(" AND STATUS = 'F' and TPAMB = 'P'");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CPF", cpf);
			sql.setNamedParameter("DTLIMITE", dtDemissao);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return false;
	}

	/**
	 * Returns the distinct history descriptions of the employee's occurrences whose history has an
	 * absence motive and whose end date is after the dismissal date or is unset. With dismissal on
	 * 10/05, an occurrence ending 20/05 counts, but one ending on 10/05 does not, because the test
	 * is strictly greater. Errors are printed and whatever was collected so far is returned.
	 */
	private static ArrayList<String> validaTFPOCOparaS2299(final JdbcWrapper jdbc, final String codEmp,
			final String codFunc, final Timestamp dtDemissao) throws SQLException {
		NativeSql sql = null;
		ResultSet res = null;
		ArrayList<String> result = new ArrayList<>();
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT DISTINCT DESCRHISTOCOR AS OCORRENCIAS FROM TFPOCO OCO  INNER JOIN TFPHIS HIS ON OCO.CODHISTOCOR = HIS.CODHISTOCOR ");
			sql.appendSql("WHERE HIS.CODMOTAFAST IS NOT NULL AND CODEMP IN (:CODEMP) AND CODFUNC IN (:CODFUNC) ");
			sql.appendSql("AND (OCO.DTFINALOCOR > :DTLIMITE OR OCO.DTFINALOCOR IS NULL) ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTLIMITE", dtDemissao);

			res = sql.executeQuery();
			while (res.next()) {
				result.add(res.getString("OCORRENCIAS"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

	/**
	 * Returns the event code of each TFPSPEN row with status 'P' or 'A' for the key
	 * CODEMP:CODFUNC, for example "1:25". No DISTINCT is used, so an event with two such rows
	 * appears twice. Errors are printed and the partial list is returned.
	 */
	private static ArrayList<String> validaTFPSPENparaS2299(final JdbcWrapper jdbc, final String codEmp,
			final String codFunc, final Timestamp dtDemissao) throws SQLException {
		NativeSql sql = null;
		ResultSet res = null;
		ArrayList<String> result = new ArrayList<>();
		try {
			String chave = codEmp + ":" + codFunc;
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT EVENTO AS EVENTOS FROM TFPSPEN WHERE CODEMP = :CODEMP AND STATUS IN ('P','A') AND CHAVE = :CHAVE ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CHAVE", chave);

			res = sql.executeQuery();
			while (res.next()) {
				result.add(res.getString("EVENTOS"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}
	
}
