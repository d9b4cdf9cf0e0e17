/*
 * Stand-in for the host platform's eSocial generation and transmission program, which runs beside the module on the same
 * database: the module asks it for a generation with a TFPPARAMESOCIAL row in status 'P' or 'W' and polls for the row to
 * be closed, and releases events for sending as EVTFILA rows in situation 'P' and polls for the answer. This plain
 * stand-in builds no event XML and transmits nothing: once a second it closes the open requests as finished ('F'), and
 * answers each released event as not sent ('E', with a message saying so). The start runs it while the setting
 * "pes.esocial.host" is true (the default).
 */
package br.com.meldaria.jape.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class EsocialHostProgram {

    private static final String NAO_ENVIADO = "Evento não transmitido: o programa de envio do eSocial não está neste ambiente";
    private static Thread worker;

    private EsocialHostProgram() {
    }

    /** Starts the program once per JVM when the setting allows it. */
    public static void startIfEnabled() {
        if (Boolean.parseBoolean(System.getProperty("pes.esocial.host", "true"))) {
            start();
        }
    }

    public static synchronized void start() {
        if (worker != null) {
            return;
        }
        worker = new Thread(EsocialHostProgram::run, "esocial-host-program");
        worker.setDaemon(true);
        worker.start();
    }

    public static synchronized void stop() throws InterruptedException {
        Thread running = worker;
        worker = null;
        if (running != null) {
            running.interrupt();
            running.join();
        }
    }

    private static void run() {
        while (worker == Thread.currentThread()) {
            try {
                Connection conn = H2Database.connection();
                try (PreparedStatement geracao = conn.prepareStatement("UPDATE TFPPARAMESOCIAL SET STATUS = 'F' WHERE STATUS IN ('P', 'W')");
                        PreparedStatement envio = conn.prepareStatement("UPDATE EVTFILA SET SITUACAO = 'E', MSG = ?, DHPROC = CURRENT_TIMESTAMP WHERE SITUACAO = 'P'")) {
                    geracao.executeUpdate();
                    envio.setString(1, NAO_ENVIADO);
                    envio.executeUpdate();
                }
            } catch (SQLException e) {
                // a row locked by a running transaction is taken at the next round
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
