/*
 * Approves a transfer request by reading its rows from TFPREQTRANS, joined to TFPREQ on ORIGEMID,
 * and moving each employee. persistRequest picks one of two paths: a step path that handles the
 * single CODFUNC named in the options, or a default path that handles every row of the request. A
 * row whose CODEMP equals its CODEMPDEST only gets a new CODDEP in TFPFUN plus a TFPOCO
 * occurrence. Any other row goes to TransferRunnable, which copies the TFPFUN row and many related
 * tables under the destination company and a new code, then updates the old row. TransferRunnable
 * calls back into the outer instance through createNewCodFunc, so maxCodFunc must be set before
 * call runs.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Fields are written during persistRequest and read back by the nested TransferRunnable through
 * its parent reference, so one call's state lives on this instance.
 */
public class Transfer implements Request {

	/**
	 * Set to true by getFuncionarios when any request row keeps its company; the step path
	 * declares a local of the same name and never reads this field.
	 */
	private boolean isSameEmp = false;
	/**
	 * Last code handed out for pensioner copies; createNewCodFunc increments it in place, so it is
	 * null until one of the persist paths assigns it.
	 */
	private BigDecimal maxCodFunc;
	/**
	 * Filled by Gson in setPersistenceOptions; the step path casts codfunc and codfuncDest to
	 * String and autoCodFunc to Boolean, so the JSON must carry them as string, string and
	 * boolean.
	 */
	private Map<String, Object> persistenceOptions;
	/**
	 * Read once at class load from a system property, defaulting to false; getMaxSequenciaS2200
	 * binds TPAMB to "T" when it is true and "P" otherwise.
	 */
	private static final boolean TPAMB_HOMOLOGACAO = Boolean.valueOf(System.getProperty("mgepes.copia.tranfer.tpamb", "false")).booleanValue();

	/**
	 * Pair of DTREF and SEQUENCIA taken from the first row of the S2200 lookup query.
	 */
	private static class SequenciaS2200 {
		Date dtRef;
		BigDecimal sequencia;
	}

	/**
	 * One TFPREQTRANS row plus newCodFunc, which the TransferRunnable constructor writes; obs
	 * becomes the occurrence text in inserirOcorrencia.
	 */
	private static class TransferData {
		public BigDecimal codFunc;
		public BigDecimal codEmp;
		public BigDecimal codEmpDest;
		public BigDecimal codDepDest;
		public boolean comOnus;
		public Date dtAdm;
		public BigDecimal codBenGru;
		public String obs;
		public BigDecimal causaAfast;
		public String cnpj;
		public String fgtsAfast;
		public BigDecimal raisAfast;
		public String motEsocial;
		public String motExpatriacao;
		public BigDecimal newCodFunc;
	}

	/**
	 * Only an isByStep value of "S", in any case, selects the step path; missing options or any
	 * other value run the default path.
	 */
	@Override
	public void persistRequest(BigDecimal reqID) throws Exception {

		String isByStep = null;

		if(persistenceOptions != null){
			isByStep = (String)persistenceOptions.get("isByStep");
		}

		if(isByStep != null && "S".equalsIgnoreCase(isByStep)) {
			byStepPersisterRequestProcess(reqID);
		} else {
			defaultPersisterRequestProcess(reqID);
		}

	}


