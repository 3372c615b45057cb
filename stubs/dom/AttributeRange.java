// Stand-in for a jsoup-internal record of where one attribute sits in the parsed source: the name and
// value offsets, and the source they are counted in (-1 when not tracked).
package dom;

import source.SourceRef;

public class AttributeRange {
    public int nameStart = -1;
    public int nameEnd = -1;
    public int valueStart = -1;
    public int valueEnd = -1;
    public SourceRef source = ParseSources.NONE;
}
