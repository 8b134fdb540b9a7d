package com.welverix.truckerpath.base;

/**
 * Listener interface for inner fragments interaction with outer (parent)
 * fragments.
 */
public interface OnParentHiddenChangedListener {
    /**
     * hidden is the parent fragment's new hidden state.
     */
    void onParentHiddenChanged(boolean hidden);
}
