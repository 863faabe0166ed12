package com.apptimize;

// The store whose database exists: its state is read from it.
class ReadOnlyStorage extends WritableStorage {

    ReadOnlyStorage(EventStoreHelper helper) {
        super(helper);
    }

    @Override
    public StoredState getState() {
        return new StoredState(helper);
    }
}
