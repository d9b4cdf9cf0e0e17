package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.requests.AjusteCadastral;
import br.com.meldaria.pes.model.requests.RequisicaoCarSal;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Map;

public class RequisicoesRepository extends Repository {

	/**
	 * Removes the salary-change occurrence for the request's reference date. Any failure is
	 * rethrown as PES_E00977.
	 */
	private boolean deletaOcorrenciaSalario(RequisicaoCarSal req, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		boolean deletou = false;
		BigDecimal nuOcor = null;
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql(
					"SELECT NUOCOR FROM TFPOCO WHERE CODEMP =:CODEMP AND CODFUNC =:CODFUNC AND CODHISTOCOR = :CODHISTOCOR AND DTINICOCOR = :DTINICOCOR AND DTFINALOCOR = :DTFINALOCOR");

			sql.setNamedParameter("CODEMP", req.getCodEmp());
			sql.setNamedParameter("CODFUNC", req.getCodFunc());
			sql.setNamedParameter("CODHISTOCOR", req.getCodHistOcorSal());
			// The same reference date is used as both start and end. Only a single-day salary
			// occurrence for that history code matches.
			sql.setNamedParameter("DTINICOCOR", req.getReferencia());
			sql.setNamedParameter("DTFINALOCOR", req.getReferencia());

			res = sql.executeQuery();
			// Only the first matching occurrence is taken. If none exists, the DELETE below runs
			// with a null NUOCOR.
			if (res.next()) {
				nuOcor = res.getBigDecimal("NUOCOR");
			}
			sql.resetSqlBuf();
			sql.appendSql(" DELETE FROM TFPOCO WHERE NUOCOR =:NUOCOR ");
			sql.setReuseStatements(true);
			sql.setNamedParameter("NUOCOR", nuOcor);
			deletou = sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00977",
					new Exception("Não foi possível deletar ocorrência de alteração de salário."));
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return deletou;
	}

	public boolean cancelarTFPACD(JdbcWrapper jdbc, BigDecimal origemID) throws Exception {
		boolean cancelado = false;
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPACD SET STATUS = 'C' WHERE ID = :ID");

			sql.setNamedParameter("ID", origemID);
			cancelado = sql.executeUpdate();

			// The exception raised here is caught by this method's own catch. A failed update
			// therefore reaches callers only as a false return.
			if (!cancelado) {
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00464",
						new SQLException("Erro ao modificar status do registro de ajuste cadastral (TFPACD)."));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return cancelado;
	}

	/**
	 * Restores one employee field to the value it had before a data-adjustment request and records
	 * the current user in CODUSU. It returns true only when a row was updated; every failure is
	 * rethrown as PES_E00981.
	 */
	public boolean voltaValorAntigoDadosCadastrais(AjusteCadastral ajuste, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		StringBuilder query = new StringBuilder();

		boolean aprovado = false;

		try {
			String campo = ajuste.getCampo();

			// Only these four columns are accepted because the column name is concatenated into
			// the UPDATE. Any other value is rejected before SQL is built, and the rejection
			// surfaces as PES_E00981 from the catch below.
			if (!"NOMEFUNC".equals(campo) && !"EMAIL".equals(campo) && !"ESTADOCIVIL".equals(campo)
					&& !"NIVESC".equals(campo)) {
				throw new IllegalArgumentException("Campo de ajuste cadastral inválido.");
			}

			query.append("UPDATE TFPFUN SET ");
			query.append(campo);
			query.append(" = :VALOR, CODUSU = :CODUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

			sql = new NativeSql(jdbc);
			sql.appendSql(query.toString());
			sql.setNamedParameter("CODEMP", ajuste.getCodEmp());
			sql.setNamedParameter("CODFUNC", ajuste.getCodFunc());
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			// NOMEFUNC and EMAIL are text columns and take the old value as a string. ESTADOCIVIL
			// and NIVESC are numeric, so the old value must parse as a BigDecimal; otherwise a
			// NumberFormatException ends up as PES_E00981.
			if (campo.equals("NOMEFUNC") || campo.equals("EMAIL")) {
				sql.setNamedParameter("VALOR", ajuste.getValorAntigo());
			} else if (campo.equals("ESTADOCIVIL") || campo.equals("NIVESC")) {
				sql.setNamedParameter("VALOR", new BigDecimal(ajuste.getValorAntigo()));
			}
			aprovado = sql.executeUpdate();
			// Zero affected rows means the employee key did not match. That is treated as an
			// error, so a cancellation never silently leaves the new value in place.
			if (!aprovado) {
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00463", new SQLException(
						"Erro ao atualizar dados do funcionário ao cancelar req. de dados cadastrais."));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00981", new Exception(
					"Não foi possível realizar as alterações de persistência de exclusão da requisição."));
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return aprovado;
	}

	public void deleteAvisoPrevio(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataAviso, JdbcWrapper jdbc)
			throws Exception {
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPAVI WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTAVISO = :DTAVISO");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			// The time part is reset because DTAVISO is compared by date only. A timestamp
			// carrying hours would match nothing.
			sql.setNamedParameter("DTAVISO", FolhaDateUtils.resetFullTime(dataAviso));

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

	public void updateStatusFuncionario(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFUN SET SITUACAO = :SITUACAO, DTAVISOPREVIO = :DTAVISOPREVIO "
					+ "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			// The employee returns to SITUACAO '1' and loses the prior-notice date, undoing the
			// effect of a notice.
			sql.setNamedParameter("SITUACAO", "1");
			sql.setNamedParameter("DTAVISOPREVIO", null);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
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

	public void updateStatusRequisicao(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataCriacao, JdbcWrapper jdbc,
			BigDecimal reqID) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPREQ SET STATUS = :STATUS");
			sql.appendSql(" WHERE");
			sql.appendSql(" ID = :ID");
			sql.appendSql(" AND ORIGEMTIPO = :ORIGEMTIPO");

			// The request is set to status -2 only when its origin type is 'R'. Requests of other
			// origins with the same ID stay untouched.
			sql.setNamedParameter("STATUS", -2);
			sql.setNamedParameter("ID", reqID);
			sql.setNamedParameter("ORIGEMTIPO", "R");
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
	 * Método que irá verificar se um funcionário tem algum cálculo do tipo RESCISÃO
	 * feito na tabela informada
	 */
	public void verificaExistenciaCalculo(BigDecimal codEmp, BigDecimal codFunc, String tabela, JdbcWrapper jdbc)
			throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			// The table name is concatenated, so callers must pass a fixed table name and never
			// user text.
			sql.appendSql("SELECT COUNT(*) AS BAS");
			sql.appendSql(" FROM ");
			sql.appendSql(tabela);
			sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPFOLHA = :TIPFOLHA");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("TIPFOLHA", "R");

			res = sql.executeQuery();
			if (res.next()) {
				int bas = res.getInt("BAS");
				// Any calculation with TIPFOLHA 'R' blocks cancellation. The user has to delete
				// that calculation first.
				if (bas > 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00982", new Exception(
							"Não é possível cancelar requisição quando existe cálculo de rescisão. Para cancelar a requisição é necessário apagar o cálculo. "));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}

	public Timestamp getDataAviso(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		Timestamp dataAviso = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DTAVISO FROM TFPAVI AVI");
			sql.appendSql(" INNER JOIN TFPREQ REQ ON AVI.CODEMP = REQ.CODEMP AND AVI.CODFUNC = REQ.CODFUNC");
			sql.appendSql(" WHERE REQ.ID = :ID");

			sql.setNamedParameter("ID", reqID);
			res = sql.executeQuery();

			// When several notices exist for the employee, only the first row returned is used. It
			// returns null when there is none.
			if (res.next()) {
				dataAviso = res.getTimestamp("DTAVISO");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
		return dataAviso;
	}

	public BigDecimal getOrigemID(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataCriacao, JdbcWrapper jdbc)
			throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		BigDecimal origemID = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT ORIGEMID FROM TFPREQ WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTCRIACAO = :DTCRIACAO AND ORIGEMTIPO = 'R'");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTCRIACAO", dataCriacao);
			res = sql.executeQuery();

			if (res.next()) {
				origemID = res.getBigDecimal("ORIGEMID");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}

		return origemID;
	}

	/**
	 * codEmpresas maps each company code to a comma-separated list of employee codes. The result
	 * holds only employees whose stability end falls on or after the dismissal date.
	 */
	public JsonArray getInfoEstabilidade(JdbcWrapper jdbc, String dataDemissaoStr, JsonObject codEmpresas)
			throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray result = new JsonArray();

		try {

			Boolean primeiraEmpresa = true;
			String query = "";

			GregorianCalendar gregoriancalendar = new GregorianCalendar();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			// The dismissal date must come as dd/MM/yyyy. A string in another format makes parse
			// throw before any query runs.
			Date dataDemissao = new Date((sdf.parse(dataDemissaoStr)).getTime());

			// Setup query
			for (Map.Entry<String, JsonElement> empresa : codEmpresas.entrySet()) {
				String codEmpresa = empresa.getKey();
				String codFuncionarios = empresa.getValue().getAsString();

				// Os códigos entram direto na query: aceita apenas listas numéricas
				if (!codEmpresa.matches("[\\d\\s.-]*") || !codFuncionarios.matches("[\\d\\s,.-]*"))
					throw new IllegalArgumentException("Código de empresa ou funcionário inválido.");

				// Each company adds its own subquery, and UNION ALL joins them into one statement.
				// The first entry must not be preceded by UNION ALL.
				if (!primeiraEmpresa)
					query += " UNION ALL ";

				query += " SELECT * FROM ";
				query += " (SELECT TFPFUN.CODFUNC, TFPFUN.NOMEFUNC, TFPOCO.DTFINALOCOR, TFPHIS.DESCRHISTOCOR, TFPHIS.QTDMESESESTAB   ";
				query += " FROM TFPOCO, TFPHIS, TFPFUN ";
				query += " WHERE TFPOCO.CODHISTOCOR = TFPHIS.CODHISTOCOR   ";
				query += " AND TFPOCO.CODFUNC = TFPFUN.CODFUNC ";
				query += " AND TFPOCO.CODEMP = TFPFUN.CODEMP ";
				// Company and employee codes are concatenated here rather than bound. The pattern
				// check above lets only digits, whitespace, commas, dots and hyphens reach this
				// point.
				query += " AND TFPOCO.CODFUNC IN (" + codFuncionarios + ") ";
				query += " AND TFPOCO.CODEMP = " + codEmpresa + " ";
				query += " AND TFPOCO.DTFINALOCOR IS NOT NULL ";
				query += " AND TFPHIS.QTDMESESESTAB IS NOT NULL ) t";
				primeiraEmpresa = false;
			}

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql(query);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				String nomeFuncionario = res.getString("NOMEFUNC");
				String descricaoOcorrencia = res.getString("DESCRHISTOCOR");
				Date dataFinalOcorrencia = res.getDate("DTFINALOCOR");
				// getInt would turn a NULL into 0, but the query already excludes rows with
				// QTDMESESESTAB NULL.
				Integer mesesEstabilidade = res.getInt("QTDMESESESTAB");
				String dataFinalEstabilidade = "";

				gregoriancalendar.setTime(dataFinalOcorrencia);
				// Stability ends the given number of months after the occurrence's final date.
				// GregorianCalendar clamps to month end, so 31 January plus 1 month gives the last
				// day of February.
				gregoriancalendar.add(GregorianCalendar.MONTH, mesesEstabilidade);
				dataFinalEstabilidade = sdf.format(gregoriancalendar.getTime());

				// A stability period ending on the dismissal day itself still counts, so the
				// employee is listed.
				if (gregoriancalendar.getTime().after(dataDemissao) || gregoriancalendar.getTime().equals(dataDemissao)) {
					resultJson.addProperty("nomeFuncionario", nomeFuncionario);
					resultJson.addProperty("descricaoOcorrencia", descricaoOcorrencia);
					resultJson.addProperty("dataFinalEstabilidade", dataFinalEstabilidade);
					result.add(resultJson);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
		return result;
	}

	/**
	 * Creates an overtime request with status 'P' and returns the ID it assigned.
	 */
	public BigDecimal insertTFPREQHORAEXTRA(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
			Timestamp dtHorasExtras, String motivo, BigDecimal minutos) throws Exception {
		BigDecimal codOrig = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			// The new ID is MAX(ID) + 1, so an empty table starts at 1. Two concurrent inserts can
			// read the same MAX.
			sql.appendSql("SELECT MAX(ID) AS MAX FROM TFPREQHORAEXTRA");
			res = sql.executeQuery();
			if (res.next()) {
				codOrig = res.getBigDecimal("MAX");
				if (codOrig == null) {
					codOrig = BigDecimal.ZERO;
				}
			}

			// This stays outside the if because MAX over any table always returns one row, so
			// codOrig is set before this line.
			codOrig = codOrig.add(BigDecimal.ONE);
			NativeSql.releaseResources(sql);
			res.close();
			sql.resetSqlBuf();
			sql.cleanParameters();

			sql.appendSql(
					"INSERT INTO TFPREQHORAEXTRA (ID, CODEMP, CODFUNC, DTHORAEXTRA, QTDMINUTOS, MOTIVO, STATUS ) ");
			sql.appendSql("VALUES ");
			sql.appendSql("(:ID, :CODEMP, :CODFUNC, :DTHORAEXTRA, :QTDMINUTOS, :MOTIVO, :STATUS)");

			sql.setReuseStatements(true);
			sql.setNamedParameter("ID", codOrig);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTHORAEXTRA", dtHorasExtras);
			sql.setNamedParameter("QTDMINUTOS", minutos);
			sql.setNamedParameter("MOTIVO", motivo);
			sql.setNamedParameter("STATUS", "P");

			sql.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return codOrig;
	}

	public void insertTFPTTB(JdbcWrapper jdbc, String TIPOTAB, String DESCRTAB) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			NativeSql sqlVerifica = null;
			sqlVerifica = new NativeSql(jdbc);

			// A TIPOTAB that already exists aborts the insert with PES_E01465.
			sqlVerifica.appendSql("SELECT TIPOTAB FROM TFPTTB WHERE TIPOTAB = :TIPOTAB");
			sqlVerifica.setNamedParameter("TIPOTAB", TIPOTAB);

			rs = sqlVerifica.executeQuery();
			if ((rs.next() && rs.getString("TIPOTAB") != null) || (rs.next() && rs.getString("TIPOTAB") != "")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01465", new Exception("Letra já existe!"));
			}

			sql = new NativeSql(jdbc);

			sql.appendSql("INSERT INTO TFPTTB(TIPOTAB, DESCRTAB, CATEGTAB, DTALTER) ");
			// New rows are always created with CATEGTAB 'P' and the current time as DTALTER.
			sql.appendSql("VALUES (:TIPOTAB, :DESCRTAB, 'P', :DTALTER)");

			sql.setNamedParameter("TIPOTAB", TIPOTAB);
			sql.setNamedParameter("DESCRTAB", DESCRTAB);
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());

			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			rs.close();
		}
	}

	public boolean existeRegTFPTTB(JdbcWrapper jdbc, String tipoTab) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		Boolean result = false;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT COUNT(1) FROM TFPTTB WHERE TIPOTAB= :TIPOTAB ");
			sql.setNamedParameter("TIPOTAB", tipoTab);
			res = sql.executeQuery();

			if (res.next()) {
				// COUNT always yields one row, so the result is true exactly when at least one row
				// has this TIPOTAB.
				if (res.getInt(1) > 0) {
					result = true;
				}
			}
			return result;
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

	public void updateOrInsetTFPTTB(JdbcWrapper jdbc, String OPERACAO, String TIPOTAB, String DESCRTAB)	throws Exception {
		NativeSql sql = null;
		boolean existeTIPOTAB = false;
		try {
			sql = new NativeSql(jdbc);

			// EDIT changes only the description. INC first refuses a TIPOTAB that already exists,
			// raising PES_E01466.
			if ("EDIT".equals(OPERACAO)) {
				sql.appendSql("UPDATE TFPTTB SET DESCRTAB = :DESCRTAB WHERE TIPOTAB = :TIPOTAB");
			} else if ("INC".equals(OPERACAO)) {
				existeTIPOTAB = existeRegTFPTTB(jdbc, TIPOTAB);
				if (existeTIPOTAB) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01466",
							new Exception("Esse registro já existe na tabela"));
				}
				sql.appendSql("INSERT INTO TFPTTB (TIPOTAB, DESCRTAB)");
				sql.appendSql(" VALUES ");
				sql.appendSql("(:TIPOTAB, :DESCRTAB)");
			}
			sql.setNamedParameter("TIPOTAB", TIPOTAB);
			sql.setNamedParameter("DESCRTAB", DESCRTAB);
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

}
