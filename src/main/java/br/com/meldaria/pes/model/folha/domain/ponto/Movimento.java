/*
 * Maps rows of the TFPMOV table to Movimento objects and writes them back through NativeSql
 * statements on a JdbcWrapper supplied by the caller. A row is identified by six columns: CODEMP,
 * CODFUNC, REFERENCIA, CODEVENTO, SEQUENCIA and TIPMOV. findByPK, existsPK, deleteByPK and the
 * UPDATE all match on that same set. saveOrUpdate first checks that no key field is null, then
 * reads the row by key and inserts or updates depending on whether a row came back; each write
 * stamps DTALTER with the current time. Static helpers read or delete by a WHERE fragment the
 * caller writes, and excluirMOV deletes the manual rows of one sequence.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mutable holder for one TFPMOV row, with each field named after its column. An instance is not
 * tied to a connection, so every persistence call takes the JdbcWrapper to use.
 */
public class Movimento {
	
	// Atributos
	private Timestamp REFERENCIA; // Elemento PK
	private BigDecimal CODEMP; // Elemento PK
	private BigDecimal CODFUNC; // Elemento PK
	private BigDecimal CODEVENTO; // Elemento PK
	private BigDecimal SEQUENCIA; // Elemento PK
	private BigDecimal TIPEVENTO;
	private BigDecimal VLRMOV;
	private BigDecimal INDICE;
	private String UNIDADE;
	private BigDecimal PRAZO;
	private BigDecimal CODBCO;
	private BigDecimal NUMCHEQ;
	private BigDecimal PRAZOTOTAL;
	private String OBS;
	private BigDecimal CODUSU;
	private BigDecimal NUFIN;
	private BigDecimal NUOCOR;
	private String PROVISAO;
	/**
	 * Sixth key column. The six-argument constructor taking TIPEVENTO leaves it null, so it must
	 * be set before saveOrUpdate or deleteByPK, because both reject a null key field.
	 */
	private String TIPMOV; // Elemento PK
	private BigDecimal NUFALTA;
	private BigDecimal DIASUTEIS;
	private BigDecimal DIASNAOUTEIS;
	private BigDecimal SEQFOLHA;
	private String MANTEMPROXIMAREF;
	private BigDecimal CODCBE;
	private String INSCONSIG;
	private String NRCONTR;
	private BigDecimal INDICEHORA;
	private String ORIGEM;
	
	/**
	 * Leaves every field null. The key fields must be filled through setters before any key-based
	 * write, or validatePK throws.
	 */
	public Movimento(){
	}
	
	/**
	 * Sets every field from its argument; findByPK and findByCriteria use it to build objects from
	 * query rows. REFERENCIA comes first here, while the shorter key constructors start with
	 * CODEMP.
	 */
	public Movimento(Timestamp REFERENCIA, BigDecimal CODEMP, BigDecimal CODFUNC, 
							BigDecimal CODEVENTO, BigDecimal SEQUENCIA, BigDecimal TIPEVENTO, 
							BigDecimal VLRMOV, BigDecimal INDICE, String UNIDADE, 
							BigDecimal PRAZO, BigDecimal CODBCO, BigDecimal NUMCHEQ, 
							BigDecimal PRAZOTOTAL, String OBS, BigDecimal CODUSU, 
							BigDecimal NUFIN, BigDecimal NUOCOR, String PROVISAO, 
							String TIPMOV, BigDecimal NUFALTA, BigDecimal DIASUTEIS, 
							BigDecimal DIASNAOUTEIS, BigDecimal SEQFOLHA, 
							String MANTEMPROXIMAREF, BigDecimal CODCBE, String INSCONSIG, 
							String NRCONTR, BigDecimal INDICEHORA, String ORIGEM) {
		this.REFERENCIA = REFERENCIA;
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.CODEVENTO = CODEVENTO;
		this.SEQUENCIA = SEQUENCIA;
		this.TIPEVENTO = TIPEVENTO;
		this.VLRMOV = VLRMOV;
		this.INDICE = INDICE;
		this.UNIDADE = UNIDADE;
		this.PRAZO = PRAZO;
		this.CODBCO = CODBCO;
		this.NUMCHEQ = NUMCHEQ;
		this.PRAZOTOTAL = PRAZOTOTAL;
		this.OBS = OBS;
		this.CODUSU = CODUSU;
		this.NUFIN = NUFIN;
		this.NUOCOR = NUOCOR;
		this.PROVISAO = PROVISAO;
		this.TIPMOV = TIPMOV;
		this.NUFALTA = NUFALTA;
		this.DIASUTEIS = DIASUTEIS;
		this.DIASNAOUTEIS = DIASNAOUTEIS;
		this.SEQFOLHA = SEQFOLHA;
		this.MANTEMPROXIMAREF = MANTEMPROXIMAREF;
		this.CODCBE = CODCBE;
		this.INSCONSIG = INSCONSIG;
		this.NRCONTR = NRCONTR;
		this.INDICEHORA = INDICEHORA;
		this.ORIGEM = ORIGEM;
	}
	
