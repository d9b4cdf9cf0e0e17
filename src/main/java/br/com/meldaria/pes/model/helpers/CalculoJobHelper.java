/*
 * Supplies the inputs of an automatic payroll calculation: a parameter object whose reference and
 * payment dates come from today, the active payroll companies with their employee counts, and the
 * key pairs of those companies' employees. The three static methods share no state. The two
 * queries filter on the same conditions, so their companies and employees match. getEmpresas
 * swallows failures, while getFuncionarios lets them propagate.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class CalculoJobHelper {

	/**
	 * Both dates are formatted dd/MM/yyyy. For tipoFol A the payment date comes from
	 * getDia15OuProxUtil, and for any other value from getQuintoDiaUtil. The remaining keys are
	 * fixed defaults: empty strings for the optional inputs, one parcel and week 1, overwrite on,
	 * and recalculation and logging off.
	 */
	public static JsonObject getParams(String tipoFol) {
		JsonObject params = new JsonObject();

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			Timestamp hoje = TimeUtils.getNow();

			Timestamp primeiroDia = FolhaDateUtils.primeiroDiaMes(hoje);
			String dataRef = sdf.format(primeiroDia);
			params.addProperty("dataRef", dataRef);
			String dataPgto;
			// A null tipoFol throws here; the exception is printed and the object is returned
			// holding only dataRef.
			if (tipoFol.equals("A")) {
				Timestamp diaQuinze = FolhaDateUtils.getDia15OuProxUtil(hoje);
				dataPgto = sdf.format(diaQuinze);
			} else {

				Timestamp quintoDiaUtil = FolhaDateUtils.getQuintoDiaUtil(hoje);
				dataPgto = sdf.format(quintoDiaUtil);
			}
			params.addProperty("dataPgto", dataPgto);
			params.addProperty("tipoFol", tipoFol);
			params.addProperty("indaut", "aut");
			params.addProperty("geralog", false);
			params.addProperty("recalculo", false);
			params.addProperty("sobrescreve", true);
			params.addProperty("ehSugestaoDeCalculo", false);
			params.addProperty("ehSugestaoDeCalculoAdiantamento", false);
			params.addProperty("diasTrab", "");
			params.addProperty("iniFerias", "");
			params.addProperty("abonoIni", "");
			params.addProperty("adianta13", "");
			params.addProperty("diasAbono", "");
			params.addProperty("diasFerias", "");
			params.addProperty("faltas", "");
			params.addProperty("feriasCol", "");
			params.addProperty("dataDemis", "");
			params.addProperty("dataAss", "");
			params.addProperty("tipoAvisoPrev", "");
			params.addProperty("dataAvisoPrev", "");
			params.addProperty("nDiasAvisoP", "");
			params.addProperty("refRescisao", "");
			params.addProperty("fgtsMesAnt", "");
			params.addProperty("descumpAvPrevio", "");
			params.addProperty("diasDescumprimento", "");
			params.addProperty("cauafa", "");
			params.addProperty("saldoFgts", "");
			params.addProperty("parcelas", 1);
			params.addProperty("mesesTrab", "");
			params.addProperty("semana", 1);
			params.addProperty("demitidos", "");
			params.addProperty("indReajus", "");
			params.addProperty("applyIndProv", "");
			params.addProperty("applyIndDesc", "");
			params.addProperty("calcDissid", "");
			params.addProperty("fsSemanas", "");
			params.addProperty("agpDesc", "");
			params.addProperty("agpProv", "");
			params.addProperty("dataAssina", "");
			params.addProperty("sindc", "");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return params;
	}

	public static JsonArray getEmpresas(JdbcWrapper jdbc) {
		JsonArray empresas = new JsonArray();
		// The inner joins and the group-by leave out companies with no employee in SITUACAO 1, so
		// QTDFUNC is at least 1 on every row.
		String query = "SELECT TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC, COUNT(FUN.CODFUNC) AS QTDFUNC "
				+ "FROM TSIEMP TSI INNER JOIN TFPEMP TFP ON TSI.CODEMP = TFP.CODEMP "
				+ "INNER JOIN TFPFUN FUN ON TFP.CODEMP = FUN.CODEMP " + "WHERE TFP.ATIVO = 'S' AND FUN.SITUACAO = '1' "
				+ "GROUP BY TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC " + "ORDER BY TSI.CODEMP ASC";

		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			rs = sql.executeQuery();

			while (rs.next()) {
				JsonObject empresa = new JsonObject();
				empresa.addProperty("codemp", rs.getBigDecimal("CODEMP"));
				empresa.addProperty("nome", rs.getString("NOMEFANTASIA"));
				empresa.addProperty("qtdFunc", rs.getBigDecimal("QTDFUNC"));
				empresa.addProperty("cnpj", rs.getString("CGC"));

				empresas.add(empresa);
			}

		} catch (Exception e) {
			// On a failure mid-read the stack trace is printed and the companies built so far are
			// returned.
			e.printStackTrace();
		} finally {
			// The result set is closed before the query is released, and a close failure is only
			// printed, so the release still runs.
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
		return empresas;
	}

	/**
	 * The employees of the automatic calculation, as its "funcs": those with SITUACAO '1' in the
	 * active payroll companies that getEmpresas lists.
	 */
	public static JsonArray getFuncionarios(JdbcWrapper jdbc) throws Exception {
		// Unlike in getEmpresas, exceptions reach the caller, while the finally block still closes
		// the result set and releases the query. Rows come ordered by company, then by employee.
		JsonArray funcs = new JsonArray();
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT FUN.CODEMP, FUN.CODFUNC FROM TSIEMP TSI INNER JOIN TFPEMP TFP ON TSI.CODEMP = TFP.CODEMP "
					+ "INNER JOIN TFPFUN FUN ON TFP.CODEMP = FUN.CODEMP WHERE TFP.ATIVO = 'S' AND FUN.SITUACAO = '1' "
					+ "ORDER BY FUN.CODEMP, FUN.CODFUNC");
			rs = sql.executeQuery();
			while (rs.next()) {
				JsonObject func = new JsonObject();
				func.addProperty("CODEMP", rs.getBigDecimal("CODEMP"));
				func.addProperty("CODFUNC", rs.getBigDecimal("CODFUNC"));
				funcs.add(func);
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
		}
		return funcs;
	}
}
