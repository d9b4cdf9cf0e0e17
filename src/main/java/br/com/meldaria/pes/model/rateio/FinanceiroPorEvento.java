/*
 * Builds one payroll financial entry split by event. setPayrollInfo reads each listed event's
 * payroll value and accounting codes into a map keyed by event code and keeps a running signed
 * total. integrar turns each event's value into its share of that total. Then, in an autonomous
 * transaction, it inserts the TGFFIN header and one RateioRecDesp row per flattened allocation.
 * The NUFIN reserved in the constructor links the header and every allocation row. setConfig and
 * setPayrollInfo must both run before integrar, which reads conf, vlrEvts and totalDesdob.
 */
package br.com.meldaria.pes.model.rateio;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinanceiroPorEvento {
	private JdbcWrapper jdbc;
	private EntityFacade dwfFacade;
	private FinanceiroConf conf;
	private BigDecimal nufin;
	private BigDecimal codEmp;
	private String dtRef;
	private String tipFol;
	/**
	 * Keyed by event code and filled by getVlrDesdob; a repeated code accumulates its value into a
	 * single entry.
	 */
	private HashMap<BigDecimal, Evento> vlrEvts;
	/**
	 * Signed sum of every event value read, so TIPEVENTO -1 events lower it; it is written as the
	 * header's VLRDESDOB and is the divisor for each event's share.
	 */
	private BigDecimal totalDesdob;
	
	/**
	 * One event's signed value, its cost centre and nature, and the fraction of totalDesdob that
	 * integrar assigns to it.
	 */
	private class Evento {
		public BigDecimal value;
		public BigDecimal codNat;
		public BigDecimal codCenCus;
		public double porcentagem;
		
		/**
		 * A tipEvt of -1 stores the value negated, e.g. 250.00 becomes -250.00; any other type
		 * keeps its sign.
		 */
		public void setValue (BigDecimal value, int tipEvt) {
			if (tipEvt == -1) {
				value = value.multiply(BigDecimal.valueOf(-1));
			}
			this.value = value;
		}
	}
	
	public FinanceiroPorEvento(JdbcWrapper jdbc, EntityFacade dwfFacade) throws Exception {
		// Reserved once per instance; the header and all allocation rows written by integrar share
		// this number.
		this.nufin = FolhaUtils.getNewId(jdbc, "TGFFIN", "NUFIN");
		this.dwfFacade = dwfFacade;
		this.jdbc = jdbc;
	}
	
	public void setConfig(FinanceiroConf conf) throws Exception {
		this.conf = conf;
	}
	
	public void setPayrollInfo(BigDecimal codEmp, String dtRef, String tipFol, JsonArray eventos) throws Exception {
		this.codEmp = codEmp;
		this.dtRef = dtRef;
		this.tipFol = tipFol;
		
		// Replaces vlrEvts and totalDesdob with fresh values for this company, date and payroll
		// type.
		getVlrDesdob(eventos);
	}
	
	public void integrar() throws Exception {
		for (Map.Entry<BigDecimal, Evento> val: vlrEvts.entrySet()) {
			Evento evt = val.getValue();
			
			// Double division, e.g. events of 600 and 400 give 0.6 and 0.4, and 1100 with a
			// deduction of -100 gives 1.1 and -0.1; a zero total yields NaN or infinity rather
			// than an exception.
			evt.porcentagem = (evt.value.doubleValue() / (totalDesdob.doubleValue()));
		}
		
		JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
			@Override
			public Object run() throws Exception {
				try {
					System.out.println("[FOLHA FIN] Integration started");
					
					// The header is inserted first, on its own JDBC session, so the allocation
					// rows can refer to its NUFIN.
					createTGFFIN();
					
					RateioSortData sort = new RateioSortData();
					for (Map.Entry<BigDecimal, Evento> data : vlrEvts.entrySet()) {
						Evento evt = data.getValue();
						
						// Fractions become percentages (0.6 becomes 60), and every one is tagged
						// with the configured project rather than a per-event one.
						sort.addValue(evt.codNat, evt.codCenCus, conf.codProj, (evt.porcentagem * 100));
					}
					
					List<RateioData> rateioList = sort.flatten();

					// A single value object is reused for every allocation; createTGFRAT
					// overwrites each property it sets before saving.
					DynamicVO rateioVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("RateioRecDesp");
					
					for (RateioData evt : rateioList) {
						createTGFRAT(rateioVO, evt);
					}
					
					System.out.println("[FOLHA FIN] Integration Finished: " + nufin);
					
					return null;
				} catch (Exception e) {
					throw e;
				}
			}
		});
	}
	
	private void getVlrDesdob(JsonArray eventos) throws Exception {
		NativeSql sumEvt = null;
		ResultSet res = null;
		
		try {
			vlrEvts = new HashMap<BigDecimal, Evento>();
			totalDesdob = BigDecimal.ZERO;
			
			sumEvt = new NativeSql(this.jdbc);
			// The same statement is executed once per event, and only CODEVENTO changes between
			// runs.
			sumEvt.setReuseStatements(true);
			
			sumEvt.appendSql("SELECT");
			sumEvt.appendSql("	FOL.VLREVENTO, ");
			sumEvt.appendSql("	EVE.CODCENCUS, EVE.CODNAT ");
			sumEvt.appendSql("FROM TFPFOL FOL ");
			sumEvt.appendSql("INNER JOIN TFPEVE EVE ");
			sumEvt.appendSql("ON EVE.CODEVENTO = FOL.CODEVENTO ");
			sumEvt.appendSql("WHERE FOL.REFERENCIA = :REFERENCIA");
			sumEvt.appendSql(" 	AND FOL.CODEMP = :CODEMP");
			sumEvt.appendSql(" 	AND FOL.TIPFOLHA = :TIPFOLHA");
			sumEvt.appendSql(" 	AND FOL.CODEVENTO = :CODEVENTO");
			
			sumEvt.setNamedParameter("CODEMP", this.codEmp);
			sumEvt.setNamedParameter("TIPFOLHA", this.tipFol);
			sumEvt.setNamedParameter("REFERENCIA", TimeUtils.toDateTimestamp(this.dtRef, "dd/MM/yyyy"));
			
			for (JsonElement jsonE : eventos) {
				JsonObject evt = jsonE.getAsJsonObject();
				BigDecimal codEvt = JsonUtils.getBigDecimal(evt, "CODEVENTO");
				
				int tipEvt = JsonUtils.getInt(evt, "TIPEVENTO");
				
				// Type 0 events are never queried and add nothing to the total.
				if (tipEvt == 0) {
					continue;
				}
				
				sumEvt.setNamedParameter("CODEVENTO", codEvt);
				
				res = sumEvt.executeQuery();
				
				// An event with no payroll row for this company, date and type is skipped; when
				// several rows match, only the first is used.
				if (!res.next()) {
					res.close();
					continue;
				}
				
				Evento data = new Evento();
				data.codCenCus = res.getBigDecimal("CODCENCUS");
				data.codNat = res.getBigDecimal("CODNAT");
				
				data.setValue(res.getBigDecimal("VLREVENTO"), tipEvt);
				
				// The total grows before duplicates are merged, so it equals the sum of every row
				// read.
				totalDesdob = totalDesdob.add(data.value);
				
				res.close();
				
				// A repeated event code keeps the latest cost centre and nature but the summed
				// value, e.g. 100 and then 50 for one code stores 150.
				if (vlrEvts.containsKey(codEvt)) {
					data.value = data.value.add(vlrEvts.get(codEvt).value);
				}
				
				vlrEvts.put(codEvt, data);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sumEvt != null) {
				NativeSql.releaseResources(sumEvt);
				sumEvt = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}

	}
	
	private void createTGFFIN() throws Exception {
		NativeSql sql = null;
		JdbcWrapper jdbc = null;
		
		try {
			// Uses a connection from the DWF facade, not the wrapper given to the constructor, and
			// closes its session in finally.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			
			sql.appendSql("INSERT INTO TGFFIN (");
			sql.appendSql("    NUFIN, CODEMP, NUMNOTA, DTNEG, DHMOV, CODPARC, CODNAT, VLRDESDOB, HISTORICO, ");
			sql.appendSql("    CODCENCUS, CODTIPTIT, CODCTABCOINT, CODTIPOPER, DTVENC, DTENTSAI, CODPROJ, ");
			sql.appendSql("    DTALTER, DESDOBDUPL, ORIGEM, CODUSU, DHTIPOPER, TIPMARCCHEQ, CODBCO, RECDESP, DESDOBRAMENTO, NUMDUPL, DTVENCINIC");
			sql.appendSql(") VALUES (");
			sql.appendSql("    :NUFIN, :CODEMP, :CODPARC, :DTNEG, :DHMOV, :CODPARC, :CODNAT, :VLRDESDOB, :HISTORICO, ");
			sql.appendSql("    :CODCENCUS, :CODTIPTIT, :CODCTABCOINT, :CODTIPOPER, :DTVENC, :DTENTSAI, :CODPROJ, ");
			sql.appendSql("    :DTALTER, :DESDOBDUPL, :ORIGEM, :CODUSU, :DHTIPOPER, :TIPMARCCHEQ, :CODBCO, :RECDESP, :DESDOBRAMENTO, :NUMDUPL, :DTVENCINIC ");
			sql.appendSql(")");
			
			sql.setNamedParameter("NUFIN", nufin);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODPARC", conf.codParc);
			sql.setNamedParameter("NUMNOTA", conf.codParc);
			
			sql.setNamedParameter("VLRDESDOB", totalDesdob);
			
			// The user comes from the current authentication, whereas FinanceiroUnico takes it
			// from conf.codUsu.
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("DTNEG", conf.dtNeg);
			sql.setNamedParameter("DTVENC", conf.dtVenc);
			sql.setNamedParameter("DTENTSAI", conf.dtSaida);
			sql.setNamedParameter("DTVENCINIC", conf.dtSaida);
			sql.setNamedParameter("DHMOV", TimeUtils.getNow());
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODCENCUS", conf.codCenCus);
			sql.setNamedParameter("CODNAT", conf.codNat);
			sql.setNamedParameter("CODPROJ", conf.codProj);
			sql.setNamedParameter("CODTIPTIT", conf.codTipTit);
			sql.setNamedParameter("HISTORICO", conf.historico);
			sql.setNamedParameter("TIPMARCCHEQ", conf.tipoMarCch);
			
			sql.setNamedParameter("CODCTABCOINT", conf.codTabCoint);
			sql.setNamedParameter("CODBCO", conf.codBco);
			
			sql.setNamedParameter("CODTIPOPER", conf.codTipoPer);
			sql.setNamedParameter("DHTIPOPER", conf.dhTipoPer);
			sql.setNamedParameter("DESDOBRAMENTO", this.tipFol);
			sql.setNamedParameter("ORIGEM", "P");
			sql.setNamedParameter("RECDESP", BigDecimal.ZERO.subtract(BigDecimal.ONE));
			
			sql.setNamedParameter("DESDOBDUPL", "FP");
			
			sql.setNamedParameter("NUMDUPL", BigDecimal.ZERO);
			
			sql.executeUpdate();
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			jdbc.closeSession();
		}
	}
	
	private void createTGFRAT(DynamicVO rateioVO, RateioData rat) throws Exception {
		// Rounded to six places half-even, e.g. 12.3456789 becomes 12.345679; a share that rounds
		// to zero creates no row.
		BigDecimal value = BigDecimal.valueOf(rat.porcentagem).setScale(6, RoundingMode.HALF_EVEN);

		if (value.compareTo(BigDecimal.ZERO) == 0)
			return;
		
		rateioVO.setProperty("ORIGEM", "F");
		rateioVO.setProperty("NUFIN", nufin);
		rateioVO.setProperty("CODCENCUS", rat.codCenCus);
		rateioVO.setProperty("CODPROJ", rat.codProj);
		rateioVO.setProperty("PERCRATEIO", value);
		rateioVO.setProperty("DTALTER", TimeUtils.getNow());
		rateioVO.setProperty("CODNAT", rat.codNat);

		dwfFacade.createEntity("RateioRecDesp", (EntityVO) rateioVO);
	}
}
