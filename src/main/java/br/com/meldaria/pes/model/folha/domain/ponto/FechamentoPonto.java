/*
 * Maps one row of the TFPPONFECHAMENTO table, keyed by CODEMP, CODFUNC and DTMOV, to an object
 * that holds hour totals, day flags and two JSON payloads. Static finders run named-parameter SQL
 * through NativeSql and build objects with the String-JSON constructor. saveOrUpdate checks
 * whether the key exists and then picks the private insert or updateByPK, which write every mapped
 * column from the object's current fields. Delete methods remove rows by key, by a caller-supplied
 * WHERE fragment or by a date range. saveLambdaResponse fills an object from a JSON response and
 * saves it with FECHADO set to "S".
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each instance mirrors one row, one per company, employee and movement date; the three key fields
 * must be non-null before saveOrUpdate or deleteByPK, which validatePK enforces.
 */
public class FechamentoPonto {
	private BigDecimal CODEMP;
	private BigDecimal CODFUNC;
	private Timestamp DTMOV;
	/**
	 * Held as a parsed JsonObject but stored as text; a write throws if its serialized form is
	 * longer than 4000 characters, and a string that fails to parse becomes null instead of
	 * raising an error.
	 */
	private JsonObject BATIDAS;
	private BigDecimal NORMAL;
	private BigDecimal NOTURNA;
	private BigDecimal EXTRA;
	private BigDecimal EXTRANOT;
	private BigDecimal EXCEDENTE;
	private BigDecimal EXCEDENTENOT;
	private BigDecimal ATRASO;
	private BigDecimal FALTA;
	private BigDecimal ABSENTEISMO;
	private BigDecimal ATESTADO;
	private BigDecimal LICENCA;
	private BigDecimal COMPENSACAO;
	private BigDecimal AFASTAMENTO;
	private BigDecimal FERIAS;
	private BigDecimal BONIFICADO;
	private BigDecimal DOMFER;
	private BigDecimal DOMFERNOT;
	private BigDecimal FERIADO;
	private BigDecimal PREVISTO;
	private BigDecimal TRABALHADO;
	private BigDecimal TOTAL;
	private BigDecimal SOBREAVISO;
	private BigDecimal SATRABALHADO;
	/**
	 * Flag text column; the three-key constructor defaults it to "N", and saveLambdaResponse
	 * copies whatever the response holds.
	 */
	private String TEMSOBREAVISO;
	private BigDecimal CODCARGAHOR;
	private BigDecimal SEQCARGAHORARIA;
	/**
	 * Defaults to "N" in the three-key constructor and is otherwise copied as read, with no check
	 * on its value.
	 */
	private String EHFERIADO;
	private String DESCANSOSEM;
	/**
	 * Defaults to "N" in the three-key constructor, and saveLambdaResponse sets it to "S"; it is
	 * not a parameter of the JsonObject constructor, so that constructor leaves it null.
	 */
	private String FECHADO;
	/**
	 * Same storage rule as BATIDAS: parsed from text on read, serialized on write and limited to
	 * 4000 characters.
	 */
	private JsonObject OCORRENCIAS;
	/**
	 * Read from the row, but never written from this field: insert leaves the column out, and
	 * updateByPK stamps it with the current time instead.
	 */
	private Timestamp DHALTER;
	private Timestamp DTFECHAMENTO;

	/**
	 * Leaves every field null, so the key and values must be set through setters before the object
	 * is saved.
	 */
	public FechamentoPonto() {
		// Construtor vazio
	}

	/**
	 * Used by the finders to turn one result row into an object; the JSON columns arrive as text
	 * and are parsed here, and numeric columns may be null, which substituirCamposNull can turn
	 * into zero.
	 */
	public FechamentoPonto(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTMOV, String BATIDAS, BigDecimal NORMAL, BigDecimal NOTURNA, BigDecimal EXTRA, BigDecimal EXTRANOT, BigDecimal EXCEDENTE, BigDecimal EXCEDENTENOTURNO, BigDecimal ATRASO, BigDecimal FALTA, BigDecimal ABSENTEISMO, BigDecimal ATESTADO, BigDecimal LICENCA, BigDecimal COMPENSACAO, BigDecimal AFASTAMENTO,
			BigDecimal FERIAS, BigDecimal BONIFICADO, BigDecimal DOMFER, BigDecimal DOMFERNOT, BigDecimal FERIADO, BigDecimal PREVISTO, BigDecimal TRABALHADO, BigDecimal TOTAL, BigDecimal CODCARGAHOR, BigDecimal SEQCARGAHORARIA, String EHFERIADO, String DESCANSOSEM, String OCORRENCIAS, Timestamp DHALTER, Timestamp DTFECHAMENTO, String FECHADO, BigDecimal SOBREAVISO, BigDecimal SATRABALHADO,
			String TEMSOBREAVISO) {
		super();
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTMOV = DTMOV;
		this.NORMAL = NORMAL;
		this.NOTURNA = NOTURNA;
		this.EXTRA = EXTRA;
		this.EXTRANOT = EXTRANOT;
		this.EXCEDENTE = EXCEDENTE;
		this.EXCEDENTENOT = EXCEDENTENOTURNO;
		this.ATRASO = ATRASO;
		this.FALTA = FALTA;
		this.ABSENTEISMO = ABSENTEISMO;
		this.ATESTADO = ATESTADO;
		this.LICENCA = LICENCA;
		this.COMPENSACAO = COMPENSACAO;
		this.AFASTAMENTO = AFASTAMENTO;
		this.FERIAS = FERIAS;
		this.BONIFICADO = BONIFICADO;
		this.DOMFER = DOMFER;
		this.DOMFERNOT = DOMFERNOT;
		this.FERIADO = FERIADO;
		this.PREVISTO = PREVISTO;
		this.TRABALHADO = TRABALHADO;
		this.TOTAL = TOTAL;
		this.CODCARGAHOR = CODCARGAHOR;
		this.SEQCARGAHORARIA = SEQCARGAHORARIA;
		this.EHFERIADO = EHFERIADO;
		this.DESCANSOSEM = DESCANSOSEM;
		this.DHALTER = DHALTER;
		this.DTFECHAMENTO = DTFECHAMENTO;
		this.FECHADO = FECHADO;
		this.SOBREAVISO = SOBREAVISO;
		this.SATRABALHADO = SATRABALHADO;
		this.TEMSOBREAVISO = TEMSOBREAVISO;

		// A parse failure or null text leaves BATIDAS null instead of failing the whole row, so a
		// corrupt JSON column still yields an object.
		try {
			this.BATIDAS = JsonUtils.convertStringToJsonObject(BATIDAS);
		} catch (Exception e) {
			this.BATIDAS = null;
		}

		// Same tolerance as for BATIDAS: unparseable occurrence text becomes null.
		try {
			this.OCORRENCIAS = JsonUtils.convertStringToJsonObject(OCORRENCIAS);
		} catch (Exception e) {
			this.OCORRENCIAS = null;
		}
	}

