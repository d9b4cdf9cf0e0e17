/*
 * Loads the first sheet of an .xlsx workbook into a database table whose columns are described in
 * the TDDCAM dictionary, with one INSERT per data row. importarPlanilha opens a session, checks
 * the table name, the file extension and the table's dictionary mapping, then hands off to
 * importar. importar walks the rows and cells, converts each cell by its column's TIPCAMPO code
 * and calls insereDados once a row has a value for every column. Every dictionary query and insert
 * runs on the JdbcWrapper that setJdbc stores in the instance, so they only work between setJdbc
 * and closeJdbc.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ImportaPlanilhasHelper {
	
	
	/**
	 * Set through setNomeTab and read back by validaTabela through getNomeTab.
	 */
	private String nomeTab = null;
	/**
	 * validaTipoPlanilha sets this to 1 once the file name passes; only the getter reads it here.
	 */
	private int tpPlanilha = 0;
	private JdbcWrapper	jdbc	= null;
	/**
	 * Opened by setJdbc and nulled by closeJdbc. Because of the null check, the second closeJdbc
	 * call (importar, then the finally in importarPlanilha) does nothing.
	 */
	private JapeSession.SessionHandle hnd = null;
	private String linkDocImportacao = "https://docs.example/importacao-planilhas";
	
	private JdbcWrapper getJdbc() {
		return jdbc;
	}
	
	/**
	 * Opens a JapeSession, takes the wrapper from the core facade and opens the folha session on
	 * it. The local variable shadows the field until the last line assigns it.
	 */
	private void setJdbc() throws Exception {
		hnd = null;
		JdbcWrapper jdbc = null;
		hnd = JapeSession.open();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
		jdbc = dwfEntityFacade.getJdbcWrapper();
		JdbcWrapperFolha.openSession(jdbc);
		this.jdbc = jdbc;		
	}
	

	/**
	 * Closes only the session handle; the jdbc field keeps its old wrapper.
	 */
	private void closeJdbc() throws Exception {
		if (hnd != null) {
			JapeSession.close(hnd);
			hnd = null;
		}
	}
	
	public int getTpPlanilha() {
		return tpPlanilha;
	}
	private void setTpPlanilha(int tpPlanilha) {
		this.tpPlanilha = tpPlanilha;
	}
	public String getNomeTab() {
		return nomeTab;
	}
	/**
	 * Rejects null and "" with PES_E00872's sibling code PES_E00871; a whitespace-only name is
	 * accepted and is left for validaTabela to reject.
	 */
	public void setNomeTab(String nomeTab) throws Exception {
		if (nomeTab != null && !nomeTab.equals("")) {
			this.nomeTab = nomeTab;
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00871", new Exception("Tabela para importação nula ou vazia."));
		}
	}
	
	
	/**
	 * setJdbc runs before the try, so a failure there skips the finally and is not wrapped. Inside
	 * the try, an IOException (for example from WorkbookFactory) becomes PES_E00872, and any other
	 * exception is printed and rethrown unchanged.
	 */
	public void importarPlanilha(String tabela, File planilha, boolean validaLinha, List<String> columns, Map<String, String> columnTypes) throws Exception {
		setJdbc();
		try {
			setNomeTab(tabela);
			// Only the extension is checked, so a renamed non-xlsx file fails later in
			// WorkbookFactory and surfaces as the PES_E00872 format error.
			validaTipoPlanilha(planilha);
			validaTabela();
		
			importar(tabela, planilha, validaLinha, columns, columnTypes);
		} catch (IOException e1) {
			e1.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00872", new Exception("Formato de arquivo #não reconhecido pelo importador#. Para mais detalhes sobre o erro e correção acesse ¶Como editar e salvar planilhas para que o sistema consiga importar|" 
		+ linkDocImportacao + "¶"));
		} catch (Exception e2) {
			e2.printStackTrace();
			throw e2;
		} finally {
			closeJdbc();
		}		
	}
	
	
	/**
	 * With validaLinha, row 1 is a header whose cells name columns, checked against TDDCAM;
	 * without it, every row is data and the caller supplies columns and types. Cells are matched
	 * to columns by iteration order, so the Nth non-blank cell goes to the Nth column; cells past
	 * the last column are skipped.
	 */
	private void importar(String tabela, File excel, boolean validaLinha, List<String> columns, Map<String, String> columnTypes) throws Exception {
		// linhaAtual counts iterated rows from 1, not sheet row indexes. colunaAtual counts cells
		// seen in the current row and is reset after each row.
		int linhaAtual = 1;
		int colunaAtual = 0;
		Workbook workbook = WorkbookFactory.create(excel);
		try {
		Sheet datatypeSheet = workbook.getSheetAt(0);
		Iterator<Row> iterator = datatypeSheet.iterator();
		List<String> colunas = new ArrayList<String>();		
		Map<String, String> tipoColuna = new HashMap<String,String>();
		// Reused for every row and cleared after each row, so its size shows how many columns this
		// row filled.
		Map<String, Object> columnValue = new HashMap<String,Object>();
		
		while (iterator.hasNext()) {
			Row currentRow = iterator.next();
			Iterator<Cell> cellIterator = currentRow.iterator();
			boolean validateRow = true;
			while (cellIterator.hasNext()) {				
				Cell currentCell = cellIterator.next();				
				colunaAtual++;				
				
				// The header cell order defines the column order. Each cell must be text, must
				// exist in TDDCAM, and is then appended to colunas with its TIPCAMPO.
				if (linhaAtual == 1 && validaLinha) {
					// VALIDA COLUNA: Garante que a coluna está de tipagem correta. (Precisa vir no formato String).
					validaColuna(currentCell);
					// VALIDA COLUNA DICIONARIO: Vê se a coluna existe no dicionário de dados.
					validaColunaDicionario(currentCell.getStringCellValue(), tabela);
					// GUARDA A COLUNA PARA PREENCHER A TABELA.
					carregaDadosColuna(currentCell.getStringCellValue(), tabela, colunas, tipoColuna);
				}
				
				// Without a header, the caller's lists replace the local ones. The null check runs
				// for each cell of the first row, so missing parameters fail before any insert.
				if (linhaAtual == 1 && !validaLinha) {
					
					if (columns == null || columnTypes == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00873", new Exception("Não foram passados parametros com as colunas validadas."));
					}
					
					colunas = columns;
					tipoColuna = columnTypes;
				}
				
				// Data cells come from rows after the header, or from every row when there is no
				// header.
				if ((linhaAtual > 1 || !validaLinha) && colunaAtual <= colunas.size()) {
					
					// The emptiness test runs once per row, at its first mapped cell. An all-blank
					// row ends the whole import by returning, so rows after it are never read.
					if (validateRow) {
						if (isEmptyRow(currentRow, colunas)) {
							closeJdbc();
							return;
						}
						validateRow = false;
					}
					
					// ----- Se for Texto ---- //
					if (tipoColuna.get(colunas.get(colunaAtual - 1)).equals("S")) {
						
						try {
							columnValue.put(colunas.get(colunaAtual - 1), currentCell.getStringCellValue());
						} catch (java.lang.Exception e) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00874", new Exception("Existem dados inseridos na tabela com tipagem diferente do respectivo campo na tabela!! Coluna: " + colunaAtual + ". O tipo deve ser: Texto", e));
						}
					
					// ----- Se for Numérico ----- //
					} else if (tipoColuna.get(colunas.get(colunaAtual - 1)).equals("I") || tipoColuna.get(colunas.get(colunaAtual - 1)).equals("F")) {
						
						// A numeric cell is stored as a Double. Otherwise the text is parsed, so
						// "12.5" gives 12.5, while "12,5" fails with PES_E00875.
						try {
							columnValue.put(colunas.get(colunaAtual - 1), currentCell.getNumericCellValue());
						} catch (java.lang.Exception e) {
							try {
								columnValue.put(colunas.get(colunaAtual - 1), Double.parseDouble(currentCell.getStringCellValue()));
							} catch (java.lang.Exception e2) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00875", new Exception("Existem dados inseridos na tabela com tipagem diferente do respectivo campo na tabela!! Coluna: " + colunaAtual + ". O tipo deve ser: Numerico", e));
							}
						}
					
					// ----- Se for Data ----- //
					} else if (tipoColuna.get(colunas.get(colunaAtual - 1)).equals("D")) {
						
						// A date-formatted cell is converted to a Timestamp. Otherwise its text
						// goes through TimeUtils.toTimestamp, and if both fail the result is
						// PES_E00876.
						try {
							columnValue.put(colunas.get(colunaAtual - 1), new Timestamp(currentCell.getDateCellValue().getTime()));
						} catch (java.lang.Exception e) {
							try {
								columnValue.put(colunas.get(colunaAtual - 1), TimeUtils.toTimestamp(currentCell.getStringCellValue()));
							} catch (java.lang.Exception e2) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00876", new Exception("Existem dados inseridos na tabela com tipagem diferente do respectivo campo na tabela!! Coluna: " + colunaAtual + ". O tipo deve ser: Data", e));
							}
						}
					// ----- Se for Coluna Data/Hora (DTALTER/DHALTER) ----- //
					} else if ("DTALTER".equals(colunas.get(colunaAtual - 1)) || "DHALTER".equals(colunas.get(colunaAtual - 1))) {
						
						// Reached only when the type is not S, I, F or D. The cell content is
						// ignored and the current time is stored, so a DTALTER column typed D is
						// still read from the sheet.
						try {
							columnValue.put(colunas.get(colunaAtual - 1),  TimeUtils.getNow());
						} catch (Exception e) {
							throw e;
						}
						
					//------ Se for campo Data/Hora na planilha ------//
					} else if ("H".equals(tipoColuna.get(colunas.get(colunaAtual - 1)))) {
						
						// Same conversion as the D branch, but a failure is reported as
						// PES_E01500.
						try {
							
							columnValue.put(colunas.get(colunaAtual - 1), new Timestamp(currentCell.getDateCellValue().getTime()));
							
						} catch (java.lang.Exception e) {
							
							try {
								
								columnValue.put(colunas.get(colunaAtual - 1), TimeUtils.toTimestamp(currentCell.getStringCellValue()));
								
							} catch (java.lang.Exception e2) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01500", new Exception("Existem dados inseridos na tabela com tipagem diferente do respectivo campo na tabela!! Coluna: " 
								+ colunaAtual + ". O tipo deve ser: Data/Hora", e));
							}
						}
					}
				}
			}
			// Inseri Linha de dados na tabela do sistema.
			if (linhaAtual > 1 || !validaLinha) {
				// A row is inserted only when every column received a value. Rows with fewer cells
				// than columns are skipped silently. So is every row when a column's type matches
				// none of the branches above and it is not DTALTER/DHALTER.
				if (colunas.size() == columnValue.size()) {
					insereDados(tabela, colunas, columnValue);
				}				
			}
			
			columnValue.clear();
			colunaAtual = 0;
			linhaAtual++;
		}
		// Ends the session here; the closeJdbc in importarPlanilha's finally then finds the handle
		// already null.
		closeJdbc();
		} finally {
			workbook.close();
		}
	}
	
	
	/**
	 * Builds a statement whose parameter names equal the column names. For example, T with [A,B]
	 * gives "INSERT INTO T (A,B) VALUES ( :A,:B)". Names are concatenated into the SQL, and only
	 * the values are bound.
	 */
	private void insereDados(String tabela, List<String> colunas, Map<String, Object> columnValue) throws Exception {	
		NativeSql sql = null;
		try {
			sql = new NativeSql(getJdbc());
			
			sql.appendSql("INSERT INTO " + tabela + " (");	
			int i = 0;
			for (i = 0; i < colunas.size(); i++) {
				sql.appendSql(colunas.get(i));
				if (i != colunas.size() - 1) {
					sql.appendSql(",");
				}
			}
			sql.appendSql(") VALUES ( ");
			
			for (i = 0; i < colunas.size(); i++) {
				sql.appendSql(":" + colunas.get(i));
				if (i != colunas.size() - 1) {
					sql.appendSql(",");
				}
			}
			sql.appendSql(")");
			
			for (i = 0; i < colunas.size(); i++) {
				// For TFPMOV, NUFIN is always bound as null whatever the sheet holds.
				if(tabela.equals("TFPMOV") && colunas.get(i).equals("NUFIN")){
					sql.setNamedParameter(colunas.get(i), null);
				}else{
					sql.setNamedParameter(colunas.get(i), columnValue.get(colunas.get(i)));
				}
			}
			
			sql.executeUpdate();
		} catch (SQLIntegrityConstraintViolationException e) {
			return;			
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
	 * Appends the dictionary's NOMECAMPO spelling rather than the cell text. If no row matches,
	 * nothing is added, but validaColunaDicionario has already thrown in that case.
	 */
	private void carregaDadosColuna(String coluna, String tabela, List<String> colunas, Map<String, String> tipoColuna) throws Exception {		
		NativeSql sql = null;
		ResultSet rSet = null;
		try {
			sql = new NativeSql(getJdbc());
			sql.appendSql("SELECT NOMECAMPO, TIPCAMPO\r\n");
			sql.appendSql("FROM TDDCAM\r\n");
			sql.appendSql("WHERE NOMETAB=:NOMETAB AND NOMECAMPO=:NOMECAMPO");
			sql.setNamedParameter("NOMETAB", tabela);
			sql.setNamedParameter("NOMECAMPO", coluna);
			rSet = sql.executeQuery();
			if (rSet.next()) {
				colunas.add(rSet.getString("NOMECAMPO"));
				tipoColuna.put(rSet.getString("NOMECAMPO"), rSet.getString("TIPCAMPO"));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		
		}
	}
	
	
	/**
	 * Runs before the dictionary lookup, so the getStringCellValue calls that follow it in
	 * importar cannot fail on a numeric header cell.
	 */
	private void validaColuna(Cell currentCell) throws Exception {
		// Header cells must be text.
		if (currentCell.getCellType() != Cell.CELL_TYPE_STRING) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00877", new Exception("Encontrada coluna de tipo invalido, verifique se as células com os nomes das colunas estão com nome correto!!!"));
		}
	}
	

	/**
	 * The suffix match ignores case, so "dados.XLSX" passes and "dados.xls" gets PES_E00878.
	 */
	private void validaTipoPlanilha(File planilha) throws Exception {
		if(!planilha.getName().toLowerCase().endsWith(".xlsx")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00878", new Exception("Planilha de tipo inválido. Utilize apenas planilhas no tipo XLSX."));
		} else {
			setTpPlanilha(1);
		}
	}
	
	/**
	 * Throws PES_E00879 when TDDCAM has no field rows for the table. The statement and result set
	 * are released on both paths.
	 */
	private void validaTabela() throws Exception {	
		NativeSql sql = new NativeSql(getJdbc());
		sql.appendSql("SELECT COUNT(1) FROM TDDCAM WHERE NOMETAB = :NOMETAB");
		sql.setNamedParameter("NOMETAB", getNomeTab());
		ResultSet rs = sql.executeQuery();
		
		if (!rs.next() || rs.getInt(1) <= 0) {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}				
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00879", new Exception("Tabela não mapeada no Dicionário de Dados. Necessário mapeamento para a importação!!!"));
		}
		
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		if (rs != null) {
			rs.close();
			rs = null;
		}
	}
	
	
	/**
	 * Same count-based check as validaTabela, narrowed to one column; a count of zero throws
	 * PES_E00880 naming the column.
	 */
	private void validaColunaDicionario(String coluna, String tabela) throws Exception {
		NativeSql sql = new NativeSql(getJdbc());
		sql.appendSql("SELECT COUNT(1) FROM TDDCAM WHERE NOMECAMPO = :COLUNA AND NOMETAB = :NOMETAB");
		sql.setNamedParameter("COLUNA", coluna);
		sql.setNamedParameter("NOMETAB", tabela);
		ResultSet rSet = sql.executeQuery();
		if (!rSet.next() || rSet.getInt(1) <= 0) {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rSet != null) {
				rSet.close();
				rSet = null;
			}				
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00880", new Exception("Coluna: " + coluna + " não encontrada no dicionário de dados. Verifique se a mesma está mapeada."));
		}
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		if (rSet != null) {
			rSet.close();
			rSet = null;
		}
	}
	

	/**
	 * Reads cells 0 to n-1 by physical index. A missing cell makes getCell return null, and a
	 * numeric cell throws; either way the catch skips it without counting it as empty. With three
	 * columns and cells "", " " and one missing, emptyCount is 2, so the row is not empty.
	 */
	private boolean isEmptyRow(Row currentRow, List<String> colunas) {
		int emptyCount = 0;
		for (int i = 0; i < colunas.size(); i++) {
			try {
				String check = currentRow.getCell(i).getStringCellValue();
				if (check == null || "".equals(check.trim())) {
					emptyCount ++;
				}
			} catch (Exception e) {
				continue;
			}
		}
		
		// True only when every checked cell held blank text.
		return colunas.size() == emptyCount ? true : false;
	}
}
