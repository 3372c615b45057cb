/*
 * Declares two methods that each take a Box plus numeric arguments and return a float.
 */
package app.chart;

import box.Box;

public interface PointMapper {

    float mapX(Box box, float f, float f2, float f3, boolean z);

    float mapY(Box box, int i, float f);
}
