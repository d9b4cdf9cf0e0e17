/*
 * Reopens payroll for selected employees at one reference month and loads the companies and
 * employees offered for reopening. Each public method opens its own JapeSession and JDBC session,
 * builds a JSON object and always writes it to the ServiceContext in finally; any exception
 * becomes a failure object, and inside a container the transaction is marked rollback-only. The
 * employee objects built by getFuncionariosParaReabertura carry the CODEMP and CODFUNC keys that
 * reabreFolha reads from FUNCSELECIONADOS. reabreFolha walks each event row of the employees'
 * payroll with base STATUS 1, clears that month in the annual accumulation, deletes pending TFPHFU
 * rows for termination payrolls, then sets TFPBAS and TFPEMP.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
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
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;

import javax.ejb.SessionBean;

public class ReaberturaFolhaSPBean extends BaseSPBean implements SessionBean
{
	private static final long serialVersionUID = 1298157912503039246L;

	/**
	 * Two-digit month, 01 to 12, mapped to the select expression for that month's value column of
	 * the annual accumulation; it is sent whole to queAcumuladoAno.sql and also cut down to the
	 * bare column name.
	 */
	private static HashMap<String,String> mapMesValorAcu = new HashMap<String, String>();
	/**
	 * Each entry must match the same month's value entry in length up to " AS", because
	 * reabreFolha cuts both strings with bounds taken from the value entry; VLR and IND are both
	 * three letters, so this holds.
	 */
	private static HashMap<String,String> mapMesIndiceAcu = new HashMap<String, String>();

	static
	{
		//As strings ficaram com esses espaçamentos por causa do método de extrair a substring de um tamanho específico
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

	public ReaberturaFolhaSPBean()
	{
	}

	/**
	 * Reads company list, employee list and REFERENCIA from the "answer" object of the request.
	 * All database changes share one JDBC session, so a failure and the rollback mark undo the
	 * whole reopening.
	 */
	public void reabreFolha(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();
		ResultSet resFolhaFechada = null;
		ResultSet resAcu = null;
		NativeSql sqlAcumulado = null;
		NativeSql sqlFolhaFechada = null;
		NativeSql delHFU = null;
		// Limited to one employee and reference and to rows with SITUACAO 0; other TFPHFU rows are
		// kept.
		String queryHFU = "DELETE FROM TFPHFU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND SITUACAO = 0";

		try
		{
			// Instanciando conexcoes e sessoes
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// Recuperando parametros da tela
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject answer = JsonUtils.getJsonObject(requestBody, "answer");
			JsonArray empresas = JsonUtils.getJsonArray(answer, "EMPRESASSELECIONADAS");
			JsonArray funcionarios = JsonUtils.getJsonArray(answer, "FUNCSELECIONADOS");
			Timestamp referencia = JsonUtils.getTimestamp(answer, "REFERENCIA");
			// Year and month both come from REFERENCIA, so the accumulation is always handled for
			// the reference's own year.
			String ano = Integer.valueOf(TimeUtils.getYear(referencia)).toString();
			int mesInt = TimeUtils.getMonth(referencia);
			// Pads to the map keys, e.g. 3 gives "03" and 11 gives "11"; a month outside 1 to 12
			// finds no entry and the substring lines throw, ending in the failure response.
			String mes = mesInt <= 9 ? "0" + mesInt : "" + mesInt;
			String acuValorMesAsValor = mapMesValorAcu.get(mes);
			String acuIndMesAsIndice = mapMesIndiceAcu.get(mes);
			// Worked for January on "ACU.VLRJANEIRO AS VALOR": the dot is at 3 so inicio is 4,
			// "AS" starts at 15 so fim is 14, and substring(4,14) gives "VLRJANEIRO"; the same
			// bounds on the index string give "INDJANEIRO".
			int inicio = acuValorMesAsValor.indexOf(".") + 1;
			int fim = acuValorMesAsValor.indexOf("AS") - 1;
			String vlrMes = acuValorMesAsValor.substring(inicio, fim).trim();
			String indMes = acuIndMesAsIndice.substring(inicio, fim).trim();
			// Built before any query so a malformed CODEMP fails before anything is changed.
			String codEmps = getCodempsAsString(empresas);

			// Recuperando folhas fechadas na referencia para os funcionarios informados
			sqlFolhaFechada = getFolhasFechadas(jdbc, funcionarios, referencia);
			// Each row is one event of one employee's payroll; the loop below drives all per-event
			// work.
			resFolhaFechada = sqlFolhaFechada.executeQuery();

			// Recuperando valores do acumulado anual referente a VLR MES e IND MES
			sqlAcumulado = new NativeSql(jdbc);
			sqlAcumulado.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queAcumuladoAno.sql"));
			// Statement reuse matters because this query runs once for every event row.
			sqlAcumulado.setReuseStatements(true);
			// The month expressions stay fixed for the whole loop, so they are bound once; only
			// the key parameters change per row.
			sqlAcumulado.setNamedParameter("acuValorMesAsValor", acuValorMesAsValor);
			sqlAcumulado.setNamedParameter("acuIndMesAsIndice", acuIndMesAsIndice);

			// Percorrendo evento por evento da folha fechada
			while (resFolhaFechada.next())
			{
				AcumuladoAno acumuladoAnoDaFolha = new AcumuladoAno(resFolhaFechada.getString("CODEMP"),
						resFolhaFechada.getString("CODFUNC"), ano, resFolhaFechada.getString("TIPEVENTO"),
						resFolhaFechada.getString("SEQUENCIA"), resFolhaFechada.getString("CODEVENTO"),
						resFolhaFechada.getString("VLREVENTO"), resFolhaFechada.getString("UNIDADE"),
						resFolhaFechada.getString("INDICE"));

				// Retornando o acumulado anual de cada evento da folha fechada de cada funcionario empresa
				sqlAcumulado.setNamedParameter("CODEMP", acumuladoAnoDaFolha.getCodEmp());
				sqlAcumulado.setNamedParameter("CODFUNC", acumuladoAnoDaFolha.getCodFunc());
				sqlAcumulado.setNamedParameter("ANO", acumuladoAnoDaFolha.getAno());
				sqlAcumulado.setNamedParameter("CODEVENTO", acumuladoAnoDaFolha.getCodEvento());
				sqlAcumulado.setNamedParameter("TIPEVENTO", acumuladoAnoDaFolha.getTipEvento());
				sqlAcumulado.setNamedParameter("SEQUENCIA", acumuladoAnoDaFolha.getSequencia());

				resAcu = sqlAcumulado.executeQuery();
				// Only the existence of an accumulation row is used; the cursor is closed at once
				// so the reused statement can run again on the next event.
				boolean temAcu = resAcu.next();

				resAcu.close();
				resAcu = null;

				// Se o acumulado anual já existe, obtem o mesmo e 'desconta ele' do ano que reabriu a folha
				if (temAcu)
				{
					// Key order is company, employee, event, event type, sequence, year; changing
					// it would look up a different or missing row.
					PersistentLocalEntity registroAcu = dwfFacade.findEntityByPrimaryKey("AcumuladoAno",
							new Object[] { new BigDecimal(acumuladoAnoDaFolha.getCodEmp()),
									new BigDecimal(acumuladoAnoDaFolha.getCodFunc()),
									new BigDecimal(acumuladoAnoDaFolha.getCodEvento()),
									new BigDecimal(acumuladoAnoDaFolha.getTipEvento()),
									new BigDecimal(acumuladoAnoDaFolha.getSequencia()),
									new BigDecimal(acumuladoAnoDaFolha.getAno()) });

					DynamicVO regAcu = (DynamicVO) registroAcu.getValueObject();
					// Only the reopened month's value and index are cleared; other months of the
					// year keep their totals.
					regAcu.setProperty(vlrMes, null);
					regAcu.setProperty(indMes, null);
					regAcu.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
					regAcu.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
					// Writing the value object back is what persists the cleared columns and the
					// user/date stamp.
					registroAcu.setValueObject((EntityVO) regAcu);
				}

				// Se a folha for rescisória, os registros da TFPHFU com situação 0 são excluídos
				if ("R".equals(resFolhaFechada.getString("TIPFOLHA")))
				{
					delHFU = new NativeSql(jdbc);
					delHFU.appendSql(queryHFU);
					delHFU.setNamedParameter("CODEMP", resFolhaFechada.getBigDecimal("CODEMP"));
					delHFU.setNamedParameter("CODFUNC", resFolhaFechada.getBigDecimal("CODFUNC"));
					delHFU.setNamedParameter("REFERENCIA", resFolhaFechada.getTimestamp("REFERENCIA"));
					delHFU.executeUpdate();
					NativeSql.releaseResources(delHFU);
				}
			}

			// Setando a folha para reaberta (tabelas TFPBAS e TFPEMP)
			NativeSql sqlBasUpdateStatus = new NativeSql(jdbc);
			// Status 7 is written for every selected employee at the reference, whether or not any
			// event rows were found above.
			sqlBasUpdateStatus.appendSql("UPDATE TFPBAS SET STATUS = 7, CODUSU = :CODUSU WHERE REFERENCIA = :REFERENCIA ");
			// No alias here because the update has one table; the filter needs at least one
			// employee, since " AND (" is only written inside its loop.
			sqlBasUpdateStatus.appendSql(getCodempCodfuncQuery(funcionarios, null));
			sqlBasUpdateStatus.setNamedParameter("REFERENCIA", referencia);
			sqlBasUpdateStatus.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sqlBasUpdateStatus.executeUpdate();
			NativeSql.releaseResources(sqlBasUpdateStatus);
			sqlBasUpdateStatus = null;

			NativeSql sqlEmpUpdateRef = new NativeSql(jdbc);
			// codEmps is a comma list of numbers, e.g. "1,5"; with no companies selected the list
			// would be empty.
			sqlEmpUpdateRef.appendSql("UPDATE TFPEMP SET REFERENCIA = :REFERENCIA WHERE CODEMP IN(");
			sqlEmpUpdateRef.appendSql(codEmps);
			sqlEmpUpdateRef.appendSql(")");
			sqlEmpUpdateRef.setNamedParameter("REFERENCIA", referencia);
			sqlEmpUpdateRef.executeUpdate();
			NativeSql.releaseResources(sqlEmpUpdateRef);
			sqlEmpUpdateRef = null;

			response = FolhaReturnObject.createSuccessReturnObject();
			// Added to the standard success object; the client reads this flag.
			response.addProperty("SUCESS", true);
		}
		catch (Exception e)
		{
			response = FolhaReturnObject.createExceptionReturnObject("#Falha# ao reabrir a folha", e);
			if (context != null) // se dentro do container tem de setar rollback para não fazer commit de dados inválidos
				context.setRollbackOnly();
		}
		finally
		{
			// Set in finally so the client gets an answer on success and on failure; the
			// statements and cursors are then released and the sessions closed.
			ctx.setJsonResponse(response);

			if (sqlAcumulado != null)
			{
				NativeSql.releaseResources(sqlAcumulado);
				sqlAcumulado = null;
			}

			if (resAcu != null)
			{
				resAcu.close();
				resAcu = null;
			}

			if (sqlFolhaFechada != null)
			{
				NativeSql.releaseResources(sqlFolhaFechada);
				sqlFolhaFechada = null;
			}

			if (resFolhaFechada != null)
			{
				resFolhaFechada.close();
				resFolhaFechada = null;
			}

			if (delHFU != null)
			{
				NativeSql.releaseResources(delHFU);
				delHFU = null;
			}

			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Answers with the companies the current user may reopen, under the key EMPRESAS.
	 */
	public void carregaEmpresasParaReabertura(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject empresas = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			empresas = FolhaReturnObject.createSuccessReturnObject("EMPRESAS", getEmpresasParaReabertura(jdbc));
		}
		catch (Exception e)
		{
			empresas = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar as empresas", e);
			if (context != null) // se dentro do container tem de setar rollback para não fazer commit de dados inválidos
				context.setRollbackOnly();
		}
		finally
		{
			ctx.setJsonResponse(empresas);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Unlike reabreFolha, REFERENCIA and EMPRESAS are read from the top level of the request body,
	 * not from an "answer" object.
	 */
	public void carregaFuncionariosParaReabertura(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject funcionarios = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			JsonObject requestBody = ctx.getJsonRequestBody();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			JsonArray empresas = JsonUtils.getJsonElement(requestBody, "EMPRESAS").getAsJsonArray();
			String codEmps = this.getCodempsAsString(empresas);
			funcionarios = FolhaReturnObject.createSuccessReturnObject("FUNCIONARIOS", this.getFuncionariosParaReabertura(jdbc, codEmps, referencia));
		}
		catch (Exception e)
		{
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os funcionários", e);
			if (context != null) // se dentro do container tem de setar rollback para não fazer commit de dados inválidos
				context.setRollbackOnly();
		}
		finally
		{
			ctx.setJsonResponse(funcionarios);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Returns one JSON object per row of queFuncsReabertura.sql, holding CODEMP, CODFUNC, TIPFOLHA
	 * and the employee and company names with first letters upper-cased.
	 */
	private JsonArray getFuncionariosParaReabertura(JdbcWrapper jdbc, String codEmps, Timestamp referencia) throws Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queFuncsReabertura.sql"));
		sql.setNamedParameter("REFERENCIA", referencia);
		// The company list is put into the loaded SQL at the CODEMPS comment marker rather than
		// bound as a parameter; it is numeric only because getCodempsAsString parses each code.
		sql.replaceSQLComment("CODEMPS", codEmps);
		// "S" only when the parameter lookup returns the Boolean.TRUE instance itself; any other
		// value, null included, sends "N".
		sql.setNamedParameter("TESTE", FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE ? "S" : "N");
		ResultSet res = sql.executeQuery();
		JsonArray result = new JsonArray();

		while (res.next())
		{
			JsonObject resultJson = new JsonObject();
			resultJson.addProperty("CODEMP", res.getString("CODEMP"));
			resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
			resultJson.addProperty("TIPFOLHA", res.getString("TIPFOLHA"));
			resultJson.addProperty("NOME", AnalyticUtils.upperCaseFirsts(res.getString("NOME")));
			resultJson.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
			result.add(resultJson);
		}

		if (sql != null)
		{
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null)
		{
			res.close();
			res = null;
		}

		return result;
	}

	/**
	 * Opens its own session and connection, separate from the caller's jdbc, and returns the
	 * latest TFPBAS reference with STATUS 1 for one company.
	 */
	private Timestamp getReferenciaEmpresasAbertas(BigDecimal codEmp) throws Exception
	{
		ResultSet rs = null;
		NativeSql sql = null;
		Timestamp result = null;
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try
		{
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			sql = new NativeSql(jdbc);
			// MAX without GROUP BY always gives one row, whose value is NULL when the company has
			// no such base, so the method then returns null.
			sql.appendSql("SELECT DISTINCT(MAX(BAS.REFERENCIA)) AS REFERENCIA FROM TFPBAS BAS");
			sql.appendSql("  WHERE BAS.CODEMP = :CODEMP AND BAS.STATUS = 1");
			sql.setNamedParameter("CODEMP", codEmp);

			rs = sql.executeQuery();

			if (rs.next())
				result = rs.getTimestamp("REFERENCIA");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			DBUtils.closeConnections(rs, sql, jdbc, hnd);
		}

		return result;
	}

	/**
	 * Lists companies from queEmpresasReabertura.sql for the logged-in user, each with a formatted
	 * reference and registration number.
	 */
	private JsonArray getEmpresasParaReabertura(JdbcWrapper jdbc) throws Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queEmpresasReabertura.sql"));
		sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		sql.setNamedParameter("TESTE", FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE ? "S" : "N");
		ResultSet res = sql.executeQuery();
		JsonArray result = new JsonArray();
		Timestamp ref = null;

		while (res.next())
		{
			JsonObject resultJson = new JsonObject();

			// A company with a STATUS 1 base shows that latest reference; otherwise the shown
			// reference comes from REFERENCIA_ANTERIOR through TimeUtils.dataAdd with -1.
			if (getReferenciaEmpresasAbertas(res.getBigDecimal("CODEMP")) != null)
			{
				ref = getReferenciaEmpresasAbertas(res.getBigDecimal("CODEMP"));
			}
			else
			{
				ref = TimeUtils.dataAdd(res.getTimestamp("REFERENCIA_ANTERIOR"), -1, 2);
			}

			resultJson.addProperty("CODEMP", res.getString("CODEMP"));
			resultJson.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
			// Sent as dd/mm/yyyy text.
			resultJson.addProperty("REFERENCIA", TimeUtils.formataDDMMYYYY(ref));
			resultJson.addProperty("INSCRICAO", StringUtils.formataCgcCpf(res.getString("INSCRICAO")));
			result.add(resultJson);
		}

		if (sql != null)
		{
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null)
		{
			res.close();
			res = null;
		}

		return result;
	}

	/**
	 * Returns the statement unexecuted; the caller runs it and must release it. Joining on
	 * company, employee, reference and payroll type yields one row per event of each matching
	 * base.
	 */
	private NativeSql getFolhasFechadas(JdbcWrapper jdbc, JsonArray funcionarios, Timestamp referencia) throws Exception
	{
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("  SELECT ");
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
		// Only bases with STATUS 1 are picked; reabreFolha later sets these to 7.
		sql.appendSql("      AND BAS.STATUS = 1 ");
		sql.appendSql(getCodempCodfuncQuery(funcionarios, "FOL"));
		sql.setReuseStatements(true);
		sql.setNamedParameter("REFERENCIA", referencia);

		return sql;
	}

	/**
	 * Joins company codes with commas, e.g. [{CODEMP:1},{CODEMP:5}] gives "1,5"; an empty array
	 * gives "".
	 */
	private String getCodempsAsString(JsonArray empresas)
	{
		String codEmps = "";

		for (int i = 0; i < empresas.size(); i++)
		{
			// Convertido para numero para nao concatenar texto livre no SQL
			codEmps += empresas.get(i).getAsJsonObject().get("CODEMP").getAsBigDecimal().toString();
			if (i != empresas.size() - 1)
				codEmps += ",";
		}
		return codEmps;
	}

	/**
	 * Builds an OR of company/employee pairs, e.g. alias FOL and two employees give " AND (
	 * (FOL.CODEMP=1 AND FOL.CODFUNC=10) OR (FOL.CODEMP=2 AND FOL.CODFUNC=7) ) ". The values pass
	 * through getBigDecimal, so only numbers enter the SQL.
	 */
	private String getCodempCodfuncQuery(JsonArray funcionarios, String alias)
	{
		StringBuilder sql = new StringBuilder();

		boolean aux = false;
		String codEmp = alias == null ? "CODEMP" : (alias + ".CODEMP");
		String codFunc = alias == null ? "CODFUNC" : (alias + ".CODFUNC");
		for (JsonElement je : funcionarios)
		{
			JsonObject json = je.getAsJsonObject();
			if (!aux)
			{
				sql.append(" AND (");
				aux = true;
			}
			else
				sql.append(" OR");
			sql.append(" ("+codEmp+"=" + JsonUtils.getBigDecimal(json, "CODEMP"));
			sql.append(" AND "+codFunc+"=" + JsonUtils.getBigDecimal(json, "CODFUNC") + ")");
		}
		// Written even when the array is empty, leaving only " ) ", so callers must pass at least
		// one employee.
		sql.append(" ) ");

		return sql.toString();
	}
}
