/*
 * Resolves the image URIs named by experiment set actions, fetches any that are missing and keeps
 * the decoded bitmaps as drawables keyed by URI. resolveUris feeds each set action aimed at a
 * known host into that host's DrawableHelper, and the helper reports URIs to the shared collector.
 * enqueue gives each batch a request id and stores its Completion, then sends a URI to the
 * listener, to the BitmapLoader or drops it, depending on its scheme. Results come back through
 * handleResponse or finishLoad, which update the maps and call dispatchCallbacks. Once nothing is
 * pending, dispatchCallbacks resolves every stored completion and fails each one whose id is at or
 * below latestRequested.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the images referenced by experiment entries and keeps them as drawables.
 */
public class ImageCache implements CacheLifecycle, PayloadFetcher {
    /**
     * Decoded message, key and prefix texts, looked up by index across the class and filled once
     * in the static block before any instance exists.
     */
    private static final String[] strings;

    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Each character is XOR-ed with a repeating five-value key.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        // The key is chosen by position modulo 5, and because XOR undoes itself, applying the same
        // key again gives back the input.
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    static final String tag = ImageCache.class.getSimpleName();
    /**
     * Unmodifiable view of one KnownHosts set, shared by isKnownHost and the constructor's loader
     * map.
     */
    private static final Set<String> knownHosts = Collections.unmodifiableSet(new KnownHosts());

    /**
     * Tests against the same host set that decides which set action targets resolveUris handles.
     */
    public static boolean isKnownHost(final String host) {
        return knownHosts.contains(host);
    }

    private final Context appContext;
    final AppContext settings;
    /**
     * Field initializers run before the constructor body, so this already exists when it is passed
     * to the BitmapLoader.
     */
    final DiskCache diskCache = new DiskCache(this, null);
    final BitmapLoader downloader;
    private final ImageUriCollector uriCollector;
    private final Map<String, DrawableHelper> loaders;
    /**
     * Holds successful loads only, and enqueue, isLoaded and loadRequest all treat presence here
     * as already loaded.
     */
    final Map<URI,Drawable> bitmaps = new ConcurrentHashMap<URI, Drawable>();//{ URI→Drawable }
    /**
     * Weak keys let an entry disappear once its drawable is otherwise unreachable, and the wrapper
     * synchronizes access.
     */
    final Map<Drawable, URI> uriByDrawable = Collections.synchronizedMap(new WeakHashMap<Drawable, URI>());//{ Drawable→URI }

    /**
     * URIs with a load in flight; enqueue skips a URI when add() returns false, and callbacks are
     * only dispatched while this set is empty.
     */
    private final Set<URI> pending = Collections.newSetFromMap(new ConcurrentHashMap<URI, Boolean>());
    /**
     * The timeout task for each URI waiting on the listener, removed and cancelled when that load
     * finishes.
     */
    private final Map<URI,ScheduledFuture<?>> timeouts = new ConcurrentHashMap<URI, ScheduledFuture<?>>();
    /**
     * Source of batch ids, so the first enqueue gets id 1.
     */
    private final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Highest request id that has seen a failed load; it starts at -1, so until a failure every
     * id, all of which are 1 or more, counts as a success.
     */
    private final AtomicInteger latestRequested = new AtomicInteger(-1);
    private final Map<Integer, Completion> callbacks = new ConcurrentHashMap<Integer, Completion>();
    final PollTimer preloader;
    final TrackingLogger resizer;

    /**
     * Read on every listener-bound download, and a null or unavailable listener makes those loads
     * fail at once.
     */
    ImageListener listener;

    // Non-zero switches the loops below to their alternate paths.
    public static int debugFlag = 0;

