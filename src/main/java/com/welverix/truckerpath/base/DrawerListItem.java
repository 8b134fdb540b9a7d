package com.welverix.truckerpath.base;

/**
 * Data object for additional items in navigation drawer list.
 */
public class DrawerListItem {
    public String title;
    public String tag;

    /**
     * The tag identifies the row for getPositionByTag and for click handling.
     */
    public DrawerListItem(String title, String tag) {
        this.title = title;
        this.tag = tag;
    }

}
