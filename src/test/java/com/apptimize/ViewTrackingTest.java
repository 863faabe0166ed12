package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The visual editor describes an activity's views and binds values to them. */
@RunWith(RobolectricTestRunner.class)
public class ViewTrackingTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void describesTheActivityAndEachTrackedWindowView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout group = new LinearLayout(activity);
        TextView text = new TextView(activity);
        text.setText("Buy");
        group.addView(text);
        activity.setContentView(group);

        SdkContext sdk = new SdkContext(activity);
        ImageCache images = new ImageCache(activity, Executors.newSingleThreadExecutor(), new NetworkConfig(), sdk);
        ActivityViewTracker tracker = new ActivityViewTracker(getClass().getClassLoader(), null, null, sdk, new AppConfig(null, null, null, null),
                new MainThreadDispatcher(), images, false);

        JSONArray described = tracker.describeActivity(activity);
        // one entry: the activity's root view. Its children are not bound: the class that
        // ViewTracker.isNotTargetView tests them against has a hidden ("") name, so none is a target.
        assertEquals(1, described.length());
        assertNotNull(tracker.contentManager.getWrapper(activity.getWindow().getDecorView()));
        assertNull(tracker.contentManager.getWrapper(group));
        assertNull(tracker.contentManager.getWrapper(text));
        // every JSON key is the hidden "": the root's description keeps only the last value put,
        // the list of its property descriptions, each of which ends with its (hidden) name
        JSONObject root = described.getJSONObject(0);
        assertEquals(Collections.singleton(""), root.keySet());
        JSONArray properties = root.getJSONArray("");
        assertTrue(properties.length() > 0);
        for (int i = 0; i < properties.length(); i++) {
            assertEquals("", properties.getJSONObject(i).getString(""));
        }

        // a window view of the activity is tracked as an element of its own
        ActivityViewTracker.attachView(tracker, new ViewBinding(group), group);
        idle();
        assertEquals(Arrays.<Object>asList(group), tracker.getVisibleViews());
        assertEquals(2, tracker.describeActivity(activity).length());
        assertNotNull(tracker.contentManager.getWrapper(group));
    }

    /** Binds a text view alone to the given property, the only one registered. */
    private static ElementState bind(TextView text, PropertyKey key) {
        ViewPropertyRegistry properties = new ViewPropertyRegistry();
        properties.add(key);
        ViewTracker views = new ViewTracker(ViewTrackingTest.class.getClassLoader(), properties, new MainThreadDispatcher(),
                new EventLog(null), new AppContext(text.getContext()));
        return ElementState.forObject(new Object(), text, 0, ViewState.create(), views);
    }

    private static ViewState setting(Object value) {
        // the property's name is hidden (""), so is the set action's target
        return ViewState.forActions(1, Arrays.<Action>asList(new SetAction(null, "", value, null)));
    }

    @Test
    public void aBindingSetsTextStyleAndGravityAndRestoresThem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        text.setGravity(Gravity.END | Gravity.TOP);
        TextStyleAccessor style = new TextStyleAccessor();

        // (Robolectric's legacy typefaces report their style through getStyle() only, not isBold())
        ElementState styled = bind(text, PropertyKey.of("", style, null, v -> ((Number) v).intValue()));
        styled.applyState(setting(Typeface.BOLD_ITALIC));
        idle();
        assertEquals(Typeface.BOLD_ITALIC, text.getTypeface().getStyle());
        // the app sets its own style: the binding sets its value again on the next refresh
        text.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        styled.refreshIfDirty(true, new HashSet<ExperimentNode>());
        idle();
        assertEquals(Typeface.BOLD_ITALIC, text.getTypeface().getStyle());
        // the binding goes: the original style comes back
        styled.applyState(ViewState.create());
        assertEquals(Typeface.NORMAL, text.getTypeface().getStyle());

        ElementState placed = bind(text, PropertyKey.of("", new VerticalGravityProperty(), null, v -> ((Number) v).intValue()));
        placed.applyState(setting(Gravity.BOTTOM));
        idle();
        assertEquals(Gravity.END | Gravity.BOTTOM, text.getGravity());
        placed.applyState(ViewState.create());
        assertEquals(Gravity.END | Gravity.TOP, text.getGravity());
    }

    @Test
    public void colourAndNumberConvertersRoundTrip() {
        ColorStateListAdapter colours = new ColorStateListAdapter();
        JSONObject json = colours.toJson(ColorStateList.valueOf(Color.argb(51, 10, 20, 30)));
        // red, green, blue and alpha are put under the one hidden key "": alpha, put last, is kept
        assertEquals(Collections.singleton(""), json.keySet());
        assertEquals(51 / 255.0, json.getDouble(""), 1e-9);
        // and is read back as each of red, green and blue
        assertEquals(Color.rgb(51, 51, 51), colours.fromJson(json).getDefaultColor());
        // so an opaque colour comes back white
        JSONObject opaque = colours.toJson(ColorStateList.valueOf(Color.rgb(128, 128, 128)));
        assertEquals(Color.rgb(255, 255, 255), colours.fromJson(opaque).getDefaultColor());

        FloatConverter numbers = new FloatConverter();
        assertEquals(1.5f, numbers.toFloat(numbers.toNumber(1.5f)), 0f);
        assertEquals(2.0f, numbers.toFloat(2), 0f);
    }

    @Test
    public void computeStyleGivesItsFourOutcomes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        TextStyleAccessor style = new TextStyleAccessor();
        text.setTypeface(Typeface.DEFAULT);
        // a regular typeface: fake bold text counts as bold, skewed text as italic
        boolean[][] paints = { { false, false }, { true, false }, { false, true }, { true, true } };
        int[] styles = { Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC };
        for (int i = 0; i < styles.length; i++) {
            // (set through the flags: Robolectric's legacy Paint ignores setFakeBoldText)
            Paint paint = text.getPaint();
            paint.setFlags(paints[i][0] ? paint.getFlags() | Paint.FAKE_BOLD_TEXT_FLAG
                    : paint.getFlags() & ~Paint.FAKE_BOLD_TEXT_FLAG);
            text.getPaint().setTextSkewX(paints[i][1] ? -0.25f : 0f);
            assertEquals(styles[i], (int) style.getStyle(text));
        }
        // no typeface at all is normal text, whatever the paint
        text.setTypeface(null);
        assertEquals(Typeface.NORMAL, (int) style.getStyle(text));
    }

    @Test
    public void verticalGravityIsMaskedToItsVerticalBits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        VerticalGravityProperty gravity = new VerticalGravityProperty();
        text.setGravity(Gravity.CENTER);
        assertEquals(Gravity.CENTER_VERTICAL, (int) gravity.getValue(text));
        // only the vertical bits of the new value are taken, the horizontal ones stay
        gravity.setValue(text, Gravity.BOTTOM | Gravity.LEFT);
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, text.getGravity());
        assertEquals(Gravity.BOTTOM, (int) gravity.getValue(text));
    }
}
