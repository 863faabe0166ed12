package com.apptimize;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Facts about the running app and device. */
public class AppInfo {
    public static String stackTrace(Throwable t) {
        return Log.getStackTraceString(t);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The trimmed text of the file, or null when it can't be read. */
    public static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
