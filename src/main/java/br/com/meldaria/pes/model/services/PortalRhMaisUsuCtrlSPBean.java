/*
 * Session bean that creates a Portal RH user for every CPF found in TSISRH but absent from TFPLRH.
 * It e-mails each new password through the SMTP account named by the FPCODSMTP parameter.
 * updateUsers opens a Jape session and a Folha JDBC session and queries the CPFs. For each CPF it
 * creates the user, loads the SMTP account, and then either mails the password or records the CPF
 * and password. The finally block always sets the JSON response, as either a success object or an
 * exception object.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.EmailHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisSegurancaHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.SessionBean;

public class PortalRhMaisUsuCtrlSPBean extends BaseSPBean implements SessionBean
{
	public void updateUsers(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			PortalRhMaisSegurancaHelper helper = new PortalRhMaisSegurancaHelper(jdbc);
			new EmailHelper();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TSISRH WHERE CPF NOT IN (SELECT CPF FROM TFPLRH)");
			res = sql.executeQuery();
			// CPFs are gathered into a list before any user is created, so the loop below works on
			// a fixed set and no longer reads the ResultSet.
			List<String> cpfs = new ArrayList<String>();
			while(res.next()) {
				cpfs.add(res.getString("CPF"));
			}
			JsonArray errors = new JsonArray();
			for(String cpf:cpfs) {
				// An empty password counts as a failed creation and aborts the whole run with
				// PES_E01377; users already created for earlier CPFs are not undone here.
				String senha = helper.criarNovoUsuario(cpf, false);
				if(senha.equals("")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01377", new Exception("Erro ao criar novo usuário do portal cpf: " + cpf));
				}
				try {
					// The SMTP account is looked up again for each CPF. A missing parameter or a
					// missing account throws PES_E01376, which stops the loop at that CPF.
					BigDecimal codSMTP = (BigDecimal) MGECoreParameter.getParameter("FPCODSMTP");
					if(codSMTP != null) {
						DynamicVO smtpVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ServidorSMTP", new Object[] {codSMTP});
						if(smtpVo != null) {
							String servSMTP = smtpVo.asString("SERVIDOR");
							String portaSMTP = smtpVo.asBigDecimal("PORTA").toString();
							String typeConnection = smtpVo.asString("TIPO");
							String usuEmail = smtpVo.asString("USUARIO");
							String senhaEmail = smtpVo.asString("SENHA");
							boolean ignoraCertificado = "S".equals(smtpVo.asString("IGNORACERTIFICADO"));
							boolean useOAuth = EmailHelper.getUseOAuth(smtpVo.asString("USEOAUTH"), codSMTP);
							String remetente = smtpVo.asString("REMETENTE");
							String destinatario = EmailHelper.getEmailDestinatario(cpf);
							// A CPF with no recipient address is not mailed; instead the response
							// lists it with its new password under errors, as an object like
							// {"cpf": ..., "senha": ...}.
							if(destinatario == null || destinatario.equals("")) {
								JsonObject json = new JsonObject();
								json.addProperty("cpf", cpf);
								json.addProperty("senha", senha);
								errors.add(json);
							}
							else {
								String assunto = "Recuperação de senha do Portal RH";
								String mensagemHTML = "<html>\n" + "<body>\n" + "<p>" + 
										"Você está recebendo este e-mail devido a uma solicitação de redefinição de senha do Portal RH. Caso não tenha solicitado a redefinição, procure o RH de sua empresa." + "</p>" + "<br>" + 
										"<b>Sua nova senha é: <span style='color: red;'>" + senha + "</span></b>" + "<p>" + 
										"<br><b>Este é um e-mail automático, favor não responder. " + 
										"Em caso de dúvidas, contate o RH de sua empresa." + "</b></p>\n" + "</body>\n" + "</html>";
								// The value returned by enviarEmail is overwritten after the loop,
								// so individual send results never reach the response.
								result = EmailHelper.enviarEmail(remetente, destinatario, servSMTP, portaSMTP, usuEmail, senhaEmail, mensagemHTML, assunto, typeConnection, null, "", ignoraCertificado, useOAuth);
							}
						} else {
							System.out.println ("[FOLHA ERROR] Conta SMTP do Pessoal+ não foi encontrada, certifique que o parametro está devidamente criado");
							throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01376", new Exception("Conta *SMTP* #não encontrada#. Verifique se ela está cadastrada e se o parâmetro *FPCODSMTP* aponta para a conta SMTP correta."));
						}
					} else {
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01376", new Exception("Conta *SMTP* #não encontrada#. Verifique se ela está cadastrada e se o parâmetro *FPCODSMTP* aponta para a conta SMTP correta."));
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			}
			// Reached only when every CPF was processed; errors may be an empty array.
			result = FolhaReturnObject.createSuccessReturnObject("errors", errors);
			
		}catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Erro# ao atualizar usuários do Portal RH.", e);	
		}finally {
			// Cleanup runs in reverse order of acquisition, and the JSON response is set last
			// whether or not an exception occurred.
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			jdbc.closeSession();
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
		
	}
}
