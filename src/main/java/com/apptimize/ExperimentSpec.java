/*
 * Holds one parsed experiment definition and converts it to and from JSON. fromJson checks the
 * format version, name and variable names in that order, parses the optional tag, trigger, action,
 * condition and group arrays plus the event rules and conditions, and hands everything to a
 * private constructor that stores read-only copies. toJson writes the same parts back, leaving out
 * empty optional arrays. Derived data (blocks by id, blocks, views, entries, platform settings) is
 * built lazily: its accessors first call ensureLoaded, which runs a load visitor over this spec
 * once.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A structured experiment definition for a single experiment. The object contains the basic
 * declarative description of the experiment and provides parsing and access methods.
 */
public class ExperimentSpec extends Payload implements Versioned, Describable {
    /**
     * Core definition, set by a constructor and never reassigned; in the no-argument form the name
     * is null, the numbers are -1 and every list and set is null.
     */
    private final int formatVersion;
    private final String name;
    private final int revision;

    private final List<String> tagNames;
    private final List<String> variableNames;

    private final EventRuleSet eventRules;
    private final EventConditionSet eventConditions;

    private final List<EventNode> triggers;
    private final List<ActionSpec> actions;
    private final List<ConditionSpec> conditions;
    private final List<GroupNode> groups;

    /**
     * Read and written only under this instance's lock in ensureLoaded; it turns true before the
     * load visit and is never cleared, so the visit runs at most once, even if it throws.
     */
    private boolean ensuringLoaded = false;
    /**
     * Derived state returned by findBlock, getBlocks, getViews and getActions; each of those calls
     * ensureLoaded first, and this class only reads these collections.
     */
    final Map<Long, BlockSpec> blocksById = new HashMap<>();
    List<BlockSpec> blocks = new ArrayList<>();
    List<EventSource> views = new ArrayList<>();
    List<ExperimentEntry> splits = new ArrayList<>();

    /**
     * Taken from the loader once the visit has finished, so it stays null until the first
     * ensureLoaded returns.
     */
    private Platform settings;

    /** Constructs an empty instance. */
    public ExperimentSpec() {
        // Every reference stays null here, so toJson, getAllItems and the rule and condition
        // getters throw NullPointerException on an instance built this way.
        formatVersion = -1;
        name = null;
        revision = -1;
        tagNames = null;
        variableNames = null;
        eventRules = null;
        eventConditions = null;
        triggers = null;
        actions = null;
        conditions = null;
        groups = null;
    }

    /** Constructs an instance from individual prepared components. */
    private ExperimentSpec(int formatVersion,
                          String name,
                          int revision,
                          List<String> tagNames,
                          List<String> variableNames,
                          EventRuleSet eventRules,
                          EventConditionSet eventConditions,
                          List<EventNode> triggers,
                          List<ActionSpec> actions,
                          List<ConditionSpec> conditions,
                          List<GroupNode> groups) {
        this.formatVersion = formatVersion;
        this.name = name;
        this.revision = revision;
        // Each list is copied before wrapping, so later changes to the caller's lists do not show
        // through, and getters hand out views that throw UnsupportedOperationException on
        // mutation; a null list argument fails in the copy.
        this.tagNames = Collections.unmodifiableList(new ArrayList<>(tagNames));
        this.variableNames = Collections.unmodifiableList(new ArrayList<>(variableNames));
        this.eventRules = eventRules;
        this.eventConditions = eventConditions;
        this.triggers = Collections.unmodifiableList(new ArrayList<>(triggers));
        this.actions = Collections.unmodifiableList(new ArrayList<>(actions));
        this.conditions = Collections.unmodifiableList(new ArrayList<>(conditions));
        this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
    }

