/* Stand-in for the host platform's e-mail sender parts the code uses: the connection failure and the OAuth
 * settings of an SMTP account (the sending itself is done by the code with JavaMail). */
package br.com.meldaria.modelcore.senders;

import java.math.BigDecimal;

public class EMailSender {

    /** The SMTP server could not be reached or refused the login. */
    public static class ConnectionException extends Exception {

        private static final long serialVersionUID = 1L;

        public ConnectionException(String message) {
            super(message);
        }
    }

    /** OAuth settings of an SMTP account. */
    public static class ConfigsOAuthContext {
        public Boolean usaOAuth;
        public BigDecimal codSMTP;
        public BigDecimal codConfigsOAuth;
        public String token;
        public String refreshToken;
        public String expiraEm;
    }
}
