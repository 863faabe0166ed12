/*
 * Tracks the app's activities, views and other objects for experiments, keeping for each a lazily
 * built ElementState and a list of attribute maps in three ObjectMap caches. The constructor
 * builds the property registry and its modules, the ViewTracker and the image listener, then
 * connects the tracker to the lifecycle listener, sync manager, image cache and config. Most work
 * runs as tasks posted to the MainThreadDispatcher, and the private cache methods check the
 * thread, and where given the activity, before touching state. Helper classes reach those private
 * methods through the static accessors at the end.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityViewTracker extends Refresher {
    final ViewTracker contentManager;
    final AppConfig config;
    private final EventLog listener;
    private ServiceEventListener lifecycleHandler = null;
    /**
     * Caches the objects that are neither activities nor view bindings, such as those reported to
     * onObjectChanged, with the view and id they came with.
     */
    final ObjectMap<Object> objectCache = new ObjectMap<Object>(true);
    /**
     * Weak keys let an entry vanish once its object is otherwise unreachable. The value records
     * whether the object's activity was tracked when it was remembered.
     */
    final Map<Object, Boolean> visibilityMap = new WeakHashMap<Object, Boolean>();
    ImageCache resourceProvider;
    private final ObjectMap<Activity> activityCache = new ObjectMap<Activity>(true);
    private ViewPropertyRegistry propertyRegistry;
    ObjectMap<ViewBinding> viewCache = new ObjectMap<ViewBinding>(false);
    /**
     * Shared by every ElementState built here and applied to a root's state in attachListeners.
     * Its version is read when a config preload starts.
     */
    ViewState viewState = ViewState.create();

    private ViewEventSource eventSource;
    final ImageListener imageListener;
    final PageTracker pageTracker = new PageTracker(this);
    final MainThreadDispatcher executor;
    final boolean enabled;
    public static int counter;
    /**
     * Decoded once when the class loads. Indexes 0, 4 and 5 name the attribute maps built for
     * activities, objects and views; 2 and 3 are keys read in applyConfig; and 1 is the message
     * logged there.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    static final String tag = ActivityViewTracker.class.getSimpleName();

    // Decodes an embedded string by XOR with a five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles with the character index: index 7, for example, gives 7 % 5 = 2, so
            // that character is XORed with 70.
            switch (index % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interned so that equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * LogTags and ImageResourceModule receive the provider's resources, and ImageModule receives
     * the provider itself; the other modules need only the registry.
     */
    private static void initModules(ViewPropertyRegistry registry, ImageCache resourceProvider) {
        Resources resources = resourceProvider.getResources();
        LogTags.register(registry, resources);
        ImageResourceModule.register(registry, resources, resourceProvider);
        ViewModule.register(registry);
        TextModule.register(registry);
        LayoutModule.register(registry);
        VisibilityModule.register(registry);
        ColorModule.register(registry);
        BackgroundModule.register(registry);
        AlphaModule.register(registry);
        PaddingModule.register(registry);
        FontModule.register(registry);
        ImageModule.register(registry, resourceProvider);
        SearchViewRegistrar.register(registry);
    }

    /**
     * listener and syncManager may be null and are then skipped, while context, config, executor
     * and resourceProvider are dereferenced directly and must be present.
     */
    public ActivityViewTracker(ClassLoader classLoader, ResultListener listener, SyncManager syncManager, SdkContext context, AppConfig config, MainThreadDispatcher executor, ImageCache resourceProvider, boolean enabled) {
        int counter = ActivityViewTracker.counter;
        this.executor = executor;
        this.resourceProvider = resourceProvider;
        this.config = config;

        eventSource = new ViewEventSource(executor, context);
        eventSource.setListener(new EventSourceListener(this, null));
        propertyRegistry = new ViewPropertyRegistry();
        this.listener = new EventLog(this);

        // contentManager needs the registry and the event log built above. It is registered in the
        // registry before the modules add their properties.
        contentManager = new ViewTracker(classLoader, propertyRegistry, executor, this.listener, context);
        this.enabled = enabled;
        propertyRegistry.register(contentManager);

        initModules(propertyRegistry, resourceProvider);

        // Built before the image cache is given it as its listener below.
        imageListener = new ImageListener(this, syncManager, context.getSettings(), executor);
        if (listener != null) listener.addListener(new ActivityLifecycleListener(this, null));
        if (syncManager != null) syncManager.setListener(getLifecycleHandler());
        resourceProvider.setListener(imageListener);
        // When the config already holds a spec, a first refresh is scheduled now with remote
        // false; later config changes are reported to the TrackerCallback added next.
        if (config.getCurrent() != null) {
            scheduleRefresh(false);
        }
        config.addListener(new TrackerCallback(this));

        // The resume listener and the view check listener are added only when MethodHooks reports
        // that it can run.
        if (MethodHooks.isRunnable()) {
            if (listener != null) listener.addListener(new ActivityChangeListener(this, null));
            contentManager.getViewChecker().addListener(new ViewCheckListener(this, null));
        }
        if (counter != 0) {
            RuntimeFlags.counter++;
        }
    }

    private void scheduleRefresh(boolean remote) {
        executor.schedule(new RefreshRunnable(this, remote));
    }

    /**
     * Returns the activity's state followed by the cached view states as JSON; for an activity
     * that is not tracked the array is empty.
     */
    public JSONArray describeActivity(Activity host) {
        int counter = ActivityViewTracker.counter;
        executor.checkActivity(host);
        executor.checkThread();
        JSONArray provider = new JSONArray();
        if (this.isTrackingEnabled(host)) {
            provider.put(getActivityState(host).toJson());
            for (ElementState descriptor : viewCache.getStates()) {
                provider.put(descriptor.toJson());
                if (counter != 0) {
                    break;
                }
            }
        }
        return provider;
    }

    /**
     * Built on the first request and cached in activityCache, so later calls return the same
     * object; the view and object state getters below work the same way.
     */
    final ElementState getActivityState(Activity key) {
        executor.checkActivity(key);
        executor.checkThread();
        ElementState descriptor = activityCache.getState(key);
        if (descriptor == null) {
            descriptor = ElementState.forActivity(key, viewState, contentManager);
            activityCache.putState(key, descriptor);
        }
        return descriptor;
    }

    private ElementState getViewState(Activity host, ViewBinding view, View instance) {
        executor.checkThread();
        ElementState descriptor = viewCache.getState(view);
        if (descriptor == null) {
            descriptor = ElementState.forView(view, host, instance, viewState, contentManager);
            viewCache.putState(view, descriptor);
        }
        return descriptor;
    }

    private ElementState getObjectState(Object fragment, View view, Integer id) {
        executor.checkThread();
        ElementState descriptor = objectCache.getState(fragment);
        if (descriptor == null) {
            descriptor = ElementState.forObject(fragment, view, id, viewState, contentManager);
            objectCache.putState(fragment, descriptor);
        }
        return descriptor;
    }

    /**
     * The path for an activity holds a single map built from its class alone. It is cached so that
     * removeActivity later finds the same list.
     */
    private List<ImmutableAttributeMap> getActivityBindings(Activity host) {
        executor.checkActivity(host);
        executor.checkThread();
        List<ImmutableAttributeMap> listener = activityCache.getBindings(host);
        if (listener == null) {
            ImmutableAttributeMap map = AttributeMapFactory.create(STRINGS[0], host.getClass(), null);
            listener = new ActivityAttributes(this, map);
            activityCache.putBindings(host, listener);
        }
        return listener;
    }

    private List<ImmutableAttributeMap> getViewBindings(Activity host, ViewBinding view) {
        executor.checkThread();
        List<ImmutableAttributeMap> container = viewCache.getBindings(view);
        if (container == null) {
            // A view's map is built from both the target's class and the host activity's class.
            ImmutableAttributeMap map = AttributeMapFactory.create(STRINGS[5], view.getTarget().getClass(), host.getClass());
            container = new ViewAttributes(this, map);
            viewCache.putBindings(view, container);
        }
        return container;
    }

    private List<ImmutableAttributeMap> getObjectBindings(Object fragment, Integer target) {
        executor.checkThread();
        List<ImmutableAttributeMap> keyState = objectCache.getBindings(fragment);
        if (keyState == null) {
            // An object's map also carries the id it was reported with.
            ImmutableAttributeMap map = AttributeMapFactory.createWithId(STRINGS[4], fragment.getClass(), null, target);
            keyState = new ObjectAttributes(this, map);
            objectCache.putBindings(fragment, keyState);
        }
        return keyState;
    }

    /**
     * Returns the target of each cached view binding, in the cache's order.
     */
    public List<Object> getVisibleViews() {
        int counter = ActivityViewTracker.counter;
        List<Object> variant = new ArrayList<Object>();
        for (ViewBinding view : viewCache.getKeys()) {
            variant.add(view.getTarget());
            if (counter != 0) {
                break;
            }
        }
        return variant;
    }

    final List<ElementState> getAllStates() {
        List<ElementState> container = new ArrayList<ElementState>();
        container.addAll(activityCache.getStates());
        container.addAll(viewCache.getStates());
        container.addAll(objectCache.getStates());
        // Activity states come first, then view states, then object states.
        return container;
    }

    /**
     * Unlike the constructor's first refresh, this one passes remote true, and it clears the
     * executor first.
     */
    public final void refresh() {
        executor.clear();
        scheduleRefresh(true);
    }

    /**
     * Runs later on the executor rather than in the caller.
     */
    final void scheduleUpdate() {
        executor.post(new UpdateRunnable(this));
    }

    private void applyConfig(Activity result, JSONObject data) {
        executor.checkActivity(result);
        executor.checkThread();
        // optString does not throw when the key is missing, so this step never stops the rest of
        // the method.
        imageListener.setKey(data.optString(STRINGS[2]));
        // If the entry list is missing or is not an array, the JSONException is logged and no
        // bitmaps are loaded, but the image listener is still refreshed below.
        try {
            JSONArray json = data.getJSONArray(STRINGS[3]);
            List name = ExperimentEntry.parseList(json);
            // The callback receives the view state's version from when the load began, even if
            // viewState changes before the bitmaps arrive.
            Integer value = viewState.getVersion();
            resourceProvider.loadBitmaps(name, new ConfigPreloadCallback(this, value, name));
        } catch (JSONException exception) {
            Logger.error(tag, STRINGS[1], exception);
        }
        imageListener.refresh();
    }

    private void applyInstructions(JSONObject data) {
        imageListener.apply(data);
    }

    /**
     * Each call adds a new layout listener and a new scroll listener to the view's tree observer.
     * A null observer skips that step, a null target skips applying the view state, and the image
     * listener is refreshed in every case.
     */
    private void attachListeners(ElementState target, View view) {
        executor.checkThread();
        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new LayoutListener(this));
            observer.addOnScrollChangedListener(new ScrollListener(this));
        }
        if (target != null) {
            target.applyState(viewState);
        }
        imageListener.refresh();
    }

    final void flushQueue() {
        imageListener.refresh();
    }

    /**
     * The executor hears of the resume first; the RefreshTask runs after it.
     */
    final void onActivityResumed(Activity instance) {
        executor.activityResumed(instance);
        executor.post(new RefreshTask(this));
    }

    /**
     * Drops the activity's bindings from the config without notifying its listeners. releaseObject
     * instead uses config.release, which notifies them only when something was actually removed.
     */
    final void removeActivity(Activity holder) {
        List<ImmutableAttributeMap> container = activityCache.getBindings(holder);
        if (container != null) {
            config.remove(container);
        }
    }

    final void onActivityDestroyed(Activity input) {
        executor.activityDestroyed(input);
    }

    private void rememberActivity(Object instance, Activity holder) {
        // Records whether the activity is tracked at this moment; a later change is not reflected
        // in the stored value.
        visibilityMap.put(instance, isTrackingEnabled(holder));
    }

    private void releaseObject(Object rootView) {
        List<ImmutableAttributeMap> container = objectCache.getBindings(rootView);
        if (container != null) {
            config.release(container);
        }
    }

    final void onObjectChanged(Object object, View view, Integer target) {
        // Only posts the task; the ObjectChangeTask does the work later, with the object, view and
        // id captured here.
        executor.post(new ObjectChangeTask(this, object, view, target));
    }

    private void removeObject(Object object) {
        List<ImmutableAttributeMap> keyState = objectCache.getBindings(object);
        if (keyState != null) {
            config.remove(keyState);
        }
    }

    private void attachView(ViewBinding view, View result) {
        executor.post(new ViewAttachTask(this, view, result));
    }

    /**
     * The bindings leave the config at once, and the rest of the removal runs later in a
     * ViewRemoveTask.
     */
    private void removeView(ViewBinding view) {
        List<ImmutableAttributeMap> container = viewCache.getBindings(view);
        if (container != null) {
            config.remove(container);
        }
        executor.post(new ViewRemoveTask(this, view));
    }

    private boolean isTrackingEnabled(Activity activity) {
        // With enabled false, every activity is tracked; with enabled true, only activities that
        // ApptimizeUtils reports as explicitly enabled are tracked.
        return !enabled || ApptimizeUtils.isExplicitlyEnabled(activity);
    }

    /**
     * Created on the first call and kept, so the sync manager, which gets it in the constructor,
     * and later callers share one handler.
     */
    public MessageHandler getLifecycleHandler() {
        if (lifecycleHandler == null) {
            lifecycleHandler = new ServiceEventListener(this, null);
        }
        return lifecycleHandler;
    }

    // Static accessors used by the helper classes of this tracker.
    static boolean isTrackingEnabled(ActivityViewTracker tracker, Activity activity) {
        // ActivityChangeListener handles a resumed activity through this accessor,
        // getActivityBindings and attachListeners.
        return tracker.isTrackingEnabled(activity);
    }

    static void attachListeners(ActivityViewTracker tracker, ElementState state, View view) {
        tracker.attachListeners(state, view);
    }

    static List getActivityBindings(ActivityViewTracker tracker, Activity activity) {
        return tracker.getActivityBindings(activity);
    }

    static ElementState getObjectState(ActivityViewTracker tracker, Object object, View view, Integer id) {
        return tracker.getObjectState(object, view, id);
    }

    static List getObjectBindings(ActivityViewTracker tracker, Object object, Integer id) {
        return tracker.getObjectBindings(object, id);
    }

    static ElementState getViewState(ActivityViewTracker tracker, Activity activity, ViewBinding binding, View view) {
        return tracker.getViewState(activity, binding, view);
    }

    static List getViewBindings(ActivityViewTracker tracker, Activity activity, ViewBinding binding) {
        return tracker.getViewBindings(activity, binding);
    }

    static void rememberActivity(ActivityViewTracker tracker, Object object, Activity activity) {
        tracker.rememberActivity(object, activity);
    }

    static void releaseObject(ActivityViewTracker tracker, Object object) {
        tracker.releaseObject(object);
    }

    static void removeObject(ActivityViewTracker tracker, Object object) {
        tracker.removeObject(object);
    }

    static void attachView(ActivityViewTracker tracker, ViewBinding binding, View view) {
        tracker.attachView(binding, view);
    }

    static void removeView(ActivityViewTracker tracker, ViewBinding binding) {
        tracker.removeView(binding);
    }

    static void applyConfig(ActivityViewTracker tracker, Activity activity, JSONObject object) {
        tracker.applyConfig(activity, object);
    }

    static void applyInstructions(ActivityViewTracker tracker, JSONObject object) {
        tracker.applyInstructions(object);
    }

    static void scheduleRefresh(ActivityViewTracker tracker, boolean remote) {
        tracker.scheduleRefresh(remote);
    }
}
