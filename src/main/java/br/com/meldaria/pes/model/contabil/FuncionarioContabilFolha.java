/*
 * Holds one employee's payroll accounting attributes as plain mutable fields behind getters and
 * setters, with no logic, validation or defaults. Every field is therefore null until its setter
 * runs, and each getter returns exactly the reference last stored.
 */
package br.com.meldaria.pes.model.contabil;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * equals and hashCode are not overridden, so two instances with the same codes still compare as
 * different objects.
 */
public class FuncionarioContabilFolha {
  /**
   * The codes are BigDecimal, so comparing two of them with equals also compares scale: 5 and 5.0
   * differ, while compareTo treats them as equal.
   */
  private BigDecimal codEmp;
  
  private BigDecimal codFunc;
  
  private String nomeFunc;
  
  /**
   * Timestamps are stored by reference and java.sql.Timestamp is mutable, so a caller that changes
   * the passed object also changes what getDataAdm or getDataDem returns.
   */
  private Timestamp dataAdm;
  
  private Timestamp dataDem;
  
  /**
   * Kept as a String while most codes here are BigDecimal; no format or allowed value is enforced.
   */
  private String tipFolha; 
  
  private BigDecimal tipSal;
  
  private BigDecimal salLiq; 
  
  /**
   * salbase and salbaseCPU are separate values; neither setter derives one from the other.
   */
  private BigDecimal salbase; 
  
  private BigDecimal salbaseCPU; 
  
  private BigDecimal horasSem;
  
  private BigDecimal sequencia; 
  
  private BigDecimal codDep;
  
  private BigDecimal codCenCusEmp;
  
  private BigDecimal codCenCusDep;
  
  private BigDecimal codRegFisEmp;
  
  private BigDecimal codRegFisDep;
  
  private BigDecimal codParc;
  
  private BigDecimal codGrupoCtbz;  
  
  private BigDecimal vinculo; 
  
  private BigDecimal codEmpCtb;
  
  private BigDecimal codCategoriaESocial;

  private BigDecimal codLtr; 
  
  private BigDecimal codRegFisLtr;

  /**
   * Stored as a String like tipFolha; the class never interprets the content of either flag.
   */
  private String provisaoFerias;

  private String provisaoDecimoTerceiro;

  private BigDecimal diasFerias;

  private BigDecimal compSalario;

  private BigDecimal situacao;

  
  public BigDecimal getCodEmp() {
    return this.codEmp;
  }
  
  public void setCodEmp(BigDecimal codEmp) {
    this.codEmp = codEmp;
  }
  
  public BigDecimal getCodFunc() {
    return this.codFunc;
  }
  
  public void setCodFunc(BigDecimal codFunc) {
    this.codFunc = codFunc;
  }
  
  public String getNomeFunc() {
    return this.nomeFunc;
  }
  
  public void setNomeFunc(String nomeFunc) {
    this.nomeFunc = nomeFunc;
  }
  
  public Timestamp getDataAdm() {
    return this.dataAdm;
  }
  
  public void setDataAdm(Timestamp dataAdm) {
    this.dataAdm = dataAdm;
  }
  
  public Timestamp getDataDem() {
    return this.dataDem;
  }
  
  public void setDataDem(Timestamp dataDem) {
    this.dataDem = dataDem;
  }
  
  public String getTipFolha() {
    return this.tipFolha;
  }
  
  public void setTipFolha(String tipFolha) {
    this.tipFolha = tipFolha;
  }
  
  public BigDecimal getTipSal() {
    return this.tipSal;
  }
  
  public void setTipSal(BigDecimal tipSal) {
    this.tipSal = tipSal;
  }
  
  public BigDecimal getSalLiq() {
    return this.salLiq;
  }
  
  public void setSalLiq(BigDecimal salLiq) {
    this.salLiq = salLiq;
  }
  
  /**
   * The getter and setter spell the property differently (getSalBase, setSalbase), so code that
   * finds accessors by name must use both spellings.
   */
  public BigDecimal getSalBase() {
    return this.salbase;
  }
  
  public void setSalbase(BigDecimal salbase) {
    this.salbase = salbase;
  }
  
  /**
   * Same spelling split as the base salary pair: getSalBaseCPU against setSalbaseCPU.
   */
  public BigDecimal getSalBaseCPU() {
    return this.salbaseCPU;
  }
  
