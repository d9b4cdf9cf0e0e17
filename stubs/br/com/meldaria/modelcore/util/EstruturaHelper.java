/* Stand-in for the host platform's organisational structure: nodes of TGFNES (NUNO, NUEST, CODEMP, NIVEL,
 * NUNOPAI, NUINSTANCIA, CHAVEREGISTRO) under the root of TGFCES (NUEST, DESCRROOT), written as nested XML. */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import org.jdom.Element;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EstruturaHelper {

    private final JdbcWrapper jdbc;

    private EstruturaHelper(JdbcWrapper jdbc) {
        this.jdbc = jdbc;
    }

    public static EstruturaHelper getInstance(JdbcWrapper jdbc) {
        return new EstruturaHelper(jdbc);
    }

    /** The structure of the company as a tree: root "estrutura" with nested "node" elements. */
    public Element buildEstrutura(BigDecimal nuEst, BigDecimal codEmp) throws Exception {
        Element root = new Element("estrutura");
        root.setAttribute("NUEST", nuEst.toString());
        NativeSql sql = new NativeSql(jdbc);
        try {
            sql.appendSql("SELECT DESCRROOT FROM TGFCES WHERE NUEST = :NUEST");
            sql.setNamedParameter("NUEST", nuEst);
            try (ResultSet rs = sql.executeQuery()) {
                if (rs.next() && rs.getString(1) != null) {
                    root.setAttribute("DESCRICAO", rs.getString(1));
                }
            }
        } finally {
            NativeSql.releaseResources(sql);
        }

        List<EstruturaNo> nos = new ArrayList<>();
        sql = new NativeSql(jdbc);
        try {
            sql.appendSql("SELECT NUNO, NUEST, CODEMP, NIVEL, NUNOPAI, NUINSTANCIA, CHAVEREGISTRO FROM TGFNES "
                    + "WHERE NUEST = :NUEST AND CODEMP = :CODEMP ORDER BY NIVEL, NUNO");
            sql.setNamedParameter("NUEST", nuEst);
            sql.setNamedParameter("CODEMP", codEmp);
            try (ResultSet rs = sql.executeQuery()) {
                while (rs.next()) {
                    EstruturaNo no = new EstruturaNo();
                    no.setNuNo(rs.getBigDecimal("NUNO"));
                    no.setNuEst(rs.getBigDecimal("NUEST"));
                    no.setCodEmp(rs.getBigDecimal("CODEMP"));
                    no.setNivel(rs.getBigDecimal("NIVEL"));
                    no.setNuNoPai(rs.getBigDecimal("NUNOPAI"));
                    no.setNuInstancia(rs.getBigDecimal("NUINSTANCIA"));
                    no.setChaveRegistro(rs.getBigDecimal("CHAVEREGISTRO"));
                    nos.add(no);
                }
            }
        } finally {
            NativeSql.releaseResources(sql);
        }

        Map<BigDecimal, Element> elements = new HashMap<>();
        for (EstruturaNo no : nos) {
            elements.put(no.nuNo, buildNode(no, nuEst, codEmp));
        }
        for (EstruturaNo no : nos) {
            Element parent = no.nuNoPai == null ? null : elements.get(no.nuNoPai);
            (parent == null ? root : parent).addContent(elements.get(no.nuNo));
        }
        return root;
    }

    public Element buildNode(EstruturaNo no, BigDecimal nuEst, BigDecimal codEmp) {
        Element node = new Element("node");
        set(node, "NUNO", no.nuNo);
        set(node, "NUEST", nuEst);
        set(node, "CODEMP", codEmp);
        set(node, "NIVEL", no.nivel);
        set(node, "NUNOPAI", no.nuNoPai);
        set(node, "NUINSTANCIA", no.nuInstancia);
        set(node, "CHAVEREGISTRO", no.chaveRegistro);
        return node;
    }

    private static void set(Element el, String name, Object value) {
        el.setAttribute(name, value == null ? "" : value.toString());
    }

    public static class EstruturaNo {
        private BigDecimal nuNo;
        private BigDecimal nuEst;
        private BigDecimal codEmp;
        private BigDecimal nivel;
        private BigDecimal nuNoPai;
        private BigDecimal nuInstancia;
        private BigDecimal chaveRegistro;

        public void setNuNo(BigDecimal nuNo) {
            this.nuNo = nuNo;
        }

        public void setNuEst(BigDecimal nuEst) {
            this.nuEst = nuEst;
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public void setNivel(BigDecimal nivel) {
            this.nivel = nivel;
        }

        public void setNuNoPai(BigDecimal nuNoPai) {
            this.nuNoPai = nuNoPai;
        }

        public void setNuInstancia(BigDecimal nuInstancia) {
            this.nuInstancia = nuInstancia;
        }

        public void setChaveRegistro(BigDecimal chaveRegistro) {
            this.chaveRegistro = chaveRegistro;
        }
    }
}
