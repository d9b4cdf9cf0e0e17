/* Stand-in for the host platform's progress message sink of a database update. */
package br.com.meldaria.skw.environment.upd;

public interface MsgHandler {

    /** Message kinds. */
    enum MsgType {
        INFO
    }

    void showMsg(MsgType type, String message);
}
