/*
 * Keeps payroll event records in step across three stores: the TFPEVE table, the TFPCRIEVE table
 * of encrypted copies, and a remote repository of JSON files. Instance methods publish chosen
 * local events as one commit of file actions, and pull repository events and calculation bases
 * back into the database, collecting per-event problems as JSON error objects. Static methods fill
 * the encrypted copies, hash each row flagged MELDARIA = 'S', and restore any row whose hash no
 * longer matches its stored copy, handing per-event work to a fixed pool where each task opens its
 * own session. The constructor used decides which instance methods can work: the wrapper
 * constructor sets only the range-table provider, and the other two set only the repositories and
 * Gson. Every SQL helper follows one pattern: NativeSql with named parameters, errors registered
 * through SKError and rethrown as SQLException, and the result set and statement released in
 * finally.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.EventoBasesDto;
import br.com.meldaria.pes.model.folha.EventoDto;
import br.com.meldaria.pes.model.folha.FolhaEncrypter;
import br.com.meldaria.pes.model.folha.domain.Evento;
import br.com.meldaria.pes.model.folha.interfaces.RepositorioGitFolha;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.provider.eventos.EventosComponentItem;
import br.com.meldaria.pes.model.provider.eventos.EventosOracleProvider;
import br.com.meldaria.pes.model.provider.eventos.EventosSqlServerProvider;
import br.com.meldaria.pes.model.provider.eventos.model.FaixaComboBoxItems;
import br.com.meldaria.pes.model.repository.EventoRepository;
import br.com.meldaria.pes.model.requests.RepositorioEventosFolhaGit;
import br.com.meldaria.pes.model.services.AtualizaEventosModeloJobBean;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class EventosHelper {

    /**
     * These four names must match the array keys and file paths in the repository. Publishing
     * reads, merges and rewrites allEventos.json under "eventos" and allBasesCalculos.json under
     * "basesCalculo", and atualizarBasesCalculoEventosPadrao reads the bases file through the same
     * constants. atualizarEventosPadrao spells the event file name and array key as literals, so
     * renaming either one means changing both places.
     */
    private static final String NAME_ARRAY_EVENTOS = "eventos";
    private static final String NAME_ARRAY_BASES_CALCULO = "basesCalculo";
    private static final String NAME_FILE_ALL_BASES_CALCULOS = "allBasesCalculos.json";
    private static final String NAME_FILE_ALL_EVENTOS = "allEventos.json";
    /**
     * Set only by the JdbcWrapper constructor, which picks the Oracle or SQL Server provider from
     * wrapper.isOracle(). It stays null in the other two constructors, so only instances built
     * with a wrapper can call obterListaDeTabelaDeFaixa.
     */
    private EventosComponentItem eventComponentItem;
    private Gson gsonBuilder;
    /**
     * Remote repository client used to list files, read file contents, build the commit message
     * and send the commit. It is set only by the two-argument constructor, which creates a default
     * instance when it is given null.
     */
    private RepositorioEventosFolhaGit repoFolhaGit;
    /**
     * Database access for events and calculation bases. Publishing reads from it, and
     * isExisteFormulaAssociada asks it whether a formula exists. Like repoFolhaGit, only the
     * two-argument constructor sets it.
     */
    private EventoRepository eventoRepository;

    /**
     * Calls isOracle() on the wrapper right away, so the wrapper must not be null. The
     * repositories and Gson stay null here, so publishing and formula checks cannot run on an
     * instance built this way.
     */
    public EventosHelper(final JdbcWrapper wrapper) {
        this.eventComponentItem = wrapper.isOracle() ? new EventosOracleProvider(wrapper) : new EventosSqlServerProvider(wrapper);
    }

    public EventosHelper() {
        // Passing two nulls makes the two-argument constructor create a fresh EventoRepository and
        // RepositorioEventosFolhaGit.
        this(null, null);
    }

    /**
     * Either dependency can be supplied and the other left null. Any null argument is replaced by
     * a new default instance, so both repository fields are never null after this constructor.
     * Only the Gson used for file bodies is built here.
     */
    public EventosHelper(EventoRepository eventoRepository, RepositorioEventosFolhaGit repoFolhaGit) {
        this.eventoRepository = eventoRepository == null ? new EventoRepository() : eventoRepository;
        this.repoFolhaGit = repoFolhaGit == null ? new RepositorioEventosFolhaGit() : repoFolhaGit;
        this.gsonBuilder = new GsonBuilder().disableHtmlEscaping().create();
    }
    
    public List<FaixaComboBoxItems> obterListaDeTabelaDeFaixa() {
        // Delegates to the database-specific provider chosen in the wrapper constructor. It works
        // only on an instance created with a JdbcWrapper.
        return this.eventComponentItem.obterCodEDescricaoTabelaFaixa();
    }

    /**
     * Builds one commit that writes a file per selected event plus the two aggregate files, then
     * sends it with the caller's token. Example: pkEventos [101, 102] where the repository already
     * holds 101.json gives the actions: update 101.json, create 102.json, update allEventos.json,
     * and update allBasesCalculos.json when 101 or 102 has base rows. All actions go in a single
     * request, so the files change together or not at all.
     */
    public void publicarEventosPadrao(String token, String justificativa, List<BigDecimal> pkEventos) throws Exception {
        List<EventoDto> eventosPublicacao = eventoRepository.getEventosByPk(pkEventos);
        List<EventoBasesDto> eventosBasesPublicacao = eventoRepository.getEventosBasesByCodEvento(pkEventos);

        // The listing serves only to decide, per event file, whether the action is "create" or
        // "update". The aggregate files are always sent as "update".
        JsonArray listaArquivos = repoFolhaGit.buscarListaArquivos();
        JsonArray actions = new JsonArray();
        // Per-event files are added first and the two aggregate files after them. Both aggregate
        // steps read the current aggregate file from the repository and merge the selected rows
        // into it, rather than rebuilding it from the database.
        geraActionsEventos(actions, eventosPublicacao, listaArquivos);
        geraActionsAllEventos(actions, eventosPublicacao);
        geraActionsAllEventosBases(actions, eventosBasesPublicacao);

        // Commit envelope with a fixed branch "master", a message built by the repository from the
        // justification text, and the collected actions array.
        JsonObject commitPublicacao = new JsonObject();
        commitPublicacao.addProperty("branch", "master");
        commitPublicacao.addProperty("commit_message", repoFolhaGit.getMessageCommit(justificativa));
        commitPublicacao.add("actions", actions);

        // The envelope is serialized with a default Gson, which escapes HTML characters. File
        // bodies already held as strings get escaped again inside the envelope, but they decode to
        // the same text on the receiving side.
        repoFolhaGit.publicarArquivos(token, new Gson().toJson(commitPublicacao));
    }

    /**
     * For each event, the file name is its code followed by ".json", for example 42 becomes
     * "42.json". The action is "update" when any listed repository entry has that exact "name",
     * and "create" otherwise. Each event scans the whole listing, so the work grows as the number
     * of events times the number of files.
     */
    private void geraActionsEventos(JsonArray actions, List<EventoDto> eventosParaPublicacao, JsonArray eventosRepositorio) {
        for (EventoDto evento : eventosParaPublicacao) {
            String nomeArquivo = evento.getCodevento() + ".json";
            boolean isUpdate = false;

            for (JsonElement element : eventosRepositorio) {
                // Each listing element must be a JSON object. The match is on the "name" field
                // only, so a file with the same name in another folder would also count as an
                // existing file.
                if (nomeArquivo.equals(JsonUtils.getString(element.getAsJsonObject(), "name"))) {
                    isUpdate = true;
                    break;
                }
            }
            // The whole DTO is written as the file body with the non-escaping Gson, so every DTO
            // field appears in the published file.
            addFileToActionsList(actions, gsonBuilder.toJson(evento), nomeArquivo, isUpdate);
        }
    }

    /**
     * Appends one commit action object with file_path, action and content. Actions keep the order
     * in which they are added.
     */
    private void addFileToActionsList(JsonArray actions, String content, String nomeArquivo, boolean isUpdate) {
        JsonObject action = new JsonObject();
        action.addProperty("file_path", nomeArquivo);
        action.addProperty("action", isUpdate ? "update" : "create");
        action.addProperty("content", content);
        actions.add(action);
    }

    /**
     * Read-modify-write of allEventos.json. Example: the repository holds codes [10, 20] and
     * events [20', 30] are published, giving [10, 20', 30]. Existing entries are replaced in place
     * and keep their position, and new ones are appended at the end in the order given.
     */
    private void geraActionsAllEventos(JsonArray actions, List<EventoDto> eventosPublicacao) throws Exception {
        // The type token names ArrayList, so Gson builds a mutable list, and the set and add calls
        // below rely on that.
        Type listType = new com.google.gson.reflect.TypeToken<ArrayList<EventoDto>>() {
        }.getType();
        List<EventoDto> eventosRepositorioList = this.getArquivosRepositorioDtoList(NAME_FILE_ALL_EVENTOS, NAME_ARRAY_EVENTOS, listType);

        for (EventoDto evento : eventosPublicacao) {
            boolean isNew = true;
            for (int i = 0; i < eventosRepositorioList.size(); i++) {
                EventoDto eventoRepositorio = eventosRepositorioList.get(i);
                // compareTo ignores BigDecimal scale, so a code read as 10 matches one written as
                // 10.00. Once a match is found the loop stops, so only the first duplicate code in
                // the file is replaced.
                if (evento.getCodevento().compareTo(eventoRepositorio.getCodevento()) == 0) {
                    eventosRepositorioList.set(i, evento);
                    isNew = false;
                    break;
                }
            }

            if (isNew) {
                eventosRepositorioList.add(evento);
            }
        }

        JsonObject content = new JsonObject();
        content.add(NAME_ARRAY_EVENTOS, JsonUtils.convertArrayToJsonArray(eventosRepositorioList));
        // The aggregate file is always sent as "update", never "create", with the merged list
        // under the "eventos" key.
        addFileToActionsList(actions, gsonBuilder.toJson(content), NAME_FILE_ALL_EVENTOS, true);
    }

    private void geraActionsAllEventosBases(JsonArray actions, List<EventoBasesDto> eventosParaPublicacao) throws Exception {
        // With no base rows to publish, no action is added at all, and allBasesCalculos.json is
        // neither read nor rewritten.
        if (eventosParaPublicacao.isEmpty()) return;

        Type listType = new com.google.gson.reflect.TypeToken<ArrayList<EventoBasesDto>>() {
        }.getType();
        List<EventoBasesDto> eventosRepositorioList = this.getArquivosRepositorioDtoList(NAME_FILE_ALL_BASES_CALCULOS, NAME_ARRAY_BASES_CALCULO, listType);

        // Removes every repository row whose codEventoComp equals any published row's
        // codEventoComp, whatever its accumulator code. Example: the repository has rows (acum 1,
        // comp 5), (acum 2, comp 5) and (acum 3, comp 6), and the published rows are [(acum 1,
        // comp 5)]. The result is (acum 3, comp 6) followed by (acum 1, comp 5), so the stale
        // (acum 2, comp 5) row is dropped.
        for (EventoBasesDto eventoParaPublicacao : eventosParaPublicacao) {
            Iterator<EventoBasesDto> iterator = eventosRepositorioList.iterator();
            while (iterator.hasNext()) {
                EventoBasesDto eventoLocal = iterator.next();
                if (eventoParaPublicacao.getCodEventoComp().compareTo(eventoLocal.getCodEventoComp()) == 0) {
                    // Removal goes through the iterator so the list can shrink safely during the
                    // scan. A plain list remove inside this loop would throw
                    // ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }
        // Published rows are appended after all removals, so they come last, in the order given by
        // the repository query.
        eventosRepositorioList.addAll(eventosParaPublicacao);


        JsonObject content = new JsonObject();
        content.add(NAME_ARRAY_BASES_CALCULO, JsonUtils.convertArrayToJsonArray(eventosRepositorioList));
        addFileToActionsList(actions, gsonBuilder.toJson(content), NAME_FILE_ALL_BASES_CALCULOS, true);
    }

    /**
     * Fetches a repository file as text, parses it as a JSON object, takes the array under
     * nameArray and deserializes it to the list type the caller passes. The caller picks the
     * element type through listType, so T is not checked against it here.
     */
    private <T> List<T> getArquivosRepositorioDtoList(String nameFile, String nameArray, Type listType) throws Exception {
        String allArquivos = repoFolhaGit.buscarConteudoArquivo(nameFile);
        JsonArray arquivoArray = JsonUtils.convertStringToJsonObject(allArquivos).getAsJsonArray(nameArray);
        List<T> arquivosRemotos = new Gson().fromJson(arquivoArray, listType);
        return arquivosRemotos;
    }

    /**
     * Re-checks every event flagged MELDARIA = 'S' against the checksum stored in TFPCRIEVE. Any
     * event whose current TFPEVE row hashes differently is restored from the encrypted copy. The
     * work runs on a pool of 5 threads, and the method waits up to 5 minutes for it before closing
     * its own session.
     */
    public static void verificarERefazerCheckSum() throws Exception {
        ExecutorService threadPool = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            // The job's own session and wrapper are used only to read the list of flagged codes.
            // Each pool task opens a separate session for its own reads and writes.
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            // Códigos dos eventos Meldaria existentes no ambiente.
            List<BigDecimal> eventosMeldaria = getCodigosEventosMeldaria(jdbc);

            // Each flagged code becomes one task, and at most five run at the same time. Tasks do
            // not share any state apart from the captured code.
            threadPool = Executors.newFixedThreadPool(5);
            // getCodigosEventosMeldaria either returns a list, which may be empty, or throws. An
            // empty list submits nothing, and the finally block still shuts down the pool.
            if (eventosMeldaria != null) {
                for (final BigDecimal codEve : eventosMeldaria) {
                    threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The worker opens and closes its own JapeSession and JdbcWrapper in
                            // finally, so no connection is shared between threads or with the
                            // job's main wrapper.
                            JapeSession.SessionHandle hndThread = null;
                            JdbcWrapper jdbcThread = null;
                            try {
                                hndThread = JapeSession.open();
                                EntityFacade dwfEntityFacadeThread = EntityFacadeFactory.getCoreFacade();
                                jdbcThread = dwfEntityFacadeThread.getJdbcWrapper();
                                jdbcThread.openSession();
                                // The live hash is compared with the copy's decrypted hash. If the
                                // row's MELDARIA changed from 'S' since the copy was made,
                                // gerarCheckSumEvento returns null. Since checkSumCri.equals(null)
                                // is false, the event is restored from its copy. A hashing
                                // failure, which also yields null, takes the same path.
                                String checkSumEve = gerarCheckSumEvento(codEve, jdbcThread);
                                String checkSumCri = getCheckSumEncrypt(codEve, jdbcThread);
                                // A null copy checksum is only logged, and the event is left as it
                                // is. Any other mismatch restores the event from its copy.
                                if (checkSumCri != null) {
                                    if (!checkSumCri.equals(checkSumEve)) {
                                        resetarEventoMeldaria(codEve, jdbcThread);
                                        System.out.println("Evento [cód.: " + codEve + "] foi restaurado.");
                                    }
                                } else {
                                    System.err.println("Inconsistência encontrada em evento modelo. [cód.: " + codEve + "] / [motivo: validador nulo]");
                                }
                            } catch (Exception e) {
                                System.err.println("Erro ao verificar evento modelo. [cód.: " + codEve + "].");
                                e.printStackTrace();
                            } finally {
                                JapeSession.close(hndThread);
                                JdbcWrapper.closeSession(jdbcThread);
                            }
                        }
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (threadPool != null) {
                // shutdown stops new submissions but lets queued tasks run. If the wait runs out,
                // the method goes on and closes its session while tasks may still be running,
                // because shutdown does not interrupt them.
                threadPool.shutdown();
                threadPool.awaitTermination(5, TimeUnit.MINUTES);
                threadPool = null;
            }

            // Closing the main wrapper and session does not affect the workers, which opened their
            // own.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            jdbc = null;
            hnd = null;

            System.out.println("Fim das threads do job");
            // Prints the counter held in AtualizaEventosModeloJobBean.cont, which this method
            // reads but never changes.
            System.out.println("Saindo da thread do job [num" + AtualizaEventosModeloJobBean.cont.get() + "]");
        }
    }

    /**
     * Rebuilds the event from its encrypted copy through getEventoOriginal, then writes it back
     * with Evento.atualizarEventoMeldaria on the same wrapper. In the check job this runs inside a
     * worker using that worker's own connection. Failures are printed and rethrown to the caller.
     */
    public static void resetarEventoMeldaria(BigDecimal codEve, JdbcWrapper jdbc) throws Exception {
        try {
            Evento e = getEventoOriginal(codEve, jdbc);
            e.atualizarEventoMeldaria(jdbc);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Fills TFPCRIEVE with an encrypted copy of every MELDARIA = 'S' event that has no copy yet.
     * Existing copies are left untouched.
     */
    public static void criarTabelaOriginalCripto(final JdbcWrapper jdbc) throws Exception {
        ExecutorService threadPool = null;
        try {
            // The flagged codes are read with the caller's wrapper, while getCodigosEventosCripto
            // opens and closes a separate session of its own to list the codes that already have
            // copies.
            List<BigDecimal> eventosMeldaria = getCodigosEventosMeldaria(jdbc);
            // The map is filled once, before any task starts, and the workers only read it. Its
            // values are always true, so it works as a set of codes that already have a copy.
            final Map<BigDecimal, Boolean> eventosCripto = getCodigosEventosCripto();
            threadPool = Executors.newFixedThreadPool(5);

            if (eventosMeldaria != null) {
                for (final BigDecimal e : eventosMeldaria) {
                    // The event is loaded on the calling thread with the caller's wrapper before
                    // the task is submitted, so workers never touch that wrapper. If the row is
                    // gone by then, getEvento returns null and the task receives a null event.
                    final Evento eve = getEvento(e, jdbc);
                    threadPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            JapeSession.SessionHandle hndThread = null;
                            JdbcWrapper jdbcThread = null;
                            try {
                                hndThread = JapeSession.open();
                                EntityFacade dwfEntityFacadeThread = EntityFacadeFactory.getCoreFacade();
                                jdbcThread = dwfEntityFacadeThread.getJdbcWrapper();
                                jdbcThread.openSession();
                                // True when the code has no entry in the map. A copy that already
                                // exists is never rewritten here, which is what keeps existing
                                // copies unchanged.
                                if (!(eventosCripto.get(e) != null)) {
                                    inserirEventoCripto(eve, jdbcThread);
                                }
                            } catch (Exception ex) {
                                System.out.println("Erro ao incluir evento [cód.: " + eve + "]");
                                ex.printStackTrace();
                            } finally {
                                JapeSession.close(hndThread);
                                JdbcWrapper.closeSession(jdbcThread);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (threadPool != null) {
                // Only shutdown is called, with no wait, so the method can return while inserts
                // are still queued or running. Each task has its own session, so the caller may
                // close its wrapper right away.
                threadPool.shutdown();
            }
        }
    }

    /**
     * Writes one TFPCRIEVE row in which every value except CODEVENTO goes through
     * FolhaEncrypter.encrypt. Numbers and dates are first turned into text. Any failure is printed
     * and the method returns normally, unlike updateEventoCripto, which rethrows.
     */
    public static void inserirEventoCripto(Evento eve, JdbcWrapper jdbc) {

        // The column list and the placeholder list must stay in the same order and the same
        // length. Each placeholder needs a matching setNamedParameter call below.
        String query = "INSERT INTO TFPCRIEVE(CODEVENTO, DESCREVENTO, UNIDADE, CODFORM, INDICE, VLREVENTO, IMPHOLLERIT, INCSOBREMEDIAS, BASEINFREND, BASEMARGCONSIG, PROTEGIDO, BASERAIS, REGCALCULO, ACUMULADOR, BASELIQUIDO, FERIAS, FOLHA, SEMANAL, DECTERC, RESCISAO, ADIANTAMENTO, DTALTER, CODUSU, PROVISAOFIN, PENSAO, INCORPORA, RESILICAO, COMPLEMENTORESC, TIPEVENTO, REFLEXIVOS, MELDARIA, TIPOINSS, TIPOIRRF, FGTS, FGTSDECTERCEIRO, BASEAUXILIAR, PIS, ISS, INFCOMPLRAIS1, INFCOMPLRAIS2, GRRFMES, GRRFMESANTERIOR, GRRFINDENIZACAO, BASESEFIP, FGTSSEFIP, INSSSEFIP, CODOUTRASMTE, CONTRIBSIND, COMPLEMENTAR, PLR, INTEGRACTB, FGTSRESCISAO, CODCRIRATEIO, GRUPOMEDIAS, PENSAOSALLIQUIDO, PENSAOSALBRUTO, PENSAOSALMINIMO, PSEUDOCODEVENTO, ATIVOW, CODMOEDA, USACODMOEDA, INDENIZACAOAPI, INTERMITENTE, SEQCALCULO, CHECKSUM, PROVIFERIAS, PROVIDECTERSAL) VALUES "
                + "(:CODEVENTO, :DESCREVENTO, :UNIDADE, :CODFORM, :INDICE, :VLREVENTO, :IMPHOLLERIT, :INCSOBREMEDIAS, :BASEINFREND, :BASEMARGCONSIG, :PROTEGIDO, :BASERAIS, :REGCALCULO, :ACUMULADOR, :BASELIQUIDO, :FERIAS, :FOLHA, :SEMANAL, :DECTERC, :RESCISAO, :ADIANTAMENTO, :DTALTER, :CODUSU, :PROVISAOFIN, :PENSAO, :INCORPORA, :RESILICAO, :COMPLEMENTORESC, :TIPEVENTO, :REFLEXIVOS, :MELDARIA, :TIPOINSS, :TIPOIRRF, :FGTS, :FGTSDECTERCEIRO, :BASEAUXILIAR, :PIS, :ISS, :INFCOMPLRAIS1, :INFCOMPLRAIS2, :GRRFMES, :GRRFMESANTERIOR, :GRRFINDENIZACAO, :BASESEFIP, :FGTSSEFIP, :INSSSEFIP, :CODOUTRASMTE, :CONTRIBSIND, :COMPLEMENTAR, :PLR, :INTEGRACTB, :FGTSRESCISAO, :CODCRIRATEIO, :GRUPOMEDIAS, :PENSAOSALLIQUIDO, :PENSAOSALBRUTO, :PENSAOSALMINIMO, :PSEUDOCODEVENTO, :ATIVOW, :CODMOEDA, :USACODMOEDA, :INDENIZACAOAPI, :INTERMITENTE, :SEQCALCULO, :CHECKSUM, :PROVIFERIAS, :PROVIDECTERSAL)";

        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);

            // CODEVENTO is the only value stored unencrypted, because the other queries here look
            // rows up with WHERE CODEVENTO = :CODEVENTO.
            sql.setNamedParameter("CODEVENTO", eve.getCODEVENTO());
            sql.setNamedParameter("DESCREVENTO", FolhaEncrypter.encrypt(eve.getDESCREVENTO()));
            sql.setNamedParameter("UNIDADE", FolhaEncrypter.encrypt(eve.getUNIDADE()));
            // BigDecimal values become text through the null-safe toString, for example 12.50
            // becomes "12.50", and a null stays null before encryption. getEventoOriginal reverses
            // this with toBigDecimal.
            sql.setNamedParameter("CODFORM", FolhaEncrypter.encrypt(toString(eve.getCODFORM())));
            sql.setNamedParameter("INDICE", FolhaEncrypter.encrypt(toString(eve.getINDICE())));
            sql.setNamedParameter("VLREVENTO", FolhaEncrypter.encrypt(toString(eve.getVLREVENTO())));
            sql.setNamedParameter("IMPHOLLERIT", FolhaEncrypter.encrypt(eve.getIMPHOLLERIT()));
            sql.setNamedParameter("INCSOBREMEDIAS", FolhaEncrypter.encrypt(eve.getINCSOBREMEDIAS()));
            sql.setNamedParameter("BASEINFREND", FolhaEncrypter.encrypt(eve.getBASEINFREND()));
            sql.setNamedParameter("BASEMARGCONSIG", FolhaEncrypter.encrypt(eve.getBASEMARGCONSIG()));
            sql.setNamedParameter("PROTEGIDO", FolhaEncrypter.encrypt(eve.getPROTEGIDO()));
            sql.setNamedParameter("BASERAIS", FolhaEncrypter.encrypt(eve.getBASERAIS()));
            sql.setNamedParameter("REGCALCULO", FolhaEncrypter.encrypt(eve.getREGCALCULO()));
            sql.setNamedParameter("ACUMULADOR", FolhaEncrypter.encrypt(eve.getACUMULADOR()));
            sql.setNamedParameter("BASELIQUIDO", FolhaEncrypter.encrypt(eve.getBASELIQUIDO()));
            sql.setNamedParameter("FERIAS", FolhaEncrypter.encrypt(eve.getFERIAS()));
            sql.setNamedParameter("FOLHA", FolhaEncrypter.encrypt(eve.getFOLHA()));
            sql.setNamedParameter("SEMANAL", FolhaEncrypter.encrypt(eve.getSEMANAL()));
            sql.setNamedParameter("DECTERC", FolhaEncrypter.encrypt(eve.getDECTERC()));
            sql.setNamedParameter("RESCISAO", FolhaEncrypter.encrypt(eve.getRESCISAO()));
            sql.setNamedParameter("ADIANTAMENTO", FolhaEncrypter.encrypt(eve.getADIANTAMENTO()));

            // DTALTER is stored as "dd/MM/yyyy HH:mm" text, so seconds and fractions are lost: a
            // time of 14:35:27 is stored as 14:35 and comes back as 14:35:00. A null DTALTER is
            // replaced by the current time.
            String dtAlterStr = eve.getDTALTER() == null
                    ? new SimpleDateFormat("dd/MM/yyyy HH:mm").format(TimeUtils.getNow())
                    : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(eve.getDTALTER());
            sql.setNamedParameter("DTALTER", FolhaEncrypter.encrypt(dtAlterStr));

            sql.setNamedParameter("CODUSU", FolhaEncrypter.encrypt(toString(eve.getCODUSU())));
            sql.setNamedParameter("PROVISAOFIN", FolhaEncrypter.encrypt(toString(eve.getPROVISAOFIN())));
            sql.setNamedParameter("PENSAO", FolhaEncrypter.encrypt(eve.getPENSAO()));
            sql.setNamedParameter("INCORPORA", FolhaEncrypter.encrypt(eve.getINCORPORA()));
            sql.setNamedParameter("RESILICAO", FolhaEncrypter.encrypt(eve.getRESILICAO()));
            sql.setNamedParameter("COMPLEMENTORESC", FolhaEncrypter.encrypt(eve.getCOMPLEMENTORESC()));
            sql.setNamedParameter("TIPEVENTO", FolhaEncrypter.encrypt(toString(eve.getTIPEVENTO())));
            sql.setNamedParameter("REFLEXIVOS", FolhaEncrypter.encrypt(eve.getREFLEXIVOS()));
            sql.setNamedParameter("MELDARIA", FolhaEncrypter.encrypt(eve.getMELDARIA()));
            sql.setNamedParameter("TIPOINSS", FolhaEncrypter.encrypt(toString(eve.getTIPOINSS())));
            sql.setNamedParameter("TIPOIRRF", FolhaEncrypter.encrypt(toString(eve.getTIPOIRRF())));
            sql.setNamedParameter("FGTS", FolhaEncrypter.encrypt(eve.getFGTS()));
            sql.setNamedParameter("FGTSDECTERCEIRO", FolhaEncrypter.encrypt(eve.getFGTSDECTERCEIRO()));
            sql.setNamedParameter("BASEAUXILIAR", FolhaEncrypter.encrypt(eve.getBASEAUXILIAR()));
            sql.setNamedParameter("PIS", FolhaEncrypter.encrypt(eve.getPIS()));
            sql.setNamedParameter("ISS", FolhaEncrypter.encrypt(eve.getISS()));
            sql.setNamedParameter("INFCOMPLRAIS1", FolhaEncrypter.encrypt(toString(eve.getINFCOMPLRAIS1())));
            sql.setNamedParameter("INFCOMPLRAIS2", FolhaEncrypter.encrypt(toString(eve.getINFCOMPLRAIS2())));
            sql.setNamedParameter("GRRFMES", FolhaEncrypter.encrypt(eve.getGRRFMES()));
            sql.setNamedParameter("GRRFMESANTERIOR", FolhaEncrypter.encrypt(eve.getGRRFMESANTERIOR()));
            sql.setNamedParameter("GRRFINDENIZACAO", FolhaEncrypter.encrypt(eve.getGRRFINDENIZACAO()));
            sql.setNamedParameter("BASESEFIP", FolhaEncrypter.encrypt(toString(eve.getBASESEFIP())));
            sql.setNamedParameter("FGTSSEFIP", FolhaEncrypter.encrypt(eve.getFGTSSEFIP()));
            sql.setNamedParameter("INSSSEFIP", FolhaEncrypter.encrypt(eve.getINSSSEFIP()));
            sql.setNamedParameter("CODOUTRASMTE", FolhaEncrypter.encrypt(toString(eve.getCODOUTRASMTE())));
            sql.setNamedParameter("CONTRIBSIND", FolhaEncrypter.encrypt(eve.getCONTRIBSIND()));
            sql.setNamedParameter("COMPLEMENTAR", FolhaEncrypter.encrypt(eve.getCOMPLEMENTAR()));
            sql.setNamedParameter("PLR", FolhaEncrypter.encrypt(eve.getPLR()));
            sql.setNamedParameter("INTEGRACTB", FolhaEncrypter.encrypt(eve.getINTEGRACTB()));
            sql.setNamedParameter("FGTSRESCISAO", FolhaEncrypter.encrypt(eve.getFGTSRESCISAO()));
            sql.setNamedParameter("CODCRIRATEIO", FolhaEncrypter.encrypt(toString(eve.getCODCRIRATEIO())));
            sql.setNamedParameter("GRUPOMEDIAS", FolhaEncrypter.encrypt(eve.getGRUPOMEDIAS()));
            sql.setNamedParameter("PENSAOSALLIQUIDO", FolhaEncrypter.encrypt(eve.getPENSAOSALLIQUIDO()));
            sql.setNamedParameter("PENSAOSALBRUTO", FolhaEncrypter.encrypt(eve.getPENSAOSALBRUTO()));
            sql.setNamedParameter("PENSAOSALMINIMO", FolhaEncrypter.encrypt(eve.getPENSAOSALMINIMO()));
            sql.setNamedParameter("PSEUDOCODEVENTO", FolhaEncrypter.encrypt(toString(eve.getPSEUDOCODEVENTO())));
            sql.setNamedParameter("ATIVOW", FolhaEncrypter.encrypt(eve.getATIVOW()));
            sql.setNamedParameter("CODMOEDA", FolhaEncrypter.encrypt(toString(eve.getCODMOEDA())));
            sql.setNamedParameter("USACODMOEDA", FolhaEncrypter.encrypt(eve.getUSACODMOEDA()));
            sql.setNamedParameter("INDENIZACAOAPI", FolhaEncrypter.encrypt(eve.getINDENIZACAOAPI()));
            sql.setNamedParameter("INTERMITENTE", FolhaEncrypter.encrypt(eve.getINTERMITENTE()));
            sql.setNamedParameter("SEQCALCULO", FolhaEncrypter.encrypt(toString(eve.getSEQCALCULO())));
            sql.setNamedParameter("CHECKSUM", FolhaEncrypter.encrypt(eve.getCHECKSUM()));
            sql.setNamedParameter("PROVIFERIAS", FolhaEncrypter.encrypt(eve.getPROVIFERIAS()));
            sql.setNamedParameter("PROVIDECTERSAL", FolhaEncrypter.encrypt(eve.getPROVIDECTERSAL()));

            // Executes on the wrapper given by the caller. In criarTabelaOriginalCripto that is
            // the worker's own session.
            sql.executeUpdate();
        } catch (Exception e) {
            // The error is only printed. The caller cannot tell that the copy row was not written.
            e.printStackTrace();
        } finally {
            if (sql != null) {
                // The statement is released in every case, including after a failed insert.
                sql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Rewrites the encrypted copy whose plain CODEVENTO matches. Only the columns in the SET list
     * change, so others such as INDICE, VLREVENTO and INTERMITENTE keep the values written at
     * insert time. If no row matches, the update changes nothing and this code raises no error.
     * Failures are printed and rethrown.
     */
    public static void updateEventoCripto(Evento eve, JdbcWrapper jdbc) throws Exception {

        String query = "UPDATE TFPCRIEVE SET DESCREVENTO = :DESCREVENTO,UNIDADE = :UNIDADE,"
                + "CODFORM = :CODFORM,BASEMARGCONSIG = :BASEMARGCONSIG,"
                + "PROTEGIDO = :PROTEGIDO,BASERAIS = :BASERAIS,"
                + "REGCALCULO = :REGCALCULO,ACUMULADOR = :ACUMULADOR,"
                + "FERIAS = :FERIAS,FOLHA = :FOLHA,SEMANAL = :SEMANAL,"
                + "DECTERC = :DECTERC,RESCISAO = :RESCISAO,ADIANTAMENTO = :ADIANTAMENTO,"
                + "DTALTER = :DTALTER,CODUSU = :CODUSU,PROVISAOFIN = :PROVISAOFIN,"
                + "PENSAO = :PENSAO,INCORPORA = :INCORPORA,RESILICAO = :RESILICAO,"
                + "COMPLEMENTORESC = :COMPLEMENTORESC,TIPEVENTO = :TIPEVENTO,"
                + "REFLEXIVOS = :REFLEXIVOS,MELDARIA = :MELDARIA, FGTS = :FGTS,"
                + "FGTSDECTERCEIRO = :FGTSDECTERCEIRO,BASEAUXILIAR = :BASEAUXILIAR,"
                + "PIS = :PIS,ISS = :ISS,"
                + "INFCOMPLRAIS1 = :INFCOMPLRAIS1,INFCOMPLRAIS2 = :INFCOMPLRAIS2,"
                + "GRRFMES = :GRRFMES,GRRFMESANTERIOR = :GRRFMESANTERIOR,"
                + "GRRFINDENIZACAO = :GRRFINDENIZACAO,INSSSEFIP = :INSSSEFIP,"
                + "CODOUTRASMTE = :CODOUTRASMTE,CONTRIBSIND = :CONTRIBSIND,COMPLEMENTAR = :COMPLEMENTAR,"
                + "PLR = :PLR,FGTSRESCISAO = :FGTSRESCISAO,"
                + "CODCRIRATEIO = :CODCRIRATEIO,PENSAOSALLIQUIDO = :PENSAOSALLIQUIDO,"
                + "PENSAOSALBRUTO = :PENSAOSALBRUTO,PENSAOSALMINIMO = :PENSAOSALMINIMO,"
                + "PSEUDOCODEVENTO = :PSEUDOCODEVENTO,ATIVOW = :ATIVOW,"
                + "CODMOEDA = :CODMOEDA,USACODMOEDA = :USACODMOEDA,INDENIZACAOAPI = :INDENIZACAOAPI,"
                + "CHECKSUM = :CHECKSUM, SEQCALCULO = :SEQCALCULO WHERE CODEVENTO = :CODEVENTO";

        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);

            // The values are turned into text and encrypted exactly as in inserirEventoCripto, so
            // getEventoOriginal can decode rows written by either method.
            sql.setNamedParameter("DESCREVENTO", FolhaEncrypter.encrypt(eve.getDESCREVENTO()));
            sql.setNamedParameter("UNIDADE", FolhaEncrypter.encrypt(eve.getUNIDADE()));
            sql.setNamedParameter("CODFORM", FolhaEncrypter.encrypt(toString(eve.getCODFORM())));
            sql.setNamedParameter("BASEMARGCONSIG", FolhaEncrypter.encrypt(eve.getBASEMARGCONSIG()));
            sql.setNamedParameter("PROTEGIDO", FolhaEncrypter.encrypt(eve.getPROTEGIDO()));
            sql.setNamedParameter("BASERAIS", FolhaEncrypter.encrypt(eve.getBASERAIS()));
            sql.setNamedParameter("REGCALCULO", FolhaEncrypter.encrypt(eve.getREGCALCULO()));
            sql.setNamedParameter("ACUMULADOR", FolhaEncrypter.encrypt(eve.getACUMULADOR()));
            sql.setNamedParameter("FERIAS", FolhaEncrypter.encrypt(eve.getFERIAS()));
            sql.setNamedParameter("FOLHA", FolhaEncrypter.encrypt(eve.getFOLHA()));
            sql.setNamedParameter("SEMANAL", FolhaEncrypter.encrypt(eve.getSEMANAL()));
            sql.setNamedParameter("DECTERC", FolhaEncrypter.encrypt(eve.getDECTERC()));
            sql.setNamedParameter("RESCISAO", FolhaEncrypter.encrypt(eve.getRESCISAO()));
            sql.setNamedParameter("ADIANTAMENTO", FolhaEncrypter.encrypt(eve.getADIANTAMENTO()));

            // Uses the same minute-level "dd/MM/yyyy HH:mm" text and the same current-time
            // fallback as the insert, so getEventoOriginal can parse the result.
            String dtAlterStr = eve.getDTALTER() == null
                    ? new SimpleDateFormat("dd/MM/yyyy HH:mm").format(TimeUtils.getNow())
                    : new SimpleDateFormat("dd/MM/yyyy HH:mm").format(eve.getDTALTER());
            sql.setNamedParameter("DTALTER", FolhaEncrypter.encrypt(dtAlterStr));

            sql.setNamedParameter("CODUSU", FolhaEncrypter.encrypt(toString(eve.getCODUSU())));
            sql.setNamedParameter("PROVISAOFIN", FolhaEncrypter.encrypt(toString(eve.getPROVISAOFIN())));
            sql.setNamedParameter("PENSAO", FolhaEncrypter.encrypt(eve.getPENSAO()));
            sql.setNamedParameter("INCORPORA", FolhaEncrypter.encrypt(eve.getINCORPORA()));
            sql.setNamedParameter("RESILICAO", FolhaEncrypter.encrypt(eve.getRESILICAO()));
            sql.setNamedParameter("COMPLEMENTORESC", FolhaEncrypter.encrypt(eve.getCOMPLEMENTORESC()));
            sql.setNamedParameter("TIPEVENTO", FolhaEncrypter.encrypt(toString(eve.getTIPEVENTO())));
            sql.setNamedParameter("REFLEXIVOS", FolhaEncrypter.encrypt(eve.getREFLEXIVOS()));
            sql.setNamedParameter("MELDARIA", FolhaEncrypter.encrypt(eve.getMELDARIA()));
            sql.setNamedParameter("FGTS", FolhaEncrypter.encrypt(eve.getFGTS()));
            sql.setNamedParameter("FGTSDECTERCEIRO", FolhaEncrypter.encrypt(eve.getFGTSDECTERCEIRO()));
            sql.setNamedParameter("BASEAUXILIAR", FolhaEncrypter.encrypt(eve.getBASEAUXILIAR()));
            sql.setNamedParameter("PIS", FolhaEncrypter.encrypt(eve.getPIS()));
            sql.setNamedParameter("ISS", FolhaEncrypter.encrypt(eve.getISS()));
            sql.setNamedParameter("INFCOMPLRAIS1", FolhaEncrypter.encrypt(toString(eve.getINFCOMPLRAIS1())));
            sql.setNamedParameter("INFCOMPLRAIS2", FolhaEncrypter.encrypt(toString(eve.getINFCOMPLRAIS2())));
            sql.setNamedParameter("GRRFMES", FolhaEncrypter.encrypt(eve.getGRRFMES()));
            sql.setNamedParameter("GRRFMESANTERIOR", FolhaEncrypter.encrypt(eve.getGRRFMESANTERIOR()));
            sql.setNamedParameter("GRRFINDENIZACAO", FolhaEncrypter.encrypt(eve.getGRRFINDENIZACAO()));
            sql.setNamedParameter("INSSSEFIP", FolhaEncrypter.encrypt(eve.getINSSSEFIP()));
            sql.setNamedParameter("CODOUTRASMTE", FolhaEncrypter.encrypt(toString(eve.getCODOUTRASMTE())));
            sql.setNamedParameter("CONTRIBSIND", FolhaEncrypter.encrypt(eve.getCONTRIBSIND()));
            sql.setNamedParameter("COMPLEMENTAR", FolhaEncrypter.encrypt(eve.getCOMPLEMENTAR()));
            sql.setNamedParameter("PLR", FolhaEncrypter.encrypt(eve.getPLR()));
            sql.setNamedParameter("FGTSRESCISAO", FolhaEncrypter.encrypt(eve.getFGTSRESCISAO()));
            sql.setNamedParameter("CODCRIRATEIO", FolhaEncrypter.encrypt(toString(eve.getCODCRIRATEIO())));
            sql.setNamedParameter("PENSAOSALLIQUIDO", FolhaEncrypter.encrypt(eve.getPENSAOSALLIQUIDO()));
            sql.setNamedParameter("PENSAOSALBRUTO", FolhaEncrypter.encrypt(eve.getPENSAOSALBRUTO()));
            sql.setNamedParameter("PENSAOSALMINIMO", FolhaEncrypter.encrypt(eve.getPENSAOSALMINIMO()));
            sql.setNamedParameter("PSEUDOCODEVENTO", FolhaEncrypter.encrypt(toString(eve.getPSEUDOCODEVENTO())));
            sql.setNamedParameter("ATIVOW", FolhaEncrypter.encrypt(eve.getATIVOW()));
            sql.setNamedParameter("CODMOEDA", FolhaEncrypter.encrypt(toString(eve.getCODMOEDA())));
            sql.setNamedParameter("USACODMOEDA", FolhaEncrypter.encrypt(eve.getUSACODMOEDA()));
            sql.setNamedParameter("INDENIZACAOAPI", FolhaEncrypter.encrypt(eve.getINDENIZACAOAPI()));
            sql.setNamedParameter("SEQCALCULO", FolhaEncrypter.encrypt(toString(eve.getSEQCALCULO())));
            sql.setNamedParameter("CHECKSUM", FolhaEncrypter.encrypt(eve.getCHECKSUM()));

            // Bound in plain form, because it matches the unencrypted key written by
            // inserirEventoCripto.
            sql.setNamedParameter("CODEVENTO", eve.getCODEVENTO());

            sql.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Reports whether TFPCRIEVE holds at least one row. Only the first row is read, and the query
     * returns the literal 1, so any row gives true and an empty table gives false.
     */
    public static boolean existeCripto(JdbcWrapper jdbc) throws Exception {

        String query = "SELECT 1 FROM TFPCRIEVE";
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            rs = sql.executeQuery();
            if (rs.next()) {
                String aux = rs.getString(1);
                // The selected value is the constant 1, which reads as the non-empty text "1".
                return (aux != null && !"".equals(aux)) ? true : false;
            }
            return false;
        } catch (Exception e) {
            // Any failure, including a missing table, is registered under its own error code and
            // rethrown as SQLException, with the original error kept as the cause.
            throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01385", new SQLException(e.getMessage(), e));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }

            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Inserts a plain, unencrypted TFPEVE row and fills many null fields with fixed defaults. The
     * CHECKSUM value is stored exactly as the event carries it, and nothing here computes it.
     * INTERMITENTE is not in the column list, so it is not written here. Failures are printed and
     * rethrown.
     */
    public static void criarNovoEvento(Evento eve, JdbcWrapper jdbc) throws Exception {

        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, UNIDADE, CODFORM,");
            sql.appendSql("             INDICE, VLREVENTO, IMPHOLLERIT, INCSOBREMEDIAS, BASEINFREND,");
            sql.appendSql("             BASEMARGCONSIG, PROTEGIDO, BASERAIS, REGCALCULO,");
            sql.appendSql("             ACUMULADOR, BASELIQUIDO, FERIAS, FOLHA, SEMANAL,");
            sql.appendSql("             DECTERC, RESCISAO, ADIANTAMENTO, DTALTER, CODUSU,");
            sql.appendSql("             PROVISAOFIN, PENSAO, INCORPORA, FGTSDECTERCEIRO,");
            sql.appendSql("             BASEAUXILIAR, PIS, ISS, INFCOMPLRAIS1, INFCOMPLRAIS2,");
            sql.appendSql("             GRRFMES, GRRFMESANTERIOR, GRRFINDENIZACAO, BASESEFIP, FGTSSEFIP,");
            sql.appendSql("             INSSSEFIP, CODOUTRASMTE, CONTRIBSIND, COMPLEMENTAR,");
            sql.appendSql("             PLR, INTEGRACTB, TIPOINSS, FGTSRESCISAO, SEQCALCULO,");
            sql.appendSql("             CODCRIRATEIO, GRUPOMEDIAS, RESILICAO, COMPLEMENTORESC, TIPEVENTO,");
            sql.appendSql("             REFLEXIVOS, MELDARIA, TIPOIRRF, FGTS, PENSAOSALLIQUIDO,");
            sql.appendSql("             PENSAOSALBRUTO, PENSAOSALMINIMO, PSEUDOCODEVENTO, ATIVOW,");
            sql.appendSql("             CODMOEDA, USACODMOEDA, INDENIZACAOAPI, CHECKSUM, PROVIFERIAS, PROVIDECTERSAL)");
            sql.appendSql("     VALUES (:CODEVENTO, :DESCREVENTO, :UNIDADE, :CODFORM,");
            sql.appendSql("             :INDICE, :VLREVENTO, :IMPHOLLERIT, :INCSOBREMEDIAS, :BASEINFREND,");
            sql.appendSql("             :BASEMARGCONSIG, :PROTEGIDO, :BASERAIS, :REGCALCULO,");
            sql.appendSql("             :ACUMULADOR, :BASELIQUIDO, :FERIAS, :FOLHA, :SEMANAL,");
            sql.appendSql("             :DECTERC, :RESCISAO, :ADIANTAMENTO, :DTALTER, :CODUSU,");
            sql.appendSql("             :PROVISAOFIN, :PENSAO, :INCORPORA, :FGTSDECTERCEIRO,");
            sql.appendSql("             :BASEAUXILIAR, :PIS, :ISS, :INFCOMPLRAIS1, :INFCOMPLRAIS2,");
            sql.appendSql("             :GRRFMES, :GRRFMESANTERIOR, :GRRFINDENIZACAO, :BASESEFIP, :FGTSSEFIP,");
            sql.appendSql("             :INSSSEFIP, :CODOUTRASMTE, :CONTRIBSIND, :COMPLEMENTAR,");
            sql.appendSql("             :PLR, :INTEGRACTB, :TIPOINSS, :FGTSRESCISAO, :SEQCALCULO,");
            sql.appendSql("             :CODCRIRATEIO, :GRUPOMEDIAS, :RESILICAO, :COMPLEMENTORESC, :TIPEVENTO,");
            sql.appendSql("             :REFLEXIVOS, :MELDARIA, :TIPOIRRF, :FGTS, :PENSAOSALLIQUIDO,");
            sql.appendSql("             :PENSAOSALBRUTO, :PENSAOSALMINIMO, :PSEUDOCODEVENTO, :ATIVOW,");
            sql.appendSql("             :CODMOEDA, :USACODMOEDA, :INDENIZACAOAPI, :CHECKSUM, :PROVIFERIAS, :PROVIDECTERSAL)");

            sql.setNamedParameter("CODEVENTO", eve.getCODEVENTO());
            sql.setNamedParameter("DESCREVENTO", eve.getDESCREVENTO());
            // Null flags get fixed defaults: UNIDADE becomes "D", most yes/no columns become "N",
            // and BASELIQUIDO, FOLHA, INTEGRACTB, PROVIFERIAS and PROVIDECTERSAL become "S".
            // Columns with no default, such as DESCREVENTO or CODFORM, are inserted as null.
            sql.setNamedParameter("UNIDADE", eve.getUNIDADE() != null ? eve.getUNIDADE() : "D");
            sql.setNamedParameter("CODFORM", eve.getCODFORM());
            sql.setNamedParameter("INDICE", eve.getINDICE());
            sql.setNamedParameter("VLREVENTO", eve.getVLREVENTO());
            sql.setNamedParameter("IMPHOLLERIT", eve.getIMPHOLLERIT());
            sql.setNamedParameter("INCSOBREMEDIAS", eve.getINCSOBREMEDIAS());
            sql.setNamedParameter("BASEINFREND", eve.getBASEINFREND() != null ? eve.getBASEINFREND() : "N");
            sql.setNamedParameter("BASEMARGCONSIG", eve.getBASEMARGCONSIG() != null ? eve.getBASEMARGCONSIG() : "N");
            sql.setNamedParameter("PROTEGIDO", eve.getPROTEGIDO() != null ? eve.getPROTEGIDO() : "N");
            sql.setNamedParameter("BASERAIS", eve.getBASERAIS());
            sql.setNamedParameter("REGCALCULO", eve.getREGCALCULO());
            sql.setNamedParameter("ACUMULADOR", eve.getACUMULADOR() != null ? eve.getACUMULADOR() : "N");
            sql.setNamedParameter("BASELIQUIDO", eve.getBASELIQUIDO() != null ? eve.getBASELIQUIDO() : "S");
            sql.setNamedParameter("FERIAS", eve.getFERIAS() != null ? eve.getFERIAS() : "N");
            sql.setNamedParameter("FOLHA", eve.getFOLHA() != null ? eve.getFOLHA() : "S");
            sql.setNamedParameter("SEMANAL", eve.getSEMANAL() != null ? eve.getSEMANAL() : "N");
            sql.setNamedParameter("DECTERC", eve.getDECTERC() != null ? eve.getDECTERC() : "N");
            sql.setNamedParameter("RESCISAO", eve.getRESCISAO() != null ? eve.getRESCISAO() : "N");
            sql.setNamedParameter("ADIANTAMENTO", eve.getADIANTAMENTO() != null ? eve.getADIANTAMENTO() : "N");
            // A null change time becomes the current time, and it is stored as a real timestamp
            // here, not as text like in the copy table.
            sql.setNamedParameter("DTALTER", eve.getDTALTER() != null ? eve.getDTALTER() : TimeUtils.getNow());
            sql.setNamedParameter("CODUSU", eve.getCODUSU());
            // toString(x) != null holds exactly when x != null. For example, a null PROVISAOFIN is
            // inserted as 0 and 3.5 is inserted unchanged.
            sql.setNamedParameter("PROVISAOFIN", toString(eve.getPROVISAOFIN()) != null ? eve.getPROVISAOFIN() : BigDecimal.ZERO);
            sql.setNamedParameter("PENSAO", eve.getPENSAO() != null ? eve.getPENSAO() : "N");
            sql.setNamedParameter("INCORPORA", eve.getINCORPORA() != null ? eve.getINCORPORA() : "N");
            sql.setNamedParameter("RESILICAO", eve.getRESILICAO() != null ? eve.getRESILICAO() : "N");
            sql.setNamedParameter("COMPLEMENTORESC", eve.getCOMPLEMENTORESC() != null ? eve.getCOMPLEMENTORESC() : "N");
            // A null TIPEVENTO is inserted as -1. The other numeric defaults in this block are 0.
            sql.setNamedParameter("TIPEVENTO", toString(eve.getTIPEVENTO()) != null ? eve.getTIPEVENTO() : BigDecimal.valueOf(-1));
            sql.setNamedParameter("REFLEXIVOS", eve.getREFLEXIVOS());
            sql.setNamedParameter("MELDARIA", eve.getMELDARIA());
            sql.setNamedParameter("TIPOINSS", toString(eve.getTIPOINSS()) != null ? eve.getTIPOINSS() : BigDecimal.ZERO);
            sql.setNamedParameter("TIPOIRRF", toString(eve.getTIPOIRRF()) != null ? eve.getTIPOIRRF() : BigDecimal.ZERO);
            sql.setNamedParameter("FGTS", eve.getFGTS() != null ? eve.getFGTS() : "N");
            sql.setNamedParameter("FGTSDECTERCEIRO", eve.getFGTSDECTERCEIRO() != null ? eve.getFGTSDECTERCEIRO() : "N");
            sql.setNamedParameter("BASEAUXILIAR", eve.getBASEAUXILIAR() != null ? eve.getBASEAUXILIAR() : "N");
            sql.setNamedParameter("PIS", eve.getPIS() != null ? eve.getPIS() : "N");
            sql.setNamedParameter("ISS", eve.getISS() != null ? eve.getISS() : "N");
            sql.setNamedParameter("INFCOMPLRAIS1", toString(eve.getINFCOMPLRAIS1()) != null ? eve.getINFCOMPLRAIS1() : BigDecimal.ZERO);
            sql.setNamedParameter("INFCOMPLRAIS2", toString(eve.getINFCOMPLRAIS2()) != null ? eve.getINFCOMPLRAIS2() : BigDecimal.ZERO);
            sql.setNamedParameter("GRRFMES", eve.getGRRFMES() != null ? eve.getGRRFMES() : "N");
            sql.setNamedParameter("GRRFMESANTERIOR", eve.getGRRFMESANTERIOR() != null ? eve.getGRRFMESANTERIOR() : "N");
            sql.setNamedParameter("GRRFINDENIZACAO", eve.getGRRFINDENIZACAO() != null ? eve.getGRRFINDENIZACAO() : "N");
            sql.setNamedParameter("BASESEFIP", toString(eve.getBASESEFIP()) != null ? eve.getBASESEFIP() : BigDecimal.ZERO);
            sql.setNamedParameter("FGTSSEFIP", eve.getFGTSSEFIP() != null ? eve.getFGTSSEFIP() : "N");
            sql.setNamedParameter("INSSSEFIP", eve.getINSSSEFIP() != null ? eve.getINSSSEFIP() : "N");
            sql.setNamedParameter("CODOUTRASMTE", eve.getCODOUTRASMTE());
            sql.setNamedParameter("CONTRIBSIND", eve.getCONTRIBSIND() != null ? eve.getCONTRIBSIND() : "N");
            sql.setNamedParameter("COMPLEMENTAR", eve.getCOMPLEMENTAR() != null ? eve.getCOMPLEMENTAR() : "N");
            sql.setNamedParameter("PLR", eve.getPLR() != null ? eve.getPLR() : "N");
            sql.setNamedParameter("INTEGRACTB", eve.getINTEGRACTB() != null ? eve.getINTEGRACTB() : "S");
            sql.setNamedParameter("FGTSRESCISAO", eve.getFGTSRESCISAO() != null ? eve.getFGTSRESCISAO() : "N");
            sql.setNamedParameter("CODCRIRATEIO", eve.getCODCRIRATEIO());
            sql.setNamedParameter("GRUPOMEDIAS", eve.getGRUPOMEDIAS());
            sql.setNamedParameter("PENSAOSALLIQUIDO", eve.getPENSAOSALLIQUIDO() != null ? eve.getPENSAOSALLIQUIDO() : "N");
            sql.setNamedParameter("PENSAOSALBRUTO", eve.getPENSAOSALBRUTO() != null ? eve.getPENSAOSALBRUTO() : "N");
            sql.setNamedParameter("PENSAOSALMINIMO", eve.getPENSAOSALMINIMO() != null ? eve.getPENSAOSALMINIMO() : "N");
            sql.setNamedParameter("PSEUDOCODEVENTO", eve.getPSEUDOCODEVENTO());
            sql.setNamedParameter("ATIVOW", eve.getATIVOW() != null ? eve.getATIVOW() : "N");
            sql.setNamedParameter("CODMOEDA", eve.getCODMOEDA());
            sql.setNamedParameter("USACODMOEDA", eve.getUSACODMOEDA() != null ? eve.getUSACODMOEDA() : "N");
            sql.setNamedParameter("INDENIZACAOAPI", eve.getINDENIZACAOAPI() != null ? eve.getINDENIZACAOAPI() : "N");
            sql.setNamedParameter("SEQCALCULO", toString(eve.getSEQCALCULO()) != null ? eve.getSEQCALCULO() : BigDecimal.ZERO);
            sql.setNamedParameter("CHECKSUM", eve.getCHECKSUM());
            sql.setNamedParameter("PROVIFERIAS", eve.getPROVIFERIAS() != null ? eve.getPROVIFERIAS() : "S");
            sql.setNamedParameter("PROVIDECTERSAL", eve.getPROVIDECTERSAL() != null ? eve.getPROVIDECTERSAL() : "S");

            // Runs on the caller's wrapper. Whether the insert is committed depends on the
            // caller's session.
            sql.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Returns every TFPGRUEVE row as {"data": ID, "value": DESCRICAO}, which suits a list of
     * choices. There is no ORDER BY, so rows come in whatever order the database returns them. An
     * empty table gives an empty array, never null.
     */
    public static JsonArray getGruposEvento(JdbcWrapper jdbc) throws Exception {
        JsonArray grupos = null;
        String query = "SELECT * FROM TFPGRUEVE";
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            rs = sql.executeQuery();
            grupos = new JsonArray();
            while (rs.next()) {
                BigDecimal id = rs.getBigDecimal("ID");
                String descricao = rs.getString("DESCRICAO");

                JsonObject grupo = new JsonObject();
                // The keys "data" and "value" are what consumers of this array read, so renaming
                // them changes the contract.
                grupo.addProperty("data", id);
                grupo.addProperty("value", descricao);
                grupos.add(grupo);
            }
        } catch (Exception e) {
            throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01386", new SQLException(e.getMessage(), e));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }

            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }
        return grupos;
    }

    /**
     * A null code returns false without querying. Otherwise any matching TFPCRIEVE row gives true.
     * Duplicate rows give true as well, because only the first row is read.
     */
    public static boolean existeEventoCripto(BigDecimal codEvento, JdbcWrapper jdbc) throws Exception {
        if (codEvento == null) return false;

        String query = "SELECT * FROM TFPCRIEVE WHERE CODEVENTO = :EVENTO";
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("EVENTO", codEvento);
            rs = sql.executeQuery();
            if (rs.next()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01387", new SQLException(e.getMessage(), e));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }

            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * A null code returns false without a query. A found row is checked again with equals, which
     * also compares scale. So a lookup with 5.00 that matches a row whose code reads back as 5
     * returns false, even though the WHERE clause found it.
     */
    public static boolean existeEvento(BigDecimal codEvento, JdbcWrapper jdbc) throws Exception {
        if (codEvento == null) return false;

        String query = "SELECT CODEVENTO FROM TFPEVE WHERE CODEVENTO = :CODEVENTO";
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEVENTO", codEvento);
            rs = sql.executeQuery();

            if (rs.next()) {
                BigDecimal codEve = rs.getBigDecimal("CODEVENTO");
                return codEvento.equals(codEve) ? true : false;
            }
            return false;
        } catch (Exception e) {
            throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01388", new SQLException(e.getMessage(), e));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }

            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Returns null for a null code and "C" when TFPEVE has no row. Otherwise it returns the row's
     * MELDARIA value, which may itself be null.
     */
    public static String existeEventoMeldaria(BigDecimal codEvento, JdbcWrapper jdbc) throws Exception {
        // Returns early so that a null code never reaches the query. Callers can tell "no code"
        // (null) from "no row" ("C").
        if (codEvento == null) return null;

        String query = "SELECT MELDARIA FROM TFPEVE WHERE CODEVENTO = :CODEVENTO";
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEVENTO", codEvento);
            rs = sql.executeQuery();

            if (rs.next()) {
                String meldaria = rs.getString("MELDARIA");
                return meldaria;
            }
            return "C";
        } catch (Exception e) {
            throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01389", new SQLException(e.getMessage(), e));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }

            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Collects the codes of rows flagged MELDARIA = 'S', using the caller's wrapper. Null codes
     * are skipped. On success it returns a list, which is empty when nothing is flagged, and any
     * failure is rethrown as SQLException.
     */
    private static List<BigDecimal> getCodigosEventosMeldaria(JdbcWrapper jdbc) throws Exception {

        String query = "SELECT CODEVENTO FROM TFPEVE WHERE MELDARIA = 'S'";
        NativeSql sql = null;
        ResultSet rs = null;
        List<BigDecimal> listaEventos = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            rs = sql.executeQuery();
            listaEventos = new ArrayList<BigDecimal>();
            while (rs.next()) {
                BigDecimal codEve = rs.getBigDecimal("CODEVENTO");
                if (codEve != null) {
                    listaEventos.add(codEve);
                }
            }

        } catch (Exception e) {
            throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01390", new SQLException(e.getMessage(), e));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }

            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }
        return listaEventos;
    }

    /**
     * Reads the set of codes that already have an encrypted copy. Unlike the other readers, it
     * ignores any caller connection: it opens a session from the DWF facade and closes it in
     * finally, so it can be called before any worker session exists.
     */
    private static Map<BigDecimal, Boolean> getCodigosEventosCripto() throws Exception {

        String query = "SELECT CODEVENTO FROM TFPCRIEVE";
        NativeSql sql = null;
        ResultSet rs = null;
        Map<BigDecimal, Boolean> mapaEventos = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The session is opened through JdbcWrapperFolha rather than on the wrapper itself,
            // the same way the check job opens its main session.
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            rs = sql.executeQuery();
            mapaEventos = new HashMap<BigDecimal, Boolean>();
            while (rs.next()) {
                BigDecimal codEve = rs.getBigDecimal("CODEVENTO");
                if (codEve != null) {
                    // Values are always true, so a missing key and a null value mean the same
                    // thing to the caller.
                    mapaEventos.put(codEve, true);
                }
            }

        } catch (Exception e) {
            throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01391", new SQLException(e.getMessage(), e));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }

            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
            // The wrapper and session are closed after the result set and statement, in the same
            // order as the check job uses.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
        return mapaEventos;
    }

    /**
     * Returns the decrypted CHECKSUM stored for the event. When TFPCRIEVE has no row for the code,
     * it returns the literal "naoEhMeldaria" instead.
     */
    private static String getCheckSumEncrypt(BigDecimal codEve, JdbcWrapper jdbc) throws Exception {

        // CHECKSUM is read as raw bytes because the copy stores encrypted values. The result is
        // decrypted before it is returned.
        String query = "SELECT CHECKSUM FROM TFPCRIEVE WHERE CODEVENTO = :CODEVENTO";
        NativeSql sql = null;
        ResultSet rs = null;
        String checkSum = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEVENTO", codEve);
            rs = sql.executeQuery();
            if (rs.next()) {
                byte[] bytes = rs.getBytes("CHECKSUM");
                checkSum = FolhaEncrypter.decrypt(bytes);
            } else {
                checkSum = "naoEhMeldaria";
            }

        } catch (Exception e) {
            // Unlike the other lookups, only the message of the original error is kept. The cause
            // is not attached to the rethrown SQLException.
            throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01392", new SQLException(e.getMessage()));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }
        return checkSum;
    }

    /**
     * Reverses inserirEventoCripto: each column is read as bytes, decrypted, and parsed back into
     * a number or timestamp where the Evento constructor expects one. Returns null when the copy
     * has no row for the code. Any decryption or parse failure is registered and rethrown as
     * SQLException.
     */
    private static Evento getEventoOriginal(BigDecimal codEve, JdbcWrapper jdbc) throws Exception {

        String query = "SELECT * FROM TFPCRIEVE WHERE CODEVENTO = :CODEVENTO";
        NativeSql sql = null;
        ResultSet rs = null;
        Evento evento = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEVENTO", codEve);

            rs = sql.executeQuery();
            if (rs.next()) {
                // The code comes from the parameter rather than the row, because it is the one
                // column stored in plain form.
                BigDecimal CODEVENTO = codEve;
                String DESCREVENTO = FolhaEncrypter.decrypt(rs.getBytes("DESCREVENTO"));
                String UNIDADE = FolhaEncrypter.decrypt(rs.getBytes("UNIDADE"));
                // Decrypted numeric text is parsed with toBigDecimal, so empty or null text
                // becomes null and other text must be a valid decimal. For example, "12.50"
                // becomes 12.50.
                BigDecimal CODFORM = toBigDecimal(FolhaEncrypter.decrypt(rs.getBytes("CODFORM")));
                BigDecimal INDICE = toBigDecimal(FolhaEncrypter.decrypt(rs.getBytes("INDICE")));
                BigDecimal VLREVENTO = toBigDecimal(FolhaEncrypter.decrypt(rs.getBytes("VLREVENTO")));
                String IMPHOLLERIT = FolhaEncrypter.decrypt(rs.getBytes("IMPHOLLERIT"));

                String INCSOBREMEDIAS = FolhaEncrypter.decrypt(rs.getBytes("INCSOBREMEDIAS"));
                String BASEINFREND = FolhaEncrypter.decrypt(rs.getBytes("BASEINFREND"));
                String BASEMARGCONSIG = FolhaEncrypter.decrypt(rs.getBytes("BASEMARGCONSIG"));
                String PROTEGIDO = FolhaEncrypter.decrypt(rs.getBytes("PROTEGIDO"));
                String BASERAIS = FolhaEncrypter.decrypt(rs.getBytes("BASERAIS"));
                String REGCALCULO = FolhaEncrypter.decrypt(rs.getBytes("REGCALCULO"));
                String ACUMULADOR = FolhaEncrypter.decrypt(rs.getBytes("ACUMULADOR"));
                String BASELIQUIDO = FolhaEncrypter.decrypt(rs.getBytes("BASELIQUIDO"));
                String FERIAS = FolhaEncrypter.decrypt(rs.getBytes("FERIAS"));
                String FOLHA = FolhaEncrypter.decrypt(rs.getBytes("FOLHA"));
                String SEMANAL = FolhaEncrypter.decrypt(rs.getBytes("SEMANAL"));
                String DECTERC = FolhaEncrypter.decrypt(rs.getBytes("DECTERC"));
                String RESCISAO = FolhaEncrypter.decrypt(rs.getBytes("RESCISAO"));
                String ADIANTAMENTO = FolhaEncrypter.decrypt(rs.getBytes("ADIANTAMENTO"));
                // DTALTER is taken from the copy, where it is kept as "dd/MM/yyyy HH:mm" text, because it
                // is part of the hash. An empty copy leaves it null, and the event then gets the current time.
                String dtAlterCopia = FolhaEncrypter.decrypt(rs.getBytes("DTALTER"));
                Timestamp DTALTER = dtAlterCopia == null || "".equals(dtAlterCopia) ? null
                        : new Timestamp(new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(dtAlterCopia).getTime());
                BigDecimal CODUSU = toBigDecimal(FolhaEncrypter.decrypt(rs.getBytes("CODUSU")));
                BigDecimal PROVISAOFIN = toBigDecimal(FolhaEncrypter.decrypt(rs.getBytes("PROVISAOFIN")));
                String PENSAO = FolhaEncrypter.decrypt(rs.getBytes("PENSAO"));
                String INCORPORA = FolhaEncrypter.decrypt(rs.getBytes("INCORPORA"));
                String RESILICAO = FolhaEncrypter.decrypt(rs.getBytes("RESILICAO"));
                String COMPLEMENTORESC = FolhaEncrypter.decrypt(rs.getBytes("COMPLEMENTORESC"));
                BigDecimal TIPEVENTO = toBigDecimal(FolhaEncrypter.decrypt(rs.getBytes("TIPEVENTO")));
                String REFLEXIVOS = FolhaEncrypter.decrypt(rs.getBytes("REFLEXIVOS"));
                String MELDARIA = FolhaEncrypter.decrypt(rs.getBytes("MELDARIA"));
                BigDecimal TIPOINSS = toBigDecimal(FolhaEncrypter.decrypt(rs.getBytes("TIPOINSS")));
                BigDecimal TIPOIRRF = toBigDecimal(FolhaEncrypter.decrypt(rs.getBytes("TIPOIRRF")));
                String FGTS = FolhaEncrypter.decrypt(rs.getBytes("FGTS"));
                String FGTSDECTERCEIRO = FolhaEncrypter.decrypt(rs.getBytes("FGTSDECTERCEIRO"));
                String BASEAUXILIAR = FolhaEncrypter.decrypt(rs.getBytes("BASEAUXILIAR"));
                String PIS = FolhaEncrypter.decrypt(rs.getBytes("PIS"));
                String ISS = FolhaEncrypter.decrypt(rs.getBytes("ISS"));

                BigDecimal INFCOMPLRAIS1 = toBigDecimal(FolhaEncrypter.decrypt(rs.getBytes("INFCOMPLRAIS1")));
                BigDecimal INFCOMPLRAIS2 = toBigDecimal(FolhaEncrypter.decrypt(rs.getBytes("INFCOMPLRAIS2")));

                String GRRFMES = FolhaEncrypter.decrypt(rs.getBytes("GRRFMES"));
                String GRRFMESANTERIOR = FolhaEncrypter.decrypt(rs.getBytes("GRRFMESANTERIOR"));
                String GRRFINDENIZACAO = FolhaEncrypter.decrypt(rs.getBytes("GRRFINDENIZACAO"));
                BigDecimal BASESEFIP = toBigDecimal(FolhaEncrypter.decrypt(rs.getBytes("BASESEFIP")));
                String FGTSSEFIP = FolhaEncrypter.decrypt(rs.getBytes("FGTSSEFIP"));
                String INSSSEFIP = FolhaEncrypter.decrypt(rs.getBytes("INSSSEFIP"));
                BigDecimal CODOUTRASMTE = toBigDecimal(FolhaEncrypter.decrypt(rs.getBytes("CODOUTRASMTE")));
                String CONTRIBSIND = FolhaEncrypter.decrypt(rs.getBytes("CONTRIBSIND"));
                String COMPLEMENTAR = FolhaEncrypter.decrypt(rs.getBytes("COMPLEMENTAR"));
                String PLR = FolhaEncrypter.decrypt(rs.getBytes("PLR"));
                String INTEGRACTB = FolhaEncrypter.decrypt(rs.getBytes("INTEGRACTB"));
                String CODEVEFLFER = FolhaEncrypter.decrypt(rs.getBytes("CODEVEFLFER"));
                String FGTSRESCISAO = FolhaEncrypter.decrypt(rs.getBytes("FGTSRESCISAO"));
                BigDecimal CODCRIRATEIO = toBigDecimal(FolhaEncrypter.decrypt(rs.getBytes("CODCRIRATEIO")));
                String GRUPOMEDIAS = FolhaEncrypter.decrypt(rs.getBytes("GRUPOMEDIAS"));
                String PENSAOSALLIQUIDO = FolhaEncrypter.decrypt(rs.getBytes("PENSAOSALLIQUIDO"));
                String PENSAOSALBRUTO = FolhaEncrypter.decrypt(rs.getBytes("PENSAOSALBRUTO"));
                String PENSAOSALMINIMO = FolhaEncrypter.decrypt(rs.getBytes("PENSAOSALMINIMO"));
                BigDecimal PSEUDOCODEVENTO = toBigDecimal(FolhaEncrypter.decrypt(rs.getBytes("PSEUDOCODEVENTO")));
                String ATIVOW = FolhaEncrypter.decrypt(rs.getBytes("ATIVOW"));
                BigDecimal CODMOEDA = toBigDecimal(FolhaEncrypter.decrypt(rs.getBytes("CODMOEDA")));
                String USACODMOEDA = FolhaEncrypter.decrypt(rs.getBytes("USACODMOEDA"));
                String INDENIZACAOAPI = FolhaEncrypter.decrypt(rs.getBytes("INDENIZACAOAPI"));
                String INTERMITENTE = FolhaEncrypter.decrypt(rs.getBytes("INTERMITENTE"));
                BigDecimal SEQCALCULO = toBigDecimal(FolhaEncrypter.decrypt(rs.getBytes("SEQCALCULO")));
                String CHECKSUM = FolhaEncrypter.decrypt(rs.getBytes("CHECKSUM"));
                String PROVIFERIAS = FolhaEncrypter.decrypt(rs.getBytes("PROVIFERIAS"));
                String PROVIDECTERSAL = FolhaEncrypter.decrypt(rs.getBytes("PROVIDECTERSAL"));

                // The argument order must match the Evento constructor exactly, which is the same
                // order used in getEvento. Swapping two String arguments would compile but would
                // put values into the wrong fields.
                evento = new Evento(CODEVENTO, DESCREVENTO, UNIDADE, CODFORM, INDICE, VLREVENTO, IMPHOLLERIT, INCSOBREMEDIAS,
                        BASEINFREND, BASEMARGCONSIG, PROTEGIDO, BASERAIS, REGCALCULO, ACUMULADOR, BASELIQUIDO, FERIAS, FOLHA,
                        SEMANAL, DECTERC, RESCISAO, ADIANTAMENTO, DTALTER, CODUSU, PROVISAOFIN, PENSAO, INCORPORA, RESILICAO,
                        COMPLEMENTORESC, TIPEVENTO, REFLEXIVOS, MELDARIA, TIPOINSS, TIPOIRRF, FGTS, FGTSDECTERCEIRO,
                        BASEAUXILIAR, PIS, ISS, INFCOMPLRAIS1, INFCOMPLRAIS2, GRRFMES, GRRFMESANTERIOR, GRRFINDENIZACAO,
                        BASESEFIP, FGTSSEFIP, INSSSEFIP, CODOUTRASMTE, CONTRIBSIND, COMPLEMENTAR, PLR, INTEGRACTB, CODEVEFLFER,
                        FGTSRESCISAO, CODCRIRATEIO, GRUPOMEDIAS, PENSAOSALLIQUIDO, PENSAOSALBRUTO, PENSAOSALMINIMO,
                        PSEUDOCODEVENTO, ATIVOW, CODMOEDA, USACODMOEDA, INDENIZACAOAPI, INTERMITENTE, SEQCALCULO, CHECKSUM,
                        PROVIFERIAS, PROVIDECTERSAL);
            }

        } catch (Exception e) {
            throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01393", new SQLException(e.getMessage(), e));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }

        return evento;
    }

    /**
     * Plain read of one TFPEVE row into an Evento, with no decryption. Returns null when the code
     * has no row. criarTabelaOriginalCripto uses it to load each event before encrypting its copy.
     */
    private static Evento getEvento(BigDecimal codEve, JdbcWrapper jdbc) throws Exception {

        String query = "SELECT * FROM TFPEVE WHERE CODEVENTO = :CODEVENTO";
        NativeSql sql = null;
        ResultSet rs = null;
        Evento evento = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEVENTO", codEve);
            rs = sql.executeQuery();
            if (rs.next()) {
                BigDecimal CODEVENTO = codEve;
                String DESCREVENTO = rs.getString("DESCREVENTO");
                String UNIDADE = rs.getString("UNIDADE");
                BigDecimal CODFORM = rs.getBigDecimal("CODFORM");
                BigDecimal INDICE = rs.getBigDecimal("INDICE");
                BigDecimal VLREVENTO = rs.getBigDecimal("VLREVENTO");
                String IMPHOLLERIT = rs.getString("IMPHOLLERIT");

                String INCSOBREMEDIAS = rs.getString("INCSOBREMEDIAS");
                String BASEINFREND = rs.getString("BASEINFREND");
                String BASEMARGCONSIG = rs.getString("BASEMARGCONSIG");
                String PROTEGIDO = rs.getString("PROTEGIDO");
                String BASERAIS = rs.getString("BASERAIS");
                String REGCALCULO = rs.getString("REGCALCULO");
                String ACUMULADOR = rs.getString("ACUMULADOR");
                String BASELIQUIDO = rs.getString("BASELIQUIDO");
                String FERIAS = rs.getString("FERIAS");
                String FOLHA = rs.getString("FOLHA");
                String SEMANAL = rs.getString("SEMANAL");
                String DECTERC = rs.getString("DECTERC");
                String RESCISAO = rs.getString("RESCISAO");
                String ADIANTAMENTO = rs.getString("ADIANTAMENTO");
                // DTALTER keeps its full precision here. Only the copy table cuts it down to
                // minutes.
                Timestamp DTALTER = rs.getTimestamp("DTALTER");
                BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
                BigDecimal PROVISAOFIN = rs.getBigDecimal("PROVISAOFIN");
                String PENSAO = rs.getString("PENSAO");
                String INCORPORA = rs.getString("INCORPORA");
                String RESILICAO = rs.getString("RESILICAO");
                String COMPLEMENTORESC = rs.getString("COMPLEMENTORESC");
                BigDecimal TIPEVENTO = rs.getBigDecimal("TIPEVENTO");
                String REFLEXIVOS = rs.getString("REFLEXIVOS");
                String MELDARIA = rs.getString("MELDARIA");
                BigDecimal TIPOINSS = rs.getBigDecimal("TIPOINSS");
                BigDecimal TIPOIRRF = rs.getBigDecimal("TIPOIRRF");
                String FGTS = rs.getString("FGTS");
                String FGTSDECTERCEIRO = rs.getString("FGTSDECTERCEIRO");
                String BASEAUXILIAR = rs.getString("BASEAUXILIAR");
                String PIS = rs.getString("PIS");
                String ISS = rs.getString("ISS");

                BigDecimal INFCOMPLRAIS1 = rs.getBigDecimal("INFCOMPLRAIS1");
                BigDecimal INFCOMPLRAIS2 = rs.getBigDecimal("INFCOMPLRAIS2");

                String GRRFMES = rs.getString("GRRFMES");
                String GRRFMESANTERIOR = rs.getString("GRRFMESANTERIOR");
                String GRRFINDENIZACAO = rs.getString("GRRFINDENIZACAO");
                BigDecimal BASESEFIP = rs.getBigDecimal("BASESEFIP");
                String FGTSSEFIP = rs.getString("FGTSSEFIP");
                String INSSSEFIP = rs.getString("INSSSEFIP");
                BigDecimal CODOUTRASMTE = rs.getBigDecimal("CODOUTRASMTE");
                String CONTRIBSIND = rs.getString("CONTRIBSIND");
                String COMPLEMENTAR = rs.getString("COMPLEMENTAR");
                String PLR = rs.getString("PLR");
                String INTEGRACTB = rs.getString("INTEGRACTB");
                String CODEVEFLFER = rs.getString("CODEVEFLFER");
                String FGTSRESCISAO = rs.getString("FGTSRESCISAO");
                BigDecimal CODCRIRATEIO = rs.getBigDecimal("CODCRIRATEIO");
                String GRUPOMEDIAS = rs.getString("GRUPOMEDIAS");
                String PENSAOSALLIQUIDO = rs.getString("PENSAOSALLIQUIDO");
                String PENSAOSALBRUTO = rs.getString("PENSAOSALBRUTO");
                String PENSAOSALMINIMO = rs.getString("PENSAOSALMINIMO");
                BigDecimal PSEUDOCODEVENTO = rs.getBigDecimal("PSEUDOCODEVENTO");
                String ATIVOW = rs.getString("ATIVOW");
                BigDecimal CODMOEDA = rs.getBigDecimal("CODMOEDA");
                String USACODMOEDA = rs.getString("USACODMOEDA");
                String INDENIZACAOAPI = rs.getString("INDENIZACAOAPI");
                String INTERMITENTE = rs.getString("INTERMITENTE");
                BigDecimal SEQCALCULO = rs.getBigDecimal("SEQCALCULO");
                String CHECKSUM = rs.getString("CHECKSUM");
                String PROVIFERIAS = rs.getString("PROVIFERIAS");
                String PROVIDECTERSAL = rs.getString("PROVIDECTERSAL");

                // Uses the same constructor order as getEventoOriginal, so an Evento from either
                // source can be handled the same way downstream.
                evento = new Evento(CODEVENTO, DESCREVENTO, UNIDADE, CODFORM, INDICE, VLREVENTO, IMPHOLLERIT, INCSOBREMEDIAS,
                        BASEINFREND, BASEMARGCONSIG, PROTEGIDO, BASERAIS, REGCALCULO, ACUMULADOR, BASELIQUIDO, FERIAS, FOLHA,
                        SEMANAL, DECTERC, RESCISAO, ADIANTAMENTO, DTALTER, CODUSU, PROVISAOFIN, PENSAO, INCORPORA, RESILICAO,
                        COMPLEMENTORESC, TIPEVENTO, REFLEXIVOS, MELDARIA, TIPOINSS, TIPOIRRF, FGTS, FGTSDECTERCEIRO,
                        BASEAUXILIAR, PIS, ISS, INFCOMPLRAIS1, INFCOMPLRAIS2, GRRFMES, GRRFMESANTERIOR, GRRFINDENIZACAO,
                        BASESEFIP, FGTSSEFIP, INSSSEFIP, CODOUTRASMTE, CONTRIBSIND, COMPLEMENTAR, PLR, INTEGRACTB, CODEVEFLFER,
                        FGTSRESCISAO, CODCRIRATEIO, GRUPOMEDIAS, PENSAOSALLIQUIDO, PENSAOSALBRUTO, PENSAOSALMINIMO,
                        PSEUDOCODEVENTO, ATIVOW, CODMOEDA, USACODMOEDA, INDENIZACAOAPI, INTERMITENTE, SEQCALCULO, CHECKSUM,
                        PROVIFERIAS, PROVIDECTERSAL);
            }

        } catch (Exception e) {
            throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01394", new SQLException(e.getMessage(), e));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }
        return evento;
    }

    /**
     * Builds the integrity hash for one TFPEVE row. The hash is produced only when MELDARIA is "S";
     * otherwise, or when the row is missing, the result is null.
     */
    private static String gerarCheckSumEvento(BigDecimal codEve, JdbcWrapper jdbc) throws Exception {
        String query = "SELECT * FROM TFPEVE WHERE CODEVENTO = :CODEVENTO";
        NativeSql sql = null;
        ResultSet rs = null;
        String checkSum = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEVENTO", codEve);
            rs = sql.executeQuery();
            if (rs.next()) {

                // Only the columns read in this block make up the hash, and they are concatenated
                // in the order given in the concatenation below. Adding, removing or reordering a
                // column changes every hash, so no stored copy checksum would match any more and
                // the check job would restore every flagged event.
                BigDecimal CODEVENTO = rs.getBigDecimal("CODEVENTO");
                String DESCREVENTO = rs.getString("DESCREVENTO");
                String UNIDADE = rs.getString("UNIDADE");
                BigDecimal CODFORM = rs.getBigDecimal("CODFORM");

                String BASEMARGCONSIG = rs.getString("BASEMARGCONSIG");
                String PROTEGIDO = rs.getString("PROTEGIDO");
                String BASERAIS = rs.getString("BASERAIS");
                String REGCALCULO = rs.getString("REGCALCULO");
                String ACUMULADOR = rs.getString("ACUMULADOR");
                String FERIAS = rs.getString("FERIAS");
                String FOLHA = rs.getString("FOLHA");
                String SEMANAL = rs.getString("SEMANAL");
                String DECTERC = rs.getString("DECTERC");
                String RESCISAO = rs.getString("RESCISAO");
                String ADIANTAMENTO = rs.getString("ADIANTAMENTO");
                Timestamp DTALTER = rs.getTimestamp("DTALTER");
                BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
                BigDecimal PROVISAOFIN = rs.getBigDecimal("PROVISAOFIN");
                String PENSAO = rs.getString("PENSAO");
                String INCORPORA = rs.getString("INCORPORA");
                String RESILICAO = rs.getString("RESILICAO");
                String COMPLEMENTORESC = rs.getString("COMPLEMENTORESC");
                BigDecimal TIPEVENTO = rs.getBigDecimal("TIPEVENTO");
                String REFLEXIVOS = rs.getString("REFLEXIVOS");
                String MELDARIA = rs.getString("MELDARIA");

                String FGTS = rs.getString("FGTS");
                String FGTSDECTERCEIRO = rs.getString("FGTSDECTERCEIRO");
                String BASEAUXILIAR = rs.getString("BASEAUXILIAR");
                String PIS = rs.getString("PIS");
                String ISS = rs.getString("ISS");

                BigDecimal INFCOMPLRAIS1 = rs.getBigDecimal("INFCOMPLRAIS1");
                BigDecimal INFCOMPLRAIS2 = rs.getBigDecimal("INFCOMPLRAIS2");

                String GRRFMES = rs.getString("GRRFMES");
                String GRRFMESANTERIOR = rs.getString("GRRFMESANTERIOR");
                String GRRFINDENIZACAO = rs.getString("GRRFINDENIZACAO");
                String FGTSSEFIP = rs.getString("FGTSSEFIP");
                String INSSSEFIP = rs.getString("INSSSEFIP");
                BigDecimal CODOUTRASMTE = rs.getBigDecimal("CODOUTRASMTE");
                String CONTRIBSIND = rs.getString("CONTRIBSIND");
                String COMPLEMENTAR = rs.getString("COMPLEMENTAR");
                String PLR = rs.getString("PLR");
                String INTEGRACTB = rs.getString("INTEGRACTB");
                String FGTSRESCISAO = rs.getString("FGTSRESCISAO");
                BigDecimal CODCRIRATEIO = rs.getBigDecimal("CODCRIRATEIO");
                String GRUPOMEDIAS = rs.getString("GRUPOMEDIAS");
                String PENSAOSALLIQUIDO = rs.getString("PENSAOSALLIQUIDO");
                String PENSAOSALBRUTO = rs.getString("PENSAOSALBRUTO");
                String PENSAOSALMINIMO = rs.getString("PENSAOSALMINIMO");
                BigDecimal PSEUDOCODEVENTO = rs.getBigDecimal("PSEUDOCODEVENTO");
                String ATIVOW = rs.getString("ATIVOW");
                BigDecimal CODMOEDA = rs.getBigDecimal("CODMOEDA");
                String USACODMOEDA = rs.getString("USACODMOEDA");
                String INDENIZACAOAPI = rs.getString("INDENIZACAOAPI");
                BigDecimal SEQCALCULO = rs.getBigDecimal("SEQCALCULO");
                String PROVIFERIAS = rs.getString("PROVIFERIAS");
                String PROVIDECTERSAL = rs.getString("PROVIDECTERSAL");

                // Rows not flagged 'S' produce no hash. The check job treats that null as a
                // mismatch.
                if ("S".equals(MELDARIA)) {
                    StringBuilder sb = new StringBuilder("");

                    // Values are joined with no separator, and Java string concatenation writes a
                    // null as "null". For example, code 7, a null description and unit "D" start
                    // the text as "7nullD". BigDecimal text keeps its scale (1.50 is not 1.5), and
                    // the timestamp uses Timestamp.toString, so a change of scale or seconds in
                    // the stored row also changes the hash.
                    sb.append(CODEVENTO + DESCREVENTO + UNIDADE + CODFORM + BASEMARGCONSIG + PROTEGIDO + BASERAIS + REGCALCULO
                            + ACUMULADOR + FERIAS + FOLHA + SEMANAL + DECTERC + RESCISAO + ADIANTAMENTO + DTALTER + CODUSU
                            + PROVISAOFIN + PENSAO + INCORPORA + RESILICAO + COMPLEMENTORESC + TIPEVENTO + REFLEXIVOS + MELDARIA
                            + FGTS + FGTSDECTERCEIRO + BASEAUXILIAR + PIS + ISS + INFCOMPLRAIS1 + INFCOMPLRAIS2 + GRRFMES
                            + GRRFMESANTERIOR + GRRFINDENIZACAO + FGTSSEFIP + INSSSEFIP + CODOUTRASMTE + CONTRIBSIND + COMPLEMENTAR
                            + PLR + INTEGRACTB + FGTSRESCISAO + CODCRIRATEIO + GRUPOMEDIAS + PENSAOSALLIQUIDO + PENSAOSALBRUTO
                            + PENSAOSALMINIMO + PSEUDOCODEVENTO + ATIVOW + CODMOEDA + USACODMOEDA + INDENIZACAOAPI + SEQCALCULO
                            + PROVIFERIAS + PROVIDECTERSAL);

                    try {
                        // A hashing failure is printed and leaves the checksum null, which the
                        // check job then treats as a mismatch rather than an error.
                        checkSum = FolhaUtils.gerarHash(sb.toString());
                    } catch (Exception e) {
                        checkSum = null;
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            // Failures while reading the row are registered and rethrown. Only a failure inside
            // the hashing itself is absorbed above.
            throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01395", new SQLException(e.getMessage(), e));
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }
        return checkSum;
    }

    /**
     * Empty text and null both become null. Any other text must be a valid decimal, for example
     * "1E+3" gives 1000. Text that is not a number throws NumberFormatException, which
     * getEventoOriginal turns into a registered SQLException.
     */
    private static BigDecimal toBigDecimal(String value) {
        if (!"".equals(value) && value != null) {
            return new BigDecimal(value);
        }
        return null;
    }

    /**
     * Null-safe counterpart of toBigDecimal. BigDecimal.toString may use exponent notation, such
     * as "1E+3", and toBigDecimal parses that back to an equal value, so the round trip through
     * the copy table keeps the number.
     */
    private static String toString(BigDecimal val) {
        if (val != null) {
            return val.toString();
        }
        return null;
    }

    public static String getCasasDecimaisIndice() throws Exception {

        // Reads the FPTRUNCINDEVE parameter. A null or empty value falls back to "2".
        String truncIndEve = (String) FolhaUtils.getParameterByKey("FPTRUNCINDEVE", true);

        if (truncIndEve == null || "".equals(truncIndEve)) {
            truncIndEve = "2";
        }
        // The parse and format normalize the text: "03" becomes "3". Text that is not an integer,
        // or that has surrounding spaces such as " 3", throws NumberFormatException to the caller.
        int fpTruncIndEve = Integer.parseInt(truncIndEve);
        return Integer.toString(fpTruncIndEve);
    }

    /**
     * Builds its own repository objects instead of using the fields, so it works with any
     * constructor. Returns true when no local update time exists, or when the repository's latest
     * "global" commit is strictly newer than the newest local update time. Equal times return
     * false.
     */
    public boolean hasAtualizacaoDisponivel() throws Exception {
        RepositorioGitFolha repositorioFolha = new RepositorioEventosFolhaGit();
        EventoRepository eventoRepository = new EventoRepository();

        String response = repositorioFolha.ultimaPublicacao();
        JsonArray responseArray = JsonUtils.convertStringToJsonArray(response);
        // A fixed early timestamp is the fallback when no commit by "global" is listed. In that
        // case any local update time is later, so the result is false unless the local time is
        // null.
        Timestamp dtUltimoCommit = TimeUtils.encodeDate(1900, 1, 1);

        for (JsonElement jsonElement : responseArray) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            // Takes the first entry whose author_name is exactly "global", in the order the
            // repository returns them. Commits by other authors never count as updates.
            if ("global".equals(JsonUtils.getString(jsonObject, "author_name"))) {
                String createAt = JsonUtils.getString(jsonObject, "created_at");
                // The creation time is parsed with a pattern that includes milliseconds and a zone
                // offset, so the text must keep that form.
                dtUltimoCommit = TimeUtils.toDateTimestamp(createAt, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                break;
            }
        }

        Timestamp ultimaAtualizacao = eventoRepository.getMaiorDtAtualizacao();

        return ultimaAtualizacao == null || dtUltimoCommit.after(ultimaAtualizacao);
    }

    /**
     * Pulls allEventos.json and reconciles it with local rows. Events that differ and are flagged
     * 'S' locally are updated, and missing events are created, in both cases only when their
     * formula exists. A remote 'S' event that collides with a local 'N' one becomes a duplicate
     * error. Calculation bases are added and update times recorded only when no error was
     * collected. Returns the error array, which is empty on full success.
     */
    public JsonArray atualizarEventosPadrao() throws Exception {
        RepositorioGitFolha repositorioGitFolha = new RepositorioEventosFolhaGit();
        EventoRepository eventoRepository = new EventoRepository();
        JsonArray erros = new JsonArray();

        String allEventos = repositorioGitFolha.buscarConteudoArquivo("allEventos.json");
        // Uses literals equal to NAME_FILE_ALL_EVENTOS and NAME_ARRAY_EVENTOS, so both must change
        // together with the repository layout.
        JsonArray eventos = JsonUtils.convertStringToJsonObject(allEventos).getAsJsonArray("eventos");

        Type listType = new com.google.gson.reflect.TypeToken<ArrayList<EventoDto>>() {
        }.getType();
        List<EventoDto> eventoDtoRemoto = new Gson().fromJson(eventos, listType);

        // The codes come straight from the remote JSON "codevento" fields. Only local rows with
        // those codes are loaded for comparison, and the same list later limits the base rows and
        // the update-time stamp.
        List<BigDecimal> pksEvento = jsonPksToListBigDecimal(eventos, "codevento");
        List<EventoDto> eventoDtoLocal = eventoRepository.getEventosByPk(pksEvento);

        for (EventoDto eventoRemoto : eventoDtoRemoto) {
            boolean ehNovoEvento = true;

            for (EventoDto eventoLocal : eventoDtoLocal) {
                // compareTo ignores scale, so remote 10 and local 10.00 are treated as the same
                // event.
                if (eventoRemoto.getCodevento().compareTo(eventoLocal.getCodevento()) == 0) {

                    // Relies on EventoDto.equals to detect changes. Equal DTOs are left alone,
                    // with no update and no error.
                    if (!eventoRemoto.equals(eventoLocal)) {
                        // A local row flagged 'S' is overwritten with the remote version, but only
                        // if the formula check passes. Otherwise an error for that code is added
                        // and the row is kept as it is.
                        if ("S".equals(eventoLocal.getMeldaria())) {
                            if (isExisteFormulaAssociada(eventoRemoto)) {
                                eventoRepository.atualizarEvento(eventoRemoto);
                            } else {
                                erros.add(montarErroEventoSemFormula(eventoRemoto));
                            }
                        }

                        // A local 'N' row is never overwritten. When the remote version is flagged
                        // 'S', this is reported as a duplicate. Other flag combinations, such as a
                        // local null, leave the row unchanged with no error.
                        if ("N".equals(eventoLocal.getMeldaria()) && "S".equals(eventoRemoto.getMeldaria())) {
                            erros.add(montarErroEventoDuplicado(eventoRemoto));
                        }
                    }

                    ehNovoEvento = false;
                    break;
                }
            }

            // A code with no local row is created from the remote DTO, subject to the same formula
            // check.
            if (ehNovoEvento) {
                if (isExisteFormulaAssociada(eventoRemoto)) {
                    eventoRepository.criarNovoEvento(eventoRemoto);
                } else {
                    erros.add(montarErroEventoSemFormula(eventoRemoto));
                }
            }
        }

        // Any single error skips the whole base-calculation step and the update-time stamp, so
        // hasAtualizacaoDisponivel keeps reporting an update until a clean run.
        if (erros.size() > 0) {
            return erros;
        } else {
            // At this point the error array is empty, so the per-code error filter inside this
            // call lets every new base pair through.
            atualizarBasesCalculoEventosPadrao(repositorioGitFolha, eventoRepository, pksEvento, erros);
            // Stamps the current time on every remote code, including those whose DTOs were equal
            // and left untouched.
            eventoRepository.setDtAtualizacao(pksEvento, TimeUtils.getNow());
        }

        return erros;
    }

    /**
     * An event with no formula code passes. Otherwise the check goes through the eventoRepository
     * field, which only the repository constructors set, not the local repository created in
     * atualizarEventosPadrao.
     */
    private boolean isExisteFormulaAssociada(EventoDto eventoRemoto) throws Exception {
        if (eventoRemoto.getCodform() == null) {
            return true;
        }
        return this.eventoRepository.existeFormulaAssociada(eventoRemoto);
    }

    private JsonObject montarErroEventoDuplicado(EventoDto eventoRemoto) {
        // Builds the error for a remote 'S' event whose code is taken by a local 'N' event. The
        // text tells the user to duplicate and delete the local one, then update again.
        return adicionarNovoErro(eventoRemoto.getCodevento(), "Evento duplicado",
                "O Evento com código [" + eventoRemoto.getCodevento() + "] " +
                        "já existe e não pode ser substituído pelo Evento oficial Meldaria.",
                "Duplique o evento personalizado e exclua o evento com código [" +
                        eventoRemoto.getCodevento() + "]. Depois, atualize novamente os pacotes.");
    }

    private JsonObject montarErroEventoSemFormula(EventoDto eventoRemoto) {
        // Builds the error for an event whose formula code was not found. The text names the
        // missing formula code and asks for the formula package to be updated first.
        return adicionarNovoErro(eventoRemoto.getCodevento(), "Evento sem fórmula na base de dados",
                "O Evento com código [" + eventoRemoto.getCodevento() + "] não foi inserido/atualizado, pois " +
                        "possui uma fórmula com código " + eventoRemoto.getCodform() + " que não existe na base de dados.",
                "Atualize o pacote de fórmulas. Depois, atualize novamente os pacotes de eventos.");
    }

    /**
     * Insert-only merge of allBasesCalculos.json. Remote rows are matched to local ones on the
     * pair (codEventoAcum, codEventoComp). Matched pairs are never updated and local pairs are
     * never deleted; only missing pairs are inserted. Example: local (1, 5), remote (1, 5) and (1,
     * 6) gives one insert, for (1, 6).
     */
    public void atualizarBasesCalculoEventosPadrao(RepositorioGitFolha repositorioFolha, EventoRepository eventoRepository, List<BigDecimal> pksEvento, JsonArray erros) throws Exception {

        String allBasesCalculos = repositorioFolha.buscarConteudoArquivo(NAME_FILE_ALL_BASES_CALCULOS);
        JsonArray basesCalculo = JsonUtils.convertStringToJsonObject(allBasesCalculos).getAsJsonArray(NAME_ARRAY_BASES_CALCULO);

        Type listType = new com.google.gson.reflect.TypeToken<ArrayList<EventoBasesDto>>() {
        }.getType();
        List<EventoBasesDto> eventoDtoRemoto = new Gson().fromJson(basesCalculo, listType);

        // Local rows are loaded only for the given event codes, so a remote pair whose accumulator
        // code is outside pksEvento always counts as new.
        List<EventoBasesDto> eventoDtoLocal = eventoRepository.getEventosBasesByCodEvento(pksEvento);

        for (EventoBasesDto eventoRemoto : eventoDtoRemoto) {
            boolean ehNovoRegistro = true;

            for (EventoBasesDto eventoLocal : eventoDtoLocal) {
                // Both codes are compared with compareTo, so differences in scale do not create
                // duplicate pairs.
                if (eventoRemoto.getCodEventoAcum().compareTo(eventoLocal.getCodEventoAcum()) == 0
                        && eventoRemoto.getCodEventoComp().compareTo(eventoLocal.getCodEventoComp()) == 0) {
                    ehNovoRegistro = false;
                    break;
                }
            }

            // A new pair is skipped when its accumulator code already has an error in the array,
            // which keeps bases from being added for events that failed to import.
            if (ehNovoRegistro && !existeErroPorCodigoEvento(erros, eventoRemoto.getCodEventoAcum())) {
                eventoRepository.criarNovaBaseCalculo(eventoRemoto);
            }
        }
    }

    /**
     * Reads the BigDecimal under columnPk from each element, keeping the array order. Each element
     * must be a JSON object.
     */
    public List<BigDecimal> jsonPksToListBigDecimal(JsonArray pksEventos, String columnPk) {
        List<BigDecimal> pks = new ArrayList<>();

        for (JsonElement element : pksEventos) {
            pks.add(JsonUtils.getBigDecimal(element.getAsJsonObject(), columnPk));
        }

        return pks;
    }

    /**
     * Shape of every error returned to callers: codevento, motivo, msg and tratativa.
     * existeErroPorCodigoEvento reads the "codevento" key, so it must keep that name.
     */
    private JsonObject adicionarNovoErro(BigDecimal codevento, String motivo, String msg, String tratativa) {
        JsonObject error = new JsonObject();
        error.addProperty("codevento", codevento);
        error.addProperty("motivo", motivo);
        error.addProperty("msg", msg);
        error.addProperty("tratativa", tratativa);
        return error;
    }

    /**
     * Linear scan comparing codes with compareTo, so 10 and 10.0 count as the same event. Returns
     * false for an empty array.
     */
    private boolean existeErroPorCodigoEvento(JsonArray jsonErros, BigDecimal codigoEvento) {
        for (JsonElement element : jsonErros) {
            BigDecimal codEventoComErro = JsonUtils.getBigDecimal(element.getAsJsonObject(), "codevento");
            if (codEventoComErro.compareTo(codigoEvento) == 0) {
                return true;
            }
        }

        return false;
    }
}
