/*
 * Keeps every part of the SDK in static fields. setup builds them once, in an order where each
 * constructor is handed parts built before it, then starts the remote cache, the environment check
 * and sync. disable shuts the parts down again but leaves sdk set, so a later setup stays a no-op.
 * Both methods are synchronized on the class, so they cannot interleave. isOverridden and isKnown
 * return false before setup.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The SDK's entry point: {@link #setup} creates its parts and connects them, {@link #disable} stops them. */
public class Apptimize {
    static final String TAG = Apptimize.class.getSimpleName();
    // hidden like the SDK's other addresses
    static String eventsEndpoint = "";
    static final String[] CONFIG_URLS = {""};

    public enum UnenrollmentReason {
        EXPERIMENT_WINNER_SELECTED,
        EXPERIMENT_STOPPED,
        VARIANT_CHANGED,
        OTHER
    }

    public enum ApptimizeMetadataStateFlags {
    }

    public interface Core {
        Variants getVariants();
    }

    public interface Variants {
        void markViewed(Long variantId);
    }

    public interface Internal {
        SyncExecutor getExecutor();
    }

    public interface SyncExecutor {
        void runSync(Runnable query);
    }

    public static boolean abortLoops;
    public static boolean flowFlag;
    public static boolean z;
    public static ApptimizeComponent instance;
    public static Core core;
    public static Internal i;

    static SdkContext sdk;
    static AppConfig config;
    static NetworkConfig network;
    static ConfigNodeCache localCache;
    static ConfigNodeCache remoteCache;
    static EventDispatcher dispatcher;
    static TrackingManager tracking;
    static ImageCache imageCache;
    static SyncManager syncManager;
    static ActivityViewTracker viewTracker;
    static Flags flags;
    static MessengerRegistry registry;
    static Tracker tracker;
    static ActivityOwner activities;
    static ConfigCache configCache;
    /**
     * A concurrent set, so markViewed can run on any thread; add returns false for a repeated id,
     * which keeps each variant logged once.
     */
    static final Set<Long> viewedVariants = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

    /**
     * runSync is synchronized on this single executor object, so queries passed through
     * i.getExecutor() run one at a time on the caller's thread.
     */
    private static final SyncExecutor executor = new SyncExecutor() {
        @Override
        public synchronized void runSync(Runnable query) {
            query.run();
        }
    };

