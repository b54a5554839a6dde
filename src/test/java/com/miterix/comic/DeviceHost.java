package com.miterix.comic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Supplies what a device gives the app and the JVM lacks, and runs the stand-in web service
 * (stubs/ComicService.java) in its own JVM for the whole test run. Retrofit posts its callbacks to
 * the main thread only on "Dalvik", which must be set before Retrofit first loads.
 */
public class DeviceHost extends RunListener {

    /** The stand-in's data folder; the surefire argLine points the JVM at its hosts and truststore. */
    static final File STUB = new File(System.getProperty("stub.dir", "target/stub"));
    static final File CONTENT = new File(STUB, "content");
    private Process service;

    @Override
    public void testRunStarted(Description description) throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        STUB.mkdirs();
        service = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/ComicService.java", CONTENT.getPath(), STUB.getPath())
                .redirectErrorStream(true).redirectOutput(new File(STUB, "service.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(service::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (!Files.readString(new File(STUB, "service.log").toPath()).contains("listening")) {
            if (!service.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("the stand-in web service did not start: see " + STUB + "/service.log");
            }
            Thread.sleep(100);
        }
    }

    @Override
    public void testRunFinished(Result result) {
        service.destroy();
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
