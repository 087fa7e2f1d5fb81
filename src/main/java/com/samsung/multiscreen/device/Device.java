/*
 * Finds a TV and talks to it over HTTP. getByCode asks the look-up service named by a system
 * property for the TV with the given PIN, then builds a Device from the uri in the JSON answer.
 * getApplication asks that TV for an application by run title, and connectToChannel opens a
 * WebSocket channel on the same host and port. Both GETs go through get, which sends on one shared
 * HttpClient and turns any status other than 200 into an exception.
 */
package com.samsung.multiscreen.device;

import com.samsung.multiscreen.application.Application;
import com.samsung.multiscreen.channel.Channel;
import com.samsung.multiscreen.net.AsyncResult;
import com.samsung.multiscreen.net.http.client.HttpClient;

import java.net.URI;
import java.util.Map;

import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringEncoder;
import org.jboss.netty.util.CharsetUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A TV found by its PIN. The PIN look-up service answers GET /device?pin=PIN with
 * {"uri":"http://host:port"}, the TV's own service; the TV answers GET /application?runTitle=TITLE
 * for an application it holds and opens channels at ws://host:port/channel/ID?ATTRIBUTES.
 */
public class Device {
    /**
     * System property with the PIN look-up service's address, http://host:port.
     */
    public static final String LOOKUP_PROPERTY = "multiscreen.lookup";

    private static final int TIMEOUT = 5000;
    /**
     * Shared by every request in the process.
     */
    private static final HttpClient httpClient = new HttpClient();

    private final URI uri;

    private Device(URI uri) {
        this.uri = uri;
    }

    public static void getByCode(String pinCode, final DeviceAsyncResult<Device> callback) {
        // The pin 123456 gives the path /device?pin=123456.
        QueryStringEncoder path = new QueryStringEncoder("/device");
        path.addParam("pin", pinCode);
        get(URI.create(System.getProperty(LOOKUP_PROPERTY)), path.toString(), new AsyncResult<String>() {
            @Override
            public void onResult(String body) {
                try {
                    // A body that is not JSON, or has no uri string, goes to onException, so the
                    // callback still gets an error.
                    callback.onResult(new Device(URI.create(new JSONObject(body).getString("uri"))));
                } catch (JSONException e) {
                    onException(e);
                }
            }

            @Override
            public void onException(Exception e) {
                // The error carries the exception's text, such as the status that get reports.
                callback.onError(new DeviceError(e.getMessage()));
            }
        });
    }

    public void getApplication(String runTitle, final AsyncResult<Application> callback) {
        QueryStringEncoder path = new QueryStringEncoder("/application");
        path.addParam("runTitle", runTitle);
        get(uri, path.toString(), new AsyncResult<String>() {
            @Override
            public void onResult(String body) {
                // Any 200 counts as found; the body is not read.
                callback.onResult(new Application());
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    public void connectToChannel(String channelId, Map<String, String> attributes,
            DeviceAsyncResult<Channel> callback) {
        // An empty base makes toString give the bare query: {name=a/b} gives ?name=a%2Fb, which
        // the replace turns into ?name=a%252Fb, and no attributes give an empty string.
        QueryStringEncoder query = new QueryStringEncoder("");
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            query.addParam(attribute.getKey(), attribute.getValue());
        }
        // The handshake sends the URI's decoded query, so the encoded query is escaped once more.
        Channel.connect(URI.create("ws://" + uri.getHost() + ":" + uri.getPort() + "/channel/" + channelId
                + query.toString().replace("%", "%25")), callback);
    }

    /**
     * Hands on the body of a 200 answer, and any other status as an exception.
     */
    private static void get(URI service, String path, final AsyncResult<String> callback) {
        HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, path);
        // The request names only a path, so this Host header is the only address that sendAsync is
        // given.
        request.headers().set(HttpHeaders.Names.HOST, service.getHost() + ":" + service.getPort());
        // Asks the server to close the connection after answering.
        request.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.CLOSE);
        httpClient.sendAsync(request, TIMEOUT, new AsyncResult<HttpResponse>() {
            @Override
            public void onResult(HttpResponse response) {
                // Only 200 itself passes; any other 2xx status, such as 204, also becomes an
                // exception.
                if (response.getStatus().equals(HttpResponseStatus.OK)) {
                    callback.onResult(response.getContent().toString(CharsetUtil.UTF_8));
                } else {
                    // The exception's message is the status, such as 404 Not Found.
                    callback.onException(new Exception(response.getStatus().toString()));
                }
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }
}
