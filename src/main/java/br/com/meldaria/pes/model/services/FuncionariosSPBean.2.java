package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.repository.FuncionariosRepository;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Service bean that returns the full registration record of one employee as JSON, with personal
 * data, documents, address, contract, pay, leave, termination and transfer details. Each column
 * the query returns is copied into a property under the same name, except where a conversion is
 * noted below.
 */
public class FuncionariosSPBean extends BaseSPBean implements SessionBean {

    protected SessionContext context;

    /**
     * Reads CODEMP and CODFUNC from the JSON request body and runs the query with them as named
     * parameters. Each row read becomes one object in the "infoFuncionario" array. If no row
     * matches, the array is empty and the call still returns success. Any exception becomes an
     * exception return object instead of being rethrown.
     */
    public void getInfoFuncionario(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        // This starts as an empty object so the finally block always has something to send, even
        // if building the exception return object fails.
        JsonObject infoFuncionario = new JsonObject();
        // The "0.00" pattern has no grouping, so there is never a thousands separator; it always
        // gives two decimals. The decimal separator depends on the default locale, so the salary
        // lines swap a comma for a dot. With a comma locale, 1234.5 becomes "1234,50" and is sent
        // as "1234.50".
        DecimalFormat df = new DecimalFormat("0.00");
        FuncionariosRepository repository = new FuncionariosRepository();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The payroll session is opened on the same JDBC wrapper before any query runs on it,
            // including the per-row deficiency lookup further down.
            JdbcWrapperFolha.openSession(jdbc);
            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

            sql = new NativeSql(jdbc);
            // The SQL text is loaded as a resource relative to BibliotecaFolha, so the file has to
            // stay next to that class's package, not this one.
            sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queInfoFuncionario.sql"));
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            res = sql.executeQuery();
            // Each row gives its own JSON object. The deficiency list is fetched again for every
            // row.
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                resultJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                resultJson.addProperty("NMSOCIAL", res.getString("NMSOCIAL"));
                resultJson.addProperty("IMAGEM", GetImage(res.getBlob("IMAGEM")));
                resultJson.addProperty("SEXO", res.getString("SEXO"));
                resultJson.addProperty("CPF", res.getString("CPF"));
                resultJson.addProperty("PIS", res.getString("PIS"));
                resultJson.addProperty("RACAFUNCIONARIO", res.getBigDecimal("RACAFUNCIONARIO"));
                resultJson.addProperty("ESTADOCIVIL", res.getBigDecimal("ESTADOCIVIL"));
                resultJson.addProperty("NIVESC", res.getBigDecimal("NIVESC"));
                resultJson.addProperty("DTNASC", formatDate(res.getDate("DTNASC")));
                resultJson.addProperty("NACIONALIDADE", res.getBigDecimal("NACIONALIDADE"));
                resultJson.addProperty("CIDNASC", res.getBigDecimal("CIDNASC"));
                resultJson.addProperty("CODPARC", res.getBigDecimal("CODPARC"));
                resultJson.addProperty("NOMECIDNASC", res.getString("NOMECIDNASC"));
                resultJson.addProperty("CODPAISNAC", res.getBigDecimal("CODPAISNAC"));
                resultJson.addProperty("NOMEPAIS", res.getString("NOMEPAIS"));
                resultJson.addProperty("NOMEMAE", res.getString("NOMEMAE"));
                resultJson.addProperty("NOMEPAI", res.getString("NOMEPAI"));
                resultJson.addProperty("NACIONALPAIS", res.getBigDecimal("NACIONALPAIS"));
                resultJson.addProperty("NOMENACIONALPAIS", res.getString("NOMENACIONALPAIS"));
                // This nested lookup uses the codEmp and codFunc from the request, not the row's
                // own values. Every row therefore carries the same deficiency list.
                resultJson.add("TIPODEFICIENCIAS", JsonUtils.convertArrayToJsonArray(repository.getDeficienciasFun(jdbc, codEmp, codFunc)));
                resultJson.addProperty("OBSDEFICIENCIA", res.getString("OBSDEFICIENCIA"));
                resultJson.addProperty("TELEFONE", res.getString("TELEFONE"));
                resultJson.addProperty("CELULAR", res.getString("CELULAR"));
                resultJson.addProperty("EMAIL", res.getString("EMAIL"));
                resultJson.addProperty("NUMCPS", res.getString("NUMCPS"));
                resultJson.addProperty("SERIECPS", res.getString("SERIECPS"));
                resultJson.addProperty("CTPSDIGITAL", res.getString("CTPSDIGITAL"));
                resultJson.addProperty("UFCPS", res.getBigDecimal("UFCPS"));
                resultJson.addProperty("DESCRUFCPS", res.getString("DESCRUFCPS"));
                resultJson.addProperty("DTCPS", formatDate(res.getDate("DTCPS")));
                resultJson.addProperty("NRORIC", res.getString("NRORIC"));
                resultJson.addProperty("ORGAORIC", res.getString("ORGAORIC"));
                resultJson.addProperty("DTEMIRIC", formatDate(res.getDate("DTEMIRIC")));
                resultJson.addProperty("CODCIDRIC", res.getBigDecimal("CODCIDRIC"));
                resultJson.addProperty("DESCRCIDRIC", res.getString("DESCRCIDRIC"));
                resultJson.addProperty("NROCNH", res.getString("NROCNH"));
                resultJson.addProperty("PRIMEIRACNH", formatDate(res.getDate("PRIMEIRACNH")));
                resultJson.addProperty("VENCIMENTOCNH", formatDate(res.getDate("VENCIMENTOCNH")));
                resultJson.addProperty("ORGAOCNH", res.getString("ORGAOCNH"));
                resultJson.addProperty("DTEXPCNH", formatDate(res.getDate("DTEXPCNH")));
                resultJson.addProperty("UFCNH", res.getBigDecimal("UFCNH"));
                resultJson.addProperty("DESCRUFCNH", res.getString("DESCRUFCNH"));
                resultJson.addProperty("CATEGORIACNH", res.getString("CATEGORIACNH"));
                resultJson.addProperty("IDENTIDADE", res.getString("IDENTIDADE"));
                resultJson.addProperty("ORGAORG", res.getString("ORGAORG"));
                resultJson.addProperty("DTRG", formatDate(res.getDate("DTRG")));
                resultJson.addProperty("UFRG", res.getBigDecimal("UFRG"));
                resultJson.addProperty("DESCRUFRG", res.getString("DESCRUFRG"));
                resultJson.addProperty("COMPLEMENTORG", res.getString("COMPLEMENTORG"));
                resultJson.addProperty("NRORESERVISTA", res.getString("NRORESERVISTA"));
                resultJson.addProperty("TITELEITORAL", res.getString("TITELEITORAL"));
                resultJson.addProperty("SECAOELEITORAL", res.getBigDecimal("SECAOELEITORAL"));
                resultJson.addProperty("ZONAELEITORAL", res.getBigDecimal("ZONAELEITORAL"));
                resultJson.addProperty("NROPASSAPORTE", res.getString("NROPASSAPORTE"));
                resultJson.addProperty("EMISSORPPORTE", res.getString("EMISSORPPORTE"));
                resultJson.addProperty("UFPPORTE", res.getBigDecimal("UFPPORTE"));
                resultJson.addProperty("DTEMIPPORTE", formatDate(res.getDate("DTEMIPPORTE")));
                resultJson.addProperty("DTVALPPORTE", formatDate(res.getDate("DTVALPPORTE")));
                resultJson.addProperty("TIPCERTIDAO", res.getString("TIPCERTIDAO"));
                resultJson.addProperty("NROCERTCIVIL", res.getString("NROCERTCIVIL"));
                resultJson.addProperty("CARTORIO", res.getString("CARTORIO"));
                resultJson.addProperty("NROLIVROREG", res.getString("NROLIVROREG"));
                resultJson.addProperty("NROFOLHAREG", res.getString("NROFOLHAREG"));
                resultJson.addProperty("DTEMICERTCIVIL", formatDate(res.getDate("DTEMICERTCIVIL")));
                resultJson.addProperty("CODCIDCERTCIVIL", res.getBigDecimal("CODCIDCERTCIVIL"));
                resultJson.addProperty("NROC", res.getString("NROC"));
                resultJson.addProperty("ORGAOOC", res.getString("ORGAOOC"));
                resultJson.addProperty("DTEXPOC", formatDate(res.getDate("DTEXPOC")));
                resultJson.addProperty("DTVALOC", formatDate(res.getDate("DTVALOC")));
                resultJson.addProperty("CODEND", res.getBigDecimal("CODEND"));
                resultJson.addProperty("NOMEEND", res.getString("NOMEEND"));
                resultJson.addProperty("NUMEND", res.getString("NUMEND"));
                resultJson.addProperty("COMPLEMENTO", res.getString("COMPLEMENTO"));
                resultJson.addProperty("CODBAI", res.getBigDecimal("CODBAI"));
                resultJson.addProperty("NOMEBAI", res.getString("NOMEBAI"));
                resultJson.addProperty("CODCID", res.getBigDecimal("CODCID"));
                resultJson.addProperty("NOMECID", res.getString("NOMECID"));
                resultJson.addProperty("CEP", res.getString("CEP"));
                resultJson.addProperty("DTCHEGPAIS", formatDate(res.getDate("DTCHEGPAIS")));
                resultJson.addProperty("NRONATURAL", res.getString("NRONATURAL"));
                resultJson.addProperty("DTNATURAL", formatDate(res.getDate("DTNATURAL")));
                resultJson.addProperty("CASADOBR", res.getString("CASADOBR"));
                resultJson.addProperty("FILHOSBR", res.getString("FILHOSBR"));
                resultJson.addProperty("CLASSTRABESTRANG", res.getBigDecimal("CLASSTRABESTRANG"));
                resultJson.addProperty("TMPRESIDTRABESTRANG", res.getString("TMPRESIDTRABESTRANG"));
                resultJson.addProperty("CONDINGESTRANG", res.getString("CONDINGESTRANG"));
                resultJson.addProperty("RNE", res.getString("RNE"));
                resultJson.addProperty("ORGAORNE", res.getString("ORGAORNE"));
                resultJson.addProperty("DTEXPRNE", formatDate(res.getDate("DTEXPRNE")));
                resultJson.addProperty("DTVALPAIS", formatDate(res.getDate("DTVALPAIS")));
                // A null DTCADPIS is sent as an empty string. Most other date columns pass a null
                // straight to formatDate, so what they send depends on that helper.
                resultJson.addProperty("DTCADPIS", res.getDate("DTCADPIS") == null ? "" : formatDate(res.getDate("DTCADPIS")));
                resultJson.addProperty("MATRICULA", res.getString("MATRICULA"));
                resultJson.addProperty("REGIMETRAB", res.getBigDecimal("REGIMETRAB"));
                resultJson.addProperty("REGIME", res.getBigDecimal("REGIME"));
                resultJson.addProperty("CODCATEGESOCIAL", res.getBigDecimal("CODCATEGESOCIAL"));
                // A null situation is sent as an empty string instead of being left out.
                resultJson.addProperty("SITESOCIAL", res.getString("SITESOCIAL") == null ? "" : res.getString("SITESOCIAL"));
                resultJson.addProperty("DESCRCATEGESOCIAL", res.getString("DESCRCATEGESOCIAL"));
                resultJson.addProperty("DTADM", formatDate(res.getDate("DTADM")));
                resultJson.addProperty("DTDEM", res.getDate("DTDEM") == null ? "" : formatDate(res.getDate("DTDEM")));
                // REFERENCIAATUAL is formatted with TimeUtils.formataDDMMYYYY (day/month/year)
                // rather than with formatDate used by the other dates.
                resultJson.addProperty("REFERENCIAATUAL", TimeUtils.formataDDMMYYYY(res.getDate("REFERENCIAATUAL")));
                resultJson.addProperty("PRIMEMPREGO", res.getString("PRIMEMPREGO"));
                resultJson.addProperty("INDADMISSAO", res.getBigDecimal("INDADMISSAO"));
                resultJson.addProperty("REGIMEJOR", res.getBigDecimal("REGIMEJOR"));
                resultJson.addProperty("CODSIND", res.getBigDecimal("CODSIND"));
                resultJson.addProperty("NOMESIND", res.getString("NOMESIND"));
                resultJson.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
                resultJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
                resultJson.addProperty("CODFUNCAO", res.getBigDecimal("CODFUNCAO"));
                resultJson.addProperty("DESCRFUNCAO", res.getString("DESCRFUNCAO"));
                resultJson.addProperty("CODCATEG", res.getBigDecimal("CODCATEG"));
                resultJson.addProperty("DESCRCATEG", res.getString("DESCRCATEG"));
                // Zero salaries are sent as an empty string
                String salBase = df.format(res.getDouble("SALBASE")).replace(",", ".");
                resultJson.addProperty("SALBASE", "0.00".equals(salBase) ? "" : salBase);
                resultJson.addProperty("REMUMINIMA", res.getString("REMUMINIMA"));
                resultJson.addProperty("TIPSAL", res.getString("TIPSAL"));
                resultJson.addProperty("VINCULO", res.getBigDecimal("VINCULO"));
                resultJson.addProperty("HORASSEM", res.getString("HORASSEM"));
                resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
                resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
                resultJson.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
                resultJson.addProperty("DESCRDEP", res.getString("DESCRDEP"));
                resultJson.addProperty("PERTENCEDP", res.getString("PERTENCEDP"));
                resultJson.addProperty("REPLIDER", res.getString("REPLIDER"));
                resultJson.addProperty("CODEMPFUNCSUP", res.getBigDecimal("CODEMPFUNCSUP"));
                resultJson.addProperty("NOMEEMPRESALIDER", res.getString("NOMEEMPRESALIDER"));
                resultJson.addProperty("CODFUNCSUP", res.getBigDecimal("CODFUNCSUP"));
                resultJson.addProperty("NOMELIDERIMEDIATO", res.getString("NOMELIDERIMEDIATO"));
                // With no value in the column, the flag is sent as "N".
                resultJson.addProperty("ADERIMP927", res.getString("ADERIMP927") == null ? "N" : res.getString("ADERIMP927"));
                resultJson.addProperty("CODCARREIRA", res.getBigDecimal("CODCARREIRA"));
                resultJson.addProperty("CARREIRA", res.getString("CARREIRA"));
                resultJson.addProperty("CODCATEG", res.getBigDecimal("CODCATEG"));
                resultJson.addProperty("DESCRCATEG", res.getString("DESCRCATEG"));
                resultJson.addProperty("DTINIGRUPOHR", formatDate(res.getDate("DTINIGRUPOHR")));
                resultJson.addProperty("CODCARGAHOR", res.getBigDecimal("CODCARGAHOR"));
                resultJson.addProperty("DESCRCARGAHOR", res.getString("DESCRCARGAHOR"));
                resultJson.addProperty("SEGDESEMPREGO", res.getString("SEGDESEMPREGO"));
                resultJson.addProperty("CAGEDADM", res.getString("CAGEDADM"));
                resultJson.addProperty("SINDICALIZADO", res.getString("SINDICALIZADO"));
                resultJson.addProperty("TEMCONTRIBSINDICAL", res.getString("TEMCONTRIBSINDICAL"));
                resultJson.addProperty("SITSIND", res.getString("SITSIND"));
                resultJson.addProperty("NRPROCTRAB", res.getString("NRPROCTRAB"));
                resultJson.addProperty("REMUNBASE", res.getBigDecimal("REMUNBASE"));
                resultJson.addProperty("COMPSALARIO", res.getString("COMPSALARIO"));
                resultJson.addProperty("OBSVARIAVEL", res.getString("OBSVARIAVEL"));
                resultJson.addProperty("PERCPERIC", res.getString("PERCPERIC"));
                resultJson.addProperty("PERCINSAL", res.getString("PERCINSAL"));
                resultJson.addProperty("PERCADIANTAMENTO", res.getString("PERCADIANTAMENTO"));
                resultJson.addProperty("TIPRECEB", res.getString("TIPRECEB"));
                resultJson.addProperty("DIASFERIAS", res.getBigDecimal("DIASFERIAS"));
                resultJson.addProperty("TIPTAB", res.getString("TIPTAB"));
                resultJson.addProperty("DESCRTAB", res.getString("DESCRTAB"));
                // Only the stored value "1" becomes "S". Any other value, including null, is sent
                // as "N".
                resultJson.addProperty("PARTPAT", "1".equals(res.getString("PARTPAT")) ? "S" : "N");
                resultJson.addProperty("PROVISAOFERIAS", res.getString("PROVISAOFERIAS"));
                resultJson.addProperty("PROVISAO13", res.getString("PROVISAO13"));
                resultJson.addProperty("TRABAPOSENT", res.getString("TRABAPOSENT"));
                resultJson.addProperty("BLOQUEIABATIDAONLINE", res.getString("BLOQUEIABATIDAONLINE"));
                resultJson.addProperty("DISPENSAPONTO", res.getString("DISPENSAPONTO"));
                resultJson.addProperty("TIPPONTO", res.getString("TIPPONTO"));
                resultJson.addProperty("TEMPOPARCIAL", res.getString("TEMPOPARCIAL"));
                resultJson.addProperty("NUMCARTAOPONTO", res.getBigDecimal("NUMCARTAOPONTO"));
                resultJson.addProperty("OBJDET", res.getString("OBJDET"));
                resultJson.addProperty("DTFIMCONTRINT", formatDate(res.getDate("DTFIMCONTRINT")));
                resultJson.addProperty("INDNIF", res.getString("INDNIF"));
                resultJson.addProperty("NIFBENEF", res.getString("NIFBENEF"));
                resultJson.addProperty("POSSUIRRA", res.getString("POSSUIRRA"));
                resultJson.addProperty("QUEMPAGARRA", res.getString("QUEMPAGARRA"));
                resultJson.addProperty("NROPROCESSORRA", res.getString("NROPROCESSORRA"));
                resultJson.addProperty("INFOCOTA", res.getString("INFOCOTA"));
                resultJson.addProperty("DTLAUDORRA", formatDate(res.getDate("DTLAUDORRA")));
                resultJson.addProperty("SUSPEXPAFAST", res.getString("SUSPEXPAFAST"));
                resultJson.addProperty("APRENDIZGRAVIDA", res.getString("APRENDIZGRAVIDA"));
                resultJson.addProperty("APRENDCONTRIND", res.getString("APRENDCONTRIND"));
                resultJson.addProperty("DIRRECIPROCO", res.getString("DIRRECIPROCO"));
                resultJson.addProperty("MEI", res.getString("MEI"));
                // Same mapping as PARTPAT: only "1" is "S", everything else, including null, is
                // "N".
                resultJson.addProperty("OPTFGTS", "1".equals(res.getString("OPTFGTS")) ? "S" : "N");
                resultJson.addProperty("DTOPTFGTS", formatDate(res.getDate("DTOPTFGTS")));
                resultJson.addProperty("CODADMFGTSII", res.getString("CODADMFGTSII"));
                resultJson.addProperty("CODADMFGTS", res.getString("CODADMFGTS"));
                resultJson.addProperty("TEMDESCASSIST", "N".equals(res.getString("TEMDESCASSIST")) ? "S" : "N");
                // ResultSet.getDouble returns 0 for SQL NULL, so a missing salary also formats to
                // "0.00". Like SALBASE, it is then sent as an empty string.
                String salBaseCpu = df.format(res.getDouble("SALBASECPU")).replace(",", ".");
                String salBaseRed = df.format(res.getDouble("SALBASERED")).replace(",", ".");
                resultJson.addProperty("SALBASECPU", "0.00".equals(salBaseCpu) ? "" : salBaseCpu);
                resultJson.addProperty("HORASSEMCPU", res.getString("HORASSEMCPU"));
                resultJson.addProperty("SALBASERED", "0.00".equals(salBaseRed) ? "" : salBaseRed);
                resultJson.addProperty("HORASSEMRED", res.getString("HORASSEMRED"));
                resultJson.addProperty("PERREDCPU", res.getString("PERREDCPU"));
                resultJson.addProperty("AJUDACOMP", res.getString("AJUDACOMP"));
                resultJson.addProperty("SUSPCONTRATO", res.getString("SUSPCONTRATO"));
                // Both reduction dates are sent as an empty string when null.
                resultJson.addProperty("DTINICIORED", res.getDate("DTINICIORED") == null ? "" : formatDate(res.getDate("DTINICIORED")));
                resultJson.addProperty("DTFIMRED", res.getDate("DTFIMRED") == null ? "" : formatDate(res.getDate("DTFIMRED")));
                resultJson.addProperty("SEQCPU", res.getString("SEQCPU"));
                // TEMREDUCAO is derived only from whether DTINICIORED has a value. DTFIMRED and
                // the percentage are not checked.
                resultJson.addProperty("TEMREDUCAO", res.getDate("DTINICIORED") != null);
                // Experience-period due dates are sent as an empty string when null.
                resultJson.addProperty("DTVENCEXP1", res.getDate("DTVENCEXP1") == null ? "" : formatDate(res.getDate("DTVENCEXP1")));
                resultJson.addProperty("DTVENCEXP2", res.getDate("DTVENCEXP2") == null ? "" : formatDate(res.getDate("DTVENCEXP2")));
                // With no value in the column, the period flag defaults to "N".
                resultJson.addProperty("DISPPEREXP", res.getString("DISPPEREXP") == null ? "N" : res.getString("DISPPEREXP"));
                // A null end date is sent as an empty string.
                resultJson.addProperty("DTTERMINO", res.getDate("DTTERMINO") == null ? "" : formatDate(res.getDate("DTTERMINO")));
                resultJson.addProperty("CODCIDTRAB", res.getBigDecimal("CODCIDTRAB"));
                resultJson.addProperty("TRABOUTRAEMP", res.getString("TRABOUTRAEMP"));
                resultJson.addProperty("CODGRUPOCTBZ", res.getBigDecimal("CODGRUPOCTBZ"));
                resultJson.addProperty("CODBCO", res.getBigDecimal("CODBCO"));
                resultJson.addProperty("CODAGE", res.getString("CODAGE"));
                resultJson.addProperty("CODCTABCO", res.getString("CODCTABCO"));
                resultJson.addProperty("TIPCONTA", res.getString("TIPCONTA"));
                resultJson.addProperty("CTAFGTS", res.getString("CTAFGTS"));
                resultJson.addProperty("CODSAQ", res.getBigDecimal("CODSAQ"));
                resultJson.addProperty("DTAVISOPREVIO", formatDate(res.getDate("DTAVISOPREVIO")));
                resultJson.addProperty("REMUNERAMESANT", res.getBigDecimal("REMUNERAMESANT"));
                resultJson.addProperty("DTAFASTAMENTO", formatDate(res.getDate("DTAFASTAMENTO")));
                resultJson.addProperty("CODTPR", res.getBigDecimal("CODTPR"));
                resultJson.addProperty("DESCRTIPRESC", res.getString("DESCRTIPRESC"));
                resultJson.addProperty("CAUSAAFAST", res.getBigDecimal("CAUSAAFAST"));
                resultJson.addProperty("AFASTFGTS", res.getString("AFASTFGTS"));
                resultJson.addProperty("AFASTRAIS", res.getBigDecimal("AFASTRAIS"));
                resultJson.addProperty("NOMEARQHOMOLOGNET", res.getString("NOMEARQHOMOLOGNET"));
                resultJson.addProperty("DTQUITACAO", formatDate(res.getDate("DTQUITACAO")));
                resultJson.addProperty("DIASAVISOPREVIO", res.getBigDecimal("DIASAVISOPREVIO"));
                resultJson.addProperty("CODMADDEM", res.getBigDecimal("CODMADDEM"));
                resultJson.addProperty("NOVOEMPREGO", res.getString("NOVOEMPREGO"));
                resultJson.addProperty("SEMINTEGRAL", res.getString("SEMINTEGRAL"));
                resultJson.addProperty("COMPENSASABADO", res.getString("COMPENSASABADO"));
                resultJson.addProperty("DTFIMQUARENTENA", formatDate(res.getDate("DTFIMQUARENTENA")));
                resultJson.addProperty("MTVDESLIGTSV", res.getBigDecimal("MTVDESLIGTSV"));
                resultJson.addProperty("NUPROCESSOJUD", res.getBigDecimal("NUPROCESSOJUD"));
                resultJson.addProperty("NUMPROCTSVE", res.getString("NUMPROCTSVE"));
                resultJson.addProperty("NRCERTOBITO", res.getString("NRCERTOBITO"));
                resultJson.addProperty("INDCUMPRPARC", res.getBigDecimal("INDCUMPRPARC"));
                resultJson.addProperty("CONTTRABTEMP", res.getBigDecimal("CONTTRABTEMP"));
                resultJson.addProperty("TPINSCTOMADOR", res.getBigDecimal("TPINSCTOMADOR"));
                resultJson.addProperty("NRINSCTOMADOR", res.getString("NRINSCTOMADOR"));
                resultJson.addProperty("TPINSCESTABVINC", res.getBigDecimal("TPINSCESTABVINC"));
                resultJson.addProperty("NRINSCESTABVINC", res.getString("NRINSCESTABVINC"));
                resultJson.addProperty("TPINCLCONTR", res.getBigDecimal("TPINCLCONTR"));
                resultJson.addProperty("CPFSUBSTITUIDO", res.getString("CPFSUBSTITUIDO"));
                resultJson.addProperty("JUSTCONTR", res.getString("JUSTCONTR"));
                resultJson.addProperty("JUSTPRORR", res.getString("JUSTPRORR"));
                resultJson.addProperty("DTTRANSFDEST", formatDate(res.getDate("DTTRANSFDEST")));
                resultJson.addProperty("CODEMPDEST", res.getBigDecimal("CODEMPDEST"));
                resultJson.addProperty("CODFUNCDEST", res.getBigDecimal("CODFUNCDEST"));
                resultJson.addProperty("CODMOTDESLIGTRANSF", res.getString("CODMOTDESLIGTRANSF"));
                resultJson.addProperty("CNPJDESTTRANSF", res.getString("CNPJDESTTRANSF"));
                resultJson.addProperty("DTTRANSFERENCIA", formatDate(res.getDate("DTTRANSFERENCIA")));
                resultJson.addProperty("CODEMPORIG", res.getBigDecimal("CODEMPORIG"));
                resultJson.addProperty("CODFUNCORIG", res.getBigDecimal("CODFUNCORIG"));
                resultJson.addProperty("CNPJEMPANT", res.getString("CNPJEMPANT"));
                resultJson.addProperty("DTVINCEMPANT", formatDate(res.getDate("DTVINCEMPANT")));
                resultJson.addProperty("MATRICULAEMPANT", res.getString("MATRICULAEMPANT"));
                resultJson.addProperty("OBSEMPANT", res.getString("OBSEMPANT"));
                resultJson.addProperty("NOMEFUNCDEST", res.getString("NOMEFUNCDEST"));
                resultJson.addProperty("NOMEFUNCORIG", res.getString("NOMEFUNCORIG"));
                resultJson.addProperty("NOMEEMPDEST", res.getString("NOMEEMPDEST"));
                resultJson.addProperty("NOMEEMPORIG", res.getString("NOMEEMPORIG"));
                resultJson.addProperty("TRANSFEXTERNA", res.getString("TRANSFEXTERNA"));
                resultJson.addProperty("MOTEXPATRIADO", res.getString("MOTEXPATRIADO"));
                // A boolean that is true only for the exact value "S". Null and any other text
                // give false.
                resultJson.addProperty("TRANS_PARA_FORA_DO_SISTEMA", "S".equals(res.getString("TRANS_PARA_FORA_DO_SISTEMA")));
                resultJson.addProperty("CNPJEMPCED", res.getString("CNPJEMPCED"));
                resultJson.addProperty("MATRICULAEMPCED", res.getString("MATRICULAEMPCED"));
                resultJson.addProperty("DTADMEMPCED", formatDate(res.getDate("DTADMEMPCED")));
                resultJson.addProperty("CODCATEGTRABCEDIDO", res.getBigDecimal("CODCATEGTRABCEDIDO"));
                resultJson.addProperty("INFOONUS", res.getBigDecimal("INFOONUS"));
                resultJson.addProperty("TPREGTRABCED", res.getBigDecimal("TPREGTRABCED"));
                resultJson.addProperty("TPREGPREVCED", res.getBigDecimal("TPREGPREVCED"));
                resultJson.addProperty("INDMV", res.getBigDecimal("INDMV"));
                resultJson.addProperty("DTESOCIAL2205", formatDate(res.getDate("DTESOCIAL2205")));
                resultJson.addProperty("DTESOCIAL2206", formatDate(res.getDate("DTESOCIAL2206")));
                resultJson.addProperty("RECIBOESOCIAL", res.getString("RECIBOESOCIAL"));
                resultJson.addProperty("MATRICULAOLD", res.getString("MATRICULAOLD"));
                resultJson.addProperty("CADINI", res.getString("CADINI"));
                result.add(resultJson);
            }
            // The rows are wrapped under the key "infoFuncionario". Clients read the array from
            // that key.
            infoFuncionario = FolhaReturnObject.createSuccessReturnObject("infoFuncionario", result);
        } catch (Exception e) {
            infoFuncionario = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# carregar as informaes do funcionrio.", e);
            // The session context is only present when the container has set it. Without it, the
            // failure is still reported in the response but no rollback is flagged.
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            // The response is set in finally, so the caller gets either the success object or the
            // exception object on every path that reaches here.
            ctx.setJsonResponse(infoFuncionario);
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
    }
}
