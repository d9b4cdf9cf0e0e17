/*
 * Reads the distinct CODTAB codes of table TFPFAI, with their trimmed DESCRTAB text, in ascending
 * code order. Each row becomes one FaixaComboBoxItems. The class is abstract and package-private,
 * and its Oracle and SQL Server subclasses only pass a JdbcWrapper through, so both run this same
 * SQL. Each call opens its own NativeSql and ResultSet and frees them in closeStatements.
 */
package br.com.meldaria.pes.model.provider.eventos;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.provider.eventos.model.FaixaComboBoxItems;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

abstract class EventosProvider implements EventosComponentItem {

    private final JdbcWrapper wrapper;

    protected EventosProvider(JdbcWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public List<FaixaComboBoxItems> obterCodEDescricaoTabelaFaixa() {
        NativeSql sql = null;
        ResultSet rs = null;
        List<FaixaComboBoxItems> items = new ArrayList<>();
        try {
            sql = new NativeSql(this.wrapper);
            sql.appendSql("SELECT DISTINCT CODTAB, TRIM(DESCRTAB) as DESCRTAB FROM TFPFAI ORDER BY CODTAB ASC");
            rs = sql.executeQuery();
            while(rs.next()){
                FaixaComboBoxItems item = new FaixaComboBoxItems();
                BigDecimal codtab = rs.getBigDecimal("CODTAB");
                String desctab = rs.getString("DESCRTAB");
                item.setData(codtab);
                // The code is the item's data, and the display value joins code and description.
                // For example, CODTAB 3 with DESCRTAB "Faixa A" gives "3 - Faixa A", while a null
                // description prints as "3 - null".
                item.setValue(String.format("%s - %s", codtab, desctab));
                items.add(item);
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed. The caller gets the rows read so far, possibly
            // an empty list, and never an exception; finally still runs before this return.
            System.out.println(String.format("Erro ao obter intems da tabela de faixa. Erro: %s", e.getMessage()));
            e.printStackTrace();
            return items;
        } finally {
            this.closeStatements(sql, rs);
        }
        return items;
    }


    /**
     * Releases the NativeSql before closing the ResultSet. Either argument may be null when
     * construction or the query failed early. A close error is only printed.
     */
    private void closeStatements( NativeSql pstmt, ResultSet rs) {
        if (pstmt != null) {
            NativeSql.releaseResources(pstmt);
        }
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
}
