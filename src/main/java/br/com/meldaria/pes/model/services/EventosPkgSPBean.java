/*
 * Serves remote requests that list payroll events, check an access token, publish selected events,
 * and build or change encrypted event packages that are fetched from a configured URL and pushed
 * through LambdaHelper. Package building reads a base64-encoded spreadsheet into a temporary file
 * and maps its header labels onto the names in fields or fieldsEba. Each later row becomes a JSON
 * object whose values, for the main package, pass through encryptField. Packages are sent with a
 * version string built from the year, month, day, hour and minute. Except for savePkg, which
 * replies only on failure, each entry point writes its JSON reply into the ServiceContext in
 * finally, and those that open a JapeSession also close it there.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.FolhaEncrypter;
import br.com.meldaria.pes.model.folha.domain.Evento;
import br.com.meldaria.pes.model.folha.exceptions.FolhaEncrypterException;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.EventosHelper;
import br.com.meldaria.pes.model.helpers.LambdaHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.repository.EventoRepository;
import br.com.meldaria.pes.model.requests.RepositorioEventosFolhaGit;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ejb.SessionBean;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class EventosPkgSPBean extends BaseSPBean implements SessionBean {

    /**
     * Column names of an event record. savePkg copies each one except CODEVENTO into the package
     * entry, decryptEvt decrypts each one except CODEVENTO, DESCREVENTO and TIPEVENTO, and
     * fieldIndex accepts only these as spreadsheet headers for the main package.
     */
    private String[] fields = {
            "CODEVENTO",
            "DESCREVENTO",
            "INDICE",
            "VLREVENTO",
            "BASELIQUIDO",
            "TIPEVENTO",
            "UNIDADE",
            "CODFORM",
            "SEQCALCULO",
            "IDENTIFICACAO",
            "INDICEADMEDIAS",
            "DSCSALVAR",
            "BASEINFREND",
            "BASESEFIP",
            "FGTSSEFIP",
            "INSSSEFIP",
            "TIPOINSS",
            "TIPOIRRF",
            "INCSOBREMEDIAS",
            "REFLEXIVOS",
            "FOLHA",
            "FERIAS",
            "RESCISAO",
            "DECTERC",
            "COMPLEMENTORESC",
            "PLR",
            "SEMANAL",
            "ADIANTAMENTO",
            "RESILICAO",
            "PENSAO",
            "COMPLEMENTAR",
            "FGTS",
            "FGTSDECTERCEIRO",
            "CONTRIBSIND",
            "FGTSRESCISAO",
            "PENSAOSALLIQUIDO",
            "PENSAOSALBRUTO",
            "GRRFMESANTERIOR",
            "GRRFMES",
            "GRRFINDENIZACAO",
            "ATIVO",
            "ACUMULADOR",
            "IMPHOLLERIT",
            "BASEMARGCONSIG",
            "BASERAIS",
            "PROVISAOFIN",
            "INCORPORA",
            "BASEAUXILIAR",
            "PIS",
            "ISS",
            "INFCOMPLRAIS1",
            "INFCOMPLRAIS2",
            "CODOUTRASMTE",
            "INTEGRACTB",
            "CODCRIRATEIO",
            "GRUPOMEDIAS",
            "PENSAOSALMINIMO",
            "GRUPOEVENTO",
            "CODMOEDA",
            "USACODMOEDA",
            "INDENIZACAOAPI",
            "INTERMITENTE"
    };

    /**
     * The only header labels accepted by getPkgJsonEba; their values are stored without
     * encryption.
     */
    private String[] fieldsEba = {
            "CODEVENTOACUM",
            "CODEVENTOCOMP"
    };

    /**
     * Returns the events selected by the request's jsonInfo filter. The reply is set in finally,
     * so the caller gets either the eventos array or an error object, and the session is closed
     * only after that.
     */
    public void getAllEventos(ServiceContext ctx) {

        SessionHandle hnd                  =  null;
        FolhaSqlProvider sqlProvider       =  null;
        JsonObject  resultado              =  new JsonObject ();
        EventoRepository repository        =  new EventoRepository();
        
        try{
            hnd = JapeSession.open();
            
            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo( ctx.getJsonRequestBody().getAsJsonObject("jsonInfo") )
                    .useAsSubSelect()
                    .build();
            
            JsonArray eventosArray = repository.getEventosArray(sqlProvider);
            resultado = FolhaReturnObject.createSuccessReturnObject("eventos", eventosArray, sqlProvider);
            
        }catch(Exception e){
            resultado = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os eventos.",e);
            // context comes from BaseSPBean; when it is present, the container transaction is
            // marked rollback-only so nothing done in this call is committed.
            if(context != null){
                context.setRollbackOnly();
            }
        }finally {
            ctx.setJsonResponse(resultado);
            JapeSession.close(hnd);
        }
        
    }

    /**
     * Replies with an isValid flag for the request's token, as judged by
     * RepositorioEventosFolhaGit; if the check throws, the caller gets an error reply instead of
     * false.
     */
    public void validarToken(ServiceContext ctx) throws Exception {

        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        boolean isValidToken = false;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            String token = JsonUtils.getString(ctx.getJsonRequestBody(), "token");
            isValidToken = new RepositorioEventosFolhaGit().validaToken(token);

            JsonObject resultJson = new JsonObject();
            resultJson.addProperty("isValid", isValidToken);

            result = FolhaReturnObject.createSuccessReturnObject("result", resultJson);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# validar a chave de acesso.", e);
            e.printStackTrace();
            if (context != null) {
                context.setRollbackOnly();
            }

        } finally {
            DBUtils.closeConnections(jdbc, hnd);
            ctx.setJsonResponse(result);
        }

    }

    /**
     * Publishes the events whose CODEVENTO values arrive in pksEventos, with the caller's token
     * and justification, then stamps their update date with the current time.
     */
    public void publicarEventosPadrao(ServiceContext ctx) throws Exception {

        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            String token = JsonUtils.getString(ctx.getJsonRequestBody(), "token");
            String justificativa = JsonUtils.getString(ctx.getJsonRequestBody(), "justificativa");
            JsonArray pksEventos = JsonUtils.getJsonArray(ctx.getJsonRequestBody(), "pksEventos");
            List<BigDecimal> pks = FolhaUtils.jsonSinglePksToBigDecimalList(pksEventos, "CODEVENTO");

            EventosHelper helper = new EventosHelper();
            EventoRepository repository = new EventoRepository();
            helper.publicarEventosPadrao(token,justificativa,pks);
            result = FolhaReturnObject.createSuccessReturnObject("result", "Eventos publicados com sucesso!");

            // The date stamp has its own catch because publication has already returned: a failure
            // here keeps a success reply with the error text appended and does not mark the
            // transaction for rollback.
            try{
                repository.setDtAtualizacao(pks, TimeUtils.getNow());
            }catch (Exception e){
                result = FolhaReturnObject.createSuccessReturnObject("result", "Eventos publicados com sucesso! Porém, ocorreu um erro ao atualizar seu banco de dados: " + e.getMessage());
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# publicar os eventos.", e);
            e.printStackTrace();
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            DBUtils.closeConnections(jdbc, hnd);
            ctx.setJsonResponse(result);
        }

    }

    /**
     * Writes one event into the shared model package. If an entry with the same CODEVENTO exists,
     * its fields are overwritten with encrypted values from the request; otherwise the request
     * object itself is encrypted and appended. The whole package is then sent through
     * LambdaHelper, and a reply is set only when something throws.
     */
    public void savePkg(ServiceContext ctx) {

        try {
            JsonObject evt = ctx.getJsonRequestBody().getAsJsonObject("evt");
            Evento evento = Evento.getEventoMeldariaFromJson(evt);


            // the standard packages bucket; the setting pes.pacotes.url points it at this machine
            JsonObject pkg = getJsonFromS3(System.getProperty("pes.pacotes.url", "http://localhost:8098/") + "pacotes/eventos/modelo.json");
            JsonArray evts = pkg.getAsJsonArray("eventos");
            boolean hasAdded = false;

            // Formatted once as day/month/four-digit year and 24-hour hour:minute, then stored
            // encrypted as DTALTER in whichever branch runs.
            String dtAlter = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(evento.getDTALTER());

            // The loop does not stop at the first match, so duplicate entries with that CODEVENTO
            // all receive the new values.
            for (JsonElement je : evts) {
                JsonObject pkgEvt = je.getAsJsonObject();
                if (!JsonUtils.getBigDecimal(pkgEvt, "CODEVENTO").equals(JsonUtils.getBigDecimal(evt, "CODEVENTO"))) {
                    continue;
                }

                hasAdded = true;
                // Values are read from the request under each name in fields; CODEVENTO is skipped
                // so the package entry keeps its plain numeric key.
                for (String key : fields) {
                    if (!key.equals("CODEVENTO")) {
                        encryptField(pkgEvt, key, JsonUtils.getString(evt, key));
                    }
                }

                encryptField(pkgEvt, "DTALTER", dtAlter);
                encryptField(pkgEvt, "CHECKSUM", evento.getCHECKSUM());

            }

            // Here every property the request sent is encrypted in place, not only those in
            // fields, and CHECKSUM is then set unencrypted after the loop.
            if(!hasAdded) {
                for (Entry<String, JsonElement> entry : evt.entrySet()) {
                    if (!entry.getKey().equals("CODEVENTO")) {
                        encryptField(evt, entry.getKey(), JsonUtils.getString(evt, entry.getKey()));
                    }
                }
                encryptField(evt, "DTALTER", dtAlter);
                evt.addProperty("CHECKSUM", evento.getCHECKSUM());
                evts.add(evt);
            }

            LambdaHelper.updateEventosPkg(pkg, "checksum");
        } catch (Exception e) {
            e.printStackTrace();
            ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar o evento no pacote.", e));
        }
    }

    /**
     * Decrypts an event from the request in place: each listed field is read as base64 text,
     * decoded and decrypted, while CODEVENTO, DESCREVENTO and TIPEVENTO are left as sent. The
     * first failing field turns the whole reply into an error.
     */
    public void decryptEvt(ServiceContext ctx) {
        JsonObject evt = ctx.getJsonRequestBody().getAsJsonObject("evt");


        JsonObject result = null;

        try {
            for (String key : fields) {
                if (!key.equals("CODEVENTO") && !key.equals("DESCREVENTO") && !key.equals("TIPEVENTO")) {
                    decryptField(evt, key);
                }
            }
            result = FolhaReturnObject.createSuccessReturnObject("evt", evt);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao descriptografar evento", e);
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Builds the full main package from the uploaded spreadsheet in PLANILHA and sends it through
     * LambdaHelper under a freshly generated version.
     */
    public void gerarPkgMeldaria(ServiceContext ctx) {

        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            String planilha = JsonUtils.getString(requestBody, "PLANILHA");
            String version = generatePkgVersion();

            JsonObject pkg = new JsonObject();
            pkg.addProperty("version", version);
            // id, name and checksum are fixed values written into every generated package; only
            // version and eventos change between runs.
            pkg.addProperty("id", 0);
            pkg.addProperty("name", "MELDARIA-GERAL");
            pkg.addProperty("checksum", "B30AA06E24774AC02641FD8892C23013920FAE5F1ADE856E598F14532FE670E0");
            pkg.add("eventos", getPkgJson(planilha));
            JsonObject lambdaRes = LambdaHelper.updateEventosPkg(pkg, version);


            // LambdaHelper reports failure through an error flag in its reply rather than by
            // throwing, so its message is passed on here as an error reply.
            if (JsonUtils.getBoolean(lambdaRes, "error")) {
                result = FolhaReturnObject.createExceptionReturnObject(JsonUtils.getString(lambdaRes, "message"));
            } else {
                result = FolhaReturnObject.createSuccessReturnObject();
            }

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao importar planilha. Verifique se a mesma está de acordo com o padrão e tente novamente!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            DBUtils.closeConnections(jdbc, hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Same flow as gerarPkgMeldaria, but the package holds only version and the unencrypted rows
     * from getPkgJsonEba, and it is sent with updateEbaPkg.
     */
    public void gerarPkgEbaMeldaria(ServiceContext ctx) {

        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            String planilha = JsonUtils.getString(requestBody, "PLANILHA");
            String version = generatePkgVersion();

            JsonObject pkg = new JsonObject();
            pkg.addProperty("version", version);
            pkg.add("eventos", getPkgJsonEba(planilha));
            JsonObject lambdaRes = LambdaHelper.updateEbaPkg(pkg, version);

            if (JsonUtils.getBoolean(lambdaRes, "error")) {
                result = FolhaReturnObject.createExceptionReturnObject(JsonUtils.getString(lambdaRes, "message"));
            } else {
                result = FolhaReturnObject.createSuccessReturnObject();
            }

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao importar planilha. Verifique se a mesma está de acordo com o padrão e tente novamente!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            DBUtils.closeConnections(jdbc, hnd);
            ctx.setJsonResponse(result);
        }
    }


    /**
     * Downloads the document at the given URL and parses it as a JSON object, reading the bytes as
     * UTF-8; a malformed URL or a read failure is logged with the URL and rethrown.
     */
    private JsonObject getJsonFromS3(String _url_) throws Exception {


        boolean ok = false;
        URL url = null;
        InputStream is = null;
        JsonObject pkg = null;

        try {

            while (!ok) {


                try {

                    url = new URL(_url_);
                    is = url.openStream();

                    ok = true;

                } catch (MalformedURLException e) {
                    System.out.println("MalformedURLException " + _url_);
                    throw e;
                } catch (IOException e) {
                    System.out.println("IOException " + _url_);
                    ok = true;
                    throw e;
                }

            }


            // The whole stream is read into memory before parsing; a body that is not a JSON
            // object makes getAsJsonObject throw.
            byte[] cloudData = IOUtils.toByteArray(is);
            pkg = new JsonParser().parse(new String(cloudData, "UTF-8")).getAsJsonObject();
        } finally {
            // The stream is closed even when reading or parsing fails.
            if (is != null) {
                is.close();
                is = null;
            }
        }

        return pkg;
    }

    /**
     * Inverse of encryptField: the base64 text is decoded to bytes, and FolhaEncrypter turns them
     * back into the plain string, which replaces the stored value.
     */
    private void decryptField(JsonObject json, String field) throws FolhaEncrypterException {
        String b64 = JsonUtils.getString(json, field);
        byte[] encoded = Base64Impl.decode(b64);
        json.addProperty(field, FolhaEncrypter.decrypt(encoded));
    }

    /**
     * Encrypts the value, base64-encodes the bytes so they fit in a JSON string, and overwrites
     * the field with that text.
     */
    private void encryptField(JsonObject json, String field, String evtVal) throws FolhaEncrypterException {
        byte[] cryto = FolhaEncrypter.encrypt(evtVal);
        String b64 = Base64Impl.encode(cryto);
        json.addProperty(field, b64);
    }

    /**
     * Converts the first sheet of an uploaded workbook into encrypted event objects. The first row
     * is the header, and each later row becomes one object keyed by the header labels that match
     * fields.
     */
    private JsonArray getPkgJson(String planilha) throws Exception {
        File excel = null;
        Workbook workbook = null;
        try {


            // planilha is a data URL whose payload starts right after the ;base64, marker. Without
            // the marker, indexOf yields -1 and decoding starts at offset 7.
            int strid = planilha.indexOf(";base64,") + ";base64,".length();
            byte[] data = Base64.decodeBase64(planilha.substring(strid).getBytes());
            // WorkbookFactory is given a File, so the bytes are written to a temp file that the
            // finally block deletes.
            excel = File.createTempFile("planilha", ".xlsx");
            FileOutputStream fos = new FileOutputStream(excel);
            fos.write(data);
            fos.close();


            workbook = WorkbookFactory.create(excel);

            Sheet datatypeSheet = workbook.getSheetAt(0);
            Iterator<Row> iterator = datatypeSheet.iterator();


            JsonArray list = new JsonArray();
            Map<Integer, String> sheet_fields = new HashMap<>();

            int i = 0;
            while (iterator.hasNext()) {

                Row currentRow = iterator.next();
                // j counts the cells this iterator returns, which POI limits to cells that exist
                // in the row, so a value lines up with its header only when neither row has gaps
                // before it.
                Iterator<Cell> intCell = currentRow.iterator();

                i++;
                int j = 0;

                // Header row: labels are uppercased before matching, so case in the sheet does not
                // matter, and unknown labels are dropped but still advance j. A numeric header
                // cell makes getStringCellValue throw and fails the import.
                if (i == 1) {
                    while (intCell.hasNext()) {
                        String label = intCell.next().getStringCellValue();
                        int idx = fieldIndex(label.toUpperCase());
                        if (idx != -1) {
                            sheet_fields.put(j, label.toUpperCase());
                        }
                        j++;
                    }

                } else {
                    JsonObject evt = new JsonObject();
                    while (intCell.hasNext()) {
                        Cell cell = intCell.next();
                        String value;
                        try {
                            // Numeric cells throw here and are read as numbers instead;
                            // BigDecimal.valueOf keeps the double's text, so 12 is read as "12.0".
                            value = cell.getStringCellValue();
                        } catch (Exception e) {
                            value = String.valueOf(BigDecimal.valueOf(cell.getNumericCellValue()));
                        }
                        if (sheet_fields.containsKey(j)) {
                            String field = sheet_fields.get(j);
                            if ("DESCREVENTO".equals(field)) {
                                encryptField(evt, "DESCREVENTO", new String(value.getBytes("UTF-8"), "UTF-8"));
                            } else if ("CODEVENTO".equals(field)) {
                                // Float parsing accepts that "12.0" form and the cast drops the
                                // fraction, giving 12; CODEVENTO stays plain so packages can be
                                // matched by it.
                                evt.addProperty("CODEVENTO", ((int) Float.parseFloat(value)));
                            } else if ("TIPEVENTO".equals(field)) {
                                // TIPEVENTO gets the same whole-number conversion before it is
                                // encrypted.
                                int valueInt = (int) Float.parseFloat(value);
                                encryptField(evt, field, String.valueOf(valueInt));
                            } else {
                                encryptField(evt, field, value);
                            }
                        }
                        j++;
                    }

                    // Rows without a CODFORM value are left out, which also drops existing rows
                    // whose cells are all blank.
                    if (!evt.isJsonNull() && evt.get("CODFORM") != null) {
                        list.add(evt);
                    }
                }
            }

            return list;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (workbook != null) {
                workbook.close();
            }
            if (excel != null) {
                excel.delete();
            }
        }
    }

    /**
     * Same spreadsheet walk as getPkgJson, but it matches against fieldsEba, keeps values as plain
     * strings and has no CODFORM requirement, so every data row adds an object, even one with no
     * mapped cells.
     */
    private JsonArray getPkgJsonEba(String planilha) throws Exception {
        File excel = null;
        Workbook workbook = null;
        try {


            int strid = planilha.indexOf(";base64,") + ";base64,".length();
            byte[] data = Base64.decodeBase64(planilha.substring(strid).getBytes());
            excel = File.createTempFile("planilha", ".xlsx");
            FileOutputStream fos = new FileOutputStream(excel);
            fos.write(data);
            fos.close();


            workbook = WorkbookFactory.create(excel);

            Sheet datatypeSheet = workbook.getSheetAt(0);
            Iterator<Row> iterator = datatypeSheet.iterator();


            JsonArray list = new JsonArray();
            Map<Integer, String> sheet_fields = new HashMap<>();

            int i = 0;
            while (iterator.hasNext()) {

                Row currentRow = iterator.next();
                Iterator<Cell> intCell = currentRow.iterator();

                i++;
                int j = 0;

                if (i == 1) {
                    while (intCell.hasNext()) {
                        String label = intCell.next().getStringCellValue();
                        // A null label is passed on unchanged and fails the lookup.
                        if (label != null)
                            label = label.toUpperCase();
                        int idx = fieldIndexEba(label);
                        if (idx != -1) {
                            sheet_fields.put(j, label);
                        }
                        j++;
                    }

                } else {
                    JsonObject evt = new JsonObject();
                    while (intCell.hasNext()) {
                        Cell cell = intCell.next();
                        String value;
                        try {
                            value = cell.getStringCellValue();
                        } catch (Exception e) {
                            value = String.valueOf(BigDecimal.valueOf(cell.getNumericCellValue()));
                        }
                        if (sheet_fields.containsKey(j)) {
                            String field = sheet_fields.get(j);
                            evt.addProperty(field, value);
                        }
                        j++;
                    }

                    if (!evt.isJsonNull()) {
                        list.add(evt);
                    }
                }
            }

            return list;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (workbook != null) {
                workbook.close();
            }
            if (excel != null) {
                excel.delete();
            }
        }
    }

    /**
     * Builds the year followed by zero-padded month, day, hour and minute from the local clock.
     * Calendar months start at 0, hence the +1, so month index 2 becomes "03". Two calls in the
     * same minute give the same version.
     */
    private String generatePkgVersion() {
        Calendar today = Calendar.getInstance();
        StringBuilder version = new StringBuilder();
        version.append(today.get(Calendar.YEAR));
        version.append(getValue(today.get(Calendar.MONTH) + 1));
        version.append(getValue(today.get(Calendar.DAY_OF_MONTH)));
        version.append(getValue(today.get(Calendar.HOUR_OF_DAY)));
        version.append(getValue(today.get(Calendar.MINUTE)));

        return version.toString();
    }

    /**
     * Left-pads single digits to two characters: 7 gives "07", and 15 stays "15".
     */
    private String getValue(int val) {
        return val < 10 ? "0" + val : String.valueOf(val);
    }

    /**
     * Reads the formulas array from the formulas package under the same base URL and default that
     * savePkg uses.
     */
    private JsonArray getFormulas() throws Exception {
        String s3 = System.getProperty("pes.pacotes.url", "http://localhost:8098/") + "pacotes/formulas/0.json";
        JsonObject fullJson = getJsonFromS3(s3);
        return fullJson.getAsJsonArray("formulas");
    }

    /**
     * Linear, case-sensitive search for an exact entry in fields, returning its position or -1;
     * callers uppercase the label first.
     */
    private int fieldIndex(String label) {

        for (int i = 0; i < fields.length; i++) {
            if (fields[i].equals(label)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Same search over fieldsEba; a null label returns -1.
     */
    private int fieldIndexEba(String label) {

        for (int i = 0; i < fieldsEba.length; i++) {
            if (fieldsEba[i].equals(label)) {
                return i;
            }
        }

        return -1;
    }
}
