/*
 * Routes a Message by its what code to an action on the wrapper's client. The actions are
 * scheduling or checking a result, reporting a connection, telling a listener of binding or
 * unbinding, or closing the client and disabling the SDK. Any other code goes to
 * HandlerWrapper.handleUnknown.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends SdkTask {
    final HandlerWrapper wrapper;
    final Message msg;

    MessageDispatchTask(HandlerWrapper wrapper, Message msg) {
        this.wrapper = wrapper;
        this.msg = msg;
    }

    @Override
    public void run() {
        // Flags.value is read once, so every case in this run sees the same value.
        int flowFlag = Flags.value;

        // Each case falls through to the next one only while the flow flag is set.
        switch (this.msg.what) {
            // Example: for what 3 with a nonzero flag, checkResult, onConnected, both listener
            // calls, closing and handleUnknown all run in that order.
            case 2: {
                this.wrapper.client.scheduleCheck(this.msg);

                if (flowFlag == 0) {
                    return;
                }
            }
            case 3: {
                this.wrapper.client.checkResult(this.msg);

                if (flowFlag == 0) {
                    return;
                }
            }
            case 1: {
                this.wrapper.client.onConnected();

                if (flowFlag == 0) {
                    return;
                }
            }
            case 4: {
                // With no listener, case 4 returns whatever the flag is, so no later case runs
                // from here.
                if (this.wrapper.client.listener != null) {
                    this.wrapper.client.listener.onBound();
                } else {
                    return;
                }

                if (flowFlag == 0) {
                    return;
                }
            }
            case 5: {
                if (this.wrapper.client.listener != null) {
                    this.wrapper.client.listener.onUnbound();
                } else {
                    return;
                }

                if (flowFlag == 0) {
                    return;
                }
            }
            // This case marks the client closed before disabling the SDK. With a nonzero flag it
            // also falls into the default handler.
            case 6: {
                wrapper.client.closed = true;
                Apptimize.disable();

                if (flowFlag == 0) {
                    return;
                }
            }
            // Reached directly for codes other than 1 to 6, or by fall-through from case 6 when
            // the flag is nonzero.
            default: {
                HandlerWrapper.handleUnknown(this.wrapper, this.msg);
            }
        }
    }
}
