// Stand-in for a jsoup-internal DOM node (the renamed helpers in AppUtilsKt take it); jsoup's public
// org.jsoup.nodes.Node has no getDocumentInfo(). Only what those helpers and NodeIterator call.
package dom;

import java.util.List;

public interface Node {
    /** The owning document's info, or null for a node outside any document. */
    DocumentInfo getDocumentInfo();

    /** The direct children, in document order. */
    List childNodes();
}
