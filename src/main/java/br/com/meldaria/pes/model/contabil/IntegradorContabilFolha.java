/*
 * Turns payroll results into accounting entries in two separate runs, and writes a reviewed set of
 * entries to the ledger tables. For payroll, iniciar walks each employee's calculated events and
 * looks up their credit and debit accounts; it splits each value over the employee's cost-center
 * shares and merges equal entries in contasHash through atualizaContas. For provisions,
 * criarResumoProvisoes does the same with provision data, into the list contas, through
 * atualizaContasProvisoes. Both runs return a JSON summary built by ContaContabil.toJson and share
 * the counters nuLanc, totalCredito and totalDebito, which nothing resets between calls. persistir
 * takes entries in that JSON shape, inserts the lot row and then one row per non-zero entry, and
 * stamps the lot number on matching salary rows. The first constructor and the setters prepare a
 * summary run; the second constructor prepares persistir.
 */
package br.com.meldaria.pes.model.contabil;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.SolicitacaoFeriasHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.IntegracaoContabilHelper;
import br.com.meldaria.pes.model.rateio.Rateio;
import br.com.meldaria.pes.model.rateio.RateioPayroll;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IntegradorContabilFolha {

	/**
	 * Employees to process, in the order given; each is read by acumula or acumularProvisoes, and
	 * the payroll summary also echoes the list back.
	 */
	private List<FuncionarioContabilFolha> funcionarios;

	/**
	 * Lot number, written to the summary and used as NUMLOTE in every insert, update and sequence
	 * lookup.
	 */
	private BigDecimal nuLote;
	/**
	 * User recorded on lot and entry rows; set only by the second constructor, from the current
	 * authentication.
	 */
	private BigDecimal codUsu;
	private Timestamp referencia;
	/**
	 * Movement date that persistir uses for both DTMOV and VENCIMENTO of each entry.
	 */
	private Timestamp dtMov;
	private BigDecimal codEmp;
	/**
	 * Read from the helper at the start of each run and passed unchanged to getConfigContabil in
	 * the payroll run.
	 */
	private Integer paramExc;
	/**
	 * Running sums of the split amounts: payroll adds a share once per side it posts, while
	 * provisions add both values of each share.
	 */
	private BigDecimal totalCredito, totalDebito;

	/**
	 * Provision entries in insertion order; atualizaContasProvisoes merges into it by linear scan,
	 * and its last element supplies ULTIMOLANC.
	 */
	private List<ContaContabil> contas;
	/**
	 * Payroll entries keyed by an integer slot that starts at the hash of the entry's grouping
	 * string; see atualizaContas.
	 */
	private HashMap<Integer, ContaContabil> contasHash;
	/**
	 * Entry number of the last entry stored in contasHash; merges into an existing entry leave it
	 * unchanged.
	 */
	private BigDecimal ultimoNuLanc;

	private IntegracaoContabilHelper contabilHelper;

	/**
	 * Lot total that persistir writes to TOTLOTE.
	 */
	private BigDecimal vlrTotalLote;

	/**
	 * Entry-number counter, raised by one for each non-zero share, and once more for a provision
	 * share whose credit and debit are both positive; new entries take its current value.
	 */
	private BigDecimal nuLanc;
	/**
	 * Last entry number, written to ULTLANC of the lot row.
	 */
	private BigDecimal ultimoLanc;

	/**
	 * Provision totals of the rounded parcel and base shares, reported as TOTPARCELAS and
	 * TOTBASES.
	 */
	private BigDecimal totalParcelas;
	private BigDecimal totalBases;

	/**
	 * Flags choosing which parts getDescrHist joins into the history text; they stay false unless
	 * setParametrosHistContabil is called.
	 */
	private boolean booHistPadrao;
	private boolean booReferencia;
	private boolean booDescrEvento;
	private boolean booNomeFunc;
	private boolean booCodDeptoCodFunc;

	/**
	 * Grouping criterion: the payroll merge tests only for "FUNC", while the provision merge has
	 * separate branches for "" or "EMP", for "FUNC" and for any other value.
	 */
	private String contabilizarPor = "";
	/**
	 * Quoted, comma-separated provision codes built by setTiposProvisoes and passed to the event
	 * and salary-row queries.
	 */
	private String tipProvisao;

	/**
	 * Prepares a summary run: the counters start at zero and both entry collections start empty,
	 * while codUsu, dtMov and the persistence totals stay unset.
	 */
	public IntegradorContabilFolha(List<FuncionarioContabilFolha> funcionarios, BigDecimal nuLote,
			Timestamp referencia, BigDecimal codEmp) {
		this.funcionarios = funcionarios;
		this.nuLote = nuLote;
		this.referencia = referencia;
		this.codEmp = codEmp;
		this.totalDebito = BigDecimal.ZERO;
		this.totalCredito = BigDecimal.ZERO;
		this.contas = new ArrayList<>();
		this.contabilHelper = new IntegracaoContabilHelper();
		this.nuLanc = BigDecimal.ZERO;
		this.totalParcelas = BigDecimal.ZERO;
		this.totalBases = BigDecimal.ZERO;
		this.tipProvisao = "";
		this.contasHash = new HashMap<Integer, ContaContabil>();
	}

	/**
	 * Prepares persistir with lot values from a summary run and the current user; the employee
	 * list, entry collections and tipProvisao stay unset.
	 */
	public IntegradorContabilFolha(BigDecimal codEmp, BigDecimal nuLote, Timestamp dtMov, Timestamp referencia,
			BigDecimal vlrTotalLote, BigDecimal ultimoLanc) {
		this.codEmp = codEmp;
		this.nuLote = nuLote;
		this.referencia = referencia;
		this.dtMov = dtMov;
		this.contabilHelper = new IntegracaoContabilHelper();
		this.codUsu = AuthenticationInfo.getCurrent().getUserID();
		this.vlrTotalLote = vlrTotalLote;
		this.ultimoLanc = ultimoLanc;

		this.totalDebito = BigDecimal.ZERO;
		this.totalCredito = BigDecimal.ZERO;
		this.nuLanc = BigDecimal.ZERO;
	}

	/**
	 * Each flag adds one part to the text built by getDescrHist, and the parts always appear in
	 * getDescrHist's fixed order whatever flags are set.
	 */
	public void setParametrosHistContabil(boolean booHistPadrao, boolean booReferencia, boolean booDescrEvento,
			boolean booNomeFunc, boolean booCodDeptoCodFunc) {
		this.booHistPadrao = booHistPadrao;
		this.booReferencia = booReferencia;
		this.booDescrEvento = booDescrEvento;
		this.booNomeFunc = booNomeFunc;
		this.booCodDeptoCodFunc = booCodDeptoCodFunc;
	}

	public void setCriterioContabilizacao(String criterio) {
		this.contabilizarPor = criterio;
	}

	/**
	 * Appends to tipProvisao, so each call extends the current value: both flags give 'F','D',
	 * provisionarFerias alone gives 'F', provisionar13 alone gives 'D', and neither leaves the
	 * string unchanged.
	 */
	public void setTiposProvisoes(boolean provisionarFerias, boolean provisionar13) {

		if (provisionarFerias)
			tipProvisao += "'F'";

		// The comma goes in only when both codes are present, so a single code never carries a
		// separator.
		if (provisionarFerias && provisionar13)
			tipProvisao += ",";

		if (provisionar13)
			tipProvisao += "'D'";
	}

	/**
	 * Runs the payroll summary on one session and connection, which are closed in finally even on
	 * failure; exceptions are printed and rethrown.
	 */
	public JsonObject iniciar() throws Exception {

		JsonObject data = new JsonObject();
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			// Read once per run and reused for the account lookup of every event.
			this.paramExc = contabilHelper.getParametroExcecoes(jdbc);

			boolean temHistoricoZerado = false;
			JsonObject validacoes = new JsonObject();

			// validacoes holds only the last employee's result; the flag is carried separately, so
			// one employee with a missing history marks the whole run.
			for (FuncionarioContabilFolha funcionario : funcionarios) {
				validacoes = acumula(funcionario, jdbc);
				temHistoricoZerado = temHistoricoZerado
						? true
						: JsonUtils.getBoolean(validacoes, "temHistoricoZerado");
			}

			// A new ContaContabil is built only to reach toJson; as an inner class it reads this
			// instance's contasHash.
			data.add("contas", new ContaContabil().toJson(false));
			data.addProperty("CREDITO", totalCredito);
			data.addProperty("DEBITO", totalDebito);
			data.addProperty("NULOTE", nuLote);
			// TOTLOT carries only the credit total here, whereas the provision summary adds credit
			// and debit.
			data.addProperty("TOTLOT", totalCredito);
			// ULTIMOLANC is 0 when no entry was stored; otherwise it is the number of the last
			// entry created.
			data.addProperty("ULTIMOLANC", (contasHash.size() > 0) ? ultimoNuLanc : 0);
			data.add("FUNCSINTEGRACAOCONTABIL", JsonUtils.convertArrayToJsonArray(this.funcionarios));
			data.addProperty("temHistoricoZerado", temHistoricoZerado);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(jdbc, hnd);
		}

		return data;
	}

	/**
	 * Loads a whole table as a key-to-description map. Table and column names are concatenated
	 * into the SQL, and the shown callers pass literal names. A repeated key keeps the last row
	 * read, and an empty table gives an empty map.
	 */
	public static HashMap<BigDecimal, String> pegaDescricoes(JdbcWrapper jdbc, String tabela, String campoChave,
			String campoDescricao) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		HashMap<BigDecimal, String> result = new HashMap<BigDecimal, String>();

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT " + campoChave + "," + campoDescricao + " FROM " + tabela);
			rs = sql.executeQuery();

			while (rs.next()) {
				result.put(rs.getBigDecimal(campoChave), rs.getString(campoDescricao));
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return result;
	}

	/**
	 * Reports whether company codEmp has a TCBEMP row with ACEITARHISTZERO = 'S'. It opens its own
	 * session instead of using the caller's connection. Any exception is printed and gives false,
	 * so a failed query means zero histories are not accepted.
	 */
	private boolean permiteHistZerado() {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TCBEMP WHERE CODEMP = :CODEMP AND ACEITARHISTZERO = 'S'");
			sql.setNamedParameter("CODEMP", codEmp);
			rs = sql.executeQuery();

			// COUNT always returns one row, and result becomes true only when at least one
			// matching row exists.
			if (rs.next() && rs.getInt(1) > 0) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rs.close();
				rs = null;
			} catch (Exception se) {
				rs = null;
			}
			NativeSql.releaseResources(sql);
			sql = null;
			JapeSession.close(hnd);
			jdbc.closeSession();
		}

		return result;
	}

	/**
	 * Builds one employee's payroll entries and reports whether any configured event lacked a
	 * history on both sides. The shares come first from getRateios. Each event's amount is then
	 * posted once per share, on each side that has both an account and a history.
	 */
	private JsonObject acumula(FuncionarioContabilFolha funcionarioData, JdbcWrapper jdbc) throws Exception {

		List<Rateio> rateios = getRateios(jdbc, funcionarioData);

		try {

			BigDecimal codFunc = funcionarioData.getCodFunc();
			String tipFol = funcionarioData.getTipFolha();
			String nomeFunc = funcionarioData.getNomeFunc();
			BigDecimal codDep = funcionarioData.getCodDep();
			BigDecimal codGrupoCtbz = funcionarioData.getCodGrupoCtbz();
			BigDecimal codRegFis = funcionarioData.getCodRegFisEmp();
			// The last argument here is "N", while acumularProvisoes passes tipProvisao in its
			// place.
			List<EventoContabilFolha> eventosCalculo = contabilHelper.getEventosCalculo(codFunc, codEmp, referencia,
					tipFol, jdbc, "N");

			// The calculator starts with the employee's base values, and each event with a formula
			// overwrites its base before that calculation.
			ContabilCalculator ctbCalculator = getContabilCalculator(codFunc, eventosCalculo, jdbc, false);
			// Queried again for each employee, although the answer depends only on codEmp.
			boolean permiteHistZerado = permiteHistZerado();
			boolean temHistoricoZerado = false;

			for (EventoContabilFolha evento : eventosCalculo) {

				BigDecimal codEvento = evento.getCodEvento();
				String descrEvento = contabilHelper.getDescrEvento(codEvento, jdbc);
				BigDecimal valorEvento = evento.getVlrEvento();

				JsonObject contasEvento = contabilHelper.getConfigContabil(codEvento, paramExc, codDep, tipFol,
						codRegFis, codGrupoCtbz, jdbc);

				// An event with no account configuration is ignored without touching the history
				// flag.
				if (contasEvento.isJsonNull()) {
					continue;
				}

				BigDecimal contaCredito = BigDecimal.ZERO;
				BigDecimal contaDebito = BigDecimal.ZERO;
				BigDecimal histCredito = BigDecimal.ZERO;
				BigDecimal histDebito = BigDecimal.ZERO;

				// Missing keys become zero, so a single isNullOrZero test below covers both absent
				// and zero values.
				contaCredito = BigDecimalUtil.getValueOrZero(JsonUtils.getBigDecimal(contasEvento, "CONTACREDITO"));
				contaDebito = BigDecimalUtil.getValueOrZero(JsonUtils.getBigDecimal(contasEvento, "CONTADEBITO"));
				histCredito = BigDecimalUtil.getValueOrZero(JsonUtils.getBigDecimal(contasEvento, "HISTORICOCREDITO"));
				histDebito = BigDecimalUtil.getValueOrZero(JsonUtils.getBigDecimal(contasEvento, "HISTORICODEBITO"));

				boolean temCredito = !BigDecimalUtil.isNullOrZero(contaCredito);
				boolean temDebito = !BigDecimalUtil.isNullOrZero(contaDebito);
				// When the company accepts zero histories, a side needs only an account to be
				// posted.
				boolean temHistCredito = (!BigDecimalUtil.isNullOrZero(histCredito)) || permiteHistZerado;
				boolean temHistDebito = (!BigDecimalUtil.isNullOrZero(histDebito)) || permiteHistZerado;

				boolean ehLancamentoValido = (temCredito && temHistCredito) || (temDebito && temHistDebito);

				// Set even when neither side has an account, so an event with no history at all is
				// reported even if it posts nothing.
				if ((!temHistCredito && !temHistDebito)) {
					temHistoricoZerado = true;
				}

				if (!ehLancamentoValido) {
					continue;
				}

				// Signs are dropped, so only the configured side decides whether an amount is a
				// credit or a debit.
				valorEvento = valorEvento.abs();

				// Formula events replace the amount: the absolute event value becomes the
				// calculator base, and the formula result becomes the amount to split.
				if (evento.getFormulaId() != null && evento.getFormulaId().compareTo(BigDecimal.ZERO) > 0) {
					ctbCalculator.setTotBas(valorEvento);
					valorEvento = ctbCalculator.calculate(evento.getFormulaId());
				}

				for (Rateio rateio : rateios) {

					// Dividing by 100 always terminates, so BigDecimal.divide without a
					// MathContext cannot throw here. Example: a 30 percent share of 1000.00 gives
					// percent 0.3 and a product of 300.000, which then passes through
					// RateioPayroll.round and FolhaUtils.trunc2 with 2 places.
					BigDecimal percent = RateioPayroll.round(rateio.getPercentagem().divide(BigDecimal.valueOf(100)));
					BigDecimal value = FolhaUtils.trunc2(RateioPayroll.round(valorEvento.multiply(percent)), 2);

					// Zero shares are skipped before the counter moves, so they use no entry
					// number.
					if (value.compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}

					// One number per share: the credit and debit entries of the same share carry
					// the same nuLanc.
					nuLanc = nuLanc.add(BigDecimal.ONE);

					if (temCredito && temHistCredito) {
						// The credit entry goes on the credit account with the debit account as
						// counterpart, and the debit entry below mirrors it.
						ContaContabil cContabil = new ContaContabil(contaCredito, value, BigDecimal.ZERO,
								rateio.getCodCencus(), rateio.getCodProj(), histCredito, "C", contaDebito, descrEvento,
								nomeFunc, codDep, codFunc);
						// Totals grow per posted side, so a share posted on only one side leaves
						// the other total unchanged.
						totalCredito = totalCredito.add(value);
						atualizaContas(cContabil, jdbc);
					}

					if (temDebito && temHistDebito) {
						ContaContabil cContabil = new ContaContabil(contaDebito, BigDecimal.ZERO, value,
								rateio.getCodCencus(), rateio.getCodProj(), histDebito, "D", contaCredito, descrEvento,
								nomeFunc, codDep, codFunc);
						totalDebito = totalDebito.add(value);
						atualizaContas(cContabil, jdbc);
					}

				}
			}

			// Only the history flag is returned, while the entries themselves stay in contasHash.
			JsonObject validacoes = new JsonObject();
			validacoes.addProperty("temHistoricoZerado", temHistoricoZerado);

			return validacoes;

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Adds one payroll entry to contasHash, or merges it into an equal entry. The key starts at
	 * the hash of a string built from the account, counterpart, type, history code, cost center,
	 * project and history text. It moves up by one past each occupied slot whose entry does not
	 * match, as in open addressing.
	 */
	private void atualizaContas(ContaContabil contaContabil, JdbcWrapper jdbc) throws Exception {

		boolean baseCheck = false;
		boolean criteriosCheck = false;

		// codConta, codConPar and codHist are not null here because acumula replaced missing
		// values with zero; a null cost center would appear as the text null.
		String hashString = contaContabil.getCodConta().toString() + ":" + contaContabil.getCodConPar().toString() + ":"
				+ contaContabil.getTipo() + ":" + contaContabil.getCodHist().toString() + ":"
				+ contaContabil.getCodCenCus() + ":" + StringUtils.getNullAsEmpty(contaContabil.getCodProj()) + ":"
				+ getDescrHist(contaContabil, jdbc);

		// Different strings can share a hash, and codFunc is not part of the string, which is why
		// matches are confirmed field by field below. Example: if an entry occupies slot h and a
		// non-matching entry also hashes to h, the newcomer is stored at h + 1.
		Integer idx = hashString.hashCode();

		try {

			if (!contasHash.isEmpty()) {
				// Probing stops at the first empty slot or the first matching entry; at
				// Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE.
				while (contasHash.containsKey(idx)) {
					// getDescrHist runs again for both entries on each probe, so the standard
					// history description may be queried each time.
					baseCheck = isEqual(contasHash.get(idx).getCodConta(), contaContabil.getCodConta())
							&& isEqual(contasHash.get(idx).getCodConPar(), contaContabil.getCodConPar())
							&& (contasHash.get(idx).getTipo().equals(contaContabil.getTipo()))
							&& isEqual(contasHash.get(idx).getCodHist(), contaContabil.getCodHist())
							&& agrupaPorHistorico(contaContabil, contasHash.get(idx), jdbc);

					// This merges when the cost center and project match and, for the "FUNC"
					// criterion, the employee matches too.
					criteriosCheck = baseCheck
							&& isEqual(contasHash.get(idx).getCodCenCus(), contaContabil.getCodCenCus())
							&& isEqual(contasHash.get(idx).getCodProj(), contaContabil.getCodProj())
							&& (!"FUNC".equals(contabilizarPor)
									|| isEqual(contasHash.get(idx).getCodFunc(), contaContabil.getCodFunc()));

					if (criteriosCheck) {
						break;
					}
					idx++;
				}

				// A merge adds both amounts into the stored entry, which keeps its own nuLanc; the
				// number of the merged-away entry stays unused.
				if (criteriosCheck) {
					contasHash.get(idx)
							.setVlrCredito(contasHash.get(idx).getVlrCredito().add(contaContabil.getVlrCredito()));
					contasHash.get(idx)
							.setVlrDebito(contasHash.get(idx).getVlrDebito().add(contaContabil.getVlrDebito()));

					return;

				} else {

					// Descriptions and the entry number are filled only for entries that are
					// stored, not for those that are merged.
					contaContabil.setDescrConta(contabilHelper.getDescrConta(contaContabil.getCodConta(), jdbc));
					contaContabil.setNuLanc(nuLanc);
					String descrHis = getDescrHist(contaContabil, jdbc);
					contaContabil.setDescrHistorico(descrHis);
					// ultimoNuLanc follows stored entries only, and since nuLanc only grows it
					// ends as the highest number among them.
					ultimoNuLanc = this.nuLanc;

					// A key whose entry fails the comparison above is passed over for the next
					// free key, so no earlier entry is replaced.
					contasHash.put(idx, contaContabil);

					return;
				}
			} else {

				// For the first entry of the run no slot can be taken yet, so it goes straight to
				// its hash key.
				contaContabil.setDescrConta(contabilHelper.getDescrConta(contaContabil.getCodConta(), jdbc));
				contaContabil.setNuLanc(nuLanc);
				String descrHis = getDescrHist(contaContabil, jdbc);
				contaContabil.setDescrHistorico(descrHis);
				ultimoNuLanc = this.nuLanc;

				contasHash.put(idx, contaContabil);

				return;
			}

		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Null-safe numeric equality: two nulls are equal, a single null is not, and compareTo ignores
	 * scale, so 1.0 equals 1.00.
	 */
	private boolean isEqual(BigDecimal a, BigDecimal b) {
		if (a == null && b == null)
			return true;
		if (a == null && b != null)
			return false;
		if (a != null && b == null)
			return false;
		return a.compareTo(b) == 0;
	}

	/**
	 * Entries group only when their history texts are equal, so text parts such as the employee
	 * name can keep entries apart.
	 */
	private boolean agrupaPorHistorico(ContaContabil novaConta, ContaContabil contaLista, JdbcWrapper jdbc)
			throws Exception {
		return getDescrHist(novaConta, jdbc).equals(getDescrHist(contaLista, jdbc));
	}

	/**
	 * Adds one provision entry to contas, or merges it into the first equal entry found by a
	 * linear scan. A match always needs the same account, counterpart, type, provision type,
	 * history code and history text. The grouping criterion then decides whether the cost center
	 * and project or the employee must also match.
	 */
	private void atualizaContasProvisoes(ContaContabil contaContabil, JdbcWrapper jdbc) throws Exception {

		boolean booLancado = false;
		int idx = 0;

		try {
			if (contas.size() > 0) {

				for (ContaContabil cContabil : contas) {

					// getCodConta and getCodConPar are compared without null checks, which holds
					// because acumularProvisoes only builds entries whose two accounts are
					// non-null and non-zero.
					boolean baseCheck = cContabil.getCodConta().compareTo(contaContabil.getCodConta()) == 0
							&& cContabil.getCodConPar().compareTo(contaContabil.getCodConPar()) == 0
							&& cContabil.getTipo().equals(contaContabil.getTipo())
							&& (cContabil.getTipoProvisao().equals(contaContabil.getTipoProvisao())
									&& isEqual(cContabil.getCodHist(), contaContabil.getCodHist())
									&& agrupaPorHistorico(contaContabil, cContabil, jdbc));

					// Quando não for por funcionário
					if (("".equals(contabilizarPor) || "EMP".equals(contabilizarPor))
							&& isEqual(cContabil.getCodCenCus(), contaContabil.getCodCenCus())
							&& isEqual(cContabil.getCodProj(), contaContabil.getCodProj())) {

						if (baseCheck) {

							// indexOf finds this same object, since ContaContabil does not
							// override equals.
							idx = contas.indexOf(cContabil);
							booLancado = true;
							break;
						}

					} else if ("FUNC".equals(contabilizarPor)) {

						// "FUNC" needs the same employee but ignores cost center and project, so
						// one employee's shares on different cost centers merge.
						if (baseCheck && cContabil.getCodFunc().compareTo(contaContabil.getCodFunc()) == 0) {

							idx = contas.indexOf(cContabil);
							booLancado = true;
							break;
						}

					} else {
						// Any other criterion value needs the cost center and project to match, as
						// the first branch does.
						if (baseCheck && isEqual(cContabil.getCodCenCus(), contaContabil.getCodCenCus())
								&& isEqual(cContabil.getCodProj(), contaContabil.getCodProj())) {

							idx = contas.indexOf(cContabil);
							booLancado = true;
							break;
						}
					}
				}

				// A merge keeps the first entry's nuLanc and history, and only the amounts grow.
				if (booLancado) {
					contas.get(idx)
							.setVlrCredito(contas.get(idx).getVlrCredito().add(contaContabil.getVlrCredito()));
					contas.get(idx).setVlrDebito(contas.get(idx).getVlrDebito().add(contaContabil.getVlrDebito()));
				} else {

					// New entries take the current counter and are appended, so the list stays in
					// non-decreasing entry-number order.
					contaContabil.setDescrConta(contabilHelper.getDescrConta(contaContabil.getCodConta(), jdbc));
					contaContabil.setNuLanc(nuLanc);
					String descrHis = getDescrHist(contaContabil, jdbc);
					contaContabil.setDescrHistorico(descrHis);

					contas.add(contaContabil);
				}

			} else {

				contaContabil.setDescrConta(contabilHelper.getDescrConta(contaContabil.getCodConta(), jdbc));
				contaContabil.setNuLanc(nuLanc);
				String descrHis = getDescrHist(contaContabil, jdbc);
				contaContabil.setDescrHistorico(descrHis);

				contas.add(contaContabil);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Joins the enabled parts with " | " in a fixed order: standard history, reference date, event
	 * description, employee name, then department and employee codes. A null history code gives an
	 * empty text, and a zero code leaves out the standard history. Example: with only
	 * booReferencia and booNomeFunc set, the text is "Referência " plus the formatted reference
	 * date, then " | ", then the employee name.
	 */
	private String getDescrHist(ContaContabil contaContabil, JdbcWrapper jdbc) throws Exception {
		String descrHis = "";
		BigDecimal codHist = contaContabil.getCodHist();

		if (codHist == null) {
			return "";
		}

		// param records whether a part was already written, so separators go only between parts.
		boolean param = false;

		try {
			if (booHistPadrao && codHist.compareTo(BigDecimal.ZERO) != 0) {
				descrHis += contabilHelper.getDescrHistorico(contaContabil.getCodHist(), jdbc);
				param = true;
			}

			if (booReferencia) {
				if (param) {
					descrHis += " | ";
				}
				// this.referencia is the same for every entry, so this part never separates
				// entries.
				descrHis += "Referência " + TimeUtils.formataDDMMYYYY(this.referencia);
				param = true;
			}

			if (booDescrEvento) {
				if (param) {
					descrHis += " | ";
				}
				descrHis += contaContabil.getDescrEvento();
				param = true;
			}

			if (booNomeFunc) {
				if (param) {
					descrHis += " | ";
				}
				// A null name or event description is appended as the text null.
				descrHis += contaContabil.getNomeFunc();
				param = true;
			}

			if (booCodDeptoCodFunc) {
				if (param) {
					descrHis += " | ";
				}
				// This part starts with a space, so after a separator it reads with two spaces.
				descrHis += " Departamento " + contaContabil.getCodDep();
				descrHis += ", Funcionário " + contaContabil.getCodFunc();
			}

			return descrHis;

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Writes one lot row, then one entry row per non-zero element of contasJson in the shape
	 * toJson produces, and stamps nuLote on matching TFPSAL rows in batches. It reads codEmp,
	 * referencia, nuLote, dtMov, codUsu, vlrTotalLote and ultimoLanc. Statements and the
	 * connection are released in finally, and a failure is printed and rethrown.
	 */
	public void persistir(JsonArray contasJson) throws Exception {
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;
		NativeSql sqlLan = null;
		NativeSql sqlLot = null;
		NativeSql updateTFPSAL = null;

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			sqlLot = new NativeSql(jdbc);
			sqlLot.appendSql(
					"INSERT INTO TCBLOT(CODEMP, REFERENCIA, NUMLOTE, TOTLOTE, ULTLANC, DTMOV, SITUACAO, CODUSU)");
			sqlLot.appendSql(
					" VALUES(:CODEMP, :REFERENCIA, :NUMLOTE, :TOTLOTE, :ULTLANC, :DTMOV, :SITUACAO, :CODUSU)");

			IntegracaoContabilHelper helper = new IntegracaoContabilHelper();
			// When the helper returns a ledger company, CODEMPORIG records codEmp; when it returns
			// null, CODEMPORIG is null.
			BigDecimal codEmpCtb = helper.getCodEmpCtb(jdbc, this.codEmp);

			sqlLot.setNamedParameter("CODEMP", BigDecimalUtil.getValue(codEmpCtb, this.codEmp));
			sqlLot.setNamedParameter("REFERENCIA", this.referencia);
			sqlLot.setNamedParameter("NUMLOTE", this.nuLote);
			sqlLot.setNamedParameter("TOTLOTE", this.vlrTotalLote);
			sqlLot.setNamedParameter("ULTLANC", this.ultimoLanc);
			sqlLot.setNamedParameter("DTMOV", this.dtMov);
			sqlLot.setNamedParameter("SITUACAO", "A");
			sqlLot.setNamedParameter("CODUSU", this.codUsu);

			try {
				// The lot is inserted before any entry, so a duplicate lot stops the run before
				// entries are written.
				sqlLot.executeUpdate();
			} catch (SQLException se) {
				// SQLState 23000 is the standard integrity-constraint class and is reported here
				// as a lot already posted for this reference; any other SQL error is rethrown as
				// it is.
				if ("23000".equals(se.getSQLState())) {
					throw SKError.registry(TSLevel.ERROR, "PES_E00748",
							new Exception("Lote contábil já lançado para esta referência!"));
				} else {
					throw se;
				}
			} catch (Exception e) {
				throw e;
			}

			sqlLan = new NativeSql(jdbc);
			// The entry insert is reused and runs one row at a time, so each getSequencia query
			// sees the rows already inserted on this connection.
			sqlLan.setReuseStatements(true);
			sqlLan.appendSql(
					"INSERT INTO TCBLAN(CODEMP, REFERENCIA, NUMLOTE, NUMLANC, TIPLANC, CODCTACTB, CODCONPAR, CODCENCUS");
			sqlLan.appendSql(
					", DTMOV, VLRLANC, CODHISTCTB, NUMDOC, VENCIMENTO, LIBERADO, CODUSU, COMPLHIST, CODPROJ, SEQUENCIA, CODEMPORIG)");
			sqlLan.appendSql(
					" VALUES(:CODEMP, :REFERENCIA, :NUMLOTE, :NUMLANC, :TIPLANC, :CODCTACTB, :CODCONPAR, :CODCENCUS");
			sqlLan.appendSql(
					", :DTMOV, :VLRLANC, :CODHISTCTB, :NUMDOC, :VENCIMENTO, :LIBERADO, :CODUSU, :COMPLHIST, :CODPROJ, :SEQUENCIA, :CODEMPORIG)");

			updateTFPSAL = new NativeSql(jdbc);
			updateTFPSAL.setReuseStatements(true);
			// TFPSAL updates are sent 100 at a time, and flushBatchTail after the loop sends the
			// remainder.
			updateTFPSAL.setBatchUpdateSize(100);
			updateTFPSAL.appendSql("UPDATE TFPSAL");
			updateTFPSAL.appendSql(" SET NUMLOTE = :NUMLOTE ");
			updateTFPSAL.appendSql("WHERE");
			updateTFPSAL.appendSql(" CODEMP = :CODEMP");
			updateTFPSAL.appendSql(" AND REFERENCIA = :REFERENCIA");
			updateTFPSAL.appendSql(" AND CODFUNC = :CODFUNC");
			updateTFPSAL.appendSql(" AND CODCTACTB = :CODCTACTB");
			updateTFPSAL.appendSql(" AND CODPROJ = :CODPROJ");

			for (JsonElement conta : contasJson) {

				JsonObject obj = conta.getAsJsonObject();

				String tipoLan = JsonUtils.getString(obj, "TIPO");
				BigDecimal codCtaCtb = JsonUtils.getBigDecimal(obj, "CODCONTA");
				BigDecimal codConPar = JsonUtils.getBigDecimal(obj, "CODCONPAR");
				BigDecimal codCenCus = JsonUtils.getBigDecimal(obj, "CODCENCUS");
				BigDecimal vlrCredito = JsonUtils.getBigDecimal(obj, "CREDITO");
				BigDecimal vlrDebito = JsonUtils.getBigDecimal(obj, "DEBITO");
				BigDecimal codHistCtb = JsonUtils.getBigDecimal(obj, "CODHIST");
				String compHist = JsonUtils.getString(obj, "DESCRHIST");
				BigDecimal codProj = JsonUtils.getBigDecimal(obj, "CODPROJ");
				BigDecimal nuLanc = JsonUtils.getBigDecimal(obj, "NULANC");
				BigDecimal codFunc = JsonUtils.getBigDecimal(obj, "CODFUNC");

				// Type "C" reads the credit column and any other type the debit column; an element
				// whose chosen value is missing or compares equal to zero, such as 0.00, writes
				// nothing.
				BigDecimal vlrLanc = "C".equals(tipoLan) ? vlrCredito : vlrDebito;

				if (vlrLanc == null || BigDecimal.ZERO.compareTo(vlrLanc) == 0) {
					continue;
				}

				sqlLan.cleanParameters();
				sqlLan.setNamedParameter("CODEMP", BigDecimalUtil.getValue(codEmpCtb, this.codEmp));
				sqlLan.setNamedParameter("REFERENCIA", this.referencia);
				sqlLan.setNamedParameter("NUMLOTE", this.nuLote);
				sqlLan.setNamedParameter("NUMLANC", nuLanc);
				// Credit entries are stored as TIPLANC "R" and all others as "D", the same mapping
				// getSequencia uses.
				sqlLan.setNamedParameter("TIPLANC", "C".equals(tipoLan) ? "R" : "D");
				sqlLan.setNamedParameter("CODCTACTB", codCtaCtb);
				sqlLan.setNamedParameter("CODCONPAR", codConPar);
				sqlLan.setNamedParameter("CODCENCUS", codCenCus);
				sqlLan.setNamedParameter("DTMOV", this.dtMov);
				sqlLan.setNamedParameter("VLRLANC", vlrLanc);
				sqlLan.setNamedParameter("CODHISTCTB", codHistCtb);
				sqlLan.setNamedParameter("NUMDOC", BigDecimal.ZERO);
				sqlLan.setNamedParameter("VENCIMENTO", this.dtMov);
				sqlLan.setNamedParameter("LIBERADO", "S");
				sqlLan.setNamedParameter("CODUSU", this.codUsu);
				sqlLan.setNamedParameter("COMPLHIST", compHist);
				sqlLan.setNamedParameter("CODPROJ", codProj);
				// Example: two credit elements with NULANC 5 get SEQUENCIA 0 and then 1, because
				// the second lookup finds the first row.
				sqlLan.setNamedParameter("SEQUENCIA", getSequencia(jdbc, nuLanc, tipoLan));
				sqlLan.setNamedParameter("CODEMPORIG", (codEmpCtb != null ? this.codEmp : null));

				sqlLan.executeUpdate();

				updateTFPSAL.cleanParameters();
				updateTFPSAL.setNamedParameter("NUMLOTE", this.nuLote);
				updateTFPSAL.setNamedParameter("CODEMP", this.codEmp);
				updateTFPSAL.setNamedParameter("REFERENCIA", this.referencia);
				updateTFPSAL.setNamedParameter("CODFUNC", codFunc);
				updateTFPSAL.setNamedParameter("CODCTACTB", codCtaCtb);
				// A null project is bound as zero because, under SQL rules, an equality with null
				// matches no row.
				updateTFPSAL.setNamedParameter("CODPROJ", BigDecimalUtil.getValueOrZero(codProj));

				// The update is queued only after an insert, so only elements that produced an
				// entry stamp TFPSAL rows.
				updateTFPSAL.addBatch();
			}

			updateTFPSAL.flushBatchTail();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(sqlLan, sqlLot, updateTFPSAL);
			DBUtils.closeConnections(jdbc, hnd);
		}

	}

	/* PROVISÕES */

	public JsonObject criarResumoProvisoes() throws Exception {
		// Runs the provision summary on one session and connection like iniciar, and prints
		// progress per employee to standard output.
		JsonObject resumo = new JsonObject();
		JdbcWrapper jdbc = null;
		SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			this.paramExc = contabilHelper.getParametroExcecoes(jdbc);

			int contador = 0;

			System.out.println("Iniciando Provisões");

			for (FuncionarioContabilFolha funcionario : funcionarios) {
				contador++;

				System.out.println("Acumulando Provisões: " + contador + " de " + funcionarios.size());

				acumularProvisoes(funcionario, jdbc);
			}

			System.out.println("Finalizando Provisões");

			// toJson(true) reads the list contas instead of contasHash.
			resumo.add("contas", new ContaContabil().toJson(true));
			resumo.addProperty("CREDITO", totalCredito);
			resumo.addProperty("DEBITO", totalDebito);
			resumo.addProperty("TOTPARCELAS", totalParcelas);
			resumo.addProperty("TOTBASES", totalBases);
			resumo.addProperty("NULOTE", nuLote);
			// TOTLOT here is the credit total plus the debit total.
			resumo.addProperty("TOTLOT", totalCredito.add(totalDebito));
			// ULTIMOLANC is the number of the last entry appended to contas, or 0 when none was.
			resumo.addProperty("ULTIMOLANC", (contas.size() > 0) ? contas.get(contas.size() - 1).getNuLanc() : 0);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(jdbc, hnd);
		}

		return resumo;
	}

	/**
	 * Builds one employee's provision entries from the salary rows returned by getDadosTFPSAL,
	 * split over the employee's shares. Each share yields a pair of entries on the credit and
	 * debit accounts, plus a second pair when both the credit and the net debit are positive.
	 */
	private void acumularProvisoes(FuncionarioContabilFolha funcionario, JdbcWrapper jdbc) throws Exception {

		List<Rateio> rateios = getRateios(jdbc, funcionario);

		try {

			BigDecimal codFunc = funcionario.getCodFunc();
			String nomeFunc = funcionario.getNomeFunc();
			BigDecimal codDep = funcionario.getCodDep();
			BigDecimal codGrupoCtbz = funcionario.getCodGrupoCtbz();
			BigDecimal codRegFis = funcionario.getCodRegFisEmp();

			List<EventoContabilFolha> eventosCalculo = contabilHelper.getEventosCalculo(codFunc, codEmp, referencia,
					funcionario.getTipFolha(), jdbc, this.tipProvisao);

			JsonArray dadosTFPSAL = contabilHelper.getDadosTFPSAL(codEmp, codFunc, referencia, tipProvisao, codRegFis,
					codGrupoCtbz, jdbc);

			getContabilCalculator(codFunc, eventosCalculo, jdbc, true);

			SolicitacaoFeriasHelper helper = new SolicitacaoFeriasHelper(null, jdbc);
			Timestamp iniAqui = helper.getPrimeiroPeriodoAquiNaoGozado(codEmp, codFunc);
			// An employee without such a period gets no provision entries, even though the events
			// and salary rows were already read.
			if (iniAqui == null)
				return;

			long mesDir = TimeUtils.getDifferenceInMonths(iniAqui, referencia) + 1;

			for (JsonElement element : dadosTFPSAL) {
				JsonObject dadoTFPSAL = element.getAsJsonObject();

				// Rows without an account configuration are skipped.
				if (!dadoTFPSAL.has("CONTACREDITO"))
					continue;

				BigDecimal contaCredito = JsonUtils.getBigDecimal(dadoTFPSAL, "CONTACREDITO");
				BigDecimal contaDebito = JsonUtils.getBigDecimal(dadoTFPSAL, "CONTADEBITO");
				BigDecimal histCredito = JsonUtils.getBigDecimal(dadoTFPSAL, "HISTORICOCREDITO");
				BigDecimal histDebito = JsonUtils.getBigDecimal(dadoTFPSAL, "HISTORICODEBITO");
				// Missing CREDITO, BAIXA and DEBITO values count as zero.
				BigDecimal vlrCredito = JsonUtils.getBigDecimal(dadoTFPSAL, "CREDITO") == null ? BigDecimal.ZERO
						: JsonUtils.getBigDecimal(dadoTFPSAL, "CREDITO");
				BigDecimal vlrParcela = JsonUtils.getBigDecimal(dadoTFPSAL, "VLRPARCELA");
				BigDecimal vlrBase = JsonUtils.getBigDecimal(dadoTFPSAL, "VLRBASE");
				BigDecimal vlrBaixa = JsonUtils.getBigDecimal(dadoTFPSAL, "BAIXA") == null ? BigDecimal.ZERO
						: JsonUtils.getBigDecimal(dadoTFPSAL, "BAIXA");
				BigDecimal vlrDebito = JsonUtils.getBigDecimal(dadoTFPSAL, "DEBITO") == null ? BigDecimal.ZERO
						: JsonUtils.getBigDecimal(dadoTFPSAL, "DEBITO");
				String tipoProvisao = JsonUtils.getString(dadoTFPSAL, "TIPPROVISAO");
				String descrEvento = JsonUtils.getString(dadoTFPSAL, "DESCREVENTO");

				// The net debit is DEBITO minus BAIXA, and a result at or below zero posts no
				// debit.
				vlrDebito = vlrDebito.subtract(vlrBaixa);

				// Both accounts must be non-zero and both parcel and base present; otherwise the
				// row adds nothing, not even to the totals.
				if (contaCredito == null || contaCredito.compareTo(BigDecimal.ZERO) == 0 || contaDebito == null
						|| contaDebito.compareTo(BigDecimal.ZERO) == 0 || vlrParcela == null || vlrBase == null) {
					continue;
				}

				for (Rateio rateio : rateios) {
					// Example: a 50 percent share of CREDITO 200.00 with a net debit of 80.00
					// gives valueC 100 and valueD 40 after RateioPayroll.round. The first pair
					// then posts 100 on the two accounts, and the second pair, one entry number
					// later, posts 40 with the sides swapped.
					BigDecimal percent = RateioPayroll.round(rateio.getPercentagem().divide(BigDecimal.valueOf(100)));

					BigDecimal valueParcela = RateioPayroll.round(vlrParcela.multiply(percent));
					BigDecimal valueBase = RateioPayroll.round(vlrBase.multiply(percent));
					// The parcel and base totals grow for every share, including shares that post
					// nothing below.
					if (vlrBase != null)
						totalBases = totalBases.add(valueBase);

					if (vlrParcela != null)
						totalParcelas = totalParcelas.add(valueParcela);

					BigDecimal valueC = RateioPayroll.round((vlrCredito).multiply(percent));
					BigDecimal valueD = RateioPayroll.round(vlrDebito.multiply(percent));
					// When both are positive, the credit wins the type of this pair, and the debit
					// is posted on a second pair below.
					boolean ehCredito = valueC.compareTo(BigDecimal.ZERO) > 0;
					boolean ehDebito = valueD.compareTo(BigDecimal.ZERO) > 0;

					if (!ehCredito && !ehDebito)
						continue;

					// One entry number per pair.
					nuLanc = nuLanc.add(BigDecimal.ONE);

					// When only the net debit is positive, the credit-account entry takes valueD
					// as a debit of type D, and the debit-account entry takes it as a credit of
					// type C.
					ContaContabil cContabilC = new ContaContabil(codFunc, nomeFunc, codDep, contaCredito,
							ehCredito ? valueC : BigDecimal.ZERO, ehCredito ? BigDecimal.ZERO : valueD,
							rateio.getCodCencus(), rateio.getCodProj(), ehCredito ? "C" : "D", contaDebito, valueParcela,
							valueBase, histCredito, tipoProvisao, descrEvento);
					cContabilC.setEhCredito(ehCredito);
					atualizaContasProvisoes(cContabilC, jdbc);
					// The totals add both rounded values of each posted share as computed,
					// whichever pair carries them.
					totalCredito = totalCredito.add(valueC);
					totalDebito = totalDebito.add(valueD);

					ContaContabil cContabilD = new ContaContabil(codFunc, nomeFunc, codDep, contaDebito,
							ehCredito ? BigDecimal.ZERO : valueD, ehCredito ? valueC : BigDecimal.ZERO,
							rateio.getCodCencus(), rateio.getCodProj(), ehCredito ? "D" : "C", contaCredito,
							valueParcela, valueBase, histDebito, tipoProvisao, descrEvento);
					cContabilD.setEhCredito(ehCredito);
					atualizaContasProvisoes(cContabilD, jdbc);

					// The second pair is not marked with setEhCredito, so its entries report
					// EHCREDITO as false.
					if (ehCredito && ehDebito) {
						nuLanc = nuLanc.add(BigDecimal.ONE);

						ContaContabil dContabilC = new ContaContabil(codFunc, nomeFunc, codDep, contaCredito,
								BigDecimal.ZERO, valueD, rateio.getCodCencus(), rateio.getCodProj(), "D", contaDebito,
								valueParcela, valueBase, histCredito, tipoProvisao, descrEvento);
						atualizaContasProvisoes(dContabilC, jdbc);

						ContaContabil dContabilD = new ContaContabil(codFunc, nomeFunc, codDep, contaDebito,
								valueD, BigDecimal.ZERO, rateio.getCodCencus(), rateio.getCodProj(), "C", contaCredito,
								valueParcela, valueBase, histDebito, tipoProvisao, descrEvento);
						atualizaContasProvisoes(dContabilD, jdbc);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Creates a calculator for one employee and loads it with the base salary, averages, the
	 * incorporation sum and the sums passed to setLicGest, setLicGest13 and setAfastPartEmp. Base
	 * salary, salary type and weekly hours come from TFPHFU at the reference when present,
	 * otherwise from TFPFUN. The averages flag comes from the company's calculation rule.
	 */
	private ContabilCalculator getContabilCalculator(BigDecimal codFunc, List<EventoContabilFolha> eventos,
			JdbcWrapper jdbc, boolean isProvision) throws Exception {
		ContabilCalculator ctbCalculator = new ContabilCalculator(this.codEmp, codFunc, this.referencia);
		ctbCalculator.loadProvisionProperties();

		boolean consideraMediaProv = false;
		BigDecimal salBase = BigDecimal.ZERO;
		BigDecimal horasSem = BigDecimal.ZERO;
		BigDecimal incorporacao = BigDecimal.ZERO;
		BigDecimal valVariavel = BigDecimal.ZERO;
		BigDecimal licGest = BigDecimal.ZERO;
		BigDecimal licGest13 = BigDecimal.ZERO;
		BigDecimal afastPartEmp = BigDecimal.ZERO;
		int tipSal = 0;

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");

			// SALARIO BASE
			sql.appendSql("    (CASE WHEN ( ");
			sql.appendSql(
					"            SELECT HFU.SALBASE FROM TFPHFU HFU WHERE FUN.CODEMP = HFU.CODEMP AND FUN.CODFUNC = HFU.CODFUNC AND HFU.REFERENCIA = :REFERENCIA ");
			sql.appendSql("        ) IS NOT NULL ");
			sql.appendSql(
					"        THEN (SELECT HFU.SALBASE FROM TFPHFU HFU WHERE FUN.CODEMP = HFU.CODEMP AND FUN.CODFUNC = HFU.CODFUNC AND HFU.REFERENCIA = :REFERENCIA) ");
			// Base salary falls back to 0, while type and hours have no default and stay null when
			// both tables lack them.
			sql.appendSql(
					"        WHEN FUN.SALBASE IS NOT NULL THEN FUN.SALBASE ELSE 0 END ");
			sql.appendSql("    ) AS SALBASE, ");

			// TIPO SALARIO
			sql.appendSql("    (CASE WHEN ( ");
			sql.appendSql(
					"            SELECT HFU.TIPSAL FROM TFPHFU HFU WHERE FUN.CODEMP = HFU.CODEMP AND FUN.CODFUNC = HFU.CODFUNC AND HFU.REFERENCIA = :REFERENCIA ");
			sql.appendSql("        ) IS NOT NULL ");
			sql.appendSql(
					"        THEN (SELECT HFU.TIPSAL FROM TFPHFU HFU WHERE FUN.CODEMP = HFU.CODEMP AND FUN.CODFUNC = HFU.CODFUNC AND HFU.REFERENCIA = :REFERENCIA) ");
			sql.appendSql(
					"        WHEN FUN.TIPSAL IS NOT NULL THEN FUN.TIPSAL END ");
			sql.appendSql("    ) AS TIPSAL, ");

			// HORAS SEMANAIS
			sql.appendSql("    (CASE WHEN ( ");
			sql.appendSql(
					"            SELECT HFU.HORASSEM FROM TFPHFU HFU WHERE FUN.CODEMP = HFU.CODEMP AND FUN.CODFUNC = HFU.CODFUNC AND HFU.REFERENCIA = :REFERENCIA ");
			sql.appendSql("        ) IS NOT NULL ");
			sql.appendSql(
					"        THEN (SELECT HFU.HORASSEM FROM TFPHFU HFU WHERE FUN.CODEMP = HFU.CODEMP AND FUN.CODFUNC = HFU.CODFUNC AND HFU.REFERENCIA = :REFERENCIA) ");
			sql.appendSql(
					"        WHEN FUN.HORASSEM IS NOT NULL THEN FUN.HORASSEM END ");
			sql.appendSql("    ) AS HORASSEM, ");
			sql.appendSql(
					"    (SELECT CONSIDERAMEDIAPROV FROM TFPREGCALC WHERE CODREGCALC = (SELECT CODPREF FROM TFPEMP WHERE CODEMP = :CODEMP)) AS CONSIDERAMEDIAPROV ");

			sql.appendSql("FROM TFPFUN FUN ");
			sql.appendSql("WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC ");
			sql.setNamedParameter("CODEMP", this.codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", this.referencia);
			res = sql.executeQuery();

			// getInt returns 0 for a null TIPSAL, so a missing type never matches the hourly case
			// below.
			if (res.next()) {
				salBase = res.getBigDecimal("SALBASE");
				horasSem = res.getBigDecimal("HORASSEM");
				tipSal = res.getInt("TIPSAL");

				if (res.getString("CONSIDERAMEDIAPROV") != null && res.getString("CONSIDERAMEDIAPROV").equals("S"))
					consideraMediaProv = true;

			} else {
				// A missing TFPFUN row for the employee aborts the run with PES_E00650.
				throw SKError.registry(TSLevel.ERROR, "PES_E00650",
						new Exception("Informações do funcionário não encontradas"));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		for (EventoContabilFolha evento : eventos) {
			// Events without this flag are skipped entirely, including the identification checks
			// below.
			if (evento.getIncSobreMedias() == null)
				continue;

			if ((evento.getIncSobreMedias().equals("S") || evento.getIncSobreMedias().equals("I"))
					&& consideraMediaProv == true) {
				valVariavel = valVariavel.add(evento.getVlrEvento());
			} else if (evento.getIncSobreMedias().equals("C")) {
				incorporacao = incorporacao.add(evento.getVlrEvento());
			}
			// Identification codes are compared after trimming, and one event can feed several
			// sums.
			if ("117".equals(evento.getIdentificacao().trim())) {
				licGest = licGest.add(evento.getVlrEvento());
			}
			if ("118".equals(evento.getIdentificacao().trim())) {
				licGest13 = licGest13.add(evento.getVlrEvento());
			}
			if ("188".equals(evento.getIdentificacao().trim())) {
				afastPartEmp = afastPartEmp.add(evento.getVlrEvento());
			}
		}

		// Tipo do salário: Salario por hora
		if (tipSal == 5) {
			// Example: an hourly value of 20 with 44 weekly hours gives 20 × 220 = 4400 as the
			// base.
			salBase = salBase.multiply(horasSem.multiply(BigDecimal.valueOf(5)));
		}

		// Averages stay zero outside provisions; for provisions the variable sum is both set as
		// averages and added to the base, so a base of 3000 with 500 variable becomes 3500.
		ctbCalculator.setMedias(BigDecimal.ZERO);

		if (isProvision) {
			ctbCalculator.setMedias(valVariavel);
			salBase = salBase.add(valVariavel);
		}

		// In acumula this base is overwritten before each formula evaluation.
		ctbCalculator.setTotBas(salBase);
		ctbCalculator.setIncorpora(incorporacao);
		ctbCalculator.setLicGest(licGest);
		ctbCalculator.setLicGest13(licGest13);
		ctbCalculator.setAfastPartEmp(afastPartEmp);

		return ctbCalculator;
	}

	/**
	 * Returns the next SEQUENCIA for the given entry number and type in this lot: MAX plus one, or
	 * 0 when no row exists yet, because a null MAX becomes -1. The lookup filters by this
	 * instance's codEmp, referencia and nuLote.
	 */
	public BigDecimal getSequencia(JdbcWrapper jdbc, BigDecimal nuLanc, String tipoLan) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT MAX(SEQUENCIA) FROM TCBLAN WHERE ");
			sql.appendSql("CODEMP = :CODEMP AND ");
			sql.appendSql("REFERENCIA = :REFERENCIA AND ");
			sql.appendSql("NUMLOTE = :NUMLOTE AND ");
			sql.appendSql("NUMLANC = :NUMLANC AND ");
			sql.appendSql("TIPLANC = :TIPLANC ");

			sql.setNamedParameter("CODEMP", this.codEmp);
			sql.setNamedParameter("REFERENCIA", this.referencia);
			sql.setNamedParameter("NUMLOTE", this.nuLote);
			sql.setNamedParameter("NUMLANC", nuLanc);
			sql.setNamedParameter("TIPLANC", "C".equals(tipoLan) ? "R" : "D");

			res = sql.executeQuery();

			if (res.next()) {
				BigDecimal val = res.getBigDecimal(1);

				if (val == null)
					val = BigDecimal.valueOf(-1);

				return val.add(BigDecimal.ONE);
			} else {
				return BigDecimal.ZERO;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(res, sql);
		}
	}

	/**
	 * Returns the employee's cost-center shares for the reference. When there are none, it returns
	 * a single 100 percent share on the department's cost center, or on the company's cost center
	 * when the department's is null or zero.
	 */
	public List<Rateio> getRateios(JdbcWrapper jdbc, FuncionarioContabilFolha func) throws Exception {

		ArrayList<Rateio> rateios = RateioPayroll.searchRateiosEmployee(jdbc, func.getCodEmp(), func.getCodFunc(),
				referencia);

		if (rateios.size() == 0) {
			BigDecimal codCenCus = BigDecimalUtil.getValueOrZero(func.getCodCenCusDep());

			if (codCenCus.compareTo(BigDecimal.ZERO) == 0) {
				codCenCus = BigDecimalUtil.getValueOrZero(func.getCodCenCusEmp());
			}

			Rateio rateio = new Rateio();
			rateio.setCodCencus(codCenCus);
			rateio.setPercentagem(BigDecimal.valueOf(100));
			rateios.add(rateio); // há um cencus, que pode ser o do departamento ou o da empresa
		}

		return rateios;
	}

	/**
	 * One accounting entry with amounts, accounts, cost center, project and history data; as an
	 * inner class, its toJson can read the outer instance's collections and codEmp.
	 */
	public class ContaContabil {

		private BigDecimal codFunc;
		private String nomeFunc;
		private BigDecimal codConta;
		private String descrConta;
		private BigDecimal vlrCredito;
		private BigDecimal vlrDebito;
		private BigDecimal codCenCus;
		private BigDecimal codProj;
		private BigDecimal codHist;
		private BigDecimal codDep;
		private String descrHistorico;
		/**
		 * "C" or "D"; for provisions it follows the side that was posted on this account.
		 */
		private String tipo;
		/**
		 * The other account of the same configuration: the debit account for a credit-account
		 * entry, and the reverse.
		 */
		private BigDecimal codConPar;
		private BigDecimal nuLanc;
		private BigDecimal vlrParcela;
		private BigDecimal vlrBase;
		private String descrEvento;
		private String tipoProvisao;
		private BigDecimal codHistCredito;
		private BigDecimal codHistDebito;
		/**
		 * Set only on the first provision pair of a share, and false otherwise.
		 */
		private boolean ehCredito;

		/**
		 * Payroll entry: carries the history code and event data, and leaves parcel, base and
		 * provision type null.
		 */
		public ContaContabil(BigDecimal codConta, BigDecimal vlrCredito, BigDecimal vlrDebito, BigDecimal codCenCus,
				BigDecimal codProj, BigDecimal codHist, String tipo, BigDecimal codConPar, String descrEvento,
				String nomeFunc, BigDecimal codDep, BigDecimal codFunc) {
			this.codConta = codConta;
			this.vlrCredito = vlrCredito;
			this.vlrDebito = vlrDebito;
			this.codCenCus = codCenCus;
			this.codProj = codProj;
			this.codDep = codDep;
			this.codHist = codHist;
			this.tipo = tipo;
			this.codConPar = codConPar;
			this.descrEvento = descrEvento;
			this.nomeFunc = nomeFunc;
			this.codFunc = codFunc;
		}

		/**
		 * Provision entry: adds parcel, base and provision type to the same data.
		 */
		public ContaContabil(BigDecimal codFunc, String nomeFunc, BigDecimal codDep, BigDecimal codConta,
				BigDecimal vlrCredito, BigDecimal vlrDebito, BigDecimal codCenCus, BigDecimal codProj, String tipo,
				BigDecimal codConPar, BigDecimal vlrParcela, BigDecimal vlrBase, BigDecimal codHist,
				String tipoProvisao, String descrEvento) {
			this.codFunc = codFunc;
			this.nomeFunc = nomeFunc;
			this.codDep = codDep;
			this.codConta = codConta;
			this.vlrCredito = vlrCredito;
			this.vlrDebito = vlrDebito;
			this.codCenCus = codCenCus;
			this.codProj = codProj;
			this.codHist = codHist;
			this.tipo = tipo;
			this.codConPar = codConPar;
			this.vlrParcela = vlrParcela;
			this.vlrBase = vlrBase;
			this.tipoProvisao = tipoProvisao;
			this.descrEvento = descrEvento;
		}

		/**
		 * Empty instance, used in this class only to call toJson.
		 */
		public ContaContabil() {
		}

		/**
		 * Turns the run's entries into JSON rows, with cost-center and project descriptions loaded
		 * once from TSICUS and TCSPRJ. If that lookup fails, the error is printed and the rows
		 * carry null descriptions; null fields become JSON nulls.
		 */
		public JsonArray toJson(boolean ehProvisao) {
			JsonArray contasJson = new JsonArray();
			JdbcWrapper jdbc = null;
			SessionHandle hnd = null;

			HashMap<BigDecimal, String> cencus = new HashMap<BigDecimal, String>();
			HashMap<BigDecimal, String> projetos = new HashMap<BigDecimal, String>();

			try {
				hnd = JapeSession.open();

				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();

				cencus = pegaDescricoes(jdbc, "TSICUS", "CODCENCUS", "DESCRCENCUS");
				projetos = pegaDescricoes(jdbc, "TCSPRJ", "CODPROJ", "IDENTIFICACAO");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				jdbc.closeSession();
				JapeSession.close(hnd);
			}

			// Payroll rows come from HashMap values, so their order follows the map rather than
			// the entry numbers, while provision rows keep list order.
			for (ContaContabil cContabil : ehProvisao ? contas : contasHash.values()) {
				JsonObject conta = new JsonObject();

				// These property names match what persistir reads back, for example TIPO, CREDITO,
				// DEBITO, NULANC and CODFUNC.
				conta.addProperty("CODFUNC", cContabil.getCodFunc());
				conta.addProperty("NOMEFUNC", cContabil.getNomeFunc());

				conta.addProperty("CODCONTA", cContabil.getCodConta());
				conta.addProperty("DESCRCTA", cContabil.getDescrConta());
				conta.addProperty("CODEMP", codEmp);
				conta.addProperty("CREDITO", cContabil.getVlrCredito());
				conta.addProperty("DEBITO", cContabil.getVlrDebito());
				conta.addProperty("CODCENCUS", cContabil.getCodCenCus());
				conta.addProperty("DESCRCENCUS", cencus.get(cContabil.getCodCenCus()));
				conta.addProperty("CODPROJ", cContabil.getCodProj());
				conta.addProperty("IDENTIFICACAO", projetos.get(cContabil.getCodProj()));
				conta.addProperty("CODHIST", cContabil.getCodHist());
				conta.addProperty("DESCRHIST", cContabil.getDescrHistorico());
				conta.addProperty("TIPO", cContabil.getTipo());
				conta.addProperty("CODCONPAR", cContabil.getCodConPar());
				conta.addProperty("NULANC", cContabil.getNuLanc());
				conta.addProperty("VLRPARCELA", cContabil.getVlrParcela());
				conta.addProperty("VLRBASE", cContabil.getVlrBase());
				conta.addProperty("EHCREDITO", cContabil.getEhCredito());

				contasJson.add(conta);
			}

			return contasJson;
		}

		public BigDecimal getCodFunc() {
			return codFunc;
		}

		public String getNomeFunc() {
			return nomeFunc;
		}

		public BigDecimal getCodConta() {
			return codConta;
		}

		public BigDecimal getVlrCredito() {
			return vlrCredito;
		}

		public void setVlrCredito(BigDecimal vlrCredito) {
			this.vlrCredito = vlrCredito;
		}

		public BigDecimal getVlrDebito() {
			return vlrDebito;
		}

		public BigDecimal getCodCenCus() {
			return codCenCus;
		}

		public BigDecimal getCodProj() {
			return codProj;
		}

		public BigDecimal getCodDep() {
			return codDep;
		}

		public void setVlrDebito(BigDecimal vlrDebito) {
			this.vlrDebito = vlrDebito;
		}

		public BigDecimal getCodHist() {
			return codHist;
		}

		public BigDecimal getCodConPar() {
			return codConPar;
		}

		public void setNuLanc(BigDecimal nuLanc) {
			this.nuLanc = nuLanc;
		}

		public BigDecimal getNuLanc() {
			return this.nuLanc;
		}

		public String getDescrConta() {
			return descrConta;
		}

		public void setDescrConta(String descrConta) {
			this.descrConta = descrConta;
		}

		public String getDescrHistorico() {
			return descrHistorico;
		}

		public String getDescrEvento() {
			return this.descrEvento;
		}

		public void setDescrHistorico(String descrHistorico) {
			this.descrHistorico = descrHistorico;
		}

		public String getTipo() {
			return tipo;
		}

		public String getTipoProvisao() {
			return tipoProvisao;
		}

		public BigDecimal getVlrParcela() {
			return vlrParcela;
		}

		public BigDecimal getVlrBase() {
			return vlrBase;
		}

		public BigDecimal getCodHistCredito() {
			return codHistCredito;
		}

		public BigDecimal getCodHistDebito() {
			return codHistDebito;
		}

		public boolean getEhCredito() {
			return this.ehCredito;
		}

		public void setEhCredito(boolean ehCredito) {
			this.ehCredito = ehCredito;
		}
	}
}
