package com.apptimize;

import android.content.res.Resources;
import android.view.View;

/** The SDK's log tag, and the read-only view property that names a view by its id resource. */
public class LogTags {
    public static String TAG = LogTags.class.getSimpleName();
    // hidden like the other property names
    static final String ID_NAME = "";

    public static void register(ViewPropertyRegistry registry, final Resources resources) {
        registry.add(PropertyKey.of(ID_NAME, View.class, new PropertyKey.Getter<String, View>() {
            @Override
            public String get(View view) {
                if (view.getId() == View.NO_ID || resources == null) {
                    return null;
                }
                try {
                    return resources.getResourceEntryName(view.getId());
                } catch (Resources.NotFoundException e) {
                    return null;
                }
            }
        }, null, null, null, null));
    }
}
