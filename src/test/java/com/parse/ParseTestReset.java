/*
 * Static hooks into Parse internals, placed in the com.parse package so they can reach members
 * that are not visible outside it.
 */
package com.parse;

/**
 * The Parse SDK keeps its setup in statics that outlive one test's application; this undoes it so
 * the next test's application can initialise Parse again.
 */
public class ParseTestReset {

    public static void reset() {
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
        Parse.eventuallyQueue = null;
    }

    /** How long Parse waits before its first retry of a failed request (1000 ms by default). */
    public static void setRetryDelay(long millis) {
        ParseRequest.setDefaultInitialRetryDelay(millis);
    }
}
