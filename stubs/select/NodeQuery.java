// Stand-in for a jsoup-internal selector query, as AppUtilsKt.collectMatching and findFirstMatching
// use it.
package select;

import dom.Node;

public interface NodeQuery {
    /** True when the query also matches nodes that are not elements. */
    boolean isNegated();

    /** Clears any state kept between matches. */
    void prepare();

    /** Whether node, inside the tree under root, matches. */
    boolean matches(Node root, Node node);
}
