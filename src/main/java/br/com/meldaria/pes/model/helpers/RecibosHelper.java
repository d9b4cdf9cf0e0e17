package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe que realiza a gravação dos Contra Cheques em Tabela.
 */
public class RecibosHelper {

    /**
     * Each phase opens its own session through setJdbc and closes it with cleanJdbc, so these
     * fields always hold the most recently opened session.
     */
    private JdbcWrapper jdbc = null;
    private JapeSession.SessionHandle hnd = null;

    /**
     * Seta um Jdbc para ser usado na classe
     *
     * @throws Exception
     */
    private void setJdbc() throws Exception {
        // The locals shadow the fields until they are assigned at the end, so a failure before
        // that point leaves the previous session in the fields.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        hnd = JapeSession.open();
        final EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
        jdbc = dwfEntityFacade.getJdbcWrapper();
        JdbcWrapperFolha.openSession(jdbc);
        this.jdbc = jdbc;
        this.hnd = hnd;
    }

    /**
     * Retorna um Jdbc para ser usado na classe
     *
     * @return JdbcWrapper
     */
    private JdbcWrapper getJdbc() {
        return this.jdbc;
    }

    /**
     * Limpa todo o Jdbc utilizado
     */
    private void cleanJdbc() {
        JapeSession.close(this.hnd);
        JdbcWrapper.closeSession(this.jdbc);
    }

    /**
     * Método principal da classe.
     *
     * @throws Exception
     */
    public void carregaRecibos() throws Exception {
        // getPath closes this session once it finds the parameter, so each later step opens a new
        // one.
        this.setJdbc();
        List<File> pastasFunc = null;

        // Carrega a pasta origem configurada pelo FPRECIBOSRH
        String pathInic = this.getPath();
        // The folder from FPRECIBOSRH is processed first. The FREPBASEFOLDER folder is processed
        // only when that parameter is set, and it is read over the session that lancarTabela has
        // already closed.
        if (pathInic == null) {
            return;
        }
        // Carrega todos os CPF dos funcionários cadastrados
        pastasFunc = this.criaPastasFunc(this.getPastasFunc(pathInic));
        // Faz a importação dos recibos e armazena na tabela
        this.lancarTabela(pastasFunc);

        // Caso o parâmetro FREPBASEFOLDER esteja setado, esse código será executado
        // novamente

        // Carrega a pasta origem configurada pelo FREPBASEFOLDER
        pathInic = this.getDiretorio();

        // Caso o parâmetro esteja nulo, encerra a execução
        if (pathInic == null) {
            return;
        }
        pastasFunc = this.criaPastasFunc(this.getPastasFunc(pathInic));
        this.lancarTabela(pastasFunc);
    }