    /**
     * Each known host gets its own DrawableHelper, all sharing the one uriCollector. If a method
     * lookup fails, the error is logged and whichever of preloader and resizer was not yet built
     * stays null.
     */
    public ImageCache(final Context context, ExecutorService executor, NetworkConfig config, final AppContext settings) {
        appContext = context.getApplicationContext();
        this.settings = settings;
        this.downloader = new BitmapLoader(new DownloadCallback(this, null), context, executor, config, diskCache);
        this.uriCollector = new ImageUriCollector(this, null);
        loaders = new HashMap<String, DrawableHelper>();
        for(String host : knownHosts) {
            loaders.put(host,DrawableHelper.create(uriCollector));
            if (debugFlag != 0) break;
        }

        PollTimer loadTimer = null;
        TrackingLogger resizer = null;
        try {
            loadTimer = new ConfigBuilder(this)
                    .bind(strings[1], ImageCache.class.getDeclaredMethod("", String.class))
                    .build(settings.getMetrics());
            resizer = new ResizeBuilder(this)
                    .bind(strings[0], ImageCache.class.getDeclaredMethod("", String.class))
                    .build(settings.getMetrics());
        } catch (NoSuchMethodException e) {
            Logger.critical(tag, strings[2], e);
        }
        this.preloader = loadTimer;
        this.resizer = resizer;
    }

    /**
     * Passes the parsed URI to diskCache.touch, and a value that will not parse is only logged.
     */
    private void touchUri(String value) {
        URI uri = null;
        try {
            uri = new URI(value);
        } catch (URISyntaxException e) {
            Logger.info(tag, strings[3], e);
        }
        if (uri != null) {
            diskCache.touch(uri);
        }
    }

    /**
     * The metrics mark is recorded before parsing, so it happens even when the value will not
     * parse. A valid URI is enqueued alone as its own batch with a ReloadCallback.
     */
    private void requestUri(String value) {
        settings.getMetrics().mark();
        URI uri = null;
        try {
            uri = new URI(value);
        } catch (URISyntaxException e) {
            Logger.info(tag, strings[10], e);
        }
        if (uri != null) {
            List<URI> list = new LinkedList<URI>();
            list.add(uri);
            enqueue(list, new ReloadCallback(this));
        }
    }

    public Canvas createRequest() {
        return new RequestSession(this, null);
    }

    public Resources getResources() {
        return appContext.getResources();
    }

    public void setListener(ImageListener figlet) {
        listener = figlet;
    }

    /**
     * Sets the converter's value only when the value is an instance of the converter's expected
     * class. Otherwise it throws a JSONException naming the value, which resolveUris catches to
     * try a type-specific converter.
     */
    private static <S, T> void applyValue(Converter<S, T> converter, Object value) throws JSONException {
        Logger.verbose(tag, strings[19]+converter+strings[17]+value);
        if (converter.getExpectedClass().isInstance(value)) {
            converter.setValue(converter.getExpectedClass().cast(value));
            if (debugFlag == 0) return;
        }
        throw new JSONException(strings[18]+value);
    }

    /**
     * Binds the set actions of the given entries through the known loaders and
     * returns the URIs collected by the URI collector.
     */
    private List<URI> resolveUris(List<ExperimentEntry> from) {
        List<Action> list = ExperimentEntry.toActions(from);
        // The collector is shared state, so clearing it first keeps URIs from an earlier call out
        // of this result.
        uriCollector.clear();
        try {
            for (Action action : list) {
                if (action instanceof SetAction) {
                    final SetAction setAction = (SetAction) action;
                    // Actions whose target is not a known host are skipped.
                    if (loaders.containsKey(setAction.getTarget())) {
                        DrawableHelper helper = loaders.get(setAction.getTarget());
                        try {
                            applyValue(helper, setAction.getValue());
                        } catch (JSONException e) {
                            // Fallback when the helper rejects the raw value's class: a converter
                            // for the action's declared value type gets a try, and if there is
                            // none the first error is logged.
                            Converter<?, ?> converter = helper.converterFor(setAction.getValueType());
                            try {
                                if (converter != null)
                                    applyValue(converter, setAction.getValue());
                                if (converter == null || debugFlag != 0)
                                    Logger.info(tag, strings[4], e);
                            } catch (final JSONException ee) {
                                // A failure from the fallback converter escapes the loop, so the
                                // remaining actions are not bound, but the URIs collected so far
                                // are still returned.
                                throw ee;
                            }
                        }
                    }
                }
                if (debugFlag != 0) break;
            }
        } catch (JSONException e) {
            Logger.info(tag, strings[6], e);
        } catch (BindException e) {
            Logger.info(tag, strings[6], e);
        }
        Logger.verbose(tag, strings[5]+uriCollector.getUris());
        return uriCollector.getUris();
    }

