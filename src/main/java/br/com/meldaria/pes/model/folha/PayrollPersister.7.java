/*
 * Reads payroll headers that match optional company, employee, reference date, payroll type and
 * sequence filters, and turns each one into a Payroll with its event lines. For types other than
 * "M" and "I", headers come from dynamic finders, and each header is then enriched with per-event
 * catalog lookups, calculation logs, provision items and averages. For "M" and "I", two native SQL
 * statements on TFPBSU and TFPFSU are built once. The event statement is then re-bound and re-run
 * for each header row. A JapeSession is opened on entry, and the finally block closes it together
 * with every statement and result set.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.medias.LinhaTFPNEWMED;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Payroll reader that reports progress as a StatusSubject; the teste flag decides which entities,
 * and which extra event fields, the finder path uses.
 */
public class PayrollPersister implements StatusSubject {

	private static final boolean trace = true;

	/**
	 * Defaults to false. When true, the finder path reads the "Teste" entities, passes the flag to
	 * the log lookup, and fills the audit fields of each event (typed flag, protection, user,
	 * alteration time).
	 */
	private boolean teste;

	/**
	 * Recupera as informações relativas a uma folha específica, a partir dos
	 * parâmetros recebidos.
	 * 
	 * @param codemp Código da empresa.
	 * @param codfunc Código do funcionário.
	 * @param dtref Data de referência da folha.
	 * @param tipFol Tipo da folha.
	 * @param order Ordenação.
	 * @param seqFolha Sequência da folha, ou -1 para não filtrar.
	 * @return As folhas encontradas.
	 * @throws Exception 
	 */
	public ArrayList<Payroll> recover(BigDecimal codemp, BigDecimal codfunc,
			Timestamp dtref, String tipFol, String order, int seqFolha) throws Exception {
		// The session opened here is closed in the finally block through its topmost handle, so
		// every exit path, including a rethrown exception, releases it.
		JapeSession.open();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The capacity of 30 is only a sizing hint; the list grows to hold every header found.
		ArrayList<Payroll> folhas = new ArrayList<Payroll>(30);

		NativeSql sqlBsu = null;
		NativeSql sqlFsu = null;

		ResultSet rsBsu = null;
		ResultSet rsFsu = null;

		try {
			// Only "M" and "I" take the native SQL branch. A null tipFol fails both equals checks
			// and so takes the finder path, with no type criterion at all.
			if (!"M".equals(tipFol) && !"I".equals(tipFol)) {
				StringBuilder bd = new StringBuilder("");
				ArrayList<Object> params = new ArrayList<Object>(4);
				// hasParams decides whether " AND " is needed before the next criterion. Example:
				// codfunc null, codemp 5 and dtref set give " this.CODEMP = ?  AND
				// this.REFERENCIA = ? ". If all four are null, the criteria string stays empty.
				boolean hasParams = false;
				if (codfunc != null) {
					bd.append(" this.CODFUNC = ? ");
					params.add(codfunc);
					hasParams = true;
				}
				if (codemp != null) {
					if (hasParams) {
						bd.append(" AND ");
					}
					bd.append(" this.CODEMP = ? ");
					params.add(codemp);
					hasParams = true;
				}
				if (dtref != null) {
					if (hasParams) {
						bd.append(" AND ");
					}
					bd.append(" this.REFERENCIA = ? ");
					params.add(dtref);
					hasParams = true;
				}
				if (tipFol != null) {
					if (hasParams) {
						bd.append(" AND ");
					}
					bd.append(" this.TIPFOLHA = ? ");
					params.add(tipFol);
				}
				// Values are added in the same order as their "?" placeholders, so the array
				// passed to the finder lines up positionally.
				params.trimToSize();
				Collection<PersistentLocalEntity> registroFolha;
				FinderWrapper auxFinder = null;
				// Both entity choices cap the result at 5000 rows. The optional order string is
				// passed through as the finder's ORDER BY.
				if (teste) {
					auxFinder = new FinderWrapper("BaseCalculoFolhaTeste",
						bd.toString(), params.toArray());
					auxFinder.setLimitedResultSize(5000);
					auxFinder.setMaxResults(5000);
					if (order != null) {
						auxFinder.setOrderBy(order);
					}
					registroFolha = dwfEntityFacade.findByDynamicFinderAsVO(auxFinder);
				} else {
					auxFinder = new FinderWrapper("BaseCalculoFolha", bd.
						toString(), params.toArray());
					auxFinder.setLimitedResultSize(5000);
					auxFinder.setMaxResults(5000);
					if (order != null) {
						auxFinder.setOrderBy(order);
					}
					registroFolha = dwfEntityFacade.findByDynamicFinderAsVO(auxFinder);
				}
				if (!registroFolha.isEmpty()) {
					Collection<PersistentLocalEntity> eventosFolha;
					DynamicVO basVO;
					Iterator<PersistentLocalEntity> it = registroFolha.iterator();
					while (it.hasNext()) {
						basVO = (DynamicVO)it.next();
						Payroll aux = new Payroll();
						aux.setCodEmp(basVO.asBigDecimal("CODEMP"));
						aux.setCodFunc(basVO.asBigDecimal("CODFUNC"));
						// A new SimpleDateFormat is built per call because the class keeps mutable
						// state. Dates become text such as "05/03/2024".
						aux.setDatPagto(new SimpleDateFormat("dd/MM/yyyy").format(basVO.asTimestamp("DTPAGAMENTO")));
						aux.setDatRef(new SimpleDateFormat("dd/MM/yyyy").format(basVO.asTimestamp("REFERENCIA")));
						aux.setDiasTrab(basVO.asBigDecimal("DIASTRAB"));
						aux.setIndMv(basVO.asBigDecimal("INDMV"));
						aux.setSalBase(basVO.asBigDecimal("SALBASE"));
						aux.setSalBruto(basVO.asBigDecimal("SALBRUTO"));
						aux.setSalLiq(basVO.asBigDecimal("SALLIQ"));
						aux.setTipFolha(basVO.asString("TIPFOLHA"));
						// For types "F", "1" and "2", the vacation days copy the worked days
						// truncated to an int. For example, DIASTRAB 15.5 gives 15.
						if (aux.getTipFolha().equals("F") || aux.getTipFolha().equals("1") || aux.getTipFolha().equals("2")) {
							aux.setDiasFerias(aux.getDiasTrab().intValue());
						}
						aux.setStatus(basVO.asBigDecimal("STATUS"));
						aux.setRecalcula(basVO.asString("RECALCULA"));
						aux.setCodUsu(basVO.asBigDecimal("CODUSU"));
						aux.setBloqueiaPortal("S".equals(basVO.asString("BLOQUEIAPORTALRH")));
						// EVENTOSINC is read only when the VO has the property and it is non-null.
						// Malformed JSON throws, reaches the outer catch and aborts the whole
						// call.
						if (basVO.containsProperty("EVENTOSINC") && basVO.asString("EVENTOSINC") != null) {
							JsonParser parser = new JsonParser();
							JsonObject jsonObject = parser.parse(basVO.asString("EVENTOSINC")).getAsJsonObject();
							aux.setEventosIncoporacaoFromJson(jsonObject);
						}
						// The char array round-trip gives back the same text. A null PARAMETROS
						// leaves params null instead of an empty JSON object.
						char[] parametros = null;
						if (basVO.asString("PARAMETROS") != null) {
							parametros = basVO.asString("PARAMETROS").toCharArray();
						}
						String cl = null;
						if (parametros != null) {
							cl = new String(parametros);
							JsonObject job = JsonUtils.convertStringToJsonObject(cl);
							aux.setParams(job);
						} else {
							aux.setParams(null);
						}
						// Events are matched to this header by its four key columns: company,
						// employee, reference and type.
						if (teste) {
							eventosFolha = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EventosFolhaTeste", "this.CODEMP = ? AND this.CODFUNC = ? AND this.REFERENCIA = ? AND this.TIPFOLHA= ?", new Object[] {
								basVO.asBigDecimal("CODEMP"), basVO.asBigDecimal("CODFUNC"), basVO.
								asTimestamp("REFERENCIA"), basVO.asString("TIPFOLHA") }));
						} else {
							eventosFolha = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EventosFolha", "this.CODEMP = ? AND this.CODFUNC = ? AND this.REFERENCIA = ? AND this.TIPFOLHA= ?", new Object[] {
								basVO.asBigDecimal("CODEMP"), basVO.asBigDecimal("CODFUNC"), basVO.
								asTimestamp("REFERENCIA"), basVO.asString("TIPFOLHA") }));
						}
						if (!eventosFolha.isEmpty()) {
							DynamicVO folVO;
							DynamicVO eve;
							PayrollItem itm;
							Iterator<PersistentLocalEntity> ite = eventosFolha.iterator();
							while (ite.hasNext()) {
								folVO = (DynamicVO)ite.next();
								// Each event line costs one extra primary-key lookup into
								// EventosPessoal for its description and flags. A header with 40
								// events therefore makes 40 additional lookups.
								eve = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EventosPessoal", folVO.
									asBigDecimal("CODEVENTO"));
								itm = new PayrollItem();
								itm.setDescEve(AnalyticUtils.upperCaseFirsts(eve.asString("DESCREVENTO")));
								itm.setBaseLiqEve(eve.asString("BASELIQUIDO"));
								itm.setAcumulador(eve.asString("ACUMULADOR"));
								itm.setCodEve(folVO.asBigDecimal("CODEVENTO"));
								itm.setIndEve(folVO.asBigDecimal("INDICE"));
								itm.setSeqEve(folVO.asInt("SEQUENCIA"));
								itm.setTipoEve(folVO.asInt("TIPEVENTO"));
								itm.setUnidEve(folVO.asString("UNIDADE"));
								itm.setValEve(folVO.asBigDecimal("VLREVENTO"));
								itm.setIncSobreMedias(eve.asString("INCSOBREMEDIAS"));
								itm.setIntegraCtb(eve.asString("INTEGRACTB"));
								itm.setImprimeHolerite(eve.asString("IMPHOLLERIT"));
								itm.setObs(folVO.asString("OBS"));
								itm.setDtRefOrig(folVO.asTimestamp("REFERENCIAORIG"));
								itm.setTipFolOrig(folVO.asString("TIPFOLHAORIG"));
								itm.setSeqOrigEve(folVO.asInt("SEQUENCIAORIG"));
								itm.setCodOrigEve(folVO.asBigDecimal("CODEVENTOORIG"));
								itm.setVlrOriEve(folVO.asBigDecimal("VLRORIGINAL"));
								// A missing original index is stored as zero rather than null.
								itm.setIndOrigEve(folVO.asBigDecimal("INDORIGINAL") == null ? BigDecimal.ZERO : folVO.asBigDecimal("INDORIGINAL"));
								if (teste) {
									itm.setDigitadoEve(folVO.asString("DIGITADO"));
									itm.setProtegido(folVO.asString("PROTEGIDO"));
									itm.setCodUsuEve(folVO.asBigDecimal("CODUSU"));
									itm.setUsadoESocial(folVO.asString("USADOESOCIAL"));
									// The user-name lookup runs only when the event carries a user
									// code, so events without one keep no name.
									if (itm.getCodUsuEve() != null) {
										DynamicVO nomeusuVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", itm.getCodUsuEve());
										itm.setNomeUsuEve(nomeusuVO.asString("NOMEUSU"));
									}
									itm.setDhalterEve(folVO.asTimestamp("DHALTER"));
								}
								aux.addEvento(itm);
							}
						}
						// Each JSON object in the returned array becomes one FolhaExceptionData
						// attached to the payroll. A null or empty array adds no errors.
						JsonArray logs = getLogfolha(dwfEntityFacade.
							getJdbcWrapper(), basVO.asBigDecimal("CODEMP"), basVO.
							asBigDecimal("CODFUNC"), basVO.asString("TIPFOLHA"), basVO.
							asTimestamp("REFERENCIA"), teste);
						if (logs != null && logs.size() > 0) {
							JsonObject errJo;
							FolhaExceptionData fed;
							Iterator<JsonElement> ite = logs.iterator();
							while (ite.hasNext()) {
								errJo = ite.next().getAsJsonObject();
								fed = new FolhaExceptionData();
								fed.setCodEmp(JsonUtils.getBigDecimal(errJo, "CODEMP"));
								fed.setCodana(JsonUtils.getBigDecimal(errJo, "CODANA"));
								fed.setCodFunc(JsonUtils.getBigDecimal(errJo, "CODFUNC"));
								fed.setErrorCode(JsonUtils.getInt(errJo, "CODERRO"));
								fed.setErrorType(JsonUtils.getInt(errJo, "TIPERRO"));
								fed.setProblem(JsonUtils.getString(errJo, "PROBLEMA"));
								// The log stores the reference as a string, so it is converted
								// back to a Timestamp through TimeUtils.
								fed.setReferencia(TimeUtils.toTimestamp(JsonUtils.getString(errJo, "REFERENCIA")));
								// The stack trace is set only when the log has one, so the default
								// value in FolhaExceptionData is kept otherwise.
								if (JsonUtils.getString(errJo, "STRACE") != null) {
									fed.setSTrace(JsonUtils.getString(errJo, "STRACE"));
								}
								fed.setTipFolha(JsonUtils.getString(errJo, "TIPFOLHA"));
								fed.setDismiss(JsonUtils.getString(errJo, "DISMISS"));
								fed.setTabelaTeste(JsonUtils.getString(errJo, "TABELATESTE"));
								aux.addErro(fed);
							}
						}
						// Provisions and averages each sit in their own try block. A failure there
						// is only traced and printed, and the header is still added. Failures in
						// events or logs, by contrast, propagate and abort the call.
						NativeSql provisaoSql = null;
						ResultSet resProvisao = null;
						try {
							// setProvision runs only after the query loop finishes, so a failed
							// provision query leaves the payroll with no provision at all rather
							// than a partial one.
							PayrollProvision provision = new PayrollProvision(basVO.asBigDecimal("CODEMP"), basVO.
								asBigDecimal("CODFUNC"), basVO.asTimestamp("REFERENCIA"));
							provisaoSql = new NativeSql(dwfEntityFacade.
								getJdbcWrapper(), BibliotecaFolha.class, "sql/queProvisao.sql");
							provisaoSql.setNamedParameter("CODEMP", basVO.asBigDecimal("CODEMP"));
							provisaoSql.setNamedParameter("CODFUNC", basVO.asBigDecimal("CODFUNC"));
							provisaoSql.setNamedParameter("REFERENCIA", basVO.asTimestamp("REFERENCIA"));
							resProvisao = provisaoSql.executeQuery();
							while (resProvisao.next()) {
								PayrollProvisionItem provisionItem = new PayrollProvisionItem();
								provisionItem.setCodConta(resProvisao.getBigDecimal("CODCTACTB"));
								provisionItem.setDiasFerias(resProvisao.getBigDecimal("DIASFERIAS"));
								provisionItem.setMesesDireito(resProvisao.getBigDecimal("MESDIREITO"));
								provisionItem.setTipProvisao(resProvisao.getString("TIPPROVISAO"));
								provisionItem.setSalBase(resProvisao.getBigDecimal("VLRSALARIO"));
								provisionItem.setValorBaixa(resProvisao.getBigDecimal("BAIXA"));
								provisionItem.setValorBase(resProvisao.getBigDecimal("VLRBASE"));
								provisionItem.setValorIncorporacao(resProvisao.getBigDecimal("VLRINCORPORACAO"));
								provisionItem.setValorMedia(resProvisao.getBigDecimal("VLRMEDIA"));
								provisionItem.setValorParcela(resProvisao.getBigDecimal("VLRPARCELA"));
								// The CREDITO column becomes the provision value, and BAIXA above
								// becomes the write-off value.
								provisionItem.setValorProvisao(resProvisao.getBigDecimal("CREDITO"));
								provisionItem.setValorSaldo(resProvisao.getBigDecimal("SALDO"));
								provision.getProvisionItems().add(provisionItem);
							}
							aux.setProvision(provision);
						} catch (Exception e) {
							trace("N\u00e3o foi poss\u00edvel recuperar as informa\u00e7\u00f5es de provis\u00e3o para o funcion\u00e1rio");
							e.printStackTrace();
						} finally {
							// The null checks let this cleanup run even when the failure happened
							// before the statement or result set was created.
							if (provisaoSql != null) {
								NativeSql.releaseResources(provisaoSql);
								provisaoSql = null;
							}
							if (resProvisao != null) {
								resProvisao.close();
								resProvisao = null;
							}
						}
						NativeSql mediasSql = null;
						ResultSet resMedias = null;
						try {
							mediasSql = new NativeSql(dwfEntityFacade.
								getJdbcWrapper());
							// Averages are matched on ORIGEM, which holds the payroll type of the
							// header.
							mediasSql.appendSql("SELECT * FROM TFPNEWMED WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND ORIGEM = :TIPFOLHA");
							mediasSql.setNamedParameter("CODEMP", basVO.asBigDecimal("CODEMP"));
							mediasSql.setNamedParameter("CODFUNC", basVO.asBigDecimal("CODFUNC"));
							mediasSql.setNamedParameter("REFERENCIA", basVO.asTimestamp("REFERENCIA"));
							mediasSql.setNamedParameter("TIPFOLHA", basVO.asString("TIPFOLHA"));
							resMedias = mediasSql.executeQuery();
							while (resMedias.next()) {
								LinhaTFPNEWMED media = new LinhaTFPNEWMED();
								media.setCodEmp(resMedias.getBigDecimal("CODEMP"));
								media.setCodFunc(resMedias.getBigDecimal("CODFUNC"));
								media.setCodUsu(resMedias.getBigDecimal("CODUSU"));
								media.setReferencia(resMedias.getTimestamp("REFERENCIA"));
								media.setCodEvento(resMedias.getBigDecimal("CODEVENTO"));
								media.setSalBaseMedia(resMedias.getBigDecimal("SALBASEMEDIA"));
								media.setTipoMedia(resMedias.getString("TIPOMEDIA"));
								media.setOrigem(resMedias.getString("ORIGEM"));
								// The twelve monthly columns map to zero-based slots, for example
								// VLR03 to index 2. MESANO and IND follow the same numbering.
								media.setVlr(0, resMedias.getBigDecimal("VLR01"));
								media.setVlr(1, resMedias.getBigDecimal("VLR02"));
								media.setVlr(2, resMedias.getBigDecimal("VLR03"));
								media.setVlr(3, resMedias.getBigDecimal("VLR04"));
								media.setVlr(4, resMedias.getBigDecimal("VLR05"));
								media.setVlr(5, resMedias.getBigDecimal("VLR06"));
								media.setVlr(6, resMedias.getBigDecimal("VLR07"));
								media.setVlr(7, resMedias.getBigDecimal("VLR08"));
								media.setVlr(8, resMedias.getBigDecimal("VLR09"));
								media.setVlr(9, resMedias.getBigDecimal("VLR10"));
								media.setVlr(10, resMedias.getBigDecimal("VLR11"));
								media.setVlr(11, resMedias.getBigDecimal("VLR12"));
								media.setMesAno(0, resMedias.getString("MESANO01"));
								media.setMesAno(1, resMedias.getString("MESANO02"));
								media.setMesAno(2, resMedias.getString("MESANO03"));
								media.setMesAno(3, resMedias.getString("MESANO04"));
								media.setMesAno(4, resMedias.getString("MESANO05"));
								media.setMesAno(5, resMedias.getString("MESANO06"));
								media.setMesAno(6, resMedias.getString("MESANO07"));
								media.setMesAno(7, resMedias.getString("MESANO08"));
								media.setMesAno(8, resMedias.getString("MESANO09"));
								media.setMesAno(9, resMedias.getString("MESANO10"));
								media.setMesAno(10, resMedias.getString("MESANO11"));
								media.setMesAno(11, resMedias.getString("MESANO12"));
								media.setInd(0, resMedias.getBigDecimal("IND01"));
								media.setInd(1, resMedias.getBigDecimal("IND02"));
								media.setInd(2, resMedias.getBigDecimal("IND03"));
								media.setInd(3, resMedias.getBigDecimal("IND04"));
								media.setInd(4, resMedias.getBigDecimal("IND05"));
								media.setInd(5, resMedias.getBigDecimal("IND06"));
								media.setInd(6, resMedias.getBigDecimal("IND07"));
								media.setInd(7, resMedias.getBigDecimal("IND08"));
								media.setInd(8, resMedias.getBigDecimal("IND09"));
								media.setInd(9, resMedias.getBigDecimal("IND10"));
								media.setInd(10, resMedias.getBigDecimal("IND11"));
								media.setInd(11, resMedias.getBigDecimal("IND12"));
								media.setTotal(resMedias.getBigDecimal("TOTAL"));
								media.setMedia(resMedias.getBigDecimal("MEDIA"));
								// These three columns are stored as strings and parsed by
								// LinhaTFPNEWMED's own FromString setters.
								media.setMesParticipaFromString(resMedias.getString("MESPARTICIPA"));
								media.setINPCFromString(resMedias.getString("INPC"));
								media.setIGPMFromString(resMedias.getString("IGPM"));
								media.setEhMediaEspecial(resMedias.getString("EHMEDIAESPECIAL"));
								media.setMesFerias(resMedias.getBigDecimal("MESFERIAS"));
								aux.addMedia(media);
							}
						} catch (Exception e) {
							trace("N\u00e3o foi poss\u00edvel recupar as informa\u00e7\u00f5es de m\u00e9dias para o funcion\u00e1rio");
							e.printStackTrace();
						} finally {
							if (mediasSql != null) {
								NativeSql.releaseResources(mediasSql);
								mediasSql = null;
							}
							if (resMedias != null) {
								resMedias.close();
								resMedias = null;
							}
						}
						// The number of decimal places used when displaying event indexes is read
						// from the parameter once for each header.
						aux.setFpTruncIndEve(MGECoreParameter.getParameterAsInt("br.com.meldaria.folha.qtd.casas.decimais.indice.evento.visual"));
						// The header is added only after events, logs, provisions and averages
						// have been attached.
						folhas.add(aux);
					}
				}
			} else {
				// Statement reuse lets the event query be prepared once and run again for each
				// header with freshly bound parameters.
				sqlBsu = new NativeSql(dwfEntityFacade.getJdbcWrapper());
				sqlBsu.setReuseStatements(true);
				// This branch selects fewer columns than the finder path, so INDMV, RECALCULA,
				// BLOQUEIAPORTALRH and EVENTOSINC are not read from the row.
				sqlBsu.appendSql("SELECT CODEMP, CODFUNC, DTPAGAMENTO, REFERENCIA, DIASTRAB, SALBASE, SALBRUTO, SALLIQ, TIPFOLHA, STATUS, CODUSU, SEQFOLHA, PARAMETROS");
				sqlBsu.appendSql(" FROM TFPBSU WHERE ");

				sqlFsu = new NativeSql(dwfEntityFacade.getJdbcWrapper());
				sqlFsu.setReuseStatements(true);
				// Joining TFPEVE brings the event catalog fields into the same row, which avoids
				// the per-event primary-key lookup of the finder path.
				sqlFsu.appendSql("SELECT EVE.CODEVENTO, EVE.CODFORM, EVE.REFLEXIVOS, EVE.IDENTIFICACAO, EVE.DESCREVENTO, EVE.BASELIQUIDO, EVE.ACUMULADOR, FSU.INDICE, FSU.SEQUENCIA, EVE.TIPEVENTO, EVE.UNIDADE, FSU.VLREVENTO, EVE.INCSOBREMEDIAS, ");
				sqlFsu.appendSql("EVE.INTEGRACTB, EVE.PROTEGIDO, EVE.USADOESOCIAL, REFERENCIAORIG, TIPFOLHAORIG ");
				sqlFsu.appendSql("FROM TFPFSU FSU INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FSU.CODEVENTO WHERE ");

				Payroll aux;
				boolean hasParams = false;
				// Each active filter is appended to both statements with the same named parameter,
				// so headers and events are restricted alike.
				if (codfunc != null) {
					sqlBsu.appendSql(" CODFUNC = :CODFUNC ");
					sqlFsu.appendSql(" CODFUNC = :CODFUNC ");

					sqlBsu.setNamedParameter("CODFUNC", codfunc);
					sqlFsu.setNamedParameter("CODFUNC", codfunc);
					hasParams = true;
				}
				if (codemp != null) {
					if (hasParams) {
						sqlBsu.appendSql(" AND ");
					}
					sqlBsu.appendSql(" CODEMP = :CODEMP ");
					sqlBsu.setNamedParameter("CODEMP", codemp);

					if (hasParams) {
						sqlFsu.appendSql(" AND ");
					}
					sqlFsu.appendSql(" CODEMP = :CODEMP ");
					sqlFsu.setNamedParameter("CODEMP", codemp);
					hasParams = true;
				}
				if (dtref != null) {
					if (hasParams) {
						sqlBsu.appendSql(" AND ");
					}
					sqlBsu.appendSql(" REFERENCIA = :REFERENCIA ");
					sqlBsu.setNamedParameter("REFERENCIA", dtref);

					if (hasParams) {
						sqlFsu.appendSql(" AND ");
					}
					sqlFsu.appendSql(" REFERENCIA = :REFERENCIA ");
					sqlFsu.setNamedParameter("REFERENCIA", dtref);
					hasParams = true;
				}
				if (tipFol != null) {
					if (hasParams) {
						sqlBsu.appendSql(" AND ");
					}
					sqlBsu.appendSql(" TIPFOLHA = :TIPFOLHA ");
					sqlBsu.setNamedParameter("TIPFOLHA", "N");

					if (hasParams) {
						sqlFsu.appendSql(" AND ");
					}
					sqlFsu.appendSql(" TIPFOLHA = :TIPFOLHA ");
					sqlFsu.setNamedParameter("TIPFOLHA", "N");
					hasParams = true;
				}
				// A seqFolha of -1 means no sequence filter; any other value, including 0, is
				// applied.
				if (seqFolha != -1) {
					if (hasParams) {
						sqlBsu.appendSql(" AND ");
					}
					sqlBsu.appendSql(" SEQFOLHA = :SEQFOLHA ");
					sqlBsu.setNamedParameter("SEQFOLHA", seqFolha);
					if (hasParams) {
						sqlFsu.appendSql(" AND ");
					}
					sqlFsu.appendSql(" SEQFOLHA = :SEQFOLHA");
					sqlFsu.setNamedParameter("SEQFOLHA", seqFolha);
					hasParams = true;
				}
				// The per-header key clause below is always appended, so " AND " is needed only
				// when at least one filter clause already precedes it.
				if (hasParams) {
					sqlFsu.appendSql(" AND ");
				}
				sqlFsu.appendSql(" FSU.CODEMP = :HCODEMP AND FSU.CODFUNC = :HCODFUNC AND FSU.REFERENCIA = :HREFERENCIA AND FSU.TIPFOLHA = :HTIPFOLHA ");
				// HSEMSEQ set to 'S' turns off the sequence check. A header with a null SEQFOLHA
				// gets "S" and matches events of any sequence. With a sequence of 2 it gets "N",
				// and only events with FSU.SEQFOLHA 2 match.
				sqlFsu.appendSql(" AND (:HSEMSEQ = 'S' OR FSU.SEQFOLHA = :HSEQFOLHA) ");
				rsBsu = sqlBsu.executeQuery();

				while (rsBsu.next()) {
					aux = new Payroll();
					aux.setCodEmp(rsBsu.getBigDecimal("CODEMP"));
					aux.setCodFunc(rsBsu.getBigDecimal("CODFUNC"));
					aux.setDatPagto(new SimpleDateFormat("dd/MM/yyyy")
							.format(rsBsu.getTimestamp("DTPAGAMENTO")));
					aux.setDatRef(new SimpleDateFormat("dd/MM/yyyy")
							.format(rsBsu.getTimestamp("REFERENCIA")));
					aux.setDiasTrab(rsBsu.getBigDecimal("DIASTRAB"));
					aux.setSalBase(rsBsu.getBigDecimal("SALBASE"));
					aux.setSalBruto(rsBsu.getBigDecimal("SALBRUTO"));
					aux.setSalLiq(rsBsu.getBigDecimal("SALLIQ"));
					aux.setTipFolha(rsBsu.getString("TIPFOLHA"));
					if (aux.getTipFolha().equals("F") || aux.getTipFolha().equals("1") || aux.getTipFolha().equals("2")) {
						aux.setDiasFerias(aux.getDiasTrab().intValue());
					}
					aux.setStatus(rsBsu.getBigDecimal("STATUS"));
					// This branch always marks the payroll with recalcula "0" and records the
					// header's sequence, which the finder path does not read.
					aux.setRecalcula("0");
					aux.setCodUsu(rsBsu.getBigDecimal("CODUSU"));
					aux.setSeqFolha(rsBsu.getInt("SEQFOLHA"));

					// Params are reset first, so a null PARAMETROS column leaves them null.
					aux.setParams(null);
					String params = rsBsu.getString("PARAMETROS");
					if (params != null) {
						aux.setParams(JsonUtils.convertStringToJsonObject(params));
					}

					// The event query is keyed to this header, and also filtered by FSU.SEQFOLHA
					// when the header has a sequence.
					sqlFsu.setNamedParameter("HCODEMP", rsBsu.getBigDecimal("CODEMP"));
					sqlFsu.setNamedParameter("HCODFUNC", rsBsu.getBigDecimal("CODFUNC"));
					sqlFsu.setNamedParameter("HREFERENCIA", rsBsu.getTimestamp("REFERENCIA"));
					sqlFsu.setNamedParameter("HTIPFOLHA", rsBsu.getString("TIPFOLHA"));
					sqlFsu.setNamedParameter("HSEMSEQ", rsBsu.getBigDecimal("SEQFOLHA") == null ? "S" : "N");
					// getInt returns 0 for a SQL null, but that value is ignored because HSEMSEQ
					// is "S" in that case.
					sqlFsu.setNamedParameter("HSEQFOLHA", rsBsu.getInt("SEQFOLHA"));
					rsFsu = sqlFsu.executeQuery();

					while (rsFsu.next()) {
						PayrollItem itm = new PayrollItem();
						itm.setDescEve(AnalyticUtils.upperCaseFirsts(rsFsu.getString("DESCREVENTO")));
						itm.setBaseLiqEve(rsFsu.getString("BASELIQUIDO"));
						itm.setAcumulador(rsFsu.getString("ACUMULADOR"));
						itm.setCodEve(rsFsu.getBigDecimal("CODEVENTO"));
						itm.setCodForm(rsFsu.getBigDecimal("CODFORM"));
						itm.setReflexivos(rsFsu.getString("REFLEXIVOS"));
						itm.setIdentificacao(rsFsu.getString("IDENTIFICACAO"));
						itm.setIndEve(rsFsu.getBigDecimal("INDICE"));
						itm.setSeqEve(rsFsu.getInt("SEQUENCIA"));
						itm.setTipoEve(rsFsu.getInt("TIPEVENTO"));
						itm.setUnidEve(rsFsu.getString("UNIDADE"));
						itm.setValEve(rsFsu.getBigDecimal("VLREVENTO"));
						itm.setIncSobreMedias(rsFsu.getString("INCSOBREMEDIAS"));
						itm.setIntegraCtb(rsFsu.getString("INTEGRACTB"));
						itm.setProtegido(rsFsu.getString("PROTEGIDO"));
						itm.setUsadoESocial(rsFsu.getString("USADOESOCIAL"));
						itm.setDtRefOrig(rsFsu.getTimestamp("REFERENCIAORIG"));
						itm.setTipFolOrig(rsFsu.getString("TIPFOLHAORIG"));
						aux.addEvento(itm);
					}
					// Each per-header result set is closed before the next header runs the query
					// again. The finally block closes only the last one left open.
					rsFsu.close();
					folhas.add(aux);
				}
			}
		} catch (Exception e) {
			// The stack trace is printed and the same exception is rethrown, so the caller still
			// sees the failure after cleanup runs.
			e.printStackTrace();
			throw e;
		} finally {
			// The session is closed first, and then the statements and result sets are released.
			// Null checks cover failures that happened before they were created.
			JapeSession.close(JapeSession.getCurrentSession().getTopMostHandle());
			if (sqlBsu != null) {
				NativeSql.releaseResources(sqlBsu);
				sqlBsu = null;
			}
			if (sqlFsu != null) {
				NativeSql.releaseResources(sqlFsu);
				sqlFsu = null;
			}
			if (rsBsu != null) {
				rsBsu.close();
				rsBsu = null;
			}
			if (rsFsu != null) {
				rsFsu.close();
				rsFsu = null;
			}
		}
		// An empty list means no header matched the filters; the method never returns null.
		return folhas;
	}
}
