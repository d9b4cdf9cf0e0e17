/*
 * Session-bean service methods that read a "params" element from the XML request body and work on
 * recruitment-selection data inside a Jape session. enviarEmail finds each candidate's e-mail
 * address and a template path, renders the template with values from the request and queues the
 * result with its images. confirmarAgendamentos saves or cancels schedule events through
 * AgendaRecursosHelper. confirmarAlteracaoStatus writes stage statuses and moves the candidate's
 * other stages between P and X, also cancelling open events when the new status is R. On any
 * exception each public method rolls back and rethrows, and the finally block closes the session.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.processors.EMailProcessor;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.helper.AgendaRecursosHelper;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * The rollback calls use the inherited context field, which setSessionContext fills in.
 */
public class AcompanhamentoProcessoSelecaoSPBean extends BaseSPBean implements SessionBean
{

	/**
	 * Expects zero or more "envio" children, each carrying NUCURRICULO, NUSELECAO and CODETAPA;
	 * each element yields one queued message. The first element that fails stops the loop and
	 * marks the whole transaction rollback-only.
	 */
	public void enviarEmail(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			List<Element> listaEnvio = params.getChildren("envio");
			
			if (listaEnvio != null) {
				// Caches addresses by curriculum number, so three envio elements for curriculum 10
				// trigger one Curriculo lookup, and a missing address raises its error on the
				// first of them.
				Map<BigDecimal, String> emailPorCandidato = new HashMap<>();
				for (Element envio : listaEnvio) {
					BigDecimal nuCurriculo = XMLUtils.getContentChildAsBigDecimal(envio, "NUCURRICULO");
					BigDecimal nuSelecao = XMLUtils.getContentChildAsBigDecimal(envio, "NUSELECAO");
					BigDecimal codEtapa = XMLUtils.getContentChildAsBigDecimal(envio, "CODETAPA");
					if (!emailPorCandidato.containsKey(nuCurriculo)) {
						emailPorCandidato.put(nuCurriculo, this.getEmailCandidato(nuCurriculo, entityFacade));
					}
					// The template path is not cached because it depends on the stage and
					// selection pair of each element.
					this.enviarEmail(entityFacade, this.getCaminhoArquivo(codEtapa, nuSelecao, entityFacade), emailPorCandidato.get(nuCurriculo), envio);
				}
			}
				
		} catch (Exception e) {
			// The transaction is marked rollback-only before the exception is rethrown as an
			// MGEModelException.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Each "agendamento" child is either cancelled or saved, depending on its boolean "cancelar"
	 * attribute.
	 */
	public void confirmarAgendamentos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			List<Element> listaAgendamento = params.getChildren("agendamento");
			if (listaAgendamento != null) {
				BigDecimal codUsuLogado = (BigDecimal) ((AuthenticationInfo)ctx.getAutentication()).getUserID();
				// The logged-in user is stored as the session property usuario_logado before the
				// loop, and is also passed to every helper call.
				JapeSession.putProperty("usuario_logado", codUsuLogado);
				AgendaRecursosHelper agendaRecursoHelper = new AgendaRecursosHelper();
				for (Element agendamento : listaAgendamento) {
					boolean cancelar = XMLUtils.getAttributeAsBoolean(agendamento, "cancelar");
					if (cancelar) {
						agendaRecursoHelper.cancelarEvento(entityFacade, codUsuLogado, agendamento);
					} else {
						agendaRecursoHelper.salvar(entityFacade, codUsuLogado, agendamento);
					}
				}
			}
				
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Each "line" must carry pkstaetapa, nurequisicao and codetapa; nuselecao, nucurriculo and
	 * statusetapa are read without being required. The facade is fetched before the try, so a
	 * failure there skips the rollback path.
	 */
	public void confirmarAlteracaoStatus(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			List<Element> listLine = XMLUtils.SimpleXPath.selectNodes(params, "line");
			FluidUpdateVO statusEtapasVO = null;
			for (Element line : listLine) {
				BigDecimal pkStaEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(line, "pkstaetapa");
				BigDecimal nuRequisicao = XMLUtils.getRequiredAttributeAsBigDecimal(line, "nurequisicao");
				BigDecimal codEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(line, "codetapa");
				BigDecimal nuSelecao = XMLUtils.getAttributeAsBigDecimal(line, "nuselecao");
				BigDecimal nuCurriculo = XMLUtils.getAttributeAsBigDecimal(line, "nucurriculo");			
				String statusEtapa = XMLUtils.getAttributeAsString(line, "statusetapa");			
				// A single session is opened on the first line and closed in the finally block.
				if (hnd == null) {
					hnd = JapeSession.open();
				}
				// Example: a candidate has stages A and B, both in P, and the line sets B to R.
				// The query turns A and B into X, the update then writes R onto B, and the
				// candidate's open events are cancelled.
				if("R".equals(statusEtapa))
				{
					// The same JDBC wrapper is reused later in this branch for the event query and
					// the cancel UPDATEs.
					jdbc = dwfEntityFacade.getJdbcWrapper();
					NativeSql sql = new NativeSql(jdbc);
					sql.appendSql("SELECT STE.STATUSETAPA, STE.CODSTAETAPA");
					// The join to TRSCAN keeps only stage-status rows that have a matching
					// candidate row with the same selection, requisition and curriculum.
					sql.appendSql(" FROM TRSCAN CAN");
					sql.appendSql(" INNER JOIN TRSSTE STE");
					sql.appendSql(" ON (STE.NUSELECAO = CAN.NUSELECAO AND STE.NUREQUISICAO = CAN.NUREQUISICAO AND STE.NUCURRICULO = CAN.NUCURRICULO)");
					sql.appendSql(" WHERE");
					sql.appendSql(" STE.NUSELECAO = :NUSELECAO");
					sql.appendSql(" AND STE.NUCURRICULO = :NUCURRICULO");
					sql.appendSql(" AND STE.STATUSETAPA = 'P'");
					sql.setNamedParameter("NUSELECAO", nuSelecao);	
					sql.setNamedParameter("NUCURRICULO", nuCurriculo);
					
					ResultSet rs = sql.executeQuery();
					while (rs.next()) {
						BigDecimal idSte = rs.getBigDecimal("CODSTAETAPA");
						// Each matching row is reloaded by its CODSTAETAPA key and saved through
						// its entity with status X, one row at a time.
						PersistentLocalEntity statusEtapaEntity = dwfEntityFacade.findEntityByPrimaryKey("StatusEtapas", new Object[] { idSte });
						DynamicVO statusEtapaVO = (DynamicVO) statusEtapaEntity.getValueObject();
						statusEtapaVO.setProperty("STATUSETAPA", "X");
						statusEtapaEntity.setValueObject((EntityVO) statusEtapaVO);
					}
					
					JapeWrapper steDAO = JapeFactory.dao("StatusEtapas");
					// The target row is loaded by pkstaetapa. NUCURRICULO is copied from the
					// stored row, not from the request, so the nucurriculo attribute only steers
					// the queries.
					DynamicVO steVO = steDAO.findByPK(new Object[]{pkStaEtapa});  
					statusEtapasVO = steDAO.prepareToUpdate(steVO);
					
					statusEtapasVO.set("NUREQUISICAO", nuRequisicao);	
					statusEtapasVO.set("CODETAPA", codEtapa);	
					statusEtapasVO.set("NUSELECAO", nuSelecao);	
					statusEtapasVO.set("NUCURRICULO", steVO.getProperty("NUCURRICULO"));	
					statusEtapasVO.set("STATUSETAPA", statusEtapa);	
					
					// The target row is written after the bulk change to X, so its requested
					// status wins even when the query also matched it.
					statusEtapasVO.update();		
					
					
					NativeSql sqlAg = new NativeSql(jdbc);
					// Finds the events of this selection and curriculum that are not yet cancelled
					// and whose stage has a status row; only the number of rows matters, because
					// no column is read.
					sqlAg.appendSql(" SELECT EAG.NUEVENTO, EAG.CODUSU, EAG.NUSELECAO, EAG.CODETAPA, EAG.NUCURRICULO");
					sqlAg.appendSql(" FROM TCSEAG EAG");
					sqlAg.appendSql(" INNER JOIN TRSSTE STE");
					sqlAg.appendSql(" ON(STE.NUSELECAO = EAG.NUSELECAO AND STE.CODETAPA = EAG.CODETAPA AND STE.NUCURRICULO = EAG.NUCURRICULO)");
					sqlAg.appendSql(" WHERE");
					sqlAg.appendSql(" EAG.NUSELECAO = :NUSELECAO");
					sqlAg.appendSql(" AND EAG.NUCURRICULO = :NUCURRICULO");
					sqlAg.appendSql(" AND EAG.CANCELADO = 'N'");
					sqlAg.setNamedParameter("NUSELECAO", nuSelecao);	
					sqlAg.setNamedParameter("NUCURRICULO", nuCurriculo);		
					ResultSet rsAg = sqlAg.executeQuery();
					
					// The UPDATE does not depend on the current row; it runs once per open event
					// and cancels the curriculum's events in this selection whose stage has status
					// R or X.
					while(rsAg.next()){
						NativeSql nSql = new NativeSql(jdbc);
						nSql.appendSql(" UPDATE TCSEAG SET CANCELADO = 'S'");
						nSql.appendSql(" WHERE EXISTS (SELECT STE.STATUSETAPA FROM TRSSTE STE WHERE STE.NUSELECAO = TCSEAG.NUSELECAO AND STE.CODETAPA = TCSEAG.CODETAPA AND STE.NUCURRICULO = TCSEAG.NUCURRICULO AND STE.STATUSETAPA IN('R', 'X'))");
						nSql.appendSql(" AND NUCURRICULO = :NUCURRICULO");
						nSql.appendSql(" AND NUSELECAO = :NUSELECAO");
						nSql.setNamedParameter("NUCURRICULO", nuCurriculo);	
						nSql.setNamedParameter("NUSELECAO", nuSelecao);	
						nSql.executeUpdate();
					}
							
				}
				else
				{
					// Reverse path for any status other than R: the candidate's X stages go back
					// to P, and then the target row gets the requested status. Events are not
					// touched here.
					jdbc = dwfEntityFacade.getJdbcWrapper();
					NativeSql sql = new NativeSql(jdbc);
					sql.appendSql("SELECT STE.STATUSETAPA, STE.CODSTAETAPA");
					sql.appendSql(" FROM TRSCAN CAN");
					sql.appendSql(" INNER JOIN TRSSTE STE");
					sql.appendSql(" ON (STE.NUSELECAO = CAN.NUSELECAO AND STE.NUREQUISICAO = CAN.NUREQUISICAO AND STE.NUCURRICULO = CAN.NUCURRICULO)");
					sql.appendSql(" WHERE");
					sql.appendSql(" STE.NUSELECAO = :NUSELECAO");
					sql.appendSql(" AND STE.NUCURRICULO = :NUCURRICULO");
					sql.appendSql(" AND STE.STATUSETAPA = 'X'");
					sql.setNamedParameter("NUSELECAO", nuSelecao);	
					sql.setNamedParameter("NUCURRICULO", nuCurriculo);
					
					ResultSet rs = sql.executeQuery();
					while (rs.next()) {
						BigDecimal idSte = rs.getBigDecimal("CODSTAETAPA");
						PersistentLocalEntity statusEtapaEntity = dwfEntityFacade.findEntityByPrimaryKey("StatusEtapas", new Object[] { idSte });
						DynamicVO statusEtapaVO = (DynamicVO) statusEtapaEntity.getValueObject();
						statusEtapaVO.setProperty("STATUSETAPA", "P");
						statusEtapaEntity.setValueObject((EntityVO) statusEtapaVO);
					}
					
					JapeWrapper steDAO = JapeFactory.dao("StatusEtapas");
					DynamicVO steVO = steDAO.findByPK(new Object[]{pkStaEtapa});  
					statusEtapasVO = steDAO.prepareToUpdate(steVO);
					
					statusEtapasVO.set("NUREQUISICAO", nuRequisicao);	
					statusEtapasVO.set("CODETAPA", codEtapa);	
					statusEtapasVO.set("NUSELECAO", nuSelecao);	
					statusEtapasVO.set("NUCURRICULO", steVO.getProperty("NUCURRICULO"));	
					statusEtapasVO.set("STATUSETAPA", statusEtapa);	
					
					statusEtapasVO.update();
				}
                    
			}
		}catch(Exception e) {
			e.printStackTrace();
			// The stack trace is printed first, then the base class rethrows and rolls back.
			this.throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the stage's ARQMODEMAIL, with an empty value treated as absent. Otherwise it uses
	 * the ARQMODEMAIL of the company reached through the selection's RequisicaoPessoal.CODEMP, and
	 * raises PES_E00020 if that one is empty too. When the requisition has no CODEMP, it returns
	 * null without raising an error.
	 */
	private String getCaminhoArquivo(BigDecimal codEtapa, BigDecimal nuSelecao, EntityFacade entityFacade) throws Exception{
		DynamicVO etapaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EtapasProcessoSelecao", codEtapa);
		String arqModEmail = StringUtils.getEmptyAsNull(etapaVO.asString("ARQMODEMAIL"));
		if (arqModEmail == null) {
			DynamicVO processoSelecaoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProcessoSelecao", nuSelecao);
			BigDecimal codEmp = (BigDecimal) processoSelecaoVO.asBigDecimal("RequisicaoPessoal.CODEMP");
			if (codEmp != null) {
				DynamicVO empresaPesVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaPessoal", codEmp);
				arqModEmail = StringUtils.getEmptyAsNull(empresaPesVO.asString("ARQMODEMAIL"));
				if (arqModEmail == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00020", new Exception(
							String.format("Empresa '%s - %s' e Etapa '%s - %s' não possuem modelo de e-mail cadastrado. Para enviar e-mail é necessário cadastrar um modelo de e-mail na Empresa e/ou Etapa referente ao Acompanhamento.", 
									String.valueOf(codEmp), processoSelecaoVO.asString("RequisicaoPessoal.Empresa.RAZAOSOCIAL"), String.valueOf(codEtapa), etapaVO.asString("DESCRETAPA"))));
				}
			}
		}
		return arqModEmail;
	}
	
