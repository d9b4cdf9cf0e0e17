/*
 * Builds the JSON that the employee time-tracking screens use, and records new punches and
 * adjustment requests. Reads go to the day rows (TFPRPO), the raw marks (TFPAFDT), the adjustment
 * requests (TFPAPO), warnings and the monthly balance tables; writes add punches, adjustment
 * requests and warnings. Almost every period starts from getDiaApuraPonto. With closing day 1 a
 * reference month is the calendar month; otherwise it runs from that day of the previous month to
 * that day of the reference month. Instance methods share the JdbcWrapper given to the
 * constructor, while static methods receive a wrapper or open their own JapeSession. setNovoPonto
 * checks time and location, fills the next free slot of the day row and mirrors the punch into
 * FechamentoPonto, TFPAFDT and BatidasPonto; criaTFPRPO and criaPONFECHAMENTO rebuild the current
 * period's day rows from TFPAFDT.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.domain.ponto.BatidasPonto;
import br.com.meldaria.pes.model.folha.domain.ponto.FechamentoPonto;
import br.com.meldaria.pes.model.folha.exceptions.BatidaDiscrepanteException;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.NoTelegramIdException;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.ponto.CalcPontoDiaHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.pessoa.tree.ReportaParaHierarquia;
import br.com.meldaria.pes.model.pessoa.tree.UsuarioNode;
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;
import br.com.meldaria.pes.model.ponto.utils.PontoUtils;
import br.com.meldaria.pes.model.requests.AjustePonto;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Classe helper que gerencia o tratamento das solicitações de extrato de ponto
 *
 */
public class ExtratoPontoHelper {
	
	/**
	 * Connection used by every instance method of the helper. The static methods do not touch it:
	 * they use the wrapper passed to them, or, in getDiasComAjustes and getDiasComBatidaOnline,
	 * open a session of their own and close it themselves.
	 */
	private JdbcWrapper jdbc = null;
	/**
	 * Folder prefix given to FolhaUtils.getNativeSql together with the query name
	 * queResumoBancoHorasMensal, so the monthly list and the monthly summary load the same SQL
	 * text from the same place.
	 */
	private static final String sqlBase = "sql/";
	/**
	 * Fragment that getResumoBancoHorasMensal puts in place of the --BLOQUEIAPORTALPTO comment. It
	 * reuses the CODFUNC, CODEMP and DTINICIO parameters already bound in that query. A month is
	 * kept only when a TFPBAS row for the month of DTINICIO has BLOQUEIAPORTALPTO = 'N', so a
	 * month with no TFPBAS row returns nothing.
	 */
	private static final String portalPtoFilter = "AND EXISTS (SELECT BAS.BLOQUEIAPORTALPTO FROM TFPBAS BAS WHERE BAS.CODFUNC=:CODFUNC\r\n" + 
			"AND BAS.CODEMP=:CODEMP AND TruncMonth(BAS.REFERENCIA)=TruncMonth(:DTINICIO) AND BAS.BLOQUEIAPORTALPTO='N')";
	
	/**
	 * Stores the wrapper without opening or closing it; the caller keeps ownership of the session
	 * for as long as the helper is in use.
	 */
	public ExtratoPontoHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	/**
	 * Este método verifica a lista de anos que apresentam registro de ponto
	 * @param codEmp Código da empresa de vínculo
	 * @param codFunc Código do funcionário
	 * @return Retorna uma lista de anos com o JSON object já montado 
	 */
	public JsonArray getListaDeAnosComPonto(BigDecimal codEmp, BigDecimal codFunc) {
		NativeSql sql = new NativeSql(jdbc);
		ResultSet rs = null;
		String query = "";
		JsonArray listaAnos = new JsonArray();

		try {
			// Returns one row per distinct year of DTMOV in TFPRPO, newest first. GetYear is a
			// macro that MacroTranslator rewrites for the current database dialect before the
			// query runs, so translation must stay between appendSql and executeQuery.
			query = " SELECT GetYear(DTMOV) AS ANO FROM TFPRPO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC GROUP BY GetYear(DTMOV) ORDER BY 1 DESC";
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
			rs = sql.executeQuery();

			while (rs.next()) {
				// value and data both hold the year text, the same option shape used by the other
				// lists this helper returns.
				JsonObject ano = new JsonObject();
				String anoString = rs.getBigDecimal("ANO").toString();
				ano.addProperty("value", anoString);
				ano.addProperty("data",  anoString);
				listaAnos.add(ano);
			}
			// With a closing day other than 1 a period starts in the month before its reference.
			// Once December's closing day is reached, the following year is offered as well, even
			// if it has no punch rows yet.
			int diaApuraPonto = getDiaApuraPonto(codEmp, codFunc);
			if(diaApuraPonto > 1){
				Calendar cal =Calendar.getInstance();
				int mes = cal.get(Calendar.MONTH);
				// Calendar.MONTH is zero based, so 11 is December. Example: closing day 21 and
				// today day 25 of December: 25 >= 21, so the current year plus one is appended
				// after the descending list, becoming its last element rather than its first.
				if(mes == 11){
					int dia =cal.get(Calendar.DAY_OF_MONTH);
					if(dia >= diaApuraPonto){
						int ano =cal.get(Calendar.YEAR);
						ano++;
						String anoString = String.valueOf(ano);
						JsonObject proxAno = new JsonObject();
						proxAno.addProperty("value", anoString);
						proxAno.addProperty("data",  anoString);
						listaAnos.add(proxAno);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			NativeSql.releaseResources(sql);
			rs = null;
			sql = null;
		}

		return listaAnos;
	}
	
	/**
	 * Este método monta a lista das referências (meses) do ano com o saldo e a situação do ponto de cada uma
	 * @param codEmp Código da empresa de vínculo
	 * @param codFunc Código do funcionário
	 * @param ano Ano que será usado como filtro para mostrar as referências
	 * @return Retorna a lista de referências já montada com o Objeto JSON montado
	 * @throws Exception 
	 */
	public JsonArray getListaReferenciasComPonto(BigDecimal codEmp, BigDecimal codFunc, String ano, boolean exibirRelatorio) throws Exception {
		JsonArray extratos = null;

		try {
			// The closing day is read once and passed down, so all twelve months in the answer
			// follow the same period rule.
			int diaApuraPonto = getDiaApuraPonto(codEmp, codFunc);
			extratos = getListaRefPontoPorDiaApuraPonto(codEmp, codFunc, ano, diaApuraPonto, exibirRelatorio);
		} catch(Exception e){
			e.printStackTrace();
			// Unlike most readers in this helper, failures here are printed and then rethrown to
			// the caller.
			throw e;
		}
		return extratos;
	}
	
	/**
	 * Builds twelve entries, one per month of ano, each with temConteudo, referencia (full month
	 * name), saldo, atrasou and statusRef, plus relatorioMes when requested and the month is not
	 * pending. A failure in the loop ends the whole call with an exception.
	 */
	private JsonArray getListaRefPontoPorDiaApuraPonto(BigDecimal codEmp, BigDecimal codFunc, String ano, int diaApuraPonto, boolean exibirRelatorio) throws Exception{
		JsonArray extratos = new JsonArray();
		NativeSql sql = null;
		ResultSet rs = null;
		boolean temConteudo = false;

		try {
			// The query text is loaded once from the sql/ resource and run for all twelve months.
			// Only DTINICIO and DTFIM change per iteration, which is why statement reuse is
			// switched on.
			sql = FolhaUtils.getNativeSql(jdbc, sqlBase, "queResumoBancoHorasMensal");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setReuseStatements(true);
			Timestamp dtInicio, dtFim;

			for (int i = 1; i <= 12; i++) {
				// The counters restart at zero for every month. The additions below therefore just
				// convert the current row, and nothing carries over from one month to the next.
				int horasExtrasInt = 0, faltasInt = 0, atrasosInt = 0, compensacaoInt = 0, excedenteInt = 0;
				Integer saldoHorasMesInt = 0;
				String mesString = FolhaDateUtils.getMesStringAbrev(i);
				String mesAnterior = FolhaDateUtils.getMesAnterior(mesString, ano);
				StringBuilder inicio = new StringBuilder();
				// Closing day 1: the period is calendar month i. Otherwise it starts on the
				// closing day of the month before i, with getMesAnterior supplying the month/year
				// text, and dtFim is one month later. Example: closing day 21 and i = 3 give 21/2
				// to 21/3 of ano.
				inicio.append(diaApuraPonto + "/" + (diaApuraPonto == 1 ? i + "/" + ano : mesAnterior));
				dtInicio = FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(inicio.toString()));
				dtFim = TimeUtils.dataAdd(dtInicio, 1, GregorianCalendar.MONTH);

				sql.setNamedParameter("DTINICIO", dtInicio);
				sql.setNamedParameter("DTFIM", dtFim);
				JsonObject object = new JsonObject();
				
				temConteudo = false;

				// refAtual is the second day of the current month. For closing day 1, refI lying
				// before it means month i is not later than the current month.
				Timestamp refAtual = TimeUtils.dataAddDay(TimeUtils.getMonthStart(TimeUtils.getNow()),1);
				Timestamp refI = TimeUtils.toTimestamp(diaApuraPonto + "/" + i  + "/" + ano);
							
				// With closing day 1, months after the current one skip the query and keep
				// temConteudo false and saldo 0. With any other closing day all twelve months are
				// queried.
				if(diaApuraPonto != 1 || (diaApuraPonto == 1 && refI.before(refAtual))){
					
					rs = sql.executeQuery();
					if (rs.next()) {
						BigDecimal horasExtras = rs.getBigDecimal("HORASEXTRAS");
						BigDecimal faltas = rs.getBigDecimal("FALTAS");
						BigDecimal atrasos = rs.getBigDecimal("ATRASOS");
						BigDecimal compensacao = rs.getBigDecimal("COMPENSACAO");
						BigDecimal excedente = rs.getBigDecimal("EXCEDENTE");

						// The balance is taken only when extras, absences or delays are positive.
						// When none are, the month may still have punches, so
						// PontoUtils.temConteudo is asked about the same period.
						if((horasExtras != null && BigDecimal.ZERO.compareTo(horasExtras) < 0)  || (faltas != null && BigDecimal.ZERO.compareTo(faltas) < 0) || (atrasos != null && BigDecimal.ZERO.compareTo(atrasos) < 0)) {
							horasExtrasInt = horasExtrasInt + BigDecimalUtil.getValueOrZero(horasExtras).intValue();
							faltasInt = faltasInt + BigDecimalUtil.getValueOrZero(faltas).intValue();
							atrasosInt = atrasosInt + BigDecimalUtil.getValueOrZero(atrasos).intValue();
							compensacaoInt = compensacaoInt + BigDecimalUtil.getValueOrZero(compensacao).intValue();
							excedenteInt = excedenteInt + BigDecimalUtil.getValueOrZero(excedente).intValue();
							// Balance in minutes is extras plus excess minus absences, delays and
							// compensation. Example: extras 120, excedente 30, faltas 0, atrasos
							// 15, compensacao 60 gives 150 - 75 = 75, which
							// converterMinutosEmHoras formats.
							saldoHorasMesInt = saldoHorasMesInt + (horasExtrasInt + excedenteInt) - (faltasInt + atrasosInt + compensacaoInt);
							temConteudo = true;
						} else {
							temConteudo = PontoUtils.temConteudo(jdbc, codEmp, codFunc, dtInicio, dtFim);
						}
					}
					
					// The period whose end falls in the current month, or in the previous month,
					// is always marked as having content, even without any punches.
					if (TimeUtils.clearTime(TimeUtils.getMonthStart(dtFim)).compareTo(TimeUtils.clearTime(TimeUtils.getMonthStart(TimeUtils.getNow()))) == 0
						|| TimeUtils.clearTime(TimeUtils.getMonthStart(TimeUtils.dataAddDay(TimeUtils.getMonthStart(TimeUtils.getNow()),-1))).compareTo(TimeUtils.getMonthStart(dtFim)) == 0) {
						temConteudo = true;
					}
				}
								
				object.addProperty("temConteudo", temConteudo);
				object.addProperty("referencia", FolhaDateUtils.getMesCompletoString(i));

				// atrasou is true only for a negative balance; zero counts as not late here.
				object.addProperty("saldo", FolhaTimeUtils.converterMinutosEmHoras(saldoHorasMesInt));
				object.addProperty("atrasou", saldoHorasMesInt < 0);

				// The reference is passed as month/year text, the form that getStatusRelatorio and
				// getDatasPontoRef split on '/'.
				String estadoAtual = getStatusRelatorio(codEmp, codFunc, i + "/" + ano);
				if (!estadoAtual.equals("P")){
					object.addProperty("statusRef", estadoAtual);
					// The report is attached only for states other than P. If building it fails,
					// the error is printed and the month entry is still added, just without
					// relatorioMes.
					if (exibirRelatorio){
						try{
							object.addProperty("relatorioMes", getRelatorioString(codEmp, codFunc, i + "/" + ano));
						} catch(Exception e){
							e.printStackTrace();
						}
					}
				} else {
					object.addProperty("statusRef", estadoAtual);
				}
				
				extratos.add(object);
				
			}
				
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {

			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return extratos;
	}

	/**
	 * True when TFPRPO holds at least one row for the employee on any date. A null count from
	 * getBigDecimal is read as zero, and errors are rethrown.
	 */
	private boolean verificaConteudo(BigDecimal codEmp, BigDecimal codFunc) throws Exception{
		try{
			BigDecimal qtdBatidas = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("COUNT(1)", "TFPRPO", "CODEMP = ? AND CODFUNC = ?", new Object[]{codEmp, codFunc}));
			return qtdBatidas.compareTo(BigDecimal.ZERO) > 0;
		} catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Returns P by default. It returns F when the period has TFPPON rows but no TFPFPO row with
	 * exactly the same DTINI and DTFIM, and A when such a TFPFPO row exists. The A query runs
	 * last, so A takes precedence over F.
	 */
	private String getStatusRelatorio(BigDecimal codEmp, BigDecimal codFunc, String ref) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		String result = "P";
		// Period bounds come from getDatasPontoRef, so TFPFPO must hold exactly these boundary
		// dates for the EXISTS tests to match.
		Map<String, Timestamp> refValues = getDatasPontoRef(codEmp, codFunc, ref);
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT (1)");
			sql.appendSql("  FROM TFPPON PON");
			sql.appendSql(" WHERE     CODEMP = :CODEMP");
			sql.appendSql("       AND CODFUNC = :CODFUNC");
			sql.appendSql("       AND DTMOV >= :DTINI");
			sql.appendSql("       AND DTMOV <= :DTFIM");
			sql.appendSql("       AND NOT EXISTS (SELECT 1 FROM TFPFPO FPO WHERE FPO.CODEMP = PON.CODEMP AND FPO.CODFUNC = PON.CODFUNC AND FPO.DTINI = :DTINI AND FPO.DTFIM = :DTFIM)");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINI", refValues.get("DTINI"));
			sql.setNamedParameter("DTFIM", refValues.get("DTFIM"));
			rs = sql.executeQuery();
			if (rs.next() && rs.getInt(1) > 0) { 
				result = "F";
			}
			// The first statement and its result set are released before the second query is built
			// on a new NativeSql.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;

			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT (1)");
			sql.appendSql("  FROM TFPPON PON");
			sql.appendSql(" WHERE     CODEMP = :CODEMP");
			sql.appendSql("       AND CODFUNC = :CODFUNC");
			sql.appendSql("       AND DTMOV >= :DTINI");
			sql.appendSql("       AND DTMOV <= :DTFIM");
			sql.appendSql("       AND EXISTS (SELECT 1 FROM TFPFPO FPO WHERE FPO.CODEMP = PON.CODEMP AND FPO.CODFUNC = PON.CODFUNC AND FPO.DTINI = :DTINI AND FPO.DTFIM = :DTFIM)");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINI", refValues.get("DTINI"));
			sql.setNamedParameter("DTFIM", refValues.get("DTFIM"));
			rs = sql.executeQuery();
			if (rs.next() && rs.getInt(1) > 0) { 
				result = "A";
			}
						
		} catch(Exception e){
			throw e;
		} finally {
			closeStatements(sql, rs);
		}
		
		return result;
	}
	
	/**
	 * Builds the parameter object for the FPRELATPONTO report over the period from
	 * getDatasPontoRef and returns the string that RelatoriosHelper.getPdfRelatorio produces.
	 * Errors propagate to the caller, which prints them.
	 */
	private String getRelatorioString(BigDecimal codEmp, BigDecimal codFunc, String ref) throws Exception{	
		String result = null;

		JsonObject params = new JsonObject();
		Map<String, Timestamp> dtParam = getDatasPontoRef(codEmp, codFunc, ref);
  	
		params.addProperty("PCODEMP", codEmp);
		params.addProperty("PDIR_MODELO", "");
		params.addProperty("WORK_DIR", "");
		params.addProperty("PCODFUNC", codFunc);
		params.addProperty("PQUEBRASEMANA", false);
		// Period bounds are sent as dd/MM/yyyy text. Example: ref 3/<ano> with closing day 21
		// sends 21/02/<ano> and 21/03/<ano>.
		params.addProperty("PDTINICIAL", TimeUtils.formataDDMMYYYY(dtParam.get("DTINI")));
		params.addProperty("PDTFINAL", TimeUtils.formataDDMMYYYY(dtParam.get("DTFIM")));
		String pastaPadrao =(String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
	
		// A null, empty or single-space FPPASTAPADRAO makes the subreport folder fall back to the
		// current directory ./.
		if (pastaPadrao != null && !pastaPadrao.equals("") && !pastaPadrao.equals(" ")) {
			params.addProperty("SUBREPORT_DIR", pastaPadrao);
		} else {
			params.addProperty("SUBREPORT_DIR", "./");
		}
		
		result = RelatoriosHelper.getPdfRelatorio(params, "FPRELATPONTO");
		return result;	
	}
	
	/**
	 * ref is month/year. Closing day 1: DTINI is the 1st and DTFIM the last day of that month.
	 * Otherwise DTFIM is the closing day of the month and DTINI the closing day of the month
	 * before. Example: ref 3/<ano> with day 21 gives 21/2 to 21/3.
	 */
	private Map<String, Timestamp> getDatasPontoRef(BigDecimal codEmp, BigDecimal codFunc, String ref) throws Exception{
		Map<String, Timestamp>result = new HashMap<String, Timestamp>();
		int diaApuraPonto = getDiaApuraPonto(codEmp, codFunc);

		if(diaApuraPonto == 1){
			result.put("DTINI", TimeUtils.toDateTimestamp(diaApuraPonto + "/"+ ref,"dd/MM/yyyy"));
			result.put("DTFIM",TimeUtils.toDateTimestamp(TimeUtils.getLastDayOfMonth(TimeUtils.toDateTimestamp("01/"+ref,"dd/MM/yyyy"))+"/"+ref,"dd/MM/yyyy"));
		} else {
			result.put("DTFIM",TimeUtils.toDateTimestamp(diaApuraPonto+"/"+ref,"dd/MM/yyyy"));
			// Month and year are split out of ref because getMesAnterior takes the abbreviated
			// month name and the year and returns the month/year text of the previous reference.
			String[] refer = ref.split("/");
			int mes = Integer.valueOf(refer[0]);
			String mesString = FolhaDateUtils.getMesStringAbrev(mes);
			String refAnterior = FolhaDateUtils.getMesAnterior(mesString, refer[1]);
			result.put("DTINI", TimeUtils.toDateTimestamp(diaApuraPonto + "/"+ refAnterior,"dd/MM/yyyy"));
		}

		return result;
	}

	/**
	 * Este método verifica a quantidade de saldo de horas de um funcionário de acordo com a forma de atualização do
	 * movimento mensal (ATUMOVMEN) bem como ele é tratado em cada um dos respectivos casos
	 * @param codEmp Código da empresa de vínculo
	 * @param codFunc Código do funcionário
	 * @return Retorna JSON object formatado como CAMPO:VALOR
	 */
	public JsonObject getSaldoTotalHoras(BigDecimal codEmp, BigDecimal codFunc) {
		JsonObject saldoHoras = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		
		int saldoBcoHorasGrade = 0;
		// The closing day decides whether the zero-based Calendar month is shifted to a one-based
		// month in the date strings built below.
		int diaApuraPonto = getDiaApuraPonto(codEmp, codFunc);
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(new Date().getTime());
		int mes = cal.get(Calendar.MONTH);
		int ano = cal.get(Calendar.YEAR);
		
		// Example: closing day 21 in March (index 2): mes becomes 3 and dtFim is 21/3/<ano>. With
		// closing day 1 there is no shift, so in March the string is 1/2/<ano>.
		if (diaApuraPonto > 1) {
			mes++;
		}
		
		String dtFim = diaApuraPonto + "/" + mes + "/" + ano;
		
		// The start uses the same rule twelve months earlier. The window therefore spans one year
		// of MES values, and the month index matches the one used for dtFim.
		cal.setTimeInMillis(TimeUtils.dataAdd(new Timestamp(new Date().getTime()), -12, GregorianCalendar.MONTH).getTime());
		mes = cal.get(Calendar.MONTH);
		ano = cal.get(Calendar.YEAR);
		if(diaApuraPonto > 1){
			mes++;
		}
		String dtInicio = diaApuraPonto + "/" + mes + "/" + ano;
		
        try {
        		// ATUMOVMEN chooses the source: A sums TFPPTS over the window, and B reads the
        		// latest TFPBHS reference. Any other value, including the empty string, leaves the
        		// balance at 0.
        		String atuMovmen = getAtualizaMovimentoMensal(codEmp, codFunc);
		
			if ("A".equals(atuMovmen)) {
				sql = new NativeSql(jdbc);
				// SALDO and SALDOACRESC are added per row and summed over the window. getInt turns
				// a null sum, meaning no rows, into 0.
				sql.appendSql("SELECT SUM(SALDO+SALDOACRESC) AS BCOHORAS ");
				sql.appendSql("FROM TFPPTS ");
				sql.appendSql("WHERE CODEMP = :CODEMP ");
				sql.appendSql("AND CODFUNC = :CODFUNC ");
				sql.appendSql("AND MES >= :DTINICIO ");
				sql.appendSql("AND MES <= :DTFIM ");
	
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("DTINICIO", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtInicio)));
				sql.setNamedParameter("DTFIM", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtFim)));
				rs = sql.executeQuery();
				if (rs.next()) {
					saldoBcoHorasGrade = rs.getInt("BCOHORAS");
				}
	        } else if ("B".equals(atuMovmen)) {
	        		// mes holds the value computed for the date twelve months back, which has the
	        		// same index as the current month. Example: closing day 21 in March gives
	        		// 21/4/<ano>, and closing day 1 in March gives 1/3/<ano>, always with the
	        		// current year.
	        		String _dtFim = diaApuraPonto + "/" + (mes + 1) + "/" + TimeUtils.getYear(TimeUtils.getNow());
	        		sql = new NativeSql(jdbc);
	        		sql.appendSql("SELECT SUM(SALDOINICMESMIN) AS SALDOINICMESMIN, SUM(ABS(CREDITOSMIN)) AS CREDITOSMIN, SUM(ABS(COMPACRESCIMOMIN)) AS COMPACRESCIMOMIN, ");
	        		sql.appendSql("SUM(ABS(DEBITOSMIN)) AS DEBITOSMIN, SUM(ABS(PAGAMENTOMIN)) AS PAGAMENTOMIN, SUM(ABS(FALTASMIN)) AS FALTASMIN ");
	        		sql.appendSql("FROM TFPBHS ");
	        		sql.appendSql("WHERE CODFUNC = :CODFUNC ");
	        		sql.appendSql("AND CODEMP = :CODEMP ");
	        		// Only rows with AUTORIZADO = 'N' of the most recent REFERENCIA strictly
	        		// before _dtFim are summed.
	        		sql.appendSql("AND AUTORIZADO  = 'N' ");
	        		sql.appendSql("AND REFERENCIA = (SELECT MAX(REFERENCIA) FROM TFPBHS ");
	        		sql.appendSql("\t\tWHERE CODFUNC = :CODFUNC ");
	        		sql.appendSql("\t\t  AND CODEMP = :CODEMP ");
	        		sql.appendSql("\t\t  AND REFERENCIA < :DTFIM) ");
	        		
	        		sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("DTFIM", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(_dtFim)));
				rs = sql.executeQuery();
				if (rs.next()) {
					int saldoIniMesMin   = rs.getInt("SALDOINICMESMIN");
					int creditosMin      = rs.getInt("CREDITOSMIN");
					int compAcrescimoMin = rs.getInt("COMPACRESCIMOMIN");
					int debitosMin       = rs.getInt("DEBITOSMIN");
					int pagamentoMin     = rs.getInt("PAGAMENTOMIN");
					int faltasMin        = rs.getInt("FALTASMIN");
					
					// Every component except the opening balance was read as an absolute value,
					// and FALTASMIN is on the adding side. Example: opening 100, credits 60,
					// compensation 0, faltas 30, debits 45, payment 20 gives 190 - 65 = 125
					// minutes.
					saldoBcoHorasGrade = saldoIniMesMin + creditosMin + compAcrescimoMin + faltasMin;
					saldoBcoHorasGrade -= (debitosMin + pagamentoMin);
	        		}
			}
			
