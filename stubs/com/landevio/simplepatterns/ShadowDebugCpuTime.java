/*
 * Gives tests under Robolectric a thread CPU clock that actually advances.
 */
package com.landevio.simplepatterns;

import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

import java.lang.management.ManagementFactory;

/**
 * Stand-in for Android's thread CPU clock, which Robolectric answers with 0: a shadow of
 * android.os.Debug whose threadCpuTimeNanos is the JVM's CPU time of the current thread. Its other
 * calls stay Robolectric's. Registered in robolectric.properties.
 */
@Implements(Debug.class)
public class ShadowDebugCpuTime extends ShadowDebug {

    @Implementation
    protected static long threadCpuTimeNanos() {
        return ManagementFactory.getThreadMXBean().getCurrentThreadCpuTime();
    }
}
