/*
 * Turns a past Date into a coarse, readable phrase for the time elapsed up to now, or returns null
 * for a null date.
 */
package com.welverix.truckerpath.utils.view;

import java.util.Date;

public class DateUtils {

   public static String getTimeSpentSinceDate(Date date) {

      if (date == null) {
         return null;
      }

      // Each unit is floor-divided from the one before, so 90 minutes gives diffHours 1 and "1
      // hour(s) ago."; a future date makes diff negative and lands in "just now."
      long diff = System.currentTimeMillis() - date.getTime();
      long diffSeconds = diff / 1000;
      long diffMinutes = diffSeconds / 60;
      long diffHours = diffMinutes / 60;
      long diffDays = diffHours / 24;
      long diffYears = diffDays / 365;

      String result = null;
      if (diffMinutes < 1) {
         result = "just now.";
      } else if (diffHours < 1) {
         result = diffMinutes + " minute(s) ago.";
      } else if (diffDays < 1) {
         result = diffHours + " hour(s) ago.";
      } else if (diffYears < 1) {
         result = diffDays + " day(s) ago.";
      } else {
         result = diffYears + " year(s) ago.";
      }

      return result;
   }
}
