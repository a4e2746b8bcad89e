// Stand-in for a Firebase Performance trace: start and stop record nothing.
package com.google.firebase.perf.metrics;

public class Trace {

    public void start() {
    }

    public void stop() {
    }
}
