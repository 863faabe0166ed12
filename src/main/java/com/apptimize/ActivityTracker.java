/*
 * Feeds activity lifecycle callbacks into a shared SyncManager. Going to the background sets its
 * active flag to true. Each resumed or started activity sets the flag to false, stamps the current
 * time into lastSyncTime and records that moment with flushTimer under a fixed key.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Date;

class ActivityTracker implements ForegroundListener {
    final SyncManager syncManager;
    private static final String activityKey;

    static {
        activityKey = decode("");
    }

    ActivityTracker(final SyncManager syncManager) {
        this.syncManager = syncManager;
    }
    
    @Override
    public void onAppBackgrounded() {
        this.syncManager.setActive(true);
    }
    
    @Override
    public void onActivityResumed(final Activity activity) {
        this.syncManager.setActive(false);
        // lastSyncTime is set before the record call because that call reads it back for both the
        // millisecond timestamp and the Date argument.
        this.syncManager.lastSyncTime.set(new Date());
        this.syncManager.flushTimer.record(ActivityTracker.activityKey, this.syncManager.lastSyncTime.get().getTime(), new Object[] { this.syncManager.lastSyncTime.get() });
    }
    
    @Override
    public void onActivityStarted(final Activity activity) {
        // Shares the resumed path, so an activity that starts and then resumes is recorded twice.
        this.onActivityResumed(activity);
    }

    // Reverses the five-value XOR mask applied to the class's string constants.
    private static String decode(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 45;
                    break;
                case 1:
                    mask = 39;
                    break;
                case 2:
                    mask = 123;
                    break;
                case 3:
                    mask = 96;
                    break;
                default:
                    mask = 123;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
