/*
 * Reads and writes one block of an experiment as JSON and exposes its values and views to
 * visitors. fromJson builds the value and view lists from optional arrays, then reads the id and
 * variant id, which must be present. The experiment key is passed in by the caller rather than
 * read, and toJsonObject does not write it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A block of an experiment: the enrolment id, the variant it assigns, its values and its views. */
public class BlockSpec extends Enrollment implements Describable {
    // hidden like the spec's other keys: id, variant id, values, views
    private static final String[] KEYS = {"", "", "", ""};
    private final String key;
    private final Long variantId;
    private final List<VariantBase> values;
    private final List<ViewNode> views;

    BlockSpec(Long id, String key, Long variantId, List<VariantBase> values, List<ViewNode> views) {
        super(id);
        this.key = key;
        this.variantId = variantId;
        this.values = values;
        this.views = views;
    }

    static BlockSpec fromJson(JSONObject json, String key, SdkContext context) {
        List<VariantBase> values = new ArrayList<>();
        JSONArray array = json.optJSONArray(KEYS[2]);
        // A missing array gives an empty list, because the null check sits in the loop condition.
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(VariantBase.fromJson(array.getJSONObject(i)));
        }
        List<ViewNode> views = new ArrayList<>();
        array = json.optJSONArray(KEYS[3]);
        for (int i = 0; array != null && i < array.length(); i++) {
            views.add(ViewNode.fromJson(array.getJSONObject(i), context));
        }
        // getLong throws when the id or variant id is missing, so such a block is rejected only
        // after both lists have been parsed.
        return new BlockSpec(json.getLong(KEYS[0]), key, json.getLong(KEYS[1]), values, views);
    }

    /**
     * Both arrays are always written, even when empty, so a round trip turns an absent array into
     * an empty one.
     */
    JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        json.put(KEYS[0], getId());
        json.put(KEYS[1], variantId);
        JSONArray array = new JSONArray();
        for (VariantBase value : values) {
            array.put(value.toJson());
        }
        json.put(KEYS[2], array);
        array = new JSONArray();
        for (ViewNode view : views) {
            array.put(view.toJsonObject());
        }
        json.put(KEYS[3], array);
        return json;
    }

    /** The name of the experiment the block belongs to. */
    public String getKey() {
        return key;
    }

    public Long getVariantId() {
        return variantId;
    }

    @Override
    public boolean accept(SpecVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Describable> getAllItems() {
        // Values come before views in the combined list; it is a fresh copy behind a read-only
        // view, so later changes to either list do not show in it.
        List<Describable> items = new ArrayList<>(values);
        items.addAll(views);
        return Collections.unmodifiableList(items);
    }
}
