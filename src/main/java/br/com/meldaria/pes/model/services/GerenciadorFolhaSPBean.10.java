package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.FuncionarioResumo;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import javax.ejb.SessionBean;

public class GerenciadorFolhaSPBean extends BaseSPBean implements SessionBean {

	public void getFolhasParaResumo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject info;
		JsonObject response = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			info = requestBody.getAsJsonObject("jsonInfo");
			
			String outrosEventos = JsonUtils.getString(requestBody, "OUTROS_EVENTOS");
			boolean mostrarFolhasSemMovimentos = JsonUtils.getBoolean(requestBody, "MOSTRAR_FOLHAS_SEM_MOVIMENTOS");
			boolean terminou = true;
			int paginaSize = 300;
			
			String order = "(SELECT NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC)";
			if(info != null){
				if(info.get("orderMode") != null && info.get("orderMode").getAsString() != null){
					order = info.get("orderSelectedOption").getAsString();
					// The option is expected to have the form "x;COLUMN". A value with no ';'
					// makes split(";")[1] throw, and the caught exception becomes the error
					// response.
					if(order.split(";")[1].equals("NOMEFUNC")){
						order = "(SELECT NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC)";
					}else if(order.split(";")[1].equals("DTADM")){
						order = "(SELECT DTADM FROM TFPFUN FUN WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC)";
					}else{
						// Any other column name is placed into ORDER BY as raw text. It is
						// resolved against "SELECT *" on BAS joined with FUN, so the name must
						// exist in one of those tables or the query fails.
						order = order.split(";")[1];
						// Apenas nomes de coluna são aceitos na ordenação
						if(!order.matches("[A-Za-z_][A-Za-z0-9_.]*"))
							order = "(SELECT NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC)";
					}
					// Any orderMode other than "az" sorts in descending order.
					if(!info.get("orderMode").getAsString().equals("az"))
						order += " DESC";
				}
			}
			BigDecimal codEmp = requestBody.get("CODEMP").getAsBigDecimal();
			ArrayList<String> tiposFolha = new ArrayList<String>();
			if(requestBody.get("TIPFOLHA").isJsonArray()){
				Iterator<JsonElement> iterator = requestBody.get("TIPFOLHA").getAsJsonArray().iterator();
				while (iterator.hasNext()) {
					tiposFolha.add(iterator.next().getAsString());
				}
			}else{
				tiposFolha.add(requestBody.get("TIPFOLHA").getAsString());				
			}
			String teste = JsonUtils.getString(requestBody, "TABELATESTE");	

			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "DATAREF");
			JsonArray list = new JsonArray();
			
			Iterator<String> tipoFolhaIterator = tiposFolha.iterator();
			while (tipoFolhaIterator.hasNext()) {
				String tipoFolha = tipoFolhaIterator.next();
				ArrayList<FuncionarioResumo> funcionariosComFolha = getFuncionariosResumo(codEmp, 
						referencia, tipoFolha, requestBody, order, "S".equals(teste), paginaSize);
				int size = funcionariosComFolha.size();
				// terminou only ever goes from true to false. A single type that returns a full
				// page (exactly paginaSize rows) marks the response as not finished, even if the
				// other types returned fewer rows.
				if(terminou)
					terminou = size != paginaSize;
				Iterator<FuncionarioResumo> ite = funcionariosComFolha.iterator();
				while(ite.hasNext()) {
					FuncionarioResumo func = ite.next();
					preparaResumo(func, jdbc, list, outrosEventos, mostrarFolhasSemMovimentos);
					// Each summary is released and removed as soon as it has been written to the
					// output, so only one employee's resources are held at a time.
					func.releaseResources();
					ite.remove();
				}
				
				//Verifica se não existe folha de teste, para trazer a folha definitiva
				if(size == 0){
					funcionariosComFolha = getFuncionariosResumo(codEmp, referencia, tipoFolha, 
							requestBody, order, false, paginaSize);
					if(terminou)
						terminou = funcionariosComFolha.size() != paginaSize;
					Iterator<FuncionarioResumo> iteFunc = funcionariosComFolha.iterator();
					while(iteFunc.hasNext()) {
						FuncionarioResumo func = iteFunc.next();
						preparaResumo(func, jdbc, list, outrosEventos, mostrarFolhasSemMovimentos);
						func.releaseResources();
						iteFunc.remove();
					}
				}
			}
			
			response = FolhaReturnObject.createSuccessReturnObject();
			response.add("FOLHAS", list);
			response.addProperty("CNPJ", getEmpresaCNPJ(jdbc, codEmp));
			response.addProperty("terminou", terminou);

			String truncIndEve = (String) FolhaUtils.getParameterByKey("FPTRUNCINDEVE", true);
		
			// An absent or empty FPTRUNCINDEVE parameter falls back to 2. A value that is not
			// numeric makes parseInt throw, and the request becomes an error response.
			if (truncIndEve == null || "".equals(truncIndEve))
				truncIndEve = "2";
			
			int fpTruncIndEve = Integer.parseInt(truncIndEve);
			response.addProperty("fpTruncIndEve", fpTruncIndEve);
		} catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as folhas para resumo.", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(response);
			JapeSession.close(hnd);
		}
	}
	
	private ArrayList<FuncionarioResumo> getFuncionariosResumo(BigDecimal codEmp, Timestamp referencia,
			String tipFolha, JsonObject requestBody, String order, boolean teste, int paginaSize) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		ArrayList<FuncionarioResumo> funcs = new ArrayList<FuncionarioResumo>();
		JsonArray funcionarios = new JsonArray();
		funcionarios = JsonUtils.getJsonArray(requestBody, "CODFUNC");
		
		int pagina = JsonUtils.getInt(requestBody, "paginacao");
		
		BigDecimal codDepto = JsonUtils.getBigDecimal(requestBody, "CODDEP");
		BigDecimal seqFolha = JsonUtils.getBigDecimal(requestBody, "SEQFOLHA");
		BigDecimal codCargo = JsonUtils.getBigDecimal(requestBody, "CODCARGO");
		String codSit = JsonUtils.getString(requestBody, "CODSIT");
		if(codSit != null && codSit.isEmpty()){
			codSit = null;
		}
		
		BigDecimal codSind = JsonUtils.getBigDecimal(requestBody, "CODSIND");		
		Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "DATAREFFILTRO");
		BigDecimal codCategEsocial = JsonUtils.getBigDecimal(requestBody, "CODCATEGESOCIAL");
		
		try {
			hnd = JapeSession.open();
	        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	        jdbc = dwfFacade.getJdbcWrapper();
	        jdbc.openSession();
        
			// Pages are 1-based: with paginaSize 300, page 1 covers rows 0..299 and page 2 covers
			// rows 300..599. A page value of 0 gives a negative start and returns only the first
			// 299 rows.
			int iniPag = (pagina - 1) * paginaSize;
			int fimPag = iniPag + paginaSize - 1;
			
			// Types "M" and "I" read from TFPBSU instead of TFPBAS and always filter on TIPFOLHA
			// 'N'. The :TIPFOLHA parameter is still bound but does not appear in the SQL.
			boolean intermitente = "M".equals(tipFolha) || "I".equals(tipFolha);
			
			sql = new NativeSql(jdbc);
			if(intermitente){
				sql.appendSql("SELECT * FROM TFPBSU");
			} else{
				sql.appendSql("SELECT * FROM TFPBAS");
				// The test variant is built by appending "TESTE" directly to the table name, which
				// gives TFPBASTESTE. This is why no space may come before it.
				if(teste){
					sql.appendSql("TESTE");
				}
			}
			
			sql.appendSql(" BAS INNER JOIN TFPFUN FUN ON FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC");
			sql.appendSql(" WHERE BAS.CODEMP = :CODEMP AND BAS.REFERENCIA = :REFERENCIA ");
			if(intermitente){
				sql.appendSql("AND BAS.TIPFOLHA = 'N'");
			} else{
				sql.appendSql("AND BAS.TIPFOLHA = :TIPFOLHA");
			}
			if(codDepto != null) {
				// Each of these filters uses the employee's historical value for the reference
				// month (TFPHFU) when one exists, and the current TFPFUN value otherwise.
				sql.appendSql(" AND (SELECT nullvalue(HFU.CODDEP, FUN.CODDEP) FROM TFPFUN FUN LEFT JOIN TFPHFU HFU ");
				sql.appendSql(" ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA");
				sql.appendSql(" WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC) = :CODDEP ");
			}
			if(codCargo != null) {
				sql.appendSql(" AND ((SELECT nullvalue(HFU.CODCARGO, FUN.CODCARGO) FROM TFPFUN FUN LEFT JOIN TFPHFU HFU ");
				sql.appendSql(" ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA");
				sql.appendSql(" WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC) = :CODCARGO OR :CODCARGO = -1) ");
			}
			if(codSit != null) {
				sql.appendSql(" AND ((SELECT nullvalue(HFU.SITUACAO, FUN.SITUACAO) FROM TFPFUN FUN LEFT JOIN TFPHFU HFU ");
				sql.appendSql(" ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA");
				sql.appendSql(" WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC) = :SITUACAO OR :SITUACAO = -1) ");
			}
			if(codSind != null) {
				sql.appendSql(" AND ((SELECT nullvalue(HFU.CODSIND, FUN.CODSIND) FROM TFPFUN FUN LEFT JOIN TFPHFU HFU ");
				sql.appendSql(" ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA");
				sql.appendSql(" WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC) = :CODSIND OR :CODSIND = -1) ");
			}
			
			if(dataRef != null){
				// The admission date filter covers the whole calendar month of DATAREFFILTRO, from
				// the first to the last day, rather than the exact date.
				sql.appendSql(" AND DTADM >= :INIREF AND DTADM <= :FIMREF ");
			}

			if(codCategEsocial != null) {
				sql.appendSql(" AND ((SELECT nullvalue(HFU.CODCATEGESOCIAL, FUN.CODCATEGESOCIAL) FROM TFPFUN FUN LEFT JOIN TFPHFU HFU ");
				sql.appendSql(" ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA");
				sql.appendSql(" WHERE FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC) = :CODCATEGESOCIAL OR :CODCATEGESOCIAL = -1) ");
			}
			
			if (intermitente && seqFolha != null) {
				sql.appendSql(" AND BAS.SEQFOLHA = :SEQFOLHA");
			}

			if (intermitente) {
				sql.appendSql(
						"\r\n"
						+ "AND BAS.CODCONV IS NOT NULL"
						+ "\r\n"
				);
			}

			if (funcionarios != null && funcionarios.size() > 0) {
				StringBuilder builder = new StringBuilder();
				// For more than 1000 codes, the list is split into several "BAS.CODFUNC IN (...)"
				// groups joined by OR, and the whole thing is wrapped in an extra pair of
				// parentheses. For example, 2500 codes produce groups of 1000, 1000 and 500.
				// Without the outer parentheses, the OR would escape the surrounding AND
				// conditions.
				builder.append(funcionarios.size() > 1000 ? " AND (BAS.CODFUNC IN (" : " AND BAS.CODFUNC IN (");
				Iterator<JsonElement> ite = funcionarios.iterator();
				boolean first = true;
				int numFuncs = 0;
				while(ite.hasNext()) {
					// Somente valores numéricos entram na lista do IN
					String codFunc = ite.next().getAsBigDecimal().toPlainString();
					if(!first) {
						builder.append(",");
					}
					
					builder.append(codFunc);
					first = false;
					numFuncs++;
					// A group is closed only when more codes remain, so a list of exactly 1000 or
					// 2000 codes never ends with an empty "IN ()".
					if (numFuncs % 1000 == 0 && numFuncs < funcionarios.size()) {
						builder.append(") OR BAS.CODFUNC IN (");
						first = true;
					}
				}
				// This closing must match the opening choice above: "))" is needed when the outer
				// parenthesis was added, and ")" otherwise.
				builder.append(funcionarios.size() > 1000 ? "))" : ")");
				sql.appendSql(builder.toString());
			}
			
			if (order != null) {
				sql.appendSql(" ORDER BY ");
				sql.appendSql(order);
			}
			
			// All parameters are bound every time, even those whose conditions were not appended,
			// so null values are bound to names that may not be present in the SQL.
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("CODDEP", codDepto);
			sql.setNamedParameter("SEQFOLHA", seqFolha);
			sql.setNamedParameter("CODCARGO", codCargo);
			sql.setNamedParameter("SITUACAO", codSit);
			sql.setNamedParameter("CODSIND", codSind);
			if(dataRef != null){
				sql.setNamedParameter("INIREF", TimeUtils.getMonthStart(dataRef));
				sql.setNamedParameter("FIMREF", TimeUtils.getMonthEnd(dataRef));
			}
			sql.setNamedParameter("CODCATEGESOCIAL", codCategEsocial);

			res = sql.executeQuery();
			int registro = 0;
			// Paging happens on the client side: every matching row is read from the result set,
			// but only rows inside [iniPag, fimPag] become FuncionarioResumo objects. This means
			// the ORDER BY clause decides which employees fall on each page.
			while(res.next()) {
				if(registro >= iniPag && registro <= fimPag){
					BigDecimal codFunc = res.getBigDecimal("CODFUNC");
					BigDecimal salBase = res.getBigDecimal("SALBASE");
					BigDecimal salBruto = res.getBigDecimal("SALBRUTO");
					BigDecimal diasTrab = res.getBigDecimal("DIASTRAB");
					
					FuncionarioResumo func = new FuncionarioResumo(codEmp, codFunc, referencia, tipFolha);
					func.setSalBase(salBase);
					func.setSalBruto(salBruto);
					func.setDiasTrab(diasTrab);
					func.setTeste(teste);
					if (intermitente) {
						if(seqFolha != null) {
							func.setSeqFolha(seqFolha);
						} else {
							// When no SEQFOLHA filter was given, intermittent rows take their
							// sequence from each row; otherwise every row receives the requested
							// value.
							func.setSeqFolha(res.getBigDecimal("SEQFOLHA"));
						}
					}
					funcs.add(func);
				}
				registro++;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			// jdbc is assigned only after JapeSession.open and getDWFFacade succeed, so a failure
			// before that point leads to a NullPointerException here, which replaces the original
			// exception.
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if (res != null) {
				res.close();
				res = null;
			}
		}
		
		return funcs;
	}
	
	public void agruparResumo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject actualVal = null;
		JsonObject ret = new JsonObject();
		JsonArray actualGroupInfo = null;
		JsonArray result = null;
		BigDecimal codEmpAtual = null;
		BigDecimal codFuncAtual = null;
		boolean jaCadastrado = false;
		boolean processaRegistro = true;
		
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray rawFuncData = JsonUtils.getJsonArray(requestBody, "infoResumo");
			int selectedGroup = JsonUtils.getInt(requestBody, "agrupamento");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "dataRef");
			
			result = new JsonArray();
			
			Iterator<JsonElement> ite = rawFuncData.iterator();
			while (ite.hasNext()) {
				actualVal = ite.next().getAsJsonObject();
				
				codEmpAtual = JsonUtils.getBigDecimal(actualVal, "CODEMP");
				codFuncAtual = JsonUtils.getBigDecimal(actualVal, "CODFUNC");
                // An employee whose grouping lookup throws is logged and skipped, while the other
                // employees are still grouped.
                try{
                    actualGroupInfo = getDadosAgrupamento(codEmpAtual, codFuncAtual, referencia, selectedGroup, jdbc);
                    processaRegistro = true;
                } catch(Exception e) {
                    System.out.println("Registro do funcionrio: " + codFuncAtual + " da empresa: " + codEmpAtual + ". No ser processado pois no est configurado neste agrupamento. Mensagem: " + e.getMessage());
                    processaRegistro = false;
                }
				
				if(processaRegistro){
					Iterator<JsonElement> groupIte = actualGroupInfo.iterator();
					while (groupIte.hasNext()) {
						JsonObject actualGroupJson = groupIte.next().getAsJsonObject();
						String actualCodigo = JsonUtils.getString(actualGroupJson, "CODIGO");
						BigDecimal proporcao = JsonUtils.getBigDecimal(actualGroupJson, "PERCENT");
						
						// A linear search by CODIGO merges the employee into an existing group.
						// jaCadastrado is reset only after all of this employee's groups have been
						// handled, so once one group matches, later new groups for the same
						// employee are not added.
						Iterator<JsonElement> iteResult = result.iterator();
						while (iteResult.hasNext()) {
							JsonObject resultObj = iteResult.next().getAsJsonObject();
							String codigo = JsonUtils.getString(resultObj, "CODIGO");
							JsonArray data = JsonUtils.getJsonArray(resultObj, "DATA");
							if(!codigo.equals(actualCodigo)){
								continue;
							}
							jaCadastrado = true;
							// Grouping 3 stores a proportional copy of the employee's sheet using
							// the group's PERCENT; the other groupings store the original object.
							if(selectedGroup == 3){
								data.add(proporcionalizarFolha(actualVal, proporcao));
							}else{
								data.add(actualVal);
							}
							break;
						}
						
						if(!jaCadastrado){
							if(selectedGroup == 3){
								actualGroupJson.get("DATA").getAsJsonArray().add(proporcionalizarFolha(actualVal, proporcao));
							}else{
								actualGroupJson.get("DATA").getAsJsonArray().add(actualVal);
							}
							// The group object returned by the lookup is used directly as the
							// result entry, so its own DATA array holds the employee.
							result.add(actualGroupJson);
						}
					}
				}
				jaCadastrado = false;
			}
			
			// Acrescentando o agrupamento de vinculo no resultado
			JsonArray dataFunc = null;
			JsonObject dataFuncObj = null;
			JsonObject infoFunc = null;
			JsonArray dataDataVinc = null;
			JsonObject dataVincObj = null;
			BigDecimal vinculoFunAtual = null;
			JsonArray dataVinc = new JsonArray();
			boolean possuiVinc = false;
			BigDecimal vinculoData = null;
			
			Iterator<JsonElement> iteResult = result.iterator();
			while (iteResult.hasNext()) {
				JsonObject resultObj = iteResult.next().getAsJsonObject();
				dataFunc = JsonUtils.getJsonArray(resultObj, "DATA");
				
				// Within each group, the employees are regrouped by INFO.VINCULO, and DATA is
				// replaced by a list of {VINCULO, DATA} buckets. Employees with a null VINCULO
				// never match an existing bucket, so each one gets its own bucket.
				dataVinc = new JsonArray();
				
				Iterator<JsonElement> iteDataFunc = dataFunc.iterator();
				while (iteDataFunc.hasNext()) {
					dataFuncObj = iteDataFunc.next().getAsJsonObject();
					infoFunc = JsonUtils.getJsonObject(dataFuncObj, "INFO");
					vinculoFunAtual = JsonUtils.getBigDecimal(infoFunc, "VINCULO");
					
					Iterator<JsonElement> iteDataVinc = dataVinc.iterator();
					while (iteDataVinc.hasNext()) {
						dataVincObj = iteDataVinc.next().getAsJsonObject();
						vinculoData = JsonUtils.getBigDecimal(dataVincObj, "VINCULO");
						dataDataVinc = JsonUtils.getJsonArray(dataVincObj, "DATA");

						if(vinculoFunAtual != null && vinculoData != null && vinculoData.compareTo(vinculoFunAtual) == 0){
							possuiVinc = true;
							dataDataVinc.add(dataFuncObj);
							break;
						}
					}
					
					if(!possuiVinc){
						JsonObject aux = new JsonObject();
						aux.addProperty("VINCULO", vinculoFunAtual);
						aux.add("DATA", new JsonArray());
						aux.get("DATA").getAsJsonArray().add(dataFuncObj);
						dataVinc.add(aux);					}
					
					possuiVinc = false;
				}
				resultObj.remove("DATA");
				resultObj.add("DATA", dataVinc);
			}
			
			ret.add("ret", result);
		} catch (Exception e) {
			ret = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os dados para impressão do resumo.", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(ret);
			JapeSession.close(hnd);
		}
	}
}
