package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.EmailHelper;
import br.com.meldaria.pes.model.helpers.GerenciadorFolhaHelper;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import javax.ejb.SessionBean;

// Session bean exposing payroll services: scaling payslip figures by a percentage,
// generating payslips and sending them by e-mail, gathering grouping data for reports
// and returning the current issue date.
public class GerenciadorFolhaSPBean extends BaseSPBean implements SessionBean {

	private JsonObject proporcionalizarFolha(JsonObject folha, BigDecimal percent) throws Exception {
		// A factor of exactly 1 returns the input object itself and skips the copy. Callers must
		// not change the result unless they also accept changes to the input.
		if (percent.compareTo(BigDecimal.ONE) == 0) {
			return folha;
		}
		
		JsonObject copy = null;
		try {
			JsonParser parser = new JsonParser();
			// The object is copied by serializing and parsing it again, so the changes below leave
			// the caller's object as it was.
			copy = (JsonObject) parser.parse(folha.toString());
			
			copy.addProperty("SALBASE", JsonUtils.getBigDecimal(folha, "SALBASE").multiply(percent));
			copy.addProperty("SALBRUTO", JsonUtils.getBigDecimal(folha, "SALBRUTO").multiply(percent));
			copy.addProperty("VALORFGTS", JsonUtils.getBigDecimal(folha, "VALORFGTS").multiply(percent));
			copy.addProperty("DESCONTOS", JsonUtils.getBigDecimal(folha, "DESCONTOS").multiply(percent));
			copy.addProperty("SALLIQ", JsonUtils.getBigDecimal(folha, "SALLIQ").multiply(percent));
						
			// Every entry in evts and its provs and descs arrays must be a JSON object with the
			// fields read here. A missing array or a non-object entry raises an exception, which
			// is printed and passed on.
			JsonArray bases = JsonUtils.getJsonArray(copy, "evts");
			Iterator<JsonElement> ite = bases.iterator();
			while (ite.hasNext()) {
				JsonObject base = (JsonObject) ite.next().getAsJsonObject();

				base.addProperty("VLREVENTO", JsonUtils.getBigDecimal(base, "VLREVENTO").multiply(percent));
				base.addProperty("INDICE", JsonUtils.getBigDecimal(base, "INDICE").multiply(percent));
				
				JsonArray proventos = JsonUtils.getJsonArray(base, "provs");
				JsonArray descontos = JsonUtils.getJsonArray(base, "descs");
				
				Iterator<JsonElement> iteProv = proventos.iterator();
				while (iteProv.hasNext()) {
					JsonObject provento = (JsonObject) iteProv.next().getAsJsonObject();
					
					provento.addProperty("VALOR", JsonUtils.getBigDecimal(provento, "VALOR").multiply(percent));
					provento.addProperty("INDICE", JsonUtils.getBigDecimal(provento, "INDICE").multiply(percent));
				}
				
				Iterator<JsonElement> iteDesc = descontos.iterator();
				while (iteDesc.hasNext()) {
					JsonObject desconto = (JsonObject) iteDesc.next().getAsJsonObject();
					
					desconto.addProperty("VALOR", JsonUtils.getBigDecimal(desconto, "VALOR").multiply(percent));
					desconto.addProperty("INDICE", JsonUtils.getBigDecimal(desconto, "INDICE").multiply(percent));
				}
			}
		
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return copy;
	}

	public void downloadHolerites(ServiceContext ctx) throws MGEModelException {
		JsonObject result = new JsonObject();
		JsonObject requestBody = ctx.getJsonRequestBody();
		
		result = GerenciadorFolhaHelper.geraHolerites(requestBody);

		ctx.setJsonResponse(result);
	}

	public void enviaHoleritePorEmail(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		
		String docParameter = null;
		
		JsonArray erros = new JsonArray();
		try{
		
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = DBUtils.openConnection();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray funcionarios = requestBody.getAsJsonArray("funcs");
			
			docParameter = JsonUtils.getString(requestBody, "docParameter");
			
			JsonObject paramsJson = (JsonObject) JsonUtils.getJsonElement(requestBody, "params");
			
			String tipoFolha = JsonUtils.getString(requestBody, "tipoFolha");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");
			String nomeZip = JsonUtils.getString(requestBody, "nomeZip");
			String nomePDF = JsonUtils.getString(requestBody, "nomePDF");
			
			// Path separators, dots, wildcards, quotes, angle brackets and line breaks become "_",
			// so the names cannot change the folder or add an extension. A missing nomeZip or
			// nomePDF fails here, and the whole request then ends in the exception response.
			nomeZip = nomeZip.replaceAll("[\r\n\\/\\\\\\?%\\*\\:\\|\\.\"<>]", "_");
			nomePDF = nomePDF.replaceAll("[\r\n\\/\\\\\\?%\\*\\:\\|\\.\"<>]", "_");
			
			BigDecimal codSMTP = (BigDecimal) MGECoreParameter.getParameter("FPCODSMTP");
			
			if(codSMTP == null){
				result.addProperty("error", "Conta *SMTP* #n\u00e3o encontrada#. Verifique se ela est\u00e1 cadastrada e se o par\u00e2metro *FPCODSMTP* aponta para a conta SMTP correta.");
				result.addProperty("errorType", "SMTP");
			}else{
				try {
					String pastaPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
	
					// A blank or single-space value falls back to "./". A failure while reading
					// the parameter is only printed, and the e-mails are still sent.
					if ((pastaPadrao == null) || (pastaPadrao.equals("")) || (pastaPadrao.equals(" "))) {
						paramsJson.addProperty("SUBREPORT_DIR", "./");
					} else {
						paramsJson.addProperty("SUBREPORT_DIR", pastaPadrao);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				JsonObject funcionario = null;
				BigDecimal codEmp = null;
				BigDecimal codFunc = null;
				BigDecimal seqFolha = null;
				String emailDestinatario = "";
				String nomeFunc = "";
				String assunto = "Demonstrativo de Pagamento" + " (" + tipoFolha + " - " + new SimpleDateFormat("dd/MM/yyyy").format(referencia) + ")";
				
				for (JsonElement obj : funcionarios) {
					funcionario = obj.getAsJsonObject();
					codEmp = funcionario.get("CODEMP").getAsBigDecimal();
					codFunc = funcionario.get("CODFUNC").getAsBigDecimal();
					nomeFunc = funcionario.get("NOMEFUNC").getAsString();
					seqFolha = funcionario.get("SEQFOLHA").getAsBigDecimal();
					
					emailDestinatario = EmailHelper.getEmailDestinatario(codEmp, codFunc);
					
					// An employee with no e-mail is listed in erros and skipped, so one missing
					// address does not stop the rest of the batch.
					if(emailDestinatario == null || "".equals(emailDestinatario)){
						JsonObject erro = new JsonObject();
						erro.addProperty("MSG", " E-mail n\u00e3o cadastrado. Holerite n\u00e3o enviado.");				
						erro.addProperty("CODEMP", codEmp);				
						erro.addProperty("CODFUNC", codFunc);				
						erro.addProperty("NOMEFUNC", nomeFunc);				
						erro.addProperty("VERIFICADO", false);				
						erros.add(erro);
					}else{
						JsonObject params = new JsonObject();
						int qtdMinutosHoje = TimeUtils.getTimeInMinutes(TimeUtils.getNow());
						// paramsJson is reused across employees. Each pass overwrites the
						// per-employee keys before the report is built.
						paramsJson.addProperty("PCODFUNC", codFunc);
						paramsJson.addProperty("PSEQFOLHA", seqFolha);
						paramsJson.addProperty("PCODEMP", codEmp);
						paramsJson.addProperty("PREFERENCIA", sdf.format(referencia));
						paramsJson.addProperty("PTIPFOLHA", tipoFolha);
											
						paramsJson = FolhaUtils.replicaParamsRelatorio(paramsJson);
						
						params.add("params", paramsJson);
						params.addProperty("assunto", assunto);
						params.addProperty("mensagem", criaMensagemEmailHolerite(referencia, nomeFunc, qtdMinutosHoje));
		
						/* ******************************************************************
						* Acrescentando anexo ao e-mail antes de envi\u00e1-lo.
						* ****************************************************************** */
						
						boolean enviado = EmailHelper.enviarRelatorioEmail(dwfFacade, docParameter, params, emailDestinatario);
												
						if(enviado){
							result = FolhaReturnObject.createSuccessReturnObject("success", "Email enviado com sucesso!");
						}
					}
				}
				// This replaces any success object set in the loop. The response always carries
				// the error list, which may be empty.
				result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
			}
		}catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("N\u00e3o foi poss\u00edvel enviar o email com o(s) holerite(s).", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}

		} finally {
			// Every path sets result, including the SMTP case, so the response is always written
			// before the connection and session are closed.
			if (result != null)
				ctx.setJsonResponse(result);

			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	private String criaMensagemEmailHolerite(Timestamp referencia, String nomeFunc, int qtdMinutosHoje) {
		String msgFinal = "";
		
		// Minutes since midnight pick the greeting. For example, 04:00–11:59 (240–719) gets the
		// morning one and 12:00–18:59 (720–1139) the afternoon one. Every other time, including
		// 19:00 (1140) and after midnight, gets the night one.
		if(qtdMinutosHoje >= 240 && qtdMinutosHoje < 720){
			msgFinal = "<br>Tenha um \u00f3timo dia!";
			
		}else if(qtdMinutosHoje >= 720 && qtdMinutosHoje < 1140){
			msgFinal = "<br>Tenha uma \u00f3tima tarde!";
			
		}else{
			msgFinal = "<br>Tenha uma \u00f3tima noite!";
		}
		
		// Only the text before the first space is used. A name with no space, or one starting with
		// a space, is used whole.
		String mensagem = "Ol\u00e1 "+nomeFunc.substring(0, nomeFunc.indexOf(" ") > 0 ? nomeFunc.indexOf(" ") : nomeFunc.length())+" :) <br>"
				+ "O holerite da refer\u00eancia "+new SimpleDateFormat("dd/MM/yyyy").format(referencia)+" est\u00e1 em anexo."
				+ msgFinal;
		
		return mensagem;
	}
	
	/**
	 * Returns grouping entries for a report, each with DESC, CODIGO, an empty DATA array and, for
	 * the tpAgroup values other than 1 and 2, a PERCENT share of the month. tpAgroup 1 gives the
	 * company row, 2 gives the department and every other value gives the TFPTOM rows.
	 */
	private JsonArray getDadosAgrupamento(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, int tpAgroup, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		
		JsonObject resultJson = new JsonObject();
		JsonArray resultArray = new JsonArray();
		
		try{
			
			sql = new NativeSql(jdbc);
			
			if (tpAgroup == 1) {
				sql.appendSql("SELECT CGC, NOMEFANTASIA ");
				sql.appendSql("  FROM TSIEMP ");
				sql.appendSql(" WHERE CODEMP = :CODEMP ");
				
				sql.setNamedParameter("CODEMP", codEmp);
				
				rs = sql.executeQuery();
				
				if(rs.next()){
					resultJson.addProperty("DESC", rs.getString("NOMEFANTASIA"));
					resultJson.addProperty("CODIGO", StringUtils.formataCgcCpf(rs.getString("CGC")));
					resultJson.add("DATA", new JsonArray());
					resultArray.add(resultJson);
				}
			} else if (tpAgroup == 2) {
				sql.appendSql("SELECT CODDEP, DESCRDEP FROM TFPDEP WHERE CODDEP = ( ");
				// The department stored in TFPHFU for the given reference wins over the one in
				// TFPFUN. With no TFPHFU row for that reference, the TFPFUN department is used.
				sql.appendSql("SELECT nullvalue(HFU.CODDEP, FUN.CODDEP) FROM TFPFUN FUN ");
				sql.appendSql("LEFT JOIN TFPHFU HFU ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA ");
				sql.appendSql("WHERE FUN.CODFUNC = :CODFUNC AND FUN.CODEMP = :CODEMP) ");
				
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("REFERENCIA", referencia);
				
				rs = sql.executeQuery();
				
				if(rs.next()){
					resultJson.addProperty("DESC", rs.getString("DESCRDEP"));
					resultJson.addProperty("CODIGO", rs.getString("CODDEP"));
					resultJson.add("DATA", new JsonArray());
					resultArray.add(resultJson);
				}
				
			} else {
				Timestamp iniRef = TimeUtils.getMonthStart(referencia);
				Timestamp fimRef = TimeUtils.getMonthEnd(referencia);
				
				// The statement is reset and reused for the second query on the same NativeSql.
				sql.setReuseStatements(true);
				sql.appendSql("SELECT * FROM TFPTOM TOM WHERE TOM.CODEMP = :CODEMP AND TOM.CODFUNC = :CODFUNC ");
				// Keeps rows whose period overlaps the reference month at all: starting inside it,
				// ending inside it, or spanning its first or last day.
				sql.appendSql("AND ((TOM.DTINICIO >= :INIREF AND TOM.DTINICIO <= :FIMREF) OR (TOM.DTFIM >= :INIREF AND TOM.DTFIM <= :FIMREF) ");
				sql.appendSql("OR (:INIREF >= TOM.DTINICIO AND :INIREF <= TOM.DTFIM) OR (:FIMREF >= TOM.DTINICIO AND :FIMREF <= TOM.DTFIM))");
				
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("INIREF", iniRef);
				sql.setNamedParameter("FIMREF", fimRef);
				
				Timestamp dtIni, dtFim;
				boolean temTomador = false;
				BigDecimal diasReferencia = BigDecimal.ZERO;
				
				rs = sql.executeQuery();
				
				while (rs.next()) {
					temTomador = true;
					dtIni = rs.getTimestamp("DTINICIO");
					dtFim = rs.getTimestamp("DTFIM");
					
					// A missing or earlier start is clamped to the first day of the reference
					// month, so only days inside the month are counted.
					if (dtIni != null) {
						if (dtIni.before(iniRef)) {
							dtIni = iniRef;
						}
					} else {
						dtIni = iniRef;
					}
					
					// A missing or later end is clamped to the last day of the month. An
					// open-ended period therefore counts up to month end.
					if (dtFim != null) {
						if (dtFim.after(fimRef)) {
							dtFim = fimRef;
						}
					} else {
						dtFim = fimRef;
					}
					
					// Days are counted inclusively, so a period clamped to the 1st through the
					// 10th adds 11 - 1 + 1 = 10 days. Overlapping rows for the same month each add
					// their own days to the total.
					diasReferencia = diasReferencia.add(BigDecimal.valueOf(TimeUtils.getDifference(dtIni, dtFim) + 1));
				}
				
				rs.close();
				sql.resetSqlBuf();
				
				// The second query repeats the overlap filter of the first, so each row read here
				// was counted in diasReferencia and the total used as divisor is not zero.
				if (temTomador) {
					sql.appendSql("SELECT ");
					sql.appendSql("\tTOM.CODPARC, ");
					sql.appendSql("\tPAR.NOMEPARC, ");
					sql.appendSql("\tTOM.DTINICIO, ");
					sql.appendSql("\tTOM.DTFIM ");
					sql.appendSql("FROM TFPTOM TOM ");
					sql.appendSql("INNER JOIN TGFPAR PAR ON PAR.CODPARC = TOM.CODPARC ");
					sql.appendSql("WHERE TOM.CODEMP = :CODEMP AND TOM.CODFUNC = :CODFUNC ");
					sql.appendSql("AND ((TOM.DTINICIO >= :INIREF AND TOM.DTINICIO <= :FIMREF) OR (TOM.DTFIM >= :INIREF AND TOM.DTFIM <= :FIMREF) ");
					sql.appendSql("OR (:INIREF >= TOM.DTINICIO AND :INIREF <= TOM.DTFIM) OR (:FIMREF >= TOM.DTINICIO AND :FIMREF <= TOM.DTFIM)) ");
				} else {
					// With no row for the month, a single row with CODPARC 0 is read, if it
					// exists, and given a share of 1.
					sql.appendSql("SELECT PAR.CODPARC, PAR.NOMEPARC FROM TGFPAR PAR WHERE PAR.CODPARC = 0");
				}
				
				BigDecimal diasTomador;
				
				rs = sql.executeQuery();
				
				while(rs.next()){
					resultJson = new JsonObject();
					
					resultJson.addProperty("DESC", rs.getString("NOMEPARC"));
					resultJson.addProperty("CODIGO", rs.getString("CODPARC"));
					resultJson.add("DATA", new JsonArray());
					
					if (temTomador) {
						dtIni = rs.getTimestamp("DTINICIO");
						dtFim = rs.getTimestamp("DTFIM");
						
						if (dtIni != null) {
							if (dtIni.before(iniRef)) {
								dtIni = iniRef;
							}
						} else {
							dtIni = iniRef;
						}
						
						if (dtFim != null) {
							if (dtFim.after(fimRef)) {
								dtFim = fimRef;
							}
						} else {
							dtFim = fimRef;
						}
						
						diasTomador = BigDecimal.valueOf(TimeUtils.getDifference(dtIni, dtFim) + 1);
						
						// Each row's share is its clamped days over the month total, rounded to 2
						// places half-even. For example, 10 of 30 days gives 0.33, so the shares
						// across rows need not add up to exactly 1.
						resultJson.addProperty("PERCENT", diasTomador.divide(diasReferencia, 2, RoundingMode.HALF_EVEN));
					} else {
						resultJson.addProperty("PERCENT", BigDecimal.ONE);
					}
					
					resultArray.add(resultJson);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
		
		return resultArray;
	}

	public void getDtEmissao(ServiceContext ctx) throws Exception {
		JsonObject ret = new JsonObject();
		try {
			ret.addProperty("dtAtual", TimeUtils.getNow("dd/MM/yyyy HH:mm"));
		} catch (Exception e) {
			ret = FolhaReturnObject.createExceptionReturnObject("N\u00e3o foi poss\u00edvel carregar os dados para impress\u00e3o do resumo.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(ret);
		}
	}
}
