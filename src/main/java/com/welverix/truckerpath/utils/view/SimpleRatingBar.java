/*
 * Row of star images that shows an integer rating out of a maximum and can let the user tap a star
 * to set the rating. Every setter and every click stores the new value and calls update, which
 * rebuilds all child views from rating, maxRating and editable, so the children are purely derived
 * state. A click maps the tapped child's position back to a rating and reports it to the
 * registered listener.
 */
package com.welverix.truckerpath.utils.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welverix.truckerpath.R;

public class SimpleRatingBar extends LinearLayout implements View.OnClickListener {

   private static final int RATING_DEFAULT = 0;
   private static final int MAX_RATING_DEFAULT = 5;

   private int rating;
   private int maxRating;
   private boolean editable;

   private OnRatingChangedListener listener;

   public SimpleRatingBar(Context context) {
      super(context);
      init();
   }

   public SimpleRatingBar(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   public SimpleRatingBar(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init();
   }

   void init() {
      rating = RATING_DEFAULT;
      maxRating = MAX_RATING_DEFAULT;
      editable = false;

      update();
   }

   @Override
   protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();

      // Clearing the listener on detach means a reattached bar reports nothing until a listener is
      // set again.
      listener = null;
   }

   /**
    * Discards all children and adds maxRating equal-weight stars; star i (1-based) is on when i <=
    * rating, so rating 3 of 5 gives three on and two off. A rating of zero or below lights none,
    * and a maxRating of zero adds no stars.
    */
   void update() {
      removeAllViews();

      for (int i = 1; i <= maxRating; i++) {
         ImageView imageView = new ImageView(getContext());
         if (editable) {
            imageView.setOnClickListener(this);
         }
         Drawable drawable;
         if (i <= rating) {
            drawable = getResources().getDrawable(R.drawable.apptheme_btn_rating_star_on_normal_holo_light);
         } else {
            drawable = getResources().getDrawable(R.drawable.apptheme_btn_rating_star_off_normal_holo_light);
         }

         imageView.setImageDrawable(drawable);

         LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT);
         params.weight = 1;

         addView(imageView, params);
      }
   }

   public void setRating(int rating) {
      this.rating = rating;
      update();
      requestLayout();
   }

   public void setMaxRating(int maxRating) {
      this.maxRating = maxRating;
      update();
      requestLayout();
   }

   public void setEditable(boolean editable) {
      this.editable = editable;
      update();
      requestLayout();
   }

   public int getRating() {
      return rating;
   }

   public int getMaxRating() {
      return maxRating;
   }

   public boolean isEditable() {
      return editable;
   }

   @Override
   public void onClick(View view) {
      // The child index is zero-based, so tapping the third star sets rating 3; click listeners
      // exist only on stars built while editable was true.
      int index = indexOfChild(view);
      rating = index + 1;
      update();
      requestLayout();

      if (listener != null) {
         listener.onRatingChanged(rating);
      }
   }

   void setOnRatingChangedListener(OnRatingChangedListener listener) {
      this.listener = listener;
   }

   public interface OnRatingChangedListener {
      public void onRatingChanged(int rating);
   }
}
