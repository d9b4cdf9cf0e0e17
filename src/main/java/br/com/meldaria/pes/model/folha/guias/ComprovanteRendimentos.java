/*
 * Holds the fields of an income statement as a map from key to label and value, filled with
 * defaults at construction and overwritten later through setField. Separate BigDecimal fields feed
 * calcular13, which derives DecimoTerceiroTribExclu by subtraction. fromJson and buildObject
 * export the map in two JSON shapes. buildCompMultVinculo sums two statements' amounts into the
 * first. The map is a HashMap, so the key order in the exported JSON is not fixed.
 */
package br.com.meldaria.pes.model.folha.guias;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Set;

public class ComprovanteRendimentos {
    /**
     * Inputs to calcular13: vlrRTRT13 is the starting amount and the seven other vlrRT fields are
     * subtracted from it; a null field is skipped, as if it were zero.
     */
    private BigDecimal vlrRTRT13;
    private BigDecimal vlrRTPO13;
    private BigDecimal vlrRTFA13;
    private BigDecimal vlrRTPA13;
    private BigDecimal vlrRTIRF13;
    private String descrRIO;
    private BigDecimal vlrRTPP13;
    private BigDecimal vlrRTSP13;
    private BigDecimal vlrRTDP13;
    /**
     * Result of calcular13; it is reset to zero at the start of every call and read through
     * getDecimoTerceiroTribExclu.
     */
    private BigDecimal DecimoTerceiroTribExclu;
    /**
     * Public and never set by this class; fromJson writes it under 'dependentes' as given, and
     * Gson stores a null value as JSON null.
     */
    public JsonArray depentendes;
    /**
     * Maps each key to its Campo; because put replaces, a repeated key keeps only the last Campo.
     */
    private HashMap<String, Campo> campos = new HashMap<>();

    /**
     * Package-private. It pre-fills the known keys so later code can overwrite values while
     * keeping labels, and so TOTALRENDS exists when buildCompMultVinculo reads it.
     */
    ComprovanteRendimentos() throws Exception {
        buildFields();
    }

    public void calcular13() {
        // Example: vlrRTRT13 1000, vlrRTPO13 100, vlrRTIRF13 50 and the rest null give 1000 - 100
        // - 50 = 850.
        BigDecimal aux = vlrRTRT13;

        // Reset first, so an early return below leaves zero rather than the previous call's
        // result.
        DecimoTerceiroTribExclu = BigDecimal.valueOf(0);

        if (aux == null)
            return;

        // intValue truncates, so any starting amount strictly between -1 and 1, such as 0.75, also
        // returns here with zero.
        if (aux.intValue() == 0)
            return;

        if (vlrRTPO13 != null)
            aux = aux.subtract(vlrRTPO13);
        if (vlrRTPP13 != null)
            aux = aux.subtract(vlrRTPP13);
        if (vlrRTFA13 != null)
            aux = aux.subtract(vlrRTFA13);
        if (vlrRTSP13 != null)
            aux = aux.subtract(vlrRTSP13);
        if (vlrRTPA13 != null)
            aux = aux.subtract(vlrRTPA13);
        if (vlrRTDP13 != null)
            aux = aux.subtract(vlrRTDP13);
        if (vlrRTIRF13 != null)
            aux = aux.subtract(vlrRTIRF13);

        // The stored result may be negative; only the getter clamps it, and the field keeps the
        // raw value.
        DecimoTerceiroTribExclu = aux;
    }

    /**
     * Label and value pair, both Strings; numeric values are stored as text that
     * buildCompMultVinculo parses back.
     */
    public class Campo {
        private String label;
        private String value;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }

    /**
     * Always creates a new Campo, so calling it for an existing key replaces the label as well as
     * the value.
     */
    public void setField(String key, String label, String value) {
        Campo campo = new Campo();
        campo.setLabel(label);
        campo.setValue(value);
        campos.put(key, campo);
    }

    /**
     * Builds JSON from the current state: the dependentes array, plus one object per key holding
     * KEY, LABEL and VALUE.
     */
    public JsonObject fromJson() {
        JsonObject json = new JsonObject();

        json.add("dependentes", depentendes);

        if (campos != null) {
            Set<String> keys = campos.keySet();
            for (String key : keys) {
                JsonObject obj = new JsonObject();
                Campo campo = campos.get(key);
                obj.addProperty("KEY", key);
                obj.addProperty("LABEL", campo.getLabel());
                obj.addProperty("VALUE", campo.getValue());
                json.add(key, obj);
                obj = null;
            }
        }

        return json;
    }

    /**
     * Flat form with labels dropped, e.g. TOTALRENDS holding '0' becomes "TOTALRENDS": "0".
     */
    public JsonObject buildObject() {
        JsonObject json = new JsonObject();
        Set<String> keys = campos.keySet();

        for (String key : keys) {
            Campo campo = campos.get(key);
            json.addProperty(key, campo.getValue());
        }

        return json;
    }

