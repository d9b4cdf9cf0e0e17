/*
 * Turns an employee form sent as JSON into a FuncionarioDTO and saves it, with its related data,
 * through the FuncionariosRepository held by each instance. salvarDadosFuncionario runs one fixed
 * order. It builds and validates the DTO, fills in the employee code and registration on addition,
 * and reconciles the reduction and suspension history on other operations, which can replace the
 * DTO's base salary and weekly hours. Only then are the eSocial data, employee, attachments,
 * dependents, deficiencies and, on addition, vacation rows written. Each step reads values set by
 * the one before, so moving persistence earlier would store codes or salaries that are not yet
 * final. The other public methods stand alone: creating a supplier partner from employee data,
 * listing TFPFUN rows in a fixed set of situations, aligning eSocial dates with admission dates,
 * copying a finished eSocial row as a deletion event and running a packaged update script.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.folha.helper.FuncionariosHelper;
import br.com.meldaria.modelcore.pessoal.helper.ValidacaoFuncionarioHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.domain.FuncionarioDTO;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.provider.AssociaEvtDescPensaoComMovDPDProviderImp;
import br.com.meldaria.pes.model.provider.model.DadosEventoDescDependente;
import br.com.meldaria.pes.model.repository.FuncionariosRepository;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Holds no state besides the repository instance. Methods that take a JdbcWrapper run their SQL on
 * it, while incluirParceiro opens and closes its own session and connection.
 */
public class FuncionarioHelper {

    /**
     * Values of the request's "operacao" field: ADICAO marks a new employee and EDICAO an edit.
     * Any other value takes the non-addition paths, and in salvarDeficiencias a non-empty list is
     * then neither inserted nor replaced.
     */
    private static final String EDICAO = "edicao";
    private static final String ADICAO = "adicao";
    /**
     * Shared by every save on this instance; each repository call is handed the caller's
     * JdbcWrapper explicitly.
     */
    FuncionariosRepository repository = new FuncionariosRepository();

    /**
     * Returns a success object with display fields of the saved employee and, under errDpd, the
     * dependent CPF problems, which do not stop the save. Any exception from validation, code
     * generation, the reduction history or the repository propagates, and the later steps are
     * skipped. The "funcionario" member must be an object, because the DTO fields and files are
     * read from it. The dependent files to remove come from that object, while the new dependent
     * files come from the request root.
     */
    public JsonObject salvarDadosFuncionario(JdbcWrapper jdbc, JsonObject requestBody) throws Exception, SQLException {
        JsonObject funcionario = (JsonObject) JsonUtils.getJsonElement(requestBody, "funcionario");
        JsonObject alteracaoCarSal = (JsonObject) JsonUtils.getJsonElement(requestBody, "carSal");
        JsonObject persistOpt = JsonUtils.getJsonObject(requestBody, "persistOpt");
        JsonArray listaDpds = JsonUtils.getJsonArray(requestBody, "listaDpds");
        JsonArray anexosFuncionario = JsonUtils.getJsonArray(funcionario, "files");
        JsonArray anexosDependente = JsonUtils.getJsonArray(requestBody, "filesDpd");
        JsonArray anexosFuncToRemove = JsonUtils.getJsonArray(funcionario, "filesToRemove");
        JsonArray anexosDependenteToRemove = JsonUtils.getJsonArray(funcionario, "filesDpdToRemove");
        Boolean gerarESocial = JsonUtils.getBoolean(requestBody, "gerarESocial");
        String operacao = JsonUtils.getString(requestBody, "operacao");
        // The DTO is built from the raw form before validation; the validation call itself reads
        // the JSON object, not the DTO.
        FuncionarioDTO funcDto = getDadosFuncionarioJsonToDto(funcionario);

        ValidacaoFuncionarioHelper.valida(EntityFacadeFactory.getDWFFacade(), funcionario);

        // Must come before every write below: on addition it sets CODFUNC and MATRICULA on the
        // DTO, and updateInfoEsocial, persistirFuncionarios and the child saves all key on
        // funcDto.getCodFunc().
        gerarCodFuncMatricula(jdbc, funcDto, persistOpt, operacao);

        // Skipped on addition. On an edit it compares the stored TFPFUN reduction fields with the
        // form and, when the percentage applies, replaces SalBase and HorasSem in the DTO, so it
        // has to run before persistirFuncionarios writes them.
        if (!ADICAO.equals(operacao)) {
            inserirReducaoSalarialSuspensao(jdbc, funcDto);
        }

        // These raw request strings appear only in the observation text; the day count uses the
        // DTO timestamps instead, so both must describe the same period.
        String inicio = JsonUtils.getString(requestBody, "DTINICIORED");
        String fim = JsonUtils.getString(requestBody, "DTFIMRED");

        String baseLegal = "Medida Provisria n 936/2020";
        // The eSocial observation is set only when a reduction start exists. With an end date it
        // states percent, duration, period and the legal basis; without one it states an open
        // term. Example: PERREDCPU 25 and no end give "... em 25 % e prazo indeterminado, iniciado
        // em " followed by the DTINICIORED string.
        if (funcDto.getDtInicioRed() != null) {
            if(funcDto.getDtFimRed() != null){
                funcDto.setObservacaoMp("Observação eSocial: Redução salarial e de jornada de trabalho em "+
                        funcDto.getPerredCpu()+" % e prazo de duração de "+TimeUtils.getDifference(funcDto.getDtInicioRed(), funcDto.getDtFimRed())+" ("+inicio+" - "+fim+"), conforme previsto na "+ baseLegal+".");
            } else {
                funcDto.setObservacaoMp("Observação eSocial: Redução salarial e de jornada de trabalho em "+
                        funcDto.getPerredCpu()+" % e prazo indeterminado, iniciado em "+inicio+".");
            }
        }

        // Receives the whole request rather than the DTO, and runs before the employee row itself
        // is written.
        repository.updateInfoEsocial(requestBody, jdbc, funcDto.getCodEmp(), funcDto.getCodFunc());
        repository.persistirFuncionarios(jdbc, operacao, funcDto);
        salvarAnexos(jdbc, anexosFuncionario, anexosFuncToRemove, anexosDependenteToRemove, funcDto.getCodEmp(), funcDto.getCodFunc());

        // Dependents are written after the employee, with the same company and employee code. CPF
        // errors come back as an array instead of an exception and end up in the response under
        // errDpd.
        JsonArray erroDependentes = salvarDependentes(jdbc, listaDpds, anexosDependente, funcDto.getCodEmp(), funcDto.getCodFunc());
        salvarDeficiencias(jdbc, funcionario, funcDto.getCodEmp(), operacao, funcDto.getCodFunc());

        // Changes only the request object: when the eSocial block has a non-zero event it adds
        // CHAVE and CODEMP; it writes nothing to the database.
        gerarEsocial(requestBody, gerarESocial);

        // Vacation records are created only for a new employee, from its VINCULO and admission
        // date.
        if (ADICAO.equals(operacao)) {
            repository.persistirFerias(jdbc, funcDto.getCodEmp(), funcDto.getCodFunc(), funcDto.getVinculo(), funcDto.getDtAdm());
        }

        // Runs last, after the employee and its children are stored, with the "carSal" object
        // exactly as received.
        OcorrenciaHelper.lancaOcorrenciaCarSal(jdbc, alteracaoCarSal);

        // The response echoes DTO values, so on addition it reports the CODFUNC resolved by
        // gerarCodFuncMatricula. ADERIMP927 and TEMDESCASSIST fall back to "N" when null; a form
        // ADERIMP927 of "N" is stored in the DTO as null and reported back as "N". TEMREDUCAO is
        // true whenever a reduction start date was sent.
        JsonObject resultJson = FolhaReturnObject.createSuccessReturnObject();
        resultJson.addProperty("result", "SUCCESS");
        resultJson.addProperty("NOMEFUNC", funcDto.getNomeFunc());
        resultJson.addProperty("IMAGEM", funcDto.getImagem());
        resultJson.addProperty("DESCRCARGO", funcDto.getDescrcargo());
        resultJson.addProperty("CODDEP", funcDto.getCodDep());
        resultJson.addProperty("DESCRDEP", funcDto.getDescrDep());
        resultJson.addProperty("DESCRCATEGESOCIAL", funcDto.getDescrCategeSocial());
        resultJson.addProperty("EMAIL", funcDto.getEmail());
        resultJson.addProperty("CODFUNC", funcDto.getCodFunc());
        resultJson.addProperty("CODEMP", funcDto.getCodEmp());
        resultJson.addProperty("ADERIMP927", (funcDto.getAderimp927() == null ? "N" : funcDto.getAderimp927()));
        resultJson.addProperty("TEMDESCASSIST", (funcDto.getTemDescAssist() == null ? "N" : funcDto.getTemDescAssist()));
        resultJson.addProperty("TEMREDUCAO", (funcDto.getDtInicioRed() != null));
        resultJson.add("errDpd", erroDependentes);
        return resultJson;
    }

    /**
     * Makes the stored deficiency types follow the TIPODEFICIENCIAS list. A missing or empty list
     * deletes all stored types whatever the operation. A non-empty list is inserted on addition;
     * on edit the old types are deleted first, so the stored set ends up equal to the list.
     */
    private void salvarDeficiencias(JdbcWrapper jdbc, JsonObject funcionario, BigDecimal codEmp, String operacao, BigDecimal codFunc) throws Exception {
        Collection<BigDecimal> tipoDeficiencias = JsonUtils.getChildrenAsBigDecimalCollection(funcionario, "TIPODEFICIENCIAS");

        if (tipoDeficiencias != null && tipoDeficiencias.size() > 0) {
            if (ADICAO.equals(operacao))
                repository.salvarDeficiencias(jdbc, tipoDeficiencias, codEmp, codFunc);
            else if (EDICAO.equals(operacao)) {
                repository.deletarDeficiencias(jdbc, codEmp, codFunc);
                repository.salvarDeficiencias(jdbc, tipoDeficiencias, codEmp, codFunc);
            }
        } else {
            repository.deletarDeficiencias(jdbc, codEmp, codFunc);
        }
    }

