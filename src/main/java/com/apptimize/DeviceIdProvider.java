package com.apptimize;

/** The id of this device, once the SDK is set up. */
public class DeviceIdProvider {
    public static String getDeviceId() {
        SdkContext sdk = Apptimize.sdk;
        return sdk == null ? null : ApptimizeUtils.getDeviceId(sdk.getContext());
    }
}
