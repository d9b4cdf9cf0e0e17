/*
 * Holds one employee's payroll summary header, built from a JDBC result row by fromResultSet and
 * then filled in further by setInfoTomador and the holiday-period setter. The gross salary is
 * gathered across rows: fromResultSet seeds salarioBrutoAux with the first SALBRUTO,
 * updateFromResultSet appends further distinct values from later rows the caller passes in, and
 * getSalarioBruto sums them. Several getters derive their result instead of returning the field:
 * the CPF is formatted on read, the proportional index falls back to one, and the situation
 * description comes from a fixed code table. The admission and dismissal checks need situacao to
 * be set first.
 */
package br.com.meldaria.pes.model.folha;

import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class CabecalhoRegistroResumo {
	
	private Integer codEmp;
	private Integer codEmpMatriz;
	private String nomeFantasia;
	private String cnpjEmpresa;
	private Integer codFunc;
	private String nome;
	private String cpf;
	private Integer codCargo;
	private String descrCargo;
	private Integer codDepartamento;
	private String descrDepartamento;
	private Integer codFuncao;
	private Integer codEvento;
	private String descrFuncao;
	private Integer situacao;
	private String descrSituacao;
	private Timestamp dataAdmissao;
	private BigDecimal salarioBase;
	private BigDecimal salarioBruto = BigDecimal.ZERO;
	/**
	 * Gross salary values collected from result rows. getSalarioBruto sums this list, so it is the
	 * source of the reported gross amount. It starts empty, so a bare instance reports zero.
	 */
	private List<BigDecimal> salarioBrutoAux = new ArrayList<BigDecimal>();
	private BigDecimal salarioLiquido;
	private Integer numDependenteIRRF;
	private Integer numDependenteSalarioFamilia;
	private Integer codigoParceiro;
	private String descrParceiro;
	private String cnpjParceiro;
	private Timestamp dataDemissao;
	private Timestamp dataAfastamento;
	private BigDecimal vinculo;
	private BigDecimal orderVinculo;
	private BigDecimal codRegFisEmp;
	private BigDecimal codRegFisDep;
	private String tipFolha;
	private String motivoDesligamento;
	/**
	 * Null until setInfoTomador supplies a value, and getIndiceProporcional reads null as one.
	 */
	private BigDecimal indiceProporcional;
	/**
	 * Holds the text built by setGozoDeFerias(List). There is no plain String setter, and
	 * hasGozoFerias tests this field for emptiness.
	 */
	private String gozoDeFerias;

	public String getMotivoDesligamento() {
		return motivoDesligamento;
	}

	public void setMotivoDesligamento(String motivoDesligamento) {
		this.motivoDesligamento = motivoDesligamento;
	}
	
	public String getTipFolha() {
		return tipFolha;
	}
	public void setTipFolha(String tipFolha) {
		this.tipFolha = tipFolha;
	}
	public BigDecimal getCodRegFisEmp() {
		return codRegFisEmp;
	}
	public void setCodRegFisEmp(BigDecimal codRegFisEmp) {
		this.codRegFisEmp = codRegFisEmp;
	}
	public BigDecimal getCodRegFisDep() {
		return codRegFisDep;
	}
	public void setCodRegFisDep(BigDecimal codRegFisDep) {
		this.codRegFisDep = codRegFisDep;
	}
	public BigDecimal getVinculo() {
		return vinculo;
	}
	public void setVinculo(BigDecimal vinculo) {
		this.vinculo = vinculo;
	}
	public BigDecimal getSalarioBruto() {
		// Sums each value in salarioBrutoAux starting from zero, so an empty list gives zero.
		// Example: values 1000.00 and 250.50 give 1250.50. The local variable shadows the field of
		// the same name.
		BigDecimal salarioBruto = BigDecimal.ZERO;
		for (BigDecimal sal : salarioBrutoAux) {
			salarioBruto = salarioBruto.add(sal);
		}
		return salarioBruto;
	}
	public void setSalarioBruto(BigDecimal salarioBruto) {
		this.salarioBruto = salarioBruto;
	}
	public List<BigDecimal> getSalarioBrutoAux() {
		return salarioBrutoAux;
	}
	/**
	 * Replaces the list as a whole, so later appends by fromResultSet or updateFromResultSet go
	 * into the list passed here.
	 */
	public void setSalarioBrutoAux(List<BigDecimal> salarioBrutoAux) {
		this.salarioBrutoAux = salarioBrutoAux;
	}

	public BigDecimal getSalarioLiquido() {
		return salarioLiquido;
	}
	public void setSalarioLiquido(BigDecimal salarioLiquido) {
		this.salarioLiquido = salarioLiquido;
	}
	public Timestamp getDataAfastamento() {
		return dataAfastamento;
	}
	public void setDataAfastamento(Timestamp dataAfastamento) {
		this.dataAfastamento = dataAfastamento;
	}
	public Timestamp getDataDemissao() {
		return dataDemissao;
	}
	public void setDataDemissao(Timestamp dataDemissao) {
		this.dataDemissao = dataDemissao;
	}
	public Integer getCodEmp() {
		return codEmp;
	}
	public void setCodEmp(Integer codEmp) {
		this.codEmp = codEmp;
	}
	public Integer getCodFunc() {
		return codFunc;
	}
	public void setCodFunc(Integer codFunc) {
		this.codFunc = codFunc;
	}
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public String getCpf() {
		// The raw value is stored as given, StringUtils.formataCgcCpf is applied on every read,
		// and null passes through unformatted.
		if (cpf != null) {
			return StringUtils.formataCgcCpf(cpf);
		}
		return cpf;
	}
	public void setCpf(String cpf) {
		this.cpf = cpf;
	}
	public Integer getCodCargo() {
		return codCargo;
	}
	public void setCodCargo(Integer codCargo) {
		this.codCargo = codCargo;
	}
	public String getDescrCargo() {
		return descrCargo;
	}
	public void setDescrCargo(String descrCargo) {
		this.descrCargo = descrCargo;
	}
	public Integer getCodDepartamento() {
		return codDepartamento;
	}
	public void setCodDepartamento(Integer codDepartamento) {
		this.codDepartamento = codDepartamento;
	}
	public String getDescrDepartamento() {
		return descrDepartamento;
	}
	public void setDescrDepartamento(String descrDepartamento) {
		this.descrDepartamento = descrDepartamento;
	}
	public Integer getCodFuncao() {
		return codFuncao;
	}
	public void setCodFuncao(Integer codFuncao) {
		this.codFuncao = codFuncao;
	}
	public String getDescrFuncao() {
		return descrFuncao;
	}
	public void setDescrFuncao(String descrFuncao) {
		this.descrFuncao = descrFuncao;
	}
	public Integer getSituacao() {
		return situacao;
	}
	public void setSituacao(Integer situacao) {
		this.situacao = situacao;
	}
	public String getDescrSituacao() {
		return descrSituacao;
	}
	public void setDescrSituacao(String descrSituacao) {
		this.descrSituacao = descrSituacao;
	}
	public Timestamp getDataAdmissao() {
		return dataAdmissao;
	}
	public void setDataAdmissao(Timestamp dataAdmissao) {
		this.dataAdmissao = dataAdmissao;
	}
	public BigDecimal getSalarioBase() {
		return salarioBase;
	}
	public void setSalarioBase(BigDecimal salarioBase) {
		this.salarioBase = salarioBase;
	}
	public Integer getNumDependenteIRRF() {
		return numDependenteIRRF;
	}
	public void setNumDependenteIRRF(Integer numDependenteIRRF) {
		this.numDependenteIRRF = numDependenteIRRF;
	}
	public Integer getNumDependenteSalarioFamilia() {
		return numDependenteSalarioFamilia;
	}
	public void setNumDependenteSalarioFamilia(Integer numDependenteSalarioFamilia) {
		this.numDependenteSalarioFamilia = numDependenteSalarioFamilia;
	}
	public Integer getCodigoParceiro() {
		return codigoParceiro;
	}
	public void setCodigoParceiro(Integer codigoParceiro) {
		this.codigoParceiro = codigoParceiro;
	}

	public String getDescrParceiro() {
		return descrParceiro;
	}
	public void setDescrParceiro(String descrParceiro) {
		this.descrParceiro = descrParceiro;
	}

	public Integer getCodEmpMatriz() {
		return codEmpMatriz;
	}
	public void setCodEmpMatriz(Integer codEmpMatriz) {
		this.codEmpMatriz = codEmpMatriz;
	}
	
	public BigDecimal getOrderVinculo() {
		return orderVinculo;
	}
	public void setOrderVinculo(BigDecimal orderVinculo) {
		this.orderVinculo = orderVinculo;
	}

	public BigDecimal getIndiceProporcional() {
		// Falls back to BigDecimal.ONE when no index has been set, including when setInfoTomador
		// was never called or the tomador gave null.
		return indiceProporcional == null ? BigDecimal.ONE : indiceProporcional;
	}

	public void setIndiceProporcional(BigDecimal indiceProporcional) {
		this.indiceProporcional = indiceProporcional;
	}

	public boolean hasGozoFerias() {
		return StringUtils.isNotEmpty(gozoDeFerias);
	}

	public String getGozoDeFerias() {
		return gozoDeFerias;
	}

	public String getNomeFantasia() {
		return nomeFantasia;
	}

	public void setNomeFantasia(String nomeFantasia) {
		this.nomeFantasia = nomeFantasia;
	}

	public String getCnpjEmpresa() {
		return cnpjEmpresa;
	}

	public void setCnpjEmpresa(String cnpjEmpresa) {
		this.cnpjEmpresa = cnpjEmpresa;
	}

	public String getCnpjParceiro() {
		return cnpjParceiro;
	}

	public void setCnpjParceiro(String cnpjParceiro) {
		this.cnpjParceiro = cnpjParceiro;
	}

	public Integer getCodEvento() {
		return codEvento;
	}

	public void setCodEvento(Integer codEvento) {
		this.codEvento = codEvento;
	}

	public void updateFromResultSet(ResultSet rs) throws SQLException {
		// Adds SALBRUTO from the current row only if an equal value is not already in the list.
		// Two rows that both carry 1500.00 therefore count once, while 1500.00 and 300.00 both
		// count. BigDecimal.equals is scale-sensitive, so 1500.0 and 1500.00 are treated as
		// different and both are kept.
		if (!salarioBrutoAux.contains(rs.getBigDecimal("SALBRUTO"))) {
			salarioBrutoAux.add(rs.getBigDecimal("SALBRUTO"));
		}
 	}
	
	public static CabecalhoRegistroResumo fromResultSet(ResultSet rs) throws SQLException {
		
		// Reads only the row the cursor is on, so the caller must position it first. JDBC getInt
		// returns 0 for SQL NULL, which means missing integer columns become 0 rather than null,
		// and a null SITUACAO gets the code 0 description.
		CabecalhoRegistroResumo cabecalho = new CabecalhoRegistroResumo();
		cabecalho.setCodEmp(rs.getInt("CODEMP"));
		cabecalho.setCodEmpMatriz(rs.getInt("CODEMPMATRIZ"));
		cabecalho.setCnpjEmpresa(rs.getString("CGC"));
		cabecalho.setNomeFantasia(rs.getString("NOMEFANTASIA"));
		cabecalho.setCodFunc(rs.getInt("CODFUNC"));
		cabecalho.setNome(rs.getString("NOMEFUNC"));
		cabecalho.setCpf(rs.getString("CPF"));
		cabecalho.setCodCargo(rs.getInt("CODCARGO"));
		cabecalho.setDescrCargo(rs.getString("DESCRCARGO"));
		cabecalho.setCodDepartamento(rs.getInt("CODDEP"));
		cabecalho.setDescrDepartamento(rs.getString("DESCRDEP"));
		cabecalho.setCodFuncao(rs.getInt("CODFUNCAO"));
		cabecalho.setDescrFuncao(rs.getString("DESCRFUNCAO"));
		cabecalho.setSituacao(rs.getInt("SITUACAO"));
		cabecalho.setDescrSituacao(getDescricaoSituacao(rs.getInt("SITUACAO")));
		cabecalho.setDataAdmissao(rs.getTimestamp("DTADM"));
		cabecalho.setSalarioBase(rs.getBigDecimal("SALBASE"));
		cabecalho.setSalarioBruto(rs.getBigDecimal("SALBRUTO"));
		// Seeds the accumulation list with this row's gross value so that updateFromResultSet can
		// skip the same amount on later rows. The setSalarioBruto call above does not affect what
		// getSalarioBruto returns.
		cabecalho.getSalarioBrutoAux().add(rs.getBigDecimal("SALBRUTO"));
		cabecalho.setSalarioLiquido(rs.getBigDecimal("SALLIQ"));
		cabecalho.setDataDemissao(rs.getTimestamp("DTDEM"));
		cabecalho.setDataAfastamento(rs.getTimestamp("DTAFASTAMENTO"));
		cabecalho.setVinculo(rs.getBigDecimal("VINCULO"));
		cabecalho.setOrderVinculo(rs.getBigDecimal("ORDERVINCULO"));
		cabecalho.setCodRegFisEmp(rs.getBigDecimal("CODREGFISEMP"));
		cabecalho.setCodRegFisDep(rs.getBigDecimal("CODREGFISDEP"));
		cabecalho.setTipFolha(rs.getString("TIPFOLHA"));
		cabecalho.setNumDependenteIRRF(rs.getInt("DEPENDIRF"));
		cabecalho.setNumDependenteSalarioFamilia(rs.getInt("SALFAM"));
		cabecalho.setMotivoDesligamento(rs.getString("MOTIVO_DESLIGAMENTO"));
		cabecalho.setCodEvento(rs.getInt("CODEVENTO"));

		return cabecalho;
	}
	
	public boolean isFuncDemitido(Timestamp dataRef) {
		// Unboxes situacao, so it must be non-null, and fromResultSet always sets it. Returns true
		// only for situacao 0 when the TimeUtils comparison of dataRef with dataDemissao holds.
		// Any other code returns false without checking the dates.
		if (situacao == 0 && (TimeUtils.compareDatesEqualsYearMonth(dataRef, this.dataDemissao))) {
			return true;
		}
		return false;
	}

	public boolean isFuncAdmitido(Timestamp dataRef) {
		// Same pattern as isFuncDemitido, but for situacao 1 against dataAdmissao.
		if (situacao == 1 && (TimeUtils.compareDatesEqualsYearMonth(dataRef, this.dataAdmissao))) {
			return true;
		}
		return false;
	}
	
	public boolean isFuncAfastado() {
		// Depends only on dataAfastamento being non-null, not on situacao, so codes 2 to 6 with no
		// date still return false.
		if (this.dataAfastamento != null) {
			return true;
		}
		return false;
	}

	private static String getDescricaoSituacao(Integer codSituacao) {
		
		String descrSituacao = "";
		// Codes 0 to 9 map to fixed Portuguese labels, and any other code yields an empty string
		// rather than null. The switch unboxes the Integer, so null would throw, but fromResultSet
		// passes the primitive result of getInt.
		switch (codSituacao) {
		case 0:
			descrSituacao = "Demitido";
			break;
		case 1:
			descrSituacao = "Atividade normal";
			break;
		case 2:
			descrSituacao = "Afastado sem remuneração";
			break;
		case 3:
			descrSituacao = "Afastado por acidente de trabalho";
			break;
		case 4:
			descrSituacao = "Afastado para serviço militar";
			break;
		case 5:
			descrSituacao = "Afastado por licença gestante";
			break;
		case 6:
			descrSituacao = "Afastado por doença acima de 15 dias";
			break;
		case 7:
			descrSituacao = "Outros";
			break;
		case 8:
			descrSituacao = "Transferido";
			break;
		case 9:
			descrSituacao = "Aposentadoria por Invalidez";
			break;
		default:
			descrSituacao = "";
			break;
		}
		
		return descrSituacao;
	}

	public void setInfoTomador(ResumoFolhaTomador tomador) {
		// A null tomador leaves the partner fields and the proportional index untouched.
		if (tomador == null) return;

		// tomador.getCodParc() must be non-null, because intValue is called on it directly.
		this.setCodigoParceiro(tomador.getCodParc().intValue());
		this.setDescrParceiro(tomador.getNomeParc());
		this.setIndiceProporcional(tomador.getIndiceProporcional());
		this.setCnpjParceiro(tomador.getCnpj());
	}

	public void setGozoDeFerias(List<Pair> listGozosFerias) {
		// A null or empty list returns early and keeps any text set before.
		if (listGozosFerias == null || listGozosFerias.isEmpty()) return;

		StringBuilder periodoGozo = new StringBuilder();
		for (Pair periodo : listGozosFerias) {
			periodoGozo.append(TimeUtils.formataDDMMYYYY(periodo.getFirst()));
			periodoGozo.append(" - ");
			periodoGozo.append(TimeUtils.formataDDMMYYYY(periodo.getSecond()));
			periodoGozo.append(" | ");
		}
		// Removes only the last pipe and keeps the spaces around it. Example: pairs (A,B) and
		// (C,D) build "A - B | C - D | " and end as "A - B | C - D  ", with two trailing spaces.
		this.gozoDeFerias = periodoGozo.deleteCharAt(periodoGozo.lastIndexOf("|")).toString();
	}
}
