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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5: enrolments reconciled between two states, a state saved and loaded, experiments by state. */
@RunWith(RobolectricTestRunner.class)
public class ExperimentStateTest {
    private static final List<TargetingCondition> NONE = Collections.emptyList();
    private static final Variant WINNER = new Variant("winner", 1);

    private static ExperimentState state(ExperimentSpec spec, Map<String, Variant> secondary, Long... enrolled) {
        return new ExperimentState(new MetadataPayload(spec, null), new HashMap<String, Variant>(), secondary,
                new HashMap<String, Long>(), new HashSet<>(Arrays.asList(enrolled)), new HashSet<Long>(),
                new HashSet<String>(), new ArrayList<ExperimentEntry>(), "id", true);
    }

    @Test
    public void reconcileGivesEachReasonAndEnrolsTheNewBlocks() throws Exception {
        List<ActionSpec> actions = new ArrayList<>(Arrays.asList(
                action("won", NONE, Arrays.<VariantBase>asList(new Variant("winner", 1)), block(1, "won", 10)),
                action("moved", NONE, Collections.<VariantBase>emptyList(), block(3, "moved", 30)),
                action("left", NONE, Collections.<VariantBase>emptyList(), block(4, "left", 40)),
                action("joined", NONE, Collections.<VariantBase>emptyList(), block(5, "joined", 50))));
        ExperimentSpec fresh = SpecFixtures.spec(actions, Collections.<ConditionSpec>emptyList(),
                Collections.<GroupNode>emptyList());
        actions.add(action("stopped", NONE, Collections.<VariantBase>emptyList(), block(2, "stopped", 20)));
        ExperimentSpec stale = SpecFixtures.spec(actions, Collections.<ConditionSpec>emptyList(),
                Collections.<GroupNode>emptyList());

        final List<String> calls = new ArrayList<>();
        EnrollmentTracker tracker = new EnrollmentTracker() {
            @Override
            public void enroll(BlockSpec block) {
                calls.add("enroll " + block.getId());
            }

            @Override
            public void unenroll(BlockSpec block, Apptimize.UnenrollmentReason reason) {
                calls.add(reason + " " + block.getId());
            }
        };
        ExperimentState before = state(stale, new HashMap<String, Variant>(), 1L, 2L, 3L, 30L, 4L);
        // block 3 stays enrolled, but its old variant 30 is not among the new ids
        ExperimentState after = state(fresh, Collections.singletonMap("winner", WINNER), 1L, 3L, 5L);
        assertEquals(Collections.singleton("won"), after.getActiveKeys());

        ExperimentState.reconcile(before, after, tracker);
        Set<String> expected = new HashSet<>(Arrays.asList("EXPERIMENT_WINNER_SELECTED 1", "EXPERIMENT_STOPPED 2",
                "VARIANT_CHANGED 3", "OTHER 4", "enroll 3", "enroll 5"));
        assertEquals(expected, new HashSet<>(calls));
        assertEquals(expected.size(), calls.size());

        // from nothing, every enrolled block is new
        calls.clear();
        ExperimentState.reconcile(null, after, tracker);
        assertEquals(new HashSet<>(Arrays.asList("enroll 1", "enroll 3", "enroll 5")), new HashSet<>(calls));
    }

    @Test
    public void savedStateLoadsBackUnderTheHiddenKeys() throws Exception {
        ExperimentState state = state(null, new HashMap<String, Variant>(), 1L);
        String saved = ExperimentState.toJsonString(state);
        // every part is written under "": the last one (the empty timestamps) is all that is kept
        assertEquals(1, new JSONObject(saved).length());
        assertEquals(0, new JSONObject(saved).getJSONObject("").length());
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
        ExperimentHolder holder = new ExperimentHolder();
        StateAccessor accessor = new StateAccessor(holder);
        assertTrue(accessor.getExperiments().isEmpty());
        holder.onResult(1, null, state(spec, new HashMap<String, Variant>(), 7L), null);
        // enrolled and winner-selected names are kept under the hidden keys "": the second wins
        assertEquals(Collections.singletonMap("", Collections.<String>emptySet()), accessor.getExperiments());
        holder.onResult(2, null, state(spec, Collections.singletonMap("w", WINNER)), null);
        assertEquals(Collections.singletonMap("", Collections.singleton("checkout")), accessor.getExperiments());
    }
}
