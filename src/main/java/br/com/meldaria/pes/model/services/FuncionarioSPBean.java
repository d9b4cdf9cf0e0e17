/*
 * Serves employee-record operations as session-bean service calls. These cover checks made while
 * an employee form is edited (a repeated CPF, a repeated placement date, the admission date,
 * whether the admission date may still change), prefilling a new employee from the latest
 * candidate record with the same CPF, saving occurrences, service takers and pension incidences,
 * linking or creating partner records, proposing a registration number, reading one configuration
 * flag and refreshing the stored workload code. The XML-style methods read a required child of the
 * request body and answer by setting attributes on ctx's body element. The JSON-style methods read
 * ctx's JSON body and set a JSON response. Most methods open a JapeSession first and close it in
 * finally, and failures are rethrown either through MGEModelException or through the inherited
 * throwExceptionRollingBack.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FuncionarioUtil;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.FuncionarioHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Each public method is an independent entry point that receives everything through the
 * ServiceContext. The only state the instance keeps between calls is the inherited context set by
 * setSessionContext.
 */
public class FuncionarioSPBean extends BaseSPBean implements SessionBean {
	@SuppressWarnings("unused")
	private SimpleDateFormat dataFormat = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Looks up employees whose CPF equals the numeric cpf attribute. When at least one exists, it
	 * writes the first one as "CODFUNC - NOMEFUNC" (for example "25 - ANA") into the funcionario
	 * attribute. With no match the response gets no attribute, which callers read as "not
	 * repeated".
	 */
	public void verificaExistenciaCpfRepetido(ServiceContext ctx)
			throws MGEModelException {
		@SuppressWarnings("unused")
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element element = XMLUtils
					.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal cpf = XMLUtils.getAttributeAsBigDecimal(element, "cpf");
			Collection<DynamicVO> funcionarios = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("Funcionario",
							"this.CPF = ?", cpf));
			// Only the first match is reported, because the finder has no ordering and the caller
			// only needs to know that one exists.
			if (!(funcionarios.isEmpty())) {
				DynamicVO funcVO = funcionarios.iterator().next();
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "funcionario",
						funcVO.asBigDecimal("CODFUNC") + " - "
								+ funcVO.asString("NOMEFUNC"));
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Records the field name before setting it, so the name list matches exactly the properties
	 * filled in, in the same order. montaRetorno later turns that list into the returned fieldset.
	 */
	private void addFieldValue(DynamicVO funcionarioVO, String fieldName,
			Object value, Collection<String> usedFields) throws Exception {
		usedFields.add(fieldName);
		funcionarioVO.setProperty(fieldName, value);
	}

