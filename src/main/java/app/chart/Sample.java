/*
 * Mutable holder for a single public float value, with no behaviour.
 */
package app.chart;

public final class Sample {
    public float value;
}
