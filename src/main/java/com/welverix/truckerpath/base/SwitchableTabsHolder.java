package com.welverix.truckerpath.base;

/**
 * Interface for fragments which have several sub tabs and is possible to switch
 * them programmatically.
 */
public interface SwitchableTabsHolder {
    /**
     * True if the tab was switched and the back press was consumed.
     */
    boolean switchToMainTabIfPossible();
}
