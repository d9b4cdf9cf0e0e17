/*
 * Maps rows of the TFPBEN table to objects with one field per column, and runs every read and
 * write for that table through NativeSql with named parameters bound from those fields. Reads go
 * through findByCriteria, which builds one object per row; findByPK is findByCriteria with a key
 * condition. saveOrUpdate chains validatePK, findByPK and then insert or updateByPK, so the key
 * must be set before saving. Each database method opens its own NativeSql, rethrows any exception
 * unchanged, and releases the statement (and first the ResultSet, where one is opened) in a
 * finally block.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances are mutable, and the persistence methods read the current field values at call time,
 * so setters must run before insert, updateByPK or deleteByPK for a change to reach the table.
 */
public class Beneficio {

	/**
	 * Primary key column; it is the only field validatePK checks and the one every by-key
	 * statement binds as :CODBEN.
	 */
	private BigDecimal CODBEN;
	/**
	 * The remaining fields mirror TFPBEN columns by name, BigDecimal for numeric columns and
	 * String for text, matching the getBigDecimal and getString calls in findByCriteria.
	 */
	private String DESCRICAO;
	private BigDecimal CODTBE;
	private BigDecimal CODPARC;
	private BigDecimal CODEMP;
	private BigDecimal CODEVENTO;
	private String FORMULA;
	private BigDecimal VLRPARTEEMPRESA;
	private BigDecimal CODTIPOPER;
	private BigDecimal CODNAT;
	private BigDecimal CODTIPTIT;
	private BigDecimal CODCENCUS;
	private BigDecimal CODCTABCOINT;
	private BigDecimal CODBCO;
	private BigDecimal CODPROJ;
	private BigDecimal CODCENCUSDIF;
	private BigDecimal CODEVENTOEMP;
	private BigDecimal CODPARCEMP;
	private String FORMULAIND;
	private String VALIDAAFASTAMENTO;
	private String DETALHES;
	private String DESCHRCARGA;

	/**
	 * Empty instance with every field null; fill it through the setters before saving, since
	 * validatePK rejects a null key.
	 */
	public Beneficio() {
	}

	/**
	 * Takes the values in the same order as the INSERT column list, and findByCriteria relies on
	 * this order when it passes a row's columns, so reordering parameters here would swap values
	 * between columns of the same type without any error.
	 */
	public Beneficio(
		BigDecimal CODBEN,
		String DESCRICAO,
		BigDecimal CODTBE,
		BigDecimal CODPARC,
		BigDecimal CODEMP,
		BigDecimal CODEVENTO,
		String FORMULA,
		BigDecimal VLRPARTEEMPRESA,
		BigDecimal CODTIPOPER,
		BigDecimal CODNAT,
		BigDecimal CODTIPTIT,
		BigDecimal CODCENCUS,
		BigDecimal CODCTABCOINT,
		BigDecimal CODBCO,
		BigDecimal CODPROJ,
		BigDecimal CODCENCUSDIF,
		BigDecimal CODEVENTOEMP,
		BigDecimal CODPARCEMP,
		String FORMULAIND,
		String VALIDAAFASTAMENTO,
		String DETALHES,
		String DESCHRCARGA
	) {
		this.CODBEN = CODBEN;
		this.DESCRICAO = DESCRICAO;
		this.CODTBE = CODTBE;
		this.CODPARC = CODPARC;
		this.CODEMP = CODEMP;
		this.CODEVENTO = CODEVENTO;
		this.FORMULA = FORMULA;
		this.VLRPARTEEMPRESA = VLRPARTEEMPRESA;
		this.CODTIPOPER = CODTIPOPER;
		this.CODNAT = CODNAT;
		this.CODTIPTIT = CODTIPTIT;
		this.CODCENCUS = CODCENCUS;
		this.CODCTABCOINT = CODCTABCOINT;
		this.CODBCO = CODBCO;
		this.CODPROJ = CODPROJ;
		this.CODCENCUSDIF = CODCENCUSDIF;
		this.CODEVENTOEMP = CODEVENTOEMP;
		this.CODPARCEMP = CODPARCEMP;
		this.FORMULAIND = FORMULAIND;
		this.VALIDAAFASTAMENTO = VALIDAAFASTAMENTO;
		this.DETALHES = DETALHES;
		this.DESCHRCARGA = DESCHRCARGA;
	}

