/*
 * Creates and caches one BindingNode wrapper per View, choosing the wrapper type from the kind of
 * view, and hands its shared collaborators to the wrappers, which are built with this tracker.
 * getOrCreateWrapper rebinds a cached wrapper or builds a new one, while attachAdapterWrapper
 * installs an ActionViewWrapper in place of any other cached wrapper. The cache is a WeakHashMap,
 * so entries do not keep views alive, and it is read and written only through the two synchronized
 * accessors.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewTracker {
    private static final String TAG;
    private final MainThreadDispatcher mainThreadDispatcher;
    private final TypeHelper typeHelper;
    private final UiBridge uiBridge;
    private final ViewTypeHelper viewTypeHelper;
    private final AdapterWrapperFactory adapterWrapperFactory;
    private final ViewChecker viewChecker;
    private final ViewPropertyRegistry propertyRegistry;
    private final EventLog eventLog;
    private final AppContext context;
    private final Map<View, BindingNode> wrappers;
    private static final String[] STRINGS;

    /**
     * When true, getOrCreateWrapper caches none of the first three wrapper kinds it builds and
     * falls through to the plain ViewBinder.
     */
    public static boolean suppressWrap = false;

    static {
        STRINGS = new String[]{decode(""), decode("")};
        TAG = ViewTracker.class.getSimpleName();
    }

    public ViewTracker(ClassLoader classLoader, ViewPropertyRegistry propertyRegistry,
                       MainThreadDispatcher mainThreadDispatcher, EventLog eventLog, AppContext context) {
        boolean orig = suppressWrap;
        this.wrappers = new WeakHashMap();
        this.propertyRegistry = propertyRegistry;
        this.mainThreadDispatcher = mainThreadDispatcher;
        this.eventLog = eventLog;
        this.adapterWrapperFactory = new AdapterWrapperFactory(this, context);
        this.viewTypeHelper = new ViewTypeHelper(context);
        this.uiBridge = new UiBridge(this);
        this.typeHelper = new TypeHelper(this);
        this.viewChecker = new ViewChecker(this, classLoader, context);
        this.context = context;
        if (BaseTask.counter != 0) {
            suppressWrap = !orig;
        }
    }

    /**
     * Resolves the class named in the string table on each call; if it cannot be loaded, every
     * view counts as not a target and a warning is logged.
     */
    public boolean isNotTargetView(View view) {
        try {
            return !Class.forName(STRINGS[0]).isInstance(view);
        } catch (ClassNotFoundException e) {
            Logger.warn(TAG, STRINGS[1], e);
            return true;
        }
    }

    public BindingNode getOrCreateWrapper(View view, ExperimentNode experimentNode, Integer tag) {
        BindingNode wrapper;
        boolean orig = suppressWrap;
        // Inspection happens before the cache lookup, so cached views are inspected too.
        this.viewChecker.inspect(view);
        BindingNode existing = getWrapper(view);
        if (existing == null) {
            // Order sets precedence: an AdapterView gets an AdapterViewWrapper even if it would
            // also count as a container, then containers, then views the checker matches, with
            // ViewBinder as the fallback.
            if (view instanceof AdapterView) {
                wrapper = new AdapterViewWrapper((AdapterView) view, experimentNode, tag, this);
                this.adapterWrapperFactory.attach((AdapterView) view, (AdapterViewWrapper) wrapper);
                if (!orig) {
                    // Each new wrapper is cached before refreshChildren runs.
                    putWrapper(view, wrapper);
                    wrapper.refreshChildren();
                    return wrapper;
                }
            }
            if (ViewTypeHelper.isContainer(view)) {
                wrapper = new ChildIdCollector((ViewGroup) view, experimentNode, tag, this);
                if (!orig) {
                    putWrapper(view, wrapper);
                    wrapper.refreshChildren();
                    return wrapper;
                }
            }
            if (ViewChecker.matches(view)) {
                wrapper = new ViewWrapperBase(view, experimentNode, tag, this);
                if (!orig) {
                    putWrapper(view, wrapper);
                    wrapper.refreshChildren();
                    return wrapper;
                }
            }
            // Example with suppressWrap true and an AdapterView: an AdapterViewWrapper is built
            // and attached, later branches may build more, but only this ViewBinder is cached and
            // returned.
            wrapper = new ViewBinder(view, experimentNode, tag, this);
            putWrapper(view, wrapper);
            wrapper.refreshChildren();
            return wrapper;
        }
        // A cached wrapper keeps its type and is only rebound to the new experiment node and tag.
        existing.rebind(experimentNode, tag);
        return existing;
    }

    public BindingNode attachAdapterWrapper(View target, ExperimentNode experimentNode, Integer tag) {
        BindingNode existing = getWrapper(target);
        if (existing != null && (existing instanceof ActionViewWrapper)) {
            // The tag is applied by updateTag rather than through rebind, which receives null.
            existing.rebind(experimentNode, null);
            ((ActionViewWrapper) existing).updateTag(tag);
            return existing;
        }
        // Actions on AdapterViews or containers are reported as ACTION_ON_CONTAINER but still
        // wrapped.
        if ((target instanceof AdapterView) || ViewTypeHelper.isContainer(target)) {
            this.context.getReporter().report(EventType.ACTION_ON_CONTAINER);
        }
        BindingNode wrapper = new ActionViewWrapper(target, experimentNode, tag, this);
        putWrapper(target, wrapper);
        wrapper.refreshChildren();
        return wrapper;
    }

    /**
     * WeakHashMap is not thread-safe, so both accessors lock on this tracker.
     */
    public synchronized void putWrapper(View view, BindingNode bindingNode) {
        this.wrappers.put(view, bindingNode);
    }

    public synchronized BindingNode getWrapper(View view) {
        return this.wrappers.get(view);
    }

    public ViewPropertyRegistry getPropertyRegistry() {
        return this.propertyRegistry;
    }

    public MainThreadDispatcher getMainThreadDispatcher() {
        return this.mainThreadDispatcher;
    }

    public EventLog getEventLog() {
        return this.eventLog;
    }

    public ViewChecker getViewChecker() {
        return this.viewChecker;
    }

    // Strings are stored XOR-ed with a five-value key that cycles by position.
    private static String decode(String encoded) {
        // Keys cycle 95, 11, 1, 79, 102; index 8 gives 8 % 5 = 3, so key 79.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 102;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
