/*
 * Each accepted value is clamped and then remembered clamped, so a run of spikes can only drag the
 * mean by noise per step. Samples older than maxAge are dropped before the mean is taken, and
 * after adding, the window keeps only the newest windowSize samples.
 */
package com.tallano.location.toolkit.filter;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Limits a noisy quantity (speed, acceleration): a value is held within noise of the mean of the
 * last windowSize values that are at most maxAge seconds old.
 */
public class NoiseFilter {
    private final double noise;
    private final int windowSize;
    private final double maxAge;
    private final Deque<double[]> samples = new ArrayDeque<>();

    public NoiseFilter(double noise, int windowSize, double maxAge) {
        this.noise = noise;
        this.windowSize = windowSize;
        this.maxAge = maxAge;
    }

    double filter(double value, double time) {
        // Only the head is checked, which relies on times arriving in increasing order.
        while (!samples.isEmpty() && time - samples.peekFirst()[0] > maxAge) {
            samples.pollFirst();
        }
        if (!samples.isEmpty()) {
            double mean = 0;
            for (double[] s : samples) {
                mean += s[1];
            }
            mean /= samples.size();
            // Example: stored 10 and 12 give a mean of 11, so with noise 2 a value of 20 becomes
            // 13. With no samples the value is kept unchanged.
            value = Math.max(mean - noise, Math.min(mean + noise, value));
        }
        samples.addLast(new double[]{time, value});
        // A windowSize of 0 or below still keeps one sample.
        while (samples.size() > Math.max(1, windowSize)) {
            samples.pollFirst();
        }
        return value;
    }

    void reset() {
        samples.clear();
    }
}
