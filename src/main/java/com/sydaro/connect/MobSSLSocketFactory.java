/*
 * Makes TLS sockets for the Apache HTTP client from a given SSLContext, and uses
 * HttpsURLConnection's default factory when the context is null. connectSocket creates or reuses
 * an SSLSocket, binds it, connects with the connection timeout from the params, sets the read
 * timeout and then runs the hostname verifier. createSocket(Socket, ...) layers TLS over an
 * existing socket and checks the host the same way. The verifier is kept from construction and
 * both paths call it.
 */
package com.sydaro.connect;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/** https sockets from the app's SSLContext (the platform's default when it has none), with the hostname checked. */
public class MobSSLSocketFactory implements LayeredSocketFactory {
    private final javax.net.ssl.SSLSocketFactory factory;
    private final X509HostnameVerifier hostnameVerifier;

    public MobSSLSocketFactory(SSLContext sslContext, X509HostnameVerifier hostnameVerifier) {
        this.factory = sslContext != null ? sslContext.getSocketFactory() : HttpsURLConnection.getDefaultSSLSocketFactory();
        this.hostnameVerifier = hostnameVerifier;
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
                                HttpParams params) throws IOException {
        // A socket passed in must already be an SSLSocket, such as one from createSocket(), or the
        // cast fails.
        SSLSocket socket = (SSLSocket) (sock != null ? sock : createSocket());
        // Binds only when a local address or a positive port is asked for; a negative port becomes
        // 0, which lets the system choose.
        if (localAddress != null || localPort > 0) {
            socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        // The check runs after connect so the peer's certificate is there to verify; a mismatch
        // throws IOException, so the caller never gets a socket for the wrong host.
        hostnameVerifier.verify(host, socket);
        return socket;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
        hostnameVerifier.verify(host, sslSocket);
        return sslSocket;
    }
}
