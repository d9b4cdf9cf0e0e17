/*
 * Turns an admission request into the records of a new employee, or removes the candidate's portal
 * login when the request is rejected. persistRequest opens one JDBC session and loads the
 * request's TFPREQADM row into an Employee snapshot. It resolves codFunc and matricula from the
 * persistence options, then writes TFPFUN (plus TFPFHO), TFPFER, TFPOCO, TFPDPD, TFPFDEF and
 * TFPREQBEN in that order, each row keyed by codEmp and codFunc. The employee and
 * persistenceOptions fields are the state the private helpers share, so setPersistenceOptions has
 * to run before persistRequest. rejectRequest reuses the same loading step only to find the CPF
 * whose TFPLRH login it deletes.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.folha.helper.FuncionariosHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.EsocialHelper;
import br.com.meldaria.pes.model.helpers.FuncionarioHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisSegurancaHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Request implementation whose instance state is rebuilt on every persistRequest or rejectRequest
 * call: the employee field is replaced each time, and the helpers read it rather than taking it as
 * a parameter. Two calls running at once on the same instance would therefore overwrite each
 * other's employee.
 */
public class Admission implements Request {
    /**
     * Whitelist for the column names that insereAdicionais splices directly into the SQL text: a
     * letter or underscore first, then letters, digits or underscores. For example "CAMPO_2"
     * matches, while "2CAMPO", "A B" or "A;B" fail the full-string match and abort the insert.
     */
    private static final Pattern NOME_CAMPO = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Snapshot of the request being processed. Its codFunc and matricula are not read from the
     * database but filled in by getCodFuncMatricula before any insert uses them.
     */
    private Employee employee;
    /**
     * Options handed in by setPersistenceOptions. The keys read here are AUTOCODFUNC,
     * AUTOMATRICULA, CODFUNC, MATRICULA and CRIAPARCEIRO; a null value makes getCodFuncMatricula
     * throw, so persistRequest cannot succeed without it.
     */
    private JsonObject persistenceOptions;

    /**
     * Runs the whole admission on one folha session. The Employee is loaded first and
     * codFunc/matricula resolved next, because every later insert binds employee.codEmp and
     * employee.codFunc. The steps then run strictly in sequence: employee row, vacation period,
     * occurrence, dependents, deficiencies, benefit requests. Any exception stops the remaining
     * steps and is rethrown after printing.
     */
    @Override
    public void persistRequest(BigDecimal reqID) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            // The Jape session handle is kept so the finally block can close it after the JDBC
            // session.
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // Opens the folha session on the shared wrapper; it is paired with jdbc.closeSession()
            // in the finally block, and every helper below receives this same wrapper.
            JdbcWrapperFolha.openSession(jdbc);

            // Reads the TFPREQADM row linked to reqID. If no row matches, the constructor returns
            // normally and every field stays null, so the failure only surfaces in the later
            // inserts.
            employee = new Employee(jdbc, reqID);
            
            // Must run before the inserts below: it sets employee.codFunc and employee.matricula
            // or throws when neither a value nor automatic generation is configured.
            getCodFuncMatricula(jdbc);
//            TFPFUN
            insertEmployeeTFPFUN(jdbc);

//            TFPFER
            insertFer(jdbc);

//            TFPOCO
            insertOcorrencia(jdbc);

//            TFPDPD
            persistirDependentes(jdbc, reqID);

//            TFPFDEF
            persistirDeficiencias(jdbc, reqID);

//            TFPREQBEN
            criarRequisicoesBeneficios(jdbc, reqID);

