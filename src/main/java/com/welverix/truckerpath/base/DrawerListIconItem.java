package com.welverix.truckerpath.base;

/**
 * Data object for drawer list item with icon.
 */
public class DrawerListIconItem extends DrawerListItem {
    /**
     * Drawable resource id, passed to setImageResource for the row icon.
     */
    public int iconResource;

    public DrawerListIconItem(String title, int iconResource, String tag) {
        super(title, tag);

        this.iconResource = iconResource;
    }
}
