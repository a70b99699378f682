/*
 * Drives Tracer through three start/stop pairs on Robolectric's main looper and checks that it
 * writes one log line only after its delay has fully run out after the last stop. Once that line
 * is written, its count and elapsed time are back to 0.
 */
package com.landevio.simplepatterns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TracerTest {

    @Test
    public void logsTheCountOnceDrawsPauseThenStartsAgain() {
        Tracer tracer = new Tracer();
        for (int i = 0; i < 3; i++) {
            tracer.start();
            tracer.stop();
            // Each idle stops one millisecond short of the delay and is followed by a new start,
            // yet nothing is logged. So the log waits a full delay after the latest stop, and one
            // more millisecond then completes it.
            ShadowLooper.idleMainLooper(tracer.delay - 1, TimeUnit.MILLISECONDS);
        }
        assertTrue(ShadowLog.getLogsForTag("Tracer").isEmpty());

        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(1, ShadowLog.getLogsForTag("Tracer").size());
        assertTrue(ShadowLog.getLogsForTag("Tracer").get(0).msg.startsWith("count=3 - avg="));
        assertEquals(0, tracer.count);
        assertEquals(0, tracer.elapsed);
    }
}
