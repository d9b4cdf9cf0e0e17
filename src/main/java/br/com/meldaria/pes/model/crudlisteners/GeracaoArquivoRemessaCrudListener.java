/*
 * Loads the rows listed when generating a bank remittance file. The work runs under a distributed
 * lock named after the helper's gerarArquivoRemessa method. loadCustomData takes that lock and
 * opens a JDBC session. It then rewrites the screen's filter so that it targets ViewFinanceiroEDI.
 * Next it runs two helper-built queries, first the filtered financial records and then the
 * excluded ones, for the same account and receivable/payable filter. Each row becomes a detached
 * ViewFinanceiro value object, and the session and lock are released in finally whatever the
 * outcome.
 */
package br.com.meldaria.pes.model.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.Criteria;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class GeracaoArquivoRemessaCrudListener extends CRUDServiceListenerAdapter {

	/**
	 * Fills the inherited standAloneColumns list with the four column names this screen treats as
	 * standalone.
	 */
	public GeracaoArquivoRemessaCrudListener() {
		standAloneColumns = new ArrayList<String>();
		standAloneColumns.add("CAMPO");
		standAloneColumns.add("OCORRENCIA");
		standAloneColumns.add("TIPO");
		standAloneColumns.add("MONIOCOREM");		
	}

	@Override
	public Collection loadCustomData(final FinderWrapper finder) throws Exception {
		JdbcWrapper jdbc = null;
		ResourceLock.LockHandle lhnd = null;
		try {
			lhnd = ResourceLock.getDistributedLock("br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper.gerarArquivoRemessa", 30000L);
			// A null handle means the lock was not granted, so the call fails with a registered
			// error instead of loading data.
			if (lhnd == null) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "FIN_E00274", new IllegalStateException("Existe uma gerao de remessa em andamento. Tente novamente em alguns instantes."));
			}

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Collection<DynamicVO> result = new ArrayList<DynamicVO>();

			BigDecimal codConta = JapeSession.getPropertyAsBigDecimal("CODCTABCOINT");
			String strRecDesp = JapeSession.getPropertyAsString("filtro.arquivo.remessa.recdesp");

			BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
			// Certification-central rules are applied to the finder only when a logged-in user is
			// in the session context; otherwise the where clause is used as it came.
			if (codUsuarioLogado != null) { 
				CentralCertificacaoUtils.aplicaRegrasCentral("TGFFIN", finder, codUsuarioLogado);
			}

			Criteria criteria = new Criteria();
			// Wrapping the finder's where clause in parentheses keeps any OR inside it grouped
			// when it is ANDed with other tokens.
			criteria.addTokenAnd(new StringBuffer().append('(').append(finder.getWhere()).append(')').toString(), finder.getValues());

			// The screen's filter names ViewFinanceiro columns, and swapping the prefix lets the
			// same conditions compile against ViewFinanceiroEDI, e.g. ViewFinanceiro.COL becomes
			// ViewFinanceiroEDI.COL.
			String strCriteria = criteria.toString().replaceAll("ViewFinanceiro\\.", "ViewFinanceiroEDI.");

			EntityDAO.CompiledCriteria compiledCriteria = dwfFacade.getDAOInstance("ViewFinanceiroEDI").buildCompiledCriteria(strCriteria, finder.getValues());

			EntityDAO dao = dwfFacade.getDAOInstance("ViewFinanceiroEDI");
			Map fields = dao.getSQLProvider().getAllFieldsByName();

			NativeSql sqlFin = null;
			ResultSet rs = null;

			try {
				// First pass: records matching the compiled criteria for codConta and strRecDesp.
				// Each row is copied into a fresh ViewFinanceiro VO through the EDI DAO's field
				// map and then populated as detached.
				sqlFin = GeracaoRemessaHelper.buildSQLFinanceiros(jdbc, compiledCriteria, codConta, false, strRecDesp);
				try {
					rs = sqlFin.executeQuery();
					while (rs.next()) {
						DynamicVO viewFinVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ViewFinanceiro");
						viewFinVO.setAceptTransientProperties(true);
						GeracaoRemessaHelper.buildVoFromResultSet(viewFinVO, rs, fields, dao);
						dao.populateDeattachedValueObject(viewFinVO, null, false, false, false, false);
						result.add(viewFinVO);
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
				}
			} finally {
				NativeSql.releaseResources(sqlFin);
			}

			try {
				// Second pass reuses sqlFin and rs and does not use the screen's criteria. It
				// appends to the same list, so the result holds the filtered rows first and the
				// excluded ones after them.
				sqlFin = GeracaoRemessaHelper.buildSQLFinanceirosExcluidos(jdbc, codConta, strRecDesp);
				try {
					rs = sqlFin.executeQuery();
					while (rs.next()) {
						DynamicVO viewFinVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ViewFinanceiro");
						viewFinVO.setAceptTransientProperties(true);
						GeracaoRemessaHelper.buildVoFromResultSet(viewFinVO, rs, fields, dao);
						dao.populateDeattachedValueObject(viewFinVO, null, false, false, false, false);
						result.add(viewFinVO);
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
				}
			} finally {
				NativeSql.releaseResources(sqlFin);
			}
			return result;

		} finally {
			// Runs even when a query fails; the session closes before the lock is released.
			JdbcWrapper.closeSession(jdbc);
			ResourceLock.release(lhnd);
		}
	}
}
