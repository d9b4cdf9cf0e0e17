/*
 * Mutable holder of one employee's payroll sheet: identification, base values, vacation data,
 * flags, request parameters, and collections for events, summed incorporated-event values, errors,
 * logs and averages. The reference and payment dates are held as "dd/MM/yyyy" text, and the
 * reference is parsed to a Timestamp each time it is read. toJson and fromJson turn the sheet into
 * and out of a JSON object keyed by upper-case column names, with nested arrays built by each
 * item's own toJson and fromJson. Logs added with a reference are tagged in an identity map, so
 * toJson can prefix them. The list fields start empty, and the setters for incorporated events,
 * logs and averages turn null into an empty list.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.f1.core.PayrollLogEntry;
import br.com.meldaria.f1.core.PayrollLogItem;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.medias.LinhaTFPNEWMED;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The payroll sheet of one employee for one reference and payroll type: its header (base), the
 * calculated events, the errors and warnings, the formula logs and the averages. The reference is
 * kept as a "dd/MM/yyyy" text, as the calculators and the front-end exchange it.
 */
public class Payroll {

    /**
     * Used by format and dateText for the reference, payment and vacation dates; DTALTER in toJson
     * uses its own pattern with the time of day.
     */
    private static final String DATE_PATTERN = "dd/MM/yyyy";
    /** Payroll status of a calculation ended by an individual error (see FolhaExceptionFactory). */
    private static final int STATUS_ERRO = 3;

    private BigDecimal codEmp;
    private BigDecimal codFunc;
    private BigDecimal codUsu;
    /**
     * Stored as text, so getDatRefTimestamp, getReferenceMonth and getReferenceYear parse it again
     * on each call; fromJson routes it through dateText, so any date form the request accepts is
     * stored as "dd/MM/yyyy".
     */
    private String datRef;
    private String datPagto;
    private String tipFolha;
    private int seqFolha;
    /**
     * May be null; isClean treats null as not clean.
     */
    private BigDecimal status;
    private String digitado;
    private String recalcula;
    private Timestamp dtAlter;

    private BigDecimal salBase;
    private BigDecimal salBaseFun;
    private BigDecimal salBaseComplementar;
    private BigDecimal salBruto;
    private BigDecimal salLiq;
    private BigDecimal diasTrab;
    private BigDecimal indMv;
    private BigDecimal numRPA;

    private Timestamp iniPerAquis;
    private Timestamp fimPerAquis;
    private Timestamp dtSaidaFerias;
    private Timestamp iniFerias;
    private int diasFerias;
    private int diasAbono;
    private int diasFeriasDireito;
    private int diasLicRem;
    private int ferProp;
    private int ferVen;
    private int seqFer;
    private boolean abonoIni;
    private boolean adiant13;

    private boolean alterado;
    private boolean skipDelete;
    private boolean suplementar;
    private boolean bloqueiaPortal;
    private boolean cnvMultiplosAnos;
    /**
     * Keeps 2 until setFpTruncIndEve is called.
     */
    private int fpTruncIndEve = 2;

    private BigDecimal sequenciaCnv;
    private String processoCnv;
    private String refRescisao;
    private String obsRescComp;
    private String opcEsocialRescComp;

    /**
     * Written back as PARAMS; fromJson keeps it only when PARAMS is a JSON object and stores null
     * otherwise.
     */
    private JsonObject params;
    private PayrollProvision provision;
    private HashMap<String, Object> payrollVariables;

    /**
     * Kept in insertion order, which toJson preserves in the EVENTOS array.
     */
    private ArrayList<PayrollItem> eventos = new ArrayList<PayrollItem>();
    /**
     * A list of items separate from eventosIncorporacao; toJson writes only the summed map, as
     * EVENTOSINC, not this list.
     */
    private ArrayList<PayrollItem> eventosInc = new ArrayList<PayrollItem>();
    /** Values of the incorporated events (code to value), saved in the base as EVENTOSINC. */
    private Map<BigDecimal, BigDecimal> eventosIncorporacao = new LinkedHashMap<BigDecimal, BigDecimal>();
    private ArrayList<FolhaExceptionData> erros = new ArrayList<FolhaExceptionData>();
    /**
     * Shared target of both addLog forms, the two-argument setLog, addLogFormAll and
     * addLogIndiceAll, which all append; only the one-argument setLog replaces it.
     */
    private ArrayList<PayrollLogEntry> logs = new ArrayList<PayrollLogEntry>();
    /** Reference of the logs that came from the calculation of another reference. */
    private Map<PayrollLogEntry, String> logRefs = new IdentityHashMap<PayrollLogEntry, String>();
    /**
     * Filled by addMedia and fromJson, and written as MEDIAS by toJson in the same order.
     */
    private ArrayList<LinhaTFPNEWMED> medias = new ArrayList<LinhaTFPNEWMED>();

