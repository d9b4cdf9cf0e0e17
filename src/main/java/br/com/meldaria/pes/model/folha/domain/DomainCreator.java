/*
 * Generates the Java source of a data-access class for one Oracle table. createDomain checks the
 * JSON parameters and reads each column's name, data type and primary-key flag from the data
 * dictionary. setField turns each row into a FieldProp entry and adds any import it needs. A
 * writer is then opened on the target file, and the get* emitters run in a fixed order, each
 * writing lines at a given tab depth: header, package, imports, class and fields, constructors,
 * finders, save/insert/update, deletes, JSON helpers, getters, setters and the closing brace. The
 * import list and column map carry state from the query phase to the writing phase, and the static
 * containsTimestamp flag links setField to getToJson.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DomainCreator {
	/**
	 * Parameter list text pasted into the generated findByCriteria and deleteByCriteria
	 * signatures, after the jdbc parameter.
	 */
	private static final String criteria 	= "String where, Map<String, Object> params";
	/**
	 * Base directory used when no 'dir' parameter is given.
	 */
	private static final String defaultDir	= "C:\\sk-java\\workspaces\\dev\\sankhyaw";
	/**
	 * Set by setField when any column maps to Timestamp. getToJson reads it to decide whether the
	 * generated toJson declares a date formatter.
	 */
	public static boolean containsTimestamp = false;
	
	/**
	 * Sample run with fixed parameters; any exception from createDomain is only printed.
	 */
	public static void main(String[] args) {
		JsonObject params = new JsonObject();
		try {
			params.addProperty("classe" , 				"BatidaAFDT");
			params.addProperty("pacote" , 				"br.com.meldaria.pes.model.folha.domain.ponto");
			params.addProperty("tabela" , 				"TFPAFDT");
			
			params.addProperty("owner" , 				 	"G5");
			params.addProperty("dir" , 				"D:\\Spring\\sts-4.13.0.RELEASE\\workspaces\\dev\\domainCreator\\src\\");
			//- Opcionais
			params.addProperty("fullPath" , 	 	java.lang.Boolean.valueOf(true));		//- Se tiver o dir completo ja - Default: false
			params.addProperty("dynamic" , 			java.lang.Boolean.valueOf(false));		//- Se gera o dynamicUpdateByPK - Default: false
			params.addProperty("autonomous" , java.lang.Boolean.valueOf(true));
			
			//- Chamada
			createDomain(params);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/*
	 * params: Name of the parameter: variable name - Example
	 * 
	 * classe: Name of the class - CadBairroDAO
	 * pacote: Name of the package (in lowercase) - br.com.meldaria.pes.model.folha
	 * dir: Relative directory (from head folder MGE or upper) - sankhyaw (optional)
	 * fullPath: if there's a 'dir' but it's full (relative path from C:/) - true (optional) - default (null/false)
	 * dynamic: if the generated saveOrUpdate uses dynamicUpdateByPK outside Oracle - true (optional) - default (null/false)
	 * tabela: Database table name - TFPPNE
	 * owner: User that owns the table - G5
	 * autonomous: (optional) - true/false
	 * */
	public static void createDomain(JsonObject params) throws Exception {
		//- Get fields
		String nomeClasse = validateParameter(params, "classe");
		// The four required parameters throw through validateParameter when absent, before any
		// connection is opened.
		String pacote 		= validateParameter(params, "pacote");
		String tabela 		= validateParameter(params, "tabela");
		String owner 			= validateParameter(params, "owner");
		
		//- Optionals
		String dir 				= JsonUtils.getString(params, "dir");
		// Absent optional booleans are read as false here, matching the defaults documented above.
		boolean fullPath 	= JsonUtils.getBoolean(params, "fullPath");
		boolean dynamicUpdate = JsonUtils.getBoolean(params, "dynamic");
		
		if(dir != null) {
			// Each single backslash in the given directory is doubled before the path is built.
			dir = dir.replace("\\", "\\\\");
		}
		// Example: no dir and fullPath false gives defaultDir + "\MGE-Pes-Model\src\" + the
		// package with dots as backslashes + "\" + class + ".java"; with fullPath true only dir,
		// the package folders and the file name are joined.
		String fileDir = (dir != null? dir: defaultDir) + (fullPath? "": "\\MGE-Pes-Model\\src\\") + pacote.replace(".", "\\") + "\\" + nomeClasse + ".java";
		
		BufferedWriter bw = null;
		try {
			//- Variaveis
			NativeSql sql = null;
			ResultSet rs=null;
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			
			List<String> imports = new ArrayList<String>();
			// Keyed by column name, so a repeated name keeps only its last row. Every emitter
			// below iterates this HashMap, so generated member order follows HashMap iteration
			// rather than the query's ORDER BY.
			Map<String, FieldProp> colunas = new HashMap<>();
			
			//- Imports
			imports.add("import java.sql.ResultSet;");
			imports.add("import java.util.ArrayList;");
			imports.add("import java.util.List;");
			imports.add("import java.util.Map;");
			imports.add("import java.text.SimpleDateFormat;");
			imports.add("");
			imports.add("import com.google.gson.JsonArray;");
			imports.add("import com.google.gson.JsonObject;");
			imports.add("import com.meldaria.util.JsonUtils;");
			imports.add("");
			imports.add("import br.com.meldaria.jape.dao.JdbcWrapper;");
			imports.add("import br.com.meldaria.jape.sql.NativeSql;");
			imports.add("import br.com.meldaria.pes.model.folha.utils.DBUtils;");

			try {        
				//- Abrir conexoes
				hnd = JapeSession.open();
				// Connections are opened inside the try so the finally below closes whatever was
				// opened, even if the Oracle check fails.
				jdbc = DBUtils.openConnection();		
				
				// The metadata query uses Oracle dictionary views, so any other database is
				// rejected before it runs.
				if(!jdbc.isOracle()) {
					throw (Exception) SKError.registry( TSLevel.ERROR, "PES_E01489", new Exception("Domain Creator funciona apenas em base Oracle!") );
				}
				sql = new NativeSql(jdbc);
				
				//- Montar query, se for oracle
				sql.appendSql("SELECT UTC.COLUMN_NAME AS COLUNA, UTC.DATA_TYPE AS TIPO ");
				// The PK column is 'S' when the column belongs to a constraint of type 'P' on this
				// table and owner, otherwise 'N'; setField only tests for 'S'.
				sql.appendSql(",CASE WHEN (SELECT COLS.TABLE_NAME FROM ALL_CONSTRAINTS CONS, ALL_CONS_COLUMNS COLS ");
				sql.appendSql("WHERE COLS.TABLE_NAME=:TABELA AND COLS.COLUMN_NAME = UTC.COLUMN_NAME ");
				sql.appendSql("AND CONS.CONSTRAINT_TYPE = 'P' ");
				sql.appendSql("AND CONS.CONSTRAINT_NAME = COLS.CONSTRAINT_NAME ");
				sql.appendSql("AND CONS.OWNER = COLS.OWNER AND COLS.OWNER=:OWNER) IS NOT NULL THEN 'S' ELSE 'N' END AS PK ");
				// Columns come from the connected user's view, while the constraint lookup is
				// filtered by the owner parameter.
				sql.appendSql("FROM USER_TAB_COLUMNS UTC ");
				sql.appendSql("WHERE UTC.TABLE_NAME=:TABELA ");
				sql.appendSql("ORDER BY COLUNA");
						
				sql.setNamedParameter("TABELA", tabela);
				sql.setNamedParameter("OWNER", owner);

				System.out.println("[Domain Creator] Buscando informacoes da tabela...");
				//- Execucao da query e resultados
				rs = sql.executeQuery();
				System.out.println("[Domain Creator] Gerando informacoes dos campos...");
				while(rs.next()) {
					// Each row adds one FieldProp and may add an import; an unsupported type
					// aborts the whole run here.
					setField(rs.getString("COLUNA"), rs.getString("TIPO"), rs.getString("PK"), imports, colunas);
				}
			
			//- Exception
			} catch (Exception ex) {
	            // Rethrown so the outer catch handles it, after the finally has closed the
	            // connections.
	            throw ex;
			//- Finally
			} finally {
				//- Close the connections
				DBUtils.closeConnections(rs, sql, jdbc, hnd );
			}
			
			/** Escrita 
			 * writeln = write + newLine
			 * */			
			bw = new BufferedWriter( new FileWriter(fileDir) );
			//- 1 - Headers - Fixo - tabs = 0
			getHeaders(bw, 0);
			getPackage(bw, 0, pacote);
			getImports(bw, 0, imports);
			// Opens the class body; every later member is written at one tab, and the final
			// getChave at zero tabs closes it.
			getClassDeclaration(bw, 0, nomeClasse, colunas);			
			
			//- 2 - Constructors - Fixo - tabs = 1
			getConstructor(bw, 1, nomeClasse, null);
			String pkVars = getLineVars(colunas, 0, 1, "pk");
			// A PK-only constructor is written only if there are PK columns and they are not every
			// column. Otherwise its signature would equal the all-columns constructor written
			// next. Both strings use tabs 0, so no line wrapping affects the comparison.
			if(!"".equals(pkVars) && !pkVars.equals(getLineVars(colunas, 0, 1, "all"))) {
				getConstructor(bw, 1, nomeClasse, colunas);
			}
			getConstructor(bw, 1, nomeClasse, colunas, "all");
			
			//- 3 - Get/top - Fixo - tabs = 1
			getFindByPK(bw, 1, nomeClasse, tabela, colunas);
			getExistsPK(bw, 1, nomeClasse, tabela, colunas);
			getFindByCriteria(bw, 1, nomeClasse, tabela, colunas);
			
			//- 4 - save/top - Fixo - tabs = 1
			getSaveOrUpdate(bw, 1, nomeClasse, colunas, dynamicUpdate);
			getValidatePK(bw, 1, colunas);
			getInsert(bw, 1, tabela, colunas);
			getUpdate(bw, 1, tabela, colunas);
			
			//- 5 - deletes/top - Fixo - tabs = 1
			getDeleteByPK(bw, 1, tabela, colunas);
			// deleteByCriteria needs no column map because its WHERE text comes from the caller at
			// runtime.
			getDeleteByCriteria(bw, 1, tabela);
			
			//- 6 - JSONs
			getToJson(bw, 1, colunas);
			getToArray(bw, 1, nomeClasse);
			getFromJson(bw, 1, colunas);
			
			//- Getters/Setters
			getGetters(bw, 1, colunas);
			getSetters(bw, 1, colunas);
			
			//- ChaveFinal
			getChave(bw, 0);
		} catch (Exception e) {
			// Any failure during generation is printed and not rethrown, so createDomain returns
			// normally; the finally still closes a partly written file.
			e.printStackTrace();
		} finally {
			try {
				//- Close writer
				if(bw != null) {
					bw.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**	Methods
	 * 
	 * **/
	
	/** Functional
	 * 
	 * **/
	
	private static void setField (String coluna, String tipoSQL, String pkField, List<String> imports, Map<String, FieldProp> colunas) throws Exception {
		//- Verifica o tipo do campo
		String tipo = "";
		// DATE and TIMESTAMP are tested first, so a type name containing both a date word and
		// another keyword maps to Timestamp.
		if(!(tipoSQL.contains("DATE") || tipoSQL.contains("TIMESTAMP"))) {
			// Both numeric types map to BigDecimal, and the import is added only once however many
			// numeric columns exist.
			if(tipoSQL.contains("NUMBER") || tipoSQL.contains("FLOAT")) {
				if(!imports.contains("import java.math.BigDecimal;")) {
					imports.add("import java.math.BigDecimal;");
				}
				tipo = "BigDecimal";
			} else if(tipoSQL.contains("CHAR") || tipoSQL.contains("CLOB")) {
				tipo = "String";
			} else {
				// Throw Exception - Not handled, error (Domain Creator nao trata esse campo, revise a tabela)
				throw (Exception) SKError.registry( TSLevel.ERROR, "PES_E01490", new Exception("Ha um tipo de dado nao suportado: " + tipoSQL) );
			}
		} else {
			if(!imports.contains("import java.sql.Timestamp;")) {
				imports.add("import java.sql.Timestamp;");
			}
			tipo = "Timestamp";
			containsTimestamp = true;
		}
		// The PK flag is true only for the exact value "S" from the query.
		colunas.put(coluna, new FieldProp(coluna, tipo, "S".equals(pkField)));
	}
	
	/**
	 * Returns the parameter's string value or throws when it is absent, normalizing text by
	 * parameter name.
	 */
	private static String validateParameter(JsonObject params, String pName) throws Exception {
		String result = JsonUtils.getString(params, pName);
		if(result == null) {
			throw (ParameterMissingException) SKError.registry( TSLevel.ERROR, "PES_E01491", new ParameterMissingException("Parametro '" + pName + "' obrigatorio") );
		} else if("classe".equals(pName)) {
			// Strips a file-style suffix from the class name, e.g. "BatidaAFDT.java" becomes
			// "BatidaAFDT". Every dot and every "java" or "JAVA" occurrence is removed.
			result = result.replace(".", "").replace("java", "").replace("JAVA", "");
		}
		if("pacote".equals(pName) || "getset".equals(pName) || "user".equals(pName)) {
			result = result.toLowerCase();
		} else if("tabela".equals(pName) || "owner".equals(pName)) {
			// Table and owner are uppercased to match how the Oracle data dictionary stores
			// unquoted names, which the query compares against.
			result = result.toUpperCase();
		}
		
		return result;
	}
	
	/** Tabs, single methods
	 * 
	 * **/
	private static void writeln(BufferedWriter bw, String line) throws Exception {
		bw.write(line);
		bw.newLine();
	}
	
	/**
	 * Builds one tab character per indentation level; zero or a negative count gives an empty
	 * string.
	 */
	private static String getTabs(int tabs) {
		String result = "";
		for(int i = 0; i < tabs; i++) {
			result += "	";
		}
		return result;
	}
	
	/** Headers
	 * 
	 * **/
	
	private static void getHeaders(BufferedWriter bw, int tabs) throws Exception {
		// Writes a fixed block comment at the top of the generated file, followed by a blank line.
		System.out.println("[Domain Creator] Gerando Headers");
		String strTabs = getTabs(tabs);
		writeln(bw, strTabs + "/**");
		writeln(bw, strTabs + "* Classe criada automaticamente com o DomainCreator.");
		writeln(bw, strTabs + "* Quaisquer duvidas/erros/sugestoes procure o fulano.tal (Fulano Tal)");
		writeln(bw, strTabs + "*/");
		bw.newLine();
	}
	
	private static void getPackage(BufferedWriter bw, int tabs, String pct) throws Exception {
		System.out.println("[Domain Creator] Gerando Packages");
		// Accepts "pkg", "package pkg" or "package pkg;" and always writes one complete package
		// statement.
		if(!pct.contains("package")) {
			pct = "package " + pct;
		}
		if(!pct.contains(";")) {
			pct += ";";
		}
		writeln(bw, getTabs(tabs) + pct);
		bw.newLine();
	}
	
	private static void getImports(BufferedWriter bw, int tabs, List<String> lista) throws Exception {
		System.out.println("[Domain Creator] Gerando Imports");
		// Items are written as given, so the empty entries in the list become blank separator
		// lines between import groups.
		if(lista.size() > 0) {			
			for(String item: lista) {
				writeln(bw, item);
			}
			bw.newLine();
		}
	}
	
	/** Especial
	 * Coisas para economizar esforco
	 * **/
	
	private static String getPublic(int tabs) {
		return getTabs(tabs) + "public ";
	}
		
	private static String getPrivate(int tabs) {
		return getTabs(tabs) + "private ";
	}
	
	private static String getStatic(int tabs) {
		return getTabs(tabs) + "static ";
	}
	
	/* jdbc */
	private static String getJdbc() {
		return "JdbcWrapper jdbc";
	}
	
	/* throws exception */
	private static String getThrows() {
		return " throws Exception";
	}
	
	/** Methods
	 * 
	 * **/
	
	private static String getPublicStatic(int tabs) {
		// The static keyword gets zero tabs because the indentation is already in the public
		// prefix.
		return getPublic(tabs) + getStatic(0);
	}
	
	private static String getPublicReturn(int tabs, String retorno) {
		return getPublic(tabs) + retorno;
	}
	
	private static void getReturn(BufferedWriter bw, int tabs, String result) throws Exception {
		writeln(bw,  getTabs(tabs) + "return " + result + ";");
	}
	
	private static void getChave(BufferedWriter bw, int tabs) throws Exception {
		writeln(bw,  getTabs(tabs) + "}");
	}
	
	private static void getNullVar(BufferedWriter bw, int tabs, String type, String var) throws Exception {
		writeln(bw,  getTabs(tabs) + type + " " + var + " = null;");
	}
	
	/**
	 * The var argument is written verbatim, so it may include a type to make this a declaration,
	 * as getToJson and getToArray do.
	 */
	private static void getInitVar(BufferedWriter bw, int tabs, String type, String var, String constructor) throws Exception {
		writeln(bw,  getTabs(tabs) + var + " = new " + type + "(" + constructor + ");");
	}
	
	private static void getTry(BufferedWriter bw, int tabs) throws Exception {
		writeln(bw,  getTabs(tabs) + "try {");
	}
	
	private static void getAppendSql(BufferedWriter bw, int tabs, String var, String conn) throws Exception {
		writeln(bw,  getTabs(tabs) + var + ".appendSql(" + conn + ");");
	}
	
	private static void getCatch(BufferedWriter bw, int tabs, String nomeClasse, String var) throws Exception {
		writeln(bw,  getTabs(tabs) + "} catch (" + nomeClasse + " " + var + ") {");
	}
	
	private static void getThrow(BufferedWriter bw, int tabs, String var) throws Exception {
		writeln(bw,  getTabs(tabs) + "throw " + var + ";");
	}
	
	/** Finally
	 *
	 * **/
	
	private static void getFinally(BufferedWriter bw, int tabs) throws Exception {
		writeln(bw,  getTabs(tabs) + "} finally {");
	}
	
	/**
	 * Writes "} finally {", an indented DBUtils.closeConnections call with the given names, and
	 * the closing brace; the caller's tab level is unchanged afterwards.
	 */
	private static void getFinallyDB(BufferedWriter bw, int tabs, String whatToClose) throws Exception {
		getFinally(bw, tabs);
		tabs++;
		writeln(bw,  getTabs(tabs) + "DBUtils.closeConnections(" + whatToClose + ");");
		tabs--;
		getChave(bw, tabs);
	}
	
	/* getResultSetItems */
	
	private static void getRsItems(BufferedWriter bw, int tabs, Map<String, FieldProp> colunas, String nomeClasse, String resultSet, boolean crit, boolean pk) throws Exception {
		for(Map.Entry<String, FieldProp> item : colunas.entrySet() ) { 
			// With pk false, PK columns are not read from the result set, because findByPK already
			// has them as its parameters.
			if(pk || !(item.getValue().getPk())) {
				//- Fixos
				String campo = item.getValue().getCampo();
				String typedCampo = item.getValue().getTypedCampo();
				String type = item.getValue().getTipo();
					
				//- Construcao
				writeln(bw,  getTabs(tabs) + typedCampo + " = " + resultSet + ".get" + type + "(\"" + campo + "\");");
			}
		}
	
		// With crit true a new local obj is declared on each loop pass; otherwise the obj already
		// declared by findByPK is assigned.
		if(crit) {
			// Arguments use plain names (type 0) and wrap at tabs + 5 so long argument lists
			// continue on indented lines.
			writeln(bw,  getTabs(tabs) + nomeClasse + " obj = new " + nomeClasse + "(" + getLineVars(colunas, (tabs + 5), 0, "all") + ");");
		} else {
			writeln(bw,  getTabs(tabs) + "obj = new " + nomeClasse + "(" + getLineVars(colunas, (tabs + 5), 0, "all") + ");");
		}
	}
	
	/**Declaration of the class
	 * 
	 * **/
	
	private static void getClassDeclaration(BufferedWriter bw, int tabs, String classe, Map<String, FieldProp> colunas) throws Exception {
		System.out.println("[Domain Creator] Gerando Classe");
		writeln(bw,  getTabs(tabs) + "public class " + classe + " {");
		
		if(colunas.size() > 0) {
			for(Map.Entry<String, FieldProp> item: colunas.entrySet()) {
				// One private field per column, using the getTypedCampo form of each FieldProp.
				writeln(bw, getPrivate(tabs + 1) +  item.getValue().getTypedCampo() + ";");
			}
			bw.newLine();
		}
	}
	
	/* MethodDeclaration - GeneralUse */
	
	private static void getPublicMethod(BufferedWriter bw, final int tabs, final String retorno, final String nomeMetodo, final String vars, final String jdbc, final String throwable) throws Exception {
		String result = getPublic(tabs);
		String  var = "";
		
		result += retorno;
		result += " ";
		result += nomeMetodo;
		
		//- complemento
		result += "(";
		var = jdbc;
		var += ("".equals(jdbc)? "": ", ");
		if("".equals(vars)) {
			//- removes the last comma (the only one with var else than jdbc)
			var = var.replace(",", "").trim();
		}
		result += var;
		result += vars;
		result += ")";
		result += throwable;
		result += " {";
		
		//- Write
		writeln(bw, result);
	}
	
	/* MethodDeclaration - GeneralUse */
	
	private static void getPublicStaticMethod(BufferedWriter bw, final int tabs, final String retorno, final String nomeMetodo, final String vars, final String jdbc, final String throwable) throws Exception {
		String result = getPublicStatic(tabs);
		String var = "";
		
		result += retorno;
		result += " ";
		result += nomeMetodo;
		
		//- complemento
		result += "(";
		var = jdbc;
		var += ("".equals(jdbc)? "": ", ");
		if("".equals(vars)) {
			//- removes the last comma (the only one with var else than jdbc)
			var = var.replace(",", "").trim();
		}
		result += var;
		result += vars;
		result += ")";
		result += throwable;
		result += " {";
		
		//- Write
		writeln(bw, result);
	}
	
	private static String getLines(int lines) {
		String result="";
		for(int i = 0; i < lines; i++) {
			result += "\n";
		}
		return result;
	}
	
	/* getLineVars*/
	
	private static String getLineVars(Map<String, FieldProp> variables, final int tabs, int type, String whatToBring) {
		return getLineVars(variables, tabs, type, whatToBring, "");
	}
	
	/**
	 * Returns the same result as the four-argument form: the delimiter argument is not forwarded,
	 * and before and after are passed as empty.
	 */
	private static String getLineVars(Map<String, FieldProp> variables, final int tabs, int type, String whatToBring, String delimiter) {
		return getLineVars(variables, tabs, type, whatToBring, "", "", "");
	}
	
	/**
	 * Joins column names with ", ". Type 0 uses getCampo, 1 getTypedCampo and 2 getUpdateCampo.
	 * When tabs is positive, the list wraps onto a new line indented tabs+1, with after written
	 * before the break and before written at the start of the new line. Example: with tabs > 0,
	 * ten names give four on the first line and then five on each following line. With tabs 0 the
	 * counter never moves, so every name stays on one line.
	 */
	private static String getLineVars(Map<String, FieldProp> variables, final int tabs, int type, String whatToBring, String delimiter, String before, String after) {
		String result = "";
		int i = 0;
		if(variables != null) {	
			for(Map.Entry<String, FieldProp> item: variables.entrySet()) {
				String campo = item.getValue().getCampo();
				if(type == 1) {
					campo = item.getValue().getTypedCampo();
				} else if(type == 2) {
					campo = item.getValue().getUpdateCampo();
				}
				
				//- Verificar o tipo de producao que ser feito
				if(!("pk".equals(whatToBring) && !(item.getValue().getPk()))) {
					//- Construcao
					if(i <= 3) {
						if(!"".equals(result)) {
							result += ", ";
						}
						result += delimiter + campo;
						if(tabs > 0) {
							i++;
						}
					} else {
						// Resetting to 0 without counting the wrapped item puts five names on each
						// continuation line.
						i = 0;
						if(!"".equals(result)) {
							result += ", ";
						}
						result += after + getLines(1) + getTabs(tabs+1) + before + delimiter + campo;
					}
				}
			}
		}
		return result;
	}
	
	/* Queries */
	private static String getSelQuery(String tabela, String campos, String sType) throws Exception {
		return getQuery(tabela, campos, sType, "sel");
	}
	
	private static String getInsQuery(String tabela, String campos) throws Exception {
		return getQuery(tabela, campos, "", "ins");
	}
	
	private static String getUpdQuery(String tabela, String campos) throws Exception {
		return getQuery(tabela, campos, "", "upd");
	}
	
	private static String getDelQuery(String tabela, String campos, String sType) throws Exception {
		return getQuery(tabela, campos, sType, "del");
	}
	
	/**
	 * Builds a Java string literal for the generated code, so the result starts with a quote. For
	 * "crit", the quote is closed after WHERE so campos can hold runtime code; for example " +
	 * where" gives "SELECT * FROM T WHERE " + where. Other kinds close the quote after campos.
	 */
	private static String getQuery(String tabela, String campos, String sType, String sKind) throws Exception {
		String result = "\"";
		
		//- Verificar o tipo de producao que ser feito
		if("del".equals(sKind)) {
			result += "DELETE FROM " + tabela;
			if("crit".equals(sType)) {
				//- criteria
				result += " WHERE \"" + campos;
			} else {
				result += " WHERE " + campos + "\"";
			}
		} else if("ins".equals(sKind)) {
			// Insert and update text is not closed here; the callers append the rest of the
			// statement and the closing quote.
			result += "INSERT INTO " + tabela + "(" + campos;
		} else if("upd".equals(sKind)) {
			result += "UPDATE " + tabela + " SET " + campos;
		} else {
			//- Else ta de 'sel' - master padrao
			result += "SELECT ";
			if("crit".equals(sType)) {
				result += "* FROM " + tabela + " WHERE \"" + campos;
			} else if("field".equals(sType)) {
				// Selects the text before the first "=" of campos as the column. Example: campos
				// "A=:A" gives "SELECT A FROM T WHERE A=:A". This expects campos to contain "=".
				result += campos.substring(0, campos.indexOf("=")) + " FROM " + tabela + " WHERE " + campos + "\"";
			} else {
				result += "* FROM " + tabela + " WHERE " + campos + "\"";
			}
		}
		
		return result;
	}
	
	/* DbWhere */
	
	private static String getDBWhere(Map<String, FieldProp> colunas) {
		// Joins the getUpdateCampo form of each PK column with " AND ", e.g. two PKs A and B give
		// "<A form> AND <B form>". It is empty when no column is a PK.
		String result = "";
		for(Map.Entry<String, FieldProp> item: colunas.entrySet()) {
			if(item.getValue().getPk()) {
				if(!"".equals(result)) {
					result += " AND ";
				}
				
				result += item.getValue().getUpdateCampo();
			}
		}
		return result;
	}
	
	
	/* PreparedStatements */
	
	/* setParameters - all fields */
	private static void getNamedParameters(BufferedWriter bw, int tabs, Map<String,FieldProp> colunas) throws Exception {
		getNamedParameters(bw, tabs, colunas, false);
	}
	
	/* setParameters */
	private static void getNamedParameters(BufferedWriter bw, int tabs, Map<String,FieldProp> colunas, boolean pk) throws Exception {
		String strTabs = getTabs(tabs);
		
		if(colunas.size() > 0) {			
			for(Map.Entry<String, FieldProp> item: colunas.entrySet()) {
				if(!(pk && !(item.getValue().getPk()))) {
					String campo = item.getValue().getCampo();
					writeln(bw,  strTabs + "sql.setNamedParameter(\"" + campo + "\", " + campo + ");");
				}
			}
		}
	}
	
	/* setParameters param overload */
	private static void getNamedParameters(BufferedWriter bw, int tabs, boolean fechar) throws Exception {
		String strTabs = getTabs(tabs);
		
		writeln(bw,  strTabs + "if(params.size() > 0) {");
		writeln(bw,  strTabs + getTabs(1) + "for(String param: params.keySet()) {");
		writeln(bw,  strTabs + getTabs(2) + "sql.setNamedParameter(param, params.get(param));");
		getChave(bw, tabs + 1);
		if(fechar) {
			getChave(bw, tabs);
		}
	}
	
	/**
	 * Builds the null test for validatePK by joining each PK column's getCampoIsNull form with "
	 * || ".
	 */
	private static String getValidateItems(Map<String,FieldProp> colunas) {
		String result = "";
		for(Map.Entry<String, FieldProp> item: colunas.entrySet()) {
			if(item.getValue().getPk()) {
				String campo = item.getValue().getCampoIsNull();
				if(!"".equals(result)) {
					result += " || ";
				}
				result += campo;
			}
		}
		return result;
	}
	
	/**
	 * Builds the tail of the generated exception message, starting from a fixed prefix used as a
	 * sentinel for the first item. Example: PKs A and B give + "[" + "A" + ": " + A + " | " + "B"
	 * + ": " + B + "]"); which also closes the throw statement.
	 */
	private static String getValidadeExItems(Map<String,FieldProp> colunas) {
		String s="+ \"[\" + ";
		for(Map.Entry<String, FieldProp> item: colunas.entrySet()) {
			if(item.getValue().getPk()) {
				String campo = item.getValue().getCampo();
				if(!"+ \"[\" + ".equals(s)) {
					s += " + \" | \" + ";
				}
				s += "\"" + campo + "\" + \": \" + " + campo; 
			}
		}
		s += " + \"]\");";
		return s;
	}
	
	private static void getExecuteQuery(BufferedWriter bw, int tabs, String resultSet, String nativeSql) throws Exception {
		writeln(bw,  getTabs(tabs) + resultSet + " = " + nativeSql + ".executeQuery();");
	}
	
	private static void getExecuteUpdate(BufferedWriter bw, int tabs, String nativeSql) throws Exception {
		writeln(bw,  getTabs(tabs) + nativeSql + ".executeUpdate();");
	}
	
	private static void getIf(BufferedWriter bw, int tabs, String condition) throws Exception {
		writeln(bw,  getTabs(tabs) + "if(" + condition + ") {");
	}
	
	private static void getElse(BufferedWriter bw, int tabs) throws Exception {
		writeln(bw,  getTabs(tabs) + "} else {");
	}
	
	private static void getElseIf(BufferedWriter bw, int tabs, String condition) throws Exception {
		writeln(bw,  getTabs(tabs) + "} else if(" + condition + ") {");
	}
	
	private static void getWhile(BufferedWriter bw, int tabs, String condition) throws Exception {
		writeln(bw,  getTabs(tabs) + "while(" + condition + ") {");
	}
	
	private static void getConstructor(BufferedWriter bw, int tabs, String nomeClasse, Map<String, FieldProp> colunas) throws Exception {
		getConstructor(bw, tabs, nomeClasse, colunas, "pk");
	}
	
	/**
	 * Parameters use the typed form wrapped at tabs + 4. With cType "pk", non-PK fields are set to
	 * null in the body; with "all", every field is assigned.
	 */
	private static void getConstructor(BufferedWriter bw, int tabs, String nomeClasse, Map<String, FieldProp> colunas, String cType) throws Exception {
		System.out.println("[Domain Creator] Gerando Construtor");

		String vars = getLineVars(colunas, (tabs + 4), 1, cType);
		// An empty parameter list closes the constructor on its header line, so no body or closing
		// brace is written.
		String compliment = "".equals(vars)? "}": "";
		
		writeln(bw,  getPublic(tabs) + nomeClasse + "(" + vars + ") {" + compliment);
		tabs++;
		
		// This test compares references, not content.
		if(vars != "") {
			writeln(bw,  getTabs(tabs) + "super();");
			for(Map.Entry<String, FieldProp> item : colunas.entrySet() ) { 
				String campo = item.getValue().getCampo();
				if (item.getValue().getPk() || "all".equals(cType)) {
					writeln(bw,  getTabs(tabs) + "this." + campo + " = " + campo + ";");
				} else {
					writeln(bw,  getTabs(tabs) + "this." + campo + " = null;");
				}
			}
		}
		
		tabs--;
		if(!"".equals(vars)) {			
			getChave(bw, tabs);
		}
		bw.newLine();
	}
	
	/** getFindByPK
	 * 
	 * **/
	
	private static void getFindByPK(BufferedWriter bw, int tabs, String nomeClasse, String tabela, Map<String, FieldProp> colunas) throws Exception {
		System.out.println("[Domain Creator] Gerando findByPK");
		// The generated findByPK is static and takes jdbc plus every PK column as typed
		// parameters.
		getPublicStaticMethod(bw, tabs, nomeClasse, "findByPK", getLineVars(colunas, 0, 1, "pk"), getJdbc(), getThrows());
		tabs++;
		getNullVar(bw, tabs, nomeClasse, "obj");
		getNullVar(bw, tabs, "NativeSql", "sql");
		getNullVar(bw, tabs, "ResultSet", "rs");
		// The query selects all columns with a WHERE built from the PK columns; only the PKs are
		// bound below.
		String query = getSelQuery(tabela, getDBWhere(colunas), "all");

		getTry(bw, tabs);
		tabs++;
		getInitVar(bw, tabs, "NativeSql", "sql", "jdbc");
		getAppendSql(bw, tabs, "sql", query);
		getNamedParameters(bw, tabs, colunas, true);
		getExecuteQuery(bw, tabs, "rs", "sql");
		getIf(bw, tabs, "rs.next()");
		tabs++;
		getRsItems(bw, tabs, colunas, nomeClasse, "rs", false, false);
		tabs--;
		getChave(bw, tabs);
		tabs--;
		getCatch(bw, tabs, "Exception", "e");
		tabs++;
		getThrow(bw, tabs, "e");
		tabs--;
		getFinallyDB(bw, tabs, "rs, sql");
		// The generated method returns null when no row matches, because obj stays null unless
		// rs.next() is true.
		getReturn(bw, tabs, "obj");
		tabs--;
		getChave(bw, tabs);
		bw.newLine();
	}
	
	/** existsPK
	 * 
	 * **/
	
	private static void getExistsPK(BufferedWriter bw, int tabs, String nomeClasse, String tabela, Map<String, FieldProp> colunas) throws Exception {
		
		System.out.println("[Domain Creator] Gerando existsPK");
		// The generated existsByPK is an instance method, though its PK values still come from
		// parameters rather than from fields.
		getPublicMethod(bw, tabs, "boolean", "existsByPK", getLineVars(colunas, 0, 1, "pk"), getJdbc(), getThrows());
		tabs++;
		getNullVar(bw, tabs, "NativeSql", "sql");
		getNullVar(bw, tabs, "ResultSet", "rs");
		// The "field" form selects only the first PK column, since the result only needs
		// rs.next().
		String query = getSelQuery(tabela, getDBWhere(colunas), "field");
		
		getTry(bw, tabs);
		tabs++;
		getInitVar(bw, tabs, "NativeSql", "sql", "jdbc");
		getAppendSql(bw, tabs, "sql", query);
		getNamedParameters(bw, tabs, colunas, true);
		getExecuteQuery(bw, tabs, "rs", "sql");
		// Returns true when at least one row matches; the finally still closes rs and sql after
		// the return value is computed.
		getReturn(bw, tabs, "rs.next()");
		tabs--;
		getCatch(bw, tabs, "Exception", "e");
		tabs++;
		getThrow(bw, tabs, "e");
		tabs--;
		getFinallyDB(bw, tabs, "rs, sql");
		tabs--;
		getChave(bw, tabs);
		bw.newLine();
	}
	
	/** findByCriteria
	 * 
	 * **/
	
	private static void getFindByCriteria(BufferedWriter bw, int tabs, String nomeClasse, String tabela, Map<String, FieldProp> colunas) throws Exception {
		System.out.println("[Domain Creator] Gerando findByCriteria");
		getPublicStaticMethod(bw, tabs, "List<" + nomeClasse + ">", "findByCriteria", criteria, getJdbc(), getThrows());
		tabs++;
		getNullVar(bw, tabs, "NativeSql", "sql");
		getNullVar(bw, tabs, "ResultSet", "rs");
		getNullVar(bw, tabs, "List<" + nomeClasse + ">", "list");
		// Passing " + where" makes the generated SQL end with the caller's runtime where text.
		String query = getSelQuery(tabela, " + where", "crit");
		
		getTry(bw, tabs);
		tabs++;
		getInitVar(bw, tabs, "NativeSql", "sql", "jdbc");
		getAppendSql(bw, tabs, "sql", query);
		// With fechar true, the params binding block is fully closed before the list is created.
		getNamedParameters(bw, tabs, true);
		getInitVar(bw, tabs, "ArrayList<" + nomeClasse + ">", "list", "");
		getExecuteQuery(bw, tabs, "rs", "sql");
		getWhile(bw, tabs, "rs.next()");
		tabs++;
		
		// Here pk is true, so every column, PK included, is read from each row into a new obj.
		getRsItems(bw, tabs, colunas, nomeClasse, "rs", true, true);
		writeln(bw, getTabs(tabs) + "list.add(obj);");
		tabs--;
		getChave(bw, tabs);
		tabs--;
		getCatch(bw, tabs, "Exception", "e");
		tabs++;
		getThrow(bw, tabs, "e");
		tabs--;
		getFinallyDB(bw, tabs, "rs, sql");
		getReturn(bw, tabs, "list");
		tabs--;
		getChave(bw, tabs);
		bw.newLine();
	}
	
	/** Saves and updates
	 * 
	 * **/
	
	private static void getSaveOrUpdate(BufferedWriter bw, int tabs, String nomeClasse, Map<String, FieldProp> colunas, boolean dynamic) throws Exception {
		System.out.println("[Domain Creator] Gerando saveOrUpdate");
		getPublicMethod(bw, tabs, "void", "saveOrUpdate", "", getJdbc(), getThrows());
		tabs++;
		writeln(bw,  getTabs(tabs) + "validatePK();");
		// PK values are passed by plain name (type 0, tabs 0), so they read the instance's own
		// fields.
		writeln(bw,  getTabs(tabs) + nomeClasse + " obj = findByPK(jdbc, " + getLineVars(colunas, 0, 0, "pk") + ");");
		// The generated flow is validatePK, then findByPK; a missing row leads to insert,
		// otherwise to an update.
		getIf(bw, tabs, "obj == null");
		tabs++;
		writeln(bw,  getTabs(tabs) + "insert(jdbc);");
		tabs--;
		// With dynamic, Oracle connections use updateByPK and others call dynamicUpdateByPK;
		// without it, updateByPK is always used.
		if(dynamic) {
			getElseIf(bw, tabs, "jdbc.isOracle()");
		} else {
			getElse(bw, tabs);
		}
		tabs++;
		writeln(bw,  getTabs(tabs) + "updateByPK(jdbc);");
		tabs--;
		if(dynamic) {
			getElse(bw, tabs);
			tabs++;
			writeln(bw,  getTabs(tabs) + "dynamicUpdateByPK(jdbc);");
			tabs--;
		}
		getChave(bw, tabs);
		tabs--;
		getChave(bw, tabs);
		bw.newLine();
	}
	
	/** validatePK
	 * 
	 * **/
	
	private static void getValidatePK(BufferedWriter bw, int tabs, Map<String, FieldProp> colunas) throws Exception {
		System.out.println("[Domain Creator] Gerando validatePK");
		// validatePK takes no parameters and has no jdbc, so it only checks the instance's PK
		// fields.
		getPublicMethod(bw, tabs, "void", "validatePK", "", "", getThrows());
		tabs++;
		getIf(bw, tabs, getValidateItems(colunas));
		tabs++;
		// The message literal is left open; the next line continues it with the concatenated PK
		// values and closes the statement.
		writeln(bw, getTabs(tabs) + "throw new IllegalArgumentException(\"Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. \"");
			tabs++;
			writeln(bw, getTabs(tabs) + getValidadeExItems(colunas));
			tabs--;
		tabs--;
		getChave(bw, tabs);
		tabs--;
		getChave(bw, tabs);
		bw.newLine();
	}
	
	/** Insert 
	 * 
	 * **/
	
	private static void getInsert(BufferedWriter bw, int tabs, String tabela, Map<String, FieldProp> colunas) throws Exception {
		System.out.println("[Domain Creator] Gerando insert");
		getPublicMethod(bw, tabs, "void", "insert", "", getJdbc(), getThrows());
		tabs++;
		getNullVar(bw, tabs, "NativeSql", "sql");
		
		// The before and after texts let wrapped column lists continue in new sql.appendSql calls.
		// Example: columns A and B give "INSERT INTO T(A, B) VALUES(:A, :B)" as one literal.
		String query = getInsQuery(tabela, getLineVars(colunas, tabs, 0, "all", "", "sql.appendSql(\"", "\");") + ") VALUES(" + getLineVars(colunas, tabs, 0, "all", ":", "sql.appendSql(\"", "\");") + ")\"");
		
		getTry(bw, tabs);
		tabs++;
		getInitVar(bw, tabs, "NativeSql", "sql", "jdbc");
		getAppendSql(bw, tabs, "sql", query);
		// Every column is bound, matching the full column and value lists of the insert.
		getNamedParameters(bw, tabs, colunas);
		getExecuteUpdate(bw, tabs, "sql");
		tabs--;
		getCatch(bw, tabs, "Exception", "e");
		tabs++;
		getThrow(bw, tabs, "e");
		tabs--;
		getFinallyDB(bw, tabs, "sql");
		tabs--;
		getChave(bw, tabs);
		bw.newLine();
	}
	
	/** Update
	 * 
	 * **/
	
	private static void getUpdate(BufferedWriter bw, int tabs, String tabela, Map<String, FieldProp> colunas) throws Exception {
		System.out.println("[Domain Creator] Gerando updateByPK");
		getPublicMethod(bw, tabs, "void", "updateByPK", "", getJdbc(), getThrows());
		tabs++;
		getNullVar(bw, tabs, "NativeSql", "sql");
		
		// SET uses the getUpdateCampo form of every column, PKs included, and the WHERE uses the
		// PK columns, so binding all columns covers both parts.
		String query = getUpdQuery(tabela, getLineVars(colunas, tabs, 2, "all", "", "sql.appendSql(\"", "\");") + " WHERE " + getDBWhere(colunas) + "\"");
		
		getTry(bw, tabs);
		tabs++;
		getInitVar(bw, tabs, "NativeSql", "sql", "jdbc");
		getAppendSql(bw, tabs, "sql", query);
		getNamedParameters(bw, tabs, colunas);
		getExecuteUpdate(bw, tabs, "sql");
		tabs--;
		getCatch(bw, tabs, "Exception", "e");
		tabs++;
		getThrow(bw, tabs, "e");
		tabs--;
		getFinallyDB(bw, tabs, "sql");
		tabs--;
		getChave(bw, tabs);
		bw.newLine();
	}
	
	/** deleteByPK
	 * 
	 * **/
	
	private static void getDeleteByPK(BufferedWriter bw, int tabs, String tabela, Map<String, FieldProp> colunas) throws Exception {
		System.out.println("[Domain Creator] Gerando deleteByPK");
		getPublicMethod(bw, tabs, "void", "deleteByPK", "", getJdbc(), getThrows());
		tabs++;
		getNullVar(bw, tabs, "NativeSql", "sql");
		// The "pk" type writes a complete literal: DELETE FROM the table WHERE the PK conditions.
		String query = getDelQuery(tabela, getDBWhere(colunas), "pk");
		
		getTry(bw, tabs);
		tabs++;
		getInitVar(bw, tabs, "NativeSql", "sql", "jdbc");
		getAppendSql(bw, tabs, "sql", query);
		getNamedParameters(bw, tabs, colunas, true);
		getExecuteUpdate(bw, tabs, "sql");
		tabs--;
		getCatch(bw, tabs, "Exception", "e");
		tabs++;
		getThrow(bw, tabs, "e");
		tabs--;
		getFinallyDB(bw, tabs, "sql");
		tabs--;
		getChave(bw, tabs);
		bw.newLine();
	}
	
	/** deleteByCriteria
	 * 
	 * **/
	
	private static void getDeleteByCriteria(BufferedWriter bw, int tabs, String tabela) throws Exception {
		System.out.println("[Domain Creator] Gerando deleteByCriteria");
		getPublicStaticMethod(bw, tabs, "void", "deleteByCriteria", criteria, getJdbc(), getThrows());
		tabs++;
		getNullVar(bw, tabs, "NativeSql", "sql");
		String query = getDelQuery(tabela, " + where", "crit");
		
		getTry(bw, tabs);
		tabs++;
		getInitVar(bw, tabs, "NativeSql", "sql", "jdbc");
		getAppendSql(bw, tabs, "sql", query);
		// fechar is false here, so the getChave on the next line closes the params if-block before
		// executeUpdate.
		getNamedParameters(bw, tabs, false);
		getChave(bw, tabs);
		getExecuteUpdate(bw, tabs, "sql");
		tabs--;
		getCatch(bw, tabs, "Exception", "e");
		tabs++;
		getThrow(bw, tabs, "e");
		tabs--;
		getFinallyDB(bw, tabs, "sql");
		tabs--;
		getChave(bw, tabs);
		bw.newLine();
	}
	
	
	/** fromJson
	 * 
	 * **/	
	
	private static void getFromJson(BufferedWriter bw, int tabs, Map<String, FieldProp> colunas) throws Exception {
		System.out.println("[Domain Creator] Gerando FromJson");
		// public void FromJson(JsonObject json) throws Exception {
		getPublicMethod(bw, tabs, "void", "FromJson", "JsonObject json", "", getThrows());
		tabs++;
		for(Map.Entry<String, FieldProp> item: colunas.entrySet()) {
			writeln(bw, getTabs(tabs) + item.getValue().getFromJson());
		}
		tabs--;
		getChave(bw, tabs);
		bw.newLine();
	}
	
	/** toJSON
	 * 
	 * **/
	
	private static void getToJson(BufferedWriter bw, int tabs, Map<String, FieldProp> colunas) throws Exception {
		System.out.println("[Domain Creator] Gerando toJson");
		//public JsonObject toJson() throws Exception {
		getPublicMethod(bw, tabs, "JsonObject", "toJson", "", "", getThrows());
		tabs++;
		if(containsTimestamp) {			
			// Passing "SimpleDateFormat sdf" as the variable makes getInitVar write the
			// declaration SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");.
			getInitVar(bw, tabs, "SimpleDateFormat", "SimpleDateFormat sdf", "\"dd/MM/yyyy\"");
		}
		getInitVar(bw, tabs, "JsonObject", "JsonObject json", "");
		
		for(Map.Entry<String, FieldProp> item: colunas.entrySet()) {
			// Each column adds one property using the argument text from its getToJson form.
			writeln(bw, getTabs(tabs) + "json.addProperty(" + item.getValue().getToJson() + ");");
		}
		getReturn(bw, tabs, "json");
		
		tabs--;
		getChave(bw, tabs);
		bw.newLine();
	}
	
	/** Methods 2
	 * (list) to array
	 * **/
	
	private static void getToArray(BufferedWriter bw, int tabs, String nomeClasse) throws Exception {
		//- public JsonArray toArray(List<" + nomeClasse + "> list) throws Exception {
		System.out.println("[Domain Creator] Gerando toArray");
		// The generated toArray calls toJson on each list element and collects the results in a
		// JsonArray.
		getPublicMethod(bw, tabs, "JsonArray", "toArray", "List<" + nomeClasse + "> list", "", getThrows());
		tabs++;
		getInitVar(bw, tabs, "JsonArray", "JsonArray array", "");
		writeln(bw, getTabs(tabs) + "for(" + nomeClasse + " item: list) {");
		tabs++;
		writeln(bw, getTabs(tabs) + "array.add(item.toJson());");
		tabs--;
		getChave(bw, tabs);
		getReturn(bw, tabs, "array");
		
		tabs--;
		getChave(bw, tabs);
		bw.newLine();
	}
	
	/** Getters
	 * 
	 * **/
	
	private static void getGetters(BufferedWriter bw, int tabs, Map<String, FieldProp> colunas) throws Exception {
		System.out.println("[Domain Creator] Gerando Getters");
		for(Map.Entry<String, FieldProp> item: colunas.entrySet()) {
			//  public String getCodBairro() {
			writeln(bw, getPublicReturn(tabs, item.getValue().getGetter()));
			tabs++;
			//    return codBairro;
			getReturn(bw, tabs, item.getValue().getCampo());
			
			tabs--;
			getChave(bw, tabs);
			bw.newLine();
		}
	}
	
	/** Setters
	 * 
	 * **/
	
	private static void getSetters(BufferedWriter bw, int tabs, Map<String, FieldProp> colunas) throws Exception {
		System.out.println("[Domain Creator] Gerando Setters");
		for(Map.Entry<String, FieldProp> item: colunas.entrySet()) {
			//  public void setCodBairro(String codBairro) {
			writeln(bw, getPublicReturn(tabs, item.getValue().getSetter()));
			tabs++;
			//    this.codBairro = codBairro;
			writeln(bw, getTabs(tabs) + item.getValue().getSetterSet());
			
			tabs--;
			getChave(bw, tabs);
			bw.newLine();
		}
	}
}