    /**
     * Amount keys default to '0' and text keys to '', so the parsing in buildCompMultVinculo finds
     * a numeric value even where none was set.
     */
    private void buildFields() throws Exception {
        setField("EXERCICIO", "Exerccio de ", "");
        setField("ANOCALENDARIO", "Ano-calendrio de ", "");
        setField("RESPO", "Nome", "");
        setField("CNPJ", "", ""); // empresa
        setField("RAZAOSOCIAL", "", ""); // empresa
        setField("NATUREZA", "Natureza do Rendimento", "");
        setField("CPF", "CPF", ""); // funcionario
        setField("NOME", "Nome Completo", ""); // funcionario

        setField("TOTALRENDS", "1. Total dos Rendimentos (inclusive frias)", "0");
        setField("CONTRIBPREVIDENC", "2. Contribuio Previdenciria Oficial", "0");
        setField("CONTRIBENTPREVIDENC",
                "3. Contribuies a entidades de previdncia complementar, pblica ou privada, e a fundos de aposentadoria programada individual (FAPI)",
                "0");
        setField("PENSAOALIMENTIC", "4. Penso alimentcia", "0");
        setField("IRRETIDO", "5. Imposto de Renda Retido", "0");
        setField("PARCISENTOS65",
                "1. Parcela Isenta dos Proventos de Aposentadoria, Reserva, reforma e Penso (65 ou mais)", "0");
        setField("DIARIASAJUDACIST", "2. Dirias e Ajudas de Custo", "0");
        setField("PENSAOPROVAPOSENT",
                "3. Penso, Proventos de Aposentadoria ou Reforma por Molstia Grave e Aposentadoria ou Reforma por Acidente em Servio",
                "0");
        setField("LUCROSDIVIDENDOS",
                "4. Lucros e dividendos, apurados a partir de 1996, pagos por pessoa jurdica (lucro real, presumido ou arbitrado)",
                "0");
        setField("VLRPAGTITMICRO",
                "5. Valores pagos ao titular ou scio da microempresa ou empresa de pequeno porte, exceto pr-labore, aluguis ou servios prestados",
                "0");
        setField("INDENIZRESCONTRAT",
                "6. Indenizaes por resciso de contrato de trabalho, inclusive a ttulo de PDV e por acidente de trabalho",
                "0");
        setField("RIO", "7. Outros:", "0");

        setField("DECTERCEIROTRIBEXCLUSIV", "1. 13 (dcimo terceiro) salrio", "0");
        setField("IRRETIDO13SAL", "2. Imposto sobre a renda retido na fonte sobre o 13 (dcimo terceiro) salrio",
                "0");

        setField("INF", "", ""); // Informações Complementares
        setField("INFOTPSE_TITULO", "", ""); // Informações Complementares
        setField("INFOTPSE_OPERADORA", "", ""); // Informações Complementares
        setField("INFOTPSE_VALOR", "", ""); // Informações Complementares

        setField("NROPROCESSO", "6.1 Número do processo: ", ""); // Informações Complementares

        setField("QTAMESES", "Quantidade de Meses", "0"); // Rendimentos Recebidos Acumuladamente

        setField("TOTRENDTRIBRRA",
                "1. Total de Rendimentos Tributveis (inclusive frias e dcimo terceiro salrio)", "0");
        setField("EXCLDESPAJ", "2. Exclus\u00e3o: Despesas com a a\u00e7\u00e3o judicial", "0");
        setField("DEDUCPREVOFICIAL", "3. Dedu\u00e7\u00e3o: Contribui\u00e7\u00e3o previdenci\u00e1ria oficial", "0");
        setField("DEDUCPENSAO", "4. Dedu\u00e7\u00e3o: Pens\u00e3o aliment\u00edcia", "0");
        setField("IRRFRRA", "5. Imposto sobre a renda retido na fonte", "0");
        setField("RENDISENTOSRRA",
                "6. Rendimentos isentos de pens\u00e3o, proventos de aposentadoria ou reforma por mol\u00e9scia grave ou aposentadoria ou reforma por acidente em                             "
                        + "servi\u00e7o",
                "0");
    }