    public void loadBitmaps(List<ExperimentEntry> from, Completion callback) {
        loadUris(resolveUris(from), callback);
    }

    /**
     * An empty list completes at once without using up a request id.
     */
    public void loadUris(final List<URI> uris, final Completion callback) {
        if (uris.isEmpty()) {
            callback.onSuccess();
            if (debugFlag == 0) return;
        }
        enqueue(uris, callback);
    }

    private void enqueue(final List<URI> uris, Completion callback) {
        // Every call takes a new id, even when all its URIs are already loaded or pending, so each
        // callback is tracked on its own.
        final int requestId = requestCounter.incrementAndGet();
        for (URI uri : uris) {
            if (bitmaps.containsKey(uri)) continue;
            if (!pending.add(uri) && debugFlag == 0) continue;
            Logger.debug(tag, strings[16]+uri);
            final String scheme = uri.getScheme();
            // One scheme goes to the listener through startDownload and two go to the
            // BitmapLoader. Any other scheme leaves pending at once, with a warning unless it is
            // one further scheme.
            if (scheme.equals(strings[12])) startDownload(uri, requestId);
            else if(scheme.equals(strings[15]) || scheme.equals(strings[14])) downloader.load(uri);
            else {
                pending.remove(uri);
                if (!scheme.equals(strings[13]))
                    Logger.warn(tag, strings[11] + uri);
            }
            if (debugFlag != 0) break;
        }
        // save the callback
        callbacks.put(requestId, callback);
        // dispatch in case nothing is pending
        dispatchCallbacks();
    }

    private void startDownload(URI uri, int requestId) {
        if (listener == null || !listener.isAvailable()) {
            // without an available listener the load is reported as failed
            finishLoad(uri, null);
        } else {
            // ask the listener for the image and schedule a timeout after 0.5s
            final ScheduledFuture<?> timer =
                    ThreadPools.scheduledExecutor.schedule(new TimeoutTask(this, uri), 500, TimeUnit.MILLISECONDS);
            // The timer is registered before requestImage, so a response that arrives right away
            // can still find and cancel it in onBitmapLoaded.
            timeouts.put(uri, timer);
            listener.requestImage(uri);
        }
    }

    private void dispatchCallbacks() {
        // Completions wait until every in-flight URI is done, so one batch's callback may also
        // wait on loads from other batches.
        if (!pending.isEmpty()) return;

        // Ids are copied because entries are removed during the loop, and since remove() returns
        // null for an id another thread already took, no completion fires twice.
        ArrayList<Integer> ids = new ArrayList<Integer>(callbacks.keySet());
        Integer max = latestRequested.get();
        for (int id : ids) {
            Completion completion = callbacks.remove(id);
            if (completion != null) {
                // For example, after a failure while requestCounter was 3, latestRequested is 3,
                // so ids 1 to 3 fail and a later batch with id 4 succeeds.
                if (id > max) {
                    completion.onSuccess();
                    if (debugFlag != 0)
                        completion.onFailure();
                } else {
                    completion.onFailure();
                }
            }
            if (debugFlag != 0) break;
        }

        // Reached on every dispatch that finds nothing pending, even when no callbacks were
        // stored.
        DiskCache.keepTouched(diskCache);
    }

    private void onBitmapLoaded(URI uri, Bitmap bitmap) {
        // The disk entry is touched even when the bitmap is null.
        diskCache.touch(uri);

        // Clearing pending and the timeout together ends the in-flight state, and cancel(false)
        // lets a timeout task that is already running finish.
        pending.remove(uri);
        ScheduledFuture<?> timer = timeouts.remove(uri);
        if (timer != null) timer.cancel(false);

        if (bitmap != null) {
            Drawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);

            // Both maps get the same pair, so a drawable can be traced back to its URI.
            bitmaps.put(uri, drawable);
            uriByDrawable.put(drawable, uri);
        }

