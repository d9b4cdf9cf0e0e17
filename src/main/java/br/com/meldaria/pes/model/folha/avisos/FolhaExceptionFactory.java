package br.com.meldaria.pes.model.folha.avisos;

import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/** 
 * Classe auxiliar para criação de exceções durante o cálculo da folha
 */
public class FolhaExceptionFactory {
	/**
	 * Static and filled lazily by the first factory, then shared by all instances.
	 * synchronized(this) locks only the new object, so two threads can both see null and each
	 * build one.
	 */
	private static FolhaErrosAvisos fev;
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	
	private Payroll curFolha = null;
	private PrintWriter pw;
	private StringWriter sw;
	private BigDecimal codEmpCalc;
	private String tipFolCalc;
	private Timestamp dtRefCalc;

	public FolhaExceptionFactory() throws Exception {
		synchronized (this) {
			if (fev == null) {
				fev = new FolhaErrosAvisos();
			}
		}

		// One buffer per factory. It is cleared before each stack trace is written, so
		// sTrace carries only the current trace.
		sw = new StringWriter();
		pw = new PrintWriter(sw);
	}


	/** Método utilizado para setar informação dos erros que não estão conectados com a folha em si: Erros gerados no calcData */
	public void setGenericCalcInfo(BigDecimal codEmpCalc, String tipFolCalc, Timestamp dtRefCalc){
		this.codEmpCalc = codEmpCalc;
		this.tipFolCalc = tipFolCalc;
		this.dtRefCalc = dtRefCalc;
	}

