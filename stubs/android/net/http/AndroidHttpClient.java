/*
 * Stand-in for android.net.http.AndroidHttpClient, which the platform no longer has: an HTTP client
 * named by its user agent, on Apache HttpClient 4.5.14, with the members the app calls.
 */
package android.net.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {
    /**
     * As on the platform: a connection or a read that waits a minute fails.
     */
    private static final int TIMEOUT_MILLIS = 60 * 1000;

    private final CloseableHttpClient client;

    private AndroidHttpClient(String userAgent) {
        // The sockets are made here: HttpClient's own TLS factory does not load next to the
        // platform's older copies of some org.apache.http classes.
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", new SocketFactory(false))
                .register("https", new SocketFactory(true)).build());
        connections.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(TIMEOUT_MILLIS).build());
        client = HttpClients.custom().setUserAgent(userAgent).setConnectionManager(connections)
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS).build()).build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    /**
     * The response's entity holds the connection until it is read to its end or closed.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    /**
     * Plain sockets, or TLS over them with the server's certificate checked against the host name.
     */
    private static final class SocketFactory extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory {
        private final boolean tls;

        SocketFactory(boolean tls) {
            this.tls = tls;
        }

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote, InetSocketAddress local, HttpContext context) throws IOException {
            try {
                Socket plain = super.connectSocket(timeout, socket, host, remote, local, context);
                return tls ? createLayeredSocket(plain, host.getHostName(), remote.getPort(), context) : plain;
            } catch (SocketTimeoutException e) {
                // HttpClient would wrap it in a ConnectTimeoutException, which the platform's copy
                // of that class cannot build.
                InterruptedIOException timedOut = new InterruptedIOException("Connect to " + host + " timed out");
                timedOut.initCause(e);
                throw timedOut;
            }
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket tlsSocket = (SSLSocket) ((javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters parameters = tlsSocket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tlsSocket.setSSLParameters(parameters);
            tlsSocket.startHandshake();
            return tlsSocket;
        }
    }
}
