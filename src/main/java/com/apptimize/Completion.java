/*
 * Callback for a finished task, with one method each for success, failure and completion.
 */
package com.apptimize;

public interface Completion {
    void onSuccess();

    void onFailure();

    void complete();
}
