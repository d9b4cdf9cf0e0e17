/*
 * Reads an employee's profile, employment settings and lookup lists from payroll and registry
 * tables and returns them as Gson JSON. It also records requests to change personal data, which
 * are then filed as workflow requests through RequestHelper. Instance methods run on the
 * JdbcWrapper given to the constructor, and most of them first turn a CPF into a user code through
 * getCodUsu. The static methods, dispensaPonto and updateField open their own wrapper from the DWF
 * facade and close it in finally. A change request writes a row to TFPACD or TFPAEN and passes
 * that row's ID to the new request as its origin; cancelarRequisicao undoes this by marking both
 * the origin row and the TFPREQ row as cancelled, and the helpers at the end choose report
 * parameters and email texts by payroll type.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.SolicitacaoFerias;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHAcessoProibidoException;
import br.com.meldaria.pes.model.folha.reviewed.TipoFolha;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.ponto.utils.PontoUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;

public class PortalRhMaisHelper {

	/**
	 * Shared wrapper for the instance queries. None of the methods that use it opens or closes its
	 * session, so the caller must keep the session open for as long as it calls this object.
	 */
	private JdbcWrapper jdbc;
	/**
	 * Read only when cancelarRequisicao builds a FeriasMaisHelper for vacation requests.
	 */
	private EntityFacade entityFacade;
	
	public PortalRhMaisHelper(JdbcWrapper jdbc, EntityFacade entityFacade) {
		this.jdbc = jdbc;
		this.entityFacade = entityFacade;
	}
	
	public JsonObject getInfoUsuarioCard(String cpf, BigDecimal codFunc, BigDecimal codEmp) throws Exception{
		NativeSql sql = new NativeSql(jdbc);
		ResultSet res = null;
		JsonObject usuario = new JsonObject();
		BigDecimal codUsu = null;
		
		// When both keys are given, getCodUsu narrows the lookup to that one employment. Otherwise
		// it returns the first active employment that matches the CPF. getCodUsu returns ZERO when
		// nothing matches, so the query below finds no row and the method returns an empty object.
		if (codFunc != null && codEmp != null) {
			codUsu = this.getCodUsu(cpf, codFunc, codEmp);
		} else {
			codUsu = this.getCodUsu(cpf, null, null);
		}
		
		sql.appendSql(" SELECT ");
		sql.appendSql("  	USU.CODUSU, ");
		sql.appendSql("		USU.NOMEUSU, ");
		sql.appendSql("  	FUN.NOMEFUNC, ");
		// Retorna o nome social se houver
		sql.appendSql(" 	FUN.NMSOCIAL, ");
		
		sql.appendSql("  	FUN.IMAGEM, ");
		sql.appendSql("  	FUN.EMAIL, ");
		sql.appendSql("  	FUN.CPF, ");
		sql.appendSql("  	FUN.SEXO, ");
		sql.appendSql("  	FUN.CODCATEGESOCIAL, ");
		sql.appendSql("  	FUN.BLOQUEIABATIDAONLINE, ");
		sql.appendSql("  	FUN.DISPENSAPONTO, ");
		// The sindicate join is a LEFT JOIN, so an employee with no union, or a union whose flag
		// is null, still gets a row, with 'N' here.
		sql.appendSql("  	COALESCE(SIN.PONTOALTERNATIVO, 'N') AS PONTOALTERNATIVO");
		sql.appendSql("  FROM TFPFUN FUN ");
		// An inner join, so an employee who has no TSIUSU row linked by company and employee code
		// is not returned at all.
		sql.appendSql("  	INNER JOIN TSIUSU USU ON (FUN.CODEMP = USU.CODEMP AND FUN.CODFUNC = USU.CODFUNC) ");
		sql.appendSql("  	LEFT JOIN TFPSIN SIN ON (FUN.CODSIND = SIN.CODSIND) ");
		sql.appendSql("  WHERE USU.CODUSU = :CODUSU ");

		sql.setNamedParameter("CODUSU", codUsu);
		res=sql.executeQuery();

		if (res.next()) {

			// The result is compared by identity with Boolean.TRUE, so a null or missing parameter
			// counts as false.
			Boolean permiteHorasExtras = PontoUtils.getParameterByKeyAndJsonKey("PERMHORASEXTRAS", "habilitar") == Boolean.TRUE;
			String nomeSocial = res.getString("NMSOCIAL");
			// Trimming makes a social name made only of spaces empty, which sends the name lookup
			// below back to NOMEFUNC.
			if(nomeSocial != null){
				nomeSocial = nomeSocial.trim();
			}
			
			// categorias eSocial 901 (estagiário) e 103 (aprendiz)
			Boolean menorAprendizOuEstagiario = false;
			BigDecimal categoria = res.getBigDecimal("CODCATEGESOCIAL");
			// compareTo is used instead of equals so that a value read with a different scale,
			// such as 901.0, still matches 901.
			if (categoria != null && (categoria.compareTo(BigDecimal.valueOf(901)) == 0 || categoria.compareTo(BigDecimal.valueOf(103)) == 0)) {
				menorAprendizOuEstagiario = true;
			}
			
			// Reads the two flags from the same row before the row is left behind.
			String bloqueiaBatidaOnline = this.bloqueiaBatidaOnline(res);
			
			usuario.addProperty("nomeUsu", res.getString("NOMEUSU"));
			usuario.addProperty("codUsu", res.getBigDecimal("CODUSU"));
			// Example: NMSOCIAL "  " trims to "", so NOMEFUNC is used; NMSOCIAL " Ana " gives
			// "Ana".
			usuario.addProperty("nome", (nomeSocial != null && !"".equals(nomeSocial)) ? nomeSocial : res.getString("NOMEFUNC"));
			usuario.addProperty("imagem", FileUtils.GetImage(res.getBlob("IMAGEM")));
			usuario.addProperty("email", res.getString("EMAIL"));
			usuario.addProperty("cpf", res.getString("CPF"));
			usuario.addProperty("sexo", res.getString("SEXO"));
			// Uses the codUsu found above. The WHERE clause filters on it, so it equals the row's
			// CODUSU.
			usuario.addProperty("ehLider", ProcessoManager.isLeader(jdbc, codUsu));
			usuario.addProperty("permiteHorasExtras", permiteHorasExtras);
			usuario.addProperty("menorAprendizOuEstagiario", menorAprendizOuEstagiario);
			usuario.addProperty("bloqueiaBatidaOnline", bloqueiaBatidaOnline);
		}
		
		if (sql != null) {
			NativeSql.releaseResources(sql); sql = null; 
		}
		if (res != null) {
			res.close(); res = null; 
		}
		
		return usuario;
	}

	/**
	 * Returns "S" when either DISPENSAPONTO or BLOQUEIABATIDAONLINE is "S", and "N" only when
	 * neither is. Example: "N" and "S" give "S"; null counts as not "S", so two nulls give "N".
	 */
	private String bloqueiaBatidaOnline(ResultSet res) throws SQLException {
		return (!"S".equals(res.getString("DISPENSAPONTO")) && !"S".equals(res.getString("BLOQUEIABATIDAONLINE"))) ? "N" : "S";
	}

	/**
	 * The jdbc parameter shadows the field, so this query runs on the wrapper the caller passes
	 * in, not on the one given to the constructor.
	 */
	public JsonObject getDatasExistentes(JsonObject jsonInfo, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray list = new JsonArray();
		FolhaSqlProvider sqlProvider = null;
		JsonObject result = new JsonObject();
		StringBuilder stringBuilder = new StringBuilder();
		
		try {
			SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy"); 
			
			// The provider wraps the statement below as a sub-select. It applies the filters
			// carried by jsonInfo and uses the dialect of the database it is told about.
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.setOracle(jdbc.isOracle())
					.build();
			
			stringBuilder.append("SELECT DISTINCT ");
			stringBuilder.append("TCF.DTINI, TCF.DTFIM, TCF.CODEMP, TCF.CODFUNC, ");
			// NOMEFUNC comes from a correlated subquery for each row, so a period whose employee
			// row is gone yields a null name instead of dropping the row.
			stringBuilder.append("(SELECT NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODEMP = TCF.CODEMP AND FUN.CODFUNC = TCF.CODFUNC) AS NOMEFUNC, ");
			stringBuilder.append("TCF.TIPTROCA ");
			stringBuilder.append("FROM TFPPONTCF TCF "); 
			
			// Rows come out ordered by start date through the provider, not by an ORDER BY in the
			// statement text.
			sqlProvider.setOrderCondition("DTINI ");
			sqlProvider.setSqlStatement(stringBuilder.toString());
			
			sql = sqlProvider.getNativeSql(jdbc);
			
			res = sql.executeQuery();
			
			while (res.next()) {
				JsonObject json = new JsonObject();
				
				json.addProperty("CODEMP", res.getString("CODEMP"));
				json.addProperty("CODFUNC", res.getString("CODFUNC"));
				json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				json.addProperty("TIPTROCA", res.getString("TIPTROCA"));
				// DTINI is formatted without a null check, so every period is expected to have a
				// start date.
				json.addProperty("DTINI", sdfDate.format(res.getTimestamp("DTINI")));
				
				// DTFIM is left out of the JSON when it is null, instead of being sent as an empty
				// value.
				if (res.getTimestamp("DTFIM") != null) {
					json.addProperty("DTFIM", sdfDate.format(res.getTimestamp("DTFIM")));
				}
				
				list.add(json);
			}
			
			// The provider is passed along with the list, so the success object is built from the
			// same provider that ran the query.
			result = FolhaReturnObject.createSuccessReturnObject("datas", list, sqlProvider);
		} catch (Exception e) {
			e.printStackTrace();
			// A failure is turned into an error return object and is not rethrown. The finally
			// block still releases the result set and the statement before the method returns.
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar as datas existentes.", e);
			return result;
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql); sql = null;
			}
		}
		return result;
	}
	
	
		public JsonObject getInfoCompletaUsuario(String cpf, BigDecimal codFunc, 
				BigDecimal codEmp) throws Exception{
			NativeSql sql = new NativeSql(jdbc);
			ResultSet res = null;
			JsonObject usuarioDadosMutaveis = new JsonObject();
			JsonObject usuarioDadosNaoMutaveis = new JsonObject();
			JsonObject result = new JsonObject();
			JsonArray arrayMutaveis = new JsonArray();
			JsonArray arrayNaoMutaveis = new JsonArray();
			
			// Both keys are passed on, but getCodUsu applies them only when neither is null.
			BigDecimal codUsu = this.getCodUsu(cpf, codFunc, codEmp);
			
			sql.appendSql("SELECT ");
			sql.appendSql("FUN.CODEMP, ");
			sql.appendSql("FUN.CODFUNC, ");
		    sql.appendSql("USU.CODUSU, ");
			
		    sql.appendSql("FUN.IMAGEM,");
		    sql.appendSql("FUN.TELEFONE,");
		    sql.appendSql("FUN.CELULAR,");
		    sql.appendSql("FUN.SALBASE, ");
		    
		    sql.appendSql("FUN.CODEND,");
	        sql.appendSql("FUN.NUMEND,");
	        sql.appendSql("FUN.COMPLEMENTO,");
	        
	        sql.appendSql("FUN.CODBAI,");
	        sql.appendSql("FUN.CODCID,");
	        sql.appendSql("FUN.CEP,");
	        
			sql.appendSql("FUN.NOMEFUNC,");
			sql.appendSql("FUN.ESTADOCIVIL,");
			sql.appendSql("FUN.NIVESC,");
			sql.appendSql("FUN.EMAIL, ");
			sql.appendSql("ENDE.NOMEEND, BAI.NOMEBAI, CID.NOMECID, FUN.NMSOCIAL ");
			
			// These are implicit inner joins. An employee with no matching address, neighbourhood
			// or city row gets no row, and the result stays an empty object without the two
			// arrays.
			sql.appendSql("FROM TSIUSU USU, TFPFUN FUN, TSIEND ENDE, TSIBAI BAI, TSICID CID ");
			sql.appendSql("WHERE USU.CODUSU = :CODUSU ");
			sql.appendSql("AND FUN.CODEMP = USU.CODEMP ");
			sql.appendSql("AND FUN.CODFUNC = USU.CODFUNC ");
			sql.appendSql("AND FUN.CODEND = ENDE.CODEND ");
			sql.appendSql("AND FUN.CODBAI = BAI.CODBAI ");
			sql.appendSql("AND FUN.CODCID = CID.CODCID ");

			sql.setNamedParameter("CODUSU", codUsu);
			res=sql.executeQuery();
			
			if (res.next()) {
				// Each text column falls back to "", so the client always gets a string for these
				// keys and never a JSON null.
				String telefone = res.getString("TELEFONE")==null?"":res.getString("TELEFONE");
				String celular = res.getString("CELULAR")==null?"":res.getString("CELULAR");
				String nomeSocial = res.getString("NMSOCIAL")==null?"":res.getString("NMSOCIAL");
				String descrEndereco = res.getString("NOMEEND")==null ?"":res.getString("NOMEEND");
				String numEnd = res.getString("NUMEND")==null ?"":res.getString("NUMEND");
				String complemento = res.getString("COMPLEMENTO")==null ?"":res.getString("COMPLEMENTO");
				String descrBairro = res.getString("NOMEBAI")==null ?"":res.getString("NOMEBAI");
				String descrCidade = res.getString("NOMECID")==null ?"":res.getString("NOMECID");
				String cep = res.getString("CEP")==null ?"":res.getString("CEP");
				String email = res.getString("EMAIL")==null ?"":res.getString("EMAIL");
				String salBase = res.getString("SALBASE")==null ?"":res.getString("SALBASE");
			
				// The photo, phones and social name go in the mutable object;
				// setInformacoesBasicasUsuario updates exactly these directly. Name, email,
				// marital status, schooling and address go here; they change only through
				// setRequisicaoAlteracaoInfoUsuario and setRequisicaoAlteracaoEndereco.
				usuarioDadosNaoMutaveis.addProperty("codUsu", res.getBigDecimal("CODUSU"));
				usuarioDadosNaoMutaveis.addProperty("codEmp", res.getBigDecimal("CODEMP"));
				usuarioDadosNaoMutaveis.addProperty("codFunc", res.getBigDecimal("CODFUNC"));
				usuarioDadosNaoMutaveis.addProperty("salBase", salBase);
				
				usuarioDadosMutaveis.addProperty("imagem", FileUtils.GetImage(res.getBlob("IMAGEM")));
				usuarioDadosMutaveis.addProperty("telefone", telefone);
				usuarioDadosMutaveis.addProperty("celular", celular);
				usuarioDadosMutaveis.addProperty("nomeSocial", nomeSocial);
				
				JsonObject endereco = new JsonObject();
				endereco.addProperty("codEnd", res.getBigDecimal("CODEND"));
				endereco.addProperty("descrEnd", descrEndereco);
				endereco.addProperty("numEnd", numEnd);
				endereco.addProperty("complemento", complemento);
				endereco.addProperty("codBai", res.getBigDecimal("CODBAI"));
				endereco.addProperty("descrBai", descrBairro);
				endereco.addProperty("codCid", res.getBigDecimal("CODCID"));
				endereco.addProperty("descrCid", descrCidade);
				endereco.addProperty("cep", cep);
				
				usuarioDadosNaoMutaveis.add("endereco", endereco);
				
				usuarioDadosNaoMutaveis.addProperty("nome", res.getString("NOMEFUNC"));
				usuarioDadosNaoMutaveis.addProperty("estadoCivil", res.getString("ESTADOCIVIL"));
				// Both the raw code and its label are sent. The label is "" for a null, empty or
				// unknown code.
				usuarioDadosNaoMutaveis.addProperty("estadoCivilDescr", this.getDescricaoEstadoCivil(res.getString("ESTADOCIVIL")));
				usuarioDadosNaoMutaveis.addProperty("escolaridade", res.getString("NIVESC"));
				usuarioDadosNaoMutaveis.addProperty("escolaridadeDescr", this.getDescricaoEscolaridade(res.getString("NIVESC")));
				usuarioDadosNaoMutaveis.addProperty("email", email);
				arrayNaoMutaveis.add(usuarioDadosNaoMutaveis);
				
				arrayMutaveis.add(usuarioDadosMutaveis);
				
				// Each array always holds exactly one object, because only the first row is read.
				result.add("dadosMutaveis", arrayMutaveis);
				result.add("dadosNaoMutaveis", arrayNaoMutaveis);
			}

			if (sql != null) {
				NativeSql.releaseResources(sql); sql = null; 
			}
			if (res != null) {
				res.close(); res = null; 
			}
			
			return result;
		}
				
		/**
		 * Maps the stored marital status code to its label; null, empty or any other code gives
		 * "". getEstadoCivil uses the same table for int codes but returns null instead of "".
		 */
		private String getDescricaoEstadoCivil(String ESTADOCIVIL) {

			if(ESTADOCIVIL==null || "".equals(ESTADOCIVIL))
				return "";
			
			if("1".equals(ESTADOCIVIL))
				return "Solteiro(a)";
			if("2".equals(ESTADOCIVIL))
				return "Casado(a)";
			if("3".equals(ESTADOCIVIL))
				return "Viúvo(a)";
			if("4".equals(ESTADOCIVIL))
				return "Separado(a) judicialmente";
			if("5".equals(ESTADOCIVIL))
				return "Desquitado(a)";
			if("6".equals(ESTADOCIVIL))
				return "Divorciado(a)";
			if("7".equals(ESTADOCIVIL))
				return "Outros";
			
			return "";
		}

		/**
		 * Maps the schooling code to its label. Each check is an exact string match, so "1" and
		 * "10" never overlap and the order of the checks does not matter. An unknown, null or
		 * empty code gives "".
		 */
		private String getDescricaoEscolaridade(String NIVESC) {
			if(NIVESC==null || "".equals(NIVESC))
				return "";
			if("1".equals(NIVESC))
				return "Analfabeto";
			if("10".equals(NIVESC))
				return "Mestrado Completo";
			if("11".equals(NIVESC))
				return "Doutorado Completo";
			if("12".equals(NIVESC))
				return "Pós-Graduação Completa";
			if("2".equals(NIVESC))
				return "Ate 5º Ano Incompleto";
			if("3".equals(NIVESC))
				return "5º Ano Completo";
			if("4".equals(NIVESC))
				return "6º Ao 9º Ano Incompleto";
			if("5".equals(NIVESC))
				return "Fundamental Completo";
			if("6".equals(NIVESC))
				return "Ensino Médio Incompleto";
			if("7".equals(NIVESC))
				return "Ensino Médio Completo";
			if("8".equals(NIVESC))
				return "Superior Incompleto";
			if("9".equals(NIVESC))
				return "Superior Completo";
			
			return "";
		}
		//lista a lista de logradouros vinda da tabela TSIEND
		public JsonObject getListaLogradouros(JsonObject jsonInfo) throws Exception {
			
			ResultSet res = null;
			NativeSql sql = null;
			
			// Like the other list methods, this builds a provider that wraps the statement as a
			// sub-select, so whatever filters jsonInfo carries also apply to this lookup.
			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.setOracle(jdbc.isOracle())
					.build();
			
			// The parentheses around CODEND only group the column. DISTINCT applies to the whole
			// (CODEND, NOMEEND) pair.
			sqlProvider.setSqlStatement("SELECT DISTINCT (CODEND), NOMEEND from TSIEND ");
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			
			JsonArray result = new JsonArray();
			
			while (res.next()) {
				JsonObject item = new JsonObject();
				// A null name is shown as a placeholder text, so every item has a description.
				String descrEndereco = res.getString("NOMEEND")==null ? "Logradouro não cadastrado": res.getString("NOMEEND");
				item.addProperty("codigo", res.getBigDecimal("CODEND"));
				item.addProperty("descricao", descrEndereco);
				result.add(item);			
			}
		
			JsonObject listaLogradouros = new JsonObject();
			listaLogradouros = FolhaReturnObject.createSuccessReturnObject("lista", result, sqlProvider);
			// The resources are released only after the return object is built, because
			// createSuccessReturnObject still receives the provider.
			this.closeStatements(res, sql, sqlProvider);
			
			return listaLogradouros;
		}
		
	//lista as cargas horárias da tabela TFPCGH usadas na empresa
				public JsonObject getListaCargaHoraria(JsonObject jsonInfo, BigDecimal codEmp) throws Exception {
					
					ResultSet res = null;
					NativeSql sql = null;
					JsonObject listaCargaHoraria = new JsonObject();
					
					FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
							.setJsonInfo(jsonInfo)
							.useAsSubSelect()
							.setOracle(jdbc.isOracle())
							.build();
					
					// The filter on TCF.CODEMP in the WHERE clause makes the LEFT JOIN act as an
					// inner join. Only schedules referenced by TFPPONTCF rows of codEmp come back,
					// and DISTINCT merges a schedule shared by many of those rows into one item.
					sqlProvider.setSqlStatement("SELECT DISTINCT CGH.CODCARGAHOR, CGH.DESCRCARGAHOR FROM TFPCGH CGH "
							+ " LEFT JOIN TFPPONTCF TCF ON CGH.CODCARGAHOR = TCF.CODCARGAHOR WHERE TCF.CODEMP = :CODEMP ");
					// The parameter is set on the provider before getNativeSql, so the statement
					// it builds already has CODEMP bound.
					sqlProvider.setNamedParameter("CODEMP", codEmp);
					
					sql = sqlProvider.getNativeSql(jdbc);
					res = sql.executeQuery();
					
					JsonArray result = new JsonArray();
					
					while (res.next()) {
						JsonObject item = new JsonObject();
						String descrEndereco = res.getString("DESCRCARGAHOR")==null ? "Carga Horária não cadastrada" : res.getString("DESCRCARGAHOR");
						item.addProperty("codigo", res.getBigDecimal("CODCARGAHOR"));
						item.addProperty("descricao", descrEndereco);
						result.add(item);			
					}
					listaCargaHoraria = FolhaReturnObject.createSuccessReturnObject("lista", result, sqlProvider);
					this.closeStatements(res, sql, sqlProvider);
					
					return listaCargaHoraria;
				}
						
		/**
		 * Releases the statement, then the provider, then the result set, skipping any that is
		 * null. Setting the parameters to null only clears this method's own copies.
		 */
		private void closeStatements(ResultSet res, NativeSql sql, FolhaSqlProvider sqlProvider) throws SQLException {
			
			if (sql != null) {
				NativeSql.releaseResources(sql); sql = null; 
			}
			
			if (sqlProvider != null) {
				sqlProvider.releaseResources(); sqlProvider = null;
			}
			
			if (res != null) {
				res.close(); res = null;
			}
		}
		
		public JsonObject getListaBairros(JsonObject jsonInfo) throws Exception {
			
			ResultSet res = null;
			NativeSql sql = null;
			
			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.setOracle(jdbc.isOracle())
					.build();
			
			// Same pattern as the street list: DISTINCT applies to the code and name pair, and the
			// provider applies the jsonInfo filters.
			sqlProvider.setSqlStatement("SELECT DISTINCT (CODBAI), NOMEBAI from TSIBAI ");
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			
			JsonArray result = new JsonArray();
		
			while (res.next()) {
				JsonObject item = new JsonObject();
				// A neighbourhood with no name gets a placeholder description.
				String descrBairro = res.getString("NOMEBAI")==null ? "Bairro não cadastrado": res.getString("NOMEBAI");
			 	item = new JsonObject();
			 	item.addProperty("codigo", res.getBigDecimal("CODBAI"));
				item.addProperty("descricao", descrBairro);
				result.add(item);			
			}
		
			JsonObject listaBairros = new JsonObject();
			listaBairros = FolhaReturnObject.createSuccessReturnObject("lista", result, sqlProvider);
			this.closeStatements(res, sql, sqlProvider);
			
			return listaBairros;
		}
	
		public JsonObject getListaCidades(JsonObject jsonInfo) throws Exception {
			
			ResultSet res = null;
			NativeSql sql = null;
			
			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.setOracle(jdbc.isOracle())
					.build();
			
			// City list built the same way as the neighbourhood list, with its own placeholder for
			// a missing name.
			sqlProvider.setSqlStatement("SELECT DISTINCT (CODCID), NOMECID from TSICID ");
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			
			JsonArray result = new JsonArray();
			
			while (res.next()) {
				JsonObject item = new JsonObject();
				String descrCidade = res.getString("NOMECID")==null ? "Cidade não cadastrada": res.getString("NOMECID");
				item = new JsonObject();
				item.addProperty("codigo", res.getBigDecimal("CODCID"));
				item.addProperty("descricao", descrCidade);
				result.add(item);			
			}
			
			JsonObject listaCidades = new JsonObject();
			listaCidades = FolhaReturnObject.createSuccessReturnObject("lista", result, sqlProvider);
			this.closeStatements(res, sql, sqlProvider);
			
			return listaCidades;
		}
		
		public JsonObject getListaEstados(JsonObject jsonInfo) throws Exception {
			
			ResultSet res = null;
			NativeSql sql = null;
			
			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.setOracle(jdbc.isOracle())
					.build();
			
			// States are keyed by CODUF, which is read as a BigDecimal.
			sqlProvider.setSqlStatement("SELECT DISTINCT (CODUF), DESCRICAO from TSIUFS ");
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			
			JsonArray result = new JsonArray();
			
			while (res.next()) {
				JsonObject item = new JsonObject();
				// A state with no description gets a placeholder.
				String descrCidade = res.getString("DESCRICAO")==null ? "Estado não cadastrado": res.getString("DESCRICAO");
				item = new JsonObject();
				item.addProperty("codigo", res.getBigDecimal("CODUF"));
				item.addProperty("descricao", descrCidade);
				result.add(item);			
			}
			
			JsonObject listaCidades = new JsonObject();
			listaCidades = FolhaReturnObject.createSuccessReturnObject("lista", result, sqlProvider);
			this.closeStatements(res, sql, sqlProvider);
			
			return listaCidades;
		}
		
		public JsonObject getListaPaises(JsonObject jsonInfo) throws Exception {
			
			ResultSet res = null;
			NativeSql sql = null;
			
			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.setOracle(jdbc.isOracle())
					.build();
			
			// Country list keyed by CODPAIS, built the same way as the other lookups.
			sqlProvider.setSqlStatement("SELECT DISTINCT (CODPAIS), DESCRICAO FROM TSIPAI ");
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			
			JsonArray result = new JsonArray();
			
			while (res.next()) {
				JsonObject item = new JsonObject();
				String descrPais = res.getString("DESCRICAO")==null ? "País não cadastrado": res.getString("DESCRICAO");
				item = new JsonObject();
				item.addProperty("codigo", res.getBigDecimal("CODPAIS"));
				item.addProperty("descricao", descrPais);
				result.add(item);			
			}
			
			JsonObject listaPaises = new JsonObject();
			listaPaises = FolhaReturnObject.createSuccessReturnObject("lista", result, sqlProvider);
			this.closeStatements(res, sql, sqlProvider);
			
			return listaPaises;
		}
	
		public void setInformacoesBasicasUsuario(BigDecimal codEmp, BigDecimal codFunc, String imagem, String telefone, String celular, String nomeSocial) throws Exception{
			
			// This flag serves two purposes. It puts a comma before every assignment after the
			// first, and it records that SET has at least one column. Example: telefone and
			// nomeSocial given, celular null gives "TELEFONE = :TELEFONE , NMSOCIAL = :NMSOCIAL
			// WHERE ...".
			boolean incluirVirgula = false;
			
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFUN SET ");
			
			// A null argument leaves its column out of the UPDATE. An empty string is written as
			// given.
			if (telefone != null) {
				sql.appendSql(" TELEFONE = :TELEFONE ");
				sql.setNamedParameter("TELEFONE", telefone);
				incluirVirgula = true;
			}
			if (celular != null) {
				if(incluirVirgula){
					sql.appendSql(",");
				}
				sql.appendSql(" CELULAR = :CELULAR ");
				sql.setNamedParameter("CELULAR", celular);
				incluirVirgula = true;
			}
			if (nomeSocial != null) {
				if(incluirVirgula){
					sql.appendSql(",");
				}
				sql.appendSql(" NMSOCIAL = :NMSOCIAL ");
				sql.setNamedParameter("NMSOCIAL", nomeSocial);
				incluirVirgula = true;
			}
			// The WHERE clause is added after the SET list. With no SET column the statement text
			// is incomplete, which is why it runs only under the flag check below.
			sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			// The photo goes through FileUtils.saveFoto on its own and not through this UPDATE. It
			// is saved even when no other column is given.
			if(imagem != null) {
				imagem = FileUtils.saveFoto(imagem, codEmp, codFunc);
			}
			// só executa se ao menos um campo foi incluído no SET
			if(incluirVirgula){
				sql.executeUpdate();
			}
			NativeSql.releaseResources(sql);
		}
		
		//Método para solicitação de alteração de dados cadastrais
		public boolean setRequisicaoAlteracaoInfoUsuario(
				final BigDecimal codEmp, 
				final BigDecimal codFunc, 
				JsonObject ajustes, 
				String obs, 
				BigDecimal impacto, 
				JsonArray anexosEscolaridade, 
				JsonArray anexosEstCivil,
				JsonArray anexosNome,
				String cpf) throws Exception {
			
			// Each field present in ajustes gets a TFPACD row from updateField and then a workflow
			// request whose origin is that row's ID. The fields are handled one after another in a
			// fixed order: name, email, marital status, schooling.
			boolean requisitado = false;
			NativeSql max = null;
			ResultSet res = null;
			
			try {
				BigDecimal codUsu = this.getCodUsu(cpf, codFunc, codEmp);
				final String nome = JsonUtils.getString(ajustes, "nome");
				final String email = JsonUtils.getString(ajustes, "email");
				Timestamp today = TimeUtils.getNow();
				// Marital status and schooling are null when their keys are absent, and their
				// blocks below are then skipped.
				final Integer estadoCivil = ajustes.has("estadoCivil") ? JsonUtils.getInt(ajustes, "estadoCivil") : null;
				final Integer escolaridade = ajustes.has("escolaridade") ? JsonUtils.getInt(ajustes, "escolaridade") : null;
				
				max = new NativeSql(jdbc);
				// One statement is reused for every field. It finds the newest TFPACD row for this
				// employee with the given field and value. CAMPO and VALOR are bound again before
				// each execution.
				max.appendSql("SELECT ID FROM TFPACD WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND "
						+ "CAMPO=:CAMPO AND VALOR=:VALOR ORDER BY ID DESC");
				max.setNamedParameter("CODEMP", codEmp);
				max.setNamedParameter("CODFUNC", codFunc);
				
				// All four threads are created here, but each one is started only inside its null
				// check. trim() and toString() in the run methods therefore run only on values
				// that are present.
				Thread createNameReq = new Thread(new Runnable() {
					public void run() {
						// updateField opens its own session and wrapper on the worker thread
						// instead of using this object's wrapper.
						PortalRhMaisHelper.this.updateField("NOMEFUNC", nome.trim(), codEmp, codFunc, today);
					}
				});
				
				Thread createEmailReq = new Thread(new Runnable() {
					public void run() {
						PortalRhMaisHelper.this.updateField("EMAIL", email.trim(), codEmp, codFunc, today);
					}
				});
				
				Thread createEstCivReq = new Thread(new Runnable() {
					public void run() {
						PortalRhMaisHelper.this.updateField("ESTADOCIVIL", estadoCivil.toString(), codEmp, codFunc, today);
					}
				});
				
				Thread createEscolReq = new Thread(new Runnable() {
					public void run() {
						PortalRhMaisHelper.this.updateField("NIVESC", escolaridade.toString(), codEmp, codFunc, today);
					}
				});
				
				RequestHelper helper = new RequestHelper(jdbc);
				// One RequestData is shared by all fields, so obs and impacto are the same for
				// each request. Only codOrig is overwritten, once per field, before its
				// createRequest call.
				RequestHelper.RequestData data = new RequestHelper.RequestData(codEmp, codFunc, BigDecimal.ZERO, impacto, ProcessoManager.RequestType.DadosCadastrais);
				data.obs = obs;
				
				if (nome != null) {
					createNameReq.start();
					// join blocks until updateField returns, so the lookup below runs only after
					// the insert has been attempted.
					createNameReq.join();
					max.setNamedParameter("CAMPO", "NOMEFUNC");
					max.setNamedParameter("VALOR", nome.trim());
					res = max.executeQuery();
					// The first row has the highest matching ID because of the ORDER BY ID DESC in
					// the lookup.
					res.next();
					data.codOrig = res.getBigDecimal("ID");
					helper.createRequest(data, anexosNome, codUsu, false, 0, true);
					// In this method a notification is sent only from the name block.
					helper.sendNotification(data, codUsu);
				}
				// The previous result is closed before res is reused for the next field's query.
				if (res != null) {
					res.close();
				}
				if (email != null) {
					createEmailReq.start();
					createEmailReq.join();
					max.setNamedParameter("CAMPO", "EMAIL");
					max.setNamedParameter("VALOR", email.trim());
					res = max.executeQuery();
					res.next();
					data.codOrig = res.getBigDecimal("ID");
					helper.createRequest(data, anexosNome, codUsu, false, 0, true);
				}
				if (res != null) {
					res.close();
				}
				if (estadoCivil != null) {
					createEstCivReq.start();
					createEstCivReq.join();
					max.setNamedParameter("CAMPO", "ESTADOCIVIL");
					max.setNamedParameter("VALOR", estadoCivil.toString());
					res = max.executeQuery();
					res.next();
					data.codOrig = res.getBigDecimal("ID");
					helper.createRequest(data, anexosEstCivil, codUsu, false, 0, true);
				}
				if (res != null) {
					res.close();
				}
				if (escolaridade != null) {
					createEscolReq.start();
					createEscolReq.join();
					max.setNamedParameter("CAMPO", "NIVESC");
					max.setNamedParameter("VALOR", escolaridade.toString());
					res = max.executeQuery();
					res.next();
					data.codOrig = res.getBigDecimal("ID");
					helper.createRequest(data, anexosEscolaridade, codUsu, false, 0, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (res != null) {
					res.close(); res = null;
				}
				if (max != null) {
					NativeSql.releaseResources(max); max = null;
				}
			}
			
			return requisitado;
		}
		
		/**
		 * Runs on a worker thread started by setRequisicaoAlteracaoInfoUsuario. It records the
		 * current value of a TFPFUN column next to the requested value in TFPACD, without changing
		 * TFPFUN itself.
		 */
		private void updateField(String fieldName, String fieldValue, BigDecimal codEmp, BigDecimal codFunc, Timestamp today) {
			
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			NativeSql sql = null;

			ResultSet res = null;
			try {
				
				// Opens a separate JapeSession and wrapper, closed in finally, so this work does
				// not depend on the caller's session.
				hnd = JapeSession.open();
				final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);
				sql = new NativeSql(jdbc);
				
				// Stays "" when the employee row is not found, so VALORANTIGO is then stored as an
				// empty string.
				String fieldValueAntigo = "";
				sql.appendSql("SELECT ");
				// fieldName is put into the SQL text and not bound as a parameter, so it has to be
				// a column name. This class only passes the fixed names NOMEFUNC, EMAIL,
				// ESTADOCIVIL and NIVESC.
				sql.appendSql(fieldName);
				sql.appendSql(" FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				res = sql.executeQuery();
				if (res.next()) {
					fieldValueAntigo = res.getString(fieldName);
				}
				
				// Only the text is reset. CODEMP and CODFUNC are not bound again, so the INSERT
				// uses the values bound for the SELECT.
				sql.resetSqlBuf();
				// No ID is given. The caller reads the new row's ID back by matching field and
				// value.
				sql.appendSql("INSERT INTO TFPACD (CODEMP, CODFUNC, DHSOLICIT, CAMPO, VALOR, VALORANTIGO) ");
				sql.appendSql("VALUES (:CODEMP, :CODFUNC, :DHSOLICIT, :CAMPO, :VALOR, :VALORANTIGO) ");
				sql.setNamedParameter("DHSOLICIT", today);
				sql.setNamedParameter("CAMPO", fieldName);
				sql.setNamedParameter("VALOR", fieldValue);
				sql.setNamedParameter("VALORANTIGO", fieldValueAntigo);
				sql.executeUpdate();
			} catch (Exception e) {
				// Errors are printed and not rethrown, so the calling thread goes on to its lookup
				// as if the insert had run.
				e.printStackTrace();
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql); sql = null;	
				}
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
		}
		
		public boolean setRequisicaoAlteracaoEndereco(BigDecimal codEmp, BigDecimal codFunc, 
				JsonObject endereco, 
				JsonArray anexosEndereco, String obs, BigDecimal impacto, String cpf,
				Timestamp dhSolicit) {
			
			boolean inserido = false;
			String query = "INSERT INTO TFPAEN (ID, CODEMP, CODFUNC, DHSOLICIT, CODEND, NUMEND, COMPLEMENTO, CODBAI, CODCID, CEP) VALUES (:ID, :CODEMP, :CODFUNC, :DHSOLICIT, :CODEND, :NUMEND, :COMPLEMENTO, :CODBAI, :CODCID, :CEP)";
			NativeSql sql = null;
			
			try {
				
				BigDecimal codEnd = JsonUtils.getBigDecimal(endereco, "codEnd");
				String numEnd = JsonUtils.getString(endereco, "numEnd");
				String complemento = JsonUtils.getString(endereco, "complemento");
				BigDecimal codBai = JsonUtils.getBigDecimal(endereco, "codBai");
				BigDecimal codCid = JsonUtils.getBigDecimal(endereco, "codCid");
				String cep = JsonUtils.getString(endereco, "cep");

				BigDecimal codUsu = this.getCodUsu(cpf, codFunc, codEmp);
				// The request ID is MAX(ID)+1 from TFPAEN, read just before the insert.
				BigDecimal id = this.getNextIDFromTFPAEN();

				sql = new NativeSql(jdbc);
				sql.appendSql(query);
				sql.setNamedParameter("ID", id);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				// The request timestamp comes from the caller, not from the clock here.
				sql.setNamedParameter("DHSOLICIT", dhSolicit);
				sql.setNamedParameter("CODEND", codEnd);
				sql.setNamedParameter("NUMEND", numEnd);
				sql.setNamedParameter("COMPLEMENTO", complemento);
				sql.setNamedParameter("CODBAI", codBai);
				sql.setNamedParameter("CODCID", codCid);
				sql.setNamedParameter("CEP", cep);
				
				// executeUpdate returns a boolean, which becomes this method's result unless a
				// later step fails.
				inserido = sql.executeUpdate();
				
				if (!inserido) {
					// An update that reports false is turned into a registered SQLException. The
					// catch below turns it into a false return.
					throw (SQLException)SKError.registry(TSLevel.ERROR, "PES_E01160", new SQLException("Erro ao inserir requisição de alteração de endereço."));
				}
				
				RequestHelper helperReq = new RequestHelper(jdbc);
				// The TFPAEN ID becomes the request's origin, which cancelarRequisicao later uses
				// to mark this row as cancelled.
				RequestHelper.RequestData data = new RequestHelper.RequestData(codEmp, codFunc, id, impacto, ProcessoManager.RequestType.Endereco);
				data.obs = obs;
				
				helperReq.createRequest(data, anexosEndereco, codUsu, false, 0, true);
				helperReq.sendNotification(data, codUsu);
			} catch (Exception e) {
				e.printStackTrace();
				// Exceptions are not rethrown. The current value is returned, which is true when
				// the insert succeeded and a later step such as createRequest failed.
				return inserido;
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql); sql = null;
				}
			}
			
			return inserido;
		}
		
		/**
		 * Gets the next ID as MAX(ID)+1. Example: MAX 41 gives 42. An empty table gives a null MAX
		 * and so 1, and any error also leaves the default 1.
		 */
		public BigDecimal getNextIDFromTFPAEN() {
			BigDecimal id = BigDecimal.ONE;
			NativeSql max = null;
			ResultSet rs = null;
			
			try {
				max = new NativeSql(jdbc);
				max.appendSql("SELECT MAX(ID) AS MAXIMO FROM TFPAEN");
				rs = max.executeQuery();
				if (rs.next()) {
					id = rs.getBigDecimal("MAXIMO");
					id = (id != null) ? id.add(BigDecimal.ONE) : BigDecimal.ONE;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (rs != null) {
						rs.close(); rs = null;
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				if (max != null) {
					NativeSql.releaseResources(max); 
					max = null;
				}
			}
			
			return id;
		}
		
		/**
		 * Opens its own JapeSession and wrapper and returns "TIPO NOMEEND". Example: TIPO "Rua"
		 * and NOMEEND "das Flores" give "Rua das Flores"; a null or blank TIPO gives just "das
		 * Flores".
		 */
		public static String getDescEndereco(BigDecimal codEnd) {
			String query = "SELECT TIPO, NOMEEND FROM TSIEND WHERE CODEND = :CODEND";
			NativeSql sql = null;
			ResultSet rs = null;
			StringBuilder endereco = new StringBuilder();
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbcEnd = null;
			
			try {
				
				hnd = JapeSession.open();
				final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbcEnd = dwfFacade.getJdbcWrapper();
				jdbcEnd.openSession();
				sql = new NativeSql(jdbcEnd);
				
				sql.appendSql(query);
				sql.setNamedParameter("CODEND", codEnd);
				rs = sql.executeQuery();
				
				if (rs.next()) {
					// getNullAsEmpty runs before trim, so a null TIPO becomes "" instead of
					// causing an error.
					String tipo = StringUtils.getNullAsEmpty(rs.getString("TIPO")).trim();
					if (tipo != null && !tipo.equals("")) {
						endereco.append(tipo).append(" ");
					}
					
					String nomeEnd = rs.getString("NOMEEND");
					if (nomeEnd != null && !nomeEnd.equals("")) {
						endereco.append(nomeEnd);
					}
				}
			} catch (Exception e) {
				// Errors are printed, and the text built so far is returned, usually "".
				e.printStackTrace();
			} finally {
				try {
					if (rs != null) {
						rs.close(); rs = null;
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				if (sql != null) {
					NativeSql.releaseResources(sql); 
					sql = null;
				}
				// The session is closed in finally, so it is closed on both the success and the
				// error path.
				jdbcEnd.closeSession();
				JapeSession.close(hnd);
			}
			
			return endereco.toString();
		}
		
		/**
		 * Opens its own session and returns the trimmed neighbourhood name, or "" when no row is
		 * found or an error is caught.
		 */
		public static String getDescBairro(BigDecimal codBai) {
			String query = "SELECT NOMEBAI FROM TSIBAI WHERE CODBAI = :CODBAI";
			NativeSql sql = null;
			ResultSet rs = null;
			StringBuilder bairro = new StringBuilder();
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbcEnd = null;
			
			try {
				
				hnd = JapeSession.open();
				final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbcEnd = dwfFacade.getJdbcWrapper();
				jdbcEnd.openSession();
				sql = new NativeSql(jdbcEnd);
				
				sql.appendSql(query);
				sql.setNamedParameter("CODBAI", codBai);
				rs = sql.executeQuery();
				
				if (rs.next()) {
					String nome = rs.getString("NOMEBAI").trim();
					if (nome != null && !nome.equals("")) {
						bairro.append(nome);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (rs != null) {
						rs.close(); rs = null;
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				if (sql != null) {
					NativeSql.releaseResources(sql); 
					sql = null;
				}
				jdbcEnd.closeSession();
				JapeSession.close(hnd);
			}
			
			
			return bairro.toString();
		}
		
		/**
		 * Opens its own session and returns the trimmed city name, or "" when no row is found or
		 * an error is caught.
		 */
		public static String getDescCidade(BigDecimal codCid) {
			String query = "SELECT NOMECID FROM TSICID WHERE CODCID = :CODCID";
			NativeSql sql = null;
			ResultSet rs = null;
			StringBuilder cidade = new StringBuilder();
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbcEnd = null;
			
			try {
				
				hnd = JapeSession.open();
				final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbcEnd = dwfFacade.getJdbcWrapper();
				jdbcEnd.openSession();
				sql = new NativeSql(jdbcEnd);
				
				sql.appendSql(query);
				sql.setNamedParameter("CODCID", codCid);
				rs = sql.executeQuery();
				
				if (rs.next()) {
					String nome = rs.getString("NOMECID").trim();
					if (nome != null && !nome.equals("")) {
						cidade.append(nome);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (rs != null) {
						rs.close(); rs = null;
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				if (sql != null) {
					NativeSql.releaseResources(sql); 
					sql = null;
				}
				jdbcEnd.closeSession();
				JapeSession.close(hnd);
			}
			
			
			return cidade.toString();
		}			
		
		public JsonArray getEmpresasInfo(String cpf) throws Exception {
			
			JsonArray dadosEmpresa = new JsonArray();
			JsonObject dadosPortal = null;
			NativeSql sql = null;
			ResultSet rs = null;
			// Returns one row per employment of the CPF in an active company (EPES.ATIVO = 'S'),
			// joined to its department and role. It leaves out VINCULO 90 the same way getCodUsu
			// does, but unlike getCodUsu it keeps every SITUACAO.
			String query = "SELECT EPES.INTEGRAEMPPORTALRH, ESIS.RAZAOSOCIAL, ESIS.NOMEFANTASIA, EPES.INIBEHOLLERIT, FUN.CODEMP, FUN.CODFUNC, " +
							"FUN.VINCULO, FUN.DTADM, FUN.DTDEM, CAR.DESCRCARGO, DEP.DESCRDEP, DEP.CODDEP, EPES.INIBEPONTO, " +
							"FUN.SITUACAO, EPES.PORTALAPONTO, EPES.PORTALEVOLUCAO, EPES.PORTALPROGFERIAS, FUN.DISPENSAPONTO, EPES.PERMABONOPEC, EPES.PERMITEFALERH " +
							", EPES.PORTALALTCARGAHORARIA FROM " +
							"TFPEMP EPES, TSIEMP ESIS, TFPFUN FUN, TFPDEP DEP, TFPCAR CAR WHERE FUN.CPF = :CPF AND EPES.ATIVO = 'S' AND FUN.CODEMP = EPES.CODEMP " +
							"AND FUN.CODEMP = ESIS.CODEMP AND FUN.CODDEP = DEP.CODDEP AND FUN.CODCARGO = CAR.CODCARGO AND FUN.VINCULO <> 90";
			
			try {
				
				sql = new NativeSql(jdbc);
				sql.appendSql(query);
				sql.setNamedParameter("CPF", cpf);
				rs = sql.executeQuery();
				
				while (rs.next()) {
					
					String integraEmpPortalRH = rs.getString("INTEGRAEMPPORTALRH");
					
					// Only an explicit "N" skips the company. A null INTEGRAEMPPORTALRH counts as
					// enabled.
					if (!"N".equals(StringUtils.getNullAsEmpty(integraEmpPortalRH))) {
						
						BigDecimal codEmp = rs.getBigDecimal("CODEMP");
						BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
						dadosPortal = new JsonObject();
						
						dadosPortal.addProperty("razaoSocial", rs.getString("RAZAOSOCIAL"));
						dadosPortal.addProperty("nomeFantasia", rs.getString("NOMEFANTASIA"));
						dadosPortal.addProperty("inibeHolerite", rs.getString("INIBEHOLLERIT"));
						dadosPortal.addProperty("codEmp", String.valueOf(codEmp));
						dadosPortal.addProperty("vinculo", rs.getString("VINCULO"));
						dadosPortal.addProperty("dtAdmissao", StringUtils.formatTimestamp(rs.getTimestamp("DTADM"), "dd/MM/yyyy"));
						dadosPortal.addProperty("dtDemissao", (rs.getTimestamp("DTDEM") != null) ? StringUtils.formatTimestamp(rs.getTimestamp("DTDEM"), "dd/MM/yyyy") : "");
						dadosPortal.addProperty("cargo", rs.getString("DESCRCARGO"));
						dadosPortal.addProperty("departamento", String.valueOf(rs.getString("DESCRDEP")));
						dadosPortal.addProperty("codFunc", String.valueOf(rs.getBigDecimal("CODFUNC")));
						dadosPortal.addProperty("codDep", String.valueOf(rs.getBigDecimal("CODDEP")));
						dadosPortal.addProperty("inibePonto", rs.getString("INIBEPONTO"));
						dadosPortal.addProperty("integraEmpPortalRh", rs.getString("INTEGRAEMPPORTALRH"));
						dadosPortal.addProperty("situacao", rs.getString("SITUACAO"));
						dadosPortal.addProperty("descricaoSituacao", getDescricaoSituacao(rs.getString("SITUACAO")));
						dadosPortal.addProperty("PORTALAPONTO", rs.getString("PORTALAPONTO"));
						dadosPortal.addProperty("PORTALEVOLUCAO", rs.getString("PORTALEVOLUCAO"));
						dadosPortal.addProperty("PORTALPROGFERIAS", rs.getString("PORTALPROGFERIAS"));
						// dispensaPonto and getEmpresaPonto each open their own session for every
						// row, on top of the session of this query.
						dadosPortal.addProperty("dispensaPonto", this.dispensaPonto(codFunc, codEmp));
						// These casts expect the parameter to be a Boolean or null. Any other type
						// throws, and the catch below rethrows it.
						dadosPortal.addProperty("temFotoPonto", (Boolean) FolhaUtils.getParameterByKey("FPPONTOFOTO"));
						dadosPortal.addProperty("exibeFaleComORH", (Boolean) FolhaUtils.getParameterByKey("FPEXFALECOMORH"));
						dadosPortal.addProperty("exibeVagas", (Boolean) FolhaUtils.getParameterByKey("FPEXIBEVAGASAPP"));
						// An empty or null PERMABONOPEC defaults to "N".
						String permiteAbonoPec = StringUtils.isEmpty(rs.getString("PERMABONOPEC")) ? "N" : rs.getString("PERMABONOPEC");
						dadosPortal.addProperty("permiteAbonoPec", permiteAbonoPec);
						dadosPortal.addProperty("JESPON", getEmpresaPonto(codEmp));
						dadosPortal.addProperty("temBeneficio", BeneficiosHelper.podeSolicitarBeneficio(codEmp, codFunc, jdbc));
						dadosPortal.addProperty("permiteFaleRh", rs.getString("PERMITEFALERH"));
						// The parameter is compared by identity with Boolean.TRUE, and the result
						// is sent as "S" or "N" instead of as a boolean.
						dadosPortal.addProperty("informeLiberado", FolhaUtils.getParameterByKey("FPLIBINFOREND") ==  Boolean.TRUE ? "S" : "N");
						dadosPortal.addProperty("exibeCreditas",  (Boolean) FolhaUtils.getParameterByKey("FPCREDITASAPP"));
						dadosPortal.addProperty("PORTALALTCARGAHORARIA", rs.getString("PORTALALTCARGAHORARIA"));
						
						dadosEmpresa.add(dadosPortal);
						
					}
						
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Errors are printed and then rethrown, so the caller never receives a partial
				// list.
				throw e;
			} finally {
				try {
					if (rs != null) {
						rs.close(); rs = null;
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				if (sql != null) {
					NativeSql.releaseResources(sql); 
					sql = null;
				}
			}
			return dadosEmpresa;		

		}
		
		/**
		 * Maps the SITUACAO code to its label; null or an unknown code gives "". Codes 0 and 8,
		 * labelled Demitido and Transferido here, are the ones that getCodUsu and getNomeUsu
		 * exclude.
		 */
		private String getDescricaoSituacao(String situacao) {

			if("0".equals(situacao))
				return "Demitido";
			if("1".equals(situacao))
				return "Atividade normal";
			if("2".equals(situacao))
				return "Afastado sem remuneração";
			if("3".equals(situacao))
				return "Afastado por acidente de trabalho";
			if("4".equals(situacao))
				return "Afastado para serviço militar";
			if("5".equals(situacao))
				return "Afastado por licença gestante";
			if("6".equals(situacao))
				return "Afastado por doença acima de 15 dias";
			if("7".equals(situacao))
				return "Outros";
			if("8".equals(situacao))
				return "Transferido";
			if("9".equals(situacao))
				return "Aposentadoria por Invalidez";
			
			return "";
		}
		
		/**
		 * Opens its own session and returns the first column of the TFPEMP row for codEmp, so that
		 * row must exist. Exceptions reach the caller after finally has closed everything.
		 */
		public static String getEmpresaPonto(BigDecimal codEmp) throws Exception {
			
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbcEnd = null;
			NativeSql sql = null;
			ResultSet rs = null;
			
			try {
				hnd = JapeSession.open();
				final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbcEnd = dwfFacade.getJdbcWrapper();
				jdbcEnd.openSession();
				sql = new NativeSql(jdbcEnd);
				
				sql.appendSql("SELECT JESPON FROM TFPEMP WHERE CODEMP = :CODEMP");
				sql.setNamedParameter("CODEMP", codEmp);
				rs = sql.executeQuery();
				rs.next();
				
				return rs.getString(1);
			} catch (Exception e) {
				throw e;
			} finally {
				if (rs != null) {
					rs.close(); rs = null;
				}
				if (sql != null) {
					NativeSql.releaseResources(sql); sql = null;
				}
				jdbcEnd.closeSession();
				JapeSession.close(hnd);
			}
		}

		public BigDecimal getCodUsu(String cpf, BigDecimal codFunc, BigDecimal codEmp) {
			// Returned unchanged when no row matches or the query fails, so callers get ZERO
			// instead of null.
			BigDecimal codUsu = BigDecimal.ZERO;
			NativeSql sql = null;
			ResultSet rs = null;
			// Keeps only active employments: SITUACAO 0 and 8 and VINCULO 90 are left out.
			String query = "SELECT USU.CODUSU FROM TSIUSU USU, TFPFUN FUN WHERE FUN.CPF = :CPF AND FUN.SITUACAO NOT IN (0,8) AND USU.CODEMP = FUN.CODEMP AND USU.CODFUNC = FUN.CODFUNC AND FUN.VINCULO <> 90";
			
			// The same null check decides both the extra SQL text and the bindings below, so the
			// placeholders and the parameters always match.
			if (codFunc != null && codEmp != null) {
				query = query + " AND FUN.CODFUNC = :CODFUNC AND FUN.CODEMP = :CODEMP ";
			}
			
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql(query);
				sql.setNamedParameter("CPF", cpf);
				
				if (codFunc != null && codEmp != null) {
					sql.setNamedParameter("CODFUNC", codFunc);
					sql.setNamedParameter("CODEMP", codEmp);
				}	
					
				rs=sql.executeQuery();
				
				// Only the first row is read. With several active employments for a CPF and no
				// keys given, the statement does not fix which one comes first.
				if (rs.next())
					codUsu = rs.getBigDecimal("CODUSU");
				
			} catch (Exception e) {
				// Errors are printed and the method falls back to ZERO.
				e.printStackTrace();
			} finally {
				try {
					rs.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}

				if (sql != null) {
					NativeSql.releaseResources(sql);
				}
				sql = null;
				rs = null;
			}
			
			return codUsu;
		}
		
		/**
		 * Reads the CPF stored on the user row itself, not the one on the employee row. Returns
		 * null when no user has this code.
		 */
		public String getUsuCPF(BigDecimal codUsu) throws Exception {
			String usuCPF = null;
			NativeSql sql = null;
			ResultSet res = null;
			
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT USU.CPF FROM TSIUSU USU WHERE USU.CODUSU = :CODUSU");
				sql.setNamedParameter("CODUSU", codUsu);
				res = sql.executeQuery();
				
				if (res.next()) {
					usuCPF = res.getString("CPF");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql); sql = null;
				}
				if (res != null) {
					res.close(); res = null;
				}
			}
			
			return usuCPF;
		}
		
		public String getNomeUsu(String cpf) {
			StringBuilder nomeUsu = new StringBuilder();
			NativeSql sql = null;
			ResultSet rs = null;
			// Uses the same active-employment filters as getCodUsu but never narrows by
			// employment. Returns "" when nothing matches or an error is caught.
			String query = "SELECT USU.NOMEUSU FROM TSIUSU USU, TFPFUN FUN WHERE FUN.CPF = :CPF AND FUN.SITUACAO NOT IN (0,8) AND USU.CODEMP = FUN.CODEMP AND USU.CODFUNC = FUN.CODFUNC AND FUN.VINCULO <> 90";
			
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql(query);
				sql.setNamedParameter("CPF", cpf);
				rs=sql.executeQuery();
				
				if (rs.next())
					nomeUsu.append(rs.getString("NOMEUSU"));
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					rs.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}

				if (sql != null) {
					NativeSql.releaseResources(sql);
				}
				sql = null;
				rs = null;
			}
			
			return nomeUsu.toString();
		}
		
		/**
		 * Inserts or updates the JSON text stored for a user and configuration ID in TFPCONF, on
		 * its own session. Returns false when the write fails.
		 */
		public static boolean saveConfiguration(JsonObject jsonObject, int configId, BigDecimal codUsu) {
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			NativeSql sql = null;
			ResultSet res = null;
			boolean success = false;
			
			try {
				hnd = JapeSession.open();
				final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);
				sql = new NativeSql(jdbc);
				
				sql.appendSql("SELECT CONFIG FROM TFPCONF WHERE CODUSU = :CODUSU AND CONFID = :CONFID");
				
				sql.setNamedParameter("CODUSU", codUsu);
				sql.setNamedParameter("CONFID", configId);
				// CONFIG is bound before the SELECT, which does not use it, so that the UPDATE or
				// INSERT after resetSqlBuf finds all three parameters bound.
				sql.setNamedParameter("CONFIG", jsonObject.toString());
				
				res = sql.executeQuery();
				
				// An existing row for this user and configuration ID is overwritten; otherwise a
				// new row is inserted.
				if (res.next()) {
					sql.resetSqlBuf();
					sql.appendSql("UPDATE TFPCONF SET CONFIG = :CONFIG WHERE CODUSU = :CODUSU AND CONFID = :CONFID");
					success = sql.executeUpdate();
				} else {
					sql.resetSqlBuf();
					sql.appendSql("INSERT INTO TFPCONF (CODUSU, CONFID, CONFIG) VALUES (:CODUSU, :CONFID, :CONFIG)");
					success = sql.executeUpdate();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (res != null) {
						res.close(); res = null;
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				if (sql != null) {
					NativeSql.releaseResources(sql); sql = null;
				}
				if (jdbc != null) {
					JdbcWrapper.closeSession(jdbc);
				}
				JapeSession.close(hnd);
			}
			
			return success;
		}
	
		/**
		 * Returns normally unless the company's PORTALPROGFERIAS flag is exactly "N". A missing
		 * row, a null or any other value lets the call through.
		 */
		public static void temAcessoFerias(BigDecimal codEmp) throws Exception {
			
			NativeSql sql = null;
			ResultSet res = null;
			JdbcWrapper jdbc = null;
			
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT PORTALPROGFERIAS FROM TFPEMP WHERE CODEMP = :CODEMP");
				sql.setNamedParameter("CODEMP", codEmp);
				res = sql.executeQuery();
				
				if (res.next()) {
					if ("N".equals(res.getString("PORTALPROGFERIAS"))) {
						// The registered exception is thrown inside the try, rethrown unchanged by
						// the catch, and finally still releases the resources.
						throw (PortalRHAcessoProibidoException)SKError.registry(TSLevel.ERROR, "PES_E00453", new PortalRHAcessoProibidoException("O acesso a essa funcionalidade #foi bloqueado# pelo RH."));
						
					}
				} 
				
			} catch (Exception e) {
				throw e;
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql); sql = null;
				}
				if (res != null) {
					res.close(); res = null;
				}
				if (jdbc != null) {
					JdbcWrapper.closeSession(jdbc);
				}
			}
	}

	/**
	 * Same check as temAcessoFerias against PORTALEVOLUCAO, with its own error code. Here the
	 * company code arrives as a String and is bound as one.
	 */
	public static void temAcessoEvolucao(String codEmp) throws Exception {
		
		NativeSql sql = null;
		ResultSet res = null;
		JdbcWrapper jdbc = null;
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT PORTALEVOLUCAO FROM TFPEMP WHERE CODEMP = :CODEMP");
			sql.setNamedParameter("CODEMP", codEmp);
			res = sql.executeQuery();
			
			if (res.next()) {
				if ("N".equals(res.getString("PORTALEVOLUCAO"))) {
					throw (PortalRHAcessoProibidoException)SKError.registry(TSLevel.ERROR, "PES_E00454", new PortalRHAcessoProibidoException("O acesso a essa funcionalidade #foi bloqueado# pelo RH."));
					
				}
			} 
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql); sql = null;
			}
			if (res != null) {
				res.close(); res = null;
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
		}
}

	/**
	 * Same check against PORTALAPONTO, with its own error code.
	 */
	public static void temAcessoPonto(BigDecimal codEmp) throws Exception {
		
		NativeSql sql = null;
		ResultSet res = null;
		JdbcWrapper jdbc = null;
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT PORTALAPONTO FROM TFPEMP WHERE CODEMP = :CODEMP");
			sql.setNamedParameter("CODEMP", codEmp);
			res = sql.executeQuery();
			
			if (res.next()) {
				if ("N".equals(res.getString("PORTALAPONTO"))) {
					throw (PortalRHAcessoProibidoException)SKError.registry(TSLevel.ERROR, "PES_E00455", new PortalRHAcessoProibidoException("O acesso a essa funcionalidade #foi bloqueado# pelo RH."));
					
				}
			} 
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql); sql = null;
			}
			if (res != null) {
				res.close(); res = null;
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
		}
}

		/**
		 * Opens its own wrapper session even though this is an instance method. Returns "" when
		 * the employee row is missing or an error is caught.
		 */
		public String dispensaPonto(BigDecimal codFunc, BigDecimal codEmp) {
			StringBuilder dispensaPonto = new StringBuilder();
			JdbcWrapper jdbc = null;
			NativeSql sql = null;
			ResultSet rs = null;
			// When REGIMEJOR is 2 the result is forced to 'S', whatever DISPENSAPONTO holds.
			String query = "SELECT CASE WHEN REGIMEJOR = 2 THEN 'S' ELSE DISPENSAPONTO END AS \"DISPENSAPONTO\" FROM TFPFUN WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP";
			
			try {
				
				final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);
				sql = new NativeSql(jdbc);
				sql.appendSql(query);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("CODEMP", codEmp);
				rs=sql.executeQuery();
				
				if (rs.next())
					dispensaPonto.append(rs.getString("DISPENSAPONTO"));
				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (rs != null) {
						rs.close(); rs = null;
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}

				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
				if (jdbc != null) {
					JdbcWrapper.closeSession(jdbc);
					jdbc = null;
				}
			}
			return dispensaPonto.toString();
		}
		
		/**
		 * Maps an int marital status code to its label, with the same table as
		 * getDescricaoEstadoCivil; unknown codes give null instead of "".
		 */
		public static String getEstadoCivil(int aux) {
		String valor = null;
			if (aux == 1) valor = "Solteiro(a)";
			if (aux == 2) valor = "Casado(a)";
			if (aux == 3) valor = "Viúvo(a)";
			if (aux == 4) valor = "Separado(a) judicialmente";
			if (aux == 5) valor = "Desquitado(a)";
			if (aux == 6) valor = "Divorciado(a)";
			if (aux == 7) valor = "Outros";
			
			return valor; 
		}
	
		/**
		 * Maps an int schooling code to its label, with the same table as
		 * getDescricaoEscolaridade; unknown codes give null.
		 */
		public static String getNivelEsc(int aux) {
			String valor = null;
				if (aux == 1) valor = "Analfabeto";
				if (aux == 2) valor = "Ate 5º Ano Incompleto";
				if (aux == 3) valor = "5º Ano Completo";
				if (aux == 4) valor = "6º Ao 9º Ano Incompleto";
				if (aux == 5) valor = "Fundamental Completo";
				if (aux == 6) valor = "Ensino Médio Incompleto";
				if (aux == 7) valor = "Ensino Médio Completo";
				if (aux == 8) valor = "Superior Incompleto";
				if (aux == 9) valor = "Superior Completo";
				if (aux == 10) valor = "Mestrado Completo";
				if (aux == 11) valor = "Doutorado Completo";
				if (aux == 12) valor = "Pós-Graduação Completa";
				
				return valor; 
		}
		
		public void cancelarRequisicao(JsonObject item, String cpf) throws Exception {
			StringBuilder query = null;
			NativeSql sql = null;
			String tabela = null;
			
			try {
				
				// Everything needed to cancel comes from the INFO object of the item: type,
				// request ID, origin ID and the two optional flags.
				JsonObject info = JsonUtils.getJsonObject(item, "INFO");
				String origemTipo = JsonUtils.getString(info, "ORIGEMTIPO");
				
				boolean ehEdicaoReq = false;
				boolean DPEditou = false;
				
				// Both flags default to false when absent.
				if (info.has("ehEdicaoReq")) {
					ehEdicaoReq = JsonUtils.getBoolean(info, "ehEdicaoReq");
				}
				
				if (info.has("ehDP")) {
					DPEditou = JsonUtils.getBoolean(info, "ehDP");
				}
				
				// A missing type is registered and thrown before anything is written.
				if (origemTipo == null) throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "PES_E01161", new IllegalStateException("Erro ao obter tipo da requisição."));
				
				// Upper-casing lets a lower-case type such as "p" select the same table.
				origemTipo = origemTipo.toUpperCase();
				BigDecimal idRequisicao = JsonUtils.getBigDecimal(info, "ID");
				BigDecimal origemID = JsonUtils.getBigDecimal(info, "ORIGEMID");
				boolean atualizarOrigem = true;
				
				// The type selects the table that holds the origin record: P, V, E, C and H each
				// map to one table.
				if (origemTipo.equals("P")) {
					tabela = "TFPAPO";
				} else if (origemTipo.equals("V")) {
					tabela = "TFPSFE";
				} else if (origemTipo.equals("E")) {
					tabela = "TFPAEN";
				} else if (origemTipo.equals("C")) {
					tabela = "TFPACD";
				} else if (origemTipo.equals("H")) {
					tabela = "TFPREQHORAEXTRA";
				} else {
					// Any other type has no origin table, so only the TFPREQ row is cancelled
					// below.
					atualizarOrigem = false;
				}
				if (atualizarOrigem) {
					
					// Extra-hour requests are keyed by ID like the general branch but have their
					// own error code.
					if("TFPREQHORAEXTRA".equals(tabela)) {
						
						sql = new NativeSql(jdbc);
						query = new StringBuilder("UPDATE ");
						query.append(tabela);
						query.append(" SET STATUS = 'C'");
						query.append(" WHERE ID  = :ID");
						sql.appendSql(query.toString());
						sql.setNamedParameter("ID", origemID);
						boolean atualizado = sql.executeUpdate();
						
						if (!atualizado) {
							throw (Exception)SKError.registry(TSLevel.ERROR, "PES_E01163", new Exception("Erro ao cancelar registro na tabela de origem (TFPREQHORAEXTRA)."));
						}
						if (ehEdicaoReq) {
							this.cancelarTFPREQ(idRequisicao, cpf, ehEdicaoReq, DPEditou);
						} else {
							this.cancelarTFPREQ(idRequisicao, cpf);
						}

					} else if(tabela.equals("TFPSFE")) {
						// Vacation requests go through FeriasMaisHelper instead of a direct
						// UPDATE. cancelarTFPREQ is not called in this branch.
						FeriasMaisHelper helperFerias = new FeriasMaisHelper(entityFacade, jdbc);
						SolicitacaoFerias solicitacao = helperFerias.getSolicitacaoPorId(origemID);
						
						BigDecimal codEmp = solicitacao.getCodEmp();
						BigDecimal codFunc = solicitacao.getCodFunc();
						BigDecimal nuSolicit = solicitacao.getNuSolicit();
						Timestamp dtIniAqui = solicitacao.getDtIniAqui();
						
						// The validation runs before any change, so if it throws, nothing here has
						// been written yet.
						helperFerias.validaCancelamentoFER(codEmp, codFunc, dtIniAqui, nuSolicit);
						
						String status = solicitacao.getStatus();
						// An approved request ("A") and a pending one ("P") use different cancel
						// paths. Any other status changes nothing here.
						if ("A".equals(status)) {
							helperFerias.cancelarSolicitacaoFeriasAprovada(solicitacao, null);
						} else if ("P".equals(status)) {
							// Example: ehEdicaoReq true and DPEditou false give "Solicitação
							// cancelada por EDIÇÃO de " followed by the user's name.
							String mensagem = "Solicitação cancelada "+(ehEdicaoReq ? "por EDIÇÃO de " : "por ")+(DPEditou ? "Departamento Pessoal" : this.getNomeUsu(cpf));
							helperFerias.cancelarSolicitacaoFerias(solicitacao, mensagem);
						}

					} else {
						sql = new NativeSql(jdbc);
						query = new StringBuilder("UPDATE ");
						query.append(tabela);
						query.append(" SET STATUS = 'C'");
						query.append(" WHERE ");
						// TFPAPO is keyed by NUAJUSTE. The other tables in this branch, TFPAEN and
						// TFPACD, are keyed by ID.
						if (tabela.equals("TFPAPO")) {
							query.append("NUAJUSTE");
						} else {
							query.append("ID");
						}
						query.append(" = :ID");
						sql.appendSql(query.toString());
						sql.setNamedParameter("ID", origemID);
						boolean atualizado = sql.executeUpdate();
						
						// An update that reports false is registered and thrown, so the TFPREQ row
						// is not cancelled when the origin row could not be.
						if (!atualizado) {
							throw (Exception)SKError.registry(TSLevel.ERROR, "PES_E01162", new Exception("Erro ao cancelar registro na tabela de origem."));
						}
						// The four-argument overload is used only for edits, so that the text says
						// the cancellation came from an edit.
						if (ehEdicaoReq) {
							this.cancelarTFPREQ(idRequisicao, cpf, ehEdicaoReq, DPEditou);
						} else {
							this.cancelarTFPREQ(idRequisicao, cpf);
						}
					}
						
				} else {
					if (ehEdicaoReq) {
						this.cancelarTFPREQ(idRequisicao, cpf, ehEdicaoReq, DPEditou);
					} else {
						this.cancelarTFPREQ(idRequisicao, cpf);
					}
				}
				
				// For time adjustments that are not being edited, the extract helper is also told
				// about the cancellation through the origin ID.
				if ("P".equals(origemTipo)) {
					ExtratoPontoHelper extratoHelper = new ExtratoPontoHelper(jdbc);
					if (!ehEdicaoReq) {
						extratoHelper.updateRequisicoesCancelamento(origemID);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// Errors are printed and rethrown, and finally releases the statement on both
				// paths.
				throw e;
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql); sql = null;
				}
				query = null;
			}
		}
		
		/**
		 * Marks the TFPREQ row as cancelled and records who did it and when. The user code comes
		 * from the CPF without narrowing by employment, and errors are printed, not rethrown.
		 */
		private void cancelarTFPREQ(BigDecimal idRequisicao, String cpf) throws Exception {
			String query = "UPDATE TFPREQ SET STATUS = -2, PRIORIDADE = -1, OBSERVACAO = :OBS, DHALTER = :DHALTER, CODUSU = :CODUSU WHERE ID = :ID";
			NativeSql sql = null;
			
			try {
				StringBuilder obs = new StringBuilder("Solicitação cancelada por ");
				String nomeUsu = this.getNomeUsu(cpf);
				BigDecimal codUsu = this.getCodUsu(cpf, null, null);
				
				// getNomeUsu returns "" instead of null, so on a failed lookup the text ends right
				// after "por ".
				if (nomeUsu != null) {
					obs.append(nomeUsu);
				}
				
				sql = new NativeSql(jdbc);
				sql.appendSql(query);
				sql.setNamedParameter("ID", idRequisicao);
				sql.setNamedParameter("OBS", obs.toString());
				sql.setNamedParameter("DHALTER", TimeUtils.getNow());
				sql.setNamedParameter("CODUSU", codUsu);
				sql.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql); sql = null;
				}
			}
		}
			
		/**
		 * Builds the text from two flags. Example: foiEditado true and DPEditou true give
		 * "Cancelada por EDIÇÃO de Departamento Pessoal ", with the trailing space; foiEditado
		 * false and DPEditou false give "Solicitação cancelada por " plus the user's name.
		 */
		private void cancelarTFPREQ(BigDecimal idRequisicao, String cpf, boolean foiEditado, boolean DPEditou) throws Exception {
			String query = "UPDATE TFPREQ SET STATUS = -2, PRIORIDADE = -1, OBSERVACAO = :OBS, DHALTER = :DHALTER, CODUSU = :CODUSU WHERE ID = :ID";
			NativeSql sql = null;
			
			try {
				
				String nomeUsu = null;
				StringBuilder obs = new StringBuilder();
				
				if (foiEditado) {
					obs.append("Cancelada por EDIÇÃO de ");
				} else {
					obs.append("Solicitação cancelada por ");
				}
				
				if (DPEditou) {
					nomeUsu = "Departamento Pessoal ";
				} else {
					nomeUsu = this.getNomeUsu(cpf);
				}
				
				if (nomeUsu != null) {
					obs.append(nomeUsu);
				}
				
				BigDecimal codUsu = this.getCodUsu(cpf, null, null);
				
				sql = new NativeSql(jdbc);
				sql.appendSql(query);
				sql.setNamedParameter("ID", idRequisicao);
				sql.setNamedParameter("OBS", obs.toString());
				sql.setNamedParameter("DHALTER", TimeUtils.getNow());
				sql.setNamedParameter("CODUSU", codUsu);
				sql.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql); sql = null;
				}
			}
		}
		
		
		/**
		 * "ALL" and "T" are checked before any TipoFolha test. After that the first matching test
		 * decides, and a type that matches none gives null.
		 */
		public static String getDocParameter(final String tipFolha) {
			if ("ALL".equals(tipFolha) || "T".equals(tipFolha)) {
				return "FPRELATHOLERITE";
			} else if (TipoFolha.ehMensal(tipFolha)) {
				return "FPRELATHOLERITE";
			} else if (TipoFolha.ehAdiantamento(tipFolha)) {
				return "FPRELATADIANTA";
			} else if (TipoFolha.ehFerias(tipFolha)) {
				return "FPRELATRECFE";
			} else if (TipoFolha.ehDecimoTerceiro(tipFolha)) {
				return "FPRELATHOLDECIM";
			} else if (TipoFolha.ehPLR(tipFolha)) {
				return "FPRELATPLR";
			} else {
				return null;
			}
		}
		
		/**
		 * Each payroll type uses its own key names, for example EMPRESA and FUNCIONARIO for
		 * vacations but PCODEMP and PCODFUNC for monthly payslips. The result is null when no
		 * branch matches.
		 */
		public static JsonObject buildParams(final String tipFolha, final BigDecimal codEmp, final BigDecimal codFunc, final String referenciaCompleta) {
			JsonObject result = null;
			
			if ("ALL".equals(tipFolha) || "T".equals(tipFolha)) {
				// holerite completo
				result = new JsonObject();
				result.addProperty("PCODEMP", codEmp);
				result.addProperty("PCODFUNC", codFunc);
				result.addProperty("PREFERENCIA", referenciaCompleta);
				result.addProperty("PTIPFOLHA", "ALL");
			} else if (TipoFolha.ehMensal(tipFolha)) {
				// holerite de salario mensal
				result = new JsonObject();
				result.addProperty("PCODEMP", codEmp);
				result.addProperty("PCODFUNC", codFunc);
				result.addProperty("PREFERENCIA", referenciaCompleta);
				result.addProperty("PTIPFOLHA", tipFolha);
				result.addProperty("PDIR_MODELO", " ");
				result.addProperty("SUBREPORT_DIR", "./");
			} else if (TipoFolha.ehAdiantamento(tipFolha)) {
				// adiantamento salarial
				result = new JsonObject();
				result.addProperty("PCODEMP", codEmp);
				result.addProperty("PCODFUNC", codFunc);
				result.addProperty("PREFERENCIA", referenciaCompleta);
				result.addProperty("PTIPFOLHA", tipFolha);
				result.addProperty("PDIR_MODELO", " ");
				result.addProperty("SUBREPORT_DIR", "./");
			} else if (TipoFolha.ehFerias(tipFolha)) {
				// recibo de férias
				result = new JsonObject();
				result.addProperty("EMPRESA", codEmp);
				result.addProperty("FUNCIONARIO", codFunc);
				result.addProperty("REFERENCIA", referenciaCompleta);
				result.addProperty("TIPFOLHA", tipFolha);
			} else if (TipoFolha.ehDecimoTerceiro(tipFolha)) {
				// décimo terceiro
				result = new JsonObject();
				result.addProperty("PCODEMP", codEmp);
				result.addProperty("PCODFUNC", codFunc);
				result.addProperty("REFERENCIA", referenciaCompleta);
			} else if (TipoFolha.ehPLR(tipFolha)) {
				// participação nos lucros e resultados
				result = new JsonObject();
				result.addProperty("CODEMP", codEmp);
				result.addProperty("CODFUNC", codFunc);
				result.addProperty("REFERENCIA", referenciaCompleta);
			}
			
			return result;
		}
		
		/**
		 * Builds the email subject, body and attachment name for a payroll type, or null when no
		 * branch matches.
		 */
		public static JsonObject buildDialogOptions(final String tipFolha, final String referenciaCompleta, final String nomeFunc) {
			final String EMAIL_SUBJECT_TEMPLATE = "[ {0} ] - {1}";
			final String EMAIL_BODY_TEMPLATE = "Olá {0}.<br><br> Segue o {1} da referência {2} em anexo.";
			// Drops the first three characters of the reference. Example: "XYZ0123" gives "0123",
			// and a reference shorter than three characters throws.
			final String referencia = referenciaCompleta.substring(3);
			JsonObject result = null;
			
			if ("ALL".equals(tipFolha) || "T".equals(tipFolha)) {
				// holerite completo
				result = new JsonObject();
				result.addProperty("emailSubject", "Demonstrativo de Pagamento");
				// This branch does not use nomeFunc and builds its body by plain concatenation.
				result.addProperty("emailBody", "O holerite da referência " + referencia + " está no anexo.");
				result.addProperty("documentName", "Holerite.pdf");
			} else if (TipoFolha.ehMensal(tipFolha)) {
				// holerite de salario mensal
				result = new JsonObject();
				// Example: "[ {0} ] - {1}" with "Holerite Mensal" and nomeFunc gives "[ Holerite
				// Mensal ] - " followed by nomeFunc.
				result.addProperty("emailSubject", MessageFormat.format(EMAIL_SUBJECT_TEMPLATE, "Holerite Mensal", nomeFunc));
				result.addProperty("emailBody", MessageFormat.format(EMAIL_BODY_TEMPLATE, nomeFunc, "HOLERITE MENSAL", referencia));
				result.addProperty("documentName", "Holerite.pdf");
			} else if (TipoFolha.ehAdiantamento(tipFolha)) {
				// adiantamento salarial
				result = new JsonObject();
				result.addProperty("emailSubject", MessageFormat.format(EMAIL_SUBJECT_TEMPLATE, "Holerite de Adiantamento", nomeFunc));
				result.addProperty("emailBody", MessageFormat.format(EMAIL_BODY_TEMPLATE, nomeFunc, "HOLERITE DE ADIANTAMENTO", referencia));
				result.addProperty("documentName", "Adiantamento.pdf");
			} else if (TipoFolha.ehFerias(tipFolha)) {
				// recibo de férias
				result = new JsonObject();
				result.addProperty("emailSubject", MessageFormat.format(EMAIL_SUBJECT_TEMPLATE, "Recibo de Férias", nomeFunc));
				result.addProperty("emailBody", MessageFormat.format(EMAIL_BODY_TEMPLATE, nomeFunc, "RELATÓRIO DE FÉRIAS", referencia));
				result.addProperty("documentName", "RecibodeFerias.pdf");
			} else if (TipoFolha.ehDecimoTerceiro(tipFolha)) {
				// décimo terceiro
				result = new JsonObject();
				result.addProperty("emailSubject", MessageFormat.format(EMAIL_SUBJECT_TEMPLATE, "Holerite Décimo Terceiro", nomeFunc));
				result.addProperty("emailBody", MessageFormat.format(EMAIL_BODY_TEMPLATE, nomeFunc, "HOLERITE DÉCIMO TERCEIRO", referencia));
				result.addProperty("documentName", "HoleriteDecimoTerceiro.pdf");
			} else if (TipoFolha.ehPLR(tipFolha)) {
				// participação nos lucros e resultados
				result = new JsonObject();
				result.addProperty("emailSubject", MessageFormat.format(EMAIL_SUBJECT_TEMPLATE, "Recibo PLR", nomeFunc));
				result.addProperty("emailBody", MessageFormat.format(EMAIL_BODY_TEMPLATE, nomeFunc, "RECIBO DE PLR", referencia));
				result.addProperty("documentName", "ReciboPLR.pdf");
			}
			
			return result;
		}
		
		/**
		 * Packs the report parameters and the email texts into one object. With null options the
		 * three texts stay null, and Gson stores each of them as JSON null.
		 */
		public static JsonObject buildRelParams(final JsonObject params, final JsonObject dialogOptions) {
			
			String assunto = null;
			String mensagem = null;
			String anexoName = null;
			
			if (dialogOptions != null && !dialogOptions.isJsonNull()) {
				assunto = JsonUtils.getString(dialogOptions, "emailSubject");
				mensagem = JsonUtils.getString(dialogOptions, "emailBody");
				anexoName = JsonUtils.getString(dialogOptions, "documentName");
			}
			
			JsonObject relParams = new JsonObject();
			relParams.add("params", params);
			relParams.addProperty("assunto", assunto);
			relParams.addProperty("mensagem", mensagem);
			relParams.addProperty("anexoName", anexoName);
			return relParams;
		}
}
