/*
 * Builds and runs the payroll movement query for one employee and reference, then hands its rows
 * to the formula interpreter and offers typed readers over the current row. The constructor reads
 * the configuration flags and event lists for the sheet type. initNativeSql loads the SQL
 * template, and the setters supply the keys, the date range, the employee provider and the old
 * events. prepararQuery then fills the template's comment markers and named parameters, and
 * addToInterpreter runs it. The accessor and eh* methods read the inherited result set res, so
 * they need it positioned on a row.
 */
package br.com.meldaria.pes.model.folha.reviewed.providers;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.QueMovimentosTypeProvider;
import br.com.meldaria.pes.model.folha.domain.EventoFolhaComplementar;
import br.com.meldaria.pes.model.folha.reviewed.TipoFolha;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class MovimentoProvider extends CalculoProvider {

	BigDecimal codEmp;
	BigDecimal codFunc;
	Timestamp referencia;
	/**
	 * Sheet type used to pick the configuration and the férias, adiantamento, PLR and incorporação
	 * branches. tipFolReal drives the rescisão, mensal, intermitente and autônomo branches.
	 */
	String tipFol;
	String tipFolReal;
	Integer seqFolha;
	Timestamp datIniMovCalc;
	Timestamp datFimMovCalc;
	/**
	 * The flags and event lists below are filled by the constructor from the configuration and
	 * stay fixed afterwards.
	 */
	boolean lancaFolhaSuplementar;
	boolean lancaMovimentoProducao;
	boolean lancaMovimentoMensal = true;
	boolean consideraEventosFixos = true;
	boolean lancaMovimentoDecimoTerceiro;
	/**
	 * When true, an autônomo sheet also filters by movement sequence using seqFolha, which must
	 * then be set before prepararQuery.
	 */
	boolean separaRPA = false;
	String eventosSuplementar;
	String eventosFixos;
	String eventosMovimento;
	/**
	 * Keys start with the event code followed by a colon; only that prefix is used, by
	 * processaListaEventosAntigos.
	 */
	HashMap<String, EventoFolhaComplementar> listaEventosAntigos;
	FuncionarioProvider funcionario;
	
	public MovimentoProvider(String tipFol, String tipFolReal) throws Exception {
		super();
		
		this.tipFol = tipFol;
		this.tipFolReal = tipFolReal;
		
		try {
			// The configuration key is built from tipFol, so each sheet type has its own flag set,
			// such as PARCALC_ followed by the type code.
			Map<String,String> mapConf = BibliotecaFolha.getConfFromTSIConf(0, "PARCALC_"+this.tipFol);
			
			// This overrides the field's default of true; a missing or non-"S" entry turns monthly
			// movements off.
			lancaMovimentoMensal = "S".equals(mapConf.get("LANCARMOVIMENTOMENSAL"));
			lancaFolhaSuplementar      = "S".equals(mapConf.get("LANCARFOLHASUPLEMENTAR"));
			lancaMovimentoDecimoTerceiro = "S".equals(mapConf.get("LANCARMOVIMENTO13OS"));
			lancaMovimentoProducao       = "S".equals(mapConf.get("LANCARMOVIMENTOPRODUCAO"));
			// Fixed events are only considered for rescisão or mensal real sheet types, whatever
			// the configuration says.
			consideraEventosFixos = TipoFolha.ehRescisao(this.tipFolReal) || TipoFolha.ehMensal(this.tipFolReal);
			
			eventosSuplementar = mapConf.get("EVENTOSSUPLEMENTAR");
			eventosFixos       = mapConf.get("EVENTOSFIXOS");
			eventosMovimento   = mapConf.get("EVENTOSMOVIMENTO");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	public void initNativeSql() throws Exception {
		// A repeated call closes the earlier statement before loading the template again.
		if (sql != null)
			closeNativeSql();
		sql = BibliotecaFolha.buildSQL("sql/queMovimento.sql");

	}

	@Override
	public void addToInterpreter(FormulaInterpreterFolha interpreter) throws Exception {
		ResultSet rsRowSetMov = null;

		try {
			// prepararQuery must have run first, since it fills the markers and named parameters
			// this execution relies on.
			rsRowSetMov = sql.executeQuery();
			QueMovimentosTypeProvider rstpQueMov = QueMovimentosTypeProvider.build(rsRowSetMov);
			// The same rows go both to the generic provider list under "QueMovimento" and to the
			// interpreter's dedicated movement slot.
			interpreter.addDataProvider(getProviderName(), rstpQueMov, false);
			interpreter.setRstpMov(rstpQueMov);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The result set is closed whether building the provider succeeded or threw.
			if (rsRowSetMov != null) {
				rsRowSetMov.close();
				rsRowSetMov = null;
			}
		}

	}

	@Override
	void releaseResourcesLocal() {
		// Only the per-employee keys and dates are cleared; flags, event lists, seqFolha, old
		// events and the employee provider are kept for reuse.
		codEmp = null;
		codFunc = null;
		referencia = null;
		tipFol = null;
		tipFolReal = null;
		datIniMovCalc = null;
		datFimMovCalc = null;

	}

	@Override
	String getProviderName() {

		return "QueMovimento";
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public void setCodFunc(BigDecimal codFunc) {
		this.codFunc = codFunc;
	}

	public void setReferencia(Timestamp referencia) {
		this.referencia = referencia;
	}

	public void setTipFol(String tipFol) {
		this.tipFol = tipFol;
	}

	public void setTipFolReal(String tipFolReal) {
		this.tipFolReal = tipFolReal;
	}

	public void setDatIniMovCalc(Timestamp datIniMovCalc) {
		this.datIniMovCalc = datIniMovCalc;
	}

	public void setDatFimMovCalc(Timestamp datFimMovCalc) {
		this.datFimMovCalc = datFimMovCalc;
	}

	public void setFuncionarioProvider(FuncionarioProvider provider) {
		this.funcionario = provider;
	}

	public void setListaEventosAntigos(HashMap<String, EventoFolhaComplementar> listaEventosAntigos) {
		this.listaEventosAntigos = listaEventosAntigos;
	}

	public void setSeqFolha(Integer seqFolha) {
		this.seqFolha = seqFolha;
	}

	/**
	 * Needs initNativeSql, both calculation dates and the employee provider set beforehand,
	 * because getDay and funcionario.ehAutonomo are called without null checks.
	 */
	public void prepararQuery() throws Exception {

		String strFiltroTipMov;
		// The day of month bounds the production sequence range; dates on the 1st and 15th give
		// SEQUENCIA between 1 and 15.
		String strSeqInicial = Integer.toString(TimeUtils.getDay(datIniMovCalc));
		String strSeqFinal = Integer.toString(TimeUtils.getDay(datFimMovCalc));
		String filtro = getFiltro();

		// The group opened here is left without its closing parenthesis so the production clause
		// can still be appended before closing it.
		if (!filtro.isEmpty()) {
			strFiltroTipMov = " AND (" + filtro;
			if (lancaFolhaSuplementar) {
				if (StringUtils.getEmptyAsNull(eventosSuplementar) != null)
					strFiltroTipMov += " OR (MOV.TIPMOV = 'S' AND MOV.CODEVENTO IN (" + eventosSuplementar + "))";
			}

		} else {
			// With no filter, the group compares TIPMOV with a literal that equals none of the
			// type codes used here, so it selects nothing.
			strFiltroTipMov = " AND (MOV.TIPMOV = 'SEM FILTRO'";
		}
		sql.setReuseStatements(true);

		// For rescisão the template's reference equality becomes >=, so movements entered for
		// later references are also loaded.
		if (TipoFolha.ehRescisao(tipFolReal)) {
			String rescisaoComRef = "MOV.REFERENCIA = :REFERENCIA";
			String rescisaoComRefMaior = "MOV.REFERENCIA >= :REFERENCIA";
			StringUtils.replaceString(rescisaoComRef, rescisaoComRefMaior, sql.getSqlBuf());
		}

		// The second marker gets the filter closed without the production clause.
		StringBuilder strFiltroTipMovAux = new StringBuilder(strFiltroTipMov + ")");
		StringUtils.replaceString("TFPMOV", "M2", strFiltroTipMovAux.toString());
		sql.replaceSQLComment("FILTRO TIPMOV2", strFiltroTipMovAux.toString());
		
		// Carrega movimentos de produção conforme período
		// Se o processamento não for de produção irá ignorar esse filtro.
		if (lancaMovimentoProducao) {
			// Production movements are matched by sequence within the day range, then the group
			// opened earlier is closed; without the flag the FILTRO TIPMOV marker is left
			// unreplaced.
			strFiltroTipMov += " OR (MOV.TIPMOV = 'P' AND MOV.SEQUENCIA >= " + strSeqInicial + " AND MOV.SEQUENCIA <= " + strSeqFinal + ")" ;
			strFiltroTipMov += ")";

			sql.replaceSQLComment("FILTRO TIPMOV", strFiltroTipMov);
		}

		// Seta Ordem Índice na Query
		int ordNum = ((BigDecimal) MGECoreParameter.getParameter("mge.pes", "folha.ordem.do.calculo")).intValue();
		if (ordNum > 0) {
			String ordem = BibliotecaFolha.getOrdem("M", ordNum);
			if (!ordem.isEmpty())
				sql.replaceSQLComment("ORDEM", "ORDER BY " + ordem);
		}

		// Parametros
		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("CODFUNC", codFunc);
		sql.setNamedParameter("REFERENCIA", referencia);
		sql.setNamedParameter("TIPFOLHAREAL", tipFolReal);
		
		// Parametros para RPA
		if (funcionario.ehAutonomo()) {
			// For autônomo employees only proventos pass, plus discount events of types S or M
			// with the listed identifications.
			sql.replaceSQLComment("MENSALAUTONOMO1", "AND (MOV.TIPEVENTO = 1 OR (MOV.TIPMOV IN ('S','M') AND MOV.TIPEVENTO = -1 AND EVE.IDENTIFICACAO IN (195,196,197,198)))");
		} else {
			// Mensal
			if (!TipoFolha.ehMensal(tipFolReal) || !funcionario.ehIntermitente()) {
				sql.replaceSQLComment("MENSALAUTONOMO1", "AND MOV.TIPMOV<>'S'");
			}
		}
		
		// Intermitente sheets add a condition on the event flag and append synthetic rows for
		// intermitente events via getUnionIntermitente.
		if (TipoFolha.ehIntermitente(tipFolReal)) {
			sql.replaceSQLComment("CALCULOINTERMITENTE", "AND (:TIPFOLHA = 'I' AND EVE.INTERMITENTE <> 'S')");
			sql.replaceSQLComment("UNION_INTERMITENTE", getUnionIntermitente());
		}
		
		// The markers together form a NOT IN subquery that excludes events already moved for this
		// employee and reference under the movement type paired with the TIPFOLHA value; the last
		// marker closes both the inner group and the subquery.
		if (TipoFolha.ehAutonomo(tipFolReal)) {
			sql.replaceSQLComment("FOLHAAUTONOMO1", "AND EVE.CODEVENTO NOT IN (SELECT CODEVENTO FROM TFPMOV MOV WHERE MOV.CODEMP = :CODEMP AND MOV.CODFUNC = :CODFUNC AND MOV.REFERENCIA = :REFERENCIA");
			sql.replaceSQLComment("FOLHAAUTONOMO2", "AND (");
			sql.replaceSQLComment("FOLHAAUTONOMO3", "       (:TIPFOLHA = 'N' AND MOV.TIPMOV = 'M')");
			sql.replaceSQLComment("FOLHAAUTONOMO4", "    OR (:TIPFOLHA = 'N' AND MOV.TIPMOV = 'F')");
			sql.replaceSQLComment("FOLHAAUTONOMO5", "    OR (:TIPFOLHA = 'N' AND MOV.TIPMOV = 'S')");
			sql.replaceSQLComment("FOLHAAUTONOMO6", "    OR (:TIPFOLHA = 'T' AND MOV.TIPMOV = 'M' AND EVE.IDENTIFICACAO IN (178,119,193,194,195,196,197))");
			sql.replaceSQLComment("FOLHAAUTONOMO7", "    OR (:TIPFOLHA = 'D' AND MOV.TIPMOV = 'D')");
			sql.replaceSQLComment("FOLHAAUTONOMO8", "    OR (:TIPFOLHA = 'A' AND MOV.TIPMOV = 'A')");
			sql.replaceSQLComment("FOLHAAUTONOMO9", "    OR (:TIPFOLHA = 'F' AND MOV.TIPMOV = 'E')");
			sql.replaceSQLComment("FOLHAAUTONOMO0", "    OR (:TIPFOLHA = 'R' AND MOV.TIPMOV IN ('M','R','F','D','S'))");
			sql.replaceSQLComment("FOLHAAUTONOMOA", "    OR (:TIPFOLHA = 'C' AND MOV.TIPMOV = 'C')");
			sql.replaceSQLComment("FOLHAAUTONOMOB", "    OR (:TIPFOLHA = 'U' AND MOV.TIPMOV = 'U')");
			sql.replaceSQLComment("FOLHAAUTONOMOC", ")) ");
			if (separaRPA) {
				sql.replaceSQLComment("FOLHAAUTONOMOD", " AND MOV.SEQUENCIA = :SEQFOLHA ");
				sql.setNamedParameter("SEQFOLHA", seqFolha);
			}
		}

		// Runs after the other markers but before TIPFOLHA, which several of the inserted
		// fragments reference.
		processaListaEventosAntigos();

		// Incorporação always binds N. Otherwise an autônomo real type binds tipFolReal, and every
		// other case binds tipFol.
		if (!TipoFolha.ehIncorporacao(tipFol)) {
			if (TipoFolha.ehAutonomo(tipFolReal)) {
				sql.setNamedParameter("TIPFOLHA", tipFolReal);
			} else {
				sql.setNamedParameter("TIPFOLHA", tipFol);
			}
		}
		else if (TipoFolha.ehIncorporacao(tipFol))
			sql.setNamedParameter("TIPFOLHA", "N");
		
		// ULTDIAREF is the last day of the reference month, computed from referencia.
		sql.setNamedParameter("ULTDIAREF", TimeUtils.getMonthEnd(referencia));

	}

	/*
	 * Monta o filtro WHEREATIVO: além dos eventos ativos, inclui os eventos inativos
	 * cujos códigos constam na lista de eventos antigos.
	 */
	private void processaListaEventosAntigos() {
		// A null or empty map yields the plain active-only condition.
		if (listaEventosAntigos != null && !listaEventosAntigos.isEmpty()) {

			// Junta os códigos dos eventos antigos separados por vírgula
			String codEvento;
			int index;
			StringBuilder builder = new StringBuilder();
			// Codes come in HashMap key order, which is unspecified; a code repeated with
			// different suffixes appears twice, which an IN list accepts.
			for (String s : listaEventosAntigos.keySet()) {
				 
				if (StringUtils.isNotEmpty(builder))
					builder.append(",");
				// Chave da listaEventosAntigos no formato CODEVENTO:...
				codEvento = s;
				// A key without a colon gives -1 here and substring then throws.
				index = codEvento.indexOf(":");
				codEvento = codEvento.substring(0, index); // Obtém apenas o código do evento
				builder.append(codEvento);
			}
			// Eventos inativos da lista são liberados pela cláusula IN
			// Ex: WHERE (EVE.ATIVO = 'S' OR EVE.ATIVO = 'N' AND EVE.CODEVENTO IN (16250,9750,16260,16270))
			sql.replaceSQLComment("WHEREATIVO", "WHERE (EVE.ATIVO = 'S' OR EVE.ATIVO = 'N' AND EVE.CODEVENTO IN (" + builder.toString() + "))");
		} else {
			// Inactive events are excluded entirely when no old events are given.
			sql.replaceSQLComment("WHEREATIVO", "WHERE EVE.ATIVO = 'S'");
		}
	}

	/**
	 * Combines the configured movement groups with OR. Example: mensal, fixed events "10,20",
	 * monthly on and no list give ( (MOV.TIPMOV = 'F' AND MOV.CODEVENTO IN (10,20)) OR (MOV.TIPMOV
	 * IN ('M')) ). The result can be empty when no group applies and the employee is not autônomo.
	 */
	private String getFiltro() throws Exception {
		String strFiltro = "";
		// Rescisão widens the fixed group to types F, M, R and D; an empty event list means no
		// code restriction.
		if (consideraEventosFixos) {
			if (TipoFolha.ehRescisao(tipFolReal)) {
				strFiltro = " (MOV.TIPMOV IN ('F', 'M', 'R', 'D') " +
						(StringUtils.getEmptyAsNull(eventosFixos) != null ? " AND MOV.CODEVENTO IN (" + eventosFixos + ")) " : ") ");
			} else {
				strFiltro = " (MOV.TIPMOV = 'F' " +
						(StringUtils.getEmptyAsNull(eventosFixos) != null ? " AND MOV.CODEVENTO IN (" + eventosFixos + ")) " : ") ");
			}
		}

		if (lancaMovimentoMensal) {
			// Férias is checked first, then rescisão on the real type. The rescisão value "R','M"
			// sits inside the quotes below, producing IN ('R','M'). PLR uses the sheet type code
			// itself as the movement type.
			String strTipMov = "M";

			if (TipoFolha.ehFerias(tipFol))
				strTipMov = "E";
			else if (TipoFolha.ehRescisao(tipFolReal))
				strTipMov = "R','M";
			else if (TipoFolha.ehAdiantamento(tipFol))
				strTipMov = "A";
			else if (TipoFolha.ehPLR(tipFol))
				strTipMov = tipFol;

			// The OR separator is added only when a previous group exists, so the string never
			// starts with OR.
			if (!strFiltro.isEmpty())
				strFiltro += " OR ";

			strFiltro += " (MOV.TIPMOV IN ('" + strTipMov + "')" + (StringUtils.getEmptyAsNull(eventosMovimento) != null
					? " AND MOV.CODEVENTO IN (" + eventosMovimento + ")) " : ") ");
		}

		// The décimo terceiro group has no event list restriction.
		if (lancaMovimentoDecimoTerceiro) {
			if (!strFiltro.isEmpty())
				strFiltro += " OR ";

			strFiltro += " (MOV.TIPMOV = 'D') ";
		}

		// Incorporação discards every group built above and keeps only fixed and monthly
		// movements.
		if (TipoFolha.ehIncorporacao(tipFol)) {
			strFiltro = "(MOV.TIPMOV IN ('F','M'))";
		}

		if (!strFiltro.isEmpty())
			if (funcionario.ehAutonomo())
				strFiltro += " OR ";

		// Autônomo employees always get supplementary movements, either after an OR or as the only
		// group.
		if (funcionario.ehAutonomo())
			strFiltro += "MOV.TIPMOV IN ('S')";

		// The outer parentheses keep the OR groups together when prepararQuery prefixes AND.
		if (!strFiltro.isEmpty()) {
			strFiltro = "(" + strFiltro + ")";
		}
		
		return strFiltro;
	}

	/**
	 * UNION ALL pairs columns by position, so this list must keep the count and order of the
	 * select it is appended to. The multiplications by 1.0 turn integer columns into decimals.
	 */
	private String getUnionIntermitente() {
		StringBuilder result = new StringBuilder();
		// Each line ends with CR LF, matching the text it is inserted into.
		result.append("UNION ALL\r\n");
		result.append("SELECT :CODEMP * 1.0 AS CODEMP\r\n");
		result.append(", :CODFUNC * 1.0 AS CODFUNC\r\n");
		result.append(", :REFERENCIA AS REFERENCIA\r\n");
		result.append(", CAST('R' AS CHAR(1)) AS TIPMOV\r\n");
		result.append(", EVE.CODEVENTO * 1.0 AS CODEVENTO\r\n");
		result.append(", 0.0 AS SEQUENCIA\r\n");
		result.append(", EVE.TIPEVENTO * 1.0 AS TIPEVENTO\r\n");
		result.append(", EVE.UNIDADE\r\n");
		result.append(", 0.0 AS VLRMOV\r\n");
		result.append(", 0.0 AS INDICE\r\n");
		result.append(", 0.0 AS PRAZO\r\n");
		result.append(", 0.0 AS CODBCO\r\n");
		result.append(", 0.0 AS NUMCHEQ\r\n");
		result.append(", NULL AS OBS\r\n");
		result.append(", EVE.CODFORM * 1.0 AS CODFORM\r\n");
		result.append(", EVE.DESCREVENTO\r\n");
		result.append(", nullvalue(EVE.SEQCALCULO,0) * 1.0 as SEQCALCULO\r\n");
		result.append(", EVE.BASELIQUIDO AS BASELIQUIDO\r\n");
		result.append(", nullvalue(EVE.INDICE,0) AS INDICE_EVENTO\r\n");
		result.append(", 0.0 AS INDICE_HORA\r\n");
		result.append(", nullvalue(EVE.VLREVENTO,0) AS VLREVENTO_EVENTO\r\n");
		result.append(", 0.0 AS NUFIN\r\n");
		result.append(", EVE.REFLEXIVOS\r\n");
		result.append(", 0.0 AS DIASUTEIS\r\n");
		result.append(", 0.0 AS DIASNAOUTEIS\r\n");
		result.append(", EVE.FOLHA AS FOLHA\r\n");
		result.append(", EVE.FERIAS AS FERIAS\r\n");
		result.append(", EVE.RESCISAO AS RESCISAO\r\n");
		result.append(", EVE.DECTERC AS DECTERC\r\n");
		result.append(", EVE.SEMANAL AS SEMANAL\r\n");
		result.append(", EVE.ADIANTAMENTO AS ADIANTAMENTO\r\n");
		result.append(", EVE.PENSAO AS PENSAO\r\n");
		result.append(", EVE.COMPLEMENTORESC AS COMPLEMENTORESC\r\n");
		result.append(", EVE.PLR AS PLR\r\n");
		result.append(", EVE.RESILICAO AS RESILICAO\r\n");
		result.append(", EVE.PROTEGIDO AS PROTEGIDO\r\n");
		result.append(", EVE.USADOESOCIAL AS USADOESOCIAL\r\n");
		result.append(", EVE.INCSOBREMEDIAS AS INCSOBREMEDIAS\r\n");
		result.append(", EVE.INTEGRACTB AS INTEGRACTB\r\n");
		result.append(", EVE.TIPOINSS AS TIPOINSS\r\n");
		result.append(", EVE.TIPOIRRF AS TIPOIRRF\r\n");
		result.append(", EVE.INTERMITENTE AS INTERMITENTE\r\n");
		result.append(", EVE.IDENTIFICACAO\r\n");
		result.append(", EVE.TEMCOMPLEMENTO\r\n");
		result.append(", NULL AS CODPARCPENS\r\n");
		result.append(", (CASE WHEN EVE.FGTS = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.FGTSDECTERCEIRO = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.FGTSRESCISAO = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.PIS = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.ISS = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.CONTRIBSIND = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.PENSAOSALLIQUIDO = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.PENSAOSALBRUTO = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.PENSAOSALMINIMO = 'S' THEN 1\r\n");
		result.append("\t\tELSE 0 END) AS ACUMULAOUTROS\r\n");
		result.append(", EVE.CODINCCP\r\n");
		result.append(", EVE.CODNATRUBRICA\r\n");
		result.append("FROM TFPEVE EVE\r\n");
		// Only active intermitente events with FOLHA N, TIPOINSS 0 and ACUMULADOR N produce rows,
		// each as a zero-valued movement of type R.
		result.append("WHERE EVE.INTERMITENTE = 'S'\r\n");
		result.append("AND EVE.FOLHA='N'\r\n");
		result.append("AND EVE.TIPOINSS = 0\r\n");
		result.append("AND EVE.ACUMULADOR = 'N'\r\n");
		result.append("AND EVE.ATIVO = 'S'");
		return result.toString();
	}

	/**
	 * JDBC getInt returns 0 for a SQL NULL, so a missing code reads as 0.
	 */
	public int codigo() throws Exception {
		return res.getInt("CODEVENTO");
	}

	public int sequencia() throws Exception {
		return res.getInt("SEQUENCIA");
	}

	public int codigoFormula() throws Exception {
		return res.getInt("CODFORM");
	}

	public int tipoEvento() throws Exception {
		return res.getInt("TIPEVENTO");
	}

	public BigDecimal valor() throws Exception {
		// HALF_EVEN rounds ties to the even digit: 10.125 becomes 10.12 and 10.135 becomes 10.14.
		// A NULL column makes setScale throw.
		return (res.getBigDecimal("VLRMOV").setScale(2, BigDecimal.ROUND_HALF_EVEN));
	}

	public BigDecimal indice() throws Exception {
		return (res.getBigDecimal("INDICE").setScale(2, BigDecimal.ROUND_HALF_EVEN));
	}

	public BigDecimal indiceEvento() throws Exception {
		return (res.getBigDecimal("INDICE_EVENTO").setScale(2, BigDecimal.ROUND_HALF_EVEN));
	}

	public BigDecimal codParcPens() throws Exception {
		return (res.getBigDecimal("CODPARCPENS"));
	}

	public String tipo() throws Exception {
		return res.getString("TIPMOV");
	}

	public String incidenciaEmMedias() throws Exception {
		return res.getString("INCSOBREMEDIAS");
	}

	public String descricao() throws Exception {
		return res.getString("DESCREVENTO");
	}

	public String reflexivos() throws Exception {
		return res.getString("REFLEXIVOS");
	}

	public String identificacao() throws Exception {
		return res.getString("IDENTIFICACAO");
	}

	public String unidade() throws Exception {
		return res.getString("UNIDADE");
	}

	public String baseLiquido() throws Exception {
		return res.getString("BASELIQUIDO");
	}

	public String protegido() throws Exception {
		return res.getString("PROTEGIDO");
	}

	public String usadoESocial() throws Exception {
		return res.getString("USADOESOCIAL");
	}
	
	public String integraCtb() throws Exception {
		return res.getString("INTEGRACTB");
	}
	
	public String CODINCCP() throws Exception {
		return res.getString("CODINCCP");
	}
	
	public String CODNATRUBRICA() throws Exception {
		return res.getString("CODNATRUBRICA");
	}

	/**
	 * Reads the same column as identificacao, but as a number.
	 */
	public BigDecimal IDENTIFICACAO() throws Exception {
		return res.getBigDecimal("IDENTIFICACAO");
	}
	
	/**
	 * Events with TIPEVENTO other than 1 or -1 are neither provento nor desconto.
	 */
	public boolean ehProvento() throws Exception {
		return tipoEvento() == 1;
	}

	public boolean ehDesconto() throws Exception {
		return tipoEvento() == -1;
	}

	public boolean ehBaseLiquida() throws Exception {
		return "S".equals(baseLiquido());
	}

	public boolean ehTipoMedia() throws Exception {
		return "G".equals(tipo());
	}

	public boolean ehMensal() throws Exception {
		return "M".equals(tipo());
	}

	public boolean ehSuplementar() throws Exception {
		return "S".equals(tipo());
	}
	
	public boolean ehIntermitente() throws Exception {
		return "S".equals(res.getString("INTERMITENTE"));
	}

	/**
	 * Rows from the intermitente union are typed R, so this is true for them as well as for
	 * rescisão movements of type R.
	 */
	public boolean ehRegra() throws Exception {

		return "R".equals(tipo());
	}

	/**
	 * True for F or M; a NULL type makes contains throw.
	 */
	public boolean ehFixoOuMensal() throws Exception {
		return "FM".contains(tipo());
	}

	public boolean naoTemComplemento() throws Exception {
		return "N".equals(res.getString("TEMCOMPLEMENTO"));
	}

	public boolean ehValor() throws Exception {
		return "V".equals(unidade());
	}

	public boolean isSeparaRPA() {
        return separaRPA;
    }

    /**
     * Must be set before prepararQuery to have any effect, and only on autônomo sheets.
     */
    public void setSeparaRPA(boolean separaRPA) {
        this.separaRPA = separaRPA;
    }
}
