package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.RegrasCalculoHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.ejb.SessionBean;

/**
 * Service bean for the TRCT field configuration of a calculation rule (TFPTRCT) and the events
 * tied to each field (TFPTRCTSUB).
 */
public class RegrasCalculoSPBean extends BaseSPBean implements SessionBean
{

	// VÍNCULAR EVENTOS A CADA CAMPO DO TRCT EDITADO MANUALMENTE
	
	private List<Integer> getEventosRelacionados(Integer codResc, Integer codFilho) {
		// The lists returned by Arrays.asList are fixed-size, so callers must not add to or remove
		// from the result.
		List<Integer> eventos = new ArrayList<>();
		if (codResc == 50 && codFilho == 0) {
			eventos = Arrays.asList(200); // SALDO DE SALARIO
		}
		if (codResc == 53 && codFilho == 0) {
			eventos = Arrays.asList(13); // ADIANTAMENTO DE 13O
		}
		if (codResc == 54 && codFilho == 0) {
			eventos = Arrays.asList(11, 19); // ADIANTAMENTO DE FERIAS
		}
		if (codResc == 55 && codFilho == 0) { // AVISO PREVIO
			eventos = Arrays.asList(61, 62, 63); // SAL.A.P (mes a mes, aviso de 1 mes), SAL.A.P(INTEGRAL a, aviso menor q 1 mes), SAL.A.P INDENIZADO (aviso de 30 dias)
		}
		if (codResc == 96 && codFilho == 0) {
			eventos = Arrays.asList(218); // SAL. HORA PARCIAL PED
		}
		if (codResc == 99 && codFilho == 0) {
			eventos = Arrays.asList(520); // AJUDA COMPENSATORIA
		}
		if (codResc == 86 && codFilho == 0) {
			eventos = Arrays.asList(508); // 13o SALARIO - P. ZEROS
		}
		if (codResc == 69 && codFilho == 0) {
			eventos = Arrays.asList(201, 208); // NORMAL, SALDO PROP13
		}
		if (codResc == 70 && codFilho == 0) {
			eventos = Arrays.asList(203, 212); // NORMAL, SALDO PROP13
		}
		if (codResc == 71 && codFilho == 0) {
			eventos = Arrays.asList(225, 226); // 1A PARCELA, SALDO 2A PARCELA
		}
		if (codResc == 65 && codFilho == 0) {
			eventos = Arrays.asList(205, 210); // NORMAL, SALDO 2A PARCELA (ferias coletivas)
		}
		// This pair uses CODFILHO 1, unlike its neighbours 65 and 67, which use 0; a row of field
		// 66 with CODFILHO 0 gets no events.
		if (codResc == 66 && codFilho == 1) {
			eventos = Arrays.asList(204, 211); // NORMAL, SALDO 2A PARCELA
		}
		if (codResc == 67 && codFilho == 0) {
			eventos = Arrays.asList(219, 227); // 1A PARCELA, SALDO 2A PARCELA (ferias coletivas)
		}
		if (codResc == 68 && codFilho == 0) {
			eventos = Arrays.asList(206, 207, 247); // PECUNIARIO, GOZADO, ABONO PECUNIÁRIO NO/SAL
		}
		if (codResc == 60 && codFilho == 0) {
			eventos = Arrays.asList(233); // VALE DIREITO
		}
		if (codResc == 61 && codFilho == 0) {
			eventos = Arrays.asList(223); // REEMBOLSO DIREITO
		}
		if (codResc == 62 && codFilho == 0) {
			eventos = Arrays.asList(7); // INSS ADIANTAMENTO DE FERIAS / AJUDA COMPENSATORIA MENSAL
		}
		if (codResc == 63 && codFilho == 0) {
			eventos = Arrays.asList(202, 209); // NORMAL, SALDO PROP FERIAS
		}
		if (codResc == 59 && codFilho == 7) {
			eventos = Arrays.asList(96); // VENC AT. PERICULOSIDADE
		}
		if (codResc == 59 && codFilho == 8) {
			eventos = Arrays.asList(97); // VENC AT. INSALUBRIDADE
		}
		if (codResc == 59 && codFilho == 9) {
			eventos = Arrays.asList(98); // VENC AT. S/ INSALUBRIDADE NOTURNA
		}
		if (codResc == 59 && codFilho == 10) {
			eventos = Arrays.asList(99); // VENC AT. INSALUBRIDADE NOTURNA
		}
		if (codResc == 56 && codFilho == 7) {
			eventos = Arrays.asList(55); // SALARIO BASE ATIPICO (repouso remunerado)
		}
		if (codResc == 56 && codFilho == 8) {
			eventos = Arrays.asList(56); // SALARIO BASE ATIPICO (hora parcial)
		}
		if (codResc == 56 && codFilho == 9) {
			eventos = Arrays.asList(57); // S/ HORA PARC NO TRBALHO
		}
		if (codResc == 56 && codFilho == 10) {
			eventos = Arrays.asList(58);
		}
		if (codResc == 56 && codFilho == 11) {
			eventos = Arrays.asList(59);
		}
		if (codResc == 56 && codFilho == 2) {
			eventos = Arrays.asList(50); // FOLHA
		}
		if (codResc == 56 && codFilho == 3) {
			eventos = Arrays.asList(51); // 13o SALARIO [SALDO DE SALARIO]
		}
		if (codResc == 56 && codFilho == 4) {
			eventos = Arrays.asList(52); // AVISO PREVIO [SAL A P FALTA]
		}
		if (codResc == 56 && codFilho == 5) {
			eventos = Arrays.asList(53); // FERIAS [FERIAS PROPORCIONAL 2673]
		}
		if (codResc == 56 && codFilho == 6) {
			eventos = Arrays.asList(54); // ADIANTAMENTO 13o SALARIO [aviso previo indenizado]
		}
		if (codResc == 112 && codFilho == 1) {
			eventos = Arrays.asList(9010); // SAL. FAM EM
		}
		if (codResc == 112 && codFilho == 2) {
			eventos = Arrays.asList(9030); // SAL. FAM PAGO
		}
		if (codResc == 114 && codFilho == 1) {
			eventos = Arrays.asList(9040); // SAL. MAT EM
		}
		if (codResc == 114 && codFilho == 2) {
			eventos = Arrays.asList(9060); // SAL. MAT PAGO
		}
		if (codResc == 114 && codFilho == 3) {
			eventos = Arrays.asList(9170); // SAL.-MAT. 2 PARCELA
		}
		if (codResc == 106 && codFilho == 0) {
			eventos = Arrays.asList(109); // BOLSA DE ESTAGIO
		}
		if (codResc == 111 && codFilho == 0) {
			eventos = Arrays.asList(504); // 13 SALARIO - ADIANTADO
		}
		if (codResc == 101 && codFilho == 0) {
			eventos = Arrays.asList(651); // REEMBOLSOS
		}
		if (codResc == 102 && codFilho == 0) {
			eventos = Arrays.asList(305, 306); // VALOR INSS 13o (identificação folha), VALOR INSS 13o (identificação folha)
		}
		if (codResc == 103 && codFilho == 0) {
			eventos = Arrays.asList(217); // DESC. ATRASO FERIAS
		}
		if (codResc == 104 && codFilho == 0) {
			eventos = Arrays.asList(214); // DESC. FALTAS 
		}
		return eventos;
	}
	
