/*
 * Stores and serves employee-to-HR messages in table TFPFRH, where each row is either signed
 * (CODUSU holds the sender's user code) or anonymous (CODUSU is null and ANONIMO holds the
 * encrypted user code). Employees are identified by CPF, which getCodUsu turns into a user code.
 * The save methods insert rows with status P, helperLerMensagem moves a pending row to A when it
 * is opened, and helperSaveResposta writes the answer, sets C and pushes a notification to the
 * sender. Every method except getCodUsu closes the shared JDBC session in its finally block, so
 * getCodUsu can run first on the same session, followed by the caller's own query.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.FolhaEncrypter;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FaleComORhHelper {

	/**
	 * Shared by every method; most of them close its session when they finish, so one helper call
	 * uses the session once.
	 */
	private JdbcWrapper jdbc;
	private EntityFacade entityFacade;
	
	public FaleComORhHelper(JdbcWrapper jdbc, EntityFacade entityFacade) {
		this.jdbc = jdbc;
		this.entityFacade = entityFacade;
	}
	
	/**
	 * Reads every TFPFRH row and keeps the caller's own rows in Java rather than in SQL, because
	 * an anonymous row can only be tied to its sender by decrypting ANONIMO. If no employee
	 * matches the CPF, codUsu is zero and only rows whose code equals zero match.
	 */
	public JsonObject helperGetMensagensUsuario(String cpf) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		
		JsonArray result = new JsonArray();
		
		BigDecimal codUsu = null;
		
		// Runs before the query; getCodUsu leaves the session open so the query below can still
		// use it.
		codUsu = getCodUsu(cpf, null, null);

		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT FRH.ID, FRH.CODUSU, FRH.MENSAGEM, FRH.CODUSURESP, FRH.DTMSG, FRH.RESPOSTA, "
					+ "FRH.DTRESPOSTA, FRH.STATUS, FRH.ANONIMO,");
			sql.appendSql(" (SELECT USU.NOMEUSU FROM TSIUSU USU WHERE FRH.CODUSURESP = USU.CODUSU) AS NOMEUSURESP");
			sql.appendSql(" FROM TFPFRH FRH");
			
			res = sql.executeQuery();
			while (res.next()) {
				
				// compareTo matches on numeric value, so 5 and 5.00 count as equal; the anonymous
				// branch compares the decrypted text with codUsu.toString(), the same form the
				// save methods encrypt.
				if( (res.getBigDecimal("CODUSU") != null && res.getBigDecimal("CODUSU").compareTo(codUsu) == 0) ||
						res.getBytes("ANONIMO") != null && FolhaEncrypter.decrypt(res.getBytes("ANONIMO")).equals(codUsu.toString())) {
					JsonObject json = new JsonObject();
					json.addProperty("id", res.getString("ID"));
					// Anonymous rows get a fixed label instead of a code, so the decrypted sender
					// code never goes into the JSON.
					if(res.getString("CODUSU") != null && res.getString("CODUSU") != "") {
						json.addProperty("codUsu", res.getString("CODUSU"));
					} else {
						json.addProperty("codUsu", "An\u00f4nimo");					
					}
					json.addProperty("mensagem", res.getString("MENSAGEM"));
					json.addProperty("dtMsg", res.getString("DTMSG"));
					// Null columns become empty strings, so every returned object carries the same
					// set of keys.
					if(res.getString("CODUSURESP") != null)
						json.addProperty("codUsuResp", res.getString("CODUSURESP"));
					else
						json.addProperty("codUsuResp", "");
					if(res.getString("RESPOSTA") != null)
						json.addProperty("resposta", res.getString("RESPOSTA"));
					else
						json.addProperty("resposta", "");
					if(res.getString("DTRESPOSTA") != null)
						json.addProperty("dtResposta", res.getString("DTRESPOSTA"));
					else
						json.addProperty("dtResposta", "");
					json.addProperty("status", res.getString("STATUS"));
					if(res.getString("NOMEUSURESP") != null)
						json.addProperty("nomeUsuResp", res.getString("NOMEUSURESP"));
					else
						json.addProperty("nomeUsuResp", "");
					
					result.add(json);
				}
			}
			
		} catch(Exception e) {
			throw e;
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			jdbc.closeSession();
		}
		
		return FolhaReturnObject.createSuccessReturnObject("mensagens", result);
	}
	
	/**
	 * Uses the same ownership check as helperGetMensagensUsuario, but the SQL first narrows the
	 * rows by status, date range and sort order taken from filtro, and skips rows with no
	 * MENSAGEM.
	 */
	public JsonObject helperGetMensagensUsuarioPortalRH(String cpf, JsonObject filtro) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		
		JsonArray result = new JsonArray();
		
		BigDecimal codUsu = null;
		
		codUsu = getCodUsu(cpf, null, null);
		String regraString = null;
		
		//Filtro
		Boolean pendente = false;
		Boolean emAndamento = false;
		Boolean concluido = false;
		// Each entry is read as a single character; only P, A and C set a flag, and other values
		// are ignored.
		JsonArray status =  JsonUtils.getJsonArray(filtro, "status");
		if(status != null) {
			for(int i = 0; i < status.size(); i++) {
				if(status.get(i).getAsCharacter() == 'P') {
					pendente=true;
				}
				if(status.get(i).getAsCharacter() == 'A') {
					emAndamento = true;
				}
				if(status.get(i).getAsCharacter() == 'C') {
					concluido = true;
				}
			}

			// The IN list is always built in the order P, A, C, whatever order the input has. For
			// example, ["C","P"] sets pendente and concluido, giving "'P'" and then "'P','C'".
			if(pendente) {
				regraString = "'P'";
			}
			
			if(emAndamento) {
				if(pendente) {
					regraString += ",'A'"; 
				} else {
					regraString = "'A'"; 
				}
			}
			
			// When C is the only flag, regraString is still null, so it is assigned rather than
			// appended.
			if(concluido && (pendente || emAndamento)) {
				regraString += ",'C'"; 
			} else if(concluido) { 
				regraString = "'C'"; 
			}							
		}
		
		//Ordenar
		Timestamp dhAlterDe = null;
		Timestamp dhAlterAte = null;
		
		// "A" sorts ascending and "D" descending; any other value, including the default "N", adds
		// no ORDER BY.
		String ordena = JsonUtils.getString(filtro, "ordena") == null ? "N" : JsonUtils.getString(filtro, "ordena");
		String dhAlterDeString = JsonUtils.getString(filtro, "dhMsgDe") == null ? "" : JsonUtils.getString(filtro, "dhMsgDe");
		String dhAlterAteString = JsonUtils.getString(filtro, "dhMsgAte") == null ? "" : JsonUtils.getString(filtro, "dhMsgAte"); 
		
		// Appending 23:59:59 to the dd/MM/yyyy end date makes the upper bound include the whole
		// final day.
		if(!dhAlterAteString.equals("")) {
			dhAlterAteString = dhAlterAteString + " " + "23:59:59";
		}

		if(!dhAlterDeString.equals("")) {
			dhAlterDe = new Timestamp(TimeUtils.toDate(dhAlterDeString));
		}

		if(!dhAlterAteString.equals("")) {
			dhAlterAte = TimeUtils.toDateTimestamp(dhAlterAteString, "dd/MM/yyyy HH:mm:ss");
		}
		
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT FRH.ID, FRH.CODUSU, FRH.MENSAGEM, FRH.CODUSURESP, FRH.DTMSG, FRH.RESPOSTA, "
					+ "FRH.DTRESPOSTA, FRH.STATUS, FRH.ANONIMO,");
			sql.appendSql(" (SELECT USU.NOMEUSU FROM TSIUSU USU WHERE FRH.CODUSURESP = USU.CODUSU) AS NOMEUSURESP");
			sql.appendSql(" FROM TFPFRH FRH WHERE FRH.MENSAGEM IS NOT NULL ");
			// The status clause is added only when a flag is set, which is also the only case
			// where regraString is not null. The list holds only the fixed literals built above
			// and no text from the request.
			if (pendente || emAndamento || concluido) {
				sql.appendSql(" AND FRH.STATUS IN ("+ regraString + ")");
			}
			if (dhAlterDe != null) {
				sql.appendSql(" AND FRH.DTMSG >= :INICIO ");
			}
			if (dhAlterAte != null) {
				sql.appendSql(" AND FRH.DTMSG <= :FIM ");
			}
			if(ordena.equals("A")) {
				sql.appendSql(" ORDER BY FRH.DTMSG ASC");				
			}
			if(ordena.equals("D")) {
				sql.appendSql(" ORDER BY FRH.DTMSG DESC");				
			}
			
			// Both parameters are bound every time; when a date is null, its clause was not
			// appended above.
			sql.setNamedParameter("INICIO", dhAlterDe);
			sql.setNamedParameter("FIM", dhAlterAte);
			
			res = sql.executeQuery();
			while (res.next()) {
				
				if( (res.getBigDecimal("CODUSU") != null && res.getBigDecimal("CODUSU").compareTo(codUsu) == 0) ||
						res.getBytes("ANONIMO") != null && FolhaEncrypter.decrypt(res.getBytes("ANONIMO")).equals(codUsu.toString())) {
					JsonObject json = new JsonObject();
					json.addProperty("id", res.getString("ID"));
					if(res.getString("CODUSU") != null && res.getString("CODUSU") != "") {
						json.addProperty("codUsu", res.getString("CODUSU"));
					} else {
						json.addProperty("codUsu", "An\u00f4nimo");					
					}
					// For this portal view nomeUsu only says whether the message is signed or
					// anonymous, never the sender's name.
					if(res.getString("CODUSU") != null && res.getString("CODUSU") != "") {
						json.addProperty("nomeUsu", "Assinada");
					} else {
						json.addProperty("nomeUsu", "An\u00f4nima");					
					}
					json.addProperty("mensagem", res.getString("MENSAGEM"));
					json.addProperty("dtMsg", res.getString("DTMSG"));
					if(res.getString("CODUSURESP") != null)
						json.addProperty("codUsuResp", res.getString("CODUSURESP"));
					else
						json.addProperty("codUsuResp", "");
					if(res.getString("RESPOSTA") != null)
						json.addProperty("resposta", res.getString("RESPOSTA"));
					else
						json.addProperty("resposta", "");
					if(res.getString("DTRESPOSTA") != null)
						json.addProperty("dtResposta", res.getString("DTRESPOSTA"));
					else
						json.addProperty("dtResposta", "");
					json.addProperty("status", res.getString("STATUS"));
					if(res.getString("NOMEUSURESP") != null)
						json.addProperty("nomeUsuResp", res.getString("NOMEUSURESP"));
					else
						json.addProperty("nomeUsuResp", "");
					
					result.add(json);
				}
			}
			
		} catch(Exception e) {
			throw e;
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			jdbc.closeSession();
		}
		
		return FolhaReturnObject.createSuccessReturnObject("mensagens", result);
	}
	
	/**
	 * HR view with no owner filter. Flags pendente, emAndamento and concluido select statuses, and
	 * the same IN list and date bounds apply to both halves of a UNION: signed rows joined to
	 * their sender's name, plus anonymous rows.
	 */
	public JsonObject helperGetMensagensRH(JsonObject filtro) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		
		Boolean pendente = JsonUtils.getBoolean(filtro, "pendente");
		Boolean emAndamento = JsonUtils.getBoolean(filtro, "emAndamento");
		Boolean concluido = JsonUtils.getBoolean(filtro, "concluido");
		String regraString = null;
		
		JsonArray result = new JsonArray();
		
		//Ordenar
		Timestamp dhAlterDe = null;
		Timestamp dhAlterAte = null;
		
		// Here the sort key is read from "tipoOrdenacao", not "ordena"; the values A and D work as
		// in the portal listing.
		String ordena = JsonUtils.getString(filtro, "tipoOrdenacao") == null ? "N" : JsonUtils.getString(filtro, "tipoOrdenacao");
		String dhAlterDeString = JsonUtils.getString(filtro, "dhMsgDe") == null ? "" : JsonUtils.getString(filtro, "dhMsgDe");
		String dhAlterAteString = JsonUtils.getString(filtro, "dhMsgAte") == null ? "" : JsonUtils.getString(filtro, "dhMsgAte"); 
		
		if(!dhAlterAteString.equals("")) {
			dhAlterAteString = dhAlterAteString + " " + "23:59:59";
		}

		if(!dhAlterDeString.equals("")) {
			dhAlterDe = new Timestamp(TimeUtils.toDate(dhAlterDeString));
		}

		if(!dhAlterAteString.equals("")) {
			dhAlterAte = TimeUtils.toDateTimestamp(dhAlterAteString, "dd/MM/yyyy HH:mm:ss");
		}
		
		if(pendente) {
			regraString = "'P'";
		}
		
		if(emAndamento) {
			if(pendente) {
				regraString += ",'A'"; 
			} else {
				regraString = "'A'"; 
			}
		}
		
		if(concluido && (pendente || emAndamento)) {
			regraString += ",'C'"; 
		} else if(concluido) { 
			regraString = "'C'"; 
		}
		
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT FRH.ID, FRH.CODUSU,  USU.NOMEUSU AS FUNCIONARIO, ");
			sql.appendSql(" (SELECT USU.NOMEUSU FROM TSIUSU USU WHERE FRH.CODUSURESP = USU.CODUSU) AS NOMEUSURESP,");
			sql.appendSql(" FRH.MENSAGEM, FRH.RESPOSTA, FRH.CODUSURESP, FRH.DTMSG, FRH.DTRESPOSTA, FRH.STATUS ");
			// The inner join on CODUSU limits this half to signed rows, which are the only ones
			// with a sender name in TSIUSU.
			sql.appendSql(" FROM TSIUSU USU INNER JOIN TFPFRH FRH ON USU.CODUSU = FRH.CODUSU WHERE FRH.CODUSU IS NOT NULL ");
			if (pendente || emAndamento || concluido) {
				sql.appendSql(" AND FRH.STATUS IN ("+ regraString + ")");
			}
			if (dhAlterDe != null) {
				sql.appendSql("AND DTMSG >= :INICIO ");
			}
			if (dhAlterAte != null) {
				sql.appendSql("AND DTMSG <= :FIM ");
			}
			sql.appendSql(" UNION ");
			// The CASE gives the anonymous label only when CODUSU is null or empty and gives null
			// otherwise; the Java code below turns null names into the label as well.
			sql.appendSql(" SELECT  FRH2.ID, FRH2.CODUSU, (CASE WHEN FRH2.CODUSU IS NULL OR FRH2.CODUSU = '' THEN 'An\u00f4nimo' END) AS FUNCIONARIO, ");
			sql.appendSql(" (SELECT USU.NOMEUSU FROM TSIUSU USU WHERE FRH2.CODUSURESP = USU.CODUSU) AS NOMEUSURESP, ");
			sql.appendSql(" FRH2.MENSAGEM, FRH2.RESPOSTA, FRH2.CODUSURESP, FRH2.DTMSG, FRH2.DTRESPOSTA, FRH2.STATUS");
			sql.appendSql(" FROM TFPFRH FRH2 WHERE FRH2.ANONIMO IS NOT NULL ");
			if (pendente || emAndamento || concluido) {
				sql.appendSql(" AND FRH2.STATUS IN ("+ regraString + ")");
			}
			if (dhAlterDe != null) {
				sql.appendSql("AND FRH2.DTMSG >= :INICIO ");
			}
			if (dhAlterAte != null) {
				sql.appendSql("AND FRH2.DTMSG <= :FIM ");
			}
			// Placed after the second SELECT, so the ORDER BY sorts the combined UNION result by
			// the unqualified DTMSG column.
			if(ordena.equals("A")) {
				sql.appendSql(" ORDER BY DTMSG ASC");				
			}
			if(ordena.equals("D")) {
				sql.appendSql(" ORDER BY DTMSG DESC");				
			}
			// Each name is bound once and serves the placeholder in both halves of the union.
			sql.setNamedParameter("INICIO", dhAlterDe);
			sql.setNamedParameter("FIM", dhAlterAte);
			
			res = sql.executeQuery();
			while(res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("id", res.getString("ID"));
				if(res.getString("CODUSU") != null && res.getString("CODUSU") != "") {
					json.addProperty("codUsu", res.getString("CODUSU"));
				} else {
					json.addProperty("codUsu", "An\u00f4nimo");					
				}
				// FUNCIONARIO holds the sender's name for signed rows and the label for anonymous
				// rows.
				if(res.getString("FUNCIONARIO") != null && res.getString("FUNCIONARIO") != "") {
					json.addProperty("nomeUsu", res.getString("FUNCIONARIO"));
				} else {
					json.addProperty("nomeUsu", "An\u00f4nimo");					
				}
				json.addProperty("mensagem", res.getString("MENSAGEM"));
				json.addProperty("dtMsg", res.getString("DTMSG"));
				if(res.getString("CODUSURESP") != null)
					json.addProperty("codUsuResp", res.getString("CODUSURESP"));
				else
					json.addProperty("codUsuResp", "");
				if(res.getString("RESPOSTA") != null)
					json.addProperty("resposta", res.getString("RESPOSTA"));
				else
					json.addProperty("resposta", "");
				if(res.getString("DTRESPOSTA") != null)
					json.addProperty("dtResposta", res.getString("DTRESPOSTA"));
				else
					json.addProperty("dtResposta", "");
				json.addProperty("status", res.getString("STATUS"));
				if(res.getString("NOMEUSURESP") != null)
					json.addProperty("nomeUsuResp", res.getString("NOMEUSURESP"));
				else
					json.addProperty("nomeUsuResp", "");
				
				result.add(json);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			jdbc.closeSession();
		}
		return FolhaReturnObject.createSuccessReturnObject("mensagens", result);
	}
	
	/**
	 * Inserts a new message with status P and today's date. When both codFunc and codEmp are
	 * given, the user code is looked up for that specific employment; otherwise the first match
	 * for the CPF is used.
	 */
	public void helperSaveMensagemUsuario(String cpf, BigDecimal codFunc,
			BigDecimal codEmp, String mensagem, Boolean anonimo) throws Exception {

		NativeSql sql = null;
		BigDecimal codUsu = null;
		BigDecimal nextId = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		if(codFunc != null && codEmp != null) {
			codUsu = getCodUsu(cpf, codFunc, codEmp);
		} else {
			codUsu = getCodUsu(cpf, null, null);
		}
		
		try {
			sql = new NativeSql(this.jdbc);
			Date dtMsgDate = new Date();
			sql.appendSql("INSERT INTO TFPFRH(ID, CODUSU, MENSAGEM, ANONIMO, STATUS, DTMSG) ");
			sql.appendSql("VALUES(:ID, :CODUSU , :MENSAGEM , :ANONIMO , 'P' ,:DTMSG) ");
			
			// Signed messages store the user code in CODUSU. Anonymous ones leave CODUSU null and
			// store the encrypted text of the code in ANONIMO, which the listing and answer
			// methods decrypt to find the sender.
			if(anonimo == false) {
				sql.setNamedParameter("CODUSU", codUsu);
				sql.setNamedParameter("ANONIMO", null);
			} else {
				sql.setNamedParameter("CODUSU", null);
				sql.setNamedParameter("ANONIMO", FolhaEncrypter.encrypt(codUsu.toString()));
			}
			
			sql.setNamedParameter("MENSAGEM", mensagem);
			// Formatting to dd/MM/yyyy and parsing back drops the time, so DTMSG holds only the
			// day of sending.
			sql.setNamedParameter("DTMSG", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(sdf.format(dtMsgDate))));
			
			// The ID is fetched just before executeUpdate, after all other parameters are bound.
			nextId = FolhaUtils.getNewId(this.jdbc, "TFPFRH", "ID");
			sql.setNamedParameter("ID", nextId);
			
			sql.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(this.jdbc);
		}
	}
	
	/**
	 * Same insert as helperSaveMensagemUsuario, but the sender is always resolved from the CPF
	 * alone.
	 */
	public void helperSaveMensagemUsuarioPortalRH(String cpf, String mensagem, Boolean anonimo) throws Exception {
		NativeSql sql = null;
		BigDecimal codUsu = null;
		BigDecimal nextId = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		codUsu = getCodUsu(cpf, null, null);

		try {
			sql = new NativeSql(this.jdbc);
			Date dtMsgDate = new Date();
			sql.appendSql("INSERT INTO TFPFRH(ID, CODUSU, MENSAGEM, ANONIMO, STATUS, DTMSG) ");
			sql.appendSql("VALUES(:ID, :CODUSU , :MENSAGEM , :ANONIMO , 'P' ,:DTMSG) ");
			
			if(anonimo == false) {
				sql.setNamedParameter("CODUSU", codUsu);
				sql.setNamedParameter("ANONIMO", null);
			} else {
				sql.setNamedParameter("CODUSU", null);
				sql.setNamedParameter("ANONIMO", FolhaEncrypter.encrypt(codUsu.toString()));
			}
			
			sql.setNamedParameter("MENSAGEM", mensagem);
			sql.setNamedParameter("DTMSG", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(sdf.format(dtMsgDate))));
			
			nextId = FolhaUtils.getNewId(this.jdbc, "TFPFRH", "ID");
			sql.setNamedParameter("ID", nextId);
			
			sql.executeUpdate();
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(this.jdbc);
		}
	}
	
	/**
	 * Writes the answer and marks the message concluded (C), then rereads the row to find who
	 * should receive a push notification. The returned JSON gets the reread response date and
	 * responder name.
	 */
	public JsonObject helperSaveResposta(BigDecimal codUsuResp, 
			BigDecimal id, String resposta) throws Exception {
		NativeSql sql = null;
		NativeSql sql2 = null;
		String anonimo = null;
		BigDecimal codFunc = null;
		ResultSet res = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		Date responseDate = new Date();
		JsonObject json = new JsonObject();
		
		try {
			sql = new  NativeSql(this.jdbc);
			
			sql.appendSql(" UPDATE TFPFRH");
			sql.appendSql(" SET RESPOSTA = :RESPOSTA , DTRESPOSTA = :DTRESPOSTA , CODUSURESP = :CODUSURESP, STATUS = 'C'");
			sql.appendSql(" WHERE ID = :ID");
			
			sql.setNamedParameter("RESPOSTA", resposta);
			sql.setNamedParameter("ID", id);
			// As with DTMSG, only the date of the answer is kept; the time is dropped by the
			// dd/MM/yyyy round trip.
			sql.setNamedParameter("DTRESPOSTA", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(sdf.format(responseDate))));
			sql.setNamedParameter("CODUSURESP", codUsuResp); 
			sql.executeUpdate();
			
			sql2 = new NativeSql(this.jdbc);
			sql2.appendSql("SELECT FRH.CODUSU,FRH.MENSAGEM,FRH.DTMSG,FRH.DTRESPOSTA,FRH.ANONIMO, ");
			sql2.appendSql(" (SELECT USU.NOMEUSU FROM TSIUSU USU WHERE FRH.CODUSURESP = USU.CODUSU) AS NOMEUSURESP");
			sql2.appendSql(" FROM TFPFRH FRH WHERE FRH.ID = :ID");
			sql2.setNamedParameter("ID",id);

			res = sql2.executeQuery();
			
			// codFunc is given the sender's user code: CODUSU for signed rows, or for anonymous
			// rows the decrypted ANONIMO text parsed as a long, which reverses the encrypt of
			// codUsu.toString() in the save methods.
			if(res.next()) {
				if(res.getBigDecimal("CODUSU") != null) {
					anonimo = "false";
					codFunc = res.getBigDecimal("CODUSU");
                } else {
                	anonimo = "true";
                	codFunc = BigDecimal.valueOf(Long.parseLong(FolhaEncrypter.decrypt(res.getBytes("ANONIMO"))));
                }
				if(res.getString("DTRESPOSTA") != null)
					json.addProperty("dtResposta", res.getString("DTRESPOSTA"));
				else
					json.addProperty("dtResposta", "");
				if(res.getString("NOMEUSURESP") != null)
					json.addProperty("nomeUsuResp", res.getString("NOMEUSURESP"));
				else
					json.addProperty("nomeUsuResp", "");
				
			}
			// The notification parameters are read from res after the if block. If no row matched
			// the ID, these reads fail, so no notification is sent and the caller gets the error.
			Map<String, String> parameters = new HashMap<String, String>();
			// The fixed faleComORh flag and the message id go with the notification, together with
			// the texts and dates read from the row.
			parameters.put("faleComORh", "true");
			parameters.put("id", id.toString());
			parameters.put("mensagem", res.getString("MENSAGEM"));
			parameters.put("resposta", resposta);
			parameters.put("anonimo", anonimo);
			parameters.put("dtMsg", res.getString("DTMSG"));
			parameters.put("dtResposta", res.getString("DTRESPOSTA"));
			parameters.put("nomeUsuResp", res.getString("NOMEUSURESP"));

			// The push goes to the user code found above, whether the message was signed or
			// anonymous.
			NotificacoesAppHelper.sendAsyncPushNotification(codFunc, "Resposta do RH", resposta, parameters);
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (sql2 != null) {
				NativeSql.releaseResources(sql2);
				sql2 = null;
			}
			JdbcWrapper.closeSession(this.jdbc);
		}
		// The returned object holds only dtResposta and nomeUsuResp.
		return json;
	}
	
	/**
	 * A null id raises a registered error, which is printed and passed on to the caller.
	 */
	public void helperDeleteMensagem(BigDecimal id) throws Exception {
		NativeSql sql = null;
		
		try {
			if(id != null) {
				sql = new NativeSql(this.jdbc);
				sql.appendSql("DELETE FROM TFPFRH ");
				sql.appendSql("WHERE ID = :ID");	
				sql.setNamedParameter("ID", id);
				sql.executeUpdate();
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00758", new Exception("O id da linha selecionada \u00e9 nulo"));			
			}
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(this.jdbc);
		}
	}
	
	/**
	 * Left-joins on the sender's CODUSU, so anonymous messages, which have no CODUSU, are still
	 * returned, with the anonymous name.
	 */
	public JsonObject helperLerMensagemPortalRH(BigDecimal id) throws SQLException {
		
		JsonObject mensagemObj = new JsonObject();
		
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			sql = new NativeSql(this.jdbc);
			Boolean anonimo = false;

			sql.appendSql(" SELECT FRH.MENSAGEM, FRH.DTMSG, FRH.DTRESPOSTA, FRH.ANONIMO, USU.NOMEUSU, ");
			sql.appendSql(" (SELECT USU2.NOMEUSU FROM TSIUSU USU2 WHERE FRH.CODUSURESP = USU2.CODUSU) AS NOMEUSURESP");
			sql.appendSql(" FROM TFPFRH FRH LEFT JOIN TSIUSU USU ON USU.CODUSU = FRH.CODUSU");
			sql.appendSql(" WHERE FRH.ID = :ID");
			sql.setNamedParameter("ID", id);
			
			res = sql.executeQuery();

			if(res.next()) {
				// Anonymity is decided by ANONIMO being present, not by CODUSU being null.
				anonimo = res.getBytes("ANONIMO") != null;
				mensagemObj.addProperty("mensagem", res.getString("MENSAGEM"));
				mensagemObj.addProperty("nomeUsuResp", res.getString("NOMEUSURESP"));
				mensagemObj.addProperty("anonimo", anonimo);
				mensagemObj.addProperty("dtMsg", res.getString("DTMSG"));
				mensagemObj.addProperty("dtResposta", res.getString("DTRESPOSTA"));
				if(!anonimo) {
					mensagemObj.addProperty("nomeUsu", res.getString("NOMEUSU"));
				} else {
					mensagemObj.addProperty("nomeUsu", "An\u00f4nimo");
				}
			} else {
				mensagemObj.addProperty("nomeUsu", "An\u00f4nimo");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(this.jdbc);
		}
		
		return mensagemObj;
		
	}
	
	/**
	 * Opening a pending (P) message moves it to in progress (A) before it is read. The join here
	 * is a left join on the sender's CODUSU and the responder's name is read separately, so a
	 * message with no responder is still returned.
	 */
	public JsonObject helperLerMensagem(BigDecimal id, String status) throws SQLException {
		
		JsonObject mensagemObj = new JsonObject();
		
		NativeSql sql = null;
		NativeSql sql2 = null;
		ResultSet res = null;
		
		try {
			sql = new NativeSql(this.jdbc);
			sql2 = new NativeSql(this.jdbc);
			Boolean anonimo = false;
			
			// The status comes from the caller and is not read from the row, so the update to A
			// depends on the caller passing the row's current status. A null status throws inside
			// the try, is printed, and leaves the returned object empty.
			if(status.equals("P")) {
				sql.appendSql("UPDATE TFPFRH SET STATUS = 'A'");			
				sql.appendSql(" WHERE ID = :ID");
				
				sql.setNamedParameter("ID", id);
				
				sql.executeUpdate();
			}
			
			sql2.appendSql(" SELECT FRH.MENSAGEM, FRH.DTMSG, FRH.DTRESPOSTA, FRH.ANONIMO, USU.NOMEUSU, ");
			sql2.appendSql(" (SELECT USU2.NOMEUSU FROM TSIUSU USU2 WHERE FRH.CODUSURESP = USU2.CODUSU) AS NOMEUSURESP");
			sql2.appendSql(" FROM TFPFRH FRH LEFT JOIN TSIUSU USU ON USU.CODUSU = FRH.CODUSU");
			sql2.appendSql(" WHERE FRH.ID = :ID");
			sql2.setNamedParameter("ID", id);
			
			res = sql2.executeQuery();

			// Fills the object in the same way as helperLerMensagemPortalRH, after any status
			// update above has run.
			if(res.next()) {
				anonimo = res.getBytes("ANONIMO") != null;
				mensagemObj.addProperty("mensagem", res.getString("MENSAGEM"));
				mensagemObj.addProperty("nomeUsuResp", res.getString("NOMEUSURESP"));
				mensagemObj.addProperty("anonimo", anonimo);
				mensagemObj.addProperty("dtMsg", res.getString("DTMSG"));
				mensagemObj.addProperty("dtResposta", res.getString("DTRESPOSTA"));
				if(!anonimo) {
					mensagemObj.addProperty("nomeUsu", res.getString("NOMEUSU"));
				} else {
					mensagemObj.addProperty("nomeUsu", "An\u00f4nimo");
				}
			} else {
				mensagemObj.addProperty("nomeUsu", "An\u00f4nimo");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (sql2 != null) {
				NativeSql.releaseResources(sql2);
				sql2 = null;
			}
			JdbcWrapper.closeSession(this.jdbc);
		}
		
		return mensagemObj;
	}
	
	/**
	 * Returns the user code linked to an active employment for the CPF by joining TSIUSU to TFPFUN
	 * on company and employee code; the SITUACAO values listed are excluded. It returns zero when
	 * nothing matches or the query fails, and it does not close the session.
	 */
	public BigDecimal getCodUsu(String cpf, BigDecimal codFunc, BigDecimal codEmp) {
		
		BigDecimal codUsu = BigDecimal.ZERO;
		NativeSql sql = null;
		ResultSet rs = null;
		
		String query = "SELECT USU.CODUSU FROM TSIUSU USU, TFPFUN FUN "
				+ "WHERE FUN.CPF = :CPF "
				+ "AND FUN.SITUACAO NOT IN (0,8) "
				+ "AND USU.CODEMP = FUN.CODEMP "
				+ "AND USU.CODFUNC = FUN.CODFUNC";
		
		// The extra conditions and their parameters are added under the same test, so placeholders
		// and bindings always agree.
		if(codFunc != null && codEmp != null) {
			query += " AND FUN.CODFUNC = :CODFUNC "
					+ "AND FUN.CODEMP = :CODEMP ";
		}
		
		try{
			sql = new NativeSql(this.jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CPF", cpf);
			
			if(codFunc != null && codEmp != null) {
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("CODEMP", codEmp);
			}
			rs = sql.executeQuery();
			// If a CPF matches several rows, only the first one returned is used; the query sets
			// no order.
			if(rs.next()) {
				codUsu = rs.getBigDecimal("CODUSU");
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// rs is null if the query failed, so close() throws here; that error is caught and
			// printed and the method still returns its value.
			try {
				rs.close();
				rs = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return codUsu;	
	}
	
	/**
	 * Returns true only when a row with this ID exists and its ANONIMO is not null. A missing row
	 * or a query error gives false, because errors are printed and not rethrown.
	 */
	public Boolean ehAnonimo(BigDecimal id) throws SQLException {
		NativeSql sql = null;
		ResultSet res = null;
		Boolean anonimo = false;
		
		try {
			sql = new NativeSql(this.jdbc);
			
			sql.appendSql("SELECT ANONIMO ");
			sql.appendSql("FROM TFPFRH ");
			sql.appendSql("WHERE ID = :ID");
			sql.setNamedParameter("ID", id);
			
			res = sql.executeQuery();
			if(res.next() && (res.getBytes("ANONIMO") != null)) {
				anonimo = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(this.jdbc);
		}		
		return anonimo;
	}
}