    public Payroll() {
    }

    // ---------------------------------------------------------------- identification

    public BigDecimal getCodEmp() {
        return codEmp;
    }

    public void setCodEmp(BigDecimal codEmp) {
        this.codEmp = codEmp;
    }

    public BigDecimal getCodFunc() {
        return codFunc;
    }

    public void setCodFunc(BigDecimal codFunc) {
        this.codFunc = codFunc;
    }

    public BigDecimal getCodUsu() {
        return codUsu;
    }

    public void setCodUsu(BigDecimal codUsu) {
        this.codUsu = codUsu;
    }

    /** The reference as "dd/MM/yyyy". */
    public String getDatRef() {
        return datRef;
    }

    public void setDatRef(String datRef) {
        this.datRef = datRef;
    }

    /** The reference as a Timestamp; null when there is none. */
    public Timestamp getDatRefTimestamp() {
        return toTimestamp(datRef);
    }

    /** Month of the reference, 1 to 12. */
    public int getReferenceMonth() {
        // Requires a non-blank datRef, because otherwise getDatRefTimestamp returns null and there
        // is no date to set. Calendar.MONTH counts from zero, so a March reference reads as 2 and
        // is returned as 3.
        Calendar c = Calendar.getInstance();
        c.setTime(getDatRefTimestamp());
        return c.get(Calendar.MONTH) + 1;
    }

    public int getReferenceYear() {
        // Uses the same parse as getReferenceMonth and the default time zone of
        // Calendar.getInstance, so it has the same non-blank datRef precondition.
        Calendar c = Calendar.getInstance();
        c.setTime(getDatRefTimestamp());
        return c.get(Calendar.YEAR);
    }

    /** The payment date as "dd/MM/yyyy". */
    public String getDatPagto() {
        return datPagto;
    }

    public void setDatPagto(String datPagto) {
        this.datPagto = datPagto;
    }

    public String getTipFolha() {
        return tipFolha;
    }

    public void setTipFolha(String tipFolha) {
        this.tipFolha = tipFolha;
    }

    public int getSeqFolha() {
        return seqFolha;
    }

    public void setSeqFolha(int seqFolha) {
        this.seqFolha = seqFolha;
    }

    public BigDecimal getStatus() {
        return status;
    }

    public void setStatus(BigDecimal status) {
        this.status = status;
    }

    public String getDigitado() {
        return digitado;
    }

    public void setDigitado(String digitado) {
        this.digitado = digitado;
    }

    public String getRecalcula() {
        return recalcula;
    }

    public void setRecalcula(String recalcula) {
        this.recalcula = recalcula;
    }

    public Timestamp getDtAlter() {
        return dtAlter;
    }

    public void setDtAlter(Timestamp dtAlter) {
        this.dtAlter = dtAlter;
    }

    // ---------------------------------------------------------------- values of the base

    public BigDecimal getSalBase() {
        return salBase;
    }

    public void setSalBase(BigDecimal salBase) {
        this.salBase = salBase;
    }

    public BigDecimal getSalBaseFun() {
        return salBaseFun;
    }

    public void setSalBaseFun(BigDecimal salBaseFun) {
        this.salBaseFun = salBaseFun;
    }

    public void setSalBaseComplementar(BigDecimal salBaseComplementar) {
        this.salBaseComplementar = salBaseComplementar;
    }

    public BigDecimal getSalBruto() {
        return salBruto;
    }

    public void setSalBruto(BigDecimal salBruto) {
        this.salBruto = salBruto;
    }

    public BigDecimal getSalLiq() {
        return salLiq;
    }

    public void setSalLiq(BigDecimal salLiq) {
        this.salLiq = salLiq;
    }

