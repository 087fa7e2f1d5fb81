/*
 * Runs an HTTP server on Netty NIO, bound to all local interfaces at a chosen port (9001 by
 * default). The server is also the request listener of its own pipelines. Requests and errors
 * arrive through HttpServerRequestHandler at onHttpServerRequest and onHttpServerRequestError.
 * These forward to the supplied request listener, or answer 404 or 500 when none was given. start
 * and stop flip the running flag and notify the optional server listener. shutdown stops, then
 * releases the NIO pools.
 */
package com.samsung.multiscreen.net.http.server;

import com.samsung.multiscreen.net.NetworkUtil;
import com.samsung.multiscreen.net.http.HttpUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

/**
 * Provides an MDC http service implementation.
 */
public class HttpServer implements HttpServerRequestListener {

    /**
     * Default Port for a MDC service.
     */
    public final static int DEFAULT_PORT = 9001;

    /**
     * Either listener may be null. The methods below check before each use.
     */
    private HttpServerListener serverListener;
    private HttpServerRequestListener requestListener;

    private Channel serverChannel;
    /**
     * Guards start and stop, so a second start or stop returns false and does nothing.
     */
    private boolean running = false;

    private ServerBootstrap bootstrap;
    /**
     * Holds the port of the last successful bind. Before any start it reads 9001.
     */
    private int port = DEFAULT_PORT;

    /**
     * Creates a new HttpServer.
     *
     * @param serverListener  Listener for server status changes.
     * @param requestListener Listener for server request events.
     */
    public HttpServer(HttpServerListener serverListener, HttpServerRequestListener requestListener) {
        // Prevent ipv6 from being used on any socket connections
        System.setProperty("java.net.preferIPv4Stack", "true");

        this.serverListener = serverListener;
        this.requestListener = requestListener;

        NioServerSocketChannelFactory factory = new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(),
                Executors.newCachedThreadPool());

        bootstrap = new ServerBootstrap(factory);

        // Turns off Nagle's algorithm on accepted connections, so small responses go out without
        // delay.
        bootstrap.setOption("child.tcpNoDelay", true);
        // Passing this routes each request through the methods below instead of straight to
        // requestListener.
        bootstrap.setPipelineFactory(new HttpServerPipelineFactory(this));
    }

    public HttpServer() {
        this(null, null);
    }

    public HttpServer(HttpServerListener serverListener) {
        this(serverListener, null);
    }

    public HttpServer(HttpServerRequestListener requestListener) {
        this(null, requestListener);
    }

    /**
     * Stops first so the listening channel is closed before the bootstrap's thread pools are
     * released.
     */
    public void shutdown() {
        stop();
        bootstrap.releaseExternalResources();
    }

    public boolean isRunning() {
        return running;
    }

    public String getHost() {
        InetAddress hostAddress = NetworkUtil.getLocalAddress();
        return hostAddress.getHostAddress();
    }

    public int getPort() {
        return port;
    }

    public URI getUri() {
        return URI.create("http://" + getHost() + ":" + getPort());
    }

    public boolean start() {
        return start(DEFAULT_PORT);
    }

    public boolean start(int port) {
        boolean result = false;

        if (!running) {
            try {
                // If the bind throws, for example when the port is in use, the catch leaves
                // running false and port unchanged, so start returns false.
                serverChannel = bootstrap.bind(new InetSocketAddress(port));
                this.port = port;
                running = true;
            } catch (Exception e) {
                e.printStackTrace();
                running = false;
            }

            // The listener hears of a start only after a successful bind.
            if (running && serverListener != null) {
                serverListener.onHttpServerStart();
            }

            result = running;
        }

        return result;
    }

    public boolean stop() {
        boolean result = false;

        if (running) {
            try {
                // If close throws, the catch still marks the server stopped, so the listener is
                // notified and true is returned.
                serverChannel.close();
                running = false;
            } catch (Exception e) {
                e.printStackTrace();
                running = false;
            }

            if (!running && serverListener != null) {
                serverListener.onHttpServerStop();
            }

            if (!running) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onHttpServerRequest(HttpRequest request, Channel channel) {
        if (requestListener == null) {
            // With no request listener, every request gets a not-found response.
            HttpResponse response = HttpUtil.createNotFoundResponse();
            channel.write(response);
        } else {
            requestListener.onHttpServerRequest(request, channel);
        }
    }

    @Override
    public void onHttpServerRequestError(Exception exception, Channel channel) {
        if (requestListener == null) {
            // With no request listener, every pipeline error gets an internal-error response.
            HttpResponse response = HttpUtil.createInternalErrorResponse();
            channel.write(response);
        } else {
            requestListener.onHttpServerRequestError(exception, channel);
        }
    }
}
