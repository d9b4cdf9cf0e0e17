package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.FuncionarioHelper;
import br.com.meldaria.pes.model.helpers.RelatoriosHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;
import javax.ejb.SessionBean;

import org.apache.pdfbox.util.PDFMergerUtility;

/**
 * Service handlers for employee records, including workload records, employee
 * absence checks, and generating, merging, packaging and returning report PDFs.
 */
public class FuncionariosSPBean extends BaseSPBean implements SessionBean {

  public void excluiCargaHoraria(ServiceContext ctx) throws Exception {

    JapeSession.SessionHandle hnd = null;
    NativeSql sql = null;
    NativeSql sqlCarga = null;
    ResultSet rs = null;
    ResultSet rsData = null;
    JdbcWrapper jdbc = null;

    final JsonObject json = new JsonObject();

    try {

      hnd = JapeSession.open();

      jdbc = DBUtils.openConnection();

      final JsonObject requestBody = ctx.getJsonRequestBody();

      // Each parameter comes from the JSON body; absent keys are bound to the statement as given,
      // so the DELETE matches only the exact row keyed by company, employee, workload code and
      // change timestamp.
      final BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
      final BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
      final BigDecimal CODCARGAHOR = JsonUtils.getBigDecimal(requestBody, "CODCARGAHOR");
      final Timestamp DhAlter = JsonUtils.getTimestamp(requestBody, "DHALTER");

      // The row is deleted before the newest remaining DHALTER is read, so the employee's current
      // workload is recalculated from what is left after the removal.
      sqlCarga = new NativeSql(jdbc);
      sqlCarga.appendSql(
          "DELETE FROM TFPFHO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODCARGAHOR = :CODCARGAHOR AND DHALTER = :DHALTER");
      sqlCarga.setNamedParameter("CODEMP", CODEMP);
      sqlCarga.setNamedParameter("CODFUNC", CODFUNC);
      sqlCarga.setNamedParameter("CODCARGAHOR", CODCARGAHOR);
      sqlCarga.setNamedParameter("DHALTER", DhAlter);
      sqlCarga.executeUpdate();

      sql = new NativeSql(jdbc);
      sql.appendSql(
          "SELECT MAX(DHALTER) AS DATA_MAIS_RECENTE FROM TFPFHO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
      sql.setNamedParameter("CODEMP", CODEMP);
      sql.setNamedParameter("CODFUNC", CODFUNC);
      rsData = sql.executeQuery();

      // MAX over no rows still returns one row with a null value, so the null check, not next(),
      // is what detects that the employee has no workload history left.
      if (rsData.next() && rsData.getTimestamp("DATA_MAIS_RECENTE") != null) {

        // The same statement object is reused; its buffer is reset while rsData is still open, and
        // the timestamp is read again from rsData to bind the new query.
        sql.resetSqlBuf();
        sql.appendSql(
            "SELECT CODCARGAHOR FROM TFPFHO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DHALTER = :DHALTER");
        sql.setNamedParameter("CODEMP", CODEMP);
        sql.setNamedParameter("CODFUNC", CODFUNC);
        sql.setNamedParameter("DHALTER", rsData.getTimestamp("DATA_MAIS_RECENTE"));
        rs = sql.executeQuery();

        // If several rows share the newest timestamp, only the first one returned sets the
        // employee's workload.
        if (rs.next()) {
          sql.resetSqlBuf();
          sql.appendSql("UPDATE TFPFUN SET CODCARGAHOR = :CODCARGAHOR WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
          sql.setNamedParameter("CODEMP", CODEMP);
          sql.setNamedParameter("CODFUNC", CODFUNC);
          sql.setNamedParameter("CODCARGAHOR", rs.getInt("CODCARGAHOR"));
          sql.executeUpdate();
        }

      } else {

        // With no history left, the employee's workload code is set to 0.
        sql.resetSqlBuf();
        sql.appendSql("UPDATE TFPFUN SET CODCARGAHOR = :CODCARGAHOR WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
        sql.setNamedParameter("CODEMP", CODEMP);
        sql.setNamedParameter("CODFUNC", CODFUNC);
        sql.setNamedParameter("CODCARGAHOR", 0);
        sql.executeUpdate();

      }

    } catch (final Exception e) {
      e.printStackTrace();
    } finally {
      // Result sets and statements are closed before the connection and session that own them.
      ctx.setJsonResponse(json);
      DBUtils.closeConnections(rs, rsData);
      DBUtils.closeConnections(sql, sqlCarga);
      DBUtils.closeConnections(jdbc, hnd);
    }
  }

  public void getFuncionariosAfastados(final ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();

    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);

      JsonObject requestBody = ctx.getJsonRequestBody();
      List<JsonObject> jsonObjectList = JsonUtils.getJsonObjectList(JsonUtils.getJsonArray(requestBody, "funcionarios"));

      FuncionarioHelper funcionarioHelper = new FuncionarioHelper();
      result = funcionarioHelper.getFuncionariosAfastados(jdbc, jsonObjectList);
    } catch (Exception e) {
      // The return inside catch still runs finally, so this error object is the response that is
      // sent.
      result = FolhaReturnObject.createExceptionReturnObject("Não foi possível verificar se o funcionário está afastado. Tente novamente.", e);
      return;
    } finally {
      ctx.setJsonResponse(result);
      // jdbc is still null if opening the session or getting the facade failed, and this call
      // would then throw from finally.
      jdbc.closeSession();
      JapeSession.close(hnd);
    }
  }

  public void baixaRelatorios(final ServiceContext ctx) throws Exception {

    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();
    String retorno = null;
    PDFMergerUtility fileMergeDoc = null;
    File arquivoMergeado = null;
    NativeSql sql = null;
    ResultSet res = null;
    final HashMap<BigDecimal, JsonObject> mapParams = new HashMap<BigDecimal, JsonObject>();

    try {

      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();

      final JsonObject requestBody = ctx.getJsonRequestBody();

      final JsonArray arrayRelats = requestBody.getAsJsonArray("RELATS");
      final JsonArray arrayParamsRelats = requestBody.getAsJsonArray("PARAMSRELATS");

      final String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
      final String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");

      // The PDFs are merged only when two or more reports are requested; with zero or one, only
      // the zip entries are produced.
      final boolean mergeiaPDFs = arrayRelats.size() != 0 && arrayRelats.size() != 1;

      sql = new NativeSql(jdbc);

      // one named parameter per requested report code
      final StringBuilder nurfes = new StringBuilder();
      for (int i = 0; i < arrayRelats.size(); i++) {
        if (i > 0) {
          nurfes.append(", ");
        }
        nurfes.append(":NURFE").append(i);
      }

      sql.appendSql("SELECT NURFE, DESCRICAO FROM TSIRFE WHERE NURFE IN (" + nurfes + ") ");
      for (int i = 0; i < arrayRelats.size(); i++) {
        final JsonElement codRelat = arrayRelats.get(i);
        sql.setNamedParameter("NURFE" + i, codRelat.isJsonNull() ? null : codRelat.getAsBigDecimal());
      }
      sql.setReuseStatements(true);

      res = sql.executeQuery();

      // A null parent makes this a relative path resolved against the working directory.
      final File file = new File((String) null, "Relatorios_");
      file.mkdirs();

      File zipFile = null;

      final String caminhoPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
      // A missing, empty or single-space FPPASTAPADRAO puts the zip in the working directory;
      // otherwise the value is prefixed directly, so it must end with a path separator.
      if (caminhoPadrao == null || caminhoPadrao.equals("") || caminhoPadrao.equals(" ")) {
        zipFile = new File("Relatorios.zip");
      } else {
        zipFile = new File(caminhoPadrao + "Relatorios.zip");
      }

      final FileOutputStream fos = new FileOutputStream(zipFile);
      final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos, 16384));

      if (mergeiaPDFs) {
        fileMergeDoc = new PDFMergerUtility();
      }

      while (res.next()) {
        String nomePDF = res.getString("DESCRICAO");
        if (nomePDF == null)
          nomePDF = "";

        // Characters not allowed in file names, plus dots, become underscores. For example,
        // "Ficha: 2/3.v1" becomes "Ficha_ 2_3_v1".
        nomePDF = nomePDF.replaceAll("[\r\n\\/\\\\\\?%\\*\\:\\|\\.\"<>]", "_");

        final JsonObject jsonMapParams = new JsonObject();
        // "impressoes" counts how many times each report has already been exported in this request
        // and is used to keep file names unique.
        jsonMapParams.addProperty("impressoes", BigDecimal.ZERO);
        jsonMapParams.addProperty("descricao", nomePDF);

        mapParams.put(res.getBigDecimal("NURFE"), jsonMapParams);
      }

      // PARAMSRELATS may list the same report more than once. The export order follows this array,
      // not the order of the query rows.
      for (int i = 0; i <= arrayParamsRelats.size() - 1; i++) {
        final JsonObject relat = arrayParamsRelats.get(i).getAsJsonObject();

        if (relat != null) {

          final BigDecimal nurfe = JsonUtils.getBigDecimal(relat, "relat");
          final JsonObject params = JsonUtils.getJsonObject(relat, "params");

          // A report code with no TSIRFE row is not in the map; json is then null, and the code
          // below cannot work on it.
          final JsonObject json = mapParams.get(nurfe);

          String nomePDF = JsonUtils.getString(json, "descricao");
          BigDecimal imp = JsonUtils.getBigDecimal(json, "impressoes");

          // From the second use onward, the count is appended to the name. For example, the second
          // export of "Ficha" is named "Ficha_1" and the third "Ficha_2", so zip entries do not
          // collide.
          if (BigDecimal.ZERO.compareTo(imp) != 0) {
            nomePDF = nomePDF + "_" + JsonUtils.getString(json, "impressoes");
          }

          JsonObject paramsAux = new JsonObject();

          final String pastaPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
          if (pastaPadrao == null || pastaPadrao.equals("") || pastaPadrao.equals(" ")) {
            paramsAux.addProperty("SUBREPORT_DIR", "./");
          } else {
            paramsAux.addProperty("SUBREPORT_DIR", pastaPadrao);
          }

          // The same company and employee values are sent under several parameter names, so report
          // templates using any of these names receive them.
          paramsAux.addProperty("CODEMP", CODEMP);
          paramsAux.addProperty("PCODEMP", CODEMP);
          paramsAux.addProperty("P_CODEMP", CODEMP);
          paramsAux.addProperty("EMPRESA", CODEMP);
          paramsAux.addProperty("CODFUNC", CODFUNC);
          paramsAux.addProperty("PCODFUNC", CODFUNC);
          paramsAux.addProperty("P_CODFUNC", CODFUNC);
          paramsAux.addProperty("FUNCIONARIO", CODFUNC);

          if (params != null) {

            final Iterator<Map.Entry<String, JsonElement>> paramsIterator = params.entrySet().iterator();

            while (paramsIterator.hasNext()) {
              final Map.Entry<String, JsonElement> entry = paramsIterator.next();
              // Caller-supplied parameters are added after the defaults and overwrite them on name
              // clashes. toString() plus removing quotes turns the JSON string "abc" into abc, and
              // it also strips quotes inside values.
              paramsAux.addProperty(entry.getKey(), entry.getValue().toString().replace("\"", ""));
            }

          }

          RelatoriosHelper.exportaRelJasperParaPDF(paramsAux, nurfe.toString(), file, nomePDF + ".pdf");

          // The path is the folder path joined to the name without a separator. It must match
          // where exportaRelJasperParaPDF writes the file, or the zip entry and delete will miss
          // it.
          final File auxFile = new File(file.getAbsolutePath() + nomePDF + ".pdf");

          if (mergeiaPDFs) {
            fileMergeDoc = RelatoriosHelper.addFileToMergePDF(fileMergeDoc, auxFile);
          }

          // Each PDF is added to the zip and then deleted right away. The merge utility must
          // already hold what it needs before the delete.
          ZipUtils.putZipEntry(zos, auxFile);
          auxFile.delete();

          paramsAux = null;

          // The count is stored back so the next export of the same report gets the next suffix.
          imp = imp.add(BigDecimal.ONE);
          json.addProperty("impressoes", imp);
          mapParams.put(nurfe, json);

        }
      }

      if (mergeiaPDFs) {
        final String nomeArquivoUnico = file.getAbsolutePath() + "RELATORIOS_ARQUIVO_UNICO.pdf";
        arquivoMergeado = RelatoriosHelper.salvarArquivoUnicoParaMergePDF(nomeArquivoUnico);
        RelatoriosHelper.setaArquivoEMergeiaPDF(fileMergeDoc, arquivoMergeado, "nomeTeste", file);
        ZipUtils.putZipEntry(zos, arquivoMergeado);
      }
      // The zip must be closed so its central directory is written before the file is read back
      // for Base64.
      zos.close();

      final ByteArrayOutputStream bout = new ByteArrayOutputStream();
      final InputStream fin = new FileInputStream(zipFile);

      int b;
      while ((b = fin.read()) > -1) {
        bout.write(b);
      }

      fin.close();
      retorno = Base64Impl.encode(bout.toByteArray());

      zipFile.delete();
      result.addProperty("resultado", "sucesso");
      result.addProperty("file64", retorno);
      result = FolhaReturnObject.createSuccessReturnObject("retorno", result);

    } catch (final Exception e) {
      e.printStackTrace();
    } finally {

      if (res != null) {
        res.close();
        res = null;
      }
      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }

      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);

      ctx.setJsonResponse(result);

    }
  }

  public String getRelatorioParaRelatorios(final String nurfe, final String CODEMP, final String CODFUNC) throws Exception {

    final JsonObject parameters = new JsonObject();
    parameters.addProperty("CODEMP", CODEMP);
    parameters.addProperty("PCODEMP", CODEMP);
    parameters.addProperty("P_CODEMP", CODEMP);
    parameters.addProperty("EMPRESA", CODEMP);
    parameters.addProperty("CODFUNC", CODFUNC);
    parameters.addProperty("PCODFUNC", CODFUNC);
    parameters.addProperty("P_CODFUNC", CODFUNC);
    parameters.addProperty("FUNCIONARIO", CODFUNC);
    // An empty model-directory parameter is sent as null, not as an empty string.
    parameters.addProperty("PDIR_MODELO", StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos")));

    try {

      final String pastaPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
      if (pastaPadrao == null || pastaPadrao.equals("") || pastaPadrao.equals(" ")) {
        parameters.addProperty("SUBREPORT_DIR", "./");
      } else {
        parameters.addProperty("SUBREPORT_DIR", pastaPadrao);
      }

    } catch (final Exception e) {
      e.printStackTrace();
    }

    final String pdf = RelatoriosHelper.getPdfRelatorio(parameters, nurfe);

    return pdf;
  }

  public void getCodigoRelatorio(final ServiceContext ctx) throws Exception {

    JsonObject result = new JsonObject();

    try {

      final JsonObject requestBody = ctx.getJsonRequestBody();

      if (!requestBody.has("docParameter")) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01509", new Exception(
            "Parâmetro de Relelatório não informado."));
      }

      final String parametro = JsonUtils.getString(requestBody, "docParameter");

      // The parameter value is cast to Integer. A parameter of any other type makes this throw,
      // and the error response is returned instead.
      final Integer codigo = (Integer) FolhaUtils.getParameterByKey(parametro);

      result.addProperty("codigo", codigo);

      result = FolhaReturnObject.createSuccessReturnObject("resultCod", result);

    } catch (final Exception e) {
      e.printStackTrace();
      result = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar parâmetro.", e);
    } finally {
      ctx.setJsonResponse(result);
    }
  }

  /**
   * Download relatorios dos funcionarios correspondentes
   */
  public void downloadRelatorios(ServiceContext ctx) throws MGEModelException {
    JsonObject result = new JsonObject();
    String retorno = null;
    String nomeZip = "relatoriosAdmissionais";
    String nomePDF = "";
    File file = null;

    try {
      JsonObject requestBody = ctx.getJsonRequestBody();
      JsonArray funcionarios = requestBody.getAsJsonArray("funcionarios");
      JsonArray relatorios = requestBody.getAsJsonArray("relatorios");

      // The fixed zip name has no characters to replace, so this line does not change it.
      nomeZip = nomeZip.replaceAll("[\r\n\\/\\\\\\?%\\*\\:\\|\\.\"<>]", "_");

      file = new File((String) null, "relatoriosAdmissionais_");
      file.mkdirs();

      File zipFile = null;

      String caminhoPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
      if (caminhoPadrao == null || caminhoPadrao.equals("") || caminhoPadrao.equals(" ")) {
        zipFile = new File("relatoriosAdmissionais.zip");
      } else {
        zipFile = new File(caminhoPadrao + "relatoriosAdmissionais.zip");
      }

      FileOutputStream fos = new FileOutputStream(zipFile);
      ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos, 16384));

      // With no employees, no zip is read back; success is returned with a null file64. The zip
      // file already created on disk is left in place.
      if (funcionarios.size() > 0) {
        Iterator<JsonElement> iteFuncs = funcionarios.iterator();
        while (iteFuncs.hasNext()) {
          JsonObject funcionario = iteFuncs.next().getAsJsonObject();

          String CODEMP = JsonUtils.getString(funcionario, "CODEMP");
          String CODFUNC = JsonUtils.getString(funcionario, "CODFUNC");
          String NOMEFUNC = JsonUtils.getString(funcionario, "NOMEFUNC");
          JsonObject paramsAux = new JsonObject();
          paramsAux.addProperty("CODEMP", CODEMP);
          paramsAux.addProperty("PCODEMP", CODEMP);
          paramsAux.addProperty("P_CODEMP", CODEMP);
          paramsAux.addProperty("EMPRESA", CODEMP);
          paramsAux.addProperty("CODFUNC", CODFUNC);
          paramsAux.addProperty("PCODFUNC", CODFUNC);
          paramsAux.addProperty("P_CODFUNC", CODFUNC);
          paramsAux.addProperty("FUNCIONARIO", CODFUNC);
          paramsAux.addProperty("PDIR_MODELO", "");
          paramsAux.addProperty("SUBREPORT_DIR", "./");

          Iterator<JsonElement> iteRels = relatorios.iterator();
          // Slashes in the name would create subfolders, so they become underscores. For example,
          // "Ana/B " with code 7 becomes "Ana_B - 7".
          String nomePasta = (NOMEFUNC.trim() + " - " + CODFUNC).replaceAll("[\\\\/]", "_");
          File funcFolder = new File(file.getAbsolutePath() + "/" + nomePasta + "/");
          funcFolder.mkdirs();

          ArrayList<File> relatoriosGerados = new ArrayList<File>();

          while (iteRels.hasNext()) {
            JsonObject relatorio = iteRels.next().getAsJsonObject();
            String codigoRelatorio = JsonUtils.getString(relatorio, "NURFE");
            String nomeRelatorio = JsonUtils.getString(relatorio, "DESCRICAO");

            nomePDF = nomeRelatorio.replaceAll("[\r\n\\/\\\\\\?%\\*\\:\\|\\.\"<>]", "_");

            // A failed report for one employee is only printed, so the other reports and employees
            // are still packaged.
            try {
              RelatoriosHelper.exportaRelJasperParaPDF(paramsAux, codigoRelatorio, funcFolder, nomePDF + ".pdf", true);

              File auxFile = new File(funcFolder.getAbsolutePath() + "/" + nomePDF + ".pdf");
              relatoriosGerados.add(auxFile);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          // The whole employee folder is zipped, then its PDFs are deleted. The folder is deleted
          // last, because File.delete only removes empty directories.
          ZipUtils.putZipEntry(zos, funcFolder);

          Iterator<File> iterator = relatoriosGerados.iterator();
          while (iterator.hasNext()) {
            File auxFile = iterator.next();
            auxFile.delete();
          }

          relatoriosGerados.clear();
          funcFolder.delete();
        }

        zos.close();

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        InputStream fin = new FileInputStream(zipFile);

        int b;
        while ((b = fin.read()) > -1) {
          bout.write(b);
        }

        fin.close();
        retorno = Base64Impl.encode(bout.toByteArray());

        zipFile.delete();
      }

      result.addProperty("resultado", true);
      result.addProperty("file64", retorno);
      result = FolhaReturnObject.createSuccessReturnObject("retorno", result);
    } catch (Exception e) {
      e.printStackTrace();
      result = FolhaReturnObject.createExceptionReturnObject("Não foi possível fazer o download dos relatorios admissionais(s).", e);
      // The error is set here and again in finally; the call in finally is the one that decides
      // the response.
      if (result != null) {
        ctx.setJsonResponse(result);
      }
    } finally {
      // This removes the temporary directory only when it is empty, since File.delete does not
      // remove a folder that still has files in it.
      if (file != null)
        file.delete();
      ctx.setJsonResponse(result);
    }
  }

}