        // a failed load marks every request issued so far as failed
        if (bitmaps.get(uri) == null) {
            // A null bitmap for a URI that loaded earlier does not count as a failure, because its
            // old drawable stays in bitmaps.
            updateLatest(requestCounter.get());
        }
    }

    /**
     * Records the result and then dispatches, so completions may run on whichever thread delivered
     * the result.
     */
    private void finishLoad(URI uri, Bitmap bitmap) {
        Logger.info(tag, (bitmap != null ? strings[20] : strings[21])+uri);
        onBitmapLoaded(uri, bitmap);
        dispatchCallbacks();
    }

    /**
     * Lock-free maximum: it loops until latestRequested is already at least requestId or a
     * compare-and-set raises it, so concurrent failures never lower it. For example, with latest 2
     * and requestId 5 it sets 2 to 5, but if another thread set 7 first, the next read ends the
     * loop.
     */
    private void updateLatest(int requestId) {
        int latest;
        do {
            latest = latestRequested.get();
        } while (!(latest >= requestId || latestRequested.compareAndSet(latest, requestId)));
    }

    /**
     * Expects an object holding a data-URI string and a URI string, and the raw bytes are stored
     * on disk before finishLoad runs. If decodeByteArray returns null, the bytes are still stored
     * and the load counts as failed. Parse errors are only logged, so the URI is not finished
     * here.
     */
    public void handleResponse(JSONObject bytes) {
        try {
            String string = bytes.getString(strings[23]);
            byte[] data = decodeDataUri(string);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            URI uri = new URI(bytes.getString(strings[25]));
            diskCache.store(uri, data);
            finishLoad(uri, bitmap);
        } catch (JSONException e) {
            Logger.error(tag, strings[26], e);
        } catch (IOException e) {
            Logger.error(tag, strings[24], e);
        } catch (URISyntaxException e) {
            Logger.error(tag, strings[22],e);
        }
    }

    /**
     * Rejects text without the expected prefix, then removes a prefix by its length and
     * Base64-decodes the rest.
     */
    private byte[] decodeDataUri(String string) throws IOException {
        if (!string.startsWith(strings[9]))
            throw new IOException(strings[8]+string);
        string = string.substring(strings[7].length());
        return Base64.decode(string);
    }

    @Override
    public void loadRequest(CheckKind kind, Payload payload, Range range, Completion callback) {
        List<URI> uris = resolveUris(payload.getActions());
        if (kind == CheckKind.IMMEDIATE) {
            for (URI uri : uris) {
                if (bitmaps.containsKey(uri) && !(debugFlag != 0)) continue;
                Bitmap neue = downloader.loadFromDisk(uri);

                if (neue != null) {
                    onBitmapLoaded(uri, neue);
                }
                if (debugFlag != 0) break;
            }
        }
        loadUris(uris, callback);
    }

    /**
     * True only when every resolved URI is in bitmaps, and an empty list counts as loaded. Each
     * call clears and refills the shared URI collector.
     */
    public boolean isLoaded(List<ExperimentEntry> from) {
        List<URI> uris = resolveUris(from);
        for (URI uri : uris) {
            if (!bitmaps.containsKey(uri)) return false;
            if (debugFlag != 0) break;
        }
        return true;
    }

    /**
     * The lifecycle hooks do no work.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Reports 0 whatever bitmaps or the disk cache hold.
     */
    @Override
    public long getCacheSize() {
        return 0;
    }

    /**
     * Lets code that holds a cache reference reach the private finishLoad, with the same
     * record-then-dispatch order.
     */
    static void finishLoad(ImageCache cache, URI uri, Bitmap bitmap) {
        cache.finishLoad(uri, bitmap);
    }
}
