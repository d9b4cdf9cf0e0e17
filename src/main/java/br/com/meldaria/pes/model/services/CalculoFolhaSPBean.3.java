package br.com.meldaria.pes.model.services;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollPersister;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import javax.ejb.SessionBean;

public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Realiza a cópia do pacote de folhas para as tabelas oficiais.
	 */
	public void copiaPacoteFolhasParaTabelasOficiais(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();
		JsonArray errList = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			// dataRef must be in dd/MM/yyyy format; a parse failure goes to the catch block and
			// becomes an error response.
			Timestamp dateRef = new Timestamp(new SimpleDateFormat("dd/MM/yyyy").
					parse(JsonUtils.getString(requestBody, "dataRef")).getTime());
			String tipoFolha = JsonUtils.getString(requestBody, "tipoFol");

			// Recupera informações necessárias:
			PayrollPersister persister = new PayrollPersister(true);
			ArrayList<Payroll> payrollList = new ArrayList<Payroll>();
			payrollList.addAll(persister.recover(codEmp, dateRef, tipoFolha));

			// Copying runs only when recover returned at least one payroll; an empty result still
			// reports success with an empty deletedFuncs.
			if(payrollList.size() > 0){
				try{
					errList = persister.copyToOfficialTables(payrollList, jdbc);
				} catch (SQLException e){
					e.printStackTrace();
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00283", new Exception("Erro no SQL ao copiar Folha do Funcionário"));
				} catch (Exception e) {
					e.printStackTrace();
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00284", new Exception("Não foi possível copiar a folha do funcionário"));
				}
			}

			// deletedFuncs lists the employee code of every recovered payroll, including those
			// whose copy produced an entry in errList.
			JsonArray delFuncs = new JsonArray();
			Iterator<Payroll> iterator = payrollList.iterator();
			while(iterator.hasNext()){
				delFuncs.add(new JsonPrimitive(iterator.next().getCodFunc()));
			}

			if(errList != null){
				resultJson.add("errList", errList);
			}
			resultJson.addProperty("resultado", "sucesso");
			resultJson.add("deletedFuncs", delFuncs);
			resultJson = FolhaReturnObject.createSuccessReturnObject("retorno", resultJson);
		} catch (Exception e) {
			// Any failure marks the container transaction for rollback when a context exists, so
			// work done through jdbc in this call is undone rather than committed.
			resultJson = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set in finally so the caller always receives either the success or
			// the exception object, even when closing the sessions runs afterwards.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultJson);
		}
	}

	/**
	 * Recupera as incidências para o E-Social.
	 */
	public void getTotaisIncidenciasEsocial(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray result = new JsonArray();
			JsonObject folha = (JsonObject) JsonUtils.getJsonElement(requestBody, "folha");
			JsonArray eventos = (JsonArray) JsonUtils.getJsonElement(folha, "evts");
			JsonObject evento = null;
			DynamicVO eventoVo = null;

			BigDecimal identificacao;
			BigDecimal valor;
			BigDecimal tipEvento;

			BigDecimal inss = BigDecimal.ZERO;
			BigDecimal irrf = BigDecimal.ZERO;
			BigDecimal fgts = BigDecimal.ZERO;
			BigDecimal sind = BigDecimal.ZERO;

			// A folha with no "evts" array is an error rather than a result of zero totals.
			if(eventos == null){
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00739", new IllegalStateException("Não foram encontrados os eventos da folha de pagamento ao buscar as incidências do e-Social."));
			}

			for(int i = 0; i < eventos.size(); i++){
				evento = (JsonObject) eventos.get(i);
				// IDENTIFICACAO and TIPEVENTO are read from the registered event, while VALOR
				// comes from the request, so the event code sent in CODIGO must exist in
				// EventosPessoal.
				eventoVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EventosPessoal", JsonUtils.getBigDecimal(evento, "CODIGO"));
				identificacao = eventoVo.asBigDecimal("IDENTIFICACAO");
				valor = JsonUtils.getBigDecimal(evento, "VALOR");
				tipEvento = eventoVo.asBigDecimal("TIPEVENTO");
				// When the event's IDENTIFICACAO is one FolhaUtils marks as ignored, VALOR is
				// subtracted from IRRF before and independently of the incidence rules below, so
				// the same event can both subtract here and add or subtract again in the IRRF
				// block.
				if(FolhaUtils.isIgnoraAvisoFolha(identificacao.toString())){
					irrf = irrf.subtract(valor);
				}

				/*INSS*/
				ArrayList<String> codNaoIncideINCCP = FolhaUtils.getCodigosNaoIncidem("INCCP");
				String codIncCcp = eventoVo.asString("CODINCCP");
				if(codIncCcp != null){
					codIncCcp = codIncCcp.trim();
				}
				// An incidence code counts only when it is present, not blank after trimming, not
				// "0" or "00", and not in the non-incidence list that FolhaUtils returns for
				// INCCP.
				if(!(codIncCcp == null
						|| ("0".equals(codIncCcp))
						|| ("00".equals(codIncCcp))
						|| (codNaoIncideINCCP.contains(codIncCcp))
						|| ("".equals(codIncCcp)))
						){
					// TIPEVENTO 1 adds the value, 0 leaves the total unchanged and any other value
					// subtracts it; the same three-way rule is repeated for IRRF, FGTS and union.
					// For example, a type 1 event of 300 and a type 2 event of 50 give 250.
					if(tipEvento.compareTo(BigDecimal.ONE) == 0){
						inss = inss.add(valor);
					} else if(tipEvento.compareTo(BigDecimal.ZERO) != 0){
						inss = inss.subtract(valor);
					}
				}

				/*IRRF*/
				ArrayList<String> codNaoIncideIRRF = FolhaUtils.getCodigosNaoIncidem("IRRF");
				String codIncIrrf = eventoVo.asString("CODINCIRRF");
				if(codIncIrrf != null){
					codIncIrrf = codIncIrrf.trim();
				}
				// IRRF is skipped for IDENTIFICACAO 171 even when its incidence code would apply,
				// so such an event never reaches the IRRF total through this branch.
				if(!(codIncIrrf == null 	            
						|| ("0".equals(codIncIrrf))
						|| ("00".equals(codIncIrrf))
						|| (codNaoIncideIRRF.contains(codIncIrrf))
						|| ("".equals(codIncIrrf)))
						&& 
						identificacao.compareTo(BigDecimal.valueOf(171)) != 0){
					if(tipEvento.compareTo(BigDecimal.ONE) == 0){
						irrf = irrf.add(valor);
					} else if(tipEvento.compareTo(BigDecimal.ZERO) != 0){
						irrf = irrf.subtract(valor);
					}
				}

				/*FGTS*/
				String codIncFgts = eventoVo.asString("CODINCFGTS");
				if(codIncFgts != null){
					codIncFgts = codIncFgts.trim();
				}
				// FGTS has no FolhaUtils exclusion list; only null, blank, "0" and "00" are
				// excluded.
				if(!(codIncFgts == null 	            
						|| ("0".equals(codIncFgts))  
						|| ("00".equals(codIncFgts))
						|| ("".equals(codIncFgts)))
						){
					if(tipEvento.compareTo(BigDecimal.ONE) == 0){
						fgts = fgts.add(valor);
					} else if(tipEvento.compareTo(BigDecimal.ZERO) != 0){
						fgts = fgts.subtract(valor);
					}
				}

				/*SINDICATO*/
				String codIncSind = eventoVo.asString("CODINCSIND");
				if(codIncSind != null){
					codIncSind = codIncSind.trim();
				}
				// For union dues, code "31" is excluded by a fixed literal rather than a
				// FolhaUtils list, along with the empty and zero codes.
				if(!(codIncSind == null 	            
						|| ("0".equals(codIncSind))  
						|| ("00".equals(codIncSind))
						|| ("31".equals(codIncSind))
						|| ("".equals(codIncSind)))
						){
					if(tipEvento.compareTo(BigDecimal.ONE) == 0){
						sind = sind.add(valor);
					} else if(tipEvento.compareTo(BigDecimal.ZERO) != 0){
						sind = sind.subtract(valor);
					}
				}

				/* valores Base */
				if(identificacao != null){
					/*Base de INSS*/
					if(BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(8)) || BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(9))){
						if(resultJson.has("INSSBASE")){
							BigDecimal auxValor = resultJson.get("INSSBASE").getAsBigDecimal();
							resultJson.addProperty("INSSBASE", JsonUtils.getBigDecimal(evento, "VALOR").add(auxValor));
						} else {
							resultJson.addProperty("INSSBASE", JsonUtils.getBigDecimal(evento, "VALOR"));
						}
					}

					/*Base de FGTS*/
					if(BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(10)) || BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(11)) || BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(31))){
						if(resultJson.has("FGTSBASE")){
							BigDecimal auxValor = resultJson.get("FGTSBASE").getAsBigDecimal();
							resultJson.addProperty("FGTSBASE", JsonUtils.getBigDecimal(evento, "VALOR").add(auxValor));
						} else {
							resultJson.addProperty("FGTSBASE", JsonUtils.getBigDecimal(evento, "VALOR"));
						}
					}

					/*Base de IRRF*/
					if(BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(12)) || BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(22)) || BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(13))){
						if(resultJson.has("IRRFBASE")){
							BigDecimal auxValor = resultJson.get("IRRFBASE").getAsBigDecimal();
							resultJson.addProperty("IRRFBASE", JsonUtils.getBigDecimal(evento, "VALOR").add(auxValor));
						} else {
							resultJson.addProperty("IRRFBASE", JsonUtils.getBigDecimal(evento, "VALOR"));
						}
					}

					/*Base de Sindicato*/
					if(BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(26))){
						if(resultJson.has("SINDBASE")){
							BigDecimal auxValor = resultJson.get("SINDBASE").getAsBigDecimal();
							resultJson.addProperty("SINDBASE", JsonUtils.getBigDecimal(evento, "VALOR").add(auxValor));
						} else {
							resultJson.addProperty("SINDBASE", JsonUtils.getBigDecimal(evento, "VALOR"));
						}
					}
				}

			} // Finaliza o for

			resultJson.addProperty("INSS", inss);
			resultJson.addProperty("IRRF", irrf);
			resultJson.addProperty("FGTS", fgts);
			resultJson.addProperty("SIND", sind);
			// The response is an array holding a single object that carries both the four
			// incidence totals and whichever base keys were found. A base key is absent when no
			// event matched it.
			result.add(resultJson);
			// resultJson is reused here as the envelope, so the catch block below replaces it with
			// the error object instead of sending partial totals.
			resultJson = FolhaReturnObject.createSuccessReturnObject("incidencias", result);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Falha ao Recuperar Incidências do eSocial", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultJson);
		}
	}

	/**
	 * Recupera os eventos Parcelados.
	 */
	public void getEventosParcelados(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();
		ResultSet res = null;
		NativeSql sql = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Integer i = 0;
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray result = new JsonArray();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "dataRef");
			JsonArray movimentosArray = JsonUtils.getJsonArray(requestBody, "movimentos");

			// With an empty movimentos array no query runs, which avoids an empty IN (), and the
			// call returns an empty list.
			if(movimentosArray.size() > 0){
				StringBuffer buffer = new StringBuffer();
				ArrayList<String> codigosEvento = new ArrayList<String>();
				JsonObject movimento = null;
				for (JsonElement jsonElement : movimentosArray) {
					// se não for o primeiro elemento coloca uma vírgula
					if(i > 0){
						buffer.append(",");
					}
					movimento = jsonElement.getAsJsonObject();
					// cada código entra como parâmetro nomeado da lista IN
					buffer.append(":CODEVENTO").append(i);
					codigosEvento.add(JsonUtils.getString(movimento, "CODIGO"));
					i++;
				}

				sql = new NativeSql(jdbc);

				sql.appendSql("SELECT SEQUENCIA, CODEVENTO, PRAZO, PRAZOTOTAL, REFERENCIA FROM TFPMOV");
				// Only installment rows are returned: PRAZO must be nonzero and PRAZOTOTAL set,
				// for the given company, employee and reference date.
				sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND PRAZO <> 0");
				sql.appendSql(" AND PRAZOTOTAL IS NOT NULL AND REFERENCIA = :REFERENCIA AND CODEVENTO IN (");
				sql.appendSql(buffer.toString());
				sql.appendSql(")");

				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("REFERENCIA", referencia);
				for (int j = 0; j < codigosEvento.size(); j++) {
					sql.setNamedParameter("CODEVENTO" + j, codigosEvento.get(j));
				}

				res = sql.executeQuery();

				while (res.next()) {
					resultJson = new JsonObject();
					resultJson.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
					resultJson.addProperty("PRAZO", res.getBigDecimal("PRAZO"));
					resultJson.addProperty("PRAZOTOTAL", res.getBigDecimal("PRAZOTOTAL"));
					// REFERENCIA is formatted as dd/MM/yyyy to match the input format the other
					// services use.
					resultJson.addProperty("REFERENCIA", sdf.format(res.getTimestamp("REFERENCIA")));
					resultJson.addProperty("SEQUENCIA", res.getString("SEQUENCIA"));
					result.add(resultJson);
				}
			}
			resultJson = FolhaReturnObject.createSuccessReturnObject("eventosParcelados", result);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar o evento e suas parcelas", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set before the result set and statement are released, so an
			// exception while closing them does not replace the response already assigned.
			ctx.setJsonResponse(resultJson);

			if(res != null){
				res.close();
				res = null;
			}

			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the eSocial rubric nature and the four incidence codes of one event, each with its
	 * description taken from its own lookup table by correlated subquery. An unknown event yields
	 * an empty list.
	 */
	public void getIncidenciasEsocial(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject resultJson = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray result = new JsonArray();
			String codEvento = JsonUtils.getString(requestBody, "codEvento");

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT ");
			sql.appendSql("EVE.CODNATRUBRICA,");
			sql.appendSql("(SELECT NOMENATRUBRICA FROM TFPRUB WHERE CODNATRUBRICA = EVE.CODNATRUBRICA) AS DESCRNATRUBRICA,");

			sql.appendSql("EVE.CODINCCP,");
			sql.appendSql("(SELECT DESCRICAO FROM TFPINCCP WHERE CODIGO = EVE.CODINCCP) AS DESCRINCCP,");

			sql.appendSql("EVE.CODINCFGTS,");
			sql.appendSql("(SELECT DESCRICAO FROM TFPINCFGTS WHERE CODIGO = EVE.CODINCFGTS) AS DESCRINCFGTS,");

			sql.appendSql("EVE.CODINCIRRF,");
			sql.appendSql("(SELECT DESCRICAO FROM TFPINCIRRF WHERE CODIGO = EVE.CODINCIRRF) AS DESCRINCIRRF,");

			sql.appendSql("EVE.CODINCSIND,");
			// The descriptions come from scalar subqueries, so a code missing from its lookup
			// table gives a null description while the event row is still returned.
			sql.appendSql("(SELECT DESCRICAO FROM TFPINCSIND WHERE CODIGO = EVE.CODINCSIND) AS DESCRINCSIND ");

			sql.appendSql("FROM TFPEVE EVE WHERE EVE.CODEVENTO = :CODEVENTO");

			sql.setNamedParameter("CODEVENTO", codEvento);

			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("CODNATRUBRICA", res.getString("CODNATRUBRICA"));
				resultJson.addProperty("DESCRNATRUBRICA", res.getString("DESCRNATRUBRICA"));

				resultJson.addProperty("CODINCCP", res.getString("CODINCCP"));
				resultJson.addProperty("DESCRINCCP", res.getString("DESCRINCCP"));

				resultJson.addProperty("CODINCFGTS", res.getString("CODINCFGTS"));
				resultJson.addProperty("DESCRINCFGTS", res.getString("DESCRINCFGTS"));

				resultJson.addProperty("CODINCIRRF", res.getString("CODINCIRRF"));
				resultJson.addProperty("DESCRINCIRRF", res.getString("DESCRINCIRRF"));

				resultJson.addProperty("CODINCSIND", res.getString("CODINCSIND"));
				resultJson.addProperty("DESCRINCSIND", res.getString("DESCRINCSIND"));
				result.add(resultJson);				
			}
			resultJson = FolhaReturnObject.createSuccessReturnObject("incidencias", result);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Falha ao Recuperar Incidências do eSocial para o Evento Selecionado", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(resultJson);

			if(res != null){
				res.close();
				res = null;
			}

			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns at most one employee, and only when their position exists in TFPCAR because of the
	 * inner join. With no match the list is empty, not an error.
	 */
	public void getFuncDetail(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			String codFunc = JsonUtils.getString(requestBody, "codFunc");
			String codEmp = JsonUtils.getString(requestBody, "codEmp");

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT FUNC.NOMEFUNC, FUNC.MATRICULA, FUNC.IMAGEM, FUNC.SEXO, CAR.DESCRCARGO, FUNC.SITUACAO, FUNC.DTADM ");
			sql.appendSql("FROM TFPFUN FUNC INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO ");
			sql.appendSql("WHERE FUNC.CODFUNC = :CODFUNC AND FUNC.CODEMP = :CODEMP");

			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);

			res = sql.executeQuery();

			if(res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("nome", res.getString("NOMEFUNC"));
				resultJson.addProperty("codEmp", codEmp);

				// The company is looked up only after the employee row is found; the returned VO
				// is used without a null check, so a missing company ends in the error response.
				DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);

				resultJson.addProperty("nomeFantasia", empresaVO.asString("NOMEFANTASIA"));
				resultJson.addProperty("matricula", res.getString("MATRICULA"));
				resultJson.addProperty("sexo", res.getString("SEXO"));
				resultJson.addProperty("cargo", res.getString("DESCRCARGO"));
				resultJson.addProperty("situacao", res.getString("SITUACAO"));
				// A null admission date makes format throw, turning the whole call into an error
				// response.
				resultJson.addProperty("dtAdmissao", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTADM")));
				result.add(resultJson);
			}
			resultJson = FolhaReturnObject.createSuccessReturnObject("funcionario", result);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Falha# ao Recuperar Detalhes do Funcionário", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(resultJson);

			if(res != null){
				res.close();
				res = null;
			}

			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
