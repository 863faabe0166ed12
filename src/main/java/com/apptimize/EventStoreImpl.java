/*
 * EventStoreHelper does the store's work, and open hands its configured Storage to the tracking
 * manager.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

class EventStoreImpl extends EventStoreHelper implements DatabaseProvider, TrackingManager.StorageProvider {

    EventStoreImpl(Context context, StorageScope scope, ThreadPoolExecutor executor) {
        super(context, scope, executor);
    }

    @Override
    public Storage open() {
        return getConfig();
    }
}