    /**
     * With a null list neither validation nor persistence happens and an empty array is returned.
     * buildDependentObjValidator adds properties to the same JsonObject instances held in
     * listaDpds, so the persisted dependents also carry "action" and "name".
     */
    private JsonArray salvarDependentes(JdbcWrapper jdbc, JsonArray listaDpds, JsonArray anexosDependente, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        JsonArray errDpd = new JsonArray();
        if (listaDpds != null) {
            // Valida os CPFs dos dependentes
            errDpd = RequestHelper.verificaCPFDependente(jdbc, buildDependentObjValidator(listaDpds), codEmp);
            repository.persistirDependentes(jdbc, listaDpds, codEmp, codFunc, anexosDependente);
        }

        // Integração com os eventos de desconto do dependente
        try {
            // Runs only when some dependent has new or previous discount event data. The catch
            // rethrows the exception unchanged, so failures here reach salvarDadosFuncionario
            // after the dependents were already written through jdbc.
            if (listaDpds != null && listaDpds.size() > 0 && temEventoDescontoDependente(listaDpds)) {
                // The provider is built on the same jdbc that both helper calls receive, and the
                // list returned by obterDadosEventoDescontoDPD is the only input of the
                // association step.
                EventoDescontoHelper helperEvento = new EventoDescontoHelper(new AssociaEvtDescPensaoComMovDPDProviderImp(jdbc));
                //Retorna lista de dados para saber qual Evento Desconto eu preciso acrescentar o dependente na ficha financeira
                List<DadosEventoDescDependente> dependentesEventoDesc = helperEvento.obterDadosEventoDescontoDPD(jdbc, listaDpds, codEmp, codFunc);
                helperEvento.associaEventoDescontoDePensaoPorOrigemParaMovimentaocaoDependente(jdbc, dependentesEventoDesc);
            }
        } catch (Exception e) {
            throw e;
        }
        return errDpd;
    }

    /**
     * Removals run before new files are added. Both removal calls use the employee's company and
     * code as the key, even for dependent files.
     */
    private void salvarAnexos(JdbcWrapper jdbc, JsonArray anexosFuncionario, JsonArray anexosFuncToRemove, JsonArray anexosDependenteToRemove, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        //deletar anexos
        if (anexosFuncToRemove != null && anexosFuncToRemove.size() > 0) {
            repository.deletarAnexos(jdbc, anexosFuncToRemove, codEmp, codFunc);
        }
        //deletar anexos dependentes
        if (anexosDependenteToRemove != null && anexosDependenteToRemove.size() > 0) {
            // filesDpdToRemove is an array of arrays, and every element must itself be an array or
            // getAsJsonArray throws. Example: [[a, b], [c]] is flattened to [a, b, c] and deleted
            // in one repository call.
            JsonArray jsonArrayAnexosDpd = new JsonArray();

            for (JsonElement jsonElement : anexosDependenteToRemove) {
                JsonArray jsonArray = jsonElement.getAsJsonArray();
                for (JsonElement jsonElement2 : jsonArray) {
                    jsonArrayAnexosDpd.add(jsonElement2);
                }
            }
            repository.deletarAnexos(jdbc, jsonArrayAnexosDpd, codEmp, codFunc);
        }
        //add os anexos
        if (anexosFuncionario != null) {
            repository.persistirAnexos(jdbc, anexosFuncionario, codEmp, codFunc);
        }
    }

