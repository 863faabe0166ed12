/*
 * Holds one immutable snapshot of experiment configuration and enrollment (metadata root, primary
 * and secondary variant maps, entries, enrolled and completed ids, tags, timestamps, identifier
 * and an enabled flag) and converts it to and from JSON. The static reconcile compares two
 * snapshots and drives an EnrollmentTracker. It resolves enrolled ids to blocks through
 * getRootBranch and findAssignments, and uses getActiveKeys to find actions whose constants match
 * a secondary variant. It issues every unenroll call for the stale side before any enroll call for
 * the fresh side. JSON field names come from a strings table that a static initializer builds
 * once, before any instance or static method can use it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentState {

    private final MetadataPayload root;
    private final Map<String, Variant> variants;
    private final Map<String, Variant> secondaryVariants;
    private final List<ExperimentEntry> entries;
    /**
     * The ids that findAssignments resolves to blocks; reconcile reads the blocks found for two
     * states' sets as the before and after of enrollment.
     */
    private final Set<Long> enrolledIds;
    private final Set<Long> completedIds;
    private final Set<String> tags;
    private final String identifier;
    private final boolean enabled;
    private final Map<String, Long> timestamps;

    public static final String TAG = ExperimentState.class.getSimpleName();

    public ExperimentState(MetadataPayload root,
                           Map<String, Variant> variants,
                           Map<String, Variant> secondaryVariants,
                           Map<String, Long> timestamps,
                           Set<Long> enrolledIds,
                           Set<Long> completedIds,
                           Set<String> tags,
                           List<ExperimentEntry> entries,
                           String identifier,
                           boolean enabled) {
        // The root is stored as given, while every collection below is copied into a new
        // container.
        this.root = root;
        // Copying and then wrapping means later changes to the caller's collections don't reach
        // this state, and the getters hand out views that throw UnsupportedOperationException on
        // any attempt to modify them.
        this.variants = Collections.unmodifiableMap(new HashMap<String, Variant>(variants));
        this.secondaryVariants = Collections.unmodifiableMap(new HashMap<String, Variant>(secondaryVariants));
        this.timestamps = Collections.unmodifiableMap(new HashMap<String, Long>(timestamps));
        this.enrolledIds = Collections.unmodifiableSet(new HashSet<Long>(enrolledIds));
        this.completedIds = Collections.unmodifiableSet(new HashSet<Long>(completedIds));
        this.tags = Collections.unmodifiableSet(new HashSet<String>(tags));
        this.entries = Collections.unmodifiableList(new ArrayList<ExperimentEntry>(entries));
        this.identifier = identifier;
        this.enabled = enabled;
        // Logs the copied list held by this state, not the caller's argument.
        DebugEventLogger.logEventList(strings[11], this.entries);
        if (root == null || variants == null || secondaryVariants == null || timestamps == null
                || enrolledIds == null || tags == null) {
            throw new NullPointerException();
        }
    }

    public List<ExperimentEntry> getEntries() {
        DebugEventLogger.logEntry(strings[10]);
        return entries;
    }

    public MetadataPayload getRoot() {
        return root;
    }

    public Map<String, Variant> getVariants() {
        return variants;
    }

    public Map<String, Variant> getSecondaryVariants() {
        return secondaryVariants;
    }

    public Set<String> getTags() {
        return tags;
    }

    public Map<String, Long> getTimestamps() {
        return timestamps;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Set<Long> getEnrolledIds() {
        return enrolledIds;
    }

    public Set<Long> getCompletedIds() {
        return completedIds;
    }

    /**
     * Callers may pass null for either state; a null side contributes empty sets, so a null stale
     * state enrolls every fresh block and a null fresh state unenrolls every stale block as
     * stopped.
     */
    public static void reconcile(ExperimentState stale, ExperimentState fresh, EnrollmentTracker tracker) {
        // Without a tracker there is nobody to notify, so nothing is computed.
        if (tracker == null) {
            return;
        }

        final Set<Long> oldE2Ids = new HashSet<Long>();
        if (stale != null) {
            oldE2Ids.addAll(stale.getEnrolledIds());
        }
        final Set<Long> newE2Ids = new HashSet<Long>();
        final Set<Long> newIds = new HashSet<Long>();
        final Set<Long> existingIds = new HashSet<Long>();
        if (fresh != null) {
            newE2Ids.addAll(fresh.getEnrolledIds());
            // existingIds collects every block id in the fresh configuration, enrolled or not, so
            // a block that was removed can be told apart from one the user merely left.
            ExperimentSpec freshRoot = fresh.getRootBranch();
            if (freshRoot != null) {
                for (BlockSpec block : freshRoot.getBlocks()) {
                    existingIds.add(block.getId());
                }
            }
        }

        final List<BlockSpec> oldBlocks;
        if (stale != null) {
            oldBlocks = stale.findAssignments(oldE2Ids);
        } else {
            oldBlocks = new ArrayList<BlockSpec>();
        }

        final Set<String> activeKeys;
        if (fresh != null) {
            activeKeys = fresh.getActiveKeys();
        } else {
            activeKeys = new HashSet<String>();
        }

        final List<BlockSpec> newBlocks;
        if (fresh != null) {
            newBlocks = fresh.findAssignments(newE2Ids);
        } else {
            newBlocks = new ArrayList<BlockSpec>();
        }

        // to calculate the set difference between old and new enrolledIds
        Set<Long> difference = new HashSet<Long>(oldE2Ids);
        difference.removeAll(newE2Ids);

        for (BlockSpec blk : newBlocks) {
            newIds.add(blk.getId());
        }

        final Set<Long> reassignedIds = new HashSet<Long>();
        final Set<Long> oldBlkIds = new HashSet<Long>();
        // The branches are tested in order, so a block matching an active key is reported as
        // winner selected even if it also left the configuration or changed variant.
        for (BlockSpec blk : oldBlocks) {
            oldBlkIds.add(blk.getId());

            if (activeKeys.contains(blk.getKey())) {
                tracker.unenroll(blk, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
            } else if (!existingIds.contains(blk.getId())) {
                // the new configuration no longer contains the block
                tracker.unenroll(blk, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
            } else if (newIds.contains(blk.getId())) {
                // The block id is still assigned, so the old block's variant id decides: if it is
                // still among the fresh enrolled ids nothing is sent; otherwise the block is
                // unenrolled and remembered so the second loop enrolls it again.
                if (newE2Ids.contains(blk.getVariantId())) {
                    // still enrolled in the same variant
                } else {
                    // variant changed
                    tracker.unenroll(blk, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                    reassignedIds.add(blk.getId());
                }
            } else {
                // no longer enrolled
                tracker.unenroll(blk, Apptimize.UnenrollmentReason.OTHER);
            }
        }

        // Example: stale enrolls id 10, which resolves to block 1 with variant 10, and fresh
        // enrolls id 11, which resolves to block 1 too. The first loop finds 10 missing from the
        // fresh ids, sends VARIANT_CHANGED and marks block 1 as reassigned. Here block 1 is not
        // skipped and is enrolled again. A block is skipped only when it was enrolled before and
        // kept its variant.
        for (BlockSpec blk : newBlocks) {
            if (oldBlkIds.contains(blk.getId()) && !reassignedIds.contains(blk.getId())) {
                continue;
            }

            // newly enrolled, or moved to another variant
            tracker.enroll(blk);
        }
    }

    /**
     * Returns null when there is no root or its payload is not an ExperimentSpec; the callers read
     * null as a configuration with no blocks or actions.
     */
    public ExperimentSpec getRootBranch() {
        final MetadataPayload root = getRoot();
        if (root == null) {
            return null;
        }
        final Payload payload = root.getPayload();
        if (!(payload instanceof ExperimentSpec)) {
            return null;
        }
        return (ExperimentSpec) payload;
    }

    /**
     * Ids with no matching block in the root branch are dropped silently, and the list follows the
     * set's iteration order, so callers must not rely on its order.
     */
    public List<BlockSpec> findAssignments(Set<Long> e2ids) {
        final List<BlockSpec> assignments = new ArrayList<BlockSpec>();
        if (e2ids == null) {
            return assignments;
        }
        final ExperimentSpec root = getRootBranch();
        if (root == null) {
            return assignments;
        }
        for (Long e2Id : e2ids) {
            final BlockSpec blk = root.findBlock(e2Id);
            if (blk != null) {
                assignments.add(blk);
            }
        }
        return assignments;
    }

    /**
     * Returns the names of the actions whose constants include one of the secondary variants.
     * @return Set of action names
     */
    public Set<String> getActiveKeys() {
        // An action is added once at most: the break stops the inner scan at its first match, and
        // the result is a set. Matching depends on the equals of the stored constants against the
        // secondary variant values.
        final Set<String> activeKeys = new HashSet<String>();
        final ExperimentSpec root = getRootBranch();
        if (root == null) {
            return activeKeys;
        }
        final Collection<Variant> secondaryVariants = getSecondaryVariants().values();
        for (ActionSpec action : root.getActionSpecs()) {
            // Actions without constants can't match and are skipped rather than iterated.
            if (action.getConstants() == null) {
                continue;
            }
            for (Constants persistentVar : action.getConstants()) {
                if (secondaryVariants.contains(persistentVar)) {
                    activeKeys.add(action.getName());
                    break;
                }
            }
        }
        return activeKeys;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The method locks on the class, so it runs one call at a time alongside fromJsonString. A
     * JSONException gives null, the same result as a null state, so callers cannot tell the two
     * apart.
     */
    public static synchronized String toJsonString(ExperimentState state) {
        if (state == null) {
            return null;
        }
        try {
            return state.toJson().toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** The state in its JSON form, for handing on to another thread or process; null stays null. */
    public static Object snapshot(ExperimentState state) {
        return toJsonString(state);
    }

    /**
     * Malformed JSON and configuration errors both give null.
     */
    public static synchronized ExperimentState fromJsonString(String json, AppContext context) {
        try {
            return fromJson(new JSONObject(json), context);
        } catch (JSONException e) {
            return null;
        } catch (ConfigException e) {
            return null;
        }
    }

    /**
     * A five-character key, applied cyclically by character position in the static initializer.
     */
    private static final char[] strCs = {
            (char) 51, (char) 20, (char) 124, (char) 34, (char) 62
    };

    /**
     * Indices 0 to 11 are read by toJson, the constructor and getEntries; indices 12 to 21 are
     * read by fromJson.
     */
    private static final String[] strings;

    static {
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        final String[] decoded = new String[encoded.length];
        // Each encoded string is decoded independently, so the key position restarts at zero for
        // every entry.
        for (int n = 0; n < encoded.length; n++) {
            final char[] cArr = encoded[n].toCharArray();
            for (int i = 0; i < cArr.length; i++) {
                // Each character is XORed with the key character at i % 5; for example the
                // character at index 7 uses strCs[2].
                cArr[i] = (char) (cArr[i] ^ strCs[i % 5]);
            }
            // Interning makes each decoded name a single shared String instance.
            decoded[n] = new String(cArr).intern();
        }
        strings = decoded;
    }

    /**
     * Writes each part under its name from the strings table; the root contributes only the array
     * built from its keys, not its full payload.
     */
    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(strings[1], new JSONArray(root.getKeys()));
        json.put(strings[8], variantsToJson());
        json.put(strings[7], secondaryVariantsToJson());
        json.put(strings[0], entriesToJson());
        json.put(strings[2], enrolledIdsToJson());
        json.put(strings[9], completedIdsToJson());
        json.put(strings[3], tagsToJson());
        json.put(strings[6], identifier);
        json.put(strings[5], enabled);
        json.put(strings[4], timestampsToJson());
        return json;
    }

    /**
     * Each variant is written through its own toJson under the same map key it has in memory.
     */
    private synchronized JSONObject variantsToJson() throws JSONException {
        if (variants == null) {
            return null;
        }
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, Variant> entry : variants.entrySet()) {
            json.put(entry.getKey(), entry.getValue().toJson());
        }
        return json;
    }

    private synchronized JSONObject secondaryVariantsToJson() throws JSONException {
        if (secondaryVariants == null) {
            return null;
        }
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, Variant> entry : secondaryVariants.entrySet()) {
            json.put(entry.getKey(), entry.getValue().toJson());
        }
        return json;
    }

    /**
     * Entries keep their list order in the array, unlike the sets and maps, whose JSON order
     * follows hash iteration.
     */
    private synchronized JSONArray entriesToJson() throws JSONException {
        if (entries == null) {
            return null;
        }
        final JSONArray json = new JSONArray();
        for (ExperimentEntry entry : entries) {
            json.put(entry.toJson());
        }
        return json;
    }

    private synchronized JSONArray enrolledIdsToJson() {
        if (enrolledIds == null) {
            return null;
        }
        final JSONArray json = new JSONArray();
        for (Long i : enrolledIds) {
            json.put(i);
        }
        return json;
    }

    private synchronized JSONArray completedIdsToJson() {
        if (completedIds == null) {
            return null;
        }
        final JSONArray json = new JSONArray();
        for (Long i : completedIds) {
            json.put(i);
        }
        return json;
    }

    private synchronized JSONArray tagsToJson() {
        if (tags == null) {
            return null;
        }
        final JSONArray json = new JSONArray();
        for (String tag : tags) {
            json.put(tag);
        }
        return json;
    }

    private synchronized JSONObject timestampsToJson() throws JSONException {
        if (timestamps == null) {
            return null;
        }
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, Long> entry : timestamps.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    /**
     * Missing sections don't fail the parse: the helpers turn an absent object or array into an
     * empty collection, the identifier defaults to null and the flag to false.
     */
    public static ExperimentState fromJson(JSONObject json, AppContext context) throws JSONException, ConfigException {
        if (json == null) {
            return null;
        }
        MetadataPayload root = null;
        Map<String, Variant> variants = null;
        Map<String, Variant> persistentVariants = null;
        List<ExperimentEntry> entries = null;
        Set<Long> enrolledIds = null;
        Set<Long> completedIds = null;
        Set<String> tags = null;
        String identifier = null;
        boolean enabled = false;
        Map<String, Long> timestamps = null;
        // The root object is passed on even when absent, so how a missing root is handled is left
        // to MetadataPayload.fromJson.
        root = parseRoot(json.optJSONObject(strings[19]), context);
        variants = parseVariants(json.optJSONObject(strings[14]), context);
        // The secondary variants are parsed with the same helper as the primary ones, just from a
        // different field.
        persistentVariants = parseVariants(json.optJSONObject(strings[18]), context);
        entries = parseEntries(json.optJSONArray(strings[12]), context);
        enrolledIds = parseEnrolledIds(json.optJSONArray(strings[13]));
        completedIds = parseEnrolledIds(json.optJSONArray(strings[17]));
        tags = parseTags(json.optJSONArray(strings[20]));
        identifier = json.optString(strings[16], null);
        enabled = json.optBoolean(strings[21], false);
        timestamps = parseTimestamps(json.optJSONObject(strings[15]));
        return new ExperimentState(root, variants, persistentVariants, timestamps, enrolledIds, completedIds, tags, entries, identifier, enabled);
    }

    private static MetadataPayload parseRoot(JSONObject root, AppContext context) throws JSONException, ConfigException {
        return MetadataPayload.fromJson(root, context);
    }

    private static Map<String, Variant> parseVariants(JSONObject variants, AppContext context) throws JSONException, ConfigException {
        final Map<String, Variant> vars = new HashMap<String, Variant>();
        if (variants != null) {
            final Iterator<String> i = variants.keys();
            while (i.hasNext()) {
                final String e2Id = i.next();
                // A key whose value is not a JSON object throws JSONException, which aborts the
                // whole state; fromJsonString then returns null.
                final JSONObject descriptionJson = variants.getJSONObject(e2Id);
                // The result of Constants.fromJson is cast to Variant, so the parse relies on each
                // stored description producing a Variant.
                vars.put(e2Id, (Variant) Constants.fromJson(descriptionJson, context));
            }
        }
        return vars;
    }

    private static List<ExperimentEntry> parseEntries(JSONArray entries, AppContext context) throws JSONException, ConfigException {
        final List<ExperimentEntry> entrs = new ArrayList<ExperimentEntry>();
        if (entries != null) {
            for (int j = 0; j < entries.length(); j++) {
                final JSONObject entryJson = entries.getJSONObject(j);
                // Entries are built from their JSON alone; unlike the variants and the root, they
                // receive no context.
                entrs.add(ExperimentEntry.fromJson(entryJson));
            }
        }
        return entrs;
    }

    private static Set<Long> parseEnrolledIds(JSONArray enrolledIds) throws JSONException {
        final Set<Long> ids = new HashSet<Long>();
        if (enrolledIds != null) {
            for (int j = 0; j < enrolledIds.length(); j++) {
                // getLong throws for a value that cannot be read as a number, failing the whole
                // parse, while duplicate ids collapse into one set member.
                final long id = enrolledIds.getLong(j);
                ids.add(id);
            }
        }
        return ids;
    }

    private static Set<String> parseTags(JSONArray tags) throws JSONException {
        final Set<String> strs = new HashSet<String>();
        if (tags != null) {
            for (int j = 0; j < tags.length(); j++) {
                final String str = tags.getString(j);
                strs.add(str);
            }
        }
        return strs;
    }

    private static Map<String, Long> parseTimestamps(JSONObject timestamps) {
        final Map<String, Long> times = new HashMap<String, Long>();
        if (timestamps != null) {
            final Iterator<String> i = timestamps.keys();
            while (i.hasNext()) {
                final String version = i.next();
                // optLong yields 0 for a value that cannot be read as a number instead of
                // throwing, so a bad timestamp is stored as 0 rather than aborting the parse,
                // unlike the id lists.
                final Long timestamp = timestamps.optLong(version);
                times.put(version, timestamp);
            }
        }
        return times;
    }
}
