/*
 * Builds a fixed-width payroll bank remittance file from a JSON list of employee payroll keys and
 * returns it Base64-encoded with its name and remittance number. processa sets the layout, account
 * and payment date, builds a formula evaluator over two record types, and then runs gerarArquivo:
 * it opens a temp file, loads the layout's records depth-first, allocates the next remittance
 * number and walks the records, writing one line per record through geraLinha. Records whose
 * ANALITICO is "N" are written once. Other records are queued in mapItensRemessa and written once
 * per employee when the next "N" record arrives. Line and batch counters live in fields and reach
 * the formulas through the shared VariaveisFormulaEDI that getVariaveis refreshes before each
 * line.
 */
package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.VariaveisFormulaEDI;
import br.com.meldaria.pes.model.helpers.FileUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * processa closes the constructor's Jape and JDBC sessions in its finally block, so the sessions
 * opened here last for one processa call.
 */
public class ProcessadorEDIFolha {

	// ATRIBUTOS GERAIS
	private JdbcWrapper jdbc;
	private JapeSession.SessionHandle hnd;
	private BufferedWriter bufWriteArquivo;
	private BigDecimal codLayout;
	private BigDecimal codContaBancaria;
	private BigDecimal codUsuLogado;
	private EntityFacade dwfEntityFacade;
	/**
	 * Lot position of the current employee: processaDetail raises it before writing and lowers it
	 * again when that employee produced no line; limpaVariaveisAuxiliares resets it to 0.
	 */
	private int numLinhaLote;
	/**
	 * Raised on every getVariaveis call and lowered when a filter item rejects the line, so it
	 * numbers the lines that were attempted and not filtered since the last reset.
	 */
	private int numLinhaAtual;
	/**
	 * Batch sequence: starts at 1 in processaRemessas and rises after each flush of queued records
	 * that wrote at least one detail line.
	 */
	private int numSeqLote;
	/**
	 * Detail lines written in the current flush; geraDetail resets it and processaDetail adds one
	 * per queued record that produced a line.
	 */
	private int numTotalDetalhe;
	/**
	 * Raised at the end of every geraLinha call not stopped by a filter, including calls that
	 * produce an empty line, and never reset.
	 */
	private int numTotalGeral;
	/**
	 * Queued detail records keyed by layout CODIGO; insertion order is kept so detail lines follow
	 * layout order.
	 */
	private Map<BigDecimal, Collection<DynamicVO>> mapItensRemessa;
	private AvaliadorFormula avaliador;
	private boolean layoutUtilizaSeqInfor;

	// FORMATACAO DE DATA
	private SimpleDateFormat sdfddMMyyyy;
	private SimpleDateFormat sdfHHmmss;
	private SimpleDateFormat sdfstrddMMyyyy;

	// ADAPTERS
	private EntityDAO viewFolhaDAO;
	private EntityDAO contaBancariaDAO;

	// REGISTRO INFOS
	private ProcessorUtils.RegistryInfo regInfoDadosDetalhesFolha;
	private ProcessorUtils.RegistryInfo regInfoContaBancaria;
	/**
	 * Set by gerarNumeroRemessa; getVariaveis calls intValue on it, so the number must exist
	 * before any line is generated.
	 */
	private BigDecimal numeroRemessa;
	/**
	 * Stays null until finalizaArquivo builds it.
	 */
	private String nomeArquivo;
	private VariaveisFormulaEDI variaveis;
	private Date dataPagamento;
	
	

	/**
	 * Every FIMLINHA item appends this CRLF pair.
	 */
	private String fimLinha = "\r\n";
	private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Parses the dtRef strings of the input JSON; any other text makes parse throw.
	 */
	private final SimpleDateFormat sdfddMMyyyyHHmmss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Registers the payroll view row as Dados_Detalhe_Folha and the bank account as
	 * Dados_Gerais_Folha, so layout formulas can read both through the field aliases of the two
	 * RegistryInfo builders. The DAO fields set here are reused by geraLinha on each line, so this
	 * must run before any line is generated.
	 */
	public AvaliadorFormula inicializaContexto() throws Exception {
		
	
		AvaliadorFormula avaliador = new AvaliadorFormula();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		variaveis = new VariaveisFormulaEDI();

		regInfoContaBancaria = new ProcessorUtils.RegistryInfo();
		regInfoDadosDetalhesFolha = new ProcessorUtils.RegistryInfo();

		regInfoContaBancaria.setUseStringNullAsEmpty(true);
		regInfoDadosDetalhesFolha.setUseStringNullAsEmpty(true);

		viewFolhaDAO = dwfEntityFacade.getDAOInstance("ViewFolhaEDI");
		contaBancariaDAO = dwfEntityFacade.getDAOInstance("ContaBancaria");

		regInfoContaBancaria = getRegInfoContaBancaria();
		regInfoDadosDetalhesFolha = getRegInfoDadosDetalheFolha();

		// registrando os types
		avaliador.registryType("Dados_Detalhe_Folha", viewFolhaDAO, regInfoDadosDetalhesFolha);
		avaliador.registryType("Dados_Gerais_Folha", contaBancariaDAO, regInfoContaBancaria);

		avaliador.registryAllStaticFunctions();
		avaliador.registryAllInstanceFunctions();
		avaliador.setUseEqualsResolver(true);

		return avaliador;

	}

