package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Variant lists for the current user. */
@RunWith(RobolectricTestRunner.class)
public class SdkVariantTest {

    @After
    public void forgetTheUser() {
        UserId.set(null);
    }

    @Test
    public void parsingReadsConfigKeyAndValueUnderTheHiddenKey() {
        // the config is the object under ""; the key and the value, read under "" too, are its text
        JSONObject config = new JSONObject().put("", "u1");
        JSONObject variant = new JSONObject().put("", config);
        SdkVariant parsed = SdkVariant.parse(variant);
        assertEquals("u1", parsed.config.userId);
        assertEquals(config.toString(), parsed.key);
        assertEquals(config.toString(), parsed.value);
        // the list keeps the variants made for the current user only
        UserId.set("u1");
        assertEquals(1, SdkVariant.parseList(new JSONArray().put(variant)).size());
        UserId.set("u2");
        assertTrue(SdkVariant.parseList(new JSONArray().put(variant)).isEmpty());
        // a variant without a config
        try {
            SdkVariant.parse(new JSONObject());
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void compatibleOnlyWithTheCurrentUser() throws Exception {
        Constructor<SdkVariant> c = SdkVariant.class.getDeclaredConstructor(VariantConfig.class, String.class,
                String.class);
        c.setAccessible(true);
        SdkVariant variant = c.newInstance(VariantConfig.fromJson(new JSONObject().put("", "u1")), "k", "v");
        UserId.set("u1");
        assertTrue(variant.isCompatible());
        UserId.set("u2");
        assertFalse(variant.isCompatible());
    }
}
