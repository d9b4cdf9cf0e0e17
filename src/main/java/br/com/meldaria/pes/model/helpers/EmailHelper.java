/*
 * Sends HTML e-mails, some with a PDF attachment, through the SMTP account whose key is held in
 * the FPCODSMTP parameter, and looks up employee or admission-request addresses in the database.
 * The public instance methods each load that account's row (server, port, connection type, user,
 * Base64 password, sender, certificate flag), resolve one or more recipients, and pass everything
 * to the static enviarEmail. That method builds the JavaMail session, message and optional
 * attachment, and it reports send failures in a JSON result object instead of throwing them. The
 * static SMTP_TIMEOUT is computed once at class load and is used by every send that takes the
 * certificate-ignoring SMTPS path. The lookup helpers catch their own exceptions and return the
 * empty string they start with when no row is read.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.senders.EMailSender;
import br.com.meldaria.modelcore.senders.SMTPSTimeoutSocketFactory;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.exceptions.DemitidoException;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class EmailHelper {

	/**
	 * Timeout in milliseconds, kept as a String because it goes straight into the mail Properties;
	 * it is also parsed and passed to SMTPSTimeoutSocketFactory.
	 */
	private static String SMTP_TIMEOUT;

	static {
		try {
			// The system property can override the 60000 default, but the value is clamped to the
			// range 60000–120000: "90000" stays as it is, "200000" becomes "120000" and "30000"
			// becomes "60000".
			SMTP_TIMEOUT = System.getProperty("email.sender.smtp.timeout", "60000");
			if (Long.parseLong(SMTP_TIMEOUT) > 120000) {
				SMTP_TIMEOUT = "120000";
			} else if (Long.parseLong(SMTP_TIMEOUT) < 60000) {
				SMTP_TIMEOUT = "60000";
			}
		} catch (Exception e) {
			// A value that is not a number, such as "abc", makes Long.parseLong throw, and the
			// timeout falls back to 60000.
			SMTP_TIMEOUT = "60000";
		}
	}

	/**
	 * @param remetente - remetente da mensagem.
	 * @param destinatario - destinatário ou destinatários da mensagem. No caso de
	 *                     mais de um destinatário o delimitador deve ser a vírgula ','.
	 * @param servidorSMTP - servidor SMTP.
	 * @param porta        - porta utilizada neste servidor para o protocolo SMTP.
	 * @param usuEmail     - usuário deste e-mail.
	 * @param senhaEmail   - senha deste e-mail, codificada em Base64.
	 * @param mensagem     - HTML da mensagem a ser enviada.
	 * @param assunto      - assunto deste e-mail.
	 * @param typeConnection - "S" para usar conexão segura via SSL
	 * @param anexo        - Arquivo de anexo
	 * @param anexoName    - Nome do anexo
	 * @throws Exception
	 */
	public static JsonObject enviarEmail(String remetente, String destinatario, String servidorSMTP, String porta,
			String usuEmail, String senhaEmail, String mensagem, String assunto, String typeConnection,
			ByteArrayDataSource anexo, String anexoName, boolean ignoraCertificado, boolean useOAuth) throws Exception {
		JsonObject emailResponse = null;
		String[] destinatarios = null;

		if (destinatario != null) {
			destinatarios = destinatario.split(",");
		}

		Properties propriedades = new Properties();
		propriedades.put("mail.smtp.host", servidorSMTP);
		propriedades.put("mail.smtp.auth", "true");
		// The plain smtp timeouts are fixed at 20 seconds and do not depend on SMTP_TIMEOUT, which
		// applies only to the smtps properties below.
		propriedades.put("mail.smtp.connectiontimeout", "20000");
		propriedades.put("mail.smtp.timeout", "20000");
		propriedades.put("mail.smtp.port", porta);
		// A connection type of "S" selects SSL. Any other value, including null, enables STARTTLS
		// restricted to TLSv1.2.
		if ("S".equals(typeConnection)) {
			// When the certificate is ignored, the smtps protocol is configured with SMTP_TIMEOUT
			// and SMTPSTimeoutSocketFactory, which gets its timeout through a static setter before
			// an instance is placed in the properties.
			if (ignoraCertificado) {
				propriedades.put("mail.smtps.connectiontimeout", SMTP_TIMEOUT);
				propriedades.put("mail.smtps.timeout", SMTP_TIMEOUT);
				SMTPSTimeoutSocketFactory.setTimeout(Long.parseLong(SMTP_TIMEOUT));
				propriedades.put("mail.smtps.socketFactory.class", SMTPSTimeoutSocketFactory.class.getName());
				propriedades.put("mail.smtps.socketFactory", new SMTPSTimeoutSocketFactory());
			} else {
				propriedades.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			}
		} else {
			propriedades.put("mail.smtp.starttls.enable", "true");
			propriedades.put("mail.smtp.ssl.protocols", "TLSv1.2");
		}

		// The authenticator decodes the Base64 password when it is constructed, before the session
		// exists.
		Authenticator auth = new FolhaAuthenticator(usuEmail, senhaEmail);

		Session sessao = Session.getInstance(propriedades, auth);
		Message msg = new MimeMessage(sessao);
		// The sender string is used both as the address and as the display name.
		msg.setFrom(new InternetAddress(remetente, remetente));

		if (destinatarios != null) {
			for (int i = 0; i < destinatarios.length; i++) {
				String dest = StringUtils.getEmptyAsNull(destinatarios[i]);

				// An entry is rejected if it is null, shorter than 3 characters, or starts with
				// '@': "ab" and "@x.com" fail, while "a@b" passes. One bad entry aborts the whole
				// send with a registered exception, even if earlier entries were valid.
				if ((dest == null) || (dest.length() < 3) || (dest.indexOf('@') == 0)) {
					throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00050", new javax.resource.spi.IllegalStateException(
							"'" + dest + "' não parece ser um endereço de e-mail válido."));
				}

				// The first address becomes the TO recipient and every later one is added as CC.
				// For example, "a@x,b@y,c@z" sends TO a@x, with b@y and c@z in CC.
				if (i == 0) {
					msg.setRecipient(Message.RecipientType.TO, new InternetAddress(dest.trim()));
				} else {
					msg.addRecipient(Message.RecipientType.CC, new InternetAddress(dest.trim()));
				}
			}

			msg.setSubject(assunto);

			// With an attachment, the message becomes a multipart whose first part is the HTML
			// body and whose second part is the attachment, named anexoName. Without one, the HTML
			// is set directly as the whole content.
			if (anexo != null) {
				try {
					Multipart multiPart = new MimeMultipart();
					BodyPart bodyPart = new MimeBodyPart();
					bodyPart.setContent(mensagem, "text/html;charset=utf-8");

					multiPart.addBodyPart(bodyPart);

					if (anexo != null) {
						BodyPart bodyPart2 = new MimeBodyPart();
						bodyPart2.setDataHandler(new DataHandler(anexo));
						bodyPart2.setFileName(anexoName);
						multiPart.addBodyPart(bodyPart2);
					}

					msg.setContent(multiPart);
				} catch (Exception e) {
					throw e;
				}
			} else {
				msg.setContent(mensagem, "text/html;charset=utf-8");
			}

			String protocolo = ignoraCertificado ? "smtps" : "smtp";
			Transport tr = sessao.getTransport(protocolo);

			// FinalWrapper holds a mutable Boolean that the anonymous listener can change. It
			// starts as FALSE, is set to TRUE when a connection opens, and is set back to FALSE
			// when the connection closes or disconnects.
			final FinalWrapper connectionOK = new FinalWrapper();
			connectionOK.setWrapperReference(Boolean.FALSE);
			tr.addConnectionListener(new ConnectionListener() {

				@Override
				public void closed(ConnectionEvent event) {
					connectionOK.setWrapperReference(Boolean.FALSE);
				}

				@Override
				public void disconnected(ConnectionEvent event) {
					connectionOK.setWrapperReference(Boolean.FALSE);

				}

				@Override
				public void opened(ConnectionEvent event) {
					connectionOK.setWrapperReference(Boolean.TRUE);
				}
			});

			try {
				// Every recipient, both TO and CC, is passed to the send. On success, the "email"
				// property holds the full comma-separated string as the caller gave it.
				Transport.send(msg, msg.getAllRecipients());
				emailResponse = FolhaReturnObject.createSuccessReturnObject();
				emailResponse.addProperty("email", destinatario);
			} catch (SendFailedException e) {
				// A rejected recipient address produces an error object about the recipient
				// address, which is returned at once. The finally block still closes the
				// transport.
				emailResponse = FolhaReturnObject.createExceptionReturnObject("Endereço de *e-mail do destinatário* está #inválido#!", e);
				return emailResponse;
			} catch (Exception e) { // tratar erro de autenticação.
				// The error JSON is built only while the connection flag is FALSE. An
				// AuthenticationFailedException gets an authentication message with no cause
				// attached. Any other exception uses its own message, or a generic text when that
				// message is null.
				if (!((Boolean) connectionOK.getWrapperReference()).booleanValue()) {
					EMailSender.ConnectionException error = null;

					if (e instanceof AuthenticationFailedException) {
						error = new EMailSender.ConnectionException("Houve falha na autenticação. Verifique o nome de usuário e senha.");
						emailResponse = FolhaReturnObject.createExceptionReturnObject("Houve falha na autenticação da conta *SMTP*. Verifique a sua configuração");
					} else {
						error = new EMailSender.ConnectionException(e.getMessage() == null ? "Erro ao tentar enviar mensagem de e-mail." : e.getMessage());
						emailResponse = FolhaReturnObject.createExceptionReturnObject("Erro ao tentar enviar mensagem de e-mail.", error);
					}

					error.initCause(e);
				}

				e.printStackTrace();
				return emailResponse;
			} finally {
				// Runs on every exit path, including the early returns in both catch blocks.
				tr.close();
			}

			return emailResponse;
		}
		// Reached only when destinatario was null, because a non-null input always returns from
		// inside the block above.
		throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00049", new javax.resource.spi.IllegalStateException(
				"Não foi possível resolver os emails destinatários"));
	}

	/**
	 * Sends to the active employee whose CPF is given. When no address is found, the result is an
	 * empty JsonObject with no properties. Any failure is printed and rethrown to the caller.
	 */
	public JsonObject enviarEmail(String cpf, String senha, String assunto, String mensagemHTML) throws Exception {
		JsonObject returnObj = new JsonObject();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codSMTP = (BigDecimal) MGECoreParameter.getParameter("FPCODSMTP");
			// A missing FPCODSMTP parameter and a missing account row raise the same registered
			// message. The error code differs between the sending methods of this class.
			if (codSMTP == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01233", new Exception("Conta *SMTP* #não encontrada#. Verifique se ela está cadastrada e se o parâmetro *FPCODSMTP* aponta para a conta SMTP correta."));
			}

			DynamicVO smtpVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ServidorSMTP", new Object[] { codSMTP });
			if (smtpVo == null) {
				System.out.println("[FOLHA ERROR] Conta SMTP do Pessoal+ não foi encontrada, certifique que o parametro está devidamente criado");
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01233", new Exception("Conta *SMTP* #não encontrada#. Verifique se ela está cadastrada e se o parâmetro *FPCODSMTP* aponta para a conta SMTP correta."));
			}

			String servSMTP = smtpVo.asString("SERVIDOR");
			// PORTA is stored as a number and turned into the string that JavaMail expects, so 587
			// becomes "587".
			String portaSMTP = smtpVo.asBigDecimal("PORTA").toString();
			String typeConnection = smtpVo.asString("TIPO");
			String usuEmail = smtpVo.asString("USUARIO");
			String senhaEmail = smtpVo.asString("SENHA");
			// How the USEOAUTH flag is read depends on the account key; see getUseOAuth.
			boolean useOAuth = getUseOAuth(smtpVo.asString("USEOAUTH"), codSMTP);
			boolean ignoraCertificado = "S".equals(smtpVo.asString("IGNORACERTIFICADO"));
			String remetente = smtpVo.asString("REMETENTE");

			// Resolves the address from TFPFUN, where employees with SITUACAO 0 or 8 are excluded,
			// so those employees get the empty result.
			String destinatario = getEmailDestinatario(cpf);

			if ((destinatario != null) && (!destinatario.equals(""))) {
				returnObj = enviarEmail(remetente, destinatario, servSMTP, portaSMTP, usuEmail, senhaEmail, mensagemHTML, assunto, typeConnection, null, "",
						ignoraCertificado, useOAuth);
			}

			return returnObj;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Same flow as the CPF-based enviarEmail, but the address comes from the admission-request
	 * table, which has no situation filter.
	 */
	public JsonObject enviarEmailNovato(String cpf, String senha, String assunto, String mensagemHTML) throws Exception {
		JsonObject returnObj = new JsonObject();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codSMTP = (BigDecimal) MGECoreParameter.getParameter("FPCODSMTP");
			if (codSMTP == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01234", new Exception("Conta *SMTP* #não encontrada#. Verifique se ela está cadastrada e se o parâmetro *FPCODSMTP* aponta para a conta SMTP correta."));
			}

			DynamicVO smtpVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ServidorSMTP", new Object[] { codSMTP });
			if (smtpVo == null) {
				System.out.println("[FOLHA ERROR] Conta SMTP do Pessoal+ não foi encontrada, certifique que o parametro está devidamente criado");
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01234", new Exception("Conta *SMTP* #não encontrada#. Verifique se ela está cadastrada e se o parâmetro *FPCODSMTP* aponta para a conta SMTP correta."));
			}

			String servSMTP = smtpVo.asString("SERVIDOR");
			String portaSMTP = smtpVo.asBigDecimal("PORTA").toString();
			String typeConnection = smtpVo.asString("TIPO");
			String usuEmail = smtpVo.asString("USUARIO");
			String senhaEmail = smtpVo.asString("SENHA");
			boolean useOAuth = getUseOAuth(smtpVo.asString("USEOAUTH"), codSMTP);
			boolean ignoraCertificado = "S".equals(smtpVo.asString("IGNORACERTIFICADO"));
			String remetente = smtpVo.asString("REMETENTE");

			String destinatario = getEmailAdmissao(cpf);

			if ((destinatario != null) && (!destinatario.equals(""))) {
				returnObj = enviarEmail(remetente, destinatario, servSMTP, portaSMTP, usuEmail, senhaEmail,
						mensagemHTML, assunto, typeConnection, null, "", ignoraCertificado, useOAuth);
			}
			return returnObj;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns the EMAIL of the first TFPFUN row that matches the CPF, skipping SITUACAO 0 and 8.
	 * It returns "" when no row matches, and it prints and swallows any query error.
	 */
	public static String getEmailDestinatario(String cpf) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT EMAIL FROM TFPFUN WHERE CPF = :CPF AND SITUACAO NOT IN (0, 8)";
		String email = "";
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The Folha session is opened on the facade's JDBC wrapper before the NativeSql is
			// built on it.
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CPF", cpf);
			rs = sql.executeQuery();
			// If several rows match the CPF, only the first one the database returns is used,
			// because the query has no ORDER BY. A null EMAIL column gives a null result.
			if (rs.next()) {
				email = rs.getString("EMAIL");
			} else {
				email = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The Jape session is closed first, then the ResultSet, and finally the NativeSql
			// resources are released. A failure while closing the ResultSet is printed so that the
			// release still runs.
			JapeSession.close(hnd);
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null)
				NativeSql.releaseResources(sql);
			sql = null;
			rs = null;
		}
		return email;
	}

	public static String getEmailDestinatario(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		// By default, dismissed employees (SITUACAO 0) are excluded.
		return getEmailDestinatario(codEmp, codFunc, false);
	}

	/**
	 * Finds the employee by company and employee code. incluiDemitido controls whether SITUACAO 0
	 * is allowed, while SITUACAO 8 is always excluded.
	 */
	public static String getEmailDestinatario(BigDecimal codEmp, BigDecimal codFunc, boolean incluiDemitido) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		String email = "";
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT EMAIL,SITUACAO FROM TFPFUN WHERE ");
			sql.appendSql("CODEMP=:CODEMP ");
			sql.appendSql("AND CODFUNC=:CODFUNC ");
			// With incluiDemitido true, the filter becomes NOT IN (8), so a dismissed employee's
			// address can be returned.
			if (incluiDemitido) {
				sql.appendSql("AND SITUACAO NOT IN (8)");
			} else {
				sql.appendSql("AND SITUACAO NOT IN (0, 8)");
			}
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			if (rs.next()) {
				email = rs.getString("EMAIL");
				// This check runs only when dismissed employees are not wanted. The
				// DemitidoException it raises is caught below and turned into an empty string.
				if (!incluiDemitido && rs.getInt("SITUACAO") == 0) {
					throw (DemitidoException) SKError.registry(TSLevel.ERROR, "PES_E01558", new DemitidoException(codEmp, codFunc));
				}
			}
		} catch (DemitidoException e) {
			e.printStackTrace();
			return "";
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The ResultSet, NativeSql, JDBC wrapper and session are all released in a single
			// call.
			DBUtils.closeConnections(rs, sql, jdbc, hnd);
		}
		return email;
	}

	/**
	 * Reads the e-mail from the admission-request table by CPF, with no filter on situation. Like
	 * the CPF lookup above, it returns "" when no row is found and swallows errors.
	 */
	public static String getEmailAdmissao(String cpf) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT EMAIL FROM TFPREQADM WHERE CPF = :CPF";
		String email = "";
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CPF", cpf);
			rs = sql.executeQuery();
			if (rs.next()) {
				email = rs.getString("EMAIL");
			} else {
				email = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null)
				NativeSql.releaseResources(sql);
			sql = null;
			rs = null;
		}
		return email;
	}
	
	/**
	 * Sends a personalised convocation to each employee in the array, using the caller's JDBC
	 * wrapper for every lookup and status update. Each element must carry CODEMP and CODFUNC. The
	 * returned object is the response of the last send that was attempted.
	 */
	public JsonObject enviarEmailConvocacaoTrabIntermitente(BigDecimal codConv, JsonArray funcionarios, String assunto, String mensagem, JdbcWrapper jdbc) throws Exception {
		JsonObject result = new JsonObject();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codSMTP = (BigDecimal) MGECoreParameter.getParameter("FPCODSMTP");
			if (codSMTP == null) {
				// "erros" is set before throwing; the catch block at the end sets it again.
				result.addProperty("erros", true);
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01235", new Exception("Conta *SMTP* #não encontrada#. Verifique se ela está cadastrada e se o parâmetro *FPCODSMTP* aponta para a conta SMTP correta."));
			}

			DynamicVO smtpVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ServidorSMTP", new Object[] { codSMTP });
			if (smtpVo == null) {
				result.addProperty("erros", true);
				System.out.println("[FOLHA ERROR] Conta SMTP do Pessoal+ não foi encontrada, certifique que o parametro está devidamente criado");
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01235", new Exception("Conta *SMTP* #não encontrada#. Verifique se ela está cadastrada e se o parâmetro *FPCODSMTP* aponta para a conta SMTP correta."));
			}	

			String servSMTP = smtpVo.asString("SERVIDOR");
			String portaSMTP = smtpVo.asBigDecimal("PORTA").toString();
			String typeConnection = smtpVo.asString("TIPO");
			String usuEmail = smtpVo.asString("USUARIO");
			String senhaEmail = smtpVo.asString("SENHA");
			String remetente = smtpVo.asString("REMETENTE");
			
			boolean useOAuth = getUseOAuth(smtpVo.asString("USEOAUTH"), codSMTP);
			boolean ignoraCertificado = "S".equals(smtpVo.asString("IGNORACERTIFICADO"));

			JsonObject funcionario = null;
			String destinatario = "";
			String nomeFunc = "";
			String descrFuncao = "";
			String descrDepto = "";			
			String mensagemFormatada = "";
			String nomeFantasia = "";
			
			BigDecimal codEmp = null;
			BigDecimal codFunc = null;
			
			String dataInicio = null;
			String dataFim = null;
			String horarioTrabalho = "";
			String dataPrevPagto = null;
			
			// One helper instance is reused for the data lookup, the schedule and the status
			// update of every employee.
			ConvocacaoTrabalhoIntermitenteHelper intermitenteHelper = new ConvocacaoTrabalhoIntermitenteHelper();
			JsonObject dadosAdicionaisFunc = new JsonObject();
			
			for (JsonElement obj : funcionarios) {
				funcionario = obj.getAsJsonObject();
				
				codEmp = funcionario.get("CODEMP").getAsBigDecimal();
				codFunc = funcionario.get("CODFUNC").getAsBigDecimal();

				dadosAdicionaisFunc = intermitenteHelper.buscarDadosFuncIntermitentePorConvocacao(codConv, codEmp, codFunc, jdbc);
				
				if (dadosAdicionaisFunc.isJsonNull()) {
					continue;
				}
				
				// Every listed field is read with getAsString, so the convocation data must
				// provide all of them.
				destinatario = dadosAdicionaisFunc.get("EMAIL").getAsString();
				nomeFunc = dadosAdicionaisFunc.get("NOMEFUNC").getAsString();	
				nomeFantasia = dadosAdicionaisFunc.get("NOMEFANTASIA").getAsString();
				dataInicio = dadosAdicionaisFunc.get("DTINICIO").getAsString();
				dataFim = dadosAdicionaisFunc.get("DTFIM").getAsString();
				dataPrevPagto = dadosAdicionaisFunc.get("DTPREVPGTO").getAsString();
				descrFuncao = dadosAdicionaisFunc.get("DESCRFUNCAO").getAsString();
				descrDepto = dadosAdicionaisFunc.get("DESCRDEP").getAsString();				
				
				// The template is reset for each employee, so that text substituted for the
				// previous employee cannot carry over.
				mensagemFormatada = mensagem;
				// Placeholders are plain substrings and every occurrence is replaced. A template
				// containing "nomeFunc" anywhere, even inside a longer word, gets the name
				// inserted there.
				mensagemFormatada = mensagemFormatada.replace("nomeFunc", nomeFunc);
				mensagemFormatada = mensagemFormatada.replace("nomeFantasia", nomeFantasia);
				mensagemFormatada = mensagemFormatada.replace("descrFuncao", descrFuncao);
				
				if ("".equals(descrDepto) || descrDepto == null || "<SEM DEPARTAMENTO>".equals(descrDepto)) {
					mensagemFormatada = mensagemFormatada.replace("descrDepto", "");
				} else {
					// For a department "RH", this inserts "<p> Para maiores detalhes entrar em
					// contato com o RH.</p>". Empty or placeholder departments remove the token
					// instead.
					mensagemFormatada = mensagemFormatada.replace("descrDepto", "<p> Para maiores detalhes entrar em contato com o " + descrDepto + ".</p>");				
				}  
				
				// An empty payment date inserts the fixed fifth-business-day text. Otherwise "em "
				// is followed by the date, as in "em 10/05".
				mensagemFormatada = mensagemFormatada.replace("prevPagto", "<p> Com previsão de pagamento " + ("".equals(dataPrevPagto) ? "até o 5º dia útil do mês subsequente" : "em " + dataPrevPagto) +".</p>");
				
				mensagemFormatada = mensagemFormatada.replace("dataInicio", dataInicio);
				mensagemFormatada = mensagemFormatada.replace("dataFim", dataFim);	
				
				// The working schedule is computed for each employee over that employee's own
				// convocation date range.
				horarioTrabalho = intermitenteHelper.processarHorarioTrabalho(codEmp, codFunc, dataInicio, dataFim, jdbc);
				
				// After the schedule text is inserted, the token has already been replaced, so the
				// second replace finds nothing left to change.
				mensagemFormatada = mensagemFormatada.replace("horarioTrabalho", horarioTrabalho);	
				mensagemFormatada = mensagemFormatada.replace("horarioTrabalho", "");	

				// Employees without an address are skipped without sending, and result keeps the
				// previous employee's response.
				if ((destinatario != null) && (!destinatario.equals(""))) {
					result = enviarEmail(remetente, destinatario, servSMTP, portaSMTP, usuEmail, senhaEmail, mensagemFormatada, assunto, typeConnection, null, "", ignoraCertificado, useOAuth);

					// The convocation is marked as emailed only when the returned JSON reports no
					// error.
					if (result != null && !result.has("exceptionMsg")) {
						intermitenteHelper.atualizarStatusEmailConvocacao(codConv, codEmp, codFunc, jdbc);
					}
				}
			}

			return result;
		} catch (Exception e) {
			result.addProperty("erros", true);
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Sends a PDF attachment named "Demonstrativo de Rendimentos", with a fixed subject and body,
	 * to the address given. The JSON response from enviarEmail is not returned to the caller.
	 */
	public void enviarComprovanteRendimentos(BigDecimal codEmp, BigDecimal codFunc, String enderecoEmail, ByteArrayDataSource pdf)
			throws Exception {

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codSMTP = (BigDecimal) MGECoreParameter.getParameter("FPCODSMTP");
			if (codSMTP == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01236", new Exception("Conta *SMTP* #não encontrada#. Verifique se ela está cadastrada e se o parâmetro *FPCODSMTP* aponta para a conta SMTP correta."));
			}

			DynamicVO smtpVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ServidorSMTP", new Object[] { codSMTP });
			if (smtpVo == null) {
				System.out.println("[FOLHA ERROR] Conta SMTP do Pessoal+ não foi encontrada, certifique que o parametro está devidamente criado");
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01236", new Exception("Conta *SMTP* #não encontrada#. Verifique se ela está cadastrada e se o parâmetro *FPCODSMTP* aponta para a conta SMTP correta."));
			}	

			String servSMTP = smtpVo.asString("SERVIDOR");
			String portaSMTP = smtpVo.asBigDecimal("PORTA").toString();
			String typeConnection = smtpVo.asString("TIPO");
			String usuEmail = smtpVo.asString("USUARIO");
			String senhaEmail = smtpVo.asString("SENHA");
			String remetente = smtpVo.asString("REMETENTE");
			boolean useOAuth = getUseOAuth(smtpVo.asString("USEOAUTH"), codSMTP);
			boolean ignoraCertificado = "S".equals(smtpVo.asString("IGNORACERTIFICADO"));
			String destinatario = enderecoEmail;
			String mensagem = "Anexo comprovante de rendimentos";
			String assunto = "Comprovante Rendimentos";

			// A null or empty address means nothing is sent and the method returns normally.
			if ((destinatario != null) && (!destinatario.equals(""))) {
				enviarEmail(remetente, destinatario, servSMTP, portaSMTP, usuEmail, senhaEmail, mensagem, assunto,
						typeConnection, pdf, "Demonstrativo de Rendimentos", ignoraCertificado, useOAuth);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * A null flag always gives false. For account key 0, only the text "true" enables OAuth; for
	 * any other key, only "S" does. For example, key 0 with "true" gives true, while key 3 with
	 * "true" gives false.
	 */
	public static boolean getUseOAuth(String strUseOAuth, BigDecimal codSMTP) {
		boolean useOAuth = false;
		if (strUseOAuth != null) {
			if (codSMTP.compareTo(BigDecimal.ZERO) == 0) {
				useOAuth = "true".equals(StringUtils.getEmptyAsNull(strUseOAuth));
			} else {
				useOAuth = "S".equals(StringUtils.getEmptyAsNull(strUseOAuth));
			}
		}
		
		return useOAuth;
	}
	
	/**
	 * Copies the six values into the public fields of a new ConfigsOAuthContext without any
	 * checks.
	 */
	private static EMailSender.ConfigsOAuthContext buildContext(Boolean usaOAuth, BigDecimal codSMTP, BigDecimal codConfigsOAuth, 
		String token, String refreshToken, String expiraEm) {
		EMailSender.ConfigsOAuthContext authCtx = new EMailSender.ConfigsOAuthContext();
		
		authCtx.usaOAuth = usaOAuth;
		authCtx.codSMTP = codSMTP;
		authCtx.codConfigsOAuth = codConfigsOAuth;
		
		authCtx.token = token;
		authCtx.refreshToken = refreshToken;
		authCtx.expiraEm = expiraEm;
		
		return authCtx;
	}
	
	/**
	 * JavaMail calls getPasswordAuthentication whenever the session needs credentials. The
	 * password is kept decoded in memory for the life of the session.
	 */
	private static class FolhaAuthenticator extends Authenticator {
		private String passWord;

		private String userName;

		/**
		 * @param userName
		 *            - nome do usuário que está 'logando' na conta de correio
		 *            eletrônico.
		 * @param passWord
		 *            - senha da conta do correio eletrônico, codificada em Base64.
		 */
		public FolhaAuthenticator(String userName, String passWord) {
			this.userName = userName;
			// new String(byte[]) uses the platform default charset, so the result for non-ASCII
			// passwords depends on that setting.
			this.passWord = new String(Base64Impl.decode(passWord));
		}

		@Override
		public PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(this.userName, this.passWord);
		}
	}
	
	/**
	 * Envia o email para o destinatário com o PDF em anexo
	 * 
	 * @param dwfFacade
	 * @param docParameter
	 * @param relParams
	 * @param destinatario
	 * @return
	 * @throws Exception 
	 */
	
	public static boolean enviarRelatorioEmail(EntityFacade dwfFacade, String docParameter, JsonObject relParams, String destinatario) throws Exception {
		// Requires a "params" object inside relParams and a configured SMTP account. It fills in
		// the report-directory parameters, renders the PDF, and sends it. It returns true only
		// when the send response has no exceptionMsg.
		boolean result = false;
		JsonObject params = JsonUtils.getJsonObject(relParams, "params");
		if (params == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01559", new Exception("#Não# foram encontrados os parâmetros do relatório."));
		}
		BigDecimal codSMTP = (BigDecimal) MGECoreParameter.getParameter("FPCODSMTP");
		if (codSMTP == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01560", new Exception("Conta *SMTP* #não encontrada#. Verifique se ela está cadastrada e se o parâmetro *FPCODSMTP* aponta para a conta SMTP correta."));
		}
		// The report model directory is set to a single space.
		params.addProperty("PDIR_MODELO", " ");
		try {
			String pastaPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
			// A null, empty or single-space FPPASTAPADRAO makes the subreport directory "./". If
			// reading the parameter fails, the error is printed and SUBREPORT_DIR is not set.
			if ((pastaPadrao == null) || (pastaPadrao.equals("")) || (pastaPadrao.equals(" ")))
				params.addProperty("SUBREPORT_DIR", "./");
			else
				params.addProperty("SUBREPORT_DIR", pastaPadrao);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		DynamicVO smtpVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ServidorSMTP", new Object[] { codSMTP });
		if (smtpVo != null) {
			String assunto = JsonUtils.getString(relParams, "assunto");
			String mensagem = JsonUtils.getString(relParams, "mensagem");
			String anexoName = JsonUtils.getString(relParams, "anexoName");
			// A missing or blank attachment name falls back to "Demonstrativo de Pagamento".
			if (anexoName == null || anexoName.trim().isEmpty()) {
				anexoName = "Demonstrativo de Pagamento";
			}
			String servSMTP = smtpVo.asString("SERVIDOR");
			String typeConnection = smtpVo.asString("TIPO");
			String portaSMTP = smtpVo.asBigDecimal("PORTA").toString();
			String usuario = smtpVo.asString("USUARIO");
			String remetente = smtpVo.asString("REMETENTE");
			String passwordEMail = smtpVo.asString("SENHA");
			boolean ignoraCertificado = "S".equals(smtpVo.asString("IGNORACERTIFICADO"));
			boolean useOAuth = getUseOAuth(smtpVo.asString("USEOAUTH"), codSMTP);
			ByteArrayDataSource anexoPdf = null;

			String documentData = RelatoriosHelper.getPdfRelatorio(params, docParameter);
			// The PDF comes back as a data URI. Removing the prefix leaves only the Base64 payload
			// to decode. An empty payload means the message is sent without an attachment.
			documentData = documentData.replace("data:application/pdf;base64,", "");
			if ((documentData != null) && (!"".equals(documentData))) {
				anexoPdf = new ByteArrayDataSource(Base64Impl.decode(documentData), "application/pdf");
			}
			
			JsonObject mailResponse = enviarEmail(remetente, destinatario, servSMTP, portaSMTP, usuario, passwordEMail, mensagem, assunto, typeConnection, anexoPdf, anexoName, ignoraCertificado, useOAuth);
			// A non-null exceptionMsg is rethrown as a registered exception carrying that text.
			// Any response without the key counts as success.
			if (mailResponse != null && mailResponse.has("exceptionMsg")) {
				String exception = JsonUtils.getString(mailResponse,"exceptionMsg");
				if (exception != null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01561", new Exception(exception));
				}
			} else {
				result = true;
			}
			return result;
		} else {
			// The same registered message is used for a missing parameter and for a missing
			// account row.
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01560", new Exception("Conta *SMTP* #não encontrada#. Verifique se ela está cadastrada e se o parâmetro *FPCODSMTP* aponta para a conta SMTP correta."));
		}
	}

}
