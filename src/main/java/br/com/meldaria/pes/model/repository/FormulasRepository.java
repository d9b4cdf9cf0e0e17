/*
 * Persists payroll formulas in three tables: TFPNEWFORM holds the ciphered formula and index bytes
 * plus a ciphered SAL flag, TFPFOR holds plain-string copies keyed by the pseudo code, and
 * TFPNEWFORHIST receives a row's prior state before it is updated. Methods without a JdbcWrapper
 * parameter obtain one from the DWF facade, open a session and close it in finally. Methods that
 * take one, including the private helpers, run on the caller's session and close only their own
 * statements. The DTALTER and DTATUALIZACAO pair tracks which formulas still need sending:
 * getFormulasArray reads it and setDtAtualizacaoFormulas stamps it.
 */
package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.CipheredFolhaFormula;
import br.com.meldaria.pes.model.folha.FolhaEncrypter;
import br.com.meldaria.pes.model.folha.FormulaFolhaContentDto;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.SQLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FormulasRepository
{

	/**
	 * Inserts a new formula into TFPNEWFORM and, unless TFPFOR already has a row for its pseudo
	 * code, into TFPFOR too, both on one session. With isAttRepositorio the given CODFORM is kept
	 * and DTATUALIZACAO equals DTALTER, so getFormulasArray reports it as not pending. Otherwise a
	 * fresh CODFORM is drawn and DTATUALIZACAO stays null, which marks it pending.
	 */
	public void criarFormula(CipheredFolhaFormula formula, boolean isAttRepositorio) throws Exception
	{

		NativeSql sql = null;
		JdbcWrapper jdbc = null;

		StringBuilder query = new StringBuilder(" INSERT INTO TFPNEWFORM ");
		query.append(" (CODFORM, PSEUDOCODFORM, DESCRFORM, FORMULA, INDICE, DTALTER, PKG, SAL, DTATUALIZACAO, CODUSU) VALUES ");
		// PKG is written as 0 here, matching the PKG = 0 filter in getFormulasArray.
		query.append(" (:CODFORM, :PSEUDOCODFORM, :DESCRFORM, :FORMULA, :INDICE, :DTALTER, 0, :SAL, :DTATUALIZACAO, :CODUSU) ");

		try
		{

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql(query.toString());

			/* Gera um novo código da fórmula quando não for atualização vinda do repositório */
			sql.setNamedParameter("CODFORM", (isAttRepositorio) ? formula.getCodForm() : FolhaUtils.getNextAvailableId(jdbc, "TFPNEWFORM", "CODFORM").longValue());
			sql.setNamedParameter("PSEUDOCODFORM", formula.getPseudoCodForm());
			sql.setNamedParameter("DESCRFORM", formula.getDescrForm());
			sql.setNamedParameter("FORMULA", formula.getFormula());
			sql.setNamedParameter("INDICE", formula.getIndice());
			sql.setNamedParameter("DTALTER", formula.getDtAlter());
			sql.setNamedParameter("SAL", formula.getMeldaria());
			sql.setNamedParameter("DTATUALIZACAO", (isAttRepositorio) ? formula.getDtAlter() : null);
			sql.setNamedParameter("CODUSU", formula.getCodUsu());
			sql.executeUpdate();

			// TFPFOR's CODFORM column holds the pseudo code, so both the check and the insert key
			// on getPseudoCodForm.
			if (canInsertTFPFOR(jdbc, formula.getPseudoCodForm()))
				createFOR(jdbc, formula);

		} catch (Exception e)
		{
			e.printStackTrace();
			// Any failure, including one from the TFPFOR step, surfaces as a SQLException with
			// this fixed message.
			throw new SQLException("Erro ao incluir fórmula.");
		} finally
		{
			DBUtils.closeConnections(jdbc);
			DBUtils.closeConnections(sql);
		}

	}

	/**
	 * Returns true unless TFPFOR already has at least one row with the given code; an empty result
	 * set also leaves it true.
	 */
	private boolean canInsertTFPFOR(JdbcWrapper jdbc, BigDecimal codForm) throws Exception
	{

		NativeSql sql = null;
		ResultSet rs = null;
		boolean result = true;
		try
		{

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TFPFOR WHERE CODFORM = :CODFORM");
			sql.setNamedParameter("CODFORM", codForm);
			rs = sql.executeQuery();

			if (rs.next())
				if (rs.getInt(1) > 0)
					result = false;

		} catch (Exception e)
		{
			throw e;
		} finally
		{
			DBUtils.closeConnections(rs, sql);
		}

		return result;

	}

	/**
	 * Updates a formula in place, matched by pseudo code and SAL, after saving the row's current
	 * state to TFPNEWFORHIST. The history insert must come first because it reads the row before
	 * this UPDATE overwrites it.
	 */
	public void atualizarFormula(CipheredFolhaFormula formula, boolean isAttRepositorio) throws Exception
	{

		NativeSql sql = null;
		JdbcWrapper jdbc = null;

		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			insertFormulaTFPNEWFORHIST(formula.getPseudoCodForm(), jdbc);

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql(" UPDATE TFPNEWFORM SET ");
			sql.appendSql("   FORMULA = converttoimage(:FORMULA),");
			sql.appendSql("   INDICE = converttoimage(:INDICE), ");
			sql.appendSql("   DESCRFORM = :DESCRFORM, ");
			// DTATUALIZACAO is touched only for repository updates; a local edit changes DTALTER
			// alone, so once DTALTER is later than DTATUALIZACAO the formula shows as pending in
			// getFormulasArray.
			if (isAttRepositorio)
			{
				sql.appendSql("	  DTATUALIZACAO = :DTATUALIZACAO, ");
				sql.setNamedParameter("DTATUALIZACAO", formula.getDtAlter());
			}
			sql.appendSql("	  DTALTER = :DTALTER, ");
			sql.appendSql("   CODUSU = :CODUSU ");
			sql.appendSql("	WHERE PSEUDOCODFORM = :PSEUDOCODFORM ");
			sql.appendSql("	AND SAL = :SAL");
			sql.setNamedParameter("FORMULA", formula.getFormula());
			sql.setNamedParameter("INDICE", formula.getIndice());
			sql.setNamedParameter("DESCRFORM", formula.getDescrForm());
			sql.setNamedParameter("DTALTER", formula.getDtAlter());
			sql.setNamedParameter("PSEUDOCODFORM", formula.getPseudoCodForm());
			sql.setNamedParameter("SAL", formula.getMeldaria());
			sql.setNamedParameter("CODUSU", formula.getCodUsu());
			sql.executeUpdate();

			// Clearing the text and the bindings lets the same NativeSql run the TFPFOR statement
			// without carrying over the SAL, PSEUDOCODFORM or DTATUALIZACAO values of the first
			// one.
			sql.resetSqlBuf();
			sql.cleanParameters();

			// TFPFOR stores the plain-string forms of formula, index and MELDARIA flag, matched by
			// the pseudo code.
			sql.appendSql(" UPDATE TFPFOR SET FORMULA = :FORMULA, CODFORMIND = :CODFORMIND, DESCRFORM = :DESCRFORM, DTALTER= :DTALTER, CODUSU=:CODUSU WHERE CODFORM = :CODFORM AND MELDARIA = :MELDARIA ");
			sql.setNamedParameter("FORMULA", formula.getFormulaAsString());
			sql.setNamedParameter("CODFORM", formula.getPseudoCodForm());
			sql.setNamedParameter("CODFORMIND", formula.getIndiceAsString());
			sql.setNamedParameter("DESCRFORM", formula.getDescrForm());
			sql.setNamedParameter("DTALTER", formula.getDtAlter());
			sql.setNamedParameter("MELDARIA", formula.getMeldariaAsString());
			sql.setNamedParameter("CODUSU", formula.getCodUsu());

			boolean isSucess = sql.executeUpdate();

			// When this executeUpdate returns false, the TFPFOR row is written through createFOR
			// instead.
			if (!isSucess)
			{

				createFOR(jdbc, formula);

			}

		} catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		} finally
		{
			DBUtils.closeConnections(jdbc);
			DBUtils.closeConnections(sql);
		}

	}

	/**
	 * Inserts the TFPFOR copy of a formula, using the plain-string forms of formula, index and
	 * MELDARIA and keying it by the pseudo code. It runs on the caller's JdbcWrapper and closes
	 * only its own statement.
	 */
	private void createFOR(JdbcWrapper jdbc, CipheredFolhaFormula formula) throws Exception
	{

		NativeSql sql = null;
		ResultSet res = null;

		try
		{
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPFOR (CODFORM, DESCRFORM, FORMULA, CODFORMIND, DTALTER, CODUSU, MELDARIA) VALUES ");
			sql.appendSql("(:CODFORM, :DESCRFORM, :FORMULA, :CODFORMIND, :DTALTER, :CODUSU, :MELDARIA)");

			sql.setNamedParameter("CODFORM", formula.getPseudoCodForm());
			sql.setNamedParameter("DESCRFORM", formula.getDescrForm());
			sql.setNamedParameter("FORMULA", formula.getFormulaAsString());
			sql.setNamedParameter("CODFORMIND", formula.getIndiceAsString());
			sql.setNamedParameter("DTALTER", formula.getDtAlter());
			sql.setNamedParameter("MELDARIA", formula.getMeldariaAsString());
			sql.setNamedParameter("CODUSU", formula.getCodUsu());

			sql.executeUpdate();

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			DBUtils.closeConnections(res, sql);
		}

	}

	/**
	 * Reads the current TFPNEWFORM row for the pseudo code and copies it to history through the
	 * overload below.
	 */
	public void insertFormulaTFPNEWFORHIST(BigDecimal pseudoCodFormula, JdbcWrapper jdbc) throws Exception
	{

		CipheredFolhaFormula objFormula = getCipheredFormByPseudoCodForm(pseudoCodFormula, jdbc);
		insertFormulaTFPNEWFORHIST(objFormula, jdbc);

	}

	/**
	 * Writes the given formula bytes and metadata to TFPNEWFORHIST as they are, with PKG 0; SAL
	 * and DTATUALIZACAO are not part of the history row. Failures are rethrown as a SQLException
	 * with a fixed message.
	 */
	public void insertFormulaTFPNEWFORHIST(CipheredFolhaFormula objFormula, JdbcWrapper jdbc) throws Exception
	{

		NativeSql sql = null;
		StringBuilder query = new StringBuilder();

		query.append(" INSERT INTO TFPNEWFORHIST (CODFORM, PSEUDOCODFORM, DESCRFORM, FORMULA, INDICE, DTALTER, PKG, CODUSU) VALUES ");
		query.append(" (:CODFORM, :PSEUDOCODFORM, :DESCRFORM, :FORMULA, :INDICE, :DTALTER, 0, :CODUSU) ");

		try
		{
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql(query.toString());

			sql.setNamedParameter("CODFORM", objFormula.getCodForm());
			sql.setNamedParameter("PSEUDOCODFORM", objFormula.getPseudoCodForm());
			sql.setNamedParameter("DESCRFORM", objFormula.getDescrForm());
			sql.setNamedParameter("FORMULA", objFormula.getFormula());
			sql.setNamedParameter("INDICE", objFormula.getIndice());
			sql.setNamedParameter("DTALTER", objFormula.getDtAlter());
			sql.setNamedParameter("CODUSU", objFormula.getCodUsu());
			sql.executeUpdate();

		} catch (Exception e)
		{
			e.printStackTrace();
			throw new SQLException("Erro ao incluir fórmula na tabela TFPNEWFORHIST.");
		} finally
		{
			DBUtils.closeConnections(sql);
		}

	}

	/**
	 * Lists PKG 0 formulas as JSON; when isPadrao is set, only those whose SAL equals the Base64
	 * of the encrypted "S" flag. The filter value is built the same way SAL is stored and is
	 * compared with the column text as it stands.
	 */
	public JsonArray getFormulasArray(FolhaSqlProvider sqlProvider, boolean isPadrao) throws Exception
	{

		JsonArray array = new JsonArray();
		StringBuilder query = new StringBuilder();

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try
		{

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			query.append(" SELECT ");
			query.append(" 	CODFORM, DESCRFORM, DTALTER, PSEUDOCODFORM, SAL, DTATUALIZACAO ");
			query.append(" FROM TFPNEWFORM ");
			query.append("  WHERE PKG = 0 ");
			if (isPadrao)
			{
				query.append(" AND SAL = :SAL ");
				sqlProvider.setNamedParameter("SAL", Base64Impl.encode(FolhaEncrypter.encrypt("S")));
			}

			sqlProvider.setSqlStatement(query.toString());

			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next())
			{

				JsonObject json = new JsonObject();

				Timestamp dtAlter = res.getTimestamp("DTALTER");
				Timestamp dtAtualizacao = res.getTimestamp("DTATUALIZACAO");

				json.addProperty("CODFORM", res.getBigDecimal("CODFORM"));
				json.addProperty("DESCRFORM", res.getString("DESCRFORM"));
				json.addProperty("DTALTER", dtAlter.toString());
				json.addProperty("PSEUDOCODFORM", res.getBigDecimal("PSEUDOCODFORM"));
				// PADRAO carries the decrypted flag, reversing the Base64 encoding and the
				// encryption applied when SAL is stored.
				json.addProperty("PADRAO", FolhaEncrypter.decrypt(Base64Impl.decode(res.getString("SAL"))));
				// PENDENTEENVIO is true for a formula never sent (null DTATUALIZACAO) or edited
				// after its last send. For example, DTALTER 10:00 with DTATUALIZACAO 09:00 gives
				// true, while equal times give false.
				json.addProperty("PENDENTEENVIO", dtAtualizacao == null || dtAlter.after(dtAtualizacao));

				array.add(json);

			}

		} finally
		{
			DBUtils.closeConnections(res, sql, jdbc);
		}

		return array;

	}

	/**
	 * Deletes a user formula by pseudo code and refuses when any TFPEVE row references it. Only
	 * rows flagged as not padrão are removed: MELDARIA 'N' in TFPFOR, and SAL matching the
	 * encrypted "N" in the other two tables.
	 */
	public void deleteFormula(BigDecimal pseudoCod) throws Exception
	{

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try
		{

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);

			// CODFORM is bound once and not cleared, since cleanParameters is not called here;
			// each later statement in this method relies on this binding.
			sql.setNamedParameter("CODFORM", pseudoCod);
			sql.appendSql("SELECT 1 FROM TFPEVE WHERE CODFORM = :CODFORM");
			rs = sql.executeQuery();

			if (rs.next())
			{
				throw new Exception("Fórmulas relacionadas a eventos não podem ser deletadas !");
			}

			sql.resetSqlBuf();
			sql.appendSql("DELETE FROM TFPFOR WHERE CODFORM = :CODFORM AND MELDARIA = 'N'");

			sql.executeUpdate();

			sql.resetSqlBuf();
			// History rows are removed before TFPNEWFORM because this subquery finds them through
			// the TFPNEWFORM rows that the next statement deletes.
			sql.appendSql("DELETE FROM TFPNEWFORHIST WHERE CODFORM IN (SELECT CODFORM FROM TFPNEWFORM WHERE PSEUDOCODFORM = :CODFORM AND SAL = :SAL)");
			sql.setNamedParameter("SAL", Base64Impl.encode(FolhaEncrypter.encrypt("N")));
			sql.executeUpdate();

			sql.resetSqlBuf();
			sql.appendSql("DELETE FROM TFPNEWFORM WHERE PSEUDOCODFORM = :CODFORM AND SAL = :SAL");
			sql.setNamedParameter("SAL", Base64Impl.encode(FolhaEncrypter.encrypt("N")));
			sql.executeUpdate();

		} finally
		{
			DBUtils.closeConnections(rs, sql, jdbc);
		}

	}

	/**
	 * Loads the first TFPNEWFORM row for the pseudo code on the caller's connection. With no row
	 * it returns an object whose formula and index are null and whose other fields are left unset.
	 */
	public CipheredFolhaFormula getCipheredFormByPseudoCodForm(BigDecimal pseudoCodFormula, JdbcWrapper jdbc) throws Exception
	{

		NativeSql sql = null;
		ResultSet rs = null;

		CipheredFolhaFormula folhaFormula = new CipheredFolhaFormula();

		try
		{

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT PSEUDOCODFORM, CODFORM, DESCRFORM, FORMULA, INDICE, DTALTER, CODUSU FROM TFPNEWFORM WHERE PSEUDOCODFORM = :PSEUDOCODFORM ");
			sql.setNamedParameter("PSEUDOCODFORM", pseudoCodFormula);

			rs = sql.executeQuery();

			if (rs.next())
			{
				BigDecimal pseudoCodForm = rs.getBigDecimal("PSEUDOCODFORM");
				BigDecimal codForm = rs.getBigDecimal("CODFORM");
				String descrForm = rs.getString("DESCRFORM");
				// FORMULA and INDICE stay as the stored bytes through setFormulaByte and
				// setIndiceByte, so the history copy receives them still ciphered.
				byte[] formula = rs.getBytes("FORMULA");
				byte[] indice = rs.getBytes("INDICE");
				BigDecimal codUsu = rs.getBigDecimal("CODUSU");

				Timestamp dhAlter = rs.getTimestamp("DTALTER");

				folhaFormula.setPseudoCodForm(pseudoCodForm);
				folhaFormula.setCodForm(codForm);
				folhaFormula.setDescrForm(descrForm);
				folhaFormula.setFormulaByte(formula);
				folhaFormula.setIndiceByte(indice);
				folhaFormula.setDtAlter(dhAlter);
				folhaFormula.setCodUsu(codUsu);
			} else
			{
				folhaFormula.setFormula(null);
				folhaFormula.setIndice(null);
			}

		} catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		} finally
		{
			if (sql != null)
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null)
			{
				rs.close();
				rs = null;
			}
		}

		return folhaFormula;

	}

	/**
	 * Returns the latest DTATUALIZACAO among formulas whose SAL is the encrypted "S" flag. MAX
	 * yields null when no such row has a date, and the method also returns null if the query gives
	 * no row.
	 */
	public Timestamp getMaiorDtAtualizacao() throws Exception
	{
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;

		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT MAX(DTATUALIZACAO) AS DTATUALIZACAO FROM TFPNEWFORM ");
			sql.appendSql(" WHERE SAL=:SAL ");
			sql.setNamedParameter("SAL", Base64Impl.encode(FolhaEncrypter.encrypt("S")));

			rs = sql.executeQuery();

			if (!rs.next())
			{
				return null;
			}
			return rs.getTimestamp("DTATUALIZACAO");

		} finally
		{
			DBUtils.closeConnections(rs, sql, jdbc);
		}
	}

	/**
	 * Fetches the formulas whose pseudo code is in pks and returns them decrypted. FORMULA and
	 * INDICE are stored as ciphered bytes and are decrypted directly, while SAL is Base64 text
	 * that must be decoded before decrypting.
	 */
	public List<FormulaFolhaContentDto> getFormulasByPk(Collection<BigDecimal> pks) throws Exception
	{
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		List<FormulaFolhaContentDto> formulasContentList = new ArrayList<FormulaFolhaContentDto>();

		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT PSEUDOCODFORM, DESCRFORM, FORMULA, INDICE, CODFORM, SAL FROM TFPNEWFORM ");
			sql.appendSql(" WHERE ");
			// The IN clause is built from the values by SQLUtils, and no named parameter is set
			// for them.
			sql.appendSql(SQLUtils.buildINClauseByValues("PSEUDOCODFORM", pks));

			rs = sql.executeQuery();

			while (rs.next())
			{

				FormulaFolhaContentDto formulaContent = new FormulaFolhaContentDto();
				formulaContent.setCodForm(rs.getBigDecimal("CODFORM"));
				formulaContent.setPseudoCodform(rs.getBigDecimal("PSEUDOCODFORM"));
				formulaContent.setDescrForm(rs.getString("DESCRFORM"));
				formulaContent.setFormula(FolhaEncrypter.decrypt(rs.getBytes("FORMULA")));
				formulaContent.setIndice(FolhaEncrypter.decrypt(rs.getBytes("INDICE")));
				formulaContent.setMeldaria(FolhaEncrypter.decrypt(Base64Impl.decode(rs.getString("SAL"))));
				formulasContentList.add(formulaContent);
			}

		} finally
		{
			DBUtils.closeConnections(rs, sql, jdbc);
		}

		return formulasContentList;
	}

	/**
	 * Stamps DTATUALIZACAO on the listed formulas. getFormulasArray then reports them as not
	 * pending, provided the stamp is not earlier than their DTALTER, until a later edit moves
	 * DTALTER past it.
	 */
	public void setDtAtualizacaoFormulas(List<BigDecimal> pks, Timestamp dtAtualizacao)
			throws Exception
	{
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;

		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql(" UPDATE TFPNEWFORM SET DTATUALIZACAO = :DTATUALIZACAO ");
			sql.appendSql(" WHERE ");
			sql.appendSql(SQLUtils.buildINClauseByValues("PSEUDOCODFORM", pks));
			sql.setNamedParameter("DTATUALIZACAO", dtAtualizacao);

			sql.executeUpdate();

		} finally
		{
			DBUtils.closeConnections(rs, sql, jdbc);
		}
	}

}
