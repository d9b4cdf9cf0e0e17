/*
 * Holds the inputs of one calculation request as mutable fields and moves them between a
 * validating public constructor, per-field setters, a Gson JsonObject form and field-by-field
 * copies. The public constructor checks the required values and derives the movement period from
 * datRef. fromJson and clone instead go through the private constructor and the setters, so they
 * get the setters' checks but not the constructor's. toJson writes keys that fromJson reads back:
 * dates become dd/MM/yyyy text through the instance's own SimpleDateFormat, and absent values
 * become empty strings, which fromJson treats as missing. datIniMov and datFimMov are recomputed
 * only by the constructor, clone and fromJson, so code that changes datRef through a setter must
 * set them as well.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements Cloneable, but its clone override never calls super.clone. It builds a fresh object
 * through the private constructor and copies state member by member, so Object.clone's shallow
 * copy plays no part in it.
 */
public class PayrollCalcParams implements Cloneable
{
	/**
	 * Null until set. setCodEmp refuses null, so an object from the public constructor, or from
	 * fromJson without the codEmp key, keeps it null. toJson then writes a JSON null, which
	 * fromJson skips, so an unset value stays unset across a round trip.
	 */
	private BigDecimal codEmp;

	/**
	 * Follows the same rules as codEmp: the setter refuses null, toJson writes JSON null when the
	 * field is unset, and fromJson ignores that null.
	 */
	private BigDecimal codFunc;

	/**
	 * Starts at zero, and setDiasTrab refuses null, so within this class it always holds a number.
	 * fromJson keeps the zero when the key is missing, JSON null or an empty string.
	 */
	private BigDecimal diasTrab = BigDecimal.ZERO;

	/**
	 * Stored without checks by the constructor and by its setter. It is not among the keys toJson
	 * writes or fromJson reads, so it moves only through the constructor, the setter and clone.
	 */
	private String opcaoCalculoSalario;

	/**
	 * The public constructor refuses null here, but setCodUsu does not check, and neither JSON
	 * method handles this field, so objects built by fromJson keep it null until it is set.
	 */
	private BigDecimal codUsu;

	/**
	 * Nullable. toJson writes it as a number, or as an empty string when null, and fromJson
	 * restores it only from a non-empty value.
	 */
	private BigDecimal injectedSalbas;

	/**
	 * Written by toJson and read by fromJson under the lower-case key geralog.
	 */
	private boolean geraLog;

	/**
	 * logIncorpora and logCompleto come only from the constructor or their setters. toJson does
	 * not write them and fromJson does not read them, so an object rebuilt from JSON has both
	 * false.
	 */
	private boolean logIncorpora;

	private boolean logCompleto;

	/**
	 * Stored in JSON under the key recalculo.
	 */
	private boolean recalc;

	private boolean sobrescreve;

	/**
	 * The JSON keys for this flag and the next one are ehSugestaoDeCalculo and
	 * ehSugestaoDeCalculoAdiantamento.
	 */
	private boolean sugestaoCalculo;

	private boolean sugestaoCalculoAdiantamento;

	/**
	 * The public constructor requires this to be non-empty. fromJson sets it from tipoFol without
	 * that check, and a value of exactly S is what lets fromJson apply the semana key.
	 */
	private String tipFol;

	private String nomeUsu;

	/**
	 * Compared with "ind" by the constructor and by setDatPagto(Timestamp): only with that exact
	 * value is a null payment date refused.
	 */
	private String indaut;

	/**
	 * May be null unless indaut is "ind". toJson writes null as an empty string, and fromJson
	 * skips an empty dataPgto, so a null date stays null after a round trip.
	 */
	private Timestamp datPagto;

	/**
	 * Required by the public constructor and by toJson, which formats it without a check. Its two
	 * setters change only this field and not the derived period.
	 */
	private Timestamp datRef;

	/**
	 * Not serialised. clone passes this same Timestamp object to the copy, so changing it with
	 * setTime affects both objects.
	 */
	private Timestamp datRefOrig;

	/**
	 * Together with datFimMov, derived from datRef through TimeUtils with the MES period by the
	 * constructor, clone and fromJson. The setters store whatever they are given, and neither
	 * value is serialised.
	 */
	private Timestamp datIniMov;

	private Timestamp datFimMov;

	/**
	 * Not serialised. getCalculados returns this map itself rather than a copy, so a caller that
	 * changes the returned map changes this object's state.
	 */
	private HashMap<String, Boolean> calculados;

	/**
	 * faltas, diasAbono and diasFerias accept null through their setters. toJson writes null as an
	 * empty string, and fromJson reads these fields only from non-empty values.
	 */
	private BigDecimal faltas;

	private BigDecimal diasAbono;

	private BigDecimal diasFerias;

	private boolean abonoIni;

	/**
	 * fromJson reads this before the perPrevIni and perPrevFim keys, because those two keys are
	 * applied only when it is true.
	 */
	private boolean feriasCol;

	private boolean adianta13;

	/**
	 * Kept as text. fromJson also parses this text as dd/MM/yyyy into iniFerias, so a value in
	 * another format makes fromJson throw a ParseException.
	 */
	private String perPrevIni;

	private String perPrevFim;

	/**
	 * Set either as a Timestamp, which refuses null, or by parsing dd/MM/yyyy text. The text form
	 * drops the time of day, so a value at 14:30 comes back at midnight of the same day after
	 * toJson and fromJson.
	 */
	private Timestamp iniFerias;

	/**
	 * fromJson sets zero when the key is missing or empty, because setMesesTrab refuses null;
	 * after fromJson the field is therefore never null.
	 */
	private BigDecimal mesesTrab;

	/**
	 * Kept as text. Its setter refuses null or empty text, so fromJson tests the value with
	 * StringUtils.isEmpty before calling it.
	 */
	private String parcelas;

	/**
	 * toJson writes this as dd/MM/yyyy, and fromJson parses it back through setDemitidos(String),
	 * losing the time of day. clone gives the copy its own Timestamp.
	 */
	private Timestamp demitidos;

	/**
	 * fromJson defaults this to zero for the same reason as mesesTrab: the setter refuses null.
	 */
	private BigDecimal nDiasAvisoP;

	/**
	 * Can be null, but getDiasDescumprimento passes it through BigDecimalUtil.getValueOrZero.
	 * fromJson always stores a number, zero when the key is absent or empty.
	 */
	private BigDecimal diasDescumprimento;

	/**
	 * Written and read as cauafa in JSON. Its setter accepts null.
	 */
	private BigDecimal cauAfa;

	private boolean fgtsMesAnt;

	private String dataDemis;

	private String numProcTSVE;

	/**
	 * fromJson sets this and then hands it, together with params, to
	 * BibliotecaFolha.carregarParametrosRescisao.
	 */
	private String tipoResc;

	/**
	 * Read through getTipoAvisoPrev, which wraps it in BigDecimalUtil.getValueOrZero, while its
	 * setter refuses null.
	 */
	private BigDecimal tipoAvisoPrev;

	private String dataAvisoPrev;

	/**
	 * This field and the next four String fields have setters without checks, unlike most String
	 * setters here. clone and fromJson still pass them on only when the text is non-empty.
	 */
	private String dataRecebimentoAvisoDesligamento;

	private String dataFimAtividades;

	private String dataHomologacao;

	private String dataQuintacaoRescisao;

	private String iniciativa;

	/**
	 * Holds null, "E" or "EMP". setDescumprimentoAvisoPrevio maps empty text to null and refuses
	 * any other value. The JSON key is descumpAvPrevio.
	 */
	private String descumprimentoAvisoPrevio;

	/**
	 * codAfastFGTS, codAfastRAIS and codAfastCAGED are read by fromJson from codAfastFgts,
	 * codAfastRais and codAfastCaged, whose case differs from the field names. toJson does not
	 * write them, and each setter refuses null or empty text.
	 */
	private String codAfastFGTS;

	private String codAfastRAIS;

	private String codAfastCAGED;

	/**
	 * Read by fromJson and stored without checks; toJson does not write it.
	 */
	private String codMotDeslEsocial;

	/**
	 * fromJson stores zero when the key is missing or empty, although setSaldoFgts itself accepts
	 * null.
	 */
	private BigDecimal saldoFgts;

	/**
	 * compensaSabado and semanaIntResc are taken from fromJson keys of the same name and are not
	 * written by toJson.
	 */
	private String compensaSabado;

	private String semanaIntResc;

	/**
	 * toJson writes this under nDiasAvisoInd. fromJson falls back to zero when neither of its keys
	 * has a value, and getNDiasAvisoInd returns it through BigDecimalUtil.getValueOrZero.
	 */
	private BigDecimal nDiasAvisoInd;
	
	/**
	 * Nullable. It is read by fromJson but not written by toJson.
	 */
	private BigDecimal injectedCodSind;

	/**
	 * toJson writes this under sindc. fromJson reads sindc and then sindic, so when both are
	 * present the sindic value is the one kept.
	 */
	private BigDecimal sindic;

	/**
	 * The upper-case initial is the real field name used by isCalculoComplementar and
	 * setCalculoComplementar. The JSON key is calculoComplementar.
	 */
	private boolean CalculoComplementar;

	/**
	 * tipoArrd and fatorArrd exist only in memory: neither JSON method handles them, and clone
	 * copies both. fatorArrd is 0 until it is set.
	 */
	private String tipoArrd;

	/**
	 * Kept as text and turned into a Timestamp on demand by getDataBaseTimestamp; dataAss works
	 * the same way through getDataAssTimestamp.
	 */
	private String dataBase;

	/**
	 * toJson writes this under both dataAss and dataAssina, and fromJson reads it from dataAssina.
	 */
	private String dataAss;

	/**
	 * dataReajuste and dtRefSalBase are read by fromJson through JsonUtils.getTimestamp and are
	 * not written by toJson. clone shares the same Timestamp objects with the copy.
	 */
	private Timestamp dataReajuste;

	private Timestamp dtRefSalBase;

	/**
	 * percCnv, sequenciaCnv and processoCnv are read by fromJson and copied by clone, but toJson
	 * does not write them.
	 */
	private BigDecimal percCnv;

	private BigDecimal sequenciaCnv;

	private String processoCnv;

	private int fatorArrd;

	/**
	 * fromJson takes this flag whenever the key is present and not JSON null, without the
	 * empty-string check used for most other keys.
	 */
	private boolean funcTemSuspOuReducao;

	/**
	 * fromJson reads refRescComp first and refRescisao later, so refRescisao wins when both are
	 * non-empty. The setter refuses null or empty text.
	 */
	private String refRescisao;

	/**
	 * opcEsocialRescComp and obsRescComp have setters that refuse null or empty text, which is why
	 * clone and fromJson pass them only non-empty values.
	 */
	private String opcEsocialRescComp;

	private String obsRescComp;

	/**
	 * Its setter refuses null by throwing a bare IllegalArgumentException, not one built by
	 * SKError.registry as the other checking setters do.
	 */
	private BigDecimal percRjsEvtsComp;

	/**
	 * indReajus refuses null in its setter. applyIndProv, applyIndDesc and calcDissid are set to
	 * false by fromJson when their keys are missing or empty.
	 */
	private BigDecimal indReajus;

	private boolean applyIndProv;

	private boolean applyIndDesc;

	private boolean calcDissid;

	/**
	 * Created on the first addEvtsRescComp call, so it is null until then. It is not serialised.
	 */
	private ArrayList<PayrollItem> evtsRescComp;

	/**
	 * The setter refuses null or empty text. fromJson reads this only when tipFol is S.
	 */
	private String semana;

	/**
	 * seqFolha and codConvocacao are nullable and are written by toJson as a number or as an empty
	 * string.
	 */
	private BigDecimal seqFolha;

