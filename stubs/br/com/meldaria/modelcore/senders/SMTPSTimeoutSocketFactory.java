/* Stand-in for the host platform's SSL socket factory for SMTPS with a timeout, used when the account is set to
 * ignore the server certificate: the certificate is not checked, and connect/read wait at most the timeout. */
package br.com.meldaria.modelcore.senders;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

public class SMTPSTimeoutSocketFactory extends SSLSocketFactory {

    private static volatile long timeout = 20000L;

    private final SSLSocketFactory delegate;

    public SMTPSTimeoutSocketFactory() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);
            delegate = ctx.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** JavaMail looks the factory up through this method when given the class name. */
    public static SMTPSTimeoutSocketFactory getDefault() {
        return new SMTPSTimeoutSocketFactory();
    }

    public static void setTimeout(long millis) {
        timeout = millis;
    }

    private Socket timed(Socket s) throws IOException {
        s.setSoTimeout((int) timeout);
        return s;
    }

    @Override
    public Socket createSocket() throws IOException {
        return timed(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return timed(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket plain = new Socket();
        plain.connect(new InetSocketAddress(host, port), (int) timeout);
        return timed(delegate.createSocket(plain, host, port, true));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket plain = new Socket();
        plain.bind(new InetSocketAddress(localHost, localPort));
        plain.connect(new InetSocketAddress(host, port), (int) timeout);
        return timed(delegate.createSocket(plain, host, port, true));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return createSocket(host.getHostAddress(), port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSocket(address.getHostAddress(), port, localAddress, localPort);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
