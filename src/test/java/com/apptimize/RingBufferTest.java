/*
 * Checks that RingBuffer holds at most its capacity, keeps the newest items in insertion order,
 * and is emptied by drain.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RingBufferTest {
    @Test
    public void theRingBufferKeepsTheNewestInOrderAfterWrapping() {
        RingBuffer<Integer> buffer = new RingBuffer<Integer>(3);
        buffer.add(1);
        buffer.add(2);
        assertEquals(Arrays.asList(1, 2), buffer.snapshot());
        buffer.add(3);
        // Adding 4 and 5 to the full buffer [1, 2, 3] drops 1 and 2, the oldest items.
        buffer.add(4);
        buffer.add(5);
        assertEquals(Arrays.asList(3, 4, 5), buffer.drain());
        assertEquals(Arrays.asList(), buffer.snapshot());
    }
}