	/**
	 * Returns the same shared instance on every call, overwritten with the current counters. Each
	 * call advances numLinhaAtual, so the line about to be built gets the next sequential number.
	 * Worked example: with numTotalDetalhe 3, TOTAL135 is 5 and TOTAL01359 is 7. VALORTOTALLIQUIDO
	 * is the running SALARIO_LIQUIDO sum, so a trailer written right after a flush sees that
	 * batch's total.
	 */
	private VariaveisFormulaEDI getVariaveis(Map<String, Double> totalizadores) throws Exception {
		Timestamp dataHoraAtual = new Timestamp(System.currentTimeMillis());

		numLinhaAtual++;

		variaveis.NROREMESSA = numeroRemessa.intValue();
		variaveis.NROSEQUENCIAL = numLinhaAtual;
		variaveis.NROSEQLOTE = numLinhaLote;
		variaveis.SEQUENCIALOTE = numSeqLote;
		variaveis.TOTALDETALHE = numTotalDetalhe;
		variaveis.TOTAL135 = numTotalDetalhe + 2;
		variaveis.TOTAL01359 = numTotalDetalhe + 4;
		variaveis.TOTALGERAL = numTotalGeral;
		// A missing interest parameter becomes zero, so both interest variables are always set.
		variaveis.PERCENTUALDEJURO = BigDecimalUtil.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso")).toString();
		variaveis.PERCJURO = BigDecimalUtil.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso")).doubleValue();
		variaveis.FIMLINHA = fimLinha;
		variaveis.DATAATUAL = sdfddMMyyyy.format(dataHoraAtual);
		variaveis.HORAATUAL = sdfHHmmss.format(dataHoraAtual);
		variaveis.DATAATUALPADRAO = sdfddMMyyyy.format(dataHoraAtual);
		variaveis.DATE = sdfstrddMMyyyy.format(dataHoraAtual);
		variaveis.VALORTOTALLIQUIDO = totalizadores.get("SALARIO_LIQUIDO");

		return variaveis;
	}

	/**
	 * Maps formula names to account fields and their SQL columns, and derives number and check
	 * digit by splitting on the last character. Example: CODAGE "12345" gives CODIGO_AGENCIA
	 * "1234" and DIGITO_AGENCIA "5"; a null or empty code gives "" for both because the split
	 * index is clamped to 0.
	 */
	public static ProcessorUtils.RegistryInfo getRegInfoContaBancaria() {
		ProcessorUtils.RegistryInfo regInfoContaBancaria;
		regInfoContaBancaria = new ProcessorUtils.RegistryInfo();
		regInfoContaBancaria.addFieldAlias("INSTRUCAOI", "INSTRUCAO_1", "TSICTA.INSTRUCAOI");
		regInfoContaBancaria.addFieldAlias("INSTRUCAOII", "INSTRUCAO_2", "TSICTA.INSTRUCAOII");
		regInfoContaBancaria.addFieldAlias("CODEMP", "EMPRESA", "TSICTA.CODEMP");
		regInfoContaBancaria.addFieldAlias("AgenciaBancaria.NOMEAGE", "AGENCIA", "TSIAGE.NOMEAGE");
		regInfoContaBancaria.addReferenceField("AgenciaBancaria.NOMEAGE", "TSIAGE.NOMEAGE");
		regInfoContaBancaria.addIntegerFields("CONVENIO");
		regInfoContaBancaria.addIntegerFields("CARTEIRA");
		regInfoContaBancaria.addFieldAlias("REMBCO", "NUMERO_REMESSA", "TSICTA.REMBCO");
		regInfoContaBancaria.addIntegerFields("MODALIDADE");
		regInfoContaBancaria.addIntegerFields("CODCTABCOINT");

		regInfoContaBancaria.addCalculatedField(new ProcessorUtils.CalculatedField("CODIGO_AGENCIA", "String", new ProcessorUtils.CalculatedField.Resolver() {

			@Override
			public Object resolve(DynamicVO vo) {
				String strCodAge = StringUtils.getNullAsEmpty(vo.asString("AgenciaBancaria.CODAGE"));
				return strCodAge.substring(0, Math.max(strCodAge.length() - 1, 0));
			}
		}), "TSIAGE.CODAGE");

		regInfoContaBancaria.addCalculatedField(new ProcessorUtils.CalculatedField("DIGITO_AGENCIA", "String", new ProcessorUtils.CalculatedField.Resolver() {

			@Override
			public Object resolve(DynamicVO vo) {
				String strCodAge = StringUtils.getNullAsEmpty(vo.asString("AgenciaBancaria.CODAGE"));
				return strCodAge.substring(Math.max(strCodAge.length() - 1, 0));
			}

		}), "TSIAGE.CODAGE");

		regInfoContaBancaria.addCalculatedField(new ProcessorUtils.CalculatedField("CONTA", "String", new ProcessorUtils.CalculatedField.Resolver() {

			@Override
			public Object resolve(DynamicVO vo) {
				String strCodctabco = StringUtils.getNullAsEmpty(vo.asString("CODCTABCO"));
				return strCodctabco.substring(0, Math.max(strCodctabco.length() - 1, 0));
			}

		}), "TSICTA.CODCTABCO");

		regInfoContaBancaria.addCalculatedField(new ProcessorUtils.CalculatedField("DIGITO_CONTA", "String", new ProcessorUtils.CalculatedField.Resolver() {

			@Override
			public Object resolve(DynamicVO vo) {
				String strCodctabco = StringUtils.getNullAsEmpty(vo.asString("CODCTABCO"));
				return strCodctabco.substring(Math.max(strCodctabco.length() - 1, 0));
			}

		}), "TSICTA.CODCTABCO");

		return regInfoContaBancaria;
	}

