/*
 * Stand-in for the TV and its PIN look-up service, which cannot be had here: one small server on
 * loopback, served through the app's own HttpServer, speaking the wire format of Device and Channel.
 */
package standin;

import com.samsung.multiscreen.net.http.HttpUtil;
import com.samsung.multiscreen.net.http.server.HttpServer;
import com.samsung.multiscreen.net.http.server.HttpServerRequestListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.jboss.netty.util.CharsetUtil;
import org.json.JSONObject;

/**
 * Makes up a 6-digit PIN when it starts, holds one application by its run title and accepts
 * remotes on the channel CHANNEL_ID.
 */
public class TvStandIn implements HttpServerRequestListener {
    public static final String CHANNEL_ID = "com.samsung.multiscreen.chatdemo";

    private final String runTitle;
    private final String pin = String.format("%06d", new Random().nextInt(1000000));
    private final HttpServer server = new HttpServer(this);
    /** Each connected remote with the attributes it joined with. */
    private final Map<Channel, Map<String, String>> remotes = new ConcurrentHashMap<Channel, Map<String, String>>();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    public TvStandIn(String runTitle) {
        this.runTitle = runTitle;
    }

    public void start() throws IOException {
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        server.start(port);
        System.out.println("TV PIN: " + pin);
    }

    public void shutdown() {
        server.shutdown();
    }

    public String getPin() {
        return pin;
    }

    /** The look-up service's and the TV's address, on loopback. */
    public String getAddress() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort();
    }

    /** The attributes of each remote that is connected now. */
    public List<Map<String, String>> getRemotes() {
        return List.copyOf(remotes.values());
    }

    /** The messages that the remotes sent, in order. */
    public BlockingQueue<String> getReceived() {
        return received;
    }

    public void sendToRemotes(String message) {
        String frame = "{\"event\":\"message\",\"from\":\"host\",\"message\":" + JSONObject.quote(message) + "}";
        for (Channel remote : remotes.keySet()) {
            remote.write(new TextWebSocketFrame(frame));
        }
    }

    public void closeRemotes() {
        for (Channel remote : remotes.keySet()) {
            remote.write(new CloseWebSocketFrame()).addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void onHttpServerRequest(HttpRequest request, Channel channel) {
        QueryStringDecoder query = new QueryStringDecoder(request.getUri());
        String path = query.getPath();
        if (path.equals("/device") && pin.equals(parameter(query, "pin"))) {
            answer(channel, "{\"uri\":\"" + getAddress() + "\"}");
        } else if (path.equals("/application") && runTitle.equals(parameter(query, "runTitle"))) {
            answer(channel, "{\"runTitle\":" + JSONObject.quote(runTitle) + "}");
        } else if (path.equals("/channel/" + CHANNEL_ID)) {
            join(request, channel, query);
        } else {
            channel.write(HttpUtil.createNotFoundResponse()).addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void onHttpServerRequestError(Exception exception, Channel channel) {
        exception.printStackTrace();
        channel.close();
    }

    private static String parameter(QueryStringDecoder query, String name) {
        List<String> values = query.getParameters().get(name);
        return values == null ? null : values.get(0);
    }

    private static void answer(Channel channel, String json) {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        response.setContent(ChannelBuffers.copiedBuffer(json, CharsetUtil.UTF_8));
        HttpHeaders.setContentLength(response, response.getContent().readableBytes());
        channel.write(response).addListener(ChannelFutureListener.CLOSE);
    }

    private void join(HttpRequest request, final Channel channel, QueryStringDecoder query) {
        final Map<String, String> attributes = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> parameter : query.getParameters().entrySet()) {
            attributes.put(parameter.getKey(), parameter.getValue().get(0));
        }
        channel.getPipeline().replace("handler", "remote", new SimpleChannelUpstreamHandler() {
            @Override
            public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
                if (e.getMessage() instanceof TextWebSocketFrame) {
                    String message = new JSONObject(((TextWebSocketFrame) e.getMessage()).getText()).getString("message");
                    System.out.println("TV got from " + attributes.get("name") + ": " + message);
                    received.add(message);
                } else if (e.getMessage() instanceof CloseWebSocketFrame) {
                    channel.close();
                }
            }

            @Override
            public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
                remotes.remove(channel);
                System.out.println("TV: " + attributes.get("name") + " left");
            }
        });
        String location = "ws://" + HttpHeaders.getHost(request) + request.getUri();
        new WebSocketServerHandshakerFactory(location, null, false).newHandshaker(request)
                .handshake(channel, request).addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) {
                        remotes.put(channel, attributes);
                        System.out.println("TV: " + attributes.get("name") + " joined with " + attributes);
                        channel.write(new TextWebSocketFrame("{\"event\":\"connect\"}"));
                    }
                });
    }
}
