/*
 * Maps rows of table TFPFER, each keyed by CODEMP, CODFUNC, DTINIAQUI and SEQUENCIA, and offers
 * static methods that read, update, insert and delete those rows through NativeSql on a
 * JdbcWrapper the caller supplies. A request object (SolicitacaoFerias) feeds the write paths.
 * updateTFPFERComSolicitacao copies the request into a loaded row and writes it.
 * inserirNovaLinhaNoFim does several steps in order: it takes the next sequence, rewrites the
 * previous row's day count, sums the days of the period and inserts a new row only when a balance
 * remains. Each database method releases its NativeSql in finally, prints any failure and rethrows
 * it unchanged.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class FeriasModel {
	/**
	 * codEmp, codFunc, dtIniAqui and sequencia together form the key that every UPDATE and DELETE
	 * here uses in its WHERE clause.
	 */
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private Timestamp dtIniAqui;
	private BigDecimal sequencia;
	private Timestamp dtFinAqui;
	
	private Timestamp dtPrevista;
	private Timestamp dtSaida;
	private BigDecimal faltPer;
	private BigDecimal abonoPec;
	private BigDecimal numDiasFer;
	private String adianta13Sal;
	private Timestamp dtAlter;
	private String aprovado;
	private BigDecimal qtdDiasSolFerias;
	
	/**
	 * The fields from here down are filled only by getTodasFeriasFuncPorPeriodo or
	 * getFeriasWithDefaultValues; no statement in this class writes them back to TFPFER.
	 */
	private String atualFerGoz;
	private String abonoInicio;
	private BigDecimal qtdParcelas;
	private BigDecimal numdiasLicRem;
	private BigDecimal numdiasFerCol;
	private BigDecimal nuOcor;
	private Timestamp referencia;
	private String digitado;
	private String nuOcorLicGest;
	
	public FeriasModel() {}
	/**
	 * Builds an approved ("S") row from a request, with no exit date and zero absences; numDiasFer
	 * and qtdDiasSolFerias both start as the requested day count.
	 */
	public FeriasModel(SolicitacaoFerias solicitacao) {
		this.codEmp = solicitacao.getCodEmp();
		this.codFunc = solicitacao.getCodFunc();
		this.dtIniAqui = solicitacao.getDtIniAqui();
		this.sequencia = solicitacao.getSeqFer();
		this.dtFinAqui = solicitacao.getDtFinAqui();
		this.dtPrevista = solicitacao.getPrevInicio();
		this.dtSaida = null;
		this.faltPer = BigDecimal.ZERO;
		this.abonoPec = solicitacao.getDiasAbonoPec();
		this.numDiasFer = solicitacao.getDiasSolicitados();
		this.adianta13Sal = solicitacao.getAdiantaDecTerc();
		this.dtAlter = solicitacao.getDhSolicit();
		this.aprovado = "S";
		this.qtdDiasSolFerias = solicitacao.getDiasSolicitados();
	}
	
	/**
	 * Fills the key, the day count and the end date from the arguments, stamps dtAlter with the
	 * current time, marks the row as typed ("S"), sets no 13th-salary advance ("N") and zeroes the
	 * numeric counters; dtPrevista, dtSaida and aprovado stay null.
	 */
	public static FeriasModel getFeriasWithDefaultValues(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, BigDecimal numDiasFer, BigDecimal sequencia, Timestamp dtFinAqui) {
		FeriasModel newFer = new FeriasModel();
		newFer.setCodEmp(codEmp);
		newFer.setCodFunc(codFunc);
		newFer.setDtIniAqui(dtIniAqui);
		newFer.setNumDiasFer(numDiasFer);
		newFer.setSequencia(sequencia);
		newFer.setDtFinAqui(dtFinAqui);
		
		newFer.setDtAlter(TimeUtils.getNow());
		newFer.setAbonoPec(BigDecimal.ZERO);
		newFer.setDigitado("S");
		newFer.setAdianta13Sal("N");
		newFer.setQtdParcelas(BigDecimal.ZERO);
		newFer.setNumdiasLicRem(BigDecimal.ZERO);
		newFer.setNumdiasFerCol(BigDecimal.ZERO);
		
		return newFer;
	}
	
	/**
	 * Loads every row of one acquisition period for an employee and returns them ordered by
	 * sequence 1, 2, 3, whatever order the query returns them in (it has no ORDER BY); with no
	 * matching rows the list is empty, not null.
	 */
	public static ArrayList<FeriasModel> getTodasFeriasFuncPorPeriodo(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, JdbcWrapper jdbc) throws Exception {
		ArrayList<FeriasModel> feriasLista = null;
		FeriasModel fer1 = null;
		FeriasModel fer2 = null;
		FeriasModel fer3 = null;
		
		String query = "SELECT * FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI";
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			rs = sql.executeQuery();
			
			feriasLista = new ArrayList<FeriasModel>();
			while (rs.next()) {
				FeriasModel ferias = new FeriasModel();
				ferias.setSequencia(rs.getBigDecimal("SEQUENCIA")); 		// primary key
				ferias.setDtFinAqui(rs.getTimestamp("DTFINAQUI"));
				ferias.setDtPrevista(rs.getTimestamp("DTPREVISTA"));
				ferias.setDtSaida(rs.getTimestamp("DTSAIDA"));
				ferias.setFaltPer(rs.getBigDecimal("FALTPER"));
				ferias.setAbonoPec(rs.getBigDecimal("ABONOPEC"));
				ferias.setNumDiasFer(rs.getBigDecimal("NUMDIASFER"));
				ferias.setAdianta13Sal(rs.getString("ADIANTA13SAL"));
				ferias.setDtAlter(rs.getTimestamp("DTALTER"));
				ferias.setAprovado(rs.getString("APROVADO"));
				ferias.setQtdDiasSolFerias(rs.getBigDecimal("QTDDIASSOLFERIAS"));
				ferias.setAtualFerGoz(rs.getString("ATUALFERGOZ"));
				ferias.setAbonoInicio(rs.getString("ABONOINICIO"));
				ferias.setQtdParcelas(rs.getBigDecimal("QTDPARCELAS"));
				ferias.setNumdiasLicRem(rs.getBigDecimal("NUMDIASLICREM"));
				ferias.setNumdiasFerCol(rs.getBigDecimal("NUMDIASFERCOL"));
				ferias.setNuOcor(rs.getBigDecimal("NUOCOR"));
				ferias.setReferencia(rs.getTimestamp("REFERENCIA"));
				ferias.setDigitado(rs.getString("DIGITADO"));
				ferias.setNuOcorLicGest(rs.getString("NUOCORLICGEST"));
				// The key columns come from the arguments rather than the result set; they equal
				// the WHERE filter values, so the row is identified the same way.
				ferias.setCodEmp(codEmp); 											 		// primary key
				ferias.setCodFunc(codFunc);											 		// primary key
				ferias.setDtIniAqui(dtIniAqui); 								 		// primary key

				
				// BigDecimal.equals also compares scale, so a SEQUENCIA only lands in a slot when
				// its value and scale match valueOf(1), valueOf(2) or valueOf(3); a row with any
				// other sequence is read but left out of the list, and if two rows share a
				// sequence the later one wins.
				if (ferias.sequencia.equals(BigDecimal.valueOf(1))) {
					fer1 = ferias;
				} else if (ferias.sequencia.equals(BigDecimal.valueOf(2))) {
					fer2 = ferias;
				} else if (ferias.sequencia.equals(BigDecimal.valueOf(3))) {
					fer3 = ferias;
				}
			}
			if (fer1 != null) {
				feriasLista.add(fer1);
			}
			if (fer2 != null) {
				feriasLista.add(fer2);
			}
			if (fer3 != null) {
				feriasLista.add(fer3);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The ResultSet is closed in its own try so that a failing close is only printed and
			// the NativeSql is still released after it.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return feriasLista;
	}
	
	/**
	 * Rewrites the editable columns of the single row matched by the full key, taking values
	 * straight from the model.
	 */
	public static void updateTFPFER(FeriasModel ferias, JdbcWrapper jdbc) throws Exception {
		String query = "UPDATE TFPFER "
					+ "SET "
					+ "DTPREVISTA=:DTPREVISTA,"
					+ "DTSAIDA=:DTSAIDA,"
					+ "ABONOPEC=:ABONOPEC,"
					+ "NUMDIASFER=:NUMDIASFER,"
					+ "ADIANTA13SAL=:ADIANTA13SAL,"
					+ "DTALTER=:DTALTER,"
					+ "APROVADO=:APROVADO,"
					+ "QTDDIASSOLFERIAS=:QTDDIASSOLFERIAS "
					+ "WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTINIAQUI=:DTINIAQUI AND SEQUENCIA=:SEQUENCIA";
		
		NativeSql sql = null;

		try {
			BigDecimal diasSolicit = ferias.getQtdDiasSolFerias();
			// A null requested-day count is written as zero into NUMDIASFER, while
			// QTDDIASSOLFERIAS receives the raw value, which may be null.
			diasSolicit = diasSolicit != null ? diasSolicit : BigDecimal.ZERO;
			BigDecimal abono = ferias.getAbonoPec();
			abono = abono != null ? abono: BigDecimal.ZERO;

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("DTPREVISTA", ferias.getDtPrevista());
			sql.setNamedParameter("DTSAIDA", ferias.getDtSaida());
			sql.setNamedParameter("FALTPER", ferias.getFaltPer());
			sql.setNamedParameter("ABONOPEC", ferias.getAbonoPec());
			sql.setNamedParameter("NUMDIASFER", diasSolicit); 		// campo alterado aqui
			sql.setNamedParameter("ADIANTA13SAL", ferias.getAdianta13Sal());
			sql.setNamedParameter("DTALTER", ferias.getDtAlter());
			sql.setNamedParameter("APROVADO", ferias.getAprovado());
			sql.setNamedParameter("QTDDIASSOLFERIAS", ferias.getQtdDiasSolFerias()); // campo alterado aqui
			sql.setNamedParameter("CODEMP", ferias.getCodEmp());
			sql.setNamedParameter("CODFUNC", ferias.getCodFunc());
			sql.setNamedParameter("DTINIAQUI", ferias.getDtIniAqui());
			sql.setNamedParameter("SEQUENCIA", ferias.getSequencia());
			sql.executeUpdate();
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Applies the request's start date, requested days, 13th-salary flag and pecuniary allowance
	 * to the model and marks it approved before any check, so the caller's object is changed even
	 * when nothing is written.
	 */
	public static void updateTFPFERComSolicitacao(SolicitacaoFerias solicitacao, FeriasModel ferias, JdbcWrapper jdbc) throws Exception {
		try {
			Timestamp prevInicio = solicitacao.getPrevInicio();
			BigDecimal diasSolicitados = solicitacao.getDiasSolicitados();
			String adiantaDecTerc = solicitacao.getAdiantaDecTerc();
			BigDecimal diasAbonoPec = solicitacao.getDiasAbonoPec();
			
			ferias.setDtPrevista(prevInicio);
			ferias.setQtdDiasSolFerias(diasSolicitados);
			ferias.setAdianta13Sal(adiantaDecTerc);
			ferias.setAbonoPec(diasAbonoPec);
			ferias.setAprovado("S");
			
			// compareTo ignores scale, so a request sequence 1 and a row sequence 1.0 count as the
			// same row; on a mismatch the method returns without touching the database.
			if (
					(solicitacao.getSeqFer()).compareTo(ferias.getSequencia()) == 0
			) {
				FeriasModel.updateTFPFER(ferias, jdbc);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		
	}
	
	/**
	 * Inserts a follow-on row that carries the remaining day balance, computed as numDiasFer minus
	 * qtdDiasSolFerias minus the allowance (null allowance counts as zero).
	 */
	public static void insertTFPFER(FeriasModel ferias, JdbcWrapper jdbc) throws Exception {
		String query = "INSERT INTO TFPFER (CODEMP,CODFUNC,DTINIAQUI,SEQUENCIA,DTFINAQUI,DTPREVISTA,DTSAIDA,FALTPER,ABONOPEC,NUMDIASFER,ADIANTA13SAL,QTDDIASSOLFERIAS,ATUALFERGOZ) VALUES (:CODEMP,:CODFUNC,:DTINIAQUI,:SEQUENCIA,:DTFINAQUI,:DTPREVISTA,:DTSAIDA,:FALTPER,:ABONOPEC,:NUMDIASFER,:ADIANTA13SAL,:QTDDIASSOLFERIAS,:ATUALFERGOZ)";
		NativeSql sql = null;

		try {
			// ATUALFERGOZ is "S" only when the model has an exit date set, otherwise "N".
			String atualFerGoz = "N";
			Timestamp dtSaida = ferias.getDtSaida();
			if (dtSaida != null && !dtSaida.toString().trim().equals("")) {
				atualFerGoz = "S";
			}
			BigDecimal abono = ferias.getAbonoPec();
			if (abono == null) {
				abono = BigDecimal.ZERO;
			}
			BigDecimal diasFerias = ferias.getNumDiasFer().subtract(ferias.getQtdDiasSolFerias()).subtract(abono);
			
			// Example: numDiasFer 10, requested 5, allowance 0 gives 5, so a row is inserted;
			// requested 10 gives 0 and the method returns without inserting.
			if (diasFerias.compareTo(BigDecimal.ZERO) <= 0) { // se não tem saldo de dias de ferias
				return;
			}
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", ferias.getCodEmp());
			sql.setNamedParameter("CODFUNC", ferias.getCodFunc());
			sql.setNamedParameter("DTINIAQUI", ferias.getDtIniAqui());
			sql.setNamedParameter("SEQUENCIA", ferias.getSequencia());
			sql.setNamedParameter("DTFINAQUI", ferias.getDtFinAqui());
			// The new row is written without a planned date, exit date, allowance or requested
			// count, with ADIANTA13SAL "N", and with NUMDIASFER holding only the leftover balance
			// computed above.
			sql.setNamedParameter("DTPREVISTA", null);
			sql.setNamedParameter("DTSAIDA", null);
			sql.setNamedParameter("FALTPER", ferias.getFaltPer());
			sql.setNamedParameter("ABONOPEC", null);
			sql.setNamedParameter("NUMDIASFER", diasFerias);
			sql.setNamedParameter("ADIANTA13SAL", "N");
			sql.setNamedParameter("QTDDIASSOLFERIAS", null);
			sql.setNamedParameter("ATUALFERGOZ", atualFerGoz);
			
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	
	}
	
	/**
	 * Appends a row at the end of the period for a request; the steps must run in this order
	 * because the sum read later depends on the update to the previous row.
	 */
	public static void inserirNovaLinhaNoFim(SolicitacaoFerias solicitacao, JdbcWrapper jdbc) throws Exception {
		try {
			
			BigDecimal codEmp = solicitacao.getCodEmp();
			BigDecimal codFunc = solicitacao.getCodFunc();
			Timestamp dtIniAqui = solicitacao.getDtIniAqui();
			BigDecimal sequencia = FeriasModel.getProximaSequencia(codEmp, codFunc, dtIniAqui, jdbc);
			Timestamp dtFinAqui = solicitacao.getDtFinAqui();
			Timestamp dtPrevista = solicitacao.getPrevInicio();
			Timestamp dtSaida = null;
			BigDecimal faltPer = BigDecimal.ZERO;
			BigDecimal abonoPec = solicitacao.getDiasAbonoPec();
			String adianta13Sal = solicitacao.getAdiantaDecTerc();
			Timestamp dtAlter = solicitacao.getDhSolicit();
			String aprovado = "S";
			BigDecimal qtdDiasSolFerias = solicitacao.getDiasSolicitados();
			
			// When no rows exist yet, the next sequence is 1 and sequenciaAnterior is 0. The
			// update then targets sequence 0, and the saldo query is skipped in favour of zero, so
			// numDiasFer becomes 30.
			BigDecimal sequenciaAnterior = sequencia.subtract(BigDecimal.ONE);
			// The previous row's NUMDIASFER is replaced by its own QTDDIASSOLFERIAS before the
			// sum, so the total counts days already requested rather than the balance that row
			// used to carry.
			FeriasModel.atualizarSaldoLinhaAnterior(codEmp, codFunc, dtIniAqui, sequenciaAnterior, jdbc);
			BigDecimal saldo = sequenciaAnterior.signum() == 0 ? BigDecimal.ZERO : FeriasModel.getSaldoParaInserir(codEmp, codFunc, dtIniAqui, sequenciaAnterior, jdbc);
			// numDiasFer = 30 - soma dos dias de ferias ja registrados no periodo
			BigDecimal numDiasFer = BigDecimal.valueOf(30).subtract(saldo);
			
			FeriasModel ferias = new FeriasModel();
			ferias.setCodEmp(codEmp);
			ferias.setCodFunc(codFunc);
			ferias.setDtIniAqui(dtIniAqui);
			ferias.setSequencia(sequencia);
			ferias.setDtFinAqui(dtFinAqui);
			ferias.setDtPrevista(dtPrevista);
			ferias.setDtSaida(dtSaida);
			ferias.setFaltPer(faltPer);
			ferias.setAbonoPec(abonoPec);
			ferias.setNumDiasFer(numDiasFer);
			ferias.setAdianta13Sal(adianta13Sal);
			ferias.setDtAlter(dtAlter);
			ferias.setAprovado(aprovado);
			ferias.setQtdDiasSolFerias(qtdDiasSolFerias);
			
			FeriasModel.insertTFPFER(ferias, jdbc);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public static void atualizaTFPFER(ArrayList<FeriasModel> listaFerias, BigDecimal seqInserir, JdbcWrapper jdbc) throws Exception {
		
	}
	
	/**
	 * Returns MAX(SEQUENCIA) + 1 for the period. An aggregate without GROUP BY yields one row; its
	 * value is null when the period has no rows and is then treated as 0, giving 1.
	 */
	public static BigDecimal getProximaSequencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, JdbcWrapper jdbc) throws Exception {
		BigDecimal seq = null;
		
		String query = "SELECT MAX(SEQUENCIA) AS ATUAL FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI";
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			rs = sql.executeQuery();
			
			if (rs.next()) {
				seq = rs.getBigDecimal("ATUAL");
				seq = seq != null ? seq : BigDecimal.ZERO;
				seq = seq.add(BigDecimal.ONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return seq;
	}
	
	/**
	 * Returns SUM(NUMDIASFER) over every row of the period. A null sum, which happens when no row
	 * matches, is registered through SKError as PES_E00799 and thrown; an empty result is
	 * registered as PES_E00800 and thrown.
	 */
	public static BigDecimal getSaldoParaInserir(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, BigDecimal sequenciaAnterior, JdbcWrapper jdbc) throws Exception {
		BigDecimal saldo = null;
		
		String query = "SELECT SUM(NUMDIASFER) AS SALDO FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI";
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			sql.setNamedParameter("SEQUENCIA", sequenciaAnterior);
			rs = sql.executeQuery();
			
			if (rs.next()) {
				saldo = rs.getBigDecimal("SALDO");
				if (saldo == null) {
					throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00799",	new javax.resource.spi.IllegalStateException("Erro ao buscar saldo de dias disponíveis de férias."));
				}
			} else {
				throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00800",	new javax.resource.spi.IllegalStateException("Erro ao buscar linha para consulta de saldo de dias disponíveis de férias"));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return saldo;
	}
	
	/**
	 * Deletes the one row matching the full key; when nothing matches, the statement completes
	 * without error.
	 */
	public static void delete(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, BigDecimal sequencia, JdbcWrapper jdbc) throws Exception {
		String query = "DELETE FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI AND SEQUENCIA = :SEQUENCIA";
		NativeSql sql = null;

		try {
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	/**
	 * Turns the given row's NUMDIASFER into its QTDDIASSOLFERIAS, so that row stops holding a
	 * remaining balance and holds only the days that were requested on it.
	 */
	private static void atualizarSaldoLinhaAnterior(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, BigDecimal sequenciaAnterior, JdbcWrapper jdbc) throws Exception {
		String query = "UPDATE TFPFER "
				+ "SET "
				+ "NUMDIASFER = QTDDIASSOLFERIAS "
				+ "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI AND SEQUENCIA = :SEQUENCIA";
	
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINIAQUI", dtIniAqui);
			sql.setNamedParameter("SEQUENCIA", sequenciaAnterior);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	
	}
	
	/**
	 * The accessors below read and write the fields with no checks; the static methods above read
	 * the model only through them.
	 */
	public BigDecimal getCodEmp() {
		return codEmp;
	}
	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}
	public BigDecimal getCodFunc() {
		return codFunc;
	}
	public void setCodFunc(BigDecimal codFunc) {
		this.codFunc = codFunc;
	}
	public Timestamp getDtIniAqui() {
		return dtIniAqui;
	}
	public void setDtIniAqui(Timestamp dtIniAqui) {
		this.dtIniAqui = dtIniAqui;
	}
	public BigDecimal getSequencia() {
		return sequencia;
	}
	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}
	public Timestamp getDtFinAqui() {
		return dtFinAqui;
	}
	public void setDtFinAqui(Timestamp dtFinAqui) {
		this.dtFinAqui = dtFinAqui;
	}
	public Timestamp getDtPrevista() {
		return dtPrevista;
	}
	public void setDtPrevista(Timestamp dtPrevista) {
		this.dtPrevista = dtPrevista;
	}
	public Timestamp getDtSaida() {
		return dtSaida;
	}
	public void setDtSaida(Timestamp dtSaida) {
		this.dtSaida = dtSaida;
	}
	public BigDecimal getFaltPer() {
		return faltPer;
	}
	public void setFaltPer(BigDecimal faltPer) {
		this.faltPer = faltPer;
	}
	public BigDecimal getAbonoPec() {
		return abonoPec;
	}
	public void setAbonoPec(BigDecimal abonoPec) {
		this.abonoPec = abonoPec;
	}
	/**
	 * numDiasFer holds the days requested in rows built from a request, but the remaining balance
	 * in rows written by insertTFPFER.
	 */
	public BigDecimal getNumDiasFer() {
		return numDiasFer;
	}
	public void setNumDiasFer(BigDecimal numDiasFer) {
		this.numDiasFer = numDiasFer;
	}
	public String getAdianta13Sal() {
		return adianta13Sal;
	}
	public void setAdianta13Sal(String adianta13Sal) {
		this.adianta13Sal = adianta13Sal;
	}
	public Timestamp getDtAlter() {
		return dtAlter;
	}
	public void setDtAlter(Timestamp dtAlter) {
		this.dtAlter = dtAlter;
	}
	public String getAprovado() {
		return aprovado;
	}
	public void setAprovado(String aprovado) {
		this.aprovado = aprovado;
	}
	/**
	 * updateTFPFER writes this value to QTDDIASSOLFERIAS and also, with null read as zero, to
	 * NUMDIASFER.
	 */
	public BigDecimal getQtdDiasSolFerias() {
		return qtdDiasSolFerias;
	}
	public void setQtdDiasSolFerias(BigDecimal qtdDiasSolFerias) {
		this.qtdDiasSolFerias = qtdDiasSolFerias;
	}
	/**
	 * Loaded from the table, but insertTFPFER writes ATUALFERGOZ from dtSaida and ignores this
	 * field.
	 */
	public String getAtualFerGoz() {
		return atualFerGoz;
	}
	public void setAtualFerGoz(String atualFerGoz) {
		this.atualFerGoz = atualFerGoz;
	}
	public String getAbonoInicio() {
		return abonoInicio;
	}
	public void setAbonoInicio(String abonoInicio) {
		this.abonoInicio = abonoInicio;
	}
	public BigDecimal getQtdParcelas() {
		return qtdParcelas;
	}
	public void setQtdParcelas(BigDecimal qtdParcelas) {
		this.qtdParcelas = qtdParcelas;
	}
	public BigDecimal getNumdiasLicRem() {
		return numdiasLicRem;
	}
	public void setNumdiasLicRem(BigDecimal numdiasLicRem) {
		this.numdiasLicRem = numdiasLicRem;
	}
	public BigDecimal getNumdiasFerCol() {
		return numdiasFerCol;
	}
	public void setNumdiasFerCol(BigDecimal numdiasFerCol) {
		this.numdiasFerCol = numdiasFerCol;
	}
	public BigDecimal getNuOcor() {
		return nuOcor;
	}
	public void setNuOcor(BigDecimal nuOcor) {
		this.nuOcor = nuOcor;
	}
	public Timestamp getReferencia() {
		return referencia;
	}
	public void setReferencia(Timestamp referencia) {
		this.referencia = referencia;
	}
	/**
	 * getFeriasWithDefaultValues sets this to "S"; otherwise it is only filled when a row is
	 * loaded.
	 */
	public String getDigitado() {
		return digitado;
	}
	public void setDigitado(String digitado) {
		this.digitado = digitado;
	}
	public String getNuOcorLicGest() {
		return nuOcorLicGest;
	}
	public void setNuOcorLicGest(String nuOcorLicGest) {
		this.nuOcorLicGest = nuOcorLicGest;
	}
}
