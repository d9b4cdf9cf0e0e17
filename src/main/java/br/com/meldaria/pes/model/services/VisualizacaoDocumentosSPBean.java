/*
 * Exposes service handlers that read a JSON body from the service context and write a JSON reply
 * back to it. One builds a PDF report from a report parameter and a params object, with the
 * subreport folder forced to a configured path. One looks up an employee's e-mail by company and
 * employee code. One sends an e-mail, with an optional PDF attachment, through the SMTP account
 * named by a system parameter; a private helper builds the JavaMail message and turns delivery
 * failures into either a JSON error object or a thrown exception. Each handler opens a JapeSession
 * and closes it in its finally block.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.senders.EMailSender;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.RelatoriosHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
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
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VisualizacaoDocumentosSPBean extends BaseSPBean implements SessionBean{
	
	private static final long serialVersionUID = 3931973547421056824L;

	/**
	 * Método responsável por receber os parâmetros através do Application Context e gerar o PDF.
	 * @param ctx - Data padrão de Application Context.
	 * @throws MGEModelException
	 */
	public void getDocumentData(ServiceContext ctx) throws MGEModelException {
		// Both handles start as null so the finally block can skip closing the JDBC session when
		// opening failed before it was obtained.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		// Declared outside the try so the catch block can quote the requested report parameter in
		// its not-found message.
		String docParameter = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			docParameter = JsonUtils.getString(requestBody,"docParameter");
			JsonObject paramsJson = (JsonObject)JsonUtils.getJsonElement(requestBody, "params");
			// Failures while resolving the subreport folder are printed and swallowed, so the
			// report is still attempted with the params as they stand.
			try{
				// Any SUBREPORT_DIR sent by the client is removed first, so only the server-side
				// value or the "./" default reaches the report.
				paramsJson.remove("SUBREPORT_DIR");
				String pastaPadrao = (String)FolhaUtils.getParameterByKey("FPPASTAPADRAO");
				// A null, empty or single-space FPPASTAPADRAO falls back to "./"; a value of two
				// spaces passes this test and is used unchanged.
				if(pastaPadrao!=null && !pastaPadrao.equals("") && !pastaPadrao.equals(" ")){
					paramsJson.addProperty("SUBREPORT_DIR", pastaPadrao);
				}else{
					paramsJson.addProperty("SUBREPORT_DIR", "./");
				}
			} catch (Exception e){
				e.printStackTrace();
			}
				
			// On success the generated PDF goes into the reply under the key "pdf".
			result = FolhaReturnObject.createSuccessReturnObject("pdf", RelatoriosHelper.getPdfRelatorio(paramsJson, docParameter));
			
		} catch(Exception e){
			e.printStackTrace();
			StringBuilder builder = new StringBuilder();
			// A missing report is recognised either by ObjectNotFoundException or by a message
			// containing the FileNotFoundException class name; only that case gets the message
			// naming the parameter, and every other error gets the generic text with the exception
			// attached.
			if((e instanceof ObjectNotFoundException) || (e.getMessage()!=null && e.getMessage().contains("java.io.FileNotFoundException"))){
					builder.append("#Não foi possível# carregar o relatório. Verifique se ele está cadastrado e se o parâmetro *");
					builder.append(docParameter);
					builder.append("* aponta para o relatório correto.");
					result = FolhaReturnObject.createExceptionReturnObject(builder.toString());
				} else {
					result = FolhaReturnObject.createExceptionReturnObject("Não foi possível gerar o relatório solicitado.", e);
				}
			if(result!=null){
				ctx.setJsonResponse(result);
			}
			// Returning here still runs the finally block, which writes the same result again and
			// closes both sessions.
			return;
		} finally {
			// Runs on every path, so the client always receives either the success object or the
			// error built in the catch.
			ctx.setJsonResponse(result);
			if(jdbc != null){
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Método para pegar os tipos e valores dos parâmetros.
	 */
	private void getParametersType(String xmlString, JsonObject params, Map<String, Object> paramsMap) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    try {
	        // Entidades externas desativadas na leitura do XML
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        factory.setExpandEntityReferences(false);
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        // The whole XML string is parsed in memory; malformed XML throws and is passed on to
	        // the caller.
	        Document document = builder.parse(new InputSource(new StringReader(xmlString)));
	        Element element = document.getDocumentElement();
	        // Collects every parameter element at any depth below the root, in document order.
	        NodeList list = element.getElementsByTagName("parameter");
	        if ((list != null) && (list.getLength() > 0)) {
	            for (int i = 0; i < list.getLength(); i++) {
	                Node node = list.item(i);
	                NamedNodeMap map = node.getAttributes();
	                // Each parameter element needs both a name and a class attribute; if either is
	                // missing, getNamedItem returns null and the getNodeValue call throws.
	                String nome = map.getNamedItem("name").getNodeValue();
	                String classe = map.getNamedItem("class").getNodeValue();
	                // All five numeric classes are read as BigDecimal, so an Integer parameter
	                // sent as 12 is stored as BigDecimal 12, not Integer.
	                if (("java.math.BigDecimal".equals(classe))
	                 || ("java.lang.Integer".equals(classe))
	                 || ("java.lang.Double".equals(classe))
	                 || ("java.lang.Float".equals(classe))
	                 || ("java.lang.Long".equals(classe))) {
	                    paramsMap.put(nome, JsonUtils.getBigDecimal(params, nome)); 
	                }
	                else if ("java.util.Date".equals(classe)) {
	                	// Date, Time and Timestamp parameters are all read with the same timestamp
	                	// conversion.
	                	paramsMap.put(nome, JsonUtils.getTimestamp(params, nome));
	                }
	                else if ("java.sql.Time".equals(classe)) {
	                	paramsMap.put(nome, JsonUtils.getTimestamp(params, nome));
	                }
	     
	                else if ("java.lang.String".equals(classe)) {
	                	paramsMap.put(nome, JsonUtils.getString(params, nome));
	                }	     
	                else if ("java.sql.Timestamp".equals(classe)) {
	                	paramsMap.put(nome, JsonUtils.getTimestamp(params, nome));
	                }
	                else {
	                    // Any other class, for example java.lang.Boolean, stops the loop with
	                    // error PES_E00048; entries added for earlier parameters stay in
	                    // paramsMap.
	                    throw SKError.registry(TSLevel.ERROR, "PES_E00048", new Exception("Unable to classify parameter data type. Identified class: " + classe));
	                }
	            }
	        }	        
	    } catch (Exception e) {
	    	throw e;
	    } 		
	}
	
	
	/**
	 * Replies with the EMAIL field of the employee found by primary key, under the key "email".
	 */
	public void getSuggestedEmails(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		JsonObject result = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			JsonObject requestBody = ctx.getJsonRequestBody();
			String codFunc = JsonUtils.getString(requestBody,"codFunc");
			String codEmp = JsonUtils.getString(requestBody,"codEmp");
			// The key is passed as strings, company code first; if the lookup yields null, the
			// asString call below throws and the catch reports the failure.
			DynamicVO funcionarioVo = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Funcionario", new Object[] {codEmp,codFunc});
			result = FolhaReturnObject.createSuccessReturnObject("email", funcionarioVo.asString("EMAIL"));
		} catch(Exception e){
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# recuperar o email do funcionário", e);
			// context is the bean context field; when it is set, the transaction is marked for
			// rollback after a failed lookup.
			if(context!=null) {
				context.setRollbackOnly();
			}
		} finally{
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);

		}
	}
	
	
	public void sendEmail(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		JsonObject emailResponse = new JsonObject();
		// The same message serves both when FPCODSMTP is unset and when no SMTP account has that
		// code.
		String errorMsg = "Conta *SMTP* #não encontrada#. Verifique se ela está cadastrada e se o parâmetro *FPCODSMTP* aponta para a conta SMTP correta.";
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject email = (JsonObject)JsonUtils.getJsonElement(requestBody, "email");
			
			BigDecimal codSMTP = (BigDecimal)MGECoreParameter.getParameter("FPCODSMTP");
			
			if(codSMTP == null){
				emailResponse.addProperty("error", errorMsg);
				emailResponse.addProperty("errorType", "SMTP");
			} else{
				
				String documentData = JsonUtils.getString(email,"documentData");
				String documentName = JsonUtils.getString(email,"documentName");
				
				DynamicVO smtpVo = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ServidorSMTP", new Object[] {codSMTP});
				if(smtpVo!=null){
					String destinatario = JsonUtils.getString(email,"suggestedEmail");
					String assunto = JsonUtils.getString(email,"subject");
					String mensagem = JsonUtils.getString(email,"emailBody");
					String servSMTP = smtpVo.asString("SERVIDOR");
					// A missing port defaults to "587"; a stored PORTA of 465 becomes the string
					// "465".
					String portaSMTP = smtpVo.asBigDecimal("PORTA") == null ? "587" : smtpVo.asBigDecimal("PORTA").toString();
					String typeConnection = smtpVo.asString("TIPO");
					String usuario = smtpVo.asString("USUARIO");
					String remetente = smtpVo.asString("REMETENTE");
					String passwordEMail = smtpVo.asString("SENHA");
					ByteArrayDataSource anexoPdf = null;
					
					// The attachment exists only when documentData is non-empty; it is
					// Base64-decoded and labelled application/pdf.
					if(documentData!=null && !"".equals(documentData)){
						anexoPdf = new ByteArrayDataSource(Base64Impl.decode(documentData), "application/pdf");
					}

					// send returns null after delivery and a filled error object only when the
					// address is rejected by the server.
					emailResponse = send(remetente, destinatario, servSMTP, portaSMTP, usuario, passwordEMail, mensagem, assunto, typeConnection, anexoPdf, documentName);
					
					// When the result counts as empty, it is replaced by the success message.
					if(JsonUtils.isEmpty(emailResponse)) {
						emailResponse = new JsonObject();
						emailResponse.addProperty("success", "Email enviado com sucesso!");
					}
					
				} else{
					emailResponse.addProperty("error", errorMsg);
					emailResponse.addProperty("errorType", "SMTP");
				}
			}
		} catch(Exception e){
			e.printStackTrace();
			// Keeps an error object already filled before the exception; otherwise the exception
			// message becomes the error, typed as SMTP.
			if(JsonUtils.isEmpty(emailResponse)) {
				emailResponse = new JsonObject();
				emailResponse.addProperty("error", e.getMessage());
				emailResponse.addProperty("errorType", "SMTP");
			};
		} finally{
			if(emailResponse != null){
				ctx.setJsonResponse(emailResponse);
			}
			JapeSession.close(hnd);
		}
	}
	
	private JsonObject send(String remetente, String destinatario, String servidorSMTP, String porta, String usuEmail, String senhaEmail
			, String mensagem, String assunto, String typeConnection, ByteArrayDataSource anexo, String anexoName) throws Exception{
		JsonObject emailResponse = null;
		String[] destinatarios = null;
		// Recipients come as one comma-separated string; a null string skips to the PES_E00049
		// error at the end.
		if(destinatario!=null)
			destinatarios = destinatario.split(",");
		Properties propriedades = new Properties();
		
		propriedades.put("mail.smtp.host", servidorSMTP);
		propriedades.put("mail.smtp.auth", "true");
		propriedades.put("mail.smtp.connectiontimeout", "20000");//20 segundos
		propriedades.put("mail.smtp.timeout", "20000");//20 segundos
		// TIPO "S" uses an implicit SSL socket; any other value, null included, enables STARTTLS
		// instead.
		if ("S".equals(typeConnection)) {
			propriedades.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		} else {
			propriedades.put("mail.smtp.starttls.enable", "true");
		}
	    
	    // Limits the protocol to TLSv1.2 only when that boolean system parameter is on.
	    if(MGECoreParameter.getParameterAsBoolean("br.com.meldaria.protocolo.email.tlsv")){
	    	propriedades.put("mail.smtp.ssl.protocols", "TLSv1.2");
	    }
	    
	    propriedades.put("mail.smtp.port", porta);
        Authenticator auth = new FolhaAuthenticator(usuEmail, senhaEmail);
	    Session sessao = Session.getInstance(propriedades, auth);
	    Message msg = new MimeMessage(sessao);
	    // The sender address is also used as its display name.
	    msg.setFrom(new InternetAddress(remetente,remetente));
	    if(destinatarios != null){
			for (int i = 0; i < destinatarios.length; i++) {
				String dest = StringUtils.getEmptyAsNull(destinatarios[i]);
				// Rejects a null or empty entry, one shorter than three characters, or one
				// starting with '@'; "ab" and "@x.com" fail, while "a@b" passes. An empty entry
				// between two commas fails here.
				if ((dest == null) || (dest.length() < 3) || (dest.indexOf('@') == 0)){
					throw SKError.registry(TSLevel.ERROR, "PES_E00050", new IllegalStateException("'" + dest + "' não parece ser um endereço de e-mail válido."));
				}
				if (i == 0){
					msg.setRecipient(Message.RecipientType.TO, new InternetAddress(dest.trim()));
				}
				else{
					msg.addRecipient(Message.RecipientType.CC, new InternetAddress(dest.trim()));
				}
			}
			msg.setSubject(assunto);
			// With an attachment the body becomes a multipart whose first part is the plain-text
			// message and whose second is the PDF under anexoName; without one the body is plain
			// text.
			if (anexo != null) {
				try {
					Multipart multiPart = new MimeMultipart();
					BodyPart bodyPart;
					bodyPart = new MimeBodyPart();
					bodyPart.setContent(mensagem, "text/plain");
					multiPart.addBodyPart(bodyPart);
					if (anexo != null) {
						BodyPart bodyPart2;
						bodyPart2 = new MimeBodyPart();
						bodyPart2.setDataHandler(new DataHandler(anexo));
						bodyPart2.setFileName(anexoName);
						multiPart.addBodyPart(bodyPart2);
					}
					//Corpo do e-mail.
					msg.setContent(multiPart);
				} catch (Exception e) {
					throw e;
				}
			} else{
				msg.setContent(mensagem, "text/plain");
			}

			Transport tr = sessao.getTransport("smtp");
			
			// The flag turns true when the listener sees a connection open and false when it sees
			// one close or drop; the catch below reads it to choose how to report a failure.
			final FinalWrapper connectionOK = new FinalWrapper();
			connectionOK.setWrapperReference(Boolean.FALSE);
			tr.addConnectionListener(new ConnectionListener(){
				public void closed(ConnectionEvent arg0) {
					connectionOK.setWrapperReference(Boolean.FALSE);
				}
				public void disconnected(ConnectionEvent arg0) {
					connectionOK.setWrapperReference(Boolean.FALSE);
				}
				public void opened(ConnectionEvent arg0) {
					connectionOK.setWrapperReference(Boolean.TRUE);
				}
			});
			try {
				Transport.send(msg, msg.getAllRecipients());
			}  catch(SendFailedException e){
				emailResponse = new JsonObject();
				emailResponse.addProperty("error", "Endereço de *e-mail do destinatário* está #inválido#!");
				emailResponse.addProperty("errorType", "invalidEmail");
				
				return emailResponse;
			
			} catch (Exception e2) {
				// While the flag is false, the failure is wrapped in a ConnectionException with an
				// authentication message or the original text, falling back to a default when the
				// message is null, and the cause is kept; otherwise the exception is rethrown as
				// is.
				if (!(Boolean)connectionOK.getWrapperReference()){
					EMailSender.ConnectionException error = null;
					if ((e2 instanceof AuthenticationFailedException))
					error = new EMailSender.ConnectionException("Houve falha na autenticação da conta *SMTP*. Verifique a sua configuração.");
						else {
					error = new EMailSender.ConnectionException(e2.getMessage() == null ? "Erro ao tentar enviar mensagem de e-mail." : e2.getMessage());
					}
					error.initCause(e2);
					throw error;
					}
				throw e2;
			} finally {
					// The transport is closed on every path, including the early return above.
					tr.close();
			}
	    }
	    else {
			throw SKError.registry(TSLevel.ERROR, "PES_E00049", new IllegalStateException("Não foi possível resolver os emails destinatários"));
	    }
		
		// Reached only after a delivery without errors, so the value returned here is null.
		return emailResponse;
	}
	
    /**
     * Supplies one fixed user name and password to JavaMail whenever the SMTP server asks for
     * authentication.
     */
    private static class FolhaAuthenticator extends Authenticator {
        private String passWord;
        private String userName;

        public FolhaAuthenticator(String userName, String passWord) {
            this.userName = userName;
            // The stored password is Base64-decoded once, when the authenticator is built, and
            // kept in decoded form.
            this.passWord= new String(Base64Impl.decode(passWord));
        }

        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(userName, passWord);
        }
    }
}