	/**
	 * Saves one TRCT field edited by hand: it rewrites the TFPTRCT row chosen by ID, then rebuilds
	 * that row's event list in TFPTRCTSUB from the request's LISTA.
	 */
	public void salvaTrctEditado(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject itemtrct = (JsonObject) JsonUtils.getJsonElement(requestBody, "itemtrct");
			BigDecimal CODREGCALC = JsonUtils.getBigDecimal(requestBody, "codregcalc");
			BigDecimal ID = JsonUtils.getBigDecimal(itemtrct, "ID");
			String CODRESC = JsonUtils.getString(itemtrct, "CODRESC");
			String DESCRICAORESC = JsonUtils.getString(itemtrct, "DESCRICAORESC");
			String OBRIGATORIO = JsonUtils.getString(itemtrct, "OBRIGATORIO");
			String TIPO = JsonUtils.getString(itemtrct, "TIPO");
			BigDecimal CODFILHO = JsonUtils.getBigDecimal(itemtrct, "CODFILHO");
			BigDecimal PERCENTUAL = JsonUtils.getBigDecimal(itemtrct, "PERCENTUAL");
			JsonArray eventosLista = null;

			// LISTA may be absent or JSON null; then the old events are still deleted and none are
			// inserted, which leaves the field with no events.
			if ((itemtrct.has("LISTA")) && (itemtrct.get("LISTA") != null) && (!itemtrct.get("LISTA").isJsonNull())) {
				eventosLista = JsonUtils.getJsonElement(itemtrct, "LISTA").getAsJsonArray();
			}

			String CAMPOOBRIGATORIO = JsonUtils.getString(itemtrct, "CAMPOOBRIGATORIO");
			
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(
					"UPDATE TFPTRCT SET CODRESC =:CODRESC, DESCRICAORESC =:DESCRICAORESC, OBRIGATORIO =:OBRIGATORIO, TIPO=:TIPO, CODFILHO =:CODFILHO, CODREGCALC=:CODREGCALC, PERCENTUAL = :PERCENTUAL WHERE ID =:ID");
			sql.setNamedParameter("ID", ID);
			sql.setNamedParameter("CODRESC", CODRESC);
			sql.setNamedParameter("DESCRICAORESC", DESCRICAORESC);
			sql.setNamedParameter("OBRIGATORIO", OBRIGATORIO);
			sql.setNamedParameter("TIPO", TIPO);
			sql.setNamedParameter("CODFILHO", CODFILHO);
			sql.setNamedParameter("CODREGCALC", CODREGCALC);
			// CAMPOOBRIGATORIO is bound here, but the UPDATE above has no :CAMPOOBRIGATORIO
			// placeholder, so the column keeps its stored value.
			sql.setNamedParameter("CAMPOOBRIGATORIO", CAMPOOBRIGATORIO);
			sql.setNamedParameter("PERCENTUAL", PERCENTUAL);
			sql.executeUpdate();
			NativeSql.releaseResources(sql);

			// SE JÁ EXISTIR, DELETO PARA GERAR A NOVA ÁRVORE
			sql = new NativeSql(jdbc);
			// The delete must run before the inserts. Otherwise an event kept in LISTA would be
			// inserted a second time beside its old row.
			sql.appendSql("DELETE FROM TFPTRCTSUB WHERE ID = :ID");
			sql.setNamedParameter("ID", ID);
			sql.executeUpdate();

			// The same NativeSql object is reused for the inserts, so the DELETE text and its
			// parameters are cleared first.
			sql.resetSqlBuf();
			sql.cleanParameters();
			if (eventosLista != null) {
				sql.appendSql("INSERT INTO TFPTRCTSUB (ID, CODEVENTO) VALUES (:ID, :CODEVENTO)");
				// Reuse keeps one prepared statement for the whole loop; only the bound values
				// change on each row.
				sql.setReuseStatements(true);
				for (int i = 0; i < eventosLista.size(); i++) {
					// Each LISTA entry must be a JSON object with a CODEVENTO member; any other
					// element makes getAsJsonObject throw, and the catch block marks the
					// transaction for rollback.
					BigDecimal CODEVENTO = JsonUtils.getBigDecimal(eventosLista.get(i).getAsJsonObject(), "CODEVENTO");
					sql.setNamedParameter("ID", ID);
					sql.setNamedParameter("CODEVENTO", CODEVENTO);
					sql.executeUpdate();
				}
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		} catch (Exception e) {
			// On failure the error object goes back as the response and the transaction is marked
			// rollback-only, so the UPDATE and the DELETE do not persist either.
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar as alterações no campo TRCT", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			// jdbc is still null if JapeSession.open or the facade lookup failed; this call then
			// throws NullPointerException from the finally block.
			jdbc.closeSession();
		}
	}

	
	/**
	 * Returns the events linked to one TFPTRCT ID, each with its description from TFPEVE. Because
	 * of the inner join, a linked event missing from TFPEVE is left out.
	 */
	public void getListaEventosPorItem(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		ResultSet res = null;
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray lista = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal ID = JsonUtils.getBigDecimal(requestBody, "ID");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SUB.ID, SUB.CODEVENTO, EVE.DESCREVENTO FROM TFPTRCTSUB SUB INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = SUB.CODEVENTO WHERE ID = :ID");
			sql.setNamedParameter("ID", ID);
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject jsonObj = new JsonObject();
				jsonObj.addProperty("CODEVENTO", res.getString("CODEVENTO"));
				jsonObj.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				lista.add(jsonObj);
			}
			res.close();

