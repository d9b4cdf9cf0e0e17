/*
 * Downloads or reads a database update script file, parses it into scripts, runs them against the
 * application database and records the run in a history table. runScriptUpdate drives the path: it
 * checks for a setup marker in TSISCR, reads the vendor and user from JDBC metadata, picks the
 * Oracle or SQL Server file, parses it and executes it in batches through ScriptRunner. On Oracle
 * it then validates database objects, and after a setup run it writes the marker and runs again.
 * getDatabaseInfo must fill the vendor and user fields before batches run, and the static base URL
 * is shared by every instance.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.DBType;
import br.com.meldaria.skw.environment.DataSource;
import br.com.meldaria.skw.environment.upd.db.DBScript;
import br.com.meldaria.skw.environment.upd.db.DBScriptError;
import br.com.meldaria.skw.environment.upd.db.DBScriptParser;
import br.com.meldaria.skw.environment.upd.db.OracleObjectValidator;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;

public class ScriptUpdater {
	/**
	 * Set by getDatabaseInfo; it chooses the remote file and version property name and is passed
	 * to each batch's DataSource.
	 */
	private DBType dataBase;
	private String dbUser;
	private Thread tMonitor;
	private static ScriptUpdater singleton;
	/**
	 * Read from the pes.scripts.url system property once at class load, with a built-in default
	 * when the property is unset.
	 */
	private static final String SCRIPTS_URL = System.getProperty("pes.scripts.url", "http://localhost:8098/folhaScripts/");
	/**
	 * Mutable base URL that the download methods read; runScriptUpdate and verificaSetup reset it
	 * to SCRIPTS_URL.
	 */
	private static String AMAZON_BASE_URL = SCRIPTS_URL;
	/**
	 * Marker name that setSetup writes to TSISCR and verificaSetup compares against.
	 */
	private static String SETUP_SCRIPT = "SETUP_ESOCIAL1";

	private Lock scriptUpdateLock = new ReentrantLock();
	private JdbcWrapper jdbc;
	private EntityFacade entityFacade;

	/**
	 * Lets callers supply their own JDBC wrapper and facade; the private constructor takes both
	 * from the DWF facade.
	 */
	public ScriptUpdater(JdbcWrapper jdbc, EntityFacade entityFacade) {
		super();
		this.jdbc = jdbc;
		this.entityFacade = entityFacade;
	}

	private ScriptUpdater() {
		this(EntityFacadeFactory.getDWFFacade().getJdbcWrapper(), EntityFacadeFactory.getDWFFacade());
	}

	/**
	 * Lazily creates one shared instance; synchronized so concurrent first calls cannot build two.
	 */
	public static synchronized ScriptUpdater getSingleton() {
		if (singleton == null)
			singleton = new ScriptUpdater();
		return singleton;
	}

	private void getDatabaseInfo() throws Exception {
		Connection conn = null;

			conn = jdbc.getConnection();
			DatabaseMetaData md = conn.getMetaData();

			String dbVendor = md.getDatabaseProductName().toUpperCase();
			DBType type = null;
			// Matches by substring on the upper-cased product name, e.g. 'Microsoft SQL Server'
			// becomes 'MICROSOFT SQL SERVER' and maps to MS_SQLSERVER; a name with neither
			// substring is registered as PES_E00346 and thrown.
			if (dbVendor.indexOf("ORACLE") > -1)
				type = DBType.ORACLE;
			else if (dbVendor.indexOf("SQL SERVER") > -1)
				type = DBType.MS_SQLSERVER;
			else
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00346", new IllegalStateException(
						"DatabaseInfo: imposs\u00c3\u00advel determinar o tipo de BD: " + dbVendor));

			this.dataBase = type;
			this.dbUser = md.getUserName();

	}

	/**
	 * Returns a status message instead of throwing: an exception during the run becomes a message
	 * with its text and class. A non-null localFile is parsed as is; a null one means the script
	 * is downloaded into a temp file.
	 */
	public String runScriptUpdate(File localFile) throws Exception {
		
		boolean useLocalFile = (localFile != null);
		File fTmp = localFile;
		String remoteVersion = null;
		String resultado = null;
		AMAZON_BASE_URL = SCRIPTS_URL ;
		
		// Checked before any script runs because the marker is written only after the run; true
		// means no TSISCR row at or above SETUP_SCRIPT exists yet.
		Boolean isSetup = verificaSetup();
		
		
			try {
			// Must come before the file choice and the batch loop, which both read dataBase and
			// dbUser.
			getDatabaseInfo();
			// running the script

			// temp files section
			if (fTmp == null)
				fTmp = File.createTempFile("script_upd", "");
			// download or load the script
			String remoteFile = "oracle.sql";
			String versionPropName = "oracle.version";
			// Oracle is the default; SQL Server switches to its own script file and version
			// property name.
			if (dataBase.equals(DBType.MS_SQLSERVER)) {
				remoteFile = "sql.sql";
				versionPropName = "mssql.version";
			}

			if (!useLocalFile) {
				try {
					// The current time as a query parameter makes each request URL unique;
					// download failures are wrapped and registered as PES_E00347.
					URL url = new URL(AMAZON_BASE_URL + remoteFile + "?t=" + System.currentTimeMillis());
					FileUtils.copyURLToFile(url, fTmp);
				} catch (Exception e) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00347",
							new Exception("Erro no processo de download do script '" + remoteFile + "'", e));
				}
			}

			// parser
			Properties scriptRepoProp = null;

			List<DBScript> scripts = new DBScriptParser().parse(fTmp);
			

			// Executa scripts
			int qtd = scripts.size();
		
			long start = System.currentTimeMillis();
			// Scripts run in batches of this size, e.g. 23 parsed scripts run as 10, then 10, then
			// 3.
			int pageSize=10;
			
			// The loop ends because clearing each subList removes those entries from the backing
			// scripts list.
			while (!scripts.isEmpty()) {
				Connection conn = jdbc.getConnection();
			
				conn = jdbc.getConnection();
				final Connection vc = conn;
				// The anonymous DataSource hands ScriptRunner the same connection the batch
				// executes on, tagged with the detected vendor and user.
				DataSource ds = new DataSource() {
					public Connection getConnection() throws Exception {
						return vc;
					}
				};
				ds.setDbType(dataBase);
				ds.setUser(dbUser);
				ScriptRunner scriptRunner = new ScriptRunner(ds, null, null);
				
				scriptRunner.setUpdateMode(ScriptRunner.UpdateMode.ForceScriptExecution);

				List<DBScript> subList = scripts.subList(0, Math.min(pageSize, scripts.size()));

				scriptRunner.executeDBScripts(subList, conn, 1);

				subList.clear();
			}
		
			// Object validation runs only for Oracle, on its own connection that the finally block
			// closes.
			if (dataBase.equals(DBType.ORACLE)) {
				Connection c = null;
				try {
					c = jdbc.getConnection();
					
					OracleObjectValidator.validate(c, null);
				} finally {
					EnvironmentUtil.close(c);
				}
			}

			// After a setup run the marker row is inserted and the whole update runs again with
			// the same file argument.
			if (isSetup){
				setSetup();
				this.runScriptUpdate(localFile);
			}
			// Elapsed time is counted from the start of the batch loop, and the count is the
			// number of parsed scripts; a null version is stored as '0'.
			registraExecucaoScripts(remoteVersion, System.currentTimeMillis() - start, null, qtd);

			resultado = "Atualizado com sucesso";
			if (remoteVersion != null)
				resultado += " para a vers\u00c3\u00a3o '" + remoteVersion + "'";
			EnvironmentUtil.close(jdbc.getConnection());
		} catch (Exception e) {
			EnvironmentUtil.close(jdbc.getConnection());
			resultado = "Erro ao atualizar os scripts: " + e.getMessage() + " [" + e.getClass() + "]";
			return resultado;

		} finally {
			EnvironmentUtil.close(jdbc.getConnection());
			// Only a downloaded temp file is deleted; a file passed in by the caller is left in
			// place.
			if (!useLocalFile) {
				deleteTemporaryFile(fTmp);
			}
		}
		return resultado;
	}

	/**
	 * Fails with PES_E00348 when any history row has VERSAO at or above the given value, which is
	 * bound as a string.
	 */
	private void checkIfNewer(String remoteVersion) throws Exception {
		Connection conn = null;
		PreparedStatement pstm = null;
		try {
			conn = jdbc.getConnection();
			pstm = conn.prepareStatement("SELECT COUNT(1) FROM SANEHISTSCP WHERE VERSAO >= ?");
			pstm.setString(1, remoteVersion);
			ResultSet rset = pstm.executeQuery();
			if (rset.next()) {
				if (rset.getInt(1) > 0)
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00348",
							new IllegalStateException(
									"A vers\u00c3\u00a3o do script atual \u00c3\u00a9 mais nova ou igual a vers\u00c3\u00a3o remota. Seu script est\u00c3\u00a1 ATUALIZADO!"));
			}
		} finally {
			EnvironmentUtil.close(pstm);
			EnvironmentUtil.close(conn);
		}
	}

	/**
	 * Returns the highest stored version passed through getEmptyAsNull, or null when no row comes
	 * back; the caller owns and closes the connection.
	 */
	private String getCurrentVersion(Connection conn) throws Exception {

		PreparedStatement pstm = null;

		try {
			pstm = conn.prepareStatement("SELECT MAX(VERSAO) FROM SANEHISTSCP");
			ResultSet rset = pstm.executeQuery();
			if (rset.next()) {
				return StringUtils.getEmptyAsNull(rset.getString(1));
			} else
				return null;
		} finally {
			EnvironmentUtil.close(pstm);
		}
	}

	/**
	 * Download or load errors are printed and swallowed, so the result may be empty; the temp file
	 * is deleted either way.
	 */
	private Properties getScriptRepositoryProperties() throws Exception {
		Properties p = new Properties();
		InputStream in = null;

		File propFile = null;

		try {
			propFile = File.createTempFile("sanesocial", "_tmp");

			URL url = new URL(AMAZON_BASE_URL + "sanesocial-script.properties" + "?t=" + System.currentTimeMillis());
			FileUtils.copyURLToFile(url, propFile);

			in = new FileInputStream(propFile);

			p.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception ee) {
				}
			deleteTemporaryFile(propFile);
		}

		return p;
	}

	/**
	 * Accepts null and ignores both exceptions and the boolean result of delete.
	 */
	private void deleteTemporaryFile(File f) {
		if (f != null) {
			try {
				f.delete();
			} catch (Exception ee) {
			}
		}
	}
	
	/**
	 * Returns true only when the query succeeds and finds no NME_SCRIPT sorting at or above
	 * SETUP_SCRIPT; any exception yields false, so a failed check skips setup.
	 */
	private boolean verificaSetup( ) {
		Connection conn = null;
		PreparedStatement pstm = null;
		
		try {
			conn = jdbc.getConnection();
			pstm = conn.prepareStatement("SELECT COUNT(1) FROM TSISCR WHERE NME_SCRIPT >= ?");
			pstm.setString(1, SETUP_SCRIPT);
			ResultSet rset = pstm.executeQuery();
			if (rset.next()) {
				if (rset.getInt(1) > 0)
					return false;
			}
			
			AMAZON_BASE_URL = SCRIPTS_URL ;
			return true;
		} catch (Exception e) {
			return false;
		}finally {
			EnvironmentUtil.close(pstm);
		}
	}
	
	
	/**
	 * Stores SETUP_SCRIPT as both name and note; any failure is rethrown as IllegalStateException,
	 * which runScriptUpdate turns into its error message.
	 */
	private void setSetup( ) {
		NativeSql sql = null;
		Connection conn = null;
		
		try {
			conn = jdbc.getConnection();
			
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TSISCR (NME_SCRIPT,OBS_SCRIPT) VALUES(:NME_SCR,:OBS_SCR)");
			
			sql.setNamedParameter("NME_SCR", SETUP_SCRIPT);
			sql.setNamedParameter("OBS_SCR", SETUP_SCRIPT);
			
			sql.executeUpdate();
			
			NativeSql.releaseResources(sql);
			
		} 
		catch (Exception e) {
			throw new IllegalStateException(e);
			
		}
	}

	/**
	 * Writes one SANEHISTSCP header row under a fresh execution id, then one SANEMSGSCP row per
	 * error, linked by that id.
	 */
	private void registraExecucaoScripts(String version, long timeToRun, List<DBScriptError> collectedErrors,
			int qtdScripts) throws Exception {
		PreparedStatement insCab = null;
		PreparedStatement insMsg = null;
		Connection conn = null;

		// no error list means the run had no failures
		if (collectedErrors == null)
			collectedErrors = Collections.emptyList();

		try {
			conn = jdbc.getConnection();

			insCab = conn.prepareStatement(
					"INSERT INTO SANEHISTSCP (IDEXEC,DHINC,VERSAO,STATUS,QTDFALHAS,TEMPOGASTO,QTDSCRIPTS) VALUES(?,?,?,?,?,?,?)");
			insMsg = conn.prepareStatement("INSERT INTO SANEMSGSCP (IDEXEC,NOMESCRIPT,MENSAGEM) VALUES(?,?,?)");

			String execId = UIDGenerator.getNextID();

			insCab.setString(1, execId);
			insCab.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			insCab.setString(3, (version == null) ? "0" : version);
			// Status is B when there are no errors and F otherwise; column 5 holds the error
			// count.
			insCab.setString(4, (collectedErrors.isEmpty()) ? "B" : "F"); // B = bom, F = ruim
			insCab.setInt(5, collectedErrors.size());
			insCab.setLong(6, timeToRun);
			insCab.setInt(7, qtdScripts);

			insCab.executeUpdate();

			for (DBScriptError error : collectedErrors) {
				DBScript scp = error.getDbScript();
				String scpName = "Nome: " + scp.getNomeObjeto() + ", Objetivo: " + scp.getObjetivo() + ", Exec: "
						+ scp.getExecutar();
				// The description is cut to 100 characters, and the message below to 4000, e.g. a
				// 4500-character message keeps its first 4000.
				scpName = scpName.substring(0, Math.min(100, scpName.length()));

				Throwable t = error.getThrowable();
				// This default stays when the error has no throwable; the executed script text is
				// appended in every case.
				String message = "Sem informa\u00c3\u00a7\u00c3\u00b5es complementares sobre o erro.";
				if (t != null) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw, true);
					if (t.getMessage() != null)
						pw.println(t.getMessage());
					else
						pw.println("Sem mensagem de erro.");

					message = sw.toString();
				}
				message += "\n\nScript executado:\n" + scp.getScript();

				insMsg.setString(1, execId);
				insMsg.setString(2, scpName);
				insMsg.setString(3, message.substring(0, Math.min(4000, message.length())));
				insMsg.executeUpdate();
			}

		} finally {
			EnvironmentUtil.close(insCab);
			EnvironmentUtil.close(insMsg);
			EnvironmentUtil.close(conn);
		}
	}
}
