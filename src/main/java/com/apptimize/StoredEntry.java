package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

// An entry kept for a process as a file in the entries folder: its date is the file's time, its text the file's content.
class StoredEntry {
    // hidden like the SDK's other file names
    private static final String FOLDER = "";
    private final Date date;
    private final String text;

    StoredEntry(Date date, String text) {
        this.date = date;
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public String getText() {
        return text;
    }

    public static File folder(Context context) {
        File folder = new File(context.getFilesDir(), FOLDER);
        folder.mkdirs();
        return folder;
    }

    public static File file(Context context, String name) {
        return new File(folder(context), name);
    }

    // Reads the entry and leaves it in place; null when there is none.
    public static StoredEntry read(Context context, SdkContext sdkContext, String name) {
        File file = file(context, name);
        if (!file.isFile()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                int length = 0;
                while (length < data.length) {
                    int count = in.read(data, length, data.length - length);
                    if (count < 0) {
                        break;
                    }
                    length += count;
                }
                return new StoredEntry(new Date(file.lastModified()), new String(data, 0, length, StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.warn(ConfigCache.class.getSimpleName(), file.getName(), e);
            return null;
        }
    }

    // Reads the entry and removes it, so that it is used once.
    public static StoredEntry take(Context context, SdkContext sdkContext, String name) {
        StoredEntry entry = read(context, sdkContext, name);
        if (entry != null) {
            file(context, name).delete();
        }
        return entry;
    }
}
