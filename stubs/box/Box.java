// Stand-in for NativeHTML: the renderer's box type (a laid-out element), which NativeHTML does not
// ship on Maven Central. Only the type is needed; its members come from app.chart.Axis.
package box;

import app.chart.Axis;

public interface Box extends Axis {
}
