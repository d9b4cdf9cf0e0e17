package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollPersister;
import br.com.meldaria.pes.model.folha.domain.AvisoPrevio;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.ejb.SessionBean;

public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

	public void salvaAvisoPrevio (ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject dadosAvi = null;
			
			if (requestBody.has("dadosAvi")) {
				dadosAvi = JsonUtils.getJsonObject(requestBody, "dadosAvi");
			}

			BigDecimal codEmp = dadosAvi.get("CODEMP").getAsBigDecimal();
			BigDecimal codFunc = dadosAvi.get("CODFUNC").getAsBigDecimal();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

			Timestamp dtAviso = JsonUtils.getTimestamp(dadosAvi, "DTAVISO");
			Timestamp dtFimAviso = JsonUtils.getTimestamp(dadosAvi, "DTFIMAVISO");
			Timestamp dtNotificacao = JsonUtils.getTimestamp(dadosAvi, "DTNOTIFICACAO");
			Timestamp dtQuitacao = JsonUtils.getTimestamp(dadosAvi, "DTQUITACAO");
			Timestamp dtHomologa = JsonUtils.getTimestamp(dadosAvi, "DTHOMOLOGA");
			String iniciativa = JsonUtils.getString(dadosAvi, "INICIATIVA");
			
			BigDecimal codTpr = JsonUtils.getBigDecimal(dadosAvi, "CODTPR");
			BigDecimal tipAviso = JsonUtils.getBigDecimal(dadosAvi, "TIPAVISO");
			BigDecimal diasAviso = JsonUtils.getBigDecimal(dadosAvi, "DIASAVISO");
			BigDecimal indCumprParc = JsonUtils.getBigDecimal(dadosAvi, "INDCUMPRPARC");
			BigDecimal sequencia = JsonUtils.getBigDecimal(dadosAvi, "SEQUENCIA");
			BigDecimal fgtsSaldo = JsonUtils.getBigDecimal(dadosAvi, "FGTSSALDO");

			AvisoPrevio aviso = null;

			String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
			Map<String, Object> wParams = new HashMap<>();
			wParams.put("CODEMP", codEmp);
			wParams.put("CODFUNC", codFunc);

			// With no SEQUENCIA in the request a new one is generated for this CODEMP/CODFUNC.
			// With a SEQUENCIA that has no stored row, line 91 also generates a new one, so a
			// record is never saved under the sequence the client sent.
			if (sequencia == null) {
				sequencia = FolhaUtils.getNewId(jdbc, "TFPAVI", "SEQUENCIA", where, wParams);
				aviso = new AvisoPrevio(codEmp, codFunc, sequencia);
			} else {
				aviso = AvisoPrevio.findByPK(jdbc, codEmp, codFunc, sequencia);
			}

			if (aviso == null) {
				sequencia = FolhaUtils.getNewId(jdbc, "TFPAVI", "SEQUENCIA", where, wParams);
				aviso = new AvisoPrevio(codEmp, codFunc, sequencia);
			}

			aviso.setDTAVISO(dtAviso);
			aviso.setDTFIMAVISO(dtFimAviso);
			aviso.setDTNOTIFICACAO(dtNotificacao);
			aviso.setDTQUITACAO(dtQuitacao);
			aviso.setDTHOMOLOGA(dtHomologa);
			aviso.setINICIATIVA(iniciativa);
			aviso.setCODTPR(codTpr);
			aviso.setTIPAVISO(tipAviso);
			aviso.setDIASAVISO(diasAviso);
			aviso.setINDCUMPRPARC(indCumprParc);
			aviso.setFGTSSALDO(fgtsSaldo);

			// The user is overwritten only when a current user exists and differs from the stored
			// one, or when none is stored. A null current user keeps the previous CODUSU.
			if ((codUsu != null && aviso.getCODUSU() != null && codUsu.compareTo(aviso.getCODUSU()) != 0) || (codUsu != null && aviso.getCODUSU() == null)) {
			    aviso.setCODUSU(codUsu);
            }
			// DTALTER is refreshed on every save, even when no field changed.
			aviso.setDTALTER(TimeUtils.getNow());

			aviso.saveOrUpdate(jdbc);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
			
		} finally {
			// The JDBC session is closed before the Jape session that was opened first, in reverse
			// order of opening.
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
			}
			if (hnd != null) {
				JapeSession.close(hnd);
				hnd = null;
			}
			// This runs even after an exception, and the response is always an empty object.
			// Errors reach the caller only through the rethrow at line 117.
			ctx.setJsonResponse(result);
		}
	}

	public void atualizaPLS (ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject resultJson = null;

		if (!requestBody.has("funcionarios") && !requestBody.has("tipoFol") && !requestBody.has("dataRef")) {
			if (!requestBody.has("funcionarios")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00743", new Exception("Lista de Funcionários não preenchida."));
			} else if (!requestBody.has("tipoFol")){
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00744", new Exception("Tipo de Folha não informado."));
			} else if (!requestBody.has("dataRef")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00745", new Exception("Referência não informada."));
			}
		}
		
		JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");
		String tipoFol = JsonUtils.getString(requestBody, "tipoFol");
		Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
		
		// When "funcionarios" is absent, nothing is written to the response.
		if (funcionarios != null) {
			try {
				Iterator<JsonElement> funcionariosIterator = funcionarios.iterator();
				PayrollPersister persister = new PayrollPersister();

				while (funcionariosIterator.hasNext()) {
					JsonObject f = (JsonObject) funcionariosIterator.next();

					BigDecimal codEmp = JsonUtils.getBigDecimal(f, "CODEMP");
					BigDecimal codFunc = JsonUtils.getBigDecimal(f, "CODFUNC");

					// Items missing CODEMP or CODFUNC are skipped silently.
					if (codEmp != null && codFunc != null) {
						ArrayList<Payroll> lista = persister.recover(codEmp, codFunc, dataRef, tipoFol);
						// Each recovered payroll has its plan values deleted before they are saved
						// again. This order keeps a recalculation from duplicating health-plan
						// values.
						for (Payroll item : lista){
							PayrollPersister.deletaValoresPlanoSaude(item);
							PayrollPersister.salvaValoresPlanoSaude(item);
						}
					}
				}
				
			 	resultJson = FolhaReturnObject.createSuccessReturnObject();
			} catch (Exception e) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível confirmar a folha de pagamento!", e);
				if (context != null) {
					context.setRollbackOnly();
				}
			} finally {
				ctx.
				setJsonResponse(resultJson);
			}
		}
	}

	/**
	 * Lists an employee's convocations as rows of {descricao, value} columns. Any failure is
	 * reported as an error object in the response instead of being thrown.
	 */
	public void getConvocacoes(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            Timestamp datRef = JsonUtils.getTimestamp(requestBody, "DATREF");

			JsonArray json = FolhaUtils.getConvocacoes(codEmp, codFunc, datRef);
			JsonArray convocacoes = new JsonArray();

			for(JsonElement e : json) {
                JsonArray cols = new JsonArray();
				JsonObject item = (JsonObject) e;
				
				cols.add(coluna("Código", JsonUtils.getBigDecimal(item, "CODCONV")));
				cols.add(coluna("Descrição", JsonUtils.getString(item, "DESCRCONV")));
				cols.add(coluna("Início", JsonUtils.getTimestamp(item, "DTINICIO")));
				cols.add(coluna("Fim", JsonUtils.getTimestamp(item, "DTFIM")));
                
				convocacoes.add(cols);
			}

			result.add("convocacoes", convocacoes);
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os dados de convocação.", e);
			
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Builds the same row/column layout as getConvocacoes for union conventions whose reajuste
	 * falls in the month of DATREF.
	 */
	public void getSindicatos(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			Timestamp datRef = JsonUtils.getTimestamp(requestBody, "DATREF");

			JsonArray json = this.getSindicatos(datRef);
			JsonArray sindicatos = new JsonArray();

			for(JsonElement e : json) {
                JsonArray cols = new JsonArray();
				JsonObject item = (JsonObject) e;
				
				cols.add(coluna("Código", JsonUtils.getBigDecimal(item, "CODSIND")));
				cols.add(coluna("Sindicato", JsonUtils.getString(item, "NOMESIND")));
				cols.add(coluna("Data Base", JsonUtils.getTimestamp(item, "DTDATABASE")));
				cols.add(coluna("Dt. Assinatura", JsonUtils.getTimestamp(item, "DTASSINATURA")));
				cols.add(coluna("Ref. Reajuste", JsonUtils.getTimestamp(item, "DTREAJUSTE")));
				cols.add(coluna("Percentual", JsonUtils.getBigDecimal(item, "PERCCNV")));
                cols.add(coluna("Dt. Ref. Salário Base", JsonUtils.getTimestamp(item, "DTREFSALBASE")));
                cols.add(coluna("Sequência", JsonUtils.getString(item, "SEQUENCIA")));
                cols.add(coluna("Processo", JsonUtils.getString(item, "PROCESSO")));
                
				sindicatos.add(cols);
			}

			result.add("sindicatos", sindicatos);
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os dados de convocação.", e);
			
		} finally {
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Formats a value for a grid column. BigDecimal and String values are copied as they are, and
	 * Timestamp values become dd/MM/yyyy text. Any other type, including null, leaves the "value"
	 * property out. A formatter is created on each call, so no SimpleDateFormat instance is shared
	 * between threads.
	 */
	JsonObject coluna(String descricao, Object value) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		JsonObject result = new JsonObject();
		result.addProperty("descricao", descricao);
		
		if (value instanceof BigDecimal)
			result.addProperty("value", (BigDecimal) value);
			
		if (value instanceof String)
			result.addProperty("value", (String) value);
		
		if (value instanceof Timestamp)
			result.addProperty("value", sdf.format((Timestamp) value));

		return result;
	}

	/**
	 * Returns sindical reajuste conventions in the one-month window that still apply to at least
	 * one employee occurrence, ordered by DTDATABASE.
	 */
	private JsonArray getSindicatos(Timestamp datRef) throws Exception {
        JsonArray result = new JsonArray();

        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            sql = new NativeSql(jdbc);

			Timestamp referencia = datRef;
			// The reajuste window is half-open, [datRef, datRef + 1 month). For example, a datRef
			// on the first day of a month covers exactly that month. Both this query and
			// subSelectSequencia use the same two bounds.
			Timestamp referenciaFim = TimeUtils.dataAdd(datRef, 1, Calendar.MONTH);

			// Gives the lowest SEQUENCIA of a sindical reajuste in the same window for the same
			// union. The outer filter accepts that first sequence directly, or a later one only
			// when the employee's ordinary base already points to an earlier sequence signed on
			// the same date.
			String subSelectSequencia = "(SELECT MIN(SEQUENCIA) FROM TFPCNV CNV3 " +
										"WHERE CNV3.CODSIND = CNV.CODSIND AND CNV3.REAJSINDICAL = 'S' AND CNV3.DTREAJUSTE >= :REFERENCIA AND CNV3.DTREAJUSTE < :REFERENCIAFIM) ";

            sql.appendSql("SELECT ");
            sql.appendSql("SIND.CODSIND, ");
			sql.appendSql("SIND.NOMESIND, ");
			sql.appendSql("CNV.DTDATABASE, ");
			sql.appendSql("CNV.DTASSINATURA, ");
			sql.appendSql("CNV.DTREAJUSTE, ");
			sql.appendSql("CNV.REAJSINDICAL, ");
			sql.appendSql("CNV.PERCCNV, ");
			sql.appendSql("CNV.PROCESSO, ");
			
			sql.appendSql("CNV.SEQUENCIA, ");
			sql.appendSql("CNV.PERCANTECIPACAO, ");
			sql.appendSql("CNV.DTANTECIPACAO, ");
			sql.appendSql("CNV.DTREFSALBASE, ");
			sql.appendSql("CNV.CODHISTANTECIPA ");
            sql.appendSql("FROM ");
			sql.appendSql("TFPCNV CNV ");
			sql.appendSql(", TFPSIN SIND ");
            sql.appendSql("WHERE ");
			sql.appendSql("SIND.CODSIND = CNV.CODSIND AND CNV.REAJSINDICAL = 'S' AND CNV.DTREAJUSTE >= :REFERENCIA AND CNV.DTREAJUSTE < :REFERENCIAFIM ");
			sql.appendSql("AND EXISTS (SELECT 1 FROM VGF_TFPOCO_TFPOCORJS OCO ");
				sql.appendSql("WHERE ((EXISTS ( ");
					sql.appendSql("SELECT 1 FROM TFPBAS BAS ");
					sql.appendSql("LEFT JOIN TFPCNV CNV2 ON ");
						sql.appendSql("(BAS.CODSIND = CNV2.CODSIND AND CNV2.PROCESSO = BAS.PROCESSO AND CNV2.SEQUENCIA = BAS.SEQUENCIACNV) ");
					sql.appendSql("WHERE ");
						sql.appendSql("BAS.CODSIND = CNV.CODSIND AND CNV.ANO <= CNV2.ANO AND CNV2.SEQUENCIA < CNV.SEQUENCIA AND CNV.DTASSINATURA = CNV2.DTASSINATURA ");
						sql.appendSql("AND BAS.CODEMP = OCO.CODEMP AND BAS.CODFUNC = OCO.CODFUNC AND BAS.TIPFOLHA = 'O') AND  ");
						sql.appendSql("CNV.SEQUENCIA > " + subSelectSequencia + ") ");
					sql.appendSql("OR (CNV.SEQUENCIA = " + subSelectSequencia + ")) ");
				// Drops conventions whose exact PROCESSO/SEQUENCIA is already recorded on the
				// employee's ordinary ('O') base, so a reajuste that was already applied is not
				// offered again.
				sql.appendSql("AND NOT EXISTS (SELECT 1 FROM TFPBAS BAS WHERE BAS.CODEMP = OCO.CODEMP AND BAS.CODFUNC = OCO.CODFUNC AND BAS.TIPFOLHA = 'O' ");
				sql.appendSql("AND BAS.PROCESSO = CNV.PROCESSO AND BAS.CODSIND = CNV.CODSIND AND BAS.SEQUENCIACNV = CNV.SEQUENCIA) ");
				sql.appendSql("AND CNV.CODSIND = OCO.CODSIND AND CNV.PROCESSO = OCO.PROCESSOCNV AND CNV.SEQUENCIA = OCO.SEQUENCIACNV ");
				sql.appendSql("AND ((  ");
					// When another process of the same union has the same reajuste date, the
					// convention is kept only if the year of the process on the employee's base is
					// older than CNV.ANO, or if the employee has no ordinary base up to that date.
					// Without such a clash (line 331) it is always kept.
					sql.appendSql("(SELECT COUNT(1) FROM TFPCNV WHERE CODSIND = CNV.CODSIND AND DTREAJUSTE = CNV.DTREAJUSTE AND PROCESSO <> CNV.PROCESSO) > 0 ");
					sql.appendSql("AND ((SELECT ANO FROM TFPCNV WHERE CODSIND = CNV.CODSIND AND  ");
							// These scalar subqueries expect at most one TFPBAS row per employee
							// with REFERENCIA <= DTREAJUSTE; several rows make the database reject
							// the query.
							sql.appendSql("PROCESSO = (SELECT PROCESSO FROM TFPBAS WHERE REFERENCIA <= CNV.DTREAJUSTE AND CODEMP = OCO.CODEMP AND CODFUNC = OCO.CODFUNC AND TIPFOLHA = 'O') ");
							sql.appendSql("AND SEQUENCIA = (SELECT SEQUENCIA FROM TFPBAS WHERE REFERENCIA <= CNV.DTREAJUSTE AND CODEMP = OCO.CODEMP AND CODFUNC = OCO.CODFUNC AND TIPFOLHA = 'O')) < CNV.ANO ");
						sql.appendSql("OR (SELECT COUNT(1) FROM TFPBAS WHERE REFERENCIA <= CNV.DTREAJUSTE AND CODEMP = OCO.CODEMP AND CODFUNC = OCO.CODFUNC AND TIPFOLHA = 'O') = 0) ");
				sql.appendSql(") OR ");
					sql.appendSql("((SELECT COUNT(1) FROM TFPCNV WHERE CODSIND = CNV.CODSIND AND DTREAJUSTE = CNV.DTREAJUSTE AND PROCESSO <> CNV.PROCESSO) = 0) ");
				sql.appendSql(")) ");
            sql.appendSql("ORDER BY DTDATABASE ");

            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("REFERENCIAFIM", referenciaFim);

            rs = sql.executeQuery();
            while (rs.next()) {
                result.add(JsonUtils.buildJsonObjectFromResultSet(rs));
            }
            
        } catch (Exception e) {
            // Exceptions are rethrown so the public getSindicatos turns them into an error
            // response.
            throw e;
            
        } finally {
            // The result set is closed before the statement and sessions that produced it.
            if (rs != null) {
                rs.close();
                rs = null;
            }

            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

        return result;
	}

	/**
	 * Returns the distinct SEQFOLHA values of type 'N' payrolls for the reference and convocation,
	 * in ascending order, or a single "Nova" entry when there are none.
	 */
	public void getSequenciaIntermitente(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
        ResultSet rs = null;
		JsonObject result = new JsonObject();
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp datRef = JsonUtils.getTimestamp(requestBody, "DATREF");
			BigDecimal codConv = JsonUtils.getBigDecimal(requestBody, "CODCONV");
			
			hnd = JapeSession.open();
			
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT DISTINCT BSU.SEQFOLHA ");
			sql.appendSql("  FROM TFPBSU BSU, TFPFUN FUN ");
			sql.appendSql(" \tWHERE BSU.REFERENCIA = :REFERENCIA ");
			// A value of 0 for CODEMP or CODFUNC turns that filter off, so 0 matches every company
			// or every employee. The same named parameter is bound in both places.
			sql.appendSql("  \t\tAND ((BSU.CODEMP = :CODEMP) OR (:CODEMP = 0)) ");
			sql.appendSql("  \t\tAND ((BSU.CODFUNC = :CODFUNC) OR (:CODFUNC = 0)) ");
			sql.appendSql("  \t\tAND BSU.TIPFOLHA IN ('N') ");
			sql.appendSql("  \t\tAND BSU.CODCONV = :CODCONV ");
			sql.appendSql("  \t\tAND FUN.CODEMP = BSU.CODEMP ");
			sql.appendSql("  \t\tAND FUN.CODFUNC = BSU.CODFUNC ");
			// Only employees in eSocial category 111 are returned, together with type 'N' payrolls
			// of the given convocation.
			sql.appendSql("  \t\tAND FUN.CODCATEGESOCIAL = 111 ");
			sql.appendSql(" ORDER BY BSU.SEQFOLHA ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.setNamedParameter("CODCONV", codConv);
			
			rs = sql.executeQuery();
			
            JsonArray json = new JsonArray();
            JsonObject obj = new JsonObject();
			
			while (rs.next()) {
				obj = new JsonObject();
				// The same SEQFOLHA value is used both as the label and as the key.
				obj.addProperty("value", rs.getString("SEQFOLHA"));
				obj.addProperty("data", rs.getString("SEQFOLHA"));
				json.add(obj);
			}

			// The loop always replaces obj before adding it, so on an empty result obj is still
			// the unused instance from line 402. It is filled here as the single "Nova" entry with
			// data "0", which the caller can treat as "new sequence".
			if(json.size() == 0){
                obj.addProperty("value", "Nova");
                obj.addProperty("data", "0");
                json.add(obj);
			}

            result.add("sequencias", json);
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os dados de convocação.", e);
			
		} finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
}