	/**
	 * Informa a folha na qual a exceção será lançada em caso de algum erro ou aviso
	 * @param folha Folha da exceção
	 */
	public void setCurrentPayroll(Payroll folha) {
		if (folha == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"PES_E00148", new IllegalArgumentException());
		}
		this.curFolha = folha;
	}


	/**
	 * Gera um erro individual para a folha atual.
	 * @param errorCode Código do erro
	 * @param specificInfo String informando detalhamento do erro. Pode ser passado nulo
	 * @param exception Exceção ocorrida. Pode ser passada nula
	 * @return FolhaExceptionData Informações da exceção. Exceção pode ser descartada.
	 */
	public FolhaExceptionData genErroInd(int errorCode, String specificInfo, Exception exception) throws ParseException {

		if (exception != null) {
			exception.printStackTrace();
		}  else if(Thread.currentThread().getStackTrace().length > 1 ){
			System.out.println("[TESTE_FOLHA] " + Thread.currentThread().getStackTrace()[0].getFileName() + Thread.currentThread().getStackTrace()[0].getLineNumber());
		}

		FolhaExceptionData d = new FolhaExceptionData();
		d.setErrorCode(errorCode);

		d.setProblem(fev.getErroIndividual(errorCode) + (specificInfo == null ? "" : specificInfo));
		d.setErrorType(FolhaExceptionData.ERRO_IND);
		// Needs setCurrentPayroll first; with curFolha null this throws NullPointerException.
		d.setCodEmp(curFolha.getCodEmp());
		d.setCodFunc(curFolha.getCodFunc());
		// The payroll date is a dd/MM/yyyy string. A day other than 01 is rejected in
		// setReferencia.
		d.setReferencia(toTimestamp(curFolha.getDatRef()));
		d.setTipFolha(curFolha.getTipFolha());
		d.setParams(curFolha.getParams());

		if (exception != null) {
			sw.getBuffer().setLength(0);
			exception.printStackTrace(pw);
			d.setSTrace(sw.toString());
		}

		// An individual error records itself on the payroll, sets status 3 and clears the
		// payroll's events, ending its calculation. Individual warnings only record.
		curFolha.addErro(d);
		curFolha.setStatus(new BigDecimal(3));
		curFolha.getEventos().clear();
		return d;

	}

	/**
	 * Gera um erro individual para a folha atual.
	 * @param errorCode Código do erro
	 * @param specificInfo String informando detalhamento do erro. Pode ser passado nulo
	 * @return FolhaExceptionData Informações da exceção. Exceção pode ser descartada.
	 */
	public FolhaExceptionData genErroInd(int errorCode, String specificInfo) throws ParseException {
		return genErroInd(errorCode, specificInfo, null);
	}

	/**
	 * Gera um erro individual para a folha atual.
	 * @param errorCode Código do erro
	 * @param e Exceção ocorrida. Pode ser passada nula
	 * @return FolhaExceptionData Informações da exceção. Exceção pode ser descartada.
	 */
	public FolhaExceptionData genErroInd(int errorCode, Exception e) throws ParseException {
		return genErroInd(errorCode, null, e);
	}

	/**
	 * Gera um erro individual para a folha atual.
	 * @param errorCode Código do erro
	 * @return FolhaExceptionData Informações da exceção. Exceção pode ser descartada.
	 */
	public FolhaExceptionData genErroInd(int errorCode) throws ParseException {
		return genErroInd(errorCode, null, null);
	}



	/**
	 * Gera um erro genérico para a folha atual.
	 * @param errorCode Codigo de erro. Como são erros genéricos, devem ser fixos
	 * @param specificInfo String opcional para identificar melhor o erro
	 * @param exception Exception lançada.
	 * @return FolhaExceptionData Informações da exceção. Exceção pode ser descartada.
	 */
	public FolhaExceptionData genErroGen(int errorCode, String specificInfo, Exception exception) throws ParseException {
		if (exception != null) {
			exception.printStackTrace();
		}  else if(Thread.currentThread().getStackTrace().length > 1 ){
			System.out.println("[TESTE_FOLHA] " + Thread.currentThread().getStackTrace()[0].getFileName() + Thread.currentThread().getStackTrace()[0].getLineNumber());
		}

		FolhaExceptionData d = new FolhaExceptionData();
		d.setErrorCode(errorCode);
		d.setProblem(fev.getErroGenerico(errorCode) + (specificInfo == null ? "" : specificInfo));
		d.setErrorType(FolhaExceptionData.ERRO_GEN);
		// Generic entries use the values from setGenericCalcInfo. A null company or date there
		// makes the setters throw before anything is logged.
		d.setCodEmp(codEmpCalc);
		d.setReferencia(dtRefCalc);

		if (exception != null) {
			sw.getBuffer().setLength(0);
			exception.printStackTrace(pw);
			d.setSTrace(sw.toString());
		}

		d.setTipFolha(tipFolCalc);
		// Generic entries are persisted asynchronously to LOGFOLHA. Individual ones are only added
		// to the payroll.
		d.log();
		return d;
	}


	/**
	 * Gera um erro genérico para a folha atual.
	 * @param errorCode Codigo de erro. Como são erros genéricos, devem ser fixos
	 * @param e Exception lançada.
	 * @return FolhaExceptionData Informações da exceção. Exceção pode ser descartada.
	 */
	public FolhaExceptionData genErroGen(int errorCode, Exception e) throws ParseException {
		return genErroGen(errorCode, null, e);
	}


	/**
	 * Gera um erro genérico para a folha atual.
	 * @param errorCode Codigo de erro. Como são erros genéricos, devem ser fixos
	 * @param specificInfo String opcional para identificar melhor o erro
	 * @return FolhaExceptionData Informações da exceção. Exceção pode ser descartada.
	 */
	public FolhaExceptionData genErroGen(int errorCode, String specificInfo) throws ParseException {
		return genErroGen(errorCode, specificInfo, null);
	}


	/**
	 * Gera um erro genérico para a folha atual.
	 * @param errorCode Codigo de erro. Como são erros genéricos, devem ser fixos
	 * @return FolhaExceptionData Informações da exceção. Exceção pode ser descartada.
	 */
	public FolhaExceptionData genErroGen(int errorCode) throws ParseException {
		return genErroGen(errorCode, null, null);
	}


	/**
	 * Gera um aviso individual para a folha atual.
	 * @param errorCode Código do aviso.
	 * @param specificInfo String informando detalhamento do erro. Pode ser passado nulo
	 * @param exception Exceção ocorrida. Pode ser passada nula
	 * @return FolhaExceptionData Informações da exceção. Exceção pode ser descartada.
	 */
	public FolhaExceptionData genAvisoInd(int errorCode, String specificInfo, Exception exception) throws ParseException {
		FolhaExceptionData d = new FolhaExceptionData();
		d.setErrorCode(errorCode);
		d.setProblem(fev.getAvisoIndividual(errorCode) + (specificInfo == null ? "" : specificInfo));
		d.setErrorType(FolhaExceptionData.AVISO_IND);
		d.setCodEmp(curFolha.getCodEmp());
		d.setCodFunc(curFolha.getCodFunc());
		d.setReferencia(toTimestamp(curFolha.getDatRef()));
		d.setTipFolha(curFolha.getTipFolha());
		d.setParams(curFolha.getParams());

		if (exception != null) {
			sw.getBuffer().setLength(0);
			exception.printStackTrace(pw);
			// Unlike the other builders, this keeps only the exception message as sTrace. The full
			// trace still goes into the shared buffer.
			d.setSTrace(exception.getMessage());
		}

		curFolha.addErro(d);
		return d;
	}

	/**
	 * Gera um aviso individual para a folha atual.
	 * @param errorCode Código do aviso.
	 * @param exception Exception lançada.
	 * @return FolhaExceptionData Informações da exceção. Exceção pode ser descartada.
	 */
	public FolhaExceptionData genAvisoInd(int errorCode, Exception exception) throws ParseException {
		return genAvisoInd(errorCode, null, exception);
	}


	/**
	 * Gera um aviso individual para a folha atual.
	 * @param errorCode Código do aviso.
	 * @param specificInfo String informando detalhamento do aviso.
	 * @return FolhaExceptionData Informações da exceção. Exceção pode ser descartada.
	 */
	public FolhaExceptionData genAvisoInd(int errorCode, String specificInfo) throws ParseException {
		return genAvisoInd(errorCode, specificInfo, null);
	}


	/**
	 * Gera um aviso individual para a folha atual.
	 * @param errorCode Código do aviso.
	 * @return FolhaExceptionData Informações da exceção. Exceção pode ser descartada.
	 */
	public FolhaExceptionData genAvisoInd(int errorCode) throws ParseException {
		return genAvisoInd(errorCode, null, null);
	}


	/**
	 * Gera um aviso generico para a folha atual.
	 * @param errorCode Código do aviso.
	 * @param specificInfo String informando detalhamento do aviso. Pode ser passado nulo
	 * @param exception Exceção ocorrida. Pode ser passada nula
	 * @return FolhaExceptionData Informações da exceção. Exceção pode ser descartada.
	 */
	public FolhaExceptionData genAvisoGen(int errorCode, String specificInfo, Exception exception) throws ParseException {
		FolhaExceptionData d = new FolhaExceptionData();
		d.setErrorCode(errorCode);
		d.setProblem(fev.getAvisoGenerico(errorCode) + (specificInfo == null ? "" : specificInfo));
		d.setErrorType(FolhaExceptionData.AVISO_GEN);
		d.setCodEmp(codEmpCalc);
		d.setReferencia(dtRefCalc);

		if (exception != null) {
			sw.getBuffer().setLength(0);
			exception.printStackTrace(pw);
			d.setSTrace(sw.toString());
		}

		d.setTipFolha(tipFolCalc);
		d.log();

		return d;
	}


	/**
	 * Gera um aviso generico para a folha atual.
	 * @param errorCode Código do aviso.
	 * @param exception Exception lançada.
	 * @return FolhaExceptionData Informações da exceção. Exceção pode ser descartada.
	 */
	public FolhaExceptionData genAvisoGen(int errorCode, Exception exception) throws ParseException {
		return genAvisoGen(errorCode, null, exception);
	}


	/**
	 * Gera um aviso generico para a folha atual.
	 * @param errorCode Código do aviso.
	 * @param specificInfo String informando detalhamento do aviso.
	 * @return FolhaExceptionData Informações da exceção. Exceção pode ser descartada.
	 */
	public FolhaExceptionData genAvisoGen(int errorCode, String specificInfo) throws ParseException {
		return genAvisoGen(errorCode, specificInfo, null);
	}


	/**
	 * Gera um aviso generico para a folha atual.
	 * @param errorCode Código do aviso.
	 * @return FolhaExceptionData Informações da exceção. Exceção pode ser descartada.
	 */
	public FolhaExceptionData genAvisoGen(int errorCode) throws ParseException {
		return genAvisoGen(errorCode, null,null);
	}
	
	/**
	 * Método utilizado para passar da string de data para a formatada com hora
	 * @param date String data. Linha do formato dd/MM/yyyy
	 * @return Timestamp Objeto timestamp para inserir no sql
	 * @throws ParseException
	 */
	private static final synchronized Timestamp toTimestamp(String date) throws ParseException{
		return new Timestamp(sdf.parse(date).getTime());
	}

	public void destroy() throws Exception {
		this.curFolha = null;

		// After destroy the writers are closed or null, so the factory must not build any more
		// entries.
		pw.close();

		try {
			sw.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00149", new Exception("Falha ao fechar StringWriter em FolhaExceptionFactory " + this.toString()));
		} finally {
			sw = null;
		}
	}

}
