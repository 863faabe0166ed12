package com.apptimize;

import static com.apptimize.SpecFixtures.cond;
import static com.apptimize.SpecFixtures.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Targeting conditions evaluated against a Range. */
@RunWith(RobolectricTestRunner.class)
public class TargetingConditionTest {
    private static final TargetingCondition TRUE;
    private static final TargetingCondition FALSE;
    private static final TargetingCondition UNKNOWN;

    static {
        try {
            TRUE = cond(ValueType.VALUE, new CustomRule("age"), Operator.EQUALS, 30);
            FALSE = cond(ValueType.VALUE, new CustomRule("age"), Operator.EQUALS, 31);
            UNKNOWN = cond(ValueType.VALUE, new CustomRule("missing"), Operator.EQUALS, 1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Range range() {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("age", 30);
        attributes.put("city", "Berlin");
        attributes.put("tier", null);
        Map<String, Set<String>> experiments = new HashMap<>();
        experiments.put("running", new HashSet<>(Arrays.asList("a", "b")));
        return new Range("app", "user", "model", attributes, "main", "1.10.0", 2).withDeviceInfo(experiments);
    }

    @Test
    public void parsedConditionsWithTheHiddenKeys() {
        // without the "" key nothing is known: no rule, operator UNKNOWN, an invalid condition
        TargetingCondition empty = TargetingCondition.fromJson(new JSONObject(), null);
        assertNull(empty.evaluate(range()));
        // with it, the named, keyed and context sources are all read from "" and clash
        try {
            TargetingCondition.fromJson(new JSONObject().put("", "age"), null);
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void valueOperators() throws Exception {
        Range r = range();
        assertTrue(TRUE.evaluate(r));
        assertFalse(FALSE.evaluate(r));
        assertNull(UNKNOWN.evaluate(r));
        // numbers compare within 1e-8, a numeric string counts as a number
        assertTrue(cond(ValueType.VALUE, new CustomRule("age"), Operator.EQUALS, 30.000000001).evaluate(r));
        assertTrue(cond(ValueType.VALUE, new CustomRule("age"), Operator.LESS_OR_EQUAL, "30").evaluate(r));
        assertFalse(cond(ValueType.VALUE, new CustomRule("age"), Operator.LESS_THAN, 30).evaluate(r));
        // strings: equality ignores case, MATCHES is a case-insensitive regular expression
        assertTrue(cond(ValueType.VALUE, new CustomRule("city"), Operator.EQUALS, "BERLIN").evaluate(r));
        assertTrue(cond(ValueType.VALUE, new CustomRule("city"), Operator.MATCHES, "ber.*").evaluate(r));
        assertNull(cond(ValueType.VALUE, new CustomRule("city"), Operator.GREATER_THAN, "A").evaluate(r));
        // a version fact (named by the hidden version key "") is compared part by part with the
        // hidden number pattern "", which finds no digits: the comparison is unknown
        TargetingCondition version = cond(ValueType.VALUE, new NamedRule(""), Operator.GREATER_THAN, "1.9");
        assertNull(version.evaluate(r));
    }

    @Test
    public void listAndSetOperators() throws Exception {
        Range r = range();
        assertTrue(cond(ValueType.LIST, new CustomRule("city"), Operator.IN_LIST,
                Arrays.asList(null, "berlin")).evaluate(r));
        // a null item leaves the answer unknown unless a match is found
        assertNull(cond(ValueType.LIST, new CustomRule("city"), Operator.IN_LIST,
                Arrays.asList(null, "Paris")).evaluate(r));
        assertFalse(cond(ValueType.LIST, new CustomRule("age"), Operator.NOT_IN_LIST,
                Arrays.<Object>asList("30")).evaluate(r));
        assertTrue(cond(ValueType.SET, new KeyedRule("running"), Operator.INTERSECTS,
                new HashSet<>(Arrays.asList("b", "c"))).evaluate(r));
        assertFalse(cond(ValueType.SET, new KeyedRule("running"), Operator.INTERSECTS,
                Collections.singleton("c")).evaluate(r));
    }

    @Test
    public void groupsPropagateUnknown() throws Exception {
        Range r = range();
        assertNull(cond(ValueType.GROUP, null, Operator.AND, list(TRUE, UNKNOWN)).evaluate(r));
        assertFalse(cond(ValueType.GROUP, null, Operator.AND, list(UNKNOWN, FALSE)).evaluate(r));
        assertTrue(cond(ValueType.GROUP, null, Operator.OR, list(UNKNOWN, TRUE)).evaluate(r));
        assertNull(cond(ValueType.GROUP, null, Operator.OR, list(UNKNOWN, FALSE)).evaluate(r));
        assertNull(cond(ValueType.GROUP, null, Operator.NOT, list(UNKNOWN)).evaluate(r));
        assertFalse(cond(ValueType.GROUP, null, Operator.NOT, list(TRUE)).evaluate(r));
        assertTrue(cond(ValueType.GROUP, null, Operator.IS_UNKNOWN, list(UNKNOWN)).evaluate(r));
        assertFalse(cond(ValueType.GROUP, null, Operator.IS_KNOWN, list(UNKNOWN)).evaluate(r));
        assertTrue(cond(ValueType.GROUP, null, Operator.IS_KNOWN, list(FALSE)).evaluate(r));
    }

    @Test
    public void attributeOperators() throws Exception {
        Range r = range();
        assertTrue(cond(ValueType.ATTRIBUTE, null, Operator.HAS_VALUE, "age").evaluate(r));
        // present but null: an attribute without a value
        assertTrue(cond(ValueType.ATTRIBUTE, null, Operator.HAS_ATTRIBUTE, "tier").evaluate(r));
        assertTrue(cond(ValueType.ATTRIBUTE, null, Operator.HAS_NO_VALUE, "tier").evaluate(r));
        assertTrue(cond(ValueType.ATTRIBUTE, null, Operator.IS_OPERATOR, "AND").evaluate(r));
        // no attribute name given
        assertTrue(cond(ValueType.ATTRIBUTE, null, Operator.HAS_NO_VALUE, null).evaluate(r));
    }

    @Test
    public void filteringAndWritingWithResolvedValues() throws Exception {
        Range r = range();
        TargetingCondition group = cond(ValueType.GROUP, null, Operator.AND, list(TRUE));
        assertEquals(new HashSet<>(Arrays.asList(TRUE, group)),
                TargetingCondition.filterMatching(list(TRUE, FALSE, UNKNOWN, group), r));
        assertEquals(new HashSet<>(Arrays.asList(FALSE, UNKNOWN)),
                TargetingCondition.filterNotMatching(list(TRUE, FALSE, UNKNOWN), r));
        // only value and list conditions are written; each carries the value it resolved to under ""
        JSONArray written = TargetingCondition.toJsonArrayFiltered(list(TRUE, group), r);
        assertEquals(1, written.length());
        assertEquals(30, written.getJSONObject(0).get(""));
        // a value condition with no rule is written too, with no value resolved
        assertEquals(1, TargetingCondition.toJsonArrayFiltered(
                list(cond(ValueType.VALUE, null, Operator.EQUALS, 30)), r).length());
    }

    @Test
    public void propertyAddressesUseTheHiddenTemplatePattern() throws Exception {
        // no template for the key in the range's settings: the property cannot be resolved
        TargetingCondition property = cond(ValueType.VALUE, new PropertyRule("banner"), Operator.EQUALS, "x");
        try {
            property.getPropertyNames(range());
            fail();
        } catch (ConfigException expected) {
        }
        // the placeholder pattern is the hidden "": it matches the empty text, which has no group 1
        try {
            TargetingCondition.buildUrl("http://localhost/a", new HashMap<String, Object>(), 1);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
