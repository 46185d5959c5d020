/*
 * Logs the time between start() and stop(label), read from SystemClock.elapsedRealtime, which
 * keeps counting through deep sleep and ignores wall-clock changes.
 */
package app.util;

import android.os.SystemClock;
import android.util.Log;

/**
 * Measures how long an operation takes: start() before it, stop(label) after it.
 */
public class OperationTimer {

    /**
     * Stays zero until start() runs, so stop() without start() logs the whole time since boot.
     */
    private long startTime;

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Logs, for example, "saveDraw: 42 ms".
     */
    public void stop(String label) {
        Log.d("OperationTimer", label + ": " + (SystemClock.elapsedRealtime() - startTime) + " ms");
    }
}
