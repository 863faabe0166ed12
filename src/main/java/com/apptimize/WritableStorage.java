package com.apptimize;

// The store while its database is still being created: nothing is stored yet.
class WritableStorage implements Storage {
    final EventStoreHelper helper;

    WritableStorage(EventStoreHelper helper) {
        this.helper = helper;
    }

    @Override
    public EventWriter beginWrite() {
        return new DefaultStorageAccess(helper);
    }

    @Override
    public StoredState getState() {
        return new StoredState(null);
    }
}
