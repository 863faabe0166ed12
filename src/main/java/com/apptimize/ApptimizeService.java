package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/** The SDK's service: binding to it gives the other processes the shared registry's messenger. */
public class ApptimizeService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        Messenger messenger = MessengerRegistry.getSharedMessenger();
        return messenger == null ? null : messenger.getBinder();
    }
}
