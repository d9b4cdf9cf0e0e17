/*
 * Loads the fiscal registry from sql/queRegFiscal.sql for one reference date. A constructor flag
 * decides whether the registry is reached through the company (TFPEMP) or through a department
 * (TFPDEP). The query shape and its first CODIGO binding are fixed in initNativeSql. Afterwards
 * only setCodDep can rebind CODIGO, and only in department mode. getKey combines company,
 * department and reference, so each department gets its own key.
 */
package br.com.meldaria.pes.model.folha.reviewed.providers;

import br.com.meldaria.pes.model.folha.BibliotecaFolha;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class RegistroFiscalProvider extends InMemoryCalculoProvider {

  private String payrollKey;
  BigDecimal codDep;
  BigDecimal codEmp;
  Timestamp referencia;
  boolean registroFiscalNaEmpresa;

  public RegistroFiscalProvider(String payrollKey, BigDecimal codEmp, Timestamp referencia, boolean registroFiscalNaEmpresa) {
    this.codEmp = codEmp;
    this.referencia = referencia;
    this.registroFiscalNaEmpresa = registroFiscalNaEmpresa;
    // The department starts at -2, so the key and the initial department-mode query use -2 until
    // setCodDep is called.
    this.codDep = BigDecimal.valueOf(-2);
    this.payrollKey = payrollKey;
  }

  @Override
  public void initNativeSql() throws Exception {
    if (sql != null) {
      closeNativeSql();
    }
    sql = BibliotecaFolha.buildSQL("sql/queRegFiscal.sql");
    if (registroFiscalNaEmpresa) {
      // Both branches bind the same CODIGO parameter; setCodDep rebinds it only in department
      // mode.
      sql.replaceSQLComment("CHAVE", "INNER JOIN TFPEMP EMP ON FIS.CODREGFIS = EMP.CODREGFIS WHERE EMP.CODEMP = :CODIGO");
      sql.setNamedParameter("CODIGO", codEmp);
    } else {
      sql.replaceSQLComment("CHAVE", "INNER JOIN TFPDEP DEP ON FIS.CODREGFIS = DEP.CODREGFIS WHERE DEP.CODDEP = :CODIGO");
      sql.setNamedParameter("CODIGO", codDep);
    }
    sql.setReuseStatements(true);
    sql.setNamedParameter("REFERENCIA", referencia);
  }

  @Override
  protected Object getKey() {
    // For example, codEmp 1 with the initial department gives "1;-2;" followed by the referencia
    // text.
    return "" + codEmp + ";" + codDep + ";" + referencia;
  }

  @Override
  public String getProviderName() {
    return "queRegFiscal";
  }

  @Override
  void releaseResourcesLocal() {
    codDep = null;
  }

  @Override
  public String getPayrollKey() {
    return payrollKey;
  }

  public void setCodDep(BigDecimal codDep) {
    this.codDep = codDep;
    if (sql != null && !registroFiscalNaEmpresa) {
      sql.setNamedParameter("CODIGO", this.codDep);
    }
  }

  public boolean isCodDep(BigDecimal codDep) {
    // compareTo ignores scale, so 5 and 5.00 match.
    return this.codDep.compareTo(codDep) == 0;
  }


}
