package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.FeriadosNaoComputados;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holidays that the employee's calculation rule marks as not computed in vacations (TFPFNCF):
 * such a day inside the vacation does not count as a vacation day, so the vacation ends later.
 */
public class FeriadosNCompFeriasHelper {

	/**
	 * Number of days from inicio (inclusive) to fim (exclusive) that are holidays not computed in
	 * vacations for the employee's rule (the union's CODPREF, else the company's). A recurring
	 * holiday (RECORRENTE = 'S') counts on its day and month in every year; an inactivated one
	 * counts only before DTINATIVACAO.
	 */
	public static int qtdFeriadosPeriodo(BigDecimal codEmp, BigDecimal codFunc, Timestamp inicio, Timestamp fim) throws Exception {
		// Without both dates there is no period: the result is 0 and no connection is opened.
		if (inicio == null || fim == null) {
			return 0;
		}
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			BigDecimal codRegCalc = getCodRegCalc(jdbc, codEmp, codFunc);
			// An employee not found, or one whose union or company has no CODPREF, has no rule and
			// so no such holidays.
			if (codRegCalc == null) {
				return 0;
			}
			Map<String, Object> params = new HashMap<>();
			params.put("CODREGCALC", codRegCalc);
			List<FeriadosNaoComputados> feriados = FeriadosNaoComputados.findByCriteria(jdbc, "CODREGCALC = :CODREGCALC", params);
			if (feriados == null || feriados.isEmpty()) {
				return 0;
			}
			// Only the dates count and the times are dropped, so fim's own day is never counted.
			LocalDate first = inicio.toLocalDateTime().toLocalDate();
			LocalDate end = fim.toLocalDateTime().toLocalDate();
			// A set, so a day matched by two holiday rows counts once. Example: 20/12 to 03/01
			// with a recurring 25/12 and a dated 01/01 gives 2.
			Set<LocalDate> dias = new HashSet<>();
			for (FeriadosNaoComputados feriado : feriados) {
				// A row without a date can match no day.
				if (feriado.getDTDESCONSIDERA() == null) {
					continue;
				}
				LocalDate data = feriado.getDTDESCONSIDERA().toLocalDateTime().toLocalDate();
				LocalDate inativacao = feriado.getDTINATIVACAO() == null ? null : feriado.getDTINATIVACAO().toLocalDateTime().toLocalDate();
				boolean recorrente = "S".equals(feriado.getRECORRENTE());
				for (LocalDate d = first; d.isBefore(end); d = d.plusDays(1)) {
					boolean mesmoDia = recorrente
							? d.getDayOfMonth() == data.getDayOfMonth() && d.getMonthValue() == data.getMonthValue()
							: d.equals(data);
					// From DTINATIVACAO's own day on, the holiday no longer counts.
					if (mesmoDia && (inativacao == null || d.isBefore(inativacao))) {
						dias.add(d);
					}
				}
			}
			return dias.size();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private static BigDecimal getCodRegCalc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			// When CODSIND is filled, the union's CODPREF is used even if it is NULL. The
			// company's is used only for employees without a union.
			sql.appendSql("SELECT CASE WHEN FUN.CODSIND IS NOT NULL ");
			sql.appendSql("THEN (SELECT S.CODPREF FROM TFPSIN S WHERE S.CODSIND = FUN.CODSIND) ");
			sql.appendSql("ELSE (SELECT EMP.CODPREF FROM TFPEMP EMP WHERE EMP.CODEMP = FUN.CODEMP) END AS CODREGCALC ");
			sql.appendSql("FROM TFPFUN FUN WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			return rs.next() ? rs.getBigDecimal("CODREGCALC") : null;
		} finally {
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
		}
	}
}
