/*
 * Checked exception whose getLocalizedMessage returns the message passed in, or a fixed default
 * text when built without arguments.
 */
package br.com.meldaria.pes.model.folha.ori.exceptions;

public class TermAlreadySetException extends Exception{
	private String msg="This term already has a set value";

	public TermAlreadySetException(){}

	public TermAlreadySetException(String msg){
		super(msg);
		this.msg=msg;
	}

	@Override
	public String getLocalizedMessage(){
	    return msg;
	}

}
