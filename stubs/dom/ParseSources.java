// Stand-in for jsoup-internal source constants: NONE marks spans that belong to no source yet.
package dom;

import source.SourceRef;

public final class ParseSources {
    public static final SourceRef NONE = new SourceRef();

    private ParseSources() {
    }
}
