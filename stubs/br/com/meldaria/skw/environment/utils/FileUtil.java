/* Stand-in for the host platform's file helper. */
package br.com.meldaria.skw.environment.utils;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class FileUtil {

    /** Deletes the file, or the directory with its contents; false when it could not. */
    public static boolean delete(File file) {
        return FileUtils.deleteQuietly(file);
    }
}
