package br.com.meldaria.pes.model.folha.ori.exceptions;

/**
 * Exceção lançada quando a palavra buscada não foi encontrada em determinado vocabulário.
 */
public class VocabularyKeyNotFoundException extends Exception{
    String msg="The given key was not found in the vocabulary";

    public VocabularyKeyNotFoundException(){}
    public VocabularyKeyNotFoundException(String message){
        super(message);
        msg=message;
    }

    @Override
    public String getLocalizedMessage(){
        // Returns the given message, or the default text when none was given.
        return msg;
    }
}
