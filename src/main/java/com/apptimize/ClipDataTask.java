package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts the variant list on the clipboard; run on a thread that may use the clipboard.
 */
class ClipDataTask implements Runnable {
    final Context context;
    final ClipData variants;

    ClipDataTask(Context context, ClipData variants, String deviceId) {
        this.context = context;
        this.variants = variants;
    }

    @Override
    public void run() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(variants);
    }
}
