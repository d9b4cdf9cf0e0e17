package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.domain.ponto.PendenciaPonto;
import br.com.meldaria.pes.model.folha.exceptions.BatidaDiscrepanteException;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.NoTelegramIdException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHAcessoProibidoException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.EmailHelper;
import br.com.meldaria.pes.model.helpers.ExtratoPontoHelper;
import br.com.meldaria.pes.model.helpers.LambdaHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.services.PortalRhMaisLoginSPBean.SessaoPortalRH;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import javax.ejb.SessionBean;
import javax.mail.util.ByteArrayDataSource;

/**
 * These are Portal RH time-tracking services: adjustment requests, clock punches, server time,
 * period sign-off and pendencies. Each service validates the session before touching the database
 * and answers through ctx.setJsonResponse.
 */
public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean{

	/**
	 * This service registers time adjustments for codEmp and codFunc on the given data. It also
	 * creates the related requests and optionally replaces an existing request.
	 */
	public void requisitarAjusteDePonto(ServiceContext ctx) throws MGEModelException {
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		try {
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;
			// This check throws NullPointerException if the key is missing altogether. That
			// exception ends in the generic catch and not in the invalid-session branch.
			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00602", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			// Session and access are validated before any database session is opened. A rejected
			// request therefore reaches the finally block with hnd and jdbc still null.
			SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			PortalRhMaisHelper.temAcessoPonto(codEmp);
			
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			String data = JsonUtils.getString(requestBody, "data");
			JsonArray ajustes = JsonUtils.getJsonArray(requestBody, "ajustes");
			
			String cpf = JsonUtils.getString(requestBody, "cpfLogado");
			
			JsonObject info = JsonUtils.getJsonObject(requestBody, "INFO");
			
			// Verifica se é uma "Edição de requisição"
			if (info != null) {			
				boolean ehEdicaoReq = JsonUtils.getBoolean(info, "ehEdicaoReq");
				if (ehEdicaoReq) {
					PortalRhMaisHelper helperPortalRH = new PortalRhMaisHelper(jdbc, entityFacade);
					helperPortalRH.cancelarRequisicao(requestBody, usuario);
				}
			}
			
			ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
			result = helper.setAjustePonto(codEmp, codFunc, data, ajustes);
			BigDecimal codUsu = new PortalRhMaisHelper(jdbc, entityFacade).getCodUsu(cpf, codFunc, codEmp);
			
			// This runs after setAjustePonto, using the same ajustes array and the user code
			// resolved from the CPF.
			criaRequisicoesAjustePonto(jdbc, codEmp, codFunc, data, ajustes, codUsu);
			
			result = FolhaReturnObject.createSuccessReturnObject("ajuste", result);
		} catch (PortalRHAcessoProibidoException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao realizar ajuste.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			if (hnd != null)
				JapeSession.close(hnd);
			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * This service records a single clock punch, which may include geolocation, an offline flag, a
	 * department and a photo in Base64.
	 */
	public void baterPonto(ServiceContext ctx) throws MGEModelException {
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		// The hora field must match this pattern, with date, time and at least one
		// fraction-of-second digit. If it does not, parse throws ParseException, and the generic
		// catch returns its message.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		try {
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00603", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal codDep = JsonUtils.getBigDecimal(requestBody, "codDep");
			boolean ignoraDiscrepancia = JsonUtils.getBoolean(requestBody, "ignoraDiscrepancia");
			SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			PortalRhMaisHelper.temAcessoPonto(codEmp);
			
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			Timestamp dtMov = JsonUtils.getTimestamp(requestBody, "dtMov");
			// Converte a String para Timestamp
			Timestamp hora = new Timestamp(sdf.parse(JsonUtils.getString(requestBody, "hora")).getTime());
			// Here the user code is resolved from the session usuario. The adjustment request
			// resolves it from cpfLogado instead.
			BigDecimal codUsu = new PortalRhMaisHelper(jdbc, entityFacade).getCodUsu(usuario, codFunc, codEmp);
			
			String geoLocalizacao = JsonUtils.getString(requestBody, "position");  
			boolean isOffline = JsonUtils.getBoolean(requestBody, "offline");
			String fotoBase64 = JsonUtils.getString(requestBody, "foto");
			
			ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
			result = helper.setNovoPonto(codEmp, codFunc, dtMov, hora, codUsu, geoLocalizacao, isOffline, codDep, fotoBase64, ignoraDiscrepancia);
			
			result = FolhaReturnObject.createSuccessReturnObject("detalhesPonto", result);
		} catch (BatidaDiscrepanteException e) {
			JsonObject res = new JsonObject();
			res.addProperty("discrepante", true);
			res.addProperty("fuso", e.fuso);
			result = FolhaReturnObject.createSuccessReturnObject("discrepancia", res);
			return;
		} catch (PortalRHAcessoProibidoException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			if (hnd != null)
				JapeSession.close(hnd);
			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * This service returns the current server time, formatted as day/month/year followed by hours,
	 * minutes and seconds, in the sysdate field.
	 */
	public void getSystemDate(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		
		try {
			result = new JsonObject();
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			result.addProperty("sysdate", TimeUtils.formataDDMMYYYYHHMMSS(TimeUtils.getNow()));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar o horario atual.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			if (hnd != null)
				JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * This service stores the employee's signed statement for dtIni to dtFim in TFPFPO, e-mails
	 * the PDF to the user, and notifies the employee's leaders.
	 */
	public void finalizarReferencia(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		
		try {
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00604", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			PortalRhMaisHelper.temAcessoPonto(codEmp);
			
			Timestamp dtIni = JsonUtils.getTimestamp(requestBody, "dtIni");
			Timestamp dhVis = JsonUtils.getTimestamp(requestBody, "dhVis");
			Timestamp dtFim = JsonUtils.getTimestamp(requestBody, "dtFim");
			String base64Relat = JsonUtils.getString(requestBody, "base64Relat");

			result = new JsonObject();
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPFPO (CODEMP,");
			sql.appendSql("                    CODFUNC,");
			sql.appendSql("                    DTINI,");
			sql.appendSql("                    DTFIM,");
			sql.appendSql("                    DHVISTO,");
			sql.appendSql("                    DHCONF,");
			sql.appendSql("                    BASE64PDF)");
			sql.appendSql("     VALUES (:CODEMP,");
			sql.appendSql("             :CODFUNC,");
			sql.appendSql("             :DTINI,");
			sql.appendSql("             :DTFIM,");
			sql.appendSql("             :DHVISTO,");
			sql.appendSql("             :DHCONF,");
			sql.appendSql("             :BASE64PDF)");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINI", dtIni);
			sql.setNamedParameter("DTFIM", dtFim);
			sql.setNamedParameter("DHVISTO", dhVis);
			// DHCONF is the server time of confirmation, while DHVISTO comes from the client.
			sql.setNamedParameter("DHCONF", TimeUtils.getNow());
			sql.setNamedParameter("BASE64PDF", base64Relat);
			sql.executeUpdate();
			
			// The front end sends the PDF as a data URL. The prefix is removed so that only the
			// Base64 payload is decoded and attached.
			byte[] bytesAnexo = Base64Impl.decode(base64Relat.replace("data:application/pdf;base64,", ""));
			ByteArrayDataSource anexo = new ByteArrayDataSource(bytesAnexo, "application/pdf");
	        
			// Enviar email com o extrato, assinado pelo usuário
			try {
				/**
		         *  SETANDO CONFIGURAÇÕES DO SMTP
		         */
				BigDecimal codSMTP = (BigDecimal)MGECoreParameter.getParameter("FPCODSMTP");
				if(codSMTP != null) {
					DynamicVO smtpVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ServidorSMTP", new Object[] { codSMTP });
		            if (smtpVo != null) {
		                String servSMTP = smtpVo.asString("SERVIDOR");
		                String portaSMTP = smtpVo.asBigDecimal("PORTA").toString();
		                String typeConnection = smtpVo.asString("TIPO");
		                String usuEmail = smtpVo.asString("USUARIO");
		                String senhaEmail = smtpVo.asString("SENHA");
		                boolean ignoraCertificado = "S".equals(smtpVo.asString("IGNORACERTIFICADO"));
		                boolean useOAuth = EmailHelper.getUseOAuth(smtpVo.asString("USEOAUTH"), codSMTP);
		                String remetente = smtpVo.asString("REMETENTE");
		                String destinatario = EmailHelper.getEmailDestinatario(usuario);
		                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		                String assunto = "Confirmação de Extrato de Ponto via Portal RH";
		                String mensagemHTML = "<html>\n<body>\n<p>Você está recebendo este e-mail com o Extrato de Ponto de " + sdf.format(dtIni) + " até " + sdf.format(dtFim) + " confirmado via Portal RH. Caso não tenha confirmado suas batidas de ponto, procure o RH de sua empresa.</p><br><p><br><b>Este é um e-mail automático, favor não responder. Em caso de dúvidas, contate o RH de sua empresa.</b></p>\n</body>\n</html>";
		                // The e-mail outcome becomes the response. The notification steps below
		                // leave result unchanged.
		                result = EmailHelper.enviarEmail(remetente, destinatario, servSMTP, portaSMTP, usuEmail, senhaEmail, mensagemHTML, assunto, typeConnection, anexo, "ExtratoPonto", ignoraCertificado, useOAuth);
		            } else {
		            	System.out.println("[FOLHA ERROR] Conta SMTP do Pessoal+ não foi encontrada, certifique que o parametro está devidamente criado");
		            	result = FolhaReturnObject.createExceptionReturnObject("Conta *SMTP* #não encontrada#. Entre em contato com o RH.");
		            }
				}else {
					result = FolhaReturnObject.createExceptionReturnObject("Conta *SMTP* #não encontrada#. Entre em contato com o RH.");
				}
				
				BigDecimal codUsu = FolhaUtils.getCodUsu(jdbc, codEmp, codFunc);
				
				JsonArray infoLideres = FolhaUtils.getCodEmpCodFuncLiderPorCodUsuLiderado(jdbc, codUsu);
				
				String nomeFunc = new RequestHelper(jdbc).getNomeLiderado(codUsu);
				// The reference shown to leaders is the month and year of dtIni, not of dtFim.
				String ref = new SimpleDateFormat("MM/yyyy").format(dtIni);
				
	            String notificacao = "Seu liderado "+nomeFunc+" acabou de assinar o recibo dos pontos da referência de "+ref;

				ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
				// The notice is inserted once for the employee's user before the per-leader
				// Telegram messages are sent.
				helper.inserirAvisosPonto(codEmp, codFunc, codUsu, notificacao);
					
				for (JsonElement infoLider : infoLideres) {
					
					JsonObject info = infoLider.getAsJsonObject();
					
					// A leader without a Telegram id is skipped, so the remaining leaders are
					// still notified. Any other exception from this call aborts the whole
					// finalization.
					try {
						LambdaHelper.sendTelegramNotification(JsonUtils.getBigDecimal(info, "CODEMP"), JsonUtils.getBigDecimal(info, "CODFUNC"), notificacao);
					} catch (NoTelegramIdException e) {
						// não pôde notificar
					}
				}
				
			} catch(Exception e) {
				e.printStackTrace();
				throw e;
			}
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar a finalização da referência.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			if (hnd != null)
				JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * This service lists the days from the start of the current reference period up to today that
	 * have punch pendencies.
	 */
	public void getPendenciasPonto(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		
		try {
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00605", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			PortalRhMaisHelper.temAcessoPonto(codEmp);

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			Timestamp now = TimeUtils.getNow();
			int diaApura = new ExtratoPontoHelper(jdbc).getDiaApuraPonto(codEmp, codFunc);
				
			GregorianCalendar cal = new GregorianCalendar();
			
			// The reference period starts on the day diaApura, in this month or the one before.
			// For example, with diaApura 20, a current day of 10 gives day 20 of the previous
			// month and a current day of 25 gives day 20 of this month.
			if(TimeUtils.getDay(now) < diaApura)
				cal.add(Calendar.MONTH, -1);
			
			// GregorianCalendar is lenient by default, so a diaApura larger than the month's
			// length rolls into the next month. For example, day 31 in a 30-day month becomes day
			// 1 of the following month.
			cal.set(Calendar.DAY_OF_MONTH, diaApura);
			
			String dtIni = TimeUtils.formataDDMMYYYY(cal.getTime());

			String dtFim = TimeUtils.formataDDMMYYYY(now);
			
			JsonArray pendencias = new JsonArray();
			// A null pendencia is not an error. The response is then a success with an empty
			// array.
			JsonObject pendencia = PendenciaPonto.getPendencia(jdbc, codEmp, codFunc, dtIni, dtFim);
			if (pendencia != null) {
				
				JsonArray batidasList = pendencia.getAsJsonArray("batidasList");
				
				for (JsonElement batidaJson : batidasList) {
					
					JsonObject json = batidaJson.getAsJsonObject();
					
					boolean batidasImpares = JsonUtils.getBoolean(json, "ehBatidaImpar");
					boolean semIntervalo = JsonUtils.getBoolean(json, "semIntervalo");

					// Only days with an odd number of punches or with no break are returned as
					// pendencies. All other days in batidasList are dropped.
					if(batidasImpares || semIntervalo) {						
						pendencias.add(json);
					}
				}				
			}
			
			result = FolhaReturnObject.createSuccessReturnObject("pendencias", pendencias);
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} catch (Exception e) {
			// This error message is the same one used by finalizarReferencia.
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar a finalização da referência.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			if (hnd != null)
				JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
}
