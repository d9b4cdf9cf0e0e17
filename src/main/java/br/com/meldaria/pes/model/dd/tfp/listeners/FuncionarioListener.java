/*
 * Keeps an employee's related records in step with each save of the employee entity. Before insert
 * and update it checks the cargo-change history parameter, CPF, PIS, e-mail and company licence,
 * and vetoes the save by throwing. After insert it links or creates a partner, plans the first
 * vacation period, records the admission lotação and resolves the department's tomador. After
 * update it moves or adds lotação rows when DTADM or CODCARGO change. Each lotação created here is
 * tied through NUOCOR to a RegistroOcorrencia whose history code comes from the same parameter the
 * before-hooks check, so those checks guard every later lotação write.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.pessoal.helper.ExclusaoFuncionarioHelper;
import br.com.meldaria.modelcore.pessoal.helper.ValidacaoFuncionarioHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FuncionarioUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.ValidadorCpfCnpj;
import com.meldaria.util.ValidadorEmail;
import com.meldaria.util.ValidadorPIS;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

/**
 * Holds no fields, so every hook fetches the DWF facade and parameters again, and all state passes
 * through the event's value object and the database.
 */
public class FuncionarioListener extends PersistenceEventAdapter {

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal codDepAnterior = BigDecimal.ZERO;
		String descrOcorrencia = null;
		// The session property defaults to true, so partner linking runs unless a caller turns it
		// off.
		boolean incluiParceiro = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgepes.cad.incluir.parceiro", true);