	/**
	 * Takes already-parsed JSON objects and keeps them as given, with no length check until a
	 * write. FECHADO is not a parameter, so it stays null unless setFECHADO is called before
	 * saving.
	 */
	public FechamentoPonto(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTMOV, JsonObject BATIDAS, BigDecimal NORMAL, BigDecimal NOTURNO, BigDecimal EXTRA, BigDecimal EXTRANOTURNO, BigDecimal EXCEDENTE, BigDecimal EXCEDENTENOTURNO, BigDecimal ATRASO, BigDecimal FALTA, BigDecimal ABSENTEISMO, BigDecimal ATESTADO, BigDecimal LICENCA, BigDecimal COMPENSACAO, BigDecimal AFASTAMENTO, BigDecimal FERIAS,
			BigDecimal BONIFICADO, BigDecimal DOMFER, BigDecimal DOMFERNOT, BigDecimal FERIADO, BigDecimal PREVISTO, BigDecimal TRABALHADO, BigDecimal TOTAL, BigDecimal CODCARGAHOR, BigDecimal SEQCARGAHORARIA, String EHFERIADO, String DESCANSOSEM, JsonObject OCORRENCIAS, Timestamp DHALTER, Timestamp DTFECHAMENTO, BigDecimal SOBREAVISO, BigDecimal SATRABALHADO, String TEMSOBREAVISO) {
		super();
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTMOV = DTMOV;
		this.BATIDAS = BATIDAS;
		this.NORMAL = NORMAL;
		this.NOTURNA = NOTURNO;
		this.EXTRA = EXTRA;
		this.EXTRANOT = EXTRANOTURNO;
		this.EXCEDENTE = EXCEDENTE;
		this.EXCEDENTENOT = EXCEDENTENOTURNO;
		this.ATRASO = ATRASO;
		this.FALTA = FALTA;
		this.ABSENTEISMO = ABSENTEISMO;
		this.ATESTADO = ATESTADO;
		this.LICENCA = LICENCA;
		this.COMPENSACAO = COMPENSACAO;
		this.AFASTAMENTO = AFASTAMENTO;
		this.FERIAS = FERIAS;
		this.BONIFICADO = BONIFICADO;
		this.DOMFER = DOMFER;
		this.DOMFERNOT = DOMFERNOT;
		this.FERIADO = FERIADO;
		this.PREVISTO = PREVISTO;
		this.TRABALHADO = TRABALHADO;
		this.TOTAL = TOTAL;
		this.CODCARGAHOR = CODCARGAHOR;
		this.SEQCARGAHORARIA = SEQCARGAHORARIA;
		this.EHFERIADO = EHFERIADO;
		this.DESCANSOSEM = DESCANSOSEM;
		this.OCORRENCIAS = OCORRENCIAS;
		this.DHALTER = DHALTER;
		this.DTFECHAMENTO = DTFECHAMENTO;
		this.SOBREAVISO = SOBREAVISO;
		this.SATRABALHADO = SATRABALHADO;
		this.TEMSOBREAVISO = TEMSOBREAVISO;
	}

	/**
	 * Starts a blank day for the given key: every hour total is zero, every flag is "N", and the
	 * JSON, schedule code and timestamps are null. saveLambdaResponse relies on these zeros for
	 * the fields it does not read.
	 */
	public FechamentoPonto(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTMOV) {
		this.CODEMP = CODEMP;
		this.CODFUNC = CODFUNC;
		this.DTMOV = DTMOV;
		this.BATIDAS = null;
		this.NORMAL = BigDecimal.ZERO;
		this.NOTURNA = BigDecimal.ZERO;
		this.EXTRA = BigDecimal.ZERO;
		this.EXTRANOT = BigDecimal.ZERO;
		this.EXCEDENTE = BigDecimal.ZERO;
		this.EXCEDENTENOT = BigDecimal.ZERO;
		this.ATRASO = BigDecimal.ZERO;
		this.FALTA = BigDecimal.ZERO;
		this.ABSENTEISMO = BigDecimal.ZERO;
		this.ATESTADO = BigDecimal.ZERO;
		this.LICENCA = BigDecimal.ZERO;
		this.COMPENSACAO = BigDecimal.ZERO;
		this.AFASTAMENTO = BigDecimal.ZERO;
		this.FERIAS = BigDecimal.ZERO;
		this.BONIFICADO = BigDecimal.ZERO;
		this.DOMFER = BigDecimal.ZERO;
		this.DOMFERNOT = BigDecimal.ZERO;
		this.FERIADO = BigDecimal.ZERO;
		this.PREVISTO = BigDecimal.ZERO;
		this.TRABALHADO = BigDecimal.ZERO;
		this.TOTAL = BigDecimal.ZERO;
		this.SOBREAVISO = BigDecimal.ZERO;
		this.SATRABALHADO = BigDecimal.ZERO;
		this.TEMSOBREAVISO = "N";
		this.CODCARGAHOR = null;
		this.SEQCARGAHORARIA = null;
		this.EHFERIADO = "N";
		this.DESCANSOSEM = "N";
		this.OCORRENCIAS = null;
		this.DHALTER = null;
		this.DTFECHAMENTO = null;
		this.FECHADO = "N";
	}

