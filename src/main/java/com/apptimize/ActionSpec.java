/*
 * Parses one experiment from JSON into its name, targeting conditions, constants and blocks, and
 * writes it back out with the same four keys. Constants and blocks are parsed one JSON object at a
 * time, and each block is also given the experiment's name. Code that walks the spec reads the
 * parts through the getters, the combined item list among them.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An experiment of a spec: its name, targeting, the constants that apply to everyone (a selected
 * winner), and its blocks (the variants users are enrolled in).
 */
public class ActionSpec extends Experiment {
    // hidden like the spec's other keys: name, targeting, constants, blocks
    private static final String[] KEYS = {"", "", "", ""};
    private final String name;
    private final List<TargetingCondition> targeting;
    private final List<VariantBase> constants;
    private final List<BlockSpec> blocks;

    /**
     * Stores the lists as given, without copying; fromJson always passes lists it has just built.
     */
    ActionSpec(String name, List<TargetingCondition> targeting, List<VariantBase> constants, List<BlockSpec> blocks) {
        this.name = name;
        this.targeting = targeting;
        this.constants = constants;
        this.blocks = blocks;
    }

    public static ActionSpec fromJson(JSONObject json, SdkContext context) {
        // getString throws JSONException when the name is missing, so an experiment without a name
        // fails to parse as a whole.
        String name = json.getString(KEYS[0]);
        List<VariantBase> constants = new ArrayList<>();
        // A missing constants array leaves the list empty rather than failing; the blocks array
        // below is handled the same way.
        JSONArray array = json.optJSONArray(KEYS[2]);
        for (int i = 0; array != null && i < array.length(); i++) {
            constants.add(VariantBase.fromJson(array.getJSONObject(i)));
        }
        List<BlockSpec> blocks = new ArrayList<>();
        array = json.optJSONArray(KEYS[3]);
        for (int i = 0; array != null && i < array.length(); i++) {
            blocks.add(BlockSpec.fromJson(array.getJSONObject(i), name, context));
        }
        return new ActionSpec(name, EventRuleSet.parse(json.optJSONArray(KEYS[1]), context), constants, blocks);
    }

    /**
     * Always writes all four keys, so an experiment parsed without constants or blocks comes back
     * out with empty arrays for them.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        json.put(KEYS[0], name);
        json.put(KEYS[1], TargetingCondition.toJsonArray(targeting));
        JSONArray array = new JSONArray();
        for (VariantBase constant : constants) {
            array.put(constant.toJson());
        }
        json.put(KEYS[2], array);
        array = new JSONArray();
        for (BlockSpec block : blocks) {
            array.put(block.toJsonObject());
        }
        json.put(KEYS[3], array);
        return json;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<TargetingCondition> getTargeting() {
        return targeting;
    }

    public List<Constants> getConstants() {
        // Returns a fresh copy on each call, so changes a caller makes to it never reach the
        // spec's own constants.
        return new ArrayList<Constants>(constants);
    }

    /** The constants first, so that a walk meets them before it enters a block. */
    @Override
    public List<Describable> getAllItems() {
        List<Describable> items = new ArrayList<>(constants);
        items.addAll(blocks);
        // Callers get a read-only list, and add or remove calls on it throw
        // UnsupportedOperationException.
        return Collections.unmodifiableList(items);
    }
}