	/**
	 * Partial object with five key fields plus TIPEVENTO, leaving TIPMOV null until setTIPMOV is
	 * called. It differs from the next constructor only in the type of its last argument,
	 * BigDecimal versus String, and that type alone picks the overload.
	 */
	public Movimento(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, BigDecimal CODEVENTO, BigDecimal SEQUENCIA, BigDecimal TIPEVENTO) {
		this.REFERENCIA = REFERENCIA;
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.CODEVENTO = CODEVENTO;
		this.SEQUENCIA = SEQUENCIA;
		this.TIPEVENTO = TIPEVENTO;
		this.VLRMOV = null;
		this.INDICE = null;
		this.UNIDADE = null;
		this.PRAZO = null;
		this.CODBCO = null;
		this.NUMCHEQ = null;
		this.PRAZOTOTAL = null;
		this.OBS = null;
		this.CODUSU = null;
		this.NUFIN = null;
		this.NUOCOR = null;
		this.PROVISAO = null;
		this.TIPMOV = null;
		this.NUFALTA = null;
		this.DIASUTEIS = null;
		this.DIASNAOUTEIS = null;
		this.SEQFOLHA = null;
		this.MANTEMPROXIMAREF = null;
		this.CODCBE = null;
		this.INSCONSIG = null;
		this.NRCONTR = null;
		this.INDICEHORA = null;
		this.ORIGEM = null;
	}
	
	/**
	 * Holds all six key fields, so it is enough for deleteByPK. Every other field is null, so
	 * calling saveOrUpdate on it writes nulls into all non-key columns.
	 */
	public Movimento(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, BigDecimal CODEVENTO, BigDecimal SEQUENCIA, String TIPMOV) {
		this.REFERENCIA = REFERENCIA;
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.CODEVENTO = CODEVENTO;
		this.SEQUENCIA = SEQUENCIA;
		this.TIPEVENTO = null;
		this.VLRMOV = null;
		this.INDICE = null;
		this.UNIDADE = null;
		this.PRAZO = null;
		this.CODBCO = null;
		this.NUMCHEQ = null;
		this.PRAZOTOTAL = null;
		this.OBS = null;
		this.CODUSU = null;
		this.NUFIN = null;
		this.NUOCOR = null;
		this.PROVISAO = null;
		this.TIPMOV = TIPMOV;
		this.NUFALTA = null;
		this.DIASUTEIS = null;
		this.DIASNAOUTEIS = null;
		this.SEQFOLHA = null;
		this.MANTEMPROXIMAREF = null;
		this.CODCBE = null;
		this.INSCONSIG = null;
		this.NRCONTR = null;
		this.INDICEHORA = null;
		this.ORIGEM = null;
	}
	
	/**
	 * Builds a manual movement with fixed defaults. SEQUENCIA comes before CODEVENTO here, the
	 * reverse of the other constructors, so swapped BigDecimal arguments still compile.
	 */
	public Movimento(Timestamp REFERENCIA, 
						   BigDecimal CODEMP, 
						   BigDecimal CODFUNC,
						   BigDecimal SEQUENCIA,
						   BigDecimal CODEVENTO,
						   BigDecimal TIPEVENTO,
						   BigDecimal INDICE,
						   String UNIDADE,
						   BigDecimal INDICEHORA){
			this.REFERENCIA = REFERENCIA;
			this.CODEMP = CODEMP;
			this.CODFUNC = CODFUNC;
			// Fixed type 'M', the same literal that excluirMOV filters on, so rows saved from this
			// object can be removed by that delete.
			this.TIPMOV = "M";
			this.SEQUENCIA = SEQUENCIA;
			this.CODEVENTO = CODEVENTO;
			this.TIPEVENTO = TIPEVENTO;
			// VLRMOV and PRAZO start at zero rather than null, so an insert from this object
			// stores 0 in both columns.
			this.VLRMOV = BigDecimal.ZERO;
			this.INDICE = INDICE;
			this.UNIDADE = UNIDADE;
			this.PRAZO = BigDecimal.ZERO;
			this.INDICEHORA = INDICEHORA;
			this.CODBCO = null;
			this.NUMCHEQ = null;
			this.PRAZOTOTAL = null;
			this.OBS = null;
			this.CODUSU = null;
			this.NUFIN = null;
			this.NUOCOR = null;
			this.PROVISAO = null;
			this.NUFALTA = null;
			this.DIASUTEIS = null;
			this.DIASNAOUTEIS = null;
			this.SEQFOLHA = null;
			// Only this constructor presets MANTEMPROXIMAREF, to "S"; the other constructors leave
			// it null.
			this.MANTEMPROXIMAREF = "S";
			this.CODCBE = null;
			this.INSCONSIG = null;
			this.NRCONTR = null;
			this.ORIGEM = null;
	}


