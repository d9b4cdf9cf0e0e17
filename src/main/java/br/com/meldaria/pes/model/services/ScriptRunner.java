package br.com.meldaria.pes.model.services;

import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.exception.AbortException;
import br.com.meldaria.skw.environment.sync.SyncTableManager;
import br.com.meldaria.skw.environment.upd.MsgHandler;
import br.com.meldaria.skw.environment.upd.db.DBErrorHandler;
import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.upd.db.DBScriptParser;
import br.com.meldaria.skw.environment.utils.DefaultDbErrorHandler;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Classe responsável pela execução dos scripts de banco
 */
public class ScriptRunner {
	/**
	 * Fase em que os scripts estão sendo executados
	 */
	public enum UpdateMode {
		/** executados pelo processo de atualizacao do sistema */ 
		System, 
		/** executados pelo processo de execucao dos scripts solicitado do usuário */ 
		ForceScriptExecution, 
		/** executados manualmente */ 
		Manual,
		/** executados juntamente com a publicacao de uma extensao */
		Extension;
	}
	
	/**
	 * Constante com o tempo limite padrão para execução de um script (10 minutos) 
	 */
	private static final int TIMEOUT_PADRAO_SCRIPTS = 60 * 10;
	
	/**
	 * Parser para o DBScript
	 */
	private DBScriptParser dbScriptParser;
	
	/**
	 * Fonte de dados a qual este script será aplicado
	 */
	private DataSource dataSource;
	
	/**
	 * Guarda o nroultima do banco, se houver.
	 */
	private long ultimaRlzFechada;
	
	/**
	 * Diretório onde está localizado os arquivos de script
	 */
	private File dbScriptDir;
	
	/**
	 * Tabela de dispersão com a fila de arquivos de script
	 */
	private Map<String, File> scriptFileMap;
	
	/**
	 * Nome do arquivo de script sendo processado
	 */
	private String currentScriptFileName;
	
	/**
	 * Script atual em execução
	 */
	private DBScript currentDBScript;
	
	/**
	 * Lista com os objetos não passiveis de execução 
	 */
	private Set<String> objetosTSISNK;
	
	/**
	 * Armazena o modo de execução do script.
	 */
	private UpdateMode updateMode;
	
	/**
	 * Manipulador de erros dos scripts de banco
	 */
	private DBErrorHandler scriptErrorHndl;
	
	/**
	 * Manipulador de mensagens
	 */
	private MsgHandler msgHndl;
	
	/**
	 * É a versão de desenvolvimento?
	 */
	private boolean isDevVersion = false;
	
	/**
	 * Cria um novo executor de scripts
	 * @param dataSource Fonte de dados do banco em que o script será didsparado
	 * @param msgHndl Manipulador de eventos
	 * @param scriptErrorHndl Manipulador de exceções
	 */
	public ScriptRunner(DataSource dataSource, MsgHandler msgHndl, DBErrorHandler scriptErrorHndl) {
		// Without a directory, execute rejects the call, so this form is for executeDBScripts.
		this(dataSource, null, msgHndl, scriptErrorHndl);
	}
	
	/**
	 * Cria um novo executor de scripts
	 * @param dataSource Fonte de dados do banco em que o script será disparado
	 * @param dbScriptDirPath Diretório onde estarão localizados os arquivos de script
	 * @param msgHndl Manipulador de eventos
	 * @param scriptErrorHndl Manipulador de exceções
	 */
	public ScriptRunner(DataSource dataSource, File dbScriptDirPath, MsgHandler msgHndl, DBErrorHandler scriptErrorHndl) {
		this(dataSource, dbScriptDirPath, msgHndl, scriptErrorHndl, false);
	}