	/**
	 * Reads EMAIL from the curriculum. A null or empty value raises PES_E00021, naming the
	 * curriculum, the candidate and the screen where the address is entered.
	 */
	private String getEmailCandidato(BigDecimal nuCurriculo, EntityFacade entityFacade) throws Exception {
		DynamicVO curriculoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Curriculo", nuCurriculo);
		String email = StringUtils.getEmptyAsNull(curriculoVO.asString("EMAIL"));
		if (email == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00021", new Exception(
					String.format("Currículo '%s - %s' não possui e-mail cadastrado. Cadastre um e-mail através da tela: '%s'",
							String.valueOf(nuCurriculo),
							StringUtils.getNullAsEmpty(curriculoVO.asString("NOMECANDIDATO")),
							"Recrutamento e Seleção » Cadastros » Currículos")));
		}
		return email;
	}
	
	/**
	 * The template is rendered first. Each inline image is then saved as AnexoMensagem to get its
	 * NUANEXO, the queue row is created to get CODFILA, and finally one AnexoPorMensagem row links
	 * every NUANEXO to that CODFILA, so the link step needs both generated keys.
	 */
	private void enviarEmail(EntityFacade entityFacade, String caminhoArquivo, String emailDestinatario, Element envio) throws Exception {
		File modeloEmail = null;
		String assunto = null;
		String mensagem = null;
		Collection<BigDecimal> anexosEmail = new ArrayList<>();
		
		modeloEmail = ArquivoModeloUtils.getFile(caminhoArquivo);
		// PES_E00022 is raised when no file resolves for the path, which includes the null path
		// that getCaminhoArquivo can return.
		if (modeloEmail == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00022", new Exception(
					String.format("Modelo de e-mail '%s' não encontrado!", caminhoArquivo)));
		}
		
		EnvironmentProcessor environment = new EnvironmentProcessor();

		// Template variables are the lowercase names of the envio children, copied as strings.
		environment.putVariable("resultado", XMLUtils.getContentChildAsString(envio, "RESULTADO"));
		environment.putVariable("nuselecao", XMLUtils.getContentChildAsString(envio, "NUSELECAO"));
		environment.putVariable("nuevento", XMLUtils.getContentChildAsString(envio, "NUEVENTO"));
		environment.putVariable("nucurriculo", XMLUtils.getContentChildAsString(envio, "NUCURRICULO"));
		environment.putVariable("nomecandidato", XMLUtils.getContentChildAsString(envio, "NOMECANDIDATO"));
		environment.putVariable("dhinicio", XMLUtils.getContentChildAsString(envio, "DHINICIO"));
		environment.putVariable("dhfinal", XMLUtils.getContentChildAsString(envio, "DHFINAL"));
		environment.putVariable("descrselecao", XMLUtils.getContentChildAsString(envio, "DESCRSELECAO"));
		environment.putVariable("descretapa", XMLUtils.getContentChildAsString(envio, "DESCRETAPA"));
		environment.putVariable("codusu", XMLUtils.getContentChildAsString(envio, "CODUSU"));
		environment.putVariable("codetapa", XMLUtils.getContentChildAsString(envio, "CODETAPA"));

		// These classes' static methods become callable from inside the template.
		environment.addStaticFunctions(StringUtils.class);
		environment.addStaticFunctions(PrintModelFunctions.class);
		
		EMailProcessor eMailProcessor = new EMailProcessor(environment);
		
		InputStream in = new FileInputStream(modeloEmail);

		EMailProcessor.Message msgProcessada = eMailProcessor.process(in);

	    assunto = msgProcessada.getSubject();
	    mensagem = msgProcessada.getBody();
	    
	    if ((msgProcessada.getImages() != null))
        {
          // The image map key is stored as CID, so references in the rendered body match the saved
          // attachment.
          for (Map.Entry<String, EMailProcessor.Attachment> img : msgProcessada.getImages().entrySet()) {
            DynamicVO anexoMsgVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("AnexoMensagem");
            EMailProcessor.Attachment attachment = img.getValue();
            anexoMsgVO.setProperty("NOMEARQUIVO", attachment.getFileName());
            anexoMsgVO.setProperty("ANEXO", attachment.getData());
            anexoMsgVO.setProperty("TIPO", attachment.getMimeType());
            anexoMsgVO.setProperty("CID", img.getKey());
            PersistentLocalEntity anexoImgEntity = entityFacade.createEntity("AnexoMensagem", (EntityVO)anexoMsgVO);
            // The value object is read back after creation, because NUANEXO is only filled in by
            // the insert.
            anexoMsgVO = (DynamicVO)anexoImgEntity.getValueObject();
            BigDecimal nuAnexo = anexoMsgVO.asBigDecimal("NUANEXO");
            anexosEmail.add(nuAnexo);
          }
        }
	    
	    // Encoding to ISO-8859-1 replaces characters outside Latin-1 with '?': "ç" survives, but
	    // "€" becomes "?".
	    char[] msgArray = new String(mensagem.getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray();
	    
	    MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO)entityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
	    
	    filaVO.setEMAIL(emailDestinatario);
	    // Apart from recipient, body and subject, the queue row gets fixed values: CODCON zero, no
	    // CODMSG, STATUS Pendente, TIPOENVIO E and MAXTENTENVIO 3.
	    filaVO.setCODCON(BigDecimal.ZERO);
	    filaVO.setCODMSG(null);
	    filaVO.setSTATUS("Pendente");
	    filaVO.setTIPOENVIO("E");
	    filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
	    filaVO.setMENSAGEM(msgArray);
	    filaVO.setASSUNTO(assunto);
	    
	    PersistentLocalEntity filaEntity = entityFacade.createEntity("MSDFilaMensagem", filaVO);
	    // CODFILA is taken from the created entity and is needed for the attachment link rows
	    // below.
	    BigDecimal codFila = (BigDecimal)((DynamicVO)filaEntity.getValueObject()).getProperty("CODFILA");
	    for (BigDecimal nuAnexo : anexosEmail) {
	      DynamicVO anexoPorMsgVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
	      anexoPorMsgVO.setProperty("CODFILA", codFila);
	      anexoPorMsgVO.setProperty("NUANEXO", nuAnexo);
	      entityFacade.createEntity("AnexoPorMensagem", (EntityVO)anexoPorMsgVO);
	    }
	}
	
	/**
	 * Keeps the container's context so the service methods can call setRollbackOnly on it.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}	
	/**
	 * These lifecycle callbacks do nothing; the Session subclass forwards to them.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}	
	public void ejbPassivate() throws EJBException, RemoteException {
	}	
	public void ejbRemove() throws EJBException, RemoteException {
	}
	
	
}
