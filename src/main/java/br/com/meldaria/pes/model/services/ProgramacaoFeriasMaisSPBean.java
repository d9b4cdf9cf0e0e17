/*
 * Serves two vacation-planning calls over JSON. getFuncionarios builds a filtered SQL over
 * employees inner-joined to their TFPFER rows with ATUALFERGOZ = 'N' and no DTSAIDA, limited to
 * those the logged-in user may see. It runs the SQL through a FolhaSqlProvider and returns one
 * JSON object per row, with formatted dates, an alert flag and a concession deadline.
 * padronizarTFPFER inserts a first TFPFER record for each employee of a company who has none and
 * passes the situation and VINCULO filters. Both methods open a JapeSession, turn failures into an
 * exception return object, mark the transaction rollback-only on error and write the reply to the
 * ServiceContext in finally.
 */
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
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.ejb.SessionBean;

public class ProgramacaoFeriasMaisSPBean extends BaseSPBean implements SessionBean{

	private static final long serialVersionUID = 334999727840086433L;
	
	/**
	 * Reads codEmp, codFunc, codDep, dataInicial, dataFinal, situacao, lideradosImediatos and a
	 * jsonInfo object from the request body; an absent or empty string filter adds no condition.
	 * The reply holds returnFiltro with the rows, totalSize from the provider and, when present,
	 * pksResult.
	 */
	public void getFuncionarios(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject funcionario = new JsonObject();
		// dataInicial and dataFinal must match this pattern; text that does not parse throws
		// ParseException, which ends in the exception reply below.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			String codEmp 		= JsonUtils.getString(requestBody, "codEmp");
			String codFunc 		= JsonUtils.getString(requestBody, "codFunc");
			String codDep 		= JsonUtils.getString(requestBody, "codDep");
			String auxDataIni 	= JsonUtils.getString(requestBody, "dataInicial");
			String auxDataFim 	= JsonUtils.getString(requestBody, "dataFinal");
			String situacao 	= JsonUtils.getString(requestBody, "situacao");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			boolean lideradosImediatos = JsonUtils.getBoolean(requestBody, "lideradosImediatos");

			boolean hasParams = false;
			
			// The provider receives the request's jsonInfo now, and later the finished SQL text
			// and every named parameter; it builds the NativeSql and afterwards supplies totalSize
			// and pksResult.
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.build();

			StringBuilder stringBuilder = new StringBuilder();

			stringBuilder.append("SELECT\n");
			stringBuilder.append("FUN.CODEMP AS CODEMP\n");
			stringBuilder.append(",(SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = FUN.CODEMP) AS NOMEFANTASIA\n");
			stringBuilder.append(",FUN.CODFUNC\n");
			stringBuilder.append(",FUN.NOMEFUNC AS NOMEFUNC\n");
			stringBuilder.append(",FUN.SEXO\n");
			stringBuilder.append(",FUN.CODDEP\n");
			stringBuilder.append(",FUN.CODSIND\n");
			stringBuilder.append(",FUN.SITUACAO\n");
			stringBuilder.append(",(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO\n");
			stringBuilder.append(",(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO\n");
			stringBuilder.append(",(SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND) AS SINDICATO\n");
			stringBuilder.append(",FER.NUMDIASFER\n");
			stringBuilder.append(",FER.FALTPER\n");
			stringBuilder.append(",FER.DTPREVISTA\n");
			stringBuilder.append(",FER.DTINIAQUI\n");
			stringBuilder.append(",FER.DTFINAQUI\n");
			stringBuilder.append(",'N' AS AFETASEQ\n");
			stringBuilder.append("FROM\n");
			stringBuilder.append("TFPFUN FUN INNER JOIN TFPFER FER\n");
			stringBuilder.append("ON ATUALFERGOZ = 'N' AND FUN.CODEMP = FER.CODEMP AND FUN.CODFUNC = FER.CODFUNC AND FER.DTSAIDA IS NULL\n");
			// WHERE is always followed by at least the access block appended at the end, so it is
			// never left empty.
			stringBuilder.append("WHERE\n");

			// FPSEMFERIAS holds VINCULO values in SQL list form that are pasted into the text as
			// is; an empty value becomes null and skips this filter.
			String semFerias = StringUtils.getEmptyAsNull(FolhaUtils.getParameterByKey("FPSEMFERIAS", true));

			if(semFerias != null) {
				stringBuilder.append("VINCULO NOT IN (" + semFerias + ")\n");
				hasParams = true;
			}

			if(codDep != null && !codDep.isEmpty()) {
				// hasParams records whether a condition already follows WHERE: the first condition
				// goes in bare, and every later one is prefixed with AND.
				stringBuilder.append(hasParams ? " AND " : "");
				stringBuilder.append("FUN.CODDEP = :CODDEP\n");
				sqlProvider.setNamedParameter("CODDEP", codDep);

				hasParams = true;
			}

			if(codFunc != null && !codFunc.isEmpty()) {
				stringBuilder.append(hasParams ? " AND " : "");
				stringBuilder.append("FUN.CODFUNC =:CODFUNC\n");
				sqlProvider.setNamedParameter("CODFUNC", codFunc);

				hasParams = true;
			}

			if (auxDataIni != null && !auxDataIni.isEmpty()) {
				Date data = format.parse(JsonUtils.getString(requestBody, "dataInicial"));
				Timestamp dataInicial = new Timestamp(data.getTime());
				stringBuilder.append(hasParams ? " AND " : "");
				// A row with no DTPREVISTA passes both date bounds, so records with no planned
				// date are kept by the date filters.
				stringBuilder.append("(FER.DTPREVISTA >= :DTINICIO OR FER.DTPREVISTA IS NULL)\n");
				sqlProvider.setNamedParameter("DTINICIO", dataInicial);

				hasParams = true;
			}
			if (auxDataFim != null && !auxDataFim.isEmpty()) {
				Date data = format.parse(JsonUtils.getString(requestBody, "dataFinal"));
				Timestamp dataFinal = new Timestamp(data.getTime());
				stringBuilder.append(hasParams ? " AND " : "");
				stringBuilder.append("(FER.DTPREVISTA <= :DTFIM OR FER.DTPREVISTA IS NULL)\n");
				sqlProvider.setNamedParameter("DTFIM", dataFinal);

				hasParams = true;
			}
			
			if (codEmp != null && !codEmp.isEmpty()) {
				stringBuilder.append(hasParams ? " AND " : "");
				stringBuilder.append("FUN.CODEMP = :CODEMP\n");
				sqlProvider.setNamedParameter("CODEMP", codEmp);

				hasParams = true;
			}			
			
			if (lideradosImediatos) {
				stringBuilder.append(hasParams ? " AND " : "");
				// Keeps only employees whose highest CODUSU appears as CODUSUREL in a TCSRUS row
				// with VINCULO 'S' whose CODUSU is the logged-in user.
				stringBuilder.append("(SELECT ORIGEM FROM TCSRUS WHERE CODUSUREL IN (SELECT MAX(CODUSU) FROM TSIUSU WHERE CODFUNC = FUN.CODFUNC AND CODEMP = FUN.CODEMP) AND VINCULO = 'S' AND CODUSU = :CODUSULIDER) IS NOT NULL\n");
				hasParams = true;
			}			

		    // Like the filters above, these two prefix AND only when an earlier filter was
		    // added.
		    if ((situacao != null) && (!situacao.isEmpty()) && (!situacao.equals("ALL"))&& (!situacao.equals("OTHERS"))) {
		    	// Reached for any non-empty situacao other than ALL and OTHERS, which is then
		    	// matched exactly; ALL adds no situation condition.
		    	stringBuilder.append(hasParams ? " AND " : "");
		    	stringBuilder.append("FUN.SITUACAO = :SITUACAO\n");
		    	hasParams = true;

		    sqlProvider.setNamedParameter("SITUACAO", situacao);
		}

		    // OTHERS keeps employees whose situation code is outside 0, 1 and 8, with the codes
		    // written inline rather than bound.
		    if ((situacao != null) && (!situacao.isEmpty()) && (situacao.equals("OTHERS"))){
		    	stringBuilder.append(hasParams ? " AND " : "");
		    	stringBuilder.append("FUN.SITUACAO NOT IN (0, 1, 8)\n");
		    	hasParams = true;
		    } 	
		    			
			// The access block is always appended: a row is kept only if the employee's highest
			// CODUSU is related to the current user in TCSRUS, or the current user's own employee
			// row or TFPVPJ row has PERTENCEDP = 'S', or the user is listed in FPUSUCONSULTOR.
			// With no filters at all, hasParams is false and WHERE is followed directly by this
			// block.
			stringBuilder.append(hasParams ? " AND " : "");
			stringBuilder.append("((SELECT MAX(CODUSU) FROM TSIUSU WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC) IN (SELECT CODUSUREL FROM TCSRUS WHERE CODUSU = :CODUSU)\n");
			stringBuilder.append("OR (SELECT PERTENCEDP FROM TFPFUN WHERE CODFUNC = (SELECT CODFUNC FROM TSIUSU WHERE CODUSU = :CODUSU) AND CODEMP = (SELECT CODEMP FROM TSIUSU WHERE CODUSU = :CODUSU)) = 'S'\n");
			stringBuilder.append("OR (SELECT PERTENCEDP FROM TFPVPJ WHERE CODUSU = :CODUSU) = 'S'\n");

			String consultores = StringUtils.getEmptyAsNull(FolhaUtils.getParameterByKey("FPUSUCONSULTOR", true));

			if(consultores != null) {
				// FPUSUCONSULTOR is pasted as a list of user codes, and this OR goes inside the
				// block's parentheses before they are closed below.
				stringBuilder.append("OR :CODUSU IN (" + consultores + ")\n");
			} 
			
			stringBuilder.append(")");
			
			// CODUSU and CODUSULIDER both bind to the logged-in user; CODUSULIDER is set even when
			// the leader condition was not appended.
			sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sqlProvider.setNamedParameter("CODUSULIDER", AuthenticationInfo.getCurrent().getUserID());
			
			sqlProvider.setSqlStatement(stringBuilder.toString());
			
		    sql = sqlProvider.getNativeSql(jdbc);
			
			res = sql.executeQuery();
			
			// FPAVIFERDIAS lists alert thresholds in days, separated by commas; entries that fail
			// Integer.parseInt, including ones with spaces, are dropped, so "60,30,abc" gives [30,
			// 60] after sorting.
			String diasPraVencer = StringUtils.getEmptyAsNull(FolhaUtils.getParameterByKey("FPAVIFERDIAS", true));
			
			List<Integer> listDias = new ArrayList<Integer>();

			if(diasPraVencer != null) {

				for(String day: diasPraVencer.split(",")) {
					
					try {
						listDias.add(Integer.parseInt(day));
					} catch (Exception e) {
						// valores não numéricos são ignorados
					}
										
				}
				
				Collections.sort(listDias, new Comparator<Integer>() {
					@Override
					public int compare(Integer o1, Integer o2) {
						return o1.compareTo(o2);
					}
				});
				
			}
			
			// Dates in the reply use dd/MM/yyyy, and a NULL DTPREVISTA, DTINIAQUI or DTFINAQUI
			// becomes JSON null.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			
			// hoje is read once, so every row is measured against the same instant.
			Timestamp hoje = TimeUtils.getNow();
			
			while(res.next()){

				JsonObject resultJson = new JsonObject();
				
				resultJson.addProperty("CODEMP"		, res.getBigDecimal("CODEMP"));
				resultJson.addProperty("SEXO"		, res.getString("SEXO"));
				resultJson.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				resultJson.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				resultJson.addProperty("NOMEFUNC"	, AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				resultJson.addProperty("CARGO", res.getString("CARGO"));
				resultJson.addProperty("DEPARTAMENTO", res.getString("DEPARTAMENTO"));
				resultJson.addProperty("CODDEP", res.getString("CODDEP"));
				resultJson.addProperty("SINDICATO", AnalyticUtils.upperCaseFirsts(res.getString("SINDICATO")));
				resultJson.addProperty("CODSIND", res.getString("CODSIND"));
				resultJson.addProperty("AFETASEQ", res.getString("AFETASEQ"));
				resultJson.addProperty("NUMDIASFER", res.getString("NUMDIASFER"));
				resultJson.addProperty("FALTPER", res.getString("FALTPER"));
				
				Timestamp dtPrev = res.getTimestamp("DTPREVISTA");
				
				if(dtPrev != null) {
					resultJson.addProperty("DTPREVISTA", sdf.format(dtPrev));
				} else {
					resultJson.add("DTPREVISTA", null);
				}
				
				Timestamp dtIniAqui = res.getTimestamp("DTINIAQUI");
				
				if(dtIniAqui != null) {
					resultJson.addProperty("DTINIAQUI", sdf.format(dtIniAqui));
				} else {
					resultJson.add("DTINIAQUI", null);
				}
				
				Timestamp dtFimAqui = res.getTimestamp("DTFINAQUI");
				
				if(dtFimAqui != null) {
					resultJson.addProperty("DTFINAQUI", sdf.format(dtFimAqui));
				} else {
					resultJson.add("DTFINAQUI", null);
				}
				
				resultJson.addProperty("SITUACAO"	, res.getString("SITUACAO"));
				
				// diasDiff is whatever TimeUtils.getDifference returns for now and DTFINAQUI, and
				// it is sent as diasVencimento; jaVenceu is true once now is past DTFINAQUI.
				int diasDiff = TimeUtils.getDifference(hoje, dtFimAqui);

				boolean jaVenceu = hoje.after(dtFimAqui);
				
				boolean emAlerta = false;

				resultJson.addProperty("jaVenceu", jaVenceu);

				// An expired period never sets emAlerta. Otherwise the loop stops at the first
				// threshold at or above diasDiff, so the flag means diasDiff is at most the
				// largest threshold: with [30, 60], 45 fails 30, passes 60 and raises the alert,
				// while 90 raises nothing. With no thresholds emAlerta stays false.
				if(listDias.size() > 0 && !jaVenceu) {

					for(int dia: listDias) {
						if(diasDiff <= dia) {

							emAlerta = true;
							
							break;
						}
					}
					
				}
				
				// A NULL NUMDIASFER reads as 0 through getInt, which puts the deadline exactly one
				// year after DTFINAQUI.
				int qtdDiasFerias = res.getInt("NUMDIASFER");
				
				// limite de concessão: fim do período aquisitivo + 1 ano - dias de férias
				Calendar cal = Calendar.getInstance();
				// With NUMDIASFER 30, the result is one year after DTFINAQUI and then 30 days
				// earlier, computed in the JVM's default calendar and time zone.
				cal.setTimeInMillis(dtFimAqui.getTime());
				cal.add(Calendar.YEAR, 1);
				cal.add(Calendar.DATE, qtdDiasFerias * -1);
				
				Timestamp dtLimiteConcessao = new Timestamp(cal.getTimeInMillis());
				String dataLimiteConcessao = sdf.format(dtLimiteConcessao);
				
				resultJson.addProperty("dataLimiteConcessao", dataLimiteConcessao);
				resultJson.addProperty("emAlerta", emAlerta);
				resultJson.addProperty("diasVencimento", diasDiff);
				
				result.add(resultJson);
			
			
			}
			
			// The reply is built only after every row has been read; totalSize comes from the
			// provider, not from the size of returnFiltro.
			funcionario = FolhaReturnObject.createSuccessReturnObject();
			funcionario.add("returnFiltro", result);
			
			if(sqlProvider != null) {
				funcionario.addProperty("totalSize", sqlProvider.getSqlRowCount());

				JsonObject pksResult = sqlProvider.getResultFromPks();
				
				if(pksResult != null) {
					funcionario.add("pksResult", pksResult);
				}
			}
			
			ctx.setJsonResponse(funcionario);
			
		} catch (Exception e) {
			// On any failure, including bad date text, the reply becomes an exception object with
			// this message, and the transaction is marked rollback-only when context is set.
			funcionario = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de funcionários.", e); 
			if(context != null) context.setRollbackOnly();
		} finally {
			// funcionario is written again here, so the caller receives either the success object
			// or the exception object; the result set, statement, connection and session are then
			// closed together.
			ctx.setJsonResponse(funcionario);
			DBUtils.closeConnections(res, sql, jdbc, hnd);
		}
	}

