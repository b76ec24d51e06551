/*
 * Stand-in for com.github.yafna.raspberry.grovepi.pi4j.GroveGestureDetector (PAJ7620 gesture sensor driver
 * of the yafna GrovePi library, not served by any registry). In memory: gestures are queued with
 * perform(...) (by a test or a demo) and getGesture() hands them out, waiting up to 100 ms and returning null
 * when none came, as a real sensor poll would.
 */
package com.github.yafna.raspberry.grovepi.pi4j;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.pi4j.context.Context;

public class GroveGestureDetector {

    private static final Logger logger = LogManager.getLogger(GroveGestureDetector.class);

    public enum PAJ7620GestureType {
        UP, DOWN, LEFT, RIGHT, PUSH, PULL, CLOCKWISE, ANTI_CLOCKWISE, WAVE
    }

    private static final LinkedBlockingQueue<PAJ7620GestureType> performed = new LinkedBlockingQueue<>();

    public GroveGestureDetector(Context pi4j) throws IOException {
        if (pi4j == null)
            throw new IOException("No pi4j context");
    }

    /** Queues a gesture as if a hand moved over the sensor (every detector in the JVM sees one sensor). */
    public static void perform(PAJ7620GestureType gesture) {
        performed.add(gesture);
    }

    /** The next gesture, or null if none came within 100 ms. */
    public PAJ7620GestureType getGesture() throws InterruptedException {
        PAJ7620GestureType g = performed.poll(100, TimeUnit.MILLISECONDS);
        if (g != null)
            logger.info("Gesture detected: {}", g);
        return g;
    }
}