    /**
     * Keeps the TFPFCPU history of salary or hours reduction and contract suspension in step with
     * the values being saved. When a reduction applies, it also rewrites SalBase/HorasSem in the
     * DTO with the reduced values. A failure is raised to the caller, so the employee is not saved
     * without this history.
     */
    private void inserirReducaoSalarialSuspensao(JdbcWrapper jdbc, FuncionarioDTO funcDto) throws Exception {
        NativeSql reducaoSql = null;
        ResultSet reducaoRes = null;
        ResultSet reducaoFcpuRes = null;
        try {
            reducaoSql = new NativeSql(jdbc);
            reducaoSql.setReuseStatements(true);

            // Reads the stored reduction state. When the employee has no TFPFUN row nothing below
            // runs, so neither the history nor the DTO's salary and hours change.
            reducaoSql.appendSql("SELECT PERREDCPU, AJUDACOMP, SUSPCONTRATO, DTINICIORED, DTFIMRED FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            reducaoSql.setNamedParameter("CODEMP", funcDto.getCodEmp());
            reducaoSql.setNamedParameter("CODFUNC", funcDto.getCodFunc());
            reducaoRes = reducaoSql.executeQuery();

            if (reducaoRes.next()) {
                boolean houveAlteracao = false;
                boolean houveInclusao = false;
                boolean houveAlteracaoFim = false;

                // No stored start means a new reduction, which is recognised only when the form
                // sends both start and end. A start without an end sets no flag, so no history row
                // is inserted and the salary is not reduced.
                if (reducaoRes.getTimestamp("DTINICIORED") == null) {
                    if (funcDto.getDtInicioRed() != null && funcDto.getDtFimRed() != null) {
                        houveInclusao = true;
                    }

                } else {
                    // A percentage change counts only when both the stored and the new value are
                    // present. compareTo ignores scale, so 25 and 25.00 compare as equal.
                    if (reducaoRes != null && reducaoRes.getBigDecimal("PERREDCPU") != null && funcDto.getPerredCpu() != null
                            && reducaoRes.getBigDecimal("PERREDCPU").compareTo(funcDto.getPerredCpu()) != 0) {
                        houveAlteracao = true;
                    }
                    // Objects.equals makes null against a value count as a change. For example, a
                    // stored end date of null and a new end date set marks an update in place, not
                    // an end-date change, because the end-date check below needs both dates.
                    if (!Objects.equals(reducaoRes.getString("AJUDACOMP"), funcDto.getAjudaComp())
                            || !Objects.equals(reducaoRes.getString("SUSPCONTRATO"), funcDto.getSuspContrato())
                            || !Objects.equals(reducaoRes.getTimestamp("DTINICIORED"), funcDto.getDtInicioRed())
                            || !Objects.equals(reducaoRes.getTimestamp("DTFIMRED"), funcDto.getDtFimRed())) {
                        houveAlteracao = true;
                    }

                    // A change from one end date to another is tracked separately because it takes a
                    // different path below. The old record is marked and a new one inserted, instead
                    // of updating in place.
                    if (reducaoRes.getTimestamp("DTFIMRED") != null && funcDto.getDtFimRed() != null
                            && reducaoRes.getTimestamp("DTFIMRED").compareTo(funcDto.getDtFimRed()) != 0) {
                        houveAlteracaoFim = true;

                    }
                }
                // TFPFCPU
                if (funcDto.getPerredCpu() != null && (houveInclusao || (reducaoRes.getBigDecimal("PERREDCPU") != null && reducaoRes.getBigDecimal("PERREDCPU").compareTo(funcDto.getPerredCpu()) != 0
                        && reducaoRes.getTimestamp("DTINICIORED") != null))) {
                    // SalBaseCpu and HorasSemCpu hold the values before reduction; when the form
                    // lacks them, the current SalBase and HorasSem are taken as that base.
                    if (funcDto.getSalBaseCpu() == null) {
                        funcDto.setSalBaseCpu(funcDto.getSalBase());
                    }
                    if (funcDto.getHorasSemCpu() == null) {
                        funcDto.setHorasSemCpu(funcDto.getHorasSem());
                    }
                    BigDecimal vlrExtraidoSalario;
                    BigDecimal vlrExtraidoCargaHoraria;
                    if (funcDto.getPerredCpu() != null) {
                        // Example: SalBaseCpu 3000 and PerredCpu 25 give 3000/100 = 30, times 25 =
                        // 750, so SalBaseRed is 2250. HorasSemCpu 44 gives 0.44 × 25 = 11 and
                        // HorasSemRed 33. Division by 100 always terminates, so divide needs no
                        // rounding mode here.
                        vlrExtraidoSalario = ((funcDto.getSalBaseCpu().divide(new BigDecimal(100))).multiply(funcDto.getPerredCpu()));
                        funcDto.setSalBaseRed(funcDto.getSalBaseCpu().subtract(vlrExtraidoSalario));

                        vlrExtraidoCargaHoraria = ((funcDto.getHorasSemCpu().divide(new BigDecimal(100))).multiply(funcDto.getPerredCpu()));
                        funcDto.setHorasSemRed(funcDto.getHorasSemCpu().subtract(vlrExtraidoCargaHoraria));

                        // From here on the DTO's SalBase and HorasSem hold the reduced values,
                        // which persistirFuncionarios later stores as the employee's salary and
                        // hours.
                        funcDto.setSalBase(funcDto.getSalBaseRed());
                        funcDto.setHorasSem(funcDto.getHorasSemRed());
                    }
                }
                ReducaoSalarialHelper reducaoHelper = new ReducaoSalarialHelper();

                // A new reduction inserts a history row with status "O" and 0 extra days, stamped
                // with the current user's ID.
                if (houveInclusao) {
                    reducaoHelper.inserirTFPFCPU(funcDto.getCodEmp(), funcDto.getCodFunc().toString(), funcDto.getDtInicioRed(), funcDto.getDtFimRed(),
                            null, funcDto.getSalBaseCpu(), funcDto.getSalBaseRed(), funcDto.getHorasSemCpu(), funcDto.getHorasSemRed(),
                            funcDto.getPerredCpu(), funcDto.getAjudaComp(), funcDto.getSuspContrato(), AuthenticationInfo.getCurrent().getUserID(),
                            null, null, "O", 0, jdbc);
                } else {
                    // Changes that leave the end date alone update the history row in place,
                    // writing the reduced values currently in the DTO.
                    if (houveAlteracao && (!houveAlteracaoFim)) {
                        reducaoHelper.atualizarTFPFCPU(funcDto.getCodEmp(), funcDto.getCodFunc(), funcDto.getDtInicioRed(), funcDto.getDtFimRed(), null, funcDto.getSalBaseRed(), funcDto.getHorasSemRed(), funcDto.getPerredCpu(),
                                funcDto.getAjudaComp(), funcDto.getSuspContrato(), "O", 0, jdbc);
                    } else if (houveAlteracaoFim) {
                        // Reaching this branch means the old and new end dates differ. The status
                        // becomes "P" for a later end, with the day count from
                        // TimeUtils.getDifference, or "A" for an earlier end with 0 days, so it is
                        // never left empty.
                        String status = "";
                        Timestamp dtFimOriginal = reducaoRes.getTimestamp("DTFIMRED");
                        int diffDias = 0;

                        if (funcDto.getDtFimRed().after(dtFimOriginal)) {
                            diffDias = TimeUtils.getDifference(dtFimOriginal, funcDto.getDtFimRed());
                            status = "P";
                        } else if (funcDto.getDtFimRed().before(dtFimOriginal)) {
                            status = "A";
                        }
                        // The current row, found by start date, is marked "H" before the new row
                        // is inserted, so the history keeps the previous period next to the
                        // changed one.
                        reducaoHelper.atualizarStatusTFPFCPU(funcDto.getCodEmp(), funcDto.getCodFunc(), funcDto.getDtInicioRed(), null, "H", jdbc);
                        reducaoHelper.inserirTFPFCPU(funcDto.getCodEmp(), funcDto.getCodFunc().toString(), funcDto.getDtInicioRed(), funcDto.getDtFimRed(),
                                null, funcDto.getSalBaseCpu(), funcDto.getSalBaseRed(), funcDto.getHorasSemCpu(), funcDto.getHorasSemRed(),
                                funcDto.getPerredCpu(), funcDto.getAjudaComp(), funcDto.getSuspContrato(),
                                AuthenticationInfo.getCurrent().getUserID(), null, null, status, diffDias, jdbc);
                    }
                }
            }
        } catch (Exception e) {
            // The stack trace is printed and the same exception rethrown, so
            // salvarDadosFuncionario stops before any persistence.
            e.printStackTrace();
            throw e;
        } finally {
            // Releases the statement and closes the result sets in finally, also when a step above
            // threw.
            if (reducaoSql != null) {
                NativeSql.releaseResources(reducaoSql);
                reducaoSql = null;
            }

            if (reducaoRes != null) {
                reducaoRes.close();
                reducaoRes = null;
            }

            if (reducaoFcpuRes != null) {
                reducaoFcpuRes.close();
                reducaoFcpuRes = null;
            }
        }
    }

    /**
     * Acts only on addition. The code and the registration are each either generated, when their
     * AUTO flag in persistOpt is true, or read from persistOpt. The registration is resolved after
     * the code because its generator takes that code and the eSocial category. A missing value for
     * either raises a registered IllegalStateException before the DTO is touched.
     */
    private void gerarCodFuncMatricula(JdbcWrapper jdbc, FuncionarioDTO funcDto, JsonObject persistOpt, String operacao) throws Exception {

        if (!ADICAO.equals(operacao)) return;

        // verificando a necessidade de gerar automaticamente o codigo do funcionario e matricula
        FuncionariosHelper modelHelper = new FuncionariosHelper();
        BigDecimal codFunc = null;
        BigDecimal matricula = null;

        boolean codFuncAuto = JsonUtils.getBoolean(persistOpt, "AUTOCODFUNC");
        boolean matriculaAuto = JsonUtils.getBoolean(persistOpt, "AUTOMATRICULA");

        codFunc = codFuncAuto == true ? modelHelper.gerarCodFunc(jdbc, funcDto.getCodEmp()) : JsonUtils.getBigDecimal(persistOpt, "CODFUNC");

        matricula = matriculaAuto == true ? modelHelper.gerarMatriculaFunc(jdbc, funcDto.getCodEmp(), codFunc, funcDto.getCodCategEsocial()) : JsonUtils.getBigDecimal(persistOpt, "MATRICULA");

        // SKError.registry records the error under code PES_E01096, and its result is thrown to
        // the caller.
        if (codFunc == null) {
            throw (IllegalStateException) SKError.registry(
                    TSLevel.ERROR,
                    "PES_E01096",
                    new IllegalStateException("Código de funcionário não foi informado e não consta como automático")
            );
        }

        if (matricula == null) {
            throw (IllegalStateException) SKError.registry(
                    TSLevel.ERROR,
                    "PES_E01097",
                    new IllegalStateException("Matrícula de funcionário não foi informada e não consta como automática")
            );
        }

        // Overwrites any CODFUNC and MATRICULA read from the form, so the values persisted later
        // are the ones resolved here.
        funcDto.setMatricula(matricula);
        funcDto.setCodFunc(codFunc);

    }

    private FuncionarioDTO getDadosFuncionarioJsonToDto(JsonObject funcionario) {

        // Copies each form key into the matching DTO field. Most numbers go through
        // formatToBigDecimal, dates through getTimestamp and the rest as strings; the few keys
        // that are changed on the way are noted below.
        FuncionarioDTO dto = new FuncionarioDTO();
        dto.setCodFunc(JsonUtils.formatToBigDecimal(funcionario, "CODFUNC"));
        dto.setMatricula(JsonUtils.formatToBigDecimal(funcionario, "MATRICULA"));
        dto.setCodEmp(JsonUtils.formatToBigDecimal(funcionario, "CODEMP"));
        dto.setDescrcargo(JsonUtils.getString(funcionario, "DESCRCARGO"));
        dto.setDescrDep(JsonUtils.getString(funcionario, "DESCRDEP"));
        dto.setDescrCategeSocial(JsonUtils.getString(funcionario, "DESCRCATEGESOCIAL"));
        dto.setNomeFunc(JsonUtils.getString(funcionario, "NOMEFUNC"));
        dto.setNmSocial(JsonUtils.getString(funcionario, "NMSOCIAL"));
        dto.setImagem(JsonUtils.getString(funcionario, "IMAGEM"));
        dto.setSexo(JsonUtils.getString(funcionario, "SEXO"));
        dto.setCpf(JsonUtils.getString(funcionario, "CPF"));
        dto.setPis(JsonUtils.getString(funcionario, "PIS"));
        dto.setRacaFuncionario(JsonUtils.formatToBigDecimal(funcionario, "RACAFUNCIONARIO"));
        dto.setEstadoCivil(JsonUtils.formatToBigDecimal(funcionario, "ESTADOCIVIL"));
        dto.setNivEsc(JsonUtils.formatToBigDecimal(funcionario, "NIVESC"));
        dto.setDtNasc(JsonUtils.getTimestamp(funcionario, "DTNASC"));
        dto.setNacionalidade(JsonUtils.formatToBigDecimal(funcionario, "NACIONALIDADE"));
        dto.setCidNasc(JsonUtils.formatToBigDecimal(funcionario, "CIDNASC"));
        dto.setCodPaisNac(JsonUtils.formatToBigDecimal(funcionario, "CODPAISNAC"));
        dto.setNomeMae(JsonUtils.getString(funcionario, "NOMEMAE"));
        dto.setNomePai(JsonUtils.getString(funcionario, "NOMEPAI"));
        dto.setNacionalPais(JsonUtils.formatToBigDecimal(funcionario, "NACIONALPAIS"));
        dto.setObsDeficiencia(JsonUtils.getString(funcionario, "OBSDEFICIENCIA"));
        dto.setTelefone(JsonUtils.getString(funcionario, "TELEFONE"));
        dto.setCelular(JsonUtils.getString(funcionario, "CELULAR"));
        dto.setEmail(JsonUtils.getString(funcionario, "EMAIL"));
        dto.setNumCps(JsonUtils.formatToBigDecimal(funcionario, "NUMCPS"));
        dto.setSerieCps(JsonUtils.getString(funcionario, "SERIECPS"));
        dto.setCtpsDigital(JsonUtils.getString(funcionario, "CTPSDIGITAL"));
        dto.setUfCps(JsonUtils.formatToBigDecimal(funcionario, "UFCPS"));
        dto.setDtCps(JsonUtils.getTimestamp(funcionario, "DTCPS"));
        dto.setNroRic(JsonUtils.getString(funcionario, "NRORIC"));
        dto.setOrgaoRic(JsonUtils.getString(funcionario, "ORGAORIC"));
        dto.setDtemiRic(JsonUtils.getTimestamp(funcionario, "DTEMIRIC"));
        dto.setCodcidRic(JsonUtils.formatToBigDecimal(funcionario, "CODCIDRIC"));
        dto.setNroCnh(JsonUtils.getString(funcionario, "NROCNH"));
        dto.setPrimeiraCnh(JsonUtils.getTimestamp(funcionario, "PRIMEIRACNH"));
        dto.setVencimentoCnh(JsonUtils.getTimestamp(funcionario, "VENCIMENTOCNH"));
        dto.setOrgaoCnh(JsonUtils.getString(funcionario, "ORGAOCNH"));
        dto.setDtexpCnh(JsonUtils.getTimestamp(funcionario, "DTEXPCNH"));
        dto.setUfCnh(JsonUtils.formatToBigDecimal(funcionario, "UFCNH"));
        dto.setCategoriaCnh(JsonUtils.getString(funcionario, "CATEGORIACNH"));
        dto.setIdentidade(JsonUtils.getString(funcionario, "IDENTIDADE"));
        dto.setOrgaoRg(JsonUtils.getString(funcionario, "ORGAORG"));
        dto.setDtRg(JsonUtils.getTimestamp(funcionario, "DTRG"));
        dto.setUfRg(JsonUtils.formatToBigDecimal(funcionario, "UFRG"));
        dto.setComplementoRg(JsonUtils.getString(funcionario, "COMPLEMENTORG"));
        dto.setNroReservista(JsonUtils.formatToBigDecimal(funcionario, "NRORESERVISTA"));
        dto.setTitEleitoral(JsonUtils.getString(funcionario, "TITELEITORAL"));
        dto.setSecaoEleitoral(JsonUtils.formatToBigDecimal(funcionario, "SECAOELEITORAL"));
        dto.setZonaEleitoral(JsonUtils.formatToBigDecimal(funcionario, "ZONAELEITORAL"));
        dto.setNroPassaporte(JsonUtils.getString(funcionario, "NROPASSAPORTE"));
        dto.setEmissorPporte(JsonUtils.getString(funcionario, "EMISSORPPORTE"));
        dto.setUfPporte(JsonUtils.formatToBigDecimal(funcionario, "UFPPORTE"));
        dto.setDtEmiPporte(JsonUtils.getTimestamp(funcionario, "DTEMIPPORTE"));
        dto.setDtValPporte(JsonUtils.getTimestamp(funcionario, "DTVALPPORTE"));
        dto.setTipCertidao(JsonUtils.getString(funcionario, "TIPCERTIDAO"));
        dto.setNroCertCivil(JsonUtils.getString(funcionario, "NROCERTCIVIL"));
        dto.setCartorio(JsonUtils.getString(funcionario, "CARTORIO"));
        dto.setNroLivroReg(JsonUtils.getString(funcionario, "NROLIVROREG"));
        dto.setNroFolhaReg(JsonUtils.getString(funcionario, "NROFOLHAREG"));
        dto.setDtEmiCertCivil(JsonUtils.getTimestamp(funcionario, "DTEMICERTCIVIL"));
        dto.setCodCidCertCivil(JsonUtils.formatToBigDecimal(funcionario, "CODCIDCERTCIVIL"));
        dto.setNroc(JsonUtils.getString(funcionario, "NROC"));
        dto.setOrgaooc(JsonUtils.getString(funcionario, "ORGAOOC"));
        dto.setDtExpoc(JsonUtils.getTimestamp(funcionario, "DTEXPOC"));
        dto.setDtValoc(JsonUtils.getTimestamp(funcionario, "DTVALOC"));
        dto.setCodEnd(JsonUtils.formatToBigDecimal(funcionario, "CODEND"));
        dto.setNumEnd(JsonUtils.getString(funcionario, "NUMEND"));
        dto.setComplemento(JsonUtils.getString(funcionario, "COMPLEMENTO"));
        dto.setCodBai(JsonUtils.formatToBigDecimal(funcionario, "CODBAI"));
        dto.setCodCid(JsonUtils.formatToBigDecimal(funcionario, "CODCID"));
        dto.setCep(JsonUtils.getString(funcionario, "CEP"));
        dto.setDtChegPais(JsonUtils.getTimestamp(funcionario, "DTCHEGPAIS"));
        dto.setNroNatural(JsonUtils.getString(funcionario, "NRONATURAL"));
        dto.setDtNatural(JsonUtils.getString(funcionario, "DTNATURAL"));
        dto.setCasadoBr(JsonUtils.getString(funcionario, "CASADOBR"));
        dto.setFilhosBr(JsonUtils.getString(funcionario, "FILHOSBR"));
        dto.setClassTrabEstrang(JsonUtils.formatToBigDecimal(funcionario, "CLASSTRABESTRANG"));
        dto.setTmpResidTrabEstrang(JsonUtils.getString(funcionario, "TMPRESIDTRABESTRANG"));
        dto.setCondingEstrang(JsonUtils.getString(funcionario, "CONDINGESTRANG"));
        dto.setRne(JsonUtils.getString(funcionario, "RNE"));
        dto.setOrgaoRne(JsonUtils.getString(funcionario, "ORGAORNE"));
        dto.setDtexpRne(JsonUtils.getTimestamp(funcionario, "DTEXPRNE"));
        dto.setDtValPais(JsonUtils.getTimestamp(funcionario, "DTVALPAIS"));
        dto.setDtCadPis(JsonUtils.getTimestamp(funcionario, "DTCADPIS"));
        dto.setRegimeTrab(JsonUtils.formatToBigDecimal(funcionario, "REGIMETRAB"));
        dto.setRegime(JsonUtils.formatToBigDecimal(funcionario, "REGIME"));
        dto.setCodCategEsocial(JsonUtils.formatToBigDecimal(funcionario, "CODCATEGESOCIAL"));
        String siteSocial = JsonUtils.getString(funcionario, "SITESOCIAL");
        // An empty SITESOCIAL string is stored as null.
        dto.setSiteSocial("".equals(siteSocial) ? null : siteSocial);
        dto.setDtAdm(JsonUtils.getTimestamp(funcionario, "DTADM"));
        dto.setDtDem(JsonUtils.getTimestamp(funcionario, "DTDEM"));
        dto.setPrimEmprego(JsonUtils.getString(funcionario, "PRIMEMPREGO"));
        dto.setIndAdmissao(JsonUtils.formatToBigDecimal(funcionario, "INDADMISSAO"));
        dto.setRegimeJor(JsonUtils.formatToBigDecimal(funcionario, "REGIMEJOR"));
        dto.setCodSind(JsonUtils.formatToBigDecimal(funcionario, "CODSIND"));
        dto.setCodCargo(JsonUtils.formatToBigDecimal(funcionario, "CODCARGO"));
        dto.setCodFuncao(JsonUtils.formatToBigDecimal(funcionario, "CODFUNCAO"));
        dto.setCodCateg(JsonUtils.formatToBigDecimal(funcionario, "CODCATEG"));
        dto.setSalBase(JsonUtils.formatToBigDecimal(funcionario, "SALBASE"));
        dto.setRemuMinima(JsonUtils.formatToBigDecimal(funcionario, "REMUMINIMA"));
        dto.setTipSal(JsonUtils.getString(funcionario, "TIPSAL"));
        dto.setVinculo(JsonUtils.formatToBigDecimal(funcionario, "VINCULO"));
        dto.setHorasSem(JsonUtils.formatToBigDecimal(funcionario, "HORASSEM"));
        dto.setSituacao(JsonUtils.getString(funcionario, "SITUACAO"));
        dto.setCodDep(JsonUtils.formatToBigDecimal(funcionario, "CODDEP"));
        // Boolean form flags become "S" or "N" for the DTO.
        dto.setPertenceDp(JsonUtils.getBoolean(funcionario, "PERTENCEDP") == true ? "S" : "N");
        dto.setRepLider(JsonUtils.getBoolean(funcionario, "REPLIDER") == true ? "S" : "N");
        dto.setCodEmpFuncSup(JsonUtils.formatToBigDecimal(funcionario, "CODEMPFUNCSUP"));
        dto.setCodFuncSup(JsonUtils.formatToBigDecimal(funcionario, "CODFUNCSUP"));

        String aderimp927 = JsonUtils.getString(funcionario, "ADERIMP927");
        // A form value of "N" is kept as null; any other value is kept as sent.
        dto.setAderimp927("N".equals(aderimp927) ? null : aderimp927);

        String temDescAssist = JsonUtils.getString(funcionario, "TEMDESCASSIST");
        dto.setTemDescAssist("N".equals(temDescAssist) ? "S" : "N");

        dto.setCodCarreira(JsonUtils.formatToBigDecimal(funcionario, "CODCARREIRA"));
        dto.setDtIniGrupoHr(JsonUtils.getTimestamp(funcionario, "DTINIGRUPOHR"));
        dto.setCodCargaHor(JsonUtils.formatToBigDecimal(funcionario, "CODCARGAHOR"));
        dto.setSegDesemprego(JsonUtils.getString(funcionario, "SEGDESEMPREGO"));
        dto.setCagedAdm(JsonUtils.getString(funcionario, "CAGEDADM"));
        dto.setSindicalizado(JsonUtils.getString(funcionario, "SINDICALIZADO"));
        dto.setTemContribSindical(JsonUtils.getString(funcionario, "TEMCONTRIBSINDICAL"));
        dto.setSitSind(JsonUtils.getString(funcionario, "SITSIND"));
        dto.setNrProcTrab(JsonUtils.getString(funcionario, "NRPROCTRAB"));
        dto.setRemunBase(JsonUtils.formatToBigDecimal(funcionario, "REMUNBASE"));
        dto.setCompSalario(JsonUtils.getString(funcionario, "COMPSALARIO"));
        dto.setObsVariavel(JsonUtils.getString(funcionario, "OBSVARIAVEL"));
        dto.setPercPeric(JsonUtils.formatToBigDecimal(funcionario, "PERCPERIC"));
        dto.setPercInsal(JsonUtils.formatToBigDecimal(funcionario, "PERCINSAL"));
        dto.setPercAdiantamento(JsonUtils.formatToBigDecimal(funcionario, "PERCADIANTAMENTO"));
        dto.setTipReceb(JsonUtils.getString(funcionario, "TIPRECEB"));
        dto.setDiasFerias(JsonUtils.formatToBigDecimal(funcionario, "DIASFERIAS"));
        dto.setTipTab(JsonUtils.getString(funcionario, "TIPTAB"));
        // PARTPAT "S" becomes "1"; anything else, including a missing value, becomes "2".
        dto.setPartPat("S".equals(JsonUtils.getString(funcionario, "PARTPAT")) ? "1" : "2");
        dto.setProvisaoFerias(JsonUtils.getString(funcionario, "PROVISAOFERIAS"));
        dto.setProvisao13(JsonUtils.getString(funcionario, "PROVISAO13"));
        dto.setTrabAposent(JsonUtils.getString(funcionario, "TRABAPOSENT"));
        dto.setObjDet(JsonUtils.getString(funcionario, "OBJDET"));
        dto.setDtFimContrInt(JsonUtils.getTimestamp(funcionario, "DTFIMCONTRINT"));
        dto.setIndNif(JsonUtils.getString(funcionario, "INDNIF"));
        dto.setNifBenef(JsonUtils.getString(funcionario, "NIFBENEF"));
        dto.setPossuiRra(JsonUtils.getString(funcionario, "POSSUIRRA"));
        dto.setQuempagaRra(JsonUtils.formatToBigDecimal(funcionario, "QUEMPAGARRA"));
        dto.setNroProcessoRra(JsonUtils.getString(funcionario, "NROPROCESSORRA"));
        dto.setInfoCota(JsonUtils.getString(funcionario, "INFOCOTA"));
        dto.setDtLaudoRra(JsonUtils.getTimestamp(funcionario, "DTLAUDORRA"));
        dto.setSuspexpAfast(JsonUtils.getString(funcionario, "SUSPEXPAFAST"));
        dto.setNumCartaoPonto(JsonUtils.formatToBigDecimal(funcionario, "NUMCARTAOPONTO"));
        dto.setBloqueiaBatidaOnline(JsonUtils.getString(funcionario, "BLOQUEIABATIDAONLINE"));
        dto.setDispensaPonto(JsonUtils.getString(funcionario, "DISPENSAPONTO"));
        dto.setTipPonto(JsonUtils.getString(funcionario, "TIPPONTO"));
        dto.setTempoParcial(JsonUtils.getString(funcionario, "TEMPOPARCIAL"));
        dto.setAprendizGravida(JsonUtils.getString(funcionario, "APRENDIZGRAVIDA"));
        dto.setAprendContrind(JsonUtils.getString(funcionario, "APRENDCONTRIND"));
        dto.setDirReciproco(JsonUtils.getString(funcionario, "DIRRECIPROCO"));
        dto.setMei(JsonUtils.getString(funcionario, "MEI"));
        // Follows the PARTPAT rule, but numeric: "S" gives 1, and any other or missing value gives
        // 2.
        dto.setOptFgts("S".equals(JsonUtils.getString(funcionario, "OPTFGTS")) ? BigDecimal.valueOf(1) : BigDecimal.valueOf(2));
        dto.setDtoptFgts(JsonUtils.getTimestamp(funcionario, "DTOPTFGTS"));
        dto.setCodadmFgtsii(JsonUtils.getString(funcionario, "CODADMFGTSII"));
        dto.setCodadmFgts(JsonUtils.getString(funcionario, "CODADMFGTS"));
        dto.setCodParc(JsonUtils.getBigDecimal(funcionario, "CODPARC"));
        dto.setCodBco(JsonUtils.formatToBigDecimal(funcionario, "CODBCO"));
        dto.setCodAge(JsonUtils.getString(funcionario, "CODAGE"));
        dto.setCodCtaBco(JsonUtils.getString(funcionario, "CODCTABCO"));
        dto.setTipConta(JsonUtils.getString(funcionario, "TIPCONTA"));
        dto.setCtaFgts(JsonUtils.getString(funcionario, "CTAFGTS"));
        dto.setCodSaq(JsonUtils.formatToBigDecimal(funcionario, "CODSAQ"));
        dto.setDtAvisoPrevio(JsonUtils.getTimestamp(funcionario, "DTAVISOPREVIO"));
        dto.setRemuneraMesAnt(JsonUtils.formatToBigDecimal(funcionario, "REMUNERAMESANT"));
        dto.setDtAfastamento(JsonUtils.getTimestamp(funcionario, "DTAFASTAMENTO"));
        dto.setCausaAfast(JsonUtils.formatToBigDecimal(funcionario, "CAUSAAFAST"));
        dto.setAfastFgts(JsonUtils.getString(funcionario, "AFASTFGTS"));
        dto.setAfastRais(JsonUtils.formatToBigDecimal(funcionario, "AFASTRAIS"));
        dto.setNomeArqHomologNet(JsonUtils.getString(funcionario, "NOMEARQHOMOLOGNET"));
        dto.setDtQuitacao(JsonUtils.getTimestamp(funcionario, "DTQUITACAO"));
        dto.setDiasAvisoPrevio(JsonUtils.formatToBigDecimal(funcionario, "DIASAVISOPREVIO"));
        dto.setCodMadDem(JsonUtils.formatToBigDecimal(funcionario, "CODMADDEM"));
        dto.setNovoEmprego(JsonUtils.getString(funcionario, "NOVOEMPREGO"));
        dto.setSemIntegral(JsonUtils.getString(funcionario, "SEMINTEGRAL"));
        dto.setCompensaSabado(JsonUtils.getString(funcionario, "COMPENSASABADO"));
        dto.setDtFimQuarentena(JsonUtils.getTimestamp(funcionario, "DTFIMQUARENTENA"));
        dto.setMtvDesligtsv(JsonUtils.formatToBigDecimal(funcionario, "MTVDESLIGTSV"));
        dto.setNuProcessoJud(JsonUtils.formatToBigDecimal(funcionario, "NUPROCESSOJUD"));
        dto.setNumProctsve(JsonUtils.getString(funcionario, "NUMPROCTSVE"));
        dto.setNrCertObito(JsonUtils.getString(funcionario, "NRCERTOBITO"));
        dto.setIndCumprParc(JsonUtils.formatToBigDecimal(funcionario, "INDCUMPRPARC"));
        dto.setDtTransferencia(JsonUtils.getTimestamp(funcionario, "DTTRANSFERENCIA"));
        dto.setCodEmpOrig(JsonUtils.formatToBigDecimal(funcionario, "CODEMPORIG"));
        dto.setCodFuncOrig(JsonUtils.formatToBigDecimal(funcionario, "CODFUNCORIG"));
        dto.setCnpjEmpAnt(JsonUtils.getString(funcionario, "CNPJEMPANT"));
        // The start date of the bond with the previous employer is read from the key DTVINCEMPANT.
        dto.setDtIniVincEmpAnt(JsonUtils.getTimestamp(funcionario, "DTVINCEMPANT"));
        dto.setMatriculaEmpAnt(JsonUtils.getString(funcionario, "MATRICULAEMPANT"));
        dto.setObsEmpAnt(JsonUtils.getString(funcionario, "OBSEMPANT"));
        dto.setContTrabTemp(JsonUtils.formatToBigDecimal(funcionario, "CONTTRABTEMP"));
        dto.setTpInscTomador(JsonUtils.formatToBigDecimal(funcionario, "TPINSCTOMADOR"));
        dto.setNrInscTomador(JsonUtils.getString(funcionario, "NRINSCTOMADOR"));
        dto.setTpInscesTabVinc(JsonUtils.formatToBigDecimal(funcionario, "TPINSCESTABVINC"));
        dto.setNrInscesTabVinc(JsonUtils.getString(funcionario, "NRINSCESTABVINC"));
        dto.setTpInclContr(JsonUtils.formatToBigDecimal(funcionario, "TPINCLCONTR"));
        dto.setCpfSubstituido(JsonUtils.getString(funcionario, "CPFSUBSTITUIDO"));
        dto.setJustContr(JsonUtils.getString(funcionario, "JUSTCONTR"));
        dto.setJustProrr(JsonUtils.getString(funcionario, "JUSTPRORR"));
        dto.setCnpjEmpCed(JsonUtils.getString(funcionario, "CNPJEMPCED"));
        dto.setMatriculaEmpCed(JsonUtils.getString(funcionario, "MATRICULAEMPCED"));
        dto.setDtAdmEmpCed(JsonUtils.getTimestamp(funcionario, "DTADMEMPCED"));
        dto.setCodCategTrabCedido(JsonUtils.formatToBigDecimal(funcionario, "CODCATEGTRABCEDIDO"));
        dto.setInfoOnus(JsonUtils.formatToBigDecimal(funcionario, "INFOONUS"));
        dto.setTpRegTrabCed(JsonUtils.formatToBigDecimal(funcionario, "TPREGTRABCED"));
        dto.setTpregPrevCed(JsonUtils.formatToBigDecimal(funcionario, "TPREGPREVCED"));
        dto.setIndmv(JsonUtils.formatToBigDecimal(funcionario, "INDMV"));
        // These reduction fields feed inserirReducaoSalarialSuspensao and the eSocial observation
        // text built in salvarDadosFuncionario.
        dto.setSalBaseCpu(JsonUtils.formatToBigDecimal(funcionario, "SALBASECPU"));
        dto.setHorasSemCpu(JsonUtils.formatToBigDecimal(funcionario, "HORASSEMCPU"));
        dto.setSalBaseRed(JsonUtils.formatToBigDecimal(funcionario, "SALBASERED"));
        dto.setHorasSemRed(JsonUtils.formatToBigDecimal(funcionario, "HORASSEMRED"));
        dto.setPerredCpu(JsonUtils.formatToBigDecimal(funcionario, "PERREDCPU"));
        dto.setAjudaComp(JsonUtils.getString(funcionario, "AJUDACOMP"));
        dto.setSuspContrato(JsonUtils.getString(funcionario, "SUSPCONTRATO"));
        dto.setDtInicioRed(JsonUtils.getTimestamp(funcionario, "DTINICIORED"));
        dto.setDtFimRed(JsonUtils.getTimestamp(funcionario, "DTFIMRED"));
        dto.setDtVencExp1(JsonUtils.getTimestamp(funcionario, "DTVENCEXP1"));
        dto.setDtVencExp2(JsonUtils.getTimestamp(funcionario, "DTVENCEXP2"));
        dto.setDispPerExp(JsonUtils.getString(funcionario, "DISPPEREXP"));
        dto.setDtTermino(JsonUtils.getTimestamp(funcionario, "DTTERMINO"));
        dto.setCodCidTrab(JsonUtils.formatToBigDecimal(funcionario, "CODCIDTRAB"));
        dto.setTrabOutraEmp(JsonUtils.getString(funcionario, "TRABOUTRAEMP"));
        dto.setCodGrupoCtbz(JsonUtils.formatToBigDecimal(funcionario, "CODGRUPOCTBZ"));
        dto.setReciboEsocial(JsonUtils.getString(funcionario, "RECIBOESOCIAL"));
        dto.setMatriculaOld(JsonUtils.getString(funcionario, "MATRICULAOLD"));
        dto.setCadIni(JsonUtils.getString(funcionario, "CADINI"));

        return dto;
    }

    /**
     * Returns the partner code for the employee's CPF. An existing supplier partner is reused;
     * otherwise a new supplier row is inserted in TGFPAR. Each field comes from jsonInfo when
     * present, else from the stored employee when CODFUNC is given, else null. The method opens
     * its own Jape session and JDBC connection and takes none from a caller.
     */
    public BigDecimal incluirParceiro(JsonObject jsonInfo) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        NativeSql sqlConsulta = null;
        ResultSet rs = null;
        BigDecimal codParc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The wrapper was obtained here, so its session is opened here too; closeConnections
            // in finally ends it together with the Jape session handle.
            jdbc.openSession();

            BigDecimal codEmp = JsonUtils.getBigDecimal(jsonInfo, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(jsonInfo, "CODFUNC");

            // The new code is fetched first and is used only if no existing supplier matches the
            // CPF.
            codParc = FolhaUtils.getNewId(jdbc, "TGFPAR", "CODPARC");

            // Reaproveita o parceiro fornecedor já cadastrado com o mesmo CPF
            sqlConsulta = new NativeSql(jdbc);
            // MIN always yields one row, with NULL when no supplier has this CPF. getInt then
            // reads 0, so the insert path runs, and only a positive code returns early.
            sqlConsulta.appendSql("SELECT MIN(CODPARC) FROM TGFPAR WHERE CGC_CPF = :CPF AND FORNECEDOR = 'S'");
            sqlConsulta.setNamedParameter("CPF", jsonInfo.get("CPF") == null ? FolhaUtils.getSingleInfoFuncionario(jdbc, codEmp, codFunc, "CPF") :
                    jsonInfo.get("CPF").getAsString());

            rs = sqlConsulta.executeQuery();

            if (rs.next()) {
                if (rs.getInt(1) > 0) {
                    return rs.getBigDecimal(1);
                }
            }

            sql = new NativeSql(jdbc);
            sql.appendSql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, DTCAD, DTALTER, TIPPESSOA, CLIENTE, FORNECEDOR, TRANSPORTADORA, ");
            sql.appendSql("VENDEDOR, USUARIO, CLASSIFICMS, CODEND, NUMEND, COMPLEMENTO, CODBAI, CODCID, CEP, ");
            sql.appendSql("CAIXAPOSTAL, TELEFONE, FAX, EMAIL, DTNASC, CGC_CPF) ");
            sql.appendSql("VALUES (:CODPARC, :NOMEPARC, :DTCAD, :DTALTER, :TIPPESSOA, :CLIENTE, :FORNECEDOR, :TRANSPORTADORA, ");
            sql.appendSql(":VENDEDOR, :USUARIO, :CLASSIFICMS, :CODEND, :NUMEND, :COMPLEMENTO, :CODBAI, :CODCID, :CEP, ");
            sql.appendSql(":CAIXAPOSTAL, :TELEFONE, :FAX, :EMAIL, :DTNASC, :CGC_CPF) ");
            sql.setNamedParameter("CODPARC", codParc);
            sql.setNamedParameter("NOMEPARC", jsonInfo.get("NOMEFUNC") == null ? codFunc == null ? null : FolhaUtils.getSingleInfoFuncionario(jdbc, codEmp, codFunc, "NOMEFUNC") :
                    jsonInfo.get("NOMEFUNC").getAsString());
            sql.setNamedParameter("DTCAD", TimeUtils.getNow());
            sql.setNamedParameter("DTALTER", TimeUtils.getNow());
            // Fixed flags register the partner as an individual ("F") that is only a supplier.
            sql.setNamedParameter("TIPPESSOA", "F");
            sql.setNamedParameter("CLIENTE", "N");
            sql.setNamedParameter("FORNECEDOR", "S");
            sql.setNamedParameter("TRANSPORTADORA", "N");
            sql.setNamedParameter("VENDEDOR", "N");
            sql.setNamedParameter("USUARIO", "N");
            sql.setNamedParameter("CLASSIFICMS", "C");
            sql.setNamedParameter("CODEND", jsonInfo.get("CODEND") == null ? codFunc == null ? null : FolhaUtils.getSingleInfoFuncionario(jdbc, codEmp, codFunc, "CODEND") :
                    jsonInfo.get("CODEND").getAsBigDecimal());
            sql.setNamedParameter("NUMEND", jsonInfo.get("NUMEND") == null ? codFunc == null ? null : FolhaUtils.getSingleInfoFuncionario(jdbc, codEmp, codFunc, "NUMEND") :
                    jsonInfo.get("NUMEND").getAsString());
            sql.setNamedParameter("COMPLEMENTO", jsonInfo.get("COMPLEMENTO") == null ? codFunc == null ? null : FolhaUtils.getSingleInfoFuncionario(jdbc, codEmp, codFunc, "COMPLEMENTO") :
                    jsonInfo.get("COMPLEMENTO").getAsString());
            sql.setNamedParameter("CODBAI", jsonInfo.get("CODBAI") == null ? codFunc == null ? null : FolhaUtils.getSingleInfoFuncionario(jdbc, codEmp, codFunc, "CODBAI") :
                    jsonInfo.get("CODBAI").getAsBigDecimal());
            sql.setNamedParameter("CODCID", jsonInfo.get("CODCID") == null ? codFunc == null ? null : FolhaUtils.getSingleInfoFuncionario(jdbc, codEmp, codFunc, "CODCID") :
                    jsonInfo.get("CODCID").getAsBigDecimal());
            sql.setNamedParameter("CEP", jsonInfo.get("CEP") == null ? codFunc == null ? null : FolhaUtils.getSingleInfoFuncionario(jdbc, codEmp, codFunc, "CEP") :
                    jsonInfo.get("CEP").getAsString());
            sql.setNamedParameter("CAIXAPOSTAL", jsonInfo.get("CAIXAPOSTAL") == null ? codFunc == null ? null : FolhaUtils.getSingleInfoFuncionario(jdbc, codEmp, codFunc, "CAIXAPOSTAL") :
                    jsonInfo.get("CAIXAPOSTAL").getAsString());
            sql.setNamedParameter("TELEFONE", jsonInfo.get("TELEFONE") == null ? codFunc == null ? null : FolhaUtils.getSingleInfoFuncionario(jdbc, codEmp, codFunc, "TELEFONE") :
                    jsonInfo.get("TELEFONE").getAsString());
            // FAX is filled from the employee's mobile number, CELULAR.
            sql.setNamedParameter("FAX", jsonInfo.get("CELULAR") == null ? codFunc == null ? null : FolhaUtils.getSingleInfoFuncionario(jdbc, codEmp, codFunc, "CELULAR") :
                    jsonInfo.get("CELULAR").getAsString());
            sql.setNamedParameter("EMAIL", jsonInfo.get("EMAIL") == null ? codFunc == null ? null : FolhaUtils.getSingleInfoFuncionario(jdbc, codEmp, codFunc, "EMAIL") :
                    jsonInfo.get("EMAIL").getAsString());
            // The birth date has no fallback to the employee record; without DTNASC in jsonInfo,
            // buildTimestamp receives null.
            sql.setNamedParameter("DTNASC", TimeUtils.buildTimestamp(jsonInfo.get("DTNASC") == null ? null : jsonInfo.get("DTNASC").getAsString()));
            sql.setNamedParameter("CGC_CPF", jsonInfo.get("CPF") == null ? codFunc == null ? null : FolhaUtils.getSingleInfoFuncionario(jdbc, codEmp, codFunc, "CPF") :
                    jsonInfo.get("CPF").getAsString());
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            // Also runs on the early return of an existing code, closing both statements, the
            // result set, the connection and the session.
            DBUtils.closeConnections(sql, sqlConsulta);
            DBUtils.closeConnections(rs);
            DBUtils.closeConnections(jdbc, hnd);
        }

        return codParc;
    }

