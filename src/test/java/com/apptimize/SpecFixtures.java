/*
 * Builds ExperimentSpec, ActionSpec, BlockSpec and TargetingCondition objects for tests, reaching
 * constructors through reflection where needed. Built specs differ only in revision, actions,
 * conditions and groups.
 */
package com.apptimize;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Builds specs and conditions through the code's own constructors (the JSON keys are hidden). */
final class SpecFixtures {
    private SpecFixtures() {
    }

    static ExperimentSpec spec(List<ActionSpec> actions, List<ConditionSpec> conditions, List<GroupNode> groups)
            throws Exception {
        // Specs built without a revision get revision 3.
        return spec(3, actions, conditions, groups);
    }

    static ExperimentSpec spec(int revision, List<ActionSpec> actions, List<ConditionSpec> conditions,
                               List<GroupNode> groups) throws Exception {
        // The parameter types must match the declared constructor in number and order. Otherwise
        // getDeclaredConstructor throws NoSuchMethodException, which reaches the test through
        // throws Exception.
        Constructor<ExperimentSpec> c = ExperimentSpec.class.getDeclaredConstructor(int.class, String.class, int.class,
                List.class, List.class, EventRuleSet.class, EventConditionSet.class, List.class, List.class, List.class,
                List.class);
        // setAccessible lets newInstance call the constructor whatever its access level.
        c.setAccessible(true);
        // The arguments follow the constructor's order and end with actions, conditions and
        // groups. The rule and condition sets are parsed from empty JSON objects with a null
        // second argument.
        return c.newInstance(4, "spec", revision, Collections.emptyList(), Arrays.asList("color"),
                EventRuleSet.fromJson(new JSONObject(), null), EventConditionSet.fromJson(new JSONObject(), null),
                Collections.emptyList(), actions, conditions, groups);
    }

    static ActionSpec action(String name, List<TargetingCondition> targeting, List<VariantBase> constants,
                             BlockSpec... blocks) {
        return new ActionSpec(name, targeting, constants, Arrays.asList(blocks));
    }

    static BlockSpec block(long id, String key, long variantId, VariantBase... values) {
        return new BlockSpec(id, key, variantId, Arrays.asList(values), new ArrayList<ViewNode>());
    }

    static TargetingCondition cond(ValueType type, Rule rule, Operator operator, Object value) throws Exception {
        Constructor<TargetingCondition> c = TargetingCondition.class.getDeclaredConstructor(ValueType.class, Rule.class,
                Operator.class, Object.class, AppContext.class);
        c.setAccessible(true);
        // The last argument, the AppContext, is passed as null.
        return c.newInstance(type, rule, operator, value, null);
    }

    /**
     * Arrays.asList wraps the array in a fixed-size list, so adding to or removing from the result
     * throws.
     */
    static List<TargetingCondition> list(TargetingCondition... conditions) {
        return Arrays.asList(conditions);
    }
}
