/*
 * Implements the selection process operations. vincular, setObservacao, setCancelar and
 * alteraCampos each read their parameters from the XML params element of the request, open a
 * JapeSession and work through JapeFactory DAOs. On an exception each prints the stack trace,
 * calls throwExceptionRollingBack, and closes the session in finally. vincular creates
 * StatusEtapas rows linking a curriculum to the stages of a requisition and calls
 * validaNuCurriculo for each stage to reject repeated links. The other three update a single
 * ProcessoSelecao record by primary key.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * EJB de sessão stateless para acesso remoto a entidade Processo Seleção
 */
public class ProcessoSelecaoSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Handles a batch: each line element is processed in document order inside the one session. A
	 * failure on any line, including a validation error, goes to the single catch, which passes it
	 * to throwExceptionRollingBack.
	 */
	public void vincular(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			List<Element> listLine = XMLUtils.SimpleXPath.selectNodes(params, "line");
			for (Element line : listLine) {

				// Only nuselecao uses the required reader; nurequisicao, nucurriculo and
				// personalizar use the plain getters and feed both the stage finds and the created
				// rows.
				BigDecimal nuSelecao = XMLUtils.getRequiredAttributeAsBigDecimal(line, "nuselecao");
				BigDecimal nuRequisicao = XMLUtils.getAttributeAsBigDecimal(line, "nurequisicao");
				BigDecimal nuCurriculo = XMLUtils.getAttributeAsBigDecimal(line, "nucurriculo");
				String personalizar = XMLUtils.getAttributeAsString(line, "personalizar");

				// The session is opened once, on the first line, and closed in the finally block.
				if (hnd == null) {
					hnd = JapeSession.open();
				}

				// The DAOs are looked up by entity name on each line; selDAO, steDAO and one of
				// epeDAO or ecgDAO are used per line.
				JapeWrapper selDAO = JapeFactory.dao("ProcessoSelecao");
				JapeWrapper epeDAO = JapeFactory.dao("EtapaPersonalizada");
				JapeWrapper steDAO = JapeFactory.dao("StatusEtapas");
				JapeWrapper ecgDAO = JapeFactory.dao("EtapasCargoEmpresa");

				DynamicVO selVO = selDAO.findByPK(new Object[] { nuSelecao });

				if (nuSelecao == null) {
					nuSelecao = (BigDecimal) selVO.asBigDecimal("NUSELECAO");

				}

				Collection<DynamicVO> etapaColl = null;
				String tipoEtapa = null;
				// personalizar chooses where the stages come from. "S" takes the
				// EtapaPersonalizada rows of the requisition and tags them TIPOETAPA "P". "N"
				// takes the EtapasCargoEmpresa rows and tags them "N". An empty result in either
				// branch raises its own error code.
				if (personalizar.equals("S")) {
					etapaColl = epeDAO.find("this.NUREQUISICAO = ?", new Object[] { nuRequisicao });
					if (etapaColl == null || etapaColl.isEmpty()) {
						String msg = null;
						msg = "Aba EtapaPersonalizada não contêm etapas para efetuar o vinculo, ou o número de requisição está incorreto, o número de requisição correto é: '" + nuRequisicao;
						throw SKError.registry(TSLevel.ERROR, "PES_E00024", new Exception(String.format("'%s'", msg)));
					}

					tipoEtapa = "P";
				} else if (personalizar.equals("N")) {
					// Keeps rows of the requisition's company whose CODCARGO equals the
					// requisition's position, or is 0, which matches any position. A CODCARGO 0
					// row is dropped when TRSECG also has that stage for the company at the
					// requisition's exact position. Example: for position 12, stage 3 set for 0
					// and 12 yields only the 12 row, while stage 4 set only for 0 is kept.
					etapaColl = ecgDAO.find("EXISTS(SELECT 1 FROM TRSREQ REQ "
							+ "WHERE (this.CODCARGO = REQ.CODCARGO OR this.CODCARGO = 0) "
							+ "AND this.CODEMP = REQ.CODEMP AND REQ.NUREQUISICAO = ? "
							+ "AND (this.CODCARGO <> 0 OR NOT EXISTS(SELECT 1 FROM TRSECG ECG1 "
							+ "WHERE ECG1.CODETAPA = this.CODETAPA AND ECG1.CODEMP = this.CODEMP "
							+ "AND ECG1.CODCARGO = REQ.CODCARGO)))", new Object[] { nuRequisicao });
					if (etapaColl == null || etapaColl.isEmpty()) {
						throw SKError.registry(TSLevel.ERROR, "PES_E00023", new Exception(String.format("Aba Etapas não contêm etapas para efetuar o vinculo")));
					}

					tipoEtapa = "N";
				}

				FluidCreateVO statusEtapasVO = null;

				// Each stage found yields one StatusEtapas row starting with STATUSETAPA "P". The
				// duplicate check runs before the fields are set and saved, so a clash stops the
				// loop after the earlier stages of this line were already saved in the session.
				for (DynamicVO steVO : etapaColl) {
					statusEtapasVO = steDAO.create();

					BigDecimal codEtapa = (BigDecimal) steVO.getProperty("CODETAPA");

					validaNuCurriculo(nuCurriculo, codEtapa, nuRequisicao, tipoEtapa);

					statusEtapasVO.set("NUSELECAO", nuSelecao);
					statusEtapasVO.set("NUREQUISICAO", nuRequisicao);
					statusEtapasVO.set("STATUSETAPA", "P");
					statusEtapasVO.set("CODETAPA", steVO.getProperty("CODETAPA"));
					statusEtapasVO.set("NUCURRICULO", nuCurriculo);
					statusEtapasVO.set("TIPOETAPA", tipoEtapa);

					statusEtapasVO.save();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Throws PES_E00025 when StatusEtapas already has a row with the same curriculum, stage,
	 * requisition and stage type. The message shows the curriculum, stage and requisition of the
	 * first match. The lookup goes through the DWF facade finder rather than the JapeWrapper DAOs
	 * used by vincular.
	 */
	public void validaNuCurriculo(BigDecimal nCurriculo, BigDecimal codEtapa, BigDecimal nuRequisicao, String tipoEtapa) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> statusColl = entityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("StatusEtapas", "this.NUCURRICULO = ? AND this.CODETAPA = ? AND this.NUREQUISICAO = ? AND this.TIPOETAPA = ?",
						new Object[] { nCurriculo, codEtapa, nuRequisicao, tipoEtapa }));

		if (!statusColl.isEmpty()) {
			String resultMsg = null;
			resultMsg = "Número do curriculo: " + statusColl.iterator().next().asBigDecimal("NUCURRICULO") + " já se encontra vinculado a etapa: "
					+ statusColl.iterator().next().asBigDecimal("CODETAPA") + "\ncom o número de requisição: "
					+ statusColl.iterator().next().asBigDecimal("NUREQUISICAO");
			throw SKError.registry(TSLevel.ERROR, "PES_E00025", new Exception(String.format("'%s'", resultMsg)));
		}
	}

	/**
	 * Updates OBS and both vacancy counts of one ProcessoSelecao by primary key. nuSelecao,
	 * qtdVagasReq and qtdVagasPre are required attributes of params, while obs is read with the
	 * plain getter.
	 */
	public void setObservacao(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal nuSelecao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuSelecao");
		String obs = XMLUtils.getAttributeAsString(params, "obs");
		BigDecimal qtdVagasReq = XMLUtils.getRequiredAttributeAsBigDecimal(params, "qtdVagasReq");
		BigDecimal qtdVagasPre = XMLUtils.getRequiredAttributeAsBigDecimal(params, "qtdVagasPre");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			jdbc = dwf.getJdbcWrapper();

			JapeWrapper selDAO = JapeFactory.dao("ProcessoSelecao");
			FluidUpdateVO selVO = selDAO.prepareToUpdateByPK(new Object[] { nuSelecao });
			selVO.set("OBS", obs);
			selVO.set("QTDVAGASREQ", qtdVagasReq);
			selVO.set("QTDVAGASPRE", qtdVagasPre);
			selVO.update();

		} catch (Exception e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Writes the received SITSELECAO and sets DTFECHAMENTO to null. Whatever situation code is
	 * sent, the record is left with no closing date.
	 */
	public void setCancelar(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal nuSelecao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuSelecao");
		BigDecimal sitSelecao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "sitSelecao");
		Timestamp dtFechamento = (Timestamp) null;

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			jdbc = dwf.getJdbcWrapper();

			JapeWrapper selDAO = JapeFactory.dao("ProcessoSelecao");
			FluidUpdateVO selVO = selDAO.prepareToUpdateByPK(new Object[] { nuSelecao });
			selVO.set("SITSELECAO", sitSelecao);
			selVO.set("DTFECHAMENTO", dtFechamento);
			selVO.update();

		} catch (Exception e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same update as setObservacao without OBS, except that SITSELECAO is always set to 1 along
	 * with the new vacancy counts.
	 */
	public void alteraCampos(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		BigDecimal nuSelecao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuSelecao");
		BigDecimal qtdVagasReq = XMLUtils.getRequiredAttributeAsBigDecimal(params, "qtdVagasReq");
		BigDecimal qtdVagasPre = XMLUtils.getRequiredAttributeAsBigDecimal(params, "qtdVagasPre");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			jdbc = dwf.getJdbcWrapper();

			JapeWrapper selDAO = JapeFactory.dao("ProcessoSelecao");
			FluidUpdateVO selVO = selDAO.prepareToUpdateByPK(new Object[] { nuSelecao });
			selVO.set("SITSELECAO", new BigDecimal(1));
			selVO.set("QTDVAGASREQ", qtdVagasReq);
			selVO.set("QTDVAGASPRE", qtdVagasPre);
			selVO.update();

		} catch (Exception e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * The container callbacks here do nothing. Only setSessionContext acts, storing the context in
	 * the inherited context field.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {

	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
}
