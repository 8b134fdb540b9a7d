/*
 * Search field that, when Back is pressed while the input method is showing, hides the soft
 * keyboard and drops focus instead of letting the key go further.
 */
package com.welverix.truckerpath.fragments.addnewplace;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.welverix.truckerpath.fragments.tripplanner.PlacesAutoCompleteTextView;

public class PlacesAutoCompleteLoseFocusTextView extends PlacesAutoCompleteTextView
{
    public PlacesAutoCompleteLoseFocusTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PlacesAutoCompleteLoseFocusTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public PlacesAutoCompleteLoseFocusTextView(Context context)
    {
        super(context);
    }

    /**
     * Runs before the input method sees the key. Back, on both its down and up events, hides the
     * keyboard, clears focus and is consumed by returning true. Any other key returns false
     * without calling the superclass handler.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            InputMethodManager mgr = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses this view's window token to hide the keyboard attached to its window.
            mgr.hideSoftInputFromWindow(getWindowToken(), 0);
            clearFocus();

            return true;
        }

        return false;
    }
}
