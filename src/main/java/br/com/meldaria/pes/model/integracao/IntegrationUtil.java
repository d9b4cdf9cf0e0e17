package br.com.meldaria.pes.model.integracao;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the recruiting integrations.
 */
public class IntegrationUtil {

    private IntegrationUtil() {
    }

    /**
     * Splits the list into consecutive chunks of at most size elements, in order; e.g. 250 items
     * in chunks of 100 give 100, 100 and 50. An empty list gives no chunk.
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        // A size of zero would never advance from and loop forever, and a negative one moves it
        // backwards, so both are rejected.
        if (size <= 0)
            throw new IllegalArgumentException("size must be positive: " + size);
        List<List<T>> chunks = new ArrayList<>();
        for (int from = 0; from < list.size(); from += size)
            chunks.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        return chunks;
    }
}
