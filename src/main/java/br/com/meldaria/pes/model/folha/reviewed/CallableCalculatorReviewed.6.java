/*
 * Recalculates one employee's earlier payrolls with a salary raised by a collective-agreement
 * adjustment, and books the increases as new events on the current payroll.
 * processaCalculoComplementar first works out one adjustment amount from agreement data: a
 * percentage of the prior base salary, possibly reduced by a proportional factor, a fixed ceiling
 * amount, a class minimum and an already paid anticipation. It then walks a window of up to twelve
 * references starting at the base date. For each stored payroll in a reference, it runs a nested
 * CallableCalculatorReviewed with the adjusted salary on a shared thread pool and waits for it.
 * Each event value that rose against the stored value becomes a difference event on the current
 * payroll and is accumulated in the context bases.
 */
package br.com.meldaria.pes.model.folha.reviewed;

import br.com.meldaria.f1.core.PayrollLogEntry;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.module.thread.ThreadPoolFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollItem;
import br.com.meldaria.pes.model.folha.PayrollResult;
import br.com.meldaria.pes.model.folha.domain.EventoFolhaComplementar;
import br.com.meldaria.pes.model.folha.domain.FuncionarioPK;
import br.com.meldaria.pes.model.folha.exceptions.ComplementarSemParametrosException;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.reviewed.providers.FuncionarioProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegraCalculoProvider;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.CalculoHelper;
import br.com.meldaria.pes.model.helpers.ReajusteSalarialHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs as a Callable returning a PayrollResult, so instances can be submitted to the executor
 * below, which is how the complementary step recalculates past payrolls with a fresh instance per
 * stored payroll.
 */
public class CallableCalculatorReviewed implements Callable<PayrollResult>, StatusSubject {
    /**
     * Static pool of 10 threads shared by every instance; nested complementary calculations are
     * submitted here and the submitting thread blocks on the Future until the nested run ends.
     */
    private static final ExecutorService executor = ThreadPoolFactory.createExecutor(new ThreadPoolFactory.Creator<ExecutorService>() {
        public ExecutorService create() {
            return Executors.newFixedThreadPool(10, tFactory);
        }
    });

	
    private boolean geraLog;
    /**
     * Set during the complementary step to whether the agreement spans several years and this is
     * not the employee's first year under it; it gates the removal and re-accumulation of events.
     */
    private boolean temAnosAnterioresComplementar = false;
    private BigDecimal codEmp;
    private BigDecimal codFunc;
    private BigDecimal codUsu;
    private BigDecimal codSind;
    /**
     * Running totals of provisions and discounts added during the complementary step; they start
     * at zero and only ever grow through the additions in this method.
     */
    private BigDecimal provComplementar = BigDecimal.ZERO;
    private BigDecimal descComplementar = BigDecimal.ZERO;

    private String tipFol;
    private String nomeUsu;
    private Timestamp referencia;
    private ContextoFolha ctx;
    private RegraCalculoProvider regraCalculo;
    private FuncionarioProvider funcionario;

    /**
     * Starts null and is passed as is to the FolhaUtils and ReajusteSalarialHelper lookups, while
     * the SQL below takes its connection from ctx instead.
     */
    private JdbcWrapper jdbc = null;

    private PayrollCalcParams params;
    /**
     * Turns each reference into the dd/MM/yyyy string that is both the REFERENCIA query parameter
     * and the nested payroll's datRef, and parses it back when the difference events are stamped.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Handed unchanged to every nested calculator created below.
     */
    private String payrollKey;

