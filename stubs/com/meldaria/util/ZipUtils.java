/* Stand-in for the host platform's ZIP helper: writes a file (or a folder's files) into an open ZipOutputStream. */
package com.meldaria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /** The file as an entry named after it; a folder as its files under the folder's name. */
    public static void putZipEntry(ZipOutputStream zos, File file) throws IOException {
        putZipEntry(zos, file, file.getName());
    }

    private static void putZipEntry(ZipOutputStream zos, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    putZipEntry(zos, f, name + "/" + f.getName());
                }
            }
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            putZipEntry(zos, name, in);
        }
    }

    /** The stream's bytes as an entry with the given name; the stream is not closed. */
    public static void putZipEntry(ZipOutputStream zos, String name, InputStream in) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        in.transferTo(zos);
        zos.closeEntry();
    }
}
