package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.requests.RequisicaoCarSal;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

public class RequisicoesRepository extends Repository {

	public JsonArray getIncidenciasPensaoDependente(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal sequencia) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray result = null;
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT CODEVENTO");
			sql.appendSql(", (SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO = INC.CODEVENTO) AS DESCREVENTO");
			sql.appendSql(", (SELECT TIPEVENTO FROM TFPEVE WHERE CODEVENTO = INC.CODEVENTO) AS TIPEVENTO");
			// NOMEFANTASIA is selected for the company but is not copied into the returned
			// objects.
			sql.appendSql(", (SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = :CODEMP) AS NOMEFANTASIA");
			sql.appendSql(" FROM TFPINC INC");
			// Only incidences with a null ORIGPENS are returned, that is, those recorded without a
			// pension origin.
			sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA AND ORIGPENS IS NULL ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIA", sequencia);

			res = sql.executeQuery();

			JsonObject resultJson = null;
			result = new JsonArray();
			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("CODEVENTO", res.getString("CODEVENTO"));
				resultJson.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				resultJson.addProperty("TIPEVENTO", res.getString("TIPEVENTO"));
				result.add(resultJson);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}
		return result;
	}

	public void insertTFPINC(JdbcWrapper jdbc, JsonArray adicionar, BigDecimal codEmp, BigDecimal codFunc,
			BigDecimal sequencia, String tipo) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql("INSERT INTO TFPINC (CODEMP, CODFUNC, SEQUENCIA, CODEVENTO, DTALTER ");
			// With a null tipo the row is inserted without ORIGPENS; the column list and the
			// VALUES list must take the same branch so their counts match.
			if (tipo == null)
				sql.appendSql(" )");
			else
				sql.appendSql(" ,ORIGPENS)");
			sql.appendSql(" VALUES (:CODEMP, :CODFUNC, :SEQUENCIA, :CODEVENTO, :DTALTER ");
			if (tipo == null)
				sql.appendSql(" )");
			else
				sql.appendSql(" , :ORIGPENS)");

			Iterator<JsonElement> it = adicionar.iterator();
			// An empty array runs no statement and returns quietly.
			if (it.hasNext()) {
				while (it.hasNext()) {
					// Each element must be a JSON object; anything else fails with a
					// ClassCastException.
					JsonObject evento = (JsonObject) it.next();
					BigDecimal codEvento = JsonUtils.getBigDecimal(evento, "CODEVENTO");

					// Parameters are cleared for every event because the statement is reused
					// across iterations.
					sql.cleanParameters();
					sql.setNamedParameter("CODEMP", codEmp);
					sql.setNamedParameter("CODFUNC", codFunc);
					sql.setNamedParameter("SEQUENCIA", sequencia);
					sql.setNamedParameter("CODEVENTO", codEvento);
					// DTALTER is taken per row, so rows inserted in one call can carry slightly
					// different times.
					sql.setNamedParameter("DTALTER", TimeUtils.getNow());

					if (tipo != null) {
						sql.setNamedParameter("ORIGPENS", tipo);
					}

					sql.executeUpdate();
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public void deleteTFPINC(JdbcWrapper jdbc, JsonArray excluir, BigDecimal codEmp, BigDecimal codFunc,
			BigDecimal sequencia, String tipo) throws Exception {
		NativeSql sqlDelete = null;
		try {
			sqlDelete = new NativeSql(jdbc);
			sqlDelete.setReuseStatements(true);
			sqlDelete.appendSql(
					"DELETE FROM TFPINC WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA AND CODEVENTO = :CODEVENTO ");
			// A null tipo deletes only rows with no ORIGPENS, so pension-origin rows of the same
			// event are kept.
			if (tipo != null)
				sqlDelete.appendSql(" AND ORIGPENS = :ORIGPENS ");
			else
				sqlDelete.appendSql(" AND ORIGPENS IS NULL ");

			Iterator<JsonElement> del = excluir.iterator();
			if (del.hasNext()) {
				while (del.hasNext()) {
					JsonObject evento = (JsonObject) del.next();
					BigDecimal codEvento = JsonUtils.getBigDecimal(evento, "CODEVENTO");
					sqlDelete.cleanParameters();
					sqlDelete.setNamedParameter("CODEMP", codEmp);
					sqlDelete.setNamedParameter("CODFUNC", codFunc);
					sqlDelete.setNamedParameter("SEQUENCIA", sequencia);
					sqlDelete.setNamedParameter("CODEVENTO", codEvento);

					if (tipo != null) {
						sqlDelete.setNamedParameter("ORIGPENS", tipo);
					}

					sqlDelete.executeUpdate();
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (sqlDelete != null) {
				NativeSql.releaseResources(sqlDelete);
				sqlDelete = null;
			}
		}
	}

	private static byte[] getBlobAsByte(Blob blob) throws SQLException {
		if (blob != null) {
			// Blob offsets start at 1; the length is cast to int, so blobs over the int range are
			// not supported.
			return blob.getBytes(1, (int) blob.length());
		}
		return null;
	}

	/**
	 * Returns an empty string when there is no image, never null.
	 */
	private static String getImage(Blob image) throws SQLException {
		String result = "";
		byte[] imagem = getBlobAsByte(image);
		if (imagem != null) {
			// The image is always labelled PNG, whatever format the stored bytes are.
			result = "data:image/png;base64," + Base64Impl.encode(imagem);
		} else
			result = "";

		return result;
	}

	public JsonArray getFuncsParaAtestado(JdbcWrapper jdbc, JsonArray funcionarios) throws Exception {

		ResultSet res = null;
		NativeSql sql = null;

		JsonArray result = new JsonArray();

		try {

			SimpleDateFormat dateF = new SimpleDateFormat("dd/MM/yyyy");

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			// Montagem da query.
			sql.appendSql(
					"SELECT FUNC.CODEMP, FUNC.CODFUNC, FUNC.IMAGEM, FUNC.NOMEFUNC, FUNC.SEXO, FUNC.DTNASC, FUNC.DTADM, CAR.DESCRCARGO, DEPT.DESCRDEP, FUNC.CODDEP");
			sql.appendSql(
					", (SELECT NOMEFANTASIA FROM TSIEMP EMP WHERE EMP.CODEMP = :CODEMP) AS NOMEFANTASIA");
			sql.appendSql(" FROM TFPFUN FUNC ");
			sql.appendSql("INNER JOIN TFPDEP DEPT ON FUNC.CODDEP = DEPT.CODDEP ");
			sql.appendSql("INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO ");
			sql.appendSql("WHERE FUNC.CODEMP=:CODEMP AND FUNC.CODFUNC = :CODFUNC");

			for (JsonElement je : funcionarios) {

				sql.cleanParameters();

				JsonObject func = je.getAsJsonObject();
				BigDecimal codEmp = JsonUtils.getBigDecimal(func, "CODEMP");
				BigDecimal codFunc = null;
				// A led employee's code takes priority over CODFUNC when both are present.
				if (JsonUtils.getBigDecimal(func, "CODFUNCLIDERADO") == null)
					codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
				else
					codFunc = JsonUtils.getBigDecimal(func, "CODFUNCLIDERADO");

				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);

				res = sql.executeQuery();

				// Only the first matching row is used; employees without a department or position
				// match no row through the inner joins and are left out of the result.
				if (res.next()) {
					JsonObject resultJson = new JsonObject();

					resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
					resultJson.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
					resultJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
					resultJson.addProperty("SEXO", res.getString("SEXO"));

					if (res.getDate("DTNASC") != null)
						resultJson.addProperty("DTNASC", dateF.format(res.getDate("DTNASC")));
					else
						resultJson.addProperty("DTNASC", "-");

					// DTADM is assumed non-null; a null admission date fails in format, unlike
					// DTNASC, which falls back to "-".
					resultJson.addProperty("DTADM", dateF.format(res.getDate("DTADM")));
					resultJson.addProperty("DTADM", dateF.format(res.getDate("DTADM")));
					resultJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
					resultJson.addProperty("DESCRDEP", res.getString("DESCRDEP"));
					resultJson.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
					resultJson.addProperty("IMAGEM", getImage(res.getBlob("IMAGEM")));
					resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));

					result.add(resultJson);
				}

				// Each result set is closed before the next iteration runs a new query on the
				// reused statement; the finally block closes the last one again.
				res.close();

			}

		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return result;
	}

	public RequestHelper.RequestData iniciaExclusaoLiderado(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {
		NativeSql sql = null;

		BigDecimal codEmp = null;
		BigDecimal codFunc = null;
		BigDecimal id = BigDecimal.ZERO;

		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			// Próximo ID da tabela de requisições de exclusão.
			sql.appendSql("SELECT MAX(ID) AS MAX FROM TFPREQEXCLIDERADO");

			res = sql.executeQuery();

			if (res.next() && res.getBigDecimal("MAX") != null) {
				// The new ID is MAX(ID)+1, or 0 on an empty table because id starts at ZERO;
				// getInt narrows the maximum to an int, so IDs beyond the int range would not
				// survive, and two concurrent callers can read the same maximum and collide on
				// insert.
				id = id.add(new BigDecimal((res.getInt("MAX") + 1)));
			}

			// The SQL buffer must be cleared before the insert is appended, otherwise the insert
			// text would follow the SELECT in one statement.
			sql.resetSqlBuf();

			// Montagem da query.
			JsonObject func = JsonUtils.getJsonObject(requestBody, "func");

			codEmp = JsonUtils.getBigDecimal(func, "CODEMP");
			codFunc = JsonUtils.getBigDecimal(func, "CODFUNCLIDERADO");

			BigDecimal codLider = JsonUtils.getBigDecimal(func, "CODLIDER");
			String motivo = JsonUtils.getString(requestBody, "motivo");
			String status = "P";
			BigDecimal codUsuLiderado = JsonUtils.getBigDecimal(func, "CODUSULIDERADO");
			BigDecimal codUsuLider = AuthenticationInfo.getCurrent().getUserID();

			sql.appendSql(
					"INSERT INTO TFPREQEXCLIDERADO (ID, CODEMP, CODFUNCLIDERADO, USULIDERADO, CODLIDER, USULIDER, MOTIVO, STATUS)");
			sql.appendSql(" VALUES(:ID, :CODEMP, :CODFUNCLIDERADO, :USULIDERADO, :CODLIDER, :USULIDER, :MOTIVO, :STATUS)");

			sql.setNamedParameter("ID", id);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNCLIDERADO", codFunc);
			sql.setNamedParameter("USULIDERADO", codUsuLiderado);
			sql.setNamedParameter("CODLIDER", codLider);
			sql.setNamedParameter("USULIDER", codUsuLider);
			sql.setNamedParameter("MOTIVO", motivo);
			sql.setNamedParameter("STATUS", status);

			sql.executeUpdate();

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

		// The returned id is the value just inserted; codEmp and codFunc stay null if the failure
		// happened before they were read.
		return new RequestHelper.RequestData(codEmp, codFunc, id, ProcessoManager.RequestType.ExclusaoLiderado);
	}

	public boolean verificaUltimaReqAprovada(JdbcWrapper jdbc, BigDecimal reqID, BigDecimal codEmp, BigDecimal codFunc,
			ProcessoManager.RequestType tipo) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		boolean ehUltimaReqAprovada = false;
		String query = "SELECT MAX(ID) AS ULTIMO_ID FROM TFPREQ WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ORIGEMTIPO = :TIPO AND STATUS = 2";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("TIPO", tipo.toString());

			rs = sql.executeQuery();
			if (rs.next()) {
				// MAX returns one row even with no match, holding null, so a request is the last
				// approved one only when its ID equals a non-null maximum; reqID must not be null.
				if (reqID.equals(rs.getBigDecimal("ULTIMO_ID"))) {
					ehUltimaReqAprovada = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, rs);
		}

		return ehUltimaReqAprovada;
	}

	private String getNomeUsuario(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
		StringBuilder nome = new StringBuilder();
		NativeSql sql = null;
		ResultSet rs = null;
		String query = "SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = :CODUSU";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODUSU", codUsu);
			rs = sql.executeQuery();
			if (rs.next()) {
				nome.append(rs.getString("NOMEUSU"));
			} else
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00971",
						new SQLException("Erro ao buscar usuário logado para aprovar solicitação."));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, rs);
		}

		return nome.toString();
	}

	public boolean cancelarTFPREQ(JdbcWrapper jdbc, BigDecimal id, BigDecimal codEmp, BigDecimal codFunc,
			BigDecimal codUsuLogado) throws Exception {
		boolean cancelado = false;
		// The WHERE clause requires ID, company and employee together, so an ID belonging to
		// another employee updates nothing and false is returned.
		String query = "UPDATE TFPREQ SET STATUS = -2, PRIORIDADE = -1, OBSERVACAO = :OBS, DHALTER = :DHALTER, CODUSU = :CODUSU WHERE ID = :ID AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;

		try {

			// Primeiro montamos a observação com o nome do usuário logado.
			String nomeUsuLogado = getNomeUsuario(jdbc, codUsuLogado);
			StringBuilder obs = new StringBuilder();
			obs.append("Solicitação cancelada por ");
			obs.append(nomeUsuLogado);
			obs.append(" (Departamento Pessoal).");
			String mensagem = obs.toString();

			// Atualiza a tabela TFPREQ.
			sql = new NativeSql(jdbc);

			sql.appendSql(query);

			sql.setNamedParameter("ID", id);
			sql.setNamedParameter("OBS", mensagem);
			sql.setNamedParameter("DHALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODUSU", codUsuLogado);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			cancelado = sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return cancelado;
	}

	public boolean voltaCargoSalario(RequisicaoCarSal requisicao, JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;
		StringBuilder query = new StringBuilder();
		boolean aprovado = false;

		try {

			BigDecimal cargoAntigo = requisicao.getCargoAntigo();
			BigDecimal salarioAntigo = requisicao.getSalarioAntigo();

			sql = new NativeSql(jdbc);
			query.append("UPDATE TFPFUN SET ");

			// Each optional column adds its own trailing comma, and CODUSU is always appended
			// last, so the SET list stays valid whether none, one or both old values are present.
			if (cargoAntigo != null) {
				query.append("CODCARGO = :CARGO, ");
				sql.setNamedParameter("CARGO", cargoAntigo);
			}

			if (salarioAntigo != null) {
				query.append("SALBASE = :SALBASE, ");
				sql.setNamedParameter("SALBASE", salarioAntigo);
			}

			query.append("CODUSU = :CODUSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

			sql.appendSql(query.toString());

			sql.setNamedParameter("CODEMP", requisicao.getCodEmp());
			sql.setNamedParameter("CODFUNC", requisicao.getCodFunc());
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			aprovado = sql.executeUpdate();
			// An update that touched no row is treated as failure, so a missing employee aborts
			// before any occurrence is deleted.
			if (!aprovado) {
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00973",
						new SQLException("Erro ao atualizar dados do funcionário."));
			}

			// Occurrences are removed only for the fields that were restored; any error in this
			// block is rethrown as the generic PES_E00972 error, hiding the specific code.
			if (cargoAntigo != null) {
				aprovado = deletaOcorrenciaCargo(requisicao, jdbc);
				if (!aprovado) {
					throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00974",
							new SQLException("Erro ao excluir ocorrência de alteração de cargo."));
				}
			}

			if (salarioAntigo != null) {
				aprovado = deletaOcorrenciaSalario(requisicao, jdbc);
				if (!aprovado) {
					throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00975",
							new SQLException("Erro ao excluir ocorrência de alteração de salário."));
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
			// The original exception is not chained, so callers see only this message; the cause
			// is only in the printed stack trace.
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00972", new Exception(
					"Não foi possível realizar as alterações de persistência de exclusão da requisição de cargo/salário."));

		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return aprovado;
	}

	private boolean deletaOcorrenciaCargo(RequisicaoCarSal req, JdbcWrapper jdbc) throws Exception {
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
			sql.setNamedParameter("CODHISTOCOR", req.getCodHistOcorCar());
			// The occurrence is matched on a single day: both start and end dates are bound to the
			// request reference date.
			sql.setNamedParameter("DTINICOCOR", req.getReferencia());
			sql.setNamedParameter("DTFINALOCOR", req.getReferencia());

			res = sql.executeQuery();

			if (res.next()) {
				nuOcor = res.getBigDecimal("NUOCOR");
			}

			// The looked-up NUOCOR is carried into the delete; when no occurrence matched, nuOcor
			// stays null and the delete is run with a null parameter.
			sql.resetSqlBuf();

			sql.appendSql(" DELETE FROM TFPOCO WHERE NUOCOR =:NUOCOR ");

			sql.setReuseStatements(true);
			sql.setNamedParameter("NUOCOR", nuOcor);

			deletou = sql.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00976",
					new Exception("Não foi possível deletar ocorrência de alteração de cargo."));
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

}