    /**
     * Works out the adjustment first, then loops over the references, so the amounts derived
     * before the loop apply unchanged to every recalculated reference.
     */
    private void processaCalculoComplementar(Payroll folha) throws Exception {

		 	// The agreement sequence and process are copied onto the payroll first because the
		 	// agreement, minimum salary and multi-year lookups below read them back from folha.
		 	folha.setSequenciaCnv(params.getSequenciaCnv());
			folha.setProcessoCnv(params.getProcessoCnv());
	    	
			JsonObject convencao = CalculoHelper.buscaConvencao(codSind, folha.getSequenciaCnv(), folha.getProcessoCnv());
			// The previous agreement is looked up by the current agreement's ANO and DTASSINATURA;
			// a non-null result marks the payroll as multi-year, which switches the adjustment
			// formula below.
			JsonObject cnvAnterior = CalculoHelper.buscaConvencaoAnterior(codEmp, codFunc, codSind, JsonUtils.getBigDecimal(convencao, "ANO"), JsonUtils.getTimestamp(convencao, "DTASSINATURA"));
			folha.setCnvMultiplosAnos(cnvAnterior != null);
			// When DTCALCDIFERENCASINI is present, these two dates replace the base date as the
			// start and length of the window of references.
			Timestamp dtCalcDiferencasIni = JsonUtils.getTimestamp(convencao, "DTCALCDIFERENCASINI");
			Timestamp dtCalcDiferencasFim = JsonUtils.getTimestamp(convencao, "DTCALCDIFERENCASFIM");
			 BigDecimal valorLimiteTeto = JsonUtils.getBigDecimal(convencao, "VALORLIMITETETO");
		 	 BigDecimal valorAplicadoDoTeto = JsonUtils.getBigDecimal(convencao, "VALORAPLICADOTETO");
		 	 BigDecimal salMinClasse = CalculoHelper.buscaSalMinClasseDaOcoDeReajuste(codEmp, codFunc, folha.getSequenciaCnv(), folha.getProcessoCnv());	 	 
			// busca API projetado após a data base feito pra calcular a proporção tbm
			 HashMap<String, BigDecimal> resultApiProjetadoAposDtBase = FolhaUtils.verificaFuncComApiProjetadoAposDtBase(jdbc, codEmp, codFunc, params.getDataBaseTimestamp());
			 // Keys missing from the result count as zero, so funcApiAposDtBase is true only for a
			 // positive diasApiAposDtBase. It then moves the salary reference back one step, keeps
			 // only API indemnity events and scales their differences by days.
			 BigDecimal diasApiAposDtBase = BigDecimalUtil.getValueOrZero( resultApiProjetadoAposDtBase.get("diasApiAposDtBase"));
			 BigDecimal diasAviso = BigDecimalUtil.getValueOrZero( resultApiProjetadoAposDtBase.get("diasAviso"));
			 Boolean funcApiAposDtBase =  diasApiAposDtBase.compareTo(BigDecimal.valueOf(0)) > 0 ? true : false;
			Timestamp dtbas = params.getDataBaseTimestamp();
	    	Timestamp dtRefReajuste = params.getDataReajuste(); 
			Timestamp dtRefSalBase = params.getDtRefSalBase();
			BigDecimal percCnv = params.getPercCnv();

			// The proportional factor multiplies the percentage directly. For example, percCnv 6
			// with factor 0.5 becomes 3, unless the rule asks for the full period.
			BigDecimal percCnvProporcional = ReajusteSalarialHelper.getPorcentagemProporcional( jdbc,  dtbas , codEmp,codFunc, codSind);

			boolean usaPercCheio = regraCalculo.usaPeriodoCheioComplementar(); 
			if (usaPercCheio == false && percCnvProporcional != null) {
				percCnv = percCnv.multiply(percCnvProporcional);
			}

			//trata quando tem antecipação de mesma data base
			Timestamp dataAntecipacao = FolhaUtils.getDataAntecipacao(jdbc, dtbas, dtRefReajuste, codEmp, codFunc);
			// Prior salary reference; when both the salary reference and the anticipation fall on
			// the base date, it is moved one step back with dataAdd so the salary read predates
			// the anticipation.
			Timestamp refe = dtRefSalBase;

			if (dataAntecipacao != null) {

				if (dtRefSalBase.compareTo(dtbas) == 0 && dataAntecipacao.compareTo(dtbas) == 0) {
					refe = TimeUtils.dataAdd(dtbas, -1, 2);
				}

			}
			BigDecimal salBaseAnterior = FolhaUtils.getSalarioBaseHistoricoFunc(codEmp, codFunc,  funcApiAposDtBase ? TimeUtils.dataAdd(refe, -1, 2):refe );
			BigDecimal salarioAntecipacao = BigDecimal.ZERO;
			BigDecimal valorAjustado = BigDecimal.ZERO;
			BigDecimal valorAntecipacao = BigDecimal.ZERO;
			BigDecimal percentualAjustado = percCnv;
			// Stays false when the agreement has no ceiling value.
			boolean ehMaiorTeto = (valorLimiteTeto != null) && salBaseAnterior.compareTo(valorLimiteTeto) > 0;

			// With no percentage, the adjustment and anticipation stay zero and the loop below
			// recalculates with unadjusted salaries.
			if (percCnv != null) {
				
					// In a multi-year agreement the adjustment is whatever raises the current
					// salary to the previous agreement's salary plus the percentage. For example,
					// 1900 at 5% gives 1995, minus a current 2000 gives -5. Otherwise it is simply
					// salary times percentage, for example 2000 at 5% gives 100.
					if (folha.getCnvMultiplosAnos()) 
						{
						BigDecimal salBaseTFPBAS = FolhaUtils.getSalarioTFPBAS(codEmp, codFunc, JsonUtils.getString(cnvAnterior, "PROCESSO"), JsonUtils.getBigDecimal(cnvAnterior, "SEQUENCIA"));
						valorAjustado =  salBaseTFPBAS.multiply(percCnv.divide(BigDecimal.valueOf(100),10, RoundingMode.HALF_EVEN)).add(salBaseTFPBAS).subtract(salBaseAnterior);
					} else {
						valorAjustado = salBaseAnterior.multiply(percCnv.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN));
					}
					// aplica o límite teto se existir
					if(ehMaiorTeto){
						// Above the ceiling the percentage result is discarded and replaced by the
						// fixed applied amount times the proportional factor.
						valorAjustado = valorAplicadoDoTeto.multiply(percCnvProporcional);
					}

					// salario resultante menor que o minimo
					boolean ehMenorSalMin = salBaseAnterior.add(valorAjustado).compareTo( salMinClasse) < 0;
					if(ehMenorSalMin){
						valorAjustado = salMinClasse.subtract(salBaseAnterior);
						valorAjustado = BigDecimalUtil.max(valorAjustado, BigDecimal.ZERO);
						percentualAjustado = valorAjustado.divide(salBaseAnterior,10, RoundingMode.HALF_EVEN);
						percentualAjustado = percentualAjustado.multiply(BigDecimal.valueOf(100));
					}
					
					// An anticipation already paid part of the raise. Its size is the salary
					// change from the step before the anticipation to the anticipation reference,
					// and it is subtracted and floored at zero. For example, 100 minus (2060 -
					// 2000) gives 40, which is about 1.94% of 2060.
					if(dataAntecipacao != null){
						BigDecimal salarioMesBase = FolhaUtils.getSalarioHFU(jdbc, TimeUtils.dataAdd(dataAntecipacao, -1, 2), codEmp, codFunc);

						// Without a history salary one step before the anticipation there is
						// nothing to measure the anticipation against, so the whole step fails
						// with PES_E01438.
						if(salarioMesBase == null){
							throw (Exception)SKError.registry(TSLevel.ERROR, "PES_E01438", new Exception("É necessário existir registro no Histórico do Funcionário na referência da DATA BASE e na referência que foi feita a antecipação"));
						}
						salarioAntecipacao = FolhaUtils.getSalarioHFU(jdbc, dataAntecipacao, codEmp, codFunc);
						valorAntecipacao = salarioAntecipacao.subtract(salarioMesBase);
						valorAjustado = valorAjustado.subtract(valorAntecipacao);

						valorAjustado = BigDecimalUtil.max(valorAjustado, BigDecimal.ZERO);
						percentualAjustado = valorAjustado.divide(salarioAntecipacao, 10, RoundingMode.HALF_EVEN);
						percentualAjustado = percentualAjustado.multiply(BigDecimal.valueOf(100));
					}

			}
			
