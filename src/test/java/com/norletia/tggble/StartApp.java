package com.norletia.tggble;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The README's start: runs StartAppScreen under Robolectric outside of `mvn test`. */
public class StartApp {
    /**
     * Exit status is 0 only when every test in StartAppScreen passed. Each failure's stack trace
     * goes to stderr before the exit.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartAppScreen.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1); // Robolectric's main thread is not a daemon
    }
}
