/*
 * Parses, serialises and evaluates targeting conditions read from JSON; each condition pairs a
 * rule, which resolves an actual value from a Range, with an operator and an expected value, or it
 * groups child conditions. fromJson parses the operator, looks up its ValueType in VALUE_TYPES and
 * shapes the stored value to match, and toJson writes that same shape back. evaluate dispatches on
 * the ValueType to value, list, set, group or attribute checks and returns a three-state Boolean
 * in which null means the outcome cannot be decided; groups combine child results and carry that
 * null upward. A separate path walks conditions whose rule is a PropertyRule and builds URLs from
 * configured templates, substituting parameters and appending an index. Literal JSON keys and log
 * messages come from the strings table, which is decoded when the class loads.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are built only by fromJson through the private constructor, and no shown code
 * reassigns the fields after construction.
 */
public class TargetingCondition {

    /**
     * Holds the literals used as JSON keys, patterns, charset names and log text, decoded once
     * during class initialisation and always addressed by array position, so reordering entries
     * changes which key or message each use site gets.
     */
    static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode("")
    };
    static final String TAG = TargetingCondition.class.getSimpleName();
    // Which kind of value each operator works on.
    private static final Map<Operator, ValueType> VALUE_TYPES = new HashMap<>();
    /**
     * Used only by compareVersions to pull successive parts out of version strings; each match is
     * passed to Integer.parseInt, so a match that is not a valid int raises NumberFormatException
     * there.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile(decode(""));
    private ValueType valueType;
    private Rule rule;
    private Operator operator;
    /**
     * Shape depends on valueType: GROUP holds an unmodifiable List of child conditions, LIST an
     * unmodifiable List of String, Number or null items, SET an unmodifiable Set of String or
     * null, and VALUE or ATTRIBUTE a String or Number; any of these may also be null when the JSON
     * lacked the array or value.
     */
    private Object value;
    private AppContext context;

    static {
        // Operators left out of this map, UNKNOWN among them, make valueTypeOf return
        // ValueType.INVALID, and evaluate then yields null for that condition.
        VALUE_TYPES.put(Operator.EQUALS, ValueType.VALUE);
        VALUE_TYPES.put(Operator.NOT_EQUALS, ValueType.VALUE);
        VALUE_TYPES.put(Operator.MATCHES, ValueType.VALUE);
        VALUE_TYPES.put(Operator.NOT_MATCHES, ValueType.VALUE);
        VALUE_TYPES.put(Operator.GREATER_THAN, ValueType.VALUE);
        VALUE_TYPES.put(Operator.GREATER_OR_EQUAL, ValueType.VALUE);
        VALUE_TYPES.put(Operator.LESS_THAN, ValueType.VALUE);
        VALUE_TYPES.put(Operator.LESS_OR_EQUAL, ValueType.VALUE);
        VALUE_TYPES.put(Operator.IS_TRUE, ValueType.VALUE);
        VALUE_TYPES.put(Operator.IN_LIST, ValueType.LIST);
        VALUE_TYPES.put(Operator.NOT_IN_LIST, ValueType.LIST);
        VALUE_TYPES.put(Operator.INTERSECTS, ValueType.SET);
        VALUE_TYPES.put(Operator.AND, ValueType.GROUP);
        VALUE_TYPES.put(Operator.OR, ValueType.GROUP);
        VALUE_TYPES.put(Operator.NOT, ValueType.GROUP);
        VALUE_TYPES.put(Operator.IS_UNKNOWN, ValueType.GROUP);
        VALUE_TYPES.put(Operator.IS_KNOWN, ValueType.GROUP);
        VALUE_TYPES.put(Operator.HAS_NO_VALUE, ValueType.ATTRIBUTE);
        VALUE_TYPES.put(Operator.HAS_VALUE, ValueType.ATTRIBUTE);
        VALUE_TYPES.put(Operator.HAS_ATTRIBUTE, ValueType.ATTRIBUTE);
        VALUE_TYPES.put(Operator.LACKS_ATTRIBUTE, ValueType.ATTRIBUTE);
        VALUE_TYPES.put(Operator.IS_OPERATOR, ValueType.ATTRIBUTE);
        VALUE_TYPES.put(Operator.IS_NOT_OPERATOR, ValueType.ATTRIBUTE);
    }

    private TargetingCondition(ValueType valueType, Rule rule, Operator operator, Object value, AppContext context) {
        this.valueType = valueType;
        this.rule = rule;
        this.operator = operator;
        this.value = value;
        this.context = context;
    }

    // Reverses the XOR applied to the stored string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles through five values by character position, so positions 0 and 5 share
            // a key; XOR is its own inverse, so running the same key sequence over the output
            // would restore the input.
            switch (index % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 74;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning lets equal decoded literals share one String instance.
        return new String(chars).intern();
    }

    /**
     * Builds one condition from its JSON form, recursing for group children; the rule, the
     * operator and the value are read independently, and a JSONException comes only from the
     * source-combination check or from org.json lookups such as get.
     */
    public static TargetingCondition fromJson(JSONObject json, AppContext context) throws JSONException {
        Rule rule = null;
        // Each source key that is present replaces the rule chosen before it, so when several
        // appear, the last one checked (the property source) wins.
        String namedSource = json.optString(strings[44], null);
        if (namedSource != null) {
            rule = new NamedRule(namedSource);
        }
        String keyedSource = json.optString(strings[48], null);
        if (keyedSource != null) {
            rule = new KeyedRule(keyedSource);
        }
        String customSource = json.optString(strings[36], null);
        if (customSource != null) {
            rule = new CustomRule(customSource);
        }
        String contextSource = json.optString(strings[46], null);
        if (contextSource != null) {
            rule = new ContextRule(contextSource, context);
        }
        String propertySource = json.optString(strings[45], null);
        if (propertySource != null) {
            rule = new PropertyRule(propertySource);
        }
        // valueTypeOf picks the branch below, so the operator decides how the value array or
        // scalar is read.
        Operator operator = parseOperator(json.optString(strings[40]));
        ValueType valueType = valueTypeOf(operator);
        Object value = null;
        if (valueType == ValueType.GROUP) {
            JSONArray array = json.optJSONArray(strings[41]);
            if (array != null) {
                List<TargetingCondition> children = new ArrayList<>();
                // Each child is parsed recursively; any exception, including a malformed nested
                // child, stores null in that slot, so positions are kept and evaluation later
                // treats the slot as undecidable.
                for (int index = 0; index != array.length(); index++) {
                    try {
                        children.add(fromJson(array.getJSONObject(index), context));
                    } catch (Exception e) {
                        children.add(null);
                    }
                }
                value = Collections.unmodifiableList(children);
            }
        } else if (valueType == ValueType.LIST) {
            JSONArray array = json.optJSONArray(strings[43]);
            if (array != null) {
                List<Object> items = new ArrayList<>();
                int index = 0;
                while (index != array.length()) {
                    // Only String and Number items are kept; JSON nulls, booleans, objects and
                    // nested arrays all become null entries, which evaluateList treats as unknown.
                    if (array.isNull(index)) {
                        items.add(null);
                    } else {
                        Object item = array.get(index);
                        if ((item instanceof String) || (item instanceof Number)) {
                            items.add(array.get(index));
                        } else {
                            items.add(null);
                        }
                    }
                    index++;
                }
                value = Collections.unmodifiableList(items);
            }
        } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
            JSONArray array = json.optJSONArray(strings[38]);
            if (array != null) {
                Set<String> items = new HashSet<>();
                int index = 0;
                while (index != array.length()) {
                    if (array.isNull(index)) {
                        items.add(null);
                    } else {
                        Object item = array.get(index);
                        if (item instanceof String) {
                            items.add((String) array.get(index));
                        } else if ((item instanceof Integer) || (item instanceof Number)) {
                            items.add(array.get(index).toString());
                        } else {
                            items.add(null);
                        }
                    }
                    index++;
                }
                value = Collections.unmodifiableSet(items);
            }
        } else if (valueType == ValueType.VALUE || valueType == ValueType.ATTRIBUTE) {
            // Only a String or Number scalar survives; a boolean, object or array value is dropped
            // to null.
            if (!json.isNull(strings[39])) {
                value = json.get(strings[49]);
                if (!(value instanceof String) && !(value instanceof Number)) {
                    value = null;
                }
            }
        } else {
            // Reached for INVALID operators, where the raw value is kept unchecked for
            // round-tripping through toJson.
            Logger.info(TAG, strings[37]);
            value = json.opt(strings[42]);
        }
        // UserId.countNonNull is given only the named, keyed and context sources, so the custom
        // and property sources are not part of this exclusivity check.
        if (UserId.countNonNull(namedSource, keyedSource, contextSource) > 1) {
            throw new JSONException(strings[47]);
        }
        return new TargetingCondition(valueType, rule, operator, value, context);
    }

    /**
     * Produces the inverse of fromJson: the rule writes its own source key, the operator is
     * written by name, and the value is written in the shape its valueType dictates.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (this.rule != null) {
            this.rule.writeTo(json);
        }
        json.put(strings[66], operatorName(this.operator));
        if (this.value != null) {
            if (this.valueType == ValueType.GROUP) {
                JSONArray array = new JSONArray();
                // The cast is unchecked but holds, because fromJson stores only a List of
                // conditions for GROUP.
                for (TargetingCondition child : (List<TargetingCondition>) this.value) {
                    if (child == null) {
                        // Null children written as JSON null keep their positions, and fromJson
                        // reads them back as null slots through its catch path.
                        array.put(JSONObject.NULL);
                    } else {
                        array.put(child.toJson());
                    }
                }
                json.put(strings[65], array);
            } else if (this.valueType == ValueType.LIST) {
                JSONArray array = new JSONArray();
                for (Object item : (List<?>) this.value) {
                    array.put(item);
                }
                json.put(strings[67], array);
            } else if (this.valueType == ValueType.SET) {
                JSONArray array = new JSONArray();
                for (Object item : (Set<?>) this.value) {
                    array.put(item);
                }
                json.put(strings[68], array);
            } else {
                // VALUE, ATTRIBUTE and INVALID values are written as the single stored object.
                json.put(strings[64], this.value);
            }
        }
        return json;
    }

    /**
     * Every element must be non-null, since each is dereferenced for toJson.
     */
    public static JSONArray toJsonArray(List<TargetingCondition> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (TargetingCondition condition : list) {
            array.put(condition.toJson());
        }
        return array;
    }

    /**
     * Returns null for condition types that have no single resolved value to report, so callers
     * such as toJsonArrayFiltered skip them.
     */
    public JSONObject toJsonFiltered(Range range) throws JSONException {
        if (this.valueType != ValueType.VALUE && this.valueType != ValueType.LIST) {
            return null;
        }
        JSONObject json = toJson();
        // Adds the value the rule resolves for this range; when that value is null, org.json's put
        // removes the key rather than storing null.
        json.put(strings[69], resolveValue(range));
        return json;
    }

    /**
     * Keeps only conditions that evaluate to a definite true; false and undecidable (null) results
     * are both left out.
     */
    public static Set<TargetingCondition> filterMatching(List<TargetingCondition> list, Range range) {
        Set<TargetingCondition> matching = new HashSet<>();
        for (TargetingCondition condition : list) {
            Boolean result = condition.evaluate(range);
            if (result != null && result.booleanValue()) {
                matching.add(condition);
            }
        }
        return matching;
    }

    /**
     * Complements filterMatching, so it holds both false and undecidable conditions; the class
     * does not override equals, so sets compare by identity and an instance listed twice appears
     * once.
     */
    public static Set<TargetingCondition> filterNotMatching(List<TargetingCondition> list, Range range) {
        Set<TargetingCondition> notMatching = new HashSet<>(list);
        notMatching.removeAll(filterMatching(list, range));
        return notMatching;
    }

    /**
     * Collects the filtered JSON of every condition that has one, silently skipping group, set and
     * attribute conditions.
     */
    public static JSONArray toJsonArrayFiltered(Collection<TargetingCondition> collection, Range range) throws JSONException {
        JSONArray array = new JSONArray();
        for (TargetingCondition condition : collection) {
            JSONObject json = condition.toJsonFiltered(range);
            if (json != null) {
                array.put(json);
            }
        }
        return array;
    }

    /**
     * Returns TRUE or FALSE when the outcome is decided and null when it cannot be, for example a
     * missing rule, an unresolved value, an incompatible type or a bad regex.
     */
    public Boolean evaluate(Range range) {
        if (this.valueType == ValueType.INVALID) {
            Logger.info(TAG, strings[28]);
            return null;
        }
        if (this.valueType == ValueType.VALUE || this.valueType == ValueType.LIST || this.valueType == ValueType.SET) {
            if (this.rule == null) {
                Logger.warn(TAG, strings[29]);
                return null;
            }
            // isVersion is taken from the rule before the value is resolved, and it switches
            // string comparison from plain case-insensitive equality to part-wise version
            // ordering.
            boolean isVersion = this.rule.isVersion(range);
            Object resolved = resolveValue(range);
            if (resolved == null) {
                return null;
            }
            if (this.valueType == ValueType.VALUE) {
                return evaluateValue(resolved, isVersion);
            }
            if (this.valueType == ValueType.LIST) {
                return evaluateList(resolved, isVersion);
            }
            if (this.valueType == ValueType.SET) {
                return evaluateSet(resolved);
            }
            return false;
        }
        if (this.valueType == ValueType.GROUP) {
            return evaluateGroup(range);
        }
        if (this.valueType == ValueType.ATTRIBUTE) {
            // Attribute conditions ignore the rule and test the range's attribute store directly.
            return evaluateAgainst(range.getAttributeStore());
        }
        Logger.severe(TAG, strings[30] + this.valueType);
        return null;
    }

    /**
     * Guards that only VALUE conditions reach here, then compares the resolved actual value
     * against the stored expected value with this condition's operator.
     */
    private Boolean evaluateValue(Object actual, boolean isVersion) {
        if (this.valueType != ValueType.VALUE) {
            throw new IllegalStateException();
        }
        if (actual == null) {
            Logger.info(TAG, strings[35]);
            return null;
        }
        return compareObjects(actual, this.operator, this.value, isVersion);
    }

    /**
     * Coerces mismatched types before comparing: a String expected against a Number actual is
     * parsed as a Double, and a String actual against a Number expected likewise, so actual 5 with
     * expected "5.0" compares as 5.0 against 5.0; if parsing fails, the mismatch remains and null
     * is returned.
     */
    private static Boolean compareObjects(Object actual, Operator operator, Object expected, boolean isVersion) {
        if (actual == null) {
            return null;
        }
        if ((actual instanceof Number) && (expected instanceof String)) {
            try {
                expected = Double.valueOf((String) expected);
            } catch (NumberFormatException ignored) {
            }
        }
        if ((actual instanceof String) && (expected instanceof Number)) {
            try {
                actual = Double.valueOf((String) actual);
            } catch (NumberFormatException ignored) {
            }
        }
        // After coercion, string actuals need a string expected; otherwise the mismatch is logged
        // and the result is undecidable.
        if (actual instanceof String) {
            if (expected == null) {
                Logger.error(TAG, strings[10]);
                return null;
            }
            if (!(expected instanceof String)) {
                Logger.error(TAG, strings[9] + expected + strings[4] + expected.getClass() + strings[6]);
                return null;
            }
            return compareStrings((String) actual, operator, (String) expected, isVersion);
        }
        if (actual instanceof Number) {
            if (expected == null) {
                Logger.error(TAG, strings[3]);
                return null;
            }
            if (!(expected instanceof Number)) {
                Logger.error(TAG, strings[1] + expected + strings[0] + expected.getClass() + strings[5]);
                return null;
            }
            return compareNumbers(((Number) actual).doubleValue(), operator, ((Number) expected).doubleValue());
        }
        // With IS_TRUE, a Boolean actual is returned as is, since no expected value is stored for
        // that case.
        if ((actual instanceof Boolean) && expected == null && operator == Operator.IS_TRUE) {
            return (Boolean) actual;
        }
        if (!(actual instanceof Boolean)) {
            return null;
        }
        if (!(expected instanceof String)) {
            return null;
        }
        // A Boolean actual is compared with a String expected that must equal one of two
        // recognised literals, mapping the first to true and the second to false; any other string
        // gives null.
        if (expected.equals(strings[7])) {
            expected = true;
        } else if (expected.equals(strings[8])) {
            expected = false;
        } else {
            Logger.error(TAG, strings[2] + expected);
            return null;
        }
        return compareBooleans(((Boolean) actual).booleanValue(), operator, ((Boolean) expected).booleanValue());
    }

    /**
     * Only EQUALS is defined for booleans; every other operator logs and returns null.
     */
    private static Boolean compareBooleans(boolean actual, Operator operator, boolean expected) {
        Logger.verbose(TAG, strings[17] + operatorName(operator) + strings[19] + actual + strings[16] + expected);
        if (operator != Operator.EQUALS) {
            Logger.error(TAG, strings[18] + operator);
            return null;
        }
        return Boolean.valueOf(actual == expected);
    }

    /**
     * Compares with a tolerance of 1e-8 so that rounding noise does not flip results; with actual
     * 2.0 and expected 2.000000001, the difference is -1e-9, so EQUALS, LESS_OR_EQUAL and
     * GREATER_OR_EQUAL are true while LESS_THAN and GREATER_THAN are false.
     */
    private static Boolean compareNumbers(double actual, Operator operator, double expected) {
        Logger.verbose(TAG, strings[80] + operatorName(operator) + strings[81] + actual + strings[82] + expected);
        double difference = actual - expected;
        double epsilon = 1.0E-8d;
        // The nested checks resolve to: EQUALS |d| < 1e-8, NOT_EQUALS |d| > 1e-8, GREATER_THAN d >
        // 1e-8, GREATER_OR_EQUAL d > -1e-8, LESS_THAN d < -1e-8, LESS_OR_EQUAL d < 1e-8, and null
        // for any other operator.
        if (operator != Operator.EQUALS) {
            if (operator != Operator.NOT_EQUALS) {
                if (operator != Operator.GREATER_THAN) {
                    if (operator != Operator.GREATER_OR_EQUAL) {
                        if (operator != Operator.LESS_THAN) {
                            if (operator != Operator.LESS_OR_EQUAL) {
                                return null;
                            }
                        } else {
                            epsilon = -1.0E-8d;
                        }
                        return Boolean.valueOf(difference < epsilon);
                    }
                    epsilon = -1.0E-8d;
                    return Boolean.valueOf(difference > epsilon);
                }
                return Boolean.valueOf(difference > 1.0E-8d);
            }
            return Boolean.valueOf(Math.abs(difference) > 1.0E-8d);
        }
        return Boolean.valueOf(Math.abs(difference) < 1.0E-8d);
    }

    /**
     * Regex operators apply whatever isVersion is; otherwise non-version strings support only
     * case-insensitive equality, while version strings also support ordering through
     * compareVersions.
     */
    private static Boolean compareStrings(String actual, Operator operator, String expected, boolean isVersion) {
        Logger.verbose(TAG, strings[13] + operatorName(operator) + strings[12] + actual + strings[14] + expected);
        if (operator == Operator.MATCHES) {
            return matchesRegex(actual, expected);
        }
        if (operator == Operator.NOT_MATCHES) {
            Boolean matches = matchesRegex(actual, expected);
            if (matches == null) {
                return null;
            }
            return Boolean.valueOf(!matches.booleanValue());
        }
        // Ordering operators on non-version strings are undefined and give null rather than false.
        if (!isVersion) {
            if (operator == Operator.EQUALS) {
                return Boolean.valueOf(actual.toLowerCase().equals(expected.toLowerCase()));
            }
            if (operator == Operator.NOT_EQUALS) {
                return Boolean.valueOf(true ^ actual.toLowerCase().equals(expected.toLowerCase()));
            }
            return null;
        }
        try {
            if (operator == Operator.EQUALS) {
                return Boolean.valueOf(compareVersions(actual, expected) == 0);
            }
            if (operator == Operator.NOT_EQUALS) {
                return Boolean.valueOf(compareVersions(actual, expected) != 0);
            }
            if (operator == Operator.GREATER_THAN) {
                return Boolean.valueOf(compareVersions(actual, expected) > 0);
            }
            if (operator == Operator.GREATER_OR_EQUAL) {
                return Boolean.valueOf(compareVersions(actual, expected) >= 0);
            }
            if (operator == Operator.LESS_THAN) {
                return Boolean.valueOf(compareVersions(actual, expected) < 0);
            }
            if (operator == Operator.LESS_OR_EQUAL) {
                return Boolean.valueOf(compareVersions(actual, expected) <= 0);
            }
            return null;
        } catch (NumberFormatException e) {
            Logger.debug(TAG, strings[11], e);
            return null;
        }
    }

    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE, and matches() requires the whole text to match, not a
     * substring; an invalid pattern gives null, so NOT_MATCHES stays undecidable instead of
     * becoming true.
     */
    private static Boolean matchesRegex(String text, String regex) {
        try {
            return Boolean.valueOf(Pattern.compile(regex, 2).matcher(text).matches());
        } catch (PatternSyntaxException e) {
            Logger.fatal(TAG, strings[75] + regex);
            return null;
        }
    }

    /**
     * Walks the condition tree depth first and adds the non-empty URL built for each PropertyRule
     * leaf; any ConfigException or URL error from a leaf aborts the whole walk.
     */
    private void collectProperties(Set<String> set, Range range) throws ConfigException, MalformedURLException, UnsupportedEncodingException {
        if (this.value != null && this.valueType == ValueType.GROUP) {
            for (TargetingCondition child : (List<TargetingCondition>) this.value) {
                // Children that failed to parse are stored as null.
                if (child != null) {
                    child.collectProperties(set, range);
                }
            }
            return;
        }
        String property = resolveProperty(range);
        if (property != null && "".compareTo(property) != 0) {
            set.add(property);
        }
    }

    /**
     * Returns null for non-property rules, but a property rule whose key is null or has no
     * configured template throws instead of being skipped.
     */
    private String resolveProperty(Range range) throws ConfigException, MalformedURLException, UnsupportedEncodingException {
        if (!(this.rule instanceof PropertyRule)) {
            return null;
        }
        String template = null;
        String key = ((PropertyRule) this.rule).getKey();
        if (key != null) {
            // The cast assumes templates are stored as Strings; any other type would throw
            // ClassCastException.
            template = (String) range.getConfiguration().getTemplates().get(key);
        }
        if (template == null) {
            throw new ConfigException(strings[63]);
        }
        return buildUrl(template, range.getParameters(), range.getIndex());
    }

    /**
     * Fills the template's placeholders from the map, then appends the index as a query parameter,
     * so index 3 is added as the string "3"; a missing parameter makes the whole result null
     * instead of a partial URL.
     */
    public static String buildUrl(String template, Map<String, Object> map, int index) throws MalformedURLException, UnsupportedEncodingException {
        String url = replaceParams(template, map);
        if (url == null) {
            return null;
        }
        return appendQuery(new URL(url), strings[58], Integer.toString(index)).toString();
    }

    // Replaces each placeholder with its URL-encoded value; returns null if a value is missing.
    static String replaceParams(String template, Map<String, Object> map) throws UnsupportedEncodingException {
        String result = template;
        Pattern pattern = Pattern.compile(strings[73]);
        Matcher matcher = pattern.matcher(result);
        while (matcher.find()) {
            Object param = map.get(matcher.group(1));
            if (param == null) {
                return null;
            }
            // URLEncoder output never contains $ or backslash, so replaceFirst takes it literally;
            // a value "a b" is inserted as "a+b".
            String encoded = URLEncoder.encode(param.toString(), strings[74]);
            result = matcher.replaceFirst(encoded);
            // Restarting the search after the inserted text stops a value that itself looks like a
            // placeholder from being expanded again.
            int start = matcher.start(0) + encoded.length();
            matcher = pattern.matcher(result);
            matcher.region(start, result.length());
        }
        return result;
    }

    /**
     * Name and value are URL-encoded and appended to the URL's text, and the result is parsed
     * again, so a string that does not form a valid URL throws MalformedURLException.
     */
    static URL appendQuery(URL url, String name, String value) throws MalformedURLException, UnsupportedEncodingException {
        String query = url.getQuery();
        String separator = (query != null && query.length() != 0) ? "" : "";
        return new URL(url.toString() + (separator + URLEncoder.encode(name.toString(), strings[76]) + "" + URLEncoder.encode(value.toString(), strings[77])));
    }

    /**
     * Entry point for the property walk; returns an empty set when no leaf uses a PropertyRule.
     */
    public Set<String> getPropertyNames(Range range) throws ConfigException, MalformedURLException, UnsupportedEncodingException {
        Set<String> names = new HashSet<>();
        collectProperties(names, range);
        return names;
    }

    // Compares the numeric parts of two version strings one by one; missing parts count as 0.
    static int compareVersions(String first, String second) {
        Matcher firstMatcher = NUMBER_PATTERN.matcher(first);
        Matcher secondMatcher = NUMBER_PATTERN.matcher(second);
        boolean firstFound = true;
        boolean secondFound = true;
        // The first unequal pair decides the result numerically rather than lexically, so parts
        // 1,10 against 1,9 return 1 at the second pair, and parts 1,2 against 1,3 return -1.
        while (firstFound || secondFound) {
            int firstPart = 0;
            firstFound = firstMatcher.find();
            if (firstFound) {
                firstPart = Integer.parseInt(firstMatcher.group());
            }
            int secondPart = 0;
            secondFound = secondMatcher.find();
            if (secondFound) {
                secondPart = Integer.parseInt(secondMatcher.group());
            }
            if (firstPart < secondPart) {
                return -1;
            }
            if (firstPart > secondPart) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Tests whether the actual value is in the stored list, using plain equals first and then
     * compareObjects, so actual 5 matches item "5.0" through numeric coercion.
     */
    private Boolean evaluateList(Object actual, boolean isVersion) {
        if (this.valueType != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        List<?> list = (List<?>) this.value;
        if (actual == null) {
            Logger.info(TAG, strings[26]);
            return null;
        }
        Logger.verbose(TAG, strings[21] + operatorName(this.operator) + strings[24] + actual + strings[20] + list);
        // Starts as FALSE; an unknown or incomparable item downgrades it to null, but a later
        // match still upgrades it to TRUE, so for actual "a", the list [null, "a"] gives TRUE
        // while ["b", null] gives null.
        Boolean found = Boolean.FALSE;
        for (Object item : list) {
            if (item == null) {
                found = null;
                Logger.verbose(TAG, strings[25] + actual + strings[27]);
                continue;
            }
            if (actual.equals(item)) {
                found = Boolean.TRUE;
                Logger.verbose(TAG, strings[23] + actual + strings[22] + item);
                break;
            }
            Boolean equal = compareObjects(actual, Operator.EQUALS, item, isVersion);
            if (equal == null) {
                found = null;
                continue;
            }
            if (equal.booleanValue()) {
                found = Boolean.TRUE;
                break;
            }
        }
        if (found == null) {
            return null;
        }
        // NOT_IN_LIST inverts only decided results, so an undecidable membership stays null for
        // both operators.
        if (this.operator == Operator.NOT_IN_LIST) {
            return Boolean.valueOf(true ^ found.booleanValue());
        }
        if (this.operator == Operator.IN_LIST) {
            return found;
        }
        return null;
    }

    /**
     * The resolved actual value must be a Set, since the cast below would otherwise throw
     * ClassCastException; the result is true when the two sets share any element.
     */
    private Boolean evaluateSet(Object actual) {
        if (this.valueType != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        Set<?> set = (Set<?>) this.value;
        if (actual == null) {
            Logger.info(TAG, strings[53]);
            return null;
        }
        Logger.verbose(TAG, strings[52] + operatorName(this.operator) + strings[51] + actual + strings[50] + set);
        Set<?> actualSet = (Set<?>) actual;
        // Intersection is computed on a copy so that the stored unmodifiable set is not altered.
        Set<Object> common = new HashSet<>(set);
        common.retainAll(actualSet);
        return new Boolean(!common.isEmpty());
    }

    /**
     * Combines child results with three-valued logic; an empty group is undecidable rather than
     * vacuously true or false.
     */
    private Boolean evaluateGroup(Range range) {
        if (this.valueType != ValueType.GROUP) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        List<TargetingCondition> list = (List<TargetingCondition>) this.value;
        if (list.size() < 1) {
            Logger.debug(TAG, strings[32]);
            return null;
        }
        // AND returns FALSE at the first false child, even after earlier nulls; otherwise any null
        // child, including one that failed to parse, makes the result null, and it is TRUE only
        // when every child is true.
        if (this.operator == Operator.AND) {
            Boolean result = Boolean.TRUE;
            for (TargetingCondition child : list) {
                if (child == null) {
                    result = null;
                } else {
                    Boolean childResult = child.evaluate(range);
                    if (childResult == null) {
                        result = null;
                    } else if (!childResult.booleanValue()) {
                        return Boolean.FALSE;
                    }
                }
            }
            return result;
        }
        // OR mirrors AND: the first true child wins; otherwise any null makes the result null, and
        // it is FALSE only when every child is false.
        if (this.operator == Operator.OR) {
            Boolean result = Boolean.FALSE;
            for (TargetingCondition child : list) {
                if (child == null) {
                    result = null;
                } else {
                    Boolean childResult = child.evaluate(range);
                    if (childResult == null) {
                        result = null;
                    } else if (childResult.booleanValue()) {
                        return Boolean.TRUE;
                    }
                }
            }
            return result;
        }
        // NOT needs exactly one child, and it inverts only a decided result.
        if (this.operator == Operator.NOT) {
            if (list.size() != 1) {
                Logger.severe(TAG, strings[34]);
                return null;
            }
            TargetingCondition child = list.get(0);
            if (child == null) {
                return null;
            }
            Boolean childResult = child.evaluate(range);
            if (childResult == null) {
                return null;
            }
            return Boolean.valueOf(!childResult.booleanValue());
        }
        // IS_UNKNOWN and IS_KNOWN test whether the single child is decidable at all, so their
        // result is always TRUE or FALSE for a one-child list; for example, IS_KNOWN over a child
        // that evaluates to FALSE returns TRUE.
        if (this.operator != Operator.IS_UNKNOWN && this.operator != Operator.IS_KNOWN) {
            return null;
        }
        if (list.size() != 1) {
            Logger.severe(TAG, strings[33] + operatorName(this.operator) + strings[31]);
            return null;
        }
        TargetingCondition child = list.get(0);
        if (child == null) {
            // A child that failed to parse counts as unknown.
            return Boolean.valueOf(this.operator == Operator.IS_UNKNOWN);
        }
        Boolean childResult = child.evaluate(range);
        return childResult == null ? Boolean.valueOf(this.operator == Operator.IS_UNKNOWN) : Boolean.valueOf(this.operator != Operator.IS_UNKNOWN);
    }

    /**
     * Treats a String value as an attribute name: HAS_VALUE checks for a non-null stored value,
     * HAS_ATTRIBUTE only for key presence, and IS_OPERATOR checks whether the name parses as an
     * Operator.
     */
    private Boolean evaluateAgainst(AttributeStore attributeStore) {
        if (this.value instanceof String) {
            String name = (String) this.value;
            if (this.operator == Operator.HAS_NO_VALUE) {
                return Boolean.valueOf(lookupValue(name, attributeStore) == null);
            }
            if (this.operator == Operator.HAS_VALUE) {
                return Boolean.valueOf(lookupValue(name, attributeStore) != null);
            }
            if (this.operator == Operator.HAS_ATTRIBUTE) {
                return hasValue(name, attributeStore);
            }
            if (this.operator == Operator.LACKS_ATTRIBUTE) {
                return Boolean.valueOf(!hasValue(name, attributeStore));
            }
            if (this.operator == Operator.IS_OPERATOR) {
                return Boolean.valueOf(parseOperator(name) != Operator.UNKNOWN);
            }
            if (this.operator == Operator.IS_NOT_OPERATOR) {
                return Boolean.valueOf(parseOperator(name) == Operator.UNKNOWN);
            }
            Logger.error(TAG, strings[54] + operatorName(this.operator));
            return null;
        }
        // Without a usable name, the negative operators are true and the positive ones false, as
        // if the attribute were absent.
        if (this.operator == Operator.HAS_NO_VALUE || this.operator == Operator.LACKS_ATTRIBUTE || this.operator == Operator.IS_NOT_OPERATOR) {
            return Boolean.TRUE;
        }
        if (this.operator == Operator.HAS_VALUE || this.operator == Operator.HAS_ATTRIBUTE || this.operator == Operator.IS_OPERATOR) {
            return Boolean.FALSE;
        }
        Logger.error(TAG, strings[55] + operatorName(this.operator));
        return null;
    }

    /**
     * Callers must check the valueType first, since group and attribute conditions have no
     * rule-resolved value and throw here.
     */
    private Object resolveValue(Range range) {
        if (this.valueType != ValueType.VALUE && this.valueType != ValueType.LIST && this.valueType != ValueType.SET) {
            throw new IllegalStateException(strings[15]);
        }
        if (this.rule == null) {
            return null;
        }
        Object resolved = this.rule.resolve(range);
        // The rule is told when resolution yields null, before the null reaches the caller, which
        // then treats the condition as undecidable.
        if (resolved == null) {
            this.rule.onNullValue();
        }
        return resolved;
    }

    /**
     * Checks key presence before reading, so absent keys never reach getValue; a RuntimeException
     * from the store is logged and treated as no value.
     */
    private static Object lookupValue(String name, AttributeStore attributeStore) {
        if (!hasValue(name, attributeStore)) {
            return null;
        }
        try {
            Object attribute = attributeStore.getValue(name);
            if (attribute == null) {
                Logger.debug(TAG, strings[71] + name);
            }
            return attribute;
        } catch (RuntimeException e) {
            Logger.debug(TAG, strings[70] + name, e);
            Logger.debug(TAG, strings[72] + name);
            return null;
        }
    }

    /**
     * Presence depends only on containsKey, so a key stored with a null value still counts as
     * present here while lookupValue reports null for it.
     */
    private static boolean hasValue(String name, AttributeStore attributeStore) {
        boolean present = attributeStore.containsKey(name);
        if (!present) {
            Logger.debug(TAG, strings[78] + name + strings[79]);
        }
        return present;
    }

    /**
     * Unrecognised text yields Operator.UNKNOWN with a warning rather than an exception, so
     * parsing continues and valueTypeOf later marks the condition INVALID.
     */
    static Operator parseOperator(String text) {
        Operator operator = Operator.fromString(text);
        if (operator == Operator.UNKNOWN) {
            Logger.warn(TAG, strings[59] + text + strings[60]);
        }
        return operator;
    }

    /**
     * UNKNOWN is logged as an error but still converted through toString, so serialisation does
     * not fail.
     */
    static String operatorName(Operator operator) {
        if (operator == Operator.UNKNOWN) {
            Logger.error(TAG, strings[57] + operator + strings[56]);
        }
        return operator.toString();
    }

    /**
     * Any operator missing from VALUE_TYPES maps to INVALID, which makes evaluate return null and
     * makes fromJson keep the raw value.
     */
    static ValueType valueTypeOf(Operator operator) {
        if (VALUE_TYPES.containsKey(operator)) {
            return VALUE_TYPES.get(operator);
        }
        Logger.error(TAG, strings[61] + operator + strings[62]);
        return ValueType.INVALID;
    }
}
