/*
 * Reads and writes one employee's payroll data through NativeSql statements on a JdbcWrapper that
 * the caller supplies. The data covers the TFPFUN employee row, disability codes in TFPFDEF,
 * dependents through the Dependente entity, file attachments in TFPFUNANX and TFPANX, and a first
 * vacation period in TFPFER. Input arrives either as a FuncionarioDTO or as Gson JSON objects
 * whose keys are read through JsonUtils. persistirDependentes calls the private persistirAnexos
 * once per dependent, and that writer tags the shared JSON array as it goes, so each attachment
 * without a sequence is stored only once. No method here commits or rolls back, and each method
 * that builds a NativeSql releases it in a finally block.
 */
package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.domain.Dependente;
import br.com.meldaria.pes.model.folha.domain.FuncionarioDTO;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.FileUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Declares no fields of its own, so one instance can serve any number of calls. Every method
 * receives the JdbcWrapper to run on, and the pair codEmp plus codFunc identifies the employee in
 * each table it touches.
 */
public class FuncionariosRepository extends Repository {

	public FuncionariosRepository() {
		super();
	}

	/**
	 * Inserts one TFPFDEF row for each code in tiposDeficiencias, all for the same codEmp/codFunc
	 * pair. The method only adds rows and never removes any, so replacing an employee's set means
	 * calling deletarDeficiencias first. An empty collection inserts nothing. A code that appears
	 * twice in the collection is sent as a second INSERT with the same key values.
	 */
	public void salvarDeficiencias(JdbcWrapper jdbc, Collection<BigDecimal> tiposDeficiencias, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			// Reuse is switched on because the same INSERT text runs once per pass of the loop
			// below; only the bound values change between passes.
			sql.setReuseStatements(true);

			sql.appendSql("INSERT INTO TFPFDEF (CODEMP, CODFUNC, TIPODEFICIENCIA)");
			sql.appendSql(" VALUES(:CODEMP, :CODFUNC, :TIPODEFICIENCIA)");

			// Iterates the collection in its own order. Each pass binds all three parameters
			// afresh and executes immediately, so rows go in one at a time rather than as a batch.
			for (BigDecimal deficiencia : tiposDeficiencias) {
				// Clearing the parameters on each pass keeps a value bound for one code from
				// carrying over into the next execution.
				sql.cleanParameters();
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("TIPODEFICIENCIA", deficiencia);

				sql.executeUpdate();
			}
		} catch (Exception e) {
			// The catch only rethrows. Rows already inserted by earlier passes are not undone
			// here, and finally still releases the statement.
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Deletes every disability row of the employee in one statement. An employee with no rows
	 * simply affects zero rows, and no error is raised for that case.
	 */
	public void deletarDeficiencias(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPFDEF WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Returns the employee's disability codes as strings, in whatever order the database yields
	 * them, since the query has no ORDER BY. An employee without rows gets an empty list, never
	 * null.
	 */
	public List<String> getDeficienciasFun(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		ResultSet res = null;
		NativeSql sql = null;

		List<String> deficiencias = new ArrayList<>();
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT TIPODEFICIENCIA FROM TFPFDEF ");
			sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			// The codes are read with getString, so a numeric TIPODEFICIENCIA column comes back in
			// its text form rather than as the BigDecimal that salvarDeficiencias inserts.
			res = sql.executeQuery();

			while (res.next()) {
				deficiencias.add(res.getString("TIPODEFICIENCIA"));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Hands both the statement and the result set to Repository.closeStatements. This runs
			// even when the query or a row read throws.
			super.closeStatements(sql, res);
		}

		return deficiencias;
	}

	/**
	 * Stores the attachments that belong to one dependent, where sequencia is that dependent's
	 * SEQUENCIA. sequencia must be non-null because it is dereferenced by compareTo. An attachment
	 * whose own 'sequencia' differs from it is skipped, and one without 'sequencia' is taken by
	 * this dependent. Only stored attachments advance the ID counter, so the IDs used in one call
	 * are consecutive.
	 */
	private void persistirAnexos(JdbcWrapper jdbc, JsonArray anexos, BigDecimal codEmp, BigDecimal codFunc, BigDecimal sequencia) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			sql.appendSql("INSERT INTO TFPFUNANX (ID, CODEMP, CODFUNC, SEQUENCIA, FILETYPE, FILENAME, ANEXO)");
			sql.appendSql(" VALUES ");
			sql.appendSql("(:ID, :CODEMP, :CODFUNC, :SEQUENCIA, :FILETYPE, :FILENAME, :ANEXO)");

			int erros = 0;
			// Asks once for the next TFPFUNANX ID and then counts up locally. Example: a first ID
			// of 40 with three stored attachments gives rows 40, 41 and 42.
			BigDecimal aux_id = FolhaUtils.getNewId(jdbc, "TFPFUNANX");
			// Index-based loop. Every element is converted with getAsJsonObject, so each element
			// must be a JSON object.
			for (int i = 0; i < anexos.size(); i++) {
				JsonObject json = anexos.get(i).getAsJsonObject();
				sql.cleanParameters();

				String fileName = JsonUtils.getString(json, "name");
				String fileType = JsonUtils.getString(json, "type");
				String base64Data = JsonUtils.getString(json, "data");
				// The 'sequencia' key is read up to twice. When getBigDecimal returns null, the
				// value defaults to the dependent's own sequence, which makes the comparison below
				// match. Example: with sequencia 2, an attachment carrying 3 is skipped, while one
				// carrying 2 or nothing is stored.
				BigDecimal seqDependenteAnexo = JsonUtils.getBigDecimal(json, "sequencia") == null ? sequencia : JsonUtils.getBigDecimal(json, "sequencia");

				// Writing the key back changes the caller's JsonArray in place. After the call,
				// every attachment stored here carries this dependent's sequence.
				if (sequencia.compareTo(seqDependenteAnexo) == 0) {
					// An attachment without sequence is stored for the first dependent saved, not again for the others
					json.addProperty("sequencia", sequencia);
					// Names longer than 50 characters are cut to their first 49. A 60-character
					// name keeps characters 0 to 48, while a name of exactly 50 is kept whole.
					if (fileName.length() > 50) {
						fileName = fileName.substring(0, 49);
					}

					// The 'data' key holds the file body as Base64 text; it is decoded to bytes
					// here and bound to the ANEXO column.
					byte[] data = Base64Impl.decode(base64Data);
					sql.setNamedParameter("ID", aux_id);
					sql.setNamedParameter("CODEMP", codEmp);
					sql.setNamedParameter("CODFUNC", codFunc);
					sql.setNamedParameter("SEQUENCIA", sequencia);
					sql.setNamedParameter("FILETYPE", fileType);
					sql.setNamedParameter("FILENAME", fileName);
					sql.setNamedParameter("ANEXO", data);

					// The ID advances before the INSERT runs, so an execution that returns false
					// still uses up its ID, and the next attachment gets the following one.
					aux_id = aux_id.add(BigDecimal.ONE);

					if (!sql.executeUpdate()) {
						erros++;
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Stores every attachment in the array for the employee. Each row's SEQUENCIA comes straight
	 * from the attachment's own 'sequencia' text, with no matching against a dependent. IDs come
	 * from one getNewId call and increase by one per row. The loop stops at the first null or
	 * JSON-null element: attachments before it are already inserted, and those after it are not
	 * stored.
	 */
	public void persistirAnexos(JdbcWrapper jdbc, JsonArray anexos, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			sql.appendSql("INSERT INTO TFPFUNANX (ID, CODEMP, CODFUNC, SEQUENCIA, FILETYPE, FILENAME, ANEXO)");
			sql.appendSql(" VALUES ");
			sql.appendSql("(:ID, :CODEMP, :CODFUNC, :SEQUENCIA, :FILETYPE, :FILENAME, :ANEXO)");

			int erros = 0;
			// Same ID scheme as the dependent variant: one lookup, then a local increment after
			// each bound row.
			BigDecimal aux_id = FolhaUtils.getNewId(jdbc, "TFPFUNANX");
			for (JsonElement jsonElement : anexos) {
				if (jsonElement != null && !jsonElement.isJsonNull()) {

					JsonObject json = jsonElement.getAsJsonObject();
					sql.cleanParameters();

					String fileName = JsonUtils.getString(json, "name");
					String fileType = JsonUtils.getString(json, "type");
					String base64Data = JsonUtils.getString(json, "data");
					// Unlike the private variant, SEQUENCIA is bound as the string read from the
					// JSON, not as a BigDecimal, and nothing is written back into the element.
					String sequencia = JsonUtils.getString(json, "sequencia");

					// Same cut as the dependent variant: a name over 50 characters keeps its first
					// 49.
					if (fileName.length() > 50) {
						fileName = fileName.substring(0, 49);
					}

					// Base64 text from 'data' becomes the byte array stored in ANEXO.
					byte[] data = Base64Impl.decode(base64Data);
					sql.setNamedParameter("ID", aux_id);
					sql.setNamedParameter("CODEMP", codEmp);
					sql.setNamedParameter("CODFUNC", codFunc);
					sql.setNamedParameter("SEQUENCIA", sequencia);
					sql.setNamedParameter("FILETYPE", fileType);
					sql.setNamedParameter("FILENAME", fileName);
					sql.setNamedParameter("ANEXO", data);

					aux_id = aux_id.add(BigDecimal.ONE);

					if (!sql.executeUpdate()) {
						erros++;
					}
				} else {
					break;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Removes attachments by ID from two tables. Elements flagged isRequisicao go to TFPANX and
	 * the rest go to TFPFUNANX. All IDs are collected before any DELETE runs. Each element needs a
	 * non-null 'isRequisicao' because the if statement unboxes the Boolean. An empty array runs no
	 * statement, and an array whose IDs all fall in one group runs only that group's DELETE.
	 */
	public void deletarAnexos(JdbcWrapper jdbc, JsonArray anexos, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sqlAnexoReq = null;
		NativeSql sqlAnexoFunc = null;
		List<Integer> idAnexoFun = new ArrayList<>();
		List<Integer> idAnexoReq = new ArrayList<>();

		try {
			for (JsonElement jsonElement : anexos) {
				if (jsonElement != null && !jsonElement.isJsonNull()) {
					JsonObject json = jsonElement.getAsJsonObject();

					// The 'ID' key is read as an Integer and kept apart by group, so the same
					// number can appear in both lists and is then deleted from both tables.
					Integer id = JsonUtils.getInt(json, "ID");
					Boolean isRequisicao = JsonUtils.getBoolean(json, "isRequisicao");

					if (isRequisicao) {
						idAnexoReq.add(id);
					} else {
						idAnexoFun.add(id);
					}
				} else {
					// Um elemento nulo encerra sem excluir nenhum anexo
					return;
				}
			}

			// This delete is restricted to this codEmp and codFunc as well as to the IDs, so an ID
			// belonging to another employee is left in place. The key values are concatenated into
			// the SQL text rather than bound, and SQLUtils.buildINClauseByValues builds the ID
			// condition from the collected list.
			if (!idAnexoFun.isEmpty()) {
				StringBuilder sql = new StringBuilder("DELETE FROM TFPFUNANX ");
				sql.append(" WHERE ");
				sql.append("\tCODEMP = ").append(codEmp);
				sql.append(" AND ");
				sql.append("\tCODFUNC = ").append(codFunc);
				sql.append(" AND ");
				sql.append(SQLUtils.buildINClauseByValues("ID", idAnexoFun, 1000, true));
				sqlAnexoFunc = new NativeSql(jdbc);
				sqlAnexoFunc.executeUpdate(sql.toString());
			}

			// Requisition attachments are deleted by ID alone. This statement does not filter by
			// codEmp or codFunc.
			if (!idAnexoReq.isEmpty()) {
				StringBuilder sql = new StringBuilder("DELETE FROM TFPANX ");
				sql.append(" WHERE ");
				sql.append(SQLUtils.buildINClauseByValues("ID", idAnexoReq, 1000, true));
				sqlAnexoReq = new NativeSql(jdbc);
				sqlAnexoReq.executeUpdate(sql.toString());
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Each statement is released on its own line; a group that had no IDs never created
			// its statement, so null is passed for it here.
			NativeSql.releaseResources(sqlAnexoReq);
			NativeSql.releaseResources(sqlAnexoFunc);
		}
	}

	/**
	 * Creates or updates one Dependente for each element of listaDpds, then stores attachments for
	 * it. An element with 'sequencia' is looked up by primary key; without one, a new SEQUENCIA is
	 * generated for this employee. Each element must be a JSON object because it is cast directly.
	 * All dependents share the same anexos array, which the private persistirAnexos tags as it
	 * goes, so each attachment without a sequence ends up with the first dependent processed.
	 */
	public void persistirDependentes(JdbcWrapper jdbc, JsonArray listaDpds, BigDecimal codEmp,
			BigDecimal codFunc, JsonArray anexos) throws Exception {
		try {
			for (JsonElement dependente : listaDpds) {
				JsonObject json = (JsonObject) dependente;

				// seq decides both the entity key and which attachments are stored for this
				// dependent further down.
				BigDecimal seq = JsonUtils.getBigDecimal(json, "sequencia");

				Dependente dep = null;
				if (seq != null) {
					// If findByPK returns null for a given sequence, the block below creates a new
					// Dependente with that same sequence. A client-supplied sequence that does not
					// exist yet therefore becomes an insert.
					dep = Dependente.findByPK(jdbc, codEmp, codFunc, seq);
				} else {
					String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
					Map<String, Object> wParams = new HashMap<>();
					wParams.put("CODEMP", codEmp);
					wParams.put("CODFUNC", codFunc);
					// FolhaUtils.getNewId supplies a new SEQUENCIA, restricted by the WHERE clause
					// to rows of this CODEMP and CODFUNC. dep is still null here, so the
					// new-entity branch below always runs for this case.
					seq = FolhaUtils.getNewId(jdbc, "TFPDPD", "SEQUENCIA", where, wParams);
				}

				if (dep == null) {
					dep = new Dependente(codEmp, codFunc, seq);
				}

				dep.setDTNASC(JsonUtils.getTimestamp(json, "dtNasc"));
				dep.setNOMEDEPEND(JsonUtils.getString(json, "nome"));
				dep.setGRAUPARENTESCO(JsonUtils.formatToBigDecimal(json, "depGrauParent"));
				// Each flag is stored as 'S' when JsonUtils.getBoolean yields true and 'N'
				// otherwise, so a false value and the absence of the key give the same 'N'.
				dep.setDEPENDIRF(JsonUtils.getBoolean(json, "isDependIRF") ? "S" : "N");
				dep.setSALFAM(JsonUtils.getBoolean(json, "isSalFam") ? "S" : "N");
				dep.setPENSIONISTA(JsonUtils.getBoolean(json, "PENSIONISTA") ? "S" : "N");
				// DTALTER is reset to the current time on every save, whether the dependent is new
				// or existing.
				dep.setDTALTER(TimeUtils.getNow());
				dep.setCONVENIO(JsonUtils.getBoolean(json, "isConvenio") ? "S" : "N");
				dep.setIDADEESCOLAR(JsonUtils.getBoolean(json, "idadeEscolar") ? "S" : "N");
				dep.setSEXO(JsonUtils.getString(json, "sexo"));
				dep.setNOMEMAE(JsonUtils.getString(json, "nomeMae"));
				// PERCHOMOLOGNET and PERCHNETFGTS are set here and set again by the key-pair
				// blocks further down, which replace this value whenever their own keys are
				// present.
				dep.setPERCHOMOLOGNET(JsonUtils.formatToBigDecimal(json, "percentHomologNet"));
				dep.setCPF(JsonUtils.getString(json, "cpf"));
				dep.setPERCHNETFGTS(JsonUtils.formatToBigDecimal(json, "percentHomologNetFGTS"));
				dep.setADOTIVO(JsonUtils.getBoolean(json, "adotivo") ? "S" : "N");
				dep.setINCTRAB(JsonUtils.getBoolean(json, "incapazTrab") ? "S" : "N");
				dep.setDNV(JsonUtils.getString(json, "decnascvivo"));
				dep.setNACIONALIDADE(JsonUtils.formatToBigDecimal(json, "depNacionalidade"));
				dep.setSEMATESTADO(JsonUtils.getBoolean(json, "semAtestado") ? "S" : "N");
				dep.setTIPOPENSAO(JsonUtils.getString(json, "TIPOPENSAO"));
				dep.setCODEVEDESCM(JsonUtils.formatToBigDecimal(json, "CODEVEDESCM"));
				dep.setCODEVEDESCD(JsonUtils.formatToBigDecimal(json, "CODEVEDESCD"));
				dep.setCODEVEDESCF(JsonUtils.formatToBigDecimal(json, "CODEVEDESCF"));
				dep.setCODEVEDESCI(JsonUtils.formatToBigDecimal(json, "CODEVEDESCI"));
				dep.setCODEVEDESCU(JsonUtils.formatToBigDecimal(json, "CODEVEDESCU"));
				dep.setAUXCRE(JsonUtils.getBoolean(json, "ISAUXCRE") ? "S" : "N");
				dep.setDTLIMAUXCRE(JsonUtils.getTimestamp(json, "DTLIMAUXCRE"));
				dep.setSEMATESTCRECHE(JsonUtils.getBoolean(json, "SEMATESTCRECHE") ? "S" : "N");

				// Data limite IRRF
				if (json.has("dtLimitIRF")) {
					// Each paired block below reads the camelCase key first and falls back to the
					// upper-case column name. When neither key is present, the setter is not
					// called, so a dependent loaded by findByPK keeps its stored value. This
					// differs from the nullable fields further down, which are cleared when their
					// key is absent.
					dep.setDTLIMIRF(JsonUtils.getTimestamp(json, "dtLimitIRF"));
				} else if (json.has("DTLIMIRF")) {
					dep.setDTLIMIRF(JsonUtils.getTimestamp(json, "DTLIMIRF"));
				}

				// Data limite salário família
				if (json.has("dtLimitSalFam")) {
					dep.setDTLIMSALFAM(JsonUtils.getTimestamp(json, "dtLimitSalFam"));
				} else if (json.has("DTLIMSALFAM")) {
					dep.setDTLIMSALFAM(JsonUtils.getTimestamp(json, "DTLIMSALFAM"));
				}

				// Percentual da pensão
				if (json.has("percPensao")) {
					dep.setPERCPENSAO(JsonUtils.formatToBigDecimal(json, "percPensao"));
				} else if (json.has("PERCPENSAO")) {
					dep.setPERCPENSAO(JsonUtils.formatToBigDecimal(json, "PERCPENSAO"));
				}

				// Percentual de homologação do NET
				if (json.has("percentHomologNet")) {
					// For the two homologation percentages the order is: the camelCase key wins if
					// present, otherwise the upper-case key, and with neither, the result of the
					// earlier call on the missing camelCase key remains.
					dep.setPERCHOMOLOGNET(JsonUtils.formatToBigDecimal(json, "percentHomologNet"));
				} else if (json.has("PERCHOMOLOGNET")) {
					dep.setPERCHOMOLOGNET(JsonUtils.formatToBigDecimal(json, "PERCHOMOLOGNET"));
				}

				// Percentual de homologação do FGTS
				if (json.has("percentHomologNetFGTS")) {
					dep.setPERCHNETFGTS(JsonUtils.formatToBigDecimal(json, "percentHomologNetFGTS"));
				} else if (json.has("PERCHNETFGTS")) {
					dep.setPERCHNETFGTS(JsonUtils.formatToBigDecimal(json, "PERCHNETFGTS"));
				}

				// Valor da pensão
				if (json.has("vlrPensao")) {
					dep.setVLRPENSAO(JsonUtils.formatToBigDecimal(json, "vlrPensao"));
				} else if (json.has("VLRPENSAO")) {
					dep.setVLRPENSAO(JsonUtils.formatToBigDecimal(json, "VLRPENSAO"));
				}

				// Repasse salário família para o pensionista
				if (json.has("repasseSalFam")) {
					// The repass flag follows the same key order but stores 'S' or 'N'. A
					// non-pensioner is forced back to 'N' below regardless of what was sent.
					dep.setREPSALPENSIONISTA(JsonUtils.getBoolean(json, "repasseSalFam") ? "S" : "N");
				} else if (json.has("REPSALPENSIONISTA")) {
					dep.setREPSALPENSIONISTA(JsonUtils.getBoolean(json, "REPSALPENSIONISTA") ? "S" : "N");
				}

				// Percentual do repasse de salário família para o pensionista
				if (json.has("percentRepasse")) {
					dep.setPERCREPASSEPENSIONISTA(JsonUtils.formatToBigDecimal(json, "percentRepasse"));
				} else if (json.has("PERCREPASSEPENSIONISTA")) {
					dep.setPERCREPASSEPENSIONISTA(JsonUtils.formatToBigDecimal(json, "PERCREPASSEPENSIONISTA"));
				}

				// From here on, each optional field is cleared to null when its key is missing or
				// holds JSON null. Leaving a key out of the request therefore erases that field on
				// an existing dependent instead of keeping it.
				if (json.has("CODFUNCPENS") && !json.get("CODFUNCPENS").isJsonNull()) {
					dep.setCODFUNCPENS(JsonUtils.getBigDecimal(json, "CODFUNCPENS"));
				} else {
					dep.setCODFUNCPENS(null);
				}

				if (json.has("CODCID") && !json.get("CODCID").isJsonNull()) {
					dep.setCODCID(JsonUtils.getBigDecimal(json, "CODCID"));
				} else {
					dep.setCODCID(null);
				}

				if (json.has("CARTORIO") && !json.get("CARTORIO").isJsonNull()) {
					dep.setCARTORIO(JsonUtils.getString(json, "CARTORIO"));
				} else {
					dep.setCARTORIO(null);
				}

				if (json.has("NROREG") && !json.get("NROREG").isJsonNull()) {
					dep.setNROREG(JsonUtils.getString(json, "NROREG"));
				} else {
					dep.setNROREG(null);
				}

				if (json.has("NROLIVROREG") && !json.get("NROLIVROREG").isJsonNull()) {
					dep.setNROLIVROREG(JsonUtils.getString(json, "NROLIVROREG"));
				} else {
					dep.setNROLIVROREG(null);
				}

				if (json.has("NROFOLHAREG") && !json.get("NROFOLHAREG").isJsonNull()) {
					dep.setNROFOLHAREG(JsonUtils.getBigDecimal(json, "NROFOLHAREG"));
				} else {
					dep.setNROFOLHAREG(null);
				}

				if (json.has("DTINICDEPEND") && !json.get("DTINICDEPEND").isJsonNull()) {
					dep.setDTINICDEPEND(JsonUtils.getTimestamp(json, "DTINICDEPEND"));
				} else {
					dep.setDTINICDEPEND(null);
				}

				if (json.has("DTFIMDEPEND") && !json.get("DTFIMDEPEND").isJsonNull()) {
					dep.setDTFIMDEPEND(JsonUtils.getTimestamp(json, "DTFIMDEPEND"));
				} else {
					dep.setDTFIMDEPEND(null);
				}

				if (json.has("MOTIVOINICIO") && !json.get("MOTIVOINICIO").isJsonNull()) {
					dep.setMOTIVOINICIO(JsonUtils.getBigDecimal(json, "MOTIVOINICIO"));
				} else {
					dep.setMOTIVOINICIO(null);
				}

				if (json.has("MOTIVOFIM") && !json.get("MOTIVOFIM").isJsonNull()) {
					dep.setMOTIVOFIM(JsonUtils.getBigDecimal(json, "MOTIVOFIM"));
				} else {
					dep.setMOTIVOFIM(null);
				}

				// CODPARC is read like the other optional fields, but it is cleared again below
				// when the dependent is not a pensioner.
				if (json.has("CODPARC") && !json.get("CODPARC").isJsonNull()) {
					dep.setCODPARC(JsonUtils.getBigDecimal(json, "CODPARC"));
				} else {
					dep.setCODPARC(null);
				}

				// For a dependent that ehPensionista() rejects, every pension field is wiped after
				// the JSON has been applied, so values sent for a non-pensioner are discarded. The
				// check runs after all setters, so it sees the values just assigned from this
				// element.
				if (!dep.ehPensionista()) {
					dep.setCODPARC(null);
					dep.setCODEVEDESCM(null);
					dep.setCODEVEDESCD(null);
					dep.setCODEVEDESCF(null);
					dep.setCODEVEDESCI(null);
					dep.setCODEVEDESCU(null);
					dep.setTIPOPENSAO(null);
					dep.setVLRPENSAO(null);
					dep.setPERCPENSAO(null);
					dep.setPERCREPASSEPENSIONISTA(null);
					dep.setPERCHOMOLOGNET(null);
					dep.setPERCHNETFGTS(null);
					dep.setCODFUNCPENS(null);
					dep.setREPSALPENSIONISTA("N");
				}

				// The entity is written on the same JdbcWrapper before its attachments, and the
				// attachments use the same seq as their SEQUENCIA.
				dep.saveOrUpdate(jdbc);

				// With a null or empty anexos array, the attachment step is skipped for every
				// dependent.
				if (anexos != null && anexos.size() > 0) {
					persistirAnexos(jdbc, anexos, codEmp, codFunc, seq);
				}

			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Records the eSocial change data on the employee row. Without an 'eSocial' object in the
	 * request body, the method returns without touching the database. evento 1 writes only
	 * DTESOCIAL2205; any other value writes DTESOCIAL2206, INDRETIFESOCIAL2206 and DSCALT
	 * together.
	 */
	public void updateInfoEsocial(JsonObject requestBody, JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		try {
			// Gson's getAsJsonObject returns null when the member is absent, and the check below
			// handles that case. A member that is present but not an object makes the cast throw
			// ClassCastException.
			JsonObject eSocial = requestBody.getAsJsonObject("eSocial");

			if (eSocial == null || eSocial.isJsonNull()) {
				return;
			}

			// evento is read as a primitive int and only compared with 1, so any value other than
			// 1 takes the 2206 branch.
			int evento = JsonUtils.getInt(eSocial, "evento");
			Timestamp dtAlter = JsonUtils.getTimestamp(eSocial, "dtAlter");
			BigDecimal indRetif = JsonUtils.getBigDecimal(eSocial, "indRetif");
			String descAlt = JsonUtils.getString(eSocial, "descAlt");

			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFUN SET ");
			if (evento == 1) {
				sql.appendSql("DTESOCIAL2205 = :DTALTER");
			} else {
				sql.appendSql("DTESOCIAL2206 = :DTALTER, INDRETIFESOCIAL2206 = :INDRETIF, DSCALT = :DSCALT");
			}
			// The WHERE clause binds both keys, so only rows with this CODEMP and CODFUNC are
			// updated.
			sql.appendSql(" WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			// All five parameters are bound whichever branch built the SET list; evento 1 leaves
			// INDRETIF and DSCALT out of its text.
			sql.setNamedParameter("DTALTER", dtAlter);
			sql.setNamedParameter("INDRETIF", indRetif);
			sql.setNamedParameter("DSCALT", descAlt);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Writes the whole TFPFUN row from funcDto. operacao 'adicao' builds an INSERT and 'edicao'
	 * builds an UPDATE keyed by CODEMP and CODFUNC; only these two values build a statement text.
	 * Both shapes share one block of parameter bindings below. Two optional column groups are
	 * included only when their condition holds, and the INSERT must add them at the same positions
	 * in its column list and its VALUES list. After the write, a non-empty image is saved through
	 * FileUtils.saveFoto.
	 */
	public void persistirFuncionarios(JdbcWrapper jdbc, String operacao, FuncionarioDTO funcDto) throws Exception {
		NativeSql sql = null;
		try {
			// PRIMEMPREGO 'U', in either letter case, turns on the seven transfer columns in both
			// statement shapes. Any other value, including null, leaves them out, since
			// equalsIgnoreCase returns false for null.
			boolean isTransferidoEmpInapta = "U".equalsIgnoreCase(funcDto.getPrimEmprego());
			sql = new NativeSql(jdbc);

			if ("adicao".equals(operacao)) {
				sql.appendSql("INSERT INTO TFPFUN (");

				sql.appendSql("CODEMP, CODFUNC, NOMEFUNC, SEXO, CPF, PIS, RACAFUNCIONARIO, ESTADOCIVIL, NIVESC, DTNASC, NACIONALIDADE, CIDNASC, CODPAISNAC, NOMEMAE, " +
						"NOMEPAI, TIPDEFICIENCIA, OBSDEFICIENCIA, TELEFONE, CELULAR, EMAIL, NUMCPS, SERIECPS, UFCPS, DTCPS, NRORIC, ORGAORIC, DTEMIRIC,");

				// CTPSDIGITAL is listed only when the DTO has a value; a null leaves the column
				// out of the INSERT altogether.
				if (funcDto.getCtpsDigital() != null) {
					sql.appendSql(" CTPSDIGITAL, ");
				}

				// These seven columns pair with the seven placeholders added under the same
				// condition in the VALUES list.
				if (isTransferidoEmpInapta) {
					sql.appendSql(" DTTRANSFERENCIA, CODEMPORIG, CODFUNCORIG, CNPJEMPANT, DTVINCEMPANT, MATRICULAEMPANT, OBSEMPANT, ");
				}

				sql.appendSql(" CODCIDRIC, NROCNH, PRIMEIRACNH, VENCIMENTOCNH, ORGAOCNH, DTEXPCNH, UFCNH, CATEGORIACNH, IDENTIDADE, " +
						"ORGAORG, DTRG, UFRG, COMPLEMENTORG, NRORESERVISTA, CODEND, NUMEND, COMPLEMENTO, CODBAI, CODCID, CEP, " +
						"DTCHEGPAIS, NRONATURAL, DTNATURAL, CASADOBR, FILHOSBR, ");
				sql.appendSql(" CLASSTRABESTRANG, TMPRESIDTRABESTRANG, CONDINGESTRANG, RNE, ORGAORNE, DTEXPRNE, " +
						"DTVALPAIS, DTCADPIS, MATRICULA, REGIMETRAB, REGIME, DTADM, PRIMEMPREGO, INDADMISSAO, REGIMEJOR, " +
						"CODSIND, CODCARGO, CODFUNCAO, CODCATEG, SALBASE, TIPSAL, VINCULO, HORASSEM, SITUACAO, CODDEP, " +
						"PERTENCEDP, REMUMINIMA, ");
				sql.appendSql(" CODEMPFUNCSUP, CODFUNCSUP, CODCATEGESOCIAL, REPLIDER, ADERIMP927,  TEMDESCASSIST, ");
				sql.appendSql(" OBSERVACAOMP, HORASSEMCPU, PERREDCPU, AJUDACOMP, SUSPCONTRATO, DTINICIORED, " +
						"DTFIMRED, SALBASECPU, SALBASERED, HORASSEMRED, DTDEM, DTVENCEXP1, DTVENCEXP2, DISPPEREXP, DTTERMINO, " +
						"CODCIDTRAB, TRABOUTRAEMP, CODGRUPOCTBZ, NACIONALPAIS, TITELEITORAL, SECAOELEITORAL, ZONAELEITORAL, ");
				sql.appendSql(" NROPASSAPORTE, EMISSORPPORTE, UFPPORTE, DTEMIPPORTE, DTVALPPORTE, TIPCERTIDAO, " +
						"NROCERTCIVIL, CARTORIO, NROLIVROREG, NROFOLHAREG, DTEMICERTCIVIL, CODCIDCERTCIVIL, " +
						"NROC, ORGAOOC, DTEXPOC, DTVALOC, CODCARREIRA, DTINIGRUPOHR, CODCARGAHOR, SEGDESEMPREGO, CAGEDADM, ");
				sql.appendSql(" SINDICALIZADO, TEMCONTRIBSINDICAL, SITSIND, NRPROCTRAB, REMUNBASE, COMPSALARIO, " +
						"OBSVARIAVEL, PERCPERIC, PERCINSAL, PERCADIANTAMENTO, TIPRECEB, DIASFERIAS, TIPTAB, PARTPAT, " +
						"PROVISAOFERIAS, PROVISAO13, TRABAPOSENT, BLOQUEIABATIDAONLINE, DISPENSAPONTO, TIPPONTO, " +
						"TEMPOPARCIAL, NUMCARTAOPONTO, ");
				sql.appendSql(" OBJDET, DTFIMCONTRINT, INDNIF, NIFBENEF, POSSUIRRA, QUEMPAGARRA, NROPROCESSORRA, " +
						"INFOCOTA, DTLAUDORRA, SUSPEXPAFAST, APRENDIZGRAVIDA, APRENDCONTRIND, DIRRECIPROCO, MEI, " +
						"OPTFGTS, DTOPTFGTS, CODADMFGTSII, CODADMFGTS, CODPARC, CODBCO, CODAGE, CODCTABCO, TIPCONTA, CTAFGTS, ");
				sql.appendSql(" CODSAQ, DTAVISOPREVIO, REMUNERAMESANT, DTAFASTAMENTO, CAUSAAFAST, AFASTFGTS, " +
						"AFASTRAIS, NOMEARQHOMOLOGNET, DTQUITACAO, DIASAVISOPREVIO, CODMADDEM, NOVOEMPREGO, " +
						"SEMINTEGRAL, COMPENSASABADO, DTFIMQUARENTENA, MTVDESLIGTSV, NUPROCESSOJUD, NUMPROCTSVE, NRCERTOBITO, INDCUMPRPARC, ");
				sql.appendSql(" CONTTRABTEMP, TPINSCTOMADOR, NRINSCTOMADOR, TPINSCESTABVINC, NRINSCESTABVINC, TPINCLCONTR, " +
						"CPFSUBSTITUIDO, JUSTCONTR, JUSTPRORR, CNPJEMPCED, " +
						"MATRICULAEMPCED, DTADMEMPCED, CODCATEGTRABCEDIDO, INFOONUS, TPREGTRABCED, TPREGPREVCED, INDMV, SITESOCIAL, NMSOCIAL, RECIBOESOCIAL, MATRICULAOLD, CADINI ");

				// The column list ends at CADINI with no trailing comma, and each optional
				// fragment above brings its own trailing comma, so the text stays valid with or
				// without them.
				sql.appendSql(") VALUES (");

				sql.appendSql(":CODEMP, :CODFUNC, :NOMEFUNC, :SEXO, :CPF, :PIS, :RACAFUNCIONARIO, :ESTADOCIVIL, " +
						":NIVESC, :DTNASC, :NACIONALIDADE, :CIDNASC, :CODPAISNAC, :NOMEMAE, :NOMEPAI, :TIPDEFICIENCIA, " +
						":OBSDEFICIENCIA, :TELEFONE, :CELULAR, :EMAIL, :NUMCPS, :SERIECPS, :UFCPS, " +
						":DTCPS, :NRORIC, :ORGAORIC, :DTEMIRIC,");

				// Mirrors the column-list condition. Placeholders match columns by position, so
				// any column added above must be added here in the same place.
				if (funcDto.getCtpsDigital() != null) {
					sql.appendSql(" :CTPSDIGITAL, ");
				}

				// Same transfer condition as the column list, in the same position, keeping the
				// seven placeholders aligned with their columns.
				if (isTransferidoEmpInapta) {
					sql.appendSql(" :DTTRANSFERENCIA, :CODEMPORIG, :CODFUNCORIG, :CNPJEMPANT, :DTVINCEMPANT, :MATRICULAEMPANT, :OBSEMPANT, ");
				}

				sql.appendSql(" :CODCIDRIC, " +
						":NROCNH, :PRIMEIRACNH, :VENCIMENTOCNH, :ORGAOCNH, :DTEXPCNH, :UFCNH, :CATEGORIACNH, " +
						":IDENTIDADE, :ORGAORG, :DTRG, :UFRG, :COMPLEMENTORG, :NRORESERVISTA, " +
						":CODEND, :NUMEND, :COMPLEMENTO, :CODBAI, :CODCID, :CEP, :DTCHEGPAIS, :NRONATURAL, :DTNATURAL, :CASADOBR, :FILHOSBR, ");

				sql.appendSql(" :CLASSTRABESTRANG, :TMPRESIDTRABESTRANG, :CONDINGESTRANG, :RNE, :ORGAORNE, :DTEXPRNE, " +
						":DTVALPAIS, :DTCADPIS, :MATRICULA, :REGIMETRAB, :REGIME, " +
						":DTADM, :PRIMEMPREGO, :INDADMISSAO, :REGIMEJOR, :CODSIND, :CODCARGO, :CODFUNCAO, " +
						":CODCATEG, :SALBASE, :TIPSAL, :VINCULO, :HORASSEM, :SITUACAO, :CODDEP, " +
						":PERTENCEDP, :REMUMINIMA, ");

				sql.appendSql(" :CODEMPFUNCSUP, :CODFUNCSUP, :CODCATEGESOCIAL, :REPLIDER, :ADERIMP927,  :TEMDESCASSIST, ");

				sql.appendSql(" :OBSERVACAOMP, :HORASSEMCPU, :PERREDCPU, :AJUDACOMP, " +
						":SUSPCONTRATO, :DTINICIORED, :DTFIMRED, :SALBASECPU, :SALBASERED, :HORASSEMRED, " +
						":DTDEM, :DTVENCEXP1, :DTVENCEXP2, :DISPPEREXP, :DTTERMINO, :CODCIDTRAB, :TRABOUTRAEMP, :CODGRUPOCTBZ, :NACIONALPAIS, " +
						":TITELEITORAL, :SECAOELEITORAL, :ZONAELEITORAL, ");

				sql.appendSql(" :NROPASSAPORTE, :EMISSORPPORTE, :UFPPORTE, :DTEMIPPORTE, :DTVALPPORTE, " +
						":TIPCERTIDAO, :NROCERTCIVIL, :CARTORIO, :NROLIVROREG, :NROFOLHAREG, " +
						":DTEMICERTCIVIL, :CODCIDCERTCIVIL, :NROC, :ORGAOOC, :DTEXPOC, :DTVALOC, " +
						":CODCARREIRA, :DTINIGRUPOHR, :CODCARGAHOR, :SEGDESEMPREGO, :CAGEDADM, ");

				sql.appendSql(" :SINDICALIZADO, :TEMCONTRIBSINDICAL, :SITSIND, :NRPROCTRAB, :REMUNBASE, :COMPSALARIO, " +
						":OBSVARIAVEL, :PERCPERIC, :PERCINSAL, :PERCADIANTAMENTO, :TIPRECEB, :DIASFERIAS, " +
						":TIPTAB, :PARTPAT, :PROVISAOFERIAS, :PROVISAO13, :TRABAPOSENT, :BLOQUEIABATIDAONLINE, " +
						":DISPENSAPONTO, :TIPPONTO, :TEMPOPARCIAL, :NUMCARTAOPONTO, ");

				sql.appendSql(" :OBJDET, :DTFIMCONTRINT, :INDNIF, :NIFBENEF, :POSSUIRRA, :QUEMPAGARRA, " +
						":NROPROCESSORRA, :INFOCOTA, :DTLAUDORRA, :SUSPEXPAFAST, :APRENDIZGRAVIDA, " +
						":APRENDCONTRIND, :DIRRECIPROCO, :MEI, :OPTFGTS, :DTOPTFGTS, :CODADMFGTSII, " +
						":CODADMFGTS, :CODPARC, :CODBCO, :CODAGE, :CODCTABCO, :TIPCONTA, :CTAFGTS, ");

				sql.appendSql(" :CODSAQ, :DTAVISOPREVIO, :REMUNERAMESANT, :DTAFASTAMENTO, " +
						":CAUSAAFAST, :AFASTFGTS, :AFASTRAIS, :NOMEARQHOMOLOGNET, :DTQUITACAO, " +
						":DIASAVISOPREVIO, :CODMADDEM, :NOVOEMPREGO, :SEMINTEGRAL, :COMPENSASABADO, " +
						":DTFIMQUARENTENA, :MTVDESLIGTSV, :NUPROCESSOJUD, :NUMPROCTSVE, :NRCERTOBITO, :INDCUMPRPARC, ");

				sql.appendSql(" :CONTTRABTEMP, :TPINSCTOMADOR, :NRINSCTOMADOR, :TPINSCESTABVINC, :NRINSCESTABVINC, :TPINCLCONTR, " +
						":CPFSUBSTITUIDO, :JUSTCONTR, :JUSTPRORR, :CNPJEMPCED, " +
						":MATRICULAEMPCED, :DTADMEMPCED, :CODCATEGTRABCEDIDO, :INFOONUS, :TPREGTRABCED, :TPREGPREVCED, :INDMV, :SITESOCIAL, :NMSOCIAL, :RECIBOESOCIAL, :MATRICULAOLD, :CADINI ");

				sql.appendSql(")");

			} else if ("edicao".equals(operacao)) {
				// CODEMP and CODFUNC appear only in the WHERE clause, so an edit never moves the
				// row to another key.
				sql.appendSql("UPDATE TFPFUN ");
				sql.appendSql("SET NOMEFUNC = :NOMEFUNC, SEXO = :SEXO, CPF = :CPF, PIS = :PIS, " +
						"RACAFUNCIONARIO = :RACAFUNCIONARIO, ESTADOCIVIL = :ESTADOCIVIL, NIVESC = :NIVESC, " +
						"DTNASC = :DTNASC, NACIONALIDADE = :NACIONALIDADE, CIDNASC = :CIDNASC, CODPAISNAC = :CODPAISNAC, NOMEMAE = :NOMEMAE, " +
						"NOMEPAI = :NOMEPAI, TIPDEFICIENCIA = :TIPDEFICIENCIA, OBSDEFICIENCIA = :OBSDEFICIENCIA, " +
						"TELEFONE = :TELEFONE, CELULAR = :CELULAR, EMAIL = :EMAIL, " +
						"NUMCPS = :NUMCPS, SERIECPS = :SERIECPS, UFCPS = :UFCPS, " +
						"DTCPS = :DTCPS, NRORIC = :NRORIC, ORGAORIC = :ORGAORIC, DTEMIRIC = :DTEMIRIC, ");

				// On update, a null CTPSDIGITAL keeps the stored value instead of clearing it.
				if (funcDto.getCtpsDigital() != null) {
					sql.appendSql(" CTPSDIGITAL = :CTPSDIGITAL, ");
				}

				// Transfer columns are rewritten only while PRIMEMPREGO is 'U'. For any other
				// value, the stored transfer data stay as they were.
				if (isTransferidoEmpInapta) {
					sql.appendSql(" DTTRANSFERENCIA = :DTTRANSFERENCIA, CODEMPORIG = :CODEMPORIG, CODFUNCORIG = :CODFUNCORIG, CNPJEMPANT = :CNPJEMPANT, ");
					sql.appendSql(" DTVINCEMPANT = :DTVINCEMPANT, MATRICULAEMPANT = :MATRICULAEMPANT, OBSEMPANT = :OBSEMPANT, ");
				}

				sql.appendSql(" CODCIDRIC = :CODCIDRIC, NROCNH = :NROCNH, PRIMEIRACNH = :PRIMEIRACNH, " +
						"VENCIMENTOCNH = :VENCIMENTOCNH, ORGAOCNH = :ORGAOCNH, DTEXPCNH = :DTEXPCNH, " +
						"UFCNH = :UFCNH, CATEGORIACNH = :CATEGORIACNH, IDENTIDADE = :IDENTIDADE, " +
						"ORGAORG = :ORGAORG, DTRG = :DTRG, UFRG = :UFRG, COMPLEMENTORG = :COMPLEMENTORG, " +
						"NRORESERVISTA = :NRORESERVISTA, CODEND = :CODEND, NUMEND = :NUMEND, COMPLEMENTO = :COMPLEMENTO, " +
						"CODBAI = :CODBAI, CODCID = :CODCID, CEP = :CEP, DTCHEGPAIS = :DTCHEGPAIS, NRONATURAL = :NRONATURAL, " +
						"DTNATURAL = :DTNATURAL, CASADOBR = :CASADOBR, FILHOSBR = :FILHOSBR, ");

				sql.appendSql(" CLASSTRABESTRANG = :CLASSTRABESTRANG, TMPRESIDTRABESTRANG = :TMPRESIDTRABESTRANG, " +
						"CONDINGESTRANG = :CONDINGESTRANG, RNE = :RNE, ORGAORNE = :ORGAORNE, DTEXPRNE = :DTEXPRNE, " +
						"DTVALPAIS = :DTVALPAIS, DTCADPIS =:DTCADPIS, MATRICULA = :MATRICULA, REGIMETRAB = :REGIMETRAB, " +
						"REGIME = :REGIME, DTADM = :DTADM, PRIMEMPREGO = :PRIMEMPREGO, INDADMISSAO = :INDADMISSAO, " +
						"REGIMEJOR = :REGIMEJOR, CODSIND = :CODSIND, CODCARGO = :CODCARGO, CODFUNCAO = :CODFUNCAO, " +
						"CODCATEG = :CODCATEG, SALBASE = :SALBASE, TIPSAL = :TIPSAL, VINCULO = :VINCULO, HORASSEM = :HORASSEM, " +
						"SITUACAO = :SITUACAO, CODDEP = :CODDEP, PERTENCEDP = :PERTENCEDP, REMUMINIMA = :REMUMINIMA, ");

				sql.appendSql(" CODEMPFUNCSUP = :CODEMPFUNCSUP, CODFUNCSUP = :CODFUNCSUP, CODCATEGESOCIAL = :CODCATEGESOCIAL, REPLIDER = :REPLIDER, ADERIMP927 = :ADERIMP927,  TEMDESCASSIST = :TEMDESCASSIST, ");

				sql.appendSql(" OBSERVACAOMP = :OBSERVACAOMP, HORASSEMCPU = :HORASSEMCPU, PERREDCPU = :PERREDCPU, AJUDACOMP = :AJUDACOMP, " +
						"SUSPCONTRATO = :SUSPCONTRATO, DTINICIORED = :DTINICIORED, DTFIMRED = :DTFIMRED, SALBASECPU = :SALBASECPU, " +
						"SALBASERED = :SALBASERED, HORASSEMRED = :HORASSEMRED, DTDEM = :DTDEM, DTVENCEXP1 = :DTVENCEXP1, " +
						"DTVENCEXP2 = :DTVENCEXP2, DISPPEREXP = :DISPPEREXP, DTTERMINO = :DTTERMINO, CODCIDTRAB = :CODCIDTRAB, " +
						"TRABOUTRAEMP = :TRABOUTRAEMP, CODGRUPOCTBZ = :CODGRUPOCTBZ, NACIONALPAIS = :NACIONALPAIS, " +
						"TITELEITORAL = :TITELEITORAL, SECAOELEITORAL = :SECAOELEITORAL, ZONAELEITORAL = :ZONAELEITORAL, ");

				sql.appendSql(" NROPASSAPORTE = :NROPASSAPORTE, EMISSORPPORTE = :EMISSORPPORTE, UFPPORTE = :UFPPORTE, " +
						"DTEMIPPORTE = :DTEMIPPORTE, DTVALPPORTE = :DTVALPPORTE, TIPCERTIDAO = :TIPCERTIDAO, " +
						"NROCERTCIVIL = :NROCERTCIVIL, CARTORIO = :CARTORIO, NROLIVROREG = :NROLIVROREG, " +
						"NROFOLHAREG = :NROFOLHAREG, DTEMICERTCIVIL = :DTEMICERTCIVIL, CODCIDCERTCIVIL = :CODCIDCERTCIVIL, " +
						"NROC = :NROC, ORGAOOC = :ORGAOOC, DTEXPOC = :DTEXPOC, DTVALOC = :DTVALOC, " +
						"CODCARREIRA = :CODCARREIRA, DTINIGRUPOHR = :DTINIGRUPOHR, " +
						"CODCARGAHOR = :CODCARGAHOR, SEGDESEMPREGO = :SEGDESEMPREGO, CAGEDADM = :CAGEDADM, ");

				sql.appendSql(" SINDICALIZADO = :SINDICALIZADO, TEMCONTRIBSINDICAL = :TEMCONTRIBSINDICAL, " +
						"SITSIND = :SITSIND, NRPROCTRAB = :NRPROCTRAB, REMUNBASE = :REMUNBASE, " +
						"COMPSALARIO = :COMPSALARIO, OBSVARIAVEL = :OBSVARIAVEL, PERCPERIC = :PERCPERIC, " +
						"PERCINSAL = :PERCINSAL, PERCADIANTAMENTO = :PERCADIANTAMENTO, TIPRECEB = :TIPRECEB, " +
						"DIASFERIAS = :DIASFERIAS, TIPTAB = :TIPTAB, PARTPAT = :PARTPAT, " +
						"PROVISAOFERIAS = :PROVISAOFERIAS, PROVISAO13 = :PROVISAO13, " +
						"TRABAPOSENT = :TRABAPOSENT, BLOQUEIABATIDAONLINE = :BLOQUEIABATIDAONLINE, " +
						"DISPENSAPONTO = :DISPENSAPONTO, TIPPONTO = :TIPPONTO, " +
						"TEMPOPARCIAL = :TEMPOPARCIAL, NUMCARTAOPONTO = :NUMCARTAOPONTO, ");

				sql.appendSql(" OBJDET = :OBJDET, DTFIMCONTRINT = :DTFIMCONTRINT, " +
						"INDNIF = :INDNIF, NIFBENEF = :NIFBENEF, POSSUIRRA = :POSSUIRRA, " +
						"QUEMPAGARRA = :QUEMPAGARRA, NROPROCESSORRA = :NROPROCESSORRA, " +
						"INFOCOTA = :INFOCOTA, DTLAUDORRA = :DTLAUDORRA, SUSPEXPAFAST = :SUSPEXPAFAST, " +
						"APRENDIZGRAVIDA = :APRENDIZGRAVIDA, APRENDCONTRIND = :APRENDCONTRIND, DIRRECIPROCO = :DIRRECIPROCO, " +
						"MEI = :MEI, OPTFGTS = :OPTFGTS, DTOPTFGTS = :DTOPTFGTS, CODADMFGTSII = :CODADMFGTSII, " +
						"CODADMFGTS = :CODADMFGTS, CODPARC = :CODPARC, CODBCO = :CODBCO, CODAGE = :CODAGE, CODCTABCO = :CODCTABCO, " +
						"TIPCONTA = :TIPCONTA, CTAFGTS = :CTAFGTS, ");

				sql.appendSql(" CODSAQ = :CODSAQ, DTAVISOPREVIO = :DTAVISOPREVIO, REMUNERAMESANT = :REMUNERAMESANT, " +
						"DTAFASTAMENTO = :DTAFASTAMENTO, CAUSAAFAST = :CAUSAAFAST, AFASTFGTS = :AFASTFGTS, " +
						"AFASTRAIS = :AFASTRAIS, NOMEARQHOMOLOGNET = :NOMEARQHOMOLOGNET, DTQUITACAO = :DTQUITACAO, " +
						"DIASAVISOPREVIO = :DIASAVISOPREVIO, CODMADDEM = :CODMADDEM, NOVOEMPREGO = :NOVOEMPREGO, " +
						"SEMINTEGRAL = :SEMINTEGRAL, COMPENSASABADO = :COMPENSASABADO, DTFIMQUARENTENA = :DTFIMQUARENTENA, " +
						"MTVDESLIGTSV = :MTVDESLIGTSV, NUPROCESSOJUD = :NUPROCESSOJUD, NUMPROCTSVE = :NUMPROCTSVE, " +
						"NRCERTOBITO = :NRCERTOBITO, INDCUMPRPARC = :INDCUMPRPARC, ");

				sql.appendSql(" CONTTRABTEMP = :CONTTRABTEMP, TPINSCTOMADOR = :TPINSCTOMADOR, " +
						"NRINSCTOMADOR = :NRINSCTOMADOR, TPINSCESTABVINC = :TPINSCESTABVINC, " +
						"NRINSCESTABVINC = :NRINSCESTABVINC, TPINCLCONTR = :TPINCLCONTR, " +
						"CPFSUBSTITUIDO = :CPFSUBSTITUIDO, JUSTCONTR = :JUSTCONTR, " +
						"JUSTPRORR = :JUSTPRORR, CNPJEMPCED = :CNPJEMPCED, " +
						"MATRICULAEMPCED = :MATRICULAEMPCED, DTADMEMPCED = :DTADMEMPCED, " +
						"CODCATEGTRABCEDIDO = :CODCATEGTRABCEDIDO, INFOONUS = :INFOONUS, " +
						"TPREGTRABCED = :TPREGTRABCED, TPREGPREVCED = :TPREGPREVCED, INDMV = :INDMV, " +
						"SITESOCIAL = :SITESOCIAL, NMSOCIAL = :NMSOCIAL, RECIBOESOCIAL= :RECIBOESOCIAL, MATRICULAOLD= :MATRICULAOLD, CADINI= :CADINI ");

				sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			}

			// One set of bindings serves both the INSERT and the UPDATE. CTPSDIGITAL is bound even
			// when its column was left out of the text; only the transfer values are bound
			// conditionally.
			sql.setNamedParameter("CODEMP", funcDto.getCodEmp());
			sql.setNamedParameter("CODFUNC", funcDto.getCodFunc());
			sql.setNamedParameter("NOMEFUNC", funcDto.getNomeFunc());
			sql.setNamedParameter("NMSOCIAL", funcDto.getNmSocial());
			sql.setNamedParameter("SEXO", funcDto.getSexo());
			sql.setNamedParameter("CPF", funcDto.getCpf());
			sql.setNamedParameter("PIS", funcDto.getPis());
			sql.setNamedParameter("RACAFUNCIONARIO", funcDto.getRacaFuncionario());
			sql.setNamedParameter("ESTADOCIVIL", funcDto.getEstadoCivil());
			sql.setNamedParameter("NIVESC", funcDto.getNivEsc());
			sql.setNamedParameter("DTNASC", funcDto.getDtNasc());
			sql.setNamedParameter("NACIONALIDADE", funcDto.getNacionalidade());
			sql.setNamedParameter("CIDNASC", funcDto.getCidNasc());
			sql.setNamedParameter("CODPAISNAC", funcDto.getCodPaisNac());
			sql.setNamedParameter("NOMEMAE", funcDto.getNomeMae());
			sql.setNamedParameter("NOMEPAI", funcDto.getNomePai());
			sql.setNamedParameter("NACIONALPAIS", funcDto.getNacionalPais());
			// TIPDEFICIENCIA is always written as 0, whatever the DTO holds.
			sql.setNamedParameter("TIPDEFICIENCIA", 0);
			sql.setNamedParameter("OBSDEFICIENCIA", funcDto.getObsDeficiencia());
			sql.setNamedParameter("TELEFONE", funcDto.getTelefone());
			sql.setNamedParameter("CELULAR", funcDto.getCelular());
			sql.setNamedParameter("EMAIL", funcDto.getEmail());
			sql.setNamedParameter("NUMCPS", funcDto.getNumCps());
			sql.setNamedParameter("SERIECPS", funcDto.getSerieCps());
			sql.setNamedParameter("CTPSDIGITAL", funcDto.getCtpsDigital());
			sql.setNamedParameter("UFCPS", funcDto.getUfCps());
			sql.setNamedParameter("DTCPS", funcDto.getDtCps());
			sql.setNamedParameter("NRORIC", funcDto.getNroRic());
			sql.setNamedParameter("ORGAORIC", funcDto.getOrgaoRic());
			sql.setNamedParameter("DTEMIRIC", funcDto.getDtemiRic());
			sql.setNamedParameter("CODCIDRIC", funcDto.getCodcidRic());
			sql.setNamedParameter("NROCNH", funcDto.getNroCnh());
			sql.setNamedParameter("PRIMEIRACNH", funcDto.getPrimeiraCnh());
			sql.setNamedParameter("VENCIMENTOCNH", funcDto.getVencimentoCnh());
			sql.setNamedParameter("ORGAOCNH", funcDto.getOrgaoCnh());
			sql.setNamedParameter("DTEXPCNH", funcDto.getDtexpCnh());
			sql.setNamedParameter("UFCNH", funcDto.getUfCnh());
			sql.setNamedParameter("CATEGORIACNH", funcDto.getCategoriaCnh());
			sql.setNamedParameter("IDENTIDADE", funcDto.getIdentidade());
			sql.setNamedParameter("ORGAORG", funcDto.getOrgaoRg());
			sql.setNamedParameter("DTRG", funcDto.getDtRg());
			sql.setNamedParameter("UFRG", funcDto.getUfRg());
			sql.setNamedParameter("COMPLEMENTORG", funcDto.getComplementoRg());
			sql.setNamedParameter("NRORESERVISTA", funcDto.getNroReservista());
			sql.setNamedParameter("TITELEITORAL", funcDto.getTitEleitoral());
			sql.setNamedParameter("SECAOELEITORAL", funcDto.getSecaoEleitoral());
			sql.setNamedParameter("ZONAELEITORAL", funcDto.getZonaEleitoral());
			sql.setNamedParameter("NROPASSAPORTE", funcDto.getNroPassaporte());
			sql.setNamedParameter("EMISSORPPORTE", funcDto.getEmissorPporte());
			sql.setNamedParameter("UFPPORTE", funcDto.getUfPporte());
			sql.setNamedParameter("DTEMIPPORTE", funcDto.getDtEmiPporte());
			sql.setNamedParameter("DTVALPPORTE", funcDto.getDtValPporte());
			sql.setNamedParameter("TIPCERTIDAO", funcDto.getTipCertidao());
			sql.setNamedParameter("NROCERTCIVIL", funcDto.getNroCertCivil());
			sql.setNamedParameter("CARTORIO", funcDto.getCartorio());
			sql.setNamedParameter("NROLIVROREG", funcDto.getNroLivroReg());
			sql.setNamedParameter("NROFOLHAREG", funcDto.getNroFolhaReg());
			sql.setNamedParameter("DTEMICERTCIVIL", funcDto.getDtEmiCertCivil());
			sql.setNamedParameter("CODCIDCERTCIVIL", funcDto.getCodCidCertCivil());
			sql.setNamedParameter("NROC", funcDto.getNroc());
			sql.setNamedParameter("ORGAOOC", funcDto.getOrgaooc());
			sql.setNamedParameter("DTEXPOC", funcDto.getDtExpoc());
			sql.setNamedParameter("DTVALOC", funcDto.getDtValoc());
			sql.setNamedParameter("CODEND", funcDto.getCodEnd());
			sql.setNamedParameter("NUMEND", funcDto.getNumEnd());
			sql.setNamedParameter("COMPLEMENTO", funcDto.getComplemento());
			sql.setNamedParameter("CODBAI", funcDto.getCodBai());
			sql.setNamedParameter("CODCID", funcDto.getCodCid());
			sql.setNamedParameter("CEP", funcDto.getCep());
			sql.setNamedParameter("DTCHEGPAIS", funcDto.getDtChegPais());
			sql.setNamedParameter("NRONATURAL", funcDto.getNroNatural());
			sql.setNamedParameter("DTNATURAL", funcDto.getDtNatural());
			sql.setNamedParameter("CASADOBR", funcDto.getCasadoBr());
			sql.setNamedParameter("FILHOSBR", funcDto.getFilhosBr());
			sql.setNamedParameter("CLASSTRABESTRANG", funcDto.getClassTrabEstrang());
			sql.setNamedParameter("TMPRESIDTRABESTRANG", funcDto.getTmpResidTrabEstrang());
			sql.setNamedParameter("CONDINGESTRANG", funcDto.getCondingEstrang());
			sql.setNamedParameter("RNE", funcDto.getRne());
			sql.setNamedParameter("ORGAORNE", funcDto.getOrgaoRne());
			sql.setNamedParameter("DTEXPRNE", funcDto.getDtexpRne());
			sql.setNamedParameter("DTVALPAIS", funcDto.getDtValPais());
			sql.setNamedParameter("DTCADPIS", funcDto.getDtCadPis());
			sql.setNamedParameter("MATRICULA", funcDto.getMatricula());
			sql.setNamedParameter("REGIMETRAB", funcDto.getRegimeTrab());
			sql.setNamedParameter("REGIME", funcDto.getRegime());
			sql.setNamedParameter("CODCATEGESOCIAL", funcDto.getCodCategEsocial());
			sql.setNamedParameter("SITESOCIAL", funcDto.getSiteSocial());
			sql.setNamedParameter("DTADM", funcDto.getDtAdm());
			sql.setNamedParameter("DTDEM", funcDto.getDtDem());
			sql.setNamedParameter("PRIMEMPREGO", funcDto.getPrimEmprego());
			sql.setNamedParameter("INDADMISSAO", funcDto.getIndAdmissao());
			sql.setNamedParameter("REGIMEJOR", funcDto.getRegimeJor());
			sql.setNamedParameter("CODSIND", funcDto.getCodSind());
			sql.setNamedParameter("CODCARGO", funcDto.getCodCargo());
			sql.setNamedParameter("CODFUNCAO", funcDto.getCodFuncao());
			sql.setNamedParameter("CODCATEG", funcDto.getCodCateg());
			sql.setNamedParameter("SALBASE", funcDto.getSalBase());
			sql.setNamedParameter("TIPSAL", funcDto.getTipSal());
			sql.setNamedParameter("VINCULO", funcDto.getVinculo());
			sql.setNamedParameter("HORASSEM", funcDto.getHorasSem());
			sql.setNamedParameter("SITUACAO", funcDto.getSituacao());
			sql.setNamedParameter("CODDEP", funcDto.getCodDep());
			sql.setNamedParameter("PERTENCEDP", funcDto.getPertenceDp());
			sql.setNamedParameter("REPLIDER", funcDto.getRepLider());
			sql.setNamedParameter("REMUMINIMA", funcDto.getRemuMinima());
			sql.setNamedParameter("CODEMPFUNCSUP", funcDto.getCodEmpFuncSup());
			sql.setNamedParameter("CODFUNCSUP", funcDto.getCodFuncSup());
			sql.setNamedParameter("ADERIMP927", funcDto.getAderimp927());
			sql.setNamedParameter("TEMDESCASSIST", funcDto.getTemDescAssist());
			sql.setNamedParameter("CODCARREIRA", funcDto.getCodCarreira());
			sql.setNamedParameter("DTINIGRUPOHR", funcDto.getDtIniGrupoHr());
			sql.setNamedParameter("CODCARGAHOR", funcDto.getCodCargaHor());
			sql.setNamedParameter("SEGDESEMPREGO", funcDto.getSegDesemprego());
			sql.setNamedParameter("CAGEDADM", funcDto.getCagedAdm());
			sql.setNamedParameter("SINDICALIZADO", funcDto.getSindicalizado());
			sql.setNamedParameter("TEMCONTRIBSINDICAL", funcDto.getTemContribSindical());
			sql.setNamedParameter("SITSIND", funcDto.getSitSind());
			sql.setNamedParameter("NRPROCTRAB", funcDto.getNrProcTrab());
			sql.setNamedParameter("REMUNBASE", funcDto.getRemunBase());
			sql.setNamedParameter("COMPSALARIO", funcDto.getCompSalario());
			sql.setNamedParameter("OBSVARIAVEL", funcDto.getObsVariavel());
			sql.setNamedParameter("PERCPERIC", funcDto.getPercPeric());
			sql.setNamedParameter("PERCINSAL", funcDto.getPercInsal());
			sql.setNamedParameter("PERCADIANTAMENTO", funcDto.getPercAdiantamento());
			sql.setNamedParameter("TIPRECEB", funcDto.getTipReceb());
			sql.setNamedParameter("DIASFERIAS", funcDto.getDiasFerias());
			sql.setNamedParameter("TIPTAB", funcDto.getTipTab());
			sql.setNamedParameter("PARTPAT", funcDto.getPartPat());
			sql.setNamedParameter("PROVISAOFERIAS", funcDto.getProvisaoFerias());
			sql.setNamedParameter("PROVISAO13", funcDto.getProvisao13());
			sql.setNamedParameter("TRABAPOSENT", funcDto.getTrabAposent());
			sql.setNamedParameter("BLOQUEIABATIDAONLINE", funcDto.getBloqueiaBatidaOnline());
			sql.setNamedParameter("DISPENSAPONTO", funcDto.getDispensaPonto());
			sql.setNamedParameter("TIPPONTO", funcDto.getTipPonto());
			sql.setNamedParameter("TEMPOPARCIAL", funcDto.getTempoParcial());
			sql.setNamedParameter("NUMCARTAOPONTO", funcDto.getNumCartaoPonto());
			sql.setNamedParameter("OBJDET", funcDto.getObjDet());
			sql.setNamedParameter("DTFIMCONTRINT", funcDto.getDtFimContrInt());
			sql.setNamedParameter("INDNIF", funcDto.getIndNif());
			sql.setNamedParameter("NIFBENEF", funcDto.getNifBenef());
			sql.setNamedParameter("POSSUIRRA", funcDto.getPossuiRra());
			sql.setNamedParameter("QUEMPAGARRA", funcDto.getQuempagaRra());
			sql.setNamedParameter("NROPROCESSORRA", funcDto.getNroProcessoRra());
			sql.setNamedParameter("INFOCOTA", funcDto.getInfoCota());
			sql.setNamedParameter("DTLAUDORRA", funcDto.getDtLaudoRra());
			sql.setNamedParameter("SUSPEXPAFAST", funcDto.getSuspexpAfast());
			sql.setNamedParameter("APRENDIZGRAVIDA", funcDto.getAprendizGravida());
			sql.setNamedParameter("APRENDCONTRIND", funcDto.getAprendContrind());
			sql.setNamedParameter("DIRRECIPROCO", funcDto.getDirReciproco());
			sql.setNamedParameter("MEI", funcDto.getMei());
			sql.setNamedParameter("OPTFGTS", funcDto.getOptFgts());
			sql.setNamedParameter("DTOPTFGTS", funcDto.getDtoptFgts());
			sql.setNamedParameter("CODADMFGTSII", funcDto.getCodadmFgtsii());
			sql.setNamedParameter("CODADMFGTS", funcDto.getCodadmFgts());
			sql.setNamedParameter("CODPARC", funcDto.getCodParc());
			sql.setNamedParameter("OBSERVACAOMP", funcDto.getObservacaoMp());
			sql.setNamedParameter("SALBASECPU", funcDto.getSalBaseCpu());
			sql.setNamedParameter("SALBASERED", funcDto.getSalBaseRed());
			sql.setNamedParameter("HORASSEMRED", funcDto.getHorasSemRed());
			sql.setNamedParameter("HORASSEMCPU", funcDto.getHorasSemCpu());
			sql.setNamedParameter("PERREDCPU", funcDto.getPerredCpu());
			sql.setNamedParameter("AJUDACOMP", funcDto.getAjudaComp());
			sql.setNamedParameter("SUSPCONTRATO", funcDto.getSuspContrato());
			sql.setNamedParameter("DTINICIORED", funcDto.getDtInicioRed());
			sql.setNamedParameter("DTFIMRED", funcDto.getDtFimRed());
			sql.setNamedParameter("DTVENCEXP1", funcDto.getDtVencExp1());
			sql.setNamedParameter("DTVENCEXP2", funcDto.getDtVencExp2());
			sql.setNamedParameter("DISPPEREXP", funcDto.getDispPerExp());
			sql.setNamedParameter("DTTERMINO", funcDto.getDtTermino());
			sql.setNamedParameter("CODCIDTRAB", funcDto.getCodCidTrab());
			sql.setNamedParameter("TRABOUTRAEMP", funcDto.getTrabOutraEmp());
			sql.setNamedParameter("CODGRUPOCTBZ", funcDto.getCodGrupoCtbz());
			sql.setNamedParameter("CODBCO", funcDto.getCodBco());
			sql.setNamedParameter("CODAGE", funcDto.getCodAge());
			sql.setNamedParameter("CODCTABCO", funcDto.getCodCtaBco());
			sql.setNamedParameter("TIPCONTA", funcDto.getTipConta());
			sql.setNamedParameter("CTAFGTS", funcDto.getCtaFgts());
			sql.setNamedParameter("CODSAQ", funcDto.getCodSaq());
			sql.setNamedParameter("DTAVISOPREVIO", funcDto.getDtAvisoPrevio());
			sql.setNamedParameter("REMUNERAMESANT", funcDto.getRemuneraMesAnt());
			sql.setNamedParameter("DTAFASTAMENTO", funcDto.getDtAfastamento());
			sql.setNamedParameter("CAUSAAFAST", funcDto.getCausaAfast());
			sql.setNamedParameter("AFASTFGTS", funcDto.getAfastFgts());
			sql.setNamedParameter("AFASTRAIS", funcDto.getAfastRais());
			sql.setNamedParameter("NOMEARQHOMOLOGNET", funcDto.getNomeArqHomologNet());
			sql.setNamedParameter("DTQUITACAO", funcDto.getDtQuitacao());
			sql.setNamedParameter("DIASAVISOPREVIO", funcDto.getDiasAvisoPrevio());
			sql.setNamedParameter("CODMADDEM", funcDto.getCodMadDem());
			sql.setNamedParameter("NOVOEMPREGO", funcDto.getNovoEmprego());
			sql.setNamedParameter("SEMINTEGRAL", funcDto.getSemIntegral());
			sql.setNamedParameter("COMPENSASABADO", funcDto.getCompensaSabado());
			sql.setNamedParameter("DTFIMQUARENTENA", funcDto.getDtFimQuarentena());
			sql.setNamedParameter("MTVDESLIGTSV", funcDto.getMtvDesligtsv());
			sql.setNamedParameter("NUPROCESSOJUD", funcDto.getNuProcessoJud());
			sql.setNamedParameter("NUMPROCTSVE", funcDto.getNumProctsve());
			sql.setNamedParameter("NRCERTOBITO", funcDto.getNrCertObito());
			sql.setNamedParameter("INDCUMPRPARC", funcDto.getIndCumprParc());

			// Transfer values are bound only under the same condition that added their columns and
			// placeholders above.
			if (isTransferidoEmpInapta) {
				sql.setNamedParameter("DTTRANSFERENCIA", funcDto.getDtTransferencia());
				sql.setNamedParameter("CODEMPORIG", funcDto.getCodEmpOrig());
				sql.setNamedParameter("CODFUNCORIG", funcDto.getCodFuncOrig());
				sql.setNamedParameter("CNPJEMPANT", funcDto.getCnpjEmpAnt());
				sql.setNamedParameter("DTVINCEMPANT", funcDto.getDtIniVincEmpAnt());
				sql.setNamedParameter("MATRICULAEMPANT", funcDto.getMatriculaEmpAnt());
				sql.setNamedParameter("OBSEMPANT", funcDto.getObsEmpAnt());
			}

			sql.setNamedParameter("CONTTRABTEMP", funcDto.getContTrabTemp());
			sql.setNamedParameter("TPINSCTOMADOR", funcDto.getTpInscTomador());
			sql.setNamedParameter("NRINSCTOMADOR", funcDto.getNrInscTomador());
			sql.setNamedParameter("TPINSCESTABVINC", funcDto.getTpInscesTabVinc());
			sql.setNamedParameter("NRINSCESTABVINC", funcDto.getNrInscesTabVinc());
			sql.setNamedParameter("TPINCLCONTR", funcDto.getTpInclContr());
			sql.setNamedParameter("CPFSUBSTITUIDO", funcDto.getCpfSubstituido());
			sql.setNamedParameter("JUSTCONTR", funcDto.getJustContr());
			sql.setNamedParameter("JUSTPRORR", funcDto.getJustProrr());
			sql.setNamedParameter("INDMV", funcDto.getIndmv());
			sql.setNamedParameter("CNPJEMPCED", funcDto.getCnpjEmpCed());
			sql.setNamedParameter("MATRICULAEMPCED", funcDto.getMatriculaEmpCed());
			sql.setNamedParameter("DTADMEMPCED", funcDto.getDtAdmEmpCed());
			sql.setNamedParameter("CODCATEGTRABCEDIDO", funcDto.getCodCategTrabCedido());
			sql.setNamedParameter("INFOONUS", funcDto.getInfoOnus());
			sql.setNamedParameter("TPREGTRABCED", funcDto.getTpRegTrabCed());
			sql.setNamedParameter("TPREGPREVCED", funcDto.getTpregPrevCed());
			sql.setNamedParameter("RECIBOESOCIAL", funcDto.getReciboEsocial());
			sql.setNamedParameter("MATRICULAOLD", funcDto.getMatriculaOld());
			sql.setNamedParameter("CADINI", funcDto.getCadIni());

			// The row is written before the photo is handled, so an exception from saveFoto comes
			// after the INSERT or UPDATE has already executed.
			sql.executeUpdate();

			// When the DTO carries an image, saveFoto receives it along with the employee keys,
			// and its return value replaces funcDto's imagem, which the caller sees after the
			// method returns.
			if (!StringUtils.isEmpty(funcDto.getImagem())) {
				funcDto.setImagem(FileUtils.saveFoto(funcDto.getImagem(), funcDto.getCodEmp(), funcDto.getCodFunc()));
			}
		} finally {
			// There is no catch block: failures propagate unchanged, and this finally still
			// releases the statement.
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Inserts one TFPFER row for the employee starting at dtAdm, unless the employee's vinculo
	 * appears in the FPSEMFERIAS parameter. The row covers one year from dtAdm, has SEQUENCIA 1
	 * and 30 days, and sets both flags to 'N'. A second call for the same employee issues the same
	 * INSERT with SEQUENCIA 1 again.
	 */
	public void persistirFerias(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal vinculo, Timestamp dtAdm) throws Exception {
		// FPSEMFERIAS is read as text and searched below for the vinculo code; a null parameter is
		// treated as an empty string, which no non-empty code can match.
		String vinculosSemFerias = (String) FolhaUtils.getParameterByKey("FPSEMFERIAS");
		String vinculoString = "";

		if (vinculosSemFerias == null) {
			vinculosSemFerias = "";
		}

		if (vinculo != null) {
			// BigDecimal.toString is used as is, so the match is textual: a vinculo with scale,
			// such as 1.0, is searched for as '1.0', not '1'.
			vinculoString = vinculo.toString();
		}

		// The lookarounds require that no digit touches the code on either side, so it must match
		// as a whole number. Example: with FPSEMFERIAS '12,30', vinculo 1 finds no match because
		// its '1' is followed by '2', so the row is inserted; vinculo 30 matches, so nothing is
		// inserted. A null vinculo becomes an empty string and always inserts through the second
		// condition.
		if (!Pattern.compile("(?<!\\d)" + Pattern.quote(vinculoString) + "(?!\\d)").matcher(vinculosSemFerias).find() || "".equals(vinculoString)) {
			NativeSql sqlFerias = null;
			try {
				sqlFerias = new NativeSql(jdbc);
				sqlFerias.appendSql("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, DIGITADO, ATUALFERGOZ, NUMDIASFER) VALUES ");
				// NUMDIASFER is the literal 30 in the SQL text rather than a bound parameter.
				sqlFerias.appendSql("(:CODEMP, :CODFUNC, :DTINIAQUI, :SEQUENCIA, :DTFINAQUI, :DIGITADO, :ATUALFERGOZ, 30) ");
				sqlFerias.setNamedParameter("CODEMP", codEmp);
				sqlFerias.setNamedParameter("CODFUNC", codFunc);
				sqlFerias.setNamedParameter("DTINIAQUI", dtAdm);
				// SEQUENCIA is fixed at 1; no lookup of existing periods is made.
				sqlFerias.setNamedParameter("SEQUENCIA", 1);
				// DTFINAQUI is dtAdm moved forward one year by TimeUtils.dataAddYear, so the
				// period spans exactly one year from admission.
				sqlFerias.setNamedParameter("DTFINAQUI", TimeUtils.dataAddYear(dtAdm, 1));
				sqlFerias.setNamedParameter("DIGITADO", "N");
				sqlFerias.setNamedParameter("ATUALFERGOZ", "N");

				sqlFerias.executeUpdate();
			} catch (Exception e) {
				throw e;
			} finally {
				NativeSql.releaseResources(sqlFerias);
			}
		}
	}
}
