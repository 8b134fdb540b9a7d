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
}
