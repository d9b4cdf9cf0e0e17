/*
 * Splits a list of records into groups by a key that each subclass derives, then turns each group
 * into one result object that the subclass builds. buildRegistrosAgrupados runs both steps in
 * order. Subclasses copy the shared parametros into every group they build, so set them before
 * grouping.
 */
package br.com.meldaria.pes.model.folha;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Agrupador<E, T> {

	private ResumoFolhaParams parametros;

	public ResumoFolhaParams getParametros() {
		return parametros;
	}

	public void setParametros(ResumoFolhaParams parametros) {
		this.parametros = parametros;
	}

	public List<E> buildRegistrosAgrupados(List<T> registros) throws Exception {
		Map<Object, List<T>> registrosAgrupados = agrupaRegistros(registros);
		List<E> agrupador = getListFromMap(registrosAgrupados);
		return agrupador;
	}

	/**
	 * Keys are compared with equals and hashCode. The LinkedHashMap keeps groups in the order
	 * their first record appears, so keys "1:20", "1:30", "1:20" yield two groups, with "1:20"
	 * first and holding two records.
	 */
	public Map<Object, List<T>> agrupaRegistros(List<T> registos) {
		Map<Object, List<T>> mapAgrupador = new LinkedHashMap<>();

		for (T registro : registos) {
			Object keyAgrupador = buildKeyAgrupador(registro);

			if (!mapAgrupador.containsKey(keyAgrupador)) {
				List<T> registros = new ArrayList<>();
				registros.add(registro);
				mapAgrupador.put(keyAgrupador, registros);
			} else {
				mapAgrupador.get(keyAgrupador).add(registro);
			}

		}

		return mapAgrupador;
	}

	protected abstract Object buildKeyAgrupador(T registro);

	public List<E> getListFromMap(Map<Object, List<T>> registros) throws Exception {
		List<E> agrupadores = new ArrayList<E>();

		for (Map.Entry<Object, List<T>> agrupador : registros.entrySet()) {
			E agrupado = buildAgrupador(agrupador.getValue());
			agrupadores.add(agrupado);
		}

		return agrupadores;
	}

	protected abstract E buildAgrupador(List<T> registros) throws Exception;
}