    /** Starts the SDK for the app with the given key; a second call does nothing. */
    public static synchronized void setup(Context context, String appKey) {
        // sdk doubles as the already-set-up marker and is never cleared, so any call after the
        // first returns here, even after disable.
        if (sdk != null) {
            return;
        }
        // The long-lived parts get the application context, so an Activity passed in is not held
        // by them.
        Context app = context.getApplicationContext();
        sdk = new SdkContext(app);
        SettingsStore.init(sdk);
        UserId.set(ApptimizeUtils.loadStoredId(app, sdk));
        DatabaseProvider database = EventStoreHelper.getInstance(app, StorageScope.PRIMARY, ThreadPools.threadPool);
        // The same store object serves as the component started below and, further down, as the
        // tracking manager's storage provider; both casts depend on that.
        instance = (ApptimizeComponent) database;
        try {
            instance.start();
        } catch (RuntimeException e) {
            // the store's file name is hidden (""): the event store stays closed and setup goes on
            Logger.error(TAG, String.valueOf(e), e);
        }
        // Two caches over the same store, built with the same arguments; only remoteCache is
        // started at the end of setup, and disable stops both.
        localCache = new ConfigNodeCache(database, sdk, true);
        remoteCache = new ConfigNodeCache(database, sdk, true);
        network = new NetworkConfig();
        imageCache = new ImageCache(app, ThreadPools.threadPool, network, sdk);
        config = new AppConfig(appKey, ApptimizeUtils.getDeviceModelName(), new HashMap<String, Object>(),
                Application.getProcessName());
        List<PayloadFetcher> fetchers = new ArrayList<PayloadFetcher>();
        fetchers.add(new NoopHandler());
        fetchers.add(imageCache);
        ExperimentHolder experiments = new ExperimentHolder();
        dispatcher = new EventDispatcher(sdk, localCache, remoteCache, fetchers, new ResultSink(), new TemplateStore(),
                UserId.current(), appKey, new StateAccessor(experiments));
        // Both the experiment holder and config hear the dispatcher's results; isKnown later reads
        // the experiment state from config.
        dispatcher.addListener(experiments);
        dispatcher.addListener(config);
        NetworkClient client = new NetworkClient(new ClientConfig(), new Random(),
                new AppDetails(ApptimizeUtils.getAppVersionName(app)), appKey, sdk, network);
        // Stored on sdk so other parts reach it through getConfigManager; its listener is set
        // further down, once configCache exists.
        sdk.configManager = new ConfigManager(sdk, client, Arrays.asList(CONFIG_URLS), dispatcher,
                ThreadPools.threadPool, null);
        tracking = new TrackingManager(sdk, (TrackingManager.StorageProvider) database, ThreadPools.singleExecutor,
                eventsEndpoint);
        syncManager = new SyncManager(appKey, UserId.current(), ApptimizeUtils.getDeviceId(app),
                String.valueOf(Process.myPid()), new ServerConfig(), config, sdk, false, false, false);
        activities = new ActivityOwner((Application) app);
        // register gets the context the caller passed, while the owner itself was built with the
        // application.
        activities.register(context);
        viewTracker = new ActivityViewTracker(app.getClassLoader(), activities, syncManager, sdk, config, new MainThreadDispatcher(),
                imageCache, true);
        Trace.initialize(sdk, app, config, viewTracker);
        if (Settings.tracingEnabled) {
            Tracer.getInstance(app);
        }
        flags = new Flags();
        // In the main process the registry is attached to the flags and the tracker is a no-op; in
        // any other process a MessengerClient becomes the tracker.
        boolean host = ApptimizeUtils.isMainProcess(app);
        registry = new MessengerRegistry(flags, app, new ServiceSender(), Process.myPid(), host);
        if (host) {
            flags.attach(registry);
        }
        tracker = host ? new NoOpTracker(flags)
                : new MessengerClient(flags, app, new ServiceSender(), Process.myPid(), null);
        tracker.connect();
        configCache = new ConfigCache(app, sdk, true, host);
        sdk.configManager.listener = configCache;
        RolloutManager.initialize(app, RolloutState.UNSET, UserId.current(), new RolloutPolicy());
        // Work starts only after every part exists: the remote cache, then the environment check
        // on the config manager, then sync.
        remoteCache.start();
        sdk.configManager.execute(new EnvironmentCheckTask(sdk.configManager, sdk));
        syncManager.resume();
        // i and core are assigned last, so they stay null unless setup got this far.
        i = new Internal() {
            @Override
            public SyncExecutor getExecutor() {
                return executor;
            }
        };
        core = new Core() {
            @Override
            public Variants getVariants() {
                return new Variants() {
                    @Override
                    public void markViewed(Long variantId) {
                        // A null id is ignored, and a repeated id fails add, so only the first
                        // view of each variant is logged.
                        if (variantId != null && viewedVariants.add(variantId)) {
                            Logger.debug(TAG, String.valueOf(variantId));
                        }
                    }
                };
            }
        };
    }

    /**
     * Hands in the app's lifecycle callbacks, which hear onStart now (the SDK has started) and each activity's
     * start and stop, while this user is not opted out; release() takes them out again.
     */
    public static Releasable addLifecycleCallbacks(ActivityCallbacks callbacks) {
        // Call only after setup, which sets viewTracker and configCache.
        GuardedLifecycleListener listener = new GuardedLifecycleListener(configCache, callbacks);
        // The listener is added before onStart runs, so it is already registered when it hears
        // that first start.
        viewTracker.listeners.add(listener);
        listener.onStart();
        return new ResultReleaser(viewTracker, listener);
    }

    /** Stops the SDK with the given reason. */
    public static void disable(String message) {
        Logger.warn(TAG, message);
        disable();
    }

    /** Whether the setting of that key was overridden on this device. */
    public static boolean isOverridden(String key) {
        SettingsStore store = SettingsStore.getInstance();
        // False before setup, when the store or sdk is still null, and for a key that was never
        // stored, since the default passed is false.
        return store != null && sdk != null && store.getBoolean(sdk.getContext(), key, false);
    }

    /** Whether the latest experiment state holds the key. */
    public static boolean isKnown(String key) {
        ExperimentState state = config == null ? null : config.getExperimentState();
        // False when config is not built yet or holds no experiment state.
        return state != null && state.getActiveKeys().contains(key);
    }

    /** Stops what setup started; the SDK stays off in this process. */
    public static synchronized void disable() {
        // Returns when setup has not run or the SDK is already off, so the shutdown below runs at
        // most once.
        if (sdk == null || !sdk.enabled) {
            return;
        }
        // The flag is cleared first, so a later call returns early even if one of the steps below
        // throws.
        sdk.enabled = false;
        network.disabled = true;
        tracking.tracker.stop();
        syncManager.forceStop();
        localCache.stop();
        remoteCache.stop();
        sdk.configManager.deactivate();
        imageCache.onDestroy();
        tracker.requestShutdown();
        registry.stop();
        activities.unregister();
    }
}
