/*
 * Stores and reads payroll formula change requests in the database through NativeSql on a
 * JdbcWrapper the caller supplies. insertRequest writes a package row to TFPREQPKG, and
 * getGeneratedPackageKey then finds its ID by CNPJ and company name. insertFormula writes each
 * formula to TFPREQFOR under that ID, and getGeneratedFormulaKey finds formula rows by package ID.
 * getNomeUsuario looks up a user name in TSIUSU. Methods that run SQL close their own statement
 * and result set through DBUtils, but leave the JdbcWrapper session to the caller.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.requestmanagement.formula.PayrollRequestFormula;
import br.com.meldaria.pes.model.folha.requestmanagement.formula.PayrollRequestPackage;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormulaHelper {

	public static String getNomeUsuario(JdbcWrapper jdbc,BigDecimal codUsu)throws Exception{
		String result = "SUP";

		NativeSql sql = null;
		ResultSet rs = null;
		try {
			//Mantém o valor padrão caso não encontre o responsável
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NOMEUSU FROM TSIUSU WHERE CODUSU=:CODUSU");
			sql.setNamedParameter("CODUSU", codUsu);

			rs = sql.executeQuery();
			if(rs.next()) {
				result = rs.getString("NOMEUSU");
			}


		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}

		return result;
	}

	/**
	 * Returns the largest TFPREQFOR ID whose REQPKG equals id, or null if the package has no
	 * formulas.
	 */
	public static Long getGeneratedFormulaKey(JdbcWrapper jdbc, long id)throws Exception{
		Map<String, Object> params = new HashMap<>();
		params.put("REQPKG", id);

		return getKey(jdbc, "TFPREQFOR", params);
	}

	/**
	 * Matches on CNPJ plus company name, so it returns the newest package for that company, not
	 * necessarily the row just inserted by this caller.
	 */
	public static Long getGeneratedPackageKey(JdbcWrapper jdbc, PayrollRequestPackage prp)throws Exception{
		Map<String, Object> params = new HashMap<>();
		params.put("CNPJ", prp.getCnpj());
		params.put("NOMEEMP", prp.getNomeEmp());

		return getKey(jdbc, "TFPREQPKG", params);
	}

	/**
	 * Builds the WHERE clause from every map entry joined with AND, reads only the first row of a
	 * descending ID sort (the highest matching ID), and returns null on no match. Example: {CNPJ,
	 * NOMEEMP} yields "CNPJ=:CNPJ AND NOMEEMP=:NOMEEMP", with the entry order set by HashMap
	 * iteration.
	 */
	private static Long getKey(JdbcWrapper jdbc, String table, Map<String, Object> params)throws Exception{
		Long result = null;

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			StringBuilder where = new StringBuilder();

			sql = new NativeSql(jdbc);

			// An empty map would leave "WHERE  ORDER BY", which is invalid SQL, so it is rejected
			// with a registered error instead.
			if (params.size() > 0){
				for(String param : params.keySet()){
					if(!"".equals(where.toString())){
						where.append(" AND ");
					}

					where.append(param + "=:" + param);
					sql.setNamedParameter(param, params.get(param));
				}
			}else{
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01432", new IllegalArgumentException("Parâmetros ausentes!"));
			}

			sql.appendSql("SELECT ID FROM " + table + " WHERE " + where + " ORDER BY ID DESC");
			rs = sql.executeQuery();
			if(rs.next()) {
				result = rs.getLong("ID");
			}

		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}

		return result;
	}

	/**
	 * Serializes the whole attachment list with Java object serialization into one byte array for
	 * the ANEXOS column; every element must be Serializable or writeObject throws.
	 */
	private static byte[] getAnexos(List<PayrollRequestFormula.PayrollRequestFormulaAttachment> anexos)throws Exception{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutput out = null;

		out = new ObjectOutputStream(bos);
		out.writeObject(anexos);
		out.flush();

		return bos.toByteArray();
	}

	public static boolean insertRequest(JdbcWrapper jdbc, PayrollRequestPackage prp)throws Exception{
		boolean result = true;

		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("INSERT INTO TFPREQPKG (CNPJ, NOMEEMP, CODPKG, DTSOLICIT, RESPONSAVEL, STATUS) VALUES(:CNPJ, :NOMEEMP, :CODPKG, :DTSOLICIT, :RESPONSAVEL, :STATUS)");
			sql.setNamedParameter("CNPJ", prp.getCnpj());
			sql.setNamedParameter("NOMEEMP", prp.getNomeEmp());
			sql.setNamedParameter("CODPKG", prp.getCodPkg());
			sql.setNamedParameter("DTSOLICIT", prp.getDtSolicit());
			sql.setNamedParameter("RESPONSAVEL", prp.getResponsavel());
			sql.setNamedParameter("STATUS", prp.getStatus());

			result = sql.executeUpdate();

		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}

		return result;
	}

	/**
	 * id is written as REQPKG and should be the package ID from getGeneratedPackageKey. STATUS is
	 * always inserted as -1, whatever status prf holds.
	 */
	public static boolean insertFormula(JdbcWrapper jdbc, PayrollRequestFormula prf, Long id)throws Exception{
		boolean result = true;

		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("INSERT INTO TFPREQFOR (REQPKG,CODFORM, PSEUDOCODFORM,DESCRFORM,FORMULA,INDICE,STATUS,JUSTIFICA,ANEXOS,OLDFORMULA,OLDINDICE,DTREQ) ");
			sql.appendSql("VALUES(:REQPKG, :CODFORM, :PSEUDOCODFORM, :DESCRFORM, :FORMULA, :INDICE, -1, :JUSTIFICA, :ANEXOS, :OLDFORMULA, :OLDINDICE, :DTREQ)");
			sql.setNamedParameter("REQPKG", id);
			sql.setNamedParameter("CODFORM", prf.getCodform());
			sql.setNamedParameter("PSEUDOCODFORM", prf.getPseudoCodForm());
			sql.setNamedParameter("DESCRFORM", prf.getDescrform());
			sql.setNamedParameter("FORMULA", prf.getFormula());
			sql.setNamedParameter("INDICE", prf.getIndice());
			sql.setNamedParameter("JUSTIFICA", prf.getJustifica());
			sql.setNamedParameter("OLDFORMULA", prf.getOldFormula());
			sql.setNamedParameter("OLDINDICE", prf.getOldIndice());
			sql.setNamedParameter("DTREQ", prf.getDtReq());
			sql.setNamedParameter("ANEXOS", getAnexos(prf.getAnexos()));

			result = sql.executeUpdate();

		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}

		return result;
	}
}
