package br.com.meldaria.pes.model.requests;

import br.com.meldaria.pes.model.folha.interfaces.RepositorioGitFolha;

/**
 * Repository of the standard payroll events (allEventos.json, allBasesCalculos.json). The project
 * code and the read-only token are settings (pes.git.eventos.project, pes.git.eventos.token).
 */
public class RepositorioEventosFolhaGit extends RepositorioGitFolha {

    @Override
    public String getTokenRealOnly() {
        // Falls back to an empty token when pes.git.eventos.token is not set.
        return System.getProperty("pes.git.eventos.token", "");
    }

    @Override
    public String getCodigoProject() {
        return System.getProperty("pes.git.eventos.project", "eventos-folha");
    }

    @Override
    public String getMessageCommit(String mensagem) {
        // A null message still gives the fixed prefix, never the text "null".
        return "Publica\u00e7\u00e3o de eventos padr\u00e3o: " + (mensagem == null ? "" : mensagem);
    }
}
