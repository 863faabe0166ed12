package com.apptimize;

import android.content.SharedPreferences;

/**
 * Stores the device id under the key ApptimizeUtils.getDeviceId reads.
 */
class DeviceIdTask implements PreferenceWriter {
    final String deviceId;

    DeviceIdTask(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void write(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putString(ApptimizeUtils.stringTable[10], deviceId);
    }
}