    /**
     * Método que retorna a pasta configurada no parâmetro FPRECIBOSRH
     *
     * @return String
     * @throws Exception
     */
    private String getPath() throws Exception {
        NativeSql sql = new NativeSql(this.getJdbc());
        String retorno = null;
        ResultSet rs;

        sql.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPRECIBOSRH'");
        rs = sql.executeQuery();
        if (rs.next()) {
            retorno = rs.getString("TEXTO");
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
            this.cleanJdbc();
            return retorno;
        } else
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00698",
                    new Exception("Não foi possível encontrar a pasta configurada no parâmetro FPRECIBOSRH"));
    }

    /**
     * Método que retorna um List<String> com todas as pastas dos CPF dos
     * funcionários cadastrados
     *
     * @param pastaPai
     * @return List<String>
     * @throws Exception
     */
    private List<String> getPastasFunc(final String pastaPai) throws Exception {
        this.setJdbc();
        List<String> pastas = new ArrayList<String>();
        NativeSql sql = new NativeSql(this.getJdbc());
        ResultSet rs;

        // Faz a consulta de todos os CPF de funcionário da TFPFUN
        sql.appendSql("SELECT DISTINCT CPF");
        sql.appendSql("  FROM TFPFUN");
        sql.appendSql(" WHERE CPF IS NOT NULL");
        rs = sql.executeQuery();
        // Preenche a lista de pastas
        while (rs.next()) {
            // Folder names follow the pattern "<base>/CPF - <cpf>", and the CPF is later recovered
            // by removing "CPF - " from the name.
            pastas.add(pastaPai + "/" + "CPF - " + rs.getString(1));
        }

        // Libera as variáveis de memória
        if (sql != null) {
            NativeSql.releaseResources(sql);
            sql = null;
        }
        if (rs != null) {
            rs.close();
            rs = null;
        }

        this.cleanJdbc();
        return pastas;
    }

    /**
     * Método que converte os caminhos das pastas dos CPF em objetos File
     *
     * @param caminho
     * @return List<File>
     * @throws Exception
     */
    private List<File> criaPastasFunc(final List<String> caminho) throws Exception {
        List<File> retorno = new ArrayList<File>();
        int i = 0;
        for (i = 0; i < caminho.size(); i++) {
            retorno.add(new File(caminho.get(i)));
        }
        return retorno;
    }

    /**
     * Método que recebe a lista de pastas dos CPF e realiza a importação dos
     * arquivos PDF de cada pasta
     *
     * @param pastasFunc
     * @throws Exception
     */
    private void lancarTabela(List<File> pastasFunc) throws Exception {
        // Copies each new PDF into "<FREPBASEFOLDER>/recibos/<employee folder>" and records the
        // CPF and file name in TFPRECFUN. The recibos path depends on FREPBASEFOLDER even when the
        // source is FPRECIBOSRH, so a null parameter gives a folder literally named "null".
        this.setJdbc();
        NativeSql sql = null;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        byte[] bArray = null;
        int i = 0;
        // Caminho da pasta Recibos
        String path = this.getDiretorio() + System.getProperty("file.separator") + "recibos";
        File caminho = new File(path);
        if (!caminho.isDirectory()) {
            caminho.mkdir();
        }
        // Percorre as pastas dos funcionários
        for (i = 0; i < pastasFunc.size(); i++) {
            // Cria a pasta de origem do funcionário
            if (!pastasFunc.get(i).isDirectory()) {
                // The employee source folder is created when it is missing, so listFiles returns
                // an empty array instead of null.
                pastasFunc.get(i).mkdir();
            }
            // Cria a pasta do funcionário dentro de recibos
            caminho = new File(path + System.getProperty("file.separator") + pastasFunc.get(i).getName());
            if (!caminho.isDirectory()) {
                caminho.mkdir();
            }
            // Transfere os arquivos PDF para a tabela TFPRECFUN
            for (File atual : pastasFunc.get(i).listFiles()) {
                // Verifica se não é uma pasta e se o arquivo deve ser inserido
                if (!atual.isDirectory() && this.insereArquivo(pastasFunc.get(i).getName().replace("CPF - ", ""),
                        atual.getName())) {
                    File arquivo = new File(caminho.getAbsolutePath() + System.getProperty("file.separator") + atual.getName());
                    sql = new NativeSql(this.getJdbc());
                    sql.appendSql("INSERT INTO TFPRECFUN COLUMNS(CPF, NMARQUIVO) VALUES(:CPF, :NMARQUIVO)");
                    // The file is read into memory in one go, which limits it to the int range. A
                    // single read call may return fewer bytes than requested, and a short read
                    // goes unnoticed here.
                    bArray = new byte[(int) atual.length()];
                    fis = new FileInputStream(atual);
                    fis.read(bArray);
                    fis.close();
                    fos = new FileOutputStream(arquivo);
                    fos.write(bArray);
                    fos.close();
                    sql.setNamedParameter("CPF", pastasFunc.get(i).getName().replace("CPF - ", ""));
                    sql.setNamedParameter("NMARQUIVO", atual.getName());
                    // The ARQUIVO parameter has no placeholder in the INSERT, so only the CPF and
                    // the file name are stored.
                    sql.setNamedParameter("ARQUIVO", bArray);
                    sql.executeUpdate();
                    if (sql != null) {
                        NativeSql.releaseResources(sql);
                        sql = null;
                    }
                }
            }
        }
        this.cleanJdbc();
    }

    private String getDiretorio() throws Exception {
        ResultSet rs;
        String result = null;

        NativeSql sql = new NativeSql(this.getJdbc());
        sql.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FREPBASEFOLDER'");
        rs = sql.executeQuery();
        if (rs.next())
            result = rs.getString("TEXTO");
        if (sql != null) {
            NativeSql.releaseResources(sql);
            sql = null;
        }
        if (rs != null) {
            rs.close();
            rs = null;
        }
        return result;
    }

    /**
     * Returns true only for a file whose name ends in ".pdf", ignoring case, and whose CPF and
     * file name pair is not yet recorded. This prevents the same receipt from being inserted twice
     * on a later run.
     */
    private boolean insereArquivo(final String cpf, final String nmArquivo) throws Exception {
        NativeSql sql = new NativeSql(this.getJdbc());
        boolean retorno = false;
        ResultSet rs = null;

        sql.appendSql("SELECT COUNT(1) FROM TFPRECFUN WHERE CPF = :CPF AND NMARQUIVO = :NMARQUIVO");
        sql.setNamedParameter("CPF", cpf);
        sql.setNamedParameter("NMARQUIVO", nmArquivo);
        rs = sql.executeQuery();
        if ((rs.next() && rs.getInt(1) >= 1) || !nmArquivo.toLowerCase().endsWith(".pdf")) {
            return retorno;
        } else {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
            return true;
        }
    }
}
