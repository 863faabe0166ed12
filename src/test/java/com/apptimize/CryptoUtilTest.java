/*
 * Checks the byte and checksum helpers. readAll returns a whole stream, and calls that need a
 * charset or algorithm name either fail or give the empty string. The checksums ignore the order
 * of list items and map entries, but change with any changed value, key or pairing.
 */
package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {
    @Test
    public void readAllReturnsEveryByte() {
        byte[] data = new byte[10000];
        // (byte) i wraps every 256 values (256 gives 0, 300 gives 44), so the array cycles through
        // all byte values and any lost or shifted part shows up.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        assertArrayEquals(data, CryptoUtil.readAll(new ByteArrayInputStream(data)));
    }

    @Test
    public void hiddenCharsetAndAlgorithmNames() {
        try {
            CryptoUtil.compress("text");
            fail();
        } catch (Exception e) {
            // the charset name is hidden (""): getBytes("") fails
            assertEquals(UnsupportedEncodingException.class, e.getClass());
        }
        // the digest and key algorithm names are hidden (""): both are reported and give ""
        assertEquals("", CryptoUtil.hashStrings(Arrays.asList("a"), null, null, null));
        assertEquals("", CryptoUtil.encrypt("text"));
    }

    @Test
    public void listChecksumDoesNotDependOnOrder() {
        // The same items in another order give the same checksum, while changing one item changes
        // it.
        assertEquals(CryptoUtil.checksumObject(Arrays.asList("a", 1L, "b")),
                CryptoUtil.checksumObject(Arrays.asList("b", "a", 1L)));
        assertNotEquals(CryptoUtil.checksumObject(Arrays.asList("a", "b")),
                CryptoUtil.checksumObject(Arrays.asList("a", "c")));
        // whole doubles count as longs
        assertEquals(CryptoUtil.checksumObject(3L), CryptoUtil.checksumObject(3.0));
        // 3.5 is not whole, so it is not taken as 3.
        assertNotEquals(CryptoUtil.checksumObject(3L), CryptoUtil.checksumObject(3.5));
    }

    @Test
    public void mapChecksumDependsOnItsPairs() {
        Map<String, Object> a = new HashMap<String, Object>();
        a.put("x", 1L);
        a.put("y", Arrays.asList("p", "q"));
        Map<String, Object> b = new LinkedHashMap<String, Object>();
        b.put("y", Arrays.asList("q", "p"));
        b.put("x", 1L);
        // The same pairs inserted in another order, with the inner list reversed too, still match.
        // Order is ignored at both levels, and checksumObject agrees with checksumMap.
        assertEquals(CryptoUtil.checksumMap(a), CryptoUtil.checksumMap(b));
        assertEquals(CryptoUtil.checksumObject(a), CryptoUtil.checksumObject(b));

        Map<String, Object> swapped = new HashMap<String, Object>();
        swapped.put("1", "x");
        swapped.put("y", Arrays.asList("p", "q"));
        // Key x with value 1 in a becomes key 1 with value x here; the checksum differs, so a key
        // and its value are not simply pooled together.
        assertNotEquals(CryptoUtil.checksumMap(a), CryptoUtil.checksumMap(swapped));
        b.put("x", 2L);
        // Changing one value is enough to change the map checksum.
        assertNotEquals(CryptoUtil.checksumMap(a), CryptoUtil.checksumMap(b));
    }
}
