/*
 * A single-method callback for settings changes, given no details.
 */
package com.apptimize;

interface SettingsListener {
    void onSettingsChanged();
}