	/**
	 * Returns the row for the exact key, or null when no row matches. The object is built with the
	 * key values passed in, not the key values read back from the row.
	 */
	public static FechamentoPonto findByPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTMOV) throws Exception {
		String query = "SELECT * FROM TFPPONFECHAMENTO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV";
		NativeSql sql = null;
		ResultSet rs = null;
		FechamentoPonto obj = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DTMOV", DTMOV);

			rs = sql.executeQuery();

			// Only the first row is read; the key is expected to match at most one row. A row
			// whose CODEMP reads back null is treated as not found and gives null.
			if (rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				if (null != codEmp) {
					String BATIDAS = rs.getString("BATIDAS");
					BigDecimal NORMAL = rs.getBigDecimal("NORMAL");
					BigDecimal NOTURNA = rs.getBigDecimal("NOTURNA");
					BigDecimal EXTRA = rs.getBigDecimal("EXTRA");
					BigDecimal EXTRANOT = rs.getBigDecimal("EXTRANOT");
					BigDecimal EXCEDENTE = rs.getBigDecimal("EXCEDENTE");
					BigDecimal EXCEDENTENOT = rs.getBigDecimal("EXCEDENTENOT");
					BigDecimal ATRASO = rs.getBigDecimal("ATRASO");
					BigDecimal FALTA = rs.getBigDecimal("FALTA");
					BigDecimal ABSENTEISMO = rs.getBigDecimal("ABSENTEISMO");
					BigDecimal ATESTADO = rs.getBigDecimal("ATESTADO");
					BigDecimal LICENCA = rs.getBigDecimal("LICENCA");
					BigDecimal COMPENSACAO = rs.getBigDecimal("COMPENSACAO");
					BigDecimal AFASTAMENTO = rs.getBigDecimal("AFASTAMENTO");
					BigDecimal FERIAS = rs.getBigDecimal("FERIAS");
					BigDecimal BONIFICADO = rs.getBigDecimal("BONIFICADO");
					BigDecimal DOMFER = rs.getBigDecimal("DOMFER");
					BigDecimal DOMFERNOT = rs.getBigDecimal("DOMFERNOT");
					BigDecimal FERIADO = rs.getBigDecimal("FERIADO");
					BigDecimal PREVISTO = rs.getBigDecimal("PREVISTO");
					BigDecimal TRABALHADO = rs.getBigDecimal("TRABALHADO");
					BigDecimal TOTAL = rs.getBigDecimal("TOTAL");
					BigDecimal CODCARGAHOR = rs.getBigDecimal("CODCARGAHOR");
					BigDecimal SEQCARGAHORARIA = rs.getBigDecimal("SEQCARGAHORARIA");
					String EHFERIADO = rs.getString("EHFERIADO");
					String DESCANSOSEM = rs.getString("DESCANSOSEM");
					String OCORRENCIAS = rs.getString("OCORRENCIAS");
					String FECHADO = rs.getString("FECHADO");
					Timestamp DHALTER = rs.getTimestamp("DHALTER");
					Timestamp DTFECHAMENTO = rs.getTimestamp("DTFECHAMENTO");
					BigDecimal SOBREAVISO = rs.getBigDecimal("SOBREAVISO");
					BigDecimal SATRABALHADO = rs.getBigDecimal("SATRABALHADO");
					String TEMSOBREAVISO = rs.getString("TEMSOBREAVISO");

					// The argument order must match the String-JSON constructor exactly, because
					// adjacent parameters share the BigDecimal type and a swap would compile but
					// misplace values.
					obj = new FechamentoPonto(CODEMP, CODFUNC, DTMOV, BATIDAS, NORMAL, NOTURNA, EXTRA, EXTRANOT, EXCEDENTE, EXCEDENTENOT, ATRASO, FALTA, ABSENTEISMO, ATESTADO, LICENCA, COMPENSACAO, AFASTAMENTO, FERIAS, BONIFICADO, DOMFER, DOMFERNOT, FERIADO, PREVISTO, TRABALHADO, TOTAL, CODCARGAHOR, SEQCARGAHORARIA, EHFERIADO, DESCANSOSEM, OCORRENCIAS, DHALTER, DTFECHAMENTO,
							FECHADO, SOBREAVISO, SATRABALHADO, TEMSOBREAVISO);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Closing the result set is wrapped separately so a close failure is only printed and
			// does not replace the query's outcome or exception.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			// Releases the statement after the result set is closed; the same cleanup order is
			// repeated in every query method here.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return obj;
	}

	/**
	 * Lighter version of findByPK that selects only CODEMP; it returns true only when a row exists
	 * and its CODEMP is non-null.
	 */
	public static boolean existsPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTMOV) throws Exception {
		String query = "SELECT CODEMP FROM TFPPONFECHAMENTO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV";
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DTMOV", DTMOV);

			rs = sql.executeQuery();

			// The return inside try still runs the finally block, so resources are released on
			// both the true and false paths.
			if (rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				if (null != codEmp) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * The where text is appended verbatim after WHERE, and each map entry is bound as a named
	 * parameter. For example, where "CODFUNC=:F AND DTMOV>=:D" with keys F and D returns every
	 * matching day. The list is empty, never null, when nothing matches; any SQL error is
	 * rethrown.
	 */
	public static List<FechamentoPonto> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		String query = "SELECT * FROM TFPPONFECHAMENTO WHERE " + where;
		NativeSql sql = null;
		ResultSet rs = null;
		List<FechamentoPonto> list = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// An empty map binds nothing, so the fragment must then contain no placeholders.
			if (params.size() > 0) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			}

			rs = sql.executeQuery();
			// The list is created only after the query succeeds, and every row is turned into an
			// object, even one with null columns.
			list = new ArrayList<>();

			while (rs.next()) {
				BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
				BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
				Timestamp DTMOV = rs.getTimestamp("DTMOV");
				String BATIDAS = rs.getString("BATIDAS");
				BigDecimal NORMAL = rs.getBigDecimal("NORMAL");
				BigDecimal NOTURNA = rs.getBigDecimal("NOTURNA");
				BigDecimal EXTRA = rs.getBigDecimal("EXTRA");
				BigDecimal EXTRANOT = rs.getBigDecimal("EXTRANOT");
				BigDecimal EXCEDENTE = rs.getBigDecimal("EXCEDENTE");
				BigDecimal EXCEDENTENOT = rs.getBigDecimal("EXCEDENTENOT");
				BigDecimal ATRASO = rs.getBigDecimal("ATRASO");
				BigDecimal FALTA = rs.getBigDecimal("FALTA");
				BigDecimal ABSENTEISMO = rs.getBigDecimal("ABSENTEISMO");
				BigDecimal ATESTADO = rs.getBigDecimal("ATESTADO");
				BigDecimal LICENCA = rs.getBigDecimal("LICENCA");
				BigDecimal COMPENSACAO = rs.getBigDecimal("COMPENSACAO");
				BigDecimal AFASTAMENTO = rs.getBigDecimal("AFASTAMENTO");
				BigDecimal FERIAS = rs.getBigDecimal("FERIAS");
				BigDecimal BONIFICADO = rs.getBigDecimal("BONIFICADO");
				BigDecimal DOMFER = rs.getBigDecimal("DOMFER");
				BigDecimal DOMFERNOT = rs.getBigDecimal("DOMFERNOT");
				BigDecimal FERIADO = rs.getBigDecimal("FERIADO");
				BigDecimal PREVISTO = rs.getBigDecimal("PREVISTO");
				BigDecimal TRABALHADO = rs.getBigDecimal("TRABALHADO");
				BigDecimal TOTAL = rs.getBigDecimal("TOTAL");
				BigDecimal CODCARGAHOR = rs.getBigDecimal("CODCARGAHOR");
				BigDecimal SEQCARGAHORARIA = rs.getBigDecimal("SEQCARGAHORARIA");
				String EHFERIADO = rs.getString("EHFERIADO");
				String DESCANSOSEM = rs.getString("DESCANSOSEM");
				String OCORRENCIAS = rs.getString("OCORRENCIAS");
				Timestamp DHALTER = rs.getTimestamp("DHALTER");
				Timestamp DTFECHAMENTO = rs.getTimestamp("DTFECHAMENTO");
				String FECHADO = rs.getString("FECHADO");
				BigDecimal SOBREAVISO = rs.getBigDecimal("SOBREAVISO");
				BigDecimal SATRABALHADO = rs.getBigDecimal("SATRABALHADO");
				String TEMSOBREAVISO = rs.getString("TEMSOBREAVISO");

				FechamentoPonto obj = new FechamentoPonto(CODEMP, CODFUNC, DTMOV, BATIDAS, NORMAL, NOTURNA, EXTRA, EXTRANOT, EXCEDENTE, EXCEDENTENOT, ATRASO, FALTA, ABSENTEISMO, ATESTADO, LICENCA, COMPENSACAO, AFASTAMENTO, FERIAS, BONIFICADO, DOMFER, DOMFERNOT, FERIADO, PREVISTO, TRABALHADO, TOTAL, CODCARGAHOR, SEQCARGAHORARIA, EHFERIADO, DESCANSOSEM, OCORRENCIAS, DHALTER, DTFECHAMENTO,
						FECHADO, SOBREAVISO, SATRABALHADO, TEMSOBREAVISO);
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
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return list;
	}

	/**
	 * Tells whether the employee has any closing row for any date in the company, ignoring DTMOV;
	 * only the first row is checked.
	 */
	public static boolean hasData(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC) throws Exception {
		String query = "SELECT CODEMP FROM TFPPONFECHAMENTO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);

			rs = sql.executeQuery();

			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Runs validatePK first, so a null key part throws before any SQL runs. The existence check
	 * and the write are two separate statements on the same JdbcWrapper.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
		try {
			validatePK();

			// verifica se o objeto existe ----------------------------------------------------------
			FechamentoPonto obj = FechamentoPonto.findByPK(jdbc, this.CODEMP, this.CODFUNC, this.DTMOV);

			// A missing row leads to insert, which leaves DHALTER out; an existing row leads to
			// updateByPK, which overwrites every non-key column and sets DHALTER to now.
			if (obj == null) {
				insert(jdbc);
			} else {
				updateByPK(jdbc);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Writes a new row from every field except DHALTER. The JSON size checks run before
	 * executeUpdate, so an oversized payload throws and nothing is inserted.
	 */
	private void insert(JdbcWrapper jdbc) throws Exception {
		// The placeholders for NOTURNA and EXTRANOT are named NOTURNO and EXTRANOTURNO here, and
		// the bindings below use those same names; a rename must change both places together.
		String query = "INSERT INTO TFPPONFECHAMENTO (CODEMP,CODFUNC,DTMOV,BATIDAS,NORMAL,NOTURNA,EXTRA,EXTRANOT,EXCEDENTE,EXCEDENTENOT,ATRASO,FALTA,ABSENTEISMO,ATESTADO,LICENCA,COMPENSACAO,AFASTAMENTO,FERIAS,BONIFICADO,TRABALHADO,TOTAL,CODCARGAHOR,SEQCARGAHORARIA,EHFERIADO,DESCANSOSEM,OCORRENCIAS,DTFECHAMENTO,DOMFER,DOMFERNOT,FERIADO,PREVISTO, FECHADO, SOBREAVISO, SATRABALHADO, TEMSOBREAVISO) VALUES (:CODEMP,:CODFUNC,:DTMOV,:BATIDAS,:NORMAL,:NOTURNO,:EXTRA,:EXTRANOTURNO,:EXCEDENTE,:EXCEDENTENOTURNO,:ATRASO,:FALTA,:ABSENTEISMO,:ATESTADO,:LICENCA,:COMPENSACAO,:AFASTAMENTO,:FERIAS,:BONIFICADO,:TRABALHADO,:TOTAL,:CODCARGAHOR,:SEQCARGAHORARIA,:EHFERIADO,:DESCANSOSEM,:OCORRENCIAS,:DTFECHAMENTO,:DOMFER,:DOMFERNOT,:FERIADO,:PREVISTO, :FECHADO, :SOBREAVISO, :SATRABALHADO, :TEMSOBREAVISO)";
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// A null JsonObject is bound as null; otherwise its toString text is stored.
			String batidasStr = null;
			if (BATIDAS != null) {
				batidasStr = BATIDAS.toString();
				// The limit counts characters of the serialized JSON, so a payload of 4001
				// characters throws with error code PES_E01367 and a message holding the length.
				if (batidasStr.length() > 4000) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01367", new IllegalArgumentException("Tamanho máximo do JSON de Batidas deve ser 4000 caracteres. [ Tamanho atual: " + batidasStr.length() + " ]"));
				}
			}

			String ocorrenciasStr = null;
			if (OCORRENCIAS != null) {
				ocorrenciasStr = OCORRENCIAS.toString();
				if (ocorrenciasStr.length() > 4000) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01368", new IllegalArgumentException("Tamanho máximo do JSON de Ocorrências deve ser 4000 caracteres. [ Tamanho atual: " + ocorrenciasStr.length() + " ]"));
				}
			}

			// Binding is by name, so the order of these calls does not have to follow the column
			// list in the query.
			sql.setNamedParameter("CODEMP", this.CODEMP);
			sql.setNamedParameter("CODFUNC", this.CODFUNC);
			sql.setNamedParameter("DTMOV", this.DTMOV);
			sql.setNamedParameter("BATIDAS", batidasStr);
			sql.setNamedParameter("NORMAL", this.NORMAL);
			sql.setNamedParameter("NOTURNO", this.NOTURNA);
			sql.setNamedParameter("EXTRA", this.EXTRA);
			sql.setNamedParameter("EXTRANOTURNO", this.EXTRANOT);
			sql.setNamedParameter("EXCEDENTE", this.EXCEDENTE);
			sql.setNamedParameter("EXCEDENTENOTURNO", this.EXCEDENTENOT);
			sql.setNamedParameter("ATRASO", this.ATRASO);
			sql.setNamedParameter("FALTA", this.FALTA);
			sql.setNamedParameter("ABSENTEISMO", this.ABSENTEISMO);
			sql.setNamedParameter("ATESTADO", this.ATESTADO);
			sql.setNamedParameter("LICENCA", this.LICENCA);
			sql.setNamedParameter("COMPENSACAO", this.COMPENSACAO);
			sql.setNamedParameter("AFASTAMENTO", this.AFASTAMENTO);
			sql.setNamedParameter("FERIAS", this.FERIAS);
			sql.setNamedParameter("BONIFICADO", this.BONIFICADO);
			sql.setNamedParameter("TRABALHADO", this.TRABALHADO);
			sql.setNamedParameter("TOTAL", this.TOTAL);
			sql.setNamedParameter("CODCARGAHOR", this.CODCARGAHOR);
			sql.setNamedParameter("SEQCARGAHORARIA", this.SEQCARGAHORARIA);
			sql.setNamedParameter("EHFERIADO", this.EHFERIADO);
			sql.setNamedParameter("DESCANSOSEM", this.DESCANSOSEM);
			sql.setNamedParameter("OCORRENCIAS", ocorrenciasStr);
			sql.setNamedParameter("DTFECHAMENTO", this.DTFECHAMENTO);
			sql.setNamedParameter("DOMFER", this.DOMFER);
			sql.setNamedParameter("DOMFERNOT", this.DOMFERNOT);
			sql.setNamedParameter("FERIADO", this.FERIADO);
			sql.setNamedParameter("PREVISTO", this.PREVISTO);
			sql.setNamedParameter("FECHADO", this.FECHADO);
			sql.setNamedParameter("SOBREAVISO", this.SOBREAVISO);
			sql.setNamedParameter("SATRABALHADO", this.SATRABALHADO);
			sql.setNamedParameter("TEMSOBREAVISO", this.TEMSOBREAVISO);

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
	 * Overwrites every non-key column of the existing row from this object's fields, so a field
	 * left null or zero here replaces the stored value. The size checks mirror insert but register
	 * distinct codes, PES_E01369 and PES_E01370.
	 */
	private void updateByPK(JdbcWrapper jdbc) throws Exception {
		String query = "UPDATE TFPPONFECHAMENTO SET BATIDAS=:BATIDAS,NORMAL=:NORMAL,NOTURNA=:NOTURNA,EXTRA=:EXTRA,EXTRANOT=:EXTRANOT,EXCEDENTE=:EXCEDENTE,EXCEDENTENOT=:EXCEDENTENOT,ATRASO=:ATRASO,FALTA=:FALTA,ABSENTEISMO=:ABSENTEISMO,ATESTADO=:ATESTADO,LICENCA=:LICENCA,COMPENSACAO=:COMPENSACAO,AFASTAMENTO=:AFASTAMENTO,FERIAS=:FERIAS,BONIFICADO=:BONIFICADO,TRABALHADO=:TRABALHADO,TOTAL=:TOTAL,CODCARGAHOR=:CODCARGAHOR,SEQCARGAHORARIA=:SEQCARGAHORARIA," + "EHFERIADO=:EHFERIADO,DESCANSOSEM=:DESCANSOSEM,OCORRENCIAS=:OCORRENCIAS,DHALTER=:DHALTER,DTFECHAMENTO=:DTFECHAMENTO,DOMFER=:DOMFER,DOMFERNOT=:DOMFERNOT,FERIADO=:FERIADO,PREVISTO=:PREVISTO, FECHADO=:FECHADO, SOBREAVISO = :SOBREAVISO, SATRABALHADO = :SATRABALHADO, TEMSOBREAVISO = :TEMSOBREAVISO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV";
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Same serialization and 4000-character rule as insert, checked before any binding or
			// execution.
			String batidasStr = null;
			if (BATIDAS != null) {
				batidasStr = BATIDAS.toString();
				if (batidasStr.length() > 4000) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01369", new IllegalArgumentException("Tamanho máximo do JSON de Batidas deve ser 4000 caracteres. [ Tamanho atual: " + batidasStr.length() + " ]"));
				}
			}

			String ocorrenciasStr = null;
			if (OCORRENCIAS != null) {
				ocorrenciasStr = OCORRENCIAS.toString();
				if (ocorrenciasStr.length() > 4000) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01370", new IllegalArgumentException("Tamanho máximo do JSON de Ocorrências deve ser 4000 caracteres. [ Tamanho atual: " + ocorrenciasStr.length() + " ]"));
				}
			}

			// campos
			sql.setNamedParameter("BATIDAS", batidasStr);
			sql.setNamedParameter("NORMAL", this.NORMAL);
			sql.setNamedParameter("NOTURNA", this.NOTURNA);
			sql.setNamedParameter("EXTRA", this.EXTRA);
			sql.setNamedParameter("EXTRANOT", this.EXTRANOT);
			sql.setNamedParameter("EXCEDENTE", this.EXCEDENTE);
			sql.setNamedParameter("EXCEDENTENOT", this.EXCEDENTENOT);
			sql.setNamedParameter("ATRASO", this.ATRASO);
			sql.setNamedParameter("FALTA", this.FALTA);
			sql.setNamedParameter("ABSENTEISMO", this.ABSENTEISMO);
			sql.setNamedParameter("ATESTADO", this.ATESTADO);
			sql.setNamedParameter("LICENCA", this.LICENCA);
			sql.setNamedParameter("COMPENSACAO", this.COMPENSACAO);
			sql.setNamedParameter("AFASTAMENTO", this.AFASTAMENTO);
			sql.setNamedParameter("FERIAS", this.FERIAS);
			sql.setNamedParameter("BONIFICADO", this.BONIFICADO);
			sql.setNamedParameter("TRABALHADO", this.TRABALHADO);
			sql.setNamedParameter("TOTAL", this.TOTAL);
			sql.setNamedParameter("CODCARGAHOR", this.CODCARGAHOR);
			sql.setNamedParameter("SEQCARGAHORARIA", this.SEQCARGAHORARIA);
			sql.setNamedParameter("EHFERIADO", this.EHFERIADO);
			sql.setNamedParameter("DESCANSOSEM", this.DESCANSOSEM);
			sql.setNamedParameter("OCORRENCIAS", ocorrenciasStr);
			// The current time is bound rather than the DHALTER field, so each update stamps the
			// row and any DHALTER value set on the object is ignored.
			sql.setNamedParameter("DHALTER", TimeUtils.getNow());
			sql.setNamedParameter("DTFECHAMENTO", this.DTFECHAMENTO);
			sql.setNamedParameter("DOMFER", this.DOMFER);
			sql.setNamedParameter("DOMFERNOT", this.DOMFERNOT);
			sql.setNamedParameter("FERIADO", this.FERIADO);
			sql.setNamedParameter("PREVISTO", this.PREVISTO);

			// pk ---------------------------------------------------------------------------------------
			sql.setNamedParameter("CODEMP", this.CODEMP);
			sql.setNamedParameter("CODFUNC", this.CODFUNC);
			sql.setNamedParameter("DTMOV", this.DTMOV);
			// These are not key columns; they are bound after the key, and because binding is by
			// name their position has no effect.
			sql.setNamedParameter("FECHADO", this.FECHADO);
			sql.setNamedParameter("SOBREAVISO", this.SOBREAVISO);
			sql.setNamedParameter("SATRABALHADO", this.SATRABALHADO);
			sql.setNamedParameter("TEMSOBREAVISO", this.TEMSOBREAVISO);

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
	 * Removes the single row for this object's key; validatePK throws first if any key part is
	 * null, so no statement runs without a full key.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {
		validatePK();

		String query = "DELETE FROM TFPPONFECHAMENTO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV";
		NativeSql sql = null;

		try {
			// Repeats the key check inside try; with a valid key it passes and execution goes on.
			validatePK();

			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			sql.setNamedParameter("CODEMP", this.CODEMP);
			sql.setNamedParameter("CODFUNC", this.CODFUNC);
			sql.setNamedParameter("DTMOV", this.DTMOV);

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
	 * Deletes every row matching a caller-supplied fragment, which is appended as-is after WHERE.
	 * It refuses to run unless both a non-empty fragment and at least one parameter are given, so
	 * it never deletes without a bound condition.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
		// The query text is built before the guard below; a null or empty where still leads to the
		// exception, before any execution.
		String query = "DELETE FROM TFPPONFECHAMENTO WHERE " + where;
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// parametros --------------------------------------------------------------------
			if (params.size() > 0 && where != null && !"".equals(where)) {
				for (String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}
			} else {
				// Reached when the map is empty or the fragment is null or empty; it registers
				// PES_E01371 and throws, so executeUpdate is never called.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01371", new IllegalArgumentException("Condições inválidas!"));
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
	 * Deletes one employee's rows whose DTMOV falls in a half-open range: DATINI is included and
	 * DATFIM is excluded. Passing the start of one day and the start of the next removes exactly
	 * that day's row.
	 */
	public static void excluirPF(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DATINI, Timestamp DATFIM) throws Exception {
		String query = "DELETE FROM TFPPONFECHAMENTO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV>=:DATINI AND DTMOV<:DATFIM";
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DATINI", DATINI);
			sql.setNamedParameter("DATFIM", DATFIM);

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
	 * Guard shared by saveOrUpdate and deleteByPK; the message carries all three key values so a
	 * log shows which one was null.
	 */
	private void validatePK() {
		if (CODEMP == null || CODFUNC == null || DTMOV == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01372",
					new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [ CODEMP: " + CODEMP + " | CODFUNC: " + CODFUNC + " | DTMOV: " + DTMOV + " ]"));
		}
	}

	/**
	 * Replaces null in the numeric hour totals, leaving the key, CODCARGAHOR, SEQCARGAHORARIA, the
	 * flags, the JSON objects and the timestamps unchanged. It is useful after the String-JSON
	 * constructor, which keeps database nulls as they are.
	 */
	public void substituirCamposNull() {
		this.NORMAL = FolhaUtils.getBigDecimalOrZero(this.NORMAL);
		this.NOTURNA = FolhaUtils.getBigDecimalOrZero(this.NOTURNA);
		this.EXTRA = FolhaUtils.getBigDecimalOrZero(this.EXTRA);
		this.EXTRANOT = FolhaUtils.getBigDecimalOrZero(this.EXTRANOT);
		this.EXCEDENTE = FolhaUtils.getBigDecimalOrZero(this.EXCEDENTE);
		this.EXCEDENTENOT = FolhaUtils.getBigDecimalOrZero(this.EXCEDENTENOT);
		this.ATRASO = FolhaUtils.getBigDecimalOrZero(this.ATRASO);
		this.FALTA = FolhaUtils.getBigDecimalOrZero(this.FALTA);
		this.ABSENTEISMO = FolhaUtils.getBigDecimalOrZero(this.ABSENTEISMO);
		this.ATESTADO = FolhaUtils.getBigDecimalOrZero(this.ATESTADO);
		this.LICENCA = FolhaUtils.getBigDecimalOrZero(this.LICENCA);
		this.COMPENSACAO = FolhaUtils.getBigDecimalOrZero(this.COMPENSACAO);
		this.AFASTAMENTO = FolhaUtils.getBigDecimalOrZero(this.AFASTAMENTO);
		this.FERIAS = FolhaUtils.getBigDecimalOrZero(this.FERIAS);
		this.BONIFICADO = FolhaUtils.getBigDecimalOrZero(this.BONIFICADO);
		this.DOMFER = FolhaUtils.getBigDecimalOrZero(this.DOMFER);
		this.DOMFERNOT = FolhaUtils.getBigDecimalOrZero(this.DOMFERNOT);
		this.FERIADO = FolhaUtils.getBigDecimalOrZero(this.FERIADO);
		this.PREVISTO = FolhaUtils.getBigDecimalOrZero(this.PREVISTO);
		this.TRABALHADO = FolhaUtils.getBigDecimalOrZero(this.TRABALHADO);
		this.TOTAL = FolhaUtils.getBigDecimalOrZero(this.TOTAL);		
		this.SOBREAVISO = FolhaUtils.getBigDecimalOrZero(this.SOBREAVISO);
		this.SATRABALHADO = FolhaUtils.getBigDecimalOrZero(this.SATRABALHADO);
	}	
	
	/**
	 * Builds a closed day from a response object and saves it by key, inserting or updating.
	 * Fields the response does not supply stay at the zero or "N" defaults of the three-key
	 * constructor, and because updateByPK writes every column, those defaults replace any stored
	 * values.
	 */
	public static void saveLambdaResponse(JdbcWrapper jdbc, JsonObject response) throws Exception {
		BigDecimal codEmp = JsonUtils.getBigDecimal(response, "CODEMP");
		BigDecimal codFunc = JsonUtils.getBigDecimal(response, "CODFUNC");
		Timestamp dtMov = JsonUtils.getTimestamp(response, "DTMOV");

		// Starting from the three-key constructor gives zero to FALTA, ABSENTEISMO, ATESTADO,
		// LICENCA, COMPENSACAO, AFASTAMENTO, FERIAS and BONIFICADO, which are not read from the
		// response below, and null to OCORRENCIAS.
		FechamentoPonto obj = new FechamentoPonto(codEmp, codFunc, dtMov);
		// The String overload parses the value and stores null if it cannot be parsed.
		obj.setBATIDAS(JsonUtils.getString(response, "BATIDAS"));
		obj.setNORMAL(JsonUtils.getBigDecimal(response, "NORMAL"));
		obj.setNOTURNA(JsonUtils.getBigDecimal(response, "NOTURNA"));
		obj.setEXTRA(JsonUtils.getBigDecimal(response, "EXTRA"));
		obj.setEXTRANOTURNO(JsonUtils.getBigDecimal(response, "EXTRANOT"));
		obj.setEXCEDENTE(JsonUtils.getBigDecimal(response, "EXCEDENTE"));
		obj.setEXCEDENTENOTURNO(JsonUtils.getBigDecimal(response, "EXCEDENTENOT"));
		// The value is read from the response key ATRASOS, not ATRASO, so a response must use that
		// spelling for the delay to be stored.
		obj.setATRASO(JsonUtils.getBigDecimal(response, "ATRASOS"));
		obj.setTRABALHADO(JsonUtils.getBigDecimal(response, "TRABALHADO"));
		obj.setTOTAL(JsonUtils.getBigDecimal(response, "TOTAL"));
		obj.setCODCARGAHOR(JsonUtils.getBigDecimal(response, "CODCARGAHOR"));
		obj.setSEQCARGAHORARIA(JsonUtils.getBigDecimal(response, "SEQCARGAHORARIA"));
		obj.setEHFERIADO(JsonUtils.getString(response, "EHFERIADO"));
		obj.setDESCANSOSEM(JsonUtils.getString(response, "DESCANSOSEM"));
		obj.setDOMFER(JsonUtils.getBigDecimal(response, "DOMFER"));
		obj.setDOMFERNOT(JsonUtils.getBigDecimal(response, "DOMFERNOT"));
		obj.setFERIADO(JsonUtils.getBigDecimal(response, "FERIADO"));
		obj.setPREVISTO(JsonUtils.getBigDecimal(response, "PREVISTO"));
		// Set to "S" whatever the response contains, so every row written through this path is
		// marked closed.
		obj.setFECHADO("S");

		obj.setSOBREAVISO(JsonUtils.getBigDecimal(response, "SOBREAVISO"));
		obj.setSATRABALHADO(JsonUtils.getBigDecimal(response, "SATRABALHADO"));
		obj.setTEMSOBREAVISO(JsonUtils.getString(response, "TEMSOBREAVISO"));

		// An incomplete key in the response surfaces here as the validatePK exception.
		obj.saveOrUpdate(jdbc);
	}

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

	public void setDTMOV(Timestamp dTMOV) {
		DTMOV = dTMOV;
	}

	public JsonObject getBATIDAS() {
		return BATIDAS;
	}

	public void setBATIDAS(JsonObject bATIDAS) {
		BATIDAS = bATIDAS;
	}

	/**
	 * String overload: parses the text into a JsonObject and stores null on any parse failure
	 * rather than throwing.
	 */
	public void setBATIDAS(String BATIDAS) {
		try {
			this.BATIDAS = JsonUtils.convertStringToJsonObject(BATIDAS);
		} catch (Exception e) {
			this.BATIDAS = null;
		}
	}

	public BigDecimal getNORMAL() {
		return NORMAL;
	}

	public void setNORMAL(BigDecimal NORMAL) {
		this.NORMAL = NORMAL;
	}

	/**
	 * Returns the NOTURNA field under a different name; getNOTURNA returns the same value.
	 */
	public BigDecimal getNOTURNO() {
		return NOTURNA;
	}

	public void setNOTURNA(BigDecimal nOTURNA) {
		NOTURNA = nOTURNA;
	}

	public BigDecimal getEXTRA() {
		return EXTRA;
	}

	public void setEXTRA(BigDecimal eXTRA) {
		EXTRA = eXTRA;
	}

	public BigDecimal getEXTRANOT() {
		return EXTRANOT;
	}

	/**
	 * Writes the same EXTRANOT field as setEXTRANOT, so the two setters can be used
	 * interchangeably.
	 */
	public void setEXTRANOTURNO(BigDecimal eXTRANOT) {
		EXTRANOT = eXTRANOT;
	}

	public BigDecimal getEXCEDENTE() {
		return EXCEDENTE;
	}

	public void setEXCEDENTE(BigDecimal eXCEDENTE) {
		EXCEDENTE = eXCEDENTE;
	}

	public BigDecimal getEXCEDENTENOT() {
		return EXCEDENTENOT;
	}

	public void setEXCEDENTENOTURNO(BigDecimal eXCEDENTENOTURNO) {
		EXCEDENTENOT = eXCEDENTENOTURNO;
	}

	public BigDecimal getATRASO() {
		return ATRASO;
	}

	public void setATRASO(BigDecimal aTRASO) {
		ATRASO = aTRASO;
	}

	public BigDecimal getFALTA() {
		return FALTA;
	}

	public void setFALTA(BigDecimal fALTA) {
		FALTA = fALTA;
	}

	public BigDecimal getABSENTEISMO() {
		return ABSENTEISMO;
	}

	public void setABSENTEISMO(BigDecimal aBSENTEISMO) {
		ABSENTEISMO = aBSENTEISMO;
	}

	public BigDecimal getATESTADO() {
		return ATESTADO;
	}

	public void setATESTADO(BigDecimal aTESTADO) {
		ATESTADO = aTESTADO;
	}

	public BigDecimal getLICENCA() {
		return LICENCA;
	}

	public void setLICENCA(BigDecimal lICENCA) {
		LICENCA = lICENCA;
	}

	public BigDecimal getCOMPENSACAO() {
		return COMPENSACAO;
	}

	public void setCOMPENSACAO(BigDecimal cOMPENSACAO) {
		COMPENSACAO = cOMPENSACAO;
	}

	public BigDecimal getAFASTAMENTO() {
		return AFASTAMENTO;
	}

	public void setAFASTAMENTO(BigDecimal aFASTAMENTO) {
		AFASTAMENTO = aFASTAMENTO;
	}

	public BigDecimal getFERIAS() {
		return FERIAS;
	}

	public void setFERIAS(BigDecimal fERIAS) {
		FERIAS = fERIAS;
	}

	public BigDecimal getBONIFICADO() {
		return BONIFICADO;
	}

	public void setBONIFICADO(BigDecimal bONIFICADO) {
		BONIFICADO = bONIFICADO;
	}

	public BigDecimal getDOMFER() {
		return DOMFER;
	}

	public void setDOMFER(BigDecimal dOMFER) {
		DOMFER = dOMFER;
	}

	public BigDecimal getDOMFERNOT() {
		return DOMFERNOT;
	}

	public void setDOMFERNOT(BigDecimal dOMFERNOT) {
		DOMFERNOT = dOMFERNOT;
	}

	public BigDecimal getFERIADO() {
		return FERIADO;
	}

	public void setFERIADO(BigDecimal fERIADO) {
		FERIADO = fERIADO;
	}

	public BigDecimal getPREVISTO() {
		return PREVISTO;
	}

	public void setPREVISTO(BigDecimal pREVISTO) {
		PREVISTO = pREVISTO;
	}

	/**
	 * Same field as getNOTURNO.
	 */
	public BigDecimal getNOTURNA() {
		return NOTURNA;
	}

	/**
	 * Same field as setEXTRANOTURNO; setEXCEDENTENOT and setEXCEDENTENOTURNO likewise both write
	 * EXCEDENTENOT.
	 */
	public void setEXTRANOT(BigDecimal eXTRANOT) {
		EXTRANOT = eXTRANOT;
	}

	public void setEXCEDENTENOT(BigDecimal eXCEDENTENOT) {
		EXCEDENTENOT = eXCEDENTENOT;
	}

	public BigDecimal getTRABALHADO() {
		return TRABALHADO;
	}

	public void setTRABALHADO(BigDecimal tRABALHADO) {
		TRABALHADO = tRABALHADO;
	}

	public BigDecimal getTOTAL() {
		return TOTAL;
	}

	public void setTOTAL(BigDecimal tOTAL) {
		TOTAL = tOTAL;
	}

	public BigDecimal getCODCARGAHOR() {
		return CODCARGAHOR;
	}

	public void setCODCARGAHOR(BigDecimal cODCARGAHOR) {
		CODCARGAHOR = cODCARGAHOR;
	}

	public BigDecimal getSEQCARGAHORARIA() {
		return SEQCARGAHORARIA;
	}

	public void setSEQCARGAHORARIA(BigDecimal sEQCARGAHORARIA) {
		SEQCARGAHORARIA = sEQCARGAHORARIA;
	}

	public String getEHFERIADO() {
		return EHFERIADO;
	}

	public void setEHFERIADO(String eHFERIADO) {
		EHFERIADO = eHFERIADO;
	}

	public String getDESCANSOSEM() {
		return DESCANSOSEM;
	}

	public void setDESCANSOSEM(String dESCANSOSEM) {
		DESCANSOSEM = dESCANSOSEM;
	}

	public JsonObject getOCORRENCIAS() {
		return OCORRENCIAS;
	}

	public void setOCORRENCIAS(JsonObject oCORRENCIAS) {
		OCORRENCIAS = oCORRENCIAS;
	}

	/**
	 * Same parse-or-null behaviour as setBATIDAS(String).
	 */
	public void setOCORRENCIAS(String OCORRENCIAS) {
		try {
			this.OCORRENCIAS = JsonUtils.convertStringToJsonObject(OCORRENCIAS);
		} catch (Exception e) {
			this.OCORRENCIAS = null;
		}
	}

	public Timestamp getDHALTER() {
		return DHALTER;
	}

	/**
	 * Changes only the in-memory value, since insert leaves DHALTER out and updateByPK stamps the
	 * current time.
	 */
	public void setDHALTER(Timestamp dHALTER) {
		DHALTER = dHALTER;
	}

	public Timestamp getDTFECHAMENTO() {
		return DTFECHAMENTO;
	}

	public void setDTFECHAMENTO(Timestamp dTFECHAMENTO) {
		DTFECHAMENTO = dTFECHAMENTO;
	}

	public String getFECHADO() {
		return FECHADO;
	}

	public void setFECHADO(String fECHADO) {
		FECHADO = fECHADO;
	}

	public BigDecimal getSOBREAVISO() {
		return SOBREAVISO;
	}

	public BigDecimal getSATRABALHADO() {
		return SATRABALHADO;
	}

	public String getTEMSOBREAVISO() {
		return TEMSOBREAVISO;
	}

	public void setSOBREAVISO(BigDecimal sOBREAVISO) {
		SOBREAVISO = sOBREAVISO;
	}

	public void setSATRABALHADO(BigDecimal sATRABALHADO) {
		SATRABALHADO = sATRABALHADO;
	}

	public void setTEMSOBREAVISO(String tEMSOBREAVISO) {
		TEMSOBREAVISO = tEMSOBREAVISO;
	}	
}
