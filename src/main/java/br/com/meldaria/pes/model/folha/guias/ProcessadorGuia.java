/*
 * Builds a text document with two threads: call() runs initialize(), starts a writer thread on
 * escreve(), runs processa() on the calling thread, then joins the writer. processa() puts lines
 * on blockingQueue and sets processamentoEnded. escreve() drains the queue into content until the
 * flag is set and the queue is empty. After the join, destroy() runs and content is returned; any
 * exception is rethrown as FalhaAoGerarGuiaException. formatFormulaResult turns values into
 * fixed-width fields for those lines.
 */
package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FalhaAoGerarGuiaException;
import br.com.meldaria.pes.model.folha.exceptions.FalhaAoInicializarProcessadorGuiaException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class ProcessadorGuia {

	protected BlockingQueue<String> blockingQueue = new LinkedBlockingQueue<String>();

	protected JsonObject jsonResponse = new JsonObject();

	/**
	 * Volatile because the processing thread writes it and the writer thread reads it; until it
	 * becomes true escreve() never exits and join() never returns.
	 */
	protected volatile boolean processamentoEnded = false;

	/**
	 * escreve() throws IllegalStateException unless this is true, and nothing in this class sets
	 * it, so initialize() has to.
	 */
	protected boolean initialized = false;

	private static Logger logger = Logger.getLogger(ProcessadorGuia.class);

	protected GuiaParams params = null;

	protected StringBuilder content;

	protected DecimalFormat df;

	public ProcessadorGuia(GuiaParams params) {
		if (params == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01278",
					new IllegalArgumentException("Parâmetros da guia não podem ser nulos"));
		}
		this.params = params;
		content = new StringBuilder();
		// The logger is static, so this level applies to every instance.
		logger.setLevel(Level.DEBUG);
		df = new DecimalFormat();
	}

	public abstract void processa() throws InterruptedException;

	public void escreve() throws InterruptedException {
		if (!initialized) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01279",
					new IllegalStateException("Processador não inicializado"));
		}
		int line = 0;
		logger.info("Thread de escrita inicializada");
		// Polls without waiting; the second condition drains lines queued before
		// processamentoEnded was set.
		while (!processamentoEnded || (processamentoEnded && blockingQueue.size() > 0)) {
			String aux = null;
			if ((aux = blockingQueue.poll()) != null && !"".equals(aux)) {
				line++;
				content.append(aux.trim() + "\n");
			}

		}

		logger.info("Processamento Finalizado!");
	}

	public String call() throws FalhaAoGerarGuiaException, Exception {
		logger.debug("Inicializando Processador Guia para: SEFIP");
		initialize();
		Thread escritor = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					escreve();
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		});
		try {
			logger.debug("Inicializando thread de escrita");
			escritor.start();
			processa();
			escritor.join();
			logger.debug("Thread de escrita finalizou");
		} catch (Exception e) {
			// Lets the writer loop stop once the queue is empty, since processa() may have failed
			// before setting the flag.
			processamentoEnded = true;
			logger.error("Falha ao executar rotina de processamento de guia. Mensagem da exceção: " + e.getMessage());
			e.printStackTrace();
			throw (FalhaAoGerarGuiaException) SKError.registry(TSLevel.ERROR, "PES_E01280",
					new FalhaAoGerarGuiaException(e.getMessage()));
		} finally {
			logger.debug("Desalocando recursos...");
			destroy();
			// formatDecNumber synchronizes on df, so it cannot be used on this instance after
			// call() ends.
			df = null;
		}

		return content.toString();
	}

	protected abstract void initialize() throws FalhaAoInicializarProcessadorGuiaException;

	protected abstract void destroy();

	/**
	 * Strips every '.' and ',' from the formatted text, leaving implied decimals: 1234.5 with
	 * qtdDec 2 becomes 1,234.50 or 1.234,50 depending on locale, then 123450. Rounding is
	 * DecimalFormat's default, half-even.
	 */
	protected String formatDecNumber(Number valor, int qtdDec) {

		String formato = "###,###,###,##0.";
		for (int i = 0; i < qtdDec; i++) {
			formato = formato.concat("0");
		}
		String resultado = null;
		// applyPattern and format share df's state, so the pair is locked together.
		synchronized (df) {
			df.applyPattern(formato);
			resultado = df.format(valor.doubleValue());
		}

		// Remove os separadores de milhar e decimal
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resultado.length(); i++) {
			if (!(resultado.charAt(i) == '.' || resultado.charAt(i) == ',')) {
				sb.append(resultado.charAt(i));
			}
		}
		return sb.toString();
	}

	/**
	 * @param retorno Valor a formatar
	 * @param tipo    Tipo do campo: A, C e F completam com zeros a esquerda;
	 *                E e G completam com espaços a direita; os demais com
	 *                espaços a esquerda
	 * @param tamanho Quantidade de caracteres esperados
	 * @param qtdDec  Caso seja numérico, quantidade de decimais
	 * @return Valor formatado com exatamente o tamanho informado
	 */
	protected String formatFormulaResult(Object retorno, String tipo, short tamanho, short qtdDec) {
		String strValor = "";
		// Any other type, null included, leaves an empty string that is then padded.
		if (retorno instanceof Double || retorno instanceof Float || retorno instanceof BigDecimal) {
			strValor = formatDecNumber((Number) retorno, qtdDec);
		} else if (retorno instanceof Integer) {
			strValor = Integer.toString((Integer) retorno);
		} else if (retorno instanceof Short) {
			strValor = Short.toString((Short) retorno);
		} else if (retorno instanceof Long) {
			strValor = Long.toString((Long) retorno);
		} else if (retorno instanceof String) {
			strValor = ((String) retorno).toString().trim();
		}

		if (strValor.length() < tamanho) {
			if ("ACF".contains(tipo)) {
				strValor = BibliotecaFolha.pad(strValor, "0", BibliotecaFolha.Lado.ESQUERDA, tamanho);
			} else if ("EG".contains(tipo)) {
				strValor = BibliotecaFolha.pad(strValor, " ", BibliotecaFolha.Lado.DIREITA, tamanho);
			} else {
				strValor = BibliotecaFolha.pad(strValor, " ", BibliotecaFolha.Lado.ESQUERDA, tamanho);
			}
		}

		// Keeps the leftmost characters, so an oversize number loses its last digits: 12345678
		// with tamanho 4 becomes 1234.
		if (strValor.length() > tamanho) {
			strValor = strValor.substring(0, tamanho);
		}

		return strValor;
	}

	/**
	 * Returns the object itself; nothing in this class writes to it.
	 */
	public JsonObject getJsonResponse() {
		return jsonResponse;
	}

}
