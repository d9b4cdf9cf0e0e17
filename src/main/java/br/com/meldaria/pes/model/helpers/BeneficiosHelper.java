/*
 * Reads and writes payroll benefit rows through native SQL. Portal-facing methods take the
 * caller's JdbcWrapper and answer these questions: may the employee request a benefit, which
 * benefits are offered to or held by the employee or chosen dependents, and what are the
 * dependents' details. Results come back as FolhaReturnObject JSON. iniciarRequisicaoBeneficio
 * stores inclusion or exclusion requests and registers them through RequestHelper. Group methods
 * open their own JapeSession and wrapper session, change TFPGBE or TFPGFB, then call
 * atualizarMapeamentoFuncAgrupador, which loads the other side of the group and adds or deletes
 * TFPFBE (and TFPDFB) rows. The remaining methods move benefit movements between TIPMOV values,
 * read and update TFPCBE data, add employee names to error entries, and refresh the formula
 * manager.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.PayrollFormulaManager;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Only static methods; nothing is kept between calls except what is written to the database.
 */
public class BeneficiosHelper {

	/**
	 * Answers true only when the first TFPBRH row for this company and employee has SOLICITAPORTAL
	 * = 'S' and its CODFUNC equals codFunc by BigDecimal.equals, which also compares scale, so 5
	 * and 5.0 do not match.
	 */
	public static boolean podeSolicitarBeneficio(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception {
		String query = "SELECT CODFUNC FROM TFPBRH WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SOLICITAPORTAL = 'S'";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();
			// The && stops at an empty result, so getBigDecimal is never called without a current
			// row.
			if (rs.next() && codFunc.equals(rs.getBigDecimal("CODFUNC"))) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// The exception is printed and rethrown; the finally block still closes the result set
			// and releases the statement.
			e.printStackTrace();
			throw e;
		} finally {
			// The result set is closed before the statement resources are released; a failure
			// while closing is only printed, so the release below still runs.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Lists the benefits offered to the employee through TFPBRH with SOLICITAPORTAL = 'S'. It
	 * leaves out benefits the employee already has in TFPFBE, and benefits with a TFPREQBEN
	 * request whose TFPREQ row (ORIGEMTIPO 'B', linked by ORIGEMID) has STATUS 0 or 1. Each row
	 * becomes an object with codBen, codTbe, descricao, showDetalhes and detalhes, collected under
	 * "beneficios" in a success object.
	 */
	public static JsonObject getListaBeneficiosDisponiveisParaFuncionario(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception {
		JsonObject beneficios = null;
		// CODEMP and CODFUNC appear in the outer query and in both subqueries but are set only
		// once each below, by name.
		String query = "SELECT BEN.CODBEN, BEN.CODTBE, BEN.DESCRICAO, BEN.DETALHES " + "FROM TFPBRH BRH, TFPBEN BEN " + "WHERE BRH.CODEMP = :CODEMP AND BRH.CODFUNC = :CODFUNC AND BRH.SOLICITAPORTAL = 'S' AND BRH.CODBEN = BEN.CODBEN "
				+ "AND BEN.CODBEN NOT IN ( " + "SELECT FBE.CODBEN " + "FROM TFPFBE FBE " + "WHERE FBE.CODEMP = :CODEMP AND FBE.CODFUNC = :CODFUNC ) " + "AND BEN.CODBEN NOT IN ( "
				+ "SELECT RBEN.CODBEN " + "FROM TFPREQBEN RBEN, TFPREQ REQ " + "WHERE RBEN.CODEMP = :CODEMP AND RBEN.CODFUNC = :CODFUNC AND RBEN.ID = REQ.ORIGEMID " + "AND REQ.STATUS IN (0,1) AND REQ.ORIGEMTIPO = 'B')";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			JsonArray listaBeneficios = new JsonArray();
			while (rs.next()) {
				BigDecimal codBen = rs.getBigDecimal("CODBEN");
				BigDecimal codTbe = rs.getBigDecimal("CODTBE");
				String descricao = rs.getString("DESCRICAO");
				String detalhes = rs.getString("DETALHES");

				JsonObject ben = new JsonObject();

				ben.addProperty("codBen", codBen);
				ben.addProperty("codTbe", codTbe);
				ben.addProperty("descricao", descricao);
				// showDetalhes is false for a null or empty DETALHES and true otherwise, so a text
				// of only spaces still gives true.
				boolean showDetalhes = !(detalhes == null || "".equals(detalhes));
				ben.addProperty("showDetalhes", showDetalhes);
				ben.addProperty("detalhes", detalhes);

				listaBeneficios.add(ben);
			}
			beneficios = FolhaReturnObject.createSuccessReturnObject();
			beneficios.add("beneficios", listaBeneficios);
		} catch (Exception e) {
			// The exception is rethrown after this line, so a caller gets a value back only when
			// the query succeeded.
			beneficios = FolhaReturnObject.createExceptionReturnObject("Erro ao buscar benefícios disponíveis", e);
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
		return beneficios;
	}

	/**
	 * Works like the employee version, but the exclusion checks TFPDFB rows of this employee whose
	 * SEQUENCIA is in the given dependents array. Each element of the array is read as a plain
	 * value (a dependent sequence), not as an object.
	 */
	public static JsonObject getListaBeneficiosDisponiveisParaDependentes(BigDecimal codEmp, BigDecimal codFunc, JsonArray dependentes, JdbcWrapper jdbc) throws Exception {
		JsonObject beneficios = null;
		String query = "SELECT BEN.CODBEN, BEN.CODTBE, BEN.DESCRICAO, BEN.DETALHES " + "FROM TFPBRH BRH, TFPBEN BEN "
				+ "WHERE BRH.CODEMP = :CODEMP AND BRH.CODFUNC = :CODFUNC AND BRH.SOLICITAPORTAL = 'S' AND BRH.CODBEN = BEN.CODBEN " + "AND BEN.CODBEN NOT IN ( " + "SELECT DFB.CODBEN "
				+ "FROM TFPDFB DFB " + "WHERE DFB.CODEMP = :CODEMP AND DFB.CODFUNC = :CODFUNC AND DFB.SEQUENCIA IN (:SEQUENCIAS))";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			// Builds one placeholder per dependent so that each sequence is bound as its own
			// parameter; three dependents give ":SEQUENCIA0,:SEQUENCIA1,:SEQUENCIA2".
			StringBuilder sequencias = new StringBuilder();

			Iterator<JsonElement> iterator = dependentes.iterator();
			boolean virgula = false;
			int qtdSequencias = 0;
			while (iterator.hasNext()) {
				// Only the count matters here; the values are bound by index further down, in the
				// same order.
				iterator.next();

				if (virgula) {
					sequencias.append(",");
				} else {
					virgula = true;
				}

				sequencias.append(":SEQUENCIA" + qtdSequencias++);

			}

			sql = new NativeSql(jdbc);
			// The placeholder list replaces ":SEQUENCIAS" in the text. With an empty array the
			// text keeps ":SEQUENCIAS", and the next lines bind it to the empty string.
			sql.appendSql(sequencias.length() > 0 ? query.replace(":SEQUENCIAS", sequencias.toString()) : query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIAS", sequencias.toString());
			for (int i = 0; i < qtdSequencias; i++) {
				// Binds placeholder i to element i of dependentes, read as a string, so the order
				// matches the list built above.
				sql.setNamedParameter("SEQUENCIA" + i, dependentes.get(i).getAsString());
			}
			rs = sql.executeQuery();

			JsonArray listaBeneficios = new JsonArray();
			while (rs.next()) {
				BigDecimal codBen = rs.getBigDecimal("CODBEN");
				BigDecimal codTbe = rs.getBigDecimal("CODTBE");
				String descricao = rs.getString("DESCRICAO");
				String detalhes = rs.getString("DETALHES");

				JsonObject ben = new JsonObject();

				ben.addProperty("codBen", codBen);
				ben.addProperty("codTbe", codTbe);
				ben.addProperty("descricao", descricao);
				boolean showDetalhes = !(detalhes == null || "".equals(detalhes));
				ben.addProperty("showDetalhes", showDetalhes);
				ben.addProperty("detalhes", detalhes);

				listaBeneficios.add(ben);
			}
			beneficios = FolhaReturnObject.createSuccessReturnObject();
			beneficios.add("beneficios", listaBeneficios);
		} catch (Exception e) {
			beneficios = FolhaReturnObject.createExceptionReturnObject("Erro ao buscar benefícios disponíveis", e);
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
		return beneficios;
	}

	/**
	 * True when the first TFPDPD row for the company and employee carries this CODFUNC, that is,
	 * when the employee has at least one dependent row.
	 */
	public static boolean temDependente(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception {
		String query = "SELECT CODFUNC FROM TFPDPD WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();
			if (rs.next() && codFunc.equals(rs.getBigDecimal("CODFUNC"))) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Returns every TFPDPD row of the employee as {sequencia, nomeDepend}, under "dependentes" in
	 * a success object. The sequencia values are what the dependent-based methods here expect in
	 * their dependentes arrays.
	 */
	public static JsonObject getDependentes(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception {
		JsonObject result = null;
		JsonArray dependentes = null;
		String query = "SELECT SEQUENCIA, NOMEDEPEND FROM TFPDPD WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();
			dependentes = new JsonArray();
			while (rs.next()) {
				JsonObject dependente = new JsonObject();
				BigDecimal sequencia = rs.getBigDecimal("SEQUENCIA");
				String nomeDepend = rs.getString("NOMEDEPEND");

				dependente.addProperty("sequencia", sequencia);
				dependente.addProperty("nomeDepend", nomeDepend);

				dependentes.add(dependente);
			}

			result = FolhaReturnObject.createSuccessReturnObject();
			result.add("dependentes", dependentes);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Erro ao buscar dependentes.", e);
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

	/**
	 * Returns a plain JsonArray, without a success wrapper, with the detail fields of the chosen
	 * dependents. It uses the same placeholder expansion as
	 * getListaBeneficiosDisponiveisParaDependentes. The keys it writes (sequencia, nomeDepend,
	 * grauParentesco, dtNasc, cpf) are the keys iniciarRequisicaoBeneficio reads from its
	 * dependente object.
	 */
	public static JsonArray getDetalhesDependentes(BigDecimal codEmp, BigDecimal codFunc, JsonArray dependentes, JdbcWrapper jdbc) throws Exception {
		JsonArray listaDependentes = null;
		String query = "SELECT SEQUENCIA, NOMEDEPEND, GRAUPARENTESCO, DTNASC, CPF FROM TFPDPD WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA IN (:SEQUENCIAS)";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			StringBuilder sequencias = new StringBuilder();

			Iterator<JsonElement> iterator = dependentes.iterator();
			boolean virgula = false;
			int qtdSequencias = 0;
			while (iterator.hasNext()) {
				iterator.next();

				if (virgula) {
					sequencias.append(",");
				} else {
					virgula = true;
				}

				sequencias.append(":SEQUENCIA" + qtdSequencias++);

			}

			sql = new NativeSql(jdbc);
			sql.appendSql(sequencias.length() > 0 ? query.replace(":SEQUENCIAS", sequencias.toString()) : query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIAS", sequencias.toString());
			for (int i = 0; i < qtdSequencias; i++) {
				sql.setNamedParameter("SEQUENCIA" + i, dependentes.get(i).getAsString());
			}

			rs = sql.executeQuery();

			listaDependentes = new JsonArray();
			while (rs.next()) {
				JsonObject dependente = new JsonObject();
				BigDecimal sequencia = rs.getBigDecimal("SEQUENCIA");
				String nomeDepend = rs.getString("NOMEDEPEND");
				BigDecimal grauParentesco = rs.getBigDecimal("GRAUPARENTESCO");
				Timestamp dtNasc = rs.getTimestamp("DTNASC");
				// DTNASC is formatted as day/month/four-digit year; a null date becomes a null
				// dtNasc property instead of throwing. A new formatter is made for each row.
				String nascimento = dtNasc != null ? new SimpleDateFormat("dd/MM/yyyy").format(dtNasc) : null;
				String cpf = rs.getString("CPF");

				dependente.addProperty("sequencia", sequencia);
				dependente.addProperty("nomeDepend", nomeDepend);
				dependente.addProperty("grauParentesco", grauParentesco);
				dependente.addProperty("dtNasc", nascimento);
				dependente.addProperty("cpf", cpf);

				listaDependentes.add(dependente);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
		return listaDependentes;
	}

	/**
	 * The reverse of the employee inclusion list: benefits offered through TFPBRH that the
	 * employee already has in TFPFBE (IN instead of NOT IN), which are the ones whose removal can
	 * be requested. Pending requests are not looked at.
	 */
	public static JsonObject getListaBeneficiosDisponiveisParaExclusaoTitular(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception {
		JsonObject beneficios = null;
		String query = "SELECT BEN.CODBEN, BEN.CODTBE, BEN.DESCRICAO, BEN.DETALHES " + "FROM TFPBRH BRH, TFPBEN BEN "
				+ "WHERE BRH.CODEMP = :CODEMP AND BRH.CODFUNC = :CODFUNC AND BRH.SOLICITAPORTAL = 'S' AND BRH.CODBEN = BEN.CODBEN " + "AND BEN.CODBEN IN ( " + "SELECT FBE.CODBEN "
				+ "FROM TFPFBE FBE " + "WHERE FBE.CODEMP = :CODEMP AND FBE.CODFUNC = :CODFUNC )";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			JsonArray listaBeneficios = new JsonArray();
			while (rs.next()) {
				BigDecimal codBen = rs.getBigDecimal("CODBEN");
				BigDecimal codTbe = rs.getBigDecimal("CODTBE");
				String descricao = rs.getString("DESCRICAO");

				String detalhes = rs.getString("DETALHES");

				JsonObject ben = new JsonObject();

				ben.addProperty("codBen", codBen);
				ben.addProperty("codTbe", codTbe);
				ben.addProperty("descricao", descricao);
				ben.addProperty("detalhes", detalhes);
				boolean showDetalhes = !(detalhes == null || "".equals(detalhes));
				ben.addProperty("showDetalhes", showDetalhes);

				listaBeneficios.add(ben);
			}
			beneficios = FolhaReturnObject.createSuccessReturnObject();
			beneficios.add("beneficios", listaBeneficios);
		} catch (Exception e) {
			beneficios = FolhaReturnObject.createExceptionReturnObject("Erro ao buscar benefícios existentes do titular", e);
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
		return beneficios;
	}

	/**
	 * Lists the offered benefits that already have a TFPDFB row for any of the chosen dependent
	 * sequences; placeholders are expanded and bound as in the other dependent methods.
	 */
	public static JsonObject getListaBeneficiosDisponiveisParaExclusaoDependentes(BigDecimal codEmp, BigDecimal codFunc, JsonArray dependentes, JdbcWrapper jdbc) throws Exception {
		JsonObject beneficios = null;
		String query = "SELECT BEN.CODBEN, BEN.CODTBE, BEN.DESCRICAO, BEN.DETALHES " + "FROM TFPBRH BRH, TFPBEN BEN "
				+ "WHERE BRH.CODEMP = :CODEMP AND BRH.CODFUNC = :CODFUNC AND BRH.SOLICITAPORTAL = 'S' AND BRH.CODBEN = BEN.CODBEN " + "AND BEN.CODBEN IN ( " + "SELECT DFB.CODBEN "
				+ "FROM TFPDFB DFB " + "WHERE DFB.CODEMP = :CODEMP AND DFB.CODFUNC = :CODFUNC AND DFB.SEQUENCIA IN (:SEQUENCIAS))";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			StringBuilder sequencias = new StringBuilder();

			Iterator<JsonElement> iterator = dependentes.iterator();
			boolean virgula = false;
			int qtdSequencias = 0;
			while (iterator.hasNext()) {
				iterator.next();

				if (virgula) {
					sequencias.append(",");
				} else {
					virgula = true;
				}

				sequencias.append(":SEQUENCIA" + qtdSequencias++);

			}

			sql = new NativeSql(jdbc);
			sql.appendSql(sequencias.length() > 0 ? query.replace(":SEQUENCIAS", sequencias.toString()) : query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIAS", sequencias.toString());
			for (int i = 0; i < qtdSequencias; i++) {
				sql.setNamedParameter("SEQUENCIA" + i, dependentes.get(i).getAsString());
			}

			rs = sql.executeQuery();

			JsonArray listaBeneficios = new JsonArray();
			while (rs.next()) {
				BigDecimal codBen = rs.getBigDecimal("CODBEN");
				BigDecimal codTbe = rs.getBigDecimal("CODTBE");
				String descricao = rs.getString("DESCRICAO");
				String detalhes = rs.getString("DETALHES");

				JsonObject ben = new JsonObject();

				ben.addProperty("codBen", codBen);
				ben.addProperty("codTbe", codTbe);
				ben.addProperty("descricao", descricao);
				ben.addProperty("detalhes", detalhes);
				boolean showDetalhes = !(detalhes == null || "".equals(detalhes));
				ben.addProperty("showDetalhes", showDetalhes);

				listaBeneficios.add(ben);
			}
			beneficios = FolhaReturnObject.createSuccessReturnObject();
			beneficios.add("beneficios", listaBeneficios);
		} catch (Exception e) {
			beneficios = FolhaReturnObject.createExceptionReturnObject("Erro ao buscar benefícios existentes para os dependentes", e);
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
		return beneficios;
	}

	/**
	 * tipo "I" records an inclusion and "E" an exclusion; any other tipo raises PES_E00788.
	 * requerinte "T" stands for the employee and "D" for a dependent. For an inclusion any other
	 * requerinte raises PES_E00789. For an exclusion any requerinte other than "D" is handled like
	 * the employee. Every path that returns normally ends by registering a request through
	 * RequestHelper with the id of the row written.
	 */
	public static void iniciarRequisicaoBeneficio(BigDecimal codEmp, BigDecimal codFunc, JsonObject beneficio, String tipo, String requerinte, JsonObject dependente, BigDecimal codUsu, JdbcWrapper jdbc) throws Exception {
		ProcessoManager.RequestType type = null;
		String table = null;
		StringBuilder query = new StringBuilder();

		NativeSql sql = null;
		BigDecimal codBen = null;
		BigDecimal codTbe = null;
		BigDecimal idReq = null;
		try {
			sql = new NativeSql(jdbc);

			codTbe = JsonUtils.getBigDecimal(beneficio, "codTbe");
			codBen = JsonUtils.getBigDecimal(beneficio, "codBen");

			// The beneficio object must carry codTbe and codBen, as produced by the listing
			// methods above.
			if ("I".equals(tipo)) {
				type = ProcessoManager.RequestType.Beneficio;

				// Employee inclusion needs only the TFPREQBEN row; it creates the request, sends
				// the notification and returns, skipping the shared insert below.
				if ("T".equals(requerinte)) {
					idReq = insertTFPREQBEN(codEmp, codFunc, codTbe, codBen, jdbc);

					RequestHelper helper = new RequestHelper(jdbc);
					RequestHelper.RequestData data = new RequestHelper.RequestData(codEmp, codFunc, idReq, type);
					helper.createRequest(data, codUsu);
					helper.sendNotification(data, codUsu);
					return;
				} else if ("D".equals(requerinte)) {
					// Dependent inclusion first writes the TFPREQBEN row, then a TFPREQBENDPD row
					// that points back to it through REQBENID.
					idReq = insertTFPREQBEN(codEmp, codFunc, codTbe, codBen, jdbc);

					table = "TFPREQBENDPD";

					// Parameters are set before the SQL text is appended; the text is added to sql
					// only after the branch, once the id is known.
					query.append("INSERT INTO TFPREQBENDPD (REQBENID, CPF, DTNASC, GRAUPARENT, NOME, SEQUENCIA, ID) VALUES (:REQBENID, :CPF, :DTNASC, :GRAUPARENT, :NOME, :SEQUENCIA, :ID)");

					sql.setNamedParameter("REQBENID", idReq);
					sql.setNamedParameter("CPF", JsonUtils.getString(dependente, "cpf"));
					// dtNasc is passed as the dd/MM/yyyy string written by getDetalhesDependentes,
					// not as a date.
					sql.setNamedParameter("DTNASC", JsonUtils.getString(dependente, "dtNasc"));
					sql.setNamedParameter("GRAUPARENT", JsonUtils.getBigDecimal(dependente, "grauParentesco"));
					sql.setNamedParameter("NOME", JsonUtils.getString(dependente, "nomeDepend"));
					sql.setNamedParameter("SEQUENCIA", JsonUtils.getBigDecimal(dependente, "sequencia"));
				} else {
					throw SKError.registry(TSLevel.ERROR, "PES_E00789", new IllegalStateException("Requisição deve ser feita somente para o Funcionário ou Dependente."));
				}
			} else if ("E".equals(tipo)) {
				type = ProcessoManager.RequestType.ExclusaoBenefico;

				table = "TFPEXBEN";

				// For a dependent the text becomes "INSERT INTO TFPEXBEN (CODBEN, CODEMP, CODFUNC,
				// ID, SEQUENCIA) VALUES (:CODBEN, :CODEMP, :CODFUNC, :ID, :SEQUENCIA)"; for the
				// employee the SEQUENCIA column and placeholder are left out.
				query.append("INSERT INTO TFPEXBEN (CODBEN, CODEMP, CODFUNC, ID");

				if ("D".equals(requerinte)) {
					query.append(", SEQUENCIA");
				}

				query.append(") VALUES (:CODBEN, :CODEMP, :CODFUNC, :ID");

				if ("D".equals(requerinte)) {
					query.append(", :SEQUENCIA");
					sql.setNamedParameter("SEQUENCIA", JsonUtils.getBigDecimal(dependente, "sequencia"));
				}
				query.append(")");
			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E00788", new IllegalArgumentException("O tipo solicitado não é válido."));

			}

			// table is TFPREQBENDPD or TFPEXBEN here, because the other cases either returned or
			// threw above.
			BigDecimal id = getNewId(jdbc, table);

			// For a dependent inclusion idReq already holds the TFPREQBEN id, so the TFPREQBENDPD
			// row gets ID = REQBENID. For an exclusion the new TFPEXBEN id becomes idReq.
			if (idReq == null) {
				idReq = id;
			}

			sql.appendSql(query.toString());
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODBEN", codBen);
			sql.setNamedParameter("ID", idReq);
			sql.executeUpdate();

			// Only the employee inclusion branch calls sendNotification; this path only creates
			// the request.
			RequestHelper helper = new RequestHelper(jdbc);
			RequestHelper.RequestData data = new RequestHelper.RequestData(codEmp, codFunc, idReq, type);
			helper.createRequest(data, codUsu);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Takes the next TFPREQBEN id from getNewId, inserts the row with it and returns it, so the
	 * caller can link the dependent row and the request to the same id.
	 */
	private static BigDecimal insertTFPREQBEN(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codTbe, BigDecimal codBen, JdbcWrapper jdbc) throws Exception {
		String query = "INSERT INTO TFPREQBEN (CODTBE, CODBEN, CODEMP, CODFUNC, ID) VALUES (:CODTBE, :CODBEN, :CODEMP, :CODFUNC, :ID)";
		NativeSql sql = null;
		BigDecimal id = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			id = getNewId(jdbc, "TFPREQBEN");

			sql.setNamedParameter("CODTBE", codTbe);
			sql.setNamedParameter("CODBEN", codBen);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("ID", id);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
		return id;
	}

	/**
	 * Computes the next id as MAX(ID) + 1, or 1 when the table is empty and MAX yields null; a
	 * maximum of 41 gives 42. The table name is joined into the text, and callers in this class
	 * pass only fixed table names.
	 */
	private static BigDecimal getNewId(JdbcWrapper jdbc, String table) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(ID) AS VAL FROM " + table);
			res = sql.executeQuery();
			// An aggregate without GROUP BY always returns one row, so next() is not checked.
			res.next();
			BigDecimal max = res.getBigDecimal("VAL");
			max = max != null ? max.add(BigDecimal.ONE) : BigDecimal.ONE;
			return max;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

	/**
	 * For every pair of benefit and employee, sets CODGRU on the existing TFPFBE row or inserts a
	 * new one. Benefit objects carry "CODBEN"; employee objects carry "CODEMP" and "CODFUNC". An
	 * empty beneficios array returns before any session is opened, and an empty funcionarios array
	 * writes nothing.
	 */
	public static void incluirFuncionariosBeneficio(JsonArray beneficios, JsonArray funcionarios, BigDecimal CODGRU) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql selectSql = null;
		NativeSql sql = null;
		ResultSet res = null;
		String insertQuery = "INSERT INTO TFPFBE (CODBEN, CODEMP, CODFUNC, CODGRU) VALUES (:CODBEN, :CODEMP, :CODFUNC, :CODGRU)";
		String updateQuery = "UPDATE TFPFBE SET CODGRU = :CODGRU WHERE CODBEN = :CODBEN AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC";

		// Maps each CODBEN to the employees that already hold it, each kept as the text
		// "CODEMP:CODFUNC", for example "1:25" for company 1, employee 25.
		HashMap<BigDecimal, ArrayList<String>> funcsQuePossuemBen = new HashMap<BigDecimal, ArrayList<String>>();

		if (beneficios.size() == 0) {
			return;
		}

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			selectSql = new NativeSql(jdbc);

			// Pegar todos os que já possuem o benefício
			selectSql.appendSql("SELECT * FROM TFPFBE WHERE CODBEN IN (");

			// CODBEN values are joined into the IN list as literals; benefits 3 and 8 give "SELECT
			// * FROM TFPFBE WHERE CODBEN IN (3,8) ORDER BY CODBEN".
			boolean first = true;
			for (JsonElement je : beneficios) {
				JsonObject beneficio = je.getAsJsonObject();
				BigDecimal CODBEN = JsonUtils.getBigDecimal(beneficio, "CODBEN");

				if (!first) {
					selectSql.appendSql(",");
				}

				selectSql.appendSql(CODBEN.toString());

				first = false;
			}

			selectSql.appendSql(") ORDER BY CODBEN");

			res = selectSql.executeQuery();
			while (res.next()) {
				ArrayList<String> aux = funcsQuePossuemBen.get(res.getBigDecimal("CODBEN"));
				if (aux == null) {
					aux = new ArrayList<String>();
					funcsQuePossuemBen.put(res.getBigDecimal("CODBEN"), aux);
				}

				aux.add(res.getString("CODEMP") + ":" + res.getString("CODFUNC"));
			}

			// A single statement object is reused for all writes; the text is reset each time
			// because it switches between the update and the insert.
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			for (JsonElement je : beneficios) {
				JsonObject beneficio = je.getAsJsonObject();
				BigDecimal CODBEN = JsonUtils.getBigDecimal(beneficio, "CODBEN");
				ArrayList<String> funcs = funcsQuePossuemBen.get(CODBEN);
				if (funcs == null) {
					funcs = new ArrayList<String>();
				}

				Iterator<JsonElement> ite = funcionarios.iterator();
				while (ite.hasNext()) {
					sql.cleanParameters();
					sql.resetSqlBuf();
					JsonObject aux = ite.next().getAsJsonObject();
					sql.setNamedParameter("CODBEN", CODBEN);
					sql.setNamedParameter("CODEMP", JsonUtils.getString(aux, "CODEMP"));
					sql.setNamedParameter("CODFUNC", JsonUtils.getString(aux, "CODFUNC"));
					sql.setNamedParameter("CODGRU", CODGRU);

					// The lookup compares text, so a row is found only when JsonUtils.getString
					// yields the same digits as the database column, e.g. "1:25". An existing row
					// keeps its key and only has its CODGRU changed.
					boolean temBen = funcs.contains(JsonUtils.getString(aux, "CODEMP") + ":" + JsonUtils.getString(aux, "CODFUNC"));

					if (temBen) {
						sql.appendSql(updateQuery);
					} else {
						sql.appendSql(insertQuery);
					}

					sql.executeUpdate();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
			if (selectSql != null) {
				selectSql.releaseResources(selectSql);
				selectSql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

	/**
	 * Adds each employee to TFPGFB for the group. The NOT EXISTS over DUAL turns a repeated
	 * employee into a no-op instead of a second row. After the session is closed it calls
	 * atualizarMapeamentoFuncAgrupador with no benefits and add = true, which loads the group's
	 * benefits from TFPGBE and gives these employees TFPFBE rows for them.
	 */
	public static void incluirFuncionariosAgrupador(BigDecimal CODGRU, JsonArray funcionarios) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		String querySql = "INSERT INTO TFPGFB (CODGRU, CODEMP, CODFUNC) "
				+ "SELECT DISTINCT :CODGRU, :CODEMP, :CODFUNC FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM TFPGFB GFB WHERE GFB.CODEMP = :CODEMP AND GFB.CODFUNC = :CODFUNC AND GFB.CODGRU = :CODGRU)";

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql(querySql);

			Iterator<JsonElement> ite = funcionarios.iterator();
			while (ite.hasNext()) {
				JsonObject aux = ite.next().getAsJsonObject();
				sql.cleanParameters();
				sql.setNamedParameter("CODGRU", CODGRU);
				sql.setNamedParameter("CODEMP", JsonUtils.getString(aux, "CODEMP"));
				sql.setNamedParameter("CODFUNC", JsonUtils.getString(aux, "CODFUNC"));

				sql.executeUpdate();

			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}

		// Runs after the finally block, in a session of its own; if an insert threw, the mapping
		// is never reached.
		atualizarMapeamentoFuncAgrupador(CODGRU, null, funcionarios, true);
	}

	/**
	 * Exactly one of beneficios and funcionarios is expected to be null; the callers in this class
	 * always pass one of them as null. The missing side is loaded for CODGRU, benefits from TFPGBE
	 * or employees from TFPGFB, as JSON objects with the keys the include and remove methods read.
	 * Then add chooses between incluirFuncionariosBeneficio and removerFuncionariosBeneficio.
	 */
	public static void atualizarMapeamentoFuncAgrupador(BigDecimal CODGRU, JsonArray beneficios, JsonArray funcionarios, boolean add) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		boolean existeBen = true;
		boolean existeFunc = true;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);

			// The else-if means that when beneficios is null, funcionarios is used as given and
			// not reloaded.
			if (beneficios == null) {
				sql.appendSql("SELECT * FROM TFPGBE WHERE CODGRU = :CODGRU");
				beneficios = new JsonArray();
				existeBen = false;
			} else if (funcionarios == null) {
				sql.appendSql("SELECT * FROM TFPGFB WHERE CODGRU = :CODGRU");
				funcionarios = new JsonArray();
				existeFunc = false;
			}

			sql.setNamedParameter("CODGRU", CODGRU);

			res = sql.executeQuery();
			while (res.next()) {
				JsonObject obj = new JsonObject();
				if (!existeBen) {
					obj.addProperty("CODBEN", res.getBigDecimal("CODBEN"));

					beneficios.add(obj);
				} else if (!existeFunc) {
					obj.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
					obj.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));

					funcionarios.add(obj);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
			jdbc.closeSession();
			JapeSession.close(hnd);
		}

		// Dispatches only after this method's session is closed, because each callee opens its
		// own.
		if (add) {
			incluirFuncionariosBeneficio(beneficios, funcionarios, CODGRU);
		} else {
			removerFuncionariosBeneficio(beneficios, funcionarios, CODGRU);
		}
	}

	/**
	 * For each benefit, deletes the TFPDFB rows and then the TFPFBE rows of the listed employees,
	 * limited to rows whose TFPFBE CODGRU equals CODGRU, or is null when CODGRU is null. An empty
	 * funcionarios array returns at once; an empty beneficios array runs no statement.
	 */
	public static void removerFuncionariosBeneficio(JsonArray beneficios, JsonArray funcionarios, BigDecimal CODGRU) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		NativeSql dpdSql = null;

		if (funcionarios.size() == 0) {
			return;
		}

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			// Parameters are not cleared inside the loop: CODGRU stays as set here and CODBEN is
			// set again for each benefit. With a null group the text uses IS NULL and does not
			// refer to :CODGRU.
			sql.setNamedParameter("CODGRU", CODGRU);
			sql.setReuseStatements(true);

			dpdSql = new NativeSql(jdbc);
			dpdSql.setNamedParameter("CODGRU", CODGRU);
			dpdSql.setReuseStatements(true);

			for (JsonElement ben : beneficios) {
				JsonObject beneficio = ben.getAsJsonObject();
				BigDecimal CODBEN = JsonUtils.getBigDecimal(beneficio, "CODBEN");

				sql.resetSqlBuf();
				sql.appendSql("DELETE FROM TFPFBE WHERE CODBEN = :CODBEN AND ");

				// A null group needs IS NULL, because "= NULL" never matches in SQL.
				if (CODGRU != null) {
					sql.appendSql("CODGRU = :CODGRU AND ");
				} else {
					sql.appendSql("CODGRU IS NULL AND ");
				}

				dpdSql.resetSqlBuf();
				dpdSql.appendSql("DELETE FROM TFPDFB WHERE CODBEN = :CODBEN AND ");

				// The dependent rows are tied to the employee's TFPFBE row for the same benefit
				// and group, so only dependents under the group being processed are removed.
				if (CODGRU == null) {
					dpdSql.appendSql(
							"EXISTS (SELECT * FROM TFPFBE FBE WHERE FBE.CODEMP = TFPDFB.CODEMP AND FBE.CODFUNC = TFPDFB.CODFUNC AND FBE.CODBEN = TFPDFB.CODBEN AND FBE.CODGRU IS NULL) AND ");
				} else {
					dpdSql.appendSql(
							"EXISTS (SELECT * FROM TFPFBE FBE WHERE FBE.CODEMP = TFPDFB.CODEMP AND FBE.CODFUNC = TFPDFB.CODFUNC AND FBE.CODBEN = TFPDFB.CODBEN AND FBE.CODGRU = :CODGRU) AND ");
				}

				sql.setNamedParameter("CODBEN", CODBEN);
				dpdSql.setNamedParameter("CODBEN", CODBEN);

				boolean first = true;
				sql.appendSql("(");
				dpdSql.appendSql("(");
				// Two employees, (company 1, employee 25) and (company 2, employee 7), give "( (
				// CODFUNC = 25 AND CODEMP = 1 )  OR  ( CODFUNC = 7 AND CODEMP = 2 ) )" in the
				// TFPFBE statement, and the same with the TFPDFB. prefix in the other.
				for (JsonElement je : funcionarios) {
					JsonObject func = je.getAsJsonObject();

					// The values are trimmed and parsed as BigDecimal, so " 0025 " becomes "25"
					// and "1E+1" becomes "10", while a non-numeric value throws
					// NumberFormatException and stops the whole removal.
					String codFunc = JsonUtils.getString(func, "CODFUNC"), codEmp = JsonUtils.getString(func, "CODEMP");

					// Somente valores numéricos são concatenados ao SQL
					codFunc = codFunc != null ? new BigDecimal(codFunc.trim()).toPlainString() : null;
					codEmp = codEmp != null ? new BigDecimal(codEmp.trim()).toPlainString() : null;

					if (!first) {
						sql.appendSql(" OR ");
					}

					sql.appendSql(" ( ");
					sql.appendSql("CODFUNC = ");
					sql.appendSql(codFunc);
					sql.appendSql(" AND CODEMP = ");
					sql.appendSql(codEmp);
					sql.appendSql(" ) ");

					if (!first) {
						dpdSql.appendSql(" OR ");
					}

					dpdSql.appendSql(" ( ");
					dpdSql.appendSql("TFPDFB.CODFUNC = ");
					dpdSql.appendSql(codFunc);
					dpdSql.appendSql(" AND TFPDFB.CODEMP = ");
					dpdSql.appendSql(codEmp);
					dpdSql.appendSql(" ) ");

					first = false;
				}

				sql.appendSql(")");
				dpdSql.appendSql(")");

				// TFPDFB is deleted first because its EXISTS reads TFPFBE; deleting TFPFBE first
				// would leave no matching row, and the dependent rows would stay.
				dpdSql.executeUpdate();
				sql.executeUpdate();

			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {

			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}

			if (dpdSql != null) {
				dpdSql.releaseResources(dpdSql);
				dpdSql = null;
			}

			JapeSession.close(hnd);
			jdbc.closeSession();

		}
	}

	/**
	 * Inserts one TFPGBE row per benefit for the group, then calls
	 * atualizarMapeamentoFuncAgrupador without employees and with add = true, so every employee in
	 * TFPGFB for the group gets TFPFBE rows for the new benefits. The insert does not check for
	 * existing rows.
	 */
	public static void incluirBeneficiosGrupo(BigDecimal CODGRU, JsonArray beneficios) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		String querySql = "INSERT INTO TFPGBE (CODGRU, CODBEN) VALUES(:CODGRU, :CODBEN)";

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql(querySql);

			for (JsonElement je : beneficios) {
				JsonObject beneficio = je.getAsJsonObject();

				BigDecimal CODBEN = JsonUtils.getBigDecimal(beneficio, "CODBEN");
				sql.cleanParameters();
				sql.setNamedParameter("CODGRU", CODGRU);
				sql.setNamedParameter("CODBEN", CODBEN);
				sql.executeUpdate();

			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}

		atualizarMapeamentoFuncAgrupador(CODGRU, beneficios, null, true);
	}

	/**
	 * Deletes the group's TFPGBE rows for the given benefits with one statement, then calls the
	 * mapping with add = false, which loads the group's employees from TFPGFB and deletes their
	 * TFPFBE and TFPDFB rows for these benefits under this group.
	 */
	public static void removerBeneficiosGrupo(BigDecimal CODGRU, JsonArray beneficios) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		StringBuilder builder = new StringBuilder();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			// Benefits 3 and 8 give "DELETE FROM TFPGBE WHERE CODGRU = :CODGRU AND CODBEN IN
			// (3,8)"; only CODGRU is bound.
			builder.append("DELETE FROM TFPGBE WHERE CODGRU = :CODGRU AND CODBEN IN (");
			boolean first = true;
			for (JsonElement je : beneficios) {
				JsonObject beneficio = je.getAsJsonObject();
				BigDecimal CODBEN = JsonUtils.getBigDecimal(beneficio, "CODBEN");

				if (!first) {
					builder.append(",");
				}

				builder.append(CODBEN.toString());

				first = false;
			}
			builder.append(")");

			sql.appendSql(builder.toString());

			sql.setNamedParameter("CODGRU", CODGRU);
			sql.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}

		atualizarMapeamentoFuncAgrupador(CODGRU, beneficios, null, false);
	}

	/**
	 * Deletes the given employees from TFPGFB for the group, then calls the mapping with add =
	 * false. The mapping reloads the group's benefits from TFPGBE and removes these employees'
	 * TFPFBE and TFPDFB rows for them.
	 */
	public static void removerFuncionariosGrupo(BigDecimal CODGRU, JsonArray funcionarios) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		StringBuilder builder = new StringBuilder();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			// Two employees give "DELETE FROM TFPGFB WHERE CODGRU = :CODGRU AND ( (CODEMP = 1 AND
			// CODFUNC = 25) OR  (CODEMP = 2 AND CODFUNC = 7))".
			builder.append("DELETE FROM TFPGFB WHERE CODGRU = :CODGRU AND (");
			boolean first = true;
			for (JsonElement je : funcionarios) {
				JsonObject funcionario = je.getAsJsonObject();
				BigDecimal CODEMP = JsonUtils.getBigDecimal(funcionario, "CODEMP");
				BigDecimal CODFUNC = JsonUtils.getBigDecimal(funcionario, "CODFUNC");

				if (!first) {
					builder.append(" OR ");
				}

				builder.append(" (CODEMP = ");

				builder.append(CODEMP);
				builder.append(" AND CODFUNC = ");
				builder.append(CODFUNC);
				builder.append(")");
				first = false;
			}
			builder.append(")");

			sql.appendSql(builder.toString());

			sql.setNamedParameter("CODGRU", CODGRU);

			sql.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}

		atualizarMapeamentoFuncAgrupador(CODGRU, null, funcionarios, false);
	}

	/**
	 * Moves the ORIGEM 'B' movements of one employee and reference from the source TIPMOV to the
	 * target TIPMOV, row by row through atualizarMovimentoBeneficio. It does this only when the
	 * FPATUMOVBEN parameter is true and no TFPBAS row exists for the opposite payroll type. Any
	 * failure is printed and not rethrown, so the caller is not told of it.
	 */
	public static void validaMovimentosBeneficio(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, String TIPFOLHA) throws Exception {
		NativeSql sql = null;
		NativeSql sqlFolha = null;
		ResultSet res = null;
		ResultSet resFolha = null;

		// TIPFOLHA "N" moves E rows to M and checks for an F payroll; any other value moves M rows
		// to E and checks for an N payroll.
		String tipMov = "N".equals(TIPFOLHA) ? "E" : "M";
		String targetTipMov = "N".equals(TIPFOLHA) ? "M" : "E";
		String TIPFOLHAINVERSO = "N".equals(TIPFOLHA) ? "F" : "N";

		try {

			// The parameter is cast straight to Boolean and unboxed.
			Boolean hasPrecalculoBen = (Boolean) FolhaUtils.getParameterByKey("FPATUMOVBEN");
			if (!hasPrecalculoBen) {
				return;
			}

			sqlFolha = new NativeSql(jdbc);
			sqlFolha.setReuseStatements(true);

			sqlFolha.appendSql("SELECT * FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA");
			sqlFolha.setNamedParameter("CODEMP", CODEMP);
			sqlFolha.setNamedParameter("CODFUNC", CODFUNC);
			sqlFolha.setNamedParameter("REFERENCIA", REFERENCIA);
			sqlFolha.setNamedParameter("TIPFOLHA", TIPFOLHAINVERSO);
			resFolha = sqlFolha.executeQuery();

			// A single row for the opposite payroll type is enough to leave the movements as they
			// are.
			if (resFolha.next()) {
				return;
			}

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT * FROM TFPMOV WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPMOV = :TIPMOV AND ORIGEM = 'B'");

			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("TIPMOV", tipMov);
			res = sql.executeQuery();

			// The same wrapper is passed on; the callee builds its own statements while this
			// result set is still open.
			while (res.next()) {
				atualizarMovimentoBeneficio(jdbc, CODEMP, CODFUNC, REFERENCIA, tipMov, targetTipMov, res.getBigDecimal("CODEVENTO"), res.getBigDecimal("SEQUENCIA"));

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}

			if (sqlFolha != null) {
				sqlFolha.releaseResources(sqlFolha);
				sqlFolha = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}

			if (resFolha != null) {
				resFolha.close();
				resFolha = null;
			}
		}
	}

	/**
	 * Changes the TIPMOV of the single TFPMOV row identified by SEQUENCIA to TARGETTIPMOV. If the
	 * target already has a row with the same event and sequence, it returns without change when
	 * the event's BASEINFREND is "Y". Otherwise the moved row gets the highest target sequence
	 * plus one. Example: target rows 1 and 2 for the event, source row 1, gives a conflict, so the
	 * row becomes target sequence 3.
	 */
	public static void atualizarMovimentoBeneficio(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, String TIPMOV, String TARGETTIPMOV, BigDecimal CODEVENTO, BigDecimal SEQUENCIA) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;
		boolean hasSameSeq = false;
		// Keeps the incoming sequence for the WHERE clause, because SEQUENCIA may be replaced
		// below.
		BigDecimal seqOrigem = SEQUENCIA;
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			sql.appendSql("SELECT * FROM TFPMOV WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPMOV = :TIPMOV AND CODEVENTO = :CODEVENTO AND SEQUENCIA = :SEQUENCIA");
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("TIPMOV", TARGETTIPMOV);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			res = sql.executeQuery();

			if (res.next()) {
				hasSameSeq = true;
			}
			// Closed before res is reused for the next query; the finally block closes whichever
			// result set is open last.
			res.close();

			sql.resetSqlBuf();
			sql.cleanParameters();
			if (hasSameSeq) {

				sql.appendSql("SELECT BASEINFREND FROM TFPEVE WHERE CODEVENTO = :CODEVENTO");
				sql.setNamedParameter("CODEVENTO", CODEVENTO);
				res = sql.executeQuery();

				// For an event with BASEINFREND "Y" a clash in sequence leaves the source row
				// unchanged.
				if (res.next() && "Y".equals(res.getString("BASEINFREND"))) {
					return;
				}
				res.close();

				sql.resetSqlBuf();
				sql.cleanParameters();
				sql.appendSql("SELECT MAX(SEQUENCIA) AS SEQUENCIA FROM TFPMOV WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPMOV = :TIPMOV AND CODEVENTO = :CODEVENTO");
				sql.setNamedParameter("CODEMP", CODEMP);
				sql.setNamedParameter("CODFUNC", CODFUNC);
				sql.setNamedParameter("REFERENCIA", REFERENCIA);
				sql.setNamedParameter("TIPMOV", TARGETTIPMOV);
				sql.setNamedParameter("CODEVENTO", CODEVENTO);
				res = sql.executeQuery();

				if (res.next()) {
					// A target row with this event exists, since hasSameSeq is true, so MAX is not
					// null here.
					SEQUENCIA = BigDecimal.ONE.add(res.getBigDecimal("SEQUENCIA"));
				}

			}

			sql.resetSqlBuf();
			sql.cleanParameters();
			sql.appendSql("UPDATE TFPMOV SET TIPMOV = :TARGETTIPMOV ");

			// The sequence is rewritten only on a clash; otherwise the row keeps its own sequence
			// under the new TIPMOV.
			if (hasSameSeq) {
				sql.appendSql(", SEQUENCIA = :SEQUENCIA ");
			}
			// The WHERE clause matches only the source row of this event with the sequence that
			// was passed in.
			sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPMOV = :TIPMOV AND CODEVENTO = :CODEVENTO AND SEQUENCIA = :SEQORIGEM");

			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("TARGETTIPMOV", TARGETTIPMOV);
			sql.setNamedParameter("TIPMOV", TIPMOV);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("SEQORIGEM", seqOrigem);
			sql.executeUpdate();

		} catch (Exception e) {
			throw e;
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}

			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Reads the TFPCBE row joined with its TFPBEN row and copies the chosen columns into a JSON
	 * object, with dates as dd/MM/yyyy. A missing CODCBE raises PES_E00790. REFERENCIA and DTVENC
	 * are formatted without a null check, so those columns must hold a value or the formatting
	 * throws. DTINI and DTFIM are left out of the object when null.
	 */
	public static JsonObject getInformacoesIntegracao(BigDecimal CODCBE) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonObject info = new JsonObject();

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			// Both tables are selected with *, and CODBEN appears in both; the join makes the two
			// values equal, so reading it by name gives the same number either way.
			sql.appendSql("SELECT CBE.*, BEN.* FROM TFPCBE CBE ");
			sql.appendSql("INNER JOIN TFPBEN BEN ON BEN.CODBEN = CBE.CODBEN ");
			sql.appendSql("WHERE CBE.CODCBE = :CODCBE ");
			sql.setNamedParameter("CODCBE", CODCBE);

			res = sql.executeQuery();

			if (!res.next()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00790", new IllegalStateException("Registro com código " + CODCBE + " #ão existe# no banco."));

			}

			info.addProperty("CODBEN", res.getBigDecimal("CODBEN"));
			info.addProperty("REFERENCIA", sdf.format(res.getTimestamp("REFERENCIA")));
			info.addProperty("VLRNOTA", res.getBigDecimal("VLRNOTA"));
			info.addProperty("VLRBEN", res.getBigDecimal("VLRBEN"));
			info.addProperty("VLREMP", res.getBigDecimal("VLREMP"));
			info.addProperty("VLRFECHAMENTO", res.getBigDecimal("VLRFECHAMENTO"));
			info.addProperty("STATUS", res.getString("STATUS"));
			info.addProperty("DTVENC", sdf.format(res.getTimestamp("DTVENC")));
			info.addProperty("NUMNOTA", res.getBigDecimal("NUMNOTA"));
			if (res.getTimestamp("DTINI") != null)
				info.addProperty("DTINI", sdf.format(res.getTimestamp("DTINI")));
			if (res.getTimestamp("DTFIM") != null)
				info.addProperty("DTFIM", sdf.format(res.getTimestamp("DTFIM")));
			info.addProperty("DESCRICAO", res.getString("DESCRICAO"));
			info.addProperty("CODTBE", res.getBigDecimal("CODTBE"));
			info.addProperty("CODPARC", res.getBigDecimal("CODPARC"));
			info.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
			info.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
			info.addProperty("VLRPARTEEMPRESA", res.getBigDecimal("VLRPARTEEMPRESA"));
			info.addProperty("CODTIPOPER", res.getBigDecimal("CODTIPOPER"));
			info.addProperty("CODNAT", res.getBigDecimal("CODNAT"));
			info.addProperty("CODTIPTIT", res.getBigDecimal("CODTIPTIT"));
			info.addProperty("CODCENCUS", res.getBigDecimal("CODCENCUS"));
			info.addProperty("CODBCO", res.getBigDecimal("CODBCO"));
			info.addProperty("CODPROJ", res.getBigDecimal("CODPROJ"));
			info.addProperty("CODCENCUSDIF", res.getBigDecimal("CODCENCUSDIF"));
			info.addProperty("CODEVENTOEMP", res.getBigDecimal("CODEVENTOEMP"));
			info.addProperty("CODPARCEMP", res.getBigDecimal("CODPARCEMP"));
			info.addProperty("CODCTABCOINT", res.getBigDecimal("CODCTABCOINT"));

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return info;
	}

	/**
	 * Returns every TFPCMV row of the given CODCBE as a JSON object with the listed columns; an
	 * unknown code gives an empty array.
	 */
	public static JsonArray getBeneficiarios(BigDecimal CODCBE) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonArray beneficiarios = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPCMV WHERE CODCBE = :CODCBE");
			sql.setNamedParameter("CODCBE", CODCBE);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject ben = new JsonObject();
				ben.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				ben.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				ben.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
				ben.addProperty("VLRBEN", res.getBigDecimal("VLRBEN"));
				ben.addProperty("VLREMP", res.getBigDecimal("VLREMP"));
				ben.addProperty("CODCMV", res.getBigDecimal("CODCMV"));
				ben.addProperty("MANUAL", res.getString("MANUAL"));
				ben.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
				ben.addProperty("VLREXTRAEMP", res.getBigDecimal("VLREXTRAEMP"));
				ben.addProperty("VLREXTRABEN", res.getBigDecimal("VLREXTRABEN"));
				beneficiarios.add(ben);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}

		return beneficiarios;
	}

	/**
	 * Passes a null STATUSTABELA, so the status is set whatever its current value.
	 */
	public static void atualizarStatusCBE(BigDecimal CODCBE, String STATUS) throws Exception {
		atualizarStatusCBE(CODCBE, STATUS, null);
	}

	/**
	 * With STATUSTABELA the update acts only when the current status equals it, so the change
	 * works as a compare-and-set. For example, CODCBE 10 with STATUS "F" and STATUSTABELA "A"
	 * changes only a row whose status is still "A".
	 */
	public static void atualizarStatusCBE(BigDecimal CODCBE, String STATUS, String STATUSTABELA) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPCBE SET STATUS = :STATUS WHERE CODCBE = :CODCBE ");

			if (STATUSTABELA != null) {
				sql.appendSql("AND STATUS = :STATUSTABELA");
			}

			sql.setNamedParameter("CODCBE", CODCBE);
			sql.setNamedParameter("STATUS", STATUS);
			sql.setNamedParameter("STATUSTABELA", STATUSTABELA);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * For each error object carrying codEmp and codFunc, looks up NOMEFUNC in TFPFUN and adds it
	 * as "nomeFunc" when found. The same objects are changed in place and added to the returned
	 * array, so the input entries gain the property too. Entries without a match are kept without
	 * the name.
	 */
	public static JsonArray adicionarNomeFuncErros(JsonArray erros) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonArray novosErros = new JsonArray();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql("SELECT NOMEFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

			Iterator<JsonElement> ite = erros.iterator();
			while (ite.hasNext()) {
				JsonObject erro = ite.next().getAsJsonObject();
				sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(erro, "codEmp"));
				sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(erro, "codFunc"));
				// The previous result set is closed before the reused statement runs again with
				// new parameters.
				if (res != null) {
					res.close();
				}
				res = sql.executeQuery();
				if (res.next()) {
					erro.addProperty("nomeFunc", res.getString("NOMEFUNC"));
				}

				novosErros.add(erro);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}
		return novosErros;
	}

	/**
	 * Asks PayrollFormulaManager for its instance and calls refreshInstance only when that
	 * instance reports hasInitialize; otherwise nothing changes. Errors are printed and rethrown.
	 */
	public static void compilaFormulas() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {

			PayrollFormulaManager pfm = null;
			try {
				pfm = PayrollFormulaManager.getInstance();
				if (pfm.hasInitialize) {
					PayrollFormulaManager.refreshInstance();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				pfm = null;
			}
		} finally {
			JapeSession.close(hnd);
		}

	}

}