	/**
	 * Copies a candidate record onto an unsaved employee value object and returns the employee
	 * field names it touched. Several names differ between the two entities, for example TELCEL
	 * becomes CELULAR, GRAUINSTR becomes NIVESC and NOMECANDIDATO becomes NOMEFUNC. Every call
	 * adds all thirty names, even when the source value is null, so the returned collection is
	 * never empty.
	 */
	private Collection<String> fillFromCurriculo(DynamicVO funcionarioVO,
			DynamicVO curriculoVO, JdbcWrapper jdbc) throws Exception {
		Collection<String> usedFields = new ArrayList<String>();

		// Direct copies pass the candidate's value through unchanged, including nulls, so a blank
		// candidate field also blanks the employee field.
		addFieldValue(funcionarioVO, "ANOCHEGPAIS",
				curriculoVO.getProperty("ANOCHEGPAIS"), usedFields);
		addFieldValue(funcionarioVO, "CATEGORIACNH",
				curriculoVO.getProperty("CATEGORIACNH"), usedFields);
		addFieldValue(funcionarioVO, "CELULAR",
				curriculoVO.getProperty("TELCEL"), usedFields);
		addFieldValue(
				funcionarioVO,
				"CEP",
				curriculoVO
						.getProperty("CEP"),
				usedFields);
		// The candidate stores neighbourhood, city, street and country as free text, while the
		// employee needs codes. Each one is resolved by a partial, case-insensitive name search,
		// and null stays null when nothing matches.
		addFieldValue(funcionarioVO, "CODBAI", findCodeByQuery(jdbc,
				"SELECT CODBAI FROM TSIBAI WHERE ignorecase(NOMEBAI) LIKE ignorecase(?)",
				curriculoVO.asString("BAIRRO")), usedFields);
		addFieldValue(funcionarioVO, "CODCID", findCodeByQuery(jdbc,
				"SELECT CODCID FROM TSICID WHERE ignorecase(NOMECID) LIKE ignorecase(?)",
				curriculoVO.asString("CIDADE")), usedFields);
		addFieldValue(funcionarioVO, "CODEND", findCodeByQuery(jdbc,
				"SELECT CODEND FROM TSIEND WHERE ignorecase(NOMEEND) LIKE ignorecase(?)",
				curriculoVO.asString("NOMEEND")), usedFields);
		addFieldValue(funcionarioVO, "CODPAISNAC", findCodeByQuery(jdbc,
				"SELECT CODPAIS FROM TSIPAI WHERE ignorecase(DESCRICAO) LIKE ignorecase(?)",
				curriculoVO.asString("PAIS")), usedFields);
		addFieldValue(funcionarioVO, "COMPLEMENTO",
				curriculoVO.getProperty("COMPLEND"), usedFields);
		// The birthplace uses the same city lookup as CODCID, but it is fed from NATURALIDADE
		// instead of CIDADE.
		addFieldValue(funcionarioVO, "CIDNASC", findCodeByQuery(jdbc,
				"SELECT CODCID FROM TSICID WHERE ignorecase(NOMECID) LIKE ignorecase(?)",
				curriculoVO.asString("NATURALIDADE")), usedFields);
		addFieldValue(funcionarioVO, "CPF",
				curriculoVO.getProperty("CPF"), usedFields);
		addFieldValue(funcionarioVO, "DEFICIENTEFISICO",
				curriculoVO.getProperty("DEFICIENTE"), usedFields);
		addFieldValue(funcionarioVO, "DTNASC",
				curriculoVO.getProperty("DTNASC"), usedFields);
		addFieldValue(funcionarioVO, "DTVALPAIS",
				curriculoVO.getProperty("DTVALPAIS"), usedFields);
		addFieldValue(funcionarioVO, "EMAIL",
				curriculoVO.getProperty("EMAIL"), usedFields);
		addFieldValue(funcionarioVO, "ESTADOCIVIL",
				curriculoVO.getProperty("ESTADOCIVIL"), usedFields);
		addFieldValue(
				funcionarioVO,
				"IDENTIDADE",
				curriculoVO
						.getProperty("IDENTIDADE"),
				usedFields);
		addFieldValue(funcionarioVO, "NIVESC",
				curriculoVO.getProperty("GRAUINSTR"), usedFields);
		addFieldValue(funcionarioVO, "NOMEFUNC",
				curriculoVO.getProperty("NOMECANDIDATO"), usedFields);
		addFieldValue(funcionarioVO, "NROCNH",
				curriculoVO.getProperty("CNH"), usedFields);
		addFieldValue(funcionarioVO, "NUMCPS",
				curriculoVO.getProperty("NUMCPS"), usedFields);
		addFieldValue(funcionarioVO, "NUMEND",
				curriculoVO.getProperty("NUMEND"), usedFields);
		addFieldValue(funcionarioVO, "ORGAORG",
				curriculoVO.getProperty("ORGAORG"), usedFields);
		addFieldValue(funcionarioVO, "PIS",
				curriculoVO.getProperty("PIS"), usedFields);
		addFieldValue(funcionarioVO, "SERIECPS",
				curriculoVO.getProperty("SERIECPS"), usedFields);
		addFieldValue(funcionarioVO, "SEXO",
				curriculoVO.getProperty("SEXO"), usedFields);
		addFieldValue(funcionarioVO, "SITPAIS",
				curriculoVO.getProperty("SITPAIS"), usedFields);
		addFieldValue(funcionarioVO, "UFCPS",
				curriculoVO.getProperty("UFCPS"), usedFields);
		addFieldValue(funcionarioVO, "VENCIMENTOCNH",
				curriculoVO.getProperty("DTVALCNH"), usedFields);

		// The preferred phone wins. A blank TELPREF counts as missing and falls back to TELRES.
		// For example, TELPREF "" with TELRES "3333-0000" stores "3333-0000".
		String telefone = StringUtils.getEmptyAsNull(curriculoVO
				.asString("TELPREF"));
		if (telefone == null)
			telefone = curriculoVO.asString("TELRES");
		addFieldValue(funcionarioVO, "TELEFONE", telefone, usedFields);

		return usedFields;
	}

