/*
 * Loads dependent rows for the given companies and period from a SQL resource and keys them by
 * CNPJ and CPF. init must run first; setDependente then picks one key, and setAll loads every row.
 */
package br.com.meldaria.pes.model.folha.guias.dirf.provider;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.guias.dirf.model.DadosDependente;
import br.com.meldaria.pes.model.folha.providers.ObjectTypeProvider;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public class DadosDependenteProvider extends ObjectTypeProvider<DadosDependente> {

    private static final String LOCATION = "sql/guias/dirf/";


    public void init(JdbcWrapper jdbc, String strEmps, boolean irrf, java.sql.Timestamp dtIni, java.sql.Timestamp dtFim) throws Exception {
        this.jdbc = jdbc;
        NativeSql sql = null;
        try {
            sql = getNativeSql(LOCATION + "queDependentes.sql");
            // The company list is pasted in as text in place of the placeholder, not bound as a
            // parameter.
            DBUtils.replaceString(sql, "/* EMPRESAS */", strEmps);
            // The IRRF-marked comment is removed only when irrf is true.
            if (irrf)
                sql.removeSQLComment("IRRF");
            
            sql.setNamedParameter("DATINI", dtIni);
            sql.setNamedParameter("DATFIM", dtFim);

            super.init(sql, DadosDependente.class, null, true, new String[]{"CNPJ", "CPF"});
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql);
        }
    }

    /**
     * Builds the same colon-joined form as getKey, so cnpj "A" and cpf "B" give "A:B"; a change to
     * one format must be mirrored in the other.
     */
    public void setDependente(String cnpj, String cpf) {
        super.setItem(cnpj + ":" + cpf);
    }

    /**
     * Closes the open result set, then passes every loaded row of each key group to addData, in
     * the map's iteration order, before reset.
     */
    public void setAll() {
        closeResultSet();
        for (Map.Entry<String, List<DadosDependente>> it : list.entrySet()) {
            final List<DadosDependente> item = it.getValue();
            for (int i = 0; i < item.size(); i++) addData(item.get(i));
        }
        reset();
    }

    @Override
    public String getKey(DadosDependente objeto) {
        return objeto.getCNPJ() + ":" + objeto.getCPF();
    }
}
