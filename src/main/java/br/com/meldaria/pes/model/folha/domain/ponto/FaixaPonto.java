/*
 * Maps rows of table TFPHFX, keyed by NULIMITEHR, NUCOMPHR, FAIXAHR and SEQUENCIAL, to FaixaPonto
 * objects, and writes them back through NativeSql named-parameter statements on a JdbcWrapper
 * supplied by the caller. Static methods read rows by key or by a caller's WHERE clause, or delete
 * by such a clause. Instance methods first check that the four key fields are set, then insert,
 * replace or delete rows from the object's own state. Saves are done as a delete followed by an
 * insert. FAIXAHR_ANTIGA is never read from or written to the table; it lets an edit first remove
 * the row stored under the previous band. Each method opens its own NativeSql and releases it in a
 * finally block.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FaixaPonto {
	
	/**
	 * The first four key fields are NULIMITEHR, NUCOMPHR, FAIXAHR and SEQUENCIAL; validatePK
	 * requires all four before any instance write or delete.
	 */
	private BigDecimal NULIMITEHR;
	private BigDecimal NUCOMPHR;
	private BigDecimal FAIXAHR;
	/**
	 * Not a table column: only the five-argument constructor and setFAIXAHR_antiga set it, and
	 * only deleteFaixaAntiga reads it, binding it in place of FAIXAHR.
	 */
	private BigDecimal FAIXAHR_ANTIGA;
	private BigDecimal CODEVENTO;
	/**
	 * CODUSU and DHALTER are written as held on insert; the constructors that build new records
	 * fill them with the current user (or zero) and the current time.
	 */
	private BigDecimal CODUSU;
	private Timestamp DHALTER;
	private BigDecimal PERCACRESCBH;
	private BigDecimal CODTABHORAS;
	private BigDecimal SEQUENCIAL;
	private BigDecimal ACIMAFX1;
	private BigDecimal PERCACRESCFX1;
	/**
	 * Both MOVFOLHAFX flags may be null in memory, but insert stores "N" for a null.
	 */
	private String MOVFOLHAFX1;
	private BigDecimal ACIMAFX2;
	private BigDecimal PERCACRESCFX2;
	private String MOVFOLHAFX2;
	/**
	 * A null here is stored as 1 by insert, while the field itself stays null.
	 */
	private BigDecimal AGRUPAMENTO;
	
	public FaixaPonto() {
		
	}
	
	/**
	 * Takes every column value as given, including CODUSU and DHALTER, so findByPK and
	 * findByCriteria use it to rebuild rows exactly as read; FAIXAHR_ANTIGA stays null.
	 */
	public FaixaPonto(BigDecimal nULIMITEHR, BigDecimal nUCOMPHR, BigDecimal fAIXAHR, BigDecimal cODEVENTO,
			BigDecimal cODUSU, Timestamp dHALTER, BigDecimal pERCACRESCBH, BigDecimal cODTABHORAS,
			BigDecimal sEQUENCIAL, BigDecimal aCIMAFX1, BigDecimal pERCACRESCFX1, String mOVFOLHAFX1,
			BigDecimal aCIMAFX2, BigDecimal pERCACRESCFX2, String mOVFOLHAFX2, BigDecimal aGRUPAMENTO) {
		super();
		this.NULIMITEHR = nULIMITEHR;
		this.NUCOMPHR = nUCOMPHR;
		this.FAIXAHR = fAIXAHR;
		this.CODEVENTO = cODEVENTO;
		this.CODUSU = cODUSU;
		this.DHALTER = dHALTER;
		this.PERCACRESCBH = pERCACRESCBH;
		this.CODTABHORAS = cODTABHORAS;
		this.SEQUENCIAL = sEQUENCIAL;
		this.ACIMAFX1 = aCIMAFX1;
		this.PERCACRESCFX1 = pERCACRESCFX1;
		this.MOVFOLHAFX1 = mOVFOLHAFX1;
		this.ACIMAFX2 = aCIMAFX2;
		this.PERCACRESCFX2 = pERCACRESCFX2;
		this.MOVFOLHAFX2 = mOVFOLHAFX2;
		this.AGRUPAMENTO = aGRUPAMENTO;
	}
	
	/**
	 * Same as the full constructor, but stamps CODUSU with the logged-in user and DHALTER with the
	 * current time, so it needs an active AuthenticationInfo.
	 */
	public FaixaPonto(BigDecimal nULIMITEHR, BigDecimal nUCOMPHR, BigDecimal fAIXAHR, BigDecimal cODEVENTO,
			BigDecimal pERCACRESCBH, BigDecimal cODTABHORAS, BigDecimal sEQUENCIAL, BigDecimal aCIMAFX1,
			BigDecimal pERCACRESCFX1, String mOVFOLHAFX1, BigDecimal aCIMAFX2, BigDecimal pERCACRESCFX2,
			String mOVFOLHAFX2, BigDecimal aGRUPAMENTO) {
		super();
		this.NULIMITEHR = nULIMITEHR;
		this.NUCOMPHR = nUCOMPHR;
		this.FAIXAHR = fAIXAHR;
		this.CODEVENTO = cODEVENTO;
		this.CODUSU = AuthenticationInfo.getCurrent().getUserID();
		this.DHALTER = TimeUtils.getNow();
		this.PERCACRESCBH = pERCACRESCBH;
		this.CODTABHORAS = cODTABHORAS;
		this.SEQUENCIAL = sEQUENCIAL;
		this.ACIMAFX1 = aCIMAFX1;
		this.PERCACRESCFX1 = pERCACRESCFX1;
		this.MOVFOLHAFX1 = mOVFOLHAFX1;
		this.ACIMAFX2 = aCIMAFX2;
		this.PERCACRESCFX2 = pERCACRESCFX2;
		this.MOVFOLHAFX2 = mOVFOLHAFX2;
		this.AGRUPAMENTO = aGRUPAMENTO;
	}

    /**
     * Builds a bare band with user zero instead of the logged-in user, both flags "N" and every
     * rate, limit and event field null.
     */
    public FaixaPonto(BigDecimal nULIMITEHR, BigDecimal nUCOMPHR, BigDecimal fAIXAHR, BigDecimal sequencial) {
        this.NULIMITEHR = nULIMITEHR;
        this.NUCOMPHR = nUCOMPHR;
        this.FAIXAHR = fAIXAHR;
        this.CODEVENTO = null;
        this.CODUSU = BigDecimal.ZERO;
        this.DHALTER = TimeUtils.getNow();
        this.PERCACRESCBH = null;
        this.CODTABHORAS = null;
        this.SEQUENCIAL = sequencial;
        this.ACIMAFX1 = null;
        this.PERCACRESCFX1 = null;
        this.MOVFOLHAFX1 = "N";
        this.ACIMAFX2 = null;
        this.PERCACRESCFX2 = null;
        this.MOVFOLHAFX2 = "N";
        this.AGRUPAMENTO = null;
    }

    /**
     * Like the four-argument constructor but records the previous band for deleteFaixaAntiga and
     * stamps the logged-in user; use it before saveOrUpdate(jdbc, false).
     */
    public FaixaPonto(BigDecimal NULIMITEHR, BigDecimal NUCOMPHR, BigDecimal FAIXAHR, BigDecimal FAIXAHR_ANTIGA, BigDecimal sequencial) {
        this.NULIMITEHR = NULIMITEHR;
        this.NUCOMPHR = NUCOMPHR;
        this.FAIXAHR = FAIXAHR;
        this.FAIXAHR_ANTIGA = FAIXAHR_ANTIGA;
        this.CODEVENTO = null;
        this.CODUSU = AuthenticationInfo.getCurrent().getUserID();
        this.DHALTER = TimeUtils.getNow();
        this.PERCACRESCBH = null;
        this.CODTABHORAS = null;
        this.SEQUENCIAL = sequencial;
        this.ACIMAFX1 = null;
        this.PERCACRESCFX1 = null;
        this.MOVFOLHAFX1 = "N";
        this.ACIMAFX2 = null;
        this.PERCACRESCFX2 = null;
        this.MOVFOLHAFX2 = "N";
        this.AGRUPAMENTO = null;
    }


	/**
	 * Returns null when no row matches; the key fields of the result come from the arguments, not
	 * from the row, so their scale matches what the caller passed.
	 */
	public static FaixaPonto findByPK(JdbcWrapper jdbc, BigDecimal NULIMITEHR, BigDecimal NUCOMPHR, BigDecimal FAIXAHR, BigDecimal SEQUENCIAL) throws Exception {
		FaixaPonto obj = null;
		String query = 
				"SELECT * FROM TFPHFX " +
				"WHERE NULIMITEHR=:NULIMITEHR AND NUCOMPHR=:NUCOMPHR AND FAIXAHR=:FAIXAHR AND SEQUENCIAL=:SEQUENCIAL";
		
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NULIMITEHR", NULIMITEHR);
			sql.setNamedParameter("NUCOMPHR", NUCOMPHR);
			sql.setNamedParameter("FAIXAHR", FAIXAHR);
			sql.setNamedParameter("SEQUENCIAL", SEQUENCIAL);
			rs = sql.executeQuery();

			if(rs.next()) {
				BigDecimal nuLimiteHR = rs.getBigDecimal("NULIMITEHR");
				// A row whose NULIMITEHR reads as SQL NULL yields no object and the method returns
				// null.
				if(nuLimiteHR != null) {
					BigDecimal CODEVENTO = rs.getBigDecimal("CODEVENTO");
					BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
					Timestamp DHALTER = rs.getTimestamp("DHALTER");
					BigDecimal PERCACRESCBH = rs.getBigDecimal("PERCACRESCBH");
					BigDecimal CODTABHORAS = rs.getBigDecimal("CODTABHORAS");
					BigDecimal ACIMAFX1 = rs.getBigDecimal("ACIMAFX1");
					BigDecimal PERCACRESCFX1 = rs.getBigDecimal("PERCACRESCFX1");
					String MOVFOLHAFX1 = rs.getString("MOVFOLHAFX1");
					BigDecimal ACIMAFX2 = rs.getBigDecimal("ACIMAFX2");
					BigDecimal PERCACRESCFX2 = rs.getBigDecimal("PERCACRESCFX2");
					String MOVFOLHAFX2 = rs.getString("MOVFOLHAFX2");
					BigDecimal AGRUPAMENTO = rs.getBigDecimal("AGRUPAMENTO");
					obj = new FaixaPonto(NULIMITEHR, NUCOMPHR, FAIXAHR,
							CODEVENTO, CODUSU, DHALTER, PERCACRESCBH, CODTABHORAS, SEQUENCIAL, ACIMAFX1,
							PERCACRESCFX1, MOVFOLHAFX1, ACIMAFX2, PERCACRESCFX2, MOVFOLHAFX2, AGRUPAMENTO);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// The result set is closed before the statement is released; a failure while closing
			// is printed and swallowed so releaseResources still runs and the original exception,
			// if any, is the one that propagates.
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return obj;
	}
	
	/**
	 * Selects only NULIMITEHR, so it answers true without building an object; a matching row with
	 * a NULL NULIMITEHR counts as absent.
	 */
	public static boolean existsPK(JdbcWrapper jdbc, BigDecimal NULIMITEHR, BigDecimal NUCOMPHR, BigDecimal FAIXAHR, BigDecimal SEQUENCIAL) throws Exception {
		String query = 
				"SELECT NULIMITEHR FROM TFPHFX " +
				"WHERE NULIMITEHR=:NULIMITEHR AND NUCOMPHR=:NUCOMPHR AND FAIXAHR=:FAIXAHR AND SEQUENCIAL=:SEQUENCIAL";
		
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NULIMITEHR", NULIMITEHR);
			sql.setNamedParameter("NUCOMPHR", NUCOMPHR);
			sql.setNamedParameter("FAIXAHR", FAIXAHR);
			sql.setNamedParameter("SEQUENCIAL", SEQUENCIAL);
			rs = sql.executeQuery();

			if(rs.next()) {
				BigDecimal nuLimiteHR = rs.getBigDecimal("NULIMITEHR");
				if(nuLimiteHR != null) {
					return true;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return false;
	}
	
	/**
	 * The where text is appended verbatim after WHERE, so every named placeholder in it must have
	 * a matching key in params, and params must not be null; an empty map binds nothing.
	 */
	public static List<FaixaPonto> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		String query = 
				"SELECT * FROM TFPHFX " + 
				"WHERE " + where;
		
		NativeSql sql = null;
		ResultSet rs = null;
		List<FaixaPonto> list = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			
			if(params.size() > 0) {
				for(String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}
			
			rs = sql.executeQuery();
			// The list is created only after the query runs, so a query without matches returns an
			// empty list, not null.
			list = new ArrayList<>();
			while(rs.next()) {
				// Here the key fields are read from each row, unlike findByPK, since the criteria
				// need not fix them.
				BigDecimal NULIMITEHR = rs.getBigDecimal("NULIMITEHR");
				BigDecimal NUCOMPHR = rs.getBigDecimal("NUCOMPHR");
				BigDecimal FAIXAHR = rs.getBigDecimal("FAIXAHR");
				BigDecimal SEQUENCIAL = rs.getBigDecimal("SEQUENCIAL");
				BigDecimal CODEVENTO = rs.getBigDecimal("CODEVENTO");
				BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
				Timestamp DHALTER = rs.getTimestamp("DHALTER");
				BigDecimal PERCACRESCBH = rs.getBigDecimal("PERCACRESCBH");
				BigDecimal CODTABHORAS = rs.getBigDecimal("CODTABHORAS");
				BigDecimal ACIMAFX1 = rs.getBigDecimal("ACIMAFX1");
				BigDecimal PERCACRESCFX1 = rs.getBigDecimal("PERCACRESCFX1");
				String MOVFOLHAFX1 = rs.getString("MOVFOLHAFX1");
				BigDecimal ACIMAFX2 = rs.getBigDecimal("ACIMAFX2");
				BigDecimal PERCACRESCFX2 = rs.getBigDecimal("PERCACRESCFX2");
				String MOVFOLHAFX2 = rs.getString("MOVFOLHAFX2");
				BigDecimal AGRUPAMENTO = rs.getBigDecimal("AGRUPAMENTO");
				FaixaPonto obj = new FaixaPonto(NULIMITEHR, NUCOMPHR, FAIXAHR,
						CODEVENTO, CODUSU, DHALTER, PERCACRESCBH, CODTABHORAS, SEQUENCIAL, ACIMAFX1,
						PERCACRESCFX1, MOVFOLHAFX1, ACIMAFX2, PERCACRESCFX2, MOVFOLHAFX2, AGRUPAMENTO);
				list.add(obj);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return list;
	}
	
	/**
	 * ehInclusao true inserts only. False deletes the row stored under FAIXAHR_ANTIGA, then
	 * inserts under FAIXAHR. Example: old band 2, new band 3, keys L, C, S: the row (L, C, 2, S)
	 * is deleted and (L, C, 3, S) inserted. The old band must be set before the call.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc, boolean ehInclusao) throws Exception {
		try {
            System.out.println("saveOrUpdate");
			validatePK();
            System.out.println("[NULIMITEHR: " + this.NULIMITEHR + " | NUCOMPHR: " + this.NUCOMPHR + " | FAIXAHR: " + this.FAIXAHR +" | SEQUENCIAL: " + this.SEQUENCIAL + " ]");

                if(ehInclusao) {
                    insert(jdbc);
                }
                else {
                    // Na alteração a faixa pode ter mudado: remove o registro da faixa antiga e insere o novo
                    deleteFaixaAntiga(jdbc);
                    insert(jdbc);
                }
		} catch (Exception e) {
			throw e;
		}
	}

    /**
     * Looks the row up by the current key; if found, deletes it and inserts the object's state, so
     * a save replaces every column, including CODUSU and DHALTER. The delete must come first or
     * the insert would collide with the existing key.
     */
    public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
        try {
            System.out.println("saveOrUpdate");
            validatePK();
            System.out.println("[NULIMITEHR: " + this.NULIMITEHR + " | NUCOMPHR: " + this.NUCOMPHR + " | FAIXAHR: " + this.FAIXAHR +" | SEQUENCIAL: " + this.SEQUENCIAL + " ]");
            FaixaPonto obj = findByPK(jdbc, this.NULIMITEHR, this.NUCOMPHR, this.FAIXAHR, this.SEQUENCIAL);
            if(obj == null) {
                insert(jdbc);
            }
            else {
                deleteByPK(jdbc);
                insert(jdbc);
            }
        } catch (Exception e) {
            throw e;
        }
    }

	/**
	 * Throws the exception built by SKError.registry under code PES_E01320, with all four key
	 * values in the message; FAIXAHR_ANTIGA is not checked.
	 */
	private void validatePK() {
		if(this.NULIMITEHR == null || this.NUCOMPHR == null || this.FAIXAHR == null || this.SEQUENCIAL == null) {
			throw SKError.registry(TSLevel.ERROR, "PES_E01320", 
					new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. " +
							"[NULIMITEHR: " + this.NULIMITEHR + " | NUCOMPHR: " + this.NUCOMPHR + " | FAIXAHR: " + this.FAIXAHR
							+" | SEQUENCIAL: " + this.SEQUENCIAL + " ]"));
		}
	}

	
	/**
	 * The null defaults apply only to the bound values, not to the fields. Example: AGRUPAMENTO
	 * null and MOVFOLHAFX1 null store 1 and "N", while getAGRUPAMENTO and getMOVFOLHAFX1 still
	 * return null.
	 */
	private void insert(JdbcWrapper jdbc) throws Exception {
		String query = 
				"INSERT INTO TFPHFX(NULIMITEHR, NUCOMPHR, FAIXAHR, " +
		                "CODEVENTO, CODUSU, DHALTER, PERCACRESCBH, CODTABHORAS, " +
		                "SEQUENCIAL, ACIMAFX1, PERCACRESCFX1, MOVFOLHAFX1, " + 
		                "ACIMAFX2, PERCACRESCFX2, MOVFOLHAFX2, AGRUPAMENTO) " +
		        "VALUES (:NULIMITEHR, :NUCOMPHR, :FAIXAHR, " + 
		                ":CODEVENTO, :CODUSU, :DHALTER, :PERCACRESCBH, :CODTABHORAS, " +
		                ":SEQUENCIAL, :ACIMAFX1, :PERCACRESCFX1, :MOVFOLHAFX1, " + 
		                ":ACIMAFX2, :PERCACRESCFX2, :MOVFOLHAFX2, :AGRUPAMENTO)";
		
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NULIMITEHR", this.NULIMITEHR);
			sql.setNamedParameter("NUCOMPHR", this.NUCOMPHR);
			sql.setNamedParameter("FAIXAHR", this.FAIXAHR);
			sql.setNamedParameter("SEQUENCIAL", this.SEQUENCIAL);
			sql.setNamedParameter("CODEVENTO", this.CODEVENTO);
			sql.setNamedParameter("CODUSU", this.CODUSU);
			sql.setNamedParameter("DHALTER", this.DHALTER);
			sql.setNamedParameter("PERCACRESCBH", this.PERCACRESCBH);
			sql.setNamedParameter("CODTABHORAS", this.CODTABHORAS);
			sql.setNamedParameter("ACIMAFX1", this.ACIMAFX1);
			sql.setNamedParameter("PERCACRESCFX1", this.PERCACRESCFX1);
			sql.setNamedParameter("MOVFOLHAFX1", this.MOVFOLHAFX1 != null ? this.MOVFOLHAFX1 : "N");
			sql.setNamedParameter("ACIMAFX2", this.ACIMAFX2);
			sql.setNamedParameter("PERCACRESCFX2", this.PERCACRESCFX2);
			sql.setNamedParameter("MOVFOLHAFX2", this.MOVFOLHAFX2 != null ? this.MOVFOLHAFX2 : "N");
			sql.setNamedParameter("AGRUPAMENTO", this.AGRUPAMENTO != null ? this.AGRUPAMENTO : 1);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Binds every field as held, with no "N" or 1 defaults, so null fields become NULL columns;
	 * the key columns are set to the same values they are matched on.
	 */
	private void updateByPK(JdbcWrapper jdbc) throws Exception {
		String query = 
				"UPDATE TFPHFX SET NULIMITEHR=:NULIMITEHR, NUCOMPHR=:NUCOMPHR, FAIXAHR=:FAIXAHR, " + 
						"CODEVENTO=:CODEVENTO, CODUSU=:CODUSU, DHALTER=:DHALTER, PERCACRESCBH=:PERCACRESCBH, " +
						"CODTABHORAS=:CODTABHORAS, SEQUENCIAL=:SEQUENCIAL, ACIMAFX1=:ACIMAFX1, " +
						"PERCACRESCFX1=:PERCACRESCFX1, MOVFOLHAFX1=:MOVFOLHAFX1, ACIMAFX2=:ACIMAFX2, " +
						"PERCACRESCFX2=:PERCACRESCFX2, MOVFOLHAFX2=:MOVFOLHAFX2, AGRUPAMENTO=:AGRUPAMENTO " +
				"WHERE NULIMITEHR=:NULIMITEHR AND NUCOMPHR=:NUCOMPHR AND FAIXAHR=:FAIXAHR AND SEQUENCIAL=:SEQUENCIAL";
		
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NULIMITEHR", this.NULIMITEHR);
			sql.setNamedParameter("NUCOMPHR", this.NUCOMPHR);
			sql.setNamedParameter("FAIXAHR", this.FAIXAHR);
			sql.setNamedParameter("CODEVENTO", this.CODEVENTO);
			sql.setNamedParameter("CODUSU", this.CODUSU);
			sql.setNamedParameter("DHALTER", this.DHALTER);
			sql.setNamedParameter("PERCACRESCBH", this.PERCACRESCBH);
			sql.setNamedParameter("CODTABHORAS", this.CODTABHORAS);
			sql.setNamedParameter("SEQUENCIAL", this.SEQUENCIAL);
			sql.setNamedParameter("ACIMAFX1", this.ACIMAFX1);
			sql.setNamedParameter("PERCACRESCFX1", this.PERCACRESCFX1);
			sql.setNamedParameter("MOVFOLHAFX1", this.MOVFOLHAFX1);
			sql.setNamedParameter("ACIMAFX2", this.ACIMAFX2);
			sql.setNamedParameter("PERCACRESCFX2", this.PERCACRESCFX2);
			sql.setNamedParameter("MOVFOLHAFX2", this.MOVFOLHAFX2);
			sql.setNamedParameter("AGRUPAMENTO", this.AGRUPAMENTO);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Removes at most the row with this exact four-part key; a missing row is not an error.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		validatePK();
		String query = 
				"DELETE FROM TFPHFX " +
				"WHERE NULIMITEHR=:NULIMITEHR AND NUCOMPHR=:NUCOMPHR AND FAIXAHR=:FAIXAHR AND SEQUENCIAL=:SEQUENCIAL";
		
		NativeSql sql = null;
		try {
			validatePK();
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NULIMITEHR", this.NULIMITEHR);
			sql.setNamedParameter("NUCOMPHR", this.NUCOMPHR);
			sql.setNamedParameter("FAIXAHR", this.FAIXAHR);
			sql.setNamedParameter("SEQUENCIAL", this.SEQUENCIAL);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

    /**
     * Same statement as deleteByPK, but FAIXAHR is bound from FAIXAHR_ANTIGA, so the current
     * band's row is left untouched.
     */
    public void deleteFaixaAntiga(JdbcWrapper jdbc) throws Exception {
        validatePK();
        String query =
                "DELETE FROM TFPHFX " +
                        "WHERE NULIMITEHR=:NULIMITEHR AND NUCOMPHR=:NUCOMPHR AND FAIXAHR=:FAIXAHR AND SEQUENCIAL=:SEQUENCIAL";

        NativeSql sql = null;
        try {
            validatePK();
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("NULIMITEHR", this.NULIMITEHR);
            sql.setNamedParameter("NUCOMPHR", this.NUCOMPHR);
            sql.setNamedParameter("FAIXAHR", this.FAIXAHR_ANTIGA);
            sql.setNamedParameter("SEQUENCIAL", this.SEQUENCIAL);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if(sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Deletes every band and sequence under this NULIMITEHR and NUCOMPHR pair. FAIXAHR and
     * SEQUENCIAL are not part of the WHERE clause, but validatePK still requires them to be set.
     */
    public void deleteAll(JdbcWrapper jdbc) throws Exception {
        validatePK();
        String query =
                "DELETE FROM TFPHFX " +
                        "WHERE NULIMITEHR=:NULIMITEHR AND NUCOMPHR=:NUCOMPHR ";

        NativeSql sql = null;
        try {
            validatePK();
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("NULIMITEHR", this.NULIMITEHR);
            sql.setNamedParameter("NUCOMPHR", this.NUCOMPHR);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if(sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }
	
	/**
	 * Refuses to run unless params is non-empty and where is non-blank. Example: where
	 * "NULIMITEHR=:L" with params {L: 5} deletes every row for limit 5. An empty map is rejected
	 * under PES_E01321 even when where has no placeholders.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		// The string is built before the check below, so a null where gives the text "WHERE null",
		// but the guard throws before it can execute.
		String query = "DELETE FROM TFPHFX WHERE " + where;
		
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			
			if(params.size() > 0 && where != null &&  !"".equals(where)) {
				for(String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}
			else {
				// Thrown after the NativeSql is created; the finally block still releases it.
				throw SKError.registry(TSLevel.ERROR, "PES_E01321", new IllegalArgumentException("Condições inválidas!"));
			}
			
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	public BigDecimal getNULIMITEHR() {
		return NULIMITEHR;
	}

	public void setNULIMITEHR(BigDecimal nULIMITEHR) {
		NULIMITEHR = nULIMITEHR;
	}

	public BigDecimal getNUCOMPHR() {
		return NUCOMPHR;
	}

	public void setNUCOMPHR(BigDecimal nUCOMPHR) {
		NUCOMPHR = nUCOMPHR;
	}

	public BigDecimal getFAIXAHR() {
		return FAIXAHR;
	}

	/**
	 * Changing FAIXAHR or the other key fields moves the target of the next save or delete; for an
	 * edit through saveOrUpdate(jdbc, false), also set the previous band.
	 */
	public void setFAIXAHR(BigDecimal fAIXAHR) {
		FAIXAHR = fAIXAHR;
	}

    /**
     * FAIXAHR_ANTIGA has no getter; its only reader is deleteFaixaAntiga.
     */
    public void setFAIXAHR_antiga(BigDecimal fAIXAHR_antiga) {
        FAIXAHR_ANTIGA = fAIXAHR_antiga;
    }

	public BigDecimal getCODEVENTO() {
		return CODEVENTO;
	}

	public void setCODEVENTO(BigDecimal cODEVENTO) {
		CODEVENTO = cODEVENTO;
	}

	public BigDecimal getCODUSU() {
		return CODUSU;
	}

	public void setCODUSU(BigDecimal cODUSU) {
		CODUSU = cODUSU;
	}

	public Timestamp getDHALTER() {
		return DHALTER;
	}

	public void setDHALTER(Timestamp dHALTER) {
		DHALTER = dHALTER;
	}

	public BigDecimal getPERCACRESCBH() {
		return PERCACRESCBH;
	}

	public void setPERCACRESCBH(BigDecimal pERCACRESCBH) {
		PERCACRESCBH = pERCACRESCBH;
	}

	public BigDecimal getCODTABHORAS() {
		return CODTABHORAS;
	}

	public void setCODTABHORAS(BigDecimal cODTABHORAS) {
		CODTABHORAS = cODTABHORAS;
	}

	public BigDecimal getSEQUENCIAL() {
		return SEQUENCIAL;
	}

	public void setSEQUENCIAL(BigDecimal sEQUENCIAL) {
		SEQUENCIAL = sEQUENCIAL;
	}

	public BigDecimal getACIMAFX1() {
		return ACIMAFX1;
	}

	public void setACIMAFX1(BigDecimal aCIMAFX1) {
		ACIMAFX1 = aCIMAFX1;
	}

	public BigDecimal getPERCACRESCFX1() {
		return PERCACRESCFX1;
	}

	public void setPERCACRESCFX1(BigDecimal pERCACRESCFX1) {
		PERCACRESCFX1 = pERCACRESCFX1;
	}

	public String getMOVFOLHAFX1() {
		return MOVFOLHAFX1;
	}

	public void setMOVFOLHAFX1(String mOVFOLHAFX1) {
		MOVFOLHAFX1 = mOVFOLHAFX1;
	}

	public BigDecimal getACIMAFX2() {
		return ACIMAFX2;
	}

	public void setACIMAFX2(BigDecimal aCIMAFX2) {
		ACIMAFX2 = aCIMAFX2;
	}

	public BigDecimal getPERCACRESCFX2() {
		return PERCACRESCFX2;
	}

	public void setPERCACRESCFX2(BigDecimal pERCACRESCFX2) {
		PERCACRESCFX2 = pERCACRESCFX2;
	}

	public String getMOVFOLHAFX2() {
		return MOVFOLHAFX2;
	}

	public void setMOVFOLHAFX2(String mOVFOLHAFX2) {
		MOVFOLHAFX2 = mOVFOLHAFX2;
	}

	/**
	 * Returns the in-memory value, which may be null even though insert stored 1 for it.
	 */
	public BigDecimal getAGRUPAMENTO() {
		return AGRUPAMENTO;
	}

	public void setAGRUPAMENTO(BigDecimal aGRUPAMENTO) {
		AGRUPAMENTO = aGRUPAMENTO;
	}
	
}
