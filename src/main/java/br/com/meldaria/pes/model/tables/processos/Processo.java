/*
 * Holds one process configuration: the request type, a title and four role sets (request, approve,
 * notice at opening and notice at conclusion). fromJson reads each set from an object of per-role
 * booleans. toJson writes every role back as true or false, plus the type code and the enum name.
 * The permission methods test set membership and answer false for a null role. The sets are final
 * EnumSets owned by the instance and filled only through read.
 */
package br.com.meldaria.pes.model.tables.processos;

import br.com.meldaria.pes.model.tables.processos.ProcessoManager.RequestType;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.EnumSet;
import java.util.Set;

/**
 * Configuração de um processo (tipo de requisição): quem pode solicitar, quem aprova e quem é
 * notificado na abertura e na conclusão. Guardado como JSON:
 * {"type":"V","title":"Férias","solicitar":{"Employee":true,...},"aprovar":{...},
 * "notificar":{...},"notificarConclusao":{...}}.
 */
public class Processo {

    /**
     * Public and reassigned by ProcessoManager after parsing. It is null when the JSON type is
     * missing or unknown.
     */
    public RequestType type;

    public String title;

    private final Set<EmployeeType> solicitar = EnumSet.noneOf(EmployeeType.class);

    private final Set<EmployeeType> aprovar = EnumSet.noneOf(EmployeeType.class);

    private final Set<EmployeeType> notificar = EnumSet.noneOf(EmployeeType.class);

    private final Set<EmployeeType> notificarConclusao = EnumSet.noneOf(EmployeeType.class);

    public Processo(RequestType type) {
        this.type = type;
        // The title defaults to the type's built-in title. fromJson overrides it when the JSON has
        // a non-null title.
        this.title = type == null ? "" : type.getTitle();
    }

    public static Processo fromJson(JsonObject json) {
        // The type goes through RequestType.parse, so "V" and "Ferias" give the same type.
        RequestType type = json.has("type") && !json.get("type").isJsonNull()
                ? RequestType.parse(json.get("type").getAsString()) : null;
        Processo proc = new Processo(type);
        if (json.has("title") && !json.get("title").isJsonNull())
            proc.title = json.get("title").getAsString();
        read(json, "solicitar", proc.solicitar);
        read(json, "aprovar", proc.aprovar);
        read(json, "notificar", proc.notificar);
        read(json, "notificarConclusao", proc.notificarConclusao);
        return proc;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type == null ? null : type.toString());
        // name is output only; fromJson never reads it.
        json.addProperty("name", type == null ? null : type.name());
        json.addProperty("title", title);
        json.add("solicitar", write(solicitar));
        json.add("aprovar", write(aprovar));
        json.add("notificar", write(notificar));
        json.add("notificarConclusao", write(notificarConclusao));
        return json;
    }

    public boolean podeSolicitar(EmployeeType empType) {
        return empType != null && solicitar.contains(empType);
    }

    public boolean podeAprovar(EmployeeType empType) {
        return empType != null && aprovar.contains(empType);
    }

    /** Notificação na abertura da requisição. */
    public boolean recebeNotificacao(EmployeeType empType) {
        return recebeNotificacao(empType, false);
    }

    /** Com conclusao true, a notificação da requisição concluída (status 2). */
    public boolean recebeNotificacao(EmployeeType empType, boolean conclusao) {
        if (empType == null)
            return false;
        // Example: with notificar {Leader} and notificarConclusao {DP}, a Leader is notified only
        // at opening and DP only at conclusion.
        return conclusao ? notificarConclusao.contains(empType) : notificar.contains(empType);
    }

    private static void read(JsonObject json, String key, Set<EmployeeType> target) {
        // Cleared first so the set reflects only this JSON. A missing key, or one whose value is
        // not an object, leaves the role set empty.
        target.clear();
        JsonElement element = json.get(key);
        if (element == null || !element.isJsonObject())
            return;
        for (EmployeeType empType : EmployeeType.values()) {
            JsonElement flag = element.getAsJsonObject().get(empType.name());
            // Only a true flag adds the role. A missing or JSON-null flag is skipped.
            if (flag != null && !flag.isJsonNull() && flag.getAsBoolean())
                target.add(empType);
        }
    }

    private static JsonObject write(Set<EmployeeType> source) {
        JsonObject json = new JsonObject();
        // Every role is written, so the saved form is explicit: a set holding only Employee
        // becomes {"Employee":true,"Leader":false,"DP":false}.
        for (EmployeeType empType : EmployeeType.values())
            json.addProperty(empType.name(), source.contains(empType));
        return json;
    }
}
