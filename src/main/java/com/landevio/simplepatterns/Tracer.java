/*
 * Sums thread CPU time between paired start and stop calls. Once stops pause for delay ms, it logs
 * the call count and average in ms, then resets both.
 */
package com.landevio.simplepatterns;

import android.os.Debug;
import android.os.Handler;
import android.util.Log;

import java.util.Locale;

public class Tracer {

    final Handler mHandler = new Handler();
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // This runs only after stop, so count is at least one. For example, 6,000,000 ns over
            // 3 calls logs 2.000ms.
            Log.i("Tracer", String.format(
                    Locale.US,
                    "count=%d - avg=%.3fms",
                    count,
                    (float) elapsed / count / 1e6f
            ));
            elapsed = 0;
            count = 0;
        }
    };

    long start;
    long elapsed = 0;
    int count = 0;

    int delay = 2000;

    Tracer() {}

    Tracer(int delay) {
        assert delay > 0;
        this.delay = delay;
    }

    void start() {
        start = Debug.threadCpuTimeNanos();
    }

    void stop() {
        elapsed += Debug.threadCpuTimeNanos() - start;
        count++;
        mHandler.removeCallbacks(mRunnable);
        // Reposting on every stop delays the report, so it fires only after a quiet gap.
        mHandler.postDelayed(mRunnable, delay);
    }

}
