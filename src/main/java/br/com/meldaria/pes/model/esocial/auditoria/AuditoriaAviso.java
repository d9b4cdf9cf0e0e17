/*
 * Catalogs the eSocial audit warnings. Each constant ties a numeric code to a set of event codes
 * and to the AuditoriaEsocial subclass that checks it, and flags whether its results are kept per
 * reference date. newInstace creates the rule object and binds the constant to it, and
 * AuditoriaEsocial reads code, events and flag back through that binding. buscarPorCodigo maps a
 * stored code back to its constant.
 */
package br.com.meldaria.pes.model.esocial.auditoria;

import br.com.meldaria.pes.model.esocial.auditoria.regras.AlteracaoPosteriorDemissao;
import br.com.meldaria.pes.model.esocial.auditoria.regras.CadastrosEnderecoSemLogradouro;
import br.com.meldaria.pes.model.esocial.auditoria.regras.CargaHorariaSemTipoJornadaHorarioNoturno;
import br.com.meldaria.pes.model.esocial.auditoria.regras.CidadesSemMunicipioFiscal;
import br.com.meldaria.pes.model.esocial.auditoria.regras.DependentesIrrfSemCpf;
import br.com.meldaria.pes.model.esocial.auditoria.regras.EventoBaseLiquidaNaoCompoeEsocial;
import br.com.meldaria.pes.model.esocial.auditoria.regras.Eventos178baseINSSsemCnpjInformado;
import br.com.meldaria.pes.model.esocial.auditoria.regras.FolhaCalculadaSemEnvio2200;
import br.com.meldaria.pes.model.esocial.auditoria.regras.FolhaDivergenciaDataPagamento;
import br.com.meldaria.pes.model.esocial.auditoria.regras.FolhaIncidenciaIRRFDesatualizada;
import br.com.meldaria.pes.model.esocial.auditoria.regras.FolhasNaoLiberadasEnvioEsocial;
import br.com.meldaria.pes.model.esocial.auditoria.regras.FuncionarioCpfInvalido;
import br.com.meldaria.pes.model.esocial.auditoria.regras.FuncionarioNacionalidadeNaoInformada;
import br.com.meldaria.pes.model.esocial.auditoria.regras.FuncionariosPaisNascimentoExtinto;
import br.com.meldaria.pes.model.esocial.auditoria.regras.FuncionariosPaisNascimentoInvalido;
import br.com.meldaria.pes.model.esocial.auditoria.regras.FuncionariosPaisNaturalidadeExtinto;
import br.com.meldaria.pes.model.esocial.auditoria.regras.FuncionariosPaisResidenciaExtinto;
import br.com.meldaria.pes.model.esocial.auditoria.regras.FuncionariosSemDeficienciaInformada;
import br.com.meldaria.pes.model.esocial.auditoria.regras.FuncionariosSemMatricula;
import br.com.meldaria.pes.model.esocial.auditoria.regras.FuncionariosSemNivelInstrucao;
import br.com.meldaria.pes.model.esocial.auditoria.regras.FuncionariosSemRegimeJornada;
import br.com.meldaria.pes.model.esocial.auditoria.regras.FuncionariosTamanhoNomeInvalido;
import br.com.meldaria.pes.model.esocial.auditoria.regras.TrabalhadorTemporarioInscricaoInvalida;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum AuditoriaAviso {
	/**
	 * Arguments are code, comma-separated event codes with no spaces, and rule class. The codes
	 * are not contiguous (5 and 21 are absent), so look a constant up with buscarPorCodigo, not by
	 * position.
	 */
	ENDERECO_SEM_LOGRADOURO(1, "S-2200", CadastrosEnderecoSemLogradouro.class),
	CIDADE_SEM_MUNICIPIO(2, "S-2200", CidadesSemMunicipioFiscal.class),
	EVENTO_BASE_LIQUIDA_NAO_COMPOE_ESOCIAL(3, "S-1010", EventoBaseLiquidaNaoCompoeEsocial.class),
	DEPENDENTE_IRRF_SEM_CPF(4, "S-2200,S-2205,S-2300", DependentesIrrfSemCpf.class),
	FUNCIONARIO_CPF_INVALIDO(6, "S-2200", FuncionarioCpfInvalido.class),
	FUNCIONARIO_NACIONALIDADE_NAO_INFORMADA(7, "S-2200", FuncionarioNacionalidadeNaoInformada.class),
	FUNCIONARIO_PAIS_NASCIMENTO_INVALIDO(8, "S-2200,S-2300", FuncionariosPaisNascimentoInvalido.class),
	FUNCIONARIO_SEM_MATRICULA(9, "S-2200,S-2300", FuncionariosSemMatricula.class),
	FUNCIONARIO_SEM_REGIME_JORNADA(10, "S-2200", FuncionariosSemRegimeJornada.class),
	FUNCIONARIO_SEM_NIVEL_INSTRUCAO(11, "S-2200,S-2300", FuncionariosSemNivelInstrucao.class),
	FUNCIONARIO_SEM_DEFICIENCIA_INFORMADA(12, "S-2200,S-2300", FuncionariosSemDeficienciaInformada.class),
	TRABALHADOR_TEMPORARIO_INSCRICAO_INVALIDA(13,  "S-2200", TrabalhadorTemporarioInscricaoInvalida.class), 
    /**
     * A fourth argument of true marks the aviso as scoped by reference date. AuditoriaEsocial then
     * deletes, inserts and logs its results per DTREF.
     */
    FOLHA_CALCULADA_SEM_ENVIO_2200(14,  "S-1200", FolhaCalculadaSemEnvio2200.class, true), 
    FOLHA_NAO_LIBERADA_PARA_ENVIO_ESOCIAL(15,  "S-1200", FolhasNaoLiberadasEnvioEsocial.class, true), 
    CARGA_HORARIA_SEM_TIPO_DE_JORNADA_HORARIO_NOTURNO(16,  "S-2200,S-2206", CargaHorariaSemTipoJornadaHorarioNoturno.class), 
    FOLHA_INCIDENCIA_IRRF_DESATUALIZADA(17,  "S-1010", FolhaIncidenciaIRRFDesatualizada.class),
    FUNCIONARIO_TAMANHO_NOME_INVALIDO(18, "S-2200,S-2300", FuncionariosTamanhoNomeInvalido.class),
    FOLHA_DIVERGENCIA_DATA_PAGAMENTO(19,  "S-1210", FolhaDivergenciaDataPagamento.class, true),
    EVENTO_178_BASE_INSS_SEM_CNPJ_INFORMADO(20,  "S-1200", Eventos178baseINSSsemCnpjInformado.class, true),   
    ALTERACAO_POSTERIOR_DEMISSAO(22,  "S-2299", AlteracaoPosteriorDemissao.class),
    FUNCIONARIO_PAIS_NASCIMENTO_EXTINTO(23,  "S-2200,S-2205,S-2300", FuncionariosPaisNascimentoExtinto.class),
    FUNCIONARIO_PAIS_NATURALIDADE_EXTINTO(24,  "S-2200,S-2205,S-2300", FuncionariosPaisNaturalidadeExtinto.class),
    FUNCIONARIO_PAIS_RESIDENCIA_EXTINTO(25,  "S-2200,S-2205,S-2300", FuncionariosPaisResidenciaExtinto.class);

	/**
	 * Kept as BigDecimal so it can be bound directly as CODAVISO and compared by value in
	 * buscarPorCodigo.
	 */
	private BigDecimal codigo;
	private Set<String> eventos;
	private Class<? extends AuditoriaEsocial> classe;
	private boolean usaReferencia;

	/**
	 * Three-argument form leaves usaReferencia false, so results replace every earlier reference
	 * date of the same company and aviso.
	 */
	private AuditoriaAviso(int codigo, String eventos, Class<? extends AuditoriaEsocial> classe) {
		init(codigo, eventos, classe, false);
	}
    
    private AuditoriaAviso(int codigo, String eventos, Class<? extends AuditoriaEsocial> classe, boolean usaReferencia) {
        init(codigo, eventos, classe, usaReferencia);
	}

	/**
	 * Splits on commas without trimming, so "S-2200,S-2205,S-2300" yields three entries and a
	 * space after a comma would become part of a code. A string without commas yields a
	 * one-element set, so the set is never empty for the constants shown.
	 */
	private void init(int codigo, String eventos, Class<? extends AuditoriaEsocial> classe, boolean usaReferencia) {
		this.codigo = BigDecimal.valueOf(codigo);
		this.eventos = new HashSet<>(Arrays.asList(eventos.split(",")));
		this.classe = classe;
		this.usaReferencia = usaReferencia;
	}

	public BigDecimal getCodigo() {
		return codigo;
	}

	public Set<String> getEventos() {
		return eventos;
	}

	/**
	 * For single-event avisos this is that event. For multi-event ones it is whichever element the
	 * HashSet iterates first, which need not be the first code written in the constant.
	 */
	public String getEventoDefault() {
		return eventos.iterator().next();
	}

	public boolean isUsaReferencia() {
		return usaReferencia;
	}

	/**
	 * Instantiates the rule class reflectively, which needs an accessible no-argument constructor.
	 * It binds this aviso before returning, so code, events and the reference flag are ready
	 * before processar. The cast is unchecked, so a wrong target type only fails where the result
	 * is assigned.
	 */
	public <A extends AuditoriaEsocial> A newInstace() throws Exception {
		A novaInstancia = (A) classe.newInstance();
		novaInstancia.setAviso(this);
		return novaInstancia;
	}
	
	/**
	 * Fixed-size list of all constants in declaration order, scanned by buscarPorCodigo.
	 */
	public static final List<AuditoriaAviso> AVISOS = Arrays.asList(values());
	
	/**
	 * Linear scan using compareTo, so scale is ignored: 6, 6.0 and 6.00 all return
	 * FUNCIONARIO_CPF_INVALIDO. A null or unknown code returns null.
	 */
	public static AuditoriaAviso buscarPorCodigo(BigDecimal codigo) {
	    for (AuditoriaAviso aviso : AVISOS) {
            if (codigo != null && aviso.getCodigo().compareTo(codigo) == 0) {
                return aviso;
            }
        }
	    return null;
	}
}
