/*
 * Checked exception printing the codes as (codEmp:codFunc) through BigDecimal toString, so any
 * scale shows, e.g. 1.0.
 */
package br.com.meldaria.pes.model.folha.exceptions;

import java.math.BigDecimal;

public class NoTelegramIdException extends Exception {
	
	public NoTelegramIdException(BigDecimal codEmp, BigDecimal codFunc) {
	        super("O funcionário (" + codEmp + ":" + codFunc + ") não possui código cadastrado");
    }
	

}
