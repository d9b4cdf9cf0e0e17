/* Stand-in for the host platform's employee code helper: next employee code of a company (TFPFUN) and the
 * registration number (MATRICULA) by the company's GERAMATRICULA setting (TFPEMP). */
package br.com.meldaria.modelcore.folha.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.folha.repository.FuncionariosRepository;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class FuncionariosHelper {

    /** GERAMATRICULA values: N manual, S equal to the employee code, A next number of the company group. */
    public enum TipoGeracaoMatriculaEmpresa {
        GERACAO_MANUAL("N"),
        IGUAL_CODIGO_FUNCIONARIO("S"),
        SEQUENCIAL_AUTOMATICA("A");

        private final String value;

        TipoGeracaoMatriculaEmpresa(String value) {
            this.value = value;
        }

        public String toValue() {
            return value;
        }
    }

    public BigDecimal gerarCodFunc(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
        if (codEmp == null) {
            return null;
        }
        return number(jdbc, "SELECT COALESCE(MAX(CODFUNC), 0) + 1 FROM TFPFUN WHERE CODEMP = :CODEMP", codEmp);
    }

    /** Null when the company generates no number (manual or unset). */
    public BigDecimal gerarMatriculaFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal codCategEsocial)
            throws Exception {
        if (codEmp == null) {
            return null;
        }
        String tipo = new FuncionariosRepository().getConfigGeraMatricula(jdbc, codEmp);
        if (TipoGeracaoMatriculaEmpresa.IGUAL_CODIGO_FUNCIONARIO.toValue().equals(tipo)) {
            return codFunc;
        }
        if (TipoGeracaoMatriculaEmpresa.SEQUENCIAL_AUTOMATICA.toValue().equals(tipo)) {
            return number(jdbc, "SELECT COALESCE(MAX(MATRICULA), 0) + 1 FROM TFPFUN WHERE CODEMP IN "
                    + "(SELECT CODEMP FROM TSIEMP WHERE CODEMPMATRIZ = :CODEMP OR (CODEMP = :CODEMP AND CODEMPMATRIZ IS NULL))", codEmp);
        }
        return null;
    }

    /** Workers without an employment bond (eSocial categories from 200 on) need no registration number. */
    public boolean catEsocialNaoExigeMatricula(BigDecimal codCategEsocial) {
        return codCategEsocial != null && codCategEsocial.intValue() >= 200;
    }

    private static BigDecimal number(JdbcWrapper jdbc, String query, BigDecimal codEmp) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        try {
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", codEmp);
            try (ResultSet rs = sql.executeQuery()) {
                return rs.next() ? rs.getBigDecimal(1) : null;
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
    }
}
