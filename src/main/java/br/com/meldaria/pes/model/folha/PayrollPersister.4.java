package br.com.meldaria.pes.model.folha;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.domain.ponto.Movimento;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;

public class PayrollPersister implements StatusSubject {

	
	private void incluiFolhaMovimentoSuplementar(JdbcWrapper jdbc, 							   
									 BigDecimal codEmp, 
									 BigDecimal codFunc,
									 Timestamp referencia,
									 BigDecimal seqFolha,
									 String tipFol)
		throws Exception{
		
		NativeSql sql = null;
		NativeSql query = null;
		
		ResultSet rs = null;
		
		try{
			
			query = new NativeSql(jdbc);
			
			query.appendSql("SELECT FOL.CODEMP ,FOL.CODFUNC ,FOL.REFERENCIA ,FOL.CODEVENTO\r\n");
			query.appendSql(" ,FOL.SEQUENCIA ,FOL.TIPEVENTO ,FOL.VLREVENTO ,FOL.INDICE\r\n");
			query.appendSql(" ,FOL.PRAZO ,FOL.TIPFOLHA ,FOL.NUFIN AS NUFINFOL ,BAS.NUFIN\r\n");
			query.appendSql(" ,EVE.FOLHA ,EVE.INTERMITENTE\r\n");
			query.appendSql("FROM TFPBSU BAS \r\n");
			query.appendSql("LEFT JOIN TFPFSU FOL\r\n");
			query.appendSql("ON BAS.CODEMP = FOL.CODEMP\r\n");
			query.appendSql("AND BAS.CODFUNC = FOL.CODFUNC\r\n");
			query.appendSql("AND BAS.REFERENCIA = FOL.REFERENCIA\r\n");
			query.appendSql("AND BAS.SEQFOLHA = FOL.SEQFOLHA\r\n");
			query.appendSql("LEFT JOIN TFPEVE EVE\r\n");
			query.appendSql("ON FOL.CODEVENTO = EVE.CODEVENTO\r\n");
			query.appendSql("WHERE BAS.CODEMP=:CODEMP AND BAS.CODFUNC=:CODFUNC\r\n");
			query.appendSql("AND BAS.REFERENCIA=:REFERENCIA AND BAS.TIPFOLHA=:TIPFOLHA\r\n");
			query.appendSql("AND FOL.TIPEVENTO <> 0 AND EVE.CODEVENTO=FOL.CODEVENTO\r\n");
			query.appendSql("AND BAS.SEQFOLHA=:SEQFOLHA");
			
			query.setNamedParameter("CODEMP",codEmp);
			query.setNamedParameter("CODFUNC",codFunc);
			query.setNamedParameter("REFERENCIA",referencia);
			query.setNamedParameter("TIPFOLHA",tipFol);
			query.setNamedParameter("SEQFOLHA",seqFolha);
			
			rs = query.executeQuery(); 
			
			// LEFT JOINs act as inner joins here because the WHERE filters on FOL and EVE columns;
			// only base rows with a non-zero event type and a known event are read.
			while(rs.next()){
				// The active check takes only employer and employee, which do not vary between
				// rows, so it either copies all events of this supplementary payroll or none.
				if(FolhaUtils.isFuncionarioAtivo(codEmp, codFunc)){
					BigDecimal codEvento = rs.getBigDecimal("CODEVENTO");
					int sequencia = rs.getInt("SEQUENCIA");
					BigDecimal tipEvento = rs.getBigDecimal("TIPEVENTO");
					BigDecimal vlrEvento = rs.getBigDecimal("VLREVENTO");
					BigDecimal indice = rs.getBigDecimal("INDICE");
					BigDecimal prazo = rs.getBigDecimal("PRAZO");
					// Movements created from a supplementary payroll are always stored with type
					// "S"; getMaxSeq and existeMovimento are queried with this same type.
					String tipMov = "S";
					BigDecimal nuFinFol = rs.getBigDecimal("NUFINFOL");
					BigDecimal nuFin = rs.getBigDecimal("NUFIN");
					boolean intermitente = "S".equals(rs.getString("INTERMITENTE"));
					
					insertTFPMOV(jdbc,codEmp,codFunc,referencia,codEvento,tipFol,sequencia,tipEvento,
							vlrEvento,indice,prazo,tipMov,seqFolha,nuFinFol,nuFin, intermitente);
				}
			}
		}catch(Exception e){
			throw e;
		}finally{
			if(rs != null){				
				rs.close();
				rs = null;
			}
			if(query != null){
				NativeSql.releaseResources(query);
				query = null;
			}
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	private void insertTFPMOV(JdbcWrapper jdbc,
							   BigDecimal codEmp,
							   BigDecimal codFunc,
							   Timestamp referencia,
							   BigDecimal codEvento,
							   String tipFol,
							   int sequencia,
							   BigDecimal tipEvento,
							   BigDecimal vlrEvento,
							   BigDecimal indice,
							   BigDecimal prazo,
							   String tipMov,
							   BigDecimal seqFolha,
							   BigDecimal nuFinFol,
							   BigDecimal nuFin,
							   boolean intermitente)
		throws Exception{
		
		int seq = 0;
		int eve = 0;
		
		if("F".equals(tipFol)) {
			seq = 200;
		}else if("S".equals(tipFol)){
			seq = 800;
		}
		
		// Turns a payroll line's sequence into a movement sequence by removing the folha offset.
		// Example: tipFol "F", sequencia 205 gives 5; tipFol "S", sequencia 812 gives 12. A
		// sequence below the offset is not mapped, so seq stays 200 or 800. Any other tipFol
		// leaves seq at 0, so seq becomes the sequence itself.
		if(sequencia >= seq){
			seq = sequencia - seq;
		}
		
		// When a movement already exists at this sequence, the next free one (MAX+1) for the event
		// is used instead, so the existing row is not overwritten. The intermittent offset below
		// is then ignored, since eve wins whenever it is non-zero.
		if(FolhaUtils.existeMovimento(codEmp,codFunc,referencia,tipMov,codEvento,sequencia)){				
			eve = getMaxSeq(jdbc,codEmp,codFunc,referencia,codEvento.intValue(),tipMov);
		}
		
		
		// Intermittent events add the payroll sequence so that movements from different
		// supplementary runs of one month fall on different sequences. Example: seq 5 with
		// seqFolha 2 gives 7.
		if (intermitente) {
			seq += seqFolha.intValue();
		}
		
		Movimento m = new Movimento(codEmp,
									codFunc,
									referencia,
									codEvento,
									BigDecimal.valueOf(eve == 0 ? seq : eve),
									tipEvento);
		
		m.setTIPEVENTO(tipEvento);
		m.setVLRMOV(vlrEvento);
		m.setINDICE(indice);
		m.setPRAZO(prazo);
		m.setPRAZOTOTAL(BigDecimal.ZERO);
		m.setTIPMOV(tipMov);
		
		try{
		
			// Failures reading the logged user are swallowed, so the movement is still saved, just
			// without a user code.
			m.setCODUSU(AuthenticationInfo.getCurrent().getUserID());
		
		}catch(Exception e){}
		
		m.setSEQFOLHA(seqFolha);
		// The finance number on the supplementary line wins; the one on the base record is used
		// only when the line has none.
		m.setNUFIN(nuFinFol != null ? nuFinFol : nuFin);
		m.setUNIDADE("V");
		m.setMANTEMPROXIMAREF("S");
		
		m.saveOrUpdate(jdbc);
	}
	
	private int getMaxSeq(JdbcWrapper jdbc,
						  BigDecimal codEmp,
						  BigDecimal codFunc,
						  Timestamp referencia,
						  int codEve,
						  String tipMov)
		throws Exception{
		
		int result = 0;
		
		NativeSql sql = null;
		
		ResultSet rs = null;
		
		try{
			
			sql = new NativeSql(jdbc);
			
			// MAX over no rows is SQL NULL, and getInt reads NULL as 0, so 0 means "no movement of
			// this event yet". Callers treat 0 as "keep your own sequence".
			sql.appendSql("SELECT MAX(SEQUENCIA)+1 AS SEQUENCIA FROM TFPMOV WHERE CODEMP=:CODEMP AND REFERENCIA=:REFERENCIA AND CODFUNC=:CODFUNC AND CODEVENTO=:CODEVENTO AND TIPMOV=:TIPMOV");
			
			sql.setNamedParameter("CODEMP",codEmp);
			sql.setNamedParameter("CODFUNC",codFunc);
			sql.setNamedParameter("REFERENCIA",referencia);
			sql.setNamedParameter("CODEVENTO",codEve);
			sql.setNamedParameter("TIPMOV",tipMov);
			
			rs = sql.executeQuery();
			
			// Aggregate query, so exactly one row comes back even when nothing matches.
			if(rs.next()){
				result = rs.getInt("SEQUENCIA");
			}			
		}catch(Exception e){
			throw e;
		}finally{
			if(sql != null){				
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Copies the rounding event of the calculated payroll into a manual movement of the month with
	 * the sign reversed. This carries the rounding over without it building up. The copy is
	 * skipped once the month's payroll is already calculated.
	 */
	private void incluirArredondamento(JdbcWrapper jdbc,
									   BigDecimal codEmp,
									   BigDecimal codFunc,
									   Timestamp referencia,
									   int eveArredondamento,
									   boolean adiantamento)
		throws Exception{
		
		NativeSql sql = null;
		NativeSql query = null;
		
		ResultSet rs = null;
		
		try{
		
			
		sql = new NativeSql(jdbc);		
		sql.appendSql("INSERT INTO TFPMOV\r\n");
		sql.appendSql("(\r\n");
		sql.appendSql("  CODEMP\r\n");
		sql.appendSql(" ,CODFUNC\r\n");
		sql.appendSql(" ,TIPMOV\r\n");
		sql.appendSql(" ,REFERENCIA\r\n");
		sql.appendSql(" ,CODEVENTO\r\n");
		sql.appendSql(" ,SEQUENCIA\r\n");
		sql.appendSql(" ,TIPEVENTO\r\n");
		sql.appendSql(" ,UNIDADE\r\n");
		sql.appendSql(" ,VLRMOV\r\n");
		sql.appendSql(" ,INDICE\r\n");
		sql.appendSql(" ,PRAZO\r\n");
		sql.appendSql(" ,DTALTER\r\n");
		sql.appendSql(" ,CODUSU\r\n");
		sql.appendSql(" )\r\n");
		sql.appendSql("VALUES\r\n");
		sql.appendSql("(\r\n");
		sql.appendSql(" :CODEMP,\r\n");
		sql.appendSql(" :CODFUNC,\r\n");
		sql.appendSql(" 'M',\r\n");
		sql.appendSql(" :REFERENCIA,\r\n");
		sql.appendSql(" :CODEVENTO,\r\n");
		sql.appendSql(" :SEQUENCIA,\r\n");
		sql.appendSql(" :TIPEVENTO,\r\n");
		sql.appendSql(" :UNIDADE,\r\n");
		sql.appendSql(" :VLREVENTO,\r\n");
		sql.appendSql(" :INDICE,\r\n");
		sql.appendSql(" :PRAZO,\r\n");
		sql.appendSql(" :DTALTER,\r\n");
		sql.appendSql(" :CODUSU\r\n");
		sql.appendSql(")");
		
		query = new NativeSql(jdbc);
		
		query.appendSql("SELECT FOL.CODEMP, FOL.CODFUNC, FOL.REFERENCIA, FOL.CODEVENTO,\r\n");
		query.appendSql(" FOL.SEQUENCIA, FOL.TIPEVENTO, FOL.UNIDADE, FOL.VLREVENTO,\r\n");
		query.appendSql(" FOL.INDICE, FOL.PRAZO\r\n");
		query.appendSql("FROM TFPFOL FOL, TFPBAS BAS\r\n");
		// A CODFUNC of 0 selects every employee of the employer.
		query.appendSql("WHERE BAS.CODEMP=:CODEMP AND ((:CODFUNC=0) OR (BAS.CODFUNC=:CODFUNC))\r\n");
		query.appendSql("AND BAS.REFERENCIA=:REFERENCIA AND BAS.STATUS IS NULL\r\n");
		query.appendSql(" /* FILTRO TIPFOLHA */ AND FOL.CODEMP=BAS.CODEMP AND FOL.CODFUNC=BAS.CODFUNC\r\n");
		query.appendSql(" AND FOL.REFERENCIA=BAS.REFERENCIA AND FOL.TIPFOLHA=BAS.TIPFOLHA\r\n");
		// Only rounding lines at sequence 13 or at 99 and above are read.
		query.appendSql(" AND FOL.CODEVENTO=:CODEVENTO AND (FOL.SEQUENCIA>=99 OR FOL.SEQUENCIA=13)\r\n");
		// Only lines whose sign matches the rounding type of the employer's preference are read:
		// -1 when that type is 'M', otherwise 1.
		query.appendSql(" AND FOL.TIPEVENTO=CASE WHEN (SELECT PRE.TIPARRED\r\n"); 
		query.appendSql("                              FROM TFPPRE PRE, TFPEMP EMP\r\n");
		query.appendSql("                              WHERE EMP.CODEMP = :CODEMP\r\n");
		query.appendSql("                              AND PRE.CODPREF = EMP.CODPREF) = 'M' THEN -1 ELSE 1 END");
		query.setNamedParameter("CODEMP",codEmp);
		query.setNamedParameter("CODFUNC",codFunc);
		query.setNamedParameter("CODEVENTO",eveArredondamento);
		// For an advance, the source payroll is the month after the reference. The new movement is
		// still written in referencia.
		query.setNamedParameter("REFERENCIA",
								(adiantamento ?
								 TimeUtils.dataAdd(referencia,1,Calendar.MONTH) :
								 referencia));
		
		rs = query.executeQuery();
		
		while(rs.next()){
			
			if(FolhaUtils.isFuncionarioAtivo(codEmp, codFunc)){
				if(!FolhaUtils.isFolhaCalculada(codEmp, codFunc, referencia,(Boolean) FolhaUtils.getParameterByKey("FPTABELASTESTE"))){
					
					// The INSERT statement is reused for each row, so parameters from the previous
					// row are cleared first.
					sql.cleanParameters();
					sql.setNamedParameter("CODEMP",codEmp);
					sql.setNamedParameter("CODFUNC",codFunc);
					sql.setNamedParameter("REFERENCIA",referencia);
					sql.setNamedParameter("CODEVENTO",eveArredondamento);	
					
					int sequencia = getMaxSeq(jdbc,codEmp,codFunc,referencia,eveArredondamento,"M");
					
					
					// Uses the next free sequence for the event when manual movements exist;
					// otherwise it keeps the source line's sequence.
					sql.setNamedParameter("SEQUENCIA",sequencia == 0 ? rs.getInt("SEQUENCIA") : sequencia);
					
					// Reverses the sign of the source event type: 1 becomes -1 and -1 becomes 1.
					sql.setNamedParameter("TIPEVENTO",rs.getInt("TIPEVENTO") * -1);
					sql.setNamedParameter("UNIDADE",rs.getString("UNIDADE"));
					sql.setNamedParameter("VLREVENTO",rs.getBigDecimal("VLREVENTO"));
					sql.setNamedParameter("INDICE",rs.getBigDecimal("INDICE"));
					sql.setNamedParameter("PRAZO",rs.getBigDecimal("PRAZO"));
					sql.setNamedParameter("DTALTER",TimeUtils.getNow());
					
					
					try{ sql.setNamedParameter("CODUSU",AuthenticationInfo.getCurrent().getUserID());
					}catch(Exception ex){ }
					
					
					sql.executeUpdate();
				}
			}
			
		}
		
		}catch(java.sql.SQLException ex){
			throw(ex);
		}catch(Exception e){
			throw e;
		}finally{
			if(rs != null){				
				rs.close();
				rs = null;
			}
			if(query != null){
				NativeSql.releaseResources(query);
				query = null;
			}
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Copies the debit-balance event (event type -1) of the payroll into a manual movement of the
	 * month. The sign is fixed at -1 in the INSERT.
	 */
	private void incluirSaldoDevedor(JdbcWrapper jdbc,
									   BigDecimal codEmp,
									   BigDecimal codFunc,
									   Timestamp referencia,
									   int eveSaldoDevedor,
									   boolean adiantamento)
		throws Exception{
		
		NativeSql sql = null;
		NativeSql query = null;
		
		ResultSet rs = null;
		
		try{
		
			
		sql = new NativeSql(jdbc);		
		sql.appendSql("INSERT INTO TFPMOV\r\n");
		sql.appendSql("(\r\n");
		sql.appendSql("  CODEMP\r\n");
		sql.appendSql(" ,CODFUNC\r\n");
		sql.appendSql(" ,TIPMOV\r\n");
		sql.appendSql(" ,REFERENCIA\r\n");
		sql.appendSql(" ,CODEVENTO\r\n");
		sql.appendSql(" ,SEQUENCIA\r\n");
		sql.appendSql(" ,TIPEVENTO\r\n");
		sql.appendSql(" ,UNIDADE\r\n");
		sql.appendSql(" ,VLRMOV\r\n");
		sql.appendSql(" ,INDICE\r\n");
		sql.appendSql(" ,PRAZO\r\n");
		sql.appendSql(" ,DTALTER\r\n");
		sql.appendSql(" ,CODUSU\r\n");
		sql.appendSql(" )\r\n");
		sql.appendSql("VALUES\r\n");
		sql.appendSql("(\r\n");
		sql.appendSql(" :CODEMP,\r\n");
		sql.appendSql(" :CODFUNC,\r\n");
		sql.appendSql(" 'M',\r\n");
		sql.appendSql(" :REFERENCIA,\r\n");
		sql.appendSql(" :CODEVENTO,\r\n");
		sql.appendSql(" :SEQUENCIA,\r\n");
		sql.appendSql(" -1,\r\n");
		sql.appendSql(" :UNIDADE,\r\n");
		sql.appendSql(" :VLREVENTO,\r\n");
		sql.appendSql(" :INDICE,\r\n");
		sql.appendSql(" :PRAZO,\r\n");
		sql.appendSql(" :DTALTER,\r\n");
		sql.appendSql(" :CODUSU\r\n");
		sql.appendSql(")");
		
		query = new NativeSql(jdbc);
		
		query.appendSql("SELECT FOL.CODEMP, FOL.CODFUNC, FOL.REFERENCIA, FOL.CODEVENTO,\r\n");
		query.appendSql(" FOL.SEQUENCIA, FOL.UNIDADE, FOL.VLREVENTO, FOL.INDICE, FOL.PRAZO\r\n");
		query.appendSql("FROM TFPBAS BAS, TFPFOL FOL\r\n");
		query.appendSql("WHERE BAS.CODEMP=:CODEMP AND ((:CODFUNC=0) OR (BAS.CODFUNC=:CODFUNC))\r\n");
		// nullValue is a macro and is translated to the database dialect below. Rows with a null
		// STATUS are treated as status 0, so only status 1 is excluded.
		query.appendSql(" AND BAS.REFERENCIA=:REFERENCIA AND nullValue(BAS.STATUS , 0) <> 1\r\n");
		query.appendSql(" /* FILTRO TIPFOLHA */ AND FOL.CODEMP=BAS.CODEMP AND FOL.CODFUNC=BAS.CODFUNC\r\n");
		query.appendSql(" AND FOL.REFERENCIA=BAS.REFERENCIA AND FOL.TIPFOLHA=BAS.TIPFOLHA\r\n");
		query.appendSql(" AND FOL.CODEVENTO=:CODEVENTO AND FOL.TIPEVENTO = -1");
		MacroTranslator.translate(jdbc.getDialect(),query.getSqlBuf());
		
		query.setNamedParameter("CODEMP",codEmp);
		query.setNamedParameter("CODFUNC",codFunc);
		query.setNamedParameter("CODEVENTO",eveSaldoDevedor);
		query.setNamedParameter("REFERENCIA",
								(adiantamento ?
								 TimeUtils.dataAdd(referencia,1,Calendar.MONTH) :
								 referencia));
		
		rs = query.executeQuery();
		
		while(rs.next()){
			
			if(FolhaUtils.isFuncionarioAtivo(codEmp, codFunc)){
				if(!FolhaUtils.isFolhaCalculada(codEmp, codFunc, referencia,(Boolean) FolhaUtils.getParameterByKey("FPTABELASTESTE"))){
					
					sql.cleanParameters();
					
					sql.setNamedParameter("CODEMP",codEmp);
					sql.setNamedParameter("CODFUNC",codFunc);
					sql.setNamedParameter("REFERENCIA",referencia);
					sql.setNamedParameter("CODEVENTO",eveSaldoDevedor);
					
					int sequencia = getMaxSeq(jdbc,codEmp,codFunc,referencia,eveSaldoDevedor,"M");
					
					
					sql.setNamedParameter("SEQUENCIA",sequencia == 0 ? rs.getInt("SEQUENCIA") : sequencia);
					
					sql.setNamedParameter("UNIDADE",rs.getString("UNIDADE"));
					sql.setNamedParameter("VLREVENTO",rs.getBigDecimal("VLREVENTO"));
					sql.setNamedParameter("INDICE",rs.getBigDecimal("INDICE"));
					sql.setNamedParameter("PRAZO",rs.getBigDecimal("PRAZO"));
					sql.setNamedParameter("DTALTER",TimeUtils.getNow());
					
					
					try{ sql.setNamedParameter("CODUSU",AuthenticationInfo.getCurrent().getUserID());
					}catch(Exception ex){ }
					
					
					sql.executeUpdate();
				}
			}
		}
		
		}catch(java.sql.SQLException ex){
			throw(ex);
		}catch(Exception e){
			throw e;
		}finally{
			if(rs != null){				
				rs.close();
				rs = null;
			}
			if(query != null){
				NativeSql.releaseResources(query);
				query = null;
			}
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}			
		}
	}
	
	private void updateRateioMovimento(JdbcWrapper jdbc,
						  BigDecimal codEmp,
						  BigDecimal codFunc,
						  Timestamp referencia)
	throws Exception{
	
		NativeSql sql = null;
		try{
				
			sql = new NativeSql(jdbc);
			
			// Negating SEQUENCIA flips the sign of every allocation row of the month. Running it
			// twice restores the original values.
			sql.appendSql("UPDATE TFPRTM SET SEQUENCIA=SEQUENCIA * (-1) WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
		
			sql.executeUpdate();
			
		} catch (Exception e) {
			throw e;
		} finally{
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	private void deleteMovimento(JdbcWrapper jdbc, final Payroll folha) throws Exception {
		
		this.deleteMovimento(jdbc, folha, 0, 0);
		
	}
	
	private void deleteMovimento(JdbcWrapper jdbc, final Payroll folha, int eveArredondamento, int eveSalDevedor) throws Exception {
		
		NativeSql sql = null;
		try{
			
			final BigDecimal codEmp = folha.getCodEmp();
			final BigDecimal codFunc = folha.getCodFunc();
			final Timestamp referencia = folha.getDatRefTimestamp();
			final boolean separaRPA = JsonUtils.getBoolean(folha.getParams(), "separaRPA");
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("DELETE FROM TFPMOV ");
			sql.appendSql("WHERE CODEMP=:CODEMP ");
			sql.appendSql("AND CODFUNC=:CODFUNC ");
			sql.appendSql("AND REFERENCIA=:REFERENCIA ");			
			// With separaRPA on, only movements of this payroll's sequence are removed. This keeps
			// the other RPA payrolls of the same month.
			if (separaRPA) {
				sql.appendSql("AND SEQUENCIA=:SEQUENCIA ");
				sql.setNamedParameter("SEQUENCIA", folha.getSeqFolha());
			}			
			sql.appendSql("AND TIPMOV='M'");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);			
			
			if (eveArredondamento > 0 && eveSalDevedor > 0) {
				// Appended after TIPMOV='M' with no leading space, so the text reads
				// "TIPMOV='M'AND NOT ...". Both event codes must be positive for the exclusion to
				// apply; if either is zero or negative, every manual movement of the month (or
				// sequence) is deleted.
				sql.appendSql("AND NOT CODEVENTO IN("+eveArredondamento+", "+eveSalDevedor+")");
			}
			
			sql.executeUpdate();
			
		} catch (Exception e) {
			throw e;
		} finally{
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
	}
	
	private void updateMovimento(JdbcWrapper jdbc, final Payroll folha) throws Exception {
		
		this.updateMovimento(jdbc, folha, 0, 0);
		
	}
	
	private void updateMovimento(JdbcWrapper jdbc, final Payroll folha, int eveArredondamento, int eveSalDevedor) throws Exception {
		
		NativeSql sql = null;
		try{
			
			final BigDecimal codEmp = folha.getCodEmp();
			final BigDecimal codFunc = folha.getCodFunc();
			final Timestamp referencia = folha.getDatRefTimestamp();
			final boolean separaRPA = JsonUtils.getBoolean(folha.getParams(), "separaRPA");			
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("UPDATE TFPMOV ");
			// Clears the finance, absence and occurrence links of manual movements without
			// deleting the movements.
			sql.appendSql("SET NUFIN=NULL, ");
			sql.appendSql("NUFALTA=NULL, ");
			sql.appendSql("NUOCOR=NULL ");
			sql.appendSql("WHERE CODEMP=:CODEMP ");
			sql.appendSql("AND CODFUNC=:CODFUNC ");
			sql.appendSql("AND REFERENCIA=:REFERENCIA ");		
			if (separaRPA) {
				sql.appendSql("AND SEQUENCIA=:SEQUENCIA ");
				sql.setNamedParameter("SEQUENCIA", folha.getSeqFolha());
			}
			sql.appendSql("AND TIPMOV='M'");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);			
			
			if (eveArredondamento > 0 && eveSalDevedor > 0) {
				// Same rule as in deleteMovimento: the rounding and debit-balance events are kept
				// out of the reset only when both codes are positive, and the text is concatenated
				// straight after TIPMOV='M'.
				sql.appendSql("AND NOT CODEVENTO IN("+eveArredondamento+", "+eveSalDevedor+")");
			}
			
			sql.executeUpdate();
			
		} catch (Exception e) {
			throw e;
		} finally{
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
	}

}
