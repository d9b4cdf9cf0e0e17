/*
 * Stores one optional cfg string and builds the default GPS guide configuration as Gson JSON.
 * toJson and fromJson carry only cfg. getDefaultConfiguration returns a new tree with two keys:
 * "gpsLayoutFields", holding the labelled guide entries, and "gps", a block of option defaults
 * with header texts nested under "info". Entry values are formula text, and fields 10 and 11 read
 * names that earlier entries store through MemSetVar.
 */
package br.com.meldaria.pes.model.configuration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class FolhaGPSConfiguration implements FolhaConfiguration {

    String cfg;

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("cfg", this.cfg);
        return jsonObject;
    }

    @Override
    public FolhaConfiguration fromJson(String json) {
        FolhaGPSConfiguration config = new FolhaGPSConfiguration();
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(json).getAsJsonObject();
        // A missing key and a JSON null both give a null cfg, which keeps getAsString from being
        // called on JsonNull.
        if (jsonObject.get("cfg") != null && !jsonObject.get("cfg").isJsonNull()) {
            config.cfg = jsonObject.get("cfg").getAsString();
        } else {
            config.cfg = null;
        }
        return config;
    }

    @Override
    public JsonObject getDefaultConfiguration() {
        JsonObject cfg = new JsonObject();
        JsonArray fields = new JsonArray();
        // The first entry fills this object, and every later entry gets a new JsonObject because
        // fields.add stores references.
        JsonObject obj = new JsonObject();
        //<editor-fold defaultstate="collapsed" desc="Layout Fields">
        obj.addProperty("label", "03 CODIGO DE PAGAMENTO");
        obj.addProperty("value", "QueRegfiscal.COD_PAG_GPS");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = null;
        obj = new JsonObject();
        obj.addProperty("label", "04 COMPETENCIA");
        obj.addProperty("value", "MES(VariaveisDinamicas.Referencia)+'/'+ANO(VariaveisDinamicas.Referencia)");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = null;
        obj = new JsonObject();
        obj.addProperty("label", "05 IDENTIFICADOR");
        obj.addProperty("value", "FormataTexto('99.999.999/9999-99;0', QueRegfiscal.CGC)");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = null;
        obj = new JsonObject();
        obj.addProperty("label", "06 VALOR DO INSS");
        // Stores field 06 as 'varCAMPO06' so that field 10 can read it; field 09 is stored the
        // same way as 'varCAMPO09'.
        obj.addProperty("value", "MemSetVar('varCAMPO06',VariaveisDinamicas.CAMPO06)");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = null;
        obj = new JsonObject();
        obj.addProperty("label", "07");
        // Fields 07, 08 and 12 keep an empty value, so they carry only a label.
        obj.addProperty("value", "");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = null;
        obj = new JsonObject();
        obj.addProperty("label", "08");
        obj.addProperty("value", "");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = null;
        obj = new JsonObject();
        obj.addProperty("label", "09 OUTRAS ENTIDADES");
        obj.addProperty("value", "MemSetVar('varCAMPO09',VariaveisDinamicas.CAMPO09)");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = null;
        obj = new JsonObject();
        obj.addProperty("label", "10 ATM / MULTA E JUROS");
        // Field 10 applies both the vlrjurosmultas and vlrmonetario percentages to fields 06 and
        // 09 and stores the total as 'CAMPO10'. For example, 1000 and 200 at 2 and 1 give 20 + 10
        // + 4 + 2 = 36.
        obj.addProperty("value", "MemSetVar('CAMPO10',((MemGetVar('varCAMPO06') * VariaveisDinamicas.vlrjurosmultas)/100) + ((MemGetVar('varCAMPO06') * VariaveisDinamicas.vlrmonetario)/100) + ((MemGetVar('varCAMPO09') * VariaveisDinamicas.vlrjurosmultas)/100) + ((MemGetVar('varCAMPO09') * VariaveisDinamicas.vlrmonetario)/100))");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = null;
        obj = new JsonObject();
        obj.addProperty("label", "11 TOTAL");
        // Field 11 reads CAMPO06 and CAMPO09 directly from VariaveisDinamicas and adds the stored
        // 'CAMPO10'. With the numbers above it gives 1236.
        obj.addProperty("value", "MemSetVar('varTOTAL', VariaveisDinamicas.CAMPO06 + VariaveisDinamicas.CAMPO09 + MemGetVar('CAMPO10'))");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = null;
        obj = new JsonObject();
        obj.addProperty("label", "12 AUTENTICACAO MECANICA");
        obj.addProperty("value", "");
        obj.addProperty("span", 1);
        fields.add(obj);
        //</editor-fold>
        cfg.add("gpsLayoutFields", fields);
        //<editor-fold defaultstate="collapsed" desc="Info Table">
        JsonObject info = new JsonObject();
        // razaoSocial, telefone and endereco hold field references, while the other keys hold
        // literal text.
        info.addProperty("titulo", "MINISTERIO DA PREVIDENCIA E ASSISTENCIA SOCIAL - MAPS");
        info.addProperty("subtitulo", "INSTITUTO NACIONAL DO SEGURO SOCIAL - INSS");
        info.addProperty("nomeGuia", "GUIA DA PREVIDENCIA SOCIAL - GPS");
        info.addProperty("titulo2", "01 Nome ou Razao Social/Fone/Endereco");
        info.addProperty("razaoSocial", "QueEmpresa.RAZAO_SOCIAL");
        info.addProperty("telefone", "QueEmpresa.TELEFONE");
        info.addProperty("endereco", "QueEmpresa.ENDERECO");
        info.addProperty("vencimento", "02 Vencimento (Uso exclusivo INSS)");
        info.addProperty("obs", "ATENCAO: E vedada a utilizacao de GPS para recolhimento de receita de valor inferior ao estipulado em Resolucao publicada pelo INSS. A receita que resultar valor inferior devera ser adicionada a contribuicao ou importancia correspondente nos meses subsequentes, ate que o total seja igual ou superior ao valor minimo fixado");
        //</editor-fold>
        obj = null;
        obj = new JsonObject();
        obj.addProperty("guiaBy", "E");
        obj.addProperty("empMode", "M");
        obj.addProperty("depGrau", 0);
        obj.addProperty("gpsTipFol", "N");
        // Gson stores a null passed to add as JsonNull, so dataRef, dataVenc and tipoRetencao
        // appear in the output with null values. Numeric defaults start at 0 and flags at false.
        obj.add("dataRef", null);
        obj.add("dataVenc", null);
        obj.addProperty("sobreReceita", false);
        obj.addProperty("vlrFat", 0);
        obj.addProperty("vlrAut", 0);
        obj.addProperty("atMonetaria", 0);
        obj.addProperty("juros", 0);
        // Each call creates new empty arrays, so changes made to one returned tree never reach
        // another.
        obj.add("empresas", new JsonArray());
        obj.add("departamentos", new JsonArray());
        obj.addProperty("inssRetido", false);
        obj.add("tipoRetencao", null);
        obj.addProperty("matrizCodRecolhimento", false);
        // The header texts sit inside the "gps" block, not at the top level of the result.
        obj.add("info", info);

        cfg.add("gps", obj);

        return cfg;
    }
}