    public BigDecimal getDiasTrab() {
        return diasTrab;
    }

    public void setDiasTrab(BigDecimal diasTrab) {
        this.diasTrab = diasTrab;
    }

    public BigDecimal getIndMv() {
        return indMv;
    }

    public void setIndMv(BigDecimal indMv) {
        this.indMv = indMv;
    }

    public BigDecimal getNumRPA() {
        return numRPA;
    }

    public void setNumRPA(BigDecimal numRPA) {
        this.numRPA = numRPA;
    }

    // ---------------------------------------------------------------- vacation

    public Timestamp getIniPerAquis() {
        return iniPerAquis;
    }

    public void setIniPerAquis(Timestamp iniPerAquis) {
        this.iniPerAquis = iniPerAquis;
    }

    public Timestamp getFimPerAquis() {
        return fimPerAquis;
    }

    public void setFimPerAquis(Timestamp fimPerAquis) {
        this.fimPerAquis = fimPerAquis;
    }

    public Timestamp getDtSaidaFerias() {
        return dtSaidaFerias;
    }

    public void setDtSaidaFerias(Timestamp dtSaidaFerias) {
        this.dtSaidaFerias = dtSaidaFerias;
    }

    public Timestamp getIniFerias() {
        return iniFerias;
    }

    public void setIniFerias(Timestamp iniFerias) {
        this.iniFerias = iniFerias;
    }

    public int getDiasFerias() {
        return diasFerias;
    }

    public void setDiasFerias(int diasFerias) {
        this.diasFerias = diasFerias;
    }

    public int getDiasAbono() {
        return diasAbono;
    }

    public void setDiasAbono(int diasAbono) {
        this.diasAbono = diasAbono;
    }

    public int getDiasFeriasDireito() {
        return diasFeriasDireito;
    }

    public void setDiasFeriasDireito(int diasFeriasDireito) {
        this.diasFeriasDireito = diasFeriasDireito;
    }

    public int getDiasLicRem() {
        return diasLicRem;
    }

    public void setDiasLicRem(int diasLicRem) {
        this.diasLicRem = diasLicRem;
    }

    public void setFerProp(int ferProp) {
        this.ferProp = ferProp;
    }

    public int getFerVen() {
        return ferVen;
    }

    public void setFerVen(int ferVen) {
        this.ferVen = ferVen;
    }

    public int getSeqFer() {
        return seqFer;
    }

    public void setSeqFer(int seqFer) {
        this.seqFer = seqFer;
    }

    public boolean isAbonoIni() {
        return abonoIni;
    }

    public void setAbonoIni(boolean abonoIni) {
        this.abonoIni = abonoIni;
    }

    public boolean isAdiant13() {
        return adiant13;
    }

    public void setAdiant13(boolean adiant13) {
        this.adiant13 = adiant13;
    }

    // ---------------------------------------------------------------- flags

    public boolean isAlterado() {
        return alterado;
    }

    public void setAlterado(boolean alterado) {
        this.alterado = alterado;
    }

    public boolean isSkipDelete() {
        return skipDelete;
    }

    public void setSkipDelete(boolean skipDelete) {
        this.skipDelete = skipDelete;
    }

    public boolean isSuplementar() {
        return suplementar;
    }

    public void setSuplementar(boolean suplementar) {
        this.suplementar = suplementar;
    }

    /** A null flag (absent from the request) reads as false. */
    public void setSuplementar(Boolean suplementar) {
        // fromJson passes a boxed Boolean, so it reaches this overload rather than the primitive
        // one.
        this.suplementar = Boolean.TRUE.equals(suplementar);
    }

    public boolean isBloqueiaPortal() {
        return bloqueiaPortal;
    }

    public void setBloqueiaPortal(boolean bloqueiaPortal) {
        this.bloqueiaPortal = bloqueiaPortal;
    }

    public boolean getCnvMultiplosAnos() {
        return cnvMultiplosAnos;
    }

    public void setCnvMultiplosAnos(boolean cnvMultiplosAnos) {
        this.cnvMultiplosAnos = cnvMultiplosAnos;
    }

    public void setFpTruncIndEve(int fpTruncIndEve) {
        this.fpTruncIndEve = fpTruncIndEve;
    }

