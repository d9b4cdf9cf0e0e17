/*
 * Loads photos for a batch of records in a single query and returns one JSON object per matching
 * row, holding the two key codes and an IMAGEM string. The WHERE clause joins one parenthesised
 * key pair per input object with OR, and binds each value as a named parameter whose name ends in
 * the loop index. Each image comes from FileUtils.GetImage. When that string is longer than
 * FileUtils.IMG_MAX_SIZE, it is replaced by whatever the FileUtils save call returns. Both methods
 * open a JapeSession and a payroll JDBC session first and close them in finally.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.sql.ResultSet;

public class FuncFotoHelper {

	public static JsonArray loadFotos(JsonArray pks) throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		JsonArray fotos = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// Without this check an empty input would leave the statement ending in a bare WHERE,
			// so an empty array returns an empty result and runs no query.
			if (pks.size() != 0) {
				sql = new NativeSql(jdbc);

				sql.appendSql("SELECT FUN.CODEMP, FUN.CODFUNC, FUN.IMAGEM FROM TFPFUN FUN WHERE ");

				for (int i = 0; i < pks.size(); i++) {
					JsonObject func = pks.get(i).getAsJsonObject();
					String codEmp = JsonUtils.getString(func, "CODEMP");
					String codFunc = JsonUtils.getString(func, "CODFUNC");

					// For two inputs the clause becomes (CODEMP = :CODEMP0 AND CODFUNC =
					// :CODFUNC0) OR (CODEMP = :CODEMP1 AND CODFUNC = :CODFUNC1).
					if (i > 0) {
						sql.appendSql(" OR ");
					}

					sql.appendSql("(CODEMP = ");
					// The index suffix gives each parameter a unique name, so later pairs do not
					// overwrite earlier bindings.
					sql.appendSql(":CODEMP" + i);
					sql.setNamedParameter("CODEMP" + i, codEmp);
					sql.appendSql(" AND CODFUNC = ");
					sql.appendSql(":CODFUNC" + i);
					sql.setNamedParameter("CODFUNC" + i, codFunc);
					sql.appendSql(")");
				}

				res = sql.executeQuery();

				JsonObject object = null;

				while (res.next()) {
					object = new JsonObject();

					object.addProperty("CODEMP", res.getString("CODEMP"));
					object.addProperty("CODFUNC", res.getString("CODFUNC"));
					
					String foto = FileUtils.GetImage(res.getBlob("IMAGEM"));
					
					// Oversized images are passed to saveFoto with the row's numeric keys, and the
					// string it returns is stored in place of the raw image.
					if (foto.length() > FileUtils.IMG_MAX_SIZE) {
						foto = FileUtils.saveFoto(foto, res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"));
					}

					object.addProperty("IMAGEM", foto);

					fotos.add(object);
				}
			}
		} catch (Exception e) {
			// The stack trace is printed and the same exception is rethrown, so callers still
			// receive the original failure.
			e.printStackTrace();
			throw e;
		} finally {
			// The sessions are closed before the statement resources are released and the result
			// set is closed, on success and failure alike.
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return fotos;
	}
	
	/**
	 * Works like loadFotos but reads TFPVPJ, keyed by CODEMP and CODVPJ, and saves oversized
	 * images through saveFotoVinculoPJ.
	 */
	public static JsonArray loadFotosVinculoPJ(JsonArray pks) throws Exception {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		JsonArray fotos = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			if (pks.size() != 0) {
				sql = new NativeSql(jdbc);

				sql.appendSql("SELECT VPJ.CODEMP, VPJ.CODVPJ, VPJ.IMAGEM FROM TFPVPJ VPJ WHERE ");

				for (int i = 0; i < pks.size(); i++) {
					JsonObject aut = pks.get(i).getAsJsonObject();
					String codEmp = JsonUtils.getString(aut, "CODEMP");
					String codVPJ = JsonUtils.getString(aut, "CODVPJ");

					if (i > 0) {
						sql.appendSql(" OR ");
					}

					sql.appendSql("(CODEMP = ");
					sql.appendSql(":CODEMP" + i);
					sql.setNamedParameter("CODEMP" + i, codEmp);
					sql.appendSql(" AND CODVPJ = ");
					sql.appendSql(":CODVPJ" + i);
					sql.setNamedParameter("CODVPJ" + i, codVPJ);
					sql.appendSql(")");
				}

				res = sql.executeQuery();

				JsonObject object = null;

				while (res.next()) {
					object = new JsonObject();

					object.addProperty("CODEMP", res.getString("CODEMP"));
					object.addProperty("CODVPJ", res.getString("CODVPJ"));
					String foto = FileUtils.GetImage(res.getBlob("IMAGEM"));
					
					if (foto.length() > FileUtils.IMG_MAX_SIZE) {
						foto = FileUtils.saveFotoVinculoPJ(foto, res.getBigDecimal("CODEMP"), res.getBigDecimal("CODVPJ"));
					}

					object.addProperty("IMAGEM", foto);

					fotos.add(object);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return fotos;
	}
}