	/**
	 * Each payroll view column is exposed to formulas under its own name; a column left out here
	 * cannot be read by a layout formula.
	 */
	public static ProcessorUtils.RegistryInfo getRegInfoDadosDetalheFolha() {
		ProcessorUtils.RegistryInfo regInfoDadosDetalheFolha;

		regInfoDadosDetalheFolha = new ProcessorUtils.RegistryInfo();
		regInfoDadosDetalheFolha.addFieldAlias("CGC_EMPRESA", "CGC_EMPRESA");
		regInfoDadosDetalheFolha.addFieldAlias("RAZAO_SOCIAL", "RAZAO_SOCIAL");
		regInfoDadosDetalheFolha.addFieldAlias("TIPO_CONTA_FUNC", "TIPO_CONTA_FUNC");
		regInfoDadosDetalheFolha.addFieldAlias("CODIGO_BANCO_FUNC", "CODIGO_BANCO_FUNC");
		regInfoDadosDetalheFolha.addFieldAlias("TIPO_END_EMPRESA", "TIPO_END_EMPRESA");
		regInfoDadosDetalheFolha.addFieldAlias("ENDERECO_EMPRESA", "ENDERECO_EMPRESA");
		regInfoDadosDetalheFolha.addFieldAlias("NUMERO_END_EMPRESA", "NUMERO_END_EMPRESA");
		regInfoDadosDetalheFolha.addFieldAlias("COMPLEMENTO_END_EMPRESA", "COMPLEMENTO_END_EMPRESA");
		regInfoDadosDetalheFolha.addFieldAlias("CIDADE_EMPRESA", "CIDADE_EMPRESA");
		regInfoDadosDetalheFolha.addFieldAlias("CEP_EMPRESA", "CEP_EMPRESA");
		regInfoDadosDetalheFolha.addFieldAlias("UF_EMPRESA", "UF_EMPRESA");
		regInfoDadosDetalheFolha.addFieldAlias("NOME_FUNC", "NOME_FUNC");
		regInfoDadosDetalheFolha.addFieldAlias("CODIGO_FUNC", "CODIGO_FUNC");
		regInfoDadosDetalheFolha.addFieldAlias("SALARIO_LIQUIDO", "SALARIO_LIQUIDO");
		regInfoDadosDetalheFolha.addFieldAlias("CPF_FUNC", "CPF_FUNC");
		regInfoDadosDetalheFolha.addFieldAlias("ENDERECO_FUNC", "ENDERECO_FUNC");
		regInfoDadosDetalheFolha.addFieldAlias("TIPO_ENDERECO_FUNC", "TIPO_ENDERECO_FUNC");
		regInfoDadosDetalheFolha.addFieldAlias("NUMERO_END_FUNC", "NUMERO_END_FUNC");
		regInfoDadosDetalheFolha.addFieldAlias("COMPLEMENTO_END_FUNC", "COMPLEMENTO_END_FUNC");
		regInfoDadosDetalheFolha.addFieldAlias("BAIRRO_FUNC", "BAIRRO_FUNC");
		regInfoDadosDetalheFolha.addFieldAlias("CIDADE_FUNC", "CIDADE_FUNC");
		regInfoDadosDetalheFolha.addFieldAlias("CEP_FUNC", "CEP_FUNC");
		regInfoDadosDetalheFolha.addFieldAlias("UF_FUNC", "UF_FUNC");
		regInfoDadosDetalheFolha.addFieldAlias("DIGITO_AGENCIA_FUNC", "DIGITO_AGENCIA_FUNC");
		regInfoDadosDetalheFolha.addFieldAlias("CONTA_FUNCIONARIO", "CONTA_FUNCIONARIO");
		regInfoDadosDetalheFolha.addFieldAlias("DIGITO_CONTA_FUNC", "DIGITO_CONTA_FUNC");
		regInfoDadosDetalheFolha.addFieldAlias("NUMERO_REMESSA", "NUMERO_REMESSA");

		return regInfoDadosDetalheFolha;
	}

	/**
	 * Opens the Jape session and a JDBC session that releaseResources closes, and creates the
	 * CRLF-free date formats used by line generation.
	 */
	public ProcessadorEDIFolha() throws Exception {

		this.hnd = JapeSession.open();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		this.jdbc = dwfFacade.getJdbcWrapper();
		this.jdbc.openSession();

		mapItensRemessa = new LinkedHashMap<BigDecimal, Collection<DynamicVO>>();

		sdfstrddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
		sdfddMMyyyy = new SimpleDateFormat("ddMMyyyy");
		sdfHHmmss = new SimpleDateFormat("HHmmss");

	}

	/**
	 * Each array element must be an object with codFunc, codEmp, tipFolha and dtRef. Resources are
	 * released in finally on both success and failure, and any exception is printed and rethrown
	 * unchanged.
	 */
	public JsonObject processa(JsonArray registros, BigDecimal codLayout, BigDecimal codConta, Date dataPagamento) throws Exception {
		JsonObject result = new JsonObject();

		try {
			System.out.println("[EDI] Processamento iniciado " + sdf.format(TimeUtils.getNow()));
			this.codLayout = codLayout;
			this.codContaBancaria = codConta;
			this.dataPagamento = dataPagamento;
			this.avaliador = inicializaContexto();

			// The file is already flushed and closed by gerarArquivo, so it can be read back fully
			// for the Base64 property.
			File arquivo = gerarArquivo(registros);
			result.addProperty("numeroRemessa", numeroRemessa);
			result.addProperty("arquivo", FileUtils.fileToBase64String(arquivo));
			result.addProperty("nomeArquivo", nomeArquivo);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			System.out.println("[EDI] Processamento concluido " + sdf.format(TimeUtils.getNow()));
			releaseResources();
		}

		return result;
	}