		// Rounding type and factor come from the monthly-paid keys or the other keys, depending on
		// the employee.
		boolean ehMensalista = funcionario.ehMensalista();
			
			JsonObject confArredondamentoReajuste = ReajusteSalarialHelper.getConfArredRegra(codSind);
			String tipoArrd = JsonUtils.getString(confArredondamentoReajuste, ehMensalista ? "TIPOARRDMEN" : "TIPOARRD");
			int fatorArrd = JsonUtils.getInt(confArredondamentoReajuste, ehMensalista ? "FATORARRDMEN" : "FATORARRD");

			// processa alterações retroativas para calculos complementares 
			int qtdMesesPraTras = (int) TimeUtils.getDifferenceInMonths(dtbas, dtRefReajuste) - 1; 
			
		
		
			if (dtCalcDiferencasIni != null) {
				 qtdMesesPraTras = (int) TimeUtils.getDifferenceInMonths(dtCalcDiferencasIni, dtCalcDiferencasFim);
			}
			if (qtdMesesPraTras >= 12) {
				qtdMesesPraTras = 11;
			}
			// Per event code, the last sequence given to an inserted difference event, so repeated
			// codes across references get increasing sequences.
			HashMap<BigDecimal, BigDecimal> sequenciaEventos = new HashMap<>();
			int mes = 0;
			temAnosAnterioresComplementar = ReajusteSalarialHelper.ehConvencaoMultiplosAnos(codSind.toString(), folha.getSequenciaCnv(),  folha.getProcessoCnv()) &&
				!ReajusteSalarialHelper.ehPrimeiroAnoFunc(codEmp, codFunc, codSind.toString(), folha.getSequenciaCnv(), folha.getProcessoCnv());
			// Only multi-year agreements past the first year clear and re-accumulate events. The
			// current events then seed the totals, counting any base other than "N", whereas later
			// differences count only base "S".
			if (temAnosAnterioresComplementar) {

				// remove eventos existentes
				removerEventosExistentesRegraComplementar();
				// acumula todos os eventos da folha atual nas bases de todos os eventos
				acumularEventosPassadosNasBases(folha, sequenciaEventos);

				// calcula valores das variaveis 
				for (PayrollItem evt : folha.getEventos()) {
					if (evt.getTipoEve() == 1 && !"N".equals(evt.getBaseLiquido())) {
						if (ehCalculoComplementar()) {
							provComplementar = provComplementar.add(evt.getValEve());
						}
					} else if (evt.getTipoEve() == -1 && !"N".equals(evt.getBaseLiquido())) {
						if (ehCalculoComplementar()) { 
							descComplementar = descComplementar.add(evt.getValEve());
						}
					}
				}
			}

