package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.SessionBean;

public class RegrasCalculoSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Obtem a lista TRCT associada a regra de calculo
	 * 	  
	 */
	public JsonObject getListaTrct(JdbcWrapper jdbc, BigDecimal codRegCalc, JsonObject jsonInfo) throws Exception {
		// Without an event list, the "errors" property is serialized as an empty JSON array.
		return getListaTrct( jdbc,  codRegCalc,  jsonInfo, new ArrayList<Integer>());
	}
	
	public JsonObject getListaTrct(JdbcWrapper jdbc, BigDecimal CODREGCALC, JsonObject jsonInfo, List<Integer> eventos) throws Exception {	
		
		JsonArray result = new JsonArray();
				
		FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
						    .setJsonInfo(jsonInfo)									
						    .useAsSubSelect()
					        .setOracle(jdbc.isOracle())		
							.build();				
		StringBuffer sb = new StringBuffer();		
		sb.append( "SELECT\r\n" );
		sb.append( "ID,\r\n" );
		sb.append( "CODRESC,\r\n" );
		sb.append( "DESCRICAORESC,\r\n" );
		sb.append( "CODFILHO,\r\n" );
		sb.append( "OBRIGATORIO,\r\n" );
		sb.append( "TIPO,\r\n" );
		sb.append( "CODREGCALC,\r\n" );
		sb.append( "CAMPOOBRIGATORIO,\r\n" );
				
		// COD is "CODRESC.CODFILHO" when CODFILHO is positive and just CODRESC when it is null.
		// With CODFILHO zero or negative no branch matches and COD is null. Example: CODRESC 12
		// and CODFILHO 3 give "12.3".
		String cod = "(CASE when CODFILHO > 0 THEN CAST(CODRESC AS VARCHAR(4)) + '.' + CAST(CODFILHO AS VARCHAR(5)) when CODFILHO is null THEN CAST(CODRESC AS VARCHAR(4)) END) as COD,\r\n";
		
		//oracle
		if(jdbc.isOracle()) {
			// On Oracle, string concatenation uses || instead of +, so every + in the expression
			// is replaced.
			cod = cod.replaceAll("\\+","||");
		}		
		sb.append( cod );
		sb.append("PERCENTUAL\r\n" );
		sb.append( "FROM TFPTRCT\r\n" );
		sb.append( "WHERE CODREGCALC=:CODREGCALC");

		
		//Faz a traducao de SQL generico para o formato nativo do fabricante de banco de dados.
		MacroTranslator.translate(jdbc.getDialect(), sb);		
		
		//Ajustando dados do SQLProvider
		sqlProvider.setSqlStatement( sb.toString() );
		sqlProvider.setNamedParameter( "CODREGCALC", CODREGCALC );
	
		ResultSet res = sqlProvider.getNativeSql(jdbc).executeQuery();
		while (res.next()) {	
			JsonObject resultJson = new JsonObject();
			
			resultJson.addProperty("ID", res.getBigDecimal("ID"));
			resultJson.addProperty("CODRESC", res.getString("CODRESC"));
			resultJson.addProperty("DESCRICAORESC", res.getString("DESCRICAORESC"));
			resultJson.addProperty("CODFILHO", res.getBigDecimal("CODFILHO"));
			resultJson.addProperty("OBRIGATORIO", res.getString("OBRIGATORIO"));
			resultJson.addProperty("TIPO", res.getString("TIPO"));
			resultJson.addProperty("COD", res.getString("COD"));
			resultJson.addProperty("CODREGCALC", res.getString("CODREGCALC"));
			resultJson.addProperty("CAMPOOBRIGATORIO", res.getString("CAMPOOBRIGATORIO"));
			resultJson.addProperty("PERCENTUAL", res.getBigDecimal("PERCENTUAL"));

			result.add(resultJson);
		}		
		JsonObject json = new JsonObject();
		// The event list is stored as a JSON string, not as a nested array.
		json.addProperty("errors", new Gson().toJson(eventos));
		json.add("listatrct", result);
		return FolhaReturnObject.createSuccessReturnObject("response", json, sqlProvider);
	
	}
	
	/**
	 * @param jdbc JdbcWrapper
	 * @param CODREGCALC Nro Unico da Regra de Calculo
	 * @return true quando a Regra de Calculo indicada nao possui registros em TFPTRCT
	 * @throws Exception
	 */
	public boolean needGovTrct(JdbcWrapper jdbc, BigDecimal CODREGCALC) throws Exception{
		NativeSql sql = null;		
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ID FROM TFPTRCT  WHERE CODREGCALC=:CODREGCALC");
			sql.setNamedParameter("CODREGCALC", CODREGCALC);	
			res = sql.executeQuery();
			
			// If there is no row, the rule has no TRCT configuration.
			return !res.next();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql!= null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}
	public void copiarEventos(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codRegraCalculo = JsonUtils.getBigDecimal(requestBody, "CODREGCALC");	
			
			// Deletion comes before copying: every TRCT row and its events that belong to any rule
			// other than the selected one is removed, and then the selected rule's configuration
			// is copied into each of those rules. The selected rule is never touched.
			deleteDadosTRCTRegrasDestino(codRegraCalculo);
			persistirDadosTRCT(codRegraCalculo);
		} catch (Exception e) {
			// On any failure the transaction is marked for rollback, so a delete that already ran
			// is undone along with a partial copy; the error is still returned as the JSON
			// response.
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao copiar eventos. ", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Obter codigo das regras de calculo
	 * 
	 * @param codRegCalc Nro Unico da Regra de Calculo a desconsiderar
	 * @throws Exception
	 */
	private ArrayList<String> getCodigoRegrasCalculo(BigDecimal codRegCalc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		ArrayList<String> codRegras = new ArrayList<String>();
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			//Busca as demais regras
			sql.appendSql("SELECT CODREGCALC "
					+ "FROM TFPREGCALC "
					+ "WHERE CODREGCALC <> :CODREGCALC");
			sql.setNamedParameter("CODREGCALC", codRegCalc);		
			rs = sql.executeQuery();
			
			while(rs.next()) {
				codRegras.add(rs.getString("CODREGCALC"));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql!= null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				rs = null;
			}
			// Each helper opens its own JapeSession and JDBC session and closes both here.
			JapeSession.close(hnd);		
			jdbc.closeSession();
		}
		return codRegras;
	}
	
	private void deleteDadosTRCTRegrasDestino(BigDecimal codRegCalc) throws Exception {
		NativeSql sqlTRCTSUB = null;
		NativeSql sqlTRCT = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			//Delete Itens TFPTRCTSUB
			sqlTRCTSUB = new NativeSql(jdbc);
			// TFPTRCTSUB rows are deleted first because they are found by the IDs of the TFPTRCT
			// rows that the next statement removes; reversing the order would leave nothing to
			// match them.
			sqlTRCTSUB.appendSql("DELETE FROM TFPTRCTSUB"
					+ " WHERE ID"
					+ " IN ("
					+ " SELECT ID"
					+ " FROM TFPTRCT"
					+ " WHERE CODREGCALC <> :CODREGCALC)");
			sqlTRCTSUB.setNamedParameter("CODREGCALC", codRegCalc);		
			sqlTRCTSUB.executeUpdate();
			//Delete Itens TFPTRCT
			sqlTRCT = new NativeSql(jdbc);
			sqlTRCT.appendSql("DELETE FROM TFPTRCT"
					+ " WHERE CODREGCALC <> :CODREGCALC");
			sqlTRCT.setNamedParameter("CODREGCALC", codRegCalc);		
			sqlTRCT.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sqlTRCTSUB!= null) {
				NativeSql.releaseResources(sqlTRCTSUB);
				sqlTRCTSUB = null;
			}
			if (sqlTRCT!= null) {
				NativeSql.releaseResources(sqlTRCT);
				sqlTRCT = null;
			}			
			JapeSession.close(hnd);		
			jdbc.closeSession();
		}
	}
	
	private void persistirDadosTRCT(BigDecimal codRegraOrigem) throws Exception {
		NativeSql sql = null;
		NativeSql insert = null;
		NativeSql sqlRegras = null;
		ResultSet rs = null;
		ResultSet rsRegras = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			//Validar quantidade de eventos na Regra de Origem
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) AS QTD FROM TFPTRCT WHERE CODREGCALC=:CODREGCALC");
			sql.setReuseStatements(true);
			sql.setNamedParameter("CODREGCALC", codRegraOrigem);
			rs = sql.executeQuery();
			if(rs.next()) {
				BigDecimal qtd = rs.getBigDecimal("QTD");
				// The copy is refused when the source rule has no TRCT rows, so targets are never
				// left empty after the deletion.
				if (qtd == null || qtd.compareTo(BigDecimal.ZERO) == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01001",
							new Exception("Não existe relação de eventos a serem copiados!"));
				}
			}
			rs.close();						
			//Validar quantidade de regras de calculo
			sqlRegras = new NativeSql(jdbc);
			sqlRegras.appendSql("SELECT COUNT(1) AS QTD FROM TFPREGCALC WHERE CODREGCALC<>:CODREGCALC");
			sqlRegras.setReuseStatements(true);
			sqlRegras.setNamedParameter("CODREGCALC", codRegraOrigem);
			rsRegras = sqlRegras.executeQuery();
			if(rsRegras.next()) {
				BigDecimal qtd = rsRegras.getBigDecimal("QTD");
				// At least one other rule must exist to receive the copy.
				if (qtd == null || qtd.compareTo(BigDecimal.ZERO) == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01002",
							new Exception("Não existem regras de cálculo para receber a cópia da configuração de TRCT da regra selecionada!"));
				}
			}	
			rsRegras.close();
			
			// The statement object is reused for the list of target rules after its buffer is
			// cleared; the parameter set earlier still applies.
			sqlRegras.resetSqlBuf();
			sqlRegras.appendSql("SELECT CODREGCALC FROM TFPREGCALC WHERE CODREGCALC<>:CODREGCALC");			
			rsRegras =  sqlRegras.executeQuery();	
			
			insert = new NativeSql(jdbc);
			insert.setReuseStatements(true);				
			insert.appendSql("INSERT INTO TFPTRCT(ID, CODRESC, DESCRICAORESC, OBRIGATORIO, TIPO, CODFILHO, CODREGCALC, CAMPOOBRIGATORIO)");
			insert.appendSql(" VALUES(:ID, :CODRESC, :DESCRICAORESC, :OBRIGATORIO, :TIPO, :CODFILHO, :CODREGCALC, :CAMPOOBRIGATORIO)");
			
			while (rsRegras.next()) {
				//Busca a configuração da regra de Origem
				sql.resetSqlBuf();
				sql.appendSql("SELECT * FROM TFPTRCT WHERE CODREGCALC=:CODREGCALC");
				sql.setNamedParameter("CODREGCALC", codRegraOrigem);
				rs = sql.executeQuery();
				while (rs.next()) {					
					// A fresh ID is drawn for every copied TRCT row so the source rows keep their
					// own IDs; the source ID is kept separately only to find its TFPTRCTSUB
					// children.
					BigDecimal id =  FolhaUtils.getNextAvailableId(jdbc, "TFPTRCT", "ID");
					insert.setNamedParameter("ID", id);
					insert.setNamedParameter("CODRESC", rs.getString("CODRESC"));
					insert.setNamedParameter("DESCRICAORESC", rs.getString("DESCRICAORESC"));
					insert.setNamedParameter("OBRIGATORIO", rs.getString("OBRIGATORIO"));
					insert.setNamedParameter("TIPO", rs.getString("TIPO"));
					insert.setNamedParameter("CODFILHO", rs.getBigDecimal("CODFILHO"));
					insert.setNamedParameter("CODREGCALC", rsRegras.getBigDecimal("CODREGCALC"));
					insert.setNamedParameter("CAMPOOBRIGATORIO", rs.getString("CAMPOOBRIGATORIO"));
					insert.executeUpdate();
					// Children are read by the source ID and written under the new ID, so the
					// parent insert above must come first.
					persistirDadosTRCTSUB(jdbc, rs.getBigDecimal("ID"), id);
				}		
				
			}					
					
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (rsRegras != null) {
				rsRegras.close();
				rsRegras = null;
			}
			if (sql!= null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (sqlRegras!= null) {
				NativeSql.releaseResources(sqlRegras);
				sqlRegras = null;
			}			
			if (insert!= null) {
				NativeSql.releaseResources(insert);
				insert = null;
			}
			JapeSession.close(hnd);		
			jdbc.closeSession();
		}
	}

	private void persistirDadosTRCTSUB(JdbcWrapper jdbc, BigDecimal idOrigem, BigDecimal idDestino) throws Exception {
		NativeSql sql = null;
		NativeSql insert = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			// The parameter is bound before the SQL text is appended; NativeSql resolves named
			// parameters at execution time.
			sql.setNamedParameter("ID", idOrigem);
			sql.appendSql("SELECT * FROM TFPTRCTSUB WHERE ID=:ID");
			rs = sql.executeQuery();
			
			insert = new NativeSql(jdbc);
			insert.appendSql("INSERT INTO TFPTRCTSUB(ID, CODEVENTO) VALUES(:ID, :CODEVENTO)");
			// ID stays fixed for every inserted event; only CODEVENTO changes on each iteration.
			insert.setNamedParameter("ID", idDestino);
			insert.setReuseStatements(true);
			
			while (rs.next()) {
				insert.setNamedParameter("CODEVENTO", rs.getBigDecimal("CODEVENTO"));
				insert.executeUpdate();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if (rs != null) {
				rs.close();
				rs = null;
			}
			
			if (insert != null) {
				NativeSql.releaseResources(insert);
				insert = null;
			}
		}
	}
	
	/*
	 * Obtem a lista de eventos associados a determinado TRCT
	 */
	private ArrayList<BigDecimal> getEventosTRCTSUBById(BigDecimal id, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		ArrayList<BigDecimal> eventos = new ArrayList<>();
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODEVENTO FROM TFPTRCTSUB WHERE ID = :ID");
			sql.setNamedParameter("ID", id);
			rs = sql.executeQuery();
			while(rs.next()) {
				eventos.add(rs.getBigDecimal("CODEVENTO"));
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql!= null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				rs = null;
			}
		}
		
		return eventos;
	}
	
	/**
	 * Atualizando TFPPRE caso já exista registro
	 * 
	 * @param jdbc
	 * @param regraVO Dados do Dynamic VO
	 * @param codRegFis
	 * @throws Exception
	 */
	private void updateTFPPRE(JdbcWrapper jdbc, DynamicVO regraVO, BigDecimal codRegFis) throws Exception {
		NativeSql fieldSql = null;
		ResultSet res = null;
		try {
			fieldSql = new NativeSql(jdbc);
				fieldSql.appendSql("SELECT * FROM TFPPRE WHERE CODPREF = :CODPREF");
				fieldSql.setNamedParameter("CODPREF", codRegFis);
				
				res = fieldSql.executeQuery();
				// When no TFPPRE row exists, nothing is done; this method only updates.
				if (!res.next()) {
					return;
				}
				
				ResultSetMetaData meta = res.getMetaData();
				StringBuilder qFields = new StringBuilder();
				List<String> fields = new ArrayList<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					String name = meta.getColumnName(i);
					// CODPREF is the key, and CONSIDERAMESRESC is not copied directly but derived
					// from TIPMOVMEDIAS below.
					if (name.equals("CODPREF") || "CONSIDERAMESRESC".equals(name)) {
						continue;
					}
					
					// Columns that the VO does not expose raise an exception and are skipped, so
					// only fields shared by TFPPRE and the VO are updated.
					try {
						regraVO.getProperty(name);
					} catch (Exception e) {
						continue;
					}
					
					if (!qFields.toString().equals("")) {
						qFields.append(",");
					}
					// TIPMOVMEDIAS is not written itself; it only sets CONSIDERAMESRESC to 'S'
					// when its value is "G" and to 'N' otherwise.
					if ("TIPMOVMEDIAS".equals(name)) {
						if ("G".equals(regraVO.getProperty(name).toString())) {
							qFields.append("CONSIDERAMESRESC = 'S'");	
						} else {
							qFields.append("CONSIDERAMESRESC = 'N'");
						}	
					} else {
						qFields.append(name);
						qFields.append("=:");
						qFields.append(name);
						fields.add(name);
					}
				}				
				fieldSql.resetSqlBuf();
				
				fieldSql.appendSql("UPDATE TFPPRE SET ");
				fieldSql.appendSql(qFields.toString());
				fieldSql.appendSql(" WHERE CODPREF = :CODPREF");				
				
				for (String field : fields) {
					Object val = regraVO.getProperty(field);
					if ("TIPMOVMEDIAS".equals(field) && "G".equals(val.toString())) {
						continue;
					} else if ("CONSIDERAMESRESC".equals(field)) {
						continue;
					}
					fieldSql.setNamedParameter(field, val);
				}
			
			if (!fieldSql.executeUpdate())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01003",
						new Exception("Não foi possível atualizar TFPPRE"));


		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(res != null) {
					res.close();
					res = null;					
				}
			} catch (Exception e) {
				res = null;
				e.printStackTrace();
			}
			if (fieldSql != null) {
				NativeSql.releaseResources(fieldSql);
				fieldSql = null;
			}
		}
	}
		
	/**
	 * Cria TFPPRE caso não exista registro, senão atualiza
	 * 
	 * @param jdbc
	 * @param insert 
	 * @param codRegFis
	 * @throws Exception
	 */
	private void createOrUpdateTFPPRE(JdbcWrapper jdbc, NativeSql insert, BigDecimal codRegFis) throws Exception {
		NativeSql fieldSql = null;
		ResultSet res = null;
		try {
			fieldSql = new NativeSql(jdbc);
				fieldSql.appendSql("SELECT * FROM TFPPRE WHERE CODPREF = :CODPREF");
				fieldSql.setNamedParameter("CODPREF", codRegFis);
				
				res = fieldSql.executeQuery();
				// Whether a row exists decides between INSERT and UPDATE; the metadata is still
				// available when there is no row.
				boolean isCreate = !res.next();
				
				ResultSetMetaData meta = res.getMetaData();
				StringBuilder qFields = new StringBuilder();
				StringBuilder qValues = new StringBuilder();
				fieldSql.resetSqlBuf();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					String name = meta.getColumnName(i);
					// On update, the key is not placed in the SET list; it is bound only in the
					// WHERE clause.
					if (name.equals("CODPREF") && !isCreate) {
						continue;
					}
					
					Object valor = insert.getValueParameter(name);
					// Null parameters are left out, so an UPDATE keeps the existing values of
					// those columns and an INSERT relies on column defaults. CODPREF is always
					// kept when inserting.
					if (valor == null && !name.equals("CODPREF")) {
						continue;
					}
					
					if (!qFields.toString().equals("")) {
						qFields.append(",");
						if (isCreate)
							qValues.append(",");
					}
					if (isCreate) {
						qFields.append(name);
						qValues.append(":" + name);
					} else {
						qFields.append(name);
						qFields.append("=:");
						qFields.append(name);
					}
					
					
					fieldSql.setNamedParameter(name, insert.getValueParameter(name));
				}
			
			if (isCreate) {
				fieldSql.appendSql("INSERT INTO TFPPRE (");
				fieldSql.appendSql(qFields.toString());
				fieldSql.appendSql(") VALUES (");
				fieldSql.appendSql(qValues.toString());
				fieldSql.appendSql(")");
			} else {
				fieldSql.appendSql("UPDATE TFPPRE SET ");
				fieldSql.appendSql(qFields.toString());
				fieldSql.appendSql(" WHERE CODPREF = :CODPREF");				
            }
			// CODPREF always takes the CODREGCALC value from the source statement, overriding the
			// codRegFis value used in the lookup above.
			fieldSql.setNamedParameter("CODPREF", insert.getValueParameter("CODREGCALC"));
			if (!fieldSql.executeUpdate())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01004",
						new Exception("Erro ao " + (isCreate ? "criar" : "atualizar") + " regra de calculo"));


		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(res != null) {
					res.close();
					res = null;					
				}
			} catch (Exception e) {
				res = null;
				e.printStackTrace();
			}
			if (fieldSql != null) {
				NativeSql.releaseResources(fieldSql);
				fieldSql = null;
			}
		}
	}
}
