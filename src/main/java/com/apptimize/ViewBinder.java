/*
 * Keeps a weakly held Android view in sync with an experiment tree by building its ViewState from
 * the node it is bound to and pushing that state's actions, bindings and stored property values
 * onto the view. update builds the state through the node's forChild, and applyState stores it,
 * updates the children, logs the actions and posts listener attachment through the main-thread
 * dispatcher. Child binders come from the tracked children of a ViewGroup, and rebuild and
 * refreshIfDirty walk that tree to reapply stored values. toJson exports geometry, path, events
 * and property descriptions with current values filled in. Methods that need the view return an
 * empty result or return early once it has been collected.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class ViewBinder implements BindingNode
{
    /**
     * Filled by decode during class initialization; every use below reads an entry by fixed index,
     * so the order of entries must be kept.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    static final String TAG = ViewBinder.class.getSimpleName();

    /**
     * Held weakly so the binder does not keep the view alive; each use calls get() and handles
     * null.
     */
    private final WeakReference<View> viewRef;
    private List<BindingNode> children;
    final ViewPropertyRegistry resolver;
    private Integer index;
    private ExperimentNode node;
    /**
     * Stored property values: passed to ViewContext when building state, compared against the view
     * in applyValues, and preferred over description values in fillValues.
     */
    Map<PropertyKey<?, ?, ?>, Object> values;
    private final EventLog eventSink;
    private final MainThreadDispatcher dispatcher; //Where callbacks are dispatched
    private final ViewTracker vtracker;

    ViewState state;

    /**
     * Set only by freeze and never cleared here; it stops rebind from changing node and index, and
     * makes refreshIfDirty return unless forced.
     */
    private boolean frozen = false;

    private Integer lastVersion = null;

    /**
     * Replaced by each applied state's bindings and read by runPrimaryBindings and
     * runSecondaryBindings.
     */
    private List<Binding> bindings = new ArrayList<Binding>();

    /**
     * True while applyValues runs, so bindHook ignores hooks fired by those writes.
     */
    boolean updating = false;
    /**
     * Keys whose hook is being handled; guards against re-entry for the same key.
     */
    private Set<PropertyKey<?, ?, ?>> pending = new HashSet<PropertyKey<?, ?, ?>>();

    // XOR-decodes an obfuscated string constant
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            // The mask repeats every five characters, so positions 0, 5 and 10 all use 19, and
            // positions 1 and 6 use 98.
            switch (i % 5)
            {
                case 0:
                    mask = 19;
                    break;
                case 1:
                    mask = 98;
                    break;
                case 2:
                    mask = 39;
                    break;
                case 3:
                    mask = 73;
                    break;
                default:
                    mask = 66;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interned so equal results share one instance.
        return new String(chars).intern();
    }

    public ViewBinder(View v, ExperimentNode node, Integer index, ViewTracker vtracker)
    {
        viewRef = new WeakReference<View>(v);
        this.node = node;
        this.index = index;
        this.values = new HashMap<PropertyKey<?, ?, ?>, Object>();
        this.vtracker = vtracker;
        // The registry, dispatcher and event log all come from the tracker, so binders made with
        // one tracker share them.
        this.resolver = vtracker.getPropertyRegistry();
        this.dispatcher = vtracker.getMainThreadDispatcher();
        this.eventSink = vtracker.getEventLog();

        children = new ArrayList<BindingNode>();
        state = ViewState.empty();
    }

    @Override
    public void refreshChildren()
    {
        // update runs before the child list is replaced, so the new state reaches the previous
        // children; this call does not update the newly collected ones.
        update();
        children = collectChildren();
    }

    @Override
    public void rebind(ExperimentNode newNode, Integer newIndex)
    {
        // When frozen, node and index stay as they are, but update still rebuilds the state from
        // the old node.
        if (!frozen)
        {
            this.node = newNode;
            this.index = newIndex;
        }

        update();
    }

    @Override
    public void freeze()
    {
        frozen = true;
    }

    private ViewState buildState()
    {
        View v = viewRef.get();
        if (v == null)
        {
            return ViewState.empty();
        }
        // The child state is derived from the bound node's state, keyed by this view's
        // class-and-index attributes and a context carrying the registry, the view and the stored
        // values.
        ViewState parentState = node.getState().forChild(viewNode(v), new ViewContext(resolver, v, values));
        return parentState;
    }

    @Override
    public void update()
    {
        // rebuild the state of this view from its node and apply it
        applyState(buildState());
    }

    private void applyState(ViewState newState)
    {
        // Skipped only when old and new states are both empty; an empty state that follows a
        // non-empty one is still applied and clears the bindings.
        if (state.isEmpty() && newState.isEmpty())
        {
            return;
        }
        DebugEventLogger.logEvent(
                STRINGS[19] + index + STRINGS[20] + state.getActions().size(), viewRef.get());
        // Assigned before the children update, so any child reading this binder's getState sees
        // the new state.
        state = newState;

        for (BindingNode child : children)
        {
            child.update();
        }
        for (Action event : state.getActions())
        {
            DebugEventLogger.logValue(STRINGS[18], event);
            eventSink.log(event.getEvent());
        }

        bindings = state.getBindings();
        
        // Listener attachment is posted again after every applied state.
        attachListeners();

        lastVersion = newState.getVersion();
    } 
    
    @Override
    public JSONObject toJson() throws JSONException
    {
        return buildJson();
    }

    protected List<BindingNode> collectChildren()
    {
        List<BindingNode> newChildren = new ArrayList<BindingNode>();
        View v = viewRef.get();
        if (v == null)
        {
            return newChildren;
        }

        if (v instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup) v;

            // The index passed on is the raw child position, so skipped views still count: with
            // children A, B (not a target), C, C gets index 2.
            for (int i = 0, n = viewGroup.getChildCount(); i < n; i++)
            {
                View child = viewGroup.getChildAt(i);

                if (vtracker.isNotTargetView(child)) {
                    continue;
                }
                newChildren.add(vtracker.getOrCreateWrapper(child, this, i));
            }
        }
        return newChildren;
    }

    @Override
    public void rebuild()
    {
        // Old children are refreshed against the nodes reachable from the new list; any old child
        // missing from that set reapplies all of its stored values. The local set named children
        // shadows the field.
        List<BindingNode> oldChildren = children;
        children = collectChildren();
        Set<ExperimentNode> children = new HashSet<ExperimentNode>();
        collectNodes(children);

        for (BindingNode child : oldChildren)
        {
            child.refreshIfDirty(false, children);
        }
    }

    @Override
    public void collectNodes(Set<ExperimentNode> nodes)
    {
        // Depth-first: each child is added before its descendants, and the set drops duplicates.
        for (BindingNode child : children)
        {
            nodes.add(child);
            child.collectNodes(nodes);
        }
    }

    private JSONObject buildJson() throws JSONException
    {
        // The dispatcher is notified before the view is read, even when the view is gone.
        this.dispatcher.beforeExport();

        View v = viewRef.get();
        if (v == null)
        {
            return new JSONObject();
        }

        JSONObject json = describeView(v);
        JSONArray childArray = new JSONArray();

        JSONArray descriptions = resolver.describeProperties(v);
        fillValues(v, descriptions);
        // An empty description list only logs a warning; the export still completes.
        if (descriptions.length() == 0)
        {
            Logger.warn(TAG, STRINGS[6] + v.getClass().getName());
        }

        for (ExperimentNode child : children)
        {
            childArray.put(child.toJson());
        }

        json.put(STRINGS[5], childArray);
        json.put(STRINGS[4], descriptions);
        return json;
    }

    private void fillValues(View view, JSONArray descriptions) throws JSONException
    {
        for (int i = 0; i < descriptions.length(); i++)
        {
            JSONObject property = descriptions.getJSONObject(i);

            PropertyKey key = resolver.findKey(view, property.getString(STRINGS[23]));

            Object resolved;
            // A stored value wins; without one, the value read from another field of the same
            // description is copied, so every description ends up with the value field set.
            if (values.containsKey(key))
            {
                resolved = values.get(key);
            }
            else
            {
                resolved = property.get(STRINGS[22]);
            }
            property.put(STRINGS[21], resolved);
        }
    }

    @Override
    public ViewState getState()
    {
        return state;
    }

    @Override
    public List<ImmutableAttributeMap> collectPath()
    {
        View v = viewRef.get();
        if (v == null)
        {
            return new ArrayList<ImmutableAttributeMap>();
        }

        // The path is the bound node's path plus this view's entry, so it grows by one per level
        // of nesting.
        List<ImmutableAttributeMap> path = node.collectPath();
        path.add(viewNode(v));

        return path;
    }

    protected ImmutableAttributeMap viewNode(View v)
    {
        return MapSanitizer.buildAttributes(v.getClass(), STRINGS[25], index);
    }

    private JSONObject describeView(View v) throws JSONException
    {
        // Left and top are shifted by the view's screen origin: left 10 with an origin x of 100 is
        // exported as 110.
        Point offset = ViewUtils.getScreenOrigin(v);

        JSONObject json = new JSONObject();

        if (DebugOptions.describeViews)
        {
            json.put(STRINGS[10], JSONObject.quote(v.toString()));
        }
        json.put(STRINGS[7], v.getLeft() + offset.x);
        json.put(STRINGS[17], v.getClass().getName());
        json.put(STRINGS[14], ImmutableAttributeMap.toJsonArray(collectPath()));
        json.put(STRINGS[16], clickableEvents(v));
        json.put(STRINGS[15], describeTree(v));
        json.put(STRINGS[12], v.getWidth());
        json.put(STRINGS[8], v.getTop() + offset.y);
        json.put(STRINGS[9], v.getHeight());
        // Exported as visible unless ViewUtils reports the view hidden.
        json.put(STRINGS[11], !ViewUtils.isHidden(v));

        if (v instanceof ViewGroup)
        {
            json.put(STRINGS[13], ChildrenSerializer.serialize((ViewGroup) v));
        }

        return json;
    }

    private JSONObject describeTree(View v)
    {
        return new DescriptorJson(this, v);
    }

    protected JSONArray clickableEvents(View v)
    {
        JSONArray events = new JSONArray();
        // The array holds one entry for a clickable view and stays empty otherwise.
        if (v.isClickable())
        {
            events.put(STRINGS[26]);
        }

        return events;
    }

    @Override
    public void refreshIfDirty(boolean forceRefresh, Set<ExperimentNode> dependencies)
    {
        // a frozen node is skipped unless a refresh is forced
        if (frozen && !forceRefresh)
        {
            return;
        }

        // A binder missing from the dependency set reapplies all of its stored values.
        if (!dependencies.contains(this))
        {
            refreshAll();
        }

        for (ExperimentNode child : children)
        {
            // Children are always visited with forceRefresh false, so a frozen child is skipped
            // even when this call was forced.
            child.refreshIfDirty(false, dependencies);
        }
    }

    private void refreshAll()
    {
        // An empty exclusion set means every stored key is checked.
        applyValues((Collection<PropertyKey>) Collections.EMPTY_SET);
    }

    // re-applies every stored value that differs from the view's current one, except the given keys
    private void applyValues(Collection<PropertyKey> changed)
    {
        // Called before the null check, so it runs even when the view is gone.
        dispatcher.beforeApply();

        final View v = viewRef.get();
        if (v == null)
        {
            return;
        }

        // The previous flag is restored instead of false, so a nested call leaves an outer call's
        // flag in place.
        boolean previousState = updating;
        updating = true;

        try
        {
            if (values.isEmpty())
            {
                return;
            }
            for (Map.Entry<PropertyKey<?, ?, ?>, Object> val : values.entrySet())
            {
                PropertyKey setter = val.getKey();

                if (!changed.contains(setter))
                {
                    // Defaults to true, so a key whose current value cannot be read is still
                    // reapplied.
                    boolean diff = true;

                    try
                    {
                        diff = !ListConverter.valuesEqual(setter.readValue(v), val.getValue());
                    }
                    catch (BindException e)
                    {
                        Logger.error(TAG, STRINGS[2] + setter.getName(), e);
                    }
                    catch (JSONException e)
                    {
                        Logger.error(TAG, STRINGS[1] + setter.getName(), e);
                    }

                    if (diff)
                    {
                        // Restores are posted per key for this view rather than applied inline.
                        dispatcher.postForView(v, new RestoreValueRunnable(this, setter, v, val.getValue()));
                    }
                }
            }
        }
        finally
        {
            updating = previousState;
        }
    }

    private void scheduleApply(final PropertyKey key)
    {
        // Must run on the main thread; any other thread gets an IllegalStateException.
        if (!ApptimizeUtils.isOnMainThread())
        {
            throw new IllegalStateException(STRINGS[0]);
        }

        // A key with no stored value has nothing to apply.
        if (!values.containsKey(key))
        {
            return;
        }

        View v = viewRef.get();
        if (v == null)
        {
            return;
        }
        dispatcher.post(new SetValueRunnable(this, key, v));
    }

    private void attachListeners()
    {
        View v = viewRef.get();
        if (v == null)
        {
            return;
        }
        dispatcher.postAttach(v, new AttachRunnable(this, v));
    }

    @Override
    public void bindHook(PropertyKey gcallback, Method method)
    {
        // hooks fired while values are being applied are ignored
        if (updating)
        {
            return;
        }

        // skip re-entrant hooks for a key that is already being handled
        if (pending.contains(gcallback))
        {
            return;
        }
        try
        {
            // The key is marked before scheduling and updating and cleared in finally, so an
            // exception cannot leave it blocked.
            pending.add(gcallback);
            if (DebugOptions.verifyHooks)
            {
                CallStackChecker.verifyCallStack(gcallback, method);
            }

            scheduleApply(gcallback);
            update();
        }
        finally
        {
            pending.remove(gcallback);
        }
    }
    
    protected WeakReference<View> getViewRef() {
        return viewRef;
    }
    
    @Override
    public void runPrimaryBindings() {
        // Only bindings whose type equals one fixed entry are logged; runSecondaryBindings does
        // the same with a different entry.
        for (Binding binding : bindings)
        {
            if (binding.getType().equals(STRINGS[24]))
            {
                eventSink.log(binding.getEvent());
            }
        }
    }
    
    @Override
    public void runSecondaryBindings() {
        for (Binding binding : bindings)
        {
            if (binding.getType().equals(STRINGS[3]))
            {
                eventSink.log(binding.getEvent());
            }
        }
    }

}