	private BigDecimal codConvocacao;

	/**
	 * inicioConvocacao and fimConvocacao are written by toJson as dd/MM/yyyy text and read by
	 * fromJson through JsonUtils.getTimestamp.
	 */
	private Timestamp inicioConvocacao;

	private Timestamp fimConvocacao;

	private boolean desistenciaConvocacao;

	/**
	 * Nullable. fromJson sets it only from a non-empty value.
	 */
	private BigDecimal desistenciaEmpregadoEmpregador;

	/**
	 * Written and read in JSON under the key separaRPA.
	 */
	private boolean separaSeqRPA = false;

	/**
	 * One formatter per instance, with the pattern dd/MM/yyyy, used by toJson and by every String
	 * overload of the date setters. SimpleDateFormat keeps parse state inside itself, so one
	 * instance should not format or parse on several threads at once. It is also lenient by
	 * default, so a day of 32 rolls into the next month instead of failing.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Skips every check in the public constructor. clone and fromJson use it and fill the object
	 * through setters or direct assignment, so tipFol, datRef, codUsu and nomeUsu can remain null
	 * there.
	 */
	private PayrollCalcParams()
	{

	}

	/**
	 * Checks tipFol, datRef, datPagto, codUsu and nomeUsu in that order, and throws the exception
	 * returned by SKError.registry on the first failure. The flags are assigned first, but if a
	 * check throws, the object is never handed to the caller.
	 */
	public PayrollCalcParams(String tipFol, Timestamp datRef, Timestamp datPagto, BigDecimal codUsu, String nomeUsu, boolean geraLog, boolean logIncorpora, boolean logCompleto, boolean recalc,
	        String indaut, boolean sobrescreve, boolean sugestaoCalculo, boolean sugestaoCalculoAdiantamento, String opcaoCalculoSalario)
	{
		super();
		this.geraLog = geraLog;
		this.logIncorpora = logIncorpora;
		this.logCompleto = logCompleto;
		this.recalc = recalc;
		this.sobrescreve = sobrescreve;
		this.sugestaoCalculo = sugestaoCalculo;
		this.sugestaoCalculoAdiantamento = sugestaoCalculoAdiantamento;
		// Null and empty text both count as missing, so "" throws just as null does.
		if (tipFol == null || tipFol.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00094", new IllegalArgumentException("Tipo de folha não informado na instanciação do PayrollCalculatorBuilder"));
		}
		this.tipFol = tipFol;

		if (datRef == null)
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00095", new IllegalArgumentException("Data de Referência não pode ser nula na instanciação do PayrollCalculatorBuilder"));
		}
		this.datRef = datRef;

		// The period is derived only after datRef has passed its null check, because TimeUtils
		// receives datRef directly. clone and fromJson repeat this derivation.
		this.datIniMov = TimeUtils.getInicioPeriodo(datRef, TimeUtils.TipoPeriodo.MES);
		this.datFimMov = TimeUtils.getFinalPeriodo(datRef, TimeUtils.TipoPeriodo.MES);

