package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;

import com.google.gson.JsonObject;

/** Test data of issue 8: an active company with a department and a role, and an employee saved through FuncionariosSP. */
final class Svc8Data {

    private Svc8Data() {
    }

    static void empresa(int codEmp) throws Exception {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (:E, :N)", "E", codEmp, "N", "Empresa " + codEmp);
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (:E, 'S')", "E", codEmp);
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (:E, :N)", "E", codEmp, "N", "Pessoal " + codEmp);
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (:E, :N)", "E", codEmp, "N", "Analista " + codEmp);
    }

    /** Saves employee 1 of the company as the employee form does; answers the service's response. */
    static JsonObject funcionario(int codEmp, String nome, String cpf, String email) throws Throwable {
        return service("FuncionariosSP.saveCadastroFuncionario", "{\"operacao\": \"adicao\", \"persistOpt\": {\"CODFUNC\": 1, \"MATRICULA\": 1},"
                + " \"listaDpds\": [], \"funcionario\": {\"CODEMP\": " + codEmp + ", \"NOMEFUNC\": \"" + nome + "\", \"CPF\": \"" + cpf + "\","
                + " \"EMAIL\": \"" + email + "\", \"SEXO\": \"F\", \"DTNASC\": \"01/02/1990\", \"DTADM\": \"01/03/2020\", \"SITUACAO\": \"1\","
                + " \"VINCULO\": 10, \"CODCATEGESOCIAL\": 101, \"SALBASE\": \"3000\", \"CODDEP\": " + codEmp + ", \"CODCARGO\": " + codEmp + "}}");
    }
}
