/*
 * Storage operations for GrupoDeMedias groups: checking whether a name exists, and creating,
 * updating, removing and listing the groups.
 */
package br.com.meldaria.pes.model.folha.medias.especiais;

import br.com.meldaria.pes.model.folha.medias.especiais.model.GrupoDeMedias;

import java.util.List;

public interface GrupoDeMediasProvider {
    boolean verificaGrupoDeMedia( String nome );

    boolean criaGrupoDeMedias( GrupoDeMedias grupoDeMedias );

    GrupoDeMedias atualizaGrupoDeMedias( GrupoDeMedias grupoDeMedias );

    void removeGrupoDeMedias( GrupoDeMedias grupoDeMedias );

    List<GrupoDeMedias> listaGrupoDeMedias();
}
