/*
 * Implements vacation-scheduling service calls on a session bean: each public method reads its
 * parameters from the request (XML elements or a JSON body), opens a JapeSession, reads or updates
 * ProgramacaoFerias records and related entities through the DWF EntityFacade, and writes an XML
 * element or JSON object into the response. The XML-based methods change record fields directly,
 * while most JSON-based methods hand the work to ProgramacaoFeriasHelper, FeriasMaisHelper or
 * LiderHelper. No fields are declared here; every call opens its own session and, where it opens
 * one, closes it in a finally block, so calls do not depend on each other's order.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.pessoal.FeriasUtil;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modelcore.util.timelinediagram.TimeLineDiagramSource;
import br.com.meldaria.pes.model.folha.SolicitacaoFerias;
import br.com.meldaria.pes.model.helpers.FeriasMaisHelper;
import br.com.meldaria.pes.model.helpers.LiderHelper;
import br.com.meldaria.pes.model.helpers.ProgramacaoFeriasHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Inherits the bean context from BaseSPBean; that inherited context is what the JSON scheduling
 * methods pass to SPBeanUtils.throwExceptionRollingBack when they fail.
 */
public class FeriasSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Returns a stored XML configuration from ConfiguracaoRecurso, keyed by (chave, "T", user). It
	 * first tries the logged-in user's row and, on FinderException, retries with user zero as a
	 * shared fallback. If neither row exists, the response body gets no config element and no
	 * error is raised. Any other exception goes through MGEModelException.throwMe, and the session
	 * is closed in every case.
	 */
	public void getConfig(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacadeFactory.getDWFFacade();
			Element configXML = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
			String chave = XMLUtils.getRequiredAttributeAsString(configXML, "chave");

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			try {
				DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { chave, "T", userID });

				// CONFIG holds the XML as a char array, so it is turned into a String before
				// parsing.
				Document doc = XMLUtils
						.buildDocumentFromString(new String((char[]) ((char[]) confVO.getProperty("CONFIG"))));

				// The root is detached from its parsed Document first because JDOM refuses to add
				// an element that still has a parent.
				Element config = doc.detachRootElement();
				ctx.getBodyElement().addContent(config);
			} catch (FinderException e) {

				// Reaching this point means the user has no personal row, so the same lookup is
				// repeated for user zero.
				userID = BigDecimal.ZERO;

				try {
					DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
							.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { chave, "T", userID });

					Document doc = XMLUtils
							.buildDocumentFromString(new String((char[]) ((char[]) confVO.getProperty("CONFIG"))));

					Element config = doc.detachRootElement();
					ctx.getBodyElement().addContent(config);
				} catch (FinderException e1) {
				}
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves a scheduling decision on the first sequence of a vacation programme. It can merge the
	 * other sequences, split off the unused balance into a new record, and set the approval flags.
	 * Fields change only on the value object until setValueObject at the end writes them back.
	 */
	public void salvaAgendamento(ServiceContext ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Element solicitacao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "solicitacao");

		Timestamp dataIni = XMLUtils.getAttributeAsTimestamp(solicitacao, "dataIni");
		BigDecimal qtdDias = XMLUtils.getAttributeAsBigDecimal(solicitacao, "qtdDias");
		BigDecimal abono = XMLUtils.getAttributeAsBigDecimal(solicitacao, "abono");
		String decimoTerceiro = XMLUtils.getAttributeAsString(solicitacao, "decimoTerceiro");

		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(solicitacao, "codEmp");
		BigDecimal codFunc = XMLUtils.getAttributeAsBigDecimal(solicitacao, "codFunc");

		String agrupar = XMLUtils.getAttributeAsString(solicitacao, "agrupar");
		BigDecimal saldo = XMLUtils.getAttributeAsBigDecimal(solicitacao, "saldo");
		BigDecimal nuSolicit = XMLUtils.getAttributeAsBigDecimal(solicitacao, "nuSolicit");
		Timestamp dtIniAqui = XMLUtils.getAttributeAsTimestamp(solicitacao, "dtIniAqui");
		Boolean aprovar = XMLUtils.getAttributeAsBoolean(solicitacao, "aprovar");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			// The sequence in the key is always 1, so this method never edits later sequences
			// directly; it only deletes them or creates new ones.
			PersistentLocalEntity programacaoFeriasEntity = dwfEntityFacade.findEntityByPrimaryKey("ProgramacaoFerias",
					new Object[] { codEmp, codFunc, dtIniAqui, 1 });

			DynamicVO programacaoFeriasVO = (DynamicVO) programacaoFeriasEntity.getValueObject();

			// When merging, every sequence above 1 for the employee is deleted, in any acquisition
			// period, and the whole balance goes back onto sequence 1. The split below can still
			// lower NUMDIASFER again.
			if ("S".equals(agrupar)) {
				dwfEntityFacade.removeByCriteria(new FinderWrapper("ProgramacaoFerias",
						"CODEMP = ? AND CODFUNC = ? AND SEQUENCIA > 1", new Object[] { codEmp, codFunc }));

				programacaoFeriasVO.setProperty("NUMDIASFER", saldo);
			}

			// Example: saldo 30, qtdDias 20, abono 0 gives a total of 20 < 30, so this record
			// keeps 20 days and a clone gets 30 - 20 = 10. With qtdDias 15 and abono 10 the total
			// is 25 < 30, and the clone gets 30 - 15 = 15 because only qtdDias is subtracted. When
			// the total equals or exceeds saldo, no split happens.
			BigDecimal totaldias = qtdDias.add(abono);
			if (totaldias.compareTo(saldo) < 0) {

				programacaoFeriasVO.setProperty("NUMDIASFER", qtdDias);

				BigDecimal saldoAtual = saldo.subtract(qtdDias);

				// The clone is taken before APROVADO, DIGITADO and the request fields are set
				// below, so the new record keeps the values the original had at load time, apart
				// from NUMDIASFER (already changed above) and DTINIAQUI.
				DynamicVO newProgFeriasVO = (DynamicVO) programacaoFeriasVO.buildClone();
				newProgFeriasVO.setProperty("NUMDIASFER", saldoAtual);
				// The new record's DTINIAQUI is the original's DTFINAQUI, which places it after
				// the original's period.
				newProgFeriasVO.setProperty("DTINIAQUI", programacaoFeriasVO.asTimestamp("DTFINAQUI"));
				dwfEntityFacade.createEntity("ProgramacaoFerias", (EntityVO) newProgFeriasVO);
			}

			programacaoFeriasVO.setProperty("APROVADO", aprovar.booleanValue() ? "S" : "N");
			programacaoFeriasVO.setProperty("DIGITADO", "S");

			// Bonus days, 13th-salary advance and planned start are copied only when a request
			// number is present according to BigDecimalUtil.isEmpty; otherwise those columns keep
			// their stored values.
			if (!BigDecimalUtil.isEmpty(nuSolicit)) {
				programacaoFeriasVO.setProperty("ABONOPEC", abono);
				programacaoFeriasVO.setProperty("ADIANTA13SAL", decimoTerceiro);
				programacaoFeriasVO.setProperty("DTPREVISTA", dataIni);
			}

			programacaoFeriasEntity.setValueObject((EntityVO) programacaoFeriasVO);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Reports whether the employee has more than one open TFPFER row, meaning DTSAIDA is null and
	 * ATUALFERGOZ is exactly 'N'. Rows with a null ATUALFERGOZ are not counted here, although
	 * getProgramcaoFerias does include them.
	 */
	public void verificaAgrupamento(ServiceContext ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;

		Element solicitacao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "solicitacao");

		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(solicitacao, "codEmp");
		BigDecimal codFunc = XMLUtils.getAttributeAsBigDecimal(solicitacao, "codFunc");

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT COUNT(1) AS QTDFER");
			sql.appendSql(" FROM TFPFER");
			sql.appendSql(" WHERE CODEMP = :CODEMP");
			sql.appendSql("   AND CODFUNC = :CODFUNC");
			sql.appendSql("   AND DTSAIDA IS NULL");
			sql.appendSql("   AND ATUALFERGOZ = 'N'");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			java.sql.ResultSet rs = sql.executeQuery();

			// A COUNT without GROUP BY always returns exactly one row, so the programacaoFerias
			// element is always added. A count of 2 gives hasAgrupamento true; a count of 0 or 1
			// gives false.
			if (rs.next()) {
				Element progFerias = new Element("programacaoFerias");

				if (rs.getInt(1) > 1)
					XMLUtils.setAttibuteValue(progFerias, "hasAgrupamento", Boolean.TRUE);
				else
					XMLUtils.setAttibuteValue(progFerias, "hasAgrupamento", Boolean.FALSE);

				ctx.getBodyElement().addContent(progFerias);
			}

			JdbcUtils.closeResultSet(rs);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC wrapper is closed before the Jape session it was obtained under.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Clears APROVADO on the single record named by the full key, with the sequence taken from the
	 * request. No JapeSession is opened here, and exceptions reach the caller without the
	 * MGEModelException wrapping used elsewhere.
	 */
	public void cancelaAprovacao(ServiceContext ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Element desaprova = XMLUtils.getRequiredChild(ctx.getRequestBody(), "desaprova");

		Timestamp dtIniAqui = XMLUtils.getAttributeAsTimestamp(desaprova, "dtIniAqui");

		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(desaprova, "codEmp");
		BigDecimal codFunc = XMLUtils.getAttributeAsBigDecimal(desaprova, "codFunc");
		BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(desaprova, "sequencia");

		PersistentLocalEntity desaprovaProgramacao = dwfEntityFacade.findEntityByPrimaryKey("ProgramacaoFerias",
				new Object[] { codEmp, codFunc, dtIniAqui, sequencia });
		DynamicVO programacaoFeriasVO = (DynamicVO) desaprovaProgramacao.getValueObject();

		programacaoFeriasVO.setProperty("APROVADO", "N");
		desaprovaProgramacao.setValueObject((EntityVO) programacaoFeriasVO);
	}

	/**
	 * Marks sequence 1 of the given programme as not approved and as typed in (DIGITADO 'S'); the
	 * sequence is fixed, unlike cancelaAprovacao.
	 */
	public void desmarcarAgendamento(ServiceContext ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JapeSession.SessionHandle hnd = null;

		Element solicitacao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "solicitacao");

		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(solicitacao, "codEmp");
		BigDecimal codFunc = XMLUtils.getAttributeAsBigDecimal(solicitacao, "codFunc");
		Timestamp dtIniAqui = XMLUtils.getAttributeAsTimestamp(solicitacao, "dtIniAqui");

		try {
			hnd = JapeSession.open();
			PersistentLocalEntity programacaoFeriasEntity = dwfEntityFacade.findEntityByPrimaryKey("ProgramacaoFerias",
					new Object[] { codEmp, codFunc, dtIniAqui, 1 });

			DynamicVO programacaoFeriasVO = (DynamicVO) programacaoFeriasEntity.getValueObject();

			programacaoFeriasVO.setProperty("APROVADO", "N");
			programacaoFeriasVO.setProperty("DIGITADO", "S");

			programacaoFeriasEntity.setValueObject((EntityVO) programacaoFeriasVO);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sets the dotted property SolicitacaoFerias.STATUS to 'N' on the programme value object for
	 * the given full key, then writes the value object back to the entity.
	 */
	public void rejeitarSolicitacao(ServiceContext ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JapeSession.SessionHandle hnd = null;

		Element solicitacao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "solicitacao");

		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(solicitacao, "codEmp");
		BigDecimal codFunc = XMLUtils.getAttributeAsBigDecimal(solicitacao, "codFunc");
		Timestamp dtIniAqui = XMLUtils.getAttributeAsTimestamp(solicitacao, "dtIniAqui");
		BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(solicitacao, "sequencia");

		try {
			hnd = JapeSession.open();
			PersistentLocalEntity programacaoFeriasEntity = dwfEntityFacade.findEntityByPrimaryKey("ProgramacaoFerias",
					new Object[] { codEmp, codFunc, dtIniAqui, sequencia });

			DynamicVO programacaoFeriasVO = (DynamicVO) programacaoFeriasEntity.getValueObject();

			programacaoFeriasVO.setProperty("SolicitacaoFerias.STATUS", "N");

			programacaoFeriasEntity.setValueObject((EntityVO) programacaoFeriasVO);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Validates a requested vacation against the programme balance and returns the computed dates
	 * as XML built by FeriasUtil.InfoFerias. The balance comes from FeriasUtil.getInfoFerias on
	 * the programme record. The company's PERMFRACIONARFER flag decides whether a partial request
	 * is accepted.
	 */
	public void getInfoFerias(ServiceContext ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JapeSession.SessionHandle hnd = null;

		Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(param, "CODEMP");
		BigDecimal codFunc = XMLUtils.getAttributeAsBigDecimal(param, "CODFUNC");
		Timestamp dtIniAqui = XMLUtils.getAttributeAsTimestamp(param, "DTINIAQUI");
		BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(param, "SEQUENCIA");

		BigDecimal diasSolicitado = XMLUtils.getAttributeAsBigDecimal(param, "DIASSOLICITADOS");
		BigDecimal abono = XMLUtils.getAttributeAsBigDecimal(param, "ABONO");
		Timestamp dtSaida = XMLUtils.getAttributeAsTimestamp(param, "DTSAIDA");
		Timestamp dtRetorno = XMLUtils.getAttributeAsTimestamp(param, "DTRETORNO");
		Boolean modifyDtRetorno = XMLUtils.getAttributeAsBoolean(param, "modifyDtRetorno");

		try {
			hnd = JapeSession.open();

			DynamicVO programacaoFeriasVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProgramacaoFerias",
					new Object[] { codEmp, codFunc, dtIniAqui, sequencia });
			DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaPessoal",
					new Object[] { codEmp });

			FeriasUtil.InfoFerias info = FeriasUtil.getInfoFerias(programacaoFeriasVO);

			// Without 'S' in PERMFRACIONARFER, requested days plus bonus days must equal the
			// balance exactly. Example: saldo 30, 20 requested, 0 bonus gives 20 != 30, so the
			// call fails with a message naming 30 days. A balance of 0 gives the "no balance"
			// wording, and a balance of 1 gives the "one day" wording. intValue truncates any
			// fractional day counts before the comparison.
			if (!"S".equals(empVO.asString("PERMFRACIONARFER"))
					&& diasSolicitado.intValue() + abono.intValue() != info.getSaldoFerias()) {
				StringBuilder msg = new StringBuilder();
				msg.append("Não é  permitido fracionar as férias, ");
				if (info.getSaldoFerias() < 1)
					msg.append("não há saldo disponível!");
				else if (info.getSaldoFerias() == 1)
					msg.append("funcionário possui apenas um dia de saldo.");
				else {
					msg.append("É possível apenas agendar o saldo de  ");
					msg.append(info.getSaldoFerias());
					msg.append(" dias que o funcionário possui.");
				}
				throw SKError.registry(TSLevel.ERROR, "PES_E00027", new Exception(msg.toString()));
			}

			// Carência and bonus days are stored on info before either date calculation runs, so
			// both calculations see them.
			info.setCarencia(programacaoFeriasVO.asInt("QTDDIASSOLFERIAS"));
			info.setAbonoPecuniario(abono.intValue());

			// When modifyDtRetorno is true, the client edited the return date and the departure
			// date is derived from it; otherwise the return date is derived from the departure
			// date. Both use the requested day count.
			if (modifyDtRetorno.booleanValue()) {
				info.calculaSaida(dtRetorno, diasSolicitado.intValue());
			} else {
				info.calculaRetorno(dtSaida, diasSolicitado.intValue());
			}

			ctx.getBodyElement().addContent(info.buildXML());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the employee's open programmes: those without DTSAIDA whose ATUALFERGOZ is null or
	 * 'N'. Each one becomes a programacao element with its day count and planned start.
	 */
	public void getProgramcaoFerias(ServiceContext ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JapeSession.SessionHandle hnd = null;

		Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(param, "CODEMP");
		BigDecimal codFunc = XMLUtils.getAttributeAsBigDecimal(param, "CODFUNC");

		try {
			hnd = JapeSession.open();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

			Collection<DynamicVO> programacaoFerias = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("ProgramacaoFerias",
							" this.CODEMP = ? AND this.CODFUNC = ? AND this.DTSAIDA IS NULL AND (this.ATUALFERGOZ IS NULL OR this.ATUALFERGOZ = 'N')",
							new Object[] { codEmp, codFunc }));

			Element programacoes = new Element("programacoes");

			for (DynamicVO progVO : programacaoFerias) {
				Element programacao = new Element("programacao");
				programacao.setAttribute("qtdDias", String.valueOf(progVO.asBigDecimal("NUMDIASFER")));
				Timestamp dtPrevista = progVO.asTimestamp("DTPREVISTA");
				// A missing planned date is sent as an empty string rather than omitting the
				// attribute; present dates use dd/MM/yyyy.
				programacao.setAttribute("dtPrevista", dtPrevista == null ? "" : sdf.format(dtPrevista));

				programacoes.addContent(programacao);
			}

			ctx.getBodyElement().addContent(programacoes);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Builds a timeline diagram of vacation programmes for a set of employees, placed under an
	 * agendamentoFerias element. The employee codes come either from the request or from a saved
	 * user selection.
	 */
	public void loadFerias(ServiceContext ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JapeSession.SessionHandle hnd = null;

		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

		try {
			hnd = JapeSession.open();
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			Collection<BigDecimal> listaCodFunc = new ArrayList<>();
			Element usuariosElem = params.getChild("users");

			// An explicit users element takes priority. Only without it is the
			// resourceIdListaUsuarios attribute required and the logged-in user's saved list read.
			if (usuariosElem != null) {

				// JDOM's getChildren returns a raw List, hence the unchecked cast to
				// List<Element>.
				for (Element usuario : (List<Element>) usuariosElem.getChildren("user")) {
					listaCodFunc.add(XMLUtils.getAttributeAsBigDecimal(usuario, "code"));
				}
			} else {
				listaCodFunc = getListaUsuarios(EntityFacadeFactory.getDWFFacade(), codUsuLogado,
						XMLUtils.getRequiredAttributeAsString(params, "resourceIdListaUsuarios"));
			}

			TimeLineDiagramSource diagram = new TimeLineDiagramSource();
			for (BigDecimal codFunc : listaCodFunc) {
				// The finder filters only on CODFUNC, so records from every company with that
				// employee code are included; CODEMP is read from each record below.
				Collection<DynamicVO> programacaoFerias = dwfEntityFacade.findByDynamicFinderAsVO(
						new FinderWrapper("ProgramacaoFerias", "this.CODFUNC = ?",
								new Object[] { codFunc }));

				for (DynamicVO programacaoFeriasVO : programacaoFerias) {
					DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaPessoal",
							new Object[] { programacaoFeriasVO.asBigDecimal("CODEMP") });

					FeriasUtil.InfoFerias info = FeriasUtil.getInfoFerias(programacaoFeriasVO);

					info.setCarencia(programacaoFeriasVO.asInt("QTDDIASSOLFERIAS"));
					info.setAbonoPecuniario(programacaoFeriasVO.asInt("ABONOPEC"));
					// Return dates are computed from the stored DTPREVISTA and NUMDIASFER, after
					// carência and bonus days are set from the same record.
					info.calculaRetorno(programacaoFeriasVO.asTimestamp("DTPREVISTA"), programacaoFeriasVO.asInt("NUMDIASFER"));

					DynamicVO funcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Funcionario",
							new Object[] { programacaoFeriasVO.asBigDecimal("CODEMP"), codFunc });
					// A new lane is created for every programme record rather than once per
					// employee. An employee with three records therefore adds three lanes with the
					// same code, each holding one task.
					TimeLineDiagramSource.TimeLineLane l = new TimeLineDiagramSource.TimeLineLane(codFunc.toString());
					l.setProperty("CODFUNC", codFunc.toString());
					l.setProperty("NOMEFUNC", funcVO.asString("NOMEFUNC"));
					l.setDescription(funcVO.asString("NOMEFUNC"));

					diagram.addLane(l);

					TimeLineDiagramSource.TimeLineTask t = buildTimeLineTask(info.buildXML());
					l.addTask(t);
				}
			}

			Element source = new Element("agendamentoFerias");
			Element timeLine = diagram.buildElement("NOMEFUNC", "string", true);
			source.addContent(timeLine);

			ctx.getBodyElement().addContent(source);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	//GERA OBJETO DE AGENDAMENTO
	public void gerarProgramacaoInicial(ServiceContext ctx) throws MGEModelException {
		// For each entry in _objsAgendaFerias, asks ProgramacaoFeriasHelper for the chart data of
		// that programme and request and collects the results, in request order, into
		// dadosGrafico. The response also carries dataInicio, set to the current instant, and
		// dataFim, derived from it by TimeUtils.add. Any failure is passed to
		// throwExceptionRollingBack with the bean context.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			// The wrapper gets a session opened by JdbcWrapperFolha before ProgramacaoFeriasHelper
			// receives it; JdbcWrapper.closeSession in the finally block ends it.
			JdbcWrapperFolha.openSession(jdbc);

			ProgramacaoFeriasHelper helper = ProgramacaoFeriasHelper.newInstance(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonArray dadosGrafico = requestBody.getAsJsonArray("_objsAgendaFerias");

			List<JsonObject> objsJson = JsonUtils.getJsonObjectList(dadosGrafico);

			JsonArray jsonDadosGrafico = new JsonArray();

			for (JsonObject objJson : objsJson) {
				BigDecimal codEmp = JsonUtils.getBigDecimal(objJson, "codEmp");
				BigDecimal codFunc = JsonUtils.getBigDecimal(objJson, "codFunc");
				Timestamp dtIniAqui = JsonUtils.getTimestamp(objJson, "dtIniAqui");
				BigDecimal nuSolicit = JsonUtils.getBigDecimal(objJson, "nuSolicit");
				String status = JsonUtils.getString(objJson, "status");

				jsonDadosGrafico.add(helper.gerarProgramacaoInicial(codEmp, codFunc, dtIniAqui, nuSolicit, status));

			}

			JsonObject result = new JsonObject();
			
			Timestamp dataAtual = new Timestamp(System.currentTimeMillis());
			Timestamp dataMore30 = new Timestamp(TimeUtils.add(dataAtual.getTime(), 90, 5));
			
			result.addProperty("dataInicio", toJsonFromTimestamp(dataAtual));
			result.addProperty("dataFim", toJsonFromTimestamp(dataMore30));
			result.add("dadosGrafico", jsonDadosGrafico);

			if (result != null) {
				ctx.setJsonResponse(result);
			}
		} catch (Exception e) {

			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	//ATUALIZA AGENDAMENTO AO ARRASTAR PARA OUTRO DIA
	public void salvarNovoAgendamento(ServiceContext ctx) throws MGEModelException {
		// Moves one vacation request to a new start date after a drag on the chart. It loads the
		// SolicitacaoFerias, stamps it with the current time and a fixed note, and saves it
		// through FeriasMaisHelper. newDataTo is not written to the request; it is only echoed
		// back, with newDataFrom, as timezone-formatted strings.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			JsonObject requestBody = ctx.getJsonRequestBody();

			Timestamp newDataFrom = JsonUtils.getTimestamp(requestBody, "newDataFrom");
			Timestamp newDataTo = JsonUtils.getTimestamp(requestBody, "newDataTo");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			Timestamp dtIniAqui = JsonUtils.getTimestamp(requestBody, "dtIniAqui");
			BigDecimal nuSolicit = JsonUtils.getBigDecimal(requestBody, "nuSolicit");
			BigDecimal diasSolicitados = JsonUtils.getBigDecimal(requestBody, "diasSolicitados");

			FeriasMaisHelper helper = new FeriasMaisHelper(dwfEntityFacade, jdbc);

			// buscarSolicitacaoPorPK takes the request number before dtIniAqui, an order that
			// differs from the programme key arrays used in the XML methods.
			SolicitacaoFerias solicitacao = helper.buscarSolicitacaoPorPK(codEmp, codFunc,
					nuSolicit, dtIniAqui);
			solicitacao.setPrevInicio(newDataFrom);
			solicitacao.setDhSolicit(TimeUtils.getNow());
			solicitacao.setObservacao("Modificado pelo líder.");

			// The day count comes from the client, while the bonus days are those already stored
			// on the request, so a drag never changes the bonus.
			helper.atualizarSolicitacao(solicitacao, diasSolicitados, solicitacao.getDiasAbonoPec());

			JsonObject result = new JsonObject();

			result.addProperty("newDataFrom", toJsonFromTimestamp(newDataFrom));
			result.addProperty("newDataTo", toJsonFromTimestamp(newDataTo));

			if (result != null) {
				ctx.setJsonResponse(result);
			}

		} catch (Exception e) {

			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Applies the same update as salvarNovoAgendamento to every task in _taskModifild, and also
	 * sets the day count and status 'P' on each request. All tasks share one session and wrapper.
	 * An exception in any task goes to throwExceptionRollingBack with the bean context.
	 */
	public void salvarNovoAgendamentoGrupo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonArray newTasks = requestBody.getAsJsonArray("_taskModifild");

			List<JsonObject> tasksList = JsonUtils.getJsonObjectList(newTasks);

			for (JsonObject task : tasksList) {
				Timestamp newDataFrom = JsonUtils.getTimestamp(task, "newDataFrom");
				Timestamp newDataTo = JsonUtils.getTimestamp(task, "newDataTo");
				BigDecimal codEmp = JsonUtils.getBigDecimal(task, "codEmp");
				BigDecimal codFunc = JsonUtils.getBigDecimal(task, "codFunc");
				Timestamp dtIniAqui = JsonUtils.getTimestamp(task, "dtIniAqui");
				BigDecimal nuSolicit = JsonUtils.getBigDecimal(task, "nuSolicit");
				BigDecimal diasSolicitados = JsonUtils.getBigDecimal(task, "diasSolicitados");

				FeriasMaisHelper helper = new FeriasMaisHelper(dwfFacade, jdbc);

				SolicitacaoFerias solicitacao = helper.buscarSolicitacaoPorPK(codEmp, codFunc,
						nuSolicit, dtIniAqui);

				solicitacao.setPrevInicio(newDataFrom);
				solicitacao.setDhSolicit(TimeUtils.getNow());
				solicitacao.setDiasSolicitados(diasSolicitados);
				solicitacao.setStatus("P");
				solicitacao.setObservacao("Modificado pelo líder.");

				helper.atualizarSolicitacao(solicitacao, diasSolicitados, solicitacao.getDiasAbonoPec());

				JsonObject result = new JsonObject();

				result.addProperty("newDataFrom", toJsonFromTimestamp(newDataFrom));
				result.addProperty("newDataTo", toJsonFromTimestamp(newDataTo));

				// The response is replaced on each pass, so the caller receives only the last
				// task's dates. An empty task array leaves the response unset.
				if (result != null) {
					System.out.println(result);
					ctx.setJsonResponse(result);
				}
			}

		} catch (Exception e) {

			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	// GERA OBJETO DE USUÁRIOS LIDERADOS
	public void getSolicitacoesLiderados(ServiceContext ctx) throws Exception {
		// Returns the JSON filter LiderHelper builds for the logged-in user. The response is left
		// unset when the helper returns null.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

			LiderHelper helper = new LiderHelper(jdbc);

			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			JsonObject result = helper.getFiltroLiderados(codUsuLogado);

			if (result != null) {
				ctx.setJsonResponse(result);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	// RETORNAR TASK DO AGENDAMENTO
	public void retornaTaskGrupo(ServiceContext ctx) throws MGEModelException {
		// Calls ProgramacaoFeriasHelper.retornarTaskGrupo for each entry of returnTaskGrupo and
		// returns the results in request order under returnTask. Failures go through
		// throwExceptionRollingBack.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ProgramacaoFeriasHelper helper = ProgramacaoFeriasHelper.newInstance(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonArray returnTask = requestBody.getAsJsonArray("returnTaskGrupo");
			List<JsonObject> objsJson = JsonUtils.getJsonObjectList(returnTask);

			JsonArray returnJsonDadosGrafico = new JsonArray();

			for (JsonObject objJson : objsJson) {
				BigDecimal codEmp = JsonUtils.getBigDecimal(objJson, "codEmp");
				BigDecimal codFunc = JsonUtils.getBigDecimal(objJson, "codFunc");
				Timestamp dtIniAqui = JsonUtils.getTimestamp(objJson, "dtIniAqui");
				BigDecimal nuSolicit = JsonUtils.getBigDecimal(objJson, "nuSolicit");

				returnJsonDadosGrafico.add(helper.retornarTaskGrupo(codEmp, codFunc, dtIniAqui, nuSolicit));

			}

			JsonObject result = new JsonObject();
			result.add("returnTask", returnJsonDadosGrafico);

			if (result != null) {
				ctx.setJsonResponse(result);

			}

		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	// APROVAR AGENDAMENTO
	public void aprovarSolicitacaoFerias(ServiceContext ctx) throws Exception {
		// Approves one vacation request. validaAprovacao runs first, so the request is not even
		// loaded while an earlier unapproved request exists for the employee. The observation from
		// the client is set before FeriasMaisHelper.aprovarSolicitacao is called.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		JsonObject requestBody = ctx.getJsonRequestBody();

		BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
		BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
		Timestamp dtIniAqui = JsonUtils.getTimestamp(requestBody, "dtIniAqui");
		Timestamp prevInicio = JsonUtils.getTimestamp(requestBody, "prevInicio");
		BigDecimal nuSolicit = JsonUtils.getBigDecimal(requestBody, "nuSolicit");
		BigDecimal diasSolicitados = JsonUtils.getBigDecimal(requestBody, "diasSolicitados");
		String observacao = JsonUtils.getString(requestBody, "observacao");

		Timestamp nowWithHour = new Timestamp(System.currentTimeMillis());

		try {
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			validaAprovacao(jdbc, codEmp, codFunc, prevInicio);

			FeriasMaisHelper helper = new FeriasMaisHelper(dwfEntityFacade, jdbc);
			SolicitacaoFerias solicitacao = helper.buscarSolicitacaoPorPK(codEmp, codFunc,
					nuSolicit, dtIniAqui);
			solicitacao.setObservacao(observacao);
			helper.aprovarSolicitacao(solicitacao);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Blocks approval when the employee has any TFPSFE request whose PREVINICIO is strictly
	 * earlier than the given start and whose APROVADO is not 'S' or is null. Example: pending
	 * requests starting on the 1st and the 20th of a month. Approving the 20th finds the 1st and
	 * fails with PES_E00825. Approving the 1st counts nothing earlier and passes. Because of the
	 * strict comparison, a request starting on the same date is never counted.
	 */
	private void validaAprovacao(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp prevInicio)
			throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT COUNT(1) FROM TFPSFE WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND PREVINICIO < :PREVINICIO AND (APROVADO <> 'S' OR APROVADO IS NULL)");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("PREVINICIO", prevInicio);
			rs = sql.executeQuery();

			if (rs.next()) {
				if (rs.getInt(1) > 0)
					throw SKError.registry(TSLevel.ERROR, "PES_E00825",
							new Exception(
									"ATENÇÃO! Este funcionário possui outra solicitação de férias. Aprove por favor a solicitação com data de inicio mais próxima à referencia ou anteriores à mesma."));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// rs is still null if the query threw before returning, so close() is wrapped and its
			// exception swallowed to let releaseResources still run on the statement.
			try {
				rs.close();
				rs = null;
			} catch (Exception e) {
				rs = null;
			}
			NativeSql.releaseResources(sql);
			sql = null;
		}
	}

	// CANCELAR AGENDAMENTO
	public void cancelarSolicitacaoFerias(ServiceContext ctx) throws Exception {
		// Rejects one vacation request: it loads it through FeriasMaisHelper, sets the client's
		// observation and calls rejeitarSolicitacao. No ordering check like validaAprovacao is
		// made here.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		JsonObject requestBody = ctx.getJsonRequestBody();

		BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
		BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
		Timestamp dtIniAqui = JsonUtils.getTimestamp(requestBody, "dtIniAqui");
		Timestamp prevInicio = JsonUtils.getTimestamp(requestBody, "prevInicio");
		BigDecimal nuSolicit = JsonUtils.getBigDecimal(requestBody, "nuSolicit");
		BigDecimal diasSolicitados = JsonUtils.getBigDecimal(requestBody, "diasSolicitados");
		String observacao = JsonUtils.getString(requestBody, "observacao");

		try {
			hnd = JapeSession.open();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			FeriasMaisHelper helper = new FeriasMaisHelper(dwfEntityFacade, jdbc);
			SolicitacaoFerias solicitacao = helper.buscarSolicitacaoPorPK(codEmp, codFunc,
					nuSolicit, dtIniAqui);
			solicitacao.setObservacao(observacao);
			helper.rejeitarSolicitacao(solicitacao);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	// FORMATA TIMESTAMP PARA JSON COM FUSO HORÁRIO
	private String toJsonFromTimestamp(Timestamp date) throws Exception {
		// The Z pattern writes the JVM default zone's offset without a colon, for example -0300
		// for three hours behind UTC. A new formatter is built on each call, so no
		// SimpleDateFormat instance is shared between requests.
		SimpleDateFormat formatDhTimeZoneToJson = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

		String dh = formatDhTimeZoneToJson.format(date);
		return dh;
	}

	/**
	 * Converts the XML from InfoFerias.buildXML into an all-day timeline task running from
	 * dtPrevista to dtRetorno, parsed with StringUtils.toDate. The extra properties receive JDOM
	 * Attribute objects from getAttribute, not their string values, and they are null when the
	 * attribute is absent.
	 */
	private TimeLineDiagramSource.TimeLineTask buildTimeLineTask(Element info) throws Exception {
		TimeLineDiagramSource.TimeLineTask t = new TimeLineDiagramSource.TimeLineTask();
		t.setStart(StringUtils.toDate(info.getAttributeValue("dtPrevista")));
		t.setEnd(StringUtils.toDate(info.getAttributeValue("dtRetorno")));
		t.setAllDay(true);

		t.setProperty("SALDO", info.getAttribute("saldo"));
		t.setProperty("DTLIMITE", info.getAttribute("dtLimite"));
		t.setProperty("DTLIMITEAGENDAMENTO", info.getAttribute("dtLimiteAgendamento"));
		t.setProperty("DIASABONO", info.getAttribute("diasAbono"));
		t.setProperty("ADIANTA13SAL", info.getAttribute("adianta13Sal"));

		return t;
	}

	/**
	 * Reads the user's saved configuration for resourceIDLista as XML and returns the data value
	 * of every item marked selected, in document order. When no configuration exists, the list is
	 * empty and loadFerias then builds a diagram with no lanes.
	 */
	private Collection<BigDecimal> getListaUsuarios(EntityFacade entityFacade, BigDecimal codUsu, String resourceIDLista)
			throws Exception {
		Collection<BigDecimal> codUsuarios = new ArrayList<>();

		Element lista = ConfigUtils.getConfigAsXML(codUsu, resourceIDLista);
		if (lista != null) {
			for (Element item : (List<Element>) lista.getChildren("item")) {
				if (XMLUtils.getAttributeAsBoolean(item, "selected")) {
					codUsuarios.add(XMLUtils.getRequiredAttributeAsBigDecimal(item, "data"));
				}
			}
		}
		return codUsuarios;
	}

}
