/*
 * Sends HTTP requests over Netty client channels, connecting to the address in the request's Host
 * header when no open channel is passed in. Each send installs a new pipeline factory that carries
 * that send's timeout, callback and the shared thread pool, so the response or error reaches the
 * caller only through the callback. One hashed-wheel timer serves the read-timeout handlers of all
 * sends. sendAsync moves the blocking connect and write onto the thread pool. shutdown tears down
 * the latest factory, the timer, the bootstrap's NIO pools and the thread pool.
 */
package com.samsung.multiscreen.net.http.client;

import com.samsung.multiscreen.net.AsyncResult;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

/**
 * Provides access to an Http Client.
 */
public class HttpClient {
    private ClientBootstrap bootstrap = null;
    /**
     * Runs sendAsync tasks and is also the executor each response handler uses to call back.
     * shutdown shuts it down, including a pool given to the constructor.
     */
    private ExecutorService threadPool;
    private Timer timer;

    public HttpClient(ExecutorService threadPool) {
        this.threadPool = threadPool;

        // The NIO boss and worker pools are separate cached pools, not threadPool. They are freed
        // by releaseExternalResources in shutdown.
        bootstrap = new ClientBootstrap(
                new NioClientSocketChannelFactory(
                        Executors.newCachedThreadPool(),
                        Executors.newCachedThreadPool()
                ));

        // Shared by every ReadTimeoutHandler the per-send factories create, and stopped in
        // shutdown.
        timer = new HashedWheelTimer();
    }

    public HttpClient() {
        this(Executors.newCachedThreadPool());
    }

    public void shutdown() {
        try {
            // Only the factory installed by the most recent send is reached here. Any failure,
            // such as the cast, is printed and teardown goes on.
            HttpClientPipelineFactory factory = (HttpClientPipelineFactory) bootstrap.getPipelineFactory();

            if (factory != null) {
                factory.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            timer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        bootstrap.releaseExternalResources();
        threadPool.shutdown();
    }

    /**
     * Passes a null channel, so every call opens a new connection.
     */
    public Channel send(final HttpRequest request, final int timeOut, AsyncResult<HttpResponse> callback) {
        return send(null, request, timeOut, callback);
    }

    public synchronized Channel send(Channel channel, final HttpRequest request, final int timeOut, AsyncResult<HttpResponse> callback) {
        // Each send replaces the shared factory, and sends take turns, so a new channel is opened
        // with this send's factory. A reused open channel keeps the pipeline, timeout and
        // callback it was opened with.
        bootstrap.setPipelineFactory(new HttpClientPipelineFactory(timer, timeOut, callback, threadPool));

        if (channel == null || !channel.isOpen()) {
            channel = openChannel(request);
        }

        // The write is asynchronous, and the return value is the channel, not the response.
        channel.write(request);

        return channel;
    }

    private Channel openChannel(final HttpRequest request) {
        String hostSocket = request.getHeader("Host");
        String host = hostSocket.split(":")[0];
        int port = Integer.parseInt(hostSocket.split(":")[1]);

        InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
        ChannelFuture f = bootstrap.connect(inetSocketAddress);
        // Blocks until the connect attempt ends. The channel is returned even if it failed to
        // connect.
        return f.awaitUninterruptibly().getChannel();
    }

    /**
     * Returns at once, and the channel used is not exposed to the caller.
     */
    public void sendAsync(final HttpRequest request, final int timeOut, final AsyncResult<HttpResponse> callback) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                send(request, timeOut, callback);
            }
        });
    }
}