	/**
	 * The temp file is removed when the JVM exits, and the writer stays open until finalizaArquivo
	 * closes it.
	 */
	public File inicializaArquivo() throws IOException, Exception {

		File arquivo = File.createTempFile("remessaBancaria", ".REM", FileUtils.getTempFolder());

		arquivo.deleteOnExit();
		bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));

		return arquivo;

	}

	/**
	 * getDynamicVoContaBancaria must run first because it assigns the dwfEntityFacade field that
	 * getRemessas, getItensRemessa and gerarNumeroRemessa use. The remittance number is allocated
	 * before any line because getVariaveis reads it.
	 */
	public void processaArquivo(JsonArray registros) throws Exception {
		DynamicVO contaBancariaVO = getDynamicVoContaBancaria();
		Collection<DynamicVO> remessas = new ArrayList<DynamicVO>();
		getRemessas(codLayout, remessas);
		Map<String, Double> totalizadores = inicializaTotalizadores();

		gerarNumeroRemessa();

		processaRemessas(remessas, registros, totalizadores, contaBancariaVO);

	}

	/**
	 * qtdTitulos is one more than the number of queued records. Example layout H(N), BH(N), D1,
	 * D2, BT(N), T(N): H and BH are written at once, D1 and D2 are queued (qtdTitulos 3), then BT
	 * writes every employee's D1/D2 lines followed by the BT line, and T is written at once.
	 * Counters are reset only around a flush, so header lines before the first flush continue
	 * numLinhaAtual.
	 */
	public void processaRemessas(Collection<DynamicVO> remessas, JsonArray registros, Map<String, Double> totalizadores, DynamicVO contaBancariaVO)
			throws Exception {

		numSeqLote = 1;
		int qtdTitulos = 1;

		for (DynamicVO remessaVO : remessas) {

			Collection<DynamicVO> itensRemessa = getItensRemessa(remessaVO);
			// Every record's item widths are checked before it is queued or written, so a
			// mismatched layout fails before producing its line.
			validaTamanhoDoRegistro(itensRemessa, remessaVO);

			if ("N".equals(remessaVO.asString("ANALITICO"))) {
				if (qtdTitulos == 1) {
					geraHeaderTrailler(itensRemessa, registros, totalizadores, contaBancariaVO, true);
				} else {
					limpaVariaveisAuxiliares();
					boolean gerouDetail = geraDetail(registros, totalizadores, contaBancariaVO);
					geraHeaderTrailler(itensRemessa, registros, totalizadores, contaBancariaVO, true);

					if (gerouDetail) {
						numSeqLote++;
					}

					limpaVariaveisAuxiliares();
					qtdTitulos = 1;
					mapItensRemessa.clear();
				}

			} else {
				mapItensRemessa.put(remessaVO.asBigDecimal("CODIGO"), itensRemessa);
				qtdTitulos++;
			}

		}
	}

	/**
	 * The writer is flushed and closed before naming so that processa can read the complete file.
	 */
	public void finalizaArquivo() throws Exception {
		DynamicVO contaBancariaVO = getDynamicVoContaBancaria();
		bufWriteArquivo.flush();
		bufWriteArquivo.close();

		nomeArquivo = buildNomeArquivo(contaBancariaVO);
	}

	public File gerarArquivo(JsonArray registros) throws Exception {

		File arquivo = inicializaArquivo();
		processaArquivo(registros);
		finalizaArquivo();

		return arquivo;
	}

	/**
	 * Each key must be a field of the payroll view row, because processaDetail adds
	 * tituloVO.asDouble(key) to it; adding a key adds a new running sum.
	 */
	public Map<String, Double> inicializaTotalizadores() {
		Map<String, Double> totalizadores = new HashMap<String, Double>();
		totalizadores.put("SALARIO_LIQUIDO", 0.0);

		return totalizadores;
	}

	/**
	 * Sets every value to 0.0 and keeps the keys.
	 */
	public void limpaTotalizadores(Map<String, Double> totalizadores) {
		Iterator<Map.Entry<String, Double>> ite = totalizadores.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry<String, Double> entry = ite.next();
			entry.setValue(0.0);
		}
	}

	/**
	 * Restarts line and lot numbering for the next batch.
	 */
	public void limpaVariaveisAuxiliares() {
		numLinhaAtual = 0;
		numLinhaLote = 0;
	}

	/**
	 * The TAMANHO values of all items, including filter, script and end-of-line items, must add up
	 * to TAMREGISTRO. Example: items of 3, 5 and 232 pass for a 240-wide record; any other total
	 * raises PES_E01665.
	 */
	public void validaTamanhoDoRegistro(Collection<DynamicVO> itensRemessa, DynamicVO remessaVO) throws Exception {
		int tamanhoRegistro=0;
		for (DynamicVO itemVO : itensRemessa) {
			tamanhoRegistro += itemVO.asInt("TAMANHO");
		}

		if (tamanhoRegistro != remessaVO.asInt("TAMREGISTRO")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01665",
					new Exception(String.format("O Tamanho do Registro %s, é diferente do especificado para o arquivo.", remessaVO.asBigDecimal("CODIGO").toString())));
		}
	}

	/**
	 * Ordering by SEQUENCIA concatenates fields in position order and places the negative filter
	 * (-1) and script (-2) items before the fields.
	 */
	public Collection<DynamicVO> getItensRemessa(DynamicVO remessaVO) throws Exception {
		FinderWrapper finderItemRemessa = new FinderWrapper("ItemRemessa", "this.CODIGO = ? AND this.MODULO = 'F'", (Object[]) null);
		finderItemRemessa.setOrderBy("this.CODIGO, this.SEQUENCIA");
		finderItemRemessa.setFinderArguments(new Object[] { remessaVO.asBigDecimal("CODIGO") });
		return (dwfEntityFacade.findByDynamicFinderAsVO(finderItemRemessa));
	}

	/**
	 * Name is INICARQREM, "_", CONVENIO, "_", numeroRemessa through StringUtils.stringZero with
	 * width 5, then ".REM"; when CONVENIO is 0 the second underscore is dropped, so the 0 sits
	 * directly before the number.
	 */
	private String buildNomeArquivo(DynamicVO contaBancariaVO) throws Exception {
		DynamicVO remessaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa", new Object[] { "F", codLayout });
		BigDecimal convenio = contaBancariaVO.asBigDecimalOrZero("CONVENIO");
		String nomeArq = (remessaVO.asString("INICARQREM") + "_" + convenio + ((convenio.intValue() == 0) ? "" : "_"))
				+ StringUtils.stringZero(numeroRemessa, 5) + ".REM";
		return nomeArq;
	}

	/**
	 * Also reassigns the shared dwfEntityFacade field that the finders below depend on.
	 */
	private DynamicVO getDynamicVoContaBancaria() throws Exception {
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codContaBancaria });
		return contaBancariaVO;
	}

	/**
	 * The view's primary key is given in the order company, employee, payroll type, reference
	 * date.
	 */
	private DynamicVO buscaDynamicVoDaViewFolhaEDI(JsonElement registro) throws Exception {

		JsonObject json = registro.getAsJsonObject();

		final BigDecimal codFunc = JsonUtils.getBigDecimal(json, "codFunc");
		final BigDecimal codEmp = JsonUtils.getBigDecimal(json, "codEmp");
		final String tipFolha = JsonUtils.getString(json, "tipFolha");
		final Timestamp dtRef = new Timestamp(sdfddMMyyyyHHmmss.parse(JsonUtils.getString(json, "dtRef")).getTime());

		DynamicVO tituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFolhaEDI", new Object[] { codEmp, codFunc, tipFolha, dtRef });
		return tituloVO;

	}

	/**
	 * Tries the employees in input order and stops at the first one whose line passes the filters,
	 * so a header or trailer takes its payroll fields from that employee. When every employee is
	 * filtered out it returns null and writes nothing.
	 */
	private String geraHeaderTrailler(Collection<DynamicVO> itensRemessa, JsonArray registros, Map<String, Double> totalizadores, DynamicVO contaBancariaVO,
			boolean writeFile) throws Exception {
		DynamicVO tituloVO;
		String linha = null;

		for (JsonElement registro : registros) {
			tituloVO = buscaDynamicVoDaViewFolhaEDI(registro);

			linha = geraLinha(itensRemessa, getVariaveis(totalizadores), tituloVO, contaBancariaVO, writeFile);
			if (linha != null) {
				break;
			}
		}
		return linha;
	}

	private void calculaTotalLiquido(JsonArray registros) throws Exception {

		BigDecimal valorTotalLiquido = BigDecimal.ZERO;

		for (JsonElement registro : registros) {
			DynamicVO tituloVO = buscaDynamicVoDaViewFolhaEDI(registro);
			valorTotalLiquido = valorTotalLiquido.add(tituloVO.asBigDecimal("SALARIO_LIQUIDO"));

		}

		variaveis.VALORTOTALLIQUIDO = valorTotalLiquido.doubleValue();
	}

	/**
	 * Resets the totals and detail count, then runs every employee through all queued records;
	 * returns true when at least one detail line was written.
	 */
	private boolean geraDetail(JsonArray registros, Map<String, Double> totalizadores, DynamicVO contaBancariaVO) throws Exception {

		boolean result = false;

		limpaTotalizadores(totalizadores);

		numTotalDetalhe = 0;

		// init totalizadores
		Iterator<Map.Entry<String, Double>> ite = totalizadores.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry<String, Double> entry = ite.next();
			entry.setValue(0.0);
		}

		for (JsonElement registro : registros) {

			final DynamicVO tituloVO = buscaDynamicVoDaViewFolhaEDI(registro);
			if (processaDetail(tituloVO, totalizadores, contaBancariaVO)) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Example: with two queued records and an employee passing both, numTotalDetalhe rises by 2,
	 * numLinhaLote by 1, and the employee's SALARIO_LIQUIDO is added to the totals once. Each
	 * queued record calls getVariaveis, so each line gets its own NROSEQUENCIAL.
	 */
	private boolean processaDetail(DynamicVO tituloVO, Map<String, Double> totalizadores, DynamicVO contaBancariaVO) throws Exception {

		boolean result = false;
		numLinhaLote++;
		boolean gravouDetalhe = false;

		for (Map.Entry<BigDecimal, Collection<DynamicVO>> entry : mapItensRemessa.entrySet()) {

			boolean gerouLinha = geraLinha(entry.getValue(), getVariaveis(totalizadores), tituloVO, contaBancariaVO, true) != null;

			if (gerouLinha) {
				result = true;
				gravouDetalhe = true;
				numTotalDetalhe++;
			}

		}

		if (gravouDetalhe) {
			// totaliza os valores na estrutura totalizadora
			Iterator<Map.Entry<String, Double>> ite = totalizadores.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<String, Double> entry = ite.next();
				entry.setValue(entry.getValue() + tituloVO.asDouble(entry.getKey()));
			}
		} else {

			numLinhaLote--;
		}

		return result;
	}

	/**
	 * Collects active payroll-module records depth-first: each record is followed by its own
	 * children before its next sibling. Example: children 10 and 20 of the layout, with 11 under
	 * 10, give 10, 11, 20.
	 */
	private void getRemessas(BigDecimal codLayout, Collection<DynamicVO> remessas) throws Exception {
		FinderWrapper finderRemessas = new FinderWrapper("FormatadorRemessa", "this.CODPAI = ? AND this.ATIVO = 'S' AND this.MODULO = 'F'",
				new Object[] { codLayout });
		finderRemessas.setOrderBy("this.CODIGO");
		Collection<DynamicVO> layoutRemessas = (dwfEntityFacade.findByDynamicFinderAsVO(finderRemessas));
		if (!layoutRemessas.isEmpty()) {
			for (DynamicVO remessaVO : layoutRemessas) {
				remessas.add(remessaVO);
				getRemessas(remessaVO.asBigDecimal("CODIGO"), remessas);
			}
		}
	}

	/**
	 * Binds the current variables, payroll row and bank account into the evaluator, then builds
	 * the line item by item. A false filter aborts the whole line and returns null.
	 */
	private String geraLinha(Collection<DynamicVO> itensRemessa, VariaveisFormulaEDI variaveis, DynamicVO tituloVO, DynamicVO contaBancariaVO,
			boolean writeFile) throws Exception {
		String linha = "";

		String strValor = "";

		Object valor = null;
		String campo = null;
		int qtdDecimais = 0;
		avaliador.setPlainFields(variaveis, VariaveisFormulaEDI.class);
		avaliador.instantiateType("Dados_Detalhe_Folha", viewFolhaDAO, tituloVO, regInfoDadosDetalhesFolha);
		avaliador.instantiateType("Dados_Gerais_Folha", contaBancariaDAO, contaBancariaVO, regInfoContaBancaria);
		
		for (DynamicVO itemRemessaVO : itensRemessa) {
			// Script item: semicolon-separated expressions are evaluated only for their effect on
			// the evaluator, and any that fail are skipped.
			if (itemRemessaVO.asInt("SEQUENCIA") == -2) {
				campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");
				if (StringUtils.getEmptyAsNull(campo) != null) {
					for (String expressao : campo.split(";")) {
						try {
							avaliador.avalia(expressao);
						} catch (Exception e) {
							continue;
						}
					}
				}
				continue;
			}

			// Filter item: must evaluate to a Boolean; false returns null before numTotalGeral is
			// raised and takes back the numLinhaAtual step from getVariaveis.
			if (itemRemessaVO.asInt("SEQUENCIA") == -1) {
				campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");

				try {
					valor = avaliador.avalia(campo.toUpperCase());
				} catch (Exception e) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01666", new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n"
							+ ExceptionNavigator.getFirstNotEmptyMessage(e)));
				}
				if (!(valor instanceof Boolean)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01667",
							new Exception("O conteúdo da linha de filtro deve ser uma expressão lógica. Layout: " + itemRemessaVO.asBigDecimal("CODIGO")));
				}
				if (!(Boolean) valor) {
					numLinhaAtual--;
					return null;
				}
				continue;
			}

			campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO"));

			String tipo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("TIPO"));

			boolean useFormulaCompatibility = !("E".equals(tipo));

			// A field made of ten or more digits only, such as 1234567890, becomes 1234567890L
			// before evaluation.
			Pattern p = Pattern.compile("^[0-9]{10,}$");
			Matcher m = p.matcher(campo);

			if (m.matches()) {
				campo += "L";
			}

			// Trims trailing spaces from the line built so far before adding CRLF, while FIMLINHA
			// adds CRLF as is; neither is padded to TAMANHO.
			if ("FIMLINHATRIMRIGHT".equals(campo.toUpperCase())) {
				linha = StringUtils.rtrim(linha) + fimLinha;
				continue;
			} else if ("FIMLINHA".equals(campo.toUpperCase())) {
				linha = linha + fimLinha;
				continue;
			}

			try {
				valor = avaliador.avalia(campo.toUpperCase(), useFormulaCompatibility);
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01666", new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n"
						+ ExceptionNavigator.getFirstNotEmptyMessage(e)));
			}
			qtdDecimais = itemRemessaVO.asInt("QTDDEC");

			// The comparison is case-sensitive and uses the field text before upper-casing, so
			// only the exact text DATAPAGAMENTO takes the date given to processa.
			if (campo.equals("DATAPAGAMENTO") && dataPagamento != null) {
				valor = dataPagamento;
			}

			// Numbers are scaled to QTDDEC with half-up rounding and the point is removed:
			// 1234.567 with QTDDEC 2 becomes 1234.57 and then "123457".
			if (valor == null) {
				strValor = "";
			} else if (valor instanceof Number) {
				strValor = BigDecimalUtil.valueOf(valor.toString()).setScale(qtdDecimais, BigDecimal.ROUND_HALF_UP).toString().replace(".", "");
			} else if (valor instanceof String) {
				strValor = preProcessaTexto(valor.toString());
			} else if (valor instanceof Date) {
				strValor = sdfddMMyyyy.format(valor);
			}

			int tamanho = itemRemessaVO.asInt("TAMANHO");

			// An empty TIPO is found by indexOf at position 0, so it is treated like A, C and F:
			// spaces are removed and the value is padded with zeros on the left, as in "123" to
			// "000123" for width 6. Type E is padded with spaces on the right; other types with
			// spaces on the left.
			if (strValor.length() < tamanho) {
				if ("A-C-F".indexOf(tipo) > -1) {
					strValor = StringUtils.padl(strValor.replace(" ", ""), tamanho, '0');
				} else if ("E".equals(tipo)) {
					strValor = StringUtils.padr(strValor, tamanho, ' ');
				} else {
					strValor = StringUtils.padl(strValor, tamanho, ' ');
				}
			} else if (strValor.length() > tamanho) {
				strValor = strValor.substring(0, tamanho);
			}

			linha = linha + strValor;
		}
		// A line with no characters is reported as null and not written, but still counts in
		// numTotalGeral.
		if (StringUtils.getEmptyAsNull(linha) == null) {
			linha = null;
		}

		if (linha != null) {
			if (writeFile) {
				bufWriteArquivo.write(linha);
			}
		}
		numTotalGeral++;

		return linha;
	}

	/**
	 * A date in dd/MM/yy or dd/MM/yyyy form loses its slashes, so "05/03/2024" becomes "05032024".
	 * After that, every ".0" past the first character is removed, so "150.0" becomes "150".
	 */
	private String preProcessaTexto(String value) {

		Pattern p = Pattern.compile("^(\\d{2})/(\\d{2})/(\\d{2}|\\d{4})$");
		Matcher m = p.matcher(value);

		if (m.matches()) {
			value = m.group(1) + m.group(2) + m.group(3);
		}
		if (value.indexOf(".0") > 0) {
			value = value.replace(".0", "");
		}

		return value;
	}

	/**
	 * The counter comes from the account in CODCTABCOINTREM when that is not 0, otherwise from the
	 * selected account. Layouts with UTILIZASEQINFO "S" use the layout's SEQINFO and also create a
	 * LogRemessa row; otherwise UTILIZASEQALT "S" selects SEQREM2 limited by REMFINAL2, and any
	 * other layout selects SEQREM limited by REMFINAL. The parameter chooses the stored procedure;
	 * only the SELECT path writes the new value back here.
	 */
	private void gerarNumeroRemessa() throws Exception {
		PersistentLocalEntity contaRemessaEntity = null;
		DynamicVO contaRemessaVO = null;
		PersistentLocalEntity persistentLocalContaBancaria = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", new Object[] { codContaBancaria });
		DynamicVO contaBancariaVO = (DynamicVO) persistentLocalContaBancaria.getValueObject();
		boolean stpNumRemessa = MGECoreParameter.getParameterAsBoolean("mge.usa.stp.buscar.proximo.numremessa.nossonumero");

		if (contaBancariaVO.asInt("CODCTABCOINTREM") != 0) {
			contaRemessaEntity = dwfEntityFacade.findEntityByPrimaryKey("ContaBancaria", new Object[] { contaBancariaVO.asBigDecimal("CODCTABCOINTREM") });
			contaRemessaVO = (DynamicVO) contaRemessaEntity.getValueObject();
		} else {
			contaRemessaEntity = persistentLocalContaBancaria;
			contaRemessaVO = contaBancariaVO;
		}
		PersistentLocalEntity formatadorRemessaEntity = dwfEntityFacade.findEntityByPrimaryKey("FormatadorRemessa", new Object[] { "F", codLayout });
		DynamicVO formatadorRemessaVO = (DynamicVO) formatadorRemessaEntity.getValueObject();
		this.layoutUtilizaSeqInfor = "S".equals(formatadorRemessaVO.asString("UTILIZASEQINFO"));
		if (this.layoutUtilizaSeqInfor) {
			if (stpNumRemessa) {
				this.numeroRemessa = gerarProximoNroStp("TSIREM", "SEQINFO", null, "MODULO = 'F' AND CODIGO = " + codLayout);
			} else {
				this.numeroRemessa = gerarProximoNro("TSIREM", "SEQINFO", null, "MODULO = :PK0 AND CODIGO = :PK1", new Object[] { "F", codLayout });
				formatadorRemessaVO.setProperty("SEQINFO", this.numeroRemessa);
				formatadorRemessaEntity.setValueObject((EntityVO) formatadorRemessaVO);
			}
			DynamicVO logRemessaVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("LogRemessa");
			logRemessaVO.setProperty("NUREMESSA", this.numeroRemessa);
			logRemessaVO.setProperty("CODLAYOUT", this.codLayout);
			logRemessaVO.setProperty("CODUSU", this.codUsuLogado);
			logRemessaVO.setProperty("ARQUIVO", this.nomeArquivo);
			logRemessaVO.setProperty("CODCTABCOINT", this.codContaBancaria);
			this.dwfEntityFacade.createEntity("LogRemessa", (EntityVO) logRemessaVO).getValueObject();
		} else if ("S".equals(formatadorRemessaVO.asString("UTILIZASEQALT"))) {
			if (stpNumRemessa) {
				this.numeroRemessa = gerarProximoNroStp("TSICTA", "SEQREM2", "REMFINAL2",
						"CODCTABCOINT = " + contaRemessaVO.asBigDecimal("CODCTABCOINT"));
			} else {
				this.numeroRemessa = gerarProximoNro("TSICTA", "SEQREM2", "REMFINAL2", "CODCTABCOINT = :PK0",
						new Object[] { contaRemessaVO.asBigDecimal("CODCTABCOINT") });
				contaRemessaVO.setProperty("SEQREM2", this.numeroRemessa);
				contaRemessaEntity.setValueObject((EntityVO) contaRemessaVO);
			}
		} else if (stpNumRemessa) {
			this.numeroRemessa = gerarProximoNroStp("TSICTA", "SEQREM", "REMFINAL",
					"CODCTABCOINT = " + contaRemessaVO.asBigDecimal("CODCTABCOINT"));
		} else {
			this.numeroRemessa = gerarProximoNro("TSICTA", "SEQREM", "REMFINAL", "CODCTABCOINT = :PK0",
					new Object[] { contaRemessaVO.asBigDecimal("CODCTABCOINT") });
			contaRemessaVO.setProperty("SEQREM", this.numeroRemessa);
			contaRemessaEntity.setValueObject((EntityVO) contaRemessaVO);
		}
	}

	/**
	 * Builds SELECT field + 1 AS PROX, with the limit column when given, locking the row with
	 * UPDLOCK,HOLDLOCK or FOR UPDATE depending on the dialect (0 is treated as Oracle). Named
	 * parameters PK0, PK1 match params by index. With a limit column a stored limit of 0 means
	 * 999, and passing the limit restarts at 1: SEQREM 998 gives 999, SEQREM 999 gives 1.
	 */
	private BigDecimal gerarProximoNro(String nomeTabela, String nomeCampo, String nomeCampoLimite, String where, Object[] params) throws Exception {
		NativeSql sql = null;
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			boolean ehOracle = (jdbc.getDialect() == 0);
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ").appendSql(nomeCampo).appendSql(" + 1 AS PROX ").appendSql((nomeCampoLimite != null) ? ("," + nomeCampoLimite) : "")
					.appendSql(" FROM ").appendSql(nomeTabela);

			if (!ehOracle) {
				sql.appendSql(" WITH(UPDLOCK,HOLDLOCK) ");
			}
			sql.appendSql(" WHERE ").appendSql(where);

			if (ehOracle) {
				sql.appendSql(" FOR UPDATE OF ").appendSql(nomeCampo);
			}

			for (int i = 0; i < params.length; i++) {
				sql.setNamedParameter("PK" + i, params[i]);
			}

			rset = sql.executeQuery();

			long proxNro = 0L;
			long limite = 0L;

			// No matching row raises PES_E01668 instead of returning a number.
			if (!rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01668",
						new Exception("Registro não encontrado para gerar próximo nro. de remessa: tabela = '" + nomeTabela));
			}

			proxNro = rset.getLong("PROX");

			if (nomeCampoLimite != null) {
				limite = rset.getLong(nomeCampoLimite);
				if (limite == 0L) {
					limite = 999L;
				}
			}

			if (nomeCampoLimite != null && proxNro > limite) {
				proxNro = 1L;
			}

			return BigDecimal.valueOf(proxNro);
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Runs the procedure in an autonomous transaction on its own session; the result leaves the
	 * anonymous body through the FinalWrapper.
	 */
	private static BigDecimal gerarProximoNroStpSQLServer(final String nomeTabela, final String nomeCampo, final String nomeCampoLimite, final String where)
			throws Exception {
		final FinalWrapper<BigDecimal> result = new FinalWrapper();
		
		JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody(){

			@Override
			public Object run() throws Exception {
				JdbcWrapper jdbc = null;
				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
					result.setWrapperReference(ProcessadorEDIFolha.gerarProximoNroStpCall(nomeTabela, nomeCampo, nomeCampoLimite, where, jdbc));
				}
				finally {
					JdbcWrapper.closeSession(jdbc);
				}
				return result;
			}
			
		});
		return (BigDecimal)result.getWrapperReference();
	}

	/**
	 * Holds a named ResourceLock for the whole call and releases it in finally. Dialect 0 calls
	 * the procedure on this session; any other dialect goes through the autonomous transaction.
	 */
	public static BigDecimal gerarProximoNroStp(String nomeTabela, String nomeCampo, String nomeCampoLimite, String where) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal result = null;
		ResourceLock.LockHandle lock = null;
		try {
			lock = ResourceLock.getLock("GeracaoRemessaHelper.gerarProximoNroStp");
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			if (jdbc.getDialect() == 0) {
				result = ProcessadorEDIFolha.gerarProximoNroStpCall(nomeTabela, nomeCampo, nomeCampoLimite, where, jdbc);
			} else {
				result = ProcessadorEDIFolha.gerarProximoNroStpSQLServer(nomeTabela, nomeCampo, nomeCampoLimite, where);
			}
			return result;
		}
		finally {
			if (lock != null) {
				lock.release();
			}
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Procedure arguments are field, limit field, table and where clause, with the number returned
	 * in the fifth, NUMERIC out parameter. The timeout comes from the sw.stp.keygen.timeout.secs
	 * system property, 120 seconds by default, and a value of 0 or less sets none. The result
	 * keeps only its integer part (12.9 gives 12), and null stays null.
	 */
	private static BigDecimal gerarProximoNroStpCall(String nomeTabela, String nomeCampo, String nomeCampoLimite, String where, JdbcWrapper conn)
			throws Exception {
		CallableStatement cstmt = null;
		try {
			cstmt = conn.getConnection().prepareCall("{call STP_KEYGEN_NUMREMESSA(?,?,?,?,?)}");

			int timeout = Integer.parseInt(System.getProperty("sw.stp.keygen.timeout.secs", "120"));

			if (timeout > 0) {
				cstmt.setQueryTimeout(timeout);
			}

			cstmt.setString(1, nomeCampo);
			cstmt.setString(2, nomeCampoLimite);
			cstmt.setString(3, nomeTabela);
			cstmt.setString(4, where);
			cstmt.registerOutParameter(5, java.sql.Types.NUMERIC);

			cstmt.execute();
			
			BigDecimal proxNro = cstmt.getBigDecimal(5);
			return (proxNro == null) ? null : BigDecimal.valueOf(proxNro.longValue());

		} catch (SQLException et) {
			// SQLState HY008 with code 0, or code 1013 with SQLState 72000, is treated as a
			// timeout and rethrown as PES_E01669 with a retry message; every other SQLException is
			// rethrown as it is.
			boolean timedout = ((et.getErrorCode() == 0 && "HY008".equals(et.getSQLState()))
					|| (et.getErrorCode() == 1013 && "72000".equals(et.getSQLState())));
			if (timedout) {
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01669",
						new SQLException("Geração do Nro de Remessa para '" + nomeCampo + "' demorou muito.\n Por favor, tente novamente.", et));
			}
			throw et;
		} finally {
			if (cstmt != null) {
				try {
					cstmt.close();
				} catch (Exception e) {
				}
			}
		}

	}

	/**
	 * Closes the session and JDBC connection opened by the constructor; processa calls this in its
	 * finally block.
	 */
	public void releaseResources() {
		JapeSession.close(hnd);
		JdbcWrapper.closeSession(jdbc);

	}

}
