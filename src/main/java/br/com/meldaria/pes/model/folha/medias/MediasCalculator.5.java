/*
 * Computes, for one employee, the sum of per-event averages of variable pay over a window of
 * months counted back from a start month. mediaNoPeriodo first loads yearly accumulated rows per
 * event (twelve month values and twelve indices each) from queEvtsAcuMedias, pads each event with
 * empty rows so it covers every year of the window, and may merge in the current payroll's items
 * and, for payroll type D, the monthly payroll of the reference month. It then walks each event's
 * months backwards, dropping months before admission, suspended months and others by rule, and
 * divides the kept total by a divisor chosen from tipodivd, tipodivs and tipMedia. When
 * generateTFPNEWMED is set it also fills LinhaTFPNEWMED detail rows and appends them to
 * generatedTFPNEWMEDs. The employee, dates, queries, flags and event lists held in fields must be
 * set before the call.
 */
package br.com.meldaria.pes.model.folha.medias;

import br.com.meldaria.f1.exceptions.FalhaRecuperarAcumuladosException;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.PayrollItem;
import br.com.meldaria.pes.model.folha.medias.especiais.MediasEspeciaisFactory;
import br.com.meldaria.pes.model.folha.medias.especiais.MediasEspeciaisProvider;
import br.com.meldaria.pes.model.folha.medias.especiais.model.GrupoMediaEvento;
import br.com.meldaria.pes.model.folha.reviewed.TipoFolha;
import br.com.meldaria.pes.model.folha.utils.RegraAbateFer;
import br.com.meldaria.pes.model.helpers.CalculoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Generic class to calculate salary averages.
 *
 */
public class MediasCalculator {
	/**
	 * Twelve-entry map shared by all instances; inside the averaging loop a local list also named
	 * meses shadows it.
	 */
	private static final HashMap<Integer, String> meses = new HashMap<Integer, String>(12);
	/**
	 * Orders BigDecimals from largest to smallest by swapping the operands of compareTo, so
	 * sorting with it puts the highest monthly values first and the 'M' rule can take a prefix;
	 * compareTo ignores scale, so 100.0 and 100.00 sort as equal.
	 */
	private static final Comparator<BigDecimal> comparator = new Comparator<BigDecimal>() {
		@Override
		public int compare(BigDecimal a, BigDecimal b) {
			return b.compareTo(a);
		}
	};

