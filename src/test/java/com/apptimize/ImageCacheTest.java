package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Loading, caching and processing images. Every scheme, JSON key and file name of ImageCache and
 * BitmapLoader is a hidden "" string: no URI scheme equals "", so ImageCache drops every URI it is asked
 * to load (and reports success), the cache folder is the files folder itself, and the data and the URI
 * of a resource response are read from the same "" key.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ImageCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<String> results = new ArrayList<String>();
    private ImageCache cache;

    @Before
    public void setUp() {
        cache = new ImageCache(context, executor, new NetworkConfig(), new AppContext(context));
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
    }

    private Completion record(final String name) {
        return new Completion() {
            @Override
            public void onSuccess() {
                results.add(name + ":ok");
            }

            @Override
            public void onFailure() {
                results.add(name + ":failed");
            }

            @Override
            public void complete() {
                results.add(name + ":complete");
            }
        };
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    // Marks a load as in flight, as a request over the hidden scheme would.
    @SuppressWarnings("unchecked")
    private void markPending(URI uri) throws Exception {
        Field field = ImageCache.class.getDeclaredField("pending");
        field.setAccessible(true);
        ((Set<URI>) field.get(cache)).add(uri);
    }

    @Test
    public void downloadsKeepsOnDiskAndReadsBack() throws Exception {
        byte[] image = png(3, 2);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(image)));
        server.start();
        try {
            URI uri = server.url("/logo.png").uri();

            // the scheme names are hidden: ImageCache drops the URI and succeeds without a request
            cache.loadUris(Collections.singletonList(uri), record("request"));
            assertEquals(Collections.singletonList("request:ok"), results);
            assertEquals(0, server.getRequestCount());

            // the BitmapLoader that ImageCache built downloads it and hands it back to the cache
            cache.downloader.load(uri);
            long deadline = System.currentTimeMillis() + 10000;
            while (!cache.bitmaps.containsKey(uri) && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertTrue(cache.bitmaps.containsKey(uri));
            assertEquals(uri, cache.uriByDrawable.get(cache.bitmaps.get(uri)));
            assertEquals(1, server.getRequestCount());

            File kept = new File(context.getFilesDir(), uri.toString().replace('/', '_'));
            assertEquals(BitmapLoader.cacheDir(context), kept.getParentFile());
            assertArrayEquals(image, Files.readAllBytes(kept.toPath()));
            Bitmap back = cache.downloader.loadFromDisk(uri);
            assertEquals(3, back.getWidth());
            assertEquals(2, back.getHeight());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void resourceResponseDecodesStoresAndFinishesTheLoad() throws Exception {
        String data = Base64.encode(png(4, 5));
        // the data and the URI are both read from the "" key: the URI is the Base64 text itself
        URI uri = new URI(data);
        markPending(uri);
        cache.loadUris(Collections.singletonList(uri), record("waiting"));
        assertTrue(results.isEmpty());

        cache.handleResponse(new JSONObject().put("", data));

        assertEquals(Collections.singletonList("waiting:ok"), results);
        assertTrue(cache.bitmaps.containsKey(uri));
        Bitmap stored = cache.downloader.loadFromDisk(uri);
        assertEquals(4, stored.getWidth());
        assertEquals(5, stored.getHeight());

        // a response without the key is logged and changes nothing
        cache.handleResponse(new JSONObject());
        assertEquals(1, cache.bitmaps.size());
    }

    @Test
    public void failedLoadFailsEveryRequestIssuedBeforeIt() throws Exception {
        cache.loadUris(Collections.<URI>emptyList(), record("empty"));
        assertEquals(Collections.singletonList("empty:ok"), results);
        results.clear();

        URI slow = new URI("https://example.test/slow.png");
        markPending(slow);
        cache.loadUris(Collections.singletonList(slow), record("first"));
        cache.loadUris(Collections.singletonList(slow), record("second"));
        assertTrue(results.isEmpty());

        // the listener did not answer in time
        new TimeoutTask(cache, slow).run();
        assertTrue(results.contains("first:failed"));
        assertTrue(results.contains("second:failed"));
        assertFalse(cache.bitmaps.containsKey(slow));
        results.clear();

        cache.loadUris(Collections.singletonList(new URI("https://example.test/next.png")), record("after"));
        assertEquals(Collections.singletonList("after:ok"), results);
    }

    @Test
    public void entriesUnderHiddenKeysNameNoImage() {
        // target, value and value type of a set action are all read from the "" key; the only known host
        // is "", so the one bound value is "", which DrawableHelper refuses: no URI is collected
        List<ExperimentEntry> entries = ExperimentEntry.parseList(new JSONArray()
                .put(new JSONObject().put("", ""))
                .put(new JSONObject().put("", "https://example.test/a.png")));
        assertTrue(cache.isLoaded(entries));
        cache.loadBitmaps(entries, record("entries"));
        assertEquals(Collections.singletonList("entries:ok"), results);
    }

    @Test
    public void processorCropsToNonWhiteBoundsAndScalesTo700() {
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        ImageProcessor processor = new ImageProcessor();
        assertNull(processor.processImage(bitmap));

        for (int x = 20; x < 40; x++) {
            for (int y = 10; y < 30; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        EncodedImage cropped = processor.processImage(bitmap);
        assertEquals(7.0, cropped.scale, 1e-9);
        // the black square scaled 7 times; filtering greys a few pixels around it, and those count
        assertTrue(cropped.bounds.contains(new Rect(140, 70, 280, 210)));
        assertTrue(new Rect(130, 60, 290, 220).contains(cropped.bounds));
        assertFalse(cropped.fullSize);
        assertTrue(cropped.jpegData.size() > 0);

        EncodedImage whole = processor.processWithSize(bitmap, true);
        assertEquals(new Rect(0, 0, 700, 350), whole.bounds);
        assertTrue(whole.fullSize);
        assertNotNull(whole.jpegData);
    }
}
