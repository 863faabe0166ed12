package com.apptimize;

/** The app facts that go into the client's requests. */
public class AppDetails {
    public String appVersion;

    public AppDetails(String appVersion) {
        this.appVersion = appVersion;
    }
}
