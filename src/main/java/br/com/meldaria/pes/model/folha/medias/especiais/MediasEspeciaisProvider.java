/*
 * Operations on MediasEspeciais records. They create, update, remove and list records, with the
 * list narrowed by a record and JSON parameters. They also check whether a record's average group
 * is valid or already exists. Two lookups work from an event code: one returns GrupoMediaEvento
 * entries, and the other maps MediasEspeciais records to lists of integers.
 */
package br.com.meldaria.pes.model.folha.medias.especiais;

import br.com.meldaria.pes.model.folha.medias.especiais.model.GrupoMediaEvento;
import br.com.meldaria.pes.model.folha.medias.especiais.model.MediasEspeciais;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

public interface MediasEspeciaisProvider {

    boolean criaMediasEspecial(MediasEspeciais mediasEspeciais);

    MediasEspeciais atualizaMediasEspecial(MediasEspeciais mediasEspeciais);

    void removeMediasEspecial(MediasEspeciais mediasEspeciais);

    List<MediasEspeciais> listaMediasEspecial(MediasEspeciais mediasEspeciais, JsonObject params);

    boolean verificaGrupoMediaEspecial(MediasEspeciais mediasEspeciais);

    boolean verificaGrupoMediaEspecialExistente(MediasEspeciais mediasEspeciais);

    List<GrupoMediaEvento> obterGrupoMediasPorEvento(BigDecimal codigoEvento);

    Map<MediasEspeciais, List<Integer>> obterEventosPorGrupo(BigDecimal codigoEvento);
}
