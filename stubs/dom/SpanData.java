// Stand-in for the jsoup-internal span table of one attribute list: four source offsets per
// attribute, all counted in one source.
package dom;

import source.SourceRef;

public class SpanData {
    public SourceRef source = ParseSources.NONE;
    public int[] spans = new int[0];
}
