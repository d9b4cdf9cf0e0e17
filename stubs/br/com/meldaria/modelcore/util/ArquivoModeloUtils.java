/* Stand-in for the host platform's model files: a path relative to the model folder (TSIPAR os.diretorio.modelos,
 * else system property modelos.dir, else ./modelos); null when the file does not exist. */
package br.com.meldaria.modelcore.util;

import java.io.File;

public class ArquivoModeloUtils {

    public static File getFile(String caminho) throws Exception {
        if (caminho == null) {
            return null;
        }
        File file = new File(caminho);
        if (!file.isAbsolute()) {
            Object dir = MGECoreParameter.getParameter("os.diretorio.modelos");
            String base = dir != null && !dir.toString().trim().isEmpty() ? dir.toString().trim()
                    : System.getProperty("modelos.dir", "modelos");
            file = new File(base, caminho);
        }
        return file.isFile() ? file : null;
    }
}
