package br.com.meldaria.pes.model.util;

import br.com.meldaria.jape.PersistenceException;

/**
 * Finds, in an error's chain of causes, the validation raised by the personnel records' checks
 * (a PersistenceException from a save or delete listener), whose message is meant for the user.
 */
public class FolhaExceptionUtil {

    private FolhaExceptionUtil() {
    }

    public static boolean hasValidacaoPessoalException(Throwable e) {
        return getValidacaoPessoalException(e) != null;
    }

    /** The message of the validation in the chain, or null when there is none. */
    public static String getValidacaoPessoalMessage(Throwable e) {
        Throwable validacao = getValidacaoPessoalException(e);
        return validacao == null ? null : validacao.getMessage();
    }

    private static Throwable getValidacaoPessoalException(Throwable e) {
        // If an exception is its own cause, the walk stops there. The first, outermost
        // PersistenceException is returned.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof PersistenceException) {
                return t;
            }
        }
        return null;
    }
}