    /**
     * A clean payroll is one whose calculation was ended by an individual error: its status is 3
     * and its events were cleared, so only its logs are kept.
     */
    public boolean isClean() {
        // Compares only the integer part: status 3 gives true, null gives false, and any other
        // value gives false.
        return status != null && status.intValue() == STATUS_ERRO;
    }

    // ---------------------------------------------------------------- collective agreement / dismissal

    public BigDecimal getSequenciaCnv() {
        return sequenciaCnv;
    }

    public void setSequenciaCnv(BigDecimal sequenciaCnv) {
        this.sequenciaCnv = sequenciaCnv;
    }

    public String getProcessoCnv() {
        return processoCnv;
    }

    public void setProcessoCnv(String processoCnv) {
        this.processoCnv = processoCnv;
    }

    public String getRefRescisao() {
        return refRescisao;
    }

    public void setRefRescisao(String refRescisao) {
        this.refRescisao = refRescisao;
    }

    public String getObsRescComp() {
        return obsRescComp;
    }

    public void setObsRescComp(String obsRescComp) {
        this.obsRescComp = obsRescComp;
    }

    public String getOpcEsocialRescComp() {
        return opcEsocialRescComp;
    }

    public void setOpcEsocialRescComp(String opcEsocialRescComp) {
        this.opcEsocialRescComp = opcEsocialRescComp;
    }

    // ---------------------------------------------------------------- parameters, provision, variables

    public JsonObject getParams() {
        return params;
    }

    public void setParams(JsonObject params) {
        this.params = params;
    }

    public PayrollProvision getProvision() {
        return provision;
    }

    public void setProvision(PayrollProvision provision) {
        this.provision = provision;
    }

    public HashMap<String, Object> getPayrollVariables() {
        return payrollVariables;
    }

    public void setPayrollVariables(HashMap<String, Object> payrollVariables) {
        this.payrollVariables = payrollVariables;
    }

    // ---------------------------------------------------------------- events

    public ArrayList<PayrollItem> getEventos() {
        return eventos;
    }

    public void addEvento(PayrollItem evento) {
        eventos.add(evento);
    }

    public void clearEventos() {
        eventos.clear();
    }

    /** Removes the events whose codes are in the list. */
    public void removeEventos(ArrayList<BigDecimal> codigos) {
        // Events with a null code are always kept. The others are removed when containsCode finds
        // their code in the list, so the list is scanned once for each event.
        eventos.removeIf(e -> e.getCodEve() != null && containsCode(codigos, e.getCodEve()));
    }

