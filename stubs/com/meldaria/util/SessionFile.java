/* Stand-in for the host platform's downloadable file kept in the HTTP session. */
package com.meldaria.util;

import java.io.Serializable;

public class SessionFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fileName;
    private final String contentType;
    private final byte[] data;

    private SessionFile(String fileName, String contentType, byte[] data) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.data = data;
    }

    public static SessionFile createSessionFile(String fileName, String contentType, byte[] data) {
        return new SessionFile(fileName, contentType, data);
    }
}