	/**
	 * Cria um novo executor de scripts
	 * @param dataSource Fonte de dados do banco em que o script será disparado
	 * @param dbScriptDirPath Diretório onde estarão localizados os arquivos de script
	 * @param msgHndl Manipulador de eventos
	 * @param scriptErrorHndl Manipulador de exceções
	 * @param isDevVersion Indica se é a versão de desenvolvimento
	 */
	public ScriptRunner(DataSource dataSource, File dbScriptDirPath, MsgHandler msgHndl, DBErrorHandler scriptErrorHndl, boolean isDevVersion) {
		this.dataSource = dataSource;
		this.dbScriptDir = dbScriptDirPath;
		this.msgHndl = msgHndl;
		this.scriptErrorHndl = scriptErrorHndl;
		objetosTSISNK = new HashSet<String>();
		dbScriptParser = new DBScriptParser();
		this.isDevVersion = isDevVersion;
		// New runners start in System mode until setUpdateMode changes it.
		updateMode = UpdateMode.System;
	}

	/**
	 * Atribui o modo de atualização
	 * @param forcescriptexecution Modo de atualização
	 */
	public void setUpdateMode(UpdateMode forcescriptexecution) {
		this.updateMode = forcescriptexecution;
	}
	
	/**
	 * Instancia o nroultima rls fechada
	 * @param ultimaRlzFechada
	 */
	public void setUltimaRlzFechada(long ultimaRlzFechada) {
		this.ultimaRlzFechada = ultimaRlzFechada;
	}
	
	/**
	 * Popula o conjunto de objetos lockados para evitar a execução de código desnecessário
	 * @param conn
	 */
	private void loadLockedScripts(Connection conn) {
	    Statement stTsinsk = null;
	    ResultSet rs = null;
		try {
		    stTsinsk = conn.createStatement();
		    rs = stTsinsk.executeQuery("SELECT OBJETO FROM TSISNK");
		    while (rs.next()) {
		        String objetoDb = StringUtils.getEmptyAsNull(rs.getString(1));
		        if (objetoDb != null) {
		            // Locked object names are stored trimmed and in upper case, so lookups must
		            // normalize names the same way. Null or empty rows are ignored.
		            this.objetosTSISNK.add(objetoDb.trim().toUpperCase());
		        }
            }
		} catch (Exception e) {
			// If TSISNK cannot be read, the set is left with whatever was loaded so far and
			// execution continues.
			return;
		} finally {
		    EnvironmentUtil.close(rs);
		    EnvironmentUtil.close(stTsinsk);
		}
	}

