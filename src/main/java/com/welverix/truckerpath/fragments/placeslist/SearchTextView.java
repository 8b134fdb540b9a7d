/*
 * Text field that re-runs an attached Filter after each edit and gives up focus when back is
 * pressed. setFilter stores the filter and listener, which the private text watcher added in init
 * reads on each change. Until setFilter is called, edits trigger no filtering.
 */
package com.welverix.truckerpath.fragments.placeslist;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;

/**
 * Describes Simple EditText for using by filters.
 * Also it hides the keyboard and drops the focus when back is pressed.
 */
public class SearchTextView extends EditText {

    /**
     * Both stay null until setFilter, and the watcher checks filter before use.
     */
    private Filter filter;
    private Filter.FilterListener filterListener;

    public SearchTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SearchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Can be called again to swap filters; the next edit uses the new pair.
     */
    public void setFilter(Filter filter, Filter.FilterListener filterListener) {
        this.filter = filter;
        this.filterListener = filterListener;
    }

    private void init() {
        addTextChangedListener(new SearchTextWatcher());
        // Turns off suggestions, so the text reaching the filter is what was typed.
        this.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
    }

    private class SearchTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (filter != null) {
                // Passes the whole current text, not only the change, so each pass filters from
                // scratch; clearing the text passes an empty value.
                filter.filter(SearchTextView.this.getText(), filterListener);
            }
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        boolean eventWasProcessed = false;
        // Back is taken before the input method sees it: the keyboard is hidden, focus is dropped
        // and true is returned, so the event goes no further; other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(getWindowToken(), 0);
            this.clearFocus();
            eventWasProcessed = true;
        }
        return eventWasProcessed;
    }
}
