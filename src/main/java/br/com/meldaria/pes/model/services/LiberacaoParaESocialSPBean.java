/*
 * Serves the eSocial release screen for payroll data. It lists companies and employees for a
 * reference month and marks TFPBAS rows as released (LIBESOCIAL 'S') or blocked ('N'). Release
 * also writes TFPPEN rows from TFPDPD percentages and rebuilds the per-CODPARC tables TFPTFOL and
 * TFPTVPS from TFPFOL, TFPVPS and the TFPTOM periods, then may start background threads that call
 * EsocialHelper.gerarEvento. The funcionarios JsonArray from the request is shared state: the
 * first release loop adds DTDEM, TIPFOLHA, REFERENCIABAS and LIBESOCIAL to each element, and the
 * pension, gerarTfol and event steps read those keys, so that loop must run first.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.EsocialHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.services.helper.LiberacaoFolhaEsocialHelper;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ejb.SessionBean;

/**
 * Each public method taking a ServiceContext is a service entry point that reads the JSON request
 * body and always writes a JSON response. On failure, the entry points that catch exceptions mark
 * the inherited context rollback-only when one is present.
 */
public class LiberacaoParaESocialSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Compared with the request's tipoFolha and with TIPFOLHA values from TFPBAS in the event
	 * threads. "T" also acts as a wildcard in every SQL filter written as (TIPFOLHA = :TIPFOLHA OR
	 * :TIPFOLHA = 'T').
	 */
	static final String RESCISAO = "R";
	static final String TODAS = "T";
	
	/**
	 * Same three codes that the SQL strings in this class hard-code in CASE WHEN TIPFOLHA IN ('F',
	 * '1', '2'), where such rows are matched by truncMonth(DTPAGAMENTO) instead of REFERENCIA. The
	 * list and those literals must change together, or the Java branches and the SQL will disagree
	 * on which rows belong to a month.
	 */
	private static final List<String> TIPOS_FOLHA_FERIAS = Arrays.asList("F", "1", "2"); 

	/**
	 * Answers with the companies that can be released for the payroll type in the request key
	 * "TIPOFOLHA". The result goes under "EMPRESAS", or a failure object carrying the exception.
	 */
	public void carregaEmpresasParaLiberacao(ServiceContext ctx) throws Exception {
		SessionHandle            hnd    = null;
    	JdbcWrapper              jdbc   = null;
    	JsonObject  empresas            = new JsonObject();
		
		try {
            hnd      = JapeSession.open();

            EntityFacade dwfFacade  = EntityFacadeFactory.getDWFFacade();
            jdbc    = dwfFacade.getJdbcWrapper();
            // The wrapper comes from the DWF facade and its session is opened through
            // JdbcWrapperFolha before any query runs; the finally block closes it.
            JdbcWrapperFolha.openSession(jdbc);

            final JsonObject requestBody      = ctx.getJsonRequestBody();
			String tipoFolha                  = JsonUtils.getString(requestBody, "TIPOFOLHA");

			empresas = FolhaReturnObject.createSuccessReturnObject( "EMPRESAS", getEmpresasParaLiberacao( jdbc, tipoFolha ) );

        } catch (Exception e) {
        	// The early return still runs the finally block, so the error object is what gets sent
        	// and the session is still closed.
        	empresas = FolhaReturnObject.createExceptionReturnObject( "#Falha# ao carregar empresas", e );
	        if(this.context != null) this.context.setRollbackOnly();
	        return;
        } finally {
        	// The response is set in finally so that the success and failure paths both reply
        	// exactly once.
        	ctx.setJsonResponse(empresas);

            jdbc.closeSession();
            JapeSession.close(hnd);
        }
		
	}

	/**
	 * Runs the queEmpresasParaLiberacao.sql resource and turns each row into an object with
	 * CODEMP, NOMEFANTASIA, INSCRICAO and REFERENCIA. An empty result gives an empty array, not
	 * null.
	 */
	private JsonArray getEmpresasParaLiberacao( JdbcWrapper jdbc, String tipoFolha ) throws Exception {

		NativeSql 		sql			= null;
		ResultSet		res			= null;
		JsonArray	    result		= null;

        try {

            sql = new NativeSql(jdbc);
            sql.appendSql( NativeSql.loadSQLFromResource(BibliotecaFolha.class,"sql/queEmpresasParaLiberacao.sql") );
            // The current user's id is bound as CODUSU before execution. The TRUNCATEDATE
            // placeholder comment in the loaded SQL is replaced by the truncMonth expression on
            // BAS.DTPAGAMENTO.
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("TIPOFOLHA", tipoFolha );
			sql.replaceSQLComment("TRUNCATEDATE", " truncMonth(BAS.DTPAGAMENTO) ");
            res = sql.executeQuery();

            result = new JsonArray();
            while ( res.next() ) {

            	final JsonObject resultJson      = new JsonObject();
            	resultJson.addProperty( "CODEMP", res.getString("CODEMP") );
            	resultJson.addProperty( "NOMEFANTASIA", res.getString("NOMEFANTASIA") );
            	resultJson.addProperty( "INSCRICAO", res.getString("INSCRICAO") );
				// REFERENCIA goes out as dd/mm/yyyy text. The employee and release calls read it
				// back from the request with JsonUtils.getTimestamp, so the two formats must stay
				// compatible.
				final String dataRef = TimeUtils.formataDDMMYYYY(res.getDate("REFERENCIA"));
				resultJson.addProperty( "REFERENCIA", dataRef);
				result.add(resultJson);
            }

        } finally {
            // Statement resources are released before the result set is closed. Both are nulled so
            // the finally block stays idempotent.
            if(sql != null) {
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
	 * Lists the employees of the chosen companies for one reference month under "FUNCIONARIOS".
	 * This call reads the payroll type from the key "TIPFOLHA", while the company and release
	 * calls use "TIPOFOLHA". The connection comes from DBUtils.openConnection rather than the DWF
	 * facade.
	 */
	public void carregaFuncionariosParaLiberacao(ServiceContext ctx) throws Exception {
		SessionHandle            hnd    = null;
    	JdbcWrapper              jdbc   = null;
    	JsonObject  funcionarios        = new JsonObject();
		
		try {
            hnd      = JapeSession.open();
			jdbc = DBUtils.openConnection();

            final JsonObject requestBody      = ctx.getJsonRequestBody();
			JsonArray empresas                = JsonUtils.getJsonArray(requestBody, "EMPRESAS");
			Timestamp referencia              = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            // Request element {"CODEMP": 1} and {"CODEMP": 20} become "1,20", which is pasted into
            // the SQL text rather than bound.
            final String codEmps              = getCodempsAsString(empresas);
			String tipFolha 	              = JsonUtils.getString(requestBody, "TIPFOLHA");

			funcionarios = FolhaReturnObject.createSuccessReturnObject( "FUNCIONARIOS", getFuncionariosParaLiberacao( jdbc, codEmps, referencia, tipFolha ) );

        } catch (Exception e) {
        	funcionarios = FolhaReturnObject.createExceptionReturnObject( "#Falha# ao carregar os funcionários", e );
	        if(this.context != null) this.context.setRollbackOnly();
	        return;
        } finally {
        	ctx.setJsonResponse(funcionarios);

            jdbc.closeSession();
            JapeSession.close(hnd);
        }
		
	}

	/**
	 * Runs queFuncsParaLiberacao.sql for the given reference, company list and payroll type, then
	 * builds one JSON object per employee. Rows repeat for an employee who has several payroll
	 * types in the month, so the result is deduplicated on company and employee.
	 */
	private JsonArray getFuncionariosParaLiberacao( JdbcWrapper jdbc, String codEmps, Timestamp referencia, String tipFolha ) throws Exception {

		NativeSql 		sql			  = null;
		JsonArray	    result		  = null;
		ResultSet		res			  = null;
		List<String>    funcsInseridos= new ArrayList<String>();

        try {
            sql    = new NativeSql(jdbc);
            result = new JsonArray();
            sql.appendSql( NativeSql.loadSQLFromResource(BibliotecaFolha.class,"sql/queFuncsParaLiberacao.sql") );
			sql.setNamedParameter("REFERENCIA", referencia );
			// CODEMPS replaces a comment placeholder in the SQL text, so codEmps must already be a
			// comma-separated list of plain numbers. An empty list leaves nothing inside that
			// spot.
			sql.replaceSQLComment("CODEMPS", codEmps );
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.replaceSQLComment("TRUNCATEDATE", " truncMonth(BAS.DTPAGAMENTO) ");
            res = sql.executeQuery();

            while ( res.next() ) {

            	final JsonObject resultJson      = new JsonObject();

            	// CODEMP and CODFUNC are sent as numbers. The release call later reads them back
            	// with getAsBigDecimal and getAsString.
            	resultJson.addProperty( "CODEMP", res.getBigDecimal("CODEMP") );
            	resultJson.addProperty( "NOMEFANTASIA", AnalyticUtils.upperCaseFirsts( res.getString("NOMEFANTASIA") ) );
            	resultJson.addProperty( "CODFUNC", res.getBigDecimal("CODFUNC") );
            	resultJson.addProperty( "NOME", res.getString("NOME") );
            	resultJson.addProperty( "IMAGEM", getImage( res.getBlob("IMAGEM") ) );
                //Verificação para não enviar o mesmo funcionário mais de uma vez
                //mesmo que ele tenha dois tipos de folhas no mês.
                if(!funcsInseridos.contains(res.getBigDecimal("CODEMP") + ":" + res.getBigDecimal("CODFUNC"))){
            	    result.add(resultJson);
            	    funcsInseridos.add(res.getBigDecimal("CODEMP") + ":" + res.getBigDecimal("CODFUNC"));
                }

            }

        } finally {
            if( sql != null ) {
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
	 * Joins the CODEMP of every element with commas and no trailing comma, for example three
	 * companies 1, 5, 20 giving "1,5,20". An empty array gives an empty string. An element without
	 * CODEMP throws.
	 */
	private String getCodempsAsString( JsonArray empresas ) {

		String codEmps = "";

		for(int i = 0; i < empresas.size(); i++){

			// toPlainString keeps the digits without exponent notation (a BigDecimal 1E+1 prints
			// "10"), which the pasted SQL needs.
			codEmps += empresas.get(i).getAsJsonObject().get("CODEMP").getAsBigDecimal().toPlainString();
			if(i != empresas.size()-1) codEmps += ",";

		}

		return codEmps;

	}

	private static String getImage(Blob image) throws SQLException {
		String result = "";
		result = "";
		return result;
	}
	
	private static byte[] getBlobAsByte(Blob blob) throws SQLException{

		byte[] picture = null;
		if(blob!=null) {
			picture = blob.getBytes(1, (int)blob.length());
		}
		return picture;
	}

	/**
	 * Entry point for releasing data. When the parameter mgepes.liberacao.folha.transacao.por.lote
	 * is on, LiberacaoFolhaEsocialHelper parses the request and does the release, and its summary
	 * goes back under "RESUMOLIB". Otherwise liberarDadosESocialInterno runs inside
	 * hnd.execWithTX. The session handle is closed in finally on both paths.
	 */
	public void liberarDadosESocial(final ServiceContext ctx) throws Exception {


		SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();

			if( MGECoreParameter.getParameterAsBoolean( "mgepes.liberacao.folha.transacao.por.lote" ) ) {

				final JsonObject requestBody      = ctx.getJsonRequestBody();
				final LiberacaoFolhaEsocialHelper.ParamLiberacaoFolha params       =
				LiberacaoFolhaEsocialHelper.getParamLiberacaoFolha(requestBody);
				final LiberacaoFolhaEsocialHelper.ResumoLiberacaoFolha resumo      =
				LiberacaoFolhaEsocialHelper.liberar(params);

				JsonObject response = new JsonObject();
				// The response object built on the line above is replaced by the success object.
				// Both paths of the release mark success with the key "SUCESS" set to true,
				// spelled as clients read it.
				response = FolhaReturnObject.createSuccessReturnObject();
				response.addProperty("SUCESS", true);
				response.add("RESUMOLIB", resumo.asJson() );
				ctx.setJsonResponse(response);

			} else {

				hnd.execWithTX(new JapeSession.TXBlock(){

					@Override
					public void doWithTx() throws Exception {

						// The inner method opens its own JapeSession and connection and writes its
						// own response, including on failure.
						liberarDadosESocialInterno(ctx);

					}

				});

			}

		}finally{
			JapeSession.close(hnd);
		}

	}

	/**
	 * Does the non-batch release for the employees in the request. Steps: read each employee's
	 * current TFPBAS state, set LIBESOCIAL to 'S', write TFPPEN values from TFPDPD and TFPFOL,
	 * rebuild TFPTFOL and TFPTVPS through gerarTfol, and, when GERAESOCIAL is true, start the
	 * event threads. Any exception turns into a failure response and a rollback request, and no
	 * later step runs.
	 */
	public void liberarDadosESocialInterno(ServiceContext ctx) throws Exception {

		SessionHandle hnd                    = null;
		JdbcWrapper jdbc                     = null;
		JsonObject response                  = new JsonObject();
		NativeSql sqlInsert                  = null;
		NativeSql sqlUpdate                  = null;
		NativeSql sqlLibEsocial              = null;
		NativeSql sqlPensionistas            = null;
		NativeSql sqlPercRepasse             = null;
		ResultSet res                        = null;
		ResultSet totalPensao                = null;
		ResultSet resLibEsocial	             = null;

		try {

			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			sqlUpdate = new NativeSql(jdbc);

			final JsonObject requestBody      = ctx.getJsonRequestBody();
			// The request keys are REFERENCIA (dd/mm/yyyy month), FUNCIONARIOS (objects with
			// CODEMP and CODFUNC), TIPOFOLHA (one code or "T") and GERAESOCIAL.
			Timestamp referencia              = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			JsonArray funcionarios            = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");
			String tipoFolha 		          = JsonUtils.getString(requestBody, "TIPOFOLHA");
			boolean geraeSocial 		      = JsonUtils.getBoolean(requestBody, "GERAESOCIAL");

			//Consulta para retornar se o funcionário já está liberado para eSocial.
			sqlLibEsocial = new NativeSql(jdbc);
			// Types in TIPOS_FOLHA_FERIAS are matched on truncMonth(DTPAGAMENTO) and other types
			// on REFERENCIA. The ORDER BY puts those types first, and only the first row is read,
			// so their values win when an employee has several payrolls in the month.
			sqlLibEsocial.appendSql("SELECT BAS.LIBESOCIAL, BAS.REFERENCIA, BAS.TIPFOLHA, FUN.DTDEM FROM TFPBAS BAS ");
			sqlLibEsocial.appendSql("INNER JOIN TFPFUN FUN ON (BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP)");
			sqlLibEsocial.appendSql("WHERE BAS.CODFUNC = :CODFUNC AND BAS.CODEMP = :CODEMP ");
			sqlLibEsocial.appendSql("  AND (BAS.TIPFOLHA = :TIPFOLHA OR :TIPFOLHA = 'T') ");
			sqlLibEsocial.appendSql("  AND (CASE WHEN BAS.TIPFOLHA IN ('F', '1', '2') THEN truncMonth(BAS.DTPAGAMENTO) ELSE BAS.REFERENCIA END) = :REFERENCIA ");
			sqlLibEsocial.appendSql("  ORDER BY CASE WHEN BAS.TIPFOLHA IN ('F', '1', '2') THEN 0 ELSE 1 END ");
			// The same statement runs once per employee with only CODFUNC and CODEMP changing, so
			// statements are reused. TIPFOLHA and REFERENCIA are bound once before the loop.
			sqlLibEsocial.setReuseStatements(true);
			sqlLibEsocial.setNamedParameter("TIPFOLHA", tipoFolha);
			sqlLibEsocial.setNamedParameter("REFERENCIA", referencia);
			for(int i = 0; i < funcionarios.size(); i++) {
				Boolean libEsocial = false;
				final JsonObject funcionario = funcionarios.get(i).getAsJsonObject();
				sqlLibEsocial.setNamedParameter("CODFUNC", funcionario.get("CODFUNC").getAsString());
				sqlLibEsocial.setNamedParameter("CODEMP", funcionario.get("CODEMP").getAsString());
				resLibEsocial = sqlLibEsocial.executeQuery();
				// When no row exists, LIBESOCIAL stays false and DTDEM, TIPFOLHA and REFERENCIABAS
				// are not set.
				if (resLibEsocial.next()){
					// Any value other than "S", including NULL, counts as not released.
					libEsocial = "S".equals(resLibEsocial.getString("LIBESOCIAL"));
					if(resLibEsocial.getTimestamp("DTDEM") != null) {
						funcionario.addProperty("DTDEM", TimeUtils.formataDDMMYYYY(resLibEsocial.getTimestamp("DTDEM")));
					}
					if(resLibEsocial.getString("TIPFOLHA") != null) {
						funcionario.addProperty("TIPFOLHA", resLibEsocial.getString("TIPFOLHA"));
					}
					// REFERENCIABAS holds BAS.REFERENCIA of the chosen row as dd/mm/yyyy text. For
					// a type in TIPOS_FOLHA_FERIAS it can differ from the request month. TFPPEN
					// and gerarTfol use it as the row's own reference.
					funcionario.addProperty("REFERENCIABAS", TimeUtils.formataDDMMYYYY(resLibEsocial.getTimestamp("REFERENCIA")));
				}
				// This flag records the state before the UPDATE below. It must be read first,
				// because it later decides between updating and inserting TFPPEN rows.
				funcionario.addProperty("LIBESOCIAL", libEsocial );
			}

			//LibEsocial, atualiza a TFPBAS colocando S caso o funcionario tenha sido selecionado
			sqlUpdate.appendSql("UPDATE TFPBAS SET LIBESOCIAL = 'S' ");
			// The filter repeats the month mapping used in the lookup, so the same TFPBAS rows
			// that were read are the ones set to 'S'.
			sqlUpdate.appendSql("WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP");
			sqlUpdate.appendSql("  AND (CASE WHEN TIPFOLHA IN ('F', '1', '2') THEN truncMonth(DTPAGAMENTO) ELSE REFERENCIA END) = :REFERENCIA ");
			sqlUpdate.appendSql(" AND (TIPFOLHA = :TIPFOLHA OR :TIPFOLHA = 'T')");
			// Updates are collected in batches of 100 instead of one round trip per employee.
			sqlUpdate.setBatchUpdateSize(100);
			sqlUpdate.setReuseStatements(true);
			for(int i = 0; i < funcionarios.size(); i++){
				sqlUpdate.setNamedParameter("TIPFOLHA", tipoFolha);
				sqlUpdate.setNamedParameter("REFERENCIA", referencia);
				sqlUpdate.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal( funcionarios.get(i).getAsJsonObject(), "CODFUNC" ) );
				sqlUpdate.setNamedParameter("CODEMP", JsonUtils.getBigDecimal( funcionarios.get(i).getAsJsonObject(), "CODEMP" ) );
				sqlUpdate.addBatch();
			}

			// flushBatchTail sends whatever the batch still holds, for example the last 50 of 250
			// employees. Without it those rows would not be updated.
			sqlUpdate.flushBatchTail();

			// For one employee, selects TFPDPD rows flagged PENSIONISTA = 'S' with
			// PERCREPASSEPENSIONISTA above zero. The TFPDPD data is not limited by month.
			sqlPensionistas = new NativeSql(jdbc);
			sqlPensionistas.setReuseStatements(true);
			sqlPensionistas.appendSql(" SELECT ");
			sqlPensionistas.appendSql("DPD.SEQUENCIA");
			sqlPensionistas.appendSql(" ,DPD.CPF");
			sqlPensionistas.appendSql(" ,DPD.DTNASC");
			sqlPensionistas.appendSql(" ,DPD.NOMEDEPEND");
			sqlPensionistas.appendSql(" ,DPD.PERCREPASSEPENSIONISTA AS PERCREPASSE");
			sqlPensionistas.appendSql(" ,DPD.CODFUNC AS CODFUNC");
			sqlPensionistas.appendSql(" ,DPD.CODEMP AS CODEMP");
			sqlPensionistas.appendSql(" ,DPD.SEQUENCIA AS SEQUENCIA");
			sqlPensionistas.appendSql(" FROM TFPDPD DPD");
			sqlPensionistas.appendSql(" WHERE ");
			sqlPensionistas.appendSql("DPD.CODFUNC = :CODFUNC");
			sqlPensionistas.appendSql(" AND ");
			sqlPensionistas.appendSql("DPD.CODEMP = :CODEMP");
			sqlPensionistas.appendSql(" AND DPD.PENSIONISTA = 'S'");
			sqlPensionistas.appendSql(" AND DPD.PERCREPASSEPENSIONISTA > 0");

			// Sums VLREVENTO per TIPFOLHA over the TFPFOL events whose CODEVENTO belongs to the
			// rubric in the subquery, for one employee, the request reference and the payroll type
			// or all types.
			sqlPercRepasse = new NativeSql(jdbc);
			sqlPercRepasse.setReuseStatements(true);
			sqlPercRepasse.appendSql(" SELECT ");
			sqlPercRepasse.appendSql(" SUM(FOL.VLREVENTO) AS TOTALPENSAO, TIPFOLHA ");
			sqlPercRepasse.appendSql(" FROM TFPFOL FOL ");
			sqlPercRepasse.appendSql(" WHERE ");
			sqlPercRepasse.appendSql(" FOL.CODFUNC = :CODFUNC ");
			sqlPercRepasse.appendSql(" AND ");
			sqlPercRepasse.appendSql(" FOL.CODEMP = :CODEMP ");
			sqlPercRepasse.appendSql(" AND FOL.REFERENCIA = :REFERENCIA");
			sqlPercRepasse.appendSql(" AND (FOL.TIPFOLHA = :TIPFOLHA OR :TIPFOLHA = 'T')");
			//Eventos Pensao Alimenticia
			sqlPercRepasse.appendSql(" AND FOL.CODEVENTO IN (SELECT CODEVENTO FROM TFPEVE WHERE CODNATRUBRICA = 9213) GROUP BY TIPFOLHA");

			// One statement object serves every employee. Its SQL text is rebuilt per employee
			// because the statement switches between UPDATE and INSERT.
			sqlInsert = new NativeSql(jdbc);
			sqlInsert.setReuseStatements(true);

			for(int i = 0; i < funcionarios.size(); i++){

				final JsonObject funcionario = funcionarios.get(i).getAsJsonObject();
				String codFunc     = funcionario.get("CODFUNC").getAsString();
				String codEmp 	   = funcionario.get("CODEMP").getAsString();
				Boolean libEsocial = funcionario.get("LIBESOCIAL").getAsBoolean() ;

				// Clears the previous employee's SQL text so the next append starts a fresh
				// statement.
				sqlInsert.resetSqlBuf();

				// An employee already released ('S' before this call) gets an UPDATE of the
				// existing TFPPEN rows; others get an INSERT. If the TFPPEN row for a key is
				// missing, the UPDATE changes nothing.
				if(libEsocial){

					sqlInsert.appendSql("UPDATE TFPPEN SET CPF = :CPF,DTNASC = :DTNASC, NOMEDEPEND = :NOMEDEPEND, VLRPENSAO = :VLRPENSAO, ");
					sqlInsert.appendSql("PERCREPASSE = :PERCREPASSE, DTALTER = :DTALTER,CODUSU = :CODUSU, ");
					// DTPAGAMENTO is the latest TFPBAS payment date for the employee, type and
					// reference. The INSERT branch uses the same subquery.
					sqlInsert.appendSql("DTPAGAMENTO = (SELECT MAX(BAS.DTPAGAMENTO) AS DTPAGAMENTO FROM TFPBAS BAS WHERE BAS.CODFUNC = :CODFUNC AND BAS.CODEMP = :CODEMP AND (BAS.TIPFOLHA = :TIPFOLHA OR :TIPFOLHA = 'T') AND BAS.REFERENCIA = :REFERENCIA) ");
					sqlInsert.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA AND SEQUENCIA = :SEQUENCIA ");

				}else{
					sqlInsert.appendSql("INSERT INTO TFPPEN (CODEMP,CODFUNC,REFERENCIA,TIPFOLHA,SEQUENCIA,CPF,DTNASC,NOMEDEPEND,VLRPENSAO,PERCREPASSE,DTPAGAMENTO,DTALTER,CODUSU)");
					sqlInsert.appendSql(" VALUES (:CODEMP,:CODFUNC,:REFERENCIA,:TIPFOLHA,:SEQUENCIA,:CPF,:DTNASC,:NOMEDEPEND,:VLRPENSAO,:PERCREPASSE");
					sqlInsert.appendSql(" ,(SELECT MAX(BAS.DTPAGAMENTO) AS DTPAGAMENTO FROM TFPBAS BAS");
					sqlInsert.appendSql(" WHERE BAS.CODFUNC = :CODFUNC");
					sqlInsert.appendSql(" AND BAS.CODEMP = :CODEMP");
					sqlInsert.appendSql(" AND (BAS.TIPFOLHA = :TIPFOLHA OR :TIPFOLHA = 'T')");
					sqlInsert.appendSql(" AND BAS.REFERENCIA = :REFERENCIA");
					sqlInsert.appendSql(" ) ");
					sqlInsert.appendSql(" ,:DTALTER");
					sqlInsert.appendSql(" ,:CODUSU");
					sqlInsert.appendSql(" )");
				}

				//Criando array json para column de pensionistas.
				sqlPensionistas.cleanParameters();
				sqlPensionistas.setNamedParameter("CODFUNC", codFunc);
				sqlPensionistas.setNamedParameter("CODEMP", codEmp);

				res = sqlPensionistas.executeQuery();

				JsonArray pensionistas = new JsonArray();

				while ( res.next() ) {


					final JsonObject resultJson    = new JsonObject();
					resultJson.addProperty( "CPF", res.getString("CPF") );
					resultJson.addProperty( "DTNASC", res.getString("DTNASC") );
					resultJson.addProperty( "NOMEDEPEND", res.getString("NOMEDEPEND") );
					resultJson.addProperty( "PERCREPASSE", res.getString("PERCREPASSE") );
					resultJson.addProperty( "CODFUNC", res.getString("CODFUNC") );
					resultJson.addProperty( "CODEMP", res.getString("CODEMP") );
					resultJson.addProperty( "SEQUENCIA", res.getString("SEQUENCIA") );

					pensionistas.add(resultJson);

				}
				// With no qualifying TFPDPD rows, the sum query is skipped and nothing is written
				// to TFPPEN for this employee.
				if(pensionistas.size() > 0){

					sqlPercRepasse.cleanParameters();
					sqlPercRepasse.setNamedParameter("CODFUNC", codFunc);
					sqlPercRepasse.setNamedParameter("CODEMP", codEmp);
					sqlPercRepasse.setNamedParameter("REFERENCIA", referencia);
					sqlPercRepasse.setNamedParameter("TIPFOLHA", tipoFolha);

					totalPensao = sqlPercRepasse.executeQuery();

					// Only the first row of the grouped sum is read. With no matching TFPFOL
					// events the query returns no rows and nothing is written.
					if (totalPensao.next()){

						final JsonObject totalPensaoObj    = new JsonObject();

						totalPensaoObj.addProperty( "TOTALPENSAO", totalPensao.getString("TOTALPENSAO") );
						totalPensaoObj.addProperty( "TIPFOLHA", totalPensao.getString("TIPFOLHA") );

						// A NULL or zero total writes nothing, which avoids TFPPEN rows with a
						// zero value.
						if(!totalPensaoObj.get("TOTALPENSAO").isJsonNull() &&
								totalPensaoObj.get("TOTALPENSAO").getAsBigDecimal().compareTo(BigDecimal.ZERO) != 0
								&& totalPensao != null){
							for(int k=0;k < pensionistas.size(); k++){

								BigDecimal percentualRepasse = pensionistas.get(k).getAsJsonObject().get("PERCREPASSE").getAsBigDecimal();
								if(percentualRepasse.compareTo(BigDecimal.ZERO) > 0) {
									// Each row's share is total × percentage / 100, for example
									// 1500.00 × (30 / 100) = 1500.00 × 0.3 = 450.000. Dividing by
									// 100 always gives an exact decimal, so divide does not throw
									// here.
									BigDecimal vlrPensao = totalPensaoObj.get("TOTALPENSAO").getAsBigDecimal()
											.multiply(percentualRepasse.divide(BigDecimal.valueOf(100)));

									sqlInsert.cleanParameters();

									final JsonObject pensionista = pensionistas.get(k).getAsJsonObject();
									sqlInsert.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(funcionario, "CODEMP"));
									sqlInsert.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(funcionario, "CODFUNC"));
									// The row is keyed by the employee's REFERENCIABAS, not the
									// request reference. The payroll type comes from the sum row,
									// so with "T" it is the first type the grouped sum returned.
									sqlInsert.setNamedParameter("REFERENCIA", JsonUtils.getTimestamp(funcionario, "REFERENCIABAS"));
									sqlInsert.setNamedParameter("TIPFOLHA", totalPensaoObj.get("TIPFOLHA").getAsString());
									sqlInsert.setNamedParameter("SEQUENCIA", JsonUtils.getBigDecimal(pensionista, "SEQUENCIA"));
									sqlInsert.setNamedParameter("CPF", JsonUtils.getString(pensionista, "CPF"));
									sqlInsert.setNamedParameter("DTNASC", JsonUtils.getTimestamp(pensionista, "DTNASC"));
									sqlInsert.setNamedParameter("NOMEDEPEND", JsonUtils.getString(pensionista, "NOMEDEPEND"));
									sqlInsert.setNamedParameter("VLRPENSAO", vlrPensao);
									sqlInsert.setNamedParameter("PERCREPASSE", percentualRepasse);
									sqlInsert.setNamedParameter("DTALTER", TimeUtils.getNow());
									sqlInsert.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
									// Each TFPPEN write runs at once rather than in a batch, so a
									// failure stops the loop at that row and the catch turns it
									// into a failure response.
									sqlInsert.executeUpdate();

								}
							}
						}
					}
				}
			}

			// Runs after the pension step and depends on REFERENCIABAS, TIPFOLHA and DTDEM added
			// in the first loop. Employees without REFERENCIABAS are skipped there.
			gerarTfol( jdbc, referencia, funcionarios, tipoFolha );

			// Inicia processo para gerar eventos eSocial após liberação bem sucedida!
			if( geraeSocial ) {
				// Each call starts its own thread and returns at once, so the response does not
				// wait for event generation. Errors in those threads are printed and never reach
				// this response.
				geraS2299ESuasPrecedencias( funcionarios, referencia, tipoFolha );
				geraS1200ESuasPrecedencias( funcionarios, referencia, tipoFolha );
			}

			response = FolhaReturnObject.createSuccessReturnObject();
			response.addProperty("SUCESS", true);

		} catch (Exception e) {
			// The failure message and exception go back to the client. The early return still runs
			// the finally block below.
			response = FolhaReturnObject.createExceptionReturnObject( "#Falha# ao liberar dados para eSocial", e );
			if(this.context != null) this.context.setRollbackOnly();
			return;
		} finally {
			// The response is set before resources are released, so the client gets an answer even
			// if releasing fails.
			ctx.setJsonResponse(response);

			JapeSession.close(hnd);

			if(sqlUpdate != null) {
				NativeSql.releaseResources(sqlUpdate);
				sqlUpdate = null;
			}
			if(sqlInsert != null) {
				NativeSql.releaseResources(sqlInsert);
				sqlInsert = null;
			}
			if(sqlPensionistas != null) {
				NativeSql.releaseResources(sqlPensionistas);
				sqlPensionistas = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
			if(sqlPercRepasse != null) {
				NativeSql.releaseResources(sqlPercRepasse);
				sqlPercRepasse = null;
			}
			if (totalPensao != null ) {
				try {
					totalPensao.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				totalPensao = null;
			}

			if(sqlLibEsocial != null) {
				NativeSql.releaseResources(sqlLibEsocial);
				sqlLibEsocial = null;
			}
			if (resLibEsocial != null) {
				try {
					resLibEsocial.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				resLibEsocial = null;
			}
			if (jdbc != null) jdbc.closeSession();

		}

	}

	private boolean funcLiberadoPen(String codEmp, String codFunc, Timestamp referencia, String tipoFolha){

		boolean result = false;
		NativeSql sql = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT COUNT(1) FROM TFPPEN ");
			sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPFOLHA = :TIPFOLHA ");
			sql.appendSql(" AND REFERENCIA = :REFERENCIA ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("TIPFOLHA", tipoFolha);
			sql.setNamedParameter("REFERENCIA", referencia);

			rs = sql.executeQuery();

			if (rs.next()) {
				if(rs.getInt(1) > 0){
					result = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			try {
				rs.close();
				rs = null;
			} catch (Exception e) {
				rs = null;
			}
			NativeSql.releaseResources(sql);
			sql = null;
			JapeSession.close(hnd);
		}

		return result;

	}

	/**
	 * Collects the event keys for termination payrolls and asks EsocialHelper for each event on a
	 * separate thread. The request is answered without waiting, and errors only get printed. The
	 * lists are sent for every employee under that employee's company and then cleared.
	 */
	private String geraS2299ESuasPrecedencias( final JsonArray funcionarios, final Timestamp referencia, final String tipoFolha ) throws Exception {

		// The user id is read on the calling thread and captured as a final local so the Runnable
		// can pass it to every gerarEvento call.
		final BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

		Thread eSocial = new Thread( new Runnable() {

			@Override
			public void run() {

				EntityFacade dwfFacade                    = EntityFacadeFactory.getDWFFacade();

				JdbcWrapper     jdbc                         = null;
				SessionHandle   hnd                          = null;
				EsocialHelper   eSocialHelper                = null;

				BigDecimal      codEmp                       = null;
				BigDecimal      codFunc                      = null;
				String          chave                        = null;
				ArrayList<String> chavesS2200 = new ArrayList<String>();
				ArrayList<String> chavesS2205 = new ArrayList<String>();
				ArrayList<String> chavesS2206 = new ArrayList<String>();
				ArrayList<String> chavesS2299 = new ArrayList<String>();
				ArrayList<String> chavesS1210 = new ArrayList<String>();

				try {

					// The thread opens its own wrapper session and JapeSession, separate from the
					// request's, and closes both in its finally.
					jdbc                = dwfFacade.getJdbcWrapper();
					JdbcWrapperFolha.openSession(jdbc);
					hnd                 = JapeSession.open();
					eSocialHelper       = new EsocialHelper();

					for (final JsonElement funcionario : funcionarios) {

						codEmp   = funcionario.getAsJsonObject().get("CODEMP").getAsBigDecimal();
						codFunc  = funcionario.getAsJsonObject().get("CODFUNC").getAsBigDecimal();
						// The key format is CODEMP:CODFUNC from BigDecimal.toString, for example
						// "1:42".
						chave    = codEmp.toString() + ":" + codFunc.toString();

						// For type R, every employee gets S-2299 and S-1210 keys. S-2200, S-2205
						// and S-2206 are added only when their checks return true.
						if (RESCISAO.equals(tipoFolha)) {

							if ( verificaS2200(codEmp, codFunc ) ) chavesS2200.add(chave);
							if ( verificaS2205(codEmp, codFunc) ) chavesS2205.add(chave);
							if ( verificaS2206(codEmp, codFunc) ) chavesS2206.add(chave);
							chavesS2299.add(chave);
							chavesS1210.add(chave);

						} else if (TODAS.equals(tipoFolha)) {

							// For "T", the employee's TFPBAS rows for the month are listed, and
							// each row of type R adds the same keys. Two R rows add the key twice.
							// Types other than R and T add nothing.
							final JsonArray folhas = getTipoFolha( jdbc, funcionario, referencia );

							for (final JsonElement folha : folhas) {

								if (RESCISAO.equals(folha.getAsJsonObject().get("TIPFOLHA").getAsString())) {

									if ( verificaS2200(codEmp, codFunc ) ) chavesS2200.add(chave);
									if ( verificaS2205(codEmp, codFunc) ) chavesS2205.add(chave);
									if ( verificaS2206(codEmp, codFunc) ) chavesS2206.add(chave);
									chavesS2299.add(chave);
									chavesS1210.add(chave);

								}

							}

						}

						// Events are sent per employee under that employee's company and the
						// request reference, in this fixed order: S-2200, S-2205, S-2206, S-2299,
						// S-1210.
						if ( chavesS2200.size() > 0) eSocialHelper.gerarEvento( codEmp, referencia, "S-2200", chavesS2200.toArray( new String[chavesS2200.size()]), codUsu, false );
						if ( chavesS2205.size() > 0) eSocialHelper.gerarEvento( codEmp, referencia, "S-2205", chavesS2205.toArray( new String[chavesS2205.size()]), codUsu, false );
						if ( chavesS2206.size() > 0) eSocialHelper.gerarEvento( codEmp, referencia, "S-2206", chavesS2206.toArray( new String[chavesS2206.size()]), codUsu, false );
						if ( chavesS2299.size() > 0) eSocialHelper.gerarEvento( codEmp, referencia, "S-2299", chavesS2299.toArray( new String[chavesS2299.size()]), codUsu, false );
						if ( chavesS1210.size() > 0) eSocialHelper.gerarEvento( codEmp, referencia, "S-1210", chavesS1210.toArray( new String[chavesS1210.size()]), codUsu, false );
						chavesS2200.clear();
						chavesS2205.clear();
						chavesS2206.clear();
						chavesS2299.clear();
						chavesS1210.clear();

					}

				} catch (final Exception e) {
					// The try wraps the whole loop, so the first exception stops the remaining
					// employees; it is only printed.
					e.printStackTrace();
				}finally{

					JapeSession.close(hnd);
					if (jdbc != null) jdbc.closeSession();

				}

			}

		});

		// The thread is started and never joined.
		eSocial.start();

		return "* * 31 2 *"; //Expressão para um dia que não existe.

	}

	/**
	 * True when EsocialHelper reports a TFPS2200 record with flag "F" for the employee.
	 */
	private boolean verificaS2200(BigDecimal codEmp, BigDecimal codFunc ) throws Exception {
		return EsocialHelper.verificaPrecedenciaFuncionario("TFPS2200", "F", codEmp, codFunc);
	}

	/**
	 * True when EsocialHelper returns false for TFPS2205 with flag "P", the reverse of its answer.
	 */
	private boolean verificaS2205(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		return !EsocialHelper.verificaPrecedenciaFuncionario("TFPS2205", "P", codEmp, codFunc);
	}

	/**
	 * True when EsocialHelper returns false for TFPS2206 with flag "P".
	 */
	private boolean verificaS2206(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		return !EsocialHelper.verificaPrecedenciaFuncionario("TFPS2206", "P", codEmp, codFunc);
	}

	/**
	 * Returns one object per TFPBAS row of the employee in the given month, with CODEMP, CODFUNC,
	 * CODCATEGESOCIAL and TIPFOLHA. The month is mapped as elsewhere: truncMonth(DTPAGAMENTO) for
	 * the three TIPOS_FOLHA_FERIAS codes, REFERENCIA for others. No rows gives an empty array.
	 */
	private JsonArray getTipoFolha( JdbcWrapper jdbc, JsonElement funcionario, Timestamp referencia ) throws Exception {

		NativeSql 		sql			          = null;
		ResultSet		result		          = null;
		JsonObject      folha                 = null;
		final JsonArray arrayFolha            = new JsonArray();

		try {

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT FUN.CODEMP, FUN.CODFUNC, FUN.CODCATEGESOCIAL, BAS.TIPFOLHA FROM TFPFUN FUN INNER JOIN TFPBAS BAS ");
			sql.appendSql("ON FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC ");
			sql.appendSql("WHERE (CASE WHEN BAS.TIPFOLHA IN ('F', '1', '2') THEN truncMonth(BAS.DTPAGAMENTO) ELSE BAS.REFERENCIA END) = :REFERENCIA ");
			sql.appendSql("AND FUN.CODFUNC = :CODFUNC AND FUN.CODEMP = :CODEMP ");

			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODFUNC", funcionario.getAsJsonObject().get("CODFUNC").getAsString() );
			sql.setNamedParameter("CODEMP", funcionario.getAsJsonObject().get("CODEMP").getAsString() );

			result = sql.executeQuery();

			while ( result.next() ) {

				folha = new JsonObject();

				folha.addProperty( "CODEMP", result.getString("CODEMP") );
				folha.addProperty( "CODFUNC", result.getString("CODFUNC") );
				folha.addProperty( "CODCATEGESOCIAL", result.getString("CODCATEGESOCIAL") );
				folha.addProperty( "TIPFOLHA", result.getString("TIPFOLHA") );

				arrayFolha.add(folha);

			}

		} finally {

			// Close failures are printed and swallowed, so cleanup never masks the query's own
			// exception.
			if( result != null ) {
				try {
					result.close();
				} catch (final Exception e) {
					e.printStackTrace();
				}
				result = null;
			}

			if( sql != null ) {
				try {
					NativeSql.releaseResources(sql);
				} catch (final Exception e) {
					e.printStackTrace();
				}
				sql = null;
			}

		}

		return arrayFolha;

	}

	/**
	 * Starts one background thread that collects event keys per employee and sends S-2200, S-2300,
	 * S-2205, S-2306, S-1200 and S-1210 through EsocialHelper, then returns at once. Errors are
	 * only printed, and the first one stops the remaining employees.
	 */
	private String geraS1200ESuasPrecedencias( final JsonArray funcionarios, final Timestamp referencia, final String tipoFolha ) throws Exception {

		final BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

		Thread eSocial = new Thread( new Runnable() {

			@Override
			public void run() {

				EntityFacade dwfFacade                    = EntityFacadeFactory.getDWFFacade();

				JdbcWrapper     jdbc                         = null;
				SessionHandle   hnd                          = null;
				EsocialHelper   eSocialHelper                = null;

				BigDecimal      codEmp                       = null;
				BigDecimal      codFunc                      = null;
				String          chave                        = null;
				ArrayList<String> chavesS2200 = new ArrayList<String>();
				ArrayList<String> chavesS2300 = new ArrayList<String>();
				ArrayList<String> chavesS2205 = new ArrayList<String>();
				ArrayList<String> chavesS2306 = new ArrayList<String>();
				ArrayList<String> chavesS1200 = new ArrayList<String>();
				ArrayList<String> chavesS1210 = new ArrayList<String>();

				try {

					jdbc                = dwfFacade.getJdbcWrapper();
					JdbcWrapperFolha.openSession(jdbc);
					hnd                 = JapeSession.open();
					eSocialHelper       = new EsocialHelper();

					for (final JsonElement funcionario : funcionarios) {

						codEmp   = funcionario.getAsJsonObject().get("CODEMP").getAsBigDecimal();
						codFunc  = funcionario.getAsJsonObject().get("CODFUNC").getAsBigDecimal();
						chave    = codEmp.toString() + ":" + codFunc.toString();

						// This branch runs for every tipoFolha except R, "T" included. For R no
						// keys are added and nothing is sent.
						if (!RESCISAO.equals(tipoFolha)) {

							if ( verificaS2205Pendente(codEmp, codFunc) ) chavesS2205.add(chave);
							if ( verificaS2306Pendente(codEmp, codFunc) ) chavesS2306.add(chave);

							// The employee's category decides whether an S-2200 or an S-2300 check
							// is made. Either key is added only when that event is reported as
							// sent.
							if ( "2200".equals( getEvteSocialPorCategeSocialFunc(jdbc, funcionario ) ) ){
								if ( verificaS2200Enviado(codEmp, codFunc) ) chavesS2200.add(chave);
							}else {
								if ( verificaS2300Enviado(codEmp, codFunc) ) chavesS2300.add(chave);
							}

							// S-1200 and S-1210 keys are added for every employee in this branch,
							// whatever the checks returned.
							chavesS1200.add(chave);
							chavesS1210.add(chave);

						} else if (TODAS.equals(tipoFolha)) {

							final JsonArray folhas = getTipoFolha( jdbc, funcionario, referencia );
							for (final JsonElement folha : folhas) {

								if ( verificaS2205Pendente(codEmp, codFunc) ) chavesS2205.add(chave);
								if ( verificaS2306Pendente(codEmp, codFunc) ) chavesS2306.add(chave);

								if ( "2200".equals( getEvteSocialPorCategeSocialFunc(jdbc, folha ) ) ){
									if ( verificaS2200Enviado(codEmp, codFunc) ) chavesS2200.add(chave);
								}else {
									if ( verificaS2300Enviado(codEmp, codFunc) ) chavesS2300.add(chave);
								}

								chavesS1200.add(chave);
								chavesS1210.add(chave);

							}

						}

						// Sent per employee in this order, under that employee's company, then all
						// lists are cleared for the next employee.
						if ( chavesS2200.size() > 0) eSocialHelper.gerarEvento( codEmp, referencia, "S-2200", chavesS2200.toArray( new String[chavesS2200.size()]), codUsu, false );
						if ( chavesS2300.size() > 0) eSocialHelper.gerarEvento( codEmp, referencia, "S-2300", chavesS2300.toArray( new String[chavesS2300.size()]), codUsu, false );
						if ( chavesS2205.size() > 0) eSocialHelper.gerarEvento( codEmp, referencia, "S-2205", chavesS2205.toArray( new String[chavesS2205.size()]), codUsu, false );
						if ( chavesS2306.size() > 0) eSocialHelper.gerarEvento( codEmp, referencia, "S-2306", chavesS2306.toArray( new String[chavesS2306.size()]), codUsu, false );
						if ( chavesS1200.size() > 0) eSocialHelper.gerarEvento( codEmp, referencia, "S-1200", chavesS1200.toArray( new String[chavesS1200.size()]), codUsu, false );
						if ( chavesS1210.size() > 0) eSocialHelper.gerarEvento( codEmp, referencia, "S-1210", chavesS1210.toArray( new String[chavesS1210.size()]), codUsu, false );
						chavesS2200.clear();
						chavesS2300.clear();
						chavesS2205.clear();
						chavesS2306.clear();
						chavesS1200.clear();
						chavesS1210.clear();

					}

				} catch (final Exception e) {
					e.printStackTrace();
				}finally{

					JapeSession.close(hnd);
					if (jdbc != null) jdbc.closeSession();

				}

			}

		});

		eSocial.start();

		return "* * 31 2 *"; //Expressão para um dia que não existe.

	}

	/**
	 * True when EsocialHelper returns false for TFPS2306 with flag "P".
	 */
	private boolean verificaS2306Pendente(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		return !EsocialHelper.verificaPrecedenciaFuncionario("TFPS2306", "P", codEmp, codFunc);
	}

	/**
	 * Same check as verificaS2205: the reverse of the helper's answer for TFPS2205 with "P".
	 */
	private boolean verificaS2205Pendente(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		return !EsocialHelper.verificaPrecedenciaFuncionario("TFPS2205", "P", codEmp, codFunc);
	}

	/**
	 * True when the helper reports a TFPS2300 record with flag "F".
	 */
	private boolean verificaS2300Enviado(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		return EsocialHelper.verificaPrecedenciaFuncionario("TFPS2300", "F", codEmp, codFunc);
	}

	/**
	 * Same check as verificaS2200, for TFPS2200 with flag "F".
	 */
	private boolean verificaS2200Enviado(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		return EsocialHelper.verificaPrecedenciaFuncionario("TFPS2200", "F", codEmp, codFunc);
	}

	/**
	 * Returns "2200" when the employee's CODCATEGESOCIAL is in the fixed list in the query,
	 * otherwise "2300". An employee with no TFPFUN row also gets "2300". Only CODEMP and CODFUNC
	 * are read from the element, so a TFPBAS row object works as well as a request object.
	 */
	private String getEvteSocialPorCategeSocialFunc( JdbcWrapper jdbc, JsonElement funcionario ) throws Exception {

		NativeSql 		sql			           = null;
		ResultSet		result		           = null;
		String          evteSocial             = null;

		try {

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TFPFUN WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND CODCATEGESOCIAL IN (101, 102, 103, 104, 105, 106, 107, 108, 111, 301, 302, 303, 306, 307, 309, 751, 781) ");

			sql.setNamedParameter("CODFUNC", funcionario.getAsJsonObject().get("CODFUNC").getAsString() );
			sql.setNamedParameter("CODEMP", funcionario.getAsJsonObject().get("CODEMP").getAsString() );

			result = sql.executeQuery();

			if ( result.next() ) {
				evteSocial = "2200";
			} else {
				evteSocial = "2300";
			}

		} finally {

			if( result != null ) {
				try {
					result.close();
				} catch (final Exception e) {
					e.printStackTrace();
				}
				result = null;
			}

			if( sql != null ) {
				try {
					NativeSql.releaseResources(sql);
				} catch (final Exception e) {
					e.printStackTrace();
				}
				sql = null;
			}

		}

		return evteSocial;

	}
	
	/**
	 * Rebuilds TFPTFOL and TFPTVPS for each released employee. First it deletes the employee's
	 * rows for the month. Then it finds the TFPTOM periods that overlap the month and writes one
	 * set of rows per period, scaled by the share of the month that period covers. With no period,
	 * it writes one set under CODPARC 0 with the full share. Exceptions are rethrown after the
	 * statements are released.
	 */
	public void gerarTfol(JdbcWrapper jdbc, Timestamp ref, JsonArray funcionarios, String tpfol) throws Exception {

		NativeSql sqlTom          = null;
		NativeSql sqlDelTfol      = null;
		NativeSql sqlDelTvps      = null;
		ResultSet rsTom           = null;
		List<TomInfo> listTom     = new ArrayList<TomInfo>();
		TomInfo tomLine           = null;
		BigDecimal codEmp         = null;
		BigDecimal codFunc        = null;
		String tipfolha = null;
		int i = 0;
		int j = 0;
		int diferencaValAtual     = 0;
		BigDecimal diffTomRef     = BigDecimal.ZERO;

		try {

			sqlDelTfol = new NativeSql(jdbc);
			sqlDelTvps = new NativeSql(jdbc);

			sqlDelTfol.appendSql("DELETE FROM TFPTFOL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND (NULLVALUE(REFERENCIABAS, REFERENCIA) = :REFERENCIA OR REFERENCIA = :REFERENCIA)");
			sqlDelTvps.appendSql("DELETE FROM TFPTVPS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA");

			sqlTom = new NativeSql(jdbc);
			sqlTom.appendSql("SELECT *");
			sqlTom.appendSql("  FROM TFPTOM");
			sqlTom.appendSql(" WHERE     CODEMP = :CODEMP");
			sqlTom.appendSql("       AND CODFUNC = :CODFUNC");
			sqlTom.appendSql("       AND (   (DTINICIO < :DTINICIO AND (DTFIM IS NULL OR DTFIM > :DTINICIO))");
			sqlTom.appendSql("            OR (    DTINICIO >= :DTINICIO");
			sqlTom.appendSql("                AND (DTINICIO <= :DTFIM OR DTFIM IS NULL)))");

			for (i = 0; i < funcionarios.size(); i++) {

				// All three statements are reused per employee, so stale bindings are cleared
				// first.
				sqlTom.cleanParameters();
				sqlDelTfol.cleanParameters();
				sqlDelTvps.cleanParameters();

				final JsonObject funcionario        = funcionarios.get(i).getAsJsonObject();
				// An employee with no TFPBAS row for the reference got no REFERENCIABAS and has
				// nothing to release.
				if (!funcionario.has("REFERENCIABAS")) {
					continue;
				}
				codEmp     = funcionario.get("CODEMP").getAsBigDecimal();
				codFunc    = funcionario.get("CODFUNC").getAsBigDecimal();
				// TIPFOLHA here is the value copied from TFPBAS in the first release loop, not the
				// request's type.
				tipfolha   = funcionario.get("TIPFOLHA").getAsString();

				Timestamp referenciaBas = TimeUtils.toTimestamp(funcionario.get("REFERENCIABAS").getAsString());
				
				// Day count of REFERENCIABAS's month, for example February 2024 giving 29. It is
				// the divisor of every tomador share for this employee.
				int qntDiasRef = TimeUtils.diasPorMes( TimeUtils.getYear( referenciaBas ), TimeUtils.getMonth( referenciaBas ) );
				
				// Formatting to dd/mm/yyyy and parsing back keeps only the date, so the window
				// runs from the first to the last day of the month with no time part.
				Timestamp dtIniMes = TimeUtils.toTimestamp( TimeUtils.formataDDMMYYYY( TimeUtils.getInicioPeriodo( referenciaBas, TimeUtils.TipoPeriodo.MES ) ) );
				Timestamp dtFimMes = TimeUtils.toTimestamp( TimeUtils.formataDDMMYYYY( TimeUtils.getFinalPeriodo( referenciaBas, TimeUtils.TipoPeriodo.MES ) ) );

                // With this parameter on, a dismissed employee whose TIPFOLHA is "O" or "C" has
                // the tomador window moved to the month of DTDEM. The day counting below still
                // uses ref.
                boolean paramTomador = MGECoreParameter.getParameterAsBoolean("mgepes.esocial.utiliza.tomador.epoca.desligamento");
				if(paramTomador) {
					if (funcionario.get("DTDEM") != null && !funcionario.get("DTDEM").isJsonNull() &&
							tipfolha != null && (tipfolha.equals("O") || tipfolha.equals("C"))) {
						Timestamp dtDem = TimeUtils.toTimestamp(funcionario.get("DTDEM").getAsString());
						dtIniMes = TimeUtils.toTimestamp(TimeUtils.formataDDMMYYYY(TimeUtils.getInicioPeriodo(dtDem, TimeUtils.TipoPeriodo.MES)));
						dtFimMes = TimeUtils.toTimestamp(TimeUtils.formataDDMMYYYY(TimeUtils.getFinalPeriodo(dtDem, TimeUtils.TipoPeriodo.MES)));
					}
				}

				// Old TFPTFOL rows are removed for ref, matched on REFERENCIABAS (or REFERENCIA
				// when that is null) and on REFERENCIA. insertTfol adds onto any row it finds, so
				// without this delete a second release would add the shares again.
				sqlDelTfol.setNamedParameter( "CODEMP", codEmp);
				sqlDelTfol.setNamedParameter( "CODFUNC", codFunc );
				sqlDelTfol.setNamedParameter( "REFERENCIA", ref);
				sqlDelTfol.executeUpdate();

				// TFPTVPS rows are deleted by REFERENCIABAS, the same reference insertTvps writes
				// under.
				sqlDelTvps.setNamedParameter( "CODEMP", codEmp );
				sqlDelTvps.setNamedParameter( "CODFUNC", codFunc );
				sqlDelTvps.setNamedParameter( "REFERENCIA", referenciaBas );
				sqlDelTvps.executeUpdate();

				// A period is taken when it started before the window start and is open or ends
				// after that start, or when it starts on or after the window start and either
				// starts by the window end or has no DTFIM.
				sqlTom.setNamedParameter( "CODEMP", codEmp );
				sqlTom.setNamedParameter( "CODFUNC", codFunc );
				sqlTom.setNamedParameter( "DTINICIO", dtIniMes);
				sqlTom.setNamedParameter( "DTFIM", dtFimMes);

				rsTom = sqlTom.executeQuery();

				// The list is reused per employee and cleared before loading the new rows.
				listTom.clear();
				while(rsTom.next()) {

					tomLine = new TomInfo();
					tomLine.setCodParc(rsTom.getBigDecimal("CODPARC"));
					tomLine.setDtInicio(rsTom.getTimestamp("DTINICIO"));
					tomLine.setDtFim(rsTom.getTimestamp("DTFIM"));

					listTom.add( tomLine );

				}

				if ( listTom.size() > 0 ) {

					for (j = 0; j < listTom.size(); j++) {

						if (listTom.get(j) != null) {

							// Each tomador period is clipped to the month of ref to count its days
							// in that month. Start in the month with a known end gives start to
							// end, or start to month end if the end falls later. The comparison
							// uses both the month and the year.
							if (LiberacaoFolhaEsocialHelper.mesmoMes(listTom.get(j).getDtInicio(), ref)
									&& listTom.get(j).getDtFim() != null) {

								if (LiberacaoFolhaEsocialHelper.mesmoMes(listTom.get(j).getDtFim(), ref)) {

									// Start and end both fall in ref's month, so the days run from
									// start to end.
									diferencaValAtual = TimeUtils.getDifference(listTom.get(j).getDtInicio(), listTom.get(j).getDtFim());

								} else {

									diferencaValAtual = TimeUtils.getDifference(listTom.get(j).getDtInicio(), TimeUtils.getFinalPeriodo(ref, TimeUtils.TipoPeriodo.MES));

								}

							} else if (!LiberacaoFolhaEsocialHelper.mesmoMes(listTom.get(j).getDtInicio(), ref)
									&& listTom.get(j).getDtFim() != null) {

								// A period that started before ref's month and has an end is
								// counted from the month's first day to its end, or over the whole
								// month when the end is later.
								if (LiberacaoFolhaEsocialHelper.mesmoMes(listTom.get(j).getDtFim(), ref)) {

									diferencaValAtual = TimeUtils.getDifference(TimeUtils.getInicioPeriodo(ref, TimeUtils.TipoPeriodo.MES), listTom.get(j).getDtFim());

								} else {

									diferencaValAtual = TimeUtils.getDifference(TimeUtils.getInicioPeriodo(ref, TimeUtils.TipoPeriodo.MES), TimeUtils.getFinalPeriodo(ref, TimeUtils.TipoPeriodo.MES));

								}

							} else if (!LiberacaoFolhaEsocialHelper.mesmoMes(listTom.get(j).getDtInicio(), ref)){

								// Open period that started before ref's month: the whole month
								// counts.
								diferencaValAtual = TimeUtils.getDifference(TimeUtils.getInicioPeriodo(ref, TimeUtils.TipoPeriodo.MES), TimeUtils.getFinalPeriodo(ref, TimeUtils.TipoPeriodo.MES));

							} else {

								// Open period that started inside ref's month: from its start to
								// the month end.
								diferencaValAtual = TimeUtils.getDifference(listTom.get(j).getDtInicio(), TimeUtils.getFinalPeriodo(ref, TimeUtils.TipoPeriodo.MES));

							}

							// The days are counted inclusively, so a full month gives all its days.
							diferencaValAtual++;

							// Proporção dos dias no tomador em relação aos dias do mês
							diffTomRef = BigDecimal.valueOf( (double) diferencaValAtual / qntDiasRef);

							// TFPTFOL receives both the request ref and REFERENCIABAS, and TFPTVPS
							// only REFERENCIABAS. Two periods with the same CODPARC make
							// insertTfol and insertTvps find the first period's rows and add to
							// them.
							insertTfol( codEmp, codFunc, ref, referenciaBas, diffTomRef, diferencaValAtual, listTom.get(j).getCodParc(), tpfol, jdbc );
							insertTvps( codEmp, codFunc, referenciaBas, diffTomRef, diferencaValAtual, listTom.get(j).getCodParc(), tpfol, jdbc );

							// Each entry is cleared and its slot nulled after use, and the null
							// check above skips nulled slots.
							listTom.get(j).destroyTom();
							listTom.set( j, null );

						}

					}

				} else {

					// With no tomador in the window, rows go under CODPARC 0 with a full share of
					// 1 and a fixed 30 days, whatever the month's length.
					insertTfol( codEmp, codFunc, ref, referenciaBas, BigDecimal.ONE, 30, BigDecimal.ZERO, tpfol, jdbc );
					insertTvps( codEmp, codFunc, referenciaBas, BigDecimal.ONE, 30, BigDecimal.ZERO, tpfol, jdbc );

				}

			}

		} catch (Exception e) {
			throw e;
		} finally {

			if (sqlTom != null) {
				try {
					NativeSql.releaseResources(sqlTom);
					sqlTom = null;
				} catch (Exception e) {
					sqlTom = null;
				}
			}

			if (sqlDelTfol != null) {
				try {
					NativeSql.releaseResources(sqlDelTfol);
					sqlDelTfol = null;
				} catch (Exception e) {
					sqlDelTfol = null;
				}
			}

			if (sqlDelTvps != null) {
				try {
					NativeSql.releaseResources(sqlDelTvps);
					sqlDelTvps = null;
				} catch (Exception e) {
					sqlDelTvps = null;
				}
			}

			if (rsTom != null) {
				try {
					rsTom.close();
					rsTom = null;
				} catch (Exception e) {
					rsTom = null;
				}
			}

		}

	}

	/**
	 * Picks the SEQUENCIA for a new TFPTFOL row built from the TFPFOL row under rsFol. Types
	 * outside TIPOS_FOLHA_FERIAS keep the TFPFOL value. Those three types are stored under ref,
	 * where rows from different TFPFOL references can meet, so the current maximum for the same
	 * event key and CODPARC at ref is checked first.
	 */
	private BigDecimal pegarSequenciaValidaTFOL(ResultSet rsFol, Timestamp ref, BigDecimal codParc, JdbcWrapper jdbc) throws Exception {
		if(!TIPOS_FOLHA_FERIAS.contains(rsFol.getString("TIPFOLHA"))) {
			return rsFol.getBigDecimal("SEQUENCIA");
		}
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(SEQUENCIA) SEQ FROM TFPTFOL ");
			sql.appendSql("WHERE REFERENCIA = :REFERENCIA AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPFOLHA = :TIPFOLHA ");
			sql.appendSql("  AND CODEVENTO = :CODEVENTO AND TIPEVENTO = :TIPEVENTO ");
			sql.appendSql("  AND CODPARC = :CODPARC ");
	
			sql.setNamedParameter("REFERENCIA", ref);
			sql.setNamedParameter("CODEMP", rsFol.getObject("CODEMP"));
			sql.setNamedParameter("CODFUNC", rsFol.getObject("CODFUNC"));
			sql.setNamedParameter("TIPFOLHA", rsFol.getObject("TIPFOLHA"));
			sql.setNamedParameter("CODEVENTO", rsFol.getObject("CODEVENTO"));
			sql.setNamedParameter("TIPEVENTO", rsFol.getObject("TIPEVENTO"));
			sql.setNamedParameter("CODPARC", codParc);
	
			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal seq = rs.getBigDecimal(1);
				// With TFPFOL sequence 1 and a stored maximum of 3, the result is 4. With 5
				// against 3, or with no stored rows, which makes MAX NULL, the TFPFOL value 5 is
				// kept.
				if(seq != null && seq.compareTo(rsFol.getBigDecimal("SEQUENCIA")) >= 0) {
					return seq.add(BigDecimal.ONE);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}
		return rsFol.getBigDecimal("SEQUENCIA");
	}


	/**
	 * Writes TFPTFOL rows for one employee, tomador and period share. If rows already exist for
	 * the tomador at the matching reference, each is replaced by one that adds percentTom and
	 * diasAv to its stored INDTOMADOR and QTDDIASAV. Otherwise every TFPFOL event of the month is
	 * inserted fresh with this period's share.
	 */
	private void insertTfol( BigDecimal codEmp, BigDecimal codFunc, Timestamp ref, Timestamp refBas, BigDecimal percentTom, int diasAv, BigDecimal codParc, String tpfol, JdbcWrapper jdbc  ) throws Exception {

		NativeSql     valTfol      = null;
		NativeSql     delTfol      = null;
		NativeSql     valorFol     = null;
		NativeSql     insTfol      = null;
		ResultSet     rsVal        = null;
		ResultSet     rsFol        = null;
		boolean inserirNovo = true;

		try {

			valTfol = new NativeSql( jdbc );
			// Types in TIPOS_FOLHA_FERIAS are looked up at refBas and other types at ref,
			// comparing against REFERENCIABAS or, when that is null, REFERENCIA.
			valTfol.appendSql("SELECT * FROM TFPTFOL WHERE NULLVALUE(REFERENCIABAS, REFERENCIA) = (CASE WHEN TIPFOLHA IN ('F', '1', '2') THEN :REFBAS ELSE :REF END)");
			valTfol.appendSql(" AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODPARC = :CODPARC AND (TIPFOLHA = :FOLHA OR :FOLHA = 'T')");
			valTfol.setNamedParameter("REF", ref);
			valTfol.setNamedParameter("REFBAS", refBas);
			valTfol.setNamedParameter("CODEMP", codEmp);
			valTfol.setNamedParameter("CODFUNC", codFunc);
			valTfol.setNamedParameter("CODPARC", codParc);
			valTfol.setNamedParameter("FOLHA", tpfol);
			rsVal = valTfol.executeQuery();


			while (rsVal.next()) {

				// One existing row is enough to switch the method into accumulating mode, so no
				// fresh insert runs afterwards.
				inserirNovo = false;

				//Verifica se existe um valor na TFPTFOL para a mesma referência da TFPFOL e se a sequencia da TFPFOL já está na TFPTFOL.
				valorFol = new NativeSql(jdbc);
				// The TFPFOL event must still exist for the month with the same CODEVENTO,
				// SEQUENCIA and TIPEVENTO. Stored rows with no such event are left as they are.
				valorFol.appendSql("SELECT * FROM TFPFOL FOL ");
				valorFol.appendSql("INNER JOIN TFPBAS BAS ON BAS.CODEMP = FOL.CODEMP AND BAS.CODFUNC = FOL.CODFUNC AND BAS.REFERENCIA = FOL.REFERENCIA AND BAS.TIPFOLHA = FOL.TIPFOLHA ");
				valorFol.appendSql("WHERE (CASE WHEN BAS.TIPFOLHA IN ('F', '1', '2') THEN truncMonth(BAS.DTPAGAMENTO) ELSE BAS.REFERENCIA END) = :REF ");
				valorFol.appendSql(" AND FOL.CODEMP = :CODEMP AND FOL.CODFUNC = :CODFUNC AND (FOL.TIPFOLHA = :FOLHA OR :FOLHA = 'T') ");
				valorFol.appendSql(" AND FOL.CODEVENTO = :CODEVENTO AND FOL.SEQUENCIA = :SEQUENCIA AND FOL.TIPEVENTO = :TIPEVENTO ");
				valorFol.setNamedParameter("REF", ref);
				valorFol.setNamedParameter("REFBAS", refBas);
				valorFol.setNamedParameter("CODEMP", codEmp);
				valorFol.setNamedParameter("CODFUNC", codFunc);
				valorFol.setNamedParameter("FOLHA", tpfol);
				valorFol.setNamedParameter("CODEVENTO", rsVal.getObject("CODEVENTO"));
				valorFol.setNamedParameter("SEQUENCIA", rsVal.getObject("SEQUENCIA"));
				valorFol.setNamedParameter("TIPEVENTO", rsVal.getObject("TIPEVENTO"));
				rsFol = valorFol.executeQuery();

				while (rsFol.next()) {

					//Insere valores na TFPTFOL apenas se todos os itens selecionados no filtro estiverem na TFPFOL.

					insTfol = new NativeSql( jdbc );
					delTfol = new NativeSql( jdbc );

					// The old row is matched by its base reference and by SEQUENCIABAS (or
					// SEQUENCIA when that is null), the same values the replacement keeps in
					// REFERENCIABAS and SEQUENCIABAS.
					delTfol.appendSql("DELETE FROM TFPTFOL");
					delTfol.appendSql("      WHERE     NULLVALUE(REFERENCIABAS, REFERENCIA) = :REF");
					delTfol.appendSql("            AND CODEMP = :CODEMP");
					delTfol.appendSql("            AND CODFUNC = :CODFUNC");
					delTfol.appendSql("            AND (TIPFOLHA = :FOLHA OR :FOLHA = 'T')");
					delTfol.appendSql("            AND CODEVENTO = :CODEVENTO");
					delTfol.appendSql("            AND NULLVALUE(SEQUENCIABAS, SEQUENCIA) = :SEQUENCIA");
					delTfol.appendSql("            AND TIPEVENTO = :TIPEVENTO");
					delTfol.appendSql("            AND CODPARC = :CODPARC");
					delTfol.setNamedParameter("REF", rsFol.getObject("REFERENCIA"));
					delTfol.setNamedParameter("CODEMP", rsFol.getObject("CODEMP"));
					delTfol.setNamedParameter("CODFUNC", rsFol.getObject("CODFUNC"));
					delTfol.setNamedParameter("FOLHA", rsFol.getObject("TIPFOLHA"));
					delTfol.setNamedParameter("CODEVENTO", rsFol.getObject("CODEVENTO"));
					delTfol.setNamedParameter("SEQUENCIA", rsFol.getObject("SEQUENCIA"));
					delTfol.setNamedParameter("TIPEVENTO", rsFol.getObject("TIPEVENTO"));
					delTfol.setNamedParameter("CODPARC", codParc);

					insTfol.appendSql("INSERT INTO TFPTFOL");
					insTfol.appendSql("   (REFERENCIA, REFERENCIABAS, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, ");
					insTfol.appendSql("    TIPEVENTO, SEQUENCIA, SEQUENCIABAS, CODPARC, VLREVENTO, INDICE, ");
					insTfol.appendSql("    UNIDADE, REFERENCIAORIG, TIPFOLHAORIG, SEQUENCIAORIG, ");
					insTfol.appendSql("    CODEVENTOORIG, CODEMPORIG, CODFUNCORIG, SEQROE, ");
					insTfol.appendSql("    INDTOMADOR, QTDDIASAV, DTALTER, CODUSU, CODFUNCPRINC)");
					insTfol.appendSql(" VALUES");
					insTfol.appendSql("   (:REF, :REFBAS, :CODEMP, :CODFUNC, :TIPFOLHA, :CODEVENTO, ");
					insTfol.appendSql("    :TIPEVENTO, :SEQUENCIA, :SEQUENCIABAS, :CODPARC, :VLREVENTO, :INDICE, ");
					insTfol.appendSql("    :UNIDADE, :REFERENCIAORIG, :TIPFOLHAORIG, :SEQUENCIAORIG, ");
					insTfol.appendSql("    :CODEVENTOORIG, :CODEMPORIG, :CODFUNCORIG, :SEQROE, ");
					insTfol.appendSql("    :INDTOMADOR, :QTDDIASAV, :DTALTER, :CODUSU, :CODFUNCPRINC)");
					// The three TIPOS_FOLHA_FERIAS codes are stored under the request month with
					// their TFPFOL reference kept in REFERENCIABAS. Other types use their TFPFOL
					// reference for both.
					if (TIPOS_FOLHA_FERIAS.contains(rsFol.getString("TIPFOLHA"))) {
						insTfol.setNamedParameter("REF", ref);
						insTfol.setNamedParameter("REFBAS", rsFol.getTimestamp("REFERENCIA"));
					} else {
						insTfol.setNamedParameter("REF", rsFol.getTimestamp("REFERENCIA"));
						insTfol.setNamedParameter("REFBAS", rsFol.getTimestamp("REFERENCIA"));
					}
					insTfol.setNamedParameter("CODEMP",           rsFol.getObject("CODEMP"));
					insTfol.setNamedParameter("CODFUNC",          rsFol.getObject("CODFUNC"));
					insTfol.setNamedParameter("TIPFOLHA",         rsFol.getObject("TIPFOLHA"));
					insTfol.setNamedParameter("CODEVENTO",        rsFol.getObject("CODEVENTO"));
					insTfol.setNamedParameter("TIPEVENTO",        rsFol.getObject("TIPEVENTO"));
					// The sequence is computed while the row to be replaced still exists, because
					// the delete below runs later.
					insTfol.setNamedParameter("SEQUENCIA",        pegarSequenciaValidaTFOL(rsFol, ref, codParc, jdbc));
					insTfol.setNamedParameter("SEQUENCIABAS",     rsFol.getObject("SEQUENCIA"));
					insTfol.setNamedParameter("INDICE",           rsFol.getObject("INDICE"));
					insTfol.setNamedParameter("UNIDADE",          rsFol.getObject("UNIDADE"));
					insTfol.setNamedParameter("REFERENCIAORIG",   rsFol.getObject("REFERENCIAORIG"));
					insTfol.setNamedParameter("TIPFOLHAORIG",     rsFol.getObject("TIPFOLHAORIG"));
					// In this path NULL origin keys are stored as zero. The fresh-insert path
					// passes them through unchanged.
					insTfol.setNamedParameter("SEQUENCIAORIG",    rsFol.getObject("SEQUENCIAORIG") == null ? BigDecimal.ZERO : rsFol.getObject("SEQUENCIAORIG"));
					insTfol.setNamedParameter("CODEVENTOORIG",    rsFol.getObject("CODEVENTOORIG") == null ? BigDecimal.ZERO : rsFol.getObject("CODEVENTOORIG"));
					insTfol.setNamedParameter("CODEMPORIG",       rsFol.getObject("CODEMPORIG") == null ? BigDecimal.ZERO : rsFol.getObject("CODEMPORIG"));
					insTfol.setNamedParameter("CODFUNCORIG",      rsFol.getObject("CODFUNCORIG") == null ? BigDecimal.ZERO : rsFol.getObject("CODFUNCORIG"));
					insTfol.setNamedParameter("SEQROE",           rsFol.getObject("SEQROE"));
					insTfol.setNamedParameter("CODUSU",           AuthenticationInfo.getCurrent().getUserID());
					insTfol.setNamedParameter("CODFUNCPRINC",     rsFol.getObject("CODFUNCPRINC"));
					insTfol.setNamedParameter("CODPARC",          codParc);
					// The event value is carried over from the stored row, not recomputed from
					// TFPFOL or scaled by the share.
					insTfol.setNamedParameter("VLREVENTO",        rsVal.getBigDecimal("VLREVENTO"));
					// Shares and days add up: a stored 0.3333 with 10 days plus a period of 0.5
					// with 15 days gives 0.8333 and 25.
					insTfol.setNamedParameter("INDTOMADOR",       rsVal.getBigDecimal("INDTOMADOR").add(percentTom));
					insTfol.setNamedParameter("QTDDIASAV",        rsVal.getInt("QTDDIASAV") + diasAv);
					insTfol.setNamedParameter("DTALTER",          TimeUtils.getNow());
					// The delete runs before the insert, so the replacement does not collide with
					// the row it replaces.
					delTfol.executeUpdate();
					insTfol.executeUpdate();

					// Each row's statements are released at once because new ones are created per
					// TFPFOL row.
					if(insTfol!=null) {
						try {
							NativeSql.releaseResources(insTfol);
						}catch(Exception e) {

						}
					}
					if(delTfol!=null) {
						try {
							NativeSql.releaseResources(delTfol);
						}catch(Exception e) {

						}
					}
				}
				if(valorFol!=null) {
					try {
						NativeSql.releaseResources(valorFol);
					}catch(Exception e) {

					}
				}
			}

			if (rsFol != null) {
				try {
					rsFol.close();
					rsFol = null;
				} catch (Exception e) {
					rsFol = null;
				}
			}

			// Sem registros anteriores na TFPTFOL para o tomador: insere a partir da TFPFOL
			if(inserirNovo) {
				// Loads every TFPFOL event of the employee for the month, using the same month
				// mapping as the TFPBAS queries, and inserts one TFPTFOL row per event for this
				// tomador.
				valorFol = new NativeSql(jdbc);
				valorFol.appendSql("SELECT * FROM TFPFOL FOL ");
				valorFol.appendSql("INNER JOIN TFPBAS BAS ON BAS.CODEMP = FOL.CODEMP AND BAS.CODFUNC = FOL.CODFUNC AND BAS.REFERENCIA = FOL.REFERENCIA AND BAS.TIPFOLHA = FOL.TIPFOLHA ");
				valorFol.appendSql("WHERE (CASE WHEN BAS.TIPFOLHA IN ('F', '1', '2') THEN truncMonth(BAS.DTPAGAMENTO) ELSE BAS.REFERENCIA END) = :REF ");
				valorFol.appendSql("  AND FOL.CODEMP = :CODEMP AND FOL.CODFUNC = :CODFUNC AND (FOL.TIPFOLHA = :FOLHA OR :FOLHA = 'T')");
				valorFol.setNamedParameter("REF", ref);
				valorFol.setNamedParameter("REFBAS", refBas);
				valorFol.setNamedParameter("CODEMP", codEmp);
				valorFol.setNamedParameter("CODFUNC", codFunc);
				valorFol.setNamedParameter("FOLHA", tpfol);
				rsFol = valorFol.executeQuery();

				while (rsFol.next()) {
					insTfol = new NativeSql( jdbc );

					insTfol.appendSql("INSERT INTO TFPTFOL");
					insTfol.appendSql("   (REFERENCIA, REFERENCIABAS, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, ");
					insTfol.appendSql("    TIPEVENTO, SEQUENCIA, SEQUENCIABAS, CODPARC, VLREVENTO, INDICE, ");
					insTfol.appendSql("    UNIDADE, REFERENCIAORIG, TIPFOLHAORIG, SEQUENCIAORIG, ");
					insTfol.appendSql("    CODEVENTOORIG, CODEMPORIG, CODFUNCORIG, SEQROE, ");
					insTfol.appendSql("    INDTOMADOR, QTDDIASAV, DTALTER, CODUSU, CODFUNCPRINC)");
					insTfol.appendSql(" VALUES");
					insTfol.appendSql("   (:REF, :REFBAS, :CODEMP, :CODFUNC, :TIPFOLHA, :CODEVENTO, ");
					insTfol.appendSql("    :TIPEVENTO, :SEQUENCIA, :SEQUENCIABAS, :CODPARC, :VLREVENTO, :INDICE, ");
					insTfol.appendSql("    :UNIDADE, :REFERENCIAORIG, :TIPFOLHAORIG, :SEQUENCIAORIG, ");
					insTfol.appendSql("    :CODEVENTOORIG, :CODEMPORIG, :CODFUNCORIG, :SEQROE, ");
					insTfol.appendSql("    :INDTOMADOR, :QTDDIASAV, :DTALTER, :CODUSU, :CODFUNCPRINC)");
					if (TIPOS_FOLHA_FERIAS.contains(rsFol.getString("TIPFOLHA"))) {
						insTfol.setNamedParameter("REF", ref);
						insTfol.setNamedParameter("REFBAS", rsFol.getObject("REFERENCIA"));
					} else {
						insTfol.setNamedParameter("REF", rsFol.getObject("REFERENCIA"));
						insTfol.setNamedParameter("REFBAS", rsFol.getObject("REFERENCIA"));
					}
					insTfol.setNamedParameter("CODEMP", rsFol.getObject("CODEMP"));
					insTfol.setNamedParameter("CODFUNC", rsFol.getObject("CODFUNC"));
					insTfol.setNamedParameter("TIPFOLHA", rsFol.getObject("TIPFOLHA"));
					insTfol.setNamedParameter("CODEVENTO", rsFol.getObject("CODEVENTO"));
					insTfol.setNamedParameter("TIPEVENTO", rsFol.getObject("TIPEVENTO"));
					insTfol.setNamedParameter("SEQUENCIA", pegarSequenciaValidaTFOL(rsFol, ref, codParc, jdbc));
					insTfol.setNamedParameter("SEQUENCIABAS", rsFol.getObject("SEQUENCIA"));
					insTfol.setNamedParameter("INDICE", rsFol.getObject("INDICE"));
					insTfol.setNamedParameter("UNIDADE", rsFol.getObject("UNIDADE"));
					insTfol.setNamedParameter("REFERENCIAORIG", rsFol.getObject("REFERENCIAORIG"));
					insTfol.setNamedParameter("TIPFOLHAORIG", rsFol.getObject("TIPFOLHAORIG"));
					insTfol.setNamedParameter("SEQUENCIAORIG", rsFol.getObject("SEQUENCIAORIG"));
					insTfol.setNamedParameter("CODEVENTOORIG", rsFol.getObject("CODEVENTOORIG"));
					insTfol.setNamedParameter("CODEMPORIG", rsFol.getObject("CODEMPORIG"));
					insTfol.setNamedParameter("CODFUNCORIG", rsFol.getObject("CODFUNCORIG"));
					insTfol.setNamedParameter("SEQROE", rsFol.getObject("SEQROE"));
					insTfol.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
					insTfol.setNamedParameter("CODFUNCPRINC", rsFol.getObject("CODFUNCPRINC"));
					insTfol.setNamedParameter("CODPARC", codParc);
					// In a fresh insert the full TFPFOL value is stored. Only INDTOMADOR and
					// QTDDIASAV carry this period's share.
					insTfol.setNamedParameter("VLREVENTO", rsFol.getBigDecimal("VLREVENTO"));
					insTfol.setNamedParameter("INDTOMADOR", percentTom);
					insTfol.setNamedParameter("QTDDIASAV", diasAv);
					insTfol.setNamedParameter("DTALTER", TimeUtils.getNow());
					insTfol.executeUpdate();

					if(insTfol!=null) {
						try {
							NativeSql.releaseResources(insTfol);
						}catch(Exception e) {

						}
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {

			if (valTfol != null) {
				try {
					NativeSql.releaseResources(valTfol);
					valTfol = null;
				} catch (Exception e) {
					valTfol = null;
				}
			}
			if (delTfol != null) {
				try {
					NativeSql.releaseResources(delTfol);
					delTfol = null;
				} catch (Exception e) {
					delTfol = null;
				}
			}
			if (valorFol != null) {
				try {
					NativeSql.releaseResources(valorFol);
					valorFol = null;
				} catch (Exception e) {
					valorFol = null;
				}
			}
			if (insTfol != null) {
				try {
					NativeSql.releaseResources(insTfol);
					insTfol = null;
				} catch (Exception e) {
					insTfol = null;
				}
			}
			if (rsVal != null) {
				try {
					rsVal.close();
					rsVal = null;
				} catch (Exception e) {
					rsVal = null;
				}
			}
			if (rsFol != null) {
				try {
					rsFol.close();
					rsFol = null;
				} catch (Exception e) {
					rsFol = null;
				}
			}

		}

	}

	/**
	 * Writes TFPTVPS rows for one employee, tomador and share at the given reference. Existing
	 * rows for the tomador are replaced with their VALOR, INDTOMADOR and QTDDIASAV increased by
	 * this period. Otherwise each TFPVPS row of the reference is copied with its VALOR scaled by
	 * the share.
	 */
	public void insertTvps( BigDecimal codEmp, BigDecimal codFunc, Timestamp ref, BigDecimal percentTom, int diasAv, BigDecimal codParc, String tpfol, JdbcWrapper jdbc ) throws Exception {

		NativeSql     valTvps    = null;
		NativeSql     delTvps    = null;
		NativeSql     valorVps   = null;
		NativeSql     insTvps    = null;
		ResultSet     rsVal      = null;
		ResultSet     rsVps      = null;
		boolean inserirNovo      = true;

		try {

			valTvps = new NativeSql( jdbc );

			// "T" in tpfol matches rows of any payroll type.
			valTvps.appendSql("SELECT * FROM TFPTVPS WHERE REFERENCIA = :REF AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODPARC = :CODPARC AND (TIPFOLHA = :FOLHA OR :FOLHA = 'T')");

			valTvps.setNamedParameter( "REF",     ref );
			valTvps.setNamedParameter( "CODEMP",  codEmp );
			valTvps.setNamedParameter( "CODFUNC", codFunc );
			valTvps.setNamedParameter( "CODPARC", codParc );
			valTvps.setNamedParameter( "FOLHA",   tpfol );

			rsVal = valTvps.executeQuery();


			while (rsVal.next()) {

				inserirNovo = false;

				valorVps = new NativeSql(jdbc);

				// Only the TFPVPS row with the stored row's CODCONVENIO and SEQUENCIA leads to a
				// replacement. Without it the stored row stays as it is.
				valorVps.appendSql("SELECT * FROM TFPVPS WHERE REFERENCIA = :REF AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND (TIPFOLHA = :FOLHA OR :FOLHA = 'T') AND CODCONVENIO = :CODCONVENIO AND SEQUENCIA = :SEQUENCIA");

				valorVps.setNamedParameter("REF", ref);
				valorVps.setNamedParameter("CODEMP", codEmp);
				valorVps.setNamedParameter("CODFUNC", codFunc);
				valorVps.setNamedParameter("FOLHA", tpfol);
				valorVps.setNamedParameter("CODCONVENIO", rsVal.getObject("CODCONVENIO"));
				valorVps.setNamedParameter("SEQUENCIA", rsVal.getObject("SEQUENCIA"));

				rsVps = valorVps.executeQuery();



				while (rsVps.next()) {

					insTvps = new NativeSql( jdbc );

					delTvps = new NativeSql( jdbc );

					delTvps.appendSql("DELETE FROM TFPTVPS");
					delTvps.appendSql("      WHERE     REFERENCIA = :REF");
					delTvps.appendSql("            AND CODEMP = :CODEMP");
					delTvps.appendSql("            AND CODFUNC = :CODFUNC");
					delTvps.appendSql("            AND (TIPFOLHA = :FOLHA OR :FOLHA = 'T')");
					delTvps.appendSql("            AND CODCONVENIO = :CODCONVENIO");
					delTvps.appendSql("            AND SEQUENCIA = :SEQUENCIA");
					delTvps.appendSql("            AND CODPARC = :CODPARC");
					// The delete key comes from the stored TFPTVPS row, which the insert then
					// replaces.
					delTvps.setNamedParameter( "REF",          rsVal.getObject("REFERENCIA") );
					delTvps.setNamedParameter( "CODEMP",       rsVal.getObject("CODEMP") );
					delTvps.setNamedParameter( "CODFUNC",      rsVal.getObject("CODFUNC") );
					delTvps.setNamedParameter( "FOLHA",        rsVal.getObject("TIPFOLHA") );
					delTvps.setNamedParameter( "CODCONVENIO",  rsVal.getObject("CODCONVENIO") );
					delTvps.setNamedParameter( "SEQUENCIA",    rsVal.getObject("SEQUENCIA") );
					delTvps.setNamedParameter( "CODPARC",      codParc );

					insTvps.appendSql("INSERT INTO TFPTVPS (CODEMP, CODFUNC, REFERENCIA, SEQUENCIA, CODCONVENIO,");
					insTvps.appendSql("                     TIPFOLHA, CODPARC, VALOR, INDTOMADOR, DTALTER,");
					insTvps.appendSql("                     QTDDIASAV, CODUSU, REFERENCIAVPS, CODFUNCPRINC)");
					insTvps.appendSql(" VALUES (:CODEMP, :CODFUNC, :REFERENCIA, :SEQUENCIA, :CODCONVENIO,");
					insTvps.appendSql("         :TIPFOLHA, :CODPARC, :VALOR, :INDTOMADOR, :DTALTER,");
					insTvps.appendSql("         :QTDDIASAV, :CODUSU, :REFERENCIAVPS, :CODFUNCPRINC)");
					insTvps.setNamedParameter( "CODEMP",          rsVps.getObject("CODEMP") );
					insTvps.setNamedParameter( "CODFUNC",         rsVps.getObject("CODFUNC") );
					insTvps.setNamedParameter( "REFERENCIA",      rsVps.getObject("REFERENCIA") );
					insTvps.setNamedParameter( "SEQUENCIA",       rsVps.getObject("SEQUENCIA") );
					insTvps.setNamedParameter( "CODCONVENIO",     rsVps.getObject("CODCONVENIO") );
					insTvps.setNamedParameter( "TIPFOLHA",        rsVps.getObject("TIPFOLHA") );
					insTvps.setNamedParameter( "CODPARC",         codParc );
					// VALOR grows by its own amount times the share, cut to two decimals: a stored
					// 100.00 with a share of 0.5 becomes 100.00 + 50.00 = 150.00.
					insTvps.setNamedParameter( "VALOR",           rsVal.getBigDecimal("VALOR").add( rsVal.getBigDecimal("VALOR").multiply(percentTom).setScale(2, RoundingMode.DOWN) ) );
					insTvps.setNamedParameter( "INDTOMADOR",      rsVal.getBigDecimal("INDTOMADOR").add(percentTom) );
					insTvps.setNamedParameter( "DTALTER",         TimeUtils.getNow() );
					// Day counts add up the same way as in TFPTFOL, for example 10 stored plus 15
					// giving 25.
					insTvps.setNamedParameter( "QTDDIASAV",       rsVal.getInt("QTDDIASAV") + diasAv );
					insTvps.setNamedParameter( "CODUSU",          AuthenticationInfo.getCurrent().getUserID() );
					insTvps.setNamedParameter( "REFERENCIAVPS",   rsVal.getObject("REFERENCIAVPS") );
					insTvps.setNamedParameter( "CODFUNCPRINC",    rsVal.getObject("CODFUNCPRINC") );
					delTvps.executeUpdate();
					insTvps.executeUpdate();

					if(insTvps != null ){
						try {
							NativeSql.releaseResources(insTvps);
						} catch (Exception ignored) {
						}
					}
					if(delTvps != null ){
						try {
							NativeSql.releaseResources(delTvps);
						} catch (Exception ignored) {
						}
					}

				}

			}

			if(valTvps != null ){
				try {
					NativeSql.releaseResources(valTvps);
				} catch (Exception ignored) {
				}
			}

			if (rsVps != null) {
				try {
					rsVps.close();
					rsVps = null;
				} catch (Exception e) {
					rsVps = null;
				}
			}


			// Sem registros anteriores na TFPTVPS para o tomador: insere a partir da TFPVPS
			if(inserirNovo) {
				valorVps = new NativeSql(jdbc);
				// No stored rows for this tomador: copy every TFPVPS row of the employee at this
				// reference.
				valorVps.appendSql("SELECT * FROM TFPVPS WHERE REFERENCIA = :REF AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND (TIPFOLHA = :FOLHA OR :FOLHA = 'T')");
				valorVps.setNamedParameter("REF", ref);
				valorVps.setNamedParameter("CODEMP", codEmp);
				valorVps.setNamedParameter("CODFUNC", codFunc);
				valorVps.setNamedParameter("FOLHA", tpfol);
				rsVps = valorVps.executeQuery();

				while (rsVps.next()) {
					insTvps = new NativeSql( jdbc );
					insTvps.appendSql("INSERT INTO TFPTVPS (CODEMP, CODFUNC, REFERENCIA, SEQUENCIA, CODCONVENIO,");
					insTvps.appendSql("                     TIPFOLHA, CODPARC, VALOR, INDTOMADOR, DTALTER,");
					insTvps.appendSql("                     QTDDIASAV, CODUSU, REFERENCIAVPS, CODFUNCPRINC)");
					insTvps.appendSql(" VALUES (:CODEMP, :CODFUNC, :REFERENCIA, :SEQUENCIA, :CODCONVENIO,");
					insTvps.appendSql("         :TIPFOLHA, :CODPARC, :VALOR, :INDTOMADOR, :DTALTER,");
					insTvps.appendSql("         :QTDDIASAV, :CODUSU, :REFERENCIAVPS, :CODFUNCPRINC)");

					insTvps.setNamedParameter( "CODEMP",          rsVps.getObject("CODEMP") );
					insTvps.setNamedParameter( "CODFUNC",         rsVps.getObject("CODFUNC") );
					insTvps.setNamedParameter( "REFERENCIA",      rsVps.getObject("REFERENCIA") );
					insTvps.setNamedParameter( "SEQUENCIA",       rsVps.getObject("SEQUENCIA") );
					insTvps.setNamedParameter( "CODCONVENIO",     rsVps.getObject("CODCONVENIO") );
					insTvps.setNamedParameter( "TIPFOLHA",        rsVps.getObject("TIPFOLHA") );
					insTvps.setNamedParameter( "CODPARC",         codParc );
					// VALOR is scaled and truncated toward zero to two decimals, for example
					// 200.00 × 0.36666666666666664 = 73.333… stored as 73.33.
					insTvps.setNamedParameter( "VALOR",           rsVps.getBigDecimal("VALOR").multiply(percentTom).  setScale(2, RoundingMode.DOWN) );
					insTvps.setNamedParameter( "INDTOMADOR",      percentTom );
					insTvps.setNamedParameter( "DTALTER",         TimeUtils.getNow() );
					insTvps.setNamedParameter( "QTDDIASAV",       diasAv );
					insTvps.setNamedParameter( "CODUSU",          AuthenticationInfo.getCurrent().getUserID() );
					// REFERENCIAVPS and CODFUNCPRINC take the TFPVPS row's own REFERENCIA and
					// CODFUNC.
					insTvps.setNamedParameter( "REFERENCIAVPS",   rsVps.getObject("REFERENCIA") );
					insTvps.setNamedParameter( "CODFUNCPRINC",    rsVps.getObject("CODFUNC") );
					insTvps.executeUpdate();

					if(insTvps != null ){
						try {
							NativeSql.releaseResources(insTvps);
						} catch (Exception ignored) {
						}
					}

				}
			}
		} catch (Exception e) {
			throw e;
		} finally {

			if (valTvps != null) {
				try {
					NativeSql.releaseResources(valTvps);
					valTvps = null;
				} catch (Exception e) {
					valTvps = null;
				}
			}

			if (delTvps != null) {
				try {
					NativeSql.releaseResources(delTvps);
					delTvps = null;
				} catch (Exception e) {
					delTvps = null;
				}
			}
			if (valorVps != null) {
				try {
					NativeSql.releaseResources(valorVps);
					valorVps = null;
				} catch (Exception e) {
					valorVps = null;
				}
			}
			if (insTvps != null) {
				try {
					NativeSql.releaseResources(insTvps);
					insTvps = null;
				} catch (Exception e) {
					insTvps = null;
				}
			}
			if (rsVal != null) {
				try {
					rsVal.close();
					rsVal = null;
				} catch (Exception e) {
					rsVal = null;
				}
			}
			if (rsVps != null) {
				try {
					rsVps.close();
					rsVps = null;
				} catch (Exception e) {
					rsVps = null;
				}
			}

		}

	}

	/**
	 * Reverses a release for the listed employees and month. It sets LIBESOCIAL to 'N' on the
	 * matching TFPBAS rows and deletes their TFPPEN rows, using the same month mapping and
	 * payroll-type wildcard as the release. TFPTFOL and TFPTVPS are not touched. Failures give an
	 * error response and mark the context rollback-only.
	 */
	public void bloquearDadosESocial(ServiceContext ctx) throws Exception {
		
		SessionHandle hnd                    = null;
		JdbcWrapper jdbc                     = null;
		JsonObject response                  = new JsonObject();
		NativeSql sqlUpdate                  = null;
		NativeSql sqlDelete                  = null;
		
		try {
			
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			sqlUpdate = new NativeSql(jdbc);

			final JsonObject requestBody      = ctx.getJsonRequestBody();
			Timestamp referencia              = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			JsonArray funcionarios            = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");
			String tipoFolha 		          = JsonUtils.getString(requestBody, "TIPOFOLHA");
			
			//Regra inversa da Liberar dados para eSocial
			sqlUpdate.appendSql("UPDATE TFPBAS SET LIBESOCIAL = 'N' WHERE (");
			// Employee pairs are written into the SQL as literals joined by OR. Two employees give
			// WHERE (( CODFUNC = 10 AND CODEMP = 1 ) OR ( CODFUNC = 11 AND CODEMP = 1 )), with the
			// month filter appended after the closing parenthesis.
			for(int i = 0; i < funcionarios.size(); i++){
				sqlUpdate.appendSql("( ");
				sqlUpdate.appendSql("CODFUNC = ");
				sqlUpdate.appendSql(funcionarios.get(i).getAsJsonObject().get("CODFUNC").getAsBigDecimal().toPlainString());
				sqlUpdate.appendSql(" AND ");
				sqlUpdate.appendSql("CODEMP = ");
				sqlUpdate.appendSql(funcionarios.get(i).getAsJsonObject().get("CODEMP").getAsBigDecimal().toPlainString());
				sqlUpdate.appendSql(" )");
				if(i != funcionarios.size()-1) sqlUpdate.appendSql(" OR ");
			}
			sqlUpdate.appendSql(") AND (CASE WHEN TIPFOLHA IN ('F', '1', '2') THEN truncMonth(DTPAGAMENTO) ELSE REFERENCIA END) = :REFERENCIA");
			sqlUpdate.appendSql(" AND (TIPFOLHA = :TIPFOLHA OR :TIPFOLHA = 'T')");
			sqlUpdate.setNamedParameter("TIPFOLHA", tipoFolha);
			sqlUpdate.setNamedParameter("REFERENCIA", referencia);
			sqlUpdate.executeUpdate();
			
			//Deletando da TFPPEN os pensionistas liberados dos funcionários.
			sqlDelete = new NativeSql(jdbc);
			// TFPPEN is filtered on its own TIPFOLHA, DTPAGAMENTO and REFERENCIA, which the
			// release filled from TFPBAS, so the same month mapping finds the rows it wrote.
			sqlDelete.appendSql("DELETE FROM TFPPEN WHERE (");
			for(int i = 0; i < funcionarios.size(); i++){
				sqlDelete.appendSql("( ");
				sqlDelete.appendSql("CODFUNC = ");
				sqlDelete.appendSql(funcionarios.get(i).getAsJsonObject().get("CODFUNC").getAsBigDecimal().toPlainString());
				sqlDelete.appendSql(" AND ");
				sqlDelete.appendSql("CODEMP = ");
				sqlDelete.appendSql(funcionarios.get(i).getAsJsonObject().get("CODEMP").getAsBigDecimal().toPlainString());
				sqlDelete.appendSql(" )");
				if(i != funcionarios.size()-1) sqlDelete.appendSql(" OR ");
			}
			sqlDelete.appendSql(") AND (CASE WHEN TIPFOLHA IN ('F', '1', '2') THEN truncMonth(DTPAGAMENTO) ELSE REFERENCIA END) = :REFERENCIA ");
			sqlDelete.appendSql(" AND (TIPFOLHA = :TIPFOLHA OR :TIPFOLHA = 'T')");
			sqlDelete.setNamedParameter("TIPFOLHA", tipoFolha);
			sqlDelete.setNamedParameter("REFERENCIA", referencia);
			sqlDelete.executeUpdate();
			
			response = FolhaReturnObject.createSuccessReturnObject();
			response.addProperty("SUCESS", true);
			
		} catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject( "#Falha# ao bloquear dados liberados para eSocial", e );
			if(this.context != null) this.context.setRollbackOnly();
			return;
		} finally {
			
			ctx.setJsonResponse(response);
			
			JapeSession.close(hnd);
			
			if(sqlUpdate != null) {
				NativeSql.releaseResources(sqlUpdate);
				sqlUpdate = null;
			}
			if(sqlDelete != null) {
				NativeSql.releaseResources(sqlDelete);
				sqlDelete = null;
			}
			if (jdbc != null) jdbc.closeSession();
			
		}

	}
	
	/**
	 * Holds one TFPTOM row for gerarTfol: the tomador CODPARC and the period from DTINICIO to
	 * DTFIM, where a null DTFIM means the period is still open.
	 */
	private class TomInfo {

		Timestamp dtInicio;
		Timestamp dtFim;
		BigDecimal codParc;
		
		/**
		 * Drops the references once gerarTfol has written the rows for this period.
		 */
		private void destroyTom() {
			
			this.dtInicio = null;
			this.dtFim = null;
			this.codParc = null;
			
		}
		
		public Timestamp getDtInicio() {
			return dtInicio;
		}
		public void setDtInicio(Timestamp dtInicio) {
			this.dtInicio = dtInicio;
		}
		public Timestamp getDtFim() {
			return dtFim;
		}
		public void setDtFim(Timestamp dtFim) {
			this.dtFim = dtFim;
		}
		public BigDecimal getCodParc() {
			return codParc;
		}
		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}
		
	}

}
