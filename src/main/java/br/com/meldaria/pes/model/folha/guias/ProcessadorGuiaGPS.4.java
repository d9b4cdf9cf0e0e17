package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import com.sun.rowset.CachedRowSetImpl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;

/**
 * Builds GPS (social security contribution guide) data from payroll. Each row of queCampos that
 * finds a company record yields one entry; the shared NativeSql and row-set fields are mutated per
 * row, so one instance must not run processa concurrently.
 */
public class ProcessadorGuiaGPS {
	/**
	 * SimpleDateFormat is not thread-safe; it is only used for the progress log lines.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	private GuiaParams params;
	private Timestamp dtIni = null;
	private Timestamp dtFim = null;
	private String codEmpList = "";
	private String codDepList = "";
	private String funcsFolCondition = "";
	private String strEventosSESTSENAT = "(-1)";
	private String strEventosProlabore = "(-1)";
	private String regFiscal = "";
	private String excecaoRegFis = "";
	private String tipoFolNFR = "";

	private NativeSql queCampos = null;
	private ResultSet rsCampos = null;
	private NativeSql queSomas = null;
	private String queSomasQuery = "";
	private NativeSql queLotacao = null;
	private NativeSql queEmpresa = null;
	private ResultSet rsEmpresa = null;
	private NativeSql queDepartamento = null;
	private NativeSql queSENAT = null;
	private NativeSql queContribuintes = null;
	private ResultSet rsEmpDeducoes = null;
	private CachedRowSetImpl rsVarsDinamicas = null;
	private CachedRowSetImpl rsIndividuais = null;
	private CachedRowSetImpl rsSESTSENAT = null;
	boolean booEmpresa = false;
	boolean booDepto = false;
	boolean booEhReceitaBruta = false;
	boolean temNextEmp = false;
	BigDecimal codRegFis = null;
	BigDecimal fatorFAP = BigDecimal.ZERO;
	JsonArray dadosIndividuais;

	/**
	 * Returns one JSON entry per company row found. When resumo is true each entry lists labelled
	 * totals, and a final entry with codemp 0 holds the sums over all companies. When resumo is
	 * false, per-employee data is also appended to dadosIndividuais. Throws PES_E00773 when no
	 * company row produced output.
	 */
	public JsonArray processa(int divGrau, boolean resumo) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonArray result = new JsonArray();
		DecimalFormat df = new DecimalFormat("0.00");
		try {
			boolean gerou = false;
			System.out.println("[GPS] Initializing... " + this.sdf.format(TimeUtils.getNow()));
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			// initialize receives params.depGrau while every later call in this loop uses the
			// divGrau argument.
			initialize(jdbc, params.depGrau, resumo);
			System.out.println("[GPS] Processing... " + this.sdf.format(TimeUtils.getNow()));
			BigDecimal inssRecBrutaGeral = BigDecimal.ZERO;
			BigDecimal inssEmpresaGeral = BigDecimal.ZERO;
			BigDecimal ratAjustadoGeral = BigDecimal.ZERO;
			BigDecimal ratAgentesGeral = BigDecimal.ZERO;
			BigDecimal vlrRetidoGeral = BigDecimal.ZERO;
			BigDecimal lei9876Geral = BigDecimal.ZERO;
			BigDecimal vlrCompensacoesGeral = BigDecimal.ZERO;
			BigDecimal salFamiliaGeral = BigDecimal.ZERO;
			BigDecimal licGestanteGeral = BigDecimal.ZERO;
			BigDecimal vlrRetencaoNFGeral = BigDecimal.ZERO;
			BigDecimal vlrCompensacoesNFGeral = BigDecimal.ZERO;
			BigDecimal totalParcialGeral = BigDecimal.ZERO;
			BigDecimal vlrOutrosGeral = BigDecimal.ZERO;
			BigDecimal vlrTotalGeral = BigDecimal.ZERO;
			BigDecimal vlrRetencaoNextRefGeral = BigDecimal.ZERO;
			BigDecimal vlrCompensacoesNextRefGeral = BigDecimal.ZERO;
			// Each accumulator below gets one addition per company processed, and only when resumo
			// is true; otherwise they stay at zero.
			this.rsCampos = queCampos.executeQuery();
			while (this.rsCampos.next()) {
				BigDecimal codEmp = this.rsCampos.getBigDecimal("CODEMP");
				BigDecimal codDep = BigDecimal.ZERO;
				if (booDepto)
					codDep = this.rsCampos.getBigDecimal("CODDEP");
				// -1 stays in place only when reading CODPARC throws; the query may not include
				// that column.
				BigDecimal codParc = BigDecimal.valueOf(-1L);
				try {
					codParc = this.rsCampos.getBigDecimal("CODPARC");
				} catch (Exception exception) {
					// CODPARC is not always part of the query
				}
				// idAjuste and excecaoRegFis are fixed to 136 and "N" for every company. The local
				// excecaoRegFis shadows the field of the same name.
				BigDecimal idAjuste = BigDecimal.valueOf(136L);
				String excecaoRegFis = "N";
				Timestamp datRef = params.dataRef;
				// replaceQuery edits the shared SQL text, so these substitutions carry over to the
				// next company row. A marker that was already replaced on an earlier row is no
				// longer present to match.
				replaceQuery(this.queLotacao, ":CODEMP", this.codEmpList);
				ResultSet rsLot = null;
				try {
					rsLot = this.queLotacao.executeQuery();
					// When a lotação code exists, the company query is keyed by it. Otherwise it
					// is keyed by CODEMP. The swap is done in both directions because the SQL text
					// persists between rows.
					if (rsLot.next() && rsLot.getBigDecimal("COD_LOTACAO") != null) {
						replaceQuery(this.queEmpresa, ":CODEMP", ":CODLOTACAO");
						this.queEmpresa.setNamedParameter("CODLOTACAO", rsLot.getBigDecimal("COD_LOTACAO"));
					} else {
						replaceQuery(this.queEmpresa, ":CODLOTACAO", ":CODEMP");
						this.queEmpresa.setNamedParameter("CODEMP", codEmp);
					}
				} catch (Exception ex) {
					throw ex;
				} finally {
					DBUtils.closeConnections(rsLot);
				}
				this.rsEmpresa = this.queEmpresa.executeQuery();
				// Companies with no row in queEmpresa are skipped entirely and do not count toward
				// gerou.
				if (this.rsEmpresa.next()) {
					this.temNextEmp = true;
					this.codRegFis = this.rsEmpresa.getBigDecimal("CODREGFIS");
					if (this.booDepto) {
						this.queDepartamento.setNamedParameter("REFERENCIA", this.dtIni);
						this.queDepartamento.setNamedParameter("CODDEP", codDep);
						this.queDepartamento.setNamedParameter("DIVMULT", divGrau);
					}
					this.queSomas.setNamedParameter("DATFIM", this.dtFim);
					this.queSomas.setNamedParameter("REFERENCIA", datRef);
					this.queSomas.setNamedParameter("CODEMP", codEmp);
					// The somas SQL text is captured only the first time, so later rows reuse the
					// text from the first company.
					if ("".equals(this.queSomasQuery))
						this.queSomasQuery = this.queSomas.getSqlBuf().toString();
					carregarEventos(jdbc, codEmp, codDep, divGrau, codParc, datRef, this.regFiscal,
							idAjuste, excecaoRegFis);
					if (this.booEmpresa && params.groupByMatriz)
						replaceQuery(this.queSENAT, "/*INSS*/",
								" OR FOL.CODEMP IN (SELECT CODEMP FROM TSIEMP WHERE CODEMPMATRIZ = :CODEMP)");
					replaceQuery(this.queSENAT, "/* FILTRO TIPFOLHA */",
							" AND FOL.TIPFOLHA IN (" + this.tipoFolNFR + ")");
					if (this.booDepto)
						replaceQuery(this.queSENAT, "/* FILTRO CODDEP */",
								"AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT  = :CODDEP) OR (:CODDEP = -1))");
					// An empty event list becomes IN (-1) so the IN clause stays valid and matches
					// no event.
					if ("".equals(this.strEventosSESTSENAT)) {
						replaceQuery(this.queSENAT, "/* FILTRO EVENTOS */", " AND FOL.CODEVENTO IN (-1)");
					} else {
						replaceQuery(this.queSENAT, "/* FILTRO EVENTOS */",
								" AND FOL.CODEVENTO IN " + this.strEventosSESTSENAT);
					}
					this.queSENAT.setNamedParameter("REFERENCIA", datRef);
					// Pro-labore is looked up only when its event list is non-empty. With the
					// default "(-1)" the lookup still runs, and it yields zero when nothing
					// matches.
					if (!"".equals(this.strEventosProlabore)) {
						if (!"".equals(this.codEmpList))
							replaceQuery(this.queContribuintes, "/*FILTRO CODEMP*/",
									" AND FOL.CODEMP IN " + this.codEmpList);
						replaceQuery(this.queSENAT, "/* FILTRO TIPFOLHA */",
								" AND FOL.TIPFOLHA IN (" + this.tipoFolNFR + ")");
						if (this.params.funcsGPS != null
								&& !"".equals(JsonUtils.getString(params.funcsGPS, "CODFUNCS")))
							replaceQuery(this.queSENAT, "/* FILTRO FUNCS */", this.funcsFolCondition);
						if (!"".equals(this.codDepList) && this.booDepto) {
							replaceQuery(this.queSENAT, "/* FILTRO CODDEP */",
									"AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT  = :CODDEP) OR (:CODDEP = -1)) ");
							this.queContribuintes.setNamedParameter("DIVMULT", divGrau);
						}
						replaceQuery(this.queContribuintes, "/* FILTRO EVENTOS */",
								" AND FOL.CODEVENTO IN " + this.strEventosProlabore);
						this.queContribuintes.setNamedParameter("REFERENCIA", this.dtIni);
						// The macro translation converts the query's macros to the connection's
						// dialect. It must run after all the replacements above and before
						// executeQuery.
						MacroTranslator.translate(jdbc.getDialect(), this.queContribuintes.getSqlBuf());
						ResultSet rsContribuintes = null;
						try {
							rsContribuintes = this.queContribuintes.executeQuery();
							BigDecimal valor = BigDecimal.ZERO;
							// With no row the pro-labore value is zero. A row with a NULL VALOR is
							// written as null.
							if (rsContribuintes.next())
								valor = rsContribuintes.getBigDecimal("VALOR");
							this.rsVarsDinamicas.updateBigDecimal("VLRPROLABORE", valor);
						} catch (Exception e) {
							throw e;
						} finally {
							DBUtils.closeConnections(rsContribuintes);
						}
					}
					buildRegFiscal(jdbc, this.codRegFis);
					dadosINSSEmpresa(
							jdbc,
							codEmp,
							codDep,
							divGrau,
							codParc,
							idAjuste,
							this.regFiscal,
							excecaoRegFis,
							datRef);
					// For gross-revenue taxation (receita bruta), the individual-contributor
					// calculation is skipped.
					if (!this.booEhReceitaBruta)
						calculaContribuinteIndividual(jdbc, codEmp, codDep, divGrau, codParc, datRef);
					preparaVariaveisGPS(params.dataRef, resumo);
					JsonObject obj = null;
					// Registers these row sets under the names calculateFields uses, so they must
					// be registered before calculateFields is called.
					addDataProviderAsResultSetTypeProvider(this.rsIndividuais, "QueIndividuais");
					addDataProviderAsResultSetTypeProvider(this.rsSESTSENAT, "QueSESTSENAT");
					addDataProviderAsResultSetTypeProvider(this.rsEmpDeducoes, "QueEmpDeducoes");
					addDataProviderAsResultSetTypeProvider(this.rsEmpresa, "QueEmpresa");
					// In resumo mode this object is replaced below by the labelled summary.
					obj = calculateFields();
					if (resumo) {
						boolean booUsaCompensacao = params.usaCompensacao;
						boolean booUsaRetencao = params.usaRetencao;
						boolean booDecTercComNormal = params.comNormal;
						boolean booDecTerc = params.decTerc;
						JsonArray campos = new JsonArray();
						JsonObject retencaoNF = null;
						if (booUsaRetencao)
							retencaoNF = getRetencaoNF(jdbc, datRef, codEmp, codParc, booDecTerc, booDecTercComNormal);
						BigDecimal inssReceitaBruta = getINSSReceitaBruta(jdbc, datRef, this.codRegFis,
								booDecTerc, booDecTercComNormal);
						inssRecBrutaGeral = inssRecBrutaGeral.add(inssReceitaBruta);
						BigDecimal inssEmpresa = this.rsVarsDinamicas.getBigDecimal("INSSEMPRESA");
						inssEmpresaGeral = inssEmpresaGeral.add(inssEmpresa);
						BigDecimal ratAjustado = this.rsVarsDinamicas.getBigDecimal("VLRSEGURO");
						ratAjustadoGeral = ratAjustadoGeral.add(ratAjustado);
						BigDecimal ratAgentes = this.rsVarsDinamicas.getBigDecimal("VALORRAT");
						ratAgentesGeral = ratAgentesGeral.add(ratAgentes);
						BigDecimal vlrRetido = this.rsVarsDinamicas.getBigDecimal("SEGURADOS");
						vlrRetidoGeral = vlrRetidoGeral.add(vlrRetido);
						BigDecimal lei9876 = this.rsVarsDinamicas.getBigDecimal("VALORLEI9876");
						lei9876Geral = lei9876Geral.add(lei9876);
						BigDecimal vlrDeducoes = getDeducoes(jdbc, datRef, codEmp, codParc);
						vlrCompensacoesGeral = vlrCompensacoesGeral.add(vlrDeducoes);
						BigDecimal salFamilia = this.rsVarsDinamicas.getBigDecimal("SALFAMILIA");
						salFamiliaGeral = salFamiliaGeral.add(salFamilia);
						BigDecimal licGestante = this.rsVarsDinamicas.getBigDecimal("NATALIDADE");
						licGestanteGeral = licGestanteGeral.add(licGestante);
						BigDecimal vlrRetencaoNF = BigDecimal.ZERO;
						if (retencaoNF != null)
							vlrRetencaoNF = JsonUtils.getBigDecimal(retencaoNF, "VLRRETENCAO");
						vlrRetencaoNFGeral = vlrRetencaoNFGeral.add(vlrRetencaoNF);
						BigDecimal vlrCompensacoesNF = BigDecimal.ZERO;
						if (booUsaCompensacao)
							vlrCompensacoesNF = getSaldoGPS(jdbc, datRef, codEmp, codParc);
						vlrCompensacoesNFGeral = vlrCompensacoesNFGeral.add(vlrCompensacoesNF);
						BigDecimal totalParcial = this.rsVarsDinamicas.getBigDecimal("CAMPO06");
						totalParcialGeral = totalParcialGeral.add(totalParcial);
						BigDecimal vlrOutros = this.rsVarsDinamicas.getBigDecimal("CAMPO09");
						vlrOutrosGeral = vlrOutrosGeral.add(vlrOutros);
						BigDecimal totalGeral = BigDecimal.ZERO;
						// CAMPO06 and CAMPO09 are null-guarded here, but the accumulators above
						// add them unguarded, so a null in either throws a NullPointerException.
						totalGeral = totalGeral.add(this.rsVarsDinamicas.getBigDecimal("CAMPO06") != null
								? this.rsVarsDinamicas.getBigDecimal("CAMPO06") : BigDecimal.ZERO);
						totalGeral = totalGeral.add(this.rsVarsDinamicas.getBigDecimal("CAMPO09") != null
								? this.rsVarsDinamicas.getBigDecimal("CAMPO09") : BigDecimal.ZERO);
						totalGeral = totalGeral.add(inssReceitaBruta);
						vlrTotalGeral = vlrTotalGeral.add(totalGeral);
						BigDecimal vlrRetencaoNextRef = BigDecimal.ZERO;
						if (retencaoNF != null)
							vlrRetencaoNextRef = JsonUtils.getBigDecimal(retencaoNF, "SALDOPROXIMOMES");
						vlrRetencaoNextRefGeral = vlrRetencaoNextRefGeral.add(vlrRetencaoNextRef);
						BigDecimal vlrCompensacoesNextRef = BigDecimal.ZERO;
						if (booUsaCompensacao)
							vlrCompensacoesNextRef = getSaldoCompensacao(jdbc, datRef, codEmp, codParc);
						// The compensation carried to the next month is the prior compensation
						// balance plus credits minus debits, floored at zero. Example: balance
						// 100, credits 300, debits 350 gives 50. With debits of 500 the result
						// would be -100, which is floored to 0.
						BigDecimal somaDebitos = BigDecimal.ZERO;
						BigDecimal somaCreditos = BigDecimal.ZERO;
						somaDebitos = somaDebitos.add(inssReceitaBruta).add(inssEmpresa).add(ratAjustado)
								.add(ratAgentes).add(vlrRetido);
						somaCreditos = somaCreditos.add(vlrDeducoes).add(vlrCompensacoesNF).add(salFamilia)
								.add(licGestante).add(vlrRetencaoNF);
						vlrCompensacoesNextRef = vlrCompensacoesNextRef.add(somaCreditos.subtract(somaDebitos));
						if (vlrCompensacoesNextRef.compareTo(BigDecimal.ZERO) == -1)
							vlrCompensacoesNextRef = BigDecimal.ZERO;
						vlrCompensacoesNextRefGeral = vlrCompensacoesNextRefGeral.add(vlrCompensacoesNextRef);
						campos.add(getJson("CAMPO 6:", null));
						// The INSS Receita Bruta line appears per company only when
						// FPNOVORESUMOFOL is "N". The general summary always includes it.
						if ("N".equals(FolhaUtils.getParameterByKey("FPNOVORESUMOFOL", true)))
							campos.add(getJson("INSS Receita Bruta:", inssReceitaBruta));
						campos.add(getJson("Parte Empresa:", inssEmpresa));
						campos.add(getJson("RAT Ajustado FAP: " + df.format(this.fatorFAP) + ":", ratAjustado));
						campos.add(getJson("RAT Agentes Nocivos:", ratAgentes));
						campos.add(getJson("Vlr Retido Segurados:", vlrRetido));
						campos.add(getJson("Compensações:", vlrDeducoes));
						campos.add(getJson("Compensação N.Fs mês anterior:", vlrCompensacoesNF));
						campos.add(getJson("Salário Família:", salFamilia));
						campos.add(getJson("Licença Gestante:", licGestante));
						campos.add(getJson("Valor Retenções nas N.Fs:", vlrRetencaoNF));
						campos.add(getJson("Total:", totalParcial));
						campos.add(getJson("CAMPO 9:", null));
						campos.add(getJson("Outros:", vlrOutros));
						campos.add(getJson("CAMPO 11:", null));
						campos.add(getJson("Total:", totalGeral));
						campos.add(getJson("Saldo valor retenção:", vlrRetencaoNextRef));
						campos.add(getJson("Saldo valor compensação:", vlrCompensacoesNextRef));
						obj = null;
						obj = new JsonObject();
						obj.addProperty("codemp", Integer.valueOf(codEmp.intValue()));
						obj.add("campos", campos);
					}
					if (!resumo) {
						JsonArray dados = new JsonArray();
						// When grouping by the head office (matriz), employee data is collected
						// for every company returned by getEmpresas rather than only the current
						// codEmp.
						if (this.params.groupByMatriz) {
							JsonArray empresas = getEmpresas(jdbc);
							Iterator<JsonElement> ite = empresas.iterator();
							while (ite.hasNext()) {
								JsonObject empresa = ite.next().getAsJsonObject();
								BigDecimal codigoEmpresa = JsonUtils.getBigDecimal(empresa, "value");
								dados.addAll(getDadosIndividuais(codigoEmpresa, codDep, divGrau,
										codParc, idAjuste, datRef, jdbc));
							}
						} else {
							dados = getDadosIndividuais(
									codEmp,
									codDep,
									divGrau,
									codParc,
									idAjuste,
									datRef,
									jdbc);
						}
						JsonObject dado = new JsonObject();
						dado.add("funcionarios", dados);
						dado.addProperty("tipoFolha", this.tipoFolNFR);
						// dadosINSSEmpresa runs a second time here; this call's return value is
						// used as the exempt-value block.
						JsonObject vlrIsento = dadosINSSEmpresa(
								jdbc,
								codEmp,
								codDep,
								divGrau,
								codParc,
								idAjuste,
								this.regFiscal,
								excecaoRegFis,
								datRef);
						dado.add("vlrIsento", vlrIsento);
						this.dadosIndividuais.add(dado);
					}
					// In non-resumo mode obj still holds the result of calculateFields.
					result.add(obj);
					gerou = true;
					// The dynamic variables are cleared so the next company does not inherit these
					// values.
					zeraVarsDinamicas();
				}
				// The company result set is closed on every row, including rows with no company
				// match.
				this.rsEmpresa.close();
			}
			this.rsCampos.close();
			if (resumo) {
				JsonArray campos = new JsonArray();
				campos.add(getJson("CAMPO 6:", null));
				campos.add(getJson("INSS Receita Bruta:", inssRecBrutaGeral));
				campos.add(getJson("Parte Empresa:", inssEmpresaGeral));
				campos.add(getJson("RAT Ajustado FAP: " + df.format(this.fatorFAP) + ":", ratAjustadoGeral));
				campos.add(getJson("RAT Agentes Nocivos:", ratAgentesGeral));
				campos.add(getJson("Vlr Retido Segurados:", vlrRetidoGeral));
				campos.add(getJson("Compensações:", vlrCompensacoesGeral));
				campos.add(getJson("Salário Famlia:", salFamiliaGeral));
				campos.add(getJson("Licença Gestante:", licGestanteGeral));
				campos.add(getJson("Valor Retenções nas N.Fs:", vlrRetencaoNFGeral));
				campos.add(getJson("Compensação N.Fs mês anterior:", vlrCompensacoesNFGeral));
				campos.add(getJson("Total:", totalParcialGeral));
				campos.add(getJson("CAMPO 9:", null));
				campos.add(getJson("Outros:", vlrOutrosGeral));
				campos.add(getJson("CAMPO 11:", null));
				campos.add(getJson("Total:", vlrTotalGeral));
				campos.add(getJson("Saldo valor reteno para a próxima competência:", vlrRetencaoNextRefGeral));
				campos.add(
						getJson("Saldo valor compensação para a próxima competência:", vlrCompensacoesNextRefGeral));
				JsonObject obj = new JsonObject();
				obj.addProperty("codemp", Integer.valueOf(0));
				obj.add("campos", campos);
				result.add(obj);
			}
			System.out.println("[GPS] Done! " + this.sdf.format(TimeUtils.getNow()));
			// Raising this error inside the try still runs the finally block, so the session and
			// connection are closed.
			if (!gerou)
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00773",
						new Exception("Nenhum registro encontrado para a Guia GPS"));
		} catch (Exception e) {
			throw e;
		} finally {
			// terminate runs before the connection and session are closed, and it also runs on
			// failure.
			terminate();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return result;
	}

}
