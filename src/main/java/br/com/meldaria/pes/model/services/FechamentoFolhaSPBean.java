/*
 * Closes a monthly payroll for the selected companies and serves the read-only checks that come
 * before closing. fechaFolha reads the companies and the reference date from the request. It
 * snapshots fiscal-regime rows into TFPHFI, calculation rules into TFPREGCALCHIST and employee
 * data into TFPHFU, then writes each payroll event into that month's column of the yearly
 * AcumuladoAno entity. Next it carries fixed movements and the TFPFAI and value tables forward,
 * marks TFPBAS closed and moves TFPEMP to the next reference. All of this runs on one JdbcWrapper
 * per request, and any exception yields an error response and a rollback-only transaction.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.fechamento.AcumuladoAno;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.FuncionarioHelper;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionBean;

/**
 * Has no per-request instance state. Each public entry point opens its own JapeSession and
 * connection and closes them in its finally block. The only shared state is the two month maps,
 * which are filled once in the static block and only read afterwards.
 */
public class FechamentoFolhaSPBean extends BaseSPBean implements SessionBean {

	private static final long	serialVersionUID	= 7080807005548825581L;

	/**
	 * Both maps are keyed by the two-digit month ("01" to "12"). Each value is a select-list
	 * fragment with a fixed alias, so the accumulated-year query can always read the current
	 * month's value column as VALOR and its index column as INDICE. For example, "03" maps to
	 * "ACU.VLRMARCO AS VALOR" and "ACU.INDMARCO AS INDICE".
	 */
	private static HashMap<String, String>	mapMesValorAcu		= new HashMap<>();
	private static HashMap<String, String>	mapMesIndiceAcu		= new HashMap<>();

	static {
		// Valores
		mapMesValorAcu.put("01", "ACU.VLRJANEIRO AS VALOR");
		mapMesValorAcu.put("02", "ACU.VLRFEVEREIRO AS VALOR");
		mapMesValorAcu.put("03", "ACU.VLRMARCO AS VALOR");
		mapMesValorAcu.put("04", "ACU.VLRABRIL AS VALOR");
		mapMesValorAcu.put("05", "ACU.VLRMAIO AS VALOR");
		mapMesValorAcu.put("06", "ACU.VLRJUNHO AS VALOR");
		mapMesValorAcu.put("07", "ACU.VLRJULHO AS VALOR");
		mapMesValorAcu.put("08", "ACU.VLRAGOSTO AS VALOR");
		mapMesValorAcu.put("09", "ACU.VLRSETEMBRO AS VALOR");
		mapMesValorAcu.put("10", "ACU.VLROUTUBRO AS VALOR");
		mapMesValorAcu.put("11", "ACU.VLRNOVEMBRO AS VALOR");
		mapMesValorAcu.put("12", "ACU.VLRDEZEMBRO AS VALOR");

		// Índices
		mapMesIndiceAcu.put("01", "ACU.INDJANEIRO AS INDICE");
		mapMesIndiceAcu.put("02", "ACU.INDFEVEREIRO AS INDICE");
		mapMesIndiceAcu.put("03", "ACU.INDMARCO AS INDICE");
		mapMesIndiceAcu.put("04", "ACU.INDABRIL AS INDICE");
		mapMesIndiceAcu.put("05", "ACU.INDMAIO AS INDICE");
		mapMesIndiceAcu.put("06", "ACU.INDJUNHO AS INDICE");
		mapMesIndiceAcu.put("07", "ACU.INDJULHO AS INDICE");
		mapMesIndiceAcu.put("08", "ACU.INDAGOSTO AS INDICE");
		mapMesIndiceAcu.put("09", "ACU.INDSETEMBRO AS INDICE");
		mapMesIndiceAcu.put("10", "ACU.INDOUTUBRO AS INDICE");
		mapMesIndiceAcu.put("11", "ACU.INDNOVEMBRO AS INDICE");
		mapMesIndiceAcu.put("12", "ACU.INDDEZEMBRO AS INDICE");
	}

