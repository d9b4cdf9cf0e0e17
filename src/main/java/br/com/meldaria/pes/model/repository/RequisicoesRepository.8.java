package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class RequisicoesRepository extends Repository {

	/**
	 * Creates a transfer request for every selected employee, plus optional benefit rows, and
	 * returns data identifying the request by the transfer ID.
	 */
	public RequestHelper.RequestData iniciaTransferencia(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {

		JsonObject data = requestBody.getAsJsonObject("DATA");
		BigDecimal depDest = JsonUtils.getBigDecimal(data.getAsJsonObject("depDestination"), "CODDEP");
		BigDecimal empDest = JsonUtils.getBigDecimal(data.getAsJsonObject("trnsDestEmp"), "CODEMP");
		String dtAdm = JsonUtils.getString(data, "dtAdm");
		String causa = JsonUtils.getString(data, "causa");
		String fgts = JsonUtils.getString(data, "fgts");
		String cnpj = JsonUtils.getString(data, "cnpj");
		String rais = JsonUtils.getString(data, "rais");
		String motEsocial = JsonUtils.getString(data, "motEsocial");
		JsonArray funcs = data.getAsJsonArray("selFuncs");
		JsonArray beneficios = data.getAsJsonArray("beneficios");
		String motExpatriacao = JsonUtils.getString(data, "motExpatriacao");
		// Fails if trnsComOnus is absent, since get returns null; the flag is stored as S or N.
		boolean comOnus = data.get("trnsComOnus").getAsBoolean();

		BigDecimal codOrig = BigDecimal.ZERO;
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal codEmp = null;
		BigDecimal codFunc = null;

		try {

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(ID) MAX FROM TFPREQTRANS");

			res = sql.executeQuery();

			if (res.next()) {
				codOrig = res.getBigDecimal("MAX");

				if (codOrig == null) {
					codOrig = BigDecimal.ZERO;
				}
			}

			sql.resetSqlBuf();
			NativeSql.releaseResources(sql);
			res.close();
			res = null;

			// New ID is MAX(ID)+1, e.g. max 41 gives 42, and 1 on an empty table; two concurrent
			// calls reading the same max would compute the same ID.
			codOrig = codOrig.add(BigDecimal.ONE);

			sql.appendSql(
					"INSERT INTO TFPREQTRANS (ID, CODFUNC, CODEMP, CODEMPDEST, CODDEPDEST, COMONUS, DTADM, CAUSAAFAST, AFASTFGTS, AFASTRAIS, CODMOTDESLIGTRANSF, MOTEXPATRIADO, CNPJDESTTRANSF) ");
			sql.appendSql("VALUES ");
			sql.appendSql(
					"(:ID, :CODFUNC, :CODEMP, :CODEMPDEST, :CODDEPDEST, :COMONUS, :DTADM, :CAUSAAFAST, :AFASTFGTS, :AFASTRAIS, :CODMOTDESLIGTRANSF, :MOTEXPATRIADO, :CNPJDESTTRANSF)");

			sql.setReuseStatements(true);
			sql.setNamedParameter("ID", codOrig);

			sql.setNamedParameter("CODEMPDEST", empDest);
			sql.setNamedParameter("CODDEPDEST", depDest);
			sql.setNamedParameter("CAUSAAFAST", causa);
			sql.setNamedParameter("AFASTFGTS", fgts);
			sql.setNamedParameter("CNPJDESTTRANSF", cnpj);
			sql.setNamedParameter("AFASTRAIS", rais);
			sql.setNamedParameter("CODMOTDESLIGTRANSF", motEsocial);
			sql.setNamedParameter("COMONUS", comOnus ? "S" : "N");
			// dtAdm is parsed twice, here as the stored date and below as the timestamp for the
			// calculation check.
			sql.setNamedParameter("DTADM", new Date(TimeUtils.toDate(dtAdm)));
			sql.setNamedParameter("MOTEXPATRIADO", motExpatriacao);

			Timestamp referencia = JsonUtils.getTimestamp(data, "dtAdm");

			// The returned request carries an employee and company only when exactly one employee
			// was selected; with several, both stay null.
			if(funcs.size() == 1) {
				codEmp = JsonUtils.getBigDecimal(funcs.get(0).getAsJsonObject(), "CODEMP");
				codFunc = JsonUtils.getBigDecimal(funcs.get(0).getAsJsonObject(), "CODFUNC");
			}
			
			RequestHelper helper = new RequestHelper(jdbc);

			// The same INSERT runs once per selected employee with only CODFUNC and CODEMP
			// rebound, so all rows share the ID computed above; that ID is what the returned
			// request refers to.
			for (JsonElement jsonE : funcs) {
				JsonObject json = jsonE.getAsJsonObject();

				BigDecimal codFuncionario = JsonUtils.getBigDecimal(json, "CODFUNC");
				BigDecimal codEmpresa = JsonUtils.getBigDecimal(json, "CODEMP");

				sql.setNamedParameter("CODFUNC", codFuncionario);
				sql.setNamedParameter("CODEMP", codEmpresa);
				
				// The monthly-calculation check runs per employee before that employee's insert,
				// so an employee later in the list can throw after earlier rows were already
				// inserted in this call.
				boolean existeCalculo = helper.verificarExistenciaCalculo(codEmpresa, codFuncionario, "N", referencia, jdbc);

				if(existeCalculo){
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01463", new Exception("Não foi possível criar requisição. Existe cálculo mensal na referência atual ou referências posteriores. Para criar a requisição é necessária a exclusão do(s) cálculo(s). "));
				}

				helper.validaEmpresaInapta(codEmpresa, empDest, motEsocial, jdbc);

				if (!sql.executeUpdate()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00169", new Exception("Erro ao adicionar coisas"));
				}

			}

			// Benefits are optional; with a null or empty array no TFPREQBEN rows are written and
			// CODBENGRU on the transfer row is left unset.
			if (beneficios != null && beneficios.size() != 0) {

				sql.resetSqlBuf();
				sql.cleanParameters();

				BigDecimal reqGru = null;
				sql.appendSql("SELECT MAX(REQGROUP) AS MAX FROM TFPREQBEN");

				res = sql.executeQuery();

				if (res.next()) {
					reqGru = res.getBigDecimal("MAX");
				}

				if (reqGru == null) {
					reqGru = BigDecimal.ZERO;
				}

				// All benefit rows of this request share one group number, MAX(REQGROUP)+1, e.g. 7
				// becomes 8; that number links them back to the transfer row in the UPDATE below.
				reqGru = reqGru.add(BigDecimal.ONE);

				NativeSql.releaseResources(sql);
				res.close();

				sql.resetSqlBuf();
				sql.cleanParameters();

				sql.appendSql("INSERT INTO TFPREQBEN (CODTBE, CODBEN, CODEMP, CODFUNC, REQGROUP, ID)");
				sql.appendSql(" VALUES ");
				sql.appendSql("(:CODTBE, :CODBEN, :CODEMP, :CODFUNC, :REQGROUP, :ID)");
				sql.setReuseStatements(true);

				// Writes one row per employee and benefit pair, so 3 employees and 2 benefits give
				// 6 rows, each with its own ID from getNewId.
				for (JsonElement jsonE : funcs) {
					JsonObject json = jsonE.getAsJsonObject();

					BigDecimal benCodEmp = json.get("CODEMP").getAsBigDecimal();
					BigDecimal benCodFun = json.get("CODFUNC").getAsBigDecimal();

					for (JsonElement benJsonE : beneficios) {
						JsonObject benJson = benJsonE.getAsJsonObject();

						BigDecimal codTbe = benJson.get("CODTBE").getAsBigDecimal();
						BigDecimal codBen = benJson.get("CODBEN").getAsBigDecimal();

						sql.setNamedParameter("CODTBE", codTbe);
						sql.setNamedParameter("CODBEN", codBen);
						sql.setNamedParameter("CODEMP", benCodEmp);
						sql.setNamedParameter("CODFUNC", benCodFun);
						sql.setNamedParameter("REQGROUP", reqGru);
						sql.setNamedParameter("ID", getNewId(jdbc, "TFPREQBEN"));

						if (!sql.executeUpdate()) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00170", new Exception("Erro ao salvar requisição"));
						}
					}

				}

				NativeSql.releaseResources(sql);
				sql.resetSqlBuf();
				sql.cleanParameters();

				sql.appendSql("UPDATE TFPREQTRANS SET CODBENGRU=:CODBENGRU WHERE ID=:ID");
				sql.setNamedParameter("ID", codOrig);
				sql.setNamedParameter("CODBENGRU", reqGru);

				if (!sql.executeUpdate()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00170", new Exception("Erro ao salvar requisição"));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return new RequestHelper.RequestData(codEmp, codFunc, codOrig, ProcessoManager.RequestType.Transferencia);
	}

	/**
	 * Creates a single position and salary change request row with ID MAX(ID)+1 and returns it
	 * with the employee and company from the body.
	 */
	public RequestHelper.RequestData iniciaCargoSalario(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {

		JsonObject cargoSalario = requestBody.getAsJsonObject("CARGOSALARIO");

		BigDecimal codEmp = JsonUtils.getBigDecimal(cargoSalario, "codEmp");
		BigDecimal codFunc = JsonUtils.getBigDecimal(cargoSalario, "codFunc");
		BigDecimal salario = JsonUtils.getBigDecimal(cargoSalario, "salarioArredondado");
		BigDecimal salarioAntigo = JsonUtils.getBigDecimal(cargoSalario, "salarioAntigo");
		BigDecimal codHistOcorSal = JsonUtils.getBigDecimal(cargoSalario, "codHistOcorSal");
		String descrHistOcorSal = JsonUtils.getString(cargoSalario, "descrHistOcorSal");

		BigDecimal codCargo = JsonUtils.getBigDecimal(cargoSalario, "cargo");
		BigDecimal codCargoAntigo = JsonUtils.getBigDecimal(cargoSalario, "cargoAntigo");
		BigDecimal codHistOcorCar = JsonUtils.getBigDecimal(cargoSalario, "codHistOcorCar");
		String descrHistOcorCar = JsonUtils.getString(cargoSalario, "descrHistOcorCar");

		BigDecimal codOrig = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(ID) AS MAX FROM TFPREQACS");

			res = sql.executeQuery();

			// MAX always returns one row, so next is true; a null maximum means the table is empty
			// and the first ID becomes 1.
			if (res.next()) {
				codOrig = res.getBigDecimal("MAX");

				if (codOrig == null) {
					codOrig = BigDecimal.ZERO;
				}
			}

			codOrig = codOrig.add(BigDecimal.ONE);

			NativeSql.releaseResources(sql);
			res.close();

			sql.resetSqlBuf();
			sql.cleanParameters();

			sql.appendSql(
					"INSERT INTO TFPREQACS (ID, CODFUNC, CODEMP, CARGO, CARGOANTIGO, CODHISTOCORCAR, DESCRHISTOCORCAR, SALARIO, SALARIOANTIGO, CODHISTOCORSAL, DESCRHISTOCORSAL) ");
			sql.appendSql("VALUES ");
			sql.appendSql(
					"(:ID, :CODFUNC, :CODEMP, :CARGO, :CARGOANTIGO, :CODHISTOCORCAR, :DESCRHISTOCORCAR, :SALARIO, :SALARIOANTIGO, :CODHISTOCORSAL, :DESCRHISTOCORSAL)");

			sql.setReuseStatements(true);
			sql.setNamedParameter("ID", codOrig);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CARGO", codCargo);
			sql.setNamedParameter("CARGOANTIGO", codCargoAntigo);
			sql.setNamedParameter("CODHISTOCORCAR", codHistOcorCar);
			sql.setNamedParameter("DESCRHISTOCORCAR", descrHistOcorCar);
			sql.setNamedParameter("SALARIO", salario);
			sql.setNamedParameter("SALARIOANTIGO", salarioAntigo);
			sql.setNamedParameter("CODHISTOCORSAL", codHistOcorSal);
			sql.setNamedParameter("DESCRHISTOCORSAL", descrHistOcorSal);

			// The update result is not checked here, unlike the other requests.
			sql.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return new RequestHelper.RequestData(codEmp, codFunc, codOrig, ProcessoManager.RequestType.CargoSalario);
	}

	/**
	 * Creates a benefit exclusion request for one employee, or returns null when any listed
	 * benefit already has an exclusion.
	 */
	public RequestHelper.RequestData iniciaExclusaoBeneficio(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {

		JsonArray beneficios = requestBody.getAsJsonArray("BENEFICIOS");
		JsonObject func = requestBody.getAsJsonObject("FUNCIONARIO");
		BigDecimal codEmp = JsonUtils.getBigDecimal(func, "CODEMP");
		BigDecimal codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPEXBEN WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP AND CODBEN=:CODBEN");
			sql.setReuseStatements(true);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			// No request is created when any of the benefits already has an exclusion record
			for (JsonElement je : beneficios) {
				JsonObject json = je.getAsJsonObject();
				sql.setNamedParameter("CODBEN", JsonUtils.getBigDecimal(json, "CODBEN"));
				res = sql.executeQuery();

				// The SELECT statement is reused per benefit with only CODBEN rebound;
				// isBeforeFirst is true only when the result has at least one row, so any existing
				// exclusion for this employee and benefit aborts with a null result before
				// anything is inserted.
				if (res.isBeforeFirst()) {
					res.close();
					return null;
				}
			}

			res.close();
			res = null;

			BigDecimal id = BigDecimal.ONE;
			sql.resetSqlBuf();
			sql.appendSql("SELECT MAX(ID) AS ID FROM TFPEXBEN");

			res = sql.executeQuery();

			if (res.next() && res.getBigDecimal("ID") != null) {
				id = res.getBigDecimal("ID").add(BigDecimal.ONE);
			}

			res.close();
			res = null;

			sql.resetSqlBuf();
			sql.appendSql("INSERT INTO TFPEXBEN (ID, CODFUNC, CODEMP, CODBEN) VALUES ");
			sql.appendSql("(:ID, :CODFUNC, :CODEMP, :CODBEN)");
			// Every benefit row gets the same ID, computed once before the loop, so one request
			// groups several TFPEXBEN rows; CODEMP and CODFUNC stay bound from the earlier query
			// because the parameters are not cleaned.
			sql.setNamedParameter("ID", id);

			for (JsonElement je : beneficios) {
				JsonObject json = je.getAsJsonObject();
				sql.setNamedParameter("CODBEN", JsonUtils.getBigDecimal(json, "CODBEN"));

				if (!sql.executeUpdate()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00961", new Exception("Erro ao salvar requisição"));
				}
			}

			return new RequestHelper.RequestData(codEmp, codFunc, id, ProcessoManager.RequestType.ExclusaoBenefico);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}
	
	/**
	 * Inserts one certificate row per employee linked to the leave request nuReqAfas; IDs start at
	 * MAX(ID)+1 and increase by one per row, e.g. max 10 gives 11, 12, 13.
	 */
	private void saveReqAtestado(JdbcWrapper jdbc, JsonArray funcsComAtestado, BigDecimal nuReqAfas) throws Exception {
		ResultSet res = null;
		ResultSet resOc = null;
		BigDecimal id = BigDecimal.ZERO;
		NativeSql sql = null;
		NativeSql sqlUF = null;

		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			sql.appendSql("SELECT MAX(ID) AS MAX FROM TFPREQATT");
			res = sql.executeQuery();

			if (res.next()) {
				id = res.getBigDecimal("MAX");

				if (id == null) {
					id = BigDecimal.ZERO;
				}
			}

			id = id.add(BigDecimal.ONE);
			res.close();
			sql.resetSqlBuf();

			sql.appendSql(
					"INSERT INTO TFPREQATT (ID, CODEMP, CODFUNC, NUREQAFAS, IDEOC, CODCID, DIASAFASTAMENTO, EMITENTE, NROC, UFOC, ESPECIALIDADE)");
			sql.appendSql(
					" VALUES(:ID, :CODEMP, :CODFUNC, :NUREQAFAS, :IDEOC, :CODCID, :DIASAFASTAMENTO, :EMITENTE, :NROC, :UFOC, :ESPECIALIDADE)");
			
			sqlUF = new NativeSql(jdbc);
			sqlUF.setReuseStatements(true);
			
			sqlUF.appendSql("SELECT UF FROM TSIUFS WHERE CODUF = :CODUF");

			for (JsonElement funcComAtestado : funcsComAtestado) {
				JsonObject func = funcComAtestado.getAsJsonObject();
				// Parameters are cleared per employee so no value from the previous certificate
				// carries over; every optional field is then bound explicitly, null when absent or
				// JSON null.
				sql.cleanParameters();

				sql.setNamedParameter("ID", id);
				sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(func, "CODEMP"));
				sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(func, "CODFUNC"));
				sql.setNamedParameter("NUREQAFAS", nuReqAfas);

				JsonObject atestado = JsonUtils.getJsonObject(func, "ATESTADO");
				
				
				if (atestado.has("IDEOC") && !atestado.get("IDEOC").isJsonNull()) {
					sql.setNamedParameter("IDEOC", JsonUtils.getBigDecimal(atestado, "IDEOC"));
				} else {
					sql.setNamedParameter("IDEOC", null);
				}

				if (atestado.has("CODCID") && !atestado.get("CODCID").isJsonNull()) {
					sql.setNamedParameter("CODCID", JsonUtils.getString(atestado, "CODCID"));
				} else {
					sql.setNamedParameter("CODCID", null);
				}

				if (atestado.has("DIASAFASTAMENTO") && !atestado.get("DIASAFASTAMENTO").isJsonNull()) {
	                sql.setNamedParameter("DIASAFASTAMENTO", JsonUtils.getBigDecimal(atestado, "DIASAFASTAMENTO"));
	            } else {
	                sql.setNamedParameter("DIASAFASTAMENTO", null);
	            }
				
				if (atestado.has("EMITENTE") && !atestado.get("EMITENTE").isJsonNull()) {
	                sql.setNamedParameter("EMITENTE", JsonUtils.getString(atestado, "EMITENTE"));
	            } else {
	                sql.setNamedParameter("EMITENTE", null);
	            }
				
				if (atestado.has("NROC") && !atestado.get("NROC").isJsonNull()) {
	                sql.setNamedParameter("NROC", JsonUtils.getString(atestado, "NROC"));
	            } else {
	                sql.setNamedParameter("NROC", null);
	            }
				
				// UFOC is a state code looked up in TSIUFS and stored as the state abbreviation;
				// an unknown code or empty abbreviation stores null.
				if(atestado.has("UFOC") && atestado.get("UFOC") != null) {
					sqlUF.cleanParameters();
					int uFOC = JsonUtils.getInt(atestado, "UFOC");
					sqlUF.setNamedParameter("CODUF", uFOC);
					
					String UF = null;
					
					resOc = sqlUF.executeQuery();
					
					if(resOc.next()) {
						UF = resOc.getString("UF");
					}
					
					if(UF != null && !UF.isEmpty()) {
						sql.setNamedParameter("UFOC", UF);
					}else {
						sql.setNamedParameter("UFOC", null);
					}
					resOc.close();
				} else {
	                sql.setNamedParameter("UFOC", null);
	            }
				
				if (atestado.has("ESPECIALIDADE") && !atestado.get("ESPECIALIDADE").isJsonNull()) {
	                sql.setNamedParameter("ESPECIALIDADE", JsonUtils.getString(atestado, "ESPECIALIDADE"));
	            } else {
	                sql.setNamedParameter("ESPECIALIDADE", null);
	            }
				
				sql.executeUpdate();
				// The ID advances per inserted row so each certificate keeps a distinct key within
				// this call.
				id = id.add(BigDecimal.ONE);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Both statements and their result sets are released here, including when an insert or
			// lookup throws.
			closeStatements(sql, res);
			closeStatements(sqlUF, resOc);
		}
		}
}
