/*
 * Represents one timeline row and its PKS string of field:value pairs separated by |. setPks
 * splits that string into parallel field and value lists that the getters read. getAsJson splits
 * it again to build a PKS_VALUES object. The type selects which criteria values of an attached
 * TimelineFilterParams setSQLValues binds onto a NativeSql.
 */
package br.com.meldaria.pes.model.tables.DP;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TimelineItem {
    public int id;
    public String titulo;
    public String descricao;

    /**
     * Each type carries a short code that toString returns and parse reads back; getTypesQuery
     * compares these codes with the TIPO column.
     */
    public enum TimelineItemType{
        NADA(""),
        AuditoriaFolha("F"),
        AuditoriaMovimento("M"),
        AuditoriaEvento("E"),
        AuditoriaAcumuladosAno("AC"),
        Requisicao("R"),
        Mensagens("N"),
        Avisos("A"),
        AvisoseSocial("S");

        private final String value;
        private TimelineItemType(String value){
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

        /**
         * Maps a code back to its constant. The empty code of NADA and any unknown code throw the
         * exception returned by SKError.registry, and a null code throws NullPointerException.
         */
        public static TimelineItemType parse(String obj) throws Exception {
            if(obj.equals("F")) return AuditoriaFolha;
            if(obj.equals("M")) return AuditoriaMovimento;
            if(obj.equals("E")) return AuditoriaEvento;
            if(obj.equals("AC")) return AuditoriaAcumuladosAno;
            if(obj.equals("R")) return Requisicao;
            if(obj.equals("N")) return Mensagens;
            if(obj.equals("A")) return Avisos;
            if(obj.equals("S")) return AvisoseSocial;

            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00147", new Exception("Non parseble value"));
        }
    }

    public TimelineItemType type = TimelineItemType.NADA;
    public Timestamp dhCriada;
    public Boolean possibilidadeRecorrencia = false;
    public BigDecimal codUsu;
    public TimelineFilterParams filter;

    private String pks;
    private List<String> fields = new ArrayList<>();
    private List<String> values = new ArrayList<>();

    public TimelineItem(){}
    public TimelineItem(String pks){
        if(pks != null)
            setPks(pks);
    }
    /**
     * A null result set leaves the defaults; otherwise PKS must be non-null and TIPO a known code,
     * or setPks and setType throw.
     */
    public TimelineItem(ResultSet res) throws Exception {
        if(res == null) return;
        setPks(res.getString("PKS"));

        setType(res.getString("TIPO"));

        titulo = res.getString("TITULO");
        descricao = res.getString("DESCRICAO");
        dhCriada = res.getTimestamp("DHCRIACAO");
        codUsu = res.getBigDecimal("CODUSU");
        id = res.getInt("ID");
    }

    /**
     * Splits at | and then at the first : of each piece, merging repeated fields: A:10|B:1|B:2
     * gives fields [A, B] with values 10 and "1, 2". A piece without : makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public void setPks(String pks){
        this.pks = pks;
        String[] pks_list = pks.split("\\|");
        fields = new ArrayList<>();
        values = new ArrayList<>();

        for(String pk : pks_list){
            int idChar = pk.indexOf(":");
            String field = pk.substring(0,idChar);
            String value = pk.substring(idChar+1);

            if(fields.contains(field)){
                int id = fields.indexOf(field);
                String aux = values.get(id);
                values.set(id, aux+", "+value);
            }else{
                fields.add(field);
                values.add(value);
            }
        }
    }

    /**
     * Needs pks and dhCriada to be set, since both are dereferenced. Repeated fields become
     * arrays, so A:10|B:1|B:2 gives PKS_VALUES {A: "10", B: ["1", "2"]}.
     */
    public JsonObject getAsJson(){
        JsonObject json = new JsonObject();
        json.addProperty("ID", this.id);
        json.addProperty("TITULO", this.titulo);
        json.addProperty("DESCRICAO", this.descricao);
        json.addProperty("TIPO", this.type.toString());
        json.addProperty("PKS", this.pks);
        json.addProperty("DATE", this.dhCriada.toString());
        json.addProperty("CODUSU", this.codUsu);
        json.addProperty("POSSIBILIDADERECORRENCIA", this.possibilidadeRecorrencia);

        JsonObject pksObjs = new JsonObject();
        for(String pk : pks.split("\\|")){
            int idChar = pk.indexOf(":");
            String field = pk.substring(0,idChar);
            String value = pk.substring(idChar+1);

                if(!pksObjs.has(field)){
                    pksObjs.addProperty(field,value);
                }else{
                    JsonPrimitive nVal = new JsonPrimitive(value);
                    if(pksObjs.get(field).isJsonArray()){
                       pksObjs.getAsJsonArray(field).add(nVal);
                    }else{
                        // A second value replaces the single primitive with an array holding both
                        // values in order; later values are appended.
                        JsonPrimitive aux = pksObjs.getAsJsonPrimitive(field);
                        pksObjs.remove(field);
                        JsonArray array = new JsonArray();
                        array.add(aux);
                        array.add(nVal);
                        pksObjs.add(field, array);
                    }
                }
        }

        json.add("PKS_VALUES", pksObjs);

        return json;
    }

    public String getPks(){
        return this.pks;
    }

    public List<String> getFields(){return this.fields;}
    public List<String> getValues(){return this.values;}
    /**
     * A missing field gives zero; a merged value such as "1, 2" makes Long.parseLong throw
     * NumberFormatException.
     */
    public BigDecimal getValueAsBigDecimal(String field){
        if(fields.indexOf(field) == -1) return BigDecimal.ZERO;
        return BigDecimal.valueOf(Long.parseLong(values.get(fields.indexOf(field))));
    }
    public String getValueAsString(String field){
        if(fields.indexOf(field) == -1) return null;
        return values.get(fields.indexOf(field));
    }

    /**
     * Does nothing without a filter or when this type has no criteria values; otherwise binds each
     * value under its parameter name.
     */
    public void setSQLValues(NativeSql sql){
        if(filter == null || !filter.haveChildFields(type)) return;
        for (Map.Entry<String, Object> set: filter.getCriteriaValues(type).entrySet()){
            sql.setNamedParameter(set.getKey(), set.getValue());
        }
    }

    public void setType(String typeStr) throws Exception{
        this.type = TimelineItemType.parse(typeStr);
    }
}
