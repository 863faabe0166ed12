/*
 * Tracks, for each block id, whether the user is enrolled or why they were unenrolled. enroll and
 * unenroll each take the id out of the other concurrent collection before adding it to their own.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps which blocks the user is enrolled in, and why the others were left. */
public class EnrollmentTracker {
    static final String TAG = EnrollmentTracker.class.getSimpleName();
    final Set<Long> enrolled = ConcurrentHashMap.newKeySet();
    final Map<Long, Apptimize.UnenrollmentReason> unenrolled = new ConcurrentHashMap<>();

    public void enroll(BlockSpec block) {
        Logger.verbose(TAG, block.getKey());
        unenrolled.remove(block.getId());
        enrolled.add(block.getId());
    }

    public void unenroll(BlockSpec block, Apptimize.UnenrollmentReason reason) {
        Logger.verbose(TAG, block.getKey() + reason);
        enrolled.remove(block.getId());
        // A repeated unenroll replaces the stored reason.
        unenrolled.put(block.getId(), reason);
    }
}