	/**
	 * Key-only instance, enough for deleteByPK and for the lookup in saveOrUpdate; the other
	 * fields are set to null, so calling updateByPK on it as is would write null into every
	 * non-key column.
	 */
	public Beneficio(BigDecimal CODBEN) {
		this.CODBEN = CODBEN;
		this.DESCRICAO = null;
		this.CODTBE = null;
		this.CODPARC = null;
		this.CODEMP = null;
		this.CODEVENTO = null;
		this.FORMULA = null;
		this.VLRPARTEEMPRESA = null;
		this.CODTIPOPER = null;
		this.CODNAT = null;
		this.CODTIPTIT = null;
		this.CODCENCUS = null;
		this.CODCTABCOINT = null;
		this.CODBCO = null;
		this.CODPROJ = null;
		this.CODCENCUSDIF = null;
		this.CODEVENTOEMP = null;
		this.CODPARCEMP = null;
		this.FORMULAIND = null;
		this.VALIDAAFASTAMENTO = null;
		this.DETALHES = null;
		this.DESCHRCARGA = null;
	}

	/**
	 * Returns the first object of the list, or null when the list is empty; saveOrUpdate uses the
	 * null result to choose insert over update.
	 */
	public static Beneficio findByPK(JdbcWrapper jdbc, BigDecimal CODBEN) throws Exception {
		Beneficio obj = null;
		String where = "CODBEN=:CODBEN";
		Map<String, Object> params = new HashMap<>();
		params.put("CODBEN", CODBEN);
		List<Beneficio> list = findByCriteria(jdbc, where, params);
		if (list.size() > 0) {
			obj = list.get(0);
		}
		return obj;
	}

