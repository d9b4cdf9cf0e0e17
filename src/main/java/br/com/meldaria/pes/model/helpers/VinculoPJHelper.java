/*
 * Reads and writes TFPVPJ records, each keyed by a company code plus a per-company sequential
 * code, and returns them as Gson objects. The two read methods show only rows whose company is
 * linked to one of the current user's groups through TFPUSUGRU and TFPPGE. For each row they look
 * up a user name, and in the list read a company name and a department description, and turn the
 * stored image into a data URI. Writes stamp MODIFPOR and DHALTER with the logged-in user and the
 * current time. Nearly every method catches and prints its own exceptions and returns null, false
 * or "" instead; isVPJwithDP rethrows them.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

public class VinculoPJHelper {

	/**
	 * Database access shared by every query in this helper; each method opens its own NativeSql on
	 * it and releases it in finally.
	 */
	private JdbcWrapper jdbc;
	/**
	 * Date-only formatter for DTNASC, DTINICIO and DTFIM in the read results; DHALTER uses its own
	 * formatter that includes the time.
	 */
	private SimpleDateFormat sdf;
	 
	public VinculoPJHelper(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
		this.sdf = new SimpleDateFormat("dd/MM/yyyy");
	}
	
	/**
	 * Inserts one record and returns a success object that echoes the inputs with the generated
	 * codVPJ, or null if anything throws, because the catch only prints. Dates are bound exactly
	 * as the caller's strings. The photo is saved only after the insert reports success.
	 */
	public JsonObject create(BigDecimal codEmp, BigDecimal codDep, String nome, BigDecimal codUsu, String cpf, String cnpj, String sexo, String email, String telefone, String imagem, String dtNasc, String dtInicio, String dtFim, String observacao, String pertenceDP) throws Exception {
		
		JsonObject vinculoPJ = null;
		boolean inserido = false;
		
		String query = "INSERT INTO TFPVPJ(CODVPJ, CODEMP, CODDEP, NOME, CODUSU, CPF, CNPJ, SEXO, EMAIL, TELEFONE, DTNASC, DTINICIO, DTFIM, OBSERVACAO, MODIFPOR, DHALTER, PERTENCEDP) VALUES (:CODVPJ, :CODEMP, :CODDEP, :NOME, :CODUSU, :CPF, :CNPJ, :SEXO, :EMAIL, :TELEFONE, :DTNASC, :DTINICIO, :DTFIM, :OBSERVACAO, :MODIFPOR, :DHALTER, :PERTENCEDP)";
		
		NativeSql sql = null;
		
		try {
			
			// An empty end date becomes SQL NULL. isVPJwithDP reads a null DTFIM as a link with no
			// end.
			dtFim = "".equals(dtFim) ? null : dtFim;
			BigDecimal modifPor = AuthenticationInfo.getCurrent().getUserID();
			Timestamp dhAlter = TimeUtils.getNow();
			
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			
			// The code is the company's current highest CODVPJ plus one. For example, an existing
			// maximum of 7 gives 8, and a company with no rows gives 1.
			BigDecimal codVPJ = this.getNextCodAut(codEmp);
			sql.setNamedParameter("CODVPJ", codVPJ);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODDEP", codDep);
			sql.setNamedParameter("NOME", nome);
			sql.setNamedParameter("CODUSU", codUsu);
			sql.setNamedParameter("CPF", cpf);
			sql.setNamedParameter("CNPJ", cnpj);
			sql.setNamedParameter("SEXO", sexo);
			sql.setNamedParameter("EMAIL", email);
			sql.setNamedParameter("TELEFONE", telefone);
			sql.setNamedParameter("DTNASC", dtNasc);
			sql.setNamedParameter("DTINICIO", dtInicio);
			sql.setNamedParameter("DTFIM", dtFim);
			sql.setNamedParameter("OBSERVACAO", observacao);
			sql.setNamedParameter("MODIFPOR", modifPor);
			sql.setNamedParameter("DHALTER", dhAlter);
			sql.setNamedParameter("PERTENCEDP", pertenceDP);
			
			inserido = sql.executeUpdate();
			
			if(inserido) {
				
				// A null image skips the photo save but still returns success. The echoed "imagem"
				// property is then null.
				if(imagem!=null) {
					FileUtils.saveFotoVinculoPJ(imagem, codEmp, codVPJ);
				}
				
				vinculoPJ = FolhaReturnObject.createSuccessReturnObject();
				
				vinculoPJ.addProperty("codVPJ", codVPJ);
				vinculoPJ.addProperty("codEmp", codEmp);
				vinculoPJ.addProperty("codDep", codDep);
				vinculoPJ.addProperty("nome", nome);
				vinculoPJ.addProperty("codUsu", codUsu);
				vinculoPJ.addProperty("cpf", cpf);
				vinculoPJ.addProperty("cnpj", cnpj);
				vinculoPJ.addProperty("sexo", sexo);
				vinculoPJ.addProperty("email", email);
				vinculoPJ.addProperty("telefone", telefone);
				vinculoPJ.addProperty("dtNasc", dtNasc);
				vinculoPJ.addProperty("dtInicio", dtInicio);
				vinculoPJ.addProperty("dtFim", dtFim);
				vinculoPJ.addProperty("observacao", observacao);
				vinculoPJ.addProperty("imagem", imagem);
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(sql!=null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return vinculoPJ;
	}
	
	/**
	 * Lists records visible to the current user, optionally narrowed by company and department.
	 * The query is run through a FolhaSqlProvider built from jsonInfo as a sub-select, and that
	 * provider is passed into the success object with the row array. Returns null if anything
	 * throws.
	 */
	public JsonObject readAll(JsonObject jsonInfo, BigDecimal codDep, BigDecimal codEmp) throws Exception {
		
		JsonObject vinculoPJs = null;
		JsonArray result = new JsonArray();
		StringBuilder query = new StringBuilder("SELECT * FROM TFPVPJ VPJ WHERE CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU))");
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		FolhaSqlProvider sqlProvider = null;
		// Named parameters are registered on the provider, not on a NativeSql, because the
		// NativeSql only comes out of the provider later through getNativeSql.
		sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().build();
		
		// A null codEmp or codDep means no filter on that column, so passing both null lists every
		// visible record.
		if(codEmp!=null) {
			query.append(" AND VPJ.CODEMP = :CODEMP ");
			sqlProvider.setNamedParameter("CODEMP", codEmp);
		}
		
		if(codDep!=null) {
			query.append(" AND VPJ.CODDEP = :CODDEP");
			sqlProvider.setNamedParameter("CODDEP", codDep);
		}
		
		try {
			
			sqlProvider.setSqlStatement(query.toString());
			
			// CODUSU scopes the companies through the user's groups and is always bound, even when
			// no optional filter was appended.
			sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			
			sql = sqlProvider.getNativeSql(this.jdbc);
			
			rs = sql.executeQuery();
			
			while(rs.next()) {
				
				// Each row triggers three extra single-row queries, so N rows cost 3N lookups. A
				// missing user, company or department gives "" rather than null.
				String modifPor = this.getNomeUsu(rs.getBigDecimal("MODIFPOR"));
				String nomeEmp = this.getNomeFantasiaEmp(rs.getBigDecimal("CODEMP"));
				String descrDep = this.getDescrDep(rs.getBigDecimal("CODDEP"));
				
				JsonObject vinculoPJ = new JsonObject();
				vinculoPJ.addProperty("codEmp", rs.getBigDecimal("CODEMP"));
				vinculoPJ.addProperty("codVPJ", rs.getBigDecimal("CODVPJ"));
				vinculoPJ.addProperty("codDep", rs.getBigDecimal("CODDEP"));
				vinculoPJ.addProperty("nome", rs.getString("NOME"));
				vinculoPJ.addProperty("codUsu", rs.getBigDecimal("CODUSU"));
				vinculoPJ.addProperty("cpf", rs.getString("CPF"));
				vinculoPJ.addProperty("cnpj", rs.getString("CNPJ"));
				vinculoPJ.addProperty("sexo", rs.getString("SEXO"));
				vinculoPJ.addProperty("email", rs.getString("EMAIL"));
				vinculoPJ.addProperty("telefone", rs.getString("TELEFONE"));
				vinculoPJ.addProperty("imagem",this.GetImage(rs.getBlob("IMAGEM")));
				// DTNASC and DTINICIO are treated as required. A null date makes format throw, and
				// the catch then turns the whole read into a null result.
				vinculoPJ.addProperty("dtNasc", this.sdf.format(rs.getDate("DTNASC")));
				vinculoPJ.addProperty("dtInicio", this.sdf.format(rs.getDate("DTINICIO")));
				// An open end date is returned as "" so the client always gets a string.
				Date aux = rs.getDate("DTFIM");
				if(aux!=null) {
					vinculoPJ.addProperty("dtFim", this.sdf.format(aux));
				}else {
					vinculoPJ.addProperty("dtFim", "");
				}
				vinculoPJ.addProperty("observacao", rs.getString("OBSERVACAO"));
				vinculoPJ.addProperty("modifPor", modifPor);
				vinculoPJ.addProperty("nomeEmp", nomeEmp);
				vinculoPJ.addProperty("descrDep", descrDep);
				// DHALTER is shown with hours and minutes, for example 05/03/2024 14:07, using a
				// new formatter for each row.
				vinculoPJ.addProperty("dhAlter", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(rs.getTimestamp("DHALTER")));
				
				result.add(vinculoPJ);
				
			}
			
			vinculoPJs = FolhaReturnObject.createSuccessReturnObject("vinculoPJs", result, sqlProvider);
			
 		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
			try {
				if(rs!=null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			if(sql!=null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
		}
		
		return vinculoPJs;
		
	}
	 
	/**
	 * Fetches a record by company and code, with the same check that the company belongs to the
	 * user's groups. Matching rows still go into an array under "infoVinculoPJs". Unlike readAll
	 * it includes pertenceDP but omits the company and department names.
	 */
	public JsonObject readOne(BigDecimal codEmp, BigDecimal codVPJ) throws Exception {
		
		JsonObject vinculoPJs = null;
		JsonArray result = new JsonArray();
		String query = "SELECT * FROM TFPVPJ WHERE CODEMP = :CODEMP AND CODVPJ = :CODVPJ AND CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU))";
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODVPJ", codVPJ);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			
			rs = sql.executeQuery();
			
			while(rs.next()) {

				String modifPor = this.getNomeUsu(rs.getBigDecimal("MODIFPOR"));
				
				JsonObject vinculoPJ = new JsonObject();
				vinculoPJ.addProperty("codEmp", rs.getBigDecimal("CODEMP"));
				vinculoPJ.addProperty("codVPJ", rs.getBigDecimal("CODVPJ"));
				vinculoPJ.addProperty("codDep", rs.getBigDecimal("CODDEP"));
				vinculoPJ.addProperty("nome", rs.getString("NOME"));
				vinculoPJ.addProperty("codUsu", rs.getBigDecimal("CODUSU"));
				vinculoPJ.addProperty("cpf", rs.getString("CPF"));
				vinculoPJ.addProperty("cnpj", rs.getString("CNPJ"));
				vinculoPJ.addProperty("sexo", rs.getString("SEXO"));
				vinculoPJ.addProperty("email", rs.getString("EMAIL"));
				vinculoPJ.addProperty("telefone", rs.getString("TELEFONE"));
				vinculoPJ.addProperty("imagem",this.GetImage(rs.getBlob("IMAGEM")));
				vinculoPJ.addProperty("dtNasc", this.sdf.format(rs.getDate("DTNASC")));
				vinculoPJ.addProperty("dtInicio", this.sdf.format(rs.getDate("DTINICIO")));
				vinculoPJ.addProperty("pertenceDP", rs.getString("PERTENCEDP"));
				
				Date aux = rs.getDate("DTFIM");
				if(aux!=null) {
					vinculoPJ.addProperty("dtFim", this.sdf.format(aux));
				}else {
					vinculoPJ.addProperty("dtFim", "");
				}
				vinculoPJ.addProperty("observacao", rs.getString("OBSERVACAO"));
				vinculoPJ.addProperty("modifPor", modifPor);
				vinculoPJ.addProperty("dhAlter", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(rs.getTimestamp("DHALTER")));
				
				result.add(vinculoPJ);
				
			}
			
			// If the user cannot see the company, or the key does not exist, the result is a
			// success object with an empty array, not null.
			vinculoPJs = FolhaReturnObject.createSuccessReturnObject("infoVinculoPJs", result);
			
 		} catch (Exception e) {
			e.printStackTrace();
 		} finally {
			
			try {
				if(rs!=null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			if(sql!=null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
		}
		
		return vinculoPJs;
		
	}
	
	
	/**
	 * Partial update: only the columns whose keys are present in the JSON are written. For
	 * example, {"codEmp":1,"codVPJ":3,"email":"a"} builds "UPDATE TFPVPJ SET EMAIL =
	 * :EMAIL,MODIFPOR = :MODIFPOR, DHALTER = :DHALTER WHERE CODEMP = :CODEMP AND CODVPJ =
	 * :CODVPJ". Returns false when no column key is present or when anything throws.
	 */
	public boolean update(JsonObject vinculoPJ) throws Exception {
		
		boolean atualizado = false;
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(vinculoPJ, "codEmp");
			BigDecimal codVPJ = JsonUtils.getBigDecimal(vinculoPJ, "codVPJ");
			
			// Becomes true once any column has been appended. Each later column then starts with a
			// comma, and the final audit clause is added only if at least one column was set.
			boolean inserirVirgula = false;
			
			StringBuilder query = new StringBuilder("UPDATE TFPVPJ SET ");
			
			// The NativeSql is created before the SQL text exists because parameters are bound
			// while the text is still being assembled. The text is appended only once it is
			// complete.
			sql = new NativeSql(this.jdbc);
			
			if(vinculoPJ.has("nome")) {
				query.append("NOME = :NOME");
				sql.setNamedParameter("NOME", JsonUtils.getString(vinculoPJ, "nome"));
				inserirVirgula = true;
			}
			
			if(vinculoPJ.has("codDep")) {
				if(inserirVirgula) query.append(",");
				query.append("CODDEP = :CODDEP");
				sql.setNamedParameter("CODDEP", JsonUtils.getBigDecimal(vinculoPJ, "codDep"));
				inserirVirgula = true;
			}
			
			if(vinculoPJ.has("codUsu")) {
				if(inserirVirgula) query.append(",");
				query.append("CODUSU = :CODUSU");
				sql.setNamedParameter("CODUSU", JsonUtils.getBigDecimal(vinculoPJ, "codUsu"));
				inserirVirgula = true;
			}
			
			if(vinculoPJ.has("cpf")) {
				if(inserirVirgula) query.append(",");
				query.append("CPF = :CPF");
				sql.setNamedParameter("CPF", JsonUtils.getString(vinculoPJ, "cpf"));
				inserirVirgula = true;
			}
			
			if(vinculoPJ.has("cnpj")) {
				if(inserirVirgula) query.append(",");
				query.append("CNPJ = :CNPJ");
				sql.setNamedParameter("CNPJ", JsonUtils.getString(vinculoPJ, "cnpj"));
				inserirVirgula = true;
			}
			
			if(vinculoPJ.has("sexo")) {
				if(inserirVirgula) query.append(",");
				query.append("SEXO = :SEXO");
				sql.setNamedParameter("SEXO", JsonUtils.getString(vinculoPJ, "sexo"));
				inserirVirgula = true;
			}
			
			if(vinculoPJ.has("email")) {
				if(inserirVirgula) query.append(",");
				query.append("EMAIL = :EMAIL");
				sql.setNamedParameter("EMAIL", JsonUtils.getString(vinculoPJ, "email"));
				inserirVirgula = true;
			}
			
			if(vinculoPJ.has("telefone")) {
				if(inserirVirgula) query.append(",");
				query.append("TELEFONE = :TELEFONE");
				sql.setNamedParameter("TELEFONE", JsonUtils.getString(vinculoPJ, "telefone"));
				inserirVirgula = true;
			}
			
			if(vinculoPJ.has("dtNasc")) {
				if(inserirVirgula) query.append(",");
				query.append("DTNASC = :DTNASC");
				sql.setNamedParameter("DTNASC", JsonUtils.getString(vinculoPJ, "dtNasc"));
				inserirVirgula = true;
			}
			
			if(vinculoPJ.has("dtInicio")) {
				if(inserirVirgula) query.append(",");
				query.append("DTINICIO = :DTINICIO");
				sql.setNamedParameter("DTINICIO", JsonUtils.getString(vinculoPJ, "dtInicio"));
				inserirVirgula = true;
			}
			
			if(vinculoPJ.has("dtFim")) {
				if(inserirVirgula) query.append(",");
				query.append("DTFIM = :DTFIM");
				// A blank or whitespace-only dtFim clears the end date to NULL. Any other value is
				// converted with JsonUtils.getTimestamp, while the other dates are bound as the
				// raw strings.
				sql.setNamedParameter("DTFIM", !StringUtils.isBlank(JsonUtils.getString(vinculoPJ, "dtFim")) ? 
					 			JsonUtils.getTimestamp(vinculoPJ, "dtFim")
					 		  : null);
				inserirVirgula = true;
			}
			
			if(vinculoPJ.has("observacao")) {
				if(inserirVirgula) query.append(",");
				query.append("OBSERVACAO = :OBSERVACAO");
				sql.setNamedParameter("OBSERVACAO", JsonUtils.getString(vinculoPJ, "observacao"));
				inserirVirgula = true;
			}
			
			if(vinculoPJ.has("pertenceDP")) {
				if(inserirVirgula) query.append(",");
				query.append("PERTENCEDP = :PERTENCEDP");
				sql.setNamedParameter("PERTENCEDP", JsonUtils.getString(vinculoPJ, "pertenceDP"));
				inserirVirgula = true;
			}
			
			// With no recognised column key, no SQL runs and the audit columns are not stamped.
			if(inserirVirgula) {
				query.append(",");
				query.append("MODIFPOR = :MODIFPOR, DHALTER = :DHALTER WHERE CODEMP = :CODEMP AND CODVPJ = :CODVPJ");
				
				BigDecimal modifPor = AuthenticationInfo.getCurrent().getUserID();
				Timestamp dhAlter = TimeUtils.getNow();
				
				sql.setNamedParameter("MODIFPOR", modifPor);
				sql.setNamedParameter("DHALTER", dhAlter);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODVPJ", codVPJ);
				
				sql.appendSql(query.toString());
				
				atualizado = sql.executeUpdate();
			}

			// The photo is saved whenever "imagem" is present, whether or not the UPDATE ran. An
			// image-only JSON therefore saves the photo but returns false.
			if(vinculoPJ.has("imagem")) {
				FileUtils.saveFotoVinculoPJ(JsonUtils.getString(vinculoPJ, "imagem"), codEmp, codVPJ);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
			try {
				if(rs!=null) {
					rs.close();
					rs = null;
    			}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			if(sql!=null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
		}

		return atualizado;
	}
	
	/**
	 * Removes one record by company and code. Returns whatever executeUpdate reports, or false if
	 * it throws.
	 */
	public boolean delete(BigDecimal codEmp, BigDecimal codVPJ) {
		
		boolean deletado = false;
		String query = "DELETE FROM TFPVPJ WHERE CODEMP = :CODEMP AND CODVPJ = :CODVPJ";
		
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODVPJ", codVPJ);
			
			deletado = sql.executeUpdate();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(sql!=null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return deletado;
	}
	
	
	/**
	 * Deletes each element of the array, read with uppercase CODEMP and CODVPJ keys, reusing one
	 * prepared statement. The return value reflects only the last delete, and an empty array
	 * returns false. The first exception stops the loop, and rows already deleted stay deleted as
	 * far as this method goes.
	 */
	public boolean deleteMany(JsonArray vinculosSelecionados) {
		
		boolean deletado = false;
		String query = "DELETE FROM TFPVPJ WHERE CODEMP = :CODEMP AND CODVPJ = :CODVPJ";
		
		NativeSql sql = null;
		
		try {
			Iterator<JsonElement> iterator = vinculosSelecionados.iterator();
			
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			
			while(iterator.hasNext()) {
				
				JsonObject vinculoSelecionado = iterator.next().getAsJsonObject();
				
				BigDecimal codEmp = JsonUtils.getBigDecimal(vinculoSelecionado, "CODEMP");
				BigDecimal codVPJ = JsonUtils.getBigDecimal(vinculoSelecionado, "CODVPJ");
				
				// Parameters are cleared before rebinding so that values from the previous element
				// cannot carry over to this one.
				sql.cleanParameters();
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODVPJ", codVPJ);
				
				deletado = sql.executeUpdate();
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(sql!=null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return deletado;
	}
	
	/**
	 * Computes the next CODVPJ for a company as MAX plus one. When the company has no rows, MAX is
	 * NULL and the result is 1. On an exception it prints the error and returns null.
	 */
	private BigDecimal getNextCodAut(BigDecimal codEmp) throws Exception {
		
		BigDecimal maximo = null;
		String query = "SELECT MAX(CODVPJ) AS MAX FROM TFPVPJ WHERE CODEMP = :CODEMP";
		
		NativeSql sql = null; 
		ResultSet rs = null;
		
		try {
			
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			
			sql.setNamedParameter("CODEMP", codEmp);
			
			rs = sql.executeQuery();
			
			if(rs.next()) {
				maximo = rs.getBigDecimal("MAX");
				maximo = (maximo!=null  ? maximo.add(BigDecimal.ONE) : BigDecimal.ONE); 
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
			try {
				if(rs!=null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			if(sql!=null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
		}
		
		return maximo;
	}
	
	/**
	 * Resolves a user code to its TSIUSU name. The result is "" if no row matches or the query
	 * fails.
	 */
	private String getNomeUsu(BigDecimal codUsu) {
		
		String nomeUsu = "";
		String query = "SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = :CODUSU";
		
		NativeSql sql = null; 
		ResultSet rs = null;
		
		try {
			
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			
			sql.setNamedParameter("CODUSU", codUsu);
			
			rs = sql.executeQuery();
			
			if(rs.next()) {
				nomeUsu = rs.getString("NOMEUSU");
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			
			try {
				if(rs!=null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			if(sql!=null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
		}
		
		return nomeUsu;
		
	}
	
	/**
	 * Resolves a company code to its TSIEMP trade name. The result is "" if there is no match or
	 * on error.
	 */
	private String getNomeFantasiaEmp(BigDecimal codEmp) {
		
		String nomeEmp = "";
		String query = "SELECT NOMEFANTASIA FROM TSIEMP EMP WHERE CODEMP = :CODEMP";
		
		NativeSql sql = null; 
		ResultSet rs = null;
		
		try {
			
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			
			sql.setNamedParameter("CODEMP", codEmp);
			
			rs = sql.executeQuery();
			
			if(rs.next()) {
				nomeEmp = rs.getString("NOMEFANTASIA");
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			
			try {
				if(rs!=null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			if(sql!=null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
		}
		
		return nomeEmp;
		
	}
	
	/**
	 * Resolves a department code to its TFPDEP description. The result is "" if there is no match
	 * or on error.
	 */
	private String getDescrDep(BigDecimal codDep) {
		
		String descrDep = "";
		String query = "SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = :CODDEP";
		
		NativeSql sql = null; 
		ResultSet rs = null;
		
		try {
			
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			
			sql.setNamedParameter("CODDEP", codDep);
			
			rs = sql.executeQuery();
			
			if(rs.next()) {
				descrDep = rs.getString("DESCRDEP");
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			
			try {
				if(rs!=null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			if(sql!=null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
		}
		
		return descrDep;
		
	}
	
	/**
	 * Builds a base64 data URI from the IMAGEM blob. The prefix always declares PNG, whatever
	 * bytes are stored, and a null blob gives "".
	 */
	private static String GetImage(Blob image) throws SQLException {

		String result = "";
		
		byte[] imagem = getBlobAsByte(image);

		// Se houver imagem no banco, converte para data URI em base64.
		if (imagem != null) {
			result = "data:image/png;base64," + Base64Impl.encode(imagem);
		} else {
			result = "";
		}

		return result;
	}

	private static byte[] getBlobAsByte(Blob blob) throws SQLException {

		if (blob != null) {
			// JDBC Blob positions start at 1, so this reads the whole blob. The length is cast to
			// int, which limits the read to what fits in an int.
			return blob.getBytes(1, (int) blob.length());
		} else {
			return null;
		}
	}
	
	/**
	 * Returns true if the user has at least one record marked PERTENCEDP = 'S' whose end date is
	 * empty or later than the current moment. Unlike the other methods, it rethrows query failures
	 * so the caller sees them instead of a silent false.
	 */
	public boolean isVPJwithDP(BigDecimal codUsu) throws Exception {
		
		boolean isVPJ = false;
		NativeSql sql = null; 
		// The current time is taken once and bound as :NOW, so an end date equal to that instant
		// counts as already ended.
		Timestamp now = TimeUtils.getNow();
		ResultSet rs = null;
		
		try {
			
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT 1 FROM TFPVPJ WHERE CODUSU = :CODUSU AND PERTENCEDP = 'S' AND ( DTFIM IS NULL OR DTFIM > :NOW )");
			
			sql.setNamedParameter("CODUSU", codUsu);
			sql.setNamedParameter("NOW", now);
			
			rs = sql.executeQuery();
			
			
			if(rs.next()) {
				isVPJ = true;
			}
			
		} catch (Exception e) {
			
			throw e;
				
		} finally {
			
			try {
				if(rs!=null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			if(sql!=null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
		}
		
		return isVPJ;
		
	}

}
