/* Stand-in for the host platform's employee data checks: company, name and admission date are required, and
 * birth, admission and dismissal dates must be in order. */
package br.com.meldaria.modelcore.pessoal.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ValidacaoFuncionarioHelper {

    public static void valida(DynamicVO vo) throws Exception {
        valida(vo.asBigDecimal("CODEMP"), vo.asString("NOMEFUNC"), vo.asTimestamp("DTNASC"), vo.asTimestamp("DTADM"),
                vo.asTimestamp("DTDEM"));
    }

    /** The same checks on the employee as sent by the screen (JSON with the column names). */
    public static void valida(EntityFacade facade, JsonObject funcionario) throws Exception {
        valida(number(funcionario, "CODEMP"), text(funcionario, "NOMEFUNC"), date(funcionario, "DTNASC"),
                date(funcionario, "DTADM"), date(funcionario, "DTDEM"));
    }

    private static void valida(BigDecimal codEmp, String nome, Date dtNasc, Date dtAdm, Date dtDem) throws MGEModelException {
        if (codEmp == null) {
            throw new MGEModelException("Informe a empresa do funcionário.");
        }
        if (nome == null || nome.trim().isEmpty()) {
            throw new MGEModelException("Informe o nome do funcionário.");
        }
        if (dtAdm == null) {
            throw new MGEModelException("Informe a data de admissão do funcionário.");
        }
        if (dtNasc != null && !dtNasc.before(dtAdm)) {
            throw new MGEModelException("A data de nascimento deve ser anterior à data de admissão.");
        }
        if (dtDem != null && dtDem.before(dtAdm)) {
            throw new MGEModelException("A data de demissão não pode ser anterior à data de admissão.");
        }
    }

    private static JsonElement get(JsonObject json, String name) {
        JsonElement el = json == null ? null : json.get(name);
        return el == null || el.isJsonNull() || (el.isJsonPrimitive() && el.getAsString().trim().isEmpty()) ? null : el;
    }

    private static String text(JsonObject json, String name) {
        JsonElement el = get(json, name);
        return el == null ? null : el.getAsString();
    }

    private static BigDecimal number(JsonObject json, String name) {
        JsonElement el = get(json, name);
        return el == null ? null : new BigDecimal(el.getAsString().trim());
    }

    /** Dates come as dd/MM/yyyy, yyyy-MM-dd (optionally with time) or milliseconds. */
    private static Date date(JsonObject json, String name) throws MGEModelException {
        String s = text(json, name);
        if (s == null) {
            return null;
        }
        s = s.trim();
        try {
            if (s.matches("\\d{2}/\\d{2}/\\d{4}.*")) {
                return new SimpleDateFormat("dd/MM/yyyy").parse(s.substring(0, 10));
            }
            if (s.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(s.substring(0, 10));
            }
            return new Timestamp(Long.parseLong(s));
        } catch (Exception e) {
            throw new MGEModelException("Data inválida em " + name + ": " + s);
        }
    }
}
