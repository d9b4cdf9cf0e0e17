/*
 * Collects accounting errors for a company and employee, optionally tied to one event, and turns
 * them into a JSON array for reporting. temErros tells whether at least one error was added.
 */
package br.com.meldaria.pes.model.contabil;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CTBError {
    /**
     * Public and mutable; entries keep insertion order, and duplicates are kept.
     */
    public List<ErrorData> erros = new ArrayList<>();

    public static class ErrorData {
        public BigDecimal codFunc;
        public BigDecimal codEmp;
        public BigDecimal codEve;
        public String message;

        public ErrorData(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codEve, String message) {
            this.codFunc = codFunc;
            this.codEmp = codEmp;
            this.codEve = codEve;
            this.message = message;
        }
    }

    public void add(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codEve, String message) {
        erros.add(new ErrorData(codEmp, codFunc, codEve, message));
    }

    /**
     * Records an error not tied to a single event, so codEve is stored as null.
     */
    public void add(BigDecimal codEmp, BigDecimal codFunc, String message) {
        add(codEmp, codFunc, null, message);
    }

    public boolean temErros() {
        return erros.size() > 0;
    }

    public JsonArray toJsonArray() {
        // codEve is not written, and a null codEmp or codFunc becomes JSON null. For example,
        // add(1, 10, "x") yields {"codEmp":1,"codFunc":10,"message":"x"}.
        JsonArray errs = new JsonArray();
        for(ErrorData error : erros) {
            JsonObject er = new JsonObject();
            er.addProperty("codEmp", error.codEmp);
            er.addProperty("codFunc", error.codFunc);
            er.addProperty("message", error.message);
            errs.add(er);
        }
        return errs;
    }


}
