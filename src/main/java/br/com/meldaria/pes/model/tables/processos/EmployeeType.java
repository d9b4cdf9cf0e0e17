package br.com.meldaria.pes.model.tables.processos;

/**
 * Papel de quem age sobre uma requisição: o próprio funcionário, o seu líder ou o
 * Departamento Pessoal.
 */
public enum EmployeeType {
    /**
     * Names are the flag keys in the stored JSON; renaming one drops saved flags.
     */
    Employee,
    Leader,
    DP
}
