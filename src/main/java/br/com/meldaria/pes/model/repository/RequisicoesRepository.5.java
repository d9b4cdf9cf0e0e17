package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.pessoa.tree.ReportaParaHierarquia;
import br.com.meldaria.pes.model.pessoa.tree.UsuarioNode;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class RequisicoesRepository extends Repository {

    /*
	 * Metodo para obter Funcionarios da empresa, desabilitados os demitidos
	 */
	public JsonObject getFuncionarios(JdbcWrapper jdbc, BigDecimal codEmp, JsonObject jsonInfo) throws Exception {
		
		// The provider wraps the statement as a sub-select and may add filters from jsonInfo. Its
		// state is passed to the success return object at the end.
		FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
				.setJsonInfo(jsonInfo)
				.useAsSubSelect()
				.setOracle(jdbc.isOracle())
				.build();
		
		StringBuilder _sql_ = new StringBuilder();
		
		_sql_.append("SELECT FUNC.CODEMP, FUNC.CODFUNC, FUNC.NOMEFUNC, FUNC.SEXO, FUNC.DTNASC, FUNC.DTADM, CAR.DESCRCARGO, DEPT.DESCRDEP, FUNC.CODDEP, ");
		// A correlated count of dependents per employee. Employees with no dependents get 0, not
		// null.
		_sql_.append("(SELECT COUNT(*) FROM TFPDPD DPD WHERE DPD.CODEMP=FUNC.CODEMP AND DPD.CODFUNC=FUNC.CODFUNC) AS DEPENDENTES ");
		_sql_.append("FROM TFPFUN FUNC ");
		_sql_.append("INNER JOIN TFPDEP DEPT ON FUNC.CODDEP = DEPT.CODDEP ");
		_sql_.append("INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO ");
		// Only SITUACAO = 1 is kept and VINCULO 99 is excluded. The inner joins also drop
		// employees with no matching department or position.
		_sql_.append("WHERE FUNC.CODEMP=:CODEMP AND FUNC.SITUACAO = 1 AND FUNC.VINCULO <> 99 ");
		
		sqlProvider.setSqlStatement(_sql_.toString());		
		sqlProvider.setNamedParameter("CODEMP", codEmp);
        
		NativeSql sql = null;
		ResultSet res = null;
		
		JsonArray funcs = new JsonArray();
		
		SimpleDateFormat dateF = new SimpleDateFormat("dd/MM/yyyy");
		
		try {
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			while(res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				
				json.addProperty("SEXO", res.getString("SEXO"));
				
				// A missing birth date is sent as "-". DTADM has no such guard, so a null
				// admission date makes format throw.
				if(res.getDate("DTNASC") != null) {
					json.addProperty("DTNASC", dateF.format(res.getDate("DTNASC")));
				} else {
					json.addProperty("DTNASC", "-");
				}
				
				json.addProperty("DTADM", dateF.format(res.getDate("DTADM")));
				
				json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
				
				json.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				
				json.addProperty("DEPENDENTES", res.getInt("DEPENDENTES"));
				
				json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				
				funcs.add(json);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
		return FolhaReturnObject.createSuccessReturnObject("FUNCS", funcs, sqlProvider);
	}
	
	/**
	 * Reads every dependent of the given employee in the given company and maps each one to a JSON
	 * object.
	 */
	public JsonArray getDependentes(JdbcWrapper jdbc, BigDecimal codFunc, BigDecimal codEmp) throws Exception {
		JsonArray result = new JsonArray();

		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("DPD.* ");
			sql.appendSql("FROM TFPDPD DPD WHERE DPD.CODFUNC=:CODFUNC AND DPD.CODEMP=:CODEMP");
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);
			
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject json = new JsonObject();
				
				// Nullable dates become JSON null instead of a formatted string.
				String dtLimitIrf = res.getDate("DTLIMIRF") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMIRF"));
				String dtLimitSalFam = res.getDate("DTLIMSALFAM") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMSALFAM"));
				
				json.addProperty("name", AnalyticUtils.upperCaseFirsts(res.getString("NOMEDEPEND")));
				json.addProperty("cpf", res.getString("CPF"));
				json.addProperty("grauParent", res.getBigDecimal("GRAUPARENTESCO"));
				json.addProperty("dtNasc", TimeUtils.formataDDMMYYYY(res.getDate("DTNASC")));
				json.addProperty("sequencia", res.getBigDecimal("SEQUENCIA"));
				json.addProperty("sexo", res.getString("SEXO"));
				json.addProperty("dependIRF", res.getString("DEPENDIRF"));
				json.addProperty("nomeMae", res.getString("NOMEMAE"));
				json.addProperty("convenio", res.getString("CONVENIO"));
				json.addProperty("isConvenio", res.getString("CONVENIO"));
				json.addProperty("salFam", res.getString("SALFAM"));
				json.addProperty("isSalFam", res.getString("SALFAM"));
				json.addProperty("pensionista", res.getString("PENSIONISTA"));
				json.addProperty("PENSIONISTA", res.getString("PENSIONISTA"));
				json.addProperty("pensionistaType", "S".equals(res.getString("PENSIONISTA")));
				// getFloat returns 0 for SQL NULL, so an absent percentage and an explicit zero
				// look the same.
				json.addProperty("percPensao", res.getFloat("PERCPENSAO"));
				json.addProperty("vlrPensao", res.getFloat("VLRPENSAO"));
				json.addProperty("semAtestado", res.getString("SEMATESTADO"));
				json.addProperty("dtLimitIRF", dtLimitIrf);
				json.addProperty("dtLimitSalFam", dtLimitSalFam);
				json.addProperty("idadeEscolar", res.getString("IDADEESCOLAR"));
				
				// SALFAM and DEPENDIRF are assumed non-null here. A null value in either column
				// throws a NullPointerException. A dependent is enabled if it counts for either
				// family allowance or income tax.
				boolean salFam = res.getString("SALFAM").equals("S");
				boolean dpdIRF = res.getString("DEPENDIRF").equals("S");
				
				json.addProperty("enabled", salFam || dpdIRF);
				json.addProperty("incapazTrab", res.getString("INCTRAB"));
				json.addProperty("repasseSalFam", res.getString("REPSALPENSIONISTA"));
				json.addProperty("adotivo", res.getString("ADOTIVO"));
				json.addProperty("decnascvivo", res.getString("DNV"));
				json.addProperty("depNacionalidade", res.getInt("NACIONALIDADE"));
				json.addProperty("percentHomologNet", res.getFloat("PERCHOMOLOGNET"));
				json.addProperty("percentHomologNetFGTS", res.getFloat("PERCHNETFGTS"));
				json.addProperty("percentRepasse", res.getFloat("PERCREPASSEPENSIONISTA"));
				json.addProperty("codFuncPens", res.getBigDecimal("CODFUNCPENS"));
				
				json.addProperty("CODPARC", res.getBigDecimal("CODPARC"));
				json.addProperty("CODCID", res.getBigDecimal("CODCID"));
				json.addProperty("NROREG", res.getString("NROREG"));
				json.addProperty("NROLIVROREG", res.getString("NROLIVROREG"));
				json.addProperty("NROFOLHAREG", res.getBigDecimal("NROFOLHAREG"));
				json.addProperty("MOTIVOINICIO", res.getBigDecimal("MOTIVOINICIO"));
				json.addProperty("MOTIVOFIM", res.getBigDecimal("MOTIVOFIM"));
				json.addProperty("DTINICDEPEND", res.getDate("DTINICDEPEND") == null 
						? null 
				          : TimeUtils.formataDDMMYYYY(res.getDate("DTINICDEPEND")));
				json.addProperty("DTFIMDEPEND", res.getDate("DTFIMDEPEND") == null 
						 ? null 
						  : TimeUtils.formataDDMMYYYY(res.getDate("DTFIMDEPEND")));
				json.addProperty("CARTORIO", res.getString("CARTORIO"));
				json.addProperty("TIPOPENSAO", res.getString("TIPOPENSAO"));
				json.addProperty("ISAUXCRE", res.getString("AUXCRE"));
				json.addProperty("DTLIMAUXCRE", res.getDate("DTLIMAUXCRE") == null 
						 ? null 
						  : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMAUXCRE")));
				json.addProperty("SEMATESTCRECHE", res.getString("SEMATESTCRECHE"));
				
				result.add(json);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return result;
	}
	
	public JsonArray transLoadDepartamentosDestino(JdbcWrapper jdbc) throws Exception {
		JsonArray result = new JsonArray();
		
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			
			// Lists only active analytic departments, with no filter by company.
			sql.appendSql("SELECT * FROM TFPDEP WHERE ATIVO = 'S' AND ANALITICO = 'S'");
			
			res = sql.executeQuery();

			while(res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODDEP", res.getString("CODDEP"));
				json.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				result.add(json);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			closeStatements(sql, res);
		}
		
		return result;
	}
	
	
	public JsonArray admLoadDepartamentos(JdbcWrapper jdbc, BigDecimal codEmp, boolean listAll) throws Exception {
		JsonArray result = new JsonArray();
		
		String validDeps = "";
		
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			
			// When listAll is true, or the user is not a restricted leader, validDeps stays empty
			// and every analytic department is returned.
			if(!listAll) validDeps = getEmpresasOuDepsPorLider(jdbc, false);
			
			sql.appendSql("SELECT DISTINCT DEP.CODDEP, DEP.DESCRDEP ");
			sql.appendSql("FROM TFPDEP DEP ");
			sql.appendSql("WHERE DEP.ANALITICO ='S' ");
			
			// validDeps is either empty or already starts with its own "AND"
			sql.appendSql(validDeps);
			
			sql.appendSql("GROUP BY DEP.CODDEP, DEP.DESCRDEP");
			// CODEMP is bound here, but the query text shown never references :CODEMP.
			sql.setNamedParameter("CODEMP", codEmp);

			res = sql.executeQuery();

			while(res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODDEP", res.getString("CODDEP"));
				json.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				result.add(json);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			closeStatements(sql, res);
		}
		
		return result;
	}
	
	private String getEmpresasOuDepsPorLider(JdbcWrapper jdbc, boolean isEmp) throws Exception {
		String validData = "";
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			// The filter only applies when the user is a leader and not DP. In every other case
			// this returns an empty string and the caller lists without restriction.
			if(!ProcessoManager.isDP(jdbc) && ProcessoManager.isLeader(jdbc)) {
				String leaderUsus = "";
				sql = new NativeSql(jdbc);
				int codUsu = AuthenticationInfo.getCurrent().getUserID().intValue();
				ArrayList<UsuarioNode> AllLiderados = new ArrayList<>();
				// The current user's node must be in the hierarchy tree. If get(codUsu) returns
				// null, this line throws a NullPointerException.
				ReportaParaHierarquia.Singleton().getUsuariosArvore().get(codUsu).getAllLiderados(AllLiderados);
				
	            // Builds a comma-separated list of user codes, for example 12,40,57. If the leader
	            // has no subordinates the list stays empty and the IN () below is invalid SQL.
	            for (UsuarioNode node : AllLiderados) {
	            	if(!leaderUsus.equals("")) leaderUsus += ",";
	            	leaderUsus += node.getCodUsu();
				}
				
	            if(isEmp) {
	            	sql.appendSql("SELECT DISTINCT CODEMP AS DATA FROM TSIUSU WHERE CODUSU IN (" + leaderUsus + ") AND CODEMP IS NOT NULL");
	            }else {
	        		sql.appendSql("SELECT DISTINCT FUN.CODDEP AS DATA FROM TSIUSU USU INNER JOIN TFPFUN FUN ");
	            	sql.appendSql("ON FUN.CODEMP=USU.CODEMP AND FUN.CODFUNC=USU.CODFUNC ");
	            	sql.appendSql("WHERE USU.CODUSU IN (" + leaderUsus + ") ");
	            }
				res = sql.executeQuery();
				while(res.next()) {
					if(!validData.equals(""))validData += ",";
					validData += res.getString("DATA");
				}
	            
	            // The returned fragment starts with its own AND, so it can be appended straight
	            // after an existing WHERE clause. If nothing matched, the empty string leaves the
	            // caller's query unfiltered.
	            if(!validData.equals("")) {
	            	// The company branch refers to alias TSI, so the query receiving it must
	            	// declare that alias. The department branch refers to alias DEP instead.
	            	if(isEmp) validData = "AND TSI.CODEMP IN (" + validData + ")" ;
	            	else validData = "AND DEP.CODDEP IN (" + validData + ")" ;
	            }
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			closeStatements(sql, res);
		}
		
		return validData;
	}
	
	/**
	 * ehAfastamento picks either the leave types (AFASTAMENTO other than 'N') or the non-leave
	 * occurrences. Rows with a NULL AFASTAMENTO match neither branch.
	 */
	public JsonArray getTiposAfastamento(JdbcWrapper jdbc, boolean ehAfastamento) throws Exception {
		JsonArray result = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			
			// TRIM strips the padding from CODMOTAFAST so the string sent back has no trailing
			// spaces.
			sql.appendSql("SELECT CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, TRIM(CODMOTAFAST) AS CODMOTAFAST, CODAFACAUSA, ANEXOOBRIGATORIO, ");
			sql.appendSql("(SELECT DESCRMOTAFAST FROM TFPMTA MTA WHERE MTA.CODMOTAFAST=HIS.CODMOTAFAST) AS DESCESOCIAL, ");
			sql.appendSql("(SELECT DESCRAFAST FROM TFPAFA AFA WHERE TIPTAB = 'C' AND AFA.CODAFAST=HIS.CODAFACAUSA) AS DESCAFASMOT ");
			sql.appendSql("FROM TFPHIS HIS WHERE ");
			if(ehAfastamento)
				sql.appendSql(" AFASTAMENTO <> 'N' ");
			else
				sql.appendSql(" AFASTAMENTO = 'N' ");
			
			res = sql.executeQuery();
			
			while(res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODHISTOCOR", res.getBigDecimal("CODHISTOCOR"));
				json.addProperty("DESCRHISTOCOR", AnalyticUtils.upperCaseFirsts(res.getString("DESCRHISTOCOR")));
				json.addProperty("AFASTAMENTO", res.getString("AFASTAMENTO"));
				
				json.addProperty("CODMOTAFAST", res.getString("CODMOTAFAST"));
				json.addProperty("CODAFACAUSA", res.getBigDecimal("CODAFACAUSA"));
				json.addProperty("ANEXOOBRIGATORIO", res.getString("ANEXOOBRIGATORIO"));
				
				json.addProperty("DESCESOCIAL", AnalyticUtils.upperCaseFirsts(res.getString("DESCESOCIAL")));
				json.addProperty("DESCAFASMOT", AnalyticUtils.upperCaseFirsts(res.getString("DESCAFASMOT")));
				result.add(json);					
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			closeStatements(sql, res);
		}
		return result;
	}
	
	/**
	 * Returns the subset of the given employee objects that have at least one row in TFPFBE. GROUP
	 * BY collapses each pair to a single row.
	 */
	public JsonArray hasBenefits(JdbcWrapper jdbc, JsonArray funcs) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray result = new JsonArray();
		
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT CODEMP, CODFUNC FROM TFPFBE\r\n");
			
			boolean aux = false;
			
			// With an empty funcs array no WHERE is added, so the query scans all of TFPFBE. Each
			// returned row is then matched against nothing and the result stays empty.
			if(funcs.size() > 0)
				sql.appendSql("WHERE\r\n");
			
			for (JsonElement jsonE : funcs) {
				JsonObject json = jsonE.getAsJsonObject();

				BigDecimal codEmp = json.get("CODEMP").getAsBigDecimal();
				BigDecimal codFun = json.get("CODFUNC").getAsBigDecimal();
				
				// OR is only written from the second employee on, so the predicates chain as (a)
				// OR (b) OR (c).
				if(aux)sql.appendSql("OR ");
				
				// Codes are concatenated into the SQL text rather than bound, so every entry must
				// carry CODEMP and CODFUNC as numbers. A missing key fails on get(...) before this
				// line.
				sql.appendSql("(CODFUNC=" + codFun + " AND CODEMP=" + codEmp + ")\r\n");
				
				aux = true;
			}
			
			sql.appendSql("\r\nGROUP BY CODEMP, CODFUNC");
			
			res = sql.executeQuery();
			while(res.next()) {
				BigDecimal codEmp = res.getBigDecimal("CODEMP");
				BigDecimal codFun = res.getBigDecimal("CODFUNC");
				
				// Matches each (CODEMP, CODFUNC) pair from the database back to the caller's
				// original object. The break stops at the first match, so duplicate input entries
				// appear only once per database row.
				for (JsonElement jsonE : funcs) {
					JsonObject json = jsonE.getAsJsonObject();

					BigDecimal fcodEmp = json.get("CODEMP").getAsBigDecimal();
					BigDecimal fcodFun = json.get("CODFUNC").getAsBigDecimal();
					
					// BigDecimal.equals also compares scale, so 5 and 5.0 do not match. Both sides
					// must come out with the same scale.
					if(fcodEmp.equals(codEmp) && fcodFun.equals(codFun)) {
						result.add(json);
						break;
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
		
		return result;
	}
	
    private String getRequestViewStatus(JdbcWrapper jdbc, int sid, BigDecimal reqId, 
  		  ProcessoManager.RequestType type, BigDecimal timelineId) throws Exception{
    	String status = new RequestHelper(jdbc).getRequestStatusText(reqId);
  	  
    	NativeSql sql = null;
  	  ResultSet res = null;
  	  try {
		// Only a sid of 2 or more looks for a system comment on the timeline. Below that, the
		// status text from RequestHelper is returned unchanged.
		if(sid >= 2 ) {
			  sql = new NativeSql(jdbc);
			  // The subquery takes the highest comment ID on the timeline among rows with no
			  // CODUSU, so the newest system-written comment is the one picked. Any user comment
			  // with a higher ID is ignored. If there is no such row, the status text is kept.
			  sql.appendSql("SELECT * FROM TFPCOMMENT WHERE IDTIMELINE=:ID AND ID=(SELECT MAX(ID) FROM TFPCOMMENT WHERE IDTIMELINE=:ID AND CODUSU IS NULL)");
			  sql.setNamedParameter("ID", timelineId);
			  res = sql.executeQuery();
			  
			  if(res.next()) {
				  status = res.getString("TEXTO");
			  }		  
		  }
  	  } catch (Exception e) {
		e.printStackTrace();
		throw e;
  	  }finally {
		closeStatements(sql, res);
	  }
  	  
  	  return status;
    }

}
