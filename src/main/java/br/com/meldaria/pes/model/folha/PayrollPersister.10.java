package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class PayrollPersister implements StatusSubject {

	private static final DecimalFormat df = new DecimalFormat("00.00");

	private static final boolean trace = true;

	/**
	 * Rows switched here from 'S' to 'M' are no longer matched by deletaMovimentoSuplementar,
	 * which deletes only TIPMOV 'S', so they survive a later clean-up of supplementary movements.
	 */
	private void updateMovSuplementar(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, int seqFolha) throws Exception {
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPMOV\n");
			sql.appendSql("SET TIPMOV = 'M'\n");
			sql.appendSql("WHERE CODEMP = :CODEMP\n");
			sql.appendSql("AND CODFUNC = :CODFUNC\n");
			sql.appendSql("AND REFERENCIA = :REFERENCIA\n");
			sql.appendSql("AND SEQFOLHA = :SEQFOLHA\n");
			sql.appendSql("AND TIPMOV = 'S'\n");
			// Only movements whose event has one of these identifications are retyped; other
			// supplementary rows keep TIPMOV 'S'.
			sql.appendSql("AND EXISTS(SELECT 1 FROM TFPEVE WHERE CODEVENTO = TFPMOV.CODEVENTO AND IDENTIFICACAO IN (178,119,193,194,195,196,197,198))");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("SEQFOLHA", seqFolha);

			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

	}

	/**
	 * Removes open (not PERQUITADO 'S') vacation rows of this reference when more than one
	 * acquisition start date is found, keeping only the last row read.
	 */
	private void deleteMultiAquisitivo(JdbcWrapper jdbc, Payroll folha) throws Exception {
		NativeSql sql = null;
		NativeSql del = null;
		ResultSet rs = null;

		try {
			boolean hasMulti = false;

			sql = new NativeSql(jdbc);
			// Descending DTINIAQUI order puts the oldest acquisition period last, and that last
			// row is the one kept.
			sql.appendSql(
					"SELECT * FROM TFPFER WHERE nullValue(PERQUITADO, 'N') <> 'S' AND " + "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA " + "ORDER BY DTINIAQUI DESC");
			sql.setNamedParameter("CODEMP", folha.getCodEmp());
			sql.setNamedParameter("CODFUNC", folha.getCodFunc());
			sql.setNamedParameter("REFERENCIA", folha.getDatRefTimestamp());
			rs = sql.executeQuery();

			del = new NativeSql(jdbc);
			del.appendSql("DELETE FROM TFPFER WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND " + "SEQUENCIA=:SEQUENCIA AND DTINIAQUI=:DTINIAQUI AND DTFINAQUI=:DTFINAQUI");
			del.setReuseStatements(true);
			del.setNamedParameter("CODEMP", folha.getCodEmp());
			del.setNamedParameter("CODFUNC", folha.getCodFunc());

			JsonArray arrayRS = new JsonArray();
			Timestamp aquiAnterior = null;
			while (rs.next()) {

				// The flag is reassigned on every row after the first, so its final value comes
				// from comparing the last two rows read.
				if (aquiAnterior != null) {
					hasMulti = aquiAnterior.compareTo(rs.getTimestamp("DTINIAQUI")) != 0;
				}

				JsonObject obj = JsonUtils.buildJsonObjectFromResultSet(rs);
				arrayRS.add(obj);

				aquiAnterior = rs.getTimestamp("DTINIAQUI");
			}

			if (hasMulti) {
				// Stops one short of the end, so the last row is never deleted; with zero or one
				// row the flag stays false and nothing is deleted.
				for (int i = 0; i < (arrayRS.size() - 1); i++) {
					del.setNamedParameter("SEQUENCIA", JsonUtils.getBigDecimal((JsonObject) arrayRS.get(i), "SEQUENCIA"));
					del.setNamedParameter("DTINIAQUI", JsonUtils.getTimestamp((JsonObject) arrayRS.get(i), "DTINIAQUI"));
					del.setNamedParameter("DTFINAQUI", JsonUtils.getTimestamp((JsonObject) arrayRS.get(i), "DTFINAQUI"));
					del.executeUpdate();
				}
			}

		} catch (Exception e) {
			System.err.println("[CODEMP: " + folha.getCodEmp() + " | CODFUNC: " + folha.getCodFunc() + " | REFERENCIA: " + folha.getDatRef());

			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (del != null) {
				NativeSql.releaseResources(del);
				del = null;
			}

		}
	}

	/**
	 * Reads NUMDIASFER of the highest SEQUENCIA in the latest acquisition period that has a
	 * SEQUENCIA 1 row; returns 0 when no open row matches.
	 */
	private int getUltimosDiasAquisitivo(JdbcWrapper jdbc, Payroll folha) throws Exception {
		int result = 0;

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NUMDIASFER\n");
			sql.appendSql("FROM TFPFER\n");
			sql.appendSql("WHERE DTINIAQUI=(SELECT MAX(DTINIAQUI) FROM TFPFER WHERE SEQUENCIA=1 AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC)\n");
			sql.appendSql("AND SEQUENCIA=(SELECT MAX(SEQUENCIA) FROM TFPFER WHERE DTINIAQUI=(SELECT MAX(DTINIAQUI) FROM TFPFER WHERE SEQUENCIA=1 AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC))\n");
			sql.appendSql("AND CODEMP=:CODEMP\n");
			sql.appendSql("AND CODFUNC=:CODFUNC ");
			sql.appendSql("AND nullValue(PERQUITADO, 'N') <> 'S' ");
			sql.setNamedParameter("CODEMP", folha.getCodEmp());
			sql.setNamedParameter("CODFUNC", folha.getCodFunc());

			rs = sql.executeQuery();

			if (rs.next()) {
				result = rs.getInt("NUMDIASFER");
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

		return result;
	}

	/**
	 * Adds up the enjoyed days and sold days (ABONOPEC) of the acquisition period tied to the
	 * payroll reference; returns 0 when there is no row.
	 */
	private int getTotalDiasAquisitivo(JdbcWrapper jdbc, Payroll folha) throws Exception {
		int result = 0;

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SUM(NUMDIASFER) AS NUMDIASFER \r\n");
			sql.appendSql(", SUM(ABONOPEC) AS ABONOPEC \r\n");
			sql.appendSql("FROM TFPFER \r\n");
			// This subquery filters on REFERENCIA alone and must yield at most one row for the
			// comparison to run.
			sql.appendSql("WHERE DTINIAQUI=(SELECT DTINIAQUI FROM TFPFER WHERE REFERENCIA=:REFERENCIA) \r\n");
			sql.appendSql("AND CODEMP=:CODEMP\r\n");
			sql.appendSql("AND CODFUNC=:CODFUNC ");
			sql.appendSql("AND nullValue(PERQUITADO, 'N') <> 'S' ");
			sql.setNamedParameter("CODEMP", folha.getCodEmp());
			sql.setNamedParameter("CODFUNC", folha.getCodFunc());
			sql.setNamedParameter("REFERENCIA", folha.getDatRefTimestamp());

			rs = sql.executeQuery();

			if (rs.next()) {
				// SUM over no rows gives NULL, which getInt reads as 0; for example 20 days plus
				// 10 sold gives 30.
				result = rs.getInt("NUMDIASFER") + rs.getInt("ABONOPEC");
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

		return result;
	}

	protected void deletaMovimentoSuplementar(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, int seqFolha) throws Exception {
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPMOV WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND SEQFOLHA=:SEQFOLHA AND TIPMOV = 'S'");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("SEQFOLHA", seqFolha);

			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Returns null without querying when seqFolha is -1 or the payroll type is not "N"; otherwise
	 * the CODCONV of the first matching TFPBSU row, or null.
	 */
	private BigDecimal convocacaoIntermitente(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, String tipFolha, int seqFolha) throws Exception {
		BigDecimal result = null;

		if (seqFolha == -1 || !"N".equals(tipFolha)) {
			return result;
		}

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODCONV FROM TFPBSU WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA AND SEQFOLHA=:SEQFOLHA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("SEQFOLHA", seqFolha);

			rs = sql.executeQuery();

			if (rs.next()) {
				result = rs.getBigDecimal("CODCONV");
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

		return result;
	}

	/**
	 * Opens its own session and connection, so this delete is not part of any transaction held by
	 * the caller.
	 */
	public void tryDeleteAdvertenciasLogFolha(BigDecimal codemp, Timestamp dtref, String tipFol) throws Exception {
		JapeSession.SessionHandle hnd = null;

		JdbcWrapper jdbc = null;
		NativeSql sqlDeleteLogFolha = null;

		try {
			hnd = JapeSession.open();

			jdbc = DBUtils.openConnection();

			sqlDeleteLogFolha = new NativeSql(jdbc);
			sqlDeleteLogFolha.appendSql("DELETE FROM LOGFOLHA WHERE REFERENCIA = :REFERENCIA AND CODEMP = :CODEMP AND TIPFOLHA = :TIPFOLHA");
			sqlDeleteLogFolha.setNamedParameter("REFERENCIA", dtref);
			sqlDeleteLogFolha.setNamedParameter("CODEMP", codemp);
			sqlDeleteLogFolha.setNamedParameter("TIPFOLHA", tipFol);

			sqlDeleteLogFolha.executeUpdate();

			trace("Registros da LOGFOLHA também foram apagados. (deleteAllPayrolls:method)");

		} finally {

			DBUtils.closeConnections(sqlDeleteLogFolha, jdbc, hnd);
		}
	}

	/**
	 * Convenience form without a connection: every payroll is copied without the state check and
	 * the report is discarded.
	 */
	public void copyToOfficialTables(ArrayList<Payroll> folhas) throws Exception {
		JsonArray aux = copyToOfficialTables(folhas, null);

		aux = null;
	}

	/**
	 * Returns one entry per employee whose payroll state is not 0; those payrolls are skipped.
	 * Without a connection no check is made.
	 */
	public JsonArray copyToOfficialTables(ArrayList<Payroll> folhas, JdbcWrapper jdbc) throws Exception {
		notifyObserversStage(3);
		notifyObserversQtd(folhas.size());

		trace("Iniciando copia nas tabelas oficiais de " + folhas.size() + " folhas");

		Iterator<Payroll> ite = folhas.iterator();
		long init_time = System.currentTimeMillis();
		int count = 0;
		boolean pass = false;
		JsonArray res = new JsonArray();
		JsonObject obj = null;
		while (ite.hasNext()) {
			pass = false;
			Payroll p = ite.next();
			if (jdbc != null) {

				int val = FolhaUtils.getEstadoFolhaFunc(jdbc, p.getCodEmp(), p.getCodFunc(), p.getTipFolha(), p.getDatRef());

				if (val == 0) {
					pass = true;
				} else {
					// Employees whose payroll cannot be copied are reported back
					obj = new JsonObject();

					obj.addProperty("CODEMP", p.getCodEmp());
					obj.addProperty("CODFUNC", p.getCodFunc());
					obj.addProperty("value", (String) FolhaUtils.getSingleInfoFuncionario(jdbc, p.getCodEmp(), p.getCodFunc(), "NOMEFUNC"));
					// Only state 1 gets an error text; other non-zero states are reported with
					// code and name only.
					if (val == 1) {
						obj.addProperty("ERRO", "Funcionário já pôssui folha fechada na referência.");
					}
					res.add(obj);
					pass = false;
				}
			} else {
				pass = true;
			}
			if (pass) {
				// Shows progress before the copy, so the count excludes the current payroll; for
				// example 3 of 12 gives 25 with two decimals.
				String status = df.format((count * 100.0) / ((float) folhas.size())) + "% (" + count + "/" + folhas.size() + ") de folhas copiadas com sucesso";
				notifyObserversTextStatus(status);
				trace(status);
				try {
					copyPayroll(p);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Incremented whether or not the copy succeeded, so the count is of attempts,
					// not successes.
					count++;
				}
			}

		}

		trace("100% de folhas copiadas para tabelas oficiais");
		benchmark(folhas.size() + " folhas copiadas em: " + (System.currentTimeMillis() - init_time) + "ms");

		return res;
	}

}