	/**
	 * Splits lista at every run of non-digit characters and looks for a token exactly equal to
	 * codigo, so membership is by whole number, not substring: in "10,25;3" the code "5" is not
	 * found while "25" is, and "05" does not match "5". It serves both the incorporated-event
	 * parameter and the suspended-month list, so their separators may be any non-digit text.
	 */
	private static boolean contemCodigo(String lista, String codigo) {
		for (String item : lista.split("[^0-9]+")) {
			if (item.equals(codigo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * When true, neither the current payroll items nor the type-D monthly payroll are merged into
	 * the accumulated rows, and the type-D current-month exception to index recalculation does not
	 * apply.
	 */
	private boolean ehProvisao;
	
	/**
	 * 'S' makes months of suspended contract lower the divisor of vacation averages (tipMedia
	 * containing "F"), unless perFer is 'P'.
	 */
	private char suspAvosFer;
	/**
	 * Value 'P' turns off the suspended-month divisor reduction for vacation averages even when
	 * suspAvosFer is 'S'.
	 */
	private char perFer;
	/**
	 * 'N' applies the 15-day admission-month rule also to vacation averages; any other value lets
	 * vacation averages count the admission month.
	 */
	private char usaPrimeiroMes;
	/**
	 * Calculation rule key; selects the vacation abatement rule and the special-average groups
	 * used by this run.
	 */
	private BigDecimal codRegCalc;
	/**
	 * 'S' makes months of suspended contract lower the divisor of 13th averages (tipMedia
	 * containing "D").
	 */
	private char suspAvos13;
	
	/**
	 * Only read when tipodivs is 'I' for a 13th average: false fixes the divisor at 12, true
	 * derives it from the admission month.
	 */
	private boolean admitidoAnoCorrente;
	/**
	 * Together with a termination payroll type, "N" moves the month into which current items are
	 * merged back by one.
	 */
	private String tipMovMedias;

	private BigDecimal codEmp;
	private BigDecimal codFunc;

	/**
	 * Payroll reference date: a value earlier than TimeUtils.buildData(1,1,1900) ends the method
	 * with zero, and for type D it decides whether the reference month's monthly payroll is
	 * merged. Inside the month loop a local variable of the same name shadows it.
	 */
	private Timestamp dtRef;
	/**
	 * Only read for payroll type "R", where the demission month's value is taken as stored instead
	 * of recalculated from the index.
	 */
	private Timestamp dtDem;
	/**
	 * Admission date driving the 15-day rule, the exclusion of earlier months and the 13th
	 * divisor; it is read without null checks.
	 */
	private Timestamp dtAdm;
	/**
	 * Payroll type code compared against "C", "O", "D" and "R"; it is dereferenced directly in the
	 * filters, so a null value fails the call.
	 */
	private String tipFol;

	/**
	 * Accumulated-values query: takes named parameters ANOINI and ANOFIM and a SQL comment marker
	 * "FILTRO SEQUENCIA", and is read for CODEVENTO, ANO, TIPEVENTO, CODFORM, INCSOBREMEDIAS,
	 * REFLEXIVOS, UNIDADE, the two commission columns and one VLR and one IND column per month.
	 */
	private NativeSql queEvtsAcuMedias;
	/**
	 * Monthly payroll query for type D, bound through REFERENCIA and read for CODEVENTO,
	 * VLREVENTO, INDICE, INCSOBREMEDIAS, TIPEVENTO, UNIDADE, CODFORM and REFLEXIVOS.
	 */
	private NativeSql queFolhaMensalRef;
	/**
	 * When true, each event's months, total and average are also recorded into
	 * currentLinhaTFPNEWMED, which must already exist because it is used without a null check.
	 */
	private boolean generateTFPNEWMED;
	
	/**
	 * Receives finished detail rows; a row is appended only when its total is not equal to
	 * BigDecimal.ZERO.
	 */
	private ArrayList<LinhaTFPNEWMED> generatedTFPNEWMEDs;
	/**
	 * Row being filled for the event in progress; after each event it is replaced by a fresh row
	 * that copies only the header fields such as employee, reference, period and origin.
	 */
	private LinhaTFPNEWMED currentLinhaTFPNEWMED;
	/**
	 * Items of the payroll being calculated; only those with TipoEve 1 and incidence "I" or "S"
	 * are merged into the start month.
	 */
	private ArrayList<PayrollItem> eventosCalculados;
	/**
	 * Scanned linearly for every accumulated row with incidence "C", comparing event codes
	 * numerically.
	 */
	private ArrayList<PayrollItem> eventosIncorporacao;
	/**
	 * Codes of events that have special averages; a normal run skips such an event when
	 * isEventoComMediaEspecial also matches it for tipMedia.
	 */
	private List<Integer> eventosDeMediasEspeciais;
	/**
	 * In a special-average run only events whose codes are listed here are kept, in all three
	 * sources: accumulated rows, current items and the monthly payroll.
	 */
	private List<Integer> eventosDeMediasEspeciasPorGrupo;
	
	/**
	 * Returns the sum, over every event found, of that event's average over numMesesPraTras months
	 * ending at mesInicio of anoInicio, each rounded to two decimals. qtdmaiores limits how many
	 * of the largest months count when tipodivd is 'M' (0 meaning all), tipodivd 'V' keeps zero
	 * months out of the divisor, tipodivs picks the divisor rule, tipMedia selects 13th ("D") or
	 * vacation ("F") rules, and vlr is only used in the error message.
	 */
	private BigDecimal mediaNoPeriodo(int anoInicio, int mesInicio, int numMesesPraTras, BigDecimal vlr, int qtdmaiores, char tipodivd, char tipodivs, String tipMedia, boolean ehMediaEspecial) throws Exception
	{
		BigDecimal result = BigDecimal.ZERO;
		// Vacation abatement rule for this calculation rule; its isRegraDivd and isRegraDivs flags
		// later take the vacation month out of the sum and the divisor.
		RegraAbateFer regraCalculoFerias = this.getRegraAbatefer(codRegCalc);

		// Month 0 stands for December of the previous year, so 0 of year Y becomes 12 of year Y-1
		// before any date is built.
		if (mesInicio == 0){
			mesInicio = 12;
			anoInicio--;
		}
		
		// Reference dates earlier than this cutoff yield zero without running any query.
		if (TimeUtils.buildData(1,1,1900).after(this.dtRef)) {
			return result;
		}
		// acumulados keeps rows in load order, which the month walk relies on; acumuladosIndex
		// maps "event-year" keys, such as "105-" followed by the year, to the row's position so
		// later merges can find and update it.
		ArrayList<TFPACURow> acumulados = new ArrayList<TFPACURow>(48);
		HashMap<String, Integer> acumuladosIndex = new HashMap<String, Integer>();
		HashMap<String, BigDecimal> salbases  = new HashMap<String, BigDecimal>(48);
		// Year reached by stepping numMesesPraTras months back from the start month: start month 3
		// with 12 months back lands in month 3 of the previous year, so anoFinal is anoInicio-1;
		// start month 12 with 6 back stays in anoInicio.
		int anoFinal = TimeUtils.getYear(new Timestamp(TimeUtils.add(TimeUtils.buildData(1,mesInicio,anoInicio).getTime(), -numMesesPraTras, 2)));

		// The newer year is bound as ANOFIM and the older one as ANOINI, so the query covers every
		// year the window touches.
		queEvtsAcuMedias.setNamedParameter("ANOFIM", Integer.toString(anoInicio));
		queEvtsAcuMedias.setNamedParameter("ANOINI", Integer.toString(anoFinal));
		// Outside payroll type "C", accumulated rows with sequence 700 to 799 are left out by
		// rewriting the marked SQL comment.
		if (!"C".equals(tipFol))
			queEvtsAcuMedias.replaceSQLComment("FILTRO SEQUENCIA", "AND ACU.SEQUENCIA NOT BETWEEN 700 AND 799");
			
		ResultSet rs = null;
		
		Boolean suspendeIncorporacaoDeMedias = Boolean.valueOf(false);
		String eventosIncorporados ="";
		String mesesDeContratoSuspenso = "";
		// Special-average groups for codRegCalc; isEventoComMediaEspecial uses them with tipMedia
		// to decide which events a normal run leaves to the special one.
		MediasEspeciaisProvider mediasEspeciaisProvider = MediasEspeciaisFactory.getMediasEspeciaisInstance(ContextoFolha.get().getJdbc(), null);
		List<GrupoMediaEvento> gruposMediasEventos = mediasEspeciaisProvider.obterGrupoMediasPorEvento(codRegCalc);
		
		try{
			rs = queEvtsAcuMedias.executeQuery();
			TFPACURow aux = null;
			String codEvt;
			// Obtidos uma única vez, antes de percorrer os acumulados.
			suspendeIncorporacaoDeMedias = BibliotecaFolha.verificaIncorporacaoDeVariaveisAoSalario(codEmp, codFunc, anoInicio, mesInicio);
			
			// Read only when the parameter exists, so a missing parameter leaves the empty default
			// in place rather than failing.
			if(MGECoreParameter.getParameter("br.com.meldaria.folha.eventos.variaveis.incorporados.ao.salario") != null){
				eventosIncorporados = MGECoreParameter.getParameterAsString("br.com.meldaria.folha.eventos.variaveis.incorporados.ao.salario");
			}
			
			// Each result row is one event-year; the padding below compares against the previous
			// row and assumes the rows of an event arrive together, newest year first.
			while (rs.next()){
				codEvt = rs.getString("CODEVENTO");
								
	
				// Special-average filter: a special run keeps only grouped events, and a normal
				// run drops events already covered by a special group for tipMedia.
				// Integer.parseInt on a non-numeric CODEVENTO throws NumberFormatException, an
				// IllegalArgumentException, which lands in the detailed-message handler below.
				if( (ehMediaEspecial && !eventosDeMediasEspeciasPorGrupo.contains(Integer.parseInt(codEvt)))
					|| (!ehMediaEspecial && eventosDeMediasEspeciais.contains(Integer.parseInt(codEvt)) && isEventoComMediaEspecial(gruposMediasEventos, tipMedia, Integer.parseInt(codEvt)))) {
					continue;
				}
				
				// When incorporation into salary is suspended, incorporated events are dropped,
				// except in payroll type "O". eventosIncorporados is matched code by code
				// against the parameter text.
				if(suspendeIncorporacaoDeMedias && contemCodigo(eventosIncorporados, codEvt) && !this.tipFol.equals("O")) {
					continue;
				}
					
				// Eventos com INCSOBREMEDIAS = C que já têm valor em eventosIncorporacao são ignorados
				if("C".equals(rs.getString("INCSOBREMEDIAS"))) {	
					boolean hasEventoNoMes = false;
					for (int i=0; i<this.eventosIncorporacao.size();i++) {
						PayrollItem evento = this.eventosIncorporacao.get(i);
						// compareTo(...)==1 means strictly positive, so incorporated entries with
						// zero or negative values do not cause the skip.
						if (evento.getCodEve().compareTo(rs.getBigDecimal("CODEVENTO"))==0 && evento.getValEve().compareTo(BigDecimal.ZERO)==1){
							hasEventoNoMes = true;
							break;
						}
					}
					if(hasEventoNoMes)
						continue;
				}
				// When the event changes, the previous event gets an empty anoFinal row if it had
				// none: if event 105 only had year Y, an empty 105-(Y-1) row is appended before
				// the first row of the next event.
				if ((aux!=null) && (!aux.getCodEvento().equals(rs.getString("CODEVENTO"))) && (acumuladosIndex.get(aux.codEvento + "-" + anoFinal)==null)){
					aux = criaAcuVazia(anoFinal, aux.getCodEvento(), aux.getTipevento(), aux.getCodForm(), aux.getIncsobremedias(), aux.getReflexivos(), aux.getUnidade());
					acumulados.add(aux);
					acumuladosIndex.put(aux.codEvento + "-" + anoFinal, acumulados.size()-1);
				}
								
				// Inserts empty rows for newer years the current event lacks: with anoInicio Y and
				// anoFinal Y-1 the loop runs once, and if the row is of year Y-1 with no Y row
				// yet, an empty Y row goes in first so the newest year leads.
				for (int i=0;i<(anoInicio-anoFinal);i++){
					if ((rs.getInt("ANO")<(anoInicio - i)) && (acumuladosIndex.get(rs.getString("CODEVENTO") + "-" + (anoInicio - i))==null)){
						aux = criaAcuVazia(anoInicio - i, rs.getString("CODEVENTO"), rs.getInt("TIPEVENTO"), rs.getBigDecimal("CODFORM"), rs.getString("INCSOBREMEDIAS").charAt(0), rs.getString("REFLEXIVOS"), rs.getString("UNIDADE"));
						acumulados.add(aux); 
						acumuladosIndex.put(rs.getString("CODEVENTO") + "-" + (anoInicio - i), acumulados.size()-1);	
					}
				}
				// A month is flagged in calculaMeses when its value or its index is strictly
				// positive; unflagged months still take part later, but with value zero.
				aux = new TFPACURow();
				aux.setAno(rs.getInt("ANO"));
				aux.setCodEvento(rs.getString("CODEVENTO"));
				aux.setUnidade(rs.getString("UNIDADE"));	
				aux.setIgpmComissao(rs.getBigDecimal("IGPMCOMISSAO"));
				aux.setInpcComissao(rs.getBigDecimal("INPCCOMISSAO"));
				aux.setTipevento(rs.getInt("TIPEVENTO"));
				aux.setCodForm(rs.getBigDecimal("CODFORM"));
				aux.setIncsobremedias(rs.getString("INCSOBREMEDIAS").charAt(0));
				aux.setVlrJaneiro(rs.getBigDecimal("VLRJANEIRO"));
				if ( (rs.getBigDecimal("VLRJANEIRO")!=null) && ( rs.getBigDecimal("VLRJANEIRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[0]=true;
				}
				aux.setVlrFevereiro(rs.getBigDecimal("VLRFEVEREIRO"));
				if ( (rs.getBigDecimal("VLRFEVEREIRO")!=null) && (rs.getBigDecimal("VLRFEVEREIRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[1]=true;
				}
				aux.setVlrMarco(rs.getBigDecimal("VLRMARCO"));
				if ( (rs.getBigDecimal("VLRMARCO")!=null) && (rs.getBigDecimal("VLRMARCO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[2]=true;
				}
				aux.setVlrAbril(rs.getBigDecimal("VLRABRIL"));
				if ( (rs.getBigDecimal("VLRABRIL")!=null) && (rs.getBigDecimal("VLRABRIL").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[3]=true;
				}
				aux.setVlrMaio(rs.getBigDecimal("VLRMAIO"));
				if ( (rs.getBigDecimal("VLRMAIO")!=null) && (rs.getBigDecimal("VLRMAIO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[4]=true;
				}
				aux.setVlrJunho(rs.getBigDecimal("VLRJUNHO"));
				if ( (rs.getBigDecimal("VLRJUNHO")!=null) && (rs.getBigDecimal("VLRJUNHO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[5]=true;
				}
				aux.setVlrJulho(rs.getBigDecimal("VLRJULHO"));
				if ( (rs.getBigDecimal("VLRJULHO")!=null) && (rs.getBigDecimal("VLRJULHO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[6]=true;
				}
				aux.setVlrAgosto(rs.getBigDecimal("VLRAGOSTO"));
				if ( (rs.getBigDecimal("VLRAGOSTO")!=null) && (rs.getBigDecimal("VLRAGOSTO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[7]=true;
				}
				aux.setVlrSetembro(rs.getBigDecimal("VLRSETEMBRO"));
				if ( (rs.getBigDecimal("VLRSETEMBRO")!=null) && (rs.getBigDecimal("VLRSETEMBRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[8]=true;
				}
				aux.setVlrOutubro(rs.getBigDecimal("VLROUTUBRO"));
				if ( (rs.getBigDecimal("VLROUTUBRO")!=null) && (rs.getBigDecimal("VLROUTUBRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[9]=true;
				}
				aux.setVlrNovembro(rs.getBigDecimal("VLRNOVEMBRO"));
				if ( (rs.getBigDecimal("VLRNOVEMBRO")!=null) && (rs.getBigDecimal("VLRNOVEMBRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[10]=true;
				}
				aux.setVlrDezembro(rs.getBigDecimal("VLRDEZEMBRO"));
				if ( (rs.getBigDecimal("VLRDEZEMBRO")!=null) && (rs.getBigDecimal("VLRDEZEMBRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[11]=true;
				}
				
				// Indices are kept because events in unit H or D may later be valued again from
				// the index instead of the stored value.
				aux.setIndJaneiro(rs.getBigDecimal("INDJANEIRO"));
				aux.setIndFevereiro(rs.getBigDecimal("INDFEVEREIRO"));
				aux.setIndMarco(rs.getBigDecimal("INDMARCO"));
				aux.setIndAbril(rs.getBigDecimal("INDABRIL"));
				aux.setIndMaio(rs.getBigDecimal("INDMAIO"));
				aux.setIndJunho(rs.getBigDecimal("INDJUNHO"));
				aux.setIndJulho(rs.getBigDecimal("INDJULHO"));
				aux.setIndAgosto(rs.getBigDecimal("INDAGOSTO"));
				aux.setIndSetembro(rs.getBigDecimal("INDSETEMBRO"));
				aux.setIndOutubro(rs.getBigDecimal("INDOUTUBRO"));
				aux.setIndNovembro(rs.getBigDecimal("INDNOVEMBRO"));
				aux.setIndDezembro(rs.getBigDecimal("INDDEZEMBRO"));
				
				aux.setReflexivos(rs.getString("REFLEXIVOS"));
								
				// A positive index alone also flags the month, so a month with an index but no
				// stored value can still be recalculated.
				if ( (rs.getBigDecimal("INDJANEIRO")!=null) && (rs.getBigDecimal("INDJANEIRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[0]=true;
				}
				if ( (rs.getBigDecimal("INDFEVEREIRO")!=null) && (rs.getBigDecimal("INDFEVEREIRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[1]=true;
				}
				if ( (rs.getBigDecimal("INDMARCO")!=null) && (rs.getBigDecimal("INDMARCO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[2]=true;
				}
				if ( (rs.getBigDecimal("INDABRIL")!=null) && (rs.getBigDecimal("INDABRIL").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[3]=true;
				}
				if ( (rs.getBigDecimal("INDMAIO")!=null) && (rs.getBigDecimal("INDMAIO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[4]=true;
				}
				if ( (rs.getBigDecimal("INDJUNHO")!=null) && (rs.getBigDecimal("INDJUNHO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[5]=true;
				}
				if ( (rs.getBigDecimal("INDJULHO")!=null) && (rs.getBigDecimal("INDJULHO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[6]=true;
				}
				if ( (rs.getBigDecimal("INDAGOSTO")!=null) && (rs.getBigDecimal("INDAGOSTO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[7]=true;
				}
				if ( (rs.getBigDecimal("INDSETEMBRO")!=null) && (rs.getBigDecimal("INDSETEMBRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[8]=true;
				}
				if ( (rs.getBigDecimal("INDOUTUBRO")!=null) && (rs.getBigDecimal("INDOUTUBRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[9]=true;
				}
				if ( (rs.getBigDecimal("INDNOVEMBRO")!=null) && (rs.getBigDecimal("INDNOVEMBRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[10]=true;
				}
				if ( (rs.getBigDecimal("INDDEZEMBRO")!=null) && (rs.getBigDecimal("INDDEZEMBRO").compareTo(BigDecimal.ZERO)==1) ){
					aux.calculaMeses[11]=true;
				}
				acumulados.add(aux);
				// Keyed by the row's own year, matching the keys given to padded rows.
				acumuladosIndex.put(aux.codEvento + "-" + aux.ano, acumulados.size()-1);
			}//while
		

			// The last event never meets an event change inside the loop, so its oldest-year row
			// is added here.
			if ((aux!=null) && (acumuladosIndex.get(aux.getCodEvento() + "-" + anoFinal)==null)){
				aux = criaAcuVazia(anoFinal, aux.getCodEvento(), aux.getTipevento(), aux.getCodForm(), aux.getIncsobremedias(), aux.getReflexivos(), aux.getUnidade());
				acumulados.add(aux);
				acumuladosIndex.put(aux.getCodEvento() + "-" + anoFinal, acumulados.size()-1);				
			}
			aux = null;
		
		}catch(SQLException sqlex) {
			// Database failures are printed and registered as PES_E00212 with employee and year.
			sqlex.printStackTrace();
			throw (FalhaRecuperarAcumuladosException)SKError.registry(TSLevel.ERROR, "PES_E00212", new FalhaRecuperarAcumuladosException(codEmp, codFunc, TimeUtils.getYear(dtRef), sqlex));
		} catch (IllegalArgumentException e) {
			// Builds a readable message with employee, exception, any suppressed exceptions and
			// every argument of the call, then registers it as PES_E01549.
			StringBuilder message = new StringBuilder();
			
			// Erro geral
			addLine("*Empresa:* " + codEmp, message);
			addLine("*Funcionário:* " + codFunc, message);
			addLine("*Exceção Original:* #" + e.getClass().getSimpleName() + "#", message);
			addLine("*Mensagem:* " +e.getMessage(), message);
			
			for (Throwable except : e.getSuppressed()) {
				addLine("@Causada por:@ " +except.getClass().getSimpleName() , message);
				addLine("@Mensagem:@ " +except.getMessage(), message);
			}
			
			// Informações de parâmetro
			addLine("*Parametros:* ", message);
			addLine("@Ano início:@ " + anoInicio, message);
			addLine("@Mês início:@ " + mesInicio, message);
			addLine("@Num. Meses:@ " + numMesesPraTras, message);
			addLine("@Valor:@ " + vlr, message);
			addLine("@Qtd. maiores:@ " + qtdmaiores, message);
			addLine("@Tipo Dividendo:@ " + tipodivd, message);
			addLine("@Tipo Divisor:@ " + tipodivs, message);
			addLine("@Tipo de Média:@ " + tipMedia, message);
			addLine("@Média especial:@ " + (ehMediaEspecial ? "Sim" : "Não"), message);
			throw (FalhaRecuperarAcumuladosException)SKError.registry(TSLevel.ERROR, "PES_E01549", new FalhaRecuperarAcumuladosException(message.toString() ));
		} catch (Exception ex) {
			// Any other failure while loading, including from the incorporation checks, is
			// registered as PES_E00213.
			ex.printStackTrace();
			throw (FalhaRecuperarAcumuladosException)SKError.registry(TSLevel.ERROR, "PES_E00213", new FalhaRecuperarAcumuladosException(codEmp, codFunc, TimeUtils.getYear(dtRef), ex));
		} finally {
			// The result set is closed on every path; an exception from close propagates from
			// here.
			if (rs != null){
				rs.close();
			}
			rs = null;
		}
	
		// First day of the start month; it marks the month into which current payroll values are
		// merged.
		Timestamp ref = TimeUtils.encodeDate(anoInicio, mesInicio, 1);

		// Em rescisão com TIPMOVMEDIAS = N, a referência recua um mês
		boolean ehRescisao = TipoFolha.ehRescisao(this.tipFol);
		boolean subMes = StringUtils.safelyEquals(this.tipMovMedias ,"N") && ehRescisao;
		if (subMes)
			ref = TimeUtils.dataAdd(ref, -1, 2); 
		// isConsideraMesMedia decides whether the current month's own payroll belongs in the
		// average; provision runs never merge it.
		boolean consideraMesMedia = isConsideraMesMedia(tipMedia, ref, ehRescisao);
		if (consideraMesMedia && !ehProvisao) {
			int ano = TimeUtils.getYear(ref);
			TFPACURow aux = null;
			// Merges each qualifying current item into the start month of its event's row for the
			// year of ref, creating the row when none exists.
			for (PayrollItem item : this.eventosCalculados) {
				String codEvento = String.valueOf(item.getCodEve().intValue());
				
				// Same special-average filter as during loading, applied to the item's code.
				if( (ehMediaEspecial && !eventosDeMediasEspeciasPorGrupo.contains(item.getCodEve().intValue()))
						|| (!ehMediaEspecial && eventosDeMediasEspeciais.contains(item.getCodEve().intValue()) && isEventoComMediaEspecial(gruposMediasEventos, tipMedia, item.getCodEve().intValue()))) {
						continue;
				}				

				BigDecimal vlrMov = item.getValEve();
				BigDecimal indMov = item.getIndEve();
				
				// Only incidences "I" and "S" count; together with TipoEve 1 and the incorporation
				// rule this decides whether an item is merged.
				boolean incideMedia = "I".equals(item.getIncSobreMedias()) || "S".equals(item.getIncSobreMedias());
				
				if((suspendeIncorporacaoDeMedias && contemCodigo(eventosIncorporados, codEvento) && !this.tipFol.equals("O")) || item.getTipoEve() != 1 || !incideMedia)
					continue;
				
				// Same oldest-year padding as during loading, applied when the item's event
				// differs from the previous one.
				if ((aux!=null) && (!aux.getCodEvento().equals(codEvento)) && (acumuladosIndex.get(aux.codEvento + "-" + anoFinal)==null)){
					aux = criaAcuVazia(anoFinal, aux.getCodEvento(), aux.getTipevento(), aux.getCodForm(), aux.getIncsobremedias(), aux.getReflexivos(), aux.getUnidade());
					acumulados.add(aux);
					acumuladosIndex.put(aux.codEvento + "-" + anoFinal, acumulados.size()-1);
				}
				
				// An existing row is updated in place: nonzero values, negative ones included, are
				// added and flag the month, and nonzero indices are added.
				if (acumuladosIndex.containsKey(codEvento + "-" + ano)){
					aux = acumulados.get(acumuladosIndex.get(codEvento + "-" + ano));
					// Acumula valor e indice
					switch (mesInicio) {
						case 1: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrJaneiro = aux.vlrJaneiro.add(vlrMov);
								aux.calculaMeses[0] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indJaneiro = aux.indJaneiro.add(indMov);
							}
							break;
						}
						case 2: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrFevereiro = aux.vlrFevereiro.add(vlrMov);
								aux.calculaMeses[1] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indFevereiro = aux.indFevereiro.add(indMov);
							}
							break;
						}						
						case 3: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrMarco = aux.vlrMarco.add(vlrMov);
								aux.calculaMeses[2] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indMarco = aux.indMarco.add(indMov);
							}
							break;
						}						
						case 4: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrAbril = aux.vlrAbril.add(vlrMov);
								aux.calculaMeses[3] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indAbril = aux.indAbril.add(indMov);
							}
							break;
						}						
						case 5: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrMaio = aux.vlrMaio.add(vlrMov);
								aux.calculaMeses[4] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indMaio = aux.indMaio.add(indMov);
							}
							break;
						}
						case 6: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrJunho = aux.vlrJunho.add(vlrMov);
								aux.calculaMeses[5] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indJunho = aux.indJunho.add(indMov);
							}
							break;
						}
						case 7: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrJulho = aux.vlrJulho.add(vlrMov);
								aux.calculaMeses[6] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indJulho = aux.indJulho.add(indMov);
							}
							break;
						}
						case 8: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrAgosto = aux.vlrAgosto.add(vlrMov);
								aux.calculaMeses[7] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indAgosto = aux.indAgosto.add(indMov);
							}
							break;
						}
						case 9: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrSetembro = aux.vlrSetembro.add(vlrMov);
								aux.calculaMeses[8] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indSetembro = aux.indSetembro.add(indMov);
							}
							break;
						}
						case 10: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrOutubro = aux.vlrOutubro.add(vlrMov);
								aux.calculaMeses[9] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indOutubro = aux.indOutubro.add(indMov);
							}
							break;
						}
						case 11: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrNovembro = aux.vlrNovembro.add(vlrMov);
								aux.calculaMeses[10] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indNovembro = aux.indNovembro.add(indMov);
							}
							break;
						}
						case 12: {
							if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.vlrDezembro = aux.vlrDezembro.add(vlrMov);
								aux.calculaMeses[11] = true;
							}
							if (indMov.compareTo(BigDecimal.ZERO) != 0) {
								aux.indDezembro = aux.indDezembro.add(indMov);
							}
							break;
						}
						// Only a start month outside 0 to 12 gets here, since 0 was turned into
						// 12; this throw is outside any handler, so it reaches the caller as
						// registered.
						default: {
							throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01062", new IllegalArgumentException("Mês inválido. Mês utilizado: " + mesInicio));
						}
					}
				}
				else {
						// A new row starts with all months at zero; unlike the update path, its
						// month is flagged only when the value is strictly positive, so a
						// negative-only item leaves that month at zero in the average.
						aux = new TFPACURow();
						aux.setCodEvento(codEvento);
						aux.setAno(anoInicio);
						aux.setUnidade(item.getUnidEve());
						aux.setTipevento(item.getTipoEve());
						aux.setCodForm(item.getCodForm());
						aux.setIncsobremedias(item.getIncSobreMedias().charAt(0));
						aux.setVlrJaneiro(BigDecimal.ZERO);
						aux.setIndJaneiro(BigDecimal.ZERO);
						aux.setVlrFevereiro(BigDecimal.ZERO);
						aux.setIndFevereiro(BigDecimal.ZERO);
						aux.setVlrMarco(BigDecimal.ZERO);
						aux.setIndMarco(BigDecimal.ZERO);
						aux.setVlrAbril(BigDecimal.ZERO);
						aux.setIndAbril(BigDecimal.ZERO);
						aux.setVlrMaio(BigDecimal.ZERO);
						aux.setIndMaio(BigDecimal.ZERO);
						aux.setVlrJunho(BigDecimal.ZERO);
						aux.setIndJunho(BigDecimal.ZERO);
						aux.setVlrJulho(BigDecimal.ZERO);
						aux.setIndJulho(BigDecimal.ZERO);
						aux.setVlrAgosto(BigDecimal.ZERO);
						aux.setIndAgosto(BigDecimal.ZERO);
						aux.setVlrSetembro(BigDecimal.ZERO);
						aux.setIndSetembro(BigDecimal.ZERO);
						aux.setVlrOutubro(BigDecimal.ZERO);
						aux.setIndOutubro(BigDecimal.ZERO);
						aux.setVlrNovembro(BigDecimal.ZERO);
						aux.setIndNovembro(BigDecimal.ZERO);
						aux.setVlrDezembro(BigDecimal.ZERO);
						aux.setIndDezembro(BigDecimal.ZERO);
						aux.setReflexivos(item.getReflexivos());

						switch (mesInicio) {
							case 1: {
								aux.setVlrJaneiro(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[0] = true;
								}
								aux.setIndJaneiro(indMov);
								break;
							}
							case 2: {
								aux.setVlrFevereiro(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[1] = true;
								}
								aux.setIndFevereiro(indMov);
								break;
							}
							case 3: {
								aux.setVlrMarco(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[2] = true;
								}
								aux.setIndMarco(indMov);
								break;
							}
							case 4: {
								aux.setVlrAbril(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[3] = true;
								}
								aux.setIndAbril(indMov);
								break;
							}
							case 5: {
								aux.setVlrMaio(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[4] = true;
								}
								aux.setIndMaio(indMov);
								break;
							}
							case 6: {
								aux.setVlrJunho(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[5] = true;
								}
								aux.setIndJunho(indMov);
								break;
							}
							case 7: {
								aux.setVlrJulho(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[6] = true;
								}
								aux.setIndJulho(indMov);
								break;
							}
							case 8: {
								aux.setVlrAgosto(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[7] = true;
								}
								aux.setIndAgosto(indMov);
								break;
							}
							case 9: {
								aux.setVlrSetembro(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[8] = true;
								}
								aux.setIndSetembro(indMov);
								break;
							}
							case 10: {
								aux.setVlrOutubro(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[9] = true;
								}
								aux.setIndOutubro(indMov);
								break;
							}
							case 11: {
								aux.setVlrNovembro(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[10] = true;
								}
								aux.setIndNovembro(indMov);
								break;
							}
							case 12: {
								aux.setVlrDezembro(vlrMov);
								if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
									aux.calculaMeses[11] = true;
								}
								aux.setIndDezembro(indMov);
								break;
							}
							default: {
								throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01062", new IllegalArgumentException("Mês inválido. Mês utilizado: " + mesInicio));
							}
						}
						acumulados.add(aux);
						acumuladosIndex.put(aux.getCodEvento() + "-" + ano, acumulados.size()-1);
				}
			}

			// Pads the oldest year of the last merged event, as after loading.
			if ((aux!=null) && (acumuladosIndex.get(aux.getCodEvento() + "-" + anoFinal)==null)){
				aux = criaAcuVazia(anoFinal, aux.getCodEvento(), aux.getTipevento(), aux.getCodForm(), aux.getIncsobremedias(), aux.getReflexivos(), aux.getUnidade());
				acumulados.add(aux);
				acumuladosIndex.put(aux.codEvento + "-" + anoFinal, acumulados.size()-1);
			}
			aux = null;
		}
		
		// Folha do tipo D na própria referência: soma os valores da folha mensal da referência
		if("D".equals(this.tipFol) && this.dtRef.compareTo(ref) == 0 && !ehProvisao) {
			ResultSet resFolhaMensal = null;
			try {
				// Bound to the field dtRef, which equals ref here by the condition above.
				queFolhaMensalRef.setNamedParameter("REFERENCIA",this.dtRef);
				resFolhaMensal = queFolhaMensalRef.executeQuery();
				int ano = TimeUtils.getYear(ref);
				TFPACURow aux = null;
				
				// Same filters and merge rules as for current items, reading the monthly payroll's
				// columns instead.
				while(resFolhaMensal.next()) {
					int codEvt = resFolhaMensal.getInt("CODEVENTO");
					String codEvento = String.valueOf(codEvt);
				
					if( (ehMediaEspecial && !eventosDeMediasEspeciasPorGrupo.contains(codEvt))
						|| (!ehMediaEspecial && eventosDeMediasEspeciais.contains(codEvt) && isEventoComMediaEspecial(gruposMediasEventos, tipMedia, codEvt))) {
						continue;
					}
					
					BigDecimal vlrMov = resFolhaMensal.getBigDecimal("VLREVENTO");
					BigDecimal indMov = resFolhaMensal.getBigDecimal("INDICE");
					
					boolean incideMedia = "I".equals(resFolhaMensal.getString("INCSOBREMEDIAS")) || "S".equals(resFolhaMensal.getString("INCSOBREMEDIAS"));
					
					if((suspendeIncorporacaoDeMedias && contemCodigo(eventosIncorporados, codEvento) && !this.tipFol.equals("O")) || resFolhaMensal.getInt("TIPEVENTO") != 1 || !incideMedia)
						continue;

					if (acumuladosIndex.containsKey(codEvento + "-" + ano)){
						aux = acumulados.get(acumuladosIndex.get(codEvento + "-" + ano));
						// Acumula valor e indice
						switch (mesInicio) {
							case 1: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrJaneiro = aux.vlrJaneiro.add(vlrMov);
									aux.calculaMeses[0] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indJaneiro = aux.indJaneiro.add(indMov);
								}
								break;
							}
							case 2: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrFevereiro = aux.vlrFevereiro.add(vlrMov);
									aux.calculaMeses[1] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indFevereiro = aux.indFevereiro.add(indMov);
								}
								break;
							}						
							case 3: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrMarco = aux.vlrMarco.add(vlrMov);
									aux.calculaMeses[2] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indMarco = aux.indMarco.add(indMov);
								}
								break;
							}						
							case 4: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrAbril = aux.vlrAbril.add(vlrMov);
									aux.calculaMeses[3] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indAbril = aux.indAbril.add(indMov);
								}
								break;
							}						
							case 5: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrMaio = aux.vlrMaio.add(vlrMov);
									aux.calculaMeses[4] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indMaio = aux.indMaio.add(indMov);
								}
								break;
							}
							case 6: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrJunho = aux.vlrJunho.add(vlrMov);
									aux.calculaMeses[5] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indJunho = aux.indJunho.add(indMov);
								}
								break;
							}
							case 7: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrJulho = aux.vlrJulho.add(vlrMov);
									aux.calculaMeses[6] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indJulho = aux.indJulho.add(indMov);
								}
								break;
							}
							case 8: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrAgosto = aux.vlrAgosto.add(vlrMov);
									aux.calculaMeses[7] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indAgosto = aux.indAgosto.add(indMov);
								}
								break;
							}
							case 9: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrSetembro = aux.vlrSetembro.add(vlrMov);
									aux.calculaMeses[8] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indSetembro = aux.indSetembro.add(indMov);
								}
								break;
							}
							case 10: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrOutubro = aux.vlrOutubro.add(vlrMov);
									aux.calculaMeses[9] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indOutubro = aux.indOutubro.add(indMov);
								}
								break;
							}
							case 11: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrNovembro = aux.vlrNovembro.add(vlrMov);
									aux.calculaMeses[10] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indNovembro = aux.indNovembro.add(indMov);
								}
								break;
							}
							case 12: {
								if (vlrMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.vlrDezembro = aux.vlrDezembro.add(vlrMov);
									aux.calculaMeses[11] = true;
								}
								if (indMov.compareTo(BigDecimal.ZERO) != 0) {
									aux.indDezembro = aux.indDezembro.add(indMov);
								}
								break;
							}
							default: {
								// Inside this try a bad month is caught by the generic handler
								// below and registered again as PES_E00213.
								throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01062", new IllegalArgumentException("Mês inválido. Mês utilizado: " + mesInicio));
							}
						}
					}
					else {
							aux = new TFPACURow();
							aux.setCodEvento(codEvento);
							aux.setAno(anoInicio);
							aux.setUnidade(resFolhaMensal.getString("UNIDADE"));
							aux.setTipevento(resFolhaMensal.getInt("TIPEVENTO"));
							aux.setCodForm(resFolhaMensal.getBigDecimal("CODFORM"));
							aux.setIncsobremedias(resFolhaMensal.getString("INCSOBREMEDIAS").charAt(0));
							aux.setVlrJaneiro(BigDecimal.ZERO);
							aux.setIndJaneiro(BigDecimal.ZERO);
							aux.setVlrFevereiro(BigDecimal.ZERO);
							aux.setIndFevereiro(BigDecimal.ZERO);
							aux.setVlrMarco(BigDecimal.ZERO);
							aux.setIndMarco(BigDecimal.ZERO);
							aux.setVlrAbril(BigDecimal.ZERO);
							aux.setIndAbril(BigDecimal.ZERO);
							aux.setVlrMaio(BigDecimal.ZERO);
							aux.setIndMaio(BigDecimal.ZERO);
							aux.setVlrJunho(BigDecimal.ZERO);
							aux.setIndJunho(BigDecimal.ZERO);
							aux.setVlrJulho(BigDecimal.ZERO);
							aux.setIndJulho(BigDecimal.ZERO);
							aux.setVlrAgosto(BigDecimal.ZERO);
							aux.setIndAgosto(BigDecimal.ZERO);
							aux.setVlrSetembro(BigDecimal.ZERO);
							aux.setIndSetembro(BigDecimal.ZERO);
							aux.setVlrOutubro(BigDecimal.ZERO);
							aux.setIndOutubro(BigDecimal.ZERO);
							aux.setVlrNovembro(BigDecimal.ZERO);
							aux.setIndNovembro(BigDecimal.ZERO);
							aux.setVlrDezembro(BigDecimal.ZERO);
							aux.setIndDezembro(BigDecimal.ZERO);
							aux.setReflexivos(resFolhaMensal.getString("REFLEXIVOS"));

							switch (mesInicio) {
								case 1: {
									aux.setVlrJaneiro(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[0] = true;
									}
									aux.setIndJaneiro(indMov);
									break;
								}
								case 2: {
									aux.setVlrFevereiro(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[1] = true;
									}
									aux.setIndFevereiro(indMov);
									break;
								}
								case 3: {
									aux.setVlrMarco(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[2] = true;
									}
									aux.setIndMarco(indMov);
									break;
								}
								case 4: {
									aux.setVlrAbril(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[3] = true;
									}
									aux.setIndAbril(indMov);
									break;
								}
								case 5: {
									aux.setVlrMaio(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[4] = true;
									}
									aux.setIndMaio(indMov);
									break;
								}
								case 6: {
									aux.setVlrJunho(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[5] = true;
									}
									aux.setIndJunho(indMov);
									break;
								}
								case 7: {
									aux.setVlrJulho(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[6] = true;
									}
									aux.setIndJulho(indMov);
									break;
								}
								case 8: {
									aux.setVlrAgosto(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[7] = true;
									}
									aux.setIndAgosto(indMov);
									break;
								}
								case 9: {
									aux.setVlrSetembro(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[8] = true;
									}
									aux.setIndSetembro(indMov);
									break;
								}
								case 10: {
									aux.setVlrOutubro(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[9] = true;
									}
									aux.setIndOutubro(indMov);
									break;
								}
								case 11: {
									aux.setVlrNovembro(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[10] = true;
									}
									aux.setIndNovembro(indMov);
									break;
								}
								case 12: {
									aux.setVlrDezembro(vlrMov);
									if (vlrMov.compareTo(BigDecimal.ZERO)==1) {
										aux.calculaMeses[11] = true;
									}
									aux.setIndDezembro(indMov);
									break;
								}
								default: {
									throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01062", new IllegalArgumentException("Mês inválido. Mês utilizado: " + mesInicio));
								}
							}
							acumulados.add(aux);
							acumuladosIndex.put(aux.getCodEvento() + "-" + ano, acumulados.size()-1);
					}
				}
			
				if ((aux!=null) && (acumuladosIndex.get(aux.getCodEvento() + "-" + anoFinal)==null)){
					aux = criaAcuVazia(anoFinal, aux.getCodEvento(), aux.getTipevento(), aux.getCodForm(), aux.getIncsobremedias(), aux.getReflexivos(), aux.getUnidade());
					acumulados.add(aux);
					acumuladosIndex.put(aux.codEvento + "-" + anoFinal, acumulados.size()-1);
				}
				aux = null;		
			}
			catch(Exception e){
				e.printStackTrace();
				// Any failure while reading the monthly payroll is registered as PES_E00213; the
				// finally block then closes its result set.
				throw (FalhaRecuperarAcumuladosException)SKError.registry(TSLevel.ERROR, "PES_E00213", new FalhaRecuperarAcumuladosException(codEmp, codFunc, TimeUtils.getYear(dtRef), e));
			}
			finally{
				if (resFolhaMensal!=null){
					resFolhaMensal.close();
					resFolhaMensal=null;
				}
			}
		}
		
		// mesComeco and anoInicio move while an event's rows are walked; the Aux copies restore
		// them when the iterator hands over the next event.
		int mesComeco = mesInicio;
		boolean needNext = true;
		int mesesSemDireito = 0; // admissão proporcional até "dia 15"
		// Backup de mes e ano inicial para retornar caso seja necessário parar a iteração sobre um evento e começar a iteração de um outro.
		int anoInicioAux = anoInicio;
		int mesComecoAux = mesComeco;
		int anoAuxInicio = 0;
		int mesComecoAux1=0;
		
		Iterator<TFPACURow> acuIterator = acumulados.iterator();		
		 // Suspended-contract months in the window, searched by contemCodigo for each month and
		 // counted by commas for the divisor.
		 mesesDeContratoSuspenso = BibliotecaFolha.buscaMesesComContratoSuspenso(codEmp, codFunc, anoInicio, mesInicio, anoFinal, numMesesPraTras);

		 // Window bounds for the vacation-month lookup: with mesComeco 3 and 12 months back the
		 // start is month 3 of the previous year; with mesComeco 5 and 3 back, month 2 of the same
		 // year.
		 Timestamp fimPeriodoMedias = TimeUtils.buildData(1,mesComeco,anoInicio);
		 if(numMesesPraTras > mesComeco)
		 {
			anoAuxInicio=anoInicio-1;
			mesComecoAux1=mesComeco-numMesesPraTras+12;
		}else
		{
			anoAuxInicio=anoInicio;
			mesComecoAux1=mesComeco-numMesesPraTras;
		}
		
		Timestamp inicioPeriodoMedias = TimeUtils.buildData(1,mesComecoAux1,anoAuxInicio);
		int mesNconsidera=0;
		// Month of the window singled out by the vacation rule; 0 means none, and the divisor
		// adjustment below only applies when it is not 0.
		mesNconsidera = CalculoHelper.getMesReferenciaFerias(codEmp, codFunc, inicioPeriodoMedias, fimPeriodoMedias);

	    TFPACURow row = null;
		// Walks the events; needNext false means the inner loop already read the next event's
		// first row, which is processed without advancing the iterator.
		while (true) {
			if (needNext) {
				if (acuIterator.hasNext()) {
					row = acuIterator.next();
					anoInicio = anoInicioAux;
					mesComeco = mesComecoAux;
				} else {
					break;
				}
				// For 13th averages only rows of the start year take part.
				if (row.getAno() != anoInicio && tipMedia.contains("D"))
					continue;
			}
			if (generateTFPNEWMED) {
				currentLinhaTFPNEWMED.setCodEvento(new BigDecimal(row.getCodEvento()));
				currentLinhaTFPNEWMED.setReflexivos(row.getReflexivos());
			}
			int numMesesPraTrasAux = numMesesPraTras;
			// An older-year row starts at December with only the months the start year did not
			// cover: start month 3 with 12 months back leaves 9, December down to April.
			if (row.getAno() != anoInicio) {
				numMesesPraTrasAux -= mesComeco;
				mesComeco = 12;
				anoInicio = anoFinal;
			}

			mesesSemDireito = 0;
			// needNext goes back to advancing; only the year-change branch in the month loop
			// clears it.
			needNext = true; // revert to default
			BigDecimal auxTotalEvt = BigDecimal.ZERO;
			BigDecimal obterItemFaixa = BigDecimal.ZERO;
			BigDecimal igpm = row.getIgpmComissao();
			BigDecimal inpc = row.getInpcComissao();
			HashMap<Integer, BigDecimal> comissoesMes = new HashMap<>();
			ArrayList<BigDecimal> subTotais = null;
			// totaisPorMes maps each month value to its positions and totaisPorMesReferencia to
			// its calendar months; BigDecimal keys compare by value and scale, so 100.0 and 100.00
			// land in different lists.
			HashMap<BigDecimal, ArrayList<Integer>> totaisPorMes = new HashMap<BigDecimal, ArrayList<Integer>>(numMesesPraTras);
			HashMap<BigDecimal, ArrayList<Integer>> totaisPorMesReferencia = new HashMap<BigDecimal, ArrayList<Integer>>(numMesesPraTras);

			subTotais = new ArrayList<BigDecimal>(numMesesPraTrasAux);
			
			// Position counter: 12 for the first month walked, one less for each later month, also
			// across a year change and for excluded months.
			int contagemMeses = 12;
			for (int mes = mesComeco; mes >= 1 && numMesesPraTrasAux > 0; mes--) {
				// This local dtRef, the month being walked, shadows the field; code in this loop
				// that means the payroll reference uses this.dtRef.
				Timestamp dtRef = TimeUtils.buildData(1, mes - 1, row.getAno());
				BigDecimal valorMes = BigDecimal.ZERO;
				boolean consideraMes = true;

				// média de 13º: meses do ano de admissão
				if ("D".equals(tipMedia) && (TimeUtils.getYear(dtAdm) == TimeUtils.getYear(dtRef))) {

					// The admission month is dropped when fewer than 15 days remain after the
					// admission day: admitted on day 20 of a 31-day month leaves 11, so it is
					// dropped; day 10 leaves 21, so it counts.
					if (dtRef.compareTo(TimeUtils.getMonthStart(dtAdm)) == 0) {
						if (TimeUtils.getDay(TimeUtils.getMonthEnd(dtAdm)) - TimeUtils.getDay(dtAdm) < 15) {
							consideraMes = false;
						}
					}

					if (dtRef.compareTo(TimeUtils.getMonthStart(dtAdm)) < 0)
						consideraMes = false;
				}

				// Skipped when tipodivs is 'I', where the divisor rule below accounts for
				// admission on its own.
				if (tipodivs != 'I') {
					// data de admissao caiu no mes de calculo da media... regra do "dia 15"
					if (dtRef.compareTo(TimeUtils.getMonthStart(dtAdm)) == 0 &&
							((tipMedia.contains("F") && usaPrimeiroMes == 'N') || !tipMedia.contains("F")) && !"R".equals(tipMedia)) {
						// Same 15-day rule as above, but counted in mesesSemDireito; for vacation
						// averages it applies only with usaPrimeiroMes 'N', and never for tipMedia
						// "R".
						if (TimeUtils.getDay(TimeUtils.getMonthEnd(dtAdm)) - TimeUtils.getDay(dtAdm) < 15) {
							consideraMes = false;
							mesesSemDireito++;
						}
					}

					// meses anteriores à admissão não são considerados
					if (dtRef.compareTo(TimeUtils.getMonthStart(dtAdm)) < 0) {
						consideraMes = false;
						mesesSemDireito++;
					}
				}

				// By precedence, payroll type "O" includes the month even when it is excluded or
				// suspended; otherwise the month must be kept and not listed as suspended.
				if (consideraMes && !contemCodigo(mesesDeContratoSuspenso, String.valueOf(mes)) || tipFol.equals("O")) { 
					if (row.calculaMeses[mes - 1]) {
						boolean recalcEventoPeloIndice = true;
						Timestamp aux = TimeUtils.buildData(1, mes - 1, row.getAno());	
						
						if ("R".equals(tipFol) && dtDem != null) {
							// No mês da demissão não recalcula o evento pelo índice
							recalcEventoPeloIndice = (TimeUtils.getMonthStart(aux).compareTo(TimeUtils.getMonthStart(dtDem)) != 0);
						}
						else if (("D".equals(tipFol) && this.dtRef.compareTo(aux) == 0) && !ehProvisao) {
							// no mês atual seria calculado a partir da folha mensal atual
							recalcEventoPeloIndice = false;
						}			
			
						// Events with incidence 'I' or 'C' measured in H or D units are valued
						// again from the month's index through recalcularEvento; everything else
						// uses the stored value.
						if ( ('I'==row.getIncsobremedias() || 'C'==row.getIncsobremedias()) && ("H".equals(row.getUnidade()) || "D".equals(row.getUnidade())) && recalcEventoPeloIndice ){					
							valorMes = this.recalcularEvento(row.codEvento, row.getIndMes(mes), row.getUnidade(), mes, row.getAno(), false);
						}else {
							// The commission base prefers IGPM over INPC; obterItemFaixa turns it
							// into a factor for the month, and a positive factor multiplies the
							// value only for incidence 'S'.
							BigDecimal comissao = (igpm != null)?igpm:inpc;
							obterItemFaixa = obterItemFaixa(comissao,aux);
							
							comissoesMes.put(contagemMeses, obterItemFaixa);
							if(obterItemFaixa.compareTo(BigDecimal.ZERO) == 1 && 'S' == row.getIncsobremedias()) {
								valorMes = row.getVlrMes(mes).multiply(obterItemFaixa);
								
							}else {								
								valorMes = row.getVlrMes(mes);
							}
						}
					}
					// Every included month adds one entry, zero or not, so subTotais has one entry
					// per included month.
					subTotais.add(valorMes);
					
					if (totaisPorMes.get(valorMes) == null) {
						totaisPorMes.put(valorMes, new ArrayList<Integer>());
					}
					totaisPorMes.get(valorMes).add(contagemMeses);
										
					// Meses de referência por valor, usados ao gravar a TFPNEWMED
					if(totaisPorMesReferencia.get(valorMes) == null)
						totaisPorMesReferencia.put(valorMes, new ArrayList<Integer>());
					totaisPorMesReferencia.get(valorMes).add(mes);
					// Records the month in the detail row under a label built from invertedMeses
					// and the row's year, together with its index.
					if (generateTFPNEWMED)
						currentLinhaTFPNEWMED.insertDecreasingly(valorMes, LinhaTFPNEWMED.invertedMeses[mes] + "/" + row.getAno(), row.getIndMes(mes));
				}
				
				// Suspended months do not use up the window, so each one pushes the walk one month
				// further back: 3 months back with one suspended month walks 4 months.
				if(!contemCodigo(mesesDeContratoSuspenso, String.valueOf(mes))) {
					numMesesPraTrasAux--;
				}
				
				// Setting mes to 13 makes the loop's decrement land on December of the next row's
				// year.
				if(mes == 1 && numMesesPraTrasAux > 0){

					// Ao chegar em janeiro ainda faltando meses, segue para o ano anterior do mesmo evento.
					// Se o próximo registro for de outro evento, ele é processado na iteração principal.
					mes = 13;
					String codevento = row.getCodEvento();
					if(acuIterator.hasNext()) {
						row = acuIterator.next();
						// A different event ends this one; needNext false hands that row to the
						// outer loop.
						if(!codevento.equals(row.getCodEvento())) {
							needNext = false;
							break;
						}
					}
					else {
						// No rows left, so the window stops at January.
						break;
					}
				}
				contagemMeses--;
			} // for mes

			BigDecimal mediaEvt = BigDecimal.ZERO;
			// Sorting puts the largest months first so the loop below can stop after the chosen
			// count; the lookup maps are keyed by value and stay valid after sorting.
			if (tipodivd == 'M') {// maiores
				Collections.sort(subTotais, comparator);
			}

			int mesesDivisao = 0;
			int mesesParticipa = 0;
			// qtdmaiores 0 under rule 'M' means every month; under other rules maiores never stops
			// the loop.
			int maiores = (qtdmaiores == 0 && tipodivd == 'M') ? subTotais.size() : qtdmaiores;
			int auxMaiores = maiores;
			boolean consideraMesNaSoma = true;
			for (BigDecimal aux : subTotais) {
				if (generateTFPNEWMED && currentLinhaTFPNEWMED.getTotal() == null)
					currentLinhaTFPNEWMED.setTotal(BigDecimal.ZERO);
				
				if (tipodivd == 'M' && auxMaiores == 0) {
					break;
				}

				if (generateTFPNEWMED) {
					// The calendar months that had this value; this local list hides the static
					// field of the same name.
					ArrayList<Integer> meses = totaisPorMesReferencia.get(aux);
					for(int mes:meses) {
						currentLinhaTFPNEWMED.setMesFerias(BigDecimal.valueOf(mesNconsidera));
							// With a vacation rule that affects the dividend, the singled-out
							// month is marked as not participating and its value is left out of
							// the sum once.
							if(mes == mesNconsidera && regraCalculoFerias.isRegraDivd()) {
									currentLinhaTFPNEWMED.setMesParticipa(mes, false);
									consideraMesNaSoma = false;
							}else {
								currentLinhaTFPNEWMED.setMesParticipa(mes, true);
								mesesParticipa++;
							}
						buildIGPMOrINPC(comissoesMes.get(mes), igpm, inpc, mes);
						if(tipodivd == 'M' && mesesParticipa >= maiores)
							break;					
					}
				}

				// Nonzero values add to the total and the divisor unless the flag above skipped
				// them, in which case the flag resets for the next value; zero values count in the
				// divisor except under rule 'V'. Before the divisor rules, months 300, 0, 600 give
				// 900 over 2 (450.00) under 'V' and 900 over 3 (300.00) otherwise.
				if (aux.compareTo(BigDecimal.ZERO) != 0) {
					auxTotalEvt = (consideraMesNaSoma)?auxTotalEvt.add(aux):auxTotalEvt;
					if(consideraMesNaSoma) {
						if (generateTFPNEWMED)
							currentLinhaTFPNEWMED.setTotal(currentLinhaTFPNEWMED.getTotal().add(aux));
						mesesDivisao++;
					} else {
						consideraMesNaSoma = true;
					}
					
					
				} else {
					if (tipodivd != 'V')
						mesesDivisao++;
				}
				
				// Each month taken, zero or not, uses up one of the largest-month slots.
				if (tipodivd == 'M') {
					auxMaiores--;
				}
			}
			if (tipodivs == 'P') { 	//Divisão é feita considerando-se o número total de meses pesquisados.			
				// Example: 12 months back with 2 months before admission gives a divisor of 10,
				// however many months had values.
				mesesDivisao = numMesesPraTras - mesesSemDireito;
			} else if ((tipodivs == 'D') && (tipodivd != 'V')) { //Dias Calculados Direito.
				mesesDivisao -= mesesSemDireito;
			} else if (tipMedia.contains("D")) {
				if (tipodivs == 'I' && admitidoAnoCorrente == false) { //Sem fator de avos
					mesesDivisao = 12;
				} else if (tipodivs == 'I' && admitidoAnoCorrente == true) { // Fator de avos é utilizado.
					// Here dtRef is the field, the payroll reference, since the loop's local one
					// is out of scope.
					if (TimeUtils.getYear(dtAdm)!=TimeUtils.getYear(dtRef)) {
						mesesDivisao = 12;
					} else {
						int mesAdmissao = TimeUtils.getMonth(dtAdm);
						// The admission month counts as worked when at least 15 days remain:
						// admitted on day 10 of month 4 with 30 days gives 12-3 = 9; on day 20 it
						// gives 12-4 = 8.
						if ((TimeUtils.getDay(TimeUtils.getMonthEnd(dtAdm)) - TimeUtils.getDay(dtAdm)) >= 15) {
							mesAdmissao -= 1;
						}
						mesesDivisao = 12-mesAdmissao;
					}
				}
			} else if((tipodivs == 'I') && (!tipMedia.contains("D"))) { // médias que não são de 13º
				mesesDivisao = 12;
			}
			if ( ( ( (suspAvos13=='S') && (tipMedia.contains("D")) ) ||
				   ( (suspAvosFer=='S') && (tipMedia.contains("F")) && (perFer!='P') ) ) && (!"".equals(mesesDeContratoSuspenso))){
				  // Lowers the divisor by the number of comma-separated suspended months: "3,4"
				  // removes 2.
				  mesesDivisao-=mesesDeContratoSuspenso.split(",").length;
			   }		
			
			// Desconta o mês de férias quando a regra de abate o exige
			if(((regraCalculoFerias.isRegraDivs() || regraCalculoFerias.isRegraDivd()) && (mesNconsidera != 0))) {
				mesesDivisao--;
			}	
			
			// A divisor pushed below zero by the subtractions falls back to 12, and a zero divisor
			// gives a zero average instead of dividing.
			if (mesesDivisao < 0) {
				mesesDivisao = 12;
			}
			if (mesesDivisao != 0) {
				// Two decimals with HALF_EVEN: 100.25 over 2 is 50.125, which becomes 50.12, the
				// even neighbour, not 50.13.
				mediaEvt = auxTotalEvt.divide(BigDecimal.valueOf(mesesDivisao), 2, RoundingMode.HALF_EVEN);
			} else {
				mediaEvt = BigDecimal.ZERO;
			}

			if (generateTFPNEWMED) { // grava a media
				currentLinhaTFPNEWMED.setMedia(mediaEvt);
				currentLinhaTFPNEWMED.setEhMediaEspecial(ehMediaEspecial ? "S" : "N");
				// The next detail row inherits only the header fields, so total, months and
				// average start empty for the next event.
				LinhaTFPNEWMED linha = new LinhaTFPNEWMED();
				linha.setCodEmp(currentLinhaTFPNEWMED.getCodEmp());
				linha.setCodFunc(currentLinhaTFPNEWMED.getCodFunc());
				linha.setReferencia(currentLinhaTFPNEWMED.getReferencia());
				linha.setCodUsu(currentLinhaTFPNEWMED.getCodUsu());
				linha.setDtFimAquisitivo(currentLinhaTFPNEWMED.getDtFimAquisitivo());
				linha.setDtIniAquisitivo(currentLinhaTFPNEWMED.getDtIniAquisitivo());
				linha.setOrigem(currentLinhaTFPNEWMED.getOrigem());
				linha.setReflexivos(currentLinhaTFPNEWMED.getReflexivos());
				linha.setSequencia(currentLinhaTFPNEWMED.getSequencia());
				linha.setTipoMedia(currentLinhaTFPNEWMED.getTipoMedia());
				linha.setSalBaseMedia(currentLinhaTFPNEWMED.getSalBaseMedia());
				linha.setDoisPeriodos(currentLinhaTFPNEWMED.getDoisPeriodos());
				linha.setTresPeriodos(currentLinhaTFPNEWMED.getTresPeriodos());
				linha.setMelhor(currentLinhaTFPNEWMED.getMelhor());
				linha.setReflexivos(currentLinhaTFPNEWMED.getReflexivos());
				linha.setEhMediaEspecial(ehMediaEspecial ? "S" : "N");
				linha.setMesFerias(currentLinhaTFPNEWMED.getMesFerias());
				// equals also compares scale, so only a total equal to ZERO in both value and
				// scale is left out.
				if (!currentLinhaTFPNEWMED.getTotal().equals(BigDecimal.ZERO))  // nao grava medias nulas
					generatedTFPNEWMEDs.add(currentLinhaTFPNEWMED);
				currentLinhaTFPNEWMED = linha;
			}

			// The result is the plain sum of the per-event averages, each already rounded to two
			// decimals.
			result = result.add(mediaEvt);
		}

		// limpando
		acumulados.clear();
		acumulados = null;
		salbases.clear();
		salbases = null;
		
		return result;
	}
	
}