	// Metodos persistencia
	
	public static Movimento findByPK (JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, BigDecimal CODEVENTO, BigDecimal SEQUENCIA, String TIPMOV) throws Exception{
		// All six key columns are bound as named parameters, so the query is meant to match at
		// most the one row with that exact key.
		String query = "SELECT * FROM TFPMOV WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND TIPMOV=:TIPMOV";
		NativeSql sql = null;
		ResultSet rs = null;
		Movimento obj = null;
		
		try{
			// sql is assigned inside the try, so the null check in finally skips the release when
			// construction itself fails.
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPMOV", TIPMOV);
			rs = sql.executeQuery();
			
			// Only the first row is read. With no match, obj stays null and the method returns
			// null, which saveOrUpdate reads as "row absent".
			if (rs.next()){
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				// A fetched row whose CODEMP is null is treated the same as no row at all.
				if (codEmp != null){
					BigDecimal TIPEVENTO = rs.getBigDecimal("TIPEVENTO");
					BigDecimal VLRMOV = rs.getBigDecimal("VLRMOV");
					BigDecimal INDICE = rs.getBigDecimal("INDICE");
					String UNIDADE = rs.getString("UNIDADE");
					BigDecimal PRAZO = rs.getBigDecimal("PRAZO");
					BigDecimal CODBCO = rs.getBigDecimal("CODBCO");
					BigDecimal NUMCHEQ = rs.getBigDecimal("NUMCHEQ");
					BigDecimal PRAZOTOTAL = rs.getBigDecimal("PRAZOTOTAL");
					String OBS = rs.getString("OBS");
					BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
					BigDecimal NUFIN = rs.getBigDecimal("NUFIN");
					BigDecimal NUOCOR = rs.getBigDecimal("NUOCOR");
					String PROVISAO = rs.getString("PROVISAO");
					BigDecimal NUFALTA = rs.getBigDecimal("NUFALTA");
					BigDecimal DIASUTEIS = rs.getBigDecimal("DIASUTEIS");
					BigDecimal DIASNAOUTEIS = rs.getBigDecimal("DIASNAOUTEIS");
					BigDecimal SEQFOLHA = rs.getBigDecimal("SEQFOLHA");
					String MANTEMPROXIMAREF = rs.getString("MANTEMPROXIMAREF");
					BigDecimal CODCBE = rs.getBigDecimal("CODCBE");
					String INSCONSIG = rs.getString("INSCONSIG");
					String NRCONTR = rs.getString("NRCONTR");
					BigDecimal INDICEHORA = rs.getBigDecimal("INDICEHORA");
					String ORIGEM = rs.getString("ORIGEM");
					
					// The key values passed in, not the values read from the row, go into the
					// object, so the returned key always equals the query arguments.
					obj = new Movimento(REFERENCIA, CODEMP, CODFUNC, CODEVENTO, SEQUENCIA, TIPEVENTO, VLRMOV, INDICE, UNIDADE, PRAZO, CODBCO, NUMCHEQ, PRAZOTOTAL, OBS, CODUSU, NUFIN, NUOCOR, PROVISAO, TIPMOV, NUFALTA, DIASUTEIS, DIASNAOUTEIS, SEQFOLHA, MANTEMPROXIMAREF, CODCBE, INSCONSIG, NRCONTR, INDICEHORA, ORIGEM);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// A failure while closing the ResultSet is printed and swallowed. This keeps it from
			// replacing the query's own exception and still lets NativeSql be released afterwards.
			try {
				if (rs != null){
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return obj;
	}
	
	/**
	 * Runs the same key lookup as findByPK but selects only CODEMP, answering whether the row is
	 * present without building an object.
	 */
	public static boolean existsPK (JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, BigDecimal CODEVENTO, BigDecimal SEQUENCIA, String TIPMOV) throws Exception{
		String query = "SELECT CODEMP FROM TFPMOV WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND TIPMOV=:TIPMOV";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPMOV", TIPMOV);
			rs = sql.executeQuery();
			
			if (rs.next()){
				// The CODEMP parameter is overwritten with the fetched value. Because the WHERE
				// clause already matched it, a non-null value means the row exists.
				CODEMP = rs.getBigDecimal("CODEMP");
				if (CODEMP != null){
					return true;
				}else{
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null){
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Returns every row matching a condition the caller builds. The where text is appended after
	 * WHERE, and each map entry is bound by its key, so each key must match a :name placeholder in
	 * that text. params must not be null, because size() is called on it.
	 */
	public static List<Movimento> findByCriteria (JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception{
		String query = "SELECT * FROM TFPMOV WHERE " + where;
		NativeSql sql = null;
		ResultSet rs = null;
		List<Movimento> list = null;
		Movimento obj = null;
		
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// The size check only skips the loop; with an empty map the query still runs, with no
			// parameters bound.
			if (params.size() > 0) {
				for (String param: params.keySet()){
					sql.setNamedParameter(param, params.get(param));
				}
			}
			rs = sql.executeQuery();
			// The list is created before any row is read, so a query with no match returns an
			// empty list rather than null.
			list = new ArrayList<Movimento>();
			while (rs.next()){
				// Unlike findByPK, the key columns are read from each row here, because no key was
				// passed in.
				Timestamp REFERENCIA = rs.getTimestamp("REFERENCIA");
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
				BigDecimal CODEVENTO = rs.getBigDecimal("CODEVENTO");
				BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
				String TIPMOV = rs.getString("TIPMOV");
				BigDecimal TIPEVENTO = rs.getBigDecimal("TIPEVENTO");
				BigDecimal VLRMOV = rs.getBigDecimal("VLRMOV");
				BigDecimal INDICE = rs.getBigDecimal("INDICE");
				String UNIDADE = rs.getString("UNIDADE");
				BigDecimal PRAZO = rs.getBigDecimal("PRAZO");
				BigDecimal CODBCO = rs.getBigDecimal("CODBCO");
				BigDecimal NUMCHEQ = rs.getBigDecimal("NUMCHEQ");
				BigDecimal PRAZOTOTAL = rs.getBigDecimal("PRAZOTOTAL");
				String OBS = rs.getString("OBS");
				BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
				BigDecimal NUFIN = rs.getBigDecimal("NUFIN");
				BigDecimal NUOCOR = rs.getBigDecimal("NUOCOR");
				String PROVISAO = rs.getString("PROVISAO");
				BigDecimal NUFALTA = rs.getBigDecimal("NUFALTA");
				BigDecimal DIASUTEIS = rs.getBigDecimal("DIASUTEIS");
				BigDecimal DIASNAOUTEIS = rs.getBigDecimal("DIASNAOUTEIS");
				BigDecimal SEQFOLHA = rs.getBigDecimal("SEQFOLHA");
				String MANTEMPROXIMAREF = rs.getString("MANTEMPROXIMAREF");
				BigDecimal CODCBE = rs.getBigDecimal("CODCBE");
				String INSCONSIG = rs.getString("INSCONSIG");
				String NRCONTR = rs.getString("NRCONTR");
				BigDecimal INDICEHORA = rs.getBigDecimal("INDICEHORA");
				String ORIGEM = rs.getString("ORIGEM");
				
				obj = new Movimento(REFERENCIA, CODEMP, CODFUNC, CODEVENTO, SEQUENCIA, TIPEVENTO, VLRMOV, INDICE, UNIDADE, PRAZO, CODBCO, NUMCHEQ, PRAZOTOTAL, OBS, CODUSU, NUFIN, NUOCOR, PROVISAO, TIPMOV, NUFALTA, DIASUTEIS, DIASNAOUTEIS, SEQFOLHA, MANTEMPROXIMAREF, CODCBE, INSCONSIG, NRCONTR, INDICEHORA, ORIGEM);
				list.add(obj);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null){
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return list;
	}
	
	/**
	 * Writes this object as a row. It inserts when no row has its key; otherwise it overwrites
	 * every column of the existing row.
	 */
	public void saveOrUpdate (JdbcWrapper jdbc) throws Exception{
		try{
			// Runs before any database access, so a null key field raises IllegalArgumentException
			// without a query being sent.
			validatePK();
			
			// A full SELECT is used only to choose between INSERT and UPDATE; the loaded object
			// itself is discarded.
			Movimento obj = findByPK(jdbc, this.CODEMP, this.CODFUNC, this.REFERENCIA, this.CODEVENTO, this.SEQUENCIA, this.TIPMOV);
			if (obj == null){
				insert(jdbc);
			} else {
				updateByPK(jdbc);
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Checks all six key fields. For example, CODEMP 1, CODFUNC 5, a set REFERENCIA, CODEVENTO 10,
	 * SEQUENCIA 1 and a null TIPMOV fails, and the message lists every key value, ending with
	 * "TIPMOV: null".
	 */
	private void validatePK() {
		if (this.CODEMP == null || this.CODFUNC == null || this.REFERENCIA == null || this.CODEVENTO == null || this.SEQUENCIA == null || this.TIPMOV == null){
			// The new exception is passed to SKError.registry with code PES_E00746 at ERROR level,
			// and the returned value is cast and thrown.
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00746", new IllegalArgumentException("Erro ao realizar operao. Motivo: Elemento da PK no pode ser nulo. [CODEMP: " + this.CODEMP + " | CODFUNC: " + this.CODFUNC + " | REFERENCIA: " + this.REFERENCIA + " | CODEVENTO: " + this.CODEVENTO + " | SEQUENCIA: " + this.SEQUENCIA + " | TIPMOV: " + this.TIPMOV + " ]"));
		}
	}
	
	/**
	 * Inserts every field plus DTALTER. It is private and reached only from saveOrUpdate after
	 * findByPK returned null; it does not look for an existing row itself.
	 */
	private void insert (JdbcWrapper jdbc) throws Exception{
		String query = "INSERT INTO TFPMOV(REFERENCIA, "
										+ "CODEMP, "
										+ "CODFUNC, "
										+ "CODEVENTO, "
										+ "SEQUENCIA, "
										+ "TIPEVENTO, "
										+ "VLRMOV, "
										+ "INDICE, "
										+ "UNIDADE, "
										+ "PRAZO, "
										+ "CODBCO, "
										+ "NUMCHEQ, "
										+ "PRAZOTOTAL, "
										+ "OBS, "
										+ "CODUSU, "
										+ "NUFIN, "
										+ "NUOCOR, "
										+ "PROVISAO, "
										+ "TIPMOV, "
										+ "NUFALTA, "
										+ "DIASUTEIS, "
										+ "DIASNAOUTEIS, "
										+ "SEQFOLHA, "
										+ "MANTEMPROXIMAREF, "
										+ "CODCBE, "
										+ "INSCONSIG, "
										+ "NRCONTR, "
										+ "INDICEHORA, "
										+ "ORIGEM, "
										+ "DTALTER)"
								+ "VALUES("
										+ ":REFERENCIA, "
										+ ":CODEMP, "
										+ ":CODFUNC, "
										+ ":CODEVENTO, "
										+ ":SEQUENCIA, "
										+ ":TIPEVENTO, "
										+ ":VLRMOV, "
										+ ":INDICE, "
										+ ":UNIDADE, "
										+ ":PRAZO, "
										+ ":CODBCO, "
										+ ":NUMCHEQ, "
										+ ":PRAZOTOTAL, "
										+ ":OBS, "
										+ ":CODUSU, "
										+ ":NUFIN, "
										+ ":NUOCOR, "
										+ ":PROVISAO, "
										+ ":TIPMOV, "
										+ ":NUFALTA, "
										+ ":DIASUTEIS, "
										+ ":DIASNAOUTEIS, "
										+ ":SEQFOLHA, "
										+ ":MANTEMPROXIMAREF, "
										+ ":CODCBE, "
										+ ":INSCONSIG, "
										+ ":NRCONTR, "
										+ ":INDICEHORA, "
										+ ":ORIGEM, "
										+ ":DTALTER)";

		NativeSql sql = null;
		
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPEVENTO", TIPEVENTO);
			sql.setNamedParameter("VLRMOV", VLRMOV);
			sql.setNamedParameter("INDICE", INDICE);
			sql.setNamedParameter("UNIDADE", UNIDADE);
			sql.setNamedParameter("PRAZO", PRAZO);
			sql.setNamedParameter("CODBCO", CODBCO);
			sql.setNamedParameter("NUMCHEQ", NUMCHEQ);
			sql.setNamedParameter("PRAZOTOTAL", PRAZOTOTAL);
			sql.setNamedParameter("OBS", OBS);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("NUFIN", NUFIN);
			sql.setNamedParameter("NUOCOR", NUOCOR);
			sql.setNamedParameter("PROVISAO", PROVISAO);
			sql.setNamedParameter("TIPMOV", TIPMOV);
			sql.setNamedParameter("NUFALTA", NUFALTA);
			sql.setNamedParameter("DIASUTEIS", DIASUTEIS);
			sql.setNamedParameter("DIASNAOUTEIS", DIASNAOUTEIS);
			sql.setNamedParameter("SEQFOLHA", SEQFOLHA);
			sql.setNamedParameter("MANTEMPROXIMAREF", MANTEMPROXIMAREF);
			sql.setNamedParameter("CODCBE", CODCBE);
			sql.setNamedParameter("INSCONSIG", INSCONSIG);
			sql.setNamedParameter("NRCONTR", NRCONTR);
			sql.setNamedParameter("INDICEHORA", INDICEHORA);
			sql.setNamedParameter("ORIGEM", ORIGEM);
			// DTALTER is not a field of this class. It is taken from TimeUtils.getNow on each
			// write, so it records when the write happened, not when the object was built.
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Rewrites every column of the row whose key equals the current key fields; its only caller is
	 * saveOrUpdate, after findByPK found that row.
	 */
	private void updateByPK (JdbcWrapper jdbc) throws Exception{
		// The SET list repeats the six key columns, bound to the same values as the WHERE clause,
		// so the stored key never changes. Changing a key field through a setter therefore sends
		// the update to a different row instead of renaming this one.
		String query = "UPDATE TFPMOV SET REFERENCIA=:REFERENCIA, "
				 + "CODEMP=:CODEMP, "
				 + "CODFUNC=:CODFUNC, "
				 + "CODEVENTO=:CODEVENTO, "
				 + "SEQUENCIA=:SEQUENCIA, "
				 + "TIPEVENTO=:TIPEVENTO, "
				 + "VLRMOV=:VLRMOV, "
				 + "INDICE=:INDICE, "
				 + "UNIDADE=:UNIDADE, "
				 + "PRAZO=:PRAZO, "
				 + "CODBCO=:CODBCO, "
				 + "NUMCHEQ=:NUMCHEQ, "
				 + "PRAZOTOTAL=:PRAZOTOTAL, "
				 + "OBS=:OBS, "
				 + "CODUSU=:CODUSU, "
				 + "NUFIN=:NUFIN, "
				 + "NUOCOR=:NUOCOR, "
				 + "PROVISAO=:PROVISAO, "
				 + "TIPMOV=:TIPMOV, "
				 + "NUFALTA=:NUFALTA, "
				 + "DIASUTEIS=:DIASUTEIS, "
				 + "DIASNAOUTEIS=:DIASNAOUTEIS, "
				 + "SEQFOLHA=:SEQFOLHA, "
				 + "MANTEMPROXIMAREF=:MANTEMPROXIMAREF, "
				 + "CODCBE=:CODCBE, "
				 + "INSCONSIG=:INSCONSIG, "
				 + "NRCONTR=:NRCONTR, "
				 + "INDICEHORA=:INDICEHORA, "
				 + "ORIGEM=:ORIGEM, "
				 + "DTALTER=:DTALTER "
	 + "WHERE REFERENCIA =:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPMOV=:TIPMOV AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA";

		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPEVENTO", TIPEVENTO);
			sql.setNamedParameter("VLRMOV", VLRMOV);
			sql.setNamedParameter("INDICE", INDICE);
			sql.setNamedParameter("UNIDADE", UNIDADE);
			sql.setNamedParameter("PRAZO", PRAZO);
			sql.setNamedParameter("CODBCO", CODBCO);
			sql.setNamedParameter("NUMCHEQ", NUMCHEQ);
			sql.setNamedParameter("PRAZOTOTAL", PRAZOTOTAL);
			sql.setNamedParameter("OBS", OBS);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("NUFIN", NUFIN);
			sql.setNamedParameter("NUOCOR", NUOCOR);
			sql.setNamedParameter("PROVISAO", PROVISAO);
			sql.setNamedParameter("TIPMOV", TIPMOV);
			sql.setNamedParameter("NUFALTA", NUFALTA);
			sql.setNamedParameter("DIASUTEIS", DIASUTEIS);
			sql.setNamedParameter("DIASNAOUTEIS", DIASNAOUTEIS);
			sql.setNamedParameter("SEQFOLHA", SEQFOLHA);
			sql.setNamedParameter("MANTEMPROXIMAREF", MANTEMPROXIMAREF);
			sql.setNamedParameter("CODCBE", CODCBE);
			sql.setNamedParameter("INSCONSIG", INSCONSIG);
			sql.setNamedParameter("NRCONTR", NRCONTR);
			sql.setNamedParameter("INDICEHORA", INDICEHORA);
			sql.setNamedParameter("ORIGEM", ORIGEM);
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Deletes the row with this object's key. A null key field aborts with
	 * IllegalArgumentException before the statement is built. The affected-row count is ignored,
	 * so a key with no matching row raises no error.
	 */
	public void deleteByPK (JdbcWrapper jdbc) throws Exception{
		validatePK(); 
		String query = "DELETE FROM TFPMOV WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA AND TIPMOV=:TIPMOV";
		NativeSql sql = null;
		try{
			validatePK();
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("TIPMOV", TIPMOV);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Deletes rows matching a WHERE fragment the caller builds, with the same binding by
	 * placeholder name as findByCriteria.
	 */
	public static void deleteByCriteria (JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception{
		String query = "DELETE FROM TFPMOV WHERE " + where;
		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// Requires a non-empty map and a non-empty where. An empty map throws even when the
			// condition has no placeholders, so every call must bind at least one parameter.
			if (params.size() > 0 && where != null  && !"".equals(where)) {
				for (String param: params.keySet()){
					sql.setNamedParameter(param, params.get(param));
				}
			} else {
				// Registered under PES_E00747 and thrown before executeUpdate; the finally block
				// still releases the statement.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00747", new IllegalArgumentException("Condies invlidas!"));
			}
			
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	// Exclui os movimentos manuais sem falta; com SINDADOS = 'S' preserva o evento informado
	public static void excluirMOV (JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, BigDecimal SEQUENCIA, String SINDADOS, BigDecimal CODEVENTO) throws Exception{
		// Deletes the rows of one company, employee, reference and sequence whose TIPMOV is 'M'
		// and whose NUFALTA is null or 0. With SINDADOS 'S' and CODEVENTO 10, rows for events 5
		// and 20 are removed and event 10 stays; with 'N', every such row is removed; any other
		// value matches neither branch and removes nothing. Under 'S', a null CODEVENTO makes the
		// comparison unknown in SQL, so nothing is deleted.
		String query = "DELETE FROM TFPMOV WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPMOV = 'M' AND SEQUENCIA = :SEQUENCIA AND ((:SINDADOS = 'S' AND CODEVENTO <> :CODEVENTO) OR (:SINDADOS = 'N')) AND (NUFALTA IS NULL OR NUFALTA = 0)";
		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			sql.setNamedParameter("SINDADOS", SINDADOS);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	// Metodos Get e Set
	
	public Timestamp getREFERENCIA() {
		return this.REFERENCIA;
	}

	/**
	 * Key field: after a change, saveOrUpdate and deleteByPK act on the row that matches the new
	 * key.
	 */
	public void setREFERENCIA(Timestamp REFERENCIA) {
		this.REFERENCIA = REFERENCIA;
	}

	public BigDecimal getCODEMP() {
		return this.CODEMP;
	}

	public void setCODEMP(BigDecimal CODEMP) {
		this.CODEMP = CODEMP;
	}

	public BigDecimal getCODFUNC() {
		return this.CODFUNC;
	}

	public void setCODFUNC(BigDecimal CODFUNC) {
		this.CODFUNC = CODFUNC;
	}

	public BigDecimal getCODEVENTO() {
		return this.CODEVENTO;
	}

	public void setCODEVENTO(BigDecimal CODEVENTO) {
		this.CODEVENTO = CODEVENTO;
	}

	public BigDecimal getSEQUENCIA() {
		return this.SEQUENCIA;
	}

	public void setSEQUENCIA(BigDecimal SEQUENCIA) {
		this.SEQUENCIA = SEQUENCIA;
	}

	public BigDecimal getTIPEVENTO() {
		return this.TIPEVENTO;
	}

	public void setTIPEVENTO(BigDecimal TIPEVENTO) {
		this.TIPEVENTO = TIPEVENTO;
	}

	public BigDecimal getVLRMOV() {
		return this.VLRMOV;
	}

	public void setVLRMOV(BigDecimal VLRMOV) {
		this.VLRMOV = VLRMOV;
	}

	public BigDecimal getINDICE() {
		return this.INDICE;
	}

	public void setINDICE(BigDecimal INDICE) {
		this.INDICE = INDICE;
	}

	public String getUNIDADE() {
		return this.UNIDADE;
	}

	public void setUNIDADE(String UNIDADE) {
		this.UNIDADE = UNIDADE;
	}

	public BigDecimal getPRAZO() {
		return this.PRAZO;
	}

	public void setPRAZO(BigDecimal PRAZO) {
		this.PRAZO = PRAZO;
	}

	public BigDecimal getCODBCO() {
		return this.CODBCO;
	}

	public void setCODBCO(BigDecimal CODBCO) {
		this.CODBCO = CODBCO;
	}

	public BigDecimal getNUMCHEQ() {
		return this.NUMCHEQ;
	}

	public void setNUMCHEQ(BigDecimal NUMCHEQ) {
		this.NUMCHEQ = NUMCHEQ;
	}

	public BigDecimal getPRAZOTOTAL() {
		return this.PRAZOTOTAL;
	}

	public void setPRAZOTOTAL(BigDecimal PRAZOTOTAL) {
		this.PRAZOTOTAL = PRAZOTOTAL;
	}

	public String getOBS() {
		return this.OBS;
	}

	public void setOBS(String OBS) {
		this.OBS = OBS;
	}

	public BigDecimal getCODUSU() {
		return this.CODUSU;
	}

	public void setCODUSU(BigDecimal CODUSU) {
		this.CODUSU = CODUSU;
	}

	public BigDecimal getNUFIN() {
		return this.NUFIN;
	}

	public void setNUFIN(BigDecimal NUFIN) {
		this.NUFIN = NUFIN;
	}

	public BigDecimal getNUOCOR() {
		return this.NUOCOR;
	}

	public void setNUOCOR(BigDecimal NUOCOR) {
		this.NUOCOR = NUOCOR;
	}

	public String getPROVISAO() {
		return this.PROVISAO;
	}

	public void setPROVISAO(String PROVISAO) {
		this.PROVISAO = PROVISAO;
	}

	public String getTIPMOV() {
		return this.TIPMOV;
	}

	/**
	 * Key field; only a value of 'M' puts the stored row within reach of excluirMOV.
	 */
	public void setTIPMOV(String TIPMOV) {
		this.TIPMOV = TIPMOV;
	}

	public BigDecimal getNUFALTA() {
		return this.NUFALTA;
	}

	/**
	 * A non-zero NUFALTA protects a manual row from excluirMOV, which treats null and 0 alike as
	 * no absence.
	 */
	public void setNUFALTA(BigDecimal NUFALTA) {
		this.NUFALTA = NUFALTA;
	}

	public BigDecimal getDIASUTEIS() {
		return this.DIASUTEIS;
	}

	public void setDIASUTEIS(BigDecimal DIASUTEIS) {
		this.DIASUTEIS = DIASUTEIS;
	}

	public BigDecimal getDIASNAOUTEIS() {
		return this.DIASNAOUTEIS;
	}

	public void setDIASNAOUTEIS(BigDecimal DIASNAOUTEIS) {
		this.DIASNAOUTEIS = DIASNAOUTEIS;
	}

	public BigDecimal getSEQFOLHA() {
		return this.SEQFOLHA;
	}

	public void setSEQFOLHA(BigDecimal SEQFOLHA) {
		this.SEQFOLHA = SEQFOLHA;
	}

	public String getMANTEMPROXIMAREF() {
		return this.MANTEMPROXIMAREF;
	}

	public void setMANTEMPROXIMAREF(String MANTEMPROXIMAREF) {
		this.MANTEMPROXIMAREF = MANTEMPROXIMAREF;
	}

	public BigDecimal getCODCBE() {
		return this.CODCBE;
	}

	public void setCODCBE(BigDecimal CODCBE) {
		this.CODCBE = CODCBE;
	}

	public String getINSCONSIG() {
		return this.INSCONSIG;
	}

	public void setINSCONSIG(String INSCONSIG) {
		this.INSCONSIG = INSCONSIG;
	}

	public String getNRCONTR() {
		return this.NRCONTR;
	}

	public void setNRCONTR(String NRCONTR) {
		this.NRCONTR = NRCONTR;
	}

	public BigDecimal getINDICEHORA() {
		return this.INDICEHORA;
	}

	public void setINDICEHORA(BigDecimal INDICEHORA) {
		this.INDICEHORA = INDICEHORA;
	}

	public String getORIGEM() {
		return this.ORIGEM;
	}

	/**
	 * Like every setter here, this only changes the field; nothing reaches TFPMOV until
	 * saveOrUpdate runs.
	 */
	public void setORIGEM(String ORIGEM) {
		this.ORIGEM = ORIGEM;
	}
}
