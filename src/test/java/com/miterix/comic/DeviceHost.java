package com.miterix.comic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Supplies what a device gives the app and the JVM lacks. Retrofit posts its callbacks to the
 * main thread only on "Dalvik", which must be set before Retrofit first loads.
 */
public class DeviceHost extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        System.setProperty("java.vm.name", "Dalvik");
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Runs the main looper, as a device's main thread would, until the background work of the
     * app (network calls, AsyncTasks, Picasso) has brought about the condition.
     */
    static void runUntil(Condition condition) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }
}