	/**
	 * Returns the first column of the first row that the query yields for the argument wrapped in
	 * wildcards, or null. A null argument skips the database entirely. The query must have exactly
	 * one ? placeholder.
	 */
	private BigDecimal findCodeByQuery(JdbcWrapper jdbc, String query,
			String strArg) throws Exception {
		BigDecimal code = null;
		if (strArg != null) {
			NativeSql sql = null;
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql(query);
				// Wrapping in % turns the search into "contains": "Centro" also matches "Centro
				// Histórico". When several rows match, the first one returned wins, and the
				// queries specify no order.
				sql.addParameter("%" + strArg + "%");

				ResultSet rs = sql.executeQuery();
				// When there is no row, code stays null rather than failing, so unknown names
				// simply leave the employee field empty.
				if (rs.next())
					code = rs.getBigDecimal(1);
			} finally {
				NativeSql.releaseResources(sql);
			}
		}
		return code;
	}

	/**
	 * Appends a dataSet result holding the single unsaved employee to the response, restricted to
	 * the listed fields. That lets the client load only the prefilled values into its form.
	 */
	private void montaRetorno(EntityFacade entityFacade, Element response,
			DynamicVO funcionarioVO, Collection<String> usedFields)
			throws Exception {
		EntityDAO dao = DataDictionaryUtils.getDao("Funcionario",
				entityFacade);
		// The DAO completes the detached value object from the Funcionario data dictionary before
		// it is serialized. This object was never persisted, so no entity backs it.
		dao.populateDeattachedValueObject(funcionarioVO, null, true, false,
				false, false);

		Collection<DynamicVO> registros = new ArrayList<DynamicVO>();
		registros.add(funcionarioVO);

		// The dataSet element describes the result shape: the root entity Funcionario, with
		// presentation fields included.
		Element dsElem = new Element("dataSet");
		XMLUtils.addAttributeElement(dsElem, "rootEntity", "Funcionario");
		XMLUtils.addAttributeElement(dsElem, "includePresentationFields", "S");

		Element entityElem = new Element("entity");
		XMLUtils.addAttributeElement(entityElem, "path", "");
		dsElem.addContent(entityElem);

		// The fieldset list is the comma-joined usedFields in insertion order, for example
		// "ANOCHEGPAIS,CATEGORIACNH,CELULAR,...".
		Element fieldSetElem = new Element("fieldset");
		XMLUtils.addAttributeElement(fieldSetElem, "list",
				StringUtils.joinArray(usedFields.toArray(), ","));
		entityElem.addContent(fieldSetElem);

		// CRUDUtils turns the records plus this description into the element that is appended to
		// the response body.
		response.addContent(CRUDUtils.buildDataSetResult(registros, dsElem));
	}

	/**
	 * Prefills a new employee from the newest candidate record with the given CPF, without saving
	 * anything. The flow is finder, then fillFromCurriculo, then montaRetorno. When no candidate
	 * exists, the call ends with status 2 and an explanatory message instead of data.
	 */
	public void importaDadosPreExistentes(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The wrapper session must be open before fillFromCurriculo runs its native lookups
			// through this same jdbc.
			JdbcWrapperFolha.openSession(jdbc);

			Element element = XMLUtils
					.getRequiredChild(ctx.getRequestBody(), "param");
			String cpf = XMLUtils.getRequiredAttributeAsString(element, "cpf");
			// Strips punctuation so a formatted CPF matches the stored digits, for example
			// "123.456.789-09" becomes "12345678909".
			cpf = cpf.replaceAll("[.-]", "");

			FinderWrapper finder = new FinderWrapper("Curriculo",
					"this.CPF = ?", new Object[] { cpf });
			// Descending inclusion date makes the first element the most recent candidate record
			// when the CPF appears more than once.
			finder.setOrderBy("DTINCLUSAO DESC");
			Collection<DynamicVO> curriculo = dwfEntityFacade
					.findByDynamicFinderAsVO(finder);

			DynamicVO funcionarioVO = (DynamicVO) dwfEntityFacade
					.getDefaultValueObjectInstance("Funcionario");

			// An empty list marks "nothing found". Because fillFromCurriculo always returns a
			// non-empty list, the branch below in effect tests whether a candidate record exists.
			Collection<String> usedFields = Collections.emptyList();
			if ((curriculo != null) && (!curriculo.isEmpty())) {
				DynamicVO curriculoVO = curriculo.iterator().next();
				usedFields = fillFromCurriculo(funcionarioVO, curriculoVO, jdbc);
			}

			if (!usedFields.isEmpty()) {
				montaRetorno(dwfEntityFacade, ctx.getBodyElement(),
						funcionarioVO, usedFields);
			} else {
				// Status 2 with a message tells the client nothing was prefilled, without raising
				// an error.
				ctx.setStatus(2);
				ctx.setStatusMessage("Buscando por currículo. Não foram encontrados dados pré-cadastrados para este cpf.");
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sets lotacaoRepetida to true when the employee's latest placement (the row with the maximum
	 * DTPOSSE) already starts today. This warns against adding a second placement for the same
	 * day.
	 */
	public void verificaExistenciaLotacaoRepetida(ServiceContext ctx)
			throws MGEModelException {
		@SuppressWarnings("unused")
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element element = XMLUtils
					.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(
					element, "codEmp");
			BigDecimal codFunc = XMLUtils.getRequiredAttributeAsBigDecimal(
					element, "codFunc");
			// Today is truncated to midnight so it can equal a date-only DTPOSSE. For example, a
			// stored date of today at 00:00 matches, while yesterday does not.
			Timestamp dtPosse = new Timestamp(TimeUtils.clearTime(System
					.currentTimeMillis()));
			// A codFunc of zero means the employee has not been saved yet, so there can be no
			// placements and no query is made.
			if (codFunc.intValue() != 0) {
				// The subquery picks the latest DTPOSSE for the same company and employee, so the
				// finder returns only the rows on that date. The first of them is enough for the
				// comparison.
				@SuppressWarnings("rawtypes")
				Collection lotacoes = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper(
								"Lotacao",
								"this.CODEMP = ? AND this.CODFUNC = ? AND this.DTPOSSE = (SELECT MAX(DTPOSSE) FROM TFPLOT WHERE CODEMP = ? AND CODFUNC = ?)",
								new Object[] { codEmp, codFunc, codEmp, codFunc }));
				if (!(lotacoes.isEmpty())) {
					DynamicVO lotacoesVO = (DynamicVO) lotacoes.iterator()
							.next();
					if (lotacoesVO.asTimestamp("DTPOSSE").equals(dtPosse)) {
						XMLUtils.setAttibuteValue(ctx.getBodyElement(),
								"lotacaoRepetida", true);
					}
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sets dataAdmLotacao to true when the stored admission date is today or later, compared
	 * against today at midnight. For example, an admission date of tomorrow sets the flag, and
	 * last week does not.
	 */
	public void verificaDataAdmissao(ServiceContext ctx)
			throws MGEModelException {
		@SuppressWarnings("unused")
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element element = XMLUtils
					.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(
					element, "codEmp");
			BigDecimal codFunc = XMLUtils.getRequiredAttributeAsBigDecimal(
					element, "codFunc");
			// Unsaved employees (codFunc 0) skip the check entirely.
			if (codFunc.intValue() != 0) {
				// A FinderException from the primary-key lookup is swallowed, so an employee that
				// does not exist just leaves the flag unset instead of failing the call.
				try {
					Timestamp dtPosse = new Timestamp(TimeUtils.clearTime(System
							.currentTimeMillis()));
					DynamicVO funcionarioVO = (DynamicVO) dwfEntityFacade
							.findEntityByPrimaryKeyAsVO("Funcionario",
									new Object[] { codEmp, codFunc });
					if ((dtPosse.before(funcionarioVO.asTimestamp("DTADM")))
							|| (dtPosse.equals(funcionarioVO.asTimestamp("DTADM")))) {
						XMLUtils.setAttibuteValue(ctx.getBodyElement(),
								"dataAdmLotacao", true);
					}
				} catch (FinderException e) {
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates or updates the single occurrence for company, employee and history code that starts
	 * on the first day of the current month. Calling it twice in the same month only replaces the
	 * description.
	 */
	public void salvaRegistroOcorrencia(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element element = XMLUtils
					.getRequiredChild(ctx.getRequestBody(), "param");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			String descrOcor = XMLUtils.getRequiredAttributeAsString(element,
					"descrOcor");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(
					element, "codEmp");
			BigDecimal codFunc = XMLUtils.getRequiredAttributeAsBigDecimal(
					element, "codFunc");
			BigDecimal codHistOcor = XMLUtils.getRequiredAttributeAsBigDecimal(
					element, "codHistOcor");

			// The key date is the month start, whatever day the call happens. For example, calls
			// on the 5th and on the 28th both target the 1st.
			Timestamp dtReferencia = new Timestamp(
					TimeUtils.getMonthStart(System.currentTimeMillis()));

			Collection<PersistentLocalEntity> registroOcorrencia = dwfEntityFacade
					.findByDynamicFinder(new FinderWrapper(
							"RegistroOcorrencia",
							"this.CODEMP = ? AND this.CODFUNC = ? AND this.CODHISTOCOR = ? AND this.DTINICOCOR = ?",
							new Object[] { codEmp, codFunc,
									codHistOcor, dtReferencia }));

			// If the row exists, only DESCROCOR changes and the other columns keep their values.
			// Writing the value object back through the entity is what persists the change.
			if (!(registroOcorrencia.isEmpty())) {
				PersistentLocalEntity persistentLocal = registroOcorrencia
						.iterator().next();
				DynamicVO regOcoDynamicVO = (DynamicVO) persistentLocal
						.getValueObject();
				regOcoDynamicVO.setProperty("DESCROCOR", descrOcor);

				persistentLocal.setValueObject((EntityVO) regOcoDynamicVO);
			} else {
				// A new row starts from the entity defaults and gets the same month start as both
				// its start and its end date, making it a one-day occurrence.
				DynamicVO registroOcorrenciaVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("RegistroOcorrencia");
				registroOcorrenciaVO.setProperty("CODEMP", codEmp);
				registroOcorrenciaVO.setProperty("CODFUNC", codFunc);
				registroOcorrenciaVO.setProperty("CODHISTOCOR", codHistOcor);
				registroOcorrenciaVO.setProperty("DTINICOCOR", dtReferencia);
				registroOcorrenciaVO.setProperty("DTFINALOCOR", dtReferencia);
				registroOcorrenciaVO.setProperty("DESCROCOR", descrOcor);

				dwfEntityFacade.createEntity("RegistroOcorrencia",
						(EntityVO) registroOcorrenciaVO);
			}
		} catch (Exception e) {
			// Any failure is rethrown with the transaction rolled back, so a half-done create or
			// update is not kept.
			throwExceptionRollingBack(e);
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Decides whether the admission date may still change. Three checks run in order, and the
	 * first one that finds rows writes a validation message, sets descarta to true and returns.
	 * Only when all three find nothing is descarta set to false. Exceptions are printed and
	 * rethrown unchanged, not wrapped.
	 */
	public void analisaMudancaAdmissao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		NativeSql sqlOcorrencia = null;
		ResultSet resOcorrencia = null;
		NativeSql sqlEsocial = null;
		ResultSet resEsocial = null;
		try {
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codEmp");
			BigDecimal codFunc = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codFunc");

			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sqlOcorrencia = new NativeSql(jdbc);
			sqlEsocial = new NativeSql(jdbc);

			// Any row in TFPBAS for the employee blocks the change, whatever its contents.
			sql.appendSql("SELECT COUNT(1) FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			// Checking res.next() first keeps an empty result from being read as a count.
			if (res.next() && res.getInt(1) > 0) {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "validation",
						"Não é possível alterar data de admissão de um funcionário com folhas já calculadas!!!");
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "descarta", true);
				return;
			}

			// Occurrences whose description contains "Lotação inicial" are excluded, so the record
			// for the initial placement alone does not block the change.
			sqlOcorrencia.appendSql("SELECT COUNT(1) FROM TFPOCO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DESCROCOR NOT LIKE '%Lotação inicial%'");
			sqlOcorrencia.setNamedParameter("CODEMP", codEmp);
			sqlOcorrencia.setNamedParameter("CODFUNC", codFunc);

			resOcorrencia = sqlOcorrencia.executeQuery();

			if (resOcorrencia.next() && resOcorrencia.getInt(1) > 0) {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "validation",
						"Não é possível alterar data de admissão de um funcionário com ocorrências já cadastradas!!!");
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "descarta", true);
				return;
			}

			// The key joins company and employee with a colon, for example company 1 and employee
			// 25 give "1:25". Only rows with TPAMB 'P' and STATUS 'F' count.
			sqlEsocial.appendSql("SELECT COUNT(1) FROM TFPS2200 WHERE CHAVE = :CHAVE AND TPAMB = 'P' AND STATUS = 'F'");
			String chave = codEmp + ":" + codFunc;
			sqlEsocial.setNamedParameter("CHAVE", chave);

			resEsocial = sqlEsocial.executeQuery();
			if (resEsocial.next() && resEsocial.getInt(1) > 0) {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "validation",
						"Não é possível alterar data de admissão de um funcionário com envios já realizados ao eSocial(S-2200)!!!");
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "descarta", true);
				return;
			}

			// descarta is set explicitly to false so the client always receives a definite answer
			// when no check blocks.
			XMLUtils.setAttibuteValue(ctx.getBodyElement(), "descarta", false);

		} catch (Exception e) {
			// The exception is printed and then rethrown unchanged, so the caller receives the
			// original type rather than an MGEModelException.
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			// Each close sits in its own try, so a result set that was never opened (still null
			// after an early return) cannot stop the remaining cleanup.
			try {
				res.close();
				res = null;
			} catch (Exception e) {
				res = null;
			}
			try {
				resOcorrencia.close();
				resOcorrencia = null;
			} catch (Exception e) {
				resOcorrencia = null;
			}
			try {
				resEsocial.close();
				resEsocial = null;
			} catch (Exception e) {
				resEsocial = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (sqlOcorrencia != null) {
				NativeSql.releaseResources(sqlOcorrencia);
				sqlOcorrencia = null;
			}
			if (sqlEsocial != null) {
				NativeSql.releaseResources(sqlEsocial);
				sqlEsocial = null;
			}
		}
	}

	/**
	 * Cancels the employee's open requests through RequestHelper on the same jdbc connection, and
	 * rolls back on failure.
	 */
	public void cancelaRequisicoes(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codEmp");
			BigDecimal codFunc = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codFunc");
			RequestHelper helper = new RequestHelper(jdbc);
			// The helper takes codFunc first and codEmp second, the reverse of the order used
			// elsewhere in this class.
			helper.cancelaRequisicoesAbertas(codFunc, codEmp);
			
		} catch (Exception e) {
			throwExceptionRollingBack(e);
			return;

		} finally {
			JapeSession.close(hnd);

		}
	}

	/**
	 * Passes company, employee, service taker and start date to FuncionarioUtil, which inserts or
	 * updates the record. Any failure rolls the transaction back.
	 */
	public void salvaTomador(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacadeFactory.getDWFFacade();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codEmp");
			BigDecimal codFunc = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codFunc");
			BigDecimal codTomador = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codTomador");
			Timestamp dataIni = XMLUtils.getRequiredAttributeAsTimestamp(element, "dataIni");
			FuncionarioUtil.insereAtualizaTomador(codEmp, codFunc, codTomador, dataIni);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Replaces the whole set of pension-incidence events for one employee and sequence with the
	 * events listed as children of the request. An empty child list clears the set.
	 */
	public void salvaIncidenciaPensao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// This method reads a child named "params", unlike the "param" used by the other XML
			// methods.
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codEmp");
			BigDecimal codFunc = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codFunc");
			BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(element, "sequencia");
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Collection<Element> eventos = element.getChildren();
			// Existing rows are deleted first, so rows left out of the request do not survive. The
			// delete and the inserts share one transaction, and a failure rolls both back.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("IncidenciaPensao",
					"this.CODEMP = ? AND this.CODFUNC = ? AND this.SEQUENCIA = ?",
					new Object[] { codEmp, codFunc, sequencia }));
			// Every child element must carry codEvento, and each one becomes its own row with the
			// shared key columns.
			for (Object itens : eventos) {
				Element item = (Element) itens;
				BigDecimal codEvento = XMLUtils.getRequiredAttributeAsBigDecimal(item, "codEvento");
				DynamicVO incidenciaPensaoVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("IncidenciaPensao");
				incidenciaPensaoVO.setProperty("CODEMP", codEmp);
				incidenciaPensaoVO.setProperty("CODFUNC", codFunc);
				incidenciaPensaoVO.setProperty("SEQUENCIA", sequencia);
				incidenciaPensaoVO.setProperty("CODEVENTO", codEvento);
				dwfEntityFacade.createEntity("IncidenciaPensao", (EntityVO) incidenciaPensaoVO);
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void getDadosCurriculoCpf(ServiceContext ctx) throws MGEModelException {
		@SuppressWarnings("unused")
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			XMLUtils.getAttributeAsString(paramElement, "cpf");
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * For each param under funcionarios, this finds the employee, reuses the first partner whose
	 * CGC_CPF equals the given cpf or else creates a partner from the employee's data, and then
	 * stores that partner code on the employee. A missing employee throws and rolls back the whole
	 * batch.
	 */
	public void geraParceirosParaFuncionario(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			// Only children named param are processed, so other children of funcionarios are
			// ignored.
			Element itensElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "funcionarios");
			List<?> itens = itensElement.getChildren("param");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			BigDecimal codParceiro;
			PersistentLocalEntity persistentLocalFuncionario;

			for (Object ite : itens) {
				// The code is reset for each employee so that one employee's partner is never
				// carried over to the next.
				codParceiro = null;

				Element item = (Element) ite;
				String cpf = XMLUtils.getAttributeAsString(item, "cpf");
				BigDecimal codFunc = XMLUtils.getAttributeAsBigDecimal(item, "codFunc");
				BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(item, "codEmp");

				// Loading by primary key fails when the employee does not exist, which ends the
				// loop through the catch below.
				persistentLocalFuncionario = dwfEntityFacade.findEntityByPrimaryKey("Funcionario",
						new Object[] { codEmp, codFunc });
				DynamicVO funcionarioVO = (DynamicVO) persistentLocalFuncionario.getValueObject();

				// A blank or missing cpf skips the partner search and goes straight to creating a
				// new partner.
				if (StringUtils.getEmptyAsNull(cpf) != null) {
					@SuppressWarnings({ "rawtypes" })
					Collection parceiros = dwfEntityFacade.findByDynamicFinderAsVO(
							new FinderWrapper("Parceiro", "this.CGC_CPF = ?", new Object[] { cpf }));

					if (!(parceiros.isEmpty())) {
						DynamicVO parcVO = ((DynamicVO) parceiros.iterator().next());
						codParceiro = parcVO.asBigDecimal("CODPARC");
					}
				}

				// incluiParceiros creates the partner from the employee's current values and
				// returns the code it was given.
				if (codParceiro == null) {
					codParceiro = incluiParceiros(funcionarioVO);
				}
				// The code is written both by a direct UPDATE and through the entity's value
				// object below, so both the table and the loaded entity carry it.
				alteraParceiroFuncionario(jdbc, codEmp, codFunc, codParceiro);

				// The parceiro attribute is overwritten on each pass, so after a batch it holds
				// the code of the last employee processed.
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "parceiro", codParceiro);
				funcionarioVO.setProperty("CODPARC", codParceiro);
				persistentLocalFuncionario.setValueObject((EntityVO) funcionarioVO);

			}

		} catch (Exception e) {
			throwExceptionRollingBack(e);

		} finally {
			JapeSession.close(hnd);

		}
	}

	/**
	 * Sets CODPARC on one TFPFUN row by company and employee with a native UPDATE. The statement
	 * is released whether or not the update succeeds.
	 */
	private void alteraParceiroFuncionario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal codParc)
			throws Exception {

		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFUN SET CODPARC = :CODPARC WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODPARC", codParc);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
		}

	}

	/**
	 * Builds and persists a partner from an employee's value object and returns its new CODPARC.
	 * The partner is always an individual (TIPPESSOA "F"), marked as supplier and not as customer,
	 * with the creation time stamped.
	 */
	private BigDecimal incluiParceiros(DynamicVO funcionarioVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Parceiro");
		parceiroVO.setProperty("NOMEPARC", funcionarioVO.asString("NOMEFUNC"));
		parceiroVO.setProperty("TIPPESSOA", "F");
		parceiroVO.setProperty("CODEND", funcionarioVO.asBigDecimal("CODEND"));
		parceiroVO.setProperty("CODCID", funcionarioVO.asBigDecimal("CODCID"));
		parceiroVO.setProperty("TELEFONE", funcionarioVO.asString("TELEFONE"));
		// The employee's mobile number goes into the partner's FAX field.
		parceiroVO.setProperty("FAX", funcionarioVO.asString("CELULAR"));
		parceiroVO.setProperty("DTNASC", funcionarioVO.asTimestamp("DTNASC"));
		parceiroVO.setProperty("EMAIL", funcionarioVO.asString("EMAIL"));
		parceiroVO.setProperty("COMPLEMENTO", funcionarioVO.asString("COMPLEMENTO"));

		// CPF fills CGC_CPF, the same column that geraParceirosParaFuncionario searches, so a
		// later run finds this partner instead of creating another.
		parceiroVO.setProperty("CGC_CPF", funcionarioVO.asString("CPF"));
		parceiroVO.setProperty("IDENTINSCESTAD", funcionarioVO.asString("IDENTIDADE"));
		parceiroVO.setProperty("CODBCO", funcionarioVO.asBigDecimal("CODBCO"));

		parceiroVO.setProperty("CODBAI", funcionarioVO.asBigDecimal("CODBAI"));
		parceiroVO.setProperty("CODCTABCO", funcionarioVO.asString("CODCTABCO"));
		parceiroVO.setProperty("NUMEND", funcionarioVO.asString("NUMEND"));
		parceiroVO.setProperty("CODAGE", funcionarioVO.asString("CODAGE"));
		parceiroVO.setProperty("CEP", funcionarioVO.asString("CEP"));

		// Fixed classification flags are set after the copied fields, and they do not depend on
		// the employee.
		parceiroVO.setProperty("CLASSIFICMS", "C");
		parceiroVO.setProperty("FORNECEDOR", "S");
		parceiroVO.setProperty("CLIENTE", "N");
		parceiroVO.setProperty("DTCAD", new Timestamp(System.currentTimeMillis()));

		// The code is read back from the created entity's value object because it is assigned
		// during creation.
		return ((DynamicVO) dwfEntityFacade.createEntity("Parceiro", (EntityVO) parceiroVO).getValueObject())
				.asBigDecimal("CODPARC");
	}

	/**
	 * Keeps the container's session context in the inherited field. getConfAbaAfastamento uses it
	 * to mark the transaction for rollback.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	/*
	** VERIFICA SE A MATRICULA AINDA NAO FOI GERADA E ATUALIZA UMA NOVA COM OS DADOS DA EMPRESA
	*/
	public void validarMatricula(ServiceContext ctx) throws MGEModelException {
		// Answers with a registration number for the employee and checks candidates in priority
		// order. First comes the request's mat when it is above zero, then the stored MATRICULA
		// when it is above zero, and then the company's GERAMATRICULA setting. With that setting,
		// "S" uses codFunc, "A" uses the next number in the company group, and null, "N" or any
		// other value leaves matricula unset.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject json = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codEmp");
			BigDecimal codFunc = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codFunc");
			BigDecimal mat = XMLUtils.getRequiredAttributeAsBigDecimal(element, "mat");
			json = FolhaUtils.getDadosFunc(codEmp, codFunc);
			BigDecimal matricula = null;
			if (json != null) {
				matricula = JsonUtils.getBigDecimal(json, "MATRICULA");
			}
			// Both earlier sources count only when strictly positive, so a zero mat or a zero
			// stored number falls through to generation.
			if (mat != null && mat.compareTo(BigDecimal.ZERO) > 0) {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "matricula", mat);
			} else if (matricula != null && matricula.compareTo(BigDecimal.ZERO) > 0) {
				XMLUtils.setAttibuteValue(ctx.getBodyElement(), "matricula", matricula);
			} else {
				sql = new NativeSql(jdbc);
				// The setting is read per company through FolhaUtils and cast to String, so the
				// returned value must be a string or null.
				String valEmp = (String) FolhaUtils.getSingleInfoEmpFun(jdbc, codEmp, "GERAMATRICULA" );
				if (valEmp != null && !"N".equals(valEmp)) {
					if ("S".equals(valEmp)) {
						XMLUtils.setAttibuteValue(ctx.getBodyElement(), "matricula", codFunc);
						System.out.println("Atualizada matricula do funcionario: " + codEmp + "||" + codFunc);
					} else if ("A".equals(valEmp)) {
						// The next number is the highest MATRICULA among the companies whose
						// CODEMPMATRIZ is codEmp, plus codEmp itself when it has no parent
						// company, plus one. For example, a maximum of 140 gives 141, and no rows
						// give 0 + 1 = 1.
						sql.appendSql(
								"SELECT CASE WHEN MAX(MATRICULA) IS NULL THEN 0 ELSE MAX(MATRICULA) END + 1 FROM TFPFUN WHERE CODEMP IN (SELECT CODEMP FROM TSIEMP WHERE CODEMPMATRIZ = :CODEMP OR (CODEMP = :CODEMP AND CODEMPMATRIZ IS NULL))");
						sql.setNamedParameter("CODEMP", codEmp);
						sql.setNamedParameter("CODFUNC", codFunc);
						rs = sql.executeQuery();
						if (rs.next()) {
							XMLUtils.setAttibuteValue(ctx.getBodyElement(), "matricula", rs.getBigDecimal(1));
						}
						System.out.println("Atualizada matricula do funcionario: " + codEmp + "||" + codFunc);

					}
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * Creates one partner from the JSON object "func" through FuncionarioHelper and answers with
	 * its code. Errors are not thrown; they become an error return object. The response is always
	 * set in finally.
	 */
	public void criaParceiroDefault(ServiceContext ctx) throws Exception {

		JsonObject result = new JsonObject();
		JsonObject response = null;

		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject func = requestBody.get("func").getAsJsonObject();

		FuncionarioHelper funHelper = new FuncionarioHelper();

		try {
			BigDecimal newCodParc = funHelper.incluirParceiro(func);

			// A success object is built only when a code comes back. Otherwise the response stays
			// null.
			if (newCodParc != null) {
				result.addProperty("codParc", newCodParc);
				response = FolhaReturnObject.createSuccessReturnObject("resultado", result);

			}

		} catch (Exception e) {
			// The exception is wrapped into the return object so the client receives a message
			// rather than a failed call.
			response = FolhaReturnObject.createExceptionReturnObject("Não foi possível criar parceiro com base no funcionário selecionado", e);
		} finally {
			ctx.setJsonResponse(response);
		}
	}
	
	/**
	 * Creates a partner for each object in the "funcs" array and stores each new code as CODPARC
	 * on that employee. The first failure stops the loop and is reported as an error return
	 * object, while partners created before it remain processed.
	 */
	public void criaParceirosDefault(ServiceContext ctx) throws Exception {

		JsonObject result = new JsonObject();
		JsonObject response = null;

		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonArray jArrayFunc = requestBody.get("funcs").getAsJsonArray();

		JsonObject func = null;

		FuncionarioHelper funHelper = new FuncionarioHelper();
		

		try {
			for (int i = 0; i < jArrayFunc.size(); i++) {
				func = jArrayFunc.get(i).getAsJsonObject();
				// CODEMP and CODFUNC are optional in each object and become null when absent.
				BigDecimal codEmp = (func.get("CODEMP") == null) ? null : func.get("CODEMP").getAsBigDecimal();
				BigDecimal codFunc = (func.get("CODFUNC") == null) ? null : func.get("CODFUNC").getAsBigDecimal();

				// The employee row is updated only when the helper returns a code.
				BigDecimal newCodParc = funHelper.incluirParceiro(func);
				if (newCodParc != null) {
					FolhaUtils.atualizaSingleInfoFunc(codEmp, codFunc, newCodParc, "CODPARC");
				}
			}

		} catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject("Não foi possível criar parceiro com base no funcionário selecionado", e);
		} finally {
			ctx.setJsonResponse(response);
		}
	}
	
	/**
	 * Reads the FPEDITABAAFAST parameter and answers with booEditaAbaAfast, which is true only
	 * when LOGICO is "S". When the parameter row is missing, the success object carries a null
	 * payload. Errors become an error return object and mark the transaction for rollback when a
	 * session context was set.
	 */
	public void getConfAbaAfastamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);

			// The key is fixed in the SQL, so no parameter is bound.
			sql.appendSql("SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'FPEDITABAAFAST'");

			res = sql.executeQuery();
			if (res.next()) {
				resultJson = new JsonObject();
				// Any LOGICO value other than "S", such as "N", gives false.
				resultJson.addProperty("booEditaAbaAfast", res.getString("LOGICO").equals("S"));
			}

			result = FolhaReturnObject.createSuccessReturnObject("confAbaAfastamento", resultJson);
		} catch (Exception e) {

			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar parmetro FPEDITABAAFAST", e);
			// Without a session context there is nothing to mark, so the rollback is skipped and
			// only the error object is returned.
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}

	}
	
	/**
	 * Recomputes the employee's workload code and stores it on TFPFUN. The reference instant is
	 * the latest DHALTER in TFPFHO for the employee, or now when there is none. CargaHorariaUtils
	 * resolves the code for that instant, with zero used when it finds nothing.
	 */
	public void atualizaCargaHoraria(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd =null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			hnd = JapeSession.open(); 
			jdbc = DBUtils.openConnection();
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			Timestamp maxDHalter = TimeUtils.getNow();
			
			sql = new NativeSql(jdbc);
			// Statement reuse lets one NativeSql run both the SELECT and the UPDATE below.
			sql.setReuseStatements(true);
			sql.appendSql(
					"SELECT MAX(DHALTER) AS MAX_DHALTER FROM TFPFHO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			// MAX always returns one row, even with no history, so the null case is turned into
			// now here rather than by the if.
			if (rs.next()) {
				maxDHalter = TimeUtils.getValueOrNow(rs.getTimestamp("MAX_DHALTER"));
			}
			// A null code from CargaHorariaUtils is stored as zero, so the column is always
			// written.
			BigDecimal codCargaHor = BigDecimalUtil
					.getValueOrZero(CargaHorariaUtils.getCodCargaHor(jdbc, codEmp, codFunc, maxDHalter));
			// resetSqlBuf clears the SQL text so the same NativeSql can run the UPDATE, and only
			// CODCARGAHOR is bound again after it.
			sql.resetSqlBuf();
			sql.appendSql(
					"UPDATE TFPFUN SET CODCARGAHOR = :CODCARGAHOR WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODCARGAHOR", codCargaHor);
			sql.executeUpdate();

		} catch (Exception e) {
			throw e;
		} finally {
			// A single call releases the result set, statement, connection and session in finally,
			// whether or not the update succeeded.
			DBUtils.closeConnections(rs, sql, jdbc, hnd);
		}
	}
}
