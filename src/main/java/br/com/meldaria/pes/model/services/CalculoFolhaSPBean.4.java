package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import javax.ejb.SessionBean;

public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

	public void getOcorrenciasFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;

		SimpleDateFormat sde = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();


			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String codFunc = JsonUtils.getString(requestBody, "codFunc");
			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT OCO.CODHISTOCOR, HIS.DESCRHISTOCOR, OCO.DTINICOCOR, OCO.DTFINALOCOR");
			sql.appendSql(" FROM TFPOCO OCO");
			sql.appendSql(" INNER JOIN TFPHIS HIS ON OCO.CODHISTOCOR = HIS.CODHISTOCOR");
			sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			if (jdbc.isOracle()) {
				// The reference month is bound as text in "MM/yyyy" form, such as "03" followed by
				// the year, and compared with the start and end dates formatted the same way.
				// Oracle uses TO_CHAR with 'mm/yyyy'. The other branch formats with CONVERT style
				// 103, which gives dd/mm/yyyy, and RIGHT(...,7) keeps only the month and year.
				// Both sides must keep this exact shape or no row will match.
				sql.appendSql(" AND (:REFERENCIA = TO_CHAR(OCO.DTINICOCOR,'mm/yyyy') ");
				sql.appendSql("		OR :REFERENCIA = TO_CHAR(OCO.DTFINALOCOR,'mm/yyyy')");
				// AND binds tighter than OR, so this third test is grouped on its own. It adds
				// open occurrences, those with no end date, that started before dataRef, even when
				// they started in an earlier month.
				sql.appendSql("		OR :DTREF > OCO.DTINICOCOR AND OCO.DTFINALOCOR IS NULL");
				sql.appendSql("		)");
			} else {
				sql.appendSql(" AND (:REFERENCIA = RIGHT(CONVERT(CHAR(10), OCO.DTINICOCOR,103),7) ");
				sql.appendSql("		OR :REFERENCIA = RIGHT(CONVERT(CHAR(10), OCO.DTFINALOCOR, 103),7) ");
				sql.appendSql("		OR :DTREF > OCO.DTINICOCOR AND OCO.DTFINALOCOR IS NULL");
				sql.appendSql("		)");
			}
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", new SimpleDateFormat("MM/yyyy").format(dataRef));
			sql.setNamedParameter("DTREF", dataRef);
			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("codigo", res.getString("CODHISTOCOR"));
				resultJson.addProperty("descricao",
						AnalyticUtils.upperCaseFirsts(res.getString("DESCRHISTOCOR")));

				// A null date is sent as an empty string so that the client always receives the
				// key.
				if (res.getDate("DTINICOCOR") == null)
					resultJson.addProperty("dtinit", "");
				else
					resultJson.addProperty("dtinit", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTINICOCOR")));

				if (res.getDate("DTFINALOCOR") == null)
					resultJson.addProperty("dtfim", "");
				else
					resultJson.addProperty("dtfim", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTFINALOCOR")));

				result.add(resultJson);
			}

			resultJson = FolhaReturnObject.createSuccessReturnObject("ocorrencias", result);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Falha# ao Recuperar Ocorrências do Funcionário", e);
			// A failure marks the transaction for rollback. The error object is still sent by the
			// finally block.
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set before resources are closed, so the client gets an answer even
			// if a close call throws.
			ctx.setJsonResponse(resultJson);
			if (res != null) {
				res.close();
				res = null;
			}

			if (sql != null) {
				// Statement resources are released even when the query failed, and the session and
				// handle are closed last.
				NativeSql.releaseResources(sql);
				sql = null;
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getFuncionarios(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;

		JsonObject funcionarios = new JsonObject();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray empresasGrupoDecisores = ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc);
			JsonArray codEmps = null;
			Timestamp refAdm = null;
			String tipoFolha = null;
			Timestamp referencia = null;
			boolean autonomo = false;

			// A missing key and an explicit JSON null are both treated as not sent.
			if (requestBody.get("CODEMPS") != null && !requestBody.get("CODEMPS").isJsonNull()) {
				codEmps = JsonUtils.getJsonArray(requestBody, "CODEMPS");
			}
			if (requestBody.get("REFADM") != null && !requestBody.get("REFADM").isJsonNull()) {
				refAdm = JsonUtils.getTimestamp(requestBody, "REFADM");
			}
			if (requestBody.get("TIPOFOLHA") != null && !requestBody.get("TIPOFOLHA").isJsonNull()) {
				tipoFolha = JsonUtils.getString(requestBody, "TIPOFOLHA");
			}
			if (requestBody.get("REF") != null && !requestBody.get("REF").isJsonNull()) {
				referencia = JsonUtils.getTimestamp(requestBody, "REF");
			}
			if (requestBody.get("autonomo") != null && !requestBody.get("autonomo").isJsonNull()) {
				autonomo = JsonUtils.getBoolean(requestBody, "autonomo");
			}
			boolean hasCodSind = false;
			BigDecimal codSind = null;
			BigDecimal sequencia = null;
			String processo = null;
			Timestamp refReajuste = null;

			// The union filter turns on only when codSind is read as non-null. A read failure is
			// swallowed and leaves the remaining values null.
			if (requestBody.has("codSind")) {
				try {
					codSind = JsonUtils.getBigDecimal(requestBody, "codSind");
					sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
					processo = JsonUtils.getString(requestBody, "processo");
					refReajuste = JsonUtils.getTimestamp(requestBody, "refReajuste");
				} catch (Exception e){
					// incomplete union data: the union filter is not applied
				}
				if (codSind != null) {
					hasCodSind = true;
				}
			}
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			// The provider is built as a sub-select over the assembled query, so named parameters
			// are registered on the provider rather than on a NativeSql.
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();

			StringBuilder stringBuilder = new StringBuilder();

			stringBuilder.append("SELECT ");
			stringBuilder.append("FUN.CODFUNC, ");
			stringBuilder.append("FUN.NOMEFUNC, ");
			stringBuilder.append("FUN.CODCATEGESOCIAL, ");
			stringBuilder.append("FUN.CODEMP, ");
			stringBuilder.append("EMP.NOMEFANTASIA, ");
			stringBuilder.append("FUN.CODDEP, ");
			stringBuilder.append("FUN.CODCARGO, ");
			stringBuilder.append("FUN.VINCULO, ");
			stringBuilder.append("FUN.CODSIND, ");
			stringBuilder.append("FUN.DTADM, ");
			stringBuilder.append("FUN.DTDEM, ");

			stringBuilder.append("DEP.DESCRDEP, ");
			stringBuilder.append("CAR.DESCRCARGO, ");
			stringBuilder.append("SIN.NOMESIND, ");
			stringBuilder.append("FUN.SEXO, ");
			stringBuilder.append("FUN.SITUACAO, ");
			stringBuilder.append("FUN.TIPSAL, ");
			stringBuilder.append("FUN.CODFUNCAO, ");
			stringBuilder.append("(SELECT VALIDADO FROM TFPBAS WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA) AS VALIDADO ");

			// The AVISOPREVIO column exists only for type "R", so the read below must check the
			// same condition.
			if ("R".equals(tipoFolha)) {
				stringBuilder.append(" , (SELECT count(*) FROM TFPAVI AVI WHERE AVI.CODEMP = FUN.CODEMP AND AVI.CODFUNC = FUN.CODFUNC AND DTCANCEL IS NULL) AVISOPREVIO ");
			}

			stringBuilder.append("FROM TFPFUN FUN ");
			stringBuilder.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
			stringBuilder.append("LEFT JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
			stringBuilder.append("LEFT JOIN TFPCAR CAR ON CAR.CODCARGO = FUN.CODCARGO ");
			stringBuilder.append("LEFT JOIN TFPSIN SIN ON SIN.CODSIND = FUN.CODSIND ");
			stringBuilder.append("INNER JOIN TFPEMP E ON E.CODEMP = FUN.CODEMP ");
			stringBuilder.append("WHERE E.ATIVO = 'S' ");

			if (hasCodSind) {
				stringBuilder.append("AND FUN.CODSIND=:CODSIND ");
				stringBuilder.append("AND CODFUNC IN (SELECT CODFUNC FROM ( SELECT DISTINCT CODFUNC, ");
				stringBuilder.append("(SELECT count(*) FROM TFPCNV CNV2 WHERE CNV2.CODSIND = OCO.CODSIND AND CNV2.ANO < CNV.ANO  AND CNV2.DTASSINATURA = CNV.DTASSINATURA ");
				stringBuilder.append(" AND EXISTS ( SELECT 1 FROM VGF_TFPOCO_TFPOCORJS OCO2 WHERE OCO2.CODSIND = CNV2.CODSIND AND OCO2.PROCESSOCNV = CNV2.PROCESSO AND OCO2.SEQUENCIACNV = CNV2.SEQUENCIA  AND OCO2.CODEMP = OCO.CODEMP AND OCO2.CODFUNC = OCO.CODFUNC ) ) TEM_CNV_ANTERIOR, ");
				stringBuilder.append("(SELECT count(*) FROM TFPCNV CNV2 WHERE CNV2.CODSIND = OCO.CODSIND AND CNV2.ANO < CNV.ANO  AND CNV2.DTASSINATURA = CNV.DTASSINATURA ");
				stringBuilder.append(" AND EXISTS (SELECT 1 FROM TFPBAS BAS WHERE BAS.SEQUENCIACNV = CNV2.SEQUENCIA AND BAS.PROCESSO = CNV2.PROCESSO AND BAS.CODEMP = OCO.CODEMP AND BAS.CODFUNC = OCO.CODFUNC) ");
				stringBuilder.append(" ) TEM_CNV_ANTERIORES_COM_CALCULO ");
				stringBuilder.append("FROM VGF_TFPOCO_TFPOCORJS OCO ");
				stringBuilder.append("INNER JOIN TFPCNV CNV ON CNV.CODSIND = OCO.CODSIND AND OCO.PROCESSOCNV = CNV.PROCESSO AND CNV.SEQUENCIA = OCO.SEQUENCIACNV ");
				// REFERENCIA to REFERENCIAFIM is a half-open one-month window, so only
				// readjustments dated within the reference month are counted.
				stringBuilder.append("WHERE REAJUSTECCT='S' AND DTREAJUSTE >= :REFERENCIA AND DTREAJUSTE < :REFERENCIAFIM  AND OCO.CODSIND = :CODSIND AND OCO.PROCESSOCNV = :PROCESSO AND OCO.SEQUENCIACNV = :SEQUENCIA )");

				// An employee qualifies when no earlier agreement of the same union, with the same
				// signing date, touched them. They also qualify when every such earlier agreement
				// already has a calculation base for them.
				stringBuilder.append(" A WHERE TEM_CNV_ANTERIOR = 0 OR (TEM_CNV_ANTERIOR = TEM_CNV_ANTERIORES_COM_CALCULO) )");
				// Employees that already have a regular base ('O') for this reference, union,
				// process and sequence are left out, so the readjustment is not listed twice.
				stringBuilder.append(" AND NOT EXISTS (SELECT 1 FROM TFPBAS BAS WHERE BAS.REFERENCIA = :REFERENCIA AND BAS.TIPFOLHA = 'O' AND BAS.CODEMP = FUN.CODEMP AND BAS.CODFUNC = FUN.CODFUNC AND BAS.SEQUENCIACNV = :SEQUENCIA AND BAS.PROCESSO = :PROCESSO AND BAS.CODSIND = :CODSIND) ");

				sqlProvider.setNamedParameter("CODSIND", codSind);
				sqlProvider.setNamedParameter("REFREAJUSTE", refReajuste);
				sqlProvider.setNamedParameter("PROCESSO", processo);
				sqlProvider.setNamedParameter("SEQUENCIA", sequencia);
			}

			// User ID zero gets no company-group restriction. Other users are limited only when
			// they belong to at least one decision group. CODUSU is bound in every case.
			if (!AuthenticationInfo.getCurrent().getUserID().equals(BigDecimal.ZERO)) {
				if (empresasGrupoDecisores.size() > 0) {
					stringBuilder.append(
							"AND EMP.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");
				}
			}

			sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			// Autonomous workers are bond 90. Type "T" needs an 'M' movement in the reference
			// month, and other types need a TFPBSU base of type 'N'.
			if (autonomo) {
				stringBuilder.append("AND FUN.VINCULO = 90 ");

				if ("T".equals(tipoFolha)) {
					stringBuilder.append(
							"AND EXISTS (SELECT 1 FROM TFPMOV WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC AND REFERENCIA = :REFERENCIA AND TIPMOV = 'M') ");
				} else {
					stringBuilder.append(
							"AND EXISTS (SELECT 1 FROM TFPBSU BSU WHERE BSU.CODEMP = FUN.CODEMP AND BSU.CODFUNC = FUN.CODFUNC AND BSU.REFERENCIA = :REFERENCIA AND BSU.TIPFOLHA = 'N') ");
				}
			}

			// Types "F", "1" and "2" exclude eSocial category 111, while type "I" requires it.
			if ("F".equals(tipoFolha) || "1".equals(tipoFolha) || "2".equals(tipoFolha)) {
				stringBuilder.append(" AND FUN.CODCATEGESOCIAL <> 111 ");
			}

			// Company codes are written into the SQL as literal numbers separated by commas, not
			// as bound parameters. Each array element must be an object with a CODEMP field.
			stringBuilder.append(" AND FUN.CODEMP IN( ");
			Iterator<JsonElement> ite = codEmps.iterator();

			boolean first = true;
			while (ite.hasNext()) {
				JsonObject empresa = ite.next().getAsJsonObject();
				BigDecimal codEmp = JsonUtils.getBigDecimal(empresa, "CODEMP");
				if (first) {
					first = false;
				} else {
					stringBuilder.append(",");
				}
				stringBuilder.append(codEmp);
			}

			if (hasCodSind) {
				// In union mode, situation 0 is kept and only the listed bond types are allowed.
				// Otherwise situations 0 and 8 are both excluded.
				stringBuilder.append(") AND FUN.SITUACAO NOT IN (8) AND VINCULO IN(10,15,20,25,60,65,70,75) ");
			} else {
				stringBuilder.append(") AND FUN.SITUACAO NOT IN (0,8) ");
			}

			if (tipoFolha != null && tipoFolha.equals("I")) {
				stringBuilder.append(" AND CODCATEGESOCIAL = 111 AND EXISTS (SELECT 1 FROM TFPFCTI FCTI " +
						"WHERE FCTI.CODEMP = FUN.CODEMP AND FCTI.CODFUNC = FUN.CODFUNC AND FCTI.COMPARECEU = 'S' AND ((FCTI.DTINICIO <= :DATFIMMES AND FCTI.DTFIM >= :DATINIMES) OR (FCTI.DTPREVPGTO BETWEEN :DATINIMES AND :DATFIMMES))) ");
			}

			// Bond 99 appears only for payroll type "P" and is excluded from every other type.
			if (tipoFolha != null && tipoFolha.equals("P")) {
				stringBuilder.append(" AND FUN.VINCULO = 99");
			} else {
				stringBuilder.append(" AND FUN.VINCULO <> 99");
			}

			// An admission filter runs from refAdm through the last day of that same month.
			if (refAdm != null) {
				stringBuilder.append(" AND FUN.DTADM <= :ULTDIAREF AND FUN.DTADM >= :DTREFADM");
				sqlProvider.setNamedParameter("DTREFADM", refAdm);
				sqlProvider.setNamedParameter("ULTDIAREF", TimeUtils.getMonthEnd(refAdm));
			}

			// A reference date is required in every case. Type "I" also needs first and last day
			// of the month for the TFPFCTI overlap test.
			if (referencia != null && tipoFolha != null && tipoFolha.equals("I")) {
				sqlProvider.setNamedParameter("DATINIMES", TimeUtils.getMonthStart(referencia));
				sqlProvider.setNamedParameter("DATFIMMES", TimeUtils.getMonthEnd(referencia));
			} else if (referencia == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00740",
						new Exception("A data de referência deve ser informada."));
			}

			if (tipoFolha != null) {
				sqlProvider.setNamedParameter("TIPFOLHA", tipoFolha);
			}
			if (referencia != null) {
				sqlProvider.setNamedParameter("REFERENCIA", referencia);
				// REFERENCIAFIM is REFERENCIA plus one calendar month and is the exclusive upper
				// bound of the window.
				Timestamp referenciaFim = TimeUtils.dataAdd(referencia, 1, Calendar.MONTH);
				sqlProvider.setNamedParameter("REFERENCIAFIM", referenciaFim);
			}

			// The statement is handed to the provider only after every clause and parameter is
			// set, then wrapped as a sub-select by getNativeSql.
			sqlProvider.setSqlStatement(stringBuilder.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
				resultJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				resultJson.addProperty("CODCATEGESOCIAL", res.getBigDecimal("CODCATEGESOCIAL"));
				resultJson.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
				resultJson.addProperty("CODSIND", res.getBigDecimal("CODSIND"));
				resultJson.addProperty("VINCULO", res.getBigDecimal("VINCULO"));
				resultJson.addProperty("DTADM", sdf.format(res.getTimestamp("DTADM")));
				resultJson.addProperty("CODEMP", res.getString("CODEMP"));
				resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				resultJson.addProperty("CODDEP", res.getString("CODDEP"));
				resultJson.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				resultJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
				resultJson.addProperty("SEXO", res.getString("SEXO"));
				resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
				resultJson.addProperty("NOMESIND", res.getString("NOMESIND"));
				// VALIDADO is true only for 'S'. With no TFPBAS row the sub-select yields null,
				// which becomes false.
				resultJson.addProperty("VALIDADO", Boolean.valueOf("S".equals(res.getString("VALIDADO"))));
				if ("R".equals(tipoFolha)) {
					// Any count above zero of notices with no cancellation date counts as a
					// registered notice.
					resultJson.addProperty("AVISOPREVIOCADASTRADO", Boolean.valueOf(res.getInt("AVISOPREVIO") > 0));
				}

				result.add(resultJson);
			}

			funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(funcionarios);

			if (res != null) {
				res.close();
				res = null;
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
