package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.GerenciadorFolhaHelper;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.SessionBean;

public class GerenciadorFolhaSPBean extends BaseSPBean implements SessionBean {

	public void getParametroZeramentoFeriasResumoFolha(ServiceContext ctx) throws Exception {
		JsonObject json = new JsonObject();

		try {

			// The flag is enabled only when the lookup returns Boolean.TRUE itself; null or any
			// other value counts as disabled.
			boolean habilitado = FolhaUtils.getParameterByKey("ZERARFER") == Boolean.TRUE;

			json = FolhaReturnObject.createSuccessReturnObject();
			json.addProperty("parZeraFer", habilitado);

		} catch (Exception e) {
			// On failure the client still gets a JSON response through the finally block, and the
			// container transaction is marked for rollback when a session context exists.
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar parmero ZERARFER", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
		}
	}

	public void getParametroZeramentoRescisaoResumoFolha(ServiceContext ctx) throws Exception {

		JsonObject json = new JsonObject();

		try {
			boolean habilitado = FolhaUtils.getParameterByKey("ZERARESC") == Boolean.TRUE;

			json = FolhaReturnObject.createSuccessReturnObject();
			json.addProperty("parZeraRes", habilitado);

		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar parmero ZERARESC", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
		}
	}

	/**
	 * Errors are swallowed and reported as disabled, so callers cannot tell a lookup failure from
	 * a parameter that is off.
	 */
	public boolean getZeramentoFeriasResumoFolha() throws Exception {
		boolean habilitado = false;
		try {
			habilitado = FolhaUtils.getParameterByKey("ZERARFER") == Boolean.TRUE;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return habilitado;
	}

	public boolean getZeramentoRescisaoResumoFolha() throws Exception {
		boolean habilitado = false;
		try {
			habilitado = FolhaUtils.getParameterByKey("ZERARESC") == Boolean.TRUE;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return habilitado;
	}

	/**
	 * Builds an " AND (...)" fragment meant to be appended after an existing WHERE clause; the
	 * alias, when given, prefixes every CODFUNC reference.
	 */
	private String buildCodFuncsCondition(String codfuncs, String alias) {
		StringBuilder condition = new StringBuilder();
		String[] codigos = codfuncs.split(",");

		boolean first = true;

		condition.append(" AND (");

		if (alias != null) {
			condition.append(alias);
			condition.append(".");
		}
		condition.append("CODFUNC IN (");

		int numFuncs = 0;

		// Splits the list into groups of 1000 codes joined by OR
		for (int index = 0; index < codigos.length; ++index) {
			// Each code is inserted into the SQL text as it stands, so codfuncs must already be a
			// comma-separated list of numeric codes; an empty string yields "CODFUNC IN ()".
			String codFunc = codigos[index];

			if (!first) {
				condition.append(",");
			}

			condition.append(codFunc);

			first = false;
			++numFuncs;

			// A new IN group is opened only after every 1000th code and only if codes remain, so
			// 2500 codes give groups of 1000, 1000 and 500, and exactly 1000 codes leave no empty
			// trailing group.
			if (((numFuncs % 1000) == 0) && (numFuncs < codigos.length)) {
				condition.append(") OR ");

				if (alias != null) {
					condition.append(alias);
					condition.append(".");
				}
				condition.append("CODFUNC IN (");
				first = true;
			}
		}

		condition.append("))");

		return condition.toString();
	}

	/**
	 * COUNT ignores null CODPARCPENS, so this is true only when a matching row has that column
	 * filled; any query error is printed and yields false.
	 */
	public boolean temCODPARCPENSNaTFPFOL(JdbcWrapper jdbc, final BigDecimal codEmp, final BigDecimal codEvento,
			final Timestamp referencia, final String tipFolha) {

		boolean temRegistro = false;
		NativeSql NqlQuery = null;
		ResultSet rsQuery = null;
		String sqlQuery = "SELECT COUNT(CODPARCPENS) AS TEM_REGISTRO FROM TFPFOL WHERE CODEMP = :CODEMP AND CODEVENTO = :CODEVENTO AND REFERENCIA = :REFERENCIA AND TIPFOLHA =:TIPFOLHA ";

		try {

			NqlQuery = new NativeSql(jdbc);

			NqlQuery.appendSql(sqlQuery);
			NqlQuery.setNamedParameter("CODEMP", codEmp);
			NqlQuery.setNamedParameter("CODEVENTO", codEvento);
			NqlQuery.setNamedParameter("REFERENCIA", referencia);
			NqlQuery.setNamedParameter("TIPFOLHA", tipFolha);
			rsQuery = NqlQuery.executeQuery();

			if (rsQuery.next()) {
				temRegistro = rsQuery.getInt("TEM_REGISTRO") > 0;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			closeStatements(NqlQuery, rsQuery);
		}
		return temRegistro;
	}

	/**
	 * The result set is closed first and its failure is only logged, so the statement resources
	 * are still released.
	 */
	private static void closeStatements(NativeSql nqlStmt, ResultSet rsQuery) {
		try {
			if (rsQuery != null) {
				rsQuery.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (nqlStmt != null) {
			NativeSql.releaseResources(nqlStmt);
		}
	}

	public void getTiposFolhaPermitidos(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		try {
			result = FolhaReturnObject.createSuccessReturnObject("tiposFolhaPermitidos",
					GerenciadorFolhaHelper.getTiposFolhaPermitidos());
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar tipos de folha permitidos!", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	public void getConfigOrdenacao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			// The configuration is read inside a session opened here and closed in the finally
			// block, after the response has been set.
			JsonObject configurations = FolhaConfigUtils.getLoggedConfigurations(19);
			result = FolhaReturnObject.createSuccessReturnObject("configOrdenacao", configurations);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar as configurações para ordenação!", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			DBUtils.closeConnections(hnd);
		}
	}

}
