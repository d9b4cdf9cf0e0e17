package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.FeriadoUtilFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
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
import javax.ejb.SessionBean;

public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

	private NativeSql getResDepartamento(JdbcWrapper jdbc, String[] codigoEmpresas, JsonObject requestBody) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		String tipFol = JsonUtils.getString(requestBody, "tipoFol");
		Timestamp datRef = JsonUtils.getTimestamp(requestBody, "datRef");
		Timestamp datIni = TimeUtils.getMonthStart(datRef);
		Timestamp datFim = TimeUtils.getMonthEnd(datRef);
		// For folha type "I" the RIGHT JOIN limits the count to employees with a record in
		// TFPFCTI. That record must overlap the reference month or have a planned payment date
		// inside it, and it must not be marked calculated.
		String intermitenteJoin = " RIGHT JOIN TFPFCTI FCTI ON A.CODEMP = FCTI.CODEMP AND A.CODFUNC = FCTI.CODFUNC";
		String intermitenteWhere = " WHERE ((FCTI.DTINICIO <= :DATFIMMES AND FCTI.DTFIM >= :DATINIMES) OR (FCTI.DTPREVPGTO BETWEEN :DATINIMES AND :DATFIMMES)) AND FCTI.CALCULADO<>'S'";
		sql.appendSql(
				"SELECT" +
						" A.CODEMP AS CODEMPRESA," +
						" A.NOMEFANTASIA AS NOMEFANTASIA," +
						" D.CODDEP AS CODDEP," +
						" D.DESCRDEP AS DESCRICAO," +
						" COUNT(A.CODFUNC) AS QTDFUNC " +
						" FROM" +
						" (SELECT DISTINCT F.CODDEP, E.CODEMP, E.NOMEFANTASIA, F.CODFUNC FROM TFPFUN F" +
						" INNER JOIN (SELECT I.NOMEFANTASIA, C.CODEMP FROM TFPEMP C INNER JOIN TSIEMP I ON C.CODEMP = I.CODEMP) E" +
						" ON E.CODEMP = F.CODEMP" +
						" WHERE F.SITUACAO NOT IN (0, 8) AND F.VINCULO <> 99" +
						getFilterQuery(jdbc, sql, "F", requestBody, false) +
						" AND E.CODEMP IN (:CODEMPSEL0"
		);
		// Codigos das empresas passados como parametros
		sql.setNamedParameter("CODEMPSEL0", new BigDecimal(codigoEmpresas[0]));
		// Each company gets its own named parameter (CODEMPSEL0, CODEMPSEL1, ...), so the list
		// length can vary without string concatenation of values.
		for (int i = 1; i < codigoEmpresas.length; i++) {
			sql.appendSql(", :CODEMPSEL" + i);
			sql.setNamedParameter("CODEMPSEL" + i, new BigDecimal(codigoEmpresas[i]));
		}
		// This closes both the IN list and the DISTINCT subquery aliased A. It must stay in step
		// with the opening parenthesis above.
		sql.appendSql(
				") ) A" +
						" INNER JOIN TFPDEP D" +
						" ON D.CODDEP = A.CODDEP"
		);
		sql.appendSql("I".equals(tipFol) ? intermitenteJoin : "");
		sql.appendSql("I".equals(tipFol) ? intermitenteWhere : "");
		sql.appendSql(
				" GROUP BY A.CODEMP, D.CODDEP, A.NOMEFANTASIA,  D.DESCRDEP" +
						" ORDER BY D.DESCRDEP"
		);
		// The month parameters are bound only when the intermittent WHERE clause was appended,
		// since only that clause references them.
		if ("I".equals(tipFol)) {
			sql.setNamedParameter("DATINIMES", datIni);
			sql.setNamedParameter("DATFIMMES", datFim);
		}
		return sql;
	}

	public void getTodosFuncionariosEmpresaDepartamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			// Cria uma nova sessao de acesso ao banco de dados
			hnd = JapeSession.open();

			// Obtem a variavel 'EntityFacade' que sera utilizada para todo o procedimento
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// Obtem o JdbcWrapper a partir do 'EntityFacade'
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject resultJson = null;
			JsonObject requestBody = ctx.getJsonRequestBody();

			// array de json com as empresas selecionadas no grid
			JsonArray empresasSelecionadas = requestBody.getAsJsonArray("empresasSelecionadas");
			JsonArray departamentosSelecionados = requestBody.getAsJsonArray("departamentosSelecionados");

			// With an empty company list the query is never run, and the response carries only a
			// null "departamentos".
			if(empresasSelecionadas.size() > 0){
				// se tiver empresas selecionadas
				String[] codigoEmpresas = new String[empresasSelecionadas.size()];
				String[] codigoDepartamentos = new String[departamentosSelecionados.size()];

				// para cada empresa selecionada
				for (int i = 0; i < empresasSelecionadas.size(); i++) {
					// pega o codigo da empresas do json, pelo nodo ['codemp']
					JsonElement aux = empresasSelecionadas.get(i);
					codigoEmpresas[i] = aux.getAsJsonObject().getAsJsonPrimitive("codemp").getAsString();
				}
				// If companies are sent but no departments, resultJson stays null, and the
				// response is set to null.
				if(departamentosSelecionados.size() > 0){

					// para cada departamento selecionado no  grid
					for (int i = 0; i < departamentosSelecionados.size(); i++) {

						// pega o codigo dos departamentos do  json, pelo nodo ['coddep']
						JsonElement aux = departamentosSelecionados.get(i);
						codigoDepartamentos[i] = aux.getAsJsonObject().getAsJsonPrimitive("coddep").getAsString();
					}
					resultJson =  getTodosFuncionariosAtivosPorEmpresasEDepartamentos(jdbc, codigoEmpresas, codigoDepartamentos, requestBody);
				}

				ctx.setJsonResponse(resultJson);

			} else {
				JsonObject vazio = new JsonObject();
				vazio.add("departamentos", new JsonObject().getAsJsonNull());
				ctx.setJsonResponse(vazio);
			}

		} catch (Exception e) {
			// Errors are reported in the JSON response rather than thrown, and the transaction is
			// marked for rollback when a context exists.
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os funcionários.", e));
			if (context != null)
				context.setRollbackOnly();
		} finally {
			// The JDBC session is closed before the Jape session, the reverse of the order they
			// were opened.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getFuncionariosSugeridosFerias(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;

		try {
			// Cria uma nova sessao de acesso ao banco de dados
			hnd = JapeSession.open();

			// Obtém a variavel 'EntityFacade' que sera utilizada para todo o procedimento
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// Obtém o JdbcWrapper a partir do 'EntityFacade'
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray empresasSelecionadas = requestBody.getAsJsonArray("empresasSelecionadas");
			JsonArray departamentosSelecionados = requestBody.getAsJsonArray("departamentosSelecionados");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");

			if(empresasSelecionadas.size() > 0){
				String[] codigoEmpresas = new String[empresasSelecionadas.size()];
				String[] codigoDepartamentos = new String[departamentosSelecionados.size()];

				for(int i = 0; i < empresasSelecionadas.size(); i++){
					JsonObject aux = empresasSelecionadas.get(i).getAsJsonObject();
                    // The company code is read from either lowercase "codemp" or uppercase
                    // "CODEMP", so both payload shapes are accepted.
                    String field = aux.has("codemp") ? "codemp" : "CODEMP";
					codigoEmpresas[i] = JsonUtils.getString(aux, field);
				}

				if(departamentosSelecionados.size() > 0){
					for (int i = 0; i < departamentosSelecionados.size(); i++) {
						JsonElement aux = departamentosSelecionados.get(i);
						codigoDepartamentos[i] = aux.getAsJsonObject().getAsJsonPrimitive("coddep").getAsString();
					}
					// A null department array is passed when none is selected, instead of an empty
					// one.
					res = getFuncionariosSugeridosAutomatico(jdbc, codigoEmpresas, codigoDepartamentos);
				} else {
					res = getFuncionariosSugeridosAutomatico(jdbc, codigoEmpresas, null);
				}

				while(res.next()){
					Timestamp dataAgendada = res.getTimestamp("DTPREVISTA");
					Timestamp dtiniaqui = res.getTimestamp("DTINIAQUI");
					Timestamp dtFimAqui = res.getTimestamp("DTFINAQUI");
					Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
					Timestamp umAnoAposFimAqui = TimeUtils.dataAddYear(dtFimAqui, 1);
					int diferencaEmDias= 0;
					//Status da sugestão
					//0 sem sugestao 	1 vencida 		3 vence em menos de 40 dias 		4 agendada em ate 3 dias 		5 agendada em ate 7 dias ou periodo aquisitivo encerrado 	6 agendada no mes de referencia
					int status = 0;
					// Rows with no scheduled date are kept only when the concession deadline (end
					// of the acquisition period plus one year) has passed or is less than 40 days
					// away. For example, if the period ended 01/03 and today is 10/02 of the
					// following year, 19 days remain and the row gets status 3.
					if(dataAgendada == null){
						// Sem data agendada
						if(dtAtual.after(umAnoAposFimAqui)){ // Verifica se a data atual está após um ano depois da data final do períodoaquisitivo (dtFimAqui)
							status = 1;
						}else{
							diferencaEmDias = TimeUtils.getDifference(umAnoAposFimAqui, dtAtual, true);
							if(diferencaEmDias >= 40){
								continue;
							} else {
								status = 3;
							}
						}
					} else { // Caso exista uma dataAgendada para o funcionário/período aquisitivo
						// With a scheduled date, an acquisition period that has already closed
						// wins over the scheduled date. Status 1 or 5 is then chosen only by
						// today's date.
						if(dtAtual.after(dtFimAqui)){
							if(dtAtual.after(umAnoAposFimAqui)){  // Vencida
								status = 1;
							} else {
								// Periodo aquisitivo encerrado (dataAtual>dataFimAquisitivo)
								status = 5;
							}
						} else {
							//Verificar tempo ate a data agendada
							diferencaEmDias = TimeUtils.getDifference(dtAtual, dataAgendada, true);
							SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy");
							String previsto = sdf.format(dataAgendada);
							String ref = sdf.format(referencia);
							// The reference month is checked before the 3 and 7 day windows, so a
							// date inside the reference month always shows as 6, even if it is
							// tomorrow. Dates more than 7 days away and outside the reference
							// month are skipped.
							if (previsto.equals(ref)){ // Verifica se o funcionário terá férias no mês selecionado
								status = 6;
							} else if (diferencaEmDias <= 3){
								status = 4;
							} else if (diferencaEmDias <= 7){
								status = 5;
							} else {
								continue;
							}
						}
					}
					// Status 2 is never assigned above, so this test passes exactly for statuses 3
					// to 6. Status 1 (vencida) is dropped here even though it is computed.
					if(status != 0 && status != 1 && status != 2){
						JsonObject resultJson = new JsonObject();
						if( dataAgendada != null ){
							resultJson.addProperty("dtAgendada", new SimpleDateFormat("dd/MM/yyyy").format(dataAgendada));
							// The suggested payment date is two business days before the scheduled
							// vacation. The holidays of that company and employee are taken into
							// account.
							resultJson.addProperty("dtPagamentoSugerida", new SimpleDateFormat("dd/MM/yyyy").format(FeriadoUtilFolha.subtraiDiasUteis(dataAgendada, 2, res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"), true)));
						}
						if ( dtiniaqui != null ){
							resultJson.addProperty("dtIniAqui", new SimpleDateFormat("dd/MM/yyyy").format(dtiniaqui));
						}
						if( dtFimAqui != null ){
							resultJson.addProperty("dtFimAqui", new SimpleDateFormat("dd/MM/yyyy").format(dtFimAqui));
						}
						resultJson.addProperty("status", status);
						resultJson.addProperty("codfunc",res.getString("CODFUNC"));
						resultJson.addProperty("codEmp", res.getString("CODEMP"));
						resultJson.addProperty("nomeEmpresa", res.getString("NOMEFANTASIA"));
						resultJson.addProperty("nomeDepto", res.getString("DESCRDEP"));
						resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
						resultJson.addProperty("matricula", res.getString("MATRICULA"));
						resultJson.addProperty("cargo", res.getString("DESCRCARGO"));
						result.add(resultJson);
					}
				}
				JsonObject departamento = new JsonObject();
				departamento.add("funcSugeridoFerias", result);
				if(departamento != null)
					ctx.setJsonResponse(departamento);
			} else {
				JsonObject vazio = new JsonObject();
				vazio.add("departamentos", null);
				ctx.setJsonResponse(vazio);
			}
		} catch (Exception e) {
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os funcionários.", e));
			if (context != null)
				context.setRollbackOnly();
		} finally {
			// The result set is closed before the JDBC session that produced it.
			if (res != null) {
				res.close();
				res = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
    }

	public void getFuncionariosSugeridosFeriasIndividuais(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject funcSugeridoFeriasInd = new JsonObject();
		try {
			// Cria uma nova sessao de acesso ao banco de dados
			hnd = JapeSession.open();

			// Obtém a variavel 'EntityFacade' que sera utilizada para todo o procedimento
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// Obtem o JdbcWrapper a partir do 'EntityFacade'
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray result = new JsonArray();

			String dataRef = JsonUtils.getString(ctx.getJsonRequestBody(), "dataRef");

			sql = new NativeSql(jdbc);

			NativeSql sqlParam = null;
			ResultSet rs = null;
			String stVals[] = null;
			StringBuilder sbParams = new StringBuilder();
			int vals = 0;
			try {
				sqlParam = new NativeSql(jdbc);
				// The FPSEMFERIAS parameter holds a comma-separated list of vinculo codes to
				// exclude from vacation suggestions. Each piece must parse as a number, and spaces
				// or empty pieces throw.
				sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPSEMFERIAS'");
				rs = sqlParam.executeQuery();
				// An empty TEXTO leaves stVals null, and then the query keeps its FERIASVINCULO
				// placeholder comment unchanged.
				if (rs.next() && (! rs.getString("TEXTO").equals(""))) {
					stVals = rs.getString("TEXTO").split(",");
				}
			} catch (Exception e) {
				throw e;
			} finally {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (sqlParam != null) {
					NativeSql.releaseResources(sqlParam);
					sqlParam = null;
				}
			}
			sql.appendSql( NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queSugestoesFeriasIndividuais.sql") );

			if( stVals != null && stVals.length > 0 ) {
				sbParams.append(" AND FUN.VINCULO NOT IN (");
				for( vals = 0; vals < stVals.length; vals++ ) {
					if(vals > 0) sbParams.append(", ");
					sbParams.append( ":PARAMVINC" + vals );
					sql.setNamedParameter("PARAMVINC" + vals, new BigDecimal(stVals[vals]));
				}
				sbParams.append(") ");
				// The NOT IN filter replaces the FERIASVINCULO comment marker in the SQL resource.
				// If the marker is absent, the exclusion has no effect.
				sql.replaceSQLComment("FERIASVINCULO", sbParams.toString() );
			}
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

			// dataRef is expected as dd/MM/yyyy. REFERENCIAMAISUM is that date shifted by
			// TimeUtils.dataAdd with arguments 1 and 2, the same shift used for the rescission
			// query.
			Timestamp dataRefMaisUm = TimeUtils.dataAdd( new Timestamp(sdf.parse(dataRef).getTime()), 1, 2 );
			// REFERENCIA is bound as the raw string here, while the rescission query binds a
			// Timestamp.
			sql.setNamedParameter("REFERENCIA", dataRef);
			sql.setNamedParameter("REFERENCIAMAISUM",dataRefMaisUm);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			// Scheduled dates are updated before the query runs, so DTPREVISTA in the result
			// already reflects this update.
			atualizaDtPrevista(TimeUtils.buildTimestamp(dataRef), dataRefMaisUm, jdbc);

			res = sql.executeQuery();

			while (res.next()) {
				Timestamp dataAgendada = res.getTimestamp("DTPREVISTA");
				Timestamp dtiniaqui = res.getTimestamp("DTINIAQUI");
				Timestamp dtFimAqui = res.getTimestamp("DTFINAQUI");
				JsonObject resultJson = new JsonObject();

				if( dataAgendada != null ){
					resultJson.addProperty("dtAgendada", new SimpleDateFormat("dd/MM/yyyy").format(dataAgendada));
					resultJson.addProperty("dtPagamentoSugerida", new SimpleDateFormat("dd/MM/yyyy").format(FeriadoUtilFolha.subtraiDiasUteis(dataAgendada, 2, res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"), true)));
				}

				if ( dtiniaqui != null ){
					resultJson.addProperty("dtIniAqui", new SimpleDateFormat("dd/MM/yyyy").format(dtiniaqui));
				}

				if( dtFimAqui != null ){
					resultJson.addProperty("dtFimAqui", new SimpleDateFormat("dd/MM/yyyy").format(dtFimAqui));
				}


				resultJson.addProperty("codFunc", res.getString("CODFUNC"));
				resultJson.addProperty("codEmp", res.getString("CODEMP"));
				resultJson.addProperty("nomeEmpresa", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				resultJson.addProperty("codDep", res.getString("CODDEP"));
				resultJson.addProperty("nomeDepto", AnalyticUtils.upperCaseFirsts(res.getString("DESCRDEP")));
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				resultJson.addProperty("sexo", res.getString("SEXO"));
				resultJson.addProperty("matricula", res.getString("MATRICULA"));
				resultJson.addProperty("cargo", res.getString("DESCRCARGO"));
				resultJson.addProperty("sequenciaIndFerias", res.getBigDecimal("SEQUENCIA"));
				result.add(resultJson);
			}
			// On success the result array is wrapped under "funcSugeridoFeriasInd". The response
			// is set in finally, so a failure still returns the exception object.
			funcSugeridoFeriasInd = FolhaReturnObject.createSuccessReturnObject("funcSugeridoFeriasInd", result);
		} catch (Exception e) {
			funcSugeridoFeriasInd = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os funcionários sugeridos.", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			// The response is written before the result set and statement are released. It does
			// not depend on them.
			ctx.setJsonResponse(funcSugeridoFeriasInd);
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

	public void getFuncionariosSugeridosRescisaoIndividual(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject funcSugeridoRescisaoInd = new JsonObject();
		try {
			// Cria uma nova sessao de acesso ao banco de dados
			hnd = JapeSession.open();

			// Obtém a variavel 'EntityFacade' que sera utilizada para todo o procedimento
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// Obtem o JdbcWrapper a partir do 'EntityFacade'
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray result = new JsonArray();

			// Here dataRef arrives as a timestamp field, unlike the vacation endpoint, which reads
			// a dd/MM/yyyy string.
			Timestamp dataRef = JsonUtils.getTimestamp(ctx.getJsonRequestBody(), "dataRef");

			sql = new NativeSql(jdbc);

			sql.appendSql( NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queSugestoesRescisaoIndividual.sql") );

			Timestamp dataRefMaisUm = TimeUtils.dataAdd( dataRef, 1, 2 );
			sql.setNamedParameter("REFERENCIA",dataRef);
			sql.setNamedParameter("REFERENCIAMAISUM",dataRefMaisUm);
			sql.setNamedParameter("CODUSU",AuthenticationInfo.getCurrent().getUserID());

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("codFunc", res.getString("CODFUNC"));
				resultJson.addProperty("codEmp", res.getString("CODEMP"));
				resultJson.addProperty("nomeEmpresa", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				resultJson.addProperty("codDep", res.getString("CODDEP"));
				resultJson.addProperty("nomeDepto", AnalyticUtils.upperCaseFirsts(res.getString("DESCRDEP")));
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				resultJson.addProperty("matricula", res.getString("MATRICULA"));
				resultJson.addProperty("cargo", res.getString("DESCRCARGO"));
				resultJson.addProperty("codTpr", res.getString("CODTPR"));
				resultJson.addProperty("codAfastCaged", res.getString("CODAFASTCAGED"));
				result.add(resultJson);
			}
			funcSugeridoRescisaoInd = FolhaReturnObject.createSuccessReturnObject("funcSugeridoRescisaoInd", result);
		} catch (Exception e) {
			funcSugeridoRescisaoInd = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os funcionários sugeridos rescisão individual.", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(funcSugeridoRescisaoInd);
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
