package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.dao.H2Database;

import java.sql.PreparedStatement;

/** Test rows of the D to G services, stored by parameterised inserts. */
final class Svc10Data {

    private Svc10Data() {
    }

    static void insert(String sql, Object... values) throws Exception {
        try (PreparedStatement ps = H2Database.connection().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /** An active payroll company with its registration row. */
    static void empresa(int codEmp, String nome) throws Exception {
        insert("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CODEMPMATRIZ) VALUES (?, ?, ?)", codEmp, nome, codEmp);
        insert("INSERT INTO TFPEMP (CODEMP, ATIVO, USADOESOCIAL, DIAAPURAPONTO) VALUES (?, 'S', 'S', 1)", codEmp);
    }
}
