/*
 * Builds an EventDispatcher around a fixed spec, a pluggable check fetcher and a recording
 * listener, then enqueues requests. Results arrive on the dispatcher's own thread, so the tests
 * read them from a blocking queue. The spec has one action, checkout, with a winner variant and
 * two blocks, 7 and 8; the requests target both blocks and personalize with p0. The tests trace
 * what a set of enrolled keys selects, how a failed check or a newer cached configuration gives no
 * state, how queued requests merge, and how a configuration saved after setup reaches the
 * listeners.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A configuration resolved into experiment state and handed to the listeners. */
@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {
    /**
     * Each result holds version, config and state in that order. Polling with a timeout lets a
     * test wait for the dispatcher thread.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private final EnrollmentState p0 = EnrollmentState.create(new Enrollment(0L));
    private final EnrollmentState p7 = EnrollmentState.create(new Enrollment(7L));
    private final EnrollmentState p8 = EnrollmentState.create(new Enrollment(8L));
    private final ExperimentEntry action = new ExperimentEntry(new JSONObject().put("", "banner"));
    private final ExperimentEntry conditionEvent = new ExperimentEntry(new JSONObject().put("", "seen"));
    private final Variant red = new Variant("color", "red");
    private final Variant winner = new Variant("winner", 1);
    private SdkContext sdk;
    private ResultSink sink;
    private ExperimentSpec spec;

    @Before
    public void setUp() throws Exception {
        sdk = new SdkContext(RuntimeEnvironment.getApplication());
        SettingsStore.init(sdk);
        sink = new ResultSink();
        // Block 7 carries the red variant and the action entry, and block 8 only a blue variant.
        // The winner belongs to the action itself, and the condition adds its own entry.
        spec = SpecFixtures.spec(Arrays.asList(SpecFixtures.action("checkout",
                        Collections.<TargetingCondition>emptyList(), Arrays.<VariantBase>asList(winner),
                        SpecFixtures.block(7, "checkout", 70, red, new ActionNode(action)),
                        SpecFixtures.block(8, "checkout", 80, new Variant("color", "blue")))),
                Arrays.asList(new ConditionSpec(Collections.<TargetingCondition>emptyList(),
                        Collections.<TargetingCondition>emptyList(), conditionEvent)),
                Collections.<GroupNode>emptyList());
    }

    /**
     * Uses a fresh, empty local cache by default; the cached-apply test passes its own.
     */
    private EventDispatcher dispatcher(PayloadFetcher check) {
        return dispatcher(new ConfigNodeCache(null, sdk, true), check);
    }

    private EventDispatcher dispatcher(ConfigNodeCache local, PayloadFetcher check) {
        List<PayloadFetcher> fetchers = new ArrayList<>();
        // Alongside a no-op handler, the given fetcher is the check whose answer the tests vary.
        fetchers.add(new NoopHandler());
        fetchers.add(check);
        EventDispatcher dispatcher = new EventDispatcher(sdk, local,
                new ConfigNodeCache(null, sdk, true), fetchers, sink, new TemplateStore(), "user", "app",
                new StateAccessor(new ExperimentHolder()));
        dispatcher.addListener(recorder);
        return dispatcher;
    }

    /**
     * Blocks 7 and 8 are targeted with p7 and p8, and p0 is the only personalization. The same key
     * set is passed in both key positions.
     */
    private void enqueue(EventDispatcher dispatcher, RequestType type, int id, Set<Long> keys) {
        Map<Long, EnrollmentState> targeted = new HashMap<>();
        targeted.put(7L, p7);
        targeted.put(8L, p8);
        dispatcher.enqueue(type, id, spec, true, "server", "tag", false,
                new ExperimentConfig(targeted, Arrays.asList(p0), 1L), keys, keys, false,
                new Range("app", "user", "model", new HashMap<String, Object>(), "main", 35, 0), "key", null);
    }

    private final ExperimentCallback recorder = new ExperimentCallback() {
        @Override
        public void onResult(int version, ExperimentConfig config, ExperimentState state, Map<Integer, Integer> ids) {
            results.add(new Object[]{version, config, state});
        }
    };

    // What the configuration fetch saves through the manager that setup made reaches the dispatcher's
    // listeners as a new state, under the urls' hash and the version; a fetched configuration enrols nobody.
    @Test
    public void aFetchedConfigurationSavedThroughSetupsManagerBecomesTheNewState() throws Exception {
        ApptimizeSetupTest.setupFresh(RuntimeEnvironment.getApplication(), "app");
        try {
            Apptimize.dispatcher.addListener(recorder);
            Apptimize.sdk.getConfigManager().tracker.save(spec, "hash", "v2");
            // poll returns null after ten seconds, and indexing it then fails the test with a
            // NullPointerException.
            ExperimentState state = (ExperimentState) results.poll(10, TimeUnit.SECONDS)[2];
            assertNotNull(state);
            assertEquals("hash", ((ConfigNode) state.getRoot()).getSource());
            assertEquals("v2", ((ConfigNode) state.getRoot()).getTag());
            assertEquals(Collections.singletonMap("winner", winner), state.getSecondaryVariants());
            assertTrue(state.getEnrolledIds().isEmpty());
        } finally {
            Apptimize.disable();
        }
    }

    private static PayloadFetcher answer(final boolean ok) {
        return new PayloadFetcher() {
            @Override
            public void loadRequest(CheckKind kind, Payload payload, Range range, Completion completion) {
                if (ok) completion.onSuccess(); else completion.onFailure();
            }
        };
    }

    @Test
    public void enrolledBlockGivesItsVariantsEntriesAndPersonalization() throws Exception {
        EventDispatcher dispatcher = dispatcher(answer(true));
        // Keys {7} enrol block 7 only; the assertions below trace what follows from that.
        enqueue(dispatcher, RequestType.APPLY_CONFIG, 1, new HashSet<>(Arrays.asList(7L)));
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull(result);
        assertEquals(1, result[0]);
        ExperimentState state = (ExperimentState) result[2];
        assertEquals(Collections.singletonMap("color", red), state.getVariants());
        // The timestamp for color is 7, the same as block 7's id.
        assertEquals(Collections.singletonMap("color", 7L), state.getTimestamps());
        // The 70 given to block 7 is enrolled next to 7; block 8 adds nothing.
        assertEquals(new HashSet<>(Arrays.asList(7L, 70L)), state.getEnrolledIds());
        assertEquals(Collections.singleton("checkout"), state.getTags());
        // without the simple walk (there are keys and the request is not cached) no winner is taken
        assertTrue(state.getSecondaryVariants().isEmpty());
        // The action entry comes from block 7 and the condition entry from the spec's condition,
        // in that order.
        assertEquals(Arrays.asList(action, conditionEvent), state.getEntries());
        ExperimentConfig config = (ExperimentConfig) result[1];
        assertEquals(Collections.singleton(7L), config.getTargeted().keySet());
        // Block 8, not among the keys, leaves the targeted map and is appended after p0 among the
        // personalizations, giving [p0, p8].
        assertEquals(Arrays.asList(p0, p8), config.getPersonalizations());
        // Only the action entry reaches the sink; the condition entry does not.
        assertEquals(Arrays.asList(action), sink.get());
    }

    @Test
    public void withoutKeysOnlyTheWinnerAppliesAndAFailedCheckStopsTheResult() throws Exception {
        EventDispatcher dispatcher = dispatcher(answer(true));
        // With no keys no block is enrolled, so variants and enrolled ids stay empty and only the
        // action's winner is given.
        enqueue(dispatcher, RequestType.APPLY_CONFIG, 1, new HashSet<Long>());
        ExperimentState state = (ExperimentState) results.poll(10, TimeUnit.SECONDS)[2];
        assertEquals(Collections.singletonMap("winner", winner), state.getSecondaryVariants());
        assertTrue(state.getVariants().isEmpty());
        assertTrue(state.getEnrolledIds().isEmpty());

        EventDispatcher refused = dispatcher(answer(false));
        // This check answers with failure.
        enqueue(refused, RequestType.APPLY_CONFIG, 2, new HashSet<>(Arrays.asList(7L)));
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        // The listener is still told of request 2, but with null config and null state.
        assertEquals(2, result[0]);
        assertNull(result[1]);
        assertNull(result[2]);
    }

    @Test
    public void requestsQueuedTogetherAreMergedIntoOne() throws Exception {
        EventDispatcher dispatcher = dispatcher(answer(true));
        synchronized (dispatcher) {
            // the drain thread waits for this monitor, so both requests are queued before it polls
            enqueue(dispatcher, RequestType.APPLY_CONFIG, 1, new HashSet<>(Arrays.asList(7L)));
            enqueue(dispatcher, RequestType.APPLY_CACHED, 2, new HashSet<>(Arrays.asList(7L)));
        }
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        // one result, under the last id, still applying the config (a cached apply alone finds the
        // local cache empty and gives no state)
        assertEquals(2, result[0]);
        assertNotNull(result[2]);
        // Nothing else arrives within half a second, so the first request gave no result of its
        // own.
        assertNull(results.poll(500, TimeUnit.MILLISECONDS));
    }

    // A newer configuration that reaches the cache while the cached checks run: the older one is dropped.
    @Test
    public void aCachedApplyGivesNoStateWhenANewerConfigurationArrivesDuringItsChecks() throws Exception {
        final ConfigNodeCache local = new ConfigNodeCache(null, sdk, true);
        // The local cache starts out holding spec under tag v3.
        local.setConfig(new ConfigNode("app", "hash", "v3", null, null, spec, null, null, null, true));
        final ExperimentSpec newer = SpecFixtures.spec(4, Collections.<ActionSpec>emptyList(),
                Collections.<ConditionSpec>emptyList(), Collections.<GroupNode>emptyList());
        EventDispatcher dispatcher = dispatcher(local, new PayloadFetcher() {
            @Override
            public void loadRequest(CheckKind kind, Payload payload, Range range, Completion completion) {
                // During the check, the cache is replaced by tag v4 holding an empty spec.
                local.setConfig(new ConfigNode("app", "hash", "v4", null, null, newer, null, null, null, true));
                completion.onSuccess();
            }
        });
        enqueue(dispatcher, RequestType.APPLY_CACHED, 1, new HashSet<>(Arrays.asList(7L)));
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertEquals(1, result[0]);
        // Request 1 is still reported, but without a state.
        assertNull(result[2]);
    }
}