	/**
	 * Inicia a execução do script
	 * @throws Exception
	 */
	public void execute(Connection conn) throws Exception {
		try {
			if (dbScriptDir == null) {
			    throw SKError.registry(TSLevel.ERROR, "PES_E00339", new IllegalArgumentException("Diretï¿½rio de scripts estï¿½ invï¿½lido, verifique o parï¿½metro passado no construtor da API ou utilize o mï¿½todo 'executeDBScripts' passando a lista de scripts."));
			}
			// --------------------------------------------------------------
			// Antes de começar a execução verificar as tabelas já são
			// lockadas para evitar a execução.
			loadLockedScripts(conn);
			// --------------------------------------------------------------
			File dbScriptFilesDir;
			// Scripts live in a per-database subfolder, "oracle" or "mssql", under the configured
			// directory. A missing subfolder means there is nothing to run.
			if (dataSource.isOracleType()) {
				dbScriptFilesDir = new File(dbScriptDir, "oracle");
			} else {
                dbScriptFilesDir = new File(dbScriptDir, "mssql");
			}
			
			if (dbScriptFilesDir == null || !dbScriptFilesDir.exists()) {
				return;
			}
			
			// Verifica se existe o arquivo de ordem de execução
			Collection<String> scriptFiles = getFileOrder(dbScriptFilesDir);
			if (scriptFiles == null) {
				return;
			}
			// Carrega a fila de arquivos de script
			scriptFileMap = new HashMap<String, File>();
			// Only files ending in ".sql", compared case-insensitively, can be referenced by the
			// order file.
			File[] files = dbScriptFilesDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().toLowerCase().endsWith(".sql");
				}
				
			});

			// listFiles returns null when the path is not a readable directory.
			if (files == null) {
			    throw SKError.registry(TSLevel.ERROR, "PES_E00340", new IllegalStateException("Lista de arquivos invï¿½lida! Diretï¿½rio: " + dbScriptFilesDir.getAbsolutePath()));
			}
			
			for (File file : files) {
				String fileName = file.getName();
				scriptFileMap.put(fileName, file);
			}
			
			// -----------------------------------------------------------------------------------
			// Desabilita todas as Triggers dTSYNC...
			// -----------------------------------------------------------------------------------
			if (scriptFileMap.size() > 0) {
				toggleSyncTriggers(conn, false);
			}
			// -----------------------------------------------------------------------------------

			Iterator<String> scriptFileOrderIte = scriptFiles.iterator();
			while (scriptFileOrderIte.hasNext()) {
				currentScriptFileName = scriptFileOrderIte.next();
				File file = scriptFileMap.get(currentScriptFileName);
				// Every name listed in the order file must match a ".sql" file exactly, including
				// case. A blank or extra line aborts the run at that point.
				if (file == null) {
				    throw SKError.registry(TSLevel.ERROR, "PES_E00341", new IllegalStateException("O arquivo " + currentScriptFileName + " nï¿½o foi encontrado no diretï¿½rio de scripts"));
				}
				processSQL(file, conn);
			}
			
		} catch (AbortException ae) {
			// Abort exceptions are rethrown untouched so callers can tell them apart from other
			// failures.
			throw ae;
		} catch (Exception e) {
			StringBuilder stb = new StringBuilder();
			if (currentScriptFileName != null) {
				stb.append("\nArquivo de Script: ");
				stb.append(currentScriptFileName);
			} else {
				stb.append("\nArquivo corrente de script nï¿½o definido");
			}
			if (currentDBScript != null) {
				stb.append("\nScript corrente: ");
				stb.append(currentDBScript.getId());
				stb.append("\n   ");
				if (currentDBScript.getNome() != null) {
				    stb.append(currentDBScript.getNome());
				}
			} else {
				stb.append("\nNï¿½o hï¿½ um script corrente definido para execuï¿½ï¿½o");
			}
			// The original exception is rethrown as is, after the triggers are restored in the
			// finally block.
			throw e;
		} finally {
			// -----------------------------------------------------------------------------------
			// Habilita todas as Triggers dTSYNC...
			// -----------------------------------------------------------------------------------
			if (scriptFileMap != null && scriptFileMap.size() > 0) {
				toggleSyncTriggers(conn, true);
			}
			// -----------------------------------------------------------------------------------
		}
	}

	/**
	 * Verifica se o script deve ser executado de acordo com a sua condição de execução
	 * @param script
	 * @return True se o script deve ser executado
	 * @throws Exception
	 */
	private boolean checkExecution(DBScript script, Connection conn) throws Exception {
		// SEMPRE is checked first so it does not need the database existence query. Any other
		// value outside the two existence conditions is rejected as invalid.
		if ("SEMPRE".equalsIgnoreCase(script.getExecutar())) {
			return true;
		}

		boolean exists = DBScriptParser.databaseObjectExists(script, conn);
		if ("SE_EXISTIR".equalsIgnoreCase(script.getExecutar())) {
			return exists;
		} else if ("SE_NAO_EXISTIR".equalsIgnoreCase(script.getExecutar())) {
			return !exists;
		}
		throw SKError.registry(TSLevel.ERROR, "PES_E00342", new IllegalArgumentException("Condiï¿½ï¿½o de execuï¿½ï¿½o invï¿½lida: " + script.getExecutar()));
	}

	/**
	 * Carrega o arquivo que lista a ordem de execução dos arquivos de script
	 * @param dirInfo
	 * @return
	 */
	private Collection<String> getFileOrder(File dirInfo) {
		// Each line of "order_files_db_update" is taken verbatim as one file name. Any read error
		// is treated the same as a missing file.
		File fileOrder = new File(dirInfo, "order_files_db_update");
		if (!fileOrder.exists()) {
			return null;
		}

		Collection<String> fileNameOrder = new ArrayList<String>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileOrder));
			String line;
			while ((line = in.readLine()) != null) {
				fileNameOrder.add(line);
			}
			in.close();
		} catch (IOException e) {
			return null;
		}
		return fileNameOrder;
	}

	/**
	 * Efetua o parser do arquivo e dispara a execução
	 * @param file
	 * @param conn
	 * @throws Exception
	 */
	private void processSQL(File file, Connection conn) throws Exception {
		processSQL(dbScriptParser.parse(file), conn);
	}
	
	/**
	 * Dispara a execução dos scripts
	 * @param scripts
	 * @param conn
	 * @throws Exception
	 */
	private void processSQL(List<DBScript> scripts, Connection conn) throws Exception {
		executeDBScripts(scripts, conn, 0);
		List<DBScript> syncScripts = SyncTableManager.processScripts(scripts, conn);
		if (!syncScripts.isEmpty()) {
			for (DBScript dbScript : syncScripts) {
				if (currentDBScript != null) {
					dbScript.setOcorrencia(currentDBScript.getOcorrencia());
				}
			}
			executeDBScripts(syncScripts, conn, 0);
		}
	}

	/**
	 * Popula as estruturas internas para gerenciar a execução dos scripts 
	 * @param scripts
	 * @param conn
	 * @throws Exception 
	 */
	public void executeDBScripts(List<DBScript> scripts, Connection conn, @SuppressWarnings("unused") int type) throws Exception {
		// --------------------------------------------------------------------
		// Antes de começar a execução verificar as tabelas já são lockadas para evitar a execução.
		loadLockedScripts(conn);
		// --------------------------------------------------------------------

		if ((scripts == null) || (scripts.isEmpty())) {
			return;
		}

		// Primeiro verifica se a versão destes scripts é superior ao já existe no banco.
		// Notar que uma família de scripts deve ter a mesma versão.
		DBScript first = scripts.get(0);
		long currVersao = 0;
		// In Extension mode, currVersao stays 0, so extension scripts never feed their ocorrencia
		// into the database version comparisons.
		if (updateMode != UpdateMode.Extension) {
		    currVersao = first.getOcorrencia().longValue();
		}

		long versaoAtualDb = 0;
		ResultSet rsVersaoIni = null;
		Statement stVersaoIni = conn.createStatement();
		try {
			rsVersaoIni = stVersaoIni.executeQuery("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'VERSAOATUALDB' ");
			if (rsVersaoIni.next()) {
				versaoAtualDb = rsVersaoIni.getLong(1);
			}
		} finally {
		    EnvironmentUtil.close(stVersaoIni);
		    EnvironmentUtil.close(rsVersaoIni);
		}
		Iterator<DBScript> scriptsInExecIte = scripts.iterator();
		boolean goNext = true;
		
		Set<String> negativeCheckExecScripts = new LinkedHashSet<String>();
		StringBuilder execMsg = new StringBuilder();
		while (scriptsInExecIte.hasNext()) {
			try {
				// goNext is only ever true here, so each loop turn advances the iterator exactly
				// once.
				if (goNext) {
					currentDBScript = scriptsInExecIte.next();
				}
				
				// Outside forced modes, a script whose version (ocorrencia) is below the version
				// already recorded in the database is skipped. currVersao still follows it, so the
				// skip cannot later count as the close of a newer version.
				if ((this.isForceScriptExecution() == false) && (versaoAtualDb > currentDBScript.getOcorrencia().longValue())) {
					// Se houveram mais scripts na lista (de uma versão imediatamente inferior) e
					// estes não foram processados devido "SE_NAO_EXISTIR", em conjunto com o SE_EXISTIR de uma versão posterior
					// podem fazer com que seja um processo repetitivo desnecessário.
					currVersao = currentDBScript.getOcorrencia().longValue();
					continue;
				}
				
				// ------------------------------------------------------------------------------------------
				if (this.isForceScriptExecution() == false) {
					// A script whose version is greater than currVersao marks the end of the
					// previous version block. Scripts in one block share a version, so this only
					// fires at a boundary, and the first script's version was already loaded into
					// currVersao.
					boolean concluiVersaoScript = currentDBScript.getOcorrencia().longValue() > currVersao;
					if (concluiVersaoScript) {
						// The stored version only moves forward, and never past the last closed
						// release when one is set. For example, with versaoAtualDb=100,
						// currVersao=105 and ultimaRlzFechada=0, it writes 105. With
						// ultimaRlzFechada=103 it does not write and re-reads TSIPAR instead.
						boolean atualizaParam = versaoAtualDb < currVersao && 
								(ultimaRlzFechada == 0 || currVersao <= ultimaRlzFechada);
						if (atualizaParam) {
							versaoAtualDb = atualizaVersaoBaseDados(conn, currVersao);
						} else {
							// When the stored version is not updated, the value in TSIPAR (key
							// VERSAOATUALDB) is re-read so the checks below compare against what
							// the database really holds.
							ResultSet rs = null;
							Statement stVersao = conn.createStatement();
							try {
								rs = stVersao.executeQuery("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'VERSAOATUALDB' ");
								if (rs.next()) {
									versaoAtualDb = rs.getLong(1);
								}
							} finally {
							    EnvironmentUtil.close(stVersao);
							    EnvironmentUtil.close(rs);
							}
						}
		
						currVersao = currentDBScript.getOcorrencia().longValue();
						// The "requer" check allows a database exactly one version behind the
						// required one. For example, with versaoAtualDb=10 and requer=11, the test
						// 10 < 10 is false and execution goes on. With requer=12, the test 10 < 11
						// is true and execution aborts. A database with versaoAtualDb=0 (unknown)
						// is never blocked.
						if ((currentDBScript.getRequer() != null) && (versaoAtualDb > 0) && (versaoAtualDb < currentDBScript.getRequer().longValue() - 1)) {
							StringBuilder err = new StringBuilder();
							err.append("ï¿½ preciso atualizar a base atï¿½ a versï¿½o ");
							err.append(currentDBScript.getRequer());
	                        throw SKError.registry(TSLevel.ERROR, "PES_E00344", new AbortException(err.toString()));
						}
					}
				}
				// ------------------------------------------------------------------------------------------

				if (checkExecution(currentDBScript, conn)) {
					String sqlScript = DBScriptParser.adaptSql(currentDBScript, conn, dataSource);
					
					Statement st = conn.createStatement();
					// Each statement gets the default limit of 600 seconds (10 minutes).
					st.setQueryTimeout(TIMEOUT_PADRAO_SCRIPTS);
					try {
						st.execute(sqlScript);
					} catch (Exception e) {
						throw e;
					} finally {
					    EnvironmentUtil.close(st);
					}
				} else {
					negativeCheckExecScripts.add(this.currentDBScript.getId());
				}

				// Exibe mensagens para dar acompanhar a execução
				execMsg.setLength(0);
				execMsg.append("Script ").append(currentDBScript.getId()).append(" executado com sucesso!");
				
				System.out.println(execMsg);
				// The version suffix is added after the message is printed, and only outside
				// Extension mode.
				if(updateMode != UpdateMode.Extension){
						execMsg.append(" [" + currentDBScript.getOcorrencia() + "]");
					}
				
				
				goNext = true;
			} catch (AbortException abortException) {
                // Abort conditions, including the version requirement above, end the whole run.
                // Every other throwable is unwrapped and rethrown to the caller.
                throw SKError.registry(TSLevel.ERROR, "PES_E00343", new AbortException(abortException.getMessage()));
			} catch (Throwable e) {
				Throwable e1 = e;
				// Exceptions from dynamic proxies or reflective calls are unwrapped to reach the
				// cause that was actually thrown.
				if (e1 instanceof UndeclaredThrowableException) {
					e1 = ((UndeclaredThrowableException) e1).getUndeclaredThrowable();
				}
				if (e1 instanceof InvocationTargetException) {
					e1 = ((InvocationTargetException) e1).getTargetException();
				}
				if (e1 instanceof Exception) {
					throw (Exception) e1;
				}
				throw new Exception(e1);
			} 
		}
		
		// ------------------------------------------------------------------------------------------
		// Informativo da versão do banco de dados
		// Não atualiza a versão do banco de dados na versão de desenvolvimento
		if (this.isDevVersion == false) {
			boolean atualizaParam = versaoAtualDb < currVersao && 
					(ultimaRlzFechada == 0 || currVersao <= ultimaRlzFechada);
			if (atualizaParam) {
				versaoAtualDb = atualizaVersaoBaseDados(conn, currVersao);
			} else if (this.ultimaRlzFechada > 0) {
			    StringBuilder msg = new StringBuilder();
			    msg.append("Foram executados scripts atï¿½ a versï¿½o ");
				msg.append(this.currentDBScript.getOcorrencia());
				if (this.ultimaRlzFechada != this.currentDBScript.getOcorrencia().longValue()) {
					msg.append("\n   A base de dados Nï¿½O foi atualizada para esta versï¿½o!");
					msg.append("\n   A versï¿½o permaneceu na ï¿½ltima release fechada: ");
					msg.append(this.ultimaRlzFechada);
				}
			}
		}
		// ------------------------------------------------------------------------------------------
		
		if (Boolean.getBoolean("verbose.mode")) {
			if (negativeCheckExecScripts.isEmpty() == false) {
				StringBuilder stb = new StringBuilder();
				stb.append("Por causa das condiï¿½ï¿½es de execuï¿½ï¿½o (SE_EXISTIR e SE_NAO_EXISTIR) os seguintes script nï¿½o foram processados: ");
				for (String nroScript : negativeCheckExecScripts) {
					stb.append("\n");
					stb.append(nroScript);
				}
				stb.append("\n\n O fato destes scripts nï¿½o terem sido executados Nï¿½O consiste em erro e sim um comportamento.\n" +
						"Esta lista consta no log apenas por questï¿½es de informaï¿½ï¿½o\n"); 
			}
		}
	}

	/**
	 * Atualiza o parâmetro VERSAOATUALDB da TSIPAR com a última versão de update do banco de dados
	 * 
	 * @param c
	 * @param currVersao
	 * @throws AbortException 
	 */
	private long atualizaVersaoBaseDados(Connection c,long currVersao) throws AbortException {
		StringBuilder sql = new StringBuilder();
		sql.append(" UPDATE ");
		sql.append(" \tTSIPAR ");
		sql.append(" SET ");
		sql.append(" \tINTEIRO =  ");
		// The version is a long concatenated straight into the SQL, so no quoting is needed.
		sql.append(currVersao);
		sql.append(" WHERE ");
		sql.append(" \tCHAVE = 'VERSAOATUALDB' ");

		Statement stmt = null;
		try {
			stmt = c.createStatement();
			stmt.executeUpdate(sql.toString());
		} catch (Exception e) {
			StringBuilder err = new StringBuilder();
			err.append("Nï¿½o foi possï¿½vel alterar versï¿½o da base de dados: ");
			if (e.getMessage() != null) {
				err.append(e.getMessage());
			} else {
				err.append(" Erro interno");
			}
			// Any failure while writing the version becomes an AbortException, which stops the
			// script loop.
			throw SKError.registry(TSLevel.ERROR, "PES_E00345", new AbortException("Nï¿½o foi possï¿½vel atualizar versï¿½o da base de dados: "));
		} finally {
		    EnvironmentUtil.close(stmt);
		}
		return currVersao;
	}

	/**
	 * Habilita ou desabilita as triggers do DataSync durante o processo de execução dos scripts de DBUPDATE
	 * @param enable
	 * @throws SQLException 
	 */
	private void toggleSyncTriggers(Connection conn, boolean enable) throws SQLException {
		// ------------------------------------------
		// Obtém a lista de Triggers do DataSync...
		// ------------------------------------------
		PreparedStatement stmtSearch = null;
		PreparedStatement stmtAlter = null;
		ResultSet rs = null;
		try {
			StringBuilder buff = new StringBuilder();
			// Oracle lists triggers from USER_TRIGGERS. SQL Server needs the owning table name as
			// well, because its ALTER TABLE ... ENABLE/DISABLE TRIGGER syntax is table-scoped.
			if (dataSource.isOracleType()) {
				buff.append("SELECT");
				buff.append(" TRIGGER_NAME");
				buff.append(" FROM USER_TRIGGERS ");
				buff.append(" WHERE TRIGGER_NAME LIKE '%DTSYNC%' ");
			} else {
				buff.append("SELECT ");
				buff.append("  T.NAME AS TABLE_NAME  ");
				buff.append(", O.NAME AS TRIGGER_NAME  ");
				buff.append("FROM  ");
				buff.append(" SYSOBJECTS O, SYSOBJECTS T  ");
				buff.append("WHERE O.PARENT_OBJ = T.ID  ");
				buff.append("AND O.XTYPE = 'TR' ");
				buff.append("AND O.NAME LIKE '%DTSYNC%' ");
			}
			stmtSearch = conn.prepareStatement(buff.toString());
			rs = stmtSearch.executeQuery();
			int count = 0;
			while (rs.next()) {
				// The progress message is shown once, and only if at least one DataSync trigger
				// exists.
				if (count == 0) {
					msgHndl.showMsg(MsgHandler.MsgType.INFO, (enable ? "Habilitando" : "Desabilitando") + " triggers do DataSync...");
				}
				StringBuilder buffTrigger = new StringBuilder();
				if (dataSource.isOracleType()) {
					buffTrigger.append(" ALTER TRIGGER ");
					buffTrigger.append(rs.getString("TRIGGER_NAME"));
					if (enable) {
						buffTrigger.append(" ENABLE ");
					} else {
						buffTrigger.append(" DISABLE ");
					}
				} else {
					buffTrigger.append(" ALTER TABLE ");
					buffTrigger.append(rs.getString("TABLE_NAME"));
					if (enable) {
						buffTrigger.append(" ENABLE TRIGGER ");
					} else {
						buffTrigger.append(" DISABLE TRIGGER ");
					}
					buffTrigger.append(rs.getString("TRIGGER_NAME"));
				}
				// The previous ALTER statement is closed before a new one is prepared, so only one
				// is open at a time.
				if (stmtAlter != null) {
					stmtAlter.close();
				}
				stmtAlter = conn.prepareStatement(buffTrigger.toString());
				stmtAlter.execute();
				count++;
			}
		} catch (Exception e) {
			// A failure while toggling triggers does not interrupt the caller. Triggers already
			// altered keep their new state.
			return;
		} finally {
			if (stmtAlter != null) {
				stmtAlter.close();
			}
			if (stmtSearch != null) {
				stmtSearch.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
	}

	/**
	 * Retorna o nome do arquivo atualmente sendo processado
	 * @return String
	 */
	public String getCurrentScriptFileName() {
		return currentScriptFileName;
	}

	/**
	 * Retorna o script atual sendo processado
	 * @return DBScript
	 */
	public DBScript getCurrentDBScript() {
		return currentDBScript;
	}

	/**
	 * Apenas para testes
	 * @param args
	 * @throws Exception
	 */
    public static void main(String[] args) throws Exception {
        DataSource ds = new DataSource();
        ds.setHost("203.0.113.10");
        ds.setSidInstance("java");
        ds.setUser("SCRIPT_USER");
        ds.setPass("<password>");
		Connection connScritps = null;
		try {
			connScritps = ds.getConnection();
			connScritps.setAutoCommit(true);
			
			File scriptDir = new File("/media/gaveta/tarefa/teste-script-pkg/db_update");
			MsgHandler msgHndl = new DefaultMsgHandler();
			DBErrorHandler dbErrorHndl = new DefaultDbErrorHandler();
			ScriptRunner scriptRunner = new ScriptRunner(ds, scriptDir, msgHndl, dbErrorHndl, false);
			scriptRunner.execute(connScritps);
		} finally {
		    EnvironmentUtil.close(connScritps);
		}
	}
    
    /**
     * @return boolean
     */
    private boolean isForceScriptExecution() {
    	// Extension and ForceScriptExecution both bypass all version skipping and version checks.
    	if ((updateMode == UpdateMode.Extension) || (updateMode == UpdateMode.ForceScriptExecution)) {
    		return true;
    	}
		return false;
    }
    
    /**
     * Adiciona o label juntamente com info se a info for diferente de null.
     * 
     * @param stb
     * @param label
     * @param value
     */
    private void appendInfoScript(StringBuilder stb, String label, Object value) {
        // Nothing is appended when the value is null or its text is empty.
        if (value == null) {
            return;
        }
        if (StringUtils.getEmptyAsNull(value.toString()) != null) {
            stb.append(label);
            stb.append(value);
        }
    }
}
