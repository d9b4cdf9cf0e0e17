/*
 * Holds the input parameters for generating guias, filled from one JSON object by fromJson and
 * then read by callers through public fields. fromJson reads the fields one after another, using
 * JsonUtils or the private helpers. Before each read it records a label, so any exception is
 * rethrown as FalhaAoParsearJsonException naming the field being parsed. The helpers turn missing
 * values into defaults: 0 for shorts and doubles, null for timestamps. Flags sent as strings
 * become true only for one exact letter. No field is checked against any other, so callers must
 * judge which fields apply to the guia they build.
 */
package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.pes.model.folha.exceptions.FalhaAoParsearJsonException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class GuiaParams {

	/**
	 * Read with getShort, so it is 0 when the key is absent; a value that cannot be read as a
	 * short makes fromJson fail.
	 */
	public short codigoFtm;

	/**
	 * Null when dataRef is missing or an empty string; otherwise parsed from its text by
	 * TimeUtils.toTimestamp.
	 */
	public Timestamp dataRef;
	public String tipoFolhaSefip;

	public int codEmpResponsavel;
	/**
	 * Read from key indJAM through getDouble, so it is 0 both when the key is absent and when its
	 * value compares equal to zero.
	 */
	public double indJam;
	public String responsavel;

	/**
	 * All three come through getShort and default to 0 when their keys are absent.
	 */
	public short codigoRecolhimento;
	public short indicadorRecolhimentoFGTS;
	public short indicadorRecolhimentoINSS;

	/**
	 * Both go through getTimestamp, so a missing or empty value gives null rather than an error.
	 */
	public Timestamp dataRecolhimentoFGTS;
	public Timestamp dataRecolhimentoINSS;

	public String modalidade;
	/**
	 * Read from key inscricaoSoftwarehouse, and tipoInscricaoSoftwareHouse from
	 * tipoInscricaoSoftwarehouse; both keys end in a lowercase h.
	 */
	public String inscricaoSoftwareHouse;
	public short tipoInscricaoSoftwareHouse;

	public int natureza;
	public int vinculo;
	public String categoria;
	public int cbo;
	/**
	 * Read from key codSind.
	 */
	public int codSindicato;

	/**
	 * Filled straight from root.getAsJsonArray with key vinclulos, so it is null when that key is
	 * absent.
	 */
	public JsonArray vinclulos;
	public String tipFolha;
	/**
	 * geraFGTS and geraFGTSMenor are true only when their string is exactly S; null, a lowercase s
	 * or any other text gives false.
	 */
	public boolean geraFGTS;
	public boolean geraFGTSMenor;
	/**
	 * True only when key gerarPor holds exactly D.
	 */
	public boolean booDepto;
	public BigDecimal codEmpFGTS;
	/**
	 * Filled from key departamentos, the same key that fills depArray.
	 */
	public JsonArray departamentos;

	/**
	 * Read with JsonUtils.getTimestamp directly, skipping the empty-string check in getTimestamp.
	 * The same holds for dataInicialDemissao, dataFinalDemissao and the dates from dataFatoGerador
	 * onward.
	 */
	public Timestamp referenciaFGTS;
	public BigDecimal indiceAtuMonetaria;
	public BigDecimal indiceJurosMulta;
	public BigDecimal codFuncGRRF;

	public Timestamp dataRecolhimento;
	public Timestamp dataHomologacao;

	public float vlrDissidio;
	public String repVaga;
	/**
	 * dissidio and imprimirMesAnterior are true only for an exact S; the latter reads key
	 * imprimirMesAnt.
	 */
	public boolean dissidio;
	public boolean imprimirMesAnterior;
	public BigDecimal saldoFGTS;
	/**
	 * Read from key avisoPrevio.
	 */
	public BigDecimal tipoAvisoPrevio;
	public Timestamp dataInicialDemissao;
	public Timestamp dataFinalDemissao;

	public String tipoFolhaFGTS;
	public BigDecimal codFuncFGTS;

	/**
	 * These eleven values come from keys with other names, for example reajusteMultaRescisoria for
	 * indReajusteMultaResc and vlrJAMAnterior for vlrJAMMesAnteriorResc; fromJson pairs each field
	 * with its key.
	 */
	public BigDecimal indReajusteMesAnteriorResc;
	public BigDecimal indReajusteIndenizadosMesResc;
	public BigDecimal indReajusteMultaResc;
	public BigDecimal vlrJAMMesAnteriorResc;
	public BigDecimal vlrJAMMesResc;
	public BigDecimal vlrJAMAvPrevIndenizado;
	public BigDecimal vlrJAMMultaResc;
	public BigDecimal vlrEncargosMMesAnteriorResc;
	public BigDecimal vlrEncargosMesResc;
	public BigDecimal vlrEncargosAvPrevIndenizado;
	public BigDecimal vlrEncargosMultaResc;

	/**
	 * Read from key guiaBy; guiaPor is a separate field read from key guiaPor.
	 */
	public String groupGuiaBy;
	/**
	 * True only when key empMode holds exactly M.
	 */
	public boolean groupByMatriz;
	public String tipFolhaGps;
	/**
	 * Read from key dataVenc through getTimestamp; dataVencimento is a separate field read from
	 * key dataVencimento with JsonUtils.
	 */
	public Timestamp dtVencimento;
	/**
	 * Read from key sobreReceita with JsonUtils.getBoolean, unlike the S-letter flags above; the
	 * other primitive booleans down to decTerc are read the same way.
	 */
	public boolean sobreReceitaBruta;
	/**
	 * vlrFaturamento, vlrAutonomo, indAtMonetaria and indJuros come from keys vlrFat, vlrAut,
	 * atMonetaria and juros through getDouble, defaulting to 0.
	 */
	public double vlrFaturamento;
	public double vlrAutonomo;
	public double indAtMonetaria;
	/**
	 * Shares key juros with the BigDecimal field juros; this copy is a double converted by
	 * getDouble.
	 */
	public double indJuros;
	public boolean retencaoDecimoTerceiro;
	public boolean inssRetido;
	public int opcRetencao;
	/**
	 * Filled from keys empresas, departamentos and tomadores respectively.
	 */
	public JsonArray empArray;
	public JsonArray depArray;
	public JsonArray tomArray;
	public int depGrau;
	public boolean matrizCodRecolhimento;
	public boolean usaCompensacao;
	public boolean usaRetencao;
	public boolean comNormal;
	public boolean decTerc;
	public String tipFolhaResumo;
	public JsonObject funcsGPS;

	/**
	 * anoBase and the fields down to limIsencaoProLabore read keys ending in DIRF, such as
	 * anoBaseDIRF and isencaoFuncionariosDIRF.
	 */
	public int anoBase;
	public BigDecimal tabIRRF;
	public String tipoDeclaracao;
	public BigDecimal nroRecibo;
	public BigDecimal limIsencaoFuncs;
	public BigDecimal limIsencaoAutonomos;
	public BigDecimal limIsencaoProLabore;
	/**
	 * These three are true only for an exact S in keys gerarDIRFUsandoCalculos,
	 * informarDespMedicasDpdsDIRF and incluirPensao13DIRF.
	 */
	public boolean booGerarUsandoCalculos;
	public boolean booInfDespMedicasDependentes;
	public boolean booIncPensao13;
	public boolean booDemonstrativoRendimentos;
	public JsonArray funcionarios;

	public String tipoFolhaDARF;
	public String tipoReceitaDARF;
	public String guiaPor;

	public BigDecimal codEmpDARF;
	public BigDecimal codFuncDARF;

	public Timestamp dataFatoGerador;
	public Timestamp dataPeriodoApuracao;
	public Timestamp dataVencimento;
	public Timestamp dataNegociacao;
	public Timestamp dataEntradaSaida;
	public BigDecimal multa;
	public BigDecimal juros;

	/**
	 * Builds the parameters by reading every field in a fixed sequence and returns them only if
	 * all reads succeed. Labels are mostly the Java field names, not the JSON keys, so a bad
	 * avisoPrevio value is reported as tipoAvisoPrevio.
	 */
	public static GuiaParams fromJson(JsonObject root) throws FalhaAoParsearJsonException {
		GuiaParams params = new GuiaParams();
		// The catch block reads this to name the field whose read threw.
		String campoAtual = null;

		try {
			// When adding a field, set campoAtual before its read; otherwise an error in the new
			// read is reported under the previous label.
			campoAtual = "codigoFtm";
			params.codigoFtm = getShort(root, "codigoFtm");
			campoAtual = "dataRef";
			params.dataRef = getTimestamp(root, "dataRef");
			campoAtual = "codEmp";
			params.codEmpResponsavel = JsonUtils.getInt(root, "codEmpResponsavel");
			campoAtual = "responsavel";
			params.responsavel = JsonUtils.getString(root, "responsavel");
			campoAtual = "tipFolha";
			params.tipFolha = JsonUtils.getString(root, "tipFolha");
			campoAtual = "tipoFolhaSefip";
			params.tipoFolhaSefip = JsonUtils.getString(root, "tipoFolhaSefip");
			campoAtual = "indJAM";
			params.indJam = getDouble(root, "indJAM");
			campoAtual = "codigoRecolhimento";
			params.codigoRecolhimento = getShort(root, "codigoRecolhimento");
			campoAtual = "indicadorRecolhimentoFGTS";
			params.indicadorRecolhimentoFGTS = getShort(root, "indicadorRecolhimentoFGTS");
			campoAtual = "indicadorRecolhimentoINSS";
			params.indicadorRecolhimentoINSS = getShort(root, "indicadorRecolhimentoINSS");
			campoAtual = "dataRecolhimentoFGTS";
			params.dataRecolhimentoFGTS = getTimestamp(root, "dataRecolhimentoFGTS");
			campoAtual = "dataRecolhimentoINSS";
			params.dataRecolhimentoINSS = getTimestamp(root, "dataRecolhimentoINSS");
			campoAtual = "modalidade";
			params.modalidade = JsonUtils.getString(root, "modalidade");
			campoAtual = "inscricaoSoftwareHouse";
			params.inscricaoSoftwareHouse = JsonUtils.getString(root, "inscricaoSoftwarehouse");
			campoAtual = "tipoInscricaoSoftwareHouse";
			params.tipoInscricaoSoftwareHouse = getShort(root, "tipoInscricaoSoftwarehouse");
			campoAtual = "natureza";
			params.natureza = JsonUtils.getInt(root, "natureza");
			campoAtual = "vinculo";
			params.vinculo = JsonUtils.getInt(root, "vinculo");
			campoAtual = "categoria";
			params.categoria = JsonUtils.getString(root, "categoria");
			campoAtual = "cbo";
			params.cbo = JsonUtils.getInt(root, "cbo");
			campoAtual = "codSindicato";
			params.codSindicato = JsonUtils.getInt(root, "codSind");
			campoAtual = "vinculos";
			// Uses Gson directly: a value that is not an array throws ClassCastException, which
			// the catch below turns into a failure labelled vinculos.
			params.vinclulos = root.getAsJsonArray("vinclulos");
			campoAtual = "geraFGTS";
			params.geraFGTS = "S".equals(JsonUtils.getString(root, "geraFGTS"));
			campoAtual = "geraFGTSMenor";
			params.geraFGTSMenor = "S".equals(JsonUtils.getString(root, "geraFGTSMenor"));
			campoAtual = "codEmpFGTS";
			params.codEmpFGTS = JsonUtils.getBigDecimal(root, "codEmpFGTS");
			campoAtual = "departamentos";
			params.departamentos = JsonUtils.getJsonArray(root, "departamentos");
			campoAtual = "referenciaFGTS";
			params.referenciaFGTS = JsonUtils.getTimestamp(root, "referenciaFGTS");
			campoAtual = "indiceAtuMonetaria";
			params.indiceAtuMonetaria = JsonUtils.getBigDecimal(root, "indiceAtuMonetaria");
			campoAtual = "indiceJurosMulta";
			params.indiceJurosMulta = JsonUtils.getBigDecimal(root, "indiceJurosMulta");
			campoAtual = "gerarPor";
			params.booDepto = "D".equals(JsonUtils.getString(root, "gerarPor"));
			campoAtual = "codFuncGRRF";
			params.codFuncGRRF = JsonUtils.getBigDecimal(root, "codFuncGRRF");
			campoAtual = "repVaga";
			params.repVaga = JsonUtils.getString(root, "repVaga");
			campoAtual = "dataHomologacao";
			params.dataHomologacao = getTimestamp(root, "dataHomologacao");
			campoAtual = "dataRecolhimento";
			params.dataRecolhimento = getTimestamp(root, "dataRecolhimento");
			campoAtual = "dissidio";
			params.dissidio = "S".equals(JsonUtils.getString(root, "dissidio"));
			campoAtual = "imprimirMesAnterior";
			params.imprimirMesAnterior = "S".equals(JsonUtils.getString(root, "imprimirMesAnt"));
			campoAtual = "saldoFGTS";
			params.saldoFGTS = JsonUtils.getBigDecimal(root, "saldoFGTS");
			campoAtual = "tipoAvisoPrevio";
			params.tipoAvisoPrevio = JsonUtils.getBigDecimal(root, "avisoPrevio");
			campoAtual = "tipoFolhaFGTS";
			params.tipoFolhaFGTS = JsonUtils.getString(root, "tipoFolhaFGTS");
			campoAtual = "codFuncFGTS";
			params.codFuncFGTS = JsonUtils.getBigDecimal(root, "codFuncFGTS");
			campoAtual = "dataInicialDemissao";
			params.dataInicialDemissao = JsonUtils.getTimestamp(root, "dataInicialDemissao");
			campoAtual = "dataFinalDemissao";
			params.dataFinalDemissao = JsonUtils.getTimestamp(root, "dataFinalDemissao");
			campoAtual = "indReajusteMesAnteriorResc";
			params.indReajusteMesAnteriorResc = JsonUtils.getBigDecimal(root, "reajusteMesAnteriorResc");
			campoAtual = "indReajusteIndenizadosMesResc";
			params.indReajusteIndenizadosMesResc = JsonUtils.getBigDecimal(root, "reajusteMesRescIndenizados");
			campoAtual = "indReajusteMultaResc";
			params.indReajusteMultaResc = JsonUtils.getBigDecimal(root, "reajusteMultaRescisoria");
			campoAtual = "vlrJAMMesAnteriorResc";
			params.vlrJAMMesAnteriorResc = JsonUtils.getBigDecimal(root, "vlrJAMAnterior");
			campoAtual = "vlrJAMMesResc";
			params.vlrJAMMesResc = JsonUtils.getBigDecimal(root, "vlrJAMRescisao");
			campoAtual = "vlrJAMAvPrevIndenizado";
			params.vlrJAMAvPrevIndenizado = JsonUtils.getBigDecimal(root, "vlrJAMAvisoPrevioIndenizado");
			campoAtual = "vlrJAMMultaResc";
			params.vlrJAMMultaResc = JsonUtils.getBigDecimal(root, "vlrJAMMultaResc");
			campoAtual = "vlrEncargosMMesAnteriorResc";
			params.vlrEncargosMMesAnteriorResc = JsonUtils.getBigDecimal(root, "vlrEncargosAnterior");
			campoAtual = "vlrEncargosMesResc";
			params.vlrEncargosMesResc = JsonUtils.getBigDecimal(root, "vlrEncargosRescisao");
			campoAtual = "vlrEncargosAvPrevIndenizado";
			params.vlrEncargosAvPrevIndenizado = JsonUtils.getBigDecimal(root, "vlrEncargosAvisoPrevioIndenizado");
			campoAtual = "vlrEncargosMultaResc";
			params.vlrEncargosMultaResc = JsonUtils.getBigDecimal(root, "vlrEncargosMultaResc");
			campoAtual = "groupGuiaBy";
			params.groupGuiaBy = JsonUtils.getString(root, "guiaBy");
			campoAtual = "groupByMatriz";
			params.groupByMatriz = "M".equals(JsonUtils.getString(root, "empMode"));
			campoAtual = "tipFolhaGps";
			params.tipFolhaGps = JsonUtils.getString(root, "gpsTipFol");
			campoAtual = "dtVencimento";
			params.dtVencimento = getTimestamp(root, "dataVenc");
			campoAtual = "sobreReceitaBruta";
			params.sobreReceitaBruta = JsonUtils.getBoolean(root, "sobreReceita");
			campoAtual = "vlrFaturamento";
			params.vlrFaturamento = getDouble(root, "vlrFat");
			campoAtual = "vlrAutonomo";
			params.vlrAutonomo = getDouble(root, "vlrAut");
			campoAtual = "indAtMonetaria";
			params.indAtMonetaria = getDouble(root, "atMonetaria");
			campoAtual = "indJuros";
			params.indJuros = getDouble(root, "juros");
			campoAtual = "retencaoDecimoTerceiro";
			params.retencaoDecimoTerceiro = JsonUtils.getBoolean(root, "retencaoDecimoTerceiro");
			campoAtual = "inssRetido";
			params.inssRetido = JsonUtils.getBoolean(root, "inssRetido");
			campoAtual = "opcRetencao";
			params.opcRetencao = JsonUtils.getInt(root, "opcRetencao");
			campoAtual = "empArray";
			params.empArray = JsonUtils.getJsonArray(root, "empresas");
			campoAtual = "depArray";
			params.depArray = JsonUtils.getJsonArray(root, "departamentos");
			campoAtual = "tomArray";
			params.tomArray = JsonUtils.getJsonArray(root, "tomadores");
			campoAtual = "depGrau";
			params.depGrau = JsonUtils.getInt(root, "depGrau");
			campoAtual = "matrizCodRecolhimento";
			params.matrizCodRecolhimento = JsonUtils.getBoolean(root, "matrizCodRecolhimento");
			campoAtual = "usaCompensacao";
			params.usaCompensacao = JsonUtils.getBoolean(root, "usaCompensacao");
			campoAtual = "usaRetencao";
			params.usaRetencao = JsonUtils.getBoolean(root, "usaRetencao");
			campoAtual = "comNormal";
			params.comNormal = JsonUtils.getBoolean(root, "comNormal");
			campoAtual = "decTerc";
			params.decTerc = JsonUtils.getBoolean(root, "decTerc");
			campoAtual = "funcsGPS";
			params.funcsGPS = JsonUtils.getJsonObject(root, "funcsGPS");
			campoAtual = "anoBase";
			params.anoBase = JsonUtils.getInt(root, "anoBaseDIRF");
			campoAtual = "tabIRRF";
			params.tabIRRF = JsonUtils.getBigDecimal(root, "tabIRRFDIRF");
			campoAtual = "tipoDeclaracao";
			params.tipoDeclaracao = JsonUtils.getString(root, "tipoDeclaracaoDIRF");
			campoAtual = "nroRecibo";
			params.nroRecibo = JsonUtils.getBigDecimal(root, "nroReciboUltimaDecDIRF");
			campoAtual = "limIsencaoFuncs";
			params.limIsencaoFuncs = JsonUtils.getBigDecimal(root, "isencaoFuncionariosDIRF");
			campoAtual = "limIsencaoAutonomos";
			params.limIsencaoAutonomos = JsonUtils.getBigDecimal(root, "isencaoAutonomosDIRF");
			campoAtual = "limIsencaoProLabore";
			params.limIsencaoProLabore = JsonUtils.getBigDecimal(root, "isencaoProLaboreDIRF");
			campoAtual = "booGerarUsandoCalculos";
			params.booGerarUsandoCalculos = "S".equals(JsonUtils.getString(root, "gerarDIRFUsandoCalculos"));
			campoAtual = "booInfDespMedicasDependentes";
			params.booInfDespMedicasDependentes = "S".equals(JsonUtils.getString(root, "informarDespMedicasDpdsDIRF"));
			campoAtual = "booIncPensao13";
			params.booIncPensao13 = "S".equals(JsonUtils.getString(root, "incluirPensao13DIRF"));
			campoAtual = "booDemonstrativoRendimentos";
			// Not read from the JSON; fromJson always leaves this flag false.
			params.booDemonstrativoRendimentos = false;
			campoAtual = "funcionarios";
			params.funcionarios = JsonUtils.getJsonArray(root, "funcionarios");
			campoAtual = "tipoFolhaDARF";
			params.tipoFolhaDARF = JsonUtils.getString(root, "tipoFolhaDARF");
			campoAtual = "tipoReceitaDARF";
			params.tipoReceitaDARF = JsonUtils.getString(root, "tipoReceitaDARF");
			campoAtual = "guiaPor";
			params.guiaPor = JsonUtils.getString(root, "guiaPor");
			campoAtual = "codEmpDARF";
			params.codEmpDARF = JsonUtils.getBigDecimal(root, "codEmpDARF");
			campoAtual = "codFuncDARF";
			params.codFuncDARF = JsonUtils.getBigDecimal(root, "codFuncDARF");
			campoAtual = "dataFatoGerador";
			params.dataFatoGerador = JsonUtils.getTimestamp(root, "dataFatoGerador");
			campoAtual = "dataPeriodoApuracao";
			params.dataPeriodoApuracao = JsonUtils.getTimestamp(root, "dataPeriodoApuracao");
			campoAtual = "dataVencimento";
			params.dataVencimento = JsonUtils.getTimestamp(root, "dataVencimento");
			campoAtual = "dataNegociacao";
			params.dataNegociacao = JsonUtils.getTimestamp(root, "dataNegociacao");
			campoAtual = "dataEntradaSaida";
			params.dataEntradaSaida = JsonUtils.getTimestamp(root, "dataEntradaSaida");
			campoAtual = "multa";
			params.multa = JsonUtils.getBigDecimal(root, "multa");
			campoAtual = "juros";
			params.juros = JsonUtils.getBigDecimal(root, "juros");
		} catch (Exception pe) {
			// Any exception from any read, checked or runtime, is registered with SKError at ERROR
			// level under code PES_E00667. The registry result is cast to
			// FalhaAoParsearJsonException, which carries the label, and thrown.
			throw (FalhaAoParsearJsonException) SKError.registry(TSLevel.ERROR, "PES_E00667",
					new FalhaAoParsearJsonException(campoAtual));
		}

		// Reached only when every read succeeded, so a partly filled object is never returned.
		return params;
	}

	public JsonObject toJson() {
		return null;
	}

	/**
	 * A missing key or an empty string both give null. Any other text goes to
	 * TimeUtils.toTimestamp, and its exceptions propagate to fromJson.
	 */
	private static Timestamp getTimestamp(JsonObject root, String property) throws Exception {
		if (JsonUtils.getString(root, property) == null || JsonUtils.getString(root, property).isEmpty())
			return null;
		else
			return TimeUtils.toTimestamp(JsonUtils.getString(root, property));
	}

	/**
	 * Returns 0 when the key is absent. getAsJsonPrimitive throws ClassCastException for a JSON
	 * null, array or object, and getAsShort fails on text that is not a number; fromJson reports
	 * both as parse failures.
	 */
	private static short getShort(JsonObject root, String property) {
		if (root.getAsJsonPrimitive(property) == null)
			return 0;
		else
			return root.getAsJsonPrimitive(property).getAsShort();
	}

	/**
	 * The zero test runs first, so JsonUtils.getBigDecimal is called even for a missing key. A
	 * missing key or a value equal to zero under BigDecimalUtil.safelyEquals gives 0; any other
	 * value, such as 2.75, is returned by getAsDouble as 2.75.
	 */
	private static double getDouble(JsonObject root, String property) {
		if (BigDecimalUtil.safelyEquals(JsonUtils.getBigDecimal(root, property), BigDecimal.ZERO)
				|| root.getAsJsonPrimitive(property) == null) {
			return 0;
		} else
			return root.getAsJsonPrimitive(property).getAsDouble();
	}
}
