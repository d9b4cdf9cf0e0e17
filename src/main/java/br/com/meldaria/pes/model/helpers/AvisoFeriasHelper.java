/*
 * Produces three kinds of vacation warnings from the payroll tables. Timeline items go through
 * DPManager for employees whose vacation limit date falls in the current month. Emails go through
 * a configured SMTP server to employees whose vacation deadline is a configured number of days
 * away. Push notifications and timeline items go out for vacations scheduled to start in 7 or 1
 * days. Email sending first resends to employees with stored ErroAvisoFerias rows, then to the
 * current list. Failures are saved as those rows, and a row is deleted once its resend succeeds.
 * All members are static, and each method opens and releases its own NativeSql.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.domain.ErroAvisoFerias;
import br.com.meldaria.pes.model.folha.domain.FuncionarioDTO;
import br.com.meldaria.pes.model.folha.domain.ServidorSMTP;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.tables.DP.DPManager;
import br.com.meldaria.pes.model.tables.DP.TimelineItem;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AvisoFeriasHelper {

	/**
	 * The limit date is 12 months after DTFINAQUI, minus FPDTLIMFERIAS days when that value is
	 * positive. The cast unboxes the parameter to int, so it must hold an Integer. Rows are
	 * selected when that limit date falls between the first and last day of the current month. For
	 * example, with FPDTLIMFERIAS 30, an employee appears in the month that holds the date 30 days
	 * before the 12-month mark.
	 */
	public static void enviaAvisoVencimentoFerias(JdbcWrapper jdbc) throws Exception{
		java.lang.StringBuilder desc = null;
		String titulo = null;
		NativeSql sql = null;
		StringBuffer query = new StringBuffer();
		int diasParam = -1 ;
		diasParam = (Integer) FolhaUtils.getParameterByKey("FPDTLIMFERIAS");

		query.append(" SELECT   ");
		query.append("     FUN.CODEMP ");
		query.append("     , FUN.CODFUNC ");
		query.append("     , FUN.CODDEP ");
		query.append("     , FUN.NOMEFUNC ");
		query.append("     , FUN.VINCULO ");
		query.append("     , EMP.NOMEFANTASIA ");
		query.append("     , DEP.DESCRDEP ");
		query.append("     , FER.DTINIAQUI ");
		query.append("     , FER.DTFINAQUI ");
		query.append("     , FER.NUMDIASFER ");
		query.append("     , addmonths(FER.DTFINAQUI, 12) AS DTAVISO");
		query.append("     , addmonths(FER.DTFINAQUI, 12) - FER.NUMDIASFER AS DTINISEMMULTA");

		// The DTLIMITE column and the WHERE filter below use the same expression, so the date
		// shown in the message is the one that was matched.
		if(diasParam > 0)
			query.append(" ,(addmonths(FER.DTFINAQUI,12) -"+ diasParam +" ) AS DTLIMITE ");
		else
			query.append(" ,(addmonths(FER.DTFINAQUI,12)) AS DTLIMITE ");

		query.append(" FROM TFPFUN FUN  ");
		query.append(" INNER JOIN TSIEMP EMP ON EMP.CODEMP=FUN.CODEMP  ");
		query.append(" INNER JOIN TFPDEP DEP ON DEP.CODDEP=FUN.CODDEP  ");
		query.append(" INNER JOIN TFPFER FER ON FUN.CODEMP = FER.CODEMP AND FUN.CODFUNC = FER.CODFUNC ");
		query.append(" WHERE ");
		query.append(" 	FUN.SITUACAO NOT IN (0, 8) ");
		query.append(" 	AND FUN.VINCULO NOT IN (80,90,99) ");
		query.append(" 	AND FER.DTSAIDA IS NULL ");
		// Keeps only vacations not yet taken (DTSAIDA null) that are either scheduled or flagged
		// with ATUALFERGOZ other than 'S'.
		query.append(" 	AND (FER.DTPREVISTA IS NOT NULL OR (FER.ATUALFERGOZ <>'S')) ");

		if(diasParam > 0)
			query.append(" AND ((addmonths(FER.DTFINAQUI,12) - " + diasParam + " ) >=:DIA_INICIO AND (addmonths(FER.DTFINAQUI,12) - " + diasParam + ") <=:DIA_FIM ) ");
		else
			query.append(" AND ((addmonths(FER.DTFINAQUI,12)) >=:DIA_INICIO AND (addmonths(FER.DTFINAQUI,12)) <=:DIA_FIM )");

		// Translates the query text for the connection's dialect. It has to run before the text is
		// copied into the NativeSql.
		MacroTranslator.translate(jdbc.getDialect(), query);

		sql = new NativeSql(jdbc);
		sql.appendSql(query.toString());

		// Both bounds are truncated to midnight, so the range is compared by day, from the first
		// day of the month to its last day.
		Timestamp inicioRefAtual = TimeUtils.getMonthStart(TimeUtils.getNow());
		inicioRefAtual = TimeUtils.clearTime(inicioRefAtual);
		Timestamp ultimoDiaRefAtual = TimeUtils.getMonthEnd(TimeUtils.getNow());
		ultimoDiaRefAtual = TimeUtils.clearTime(ultimoDiaRefAtual);

		sql.setNamedParameter("DIA_INICIO", inicioRefAtual);
		sql.setNamedParameter("DIA_FIM", ultimoDiaRefAtual);

		ResultSet rs = sql.executeQuery();
		DPManager dp = new DPManager();

		while (rs.next()) {

			desc = new StringBuilder();
			TimelineItem item = new TimelineItem();

			desc.append("Notamos que o Funcion\u00e1rio(a): ");
			desc.append(rs.getString("NOMEFUNC"));
			desc.append(" est\u00e1 extrapolando o limite para gozo de f\u00e9rias. Per\u00edodo aquisitivo de: ");
			desc.append(StringUtils.formatTimestamp(rs.getTimestamp("DTINIAQUI"),"dd/MM/yyyy"));
			desc.append(" at\u00e9: ");
			desc.append(StringUtils.formatTimestamp(rs.getTimestamp("DTFINAQUI"),"dd/MM/yyyy"));
			desc.append(" e Data de gozo sem multa: <span class=\"font-blue font-bold\">");
			desc.append(StringUtils.formatTimestamp(rs.getTimestamp("DTINISEMMULTA"),"dd/MM/yyyy"));
			desc.append("</span> e Data limite: <span class=\"font-blue font-bold\"> ");
			desc.append(StringUtils.formatTimestamp(rs.getTimestamp("DTLIMITE"),"dd/MM/yyyy"));
			desc.append("</span>");

			titulo = "*Aviso* Extrapolando limite para gozo de f\u00e9rias - " + rs.getString("NOMEFUNC");

			// Timeline items are keyed by a text such as "CODEMP:1|CODFUNC:25". Id 0 is passed for
			// every item.
			item.setType("A");
			item.setPks("CODEMP:"+rs.getString("CODEMP") + "|CODFUNC:"+ rs.getString("CODFUNC"));
			item.descricao = desc.toString();
			item.titulo = titulo;
			item.id = 0;

			dp.addToTimeline(item);

			desc = null;
			titulo = null;
			item = null;

		}

		dp = null;

		// Statement and result set are released only after the loop. An exception inside the loop
		// skips this release.
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (rs != null) {
			rs.close();
			rs = null;
		}
	}

	/**
	 * Builds the due list first, then looks up the SMTP server from FPCODSMTP. With no parameter
	 * or no matching server, nothing is sent. Stored errors are resent before the current list.
	 * Every exception is printed and swallowed, so callers never see a failure.
	 */
	public static void enviarAvisos(final JdbcWrapper jdbc) throws Exception {

		List<FuncionarioDTO> notificationList = null;

		try {

			notificationList = getFeriasVencendoPorPeriodo(jdbc);
			BigDecimal codSMTP = (BigDecimal)MGECoreParameter.getParameter("FPCODSMTP");
			if (codSMTP != null) {
				ServidorSMTP smtp = ServidorSMTP.findByPK(jdbc, codSMTP);

				if (smtp != null) {
					String servSMTP = smtp.getServSMTP();
					String portaSMTP = smtp.getPortaSMTP();
					String typeConnection = smtp.getTypeConnection();
					String usuEmail = smtp.getUsuEmail();
					String senhaEmail = smtp.getSenhaEmail();
					boolean ignoraCertificado = smtp.isIgnoraCertificado();
					boolean useOAuth = smtp.isUseOAuth();
					String remetente = smtp.getRemetente();
				
					final String assunto = "Aviso de vencimento de férias";
					enviarEmailsComErros(jdbc, assunto, servSMTP, portaSMTP, typeConnection, usuEmail, senhaEmail, remetente, ignoraCertificado, useOAuth);
					// A null message with ehErro false makes enviarEmail build each text itself,
					// including that employee's day count.
					enviarEmail(jdbc, notificationList, assunto, null, servSMTP, portaSMTP, typeConnection, usuEmail, senhaEmail, remetente, false, ignoraCertificado, useOAuth);

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The resent message has no day count, because the stored error rows carry only the employee
	 * keys and the error text. The FPAVIFERMSG text is appended between the fixed header and the
	 * closing tags. Mail goes out only when at least one error row exists.
	 */
	private static void enviarEmailsComErros(JdbcWrapper jdbc, String assunto, String servSMTP, String portaSMTP, String typeConnection, String usuEmail, String senhaEmail, String remetente, boolean ignoraCertificado, final boolean useOAuth) {
		try {
			String msgPadrao = "<html>\n<body>\n<p>Você possui <span style='color: red;'>férias a vencer nos próximos dias.</span></p><br>\n";
			String fimMsg = "\n</body>\n</html>";
			StringBuilder msg = new StringBuilder(msgPadrao);

			String msgPersonalizada = (String)FolhaUtils.getParameterByKey("FPAVIFERMSG");
			if (msgPersonalizada != null) {
				msg.append(msgPersonalizada);
			}

			msg.append(fimMsg);

			List<ErroAvisoFerias> listErr = ErroAvisoFerias.findAllPKs(jdbc);
			if (listErr != null && listErr.size() > 0) {
				List<FuncionarioDTO> listErrFunc = ErroAvisoFerias.convertToFuncionarioDTO(listErr);
				enviarEmail(jdbc, listErrFunc, assunto, msg.toString(), servSMTP, portaSMTP, typeConnection, usuEmail, senhaEmail, remetente, true, ignoraCertificado, useOAuth);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The recipient address is looked up on the calling thread. A missing or blank address is
	 * saved as an error at once, with no task queued. Each address that is found becomes a task on
	 * a pool of 5 threads, and all tasks share the same JdbcWrapper. In finally, the pool stops
	 * taking work and the method waits up to 5 minutes. shutdown does not interrupt tasks, so any
	 * still running after that keep going after the method returns.
	 */
	private static void enviarEmail(final JdbcWrapper jdbc, final List<FuncionarioDTO> notificationList, final String assunto, final String msgEmail, final String servSMTP, final String portaSMTP, final String typeConnection, final String usuEmail, final String senhaEmail, final String remetente, final boolean ehErro, final boolean ignoraCertificado, final boolean useOAuth) throws Exception {
		ExecutorService threadPool = null;
		try {

			threadPool = Executors.newFixedThreadPool(5);

			// Read once and captured by every task, so each task avoids its own parameter lookup.
			final String msgPersonalizada = (String)FolhaUtils.getParameterByKey("FPAVIFERMSG");
			for (final FuncionarioDTO obj : notificationList) {
				String destinatario =  EmailHelper.getEmailDestinatario(obj.getCodEmp(), obj.getCodFunc());
				if (destinatario != null && !"".equals(destinatario)) {
					threadPool.execute(new Runnable() {
						@Override
						public void run() {
							String msg = null;
							try {

								// For a normal notice, the text is built per employee. With
								// getDiasRestantes "15", the line reads "férias a vencer nos
								// próximos 15 dias."; a blank value drops the number.
								if (!ehErro) {
									String fimMsg = "\n</body>\n</html>";
									StringBuffer msgSB = new StringBuffer("<html>\n<body>\n<p>Você possui <span style='color: red;'>férias a vencer nos próximos");
									if (obj.getDiasRestantes() != null && !"".equals(obj.getDiasRestantes())) {
										msgSB.append(" ").append(obj.getDiasRestantes());
									}
									msgSB.append(" dias.</span></p><br>\n");
									if (msgPersonalizada != null && !"".equals(msgPersonalizada)) {
										msgSB.append(msgPersonalizada);
									}
									msgSB.append(fimMsg);
									msg = msgSB.toString();

								} else {
									msg = msgEmail;
								}

								JsonObject result = EmailHelper.enviarEmail(remetente, destinatario, servSMTP, portaSMTP, usuEmail, senhaEmail, msg, assunto, typeConnection, null, "", ignoraCertificado, useOAuth);

								// Success is judged by the result having no "exceptionMsg" key.
								// Only then, and only in error-resend mode, is the stored error
								// row deleted. A returned exceptionMsg does not save a new error,
								// because only thrown exceptions reach the catch below.
								if (ehErro && result != null && !result.has("exceptionMsg")) {
									try {
										ErroAvisoFerias errAvi = ErroAvisoFerias.findByPK(jdbc, obj.getCodEmp(), obj.getCodFunc());
										if (errAvi != null) {
											errAvi.deleteByPK(jdbc);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							} catch (Exception e) {
								// Messages longer than 4000 characters are cut to their first
								// 3990. A 5000-character message is saved as 3990 characters; a
								// null message stays null.
								String erro = (e.getMessage() != null && e.getMessage().length() > 4000) ? e.getMessage().substring(0, 3990) : e.getMessage();
								ErroAvisoFerias err = new ErroAvisoFerias(obj.getCodEmp(), obj.getCodFunc(), erro);
								try {
									err.save(jdbc);
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								e.printStackTrace();
							}
						}
					});

				} else {
					ErroAvisoFerias err = new ErroAvisoFerias(obj.getCodEmp(), obj.getCodFunc(), "Funcion\u00e1rio sem e-mail cadastrado");
					try {
						err.save(jdbc);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}

			}

		} catch (Exception e) {
			// Rethrown after finally has waited for the pool. The tasks already queued still run.
			throw e;
		} finally {
			if (threadPool != null) {
				threadPool.shutdown();
				threadPool.awaitTermination(5, TimeUnit.MINUTES);
				threadPool = null;
			}

		}

	}

	/**
	 * FPAVIFERDIAS is a comma list such as "30,15,5". Integer.valueOf rejects entries with spaces,
	 * such as " 15". For each entry, the same query runs again and employees whose deadline is
	 * exactly that many days from today are kept. The result is null when the parameter is empty.
	 * A bad entry raises the registered PES_E00928 error. The outer catch prints that error and
	 * returns whatever list was built before it.
	 */
	private static List<FuncionarioDTO> getFeriasVencendoPorPeriodo(JdbcWrapper jdbc) throws Exception {

		List<FuncionarioDTO> listFunc = null;
		String query = "SELECT FER.CODEMP, FER.CODFUNC ,FER.DTLIMGOZFER , FER.DTFINAQUI FROM TFPFER FER INNER JOIN TFPFUN FUN ON FUN.CODEMP = FER.CODEMP AND FUN.CODFUNC = FER.CODFUNC WHERE 	DTPREVISTA IS NULL 	AND FUN.SITUACAO NOT IN (0, 8) 	AND FUN.VINCULO NOT IN (:FPSEMFERIAS) 	AND nullValue(PERQUITADO, 'N') <> 'S' 	AND DTSAIDA IS NULL ";

		NativeSql sql = null;
		ResultSet rs = null;
		String[] listDias = null;

		try {
			String param = (String)FolhaUtils.getParameterByKey("FPAVIFERDIAS");
			String paramFpSemFerias = (String)FolhaUtils.getParameterByKey("FPSEMFERIAS");

			if (param != null && !"".equals(param)) {

				listDias = param.split(",");
				sql = new NativeSql(jdbc);
				sql.appendSql(query);

				for (String diaStr : listDias) {
					Integer dia = null;
					try {
						dia = Integer.valueOf(diaStr);
					} catch (Exception e) {
						listDias = null;
						
						if (sql != null) {
							NativeSql.releaseResources(sql);
							sql = null;
						}

						if (rs != null) {
							try {
								rs.close();
								rs = null;
							} catch (Exception e2) {
								rs = null;
								e2.printStackTrace();
							}
						}
						throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E00928", new IllegalArgumentException("O parmetro FPAVIFERDIAS foi configurado incorretamente. Valor encontrado: ["+param+"]."));
					}
					// The query has no day parameter, so each pass returns the same rows and the
					// day filter is applied in Java. Reusing the statement avoids preparing it
					// again on each pass.
					sql.setNamedParameter("FPSEMFERIAS", paramFpSemFerias);
					sql.setReuseStatements(true);

					rs = sql.executeQuery();
					if (listFunc == null) {
						listFunc = new ArrayList<FuncionarioDTO>();
					}

					while (rs.next()) {
						BigDecimal codEmp = rs.getBigDecimal("CODEMP");
						BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
						Timestamp dtLimGozFer = rs.getTimestamp("DTLIMGOZFER");
						Timestamp dtFimAqui = rs.getTimestamp("DTFINAQUI");

						// The deadline is DTLIMGOZFER, or DTFINAQUI plus one year when no limit is
						// stored. A match means the deadline minus dia equals today by date. For
						// example, with dia 10, a deadline ten days away matches today.
						boolean feriasVencidas =  (dtLimGozFer != null) ? 
								TimeUtils.compareOnlyDates(TimeUtils.dataAddDay(dtLimGozFer, -dia), TimeUtils.getNow()) == 0 :
									TimeUtils
									.compareOnlyDates(TimeUtils.dataAddDay(TimeUtils.dataAddYear(dtFimAqui, 1), -dia)
											, TimeUtils.getNow()) == 0;




									if (codEmp != null && codFunc != null && feriasVencidas) {
										FuncionarioDTO func = new FuncionarioDTO(codEmp,codFunc);
										// The original entry text is kept and later inserted into
										// the email as the remaining-day count.
										func.setDiasRestantes(diaStr);
										listFunc.add(func);
									}

					}
				}

			}



		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both success and error, so the result set and statement are released even
			// when the bad-parameter exception is thrown.
			listDias = null;
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

		}

		return listFunc;

	}
	
	/**
	 * Picks vacations whose DTPREVISTA equals the date 7 days or 1 day from now, with times reset
	 * so the match is by date only. Each match produces one timeline item. It also sends one push
	 * notification to each user returned by sql2: relation rows in TCSRUS with VINCULO 'S' whose
	 * related user is linked to this employee.
	 */
	public static void enviaAvisoFeriasProgramadasLiderado(JdbcWrapper jdbc) throws Exception{

		NativeSql sql = new NativeSql(jdbc);
		NativeSql sql2 = new NativeSql(jdbc);
		StringBuilder desc = null;
		String titulo = null;
		DPManager dp = new DPManager();
		JsonObject extra = new JsonObject();
		extra.addProperty("reqType", "A");
		ResultSet res = null;
		Timestamp dtAtual = TimeUtils.getNow();
		Timestamp dt7dias = TimeUtils.dataAddDay(dtAtual, 7);
		Timestamp dt1dia = TimeUtils.dataAddDay(dtAtual, 1);

		sql.appendSql("SELECT FUN.CODFUNC,FUN.NOMEFUNC,FER.DTPREVISTA,FUN.CODEMP  FROM TFPFER FER INNER JOIN TFPFUN FUN ON FUN.CODEMP = FER.CODEMP AND FUN.CODFUNC = FER.CODFUNC "
		+ "WHERE FER.DTPREVISTA IS NOT NULL AND (FER.DTPREVISTA = :X OR FER.DTPREVISTA = :Y)");

		sql.setNamedParameter("X",FolhaDateUtils.resetFullTime(dt7dias));
		sql.setNamedParameter("Y",FolhaDateUtils.resetFullTime(dt1dia));

		ResultSet rs = sql.executeQuery();
		
		// Prepared once and re-run for each employee with new CODEMP and CODFUNC values.
		sql2.appendSql("SELECT RUS.CODUSU FROM TCSRUS RUS INNER JOIN TSIUSU USU ON USU.CODUSU=RUS.CODUSUREL ");
		sql2.appendSql("WHERE RUS.CODUSU IN (SELECT CODUSU FROM TSIUSU WHERE CODUSU=RUS.CODUSU AND CODEMP IS NOT NULL AND CODFUNC IS NOT NULL) AND RUS.VINCULO = 'S' ");
		sql2.appendSql("AND USU.CODEMP=:CODEMP AND USU.CODFUNC=:CODFUNC");
		

		while (rs.next()) {

			desc = new StringBuilder();
			TimelineItem item = new TimelineItem();
			
			BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
			BigDecimal codEmp = rs.getBigDecimal("CODEMP");
			String nmFunc = rs.getString("NOMEFUNC"); 

			desc.append(nmFunc);
			desc.append(" entrará de férias em ");
			desc.append(StringUtils.formatTimestamp(rs.getTimestamp("DTPREVISTA"),"dd/MM/yyyy"));

			titulo = "*Aviso* Férias de " + nmFunc + " chegando!";

			item.setType("A");
			item.setPks("CODEMP:"+codEmp + "|CODFUNC:"+ codFunc);
			item.descricao = desc.toString();
			item.titulo = titulo;
			item.id = 0;
			
			sql2.setNamedParameter("CODEMP",codEmp);
			sql2.setNamedParameter("CODFUNC",codFunc);
			
			// Each run replaces res without closing the previous result set. Only the last one is
			// closed at the end.
			res = sql2.executeQuery();
			if(extra == null)
				extra = new JsonObject();
			
			extra.addProperty("CODEMP", codEmp);
			extra.addProperty("CODFUNC", codFunc);
			
			
			//Envio de notificações aos líderes
			while (res.next()){
				
				
				BigDecimal codUsu = res.getBigDecimal("CODUSU");
				Map<String,String> parametros = new HashMap<>();
				// Queried again for every leader. When the employee is not found, getFuncInfo
				// throws and the whole run stops.
				String nomeFunc = JsonUtils.getString(getFuncInfo(jdbc,codEmp,codFunc), "NOMEFUNC");
				parametros.put("codEmp", codEmp.toString());
				parametros.put("codFunc", codFunc.toString());
				parametros.put("nomeLiderado", nomeFunc);
				
				
				NotificacoesAppHelper.sendAsyncPushNotification(codUsu, titulo, desc.toString(), parametros);
				
				
			}
		
			
			// Added once per employee, after the leader notifications, whether or not any leader
			// was found.
			dp.addToTimeline(item);

			desc = null;
			titulo = null;
			item = null;
			

		}

		dp = null;

		// Released only after both loops finish. An exception thrown earlier skips all of these
		// releases.
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (sql2 != null) {
			NativeSql.releaseResources(sql2);
			sql2 = null;
		}

		if (rs != null) {
			rs.close();
			rs = null;
		}
		
		if (res != null) {
			res.close();
			res = null;
		}

	}
	/**
	 * Returns NOMEFUNC and NOMEFANTASIA for one employee. When no row matches, it raises the
	 * registered PES_E00929 error instead of returning an empty object.
	 */
	private static JsonObject getFuncInfo(JdbcWrapper jdbc,BigDecimal codEmp,BigDecimal codFunc) throws Exception {
		JsonObject json = new JsonObject();
		NativeSql sql = new NativeSql(jdbc);
		
		sql.appendSql("SELECT FUN.NOMEFUNC, EMP.NOMEFANTASIA FROM TFPFUN FUN INNER JOIN TSIEMP EMP ON FUN.CODEMP=EMP.CODEMP ");
		sql.appendSql("WHERE FUN.CODEMP=:CODEMP AND FUN.CODFUNC=:CODFUNC");
		
		sql.setNamedParameter("CODEMP",codEmp);
		sql.setNamedParameter("CODFUNC",codFunc);
		
		ResultSet res = sql.executeQuery();
		
		if(res.next()) {
			json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
			json.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
			
			return json;
		}
		else 
			throw (Exception)SKError.registry(TSLevel.ERROR, "PES_E00929", new Exception("*Não foram encontrados* os dados do funcionário para envio de notificação."));


		
	}

}
