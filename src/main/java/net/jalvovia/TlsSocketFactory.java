/*
 * Wraps the default TLS socket factory so that every socket it creates is limited to TLSv1.2. The
 * constructor builds the delegate once, and cipher-suite queries are passed straight to it. Each
 * createSocket overload asks the delegate for a socket and then passes the result through
 * enableTls12 before returning it.
 */
package net.jalvovia;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {
    public final SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // getInstance throws NoSuchAlgorithmException when no provider offers TLS, so construction
        // fails instead of leaving delegate unset.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Passing null for all three arguments makes the context use the default key managers,
        // trust managers and random source.
        sslContext.init(null, null, null);
        this.delegate = sslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The socket is still unconnected here, so the protocol limit is in place before any
        // handshake.
        return enableTls12(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over the already connected socket s, and the protocol limit
        // still applies to the new layer.
        return enableTls12(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls12(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Any other socket type is returned unchanged.
     */
    public static Socket enableTls12(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.2"});
        }
        return socket;
    }
}