			// valor and atrasou are set only after the whole block succeeds. On any error the
			// returned object is empty instead of carrying a zero balance.
			saldoHoras.addProperty("valor", FolhaTimeUtils.converterMinutosEmHoras(saldoBcoHorasGrade));
			saldoHoras.addProperty("atrasou", saldoBcoHorasGrade < 0);
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			rs = null;
		}
		return saldoHoras;
	}
	
	/**
	 * Este método retorna o resumo atualizado do banco de horas de um mês específico
	 * @param codEmp Código da empresa de vínculo
	 * @param codFunc Código do funcionário
	 * @param mes Mês solicitado para se retornar o resumo
	 * @param ano Ano solicitado para se retornar o resumo
	 * @return Retorna uma lista de JSON Objetos formatados. Caso não haja resultados retorna um objeto vazio
	 */
	public JsonObject getResumoBancoHorasMensal(BigDecimal codEmp, BigDecimal codFunc, String mes, String ano) {
		JsonObject result = new JsonObject();
		JsonArray infoGeraisPonto = null;
		NativeSql sql = null;
		ResultSet rs = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		GregorianCalendar cal = new GregorianCalendar();

		try {
			// mes is a month name that is converted to its number. ano stays a string and is
			// concatenated into day/month/year texts.
			int mesAux = FolhaDateUtils.selecionaMesNumero(mes);
			int diaApuraPonto = getDiaApuraPonto(codEmp, codFunc);
			String dtInicio,dtFim;
			
			// Closing day 1: the period runs from the 1st of the month to the 1st of the next
			// month, as given by getMesSeguinte. Otherwise it runs from the closing day of the
			// previous month to the closing day of this month. Example: day 21 and March give 21/2
			// to 21/3.
			if (diaApuraPonto == 1) {
				String referenciaSeguinte = FolhaDateUtils.getMesSeguinte(mes,ano);
				dtInicio = diaApuraPonto + "/" + mesAux  + "/" + ano;
				dtFim = diaApuraPonto + "/"+ referenciaSeguinte;
			} else {
				String mesAnterior = FolhaDateUtils.getMesAnterior(mes,ano);
				dtInicio = diaApuraPonto + "/" + mesAnterior ;
				dtFim = diaApuraPonto + "/" + mesAux  + "/" + ano;
			}
			// When mge.bloq.consulta.portalrh.ponto is on, the placeholder comment in the SQL is
			// replaced by portalPtoFilter. Macro translation runs after this replacement, so it
			// also covers the TruncMonth calls the filter brings in.
			Boolean bloqueiaPonto =  MGECoreParameter.getParameterAsBoolean("mge.bloq.consulta.portalrh.ponto");
			sql = FolhaUtils.getNativeSql(jdbc, sqlBase, "queResumoBancoHorasMensal");
			if(bloqueiaPonto) {
				sql.replaceSQLComment("--BLOQUEIAPORTALPTO",portalPtoFilter);
			}

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINICIO", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtInicio)));
			sql.setNamedParameter("DTFIM", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtFim)));
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
			rs = sql.executeQuery();

			infoGeraisPonto = new JsonArray();
			while (rs.next()) {
				int countNull = 0;
				int horasExtrasInt = rs.getInt("HORASEXTRAS");
				String horasExtras = FolhaTimeUtils.converterMinutosEmHoras(horasExtrasInt);
				// wasNull refers to the column read just before it, so each check must directly
				// follow its getInt. A null column still yields 0 minutes in the text.
				countNull = rs.wasNull() ? countNull + 1 : countNull;	
				int faltasInt = rs.getInt("FALTAS");
				String faltas = FolhaTimeUtils.converterMinutosEmHoras(faltasInt);
				countNull = rs.wasNull() ? countNull + 1 : countNull;
				int excedenteInt = rs.getInt("EXCEDENTE");
				String excedente = FolhaTimeUtils.converterMinutosEmHoras(excedenteInt);
				countNull = rs.wasNull() ? countNull + 1 : countNull;
				int atrasosInt = rs.getInt("ATRASOS");
				String atrasos = FolhaTimeUtils.converterMinutosEmHoras(atrasosInt);
				countNull = rs.wasNull() ? countNull + 1 : countNull;
				int atestadosInt = rs.getInt("ATESTADO");
				String atestados = FolhaTimeUtils.converterMinutosEmHoras(atestadosInt);
				countNull = rs.wasNull() ? countNull + 1 : countNull;
				int compensacaoInt = rs.getInt("COMPENSACAO");
				String compensacao = FolhaTimeUtils.converterMinutosEmHoras(compensacaoInt);
				countNull = rs.wasNull() ? countNull + 1 : countNull;
				
				// dtFim is the exclusive bound, so the end date shown is one day earlier. Example:
				// 21/3 is displayed as 20/3.
				cal.setTime(sdf.parse(dtFim));
				cal.add(Calendar.DAY_OF_MONTH, -1);
				
				result.addProperty("dtInicio", dtInicio);
				result.addProperty("dtFim", sdf.format(new Timestamp(cal.getTimeInMillis())));
				
				// When all six columns are null, only dtInicio and dtFim are returned and
				// infoGeraisPonto is absent. getExtratoPorFuncionario reads that absence as not
				// consolidated.
				if (countNull == 6) return result;
				
				// Unlike the monthly list, excess minutes are left out of this balance. Example:
				// extras 120, faltas 0, atrasos 15, compensacao 60 gives 120 - 75 = 45.
				int saldoHorasMesInt = (horasExtrasInt) - (faltasInt + atrasosInt + compensacaoInt);
				String saldoHorasMes = FolhaTimeUtils.converterMinutosEmHoras(saldoHorasMesInt);
				
				JsonObject horasExtrasJson = new JsonObject();
				// The descricao texts Horas Extras, Faltas, Atrasos and Excedentes are the keys
				// getExtratoPorFuncionario matches on. Renaming them silently changes the totals
				// it reports.
				horasExtrasJson.addProperty("descricao","Horas Extras");
				horasExtrasJson.addProperty("valor",horasExtras);
				horasExtrasJson.addProperty("ehNegativo", false);
				
				JsonObject faltasJson = new JsonObject();
				faltasJson.addProperty("descricao","Faltas");
				faltasJson.addProperty("valor",faltas);
				faltasJson.addProperty("ehNegativo", true);
				
				JsonObject atrasosJson = new JsonObject();
				atrasosJson.addProperty("descricao","Atrasos");
				atrasosJson.addProperty("valor",atrasos);
				atrasosJson.addProperty("ehNegativo", true);

				JsonObject atestadosJson = new JsonObject();
				atestadosJson.addProperty("descricao","Atestados");
				atestadosJson.addProperty("valor",atestados);
				atestadosJson.addProperty("ehNegativo", false);
				
				JsonObject compensacaoJson = new JsonObject();
				compensacaoJson.addProperty("descricao","Compensação");
				compensacaoJson.addProperty("valor",compensacao);
				compensacaoJson.addProperty("ehNegativo", false);
				
				JsonObject saldoHorasMesJson = new JsonObject();
				saldoHorasMesJson.addProperty("descricao","Saldo Mensal");
				saldoHorasMesJson.addProperty("valor",saldoHorasMes);
				// A balance of exactly zero is also marked as negative here.
				saldoHorasMesJson.addProperty("ehNegativo", saldoHorasMesInt <= 0);

				JsonObject pagamentoJson = new JsonObject();
				pagamentoJson.addProperty("descricao","Excedentes");
				pagamentoJson.addProperty("valor",excedente);
				pagamentoJson.addProperty("ehNegativo",false);

				infoGeraisPonto.add(horasExtrasJson);
				infoGeraisPonto.add(faltasJson);
				infoGeraisPonto.add(atrasosJson);
				infoGeraisPonto.add(atestadosJson);
				infoGeraisPonto.add(compensacaoJson);
				infoGeraisPonto.add(saldoHorasMesJson);
				infoGeraisPonto.add(pagamentoJson);
				
				result.add("infoGeraisPonto",infoGeraisPonto);
			}
		} catch (Exception e) {
			// Errors leave whatever was already added. Callers check for infoGeraisPonto instead
			// of receiving an exception.
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			rs = null;
		}

		return result;
	}
		
	/**
	 * Este método realiza a chamada do método "getExtratoPorFuncionario(BigDecimal, BigDecimal, String, String, JdbcWrapper)"
	 * e retorna o extrato de batidas dentro do período de apuração de ponto
	 * @param codEmp Código da empresa de vínculo
	 * @param codFunc Código do funcionário
	 * @param startRef Data de referência
	 * @param jdbc Objeto jdbc que é usado para as pesquisas no banco de dados
	 * @return Retorna um JSON object com os dados referentes ao extrato formatados de acordo com a solicitação
	 */
	public static JsonObject getExtratoPorFuncionario(BigDecimal codEmp, BigDecimal codFunc, Timestamp startRef, JdbcWrapper jdbc) throws Exception{
		try{
			// FolhaUtils resolves the closing period that contains startRef and returns it as
			// DATINI/DATFIM strings, which the string overload parses as dd/MM/yyyy.
			JsonObject periodo = FolhaUtils.getPeriodoApuraPontoJson(codEmp, codFunc, startRef);
			String inicio = JsonUtils.getString(periodo, "DATINI");
			String fim = JsonUtils.getString(periodo, "DATFIM");
			return getExtratoPorFuncionario(codEmp, codFunc, inicio, fim, jdbc);
		} catch(Exception e){
			throw e;
		}
	}
	/**
	 * Este método retorna o extrato de batidas dentro do período de apuração de ponto
	 * @param codEmp Código da empresa de vínculo
	 * @param codFunc Código do funcionário
	 * @param inicio Data inicial para considerar as batidas como parâmetro de filtro
	 * @param fim Data final para considerar as batidas como parâmetro de filtro
	 * @return Retorna um JSON object com os dados referentes ao extrato formatados de acordo com a solicitação
	 */
	public static JsonObject getExtratoPorFuncionario(BigDecimal codEmp, BigDecimal codFunc, String inicio, String fim, JdbcWrapper jdbc) {
		JsonArray extrato = null;
		JsonObject result = new JsonObject();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat sdfMes = new SimpleDateFormat("MMMM");
		SimpleDateFormat sdfAno = new SimpleDateFormat("yyyy");
		// Keys are midnight timestamps parsed with the same dd/MM/yyyy pattern that
		// fillEmptyPoints uses, so both sides produce equal Timestamp keys for the same day.
		Map<Timestamp, JsonObject> mapaPontos = new HashMap<Timestamp, JsonObject>();
		try{

			BigDecimal totalPeriodo = BigDecimal.ZERO;
			BigDecimal totalCarga = BigDecimal.ZERO;
			BigDecimal totalExtras = BigDecimal.ZERO;
			BigDecimal totalExcedentes = BigDecimal.ZERO;
			BigDecimal totalNormais = BigDecimal.ZERO;
			BigDecimal totalAtraso = BigDecimal.ZERO;

			Timestamp dtInicio = FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(inicio));
			Timestamp dtFim = FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(fim));
			// Each element is one day with punches. PontoUtils.diaPonto turns it into the day row
			// together with its computed minutes.
			JsonArray batidas = PontoUtils.getBatidasFuncionario(codEmp, codFunc, dtInicio, dtFim);

			Iterator<JsonElement> iteBatidas = batidas.iterator();
			while(iteBatidas.hasNext()){
				JsonObject obj = iteBatidas.next().getAsJsonObject();
				BigDecimal extraDia = BigDecimal.ZERO;
				BigDecimal excedentesDia = BigDecimal.ZERO;
				BigDecimal saldoMinutosDia = BigDecimal.ZERO;
				BigDecimal atrasoDia = BigDecimal.ZERO;
				BigDecimal cargaHorariaDia = BigDecimal.ZERO;
				JsonObject diaPonto = null;
				diaPonto = PontoUtils.diaPonto(jdbc, obj);
				// Internal fields are removed from the row sent to the client. The numeric fields
				// below are read first and then removed.
				diaPonto.remove("TOLERANCIA");
				diaPonto.remove("CODEMP");
				diaPonto.remove("CODFUNC");
				diaPonto.remove("QTDBATIDAS");
				diaPonto.remove("normaisDia");
				if(diaPonto.has("extraDia")){
					extraDia = JsonUtils.getBigDecimal(diaPonto, "extraDia");
					diaPonto.remove("extraDia");
				}
				if(diaPonto.has("excedentesDia")){
					excedentesDia = JsonUtils.getBigDecimal(diaPonto, "excedentesDia");
					diaPonto.remove("excedentesDia");
				}
				if(diaPonto.has("cargaHorariaDia")){
					cargaHorariaDia = JsonUtils.getBigDecimal(diaPonto, "cargaHorariaDia");
					diaPonto.remove("cargaHorariaDia");
				}
				if(diaPonto.has("saldoMinutosDia")){
					saldoMinutosDia = JsonUtils.getBigDecimal(diaPonto, "saldoMinutosDia");
					diaPonto.remove("saldoMinutosDia");
				}
				
				if(diaPonto.has("atrasoDia")){
					atrasoDia = JsonUtils.getBigDecimal(diaPonto, "atrasoDia");
					diaPonto.remove("atrasoDia");
				}

				totalExtras = totalExtras.add(extraDia);
				totalExcedentes = totalExcedentes.add(excedentesDia);
				totalAtraso = totalAtraso.add(atrasoDia);
				totalCarga = totalCarga.add(cargaHorariaDia);

				// totalPeriodo is the scheduled load plus the day balances. It therefore falls
				// below totalCarga exactly when the summed day balance is negative.
				totalPeriodo = totalPeriodo.add(cargaHorariaDia);
				totalPeriodo = totalPeriodo.add(saldoMinutosDia);
				// A later element with the same data text replaces the earlier one in the map.
				mapaPontos.put(new Timestamp(sdf.parse(JsonUtils.getString(obj, "data")).getTime()), diaPonto);
			}

			// Days without punches get placeholder rows, giving one entry per day of the period in
			// date order.
			extrato = fillEmptyPoints(mapaPontos, inicio, fim);
			// A period ending after now is treated as the current one, and its label gets the '
			// até agora,' text.
			boolean refAtual = new Timestamp(sdf.parse(fim).getTime()).compareTo(TimeUtils.getNow()) > 0;
			JsonObject saldoPer = new JsonObject();

			if(refAtual){
				saldoPer.addProperty("refAtual", " até agora,");
			}
			String extras = null;
			String excedentes = null;
			String atrasos = null;
			String faltas = null;
			boolean consolidado = false;
			try{
				ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
				// The month is passed as the full month name in the default locale of sdfMes, and
				// the year as four digits; both come from the period start.
				JsonObject resumoBcoHoras = helper.getResumoBancoHorasMensal(codEmp, codFunc, sdfMes.format(sdf.parse(inicio)), sdfAno.format(sdf.parse(inicio)));
				// infoGeraisPonto is present only when the monthly summary produced values. In
				// that case its h:mm strings replace the day-by-day totals for extras, excess and
				// delays.
				if(resumoBcoHoras.has("infoGeraisPonto")){
					consolidado = true;
					JsonArray infos =  JsonUtils.getJsonArray(resumoBcoHoras, "infoGeraisPonto");
					Iterator<JsonElement> ite = infos.iterator();
					while(ite.hasNext()){
						JsonObject o = ite.next().getAsJsonObject();
						String chave = JsonUtils.getString(o, "descricao");
						if("Faltas".equals(chave)){
							faltas = JsonUtils.getString(o, "valor");
						} else if("Atrasos".equals(chave)){
							atrasos = JsonUtils.getString(o, "valor");
						} else if("Horas Extras".equals(chave)){
							extras = JsonUtils.getString(o, "valor");
						} else if("Excedentes".equals(chave)){
							excedentes = JsonUtils.getString(o, "valor");
						}
					}
					
					// Absences are folded into the delay total. Each h:mm text loses its colon and
					// is divided by 100, so 2:30 becomes 230 and then 2.30.
					// FolhaTimeUtils.getMinutos then turns each into minutes before the two are
					// added.
					if(faltas != null){
						BigDecimal f = new BigDecimal(faltas.replace(":", ""));
						BigDecimal a = BigDecimal.ZERO;
						if(atrasos != null){
							a = new BigDecimal(atrasos.replace(":", ""));
						}
						
						f = BigDecimal.valueOf(FolhaTimeUtils.getMinutos(f.divide(BigDecimal.valueOf(100))));
						a = BigDecimal.valueOf(FolhaTimeUtils.getMinutos(a.divide(BigDecimal.valueOf(100))));
						f = f.add(a);
						atrasos = FolhaTimeUtils.converterMinutosEmHoras(f.intValue());
					}
				}
			} catch(Exception e){
				// Failures are printed. consolidado stays false if the failure happens before
				// infoGeraisPonto is found, and the day sums are used instead.
				e.printStackTrace();
			}
			
			saldoPer.addProperty("totalCarga", FolhaTimeUtils.converterMinutosEmHoras(totalCarga.intValue()));
			saldoPer.addProperty("totalPeriodo", FolhaTimeUtils.converterMinutosEmHoras(totalPeriodo.intValue()));
			saldoPer.addProperty("totalNormais", FolhaTimeUtils.converterMinutosEmHoras(totalNormais.intValue()));
			saldoPer.addProperty("totalExtras", consolidado ? extras : FolhaTimeUtils.converterMinutosEmHoras(totalExtras.intValue()));
			saldoPer.addProperty("totalExcedentes", consolidado ? excedentes : FolhaTimeUtils.converterMinutosEmHoras(totalExcedentes.intValue()));
			saldoPer.addProperty("totalAtrasos", consolidado ? atrasos : FolhaTimeUtils.converterMinutosEmHoras(totalAtraso.intValue()));
			// In consolidated mode the extras and excess flags are forced to true. temAtrasos is
			// true whenever an atrasos text exists.
			saldoPer.addProperty("temExtras", consolidado ? true : totalExtras.compareTo(BigDecimal.ZERO) > 0);
			saldoPer.addProperty("temExcedentes", consolidado ? true : totalExcedentes.compareTo(BigDecimal.ZERO) > 0);
			saldoPer.addProperty("temAtrasos", atrasos != null ? true : totalAtraso.compareTo(BigDecimal.ZERO) > 0);
			// Example: a load of 9600 with day balances summing to -30 gives totalPeriodo 9570, so
			// totalNegativo is true.
			saldoPer.addProperty("totalNegativo", totalPeriodo.compareTo(totalCarga) < 0);
			saldoPer.addProperty("totalCargaRaw",totalCarga);
			saldoPer.addProperty("totalPeriodoRaw",totalPeriodo);

			// Both lists use the period start as inclusive and its end as exclusive, and each
			// opens its own database session.
			JsonArray editados = getDiasComAjustes(codEmp, codFunc, inicio, fim);
			JsonArray batidasOnline = getDiasComBatidaOnline(codEmp, codFunc, inicio, fim);
			
			result.add("extrato", extrato);
			result.add("editados", editados);
			result.add("batidasOnline", batidasOnline);
			result.add("infoPonto", saldoPer);			
			
		} catch (Exception e){
			// Any failure is printed, and the object is returned with whatever keys were already
			// added, possibly none.
			e.printStackTrace();
		} finally {
			mapaPontos = null;
		}

		return result;
	}

	/**
	 * Walks day by day from inicio up to but not including fim. Example: 21/2 to 21/3 yields 21/2
	 * through 20/3.
	 */
	private static JsonArray fillEmptyPoints(Map<Timestamp, JsonObject> mapa, String inicio, String fim) throws Exception{
		JsonArray extrato = new JsonArray();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try{
			Date start = sdf.parse(inicio);
			GregorianCalendar calStart = new GregorianCalendar();
			calStart.setTime(start);

			Date end = sdf.parse(fim);
			GregorianCalendar calEnd = new GregorianCalendar();
			calEnd.setTime(end);

			while(calStart.compareTo(calEnd) < 0){
				Timestamp key =  new Timestamp(calStart.getTimeInMillis());
				// The lookup needs the stored key to be the same midnight Timestamp. A day stored
				// under another time of day would get a placeholder row instead.
				if(mapa.containsKey(key)){
					extrato.add(mapa.get(key));
				} else {
					// Placeholder rows carry the first four entry/exit pairs as JSON null,
					// saldoDia null and atrasou false.
					String nula = null;
					String data = sdf.format(key);
					JsonObject diaPonto = new JsonObject();
					diaPonto.addProperty("data", data);
					diaPonto.addProperty("entrada1", nula);
					diaPonto.addProperty("saida1", nula);
					diaPonto.addProperty("entrada2", nula);
					diaPonto.addProperty("saida2", nula);
					diaPonto.addProperty("entrada3", nula);
					diaPonto.addProperty("saida3", nula);
					diaPonto.addProperty("entrada4", nula);
					diaPonto.addProperty("saida4", nula);
					diaPonto.addProperty("saldoDia", nula);
					diaPonto.addProperty("atrasou", false);

					extrato.add(diaPonto);
				}
				calStart.add(GregorianCalendar.DAY_OF_MONTH, 1);
			}

			return extrato;
		} catch(Exception e){
			throw e;
		}	
	}
	
	/**
	 * Este método retorna todas as batidas efetuadas por mês
	 * @param codEmp Código da empresa de vínculo
	 * @param codFunc Código do funcionário
	 * @param mes Mês que será usado como filtro para considerar as batidas
	 * @param ano Ano que será usado como filtro para considerar as batidas
	 * @return Retorna um JSON Object com todas as informações e batidas do mês formatados de acordo com a requisição
	 */
	public JsonObject getBatidasNoMes(BigDecimal codEmp,BigDecimal codFunc,String mes,String ano){
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		try {
			int mesAux = FolhaDateUtils.selecionaMesNumero(mes);
			int diaApuraPonto = getDiaApuraPonto(codEmp, codFunc);
			// Builds a date inside the target reference from the closing day, month number and
			// year. getExtratoPorFuncionario then resolves the full period around it; for example,
			// day 21 and March give 21/3/<ano>.
			String dtInicio = diaApuraPonto + "/" + mesAux  + "/" + ano;

            result = getExtratoPorFuncionario(codEmp, codFunc, new Timestamp(sdf.parse(dtInicio).getTime()), jdbc);
		} catch (Exception e) {
			// Errors are printed and an empty object is returned.
			e.printStackTrace();
		} finally {

			try {
				if (rs != null)
					rs.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
			sql = null;
			rs = null;
		}
		return result;
	}
	
	/**
	 * Este método recebe as requisições de ajuste de ponto e salva no TFPAPO
	 * @param codEmp Código da empresa de vínculo
	 * @param codFunc Código do funcionário
	 * @param data Data em que será realizado o ajuste
	 * @param ajustes Lista de ajustes que serão realizados formatados em objeto JSON array
	 * @return Retorna um objeto JSON com informações referentes ao ajuste realizado formatados de acordo com a requisição
	 * @throws Exception
	 */
	public JsonObject setAjustePonto(BigDecimal codEmp, BigDecimal codFunc, String data, JsonArray ajustes) throws Exception {
		JsonObject dados = new JsonObject();
		// The insert sets neither NUAJUSTE nor STATUS. Later reads filter on STATUS 'P' and look
		// rows up by NUAJUSTE.
		String query = "INSERT INTO TFPAPO(CODEMP, CODFUNC, DHSOLICIT, DHAJUSTADA, CAMPOAJUSTADO, CODHISTOCOR, OBSERVACAO, TIPO) VALUES (:CODEMP, :CODFUNC, :DHSOLICIT, :DHAJUSTADA, :CAMPOAJUSTADO, :CODHISTOCOR, :OBSERVACAO, :TIPO)";
		String updateQuery = "UPDATE TFPAPO SET CAMPOAJUSTADO = :CAMPOAJUSTADO, DHAJUSTADA = :DHAJUSTADA WHERE NUAJUSTE = :NUAJUSTE AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		
		NativeSql sql = null;
		SimpleDateFormat sdf_old = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		try{
			sql = new NativeSql(jdbc);
			Iterator<JsonElement> iterator = ajustes.iterator();
			// A single request time is shared by every adjustment in the batch.
			Timestamp dhSolicit = TimeUtils.getNow();
			while(iterator.hasNext()){
				// The adjusted time is data, a space, horario and :00.0. With the dd/MM/yyyy
				// HH:mm:ss pattern the trailing .0 is left unparsed, so 10/03/<ano> plus 08:15
				// becomes 08:15:00 on that day.
				StringBuffer dhAjustadaBuff = new StringBuffer(data);
				dhAjustadaBuff.append(" ");
				JsonObject ajuste = iterator.next().getAsJsonObject();
				
				BigDecimal nuAjuste = JsonUtils.getBigDecimal(ajuste, "nuAjuste");				
				// An existing request is updated only when it is flagged editado, and one without
				// the flag is left unchanged. A request without nuAjuste is inserted as new.
				if (nuAjuste != null) {
					if (JsonUtils.getBoolean(ajuste, "editado")) {
						sql.resetSqlBuf();
						sql.appendSql(updateQuery);
						String campoAjustado = JsonUtils.getString(ajuste, "ajuste");
						dhAjustadaBuff.append(JsonUtils.getString(ajuste, "horario"));
						dhAjustadaBuff.append(":00.0");
						Timestamp dhAjustada = new Timestamp(sdf_old.parse(dhAjustadaBuff.toString()).getTime());
						sql.setNamedParameter("CAMPOAJUSTADO", campoAjustado);
						sql.setNamedParameter("DHAJUSTADA", dhAjustada);
						sql.setNamedParameter("NUAJUSTE", nuAjuste);
						sql.setNamedParameter("CODEMP", codEmp);
						sql.setNamedParameter("CODFUNC", codFunc);
						sql.executeUpdate();
					}
				} else {
					// The insert text replaces the buffer, and cleanParameters drops values left
					// over from an earlier update in the same loop before its eight parameters are
					// bound.
					sql.resetSqlBuf();
					sql.appendSql(query);
					BigDecimal codHistOcor = JsonUtils.getBigDecimal(ajuste, "motivo");
					String campoAjustado = JsonUtils.getString(ajuste, "ajuste");
					String observacao = JsonUtils.getString(ajuste, "observacao");
					String tipo = JsonUtils.getString(ajuste, "tipo");
					dhAjustadaBuff.append(JsonUtils.getString(ajuste, "horario"));
					dhAjustadaBuff.append(":00.0");
					Timestamp dhAjustada = new Timestamp(sdf_old.parse(dhAjustadaBuff.toString()).getTime());
					
					sql.cleanParameters();
					sql.setNamedParameter("CODEMP", codEmp);
					sql.setNamedParameter("CODFUNC", codFunc);
					sql.setNamedParameter("DHSOLICIT", dhSolicit);
					sql.setNamedParameter("DHAJUSTADA", dhAjustada);
					sql.setNamedParameter("CAMPOAJUSTADO", campoAjustado);
					sql.setNamedParameter("CODHISTOCOR", codHistOcor);
					sql.setNamedParameter("OBSERVACAO", observacao);
					sql.setNamedParameter("TIPO", tipo);
					sql.executeUpdate();
				}
			}
			// The response echoes the request array unchanged; identifiers of newly inserted rows
			// are not added to it.
			dados.addProperty("codEmp", codEmp);
			dados.addProperty("codFunc", codFunc);
			dados.addProperty("dhSolicit", dhSolicit.toString());
			dados.add("ajustes", ajustes);
		} catch(Exception e){
			e.printStackTrace();
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		return dados;
	}
	
	
	/**
	 * Este método atualiza as requisições de ponto que estão depois da requisição cancelada
	 * @param origemID ID da requisição cancelada
	 * @throws Exception
	 */
	public void updateRequisicoesCancelamento(BigDecimal origemID) throws Exception {
		NativeSql sql = null;
		NativeSql updateSql = null;
		ResultSet res = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			// The origin request is read first to get its employee, adjusted time and state.
			sql.appendSql("SELECT CODEMP, CODFUNC, DHAJUSTADA, CAMPOAJUSTADO, STATUS FROM TFPAPO WHERE NUAJUSTE = :ORIGEMID");
			sql.setNamedParameter("ORIGEMID", origemID);
			res = sql.executeQuery();

			if (res.next()) {
				Timestamp dhAjustada = res.getTimestamp("DHAJUSTADA");
				String status = res.getString("STATUS");
				BigDecimal codEmpAjuste = res.getBigDecimal("CODEMP");
				BigDecimal codFuncAjuste = res.getBigDecimal("CODFUNC");
				
				// Only a request already in state C is processed. Any other state raises
				// PES_E01415 before anything is updated.
				if (!"C".equals(status))
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01415", new Exception("Requisição de ajuste de ponto com nuajuste = " + origemID + " não foi cancelada"));
				
				sql.resetSqlBuf();
				sql.cleanParameters();
				res.close();
				
				// Later pending requests of the same employee are those after the cancelled time
				// and up to the end of that day.
				Timestamp dhFim = new Timestamp(TimeUtils.getDayEnd(dhAjustada.getTime()));
				
				sql.appendSql("SELECT NUAJUSTE, DHAJUSTADA, CAMPOAJUSTADO, STATUS FROM TFPAPO WHERE DHAJUSTADA > :DHINI AND DHAJUSTADA <= :DHFIM AND STATUS = 'P' AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
				sql.setNamedParameter("DHINI", dhAjustada);
				sql.setNamedParameter("DHFIM", dhFim);
				sql.setNamedParameter("CODEMP", codEmpAjuste);
				sql.setNamedParameter("CODFUNC", codFuncAjuste);
				res = sql.executeQuery();
				
				updateSql = new NativeSql(jdbc);
				updateSql.appendSql("UPDATE TFPAPO SET CAMPOAJUSTADO = :CAMPOAJUSTADO WHERE NUAJUSTE = :NUAJUSTE");
				updateSql.setReuseStatements(true);
				
				while (res.next()) {
					updateSql.cleanParameters();
					BigDecimal nuAjuste = res.getBigDecimal("NUAJUSTE");
					// Each later request moves one slot back, so entrada2 (3) becomes saida1 (2).
					// entrada1 maps to 0, and an unknown name maps to -1; both are written as an
					// empty string.
					int campoAjustadoReq = campoAjustadoToInt(res.getString("CAMPOAJUSTADO")) - 1;
					updateSql.setNamedParameter("CAMPOAJUSTADO", campoAjustadoToString(campoAjustadoReq));
					updateSql.setNamedParameter("NUAJUSTE", nuAjuste);
					updateSql.executeUpdate();
				}
			} else
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01414", new Exception("#Não foi possível# recuperar informações da requisição de ajuste de ponto cancelada!"));
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
				
			}
			// sql has already been released above; closeStatements releases updateSql and closes
			// the second result set.
			closeStatements(updateSql, res);
		}
	
	}
	
	/**
	 * Maps slot names to 1..8 in punch order, and any other text to 0. It must stay the exact
	 * inverse of campoAjustadoToString.
	 */
	private int campoAjustadoToInt(String campo) {
		if ("entrada1".equals(campo))
			return 1;
		if ("saida1".equals(campo))
			return 2;
		if ("entrada2".equals(campo))
			return 3;
		if ("saida2".equals(campo))
			return 4;
		if ("entrada3".equals(campo))
			return 5;
		if ("saida3".equals(campo))
			return 6;
		if ("entrada4".equals(campo))
			return 7;
		if ("saida4".equals(campo))
			return 8;
		
		return 0;
	}
	
	/**
	 * Inverse of campoAjustadoToInt for 1..8. Any other value, including 0 and negative numbers,
	 * gives an empty string.
	 */
	private String campoAjustadoToString(int campo) {
		if (campo == 1)
			return "entrada1";
		if (campo == 2)
			return "saida1";
		if (campo == 3)
			return "entrada2";
		if (campo == 4)
			return "saida2";
		if (campo == 5)
			return "entrada3";
		if (campo == 6)
			return "saida3";
		if (campo == 7)
			return "entrada4";
		if (campo == 8)
			return "saida4";
		
		return "";
	}

	/**
	 * Efetua uma batida de ponto
	 * 
	 * @param codEmp Código da empresa
	 * @param codFunc Código do funcionário
	 * @param dtMov Data da batida de ponto
	 * @param hora Data e hora da batida
	 * @param codUsu Código do usuário que efetuou a batida
	 * @param geoLocalizacao Parâmetro com a geolocalização em string
	 * @param isOffline Presente caso a batida tenha sido feita offline
	 * @return Um JsonObject com as informações da batida
	 * @throws Exception
	 */
	public JsonObject setNovoPonto(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtMov, Timestamp hora, BigDecimal codUsu,
			String geoLocalizacao, boolean isOffline, BigDecimal codDep, String foto, boolean ignoraDiscrepancia) throws Exception {
		
		JsonObject dados = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;
		byte[] imgBytes = null;
		// Server time is read once. It is used for the discrepancy checks and as the creation time
		// of any warning this punch produces.
		Timestamp horaDoServidor = TimeUtils.getNow();

		boolean estaDistanciaPermitida = false;
		boolean ativouLocalizacao = false;

		JsonArray localizacoesPermitidas = new JsonArray();

		// Online punches must be within five minutes of server time unless ignoraDiscrepancia is
		// set. Offline punches may be old but must never be in the future.
		if (!isOffline) {
			if (TimeUtils.getDifferenceInMinutes(hora, horaDoServidor) > 5 && !ignoraDiscrepancia)
				throw (BatidaDiscrepanteException) SKError.registry(TSLevel.ERROR, "PES_E01417", new BatidaDiscrepanteException());
		} else {
			if (hora.after(horaDoServidor))
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01533", new Exception("Data enviada para registro muito discrepante do horário do servidor!"));
		}
		
		// The punch time as a decimal hour value is the key matched in TFPAFDT and stored in the
		// TFPRPO slot columns.
		BigDecimal horaDecimal = TimeUtils.getHoraDecimal(hora);
		
		// Checa se já houve batida no minuto informado
		verificaRegistroAFDT(codEmp, codFunc, dtMov, horaDecimal);

		try {
			sql = new NativeSql(jdbc);
			// HORA, CODUSU and DTALTER are bound now even though this SELECT does not use them.
			// The UPDATE or INSERT and the TFPAFDT insert built later on the same NativeSql rely
			// on them, since only SEQUENCIA and GEOLOC are added afterwards.
			sql.appendSql("SELECT * FROM TFPRPO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", dtMov);
			sql.setNamedParameter("HORA", horaDecimal);
			sql.setNamedParameter("CODUSU", codUsu);
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			
			res = sql.executeQuery();
			// The result set stays open and is read only after the location checks.
			sql.resetSqlBuf();
			
			// Quando há geolocalização, verifica se a batida está dentro das localizações permitidas do departamento
			if (geoLocalizacao != null && !geoLocalizacao.isEmpty()) {
				ativouLocalizacao = true;

				// Without a department, the employee's CODDEP from TFPFUN is used. If it is still
				// null, no locations are loaded and the punch counts as allowed.
				if (codDep == null) {
					NativeSql sqlDep = null;
					
					sqlDep = new NativeSql(jdbc);
					ResultSet resDep = null;
					
					try {
						sqlDep.appendSql("SELECT CODDEP FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
						sqlDep.setNamedParameter("CODEMP", codEmp);
						sqlDep.setNamedParameter("CODFUNC", codFunc);
						resDep = sqlDep.executeQuery();
						
						if (resDep.next()) {
							codDep = resDep.getBigDecimal("CODDEP");
						}
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					} finally {
						closeStatements(sqlDep, resDep);
					}
				}

				if (codDep != null) {
					localizacoesPermitidas = ExtratoPontoHelper.getLocalizacoesPermitidas(jdbc, codDep);
				}

				// An empty list of locations means the department has no restriction.
				if (localizacoesPermitidas.size() != 0) {
					estaDistanciaPermitida = verificaDistanciaPermitida(geoLocalizacao, localizacoesPermitidas);
				} else {
					estaDistanciaPermitida = true;
				}
			}
			
			String campo = "";

			if (res.next()) {
				// A time equal to the last filled slot rejects the punch; getUltimoCampoComValor
				// explains when it returns zero instead.
				if (getUltimoCampoComValor(res).equals(TimeUtils.getHoraDecimal(hora)))
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00443", new Exception("#Não é possível# bater ponto #mais de uma vez# no mesmo minuto!"));
				
				// Gives the next free slot in the order ENTRADA1, SAIDA1, ... SAIDA8, or NRPO when
				// all sixteen hold a value. The name is spliced into the UPDATE text.
				campo = getCampoPontoASerAtualizado(res);
				sql.appendSql("UPDATE TFPRPO SET ");
				sql.appendSql(campo);
				sql.appendSql(" = :HORA, DTALTER = :DTALTER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV");
				
				// With all slots filled TFPRPO is not changed, and the FechamentoPonto JSON
				// receives the time under ENTRADA1.
				if (!"NRPO".equals(campo)) {
					sql.executeUpdate();
				} else {
					campo = "ENTRADA1"; 
				}
			} 
			else { // Insert
				// The first punch of the day creates the row with only ENTRADA1 filled.
				sql.appendSql("INSERT INTO TFPRPO (CODEMP, CODFUNC, DTMOV, ENTRADA1) ");
				sql.appendSql("VALUES (:CODEMP, :CODFUNC, :DTMOV, :HORA)");
				sql.executeUpdate();
				
				campo = "ENTRADA1";
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			// Registra a batida também na tabela FechamentoPonto
			FechamentoPonto fp = FechamentoPonto.findByPK(jdbc, codEmp, codFunc, dtMov);
			if (fp == null) {
				fp = new FechamentoPonto(codEmp, codFunc, dtMov);
			}
			
			JsonObject o = fp.getBATIDAS();
			if (o == null) o = new JsonObject();

			o.addProperty(campo, sdf.format(hora) + ":00");
			fp.setBATIDAS(o);
			fp.saveOrUpdate(jdbc);
			
			// Atualiza o AFDT com informações de geolocalização. Qualquer batida feita por este portal é tida como H
			sql.resetSqlBuf();
			// Every punch from this method is recorded with TIPREGISTRO H, the type
			// getDiasComBatidaOnline later filters on. GEOLOC may be null or empty.
			sql.appendSql("INSERT INTO TFPAFDT (CODEMP, CODFUNC, DTMOV, HORA, TIPREGISTRO, CODUSU, FECHADO, DIGITADO, SEQUENCIA, GEOLOC) ");
			sql.appendSql("VALUES (:CODEMP, :CODFUNC, :DTMOV, :HORA, 'H', :CODUSU, 'N', 'N', :SEQUENCIA, :GEOLOC)");
			sql.setNamedParameter("SEQUENCIA", BigDecimal.ZERO);
			sql.setNamedParameter("GEOLOC", geoLocalizacao);
			sql.executeUpdate();

			// Grava a foto da batida se houver
			Boolean temFoto =  (Boolean) FolhaUtils.getParameterByKey("FPPONTOFOTO");
			// A null or undecodable foto ends in the catch, so the punch is saved without an
			// image. The size limit is compared with the length of the base64 text, not of the
			// decoded bytes.
			if(temFoto){
				try{
					foto = foto.replace("data:image/png;base64,", "");
					foto = foto.replace("data:image/jpeg;base64,", "");
					imgBytes = Base64Impl.decode(foto);
					if(foto.length() > FileUtils.IMG_MAX_SIZE){
						imgBytes  = FileUtils.scaleImage(imgBytes);
					}
				} catch(Exception e){
					foto = null;
					imgBytes = null;
				}
			}
			
			// Formatting and parsing with dd/MM/yyyy HH:mm drops seconds and milliseconds, so
			// BatidasPonto is keyed by the minute; getFotoBatida needs the same precision.
			String auxHora = sdf.format(hora);
			Timestamp horaBatida = new Timestamp(sdf.parse(auxHora).getTime());
			sdf = null;
			auxHora = null;
			
			BatidasPonto obj = new BatidasPonto(codEmp, codFunc, horaBatida, geoLocalizacao, "H", imgBytes);
			obj.save(jdbc);

			// Warnings add up independently. An offline punch outside the radius gets two, and an
			// offline punch without location also gets two.
			if (isOffline) {
				String motivo = "Esta batida de ponto foi feita OFFLINE";
				inserirAvisosPonto(codEmp, codFunc, codUsu, horaDoServidor, hora, motivo);
			}

			// A punch outside the radius also notifies the leaders by Telegram. Any error there
			// other than a missing Telegram id propagates out of this method after the statements
			// above have run.
			if (!estaDistanciaPermitida && ativouLocalizacao) {
				String motivo = "Esta batida de ponto não está no RAIO de localização permitida";
				inserirAvisosPonto(codEmp, codFunc, codUsu, horaDoServidor, hora, motivo);
				sendTelegramNotificationToLeaders(jdbc, codUsu);
			}

			if (!ativouLocalizacao) {
				String motivo = "Batida de ponto SEM localização ativada";
				inserirAvisosPonto(codEmp, codFunc, codUsu, horaDoServidor, hora, motivo);
			} 
			
			// The receipt query joins on the TFPAFDT row inserted above, matched by dtMov and the
			// decimal hour.
			dados = getInformacoesComprovanteBatida(codEmp, codFunc, dtMov, TimeUtils.getHoraDecimal(hora));
			res.close();
			NativeSql.releaseResources(sql);

		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		return dados;
	}
	
	/**
	 * Matches on the exact decimal hour, so two punches in the same minute collide. It runs before
	 * any write, so the second one is rejected with PES_E01418.
	 */
	private void verificaRegistroAFDT(final BigDecimal codEmp, final BigDecimal codFunc, final Timestamp dtMov, final BigDecimal hora) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TFPAFDT WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV AND HORA = :HORA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", dtMov);
			sql.setNamedParameter("HORA", hora);
			res = sql.executeQuery();

			if (res.next())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01418", new Exception("#Não é possível# bater ponto #mais de uma vez# no mesmo minuto!"));
		} finally {
			closeStatements(sql, res);
		}
	}

	/**
	 * Releases the statement first and then closes the result set. Setting the parameters to null
	 * affects only the local copies, and a close failure is thrown as SQLException.
	 */
	private void closeStatements(NativeSql sql, ResultSet res) throws SQLException {
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		if (res != null) {
			res.close();
			res = null;
		}
	}
	
	/**
	 * Each leader is notified separately, and a leader without a Telegram id is skipped so the
	 * others still receive the message. The led employee's name is fetched again for every leader.
	 */
	private void sendTelegramNotificationToLeaders(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
		RequestHelper helper = new RequestHelper(jdbc);

		final JsonArray infoLideres = FolhaUtils.getCodEmpCodFuncLiderPorCodUsuLiderado(jdbc, codUsu);
		for (JsonElement infoLider : infoLideres) {
			JsonObject info = infoLider.getAsJsonObject();
			BigDecimal codEmpLider = JsonUtils.getBigDecimal(info, "CODEMP");
			BigDecimal codFuncLider = JsonUtils.getBigDecimal(info, "CODFUNC");
			String nomeFuncLiderado = helper.getNomeLiderado(codUsu);
			try {
				LambdaHelper.sendTelegramNotification(codEmpLider, codFuncLider,
					"[alert]Hey[alert]... <b>" + nomeFuncLiderado + 
					"</b> acabou de bater ponto <b>FORA DO RAIO de localização</b> [ponto]");
			} catch (NoTelegramIdException e) {
			}
		}

	}

	/**
	 * Este método retorna uma lista formatada em JSON array das Latitudes e Longitudes permitidas de acordo com o departamento do colaborador
	 * 
	 * @param jdbc Objeto jdbc que servirá de apoio para as pesquisas
	 * @param codDep Código do departamento que o funcionário está atuando
	 * @return Todas as localizações permitidas para marcar o ponto de acordo com o departamento informado
	 * @throws Exception
	 */
	public static JsonArray getLocalizacoesPermitidas(JdbcWrapper jdbc, BigDecimal codDep) throws Exception {
		JsonArray result = new JsonArray();

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			// Each row gives a 'lat,long' text and a radius. A null RAIO is read by getInt as 0,
			// which verificaDistanciaPermitida replaces with FPRAIOPONTO.
			sql.appendSql("SELECT GEOLOC, RAIO FROM  TFPPONRAIO WHERE CODDEP =:CODDEP ");
			sql.setNamedParameter("CODDEP", codDep);
			rs = sql.executeQuery();

			while (rs.next()) {
				JsonObject item = new JsonObject();
				item.addProperty("GEOLOC", rs.getString("GEOLOC"));
				item.addProperty("RAIO", rs.getInt("RAIO"));
				result.add(item);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;

			try {
				rs.close();
				rs = null;
			} catch (Exception e) {
				rs = null;
			}
		}

		return result;
	}

	/**
	 * Este método verifica se a posição atual está dentro do raio de alguma das localizações permitidas
	 * (RAIO da localização ou, se ausente, o parâmetro FPRAIOPONTO)
	 * @param posicaoAtual Latitude e longitude da posição atual. Formato: -00.123456,-00.654321 
	 * @param posicoesBanco Lista de Latitudes e Longitudes permitidas
	 * @return Verdadeiro caso a posição atual seja permitida e falso caso contrário
	 * @throws IllegalStateException
	 * @throws Exception
	 */
	public boolean verificaDistanciaPermitida(String posicaoAtual, JsonArray posicoesBanco) throws IllegalStateException, Exception {
		// The current position is parsed outside the try, so a malformed value fails with the raw
		// exception rather than PES_E01419.
		Double latAtual = Double.parseDouble(posicaoAtual.split(",")[0]);
		Double longAtual = Double.parseDouble(posicaoAtual.split(",")[1]);
		
		Double lat2;
		Double long2;

		Integer raioParam = (Integer)FolhaUtils.getParameterByKey("FPRAIOPONTO");
		Double raio = null;
		Double distancia;

		try {
			for (JsonElement posicoes : posicoesBanco) {
				JsonObject info = posicoes.getAsJsonObject();
				String geoLoc = JsonUtils.getString(info, "GEOLOC");

				lat2 = Double.parseDouble(geoLoc.split(",")[0]);
				long2 = Double.parseDouble(geoLoc.split(",")[1]);
				raio = JsonUtils.getDouble(info, "RAIO");

				// A missing or zero radius for a location falls back to the FPRAIOPONTO parameter.
				if (raio == null || raio == 0) {
					raio = raioParam.doubleValue();
				}
				
				// Fórmula de Haversine
				distancia = retornaDistanciaEntreDoisPontos(latAtual, longAtual, lat2, long2);

				// The first location within its radius accepts the punch. A distance of exactly 0
				// is not counted as inside.
				if (distancia > 0 && distancia <= raio) {
					return true;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01419", new Exception("Nao foi possivel realizar batida devido ao cadastro incorreto de localizacoes. Verifique juntamente ao DP para solucionar."));
		} catch (Exception e) {
			throw e;
		}

		return false;
	}

	/**
	 * Utiliza a fórmula de Haversine para obter a distância entre dois pontos a partir das respectivas latitudes e longitudes
	 * @param latAtual Posição atual do funcionário
	 * @param longAtual Posição atual do funcionário
	 * @param lat2 Posição permitida pelo parâmetro do sistema
	 * @param long2 Posição permitida pelo parâmetro do sistema
	 * @return Retorna um valor do tipo Double que determina a distância entre os dois pontos em metros
	 */
	public Double retornaDistanciaEntreDoisPontos(Double latAtual, Double longAtual, Double lat2, Double long2) {
		// a equals sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlong/2), written with 1 − cos instead
		// of squared sines. 12742 km is twice the mean Earth radius of 6371 km, so the result is
		// 2R·asin(√a) in km times 1000. Example: 0.01° of latitude on one meridian gives about
		// 1112 m.
		Double p = Math.PI / 180.0;
		Double a = 0.5 - Math.cos((lat2 - latAtual) * p) / 2.0
				+ Math.cos(latAtual * p) * Math.cos(lat2 * p) * (1 - Math.cos((long2 - longAtual) * p)) / 2.0;

		// Saida em metros
		return 12742.0 * Math.asin(Math.sqrt(a)) * 1000.0;
	}
	
	/**
	 * Traz uma lista com todas as batidas de ponto que possuem avisos como critério
	 * de seleção
	 * 
	 * @param jsonInfo Parâmetro com o JSON Object feito a partir da url, filtrando de
	 * acordo com cada coluna.
	 * @return JsonObject formatado de acordo com a requisição
	 */
	public static JsonObject getAvisosPonto(JdbcWrapper jdbc, JsonObject jsonInfo) throws Exception {
		JsonObject result = null;
		JsonArray avisos = new JsonArray();
		StringBuilder query = new StringBuilder();
		
		// The provider is built from jsonInfo before the statement exists. The finished text is
		// handed to it with setSqlStatement, and it produces the NativeSql that is executed.
		FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().build();
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			query.append("SELECT  FUN.CODEMP, FUN.CODFUNC, FUN.CODDEP, FUN.CODCARGO, ");
			query.append("        FUN.NOMEFUNC, EMP.NOMEFANTASIA, DEP.DESCRDEP, CAR.DESCRCARGO, ");
			query.append(" \t\t  AVI.DTCRIACAO, AVI.DHBATIDA, AVI.MOTIVO, AVI.TIPO ");
			query.append("FROM TFPFUN FUN ");
			query.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP=FUN.CODEMP ");
			query.append("INNER JOIN TFPCAR CAR ON CAR.CODCARGO=FUN.CODCARGO ");
			query.append("INNER JOIN TFPDEP DEP ON DEP.CODDEP=FUN.CODDEP ");
			// Only warnings of types P and R are listed, the two types that inserirAvisosPonto
			// writes.
			query.append("INNER JOIN TFPGESAVI AVI ON FUN.CODEMP=AVI.CODEMP AND FUN.CODFUNC=AVI.CODFUNC AND AVI.TIPO IN ('P', 'R') ");
			query.append("WHERE   (FUN.REGIMEJOR <> 2 AND FUN.DISPENSAPONTO = 'N') AND ");
			query.append("        FUN.SITUACAO = 1 AND FUN.VINCULO <> 99");
			
			boolean ehDP = ProcessoManager.isDP(jdbc);
			boolean ehLider = ProcessoManager.isLeader(jdbc);
			// A user who is a leader but not DP sees only warnings created by users in their
			// subtree of the reporting hierarchy. DP users see every warning.
			boolean ehSomenteLider = !ehDP && ehLider;
			
			if (ehSomenteLider) {
				ArrayList<UsuarioNode> allLiderados = new ArrayList<UsuarioNode>();
				BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
				Map<Integer, UsuarioNode> usuariosArvore = ReportaParaHierarquia.Singleton().getUsuariosArvore();
				UsuarioNode usuarioNode = usuariosArvore.get(codUsu.intValue());
				if (usuarioNode != null) {
					usuarioNode.getAllLiderados(allLiderados);
				}
				String codUsus = getCodUsuAsString(allLiderados);
				// A leader with no subordinates gets PES_E01420 instead of an empty list.
				if (codUsus == null || "".equals(codUsus)) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01420", new IllegalStateException("Você não possui liderados cadastrados."));
				}
				
				// The ids come from getCodUsuAsString as a comma-separated list of integers and
				// are placed directly into the IN clause.
				query.append(" AND AVI.CODUSU IN (" + codUsus.toString() + ") ");
			}

			sqlProvider.setSqlStatement(query.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			rs = sql.executeQuery();
			
			while (rs.next()) {
				JsonObject aviso = new JsonObject();
				String dtCriacao = sdf.format(rs.getTimestamp("DTCRIACAO"));
				// R warnings are inserted without DHBATIDA, so a null time becomes an empty
				// string.
				String dhBatida = rs.getTimestamp("DHBATIDA") == null ? "" : sdf.format(rs.getTimestamp("DHBATIDA"));
				
				aviso.addProperty("CODEMP", rs.getBigDecimal("CODEMP"));
				aviso.addProperty("CODFUNC", rs.getBigDecimal("CODFUNC"));
				aviso.addProperty("CODDEP", rs.getBigDecimal("CODDEP"));
				aviso.addProperty("CODCARGO", rs.getBigDecimal("CODCARGO"));
				aviso.addProperty("NOMEFUNC", rs.getString("NOMEFUNC"));
				aviso.addProperty("NOMEFANTASIA", rs.getString("NOMEFANTASIA"));
				aviso.addProperty("DESCRDEP", rs.getString("DESCRDEP"));
				aviso.addProperty("DESCRCARGO", rs.getString("DESCRCARGO"));
				aviso.addProperty("DTCRIACAO", dtCriacao);
				aviso.addProperty("DHBATIDA", dhBatida);
				aviso.addProperty("MOTIVO", rs.getString("MOTIVO"));
				aviso.addProperty("TIPO", rs.getString("TIPO"));
				avisos.add(aviso);
			}
			
			result = FolhaReturnObject.createSuccessReturnObject("data", avisos, sqlProvider);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}
	
	/**
	 * Joins the user codes with commas and no spaces, so 5, 7 and 9 give 5,7,9. An empty list
	 * gives an empty string, which getAvisosPonto turns into PES_E01420.
	 */
	public static String getCodUsuAsString(ArrayList<UsuarioNode> lista) {
		String codUsu="";
		for (int i=0; i<lista.size(); i++){
			codUsu+=String.valueOf(lista.get(i).getCodUsu());
			if (i!=lista.size()-1){
				codUsu+=",";
			}
		}
		return codUsu;
	}
	
	/**
	 * Insere o aviso do motivo das batidas de ponto na TFPGESAVI
	 */
	public void inserirAvisosPonto(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codUsu, Timestamp horaDoServidor, Timestamp hora, String motivo) throws Exception {
		// Type P warning tied to a punch: DTCRIACAO is the server time and DHBATIDA is the time
		// the client sent.
		String query = "INSERT INTO TFPGESAVI (CODEMP, CODFUNC, CODUSU, DTCRIACAO, DHBATIDA, MOTIVO, TIPO) VALUES (:CODEMP, :CODFUNC, :CODUSU, :DTCRIACAO, :DHBATIDA, :MOTIVO, 'P')";
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC",  codFunc);
			sql.setNamedParameter("CODUSU", codUsu);
			sql.setNamedParameter("DTCRIACAO", horaDoServidor);
			sql.setNamedParameter("DHBATIDA", hora);
			sql.setNamedParameter("MOTIVO", motivo);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	public void inserirAvisosPonto(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codUsu, String motivo) throws Exception {
		// Type R warning with no punch time; DTCRIACAO is the current time.
		String query = "INSERT INTO TFPGESAVI (CODEMP, CODFUNC, CODUSU, DTCRIACAO, MOTIVO, TIPO) VALUES (:CODEMP, :CODFUNC, :CODUSU, :DTCRIACAO, :MOTIVO, 'R')";
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC",  codFunc);
			sql.setNamedParameter("CODUSU", codUsu);
			sql.setNamedParameter("DTCRIACAO", TimeUtils.getNow());
			sql.setNamedParameter("MOTIVO", motivo);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
				
			}
		}
	}
	
	/**
	 * Traz os dados para o comprovante da batida, sendo feito com um JsonObject
	 */
	public JsonObject getInformacoesComprovanteBatida(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtMov, BigDecimal hora) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject dados = new JsonObject();
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("FUN.NOMEFUNC,");
			sql.appendSql("EMP.NOMEFANTASIA,");
			sql.appendSql("EMP.CGC,");
			sql.appendSql("FUN.PIS,");
			sql.appendSql("AFDT.GEOLOC,");
			sql.appendSql("CID.NOMECID,");
			sql.appendSql("EN.TIPO,");
			sql.appendSql("EN.NOMEEND,");
			sql.appendSql("BAI.NOMEBAI,");
			sql.appendSql("EMP.NUMEND, ");
			// NOMEDISP is the text of the FPNMDISPPONTO parameter, repeated on the row.
			sql.appendSql("(SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPNMDISPPONTO') AS NOMEDISP, ");
			sql.appendSql("UFS.UF ");
			sql.appendSql("FROM TFPFUN FUN ");
			sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
			sql.appendSql("INNER JOIN TSICID CID ON CID.CODCID = EMP.CODCID ");
			sql.appendSql("INNER JOIN TSIUFS UFS ON UFS.CODUF = CID.UF ");
			sql.appendSql("INNER JOIN TSIBAI BAI ON BAI.CODBAI = EMP.CODBAI ");
			sql.appendSql("INNER JOIN TSIEND EN ON EN.CODEND = EMP.CODEND ");
			// With inner joins, a missing city, state, district or address for the company, or a
			// missing TFPAFDT row at that minute, returns an empty object.
			sql.appendSql("INNER JOIN TFPAFDT AFDT ON AFDT.CODEMP = FUN.CODEMP AND AFDT.CODFUNC = FUN.CODFUNC AND AFDT.DTMOV = :DTMOV AND AFDT.HORA = :HORA ");
			sql.appendSql("WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC");

			sql.setNamedParameter("CODEMP" ,codEmp);
			sql.setNamedParameter("CODFUNC" ,codFunc);
			sql.setNamedParameter("DTMOV" , dtMov);
			sql.setNamedParameter("HORA" , hora);
			
			res = sql.executeQuery();
			
			if (res.next()) {
				dados.addProperty("nomeFunc", res.getString("NOMEFUNC"));
				dados.addProperty("nomeFantasia", res.getString("NOMEFANTASIA"));
				dados.addProperty("cgc", res.getString("CGC"));
				dados.addProperty("pis", res.getString("PIS"));
				dados.addProperty("location", res.getString("GEOLOC"));
				dados.addProperty("nomeDisp", res.getString("NOMEDISP"));
				dados.addProperty("nomeCid", res.getString("NOMECID"));
				dados.addProperty("tipoEnd", res.getString("TIPO"));
				dados.addProperty("nomeEnd", res.getString("NOMEEND"));
				dados.addProperty("nomeBai", res.getString("NOMEBAI"));
				dados.addProperty("numEnd", res.getString("NUMEND"));
				dados.addProperty("nomeUf", res.getString("UF"));
			}
		} catch(Exception e) {
			throw e;
		} finally {
			res.close();
			NativeSql.releaseResources(sql);
		}
		return dados;
	}

	/**
	 * Walks the slots in punch order. A NULL column ends the walk with ZERO, and a column holding
	 * 0 ends it with the value of the slot before. So ENTRADA1 800, SAIDA1 1200, ENTRADA2 0
	 * returns 1200, while ENTRADA2 NULL returns ZERO.
	 */
	public BigDecimal getUltimoCampoComValor(ResultSet res) throws SQLException {
		BigDecimal campo = res.getBigDecimal("ENTRADA1");
		
		if ((res.getString("ENTRADA1") == null)) {
			return BigDecimal.ZERO;
		} else if ((res.getString("SAIDA1") == null)) {
			return BigDecimal.ZERO;
		} else if (!"0".equals(res.getString("SAIDA1"))) {
			 campo = res.getBigDecimal("SAIDA1");
		} else {
			return campo;
		}
		
		if ((res.getString("ENTRADA2") == null)) {
			return BigDecimal.ZERO;
		} else if (!"0".equals(res.getString("ENTRADA2"))) {
			campo = res.getBigDecimal("ENTRADA2");
		} else {
			return campo;
		}

		if ((res.getString("SAIDA2") == null)) {
			return BigDecimal.ZERO;
		} else if (!"0".equals(res.getString("SAIDA2"))) {
			campo = res.getBigDecimal("SAIDA2");
		} else {
			return campo;
		}

		if ((res.getString("ENTRADA3") == null)) {
			return BigDecimal.ZERO;
		} else if (!"0".equals(res.getString("ENTRADA3"))) {
			campo = res.getBigDecimal("ENTRADA3");
		} else {
			return campo;
		}

		if ((res.getString("SAIDA3") == null)) {
			return BigDecimal.ZERO;
		} else if (!"0".equals(res.getString("SAIDA3"))) {
			campo = res.getBigDecimal("SAIDA3");
		} else {
			return campo;
		}

		if ((res.getString("ENTRADA4") == null)) {
			return BigDecimal.ZERO;
		} else if (!"0".equals(res.getString("ENTRADA4"))) {
			campo = res.getBigDecimal("ENTRADA4");
		} else {
			return campo;
		}

		if ((res.getString("SAIDA4") == null)) {
			return BigDecimal.ZERO;
		} else if (!"0".equals(res.getString("SAIDA4"))) {
			campo = res.getBigDecimal("SAIDA4");
		} else {
			return campo;
		}
		
		if ((res.getString("ENTRADA5") == null)) {
			return BigDecimal.ZERO;
		} else if (!"0".equals(res.getString("ENTRADA5"))) {
			campo = res.getBigDecimal("ENTRADA5");
		} else {
			return campo;
		}

		if ((res.getString("SAIDA5") == null)) {
			return BigDecimal.ZERO;
		} else if (!"0".equals(res.getString("SAIDA5"))) {
			campo = res.getBigDecimal("SAIDA5");
		} else {
			return campo;
		}

		if ((res.getString("ENTRADA6") == null)) {
			return BigDecimal.ZERO;
		} else if (!"0".equals(res.getString("ENTRADA6"))) {
			campo = res.getBigDecimal("ENTRADA6");
		} else {
			return campo;
		}

		if ((res.getString("SAIDA6") == null)) {
			return BigDecimal.ZERO;
		} else if (!"0".equals(res.getString("SAIDA6"))) {
			campo = res.getBigDecimal("SAIDA6");
		} else {
			return campo;
		}

		if ((res.getString("ENTRADA7") == null)) {
			return BigDecimal.ZERO;
		} else if (!"0".equals(res.getString("ENTRADA7"))) {
			campo = res.getBigDecimal("ENTRADA7");
		} else {
			return campo;
		}

		if ((res.getString("SAIDA7") == null)) {
			return BigDecimal.ZERO;
		} else if (!"0".equals(res.getString("SAIDA7"))) {
			campo = res.getBigDecimal("SAIDA7");
		} else {
			return campo;
		}
		
		if ((res.getString("ENTRADA8") == null)) {
			return BigDecimal.ZERO;
		} else if (!"0".equals(res.getString("ENTRADA8"))) {
			campo = res.getBigDecimal("ENTRADA8");
		} else {
			return campo;
		}

		// Past the last pair, a non-NULL SAIDA8 returns the value held from ENTRADA8.
		if ((res.getString("SAIDA8") == null)) {
			return BigDecimal.ZERO;
		} else {
			return campo;
		}
	}

	/**
	 * Este método retorna qual é o campo respectivo de acordo com a requisição que foi feita para salvar uma batida de ponto
	 * @param res Result set retornado da pesquisa da tabela TFPRPO
	 * @return Retorna o nome do campo mais apropriado
	 * @throws Exception
	 */
	public String getCampoPontoASerAtualizado(ResultSet res) throws Exception {
		// Returns the first slot that is NULL or 0 in punch order, or NRPO when all sixteen hold
		// values. Example: ENTRADA1 800, SAIDA1 1200, ENTRADA2 NULL gives ENTRADA2. setNovoPonto
		// puts this name directly into the UPDATE text, so only these fixed names may come out.
		String campo = "ENTRADA1";

		if (res.getString("ENTRADA1") != null) {
		if (!"0".equals(res.getString("ENTRADA1"))) {
			campo = "SAIDA1";
			if (res.getString("SAIDA1") != null) {
			if (!"0".equals(res.getString("SAIDA1"))) {
				campo = "ENTRADA2";
				if (res.getString("ENTRADA2") != null) {
				if (!"0".equals(res.getString("ENTRADA2"))) {
					campo = "SAIDA2";
					if (res.getString("SAIDA2") != null) {
					if (!"0".equals(res.getString("SAIDA2"))) {
						campo = "ENTRADA3";
						if (res.getString("ENTRADA3") != null) {
						if (!"0".equals(res.getString("ENTRADA3"))) {
							campo = "SAIDA3";
							if (res.getString("SAIDA3") != null) {
							if (!"0".equals(res.getString("SAIDA3"))) {
								campo = "ENTRADA4";
								if (res.getString("ENTRADA4") != null) {
								if (!"0".equals(res.getString("ENTRADA4"))) {
									campo = "SAIDA4";
									if (res.getString("SAIDA4") != null) {
									if (!"0".equals(res.getString("SAIDA4"))) {
										campo = "ENTRADA5";
										if (res.getString("ENTRADA5") != null) {
										if (!"0".equals(res.getString("ENTRADA5"))) {
											campo = "SAIDA5";
											if (res.getString("SAIDA5") != null) {
											if (!"0".equals(res.getString("SAIDA5"))) {
												campo = "ENTRADA6";
												if (res.getString("ENTRADA6") != null) {
												if (!"0".equals(res.getString("ENTRADA6"))) {
													campo = "SAIDA6";
													if (res.getString("SAIDA6") != null) {
													if (!"0".equals(res.getString("SAIDA6"))) {
														campo = "ENTRADA7";
														if (res.getString("ENTRADA7") != null) {
														if (!"0".equals(res.getString("ENTRADA7"))) {
															campo = "SAIDA7";
															if (res.getString("SAIDA7") != null) {
															if (!"0".equals(res.getString("SAIDA7"))) {
																campo = "ENTRADA8";
																if (res.getString("ENTRADA8") != null) {
																if (!"0".equals(res.getString("ENTRADA8"))) {
																	campo = "SAIDA8";
																	if (res.getString("SAIDA8") != null) {
																	if (!"0".equals(res.getString("SAIDA8"))) {
																		campo = "NRPO";
																	}
																	}
																}
																}
															}
															}
														}
														}
													}
													}
												}
												}
											}
											}
										}
										}
									}
									}
								}
								}
							}
							}
						}
						}
					}
					}
				}
				}
			}
			}
		}
		}
		return campo;
	}
	
	/**
	 * Traz uma lista com descrição das ocorrências diferentes de ENTRADA e SAÍDA
	 * @return Retorna um JsonArray com todas as informações referentes ao histórico ocorrência antes das informações serem formatadas 
	 */
	public JsonArray getDescricoesHistoricoOcorrencias() {
		JsonArray historicosOcorrencias = new JsonArray();
		String query = "SELECT CODHISTOCOR, DESCRHISTOCOR, TIPREG FROM TFPHIS WHERE OCORRENCIAAFDT = 'S' AND TIPREG IN ('I', 'D')";
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			rs = sql.executeQuery();
			
			while (rs.next()) {
				JsonObject ocorrencia = new JsonObject();
				ocorrencia.addProperty("data", rs.getBigDecimal("CODHISTOCOR"));
				ocorrencia.addProperty("value", rs.getString("DESCRHISTOCOR"));
				ocorrencia.addProperty("tipo", rs.getString("TIPREG"));
				historicosOcorrencias.add(ocorrencia);
			}

			if (rs != null)
				rs.close();
		} catch(Exception e) {
			// Errors are printed and the entries read so far are returned.
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			rs = null;
		}
		return historicosOcorrencias;
	}
	
	/**
	 * Retorna o JsonArray dos ajustes solicitados no dia selecionado
	 */
	public JsonArray getAjustesDoDia(BigDecimal codEmp, BigDecimal codFunc, String dia) {
		JsonArray ajustes = new JsonArray();
		NativeSql sql = null;
		ResultSet rs = null;
		
		// Pending requests whose adjusted time falls from the start of dia up to, but not
		// including, the start of the next day.
		String query = "SELECT * FROM TFPAPO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DHAJUSTADA >= :DTINICIO AND DHAJUSTADA < :DTFIM AND STATUS = 'P'";
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(sdf.parse(dia));
			cal.add(Calendar.DAY_OF_MONTH,1);
			
			Timestamp diaLimite = new Timestamp(cal.getTimeInMillis());
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINICIO", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dia)));
			sql.setNamedParameter("DTFIM", diaLimite);
			
			rs = sql.executeQuery();
			
			// The keys match the names setAjustePonto reads from each adjustment, but horario and
			// dhSolicit are Timestamp.toString text here.
			while (rs.next()) {
				JsonObject ajuste = new JsonObject();
				ajuste.addProperty("dhSolicit", rs.getTimestamp("DHSOLICIT").toString());
				ajuste.addProperty("horario", rs.getTimestamp("DHAJUSTADA").toString());
				ajuste.addProperty("ajuste", rs.getString("CAMPOAJUSTADO"));
				ajuste.addProperty("observacao", rs.getString("OBSERVACAO"));
				ajuste.addProperty("motivo", rs.getBigDecimal("CODHISTOCOR"));
				ajuste.addProperty("tipo", rs.getString("TIPO"));
				ajuste.addProperty("status", rs.getString("STATUS"));
				ajuste.addProperty("nuAjuste", rs.getBigDecimal("NUAJUSTE"));
				ajustes.add(ajuste);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(rs != null)	rs.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if(sql!=null){
				NativeSql.releaseResources(sql);
			}
			sql = null;
			rs = null;
		}
		return ajustes;
	}
	
	/**
	 * Retorna a carga horária, em minutos, do dia da semana da data informada
	 */
	public BigDecimal getCargaHoraria(BigDecimal codEmp, BigDecimal codFunc, Timestamp data){
		BigDecimal horas = BigDecimal.ZERO;
		try{
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(data);
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and is passed on unchanged. Any
			// error yields 0 minutes.
			int dia = cal.get(Calendar.DAY_OF_WEEK);
			horas = CargaHorariaUtils.getCargaHorariaDiaEmMinutos(codEmp, codFunc, Integer.valueOf(dia),jdbc);
		} catch(Exception e){
			e.printStackTrace();
		} 
		return horas;
	}
	
	/**
	 * Retorna a forma de atualização do movimento mensal (ATUMOVMEN) configurada para o funcionário
	 */
	public String getAtualizaMovimentoMensal(BigDecimal codEmp, BigDecimal codFunc) {
		String atualizaMovimentoMensal = "";
		ResultSet rs = null;
        NativeSql sql = new NativeSql(jdbc);
        
        // ATUMOVMEN is reached through the employee's CODSIND and the linked TFPPRE row. No row, a
        // null value or an error all give an empty string.
        String query = "SELECT ATUMOVMEN FROM TFPFUN " +
        					"INNER JOIN TFPSIN ON TFPFUN.CODSIND=TFPSIN.CODSIND " + 
        					"INNER JOIN TFPPRE ON TFPPRE.CODPREF=TFPSIN.CODPREF " +
        				   "WHERE TFPFUN.CODFUNC = :CODFUNC AND TFPFUN.CODEMP = :CODEMP ";

        try {
	        sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			
			if (rs.next()) {
				atualizaMovimentoMensal = rs.getString("ATUMOVMEN") != null ? rs.getString("ATUMOVMEN") : "";
			}

			if(rs != null)	rs.close();
		} catch(Exception e){
			e.printStackTrace();
		}finally {
			NativeSql.releaseResources(sql);
			sql = null;
			rs = null;
		}
        
        return atualizaMovimentoMensal;
	}
	
	/**
	 * Retorna o dia de apuração do ponto, respeitando que o padrão é dia 1 e varia de acordo com necessidades diferentes das empresas
	 * @param codEmp Código da empresa de vinculo do funcionário
	 * @param codFunc Código do funcionário
	 * @return Retorna o dia de apuração para a respectiva empresa
	 */
	public int getDiaApuraPonto(BigDecimal codEmp, BigDecimal codFunc){
		NativeSql sql = null;
		ResultSet rs = null;
		StringBuilder query = new StringBuilder();
		int diaApuraPonto = 1;
		try{
			sql = new NativeSql(jdbc);
			// With FPPONTOAUTOM on, the closing day comes from the company row; otherwise it comes
			// from the employee row.
			boolean pontoAuto = ehPontoAuto();
			
			if(!pontoAuto){
				query.append("SELECT DIAAPURAPONTO FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
				// CODFUNC is bound before the text is appended; only the employee query contains
				// that parameter.
				sql.setNamedParameter("CODFUNC", codFunc);
			}
			else{
				query.append("SELECT DIAAPURAPONTO FROM TFPEMP WHERE CODEMP = :CODEMP");
			}
			
			sql.appendSql(query.toString());
			sql.setNamedParameter("CODEMP", codEmp);
			
			rs = sql.executeQuery();
			
			if (rs.next()) {
				diaApuraPonto = rs.getInt("DIAAPURAPONTO");
				// No row, 0, null (read as 0) or an error all lead to day 1, the calendar-month
				// rule.
				diaApuraPonto = (diaApuraPonto == 0 ? 1 : diaApuraPonto);
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally{
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			NativeSql.releaseResources(sql);
			rs = null;
			sql = null;
		}
		
		return diaApuraPonto;
	}
	
	/**
	 * Este método indica se o parâmetro FPPONTOAUTOM está ativo
	 * @return Retorna verdadeiro caso o parâmetro do sistema seja "S" e falso caso contrário
	 */
	private boolean ehPontoAuto() throws Exception {
		// True only when the parameter row exists and LOGICO is exactly S. A missing row, null or
		// any other text gives false, while a query failure is rethrown.
		String query = "SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'FPPONTOAUTOM'";
		NativeSql sql=null;
		ResultSet rs=null;
		String logico = "N";
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			rs = sql.executeQuery();
			
			if(rs.next()){
				logico = rs.getString("LOGICO");
				
				if (logico != null && !"".equals(logico) &&  !"N".equals(logico) && "S".equals(logico)) {
					return true;
				}
			} else {
				return false;
			}
		} catch(Exception e){
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return false;
	}
	
	/**
	 * Retorna um JsonArray contendo todos os dias que possuem requisições de ajuste não canceladas
	 */
	public static JsonArray getDiasComAjustes(BigDecimal codEmp, BigDecimal codFunc, String dtInicio, String dtFim) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonArray editados = new JsonArray();
		NativeSql sql = null;
		ResultSet rs = null;
		
		// Requests not in state C whose adjusted time falls from dtInicio up to, but not
		// including, dtFim. There is one entry per request, so a day with several requests appears
		// several times.
		String query = "SELECT DHAJUSTADA, STATUS FROM TFPAPO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DHAJUSTADA >= :DTINICIO AND DHAJUSTADA < :DTFIM AND STATUS <> 'C'";
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		try {
			// The method is static, so it opens its own session and wrapper and closes them in
			// finally, instead of using an instance connection.
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINICIO", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtInicio)));
			sql.setNamedParameter("DTFIM", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtFim)));
			
			rs = sql.executeQuery();

			while (rs.next()) {
				JsonObject ajuste = new JsonObject();
				Timestamp dhAjustada = rs.getTimestamp("DHAJUSTADA");
				String data = sdf.format(dhAjustada);
				ajuste.addProperty("value", data);
				ajuste.addProperty("status", rs.getString("STATUS"));
				editados.add(ajuste);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			try {
				rs.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			NativeSql.releaseResources(sql);
			sql = null;
			rs = null;
		}
		return editados;
	}
	
	/**
	 * Retorna um JsonArray com a data e a hora das batidas online (TIPREGISTRO = 'H') do período
	 */
	private static JsonArray getDiasComBatidaOnline(BigDecimal codEmp, BigDecimal codFunc, String dtInicio, String dtFim) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonArray batidasOnline = new JsonArray();
		NativeSql sql = null;
		ResultSet rs = null;
		
		// Only TIPREGISTRO H rows are read, the type setNovoPonto writes; the end date is
		// exclusive.
		String query = "SELECT DTMOV, HORA FROM TFPAFDT WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV >= :DTINICIO AND DTMOV < :DTFIM AND TIPREGISTRO = 'H'";
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINICIO", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtInicio)));
			sql.setNamedParameter("DTFIM", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtFim)));
			
			rs = sql.executeQuery();

			while (rs.next()) {
				JsonObject dia = new JsonObject();
				dia.addProperty("dtMov", sdf.format(rs.getTimestamp("DTMOV")));
				// HORA is read as an integer and turned into h:mm text by FolhaTimeUtils.
				dia.addProperty("hora", FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(rs.getInt("HORA"))));
				batidasOnline.add(dia);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return batidasOnline;
	}


	public JsonObject getBatidasNoDia(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtPonto) {
		JsonObject result = new JsonObject();
		JsonObject diaPonto = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		try {
			Timestamp dtAtual = null;

			// A null date means the start of today, matching the DTMOV of that day's row.
			if (dtPonto == null) {
				dtAtual = new Timestamp(TimeUtils.getDayStart(TimeUtils.getNow().getTime()));
			} else {
				dtAtual = dtPonto;
			}
				
			JsonObject obj = null;
			// Only the first eight pairs are returned, although the query reads all sixteen
			// columns.
			int qtdBatidas = 8;

			String query = "SELECT ENTRADA1, SAIDA1, ENTRADA2, SAIDA2, ENTRADA3, SAIDA3, ENTRADA4, SAIDA4, ENTRADA5, SAIDA5, ENTRADA6, SAIDA6, ENTRADA7, SAIDA7, ENTRADA8, SAIDA8 FROM TFPRPO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV";
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", dtAtual);
			rs = sql.executeQuery();

			if (rs.next()) {
				obj = JsonUtils.buildJsonObjectFromResultSet(rs);
				
				if(obj != null) {
					diaPonto.addProperty("data", sdf.format(dtAtual));

					for (int i = 1; i <= qtdBatidas; i++) {
						// Each stored value is divided by 100 before formatting, so 815 becomes
						// 8.15. An empty result or a 0:00 result is sent as null.
						final String saida = ((!"".equals(JsonUtils.getString(obj, "SAIDA" + String.valueOf(i))) && JsonUtils.getString(obj, "SAIDA" + String.valueOf(i)) != null) ? FolhaTimeUtils.formatarStringParaHoras(String.valueOf(JsonUtils.getDouble(obj, "SAIDA" + String.valueOf(i)) / 100.0)) : "0:00");
						final String entrada = ((!"".equals(JsonUtils.getString(obj, "ENTRADA" + String.valueOf(i))) && JsonUtils.getString(obj, "ENTRADA" + String.valueOf(i)) != null) ? FolhaTimeUtils.formatarStringParaHoras(String.valueOf(JsonUtils.getDouble(obj, "ENTRADA" + String.valueOf(i)) / 100.0)) : "0:00");
						diaPonto.addProperty("entrada" + String.valueOf(i), (entrada.equals("0:00") ? null : entrada));
						diaPonto.addProperty("saida" + String.valueOf(i), (saida.equals("0:00") ? null : saida));
					}
				}
			}						

			// Without a row for the day, extrato is an empty object with no data key.
			result.add("extrato", diaPonto);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(rs != null) rs.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if(sql!=null){
				NativeSql.releaseResources(sql);
			}
			sql = null;
			rs = null;
		}
		return result;
	}

	/**
	 * Same as the three-argument form for the current day.
	 */
	public JsonObject getBatidasNoDia(BigDecimal codEmp, BigDecimal codFunc) {
		return getBatidasNoDia(codEmp, codFunc, null);
	}
	
	public void criaTFPRPO(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		try {
			// Rebuilds every day of the current period in TFPRPO from TFPAFDT. Existing rows are
			// overwritten slot by slot and missing ones are inserted; update failures are only
			// printed, while insert failures stop the loop.
			HashMap<Timestamp, ArrayList<BigDecimal>> afdt = getRegistrosMesAtualTFPAFDT(codEmp, codFunc);
			
			Set<Timestamp> chavesAFDT = afdt.keySet();
			for (Timestamp chave : chavesAFDT) {
				ArrayList<BigDecimal> batidas = afdt.get(chave);
				boolean existeLinha = existeLinhaRPO(codEmp, codFunc, chave);
				
				if (existeLinha) {
					atualizarLinhaNaTFPRPO(codEmp, codFunc, chave, batidas);
				} else {
					criarLinhaNaTFPRPO(codEmp, codFunc, chave, batidas);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	public void criaPONFECHAMENTO(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		try {
			// Same flow as criaTFPRPO, but it writes the BATIDAS JSON of TFPPONFECHAMENTO,
			// replacing the whole JSON of each day.
			HashMap<Timestamp, ArrayList<BigDecimal>> afdt = getRegistrosMesAtualTFPAFDT(codEmp, codFunc);
			
			Set<Timestamp> chavesAFDT = afdt.keySet();
			for (Timestamp chave : chavesAFDT) {
				ArrayList<BigDecimal> batidas = afdt.get(chave);
				boolean existeLinha = existeLinhaPONFECHAMENTO(codEmp, codFunc, chave);
		
				if (existeLinha) {
					atualizarLinhaNaPONFECHAMENTO(codEmp, codFunc, chave, batidas);
				} else {
					criarLinhaNaPONFECHAMENTO(codEmp, codFunc, chave, batidas);
				}
			}
		} catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * True when the day row exists. Query errors are printed and read as false, which makes the
	 * caller attempt an insert.
	 */
	private boolean existeLinhaRPO(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtMov) {
		boolean existeLinha = false;
		String query = "SELECT 1 AS LINHA FROM TFPRPO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV";
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", dtMov);
			rs = sql.executeQuery();

			if (rs.next()) {
				String linha = rs.getString("LINHA");
				
				if (linha != null)
					existeLinha = !linha.equals("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return existeLinha;
	}
	
	/**
	 * Same check as existeLinhaRPO against TFPPONFECHAMENTO, with the same false result on error.
	 */
	private boolean existeLinhaPONFECHAMENTO(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtMov) {
		boolean existeLinha = false;
		String query = "SELECT 1 AS LINHA FROM TFPPONFECHAMENTO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV";
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", dtMov);
			rs = sql.executeQuery();

			if (rs.next()) {
				String linha = rs.getString("LINHA");
				
				if (linha != null)
					existeLinha = !linha.equals("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return existeLinha;
	}
	
	private HashMap<Timestamp, ArrayList<BigDecimal>> getRegistrosMesAtualTFPAFDT(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		HashMap<Timestamp,  ArrayList<BigDecimal>> afdt = new HashMap<Timestamp,  ArrayList<BigDecimal>>();
		// Marks with TIPMARCACAO D are excluded. Ordering by day and time keeps each day's rows
		// together, which the skip logic below depends on.
		String query = "SELECT DTMOV, HORA FROM TFPAFDT WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV >= :INICIO AND DTMOV <= :FIM AND (TIPMARCACAO IS NULL OR TIPMARCACAO <> 'D') ORDER BY DTMOV, HORA ASC";
		
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			// FolhaUtils gives the closing period that contains the first day of the current
			// month, so only that one period is rebuilt.
			Timestamp refAtual = TimeUtils.getMonthStart(TimeUtils.getNow());
			Map<String, Timestamp> periodo = FolhaUtils.getPeriodoApuraPonto(codEmp, codFunc, refAtual, true);
			
			SimpleDateFormat df = new SimpleDateFormat("HHmm");
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("INICIO", periodo.get("DATINI"));
			sql.setNamedParameter("FIM", periodo.get("DATFIM"));
			rs = sql.executeQuery();
			
			// Pula as linhas restantes do dia já processado
			int skip = 0, i = 0;
			while (rs.next()) {
				if (skip != 0 && i < skip) {
					i++;
					continue;
				}
				
				Timestamp dtMov = rs.getTimestamp("DTMOV");
				JsonArray batidas = CalcPontoDiaHelper.getBatidas(jdbc, codEmp, codFunc, dtMov);
				
				// A day with no batidas adds no entry, so every list in the map holds at least one
				// value.
				if (batidas == null || batidas.size() <= 0) continue;
				
				skip = batidas.size() - 1;
				i = 0;
				
				afdt.put(dtMov, new ArrayList<BigDecimal>());
				for (JsonElement json : batidas) {
					JsonObject batidaJS = json.getAsJsonObject();
					Timestamp batida = TimeUtils.toTimestamp(JsonUtils.getString(batidaJS, "value"), "dd/MM/yyyy HH:mm");
					// The time becomes an HHmm integer, so 08:15 gives 815, the same form
					// getBatidasNoDia divides by 100.
					String strBtd = df.format(batida);
					BigDecimal hora = BigDecimal.valueOf(Integer.parseInt(strBtd));
					
					afdt.get(dtMov).add(hora);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return afdt;
	}

	private boolean criarLinhaNaTFPRPO(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtMov, ArrayList<BigDecimal> batidas) throws Exception {
		boolean criado = false;
		
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPRPO (CODEMP, CODFUNC, DTMOV, ENTRADA1, SAIDA1, ENTRADA2, SAIDA2, ENTRADA3, SAIDA3, ENTRADA4, SAIDA4, ENTRADA5, SAIDA5, ENTRADA6, SAIDA6, ENTRADA7, SAIDA7, ENTRADA8, SAIDA8) ");
			sql.appendSql("VALUES (:CODEMP, :CODFUNC, :DTMOV, :ENTRADA1, :SAIDA1, :ENTRADA2, :SAIDA2, :ENTRADA3, :SAIDA3, :ENTRADA4, :SAIDA4, :ENTRADA5, :SAIDA5, :ENTRADA6, :SAIDA6, :ENTRADA7, :SAIDA7, :ENTRADA8, :SAIDA8)");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", dtMov);
			
			// getNomeCampo(i) names the column for index i. Indices from the batch count up to 15
			// are bound to null, so all sixteen slot parameters are set. Example: 3 batidas fill
			// indices 0–2 and bind 3–15 to null.
			int numeroBatidas = batidas.size(), i = 0;
			for (; i < numeroBatidas; i++) {
				BigDecimal hora = batidas.get(i);
				String campo = AjustePonto.getNomeCampo(i);

				sql.setNamedParameter(campo, hora);
			}
			
			if (i < 16) {
				do {
					String campo = AjustePonto.getNomeCampo(i);
					sql.setNamedParameter(campo, null);
				} while (++i < 16);
			}
			
			// A false result from executeUpdate is turned into PES_E01421 and rethrown.
			criado = sql.executeUpdate();
			
			if (!criado)
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01421", new SQLException("Erro ao inserir linha na tabela de ponto."));
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return criado;
	}
	
	private boolean criarLinhaNaPONFECHAMENTO(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtMov, ArrayList<BigDecimal> batidas) throws Exception {
		boolean criado = false;
		
		NativeSql sql = null;
		ResultSet rs = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPPONFECHAMENTO (CODEMP, CODFUNC, DTMOV, BATIDAS) ");
			sql.appendSql("VALUES (:CODEMP, :CODFUNC, :DTMOV, :BATIDAS)");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", dtMov);
			
			// The JSON maps each slot name to dd/MM/yyyy HH:mm:ss text built from the HHmm value
			// on dtMov. obj is non-null because the map never holds empty lists.
			int numeroBatidas = batidas.size(), i = 0;
			JsonObject obj = null;
			for (; i < numeroBatidas; i++) {
				BigDecimal hora = batidas.get(i);
				String campo = AjustePonto.getNomeCampo(i);
				
				if (obj == null) 
					obj = new JsonObject();
				obj.addProperty(campo, sdf.format(FolhaTimeUtils.getTimestamp(hora, dtMov)));
			}
			
			sql.setNamedParameter("BATIDAS", obj.toString());
			
			criado = sql.executeUpdate();
			
			if (!criado)
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01422", new SQLException("Erro ao inserir linha na tabela de fechamento de ponto."));
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return criado;
	}
	
	private boolean atualizarLinhaNaTFPRPO(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtMov,  ArrayList<BigDecimal> batidas) throws Exception {
		boolean atualizado = false;

		String query = "UPDATE TFPRPO SET ENTRADA1=:ENTRADA1,SAIDA1=:SAIDA1,ENTRADA2=:ENTRADA2,SAIDA2=:SAIDA2,ENTRADA3=:ENTRADA3,SAIDA3=:SAIDA3,ENTRADA4=:ENTRADA4,SAIDA4=:SAIDA4, ENTRADA5=:ENTRADA5,SAIDA5=:SAIDA5, ENTRADA6=:ENTRADA6,SAIDA6=:SAIDA6,  ENTRADA7=:ENTRADA7,SAIDA7=:SAIDA7, ENTRADA8=:ENTRADA8,SAIDA8=:SAIDA8 WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV";
		
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", dtMov);

			// Uses the same binding as the insert: unused slots are set to null, which clears
			// values beyond the current batch.
			int numeroBatidas = batidas.size(), i = 0;
			for (; i < numeroBatidas; i++) {
				BigDecimal hora = batidas.get(i);
				String campo = AjustePonto.getNomeCampo(i);

				sql.setNamedParameter(campo, hora);
			}

			if (i < 16) {
				do {
					String campo = AjustePonto.getNomeCampo(i);
					sql.setNamedParameter(campo, null);
				} while (++i < 16);
			}

			atualizado = sql.executeUpdate();
			
			if (!atualizado)
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01423", new SQLException("Erro ao atualizar a linha na tabela de ponto."));

		} catch (Exception e) {
			// Failures, including PES_E01423, are printed and not rethrown. This method then
			// returns false, and criaTFPRPO continues with the next day.
			e.printStackTrace();
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return atualizado;
	}
	
	private boolean atualizarLinhaNaPONFECHAMENTO(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtMov,  ArrayList<BigDecimal> batidas) throws Exception {
		boolean atualizado = false;

		// BATIDAS is replaced as a whole, unlike setNovoPonto, which merges one key into the
		// stored JSON.
		String query = "UPDATE TFPPONFECHAMENTO SET BATIDAS=:BATIDAS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV";
		
		NativeSql sql = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", dtMov);

			int numeroBatidas = batidas.size(), i = 0;
			JsonObject obj = null;
			for (; i < numeroBatidas; i++) {
				BigDecimal hora = batidas.get(i);
				String campo = AjustePonto.getNomeCampo(i);

				if (obj == null) 
					obj = new JsonObject();
				obj.addProperty(campo, sdf.format(FolhaTimeUtils.getTimestamp(hora, dtMov)));
			}
			
			sql.setNamedParameter("BATIDAS", obj.toString());
			
			atualizado = sql.executeUpdate();
			
			if (!atualizado)
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01424", new SQLException("Erro ao atualizar a linha na tabela de fechamento do ponto."));

		} catch (Exception e) {
			// Errors are printed and swallowed, and the day's JSON stays as it was.
			e.printStackTrace();
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return atualizado;
	}
	
	/**
	 * Retorna a foto da respectiva batida de ponto.
	 * 
	 * @param jdbc objeto de conexão com o bd.
	 * @param codEmp Código da empresa onde o funcionário atua
	 * @param codFunc Código do funcionário
	 * @param batida Timestamp da batida de ponto
	 * @return
	 * @throws Exception
	 */
	public static String getFotoBatida(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp batida) throws Exception {
		// batida must match the minute-precision timestamp that setNovoPonto saved; when nothing
		// matches, null is returned.
		BatidasPonto obj = BatidasPonto.findByPK(jdbc, codEmp, codFunc, batida);
		
		if (obj != null) {
			return obj.getFotoBase64();
		} else {
			return null;
		}
	}

	public JsonArray getDatasComBatidasImpares(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		JsonArray datas = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;
		ArrayList<String> lista = new ArrayList<String>();
		
		try {
			// Looks back 60 days from the start of the day 60 days ago up to the latest marks.
			Timestamp limit = TimeUtils.clearTime(TimeUtils.dataAddDay(TimeUtils.getNow(), -60));
			sql = new NativeSql(jdbc);
			// Counts entry and exit marks per day in TFPAFDT: TIPMARCACAO E, S or null.
			sql.appendSql("SELECT\n" + 
						"\tCOUNT(1) AS BATIDAS,\n" + 
						"\tCODFUNC,\n" + 
						"\tDTMOV\n" + 
						"FROM TFPAFDT\n" + 
						"WHERE CODEMP = :CODEMP\n" + 
						"AND CODFUNC = :CODFUNC\n" + 
						"AND DTMOV >=:DTMOV\n" +
						"AND (TIPMARCACAO IN('E','S') OR TIPMARCACAO IS NULL)\n" +
						"GROUP BY CODFUNC, DTMOV\n" + 
						"ORDER BY DTMOV");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", limit);
			res = sql.executeQuery();
			
			String nulo = null;
			Map<Timestamp, BigDecimal> ajustes = verificaExistenciaReqAjuste(jdbc, codFunc, codEmp, limit);
			while (res.next()) {
				int quantidadeBatidas = res.getInt("BATIDAS");
				Timestamp dtMov = TimeUtils.clearTime(res.getTimestamp("DTMOV"));

				// Today is never reported. An even mark count ends the check for that day before
				// pending requests are considered.
				if (dtMov.compareTo(TimeUtils.clearTime(TimeUtils.getNow())) == 0 || (quantidadeBatidas % 2) == 0) continue;
				
				// Pending requests on that day count as marks. Example: 3 marks plus 1 pending
				// request give 4, and the day is dropped.
				if (ajustes.get(dtMov) != null) {
					quantidadeBatidas += ajustes.get(dtMov).intValue();
				}
				
				// lista holds the days already handled, so a day appears only once even if several
				// grouped rows fall on it after clearTime.
				if ((quantidadeBatidas % 2) != 0 && !lista.contains(TimeUtils.formataDDMMYYYY(dtMov))) {
					lista.add(TimeUtils.formataDDMMYYYY(dtMov));
					JsonObject data = new JsonObject();
					int auxBaitdas = 0;
					data.addProperty("DATA", TimeUtils.formataDDMMYYYY(res.getDate("DTMOV")));
					
					// The day row is read through AvisosHelper.getBatidas. The day is reported
					// only if its non-null slots in the first eight pairs are also odd in number.
					JsonObject registroPonto = AvisosHelper.getBatidas(codEmp, codFunc, dtMov, jdbc);
					
					int qtdBatidas = 8, i = 1;
					for (; i <= qtdBatidas; i++) {
						BigDecimal entrada = JsonUtils.getBigDecimal(registroPonto, "ENTRADA" + i);
						data.addProperty("ENTRADA" + i,  (entrada != null ? FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(entrada.intValue())) : nulo));
					
						if (entrada != null) auxBaitdas++;
						
						BigDecimal saida = JsonUtils.getBigDecimal(registroPonto, "SAIDA" + i);
						data.addProperty("SAIDA" + i, (saida != null ? FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(saida.intValue())) : nulo));
					
						if (saida != null) auxBaitdas++;
					}
					
					if ((auxBaitdas % 2) != 0) datas.add(data);
				}
			}
		} catch(Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}
			
		return datas;
	}

	/**
	 * The parameter order is codFunc before codEmp. Pending requests are grouped by exact time and
	 * summed per day; for example, two at 08:00 and one at 12:00 on one day give 3.
	 */
	private Map<Timestamp, BigDecimal> verificaExistenciaReqAjuste(JdbcWrapper jdbc, BigDecimal codFunc, BigDecimal codEmp, Timestamp limit) throws Exception {
		Map<Timestamp, BigDecimal> result = new HashMap<Timestamp, BigDecimal>();
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT\n" + 
				 		  "\tCOUNT(1) AS AJUSTES,\n" + 
				 		  "\tDHAJUSTADA\n" + 
				 		  "FROM TFPAPO\n" + 
				 		  "WHERE CODEMP = :CODEMP\n" + 
				 		  "AND CODFUNC = :CODFUNC\n" + 
				 		  "AND DHAJUSTADA>=:DTMOV\n" + 
				 		  "AND STATUS = 'P'\n" + 
				 		  "GROUP BY DHAJUSTADA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", limit);
			res = sql.executeQuery();
			
			while(res.next()) {
				Timestamp dataAjustada = res.getTimestamp("DHAJUSTADA");
				
				if (dataAjustada != null) {
					BigDecimal qtd = result.get(TimeUtils.clearTime(dataAjustada));
					if (qtd == null) qtd = BigDecimal.ZERO;
					
					qtd = qtd.add(res.getBigDecimal("AJUSTES"));
					result.put(TimeUtils.clearTime(dataAjustada), qtd);
				}
			}
		} catch(Exception e) {
			throw e;
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

	/**
	 * The parameter order is codFunc before codEmp. Only the first four pairs are returned, each
	 * formatted from getInt, so a NULL column becomes the formatting of 0. Without a row the
	 * object is empty.
	 */
	private JsonObject getBatidas(JdbcWrapper jdbc, BigDecimal codFunc, BigDecimal codEmp, Timestamp dtMov) throws Exception {
		JsonObject registroPonto = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			sql = new NativeSql(jdbc);
 			sql.appendSql("SELECT * FROM TFPRPO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND :DTMOV = DTMOV");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", dtMov);
			res = sql.executeQuery();
			
			if (res.next()) {
				registroPonto.addProperty("ENTRADA1",  FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(res.getInt("ENTRADA1"))));
				registroPonto.addProperty("SAIDA1",  FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(res.getInt("SAIDA1"))));
				registroPonto.addProperty("ENTRADA2",  FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(res.getInt("ENTRADA2"))));
				registroPonto.addProperty("SAIDA2",  FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(res.getInt("SAIDA2"))));
				registroPonto.addProperty("ENTRADA3",  FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(res.getInt("ENTRADA3"))));
				registroPonto.addProperty("SAIDA3",  FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(res.getInt("SAIDA3"))));
				registroPonto.addProperty("ENTRADA4",  FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(res.getInt("ENTRADA4"))));
				registroPonto.addProperty("SAIDA4",  FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(res.getInt("SAIDA4"))));
			}		
		} catch(Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}
		return registroPonto;
	}

	/**
	 * Returns the same row as getExtratoPorFuncionario builds, but saldoDia is renamed to saldo
	 * and the numeric day fields are removed without being read.
	 */
	public JsonObject diaPontoPortal(JdbcWrapper jdbc, JsonObject obj) throws Exception {
		JsonObject diaPonto = PontoUtils.diaPonto(jdbc, obj);
		diaPonto.addProperty("saldo", JsonUtils.getString(diaPonto,  "saldoDia"));
		diaPonto.remove("saldoDia");
		diaPonto.remove("TOLERANCIA");
		diaPonto.remove("CODEMP");
		diaPonto.remove("CODFUNC");
		diaPonto.remove("QTDBATIDAS");
		diaPonto.remove("normaisDia");
		diaPonto.remove("extraDia");
		diaPonto.remove("excedentesDia");
		diaPonto.remove("cargaHorariaDia");
		diaPonto.remove("saldoMinutosDia");
		return diaPonto;
	}
}
