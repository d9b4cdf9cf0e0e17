/* Stand-in for the host platform's default message sink: writes to standard output. */
package br.com.meldaria.skw.environment.utils;

import br.com.meldaria.skw.environment.upd.MsgHandler;

public class DefaultMsgHandler implements MsgHandler {

    @Override
    public void showMsg(MsgType type, String message) {
        System.out.println("[" + type + "] " + message);
    }
}