			result = FolhaReturnObject.createSuccessReturnObject("listaEventosPorItem", lista);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar lista de eventos para esse campo", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			// Here the response is set after the session closes. If closing throws, the response
			// is never set.
			ctx.setJsonResponse(result);
		}
	}
	
	
	/**
	 * Removes every TRCT field of a calculation rule. The TFPTRCTSUB children are deleted before
	 * their TFPTRCT parents, because the first statement finds them through the parent rows.
	 * Errors are only printed, so a failure here reaches no caller.
	 */
	private void deleteTRCT(JdbcWrapper jdbc, BigDecimal codReg) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		
		sql.appendSql("DELETE FROM TFPTRCTSUB WHERE ID IN (SELECT ID FROM TFPTRCT WHERE CODREGCALC=:CODREGCALC)");
		sql.setNamedParameter("CODREGCALC", codReg);
		try {
			sql.executeUpdate();

			sql.resetSqlBuf();
			sql.appendSql("DELETE FROM TFPTRCT WHERE CODREGCALC=:CODREGCALC");
			sql.setNamedParameter("CODREGCALC", codReg);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
		}
	}

	/**
	 * Creates the default TRCT fields without checking for existing rows.
	 */
	public List<Integer> criaItemObrigatorio(BigDecimal codRegCalc, JdbcWrapper jdbc) throws Exception {
		return criaItemObrigatorio(codRegCalc, false, jdbc);
	}

	/**
	 * Builds the default TRCT fields of a rule from getDefaultConfig, then links each field to its
	 * events. Returns the event codes that getEventosRelacionados names but
	 * RegrasCalculoHelper.getAllEventos does not list; those links are skipped rather than
	 * created. With verificaExistentes false, every default is inserted even if one already
	 * exists.
	 */
	public List<Integer> criaItemObrigatorio(BigDecimal codRegCalc, boolean verificaExistentes, JdbcWrapper jdbc) throws Exception {
		List<Integer> result = new ArrayList<Integer>();
		NativeSql exist = null;
		NativeSql insert = null;
		NativeSql update = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		ResultSet rsCheck = null;
		NativeSql select = null;
		NativeSql insertSub = null;
		NativeSql selectSub = null;
		try {

			exist = new NativeSql(jdbc);
			insert = new NativeSql(jdbc);
			update = new NativeSql(jdbc);
			select = new NativeSql(jdbc);
			insertSub = new NativeSql(jdbc);
			selectSub = new NativeSql(jdbc);

			String insertQuery = "INSERT INTO TFPTRCT(ID, CODRESC, CODFILHO, DESCRICAORESC, OBRIGATORIO, TIPO, CODREGCALC, CAMPOOBRIGATORIO)\r\n"
					+ "VALUES\r\n" + "(:ID, :CODRESC, :CODFILHO, :DESCRICAORESC, :OBRIGATORIO, :TIPO, :CODREGCALC, :CAMPOOBRIGATORIO)";
			String updateQuery = "UPDATE TFPTRCT SET DESCRICAORESC=:DESCRICAORESC,\r\n" + "OBRIGATORIO=:OBRIGATORIO, TIPO=:TIPO, CAMPOOBRIGATORIO=:CAMPOOBRIGATORIO\r\n"
					+ "WHERE CODREGCALC=:CODREGCALC AND CODRESC=:CODRESC";
			insert.appendSql(insertQuery);
			insert.setReuseStatements(true);
			update.appendSql(updateQuery);
			update.setReuseStatements(true);
			JsonArray trct = getDefaultConfig();
			Iterator<JsonElement> trctIterator = trct.iterator();
			while (trctIterator.hasNext()) {
				JsonObject obj = (JsonObject) trctIterator.next();
				String codResc = null;
				BigDecimal codFilho = null;
				String descricao = null;
				String tipo = null;
				String obrigatorio = null;
				String campoObrigatorio = null;

				codResc = JsonUtils.getString(obj, "codResc");
				codFilho = JsonUtils.getBigDecimal(obj, "codFilho");
				descricao = JsonUtils.getString(obj, "descricao");
				tipo = JsonUtils.getString(obj, "tipo");
				obrigatorio = JsonUtils.getString(obj, "obrigatorio");
				campoObrigatorio = JsonUtils.getString(obj, "campoObrigatorio");
				// An entry with no codResc is skipped. Empty tipo, obrigatorio and
				// campoObrigatorio fall back to "P", "S" and "S".
				if (codResc == null) {
					continue;
				}

				if (tipo == null || (tipo != null && "".equals(tipo))) {
					tipo = "P";
				}
				if (obrigatorio == null || (obrigatorio != null && "".equals(obrigatorio))) {
					obrigatorio = "S";
				}
				if (campoObrigatorio == null || (campoObrigatorio != null && "".equals(campoObrigatorio))) {
					campoObrigatorio = "S";
				}

				insert.cleanParameters();
				// A fresh ID is fetched for each entry even when the row ends up updated rather
				// than inserted.
				insert.setNamedParameter("ID", FolhaUtils.getNextAvailableId(jdbc, "TFPTRCT", "ID"));
				insert.setNamedParameter("CODREGCALC", codRegCalc);
				insert.setNamedParameter("CODRESC", codResc);
				insert.setNamedParameter("DESCRICAORESC", descricao);
				insert.setNamedParameter("CODFILHO", codFilho);
				insert.setNamedParameter("TIPO", tipo);
				insert.setNamedParameter("OBRIGATORIO", obrigatorio);
				insert.setNamedParameter("CAMPOOBRIGATORIO", campoObrigatorio);

				if (verificaExistentes) {
					exist.resetSqlBuf();
					exist.cleanParameters();
					// The row is matched on CODREGCALC and CODRESC, plus CODFILHO only when the
					// default gives one. Without a CODFILHO, an update touches every child row of
					// that CODRESC.
					exist.appendSql("SELECT * FROM TFPTRCT WHERE CODREGCALC=:CODREGCALC AND CODRESC=:CODRESC");
					exist.setNamedParameter("CODREGCALC", codRegCalc);
					exist.setNamedParameter("CODRESC", codResc);
					if (codFilho != null) {
						exist.appendSql(" AND CODFILHO=:CODFILHO");
						exist.setNamedParameter("CODFILHO", codFilho);
					}
					rs = exist.executeQuery();
					if (rs.next()) {
						// The update text is rebuilt for each entry because the CODFILHO filter is
						// appended only for some entries; keeping the old text would carry a stale
						// filter forward.
						update.resetSqlBuf();
						update.appendSql(updateQuery);
						update.cleanParameters();
						update.setNamedParameter("CODREGCALC", codRegCalc);
						update.setNamedParameter("CODRESC", codResc);
						update.setNamedParameter("DESCRICAORESC", descricao);
						if (codFilho != null) {
							update.appendSql(" AND CODFILHO=:CODFILHO");
							update.setNamedParameter("CODFILHO", codFilho);
						}
						update.setNamedParameter("TIPO", tipo);
						update.setNamedParameter("OBRIGATORIO", obrigatorio);
						update.setNamedParameter("CAMPOOBRIGATORIO", campoObrigatorio);
						update.executeUpdate();
					} else {
						insert.executeUpdate();
					}
					rs.close();
				} else {
					insert.executeUpdate();
				}
			}
			
			/*
			 * ITERANDO SOBRE TRCT -> POPULAR TFPTRCTSUB
			 */
			
			select.appendSql("SELECT ID, CODRESC, CODFILHO FROM TFPTRCT WHERE CODREGCALC = :CODREGCALC");
			select.setNamedParameter("CODREGCALC", codRegCalc);
			rs2 = select.executeQuery();
			
			
			selectSub.appendSql("SELECT ID, CODEVENTO FROM TFPTRCTSUB WHERE ID = :ID AND CODEVENTO = :CODEVENTO");
			
			insertSub.appendSql("INSERT INTO TFPTRCTSUB(ID,CODEVENTO) VALUES(:ID,:CODEVENTO)");
			
			List<Integer> eventosBase = RegrasCalculoHelper.getAllEventos(jdbc);
			
			while (rs2.next()) {
				Integer subId = rs2.getInt("ID");
				Integer subCodResc = rs2.getInt("CODRESC");
				// getInt returns 0 for a SQL NULL, so a field with no CODFILHO is looked up as
				// child 0.
				Integer subCodFilho = rs2.getInt("CODFILHO");
				List<Integer> eventosList = getEventosRelacionados(subCodResc, subCodFilho);
			
				if(!eventosList.isEmpty()) { 
					for (Integer ev : eventosList) {
						
						if(!eventosBase.contains(ev)) {
							result.add(ev);
						}else {
							selectSub.cleanParameters();
							selectSub.setNamedParameter("ID", subId); 
							selectSub.setNamedParameter("CODEVENTO", ev); 
							// The existence check stops a repeated run from inserting duplicate
							// (ID, CODEVENTO) pairs. Each new result set replaces rsCheck without
							// being closed, and only the last one is closed in finally.
							rsCheck = selectSub.executeQuery();
							
							if (!rsCheck.next()) {
								insertSub.cleanParameters();
								insertSub.setNamedParameter("ID", subId); 
								insertSub.setNamedParameter("CODEVENTO", ev); 
								insertSub.executeUpdate();
							}
						}
					}
				} 
			}

		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, rs2, rsCheck);
			DBUtils.closeConnections(exist, select, selectSub, insert, insertSub, update);
		}
		return result;
	}
}
