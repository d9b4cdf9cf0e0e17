/*
 * Builds the DIRF text records for each selected company or, when the demonstrative flag is set,
 * per-CPF income statements (ComprovanteRendimentos) that are stored and returned as JSON.
 * initialize opens the session and connection and prepares every query and provider, and it has to
 * run before processa. processa walks each company, then each employee, sending employees either
 * down the general path or into the RRA, PLR and 3533 maps by receipt code. Those maps are flushed
 * after the employee loop, followed by the SCP, health-plan and complementary records. Every
 * record goes through montaRegistro, which evaluates layout formulas against data providers
 * registered on one shared formula interpreter; destroy closes the queries, the connection and the
 * session.
 */
package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.ResultSetTypeProvider;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.PayrollFormulaManager;
import br.com.meldaria.pes.model.folha.exceptions.FalhaAoInicializarProcessadorGuiaException;
import br.com.meldaria.pes.model.folha.guias.dirf.provider.DadosDependenteProvider;
import br.com.meldaria.pes.model.folha.guias.dirf.provider.DadosDetalheProvider;
import br.com.meldaria.pes.model.folha.guias.dirf.provider.DadosEmpresaProvider;
import br.com.meldaria.pes.model.folha.guias.dirf.provider.DadosFuncionarioProvider;
import br.com.meldaria.pes.model.folha.guias.dirf.provider.RendimentosRecebidosProvider;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ProcessadorGuiaDIRF extends ProcessadorGuia {
   /**
    * Generation options given to the constructor. anoBase, the exemption limits, natureza,
    * codigoFtm and the other values are read from it when needed rather than copied. The only
    * exceptions are the boolean flags that the constructor copies into fields.
    */
   private GuiaParams params;
   /**
    * Selected company codes. getCodEmps joins them into strEmps, and initialize rejects an empty
    * array before any query runs.
    */
   private BigDecimal[] codEmps;
   /**
    * Starts at -1, so VARS.EVENTODPD13 holds -1 when the TFPEVE query in initialize returns no
    * row. Only the CODEVENTO of the first returned row is kept.
    */
   private BigDecimal codEveDep13 = new BigDecimal(-1);
   private Timestamp dataInicio;
   private Timestamp dataFim;
   /**
    * Copied from params.natureza in initialize. When it is positive, posicionarDetalhes looks up
    * details only for origin FIN instead of FOL, and dadosDetalhe and dadosFuncionario receive it
    * as their nature filter.
    */
   private int codNatureza;
   private int vinculo;
   private int cbo;
   /**
    * Chooses calculation-based queries (quePensaoCalculo, quePrevidenciaCalculo) over accumulated
    * ones, and changes how processa gates an employee on validarCalculo.
    */
   private boolean popPeloCalculo;
   /**
    * When false, gerarDetalheCamposCalculados leaves pension rows whose BASEINFREND is G out of
    * the PENSIONISTAS totals.
    */
   private boolean popPensaoDecTerceitoINF;
   /**
    * When false, prepararSQL removes the IRRF-tagged section of quePlanoEvento, and
    * dadosDependente is initialised with the negated flag.
    */
   private boolean popDespMedicaDpd;
   /**
    * Read once from the FPINSSRRAFOLCPL parameter, and true only when that parameter is "S". When
    * true, processaDadosRRA loads the complementary-payroll values of each RRA beneficiary through
    * carregarRRAFolCPL.
    */
   private boolean paramFPINSSRRAFOLCPL;
   /**
    * Bucket flags. processa clears all four per company, and each processaDados* method sets the
    * one for its own bucket. montaComprovanteRendimentos reads booRRA and booPLR to pick target
    * fields, and VARS exposes the flags as REGRRA, REGPLR, REG3533 and RRACPL.
    */
   private boolean booRRA;
   private boolean booPLR;
   private boolean boo3533;
   private boolean booRRACPL;
   /**
    * The popularPrevidencia* methods set these when a positive event value is seen for the
    * category, and popularPrevidenciaComplementar clears them per employee. registrarPrevidencia
    * writes one record chosen in the priority order RTPP, RTFA, then RTSP or RTEP.
    */
   private boolean booRTPP;
   private boolean booRTFA;
   private boolean booRTSP;
   private boolean booRTEP;
   /**
    * validarDadosPensao sets this to true when a CPF has dependents but the filtered dependent
    * count is zero. processaDadosRRA is the only place that sets it back to false. It gates record
    * 52 (INFPA) and decides whether pensioner names are written or replaced with "SEM DADOS".
    */
   private boolean booIdentificaPensao;
   private boolean booIdentificaPensaoCPL;
   /**
    * True when an event of the current employee maps to a complementary pension entity whose CNPJ
    * and name are both filled. It is published as VARS.IDENTIFICAPREVCOMPL and gates record 51
    * (INFPC).
    */
   private boolean booIdentificaPrevCPL;
   /**
    * When true, montaRegistro passes each accepted line to montaComprovanteRendimentos instead of
    * the output queue, and processa persists the comprovantes and builds the docs JSON at the end
    * of each company.
    */
   private boolean ehDemonstrativoIR;
   /**
    * posicionarDetalhes sets this to true on every non-FIN lookup. In processa it lets an employee
    * through the gate when records are not populated by calculation.
    */
   private boolean booValidaAcu;
   /**
    * SQL expression that sums the twelve monthly ACU columns, with NVL or ISNULL depending on the
    * dialect. It replaces the ACUMULADOS marker in queValidaAcu.
    */
   private String strAcum;
   /**
    * Selects events flagged BASEINFREND = 'V'. initialize keeps only the first CODEVENTO of the
    * result.
    */
   private String queryQueEveDep13;
   private String strEmps;
   /**
    * CODFUNC strings taken from funcionarios. They are passed to the detail and RRA providers so
    * these load only the selected employees.
    */
   private List<String> codigoFuncs;
   private String strZero;
   /**
    * Receipt codes compared with each employee's CODRECEITA in processa to pick a processing
    * bucket. The RRA and PLR codes also go into the providers built for those buckets.
    */
   private final BigDecimal cRendimentosAcumulados;
   private final BigDecimal cPLR;
   private final BigDecimal cAposentaPensao;
   private final BigDecimal cAutonomo;
   private final BigDecimal cDiretor;
   /**
    * Event code spliced into quePensaoAcumulado by preparaQuePensaoAcumulado, so that query
    * returns only this event during the RRA flush.
    */
   private final BigDecimal cEventoPensaoRRA;
   /**
    * Two-digit month strings used to build competence dates in gerarValoresIRFFinanceiro. For
    * example, cMeses[2] gives "03".
    */
   private final String[] cMeses;
   /**
    * JSON array of employee objects. getCodFuncs reads its CODFUNC values, and processa passes the
    * whole array to dadosFuncionario.init.
    */
   private JsonArray funcionarios;
   private final ContextoFolha ctxFolha;
   /**
    * The one interpreter shared by every method. Providers are registered under domain names such
    * as VARS or Dados_Detalhe and replaced per employee, so whichever provider is in place when
    * montaRegistro runs decides each field's value.
    */
   private FormulaInterpreterFolha formulaInterpreterFolha;
   /**
    * Deferred buckets keyed by employee CPF, so a later employee with the same CPF replaces the
    * earlier entry. dadosRRA and dados3533 are read after the employee loop, while dadosPLR is
    * read right after each insertion.
    */
   private HashMap<String, DadoRRA> dadosRRA;
   /**
    * Rebuilt by registrarPensionistas on every call and keyed by pensioner CPF.
    */
   private HashMap<String, DadoPensionista> dadosPensionistas;
   private HashMap<String, Dado3533> dados3533;
   /**
    * Cleared per employee by popularPrevidenciaComplementar. Both populate methods store under the
    * literal key "CNPJ", so it holds at most one entry.
    */
   private HashMap<String, DadoPrevidencia> dadosPrevidencia;
   private HashMap<String, DadoPLR> dadosPLR;
   /**
    * Health-plan entries grouped by plan CNPJ and filled by carregarCPF. They are read after the
    * employee loop by processaDadosConvenio and processaInformacoesComplementares.
    */
   private HashMap<String, List<DadoConvenio>> dadosConvenio;
   /**
    * Holds cpf + codReceita strings, such as a CPF followed by "561". processa checks it to avoid
    * generating the same CPF and receipt twice.
    */
   private ArrayList<String> dadosIDREC;
   /**
    * Provider published to formulas as the VARS domain. It is filled by carregarVariaveis and
    * updated by the flag setters, and it is re-registered after each change.
    */
   private HashMapComplexTypeProvider vars;
   /**
    * Monthly FIN tax values keyed BASEn, IRFn, INSSn and DPDn. The map is created once and only
    * added to, so keys from an earlier FIN employee stay until they are overwritten.
    */
   private HashMapComplexTypeProvider dadosIRF_Fin;
   private HashMapComplexTypeProvider dadosRRACPL;
   /**
    * Session opened in initialize. It supplies the transaction for persistirComprovanteWithTX and
    * is closed in destroy.
    */
   private JapeSession.SessionHandle hnd;
   private JdbcWrapper jdbc;
   /**
    * Queries built in prepararSQL from SQL resources and reused with new named parameters for each
    * employee. A parameter set in one call stays in place until it is overwritten.
    */
   private NativeSql queEveDep13;
   private NativeSql queDadosGerais;
   private NativeSql quePlanoEvento;
   private NativeSql queValidaAcu;
   private NativeSql queTSIFTD;
   private NativeSql queDadosResponsavel;
   private NativeSql queTFPDPD;
   private NativeSql queTFPDPDSemFiltro;
   private NativeSql quePrevidenciaCalculo;
   private NativeSql quePrevidenciaAcumulados;
   private NativeSql quePrevidenciaComplementar;
   private NativeSql quePensaoAcumulado;
   private NativeSql queRRACPL;
   private NativeSql quePensaoCalculo;
   private NativeSql queSociedadeContaParticipacao;
   private NativeSql quePlanoSaude;
   private NativeSql queReembolsoPlanoSaude;
   private NativeSql queReembolsoAnteriorPlanoSaude;
   private NativeSql queIRF_FIN;
   private NativeSql queTGFPFX;
   private NativeSql queTGFPTP;
   /**
    * Result sets are kept in fields so destroy can close whatever a failed step left open. Most
    * are also closed in the finally block of the method that opened them.
    */
   private ResultSet rsEveDep13;
   private ResultSet rsDadosGerais;
   private ResultSet rsPlanoEvento;
   private ResultSet rsDadosResponsavel;
   private ResultSet rsPrevidenciaComplementar;
   private ResultSet rsPensaoAcumulado;
   private ResultSet rsRRACPL;
   private ResultSet rsPensaoCalculo;
   private ResultSet rsSociedadeContaParticipacao;
   private ResultSet rsPlanoSaude;
   private ResultSet rsReembolsoPlanoSaude;
   private ResultSet rsReembolsoAnteriorPlanoSaude;
   /**
    * Row providers that act as cursors: setFuncionario, setCodEmp or setDependente selects rows,
    * next() advances, and get() returns the current row.
    */
   private DadosFuncionarioProvider dadosFuncionario;
   private DadosEmpresaProvider dadosEmpresa;
   private DadosDetalheProvider dadosDetalhe;
   private DadosDependenteProvider dadosDependente;
   private RendimentosRecebidosProvider rendimentosRecebidos;
   /**
    * Outputs of somaCampos: the sum of monthly fields 1 to 12 and, separately, field 13.
    * montaComprovanteRendimentos copies them into the comprovante.
    */
   private BigDecimal somaCampos;
   private BigDecimal somaCampos13;
   /**
    * Income statements keyed by employee CPF. They are filled during the employee loop and by the
    * convenio and INF records, and persisted per company when the demonstrative flag is set.
    */
   private HashMap<String, ComprovanteRendimentos> comprovantes;
   /**
    * The comprovante currently being filled. montaComprovanteRendimentos writes into it, so
    * processa must swap it before emitting an employee's records.
    */
   private ComprovanteRendimentos comprovante;
   /**
    * Header values captured from the DIRF, RESPO, DECPJ and DECPF lines. montaCamposComunsCompRend
    * copies them into every comprovante.
    */
   private String anoExercicioComp;
   private String anoCalendarioComp;
   private String respoComp;
   private String dataGerComp;
   private String cnpjComp;
   private String razaoSocialComp;
   /**
    * True after a DECPJ line and false after DECPF. It switches the CNPJ/CPF and company/person
    * labels in montaCamposComunsCompRend.
    */
   private boolean booDecPJ;
   /**
    * Operator CNPJ, name and description text taken from the last OPSE line and used when a TPSE
    * line is parsed.
    */
   private String strCNPJConvenio;
   private String strNomeConvenio;
   private String strComplemento;
   /**
    * CPF whose comprovante receives the TPSE health-plan lines. processaDadosConvenio sets it
    * before writing record 18.
    */
   private String auxCPFComprovante;

   /**
    * Stores the inputs and copies the generation flags from params. The only database access here
    * is the FPINSSRRAFOLCPL parameter read. It also creates a ContextoFolha and makes it current,
    * and its formula interpreter, shared by every method, takes the payroll formula manager as
    * formula source with BibliotecaFolha static methods callable from formulas.
    */
   public ProcessadorGuiaDIRF(GuiaParams params, BigDecimal[] codEmps, JsonArray funcionarios) throws Exception {
      super(params);
      this.queryQueEveDep13 = "SELECT CODEVENTO FROM TFPEVE WHERE BASEINFREND = 'V'";
      this.cRendimentosAcumulados = new BigDecimal(1889);
      this.cPLR = new BigDecimal(3562);
      this.cAposentaPensao = new BigDecimal(3533);
      this.cAutonomo = new BigDecimal(90);
      this.cDiretor = new BigDecimal(80);
      this.cEventoPensaoRRA = new BigDecimal(1043);
      this.cMeses = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
      this.codigoFuncs = new ArrayList<>();
      this.dadosRRA = new HashMap<>();
      this.dadosPensionistas = new HashMap<>();
      this.dados3533 = new HashMap<>();
      this.dadosPrevidencia = new HashMap<>();
      this.dadosPLR = new HashMap<>();
      this.dadosConvenio = new HashMap<>();
      this.dadosIDREC = new ArrayList<>();
      this.vars = new HashMapComplexTypeProvider();
      this.dadosIRF_Fin = new HashMapComplexTypeProvider();
      this.dadosRRACPL = new HashMapComplexTypeProvider();
      this.params = params;
      this.codEmps = codEmps;
      // Must follow the codEmps assignment because getCodEmps reads that field. For example,
      // codEmps {1, 3} gives "1,3", the list later handed to every provider.
      this.strEmps = this.getCodEmps();
      this.funcionarios = funcionarios;
      // Must follow the funcionarios assignment because getCodFuncs iterates that field. It
      // replaces the empty list created above.
      this.codigoFuncs = this.getCodFuncs();
      this.popPeloCalculo = params.booGerarUsandoCalculos;
      this.popPensaoDecTerceitoINF = params.booIncPensao13;
      this.popDespMedicaDpd = params.booInfDespMedicasDependentes;
      this.paramFPINSSRRAFOLCPL = this.buscarValorParamFPINSSRRAFOLCPL();
      this.ehDemonstrativoIR = params.booDemonstrativoRendimentos;
      this.comprovantes = new HashMap<>();
      this.ctxFolha = new ContextoFolha();
      this.ctxFolha.makeCurrent();
      this.formulaInterpreterFolha = this.ctxFolha.getFormulaInterpreterFolha(false);
      this.formulaInterpreterFolha.setFormulaProvider(PayrollFormulaManager.getInstance());
      this.formulaInterpreterFolha.addStaticMethods(BibliotecaFolha.class);
      this.formulaInterpreterFolha.addStaticMethods(BibliotecaFolha.class);
   }

   /**
    * Opens the session and connection, rejects an empty company selection, fixes the year range
    * and prepares the queries and providers. Any failure is logged and rethrown as
    * FalhaAoInicializarProcessadorGuiaException PES_E01544. The finally block sets initialized to
    * true even when a step failed.
    */
   @Override
   protected void initialize() throws FalhaAoInicializarProcessadorGuiaException {
      try {
         this.hnd = JapeSession.open();
         this.jdbc = DBUtils.openConnection();
         // An empty selection would leave strEmps as "", so it is rejected with PES_E01281 before
         // any provider is built.
         if (this.codEmps.length == 0) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "PES_E01281", new Exception("Nenhum empresa selecionada!"));
         }

         // Spans the whole base year: anoBase N gives 01/01/N to 31/12/N. Both bounds feed the
         // providers and the DATINI/DATFIM parameters.
         this.dataInicio = TimeUtils.buildTimestamp("01/01/" + this.params.anoBase);
         this.dataFim = TimeUtils.buildTimestamp("31/12/" + this.params.anoBase);
         this.codNatureza = this.params.natureza;
         this.queEveDep13 = new NativeSql(this.jdbc);
         this.queEveDep13.appendSql(this.queryQueEveDep13);
         this.rsEveDep13 = this.queEveDep13.executeQuery();
         // Only the first row is read. If no row comes back, codEveDep13 keeps its -1 default.
         if (this.rsEveDep13.next()) {
            this.codEveDep13 = this.rsEveDep13.getBigDecimal("CODEVENTO");
         }

         this.dadosEmpresa = new DadosEmpresaProvider();
         this.dadosEmpresa.init(this.jdbc, this.strEmps);
         // Must run last, because it passes dataInicio, dataFim and codNatureza into the providers
         // it creates.
         this.prepararSQL();
      } catch (Exception e) {
         e.printStackTrace();
         throw (FalhaAoInicializarProcessadorGuiaException)SKError.registry(TSLevel.ERROR, "PES_E01544", new FalhaAoInicializarProcessadorGuiaException(e.getMessage()));
      } finally {
         this.initialized = true;
      }

   }

   /**
    * For each company: loads the general and responsible data, writes the header records, routes
    * every employee, flushes the deferred buckets and writes record 44. Exceptions are logged and
    * rethrown as InterruptedException PES_E01282. The finally block sets processamentoEnded and
    * closes the two per-company result sets.
    */
   @Override
   public void processa() throws InterruptedException {
      try {
         // Rewinds the company provider so iteration starts at the first company. dadosEmpresa was
         // filled once in initialize.
         this.dadosEmpresa.reset();
         // Loads the employees of every selected company once. setCodEmp below narrows the cursor
         // to the current company.
         this.dadosFuncionario.init(this.jdbc, this.funcionarios, this.strEmps);

         while(this.dadosEmpresa.next()) {
            BigDecimal codEmp = this.dadosEmpresa.get().getCODEMP();
            this.queDadosResponsavel.setNamedParameter("CODEMP", codEmp);
            this.rsDadosResponsavel = this.queDadosResponsavel.executeQuery();
            this.queDadosGerais.setNamedParameter("CODEMP", codEmp);
            this.rsDadosGerais = this.queDadosGerais.executeQuery();
            // The result of next() is not checked. Formulas and carregarVariaveis read this row
            // through the Dados_Gerais provider registered below.
            this.rsDadosGerais.next();
            // Registered as live ResultSet providers, so formulas read whatever row these cursors
            // are on when a record is evaluated.
            this.addDataProviderAsResultSetTypeProvider(this.rsDadosGerais, "Dados_Gerais");
            this.addDataProviderAsResultSetTypeProvider(this.rsDadosResponsavel, "Dados_Responsavel");
            // Last receipt code that produced record 4 for this company. Record 4 is written only
            // when an employee's code differs from it, so consecutive employees sharing a code
            // share one header.
            BigDecimal iCodReceita = BigDecimal.ZERO;
            this.booRRA = false;
            this.booPLR = false;
            this.boo3533 = false;
            this.booRRACPL = false;
            // Must follow the next() above because it reads rsDadosGerais. VARS also receives the
            // four bucket flags that were just cleared.
            this.carregarVariaveis();
            // Registers empty RRA and pensioner providers so formulas referring to those domains
            // resolve before real data is loaded.
            this.iniciarProviders();
            // A fresh comprovante per company. It is the one the first employee fills.
            if (this.ehDemonstrativoIR) {
               this.comprovante = new ComprovanteRendimentos();
            }

            this.montaRegistro(0);
            this.montaRegistro(1);
            boolean booGera = false;
            // TIPO_PESSOA "F" selects record 2 and anything else selects record 3. montaRegistro
            // strips accents from record 3's text only. The flag also decides in
            // registrarPrevidencia whether RTSP/RTEP can be written.
            boolean booDeclarantePessoaFisica = "F".equals(this.rsDadosGerais.getString("TIPO_PESSOA"));
            if (booDeclarantePessoaFisica) {
               this.montaRegistro(2, "");
            } else {
               this.montaRegistro(3);
            }

            this.dadosFuncionario.setCodEmp(codEmp);
            // first marks the first employee, who keeps the per-company comprovante. vinculos maps
            // each CPF to the first link seen for it, and comprovanteMultVinculo maps a link code
            // to the comprovante built for it.
            boolean first = true;
            boolean temMultiploVinculo = false;
            HashMap<String, BigDecimal> vinculos = new HashMap<>();
            HashMap<BigDecimal, ComprovanteRendimentos> comprovanteMultVinculo = new HashMap<>();

            while(this.dadosFuncionario.next()) {
               BigDecimal codFunc = this.dadosFuncionario.get().getCODIGO_FUNCIONARIO();
               String origem = this.dadosFuncionario.get().getORIGEM();
               String cpf = this.dadosFuncionario.get().getCPF();
               BigDecimal codReceita = this.dadosFuncionario.get().getCODRECEITA();
               BigDecimal codEmpFunc = this.dadosFuncionario.get().getEMPRESA_FUNCIONARIO();
               // Positions dadosDetalhe on this employee and returns ORIGEM and VINCULO. An empty
               // object means there is no detail row, and the employee is skipped.
               JsonObject dados = this.posicionarDetalhes(codEmpFunc, codFunc, origem, cpf);
               if (!dados.has("ORIGEM")) {
                  continue;
               }

               BigDecimal vinculoDetalhe = dados.get("VINCULO").getAsBigDecimal();
               BigDecimal vinculoFunc = vinculos.get(cpf);
               // Detects a CPF seen with a different link. For example, if a CPF first arrives
               // with VINCULO 10 and later with 90, the flag becomes true and the comprovante
               // built so far is stored under 10. Seeing a new CPF resets the flag.
               if (this.ehDemonstrativoIR) {
                  if (vinculoFunc == null) {
                     vinculos.put(cpf, vinculoDetalhe);
                     temMultiploVinculo = false;
                  } else {
                     temMultiploVinculo = temMultiploVinculo || vinculoFunc.compareTo(vinculoDetalhe) != 0;
                     if (temMultiploVinculo) {
                        comprovanteMultVinculo.put(vinculoFunc, this.comprovante);
                     }
                  }
               }

               // From the second employee on, chooses the comprovante to fill. A CPF that already
               // has one reuses it unless it has multiple links; otherwise a new one is created.
               if (!first) {
                  ComprovanteRendimentos comprovanteFunc = this.comprovantes.get(cpf);
                  if (comprovanteFunc != null && !temMultiploVinculo) {
                     this.comprovante = comprovanteFunc;
                  } else {
                     this.comprovante = new ComprovanteRendimentos();
                  }
               }

               first = false;
               String origemDetalhe = dados.get("ORIGEM").getAsString();
               // Re-registered after posicionarDetalhes so formulas see the row just selected.
               this.formulaInterpreterFolha.addDataProvider("Dados_Detalhe", this.dadosDetalhe, false);
               // Computed for every employee because the PLR, 3533 and general branches below all
               // test it.
               boolean validaCalculo = this.validarCalculo(false, vinculoDetalhe, codEmpFunc, codFunc);
               // RRA employees are only stored here. Their records come later from
               // processaDadosRRA, and their health-plan events are not loaded.
               if (this.cRendimentosAcumulados.compareTo(codReceita) == 0) {
                  this.carregarRRA(codEmpFunc, codFunc);
                  continue;
               }

               // Stored and written at once when records are not populated by calculation or the
               // calculation check passed. Otherwise the employee falls through to the general
               // path below.
               if (this.cPLR.compareTo(codReceita) == 0) {
                  if (!this.popPeloCalculo || this.popPeloCalculo && validaCalculo) {
                     this.carregarPLR(codEmpFunc, codFunc, cpf);
                     this.processaDadosPLR(codEmpFunc);
                     continue;
                  }
               } else if (this.cAposentaPensao.compareTo(codReceita) == 0) {
                  // Equivalent to popPeloCalculo && !validaCalculo. Employees that pass are stored
                  // for processaDadosCod3533, and their health-plan events are loaded now.
                  if (this.popPeloCalculo && (!this.popPeloCalculo || !validaCalculo)) {
                     continue;
                  }

                  this.carregar3533(codEmpFunc, codFunc, cpf);
                  this.carregarCPF(codEmpFunc, codFunc, cpf, codReceita);
                  continue;
               }

               // Um mesmo CPF/receita ja carregado nao gera o registro novamente
               if (this.dadosIDREC.size() == 0) {
                  booGera = true;
               } else if (!this.dadosIDREC.contains(cpf + codReceita)) {
                  booGera = true;
               } else {
                  booGera = false;
               }

               // An employee is written when the detail origin is FIN, or when records are not
               // populated by calculation and booValidaAcu or validaCalculo holds, or when they
               // are populated by calculation and validaCalculo holds. booGera must also be true.
               if (("FIN".equals(origemDetalhe) || !this.popPeloCalculo && (this.booValidaAcu || validaCalculo) || this.popPeloCalculo && validaCalculo) && booGera) {
                  // Writes the receipt header only on a change of receipt code. booRRA is cleared
                  // first so the IDREC line goes to the regular comprovante fields.
                  if (codReceita.compareTo(iCodReceita) != 0) {
                     this.booRRA = false;
                     this.montaRegistro(4);
                     iCodReceita = codReceita;
                  }

                  // Must precede record 5: these set VARS.IDENTIFICAPENSAO and the
                  // Dados_Previdencia provider that the records below read.
                  this.validarDadosPensao(codEmpFunc, cpf);
                  this.popularPrevidenciaComplementar(codEmpFunc, cpf);
                  // Record 5 fails only when one of its type-G fields is empty or zero. In that
                  // case none of the employee's detail records are written.
                  if (this.montaRegistro(5)) {
                     // Output order follows the call order. Each validator is the line label that
                     // validarRegistro strips before checking for a non-zero value.
                     this.montaRegistro(20, "RTRT");
                     this.montaRegistro(21, "RTPO");
                     this.montaRegistro(23, "RTDP");
                     this.montaRegistro(25, "RTIRF");
                     this.montaRegistro(26, "CJAC");
                     this.montaRegistro(27, "CJAA");
                     this.montaRegistro(28, "ESRT");
                     this.montaRegistro(29, "ESPO");
                     this.montaRegistro(31, "ESDP");
                     this.montaRegistro(33, "ESIR");
                     this.montaRegistro(34, "ESDJ");
                     this.registrarPrevidencia(codEmpFunc, cpf, booDeclarantePessoaFisica);
                     this.registrarPensionistas(codEmpFunc, cpf);
                     this.montaRegistro(35, "RIDAC");
                     this.montaRegistro(36, "RIIRP");
                     this.montaRegistro(37, "RIAP");
                     this.montaRegistro(38, "RIMOG");
                     this.montaRegistro(65);
                     this.montaRegistro(39, "RIP65");
                     this.montaRegistro(49, "RIVC");
                     this.montaRegistro(50, "RIBMR");
                     this.montaRegistro(40);
                     this.montaRegistro(41);
                     this.montaRegistro(42);
                  }

                  // Completes the comprovante: header fields, the 13th-salary figures from
                  // calcular13, and the key fields. It is then stored under the CPF, replacing any
                  // earlier entry.
                  if (this.ehDemonstrativoIR) {
                     this.montaCamposComunsCompRend();
                     this.comprovante.calcular13();
                     this.comprovante.setField("CODFUNC", "", codFunc.toString());
                     this.comprovante.setField("CODEMP", "", codEmpFunc.toString());
                     this.comprovante.setField("DECTERCEIROTRIBEXCLUSIV", "1. 13 (dcimo terceiro) salrio", this.comprovante.getDecimoTerceiroTribExclu().toString());
                     this.comprovante.setField("IRRETIDO13SAL", "2. Imposto sobre a renda retido na fonte sobre o 13 (dcimo terceiro) salrio", this.comprovante.getVlrRTIRF13().toString());
                     this.comprovantes.put(cpf, this.comprovante);
                  }

                  // Loads health-plan rows only after the employee's records are written.
                  // processaDadosConvenio uses them later.
                  this.carregarCPF(codEmpFunc, codFunc, cpf, codReceita);
               }

               // Merges the two link comprovantes. A link of 90 counts as RPA and any other link
               // as CLT; for example, if the first link is 90 and the current one is 10, the CLT
               // side uses 10 and the RPA side uses 90.
               if (this.ehDemonstrativoIR && temMultiploVinculo) {
                  comprovanteMultVinculo.put(vinculoDetalhe, this.comprovante);
                  BigDecimal vinculoCLT = vinculoDetalhe.compareTo(BigDecimal.valueOf(90L)) != 0 ? vinculoDetalhe : vinculoFunc;
                  BigDecimal vinculoRPA = vinculoDetalhe.compareTo(BigDecimal.valueOf(90L)) == 0 ? vinculoDetalhe : vinculoFunc;
                  this.comprovante = this.comprovante.buildCompMultVinculo(comprovanteMultVinculo.get(vinculoCLT), comprovanteMultVinculo.get(vinculoRPA));
                  this.comprovantes.put(cpf, this.comprovante);
               }
            }

            // Deferred buckets are flushed in this fixed order before the end record. 3533 and RRA
            // come first so their IDREC and detail lines follow the general employees.
            this.processaDadosCod3533();
            this.processaDadosRRA();
            this.processaDadosSociedadeContaParticipacao(codEmp);
            this.processaDadosConvenio();
            this.processaInformacoesComplementares(codEmp);
            this.montaRegistro(44, "FIMDirf");
            // Persists inside the session's transaction block, then adds the docs array to the
            // response.
            if (this.ehDemonstrativoIR) {
               this.persistirComprovanteWithTX();
               this.criaJsonComprovantes();
            }

            JdbcUtils.closeResultSet(this.rsDadosResponsavel);
            JdbcUtils.closeResultSet(this.rsDadosGerais);
         }
      } catch (Exception e) {
         e.printStackTrace();
         throw (InterruptedException)SKError.registry(TSLevel.ERROR, "PES_E01282", new InterruptedException(e.getMessage()));
      } finally {
         this.processamentoEnded = true;
         JdbcUtils.closeResultSet(this.rsDadosResponsavel);
         JdbcUtils.closeResultSet(this.rsDadosGerais);
      }

   }

   /**
    * Runs persistirComprovante inside execEnsuringTX on the session opened in initialize, so the
    * deletes and inserts for every CPF happen within that transaction block.
    */
   private void persistirComprovanteWithTX() throws Exception {
      this.hnd.execEnsuringTX(new JapeSession.TXBlock() {
         public void doWithTx() throws Exception {
            ProcessadorGuiaDIRF.this.persistirComprovante();
         }
      });
   }

   /**
    * Sets the 3533 flags and IDENTIFICAPREVCOMPL=N, then writes each stored CPF in ascending
    * order. A CPF gets record 4 on a receipt change and record 5 with its detail records. This
    * bucket writes no previdencia records and adds record 47.
    */
   private void processaDadosCod3533() throws Exception {
      ArrayList<String> chavesOrdenadas = new ArrayList<>();

      try {
         this.booPLR = false;
         this.boo3533 = true;
         this.booRRA = false;
         this.vars.addProperty("IDENTIFICAPREVCOMPL", "N");
         this.atualizarTipoReceitaVars();
         int codReceita = 0;
         Set<String> chaves = this.dados3533.keySet();
         // Sorting is skipped for zero or one key because the order is the same either way.
         // ordenarChaves returns a sorted copy.
         if (chaves.size() > 1) {
            chavesOrdenadas = this.ordenarChaves(chaves);
         } else {
            chavesOrdenadas.addAll(chaves);
         }

         for (String chave : chavesOrdenadas) {
            Dado3533 dado = this.dados3533.get(chave);
            // The per-CPF provider is registered before the details are positioned, so
            // Dados_Cod3533 and Dados_Detalhe refer to the same employee.
            this.formulaInterpreterFolha.addDataProvider("Dados_Cod3533", dado.getProvider(), true);
            this.posicionarDetalhes(dado.getCodEmp(), dado.getCodFunc(), "FOL", dado.getCpf());
            this.formulaInterpreterFolha.addDataProvider("Dados_Detalhe", this.dadosDetalhe, false);
            // codReceita starts at 0, so the first entry always writes record 4.
            if (dado.getCodReceita().intValue() != codReceita) {
               this.montaRegistro(4);
               codReceita = dado.getCodReceita().intValue();
            }

            this.validarDadosPensao(dado.getCodEmp(), dado.getCpf());
            if (this.montaRegistro(5)) {
               this.montaRegistro(20, "RTRT");
               this.montaRegistro(21, "RTPO");
               this.montaRegistro(23, "RTDP");
               this.montaRegistro(25, "RTIRF");
               this.montaRegistro(26, "CJAC");
               this.montaRegistro(27, "CJAA");
               this.montaRegistro(28, "ESRT");
               this.montaRegistro(29, "ESPO");
               this.montaRegistro(31, "ESDP");
               this.montaRegistro(33, "ESIR");
               this.montaRegistro(34, "ESDJ");
               this.registrarPensionistas(dado.getCodEmp(), dado.getCpf());
               this.montaRegistro(35, "RIDAC");
               this.montaRegistro(36, "RIIRP");
               this.montaRegistro(37, "RIAP");
               this.montaRegistro(38, "RIMOG");
               this.montaRegistro(39, "RIP65");
               this.montaRegistro(42);
               this.montaRegistro(47);
               this.montaRegistro(49, "RIVC");
               this.montaRegistro(50, "RIBMR");
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Sets the RRA flags and IDENTIFICAPREVCOMPL=N. For each stored beneficiary in CPF order, it
    * writes record 45 when the paying-source id changes, checks pensions against the RRA pension
    * event, and writes record 46 with its detail records.
    */
   private void processaDadosRRA() throws Exception {
      ArrayList<String> chavesOrdenadas = new ArrayList<>();

      try {
         this.booPLR = false;
         this.boo3533 = false;
         this.booRRA = true;
         int codReceita = 0;
         int idRRA = 0;
         this.booIdentificaPrevCPL = false;
         this.vars.addProperty("IDENTIFICAPREVCOMPL", "N");
         this.atualizarTipoReceitaVars();
         // Builds the pension query restricted to cEventoPensaoRRA. The check inside the loop
         // rebuilds it when it has been released.
         this.preparaQuePensaoAcumulado();
         Set<String> chaves = this.dadosRRA.keySet();
         if (chaves.size() > 1) {
            chavesOrdenadas = this.ordenarChaves(chaves);
         } else {
            chavesOrdenadas.addAll(chaves);
         }

         for (String chave : chavesOrdenadas) {
            DadoRRA dado = this.dadosRRA.get(chave);
            this.formulaInterpreterFolha.addDataProvider("Dados_RRA", dado.getProvider(), true);
            if (idRRA != dado.getIdRRA().intValue()) {
               this.montaRegistro(45);
               idRRA = dado.getIdRRA().intValue();
            }

            if (codReceita != dado.getCodReceita().intValue()) {
               this.montaRegistro(4);
            }

            // popularPensionistasAcumulados, reached through registrarPensionistas when records
            // are not populated by calculation, releases quePensaoAcumulado and sets it to null.
            // This rebuild is therefore needed on the next beneficiary.
            if (this.quePensaoAcumulado == null) {
               this.preparaQuePensaoAcumulado();
            }

            this.quePensaoAcumulado.setNamedParameter("CODEMP", dado.getCodEmp());
            this.quePensaoAcumulado.setNamedParameter("CPF", dado.getCpf());
            this.quePensaoAcumulado.setNamedParameter("ANO", this.params.anoBase);

            try {
               this.rsPensaoAcumulado = this.quePensaoAcumulado.executeQuery();
               this.validarDadosPensao(dado.getCodEmp(), dado.getCpf());
               // An RRA pension row clears the identification flag, so this beneficiary gets no
               // INFPA record and its pensioner names become "SEM DADOS".
               if (this.booIdentificaPensao && this.rsPensaoAcumulado.next()) {
                  this.booIdentificaPensao = false;
                  this.vars.addProperty("IDENTIFICAPENSAO", "N");
               }

               if (this.paramFPINSSRRAFOLCPL) {
                  this.carregarRRAFolCPL(dado.getCpf());
               }

               // Record 46 gates the beneficiary's detail lines, the same way record 5 does in the
               // general path.
               if (this.montaRegistro(46)) {
                  this.montaRegistro(20, "RTRT");
                  this.montaRegistro(21, "RTPO");
                  this.montaRegistro(25, "RTIRF");
                  this.montaRegistro(38);
                  this.montaRegistro(47);
                  this.montaRegistro(48, "QTMESES");
                  this.registrarPensionistas(dado.getCodEmp(), dado.getCpf());
               }
            } finally {
               // Closed on every iteration, including on failure, because the next beneficiary
               // reopens the query.
               JdbcUtils.closeResultSet(this.rsPensaoAcumulado);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Called by processa right after carregarPLR. It walks all stored PLR keys but handles only the
    * current employee's CPF, writing record 4 (checked against IDREC) and record 5 (checked
    * against BPFDEC), followed by RTRT and RTIRF.
    */
   private void processaDadosPLR(BigDecimal codEmp) throws Exception {
      ArrayList<String> chavesOrdenadas = new ArrayList<>();

      try {
         this.booRRA = false;
         this.boo3533 = false;
         this.booPLR = true;
         int codReceita = 0;
         this.booIdentificaPrevCPL = false;
         this.vars.addProperty("IDENTIFICAPREVCOMPL", "N");
         this.formulaInterpreterFolha.addDataProvider("VARS", this.vars, true);
         this.atualizarTipoReceitaVars();
         Set<String> chaves = this.dadosPLR.keySet();
         if (chaves.size() > 1) {
            chavesOrdenadas = this.ordenarChaves(chaves);
         } else {
            chavesOrdenadas.addAll(chaves);
         }

         for (String chave : chavesOrdenadas) {
            // Apenas o funcionario corrente
            if (!chave.equals(this.dadosFuncionario.get().getCPF())) {
               continue;
            }

            DadoPLR dado = this.dadosPLR.get(chave);
            this.posicionarDetalhes(dado.getCodEmp(), dado.getCodFunc(), "FOL", dado.getCpf());
            this.formulaInterpreterFolha.addDataProvider("Dados_Detalhe", this.dadosDetalhe, false);
            this.formulaInterpreterFolha.addDataProvider("DADOS_PLR", dado.getProvider(), true);
            // codReceita is local and starts at 0, so record 4 is written on every call.
            if (codReceita != dado.getCodReceita().intValue()) {
               this.montaRegistro(4, "IDREC");
               codReceita = dado.getCodReceita().intValue();
            }

            if (this.montaRegistro(5, "BPFDEC")) {
               this.montaRegistro(20, "RTRT");
               this.montaRegistro(25, "RTIRF");
            }

            // Stores the current comprovante under the PLR CPF, replacing any earlier entry for
            // it.
            this.comprovantes.put(chave, this.comprovante);
         }

      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * For each SCP row of the company, registers the row as a provider and writes header record 55
    * once, before the first row. It then writes record 56 for a "F" row or 57 for a "J" row,
    * followed by record 64 when that record was written. Any other TIPPESSOA writes nothing.
    */
   private void processaDadosSociedadeContaParticipacao(BigDecimal codEmp) throws Exception {
      try {
         this.queSociedadeContaParticipacao.setNamedParameter("CODEMP", codEmp);
         this.rsSociedadeContaParticipacao = this.queSociedadeContaParticipacao.executeQuery();
         boolean booUnico = true;

         while(this.rsSociedadeContaParticipacao.next()) {
            this.addDataProviderAsResultSetTypeProvider(this.rsSociedadeContaParticipacao, "queSociedadeContaParticipacao");
            if (booUnico) {
               this.montaRegistro(55, "SCP");
               booUnico = false;
            }

            String tipoPessoa = this.rsSociedadeContaParticipacao.getString("TIPPESSOA");
            if ("F".equals(tipoPessoa)) {
               if (this.montaRegistro(56)) {
                  this.montaRegistro(64);
               }
            } else if ("J".equals(tipoPessoa) && this.montaRegistro(57)) {
               this.montaRegistro(64);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         JdbcUtils.closeResultSet(this.rsSociedadeContaParticipacao);
      }
   }

   /**
    * Writes the health-plan block per plan CNPJ in sorted order. A CNPJ is skipped when
    * quePlanoSaude returns no row. Record 16 is written once overall and record 17 once per CNPJ.
    * For each distinct CPF it writes the holder line, reimbursement lines and one line per
    * dependent.
    */
   private void processaDadosConvenio() throws Exception {
      ArrayList<String> chavesOrdenadas = new ArrayList<>();

      try {
         boolean firstLine = true;
         Set<String> chaves = this.dadosConvenio.keySet();
         if (chaves.size() > 1) {
            chavesOrdenadas = this.ordenarChaves(chaves);
         } else {
            chavesOrdenadas.addAll(chaves);
         }

         for (String cnpj : chavesOrdenadas) {
            List<DadoConvenio> dados = this.ordenarChaves(this.dadosConvenio.get(cnpj));
            // The query is reused, so only the CNPJ parameter changes between plans.
            this.quePlanoSaude.setNamedParameter("CNPJ", cnpj);
            this.rsPlanoSaude = this.quePlanoSaude.executeQuery();
            boolean criaOPSE = true;
            if (this.rsPlanoSaude.next()) {
               this.addDataProviderAsResultSetTypeProvider(this.rsPlanoSaude, "QUEPLANOSAUDE");
               // Tracks CPFs already written under this CNPJ, so a CPF with several events appears
               // once.
               List<String> cpfs = new ArrayList<>();

               for (DadoConvenio dado : this.ordenarChaves(dados)) {
                  if (!cpfs.contains(dado.getCpf())) {
                     this.formulaInterpreterFolha.addDataProvider("TABCONVENIO", dado.getProvider(), true);
                     this.posicionarDetalhes(dado.getCodEmp(), dado.getCodFunc(), "FOL", dado.getCpf());
                     this.formulaInterpreterFolha.addDataProvider("Dados_Detalhe", this.dadosDetalhe, false);
                     if (firstLine) {
                        this.montaRegistro(16);
                        firstLine = false;
                     }

                     if (criaOPSE) {
                        this.montaRegistro(17, "OPSE");
                        criaOPSE = false;
                     }

                     String listaEventosReembolso = this.rsPlanoSaude.getString("LISEVEREEMBOLSO");
                     String listaEventosReembolsoAnterior = this.rsPlanoSaude.getString("LISEVEREEMBANTERIOR");
                     if (!cpfs.contains(dado.getCpf())) {
                        // Must be set before record 18, because montaComprovanteRendimentos looks
                        // up the comprovante by this CPF when it parses the TPSE line.
                        this.auxCPFComprovante = dado.getCpf();
                        this.montaRegistro(18, "TPSE");
                        this.abrirReembolsoPlanoSaude(dado.getCodEmp(), dado.getCpf(), listaEventosReembolso, listaEventosReembolsoAnterior);
                        // Each call advances both reimbursement cursors by one row. The holder
                        // consumes the first row and each dependent the next one.
                        boolean existeReembolso = this.verificaExistenciaReembolsoPlanoSaude();
                        if (existeReembolso) {
                           this.montaRegistro(53, "RTPSE");
                        }

                        // Narrows the dependent cursor to this plan CNPJ and holder CPF.
                        this.dadosDependente.setDependente(this.rsPlanoSaude.getString("CNPJ"), dado.getCpf());

                        while(this.dadosDependente.next()) {
                           this.formulaInterpreterFolha.addDataProvider("queDependentes", this.dadosDependente, false);
                           this.montaRegistro(19, "DTPSE");
                           this.buildComprovanteDep(dado.getCpf());
                           existeReembolso = this.verificaExistenciaReembolsoPlanoSaude();
                           if (existeReembolso) {
                              this.montaRegistro(54, "RDTPSE");
                           }
                        }

                        cpfs.add(dado.getCpf());
                     }
                  }
               }
            }

            // Closed per CNPJ because the next plan reruns the query.
            JdbcUtils.closeResultSet(this.rsPlanoSaude);
         }

      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         JdbcUtils.closeResultSet(this.rsPlanoSaude);
      }

   }

   /**
    * Merges the convenio entries of every CNPJ and sorts them by DadoConvenio order. It writes one
    * record 43 (INF) per distinct CPF after gerarDetalheCamposCalculados has filled the
    * PENSIONISTAS text on the detail row. The company code is the argument, not the entry's own
    * code.
    */
   private void processaInformacoesComplementares(BigDecimal codEmp) throws Exception {
      ArrayList<String> chavesOrdenadas = new ArrayList<>();
      List<String> validadedCPF = new ArrayList<>();

      try {
         Set<String> chaves = this.dadosConvenio.keySet();
         if (chaves.size() > 1) {
            chavesOrdenadas = this.ordenarChaves(chaves);
         } else {
            chavesOrdenadas.addAll(chaves);
         }

         List<DadoConvenio> allCpfs = new ArrayList<>();

         for (String cnpj : chavesOrdenadas) {
            allCpfs.addAll(this.ordenarChaves(this.dadosConvenio.get(cnpj)));
         }

         for (DadoConvenio dado : this.ordenarChaves(allCpfs)) {
            if (!validadedCPF.contains(dado.getCpf())) {
               this.posicionarDetalhes(dado.getCodEmp(), dado.getCodFunc(), "FOL", dado.getCpf());
               this.gerarDetalheCamposCalculados(codEmp, dado.getCpf());
               this.formulaInterpreterFolha.addDataProvider("TABCONVENIO", dado.getProvider(), true);
               this.formulaInterpreterFolha.addDataProvider("Dados_Detalhe", this.dadosDetalhe, false);
               this.montaRegistro(43, "INF");
               validadedCPF.add(dado.getCpf());
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Loads each query from its SQL resource and applies the dialect-tagged section for Oracle or
    * the other dialect. It sets parameters that stay fixed for the run and creates the detail,
    * RRA, dependent and employee providers. It depends on dataInicio, dataFim and codNatureza set
    * earlier in initialize.
    */
   private void prepararSQL() throws Exception {
      try {
         this.strAcum = this.getStrFiltroAcum();
         this.queDadosResponsavel = this.getNativeSql("queDadosResponsavel");
         this.queDadosGerais = this.getNativeSql("queDadosGerais");
         if (this.jdbc.isOracle()) {
            this.queDadosGerais.removeSQLComment("ORACLE");
         } else {
            this.queDadosGerais.removeSQLComment("SQLSERVER");
         }

         this.dadosDetalhe = new DadosDetalheProvider();
         this.dadosDetalhe.setCodNatureza(BigDecimal.valueOf(this.codNatureza));
         this.dadosDetalhe.setVinculo(BigDecimal.valueOf(this.vinculo));
         this.dadosDetalhe.setDtIni(this.dataInicio);
         this.dadosDetalhe.setDtFim(this.dataFim);
         this.dadosDetalhe.setCbo(BigDecimal.valueOf(this.cbo));
         this.dadosDetalhe.init(this.jdbc, this.strEmps, this.codigoFuncs);
         this.rendimentosRecebidos = new RendimentosRecebidosProvider();
         this.rendimentosRecebidos.init(this.jdbc, this.strEmps, this.codigoFuncs);
         this.dadosDependente = new DadosDependenteProvider();
         this.dadosDependente.init(this.jdbc, this.strEmps, !this.popDespMedicaDpd, this.dataInicio, this.dataFim);
         this.quePlanoEvento = this.getNativeSql("quePlanoEvento");
         // Statement reuse is enabled because these queries run once per employee or record with
         // new parameters only.
         this.quePlanoEvento.setReuseStatements(true);
         if (!this.popDespMedicaDpd) {
            this.quePlanoEvento.removeSQLComment("IRRF");
         }

         // Translates macros in quePlanoEvento's SQL for the connection's dialect after the
         // optional IRRF section has been handled.
         MacroTranslator.translate(this.jdbc.getDialect(), this.quePlanoEvento.getSqlBuf());
         this.dadosFuncionario = new DadosFuncionarioProvider();
         this.dadosFuncionario.setCodNatureza(BigDecimal.valueOf(this.codNatureza));
         this.dadosFuncionario.setAnoBase(BigDecimal.valueOf(this.params.anoBase));
         this.dadosFuncionario.setDtIni(this.dataInicio);
         this.dadosFuncionario.setDtFim(this.dataFim);
         // The year, the three limits and the accumulated-sum expression are fixed here.
         // posicionarDetalhes sets CODEMP and CPF per employee.
         this.queValidaAcu = this.getNativeSql("queValidaAcu");
         this.queValidaAcu.setReuseStatements(true);
         this.queValidaAcu.replaceSQLComment("ACUMULADOS", this.strAcum);
         this.queValidaAcu.setNamedParameter("ANOBASE", this.params.anoBase);
         this.queValidaAcu.setNamedParameter("VLRLIMITE", this.params.limIsencaoFuncs);
         this.queValidaAcu.setNamedParameter("LIMITEAUTONOMO", this.params.limIsencaoAutonomos);
         this.queValidaAcu.setNamedParameter("LIMITEPROLABORE", this.params.limIsencaoProLabore);
         this.quePlanoSaude = this.getNativeSql("quePlanoSaude");
         this.quePlanoSaude.setReuseStatements(true);
         this.queReembolsoPlanoSaude = this.getNativeSql("queReembolsoPlanoSaude");
         this.queReembolsoPlanoSaude.setReuseStatements(true);
         if (this.jdbc.isOracle()) {
            this.queReembolsoPlanoSaude.removeSQLComment("ORACLE");
         } else {
            this.queReembolsoPlanoSaude.removeSQLComment("SQL");
         }

         this.queReembolsoAnteriorPlanoSaude = this.getNativeSql("queReembolsoAnteriorPlanoSaude");
         this.queReembolsoAnteriorPlanoSaude.setReuseStatements(true);
         if (this.jdbc.isOracle()) {
            this.queReembolsoAnteriorPlanoSaude.removeSQLComment("ORACLE");
         } else {
            this.queReembolsoAnteriorPlanoSaude.removeSQLComment("SQL");
         }

         this.queRRACPL = this.getNativeSql("queRRACPL");
         this.queRRACPL.setReuseStatements(true);
         if (this.jdbc.isOracle()) {
            this.queRRACPL.removeSQLComment("ORACLE");
         } else {
            // On non-Oracle connections, a condition is spliced in that keeps rows whose
            // REFERENCIAORIG year precedes their REFERENCIA year, calling SNK_TRUNC_DATE qualified
            // with the connection's user name.
            this.queRRACPL.replaceSQLComment("SQL", "AND " + this.jdbc.getUserName() + ".SNK_TRUNC_DATE(FOL.REFERENCIAORIG, 'YY') < " + this.jdbc.getUserName() + ".SNK_TRUNC_DATE( FOL.REFERENCIA, 'YY')");
         }

         this.queTFPDPD = this.getNativeSql("queTFPDPD");
         this.queTFPDPD.setReuseStatements(true);
         if (this.jdbc.isOracle()) {
            this.queTFPDPD.removeSQLComment("ORACLE");
         } else {
            this.queTFPDPD.removeSQLComment("SQL");
         }

         this.queTFPDPDSemFiltro = this.getNativeSql("queTFPDPDSemFiltro");
         this.queTFPDPDSemFiltro.setReuseStatements(true);
         this.queSociedadeContaParticipacao = this.getNativeSql("queSociedadeContaParticipacao");
         this.queSociedadeContaParticipacao.setReuseStatements(true);
         this.quePensaoCalculo = this.getNativeSql("quePensaoCalculo");
         this.quePensaoCalculo.setReuseStatements(true);
         this.quePrevidenciaAcumulados = this.getNativeSql("quePrevidenciaAcumulados");
         if (this.jdbc.isOracle()) {
            this.quePrevidenciaAcumulados.removeSQLComment("ORACLE");
         } else {
            this.quePrevidenciaAcumulados.removeSQLComment("SQL");
         }

         this.quePrevidenciaAcumulados.setNamedParameter("ANO", this.params.anoBase);
         this.quePrevidenciaComplementar = this.getNativeSql("quePrevidenciaComplementar");
         this.quePrevidenciaComplementar.setReuseStatements(true);
         this.quePrevidenciaCalculo = this.getNativeSql("quePrevidenciaCalculo");
         this.quePrevidenciaCalculo.setReuseStatements(true);
         // Scrollable because popularPrevidenciaCalculos reads the result twice with beforeFirst
         // in between.
         this.quePrevidenciaCalculo.setScrollableResult(true);
         this.queIRF_FIN = this.getNativeSql("queIRF_FIN");
         this.queIRF_FIN.setReuseStatements(true);
         this.queTGFPFX = this.getNativeSql("queTGFPFX");
         this.queTGFPFX.setReuseStatements(true);
         this.queTGFPTP = this.getNativeSql("queTGFPTP");
         this.queTGFPTP.setReuseStatements(true);
         this.queTSIFTD = this.getNativeSql("queTSIFTD");
         this.queTSIFTD.setReuseStatements(true);
         // The layout code is fixed for the run. montaRegistro sets TIPREG per record type.
         this.queTSIFTD.setNamedParameter("CODIGO", this.params.codigoFtm);
      } catch (Exception e) {
         throw e;
      }
   }

   /**
    * Builds a fresh pension query filtered to cEventoPensaoRRA and empties the INIACUMULADO and
    * FIMACUMULADO markers. processaDadosRRA calls it before its loop and again whenever the field
    * is null.
    */
   public void preparaQuePensaoAcumulado() throws Exception {
      this.quePensaoAcumulado = this.getNativeSql("quePensaoAcumulado");
      this.quePensaoAcumulado.replaceSQLComment("FILTRO CODEVENTO", "AND ACU.CODEVENTO = " + this.cEventoPensaoRRA);
      this.quePensaoAcumulado.replaceSQLComment("INIACUMULADO", "");
      this.quePensaoAcumulado.replaceSQLComment("FIMACUMULADO", "");
   }

   /**
    * Positions dadosDetalhe and returns ORIGEM and VINCULO, or an empty object when no row
    * matches. Real codes are used only for the expected origin and -1 otherwise; for example, with
    * codNatureza 0, origin FIN and codEmp 5 the lookup uses -1. It also prepares the tax source:
    * monthly values for FIN, or queValidaAcu parameters for anything else.
    */
   private JsonObject posicionarDetalhes(BigDecimal codEmp, BigDecimal codFunc, String origem, String cpf) throws Exception {
      JsonObject dados = new JsonObject();

      try {
         // intValue drops any fraction of the codes before they are turned back into BigDecimal.
         BigDecimal cdEmp = BigDecimal.valueOf("FOL".equals(origem) ? codEmp.intValue() : -1L);
         BigDecimal cdFunc = BigDecimal.valueOf("FOL".equals(origem) ? codFunc.intValue() : -1L);
         if (this.codNatureza > 0) {
            cdEmp = BigDecimal.valueOf("FIN".equals(origem) ? codEmp.intValue() : -1L);
            cdFunc = BigDecimal.valueOf("FIN".equals(origem) ? codFunc.intValue() : -1L);
         }

         this.dadosDetalhe.setFuncionario(cdEmp, cdFunc);
         if (this.dadosDetalhe.next()) {
            dados.addProperty("ORIGEM", this.dadosDetalhe.get().getORIGEM());
            dados.addProperty("VINCULO", this.dadosDetalhe.get().getVINCULO());
         }

         if ("FIN".equals(origem)) {
            this.gerarValoresIRFFinanceiro(codEmp, codFunc);
         } else {
            this.queValidaAcu.setNamedParameter("CODEMP", codEmp);
            this.queValidaAcu.setNamedParameter("CPF", cpf);
            this.booValidaAcu = true;
         }

         return dados;
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Takes the first RRA row of the employee and stores a DadoRRA plus a provider whose keys match
    * gerarVlrsPadraoProviderRRA. The entry is keyed by the row's CPF, so a later row with the same
    * CPF replaces it. Nothing is stored when no row exists.
    */
   private void carregarRRA(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
      try {
         this.rendimentosRecebidos.setFuncionario(codEmp, codFunc);
         if (this.rendimentosRecebidos.next()) {
            DadoRRA dado = new DadoRRA();
            dado.setIdRRA(this.rendimentosRecebidos.get().getQUEMPAGARRA());
            dado.setNroProcesso(this.rendimentosRecebidos.get().getNROPROCESSORRA());
            dado.setCodReceita(this.cRendimentosAcumulados);
            dado.setDtLaudo(this.rendimentosRecebidos.get().getDTLAUDORRA());
            dado.setCpf(this.rendimentosRecebidos.get().getCPF());
            dado.setCodEmp(codEmp);
            dado.setNomeFunc(this.rendimentosRecebidos.get().getNOME_FUNCIONARIO());
            dado.setCodFunc(codFunc);
            HashMapComplexTypeProvider provider = new HashMapComplexTypeProvider();
            provider.addProperty("IDRRA", this.rendimentosRecebidos.get().getQUEMPAGARRA());
            provider.addProperty("NROPROCESSO", this.rendimentosRecebidos.get().getNROPROCESSORRA());
            provider.addProperty("CODRECEITA", this.cRendimentosAcumulados);
            provider.addProperty("DTLAUDO", this.rendimentosRecebidos.get().getDTLAUDORRA());
            provider.addProperty("CPF", this.rendimentosRecebidos.get().getCPF());
            provider.addProperty("EMPRESA_FUNCIONARIO", codEmp);
            provider.addProperty("NOME_FUNCIONARIO", this.rendimentosRecebidos.get().getNOME_FUNCIONARIO());
            provider.addProperty("CODIGO_FUNCIONARIO", codFunc);
            dado.setProvider(provider);
            this.dadosRRA.put(this.rendimentosRecebidos.get().getCPF(), dado);
         }

      } catch (Exception e) {
         throw e;
      }
   }

   /**
    * Stores the complementary-payroll RRA values per month, with keys like RTRT3 (no zero
    * padding), and exposes them as Dados_RRACPL. The values start empty for each beneficiary.
    */
   private void carregarRRAFolCPL(String cpf) throws Exception {
      try {
         this.dadosRRACPL = new HashMapComplexTypeProvider();
         this.queRRACPL.setNamedParameter("CPF", cpf);
         this.queRRACPL.setNamedParameter("DATINI", TimeUtils.formataDDMMYYYY(this.dataInicio));
         this.queRRACPL.setNamedParameter("DATFIM", TimeUtils.formataDDMMYYYY(this.dataFim));
         this.rsRRACPL = this.queRRACPL.executeQuery();

         while(this.rsRRACPL.next()) {
            // Month as 1 to 12 with no padding. For example, REFERENCIA in March gives keys RTRT3
            // and RTPO3.
            int mes = TimeUtils.getMonth(this.rsRRACPL.getTimestamp("REFERENCIA"));
            this.dadosRRACPL.addProperty("RTRT" + mes, this.rsRRACPL.getBigDecimal("RTRT"));
            this.dadosRRACPL.addProperty("RTPO" + mes, this.rsRRACPL.getBigDecimal("RTPO"));
            this.dadosRRACPL.addProperty("RTPA" + mes, this.rsRRACPL.getBigDecimal("RTPA"));
            this.dadosRRACPL.addProperty("RTIRF" + mes, this.rsRRACPL.getBigDecimal("RTIRF"));
            this.dadosRRACPL.addProperty("QTMESES" + mes, this.rsRRACPL.getBigDecimal("QTMESES"));
         }

         this.formulaInterpreterFolha.addDataProvider("Dados_RRACPL", this.dadosRRACPL, true);
      } catch (Exception e) {
         // Closed only on failure. After success the cursor stays open until the next call
         // replaces it or destroy closes it.
         JdbcUtils.closeResultSet(this.rsRRACPL);
         throw e;
      }

   }

   /**
    * Writes the previdencia records of the current employee. dadosPrevidencia holds at most the
    * single "CNPJ" entry, so the loop runs zero or one time. For example, with booRTPP and booRTFA
    * false and a "F" declarant, it writes nothing beyond the optional INFPC record.
    */
   private void registrarPrevidencia(BigDecimal codEmp, String cpf, boolean booPessoaFisica) throws Exception {
      ArrayList<String> chavesOrdenadas = new ArrayList<>();

      try {
         Set<String> chaves = this.dadosPrevidencia.keySet();
         if (chaves.size() > 1) {
            chavesOrdenadas = this.ordenarChaves(chaves);
         } else {
            chavesOrdenadas.addAll(chaves);
         }

         for (String chave : chavesOrdenadas) {
            this.formulaInterpreterFolha.addDataProvider("Dados_Previdencia", this.dadosPrevidencia.get(chave).getProvider(), true);
            if (this.booIdentificaPrevCPL) {
               this.montaRegistro(51, "INFPC");
            }

            if (this.booRTPP) {
               this.montaRegistro(22, "RTPP");
            } else if (this.booRTFA) {
               this.montaRegistro(58, "RTFA");
            } else if (!booPessoaFisica) {
               if (this.booRTSP) {
                  this.montaRegistro(59, "RTSP");
               } else {
                  this.montaRegistro(60, "RTEP");
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Rebuilds the pensioner map for this employee from calculations or accumulated values and
    * writes, per pensioner in CPF order, the optional record 52 and then records 24 and 32, each
    * checked against its label.
    */
   private void registrarPensionistas(BigDecimal codEmp, String cpf) throws Exception {
      ArrayList<String> chavesOrdenadas = new ArrayList<>();

      try {
         if (this.popPeloCalculo) {
            this.dadosPensionistas = this.popularPensionistasCalculos(codEmp, cpf);
         } else {
            this.dadosPensionistas = this.popularPensionistasAcumulados(codEmp, cpf);
         }

         Set<String> chaves = this.dadosPensionistas.keySet();
         if (chaves.size() > 1) {
            chavesOrdenadas = this.ordenarChaves(chaves);
         } else {
            chavesOrdenadas.addAll(chaves);
         }

         for (String chave : chavesOrdenadas) {
            this.formulaInterpreterFolha.addDataProvider("Dados_Pensionista", this.dadosPensionistas.get(chave).getProvider(), true);
            if (this.booIdentificaPensao) {
               this.montaRegistro(52, "INFPA");
            }

            this.montaRegistro(24, "RTPA");
            this.montaRegistro(32, "ESPA");
         }

      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Creates one DadoPensionista per calculation row and puts it under the pensioner's trimmed
    * CPF. A later row for the same CPF replaces the earlier object instead of adding to it. Names
    * are uppercased only when pensioner identification is on.
    */
   private HashMap<String, DadoPensionista> popularPensionistasCalculos(BigDecimal codEmp, String cpf) throws Exception {
      HashMap<String, DadoPensionista> dados = new HashMap<>();
      String campo = "";

      try {
         this.quePensaoCalculo.setNamedParameter("CODEMP", codEmp);
         this.quePensaoCalculo.setNamedParameter("CPF", cpf);
         this.quePensaoCalculo.setNamedParameter("DATINI", TimeUtils.formataDDMMYYYY(this.dataInicio));
         this.quePensaoCalculo.setNamedParameter("DATFIM", TimeUtils.formataDDMMYYYY(this.dataFim));
         this.rsPensaoCalculo = this.quePensaoCalculo.executeQuery();

         while(this.rsPensaoCalculo.next()) {
            DadoPensionista dado = new DadoPensionista();
            HashMapComplexTypeProvider dadosPensionista = this.gerarVlrsPadraoProviderPensionistas();
            if (this.booIdentificaPensao) {
               dadosPensionista.addProperty("NOME", this.rsPensaoCalculo.getString("NOMEDEPEND").toUpperCase());
            } else {
               dadosPensionista.addProperty("NOME", "SEM DADOS");
            }

            String cpfPensionista = this.rsPensaoCalculo.getString("CPF").trim();
            dadosPensionista.addProperty("CPF", cpfPensionista);
            dadosPensionista.addProperty("DTNASC", this.rsPensaoCalculo.getTimestamp("DTNASC"));
            dadosPensionista.addProperty("PARENTESCO", this.rsPensaoCalculo.getBigDecimal("GRAUPARENTESCO"));
            String baseInfRed = this.rsPensaoCalculo.getString("BASEINFREND");
            // Selects the monthly field. For example, DATAPENSAO in March gives RTPA03, and
            // BASEINFREND G goes to RTPA13. RRA rows get a monthly field only in RRA mode with
            // booRRACPL; otherwise campo keeps its previous value.
            if (this.booRRA && this.booRRACPL && "RRA".equals(baseInfRed)) {
               campo = "RTPA" + BibliotecaFolha.stringZero(TimeUtils.getMonth(this.rsPensaoCalculo.getTimestamp("DATAPENSAO")), 2);
            } else if ("G".equals(baseInfRed)) {
               campo = "RTPA13";
            } else if (!"RRA".equals(baseInfRed)) {
               campo = "RTPA" + BibliotecaFolha.stringZero(TimeUtils.getMonth(this.rsPensaoCalculo.getTimestamp("DATAPENSAO")), 2);
            }

            dado.acumularValor(campo, this.rsPensaoCalculo.getBigDecimal("VLRPENSAO"));
            dado.setProvider(dadosPensionista);
            dado.atualizarProvider();
            dados.put(cpfPensionista, dado);
         }

         return dados;
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         JdbcUtils.closeResultSet(this.rsPensaoCalculo);
      }
   }

   /**
    * Builds a fresh, unfiltered pension query and creates one DadoPensionista per row from the
    * twelve RTPAnn columns. RTPA13 is seeded with zero first. Parentesco is translated through
    * getGrauParentesco. The query is released and the field set to null in finally, which is why
    * processaDadosRRA rebuilds it.
    */
   private HashMap<String, DadoPensionista> popularPensionistasAcumulados(BigDecimal codEmp, String cpf) throws Exception {
      String strCampo = "";
      HashMap<String, DadoPensionista> dados = new HashMap<>();

      try {
         this.quePensaoAcumulado = this.getNativeSql("quePensaoAcumulado");
         this.quePensaoAcumulado.setNamedParameter("CODEMP", codEmp);
         this.quePensaoAcumulado.setNamedParameter("CPF", cpf);
         this.quePensaoAcumulado.setNamedParameter("ANO", this.params.anoBase);
         this.rsPensaoAcumulado = this.quePensaoAcumulado.executeQuery();

         while(this.rsPensaoAcumulado.next()) {
            DadoPensionista dado = new DadoPensionista();
            HashMapComplexTypeProvider dadosPensionista = this.gerarVlrsPadraoProviderPensionistas();
            if (this.booIdentificaPensao) {
               dadosPensionista.addProperty("NOME", this.rsPensaoAcumulado.getString("NOMEDEPEND").toUpperCase());
            } else {
               dadosPensionista.addProperty("NOME", "SEM DADOS");
            }

            String cpfPensionista = this.rsPensaoAcumulado.getString("CPF").trim();
            dadosPensionista.addProperty("CPF", cpfPensionista);
            dadosPensionista.addProperty("DTNASC", this.rsPensaoAcumulado.getTimestamp("DTNASC"));
            dadosPensionista.addProperty("PARENTESCO", this.getGrauParentesco(this.rsPensaoAcumulado.getBigDecimal("GRAUPARENTESCO")));
            String baseInfRed = this.rsPensaoAcumulado.getString("BASEINFREND");
            BigDecimal valor = null;
            dado.acumularValor("RTPA13", BigDecimal.ZERO);
            int i;
            if ("G".equals(baseInfRed)) {
               // Pensao sobre 13o: todos os meses vao para RTPA13
               for(i = 1; i <= 12; ++i) {
                  strCampo = "RTPA" + BibliotecaFolha.stringZero(i, 2);
                  valor = this.rsPensaoAcumulado.getBigDecimal(strCampo);
                  dado.acumularValor("RTPA13", valor);
               }
            } else {
               for(i = 1; i <= 12; ++i) {
                  strCampo = "RTPA" + BibliotecaFolha.stringZero(i, 2);
                  valor = this.rsPensaoAcumulado.getBigDecimal(strCampo);
                  dado.acumularValor(strCampo, valor);
               }
            }

            dado.setProvider(dadosPensionista);
            dado.atualizarProvider();
            dados.put(cpfPensionista, dado);
         }

         return dados;
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         if (this.quePensaoAcumulado != null) {
            NativeSql.releaseResources(this.quePensaoAcumulado);
            this.quePensaoAcumulado = null;
         }

         JdbcUtils.closeResultSet(this.rsPensaoAcumulado);
      }
   }

   /**
    * Translates the stored kinship code: 1 and 6 become 4, 2 becomes 3, 3 becomes 8, and 4, 5 and
    * 7 become 10. Null or any other code gives zero.
    */
   private BigDecimal getGrauParentesco(BigDecimal parentesco) throws Exception {
      BigDecimal result = BigDecimal.ZERO;
      if (parentesco != null) {
         switch(parentesco.intValue()) {
         case 1:
            result = BigDecimal.valueOf(4L);
            break;
         case 2:
            result = BigDecimal.valueOf(3L);
            break;
         case 3:
            result = BigDecimal.valueOf(8L);
            break;
         case 4:
            result = BigDecimal.TEN;
            break;
         case 5:
            result = BigDecimal.TEN;
            break;
         case 6:
            result = BigDecimal.valueOf(4L);
            break;
         case 7:
            result = BigDecimal.TEN;
         }
      }

      return result;
   }

   /**
    * Stores a PLR entry with its provider under the CPF, replacing any earlier entry for the same
    * CPF. processaDadosPLR reads it right after.
    */
   private void carregarPLR(BigDecimal codEmp, BigDecimal codFunc, String cpf) throws Exception {
      HashMapComplexTypeProvider provider = new HashMapComplexTypeProvider();

      try {
         provider.addProperty("CODRECEITA", this.cPLR);
         provider.addProperty("CPF", cpf);
         provider.addProperty("EMPRESA_FUNCIONARIO", codEmp);
         provider.addProperty("CODIGO_FUNCIONARIO", codFunc);
         DadoPLR dado = new DadoPLR(codEmp, codFunc, cpf, this.cPLR, provider);
         this.dadosPLR.put(cpf, dado);
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Stores a 3533 entry under the CPF. The laudo date is formatted only when the employee's first
    * rendimentos row has ISENTOIR "S"; otherwise DTLAUDORRA is "".
    */
   private void carregar3533(BigDecimal codEmp, BigDecimal codFunc, String cpf) throws Exception {
      String dataLaudo = "";
      HashMapComplexTypeProvider provider = new HashMapComplexTypeProvider();

      try {
         this.rendimentosRecebidos.setFuncionario(codEmp, codFunc);
         if (this.rendimentosRecebidos.next() && "S".equals(this.rendimentosRecebidos.get().getISENTOIR())) {
            dataLaudo = TimeUtils.formataDDMMYYYY(this.rendimentosRecebidos.get().getDTLAUDORRA());
         }

         provider.addProperty("DTLAUDORRA", dataLaudo);
         provider.addProperty("CODRECEITA", this.cAposentaPensao);
         provider.addProperty("CPF", cpf);
         provider.addProperty("EMPRESA_FUNCIONARIO", codEmp);
         provider.addProperty("CODIGO_FUNCIONARIO", codFunc);
         Dado3533 dado = new Dado3533(codEmp, codFunc, cpf, this.cAposentaPensao, dataLaudo, provider);
         this.dados3533.put(cpf, dado);
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Collects the employee's health-plan rows for the year into dadosConvenio by plan CNPJ. Each
    * DadoConvenio carries its row value and the running total of this call; for example, values
    * 100, null and 50 give totals 100, 100 and 150.
    */
   private void carregarCPF(BigDecimal codEmp, BigDecimal codFunc, String cpf, BigDecimal codReceita) throws Exception {
      BigDecimal valorTotal = BigDecimal.ZERO;

      try {
         // Cleared first because the statement is reused and the previous employee's parameters
         // would otherwise remain.
         this.quePlanoEvento.cleanParameters();
         this.quePlanoEvento.setNamedParameter("CODEMP", codEmp);
         this.quePlanoEvento.setNamedParameter("CPF", cpf);
         this.quePlanoEvento.setNamedParameter("DATINI", this.dataInicio);
         this.quePlanoEvento.setNamedParameter("DATFIM", this.dataFim);
         this.rsPlanoEvento = this.quePlanoEvento.executeQuery();

         while(this.rsPlanoEvento.next()) {
            String cnpjConvenio = this.rsPlanoEvento.getString("CNPJ");
            BigDecimal valor = this.rsPlanoEvento.getBigDecimal("VALOR");
            if (valor != null) {
               valorTotal = valorTotal.add(valor);
            }

            DadoConvenio dado = new DadoConvenio(codEmp, codFunc, cpf, cnpjConvenio, valor, valorTotal);
            if (!this.dadosConvenio.containsKey(cnpjConvenio)) {
               this.dadosConvenio.put(cnpjConvenio, new ArrayList<>());
            }

            this.dadosConvenio.get(cnpjConvenio).add(dado);
         }

         if (this.dadosIDREC.size() > 0) {
            String key = cpf + codReceita;
            if (!this.dadosIDREC.contains(key)) {
               this.dadosIDREC.add(key);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         JdbcUtils.closeResultSet(this.rsPlanoEvento);
      }
   }

   /**
    * Runs the current and prior-year reimbursement queries with the event lists spliced in as IN
    * lists. When a list is null or empty, its query is not run and its result-set field keeps
    * whatever the previous call left.
    */
   private void abrirReembolsoPlanoSaude(BigDecimal codEmp, String cpf, String listaEventosReembolso, String listaEventosReembolsoAnterior) throws Exception {
      try {
         if (!"".equals(listaEventosReembolso) && listaEventosReembolso != null) {
            listaEventosReembolso = listaEventosReembolso.trim();
            this.queReembolsoPlanoSaude.replaceSQLComment("FILTRO CODEVENTO", " AND ACU.CODEVENTO IN (" + listaEventosReembolso + ")");
            this.queReembolsoPlanoSaude.setNamedParameter("CODEMP", codEmp);
            this.queReembolsoPlanoSaude.setNamedParameter("ANO", this.params.anoBase);
            this.queReembolsoPlanoSaude.setNamedParameter("CPF", cpf);
            this.rsReembolsoPlanoSaude = this.queReembolsoPlanoSaude.executeQuery();
         }

         if (!"".equals(listaEventosReembolsoAnterior) && listaEventosReembolsoAnterior != null) {
            listaEventosReembolsoAnterior = listaEventosReembolsoAnterior.trim();
            this.queReembolsoAnteriorPlanoSaude.replaceSQLComment("FILTRO CODEVENTO", " AND ACU.CODEVENTO IN (" + listaEventosReembolsoAnterior + ")");
            this.queReembolsoAnteriorPlanoSaude.setNamedParameter("CODEMP", codEmp);
            this.queReembolsoAnteriorPlanoSaude.setNamedParameter("ANO", this.params.anoBase);
            this.queReembolsoAnteriorPlanoSaude.setNamedParameter("CPF", cpf);
            this.rsReembolsoAnteriorPlanoSaude = this.queReembolsoAnteriorPlanoSaude.executeQuery();
         }

      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Returns true when either reimbursement cursor has another row. It registers Dados_Reembolso
    * with that row's values, or zeros for a cursor that has no row or was never opened. Each call
    * consumes one row from each cursor.
    */
   private boolean verificaExistenciaReembolsoPlanoSaude() throws Exception {
      boolean result = false;
      HashMapComplexTypeProvider dadosReembolso = new HashMapComplexTypeProvider();
      dadosReembolso.addProperty("VLRREEMBOLSO", BigDecimal.valueOf(0L));
      dadosReembolso.addProperty("VLRREEMBOLSOANTERIOR", BigDecimal.valueOf(0L));

      try {
         if (this.rsReembolsoPlanoSaude != null && this.rsReembolsoPlanoSaude.next()) {
            dadosReembolso.addProperty("VLRREEMBOLSO", this.rsReembolsoPlanoSaude.getBigDecimal("VLRREEMBOLSO"));
            result = true;
         }

         if (this.rsReembolsoAnteriorPlanoSaude != null && this.rsReembolsoAnteriorPlanoSaude.next()) {
            dadosReembolso.addProperty("VLRREEMBOLSOANTERIOR", this.rsReembolsoAnteriorPlanoSaude.getBigDecimal("VLRREEMBOLSO"));
            result = true;
         }

         this.formulaInterpreterFolha.addDataProvider("Dados_Reembolso", dadosReembolso, true);
         return result;
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Builds the PENSIONISTAS text of the current detail row, in the form
    * (name/cpf/value,name/cpf/value). For example, in the calculation path rows A/111/100,
    * A/111/50 and B/000/30 give "A/111/150" followed by ",B", with no CPF because validarCPF
    * empties an all-zero CPF, and B's total as formatted by formatNumeric with dots removed.
    */
   private void gerarDetalheCamposCalculados(BigDecimal codEmp, String cpf) throws Exception {
      String strPensionistas = "";
      String nomeAnterior = "";
      BigDecimal valorPensao = BigDecimal.ZERO;
      String strValorPensao = "";
      String cpfDpd = "";
      String baseInfRend = "";
      String strCampo = "";
      BigDecimal valor = null;

      try {
         this.dadosDetalhe.get().setPENSIONISTAS("");
         int i;
         if (this.popPeloCalculo) {
            this.quePensaoCalculo.setNamedParameter("CODEMP", codEmp);
            this.quePensaoCalculo.setNamedParameter("CPF", cpf);
            this.quePensaoCalculo.setNamedParameter("DATINI", TimeUtils.formataDDMMYYYY(this.dataInicio));
            this.quePensaoCalculo.setNamedParameter("DATFIM", TimeUtils.formataDDMMYYYY(this.dataFim));
            this.rsPensaoCalculo = this.quePensaoCalculo.executeQuery();

            while(this.rsPensaoCalculo.next()) {
               if (!nomeAnterior.equals(this.rsPensaoCalculo.getString("NOMEDEPEND"))) {
                  // A name's total is appended only when its integer part is above zero, so totals
                  // under 1 are left out.
                  if (valorPensao.intValue() > 0) {
                     strValorPensao = "/" + valorPensao;
                     strPensionistas = strPensionistas + nomeAnterior + cpfDpd + strValorPensao;
                  }

                  cpfDpd = this.rsPensaoCalculo.getString("CPF");
                  cpfDpd = this.validarCPF(cpfDpd);
                  if (!"".equals(cpfDpd)) {
                     cpfDpd = "/" + cpfDpd;
                  }

                  strValorPensao = "";
                  valorPensao = BigDecimal.ZERO;
                  if (!"".equals(nomeAnterior)) {
                     nomeAnterior = "," + this.rsPensaoCalculo.getString("NOMEDEPEND");
                  } else {
                     nomeAnterior = this.rsPensaoCalculo.getString("NOMEDEPEND");
                  }
               }

               baseInfRend = this.rsPensaoCalculo.getString("BASEINFREND");
               // Rows with BASEINFREND G count only when popPensaoDecTerceitoINF is on.
               if (this.popPensaoDecTerceitoINF || !"G".equals(baseInfRend)) {
                  valor = this.rsPensaoCalculo.getBigDecimal("VLRPENSAO");
                  if (valor != null) {
                     valorPensao = valorPensao.add(valor);
                  }
               }
            }

            if (valorPensao.intValue() > 0) {
               strValorPensao = "/" + BibliotecaFolha.formatNumeric(valorPensao).trim().replace(".", "");
               strPensionistas = strPensionistas.trim() + nomeAnterior.trim() + cpfDpd.trim() + strValorPensao.trim();
            }

            if (!"".equals(strPensionistas)) {
               this.dadosDetalhe.get().setPENSIONISTAS("(" + strPensionistas + ")");
            }
         } else {
            this.quePensaoAcumulado = this.getNativeSql("quePensaoAcumulado");
            this.quePensaoAcumulado.setNamedParameter("CODEMP", codEmp);
            this.quePensaoAcumulado.setNamedParameter("CPF", cpf);
            this.quePensaoAcumulado.setNamedParameter("ANO", this.params.anoBase);
            this.rsPensaoAcumulado = this.quePensaoAcumulado.executeQuery();

            // In the accumulated path the twelve monthly columns are summed only on the row where
            // the name changes.
            while(this.rsPensaoAcumulado.next()) {
               if (!nomeAnterior.equals(this.rsPensaoAcumulado.getString("NOMEDEPEND"))) {
                  if (!"".equals(nomeAnterior) && valorPensao.intValue() > 0) {
                     strValorPensao = "/" + valorPensao;
                     strPensionistas = strPensionistas + nomeAnterior + cpfDpd + strValorPensao;
                  }

                  cpfDpd = this.rsPensaoAcumulado.getString("CPF");
                  cpfDpd = this.validarCPF(cpfDpd);
                  if (!"".equals(cpfDpd)) {
                     cpfDpd = "/" + cpfDpd;
                  }

                  strValorPensao = "";
                  valorPensao = BigDecimal.ZERO;
                  if (!"".equals(nomeAnterior)) {
                     nomeAnterior = "," + this.rsPensaoAcumulado.getString("NOMEDEPEND");
                  } else {
                     nomeAnterior = this.rsPensaoAcumulado.getString("NOMEDEPEND");
                  }

                  baseInfRend = this.rsPensaoAcumulado.getString("BASEINFREND");
                  if (this.popPensaoDecTerceitoINF || !"G".equals(baseInfRend)) {
                     for(i = 1; i <= 12; ++i) {
                        if (i < 10) {
                           strCampo = "RTPA0" + i;
                        } else {
                           strCampo = "RTPA" + i;
                        }

                        valor = this.rsPensaoAcumulado.getBigDecimal(strCampo);
                        if (valor != null) {
                           valorPensao = valorPensao.add(valor);
                        }
                     }
                  }
               }
            }

            if (valorPensao.intValue() > 0) {
               strValorPensao = "/" + BibliotecaFolha.formatNumeric(valorPensao).trim().replace(".", "");
               strPensionistas = strPensionistas.trim() + nomeAnterior.trim() + cpfDpd.trim() + strValorPensao.trim();
            }

            if (strPensionistas != null && !"".equals(strPensionistas)) {
               this.dadosDetalhe.get().setPENSIONISTAS("(" + strPensionistas + ")");
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         // Releases both pension cursors and the freshly built accumulated query, whichever path
         // ran.
         JdbcUtils.closeResultSet(this.rsPensaoCalculo);
         if (this.quePensaoAcumulado != null) {
            NativeSql.releaseResources(this.quePensaoAcumulado);
            this.quePensaoAcumulado = null;
         }

         JdbcUtils.closeResultSet(this.rsPensaoAcumulado);
      }
   }

   /**
    * Same as passing an empty validator, so only the type-G field rule can stop the record.
    */
   private boolean montaRegistro(int regra) throws Exception {
      return this.montaRegistro(regra, "");
   }

   /**
    * Builds one line of record type regra from its layout rows in TSIFTD. Each row evaluates a
    * formula through the shared interpreter, then the value is formatted, padded, cut to size and
    * followed by "|". It returns false and writes nothing when a type-G field is empty or zero or
    * the validator rejects the line; otherwise the line goes to the queue or to the comprovante
    * parser.
    */
   private boolean montaRegistro(int regra, String validador) throws Exception {
      boolean gravar = true;
      String tipo = null;
      String campo = null;
      String strValor = null;
      short tamanho = 0;
      short qtdDec = 0;
      short codigo = 0;
      short sequencia = 0;
      short tipreg = 0;
      String modulo = null;
      String registro = "";
      int Nrosequencial = 0;
      ResultSet rsTSIFTD = null;

      try {
         this.queTSIFTD.setNamedParameter("TIPREG", regra);

         Object retorno;
         for(rsTSIFTD = this.queTSIFTD.executeQuery(); rsTSIFTD.next(); ++Nrosequencial) {
            // NROSEQUENCIAL is the 0-based index of the layout row, so formulas can tell which
            // field they are building.
            this.formulaInterpreterFolha.setVariable("NROSEQUENCIAL", Nrosequencial);
            tipo = rsTSIFTD.getString("TIPO");
            campo = rsTSIFTD.getString("CAMPO");
            if (campo != null) {
               campo = campo.replace("&", "").toUpperCase().replaceAll("FALSE", "'N'").replaceAll("TRUE", "'S'");
            }

            tamanho = rsTSIFTD.getShort("TAMANHO");
            qtdDec = rsTSIFTD.getShort("QTDDEC");
            codigo = rsTSIFTD.getShort("CODIGO");
            sequencia = rsTSIFTD.getShort("SEQUENCIA");
            tipreg = rsTSIFTD.getShort("TIPREG");
            modulo = rsTSIFTD.getString("MODULO");
            // The formula is keyed by the layout's codigo, sequencia, tipreg and modulo, so each
            // layout row has its own formula.
            String formId = PayrollFormulaManager.getKeyForGuia(Short.toString(codigo), Short.toString(sequencia), Short.toString(tipreg), modulo);
            retorno = this.formulaInterpreterFolha.evalFormulaAndReturnAsObject(formId);
            strValor = this.formatFormulaResult(retorno, tipo, tamanho, qtdDec);
            strValor = strValor.trim();
            // Campo do tipo G vazio ou zerado descarta o registro
            if ("G".equals(tipo) && ("".equals(strValor) || "0".equals(strValor))) {
               return false;
            }

            // Types A, C and F are zero-padded on the left and E is space-padded on the right. For
            // example, type A of size 5 turns "42" into "00042". Space padding is later removed by
            // the trim below, so only zero padding remains in the line.
            if (strValor.length() < tamanho) {
               if ("ACF".contains(tipo)) {
                  strValor = BibliotecaFolha.pad(strValor, "0", BibliotecaFolha.Lado.ESQUERDA, tamanho);
               } else if ("E".contains(tipo)) {
                  strValor = BibliotecaFolha.pad(strValor, " ", BibliotecaFolha.Lado.DIREITA, tamanho);
               } else {
                  strValor = BibliotecaFolha.pad(strValor, " ", BibliotecaFolha.Lado.ESQUERDA, tamanho);
               }
            }

            if (strValor.length() > tamanho) {
               strValor = strValor.substring(0, tamanho);
            }

            strValor = strValor.trim();
            // The FIMLINHA field is evaluated but not added to the line text.
            if (!"FIMLINHA".equals(campo)) {
               registro = registro + strValor + "|";
            }
         }

         // Only record 3 is converted to plain ASCII, for example "São" becomes "Sao".
         if (registro != null && regra == 3) {
            registro = this.normalizeString(registro);
         }

         if (!"".equals(validador)) {
            gravar = this.validarRegistro(registro, validador);
         }

         // The demonstrative flag decides the destination: the output queue of the base processor,
         // or the comprovante parser.
         if (gravar && !this.ehDemonstrativoIR) {
            this.blockingQueue.put(registro);
         } else if (gravar && this.ehDemonstrativoIR) {
            this.montaComprovanteRendimentos(registro);
         }

         return gravar;
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         JdbcUtils.closeResultSet(rsTSIFTD);
      }
   }

   /**
    * Copies the header values captured from the DIRF, RESPO and DECPJ/DECPF lines into the current
    * comprovante. The CNPJ label reads "CPF:" and the name label "Nome Completo:" unless the
    * declarant line was DECPJ.
    */
   private void montaCamposComunsCompRend() {
      this.comprovante.setField("EXERCICIO", "Exerccio de ", this.anoExercicioComp);
      this.comprovante.setField("ANOCALENDARIO", "Ano-calendrio de ", this.anoCalendarioComp);
      this.comprovante.setField("RESPO", "Nome", this.respoComp);
      this.comprovante.setField("DATAGER", "Data", this.dataGerComp);
      String label = "CNPJ:";
      if (!this.booDecPJ) {
         label = "CPF:";
      }

      this.comprovante.setField("CNPJ", label, this.cnpjComp);
      label = "Nome Completo:";
      if (this.booDecPJ) {
         label = "Nome Empresarial:";
      }

      this.comprovante.setField("RAZAOSOCIAL", label, this.razaoSocialComp);
      this.comprovante.setField("RAZAOSOCIAL_DESC", "", label);
   }

   /**
    * Parses an accepted DIRF line by its first field and fills the matching comprovante field.
    * Money fields are integer cents, so "12345" becomes 123.45. Any exception is printed and not
    * rethrown, so a malformed line leaves the comprovante partly filled.
    */
   private void montaComprovanteRendimentos(String linhaDirf) throws Exception {
      try {
         // Turns an empty field into a single space, for example "A||B|" becomes "A| |B|".
         // somaCampos treats the space as the end of the values.
         linhaDirf = linhaDirf.replaceAll("\\|\\|", "\\| \\|");
         String[] fields = linhaDirf.split("\\|");
         String label = fields[0];
         label = label.trim();
         label = label.toUpperCase();
         // Header lines only set state here. montaCamposComunsCompRend later copies these values
         // into every comprovante.
         if ("DIRF".equals(label)) {
            this.anoExercicioComp = fields[2];
            this.anoCalendarioComp = fields[1];
         } else if ("RESPO".equals(label)) {
            String responsavel = fields[2];
            this.respoComp = responsavel;
            this.dataGerComp = TimeUtils.formataDDMMYYYY(TimeUtils.getNow());
         } else if ("DECPJ".equals(label) || "DECPF".equals(label)) {
            String cnpj = fields[1];
            String razaoSocial = fields[2];
            if ("DECPJ".equals(label)) {
               this.cnpjComp = cnpj;
               this.razaoSocialComp = razaoSocial;
               this.booDecPJ = true;
            } else {
               this.cnpjComp = cnpj;
               this.razaoSocialComp = razaoSocial;
               this.booDecPJ = false;
            }
         } else if ("IDREC".equals(label)) {
            // Receipt codes 0561 and 0588 get a description text; any other code leaves NATUREZA
            // empty.
            String natureza = "";
            if ("0561".equals(fields[1])) {
               natureza = "Rendimentos do trabalho assalariado";
            } else if ("0588".equals(fields[1])) {
               natureza = "Rendimentos do trabalho sem vnculo empregatcio";
            }

            this.comprovante.setField("NATUREZA", "Natureza do Rendimento", natureza);
         } else if ("BPFDEC".equals(label)) {
            String cpf = fields[1];
            String nomeFunc = fields[2];
            this.comprovante.setField("CPF", "CPF", cpf);
            this.comprovante.setField("NOME", "Nome Completo", nomeFunc);
         } else if ("RTRT".equals(label)) {
            this.somaCampos(fields);
            if (!this.booRRA && !this.booPLR) {
               this.comprovante.setField("TOTALRENDS", "1. Total dos Rendimentos (inclusive frias)", this.somaCampos.toString());
               this.comprovante.setVlrRTRT13(this.somaCampos13);
            } else if (this.booRRA) {
               this.comprovante.setField("TOTALRENDSRRA", "", this.somaCampos.toString());
            } else {
               this.comprovante.setField("TOTALRENDSOUTROS", "", this.somaCampos.toString());
            }
         } else if ("RTPO".equals(label)) {
            this.somaCampos(fields);
            if (this.booRRA) {
               this.comprovante.setField("CONTRIBPREVIDENCRRA", "", this.somaCampos.toString());
            } else {
               this.comprovante.setField("CONTRIBPREVIDENC", "2. Contribuio Previdenciria Oficial", this.somaCampos.toString());
               this.comprovante.setVlrRTPO13(this.somaCampos13);
            }
         } else if ("RTFA".equals(label)) {
            this.somaCampos(fields);
            this.comprovante.setField("CONTRIBENTPREVIDENC", "3. Contribuies a entidades de previdncia complementar, pblica ou privada, e a fundos de aposentadoria programada individual (FAPI)", this.somaCampos.toString());
            this.comprovante.setVlrRTFA13(this.somaCampos13);
         } else if ("RTPA".equals(label)) {
            this.somaCampos(fields);
            if (this.booRRA) {
               this.comprovante.setField("PENSAOALIMENTICRRA", "", this.somaCampos.toString());
            } else {
               this.comprovante.setField("PENSAOALIMENTIC", "4. Penso alimentcia", this.somaCampos.toString());
               this.comprovante.setVlrRTPA13(this.somaCampos13);
            }
         } else if ("RTIRF".equals(label)) {
            this.somaCampos(fields);
            if (!this.booRRA && !this.booPLR) {
               this.comprovante.setField("IRRETIDO", "5. Imposto de Renda Retido", this.somaCampos.toString());
               this.comprovante.setVlrRTIRF13(this.somaCampos13);
            } else {
               this.comprovante.setField("IRRETIDORRA", "", this.somaCampos.toString());
            }
         } else if ("RIP65".equals(label)) {
            this.somaCampos(fields);
            this.comprovante.setField("PARCISENTOS65", "1. Parcela Isenta dos Proventos de Aposentadoria, Reserva, reforma e Penso (65 ou mais)", this.somaCampos.toString());
         } else if ("RIDAC".equals(label)) {
            this.somaCampos(fields);
            this.comprovante.setField("DIARIASAJUDACIST", "2. Diarias e Ajudas de Custo", this.somaCampos.toString());
         } else if ("RIMOG".equals(label)) {
            this.somaCampos(fields);
            if (!this.booRRA) {
               this.comprovante.setField("PENSAOPROVAPOSENT", "3. Pensao, Proventos de Aposentadoria ou Reforma por Molstia Grave e Aposentadoria ou Reforma por Acidente em Servio", this.somaCampos.toString());
            } else {
               this.comprovante.setField("PENSAOPROVAPOSENTRRA", "", this.somaCampos.toString());
            }
         } else if ("RIL96".equals(label)) {
            this.somaCampos(fields);
            this.comprovante.setField("LUCROSDIVIDENDOS", "4. Lucros e dividendos, apurados a partir de 1996, pagos por pessoa jurdica (lucro real, presumido ou arbitrado)", this.somaCampos.toString());
         } else if ("RIPTS".equals(label)) {
            this.somaCampos(fields);
            this.comprovante.setField("VLRPAGTITMICRO", "5. Valores pagos ao titular ou scio da microempresa ou empresa de pequeno porte, exceto pr-labore, aluguis ou servios prestados", this.somaCampos.toString());
         } else if ("RIIRP".equals(label)) {
            this.somaCampos(fields);
            this.comprovante.setField("INDENIZRESCONTRAT", "6. Indenizaes por resciso de contrato de trabalho, inclusive a ttulo de PDV e por acidente de trabalho", this.somaCampos.toString());
         } else if ("RIO".equals(label) || "RIAP".equals(label)) {
            this.somaCampos = BigDecimal.valueOf(0L);
            String descr = "";
            if ("RIO".equals(label)) {
               descr = fields[2];
               descr = this.truncString(descr, 60);
               this.comprovante.setDescrRIO(descr);
               Integer numero = Integer.parseInt(fields[1]);
               BigDecimal vlr = BigDecimal.valueOf(numero, 2);
               this.comprovante.setField("RIO", "7. Outros: " + descr, vlr.toString());
            } else {
               this.somaCampos(fields);
               descr = this.comprovante.getDescrRIO();
               if (descr != null) {
                  descr = "Abono pecunirio " + descr;
               }

               descr = this.truncString(descr, 60);
               this.comprovante.setField("RIO", "7. Outros: " + descr, this.somaCampos.toString());
            }
         } else if ("OPSE".equals(label)) {
            this.strCNPJConvenio = fields[1];
            this.strNomeConvenio = fields[2];
         } else if ("TPSE".equals(label)) {
            ComprovanteRendimentos comp = this.comprovantes.get(this.auxCPFComprovante);
            this.strComplemento = "Despesas Mdico-Odonto-Hospitalares";
            comp.setField("INFOTPSE_TITULO", "", this.strComplemento);
            this.strComplemento = " Operadora: " + this.strCNPJConvenio + " - " + this.strNomeConvenio;
            comp.setField("INFOTPSE_OPERADORA", "", this.strComplemento);
            Integer numero = Integer.parseInt(fields[3]);
            BigDecimal valor = BigDecimal.valueOf(numero, 2);
            this.strComplemento = " Valor pago no ano referente ao titular: " + valor;
            comp.setField("INFOTPSE_VALOR", "", this.strComplemento);
            this.comprovantes.put(this.auxCPFComprovante, comp);
         } else if ("INF".equals(label)) {
            String cpf = fields[1];
            ComprovanteRendimentos comp = this.comprovantes.get(cpf);
            comp.setField("INF", "", fields[2]);
            this.comprovantes.put(cpf, comp);
         } else if ("RTPP".equals(label)) {
            this.somaCampos(fields);
            this.comprovante.setVlrRTPP13(this.somaCampos13);
         } else if ("RTDP".equals(label)) {
            this.somaCampos(fields);
            this.comprovante.setVlrRTDP13(this.somaCampos13);
         } else if ("RTSP".equals(label)) {
            this.somaCampos(fields);
            this.comprovante.setVlrRTSP13(this.somaCampos13);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * For each CPF in comprovantes, deletes the existing TFPCOMPREND row with the same CODEMP,
    * CODFUNC, ANOBASE and CPF and inserts the new one. ANOBASE comes from the comprovante's
    * EXERCICIO value, and money fields are stored as strings formatted by formataDinheiro. Both
    * statements are closed in finally.
    */
   private void persistirComprovante() throws Exception {
      NativeSql sqlInforme = null;
      NativeSql sqlDelete = null;

      try {
         sqlInforme = new NativeSql(this.jdbc);
         sqlInforme.appendSql("INSERT INTO TFPCOMPREND(");
         sqlInforme.appendSql("CODEMP, CODFUNC, CPF, ANOBASE, EXERCICIO, ANOCALENDARIO, ");
         sqlInforme.appendSql("CNPJ, RAZAOSOCIAL_DESC, RAZAOSOCIAL, NOME, NATUREZA, ");
         sqlInforme.appendSql("TOTALRENDS, CONTRIBPREVIDENC, ");
         sqlInforme.appendSql("PENSAOALIMENTIC, IRRETIDO, PARCISENTOS65, DIARIASAJUDACIST, ");
         sqlInforme.appendSql("PENSAOPROVAPOSENT, LUCROSDIVIDENDOS, VLRPAGTITMICRO, INDENIZRESCONTRAT, ");
         sqlInforme.appendSql("RIO, DECTERCEIROTRIBEXCLUSIV, IRRETIDO13SAL, NROPROCESSO, QTAMESES, ");
         sqlInforme.appendSql("TOTRENDTRIBRRA, EXCLDESPAJ, DEDUCPREVOFICIAL, DEDUCPENSAO, IRRFRRA, ");
         sqlInforme.appendSql("RENDISENTOSRRA, INF, INFOTPSE_TITULO, INFOTPSE_OPERADORA, ");
         sqlInforme.appendSql("INFOTPSE_VALOR, RESPO, DATAGER, TOTALRENDSOUTROS");
         sqlInforme.appendSql(") VALUES(");
         sqlInforme.appendSql(":CODEMP, :CODFUNC, :CPF, :ANOBASE, :EXERCICIO, :ANOCALENDARIO, ");
         sqlInforme.appendSql(":CNPJ, :RAZAOSOCIAL_DESC, :RAZAOSOCIAL, :NOME, :NATUREZA, ");
         sqlInforme.appendSql(":TOTALRENDS, :CONTRIBPREVIDENC, ");
         sqlInforme.appendSql(":PENSAOALIMENTIC, :IRRETIDO, :PARCISENTOS65, :DIARIASAJUDACIST, ");
         sqlInforme.appendSql(":PENSAOPROVAPOSENT, :LUCROSDIVIDENDOS, :VLRPAGTITMICRO, :INDENIZRESCONTRAT, ");
         sqlInforme.appendSql(":RIO, :DECTERCEIROTRIBEXCLUSIV, :IRRETIDO13SAL, :NROPROCESSO, :QTAMESES, ");
         sqlInforme.appendSql(":TOTRENDTRIBRRA, :EXCLDESPAJ, :DEDUCPREVOFICIAL, :DEDUCPENSAO, :IRRFRRA, ");
         sqlInforme.appendSql(":RENDISENTOSRRA, :INF, :INFOTPSE_TITULO, :INFOTPSE_OPERADORA, ");
         sqlInforme.appendSql(":INFOTPSE_VALOR, :RESPO, :DATAGER, :TOTALRENDSOUTROS");
         sqlInforme.appendSql(")");
         sqlInforme.setReuseStatements(true);
         sqlDelete = new NativeSql(this.jdbc);
         sqlDelete.appendSql("DELETE FROM TFPCOMPREND ");
         sqlDelete.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
         sqlDelete.appendSql("AND ANOBASE = :ANOBASE AND CPF = :CPF");
         sqlDelete.setReuseStatements(true);
         Set<String> chaves = this.comprovantes.keySet();

         for (String chave : chaves) {
            ComprovanteRendimentos comp = this.comprovantes.get(chave);
            JsonObject obj = comp.buildObject();
            BigDecimal codEmp = JsonUtils.getBigDecimal(obj, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(obj, "CODFUNC");
            BigDecimal anoBase = JsonUtils.getBigDecimal(obj, "EXERCICIO");
            String cpf = chave;
            sqlDelete.setNamedParameter("CODEMP", codEmp);
            sqlDelete.setNamedParameter("CODFUNC", codFunc);
            sqlDelete.setNamedParameter("ANOBASE", anoBase);
            sqlDelete.setNamedParameter("CPF", cpf);
            sqlDelete.executeUpdate();
            sqlInforme.setNamedParameter("CODEMP", codEmp);
            sqlInforme.setNamedParameter("CODFUNC", codFunc);
            sqlInforme.setNamedParameter("CPF", cpf);
            sqlInforme.setNamedParameter("ANOBASE", anoBase);
            sqlInforme.setNamedParameter("EXERCICIO", obj.get("EXERCICIO").getAsString());
            sqlInforme.setNamedParameter("ANOCALENDARIO", obj.get("ANOCALENDARIO").getAsString());
            sqlInforme.setNamedParameter("CNPJ", obj.get("CNPJ").getAsString());
            sqlInforme.setNamedParameter("RAZAOSOCIAL_DESC", obj.get("RAZAOSOCIAL_DESC").getAsString());
            sqlInforme.setNamedParameter("RAZAOSOCIAL", obj.get("RAZAOSOCIAL").getAsString());
            sqlInforme.setNamedParameter("NOME", obj.get("NOME").getAsString());
            sqlInforme.setNamedParameter("NATUREZA", obj.get("NATUREZA").getAsString());
            sqlInforme.setNamedParameter("TOTALRENDS", this.formataDinheiro(obj.get("TOTALRENDS").getAsString()));
            sqlInforme.setNamedParameter("CONTRIBPREVIDENC", this.formataDinheiro(obj.get("CONTRIBPREVIDENC").getAsString()));
            sqlInforme.setNamedParameter("CONTRIBENTPREVIDENC", this.formataDinheiro(obj.get("CONTRIBENTPREVIDENC").getAsString()));
            sqlInforme.setNamedParameter("PENSAOALIMENTIC", this.formataDinheiro(obj.get("PENSAOALIMENTIC").getAsString()));
            sqlInforme.setNamedParameter("IRRETIDO", this.formataDinheiro(obj.get("IRRETIDO").getAsString()));
            sqlInforme.setNamedParameter("PARCISENTOS65", this.formataDinheiro(obj.get("PARCISENTOS65").getAsString()));
            sqlInforme.setNamedParameter("DIARIASAJUDACIST", this.formataDinheiro(obj.get("DIARIASAJUDACIST").getAsString()));
            sqlInforme.setNamedParameter("PENSAOPROVAPOSENT", this.formataDinheiro(obj.get("PENSAOPROVAPOSENT").getAsString()));
            sqlInforme.setNamedParameter("LUCROSDIVIDENDOS", this.formataDinheiro(obj.get("LUCROSDIVIDENDOS").getAsString()));
            sqlInforme.setNamedParameter("VLRPAGTITMICRO", this.formataDinheiro(obj.get("VLRPAGTITMICRO").getAsString()));
            sqlInforme.setNamedParameter("INDENIZRESCONTRAT", this.formataDinheiro(obj.get("INDENIZRESCONTRAT").getAsString()));
            sqlInforme.setNamedParameter("RIO", this.formataDinheiro(obj.get("RIO").getAsString()));
            sqlInforme.setNamedParameter("DECTERCEIROTRIBEXCLUSIV", this.formataDinheiro(obj.get("DECTERCEIROTRIBEXCLUSIV").getAsString()));
            sqlInforme.setNamedParameter("IRRETIDO13SAL", this.formataDinheiro(obj.get("IRRETIDO13SAL").getAsString()));
            sqlInforme.setNamedParameter("NROPROCESSO", obj.get("NROPROCESSO").getAsString());
            sqlInforme.setNamedParameter("QTAMESES", obj.get("QTAMESES").getAsString());
            sqlInforme.setNamedParameter("TOTRENDTRIBRRA", this.formataDinheiro(obj.get("TOTRENDTRIBRRA").getAsString()));
            sqlInforme.setNamedParameter("EXCLDESPAJ", this.formataDinheiro(obj.get("EXCLDESPAJ").getAsString()));
            sqlInforme.setNamedParameter("DEDUCPREVOFICIAL", this.formataDinheiro(obj.get("DEDUCPREVOFICIAL").getAsString()));
            sqlInforme.setNamedParameter("DEDUCPENSAO", this.formataDinheiro(obj.get("DEDUCPENSAO").getAsString()));
            sqlInforme.setNamedParameter("IRRFRRA", this.formataDinheiro(obj.get("IRRFRRA").getAsString()));
            sqlInforme.setNamedParameter("RENDISENTOSRRA", this.formataDinheiro(obj.get("RENDISENTOSRRA").getAsString()));
            sqlInforme.setNamedParameter("INF", obj.get("INF").getAsString());
            sqlInforme.setNamedParameter("INFOTPSE_TITULO", obj.get("INFOTPSE_TITULO").getAsString());
            sqlInforme.setNamedParameter("INFOTPSE_OPERADORA", obj.get("INFOTPSE_OPERADORA").getAsString());
            sqlInforme.setNamedParameter("INFOTPSE_VALOR", obj.get("INFOTPSE_VALOR").getAsString());
            sqlInforme.setNamedParameter("RESPO", obj.get("RESPO").getAsString());
            sqlInforme.setNamedParameter("DATAGER", obj.get("DATAGER").getAsString());
            sqlInforme.setNamedParameter("TOTALRENDSOUTROS", JsonUtils.getString(obj, "TOTALRENDSOUTROS"));
            sqlInforme.executeUpdate();
         }

      } catch (Exception e) {
         throw e;
      } finally {
         DBUtils.closeConnections(sqlInforme, sqlDelete);
      }
   }

   /**
    * Formats a numeric string with the pattern "#,###,##0.00" using the default locale's
    * separators; for example "1234.5" becomes "1,234.50" in an English locale. A null or empty
    * value gives "0,00".
    */
   private String formataDinheiro(String valor) {
      DecimalFormat decFormat = new DecimalFormat("#,###,##0.00");
      return valor != null && !"".equals(valor) ? decFormat.format(Double.parseDouble(valor)) : "0,00";
   }

   // Soma os 12 meses (campos 1 a 12) e guarda o 13o (campo 13) separadamente
   private void somaCampos(String[] fields) throws Exception {
      this.somaCampos = BigDecimal.valueOf(0L);
      this.somaCampos13 = BigDecimal.valueOf(0L);

      try {
         for(int i = 1; i < 14; ++i) {
            // The first empty or space field ends the sum, keeping what has been added so far.
            if ("".equals(fields[i]) || " ".equals(fields[i]) || fields[i] == null) {
               return;
            }

            Integer numero = Integer.parseInt(fields[i]);
            BigDecimal valor = BigDecimal.valueOf(numero, 2);
            if (i < 13) {
               if (valor != null) {
                  this.somaCampos = this.somaCampos.add(valor);
               }
            } else if (i == 13 && valor != null) {
               this.somaCampos13 = this.somaCampos13.add(valor);
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Accepts a line unless nothing but its label, zeros and separators remain. For example,
    * "RTRT|0|0|" with label RTRT becomes empty and is rejected, while "RTRT|100|" leaves "1" and
    * is kept. The label is used as a regular expression. An end line of FIMDIRF is accepted as is.
    */
   private boolean validarRegistro(String registro, String campo) throws Exception {
      boolean valido = false;

      try {
         if (registro != null && !"".equals(registro)) {
            registro = registro.toUpperCase();
            if (!"FIMDIRF|".equals(registro) && !"FIMDIRF".equals(registro)) {
               registro = registro.trim();
               if (!"".equals(registro)) {
                  registro = registro.replaceAll(campo, "");
                  registro = registro.replaceAll("\\r\\n", "");
                  registro = registro.replaceAll("0", "");
                  registro = registro.replace("|", "");
               }

               if ("".equals(registro.trim())) {
                  return valido;
               } else {
                  return true;
               }
            } else {
               return true;
            }
         } else {
            return false;
         }
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Checks whether an employee's year income justifies a record. The exemption limit is chosen by
    * link code (cAutonomo, cDiretor or otherwise the employee limit), with null limits counting as
    * zero. Both sides are compared by intValue, so a limit of 1000.70 and a total of 1000.99 both
    * become 1000 and fail. The second check then accepts any total above zero for classes R, X and
    * K.
    */
   private boolean validarCalculo(boolean booPRL, BigDecimal vinculo, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
      try {
         BigDecimal vlrLimite;
         if (this.cAutonomo.compareTo(vinculo) == 0) {
            vlrLimite = this.params.limIsencaoAutonomos == null ? BigDecimal.ZERO : this.params.limIsencaoAutonomos;
         } else if (this.cDiretor.compareTo(vinculo) == 0) {
            vlrLimite = this.params.limIsencaoProLabore == null ? BigDecimal.ZERO : this.params.limIsencaoProLabore;
         } else {
            vlrLimite = this.params.limIsencaoFuncs == null ? BigDecimal.ZERO : this.params.limIsencaoFuncs;
         }

         boolean result;
         if (!booPRL) {
            result = BibliotecaFolha.fCalcInfRend(codEmp, codFunc, this.params.anoBase, 0, "V", "'S','A','D','P','L','T','B','M','U'").intValue() > vlrLimite.intValue();
            if (!result) {
               result = BibliotecaFolha.fCalcInfRend(codEmp, codFunc, this.params.anoBase, 0, "V", "'R','X','K'").intValue() > 0;
            }
         } else {
            result = BibliotecaFolha.fCalcInfRend(codEmp, codFunc, this.params.anoBase, 0, "V", "'T'").intValue() > 0;
         }

         return result;
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Counts the CPF's dependents without a filter and, when there are any, with the filtered
    * query. A filtered count of zero sets booIdentificaPensao to true; this method never sets it
    * back to false. The flag is then published as VARS.IDENTIFICAPENSAO. Callers ignore the
    * returned "has dependents" value.
    */
   private boolean validarDadosPensao(BigDecimal codEmp, String cpf) throws Exception {
      boolean booTemDependentes = false;
      ResultSet rsTFPDPD = null;
      ResultSet rsTFPDPDSemFiltro = null;

      try {
         BigDecimal quantidade;
         this.queTFPDPDSemFiltro.setNamedParameter("CODEMP", codEmp);
         this.queTFPDPDSemFiltro.setNamedParameter("CPF", cpf);
         rsTFPDPDSemFiltro = this.queTFPDPDSemFiltro.executeQuery();
         if (rsTFPDPDSemFiltro.next()) {
            quantidade = rsTFPDPDSemFiltro.getBigDecimal("CONTADOR");
            if (quantidade != null && quantidade.compareTo(BigDecimal.ZERO) > 0) {
               booTemDependentes = true;
            }
         }

         if (booTemDependentes) {
            this.queTFPDPD.setNamedParameter("CODEMP", codEmp);
            this.queTFPDPD.setNamedParameter("CPF", cpf);
            rsTFPDPD = this.queTFPDPD.executeQuery();
            if (rsTFPDPD.next()) {
               quantidade = rsTFPDPD.getBigDecimal("CONTADOR");
               if (quantidade != null && quantidade.compareTo(BigDecimal.ZERO) == 0) {
                  this.booIdentificaPensao = true;
               }
            }
         }

         this.vars.addProperty("IDENTIFICAPENSAO", this.booIdentificaPensao ? "S" : "N");
         this.formulaInterpreterFolha.addDataProvider("VARS", this.vars, true);
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         JdbcUtils.closeResultSet(rsTFPDPDSemFiltro);
         JdbcUtils.closeResultSet(rsTFPDPD);
      }

      return booTemDependentes;
   }

   /**
    * Returns the trimmed CPF, or "" for null or a value made only of zeros. For example,
    * "00000000000" gives "", so gerarDetalheCamposCalculados writes no CPF part.
    */
   private String validarCPF(String cpf) throws Exception {
      String aux = "";

      try {
         if (cpf == null) {
            return "";
         } else {
            cpf = cpf.trim();
            aux = cpf.replaceAll("0", "");
            if (!"".equals(aux)) {
               return cpf;
            } else {
               return "";
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Returns a sorted copy in String order, so "10" sorts before "9".
    */
   private ArrayList<String> ordenarChaves(Set<String> chaves) throws Exception {
      ArrayList<String> chavesOrdenadas = new ArrayList<>();
      chavesOrdenadas.addAll(chaves);
      Collections.sort(chavesOrdenadas);
      return chavesOrdenadas;
   }

   /**
    * Returns a copy sorted by DadoConvenio's own compareTo.
    */
   private ArrayList<DadoConvenio> ordenarChaves(List<DadoConvenio> dados) throws Exception {
      ArrayList<DadoConvenio> dadosOrdenadas = new ArrayList<>();
      dadosOrdenadas.addAll(dados);
      Collections.sort(dadosOrdenadas);
      return dadosOrdenadas;
   }

   /**
    * Clears the four category flags and the previdencia map, fills them from calculations or
    * accumulated values, and registers the resulting provider as Dados_Previdencia for record 5
    * and registrarPrevidencia.
    */
   private void popularPrevidenciaComplementar(BigDecimal codEmp, String cpf) throws Exception {
      HashMapComplexTypeProvider provider = new HashMapComplexTypeProvider();

      try {
         this.booRTPP = false;
         this.booRTFA = false;
         this.booRTSP = false;
         this.booRTEP = false;
         this.dadosPrevidencia.clear();
         if (this.popPeloCalculo) {
            provider = this.popularPrevidenciaCalculos(codEmp, cpf);
         } else {
            provider = this.popularPrevidenciaAcumulados(codEmp, cpf);
         }

         this.formulaInterpreterFolha.addDataProvider("Dados_Previdencia", provider, true);
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Reads the employee's previdencia events in two passes. The first pass stops at the first
    * event whose entity has a filled CNPJ and name and sets IDENTIFICAPREVCOMPL. The second pass
    * sums each event into a field named by category and month; for example, BASEINFREND H in May
    * gives RTPP05, and a DECIMOTERCEIRO folha gives RTPP13. All events go into one DadoPrevidencia
    * stored under "CNPJ".
    */
   private HashMapComplexTypeProvider popularPrevidenciaCalculos(BigDecimal codEmp, String cpf) throws Exception {
      boolean booDadosCompletos = false;
      boolean booDecimoTerceiro = false;
      ResultSet rsPrevidenciaCalculo = null;
      String strCNPJ = "";
      String strRazaoSocial = "";
      String strBaseInfRend = "";
      String strCampo = "";
      DadoPrevidencia dado = new DadoPrevidencia();
      HashMapComplexTypeProvider provider = new HashMapComplexTypeProvider();

      try {
         this.quePrevidenciaCalculo.setNamedParameter("CODEMP", codEmp);
         this.quePrevidenciaCalculo.setNamedParameter("CPF", cpf);
         this.quePrevidenciaCalculo.setNamedParameter("DATINI", TimeUtils.formataDDMMYYYY(this.dataInicio));
         this.quePrevidenciaCalculo.setNamedParameter("DATFIM", TimeUtils.formataDDMMYYYY(this.dataFim));
         rsPrevidenciaCalculo = this.quePrevidenciaCalculo.executeQuery();

         boolean booPrevidencia;
         String razaoSocialPrevComp;
         BigDecimal codEvento;
         // Verifica se ha alguma entidade de previdencia com CNPJ e razao social preenchidos
         while(rsPrevidenciaCalculo.next()) {
            codEvento = rsPrevidenciaCalculo.getBigDecimal("CODEVENTO");

            try {
               booPrevidencia = this.posicionarPrevidenciaComplementar(codEvento);
               if (!booPrevidencia) {
                  continue;
               }

               String cnpjPrevComp = this.rsPrevidenciaComplementar.getString("CNPJ");
               razaoSocialPrevComp = this.rsPrevidenciaComplementar.getString("RAZAOSOCIAL");
               if (!"".equals(cnpjPrevComp) && !"".equals(razaoSocialPrevComp)) {
                  booDadosCompletos = true;
               }

               if (!booDadosCompletos) {
                  continue;
               }
            } finally {
               JdbcUtils.closeResultSet(this.rsPrevidenciaComplementar);
            }
            break;
         }

         // Published before the second pass so the formulas see the identification flag.
         this.booIdentificaPrevCPL = booDadosCompletos;
         this.vars.addProperty("IDENTIFICAPREVCOMPL", this.booIdentificaPrevCPL ? "S" : "N");
         this.formulaInterpreterFolha.addDataProvider("VARS", this.vars, true);
         // The cursor is rewound, so the second loop reads every row again.
         rsPrevidenciaCalculo.beforeFirst();
         BigDecimal total = BigDecimal.ZERO;

         while(rsPrevidenciaCalculo.next()) {
            codEvento = rsPrevidenciaCalculo.getBigDecimal("CODEVENTO");

            try {
               booPrevidencia = this.posicionarPrevidenciaComplementar(codEvento);
               if (booPrevidencia) {
                  if (booDadosCompletos) {
                     strCNPJ = this.rsPrevidenciaComplementar.getString("CNPJ");
                     strRazaoSocial = this.rsPrevidenciaComplementar.getString("RAZAOSOCIAL");
                  } else {
                     // Without complete entity data, the CNPJ is written as "SEM DADOS".
                     strCNPJ = "SEM DADOS";
                  }
               }
            } finally {
               JdbcUtils.closeResultSet(this.rsPrevidenciaComplementar);
            }

            provider.addProperty("CNPJ", strCNPJ);
            provider.addProperty("RAZAOSOCIAL", strRazaoSocial);
            strBaseInfRend = rsPrevidenciaCalculo.getString("BASEINFREND").toUpperCase();
            booDecimoTerceiro = "DECIMOTERCEIRO".equals(rsPrevidenciaCalculo.getString("TIPFOLHA"));
            if ("H".equals(strBaseInfRend)) {
               strCampo = "RTPP";
            } else if ("3".equals(strBaseInfRend)) {
               strCampo = "RTFA";
            } else if ("4".equals(strBaseInfRend)) {
               strCampo = "RTSP";
            } else {
               strCampo = "RTEP";
            }

            BigDecimal valorEvento = rsPrevidenciaCalculo.getBigDecimal("VLREVENTO");
            // A category flag becomes true on the first positive value and is not lowered
            // afterwards by later rows.
            if ("RTPP".equals(strCampo) && !this.booRTPP && valorEvento != null) {
               this.booRTPP = valorEvento.signum() == 1;
            } else if ("RTFA".equals(strCampo) && !this.booRTFA && valorEvento != null) {
               this.booRTFA = valorEvento.signum() == 1;
            } else if ("RTSP".equals(strCampo) && !this.booRTSP && valorEvento != null) {
               this.booRTSP = valorEvento.signum() == 1;
            } else if ("RTEP".equals(strCampo) && !this.booRTEP && valorEvento != null) {
               this.booRTEP = valorEvento.signum() == 1;
            }

            if (!booDecimoTerceiro) {
               int mes = TimeUtils.getMonth(rsPrevidenciaCalculo.getTimestamp("REFERENCIA"));
               strCampo = strCampo + BibliotecaFolha.stringZero(mes, 2);
            } else {
               strCampo = strCampo + "13";
            }

            if (valorEvento != null) {
               total = total.add(valorEvento);
            }

            dado.acumularValor(strCampo, valorEvento);
            dado.setProvider(provider);
            dado.atualizarProvider();
            this.dadosPrevidencia.put("CNPJ", dado);
         }

         return provider;
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         JdbcUtils.closeResultSet(rsPrevidenciaCalculo);
      }
   }

   /**
    * Accumulated counterpart of popularPrevidenciaCalculos. Each row holds twelve monthly columns
    * named after its category, for example RTFA01 to RTFA12. Rows with SEQUENCIA 400 to 499 have
    * all their months accumulated into the category's 13 field.
    */
   private HashMapComplexTypeProvider popularPrevidenciaAcumulados(BigDecimal codEmp, String cpf) throws Exception {
      boolean booDadosCompletos = false;
      boolean booDecimoTerceiro = false;
      String strBaseInfRend = "";
      String strCNPJ = "";
      String strRazaoSocial = "";
      String strNomeReg = "";
      BigDecimal sequenciaPrevAcu = null;
      ResultSet rsPrevidenciaAcumulados = null;
      DadoPrevidencia dado = new DadoPrevidencia();
      HashMapComplexTypeProvider provider = new HashMapComplexTypeProvider();

      try {
         this.quePrevidenciaAcumulados.setNamedParameter("CPF", cpf);
         this.quePrevidenciaAcumulados.setNamedParameter("CODEMP", codEmp);
         rsPrevidenciaAcumulados = this.quePrevidenciaAcumulados.executeQuery();

         boolean booPrevidencia;
         String razaoSocialPrevComp;
         BigDecimal codEvento;
         while(rsPrevidenciaAcumulados.next()) {
            codEvento = rsPrevidenciaAcumulados.getBigDecimal("CODEVENTO");

            try {
               booPrevidencia = this.posicionarPrevidenciaComplementar(codEvento);
               if (!booPrevidencia) {
                  continue;
               }

               String cnpjPrevComp = this.rsPrevidenciaComplementar.getString("CNPJ");
               razaoSocialPrevComp = this.rsPrevidenciaComplementar.getString("RAZAOSOCIAL");
               if (!"".equals(cnpjPrevComp) && !"".equals(razaoSocialPrevComp)) {
                  booDadosCompletos = true;
               }

               if (!booDadosCompletos) {
                  continue;
               }
            } finally {
               JdbcUtils.closeResultSet(this.rsPrevidenciaComplementar);
            }
            break;
         }

         this.booIdentificaPrevCPL = booDadosCompletos;
         this.vars.addProperty("IDENTIFICAPREVCOMPL", this.booIdentificaPrevCPL ? "S" : "N");
         this.formulaInterpreterFolha.addDataProvider("VARS", this.vars, true);
         rsPrevidenciaAcumulados.isBeforeFirst();

         while(rsPrevidenciaAcumulados.next()) {
            codEvento = rsPrevidenciaAcumulados.getBigDecimal("CODEVENTO");

            try {
               booPrevidencia = this.posicionarPrevidenciaComplementar(codEvento);
               if (booPrevidencia) {
                  if (booDadosCompletos) {
                     strCNPJ = this.rsPrevidenciaComplementar.getString("CNPJ");
                     strRazaoSocial = this.rsPrevidenciaComplementar.getString("RAZAOSOCIAL");
                  } else {
                     strCNPJ = "SEM DADOS";
                  }
               }
            } finally {
               JdbcUtils.closeResultSet(this.rsPrevidenciaComplementar);
            }

            provider.addProperty("CNPJ", strCNPJ);
            provider.addProperty("RAZAOSOCIAL", strRazaoSocial);
            strBaseInfRend = rsPrevidenciaAcumulados.getString("BASEINFREND").toUpperCase();
            if ("H".equals(strBaseInfRend)) {
               strNomeReg = "RTPP";
            } else if ("3".equals(strBaseInfRend)) {
               strNomeReg = "RTFA";
            } else if ("4".equals(strBaseInfRend)) {
               strNomeReg = "RTSP";
            } else {
               strNomeReg = "RTEP";
            }

            sequenciaPrevAcu = rsPrevidenciaAcumulados.getBigDecimal("SEQUENCIA");
            // Sequences from 400 to 499 mark 13th-salary entries.
            booDecimoTerceiro = sequenciaPrevAcu.intValue() >= 400 && sequenciaPrevAcu.intValue() < 500;

            for(int i = 0; i < 12; ++i) {
               String strCampo;
               if (!booDecimoTerceiro) {
                  strCampo = strNomeReg + BibliotecaFolha.stringZero(i + 1, 2);
               } else {
                  strCampo = strNomeReg + "13";
               }

               BigDecimal valor = rsPrevidenciaAcumulados.getBigDecimal(strNomeReg + BibliotecaFolha.stringZero(i + 1, 2));
               if (valor != null) {
                  dado.acumularValor(strCampo, valor);
               }
            }

            dado.setProvider(provider);
            dado.atualizarProvider();
            this.dadosPrevidencia.put("CNPJ", dado);
         }

         return provider;
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         JdbcUtils.closeResultSet(rsPrevidenciaAcumulados);
      }
   }

   /**
    * Runs the complementary-entity query for the event and leaves rsPrevidenciaComplementar
    * positioned on its row for the caller to read. It returns true when a row exists with a CNPJ
    * other than "". Callers close the cursor in their finally blocks.
    */
   private boolean posicionarPrevidenciaComplementar(BigDecimal codEvento) throws Exception {
      boolean result = false;

      try {
         this.quePrevidenciaComplementar.setNamedParameter("CODEVENTO", codEvento);
         this.rsPrevidenciaComplementar = this.quePrevidenciaComplementar.executeQuery();
         if (this.rsPrevidenciaComplementar.next() && !"".equals(this.rsPrevidenciaComplementar.getString("CNPJ"))) {
            result = true;
         }

         return result;
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Fills Dados_IRFFin with one set of BASE, IRF, INSS and DPD values per competence. The
    * competences are December of the previous year, then January to November, with the loop index
    * as the key suffix; for example index 3 is March and gives BASE3. DPD is the dependent count
    * times the dependent value, so 2 × 100.00 gives DPD 200.00.
    */
   private void gerarValoresIRFFinanceiro(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
      Timestamp dtInicioCompetencia = null;
      Timestamp dtFimCompetencia = null;
      int ultimoDiaMes = 0;
      String condicao = " AND FIN.DTNEG >= :DATINI AND FIN.DTNEG <= :DATFIM ";
      DecimalFormat decimalFormat = new DecimalFormat("#.##");
      String valorFormatado = "";
      BigDecimal base = null;
      BigDecimal vlrIRF = null;
      BigDecimal vlrINSS = null;
      BigDecimal dependente = null;
      BigDecimal valorDependente = null;
      ResultSet rsIRF_FIN = null;
      ResultSet rsTGFPFX = null;
      ResultSet rsTGFPTP = null;

      try {
         this.queIRF_FIN.setNamedParameter("CODEMP", codEmp);
         this.queIRF_FIN.setNamedParameter("CODPARC", codFunc);

         // A primeira competencia e dezembro do ano anterior
         for(int i = 0; i < 12; ++i) {
            if (i == 0) {
               dtInicioCompetencia = TimeUtils.buildTimestamp("01/12/" + (this.params.anoBase - 1));
               dtFimCompetencia = TimeUtils.buildTimestamp("31/12/" + (this.params.anoBase - 1));
            } else {
               dtInicioCompetencia = TimeUtils.buildTimestamp("01/" + this.cMeses[i - 1] + "/" + this.params.anoBase);
               ultimoDiaMes = TimeUtils.getLastDayOfMonth(dtInicioCompetencia);
               dtFimCompetencia = TimeUtils.buildTimestamp(ultimoDiaMes + "/" + this.cMeses[i - 1] + "/" + this.params.anoBase);
            }

            this.queIRF_FIN.setNamedParameter("DATINI", dtInicioCompetencia);
            this.queIRF_FIN.setNamedParameter("DATFIM", dtFimCompetencia);
            this.queTGFPFX.setNamedParameter("COMPETENCIA", dtInicioCompetencia);
            rsTGFPFX = this.queTGFPFX.executeQuery();
            if (rsTGFPFX.next()) {
               // Regime C switches the date column to DHBAIXA. condicao is modified in place, so
               // the switch also applies to every later competence.
               if ("C".equals(rsTGFPFX.getString("REGIME"))) {
                  condicao = condicao.replaceAll("FIN.DTNEG", "FIN.DHBAIXA");
               }

               valorDependente = rsTGFPFX.getBigDecimal("DEPENDENTE");
            }

            this.queIRF_FIN.replaceSQLComment("CONDICAO", condicao);
            this.queTGFPTP.setNamedParameter("COMPETENCIA", dtInicioCompetencia);
            this.queTGFPTP.setNamedParameter("CODPARC", codFunc);
            rsTGFPTP = this.queTGFPTP.executeQuery();
            if (rsTGFPTP.next()) {
               dependente = rsTGFPTP.getBigDecimal("DEPENDENTE");
               // The key suffix is set only when the TGFPTP query returns a row; otherwise the
               // previous suffix is used again.
               valorFormatado = decimalFormat.format(new BigDecimal("" + i));
            }

            rsIRF_FIN = this.queIRF_FIN.executeQuery();
            if (rsIRF_FIN.next()) {
               base = rsIRF_FIN.getBigDecimal("BASE");
               vlrIRF = rsIRF_FIN.getBigDecimal("VLRIRF");
               vlrINSS = rsIRF_FIN.getBigDecimal("VLRINSS");
            }

            if (base != null) {
               this.dadosIRF_Fin.addProperty("BASE" + valorFormatado, base);
            }

            if (vlrIRF != null) {
               this.dadosIRF_Fin.addProperty("IRF" + valorFormatado, vlrIRF);
            }

            if (vlrINSS != null) {
               this.dadosIRF_Fin.addProperty("INSS" + valorFormatado, vlrINSS);
            }

            if (dependente != null && valorDependente != null) {
               this.dadosIRF_Fin.addProperty("DPD" + valorFormatado, dependente.multiply(valorDependente));
            }

            dependente = null;
            valorDependente = null;
         }

         this.formulaInterpreterFolha.addDataProvider("Dados_IRFFin", this.dadosIRF_Fin, true);
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      } finally {
         JdbcUtils.closeResultSet(rsTGFPTP);
         JdbcUtils.closeResultSet(rsIRF_FIN);
         JdbcUtils.closeResultSet(rsTGFPFX);
      }

   }

   /**
    * Loads VARS from the current rsDadosGerais row and from params, with null limits becoming 0
    * and a null receipt number "". TIPO_DECLARACAO is "N" when tipoDeclaracao is "1" and "S"
    * otherwise. It also sets the interpreter variables ANOBASE, TRUE and FIMLINHA (a CRLF line
    * break) before registering VARS.
    */
   private void carregarVariaveis() throws SQLException {
      this.vars.addProperty("NROSEQUENCIAL", 0);
      this.vars.addProperty("ANOBASE", this.params.anoBase);
      this.vars.addProperty("CPF_PREE", this.rsDadosGerais.getString("DIRFCPF"));
      this.vars.addProperty("NOME_PREE", this.rsDadosGerais.getString("DIRFNOME"));
      this.vars.addProperty("DDD_PREE", this.rsDadosGerais.getBigDecimal("DIRFDDD"));
      this.vars.addProperty("TIPO_PESSOA", this.rsDadosGerais.getString("TIPO_PESSOA"));
      this.vars.addProperty("FONE_PREE", this.rsDadosGerais.getBigDecimal("DIRFFONE"));
      this.vars.addProperty("RAMAL_PREE", this.rsDadosGerais.getString("DIRFRAMAL"));
      this.vars.addProperty("FAX_PREE", this.rsDadosGerais.getString("DIRFFAX"));
      this.vars.addProperty("EMAIL_PREE", this.rsDadosGerais.getString("DIRFEMAIL"));
      this.vars.addProperty("CPF_RESP_CNPJ", this.rsDadosGerais.getString("CNPJ_CPF"));
      this.vars.addProperty("TAB_IRRF", this.params.tabIRRF == null ? 0 : this.params.tabIRRF);
      this.vars.addProperty("LIMITEISENCAO", this.params.limIsencaoFuncs == null ? 0 : this.params.limIsencaoFuncs);
      this.vars.addProperty("TIPO_DECLARACAO", "1".equals(this.params.tipoDeclaracao) ? "N" : "S");
      this.vars.addProperty("NRORECIBO", this.params.nroRecibo == null ? "" : this.params.nroRecibo);
      this.vars.addProperty("EVENTODPD13", this.codEveDep13);
      this.vars.addProperty("LIMITEAUTONOMO", this.params.limIsencaoAutonomos == null ? 0 : this.params.limIsencaoAutonomos);
      this.vars.addProperty("LIMITEPROLABORE", this.params.limIsencaoProLabore == null ? 0 : this.params.limIsencaoProLabore);
      this.vars.addProperty("REGRRA", this.booRRA);
      this.vars.addProperty("REGPLR", this.booPLR);
      this.vars.addProperty("REG3533", this.boo3533);
      this.vars.addProperty("RRACPL", this.booRRACPL);
      this.vars.addProperty("LIMITEPROLABORE", this.params.limIsencaoProLabore == null ? 0 : this.params.limIsencaoProLabore);
      this.formulaInterpreterFolha.setVariable("ANOBASE", this.params.anoBase);
      this.formulaInterpreterFolha.setVariable("TRUE", true);
      this.formulaInterpreterFolha.setVariable("FIMLINHA", "\r\n");
      this.formulaInterpreterFolha.addDataProvider("VARS", this.vars, true);
   }

   /**
    * Republishes the three bucket flags after a processaDados* method changes them, so formulas
    * reading REG3533, REGPLR and REGRRA see the current bucket.
    */
   private void atualizarTipoReceitaVars() {
      this.vars.addProperty("REG3533", this.boo3533);
      this.vars.addProperty("REGPLR", this.booPLR);
      this.vars.addProperty("REGRRA", this.booRRA);
      this.formulaInterpreterFolha.addDataProvider("VARS", this.vars, true);
   }

   /**
    * Installs default RRA and pensioner providers so formulas for those domains resolve before
    * real data exists for the company.
    */
   private void iniciarProviders() throws Exception {
      this.formulaInterpreterFolha.addDataProvider("Dados_RRA", this.gerarVlrsPadraoProviderRRA(), true);
      this.formulaInterpreterFolha.addDataProvider("Dados_Pensionista", this.gerarVlrsPadraoProviderPensionistas(), true);
   }

   /**
    * Defaults with -1 employee codes, empty texts and the RRA receipt code, using the same keys as
    * carregarRRA.
    */
   private HashMapComplexTypeProvider gerarVlrsPadraoProviderRRA() throws Exception {
      HashMapComplexTypeProvider providerRRA = new HashMapComplexTypeProvider();
      providerRRA.addProperty("IDRRA", "");
      providerRRA.addProperty("NROPROCESSO", "");
      providerRRA.addProperty("CODRECEITA", this.cRendimentosAcumulados);
      providerRRA.addProperty("DTLAUDO", "");
      providerRRA.addProperty("CPF", "");
      providerRRA.addProperty("EMPRESA_FUNCIONARIO", -1);
      providerRRA.addProperty("NOME_FUNCIONARIO", "");
      providerRRA.addProperty("CODIGO_FUNCIONARIO", -1);
      return providerRRA;
   }

   /**
    * All thirteen pension fields RTPA01 to RTPA13 start at zero, so a pensioner without a given
    * month still resolves that field.
    */
   private HashMapComplexTypeProvider gerarVlrsPadraoProviderPensionistas() throws Exception {
      HashMapComplexTypeProvider providerPensionistas = new HashMapComplexTypeProvider();
      providerPensionistas.addProperty("RTPA01", 0);
      providerPensionistas.addProperty("RTPA02", 0);
      providerPensionistas.addProperty("RTPA03", 0);
      providerPensionistas.addProperty("RTPA04", 0);
      providerPensionistas.addProperty("RTPA05", 0);
      providerPensionistas.addProperty("RTPA06", 0);
      providerPensionistas.addProperty("RTPA07", 0);
      providerPensionistas.addProperty("RTPA08", 0);
      providerPensionistas.addProperty("RTPA09", 0);
      providerPensionistas.addProperty("RTPA10", 0);
      providerPensionistas.addProperty("RTPA11", 0);
      providerPensionistas.addProperty("RTPA12", 0);
      providerPensionistas.addProperty("RTPA13", 0);
      return providerPensionistas;
   }

   /**
    * Wraps the live ResultSet, so formulas read the row the cursor is on at evaluation time;
    * moving the cursor changes what they see.
    */
   private void addDataProviderAsResultSetTypeProvider(ResultSet resultSet, String domain) {
      ResultSetTypeProvider rstp = new ResultSetTypeProvider(resultSet);
      this.formulaInterpreterFolha.addDataProvider(domain, rstp, false);
   }

   /**
    * Builds the sum of the twelve monthly ACU columns, treating null as zero with NVL on Oracle or
    * ISNULL otherwise.
    */
   private String getStrFiltroAcum() {
      String str = "";
      if (this.jdbc.isOracle()) {
         str = "SUM(NVL(ACU.VLRJANEIRO, 0) + NVL(ACU.VLRFEVEREIRO, 0) + NVL(ACU.VLRMARCO, 0) + NVL(ACU.VLRABRIL, 0) + NVL(ACU.VLRMAIO, 0) + NVL(ACU.VLRJUNHO, 0) + NVL(ACU.VLRJULHO,0) + NVL(ACU.VLRAGOSTO, 0) + NVL(ACU.VLRSETEMBRO,0) + NVL(ACU.VLROUTUBRO,0) + NVL(ACU.VLRNOVEMBRO, 0) + NVL(ACU.VLRDEZEMBRO, 0))";
      } else {
         str = "SUM(ISNULL(ACU.VLRJANEIRO, 0) + ISNULL(ACU.VLRFEVEREIRO, 0) + ISNULL(ACU.VLRMARCO, 0) + ISNULL(ACU.VLRABRIL, 0) + ISNULL(ACU.VLRMAIO, 0) + ISNULL(ACU.VLRJUNHO, 0) + ISNULL(ACU.VLRJULHO,0) + ISNULL(ACU.VLRAGOSTO, 0) + ISNULL(ACU.VLRSETEMBRO,0) + ISNULL(ACU.VLROUTUBRO,0) + ISNULL(ACU.VLRNOVEMBRO, 0) + ISNULL(ACU.VLRDEZEMBRO, 0))";
      }

      return str;
   }

   private NativeSql getNativeSql(String file) throws Exception {
      try {
         return new NativeSql(this.jdbc, BibliotecaFolha.class, "sql/guias/dirf/" + file + ".sql");
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Joins the company codes with commas, for example {1, 3} gives "1,3" and an empty array gives
    * "".
    */
   private String getCodEmps() {
      String str = "";

      for(int i = 0; i < this.codEmps.length; ++i) {
         str = str + this.codEmps[i].toString();
         if (i < this.codEmps.length - 1) {
            str = str + ",";
         }
      }

      return str;
   }

   /**
    * Collects CODFUNC from each array element. An element that is not a JSON object makes
    * getAsJsonObject throw.
    */
   private List<String> getCodFuncs() {
      List<String> codigoFuncs = new ArrayList<>();

      for (JsonElement element : this.funcionarios) {
         JsonObject object = element.getAsJsonObject();
         codigoFuncs.add(JsonUtils.getString(object, "CODFUNC"));
      }

      return codigoFuncs;
   }

   /**
    * Any value other than "S" counts as false.
    */
   private boolean buscarValorParamFPINSSRRAFOLCPL() throws Exception {
      try {
         boolean valor = "S".equals(FolhaUtils.getParameterByKey("FPINSSRRAFOLCPL"));
         return valor;
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }
   }

   /**
    * Keeps the first maxSize characters; a 70-character text with maxSize 60 keeps 60.
    */
   private String truncString(String str, int maxSize) throws Exception {
      if (str.length() > maxSize) {
         str = str.substring(0, maxSize);
      }

      return str;
   }

   /**
    * Replaces every literal occurrence of search in the SQL buffer (String.replace, not a regular
    * expression) and rebuilds the buffer from the result.
    */
   public static void replaceQuery(NativeSql sql, String search, String query) {
      String s = sql.getSqlBuf().toString();
      s = s.replace(search, query);
      sql.resetSqlBuf();
      sql.appendSql(s);
   }

   /**
    * Adds every stored comprovante, converted by fromJson, to the docs array of the response.
    */
   private void criaJsonComprovantes() throws Exception {
      JsonArray docs = new JsonArray();

      try {
         Set<String> chaves = this.comprovantes.keySet();

         for (String chave : chaves) {
            ComprovanteRendimentos comp = this.comprovantes.get(chave);
            docs.add(comp.fromJson());
         }
      } catch (Exception e) {
         e.printStackTrace();
         throw e;
      }

      this.jsonResponse.add("docs", docs);
   }

   /**
    * Decomposes accented characters with NFD and drops everything outside ASCII, so "Ação" becomes
    * "Acao".
    */
   private String normalizeString(String input) {
      String output = Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
      return output;
   }

   /**
    * Closes each query with its result set, then the connection and the session. Exceptions are
    * printed and not rethrown.
    */
   @Override
   protected void destroy() {
      try {
         DBUtils.closeConnections(this.rsEveDep13, this.queEveDep13);
         DBUtils.closeConnections(this.rsDadosGerais, this.queDadosGerais);
         DBUtils.closeConnections(this.rsDadosResponsavel, this.queDadosResponsavel);
         DBUtils.closeConnections(this.queIRF_FIN);
         DBUtils.closeConnections(this.rsPensaoAcumulado, this.quePensaoAcumulado);
         DBUtils.closeConnections(this.rsPensaoCalculo, this.quePensaoCalculo);
         DBUtils.closeConnections(this.rsPlanoEvento, this.quePlanoEvento);
         DBUtils.closeConnections(this.rsPlanoSaude, this.quePlanoSaude);
         DBUtils.closeConnections(this.quePrevidenciaAcumulados);
         DBUtils.closeConnections(this.quePrevidenciaCalculo);
         DBUtils.closeConnections(this.rsPrevidenciaComplementar, this.quePrevidenciaComplementar);
         DBUtils.closeConnections(this.rsReembolsoAnteriorPlanoSaude, this.queReembolsoAnteriorPlanoSaude);
         DBUtils.closeConnections(this.rsReembolsoPlanoSaude, this.queReembolsoPlanoSaude);
         DBUtils.closeConnections(this.rsRRACPL, this.queRRACPL);
         DBUtils.closeConnections(this.rsSociedadeContaParticipacao, this.queSociedadeContaParticipacao);
         DBUtils.closeConnections(this.queTFPDPD);
         DBUtils.closeConnections(this.queTFPDPDSemFiltro);
         DBUtils.closeConnections(this.queTGFPFX);
         DBUtils.closeConnections(this.queTGFPTP);
         DBUtils.closeConnections(this.queTSIFTD);
         DBUtils.closeConnections(this.queValidaAcu);
         DBUtils.closeConnections(this.jdbc, this.hnd);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Rebuilds the holder's dependent list from every dependent row returned by setAll, with values
    * formatted by formataDinheiro, and replaces the comprovante's previous list. It does nothing
    * when the holder has no comprovante.
    */
   private void buildComprovanteDep(String cpfFunc) throws Exception {
      ResultSet rsDep = null;

      try {
         ComprovanteRendimentos c = this.comprovantes.get(cpfFunc);
         if (c == null) {
            return;
         }

         JsonArray depentendes = new JsonArray();
         this.dadosDependente.setAll();

         while(this.dadosDependente.next()) {
            JsonObject js = new JsonObject();
            js.addProperty("CPF", this.dadosDependente.get().getCPF_DPD());
            js.addProperty("NOMEDEPEND", this.dadosDependente.get().getNOMEDEPEND());
            js.addProperty("VALOR", this.formataDinheiro(this.dadosDependente.get().getVALOR().toString()));
            depentendes.add(js);
         }

         c.depentendes = depentendes;
         this.comprovantes.put(cpfFunc, c);
      } catch (Exception e) {
         throw e;
      } finally {
         if (rsDep != null) {
            rsDep.close();
            rsDep = null;
         }

      }

   }
}