    /**
     * Matches with compareTo, so codes of different scale such as 5 and 5.00 count as the same,
     * and null entries in codigos are skipped.
     */
    private static boolean containsCode(List<BigDecimal> codigos, BigDecimal cod) {
        for (BigDecimal c : codigos) {
            if (c != null && c.compareTo(cod) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Events of the incorporation payroll calculated with this one. */
    public ArrayList<PayrollItem> getEventosInc() {
        return eventosInc;
    }

    public void setEventosInc(ArrayList<PayrollItem> eventosInc) {
        // A null argument becomes an empty list, so getEventosInc never returns null to callers
        // that iterate it.
        this.eventosInc = eventosInc == null ? new ArrayList<PayrollItem>() : eventosInc;
    }

    /** Adds the value of an incorporated event (summed when the event repeats). */
    public void addEventoIncorporacao(BigDecimal codEve, BigDecimal valor) {
        // Null values count as zero, so merge never receives a null value. The map keys use
        // BigDecimal.equals, which is scale-sensitive, so codes 10 and 10.0 sum separately. Adding
        // (10, 100) and then (10, 50) leaves 10 mapped to 150.
        BigDecimal v = valor == null ? BigDecimal.ZERO : valor;
        eventosIncorporacao.merge(codEve, v, BigDecimal::add);
    }

    /** {"eventosInc": [{"codEvento": c, "valor": v}, ...]}, as saved in the base's EVENTOSINC (read so by the averages report). */
    public JsonObject getEventosIncorporacaoJson() {
        // The LinkedHashMap yields the codes in the order they were first added, so the array
        // keeps that order.
        JsonArray arr = new JsonArray();
        for (Map.Entry<BigDecimal, BigDecimal> e : eventosIncorporacao.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("codEvento", e.getKey());
            o.addProperty("valor", e.getValue());
            arr.add(o);
        }
        JsonObject json = new JsonObject();
        json.add("eventosInc", arr);
        return json;
    }

    /** Reads back what getEventosIncorporacaoJson wrote. */
    public void setEventosIncoporacaoFromJson(JsonObject json) {
        // Clearing first makes this a replace, not an add. A null json or a missing array leaves
        // the map empty.
        eventosIncorporacao.clear();
        JsonArray arr = json == null ? null : JsonUtils.getJsonArray(json, "eventosInc");
        if (arr == null) {
            return;
        }
        // Each element must be a JSON object, or getAsJsonObject throws. Codes that repeat in the
        // array are summed again through addEventoIncorporacao.
        for (JsonElement el : arr) {
            JsonObject o = el.getAsJsonObject();
            addEventoIncorporacao(JsonUtils.getBigDecimal(o, "codEvento"), JsonUtils.getBigDecimal(o, "valor"));
        }
    }

    // ---------------------------------------------------------------- errors, logs, averages

    public ArrayList<FolhaExceptionData> getErros() {
        return erros;
    }

    public FolhaExceptionData getErro(int index) {
        // The index must be within erros, or ArrayList.get throws IndexOutOfBoundsException.
        return erros.get(index);
    }

    public void addErro(FolhaExceptionData erro) {
        erros.add(erro);
    }

    public ArrayList<PayrollLogEntry> getLogs() {
        return logs;
    }

    public void addLog(PayrollLogEntry entry) {
        logs.add(entry);
    }

    /** A log of another reference (complementary calculation): kept tagged with that reference. */
    public void addLog(PayrollLogEntry entry, String ref) {
        // logRefs is an IdentityHashMap, so the tag follows this exact entry object: equal but
        // distinct entries keep separate tags, and adding the same object again with another ref
        // keeps only the last ref.
        logs.add(entry);
        logRefs.put(entry, ref);
    }

    public void setLog(ArrayList<PayrollLogEntry> logs) {
        // Replaces the list but leaves logRefs alone, so entries of the new list are prefixed in
        // toJson only if they were tagged earlier.
        this.logs = logs == null ? new ArrayList<PayrollLogEntry>() : logs;
    }

    /** Adds the logs of a calculation of the reference ref. */
    public void setLog(ArrayList<PayrollLogEntry> logs, String ref) {
        // Unlike the one-argument form, this appends to the current logs; a null list adds
        // nothing.
        if (logs != null) {
            for (PayrollLogEntry e : logs) {
                addLog(e, ref);
            }
        }
    }

    /** Keeps the value logs of the formulas the interpreter ran. */
    public void addLogFormAll(Map<String, PayrollLogItem> items) {
        // The map keys are dropped, and items are appended after the existing logs in the map's
        // iteration order; true here versus false in addLogIndiceAll is the only difference
        // between the two methods.
        for (PayrollLogItem item : items.values()) {
            logs.add(PayrollLogEntry.toPayrollLogEntry(item, true));
        }
    }

    /** Keeps the index logs of the formulas the interpreter ran. */
    public void addLogIndiceAll(Map<String, PayrollLogItem> items) {
        for (PayrollLogItem item : items.values()) {
            logs.add(PayrollLogEntry.toPayrollLogEntry(item, false));
        }
    }

    public ArrayList<LinhaTFPNEWMED> getMedias() {
        return medias;
    }

    public void setMedias(ArrayList<LinhaTFPNEWMED> medias) {
        this.medias = medias == null ? new ArrayList<LinhaTFPNEWMED>() : medias;
    }

    public void addMedia(LinhaTFPNEWMED media) {
        medias.add(media);
    }

    // ---------------------------------------------------------------- JSON

    /** The sheet as the front-end reads it; fromJson reads it back. */
    public JsonObject toJson() throws Exception {
        // Gson's addProperty stores a null value as JSON null, so unset fields still appear as
        // keys with null values.
        JsonObject o = new JsonObject();
        o.addProperty("CODEMP", codEmp);
        o.addProperty("CODFUNC", codFunc);
        o.addProperty("CODUSU", codUsu);
        o.addProperty("DTREF", datRef);
        o.addProperty("DTPAGTO", datPagto);
        o.addProperty("TIPFOLHA", tipFolha);
        o.addProperty("SEQFOLHA", seqFolha);
        o.addProperty("STATUS", status);
        o.addProperty("DIGITADO", digitado);
        o.addProperty("RECALCULA", recalcula);
        // Formats with date and time, unlike the date-only fields below, which go through format
        // with DATE_PATTERN.
        o.addProperty("DTALTER", dtAlter == null ? null : new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(dtAlter));
        o.addProperty("SALBASE", salBase);
        o.addProperty("SALBRUTO", salBruto);
        o.addProperty("SALLIQ", salLiq);
        o.addProperty("DIASTRAB", diasTrab);
        o.addProperty("INDMV", indMv);
        o.addProperty("NUMRPA", numRPA);
        o.addProperty("DTINIAQUI", format(iniPerAquis));
        o.addProperty("DTFINAQUI", format(fimPerAquis));
        o.addProperty("DTSAIDAFERIAS", format(dtSaidaFerias));
        o.addProperty("INIFERIAS", format(iniFerias));
        o.addProperty("DIASFERIAS", diasFerias);
        o.addProperty("DIASABONO", diasAbono);
        o.addProperty("DIASLICREM", diasLicRem);
        o.addProperty("SEQFER", seqFer);
        // The flags go out as JSON booleans; fromJson accepts "true" in any case, and any other
        // text or an absent key reads as false.
        o.addProperty("SUPLEMENTAR", suplementar);
        o.addProperty("ALTERADO", alterado);
        o.addProperty("BLOQUEIAPORTAL", bloqueiaPortal);
        // A null params is stored by Gson as JSON null under PARAMS.
        o.add("PARAMS", params);
        JsonArray evts = new JsonArray();
        for (PayrollItem e : eventos) {
            evts.add(e.toJson());
        }
        o.add("EVENTOS", evts);
        JsonArray errs = new JsonArray();
        for (FolhaExceptionData e : erros) {
            errs.add(e.toJson());
        }
        o.add("ERROS", errs);
        JsonArray meds = new JsonArray();
        for (LinhaTFPNEWMED m : medias) {
            meds.add(m.toJson());
        }
        o.add("MEDIAS", meds);
        JsonArray lg = new JsonArray();
        for (PayrollLogEntry l : logs) {
            // A log tagged through addLog(entry, ref) with reference R is written as "(R) "
            // followed by its text; untagged logs are written as their plain text.
            String ref = logRefs.get(l);
            lg.add(ref == null ? l.toString() : "(" + ref + ") " + l);
        }
        o.add("LOGS", lg);
        // Only the summed code-to-value map is written here; the eventosInc item list is not part
        // of the JSON.
        o.add("EVENTOSINC", getEventosIncorporacaoJson());
        // PROVISION is omitted when there is no provision, and fromJson then leaves provision
        // null.
        if (provision != null) {
            o.add("PROVISION", provision.toJson());
        }
        return o;
    }

    /**
     * Reads back the keys that toJson writes, except LOGS, which are not read, so a round trip
     * gives a sheet with no logs. PARAMS, EVENTOSINC and PROVISION are taken only when they are
     * JSON objects.
     */
    public static Payroll fromJson(JsonObject input) throws Exception {
        Payroll p = new Payroll();
        p.setCodEmp(JsonUtils.getBigDecimal(input, "CODEMP"));
        p.setCodFunc(JsonUtils.getBigDecimal(input, "CODFUNC"));
        p.setCodUsu(JsonUtils.getBigDecimal(input, "CODUSU"));
        p.setDatRef(dateText(input, "DTREF"));
        p.setDatPagto(dateText(input, "DTPAGTO"));
        p.setTipFolha(JsonUtils.getString(input, "TIPFOLHA"));
        // Missing numbers become 0 and fractions are truncated through intOf, so 2.9 gives 2.
        p.setSeqFolha(intOf(input, "SEQFOLHA"));
        p.setStatus(JsonUtils.getBigDecimal(input, "STATUS"));
        p.setDigitado(JsonUtils.getString(input, "DIGITADO"));
        p.setRecalcula(JsonUtils.getString(input, "RECALCULA"));
        p.setDtAlter(JsonUtils.getTimestamp(input, "DTALTER"));
        p.setSalBase(JsonUtils.getBigDecimal(input, "SALBASE"));
        p.setSalBruto(JsonUtils.getBigDecimal(input, "SALBRUTO"));
        p.setSalLiq(JsonUtils.getBigDecimal(input, "SALLIQ"));
        p.setDiasTrab(JsonUtils.getBigDecimal(input, "DIASTRAB"));
        p.setIndMv(JsonUtils.getBigDecimal(input, "INDMV"));
        p.setNumRPA(JsonUtils.getBigDecimal(input, "NUMRPA"));
        p.setIniPerAquis(JsonUtils.getTimestamp(input, "DTINIAQUI"));
        p.setFimPerAquis(JsonUtils.getTimestamp(input, "DTFINAQUI"));
        p.setDtSaidaFerias(JsonUtils.getTimestamp(input, "DTSAIDAFERIAS"));
        p.setIniFerias(JsonUtils.getTimestamp(input, "INIFERIAS"));
        p.setDiasFerias(intOf(input, "DIASFERIAS"));
        p.setDiasAbono(intOf(input, "DIASABONO"));
        p.setDiasLicRem(intOf(input, "DIASLICREM"));
        p.setSeqFer(intOf(input, "SEQFER"));
        // Boolean.valueOf picks the Boolean overload of setSuplementar.
        p.setSuplementar(Boolean.valueOf("true".equalsIgnoreCase(JsonUtils.getString(input, "SUPLEMENTAR"))));
        p.setAlterado("true".equalsIgnoreCase(JsonUtils.getString(input, "ALTERADO")));
        p.setBloqueiaPortal("true".equalsIgnoreCase(JsonUtils.getString(input, "BLOQUEIAPORTAL")));
        JsonElement params = input.get("PARAMS");
        p.setParams(params != null && params.isJsonObject() ? params.getAsJsonObject() : null);
        JsonArray evts = JsonUtils.getJsonArray(input, "EVENTOS");
        if (evts != null) {
            for (JsonElement e : evts) {
                // Every element of EVENTOS must be a JSON object, or getAsJsonObject throws and
                // the whole read fails; the same holds for ERROS and MEDIAS below.
                p.addEvento(PayrollItem.fromJson(e.getAsJsonObject()));
            }
        }
        JsonArray errs = JsonUtils.getJsonArray(input, "ERROS");
        if (errs != null) {
            for (JsonElement e : errs) {
                p.addErro(FolhaExceptionData.fromJson(e.getAsJsonObject()));
            }
        }
        JsonArray meds = JsonUtils.getJsonArray(input, "MEDIAS");
        if (meds != null) {
            for (JsonElement e : meds) {
                p.addMedia(LinhaTFPNEWMED.fromJson(e.getAsJsonObject()));
            }
        }
        JsonElement inc = input.get("EVENTOSINC");
        if (inc != null && inc.isJsonObject()) {
            p.setEventosIncoporacaoFromJson(inc.getAsJsonObject());
        }
        JsonElement prov = input.get("PROVISION");
        if (prov != null && prov.isJsonObject()) {
            p.setProvision(PayrollProvision.fromJson(prov.getAsJsonObject()));
        }
        return p;
    }

    /**
     * Zero stands for an absent or null value, so a missing key and an explicit 0 cannot be told
     * apart.
     */
    private static int intOf(JsonObject o, String key) {
        BigDecimal v = JsonUtils.getBigDecimal(o, key);
        return v == null ? 0 : v.intValue();
    }

    /** A date of the request as "dd/MM/yyyy", whatever text form it came in. */
    private static String dateText(JsonObject o, String key) {
        // Parses whatever form JsonUtils.getTimestamp accepts and re-emits it with DATE_PATTERN,
        // which drops any time of day.
        Timestamp t = JsonUtils.getTimestamp(o, key);
        return t == null ? null : format(t);
    }

    private static String format(Timestamp t) {
        // A new SimpleDateFormat is built on each call, because SimpleDateFormat is not
        // thread-safe and a shared static instance could be corrupted by concurrent use.
        return t == null ? null : new SimpleDateFormat(DATE_PATTERN).format(t);
    }

    private static Timestamp toTimestamp(String text) {
        // Null or whitespace-only text yields null instead of being handed to TimeUtils.
        return text == null || text.trim().isEmpty() ? null : TimeUtils.toTimestamp(text);
    }
}