			// Transfers are keyed by reference Timestamp, so a month uses another company or
			// employee only when its computed reference equals a key exactly.
			HashMap<Timestamp, FuncionarioPK> funcionariosTransferidos = new HashMap<Timestamp, FuncionarioPK>();
			// Função para pegar o histórico das transferências. 
			CalculoHelper.buscaFuncionariosTransferidos(funcionariosTransferidos, codEmp,  codFunc, dtbas, referencia);
			// processa alterações retroativas para calculos complementares 
			while (mes <= qtdMesesPraTras) {
		
			    // Defaults to the employee being calculated; a transfer recorded for the month
			    // overrides both codes.
			    BigDecimal codFuncComplementar = codFunc , codEmpComplementar = codEmp;
			    Timestamp referenciaComplementar = TimeUtils.dataAdd(dtbas, mes, 2);
	
			    if (dtCalcDiferencasIni != null) {
			    	referenciaComplementar = TimeUtils.dataAdd(dtCalcDiferencasIni, mes, 2);
				}
	
			    // Only references strictly before the adjustment reference are recalculated, but
			    // mes still advances at the end of every pass.
			    if (referenciaComplementar.compareTo(dtRefReajuste) < 0) {
					if(funcionariosTransferidos.size() > 0){
						FuncionarioPK funcTransferido = funcionariosTransferidos.get(referenciaComplementar);
	
						if (funcTransferido != null) {
							codFuncComplementar = funcTransferido.getCodFunc();
							codEmpComplementar= funcTransferido.getCodEmp();
						}
					}

					// With API projected after the base date, the first pass reads one step before
					// the base date.
					if(funcApiAposDtBase &&  mes == 0)
					{
						referenciaComplementar =  TimeUtils.dataAdd(dtbas, mes - 1, 2);
					}
	
					BigDecimal diasTrabalhados = BigDecimal.valueOf(30);
					// The suspension or reduction lookup covers the span from the reference to one
					// step later; a non-null result switches the salary to the prorated value
					// below.
					JsonObject funcTemSuspOuReducao = CalculoHelper.funcTemSuspOuReducaoNaRef(codEmpComplementar, codFuncComplementar, referenciaComplementar, TimeUtils.dataAdd(referenciaComplementar, 1, 2));
	
			        // Month salary plus the adjustment; with API projected it always reads the
			        // shifted prior reference instead of the month's own.
			        BigDecimal salBaseComplementar = FolhaUtils.getSalarioBaseHistoricoFunc(codEmpComplementar, codFuncComplementar, 
			        		funcApiAposDtBase ? TimeUtils.dataAdd(refe, -1, 2) : referenciaComplementar).add(valorAjustado); 
	
			        boolean calcResiduoAdm =regraCalculo.calculaResiduoAdmissao();
			        boolean calcResiduo =regraCalculo.calculaResiduoAfastamento();
			        boolean calcResiduoResc =regraCalculo.calculaResiduoRescisao();
			        boolean booAfastaOk = false;
			        Timestamp datAdm = funcionario.dataAdmissao();
	
	
			        // The day count is derived from the current payroll's referencia and type, not
			        // from the month being recalculated, and booAfastaOk is always passed as
			        // false.
			        int ultimoDia =calculaUltimoDia(referencia, tipFol, datAdm, calcResiduoAdm, calcResiduo, calcResiduoResc, booAfastaOk);
			        // References before the anticipation still lack it in their history salary,
			        // and the adjustment had it subtracted, so it is added back to give the full
			        // raise.
			        salBaseComplementar = salBaseComplementar.add(dataAntecipacao != null && referenciaComplementar.compareTo(dataAntecipacao) < 0 ? valorAntecipacao: BigDecimal.ZERO);
	
					 // CALCULO PROPORCIONAL DO SALBASE PARA O CÁLCULO COMPLEMENTAR
	
					if(funcTemSuspOuReducao != null){
						BigDecimal salBase = BigDecimal.ZERO;
						if(JsonUtils.getBigDecimal(funcTemSuspOuReducao, "SALBASE") != null) {
							salBase = JsonUtils.getBigDecimal(funcTemSuspOuReducao, "SALBASE");
						}
			            if(JsonUtils.getBigDecimal(funcTemSuspOuReducao, "DIASTRAB") != null) {
							diasTrabalhados = JsonUtils.getBigDecimal(funcTemSuspOuReducao, "DIASTRAB");
						}
	
						if(diasTrabalhados.compareTo(BigDecimal.ZERO) != 0){
							salBase = salBase.multiply(diasTrabalhados).divide(BigDecimal.valueOf(ultimoDia), 10, RoundingMode.HALF_EVEN);
						}
						else
						{
							salBase = BigDecimal.ZERO;
						}
	
			        	salBaseComplementar = salBase.add(valorAjustado).add(dataAntecipacao != null && referenciaComplementar.compareTo(dataAntecipacao) < 0 ? valorAntecipacao : BigDecimal.ZERO);
			        }
	
					// Type C calls arredondaValor with mode 1 and type B with mode 0, and any
					// other type only rounds to two decimals half-even.
					if ("C".equals(tipoArrd)) {
						salBaseComplementar = ReajusteSalarialHelper
								.arredondaValor(salBaseComplementar, fatorArrd, 1).setScale(
										2, RoundingMode.HALF_EVEN);
					} else if ("B".equals(tipoArrd)) {
						salBaseComplementar = ReajusteSalarialHelper
								.arredondaValor(salBaseComplementar, fatorArrd, 0).setScale(
										2, RoundingMode.HALF_EVEN);
					} else {
						salBaseComplementar = salBaseComplementar.setScale(2,RoundingMode.HALF_EVEN);
					}
	
					
				    // Overwritten on every processed reference, so the payroll keeps the salary of
				    // the last one.
				    folha.setSalBaseComplementar(salBaseComplementar);
	
					 // RECALCULA AS FOLHAS DA REFERÊNCIA E SOMA A DIFERENÇA DOS EVENTOS NA FOLHA ATUAL
	
					if(referenciaComplementar.compareTo(dtRefReajuste) != 0)
		            {
		    
			    		String ref = sdf.format(referenciaComplementar);
			    	
			    		NativeSql sql = null;
			    		NativeSql sql2 =null ; 
					   ResultSet rs = null;
		    	       
		    	        try {
		    				sql = new NativeSql(ctx.getJdbc());
		    				// Every stored payroll type except 'A' for this employee and reference
		    				// is recalculated, one pass of the inner loop per row.
		    				sql.appendSql("SELECT SALBASE,TIPFOLHA,DTPAGAMENTO,PARAMETROS, RECALCULA, STATUS, DTALTER FROM TFPBAS WHERE TIPFOLHA<>'A' AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA");
		    				sql.setReuseStatements(true);
	
		    				sql.setNamedParameter("CODEMP", codEmpComplementar);
		    				sql.setNamedParameter("CODFUNC", codFuncComplementar);
		    				sql.setNamedParameter("REFERENCIA", ref);
		    			
		    				
	
			    		// The event query is prepared once per reference and rebound for each
			    		// payroll type with cleanParameters before reuse.
			    		sql2 = new NativeSql( ctx.getJdbc());
				    	
				    	sql2.setReuseStatements(true);

					    sql2.appendSql("SELECT FOL.CODEVENTO ");
					    sql2.appendSql(",FOL.VLREVENTO ");
					    sql2.appendSql(",FOL.INDICE ");
					    sql2.appendSql(",FOL.SEQUENCIA ");
					    sql2.appendSql(",EVE.TIPEVENTO ");
					    sql2.appendSql(",EVE.CODEVEFLFER ");
					    sql2.appendSql(",EVE.CODEVEFLRES ");
					    sql2.appendSql(",EVE.CODEVECOMPLEMENTO ");
					    sql2.appendSql(",EVE.INDENIZACAOAPI ");
					    sql2.appendSql(",(SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO = EVE.CODEVECOMPLEMENTO) AS DESCREVECOMP ");
					    sql2.appendSql("FROM TFPFOL FOL ");
					    sql2.appendSql("INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO ");
					    sql2.appendSql("WHERE FOL.CODEMP = :CODEMP ");
					    sql2.appendSql("AND FOL.CODFUNC = :CODFUNC ");
					    sql2.appendSql("AND FOL.REFERENCIA = :REFERENCIA ");
					    sql2.appendSql("AND FOL.TIPFOLHA = :TIPFOLHA ");
	
		    	
		    	        
	
		    				rs = sql.executeQuery();
		    				
		    				while (rs.next()) {
		    					System.out.println("[CALC. COMPLEMENTAR] Iniciando cálculo de folha " +rs.getString("TIPFOLHA") +  " na referência "+ ref + " para o funcionário "+ codEmpComplementar.toString()+ ":" +codFuncComplementar.toString());
				        
								Payroll auxpayroll = new Payroll();
								auxpayroll.setCodEmp(codEmpComplementar);
				        		auxpayroll.setCodFunc(codFuncComplementar);
				        		auxpayroll.setCodUsu(codUsu);
				        		
				        		String dtPagto = rs.getString("DTPAGAMENTO");
				        		auxpayroll.setDatPagto(dtPagto);
				        		
				        		auxpayroll.setDatRef(ref);
				        		
				        		JsonObject params = new JsonObject();
			        		
				        		JsonParser parser = new JsonParser();
				        		
				        		// The stored PARAMETROS JSON is preferred; without it the
				        		// variables are rebuilt for the reference and payroll type, and an
				        		// empty result stops everything with PES_E01607.
				        		if (rs.getString("PARAMETROS") != null) {
										params = parser.parse(rs.getString("PARAMETROS")).getAsJsonObject();
								} else {
		        			// PARÂMETROS			
			        				params = FolhaUtils.getVariaveisCalculoG(ctx.getJdbc(), codEmpComplementar, codFuncComplementar, TimeUtils.clearTime( TimeUtils.buildTimestamp(ref)), rs.getString("TIPFOLHA"));
		        		
								}
		        	
		
				        		if(params == null || params.isJsonNull() || JsonUtils.isEmpty(params)){
				        			throw (ComplementarSemParametrosException) SKError.registry(TSLevel.ERROR, "PES_E01607", new ComplementarSemParametrosException( codEmpComplementar, codFuncComplementar, ref ));
				        		}						
						
				        		auxpayroll.setParams(params);						
				        	
				        		auxpayroll.setRecalcula(rs.getString("RECALCULA"));
				        		auxpayroll.setStatus(rs.getBigDecimal("STATUS"));
				        		auxpayroll.setDtAlter(rs.getTimestamp("DTALTER"));
		    	        	
		    	        		auxpayroll.setTipFolha(rs.getString("TIPFOLHA"));
		    	        	
		    	        	    
		    	        	
		    	        		ArrayList<Payroll> auxarray = new ArrayList<Payroll>(1);
		    	        	
		    	        		auxarray.add(auxpayroll);
				        	
		    	   	
				        		// Writes the field rather than the local params, so the field's
				        		// payroll type ends up as the last type recalculated.
				        		this.params.setTipFol(auxpayroll.getTipFolha());
	
				        		CallableCalculatorReviewed cc = null;
		    	   	         
							try
							{
								sql2.cleanParameters();
								sql2.setNamedParameter("CODEMP", codEmpComplementar);
								sql2.setNamedParameter("CODFUNC", codFuncComplementar);
								sql2.setNamedParameter("REFERENCIA", ref);
								sql2.setNamedParameter("TIPFOLHA", auxpayroll.getTipFolha());

								ResultSet rs2 = null;
								// Previously calculated events are keyed "code:sequence" with the
								// sequence normalized by getSequenciaFol, the same key used to
								// match the new events below. Read errors are printed and the map
								// is used as far as it was filled.
								HashMap<String, EventoFolhaComplementar> evtsOld = new HashMap<>(30);
								try
									{
										rs2 = sql2.executeQuery();

										while (rs2.next()) {
											BigDecimal codEvento = rs2.getBigDecimal("CODEVENTO");
											BigDecimal vlrEvento = rs2.getBigDecimal("VLREVENTO");
											BigDecimal indEvento = rs2.getBigDecimal("INDICE");
											int tipEvento = rs2.getInt("TIPEVENTO");
											int seqEvento = FolhaUtils.getSequenciaFol(BigDecimalUtil.getValueOrZero(rs2.getBigDecimal("SEQUENCIA")), auxpayroll.getTipFolha(), false).intValue();

											EventoFolhaComplementar evento = new EventoFolhaComplementar(codEvento, vlrEvento, indEvento, tipEvento, seqEvento);
											evento.setCodEventoComplementar(rs2.getBigDecimal("CODEVECOMPLEMENTO"));
											evento.setDescrEventoComplementar(rs2.getString("DESCREVECOMP"));
											// APIPROJETADO
											evento.setIndenizacaoApi("S".equals(rs2.getString("INDENIZACAOAPI")));
									
		
											evtsOld.put(evento.getCodEvento() + ":" + evento.getSeqEvento(), evento);

											// An event flagged "S" in CODEVEFLFER is marked as not
											// using the payroll event, which excludes it from the
											// differences below.
											evento.setUsaEventoFolha(!"S".equals(rs2.getString("CODEVEFLFER")));
										}

									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
									finally
									{
										if (rs2 != null) {
											rs2.close();
										}
										rs2 = null;
									}

								HashSet<BigDecimal> codsEvtsOld = new HashSet<>(30);
								for ( Map.Entry<String, EventoFolhaComplementar> evt : evtsOld.entrySet() ) 
									codsEvtsOld.add( evt.getValue().getCodEvento() );

								// When neither event 1 nor event 9010 was stored and the employee
								// has a suspension or reduction, events from FPEVTSUSREDCOMP
								// (split on commas with surrounding spaces) get zero-valued
								// baseline entries under sequence 0. Codes 1 and 9010 are added to
								// that list when missing from evtsOld.
								if( !codsEvtsOld.contains( BigDecimal.valueOf(1) ) && !codsEvtsOld.contains( BigDecimal.valueOf(9010) ) && funcTemSuspOuReducao != null)
								{
									List<String> evtsSuspRedComplementar = new ArrayList<String>();

									String paramEvtsSuspRedComplementar = MGECoreParameter.getParameterAsString("FPEVTSUSREDCOMP");

									if( paramEvtsSuspRedComplementar != null && !paramEvtsSuspRedComplementar.isEmpty() )
										evtsSuspRedComplementar = new ArrayList<String>(Arrays.asList(paramEvtsSuspRedComplementar.split("\\s*,\\s*")));//atualiza event default
									
									if( !evtsOld.containsKey("1") )
										evtsSuspRedComplementar.add("1");
									if( !evtsOld.containsKey("9010") )
										evtsSuspRedComplementar.add("9010");
									
									for( String codEvento : evtsSuspRedComplementar ) {
										codEvento = codEvento.trim();

										JsonObject evtData = CalculoHelper.buscaDadosEvento(new BigDecimal(codEvento));

										evtsOld.put(
											codEvento + ":" + "0"
											, new EventoFolhaComplementar(
												new BigDecimal(codEvento)
												, BigDecimal.valueOf(0)
												, BigDecimal.valueOf(0)
												, JsonUtils.getInt(evtData, "TIPEVENTO")
												, 0
											)
										);
									}

								}	

								// Nested parameters start from the stored ones and add the
								// complementary and recalculation flags, the injected salary, the
								// adjusted percentage, rounding, user, and the employee possibly
								// taken from a transfer.
								PayrollCalcParams pparams = PayrollCalcParams.fromJson(params);
								pparams.setCalculoComplementar(true);
								pparams.setRecalc(true);
								pparams.setInjectedSalbas(salBaseComplementar);
		    	        
								pparams.setCodUsu(codUsu);
								pparams.setNomeUsu(nomeUsu);
								pparams.setGeraLog(geraLog);
					
								pparams.setPercCnv(percentualAjustado);
								pparams.setTipoArrd(tipoArrd);
								pparams.setFatorArrd(fatorArrd);
							
							  pparams.setCodEmp(codEmpComplementar);
					          pparams.setCodFunc(codFuncComplementar);
					          pparams.setInjectedCodSind(regraCalculo.getCodSind());
					          
					          if (funcTemSuspOuReducao != null) {
					            pparams.setFuncTemSuspOuReducao(true);
					          }
							  
								// A non-empty tipoResc in the stored parameters loads rescission
								// parameters into the nested run.
								String tipoResc = FolhaUtils.getStringOrEmpty(JsonUtils.getString(params, "tipoResc"));
								if (!"".equals(tipoResc)) {									
										BibliotecaFolha.carregarParametrosRescisao(pparams, tipoResc);
									}

							

		    	   	           //########################################################
		    	   	           //############## INICIA CALCULO DA FOLHA
		    	   	           //########################################################
		    	   			  
		    	   	            System.out.println("[CALC. COMPLEMENTAR] Callable iniciado");
		    	   				// The nested run gets the single stored payroll and the old
		    	   				// events, and get() waits for it so that auxpayroll holds the
		    	   				// recalculated events before they are compared. A failure there is
		    	   				// printed and the reference's differences are skipped.
		    	   				cc = new CallableCalculatorReviewed(auxarray, pparams, 0, payrollKey);
		    	   				cc.setListaEventosAntigos(evtsOld);
		    	   				Future<PayrollResult> fut = executor.submit(cc);
			    	   	          
			    	   	        fut.get();

			    	   	        System.out.println("[CALC. COMPLEMENTAR] Callable finalizado");
			
		    	        		// Logs from the nested run are copied onto the current payroll
		    	        		// tagged with the reference.
		    	        		for (PayrollLogEntry entry : auxpayroll.getLogs()) {
		    	        			folha.addLog(entry,ref);
		    	        		}
			        		
		    	        		//Verifica a diferença entre os eventos antigos que ja foram calculados e os novos valores
		    	        		//calcula delta de eventos (historicos - novos) e soma-os nas bases (os proventos) e nos
		    	        		//seus respectivos eventos de estorno (os descontos)
		    	        		for (PayrollItem evt : auxpayroll.getEventos()) {
		    	        			
		    	        			// Only events stored under the same code and sequence and
		    	        			// using the payroll event produce a difference, and with API
		    	        			// projected only indemnity events.
		    	        			EventoFolhaComplementar eventoOld = evtsOld.get(evt.getCodEve().toString() + ":" + evt.getSeqEve());
		    	        			
		    	        			//cria eventos com sequencia maior apenas se existir na folha
		    	        			if( eventoOld == null || !eventoOld.isUsaEventoFolha() || (funcApiAposDtBase && !eventoOld.isIndenizacaoApi()) )
		    	        			{
		    	        				continue;
		    	        			}
		    	        		
		    	        			BigDecimal vlr =  eventoOld.getVlrEvento();
		    	        		
		    	        			// Events whose type is neither 1 nor -1 never generate a
		    	        			// difference.
		    	        			if (evt.getTipoEve() == 0) {
		    	        				continue;
		    	        			}

		    	        			if (vlr == null) 
		    	        				System.out.println("[EventoValorNulo] " + evt.getCodEve());
					    	   
		    	        			// Only increases are booked, for example old 1000 and new 1050
		    	        			// give 50; equal or lower values are dropped.
		    	        			if (vlr != null && evt.getValEve().compareTo(vlr) > 0 ) {
			    						evt.setCodOrigEve(evt.getCodEve());

			    						// The event is moved to its complementary code when one is
			    						// configured and there is no suspension or reduction,
			    						// after the original code has been saved.
			    						if(eventoOld.getCodEventoComplementar() != null && !(funcTemSuspOuReducao != null) )
			    						{
			    							evt.setCodEve(eventoOld.getCodEventoComplementar());
			    							evt.setDescEve(eventoOld.getDescrEventoComplementar());
			    						}

			    						evt.setValEve(evt.getValEve().subtract(vlr)); 
			    						if(funcApiAposDtBase && eventoOld.isIndenizacaoApi())
			    						{
			    							// The API indemnity difference is scaled by days after
			    							// the base date over notice days, for example 90 times
			    							// 10 over 30 gives 30.
			    							evt.setValEve(evt.getValEve().divide(diasAviso,10, RoundingMode.HALF_EVEN).multiply(diasApiAposDtBase));
			    						}
						    	        	
			    						evt.setVlrOriEve(eventoOld.getVlrEvento());
			    						evt.setIndOrigEve(eventoOld.getIndEvento());
			    						evt.setTipFolOrig(auxpayroll.getTipFolha());
			    						evt.setSeqOrigEve(eventoOld.getSeqEvento());
			    						evt.setDtRefOrig(new Timestamp(sdf.parse(auxpayroll.getDatRef()).getTime()));
							    	        
			    					//seta novo sequência de evento se necessário
			    					BigDecimal sequencia = BigDecimal.ZERO;
			    					// The first difference for a code gets sequence 0 and each
			    					// later one the previous value plus one.
			    					if(sequenciaEventos.get(evt.getCodEve()) != null)
			    					{
			    						sequencia = sequenciaEventos.get(evt.getCodEve()).add( BigDecimal.ONE );
			    					}
			    					sequenciaEventos.put(evt.getCodEve(), sequencia);
			    					evt.setSeqEve(sequencia.intValue());
				 
					
		    						if (evt.getTipoEve() == 1 && evt.getBaseLiquido().equals("S")) {
		    							provComplementar = provComplementar.add(evt.getValEve());								
		    						}
		    					
		    						if (evt.getTipoEve() == -1 && evt.getBaseLiquido().equals("S")) {
		    							descComplementar = descComplementar.add(evt.getValEve());
		    						}
		    						folha.addEvento(evt);
		    						
		    						// Discounts are accumulated in the bases as negative values
		    						// and provisions as positive ones.
		    						BigDecimal vlrAcum = (evt.getTipoEve() == -1) ? evt.getValEve().multiply(BigDecimal.valueOf(-1)) : evt.getValEve();
		    						ctx.acumulaNasBasesDoEvento(evt.getCodEve().intValue(), vlrAcum,!"N".equals(evt.getBaseLiquido()), evt.getIncSobreMedias());
			    	        		}
		    	        			
		    	        		}
			        		} catch (Exception e) {
			        			e.printStackTrace();
			        			
			        		}finally{
			        			// The nested calculator is released after each stored payroll,
			        			// whether it succeeded or not.
			        			if (cc != null) {
			        				cc.releaseResources();
			        				cc = null;
			        				}
	    	             		}
		    	   	     }
		    	   	} catch (ComplementarSemParametrosException e) {
		    			e.printStackTrace();
						throw e;
		    		} catch (Exception e) {
		    			e.printStackTrace();
		    			throw (Exception)SKError.registry(TSLevel.ERROR, "PES_E00089", new Exception("Falha ao processar folha " + codEmp + "|" + codFunc + "|" + referencia + ", durante o cálculo da folha complementar"));
		    		} finally {
		    	        	
		    	        	// Result set and both statements are released after every reference,
		    	        	// whatever the outcome.
		    	        	if (rs != null) rs.close(); rs = null;
		    	            if (sql != null) NativeSql.releaseResources(sql); sql = null;
		    	            if (sql2 != null) NativeSql.releaseResources(sql2); sql2 = null;
		    	   	}
		        }

		    }

	        // Advances even when the reference was skipped, so the pass count is set by the window
	        // alone.
	        mes++;
		}
	}
}
