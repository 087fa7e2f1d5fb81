/*
 * Tests HttpServer over real sockets, with an HttpClient that is shut down after each test. Each
 * test takes a free port and starts a server with a lifecycle listener that records start and
 * stop; two of the three tests also give it an echo listener that answers with the requested uri.
 * The tests then send GETs and check what comes back. sendAsync gives each request its own queue,
 * so a response is matched to its request without relying on arrival order.
 */
package com.samsung.multiscreen.net.http.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.samsung.multiscreen.net.AsyncResult;
import com.samsung.multiscreen.net.NetworkUtil;
import com.samsung.multiscreen.net.http.client.HttpClient;

import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;
import org.junit.After;
import org.junit.Test;

public class HttpServerTest {
    private final HttpClient client = new HttpClient();
    /**
     * Start and stop calls in the order they came, compared at the end of the first test.
     */
    private final List<String> serverEvents = new ArrayList<String>();
    private final HttpServerListener serverListener = new HttpServerListener() {
        @Override
        public void onHttpServerStart() {
            serverEvents.add("start");
        }

        @Override
        public void onHttpServerStop() {
            serverEvents.add("stop");
        }
    };

    /** Answers each request with the uri that it asked for. */
    private final HttpServerRequestListener echo = new HttpServerRequestListener() {
        @Override
        public void onHttpServerRequest(HttpRequest request, Channel channel) {
            HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            response.setContent(ChannelBuffers.copiedBuffer("you asked for " + request.getUri(), CharsetUtil.UTF_8));
            // The length header tells the client where the body ends.
            HttpHeaders.setContentLength(response, response.getContent().readableBytes());
            channel.write(response);
        }

        @Override
        public void onHttpServerRequestError(Exception exception, Channel channel) {
        }
    };

    @After
    public void shutdownClient() {
        client.shutdown();
    }

    @Test
    public void requestReachesTheRequestListenerWhichAnswersIt() throws Exception {
        HttpServer server = new HttpServer(serverListener, echo);
        int port = freePort();
        // start returns true only when it opens the port; a second start while the server is
        // running returns false.
        assertTrue(server.start(port));
        assertTrue(server.isRunning());
        assertFalse(server.start(port));

        HttpResponse response = get(port, "/hello");
        assertEquals(HttpResponseStatus.OK, response.getStatus());
        assertEquals("you asked for /hello", response.getContent().toString(CharsetUtil.UTF_8));

        URI uri = server.getUri();
        assertEquals("http", uri.getScheme());
        // The uri names the machine's local address from NetworkUtil, even though the requests
        // here are sent to 127.0.0.1.
        assertEquals(NetworkUtil.getLocalAddress().getHostAddress(), uri.getHost());
        assertEquals(port, uri.getPort());

        assertTrue(server.stop());
        // A second stop returns false, and shutdown after stop adds no second stop event.
        assertFalse(server.stop());
        assertFalse(server.isRunning());
        server.shutdown();
        assertEquals(List.of("start", "stop"), serverEvents);
    }

    @Test
    public void requestsSentTogetherEachGetTheirOwnResponse() throws Exception {
        HttpServer server = new HttpServer(serverListener, echo);
        int port = freePort();
        server.start(port);
        try {
            List<BlockingQueue<HttpResponse>> answers = new ArrayList<BlockingQueue<HttpResponse>>();
            // All 200 requests go out before any answer is read, so they are in flight together.
            for (int i = 0; i < 200; i++) {
                answers.add(sendAsync(port, "/" + i));
            }
            for (int i = 0; i < 200; i++) {
                // Reading each queue by index checks every response against its own path.
                HttpResponse response = answers.get(i).poll(5, TimeUnit.SECONDS);
                assertNotNull("no response", response);
                assertEquals("you asked for /" + i, response.getContent().toString(CharsetUtil.UTF_8));
            }
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void serverWithoutRequestListenerAnswersNotFound() throws Exception {
        // No request listener is given, so every path gets 404.
        HttpServer server = new HttpServer(serverListener);
        int port = freePort();
        server.start(port);
        try {
            assertEquals(HttpResponseStatus.NOT_FOUND, get(port, "/anything").getStatus());
        } finally {
            server.shutdown();
        }
    }

    private HttpResponse get(int port, String path) throws InterruptedException {
        HttpResponse response = sendAsync(port, path).poll(5, TimeUnit.SECONDS);
        assertNotNull("no response", response);
        return response;
    }

    private BlockingQueue<HttpResponse> sendAsync(int port, String path) {
        // Passes the response from the client's callback thread to the test thread.
        final BlockingQueue<HttpResponse> responses = new LinkedBlockingQueue<HttpResponse>();
        HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, path);
        // The request carries no address besides this Host header.
        request.headers().set(HttpHeaders.Names.HOST, "127.0.0.1:" + port);
        client.sendAsync(request, 5000, new AsyncResult<HttpResponse>() {
            @Override
            public void onResult(HttpResponse response) {
                responses.add(response);
            }

            @Override
            public void onException(Exception e) {
                // A failure is only printed; the queue stays empty, so the caller's poll returns
                // null and assertNotNull fails.
                e.printStackTrace();
            }
        });
        return responses;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes on return so that the server
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
