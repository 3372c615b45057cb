/*
 * Mutable holder of public fields, including an Axis and a raw HashMap, with no behaviour of its
 * own.
 */
package app.chart;

import java.util.HashMap;

public final class ChartState {

    public float scale;
    public Axis axis;
    public float offset;
    public int count;
    public float zoom;
    public HashMap cache;
    public float padding;
}