	/**
	 * Reads codEmp and, for each employee of that company with no TFPFER row, SITUACAO not 0 or 8
	 * and VINCULO outside FPSEMFERIAS, inserts one record with SEQUENCIA 1, 30 vacation days and
	 * ATUALFERGOZ 'N'.
	 */
	public void padronizarTFPFER(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql	 = null;
		ResultSet rs 	 = null;
		NativeSql sqlPar = null;
		ResultSet rsPar	 = null;
		JsonObject result = new JsonObject();

		// Starts empty so the VINCULO filter is skipped when TSIPAR has no FPSEMFERIAS row; if
		// several rows match, the last one read wins.
		String vinculos = "";
		
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			
			Timestamp now = TimeUtils.getNow();

			sqlPar = new NativeSql(jdbc);
			sqlPar.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPSEMFERIAS'");
			rsPar = sqlPar.executeQuery();
			
			while(rsPar.next()){
				vinculos = rsPar.getString("TEXTO");
			}
			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT FUN.CODFUNC, FUN.DTADM");
			sql.appendSql(" FROM TFPFUN FUN");
			sql.appendSql(" WHERE FUN.CODEMP = :CODEMP");
			// Employees who already have any TFPFER row in this company are excluded, so a second
			// run inserts nothing for those employees.
			sql.appendSql(" AND FUN.CODFUNC NOT IN (SELECT CODFUNC FROM TFPFER WHERE CODEMP = :CODEMP)");
			sql.appendSql(" AND FUN.SITUACAO NOT IN (0, 8)");
			
			if(!"".equals(vinculos)) {
				sql.appendSql(" AND FUN.VINCULO NOT IN (" + vinculos + ")");
			}
			
			sql.setNamedParameter("CODEMP", codEmp);

			rs = sql.executeQuery();
			
			// The SELECT's ResultSet is read in the loop below while this same NativeSql is reset
			// and reused, with statement reuse on, for the INSERT executed once per employee.
			sql.resetSqlBuf();
			sql.setReuseStatements(true);
			
			sql.appendSql("INSERT INTO TFPFER");
			sql.appendSql("(CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, FALTPER, ABONOPEC, NUMDIASFER, ADIANTA13SAL, ATUALFERGOZ, ABONOINICIO, DTALTER");
			sql.appendSql(", QTDPARCELAS, NUMDIASLICREM, NUMDIASFERCOL, DIGITADO)");
			sql.appendSql(" VALUES");
			// SEQUENCIA, FALTPER, ABONOPEC, NUMDIASFER and the flag columns are constants; only
			// company, employee, the two period dates and DTALTER are bound.
			sql.appendSql("(:CODEMP, :CODFUNC, :DTINIAQUI, 1, :DTFINAQUI, 0, 0, 30, 'N', 'N', 'N', :NOW");
			sql.appendSql(", 0, 0, 0, 'N')");

			while(rs.next()){

				BigDecimal codFunc 	= rs.getBigDecimal("CODFUNC");
				Timestamp dtAdm	= rs.getTimestamp("DTADM");
				
				GregorianCalendar auxDtAdm = new GregorianCalendar();
				auxDtAdm.setTimeInMillis(dtAdm.getTime());
				auxDtAdm = FolhaDateUtils.resetFullTime(auxDtAdm);

				dtAdm = new Timestamp(auxDtAdm.getTimeInMillis());
				
				// período aquisitivo: 12 meses a partir da admissão, menos um dia
				Timestamp dtIniAqui = dtAdm;
				Timestamp dtFinalAqui = TimeUtils.dataAdd(dtIniAqui, 12, 2);

				// For an admission on the 10th, the period ends on the 9th of the same month one
				// year later.
				dtFinalAqui = TimeUtils.dataAdd(dtFinalAqui, -1, 5);
				
				// Parameters are cleared for each row so no value from the previous employee
				// carries into this insert.
				sql.cleanParameters();
				sql.setNamedParameter("CODFUNC", 	codFunc);
				sql.setNamedParameter("CODEMP", 	codEmp);
				sql.setNamedParameter("DTINIAQUI", 	dtIniAqui);
				sql.setNamedParameter("DTFINAQUI", 	dtFinalAqui);
				sql.setNamedParameter("NOW", 		now);

				sql.executeUpdate();

			}
			
			result = FolhaReturnObject.createSuccessReturnObject(); 

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha na padronização da tabela de férias.", e); 
			if(context != null) context.setRollbackOnly();
		} finally {
			// The reply is written whether the loop finished or failed; the session is closed
			// before the statement and result set are released.
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(rs != null) {
				try { rs.close(); } catch(Exception e) { e.printStackTrace(); }
				rs = null;
			}
		}

	}

}