	/**
	 * Handles the one employee named by the codfunc option. An existing monthly calculation at or
	 * after the row's DTADM stops the approval before anything is written.
	 */
	private void byStepPersisterRequestProcess(BigDecimal reqID) throws Exception {
		TransferData transferData = new TransferData();
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		// Local flag, separate from the field; only this method's branch below reads it.
		boolean isSameEmp = false;


		String codigoFuncionario = null;

		try {
			hnd = JapeSession.open();

			jdbc = DBUtils.openConnection();

			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT TRNS.* FROM TFPREQTRANS TRNS INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=TRNS.ID ");
			sql.appendSql(" AND REQ.ID=:ID ");

			sql.appendSql(" AND TRNS.CODFUNC=:CODFUNC ");

			// codfunc must be a numeric string: new BigDecimal throws NumberFormatException on
			// other text before the PES_E01105 check, which only catches a missing value.
			codigoFuncionario = (String)persistenceOptions.get("codfunc");

			BigDecimal codFunc = codigoFuncionario != null ? new BigDecimal(codigoFuncionario) : null;
			if (codFunc == null || codigoFuncionario == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01105", new Exception("Codigo de funcionário inválido!"));
			}

			sql.setNamedParameter("ID", reqID);
			sql.setNamedParameter("CODFUNC", codFunc);

			// Only the first matching row is read; with no row, transferData keeps null fields and
			// isSameEmp stays false.
			ResultSet res = sql.executeQuery();

			RequestHelper helper = new RequestHelper(jdbc);

			if (res.next()) {
				transferData.codFunc = res.getBigDecimal("CODFUNC");
				transferData.codEmp = res.getBigDecimal("CODEMP");
				transferData.dtAdm = res.getDate("DTADM");

				// The calculation check receives the row's DTADM as a timestamp and the flag "N";
				// a true result raises PES_E01501 before any update.
				boolean existeCalculo = helper.verificarExistenciaCalculo(transferData.codEmp, transferData.codFunc, "N", res.getTimestamp("DTADM"), jdbc);

				if (existeCalculo) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01501", new Exception("Não foi possível aprovar a requisição. Existe cálculo mensal na referência atual ou referências posteriores. Para aprovar a requisição é necessária a exclusão do(s) cálculo(s). "));
				}

				transferData.codEmpDest = res.getBigDecimal("CODEMPDEST");
				transferData.codDepDest = res.getBigDecimal("CODDEPDEST");
				transferData.causaAfast = res.getBigDecimal("CAUSAAFAST");
				transferData.fgtsAfast = res.getString("AFASTFGTS");

				// The CNPJ is kept only when neither a destination company nor a department is
				// given; atualizaFuncionarioAntigo writes it when there is no destination pair.
				if (transferData.codEmpDest == null && transferData.codDepDest == null) {
					transferData.cnpj = res.getString("CNPJDESTTRANSF");
				}
				transferData.raisAfast = res.getBigDecimal("AFASTRAIS");
				transferData.motEsocial = res.getString("CODMOTDESLIGTRANSF");
				transferData.motExpatriacao = res.getString("MOTEXPATRIADO");
				// COMONUS is expected to be non-null; only an exact "S" sets comOnus.
				transferData.comOnus = res.getString("COMONUS").equals("S");
				transferData.codBenGru = res.getBigDecimal("CODBENGRU");
				// BigDecimal.equals compares both value and scale, so 5 and 5.0 would count as
				// different companies.
				if (transferData.codEmp.equals(transferData.codEmpDest)) {
					isSameEmp = true;
					transferData.obs = "Transferência de departamento dentro da mesma empresa";

				} else {
					transferData.obs = "Transferência para outra empresa";
				}
			}

			res.close();

			if (isSameEmp) {
				List<TransferData> data = new ArrayList<>();
				data.add(transferData);
				updateDep(data, jdbc);
			} else {

				BigDecimal customCodeFun = null;
				// Somente se o valor customizado estiver presente
				Boolean isAutoGenCodFunc = (Boolean)this.persistenceOptions.get("autoCodFunc");

				// Only an explicit false for autoCodFunc uses the codfuncDest string as the new
				// code. Null or true takes the destination's highest CODFUNC plus one, for example
				// MAX 250 gives 251.
				if(isAutoGenCodFunc != null && !isAutoGenCodFunc) {
					customCodeFun = new BigDecimal((String)persistenceOptions.get("codfuncDest"));
				} else {
					customCodeFun = this.getLastCodFunc(jdbc, transferData.codEmpDest)
							.add(BigDecimal.ONE);
				}

				if (customCodeFun == null && transferData.codEmpDest != null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01106", new Exception("Codigo de destino do funcionário inválido!"));
				}

				// Pensioner copies get codes after both the destination's maximum and the new code.
				maxCodFunc = getLastCodFunc(jdbc, transferData.codEmpDest).max(customCodeFun);
				// The constructor stores customCodeFun in transferData.newCodFunc, and call runs
				// right here on this thread with the same jdbc.
				final TransferRunnable transfer = new TransferRunnable(jdbc, transferData, customCodeFun, this);

				TransferData result = transfer.call();
				// updateResult sets SITUACAO 8 on the old row again after call has already done
				// it, and raises PES_E00035 when executeUpdate returns false.
				updateResult(jdbc, result);


			}

			System.out.println("Transferencias bem sucedidas");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The statement, connection and session are released whether the steps succeed or
			// fail; an exception is printed and rethrown first.
			DBUtils.closeConnections(sql, jdbc, hnd);
		}
	}


	/**
	 * Handles every row of the request. Same-company rows are split off for updateDep, and the
	 * rest are copied one by one on a separate JdbcWrapper.
	 */
	private void defaultPersisterRequestProcess(BigDecimal reqID) throws Exception {

		List<TransferData> datas = new ArrayList<>();

		JdbcWrapper jdbcTransaction = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			// getFuncionarios also sets the isSameEmp field as a side effect.
			datas = getFuncionarios(jdbc, reqID);
			List<TransferData> sameEmpDatas = new ArrayList<>();
			for (TransferData data : datas) {
				if (data.codEmp.equals(data.codEmpDest)) {
					sameEmpDatas.add(data);
				}
			}
			// TransferData does not override equals, so removeAll drops exactly the objects
			// collected above, matched by identity.
			datas.removeAll(sameEmpDatas);

			// isSameEmp is an instance field that getFuncionarios sets to true if any row keeps
			// its company. Those rows only go through updateDep, and the remaining rows are
			// copied to their destination companies below.
			if (isSameEmp) {
				updateDep(sameEmpDatas, jdbc);

			}
			if (!datas.isEmpty()) {
				if (datas.size() > 0) {

					// The first row's destination company is read here only to decide whether
					// the loop runs. Each row is numbered against its own CODEMPDEST below.
					BigDecimal lastCodFunc = getLastCodFunc(jdbc, datas.get(0).codEmpDest);
					// A MAX aggregate with no GROUP BY always returns one row, and getLastCodFunc
					// maps its null to zero, so this is null only if the query returns no row at
					// all.
					if (lastCodFunc != null) {
						// The duplications run on this separate wrapper, not on jdbc, and it is
						// closed in the finally block.
						jdbcTransaction = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						jdbcTransaction.openSession();
						// maxCodFunc is set again for each employee below, so createNewCodFunc
						// gives pensioner copies the codes right after that employee's new code.
						maxCodFunc = lastCodFunc.add(BigDecimal.valueOf(datas.size())).add(BigDecimal.ONE);
						for (TransferData trnf : datas) {
							// Each employee gets the next code after its own destination's current
							// maximum, read on jdbcTransaction so codes already copied in this loop
							// count. Example: MAX = 100 gives 101, and a pensioner copy 102.
							BigDecimal newCodFunc = getLastCodFunc(jdbcTransaction, trnf.codEmpDest).add(BigDecimal.ONE);
							maxCodFunc = newCodFunc;
							// call runs synchronously on jdbcTransaction; the constructor writes
							// newCodFunc into trnf, and that same object comes back as result.
							TransferRunnable transfer = new TransferRunnable(jdbcTransaction, trnf, newCodFunc, this);
							TransferData result = transfer.call();
							// The situation update runs on the same wrapper as the copies, so it
							// sees the rows call just changed.
							updateResult(jdbcTransaction, result);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The wrapper is closed only when the loop opened it; jdbc and the session are
			// released in every case.
			if (jdbcTransaction != null) {
				JdbcWrapper.closeSession(jdbcTransaction);
			}
			DBUtils.closeConnections(sql, jdbc, hnd);
		}

	}


	/**
	 * Reads every TFPREQTRANS row linked to the request into a list; no row is dropped here, and
	 * same-company rows are only flagged.
	 */
	private List<TransferData> getFuncionarios(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
		List<TransferData> datas = new ArrayList<>();
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT TRNS.* FROM TFPREQTRANS TRNS INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=TRNS.ID ");
			sql.appendSql("	 AND REQ.ID=:ID ");
			sql.setNamedParameter("ID", reqID);


			ResultSet res = sql.executeQuery();


			while (res.next()) {
				TransferData data = new TransferData();
				data.codFunc = res.getBigDecimal("CODFUNC");
				data.codEmp = res.getBigDecimal("CODEMP");
				data.codEmpDest = res.getBigDecimal("CODEMPDEST");
				data.codDepDest = res.getBigDecimal("CODDEPDEST");
				data.causaAfast = res.getBigDecimal("CAUSAAFAST");
				data.fgtsAfast = res.getString("AFASTFGTS");

				// Unlike the step path, CNPJDESTTRANSF is read for every row, whatever the
				// destination fields hold.
				data.cnpj = res.getString("CNPJDESTTRANSF");
				data.raisAfast = res.getBigDecimal("AFASTRAIS");
				data.motEsocial = res.getString("CODMOTDESLIGTRANSF");
				data.motExpatriacao = res.getString("MOTEXPATRIADO");
				data.comOnus = res.getString("COMONUS").equals("S");
				data.dtAdm = res.getDate("DTADM");
				data.codBenGru = res.getBigDecimal("CODBENGRU");

				// Any same-company row sets the instance field; continue only skips the second obs
				// assignment, and the row is still added.
				if (data.codEmp.equals(data.codEmpDest)) {
					data.obs = "Transferncia de departamento dentro da mesma empresa";
					isSameEmp = true;
					datas.add(data);
					continue;
				}
				data.obs = "Transferncia para outra empresa";
				datas.add(data);

			}
			res.close();

			return datas;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * Runs one UPDATE per row on a single NativeSql, rebinding the three parameters each time, and
	 * writes an occurrence after each update. The number of rows matched is not checked.
	 */
	private void updateDep(List<TransferData> datasDep, JdbcWrapper jdbc) throws Exception {
		String query = "UPDATE TFPFUN SET CODDEP = :CODDEP WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			for (TransferData data : datasDep) {
				sql.setReuseStatements(true);

				sql.setNamedParameter("CODDEP", data.codDepDest);
				sql.setNamedParameter("CODEMP", data.codEmp);
				sql.setNamedParameter("CODFUNC", data.codFunc);

				sql.executeUpdate();
				inserirOcorrencia(data, jdbc);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}


	/**
	 * Inserts one TFPOCO row for the old CODEMP and CODFUNC, with start and end both set to the
	 * current time. The number comes from AjustePonto.getMaxNuOcor on the same connection. If
	 * getCodHis throws, the department update before this call has already run on that connection.
	 */
	private void inserirOcorrencia(TransferData data, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			BigDecimal nuOcor = AjustePonto.getMaxNuOcor(jdbc);
			BigDecimal codHis = getCodHis(jdbc);
			Timestamp agora = TimeUtils.getNow();

			// A null or empty obs falls back to a fixed description.
			String obs = (data.obs != null && !"".equals(data.obs)) ? data.obs : "Transferncia";

			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPOCO");
			sql.appendSql("(CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR,");
			sql.appendSql("DTFINALOCOR, DESCROCOR, NUOCOR)");
			sql.appendSql("VALUES ");
			sql.appendSql("(:CODEMP, :CODFUNC, :CODHISTOCOR, :DTINICOCOR, ");

			sql.appendSql(":DTFINALOCOR, :DESCROCOR, :NUOCOR)");
			sql.setNamedParameter("CODEMP", data.codEmp);
			sql.setNamedParameter("CODFUNC", data.codFunc);
			sql.setNamedParameter("CODHISTOCOR", codHis);
			sql.setNamedParameter("DTINICOCOR", agora);
			sql.setNamedParameter("DTFINALOCOR", agora);
			sql.setNamedParameter("DESCROCOR", obs);
			sql.setNamedParameter("NUOCOR", nuOcor);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}


	/**
	 * Reads FPCODHISTRANSF as text. Text that is not an integer makes Integer.valueOf throw
	 * NumberFormatException, and null or empty text raises PES_E01107 instead.
	 */
	private BigDecimal getCodHis(JdbcWrapper jdbc) throws Exception {

		BigDecimal codHis = null;
		String hist = (String) FolhaUtils.getParameterByKey("FPCODHISTRANSF", true);
		if (hist != null && !"".equals(hist)) {
			codHis = BigDecimal.valueOf(Integer.valueOf(hist).intValue());
		}
		if (codHis == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01107", new IllegalStateException("O parmetro FPCODHISTRANSF no foi configurado corretamente. Por favor configure-o antes de continuar com a transferncia."));
		}
		return codHis;
	}

	/**
	 * Returns the highest CODFUNC in the company, or zero when it has no rows. Example: codes 3
	 * and 7 give 7. A null codEmpDest makes CODEMP=NULL match nothing, so it also yields zero.
	 */
	private BigDecimal getLastCodFunc(JdbcWrapper jdbc, BigDecimal codEmpDest) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		BigDecimal result = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(CODFUNC) AS MAX FROM TFPFUN WHERE CODEMP=:CODEMP");
			sql.setNamedParameter("CODEMP", codEmpDest);
			rs = sql.executeQuery();

			if (rs.next()) {
				result = rs.getBigDecimal("MAX");

				if (result == null) {
					result = BigDecimal.ZERO;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}
		return result;
	}

	/**
	 * Increments and stores in one step: with maxCodFunc at 101, the first call returns 102 and
	 * the next 103. It throws NullPointerException if no persist path has set maxCodFunc.
	 */
	public BigDecimal createNewCodFunc() {
		return this.maxCodFunc = this.maxCodFunc.add(BigDecimal.ONE);
	}




	/**
	 * Marks the old TFPFUN row with SITUACAO 8 and raises PES_E00035 when executeUpdate reports
	 * false.
	 */
	public void updateResult(JdbcWrapper jdbc, TransferData data) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFUN SET SITUACAO=8 WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP");
			sql.setNamedParameter("CODFUNC", data.codFunc);
			sql.setNamedParameter("CODEMP", data.codEmp);
			if (!sql.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00035", new Exception("Erro ao transferir funcionario"));
			}

		} catch (Exception e) {

			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}

	}

	/**
	 * Copies one employee into the destination company. The outer class calls call directly
	 * instead of running it on an executor. The maps are filled once by inicializaParametros;
	 * parameters is then extended by duplicateTFPSAL and restored, and the other steps read it.
	 */
	private static class TransferRunnable implements Callable<TransferData> {

		private JdbcWrapper jdbc;
		private TransferData data;
		private Transfer parent;

		/**
		 * parameters: the old CODFUNC and CODEMP, used as the WHERE key of the generic copies.
		 */
		Map<String, Object> parameters = new HashMap<>();
		/**
		 * newFuncParameters: the destination CODFUNC and CODEMP, which overwrite those columns in
		 * every copied row.
		 */
		Map<String, Object> newFuncParameters = new HashMap<>();
		/**
		 * empParameters: the old CODEMP, used to look up the old company's CGC.
		 */
		Map<String, Object> empParameters = new HashMap<>();
		/**
		 * newEmpParameters: the destination CODEMP, used for the destination CGC in
		 * atualizaFuncionarioAntigo.
		 */
		Map<String, Object> newEmpParameters = new HashMap<>();
		/**
		 * paramsUsuario: the old and new key pairs for the TSIUSU update.
		 */
		Map<String, Object> paramsUsuario = new HashMap<>();

		/**
		 * Writing newCodFunc into the shared TransferData means the object returned by call, and
		 * the caller's reference, carry the new code.
		 */
		public TransferRunnable(JdbcWrapper jdbc, TransferData data, BigDecimal newCodFunc, Transfer parent) {
			this.jdbc = jdbc;
			this.data = data;
			this.data.newCodFunc = newCodFunc;
			this.parent = parent;
		}

		/**
		 * The TFPFUN copy runs first, so the new employee row exists before the dependent tables
		 * and the occurrence are copied. When codEmpDest is null, every copy is skipped and only
		 * the old row is updated. All steps share jdbc and nothing is committed here.
		 */
		@Override
		public TransferData call() throws Exception {
			NativeSql sqlCodEmpMatriz = null;
			try {

				// Popula os parâmetros para executar a duplicação
				inicializaParametros();

				sqlCodEmpMatriz = new NativeSql(jdbc);
				sqlCodEmpMatriz.setReuseStatements(true);
				// This one statement serves both company lookups; getCodEmpMatriz clears its
				// parameters before each run.
				sqlCodEmpMatriz.loadSql(BibliotecaFolha.class, "sql/queGetCodEmpMatriz.sql");

				if (data.codEmpDest != null) {
					// Cria os dados na TFPFUN
					duplicateTFPFUN(jdbc, parameters, newEmpParameters, empParameters);
					// Atualiza o CODEMP e o CODFUNC do Usuário do Sistema
					updateTSIUSU(jdbc, paramsUsuario);

					// Duplica os dados na TFPSAL
					duplicateTFPSAL(jdbc, parameters);

					// Verifica se as empresas são da mesma matriz
					BigDecimal codEmpMatrizOrig = getCodEmpMatriz(data.codEmp, sqlCodEmpMatriz);
					// getCodEmpMatriz returns zero when a company has no row, and compareTo
					// ignores scale, unlike equals.
					BigDecimal codEmpMatrizDest = getCodEmpMatriz(data.codEmpDest, sqlCodEmpMatriz);

					// Ao transferir para outra empresa da mesma matriz duplica o registro S2200
					if (codEmpMatrizOrig.compareTo(codEmpMatrizDest) == 0) {
						// Duplica os dados relativos ao S2200
						duplicateTFPS2200(jdbc, codEmpMatrizDest);
					}

					// Duplica os dados da TFPDPD
					duplicateDpd(jdbc);

					// Duplica os dados da TFPAFDT de acordo com o mês da transferência
					duplicateTFPAFDT(jdbc, parameters, newFuncParameters);

					duplicateTFPMOV(jdbc, parameters, newFuncParameters);

					// Duplica os dados da TFPFBE que tenha link com o codigo da requisicao de beneficio
					duplicateBeneficio(jdbc, parameters, newFuncParameters);
					// isMultiple true copies every row keyed on the old CODEMP and CODFUNC, each
					// with the destination pair written over it; this also holds for the tables
					// below.
					duplicate(jdbc, "TFPPLS", parameters, newFuncParameters, true);

					// Duplica os dados da TFPFER
					duplicate(jdbc, "TFPFER", parameters, newFuncParameters, true);
					// Duplica os dados da TFPACU
					duplicate(jdbc, "TFPACU", parameters, newFuncParameters, true);

					duplicate(jdbc, "TFPHFU", parameters, newFuncParameters, true);

					duplicate(jdbc, "TFPFHO", parameters, newFuncParameters, true);

					duplicate(jdbc, "TFPPTS", parameters, newFuncParameters, true);

					// Duplica os dados da TFPFAL
					duplicate(jdbc, "TFPFAL", parameters, newFuncParameters, true);

					// Duplica os dados da TFPBHS
					duplicate(jdbc, "TFPBHS", parameters, newFuncParameters, true);

					duplicate(jdbc, "TFPBHM", parameters, newFuncParameters, true);

					// Duplica os dados da TFPRPO
					duplicate(jdbc, "TFPRPO", parameters, newFuncParameters, true);
					// Duplica os dados da TFPRTF
					duplicate(jdbc, "TFPRTF", parameters, newFuncParameters, true);

					duplicate(jdbc, "TFPFTRC", parameters, newFuncParameters, true);

					// The occurrence is created last, under the new code that the TFPFUN copy
					// created.
					criarOcorrenciaAfastamento(jdbc);
				}

				// Atualiza a situação do funcioário antigo para transferido e seta data de demissão
				atualizaFuncionarioAntigo(jdbc, parameters, newEmpParameters);

			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				NativeSql.releaseResources(sqlCodEmpMatriz);
			}
			return data;
		}

		/**
		 * Fills the five maps from data, including the new code, before any copy step reads them.
		 */
		private void inicializaParametros() {
			// Parametros do funcionário antigo
			parameters.put("CODFUNC", data.codFunc);
			parameters.put("CODEMP", data.codEmp);
			newFuncParameters.put("CODFUNC", data.newCodFunc);
			newFuncParameters.put("CODEMP", data.codEmpDest);

			// Parametros da empresa antiga
			empParameters.put("CODEMP", data.codEmp);

			newEmpParameters.put("CODEMP", data.codEmpDest);

			// Parametros da tabela TSIUSU
			paramsUsuario.put("CODEMP", data.codEmp);
			paramsUsuario.put("CODFUNC", data.codFunc);
			paramsUsuario.put("NEWCODEMP", data.codEmpDest);
			paramsUsuario.put("NEWCODFUNC", data.newCodFunc);
		}

		/**
		 * Copies the first TFPFUN row of the old employee, overriding the key, department and link
		 * fields. For PRIMEMPREGO, motEsocial "43" wins over comOnus: "43" with comOnus true still
		 * gives "U".
		 */
		private void duplicateTFPFUN(JdbcWrapper jdbc, Map<String, Object> parameters, Map<String, Object> newEmpParameters, Map<String, Object> empParameters) throws Exception {
			Map<String, Object> newFuncParameters = new HashMap<>();

			newFuncParameters.put("CODEMP", data.codEmpDest);
			newFuncParameters.put("CODDEP", data.codDepDest);
			newFuncParameters.put("CODFUNC", data.newCodFunc);

			if ("43".equalsIgnoreCase(data.motEsocial)) {
				newFuncParameters.put("PRIMEMPREGO", "U");

			} else if (data.comOnus) {
				newFuncParameters.put("PRIMEMPREGO", "T");
			} else {
				newFuncParameters.put("PRIMEMPREGO", "A");
			}
			newEmpParameters.put("SITUACAO", BigDecimal.ONE);

			newFuncParameters.put("CODEMPORIG", data.codEmp);
			newFuncParameters.put("CODFUNCORIG", data.codFunc);
			// Old admission date, old registration number and old company CGC are read from the
			// source rows before the copy is inserted.
			newFuncParameters.put("DTVINCEMPANT", getOldFuncData(jdbc, parameters, "DTADM"));
			newFuncParameters.put("MATRICULAEMPANT", getOldFuncData(jdbc, parameters, "MATRICULA"));
			newFuncParameters.put("DTTRANSFERENCIA", data.dtAdm);
			newFuncParameters.put("CNPJEMPANT", getOldEmpData(jdbc, empParameters, "CGC", true));
			newFuncParameters.put("DTESOCIAL2205", data.dtAdm);
			newFuncParameters.put("DTESOCIAL2206", data.dtAdm);
			newFuncParameters.put("DTALTER", data.dtAdm);

			parameters.put("CODFUNC", data.codFunc);
			parameters.put("CODEMP", data.codEmp);

			// isMultiple false copies only the first matching row.
			duplicate(jdbc, "TFPFUN", parameters, newFuncParameters, false);

			newEmpParameters.remove("SITUACAO");
		}

		/**
		 * Runs only when comOnus is true. It copies the rows at the latest reference, one
		 * duplicate call per CODCTACTB. REFERENCIA and CODCTACTB are added to the shared
		 * parameters map and removed afterwards, so later copies match on CODFUNC and CODEMP alone
		 * again.
		 */
		private void duplicateTFPSAL(JdbcWrapper jdbc, Map<String, Object> parameters) throws Exception {

			if (data.comOnus) {

				Date tfpSalRef = getTFPSALMaxRef(jdbc);

				if (tfpSalRef != null) {

					parameters.put("REFERENCIA", tfpSalRef);
					List<BigDecimal> cods = getCodCtaCtb(jdbc, tfpSalRef);
					for (BigDecimal cod : cods) {

						parameters.put("CODCTACTB", cod);
						Map<String, Object> tfpsalParameters = new HashMap<>();
						tfpsalParameters.put("CODEMP", data.codEmpDest);
						tfpsalParameters.put("CODFUNC", data.newCodFunc);

						duplicate(jdbc, "TFPSAL", parameters, tfpsalParameters, false);
					}

					parameters.remove("REFERENCIA");
					parameters.remove("CODCTACTB");
				}
			}
		}

		/**
		 * Copies one row of an S2200 table, selected by DTREF, SEQUENCIA and the key
		 * "codEmp:codFunc", for example "2:15". The copy gets the destination matrix as CODEMP and
		 * the key "codEmpDest:newCodFunc", for example "3:101". Sub-tables use CHAVEPAI instead of
		 * CHAVE.
		 */
		private void subDuplicateS2200(Date dtRefS2200, BigDecimal sequenciaS2200, BigDecimal codEmpMatrizDest, Boolean isSubTable, String tableName, JdbcWrapper jdbc) throws Exception {
			NativeSql sql = null;
			try {
				Map<String, Object> esocial = new HashMap<>();
				esocial.put(isSubTable ? "CHAVEPAI" : "CHAVE", data.codEmp + ":" + data.codFunc);
				esocial.put("DTREF", dtRefS2200);
				esocial.put("SEQUENCIA", sequenciaS2200);

				Map<String, Object> tfps2200Parameters = new HashMap<>();
				tfps2200Parameters.put("CODEMP", codEmpMatrizDest);
				tfps2200Parameters.put(isSubTable ? "CHAVEPAI" : "CHAVE", data.codEmpDest + ":" + data.newCodFunc);

				duplicate(jdbc, tableName, esocial, tfps2200Parameters, false);
			} finally {
				NativeSql.releaseResources(sql);
			}
		}
		/**
		 * Copies the main table and then its two sub-tables, all with the same DTREF and
		 * SEQUENCIA; nothing is copied when the lookup finds no row or either value is null.
		 */
		private void duplicateTFPS2200(JdbcWrapper jdbc, BigDecimal codEmpMatrizDest) throws Exception {
			SequenciaS2200 resultS2200 = getMaxSequenciaS2200(jdbc, codEmpMatrizDest);

			if (resultS2200 != null) {
				Date dtRefS2200 = resultS2200.dtRef;
				BigDecimal sequenciaS2200 = resultS2200.sequencia;

				if (sequenciaS2200 != null && dtRefS2200 != null) {
					subDuplicateS2200(dtRefS2200, sequenciaS2200, codEmpMatrizDest, false, "TFPS2200", jdbc);
					subDuplicateS2200(dtRefS2200, sequenciaS2200, codEmpMatrizDest, true, "TFPS2200_DEPENDENTE", jdbc);
					subDuplicateS2200(dtRefS2200, sequenciaS2200, codEmpMatrizDest, true, "TFPS2200_HORARIO", jdbc);
				}
			}
		}

		/**
		 * Returns zero when the company has no row; otherwise it returns the row's CODEMPMATRIZ as
		 * read.
		 */
		private BigDecimal getCodEmpMatriz(BigDecimal codEmp, NativeSql sql) throws Exception {
			BigDecimal codEmpMatriz = new BigDecimal(0);
			ResultSet res = null;
			try {
				sql.cleanParameters();
				sql.setNamedParameter("CODEMP", codEmp);

				res = sql.executeQuery();

				if (res.next()) {
					codEmpMatriz = res.getBigDecimal("CODEMPMATRIZ");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				DBUtils.closeConnections(res);
			}
			return codEmpMatriz;
		}

		/**
		 * Copies TFPAFDT rows with FECHADO 'N' and DTMOV from one month before the transfer date
		 * through that date. Example: 15 March gives 15 February to 15 March. Calendar clamps the
		 * day, so 31 March gives 28 or 29 February.
		 */
		private void duplicateTFPAFDT(JdbcWrapper jdbc, Map<String, Object> parametros, Map<String, Object> parametrosFuncDestino) throws Exception {

			NativeSql sql = null;

			try {
				sql = new NativeSql(jdbc);

				String selectQuery = "SELECT * FROM TFPAFDT WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND DTMOV <= :REFATUAL AND DTMOV >= :REFANTERIOR AND FECHADO = 'N' ";

				// Seta os parâmetro na consulta para pegar somente os funcionários
				// que possuem movimentos até a data de transferência e do mês de transferência
				sql.setNamedParameter("CODFUNC", data.codFunc);
				sql.setNamedParameter("CODEMP", data.codEmp);
				sql.setNamedParameter("REFATUAL", data.dtAdm);

				Calendar cal = Calendar.getInstance();
				cal.setTime(data.dtAdm);
				cal.add(Calendar.MONTH, -1);

				sql.setNamedParameter("REFANTERIOR", new Date(cal.getTime().getTime()));

				sql.appendSql(selectQuery);

				// When a select is given, duplicate runs it instead of its generic WHERE query on
				// parametros.
				duplicate(jdbc, "TFPAFDT", parametros, parametrosFuncDestino, sql, true);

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
		 * Copies TFPMOV rows with REFERENCIA on or after the transfer date and TIPMOV F, M or A.
		 */
		private void duplicateTFPMOV(JdbcWrapper jdbc, Map<String, Object> parametros, Map<String, Object> parametrosFuncDestino) throws Exception {

			NativeSql sql = null;

			try {
				sql = new NativeSql(jdbc);

				String selectQuery = "SELECT * FROM TFPMOV WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND REFERENCIA >= :REFATUAL AND TIPMOV IN('F','M','A') ";

				sql.setNamedParameter("CODFUNC", data.codFunc);
				sql.setNamedParameter("CODEMP", data.codEmp);
				sql.setNamedParameter("REFATUAL", data.dtAdm);

				sql.appendSql(selectQuery);

				duplicate(jdbc, "TFPMOV", parametros, parametrosFuncDestino, sql, true);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
			}
		}

		/**
		 * Skips the copy when the request has no benefit group. It selects CODEMP, CODFUNC and
		 * CODBEN from TFPREQBEN and inserts them into TFPFBE, where the destination pair overrides
		 * CODEMP and CODFUNC, so only CODBEN comes from the request row.
		 */
		private void duplicateBeneficio(JdbcWrapper jdbc, Map<String, Object> parametros, Map<String, Object> parametrosFuncDestino) throws Exception {

			if (data.codBenGru == null) {
				return;
			}

			NativeSql sql = null;

			try {
				sql = new NativeSql(jdbc);

				String selectQuery = "SELECT CODEMP, CODFUNC, CODBEN FROM TFPREQBEN WHERE REQGROUP=:REQGROUP AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC ";

				sql.setNamedParameter("REQGROUP", data.codBenGru);
				sql.setNamedParameter("CODFUNC", data.codFunc);
				sql.setNamedParameter("CODEMP", data.codEmp);

				sql.appendSql(selectQuery);

				duplicate(jdbc, "TFPFBE", parametros, parametrosFuncDestino, sql, true);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
			}
		}

		/**
		 * Adds a TFPOCO row for the new employee dated at the transfer date, with the old company
		 * and code in its text. A missing FPCODHISTRANSF silently skips it, unlike getCodHis, and
		 * any failure is replaced by PES_E01108.
		 */
		private void criarOcorrenciaAfastamento(JdbcWrapper jdbc) throws Exception {
			NativeSql sql = null;
			ResultSet res = null;

			Integer codOco = (Integer) FolhaUtils.getParameterByKey("FPCODHISTRANSF");

			if (codOco == null) {
				return;
			}

			try {
				BigDecimal nuOcor = AjustePonto.getMaxNuOcor(jdbc);

				sql = new NativeSql(jdbc);
				sql.setReuseStatements(true);

				sql.appendSql("INSERT INTO TFPOCO (CODEMP, CODFUNC, DTINICOCOR, DTFINALOCOR, CODHISTOCOR, DESCROCOR, NUOCOR) ");
				sql.appendSql("VALUES (:CODEMP, :CODFUNC, :DTINICOCOR, :DTFINALOCOR, :CODHISTOCOR, :DESCROCOR, :NUOCOR)");

				sql.setNamedParameter("CODEMP", data.codEmpDest);
				sql.setNamedParameter("CODFUNC", data.newCodFunc);
				sql.setNamedParameter("DTINICOCOR", data.dtAdm);
				sql.setNamedParameter("DTFINALOCOR", data.dtAdm);
				sql.setNamedParameter("CODHISTOCOR", codOco);
				sql.setNamedParameter("DESCROCOR", "Empresa Origem: " + data.codEmp + " Func. Origem: " + data.codFunc);
				sql.setNamedParameter("NUOCOR", nuOcor);

				sql.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01108",
					        new Exception("No foi possvel criar a ocorrncia de transferncia"));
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

		/**
		 * Builds the WHERE clause as key=:key terms joined by AND, one per map entry, and returns
		 * the first column of the first TFPFUN row, or null when no row matches. HashMap order
		 * does not matter to the AND terms.
		 */
		private Object getOldFuncData(JdbcWrapper jdbc, Map<String, Object> parameters, String column) throws Exception {
			NativeSql sql = null;
			ResultSet rSet = null;
			try {
				sql = new NativeSql(jdbc);

				String where = "";

				for (Map.Entry<String, Object> entry : parameters.entrySet()) {
					if (!where.equals("")) {
						where += " AND ";
					}
					where += entry.getKey() + "=:" + entry.getKey();
					sql.setNamedParameter(entry.getKey(), entry.getValue());
				}

				sql.appendSql("SELECT ");
				sql.appendSql(column);

				sql.appendSql(" FROM TFPFUN WHERE ");

				sql.appendSql(where);

				rSet = sql.executeQuery();
				if (!rSet.next()) {
					return null;
				}

				return rSet.getObject(1);
			} catch (Exception e) {
				throw e;
			} finally {
				DBUtils.closeConnections(rSet, sql);
			}

		}

		/**
		 * Works like getOldFuncData, but reads from TSIEMP when selectNaTsi is true and from
		 * TFPEMP otherwise.
		 */
		private Object getOldEmpData(JdbcWrapper jdbc, Map<String, Object> parameters, String column, boolean selectNaTsi) throws Exception {
			NativeSql sql = null;
			ResultSet rSet = null;
			try {
				sql = new NativeSql(jdbc);

				String where = "";

				for (Map.Entry<String, Object> entry : parameters.entrySet()) {
					if (!where.equals("")) {
						where += " AND ";
					}
					where += entry.getKey() + "=:" + entry.getKey();
					sql.setNamedParameter(entry.getKey(), entry.getValue());
				}

				sql.appendSql("SELECT ");
				sql.appendSql(column);

				if (selectNaTsi) {
					sql.appendSql(" FROM TSIEMP WHERE ");
				} else {
					sql.appendSql(" FROM TFPEMP WHERE ");
				}

				sql.appendSql(where);

				rSet = sql.executeQuery();

				if (!rSet.next()) {
					return null;
				}

				return rSet.getObject(1);
			} catch (Exception e) {
				throw e;
			} finally {
				DBUtils.closeConnections(rSet, sql);
			}

		}

		/**
		 * Builds one UPDATE on the old TFPFUN row from the values map. It sets SITUACAO 8 and
		 * DTDEM to the transfer date. The destination CGC is taken from TSIEMP when a destination
		 * pair exists; otherwise the request's CNPJ is used. The WHERE clause holds only CODFUNC
		 * and CODEMP, because duplicateTFPSAL removed its extra keys.
		 */
		private void atualizaFuncionarioAntigo(JdbcWrapper jdbc, Map<String, Object> parameters, Map<String, Object> newEmpParameters) throws Exception {
			NativeSql sql = null;
			Map<String, Object> values = new HashMap<>();

			values.put("AFASTFGTS", data.fgtsAfast);
			values.put("AFASTRAIS", data.raisAfast);
			values.put("CAUSAAFAST", data.causaAfast);
			values.put("DTALTER", TimeUtils.getNow());
			values.put("DTTRANSFDEST", data.dtAdm);
			values.put("CODMOTDESLIGTRANSF", data.motEsocial);
			values.put("SITUACAO", 8);

			if(data.codEmpDest != null && data.newCodFunc != null) {
				values.put("CNPJDESTTRANSF", getOldEmpData(jdbc, newEmpParameters, "CGC", true));
				values.put("CODEMPDEST", data.codEmpDest);
				values.put("CODFUNCDEST", data.newCodFunc);
			} else {
				values.put("CNPJDESTTRANSF", data.cnpj);
			}
			values.put("MOTEXPATRIADO", data.motExpatriacao);
			values.put("DTDEM", data.dtAdm);

			try {
				sql = new NativeSql(jdbc);

				String where = "";

				for (Map.Entry<String, Object> entry : parameters.entrySet()) {
					if (!where.equals("")) {
						where += " AND ";
					}
					where += entry.getKey() + "=:" + entry.getKey();
					sql.setNamedParameter(entry.getKey(), entry.getValue());
				}

				String vals = "";

				for (Map.Entry<String, Object> pair : values.entrySet()) {
					if (!"".equals(vals)) {
						vals += ", ";
					}

					vals += pair.getKey() + "=:" + pair.getKey();
					sql.setNamedParameter(pair.getKey(), pair.getValue());
				}

				sql.appendSql("UPDATE TFPFUN SET " + vals + " WHERE " + where);

				sql.executeUpdate();

			} catch (Exception e) {
				throw e;
			} finally {
				DBUtils.closeConnections(sql);
			}

		}

		private void duplicate(JdbcWrapper jdbc, String table, Map<String, Object> parameters, Map<String, Object> parametersInsert, Boolean isMultiple) throws Exception {
			duplicate(jdbc, table, parameters, parametersInsert, null, isMultiple);
		}

		/**
		 * Reads each source row, either from the given select or from SELECT * on the table with
		 * key=:key terms, and builds an INSERT listing every column of the row. Values are bound
		 * by column type name, and parametersInsert is bound on top, so its entries replace
		 * same-named columns.
		 */
		private void duplicate(JdbcWrapper jdbc, String table, Map<String, Object> parameters, Map<String, Object> parametersInsert, NativeSql select, Boolean isMultiple) throws Exception {
			NativeSql selectDefault = null;
			NativeSql insert = null;

			ResultSet res = null;

			try {
				selectDefault = new NativeSql(jdbc);
				insert = new NativeSql(jdbc);

				StringBuilder insertFields = new StringBuilder();
				StringBuilder insertValues = new StringBuilder(":");

				String where = "";

				for (Map.Entry<String, Object> entry : parameters.entrySet()) {
					if (!where.equals("")) {
						where += " AND ";
					}
					where += entry.getKey() + "=:" + entry.getKey();
					selectDefault.setNamedParameter(entry.getKey(), entry.getValue());
				}

				String selectQuery = "SELECT * FROM " + table + " WHERE " + where;

				selectDefault.appendSql(selectQuery);

				res = (select != null) ? select.executeQuery() : selectDefault.executeQuery();

				ResultSetMetaData meta = res.getMetaData();

				// For each source row the INSERT text and column lists are built from scratch; the
				// finally block below resets them for the next row.
				while (res.next()) {

					for (int i = 1; i <= meta.getColumnCount(); i++) {

						String clName = meta.getColumnName(i).toUpperCase();
						String clType = meta.getColumnTypeName(i).toUpperCase();

						if (!insertFields.toString().equals("")) {
							insertFields.append(",");
						}
						insertFields.append(clName);
						if (!insertValues.toString().equals(":")) {
							insertValues.append(",:");
						}
						insertValues.append(clName);

						// Type names are uppercased and matched exactly: NUMBER, FLOAT, MONEY,
						// NUMERIC, INT and SMALLINT bind as BigDecimal, text types bind as String,
						// DATE as Date, DATETIME and TIMESTAMP as Timestamp, BLOB and IMAGE as
						// Blob. Other types get no value from the row here.
						if ("NUMBER".equals(clType)) {
							insert.setNamedParameter(clName, res.getBigDecimal(clName));
						}
						if ("FLOAT".equals(clType)) {
							insert.setNamedParameter(clName, res.getBigDecimal(clName));
						}
						if ("MONEY".equals(clType)) {
							insert.setNamedParameter(clName, res.getBigDecimal(clName));
						}
						if ("NUMERIC".equals(clType)) {
							insert.setNamedParameter(clName, res.getBigDecimal(clName));
						}
						if ("INT".equals(clType)) {
							insert.setNamedParameter(clName, res.getBigDecimal(clName));
						}
						if ("SMALLINT".equals(clType)) {
							insert.setNamedParameter(clName, res.getBigDecimal(clName));
						}
						if ("VARCHAR".equals(clType)) {
							insert.setNamedParameter(clName, res.getString(clName));
						}
						if ("VARCHAR2".equals(clType)) {
							insert.setNamedParameter(clName, res.getString(clName));
						}
						if ("CHAR".equals(clType)) {
							insert.setNamedParameter(clName, res.getString(clName));
						}
						if ("TEXT".equals(clType)) {
							insert.setNamedParameter(clName, res.getString(clName));
						}
						if ("DATE".equals(clType)) {
							insert.setNamedParameter(clName, res.getDate(clName));
						}
						if ("DATETIME".equals(clType)) {
							insert.setNamedParameter(clName, res.getTimestamp(clName));
						}
						if ("TIMESTAMP".equals(clType)) {
							insert.setNamedParameter(clName, res.getTimestamp(clName));
						}
						if ("BLOB".equals(clType)) {
							insert.setNamedParameter(clName, res.getBlob(clName));
						}
						if ("IMAGE".equals(clType)) {
							insert.setNamedParameter(clName, res.getBlob(clName));
						}

					}

					insert.appendSql("INSERT INTO ");
					insert.appendSql(table);
					insert.appendSql("(");
					insert.appendSql(insertFields.toString());
					insert.appendSql(") VALUES (");
					insert.appendSql(insertValues.toString());
					insert.appendSql(")");

					insert.setFillNamedParametersWithNull(true);

					try {
						// These values are bound after the row's values, so, for example, a
						// CODFUNC of 15 read from the row is replaced by the new code 101.
						for (Map.Entry<String, Object> entry : parametersInsert.entrySet()) {
							if (!where.equals("")) {
								where += " AND ";
							}
							where += entry.getKey() + "=:" + entry.getKey();
							insert.setNamedParameter(entry.getKey(), entry.getValue());
						}
						insert.executeUpdate();
					} finally {
						insert = new NativeSql(jdbc);
						insertFields = new StringBuilder();
						insertValues = new StringBuilder(":");
					}

					// With isMultiple false the loop stops after the first row; with no source
					// rows nothing is inserted and no error is raised.
					if (isMultiple == false) {
						break;
					}
				}
			} finally {

				NativeSql.releaseResources(selectDefault);
				NativeSql.releaseResources(insert);

				if (res != null) {
					try {
						res.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}

					res = null;
				}
			}
		}

		/**
		 * Copies each TFPDPD row of the old employee. For a pensioner (PENSIONISTA "S" with
		 * CODFUNCPENS set), it first copies that pensioner's TFPFUN row under a fresh code from
		 * createNewCodFunc, then points the dependant copy's CODFUNCPENS at that code. Example:
		 * maxCodFunc 101 gives the first pensioner 102 and the next 103.
		 */
		private void duplicateDpd(JdbcWrapper jdbc) throws Exception {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SEQUENCIA, PENSIONISTA, CODFUNCPENS FROM TFPDPD WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
			sql.setNamedParameter("CODEMP", data.codEmp);
			sql.setNamedParameter("CODFUNC", data.codFunc);

			ResultSet res = sql.executeQuery();

			while (res.next()) {
				Map<String, Object> dpdParams = new HashMap<>();
				Map<String, Object> newDpdParams = new HashMap<>();

				BigDecimal codFuncPens = res.getBigDecimal("CODFUNCPENS");

				boolean isPensionista = "S".equals(res.getString("PENSIONISTA")) && codFuncPens != null;
				BigDecimal codFuncDpd = null;

				if (isPensionista) {
					// This depends on maxCodFunc having been set by the caller before call runs.
					codFuncDpd = parent.createNewCodFunc();

					dpdParams.put("CODEMP", data.codEmp);
					dpdParams.put("CODFUNC", res.getBigDecimal("CODFUNCPENS"));

					newDpdParams.put("CODEMP", data.codEmpDest);
					newDpdParams.put("CODFUNC", codFuncDpd);
					newDpdParams.put("DTALTER", TimeUtils.getNow());

					duplicate(jdbc, "TFPFUN", dpdParams, newDpdParams, false);
					// Clears the source key so the map can hold the dependant row's key;
					// newDpdParams is not cleared, and the lines below overwrite its CODEMP,
					// CODFUNC and DTALTER.
					dpdParams.clear();
				}

				dpdParams.put("CODEMP", data.codEmp);
				dpdParams.put("CODFUNC", data.codFunc);
				dpdParams.put("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));

				if (isPensionista) {
					newDpdParams.put("CODFUNCPENS", codFuncDpd);
				}

				newDpdParams.put("CODEMP", data.codEmpDest);
				newDpdParams.put("CODFUNC", data.newCodFunc);
				newDpdParams.put("DTALTER", TimeUtils.getNow());

				duplicate(jdbc, "TFPDPD", dpdParams, newDpdParams, false);
			}

			DBUtils.closeConnections(res, sql);
		}
		/**
		 * Atualiza o CODEMP e o CODFUNC do usuário do sistema vinculado ao funcionário.
		 * @param jdbc
		 * @param params Devem ser passados os parâmetros com os nomes CODFUNC, CODEMP, NEWCODEMP e NEWCODFUNC.
		 * @throws Exception
		 */
		private void updateTSIUSU(JdbcWrapper jdbc, Map<String, Object> params) throws Exception {
			NativeSql sql = null;
			try {
				sql = new NativeSql(jdbc);
				// Moves every TSIUSU row linked to the old pair onto the new pair; matching no row
				// is not an error.
				sql.appendSql("UPDATE TSIUSU SET CODEMP=:NEWCODEMP, CODFUNC=:NEWCODFUNC WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP");
				sql.setNamedParameter("CODEMP", params.get("CODEMP"));
				sql.setNamedParameter("CODFUNC", params.get("CODFUNC"));
				sql.setNamedParameter("NEWCODEMP", params.get("NEWCODEMP"));
				sql.setNamedParameter("NEWCODFUNC", params.get("NEWCODFUNC"));
				sql.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				DBUtils.closeConnections(sql);
			}
		}


		/**
		 * Returns the employee's latest TFPSAL reference, or null when there are no rows, in which
		 * case duplicateTFPSAL copies nothing.
		 */
		private Date getTFPSALMaxRef(JdbcWrapper jdbc) throws Exception {
			Date ref = null;
			NativeSql sql = null;
			ResultSet res = null;

			try {
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT MAX(REFERENCIA) AS MAX FROM TFPSAL WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP");
				sql.setNamedParameter("CODEMP", data.codEmp);
				sql.setNamedParameter("CODFUNC", data.codFunc);

				res = sql.executeQuery();

				if (res.next()) {
					ref = res.getDate("MAX");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				DBUtils.closeConnections(res, sql);
			}
			return ref;
		}

		/**
		 * Binds the destination matrix, the environment flag and the old "codEmp:codFunc" key to
		 * the query file, and returns only the first row, or null when there is none.
		 */
		private SequenciaS2200 getMaxSequenciaS2200(JdbcWrapper jdbc, BigDecimal codEmpMatrizDest) throws Exception {
			NativeSql sql = null;
			ResultSet res = null;
			SequenciaS2200 s2200 = null;

			try {
				sql = new NativeSql(jdbc);
				sql.loadSql(BibliotecaFolha.class, "sql/queGetMaxSequenciaS2200.sql");
				sql.setNamedParameter("CODEMP", codEmpMatrizDest);
				sql.setNamedParameter("TPAMB", TPAMB_HOMOLOGACAO ? "T" : "P");
				sql.setNamedParameter("CHAVE", data.codEmp + ":" + data.codFunc);

				res = sql.executeQuery();

				if (res.next()) {
					s2200 = new SequenciaS2200();
					s2200.dtRef = res.getDate("DTREF");
					s2200.sequencia = res.getBigDecimal("SEQUENCIA");
				}

			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				DBUtils.closeConnections(res, sql);
			}
			return s2200;
		}

		/**
		 * Lists every CODCTACTB at the given reference, in result order, with no de-duplication.
		 */
		private List<BigDecimal> getCodCtaCtb(JdbcWrapper jdbc, Date ref) throws Exception {
			List<BigDecimal> cods = new ArrayList<>();
			NativeSql sql = null;
			ResultSet res = null;

			try {

				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT CODCTACTB FROM TFPSAL WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP AND REFERENCIA=:REFERENCIA");
				sql.setNamedParameter("CODEMP", data.codEmp);
				sql.setNamedParameter("CODFUNC", data.codFunc);
				sql.setNamedParameter("REFERENCIA", ref);

				res = sql.executeQuery();

				while (res.next()) {
					cods.add(res.getBigDecimal("CODCTACTB"));
				}

			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				DBUtils.closeConnections(res, sql);
			}
			return cods;
		}

	}


	@Override
	public void rejectRequest(BigDecimal reqID) throws Exception {

	}

	/**
	 * Gson turns the JSON object into a HashMap, with JSON numbers becoming Double. This must run
	 * before persistRequest, which leaves persistenceOptions null otherwise and then takes the
	 * default path.
	 */
	@Override
	public void setPersistenceOptions(JsonObject persistenceOptions) {

		this.persistenceOptions = new Gson().fromJson(persistenceOptions, new TypeToken<HashMap<String, Object>>() {
		}.getType());

	}

	@Override
	public void persistRequest(BigDecimal reqID, BigDecimal codUsu) throws Exception {


	}

}
