/*
 * Turns configuration and enrollment requests into published experiment state on a background
 * thread. Callers enqueue requests, and the enqueue that finds no drain running starts drainQueue
 * on the shared thread pool. drainQueue merges requests that arrive close together into one and
 * hands it to processRequest. Merging applies cache switches and local updates at once, so
 * processing only resolves APPLY_CONFIG or APPLY_CACHED against the active cache, runs every
 * PayloadFetcher check, builds state through visitor walks over the spec, and dispatches it
 * asynchronously. The active cache and the last published state are shared through atomic
 * references across these steps.
 */
package com.apptimize;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class EventDispatcher implements ConfigManager.ConfigTracker
{
    static final String TAG = EventDispatcher.class.getSimpleName();

    private final TemplateStore store;
    private final String userId;
    private final String appKey;
    private final StateAccessor deviceInfo;
    /**
     * Holds the most recently published ExperimentState; processRequest swaps it out to decide
     * whether a dispatch carries the new state or null.
     */
    private final AtomicReference<ExperimentState> lastResult = new AtomicReference<>();
    private final List<PayloadFetcher> fetchers;
    private final ResultSink resultSink;

    /**
     * Copy-on-write list, so addListener needs no lock and any iteration works on a stable
     * snapshot.
     */
    final List<ExperimentCallback> listeners = new CopyOnWriteArrayList<>();

    private final ConfigNodeCache localCache;
    private final ConfigNodeCache remoteCache;
    /**
     * Points at localCache or remoteCache, and is handed to UserId.activate with the cache to use,
     * both in the constructor and in mergeRequests.
     */
    private final AtomicReference<ConfigNodeCache> activeCache = new AtomicReference<>();
    private final SdkContext config;

    private final ConcurrentLinkedQueue<EventRequest> pending = new ConcurrentLinkedQueue<>();
    /**
     * True from the moment a drain task is scheduled until drainQueue finds the queue empty, so at
     * most one drain task runs at a time.
     */
    private final AtomicBoolean draining = new AtomicBoolean( false );

    public EventDispatcher(SdkContext config,
                           ConfigNodeCache localCache,
                           ConfigNodeCache remoteCache,
                           List<PayloadFetcher> fetchers,
                           ResultSink resultSink,
                           TemplateStore store,
                           String defaultUserId,
                           String appKey,
                           StateAccessor deviceInfo)
    {
        this.localCache = localCache;
        this.remoteCache = remoteCache;
        // Starts on the local cache; the remote cache is activated below, with a refresh
        // scheduled, only if it already holds a config.
        activeCache.set( this.localCache );
        this.fetchers = fetchers;
        this.resultSink = resultSink;
        this.store = store;
        this.userId = defaultUserId;
        this.appKey = appKey;
        this.config = config;
        this.deviceInfo = deviceInfo;

        if (this.remoteCache.getConfig() != null) {
            UserId.activate(activeCache, this.remoteCache)
                  .scheduleRefresh();
        }
    }

    public void addListener(ExperimentCallback listener)
    {
        listeners.add( listener );
    }

    /**
     * Queues a request and starts a drain task if none is running. It shares the monitor with the
     * poll-and-clear step in drainQueue, so a request added while the drainer finds the queue
     * empty is never stranded: either the drainer sees it, or draining is already false and this
     * call starts a new drainer.
     */
    public synchronized void enqueue( RequestType type,
                                      final Integer requestId,
                                      final ExperimentSpec value,
                                      boolean valid,
                                      String source,
                                      String tag,
                                      boolean forced,
                                      final ExperimentConfig result,
                                      final Set<Long> ids,
                                      Set<Long> keys,
                                      final boolean cached,
                                      Range r,
                                      String key,
                                      Map<Integer, Integer> overrides )
    {
        pending.add( new EventRequest( this, type, requestId, value, valid, source, tag, forced, result, ids, keys, cached, r, key, overrides ) );
        if ( draining.compareAndSet( false, true ) ) {
            ThreadPools.threadPool.execute( new Runnable()
            {
                @Override
                public void run()
                {
                    drainQueue();
                }
            } );
        }
    }

    @Override
    public void flush()
    {
        // Only schedules a refresh of the remote cache; it does not touch queued requests or the
        // active cache.
        remoteCache.scheduleRefresh();
    }

    /** Applies a fetched configuration for the current user; its urls' hash and version are its source and tag. */
    @Override
    public void save(ExperimentSpec spec, String urlsHash, String version)
    {
        // One empty set serves as both ids and keys, and empty keys make buildResult also run the
        // simple value walk. The empty ExperimentConfig carries no targeted or personalized
        // enrollments, and the request uses id 0 and no overrides.
        Set<Long> none = new HashSet<>();
        enqueue( RequestType.APPLY_CONFIG, 0, spec, true, urlsHash, version, false,
                 new ExperimentConfig( new HashMap<Long, EnrollmentState>(), new ArrayList<EnrollmentState>(), -1L ),
                 none, none, false,
                 new Range( appKey, UserId.current(), ApptimizeUtils.getDeviceModelName(), new HashMap<String, Object>(),
                            Application.getProcessName(), Platform.getVersion(), -1 ),
                 null, null );
    }

    /**
     * Loops on the pool thread until the queue is empty. Each pass takes one request, merges it
     * onto an empty IDLE request, coalesces any followers, then processes the merged result.
     */
    final void drainQueue()
    {
        while ( true ) {
            //
            // enter a monitor to pull the next element from the queue, and expose the draining flag
            //
            EventRequest nextRequest;
            // Clearing draining under the same lock that enqueue holds keeps a new request from
            // landing between the empty poll and the flag reset.
            synchronized ( EventDispatcher.this ) {
                nextRequest = pending.poll();
                if ( nextRequest == null ) {
                    draining.set( false );
                    break;
                }
            }

            // Seeding with an IDLE request runs the first request through the same cache side
            // effects and type rules as later ones. IDLE has no source or result, so the request's
            // own values are kept.
            EventRequest mergedRequest = mergeRequests( new EventRequest( this ), nextRequest );

            //
            // coalesce requests that arrive close together: keep merging queued requests until the queue is empty
            // and the time measured from the last request's timestamp reaches 100000 ns
            //
            while ( true ) {
                // Exits only when the queue is empty and at least 100000 ns (0.1 ms) have passed
                // since the latest request was created. Any new arrival restarts the wait from its
                // own timestamp.
                if ( pending.peek() == null && UserId.timeDelta( nextRequest.timestamp, System.nanoTime() ) >= 100000L ) {
                    break;
                }
                while ( pending.peek() != null ) {
                    nextRequest = pending.poll();
                    mergedRequest = mergeRequests( mergedRequest, nextRequest );
                }
                // Splits the remaining wait into whole milliseconds plus nanoseconds for
                // Thread.sleep. For example, 40000 ns left sleeps (0 ms, 40000 ns), and 2500000 ns
                // left would sleep (2 ms, 500000 ns).
                long waitLeftNanos = 100000L - UserId.timeDelta( nextRequest.timestamp, System.nanoTime() );
                if ( waitLeftNanos > 0 ) {
                    long waitLeftMillis = waitLeftNanos / 1000000;
                    waitLeftNanos -= waitLeftMillis * 1000000;
                    try {
                        Thread.sleep( waitLeftMillis, (int) waitLeftNanos );
                    }  catch (InterruptedException ex) {
                        // keep coalescing
                    }
                }
            }

            // Runs outside the lock, so enqueue can keep adding requests meanwhile; the next pass
            // of the outer loop picks them up.
            processRequest( mergedRequest );
        }
    }

    /**
     * Folds nextRequest onto prevRequest and returns the combined request. UPDATE_LOCAL,
     * ACTIVATE_REMOTE and ACTIVATE_LOCAL take effect on the caches right here and become
     * APPLY_CONFIG. Most fields come from nextRequest, so the newest request wins, while forced
     * stays set once any merged request was forced.
     */
    private EventRequest mergeRequests(EventRequest prevRequest, EventRequest nextRequest)
    {
        Logger.verbose( TAG, messages[5] + nextRequest.requestId );

        RequestType newType = nextRequest.type;
        ExperimentSpec cacheSpec = null;
        boolean valid = nextRequest.valid;
        Set<Long> idset = nextRequest.ids;
        Set<Long> keyset = nextRequest.keys;

        switch (nextRequest.type) {
            case UPDATE_LOCAL:
            {
                // store the new config in the local cache; only go on if the local cache is active
                ConfigNode cfg = new ConfigNode( appKey,
                                                 nextRequest.source,
                                                 nextRequest.tag,
                                                 config.getDevice().getId(),
                                                 config.getDevice().getVersion(),
                                                 nextRequest.value,
                                                 nextRequest.ids,
                                                 nextRequest.keys,
                                                 UserId.current(),
                                                 nextRequest.valid );
                localCache.setConfig(cfg);

                // With the remote cache active, the update is only stored and prevRequest comes
                // back unchanged, so this request's id is never dispatched.
                if (activeCache.get() != localCache) {
                    Logger.verbose( TAG, messages[7] );
                    return prevRequest;
                }

                newType = RequestType.APPLY_CONFIG;
                cacheSpec = nextRequest.value;
                break;
            }

            case ACTIVATE_REMOTE:
            {
                // Makes the remote cache active and calls both scheduleRefresh and
                // refreshIfEnabled on it; the resulting APPLY_CONFIG carries this request's own
                // spec.
                ConfigNodeCache cache = UserId.activate( activeCache, remoteCache );

                Logger.warn( TAG, messages[4] );

                cache.scheduleRefresh();
                cache.refreshIfEnabled();

                newType = RequestType.APPLY_CONFIG;
                cacheSpec = nextRequest.value;
                break;
            }

            case ACTIVATE_LOCAL:
            {
                remoteCache.scheduleRefresh();
                ConfigNodeCache cache = UserId.activate( activeCache, localCache );

                // continue with the config held by the local cache
                ConfigNode cacheCfg = cache.getConfig();

                newType = RequestType.APPLY_CONFIG;
                // Spec, validity, ids and keys come from the local cache's stored config, not from
                // the request. With nothing stored the spec is null and valid is false, so
                // resolveRemote later yields no result.
                cacheSpec = cacheCfg != null ? (ExperimentSpec) cacheCfg.getPayload() : null;
                valid     = cacheCfg != null ? cacheCfg.isValid() : false;
                idset     = cacheCfg != null ? cacheCfg.getIds() : idset;
                keyset    = cacheCfg != null ? cacheCfg.getKeys() : keyset;

                break;
            }

            case APPLY_CONFIG:
            case APPLY_CACHED:
            case NOTIFY:
            {
                // Once the merge is APPLY_CONFIG it stays that way: APPLY_CONFIG then NOTIFY stays
                // APPLY_CONFIG. Otherwise the newer type wins, so NOTIFY then APPLY_CACHED gives
                // APPLY_CACHED, and APPLY_CACHED then NOTIFY gives NOTIFY. The spec always comes
                // from the newest request.
                newType = prevRequest.type == RequestType.APPLY_CONFIG ? RequestType.APPLY_CONFIG : nextRequest.type;
                cacheSpec = nextRequest.value;
                break;
            }
            // Any other type, such as IDLE, keeps its own type with a null spec.
            default:
                break;
        }

        Logger.verbose( TAG, messages[6] + newType );

        // merge the new request onto the previous one, falling back to the previous source and result
        // where the new request has none
        return new EventRequest( this,
                                 newType,
                                 nextRequest.requestId,
                                 cacheSpec,
                                 valid,
                                 ( nextRequest.source != null && !nextRequest.source.isEmpty() ) ? nextRequest.source : prevRequest.source,
                                 nextRequest.tag,
                                 prevRequest.forced || nextRequest.forced,
                                 ( nextRequest.result != null ) ? nextRequest.result : prevRequest.result,
                                 idset,
                                 keyset,
                                 nextRequest.cached,
                                 nextRequest.range,
                                 nextRequest.key,
                                 nextRequest.overrides);
    }

    /**
     * Resolves the merged request and dispatches exactly one result for its requestId, with null
     * config and state when nothing was resolved.
     */
    private void processRequest(EventRequest request)
    {
        Logger.verbose( TAG, messages[10] + request.requestId );

        FetchOutcome result = null;
        switch ( request.type ) {
            case UPDATE_LOCAL:
            case ACTIVATE_REMOTE:
            case ACTIVATE_LOCAL:
                // not expected here; mergeRequests turns these into APPLY_CONFIG
                Logger.warn( TAG, messages[11] + request.type );
                break;

            case APPLY_CONFIG:
                result = resolveRemote(request);
                break;

            case APPLY_CACHED:
                result = resolveLocal(request);
                break;

            case NOTIFY:
                // nothing to resolve; the result below is dispatched without data
                break;

            default:
                break;
        }

        if (result != null) {

            //
            // publish the new state only if it differs from the previously published one
            //

            ExperimentState lastResultExpected = lastResult.getAndSet( result.state );

            // The previous state is swapped out atomically. The new state is passed on unless it
            // is the very same object as the last one published, in which case null state is
            // dispatched.
            dispatchResult( request.requestId,
                            result.experimentConfig,
                            activeCache.get().isEnabled(),
                            (result.state == lastResultExpected) ? null : result.state,
                            request.overrides);

            Logger.debug( TAG, messages[9] + lastResult.get().getTags() );
            Logger.info( TAG, messages[8] );
        }
        else {
            // The active cache's enabled flag and the overrides still go out, so every processed
            // request produces a dispatch for its requestId.
            dispatchResult( request.requestId, null, activeCache.get().isEnabled(), null, request.overrides );
        }
    }

    /**
     * Filled once at class load: each entry's characters are XOR-ed with one of five keys chosen
     * by index modulo 5, and the 17 interned results are indexed by the log calls in this class.
     */
    static final private String[] messages;
    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        String[] dest = new String[17];

        for (int destLen = 0; destLen < encoded.length; destLen++) {
            char[] buf = encoded[destLen].toCharArray();
            for (int i = 0; i < buf.length; i++) {
                char c = buf[i];
                switch (i % 5) {
                    case 0:
                        buf[i] = (char) (c ^ 65);
                        break;
                    case 1:
                        buf[i] = (char) (c ^ 46);
                        break;
                    case 2:
                        buf[i] = (char) (c ^ 62);
                        break;
                    case 3:
                        buf[i] = (char) (c ^ 37);
                        break;
                    default:
                        buf[i] = (char) (c ^ 3);
                        break;
                }
            }
            dest[destLen] = new String(buf).intern();
        }
        messages = dest;
    }

    /**
     * Chooses the spec for an APPLY_CONFIG. The request's config replaces the active cache's
     * config when the request is forced, when nothing or no payload is cached, when its type
     * number is higher, or when the type is equal but the source or tag differs. Otherwise the
     * cached payload is used, while the config node built from the request is still what gets
     * passed on.
     */
    private FetchOutcome resolveRemote(EventRequest request) {
        if (request.value == null) {
            Logger.notice( TAG, messages[1] );
            return null;
        }

        ConfigNodeCache cache       = activeCache.get();
        ExperimentSpec cacheSpec   = request.value;
        ConfigNode     cacheCfg    = new ConfigNode(
                appKey,
                request.source,
                request.tag,
                config.getDevice().getId(),
                config.getDevice().getVersion(),
                cacheSpec,
                request.ids,
                request.keys,
                UserId.current(),
                request.valid);

        int nextSpecVersion     = cacheSpec.getType();
        ConfigNode prevConfigNode  = cache.getConfig();

        // For example, cached type 3 and request type 3 with the same source and tag keeps the
        // cached spec. A request of type 2 keeps it too, unless forced. A request of type 4
        // replaces it.
        if ( request.forced || prevConfigNode == null || prevConfigNode.getPayload() == null ||
             ( nextSpecVersion >= prevConfigNode.getPayload().getType() &&
               ( nextSpecVersion != prevConfigNode.getPayload().getType() ||
                 ( !UserId.equal( cacheCfg.getSource(), prevConfigNode.getSource()) ||
                   !UserId.equal( cacheCfg.getTag(), prevConfigNode.getTag()) ) ) ) ) {

            // forced, or newer than / different from the cached config: store it in the active cache
            Logger.verbose( TAG, messages[3] );

            cache.setConfig( cacheCfg );
        } else {
            // the cached config is newer or the same; keep using it
            Logger.verbose( TAG, messages[2] );
            cacheSpec = (ExperimentSpec) prevConfigNode.getPayload();
        }

        // The checks run on the request's own spec even when the cached spec was kept. The cache
        // update above has already happened and is not undone if they fail.
        if (!runChecks( CheckKind.FRESH, request.value, request.range )) {
            Logger.notice( TAG, messages[0] );
            return null;
        }

        // The range is stamped with the request's type number here, and buildResult then restamps
        // it with the chosen spec's type.
        return buildResult( cacheSpec,
                            request.result,
                            cacheCfg,
                            request.keys,
                            request.cached,
                            request.range.withVersion( nextSpecVersion ),
                            request.key );
    }

    /**
     * Resolves APPLY_CACHED from the active cache's stored config without writing to the cache. It
     * returns null if nothing is stored, if the payload is not an ExperimentSpec, if the CACHED
     * checks fail, or if the cache is emptied or moves to a higher type while they run.
     */
    private FetchOutcome resolveLocal(EventRequest request) {
        //
        // run the checks on the config already held by the active cache
        //
        ConfigNodeCache cache = activeCache.get();
        ConfigNode cacheCfg  = cache.getConfig();

        ExperimentSpec cacheSpec;

        if (cacheCfg == null) {
            Logger.error( TAG, messages[16] );
            return null;
        }
        else {
            Payload payload = cacheCfg.getPayload();
            if (!( payload instanceof ExperimentSpec )) {
                Logger.error( TAG, messages[15] );
                return null;
            }

            cacheSpec = (ExperimentSpec) payload;

            if (!runChecks( CheckKind.CACHED, cacheSpec, request.range )) {
                Logger.notice( TAG, messages[13] );
                return null;
            }

            Logger.notice( TAG, messages[14] );

            // the cache may have changed while the checks ran
            ConfigNode newCache = cache.getConfig();
            // The same or a lower type still counts as current. For example, a checked type 4
            // proceeds if type 4 is still stored, and is dropped if type 5 is now stored.
            if (( newCache == null ) || ( newCache.getPayload() == null )
                   || ( newCache.getPayload().getType() > cacheSpec.getType() ))
                return null;
        }

        return buildResult( cacheSpec,
                            request.result,
                            cacheCfg,
                            request.keys,
                            request.cached,
                            request.range,
                            request.key );
    }

    /**
     * Collates an ExperimentState by walking the spec with visitors that fill shared maps and
     * lists. The order is: simple value walk (only when keys is empty or cached is set), key
     * collection, the full targeting walk, then condition events. It also publishes the
     * collector's output to resultSink and returns the new targeted enrollments plus leftover
     * personalizations as the next ExperimentConfig.
     */
    private FetchOutcome buildResult(ExperimentSpec spec,
                                     final ExperimentConfig result,
                                     final ConfigNode cacheCfg,
                                     final Set<Long> keys,
                                     final boolean cached,
                                     Range range,
                                     String tag)
    {
        // Copied, so the leftovers added below never land in the list that the request's result
        // holds.
        List<EnrollmentState> personalization    = new ArrayList<>( result.getPersonalizations() );
        Map<Long, EnrollmentState> targeted      = result.getTargeted();
        Range specRange                          = range.withVersion( spec.getType() );
        // The store must be updated before store.get() is read on the next line, so that the
        // merged range sees this spec's groups.
        store.update( spec.getGroups(), specRange );
        Range mergedRange                        = specRange.withSettings( store.get() )
                                                            .withDeviceInfo( deviceInfo.getExperiments() );

        //
        // prepare all structures for collating a ExperimentState
        //
        Map<String, Variant> activeExperiments = new HashMap<>();
        Map<String, Variant> allExperiments = new HashMap<>();
        Map<String, Long> mapping = new HashMap<>();
        Map<Long, EnrollmentState> activeTargeted = new HashMap<>();
        Set<Long> liveTargeted    = new HashSet<>();
        Set<Long> inactiveTargeted = new HashSet<>();
        List<ExperimentEntry> events       = new ArrayList<>();

        //
        // prepare the collector that gathers all the records kept below
        //
        ConfigLoader collector =  ConfigLoader.create();

        {
            //
            // conditions that rely on their all-of list also need the spec's event rules to hold
            //
            boolean suspendChanges
                    = !allMatch( spec.getEventRules(), mergedRange );

            // Both walks write into the same mapping and events, and the simple one runs first.
            if (keys.isEmpty() || cached) {
                wireSimpleVisitors( spec, allExperiments, mapping, events, mergedRange, config );
            }

            Set<String> unsupportedExperimentIds = collectKeys( spec, keys, mergedRange );

            wireVisitors( spec, targeted, activeTargeted, activeExperiments, liveTargeted, mapping, events, collector, keys, mergedRange, userId,
                    tag, config );

            //
            // add the events of all conditions that match the range
            //
            for (ConditionSpec condition : spec.getConditions()) {
                // A condition's event is added if any of its any-of conditions holds, or if all
                // its all-of conditions hold and the spec's event rules hold. A null all-of list
                // counts as matched, so then only suspendChanges decides, and an empty any-of list
                // never matches.
                if ( anyMatch( condition.getAnyConditions(), mergedRange )
                     || ( allMatch( condition.getAllConditions(), mergedRange ) && !suspendChanges ) )
                    events.add( condition.getEvent() );
            }

            //
            // keep the personalizations that were not taken up by the targeting above
            //
            for (Map.Entry<Long, EnrollmentState> entry : targeted.entrySet()) {
                // Targeted entries that the walk did not copy into activeTargeted go back into the
                // personalization list of the returned config.
                if (!activeTargeted.containsKey(  entry.getKey() )) {
                    personalization.add( entry.getValue() );
                }
            }

            // Published before the state is built, once the targeting walk has run through the
            // ConditionDecorator that shares this collector.
            resultSink.publish( collector.build() );

            ExperimentConfig userdata = new ExperimentConfig( activeTargeted,
                                                              personalization,
                                                              -1L );

            // The enabled flag is read from the active cache at this moment, and the request's key
            // is stored as the tag.
            ExperimentState state = new ExperimentState( cacheCfg,
                    activeExperiments,
                    allExperiments,
                    mapping,
                    liveTargeted,
                    keys,
                    unsupportedExperimentIds,
                    events,
                    tag,
                    activeCache.get().isEnabled() );

            return new FetchOutcome( this, userdata, state );
        }
    }

    /**
     * Sends the payload to every fetcher with a shared latch and flag, then blocks until the latch
     * reaches zero. With no fetchers the latch starts at zero and the result is true at once. The
     * answer is whatever the callbacks left in the flag, which starts true.
     */
    private boolean runChecks( CheckKind how,
                               Payload result,
                               Range ctxt)
    {
        //
        // ask every handler to check, then wait until all of them have answered
        //
        CountDownLatch barrier        = new CountDownLatch( fetchers.size() );
        AtomicBoolean  isClearToProceed  = new AtomicBoolean( true );
        for (PayloadFetcher fetcher : fetchers) {
            fetcher.loadRequest( how, result, ctxt, new CheckCallback(this, barrier, isClearToProceed) );
        }

        while ( barrier.getCount() > 0 ) {
            try {
                barrier.await();
            } catch (InterruptedException ex) {
                //
                // keep waiting until every handler has answered
                //
            }
        }

        return isClearToProceed.get();
    }

    /**
     * A null evaluation counts as false; the method returns on the first true and gives false for
     * an empty list.
     */
    private static boolean anyMatch( List<TargetingCondition> module, Range ctxt )
    {
        for (TargetingCondition mod : module) {
            Boolean res = mod.evaluate( ctxt );
            if (res != null && res)
                return true;
        }
        return false;
    }

    /**
     * A null or empty list passes. A null evaluation counts as a failure, so [true, null] gives
     * false.
     */
    private static boolean allMatch( List<TargetingCondition> module, Range ctxt )
    {
        if (module == null)
            return true;

        for (TargetingCondition mod : module) {
            Boolean res = mod.evaluate( ctxt );
            if (res == null || !res)
                return false;
        }
        return true;
    }

    private static Set<String> collectKeys( ExperimentSpec spec, Set<Long> ids, Range ctxt ) {
        //
        // collect the keys of the spec that pass the id and range filters
        //
        KeyCollector keyCollector = new KeyCollector();
        // The same IdFilter and RangeFilter instances are attached both to the collector and to
        // the FilteringVisitor that walks the spec; the keys are read back after the walk.
        IdFilter ifs = new IdFilter( ids );
        keyCollector.idFilter = ifs;
        RangeFilter allow = new RangeFilter( ctxt );
        keyCollector.rangeFilter = allow;

        //
        // apply the keycollector to the spec via nested visitors
        //
        SpecVisitor keyCollectorVisitor = new FilteringVisitor( keyCollector );
        keyCollectorVisitor.addFilter( ifs );
        keyCollectorVisitor.addFilter( allow );
        spec.accept( keyCollectorVisitor );

        return keyCollector.keys;
    }

    /**
     * Builds the full targeting walk: a MultiLevelVisitor with five filters drives a chain of head
     * step, variable tracker and condition decorator. Several parts share the same filter
     * instances, so all links must be set before spec.accept starts the walk.
     */
    private static void wireVisitors( ExperimentSpec spec,
                                      Map<Long, EnrollmentState> variations,
                                      Map<Long, EnrollmentState> valuesTargeted,
                                      Map<String, Variant> values,
                                      Set<Long> liveTargeted,
                                      Map<String, Long> mapping,
                                      List<ExperimentEntry> events,
                                      ConfigLoader collector,
                                      Set<Long> ids,
                                      Range ctxt,
                                      String sdkUserId,
                                      final String usedTag,
                                      SdkContext config )
    {
        // variations receives the request's targeted map, and valuesTargeted receives the
        // activeTargeted map that buildResult reads afterwards.
        VariableTracker bundle = new VariableTracker( variations, valuesTargeted, liveTargeted, values, mapping, events, config );

        StepVisitor headStep = new StepVisitor( null ); // empty head
        ConditionDecorator conditionDecorator = new ConditionDecorator( collector );
        VisitorPair descriptor = new VisitorPair( headStep, new VisitorPair( bundle, conditionDecorator ) );

        RangeFilter rangeFilter = new RangeFilter( ctxt );
        ContextVisitor context = new ContextVisitor();
        ProgressVisitor progress = new ProgressVisitor();
        IdFilter idFilter = new IdFilter( ids );
        ValueFilter valueFilter = new ValueFilter();
        MultiLevelVisitor walker = new MultiLevelVisitor( sdkUserId, usedTag, descriptor );
        walker.addFilter( rangeFilter );
        walker.addFilter( idFilter );
        walker.addFilter( context );
        walker.addFilter( progress );
        walker.addFilter( valueFilter );

        //
        // link the visitors to the filters they depend on
        //
        progress.context = context;
        progress.range = rangeFilter;
        progress.ids = idFilter;

        context.root = walker;

        headStep.range = rangeFilter;
        headStep.ids = idFilter;
        headStep.progress = progress;

        conditionDecorator.progress = progress;

        // VariableTracker gets the value filter and the progress visitor through static setters on
        // the instance passed in.
        VariableTracker.setSettings( bundle, valueFilter );
        VariableTracker.setSession( bundle, progress );

        //
        // start the walk
        //
        spec.accept( walker );
    }

    /**
     * A lighter walk that fills only values, mapping and events, filtered by range and constants,
     * with no id filter or targeting.
     */
    private static void wireSimpleVisitors( ExperimentSpec spec, Map<String, Variant> values, Map<String, Long> mapping, List<ExperimentEntry> events, Range ctxt, SdkContext config )
    {
        SimpleValueVisitor mainVisitor = new SimpleValueVisitor( values, mapping, events, config );

        ConstantFilter constants = new ConstantFilter();
        mainVisitor.constants = constants;

        RangeFilter rangeFilter = new RangeFilter( ctxt );
        mainVisitor.range = rangeFilter;

        AcceptAllVisitor v = new AcceptAllVisitor( mainVisitor )
                .accept( rangeFilter )
                .accept( constants );
        spec.accept( v );
    }

    private void dispatchResult( final int requestId,
                                 final ExperimentConfig result,
                                 final boolean enabled,
                                 final ExperimentState state,
                                 final Map<Integer, Integer> overrides)
    {
        Logger.verbose( TAG, messages[12] + requestId );

        // Delivery runs as a ResultDispatch submitted through ThreadFactories.execute under this
        // class's tag.
        ThreadFactories.execute( TAG, new ResultDispatch( this, requestId, result, state, overrides) );
    }
}
