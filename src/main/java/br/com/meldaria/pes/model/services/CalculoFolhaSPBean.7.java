package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollItem;
import br.com.meldaria.pes.model.folha.PayrollPersister;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import javax.ejb.SessionBean;

public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

	private BigDecimal verificaStatusFuncionario(String codFunc, String codEmp, String tipFolha, Timestamp dataRef, JdbcWrapper jdbc, EntityFacade dwfFacade, String teste) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal statusRes = BigDecimal.ZERO;
		try {
			PersistentLocalEntity funcEntity;
			DynamicVO funcVo;
			BigDecimal funcStatus;

			//status 4 quando há erro impeditivo (tipos 2 e 3) não dispensado
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("CASE WHEN EXISTS (SELECT 1 FROM LOGFOLHA WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			sql.appendSql("AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA AND TIPERRO IN (2,3) AND DISMISS = 'N') ");
			sql.appendSql("THEN 4 ");
			sql.appendSql("ELSE 0 END AS STATUS ");
			sql.appendSql("FROM LOGFOLHA ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			sql.appendSql("AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA AND TIPERRO IN (2,3)");
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("REFERENCIA", dataRef);

			//verificação dos parâmetros
			boolean testeParametro = FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE;
			String entidade = "BaseCalculoFolhaTeste";

			res = sql.executeQuery();
			if (res.next()) {
				if(testeParametro == false) {
					entidade = "BaseCalculoFolha";
				} else {
					if("N".equals(teste)) {
						entidade = "BaseCalculoFolha";
					}
				}

				funcEntity = dwfFacade.findEntityByPrimaryKey(entidade,
						new Object[]{dataRef,codEmp,codFunc,tipFolha});

				funcVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(entidade,
						new Object[]{dataRef,codEmp,codFunc,tipFolha});
				
				statusRes = res.getBigDecimal("STATUS");
				funcStatus = funcVo.asBigDecimal("STATUS");
				if(funcStatus == null) {
					funcVo.setProperty("STATUS", statusRes);
					funcEntity.setValueObject((EntityVO) funcVo);
				} else {
					if(funcStatus.compareTo(statusRes) != 0) {
						funcVo.setProperty("STATUS", (statusRes.compareTo(BigDecimal.ZERO) == 0 ? null : statusRes) );
						funcEntity.setValueObject((EntityVO) funcVo);
					}
				}
			}

		}
		catch(Exception e) {
			return null;
		}
		finally {
			if(res != null) {
				res.close();
				res = null;
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return (statusRes.compareTo(BigDecimal.ZERO) == 0 ? null : statusRes);
	}

	public void getAvisoChartData(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet resultSet = null;
		ResultSet analiseSet = null;
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codAna = JsonUtils.getBigDecimal(requestBody, "codAna");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT REFERENCIA AS CHAVE, SALBASE AS VALOR ");
			sql.appendSql("FROM TFPBASTESTE ");
			sql.appendSql("WHERE CODEMP = :CODEMP ");
			sql.appendSql("AND CODFUNC = :CODFUNC ");
			sql.appendSql("AND TIPFOLHA = :TIPFOLHA ");
			sql.appendSql("AND REFERENCIA <= :REFERENCIA ");
			if(jdbc.isOracle()) {
				sql.appendSql("AND REFERENCIA >= ADD_MONTHS(:REFERENCIA, -4) ");	
			} else {
				sql.appendSql("AND REFERENCIA >= DATEADD(MONTH, -4, :REFERENCIA) ");
			}
			sql.appendSql("ORDER BY REFERENCIA DESC ");

			List<JsonObject> params = JsonUtils.getJsonObjectList(requestBody.getAsJsonArray("PARAMS"));

			for(JsonObject object : params) {
				sql.setNamedParameter(JsonUtils.getString(object, "CHAVE"), JsonUtils.getString(object, "VALOR"));
			}

			resultSet = sql.executeQuery();
			
			//montar gráfico
			analiseSet = AnalyticUtils.getAnalise(jdbc, codAna);
			analiseSet.next();

			JsonObject chartData = new JsonObject();
			JsonArray axis = new JsonArray();

			//eixo de referência (data)
			JsonObject axisItem = new JsonObject();
			axisItem.addProperty("label", "Referência");
			axis.add(axisItem);

			//eixo de valores
			axisItem = new JsonObject();
			axisItem.addProperty("label", "Reais");
			axis.add(axisItem);

			chartData.add("axis", axis);

			JsonArray series = new JsonArray();
			JsonObject seriesItem = new JsonObject();

			//apenas 1 série: Salário
			seriesItem.addProperty("label", "Salário");
			series.add(seriesItem);
			chartData.add("series", series);

			chartData.addProperty("chartType", analiseSet.getString("CHARTTYPE"));

			JsonArray data = new JsonArray();
			
			JsonObject dataObj = new JsonObject();
			JsonArray valuesArray = new JsonArray();
			JsonObject valueObj = new JsonObject();
			while(resultSet.next()) {
				//mês/ano da verba do gráfico
				dataObj.addProperty("label", new SimpleDateFormat("MM/yyyy").format(resultSet.getDate("CHAVE")));
				dataObj.addProperty("quantity", BigDecimal.ZERO);
				dataObj.addProperty("unity", "Reais");
				//valor do salário
				valueObj.addProperty("value", resultSet.getBigDecimal("VALOR"));
				valuesArray.add(valueObj);
				
				dataObj.add("values", valuesArray);
				data.add(dataObj);
				
				dataObj = new JsonObject();
				valuesArray = new JsonArray();
				valueObj = new JsonObject();
			}

			chartData.add("data", data);

			result = FolhaReturnObject.createSuccessReturnObject();
			result.add("chartData", chartData);
			result.addProperty("title", analiseSet.getString("NOMEANALISE"));
		}
		catch(Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar o gráfico da evolução salarial.", e);
			if(context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			ctx.setJsonResponse(result);

			if(resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
			if(analiseSet != null) {
				analiseSet.close();
				analiseSet = null;
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void temFolhaFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject resultJson = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			JsonObject requestBody = ctx.getJsonRequestBody();

			String codFunc = JsonUtils.getString(requestBody, "CODFUNC");
			String codEmp = JsonUtils.getString(requestBody, "CODEMP");
			Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String tipFolha = JsonUtils.getString(requestBody, "TIPFOL");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TFPBAS BAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPFOLHA = :TIPFOLHA AND REFERENCIA = :REFERENCIA");

			//para o tipo 'O', exige uma convenção do sindicato assinada na data de referência
			if("O".equals(tipFolha)) {
				sql.appendSql(" AND (SELECT COUNT(*) FROM TFPCNV CNV WHERE CNV.DTASSINATURA = BAS.REFERENCIA AND CNV.CODSIND = BAS.CODSIND ) = 1 ");
			}

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("REFERENCIA", dataRef);

			rs = sql.executeQuery();
			if(rs.next()) {
				resultJson.addProperty("error", false);
				resultJson.addProperty("msg", "folhaJaExiste");
			}
		}
		catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível verificar se o funcionário já possui folha.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			ctx.setJsonResponse(resultJson);
			if(rs != null) {
				rs.close();
				rs = null;
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void setFolhaFunc(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject folha = requestBody.getAsJsonObject("folha");
			boolean alterado = JsonUtils.getBoolean(requestBody, "alterado");

			Payroll payroll = Payroll.fromJson(folha);
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			payroll.setCodUsu(codUsu);
			payroll.setSkipDelete(true);
			payroll.setAlterado(alterado);
			PayrollPersister persister = new PayrollPersister(true);
			persister.persist(payroll, true, true);

			String codFunc = JsonUtils.getString(folha, "CODFUNC");
			String codEmp = JsonUtils.getString(folha, "CODEMP");			
			Timestamp dataRef = JsonUtils.getTimestamp(folha, "DTREF");
			String tipFolha = JsonUtils.getString(folha, "TIPFOLHA");
			PersistentLocalEntity basEntity = dwfEntityFacade.findEntityByPrimaryKey("BaseCalculoFolhaTeste",
					new Object[] {dataRef, codEmp, codFunc, tipFolha});

			DynamicVO basVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("BaseCalculoFolhaTeste",
					new Object[] {dataRef, codEmp, codFunc, tipFolha});
			basVo.setProperty("DIGITADO", "S");
			basVo.setProperty("CODUSU", codUsu);
			basVo.setProperty("DTALTER", new Timestamp (System.currentTimeMillis()));
			basEntity.setValueObject((EntityVO) basVo);
		}
		catch(Exception e) {
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("Não foi possível confirmar as alterações.", e));
			if(context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getInfosEvento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject resultJson = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject json = requestBody.getAsJsonObject("jsonAddEvento");
			BigDecimal codEvento = JsonUtils.getBigDecimal(json, "CODIGO");
			String descEvento = JsonUtils.getString(json, "DESC");
			BigDecimal valor = JsonUtils.getBigDecimal(json, "VALOR");
			BigDecimal indice = JsonUtils.getBigDecimal(json, "INDICE");
			int tipoEvento = JsonUtils.getInt(json, "TIPOEVE");
			int sequencia = JsonUtils.getInt(json, "SEQUENCIA");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT BASELIQUIDO, ACUMULADOR, UNIDADE, INCSOBREMEDIAS, INTEGRACTB, IMPHOLLERIT, ");
			sql.appendSql("(SELECT USU.NOMEUSU FROM TSIUSU USU WHERE USU.CODUSU=:CODUSU) AS NOMEUSU ");
			sql.appendSql("FROM TFPEVE ");
			sql.appendSql("WHERE CODEVENTO=:CODEVENTO ");

			sql.setNamedParameter("CODEVENTO", codEvento);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			rs = sql.executeQuery();
			if(rs.next()) {
				PayrollItem itm = new PayrollItem();
				itm.setCodEve(codEvento);
				itm.setDescEve(descEvento);

				itm.setValEve(valor);
				itm.setIndEve(indice);
				itm.setTipoEve(tipoEvento);
				itm.setSeqEve(sequencia);

				itm.setBaseLiqEve(rs.getString("BASELIQUIDO"));
				itm.setAcumulador(rs.getString("ACUMULADOR"));
				itm.setUnidEve(rs.getString("UNIDADE"));
				itm.setIncSobreMedias(rs.getString("INCSOBREMEDIAS"));
				itm.setIntegraCtb(rs.getString("INTEGRACTB"));
				itm.setImprimeHolerite(rs.getString("IMPHOLLERIT"));
				itm.setNomeUsuEve(rs.getString("NOMEUSU"));

				JsonObject obj = itm.toJson();
				obj.addProperty("DIGITADO", "S");
				obj.addProperty("PARCELADO", false);
				obj.addProperty("INCLUSAO", true);

				resultJson = FolhaReturnObject.createSuccessReturnObject("eventoAdicionado", obj);
			}
		}catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar informações do evento.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		}finally {
			ctx.setJsonResponse(resultJson);
			if(rs != null) {
				rs.close();
				rs = null;
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getResumoFolhaFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			Timestamp date = new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(JsonUtils.getString(requestBody, "dataRef")).getTime());
			String tipoFolha = JsonUtils.getString(requestBody, "tipoFol");
			int seqFolha = -1;
			if(requestBody.get("seqFolha") != null && !requestBody.get("seqFolha").isJsonNull()){
				seqFolha = JsonUtils.getInt(requestBody,"seqFolha");
			}

			boolean x = JsonUtils.getJsonElement(requestBody, "tabela") != null && !JsonUtils.getString(requestBody, "tabela").equals("N");
			PayrollPersister persister = new PayrollPersister(x);
			ArrayList<Payroll> payrollList = persister.recover(codEmp, codFunc, date, tipoFolha, seqFolha);
			if(payrollList.size() > 0) {
				result = payrollList.get(0).toJson();
			} else {
				persister = new PayrollPersister(!x);
				payrollList = persister.recover(codEmp, codFunc, date, tipoFolha);
				if(payrollList.size() > 0) {
					result = payrollList.get(0).toJson();
				} else {
					result = FolhaReturnObject.createExceptionReturnObject("A folha não foi encontrada no banco de dados.");
				}
			}

			result.addProperty("tipFolReal", tipoFolha);
			
			String truncIndEve = (String) FolhaUtils.getParameterByKey("FPTRUNCINDEVE",  true);
			if(truncIndEve == null || "".equals(truncIndEve)) {
				truncIndEve = "2";
			}
			int fpTruncIndEve = Integer.parseInt(truncIndEve);
			result.addProperty("fpTruncIndEve", fpTruncIndEve);
		}
		catch(Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar o resumo da folha.", e);
			if(context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getDepartamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray empresasSelecionadas = requestBody.getAsJsonArray("empresasSelecionadas");

			if(empresasSelecionadas.size() > 0) {
				String[] codigoEmpresas = new String[empresasSelecionadas.size()];
				for (int i = 0; i < empresasSelecionadas.size(); i++) {
					JsonElement aux = empresasSelecionadas.get(i);
					codigoEmpresas[i] = aux.getAsJsonObject().getAsJsonPrimitive("codemp").getAsString();
				}

				sql = getResDepartamento(jdbc, codigoEmpresas, requestBody);
				res = sql.executeQuery();

				while(res.next()) {
					JsonObject resultJson = new JsonObject();
					resultJson.addProperty("codemp", res.getString("CODEMPRESA"));
					resultJson.addProperty("nomeEmpresa", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));

					resultJson.addProperty("coddep", res.getString("CODDEP"));
					resultJson.addProperty("descricao", AnalyticUtils.upperCaseFirsts(res.getString("DESCRICAO")));					

					resultJson.addProperty("qtdFunc", res.getString("QTDFUNC"));
					result.add(resultJson);
				}
				JsonObject departamento = new JsonObject();
				departamento.add("departamentos", result);

				if(departamento != null) {
					ctx.setJsonResponse(departamento);
				}
			}else {
				JsonObject vazio = new JsonObject();
				vazio.add("departamentos", new JsonObject().getAsJsonNull());
				ctx.setJsonResponse(vazio);
			}
		}
		catch(Exception e) {
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os departamentos.", e));
			if(context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			if(res != null) {
				res.close();
				res = null;
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
