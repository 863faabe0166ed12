/*
 * Connects a bound service's lifecycle to a MessengerClient. On connect, the binder is wrapped in
 * a Messenger stored on the client and the client sends its first message. On disconnect, the
 * client is reset.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/** Hands the registry's messenger to the {@link MessengerClient} once the service is bound. */
class ServiceConnectionImpl implements ServiceConnection {
    final MessengerClient client;

    ServiceConnectionImpl(MessengerClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        client.remote = new Messenger(service);
        client.sendInitialMessage();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        client.reset();
    }
}
