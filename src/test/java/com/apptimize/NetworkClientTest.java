/*
 * Tests NetworkClient's request paths against a MockWebServer on loopback, and the ConfigManager
 * tasks that use the client. The executor given to ConfigManager only collects tasks, so each test
 * decides when they run through runQueued. Every handler callback and settings change is written
 * to calls, so order can be checked exactly. No fetch here reaches the server, so its request
 * count stays zero, and the setup test counts attempts from the client's log lines instead.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Requests of NetworkClient against a server on loopback, and the configuration tasks run on it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {
    /**
     * One "{}" response is queued in setUp, and no test here requests it.
     */
    private final MockWebServer server = new MockWebServer();
    private final List<String> calls = new ArrayList<String>();
    private final List<Runnable> queued = new ArrayList<Runnable>();
    /**
     * Queues tasks instead of running them, so a test controls when they run.
     */
    private final Executor executor = new Executor() {
        @Override
        public void execute(Runnable task) {
            queued.add(task);
        }
    };
    private SdkContext context;
    private NetworkConfig network;
    private NetworkClient client;

    @Before
    public void setUp() throws IOException {
        server.enqueue(new MockResponse().setBody("{}"));
        server.start();
        context = new SdkContext(RuntimeEnvironment.getApplication());
        network = new NetworkConfig();
        // Seeded with 1, so any random choice the client makes repeats from run to run.
        client = new NetworkClient(new ClientConfig(), new Random(1), new AppDetails("1.0"), "key", context, network);
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * A failure entry records only whether a connection was handed back.
     */
    private ResponseHandler<JSONObject> recorder() {
        return new ResponseHandler<JSONObject>() {
            @Override
            public void onSkipped() {
                calls.add("skipped");
            }

            @Override
            public void onNotModified() {
                calls.add("notModified");
            }

            @Override
            public void onSuccess(JSONObject result, HttpURLConnection connection) {
                calls.add("success " + result);
            }

            @Override
            public void onFailure(HttpURLConnection connection) {
                calls.add("failure " + (connection != null));
            }
        };
    }

    /**
     * Runs tasks in queue order until none remain, including tasks queued by the ones it runs.
     */
    private void runQueued() {
        while (!queued.isEmpty()) {
            queued.remove(0).run();
        }
    }

    // The request method is a hidden "" literal: HttpURLConnection refuses it (ProtocolException) before
    // anything is sent, so the caller gets onFailure with the opened connection and the server sees nothing.
    @Test
    public void fetchObjectWithTheHiddenMethodFailsBeforeSending() {
        client.fetchObject(server.url("/config?k=").toString(), "", recorder());

        // "failure true" means onFailure received a connection that was not null.
        assertEquals(Arrays.asList("failure true"), calls);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void disabledNetworkSkipsAndAMalformedUrlFails() {
        // A disabled network calls onSkipped without opening a connection, and the flag is
        // restored before the next call.
        network.disabled = true;
        client.fetchObject(server.url("/").toString(), "", recorder());
        network.disabled = false;
        // The url has no protocol, so no connection is opened and onFailure gets null.
        client.fetchObject("no-scheme/", "", recorder());

        assertEquals(Arrays.asList("skipped", "failure false"), calls);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void fetchHandsBackTheFailedConnectionWithoutCallingTheListener() {
        HttpURLConnection connection = client.fetch(server.url("/raw").toString(), "body", new ConnectionListener() {
            @Override
            public void onResponse(String body) {
                calls.add(body);
            }
        });

        // The connection of the failed request is returned, but the listener gets no body.
        assertNotNull(connection);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void aBodyThatIsNoJsonObjectIsAParseErrorTheLoaderTurnsIntoAnIOException() throws Exception {
        // ClientConfig parses a JSON object from a stream.
        assertEquals(1, new ClientConfig().parse(new ByteArrayInputStream("{\"a\":1}".getBytes(StandardCharsets.UTF_8))).getInt("a"));
        try {
            // The loader given a JSON array throws an IOException whose cause is the
            // JsonParseException.
            new JsonResourceLoader(client, "u", null).parse(new ByteArrayInputStream("[1]".getBytes(StandardCharsets.UTF_8)));
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
            assertTrue(e.getCause() instanceof JsonParseException);
        }
    }

    /**
     * A manager with two server urls, the given tracker, the queuing executor, and a settings
     * listener that writes "changed".
     */
    private ConfigManager manager(ConfigManager.ConfigTracker tracker) {
        return new ConfigManager(context, client, Arrays.asList(server.url("/a").toString(), server.url("/b").toString()),
                tracker, executor, new SettingsListener() {
                    @Override
                    public void onSettingsChanged() {
                        calls.add("changed");
                    }
                });
    }

    // EnvironmentCheckTask fetches (one UrlFetchTask for all urls) when nothing is loaded and announces the
    // change with NOTIFY on; every url fails on the hidden method, so nothing is loaded afterwards.
    @Test
    public void environmentCheckFetchesEveryUrlAndNothingLoads() {
        ConfigManager manager = manager(null);
        // The check queues a fetch, and runQueued runs it and whatever it queues in turn.
        new EnvironmentCheckTask(manager, context).run();
        runQueued();

        assertEquals(Arrays.asList("changed"), calls);
        assertFalse(manager.isConfigLoaded());
        assertEquals(0, server.getRequestCount());

        // With the context disabled, the check does nothing, so calls still holds only the first
        // "changed".
        context.enabled = false;
        new EnvironmentCheckTask(manager, context).run();
        assertEquals(Arrays.asList("changed"), calls);
    }

    // A parse listener that reports the response complete keeps the tracker from saving it; ResetTask
    // flushes the tracker and announces the change only while NOTIFY is set.
    @Test
    public void completeListenerSkipsTheSaveAndResetFlushes() {
        final List<String> tracked = new ArrayList<String>();
        // Records the tracker's flush and save calls in order.
        ConfigManager manager = manager(new ConfigManager.ConfigTracker() {
            @Override
            public void flush() {
                tracked.add("flush");
            }

            @Override
            public void save(ExperimentSpec spec, String urlsHash, String version) {
                tracked.add("save");
            }
        });
        // isComplete returning true is what keeps the parse task from saving.
        manager.listener = new ConfigManager.ParseListener() {
            @Override
            public void onParsed(JSONObject response) {
                tracked.add("parsed " + response);
            }

            @Override
            public boolean isComplete() {
                return true;
            }
        };
        // An empty response with hash "h" reaches the listener, but no save follows.
        new ResponseParseTask(manager, new JSONObject(), null, "h").run();
        // The first reset flushes without announcing, because NOTIFY is not yet set.
        new ResetTask(manager).run();
        // Flags and values are given in pairs: FORCE off, NOTIFY on.
        manager.updateFlags(ConfigFlags.FORCE, false, ConfigFlags.NOTIFY, true);
        // The second reset flushes again and announces the change, so "changed" appears exactly
        // once.
        new ResetTask(manager).run();

        assertEquals(Arrays.asList("parsed {}", "flush", "flush"), tracked);
        assertEquals(Arrays.asList("changed"), calls);
        assertFalse(manager.isConfigLoaded());
    }

    /**
     * Counts the log lines under NetworkClient's tag that mention the url, as one attempt each.
     * Logs are cleared beforehand, so only this test's attempts count.
     */
    private static int attempts(String url) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NetworkClient.TAG)) {
            if (item.msg.contains(url)) {
                count++;
            }
        }
        return count;
    }

    // Setup hands the manager to the SDK and its first fetch asks the client for the url; a refresh asked of
    // the dispatcher fetches again. Every attempt fails on the hidden method before it is sent.
    @Test
    public void setupFetchesTheConfigurationAndAFlushFetchesAgain() throws Exception {
        String url = server.url("/setup").toString();
        // Points the first configuration url at the server, and the finally block resets it.
        Apptimize.CONFIG_URLS[0] = url;
        ShadowLog.clear();
        try {
            ApptimizeSetupTest.setupFresh(RuntimeEnvironment.getApplication(), "key");
            ConfigManager manager = Apptimize.sdk.getConfigManager();
            assertNotNull(manager);
            // Polls up to 200 times at 25 ms, about five seconds, for setup's first attempt.
            for (int i = 0; i < 200 && attempts(url) < 1; i++) {
                Thread.sleep(25);
            }
            assertEquals(1, attempts(url));
            // Asks the dispatcher to flush on each round until a second attempt is logged.
            for (int i = 0; i < 200 && attempts(url) < 2; i++) {
                Apptimize.dispatcher.flush();
                Thread.sleep(25);
            }
            assertEquals(2, attempts(url));
            assertFalse(manager.isConfigLoaded());
            assertEquals(0, server.getRequestCount());
            Apptimize.syncManager.deactivate();
        } finally {
            Apptimize.CONFIG_URLS[0] = "";
            Apptimize.disable();
        }
    }

    // A deactivated manager fetches only when forced.
    @Test
    public void deactivatedManagerFetchesOnlyWhenForced() {
        ConfigManager manager = manager(null);
        // A deactivated manager's fetchConfig queues nothing while FORCE is off.
        manager.deactivate();
        manager.fetchConfig();
        assertTrue(queued.isEmpty());
        // With FORCE on, one call queues exactly one UrlFetchTask.
        manager.updateFlags(ConfigFlags.FORCE, true, ConfigFlags.NOTIFY, false);
        manager.fetchConfig();
        assertEquals(1, queued.size());
        assertTrue(queued.get(0) instanceof UrlFetchTask);
    }
}
