package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.ResultSetTypeProvider;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import com.sun.rowset.CachedRowSetImpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProcessadorGuiaGPS {
  
	private FormulaInterpreterFolha formulaInterpreterFolha;
	private GuiaParams params;
	
	/**
	 * The "(-1)" defaults keep these fields valid as IN lists before carregarEventos replaces
	 * them. After that call they may become "".
	 */
	private String strEventosContribInd = "(-1)";
	private String strEventosSESTSENAT = "(-1)";
	private String strEventosProlabore = "(-1)";
	
	private String strEventoBaseRateio = "(-1)";
	private String strBasIap = "(-1)";

	private NativeSql queSomas = null;
	private String queSomasQuery = "";
	
	private NativeSql sqlVarsDinamicas = null;
	private CachedRowSetImpl rsVarsDinamicas = null;

	boolean booDepto = false;
	boolean booTomador = false;
	boolean booEhReceitaBruta = false;
	
	private void carregarEventos(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, int divGrau, BigDecimal codParc,
			Timestamp datRef, String tipRegFis, BigDecimal idAjuste, String excecaoRegFis) throws Exception {

		String gloBaseINSS = getListEventos(jdbc, 8);
		String gloBaseINSS13 = getListEventos(jdbc, 9);
		String gloBaseINSSProLab = getListEventos(jdbc, 17);

		String gloBaseINSSCompFerias = getListEventos(jdbc, 28);

		String gloEveINSS = getListEventos(jdbc, 101);
		String gloEveINSS13 = getListEventos(jdbc, 104);
		String gloEveINSSProLab = getListEventos(jdbc, 107);
		String gloEveINSSPreSer = getListEventos(jdbc, 109);
		String gloEveINSSTraRod = getListEventos(jdbc, 111);
		String gloEveSalFamilia = getListEventos(jdbc, 116);
		String gloEveSalMaternidade = getListEventos(jdbc, 117);
		String gloEveSalMaternidade13 = getListEventos(jdbc, 118);
		String gloEveINSSFeriasAdi = getListEventos(jdbc, 182);
		String gloEveINSSFeriasComp = getListEventos(jdbc, 183);
		String gloEveINSSFeriasRest = getListEventos(jdbc, 184);
		String gloEveAjusteINSSFGTS = getListEventos(jdbc, 135);
		String gloEveHonorarios = getListEventos(jdbc, 119);
		String gloEveProLabNaoOptFGTS = getListEventos(jdbc, 120);
		String gloEveProLabOptFGTS = getListEventos(jdbc, 126);
		String gloEveSEST = getListEventos(jdbc, 113);
		String gloEveSENAT = getListEventos(jdbc, 129);
		String gloEveAjusteBaseINSSFGTS = getListEventos(jdbc, 136);
		// The result is discarded; the call only loads this identification into the session cache.
		getListEventos(jdbc, 188);

		String strsalfam = concatenaEventos(gloEveSalFamilia);
		String strnatali = concatenaEventos(gloEveSalMaternidade, gloEveSalMaternidade13);
		String strsegura = concatenaEventos(gloEveINSS
											, gloEveINSS13
											, gloEveINSSProLab
											, gloEveINSSPreSer
											, gloEveINSSTraRod
											, gloEveINSSFeriasAdi
											, gloEveINSSFeriasComp
											, gloEveINSSFeriasRest
											, gloEveAjusteINSSFGTS);
		strBasIap = concatenaEventos(gloBaseINSS, gloBaseINSSCompFerias, gloBaseINSS13, gloEveAjusteBaseINSSFGTS);
		strEventosContribInd = concatenaEventos(gloEveHonorarios, gloEveProLabNaoOptFGTS, gloEveProLabOptFGTS);
		strEventosSESTSENAT = concatenaEventos(gloEveSEST, gloEveSENAT);
		strEventosProlabore = concatenaEventos(gloBaseINSSProLab);
		
		// The apportionment base reuses the same INSS base event list.
		this.strEventoBaseRateio = this.strBasIap;
		

		if (strsalfam != null && !"".equals(strsalfam)) {
			this.rsVarsDinamicas.updateBigDecimal("SALFAMILIA", this.getSoma(jdbc, strsalfam, "S", codDep, divGrau, codEmp, codParc, datRef));
		}

		// Maternity amounts are not filled when the revenue-based option is active.
		if (strnatali != null && !"".equals(strnatali) && ! this.booEhReceitaBruta) {
			this.rsVarsDinamicas.updateBigDecimal("NATALIDADE", this.getSoma(jdbc, strnatali, "S", codDep, divGrau, codEmp, codParc, datRef));
		}

		if (strsegura != null && !"".equals(strsegura)) {
			this.rsVarsDinamicas.updateBigDecimal("SEGURADOS", this.getSoma(jdbc, strsegura, "N", codDep, divGrau, codEmp, codParc, datRef));
		}
		// BASEIAPAS is filled before the RAT value and the company INSS data are computed from the
		// same base list. An empty base list skips all three.
		if (strBasIap != null && !"".equals(strBasIap)) {
			this.rsVarsDinamicas.updateBigDecimal("BASEIAPAS", this.getSoma(jdbc, strBasIap, "S", codDep, divGrau, codEmp, codParc, datRef));
			this.rsVarsDinamicas.updateBigDecimal("VALORRAT", calcularRAT(jdbc, codEmp, codDep, codParc, divGrau, datRef, tipRegFis, strBasIap, idAjuste));
			dadosINSSEmpresa(jdbc, codEmp, codDep, divGrau, codParc, idAjuste, tipRegFis, excecaoRegFis, datRef);
		}
		
	}

	private void variaveisDinamicas(JdbcWrapper jdbc) throws Exception {
		try {

			sqlVarsDinamicas = getNativeSql(jdbc, "VariaveisDinamicas");
			StringBuffer query = sqlVarsDinamicas.getSqlBuf();
			MacroTranslator.translate(jdbc.getDialect(), query);
			sqlVarsDinamicas.resetSqlBuf();
			sqlVarsDinamicas.appendSql(query.toString());

			rsVarsDinamicas = new CachedRowSetImpl();
			ResultSet rs = sqlVarsDinamicas.executeQuery();
			rsVarsDinamicas.populate(rs);
			rs.close();

			// All later updates act on the first row of the in-memory rowset.
			rsVarsDinamicas.first();

			rsVarsDinamicas.updateTimestamp("REFERENCIA", this.params.dataRef);
			
			rsVarsDinamicas.updateDouble("VLRFATURAMENTO", this.params.vlrFaturamento);
			
			rsVarsDinamicas.updateDouble("VLRAUTONOMO", this.params.vlrAutonomo);

			rsVarsDinamicas.updateDouble("VLRMONETARIO", this.params.indAtMonetaria);

			rsVarsDinamicas.updateDouble("VLRJUROSMULTAS", this.params.indJuros);

			rsVarsDinamicas.updateTimestamp("VENCIMENTO", this.params.dtVencimento);

			String competencia = "";
			// For type "D" the period is "13/" plus the year. Otherwise it is the two-digit month,
			// so March gives "03/" followed by the year.
			if ("D".equals(this.params.tipFolhaGps)) {
				competencia = "13/";
			} else {
				DecimalFormat df = new DecimalFormat("00");
				competencia = df.format(TimeUtils.getMonth(this.params.dataRef)) + "/";
			}
			competencia += TimeUtils.getYear(this.params.dataRef);
			rsVarsDinamicas.updateString("COMPETENCIA", competencia);

			rsVarsDinamicas.updateString("GUIAPOR", this.params.groupGuiaBy);

			rsVarsDinamicas.updateString("TIPOFOLHA", this.params.tipFolhaGps);

		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Sets every accumulated value on the current row back to zero so that totals from a previous
	 * group do not carry over.
	 */
	private void zeraVarsDinamicas() throws Exception {
		try {
			this.rsVarsDinamicas.updateBigDecimal("VLRPROLABORE", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("PORCENTEMPRESA", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("BASEIAPAS", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("SEGURADOS", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("SALFAMILIA", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("NATALIDADE", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("VALORRETIDO", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("SALDOANTERIOR", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("BASELEI9876", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("PERCLEI9876", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("VALORLEI9876", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("BASEFINANCEIRO", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("VALORRAT", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("CAMPO06", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("CAMPO07", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("CAMPO08", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("CAMPO09", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("CAMPO10", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("CAMPO11", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("INSSEMPRESA", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("VLRTERCEIROS", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("VLRSEGURO", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("INSSEMPRESAISENTO", BigDecimal.ZERO);


		} catch (Exception e) {
			throw e;
		}
	}

	private CachedRowSetImpl inicializaCachedDataSet(JdbcWrapper jdbc, NativeSql sql, String file) throws Exception {
		try {
			// The parameter is replaced by a newly loaded statement. It is closed in finally,
			// after populate has copied the rows into the disconnected rowset.
			sql = getNativeSql(jdbc, file);
			CachedRowSetImpl rs = new CachedRowSetImpl();
			rs.populate(sql.executeQuery());
			// Rows marked as deleted are hidden from the cursor and from the formula data
			// providers.
			rs.setShowDeleted(false);
			rs.first();
			return rs;
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}

	public static NativeSql getNativeSql(JdbcWrapper jdbc, String file) throws Exception {
		// SQL files are resolved relative to BibliotecaFolha under sql/guias/gps.
		return new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/gps/" + file + ".sql");
	}

	private void addDataProviderAsResultSetTypeProvider(ResultSet resultSet, String domain) {
		ResultSetTypeProvider rstp = new ResultSetTypeProvider(resultSet);
		formulaInterpreterFolha.addDataProvider(domain, rstp, false);
	}

	public static String getListEventos(JdbcWrapper jdbc, int... tipoLista) throws Exception {
		StringBuilder sb = new StringBuilder();
		Map<Integer, List<Integer>> eventos = getListEventosCache(jdbc, tipoLista);
		for (int identificacao : tipoLista) {
			// Identifications with no events add nothing, so the result may be an empty string.
			// The list is comma separated and has no parentheses.
			List<Integer> evts = eventos.containsKey(identificacao) ? eventos.get(identificacao) : new ArrayList<Integer>();
			for (int evt : evts) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(evt);
			}
		}
		return sb.toString();
	}

	private static Map<Integer, List<Integer>> getListEventosCache(JdbcWrapper jdbc, int... tipoLista) throws Exception {
		// The cache is kept per JapeSession under a fixed key. Without a current session, every
		// call queries the database again.
		String cacheKey = ProcessadorGuiaGPS.class.getName() + "@getListEventosCache";
		Map<Integer, List<Integer>> eventos = null;
		List<Integer> eventosIdentificacao = new ArrayList<>();
		List<Integer> identificacoes = new ArrayList<>();
		if (JapeSession.hasCurrentSession()) {
			eventos = (Map<Integer, List<Integer>>) JapeSession.getProperty(cacheKey);
		}
		if (eventos == null) {
			eventos = new HashMap<>();
		}
		StringBuilder whereIdentificacao = new StringBuilder();
		for (int identificacao : tipoLista) {
			if (!eventos.containsKey(identificacao)) {
				if (whereIdentificacao.length() > 0) {
					whereIdentificacao.append(",");
				}
				whereIdentificacao.append(identificacao);
				// An empty list is stored before the query runs. Identifications with no events
				// then stay cached as empty and are not queried again in this session.
				eventos.put(identificacao, new ArrayList<>());
			}
		}
		if (whereIdentificacao.length() > 0) {
			NativeSql queEventos = null;
			try {
				queEventos = new NativeSql(jdbc);
				// Event codes for every requested identification are fetched in a single query.
				// Sorting by IDENTIFICACAO keeps each identification's rows together, which the
				// loop below depends on to group them.
				queEventos.appendSql("SELECT CODEVENTO, IDENTIFICACAO FROM TFPEVE WHERE IDENTIFICACAO IN (");
				queEventos.appendSql(whereIdentificacao.toString());
				queEventos.appendSql(") ORDER BY IDENTIFICACAO");
				ResultSet rs = queEventos.executeQuery();
				while (rs.next()) {
					int codEvento = rs.getInt("CODEVENTO");
					int identificacao = rs.getInt("IDENTIFICACAO");
					// A fresh list is started the first time an identification appears. Because of
					// the ORDER BY, later rows for that same identification are appended to the
					// current list, and re-putting the same list on every row is harmless.
					if (!identificacoes.contains(identificacao)) {
						eventosIdentificacao = new ArrayList<>();
						identificacoes.add(identificacao);
					}
					eventosIdentificacao.add(codEvento);
					eventos.put(identificacao, eventosIdentificacao);
				}
			} finally {
				NativeSql.releaseResources(queEventos);
			}
		}
		if (JapeSession.hasCurrentSession()) {
			// The map is written back even when it came from the session, so identifications added
			// in this call stay cached.
			JapeSession.putProperty(cacheKey, eventos);
		}
		return eventos;
	}
	
	/**
	 * Non-empty lists are joined and wrapped for SQL IN, for example "1,2" and "3" give "(1,2,3)".
	 * If every input is null or empty the result is "", not "()", so callers can skip the query.
	 */
	private String concatenaEventos(String ... eventos){
		StringBuilder finalList = new StringBuilder("");
		for(String evt : eventos){
			if(evt != null && !evt.isEmpty()){
				if(!"".equals(finalList.toString())) finalList.append(",");
				finalList.append(evt);				
			}
		}
		if("".equals(finalList.toString())) return "";
		return "(" + finalList.toString() + ")" ;
	}
	
	public static void replaceQuery(NativeSql sql, String search, String query) {

        String s = sql.getSqlBuf().toString();

        // Chamando funcao do JDBC Wrapper para saber se e' SQLSERVER ou nao
        if (sql.getConn().isSQLServer())
            query = query.replace("SNK_DATE_ADD", "MELDARIA.SNK_DATE_ADD");

        s = s.replace(search, query);
        sql.resetSqlBuf();
        sql.appendSql(s);
    }

	private BigDecimal getSoma(JdbcWrapper jdbc, String eveList, String inss, BigDecimal codDep, int divGrau, BigDecimal codEmp, BigDecimal codParc, Timestamp datRef) throws Exception {
		ResultSet rs = null;
		BigDecimal valorSoma = BigDecimal.ZERO;
		BigDecimal isentoLicGestInss = BigDecimal.ZERO;
		try {
			// The buffer is rebuilt from the saved text on each call. replaceSQLComment and the
			// named parameters change it, so a second call would otherwise see the previous
			// filter.
			queSomas.resetSqlBuf();
			queSomas.appendSql(queSomasQuery);
			queSomas.replaceSQLComment("FILTRO_EVENTO", " AND FOL.CODEVENTO IN " + eveList);
			queSomas.setNamedParameter("INSS", inss);

			StringBuffer query = queSomas.getSqlBuf();

			queSomas.resetSqlBuf();
			queSomas.appendSql(query.toString());
			
			// Department and partner parameters are bound only when the grouping uses them, so the
			// loaded SQL must declare exactly those parameters.
			if (booDepto) {
				queSomas.setNamedParameter("CODDEP", codDep);
				queSomas.setNamedParameter("DIVMULT", divGrau);
			}
			
			if (booTomador) {
				queSomas.setNamedParameter("CODPARC", codParc);
			}
			
			rs = queSomas.executeQuery();
			
			if (booTomador) {
				while (rs.next()){
					BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
					JsonObject diasTomador = calculaDiasTomador(jdbc, codEmp, codFunc, codParc, datRef);
					BigDecimal totalDiaRef = JsonUtils.getBigDecimal(diasTomador, "TOTALDIAREF");
					BigDecimal totalDiaTom = JsonUtils.getBigDecimal(diasTomador, "TOTALDIATOM");
					// Each employee's sum is prorated by the partner's share of days. For example,
					// 3000 / 30 reference days × 10 partner days gives 1000.00. The division keeps
					// 10 decimals so that rounding to 2 happens only once, at the end.
					BigDecimal soma = rs.getBigDecimal("VALOR_SOMA").divide(totalDiaRef, 10, RoundingMode.HALF_EVEN);
					soma = soma.multiply(totalDiaTom).setScale(2, RoundingMode.HALF_EVEN);
					valorSoma = valorSoma.add(soma);
				}
			} else {
				// Null sums count as zero here. The pregnancy-leave exemption is accumulated
				// separately.
				while (rs.next()) {
					BigDecimal valor = rs.getBigDecimal("VALOR_SOMA");
					if (valor == null) {
						valor = BigDecimal.ZERO;
					}
					valorSoma = valorSoma.add(valor);
					valor = rs.getBigDecimal("ISENTOLICGESTANTEINSS");
					if (valor == null) {
						valor = BigDecimal.ZERO;
					}
					isentoLicGestInss = isentoLicGestInss.add(valor);
				}

				// A isenção de licença gestante só é subtraída da base do INSS
				if (strBasIap.equals(eveList)) {
					valorSoma = valorSoma.subtract(isentoLicGestInss);
				}
			}

			return valorSoma;

		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs);
		}
	}
	
	/**
	 * Builds "(a,b,...)" from the key in each object, or "" for a null or empty array.
	 */
	private String montaLista(JsonArray lista, String chave) throws Exception {
		StringBuilder builder = new StringBuilder();
		if (lista == null) {
			return "";
		}
		Iterator<JsonElement> ite = lista.iterator();
		boolean first = true;
		while (ite.hasNext()) {
			JsonObject obj = ite.next().getAsJsonObject();
			String cod = JsonUtils.getString(obj, chave);
			if (!first) {
				builder.append(",");
			}
			builder.append(numeroSql(cod));
			first = false;
		}
		String result = builder.toString();
		return !"".equals(result) ? "(" + result + ")" : result;
	}
	
	/**
	 * Returns "" when no employee filter is given; otherwise it adds company and employee
	 * conditions using the given table alias.
	 */
	private String montaFuncCondition(JsonObject funcsGPS, String prefix) {
		StringBuilder builder = new StringBuilder();
		if (funcsGPS == null) {
			return "";
		}
		String codEmp = JsonUtils.getString(funcsGPS, "CODEMP");
		String codFuncs = JsonUtils.getString(funcsGPS, "CODFUNCS");
		
		builder.append(" AND ");
		builder.append(prefix);
		builder.append(".CODEMP = ");
		builder.append(numeroSql(codEmp));
		
		String[] codigos = codFuncs.split(",");
		boolean first = true;
		// The outer parentheses keep the OR between blocks from escaping the preceding AND
		// conditions.
		builder.append(" AND (");
		builder.append(prefix);
		builder.append(".CODFUNC IN (");
		int numFuncs = 0;
		for(int index = 0; index < codigos.length; index++) {
			String codFunc = codigos[index];
			if (!first) {
				builder.append(",");
			}
			builder.append(numeroSql(codFunc));
			first = false;
			
			// Divide a lista em blocos de 1000 itens por cláusula IN
			numFuncs++;
			if (numFuncs % 1000 == 0 && numFuncs < codigos.length) {
				builder.append(") OR ");
				builder.append(prefix);
				builder.append(".CODFUNC IN (");
				first = true;
			}
		}
		builder.append("))");
		return builder.toString();
	}

	/**
	 * Each value is parsed as a number and written back in plain form before it reaches the SQL
	 * text, so non-numeric input throws NumberFormatException. Surrounding spaces are removed
	 * first.
	 */
	private static String numeroSql(String valor) {
		return new BigDecimal(valor.trim()).toPlainString();
	}
	
}
