package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RequisicoesRepository extends Repository {

	public RequestHelper.RequestData iniciaAfastamento(JdbcWrapper jdbc, JsonObject requestBody, RequestHelper helper) 
			throws Exception {
		final JsonObject afastmento      = requestBody.getAsJsonObject("AFASTAMENTO");
		final JsonArray  selFuncs        = afastmento.getAsJsonArray("selFuncs");
		final JsonObject selTipo         = afastmento.getAsJsonObject("selTipo");
		final BigDecimal codHist         = selTipo.get("CODHISTOCOR").getAsBigDecimal();
		
		String dtIni = "";
		if (afastmento.get("dtIni") != null) {
			// When horInicio is present, the hour is appended after a single space, so the text
			// passed to buildTimestamp is the date, a space, then the hour. Without it, only the
			// date is used.
			dtIni = afastmento.get("dtIni").getAsString() + ((afastmento.get("horInicio") != null) ? (" " + afastmento.get("horInicio").getAsString()) : (""));
		}
		
		String dtFim = "";
		if (afastmento.get("dtFim") != null) {
			// The end timestamp is built the same way as the start one, from dtFim plus an
			// optional space and horFim.
			dtFim = afastmento.get("dtFim").getAsString() + ((afastmento.get("horFim") != null) ? (" " + afastmento.get("horFim").getAsString()) : (""));
		} 
		
		String dtPrev    = "";
		if (afastmento.get("dtPrev") != null) {
			dtPrev = afastmento.get("dtPrev").getAsString();
		}
		final String desc         = afastmento.get("desc").getAsString().trim();
		// ehAfastamento is stored as "S" or "N", following the flag convention used elsewhere in
		// these tables.
		final String ehAfastamento = requestBody.get("ehAfastamento").getAsBoolean() ? "S" : "N";

		
		BigDecimal codOrig    = BigDecimal.ZERO;
		NativeSql sql         = null;
		ResultSet res         = null;
		BigDecimal  reqCodEmp  = null;
		BigDecimal  reqCodFunc = null;
		
		try {
			sql = new NativeSql(jdbc);

			// The new request ID is the current largest TFPREQAFAS ID plus one. An empty table
			// gives NULL here, so the first ID is 1; a largest ID of 41 gives 42.
			sql.appendSql("SELECT MAX(ID) AS MAX ");
			sql.appendSql("FROM TFPREQAFAS");
			
			res = sql.executeQuery();
			
			if (res.next()) {
				codOrig = res.getBigDecimal("MAX");

				if (codOrig == null)
					codOrig = BigDecimal.ZERO;
			} 
			
			codOrig = codOrig.add(BigDecimal.ONE);
			
			// The result set and statement are released before the buffer is reset, because the
			// same NativeSql object is reused for the INSERT below.
			res.close();
			NativeSql.releaseResources(sql);

			// Empty strings become null here, so DTPREVRET is stored as NULL and the date-order
			// check is skipped when no end date was sent. The dtPrev.isEmpty() test repeats
			// equals("").
			if (dtPrev.equals("") || dtPrev.isEmpty()) {
				dtPrev = null;
			}

			if (dtFim.equals("") || dtFim.isEmpty()) {
				dtFim = null;
			}
			
			// The start date must not be later than the end date. Equal timestamps are accepted.
			// dtIni is parsed without an emptiness check, so a request is expected to carry dtIni.
			if (dtFim != null && TimeUtils.buildTimestamp(dtIni).after(TimeUtils.buildTimestamp(dtFim))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00962", new Exception("Data de Inicio posterior a Data Fim"));
			}
			
			sql.resetSqlBuf();
			
			sql.appendSql("INSERT INTO TFPREQAFAS (ID, CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, DTFINALCOR, DTPREVRET, RECORRENTE, DESCRICAO, EHAFASTAMENTO) VALUES ");
			sql.appendSql("(:ID, :CODEMP, :CODFUNC, :CODHISTOCOR, :DTINICOCOR, :DTFINALCOR, :DTPREVRET, :RECORRENTE, :DESCRICAO, :EHAFASTAMENTO)");
			// One INSERT is prepared and run once per employee. Only CODFUNC and CODEMP change
			// between runs, so every row of this request shares the same ID, dates, description
			// and flags.
			sql.setReuseStatements(true);
			
			sql.setNamedParameter("ID",            codOrig);
			sql.setNamedParameter("CODHISTOCOR",   codHist);
			sql.setNamedParameter("DTINICOCOR",    TimeUtils.buildTimestamp(dtIni));
			sql.setNamedParameter("DTFINALCOR",    TimeUtils.buildTimestamp(dtFim));
			sql.setNamedParameter("DTPREVRET",     dtPrev);
			sql.setNamedParameter("RECORRENTE",    "N");
			sql.setNamedParameter("DESCRICAO",     desc);
			sql.setNamedParameter("EHAFASTAMENTO", ehAfastamento);
			
			List<JsonObject> errors = new ArrayList<JsonObject>();
			
			// RequestData gets an employee and company only when exactly one employee is selected.
			// With several employees, both stay null and only the shared ID identifies the
			// request.
			if (selFuncs.size() == 1) {
				JsonObject jsonE = selFuncs.get(0).getAsJsonObject();
				reqCodEmp  = JsonUtils.getBigDecimal(jsonE, "CODEMP");
				reqCodFunc = JsonUtils.getBigDecimal(jsonE, "CODFUNCLIDERADO");
			}
			
			for (JsonElement jsonE : selFuncs) {
				JsonObject json = jsonE.getAsJsonObject();
				
				BigDecimal codFunc = json.get("CODFUNCLIDERADO").getAsBigDecimal();
				BigDecimal codEmp  = json.get("CODEMP").getAsBigDecimal();

				//Caso o funcionario esteja em uma requisição em aberto
				if(helper.haveRequest(ProcessoManager.RequestType.Afastamento, codFunc, codEmp)) {
					errors.add(json);					
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00963", new IllegalStateException("O funcionário já possui solicitação de afastamento em aberto."));
				}
				
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("CODEMP",  codEmp);
				if (!sql.executeUpdate())
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00171", new Exception("Erro ao criar requisição"));
			}
			
			// Attachments are optional. A missing key, a JSON null or an empty array all skip
			// saving. When present, they are saved under the same request ID as the rows above.
			if (afastmento.has("atestado") && !afastmento.get("atestado").isJsonNull()) {
				JsonArray funcsComAtestado = JsonUtils.getJsonArray(afastmento, "atestado");
				
				if (funcsComAtestado.size() > 0) {
					saveReqAtestado(jdbc, funcsComAtestado, codOrig);
				}
			}
		} catch (Exception e) {
			// The exception is logged and rethrown unchanged, and the finally block still closes
			// the statement and the result set.
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
		
		// The ID returned is the one used for every inserted row.
		return new RequestHelper.RequestData(reqCodEmp, reqCodFunc, codOrig, ProcessoManager.RequestType.Afastamento);
	}
	
	
	public JsonArray getColunasAdicionais(JdbcWrapper jdbc) throws Exception {
		NativeSql sql       = null;
		ResultSet rs        = null;
		
		try {		
			JsonArray colunas = new JsonArray();
			JsonObject colunaAtual = null;
			
			sql = new NativeSql(jdbc);
		
			sql.appendSql("SELECT ");
			sql.appendSql("CODCOLUNA, ");
			sql.appendSql("NOMECOLUNA, ");
			sql.appendSql("TIPO, ");
			sql.appendSql("TAMCAMPO ");
			sql.appendSql("FROM TSICOL ");
			// The first part lists TFPFUN columns from TSICOL whose OBRIGATORIO is anything other
			// than 'N'. The second part adds TFPFUN additional fields from TDDCAM, leaving out any
			// whose description already names one of those columns. UNION also drops exact
			// duplicate rows.
			sql.appendSql("WHERE NUTABSIS=(SELECT NUTABSIS ");
			sql.appendSql("FROM TSITAB ");
			sql.appendSql("WHERE NOMETAB = 'TFPFUN') ");
			sql.appendSql("AND OBRIGATORIO <> 'N' ");
			sql.appendSql("UNION ");
			sql.appendSql("SELECT ");
			sql.appendSql("NOMECAMPO, ");
			sql.appendSql("DESCRCAMPO, ");
			sql.appendSql("TIPCAMPO, ");
			sql.appendSql("TAMANHO ");
			sql.appendSql("FROM TDDCAM ");
			sql.appendSql("WHERE ADICIONAL = 'S' ");
			sql.appendSql("AND NOMETAB = 'TFPFUN' ");
			sql.appendSql("AND DESCRCAMPO NOT IN(SELECT NOMECOLUNA ");
			sql.appendSql("FROM TSICOL ");
			sql.appendSql("WHERE OBRIGATORIO<>'N' ");
			sql.appendSql("AND NUTABSIS=(SELECT NUTABSIS ");
			sql.appendSql("FROM TSITAB ");
			sql.appendSql("WHERE NOMETAB='TFPFUN'))");

			rs = sql.executeQuery();

			while (rs.next()) {
				colunaAtual = new JsonObject();
				
				colunaAtual.addProperty("desc", rs.getString("NOMECOLUNA"));
				colunaAtual.addProperty("name", rs.getString("CODCOLUNA"));
				
				// Type "G" is sent to the form as "number". Every other type code is passed
				// through as it stands.
				if (rs.getString("TIPO").equals("G"))
					colunaAtual.addProperty("type", "number");
				else
					colunaAtual.addProperty("type", rs.getString("TIPO"));

				// Without a stored size, the column gets length "1" and hasMax false, so the form
				// applies no maximum length.
				if (rs.getString("TAMCAMPO") != null) {
					colunaAtual.addProperty("len", rs.getString("TAMCAMPO"));
					colunaAtual.addProperty("hasMax", true);
				} else {
					colunaAtual.addProperty("len", "1");
					colunaAtual.addProperty("hasMax", false);
				}

				// Every column starts with an empty value for the form to fill in.
				colunaAtual.addProperty("value", "");
				
				colunas.add(colunaAtual);
			}
			
			return colunas;
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, rs);
		}
	}
	
	
	
	/**
	 * ID is a TFPREQ ID. Its ORIGEMID selects the TFPREQADM row, and the company's trade name is
	 * joined in through CODEMP.
	 */
	public JsonObject getReqAdmForm(JdbcWrapper jdbc, BigDecimal ID) throws Exception {
		NativeSql sql       = null;
		ResultSet res       = null;
		JsonObject result   = new JsonObject();
		// All dates are sent as dd/MM/yyyy text. A null date leaves its key out of the JSON,
		// rather than sending it as null.
		final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ADM.*, ");
			sql.appendSql("(SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = ADM.CODEMP) AS NOMEFANTASIA ");
			sql.appendSql("FROM TFPREQADM ADM WHERE ID = (SELECT ORIGEMID FROM TFPREQ WHERE ID = :ID)");
			
			sql.setNamedParameter("ID", ID);

			res = sql.executeQuery();
			if (res.next()) {
				// CODREQADM repeats the TFPREQ ID passed in, not the ID of the TFPREQADM row.
				result.addProperty("CODREQADM", ID);
				result.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				result.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				result.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				
				//Dados Gerais
				result.addProperty("nome"                 , res.getString("NOMEFUNC"));
				result.addProperty("cpf"                  , res.getString("CPF"));
				result.addProperty("pis"                  , res.getString("PIS"));
				if (res.getTimestamp("DTCADPIS") != null)
					result.addProperty("dtPis", sdf.format(res.getTimestamp("DTCADPIS")));
				result.addProperty("sexo"                 , res.getString("SEXO"));
				result.addProperty("estadoCivil"          , res.getBigDecimal("ESTADOCIVIL"));
				result.addProperty("escolaridade"         , res.getBigDecimal("NIVESC"));
				result.addProperty("raca"                 , res.getString("RACAFUNCIONARIO"));
				result.addProperty("nacionalidade"        , res.getBigDecimal("NACIONALIDADE"));
				result.addProperty("nomeMae"              , res.getString("NOMEMAE"));
				result.addProperty("nomePai"              , res.getString("NOMEPAI"));
				result.addProperty("cidadeNascimento"     , res.getBigDecimal("CIDNASC"));
				if (res.getTimestamp("DTNASC") != null)
					result.addProperty("dataNascimento", sdf.format(res.getTimestamp("DTNASC")));
				result.addProperty("ufNascimento"         , res.getBigDecimal("UFNASC"));
				
				//Endereço
				result.addProperty("codEndereco", res.getBigDecimal("CODEND"));
				result.addProperty("numEndereco", res.getString("NUMEND"));
				result.addProperty("complementoEndereco", res.getString("COMPLEMENTO"));
				result.addProperty("bairroEndereco", res.getBigDecimal("CODBAI"));
				result.addProperty("cidadeEndereco", res.getBigDecimal("CODCID"));
				result.addProperty("cepEndereco", res.getString("CEP"));
				result.addProperty("ufEndereco", res.getBigDecimal("UFENDERECO"));
				
				//Hab. de Contato
				result.addProperty("telefone"       , res.getString("TELEFONE"));
				result.addProperty("celular"        , res.getString("CELULAR"));
				result.addProperty("email"          , res.getString("EMAIL"));
				
				// Hab. Civis
				result.addProperty("numcps"         , res.getBigDecimal("NUMCPS"));
				result.addProperty("ufcps"          , res.getBigDecimal("UFCPS"));
				if (res.getTimestamp("DTCPS") != null)
					result.addProperty("dtcps", sdf.format(res.getTimestamp("DTCPS")));
				result.addProperty("seriecps"       , res.getString("SERIECPS"));
				// RG
				result.addProperty("identidade"     , res.getString("IDENTIDADE"));
				if (res.getTimestamp("DTRG") != null)
					result.addProperty("dtrg", sdf.format(res.getTimestamp("DTRG")));
				result.addProperty("orgaorg"        , res.getString("ORGAORG"));
				result.addProperty("complementorg"  , res.getString("COMPLEMENTORG"));
				result.addProperty("ufrg"           , res.getBigDecimal("UFRG"));
				
				//Hab. de Habilitação
				result.addProperty("nrocnh"         , res.getString("NROCNH"));
				if (res.getTimestamp("PRIMEIRACNH") != null)
					result.addProperty("primeiracnh", sdf.format(res.getTimestamp("PRIMEIRACNH")));
				if (res.getTimestamp("VENCIMENTOCNH") != null)
					result.addProperty("vencimentocnh", sdf.format(res.getTimestamp("VENCIMENTOCNH")));
				result.addProperty("categoriacnh"   , res.getString("CATEGORIACNH"));
				result.addProperty("orgaocnh"       , res.getString("ORGAOCNH"));
				if (res.getTimestamp("DTEXPCNH") != null)
					result.addProperty("dtexpcnh", sdf.format(res.getTimestamp("DTEXPCNH")));
				result.addProperty("ufcnh", res.getBigDecimal("UFCNH"));
				
				//Hab. de Documentos
				result.addProperty("rne"            , res.getString("RNE"));
				result.addProperty("orgaorne"       , res.getString("ORGAORNE"));
				if (res.getTimestamp("DTEXPRNE") != null)
					result.addProperty("dtexprne", sdf.format(res.getTimestamp("DTEXPRNE")));
				result.addProperty("nrotitulo"      , res.getString("TITELEITORAL"));
				result.addProperty("zonaeleitoral"  , res.getBigDecimal("ZONAELEITORAL"));
				result.addProperty("secaoeleitoral" , res.getBigDecimal("SECAOELEITORAL"));
				result.addProperty("reservista"     , res.getString("NRORESERVISTA"));
				result.addProperty("nropassaporte"  , res.getString("NROPASSAPORTE"));
				result.addProperty("emissorpporte"  , res.getString("EMISSORPPORTE"));
				result.addProperty("ufpporte"       , res.getBigDecimal("UFPPORTE"));
				if (res.getTimestamp("DTEMIPPORTE") != null)
					result.addProperty("dtemipporte", sdf.format(res.getTimestamp("DTEMIPPORTE")));
				if (res.getTimestamp("DTVALPPORTE") != null)
					result.addProperty("dtvalpporte", sdf.format(res.getTimestamp("DTVALPPORTE")));
				
				//Info. Deficiente
				result.addProperty("deficientefisico"   , "S".equals(res.getString("DEFICIENTEFISICO")));
				result.addProperty("obsdeficiencia"     , res.getString("OBSDEFICIENCIA"));
				
				//Hab. de Trabalhador Estrangeiro
				result.addProperty("infocota"   , "S".equals(res.getString("INFOCOTA")));
				if (res.getTimestamp("DTCHEGPAIS") != null)
					result.addProperty("dataChegada", sdf.format(res.getTimestamp("DTCHEGPAIS")));
				result.addProperty("casadoBrasileiro"   , "S".equals(res.getString("CASADOBR")));
				result.addProperty("filhoBrasileiro"   , "S".equals(res.getString("FILHOSBR")));
				result.addProperty("classificacaoTrabEstrangeiro"     , res.getBigDecimal("CLASSTRABESTRANG"));
				
				//Hab. de Admissão
				result.addProperty("vinculo"             , res.getString("VINCULO"));
				if (res.getTimestamp("DTADM") != null)
					result.addProperty("dataAdmissao", sdf.format(res.getTimestamp("DTADM")));
				result.addProperty("codadmfgts"         , res.getString("CODADMFGTS"));
				result.addProperty("codadmfgts2"        , res.getString("CODADMFGTSII"));
				result.addProperty("indicativoAdmissao" , res.getBigDecimal("INDADMISSAO"));
				result.addProperty("regimePrevidenciario"       , res.getBigDecimal("REGIME"));
				result.addProperty("regimeTrabalhista"          , res.getBigDecimal("REGIMETRAB"));
				result.addProperty("regimeDeJornada"            , res.getBigDecimal("REGIMEJOR"));
				result.addProperty("tipoAdmissao"        , res.getString("PRIMEMPREGO"));
				if (res.getTimestamp("DTOPTFGTS") != null)
					result.addProperty("dataOptFgts", sdf.format(res.getTimestamp("DTOPTFGTS")));
				result.addProperty("opcaoFGTS"           , res.getBigDecimal("OPTFGTS"));
				result.addProperty("codSind"            , res.getBigDecimal("CODSIND"));
				result.addProperty("cadini"          , "S".equals(res.getString("CADINI")));
				result.addProperty("codCategESocial"   , res.getBigDecimal("CODCATEGESOCIAL"));
				result.addProperty("codCateg"          , res.getBigDecimal("CODCATEG"));
				result.addProperty("tipoSalario"   , res.getString("TIPSAL"));
				result.addProperty("salBase"            , res.getBigDecimal("SALBASE"));
				result.addProperty("horasSemanais"           , res.getBigDecimal("HORASSEM"));
				result.addProperty("codFuncao"         , res.getBigDecimal("CODFUNCAO"));
				result.addProperty("codCargo"        , res.getBigDecimal("CODCARGO"));
				result.addProperty("mei"          , "S".equals(res.getString("MEI")));
				if (res.getTimestamp("DTTERMINO") != null)
					result.addProperty("dataFimContrato", sdf.format(res.getTimestamp("DTTERMINO")));
				result.addProperty("codPais"            , res.getBigDecimal("CODPAIS"));
				
				//Outros
				result.addProperty("observacao"         , res.getString("OBSERVACAO"));
				result.addProperty("impacto"            , res.getString("IMPACTO"));
				
				// eintegracao is added only when it is not null, so the key is absent otherwise.
				String eintegracao = res.getString("EINTEGRACAO");
				if (eintegracao != null)
					result.addProperty("eintegracao", eintegracao);
				
				return result;
			} else {
				// With no matching request, an error is registered and thrown instead of returning
				// an empty form.
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00967", new Exception("#Não foi possível# carregar formulário de requisição de admissão"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}
	
	
	public JsonArray getEventos(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal sequencia) throws Exception {
		NativeSql sql       = null;
		ResultSet res       = null;
		JsonArray result    = new JsonArray();
		
		try {
			JsonObject resultJson = null;
			
			sql = new NativeSql(jdbc);
			// Only active, non-accumulator events with a non-zero type are listed. Events already
			// linked in TFPINC to this company, employee and sequence are left out. The rest are
			// ordered by code.
			sql.appendSql("SELECT CODEVENTO, DESCREVENTO, VLREVENTO, TIPEVENTO");
			sql.appendSql(" FROM TFPEVE");
			sql.appendSql(" WHERE ATIVO = 'S' AND ACUMULADOR = 'N' AND TIPEVENTO <> 0");
			sql.appendSql(" AND CODEVENTO NOT IN (SELECT CODEVENTO FROM TFPINC WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA)");
			sql.appendSql(" ORDER BY CODEVENTO");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIA", sequencia);

			res = sql.executeQuery();
			
			while (res.next()) {
				resultJson = new JsonObject();
				// All four fields are sent as strings, including the numeric ones.
				resultJson.addProperty("CODEVENTO", res.getString("CODEVENTO"));
				resultJson.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				resultJson.addProperty("VLREVENTO", res.getString("VLREVENTO"));
				resultJson.addProperty("TIPEVENTO", res.getString("TIPEVENTO"));
				
				result.add(resultJson);
			}
			
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}
	


	public JsonObject getEmpresa(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
		NativeSql sqlEmp       = null;
		ResultSet resEmp       = null;
		
		try {
			sqlEmp = new NativeSql(jdbc);
			sqlEmp.appendSql("SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = :CODEMP");
			sqlEmp.setNamedParameter("CODEMP", codEmp);
			
			JsonObject resultEmp = new JsonObject();
			
			resEmp = sqlEmp.executeQuery();

			// An unknown company gives an empty object instead of an error.
			if(resEmp.next()) {
				resultEmp.addProperty("NOMEFANTASIA", resEmp.getString("NOMEFANTASIA"));
			}
			
			return resultEmp;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sqlEmp, resEmp);
		}
	}

}