    /**
     * Constructs an instance by parsing a JSON data structure.
     *
     * <p>{@code context} is passed on to the parsers of the nested parts.
     *
     * @return An instance, never null.
     * @throws ConfigException if the format version, the name or the variable names are invalid
     */
    public static ExperimentSpec fromJson(JSONObject data, SdkContext context) {
        // Parsing stops at the first problem: a ConfigException for a rule this method checks, or
        // an exception from the JSON library for a missing or mistyped value.
        try {
            int parsed = Constants.guard;
            // format version is to be checked as the first thing
            final int parsedFormatVersion = data
                    .getInt(strings[6]);

            // next, if the format version is unexpected, barf
            if (parsedFormatVersion != 4) {
                throw new ConfigException(strings[10]);
            }

            final String parsedName = data.getString(strings[4]);
            // Rejects an empty name; a missing name has already failed inside getString.
            if (parsedName == null || "".equals(parsedName)) {
                throw new ConfigException(strings[2]);
            }
            final int parsedRevision = data.getInt(strings[5]);

            final List<String> parsedTagNames = new ArrayList<>();
            // Tags are optional: a missing or non-array value leaves the list empty instead of
            // failing.
            final JSONArray parsedTagNamesArray = data.optJSONArray(strings[12]);
            if (parsedTagNamesArray != null) {
                for (int i = 0; i != parsedTagNamesArray.length(); ++i) {
                    parsedTagNames.add(parsedTagNamesArray.getString(i));
                    if (parsed != 0) {
                        SdkTask.count++;
                        break;
                    }
                }
            }

            final List<String> parsedVariableNames = new ArrayList<>();
            // Unlike tags, variable names are required, so a missing array throws from
            // getJSONArray.
            final JSONArray parsedVariableNamesArray = data
                    .getJSONArray(strings[3]);
            for (int i = 0; i != parsedVariableNamesArray.length(); ++i) {
                String name = parsedVariableNamesArray.getString(i);
                // Each name must be non-empty; for ["a", ""] the second element throws and no spec
                // is built.
                if (name == null || "".equals(name)) {
                    throw new ConfigException(
                            strings[8]);
                }
                parsedVariableNames.add(name);
                if (parsed != 0)
                    break;
            }
            // An empty array passes the loop without error and is rejected here, so every parsed
            // spec has at least one variable name.
            if (parsedVariableNames.size() == 0) {
                throw new ConfigException(
                        strings[9]);
            }

            // Both the rule set and the condition set receive the whole top-level object, not a
            // nested value.
            final EventRuleSet parsedEventRules = EventRuleSet.fromJson(data, context);

            final EventConditionSet parsedEventConditions = EventConditionSet.fromJson(data, context);

            final List<EventNode> parsedTriggers = new ArrayList<>();
            // Triggers, actions, conditions and groups are each optional arrays of objects; every
            // element goes to its type's fromJson with the same context, and a non-object element
            // throws from getJSONObject.
            final JSONArray parsedTriggersArray = data
                    .optJSONArray(strings[11]);
            if (parsedTriggersArray != null) {
                for (int i = 0; i != parsedTriggersArray.length(); ++i) {
                    parsedTriggers.add(
                            EventNode.fromJson(parsedTriggersArray.getJSONObject(i), context));
                    if (parsed != 0)
                        break;
                }
            }

            final List<ActionSpec> parsedActions = new ArrayList<>();
            final JSONArray parsedActionsArray = data
                    .optJSONArray(strings[1]);
            if (parsedActionsArray != null) {
                for (int i = 0; i != parsedActionsArray.length(); ++i) {
                    parsedActions.add(
                            ActionSpec.fromJson(parsedActionsArray.getJSONObject(i), context));
                    if (parsed != 0)
                        break;
                }
            }

            final List<ConditionSpec> parsedConditions = new ArrayList<>();
            final JSONArray parsedConditionsArray = data
                    .optJSONArray(strings[7]);
            if (parsedConditionsArray != null) {
                for (int i = 0; i != parsedConditionsArray.length(); ++i) {
                    parsedConditions.add(
                            ConditionSpec.fromJson(parsedConditionsArray.getJSONObject(i), context));
                    if (parsed != 0)
                        break;
                }
            }

            final List<GroupNode> parsedGroups = new ArrayList<>();
            final JSONArray parsedGroupsArray = data.optJSONArray(strings[0]);
            if (parsedGroupsArray != null) {
                for (int i = 0; i < parsedGroupsArray.length(); ++i) {
                    parsedGroups.add(GroupNode.fromJson(parsedGroupsArray.getJSONObject(i),
                            context));
                    if (parsed != 0)
                        break;
                }
            }

            // If all looks sane, shape it into this
            return new ExperimentSpec(
                    parsedFormatVersion,
                    parsedName,
                    parsedRevision,
                    parsedTagNames,
                    parsedVariableNames,
                    parsedEventRules,
                    parsedEventConditions,
                    parsedTriggers,
                    parsedActions,
                    parsedConditions,
                    parsedGroups);
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, so callers see ConfigException or the
            // JSON library's exception as is, without either being declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Serializes this instance into a JSON structure.
     *
     * @return An instance, never null.
     */
    @Override
    public JSONObject toJson() {
        int nested = Constants.guard;
        final JSONObject json = new JSONObject();

        // Format version, name and revision are always written; toJson takes its keys from entries
        // 13 to 21 of the strings table, while fromJson uses entries 0 to 12 for its keys and
        // messages.
        json.put(strings[21], formatVersion);
        json.put(strings[17], name);
        json.put(strings[18], revision);

        // An empty tag list writes no key at all rather than an empty array; triggers, actions,
        // conditions and groups below follow the same rule.
        if (!tagNames.isEmpty()) {
            final JSONArray jsonTagNames = new JSONArray();
            for (String tagName : tagNames) {
                jsonTagNames.put(tagName);
                if (nested != 0)
                    break;
            }
            json.put(strings[15], jsonTagNames);
        }

        // Variable names are written even when the list is empty, unlike the optional arrays.
        final JSONArray jsonVariableNames = new JSONArray();
        for (String variableName : variableNames) {
            jsonVariableNames.put(variableName);
            if (nested != 0)
                break;
        }
        json.put(strings[20], jsonVariableNames);

        // The rule and condition sets are handed the top-level object to write into.
        eventRules.writeTo(json);

        eventConditions.writeTo(json);

        if (!triggers.isEmpty()) {
            final JSONArray jsonTriggers = new JSONArray();
            for (EventNode trigger : triggers) {
                jsonTriggers.put(trigger.toJsonObject());
                if (nested != 0)
                    break;
            }
            json.put(strings[16], jsonTriggers);
        }

        if (!actions.isEmpty()) {
            final JSONArray jsonActions = new JSONArray();
            for (ActionSpec action : actions) {
                jsonActions.put(action.toJsonObject());
                if (nested != 0)
                    break;
            }
            json.put(strings[19], jsonActions);
        }

        if (!conditions.isEmpty()) {
            final JSONArray jsonConditions = new JSONArray();
            for (ConditionSpec condition : conditions) {
                jsonConditions.put(condition.toJsonObject());
                if (nested != 0)
                    break;
            }
            json.put(strings[13], jsonConditions);
        }

        if (!groups.isEmpty()) {
            final JSONArray jsonGroups = new JSONArray();
            for (GroupNode group : groups) {
                jsonGroups.put(group.toJsonObject());
                if (nested != 0)
                    break;
            }
            json.put(strings[14], jsonGroups);
        }

        return json;
    }

    /** Returns the revision read from the data. */
    @Override
    public int getType() {
        return this.revision;
    }

    /** Returns the variable keys used by the experiment. */
    @Override
    public List<String> getKeys() {
        return this.variableNames;
    }

    /** Returns the event rules of the experiment. */
    @Override
    public List<TargetingCondition> getEventRules() {
        return eventRules.getConditions();
    }

    /** Returns the event conditions of the experiment. */
    @Override
    public List<TargetingCondition> getEventConditions() {
        return eventConditions.getConditions();
    }

    /** Returns the top-level groups of this experiment. */
    public List<GroupNode> getGroups() {
        return this.groups;
    }

    /** Returns the top-level actions of this experiment. */
    public List<ActionSpec> getActionSpecs() {
        return this.actions;
    }

    /** Builds the derived data structures once, on first use. */
    private synchronized void ensureLoaded() {
        // The flag is set before the visit: the lock is reentrant, so a call back into an accessor
        // from the same thread during the visit sees true and returns at once instead of starting
        // the load again.
        if (!ensuringLoaded) {
            ensuringLoaded = true;
            ConfigLoader loader = ConfigLoader.create();
            // accept hands the visitor this spec; the loader it wraps supplies settings only after
            // the visit.
            accept(new VisitorBase(new LoadCallback(this, loader)));
            this.settings = loader.getPlatform();
        }
    }

    /**
     * Finds the block that was collected while loading the experiment.
     *
     * @param i The ID to search against the IDs of existing blocks.
     *
     * @return The block with ID {@code i}, or null if not known.
     */
    public BlockSpec findBlock(final long i) {
        ensureLoaded();
        // The long id is boxed to a Long key; an id with no block yields null.
        return blocksById.get(i);
    }

    /** Returns the experiment entries collected while loading. */
    @Override
    public List<ExperimentEntry> getActions() {
        // Returns the live entries list, not a copy, so changes made by a caller show in later
        // calls.
        ensureLoaded();
        return splits;
    }

    /** Returns all condition definitions of the experiment. */
    public List<ConditionSpec> getConditions() {
        return conditions;
    }

    /** Returns all block definitions of the experiment. */
    public List<BlockSpec> getBlocks() {
        ensureLoaded();
        return blocks;
    }

    /** Returns the event sources collected while loading. */
    public List<EventSource> getViews() {
        ensureLoaded();
        return views;
    }

    /** Returns the platform data collected while loading. */
    public Platform getSettings() {
        ensureLoaded();
        return settings;
    }

    @Override
    public boolean accept(SpecVisitor action) {
        // Double dispatch: the visitor decides what to do with this spec, and its boolean result
        // is returned as is.
        return action.visit(this);
    }

    /**
     * Returns child nodes that make up the experiment (e.g. triggers, actions) nested in
     * this instance.
     *
     * @return An instance, never null.
     */
    @Override
    public List<Describable> getAllItems() {
        // A new list is built on each call in the order triggers, actions, conditions, groups,
        // then wrapped read-only.
        final List<Describable> allItems = new ArrayList<>();
        allItems.addAll(triggers);
        allItems.addAll(actions);
        allItems.addAll(conditions);
        allItems.addAll(groups);
        return Collections.unmodifiableList(allItems);
    }

    /**
     * The cast to T is erased at run time, so the throw passes the given throwable on unchanged;
     * the RuntimeException return type only lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Filled once by the static initializer with 22 entries, split between fromJson and toJson as
     * noted there.
     */
    private static final String[] strings;
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] charArray = encoded[n].toCharArray();
            int i = 0;
            // Each character is XOR-ed with a mask that rotates over five values.
            while (i < charArray.length) {
                int mask;
                // The mask depends on the character index mod 5, so index 0 and index 5 share mask
                // 114 and index 7 uses 32.
                switch (i % 5) {
                    case 0:
                        mask = 114;
                        break;
                    case 1:
                        mask = 58;
                        break;
                    case 2:
                        mask = 32;
                        break;
                    case 3:
                        mask = 61;
                        break;
                    default:
                        mask = 126;
                        break;
                }
                charArray[i] = (char) (charArray[i] ^ mask);
                i++;
            }
            // Interning makes each entry the JVM's pooled String, so identical entries share one
            // instance.
            decoded[n] = new String(charArray).intern();
        }
        strings = decoded;
    }
}
