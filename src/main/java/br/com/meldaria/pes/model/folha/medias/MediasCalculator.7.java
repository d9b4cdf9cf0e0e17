/*
 * Holds one employee's settings for payroll averages (vacation, 13th salary and rescission), reads
 * the employee's salary type from the database, and decides whether a reference month counts in an
 * average. Callers fill the fields through setters, then query them or call the decision methods.
 * Database access goes through the shared ContextoFolha.get(), which supplies the JDBC connection,
 * its SQL dialect and the reference date gloDataRef. TFPACURow is a holder for one event's yearly
 * row, with one value and one index per month, read by month number. Static flags switch
 * diagnostic console output for every instance at once.
 */
package br.com.meldaria.pes.model.folha.medias;

import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.PayrollItem;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class MediasCalculator {

	/**
	 * Static, so it is shared by all instances and threads; the trace method does not read it.
	 */
	private static boolean trace = false;

	/**
	 * Static switch read by trace(); while false, trace() prints nothing.
	 */
	private static boolean benchmarks = false;

	/**
	 * When true, isConsideraMesMedia returns false before any other check.
	 */
	private boolean ehProvisao;

	private char suspAvosFer;

	private char calcFerPerAqui;

	// Variáveis de ferias e média 13o
	private char perFer; // U- Ultimo mês
	private int qtdUltMesPerFer;
	private boolean doisPerFer;
	private boolean tresPerFer;

	private char suspAvos13;

	private char per13s; // U- Ultimo mês
	private int qtdUltMesPer13s;
	private boolean doisPer13s;
	private boolean tresPer13s;

	// Variáveis de rescisão
	private char perResc;
	private int qtdUltMesPerResc;
	private boolean doisPerResc;
	private boolean tresPerResc;

	/**
	 * Text period settings for vacation and 13th salary within a rescission, exposed only through
	 * their getters.
	 */
	private String perFerResc;
	private String per13SResc;

	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private BigDecimal horasSem;
	private BigDecimal semanasNoMes;
	/**
	 * Read by isConsideraMesMedia: with a rescission, only the month that holds this date counts,
	 * and a null date makes no month count.
	 */
	private Timestamp dtDem; // Data de demissão.

	private Timestamp dtPgto;

	/**
	 * Exposed through isGeneratedTFPNEWMED; the setter's parameter name differs but it writes this
	 * same field.
	 */
	private boolean generateTFPNEWMED; // Flag que indica se deve ou não gerar
										// uma linha do TFPNEWMED.

	private ArrayList<LinhaTFPNEWMED> generatedTFPNEWMEDs;

	/**
	 * Both lists are the caller's own objects, stored by reference through setPayrollItems and
	 * setIncorporaPayrollItems, so later changes by the caller show here.
	 */
	private ArrayList<PayrollItem> eventosCalculados;
	private ArrayList<PayrollItem> eventosIncorporacao;

	/**
	 * Returns the salary type for codEmp/codFunc at the context reference date, or -1 when no
	 * TFPFUN row matches. Needs codEmp, codFunc and ContextoFolha to be set first. Any SQL error
	 * is passed on unchanged to the caller.
	 */
	private int getTipSal() throws Exception {

		NativeSql sql = null;
		ResultSet res = null;

		try {

			// The connection comes from the shared payroll context, so this query runs on that
			// context's JDBC link.
			sql = new NativeSql(ContextoFolha.get().getJdbc());

			// The history row for the reference month (TFPHFU) wins; its LEFT JOIN keeps the
			// employee row when there is no history, and nullvalue then falls back to
			// TFPFUN.TIPSAL.
			sql.appendSql(
					"SELECT nullvalue(HFU.TIPSAL, FUN.TIPSAL) AS TIPSAL FROM TFPFUN FUN ");
			sql.appendSql(
					"LEFT JOIN TFPHFU HFU ON HFU.CODEMP=FUN.CODEMP AND HFU.CODFUNC=FUN.CODFUNC  AND HFU.REFERENCIA = :REFERENCIA ");
			sql.appendSql(
					"WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA",
					ContextoFolha.get().gloDataRef);

			// Rewrites the SQL buffer for the connection's dialect, which is where the nullvalue
			// macro gets its database form; it must come before executeQuery for the sent text to
			// be translated.
			MacroTranslator.translate(
					ContextoFolha.get().getJdbc().getDialect(),
					sql.getSqlBuf());

			res = sql.executeQuery();

			// One employee key gives at most one TFPFUN row, so only the first row is read.
			if (res.next())
				return res.getInt("TIPSAL");

			return -1;

		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on success, on the -1 return and on an exception alike, so the statement and
			// result set are released on every path.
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

	public BigDecimal getCodFunc() {
		return codFunc;
	}

	public void setDtDem(Timestamp dtDem) {
		this.dtDem = dtDem;
	}

	public void setHorasSem(BigDecimal horasSem) {
		this.horasSem = horasSem;
	}

	public void setSemanasNoMes(BigDecimal semanasNoMes) {
		this.semanasNoMes = semanasNoMes;
	}

	public int getQtdUltMesPerFer() {
		return qtdUltMesPerFer;
	}

	public int getQtdUltMesPer13s() {
		return qtdUltMesPer13s;
	}

	public int getQtdUltMesPerResc() {
		return qtdUltMesPerResc;
	}

	public char getPerFer() {
		return perFer;
	}

	public char getPer13s() {
		return per13s;
	}

	public char getPerResc() {
		return perResc;
	}

	public String getPerFerResc() {
		return perFerResc;
	}

	public String getPer13SResc() {
		return per13SResc;
	}

	/**
	 * Prints the message to standard output, tagged with the calling thread's name, only while the
	 * static benchmarks flag is true.
	 */
	private void trace(String trace) {
		if (benchmarks) {
			System.out.println("[MediasCalculator][" + Thread.currentThread().getName() + "] "
					+ trace);
		}
	}

	public char getSuspAvosFer() {
		return suspAvosFer;
	}

	public void setSuspAvosFer(char suspAvosFer) {
		this.suspAvosFer = suspAvosFer;
	}

	public char getSuspAvos13() {
		return suspAvos13;
	}

	public void setSuspAvos13(char suspAvos13) {
		this.suspAvos13 = suspAvos13;
	}

	public char getCalcFerPerAqui() {
		return calcFerPerAqui;
	}

	public void setCalcFerPerAqui(char calcFerPerAqui) {
		this.calcFerPerAqui = calcFerPerAqui;
	}

	/**
	 * One event's yearly row: twelve monthly values, twelve monthly indexes and per-event
	 * settings. Fields are filled only through the setters and start as null or zero.
	 */
	private class TFPACURow {

		private int ano;
		private String codEvento;
		private String unidade;
		private BigDecimal indice;
		private int tipevento;
		private int sequencia;
		private BigDecimal codForm;
		private BigDecimal igpmComissao;
		private BigDecimal inpcComissao;
		private char incsobremedias;
		private BigDecimal indiceadmedias;
		private BigDecimal vlrJaneiro;
		private BigDecimal vlrFevereiro;
		private BigDecimal vlrMarco;
		private BigDecimal vlrAbril;
		private BigDecimal vlrMaio;
		private BigDecimal vlrJunho;
		private BigDecimal vlrJulho;
		private BigDecimal vlrAgosto;
		private BigDecimal vlrSetembro;
		private BigDecimal vlrOutubro;
		private BigDecimal vlrNovembro;
		private BigDecimal vlrDezembro;
		private BigDecimal indJaneiro;
		private BigDecimal indFevereiro;
		private BigDecimal indMarco;
		private BigDecimal indAbril;
		private BigDecimal indMaio;
		private BigDecimal indJunho;
		private BigDecimal indJulho;
		private BigDecimal indAgosto;
		private BigDecimal indSetembro;
		private BigDecimal indOutubro;
		private BigDecimal indNovembro;
		private BigDecimal indDezembro;
		private String reflexivos;

		/**
		 * Twelve entries, all false when the row is created; nothing in this class sets them.
		 */
		public boolean[] calculaMeses = new boolean[12];

		public TFPACURow() {
		}

		public int getAno() {
			return ano;
		}

		public String getCodEvento() {
			return codEvento;
		}

		public String getUnidade() {
			return unidade;
		}

		public BigDecimal getIndice() {
			return indice;
		}

		public int getTipevento() {
			return tipevento;
		}

		public int getSequencia() {
			return sequencia;
		}

		public BigDecimal getCodForm() {
			return codForm;
		}

		public BigDecimal getIgpmComissao() {
			return igpmComissao;
		}

		public BigDecimal getInpcComissao() {
			return inpcComissao;
		}

		public char getIncsobremedias() {
			return incsobremedias;
		}

		public BigDecimal getIndiceadmedias() {
			return indiceadmedias;
		}

		public BigDecimal getVlrJaneiro() {
			return vlrJaneiro;
		}

		public BigDecimal getVlrFevereiro() {
			return vlrFevereiro;
		}

		public BigDecimal getVlrMarco() {
			return vlrMarco;
		}

		public BigDecimal getVlrAbril() {
			return vlrAbril;
		}

		public BigDecimal getVlrMaio() {
			return vlrMaio;
		}

		public BigDecimal getVlrJunho() {
			return vlrJunho;
		}

		public BigDecimal getVlrJulho() {
			return vlrJulho;
		}

		public BigDecimal getVlrAgosto() {
			return vlrAgosto;
		}

		public BigDecimal getVlrSetembro() {
			return vlrSetembro;
		}

		public BigDecimal getVlrOutubro() {
			return vlrOutubro;
		}

		public BigDecimal getVlrNovembro() {
			return vlrNovembro;
		}

		public BigDecimal getVlrDezembro() {
			return vlrDezembro;
		}

		public BigDecimal getIndJaneiro() {
			return indJaneiro;
		}

		public BigDecimal getIndFevereiro() {
			return indFevereiro;
		}

		public BigDecimal getIndMarco() {
			return indMarco;
		}

		public BigDecimal getIndAbril() {
			return indAbril;
		}

		public BigDecimal getIndMaio() {
			return indMaio;
		}

		public BigDecimal getIndJunho() {
			return indJunho;
		}

		public BigDecimal getIndJulho() {
			return indJulho;
		}

		public BigDecimal getIndAgosto() {
			return indAgosto;
		}

		public BigDecimal getIndSetembro() {
			return indSetembro;
		}

		public BigDecimal getIndOutubro() {
			return indOutubro;
		}

		public BigDecimal getIndNovembro() {
			return indNovembro;
		}

		public BigDecimal getIndDezembro() {
			return indDezembro;
		}

		public String getReflexivos() {
			return reflexivos;
		}

		public void setAno(int ano) {
			this.ano = ano;
		}

		public void setCodEvento(String codEvento) {
			this.codEvento = codEvento;
		}

		public void setUnidade(String unidade) {
			this.unidade = unidade;
		}

		public void setIndice(BigDecimal indice) {
			this.indice = indice;
		}

		public void setTipevento(int tipevento) {
			this.tipevento = tipevento;
		}

		public void setSequencia(int sequencia) {
			this.sequencia = sequencia;
		}

		public void setCodForm(BigDecimal codForm) {
			this.codForm = codForm;
		}

		public void setIgpmComissao(BigDecimal igpmComissao) {
			this.igpmComissao = igpmComissao;
		}

		public void setInpcComissao(BigDecimal inpcComissao) {
			this.inpcComissao = inpcComissao;
		}

		public void setIncsobremedias(char incsobremedias) {
			this.incsobremedias = incsobremedias;
		}

		public void setIndiceadmedias(BigDecimal indiceadmedias) {
			this.indiceadmedias = indiceadmedias;
		}

		public void setVlrJaneiro(BigDecimal vlrJaneiro) {
			this.vlrJaneiro = vlrJaneiro;
		}

		public void setVlrFevereiro(BigDecimal vlrFevereiro) {
			this.vlrFevereiro = vlrFevereiro;
		}

		public void setVlrMarco(BigDecimal vlrMarco) {
			this.vlrMarco = vlrMarco;
		}

		public void setVlrAbril(BigDecimal vlrAbril) {
			this.vlrAbril = vlrAbril;
		}

		public void setVlrMaio(BigDecimal vlrMaio) {
			this.vlrMaio = vlrMaio;
		}

		public void setVlrJunho(BigDecimal vlrJunho) {
			this.vlrJunho = vlrJunho;
		}

		public void setVlrJulho(BigDecimal vlrJulho) {
			this.vlrJulho = vlrJulho;
		}

		public void setVlrAgosto(BigDecimal vlrAgosto) {
			this.vlrAgosto = vlrAgosto;
		}

		public void setVlrSetembro(BigDecimal vlrSetembro) {
			this.vlrSetembro = vlrSetembro;
		}

		public void setVlrOutubro(BigDecimal vlrOutubro) {
			this.vlrOutubro = vlrOutubro;
		}

		public void setVlrNovembro(BigDecimal vlrNovembro) {
			this.vlrNovembro = vlrNovembro;
		}

		public void setVlrDezembro(BigDecimal vlrDezembro) {
			this.vlrDezembro = vlrDezembro;
		}

		public void setIndJaneiro(BigDecimal indJaneiro) {
			this.indJaneiro = indJaneiro;
		}

		public void setIndFevereiro(BigDecimal indFevereiro) {
			this.indFevereiro = indFevereiro;
		}

		public void setIndMarco(BigDecimal indMarco) {
			this.indMarco = indMarco;
		}

		public void setIndAbril(BigDecimal indAbril) {
			this.indAbril = indAbril;
		}

		public void setIndMaio(BigDecimal indMaio) {
			this.indMaio = indMaio;
		}

		public void setIndJunho(BigDecimal indJunho) {
			this.indJunho = indJunho;
		}

		public void setIndJulho(BigDecimal indJulho) {
			this.indJulho = indJulho;
		}

		public void setIndAgosto(BigDecimal indAgosto) {
			this.indAgosto = indAgosto;
		}

		public void setIndSetembro(BigDecimal indSetembro) {
			this.indSetembro = indSetembro;
		}

		public void setIndOutubro(BigDecimal indOutubro) {
			this.indOutubro = indOutubro;
		}

		public void setIndNovembro(BigDecimal indNovembro) {
			this.indNovembro = indNovembro;
		}

		public void setIndDezembro(BigDecimal indDezembro) {
			this.indDezembro = indDezembro;
		}

		public void setReflexivos(String reflexivos) {
			this.reflexivos = reflexivos;
		}

		/**
		 * Maps month 1 to January up to 12 to December. A valid month whose field was never set
		 * returns null, so callers must handle null as well as zero.
		 */
		public BigDecimal getVlrMes(int mes) {

			BigDecimal result = null;

			switch (mes) {

				case 1:
					result = vlrJaneiro;
				break;
				case 2:
					result = vlrFevereiro;
				break;
				case 3:
					result = vlrMarco;
				break;
				case 4:
					result = vlrAbril;
				break;
				case 5:
					result = vlrMaio;
				break;
				case 6:
					result = vlrJunho;
				break;
				case 7:
					result = vlrJulho;
				break;
				case 8:
					result = vlrAgosto;
				break;
				case 9:
					result = vlrSetembro;
				break;
				case 10:
					result = vlrOutubro;
				break;
				case 11:
					result = vlrNovembro;
				break;
				case 12:
					result = vlrDezembro;
				break;
				// Out-of-range months give zero rather than null; for example getVlrMes(0) or
				// getVlrMes(13) returns BigDecimal.ZERO.
				default:
					result = BigDecimal.ZERO;
				break;

			}

			return result;

		}

		/**
		 * Same mapping as getVlrMes, over the index fields: 1 to 12 select a month, any other
		 * number gives ZERO, and an unset month gives null.
		 */
		public BigDecimal getIndMes(int mes) {

			BigDecimal result = null;

			switch (mes) {

				case 1:
					result = indJaneiro;
				break;
				case 2:
					result = indFevereiro;
				break;
				case 3:
					result = indMarco;
				break;
				case 4:
					result = indAbril;
				break;
				case 5:
					result = indMaio;
				break;
				case 6:
					result = indJunho;
				break;
				case 7:
					result = indJulho;
				break;
				case 8:
					result = indAgosto;
				break;
				case 9:
					result = indSetembro;
				break;
				case 10:
					result = indOutubro;
				break;
				case 11:
					result = indNovembro;
				break;
				case 12:
					result = indDezembro;
				break;
				default:
					result = BigDecimal.ZERO;
				break;

			}

			return result;

		}

	}

	/**
	 * Adds the text followed by a "</br>" tag, so each call shows as its own line when the built
	 * text is rendered as HTML.
	 */
	private void addLine(String text, StringBuilder builder) throws Exception {
		if (builder == null) {
			builder = new StringBuilder();
		}
		builder.append(text);
		builder.append("</br>");

	}

	public boolean isDoisPerFer() {
		return doisPerFer;
	}

	public boolean isTresPerFer() {
		return tresPerFer;
	}

	public boolean isDoisPer13s() {
		return doisPer13s;
	}

	public boolean isTresPer13s() {
		return tresPer13s;
	}

	public boolean isDoisPerResc() {
		return doisPerResc;
	}

	public boolean isTresPerResc() {
		return tresPerResc;
	}

	public void setGenerateTFPNEWMED(boolean generatedTFPNEWMED) {
		this.generateTFPNEWMED = generatedTFPNEWMED;
	}

	public boolean isGeneratedTFPNEWMED() {
		return generateTFPNEWMED;
	}

	public ArrayList<LinhaTFPNEWMED> getGeneratedTFPNEWMEDs() {
		return generatedTFPNEWMEDs;
	}

	public Timestamp getDtPgto() {
		return dtPgto;
	}

	public void setDtPgto(Timestamp dtPgto) {
		this.dtPgto = dtPgto;
	}

	/**
	 * Stores the list itself, not a copy.
	 */
	public void setPayrollItems(ArrayList<PayrollItem> items) {
		this.eventosCalculados = items;
	}

	public void setIncorporaPayrollItems(ArrayList<PayrollItem> items) {
		this.eventosIncorporacao = items;
	}

	/**
	 * Takes the first character of a flag string, and returns the zero char for null. The value
	 * must be null or non-empty, because charAt(0) throws on an empty string.
	 */
	public char getChar(String value) {
		if (value == null) {
			return (char) 0;
		} else {
			return value.charAt(0);
		}
	}

	/**
	 * True only when the first character is an uppercase 'S'. For example "SIM" gives true, while
	 * "s", "N" and null give false. An empty string throws in charAt(0).
	 */
	public boolean getBoolean(String value) {
		if (value == null) {
			return false;
		} else {
			return value.charAt(0) == 'S';
		}
	}

	/**
	 * Decides whether the reference month ref enters an average of the kind in tipMedia: "F" marks
	 * vacation and "D" marks 13th salary. tipMedia must be non-null, since contains() is called on
	 * it before anything else.
	 */
	private boolean isConsideraMesMedia(String tipMedia, Timestamp ref,
			boolean ehRescisao) {
		boolean consideraMesMedia = false;
		boolean ehMediaFer = tipMedia.contains("F");
		boolean ehMedia13 = tipMedia.contains("D");

		// A provision never counts the month, whatever the kind or rescission flag.
		if (ehProvisao) {
			return false;
		}

		if (ehMediaFer || ehMedia13 || ehRescisao) {
			// With a rescission, the period settings are ignored: the month counts only when ref
			// equals the first instant of the dismissal month. For example, with dtDem in the
			// middle of March, only a ref at March's start returns true.
			if (ehRescisao) {
				boolean ehMesmaRef = (dtDem != null
						&& ref.compareTo(TimeUtils.getMonthStart(dtDem)) == 0);
				consideraMesMedia = ehMesmaRef;
			} else {
				// When tipMedia holds both "F" and "D", the vacation setting perFer is used and
				// per13s is not read.
				String per = (ehMediaFer)
						? StringUtils.getNullAsEmpty(perFer)
						: StringUtils.getNullAsEmpty(per13s);
				// The month counts unless the chosen setting is "U"; for example perFer 'U' with
				// tipMedia "F" gives false, and any other value gives true.
				consideraMesMedia = !StringUtils.safelyEquals("U", per);
			}

			return consideraMesMedia;
		}

		// Reached when tipMedia has neither "F" nor "D" and there is no rescission; for example
		// tipMedia "X" always gives false.
		return false;
	}

}
