/*
 * Before each curriculum record loads, this listener fills three computed properties: JAPARTICIPOU
 * ("S" if the curriculum number has any row in TRSCAN, otherwise "N"), EMPREGOATUAL (the employers
 * with no termination date) and ULTEMPREGO (the employer with the latest termination date). The
 * constructor lists the same three names in standAloneColumns. beforeLoadRecord opens a session,
 * runs one native query and two finder lookups on ExperienciaProfissional, and releases the SQL,
 * session and JDBC wrapper in its finally block.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class CurriculoCRUDListener extends CRUDServiceListenerAdapter {
	public CurriculoCRUDListener() {
		// These three names are exactly the properties that beforeLoadRecord sets on each record.
		this.standAloneColumns = new ArrayList<>();
		this.standAloneColumns.add("JAPARTICIPOU");
		this.standAloneColumns.add("ULTEMPREGO");
		this.standAloneColumns.add("EMPREGOATUAL");
	}

	public void beforeLoadRecord(DynamicVO curriculoVO) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql natSql = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// Enabled before the setProperty calls below, which add properties that are not among
			// the record's own columns.
			curriculoVO.setAceptTransientProperties(true);
			BigDecimal nuCurriculo = curriculoVO.asBigDecimal("NUCURRICULO");

			Collection<Object> params = new ArrayList<>();
			params.add(nuCurriculo);
			natSql = new NativeSql(jdbc);
			ResultSet rs = natSql.executeQuery("SELECT 1 FROM TRSCAN WHERE NUCURRICULO = ?", params);
			// Only whether a row exists matters. Any match gives "S" and no match gives "N".
			String jaParticipou = rs.next() ? "S" : "N";
			
			curriculoVO.setProperty("EMPREGOATUAL", getEmpregoAtual(dwfFacade, nuCurriculo));
			curriculoVO.setProperty("ULTEMPREGO", getUltEmprego(dwfFacade, nuCurriculo));
			curriculoVO.setProperty("JAPARTICIPOU", jaParticipou);
		} catch (Exception e) {
			// Any failure, whether from SQL or a finder, is rethrown through MGEModelException.
			// The finally block still releases resources.
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(natSql);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Joins the company names of experiences whose DATDEM is null, cutting each name to 30
	 * characters and separating them with ", ". For example, "Alpha" plus a 35-character name
	 * gives "Alpha, " followed by the first 30 characters of that name. With no open experiences
	 * the result is "NENHUM".
	 */
	private String getEmpregoAtual(EntityFacade dwfFacade, BigDecimal nuCurriculo) throws Exception {
		StringBuilder nomeEmpresas = new StringBuilder();

		Collection<DynamicVO> expsProfissional = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper(
				"ExperienciaProfissional", "this.NUCURRICULO = ? AND this.DATDEM IS NULL", nuCurriculo));
		if (expsProfissional.isEmpty()) {
			nomeEmpresas.append("NENHUM");
		} else {
			for (Iterator<DynamicVO> iterator = expsProfissional.iterator(); iterator.hasNext();) {
				DynamicVO expProfVO = iterator.next();
				String nomeEmpresa = expProfVO.asString("NOMEEMPRESA");
				if (nomeEmpresa.length() > 30) {
					nomeEmpresas.append(nomeEmpresa.substring(0, 30));
				} else {
					nomeEmpresas.append(nomeEmpresa);
				}
				// The separator is added only when another element follows, so the result never
				// ends with ", ".
				if (iterator.hasNext())
					nomeEmpresas.append(", ");
			}
		}
		return nomeEmpresas.toString();
	}

	/**
	 * Only ended experiences are read, newest DATDEM first, so the first element is the latest
	 * employer. Its name is cut to 30 characters, and "NENHUM" is returned when there are none.
	 */
	private String getUltEmprego(EntityFacade dwfFacade, BigDecimal nuCurriculo) throws Exception {
		String nomeEmpresa;
		FinderWrapper finder = new FinderWrapper("ExperienciaProfissional",
				"this.NUCURRICULO = ? AND this.DATDEM IS NOT NULL", nuCurriculo);
		finder.setOrderBy("this.DATDEM DESC");
		Collection<DynamicVO> expsProfissional = dwfFacade.findByDynamicFinderAsVO(finder);
		if (expsProfissional.isEmpty()) {
			nomeEmpresa = "NENHUM";
		} else {
			DynamicVO empAnterior = expsProfissional.iterator().next();
			nomeEmpresa = empAnterior.asString("NOMEEMPRESA");
			if (nomeEmpresa.length() > 30)
				nomeEmpresa = nomeEmpresa.substring(0, 30);
		}
		return nomeEmpresa;
	}
}
