/*
 * Draws two horizontal bars inside a grey strip, one per count, each as wide as that count's share
 * of the total, with a number label for each bar. The constructors build the four child views once
 * in init(). Every setter, and update(int, int, int), stores the value and posts the same layout
 * pass. That pass resizes both bars and decides, label by label, whether the number fits inside
 * its bar in white or sits beside it in the bar's colour. All state lives in the three count
 * fields, which are read only when the posted work runs on the UI thread.
 */
package com.welverix.truckerpath.utils.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welverix.truckerpath.R;

/**
 * Horizontal bar chart. The open and closed lines grow from the left and right edges, and each is
 * labelled with its count.
 */
public class HistogramView extends RelativeLayout {

   private View openLine;
   private View closedLine;
   private TextView openCountTextView;
   private TextView closedCountTextView;

   private int openCount;
   private int closedCount;
   /**
    * allCount is the divisor for both bars, so open and closed are each drawn as a share of it,
    * not as a share of their sum.
    */
   private int allCount;

   public HistogramView(Context context) {
      super(context);
      init();
   }

   public HistogramView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   public HistogramView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init();
   }

   private void init() {
      openLine = new View(getContext());
      openLine.setId(ViewUtils.generateViewId());
      openLine.setBackgroundColor(getResources().getColor(R.color.green_light));
      // Width 1 is only a starting value; update() replaces it with a width scaled to the counts.
      RelativeLayout.LayoutParams openLineLp = new RelativeLayout.LayoutParams(1, RelativeLayout.LayoutParams.MATCH_PARENT);
      openLineLp.addRule(RelativeLayout.CENTER_VERTICAL);
      openLine.setLayoutParams(openLineLp);

      closedLine = new View(getContext());
      closedLine.setId(ViewUtils.generateViewId());
      closedLine.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
      RelativeLayout.LayoutParams closedLineLp = new RelativeLayout.LayoutParams(1, RelativeLayout.LayoutParams.MATCH_PARENT);
      // Anchored right, so the closed line grows leftward from the right edge.
      closedLineLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      closedLineLp.addRule(RelativeLayout.CENTER_VERTICAL);
      closedLine.setLayoutParams(closedLineLp);

      openCountTextView = new TextView(getContext());
      openCountTextView.setGravity(Gravity.CENTER);
      openCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
      openCountTextView.setTypeface(openCountTextView.getTypeface(), Typeface.BOLD);
      // Each label starts pinned to its side; update() keeps that rule and changes only the margin
      // and the colour.
      RelativeLayout.LayoutParams openCountTextViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      openCountTextViewLp.addRule(RelativeLayout.CENTER_VERTICAL);
      openCountTextViewLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      openCountTextView.setLayoutParams(openCountTextViewLp);

      closedCountTextView = new TextView(getContext());
      closedCountTextView.setGravity(Gravity.CENTER);
      closedCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
      closedCountTextView.setTypeface(closedCountTextView.getTypeface(), Typeface.BOLD);
      RelativeLayout.LayoutParams closedCountTextViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      closedCountTextViewLp.addRule(RelativeLayout.CENTER_VERTICAL);
      closedCountTextViewLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      closedCountTextView.setLayoutParams(closedCountTextViewLp);

      // Children draw in the order they are added. The labels come last, so a label placed inside
      // its bar is drawn over it rather than hidden.
      addView(openLine);
      addView(closedLine);
      addView(openCountTextView);
      addView(closedCountTextView);

      setBackgroundColor(getResources().getColor(R.color.histogram_grey));

      // Runs once so both labels show 0 before any count is set.
      update();
   }

   public void setOpenCount(int openCount) {
      this.openCount = openCount;
      update();
   }

   public void setClosedCount(int closedCount) {
      this.closedCount = closedCount;
      update();
   }

   public void setAllCount(int allCount) {
      this.allCount = allCount;
      update();
   }

   public int getOpenCount() {
      return openCount;
   }

   /**
    * Returns the total, the same value getAllOpenCount returns; neither is a per-side figure.
    */
   public int getAllClosedCount() {
      return allCount;
   }

   public int getClosedCount() {
      return closedCount;
   }

   public int getAllOpenCount() {
      return allCount;
   }

   /**
    * The work is posted so it runs after measurement; before that getMeasuredWidth() is 0 and both
    * lines would get no width. Each posted runnable reads the fields when it runs, not when it was
    * posted.
    */
   private void update() {

      // post() queues the runnable on the view's message queue. Before the view is attached it is
      // held until attachment, so counts set early are still drawn.
      post(new Runnable() {
         @Override
         public void run() {
            openCountTextView.setText(String.valueOf(openCount));
            closedCountTextView.setText(String.valueOf(closedCount));

            float allCountLocal = allCount + 0.0f; // prevent int division

            // With a zero total the divisor becomes 1, so each width is the view width times the
            // count. Any count above 1 is then wider than the view.
            if (allCountLocal == 0) {
               allCountLocal = 1.0f;
            }

            // Example: measured width 300, open 2, all 3 gives 300 × 2/3 = 200 px.
            int openWidth = (int) (getMeasuredWidth() * (openCount / allCountLocal));
            // Handing the params back through setLayoutParams requests a new layout; changing the
            // width field alone would not.
            RelativeLayout.LayoutParams openLineLp = (RelativeLayout.LayoutParams) openLine.getLayoutParams();
            openLineLp.width = openWidth;
            openLine.setLayoutParams(openLineLp);

            // Example: measured width 300, closed 1, all 3 gives 100 px, anchored right, so the
            // bar covers x 200 to 300. If open plus closed exceed the total, the two bars overlap.
            int closedWidth = (int) (getMeasuredWidth() * (closedCount / allCountLocal));
            RelativeLayout.LayoutParams closedLineLp = (RelativeLayout.LayoutParams) closedLine.getLayoutParams();
            closedLineLp.width = closedWidth;
            closedLine.setLayoutParams(closedLineLp);

            // The 5 dp gap between a label and the line end or view edge.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics());

            // One Rect serves both measurements; getTextBounds overwrites it each time.
            Rect bounds = new Rect();
            Paint textPaint = openCountTextView.getPaint();
            // Measures the glyphs only, not the TextView's padding; the fit test below uses this
            // width.
            textPaint.getTextBounds(String.valueOf(openCount), 0, String.valueOf(openCount).length(), bounds);
            int openCountTextViewWidth = bounds.width();

            // Both labels share text size and style, so the same digits measure the same width
            // with either paint.
            textPaint = closedCountTextView.getPaint();
            textPaint.getTextBounds(String.valueOf(closedCount), 0, String.valueOf(closedCount).length(), bounds);
            int closedCountTextViewWidth = bounds.width();

            // The label fits inside the line when the line is wider than the text plus one margin
            // on each side; it is then drawn in white over the line.
            if (openWidth > (margin * 2 + openCountTextViewWidth)) {
               // Example: with a 10 px margin and a 14 px label, the open bar needs more than 34
               // px; at exactly 34 px the label goes outside instead.
               openCountTextView.setTextColor(getResources().getColor(android.R.color.white));
               RelativeLayout.LayoutParams openCountTextViewLp = (RelativeLayout.LayoutParams) openCountTextView.getLayoutParams();
               openCountTextViewLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
               openCountTextViewLp.leftMargin = margin;
               openCountTextView.setLayoutParams(openCountTextViewLp);
            } else {
               // Otherwise the label sits just past the line's end in the line's colour. With a 20
               // px line and a 15 px margin it starts 35 px from the left.
               openCountTextView.setTextColor(getResources().getColor(R.color.green_light));
               RelativeLayout.LayoutParams openCountTextViewLp = (RelativeLayout.LayoutParams) openCountTextView.getLayoutParams();
               openCountTextViewLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
               openCountTextViewLp.leftMargin = margin + openWidth;
               openCountTextView.setLayoutParams(openCountTextViewLp);
            }

            // The closed label mirrors the open one from the right: a 100 px bar, a 10 px margin
            // and a 20 px label give 100 > 40, so the label is white and 10 px in from the right
            // edge.
            if (closedWidth > (margin * 2 + closedCountTextViewWidth)) {
               closedCountTextView.setTextColor(getResources().getColor(android.R.color.white));
               RelativeLayout.LayoutParams closedCountTextViewLp = (RelativeLayout.LayoutParams) closedCountTextView.getLayoutParams();
               closedCountTextViewLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
               closedCountTextViewLp.rightMargin = margin;
               closedCountTextView.setLayoutParams(closedCountTextViewLp);
            } else {
               // Here rightMargin is margin plus closedWidth, which puts the label just left of
               // the bar's inner end; with closed 0 it sits one margin from the right edge.
               closedCountTextView.setTextColor(getResources().getColor(android.R.color.holo_red_light));
               RelativeLayout.LayoutParams closedCountTextViewLp = (RelativeLayout.LayoutParams) closedCountTextView.getLayoutParams();
               closedCountTextViewLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
               closedCountTextViewLp.rightMargin = margin + closedWidth;
               closedCountTextView.setLayoutParams(closedCountTextViewLp);
            }
         }
      });
   }

   /**
    * Sets all three values before a single posted update; the setters post one update each.
    */
   public void update(int openCount, int closedCount, int allCount) {
      // The order of these assignments does not matter, because nothing reads the fields until the
      // posted run.
      this.openCount = openCount;
      this.allCount = allCount;
      this.closedCount = closedCount;
      update();
   }
}
