/*
 * Result returned by CTBFuncionario.call(); success starts true, and nothing here changes it.
 */
package br.com.meldaria.pes.model.contabil;

public class CTBIntegraResult {
    public boolean success = true;

}
