package com.apptimize;

// An opened event store: writes events and reads back the state it keeps.
interface Storage extends DatabaseProvider.Opened {
    StoredState getState();
}
