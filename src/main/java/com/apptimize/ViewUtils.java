/*
 * Helpers that find the root view of an activity, dialog or popup window, read a root view's
 * screen position, and test whether a view is invisible or gone.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

public class ViewUtils {

    private static final String messagePrefix = decode("");

    private static final String TAG = ViewUtils.class.getSimpleName();

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    public static View getActivityRootView(Activity owner) {
        View activityView = owner.getWindow().getDecorView();
        View rootView = activityView.getRootView();
        return rootView;
    }

    /**
     * Accepts only Dialog or PopupWindow; any other owner, including null, logs a warning with the
     * owner appended and returns null, so callers must handle a null result.
     */
    public static View getRootViewOf(Object owner) {
        if (owner instanceof Dialog) {
            Window window = ((Dialog)owner).getWindow();
            return window.getDecorView().getRootView();
        }
        else if (owner instanceof PopupWindow) {
            return ((PopupWindow) owner).getContentView().getRootView();
        }
        else {
            Logger.warn(TAG, messagePrefix + owner);
            return null;
        }
    }

    public static Point getScreenOrigin(View view) {
        // Only a root view reports its real on-screen location; any view below the root gets (0,
        // 0), not its own position.
        if (view == view.getRootView()) {
            int[] loc = new int[2];

            view.getLocationOnScreen(loc);

            return new Point(loc[0], loc[1]);
        } else {
            return new Point(0,0);
        }
    }

    public static boolean isHidden(View view) {
        // Checks only this view's own visibility; a visible child inside a gone parent still
        // counts as not hidden.
        return view.getVisibility() == View.INVISIBLE || view.getVisibility()  == View.GONE;
    }

    public static int counter;
}