    /**
     * Adds each listed amount of compRPA into compCLT and returns compCLT itself. compRPA is left
     * unchanged, and this instance's own fields are not read. It also adds INF_MULTIPLO_VINCULO
     * text holding both TOTALRENDS values formatted by BigDecimalUtil.toCurrency.
     */
    public ComprovanteRendimentos buildCompMultVinculo(ComprovanteRendimentos compCLT, ComprovanteRendimentos compRPA)
            throws Exception {
        HashMap<String, Campo> camposCLT = compCLT.campos;
        HashMap<String, Campo> camposRPA = compRPA.campos;
        // TOTALRENDS is read before the merge loop, so the text reports each statement's own total
        // rather than the sum.
        String totalRendsCLT = BigDecimalUtil
                .toCurrency(BigDecimalUtil.strToBigDecimalDef(compCLT.campos.get("TOTALRENDS").value, BigDecimal.ZERO));
        String totalRendsRPA = BigDecimalUtil
                .toCurrency(BigDecimalUtil.strToBigDecimalDef(compRPA.campos.get("TOTALRENDS").value, BigDecimal.ZERO));
        StringBuilder infCompMultVinc = new StringBuilder();
        infCompMultVinc.append(System.lineSeparator()
                + "Os rendimentos seguintes estão informados nas linhas 3.01 e/ou 5.02: ");
        infCompMultVinc.append(System.lineSeparator() + "-Rendimentos do trabalho assalariado: " + totalRendsCLT);
        infCompMultVinc.append(
                System.lineSeparator() + "-Rendimentos do trabalho sem vínculo empregatício: " + totalRendsRPA);
        compCLT.setField("INF_MULTIPLO_VINCULO", "", infCompMultVinc.toString());
        // Keys that buildFields does not pre-fill, such as TOTALRENDSRRA, take part only if a
        // caller set them with setField on either statement.
        String camposAtualizacao = "TOTALRENDS,TOTALRENDSRRA,TOTALRENDSOUTROS,CONTRIBPREVIDENCRRA,CONTRIBPREVIDENC,PENSAOALIMENTICRRA,PENSAOALIMENTIC,IRRETIDO,IRRETIDORRA,PARCISENTOS65,DIARIASAJUDACIST,PENSAOPROVAPOSENT,PENSAOPROVAPOSENTRRA,"
                + "LUCROSDIVIDENDOS,VLRPAGTITMICRO,INDENIZRESCONTRAT,RIO,DECTERCEIROTRIBEXCLUSIV,IRRETIDO13SAL";
        String[] chaves = camposAtualizacao.split(",");
        String label = "";
        for (int index = 0; index < chaves.length; index++) {
            label = "";
            Campo campoAux1 = camposCLT.get(chaves[index]);
            Campo campoAux2 = camposRPA.get(chaves[index]);
            if (campoAux1 == null && campoAux2 == null) {
                continue;
            }

            // The CLT label wins; the RPA label is used only when the key exists on the RPA side
            // alone.
            if (campoAux1 != null) {
                label = campoAux1.getLabel();
            } else {
                label = campoAux2.getLabel();
            }

            // Example: CLT TOTALRENDS '1000.00' plus RPA '250.50' stores '1250.50', since
            // BigDecimal addition keeps the larger scale.
            BigDecimal vlrTotal = campoAux1 != null
                    ? BigDecimalUtil.strToBigDecimalDef(campoAux1.getValue(), BigDecimal.ZERO)
                    : BigDecimal.ZERO;
            if (campoAux2 != null)
                vlrTotal = vlrTotal.add(BigDecimalUtil.strToBigDecimalDef(campoAux2.getValue(), BigDecimal.ZERO));
            compCLT.setField(chaves[index], label, vlrTotal.toString());
        }
        return compCLT;
    }

    /**
     * A null or negative result reads as zero.
     */
    public BigDecimal getDecimoTerceiroTribExclu() {
        if (DecimoTerceiroTribExclu == null || DecimoTerceiroTribExclu.compareTo(BigDecimal.ZERO) < 0)
            return BigDecimal.valueOf(0);

        return DecimoTerceiroTribExclu;
    }

    /**
     * This getter and those for vlrRTRT13 and vlrRTPO13 return zero instead of null; the other
     * vlrRT fields have only setters and are read by calcular13.
     */
    public BigDecimal getVlrRTIRF13() {
        if (vlrRTIRF13 == null)
            return BigDecimal.valueOf(0);
        return vlrRTIRF13;
    }

    public void setVlrRTRT13(BigDecimal vlrRTRT13) {
        this.vlrRTRT13 = vlrRTRT13;
    }

    public BigDecimal getVlrRTRT13() {
        if (vlrRTRT13 == null)
            return BigDecimal.valueOf(0);
        return vlrRTRT13;
    }

    public void setVlrRTPO13(BigDecimal vlrRTPO13) {
        this.vlrRTPO13 = vlrRTPO13;
    }

    public BigDecimal getVlrRTPO13() {
        if (vlrRTPO13 == null)
            return BigDecimal.valueOf(0);
        return vlrRTPO13;
    }

    public void setVlrRTPP13(BigDecimal vlrRTPP13) {
        this.vlrRTPP13 = vlrRTPP13;
    }

    public void setVlrRTDP13(BigDecimal vlrRTDP13) {
        this.vlrRTDP13 = vlrRTDP13;
    }

    public void setVlrRTSP13(BigDecimal vlrRTSP13) {
        this.vlrRTSP13 = vlrRTSP13;
    }

    public void setVlrRTFA13(BigDecimal vlrRTFA13) {
        this.vlrRTFA13 = vlrRTFA13;
    }

    public void setVlrRTPA13(BigDecimal vlrRTPA13) {
        this.vlrRTPA13 = vlrRTPA13;
    }

    public void setVlrRTIRF13(BigDecimal vlrRTIRF13) {
        this.vlrRTIRF13 = vlrRTIRF13;
    }

    public void setDescrRIO(String descr) {
        this.descrRIO = descr;
    }

    /**
     * Null reads as an empty string; descrRIO is not used by calcular13 or by either JSON export.
     */
    public String getDescrRIO() {
        if (this.descrRIO == null)
            return "";

        return this.descrRIO;
    }
}
