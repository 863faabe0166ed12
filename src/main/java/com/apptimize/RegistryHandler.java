/*
 * Runs on the given looper's thread and passes each message to the registry according to its what
 * code.
 */
package com.apptimize;

import android.os.Looper;
import android.os.Message;

/** Routes the clients' messages to the {@link MessengerRegistry} of the hosting process. */
class RegistryHandler extends android.os.Handler {
    final MessengerRegistry registry;

    RegistryHandler(MessengerRegistry registry, Looper looper) {
        super(looper);
        this.registry = registry;
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes 1 to 6 map to register, send, send with false, activate, deactivate and stop.
        // Codes 2 and 3 differ only in that flag. Any other code goes to the base Handler, whose
        // default does nothing.
        switch (msg.what) {
            case 1:
                registry.handleRegister(msg);
                break;
            case 2:
                registry.sendMessage(msg);
                break;
            case 3:
                registry.sendMessage(msg, false);
                break;
            case 4:
                registry.handleActivate(msg);
                break;
            case 5:
                registry.handleDeactivate(msg);
                break;
            case 6:
                registry.stop();
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
