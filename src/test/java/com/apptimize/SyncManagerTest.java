package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live connection, with the dashboard's end served by MockWebServer on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    private final MockWebServer server = new MockWebServer();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private final BlockingQueue<WebSocket> sockets = new LinkedBlockingQueue<WebSocket>();
    private final BlockingQueue<String> handled = new LinkedBlockingQueue<String>();
    private SyncManager sync;

    private final WebSocketListener dashboard = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.add(webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            received.add(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
        }
    };

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().withWebSocketUpgrade(dashboard));
        }
        server.start();
        // the endpoint setting points at the loopback server
        ServerConfig endpoint = new ServerConfig(server.url("/live").toString());
        sync = new SyncManager("app", "user", "device", "1", endpoint, new AppConfig("app", null, null, null),
                new SdkContext(RuntimeEnvironment.getApplication()), false, true, false);
        sync.setListener(new MessageHandler() {
            @Override
            public void refresh() {
                handled.add("refresh");
            }

            @Override
            public void receive(JSONObject message) {
                handled.add("receive");
            }

            @Override
            public void accept(JSONObject message) {
                handled.add("accept");
            }

            @Override
            public void apply(JSONObject message) {
                handled.add("apply");
            }

            @Override
            public void merge(JSONObject message) {
                handled.add("merge");
            }

            @Override
            public void load(JSONObject message) {
                handled.add("load");
            }

            @Override
            public void handle(JSONObject message) {
                handled.add("handle");
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        sync.forceStop();
        server.shutdown();
    }

    private WebSocket connect() throws InterruptedException {
        sync.setActive(false);
        WebSocket socket = sockets.poll(5, TimeUnit.SECONDS);
        assertNotNull(socket);
        for (int i = 0; i < 50 && !sync.isConnected(); i++) {
            Thread.sleep(20);
        }
        assertTrue(sync.isConnected());
        return socket;
    }

    // Every message type and key is a hidden "": a message without the "" key has type "" and so
    // matches the first branch (reset the config, refresh the listener); the reset tells ConfigListener,
    // which sends the dashboard the keys ({"":[]}). A message sent by SyncManager is wrapped under "".
    @Test
    public void messagesGoBothWaysOverTheSocket() throws Exception {
        WebSocket dashboardEnd = connect();

        sync.sendMessage(new JSONObject().put("n", 1));
        assertEquals("{\"\":{\"n\":1}}", received.poll(5, TimeUnit.SECONDS));

        dashboardEnd.send("{}");
        assertEquals("{\"\":[]}", received.poll(5, TimeUnit.SECONDS));
        assertEquals("refresh", handled.poll(5, TimeUnit.SECONDS));
        assertTrue(handled.isEmpty());
    }

    // The declared variables go to the dashboard as name, type and default value; all under the hidden
    // "" key, so each keeps only its default.
    @Test
    public void declaredVariablesAreSent() throws Exception {
        ApptimizeVar<String> var = new ApptimizeVar<String>();
        var.name = "v";
        var.type = "string";
        var.defaultValue = "d";
        VariableRegistry.register(var);
        try {
            connect();
            sync.sendVariables();
            assertEquals("{\"\":[{\"\":\"d\"}]}", received.poll(5, TimeUnit.SECONDS));
        } finally {
            VariableRegistry.getAll().remove("v");
        }
    }

    // Any other type is unknown: handleMessage reconnects (a second upgrade request reaches the server).
    @Test
    public void anUnknownMessageReconnects() throws Exception {
        WebSocket dashboardEnd = connect();
        dashboardEnd.send("{\"\":\"unknown\"}");

        assertNotNull(sockets.poll(5, TimeUnit.SECONDS));
        assertEquals(2, server.getRequestCount());
        assertTrue(handled.isEmpty());
    }

    // start() connects only when not stopped, not auto-syncing, not active and realtime.
    @Test
    public void startConditions() throws Exception {
        sync.resume();
        sync.setRealtime(false);
        sync.setActive(false);
        sync.setAutoSync(true);
        sync.setRealtime(true);
        assertNull(sockets.poll(300, TimeUnit.MILLISECONDS));

        sync.setAutoSync(false);
        assertNotNull(sockets.poll(5, TimeUnit.SECONDS));

        sync.forceStop();
        assertFalse(sync.isConnected());
        sync.setActive(false);
        sync.resume();
        assertNull(sockets.poll(300, TimeUnit.MILLISECONDS));
        assertEquals(1, server.getRequestCount());
    }

    // Before the session's start message the messages wait in the queue; the start message's type is a
    // hidden "" that the reset branch catches first, so the queue is not flushed by any message here.
    @Test
    public void queuedMessagesWaitForTheSessionStart() throws Exception {
        WebSocket dashboardEnd = connect();
        sync.sendLog("log");
        sync.queueMessage(new JSONObject().put("q", 1));
        dashboardEnd.send("{}");

        assertEquals("{\"\":[]}", received.poll(5, TimeUnit.SECONDS));
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }

    // The activity tracker connects the manager when an activity resumes; recording the time then
    // fails because the flush timer's method name is a hidden "" that SyncManager cannot find.
    @Test
    public void activityResumeConnectsThenMeetsTheMissingFlushTimer() throws Exception {
        ActivityTracker tracker = new ActivityTracker(sync);
        try {
            tracker.onActivityResumed(null);
            fail();
        } catch (NullPointerException expected) {
            assertNull(sync.flushTimer);
        }
        assertNotNull(sockets.poll(5, TimeUnit.SECONDS));

        tracker.onAppBackgrounded();
        for (int i = 0; i < 50 && sync.isConnected(); i++) {
            Thread.sleep(20);
        }
        assertFalse(sync.isConnected());
    }
}
