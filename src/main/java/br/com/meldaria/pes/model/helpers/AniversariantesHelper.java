/*
 * Builds birthday data for one company's employees from the TFPFUN, TFPDEP and TSIUSU tables and
 * returns it as Gson JSON, or sends birthday push notifications. The two static listing methods
 * build dialect-specific native SQL, with separate Oracle and SQL Server branches, and turn each
 * row into a JsonObject. When the imagem flag is set, the photo blob is encoded as a data URI
 * through GetImage and getBlobAsByte. notificarAniversariantes runs one query for today's
 * birthdays and then, per row, a second query for the coworkers in the same department who should
 * be notified.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class AniversariantesHelper
{
	/**
	 * App codes compared with TSIFCM.CODAPP in notificarAniversariantes, so that only users
	 * registered with one of these two apps are counted or notified.
	 */
	private static final String appCompleto = "30807";
	private static final String appGestaoPresenca = "30782";

	/**
	 * Lists upcoming birthdays as DT_ANIV strings in YYYYMMDD form. The year part is the current
	 * year when the birthday is still ahead or is today, and next year otherwise. Example: today's
	 * MMDD is 0615 and the birth MMDD is 0301, so "current year + 0301" is smaller than today's
	 * string and the next year is used instead. If the birth MMDD is 0615, the strings are equal,
	 * the birthday stays in the current year and sorts first.
	 */
	public static JsonObject getAniversariantes(JdbcWrapper jdbc, BigDecimal codEmp, boolean imagem)
			throws Exception
	{
		JsonObject result = new JsonObject();
		NativeSql nativeSql = null;
		ResultSet rsFuncs = null;
		JsonArray aniversariantes = new JsonArray();

		try {
			nativeSql = new NativeSql(jdbc);
			if(jdbc.isOracle()) {
				nativeSql.appendSql("SELECT FUN.NOMEFUNC, ");
				nativeSql.appendSql("       DEP.DESCRDEP, ");
				if (imagem)
				{
					nativeSql.appendSql("   FUN.IMAGEM, ");
				}
				nativeSql.appendSql("       COALESCE(USU.CODUSU, -1) AS CODUSU, ");
				nativeSql.appendSql("       CASE ");
				nativeSql.appendSql("         WHEN TO_CHAR(SYSDATE, 'YYYY') ");
				// Both sides are fixed-width 8-digit strings, so comparing them as strings gives
				// the same order as comparing the dates.
				nativeSql.appendSql("              || TO_CHAR(FUN.DTNASC, 'MMDD') < TO_CHAR(CURRENT_DATE, 'YYYYMMDD') ");
				nativeSql.appendSql("       THEN ");
				nativeSql.appendSql("         TO_CHAR(ADD_MONTHS(SYSDATE, 12), 'YYYY') ");
				nativeSql.appendSql("       || TO_CHAR(FUN.DTNASC, 'MMDD') ");
				nativeSql.appendSql("         ELSE TO_CHAR(SYSDATE, 'YYYY') ");
				nativeSql.appendSql("              || TO_CHAR(FUN.DTNASC, 'MMDD') ");
				nativeSql.appendSql("       END                      AS DT_ANIV ");
			}
			else {
				nativeSql.appendSql("SELECT FUN.NOMEFUNC, ");
				nativeSql.appendSql("       DEP.DESCRDEP, ");
				if (imagem)
				{
					nativeSql.appendSql("   FUN.IMAGEM, ");
				}
				nativeSql.appendSql("       COALESCE(USU.CODUSU, -1) AS CODUSU, ");
				nativeSql.appendSql("       CASE ");
				// CONVERT style 112 yields yyyymmdd, so VARCHAR(4) keeps the year and RIGHT(...,
				// 4) keeps MMDD. This mirrors the Oracle TO_CHAR expression.
				nativeSql.appendSql("         WHEN CONCAT(CONVERT(VARCHAR(4), GETDATE(), 112), RIGHT( ");
				nativeSql.appendSql("                     CONVERT(VARCHAR(8), FUN.DTNASC, 112), 4)) < ");
				nativeSql.appendSql("              CONVERT(VARCHAR(8), GETDATE(), 112) THEN CONCAT( ");
				nativeSql.appendSql("         CONVERT(VARCHAR(4), DATEADD(YEAR, 1, GETDATE()), 112), ");
				nativeSql.appendSql("                                                       RIGHT( ");
				nativeSql.appendSql("         CONVERT(VARCHAR(8), FUN.DTNASC, 112), 4)) ");
				nativeSql.appendSql("         ELSE CONCAT(CONVERT(VARCHAR(4), GETDATE(), 112), RIGHT( ");
				nativeSql.appendSql("                     CONVERT(VARCHAR(8), FUN.DTNASC, 112), 4)) ");
				nativeSql.appendSql("       END                      AS DT_ANIV ");
			}
			nativeSql.appendSql("FROM   TFPFUN FUN ");
			nativeSql.appendSql("       LEFT JOIN TFPDEP DEP ");
			nativeSql.appendSql("              ON DEP.CODDEP = FUN.CODDEP ");
			nativeSql.appendSql("       LEFT JOIN TSIUSU USU ");
			nativeSql.appendSql("              ON USU.CODEMP = FUN.CODEMP ");
			nativeSql.appendSql("                 AND USU.CODFUNC = FUN.CODFUNC ");
			// Keeps only employees with no dismissal date and a known birth date, excluding
			// SITUACAO 0 and 8 and VINCULO 99. The LEFT JOINs keep employees that have no
			// department or no user.
			nativeSql.appendSql("WHERE  FUN.DTDEM IS NULL ");
			nativeSql.appendSql("       AND FUN.DTNASC IS NOT NULL AND FUN.CODEMP = :CODEMP ");
			nativeSql.appendSql("       AND FUN.SITUACAO NOT IN (0, 8) ");
			nativeSql.appendSql("       AND FUN.VINCULO NOT IN (99) ");
			// Sorting by the derived DT_ANIV string puts the closest birthdays first, with name as
			// the tie-breaker within the same day.
			nativeSql.appendSql("ORDER  BY DT_ANIV ASC, ");
			nativeSql.appendSql("          FUN.NOMEFUNC ASC");

			nativeSql.setNamedParameter("CODEMP", codEmp);

			rsFuncs = nativeSql.executeQuery();

			while (rsFuncs.next()) {
				JsonObject aniversariante = new JsonObject();
				aniversariante.addProperty("NOMEFUNC", rsFuncs.getString("NOMEFUNC"));
				aniversariante.addProperty("DESCRDEP", rsFuncs.getString("DESCRDEP"));
				if (imagem)
				{
					// IMAGEM is only in the SELECT list when imagem is true, so this read must
					// stay behind the same flag or getBlob fails on a missing column.
					aniversariante.addProperty("IMAGEM", GetImage(rsFuncs.getBlob("IMAGEM")));
				}
				aniversariante.addProperty("DT_ANIV", rsFuncs.getString("DT_ANIV"));

				aniversariantes.add(aniversariante);
			}

			// The success envelope replaces the initial empty object, and the array is attached
			// under "aniversariantes". An empty result still returns success with an empty array.
			result = FolhaReturnObject.createSuccessReturnObject();
			result.add("aniversariantes", aniversariantes);
		} catch (Exception e) {
			throw e;
		} finally {
			if (nativeSql != null) {
				NativeSql.releaseResources(nativeSql);
				nativeSql = null;
			}
			if (rsFuncs != null) {
				rsFuncs.close();
				rsFuncs = null;
			}
		}

		return result;
	}

	/**
	 * Lists employees whose birthday falls on today's day and month, using the application clock
	 * rather than the database clock. Like getAniversariantes, it keeps only active employees of
	 * codEmp, but the inner join drops employees without a department.
	 */
	public static JsonObject getAniversariantesDia(JdbcWrapper jdbc, BigDecimal codEmp, boolean imagem)
			throws Exception
	{
		JsonObject result = new JsonObject();
		NativeSql sqlFuncs = null;
		ResultSet rsFuncs = null;
		JsonArray aniversariantes = new JsonArray();

		try {
			// Day and month come from the application clock and are bound as parameters, unlike
			// the other two methods, which use the database date.
			int diaAtual = TimeUtils.getDay(TimeUtils.getNow());
			int mesAtual = TimeUtils.getMonth(TimeUtils.getNow());

			sqlFuncs = new NativeSql(jdbc);
			sqlFuncs.appendSql("SELECT FUN.CODFUNC, FUN.NOMEFUNC, DEP.DESCRDEP, FUN.DTNASC");
			if(imagem) {
				sqlFuncs.appendSql(", FUN.IMAGEM");
			}
			sqlFuncs.appendSql(" FROM TFPFUN FUN INNER JOIN TFPDEP DEP ON FUN.CODDEP = DEP.CODDEP");

			// Oracle has no MONTH/DAY functions here, so EXTRACT is used; both branches bind the
			// same :mes and :dia parameters.
			if (jdbc.isOracle()) {
				sqlFuncs.appendSql(" WHERE EXTRACT(MONTH FROM DTNASC) = :mes AND EXTRACT(DAY FROM DTNASC) = :dia");
			} else {
				sqlFuncs.appendSql(" WHERE MONTH(DTNASC) = :mes AND DAY(DTNASC) = :dia");
			}

			sqlFuncs.appendSql(" AND FUN.SITUACAO NOT IN (0, 8) AND FUN.VINCULO NOT IN (99)");
			sqlFuncs.appendSql(" AND FUN.DTDEM IS NULL AND FUN.CODEMP = :CODEMP");

			sqlFuncs.setNamedParameter("CODEMP", codEmp);
			sqlFuncs.setNamedParameter("dia", diaAtual);
			sqlFuncs.setNamedParameter("mes", mesAtual);

			rsFuncs = sqlFuncs.executeQuery();

			while (rsFuncs.next()) {
				JsonObject aniversariante = new JsonObject();
				aniversariante.addProperty("CODFUNC", rsFuncs.getBigDecimal("CODFUNC"));
				aniversariante.addProperty("NOMEFUNC", rsFuncs.getString("NOMEFUNC"));
				aniversariante.addProperty("DESCRDEP", rsFuncs.getString("DESCRDEP"));
				// DTNASC is returned with its original birth year, formatted as dd/MM/yyyy, rather
				// than as the next-occurrence string used by getAniversariantes.
				aniversariante.addProperty("DTNASC", TimeUtils.formataDDMMYYYY(rsFuncs.getTimestamp("DTNASC")));
				if (imagem)
				{
					aniversariante.addProperty("IMAGEM", GetImage(rsFuncs.getBlob("IMAGEM")));
				}

				aniversariantes.add(aniversariante);
			}

			result = FolhaReturnObject.createSuccessReturnObject();
			result.add("aniversariantes", aniversariantes);
		} catch (Exception e) {
			throw e;
		} finally {
			if (sqlFuncs != null) {
				NativeSql.releaseResources(sqlFuncs);
				sqlFuncs = null;
			}
			if (rsFuncs != null) {
				rsFuncs.close();
				rsFuncs = null;
			}
		}

		return result;
	}

	/**
	 * Notifica funcionarios quando seu aniversario
	 * para demais funcionarios que do mesmo departamento do funcionario aniversariante
	 * A mensagem e dinamica podendo ser configurada nos parametros FPMSGNIVERFUNC e FPMSGNIVERDEP
	 * Se dentro de uma empresa existem funcionarios sem departamento eles so receberao a mensagem do proprio aniversario,
	 * nao notificando os demais funcionarios.
	 *
	 * @param jdbc - Conexao de banco
	 * @throws Exception
	 */
	public void notificarAniversariantes(JdbcWrapper jdbc) throws Exception {
		NativeSql nSql = null;
		ResultSet rSet = null;
		NativeSql nSql2 = null;
		ResultSet rSet2 = null;
		String paramMgsFuncAniversantiante = "";
		String paramMgsFuncsDepto = "";
		String assunto = "Aniversário";

		try {
			// Message templates come from system parameters. A null or empty template turns off
			// that kind of notification, and "$nomeFunc" is replaced with the employee name.
			paramMgsFuncAniversantiante = (String) FolhaUtils.getParameterByKey("FPMSGNIVERFUNC");
			paramMgsFuncsDepto = (String) FolhaUtils.getParameterByKey("FPMSGNIVERDEP");

			nSql = new NativeSql(jdbc);
			// COALESCE turns a missing department or missing user into 0, and the loop below uses
			// 0 to mean "none".
			nSql.appendSql("SELECT FUN.CODEMP, COALESCE(FUN.CODDEP, 0) AS CODDEP, FUN.NOMEFUNC, COALESCE(USU.CODUSU, 0) AS CODUSU\n");
			nSql.appendSql("FROM TFPFUN FUN\n");
			nSql.appendSql("LEFT JOIN TSIUSU USU ON USU.CODEMP = FUN.CODEMP AND USU.CODFUNC = FUN.CODFUNC\n");
			// An employee whose dismissal date is still in the future is treated as active.
			nSql.appendSql("WHERE (FUN.DTDEM IS NULL OR FUN.DTDEM > " + (jdbc.isOracle() ? "SYSDATE" : "GETDATE()") + ")\n");
			nSql.appendSql("AND FUN.DTNASC IS NOT NULL\n");
			nSql.appendSql("AND FUN.NOMEFUNC IS NOT NULL\n");
			nSql.appendSql("AND " + (jdbc.isOracle() ? "TO_CHAR(FUN.DTNASC, 'DD/MM') = TO_CHAR(SYSDATE, 'DD/MM')" : " MONTH(FUN.DTNASC) = MONTH(GETDATE()) AND DAY(FUN.DTNASC) = DAY(GETDATE())") + "\n");
			// Keeps employees without a department, or those whose department has at least one
			// user registered with one of the two apps. Departments with nobody able to receive a
			// push are not processed.
			nSql.appendSql("AND (FUN.CODDEP IS NULL OR EXISTS (SELECT 1 FROM TFPFUN FUN2 INNER JOIN TSIUSU USU2 ON USU2.CODEMP = FUN2.CODEMP AND USU2.CODFUNC = FUN2.CODFUNC INNER JOIN TSIFCM FCM ON FCM.CODUSU = USU2.CODUSU AND ( FCM.CODAPP = '" + appCompleto + "' OR FCM.CODAPP = '" + appGestaoPresenca + "' ) WHERE FUN2.CODEMP = FUN.CODEMP AND FUN2.CODDEP = FUN.CODDEP))");

			rSet = nSql.executeQuery();
			while (rSet.next()) {
				String nomeFunc = rSet.getString("NOMEFUNC");
				String body = paramMgsFuncAniversantiante;
				Map<String, String> parameters = new HashMap<>();
				BigDecimal codUsu = rSet.getBigDecimal("CODUSU");

				// The birthday person is only notified when the template is set and a linked user
				// exists (CODUSU not 0). The department message is handled independently below.
				if (body != null && !body.isEmpty()) {
					body = body.replace("$nomeFunc", nomeFunc);
					parameters.put("myBirthday", "true");

					if (codUsu.compareTo(BigDecimal.ZERO) != 0) {
						NotificacoesAppHelper.sendAsyncPushNotification(codUsu, assunto, body, parameters);
					}
				}

				BigDecimal codDep = rSet.getBigDecimal("CODDEP");

				// Department notifications are skipped for employees whose CODDEP was coalesced to
				// 0.
				if (codDep.compareTo(BigDecimal.ZERO) != 0) {
					body = paramMgsFuncsDepto;

					if (body != null && !body.isEmpty()) {
						body = body.replace("$nomeFunc", nomeFunc);
						parameters.put("myBirthday", "false");


						nSql2 = new NativeSql(jdbc);
						nSql2.appendSql("SELECT USU.CODUSU\n");
						nSql2.appendSql("FROM TSIUSU USU\n");
						// CODEMP and CODDEP are numeric values read from the outer result set and
						// concatenated into the SQL text.
						nSql2.appendSql("WHERE EXISTS (SELECT 1 FROM TFPFUN FUN WHERE FUN.CODEMP = USU.CODEMP AND FUN.CODFUNC = USU.CODFUNC AND FUN.CODEMP = " + rSet.getBigDecimal("CODEMP") + " AND FUN.CODDEP = " + codDep + ")\n");
						nSql2.appendSql("AND EXISTS (SELECT 1 FROM TSIFCM FCM WHERE FCM.CODUSU = USU.CODUSU AND (FCM.CODAPP = '" + appCompleto + "' OR FCM.CODAPP = '" + appGestaoPresenca + "') )");

						// Leaves the birthday person out of the department recipients, since they
						// already got the personal message.
						if (codUsu.compareTo(BigDecimal.ZERO) != 0) {
							nSql2.appendSql(" AND USU.CODUSU <> " + codUsu + "\n");
						}

						rSet2 = nSql2.executeQuery();

						while (rSet2.next()) {
							NotificacoesAppHelper.sendAsyncPushNotification(rSet2.getBigDecimal("CODUSU"), assunto, body, parameters);
						}

						// The inner statement is released once per outer row, because a new one is
						// created on the next iteration. The finally block covers the last one or
						// a failure in between.
						if (nSql2 != null) {
							NativeSql.releaseResources(nSql2);
						}

						if (rSet2 != null) {
							rSet2.close();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (nSql != null) {
				NativeSql.releaseResources(nSql);
				nSql = null;
			}

			if (rSet != null) {
				rSet.close();
				rSet = null;
			}

			if (nSql2 != null) {
				NativeSql.releaseResources(nSql2);
				nSql2 = null;
			}

			if (rSet2 != null) {
				rSet2.close();
				rSet2 = null;
			}
		}
	}

	/**
	 * Returns "" for a null or zero-length blob. Otherwise it returns a base64 data URI that is
	 * always labelled image/png, whatever the stored format.
	 */
	private static String GetImage(Blob image) throws SQLException
	{
		String result = "";
		byte[] imagem = getBlobAsByte(image);
		if (imagem != null && imagem.length > 0)
		{
			result = "data:image/png;base64," + Base64Impl.encode(imagem);
		}

		return result;
	}

	private static byte[] getBlobAsByte(Blob blob) throws SQLException
	{
		if (blob != null)
		{
			// Blob positions are 1-based; the cast to int limits the read to blobs under 2 GB.
			return blob.getBytes(1, (int) blob.length());
		}

		return null;
	}
}