  public void setSalbaseCPU(BigDecimal salbaseCPU) {
    this.salbaseCPU = salbaseCPU;
  }

  public BigDecimal getHorasSem() {
    return this.horasSem;
  }

  public void setHorasSem(BigDecimal horasSem) {
    this.horasSem = horasSem;
  }
  
  public BigDecimal getSequencia() {
    return this.sequencia;
  }
  
  public void setSequencia(BigDecimal sequencia) {
    this.sequencia = sequencia;
  }

  public BigDecimal getCodDep() {
    return this.codDep;
  }
  
  public void setCodDep(BigDecimal codDep) {
    this.codDep = codDep;
  }
  
  public BigDecimal getCodCenCusEmp() {
    return this.codCenCusEmp;
  }
  
  public void setCodCenCusEmp(BigDecimal codCenCusEmp) {
    this.codCenCusEmp = codCenCusEmp;
  }
  
  public BigDecimal getCodCenCusDep() {
    return this.codCenCusDep;
  }
  
  public void setCodCenCusDep(BigDecimal codCenCusDep) {
    this.codCenCusDep = codCenCusDep;
  }
  
  public BigDecimal getCodRegFisEmp() {
    return this.codRegFisEmp;
  }
  
  public void setCodRegFisEmp(BigDecimal codRegFisEmp) {
    this.codRegFisEmp = codRegFisEmp;
  }
  
  
  public BigDecimal getCodRegFisDep() {
    return this.codRegFisDep;
  }
  
  public void setCodRegFisDep(BigDecimal codRegFisDep) {
    this.codRegFisDep = codRegFisDep;
  }
  
  public BigDecimal getCodParc() {
    return this.codParc;
  }
  
  public void setCodParc(BigDecimal codParc) {
    this.codParc = codParc;
  }
  
  public BigDecimal getCodGrupoCtbz() {
    return this.codGrupoCtbz;
  }
  
  public void setCodGrupoCtbz(BigDecimal codGrupoCtbz) {
    this.codGrupoCtbz = codGrupoCtbz;
  }
  
  public BigDecimal getVinculo() {
    return this.vinculo;
  }
  
  public void setVinculo(BigDecimal vinculo) {
    this.vinculo = vinculo;
  }
  
  public BigDecimal getCodEmpCtb() {
    return this.codEmpCtb;
  }
  
  public void setCodEmpCtb(BigDecimal codEmpCtb) {
    this.codEmpCtb = codEmpCtb;
  }

  public BigDecimal getCodCategoriaESocial() {
    return codCategoriaESocial;
  }

  public void setCodCategoriaESocial(BigDecimal codCategoriaESocial) {
    this.codCategoriaESocial = codCategoriaESocial;
  }

    public BigDecimal getCodLtr() {
      return this.codLtr;
    }
    
    public void setCodLtr(BigDecimal codLtr) {
      this.codLtr = codLtr;
    }
    
    
    public BigDecimal getCodRegFisLtr() {
      return this.codRegFisLtr;
    }
    
    public void setCodRegFisLtr(BigDecimal codRegFisLtr) {
      this.codRegFisLtr = codRegFisLtr;
    }

    
    public String getProvisaoFerias() {
      return this.provisaoFerias;
    }
    
    public void setProvisaoFerias(String provisaoFerias) {
      this.provisaoFerias = provisaoFerias;
    }

    public String getProvisaoDecimoTerceiro() {
      return this.provisaoDecimoTerceiro;
    }

    public void setProvisaoDecimoTerceiro(String provisaoDecimoTerceiro) {
      this.provisaoDecimoTerceiro = provisaoDecimoTerceiro;
    }

    public void setDiasFerias(BigDecimal diasFerias) {
      this.diasFerias = diasFerias;
    }

    public BigDecimal getDiasFerias() {
      return diasFerias;
    }

  public void setCompSalario(BigDecimal compSalario) {
    this.compSalario = compSalario;
  }

  public BigDecimal getCompSalario() {
    return compSalario;
  }

  public void setSituacao(BigDecimal situacao) {
    this.situacao = situacao;
  }

  public BigDecimal getSituacao() {
    return this.situacao;
  }
}
