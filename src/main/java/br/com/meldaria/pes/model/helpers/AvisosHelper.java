package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Notices of the HR portal: the punches of a day (TFPRPO), the upkeep of the time-keeping notices
 * (TFPGESAVI) and the notice sent to an employee about one of their requests.
 */
public class AvisosHelper {

	/** Time-keeping notices older than this many days are dropped by atualizaAvisos. */
	public static final int DIAS_VALIDADE_AVISOS = 30;

	/**
	 * The day's punches of the employee: ENTRADA1..8 and SAIDA1..8 (HHMM numbers) of the TFPRPO
	 * row; an empty object when the day has no row.
	 */
	public static JsonObject getBatidas(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtMov, JdbcWrapper jdbc) throws Exception {
		JsonObject batidas = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ENTRADA1, SAIDA1, ENTRADA2, SAIDA2, ENTRADA3, SAIDA3, ENTRADA4, SAIDA4, ");
			sql.appendSql("ENTRADA5, SAIDA5, ENTRADA6, SAIDA6, ENTRADA7, SAIDA7, ENTRADA8, SAIDA8 ");
			sql.appendSql("FROM TFPRPO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", dtMov);
			rs = sql.executeQuery();
			// Only the first row is read. A NULL column is still added, as a JSON null.
			if (rs.next()) {
				for (int i = 1; i <= 8; i++) {
					batidas.addProperty("ENTRADA" + i, rs.getBigDecimal("ENTRADA" + i));
					batidas.addProperty("SAIDA" + i, rs.getBigDecimal("SAIDA" + i));
				}
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			// The connection belongs to the caller and stays open.
			NativeSql.releaseResources(sql);
		}
		return batidas;
	}

	/**
	 * Keeps the time-keeping notices current: drops those of employees who are no longer active
	 * and those created more than DIAS_VALIDADE_AVISOS days ago.
	 */
	public void atualizaAvisos(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			// Both kinds are removed by one statement. An employee counts as active only with a
			// TFPFUN row whose SITUACAO is 1.
			sql.appendSql("DELETE FROM TFPGESAVI WHERE DTCRIACAO < :LIMITE ");
			sql.appendSql("OR NOT EXISTS (SELECT 1 FROM TFPFUN FUN WHERE FUN.CODEMP = TFPGESAVI.CODEMP ");
			sql.appendSql("AND FUN.CODFUNC = TFPGESAVI.CODFUNC AND FUN.SITUACAO = 1)");
			// The comparison is strict, so a notice created exactly at the cut-off is kept.
			sql.setNamedParameter("LIMITE", TimeUtils.dataAddDay(TimeUtils.getNow(), -DIAS_VALIDADE_AVISOS));
			sql.executeUpdate();
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Sends the message as a push notice to the user of the employee (TSIUSU.CODEMP/CODFUNC); an
	 * employee without a user gets nothing.
	 */
	public void notificaLideradoSobreStatusRequisicao(BigDecimal codEmp, BigDecimal codFunc, String mensagem) throws Exception {
		BigDecimal codUsu = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			// MIN picks one user when several share the employee. The aggregate always returns a
			// row, with a NULL CODUSU when the employee has no user.
			sql.appendSql("SELECT MIN(CODUSU) AS CODUSU FROM TSIUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			if (rs.next()) {
				codUsu = rs.getBigDecimal("CODUSU");
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
		// The session is already closed here, so no connection is held while the notice is sent.
		if (codUsu != null) {
			Map<String, String> parametros = new HashMap<>();
			parametros.put("CODEMP", String.valueOf(codEmp));
			parametros.put("CODFUNC", String.valueOf(codFunc));
			// CODEMP and CODFUNC go with the notice as text; a null code becomes "null".
			NotificacoesAppHelper.sendAsyncPushNotification(codUsu, "Requisição", mensagem, parametros);
		}
	}
}