	/**
	 * Closes the payroll for the reference in answer.REFERENCIA and every company in
	 * answer.EMPRESASSELECIONADAS. The steps run in a fixed order: read the open payroll events,
	 * snapshot TFPHFI, TFPREGCALCHIST and TFPHFU, merge the events into AcumuladoAno, copy fixed
	 * movements, roll TFPFAI and the value table forward, mark TFPBAS closed, and finally advance
	 * TFPEMP and the social-site data. Every step writes through the same jdbc session, so a
	 * rollback-only mark undoes them together. The JSON response is set in finally whether the
	 * close succeeds or fails.
	 */
	public void fechaFolha(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();
		ResultSet resFolha = null;
		ResultSet resAcu = null;
		ResultSet resFuncFolha = null;
		NativeSql sqlAcumulado = null;
		NativeSql sqlFolha = null;
		NativeSql sqlFuncFolha = null;
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			// This entry point takes its connection from the DWF facade and opens the session
			// explicitly. The same facade is used below to find and create AcumuladoAno entities,
			// so entity writes and native SQL share one session.
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject answer = JsonUtils.getJsonObject(requestBody, "answer");
			JsonArray empresas = JsonUtils.getJsonArray(answer, "EMPRESASSELECIONADAS");
			Timestamp referencia = JsonUtils.getTimestamp(answer, "REFERENCIA");
			// The year string becomes the ANO of each AcumuladoAno record. The month is
			// zero-padded to two digits to match the map keys: a month number of 3 becomes "03",
			// and 11 stays "11". A month outside 01 to 12 finds no map entry, so the indexOf call
			// below throws a NullPointerException and the catch block builds the error response.
			String ano = Integer.valueOf(TimeUtils.getYear(referencia)).toString();
			int mesInt = TimeUtils.getMonth(referencia);
			String mes = mesInt <= 9 ? "0" + mesInt : "" + mesInt;
			String acuValorMesAsValor = mapMesValorAcu.get(mes);
			String acuIndMesAsIndice = mapMesIndiceAcu.get(mes);
			// The bare column name is cut out of the map fragment. For "ACU.VLRJANEIRO AS VALOR",
			// the dot is at index 3, so inicio becomes 4. "AS" starts at 15, so fim becomes 14,
			// and substring(4, 14) gives "VLRJANEIRO". The same positions are reused on the index
			// fragment because "IND" and "VLR" have the same length, which gives "INDJANEIRO". The
			// trim() guards against any leftover space.
			int inicio = acuValorMesAsValor.indexOf(".");
			int fim = acuValorMesAsValor.indexOf("AS");
			inicio++;
			fim--;

			String vlrMes = acuValorMesAsValor.substring(inicio, fim).trim();
			String indMes = acuIndMesAsIndice.substring(inicio, fim).trim();

			// Throws IllegalArgumentException for a non-numeric CODEMP before any statement runs.
			// The resulting comma list is spliced straight into several IN clauses below.
			String codEmps = getCodempsAsString(empresas);

			List<String> funcsLancadosHfu = new ArrayList<>();

			// Pega todas as folhas de pagamento dentre todas as empresas selecionadas no fechamento
			sqlFolha = getFolhas(jdbc, codEmps, referencia);
			// This runs before any write, and it selects only TFPBAS rows whose STATUS is not 1.
			// The final UPDATE sets STATUS to 1 for the same reference and companies, so the
			// events of an already closed payroll are not accumulated a second time.
			resFolha = sqlFolha.executeQuery();

			// Insere empresas no TFPHFI
			insereTFPHFI(jdbc, empresas, referencia);

			// Insere historico do TFPREGCALC
			insertTFPREGCALC(jdbc, referencia);

			// Insere funcionarios que participaram da folha no TFPHFU
			sqlFuncFolha = getFuncFolhas(jdbc, codEmps, referencia);
			// Lists every TFPBAS row for the reference and companies, whatever its STATUS. Each
			// row drives one TFPHFU insert or update in the loop below.
			resFuncFolha = sqlFuncFolha.executeQuery();

			// Preparação do statement para o acumulado
			sqlAcumulado = new NativeSql(jdbc);
			// The accumulated-year lookup is prepared once and its statement reused for every
			// payroll event. The two month fragments are bound as named parameters, so only the
			// key parameters change per event.
			sqlAcumulado.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queAcumuladoAno.sql"));
			sqlAcumulado.setReuseStatements(true);
			sqlAcumulado.setNamedParameter("acuValorMesAsValor", acuValorMesAsValor);
			sqlAcumulado.setNamedParameter("acuIndMesAsIndice", acuIndMesAsIndice);

			// Any exception here is printed and rethrown, which aborts the whole close through the
			// outer catch.
			while (resFuncFolha.next()) {
				try {
					Boolean ehFolhaReaberta = false;
					Integer statusFolha = resFuncFolha.getInt("STATUS");

					// getInt gives 0 for a NULL STATUS, so only a stored 7 marks the payroll as
					// reopened. For such rows, neither the update nor the insert of TFPHFU runs,
					// and the existing history is left untouched.
					if (statusFolha.equals(7)) {
						ehFolhaReaberta = true; // A folha foi reaberta
					}

					// No final do mes, sera copiado os dados dos históricos de FUN para HFU
					if (!ehFolhaReaberta && existeHfuLancada(jdbc, referencia, resFuncFolha.getBigDecimal("CODEMP"), resFuncFolha.getBigDecimal("CODFUNC"))) {
						// Atualiza o histórico do mes
						updateHfu(jdbc, referencia, resFuncFolha.getBigDecimal("CODEMP"), resFuncFolha.getBigDecimal("CODFUNC"));

						// The key is logged and recorded as "CODEMP:CODFUNC", for example "1:250".
						System.out.println("Processada HFU da folha: '" + resFuncFolha.getBigDecimal("CODEMP") + ":" + resFuncFolha.getBigDecimal("CODFUNC") + "'");
						funcsLancadosHfu.add(resFuncFolha.getBigDecimal("CODEMP") + ":" + resFuncFolha.getBigDecimal("CODFUNC"));
					} else if (!ehFolhaReaberta) {
						// Used when no TFPHFU row exists yet for this employee and reference.
						// insertHfu may still insert nothing if its TFPFUN query finds no
						// qualifying employee.
						insertHfu(jdbc, referencia, resFuncFolha.getBigDecimal("CODEMP"), resFuncFolha.getBigDecimal("CODFUNC"));

						System.out.println("Processada HFU da folha: '" + resFuncFolha.getBigDecimal("CODEMP") + ":" + resFuncFolha.getBigDecimal("CODFUNC") + "'");
						funcsLancadosHfu.add(resFuncFolha.getBigDecimal("CODEMP") + ":" + resFuncFolha.getBigDecimal("CODFUNC"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			}

			// Each row is one payroll event: an employee, event, type and sequence. Its value and
			// index are written into the current month's columns of that year's accumulated
			// record, creating the record when it is missing.
			while (resFolha.next()) {
				AcumuladoAno acumuladoAnoDaFolha = new AcumuladoAno(resFolha.getString("CODEMP"), resFolha	.getString("CODFUNC"), ano,
						resFolha.getString("TIPEVENTO"), resFolha.getString("SEQUENCIA"), resFolha.getString("CODEVENTO"), resFolha.getString("VLREVENTO"),
						resFolha.getString("UNIDADE"), resFolha.getString("INDICE"));

				sqlAcumulado.setNamedParameter("CODEMP", acumuladoAnoDaFolha.getCodEmp());
				sqlAcumulado.setNamedParameter("CODFUNC", acumuladoAnoDaFolha.getCodFunc());
				sqlAcumulado.setNamedParameter("ANO", acumuladoAnoDaFolha.getAno());
				sqlAcumulado.setNamedParameter("CODEVENTO", acumuladoAnoDaFolha.getCodEvento());
				sqlAcumulado.setNamedParameter("TIPEVENTO", acumuladoAnoDaFolha.getTipEvento());
				sqlAcumulado.setNamedParameter("SEQUENCIA", acumuladoAnoDaFolha.getSequencia());

				// Controla dos recursos do resultset
				resAcu = sqlAcumulado.executeQuery();
				// Only existence matters here. The result set is closed at once so the reused
				// statement can run again for the next event, and nulling it keeps the finally
				// block from closing it twice.
				boolean temAcu = resAcu.next();
				resAcu.close();
				resAcu = null;

				// The primary key is passed in the order CODEMP, CODFUNC, CODEVENTO, TIPEVENTO,
				// SEQUENCIA, ANO, which differs from the order the lookup parameters are bound in.
				// Only the current month's value and index columns and CODUSU are overwritten; the
				// other months keep their stored values.
				if (temAcu) {
					// Precisa dar merge
					PersistentLocalEntity registroAcu = dwfFacade.findEntityByPrimaryKey("AcumuladoAno", new Object[] {
							new BigDecimal(acumuladoAnoDaFolha.getCodEmp()),
							new BigDecimal(acumuladoAnoDaFolha.getCodFunc()),
							new BigDecimal(acumuladoAnoDaFolha.getCodEvento()),
							new BigDecimal(acumuladoAnoDaFolha.getTipEvento()),
							new BigDecimal(acumuladoAnoDaFolha.getSequencia()),
							new BigDecimal(acumuladoAnoDaFolha.getAno())
					});

					// vlrMes and indMes hold property names such as "VLRJANEIRO" and "INDJANEIRO",
					// derived above. A new month therefore needs matching entries in both static
					// maps and matching entity properties.
					DynamicVO regAcu = (DynamicVO) registroAcu.getValueObject();
					regAcu.setProperty(vlrMes, new BigDecimal(acumuladoAnoDaFolha.getValorEvento()));
					regAcu.setProperty(indMes, new BigDecimal(acumuladoAnoDaFolha.getIndice()));
					regAcu.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
					registroAcu.setValueObject((EntityVO) regAcu);
				} else {
					// Cria o acumulado do ano com os valores do mes
					DynamicVO acuVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcumuladoAno");

					acuVO.setProperty("CODEMP", new BigDecimal(acumuladoAnoDaFolha.getCodEmp()));
					acuVO.setProperty("CODFUNC", new BigDecimal(acumuladoAnoDaFolha.getCodFunc()));
					acuVO.setProperty("CODEVENTO", new BigDecimal(acumuladoAnoDaFolha.getCodEvento()));
					acuVO.setProperty("TIPEVENTO", new BigDecimal(acumuladoAnoDaFolha.getTipEvento()));
					acuVO.setProperty("SEQUENCIA", new BigDecimal(acumuladoAnoDaFolha.getSequencia()));
					acuVO.setProperty("ANO", new BigDecimal(acumuladoAnoDaFolha.getAno()));
					acuVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
					acuVO.setProperty(vlrMes, new BigDecimal(acumuladoAnoDaFolha.getValorEvento()));
					acuVO.setProperty(indMes, new BigDecimal(acumuladoAnoDaFolha.getIndice()));
					dwfFacade.createEntity("AcumuladoAno", (EntityVO) acuVO);
				}
			}

			// Copia os movimentos fixos do TFPMOV para o proximo mes.
			copiarMovFixos(jdbc, referencia, codEmps);

			// One NativeSql object is reused for the next four statements. After each
			// executeUpdate, releaseResources frees the statement and resetSqlBuf empties the text
			// so the next SQL can be appended.
			sql = new NativeSql(jdbc);

			// atualiza TFPFAI
			sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queInsertTabFaixaProxRef.sql"));
			// The resource SQL carries DATAATUAL and NEWREF comment markers, replaced with
			// dialect-specific functions. The Oracle branch uses SYSDATE and ADD_MONTHS, and the
			// other branch uses GETDATE and DATEADD, the T-SQL forms. In both cases the new row's
			// reference is FAI.REFERENCIA plus one month.
			if (jdbc.isOracle()) {
				sql.replaceSQLComment("DATAATUAL", "SYSDATE");
				sql.replaceSQLComment("NEWREF", "ADD_MONTHS(FAI.REFERENCIA,1)");
			} else {
				sql.replaceSQLComment("DATAATUAL", "GETDATE()");
				sql.replaceSQLComment("NEWREF", "DATEADD(month, 1, FAI.REFERENCIA)");
			}

			sql.setNamedParameter("REFERENCIA", referencia);
			sql.executeUpdate();
			NativeSql.releaseResources(sql);
			sql.resetSqlBuf();

			// atualiza valores para proxima referencia
			sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queInsertValProxRef.sql"));
			if (jdbc.isOracle()) {
				sql.replaceSQLComment("DATAATUAL", "SYSDATE");
				sql.replaceSQLComment("NEWREF", "ADD_MONTHS(VAL.REFERENCIA,1)");
			} else {
				sql.replaceSQLComment("DATAATUAL", "GETDATE()");
				sql.replaceSQLComment("NEWREF", "DATEADD(month, 1, VAL.REFERENCIA)");
			}
			sql.replaceSQLComment("CODEMPS", codEmps);

			sql.executeUpdate();
			NativeSql.releaseResources(sql);
			sql.resetSqlBuf();

			// STATUS = 1 is what getFolhas excludes, so after this update the same reference and
			// companies yield no events for accumulation.
			sql.appendSql("UPDATE TFPBAS SET STATUS = 1 WHERE REFERENCIA = :REFERENCIA AND CODEMP IN(");
			sql.appendSql(codEmps);
			sql.appendSql(")");
			sql.executeUpdate();
			NativeSql.releaseResources(sql);
			sql.resetSqlBuf();

			StringBuffer aux_query = new StringBuffer();
			aux_query.append("UPDATE TFPEMP SET REFERENCIA = :REFERENCIA WHERE CODEMP IN(");
			aux_query.append(codEmps);
			aux_query.append(")");
			sql.appendSql(aux_query.toString());
			// proximaRef is computed with the same TimeUtils.dataAdd(referencia, 1, 2) call that
			// copiarMovFixos uses for its new reference. TFPEMP and the copied TFPMOV rows
			// therefore point to the same next reference.
			Timestamp proximaRef = TimeUtils.dataAdd(referencia, 1, 2);
			sql.setNamedParameter("REFERENCIA", proximaRef);
			sql.executeUpdate();
			NativeSql.releaseResources(sql);
			sql.resetSqlBuf();

			// Registra informacoes no site social
			FuncionarioHelper.atualizaSiteSocial(jdbc, proximaRef);

			response.addProperty("SUCESS", true);
		} catch (Exception e) {
			// Any failure in the steps above ends here. The response becomes an error object built
			// from the exception, and when an EJB context is present the container transaction is
			// marked rollback-only, so the partial writes are not committed.
			response = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# fechar a folha.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set before cleanup so the caller gets it even if closing a resource
			// throws. Each statement and result set is released only if it was created, which
			// covers a failure at any step.
			ctx.setJsonResponse(response);
			if (sqlAcumulado != null) {
				NativeSql.releaseResources(sqlAcumulado);
				sqlAcumulado = null;
			}
			if (resAcu != null) {
				resAcu.close();
				resAcu = null;
			}
			if (sqlFolha != null) {
				NativeSql.releaseResources(sqlFolha);
				sqlFolha = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (resFolha != null) {
				resFolha.close();
				resFolha = null;
			}
			if (resFuncFolha != null) {
				resFuncFolha.close();
				resFuncFolha = null;
			}
			if (sqlFuncFolha != null) {
				NativeSql.releaseResources(sqlFuncFolha);
				sqlFuncFolha = null;
			}
			// Closes the jdbc session and the JapeSession handle last, after every statement and
			// result set is released.
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Carries fixed movements forward from ref to the next reference. A TFPMOV row is copied when
	 * all of these hold: MANTEMPROXIMAREF is 'S', TIPMOV is 'F', PRAZOTOTAL is null or at most 0,
	 * the employee has a TFPBAS row at ref, and no row with the same key exists yet at the new
	 * reference. The SELECT and INSERT statements are each prepared once and reused for every
	 * company and row.
	 */
	private void copiarMovFixos(JdbcWrapper jdbc, Timestamp ref, String emps) throws Exception {
		NativeSql sqlSelect = null;
		NativeSql sqlInsert = null;
		StringBuilder sbInsert = new StringBuilder();
		ResultSet rs = null;

		sbInsert.append(" INSERT INTO TFPMOV(REFERENCIA, CODEMP, CODFUNC, TIPMOV, CODEVENTO, SEQUENCIA, TIPEVENTO, VLRMOV, INDICE, UNIDADE, PRAZO, PRAZOTOTAL, OBS, MANTEMPROXIMAREF, DTALTER, CODUSU, CODPARCPENS, TIPFOLHAFIXO) ");
		sbInsert.append(" VALUES (:REFERENCIA, :CODEMP, :CODFUNC, :TIPMOV, :CODEVENTO, :SEQUENCIA, :TIPEVENTO, :VLRMOV, :INDICE, :UNIDADE, :PRAZO, :PRAZOTOTAL, :OBS, :MANTEMPROXIMAREF, :DTALTER, :CODUSU, :CODPARCPENS, :TIPFOLHAFIXO) ");

		// emps is the validated comma list. For example, "12,15" gives two passes of the loop,
		// with CODEMP 12 and then 15.
		String[] empresas = emps.split(",");

		int i = 0;
		Timestamp newRef = TimeUtils.dataAdd(ref, 1, 2);

		try {
			sqlSelect = new NativeSql(jdbc);
			sqlSelect.appendSql("SELECT MOV.CODEMP "); // 0
			sqlSelect.appendSql(" ,MOV.CODFUNC "); // 1
			sqlSelect.appendSql(" ,MOV.TIPMOV "); // 2
			sqlSelect.appendSql(" ,MOV.CODEVENTO "); // 3
			sqlSelect.appendSql(" ,MOV.SEQUENCIA "); // 4
			sqlSelect.appendSql(" ,MOV.TIPEVENTO "); // 5
			sqlSelect.appendSql(" ,MOV.VLRMOV "); // 6
			sqlSelect.appendSql(" ,MOV.INDICE "); // 7
			sqlSelect.appendSql(" ,MOV.UNIDADE "); // 8
			sqlSelect.appendSql(" ,MOV.PRAZO "); // 9
			sqlSelect.appendSql(" ,MOV.PRAZOTOTAL "); // 10
			sqlSelect.appendSql(" ,MOV.OBS "); // 11
			sqlSelect.appendSql(" ,MOV.MANTEMPROXIMAREF "); // 12
			sqlSelect.appendSql(" ,MOV.CODUSU "); // 13
			sqlSelect.appendSql(" ,MOV.CODPARCPENS "); // 14
			sqlSelect.appendSql(" ,MOV.TIPFOLHAFIXO "); // 15
			sqlSelect.appendSql(" FROM TFPMOV MOV ");
			sqlSelect.appendSql(" WHERE ");
			sqlSelect.appendSql("    MOV.MANTEMPROXIMAREF = 'S'  ");
			sqlSelect.appendSql("    AND MOV.REFERENCIA =:REFERENCIA  ");
			sqlSelect.appendSql("    AND MOV.TIPMOV = 'F' ");
			// Movements with a positive total term are left out here, so only open-ended fixed
			// movements are repeated.
			sqlSelect.appendSql("    AND (MOV.PRAZOTOTAL IS NULL OR MOV.PRAZOTOTAL <= 0) ");
			sqlSelect.appendSql("    AND EXISTS ( ");
			sqlSelect.appendSql("    \t\tSELECT 1 FROM TFPBAS BAS ");
			sqlSelect.appendSql("            WHERE MOV.CODEMP = BAS.CODEMP ");
			sqlSelect.appendSql("            AND MOV.CODFUNC = BAS.CODFUNC ");
			sqlSelect.appendSql("            AND MOV.REFERENCIA = BAS.REFERENCIA) ");
			// Skips movements already present at the new reference with the same company,
			// employee, event, sequence and movement type. Running the close again therefore adds
			// no duplicates.
			sqlSelect.appendSql("    AND NOT EXISTS (SELECT 1 FROM TFPMOV M ");
			sqlSelect.appendSql("            WHERE MOV.CODEMP = M.CODEMP ");
			sqlSelect.appendSql("            AND MOV.CODFUNC = M.CODFUNC ");
			sqlSelect.appendSql("            AND MOV.CODEVENTO = M.CODEVENTO ");
			sqlSelect.appendSql("            AND MOV.SEQUENCIA = M.SEQUENCIA ");
			sqlSelect.appendSql("            AND MOV.TIPMOV = M.TIPMOV ");
			sqlSelect.appendSql("            AND M.REFERENCIA = :NOVAREF) ");
			// CODEMP is the only parameter that changes per company. REFERENCIA and NOVAREF are
			// bound once before the loop.
			sqlSelect.appendSql("    AND CODEMP = :CODEMP ");

			sqlSelect.setNamedParameter("REFERENCIA", ref);
			sqlSelect.setNamedParameter("NOVAREF", newRef);
			sqlSelect.setReuseStatements(true);

			sqlInsert = new NativeSql(jdbc);
			sqlInsert.appendSql(sbInsert.toString());
			sqlInsert.setReuseStatements(true);

			for (i = 0; i < empresas.length; i++) {
				BigDecimal codEmp = new BigDecimal(empresas[i]);
				sqlSelect.setNamedParameter("CODEMP", codEmp);

				rs = sqlSelect.executeQuery();

				while (rs.next()) {
					// Muda a referencia e atualiza a dt da mudanca
					sqlInsert.setNamedParameter("REFERENCIA", newRef);
					// CODEMP comes from the loop variable rather than the row; the SELECT
					// restricts rows to that company, so both are equal.
					sqlInsert.setNamedParameter("CODEMP", codEmp);
					sqlInsert.setNamedParameter("CODFUNC", rs.getBigDecimal("CODFUNC"));
					sqlInsert.setNamedParameter("TIPMOV", rs.getString("TIPMOV"));
					sqlInsert.setNamedParameter("CODEVENTO", rs.getBigDecimal("CODEVENTO"));
					sqlInsert.setNamedParameter("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
					sqlInsert.setNamedParameter("TIPEVENTO", rs.getBigDecimal("TIPEVENTO"));
					sqlInsert.setNamedParameter("VLRMOV", rs.getBigDecimal("VLRMOV"));
					sqlInsert.setNamedParameter("INDICE", rs.getBigDecimal("INDICE"));
					sqlInsert.setNamedParameter("UNIDADE", rs.getString("UNIDADE"));
					sqlInsert.setNamedParameter("PRAZO", rs.getBigDecimal("PRAZO"));
					sqlInsert.setNamedParameter("PRAZOTOTAL", rs.getBigDecimal("PRAZOTOTAL"));
					sqlInsert.setNamedParameter("OBS", rs.getString("OBS"));
					sqlInsert.setNamedParameter("MANTEMPROXIMAREF", rs.getString("MANTEMPROXIMAREF"));
					// DTALTER is stamped with the current time instead of being copied from the
					// source row. CODUSU keeps the source row's user.
					sqlInsert.setNamedParameter("DTALTER", TimeUtils.getNow());
					sqlInsert.setNamedParameter("CODUSU", rs.getBigDecimal("CODUSU"));
					sqlInsert.setNamedParameter("CODPARCPENS", rs.getBigDecimal("CODPARCPENS"));
					sqlInsert.setNamedParameter("TIPFOLHAFIXO", rs.getString("TIPFOLHAFIXO"));

					sqlInsert.executeUpdate();
					// Clears the bound values after each insert so no value from one row can carry
					// over to the next.
					sqlInsert.cleanParameters();
				}

				// Each company's result set is closed before the next query on the reused
				// statement. Setting rs to null lets the finally block skip it.
				try {
					rs.close();
					rs = null;
				} catch (Exception e) {
					rs = null;
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sqlInsert);
			sqlInsert = null;
			NativeSql.releaseResources(sqlSelect);
			sqlSelect = null;
			// If rs is already null, close() throws a NullPointerException, which is caught and
			// ignored. The same pattern appears in the other helpers.
			try {
				rs.close();
				rs = null;
			} catch (Exception e) {
				rs = null;
			}
		}
	}

	/**
	 * Returns true when TFPHFU already has at least one row for this company, employee and
	 * reference. COUNT always yields one row, so the result depends only on the count being above
	 * zero.
	 */
	private boolean existeHfuLancada(JdbcWrapper jdbc, Timestamp ref, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		boolean res = false;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT (1)");
			sql.appendSql("  FROM TFPHFU");
			sql.appendSql(" WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND CODFUNC = :CODFUNC");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", ref);

			rs = sql.executeQuery();

			if (rs.next() && rs.getInt(1) > 0) {
				res = true;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			try {
				rs.close();
				rs = null;
			} catch (Exception e2) {
				rs = null;
			}
		}
		return res;
	}

	// Atualizar os dados do histórico com os dados presentes no funcionário
	private void updateHfu(JdbcWrapper jdbc, Timestamp ref, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		// Overwrites the existing TFPHFU row for ref with the employee's current TFPFUN data. If
		// TFPFUN has no row for the employee, nothing is updated and no error is raised. SITUACAO
		// is copied as stored, unlike insertHfu, which derives it from the dismissal date.
		NativeSql funSql = null;
		NativeSql updSql = null;
		ResultSet funData = null;

		try {
			// Selecionando os dados do funcionário
			funSql = new NativeSql(jdbc);

			funSql.appendSql("SELECT TIPSAL,");
			funSql.appendSql("       SALBASE,");
			funSql.appendSql("       REMUMINIMA,");
			funSql.appendSql("       SITSIND,");
			funSql.appendSql("       CODSIND,");
			funSql.appendSql("       CODDEP,");
			funSql.appendSql("       CODCARGO,");
			funSql.appendSql("       CODFUNCAO,");
			funSql.appendSql("       CODCATEG,");
			funSql.appendSql("       HORASSEM,");
			funSql.appendSql("       CODADMFGTS,");
			funSql.appendSql("       CODADMFGTSII,");
			funSql.appendSql("       TRABOUTRAEMP,");
			funSql.appendSql("       PARTPAT,");
			funSql.appendSql("       NIVESC,");
			funSql.appendSql("       ESTADOCIVIL,");
			funSql.appendSql("       TIPDEFICIENCIA,");
			funSql.appendSql("       CODCIDTRAB,");

			funSql.appendSql("       DTALTER,");
			funSql.appendSql("       SITUACAO,");
			funSql.appendSql("       VINCULO,");
			funSql.appendSql("       CODCARREIRA,");
			funSql.appendSql("       CODGRUPOCTBZ,");
			funSql.appendSql("       REMUNBASE,");
			funSql.appendSql("       SALPROFESSOR,");
			funSql.appendSql("       OBJDET,");
			funSql.appendSql("       CPF,");
			funSql.appendSql("       MATRICULA,");
			funSql.appendSql("       CPFANT,");
			funSql.appendSql("       MATRICANT,");
			funSql.appendSql("       DTALTCPF,");
			funSql.appendSql("       OBSALTCPF,");
			funSql.appendSql("       MATRICULAOLD,");
			funSql.appendSql("       DTESOCIAL2205,");
			funSql.appendSql("       DTESOCIAL2206,");

			funSql.appendSql("       AFASTAMENTO,");
			funSql.appendSql("       CODLTR,");
			funSql.appendSql("       TMPRESIDTRABESTRANG,");
			funSql.appendSql("       CONDINGESTRANG");

			funSql.appendSql("  FROM TFPFUN");
			funSql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

			funSql.setNamedParameter("CODEMP", codEmp);
			funSql.setNamedParameter("CODFUNC", codFunc);

			funData = funSql.executeQuery();

			// The update runs only when the employee was found. Its column list matches the insert
			// in insertHfu, except that CODEMP, CODFUNC and REFERENCIA appear in the WHERE clause
			// instead.
			if (funData.next()) {
				updSql = new NativeSql(jdbc);
				updSql.appendSql("\tUPDATE TFPHFU");
				updSql.appendSql("\t   SET TIPSAL = :TIPSAL,");
				updSql.appendSql("\t       SALBASE = :SALBASE,");
				updSql.appendSql("\t       REMUMINIMA = :REMUMINIMA,");
				updSql.appendSql("\t       SITSIND = :SITSIND,");
				updSql.appendSql("\t       CODSIND = :CODSIND,");
				updSql.appendSql("\t       CODDEP = :CODDEP,");
				updSql.appendSql("\t       CODCARGO = :CODCARGO,");
				updSql.appendSql("\t       CODFUNCAO = :CODFUNCAO,");
				updSql.appendSql("\t       CODCATEG = :CODCATEG,");
				updSql.appendSql("\t       HORASSEM = :HORASSEM,");
				updSql.appendSql("\t       CODADMFGTS = :CODADMFGTS,");
				updSql.appendSql("\t       CODADMFGTSII = :CODADMFGTSII,");
				updSql.appendSql("\t       TRABOUTRAEMP = :TRABOUTRAEMP,");
				updSql.appendSql("\t       PARTPAT = :PARTPAT,");
				updSql.appendSql("\t       CODCBO = :CODCBO,");
				updSql.appendSql("\t       NIVESC = :NIVESC,");
				updSql.appendSql("\t       ESTADOCIVIL = :ESTADOCIVIL,");
				updSql.appendSql("\t       TIPDEFICIENCIA = :TIPDEFICIENCIA,");
				updSql.appendSql("\t       CODCIDTRAB = :CODCIDTRAB,");
				updSql.appendSql("\t       CODUSU = :CODUSU,");
				updSql.appendSql("\t       DTALTER = :DTALTER,");
				updSql.appendSql("\t       SITUACAO = :SITUACAO,");
				updSql.appendSql("\t       VINCULO = :VINCULO,");
				updSql.appendSql("\t       CODCARREIRA = :CODCARREIRA,");
				updSql.appendSql("\t       CODGRUPOCTBZ = :CODGRUPOCTBZ,");
				updSql.appendSql("\t       REMUNBASE = :REMUNBASE,");
				updSql.appendSql("\t       SALPROFESSOR = :SALPROFESSOR,");
				updSql.appendSql("\t       OBJDET = :OBJDET,");
				updSql.appendSql("\t       CPF = :CPF,");
				updSql.appendSql("\t       MATRICULA = :MATRICULA,");
				updSql.appendSql("\t       CPFANT = :CPFANT,");
				updSql.appendSql("\t       MATRICANT = :MATRICANT,");
				updSql.appendSql("\t       DTALTCPF = :DTALTCPF,");
				updSql.appendSql("\t       OBSALTCPF = :OBSALTCPF,");
				updSql.appendSql("\t       MATRICULAOLD = :MATRICULAOLD,");
				updSql.appendSql("\t       DTESOCIAL2205 = :DTESOCIAL2205,");
				updSql.appendSql("\t       DTESOCIAL2206 = :DTESOCIAL2206,");

				updSql.appendSql("\t       AFASTAMENTO = :AFASTAMENTO,");
				updSql.appendSql("\t       CODLTR = :CODLTR,");
				updSql.appendSql("\t\t   TMPRESIDTRABESTRANG = :TMPRESIDTRABESTRANG,");
				updSql.appendSql("\t\t   CONDINGESTRANG = :CONDINGESTRANG");

				updSql.appendSql("\t WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA");

				updSql.setNamedParameter("TIPSAL", funData.getObject("TIPSAL"));
				updSql.setNamedParameter("SALBASE", funData.getObject("SALBASE"));
				updSql.setNamedParameter("REMUMINIMA", funData.getObject("REMUMINIMA"));
				updSql.setNamedParameter("SITSIND", funData.getObject("SITSIND"));
				updSql.setNamedParameter("CODSIND", funData.getObject("CODSIND"));
				updSql.setNamedParameter("CODDEP", funData.getObject("CODDEP"));
				updSql.setNamedParameter("CODCARGO", funData.getObject("CODCARGO"));
				updSql.setNamedParameter("CODFUNCAO", funData.getObject("CODFUNCAO"));
				updSql.setNamedParameter("CODCATEG", funData.getObject("CODCATEG"));
				updSql.setNamedParameter("HORASSEM", funData.getObject("HORASSEM"));
				updSql.setNamedParameter("CODADMFGTS", funData.getObject("CODADMFGTS"));
				updSql.setNamedParameter("CODADMFGTSII", funData.getObject("CODADMFGTSII"));
				updSql.setNamedParameter("TRABOUTRAEMP", funData.getObject("TRABOUTRAEMP"));
				updSql.setNamedParameter("PARTPAT", funData.getObject("PARTPAT"));
				updSql.setNamedParameter("NIVESC", funData.getObject("NIVESC"));
				updSql.setNamedParameter("ESTADOCIVIL", funData.getObject("ESTADOCIVIL"));
				updSql.setNamedParameter("TIPDEFICIENCIA", funData.getObject("TIPDEFICIENCIA"));
				updSql.setNamedParameter("CODCIDTRAB", funData.getObject("CODCIDTRAB"));

				// DTALTER is copied from TFPFUN, so the history keeps the employee record's own
				// change date rather than the time of the close.
				updSql.setNamedParameter("DTALTER", funData.getObject("DTALTER"));
				updSql.setNamedParameter("SITUACAO", funData.getObject("SITUACAO"));
				updSql.setNamedParameter("VINCULO", funData.getObject("VINCULO"));
				updSql.setNamedParameter("CODCARREIRA", funData.getObject("CODCARREIRA"));
				updSql.setNamedParameter("CODGRUPOCTBZ", funData.getObject("CODGRUPOCTBZ"));
				updSql.setNamedParameter("REMUNBASE", funData.getObject("REMUNBASE"));
				updSql.setNamedParameter("SALPROFESSOR", funData.getObject("SALPROFESSOR"));
				updSql.setNamedParameter("OBJDET", funData.getObject("OBJDET"));
				updSql.setNamedParameter("CPF", funData.getObject("CPF"));
				updSql.setNamedParameter("MATRICULA", funData.getObject("MATRICULA"));
				updSql.setNamedParameter("CPFANT", funData.getObject("CPFANT"));
				updSql.setNamedParameter("MATRICANT", funData.getObject("MATRICANT"));
				updSql.setNamedParameter("DTALTCPF", funData.getObject("DTALTCPF"));
				updSql.setNamedParameter("OBSALTCPF", funData.getObject("OBSALTCPF"));
				updSql.setNamedParameter("MATRICULAOLD", funData.getObject("MATRICULAOLD"));
				updSql.setNamedParameter("DTESOCIAL2205", funData.getObject("DTESOCIAL2205"));
				updSql.setNamedParameter("DTESOCIAL2206", funData.getObject("DTESOCIAL2206"));

				updSql.setNamedParameter("AFASTAMENTO", funData.getObject("AFASTAMENTO"));
				updSql.setNamedParameter("CODLTR", funData.getObject("CODLTR"));
				updSql.setNamedParameter("TMPRESIDTRABESTRANG", funData.getObject("TMPRESIDTRABESTRANG"));
				updSql.setNamedParameter("CONDINGESTRANG", funData.getObject("CONDINGESTRANG"));

				// CODUSU and CODCBO are not in the TFPFUN select. CODUSU comes from
				// FolhaUtils.getCodUsu, and CODCBO comes from getCboFunc, which reads it from the
				// function or position table depending on a parameter. A null from either is
				// written as is.
				updSql.setNamedParameter("CODUSU", FolhaUtils.getCodUsu(jdbc, codEmp, codFunc));
				updSql.setNamedParameter("CODCBO", getCboFunc(jdbc, codEmp, codFunc));
				updSql.setNamedParameter("CODEMP", codEmp);
				updSql.setNamedParameter("CODFUNC", codFunc);
				updSql.setNamedParameter("REFERENCIA", ref);
				updSql.executeUpdate();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(funSql);
			funSql = null;
			NativeSql.releaseResources(updSql);
			updSql = null;
			try {
				funData.close();
				funData = null;
			} catch (Exception e2) {
				funData = null;
			}
		}
	}

	// Inserir os dados do histórico com os dados presentes no funcionário
	private void insertHfu(JdbcWrapper jdbc, Timestamp ref, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		// Creates the TFPHFU row for ref from TFPFUN. Only employees not dismissed before the
		// reference qualify: DTDEM must be null or on or after REFERENCIA. If the query returns no
		// row, no history is written. At most one row is inserted because only the first result
		// row is read.
		NativeSql funSql = null;
		NativeSql insertSql = null;
		ResultSet funData = null;

		try {
			// Selecionando os dados do funcionário
			funSql = new NativeSql(jdbc);

			funSql.appendSql("SELECT TIPSAL,");
			funSql.appendSql("       SALBASE,");
			funSql.appendSql("       REMUMINIMA,");
			funSql.appendSql("       SITSIND,");
			funSql.appendSql("       CODSIND,");
			funSql.appendSql("       CODDEP,");
			funSql.appendSql("       CODCARGO,");
			funSql.appendSql("       CODFUNCAO,");
			funSql.appendSql("       CODCATEG,");
			funSql.appendSql("       HORASSEM,");
			funSql.appendSql("       CODADMFGTS,");
			funSql.appendSql("       CODADMFGTSII,");
			funSql.appendSql("       TRABOUTRAEMP,");
			funSql.appendSql("       PARTPAT,");
			funSql.appendSql("       NIVESC,");
			funSql.appendSql("       ESTADOCIVIL,");
			funSql.appendSql("       TIPDEFICIENCIA,");
			funSql.appendSql("       CODCIDTRAB,");

			funSql.appendSql("       DTALTER,");
			// An employee whose dismissal date falls after the last day of the reference month is
			// stored with SITUACAO '1' for this month's history. For example, dismissed in the
			// following month means DTDEM is later than DATFIMREF, so '1' is used; otherwise
			// TFPFUN's own SITUACAO is kept.
			funSql.appendSql("       CASE WHEN (DTDEM IS NOT NULL) AND (DTDEM > :DATFIMREF) THEN '1' ELSE SITUACAO END AS SITUACAO,");
			funSql.appendSql("       VINCULO,");
			funSql.appendSql("       CODCARREIRA,");
			funSql.appendSql("       CODGRUPOCTBZ,");
			funSql.appendSql("       REMUNBASE,");
			funSql.appendSql("       SALPROFESSOR,");
			funSql.appendSql("       OBJDET,");
			funSql.appendSql("       CPF,");
			funSql.appendSql("       MATRICULA,");
			funSql.appendSql("       CPFANT,");
			funSql.appendSql("       MATRICANT,");
			funSql.appendSql("       DTALTCPF,");
			funSql.appendSql("       OBSALTCPF,");
			funSql.appendSql("       MATRICULAOLD,");
			funSql.appendSql("       DTESOCIAL2205,");
			funSql.appendSql("       DTESOCIAL2206,");

			funSql.appendSql("       AFASTAMENTO,");
			funSql.appendSql("       CODLTR,");
			funSql.appendSql("       TMPRESIDTRABESTRANG,");
			funSql.appendSql("       CONDINGESTRANG");

			funSql.appendSql("  FROM TFPFUN");
			funSql.appendSql(" WHERE ((DTDEM IS NULL) OR (DTDEM >= :REFERENCIA))");
			funSql.appendSql(" AND CODEMP = :CODEMP");
			// When codFunc is positive, only that employee matches and the EXISTS test is bypassed
			// by ":CODFUNC > 0". When codFunc is 0, any employee of the company with a TFPBAS row
			// at the reference qualifies, and only the first one found is inserted.
			funSql.appendSql(" AND ((CODFUNC = :CODFUNC) OR (:CODFUNC = 0))");
			funSql.appendSql(" AND ((:CODFUNC > 0) OR");
			funSql.appendSql(" (EXISTS (SELECT BAS.CODFUNC FROM TFPBAS BAS");
			funSql.appendSql(" WHERE BAS.CODEMP = CODEMP");
			funSql.appendSql(" AND BAS.CODFUNC = CODFUNC");
			funSql.appendSql(" AND BAS.REFERENCIA = :REFERENCIA)))");

			funSql.setNamedParameter("CODEMP", codEmp);
			funSql.setNamedParameter("CODFUNC", codFunc);
			// DATFIMREF is the month end computed from ref. It feeds only the SITUACAO rule, while
			// REFERENCIA itself filters the dismissal date and the TFPBAS check.
			funSql.setNamedParameter("DATFIMREF", TimeUtils.getMonthEnd(ref));
			funSql.setNamedParameter("REFERENCIA", ref);

			funData = funSql.executeQuery();

			if (funData.next()) {
				insertSql = new NativeSql(jdbc);

				insertSql.appendSql("\tINSERT INTO TFPHFU (TIPSAL,\t");
				insertSql.appendSql("\t                            CODEMP,\t");
				insertSql.appendSql("\t                            CODFUNC,\t");
				insertSql.appendSql("\t                            REFERENCIA,\t");
				insertSql.appendSql("\t                            SALBASE,\t");
				insertSql.appendSql("\t                            REMUMINIMA,\t");
				insertSql.appendSql("\t                            SITSIND,\t");
				insertSql.appendSql("\t                            CODSIND,\t");
				insertSql.appendSql("\t                            CODDEP,\t");
				insertSql.appendSql("\t                            CODCARGO,\t");
				insertSql.appendSql("\t                            CODFUNCAO,\t");
				insertSql.appendSql("\t                            CODCATEG,\t");
				insertSql.appendSql("\t                            HORASSEM,\t");
				insertSql.appendSql("\t                            CODADMFGTS,\t");
				insertSql.appendSql("\t                            CODADMFGTSII,\t");
				insertSql.appendSql("\t                            TRABOUTRAEMP,\t");
				insertSql.appendSql("\t                            PARTPAT,\t");
				insertSql.appendSql("\t                            CODCBO,\t");
				insertSql.appendSql("\t                            NIVESC,\t");
				insertSql.appendSql("\t                            ESTADOCIVIL,\t");
				insertSql.appendSql("\t                            TIPDEFICIENCIA,\t");
				insertSql.appendSql("\t                            CODCIDTRAB,\t");
				insertSql.appendSql("\t                            CODUSU,\t");

				insertSql.appendSql("\t                            DTALTER,\t");
				insertSql.appendSql("\t                            SITUACAO,\t");
				insertSql.appendSql("\t                            VINCULO,\t");
				insertSql.appendSql("\t                            CODCARREIRA,\t");
				insertSql.appendSql("\t                            CODGRUPOCTBZ,\t");
				insertSql.appendSql("\t                            REMUNBASE,\t");
				insertSql.appendSql("\t                            SALPROFESSOR,\t");
				insertSql.appendSql("\t                            OBJDET,\t");
				insertSql.appendSql("\t                            CPF,\t");
				insertSql.appendSql("\t                            MATRICULA,\t");
				insertSql.appendSql("\t                            CPFANT,\t");
				insertSql.appendSql("\t                            MATRICANT,\t");
				insertSql.appendSql("\t                            DTALTCPF,\t");
				insertSql.appendSql("\t                            OBSALTCPF,\t");
				insertSql.appendSql("\t                            MATRICULAOLD,\t");
				insertSql.appendSql("\t                            DTESOCIAL2205,\t");
				insertSql.appendSql("\t                            DTESOCIAL2206,\t");

				insertSql.appendSql("\t                            AFASTAMENTO,\t");
				insertSql.appendSql("\t                            CODLTR,\t");
				insertSql.appendSql("\t                            TMPRESIDTRABESTRANG,\t");
				insertSql.appendSql("\t                            CONDINGESTRANG)\t");

				insertSql.appendSql("\t     VALUES (:TIPSAL,\t");
				insertSql.appendSql("\t             :CODEMP,\t");
				insertSql.appendSql("\t             :CODFUNC,\t");
				insertSql.appendSql("\t             :REFERENCIA,\t");
				insertSql.appendSql("\t             :SALBASE,\t");
				insertSql.appendSql("\t             :REMUMINIMA,\t");
				insertSql.appendSql("\t             :SITSIND,\t");
				insertSql.appendSql("\t             :CODSIND,\t");
				insertSql.appendSql("\t             :CODDEP,\t");
				insertSql.appendSql("\t             :CODCARGO,\t");
				insertSql.appendSql("\t             :CODFUNCAO,\t");
				insertSql.appendSql("\t             :CODCATEG,\t");
				insertSql.appendSql("\t             :HORASSEM,\t");
				insertSql.appendSql("\t             :CODADMFGTS,\t");
				insertSql.appendSql("\t             :CODADMFGTSII,\t");
				insertSql.appendSql("\t             :TRABOUTRAEMP,\t");
				insertSql.appendSql("\t             :PARTPAT,\t");
				insertSql.appendSql("\t             :CODCBO,\t");
				insertSql.appendSql("\t             :NIVESC,\t");
				insertSql.appendSql("\t             :ESTADOCIVIL,\t");
				insertSql.appendSql("\t             :TIPDEFICIENCIA,\t");
				insertSql.appendSql("\t             :CODCIDTRAB,\t");
				insertSql.appendSql("\t             :CODUSU,\t");

				insertSql.appendSql("\t             :DTALTER,\t");
				insertSql.appendSql("\t             :SITUACAO,\t");
				insertSql.appendSql("\t             :VINCULO,\t");
				insertSql.appendSql("\t             :CODCARREIRA,\t");
				insertSql.appendSql("\t             :CODGRUPOCTBZ,\t");
				insertSql.appendSql("\t             :REMUNBASE,\t");
				insertSql.appendSql("\t             :SALPROFESSOR,\t");
				insertSql.appendSql("\t             :OBJDET,\t");
				insertSql.appendSql("\t             :CPF,\t");
				insertSql.appendSql("\t             :MATRICULA,\t");
				insertSql.appendSql("\t             :CPFANT,\t");
				insertSql.appendSql("\t             :MATRICANT,\t");
				insertSql.appendSql("\t             :DTALTCPF,\t");
				insertSql.appendSql("\t             :OBSALTCPF,\t");
				insertSql.appendSql("\t             :MATRICULAOLD,\t");
				insertSql.appendSql("\t             :DTESOCIAL2205,\t");
				insertSql.appendSql("\t             :DTESOCIAL2206,\t");

				insertSql.appendSql("\t             :AFASTAMENTO,\t");
				insertSql.appendSql("\t             :CODLTR,\t");
				insertSql.appendSql("\t             :TMPRESIDTRABESTRANG,\t");
				insertSql.appendSql("\t             :CONDINGESTRANG)\t");

				insertSql.setNamedParameter("TIPSAL", funData.getObject("TIPSAL"));
				insertSql.setNamedParameter("SALBASE", funData.getObject("SALBASE"));
				insertSql.setNamedParameter("REMUMINIMA", funData.getObject("REMUMINIMA"));
				insertSql.setNamedParameter("SITSIND", funData.getObject("SITSIND"));
				insertSql.setNamedParameter("CODSIND", funData.getObject("CODSIND"));
				insertSql.setNamedParameter("CODDEP", funData.getObject("CODDEP"));
				insertSql.setNamedParameter("CODCARGO", funData.getObject("CODCARGO"));
				insertSql.setNamedParameter("CODFUNCAO", funData.getObject("CODFUNCAO"));
				insertSql.setNamedParameter("CODCATEG", funData.getObject("CODCATEG"));
				insertSql.setNamedParameter("HORASSEM", funData.getObject("HORASSEM"));
				insertSql.setNamedParameter("CODADMFGTS", funData.getObject("CODADMFGTS"));
				insertSql.setNamedParameter("CODADMFGTSII", funData.getObject("CODADMFGTSII"));
				insertSql.setNamedParameter("TRABOUTRAEMP", funData.getObject("TRABOUTRAEMP"));
				insertSql.setNamedParameter("PARTPAT", funData.getObject("PARTPAT"));
				insertSql.setNamedParameter("NIVESC", funData.getObject("NIVESC"));
				insertSql.setNamedParameter("ESTADOCIVIL", funData.getObject("ESTADOCIVIL"));
				insertSql.setNamedParameter("TIPDEFICIENCIA", funData.getObject("TIPDEFICIENCIA"));
				insertSql.setNamedParameter("CODCIDTRAB", funData.getObject("CODCIDTRAB"));

				insertSql.setNamedParameter("DTALTER", funData.getObject("DTALTER"));
				insertSql.setNamedParameter("SITUACAO", funData.getObject("SITUACAO"));
				insertSql.setNamedParameter("VINCULO", funData.getObject("VINCULO"));
				insertSql.setNamedParameter("CODCARREIRA", funData.getObject("CODCARREIRA"));
				insertSql.setNamedParameter("CODGRUPOCTBZ", funData.getObject("CODGRUPOCTBZ"));
				insertSql.setNamedParameter("REMUNBASE", funData.getObject("REMUNBASE"));
				insertSql.setNamedParameter("SALPROFESSOR", funData.getObject("SALPROFESSOR"));
				insertSql.setNamedParameter("OBJDET", funData.getObject("OBJDET"));
				insertSql.setNamedParameter("CPF", funData.getObject("CPF"));
				insertSql.setNamedParameter("MATRICULA", funData.getObject("MATRICULA"));
				insertSql.setNamedParameter("CPFANT", funData.getObject("CPFANT"));
				insertSql.setNamedParameter("MATRICANT", funData.getObject("MATRICANT"));
				insertSql.setNamedParameter("DTALTCPF", funData.getObject("DTALTCPF"));
				insertSql.setNamedParameter("OBSALTCPF", funData.getObject("OBSALTCPF"));
				insertSql.setNamedParameter("MATRICULAOLD", funData.getObject("MATRICULAOLD"));
				insertSql.setNamedParameter("DTESOCIAL2205", funData.getObject("DTESOCIAL2205"));
				insertSql.setNamedParameter("DTESOCIAL2206", funData.getObject("DTESOCIAL2206"));

				insertSql.setNamedParameter("AFASTAMENTO", funData.getObject("AFASTAMENTO"));
				insertSql.setNamedParameter("CODLTR", funData.getObject("CODLTR"));
				insertSql.setNamedParameter("TMPRESIDTRABESTRANG", funData.getObject("TMPRESIDTRABESTRANG"));
				insertSql.setNamedParameter("CONDINGESTRANG", funData.getObject("CONDINGESTRANG"));

				insertSql.setNamedParameter("CODUSU", FolhaUtils.getCodUsu(jdbc, codEmp, codFunc));
				insertSql.setNamedParameter("CODCBO", getCboFunc(jdbc, codEmp, codFunc));
				insertSql.setNamedParameter("CODEMP", codEmp);
				insertSql.setNamedParameter("CODFUNC", codFunc);
				insertSql.setNamedParameter("REFERENCIA", ref);
				insertSql.executeUpdate();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(funSql);
			funSql = null;
			NativeSql.releaseResources(insertSql);
			insertSql = null;
			try {
				funData.close();
				funData = null;
			} catch (Exception e2) {
				funData = null;
			}
		}
	}

	/**
	 * Returns the employee's CBO code, or null when no matching row exists. If the FPUTILIZACBO
	 * parameter object equals Integer 1, the code comes from TFPFCO by the employee's CODFUNCAO.
	 * In every other case, including a null parameter, it comes from TFPCAR by CODCARGO.
	 */
	private BigDecimal getCboFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;
		BigDecimal res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODCBO FROM ");

			Object cboParam = FolhaUtils.getParameterByKey("FPUTILIZACBO");
			if (cboParam != null && cboParam.equals(1)) {
				sql.appendSql(" TFPFCO ");
				sql.appendSql("WHERE CODFUNCAO = (SELECT CODFUNCAO FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC)");
			} else {
				sql.appendSql(" TFPCAR ");
				sql.appendSql("WHERE CODCARGO = (SELECT CODCARGO FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC)");
			}

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();

			// Only the first row is read. If the subquery finds no employee, the comparison
			// matches nothing and null is returned.
			if (rs.next()) {
				res = rs.getBigDecimal(1);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;

			try {
				rs.close();
				rs = null;
			} catch (Exception e2) {
				rs = null;
			}
		}
		return res;
	}

	/**
	 * Função que concatena as CODEMP passadas no parâmetro 'empresas'
	 * 
	 * @param empresas
	 * @return códigos das empresas no seguinte formato: "x,y,z,...,n"
	 */
	private String getCodempsAsString(JsonArray empresas) {
		// Each element must be an object with a CODEMP member. The pattern accepts an optional
		// minus followed by digits, and an empty value also passes because \\d* allows zero
		// digits. An empty array returns an empty string.
		String codEmps = "";

		for (int i = 0; i < empresas.size(); i++) {
			String codEmpAtual = empresas.get(i).getAsJsonObject().get("CODEMP").getAsString();
			// O código é concatenado direto no SQL; só aceita números
			if (!codEmpAtual.matches("-?\\d*")) {
				throw new IllegalArgumentException("CODEMP inválido: " + codEmpAtual);
			}
			codEmps = codEmps + codEmpAtual;
			// A comma is added after every code except the last. Codes "1", "3" and "7" become
			// "1,3,7".
			if (i != empresas.size() - 1) {
				codEmps = codEmps + ",";
			}
		}

		return codEmps;
	}

	/**
	 * Returns the prepared but unexecuted query; the caller runs it and releases it in its own
	 * finally block. It joins each TFPBAS row to its TFPFOL events on company, employee, reference
	 * and payroll type, for the given reference and company list.
	 */
	private NativeSql getFolhas(JdbcWrapper jdbc, String codEmps, Timestamp referencia) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT ");
		sql.appendSql("  FOL.CODEMP ");
		sql.appendSql(" ,FOL.CODFUNC ");
		sql.appendSql(" ,FOL.REFERENCIA ");
		sql.appendSql(" ,FOL.TIPFOLHA ");
		sql.appendSql(" ,FOL.CODEVENTO ");
		sql.appendSql(" ,FOL.SEQUENCIA ");
		sql.appendSql(" ,FOL.TIPEVENTO ");
		sql.appendSql(" ,FOL.VLREVENTO ");
		sql.appendSql(" ,FOL.UNIDADE ");
		sql.appendSql(" ,FOL.INDICE ");
		sql.appendSql(" ,FOL.PRAZO ");
		sql.appendSql(" ,BAS.SALLIQ ");
		sql.appendSql(" ,BAS.SALBRUTO ");
		sql.appendSql(" ,BAS.SALBASE ");
		sql.appendSql(" ,BAS.STATUS ");
		sql.appendSql(" FROM ");
		sql.appendSql("    TFPBAS BAS ");
		sql.appendSql("    INNER JOIN ");
		sql.appendSql("        TFPFOL FOL ");
		sql.appendSql("    ON (FOL.CODEMP     = BAS.CODEMP ");
		sql.appendSql("    AND FOL.CODFUNC    = BAS.CODFUNC ");
		sql.appendSql("    AND FOL.REFERENCIA = BAS.REFERENCIA ");
		sql.appendSql("    AND FOL.TIPFOLHA   = BAS.TIPFOLHA) ");
		sql.appendSql("    WHERE FOL.REFERENCIA = :REFERENCIA ");
		sql.appendSql("      AND FOL.CODEMP  IN(" + codEmps + ") ");
		// Rows with a NULL STATUS count as open, because comparing NULL with <> 1 would otherwise
		// drop them.
		sql.appendSql("      AND (BAS.STATUS <> 1 OR BAS.STATUS IS NULL)");

		// reaproveita o preparedStatement.
		sql.setReuseStatements(true);

		sql.setNamedParameter("REFERENCIA", referencia);
		return sql;
	}

	/**
	 * Like getFolhas, this returns an unexecuted query that the caller runs and releases. It lists
	 * one row per TFPBAS entry, with STATUS, for the reference and companies, and does not filter
	 * by status.
	 */
	private NativeSql getFuncFolhas(JdbcWrapper jdbc, String codEmps, Timestamp referencia) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT ");
		sql.appendSql("  BAS.CODEMP ");
		sql.appendSql(" ,BAS.CODFUNC ");
		sql.appendSql(" ,BAS.REFERENCIA ");
		sql.appendSql(" ,BAS.STATUS ");
		sql.appendSql(" FROM ");
		sql.appendSql("    TFPBAS BAS ");
		sql.appendSql("    WHERE BAS.REFERENCIA = :REFERENCIA ");
		sql.appendSql("      AND BAS.CODEMP  IN(" + codEmps + ") ");

		// reaproveita o preparedStatement.
		sql.setReuseStatements(true);

		sql.setNamedParameter("REFERENCIA", referencia);
		return sql;
	}

	/**
	 * Answers with the companies available for closing under the EMPRESAS key. Unlike fechaFolha,
	 * it gets its connection from DBUtils.openConnection and reads nothing from the request body.
	 */
	public void carregaEmpresasParaFechamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject empresas = new JsonObject();

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			empresas = FolhaReturnObject.createSuccessReturnObject("EMPRESAS", getEmpresasParaFechamento(jdbc));
			empresas.addProperty("SUCESS", true);
		} catch (Exception e) {
			empresas = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as empresas.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(empresas);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Reports under the PENDENCIA key whether any unresolved LOGFOLHA entry exists. The request
	 * carries REFERENCIA and EMPRESAS at the top level of the body, not under "answer" as in
	 * fechaFolha.
	 */
	public void temPendenciasFolhas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject pendencia = new JsonObject();
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			JsonObject requestBody = ctx.getJsonRequestBody();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			// getCodempsAsString rejects a non-numeric CODEMP here as well, and the error reaches
			// the caller through the catch block.
			JsonArray empresas = JsonUtils.getJsonElement(requestBody, "EMPRESAS").getAsJsonArray();
			String codEmps = getCodempsAsString(empresas);

			pendencia = FolhaReturnObject.createSuccessReturnObject("PENDENCIA", temFolhasComAvisosOuAdvertencias(jdbc, codEmps, referencia));
			pendencia.addProperty("SUCESS", true);

		} catch (Exception e) {

			pendencia = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# conferir as pendências.", e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(pendencia);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Answers with the employees of the given companies that lack a monthly calculation, using the
	 * query named after eSocial configuration. The raw EMPRESAS array is passed on, and the callee
	 * validates and joins it itself.
	 */
	public void carregaFuncionariosSemCalculo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject funcionarios = new JsonObject();
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			JsonObject requestBody = ctx.getJsonRequestBody();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			JsonArray codEmps = JsonUtils.getJsonElement(requestBody, "EMPRESAS").getAsJsonArray();

			funcionarios = FolhaReturnObject.createSuccessReturnObject("FUNCIONARIOS", getFuncionariosSemCalculoMensalNaoConfiguradosEsocial(jdbc, codEmps, referencia));
			funcionarios.addProperty("SUCESS", true);

		} catch (Exception e) {

			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários com cálculos pendentes.", e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(funcionarios);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Always returns a one-element array holding {"TEMPENDENCIA": true|false}. It is true when at
	 * least one LOGFOLHA row for the companies and reference has DISMISS = 'N'.
	 */
	private JsonArray temFolhasComAvisosOuAdvertencias(JdbcWrapper jdbc, String codEmps, Timestamp referencia) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray result = null;
		try {
			sql = new NativeSql(jdbc);
			JsonObject resultJson = null;
			// The company list is concatenated into the SQL text, so it must come from
			// getCodempsAsString, which has already validated it.
			sql.appendSql("SELECT * FROM LOGFOLHA WHERE CODEMP IN (" + codEmps + ") AND REFERENCIA = :REFERENCIA AND DISMISS = 'N'");
			sql.setNamedParameter("REFERENCIA", referencia);
			res = sql.executeQuery();

			result = new JsonArray();
			// Only the first row is fetched. Existence is all that matters, so the selected
			// columns are never read.
			boolean temPendencias = res.next();
			if (temPendencias) {
				resultJson = new JsonObject();
				resultJson.addProperty("TEMPENDENCIA", true);
				result.add(resultJson);

			} else {
				resultJson = new JsonObject();
				resultJson.addProperty("TEMPENDENCIA", false);
				result.add(resultJson);
			}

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
		return result;
	}

	/**
	 * Builds the same validated comma list as getCodempsAsString, then fills the CODEMPS marker of
	 * the resource query with it. Each result row becomes an object with CODEMP, NOMEFANTASIA,
	 * CODFUNC and NOME, with the names passed through upperCaseFirsts.
	 */
	private JsonArray getFuncionariosSemCalculoMensalNaoConfiguradosEsocial(JdbcWrapper jdbc, JsonArray codEmps, Timestamp referencia) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		String codEmp = "";

		for (int i = 0; i < codEmps.size(); i++) {
			String codEmpAtual = codEmps.get(i).getAsJsonObject().get("CODEMP").getAsString();
			// O código é substituído direto no SQL; só aceita números
			if (!codEmpAtual.matches("-?\\d*")) {
				throw new IllegalArgumentException("CODEMP inválido: " + codEmpAtual);
			}
			codEmp = codEmp + codEmpAtual;
			if (i != codEmps.size() - 1) {
				codEmp = codEmp + ",";
			}
		}

		sql.appendSql(NativeSql.getStringBufferSQLFromResource(BibliotecaFolha.class, "sql/queFuncionariosSemCalculoMensalNaoConfiguradosEsocial.sql").toString());

		sql.replaceSQLComment("CODEMPS", codEmp);
		// TESTE is 'S' when the FPTABELASTESTE lookup returns Boolean.TRUE and 'N' otherwise,
		// including when it returns null. LAST_DAY is the month end of the reference.
		sql.setNamedParameter("TESTE", FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE ? "S" : "N");
		sql.setNamedParameter("REFERENCIA", referencia);
		sql.setNamedParameter("LAST_DAY", TimeUtils.getMonthEnd(referencia));

		ResultSet res = null;
		JsonArray result = null;

		res = sql.executeQuery();
		result = new JsonArray();

		while (res.next()) {
			JsonObject resultJson = new JsonObject();

			resultJson.addProperty("CODEMP", res.getString("CODEMP"));
			resultJson.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
			resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
			resultJson.addProperty("NOME", AnalyticUtils.upperCaseFirsts(res.getString("NOME")));

			result.add(resultJson);
		}
		// Resources are released after the loop; this method has no finally block of its own.
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		if (res != null) {
			res.close();
			res = null;
		}
		return result;
	}

	/**
	 * Lists the companies offered for closing. The query is filtered by the current user and the
	 * test-tables flag, and each company's REFERENCIA is formatted with formataDDMMYYYY and its
	 * INSCRICAO with formataCgcCpf.
	 */
	private JsonArray getEmpresasParaFechamento(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray result = null;
		try {

			sql = new NativeSql(jdbc);
			sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queEmpresasFechamento.sql"));

			// The same TESTE rule as above applies: 'S' only for Boolean.TRUE, otherwise 'N'.
			sql.setNamedParameter("TESTE", FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE ? "S" : "N");
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			res = sql.executeQuery();
			result = new JsonArray();
			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				Timestamp ref = res.getTimestamp("REFERENCIA");

				resultJson.addProperty("CODEMP", res.getString("CODEMP"));
				resultJson.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				resultJson.addProperty("REFERENCIA", TimeUtils.formataDDMMYYYY(ref));
				resultJson.addProperty("INSCRICAO", StringUtils.formataCgcCpf(res.getString("INSCRICAO")));

				result.add(resultJson);
			}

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

		return result;
	}

	/**
	 * Carries one TFPFIS row from the select in insereTFPHFI to insertTFPHFI or updateTFPHFI. When
	 * TFPFIS has no row for the regime, every field stays null and those nulls are written to
	 * TFPHFI.
	 */
	private static class CamposTFPFIS {
		public BigDecimal	CODREGFIS;
		public BigDecimal	CODSAT;
		public BigDecimal	PERCINSS;
		public BigDecimal	CODGRPS;
		public BigDecimal	TAXAGRPS;
		public BigDecimal	TAXASEG;
		public BigDecimal	ATIVIRF;
		public BigDecimal	ATIVIBGE;
		public BigDecimal	ATIVINSS;
		public BigDecimal	PERPAGTOFGTS;
		public BigDecimal	CODPAGGPS;
		public BigDecimal	PERCISEFIL;
		public BigDecimal	OPTSIMPLES;
		public BigDecimal	PERFGTSMENOR;
		public BigDecimal	RAT15;
		public BigDecimal	RAT20;
		public BigDecimal	RAT25;
		public BigDecimal	FATORFAP;
		public BigDecimal	VLRINSSRECBRUTA;
		public BigDecimal	PERCINSSPATRONAL;
		public BigDecimal	VLRINSSRECBRUTA13;
		public String		ORDEMCOMPDARF;
		public String		EMPCONTPIS;
		public BigDecimal	PERCPISFOLHA;
		public String		ISEMPRESACONTRIBUINTE;
		public BigDecimal	CODRECEITASOBFOLHA;
		public BigDecimal	CODRECEITA;
		public BigDecimal	SALMINVIGE;
	}

	/**
	 * Snapshots the fiscal regime of each selected company into TFPHFI for the reference. A
	 * company is first mapped to its CODREGFIS through TFPEMP; then the TFPHFI row for the
	 * reference and regime is updated if present, or inserted. Two companies sharing a regime
	 * therefore touch one row: the first inserts it and the second updates it with the same TFPFIS
	 * data.
	 */
	private void insereTFPHFI(JdbcWrapper jdbc, JsonArray empresas, Timestamp referencia) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal codRegFis = null;
		Boolean existeTFPHFI = false;
		String codEmp = null;
		CamposTFPFIS tfpfis = null;

		try {
			for (int i = 0; i < empresas.size(); i++) {
				// 0. Obtém o número empresa
				codEmp = empresas.get(i).getAsJsonObject().get("CODEMP").getAsString();
				// 1. Obtém o regime fiscal para a empresa atual
				codRegFis = getCodRegFis(jdbc, codEmp);
				// 2. Verifica se já existe na TFPHFI
				existeTFPHFI = confereTFPHFI(jdbc, codRegFis, referencia);
				// A fresh holder for each company keeps values from the previous regime from
				// leaking into this one when TFPFIS returns no row.
				tfpfis = new CamposTFPFIS();

				// 3. Obtém dados de TFPFIS
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT * FROM TFPFIS WHERE CODREGFIS = :CODREGFIS");
				sql.setNamedParameter("CODREGFIS", codRegFis);
				res = sql.executeQuery();
				if (res.next()) {
					tfpfis.CODREGFIS = res.getBigDecimal("CODREGFIS");
					tfpfis.CODSAT = res.getBigDecimal("CODSAT");
					tfpfis.PERCINSS = res.getBigDecimal("PERCINSS");
					tfpfis.CODGRPS = res.getBigDecimal("CODGRPS");
					tfpfis.TAXAGRPS = res.getBigDecimal("TAXAGRPS");
					tfpfis.TAXASEG = res.getBigDecimal("TAXASEG");
					tfpfis.ATIVIRF = res.getBigDecimal("ATIVIRF");
					tfpfis.ATIVIBGE = res.getBigDecimal("ATIVIBGE");
					tfpfis.ATIVINSS = res.getBigDecimal("ATIVINSS");
					tfpfis.PERPAGTOFGTS = res.getBigDecimal("PERPAGTOFGTS");
					tfpfis.CODPAGGPS = res.getBigDecimal("CODPAGGPS");
					tfpfis.PERCISEFIL = res.getBigDecimal("PERCISEFIL");
					tfpfis.OPTSIMPLES = res.getBigDecimal("OPTSIMPLES");
					tfpfis.PERFGTSMENOR = res.getBigDecimal("PERFGTSMENOR");
					tfpfis.RAT15 = res.getBigDecimal("RAT15");
					tfpfis.RAT20 = res.getBigDecimal("RAT20");
					tfpfis.RAT25 = res.getBigDecimal("RAT25");
					tfpfis.FATORFAP = res.getBigDecimal("FATORFAP");
					tfpfis.VLRINSSRECBRUTA = res.getBigDecimal("VLRINSSRECBRUTA");
					tfpfis.PERCINSSPATRONAL = res.getBigDecimal("PERCINSSPATRONAL");
					tfpfis.VLRINSSRECBRUTA13 = res.getBigDecimal("VLRINSSRECBRUTA13");
					tfpfis.ORDEMCOMPDARF = res.getString("ORDEMCOMPDARF");
					tfpfis.EMPCONTPIS = res.getString("EMPCONTPIS");
					tfpfis.PERCPISFOLHA = res.getBigDecimal("PERCPISFOLHA");
					tfpfis.ISEMPRESACONTRIBUINTE = res.getString("ISEMPRESACONTRIBUINTE");
					tfpfis.CODRECEITASOBFOLHA = res.getBigDecimal("CODRECEITASOBFOLHA");
					tfpfis.CODRECEITA = res.getBigDecimal("CODRECEITA");
					tfpfis.SALMINVIGE = res.getBigDecimal("SALMINVIGE");
				}
				// 4 a/b. Insere ou atualiza TFPHFI a partir dos dados obtidos em TFPFIS
				if (existeTFPHFI) {
					// The update rewrites every TFPFIS-derived column and CODUSU, but not
					// REFERENCIA or CODREGFIS, which identify the row.
					updateTFPHFI(jdbc, tfpfis, codRegFis, referencia);
				} else {
					insertTFPHFI(jdbc, tfpfis, codRegFis, referencia);
				}
			}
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
	}

	/**
	 * Copies each TFPREGCALC row into TFPREGCALCHIST with DHALTER set to the closing reference.
	 * Rows already recorded for that reference are skipped, so running the close again adds no
	 * duplicates. The insert statement is prepared once and reused for every row.
	 */
	private void insertTFPREGCALC(JdbcWrapper jdbc, Timestamp referencia) throws Exception {
		NativeSql sql = null;
		NativeSql insert = null;
		ResultSet rs = null;

		try {
			StringBuilder sqlInsert = new StringBuilder();
			sqlInsert.append("INSERT INTO TFPREGCALCHIST ");
			// Column names and placeholders share names and order. Adding a column means adding it
			// to both lists and binding it below.
			sqlInsert.append("(ABATEFERDIVD,\r\n" + "ABATEFERDIVS,\r\n" + "CALCRESIDUO,\r\n" + "CALCRESIDUOADM,\r\n" + "CALCRESIDUOFER,\r\n"
					+ "CALCRESIDUORESC,\r\n" + "CODEVESOBREAVISO,\r\n" + "CODREGCALC,\r\n" + "CODUSU,\r\n" + "CONSIDERAMESRESC,\r\n" + "DHALTER,\r\n" + "DOISPERFER,\r\n"
					+ "DOISPERRESC,\r\n" + "DOISPER13S,\r\n" + "EXCECAODUODECIMAL,\r\n" + "FEVEREIRO30,\r\n" + "MAIORVALQTDFER,\r\n" + "MAIORVALQTDFERRESC,\r\n"
					+ "MAIORVALQTDRESC,\r\n" + "MAIORVALQTD13S,\r\n" + "MAIORVALQTD13SRESC,\r\n" + "MOVMEDIAS,\r\n" + "PERFER,\r\n" + "PERFERRESC,\r\n" + "PERRESC,\r\n"
					+ "PER13S,\r\n" + "PER13SRESC,\r\n" + "QTDULTMESPERFER,\r\n" + "QTDULTMESPERFER2,\r\n" + "QTDULTMESPERFER3,\r\n" + "QTDULTMESPERRESC,\r\n"
					+ "QTDULTMESPERRESC2,\r\n" + "QTDULTMESPERRESC3,\r\n" + "QTDULTMESPER13S,\r\n" + "QTDULTMESPER13S2,\r\n" + "QTDULTMESPER13S3,\r\n" + "QTDULTMESRESD,\r\n"
					+ "QTDULTMESRESD2,\r\n" + "QTDULTMESRESD3,\r\n" + "QTDULTMESRESF,\r\n" + "QTDULTMESRESF2,\r\n" + "QTDULTMESRESF3,\r\n" + "TIPMES,\r\n" + "TIPMOVMEDIAS,\r\n"
					+ "TIPODIVDFER,\r\n" + "TIPODIVDFERRESC,\r\n" + "TIPODIVDRESC,\r\n" + "TIPODIVD13S,\r\n" + "TIPODIVD13SRESC,\r\n" + "TIPODIVSFER,\r\n"
					+ "TIPODIVSFERRESC,\r\n" + "TIPODIVSRESC,\r\n" + "TIPODIVS13S,\r\n" + "TIPODIVS13SRESC,\r\n" + "TRESPERFER,\r\n" + "TRESPERRESC,\r\n" + "TRESPER13S,\r\n"
					+ "USAPRIMEIROMES)");
			sqlInsert.append("VALUES(:ABATEFERDIVD,\r\n" + ":ABATEFERDIVS,\r\n" + ":CALCRESIDUO,\r\n" + ":CALCRESIDUOADM,\r\n" + ":CALCRESIDUOFER,\r\n" + ":CALCRESIDUORESC,\r\n"
					+ ":CODEVESOBREAVISO,\r\n" + ":CODREGCALC,\r\n" + ":CODUSU,\r\n" + ":CONSIDERAMESRESC,\r\n" + ":DHALTER,\r\n" + ":DOISPERFER,\r\n" + ":DOISPERRESC,\r\n"
					+ ":DOISPER13S,\r\n" + ":EXCECAODUODECIMAL,\r\n" + ":FEVEREIRO30,\r\n" + ":MAIORVALQTDFER,\r\n" + ":MAIORVALQTDFERRESC,\r\n" + ":MAIORVALQTDRESC,\r\n"
					+ ":MAIORVALQTD13S,\r\n" + ":MAIORVALQTD13SRESC,\r\n" + ":MOVMEDIAS,\r\n" + ":PERFER,\r\n" + ":PERFERRESC,\r\n" + ":PERRESC,\r\n" + ":PER13S,\r\n"
					+ ":PER13SRESC,\r\n" + ":QTDULTMESPERFER,\r\n" + ":QTDULTMESPERFER2,\r\n" + ":QTDULTMESPERFER3,\r\n" + ":QTDULTMESPERRESC,\r\n" + ":QTDULTMESPERRESC2,\r\n"
					+ ":QTDULTMESPERRESC3,\r\n" + ":QTDULTMESPER13S,\r\n" + ":QTDULTMESPER13S2,\r\n" + ":QTDULTMESPER13S3,\r\n" + ":QTDULTMESRESD,\r\n" + ":QTDULTMESRESD2,\r\n"
					+ ":QTDULTMESRESD3,\r\n" + ":QTDULTMESRESF,\r\n" + ":QTDULTMESRESF2,\r\n" + ":QTDULTMESRESF3,\r\n" + ":TIPMES,\r\n" + ":TIPMOVMEDIAS,\r\n" + ":TIPODIVDFER,\r\n"
					+ ":TIPODIVDFERRESC,\r\n" + ":TIPODIVDRESC,\r\n" + ":TIPODIVD13S,\r\n" + ":TIPODIVD13SRESC,\r\n" + ":TIPODIVSFER,\r\n" + ":TIPODIVSFERRESC,\r\n"
					+ ":TIPODIVSRESC,\r\n" + ":TIPODIVS13S,\r\n" + ":TIPODIVS13SRESC,\r\n" + ":TRESPERFER,\r\n" + ":TRESPERRESC,\r\n" + ":TRESPER13S,\r\n" + ":USAPRIMEIROMES)");

			insert = new NativeSql(jdbc);
			insert.appendSql(sqlInsert.toString());
			insert.setReuseStatements(true);

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT * FROM TFPREGCALC");

			rs = sql.executeQuery();

			while (rs.next()) {
				// hasHistorico runs one extra query per calculation rule. It matches CODREGCALC
				// together with DHALTER equal to this reference, the value the insert stores.
				if (hasHistorico(jdbc, rs.getBigDecimal("CODREGCALC"), referencia)) {
					continue;
				}
				// Parameters are cleared before each row so the rows skipped by continue cannot
				// leave stale bindings behind.
				insert.cleanParameters();
				insert.setNamedParameter("ABATEFERDIVD", rs.getString("ABATEFERDIVD"));
				insert.setNamedParameter("ABATEFERDIVS", rs.getString("ABATEFERDIVS"));
				insert.setNamedParameter("CALCRESIDUO", rs.getString("CALCRESIDUO"));
				insert.setNamedParameter("CALCRESIDUOADM", rs.getString("CALCRESIDUOADM"));
				insert.setNamedParameter("CALCRESIDUOFER", rs.getString("CALCRESIDUOFER"));
				insert.setNamedParameter("CALCRESIDUORESC", rs.getString("CALCRESIDUORESC"));
				// getInt returns 0 for a SQL NULL, so a missing CODEVESOBREAVISO, CODUSU or a
				// missing QTDULTMES...2/3 value is stored as 0 in the history. The columns read
				// with getString or getBigDecimal keep their nulls.
				insert.setNamedParameter("CODEVESOBREAVISO", rs.getInt("CODEVESOBREAVISO"));
				insert.setNamedParameter("CODREGCALC", rs.getInt("CODREGCALC"));
				insert.setNamedParameter("CODUSU", rs.getInt("CODUSU"));
				insert.setNamedParameter("CONSIDERAMESRESC", rs.getString("CONSIDERAMESRESC"));
				// DHALTER holds the closing reference rather than the current time. hasHistorico
				// relies on this to recognise rows already copied.
				insert.setNamedParameter("DHALTER", referencia);
				insert.setNamedParameter("DOISPERFER", rs.getString("DOISPERFER"));
				insert.setNamedParameter("DOISPERRESC", rs.getString("DOISPERRESC"));
				insert.setNamedParameter("DOISPER13S", rs.getString("DOISPER13S"));
				insert.setNamedParameter("EXCECAODUODECIMAL", rs.getString("EXCECAODUODECIMAL"));
				insert.setNamedParameter("FEVEREIRO30", rs.getString("FEVEREIRO30"));
				insert.setNamedParameter("MAIORVALQTDFER", rs.getBigDecimal("MAIORVALQTDFER"));
				insert.setNamedParameter("MAIORVALQTDFERRESC", rs.getBigDecimal("MAIORVALQTDFERRESC"));
				insert.setNamedParameter("MAIORVALQTDRESC", rs.getBigDecimal("MAIORVALQTDRESC"));
				insert.setNamedParameter("MAIORVALQTD13S", rs.getBigDecimal("MAIORVALQTD13S"));
				insert.setNamedParameter("MAIORVALQTD13SRESC", rs.getBigDecimal("MAIORVALQTD13SRESC"));
				insert.setNamedParameter("MOVMEDIAS", rs.getString("MOVMEDIAS"));
				insert.setNamedParameter("PERFER", rs.getString("PERFER"));
				insert.setNamedParameter("PERFERRESC", rs.getString("PERFERRESC"));
				insert.setNamedParameter("PERRESC", rs.getString("PERRESC"));
				insert.setNamedParameter("PER13S", rs.getString("PER13S"));
				insert.setNamedParameter("PER13SRESC", rs.getString("PER13SRESC"));
				insert.setNamedParameter("QTDULTMESPERFER", rs.getBigDecimal("QTDULTMESPERFER"));
				insert.setNamedParameter("QTDULTMESPERFER2", rs.getInt("QTDULTMESPERFER2"));
				insert.setNamedParameter("QTDULTMESPERFER3", rs.getInt("QTDULTMESPERFER3"));
				insert.setNamedParameter("QTDULTMESPERRESC", rs.getBigDecimal("QTDULTMESPERRESC"));
				insert.setNamedParameter("QTDULTMESPERRESC2", rs.getInt("QTDULTMESPERRESC2"));
				insert.setNamedParameter("QTDULTMESPERRESC3", rs.getInt("QTDULTMESPERRESC3"));
				insert.setNamedParameter("QTDULTMESPER13S", rs.getBigDecimal("QTDULTMESPER13S"));
				insert.setNamedParameter("QTDULTMESPER13S2", rs.getInt("QTDULTMESPER13S2"));
				insert.setNamedParameter("QTDULTMESPER13S3", rs.getInt("QTDULTMESPER13S3"));
				insert.setNamedParameter("QTDULTMESRESD", rs.getInt("QTDULTMESRESD"));
				insert.setNamedParameter("QTDULTMESRESD2", rs.getInt("QTDULTMESRESD2"));
				insert.setNamedParameter("QTDULTMESRESD3", rs.getInt("QTDULTMESRESD3"));
				insert.setNamedParameter("QTDULTMESRESF", rs.getInt("QTDULTMESRESF"));
				insert.setNamedParameter("QTDULTMESRESF2", rs.getInt("QTDULTMESRESF2"));
				insert.setNamedParameter("QTDULTMESRESF3", rs.getInt("QTDULTMESRESF3"));
				insert.setNamedParameter("TIPMES", rs.getString("TIPMES"));
				insert.setNamedParameter("TIPMOVMEDIAS", rs.getString("TIPMOVMEDIAS"));
				insert.setNamedParameter("TIPODIVDFER", rs.getString("TIPODIVDFER"));
				insert.setNamedParameter("TIPODIVDFERRESC", rs.getString("TIPODIVDFERRESC"));
				insert.setNamedParameter("TIPODIVDRESC", rs.getString("TIPODIVDRESC"));
				insert.setNamedParameter("TIPODIVD13S", rs.getString("TIPODIVD13S"));
				insert.setNamedParameter("TIPODIVD13SRESC", rs.getString("TIPODIVD13SRESC"));
				insert.setNamedParameter("TIPODIVSFER", rs.getString("TIPODIVSFER"));
				insert.setNamedParameter("TIPODIVSFERRESC", rs.getString("TIPODIVSFERRESC"));
				insert.setNamedParameter("TIPODIVSRESC", rs.getString("TIPODIVSRESC"));
				insert.setNamedParameter("TIPODIVS13S", rs.getString("TIPODIVS13S"));
				insert.setNamedParameter("TIPODIVS13SRESC", rs.getString("TIPODIVS13SRESC"));
				insert.setNamedParameter("TRESPERFER", rs.getString("TRESPERFER"));
				insert.setNamedParameter("TRESPERRESC", rs.getString("TRESPERRESC"));
				insert.setNamedParameter("TRESPER13S", rs.getString("TRESPER13S"));
				insert.setNamedParameter("USAPRIMEIROMES", rs.getString("USAPRIMEIROMES"));
				insert.executeUpdate();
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
			if (insert != null) {
				NativeSql.releaseResources(insert);
				insert = null;
			}
		}
	}

	/**
	 * Returns true when TFPREGCALCHIST already has a row for the rule at this reference. One row
	 * is enough.
	 */
	private boolean hasHistorico(JdbcWrapper jdbc, BigDecimal codRegCalc, Timestamp referencia) throws Exception {
		boolean result = false;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODREGCALC FROM TFPREGCALCHIST WHERE CODREGCALC=:CODREGCALC AND DHALTER=:REFERENCIA");
			sql.setNamedParameter("CODREGCALC", codRegCalc);
			sql.setNamedParameter("REFERENCIA", referencia);
			rs = sql.executeQuery();
			result = rs.next();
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
	 * Returns the company's CODREGFIS from TFPEMP, or null when the company is missing there. A
	 * null regime then matches no TFPFIS or TFPHFI row in the equality lookups.
	 */
	private BigDecimal getCodRegFis(JdbcWrapper jdbc, String codEmp) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal codRegFis = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODREGFIS FROM TFPEMP WHERE CODEMP = :CODEMP");
			sql.setNamedParameter("CODEMP", codEmp);
			res = sql.executeQuery();
			if (res.next()) {
				codRegFis = res.getBigDecimal("CODREGFIS");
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
		return codRegFis;
	}

	/**
	 * Returns true when any TFPHFI row exists for the reference and regime; only the first row is
	 * fetched.
	 */
	private Boolean confereTFPHFI(JdbcWrapper jdbc, BigDecimal codRegFis, Timestamp referencia) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		Boolean existeTFPHFI = false;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPHFI WHERE REFERENCIA = :REFERENCIA AND CODREGFIS = :CODREGFIS");
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODREGFIS", codRegFis);
			res = sql.executeQuery();
			if (res.next()) {
				existeTFPHFI = true;
			} else {
				existeTFPHFI = false;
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
		return existeTFPHFI;
	}

	/**
	 * Writes the TFPFIS values into the TFPHFI row for the reference and regime and stamps CODUSU
	 * with the current user.
	 */
	private void updateTFPHFI(JdbcWrapper jdbc, CamposTFPFIS tfpfis, BigDecimal codRegFis, Timestamp referencia) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPHFI SET CODUSU = :CODUSU, CODSAT = :CODSAT, PERCINSS = :PERCINSS, CODGRPS = :CODGRPS, TAXAGRPS = :TAXAGRPS, TAXASEG = :TAXASEG, ");
			sql.appendSql("ATIVIRF = :ATIVIRF, ATIVIBGE = :ATIVIBGE, ATIVINSS = :ATIVINSS, PERPAGTOFGTS = :PERPAGTOFGTS, CODPAGGPS = :CODPAGGPS, PERCISEFIL = :PERCISEFIL, ");
			sql.appendSql("OPTSIMPLES = :OPTSIMPLES, PERFGTSMENOR = :PERFGTSMENOR, RAT15 = :RAT15, RAT20 = :RAT20, RAT25 = :RAT25, FATORFAP = :FATORFAP, ");
			sql.appendSql("VLRINSSRECBRUTA = :VLRINSSRECBRUTA, PERCINSSPATRONAL = :PERCINSSPATRONAL, VLRINSSRECBRUTA13 = :VLRINSSRECBRUTA13, ORDEMCOMPDARF = :ORDEMCOMPDARF, ");
			sql.appendSql("EMPCONTPIS = :EMPCONTPIS, PERCPISFOLHA = :PERCPISFOLHA, ISEMPRESACONTRIBUINTE = :ISEMPRESACONTRIBUINTE, CODRECEITASOBFOLHA = :CODRECEITASOBFOLHA, CODRECEITA = :CODRECEITA, SALMINVIGE = :SALMINVIGE ");
			sql.appendSql("WHERE REFERENCIA = :REFERENCIA AND CODREGFIS = :CODREGFIS");

			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODREGFIS", codRegFis);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("CODSAT", tfpfis.CODSAT);
			sql.setNamedParameter("PERCINSS", tfpfis.PERCINSS);
			sql.setNamedParameter("CODGRPS", tfpfis.CODGRPS);
			sql.setNamedParameter("TAXAGRPS", tfpfis.TAXAGRPS);
			sql.setNamedParameter("TAXASEG", tfpfis.TAXASEG);
			sql.setNamedParameter("ATIVIRF", tfpfis.ATIVIRF);
			sql.setNamedParameter("ATIVIBGE", tfpfis.ATIVIBGE);
			sql.setNamedParameter("ATIVINSS", tfpfis.ATIVINSS);
			sql.setNamedParameter("PERPAGTOFGTS", tfpfis.PERPAGTOFGTS);
			sql.setNamedParameter("CODPAGGPS", tfpfis.CODPAGGPS);
			sql.setNamedParameter("PERCISEFIL", tfpfis.PERCISEFIL);
			sql.setNamedParameter("OPTSIMPLES", tfpfis.OPTSIMPLES);
			sql.setNamedParameter("PERFGTSMENOR", tfpfis.PERFGTSMENOR);
			sql.setNamedParameter("RAT15", tfpfis.RAT15);
			sql.setNamedParameter("RAT20", tfpfis.RAT20);
			sql.setNamedParameter("RAT25", tfpfis.RAT25);
			sql.setNamedParameter("FATORFAP", tfpfis.FATORFAP);
			sql.setNamedParameter("VLRINSSRECBRUTA", tfpfis.VLRINSSRECBRUTA);
			sql.setNamedParameter("PERCINSSPATRONAL", tfpfis.PERCINSSPATRONAL);
			sql.setNamedParameter("VLRINSSRECBRUTA13", tfpfis.VLRINSSRECBRUTA13);
			sql.setNamedParameter("ORDEMCOMPDARF", tfpfis.ORDEMCOMPDARF);
			sql.setNamedParameter("EMPCONTPIS", tfpfis.EMPCONTPIS);
			sql.setNamedParameter("PERCPISFOLHA", tfpfis.PERCPISFOLHA);
			sql.setNamedParameter("ISEMPRESACONTRIBUINTE", tfpfis.ISEMPRESACONTRIBUINTE);
			sql.setNamedParameter("CODRECEITASOBFOLHA", tfpfis.CODRECEITASOBFOLHA);
			sql.setNamedParameter("CODRECEITA", tfpfis.CODRECEITA);
			sql.setNamedParameter("SALMINVIGE", tfpfis.SALMINVIGE);

			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Creates the TFPHFI row keyed by REFERENCIA and CODREGFIS. CODREGFIS comes from the argument
	 * rather than the holder, so it is set even when TFPFIS returned no row and the other columns
	 * are null.
	 */
	private void insertTFPHFI(JdbcWrapper jdbc, CamposTFPFIS tfpfis, BigDecimal codRegFis, Timestamp referencia) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPHFI ");
			sql.appendSql("(REFERENCIA, CODREGFIS, CODUSU, CODSAT, PERCINSS, CODGRPS, TAXAGRPS, TAXASEG, ATIVIRF, ATIVIBGE, ATIVINSS, PERPAGTOFGTS, CODPAGGPS, ");
			sql.appendSql("PERCISEFIL, OPTSIMPLES, PERFGTSMENOR, RAT15, RAT20, RAT25, FATORFAP, VLRINSSRECBRUTA, PERCINSSPATRONAL, VLRINSSRECBRUTA13, ");
			sql.appendSql("ORDEMCOMPDARF, EMPCONTPIS, PERCPISFOLHA, ISEMPRESACONTRIBUINTE, CODRECEITASOBFOLHA, CODRECEITA, SALMINVIGE) ");
			sql.appendSql("VALUES ");
			sql.appendSql("(:REFERENCIA, :CODREGFIS, :CODUSU, :CODSAT, :PERCINSS, :CODGRPS, :TAXAGRPS, :TAXASEG, :ATIVIRF, :ATIVIBGE, :ATIVINSS, :PERPAGTOFGTS, ");
			sql.appendSql(":CODPAGGPS, :PERCISEFIL, :OPTSIMPLES, :PERFGTSMENOR, :RAT15, :RAT20, :RAT25, :FATORFAP, :VLRINSSRECBRUTA, :PERCINSSPATRONAL, ");
			sql.appendSql(":VLRINSSRECBRUTA13, :ORDEMCOMPDARF, :EMPCONTPIS, :PERCPISFOLHA, :ISEMPRESACONTRIBUINTE, :CODRECEITASOBFOLHA, :CODRECEITA, :SALMINVIGE)");

			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODREGFIS", codRegFis);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("CODSAT", tfpfis.CODSAT);
			sql.setNamedParameter("PERCINSS", tfpfis.PERCINSS);
			sql.setNamedParameter("CODGRPS", tfpfis.CODGRPS);
			sql.setNamedParameter("TAXAGRPS", tfpfis.TAXAGRPS);
			sql.setNamedParameter("TAXASEG", tfpfis.TAXASEG);
			sql.setNamedParameter("ATIVIRF", tfpfis.ATIVIRF);
			sql.setNamedParameter("ATIVIBGE", tfpfis.ATIVIBGE);
			sql.setNamedParameter("ATIVINSS", tfpfis.ATIVINSS);
			sql.setNamedParameter("PERPAGTOFGTS", tfpfis.PERPAGTOFGTS);
			sql.setNamedParameter("CODPAGGPS", tfpfis.CODPAGGPS);
			sql.setNamedParameter("PERCISEFIL", tfpfis.PERCISEFIL);
			sql.setNamedParameter("OPTSIMPLES", tfpfis.OPTSIMPLES);
			sql.setNamedParameter("PERFGTSMENOR", tfpfis.PERFGTSMENOR);
			sql.setNamedParameter("RAT15", tfpfis.RAT15);
			sql.setNamedParameter("RAT20", tfpfis.RAT20);
			sql.setNamedParameter("RAT25", tfpfis.RAT25);
			sql.setNamedParameter("FATORFAP", tfpfis.FATORFAP);
			sql.setNamedParameter("VLRINSSRECBRUTA", tfpfis.VLRINSSRECBRUTA);
			sql.setNamedParameter("PERCINSSPATRONAL", tfpfis.PERCINSSPATRONAL);
			sql.setNamedParameter("VLRINSSRECBRUTA13", tfpfis.VLRINSSRECBRUTA13);
			sql.setNamedParameter("ORDEMCOMPDARF", tfpfis.ORDEMCOMPDARF);
			sql.setNamedParameter("EMPCONTPIS", tfpfis.EMPCONTPIS);
			sql.setNamedParameter("PERCPISFOLHA", tfpfis.PERCPISFOLHA);
			sql.setNamedParameter("ISEMPRESACONTRIBUINTE", tfpfis.ISEMPRESACONTRIBUINTE);
			sql.setNamedParameter("CODRECEITASOBFOLHA", tfpfis.CODRECEITASOBFOLHA);
			sql.setNamedParameter("CODRECEITA", tfpfis.CODRECEITA);
			sql.setNamedParameter("SALMINVIGE", tfpfis.SALMINVIGE);

			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
}