            String s = employee.codEmp + ":" + employee.codFunc;
        } catch (Exception e) {
            // Printed and rethrown so the caller still receives the original exception after the
            // stack trace is logged.
            e.printStackTrace();
            throw e;
        } finally {
            // Closes the folha session first and the Jape handle second, the reverse of the order
            // in which they were opened.
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    private String gerarEventoeSocial(final String chave, final BigDecimal codCategoria,
                                      final BigDecimal codEmp) {
        BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
        Thread formulaCreator = new Thread(new Runnable() {
            @Override
            public void run() {
                EsocialHelper eSocial = new EsocialHelper();
                Timestamp dtRef = TimeUtils.getNow();
                String evento = EsocialHelper.getEventoeSocialPorCategoria(codCategoria);
                try {
                    eSocial.gerarEvento(codEmp, dtRef, evento, chave, codUsu);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        formulaCreator.start();
        return "* * 31 2 *";
    }

    /**
     * Builds the TFPFUN insert from a SQL resource file by binding every Employee field to its
     * named parameter. It then extends the column list with the dynamic ADICIONAIS and OPCIONAIS
     * fields and executes once. Afterwards it optionally creates a partner record and always
     * attempts the TFPFHO row. A few values are defaulted rather than copied: null deficiency type
     * and weekly hours become 0, and a missing FGTS option date falls back to the admission date.
     */
    private void insertEmployeeTFPFUN(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        try {
            // Used only to pull the four-digit year out of the arrival date for ANOCHEGPAIS.
            SimpleDateFormat anoSdf = new SimpleDateFormat("yyyy");
            int i = 0;
            int j = 0;
            // The SQL text is loaded from a resource next to BibliotecaFolha. Every named
            // parameter set below, and the ADICIONAISINS/ADICIONAISPARAM and
            // OPCIONAISINS/OPCIONAISPARAM comment markers, must exist in that file.
            sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/insertRequisicaoAdmTFPFUN.sql");
            sql.setNamedParameter("CODEMP", employee.codEmp);
            sql.setNamedParameter("CODDEP", employee.codDep);
            sql.setNamedParameter("CODFUNC", employee.codFunc);
            sql.setNamedParameter("NOMEFUNC", employee.nome);
            sql.setNamedParameter("CPF", employee.cpf);
            sql.setNamedParameter("PIS", employee.pis);
            sql.setNamedParameter("DTCADPIS", employee.dtCadPis);
            sql.setNamedParameter("SEXO", employee.sexo);
            sql.setNamedParameter("ESTADOCIVIL", employee.estadoCivil);
            sql.setNamedParameter("NIVESC", employee.escolaridade);
            sql.setNamedParameter("RACAFUNCIONARIO", employee.raca);
            sql.setNamedParameter("NACIONALIDADE", employee.nacionalidade);
            sql.setNamedParameter("NOMEMAE", employee.nomeMae);
            sql.setNamedParameter("NOMEPAI", employee.nomePai);
            sql.setNamedParameter("CIDNASC", employee.cidadeNascimento);
            sql.setNamedParameter("DTNASC", employee.dataNascimento);
            sql.setNamedParameter("CODEND", employee.codEndereco);
            sql.setNamedParameter("NUMEND", employee.numEndereco);
            sql.setNamedParameter("COMPLEMENTO", employee.complementoEndereco);
            sql.setNamedParameter("CODBAI", employee.bairroEndereco);
            sql.setNamedParameter("CODCID", employee.cidadeEndereco);
            sql.setNamedParameter("CEP", employee.cep);
            sql.setNamedParameter("TELEFONE", employee.telefone);
            sql.setNamedParameter("CELULAR", employee.celular);
            sql.setNamedParameter("EMAIL", employee.email);
            sql.setNamedParameter("NUMCPS", employee.numCps);
            sql.setNamedParameter("UFCPS", employee.ufCps);
            sql.setNamedParameter("DTCPS", employee.dtCps);
            sql.setNamedParameter("SERIECPS", employee.serieCps);
            sql.setNamedParameter("CTPSDIGITAL", employee.ctpsDigital);
            sql.setNamedParameter("IDENTIDADE", employee.identidade);
            sql.setNamedParameter("DTRG", employee.dataRg);
            sql.setNamedParameter("ORGAORG", employee.orgaoRg);
            sql.setNamedParameter("COMPLEMENTORG", employee.complementoRg);
            sql.setNamedParameter("UFRG", employee.ufRg);
            sql.setNamedParameter("NROCNH", employee.nroCnh);
            sql.setNamedParameter("PRIMEIRACNH", employee.primeiraCnh);
            sql.setNamedParameter("VENCIMENTOCNH", employee.vencimentoCnh);
            sql.setNamedParameter("CATEGORIACNH", employee.categoriaCnh);
            sql.setNamedParameter("ORGAOCNH", employee.orgaoCnh);
            sql.setNamedParameter("DTEXPCNH", employee.dtexpCnh);
            sql.setNamedParameter("UFCNH", employee.ufCnh);
            sql.setNamedParameter("RNE", employee.rne);
            sql.setNamedParameter("ORGAORNE", employee.orgaoRne);
            sql.setNamedParameter("DTEXPRNE", employee.dtexpRne);
            sql.setNamedParameter("TITELEITORAL", employee.tituloEleitoral);
            sql.setNamedParameter("ZONAELEITORAL", employee.zonaEleitoral);
            sql.setNamedParameter("SECAOELEITORAL", employee.secaoEleitoral);
            sql.setNamedParameter("NRORESERVISTA", employee.nroReservista);
            sql.setNamedParameter("NROPASSAPORTE", employee.numeroPassaporte);
            sql.setNamedParameter("EMISSORPPORTE", employee.emissorPassaporte);
            sql.setNamedParameter("UFPPORTE", employee.ufPassaporte);
            sql.setNamedParameter("DTEMIPPORTE", employee.dtEmissaoPassaporte);
            sql.setNamedParameter("DTVALPPORTE", employee.dtValidadePassaporte);
            sql.setNamedParameter("DEFICIENTEFISICO", employee.deficienteFisico);
            // A null deficiency type is stored as 0 instead of NULL.
            sql.setNamedParameter("TIPDEFICIENCIA", employee.tipoDeficiencia == null ? 0 : employee.tipoDeficiencia);
            sql.setNamedParameter("OBSDEFICIENCIA", employee.obsDeficiencia);
            sql.setNamedParameter("INFOCOTA", employee.infoCota);
            // The year is derived by formatting with the yyyy pattern and parsing the result. A
            // timestamp in year 2010 gives the string "2010" and then the int 2010, while a null
            // arrival date leaves both ANOCHEGPAIS and DTCHEGPAIS null.
            if (employee.dataChegada != null) {
                sql.setNamedParameter("ANOCHEGPAIS", Integer.parseInt(anoSdf.format(employee.dataChegada)));
            } else {
                sql.setNamedParameter("ANOCHEGPAIS", null);
            }

            sql.setNamedParameter("DTCHEGPAIS", employee.dataChegada);
            sql.setNamedParameter("CASADOBR", employee.casadoBrasileiro);
            sql.setNamedParameter("FILHOSBR", employee.filhoBrasileiro);
            sql.setNamedParameter("CLASSTRABESTRANG", employee.classificacaoTrabEstrangeiro);
            sql.setNamedParameter("VINCULO", employee.vinculo);
            sql.setNamedParameter("MATRICULA", employee.matricula);
            sql.setNamedParameter("DTADM", employee.dataAdmissao);
            sql.setNamedParameter("INDADMISSAO", employee.indicativoAdmissao);
            sql.setNamedParameter("REGIME", employee.regimePrevidenciario);
            sql.setNamedParameter("REGIMETRAB", employee.regimeTrabalhista);
            sql.setNamedParameter("REGIMEJOR", employee.regimeDeJornada);
            // Both flags are upper-cased before binding, so "s" is stored as "S". This requires
            // PRIMEMPREGO and NOVOEMPREGO to be non-null in the request row, since calling
            // toUpperCase on null throws NullPointerException.
            sql.setNamedParameter("PRIMEMPREGO", employee.primeiroEmprego.toUpperCase());
            sql.setNamedParameter("NOVOEMPREGO", employee.novoEmprego.toUpperCase());
            // When no FGTS option date was captured, the admission date is used, so DTOPTFGTS is
            // never null unless DTADM is null too.
            sql.setNamedParameter("DTOPTFGTS",
                    employee.dataOptFgts == null ? employee.dataAdmissao : employee.dataOptFgts);
            sql.setNamedParameter("OPTFGTS", employee.opcaoFGTS);
            sql.setNamedParameter("CODSIND", employee.codSind);
            sql.setNamedParameter("CADINI", employee.cadini);
            sql.setNamedParameter("CODCATEGESOCIAL", employee.codCategESocial);
            sql.setNamedParameter("CODCATEG", employee.codCateg);
            // Fixed value written for every admission rather than taken from the request.
            sql.setNamedParameter("SITESOCIAL", "O");
            sql.setNamedParameter("TIPSAL", employee.tipoSalario);
            sql.setNamedParameter("SALBASE", employee.salBase);
            sql.setNamedParameter("REMUNBASE", 0);
            // Null weekly hours are written as 0.
            sql.setNamedParameter("HORASSEM", employee.horasSemanais != null ? employee.horasSemanais : 0);
            sql.setNamedParameter("OBSVARIAVEL", null);
            sql.setNamedParameter("CODFUNCAO", employee.codFuncao);
            sql.setNamedParameter("CODCARGO", employee.codCargo);
            sql.setNamedParameter("MEI", employee.mei);
            sql.setNamedParameter("DTTERMINO", employee.dataFimContrato);

            sql.setNamedParameter("DTVENCEXP1", employee.dtvencexp1);
            sql.setNamedParameter("DTVENCEXP2", employee.dtvencexp2);
            sql.setNamedParameter("DISPPEREXP", employee.disperexp);
            sql.setNamedParameter("PERCPERIC", employee.percPeric);
            sql.setNamedParameter("PERCADIANTAMENTO", employee.percAdiantamento);
            sql.setNamedParameter("PERCINSAL", employee.percInsal);

            sql.setNamedParameter("CODCIDTRAB", employee.codCidTrab);
            sql.setNamedParameter("CODGRUPOCTBZ", employee.codGrupoCTBZ);
            sql.setNamedParameter("CODADMFGTS", employee.codAdmFGTS);
            sql.setNamedParameter("CODADMFGTSII", employee.codAdmFGTS2);
            sql.setNamedParameter("TRABOUTRAEMP", employee.trabOutraEmp);
            sql.setNamedParameter("CODCARGAHOR", employee.codCargaHor);
            sql.setNamedParameter("TIPTAB", employee.tipTab);
            // ADICIONAIS is stored as JSON array text; when it converts to an array, its fields
            // are appended to the insert. This must happen before executeUpdate because
            // insereAdicionais rewrites the SQL text.
            JsonArray adicionais = JsonUtils.convertStringToJsonArray(employee.adicionais);
            if (adicionais != null) {
                insereAdicionais(sql, adicionais, "ADICIONAIS");
            }
            // The same variable is reused for OPCIONAIS, which fill the separate OPCIONAIS markers
            // of the statement.
            adicionais = JsonUtils.convertStringToJsonArray(employee.opcionais);
            if (adicionais != null) {
                insereAdicionais(sql, adicionais, "OPCIONAIS");
            }

            // Single execution carrying the fixed parameters plus whatever dynamic fields
            // insereAdicionais added.
            sql.executeUpdate();

            // CRIAPARCEIRO defaults to false when the options are absent or the key is missing;
            // otherwise the element's boolean value decides.
            Boolean criaParceiro = persistenceOptions != null && persistenceOptions.get("CRIAPARCEIRO") != null
                    ? persistenceOptions.get("CRIAPARCEIRO").getAsBoolean() : false;
            JsonObject jsonFunc = null;
            // The partner is created only after the TFPFUN row has been inserted, and it is
            // identified solely by codEmp and codFunc.
            if (criaParceiro) {
                jsonFunc = new JsonObject();
                jsonFunc.addProperty("CODEMP", employee.codEmp);
                jsonFunc.addProperty("CODFUNC", employee.codFunc);
                FuncionarioHelper funcHelper = new FuncionarioHelper();
                funcHelper.incluirParceiro(jsonFunc);
            }
            // Unlike the steps above, insereFHO swallows its own exceptions, so a failed TFPFHO
            // insert does not stop the admission.
            insereFHO(jdbc);
        } catch (Exception e) {
            // Rethrown unchanged so persistRequest sees the failure; the finally block still
            // releases the statement.
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Turns a JSON array of {name, value, type} objects into extra columns of the insert. Each
     * accepted field appends ", NAME" to the column list and ", :NAME" to the value list and binds
     * its value. For example, entries named CAMPO1 and DTX yield ", CAMPO1, DTX" and ", :CAMPO1,
     * :DTX". At the end, the two lists replace the SQL comments <comment>INS and <comment>PARAM.
     */
    private void insereAdicionais(NativeSql sql, JsonArray adicionais, String comment) throws Exception {
        StringBuilder sbInsert = new StringBuilder();
        StringBuilder sbParam = new StringBuilder();

        HashMap<String, String> camposAdicionados = new HashMap<>();

        for (JsonElement el : adicionais) {
            // Each array element must be a JSON object; any other element type fails this cast
            // with a ClassCastException.
            JsonObject adicional = (JsonObject) el;
            String name = JsonUtils.getString(adicional, "name");
            String value = JsonUtils.getString(adicional, "value");
            // A missing name is normalised to "" so that the trim and the map lookup below never
            // see null.
            if (name == null) {
                name = "";
            }

            // Trimming happens before the duplicate check, so " CAMPO" and "CAMPO" count as the
            // same field.
            name = name.trim();

            // Evita incluir um campo mais de uma vez

            if (camposAdicionados.containsKey(name)) {
                // The first occurrence of a name wins. Because the name is registered before the
                // value check, a first entry with a null value also suppresses any later entry
                // with the same name.
                continue;
            }

            camposAdicionados.put(name, name);
            // Empty names and null values add no column and no parameter, so that field is simply
            // absent from the insert.
            if ("".equals(name) || value == null) {
                continue;
            }
            // Validated only for entries that will be spliced into the SQL. One bad name throws
            // IllegalArgumentException and aborts the whole TFPFUN insert.
            if (!NOME_CAMPO.matcher(name).matches()) {
                throw new IllegalArgumentException("Nome de campo inválido: " + name);
            }
            sbInsert.append(", " + name);
            sbParam.append(", :" + name);
            // Type "D" values are parsed as dd/MM/yyyy into a Timestamp. If parsing fails, the
            // column is still included but bound to null and only the message is printed.
            if ("D".equals(JsonUtils.getString(adicional, "type"))) {
                try {
                    Timestamp data = TimeUtils.toDateTimestamp(value, "dd/MM/yyyy");
                    sql.setNamedParameter(name, data);
                } catch (Exception e) {
                    sql.setNamedParameter(name, null);
                    System.out.print(e.getMessage());
                }

            } else {
                // For non-date fields, an empty string is bound as NULL instead of "".
                if ("".equals(value)) {
                    sql.setNamedParameter(name, null);
                } else {
                    sql.setNamedParameter(name, value);
                }
            }
        }
        // The markers are replaced even when nothing was appended, which leaves the base column
        // and value lists unchanged; for example, comment "ADICIONAIS" targets ADICIONAISINS and
        // ADICIONAISPARAM.
        sql.replaceSQLComment(comment + "INS", sbInsert.toString());
        sql.replaceSQLComment(comment + "PARAM", sbParam.toString());
    }

    /**
     * Writes the workload-history row for the new employee: the request's codCargaHor, control
     * type "C", the current timestamp and the logged-in user. Exceptions are printed and not
     * rethrown, so the caller continues even if this insert fails.
     */
    private void insereFHO(JdbcWrapper jdbc) {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("INSERT INTO TFPFHO (CODEMP, CODFUNC, DHALTER, CODCARGAHOR, TIPCONTROLE, CODUSU) ");
            sql.appendSql(" VALUES (:CODEMP, :CODFUNC, :DHALTER, :CODCARGAHOR, :TIPCONTROLE, :CODUSU) ");
            sql.setNamedParameter("CODEMP", employee.codEmp);
            sql.setNamedParameter("CODFUNC", employee.codFunc);
            sql.setNamedParameter("DHALTER", TimeUtils.getNow());
            sql.setNamedParameter("CODCARGAHOR", employee.codCargaHor);
            sql.setNamedParameter("TIPCONTROLE", "C");
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            sql.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * Creates the first vacation accrual period in TFPFER. It starts on the admission date and
     * ends one day before the same date a year later; sequence is 1, NUMDIASFER is the literal 30,
     * and both flags are "N".
     */
    private void insertFer(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, ");
            sql.appendSql("DIGITADO, ATUALFERGOZ, NUMDIASFER) VALUES ");
            sql.appendSql("(:CODEMP, :CODFUNC, :DTINIAQUI, :SEQUENCIA, :DTFINAQUI, :DIGITADO, :ATUALFERGOZ, 30) ");

            // The day is subtracted before the year is added. An admission on the 10th of a month
            // therefore yields an end date on the 9th of the same month one year later.
            Timestamp dtFinAqui = TimeUtils.dataAddDay(employee.dataAdmissao, -1);
            dtFinAqui = TimeUtils.dataAddYear(dtFinAqui, 1);

            sql.setNamedParameter("CODEMP", employee.codEmp);
            sql.setNamedParameter("CODFUNC", employee.codFunc);
            sql.setNamedParameter("DTINIAQUI", employee.dataAdmissao);
            sql.setNamedParameter("SEQUENCIA", 1);
            sql.setNamedParameter("DTFINAQUI", dtFinAqui);
            sql.setNamedParameter("DIGITADO", "N");
            sql.setNamedParameter("ATUALFERGOZ", "N");

            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Records the employee's position at admission as a TFPOCO occurrence. The description is a
     * fixed prefix plus the position description, the number comes from getNextTFPOCO, and the
     * history code comes from a system parameter. Start and end dates are both the admission date.
     */
    private void insertOcorrencia(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        String descrOcorrencia = null;
        BigDecimal numOcorrencia = null;
        BigDecimal codHistoricoOcorrencia = null;
        try {
            descrOcorrencia = "Lotação do Funcionário no momento da admissão. Cargo: ";
            // If the position code has no TFPCAR row, getDescCargo returns null and Java string
            // concatenation appends the text "null".
            descrOcorrencia += getDescCargo(jdbc, employee.codCargo);
            numOcorrencia = getNextTFPOCO(jdbc);
            // The parameter value is cast to BigDecimal, so a parameter of any other type throws
            // ClassCastException here.
            codHistoricoOcorrencia = (BigDecimal) MGECoreParameter.getParameter("com.cod.hist.ocorrencia.mudanca.cargo");
            sql = new NativeSql(jdbc);
            sql.appendSql("INSERT INTO TFPOCO (CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, DTFINALOCOR, ");
            sql.appendSql("DESCROCOR, NUOCOR) VALUES");
            sql.appendSql("(:CODEMP, :CODFUNC, :CODHISTOCOR, :DTINICOCOR, :DTFINALOCOR, ");
            sql.appendSql(":DESCROCOR, :NUOCOR) ");
            sql.setNamedParameter("CODEMP", employee.codEmp);
            sql.setNamedParameter("CODFUNC", employee.codFunc);
            sql.setNamedParameter("CODHISTOCOR", codHistoricoOcorrencia);
            sql.setNamedParameter("DTINICOCOR", employee.dataAdmissao);
            sql.setNamedParameter("DTFINALOCOR", employee.dataAdmissao);
            sql.setNamedParameter("DESCROCOR", descrOcorrencia);
            sql.setNamedParameter("NUOCOR", numOcorrencia);

            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Returns DESCRCARGO from the first TFPCAR row matching the code, or null when there is none.
     * Query failures are printed and rethrown.
     */
    private String getDescCargo(JdbcWrapper jdbc, BigDecimal codCargo) throws Exception {
        String descCargo = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = :CODCARGO ");
            sql.setNamedParameter("CODCARGO", codCargo);
            res = sql.executeQuery();
            if (res.next()) {
                descCargo = res.getString("DESCRCARGO");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }

        return descCargo;
    }

    /**
     * Computes the next occurrence number as the table-wide MAX(NUOCOR) plus one, not a
     * per-employee count. A current maximum of 41 gives 42. An aggregate without GROUP BY always
     * returns one row, so the null result stays only if the query itself throws.
     */
    private BigDecimal getNextTFPOCO(JdbcWrapper jdbc) throws Exception {
        BigDecimal nuOcorMaximo = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX(NUOCOR) AS MAX_NUOCOR FROM TFPOCO");
            res = sql.executeQuery();
            if (res.next()) {
                // Tabela vazia retorna MAX nulo; a numeração começa em 1
                BigDecimal maxNuOcor = res.getBigDecimal("MAX_NUOCOR");
                nuOcorMaximo = (maxNuOcor == null ? BigDecimal.ZERO : maxNuOcor).add(BigDecimal.ONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }

        return nuOcorMaximo;
    }

    private void updateTFPREQComCodFunc(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("UPDATE TFPREQ SET CODFUNC = :CODFUNC WHERE ID = :ID ");
            sql.setNamedParameter("CODFUNC", employee.codFunc);
            sql.setNamedParameter("ID", reqID);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Resolves the employee code first, because automatic matricula generation needs codFunc as
     * input. Each value is either generated through FuncionariosHelper or read from the options.
     * For example, AUTOCODFUNC true with AUTOMATRICULA false and MATRICULA 123 gives a generated
     * codFunc and matricula 123.
     */
    private void getCodFuncMatricula(JdbcWrapper jdbc) throws Exception {
        boolean codFuncAuto = false;
        boolean matriculaAuto = false;
        if (persistenceOptions != null) {
            FuncionariosHelper modelHelper = new FuncionariosHelper();
            codFuncAuto = JsonUtils.getBoolean(persistenceOptions, "AUTOCODFUNC");
            matriculaAuto = JsonUtils.getBoolean(persistenceOptions, "AUTOMATRICULA");
            employee.codFunc = codFuncAuto ? modelHelper.gerarCodFunc(jdbc, employee.codEmp)
                    : JsonUtils.getBigDecimal(persistenceOptions, "CODFUNC");
            employee.matricula = matriculaAuto
                    ? modelHelper.gerarMatriculaFunc(jdbc, employee.codEmp, employee.codFunc,
                            employee.codCategESocial)
                    : JsonUtils.getBigDecimal(persistenceOptions, "MATRICULA");
            // Checked only after both values are resolved. When both are missing, the codFunc
            // error PES_E01096 is the one reported.
            if (employee.codFunc == null) {
                // SKError.registry records the error under its code and its result is thrown as
                // the IllegalStateException passed in.
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01096",
                        new IllegalStateException("Código de funcionário não foi informado e não consta como automático"));
            }
            if (employee.matricula == null) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01097",
                        new IllegalStateException("Matrícula de funcionário não foi informada e não consta como automática"));
            }
        } else {
            // Without persistence options there is no way to obtain codFunc or matricula, so the
            // admission is refused with PES_E01095.
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01095",
                    new IllegalStateException("As informações de CODFUNC e Matrícula não foram repassadas para a persistência durante a confirmação da requisição de admissão!"));
        }
    }

    @Override
    public void persistRequest(BigDecimal reqID, BigDecimal codUsu) throws Exception {
    }

    /**
     * Mutable snapshot of one TFPREQADM row, filled by the constructor and read field by field by
     * the insert helpers. Its fields are public so the outer class can also assign codFunc and
     * matricula, which are not part of the SELECT.
     */
    private static class Employee {

        /**
         * Not loaded by the constructor; it stays null until getCodFuncMatricula assigns it.
         */
        public BigDecimal codFunc;

        public BigDecimal codEmp;
        public BigDecimal codDep;
        /**
         * Like codFunc, it is assigned by getCodFuncMatricula rather than read from the request
         * row.
         */
        public BigDecimal matricula;
        public String nome;
        public String cpf;
        public String pis;
        public Timestamp dtCadPis;
        public String sexo;
        public BigDecimal estadoCivil;
        public BigDecimal escolaridade;
        public BigDecimal raca;
        public BigDecimal nacionalidade;
        public String nomeMae;
        public String nomePai;
        public BigDecimal cidadeNascimento;
        public Timestamp dataNascimento;
        public BigDecimal codEndereco;
        public String numEndereco;
        public String complementoEndereco;
        public BigDecimal bairroEndereco;
        public BigDecimal cidadeEndereco;
        public String cep;
        public String telefone;
        public String celular;
        public String email;
        public BigDecimal numCps;
        public BigDecimal ufCps;
        public Timestamp dtCps;
        public String serieCps;
        public String ctpsDigital;
        public String identidade;
        public Timestamp dataRg;
        public String orgaoRg;
        public String complementoRg;
        public BigDecimal ufRg;
        public String nroCnh;
        public Timestamp primeiraCnh;
        public Timestamp vencimentoCnh;
        public String categoriaCnh;
        public String orgaoCnh;
        public Timestamp dtexpCnh;
        public BigDecimal ufCnh;
        public String rne;
        public String orgaoRne;
        public Timestamp dtexpRne;
        public String tituloEleitoral;
        public BigDecimal zonaEleitoral;
        public BigDecimal secaoEleitoral;
        public String nroReservista;
        public String numeroPassaporte;
        public String emissorPassaporte;
        public BigDecimal ufPassaporte;
        public Timestamp dtEmissaoPassaporte;
        public Timestamp dtValidadePassaporte;
        public String deficienteFisico;
        public BigDecimal tipoDeficiencia;
        public String obsDeficiencia;
        public String infoCota;
        public Timestamp dataChegada;
        public String casadoBrasileiro;
        public String filhoBrasileiro;
        public BigDecimal classificacaoTrabEstrangeiro;
        public BigDecimal vinculo;
        public Timestamp dataAdmissao;
        public BigDecimal indicativoAdmissao;
        public BigDecimal regimePrevidenciario;
        public BigDecimal regimeTrabalhista;
        public BigDecimal regimeDeJornada;
        public String primeiroEmprego;
        public Timestamp dataOptFgts;
        public BigDecimal opcaoFGTS;
        public String novoEmprego;
        public BigDecimal codSind;
        public String cadini;
        public BigDecimal codCategESocial;
        public BigDecimal codCateg;

        public String tipoSalario;
        public BigDecimal salBase;
        public BigDecimal horasSemanais;
        public BigDecimal codFuncao;
        public BigDecimal codCargo;

        public String mei;
        public Timestamp dataFimContrato;

        /**
         * JSON array text of extra TFPFUN fields, expanded by insereAdicionais under the
         * ADICIONAIS markers; opcionais below uses the OPCIONAIS markers.
         */
        public String adicionais;
        public String opcionais;

        public Timestamp dtvencexp1;
        public Timestamp dtvencexp2;
        public String disperexp;
        public BigDecimal percPeric;
        public BigDecimal percAdiantamento;
        public BigDecimal percInsal;
        public BigDecimal codCidTrab;
        public String codAdmFGTS;
        public String codAdmFGTS2;
        public BigDecimal codGrupoCTBZ;
        public String trabOutraEmp;
        public BigDecimal codCargaHor;
        public String tipTab;

        /**
         * Selects the admission data through TFPREQ, joining its ORIGEMID to TFPREQADM.ID and
         * restricting to origin type 'A' and the given request ID. Only the first returned row is
         * read; with no row, all fields remain null and no exception is raised.
         */
        public Employee(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
            NativeSql sql = null;
            ResultSet res = null;
            try {
                sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT ");
                sql.appendSql("  ADM.ID");
                sql.appendSql(" ,ADM.CODEMP");
                sql.appendSql(" ,ADM.NOMEFUNC");
                sql.appendSql(" ,ADM.CPF");
                sql.appendSql(" ,ADM.PIS");
                sql.appendSql(" ,ADM.DTCADPIS");
                sql.appendSql(" ,ADM.SEXO");
                sql.appendSql(" ,ADM.ESTADOCIVIL");
                sql.appendSql(" ,ADM.NIVESC");
                sql.appendSql(" ,ADM.RACAFUNCIONARIO");
                sql.appendSql(" ,ADM.NACIONALIDADE");
                sql.appendSql(" ,ADM.CIDNASC");
                sql.appendSql(" ,ADM.DTNASC");
                sql.appendSql(" ,ADM.CODEND");
                sql.appendSql(" ,ADM.NUMEND");
                sql.appendSql(" ,ADM.COMPLEMENTO");
                sql.appendSql(" ,ADM.CODBAI");
                sql.appendSql(" ,ADM.CODCID");
                sql.appendSql(" ,ADM.CEP");
                sql.appendSql(" ,ADM.TELEFONE");
                sql.appendSql(" ,ADM.CELULAR");
                sql.appendSql(" ,ADM.EMAIL");
                sql.appendSql(" ,ADM.NUMCPS");
                sql.appendSql(" ,ADM.UFCPS");
                sql.appendSql(" ,ADM.DTCPS");
                sql.appendSql(" ,ADM.SERIECPS");
                sql.appendSql(" ,ADM.CTPSDIGITAL");
                sql.appendSql(" ,ADM.IDENTIDADE");
                sql.appendSql(" ,ADM.DTRG");
                sql.appendSql(" ,ADM.ORGAORG");
                sql.appendSql(" ,ADM.COMPLEMENTORG");
                sql.appendSql(" ,ADM.UFRG");
                sql.appendSql(" ,ADM.NROCNH");
                sql.appendSql(" ,ADM.PRIMEIRACNH");
                sql.appendSql(" ,ADM.VENCIMENTOCNH");
                sql.appendSql(" ,ADM.CATEGORIACNH");
                sql.appendSql(" ,ADM.ORGAOCNH");
                sql.appendSql(" ,ADM.DTEXPCNH");
                sql.appendSql(" ,ADM.UFCNH");
                sql.appendSql(" ,ADM.RNE");
                sql.appendSql(" ,ADM.ORGAORNE");
                sql.appendSql(" ,ADM.DTEXPRNE");
                sql.appendSql(" ,ADM.TITELEITORAL");
                sql.appendSql(" ,ADM.ZONAELEITORAL");
                sql.appendSql(" ,ADM.SECAOELEITORAL");
                sql.appendSql(" ,ADM.NRORESERVISTA");
                sql.appendSql(" ,ADM.NROPASSAPORTE");
                sql.appendSql(" ,ADM.EMISSORPPORTE");
                sql.appendSql(" ,ADM.UFPPORTE");
                sql.appendSql(" ,ADM.DTEMIPPORTE");
                sql.appendSql(" ,ADM.DTVALPPORTE");
                sql.appendSql(" ,ADM.DEFICIENTEFISICO");
                sql.appendSql(" ,ADM.TIPDEFICIENCIA");
                sql.appendSql(" ,ADM.OBSDEFICIENCIA");
                sql.appendSql(" ,ADM.INFOCOTA");
                sql.appendSql(" ,ADM.DTCHEGPAIS");
                sql.appendSql(" ,ADM.CASADOBR");
                sql.appendSql(" ,ADM.FILHOSBR");
                sql.appendSql(" ,ADM.CLASSTRABESTRANG");
                sql.appendSql(" ,ADM.VINCULO");
                sql.appendSql(" ,ADM.DTADM");
                sql.appendSql(" ,ADM.INDADMISSAO");
                sql.appendSql(" ,ADM.REGIME");
                sql.appendSql(" ,ADM.REGIMETRAB");
                sql.appendSql(" ,ADM.REGIMEJOR");
                sql.appendSql(" ,ADM.PRIMEMPREGO");
                sql.appendSql(", ADM.NOVOEMPREGO");
                sql.appendSql(" ,ADM.DTOPTFGTS");
                sql.appendSql(" ,ADM.OPTFGTS");
                sql.appendSql(" ,ADM.CADINI");
                sql.appendSql(" ,ADM.CODCATEGESOCIAL");
                sql.appendSql(" ,ADM.CODCATEG");
                sql.appendSql(" ,ADM.TIPSAL");
                sql.appendSql(" ,ADM.SALBASE");
                sql.appendSql(" ,ADM.HORASSEM");
                sql.appendSql(" ,ADM.CODFUNCAO");
                sql.appendSql(" ,ADM.CODCARGO");
                sql.appendSql(" ,ADM.MEI");
                sql.appendSql(" ,ADM.DTTERMINO");
                sql.appendSql(" ,ADM.NOMEMAE");
                sql.appendSql(" ,ADM.NOMEPAI");
                sql.appendSql(" ,ADM.CODDEP");
                sql.appendSql(" ,ADM.CODSIND");
                sql.appendSql(" ,ADM.ADICIONAIS");
                sql.appendSql(" ,ADM.OPCIONAIS");
                sql.appendSql(" ,ADM.DTVENCEXP1");
                sql.appendSql(" ,ADM.DTVENCEXP2");
                sql.appendSql(" ,ADM.DISPPEREXP");
                sql.appendSql(" ,ADM.PERCPERIC");
                sql.appendSql(" ,ADM.PERCADIANTAMENTO");
                sql.appendSql(" ,ADM.PERCINSAL");
                sql.appendSql(" ,ADM.CODCIDTRAB");
                sql.appendSql(" ,ADM.CODGRUPOCTBZ");
                sql.appendSql(" ,ADM.CODADMFGTS");
                sql.appendSql(" ,ADM.CODADMFGTSII");
                sql.appendSql(" ,ADM.TRABOUTRAEMP");
                sql.appendSql(" ,ADM.CODCARGAHOR");
                sql.appendSql(" ,ADM.TIPTAB");
                sql.appendSql(" FROM ");
                sql.appendSql(" TFPREQ REQ ");
                sql.appendSql(" INNER JOIN TFPREQADM ADM ON REQ.ORIGEMID=ADM.ID ");
                sql.appendSql(" WHERE");
                sql.appendSql(" ORIGEMTIPO='A' AND REQ.ID=:ID ");
                sql.setNamedParameter("ID", reqID);

                // The ResultSet is closed in the finally block after the statement resources are
                // released.
                res = sql.executeQuery();

                if (res.next()) {
                    // Dados do Funcionário

                    codEmp = res.getBigDecimal("CODEMP");
                    codDep = res.getBigDecimal("CODDEP");
                    nome = res.getString("NOMEFUNC");
                    cpf = res.getString("CPF");
                    pis = res.getString("PIS");
                    dtCadPis = res.getTimestamp("DTCADPIS");
                    sexo = res.getString("SEXO");
                    estadoCivil = res.getBigDecimal("ESTADOCIVIL");
                    escolaridade = res.getBigDecimal("NIVESC");
                    raca = res.getBigDecimal("RACAFUNCIONARIO");
                    nacionalidade = res.getBigDecimal("NACIONALIDADE");
                    nomeMae = res.getString("NOMEMAE");
                    nomePai = res.getString("NOMEPAI");
                    cidadeNascimento = res.getBigDecimal("CIDNASC");
                    dataNascimento = res.getTimestamp("DTNASC");
                    codEndereco = res.getBigDecimal("CODEND");
                    numEndereco = res.getString("NUMEND");
                    complementoEndereco = res.getString("COMPLEMENTO");
                    bairroEndereco = res.getBigDecimal("CODBAI");
                    cidadeEndereco = res.getBigDecimal("CODCID");
                    cep = res.getString("CEP");
                    telefone = res.getString("TELEFONE");
                    celular = res.getString("CELULAR");
                    email = res.getString("EMAIL");
                    numCps = res.getBigDecimal("NUMCPS");
                    ufCps = res.getBigDecimal("UFCPS");
                    dtCps = res.getTimestamp("DTCPS");
                    serieCps = res.getString("SERIECPS");
                    ctpsDigital = res.getString("CTPSDIGITAL");
                    identidade = res.getString("IDENTIDADE");
                    dataRg = res.getTimestamp("DTRG");
                    orgaoRg = res.getString("ORGAORG");
                    complementoRg = res.getString("COMPLEMENTORG");
                    ufRg = res.getBigDecimal("UFRG");
                    nroCnh = res.getString("NROCNH");
                    primeiraCnh = res.getTimestamp("PRIMEIRACNH");
                    vencimentoCnh = res.getTimestamp("VENCIMENTOCNH");
                    categoriaCnh = res.getString("CATEGORIACNH");
                    orgaoCnh = res.getString("ORGAOCNH");
                    dtexpCnh = res.getTimestamp("DTEXPCNH");
                    ufCnh = res.getBigDecimal("UFCNH");
                    rne = res.getString("RNE");
                    orgaoRne = res.getString("ORGAORNE");
                    dtexpRne = res.getTimestamp("DTEXPRNE");
                    tituloEleitoral = res.getString("TITELEITORAL");
                    zonaEleitoral = res.getBigDecimal("ZONAELEITORAL");
                    secaoEleitoral = res.getBigDecimal("SECAOELEITORAL");
                    nroReservista = res.getString("NRORESERVISTA");
                    numeroPassaporte = res.getString("NROPASSAPORTE");
                    emissorPassaporte = res.getString("EMISSORPPORTE");
                    ufPassaporte = res.getBigDecimal("UFPPORTE");
                    dtEmissaoPassaporte = res.getTimestamp("DTEMIPPORTE");
                    dtValidadePassaporte = res.getTimestamp("DTVALPPORTE");
                    deficienteFisico = res.getString("DEFICIENTEFISICO");
                    tipoDeficiencia = res.getBigDecimal("TIPDEFICIENCIA");
                    obsDeficiencia = res.getString("OBSDEFICIENCIA");
                    infoCota = res.getString("INFOCOTA");
                    dataChegada = res.getTimestamp("DTCHEGPAIS");
                    casadoBrasileiro = res.getString("CASADOBR");
                    filhoBrasileiro = res.getString("FILHOSBR");
                    classificacaoTrabEstrangeiro = res.getBigDecimal("CLASSTRABESTRANG");

                    // Dados do Vínculo do Funcionário

                    vinculo = res.getBigDecimal("VINCULO");
                    dataAdmissao = res.getTimestamp("DTADM");
                    indicativoAdmissao = res.getBigDecimal("INDADMISSAO");
                    regimePrevidenciario = res.getBigDecimal("REGIME");
                    regimeTrabalhista = res.getBigDecimal("REGIMETRAB");
                    regimeDeJornada = res.getBigDecimal("REGIMEJOR");
                    primeiroEmprego = res.getString("PRIMEMPREGO");
                    dataOptFgts = res.getTimestamp("DTOPTFGTS");
                    opcaoFGTS = res.getBigDecimal("OPTFGTS");
                    novoEmprego = res.getString("NOVOEMPREGO");
                    codSind = res.getBigDecimal("CODSIND");
                    cadini = res.getString("CADINI");
                    codCategESocial = res.getBigDecimal("CODCATEGESOCIAL");
                    codCateg = res.getBigDecimal("CODCATEG");

                    tipoSalario = res.getString("TIPSAL");
                    salBase = res.getBigDecimal("SALBASE");
                    horasSemanais = res.getBigDecimal("HORASSEM");
                    codFuncao = res.getBigDecimal("CODFUNCAO");
                    codCargo = res.getBigDecimal("CODCARGO");
                    mei = res.getString("MEI");
                    dataFimContrato = res.getTimestamp("DTTERMINO");

                    adicionais = res.getString("ADICIONAIS");
                    opcionais = res.getString("OPCIONAIS");

                    dtvencexp1 = res.getTimestamp("DTVENCEXP1");
                    dtvencexp2 = res.getTimestamp("DTVENCEXP2");
                    disperexp = res.getString("DISPPEREXP");
                    percPeric = res.getBigDecimal("PERCPERIC");
                    percAdiantamento = res.getBigDecimal("PERCADIANTAMENTO");
                    percInsal = res.getBigDecimal("PERCINSAL");
                    codCidTrab = res.getBigDecimal("CODCIDTRAB");
                    codGrupoCTBZ = res.getBigDecimal("CODGRUPOCTBZ");
                    codAdmFGTS = res.getString("CODADMFGTS");
                    codAdmFGTS2 = res.getString("CODADMFGTSII");
                    trabOutraEmp = res.getString("TRABOUTRAEMP");
                    codCargaHor = res.getBigDecimal("CODCARGAHOR");
                    tipTab = res.getString("TIPTAB");
                }

            } catch (Exception e) {
                // Rethrown unchanged; the finally block still releases the statement and closes
                // the result set.
                throw e;
            } finally {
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

    /**
     * Copies each dependent of the request into TFPDPD. The dependents are loaded as JSON objects,
     * and one statement with reused prepared statements executes once per dependent. SEQUENCIA is
     * recomputed before every insert, so for an employee with no dependents yet, three dependents
     * receive 1, 2 and 3. Boolean-like fields are written as "S" or "N" from JsonUtils.getBoolean.
     */
    private void persistirDependentes(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
        NativeSql sql = null;
        JsonArray data = new JsonArray();
        try {
            sql = new NativeSql(jdbc);
            // The same statement text is executed repeatedly inside the loop, with only the
            // parameter values changing.
            sql.setReuseStatements(true);

            sql.appendSql(
                    "INSERT INTO TFPDPD (CODEMP, CODFUNC, SEQUENCIA, NOMEDEPEND, GRAUPARENTESCO, DEPENDIRF, SALFAM, PENSIONISTA ");
            sql.appendSql(
                    ", DTNASC, DTLIMIRF, DTLIMSALFAM, PERCPENSAO, DTALTER, CONVENIO, IDADEESCOLAR, SEXO, NOMEMAE, PERCHOMOLOGNET ");
            sql.appendSql(
                    ", CPF, PERCHNETFGTS, ADOTIVO, VLRPENSAO, INCTRAB, DNV, REPSALPENSIONISTA, PERCREPASSEPENSIONISTA, NACIONALIDADE, SEMATESTADO ");
            // Campos do detalhamento de dependente
            sql.appendSql(
                    ", CODCID, CARTORIO, NROREG, NROLIVROREG, NROFOLHAREG, DTINICDEPEND, DTFIMDEPEND, MOTIVOINICIO, MOTIVOFIM ");
            sql.appendSql(", TIPOPENSAO, CODPARC, CODFUNCPENS ");
            // Campos do benefício auxílio creche
            sql.appendSql(", AUXCRE, DTLIMAUXCRE, SEMATESTCRECHE )");
            sql.appendSql(" VALUES ");
            sql.appendSql(
                    "(:CODEMP, :CODFUNC, :SEQUENCIA, :NOMEDEPEND, :GRAUPARENTESCO, :DEPENDIRF, :SALFAM, :PENSIONISTA ");
            sql.appendSql(
                    ", :DTNASC, :DTLIMIRF, :DTLIMSALFAM, :PERCPENSAO, :DTALTER, :CONVENIO, :IDADEESCOLAR, :SEXO, :NOMEMAE, :PERCHOMOLOGNET ");
            sql.appendSql(
                    ", :CPF, :PERCHNETFGTS, :ADOTIVO, :VLRPENSAO, :INCTRAB, :DNV, :REPSALPENSIONISTA, :PERCREPASSEPENSIONISTA, :NACIONALIDADE, :SEMATESTADO ");
            // Campos do detalhamento de dependente
            sql.appendSql(
                    ", :CODCID, :CARTORIO, :NROREG, :NROLIVROREG, :NROFOLHAREG, :DTINICDEPEND, :DTFIMDEPEND, :MOTIVOINICIO, :MOTIVOFIM ");
            sql.appendSql(", :TIPOPENSAO, :CODPARC, :CODFUNCPENS ");
            // Campos do benefício auxílio creche
            sql.appendSql(", :AUXCRE, :DTLIMAUXCRE, :SEMATESTCRECHE ) ");

            // The JSON keys produced there (for example "isSalFam", "PENSIONISTA", "ISAUXCRE") are
            // the exact ones read below; renaming one side without the other silently writes
            // defaults.
            data = getDataDependentesTFPREQADMDPD(jdbc, reqID);
            for (JsonElement dependente : data) {
                // Clears the previous dependent's values so that a key missing from this dependent
                // is not filled with the last one's.
                sql.cleanParameters();
                sql.setNamedParameter("CODEMP", employee.codEmp);
                sql.setNamedParameter("CODFUNC", employee.codFunc);
                // Queried inside the loop, after the previous insert, so each new row sees the
                // sequence just written and takes the next number.
                BigDecimal insertSequence = getRelativesSequence(jdbc, employee.codEmp, employee.codFunc);
                JsonObject dpd = dependente.getAsJsonObject();

                // The sequence written is the freshly computed one, not the "sequencia" value
                // carried in the request data.
                sql.setNamedParameter("SEQUENCIA", insertSequence);
                // The name arrives already converted by AnalyticUtils.upperCaseFirsts when the
                // dependents were loaded.
                sql.setNamedParameter("NOMEDEPEND", JsonUtils.getString(dpd, "name"));
                sql.setNamedParameter("GRAUPARENTESCO", JsonUtils.getBigDecimal(dpd, "grauParent"));
                sql.setNamedParameter("DEPENDIRF", JsonUtils.getBoolean(dpd, "dependIRF") ? "S" : "N");
                sql.setNamedParameter("SALFAM", JsonUtils.getBoolean(dpd, "isSalFam") ? "S" : "N");
                // Reads the upper-case "PENSIONISTA" key; the loader also writes a lower-case copy
                // that is not used here.
                sql.setNamedParameter("PENSIONISTA", JsonUtils.getBoolean(dpd, "PENSIONISTA") ? "S" : "N");
                sql.setNamedParameter("DTNASC", JsonUtils.getTimestamp(dpd, "dtNasc"));
                sql.setNamedParameter("DTLIMIRF", JsonUtils.getTimestamp(dpd, "dtLimitIRF"));
                sql.setNamedParameter("DTLIMSALFAM", JsonUtils.getTimestamp(dpd, "dtLimitSalFam"));
                sql.setNamedParameter("PERCPENSAO", JsonUtils.getBigDecimal(dpd, "percPensao"));
                // DTALTER is the time of this insert, not a value from the request.
                sql.setNamedParameter("DTALTER", TimeUtils.getNow());
                sql.setNamedParameter("CONVENIO", JsonUtils.getBoolean(dpd, "isConvenio") ? "S" : "N");
                sql.setNamedParameter("IDADEESCOLAR", JsonUtils.getBoolean(dpd, "idadeEscolar") ? "S" : "N");
                sql.setNamedParameter("SEXO", JsonUtils.getString(dpd, "sexo"));
                sql.setNamedParameter("NOMEMAE", JsonUtils.getString(dpd, "nomeMae"));
                sql.setNamedParameter("PERCHOMOLOGNET", JsonUtils.getBigDecimal(dpd, "percentHomologNet"));
                sql.setNamedParameter("CPF", JsonUtils.getString(dpd, "cpf"));
                sql.setNamedParameter("PERCHNETFGTS", JsonUtils.getBigDecimal(dpd, "percentHomologNetFGTS"));
                sql.setNamedParameter("ADOTIVO", JsonUtils.getBoolean(dpd, "adotivo") ? "S" : "N");
                sql.setNamedParameter("VLRPENSAO", JsonUtils.getBigDecimal(dpd, "vlrPensao"));
                sql.setNamedParameter("INCTRAB", JsonUtils.getBoolean(dpd, "incapazTrab") ? "S" : "N");
                sql.setNamedParameter("DNV", JsonUtils.getString(dpd, "decnascvivo"));
                sql.setNamedParameter("REPSALPENSIONISTA", JsonUtils.getBoolean(dpd, "repasseSalFam") ? "S" : "N");
                sql.setNamedParameter("PERCREPASSEPENSIONISTA", JsonUtils.getBigDecimal(dpd, "percentRepasse"));
                sql.setNamedParameter("NACIONALIDADE", JsonUtils.getBigDecimal(dpd, "depNacionalidade"));
                sql.setNamedParameter("SEMATESTADO", JsonUtils.getBoolean(dpd, "semAtestado") ? "S" : "N");
                // Parâmetros do detalhamento de dependente
                sql.setNamedParameter("CODCID", JsonUtils.getBigDecimal(dpd, "CODCID"));
                sql.setNamedParameter("CARTORIO", JsonUtils.getString(dpd, "CARTORIO"));
                sql.setNamedParameter("NROREG", JsonUtils.getString(dpd, "NROREG"));
                sql.setNamedParameter("NROLIVROREG", JsonUtils.getString(dpd, "NROLIVROREG"));
                sql.setNamedParameter("NROFOLHAREG", JsonUtils.getBigDecimal(dpd, "NROFOLHAREG"));
                sql.setNamedParameter("DTINICDEPEND", JsonUtils.getTimestamp(dpd, "DTINICDEPEND"));
                sql.setNamedParameter("DTFIMDEPEND", JsonUtils.getTimestamp(dpd, "DTFIMDEPEND"));
                sql.setNamedParameter("MOTIVOINICIO", JsonUtils.getBigDecimal(dpd, "MOTIVOINICIO"));
                sql.setNamedParameter("MOTIVOFIM", JsonUtils.getBigDecimal(dpd, "MOTIVOFIM"));
                sql.setNamedParameter("CODFUNCPENS", JsonUtils.getBigDecimal(dpd, "codFuncPens"));
                sql.setNamedParameter("TIPOPENSAO", JsonUtils.getString(dpd, "TIPOPENSAO"));
                sql.setNamedParameter("CODPARC", JsonUtils.getBigDecimal(dpd, "CODPARC"));
                // Parâmetros do benefício auxílio creche
                sql.setNamedParameter("AUXCRE", JsonUtils.getBoolean(dpd, "ISAUXCRE") ? "S" : "N");
                sql.setNamedParameter("DTLIMAUXCRE", JsonUtils.getTimestamp(dpd, "DTLIMAUXCRE"));
                sql.setNamedParameter("SEMATESTCRECHE", JsonUtils.getBoolean(dpd, "SEMATESTCRECHE") ? "S" : "N");
                sql.executeUpdate();
            }

        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Copies the request's deficiency types from TFPRDEF into TFPFDEF with one INSERT ... SELECT.
     * The request is located through TFPREQ.ORIGEMID, and types already recorded for this
     * codEmp/codFunc are skipped by the NOT EXISTS. A request with no deficiency rows inserts
     * nothing and raises no error.
     */
    private void persistirDeficiencias(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);
            sql.appendSql(" INSERT INTO TFPFDEF (CODEMP, CODFUNC, TIPODEFICIENCIA) ");
            sql.appendSql(" SELECT :CODEMP, :CODFUNC, TFPRDEF.TIPODEFICIENCIA FROM TFPRDEF ");
            sql.appendSql(" 	WHERE IDREQADM = (SELECT ORIGEMID FROM TFPREQ WHERE ID = :ID) ");
            sql.appendSql(" 	AND NOT EXISTS (SELECT 1 FROM TFPFDEF ");
            sql.appendSql("							WHERE CODEMP = :CODEMP ");
            sql.appendSql("							AND CODFUNC = :CODFUNC ");
            sql.appendSql("							AND TIPODEFICIENCIA = TFPRDEF.TIPODEFICIENCIA) ");
            sql.setNamedParameter("CODEMP", employee.codEmp);
            sql.setNamedParameter("CODFUNC", employee.codFunc);
            sql.setNamedParameter("ID", reqID);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

    }

    /**
     * Next dependent sequence for one employee: MAX(SEQUENCIA) plus one. When there are no
     * dependents, MAX is null and the result is 1; a current maximum of 2 gives 3.
     */
    private BigDecimal getRelativesSequence(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT MAX(SEQUENCIA) AS LASTSEQ FROM TFPDPD WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");
        sql.setNamedParameter("CODEMP", codEmp);
        sql.setNamedParameter("CODFUNC", codFunc);

        BigDecimal sequencia = BigDecimal.ZERO;

        ResultSet res = sql.executeQuery();
        if (res.next()) {
            sequencia = res.getBigDecimal("LASTSEQ");
        }

        // A NULL aggregate is read as a null BigDecimal, so it is mapped to zero before adding
        // one.
        if (sequencia == null) {
            sequencia = BigDecimal.ZERO;
        }

        res.close();
        NativeSql.releaseResources(sql);
        return sequencia.add(BigDecimal.ONE);
    }

    /**
     * Loads every dependent row of the request, joined through TFPREQADM and TFPREQ, into a JSON
     * array with one object per row. Dates become dd/MM/yyyy strings or null, and several columns
     * are stored under two keys in different casings. persistirDependentes reads this array back
     * through JsonUtils, so the keys here define that method's input.
     */
    private JsonArray getDataDependentesTFPREQADMDPD(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
        JsonArray data = new JsonArray();
        JsonObject dpd = null;
        ResultSet res = null;
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPREQADMDPD ADMDPD");
            sql.appendSql(" INNER JOIN TFPREQADM ADM ON ADM.ID = ADMDPD.IDREQADM");
            sql.appendSql(" INNER JOIN TFPREQ REQ ON REQ.ORIGEMID = ADM.ID");
            sql.appendSql(" WHERE REQ.ID = :ID");

            sql.setNamedParameter("ID", reqID);
            res = sql.executeQuery();
            while (res.next()) {
                dpd = new JsonObject();

                // Both limit dates are checked for null before formatting, so a missing date
                // becomes a JSON null rather than a formatted string.
                String dtLimitIrf = res.getDate("DTLIMIRF") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMIRF"));
                String dtLimitSalFam = res.getDate("DTLIMSALFAM") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMSALFAM"));

                dpd.addProperty("name", AnalyticUtils.upperCaseFirsts(res.getString("NOME")));
                dpd.addProperty("cpf", res.getString("CPF"));
                dpd.addProperty("grauParent", res.getBigDecimal("GRAUPARENT"));
                dpd.addProperty("dtNasc", TimeUtils.formataDDMMYYYY(res.getDate("DTNASC")));
                dpd.addProperty("sequencia", res.getBigDecimal("SEQUENCIA"));
                dpd.addProperty("sexo", res.getString("SEXO"));
                dpd.addProperty("dependIRF", res.getString("DEPENDIRF"));
                dpd.addProperty("nomeMae", res.getString("NOMEMAE"));
                dpd.addProperty("convenio", res.getString("CONVENIO"));
                dpd.addProperty("isConvenio", res.getString("CONVENIO"));
                dpd.addProperty("salFam", res.getString("SALFAM"));
                dpd.addProperty("isSalFam", res.getString("SALFAM"));
                dpd.addProperty("pensionista", res.getString("PENSIONISTA"));
                dpd.addProperty("PENSIONISTA", res.getString("PENSIONISTA"));
                // True only when PENSIONISTA is exactly "S"; any other value, including null,
                // gives false.
                dpd.addProperty("pensionistaType", "S".equals(res.getString("PENSIONISTA")));
                // getFloat returns 0 for SQL NULL, so a missing pension percentage or value is
                // carried as 0 and written back as 0, not NULL; the percentage fields below behave
                // the same way.
                dpd.addProperty("percPensao", res.getFloat("PERCPENSAO"));
                dpd.addProperty("vlrPensao", res.getFloat("VLRPENSAO"));
                dpd.addProperty("semAtestado", res.getString("SEMATESTADO"));
                dpd.addProperty("dtLimitIRF", dtLimitIrf);
                dpd.addProperty("dtLimitSalFam", dtLimitSalFam);

                dpd.addProperty("idadeEscolar", res.getString("IDADEESCOLAR"));

                // equals is called on the column value itself, so SALFAM and DEPENDIRF must be
                // non-null in every dependent row or a NullPointerException stops the load.
                boolean salFam = res.getString("SALFAM").equals("S");
                boolean dpdIRF = res.getString("DEPENDIRF").equals("S");
                // True when the dependent has either family allowance or income-tax dependency
                // marked "S".
                dpd.addProperty("enabled", salFam || dpdIRF);

                dpd.addProperty("incapazTrab", res.getString("INCTRAB"));
                dpd.addProperty("repasseSalFam", res.getString("REPSALPENSIONISTA"));
                dpd.addProperty("adotivo", res.getString("ADOTIVO"));
                dpd.addProperty("decnascvivo", res.getString("DNV"));
                // getInt also turns a NULL nationality into 0.
                dpd.addProperty("depNacionalidade", res.getInt("NACIONALIDADE"));
                dpd.addProperty("percentHomologNet", res.getFloat("PERCHOMOLOGNET"));
                dpd.addProperty("percentHomologNetFGTS", res.getFloat("PERCHNETFGTS"));
                dpd.addProperty("percentRepasse", res.getFloat("PERCREPASSEPENSIONISTA"));

                // Atributos do detalhamento de dependente
                dpd.addProperty("codFuncPens", res.getBigDecimal("CODFUNCPENS"));
                dpd.addProperty("CODPARC", res.getBigDecimal("CODPARC"));
                dpd.addProperty("CODCID", res.getBigDecimal("CODCID"));
                dpd.addProperty("NROREG", res.getString("NROREG"));
                dpd.addProperty("NROLIVROREG", res.getString("NROLIVROREG"));
                dpd.addProperty("NROFOLHAREG", res.getBigDecimal("NROFOLHAREG"));
                dpd.addProperty("MOTIVOINICIO", res.getBigDecimal("MOTIVOINICIO"));
                dpd.addProperty("MOTIVOFIM", res.getBigDecimal("MOTIVOFIM"));
                // Start and end dates of the dependency are formatted only when present, matching
                // how the limit dates above are handled.
                dpd.addProperty("DTINICDEPEND", res.getDate("DTINICDEPEND") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTINICDEPEND")));
                dpd.addProperty("DTFIMDEPEND", res.getDate("DTFIMDEPEND") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTFIMDEPEND")));
                dpd.addProperty("CARTORIO", res.getString("CARTORIO"));
                dpd.addProperty("TIPOPENSAO", res.getString("TIPOPENSAO"));
                // Atributos do benefício auxílio creche
                dpd.addProperty("ISAUXCRE", res.getString("AUXCRE"));
                dpd.addProperty("DTLIMAUXCRE", res.getDate("DTLIMAUXCRE") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTLIMAUXCRE")));
                dpd.addProperty("SEMATESTCRECHE", res.getString("SEMATESTCRECHE"));

                // Rows are appended in result-set order, which is also the order in which
                // persistirDependentes assigns the sequence numbers.
                data.add(dpd);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }

        return data;
    }

    /**
     * Handles rejection by opening the same kind of session as persistRequest and loading the
     * request only to get the candidate's CPF. The TFPLRH portal login for that CPF is deleted
     * when the helper reports one exists. No other table is written.
     */
    @Override
    public void rejectRequest(BigDecimal reqID) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            employee = new Employee(jdbc, reqID);

            PortalRhMaisSegurancaHelper helper = new PortalRhMaisSegurancaHelper(jdbc);
            boolean temLoginPortal = helper.temAcessoAoPortalRH(employee.cpf);
            if (temLoginPortal) {
                // Runs only when a portal login exists, so rejecting a candidate without one
                // changes nothing.
                removeAcessoPortalRH(jdbc, employee.cpf);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closes the folha session and then the Jape handle, mirroring persistRequest.
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Deletes every TFPLRH row with the given CPF, not just one.
     */
    private void removeAcessoPortalRH(JdbcWrapper jdbc, String cpf) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("DELETE FROM TFPLRH WHERE CPF = :CPF ");
            sql.setNamedParameter("CPF", cpf);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Stores the reference as given; getCodFuncMatricula and insertEmployeeTFPFUN read it during
     * the next persistRequest.
     */
    @Override
    public void setPersistenceOptions(JsonObject persistenceOptions) {
        this.persistenceOptions = persistenceOptions;
    }

    /**
     * Creates one benefit request per benefit selected in the admission. The benefits come from
     * TFPBENREQADM joined to TFPBEN for the benefit type. Each row gets a TFPREQBEN insert and a
     * matching process request of type Beneficio. IDs are consecutive from the value
     * FolhaUtils.getNewId returns: if it returns 50, three benefits get 50, 51 and 52.
     */
    private void criarRequisicoesBeneficios(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
        NativeSql sql = null;
        NativeSql sqlInsert = null;
        ResultSet res = null;
        try {
            RequestHelper helper = new RequestHelper(jdbc);

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT REQ.*, BEN.CODTBE FROM TFPBENREQADM REQ ");
            sql.appendSql("INNER JOIN TFPBEN BEN ON BEN.CODBEN = REQ.CODBEN ");
            // The admission is again located through TFPREQ.ORIGEMID, the same link used by the
            // other child-record copies.
            sql.appendSql("WHERE REQ.IDREQADM = (SELECT ORIGEMID FROM TFPREQ WHERE ID = :ID)");

            sql.setNamedParameter("ID", reqID);

            sqlInsert = new NativeSql(jdbc);
            // All five parameters are set on every iteration, so the reused insert needs no
            // parameter reset between rows.
            sqlInsert.setReuseStatements(true);
            sqlInsert.appendSql("INSERT INTO TFPREQBEN (CODTBE, CODBEN, CODEMP, CODFUNC, ID)");
            sqlInsert.appendSql(" VALUES ");
            sqlInsert.appendSql("(:CODTBE, :CODBEN, :CODEMP, :CODFUNC, :ID)");

            BigDecimal reqBen = BigDecimal.ONE;
            // The ID is requested once before the loop and then advanced locally, one per inserted
            // benefit.
            reqBen = FolhaUtils.getNewId(jdbc, "TFPREQBEN");

            res = sql.executeQuery();
            while (res.next()) {
                BigDecimal CODTBE = res.getBigDecimal("CODTBE");
                BigDecimal CODBEN = res.getBigDecimal("CODBEN");

                sqlInsert.setNamedParameter("CODTBE", CODTBE);
                sqlInsert.setNamedParameter("CODBEN", CODBEN);
                sqlInsert.setNamedParameter("CODEMP", employee.codEmp);
                sqlInsert.setNamedParameter("CODFUNC", employee.codFunc);
                sqlInsert.setNamedParameter("ID", reqBen);

                sqlInsert.executeUpdate();

                // The process request points at the TFPREQBEN ID just inserted, together with the
                // employee's codEmp and codFunc.
                RequestHelper.RequestData data = new RequestHelper.RequestData(employee.codEmp, employee.codFunc,
                        reqBen, ProcessoManager.RequestType.Beneficio);
                // Registers the request under the currently authenticated user.
                helper.createRequest(data, null, AuthenticationInfo.getCurrent().getUserID(), true, 0, false);
                // Advanced only after both the insert and the process request succeed for this
                // row.
                reqBen = reqBen.add(BigDecimal.ONE);
            }

        } catch (Exception e) {
            // Printed and rethrown; the finally block releases both statements and closes the
            // result set.
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (sqlInsert != null) {
                NativeSql.releaseResources(sqlInsert);
                sqlInsert = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
    }
}
