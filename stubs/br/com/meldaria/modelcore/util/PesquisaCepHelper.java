/* Stand-in for the host platform's postal code (CEP) lookup: the local tables TSICEP/TSICID/TSIBAI/TSIEND first,
 * then an outside CEP service (JSON with logradouro, bairro, localidade, uf) at the URL pattern in system property
 * cep.service.url (default http://localhost:8096/ws/%s/json/), whose answer can be stored in the local tables. */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.jdom.Element;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class PesquisaCepHelper {

    /** The CEP with digits only; it must have 8 digits. */
    public static String validaCep(String cep) throws Exception {
        String digits = cep == null ? "" : cep.replaceAll("\\D", "");
        if (digits.length() != 8) {
            throw new IllegalArgumentException("CEP inválido: " + cep);
        }
        return digits;
    }

    public static List<Endereco> obterDadosDoCepLocal(String cep) throws Exception {
        String digits = validaCep(cep);
        List<Endereco> result = new ArrayList<>();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CEP.CEP, CEP.CODCID, CEP.CODBAI, CEP.CODEND, CID.NOMECID, CID.UF, BAI.NOMEBAI, ENDC.NOMEEND ");
            sql.appendSql("FROM TSICEP CEP ");
            sql.appendSql("LEFT JOIN TSICID CID ON CID.CODCID = CEP.CODCID ");
            sql.appendSql("LEFT JOIN TSIBAI BAI ON BAI.CODBAI = CEP.CODBAI ");
            sql.appendSql("LEFT JOIN TSIEND ENDC ON ENDC.CODEND = CEP.CODEND ");
            sql.appendSql("WHERE CEP.CEP = :CEP ORDER BY CID.NOMECID, BAI.NOMEBAI, ENDC.NOMEEND");
            sql.setNamedParameter("CEP", digits);
            rs = sql.executeQuery();
            while (rs.next()) {
                Endereco e = new Endereco();
                e.cep = digits;
                e.codCid = rs.getBigDecimal("CODCID");
                e.codBairro = rs.getBigDecimal("CODBAI");
                e.codEnd = rs.getBigDecimal("CODEND");
                e.nomeCid = rs.getString("NOMECID");
                e.uf = rs.getString("UF");
                e.nomeBairro = rs.getString("NOMEBAI");
                e.nomeEnd = rs.getString("NOMEEND");
                result.add(e);
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
        return result;
    }

    /** Asks the outside CEP service; with cadastrar, street, district and CEP rows are stored for a known city. */
    public static List<Endereco> obterDadosDoCepCorreios(String cep, boolean cadastrar) throws Exception {
        String digits = validaCep(cep);
        JsonObject json = consultaServico(digits);
        List<Endereco> result = new ArrayList<>();
        if (json == null) {
            return result;
        }
        Endereco e = new Endereco();
        e.cep = digits;
        e.nomeEnd = texto(json, "logradouro");
        e.nomeBairro = texto(json, "bairro");
        e.nomeCid = texto(json, "localidade");
        e.uf = texto(json, "uf");
        if (cadastrar) {
            cadastra(e);
        }
        result.add(e);
        return result;
    }

    /** The address as XML: local data first, then (tipoConsulta other than 0) the outside service. */
    public static Element obterDadosCep(Integer tipoConsulta, String cep) throws Exception {
        List<Endereco> enderecos = obterDadosDoCepLocal(cep);
        if (enderecos.isEmpty() && tipoConsulta != null && tipoConsulta.intValue() != 0) {
            enderecos = obterDadosDoCepCorreios(cep, tipoConsulta.intValue() == 1);
        }
        if (enderecos.isEmpty()) {
            return null;
        }
        return enderecos.get(0).toElement();
    }

    private static JsonObject consultaServico(String cep) throws Exception {
        String pattern = System.getProperty("cep.service.url", "http://localhost:8096/ws/%s/json/");
        HttpURLConnection con = (HttpURLConnection) new URL(String.format(pattern, cep)).openConnection();
        try {
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            if (con.getResponseCode() / 100 != 2) {
                throw new IllegalStateException("Serviço de CEP respondeu " + con.getResponseCode());
            }
            try (InputStream in = con.getInputStream()) {
                JsonElement el = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (!el.isJsonObject() || el.getAsJsonObject().has("erro")) {
                    return null;
                }
                return el.getAsJsonObject();
            }
        } finally {
            con.disconnect();
        }
    }

    private static String texto(JsonObject json, String name) {
        JsonElement el = json.get(name);
        return el == null || el.isJsonNull() || el.getAsString().isEmpty() ? null : el.getAsString();
    }

    private static void cadastra(Endereco e) throws Exception {
        JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        jdbc.openSession();
        try {
            e.codCid = busca(jdbc, "SELECT CODCID FROM TSICID WHERE UPPER(NOMECID) = UPPER(:NOME)", e.nomeCid);
            if (e.codCid == null) {
                return;
            }
            if (e.nomeBairro != null) {
                e.codBairro = buscaOuInsere(jdbc, "TSIBAI", "CODBAI", "NOMEBAI", e.nomeBairro);
            }
            if (e.nomeEnd != null) {
                e.codEnd = buscaOuInsere(jdbc, "TSIEND", "CODEND", "NOMEEND", e.nomeEnd);
            }
            NativeSql sql = new NativeSql(jdbc);
            try {
                sql.appendSql("INSERT INTO TSICEP (CEP, CODEND, CODBAI, CODCID) VALUES (:CEP, :CODEND, :CODBAI, :CODCID)");
                sql.setNamedParameter("CEP", e.cep);
                sql.setNamedParameter("CODEND", e.codEnd);
                sql.setNamedParameter("CODBAI", e.codBairro);
                sql.setNamedParameter("CODCID", e.codCid);
                sql.executeUpdate();
            } finally {
                NativeSql.releaseResources(sql);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private static BigDecimal buscaOuInsere(JdbcWrapper jdbc, String tabela, String chave, String coluna, String nome) throws Exception {
        BigDecimal cod = busca(jdbc, "SELECT " + chave + " FROM " + tabela + " WHERE UPPER(" + coluna + ") = UPPER(:NOME)", nome);
        if (cod != null) {
            return cod;
        }
        NativeSql sql = new NativeSql(jdbc);
        try {
            sql.appendSql("SELECT COALESCE(MAX(" + chave + "), 0) + 1 FROM " + tabela);
            try (ResultSet rs = sql.executeQuery()) {
                rs.next();
                cod = rs.getBigDecimal(1);
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
        sql = new NativeSql(jdbc);
        try {
            sql.appendSql("INSERT INTO " + tabela + " (" + chave + ", " + coluna + ") VALUES (:COD, :NOME)");
            sql.setNamedParameter("COD", cod);
            sql.setNamedParameter("NOME", nome.toUpperCase());
            sql.executeUpdate();
        } finally {
            NativeSql.releaseResources(sql);
        }
        return cod;
    }

    private static BigDecimal busca(JdbcWrapper jdbc, String query, String nome) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        try {
            sql.appendSql(query);
            sql.setNamedParameter("NOME", nome);
            try (ResultSet rs = sql.executeQuery()) {
                return rs.next() ? rs.getBigDecimal(1) : null;
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    public static class Endereco {
        private String cep;
        private BigDecimal codEnd;
        private BigDecimal codBairro;
        private BigDecimal codCid;
        private String nomeEnd;
        private String nomeBairro;
        private String nomeCid;
        private String uf;

        public BigDecimal getCodEnd() {
            return codEnd;
        }

        public BigDecimal getCodBairro() {
            return codBairro;
        }

        public BigDecimal getCodCid() {
            return codCid;
        }

        Element toElement() {
            Element el = new Element("endereco");
            el.setAttribute("cep", cep);
            set(el, "codEnd", codEnd);
            set(el, "nomeEnd", nomeEnd);
            set(el, "codBai", codBairro);
            set(el, "nomeBai", nomeBairro);
            set(el, "codCid", codCid);
            set(el, "nomeCid", nomeCid);
            set(el, "uf", uf);
            return el;
        }

        private static void set(Element el, String name, Object value) {
            if (value != null) {
                el.setAttribute(name, value.toString());
            }
        }
    }
}
