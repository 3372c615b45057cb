/*
 * Declares a Node subtype whose operations set a scale and bounds and return float offsets and
 * ratios; only the signatures are given here.
 */
package app.chart;

import layout.table.Node;

public interface Axis extends Node {

    void setScale(float value, float value2);

    float getOffset(int i, float f);

    float getRatio(float equals);

    void setBounds(float canWrapAt, float boxSize, float f3, float f4, float minScale);
}
