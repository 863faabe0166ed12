/*
 * Keeps at most one WebSocket to the configured endpoint and funnels its events into the
 * DownloadListener callback. The static onText, onBinary and onError give outside code the private
 * handlers, which parse messages as JSON for the listener or log errors. Socket state is guarded
 * by the instance lock, and SocketListener drops events from any socket but the current one. After
 * pause, reconnect does nothing until connect is called.
 */
package com.apptimize;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/** The SDK's client for the dashboard's live channel, a WebSocket that carries JSON messages. */
public class HttpTransport {
    static final String TAG = HttpTransport.class.getSimpleName();
    // hidden like the other literals: the query key of the instance id, the header of the device id
    private static final String[] STRINGS = {"", ""};

    private final String instanceId;
    private final ServerConfig endpoint;
    private final TransportListener listener;
    private final EventCallback callback = new DownloadListener(this);
    private final OkHttpClient client = new OkHttpClient();
    private WebSocket socket;
    private boolean connected;
    private boolean paused;
    private String deviceId;

    public HttpTransport(String instanceId, ServerConfig endpoint, TransportListener listener, AppContext context) {
        this.instanceId = instanceId;
        this.endpoint = endpoint;
        this.listener = listener;
    }

    public synchronized void connect() {
        paused = false;
        // Opening only when no socket exists makes repeated connect calls harmless, and a socket
        // that is still opening is kept.
        if (socket == null) {
            open();
        }
    }

    private void open() {
        HttpUrl url = HttpUrl.parse(endpoint.url.replaceFirst("^ws", "http"));
        if (url == null) {
            // An unparsable URL is reported as a failure carrying the URL text; socket stays null,
            // so connected stays false.
            callback.onFailure(new IOException(endpoint.url));
            return;
        }
        Request request = new Request.Builder().url(url.newBuilder().addQueryParameter(STRINGS[0], instanceId).build()).build();
        socket = client.newWebSocket(request, new SocketListener());
    }

    public synchronized void pause() {
        paused = true;
        close();
    }

    public synchronized void reconnect() {
        // While paused this does nothing; otherwise it drops the current socket and opens a new
        // one, whose events are the only ones passed on after that.
        if (paused) {
            return;
        }
        close();
        open();
    }

    public synchronized void close() {
        if (socket != null) {
            // Code 1000 is a normal closure. Clearing socket at once makes isCurrent reject the
            // old socket's remaining events, including its onClosed.
            socket.close(1000, null);
            socket = null;
        }
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized void send(JSONObject message) {
        if (socket == null) {
            // With no socket the message is logged and dropped, not queued.
            Logger.warn(TAG, String.valueOf(message));
            return;
        }
        socket.send(message.toString());
    }

    /** The device id the server named when the channel opened, else this device's own. */
    public synchronized String getDeviceId() {
        // close does not clear deviceId, so an id from an earlier connection is returned until a
        // new open's header replaces it.
        return deviceId != null ? deviceId : DeviceIdProvider.getDeviceId();
    }

    /** The server closes the channel: answer its close; the socket's end then restarts it. */
    public synchronized void handleStatus(String status) {
        Logger.info(TAG, status);
        connected = false;
        // socket is left set here, so the closing socket's onClosed still passes isCurrent and
        // calls callback.reset.
        if (socket != null) {
            socket.close(1000, null);
        }
    }

    private void onText(String data) {
        try {
            // Text that is not valid JSON is logged and dropped, so one bad message does not close
            // the channel.
            listener.onMessage(new JSONObject(data));
        } catch (JSONException e) {
            Logger.warn(TAG, data, e);
        }
    }

    private void onBinary(byte[] payload) {
        try {
            // Binary frames are decompressed to text first; a decompression failure is logged with
            // the instance id.
            onText(CryptoUtil.decompress(payload));
        } catch (IOException e) {
            Logger.warn(TAG, instanceId, e);
        }
    }

    private void onError(Exception e) {
        Logger.error(TAG, instanceId, e);
    }

    public static void onText(HttpTransport transport, String data) {
        transport.onText(data);
    }

    public static void onBinary(HttpTransport transport, byte[] payload) {
        transport.onBinary(payload);
    }

    public static void onError(HttpTransport transport, Exception e) {
        transport.onError(e);
    }

    /** Passes the socket's events on to the callback while this socket is the current one. */
    private class SocketListener extends WebSocketListener {
        private boolean isCurrent(WebSocket webSocket) {
            synchronized (HttpTransport.this) {
                return webSocket == socket;
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (HttpTransport.this) {
                if (webSocket != socket) {
                    return;
                }
                // connected becomes true only here, for the current socket. A device id header,
                // when present, overrides the local id.
                connected = true;
                String id = response.header(STRINGS[1]);
                if (id != null) {
                    deviceId = id;
                }
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (isCurrent(webSocket)) {
                callback.onMessage(text);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (isCurrent(webSocket)) {
                callback.onPayload(bytes.toByteArray());
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            if (isCurrent(webSocket)) {
                callback.onCode(code, reason);
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if (isCurrent(webSocket)) {
                callback.reset();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (isCurrent(webSocket)) {
                // A Throwable that is not an Exception is wrapped in an IOException, since the
                // callback takes only Exception.
                callback.onFailure(t instanceof Exception ? (Exception) t : new IOException(t));
            }
        }
    }
}