    /**
     * Builds an OR of (CODEMP = x AND CODFUNC = y) groups from the list, skipping entries that
     * lack either value. It returns the matching TFPFUN rows with SITUACAO 2, 3, 4, 5, 6 or 9,
     * ordered by name, under funcionariosAfastados. Example: pairs (1, 10) and (1, 12) yield "(
     * CODEMP = 1 AND CODFUNC = 10 ) OR ( CODEMP = 1 AND CODFUNC = 12 )".
     */
    public JsonObject getFuncionariosAfastados(JdbcWrapper jdbc, List<JsonObject> jsonObjectList) {
    	NativeSql query = null;
    	StringBuilder sql = new StringBuilder();
		boolean start = true;
		
		for(JsonObject jsonObject : jsonObjectList) {
			BigDecimal codFunc = JsonUtils.getBigDecimal(jsonObject, "codFunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(jsonObject, "codEmp");
			
			if((codFunc != null && codEmp != null)) {
				if(!start) {
					sql.append(" OR ");
				}
				sql.append(" ( ");
				sql.append(" \tCODEMP = ").append(codEmp);
				sql.append(" AND ");
				sql.append(" \tCODFUNC = ").append(codFunc);
				sql.append(" ) ");
				start = false;
			}
		}
		
        try {
        		query = new NativeSql(jdbc);
                query.appendSql(" SELECT ");
                query.appendSql("   CODEMP, CODFUNC, NOMEFUNC, SITUACAO");
                query.appendSql(" FROM TFPFUN");
                

                query.appendSql(" WHERE ");
                
                query.appendSql("     SITUACAO in (2,3,4,5,6,9) ");
                // When no entry had both keys the text inside these parentheses is empty. Any
                // exception during the query is printed and the method returns an empty JsonObject
                // without the funcionariosAfastados key.
                query.appendSql(" AND ( ");
                query.appendSql(sql.toString());
                query.appendSql(" ) ");
                query.appendSql("ORDER BY NOMEFUNC");

                ResultSet rs = query.executeQuery();
                
                JsonArray jsonArray = new JsonArray();
                while (rs.next()) {
                	// Each row becomes an object built from the four selected columns CODEMP,
                	// CODFUNC, NOMEFUNC and SITUACAO.
                	jsonArray.add(JsonUtils.buildJsonObjectFromResultSet(rs));
                }
                
                JsonObject jsonObject = new JsonObject();
                jsonObject.add("funcionariosAfastados", jsonArray);
                return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NativeSql.releaseResources(query);
        }

        return new JsonObject();
    }

    /**
     * Marks every dependent for the CPF check with action "C" and copies "nome" into "name". The
     * objects are the ones inside listaDpds, not copies, and each element must be a JSON object.
     */
    private List<JsonObject> buildDependentObjValidator(JsonArray listaDpds) {
        List<JsonObject> jobj = new ArrayList<>();
        for (JsonElement dependente : listaDpds) {
            JsonObject dependentInfo = dependente.getAsJsonObject();
            dependentInfo.addProperty("action", "C");
            dependentInfo.addProperty("name", JsonUtils.getString(dependentInfo, "nome"));
            jobj.add(dependentInfo);
        }
        return jobj;
    }

    // Verifica se há algum evento de desconto nos dados do dependente
    private boolean temEventoDescontoDependente(JsonArray listaDpds) {
        // Stops with true at the first dependent that has a new discount event code, a previous
        // event code, a previous partner code or a previous pensioner flag of "S". For example, a
        // dependent with only CODEVEDESCF set is enough. An empty list, or dependents with none of
        // these, give false.
        if (listaDpds.size() > 0) {
            for (JsonElement dpd : listaDpds) {
                JsonObject dpdInfo = dpd.getAsJsonObject();
                //Dados novos
                BigDecimal CODEVEDESCD = JsonUtils.getBigDecimal(dpdInfo, "CODEVEDESCD");
                BigDecimal CODEVEDESCF = JsonUtils.getBigDecimal(dpdInfo, "CODEVEDESCF");
                BigDecimal CODEVEDESCI = JsonUtils.getBigDecimal(dpdInfo, "CODEVEDESCI");
                BigDecimal CODEVEDESCM = JsonUtils.getBigDecimal(dpdInfo, "CODEVEDESCM");
                BigDecimal CODEVEDESCU = JsonUtils.getBigDecimal(dpdInfo, "CODEVEDESCU");
                //Dados antigos
                BigDecimal CODEVEDESCD_VALOR_ANTIGO = JsonUtils.getBigDecimal(dpdInfo, "CODEVEDESCD_VALOR_ANTIGO");
                BigDecimal CODEVEDESCF_VALOR_ANTIGO = JsonUtils.getBigDecimal(dpdInfo, "CODEVEDESCF_VALOR_ANTIGO");
                BigDecimal CODEVEDESCI_VALOR_ANTIGO = JsonUtils.getBigDecimal(dpdInfo, "CODEVEDESCI_VALOR_ANTIGO");
                BigDecimal CODEVEDESCM_VALOR_ANTIGO = JsonUtils.getBigDecimal(dpdInfo, "CODEVEDESCM_VALOR_ANTIGO");
                BigDecimal CODEVEDESCU_VALOR_ANTIGO = JsonUtils.getBigDecimal(dpdInfo, "CODEVEDESCU_VALOR_ANTIGO");
                BigDecimal CODPARC_VALOR_ANTIGO = JsonUtils.getBigDecimal(dpdInfo, "CODPARC_VALOR_ANTIGO");
                String ehPensionista_VALOR_ANTIGO = JsonUtils.getString(dpdInfo, "PENSIONISTA_VALOR_ANTIGO");

                //Retorna true se EXISTIR UM desses campos novos preenchidos, ou algum desses campos antigos preenchido.

                if (!"S".equals(ehPensionista_VALOR_ANTIGO) && CODPARC_VALOR_ANTIGO == null
                        && CODEVEDESCD == null && CODEVEDESCF == null && CODEVEDESCI == null && CODEVEDESCM == null && CODEVEDESCU == null
                        && CODEVEDESCD_VALOR_ANTIGO == null && CODEVEDESCF_VALOR_ANTIGO == null && CODEVEDESCI_VALOR_ANTIGO == null
                        && CODEVEDESCM_VALOR_ANTIGO == null && CODEVEDESCU_VALOR_ANTIGO == null) {
                    //Todos os dados novos e antigos nulos: segue para o próximo dependente
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the "eSocial" block; a null block or an evento of 0 leaves the request unchanged.
     * Otherwise the event is S-2200 when eh2200 is true, S-2205 for evento 1, or chosen by
     * category for evento 2. The request then gets CHAVE "codEmp:codFunc" and CODEMP, taken from
     * the funcionario object; CODEMP 1 and CODFUNC 25 give CHAVE "1:25".
     */
    public void gerarEsocial(JsonObject requestBody, final Boolean gerarESocial) throws Exception {
        JsonObject eSocial = requestBody.getAsJsonObject("eSocial");

        if (eSocial != null && eSocial.isJsonNull() == false) {
            int evento = JsonUtils.getInt(eSocial, "evento");
            if (evento == 0) {
                return;
            }

            String eventoESocial = "";
            boolean eh2200 = JsonUtils.getBoolean(eSocial, "eh2200");
            BigDecimal codCategoria = JsonUtils.getBigDecimal(eSocial, "codCategoria");

            if (eh2200 == false) {
                switch (evento) {
                    case 1:
                        eventoESocial = "S-2205";
                        break;
                    case 2:
                        eventoESocial = EsocialHelper.getEventoeSocialPorCategoria(codCategoria, true);
                        break;
                }
            } else {
                eventoESocial = "S-2200";
            }


            JsonObject funcionario = JsonUtils.getJsonObject(requestBody, "funcionario");
            BigDecimal codEmp = JsonUtils.getBigDecimal(funcionario, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(funcionario, "CODFUNC");
            // These two properties use the keys that the worker started by gerarEventoESocial
            // reads back.
            requestBody.addProperty("CHAVE", (codEmp + ":" + codFunc));
            requestBody.addProperty("CODEMP", codEmp);
        }
    }

    /**
     * Starts a new thread that generates the eSocial event for the request's CODEMP and CHAVE,
     * with the month start of the current time as reference. The caller returns without waiting
     * and never sees its errors, which are only printed. The user ID is read on the calling thread
     * before the thread starts and is captured by the Runnable.
     */
    public void gerarEventoESocial(final JsonObject requestBody, final String evento) {
        BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

        Thread formulaCreator = new Thread(new Runnable() {
            @Override
            public void run() {
                EsocialHelper eSocial = new EsocialHelper();
                BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
                Timestamp dtRef = TimeUtils.getMonthStart(TimeUtils.getNow());
                String chave = JsonUtils.getString(requestBody, "CHAVE");
                try {
                    eSocial.gerarEvento(codEmp, dtRef, evento, chave, codUsu);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        formulaCreator.start();
    }
    
    /**
     * Processes DTESOCIAL2205 and DTESOCIAL2206 in turn, each with two updates. In TFPFUN, rows
     * whose field is before DTADM and whose SITUACAO is not 0 or 8 get DTADM in 2205 and NULL in
     * 2206. In TFPHFU the field is set to the employee's DTADM wherever it is earlier, for both
     * fields. Rows whose field is NULL are untouched, because NULL < DTADM is not true in SQL.
     */
    public void atualizaDtEsocial(JdbcWrapper jdbc) throws Exception {
    	
        String DT_ESOCIAL_2206 = "DTESOCIAL2206";
        List<String> campos = new ArrayList<>();
        campos.add("DTESOCIAL2205");
        campos.add(DT_ESOCIAL_2206);
        
        NativeSql sql = null;
        
        try {
        	sql = new NativeSql(jdbc);
        	
        	for (String campo : campos) {
        		
        		// One NativeSql serves all four statements, so the buffer is cleared before each;
        		// otherwise the previous UPDATE's text would be prefixed to the next one.
        		sql.resetSqlBuf();
        		
        		// NULL enters as SQL text rather than a bound value, so the statement reads SET
        		// DTESOCIAL2206 = NULL.
        		String valorCampo = DT_ESOCIAL_2206.equals(campo) ? "NULL" : "DTADM";    	        	
	        	sql.appendSql(String.format("UPDATE TFPFUN SET %s = %s ", campo, valorCampo));
	        	sql.appendSql(String.format("WHERE %s < DTADM AND SITUACAO NOT IN (0,8)", campo));
	        	sql.executeUpdate();
	        	
	        	sql.resetSqlBuf();
        		
	        	sql.appendSql(String.format("UPDATE TFPHFU SET %s = (SELECT DTADM FROM TFPFUN WHERE TFPFUN.CODEMP = TFPHFU.CODEMP AND TFPFUN.CODFUNC = TFPHFU.CODFUNC) ", campo));
	        	sql.appendSql(String.format("WHERE EXISTS (SELECT 1 FROM TFPFUN WHERE TFPFUN.CODEMP = TFPHFU.CODEMP AND TFPFUN.CODFUNC = TFPHFU.CODFUNC AND TFPHFU.%s < TFPFUN.DTADM) ", campo));
	        	sql.appendSql("AND SITUACAO NOT IN (0,8)");
	        	sql.executeUpdate();
        	}
        	
        } catch (Exception e) {
        	throw e;
        } finally {
        	DBUtils.closeConnections(sql);
        }
    }
    
    //Método para excluir o evento de envio a partir da data, chave e evento
    public void excluiDataEsocial(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {
    	NativeSql sql = null;
    	NativeSql updEvento = null;
    	NativeSql insEvento = null;
    	NativeSql delEvento = null;
    	ResultSet rs = null;
    	ResultSetMetaData rsmd = null;
    	// TABELA names the eSocial table whose row is copied, CHAVE identifies the record, EVENTO
    	// is used in the error message and the background generation, and DTESOCIAL picks the
    	// month searched.
    	String chave = JsonUtils.getString(requestBody, "CHAVE");
    	String evento = JsonUtils.getString(requestBody, "EVENTO");
    	String tabela = JsonUtils.getString(requestBody, "TABELA");
    	Timestamp dtEsocial = JsonUtils.getTimestamp(requestBody, "DTESOCIAL");
    	
    	try {
    		// O nome da tabela entra direto no SQL, então só são aceitos identificadores simples
    		if (tabela == null || !tabela.matches("[A-Za-z0-9_]+")) {
    			throw new IllegalArgumentException("Tabela inválida: " + tabela);
    		}

    		// Busca o registro finalizado mais recente da chave no mês informado; sem registro, gera erro
    		sql = new NativeSql(jdbc);
    		// Only finished rows (STATUS F) count. DTREF must be the latest among the finished
    		// rows of this chave whose DTALTERACAO falls between the month start and month end of
    		// DTESOCIAL.
    		sql.appendSql("SELECT * FROM " + tabela);
    		sql.appendSql(" WHERE CHAVE = :CHAVE");
    		sql.appendSql(" AND STATUS = 'F'");
    		sql.appendSql(String.format(" AND DTREF = (SELECT MAX(DTREF) FROM %s WHERE CHAVE = :CHAVE AND STATUS = 'F' AND DTALTERACAO >= :DTINI AND DTALTERACAO <= :DTFIM)", tabela));
    		sql.appendSql(" ORDER BY SEQUENCIA DESC "); // a primeira linha é a da maior sequência
    		sql.setNamedParameter("CHAVE", chave);
    		sql.setNamedParameter("DTINI", TimeUtils.getMonthStart(dtEsocial));
    		sql.setNamedParameter("DTFIM", TimeUtils.getMonthEnd(dtEsocial));
    		rs = sql.executeQuery();
    		
        	if (!rs.next()) {
        		// The error is registered as PES_E01506 and names the requested event in its
        		// message.
        		throw (Exception) SKError.registry(
      				TSLevel.ERROR,
      				"PES_E01506",
      				new Exception("Não foi encontrado registro de " + evento + " para exclusão no eSocial!")
      			);
        	}
        	
        	// Guarda informações do registro com a data mais atual e a sequência mais alta
        	String tpAmb = rs.getString("TPAMB");
        	String nroRecibo = rs.getString("NRORECIBO");
        	BigDecimal codEmp = rs.getBigDecimal("CODEMP");
        	Timestamp dtRef = rs.getTimestamp("DTREF");
        	BigDecimal sequencia = rs.getBigDecimal("SEQUENCIA");
        	
        	// Referência atual da empresa e a maior sequência dela no S-1000
        	Timestamp referenciaAtual = (Timestamp) FolhaUtils.getSingleInfoEmpFun(jdbc, codEmp, "REFERENCIA");
        	BigDecimal sequenciaAtual = BigDecimalUtil.getValueOrZero(
        			NativeSql.getBigDecimal(" MAX(SEQUENCIA) ", "TFPS1000", " CODEMP = ? AND DTREF = ? AND TPAMB = ? ", new Object[] {codEmp, referenciaAtual, tpAmb}));
        	
        	// Remove um evento já existente na referência e sequência atuais da chave
        	delEvento = new NativeSql(jdbc);
    		// Clears any row of the same chave already at the current reference and sequence
    		// before the copy is inserted there, so repeated calls leave one deletion row.
    		delEvento.appendSql("DELETE " + tabela);
    		delEvento.appendSql(" WHERE CODEMP = :CODEMP");
    		delEvento.appendSql(" AND DTREF = :DTREF");
    		delEvento.appendSql(" AND TPAMB = :TPAMB");
    		delEvento.appendSql(" AND SEQUENCIA = :SEQUENCIA");
    		delEvento.appendSql(" AND CHAVE = :CHAVE");		
    		delEvento.setNamedParameter("CODEMP", codEmp);
    		delEvento.setNamedParameter("DTREF", referenciaAtual);
    		delEvento.setNamedParameter("TPAMB", tpAmb);
    		delEvento.setNamedParameter("SEQUENCIA", sequenciaAtual);
    		delEvento.setNamedParameter("CHAVE", chave);
    		delEvento.executeUpdate();
    		
    		/* Monta a lista de colunas do registro encontrado, na ordem da consulta, para o INSERT ... SELECT abaixo.
    		 * As colunas SEQUENCIA, DTREF, ACAO, STATUS, NRORECIBO e NRORECIBO_ANT recebem novos valores por parâmetro;
    		 * as demais são copiadas do registro original.
    		 */
    		rsmd = rs.getMetaData();
        	int numColunas = rsmd.getColumnCount();
        	StringBuilder colunasBuilder = new StringBuilder();
        	// Example: columns CODEMP, DTREF, CHAVE, STATUS give "CODEMP, :DTREF AS DTREF,CHAVE,
        	// :STATUS AS STATUS". The first column is always copied as it is.
        	colunasBuilder.append(rsmd.getColumnName(1));

        	for (int i = 2; i <= numColunas; i++) {
        		String nomeColuna = rsmd.getColumnName(i);
        		String colunasManipulacao =  "SEQUENCIA,DTREF,ACAO,STATUS,NRORECIBO,NRORECIBO_ANT";
	            List<String> colunasManipulacaoList = Arrays.asList(colunasManipulacao.split(","));
        		if (colunasManipulacaoList.contains(nomeColuna)) {
        			colunasBuilder.append(", :" + nomeColuna + " AS " + nomeColuna);
                } else {
                	colunasBuilder.append("," + nomeColuna);
                }
            }
        	
        	// Copia o registro original para gerar o evento de exclusão
    		insEvento = new NativeSql(jdbc);
    		// The INSERT has no column list, so the SELECT must produce the table's columns in
    		// table order; this holds because the list was taken from SELECT * on the same table.
    		insEvento.appendSql("INSERT INTO " + tabela);
        	insEvento.appendSql(String.format(" SELECT %s FROM %s ", colunasBuilder.toString(), tabela));
        	insEvento.appendSql(" WHERE CODEMP = :CODEMP");
        	insEvento.appendSql(" AND DTREF = :DTREF_ORIG");
        	insEvento.appendSql(" AND TPAMB = :TPAMB");
        	insEvento.appendSql(" AND SEQUENCIA = :SEQUENCIA_ORIG");
        	insEvento.appendSql(" AND CHAVE = :CHAVE");
        	
        	// Nova sequência e referência atuais, ação de exclusão e status pendente
        	insEvento.setNamedParameter("SEQUENCIA", sequenciaAtual); 
        	insEvento.setNamedParameter("DTREF", referenciaAtual); 
        	insEvento.setNamedParameter("ACAO", "E");         	
        	insEvento.setNamedParameter("STATUS", "P");

        	// Limpa o recibo e guarda o recibo do registro original como anterior
        	insEvento.setNamedParameter("NRORECIBO", null);
        	insEvento.setNamedParameter("NRORECIBO_ANT", nroRecibo);

        	// The WHERE binds the original DTREF and SEQUENCIA under separate names, so the source
        	// is the row found above while the copy gets the current reference and sequence.
        	insEvento.setNamedParameter("CODEMP", codEmp);
        	insEvento.setNamedParameter("DTREF_ORIG", dtRef);
        	insEvento.setNamedParameter("TPAMB", tpAmb);
        	insEvento.setNamedParameter("SEQUENCIA_ORIG", sequencia);
        	insEvento.setNamedParameter("CHAVE", chave);
    		insEvento.executeUpdate();
    		
    		// Starts the background eSocial generation for this request. gerarEventoESocial reads
    		// CODEMP and CHAVE from the request body, not from the row found here.
    		gerarEventoESocial(requestBody, evento);
    	
    	} catch (Exception e) {
    		// Printed and rethrown; finally still closes the insert statement, the result set and
    		// the query.
    		e.printStackTrace();
    		throw e;
    	} finally {
    		DBUtils.closeConnections(updEvento, insEvento);
    		DBUtils.closeConnections(rs, sql);
    	}
    }
    
    /**
     * Runs the SQL that NativeSql loads from sql/updateSiteSocial.sql relative to BibliotecaFolha,
     * binding only REFERENCIA. Any failure is rethrown after the statement is closed.
     */
    public static void atualizaSiteSocial(JdbcWrapper jdbc, Timestamp referencia) throws Exception {
    	NativeSql sql = null;
    	
    	try {
    		sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/updateSiteSocial.sql");
    		sql.setNamedParameter("REFERENCIA", referencia);
    		sql.executeUpdate();
    		
    	} catch (Exception e) {
    		throw e;
    	} finally {
    		DBUtils.closeConnections(sql);
    	}
    }
}
