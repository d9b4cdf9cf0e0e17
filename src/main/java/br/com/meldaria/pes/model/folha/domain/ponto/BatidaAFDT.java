/*
 * Maps rows of table TFPAFDT to objects keyed by company, employee, movement date and hour, and
 * reads, writes and deletes them through NativeSql. Static finders run a query, copy each column
 * into a new instance through the full constructor, and always close the result set and release
 * the statement in a finally block. saveOrUpdate checks the key, looks the row up by the day part
 * of DTMOV, then inserts it or updates it. On Oracle it rewrites every column; on other databases
 * it compares each column with the stored row and sets only the ones that changed. Writes bind
 * DTMOV as day text from the dd/MM/yyyy formatter.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BatidaAFDT {

	/**
	 * The first four fields (CODEMP, CODFUNC, DTMOV, HORA) form the key used by every WHERE clause
	 * in this class; validatePK rejects a save or delete when any of them is null.
	 */
	private BigDecimal CODEMP;
    private BigDecimal CODFUNC;
    private Timestamp DTMOV;
    private BigDecimal HORA;
    private BigDecimal SEQUENCIA;
    private String TIPREGISTRO;
    private String TIPMARCACAO;
    private BigDecimal SEQTIPMARCACAO;
    private String NURELOGIO;
    private BigDecimal NUOCOR;
    private Timestamp DTALTER;
    private BigDecimal CODUSU;
    private String FECHADO;
    private String DIGITADO;
    private Timestamp DTINIJORNADA;
    private Timestamp DTFECHAMENTO;
    private String CRCEMP;
    private String CRCFUNC;
    private String GEOLOC;

    
    /**
     * Day-only formatter kept per instance; formatting and reparsing DTMOV with it drops the time
     * of day, in the JVM default time zone, for lookups and for the DTMOV value sent on insert and
     * update.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Leaves every field null, so saveOrUpdate and deleteByPK throw in validatePK until all four
     * key fields are set.
     */
    public BatidaAFDT() {}

    /**
     * Copies every column value as given; the finders build their results through this
     * constructor.
     */
    public BatidaAFDT(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTMOV, BigDecimal HORA, BigDecimal SEQUENCIA,
            String TIPREGISTRO, String TIPMARCACAO, BigDecimal SEQTIPMARCACAO, String NURELOGIO, BigDecimal NUOCOR,
            Timestamp DTALTER, BigDecimal CODUSU, String FECHADO, String DIGITADO, Timestamp DTINIJORNADA,
            Timestamp DTFECHAMENTO, String CRCEMP, String CRCFUNC, String GEOLOC) {
		
		this.CODEMP = CODEMP;
        this.CODFUNC = CODFUNC;
        this.DTMOV = DTMOV; 
        this.HORA = HORA;
        this.SEQUENCIA = SEQUENCIA;
        this.TIPREGISTRO = TIPREGISTRO;
        this.TIPMARCACAO = TIPMARCACAO;
        this.SEQTIPMARCACAO = SEQTIPMARCACAO;
		this.NURELOGIO = NURELOGIO;
		this.NUOCOR = NUOCOR;
		this.DTALTER = DTALTER;
		this.CODUSU = CODUSU;
		this.FECHADO = FECHADO;
		this.DIGITADO = DIGITADO;
		this.DTINIJORNADA = DTINIJORNADA;
		this.DTFECHAMENTO = DTFECHAMENTO;
		this.CRCEMP = CRCEMP;
		this.CRCFUNC = CRCFUNC;
		this.GEOLOC = GEOLOC;
    }
    
    /**
     * Builds a new mark from the key alone, with defaults ready for insert: the change stamp is
     * now, the user code is zero, both flag columns are "N", and the remaining columns are null.
     */
    public BatidaAFDT(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTMOV, BigDecimal HORA
) {
		
		this.CODEMP = CODEMP;
        this.CODFUNC = CODFUNC;
        this.DTMOV = DTMOV; 
        this.HORA = HORA;
        this.SEQUENCIA = null;
        this.TIPREGISTRO = null;
        this.TIPMARCACAO = null;
        this.SEQTIPMARCACAO = null;
		this.NURELOGIO = null;
		this.NUOCOR = null;
		// The stamp is taken when the object is built, not when it is saved, so a later save
		// writes this earlier time unless setDTALTER changes it.
		this.DTALTER = TimeUtils.getNow();
		this.CODUSU = BigDecimal.ZERO;
		this.FECHADO = "N";
		this.DIGITADO = "N";
		this.DTINIJORNADA = null;
		this.DTFECHAMENTO = null;
		this.CRCEMP = null;
		this.CRCFUNC = null;
		this.GEOLOC = null;
    }

    /**
     * Returns the row with exactly this key, or null when no row matches or its CODEMP column is
     * null. DTMOV is bound as passed, so the caller must pass the same value the table holds
     * (saveOrUpdate passes start of day).
     */
    public static BatidaAFDT findByPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTMOV, BigDecimal HORA) throws Exception {
        BatidaAFDT obj = null;
        String query = "SELECT * FROM TFPAFDT WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV AND HORA=:HORA";

        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("DTMOV", DTMOV);
            sql.setNamedParameter("HORA", HORA);

            rs = sql.executeQuery();
            // Only the first row is read; with a full key the query is expected to match at most
            // one.
            if (rs.next()) {
                BigDecimal codEmp = rs.getBigDecimal("CODEMP");
                if (codEmp != null) {
                    BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
            		String TIPREGISTRO = rs.getString("TIPREGISTRO");
            		String TIPMARCACAO = rs.getString("TIPMARCACAO");
            		BigDecimal SEQTIPMARCACAO = rs.getBigDecimal("SEQTIPMARCACAO");
            		String NURELOGIO = rs.getString("NURELOGIO");
            		BigDecimal NUOCOR = rs.getBigDecimal("NUOCOR");
            		Timestamp DTALTER = rs.getTimestamp("DTALTER");
            		BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
            		String FECHADO = rs.getString("FECHADO");
            		String DIGITADO = rs.getString("DIGITADO");
            		Timestamp DTINIJORNADA = rs.getTimestamp("DTINIJORNADA");
            		Timestamp DTFECHAMENTO = rs.getTimestamp("DTFECHAMENTO");
            		String CRCEMP = rs.getString("CRCEMP");
            		String CRCFUNC = rs.getString("CRCFUNC");
            		String GEOLOC = rs.getString("GEOLOC");
                    // The key fields of the result come from the arguments, not from the row, so
                    // the returned DTMOV is exactly the value the caller searched with.
                    obj = new BatidaAFDT(CODEMP, CODFUNC, DTMOV, HORA, SEQUENCIA, TIPREGISTRO, TIPMARCACAO, SEQTIPMARCACAO, NURELOGIO, NUOCOR, DTALTER, CODUSU, FECHADO, DIGITADO, DTINIJORNADA, DTFECHAMENTO, CRCEMP, CRCFUNC, GEOLOC);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Failures while closing the result set are printed and swallowed, so they never hide
            // the query's own exception; the statement is released afterwards in either case.
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e2) {
                rs = null;
                e2.printStackTrace();
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return obj;
    }

    /**
     * Reports whether a row with this key exists. It selects only CODEMP and returns false when no
     * row comes back or that column is null; otherwise the flag keeps its initial true.
     */
    public static boolean existsPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTMOV, BigDecimal HORA) throws Exception {
        String query = "SELECT CODEMP FROM TFPAFDT WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV AND HORA=:HORA";

        NativeSql sql = null;
        ResultSet rs = null;
        boolean exists = true;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("DTMOV", DTMOV);
            sql.setNamedParameter("HORA", HORA);

            rs = sql.executeQuery();
            if (!rs.next()) {
                exists = false;
            } else {
                // Reuses the parameter to hold the fetched value; the argument is no longer needed
                // once the query has run.
                CODEMP = rs.getBigDecimal("CODEMP");
                if (CODEMP == null) {
                    exists = false;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e2) {
                rs = null;
                e2.printStackTrace();
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return exists;
    }

    /**
     * Loads every row matching a caller-built condition. The where text is appended as is after
     * "WHERE", and each map entry is bound as the named parameter with that key, so every :NAME in
     * the text needs a matching entry.
     */
    public static List<BatidaAFDT> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
        String query = "SELECT * FROM TFPAFDT WHERE " + where;
        
		NativeSql sql = null;
        ResultSet rs = null;
        List<BatidaAFDT> list = null;
        
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            // params must not be null, since size() is called on it; an empty map binds nothing,
            // which suits a condition with no placeholders.
            if (params.size() > 0) {
                for (String param : params.keySet()) {
                    sql.setNamedParameter(param, params.get(param));
                }
            }
            
            rs = sql.executeQuery();
            // The list is created only after the query has run; when no rows match it is returned
            // empty, not null.
            list = new ArrayList<BatidaAFDT>();
            
            while (rs.next()) {
            	// Unlike findByPK, the key fields here are read from each row, so each object
            	// holds the values stored in the table.
            	BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
                BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
                Timestamp DTMOV = rs.getTimestamp("DTMOV");
                BigDecimal HORA = rs.getBigDecimal("HORA");
                BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
        		String TIPREGISTRO = rs.getString("TIPREGISTRO");
        		String TIPMARCACAO = rs.getString("TIPMARCACAO");
        		BigDecimal SEQTIPMARCACAO = rs.getBigDecimal("SEQTIPMARCACAO");
        		String NURELOGIO = rs.getString("NURELOGIO");
        		BigDecimal NUOCOR = rs.getBigDecimal("NUOCOR");
        		Timestamp DTALTER = rs.getTimestamp("DTALTER");
        		BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
        		String FECHADO = rs.getString("FECHADO");
        		String DIGITADO = rs.getString("DIGITADO");
        		Timestamp DTINIJORNADA = rs.getTimestamp("DTINIJORNADA");
        		Timestamp DTFECHAMENTO = rs.getTimestamp("DTFECHAMENTO");
        		String CRCEMP = rs.getString("CRCEMP");
        		String CRCFUNC = rs.getString("CRCFUNC");
        		String GEOLOC = rs.getString("GEOLOC");
                
                BatidaAFDT obj = new BatidaAFDT(CODEMP, CODFUNC, DTMOV, HORA, SEQUENCIA, TIPREGISTRO, TIPMARCACAO, SEQTIPMARCACAO, NURELOGIO, NUOCOR, DTALTER, CODUSU, FECHADO, DIGITADO, DTINIJORNADA, DTFECHAMENTO, CRCEMP, CRCFUNC, GEOLOC);
                list.add(obj);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e2) {
                rs = null;
                e2.printStackTrace();
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return list;
    }
    
    /**
     * True when this company and employee have at least one row on any day and hour; DTMOV and
     * HORA are not part of this check.
     */
    public static boolean hasData(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC) throws Exception {
        String query = "SELECT CODEMP FROM TFPAFDT WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC";

        NativeSql sql = null;
        ResultSet rs = null;
        boolean exists = true;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);

            rs = sql.executeQuery();
            if (!rs.next()) {
                exists = false;
            } 
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e2) {
                rs = null;
                e2.printStackTrace();
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return exists;
    }

    /**
     * Writes this object's state to its row, creating the row when the key is not found.
     * Exceptions from the lookup, the key check or the write propagate unchanged to the caller.
     */
    public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
        try {
        	validatePK();
        	
			// Looking up by key decides between insert and update. Two callers saving the same key
			// at the same time can both see no row and both try to insert. The row is stored by day
			// only, so the lookup uses DTMOV at the start of its day.
			BatidaAFDT obj = BatidaAFDT.findByPK(jdbc, CODEMP, CODFUNC, new Timestamp(sdf.parse(sdf.format(DTMOV)).getTime()), HORA);
        	// No row for this day and hour means a new mark, so every column is inserted,
        	// including nulls.
        	if (obj == null) {
        		insert(jdbc);
        	} else {
        		// Oracle gets a full rewrite of all columns; other databases get an UPDATE built
        		// from only the columns that differ from the stored row.
        		if (jdbc.isOracle()) {
        			updateByPK(jdbc);
        		} else {
        			dynamicUpdateByPK(jdbc);
        		}
        	}           
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Runs before any write that targets one row. The exception comes back from SKError.registry
     * under code PES_E00524 and names all four key values, so a log shows which part was null.
     */
    private void validatePK() {
        if (CODEMP == null || CODFUNC == null || DTMOV == null || HORA == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00524",
                    new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo."
                    		+ " [CODEMP: "+CODEMP+" | CODFUNC: "+CODFUNC+" | DTMOV: "+DTMOV+" | HORA: "+HORA+" ]"));
        }
    }

    /**
     * Inserts every column in one statement; nulls are bound as they are, so the table's own
     * defaults do not apply to columns listed here.
     */
    private void insert(JdbcWrapper jdbc) throws Exception {
        String query = "INSERT INTO TFPAFDT(CODEMP, CODFUNC, DTMOV, HORA, SEQUENCIA, TIPREGISTRO, TIPMARCACAO, SEQTIPMARCACAO, NURELOGIO, NUOCOR, DTALTER, CODUSU, FECHADO, DIGITADO, DTINIJORNADA, DTFECHAMENTO, CRCEMP, CRCFUNC, GEOLOC)VALUES(:CODEMP, :CODFUNC, :DTMOV, :HORA, :SEQUENCIA, :TIPREGISTRO, :TIPMARCACAO, :SEQTIPMARCACAO, :NURELOGIO, :NUOCOR, :DTALTER, :CODUSU, :FECHADO, :DIGITADO, :DTINIJORNADA, :DTFECHAMENTO, :CRCEMP, :CRCFUNC, :GEOLOC)";

        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            // DTMOV is sent as dd/MM/yyyy text, so the stored value carries the day only; for a
            // mark at 14:30 only its day is written.
            sql.setNamedParameter("DTMOV", sdf.format(DTMOV));
            sql.setNamedParameter("HORA", HORA);
            sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
            sql.setNamedParameter("TIPREGISTRO", TIPREGISTRO);
            sql.setNamedParameter("TIPMARCACAO", TIPMARCACAO);
            sql.setNamedParameter("SEQTIPMARCACAO", SEQTIPMARCACAO);
            sql.setNamedParameter("NURELOGIO", NURELOGIO);
            sql.setNamedParameter("NUOCOR", NUOCOR);
            sql.setNamedParameter("DTALTER", DTALTER);
            sql.setNamedParameter("CODUSU", CODUSU);
            sql.setNamedParameter("FECHADO", FECHADO);
            sql.setNamedParameter("DIGITADO", DIGITADO);
            sql.setNamedParameter("DTINIJORNADA", DTINIJORNADA);
            sql.setNamedParameter("DTFECHAMENTO", DTFECHAMENTO);
            sql.setNamedParameter("CRCEMP", CRCEMP);
            sql.setNamedParameter("CRCFUNC", CRCFUNC);
            sql.setNamedParameter("GEOLOC", GEOLOC);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Rewrites every column, key columns included, on the row with this key; since the key values
     * in SET equal those in WHERE, the row keeps its key.
     */
    private void updateByPK(JdbcWrapper jdbc) throws Exception {
        String query = "UPDATE TFPAFDT SET CODEMP=:CODEMP, CODFUNC=:CODFUNC, DTMOV=:DTMOV, HORA=:HORA, SEQUENCIA=:SEQUENCIA, TIPREGISTRO=:TIPREGISTRO, TIPMARCACAO=:TIPMARCACAO, SEQTIPMARCACAO=:SEQTIPMARCACAO, NURELOGIO=:NURELOGIO, NUOCOR=:NUOCOR, DTALTER=:DTALTER, CODUSU=:CODUSU, FECHADO=:FECHADO, DIGITADO=:DIGITADO, DTINIJORNADA=:DTINIJORNADA, DTFECHAMENTO=:DTFECHAMENTO, CRCEMP=:CRCEMP, CRCFUNC=:CRCFUNC, GEOLOC=:GEOLOC WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV AND HORA=:HORA";

        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            // The same day text feeds both the SET and the WHERE use of :DTMOV, so the row is
            // matched by day, as in the lookup that chose this path.
            sql.setNamedParameter("DTMOV", sdf.format(DTMOV));
            sql.setNamedParameter("HORA", HORA);
            sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
            sql.setNamedParameter("TIPREGISTRO", TIPREGISTRO);
            sql.setNamedParameter("TIPMARCACAO", TIPMARCACAO);
            sql.setNamedParameter("SEQTIPMARCACAO", SEQTIPMARCACAO);
            sql.setNamedParameter("NURELOGIO", NURELOGIO);
            sql.setNamedParameter("NUOCOR", NUOCOR);
            sql.setNamedParameter("DTALTER", DTALTER);
            sql.setNamedParameter("CODUSU", CODUSU);
            sql.setNamedParameter("FECHADO", FECHADO);
            sql.setNamedParameter("DIGITADO", DIGITADO);
            sql.setNamedParameter("DTINIJORNADA", DTINIJORNADA);
            sql.setNamedParameter("DTFECHAMENTO", DTFECHAMENTO);
            sql.setNamedParameter("CRCEMP", CRCEMP);
            sql.setNamedParameter("CRCFUNC", CRCFUNC);
            sql.setNamedParameter("GEOLOC", GEOLOC);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Reloads the stored row, compares it column by column with this object, and issues an UPDATE
     * that sets only the columns that differ. When nothing differs no statement runs at all.
     */
    private void dynamicUpdateByPK(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        String query = "UPDATE TFPAFDT SET";
        
        try {
        	// The row is read again here, a second lookup after the one in saveOrUpdate, and each
        	// stored value is compared with the matching field of this object.
        	BatidaAFDT obj = BatidaAFDT.findByPK(jdbc, CODEMP, CODFUNC, new Timestamp(sdf.parse(sdf.format(DTMOV)).getTime()), HORA);
        	
            String camposUpdate = "";
                        
            sql = new NativeSql(jdbc);

            // The four key parameters are bound first because the WHERE clause added at the end
            // always uses them, whichever SET columns are added.
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("DTMOV", sdf.format(DTMOV));
            sql.setNamedParameter("HORA", HORA);
            
            // A column counts as changed when exactly one side is null or both are set and
            // compareTo is not zero. For BigDecimal this ignores scale: 1.0 against 1.00 compares
            // equal, so the column is left out.
            if ((obj.getSEQUENCIA() == null && SEQUENCIA != null) || (obj.getSEQUENCIA() != null && SEQUENCIA == null)
                        || (obj.getSEQUENCIA() != null && SEQUENCIA != null && obj.getSEQUENCIA().compareTo(SEQUENCIA) != 0)) {
                    // This first check adds its column with only a leading space; each later check
                    // adds a comma when the list already has text. If only FECHADO and GEOLOC
                    // differ, the text becomes " FECHADO=:FECHADO, GEOLOC=:GEOLOC".
                    camposUpdate += " SEQUENCIA=:SEQUENCIA";
                    sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
            }
            if ((obj.getTIPREGISTRO() == null && TIPREGISTRO != null) || (obj.getTIPREGISTRO() != null && TIPREGISTRO == null)
                        || (obj.getTIPREGISTRO() != null && TIPREGISTRO != null && obj.getTIPREGISTRO().compareTo(TIPREGISTRO) != 0)) {
                    camposUpdate += (("".equals(camposUpdate)) ? " " : ", ") + "TIPREGISTRO=:TIPREGISTRO";
                    sql.setNamedParameter("TIPREGISTRO", TIPREGISTRO);
            }
            if ((obj.getTIPMARCACAO() == null && TIPMARCACAO != null) || (obj.getTIPMARCACAO() != null && TIPMARCACAO == null)
                        || (obj.getTIPMARCACAO() != null && TIPMARCACAO != null && obj.getTIPMARCACAO().compareTo(TIPMARCACAO) != 0)) {
                    camposUpdate += (("".equals(camposUpdate)) ? " " : ", ") + "TIPMARCACAO=:TIPMARCACAO";
                    sql.setNamedParameter("TIPMARCACAO", TIPMARCACAO);
            }
            if ((obj.getSEQTIPMARCACAO() == null && SEQTIPMARCACAO != null) || (obj.getSEQTIPMARCACAO() != null && SEQTIPMARCACAO == null)
                        || (obj.getSEQTIPMARCACAO() != null && SEQTIPMARCACAO != null && obj.getSEQTIPMARCACAO().compareTo(SEQTIPMARCACAO) != 0)) {
                    camposUpdate += (("".equals(camposUpdate)) ? " " : ", ") + "SEQTIPMARCACAO=:SEQTIPMARCACAO";
                    sql.setNamedParameter("SEQTIPMARCACAO", SEQTIPMARCACAO);
            }
            if ((obj.getNURELOGIO() == null && NURELOGIO != null) || (obj.getNURELOGIO() != null && NURELOGIO == null)
                        || (obj.getNURELOGIO() != null && NURELOGIO != null && obj.getNURELOGIO().compareTo(NURELOGIO) != 0)) {
                    camposUpdate += (("".equals(camposUpdate)) ? " " : ", ") + "NURELOGIO=:NURELOGIO";
                    sql.setNamedParameter("NURELOGIO", NURELOGIO);
            }
            if ((obj.getNUOCOR() == null && NUOCOR != null) || (obj.getNUOCOR() != null && NUOCOR == null)
                        || (obj.getNUOCOR() != null && NUOCOR != null && obj.getNUOCOR().compareTo(NUOCOR) != 0)) {
                    camposUpdate += (("".equals(camposUpdate)) ? " " : ", ") + "NUOCOR=:NUOCOR";
                    sql.setNamedParameter("NUOCOR", NUOCOR);
            }
            // Timestamp compareTo counts nanoseconds, so a DTALTER built a moment after the stored
            // one (as the short constructor does) is always written.
            if ((obj.getDTALTER() == null && DTALTER != null) || (obj.getDTALTER() != null && DTALTER == null)
                        || (obj.getDTALTER() != null && DTALTER != null && obj.getDTALTER().compareTo(DTALTER) != 0)) {
                    camposUpdate += (("".equals(camposUpdate)) ? " " : ", ") + "DTALTER=:DTALTER";
                    sql.setNamedParameter("DTALTER", DTALTER);
            }
            if ((obj.getCODUSU() == null && CODUSU != null) || (obj.getCODUSU() != null && CODUSU == null)
                        || (obj.getCODUSU() != null && CODUSU != null && obj.getCODUSU().compareTo(CODUSU) != 0)) {
                    camposUpdate += (("".equals(camposUpdate)) ? " " : ", ") + "CODUSU=:CODUSU";
                    sql.setNamedParameter("CODUSU", CODUSU);
            }
            if ((obj.getFECHADO() == null && FECHADO != null) || (obj.getFECHADO() != null && FECHADO == null)
                        || (obj.getFECHADO() != null && FECHADO != null && obj.getFECHADO().compareTo(FECHADO) != 0)) {
                    camposUpdate += (("".equals(camposUpdate)) ? " " : ", ") + "FECHADO=:FECHADO";
                    sql.setNamedParameter("FECHADO", FECHADO);
            }
            if ((obj.getDIGITADO() == null && DIGITADO != null) || (obj.getDIGITADO() != null && DIGITADO == null)
                        || (obj.getDIGITADO() != null && DIGITADO != null && obj.getDIGITADO().compareTo(DIGITADO) != 0)) {
                    camposUpdate += (("".equals(camposUpdate)) ? " " : ", ") + "DIGITADO=:DIGITADO";
                    sql.setNamedParameter("DIGITADO", DIGITADO);
            }
            if ((obj.getDTINIJORNADA() == null && DTINIJORNADA != null) || (obj.getDTINIJORNADA() != null && DTINIJORNADA == null)
                        || (obj.getDTINIJORNADA() != null && DTINIJORNADA != null && obj.getDTINIJORNADA().compareTo(DTINIJORNADA) != 0)) {
                    camposUpdate += (("".equals(camposUpdate)) ? " " : ", ") + "DTINIJORNADA=:DTINIJORNADA";
                    sql.setNamedParameter("DTINIJORNADA", DTINIJORNADA);
            }
            if ((obj.getDTFECHAMENTO() == null && DTFECHAMENTO != null) || (obj.getDTFECHAMENTO() != null && DTFECHAMENTO == null)
                        || (obj.getDTFECHAMENTO() != null && DTFECHAMENTO != null && obj.getDTFECHAMENTO().compareTo(DTFECHAMENTO) != 0)) {
                    camposUpdate += (("".equals(camposUpdate)) ? " " : ", ") + "DTFECHAMENTO=:DTFECHAMENTO";
                    sql.setNamedParameter("DTFECHAMENTO", DTFECHAMENTO);
            }
            if ((obj.getCRCEMP() == null && CRCEMP != null) || (obj.getCRCEMP() != null && CRCEMP == null)
                        || (obj.getCRCEMP() != null && CRCEMP != null && obj.getCRCEMP().compareTo(CRCEMP) != 0)) {
                    camposUpdate += (("".equals(camposUpdate)) ? " " : ", ") + "CRCEMP=:CRCEMP";
                    sql.setNamedParameter("CRCEMP", CRCEMP);
            }
            if ((obj.getCRCFUNC() == null && CRCFUNC != null) || (obj.getCRCFUNC() != null && CRCFUNC == null)
                        || (obj.getCRCFUNC() != null && CRCFUNC != null && obj.getCRCFUNC().compareTo(CRCFUNC) != 0)) {
                    camposUpdate += (("".equals(camposUpdate)) ? " " : ", ") + "CRCFUNC=:CRCFUNC";
                    sql.setNamedParameter("CRCFUNC", CRCFUNC);
            }
            if ((obj.getGEOLOC() == null && GEOLOC != null) || (obj.getGEOLOC() != null && GEOLOC == null)
                        || (obj.getGEOLOC() != null && GEOLOC != null && obj.getGEOLOC().compareTo(GEOLOC) != 0)) {
                    camposUpdate += (("".equals(camposUpdate)) ? " " : ", ") + "GEOLOC=:GEOLOC";
                    sql.setNamedParameter("GEOLOC", GEOLOC);
            }

            // An empty list means every compared column matches the stored row; returning here
            // avoids the invalid "UPDATE TFPAFDT SET WHERE" text, and the finally block still
            // releases the statement.
            if ("".equals(camposUpdate)) {
                return;
            }
            // Only the changed columns and the fixed key condition make up the statement; key
            // columns are never in the SET list, so this path cannot change a row's key.
            query += camposUpdate;
            query += " WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV AND HORA=:HORA";
            
            sql.appendSql(query);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Deletes the single row with this key after the same null check that saves use.
     */
    public void deleteByPK(JdbcWrapper jdbc) throws Exception {
        validatePK();

        String query = "DELETE FROM TFPAFDT WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV AND HORA=:HORA";

        NativeSql sql = null;
        try {
            validatePK();
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            // Unlike insert and update, DTMOV is bound here as the raw Timestamp with its time of
            // day, so it matches only a row whose stored DTMOV equals that exact value.
            sql.setNamedParameter("DTMOV", DTMOV);
            sql.setNamedParameter("HORA", HORA);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }
    
    /**
     * Deletes every row matching a caller-built condition, binding map entries by name as
     * findByCriteria does.
     */
    public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
        String query = "DELETE FROM TFPAFDT WHERE " + where;

        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            // Refuses to run without both a non-empty condition and at least one parameter, so a
            // blank or constant-only condition cannot remove the whole table; the refusal is
            // registered under code PES_E00525.
            if (params.size() > 0 && (where != null && !"".equals(where))) {
                for (String param : params.keySet()) {
                    sql.setNamedParameter(param, params.get(param));
                }
            } else {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00525",
                        new IllegalArgumentException("Condições inválidas!"));
            }

            // Reached only after the guard passed; the number of deleted rows is not returned to
            // the caller.
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Plain accessors with no checks or conversions. Changing a key field through a setter changes
     * which row a later saveOrUpdate or deleteByPK targets, not the key of a row already stored.
     */
    public BigDecimal getCODEMP() {
		return CODEMP;
	}

	public void setCODEMP(BigDecimal cODEMP) {
		CODEMP = cODEMP;
	}

	public BigDecimal getCODFUNC() {
		return CODFUNC;
	}

	public void setCODFUNC(BigDecimal cODFUNC) {
		CODFUNC = cODFUNC;
	}

	public Timestamp getDTMOV() {
		return DTMOV;
	}

	/**
	 * Any time of day kept here is dropped by saveOrUpdate's lookup and by the writes, but
	 * deleteByPK matches it as it stands.
	 */
	public void setDTMOV(Timestamp dTMOV) {
		DTMOV = dTMOV;
	}

	public BigDecimal getHORA() {
		return HORA;
	}

	public void setHORA(BigDecimal hORA) {
		HORA = hORA;
	}

	public BigDecimal getSEQUENCIA() {
		return SEQUENCIA;
	}

	public void setSEQUENCIA(BigDecimal sEQUENCIA) {
		SEQUENCIA = sEQUENCIA;
	}

	public String getTIPREGISTRO() {
		return TIPREGISTRO;
	}

	public void setTIPREGISTRO(String tIPREGISTRO) {
		TIPREGISTRO = tIPREGISTRO;
	}

	public String getTIPMARCACAO() {
		return TIPMARCACAO;
	}

	public void setTIPMARCACAO(String tIPMARCACAO) {
		TIPMARCACAO = tIPMARCACAO;
	}

	public BigDecimal getSEQTIPMARCACAO() {
		return SEQTIPMARCACAO;
	}

	public void setSEQTIPMARCACAO(BigDecimal sEQTIPMARCACAO) {
		SEQTIPMARCACAO = sEQTIPMARCACAO;
	}

	public String getNURELOGIO() {
		return NURELOGIO;
	}

	public void setNURELOGIO(String nURELOGIO) {
		NURELOGIO = nURELOGIO;
	}

	public BigDecimal getNUOCOR() {
		return NUOCOR;
	}

	public void setNUOCOR(BigDecimal nUOCOR) {
		NUOCOR = nUOCOR;
	}

	public Timestamp getDTALTER() {
		return DTALTER;
	}

	public void setDTALTER(Timestamp dTALTER) {
		DTALTER = dTALTER;
	}

	public BigDecimal getCODUSU() {
		return CODUSU;
	}

	public void setCODUSU(BigDecimal cODUSU) {
		CODUSU = cODUSU;
	}

	public String getFECHADO() {
		return FECHADO;
	}

	public void setFECHADO(String fECHADO) {
		FECHADO = fECHADO;
	}

	public String getDIGITADO() {
		return DIGITADO;
	}

	public void setDIGITADO(String dIGITADO) {
		DIGITADO = dIGITADO;
	}

	public Timestamp getDTINIJORNADA() {
		return DTINIJORNADA;
	}

	public void setDTINIJORNADA(Timestamp dTINIJORNADA) {
		DTINIJORNADA = dTINIJORNADA;
	}

	public Timestamp getDTFECHAMENTO() {
		return DTFECHAMENTO;
	}

	public void setDTFECHAMENTO(Timestamp dTFECHAMENTO) {
		DTFECHAMENTO = dTFECHAMENTO;
	}

	public String getCRCEMP() {
		return CRCEMP;
	}

	public void setCRCEMP(String cRCEMP) {
		CRCEMP = cRCEMP;
	}

	public String getCRCFUNC() {
		return CRCFUNC;
	}

	public void setCRCFUNC(String cRCFUNC) {
		CRCFUNC = cRCFUNC;
	}

	public String getGEOLOC() {
		return GEOLOC;
	}

	public void setGEOLOC(String gEOLOC) {
		GEOLOC = gEOLOC;
	}
    
}
