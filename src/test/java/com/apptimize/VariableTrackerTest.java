package com.apptimize;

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
import org.robolectric.RuntimeEnvironment;

/** J6: variables and enrolments recorded while a spec is walked. */
@RunWith(RobolectricTestRunner.class)
public class VariableTrackerTest {
    private final Map<Long, EnrollmentState> previous = new HashMap<>();
    private final Map<Long, EnrollmentState> current = new HashMap<>();
    private final Set<Long> changed = new HashSet<>();
    private final Map<String, Variant> byName = new HashMap<>();
    private final Map<String, Long> ids = new HashMap<>();
    private final List<ExperimentEntry> pending = new ArrayList<>();

    private VariableTracker tracker(Enrollment session, boolean enabled) {
        VariableTracker tracker = new VariableTracker(previous, current, changed, byName, ids, pending,
                new SdkContext(RuntimeEnvironment.getApplication()));
        EnrollmentHolder holder = new EnrollmentHolder();
        holder.set(session);
        VariableTracker._access$1502(tracker, holder);
        VariableTracker._access$1602(tracker, new BooleanSetting(enabled));
        return tracker;
    }

    @Test
    public void walkRecordsEnrolmentsVariablesAndEntries() throws Exception {
        Enrollment session = new Enrollment(7L);
        VariableTracker tracker = tracker(session, true);
        ExperimentEntry entry = new ExperimentEntry(new JSONObject().put("", "banner"));
        Variant red = new Variant("color", "red");
        ExperimentSpec spec = SpecFixtures.spec(Arrays.asList(SpecFixtures.action("checkout",
                        Collections.<TargetingCondition>emptyList(), Collections.<VariantBase>emptyList(),
                        SpecFixtures.block(7, "checkout", 70, red, new ActionNode(entry)),
                        SpecFixtures.block(8, "checkout", 80))),
                Collections.<ConditionSpec>emptyList(), Collections.<GroupNode>emptyList());
        EnrollmentState earlier = EnrollmentState.create(new Enrollment(8L));
        previous.put(8L, earlier);

        spec.accept(new VisitorBase(tracker));

        assertEquals(new HashSet<>(Arrays.asList(7L, 8L)), changed);
        // an enrolment seen before keeps the time it began
        assertEquals(earlier.since, current.get(8L).since);
        assertEquals(Collections.singletonMap("color", red), byName);
        assertEquals(Collections.singletonMap("color", 7L), ids);
        assertEquals(Arrays.asList(entry), pending);

        // a second definition of a name is counted as a duplicate and replaces the first
        DerivedVariant blue = new DerivedVariant("color", "blue");
        tracker.accept(blue);
        assertEquals(blue, byName.get("color"));
    }

    @Test
    public void nothingIsRecordedWhileTheSettingIsOff() {
        VariableTracker tracker = tracker(new Enrollment(7L), false);
        tracker.accept(new Enrollment(7L));
        tracker.accept(new Variant("color", "red"));
        assertTrue(changed.isEmpty());
        assertTrue(byName.isEmpty());
    }
}
