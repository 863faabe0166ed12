/*
 * Tests how ExperimentState.reconcile turns the difference between an earlier and a later state
 * into enroll and unenroll calls on an EnrollmentTracker. It checks this for hand-built states and
 * for states that the SDK's dispatcher resolves after setup. It also covers how a state
 * round-trips through its JSON string, and how ExperimentHolder and StateAccessor report
 * experiments from the latest onResult. The helper state builds a state that is empty apart from
 * the given secondary variants and enrolled ids, and recorder turns each tracker call into a
 * string. The helper resolve enqueues an APPLY_CONFIG request and waits for the listener to pass
 * back the resulting state. Tests that run setup call Apptimize.disable in a finally block, so the
 * SDK is disabled even when an assertion fails.
 */
package com.apptimize;

import static com.apptimize.SpecFixtures.action;
import static com.apptimize.SpecFixtures.block;
import static org.junit.Assert.assertEquals;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Enrolments reconciled between two states, a state saved and loaded, experiments by state. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentStateTest {
    /**
     * Shared immutable empty condition list, reused by every action that has no targeting.
     */
    private static final List<TargetingCondition> NONE = Collections.emptyList();
    /**
     * Placed in a state's secondary map, where the tests expect the action whose variant list
     * holds an equal variant to count as active or winner-selected.
     */
    private static final Variant WINNER = new Variant("winner", 1);

    /**
     * Every collection except the secondary map and the enrolled set starts empty and mutable, the
     * identifier is fixed and the last flag is true. Block ids and variant ids go into one set, so
     * duplicates collapse. A null spec is handed straight to MetadataPayload, as the save test
     * does.
     */
    private static ExperimentState state(ExperimentSpec spec, Map<String, Variant> secondary, Long... enrolled) {
        return new ExperimentState(new MetadataPayload(spec, null), new HashMap<String, Variant>(), secondary,
                new HashMap<String, Long>(), new HashSet<>(Arrays.asList(enrolled)), new HashSet<Long>(),
                new HashSet<String>(), new ArrayList<ExperimentEntry>(), "id", true);
    }

    // the enrolled ids as the dispatcher collects them: each enrolled block's id and its variant's id
    private static Long[] enrolled(ExperimentSpec spec, long... blockIds) {
        List<Long> ids = new ArrayList<>();
        for (long id : blockIds) {
            ids.add(id);
            // Example: enrolled(stale, 1, 2, 3, 4) in the reconcile test gives 1, 10, 2, 20, 3,
            // 30, 4, 40, because each block's variant id is ten times its id there.
            ids.add(spec.findBlock(id).getVariantId());
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * Records "enroll <id>" for an enrollment and "<reason> <id>" for an unenrollment into the
     * caller's list, so a test can compare the calls with expected strings. The list is shared
     * between calls, so a test clears it where it checks a new step.
     */
    private static EnrollmentTracker recorder(final List<String> calls) {
        return new EnrollmentTracker() {
            @Override
            public void enroll(BlockSpec block) {
                calls.add("enroll " + block.getId());
            }

            @Override
            public void unenroll(BlockSpec block, Apptimize.UnenrollmentReason reason) {
                calls.add(reason + " " + block.getId());
            }
        };
    }

    // What the dispatcher of setup resolves for the user enrolled in block 7 under the given tag.
    private static ExperimentState resolve(final BlockingQueue<ExperimentState> states, ExperimentSpec spec,
                                           String tag) throws Exception {
        // The same singleton set is passed for both key-set arguments of the request, so block 7
        // is the user's key in each.
        Set<Long> keys = Collections.singleton(7L);
        // Queues one request with version 1, the given spec and tag, an empty configuration and a
        // fixed range. The tag decides whether the new configuration replaces a cached one.
        Apptimize.dispatcher.enqueue(RequestType.APPLY_CONFIG, 1, spec, true, "server", tag, false,
                new ExperimentConfig(new HashMap<Long, EnrollmentState>(), new ArrayList<EnrollmentState>(), 1L),
                keys, keys, false, new Range("app", "user", "model", new HashMap<String, Object>(), "main", 35, 0),
                "key", null);
        // Waits up to ten seconds for the test's listener to put a state in the queue, and returns
        // null if none arrives in that time.
        return states.poll(10, TimeUnit.SECONDS);
    }

    /**
     * One "checkout" action with two blocks: block 7 uses the given variant id and block 8 keeps
     * variant 80. Calls with different ids therefore differ only in block 7.
     */
    private static ExperimentSpec checkout(long variantId) throws Exception {
        return SpecFixtures.spec(Arrays.asList(action("checkout", NONE, Collections.<VariantBase>emptyList(),
                        block(7, "checkout", variantId, new Variant("color", "red")),
                        block(8, "checkout", 80, new Variant("color", "blue")))),
                Collections.<ConditionSpec>emptyList(), Collections.<GroupNode>emptyList());
    }

    @Test
    public void statesResolvedBySetupsDispatcherReconcileOnlyWhatChanged() throws Exception {
        // Results arrive on the dispatcher's side, so a blocking queue hands them to the test
        // thread in the order they came.
        final BlockingQueue<ExperimentState> states = new LinkedBlockingQueue<>();
        ApptimizeSetupTest.setupFresh(RuntimeEnvironment.getApplication(), "app");
        try {
            Apptimize.dispatcher.addListener(new ExperimentCallback() {
                @Override
                public void onResult(int version, ExperimentConfig config, ExperimentState state,
                                     Map<Integer, Integer> overrides) {
                    states.add(state);
                }
            });
            List<String> calls = new ArrayList<>();
            // Two identical resolutions under the same tag must reconcile silently, with nothing
            // enrolled or unenrolled.
            ExperimentState first = resolve(states, checkout(70), "v1");
            ExperimentState again = resolve(states, checkout(70), "v1");
            ExperimentState.reconcile(first, again, recorder(calls));
            assertEquals(Collections.<String>emptyList(), calls);

            // block 7 now assigns another variant (a new tag, so the new configuration replaces the cached one)
            ExperimentState changed = resolve(states, checkout(71), "v2");
            ExperimentState.reconcile(again, changed, recorder(calls));
            // The list is compared exactly, so this also fixes the order: the unenrollment for the
            // old variant 70 comes before the re-enrollment for 71.
            assertEquals(Arrays.asList("VARIANT_CHANGED 7", "enroll 7"), calls);
        } finally {
            Apptimize.disable();
        }
    }

    @Test
    public void reconcileGivesEachReasonAndEnrolsTheNewBlocks() throws Exception {
        // Each block's variant id is ten times its block id, and only "won" lists a variant equal
        // to WINNER.
        List<ActionSpec> actions = new ArrayList<>(Arrays.asList(
                action("won", NONE, Arrays.<VariantBase>asList(new Variant("winner", 1)), block(1, "won", 10)),
                action("moved", NONE, Collections.<VariantBase>emptyList(), block(3, "moved", 30)),
                action("left", NONE, Collections.<VariantBase>emptyList(), block(4, "left", 40)),
                action("joined", NONE, Collections.<VariantBase>emptyList(), block(5, "joined", 50))));
        ExperimentSpec fresh = SpecFixtures.spec(actions, Collections.<ConditionSpec>emptyList(),
                Collections.<GroupNode>emptyList());
        // Added after fresh was built, so block 2 exists only in the stale spec.
        actions.add(action("stopped", NONE, Collections.<VariantBase>emptyList(), block(2, "stopped", 20)));
        ExperimentSpec stale = SpecFixtures.spec(actions, Collections.<ConditionSpec>emptyList(),
                Collections.<GroupNode>emptyList());

        final List<String> calls = new ArrayList<>();
        EnrollmentTracker tracker = recorder(calls);
        // Before: blocks 1 to 4 enrolled, with no winner known.
        ExperimentState before = state(stale, new HashMap<String, Variant>(), enrolled(stale, 1, 2, 3, 4));
        // block 3 stays enrolled in the same variant
        ExperimentState after = state(fresh, Collections.singletonMap("winner", WINNER), enrolled(fresh, 1, 3, 5));
        assertEquals(Collections.singleton("won"), after.getActiveKeys());

        // Expected per block: block 1 is still enrolled but its action now has a winner; block 2's
        // action is gone from the spec; block 4 is in the spec but no longer enrolled; block 3 is
        // unchanged and yields nothing; block 5 is newly enrolled.
        ExperimentState.reconcile(before, after, tracker);
        Set<String> expected = new HashSet<>(Arrays.asList("EXPERIMENT_WINNER_SELECTED 1", "EXPERIMENT_STOPPED 2",
                "OTHER 4", "enroll 5"));
        assertEquals(expected, new HashSet<>(calls));
        // The set comparison above would hide a repeated call, so the counts are compared too.
        assertEquals(expected.size(), calls.size());

        // from nothing, every enrolled block is new
        calls.clear();
        // A null earlier state is accepted and treated as having no enrollments.
        ExperimentState.reconcile(null, after, tracker);
        assertEquals(new HashSet<>(Arrays.asList("enroll 1", "enroll 3", "enroll 5")), new HashSet<>(calls));
    }

    @Test
    public void savedStateLoadsBackUnderTheHiddenKeys() throws Exception {
        // Built with a null spec and one enrolled id, which the loaded state does not keep.
        ExperimentState state = state(null, new HashMap<String, Variant>(), 1L);
        String saved = ExperimentState.toJsonString(state);
        // every part is written under "": the last one (the empty timestamps) is all that is kept
        assertEquals(1, new JSONObject(saved).length());
        assertEquals(0, new JSONObject(saved).getJSONObject("").length());
        // The second argument is passed as null here.
        ExperimentState loaded = ExperimentState.fromJsonString(saved, null);
        assertTrue(loaded.getEnrolledIds().isEmpty());
        assertTrue(loaded.getVariants().isEmpty());
        // the identifier is read from "" too, and is that object's text
        assertEquals("{}", loaded.getIdentifier());
    }

    @Test
    public void experimentsByStateFollowTheLastResult() throws Exception {
        ExperimentSpec spec = SpecFixtures.spec(Arrays.asList(action("checkout", NONE,
                        Arrays.<VariantBase>asList(new Variant("winner", 1)), block(7, "checkout", 70))),
                Collections.<ConditionSpec>emptyList(), Collections.<GroupNode>emptyList());
        // The holder keeps what onResult gives it, and the accessor reads experiments through it,
        // so the map is empty before any result.
        ExperimentHolder holder = new ExperimentHolder();
        StateAccessor accessor = new StateAccessor(holder);
        assertTrue(accessor.getExperiments().isEmpty());
        // First result: enrolled in block 7, with no winner.
        holder.onResult(1, null, state(spec, new HashMap<String, Variant>(), 7L), null);
        // enrolled and winner-selected names are kept under the hidden keys "": the second wins
        assertEquals(Collections.singletonMap("", Collections.<String>emptySet()), accessor.getExperiments());
        // Second result: nothing enrolled and a winner in the secondary map. The accessor reflects
        // only this latest state.
        holder.onResult(2, null, state(spec, Collections.singletonMap("w", WINNER)), null);
        assertEquals(Collections.singletonMap("", Collections.singleton("checkout")), accessor.getExperiments());
    }
}
