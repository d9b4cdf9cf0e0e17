/*
 * Builds JSON for an attendance screen from employee and time-punch tables. It produces a filtered
 * employee list with today's first punch, punch count, a vacation flag and an optional image, the
 * months in which one employee has punches, and one employee's punches for today. Each public
 * method builds SQL in a StringBuffer, binds named parameters, walks the ResultSet into Gson
 * objects, and releases the statement and result set in a finally block. The employee list can be
 * narrowed to a leader's subordinates from the ReportaParaHierarquia tree. The month list first
 * runs two ExtratoPontoHelper steps, then picks a query based on the punch closing day.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.pessoa.tree.ReportaParaHierarquia;
import br.com.meldaria.pes.model.pessoa.tree.UsuarioNode;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Holds only static methods and no state, so calls share nothing but the JdbcWrapper passed in.
 */
public class GestaoPresencaHelper {

	/**
	 * Modo HTML
	 * 
	 * Seleciona todos os funcionários
	 * Colaboradores ativos: SITUACAO=1
	 * Colaboradores afastados: SITUACAO NOT IN (0, 1, 8)
	 * Colaboradores inativos: SITUACAO=8
	 * Todos os colaboradores: ALL
	 * 
	 * @param jdbc
	 * @param requestBody
	 * @return
	 * @throws Exception
	 */
	public static JsonObject getFuncsGestaoPresenca
		(
			final JdbcWrapper jdbc, 
			final JsonObject requestBody
		) throws Exception{
		NativeSql sql = null;
		ResultSet res = null;
		
		// jsonInfo only configures the FolhaSqlProvider below, and visu is read later to choose
		// between direct and all subordinates.
		final JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
		final Boolean visu = JsonUtils.getBoolean(requestBody, "visu");
		BigDecimal codEmp = null;
		BigDecimal codDep = null;
		String situacao = null;
		String dispensado = null;
		boolean hasParams = false;
		boolean imagemB64 = false;
		boolean mobile = false;
		
		
		// Each filter is read only when its key is present and not JSON null; a filter left null
		// adds no SQL condition.
		if(requestBody.get("CODEMP") != null && 
				!requestBody.get("CODEMP").isJsonNull()) {
			codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
		}
		if(requestBody.get("CODDEP") != null && 
				!requestBody.get("CODDEP").isJsonNull()) {
			codDep = JsonUtils.getBigDecimal(requestBody, "CODDEP");
		}
		if(requestBody.get("SITUACAO") != null && 
				!requestBody.get("SITUACAO").isJsonNull()) {
			situacao = JsonUtils.getString(requestBody, "SITUACAO");
		}
		if(requestBody.get("DISPENSADO") != null && 
				!requestBody.get("DISPENSADO").isJsonNull()) {
			dispensado = JsonUtils.getString(requestBody, "DISPENSADO");
		}
		// Only the presence of IMAGEMB64 and MOBILE counts; their values are never read, so
		// sending either key with any value turns the option on.
		if(requestBody.has("IMAGEMB64")) {
			imagemB64 = true;
		}
		if(requestBody.has("MOBILE")) {
			mobile = true;
		}
		
		// The provider is built before the SQL text exists; named parameters are set on it while
		// the WHERE clause grows, and the statement is attached afterwards.
		final FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
			.setJsonInfo(jsonInfo)
			.useAsSubSelect()
			.build();
		
		final JsonArray result = new JsonArray();
		
		try {
			final StringBuffer query = new StringBuffer();
			
			query.append("SELECT  FUN.CODEMP, FUN.CODFUNC, FUN.CODDEP, FUN.CODCARGO, FUN.SEXO, FUN.SITUACAO, ");
			query.append("        FUN.NOMEFUNC, EMP.NOMEFANTASIA, DEP.DESCRDEP, CAR.DESCRCARGO, ");
			query.append("        FUN.REGIMEJOR, FUN.DISPENSAPONTO, ");
			// FERIAS is 1 when the count of vacation rows covering today equals 1; a row covers
			// the days from DTSAIDA to DTSAIDA + NUMDIASFER - 1, so a start on day 10 with
			// NUMDIASFER 5 covers days 10 through 14.
			query.append("(CASE WHEN (SELECT COUNT(1) FROM TFPFER WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC AND DTSAIDA IS NOT NULL AND DTSAIDA <= :DTHJ AND (DTSAIDA + NUMDIASFER - 1) >= :DTHJ) = 1 THEN 1 ELSE 0 END) AS FERIAS, ");

			// The IMAGEM column is selected only under this flag, and the row loop reads it only
			// under the same flag; the two checks must stay in step or getBlob fails on a missing
			// column.
			if(imagemB64)
				query.append(" FUN.IMAGEM, ");
			// FRST is the punch hour equal to today's minimum HORA for the employee, and TOTBAT is
			// the number of punches recorded today.
			query.append("        ( ");
			query.append("            SELECT HORA FROM TFPAFDT WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC AND DTMOV=:DTHJ ");
			query.append("            AND HORA=(SELECT MIN(HORA) FROM TFPAFDT WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC AND DTMOV=:DTHJ) ");
			query.append("        ) AS FRST, ");
			query.append("        ( SELECT COUNT(1) FROM TFPAFDT WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC AND DTMOV=:DTHJ ) AS TOTBAT ");
			query.append("FROM TFPFUN FUN ");
			query.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP=FUN.CODEMP ");
			query.append("INNER JOIN TFPCAR CAR ON CAR.CODCARGO=FUN.CODCARGO ");
			query.append("INNER JOIN TFPDEP DEP ON DEP.CODDEP=FUN.CODDEP ");
			
			
			// WHERE is always written; hasParams decides whether " AND " precedes each later
			// condition, so the first one added carries no prefix.
			query.append("WHERE ");
			
			if(codEmp != null) {
				query.append(hasParams ? " AND " : "");
				query.append(" FUN.CODEMP = :CODEMP ");
				sqlProvider.setNamedParameter("CODEMP", codEmp);
				hasParams = true;
			}
			
			if(codDep != null) {
				query.append(hasParams ? " AND " : "");
				query.append(" FUN.CODDEP = :CODDEP");
				sqlProvider.setNamedParameter("CODDEP", codDep);
				hasParams = true;
			}
			
			if(dispensado != null && !dispensado.isEmpty() &&
				!dispensado.equals("ALL")) {
				query.append(hasParams ? " AND " : "" );
				query.append(" FUN.DISPENSAPONTO = :DISPENSAPONTO");
				sqlProvider.setNamedParameter("DISPENSAPONTO", dispensado);
				hasParams = true;
			}
			
			if(situacao != null && !situacao.isEmpty() &&
				!situacao.equals("ALL") &&
				!situacao.equals("OTHERS")) {
				query.append(hasParams ? " AND " : "" );
				query.append(" FUN.SITUACAO = :SITUACAO");
				sqlProvider.setNamedParameter("SITUACAO", situacao);
				hasParams = true;
			}
			
			// OTHERS means absent employees and becomes a literal NOT IN list with no bound
			// parameter.
			if(situacao != null && !situacao.isEmpty() &&
				situacao.equals("OTHERS")) {
				query.append(hasParams ? " AND " : "" );
				query.append(" FUN.SITUACAO NOT IN (0, 1, 8) ");
				hasParams = true;
			}
			
			// When no situation is given or it is ALL, the situation is not filtered; only rows
			// with VINCULO 99 are excluded.
			if(situacao == null || "ALL".equals(situacao)) {
				query.append(hasParams ? " AND " : "" );
				query.append(" FUN.VINCULO <> 99 ");
			}
			
			
			// On the web the user is the authenticated one; a mobile request resolves the user
			// from CODFUNC and the company code through RequestHelper.
			BigDecimal codUsu = null;
			if(!mobile) { 
				codUsu = AuthenticationInfo.getCurrent().getUserID();
			}else {
				final RequestHelper helper = new RequestHelper(jdbc);
				final BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
				codUsu = helper.getCodUsu(codFunc, codEmp);
			}
			
			
			// The subordinate filter applies only to leaders, and to a leader who is also DP only
			// when visu is true; anyone else keeps the full filtered list.
			if(ProcessoManager.isLeader(jdbc, codUsu)) {
				//Ou ele é um lider e não tem visu 
				//Ou ele é Lider e Tem visu. Ou seja ele quer ver os liderados diretor enquanto está logado como DP, por exemplo
				//Ou ele é Lider e DP, porém não quer ver os liderados diretos como lider
				if(!ProcessoManager.isDP(jdbc, codUsu) || 
					ProcessoManager.isDP(jdbc, codUsu) && visu) {
					
					String codUsus = new String();
					String[] usus = new String[0];
					ArrayList<UsuarioNode> allLiderados = new ArrayList<>();
					ArrayList<UsuarioNode> lideradosImediatos = new ArrayList<>();
					// Direct subordinates come from the hierarchy singleton; the full subtree is
					// gathered by getAllLiderados into allLiderados, which stays empty if the user
					// has no node in the tree.
					lideradosImediatos = ReportaParaHierarquia.Singleton().getLideradosImediatosPorLider(codUsu.intValue());
					final Map<Integer, UsuarioNode> usuariosArvore = ReportaParaHierarquia.Singleton().getUsuariosArvore();
					final UsuarioNode usuarioNode = usuariosArvore.get(codUsu.intValue());
					if(usuarioNode != null) {
						usuarioNode.getAllLiderados(allLiderados);
					}
					if(visu) {
						//Ou quer ver os liderados diretos (Visu=true) 
						codUsus = getCodUsuAsString(lideradosImediatos);
					}else {
						//Ou quer ver todos os liderados (visu=false)
						codUsus = getCodUsuAsString(allLiderados);
					}
					// The comma-joined codes are split back and each becomes a pair of TSIUSU
					// subqueries matching CODFUNC and CODEMP; codes "5,9" produce (match 5) OR
					// (match 9). The codes are concatenated into the SQL rather than bound.
					usus = codUsus.split(",");
					// This block opens with AND, joining it to the conditions already written
					// after WHERE.
					query.append(" AND ( ");
					for(int i=0; i<usus.length; i++) {
						query.append(" ( ");
						query.append("FUN.CODFUNC = ");
						query.append("(SELECT CODFUNC FROM TSIUSU WHERE CODUSU = ");
						query.append(usus[i]);
						query.append(" ) ");
						query.append(" AND ");
						query.append("FUN.CODEMP = (SELECT CODEMP FROM TSIUSU WHERE CODUSU = ");
						query.append(usus[i]);
						query.append(" ) ");
						query.append(" ) ");
						if(i != usus.length-1) {
							query.append(" OR ");
						}
					}
					query.append(" ) ");
				}
			}
			
			// The statement is handed over only after every condition is appended; DTHJ is bound
			// as today's date in dd/MM/yyyy text for all the subqueries that use it.
			sqlProvider.setSqlStatement(query.toString());
			
			final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			sqlProvider.setNamedParameter("DTHJ", sdf.format( new Date( TimeUtils.getToday() ) ) );
			
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			
			while(res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				json.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
				json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				json.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				json.addProperty("SEXO", res.getString("SEXO"));
				json.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
				json.addProperty("FERIAS", (res.getInt("FERIAS") == 1));
				json.addProperty("SITUACAO", res.getString("SITUACAO"));
				
				// getInt returns 0 when FRST is SQL NULL, so an employee with no punch today gets
				// the formatted value of 0 and a total of 0.
				json.addProperty("primeiraBatida", FolhaTimeUtils.formatarStringParaHoras(res.getInt("FRST")));
				json.addProperty("totalBatidas", res.getInt("TOTBAT"));
				
				final String dispensaPonto = res.getString("DISPENSAPONTO");
				final int regimeJor = res.getInt("REGIMEJOR");
				
				// An employee counts as exempt from punching when DISPENSAPONTO is "S" or
				// REGIMEJOR is 2.
				json.addProperty("dispensadoPonto", ("S".equals(dispensaPonto) || regimeJor == 2));
				
				if(imagemB64)
					json.addProperty("IMAGEM", GetImage(res.getBlob("IMAGEM")));
				result.add(json);
			}
			
			return FolhaReturnObject.createSuccessReturnObject("data", result, sqlProvider);
		}catch(Exception e) {
			throw e;
		}finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(res != null) {
				res.close();
				res = null;
			}
		}
	}
	
	/**
	 * Retorna os meses com algum ponto (abertura ou fechamento), até a quantidade indicada
	 * 
	 * @param codEmp
	 * @param codFunc
	 * @param qtdMeses
	 * @param jdbc
	 * @return
	 * @throws Exception
	 */
	public static JsonArray getMesesComPontosPorFuncionario(
			final BigDecimal codEmp, 
			final BigDecimal codFunc,
			final BigDecimal qtdMeses,
			final JdbcWrapper jdbc
		) throws Exception{
			
		// criaTFPRPO and criaPONFECHAMENTO run before the closing day is read and before either
		// query below reads TFPRPO.
		final ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
		helper.criaTFPRPO(codEmp, codFunc);
		helper.criaPONFECHAMENTO(codEmp, codFunc);
		
		final int diaApurado = helper.getDiaApuraPonto(codEmp, codFunc);
		
		// A null month count defaults to 6.
		final int qtd = qtdMeses != null ? qtdMeses.intValue() : 6;
		
		//O dia de apuração do ponto default é 1
		if(diaApurado == 1) {//série histórica está organizada por mês/ano no sistema
			// Closing day 1 lets months be grouped directly; any other day needs periods that run
			// from that day in one month to that day in the next.
			return getListRefs(jdbc, codEmp, codFunc, qtd);
		}else {//A série histórica de data de fechamento não está organizada por mês/ano no sistema
			return getListaRefsDiaApuraPonto(jdbc, codEmp, codFunc, diaApurado, qtd);
		}
	}
	
	/**
	 * Procedure que retorna a lista de referências que possuem algum movimento de ponto
	 * 
	 * @param jdbc
	 * @param codEmp
	 * @param codFunc
	 * @return
	 * @throws Exception
	 */
	private static JsonArray getListRefs(
			final JdbcWrapper jdbc, 
			final BigDecimal codEmp, 
			final BigDecimal codFunc,
			final int qtdMeses
		) throws Exception {
		// Returns distinct month/year pairs from TFPRPO, newest first, each as a first-of-month
		// date and an "MM/yyyy" label.
		final JsonArray meses = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;
		try {
			final StringBuffer query = new StringBuffer();
			query.append("SELECT getmonth(DTMOV) AS MES, getyear(DTMOV) AS ANO ");
			query.append("FROM TFPRPO WHERE ");
			query.append("CODEMP=:CODEMP AND CODFUNC=:CODFUNC ");
			query.append("GROUP BY getmonth(DTMOV), getyear(DTMOV) ");
			query.append("ORDER BY getyear(DTMOV) DESC, getmonth(DTMOV) DESC");

			// The buffer and the connection's dialect are passed before the text is copied into
			// NativeSql, so any rewriting of getmonth/getyear has to happen in place.
			MacroTranslator.translate(
				jdbc.getDialect(), 
				query
			);
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query.toString());
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);
			
			res = sql.executeQuery();
			// The size check stops the loop at qtdMeses entries; 0 returns an empty array and a
			// negative value never matches, so every month is returned.
			while(res.next() && (meses.size() != qtdMeses) ) {
				final int mes = res.getInt("MES");
				final int ano = res.getInt("ANO");
				
				// Months below 10 get a leading zero, so month 3 yields data "01/03/<ano>" and
				// value "03/<ano>".
				final String _mes = mes < 10 ? "0"+mes : String.valueOf(mes);
				
				final JsonObject item = new JsonObject();
				item.addProperty("data", "01/"+_mes+"/"+ano);
				item.addProperty("value", _mes+"/"+ano);
				meses.add(item);
			}
			return meses;
		}catch(Exception e) {
			throw e;
		}finally {
			try {
				if(res != null) {
					res.close();
					res = null;
				}
			}catch(Exception r) {
				res = null;
				r.printStackTrace();
			}
			
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Walks back qtd closing periods from today, newest first, and keeps each period that has at
	 * least one TFPRPO row with DTMOV from its start (inclusive) to its end (exclusive); data is
	 * the end date and value is the "MM/yyyy" of the closing month.
	 */
	private static JsonArray getListaRefsDiaApuraPonto(
			final JdbcWrapper jdbc, 
			final BigDecimal codEmp, 
			final BigDecimal codFunc,
			final int diaApuraPonto,
			final int qtd
		) throws Exception{
		
		final JsonArray extratos = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			final StringBuffer query = new StringBuffer();
			query.append("SELECT DTMOV FROM TFPRPO WHERE ");
			query.append("CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV>=:INICIO AND DTMOV<:FIM");
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query.toString());
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			// One statement is prepared and reused, and INICIO and FIM are rebound on each pass of
			// the loops below.
			sql.setReuseStatements(true);
			
			// The calendar starts at now and is moved back one month per iteration, which is what
			// walks the periods backwards.
			final Calendar calendar = Calendar.getInstance();
			
			final int day = calendar.get(Calendar.DATE);
			// Once today reaches the closing day, the open period ends next month. Calendar.MONTH
			// is zero-based, so +2 gives next month's 1-based number, and December wraps to
			// January of the next year. With day 20, closing day 15 and month index 4, the period
			// runs from 15/05 to 15/06 with ref "06/<year>".
			if(day >= diaApuraPonto) {//Pega a exata data.
				
				for(int i=0; i<qtd; i++) {
					//Obtendo o mes atual
					int month = 0;
					int year = 0;
					if(calendar.get(Calendar.MONTH) == 11) {
						month = 1;
						year = calendar.get(Calendar.YEAR) + 1;
					}else {
						month = calendar.get(Calendar.MONTH) + 2;
						year = calendar.get(Calendar.YEAR);
					}
					
					//Obtendo o mes passado
					int lastMonth = 0;
					int lastYear = 0;
					// After stepping back, the same +2 rule yields the current month, which is
					// where the period starts.
					calendar.add(Calendar.MONTH, -1);
					if(calendar.get(Calendar.MONTH) == 11) {
						lastMonth = 1;
						lastYear = calendar.get(Calendar.YEAR) + 1;
					}else {
						lastMonth = calendar.get(Calendar.MONTH) + 2;
						lastYear = calendar.get(Calendar.YEAR);
					}
					
					final String ref = (month < 10 ? "0"+month : month) +"/"+ year;
					
					// The closing day is not zero-padded; the text is parsed by
					// TimeUtils.toTimestamp and then reset by FolhaDateUtils.resetFullTime.
					final String fim = diaApuraPonto  + "/" +
							ref;
					
					final String inicio = diaApuraPonto + "/" +
							(lastMonth < 10 ? "0"+lastMonth : lastMonth) +"/"+ lastYear;
					
					sql.setNamedParameter("INICIO", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(inicio)));
					sql.setNamedParameter("FIM", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(fim)));
					
					res = sql.executeQuery();
					
					if(res.next()) {
						final JsonObject item = new JsonObject();
						item.addProperty("data", fim);
						item.addProperty("value", ref);
						extratos.add(item);
					}
				}
				
			}else {
				// Before the closing day the open period ends this month; with day 10, closing day
				// 15 and month index 4, it runs from 15/04 to 15/05 with ref "05/<year>".
				for(int i=0; i<qtd; i++) {
					//Obtendo o mes atual
					int month = calendar.get(Calendar.MONTH) + 1;
					int year = calendar.get(Calendar.YEAR);
					
					//Obtendo o mes passado
					calendar.add(Calendar.MONTH, -1);
					int lastMonth = calendar.get(Calendar.MONTH) +1;
					int lastYear = calendar.get(Calendar.YEAR);
					
					final String ref = (month < 10 ? "0"+month : month)+"/"+year;
					final String fim = diaApuraPonto + "/" +
							ref;
					
					final String inicio = diaApuraPonto + "/" +
							(lastMonth < 10 ? "0"+lastMonth : lastMonth) +"/"+ lastYear;
					
					sql.setNamedParameter("INICIO", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(inicio)));
					sql.setNamedParameter("FIM", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(fim)));
					
					res = sql.executeQuery();
					
					if(res.next()) {
						final JsonObject item = new JsonObject();
						item.addProperty("data", fim);
						item.addProperty("value", ref);
						extratos.add(item);
					}
				}
			}
		}catch(Exception e) {
			// The stack trace is printed and the same exception is rethrown to the caller.
			e.printStackTrace();
			throw e;
		}finally {
			
			try {
				if(res != null) {
					res.close();
					res = null;
				}
			}catch(Exception r) {
				r.printStackTrace();
			}
			
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return extratos;
	}
	
	
	/**
	 * Joins the nodes' user codes with commas and no trailing comma; codes 5 and 9 give "5,9", and
	 * an empty list gives "".
	 */
	private static String getCodUsuAsString(ArrayList<UsuarioNode> lista) {
		String codUsu = "";
		for(int i =0; i<lista.size(); i++) {
			codUsu += String.valueOf( lista.get(i).getCodUsu() );
			if(i != lista.size()-1)
				codUsu += ",";
		}
		return codUsu;
	}
	
	/**
	 * Turns the blob into a PNG data URI in base64, or returns an empty string when the blob is
	 * null or has no bytes.
	 */
	private static String GetImage(
		final Blob image
	) 
		throws SQLException
	{
		String result = "";
		final byte[] imagem = getBlobAsByte(image);
		if (imagem != null && imagem.length > 0)
			result = "data:image/png;base64," + Base64Impl.encode(imagem);
		
		return result;
	}
	
	/**
	 * Retorna os bytes do objeto blob indicado no parâmetro de entrada.
	 * 
	 * @param blob Objeto blob
	 * @return Conteúdo do blob em bytes, ou null se o blob for nulo
	 */
	private static byte[] getBlobAsByte(Blob blob) throws SQLException {
		// Blob.getBytes counts positions from 1, and the length is cast to int for the whole
		// content.
		return (blob != null) ? blob.getBytes(1, (int) blob.length()) : null;
	}
	
	/**
	 * Retorna todas as batidas de ponto do funcionário no DIA
	 * 
	 * @param jdbc
	 * @param codEmp
	 * @param codFunc
	 * @return
	 * @throws Exception
	 */
	public static JsonArray getFuncPontos(
			final JdbcWrapper jdbc, 
			final BigDecimal codEmp, 
			final BigDecimal codFunc
		) throws Exception {
		
		// Lists one employee's punches for today from TFPAFDT as formatted hour plus GEOLOC text;
		// only those two columns are read, and no ORDER BY is applied.
		NativeSql sql = null;
		ResultSet res = null;
		final JsonArray result = new JsonArray();
		
		
		final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPAFDT WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTHJ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			// Today is bound as dd/MM/yyyy text, matching the DTHJ binding in the employee list.
			sql.setNamedParameter("DTHJ", sdf.format( new Date( TimeUtils.getToday() ) ) );
			res = sql.executeQuery();
			while(res.next()) {
				final JsonObject json = new JsonObject();
				final String geoloc = res.getString("GEOLOC");
				
				json.addProperty("hora", FolhaTimeUtils.formatarStringParaHoras(res.getInt("HORA")));
				json.addProperty("geoloc", geoloc);
				result.add(json);
			}
			
		}catch(Exception e) {
			throw e;
		}finally {
			// As in the list query, the statement is released first and the result set closed
			// after it.
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(res != null) {
				res.close();
				res = null;
			}
		}
		
		return result;
	}

	
}
