/*
 * Measures wall-clock intervals with System.nanoTime for a named topic. Each elapsed call returns
 * the time since construction or since the previous call and restarts the interval, and
 * printElapsed logs it as seconds with nine decimals, so 1234567890 ns prints "1.234567890".
 */
package com.brisalio.util;

public class Profiler {
    public Profiler(String topic) {
        this.topic = topic;
    }

    public long elapsed() {
        final long toTime = System.nanoTime();
        final long elapsed = (toTime - fromTime);
        fromTime = toTime;
        return elapsed;
    }

    public void printElapsed(String job) {
        final long elapsed = elapsed();

        final long e_seconds = elapsed / 1000000000;
        final long e_nanoseconds = elapsed - (e_seconds * 1000000000);

        final String time = String.format("%d.%09d", e_seconds, e_nanoseconds);
        Debug.print(String.format("PROFILER: %11ss for [%s] %s", time, topic, job));
    }

    private final String topic;
    private long fromTime = System.nanoTime();
}
