/*
 * Imports the rows of a spreadsheet into a database table whose name starts with TFP, and builds
 * the lists a caller needs to map sheet columns to table fields. getTabelasFolha lists the
 * candidate tables. getCamposDaTabela describes a table's fields by merging the data dictionary
 * with database metadata. getListaLabelsPlanilha pairs each header cell with the field of the same
 * name. importarPlanilha takes that mapping, orders it and passes it to importar, which converts,
 * validates, optionally completes address codes from the CEP, and inserts each row in its own
 * transaction. Both spreadsheet readers use the same planilha.xlsx in the JVM temp directory,
 * which importarPlanilha deletes, so the header must be read first.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.PesquisaCepHelper;
import br.com.meldaria.pes.model.folha.domain.CampoTabela;
import br.com.meldaria.pes.model.folha.domain.DadosTabela;
import br.com.meldaria.pes.model.folha.domain.PlanilhaTabela;
import br.com.meldaria.pes.model.folha.domain.Tabela;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.importador.ImportadorValidador;
import br.com.meldaria.pes.model.folha.importador.ImportadorValidadorUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ImportadorFolhaHelper {
	/**
	 * Appended to every file-format error message in this class so the user is pointed to the help
	 * page on saving spreadsheets.
	 */
	private static String linkDocImportacao = "https://docs.example/importacao-planilhas";

	/**
	 * Lists every TDDTAB entry whose name starts with TFP as Tabela JSON objects, running the
	 * query through a FolhaSqlProvider configured from jsonInfo and the database dialect. The
	 * result is wrapped in a success object under the key "tabelas".
	 */
	public static JsonObject getTabelasFolha(JdbcWrapper jdbc, JsonObject jsonInfo) throws Exception {

		JsonArray tabelas = null;
		JsonObject result = null;
		String query = "SELECT NOMETAB, DESCRTAB FROM TDDTAB WHERE NOMETAB LIKE 'TFP%'";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			// The provider is told to use the query as a sub-select, so the final SQL comes from
			// getNativeSql rather than from the plain query string.
			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();
			sqlProvider.setSqlStatement(query);

			sql = sqlProvider.getNativeSql(jdbc);

			rs = sql.executeQuery();

			tabelas = new JsonArray();
			while (rs.next()) {
				Tabela tabela = new Tabela();
				tabela.setNomeTab(rs.getString("NOMETAB"));
				tabela.setDescrTab(rs.getString("DESCRTAB"));
				tabelas.add(tabela.toJson());
			}
			result = FolhaReturnObject.createSuccessReturnObject("tabelas", tabelas, sqlProvider);

		} catch(IOException e) {
			e.printStackTrace();
			// An IOException is registered under code PES_E00780 with the importer's file-format
			// message; any other exception is printed and rethrown unchanged.
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00780", new Exception("Formato de arquivo #não reconhecido pelo importador#. Para mais detalhes sobre o erro e correção acesse ¶Como editar e salvar planilhas para que o sistema consiga importar|"+linkDocImportacao+"¶"));
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// A failure while closing the result set is only printed, so the NativeSql resources
			// are still released afterwards.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

	/**
	 * Describes the non-calculated fields of nomeTab as CampoTabela JSON objects. For each field,
	 * the name, description and type come from TDDCAM, and the not-null and default flags come
	 * from the physical table's metadata.
	 */
	public static JsonArray getCamposDaTabela(String nomeTab, JdbcWrapper jdbc) throws Exception {
		JsonArray campos = null;
		String query = "SELECT NOMECAMPO, DESCRCAMPO, TIPCAMPO FROM TDDCAM WHERE NOMETAB = :NOMETAB AND CALCULADO = 'N'";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			// Loaded before the dictionary query so each dictionary row can be matched against the
			// columns the database declares NOT NULL.
			Map<String, CampoTabela> camposNotNull = getCamposNotNullTabela(nomeTab, jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("NOMETAB", nomeTab);

			rs = sql.executeQuery();

			campos = new JsonArray();
			while (rs.next()) {
				CampoTabela campo = new CampoTabela();
				String nomeCampo =  rs.getString("NOMECAMPO");
				String descricao = rs.getString("DESCRCAMPO");
				// Rows with a null NOMECAMPO are skipped and produce no entry.
				if (nomeCampo != null) {
					nomeCampo = nomeCampo.toUpperCase().trim();
					
					// For a NOT NULL column, the metadata object is reused, so its type is the
					// letter from convertColumnType rather than TDDCAM's TIPCAMPO. Only the
					// description is copied in. The lookup uses the upper-cased, trimmed
					// dictionary name against the column name as the driver reports it.
					if (camposNotNull.get(nomeCampo) != null) {
						campo = camposNotNull.get(nomeCampo);
						campo.setDescrCampo(descricao);
					} else {
						campo.setNomeCampo(nomeCampo);
						campo.setDescrCampo(descricao);
						campo.setTipCampo(rs.getString("TIPCAMPO"));
						campo.setNotNull(false);
					}
					campos.add(campo.toJson());
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00781", new Exception("Formato de arquivo #não reconhecido pelo importador#. Para mais detalhes sobre o erro e correção acesse ¶Como editar e salvar planilhas para que o sistema consiga importar|"+linkDocImportacao+"¶"));
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return campos;
	}
	
	/**
	 * Maps a database type name to the importer's one-letter type. For example, VARCHAR2 and MONEY
	 * become "S", NUMBER becomes "I", and TIMESTAMP becomes "D". Any other name, such as BLOB,
	 * yields "", which matches no conversion branch in obterValoresPlanilha.
	 */
	private static String convertColumnType(String clType) {
		if ("MONEY".equals(clType) || "VARCHAR".equals(clType) || "VARCHAR2".equals(clType) || "CHAR".equals(clType)
				|| "TEXT".equals(clType)) {
			return "S";
		} else if ("NUMBER".equals(clType) || "FLOAT".equals(clType) || "NUMERIC".equals(clType) 
				|| "INT".equals(clType) || "SMALLINT".equals(clType)) {
			return "I";
		} else if ("DATE".equals(clType) || "TIMESTAMP".equals(clType) || "DATETIME".equals(clType)) {
			return "D";
		}
		return "";
	}

	/**
	 * Reads the first row of the first sheet of the temp spreadsheet and returns one entry per
	 * header cell. Each entry holds a 1-based "ordem", the upper-cased, trimmed label, the table
	 * field with exactly that name (or none), and "ignorar" false. This is the same shape
	 * importarPlanilha expects in ordemCamposTipos.
	 */
	public static JsonArray getListaLabelsPlanilha(String tabela, JdbcWrapper jdbc) throws Exception {
		JsonArray result = new JsonArray();
		File planilhaFile = null;
		Workbook workbook = null;
		Sheet datatypeSheet = null;
		Cell currentCell = null;
		try {
			planilhaFile = new File(System.getProperty("java.io.tmpdir") + "/planilha.xlsx");
			
			JsonArray camposTabela = getCamposDaTabela(tabela, jdbc);
			Map<String, JsonObject> camposMap = new HashMap<>();
			for (JsonElement e : camposTabela) {
				JsonObject campoTabela = e.getAsJsonObject();
				String nomeCampo = JsonUtils.getString(campoTabela, "nomeCampo");
				camposMap.put(nomeCampo, campoTabela);
			}

			workbook = WorkbookFactory.create(planilhaFile);
			datatypeSheet = workbook.getSheetAt(0);

			Iterator<Row> iterator = datatypeSheet.iterator();

			int campo = 1;
			if (iterator.hasNext()) {
				Row currentRow = iterator.next();
				Iterator<Cell> cellIterator = currentRow.iterator();

				while (cellIterator.hasNext()) {
					JsonObject cel = new JsonObject();
					currentCell = cellIterator.next();
					// Header cells are read as text; a numeric header cell makes
					// getStringCellValue throw, and that exception is printed and rethrown.
					String label = currentCell.getStringCellValue();
					if (label != null) {						
						label = label.toUpperCase().trim();
					} else {
						label = "";
					}
					cel.addProperty("ordem", campo);
					cel.addProperty("labelPlanilha", label);
					// When no field is named like the label, a null is added, which Gson stores as
					// a JSON null for "campoRelacionado".
					cel.add("campoRelacionado", camposMap.get(label));
					cel.addProperty("ignorar", false);
					
					result.add(cel);
					campo++;
				}

			}
		} catch(IOException e) {
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00782", new Exception("Formato de arquivo #não reconhecido pelo importador#. Para mais detalhes sobre o erro e correção acesse ¶Como editar e salvar planilhas para que o sistema consiga importar|"+linkDocImportacao+"¶"));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			planilhaFile = null;
			workbook = null;
			datatypeSheet = null;
			currentCell = null;
		}
		return result;
	}

	/**
	 * Finds the NOT NULL columns of a table by running SELECT * and reading only the result-set
	 * metadata. Rows are not consumed. The table name is upper-cased and checked by
	 * validarIdentificador before being concatenated into the SQL.
	 */
	private static Map<String, CampoTabela> getCamposNotNullTabela(String nomeTab, JdbcWrapper jdbc) throws Exception {
		Map<String, CampoTabela> camposNotNull = null;
		String query = "SELECT * FROM " + validarIdentificador(nomeTab.toUpperCase());
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			rs = sql.executeQuery();

			ResultSetMetaData md = rs.getMetaData();
			final int nroColunas = md.getColumnCount();
			camposNotNull = new HashMap<>();
			List<String> camposDefault = getCamposDefault(nomeTab, jdbc);
			for (int i = 1; i <= nroColunas; i++) {
				// Only columnNoNulls counts; columns whose nullability the driver reports as
				// unknown are treated as nullable and left out of the map.
				boolean notNull = md.isNullable(i) == ResultSetMetaData.columnNoNulls;
				if (notNull) {
					String tipo = md.getColumnTypeName(i).toUpperCase();
					String tipoPlanilha = convertColumnType(tipo);
					String nomeCampo = md.getColumnName(i);
					CampoTabela campo = new CampoTabela();
					campo.setNomeCampo(nomeCampo);
					campo.setTipCampo(tipoPlanilha);
					campo.setNotNull(notNull);
					// The default flag is set when getCamposDefault found a non-empty COLUMN_DEF
					// for the column, compared in upper case.
					campo.setValueDefault(camposDefault.contains(nomeCampo.toUpperCase()));
					camposNotNull.put(nomeCampo, campo);
					
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00783", new Exception("Formato de arquivo #não reconhecido pelo importador#. Para mais detalhes sobre o erro e correção acesse ¶Como editar e salvar planilhas para que o sistema consiga importar|"+linkDocImportacao+"¶"));
		}catch (Exception e) {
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
		return camposNotNull;
	}

	/**
	 * Collects the upper-cased names of the columns of nomeTab that declare a default value, using
	 * JDBC DatabaseMetaData. The result set is always closed in the finally block.
	 */
	private static List<String> getCamposDefault(String nomeTab, JdbcWrapper jdbc) throws SQLException {
		List<String> camposDefault = new ArrayList<>();
		ResultSet rset  = null;
		try {
		Connection conn = jdbc.getConnection();
		DatabaseMetaData dmd = conn.getMetaData();
		// The schema pattern is the connection's user name and the table name is upper-cased, so
		// only the table as seen in the current user's schema is searched.
		rset = dmd.getColumns(null, dmd.getUserName(), nomeTab.toUpperCase(), null);
		
		while(rset.next()) {
			// Both null and empty COLUMN_DEF values count as "no default".
			if(StringUtils.getEmptyAsNull(rset.getString("COLUMN_DEF")) != null) {
				camposDefault.add(rset.getString("COLUMN_NAME").toUpperCase());
			}
		}
	} finally {
		JdbcUtils.closeResultSet(rset);
	}
		return camposDefault;
	}


	/**
	 * Turns the caller's column mapping into a PlanilhaTabela list in sheet-column order and
	 * imports the temp spreadsheet with it. Returns the accumulated row errors. The temp file is
	 * deleted whether the import succeeds or fails.
	 */
	public static JsonArray importarPlanilha(String tabela, JsonArray ordemCamposTipos, boolean pularPrimeiraLinha, Integer tipoConsultaCep) throws Exception {

		JsonArray errors = new JsonArray();
		File planilhaFile = null;
		try {
			planilhaFile = new File(System.getProperty("java.io.tmpdir") + "/planilha.xlsx");

			List<String> colunas = new ArrayList<>();
			Map<String, String> tiposColuna = new HashMap<>();
			List<PlanilhaTabela> campos = new ArrayList<>();

			// Sorting by "ordem" matters because obterValoresPlanilha pairs list position i with
			// sheet column i.
			JsonArray camposOrdenados = ordenarCamposTipos(ordemCamposTipos);

			Iterator<JsonElement> iterator = camposOrdenados.iterator();
			while(iterator.hasNext()) {
				String coluna = null;
				String tipo = null;
				boolean valorObrigatorio = false;
				boolean valorDefault = false;
				JsonObject obj = iterator.next().getAsJsonObject();

				JsonObject objCampoRelacionado = JsonUtils.getJsonObject(obj, "campoRelacionado");
				boolean ignorar = JsonUtils.getBoolean(obj, "ignorar");

				// A mapped column takes its field name, type and not-null/default flags from the
				// related field. An unmapped column uses its own label as the column name with
				// type "S". Unless it is ignored, the label is then used as a column in the
				// INSERT.
				if (objCampoRelacionado != null) {
					coluna = JsonUtils.getString(objCampoRelacionado, "nomeCampo");
					tipo = JsonUtils.getString(objCampoRelacionado, "tipCampo");
					valorObrigatorio = JsonUtils.getBoolean(objCampoRelacionado, "notNull");
					valorDefault = JsonUtils.getBoolean(objCampoRelacionado, "hasValueDefault");

				} else {
					coluna = JsonUtils.getString(obj, "labelPlanilha");
					tipo = "S";
				}
				PlanilhaTabela aux = new PlanilhaTabela(coluna, tipo, ignorar, valorObrigatorio, valorDefault);
				campos.add(aux);
				colunas.add(coluna);
				tiposColuna.put(coluna, tipo);
			}

			errors = importar(tabela, planilhaFile, campos, tipoConsultaCep);
		} catch(IOException e) {
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00784", new Exception("Formato de arquivo #não reconhecido pelo importador#. Para mais detalhes sobre o erro e correção acesse ¶Como editar e salvar planilhas para que o sistema consiga importar|"+linkDocImportacao+"¶"));
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			try {
				// Deletion runs even after an error, so any retry needs the spreadsheet to be
				// provided again.
				FileUtil.delete(planilhaFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return errors;
	}

	/**
	 * Reads the first sheet row by row. The first row only fixes the column count. Each later row
	 * is converted, checked for emptiness, validated, optionally completed from the CEP, and
	 * persisted when no error was flagged. Per-row problems are appended to the returned array.
	 */
	private static JsonArray importar(String tabela, File excel, List<PlanilhaTabela> campos, Integer tipoConsultaCep)
			throws Exception {
		JsonArray errors = new JsonArray();

		try {
			int linhaAtual = 1;
			int colunaAtual = 0;

			Workbook workbook = WorkbookFactory.create(excel);
			Sheet datatypeSheet = workbook.getSheetAt(0);
			Iterator<Row> rowIterator = datatypeSheet.iterator();
			Row currentRow = null;

			// O numero de colunas e obtido a partir da primeira linha da planilha.
			int maxColunas = 0;
			// The number of cells yielded by the first row's iterator becomes the number of
			// columns read from every data row.
			if (rowIterator.hasNext()) {
				currentRow = rowIterator.next(); //primeira linha
				Iterator<Cell> cellIterator = currentRow.iterator();
				
				while (cellIterator.hasNext()) {
					maxColunas++;
					cellIterator.next();
				}
				
				// A sheet with a header and no data rows is rejected with PES_E00786. That
				// exception is then printed and rethrown by the outer catch.
				if (!rowIterator.hasNext()) {
					throw (IllegalAccessException) SKError.registry(TSLevel.ERROR, "PES_E00786", new IllegalAccessException("Não é possível ignorar a primeira linha da planilha pois não foram encontradas outras linhas."));
				}
			}

			// The rule validators are obtained once and reused for every row.
			ImportadorValidador validadorRegras = ImportadorValidadorUtils.getValidadores();

			while (rowIterator.hasNext()) {
				boolean erroLinha = false;
				currentRow = rowIterator.next();
				// The header is row 1, so the first data row is reported as row 2, matching the
				// row numbers the user sees in the sheet.
				linhaAtual++; //comeca na segunda linha
				colunaAtual = 0; //recomeca na primeira coluna

				try {
					List<DadosTabela> dadosLinha = new ArrayList<>();

					erroLinha = obterValoresPlanilha(campos, errors, linhaAtual, colunaAtual, currentRow, maxColunas, erroLinha, dadosLinha);

					// A row with no non-null value is skipped without validation and without any
					// error entry.
					boolean emptyLine = linhaVazia(dadosLinha);
					if (!emptyLine) {

						// Each validation step receives the current error flag and returns the
						// updated one, adding its own messages to errors. Once a row is flagged,
						// later steps cannot clear the flag.
						erroLinha = ImportadorValidadorUtils.validaCamposObrigatorios(linhaAtual, dadosLinha, erroLinha, errors);
						
						erroLinha = validadorRegras.validar(tabela, linhaAtual, dadosLinha, erroLinha, errors);
						
						if ("TFPFUN".equals(tabela)) {
							// Address completion runs only for TFPFUN and only when
							// tipoConsultaCep is not 0.
							if (tipoConsultaCep != 0) {
								erroLinha = buscarDadosPeloCepEPreencher(dadosLinha, linhaAtual, tipoConsultaCep,
										errors, erroLinha);
							}
						}
					}
					if (!erroLinha && !emptyLine) {

						JsonObject error = null;
						try {
							persister(tabela, dadosLinha, linhaAtual);
						} catch(SQLIntegrityConstraintViolationException e) {
							error = ImportadorValidadorUtils.trataExceptionsDB(linhaAtual, "Violação de Integridade", "Verifique se o registro já foi inserido no banco de dados ou se possui dependência com outro registro ainda não importado.", e);
							e.printStackTrace();
						} catch (Exception e) {
							error = ImportadorValidadorUtils.trataExceptionsDB(linhaAtual, "Erro ao inserir registro", "Caso a mensagem de erro não seja suficiente, entre em contato com o suporte.", e);
							e.printStackTrace();
						}
						if (error != null) {
							errors.add(error);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}  catch(IOException e) {
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00785", new Exception("Formato de arquivo #não reconhecido pelo importador#. Para mais detalhes sobre o erro e correção acesse ¶Como editar e salvar planilhas para que o sistema consiga importar|"+linkDocImportacao+"¶"));
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return errors;
	}

	/**
	 * Finds the row's CEP value, checks that it is exactly eight digits, and looks it up in the
	 * local base, falling back to obterDadosDoCepCorreios when the local base returns nothing. It
	 * then fills CODEND, CODBAI and CODCID from the first address found. Returns the updated error
	 * flag, adding a message for each problem.
	 */
	private static Boolean buscarDadosPeloCepEPreencher(List<DadosTabela> dadosLinha, int linhaAtual,
			Integer tipoConsultaCep, JsonArray errors, Boolean erroLinha) throws Exception {
		try {
			String cep = null;

			// Only the first CEP entry with a non-null value is used; the value may be a String or
			// a BigDecimal, depending on the column type.
			for (DadosTabela dado : dadosLinha) {
				if ("CEP".equals(dado.getCampo())) {
					if (dado.getValor() != null) {
						cep = dado.getValor().toString();
						break;
					}
				}
			}

			if (cep == null) {
				errors.add(ImportadorValidadorUtils.generateMsgError(linhaAtual, "CEP não informado.",
						"Não foi possível buscar os dados do CEP pois o campo não foi informado.", "Informar um CEP."));
				erroLinha = true;
				return erroLinha;
			}

			// Para CEP com carácteres não numéricos
			if (!cep.matches("[0-9]+")) {
				errors.add(ImportadorValidadorUtils.generateMsgError(linhaAtual, "CEP inválido.",
						"Não foi possível buscar os dados do CEP pois seu valor é inválido.",
						"Verifique que o CEP contenha apenas números."));
				erroLinha = true;
				return erroLinha;
			}

			// Para CEP diferente de 8 dígitos
			if (cep.length() != 8) {
				errors.add(ImportadorValidadorUtils.generateMsgError(linhaAtual, "CEP inválido.",
						"Não foi possível buscar os dados do CEP pois seu tamanho está incorreto.",
						"Informar um CEP válido."));
				erroLinha = true;
				return erroLinha;
			}

			List<PesquisaCepHelper.Endereco> cepsLocal = null;

			try {
				cepsLocal = PesquisaCepHelper.obterDadosDoCepLocal(cep);
			} catch (Exception e) {
				errors.add(ImportadorValidadorUtils.generateMsgError(linhaAtual,
						"Não foi possível obter dados do CEP na base local.", e.toString(), "Verificar CEP informado."));
				erroLinha = true;
				return erroLinha;
			}
			
			List<PesquisaCepHelper.Endereco> cepsResult = null;
			
			if (cepsLocal.size() <= 0) {
				final String _cep = cep;
				FinalWrapper<List<PesquisaCepHelper.Endereco>> result = new FinalWrapper<>();
				
				JapeSession.SessionHandle hnd = null;
				try {
					hnd = JapeSession.open();
					// The lookup runs in its own session transaction; the FinalWrapper carries the
					// result out of the anonymous block, whose captured variables must be
					// effectively final.
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							result.setWrapperReference(PesquisaCepHelper.obterDadosDoCepCorreios(_cep, true));
						}
					});
				} catch (Exception e) {
					errors.add(ImportadorValidadorUtils.generateMsgError(linhaAtual, "Não foi possível obter dados do CEP nos Correios.", e.getMessage(), "Verificar CEP informado."));
					erroLinha = true;
					return erroLinha;
				} finally {
					JapeSession.close(hnd);
				}
				cepsResult = result.getWrapperReference();
			} else {
				cepsResult = cepsLocal;
			}

			// Mode 1 fills only address fields that are null or empty. Fields that are absent from
			// the row, because the column was ignored or missing, are never added.
			if ((tipoConsultaCep == 1)) {
				for (DadosTabela linha : dadosLinha) {
					if ((linha.getValor() == null || linha.getValor().toString().isEmpty())) {
						if ("CODEND".equals(linha.getCampo())) {
							linha.setValor(cepsResult.get(0).getCodEnd());
						} else if ("CODBAI".equals(linha.getCampo())) {
							linha.setValor(cepsResult.get(0).getCodBairro());
						} else if ("CODCID".equals(linha.getCampo())) {
							linha.setValor(cepsResult.get(0).getCodCid());
						}
					}
				}

			} else if ((tipoConsultaCep == 2)) {
				for (DadosTabela linha : dadosLinha) {
					if ("CODEND".equals(linha.getCampo())) {
						linha.setValor(cepsResult.get(0).getCodEnd());
					} else if ("CODBAI".equals(linha.getCampo())) {
						linha.setValor(cepsResult.get(0).getCodBairro());
					} else if ("CODCID".equals(linha.getCampo())) {
						linha.setValor(cepsResult.get(0).getCodCid());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			errors.add(ImportadorValidadorUtils.generateMsgError(linhaAtual, "Não foi possível obter dados do CEP.",
					e.toString(), "Verificar CEP informado."));
			erroLinha = true;
		}
		return erroLinha;
	}


	/**
	 * Calls the STP_IGNORA_VINCULO_FUNC procedure with "S" or "N" on the given connection, and
	 * only for TFPFUN. persister sets it to "S" before the insert and back to "N" afterwards.
	 */
	private static void ignorarTriggerVinculoFuncionario(JdbcWrapper jdbc, String tabela, boolean ignoraVinculoFunc) throws Exception {
		if (!"TFPFUN".equals(tabela)) {
			return;
		}
		CallableStatement cstm = null;
		try {
			cstm = jdbc.getConnection().prepareCall("{call STP_IGNORA_VINCULO_FUNC(?)}");
			cstm.setString(1, (ignoraVinculoFunc) ? "S" : "N" );
			cstm.execute();
		} finally {
			if (cstm != null) {
				cstm.close();
			}
		}
	}

	/**
	 * A row counts as empty when no element has a non-null value. An empty list, for example when
	 * every column is ignored, also counts as empty.
	 */
	private static boolean linhaVazia(List<DadosTabela> dadosList) {
		boolean emptyLine = true;
		for (DadosTabela d : dadosList) {
			if (d.getValor() != null) {
				emptyLine = false;
				break;
			}
		}
		return emptyLine;
	}
	
	
	/**
	 * Converts the first maxColunas cells of a row into DadosTabela values, using campos for the
	 * field name, type and flags of each column. Ignored columns add nothing. A cell that cannot
	 * be converted adds an error, sets the returned flag and is left out of dadosList.
	 */
	private static boolean obterValoresPlanilha(List<PlanilhaTabela> campos, JsonArray errors, int linhaAtual, int colunaAtual, Row currentRow, int maxColunas, boolean erroLinha, List<DadosTabela> dadosList) {
		SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		for(int i = 0; i < maxColunas; i++) {
			// colunaAtual is incremented exactly once on every path through the loop, so it always
			// equals i and picks the mapping of the same sheet column.
			PlanilhaTabela tab = campos.get(colunaAtual);
			if (tab.getIgnorar()) { //campo nesta coluna foi ignorado
				colunaAtual++;
				continue;
			}
			// Missing cells are returned as blank cells, whose text is "", so gaps in the row read
			// as empty values.
			Cell currentCell = currentRow.getCell(i, Row.CREATE_NULL_AS_BLANK);
			String valorString;
			try {
				// getStringCellValue throws for numeric and date cells; null here marks "not text"
				// for the branches below.
				valorString = currentCell.getStringCellValue();
				valorString = (valorString != null) ? valorString.trim() : "";
			} catch(Exception e){
				valorString = null;
			}
			
			DadosTabela dados = new DadosTabela();
			dados.setCampo(tab.getColuna());
			dados.setTipo(tab.getTipCampo());
			dados.setObrigatorio(tab.isValorObrigatorio());
			dados.setValorDefault(tab.hasValorDefault());
			if ("S".equals(dados.getTipo())) {
				//Verificar se é string ou numérico
				try {
					BigDecimal valorBigDecimal;

					if (valorString != null) {
						valorString = ("".equals(valorString))? null : valorString;
						dados.setValor(valorString);
					} else {
						// For a numeric cell in a text column, 100.0 becomes "100" via
						// stripTrailingZeros and toPlainString, and 12.50 becomes "12.5". Zero is
						// stored as BigDecimal.ZERO instead of a string.
						if ((BigDecimal.ZERO.compareTo(valorBigDecimal = BigDecimal.valueOf(currentCell.getNumericCellValue()))) == 0) {
							dados.setValor(BigDecimal.ZERO);
						} else {
							dados.setValor(valorBigDecimal.stripTrailingZeros().toPlainString());
						}
						
					}
				}catch(Exception e) {
					errors.add(ImportadorValidadorUtils.generateMsgError(linhaAtual, String.format("Valor inválido da coluna %s", tab.getColuna()),
							String.format("Existem dados inseridos na tabela com tipagem diferente do respectivo campo na tabela! Tipo esperado: %s.", "Texto"),
							"Verifique a formatação da tabela e insira esta linha novamente. "));
					erroLinha = true;
					colunaAtual++;
					continue;
				}
			} else if ("I".equals(dados.getTipo()) || "F".equals(dados.getTipo())) {
				// Celula numerica sem texto: o valor e lido como numero; celula em branco fica sem valor.
				try {
					BigDecimal valorBigDecimal;
					
					// A numeric cell holding 3 yields null text, so its number is read as "3.0"
					// and stored as BigDecimal 3.0. A blank cell gives "" and stays null. A text
					// cell "abc" makes new BigDecimal throw, which becomes the Numérico error.
					if (StringUtils.isEmpty(valorString) && currentCell.getCellType() != Cell.CELL_TYPE_BLANK) {
						valorBigDecimal = BigDecimal.valueOf(currentCell.getNumericCellValue());
						valorString =  (valorBigDecimal != null) ? valorBigDecimal.toPlainString() : null;
					} 
					dados.setValor((valorString != null && valorString.length() > 0)? new BigDecimal(valorString) : null);
				}catch(Exception e) {
					errors.add(ImportadorValidadorUtils.generateMsgError(linhaAtual, String.format("Valor inválido da coluna %s", tab.getColuna()),
							String.format("Existem dados inseridos na tabela com tipagem diferente do respectivo campo na tabela! Tipo esperado: %s.", "Numérico"),
							"Verifique a formatação da tabela e insira esta linha novamente. Lembre-se de verificar se existem espaços em branco nessa coluna! "));
					erroLinha = true;
					colunaAtual++;
					continue;
				}
			} else if ("H".equals(dados.getTipo()) || "D".equals(dados.getTipo())) {
				Timestamp auxTimestamp;
				// Only an empty text cell yields a null date; a date-formatted cell has null text
				// and is formatted from its date value first.
				if ("".equals(valorString)) {
					auxTimestamp = null;
				} else {
					try {
						// The text is first parsed as dd/MM/yyyy HH:mm:ss. "01/12/2000" fails that
						// pattern and succeeds in the fallback dd/MM/yyyy, giving midnight of that
						// day.
						valorString = StringUtils.isEmpty(valorString) ? sdfDateTime.format(currentCell.getDateCellValue()) : valorString;
						Date auxDate = sdfDateTime.parse(valorString);
						auxTimestamp = new Timestamp(auxDate.getTime());
					}catch(Exception e) {
						try{
							valorString = StringUtils.isEmpty(valorString) ? sdfDate.format(currentCell.getDateCellValue()) : valorString;
							Date auxDate = sdfDate.parse(valorString);
							auxTimestamp = new Timestamp(auxDate.getTime());
						}catch(Exception e2) {
							errors.add(ImportadorValidadorUtils.generateMsgError(linhaAtual, String.format("Valor inválido da coluna %s", tab.getColuna()),
									String.format("Existem dados inseridos na tabela com tipagem diferente do respectivo campo na tabela! Tipo esperado: %s.", "Data"),
									"Utilize os formatos: data (dd/mm/aaaa) Ex: 01/12/2000 - data e hora (dd/mm/aaaa hh:mm:ss) Ex: 01/12/2000 00:00:00"));
							erroLinha = true;
							colunaAtual++;
							continue;
						}
					}
				}
				dados.setValor(auxTimestamp);
			}
			// Types with no branch, such as "", are still added, but without a value, so they
			// count as null and are left out of the INSERT.
			dadosList.add(dados);
			colunaAtual++;
		}
		return erroLinha;
	}
	
	/**
	 * Reorders the mapping entries by their "ordem" property, keeping only the orders 1 to
	 * array.size(). For example, orders 2,1,3 come out as 1,2,3. With orders 1,1,3, the second
	 * entry with order 1 replaces the first, and the result has two entries.
	 */
	private static JsonArray ordenarCamposTipos(JsonArray array) {
		
		JsonArray ordenado = new JsonArray();
		
		final Iterator<JsonElement> iterator = array.iterator();
		Map<Integer,JsonObject> map = new HashMap<Integer, JsonObject>(); 
		Integer ordem;
		JsonObject objOrdenado;
		while(iterator.hasNext()) {
			JsonObject obj = iterator.next().getAsJsonObject();
			ordem = JsonUtils.getInt(obj,"ordem");
			map.put(ordem, obj);
		}

		int size = array.size();
		for(int i = 1; i <= size; i++) {
			objOrdenado = map.get(i);
			if(objOrdenado != null) {
				ordenado.add(objOrdenado);
			}
		}
		return ordenado;
	}

	// Nomes de tabela e campo sao concatenados no SQL, por isso so aceitam caracteres de identificador.
	private static String validarIdentificador(String nome) {
		// A name with a space, such as "NOME FUNC", throws IllegalArgumentException. For an
		// unmapped label this becomes an insert error for the row.
		if (!nome.matches("[A-Za-z0-9_$#]+")) {
			throw new IllegalArgumentException("Nome de tabela ou campo inválido: " + nome);
		}
		return nome;
	}

	/**
	 * Inserts one row in its own session transaction, on a JdbcWrapper taken from the facade and
	 * opened just for this call. Only fields with non-null values become columns, each bound as a
	 * named parameter. The caller filters out empty rows, so at least one column is present.
	 */
	private static void persister(final String tabela, final List<DadosTabela> dados, final int linha) throws Exception{
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						jdbc.openSession();

						StringBuilder insert = null;
						StringBuilder params = null;
						NativeSql sql = null;
						boolean inserirVirgula = false;
						// For TFPFUN the vinculo flag is set before the insert; the outer finally
						// resets it even when the insert fails.
						ignorarTriggerVinculoFuncionario(jdbc, tabela, true);
						try {
							insert = new StringBuilder("INSERT INTO " + validarIdentificador(tabela.trim()) + " (");
							params = new StringBuilder("VALUES (");
							sql = new NativeSql(jdbc);

							// Null values are left out so that the column's database default or
							// NULL applies instead of an explicit null.
							for(DadosTabela d: dados) {
								if (d.getValor() == null) {
									continue;
								}
								if (inserirVirgula) {
									insert.append(",");
									params.append(",");
								} else {
									inserirVirgula = true;
								}

								String campo = validarIdentificador(d.getCampo().trim().toUpperCase());
								insert.append(campo);
								params.append(":"+campo);
								String tipo = d.getTipo();
								if ("I".equals(tipo) || "F".equals(tipo)) {
									BigDecimal val = (BigDecimal) d.getValor();
									sql.setNamedParameter(campo, val);
									val = null;
								}else if ("H".equals(tipo) || "D".equals(tipo)) {
									sql.setNamedParameter(campo, d.getValor());
								}else {
									sql.setNamedParameter(campo, d.getValor());
								}
							}
							params.append(")");
							// With fields CODFUNC=10, DTADM=null and NOME="X", the text becomes
							// INSERT INTO TFPFUN (CODFUNC,NOME) VALUES (:CODFUNC,:NOME).
							insert.append(") "+params.toString());
							sql.appendSql(insert.toString());
							sql.executeUpdate();
						} finally {
							NativeSql.releaseResources(sql);
							insert = null;
							params = null;
						}
					} finally {
						// The reset runs before the session is closed, on the same connection that
						// set the flag.
						ignorarTriggerVinculoFuncionario(jdbc, tabela, false);
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}
}
