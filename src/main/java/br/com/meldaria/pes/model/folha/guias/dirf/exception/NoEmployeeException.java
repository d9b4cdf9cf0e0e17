package br.com.meldaria.pes.model.folha.guias.dirf.exception;

/**
 * Exceção que indica a ausência de funcionários
 *
 */
public class NoEmployeeException extends RuntimeException {
    private static final long serialVersionUID = -7763415487509526570L;

    /**
     * 
     * @param msg Mensagem da exceção
     */
    public NoEmployeeException(String msg) {
        super(msg);
    }
}