		// A null payment date is accepted unless indaut equals "ind": indaut "ind" with no date
		// throws, while any other indaut stores null. indaut is dereferenced here, so it must be
		// non-null whenever datPagto is null.
		if (datPagto == null && indaut.equals("ind"))
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00096", new IllegalArgumentException("Data de Pagamento não pode ser nula na instanciação do PayrollCalculatorBuilder"));
		}
		this.datPagto = datPagto;

		// Only null is refused here; any numeric code, including zero, passes.
		if (codUsu == null)
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00097", new IllegalArgumentException("Código do usuário que solicitou o cálculo não pode ser nulo na instanciação do PayrollCalculatorBuilder"));
		}
		this.codUsu = codUsu;

		// Unlike codUsu, the user name must also be non-empty.
		if (nomeUsu == null || nomeUsu.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00098", new IllegalArgumentException("Nome do usuário que solicitou o cálculo não pode ser nulo na instanciação do PayrollCalculatorBuilder"));
		}
		this.nomeUsu = nomeUsu;
		// indaut and opcaoCalculoSalario are stored without any check.
		this.indaut = indaut;

		this.opcaoCalculoSalario = opcaoCalculoSalario;
	}

	/**
	 * Creates the list with room for 15 entries on first use, then appends. Duplicates and null
	 * entries are kept as given.
	 */
	public void addEvtsRescComp(PayrollItem evt)
	{
		if (this.evtsRescComp == null)
		{
			this.evtsRescComp = new ArrayList<>(15);
		}
		this.evtsRescComp.add(evt);
	}

	/**
	 * Returns the internal list itself, or null if addEvtsRescComp has never been called.
	 */
	public List<PayrollItem> getEvtsRescComp()
	{
		return this.evtsRescComp;
	}

	/**
	 * Builds the copy field by field, so objects built by fromJson and objects with a null
	 * datPagto can be copied as well.
	 */
	@Override
	public PayrollCalcParams clone()
	{
		// datRef and datPagto, like demitidos and iniFerias further down, are cloned because
		// Timestamp is mutable. The copy can then change them with setTime without touching this
		// object.
		Timestamp dtrefAux = this.datRef == null ? null : (Timestamp) this.datRef.clone();
		// Fields assigned directly here bypass their setters. The rest go through setters, several
		// of which throw on null or empty input, hence the guards below.
		PayrollCalcParams clone = new PayrollCalcParams();
		clone.tipFol = this.tipFol;
		clone.datRef = dtrefAux;
		// Recomputes the period from the copied datRef instead of copying datIniMov and datFimMov,
		// so values set on this object through those setters are replaced by the derived ones.
		// With a null datRef both stay null in the copy.
		if (dtrefAux != null)
		{
			clone.datIniMov = TimeUtils.getInicioPeriodo(dtrefAux, TimeUtils.TipoPeriodo.MES);
			clone.datFimMov = TimeUtils.getFinalPeriodo(dtrefAux, TimeUtils.TipoPeriodo.MES);
		}
		clone.datPagto = this.datPagto == null ? null : (Timestamp) this.datPagto.clone();
		clone.codUsu = this.codUsu;
		clone.nomeUsu = this.nomeUsu;
		clone.indaut = this.indaut;
		clone.opcaoCalculoSalario = this.opcaoCalculoSalario;
		clone.logIncorpora = this.logIncorpora;
		clone.logCompleto = this.logCompleto;
		clone.sobrescreve = this.sobrescreve;
		clone.sugestaoCalculo = this.sugestaoCalculo;
		clone.sugestaoCalculoAdiantamento = this.sugestaoCalculoAdiantamento;
		// Boolean setters accept any value, so they need no guard.
		clone.setAbonoIni(this.abonoIni);
		clone.setAdianta13(this.adianta13);
		clone.setApplyIndDesc(this.applyIndDesc);
		clone.setApplyIndProv(this.applyIndProv);
		clone.setCalcDissid(this.calcDissid);

		// For setters that refuse null, such as setCodEmp below, the guard is what keeps clone
		// from throwing. setCauAfa accepts null, so here the guard only skips a call that would
		// change nothing.
		if (this.cauAfa != null)
		{
			clone.setCauAfa(this.cauAfa);
		}

		// String guards test both null and empty because setters such as setCodAfastFGTS refuse
		// both. An empty string on this object therefore leaves the copy's field null.
		if (this.codAfastFGTS != null && !this.codAfastFGTS.isEmpty())
		{
			clone.setCodAfastFGTS(this.codAfastFGTS);
		}

		if (this.codEmp != null)
		{
			clone.setCodEmp(this.codEmp);
		}

		if (this.codFunc != null)
		{
			clone.setCodFunc(this.codFunc);
		}

		if (this.dataAss != null && !this.dataAss.isEmpty())
		{
			clone.setDataAss(this.dataAss);
		}

		if (this.dataAvisoPrev != null && !this.dataAvisoPrev.isEmpty())
		{
			clone.setDataAvisoPrev(this.dataAvisoPrev);
		}

		if (this.dataRecebimentoAvisoDesligamento != null && !this.dataRecebimentoAvisoDesligamento.isEmpty())
		{
			clone.setDataRecebimentoAvisoDesligamento(this.dataRecebimentoAvisoDesligamento);
		}

		if (this.dataFimAtividades != null && !this.dataFimAtividades.isEmpty())
		{
			clone.setDataFimAtividades(this.dataFimAtividades);
		}

		if (this.dataHomologacao != null && !this.dataHomologacao.isEmpty())
		{
			clone.setDataHomologacao(this.dataHomologacao);
		}
		
		if (this.dataQuintacaoRescisao != null && !this.dataQuintacaoRescisao.isEmpty())
		{
			clone.setDataQuintacaoRescisao(this.dataQuintacaoRescisao);
		}

		if (this.iniciativa != null && !this.iniciativa.isEmpty())
		{
			clone.setIniciativa(this.iniciativa);
		}

		if (this.dataBase != null && !this.dataBase.isEmpty())
		{
			clone.setDataBase(this.dataBase);
		}

		if (this.dataDemis != null && !this.dataDemis.isEmpty())
		{
			clone.setDataDemis(this.dataDemis);
		}

		if (this.numProcTSVE != null && !this.numProcTSVE.isEmpty())
		{
			clone.setNumProcTSVE(this.numProcTSVE);
		}

		// datRefOrig is passed on as the same Timestamp object, unlike demitidos below, which gets
		// its own clone.
		if (this.datRefOrig != null)
		{
			clone.setDatRefOrig(this.datRefOrig);
		}

		if (this.demitidos != null)
		{
			clone.setDemitidos((Timestamp) this.demitidos.clone());
		}

		if (this.descumprimentoAvisoPrevio != null && !this.descumprimentoAvisoPrevio.isEmpty())
		{
			clone.setDescumprimentoAvisoPrevio(this.descumprimentoAvisoPrevio);
		}

		if (this.diasAbono != null)
		{
			clone.setDiasAbono(this.diasAbono);
		}

		if (this.diasDescumprimento != null)
		{
			clone.setDiasDescumprimento(this.diasDescumprimento);
		}

		if (this.diasFerias != null)
		{
			clone.setDiasFerias(this.diasFerias);
		}

		// diasTrab already starts at zero in the copy, and the guard keeps setDiasTrab from
		// receiving null.
		if (this.diasTrab != null)
		{
			clone.setDiasTrab(this.diasTrab);
		}

		if (this.faltas != null)
		{
			clone.setFaltas(this.faltas);
		}

		clone.setFeriasCol(this.feriasCol);
		clone.setFgtsMesAnt(this.fgtsMesAnt);
		clone.setGeraLog(this.geraLog);

		// indaut has already been copied above. Setting it again leaves the value
		// unchanged.
		if (this.indaut != null && !this.indaut.isEmpty())
		{
			clone.setIndaut(this.indaut);
		}

		if (this.indReajus != null)
		{
			clone.setIndReajus(this.indReajus);
		}

		if (this.iniFerias != null)
		{
			clone.setIniFerias((Timestamp) this.iniFerias.clone());
		}

		if (this.mesesTrab != null)
		{
			clone.setMesesTrab(this.mesesTrab);
		}

		if (this.nDiasAvisoP != null)
		{
			clone.setnDiasAvisoP(this.nDiasAvisoP);
		}

		if (this.parcelas != null && !this.parcelas.isEmpty())
		{
			clone.setParcelas(this.parcelas);
		}

		if (this.perPrevFim != null && !this.perPrevFim.isEmpty())
		{
			clone.setPerPrevFim(this.perPrevFim);
		}

		if (this.perPrevIni != null && !this.perPrevIni.isEmpty())
		{
			clone.setPerPrevIni(this.perPrevIni);
		}

		clone.setRecalc(this.recalc);

		if (this.refRescisao != null && !this.refRescisao.isEmpty())
		{
			clone.setRefRescisao(this.refRescisao);
		}

		if(this.opcEsocialRescComp != null && !this.opcEsocialRescComp.isEmpty())
		{
			clone.setOpcEsocialRescComp(this.opcEsocialRescComp);
		}
		
		if(this.obsRescComp != null && !this.obsRescComp.isEmpty())
		{
			clone.setObsRescComp(this.obsRescComp);
		}

		// setPercRjsEvtsComp throws a plain IllegalArgumentException on null, so this guard is
		// needed.
		if (this.percRjsEvtsComp != null)
		{
			clone.setPercRjsEvtsComp(this.percRjsEvtsComp);
		}

		if (this.saldoFgts != null)
		{
			clone.setSaldoFgts(this.saldoFgts);
		}

		// Copied whatever tipFol is; only fromJson ties semana to tipFol S.
		if (this.semana != null && !this.semana.isEmpty())
		{
			clone.setSemana(this.semana);
		}

		if (this.sindic != null)
		{
			clone.setSindic(this.sindic);
		}

		// tipFol has already been copied above. Setting it again leaves the value
		// unchanged.
		if (this.tipFol != null && !this.tipFol.isEmpty())
		{
			clone.setTipFol(this.tipFol);
		}

		if (this.tipoAvisoPrev != null)
		{
			clone.setTipoAvisoPrev(this.tipoAvisoPrev);
		}

		if (this.tipoResc != null && !this.tipoResc.isEmpty())
		{
			clone.setTipoResc(this.tipoResc);
		}

		if (this.opcaoCalculoSalario != null && !this.opcaoCalculoSalario.isEmpty())
		{
			clone.setOpcaoCalculoSalario(this.opcaoCalculoSalario);
		}

		if (this.codConvocacao != null)
		{
			clone.setCodConvocacao(this.codConvocacao);
		}

		if (this.seqFolha != null)
		{
			clone.setSeqFolha(this.seqFolha);
		}

		if (this.inicioConvocacao != null)
		{
			// inicioConvocacao and fimConvocacao are shared with the copy, not cloned.
			clone.setInicioConvocacao(this.inicioConvocacao);
		}

		if (this.fimConvocacao != null)
		{
			clone.setFimConvocacao(this.fimConvocacao);
		}

		clone.setDesistenciaConvocacao(this.desistenciaConvocacao);
		
		clone.setFuncTemSuspOuReducao(this.funcTemSuspOuReducao);

		if (this.desistenciaEmpregadoEmpregador != null)
		{
			clone.setDesistenciaEmpregadoEmpregador(this.desistenciaEmpregadoEmpregador);
		}

		if(this.nDiasAvisoInd != null) 
		{
			clone.setNDiasAvisoInd(nDiasAvisoInd);
		}

		if (this.codAfastRAIS != null && !this.codAfastRAIS.isEmpty())
		{
			clone.setCodAfastRAIS(this.codAfastRAIS);
		}

		if (this.codAfastCAGED != null && !this.codAfastCAGED.isEmpty())
		{
			clone.setCodAfastCAGED(this.codAfastCAGED);
		}

		// The remaining setters store their argument without checks, so nulls are copied as nulls
		// without guards. The Timestamps among them are shared with the copy.
		clone.setCalculoComplementar(this.CalculoComplementar);
		clone.setInjectedSalbas(this.injectedSalbas);
		clone.setInjectedCodSind(this.injectedCodSind);
		clone.setDataReajuste(this.dataReajuste);
		clone.setDtRefSalBase(this.dtRefSalBase);
		clone.setPercCnv(this.percCnv);
		clone.setSequenciaCnv(this.sequenciaCnv);
		clone.setProcessoCnv(this.processoCnv);
		clone.setTipoArrd(this.tipoArrd);
		clone.setFatorArrd(this.fatorArrd);
		
		// The copy has its own SimpleDateFormat, created by the field initializer, so the two
		// objects do not share formatting state.
		return clone;
	}

	/**
	 * Serialises the parameters into the key names that fromJson reads. Several keys differ from
	 * the field names: dataRef, dataPgto, tipoFol, geralog, recalculo, cauafa, descumpAvPrevio and
	 * sindc. datRef must be non-null, because it is formatted without a check.
	 */
	public JsonObject toJson()
	{
		// codEmp, codFunc, tipoFol and indaut are added directly, so Gson stores a JSON null for a
		// null value, which fromJson's verifyProperty treats like a missing key.
		JsonObject jsonParams = new JsonObject();
		jsonParams.addProperty("codEmp", this.codEmp);
		jsonParams.addProperty("codFunc", this.codFunc);
		// Formats with the instance's dd/MM/yyyy formatter, so the time of day is dropped;
		// fromJson parses the day back at midnight.
		jsonParams.addProperty("dataRef", sdf.format(new Date(this.datRef.getTime())));
		// The empty string here is the form fromJson skips, and fromJson's setDatPagto(String)
		// does not apply the indaut rule when it reads a value back.
		jsonParams.addProperty("dataPgto", this.datPagto == null ? "" : sdf.format(new Date(this.datPagto.getTime())));
		jsonParams.addProperty("tipoFol", this.tipFol);
		jsonParams.addProperty("indaut", this.indaut);
		jsonParams.addProperty("geralog", this.geraLog);
		jsonParams.addProperty("recalculo", recalc);
		jsonParams.addProperty("sobrescreve", sobrescreve);
		jsonParams.addProperty("ehSugestaoDeCalculo", sugestaoCalculo);
		jsonParams.addProperty("ehSugestaoDeCalculoAdiantamento", sugestaoCalculoAdiantamento);
		// Each nullable value is written either as its JSON value or as an empty string, so a
		// key's JSON type depends on the data. For example, diasTrab is a number when set and ""
		// when null; fromJson pairs this with its non-empty checks.
		if (this.diasTrab != null)
		{
			jsonParams.addProperty("diasTrab", this.diasTrab);
		}
		else
		{
			jsonParams.addProperty("diasTrab", "");
		}

		if (this.injectedSalbas != null)
		{
			jsonParams.addProperty("injectedSalbas", this.injectedSalbas);
		}
		else
		{
			jsonParams.addProperty("injectedSalbas", "");
		}

		// Written as the same dd/MM/yyyy text as dataRef. A set iniFerias comes back through
		// setIniFerias(String), unless feriasCol and perPrevIni replace it.
		if (this.iniFerias != null)
		{
			jsonParams.addProperty("iniFerias", sdf.format(new Date(this.iniFerias.getTime())));
		}
		else
		{
			jsonParams.addProperty("iniFerias", "");
		}

		jsonParams.addProperty("abonoIni", abonoIni);
		jsonParams.addProperty("adianta13", adianta13);

		if (this.diasAbono != null)
		{
			jsonParams.addProperty("diasAbono", this.diasAbono);
		}
		else
		{
			jsonParams.addProperty("diasAbono", "");
		}

		if (this.diasFerias != null)
		{
			jsonParams.addProperty("diasFerias", this.diasFerias);
		}
		else
		{
			jsonParams.addProperty("diasFerias", "");
		}

		if (this.faltas != null)
		{
			jsonParams.addProperty("faltas", this.faltas);
		}
		else
		{
			jsonParams.addProperty("faltas", "");
		}

		jsonParams.addProperty("feriasCol", this.feriasCol);

		// perPrevIni and perPrevFim are always written, but fromJson applies them only when
		// feriasCol is true, and then perPrevIni also replaces iniFerias.
		if (this.perPrevIni != null)
		{
			jsonParams.addProperty("perPrevIni", this.perPrevIni);
		}
		else
		{
			jsonParams.addProperty("perPrevIni", "");
		}

		if (this.perPrevFim != null)
		{
			jsonParams.addProperty("perPrevFim", this.perPrevFim);
		}
		else
		{
			jsonParams.addProperty("perPrevFim", "");
		}

		if (this.dataDemis != null)
		{
			jsonParams.addProperty("dataDemis", this.dataDemis);
		}
		else
		{
			jsonParams.addProperty("dataDemis", "");
		}

		if (this.numProcTSVE != null)
		{
			jsonParams.addProperty("numProcTSVE", this.numProcTSVE);
		}
		else
		{
			jsonParams.addProperty("numProcTSVE", "");
		}

		if (this.dataAss != null)
		{
			jsonParams.addProperty("dataAss", this.dataAss);
		}
		else
		{
			jsonParams.addProperty("dataAss", "");
		}

		if (this.tipoResc != null)
		{
			jsonParams.addProperty("tipoResc", this.tipoResc);
		}
		else
		{
			jsonParams.addProperty("tipoResc", "");
		}

		if (this.tipoAvisoPrev != null)
		{
			jsonParams.addProperty("tipoAvisoPrev", this.tipoAvisoPrev);
		}
		else
		{
			jsonParams.addProperty("tipoAvisoPrev", "");
		}

		if (this.dataAvisoPrev != null)
		{
			jsonParams.addProperty("dataAvisoPrev", this.dataAvisoPrev);
		}
		else
		{
			jsonParams.addProperty("dataAvisoPrev", "");
		}

		if (this.dataRecebimentoAvisoDesligamento != null)
		{
			jsonParams.addProperty("dataRecebimentoAvisoDesligamento", this.dataRecebimentoAvisoDesligamento);
		}
		else
		{
			jsonParams.addProperty("dataRecebimentoAvisoDesligamento", "");
		}

		if (this.dataFimAtividades != null)
		{
			jsonParams.addProperty("dataFimAtividades", this.dataFimAtividades);
		}
		else
		{
			jsonParams.addProperty("dataFimAtividades", "");
		}

		if (this.dataHomologacao != null)
		{
			jsonParams.addProperty("dataHomologacao", this.dataHomologacao);
		}
		else
		{
			jsonParams.addProperty("dataHomologacao", "");
		}
		if (this.dataQuintacaoRescisao != null)
		{
			jsonParams.addProperty("dataQuintacaoRescisao", this.dataQuintacaoRescisao);
		}
		else
		{
			jsonParams.addProperty("dataQuintacaoRescisao", "");
		}

		if (this.iniciativa != null)
		{
			jsonParams.addProperty("iniciativa", this.iniciativa);
		}
		else
		{
			jsonParams.addProperty("iniciativa", "");
		}

		if (this.nDiasAvisoP != null)
		{
			jsonParams.addProperty("nDiasAvisoP", this.nDiasAvisoP);
		}
		else
		{
			jsonParams.addProperty("nDiasAvisoP", "");
		}

		if (this.refRescisao != null)
		{
			jsonParams.addProperty("refRescisao", this.refRescisao);
		}
		else
		{
			jsonParams.addProperty("refRescisao", "");
		}
		if (this.opcEsocialRescComp != null)
		{
			jsonParams.addProperty("opcEsocialRescComp", this.opcEsocialRescComp);
		}
		else
		{
			jsonParams.addProperty("opcEsocialRescComp", "");
		}

		if (this.obsRescComp != null)
		{
			jsonParams.addProperty("obsRescComp", this.obsRescComp);
		}
		else
		{
			jsonParams.addProperty("obsRescComp", "");
		}

		if (this.percRjsEvtsComp != null)
		{
			jsonParams.addProperty("percRjsEvtsComp", this.percRjsEvtsComp);
		}
		else
		{
			jsonParams.addProperty("percRjsEvtsComp", "");
		}

		jsonParams.addProperty("fgtsMesAnt", fgtsMesAnt);
		// Written under descumpAvPrevio. The empty string used for null here becomes null again in
		// fromJson through setDescumprimentoAvisoPrevio.
		if (this.descumprimentoAvisoPrevio != null)
		{
			jsonParams.addProperty("descumpAvPrevio", this.descumprimentoAvisoPrevio);
		}
		else
		{
			jsonParams.addProperty("descumpAvPrevio", "");
		}

		if (this.diasDescumprimento != null)
		{
			jsonParams.addProperty("diasDescumprimento", this.diasDescumprimento);
		}
		else
		{
			jsonParams.addProperty("diasDescumprimento", "");
		}

		if (this.cauAfa != null)
		{
			jsonParams.addProperty("cauafa", this.cauAfa);
		}
		else
		{
			jsonParams.addProperty("cauafa", "");
		}

		if (this.saldoFgts != null)
		{
			jsonParams.addProperty("saldoFgts", this.saldoFgts);
		}
		else
		{
			jsonParams.addProperty("saldoFgts", "");
		}

		if (this.parcelas != null)
		{
			jsonParams.addProperty("parcelas", this.parcelas);
		}
		else
		{
			jsonParams.addProperty("parcelas", "");
		}

		if (this.mesesTrab != null)
		{
			jsonParams.addProperty("mesesTrab", this.mesesTrab);
		}
		else
		{
			jsonParams.addProperty("mesesTrab", "");
		}

		// fromJson reads semana back only when tipoFol is S.
		if (this.semana != null)
		{
			jsonParams.addProperty("semana", this.semana);
		}
		else
		{
			jsonParams.addProperty("semana", "");
		}

		if (this.demitidos != null)
		{
			jsonParams.addProperty("demitidos", sdf.format(new Date(this.demitidos.getTime())));
		}
		else
		{
			jsonParams.addProperty("demitidos", "");
		}

		if (this.indReajus != null)
		{
			jsonParams.addProperty("indReajus", this.indReajus);
		}
		else
		{
			jsonParams.addProperty("indReajus", "");
		}

		jsonParams.addProperty("applyIndProv", this.applyIndProv);

		jsonParams.addProperty("applyIndDesc", this.applyIndDesc);

		jsonParams.addProperty("calcDissid", this.calcDissid);

		// A second key for dataAss; fromJson reads dataAssina and does not read dataAss.
		if (this.dataAss != null)
		{
			jsonParams.addProperty("dataAssina", this.dataAss);
		}
		else
		{
			jsonParams.addProperty("dataAssina", "");
		}

		if (this.dataBase != null)
		{
			jsonParams.addProperty("dataBase", this.dataBase);
		}
		else
		{
			jsonParams.addProperty("dataBase", "");
		}

		// Written under "sindc", which fromJson reads as well as "sindic".
		if (this.sindic != null)
		{
			jsonParams.addProperty("sindc", this.sindic);
		}
		else
		{
			jsonParams.addProperty("sindc", "");
		}
		jsonParams.addProperty("calculoComplementar", this.CalculoComplementar);

		if (this.codConvocacao != null)
		{
			jsonParams.addProperty("codConvocacao", this.codConvocacao);
		}
		else
		{
			jsonParams.addProperty("codConvocacao", "");
		}

		if (this.seqFolha != null)
		{
			jsonParams.addProperty("seqFolha", this.seqFolha);
		}
		else
		{
			jsonParams.addProperty("seqFolha", "");
		}

		// format receives the epoch milliseconds as a long, which DateFormat.format(Object)
		// accepts as a Number, so the text is the same dd/MM/yyyy form used for the other dates.
		if (this.inicioConvocacao != null)
		{
			jsonParams.addProperty("inicioConvocacao", sdf.format(this.inicioConvocacao.getTime()));
		}
		else
		{
			jsonParams.addProperty("inicioConvocacao", "");
		}

		if (this.fimConvocacao != null)
		{
			jsonParams.addProperty("fimConvocacao", sdf.format(this.fimConvocacao.getTime()));
		}
		else
		{
			jsonParams.addProperty("fimConvocacao", "");
		}
		// Booleans are written as JSON booleans with no empty-string fallback.
		jsonParams.addProperty("desistenciaConvocacao", this.desistenciaConvocacao);

		if (this.desistenciaEmpregadoEmpregador != null)
		{
			jsonParams.addProperty("desistenciaEmpregadoEmpregador", this.desistenciaEmpregadoEmpregador);
		}
		else
		{
			jsonParams.addProperty("desistenciaEmpregadoEmpregador", "");
		}
		
		// Written as "nDiasAvisoInd", which fromJson reads when "diasAviTrabInd" is absent.
		if(this.nDiasAvisoInd != null)
		{
			jsonParams.addProperty("nDiasAvisoInd", this.nDiasAvisoInd);
		}
		else
		{
			jsonParams.addProperty("nDiasAvisoInd", "");
		}

		// The field separaSeqRPA is stored under separaRPA, the key fromJson reads.
		jsonParams.addProperty("separaRPA", this.separaSeqRPA);
		jsonParams.addProperty("funcTemSuspOuReducao", this.funcTemSuspOuReducao);
		
		return jsonParams;
	}

	/**
	 * Refuses null with the exception built by SKError.registry. clone and fromJson call it only
	 * when a value exists.
	 */
	public void setCodEmp(BigDecimal codEmp)
	{
		if (codEmp == null)
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00099", new IllegalArgumentException("Não é possível definir um código de empresa nulo"));
		}
		this.codEmp = codEmp;
	}

	public void setCodFunc(BigDecimal codFunc)
	{
		if (codFunc == null)
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00100", new IllegalArgumentException("Não é possível definir um código de funcionário nulo"));
		}
		this.codFunc = codFunc;
	}

	/**
	 * Refuses null and empty text. fromJson calls it only when tipFol is S and the key holds a
	 * non-empty value.
	 */
	public void setSemana(String semana)
	{
		if (semana == null || semana.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00101", new IllegalArgumentException("Não é possível definir uma semana nula ou vazia"));
		}
		this.semana = semana;
	}

	/**
	 * fromJson calls this for both refRescComp and refRescisao, in that order, so the last
	 * non-empty one is kept.
	 */
	public void setRefRescisao(String refRescisao)
	{
		if (refRescisao == null || refRescisao.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00102", new IllegalArgumentException("Não é possível definir uma referência para rescisão nula ou vazia"));
		}
		this.refRescisao = refRescisao;
	}
	
	public void setOpcEsocialRescComp(String opcEsocialRescComp)
	{
		if (opcEsocialRescComp == null || opcEsocialRescComp.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00102", new IllegalArgumentException("Não é possível definir uma referência para rescisão nula ou vazia"));
		}
		this.opcEsocialRescComp = opcEsocialRescComp;
	}
	
	public void setObsRescComp(String obsRescComp)
	{
		if (obsRescComp == null || obsRescComp.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00102", new IllegalArgumentException("Não é possível definir uma referência para rescisão nula ou vazia"));
		}
		this.obsRescComp = obsRescComp;
	}

	public void setParcelas(String parcelas)
	{
		if (parcelas == null || parcelas.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00103", new IllegalArgumentException("Não é possível definir as parcelas nula ou vazia"));
		}
		this.parcelas = parcelas;
	}

	public void setDataBase(String dataBase)
	{
		if (dataBase == null || dataBase.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00104", new IllegalArgumentException("Não é possível definir uma data base nula ou vazia"));
		}
		this.dataBase = dataBase;
	}

	public void setDataAss(String dataAss)
	{
		if (dataAss == null || dataAss.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00105", new IllegalArgumentException("Não é possível definir uma data de assinatura nula ou vazia"));
		}
		this.dataAss = dataAss;
	}

	public void setPerPrevIni(String perPrevIni)
	{
		if (perPrevIni == null || perPrevIni.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00106", new IllegalArgumentException("Não é possível definir um período prévio inicial nula ou vazia"));
		}
		this.perPrevIni = perPrevIni;
	}

	public void setPerPrevFim(String perPrevFim)
	{
		if (perPrevFim == null || perPrevFim.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00107", new IllegalArgumentException("Não é possível definir um período prévio final nula ou vazia"));
		}
		this.perPrevFim = perPrevFim;
	}

	public void setDataDemis(String dataDemis)
	{
		if (dataDemis == null || dataDemis.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00108", new IllegalArgumentException("Não é possível definir uma data de demissão nula ou vazia"));
		}
		this.dataDemis = dataDemis;
	}

	public void setTipoResc(String tipoResc)
	{
		if (tipoResc == null || tipoResc.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00109", new IllegalArgumentException("Não é possível definir um tipo de rescisão nulo ou vazio"));
		}
		this.tipoResc = tipoResc;
	}

	public void setCodAfastFGTS(String codAfastFGTS)
	{
		if (codAfastFGTS == null || codAfastFGTS.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00110", new IllegalArgumentException("Não é possível definir um código de afastamento FGTS nulo ou vazio"));
		}
		this.codAfastFGTS = codAfastFGTS;
	}
	
	public void setCodAfastRAIS(String codAfastRAIS)
	{
		if (codAfastRAIS == null || codAfastRAIS.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E01270", new IllegalArgumentException("Não é possível definir um código de afastamento RAIS nulo ou vazio"));
		}
		this.codAfastRAIS = codAfastRAIS;
	}

	public void setCodAfastCAGED(String codAfastCAGED)
	{
		if (codAfastCAGED == null || codAfastCAGED.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E01271", new IllegalArgumentException("Não é possível definir um código de afastamento CAGED nulo ou vazio"));
		}
		this.codAfastCAGED = codAfastCAGED;
	}

	/**
	 * Refuses null, while getTipoAvisoPrev still maps an unset field through
	 * BigDecimalUtil.getValueOrZero.
	 */
	public void setTipoAvisoPrev(BigDecimal tipoAvisoPrev)
	{
		if (tipoAvisoPrev == null)
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00111", new IllegalArgumentException("Não é possível definir um tipo de aviso prévio nulo ou vazio"));
		}
		this.tipoAvisoPrev = tipoAvisoPrev;
	}

	public void setDataAvisoPrev(String dataAvisoPrev)
	{
		if (dataAvisoPrev == null || dataAvisoPrev.isEmpty())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00112", new IllegalArgumentException("Não é possível definir uma data de aviso prévio nula ou vazia"));
		}
		this.dataAvisoPrev = dataAvisoPrev;
	}

	/**
	 * Accepts null and empty text, as do the next three setters and setIniciativa.
	 */
	public void setDataRecebimentoAvisoDesligamento(String dataRecebimentoAvisoDesligamento)
	{
		this.dataRecebimentoAvisoDesligamento = dataRecebimentoAvisoDesligamento;
	}
	
	public void setDataFimAtividades(String dataFimAtividades)
	{
		this.dataFimAtividades= dataFimAtividades;
	}
	public void setDataHomologacao(String dataHomologacao)
	{
		this.dataHomologacao= dataHomologacao;
	}
    
	public void setDataQuintacaoRescisao(String dataQuintacaoRescisao)
	{
		this.dataQuintacaoRescisao = dataQuintacaoRescisao;
	}

	public void setIniciativa(String iniciativa)
	{
		this.iniciativa= iniciativa;
	}
	
	/**
	 * Refuses null. The String overload below parses the text instead and has no null check of its
	 * own.
	 */
	public void setIniFerias(Timestamp iniFerias)
	{
		if (iniFerias == null)
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00113", new IllegalArgumentException("Não é possível definir um inicio de ferias nula ou vazia"));
		}
		this.iniFerias = iniFerias;
	}

	/**
	 * Parses dd/MM/yyyy with the instance's formatter. Text that does not begin with a date it can
	 * parse raises ParseException, and the stored time is midnight of the parsed day.
	 */
	public void setIniFerias(String iniFerias) throws ParseException
	{
		this.iniFerias = new Timestamp(sdf.parse(iniFerias).getTime());
	}

	/**
	 * Stores the value as given. setDatRef does not call this, so the caller must keep the two in
	 * step, as fromJson does.
	 */
	public void setDatIniMov(Timestamp datIniMov)
	{
		this.datIniMov = datIniMov;
	}

	public void setDatFimMov(Timestamp datFimMov)
	{
		this.datFimMov = datFimMov;
	}

	public void setMesesTrab(BigDecimal mesesTrab)
	{
		if (mesesTrab == null)
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00114", new IllegalArgumentException("Não é possível definir meses trabalhados nulo ou vazio"));
		}
		this.mesesTrab = mesesTrab;
	}

	public void setIndReajus(BigDecimal indReajus)
	{
		if (indReajus == null)
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00115", new IllegalArgumentException("Não é possível definir indice de reajuste nulo ou vazio"));
		}
		this.indReajus = indReajus;
	}

	public void setnDiasAvisoP(BigDecimal nDiasAvisoP)
	{
		if (nDiasAvisoP == null)
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00116", new IllegalArgumentException("Não é possível definir num. de dias do av. prev. nulo ou vazio"));
		}
		this.nDiasAvisoP = nDiasAvisoP;
	}

	public void setSindic(BigDecimal sindic)
	{
		if (sindic == null)
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00117", new IllegalArgumentException("Não é possível definir sindicato nulo ou vazio"));
		}
		this.sindic = sindic;
	}

	public void setDiasTrab(BigDecimal diasTrab)
	{
		if (diasTrab == null)
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00118", new IllegalArgumentException("Dias trabalhados não pode ser nulo"));
		}
		this.diasTrab = diasTrab;
	}

	public void setSobrescreve(boolean sobrescreve)
	{
		this.sobrescreve = sobrescreve;
	}

	public void setSugestaoCalculo(boolean sugestaoCalculo)
	{
		this.sugestaoCalculo = sugestaoCalculo;
	}

	public void setSugestaoCalculoAdiantamento(boolean sugestaoCalculoAdiantamento)
	{
		this.sugestaoCalculoAdiantamento = sugestaoCalculoAdiantamento;
	}

	public void setApplyIndProv(boolean applyIndProv)
	{
		this.applyIndProv = applyIndProv;
	}

	public void setApplyIndDesc(boolean applyIndDesc)
	{
		this.applyIndDesc = applyIndDesc;
	}

	public void setCalcDissid(boolean calcDissid)
	{
		this.calcDissid = calcDissid;
	}

	public void setFeriasCol(boolean feriasCol)
	{
		this.feriasCol = feriasCol;
	}

	public void setFgtsMesAnt(boolean fgtsMesAnt)
	{
		this.fgtsMesAnt = fgtsMesAnt;
	}

	public void setDatRefOrig(Timestamp datRefOrig)
	{
		this.datRefOrig = datRefOrig;
	}

	/**
	 * Repeats the constructor's rule: null is refused only when indaut equals "ind". indaut is
	 * read here, so it must be set before null is passed.
	 */
	public void setDatPagto(Timestamp datPagto)
	{
		if (datPagto == null && this.indaut.equals("ind"))
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00096", new IllegalArgumentException("Data de Pagamento não pode ser nula na instanciação do PayrollCalculatorBuilder"));
		}
		this.datPagto = datPagto;
	}

	/**
	 * Parses dd/MM/yyyy without the indaut rule of the Timestamp overload. fromJson uses this
	 * form, and only with non-empty text.
	 */
	public void setDatPagto(String datPagto) throws ParseException
	{
		this.datPagto = new Timestamp(sdf.parse(datPagto).getTime());
	}

	public boolean isAbonoIni()
	{
		return abonoIni;
	}

	public void setAbonoIni(boolean abonoIni)
	{
		this.abonoIni = abonoIni;
	}

	public void setGeraLog(boolean geraLog)
	{
		this.geraLog = geraLog;
	}

	public void setLogIncorpora(boolean logIncorpora)
	{
		this.logIncorpora = logIncorpora;
	}

	public void setLogCompleto(boolean logCompleto)
	{
		this.logCompleto = logCompleto;
	}

	public void setDemitidos(Timestamp demitidos)
	{
		this.demitidos = demitidos;
	}

	/**
	 * Parses dd/MM/yyyy into a midnight Timestamp. The Timestamp overload above accepts null, but
	 * this one needs text.
	 */
	public void setDemitidos(String demitidos) throws ParseException

	{
		this.demitidos = new Timestamp(sdf.parse(demitidos).getTime());
	}

	/**
	 * Accepts null, which getDiasDescumprimento passes through BigDecimalUtil.getValueOrZero.
	 */
	public void setDiasDescumprimento(BigDecimal diasDescumprimento)

	{
		this.diasDescumprimento = diasDescumprimento;
	}

	public void setSaldoFgts(BigDecimal saldoFgts)

	{
		this.saldoFgts = saldoFgts;
	}

	/**
	 * The int overload used by fromJson. For example, 7 becomes a BigDecimal of 7 with scale 0.
	 */
	public void setDiasDescumprimento(int diasDescumprimento)

	{
		this.diasDescumprimento = BigDecimal.valueOf(diasDescumprimento);
	}

	/**
	 * Null or empty text clears the field. This lets fromJson pass the descumpAvPrevio key without
	 * its own empty check, since toJson writes "" for null.
	 */
	public void setDescumprimentoAvisoPrevio(String descumprimentoAvisoPrevio)
	{
		if (descumprimentoAvisoPrevio == null || descumprimentoAvisoPrevio.isEmpty())
		{
			this.descumprimentoAvisoPrevio = null;
			return;
		}

		// Only the exact, case-sensitive values E and EMP are kept; for example, "e" or "EMPR"
		// throws.
		if (descumprimentoAvisoPrevio.equals("E") || descumprimentoAvisoPrevio.equals("EMP"))
		{
			this.descumprimentoAvisoPrevio = descumprimentoAvisoPrevio;
		}
		else
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00120", new IllegalArgumentException("Parâmetro DescumprimentoAvisoPrevio com conteúdo inválido, diferente de 'E' ou 'EMP'"));
		}
	}

	public void setCauAfa(BigDecimal cauafa)
	{
		this.cauAfa = cauafa;
	}

	public void setRecalc(boolean recalc)
	{
		this.recalc = recalc;
	}

	/**
	 * Stores the value without checks. Changing indaut changes whether setDatPagto(Timestamp)
	 * accepts null.
	 */
	public void setIndaut(String indaut)
	{
		this.indaut = indaut;
	}

	public void setCodUsu(BigDecimal codUsu)
	{
		this.codUsu = codUsu;
	}

	public void setNomeUsu(String nomeUsu)
	{
		this.nomeUsu = nomeUsu;
	}

	public void setCompensaSabado(String compensaSabado)
	{
		this.compensaSabado = compensaSabado;
	}

	public void setSemanaIntResc(String semanaIntResc)
	{
		this.semanaIntResc = semanaIntResc;
	}

	public String getCompensaSabado()
	{
		return compensaSabado;
	}

	public String getSemanaIntResc()
	{
		return semanaIntResc;
	}

	public BigDecimal getInjectedSalbas()
	{
		return injectedSalbas;
	}

	public void setInjectedSalbas(BigDecimal injectedSalbas)
	{
		this.injectedSalbas = injectedSalbas;
	}

	public BigDecimal getInjectedCodSind()
	{
		return injectedCodSind;
	}

	public void setInjectedCodSind(BigDecimal injectedCodSind)
	{
		this.injectedCodSind = injectedCodSind;
	}

	public BigDecimal getCodEmp()
	{
		return codEmp;
	}

	public BigDecimal getCodFunc()
	{
		return codFunc;
	}

	public void setOpcaoCalculoSalario(String opcaoCalculoSalario)
	{
		this.opcaoCalculoSalario = opcaoCalculoSalario;
	}

	public String getOpcaoCalculoSalario()
	{
		return opcaoCalculoSalario;
	}

	public String getIndaut()
	{
		return indaut;
	}

	public boolean isRecalc()
	{
		return recalc;
	}

	public boolean isLogIncorpora()
	{
		return logIncorpora;
	}

	public boolean isLogCompleto()
	{
		return logCompleto;
	}

	public boolean isSobrescreve()
	{
		return sobrescreve;
	}

	public boolean isSugestaoCalculo()
	{
		return sugestaoCalculo;
	}

	public boolean isSugestaoCalculoAdiantamento()
	{
		return sugestaoCalculoAdiantamento;
	}

	public BigDecimal getCauAfa()
	{
		return cauAfa;
	}

	public BigDecimal getSaldoFgts()
	{
		return saldoFgts;
	}

	public String getDescumprimentoAvisoPrevio()
	{
		return descumprimentoAvisoPrevio;
	}

	/**
	 * Passes the field through BigDecimalUtil.getValueOrZero rather than returning it raw, unlike
	 * most getters here.
	 */
	public BigDecimal getDiasDescumprimento()
	{
		return BigDecimalUtil.getValueOrZero(diasDescumprimento);
	}

	public Timestamp getDemitidos()
	{
		return demitidos;
	}

	public boolean getGeraLog()
	{
		return geraLog;
	}

	public String getTipFol()
	{
		return tipFol;
	}

	public String getNomeUsu()
	{
		return nomeUsu;
	}

	public String getSemana()
	{
		return semana;
	}

	public String getRefRescisao()
	{
		return refRescisao;
	}
	
	public String getOpcEsocialRescComp()
	{
		return opcEsocialRescComp;
	}

	public String getObsRescComp()
	{
		return obsRescComp;
	}
	
	public String getParcelas()
	{
		return parcelas;
	}

	public String getDataBase()
	{
		return dataBase;
	}

	public String getDataAss()
	{
		return dataAss;
	}

	public String getPerPrevIni()
	{
		return perPrevIni;
	}

	public String getPerPrevFim()
	{
		return perPrevFim;
	}

	public String getDataDemis()
	{
		return dataDemis;
	}

	public String getTipoResc()
	{
		return tipoResc;
	}

	public String getCodAfastFGTS()
	{
		return codAfastFGTS;
	}

	public String getCodAfastRAIS()
	{
		return codAfastRAIS;
	}

	public String getCodAfastCAGED()
	{
		return codAfastCAGED;
	}

	public BigDecimal getTipoAvisoPrev()
	{
		return BigDecimalUtil.getValueOrZero(tipoAvisoPrev);
	}

	public String getDataAvisoPrev()
	{
		return dataAvisoPrev;
	}

	public String getDataRecebimentoAvisoDesligamento()
	{
		return dataRecebimentoAvisoDesligamento;
	}
	
	public String getDataFimAtividades() 
	{
		return dataFimAtividades;
	}

	public String getDataHomologacao()
	{
		return dataHomologacao;
	}
	

	public String getDataQuintacaoRescisao() 
	{
		return dataQuintacaoRescisao;
	}

	public String getIniciativa()
	{
		return iniciativa;
	}

	public BigDecimal getCodUsu()
	{
		return codUsu;
	}

	public Timestamp getIniFerias()
	{
		return iniFerias;
	}

	public BigDecimal getMesesTrab()
	{
		return mesesTrab;
	}

	public BigDecimal getIndReajus()
	{
		return indReajus;
	}

	public BigDecimal getnDiasAvisoP()
	{
		return nDiasAvisoP;
	}

	public BigDecimal getSindic()
	{
		return sindic;
	}

	public BigDecimal getDiasTrab()
	{
		return diasTrab;
	}

	public Timestamp getDatRef()
	{
		return datRef;
	}

	public Timestamp getDatRefOrig()
	{
		return datRefOrig;
	}

	public Timestamp getDatIniMov()
	{
		return datIniMov;
	}

	public Timestamp getDatFimMov()
	{
		return datFimMov;
	}

	public Timestamp getDatPagto()
	{
		return datPagto;
	}

	public BigDecimal getNDiasAvisoInd()
	{
		return BigDecimalUtil.getValueOrZero(nDiasAvisoInd);
	}

	public boolean isApplyIndProv()
	{
		return applyIndProv;
	}

	public boolean isApplyIndDesc()
	{
		return applyIndDesc;
	}

	public boolean isCalcDissid()
	{
		return calcDissid;
	}

	public boolean isFeriasCol()
	{
		return feriasCol;
	}

	public boolean isFgtsMesAnt()
	{
		return fgtsMesAnt;
	}

	public boolean isAdianta13()
	{
		return adianta13;
	}

	public void setAdianta13(boolean adianta13)
	{
		this.adianta13 = adianta13;
	}

	public BigDecimal getFaltas()
	{
		return faltas;
	}

	public void setFaltas(BigDecimal faltas)
	{
		this.faltas = faltas;
	}

	public BigDecimal getDiasAbono()
	{
		return diasAbono;
	}

	public void setDiasAbono(BigDecimal diasAbono)
	{
		this.diasAbono = diasAbono;
	}

	public BigDecimal getDiasFerias()
	{
		return diasFerias;
	}

	public void setDiasFerias(BigDecimal diasFerias)
	{
		this.diasFerias = diasFerias;
	}

	/**
	 * Stores the value without the public constructor's non-empty check; fromJson relies on this.
	 */
	public void setTipFol(String tipfol)
	{
		this.tipFol = tipfol;
	}

	/**
	 * Changes only datRef. datIniMov and datFimMov keep their old values until they are set
	 * through their own setters.
	 */
	public void setDatRef(Timestamp datRef)
	{
		this.datRef = datRef;
	}

	public Timestamp getDataReajuste()
	{
		return dataReajuste;
	}

	public void setDataReajuste(Timestamp reajuste)
	{
		this.dataReajuste = reajuste;
	}

	public BigDecimal getPercCnv()
	{
		return percCnv;
	}

	public void setPercCnv(BigDecimal percCnv)
	{
		this.percCnv = percCnv;
	}

	public BigDecimal getSequenciaCnv()
	{
		return sequenciaCnv;
	}

	public void setSequenciaCnv(BigDecimal sequenciaCnv)
	{
		this.sequenciaCnv = sequenciaCnv;
	}

	public String getProcessoCnv()
	{
		return processoCnv;
	}

	public void setProcessoCnv(String processoCnv)
	{
		this.processoCnv = processoCnv;
	}

	public String getTipoArrd()
	{
		return tipoArrd;
	}

	public void setTipoArrd(String tipoArrd)
	{
		this.tipoArrd = tipoArrd;
	}

	public int getFatorArrd()
	{
		return fatorArrd;
	}

	public void setFatorArrd(int fatorArrd)
	{
		this.fatorArrd = fatorArrd;
	}

	public Timestamp getDtRefSalBase()
	{
		return dtRefSalBase;
	}

	public void setDtRefSalBase(Timestamp dtRefSalBase)
	{
		this.dtRefSalBase = dtRefSalBase;
	}

	/**
	 * Converts the stored text through TimeUtils.buildTimestamp on each call, and any failure
	 * there propagates as Exception.
	 */
	public Timestamp getDataAssTimestamp() throws Exception
	{
		return TimeUtils.buildTimestamp(this.dataAss);
	}

	public Timestamp getDataBaseTimestamp() throws Exception
	{
		return TimeUtils.buildTimestamp(this.dataBase);
	}

	/**
	 * Parses dd/MM/yyyy into a midnight Timestamp and, like the Timestamp overload, leaves
	 * datIniMov and datFimMov unchanged.
	 */
	public void setDatRef(String datRef) throws ParseException
	{
		this.datRef = new Timestamp(sdf.parse(datRef).getTime());
	}

	/**
	 * Parses the text with Gson and requires a JSON object at the top level; getAsJsonObject
	 * throws IllegalStateException for any other element.
	 */
	public static PayrollCalcParams fromJson(String json) throws Exception
	{
		JsonParser parser = new JsonParser();
		return fromJson(parser.parse(json).getAsJsonObject());
	}

	/**
	 * Reads each known key and applies it through the matching setter, so the setters' checks and
	 * exceptions apply. Most keys are taken only when present, not JSON null and not empty text,
	 * while several numeric and boolean keys fall back to zero or false. Later steps overwrite
	 * earlier ones, which matters where two keys feed one field.
	 */
	public static PayrollCalcParams fromJson(JsonObject json) throws Exception
	{
		// The private constructor leaves tipFol, datRef, codUsu and nomeUsu unchecked, and codUsu
		// and nomeUsu are not read from JSON at all.
		PayrollCalcParams params = new PayrollCalcParams();

		if (verifyProperty(json.get("codEmp")))
		{
			params.setCodEmp(JsonUtils.getBigDecimal(json, "codEmp"));
		}

		if (verifyProperty(json.get("codFunc")))
		{
			params.setCodFunc(JsonUtils.getBigDecimal(json, "codFunc"));
		}

		// The period is derived right after datRef is parsed, because setDatRef(String) does not
		// derive it.
		if (verifyProperty(json.get("dataRef")))
		{
			params.setDatRef(JsonUtils.getString(json, "dataRef"));
			params.setDatIniMov(TimeUtils.getInicioPeriodo(params.getDatRef(), TimeUtils.TipoPeriodo.MES));
			params.setDatFimMov(TimeUtils.getFinalPeriodo(params.getDatRef(), TimeUtils.TipoPeriodo.MES));
		}

		// The empty check pairs with toJson, which writes "" for a null payment date.
		if ((verifyProperty(json.get("dataPgto")) && !JsonUtils.getString(json, "dataPgto").isEmpty()))
		{
			params.setDatPagto(JsonUtils.getString(json, "dataPgto"));
		}

		// tipFol must be read before semana, whose key is applied only when this value is S.
		if (verifyProperty(json.get("tipoFol")))
		{
			params.setTipFol(JsonUtils.getString(json, "tipoFol"));
		}

		if (verifyProperty(json.get("indaut")))
		{
			params.setIndaut(JsonUtils.getString(json, "indaut"));
		}

		if (verifyProperty(json.get("geralog")))
		{
			params.setGeraLog(JsonUtils.getBoolean(json, "geralog"));
		}

		if (verifyProperty(json.get("recalculo")))
		{
			params.setRecalc(JsonUtils.getBoolean(json, "recalculo"));
		}
		if (verifyProperty(json.get("sobrescreve")))
		{
			params.setSobrescreve(JsonUtils.getBoolean(json, "sobrescreve"));
		}
		if (verifyProperty(json.get("ehSugestaoDeCalculo")))
		{
			params.setSugestaoCalculo(JsonUtils.getBoolean(json, "ehSugestaoDeCalculo"));
		}
		if (verifyProperty(json.get("ehSugestaoDeCalculoAdiantamento")))
		{
			params.setSugestaoCalculoAdiantamento(JsonUtils.getBoolean(json, "ehSugestaoDeCalculoAdiantamento"));
		}
		if (verifyProperty(json.get("separaRPA")))
		{
			params.setSeparaSeqRPA(JsonUtils.getBoolean(json, "separaRPA"));
		}
		// A missing or empty diasTrab leaves the field's initial zero.
		if ((verifyProperty(json.get("diasTrab")) && !JsonUtils.getString(json, "diasTrab").isEmpty()))
		{
			params.setDiasTrab(JsonUtils.getBigDecimal(json, "diasTrab"));
		}

		if ((verifyProperty(json.get("iniFerias")) && !JsonUtils.getString(json, "iniFerias").isEmpty()))
		{
			params.setIniFerias(JsonUtils.getString(json, "iniFerias"));
		}

		if (verifyProperty(json.get("abonoIni")))
		{
			params.setAbonoIni(JsonUtils.getBoolean(json, "abonoIni"));
		}

		if (verifyProperty(json.get("adianta13")))
		{
			params.setAdianta13(JsonUtils.getBoolean(json, "adianta13"));
		}

		if ((verifyProperty(json.get("diasAbono")) && !JsonUtils.getString(json, "diasAbono").isEmpty()))
		{
			params.setDiasAbono(JsonUtils.getBigDecimal(json, "diasAbono"));
		}

		if ((verifyProperty(json.get("diasFerias")) && !JsonUtils.getString(json, "diasFerias").isEmpty()))
		{
			params.setDiasFerias(JsonUtils.getBigDecimal(json, "diasFerias"));
		}

		if ((verifyProperty(json.get("faltas")) && !JsonUtils.getString(json, "faltas").isEmpty()))
		{
			params.setFaltas(JsonUtils.getBigDecimal(json, "faltas"));
		}

		if (verifyProperty(json.get("feriasCol")))
		{
			params.setFeriasCol(JsonUtils.getBoolean(json, "feriasCol"));
		}
		// feriasCol is set just above; if that read moved below this block, these keys would
		// always be skipped.
		if (params.isFeriasCol())
		{
			if ((verifyProperty(json.get("perPrevIni")) && !JsonUtils.getString(json, "perPrevIni").isEmpty()))
			{
				// perPrevIni is parsed as dd/MM/yyyy into iniFerias, replacing any value read from
				// the iniFerias key, and is also kept as text.
				params.setIniFerias(JsonUtils.getString(json, "perPrevIni"));
				params.setPerPrevIni(JsonUtils.getString(json, "perPrevIni"));				
			}

			if ((verifyProperty(json.get("perPrevFim")) && !JsonUtils.getString(json, "perPrevFim").isEmpty()))
			{
				params.setPerPrevFim(JsonUtils.getString(json, "perPrevFim"));
			}
		}

		if ((verifyProperty(json.get("codMotDeslEsocial")) && !JsonUtils.getString(json, "codMotDeslEsocial").isEmpty()))
		{
			params.setCodMotDeslEsocial(JsonUtils.getString(json, "codMotDeslEsocial"));
		}

		// Falls back to zero because setMesesTrab refuses null.
		if ((verifyProperty(json.get("mesesTrab")) && !JsonUtils.getString(json, "mesesTrab").isEmpty()))
		{
			params.setMesesTrab(JsonUtils.getBigDecimal(json, "mesesTrab"));
		}
		else
		{
			params.setMesesTrab(BigDecimal.ZERO);
		}

		if ((verifyProperty(json.get("dataDemis")) && !JsonUtils.getString(json, "dataDemis").isEmpty()))
		{
			params.setDataDemis(JsonUtils.getString(json, "dataDemis"));
		}

		if ((verifyProperty(json.get("numProcTSVE")) && !JsonUtils.getString(json, "numProcTSVE").isEmpty()))
		{
			params.setNumProcTSVE(JsonUtils.getString(json, "numProcTSVE"));
		}

		String tipoResc = null;
		if ((verifyProperty(json.get("tipoResc")) && !JsonUtils.getString(json, "tipoResc").isEmpty()))
		{
			tipoResc = JsonUtils.getString(json, "tipoResc");
		}
		if (tipoResc != null)
		{
			params.setTipoResc(tipoResc);
			// Receives params as filled so far. Any field that this call sets and a later step
			// also sets ends up with the later value, for example tipoAvisoPrev or nDiasAvisoP.
			BibliotecaFolha.carregarParametrosRescisao(params, tipoResc);
		}
		if ((verifyProperty(json.get("tipoAvisoPrev")) && !JsonUtils.getString(json, "tipoAvisoPrev").isEmpty()))
		{
			params.setTipoAvisoPrev(JsonUtils.getBigDecimal(json, "tipoAvisoPrev"));
		}

		if ((verifyProperty(json.get("dataAvisoPrev")) && !JsonUtils.getString(json, "dataAvisoPrev").isEmpty()))
		{
			params.setDataAvisoPrev(JsonUtils.getString(json, "dataAvisoPrev"));
		}

		if ((verifyProperty(json.get("nDiasAvisoP")) && !JsonUtils.getString(json, "nDiasAvisoP").isEmpty()))
		{
			params.setnDiasAvisoP(JsonUtils.getBigDecimal(json, "nDiasAvisoP"));
		}
		else
		{
			params.setnDiasAvisoP(BigDecimal.ZERO);
		}

		if ((verifyProperty(json.get("fgtsMesAnt")) && !JsonUtils.getString(json, "fgtsMesAnt").isEmpty()))
		{
			params.setFgtsMesAnt(JsonUtils.getBoolean(json, "fgtsMesAnt"));
		}
		else
		{
			params.setFgtsMesAnt(false);
		}

		if ((verifyProperty(json.get("saldoFgts")) && !JsonUtils.getString(json, "saldoFgts").isEmpty()))
		{
			params.setSaldoFgts(JsonUtils.getBigDecimal(json, "saldoFgts"));
		}
		else
		{
			params.setSaldoFgts(BigDecimal.ZERO);
		}

		// Read with JsonUtils.getInt and stored through the int overload, with zero as the
		// fallback.
		if ((verifyProperty(json.get("diasDescumprimento")) && !JsonUtils.getString(json, "diasDescumprimento").isEmpty()))
		{
			params.setDiasDescumprimento(JsonUtils.getInt(json, "diasDescumprimento"));
		}
		else
		{
			params.setDiasDescumprimento(0);
		}

		// No empty check here: an empty value reaches the setter, which turns it into null.
		if ((verifyProperty(json.get("descumpAvPrevio"))))
		{
			params.setDescumprimentoAvisoPrevio((JsonUtils.getString(json, "descumpAvPrevio")));
		}

		if ((verifyProperty(json.get("cauafa")) && !JsonUtils.getString(json, "cauafa").isEmpty()))
		{
			params.setCauAfa(JsonUtils.getBigDecimal(json, "cauafa"));
		}
		
		if ((verifyProperty(json.get("compensaSabado")) && !JsonUtils.getString(json, "compensaSabado").isEmpty()))
		{
			params.setCompensaSabado((JsonUtils.getString(json, "compensaSabado")));
		}
		
		if ((verifyProperty(json.get("semanaIntResc")) && !JsonUtils.getString(json, "semanaIntResc").isEmpty()))
		{
			params.setSemanaIntResc((JsonUtils.getString(json, "semanaIntResc")));
		}
		
		// The notice days are read from the key "diasAviTrabInd", or else from "nDiasAvisoInd".
		if ((verifyProperty(json.get("diasAviTrabInd")) && !JsonUtils.getString(json, "diasAviTrabInd").isEmpty()))
		{
			params.setNDiasAvisoInd(JsonUtils.getBigDecimal(json, "diasAviTrabInd"));
		}
		else if ((verifyProperty(json.get("nDiasAvisoInd")) && !JsonUtils.getString(json, "nDiasAvisoInd").isEmpty()))
		{
			params.setNDiasAvisoInd(JsonUtils.getBigDecimal(json, "nDiasAvisoInd"));
		}
		else
		{
			params.setNDiasAvisoInd(BigDecimal.ZERO);
		}

        if ((verifyProperty(json.get("applyIndProv")) && !JsonUtils.getString(json, "applyIndProv").isEmpty()))
		{
			params.setApplyIndProv(JsonUtils.getBoolean(json, "applyIndProv"));
		}
		else
		{
			params.setApplyIndProv(false);
		}

		if ((verifyProperty(json.get("applyIndDesc")) && !JsonUtils.getString(json, "applyIndDesc").isEmpty()))
		{
			params.setApplyIndDesc(JsonUtils.getBoolean(json, "applyIndDesc"));
		}
		else
		{
			params.setApplyIndDesc(false);
		}
		// Both refRescComp here and refRescisao further down feed setRefRescisao. For example,
		// refRescComp "A" with refRescisao "B" leaves "B".
		if ((verifyProperty(json.get("refRescComp")) && !JsonUtils.getString(json, "refRescComp").isEmpty()))
		{
			params.setRefRescisao(JsonUtils.getString(json, "refRescComp"));
		}
		if ((verifyProperty(json.get("opcEsocialRescComp")) && !JsonUtils.getString(json, "opcEsocialRescComp").isEmpty()))
		{
			params.setOpcEsocialRescComp(JsonUtils.getString(json, "opcEsocialRescComp"));
		}
		if ((verifyProperty(json.get("obsRescComp")) && !JsonUtils.getString(json, "obsRescComp").isEmpty()))
		{
			params.setObsRescComp(JsonUtils.getString(json, "obsRescComp"));
		}
		if ((verifyProperty(json.get("percRjsEvtsComp")) && !JsonUtils.getString(json, "percRjsEvtsComp").isEmpty()))
		{
			params.setPercRjsEvtsComp(JsonUtils.getBigDecimal(json, "percRjsEvtsComp"));
		}

        if ((verifyProperty(json.get("calcDissid")) && !JsonUtils.getString(json, "calcDissid").isEmpty()))
		{
			params.setCalcDissid(JsonUtils.getBoolean(json, "calcDissid"));
		}
		else
		{
			params.setCalcDissid(false);
		}

        if ((verifyProperty(json.get("calculoComplementar")) && !JsonUtils.getString(json, "calculoComplementar").isEmpty()))
		{
			params.setCalculoComplementar(JsonUtils.getBoolean(json, "calculoComplementar"));
		}

        // The literal comes first in "S".equals, so a null tipFol simply skips the key. The value
        // itself is read with getAsString directly.
        if ((verifyProperty(json.get("semana")) && !JsonUtils.getString(json, "semana").isEmpty() && "S".equals(params.getTipFol())))
		{
			params.setSemana(json.get("semana").getAsString());		
		}

        if ((verifyProperty(json.get("demitidos")) && !JsonUtils.getString(json, "demitidos").isEmpty()))
		{
			params.setDemitidos(JsonUtils.getString(json, "demitidos"));
		}

        if ((verifyProperty(json.get("parcelas")) && !StringUtils.isEmpty(JsonUtils.getString(json, "parcelas"))))
		{
			params.setParcelas(JsonUtils.getString(json, "parcelas"));
		}

        if ((verifyProperty(json.get("dataBase")) && !JsonUtils.getString(json, "dataBase").isEmpty()))
		{
			params.setDataBase(JsonUtils.getString(json, "dataBase"));
		}

        if ((verifyProperty(json.get("dataAssina")) && !JsonUtils.getString(json, "dataAssina").isEmpty()))
		{
			params.setDataAss(JsonUtils.getString(json, "dataAssina"));
		}

        if ((verifyProperty(json.get("dataReajuste")) && !JsonUtils.getString(json, "dataReajuste").isEmpty()))
		{
			params.setDataReajuste(JsonUtils.getTimestamp(json, "dataReajuste"));
		}

        if ((verifyProperty(json.get("percCnv")) && !JsonUtils.getString(json, "percCnv").isEmpty()))
		{
			params.setPercCnv(JsonUtils.getBigDecimal(json, "percCnv"));
		}

        if ((verifyProperty(json.get("sequenciaCnv")) && !JsonUtils.getString(json, "sequenciaCnv").isEmpty()))
		{
			params.setSequenciaCnv(JsonUtils.getBigDecimal(json, "sequenciaCnv"));
		}

        if ((verifyProperty(json.get("processoCnv")) && !JsonUtils.getString(json, "processoCnv").isEmpty()))
		{
			params.setProcessoCnv(JsonUtils.getString(json, "processoCnv"));
		}

		if ((verifyProperty(json.get("dtRefSalBase")) && !JsonUtils.getString(json, "dtRefSalBase").isEmpty()))
		{
			params.setDtRefSalBase(JsonUtils.getTimestamp(json, "dtRefSalBase"));
		}

        // sindc is the key toJson writes. sindic is read afterwards, so when both are present
        // sindic decides the value.
        if ((verifyProperty(json.get("sindc")) && !JsonUtils.getString(json, "sindc").isEmpty()))
		{
			params.setSindic(JsonUtils.getBigDecimal(json, "sindc"));
		}

        if ((verifyProperty(json.get("sindic")) && !JsonUtils.getString(json, "sindic").isEmpty()))
		{
			params.setSindic(JsonUtils.getBigDecimal(json, "sindic"));
		}
        // Boolean key with no empty-string check; the value is passed straight to
        // JsonUtils.getBoolean.
        if ((verifyProperty(json.get("funcTemSuspOuReducao"))))
		{
			params.setFuncTemSuspOuReducao(JsonUtils.getBoolean(json, "funcTemSuspOuReducao"));
		}

        if ((verifyProperty(json.get("codConvocacao")) && !JsonUtils.getString(json, "codConvocacao").isEmpty()))
		{
			params.setCodConvocacao(JsonUtils.getBigDecimal(json, "codConvocacao"));
		}

        if ((verifyProperty(json.get("seqFolha")) && !JsonUtils.getString(json, "seqFolha").isEmpty()))
		{
			params.setSeqFolha(JsonUtils.getBigDecimal(json, "seqFolha"));
		}

        if ((verifyProperty(json.get("inicioConvocacao")) && !JsonUtils.getString(json, "inicioConvocacao").isEmpty()))
		{
			params.setInicioConvocacao(JsonUtils.getTimestamp(json, "inicioConvocacao"));
		}

        if ((verifyProperty(json.get("fimConvocacao")) && !JsonUtils.getString(json, "fimConvocacao").isEmpty()))
		{
			params.setFimConvocacao(JsonUtils.getTimestamp(json, "fimConvocacao"));
		}

        if ((verifyProperty(json.get("desistenciaConvocacao")) && !JsonUtils.getString(json, "desistenciaConvocacao").isEmpty()))
		{
			params.setDesistenciaConvocacao(JsonUtils.getBoolean(json, "desistenciaConvocacao"));
		}

        if ((verifyProperty(json.get("desistenciaEmpregadoEmpregador")) && !JsonUtils.getString(json, "desistenciaEmpregadoEmpregador").isEmpty()))
		{
			if(!"".equals(JsonUtils.getString(json, "desistenciaEmpregadoEmpregador")))
			{
				params.setDesistenciaEmpregadoEmpregador(JsonUtils.getBigDecimal(json, "desistenciaEmpregadoEmpregador"));
			}
			else
			{
				params.setDesistenciaEmpregadoEmpregador(BigDecimal.valueOf(-1));
			}
			
		}

        if ((verifyProperty(json.get("codAfastFgts")) && !JsonUtils.getString(json, "codAfastFgts").isEmpty()))
		{
			params.setCodAfastFGTS(JsonUtils.getString(json, "codAfastFgts"));
		}
 
        if ((verifyProperty(json.get("codAfastRais")) && !JsonUtils.getString(json, "codAfastRais").isEmpty()))
		{
			params.setCodAfastRAIS(JsonUtils.getString(json, "codAfastRais"));
		}

        if ((verifyProperty(json.get("codAfastCaged")) && !JsonUtils.getString(json, "codAfastCaged").isEmpty()))
		{
			params.setCodAfastCAGED(JsonUtils.getString(json, "codAfastCaged"));
		}

        if ((verifyProperty(json.get("dataRecebimentoAvisoDesligamento")) && !JsonUtils.getString(json, "dataRecebimentoAvisoDesligamento").isEmpty()))
		{
			params.setDataRecebimentoAvisoDesligamento(JsonUtils.getString(json, "dataRecebimentoAvisoDesligamento"));
		}
		if ((verifyProperty(json.get("dataFimAtividades")) && !JsonUtils.getString(json, "dataFimAtividades").isEmpty()))
		{
			params.setDataFimAtividades(JsonUtils.getString(json, "dataFimAtividades"));
		}
		if ((verifyProperty(json.get("dataHomologacao")) && !JsonUtils.getString(json, "dataHomologacao").isEmpty()))
		{
			params.setDataHomologacao(JsonUtils.getString(json, "dataHomologacao"));
		}

		if ((verifyProperty(json.get("dataQuintacaoRescisao")) && !JsonUtils.getString(json, "dataQuintacaoRescisao").isEmpty()))
		{
			params.setDataQuintacaoRescisao(JsonUtils.getString(json, "dataQuintacaoRescisao"));
		}
		if ((verifyProperty(json.get("iniciativa")) && !JsonUtils.getString(json, "iniciativa").isEmpty()))
		{
			params.setIniciativa(JsonUtils.getString(json, "iniciativa"));
		}
		// Overrides any value taken from refRescComp above.
		if ((verifyProperty(json.get("refRescisao")) && !JsonUtils.getString(json, "refRescisao").isEmpty()))
		{
			params.setRefRescisao(JsonUtils.getString(json, "refRescisao"));
		}
		if ((verifyProperty(json.get("obsRescComp")) && !JsonUtils.getString(json, "obsRescComp").isEmpty()))
		{
			params.setObsRescComp(JsonUtils.getString(json, "obsRescComp"));
		}
		if ((verifyProperty(json.get("percRjsEvtsComp")) && !JsonUtils.getString(json, "percRjsEvtsComp").isEmpty()))
		{
			params.setPercRjsEvtsComp(JsonUtils.getBigDecimal(json, "percRjsEvtsComp"));
		}
		
		if ((verifyProperty(json.get("funcTemSuspOuReducao"))))
		{
			params.setFuncTemSuspOuReducao(JsonUtils.getBoolean(json, "funcTemSuspOuReducao"));
		}
		
        if ((verifyProperty(json.get("indReajus")) && !JsonUtils.getString(json, "indReajus").isEmpty()))
		{
			params.setIndReajus(JsonUtils.getBigDecimal(json, "indReajus"));
		}
        
        // injectedSalbas and injectedCodSind are read last, and their setters accept any value.
        if ((verifyProperty(json.get("injectedSalbas")) && !JsonUtils.getString(json, "injectedSalbas").isEmpty()))
		{
			params.setInjectedSalbas(JsonUtils.getBigDecimal(json, "injectedSalbas"));
		}
        
        if ((verifyProperty(json.get("injectedCodSind")) && !JsonUtils.getString(json, "injectedCodSind").isEmpty()))
		{
			params.setInjectedCodSind(JsonUtils.getBigDecimal(json, "injectedCodSind"));
		}
		
		// Fields without a key keep their defaults: null for objects, false for booleans, zero for
		// diasTrab and 0 for fatorArrd.
		return params;
	}

	/**
	 * True for any present, non-null element, including empty strings and zero. The empty-string
	 * test is made separately at each call.
	 */
	public static boolean verifyProperty(JsonElement e)
	{
		return e != null && !e.isJsonNull();
	}

	public String getCodMotDeslEsocial()
	{
		return codMotDeslEsocial;
	}

	public void setCodMotDeslEsocial(String codMotDeslEsocial)
	{
		this.codMotDeslEsocial = codMotDeslEsocial;
	}

	public BigDecimal getCodConvocacao()
	{
		return codConvocacao;
	}

	public void setCodConvocacao(BigDecimal codConvocacao)
	{
		this.codConvocacao = codConvocacao;
	}

	public BigDecimal getSeqFolha()
	{
		return seqFolha;
	}

	public void setSeqFolha(BigDecimal seqFolha)
	{
		this.seqFolha = seqFolha;
	}

	public Timestamp getInicioConvocacao()
	{
		return inicioConvocacao;
	}

	public void setInicioConvocacao(Timestamp inicioConvocacao)
	{
		this.inicioConvocacao = inicioConvocacao;
	}

	public Timestamp getFimConvocacao()
	{
		return fimConvocacao;
	}

	public void setFimConvocacao(Timestamp fimConvocacao)
	{
		this.fimConvocacao = fimConvocacao;
	}

	public boolean isDesistenciaConvocacao()
	{
		return desistenciaConvocacao;
	}

	public void setDesistenciaConvocacao(boolean desistenciaConvocacao)
	{
		this.desistenciaConvocacao = desistenciaConvocacao;
	}

	public BigDecimal getDesistenciaEmpregadoEmpregador()
	{
		return desistenciaEmpregadoEmpregador;
	}

	public void setDesistenciaEmpregadoEmpregador(BigDecimal desistenciaEmpregadoEmpregador)
	{
		this.desistenciaEmpregadoEmpregador = desistenciaEmpregadoEmpregador;
	}

	public String getNumProcTSVE()
	{
		return this.numProcTSVE;
	}

	public void setNumProcTSVE(String numProcTSVE)
	{
		this.numProcTSVE = numProcTSVE;
	}

	public boolean isCalculoComplementar()
	{
		return CalculoComplementar;
	}

	/**
	 * Writes the upper-case field CalculoComplementar.
	 */
	public void setCalculoComplementar(boolean calculoComplementar)
	{
		CalculoComplementar = calculoComplementar;
	}

	public HashMap<String, Boolean> getCalculados()
	{
		return calculados;
	}

	public void setCalculados(HashMap<String, Boolean> calculados)
	{
		this.calculados = calculados;
	}

	public boolean isSeparaSeqRPA()
	{
		return separaSeqRPA;
	}

	public void setSeparaSeqRPA(boolean separaSeqRPA)
	{
		this.separaSeqRPA = separaSeqRPA;
	}
	
	/**
	 * Refuses null. fromJson supplies zero when neither diasAviTrabInd nor nDiasAvisoInd holds a
	 * value.
	 */
	public void setNDiasAvisoInd(BigDecimal nDiasAvisoInd)
	{
		if(nDiasAvisoInd == null) 
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00116", new IllegalArgumentException("Não é possível definir num. de dias indenizados do av. prev. nulo ou vazio"));
		}
		this.nDiasAvisoInd = nDiasAvisoInd;
	}
	
	public BigDecimal getPercRjsEvtsComp() 
	{
		return percRjsEvtsComp;
	}

	public void setPercRjsEvtsComp(BigDecimal percRjsEvtsComp) 
	{			
		if(percRjsEvtsComp == null) 
		{
			throw new IllegalArgumentException();
		}
		this.percRjsEvtsComp = percRjsEvtsComp;
	}
	
	public boolean isFuncTemSuspOuReducao() 
	{
		return funcTemSuspOuReducao;
	}

	public void setFuncTemSuspOuReducao(boolean funcTemSuspOuReducao) 
	{
		this.funcTemSuspOuReducao = funcTemSuspOuReducao;
	}

	/**
	 * Concatenates raw field values, including sdf and calculados. For example, diasDescumprimento
	 * shows null where its getter would give the BigDecimalUtil.getValueOrZero result.
	 */
	@Override
	public String toString() {
		return "PayrollCalcParams [codEmp=" + codEmp + ", codFunc=" + codFunc + ", diasTrab=" + diasTrab
				+ ", opcaoCalculoSalario=" + opcaoCalculoSalario + ", codUsu=" + codUsu + ", injectedSalbas="
				+ injectedSalbas + ", geraLog=" + geraLog + ", logIncorpora=" + logIncorpora + ", logCompleto="
				+ logCompleto + ", recalc=" + recalc + ", sobrescreve=" + sobrescreve + ", sugestaoCalculo="
				+ sugestaoCalculo + ", sugestaoCalculoAdiantamento=" + sugestaoCalculoAdiantamento + ", tipFol="
				+ tipFol + ", nomeUsu=" + nomeUsu + ", indaut=" + indaut + ", datPagto=" + datPagto + ", datRef="
				+ datRef + ", datRefOrig=" + datRefOrig + ", datIniMov=" + datIniMov + ", datFimMov=" + datFimMov
				+ ", calculados=" + calculados + ", faltas=" + faltas + ", diasAbono=" + diasAbono + ", diasFerias="
				+ diasFerias + ", abonoIni=" + abonoIni + ", feriasCol=" + feriasCol + ", adianta13=" + adianta13
				+ ", perPrevIni=" + perPrevIni + ", perPrevFim=" + perPrevFim + ", iniFerias=" + iniFerias
				+ ", mesesTrab=" + mesesTrab + ", parcelas=" + parcelas + ", demitidos=" + demitidos + ", nDiasAvisoP="
				+ nDiasAvisoP + ", diasDescumprimento=" + diasDescumprimento + ", cauAfa=" + cauAfa + ", fgtsMesAnt="
				+ fgtsMesAnt + ", dataDemis=" + dataDemis + ", numProcTSVE=" + numProcTSVE + ", tipoResc=" + tipoResc
				+ ", tipoAvisoPrev=" + tipoAvisoPrev + ", dataAvisoPrev=" + dataAvisoPrev
				+ ", dataRecebimentoAvisoDesligamento=" + dataRecebimentoAvisoDesligamento + ", dataFimAtividades="
				+ dataFimAtividades + ", dataHomologacao=" + dataHomologacao + ", dataQuintacaoRescisao="
				+ dataQuintacaoRescisao + ", iniciativa=" + iniciativa + ", descumprimentoAvisoPrevio="
				+ descumprimentoAvisoPrevio + ", codAfastFGTS=" + codAfastFGTS + ", codAfastRAIS=" + codAfastRAIS
				+ ", codAfastCAGED=" + codAfastCAGED + ", codMotDeslEsocial=" + codMotDeslEsocial + ", saldoFgts="
				+ saldoFgts + ", compensaSabado=" + compensaSabado + ", semanaIntResc=" + semanaIntResc + ", sindic="
				+ sindic + ", dataBase=" + dataBase + ", dataAss=" + dataAss + ", dataReajuste=" + dataReajuste
				+ ", percCnv=" + percCnv + ", sequenciaCnv=" + sequenciaCnv + ", processoCnv=" + processoCnv
				+ ", tipoArrd=" + tipoArrd + ", fatorArrd=" + fatorArrd + ", dtRefSalBase=" + dtRefSalBase
				+ ", CalculoComplementar=" + CalculoComplementar + ", refRescisao=" + refRescisao
				+ ", opcEsocialRescComp=" + opcEsocialRescComp + ", obsRescComp=" + obsRescComp + ", percRjsEvtsComp="
				+ percRjsEvtsComp + ", indReajus=" + indReajus + ", applyIndProv=" + applyIndProv + ", applyIndDesc="
				+ applyIndDesc + ", calcDissid=" + calcDissid + ", evtsRescComp=" + evtsRescComp + ", semana=" + semana
				+ ", seqFolha=" + seqFolha + ", codConvocacao=" + codConvocacao + ", inicioConvocacao="
				+ inicioConvocacao + ", fimConvocacao=" + fimConvocacao + ", desistenciaConvocacao="
				+ desistenciaConvocacao + ", desistenciaEmpregadoEmpregador=" + desistenciaEmpregadoEmpregador
				+ ", separaSeqRPA=" + separaSeqRPA + ", sdf=" + sdf + ", injectedCodSind=" + injectedCodSind
				+ ", funcTemSuspOuReducao=" + funcTemSuspOuReducao + "]";
	}
}
