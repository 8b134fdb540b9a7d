/*
 * Builds tab indicators and adds fragment tabs to a FragmentTabHost in a light or dark style.
 * addTab creates an indicator through tabIndicatorWithTitle and registers the fragment class under
 * its tag. It then forces the tab strip to 48dp and paints its background in the style's color, so
 * each added tab applies both again.
 */
package com.welverix.truckerpath.utils.view;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welverix.truckerpath.R;

public class TabUtils {

   public static enum Style {
      Light,
      Dark
   }

   public static View tabIndicatorWithTitle(String title, Context context, Style style) {
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      // Each Style value selects its own indicator layout, and both layouts must contain a
      // tab_title TextView, which gets the title and 10 pixels of horizontal padding.
      int layoutRes = -1;
      switch (style) {
         case Light:
            layoutRes = R.layout.tab_indicator_layout;
            break;
         case Dark:
            layoutRes = R.layout.tab_indicator_layout_dark;
            break;
      }
      View tabIndicator = inflater.inflate(layoutRes, null);

      TextView textView = (TextView) tabIndicator.findViewById(R.id.tab_title);
      textView.setPadding(10, 0, 10, 0);
      textView.setText(title);

      return tabIndicator;
   }

   public static void setTabHeightToNormal(Context context, FragmentTabHost tabHost) {
      // Converts 48dp to pixels using the display density, for example 72 pixels at density 1.5.
      int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, context.getResources().getDisplayMetrics());
      tabHost.getTabWidget().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightInPixels));
   }

   public static void setBackgroundColor(FragmentTabHost tabHost, int color) {
      tabHost.getTabWidget().setBackgroundColor(color);
   }

   public static void addTab(Context context, FragmentTabHost tabHost, Class clazz, String tabTitle, String tabTag, Style style) {

      // The fragment class is registered with null arguments, and the tag identifies the tab
      // within the host.
      tabHost.addTab(tabHost.newTabSpec(tabTag).setIndicator(tabIndicatorWithTitle(tabTitle, context, style)), clazz, null);
      setTabHeightToNormal(context, tabHost);

      int colorResId = -1;
      switch (style) {
         case Light:
            colorResId = R.color.light_grey;
            break;
         case Dark:
            colorResId = R.color.tab_dark;
            break;
      }

      setBackgroundColor(tabHost, context.getResources().getColor(colorResId));
   }
}
