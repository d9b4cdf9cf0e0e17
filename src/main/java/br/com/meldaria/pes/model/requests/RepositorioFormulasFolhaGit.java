package br.com.meldaria.pes.model.requests;

import br.com.meldaria.pes.model.folha.interfaces.RepositorioGitFolha;

/**
 * Repository of the standard payroll formulas (allFormulas.json). The project code and the
 * read-only token are settings (pes.git.formulas.project, pes.git.formulas.token).
 */
public class RepositorioFormulasFolhaGit extends RepositorioGitFolha {

    @Override
    public String getTokenRealOnly() {
        // Falls back to an empty token when pes.git.formulas.token is not set.
        return System.getProperty("pes.git.formulas.token", "");
    }

    @Override
    public String getCodigoProject() {
        return System.getProperty("pes.git.formulas.project", "formulas-folha");
    }

    @Override
    public String getMessageCommit(String mensagem) {
        // A null message still gives the fixed prefix, never the text "null".
        return "Publica\u00e7\u00e3o de f\u00f3rmulas padr\u00e3o: " + (mensagem == null ? "" : mensagem);
    }
}
