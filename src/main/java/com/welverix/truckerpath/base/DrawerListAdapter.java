/*
 * Feeds the navigation drawer's ListView from a list of DrawerListItem objects, inflating one of
 * two row layouts depending on whether an item is an icon item or a header item. Each row keeps
 * its view holder under a keyed tag and the item's tag string as its plain tag, which the drawer
 * click handler reads back. getPositionByTag turns a tag into a row index so callers can check the
 * matching row.
 */
package com.welverix.truckerpath.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welverix.truckerpath.R;

import java.util.List;

/**
 * Drawer list near main window adapter.
 */
public class DrawerListAdapter extends ArrayAdapter<DrawerListItem> {

    private Context context;
    private List<DrawerListItem> items;

    public DrawerListAdapter(Context context, int textViewResourceId, List<DrawerListItem> items) {
        // No items go to super, so the ArrayAdapter's own list stays empty and getCount and
        // getView read the items field instead.
        super(context, textViewResourceId);

        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DrawerListItem item = items.get(position);

        if (item instanceof DrawerListIconItem) {
            final DrawerListIconItem currentItem = (DrawerListIconItem) item;
            IconItemViewHolder holder;
            // A recycled row is reused only if it holds the same holder type, so a header row is
            // never rebound as an icon row; otherwise a fresh layout is inflated.
            if (convertView != null && convertView.getTag(R.string.holder_key) instanceof IconItemViewHolder) {
                holder = (IconItemViewHolder) convertView.getTag(R.string.holder_key);
            } else {
                holder = new IconItemViewHolder();
                convertView = vi.inflate(R.layout.drawer_list_item, parent, false);
                // The holder is stored under the holder_key id so that the plain tag stays free
                // for the item's tag string.
                convertView.setTag(R.string.holder_key, holder);

                holder.titleView = (TextView) convertView.findViewById(R.id.drawer_item_text);
                holder.imageView = (ImageView) convertView.findViewById(R.id.drawer_item_icon);
            }

            holder.titleView.setText(currentItem.title);
            holder.imageView.setImageResource(currentItem.iconResource);
            // The drawer click listener reads this plain tag to decide which entry was tapped.
            convertView.setTag(currentItem.tag);
            view = convertView;
        } else if (item instanceof DrawerListHeaderItem) {
            DrawerListHeaderItem currentItem = (DrawerListHeaderItem) item;
            HeaderItemViewHolder holder;
            if (convertView != null && convertView.getTag(R.string.holder_key) instanceof HeaderItemViewHolder) {
                holder = (HeaderItemViewHolder) convertView.getTag(R.string.holder_key);
            } else {
                holder = new HeaderItemViewHolder();
                convertView = vi.inflate(R.layout.drawer_header_list_item, parent, false);
                convertView.setTag(R.string.holder_key, holder);

                holder.titleView = (TextView) convertView.findViewById(R.id.header_title);
            }

            holder.titleView.setText(currentItem.title);
            convertView.setTag(currentItem.tag);
            view = convertView;
        }

        return view;
    }

    /**
     * Returns the index of the first item whose tag equals the argument, or -1 if none does; with
     * the general header at index 0, the radius viewer tag gives 1. A null argument matches
     * nothing and gives -1.
     */
    public int getPositionByTag(String tag) {
        int position = 0;

        boolean positionFound = false;
        for (DrawerListItem item : items) {
            String itemTag = item.tag;
            if (itemTag.equals(tag)) {
                positionFound = true;
                break;
            }
            position++;
        }

        position = positionFound ? position : -1;

        return position;
    }

    private class IconItemViewHolder {
        public TextView titleView;
        public ImageView imageView;
    }

    private class HeaderItemViewHolder {
        public TextView titleView;
    }
}
