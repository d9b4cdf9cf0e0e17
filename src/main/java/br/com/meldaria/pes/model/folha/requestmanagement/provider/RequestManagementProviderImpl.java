/*
 * Reads and writes payroll formula request packages with native SQL over one JdbcWrapper. Each
 * package is a row in TFPREQSANPKG, and its formulas are rows in TFPREQSANFOR linked through
 * REQPKG. Reading filters packages by a list of CNPJ values and runs a second query per package to
 * attach its formulas. Writing inserts the package first and then each formula, taking every new
 * ID from max(id)+1 of the target table. The public methods match RequestManagementProvider's
 * signatures, so concrete subclasses implement that interface by inheritance alone.
 */
package br.com.meldaria.pes.model.folha.requestmanagement.provider;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.requestmanagement.formula.PayrollRequestFormula;
import br.com.meldaria.pes.model.folha.requestmanagement.formula.PayrollRequestPackage;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Abstract only so that a database-specific subclass must be chosen; it declares no abstract
 * methods, so a subclass that just forwards the JdbcWrapper gets the full behaviour.
 */
abstract class RequestManagementProviderImpl {
	/**
	 * Shared by every query; each method opens its own NativeSql on it and releases that NativeSql
	 * when done.
	 */
	private final JdbcWrapper jdbc;

