// Stand-in for the jsoup-internal predicate that tests nodes against a query under one root.
// mode 0 offers elements, mode 1 every node; this DOM stand-in has one kind of node, so both test
// the query alike.
package select;

import java.util.function.Predicate;

import dom.Node;

public class NodeMatcher implements Predicate {
    private final NodeQuery query;
    private final Node root;

    public NodeMatcher(NodeQuery query, Node root, int mode) {
        this.query = query;
        this.root = root;
    }

    @Override
    public boolean test(Object node) {
        return query.matches(root, (Node) node);
    }
}
