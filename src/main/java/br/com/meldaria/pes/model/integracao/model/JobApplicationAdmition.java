/*
 * Carries one candidate's admission data as fields paired with getters and setters, though not
 * every field has both. pis, nomeMae, estadoCivil, raca, ufNascimento, cidadeNascimento and
 * complementoEndereco have only getters, and no method here assigns them. estadoDescription and
 * cidadeDescription have only setters, so nothing in this class can read them back. Because of
 * this, callers see null for the unset text fields and 0 for the unset int codes.
 */
package br.com.meldaria.pes.model.integracao.model;

/**
 * A candidate of a job application imported from a recruiting partner, with the data that
 * becomes an admission request (TFPREQADM). Fields the partner does not send stay empty.
 */
public class JobApplicationAdmition {
    /**
     * A primitive int, so it reads 0 until set.
     */
    private int jobApplicationId;
    private String nome;
    private String cpf;
    private String email;
    /**
     * Kept as text; this class does not parse or check the date format.
     */
    private String dataNascimento;
    private String sexo;
    private String cepEndereco;
    private String numEndereco;
    private String complementoEndereco;
    /**
     * Can be written here but never read back, since there is no getter for it or for
     * cidadeDescription.
     */
    private String estadoDescription;
    private String cidadeDescription;
    private String celular;
    private String telefone;
    /**
     * No setter exists, so it stays null unless it is assigned from outside this class's methods.
     */
    private String pis;
    private String nomeMae;
    /**
     * estadoCivil, raca and ufNascimento are primitives that default to 0, so an unset code reads
     * the same as a real code 0.
     */
    private int estadoCivil;
    private int raca;
    private int ufNascimento;
    /**
     * Boxed, unlike ufNascimento, so "not sent" shows as null rather than 0.
     */
    private Integer cidadeNascimento;

    public int getJobApplicationId() {
        return jobApplicationId;
    }

    public void setJobApplicationId(int jobApplicationId) {
        this.jobApplicationId = jobApplicationId;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** Birth date as yyyy-MM-dd. */
    public String getDataNascimento() {
        return dataNascimento;
    }

    public void setDataNascimento(String dataNascimento) {
        this.dataNascimento = dataNascimento;
    }

    public String getSexo() {
        return sexo;
    }

    public void setSexo(String sexo) {
        this.sexo = sexo;
    }

    public String getCepEndereco() {
        return cepEndereco;
    }

    public void setCepEndereco(String cepEndereco) {
        this.cepEndereco = cepEndereco;
    }

    public String getNumEndereco() {
        return numEndereco;
    }

    public void setNumEndereco(String numEndereco) {
        this.numEndereco = numEndereco;
    }

    public String getComplementoEndereco() {
        return complementoEndereco;
    }

    public void setEstadoDescription(String estadoDescription) {
        this.estadoDescription = estadoDescription;
    }

    public void setCidadeDescription(String cidadeDescription) {
        this.cidadeDescription = cidadeDescription;
    }

    public String getCelular() {
        return celular;
    }

    public void setCelular(String celular) {
        this.celular = celular;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getPis() {
        return pis;
    }

    public String getNomeMae() {
        return nomeMae;
    }

    public int getEstadoCivil() {
        return estadoCivil;
    }

    public int getRaca() {
        return raca;
    }

    public int getUfNascimento() {
        return ufNascimento;
    }

    /** City of birth code; the partner does not send it, so it stays null. */
    public Integer getCidadeNascimento() {
        return cidadeNascimento;
    }
}
