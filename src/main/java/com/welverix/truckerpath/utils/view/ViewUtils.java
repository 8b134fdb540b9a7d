/*
 * Two static view helpers: one hides the soft keyboard for an activity's focused view, and the
 * other hands out ids for views built in code from a counter that any thread may share.
 */
package com.welverix.truckerpath.utils.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {

    // Resource ids from aapt have a nonzero high byte, so ids kept under 0x00FFFFFF never clash
    // with them.
    private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);

    /**
     * Hides the soft keyboard of the focused view. Does nothing without an activity or a focused
     * view, as when a dialog is dismissed after its activity is gone.
     */
    public static void closeKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token ties the request to the focused view's window; flag 0 hides the
            // keyboard however it was shown.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A fresh id for a view made in code, as View.generateViewId does from API 17 on.
     */
    public static int generateViewId() {
        while (true) {
            int result = nextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            // compareAndSet fails when another thread took the same value first; the loop then
            // rereads and tries again. No two callers get one id until the counter wraps from
            // 0x00FFFFFF back to 1.
            if (nextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