	public RequestManagementProviderImpl(final JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	/**
	 * Returns an empty list for null or blank input without touching the database. Any exception
	 * while reading is printed, not thrown, so callers get the packages built before the failure
	 * and cannot tell a partial result from a complete one.
	 */
	public List<PayrollRequestPackage> obtainAllRequestPackage(String ids) {
		NativeSql sql = null;

		ResultSet resultset = null;
		final List<PayrollRequestPackage> reqPkgs = new ArrayList<PayrollRequestPackage>();
		
		try {
			final List<String> cnpjs = splitIds(ids);
			if (cnpjs.isEmpty()) {
				return reqPkgs;
			}
			sql = new NativeSql(jdbc);
			
			// Builds one named placeholder per CNPJ, so three values give ":CNPJ0, :CNPJ1,
			// :CNPJ2"; the values are then bound as parameters instead of being written into the
			// SQL text.
			final StringBuilder inClause = new StringBuilder();
			for (int i = 0; i < cnpjs.size(); i++) {
				if (i > 0) {
					inClause.append(", ");
				}
				inClause.append(":CNPJ").append(i);
			}
			sql.appendSql(String.format("SELECT ID, STATUS, LOCALID, CNPJ,NOMEEMP, DTSOLICIT, RESPONSAVEL FROM TFPREQSANPKG WHERE CNPJ IN (%s)", inClause.toString()));
			for (int i = 0; i < cnpjs.size(); i++) {
				sql.setNamedParameter("CNPJ" + i, cnpjs.get(i));
			}
			sql.setReuseStatements(true);
			resultset = sql.executeQuery();
			while (resultset.next()) {
				final PayrollRequestPackage payrollRequestPackage = new PayrollRequestPackage();
				// This database ID is used only to look up the formulas; it is not stored on the
				// package.
				final long reqPkgID = resultset.getLong("ID");
				payrollRequestPackage.setStatus(resultset.getInt("STATUS"));
				payrollRequestPackage.setLocalID(resultset.getLong("LOCALID"));
				payrollRequestPackage.setCnpj(resultset.getString("CNPJ"));
				final String string = resultset.getString("NOMEEMP");
				payrollRequestPackage.setNomeEmp(string);
				final Date date = resultset.getDate("DTSOLICIT");
				// Formatting and re-parsing turns the driver's value into a plain java.util.Date
				// that holds only the fields in the pattern. A null DTSOLICIT makes format throw,
				// which ends the whole read through the outer catch.
				final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");
				/** format to String and parse back **/
				final String format = simpleDateFormat.format(date);
				final Date parse = simpleDateFormat.parse(format);
				payrollRequestPackage.setDtSolicit(parse);
				payrollRequestPackage.setResponsavel(resultset.getString("RESPONSAVEL"));
				// Runs one extra query for each package row, and its exceptions reach the outer
				// catch, so a formula failure stops the reading of any further packages.
				obterFormula(payrollRequestPackage, reqPkgID);
				reqPkgs.add(payrollRequestPackage);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStatements(sql, resultset);
		}
		return reqPkgs;
	}

	/**
	 * Splits on commas, trims each part and unwraps SQL-style quoting, so "'12', 'O''Neil'" gives
	 * 12 and O'Neil. Empty parts are dropped.
	 */
	private static List<String> splitIds(final String ids) {
		final List<String> values = new ArrayList<String>();
		if (ids == null) {
			return values;
		}
		for (final String part : ids.split(",")) {
			String value = part.trim();
			// The length check stops a lone "'" from being unwrapped, which would call
			// substring(1, 0) and throw.
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
				value = value.substring(1, value.length() - 1).replace("''", "'");
			}
			if (value.length() > 0) {
				values.add(value);
			}
		}
		return values;
	}

	/**
	 * Closes the result set before releasing its NativeSql; a close failure is only printed, so
	 * the release still happens. Either argument may be null.
	 */
	private void closeStatements(NativeSql sql, ResultSet resultset) {
		if (resultset != null) {
			try {
				resultset.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			resultset = null;
		}
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
	}

	/**
	 * Appends every TFPREQSANFOR row whose REQPKG matches the package's database ID; its
	 * exceptions propagate to obtainAllRequestPackage's catch.
	 */
	private void obterFormula(final PayrollRequestPackage payrollRequestPackage, final long reqPkgID) throws Exception, SQLException {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT APROVJUR, APROVTEC,OLDFORMULA,OLDINDICE,DTREQ, JUSTREPROV, LOCALID, STATUS, DESCRFORM,  LOCALREQPKG, CODFORM, PSEUDOCODFORM, FORMULA, INDICE, JUSTIFICA FROM TFPREQSANFOR WHERE REQPKG = :REQPKG");
		sql.setNamedParameter("REQPKG", reqPkgID);
		sql.setReuseStatements(true);
		final ResultSet resultset = sql.executeQuery();
		while (resultset.next()) {
			final PayrollRequestFormula prf = new PayrollRequestFormula();
			prf.setAprovJur(resultset.getString("APROVJUR"));
			prf.setAprovTec(resultset.getString("APROVTEC"));
			prf.setOldFormula(resultset.getBytes("OLDFORMULA"));
			prf.setOldIndice(resultset.getBytes("OLDINDICE"));
			prf.setDtReq(resultset.getTimestamp("DTREQ"));
			prf.setJustreprov(resultset.getString("JUSTREPROV"));
			prf.setLocalID(resultset.getLong("LOCALID"));
			prf.setStatus(resultset.getInt("STATUS"));
			prf.setDescrform(resultset.getString("DESCRFORM"));
			prf.setLocalReqPkg(resultset.getLong("LOCALREQPKG"));
			prf.setCodform(resultset.getLong("CODFORM"));
			prf.setPseudoCodForm(resultset.getLong("PSEUDOCODFORM"));
			prf.setFormula(resultset.getBytes("FORMULA"));
			prf.setIndice(resultset.getBytes("INDICE"));
			prf.setJustifica(resultset.getString("JUSTIFICA"));
			payrollRequestPackage.addFormula(prf);
		}
		closeStatements(sql, resultset);

	}

	/**
	 * Errors are printed and passed on to the caller.
	 */
	public void inserirRequisicaoMeldariaPkg(final PayrollRequestPackage reqPkg) {
		NativeSql query = null;
		try {
			// This value is the current maximum id plus one (1 when the table is empty).
			final Long codMax = obterCodMax("TFPREQSANPKG");
			query = new NativeSql(jdbc);	
			// VALUES names no columns, so the placeholders must stay in the table's column order:
			// ID, CNPJ, NOMEEMP, CODPKG, DTSOLICIT, RESPONSAVEL, STATUS, LOCALID.
			query.appendSql("INSERT INTO TFPREQSANPKG VALUES(:ID,:CNPJ,:NOMEEMP,:CODPKG,:DTSOLICIT,:RESPONSAVEL,:STATUS,:LOCALID)");
			query.setNamedParameter("ID", codMax);
			query.setNamedParameter("NOMEEMP", reqPkg.getNomeEmp());
			query.setNamedParameter("CNPJ", reqPkg.getCnpj());
			query.setNamedParameter("CODPKG", reqPkg.getCodPkg());
			// A missing request date is stored as the current time.
			final Date dtSolicit = reqPkg.getDtSolicit();
			query.setNamedParameter(
					"DTSOLICIT",
					new Timestamp(dtSolicit != null ? dtSolicit
							.getTime() : new Date().getTime()));
			query.setNamedParameter("RESPONSAVEL", reqPkg.getResponsavel());
			query.setNamedParameter("STATUS", reqPkg.getStatus());
			query.setNamedParameter("LOCALID", reqPkg.getLocalID());
			final boolean executeUpdate = query.executeUpdate();
			if (!executeUpdate) {
				// The error returned by SKError.registry is thrown here and then rewrapped by the
				// catch below in a second IllegalStateException.
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
						"PES_E00423", new IllegalStateException(
								"Falha ao persistr solicitação de personalização de fórmula"));
			}
			// Runs only after the package row exists, because each formula row stores this same ID
			// as REQPKG.
			inserirRequisicaoSankyaFormula(codMax, reqPkg);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			if (query != null) {
				NativeSql.releaseResources(query);
				query = null;
			}
		}

	}

	/**
	 * Passes its failures on; a failed formula still leaves the package row and the formulas
	 * already inserted in place.
	 */
	private void inserirRequisicaoSankyaFormula(final Long pkgCode,
			final PayrollRequestPackage payrollRequestPackage) {
		NativeSql query = null;
		try {

			query = new NativeSql(jdbc);
			// One statement is prepared and reused; every parameter, ANEXOS included, is rebound
			// on each pass, so no value carries over from the previous formula.
			query.appendSql("INSERT INTO TFPREQSANFOR (ID,REQPKG,LOCALID,LOCALREQPKG,CODFORM,PSEUDOCODFORM,DESCRFORM,FORMULA,INDICE,STATUS,JUSTREPROV,JUSTIFICA,APROVJUR,APROVTEC,ANEXOS,OLDFORMULA,OLDINDICE,DTREQ) ");
			query.appendSql("VALUES(:ID,:REQPKG, :LOCALID, :LOCALREQPKG, :CODFORM, :PSEUDOCODFORM, :DESCRFORM, :FORMULA, :INDICE, :STATUS, :JUSTREPROV, :JUSTIFICA, :APROVJUR, :APROVTEC, :ANEXOS, :OLDFORMULA, :OLDINDICE, :DTREQ)");
			query.setReuseStatements(true);
			for (final PayrollRequestFormula formula : payrollRequestPackage
					.getAllFormulas()) {
				// Asked again for each formula because the previous formula's row is already
				// inserted: if the table's max ID is 41, the first formula gets 42 and the next
				// gets 43.
				query.setNamedParameter("ID", obterCodMax("TFPREQSANFOR"));
				// Links each formula to the package row inserted by the caller.
				query.setNamedParameter("REQPKG", pkgCode);
				query.setNamedParameter("LOCALID", formula.getLocalID());
				query.setNamedParameter("LOCALREQPKG",
						formula.getLocalReqPkg());
				query.setNamedParameter("CODFORM", formula.getCodform());
				query.setNamedParameter("PSEUDOCODFORM",
						formula.getPseudoCodForm());
				query.setNamedParameter("DESCRFORM", formula.getDescrform());
				query.setNamedParameter("FORMULA", formula.getFormula());
				query.setNamedParameter("INDICE", formula.getIndice());
				query.setNamedParameter("STATUS", formula.getStatus());
				query.setNamedParameter("JUSTREPROV", formula.getJustreprov());
				query.setNamedParameter("JUSTIFICA", formula.getJustifica());

				query.setNamedParameter("APROVJUR", formula.getAprovJur());
				query.setNamedParameter("APROVTEC", formula.getAprovTec());
				query.setNamedParameter("OLDFORMULA", formula.getOldFormula());
				query.setNamedParameter("OLDINDICE", formula.getOldIndice());
				query.setNamedParameter("DTREQ", formula.getDtReq());
				obterAnexos(query, formula);
				final boolean executeUpdate = query.executeUpdate();
				if (!executeUpdate) {
					throw (IllegalStateException) SKError.registry(
							TSLevel.ERROR,
							"PES_E00425",
							new IllegalStateException(
									"Falha ao persistir fórmulas no pacote de requisição"));
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			if (query != null) {
				NativeSql.releaseResources(query);
				query = null;
			}
		}

	}

	/**
	 * Stores the attachments as Java-serialized bytes. If serialization fails, the failure is
	 * printed and an empty byte array is bound, so the formula is still inserted, without
	 * attachments.
	 */
	private void obterAnexos(NativeSql query, PayrollRequestFormula formula)
			throws IOException {
		ObjectOutput out= null;
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			out = null;
			out = new ObjectOutputStream(bos);
			out.writeObject(formula.getAnexos());
			out.flush();
			query.setNamedParameter("ANEXOS", bos.toByteArray());
		} catch (final Exception e) {
			e.printStackTrace();
			System.err.printf(String.format(
					"Não foi possível inserir os anexos da formula: %s: ",
					formula.getCodform()));
			query.setNamedParameter("ANEXOS", new ByteArrayOutputStream()
					.toByteArray());
		}

	}

	/**
	 * The lock is per provider instance, so calls made through other instances are not serialized.
	 * tableName is written straight into the SQL, so it must be a fixed table name such as the two
	 * constants used here. Every failure, including the empty-result IllegalStateException, is
	 * rewrapped as an SQLException registered as PES_E00697.
	 */
	private synchronized Long obterCodMax(final String tableName)
			throws SQLException {
		NativeSql query = null;
		ResultSet rs = null;
		try {
			query = new NativeSql(jdbc);
			query.appendSql(String.format("SELECT max(id) AS ID FROM %s",
					tableName));
			rs = query.executeQuery();
			if (!rs.next()) {
				throw (IllegalStateException) SKError
						.registry(TSLevel.ERROR, "PES_E00424",
								new IllegalStateException(
										"Falha ao recuperar chave de pacote recém inserido."));
			}
			final long codMax = rs.getLong("ID");
			// An empty table gives max(id) as NULL, read as 0, so the next id is 1.
			return codMax + 1;
		} catch (Exception e) {
			throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00697",
					new SQLException("Erro ao obter codigo máximo", e));
		} finally {
			closeStatements(query, rs);
		}
	}

}
