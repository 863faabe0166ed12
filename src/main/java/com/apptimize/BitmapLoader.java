/*
 * Loads bitmaps for URIs on a supplied executor, preferring a private disk cache and falling back
 * to a network download. The constructor, load and prefetch each queue a task object built around
 * this loader and return at once. A download is saved to the cache directory under a file name
 * derived from the URI and then decoded. The DiskCache tracker lets a request for a URI that is
 * already pending wait and then read the cached file. resolveBitmap reports its result to the
 * listener, and that result is null when nothing could be loaded.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Set;
import java.util.concurrent.ExecutorService;

public class BitmapLoader {
    private static final String TAG = BitmapLoader.class.getSimpleName();
    private static final String[] STRINGS;

    static {
        // Decodes the string table: each char is XORed with a repeating key
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        int[] key = {24, 92, 6, 104, 36};
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            decoded[i] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    private final NetworkConfig connectivity;
    final DiskCache tracker;
    private ExecutorService executor;
    private BitmapLoadListener cache;
    Context context;

    /**
     * Submits the cache-initialization task from inside the constructor, so the executor must
     * already accept work when the loader is built.
     */
    public BitmapLoader(BitmapLoadListener cache, Context context, ExecutorService executor, NetworkConfig connectivity, DiskCache tracker) {
        this.cache = cache;
        this.context = context;
        this.executor = executor;
        this.connectivity = connectivity;
        this.tracker = tracker;
        executor.submit(new CacheInitTask(this));
    }

    public void load(URI uri) {
        executor.submit(new LoadImageTask(this, uri));
    }

    /**
     * Only URIs that isNetworkUri accepts are looked up on disk first; other schemes, and cache
     * misses, go to downloadBitmap. On both paths tracker.markDone runs before the listener is
     * told, even when the bitmap is null.
     */
    void resolveBitmap(URI uri) {
        Bitmap bitmap = null;
        if (isNetworkUri(uri)) {
            bitmap = loadFromDisk(uri);
            if (bitmap != null) {
                tracker.markDone(uri);
                cache.onBitmapLoaded(uri, bitmap);
                return;
            }
        }
        bitmap = downloadBitmap(uri);
        tracker.markDone(uri);
        cache.onBitmapLoaded(uri, bitmap);
    }

    /**
     * Returns null without network access when connectivity is disabled. If the tracker reports
     * the URI as pending, this thread waits and then reads the cached file instead of fetching a
     * second copy. Otherwise it decodes the in-memory body after saving it, so a failed save still
     * yields a bitmap.
     */
    Bitmap downloadBitmap(URI uri) {
        if (connectivity.isDisabled()) {
            Logger.info(TAG, STRINGS[1] + uri);
            return null;
        }

        if (tracker.isPending(uri)) {
            tracker.waitFor(uri);
            return loadFromDisk(uri);
        }

        try {
            ApptimizeUtils.setTrafficStatsTag();
            URLConnection connection = uri.toURL().openConnection();
            // Connect and read each give up after 15000 ms (15 s); a timeout is logged as a
            // warning together with the URI.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();
            final byte[] body = CryptoUtil.readAll(new BufferedInputStream(connection.getInputStream()));
            saveToDisk(uri, body);
            return BitmapFactory.decodeByteArray(body, 0, body.length);
        }
        catch (MalformedURLException e) {
            Logger.error(TAG, STRINGS[3], e);
        }
        catch (SocketTimeoutException e) {
            Logger.warn(TAG, STRINGS[0] + uri);
        }
        catch (IOException e) {
            Logger.warn(TAG, STRINGS[2], e);
        }
        // Every failure path ends here with null, and resolveBitmap hands that null on to the
        // listener.
        return null;
    }

    /**
     * Returns null when the cached file is absent or cannot be read; decodeStream can also return
     * null for a file that is not a valid image. The finally block restores the previous
     * StrictMode policy on every exit path.
     */
    public Bitmap loadFromDisk(URI uri) {
        File cache = new File(cacheDir(context), fileName(uri));

        //ignore disk read error when running in strict mode
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            if (!cache.exists()) {
                return null;
            }
            InputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(cache));
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                return bitmap;
            }
            catch (Exception e) {
                Logger.error(TAG, STRINGS[4] + uri, e);
                try {
                    if (is != null) {
                        is.close();
                    }
                    return null;
                }
                catch (Exception ex) {
                    return null;
                }
            }
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * Overwrites any existing file for the URI. Any failure is logged and swallowed, including a
     * missing cache directory, so callers cannot tell whether the write succeeded.
     */
    public void saveToDisk(URI uri, byte[] data) {
        File cache = new File(cacheDir(context), fileName(uri));

        try {
            //ignore disk write error when running in strict mode
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try {
                try (FileChannel writer = new FileOutputStream(cache).getChannel()) {
                    writer.write(ByteBuffer.wrap(data));
                }
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        } catch (Exception e) {
            Logger.error(TAG, STRINGS[8] + uri, e);
        }
    }

    /**
     * The URI must be absolute, because a relative URI has a null scheme and the equals call would
     * then throw.
     */
    public boolean isNetworkUri(URI uri) {
        String scheme = uri.getScheme();
        return scheme.equals(STRINGS[6]) || scheme.equals(STRINGS[7]);
    }

    /**
     * Static, so the path can be built without a loader instance; it lies under the app's private
     * files directory and is not created here.
     */
    public static File cacheDir(Context context) {
        //allow disk reads when running in strict mode
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            return new File(context.getFilesDir().getPath(), STRINGS[5]);
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    /**
     * mkdir creates only the last path element and its result is ignored, so an existing directory
     * is not treated as an error.
     */
    final void ensureCacheDir() {
        // ignore disk write error when running in strict mode
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        try {
            cacheDir(context).mkdir();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    final String fileName(URI uri) {
        return uri.toString().replace('/', '_');
    }

    /**
     * Hands the whole set to a single task on the executor.
     */
    public void prefetch(Set<URI> uris) {
        executor.submit(new PrefetchTask(this, uris));
    }
}
