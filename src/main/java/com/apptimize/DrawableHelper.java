package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Images in set actions: as a converter it hands the image URIs it meets to the image cache's
 * URI collector; it also writes bitmaps to JSON and reads them back as drawables drawn into a canvas.
 */
public class DrawableHelper implements Converter<Object, Object> {
    // hidden like the other JSON keys
    static final String URL_KEY = "";
    static final String DATA_KEY = "";

    public class Decoded {
        private final byte[] data;

        Decoded(byte[] data) {
            this.data = data;
        }

        public Drawable toDrawable(DrawableOptions options) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
            if (canvas != null) {
                canvas.draw(drawable);
            }
            return drawable;
        }
    }

    public static Object sharedCache = new ConcurrentHashMap<String, JSONArray>();

    private final ImageUriCollector uriCollector;
    private final Canvas canvas;

    private DrawableHelper(ImageUriCollector uriCollector, Canvas canvas) {
        this.uriCollector = uriCollector;
        this.canvas = canvas;
    }

    public static DrawableHelper from(Canvas canvas) {
        return new DrawableHelper(null, canvas);
    }

    public static DrawableHelper create(ImageUriCollector uriCollector) {
        return new DrawableHelper(uriCollector, null);
    }

    public JSONObject toJson(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        JSONObject json = new JSONObject();
        json.put(DATA_KEY, Base64.encode(out.toByteArray()));
        return json;
    }

    public Decoded fromJson(JSONObject json) {
        return new Decoded(Base64.decode(json.optString(DATA_KEY)));
    }

    /** A converter for values that hold several images: each element goes through this helper. */
    public Converter<?, ?> converterFor(Object valueType) {
        if (valueType == null) {
            return null;
        }
        return new Converter<Object, JSONArray>() {
            @Override
            public Class<JSONArray> getExpectedClass() {
                return JSONArray.class;
            }

            @Override
            public void setValue(JSONArray value) {
                for (int i = 0; i < value.length(); i++) {
                    DrawableHelper.this.setValue(value.opt(i));
                }
            }
        };
    }

    @Override
    public Class<Object> getExpectedClass() {
        return Object.class;
    }

    /** Hands the image URI that the value names to the URI collector; a value that names none is refused. */
    @Override
    public void setValue(Object value) {
        String url = null;
        if (value instanceof String) {
            url = (String) value;
        } else if (value instanceof JSONObject) {
            url = ((JSONObject) value).optString(URL_KEY, null);
        }
        if (url == null || url.isEmpty()) {
            throw new JSONException(String.valueOf(value));
        }
        uriCollector.add(URI.create(url));
    }
}
