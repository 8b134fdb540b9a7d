/*
 * Calls the delegate from dispatchTouchEvent, before any child or interceptor sees the event; what
 * the delegate does has no effect on the dispatch.
 */
package com.welverix.truckerpath.fragments.radiusviewer;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map view and reports every touch to the delegate before passing it on, so the map
 * still pans.
 */
public class TouchableLayout extends FrameLayout {

    private TouchableLayoutDelegate delegate;

    public TouchableLayout(Context context) {
        super(context);
    }

    public void setDelegate(TouchableLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Without a delegate the layout acts as a plain FrameLayout.
        if (delegate != null) {
            delegate.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    public interface TouchableLayoutDelegate {
        void onTouchEvent(MotionEvent event);
    }
}
