/*
 * Accumulates shares keyed by the triple codNat, codCenCus, codProj in three nested hash maps.
 * Each new value is added to any total already stored for the same triple. flatten then turns
 * every stored triple into one RateioData carrying its summed share.
 */
package br.com.meldaria.pes.model.rateio;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RateioSortData {

    /**
     * The keys are BigDecimal, whose equals compares scale, so 1 and 1.0 form separate entries.
     */
    private HashMap<BigDecimal, HashMap<BigDecimal, HashMap<BigDecimal, Double>>> data;

    public RateioSortData() {
        data = new HashMap<BigDecimal, HashMap<BigDecimal, HashMap<BigDecimal, Double>>>();
    }

    public void addValue(BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj, double value) {
        addValue(codNat, codCenCus, codProj, BigDecimal.valueOf(value));
    }

    /**
     * Missing levels are created on demand and start at 0.0, so values for a repeated triple add
     * up: 0.3 then 0.2 for the same codes leave one entry of about 0.5, computed as a double.
     */
    public void addValue(BigDecimal codNat, BigDecimal codCenCus, BigDecimal codProj, BigDecimal value) {

        if (!data.containsKey(codNat)) {
            data.put(codNat, new HashMap<BigDecimal, HashMap<BigDecimal, Double>>());
        }

        if (!data.get(codNat).containsKey(codCenCus)) {
            data.get(codNat).put(codCenCus, new HashMap<BigDecimal, Double>());
        }

        if (!data.get(codNat).get(codCenCus).containsKey(codProj)) {
            data.get(codNat).get(codCenCus).put(codProj, 0.0);
        }

        double aux = data.get(codNat).get(codCenCus).get(codProj);


        data.get(codNat).get(codCenCus).put(codProj, aux + value.doubleValue());
    }

    /**
     * Builds a new list on each call; its order follows HashMap iteration and is not defined.
     */
    public List<RateioData> flatten() {
        List<RateioData> flatData = new ArrayList<>();
        for(Map.Entry<BigDecimal, HashMap<BigDecimal, HashMap<BigDecimal, Double>>> natEntry: data.entrySet()) {
            HashMap<BigDecimal, HashMap<BigDecimal, Double>> natData = natEntry.getValue();
            BigDecimal codNat = natEntry.getKey();
            for(Map.Entry<BigDecimal, HashMap<BigDecimal, Double>> cenCusEntry: natData.entrySet()) {
                HashMap<BigDecimal, Double> cenCusData = cenCusEntry.getValue();
                BigDecimal codCenCus = cenCusEntry.getKey();
                for(Map.Entry<BigDecimal, Double> projEntry: cenCusData.entrySet()) {
                    BigDecimal codProj = projEntry.getKey();
                    double porcentagem = projEntry.getValue();
                    RateioData data = new RateioData(codNat, codCenCus, codProj, porcentagem);
                    flatData.add(data);
                }
            }
        }
        return flatData;
    }
}