	/**
	 * Checks the key given as argument, not this object's CODBEN field, and returns true as soon
	 * as the query yields a first row, without reading any column.
	 */
	public boolean existsByPK(JdbcWrapper jdbc, BigDecimal CODBEN) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPBEN WHERE CODBEN=:CODBEN");
			sql.setNamedParameter("CODBEN", CODBEN);
			rs = sql.executeQuery();
			result = rs.next();
		} catch (Exception e) {
			// Rethrows unchanged, so the cleanup in the finally block is the only effect of this
			// catch.
			throw e;
		} finally {
			// The ResultSet is closed before the NativeSql is released; both are null-checked
			// because an exception in the constructor or in executeQuery leaves them unassigned.
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return result;
	}

	/**
	 * The where text is appended as is after "WHERE ", so it must be a complete condition (an
	 * empty string leaves a bare WHERE), and each key of params must match a :name placeholder in
	 * it, e.g. where "CODEMP=:CODEMP" with params {CODEMP=1}. params must not be null, since
	 * size() is called on it.
	 */
	public static List<Beneficio> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		List<Beneficio> list = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPBEN WHERE " + where);

			// An empty map skips binding, so a condition with no placeholders runs as written.
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}

			// The list is created before the query runs, so a query with no rows returns an empty
			// list rather than null.
			list = new ArrayList<>();
			rs = sql.executeQuery();

			while (rs.next()) {
				// Columns are read by name, so the column order of SELECT * does not matter, and
				// SQL NULLs come back as Java null from getBigDecimal and getString.
				BigDecimal CODBEN = rs.getBigDecimal("CODBEN");
				String DESCRICAO = rs.getString("DESCRICAO");
				BigDecimal CODTBE = rs.getBigDecimal("CODTBE");
				BigDecimal CODPARC = rs.getBigDecimal("CODPARC");
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODEVENTO = rs.getBigDecimal("CODEVENTO");
				String FORMULA = rs.getString("FORMULA");
				BigDecimal VLRPARTEEMPRESA = rs.getBigDecimal("VLRPARTEEMPRESA");
				BigDecimal CODTIPOPER = rs.getBigDecimal("CODTIPOPER");
				BigDecimal CODNAT = rs.getBigDecimal("CODNAT");
				BigDecimal CODTIPTIT = rs.getBigDecimal("CODTIPTIT");
				BigDecimal CODCENCUS = rs.getBigDecimal("CODCENCUS");
				BigDecimal CODCTABCOINT = rs.getBigDecimal("CODCTABCOINT");
				BigDecimal CODBCO = rs.getBigDecimal("CODBCO");
				BigDecimal CODPROJ = rs.getBigDecimal("CODPROJ");
				BigDecimal CODCENCUSDIF = rs.getBigDecimal("CODCENCUSDIF");
				BigDecimal CODEVENTOEMP = rs.getBigDecimal("CODEVENTOEMP");
				BigDecimal CODPARCEMP = rs.getBigDecimal("CODPARCEMP");
				String FORMULAIND = rs.getString("FORMULAIND");
				String VALIDAAFASTAMENTO = rs.getString("VALIDAAFASTAMENTO");
				String DETALHES = rs.getString("DETALHES");
				String DESCHRCARGA = rs.getString("DESCHRCARGA");

				Beneficio obj = new Beneficio(
                    CODBEN,
                    DESCRICAO,
                    CODTBE,
                    CODPARC,
                    CODEMP,
                    CODEVENTO,
                    FORMULA,
                    VLRPARTEEMPRESA,
                    CODTIPOPER,
                    CODNAT,
                    CODTIPTIT,
                    CODCENCUS,
                    CODCTABCOINT,
                    CODBCO,
                    CODPROJ,
                    CODCENCUSDIF,
                    CODEVENTOEMP,
                    CODPARCEMP,
                    FORMULAIND,
                    VALIDAAFASTAMENTO,
                    DETALHES,
                    DESCHRCARGA
				);

				list.add(obj);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return list;
	}

	/**
	 * Costs two statements, a SELECT to test for the key and then the INSERT or UPDATE; a null key
	 * stops it in validatePK before any SQL runs.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		try {
			validatePK();
			Beneficio obj = findByPK(jdbc, CODBEN);
			if (obj == null) {
				insert(jdbc);
			} else {
				updateByPK(jdbc);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	public void validatePK() throws Exception {
		if (CODBEN == null) {
			// The exception is passed through SKError.registry with code PES_E01648, and the cast
			// expects the returned value to be the IllegalArgumentException it was given; the
			// message embeds CODBEN, which here is always null.
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                "PES_E01648",
                new IllegalArgumentException(
				"Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [CODBEN: " + CODBEN + "]"));
		}
	}

	/**
	 * Binds all 22 fields, nulls included, with placeholder names identical to the column names;
	 * it does not call validatePK itself, so a null CODBEN reaches the database as is.
	 */
	public void insert(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);

            sql.appendSql("INSERT INTO TFPBEN (CODBEN,DESCRICAO,CODTBE,CODPARC, ");
            sql.appendSql("CODEMP,CODEVENTO,FORMULA,VLRPARTEEMPRESA, ");
            sql.appendSql("CODTIPOPER,CODNAT,CODTIPTIT,CODCENCUS, ");
            sql.appendSql("CODCTABCOINT,CODBCO,CODPROJ,CODCENCUSDIF, ");
            sql.appendSql("CODEVENTOEMP,CODPARCEMP,FORMULAIND,VALIDAAFASTAMENTO, ");
            sql.appendSql("DETALHES,DESCHRCARGA) ");
            sql.appendSql("VALUES (:CODBEN,:DESCRICAO,:CODTBE,:CODPARC, ");
            sql.appendSql(":CODEMP,:CODEVENTO,:FORMULA,:VLRPARTEEMPRESA, ");
            sql.appendSql(":CODTIPOPER,:CODNAT,:CODTIPTIT,:CODCENCUS, ");
            sql.appendSql(":CODCTABCOINT,:CODBCO,:CODPROJ,:CODCENCUSDIF, ");
            sql.appendSql(":CODEVENTOEMP,:CODPARCEMP,:FORMULAIND,:VALIDAAFASTAMENTO, ");
            sql.appendSql(":DETALHES,:DESCHRCARGA)");

			sql.setNamedParameter("CODBEN", CODBEN);
			sql.setNamedParameter("DESCRICAO", DESCRICAO);
			sql.setNamedParameter("CODTBE", CODTBE);
			sql.setNamedParameter("CODPARC", CODPARC);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("FORMULA", FORMULA);
			sql.setNamedParameter("VLRPARTEEMPRESA", VLRPARTEEMPRESA);
			sql.setNamedParameter("CODTIPOPER", CODTIPOPER);
			sql.setNamedParameter("CODNAT", CODNAT);
			sql.setNamedParameter("CODTIPTIT", CODTIPTIT);
			sql.setNamedParameter("CODCENCUS", CODCENCUS);
			sql.setNamedParameter("CODCTABCOINT", CODCTABCOINT);
			sql.setNamedParameter("CODBCO", CODBCO);
			sql.setNamedParameter("CODPROJ", CODPROJ);
			sql.setNamedParameter("CODCENCUSDIF", CODCENCUSDIF);
			sql.setNamedParameter("CODEVENTOEMP", CODEVENTOEMP);
			sql.setNamedParameter("CODPARCEMP", CODPARCEMP);
			sql.setNamedParameter("FORMULAIND", FORMULAIND);
			sql.setNamedParameter("VALIDAAFASTAMENTO", VALIDAAFASTAMENTO);
			sql.setNamedParameter("DETALHES", DETALHES);
			sql.setNamedParameter("DESCHRCARGA", DESCHRCARGA);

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
	 * Overwrites every column of the row matching CODBEN with the current field values; CODBEN
	 * also sits in the SET list bound to the same value, so the key never changes, and when no row
	 * has that key the UPDATE matches nothing.
	 */
	public void updateByPK(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);

            sql.appendSql("UPDATE TFPBEN SET CODBEN=:CODBEN, DESCRICAO=:DESCRICAO, CODTBE=:CODTBE, ");
            sql.appendSql("CODPARC=:CODPARC, CODEMP=:CODEMP, CODEVENTO=:CODEVENTO, FORMULA=:FORMULA, ");
            sql.appendSql("VLRPARTEEMPRESA=:VLRPARTEEMPRESA, CODTIPOPER=:CODTIPOPER, CODNAT=:CODNAT, CODTIPTIT=:CODTIPTIT, ");
            sql.appendSql("CODCENCUS=:CODCENCUS, CODCTABCOINT=:CODCTABCOINT, CODBCO=:CODBCO, CODPROJ=:CODPROJ, ");
            sql.appendSql("CODCENCUSDIF=:CODCENCUSDIF, CODEVENTOEMP=:CODEVENTOEMP, CODPARCEMP=:CODPARCEMP, FORMULAIND=:FORMULAIND, ");
            sql.appendSql("VALIDAAFASTAMENTO=:VALIDAAFASTAMENTO, DETALHES=:DETALHES, DESCHRCARGA=:DESCHRCARGA ");
            sql.appendSql("WHERE CODBEN=:CODBEN");

			sql.setNamedParameter("CODBEN", CODBEN);
			sql.setNamedParameter("DESCRICAO", DESCRICAO);
			sql.setNamedParameter("CODTBE", CODTBE);
			sql.setNamedParameter("CODPARC", CODPARC);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("FORMULA", FORMULA);
			sql.setNamedParameter("VLRPARTEEMPRESA", VLRPARTEEMPRESA);
			sql.setNamedParameter("CODTIPOPER", CODTIPOPER);
			sql.setNamedParameter("CODNAT", CODNAT);
			sql.setNamedParameter("CODTIPTIT", CODTIPTIT);
			sql.setNamedParameter("CODCENCUS", CODCENCUS);
			sql.setNamedParameter("CODCTABCOINT", CODCTABCOINT);
			sql.setNamedParameter("CODBCO", CODBCO);
			sql.setNamedParameter("CODPROJ", CODPROJ);
			sql.setNamedParameter("CODCENCUSDIF", CODCENCUSDIF);
			sql.setNamedParameter("CODEVENTOEMP", CODEVENTOEMP);
			sql.setNamedParameter("CODPARCEMP", CODPARCEMP);
			sql.setNamedParameter("FORMULAIND", FORMULAIND);
			sql.setNamedParameter("VALIDAAFASTAMENTO", VALIDAAFASTAMENTO);
			sql.setNamedParameter("DETALHES", DETALHES);
			sql.setNamedParameter("DESCHRCARGA", DESCHRCARGA);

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
	 * Deletes by this object's CODBEN, so a key-only instance built with the one-argument
	 * constructor is enough.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPBEN WHERE CODBEN=:CODBEN");
			sql.setNamedParameter("CODBEN", CODBEN);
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
	 * Same where and params contract as findByCriteria, except that an empty map is refused with
	 * error code PES_E01649 before executeUpdate, so a call with no bound values never runs the
	 * DELETE.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPBEN WHERE " + where);
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			} else {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                    "PES_E01649",
                    new IllegalArgumentException("Condições Inválidas!"));
			}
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
     * Plain accessors with no conversion or validation; the setters below likewise accept null,
     * which is caught only for CODBEN, by validatePK at save time.
     */
    public BigDecimal getCODBEN() {
        return CODBEN;
    }

    public String getDESCRICAO() {
        return DESCRICAO;
    }

    public BigDecimal getCODTBE() {
        return CODTBE;
    }

    public BigDecimal getCODPARC() {
        return CODPARC;
    }

    public BigDecimal getCODEMP() {
        return CODEMP;
    }

    public BigDecimal getCODEVENTO() {
        return CODEVENTO;
    }

    public String getFORMULA() {
        return FORMULA;
    }

    public BigDecimal getVLRPARTEEMPRESA() {
        return VLRPARTEEMPRESA;
    }

    public BigDecimal getCODTIPOPER() {
        return CODTIPOPER;
    }

    public BigDecimal getCODNAT() {
        return CODNAT;
    }

    public BigDecimal getCODTIPTIT() {
        return CODTIPTIT;
    }

    public BigDecimal getCODCENCUS() {
        return CODCENCUS;
    }

    public BigDecimal getCODCTABCOINT() {
        return CODCTABCOINT;
    }

    public BigDecimal getCODBCO() {
        return CODBCO;
    }

    public BigDecimal getCODPROJ() {
        return CODPROJ;
    }

    public BigDecimal getCODCENCUSDIF() {
        return CODCENCUSDIF;
    }

    public BigDecimal getCODEVENTOEMP() {
        return CODEVENTOEMP;
    }

    public BigDecimal getCODPARCEMP() {
        return CODPARCEMP;
    }

    public String getFORMULAIND() {
        return FORMULAIND;
    }

    public String getVALIDAAFASTAMENTO() {
        return VALIDAAFASTAMENTO;
    }

    public String getDETALHES() {
        return DETALHES;
    }

    public String getDESCHRCARGA() {
        return DESCHRCARGA;
    }

    public void setCODBEN(BigDecimal CODBEN) {
        this.CODBEN = CODBEN;
    }

    public void setDESCRICAO(String DESCRICAO) {
        this.DESCRICAO = DESCRICAO;
    }

    public void setCODTBE(BigDecimal CODTBE) {
        this.CODTBE = CODTBE;
    }

    public void setCODPARC(BigDecimal CODPARC) {
        this.CODPARC = CODPARC;
    }

    public void setCODEMP(BigDecimal CODEMP) {
        this.CODEMP = CODEMP;
    }

    public void setCODEVENTO(BigDecimal CODEVENTO) {
        this.CODEVENTO = CODEVENTO;
    }

    public void setFORMULA(String FORMULA) {
        this.FORMULA = FORMULA;
    }

    public void setVLRPARTEEMPRESA(BigDecimal VLRPARTEEMPRESA) {
        this.VLRPARTEEMPRESA = VLRPARTEEMPRESA;
    }

    public void setCODTIPOPER(BigDecimal CODTIPOPER) {
        this.CODTIPOPER = CODTIPOPER;
    }

    public void setCODNAT(BigDecimal CODNAT) {
        this.CODNAT = CODNAT;
    }

    public void setCODTIPTIT(BigDecimal CODTIPTIT) {
        this.CODTIPTIT = CODTIPTIT;
    }

    public void setCODCENCUS(BigDecimal CODCENCUS) {
        this.CODCENCUS = CODCENCUS;
    }

    public void setCODCTABCOINT(BigDecimal CODCTABCOINT) {
        this.CODCTABCOINT = CODCTABCOINT;
    }

    public void setCODBCO(BigDecimal CODBCO) {
        this.CODBCO = CODBCO;
    }

    public void setCODPROJ(BigDecimal CODPROJ) {
        this.CODPROJ = CODPROJ;
    }

    public void setCODCENCUSDIF(BigDecimal CODCENCUSDIF) {
        this.CODCENCUSDIF = CODCENCUSDIF;
    }

    public void setCODEVENTOEMP(BigDecimal CODEVENTOEMP) {
        this.CODEVENTOEMP = CODEVENTOEMP;
    }

    public void setCODPARCEMP(BigDecimal CODPARCEMP) {
        this.CODPARCEMP = CODPARCEMP;
    }

    public void setFORMULAIND(String FORMULAIND) {
        this.FORMULAIND = FORMULAIND;
    }

    public void setVALIDAAFASTAMENTO(String VALIDAAFASTAMENTO) {
        this.VALIDAAFASTAMENTO = VALIDAAFASTAMENTO;
    }

    public void setDETALHES(String DETALHES) {
        this.DETALHES = DETALHES;
    }

    public void setDESCHRCARGA(String DESCHRCARGA) {
        this.DESCHRCARGA = DESCHRCARGA;
    }	
}