		Collection cargo = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("Cargo", "this.CODCARGO = ?", new Object[] { vo.asBigDecimal("CODCARGO") }));

		// With no matching cargo the description stays null and the admission occurrence is stored
		// without text.
		if (!cargo.isEmpty()) {
			DynamicVO cargoVO = (DynamicVO) cargo.iterator().next();
			descrOcorrencia = "Lotação do Funcionário no momento da admissão. Cargo: " + cargoVO.asString("DESCRCARGO").toString();
		}

		if (incluiParceiro) {
			BigDecimal codParceiro = null;

			// A blank CPF counts as absent, so no lookup is made and a new partner is created.
			if (StringUtils.getEmptyAsNull(vo.asString("CPF")) != null) {
				Collection parceiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CGC_CPF = ?", new Object[] { vo.asString("CPF") }));

				// If several partners share the CPF, the first one the finder returns is linked.
				if (!parceiros.isEmpty()) {
					DynamicVO parcVO = (DynamicVO) parceiros.iterator().next();
					codParceiro = parcVO.asBigDecimal("CODPARC");
				}
			}

			if (codParceiro == null) {
				codParceiro = incluiParceiro(vo);
			}

			// containsProperty tests whether the value object has a CODPARC field, not whether it
			// holds a value. The link is written through the persisted entity found by primary key
			// rather than through the event's value object.
			if (vo.containsProperty("CODPARC")) {

				PersistentLocalEntity persistentLocalEntity = dwfEntityFacade.findEntityByPrimaryKey("Funcionario", new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC") });
				DynamicVO funcionarioVO = (DynamicVO) persistentLocalEntity.getValueObject();
				funcionarioVO.setProperty("CODPARC", codParceiro);
				persistentLocalEntity.setValueObject((EntityVO) funcionarioVO);
			}

		}

		geraProgramacaoFerias(vo);
		insereLotacao(vo, vo.asTimestamp("DTADM"), descrOcorrencia);
		// The previous department is zero here, so tomadorDpto compares the new tomador against
		// zero. With false it writes the tomador directly instead of raising a client event.
		tomadorDpto(vo, codDepAnterior, vo.asBigDecimal("CODDEP"), false);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		boolean salvarLotacao = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgepes.cad.salvar.lotacao", false);
		boolean salvarLotacaoDataAdm = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgepes.cad.salvar.lotacao.dataAdm", false);

		Collection existeLotacao = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("Lotacao", "this.CODEMP = ? AND this.CODFUNC = ?", new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC") }));

		if (existeLotacao.isEmpty()) {
			String descrOcorrencia = null;
			String descrCargoNovo = null;
			String descrCargoAnterior = null;

			long dtAdmLong = vo.asTimestamp("DTADM").getTime();
			// The admission date is cut to midnight so it compares cleanly with today's midnight
			// in the check below.
			Timestamp dtAdm = new Timestamp(TimeUtils.clearTime(dtAdmLong));
			Collection cargoNovo = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("Cargo", "this.CODCARGO = ?", new Object[] { vo.asBigDecimal("CODCARGO") }));

			if (!cargoNovo.isEmpty()) {
				DynamicVO cargoNovoVO = (DynamicVO) cargoNovo.iterator().next();
				descrCargoNovo = cargoNovoVO.asString("DESCRCARGO");
				descrOcorrencia = "Lotação inicial do Funcionário. Cargo: " + descrCargoNovo;
			}

			Timestamp dtPosse = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

			// History is split only for a cargo change made on a later day than admission.
			// Example: admission on day D and cargo 4 changed to 7 on day D+5. A row at D is
			// written with cargo 4's text and then closed, and a row at D+5 is written with the
			// text "change from 4 to 7". Both rows take the value object's current CODCARGO; only
			// the texts name the old cargo.
			if (modifingFields.isModifing("CODCARGO") && (dtPosse.after(dtAdm))) {

				BigDecimal anteriorCodCargo = (BigDecimal) modifingFields.getOldValue("CODCARGO");

				// A null previous cargo skips the lookup, leaving descrCargoAnterior null.
				Collection cargoAntigo = anteriorCodCargo != null ? dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Cargo", "this.CODCARGO = ?", new Object[] { anteriorCodCargo }))
						: new ArrayList<DynamicVO>();

				if (!cargoAntigo.isEmpty()) {
					DynamicVO cargoAntigoVO = (DynamicVO) cargoAntigo.iterator().next();
					descrCargoAnterior = cargoAntigoVO.asString("DESCRCARGO");
					descrOcorrencia = "Lotação inicial do Funcionário. Cargo: " + descrCargoAnterior;
				}

				insereLotacao(vo, dtAdm, descrOcorrencia);

				// The subquery matches rows whose DTPOSSE equals this employee's greatest DTPOSSE.
				// Only the first row returned gets DTSAIDA.
				Collection lotacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Lotacao",
						"this.CODEMP = ? AND this.CODFUNC = ? AND this.DTPOSSE = (SELECT max(DTPOSSE) FROM TFPLOT WHERE CODEMP = ? AND CODFUNC = ?)", new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"), vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC") }));

				if (!lotacoes.isEmpty()) {
					PersistentLocalEntity persistentLocal = (PersistentLocalEntity) lotacoes.iterator().next();
					DynamicVO lotacaoVO = (DynamicVO) persistentLocal.getValueObject();

					// DTSAIDA is today's midnight passed through TimeUtils.add with -1 and code 5,
					// the same shift geraLotacao uses to close rows.
					long dtPosseLong = TimeUtils.add(dtPosse.getTime(), -1, 5);
					Timestamp dtPosseTT = new Timestamp(dtPosseLong);
					lotacaoVO.setProperty("DTSAIDA", dtPosseTT);
					persistentLocal.setValueObject((EntityVO) lotacaoVO);
				}

				// Set after the closing step, so the row inserted below at today's date carries
				// the change text while the row at DTADM keeps the initial text.
				descrOcorrencia = "Alteração de Cargo: " + descrCargoAnterior + " para: " + descrCargoNovo;

			} else {
				// Without a dated cargo change, the single row is placed on the admission day
				// instead of today.
				dtPosse = dtAdm;
			}

			insereLotacao(vo, dtPosse, descrOcorrencia);

		} else {

			// An admission-date edit moves the lotação that began on the old date. It runs before
			// the cargo branch, so when both fields change in one save the move happens first.
			if (modifingFields.isModifing("DTADM")) {
				Timestamp anteriorDtAdm = (Timestamp) modifingFields.getOldValue("DTADM");
				refazDataLotacao(vo, anteriorDtAdm);
			}

			if (modifingFields.isModifing("CODCARGO")) {
				BigDecimal anteriorCodCargo = (BigDecimal) modifingFields.getOldValue("CODCARGO");

				geraLotacao(vo, anteriorCodCargo, salvarLotacao, salvarLotacaoDataAdm);

			}
		}
	}

	/**
	 * Checks run in a fixed order and the first failure throws, which vetoes the insert. The order
	 * is: history parameter, CPF, PIS, helper rules, e-mail, then company licence.
	 */
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		BigDecimal ocoMudCargo = (BigDecimal) MGECoreParameter.getParameter("com.cod.hist.ocorrencia.mudanca.cargo");

		if (ocoMudCargo.intValue() == 0) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02514",
					new PersistenceException("Novo funcionário não pode ser cadastrado. É necessário configurar o parâmetro 'Cód.Histórico padrão p/mudança de cargo (FPHISTLOTACAO)' para que a lotação seja registrada corretamente."));
		} else if (verificaParametroHistoricoPadrao(ocoMudCargo)) {
			// verificaParametroHistoricoPadrao returns true when no history row has this code, so
			// true here means the parameter is misconfigured.
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02515", new PersistenceException("O parâmetro 'Cód.Histórico padrão p/mudança de cargo (LOTACAO)' não está configurado corretamente"));
		}

		validaCpfFuncionario(vo, event.getJdbcWrapper());
		validaPisFuncionario(vo);
		ValidacaoFuncionarioHelper.valida(vo);

		// The e-mail is lower-cased, trimmed and written back, so the stored value is normalised.
		// An empty e-mail passes and is stored as an empty string.
		String email = StringUtils.getNullAsEmpty(vo.asString("EMAIL")).toLowerCase().trim();
		if (!email.equals("") && !ValidadorEmail.isValid(email)) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02516", new PersistenceException("Informe um E-Mail válido."));
		}
		vo.setProperty("EMAIL", email);

		ApplicationProfileManager.getInstance().validaLicencaEmpresa(vo.asBigDecimal("CODEMP"), event.getJdbcWrapper());
	}

	/**
	 * Applies the same parameter checks as insert, except that a null parameter is treated as
	 * zero. CPF is rechecked only when it changes; PIS and the helper rules are checked on every
	 * update.
	 */
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		BigDecimal ocoMudCargo = (BigDecimal) MGECoreParameter.getParameter("com.cod.hist.ocorrencia.mudanca.cargo");

		if (BigDecimalUtil.getValueOrZero(ocoMudCargo).intValue() == 0) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02517",
					new PersistenceException("Para alteração do Cargo do Funcionário é necessário configurar o parâmetro 'Cód.Histórico padrão p/mudança de cargo (LOTACAO)' para que a lotação seja registrada corretamente."));
		} else if (verificaParametroHistoricoPadrao(ocoMudCargo)) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02518", new PersistenceException("O parâmetro 'Cód.Histórico padrão p/mudança de cargo (LOTACAO)' não está configurado corretamente"));
		}

		if (modifingFields.isModifing("CPF")) {
			validaCpfFuncionario(vo, event.getJdbcWrapper());
		}

		validaPisFuncionario(vo);
		ValidacaoFuncionarioHelper.valida(vo);

		if (modifingFields.isModifing("EMAIL")) {
			String email = StringUtils.getNullAsEmpty(vo.asString("EMAIL")).toLowerCase().trim();
			// Unlike on insert, there is no empty-string exemption: a changed e-mail always goes
			// to ValidadorEmail.
			if (!ValidadorEmail.isValid(email)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02519", new PersistenceException("Informe um email válido."));
			}
			vo.setProperty("EMAIL", email);
		}

		if (modifingFields.isModifing("CODDEP")) {
			BigDecimal codDepAnterior = (BigDecimal) modifingFields.getOldValue("CODDEP");
			BigDecimal codDepNovo = (BigDecimal) modifingFields.getNewValue("CODDEP");

			// With true, a changed tomador is only announced to the client as an event; nothing is
			// written here.
			tomadorDpto(vo, codDepAnterior, codDepNovo, true);

		}

		// A base-salary change raises a client event with the new and old values formatted as
		// currency. The save itself goes on.
		if (modifingFields.isModifing("SALBASE")) {
			Element response = new Element("response");
			XMLUtils.setAttibuteValue(response, "novoSalBase", BigDecimalUtil.toCurrency((BigDecimal) modifingFields.getNewValue("SALBASE")));
			XMLUtils.setAttibuteValue(response, "antigoSalBase", BigDecimalUtil.toCurrency((BigDecimal) modifingFields.getOldValue("SALBASE")));
			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgepes.pessoal.registroDeOcorrencia", response);
		}

		if (modifingFields.isModifing("CODEMP")) {
			// The licence is checked again only when the employee moves to another company.
			ApplicationProfileManager.getInstance().validaLicencaEmpresa(vo.asBigDecimal("CODEMP"), event.getJdbcWrapper());
		}

	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Whatever the helper throws vetoes the delete; this hook does nothing else.
		ExclusaoFuncionarioHelper.validarExcluirRegistrosDependentes(vo);

	}

	/**
	 * Handles a cargo change for an employee who already has lotação rows, using today's midnight
	 * as the possession date. If the latest row starts today, it is rewritten only when
	 * salvarLotacao is set. Otherwise, salvarLotacaoDataAdm sends the change to refazCargoLotacao;
	 * failing that, the latest row is closed and a new row opens today.
	 */
	private void geraLotacao(DynamicVO vo, BigDecimal anteriorCodCargo, boolean salvarLotacao, boolean salvarLotacaoDataAdm) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String descrOcorrencia = null;
		String descrCargoAnterior = null;
		String descrCargoNovo = null;

		Timestamp dtPosse = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

		// The old and new cargos are loaded by primary key only to build the occurrence texts.
		DynamicVO cargoAntigoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cargo", new Object[] { anteriorCodCargo });

		descrCargoAnterior = cargoAntigoVO.asString("DESCRCARGO");

		DynamicVO cargoNovoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cargo", new Object[] { vo.asBigDecimal("CODCARGO") });

		descrCargoNovo = cargoNovoVO.asString("DESCRCARGO");

		Collection lotacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Lotacao",
				"this.CODEMP = ? AND this.CODFUNC = ? AND this.DTPOSSE = (SELECT max(DTPOSSE) FROM TFPLOT WHERE CODEMP = ? AND CODFUNC = ?)", new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"), vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC") }));

		// Without any earlier lotação nothing can be closed, so the change is refused.
		if (lotacoes.isEmpty()) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02520", new PersistenceException("Não foi localizada nenhuma lotação para o funcionário" + vo.asString("NOMEFUNC")));
		}

		PersistentLocalEntity persistentLocalLotacoes = (PersistentLocalEntity) lotacoes.iterator().next();
		DynamicVO lotacoesVO = (DynamicVO) persistentLocalLotacoes.getValueObject();
		long dtPosseLongVO = TimeUtils.clearTime(lotacoesVO.asTimestamp("DTPOSSE").getTime());
		// Serves both as the closing date for the latest row and as the upper bound of the
		// earlier-row search below. It is derived from today with TimeUtils.add(-1, code 5).
		Timestamp dtPosseVO = new Timestamp(TimeUtils.add(dtPosse.getTime(), -1, 5));

		// A latest row dated after today is accepted only when its DTPOSSE equals DTADM, so a
		// future-dated admission row passes.
		if (lotacoesVO.asTimestamp("DTPOSSE").after(dtPosse) & !lotacoesVO.asTimestamp("DTPOSSE").equals(vo.asTimestamp("DTADM"))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02521",
					new PersistenceException("Não foi possível efetivar as alterações. Já existe alteração de Cargo com data superior a data do sistema. Utilize a opção Rotinas/Gestão RH/Lotação de Funcionários para excluir ou alterar os dados desejados."));
		}

		// A second change on the same day edits today's row instead of adding another. When
		// salvarLotacao is false, such a change leaves the lotação untouched.
		if (lotacoesVO.asTimestamp("DTPOSSE").equals(dtPosse)) {
			if (salvarLotacao) {
				// When today is also the admission day, the text keeps the admission wording but
				// names the previous cargo.
				if (lotacoesVO.asTimestamp("DTPOSSE").equals(vo.asTimestamp("DTADM"))) {
					descrOcorrencia = "Lotação do Funcionário no momento da admissão. Cargo: " + descrCargoAnterior;
				} else {
					// Looks for a row at or before dtPosseVO. Only whether one exists matters; if
					// none is found, descrOcorrencia stays null and the occurrence text is
					// cleared.
					Collection lotacaoAnterior = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Lotacao",
							"this.CODEMP = ? AND this.CODFUNC = ? AND this.DTPOSSE =  (SELECT MAX(DTPOSSE)FROM TFPLOT WHERE CODEMP = ? AND CODFUNC = ? AND DTPOSSE <= ?)", new Object[] { vo.asBigDecimal("CODEMP"),
									vo.asBigDecimal("CODFUNC"), vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"), dtPosseVO }));

					if (!lotacaoAnterior.isEmpty()) {
						descrOcorrencia = "Alteração de Cargo: " + descrCargoAnterior + " para: " + descrCargoNovo;
					}
				}
				refazCargoLotacao(vo, descrOcorrencia);
			}
		} else if (salvarLotacaoDataAdm) {
			descrOcorrencia = "Lotação inicial do Funcionário. Cargo: " + descrCargoNovo;
			// refazCargoLotacao throws E02522 unless a lotação starts exactly today.
			refazCargoLotacao(vo, descrOcorrencia);

		} else {

			// Default path. Example: the latest row starts on day D and the change is made on day
			// D+30. That row gets DTSAIDA from dtPosseVO, and insereLotacao adds a row at D+30
			// with the new CODCARGO and the change text.
			lotacoesVO.setProperty("DTSAIDA", dtPosseVO);
			descrOcorrencia = "Alteração de Cargo: " + descrCargoAnterior + " para: " + descrCargoNovo;
			persistentLocalLotacoes.setValueObject((EntityVO) lotacoesVO);
			insereLotacao(vo, dtPosse, descrOcorrencia);
		}

	}

	/**
	 * Rewrites in place the lotação that starts today. It sets the current CODCARGO and moves the
	 * linked occurrence to today with the given description. If no such row exists, or its DTSAIDA
	 * is before today, it throws E02522.
	 */
	private void refazCargoLotacao(DynamicVO vo, String descrOcorrencia) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Timestamp dtAgora = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

		Collection lotacao = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("Lotacao", "this.CODEMP = ? AND this.CODFUNC = ? AND this.DTPOSSE = ?", new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"), dtAgora }));

		if (!lotacao.isEmpty()) {
			PersistentLocalEntity persistentLocal = (PersistentLocalEntity) lotacao.iterator().next();
			DynamicVO lotacaoVo = (DynamicVO) persistentLocal.getValueObject();

			if (lotacaoVo.asTimestamp("DTSAIDA") != null && lotacaoVo.asTimestamp("DTSAIDA").before(dtAgora)) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02522",
						new PersistenceException("Alteração não permitida. Existe alteração de Cargo, com data anterior a data de admissão informada. Para alterar a data de admissão corrija os dados."));
			}
			lotacaoVo.setProperty("CODCARGO", vo.asBigDecimal("CODCARGO"));
			// NUOCOR is read before the row is saved and then used to reach the linked occurrence
			// by primary key.
			BigDecimal nuOcor = lotacaoVo.asBigDecimal("NUOCOR");
			persistentLocal.setValueObject((EntityVO) lotacaoVo);

			PersistentLocalEntity persistentLocalOcorrencia = dwfEntityFacade.findEntityByPrimaryKey("RegistroOcorrencia", new Object[] { nuOcor });
			DynamicVO ocorrenciaVO = (DynamicVO) persistentLocalOcorrencia.getValueObject();
			ocorrenciaVO.setProperty("DTINICOCOR", dtAgora);
			ocorrenciaVO.setProperty("DTFINALOCOR", dtAgora);
			ocorrenciaVO.setProperty("DESCROCOR", descrOcorrencia);

			persistentLocalOcorrencia.setValueObject((EntityVO) ocorrenciaVO);

		} else {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02522",
					new PersistenceException("Alteração não permitida. Existe alteração de Cargo, com data anterior a data de admissão informada. Para alterar a data de admissão corrija os dados."));
		}
	}

	/**
	 * Moves the lotação that began on the old admission date to the new DTADM and shifts its
	 * occurrence dates to match, keeping the existing description. It throws E02523 when no row
	 * starts on the old date, or when that row's DTSAIDA is before the new DTADM, which would
	 * leave it ending before it starts.
	 */
	private void refazDataLotacao(DynamicVO vo, Timestamp anteriorDtAdm) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection lotacao = dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("Lotacao", "this.CODEMP = ? AND this.CODFUNC = ? AND this.DTPOSSE = ?", new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"), anteriorDtAdm }));

		if (!lotacao.isEmpty()) {
			PersistentLocalEntity persistentLocal = (PersistentLocalEntity) lotacao.iterator().next();
			DynamicVO lotacaoVo = (DynamicVO) persistentLocal.getValueObject();

			if (lotacaoVo.asTimestamp("DTSAIDA") != null && lotacaoVo.asTimestamp("DTSAIDA").before(vo.asTimestamp("DTADM"))) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02523",
						new PersistenceException("Alteração não permitida. Existe alteração de Cargo, com data anterior a data de admissão informada. Para alterar a data de admissão corrija os dados."));
			}
			// The description is read through the RegistroOcorrencia relation path before the row
			// changes, then written back unchanged with the new dates.
			String descrOcorrencia = lotacaoVo.asString("RegistroOcorrencia.DESCROCOR");
			// DTADM is stored as given; its time is not cleared here, unlike in insereLotacao.
			lotacaoVo.setProperty("DTPOSSE", vo.asTimestamp("DTADM"));
			BigDecimal nuOcor = lotacaoVo.asBigDecimal("NUOCOR");
			persistentLocal.setValueObject((EntityVO) lotacaoVo);

			PersistentLocalEntity persistentLocalOcorrencia = dwfEntityFacade.findEntityByPrimaryKey("RegistroOcorrencia", new Object[] { nuOcor });
			DynamicVO ocorrenciaVO = (DynamicVO) persistentLocalOcorrencia.getValueObject();
			ocorrenciaVO.setProperty("DTINICOCOR", vo.asTimestamp("DTADM"));
			ocorrenciaVO.setProperty("DTFINALOCOR", vo.asTimestamp("DTADM"));
			ocorrenciaVO.setProperty("DESCROCOR", descrOcorrencia);
			persistentLocalOcorrencia.setValueObject((EntityVO) ocorrenciaVO);
		} else {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02523",
					new PersistenceException("Alteração não permitida. Existe alteração de Cargo, com data anterior a data de admissão informada. Para alterar a data de admissão corrija os dados."));
		}

	}

	/**
	 * Upserts an occurrence and lotação pair for one day. Repeating a call for the same employee,
	 * day and cargo reuses the occurrence, overwriting its text, and creates no second lotação. A
	 * call on the same day with another cargo reuses the occurrence but adds a second lotação that
	 * points to it.
	 */
	private void insereLotacao(DynamicVO vo, Timestamp datePosse, String descrOcorrencia) throws Exception {
		BigDecimal codHistoricoOcorrencia = (BigDecimal) MGECoreParameter.getParameter("com.cod.hist.ocorrencia.mudanca.cargo");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal numOcorrencia = null;
		// The time is cleared so the finders below match on the whole day rather than the exact
		// instant.
		Timestamp dtPosse = new Timestamp(TimeUtils.clearTime(datePosse.getTime()));

		Collection ocorrencias = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("RegistroOcorrencia", "this.CODEMP = ? AND this.CODFUNC = ? AND this.CODHISTOCOR = ? AND this.DTINICOCOR = ?", new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"), codHistoricoOcorrencia, dtPosse }));
		// Occurrences are matched by employee, history code and start day; the first match is
		// reused.
		if (!ocorrencias.isEmpty()) {
			DynamicVO ocorrenciasVO = (DynamicVO) ocorrencias.iterator().next();
			numOcorrencia = ocorrenciasVO.asBigDecimal("NUOCOR");
		}
		
		if (numOcorrencia == null) {
			
			// Nenhuma ocorrência na data de posse: cria uma nova
			DynamicVO ocorrenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RegistroOcorrencia");
			ocorrenciaVO.setProperty("CODEMP", vo.asBigDecimal("CODEMP"));
			ocorrenciaVO.setProperty("CODFUNC", vo.asBigDecimal("CODFUNC"));
			ocorrenciaVO.setProperty("CODHISTOCOR", codHistoricoOcorrencia);
			ocorrenciaVO.setProperty("DTINICOCOR", dtPosse);
			ocorrenciaVO.setProperty("DTFINALOCOR", dtPosse);
			ocorrenciaVO.setProperty("DESCROCOR", descrOcorrencia);

			numOcorrencia = ((DynamicVO) dwfEntityFacade.createEntity("RegistroOcorrencia", (EntityVO) ocorrenciaVO).getValueObject()).asBigDecimal("NUOCOR");

        } else {
			
			// Atualiza a ocorrência pré-existente na data de posse
			PersistentLocalEntity persistentLocalRegistroOcorrencia = dwfEntityFacade.findEntityByPrimaryKey("RegistroOcorrencia", new Object[] { numOcorrencia });
			DynamicVO regOcoDynamicVO = (DynamicVO) persistentLocalRegistroOcorrencia.getValueObject();
	
			regOcoDynamicVO.setProperty("CODHISTOCOR", codHistoricoOcorrencia);
			regOcoDynamicVO.setProperty("DTINICOCOR", dtPosse);
			regOcoDynamicVO.setProperty("DTFINALOCOR", dtPosse);
			regOcoDynamicVO.setProperty("DESCROCOR", descrOcorrencia);
	
			persistentLocalRegistroOcorrencia.setValueObject((EntityVO) regOcoDynamicVO);
			
		}
		
		Collection lotacao = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("Lotacao", "this.CODEMP = ? AND this.CODFUNC = ? AND this.CODCARGO = ? AND this.DTPOSSE = ?", new Object[] { vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"), vo.asBigDecimal("CODCARGO"), dtPosse }));

		// A lotação is matched on employee, cargo and day, so an existing row is left as it was
		// and keeps its earlier NUOCOR.
		if (lotacao.isEmpty()) {
			DynamicVO lotacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Lotacao");
			lotacaoVO.setProperty("CODEMP", vo.asBigDecimal("CODEMP"));
			lotacaoVO.setProperty("CODFUNC", vo.asBigDecimal("CODFUNC"));
			lotacaoVO.setProperty("CODCARGO", vo.asBigDecimal("CODCARGO"));
			lotacaoVO.setProperty("DTPOSSE", dtPosse);
			lotacaoVO.setProperty("NUOCOR", numOcorrencia);

			dwfEntityFacade.createEntity("Lotacao", (EntityVO) lotacaoVO);
		}
	}

	/**
	 * When the parameter is on, compares the tomador resolved for the old and new departments and
	 * acts only on a difference. Example: the old department resolves to 45. If the new one also
	 * resolves to 45, nothing happens; if it resolves to 0, the values differ, and either the
	 * tomador is written or the client is notified.
	 */
	private void tomadorDpto(DynamicVO vo, BigDecimal codDepAnterior, BigDecimal codDepNovo, boolean callClientEvent) throws Exception {
		// The parameter is cast to Boolean and unboxed.
		boolean consisteTomadorDep = (Boolean) MGECoreParameter.getParameter("com.consiste.tomador.departamento");
		ServiceContext serviceCtx = ServiceContext.getCurrent();
		BigDecimal tomadorAnt = BigDecimal.ZERO;

		if (consisteTomadorDep) {
			// A null or zero previous department leaves the previous tomador at zero.
			if (codDepAnterior != null && codDepAnterior.intValue() != 0) {
				tomadorAnt = pegaTomadorDepartamento(codDepAnterior);
			}

			BigDecimal tomador = pegaTomadorDepartamento(codDepNovo);

			// Compares intValue, so the fractional parts of the two codes are ignored.
			if (tomadorAnt.intValue() != tomador.intValue()) {
				if (!callClientEvent) {
					FuncionarioUtil.insereAtualizaTomador(vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"), tomador, vo.asTimestamp("DTADM"));
				} else {
					Element response = new Element("response");
					XMLUtils.setAttibuteValue(response, "intTomador", tomador);
					serviceCtx.addClientEvent("br.com.meldaria.mgepes.pessoal.atualizaTomador", response);

				}
			}
		}

	}

	/**
	 * Walks up the department tree until a department has a non-zero CODPARC. Example: department
	 * 12 has CODPARC 0 and parent 3, and department 3 has CODPARC 45, so the result is 45.
	 */
	private BigDecimal pegaTomadorDepartamento(BigDecimal codDep) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codParc = BigDecimal.ZERO;

		// A null, zero or negative code ends the walk with zero, which is also how a root
		// department without a parent stops the recursion.
		if (BigDecimalUtil.getValueOrZero(codDep).intValue() > 0) {
			Collection departamentosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Departamento", "this.CODDEP = ?", new Object[] { codDep }));

			if (!departamentosVO.isEmpty()) {
				DynamicVO codDepVO = (DynamicVO) departamentosVO.iterator().next();
				codParc = codDepVO.asBigDecimalOrZero("CODPARC");

				// Sem tomador no departamento: busca no departamento pai
				if (codParc.intValue() == 0) {
					codParc = pegaTomadorDepartamento(codDepVO.asBigDecimal("CODDEPPAI"));
				}

			}
		}

		return codParc;
	}

	/**
	 * Creates the first vacation-acquisition period for a new employee, unless VINCULO is missing
	 * or listed in the no-vacation parameter.
	 */
	private void geraProgramacaoFerias(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String vinculosSemFeriasParam = (String) MGECoreParameter.getParameter("com.cod.viculos.empregaticios.sem.ferias");
		boolean insereProgrFerias = false;

		if (vo.asBigDecimal("VINCULO") != null) {
			int vinculo = vo.asBigDecimal("VINCULO").intValue();
			BigDecimal diasFerias = BigDecimalUtil.getValueOrZero(vo.asBigDecimal("DIASFERIAS"));

			// Splits on a comma with at most one space on each side, so "3, 5" gives 3 and 5. An
			// entry that is not a plain integer makes Integer.parseInt throw
			// NumberFormatException.
			String[] vinculosSemFeriasList = vinculosSemFeriasParam.split("\\s?,\\s?");
			for (String vinculoSemFeriasString : vinculosSemFeriasList) {
				int vinculoSemFerias = Integer.parseInt(vinculoSemFeriasString);
				// The flag ends true only if no entry matches. With "3, 5" and VINCULO 5, entry 3
				// sets it true, then entry 5 sets it false and stops the loop.
				if (vinculoSemFerias == vinculo) {
					insereProgrFerias = false;
					break;
				} else {
					insereProgrFerias = true;
				}
			}

			if (insereProgrFerias) {
				Timestamp dtFinAquisicao = vo.asTimestamp("DTADM");
				long dtFinAquisicaoLong = dtFinAquisicao.getTime();
				// DTFINAQUI is DTADM plus 1 of code 1, then minus 1 of code 5. DTPREVISTA adds
				// that code-5 step back. The result keeps DTADM's time of day.
				dtFinAquisicaoLong = TimeUtils.add(dtFinAquisicaoLong, 1, 1);
				dtFinAquisicaoLong = TimeUtils.add(dtFinAquisicaoLong, -1, 5);
				dtFinAquisicao = new Timestamp(dtFinAquisicaoLong);
				long dtPrevistaLong = TimeUtils.add(dtFinAquisicaoLong, 1, 5);
				Timestamp dtPrevista = new Timestamp(dtPrevistaLong);

				// A null or zero DIASFERIAS defaults to 30 days.
				if (diasFerias.intValue() == 0) {
					diasFerias = new BigDecimal(30);
				}

				DynamicVO feriasVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ProgramacaoFerias");
				feriasVO.setProperty("CODEMP", vo.asBigDecimal("CODEMP"));
				feriasVO.setProperty("CODFUNC", vo.asBigDecimal("CODFUNC"));
				feriasVO.setProperty("DTINIAQUI", vo.asTimestamp("DTADM"));
				feriasVO.setProperty("DTFINAQUI", dtFinAquisicao);
				feriasVO.setProperty("DTPREVISTA", dtPrevista);
				// Sequence 1 marks the first period; the counters start at zero and the flags at
				// "N".
				feriasVO.setProperty("SEQUENCIA", new BigDecimal(1));
				feriasVO.setProperty("NUMDIASFER", diasFerias);
				feriasVO.setProperty("ABONOPEC", new BigDecimal(0));
				feriasVO.setProperty("FALTPER", new BigDecimal(0));
				feriasVO.setProperty("ATUALFERGOZ", "N");
				feriasVO.setProperty("ABONOINICIO", "N");
				feriasVO.setProperty("ADIANTA13SAL", "N");
				feriasVO.setProperty("QTDPARCELAS", new BigDecimal(0));

				dwfEntityFacade.createEntity("ProgramacaoFerias", (EntityVO) feriasVO);
			}

		}

	}

	/**
	 * Returns true when no HistoricoOcorrencia has the code, so true means the parameter is
	 * invalid. Both before-hooks throw on true.
	 */
	private boolean verificaParametroHistoricoPadrao(BigDecimal codHistOcor) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection historicos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("HistoricoOcorrencia", "this.CODHISTOCOR = ?", new Object[] { codHistOcor }));

		return historicos.isEmpty();
	}

	/**
	 * PIS is mandatory on every insert and update. It must be exactly 11 characters before the
	 * checksum runs, so "1234" fails with the size error and never reaches ValidadorPIS.
	 */
	public void validaPisFuncionario(DynamicVO vo) throws Exception {
		String pis = StringUtils.getEmptyAsNull(vo.asString("PIS"));

		if (pis == null) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02524", new PersistenceException("PIS deve ser informado."));
		}
		if (pis.length() != 11) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02525", new PersistenceException("Tamanho do PIS inválido!"));
		}

		if (!ValidadorPIS.isValid(pis)) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02526", new PersistenceException("PIS inválido."));
		}
	}

	/**
	 * Copies the employee's name, address, contact, document and bank fields into a new
	 * person-type partner and returns the key assigned on creation. CELULAR is stored in FAX, and
	 * DTCAD keeps the current time of day.
	 */
	private BigDecimal incluiParceiro(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Parceiro");
		parceiroVO.setProperty("NOMEPARC", vo.asString("NOMEFUNC"));
		parceiroVO.setProperty("TIPPESSOA", "F");
		parceiroVO.setProperty("CODEND", vo.asBigDecimal("CODEND"));
		parceiroVO.setProperty("CODCID", vo.asBigDecimal("CODCID"));
		parceiroVO.setProperty("TELEFONE", vo.asString("TELEFONE"));
		parceiroVO.setProperty("FAX", vo.asString("CELULAR"));
		parceiroVO.setProperty("DTNASC", vo.asTimestamp("DTNASC"));
		parceiroVO.setProperty("EMAIL", vo.asString("EMAIL"));
		parceiroVO.setProperty("COMPLEMENTO", vo.asString("COMPLEMENTO"));
		parceiroVO.setProperty("CGC_CPF", vo.asString("CPF"));
		parceiroVO.setProperty("IDENTINSCESTAD", vo.asString("IDENTIDADE"));
		parceiroVO.setProperty("CODBCO", vo.asBigDecimal("CODBCO"));
		parceiroVO.setProperty("CODBAI", vo.asBigDecimal("CODBAI"));
		parceiroVO.setProperty("CODCTABCO", vo.asString("CODCTABCO"));
		parceiroVO.setProperty("NUMEND", vo.asString("NUMEND"));
		parceiroVO.setProperty("CODAGE", vo.asString("CODAGE"));
		parceiroVO.setProperty("CEP", vo.asString("CEP"));
		parceiroVO.setProperty("CEP", vo.asString("CEP"));
		parceiroVO.setProperty("CLASSIFICMS", "C");
		parceiroVO.setProperty("FORNECEDOR", "S");
		parceiroVO.setProperty("CLIENTE", "N");
		parceiroVO.setProperty("DTCAD", new Timestamp(System.currentTimeMillis()));

		return ((DynamicVO) dwfEntityFacade.createEntity("Parceiro", (EntityVO) parceiroVO).getValueObject()).asBigDecimal("CODPARC");
	}

	/**
	 * A blank CPF is allowed and skips every check. Otherwise the checks run as length, then
	 * checksum, then duplicate search.
	 */
	public void validaCpfFuncionario(DynamicVO vo, JdbcWrapper jdbc) throws Exception {

		String cpf = StringUtils.getEmptyAsNull(vo.asString("CPF"));

		if (cpf != null) {

			if (cpf.length() != 11) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02527", new PersistenceException("Tamanho do CPF inválido!"));
			}

			ValidadorCpfCnpj validadorCpf = new ValidadorCpfCnpj();
			// Type 1 tells ValidadorCpfCnpj to check the number as a CPF.
			validadorCpf.setTypenumber(1);
			validadorCpf.setNumber(cpf);

			if (!validadorCpf.isValid()) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02528", new PersistenceException("CPF inválido."));
			}

			boolean paramAceitaCPFRepetido = (Boolean) MGECoreParameter.getParameter("com.aceita.cpf.funcionario.repetido");
			boolean usuarioCienteCPFRepetido = JapeSession.getPropertyAsBoolean("cad.func.usuario.ciente.cpf.repetido", false);

			ServiceContext serviceCtx = ServiceContext.getCurrent();

			NativeSql sql = new NativeSql(jdbc);
			// asBigDecimalOrZero turns a missing CODFUNC into zero, so on insert every stored
			// employee with this CPF counts. The query does not filter by CODEMP.
			sql.setNamedParameter("CODFUNC", vo.asBigDecimalOrZero("CODFUNC"));
			sql.setNamedParameter("CPF", cpf);
			ResultSet rts = sql.executeQuery("SELECT RTRIM(NOMEFUNC) FROM TFPFUN WHERE CODFUNC <> :CODFUNC AND CPF = :CPF");

			// Only the first duplicate's name is used in the messages.
			boolean existiCpfRepetido = rts.next();
			if (existiCpfRepetido) {
				// When duplicates are refused, the save fails and names the other employee.
				if (!paramAceitaCPFRepetido) {
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02529", new PersistenceException("CPF já existe para o funcionário " + rts.getString(1)));
				} else if (!usuarioCienteCPFRepetido) {
					Element response = new Element("response");
					XMLUtils.setAttibuteValue(response, "message", "CPF já existente para o funcionário: \n'" + rts.getString(1) + "'\n\nDeseja continuar ?");
					serviceCtx.addClientEvent("br.com.meldaria.mgepes.pessoal.CPFRepetido", response);
					throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E02530", new ServiceCanceledException());
				}

			}
		}

	}

}
