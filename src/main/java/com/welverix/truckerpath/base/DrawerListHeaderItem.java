package com.welverix.truckerpath.base;

/**
 * Data object for drawer list additional header item.
 */
public class DrawerListHeaderItem extends DrawerListItem {
    /**
     * A section title row, drawn with the header layout and no icon.
     */
    public DrawerListHeaderItem(String title, String tag) {
        super(title, tag);
    }
}
