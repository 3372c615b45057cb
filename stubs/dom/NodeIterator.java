// Stand-in for a jsoup-internal node iterator, as AppUtilsKt.streamOf uses it: walks a node and its
// descendants depth first, in document order, returning those of the given class.
package dom;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class NodeIterator implements Iterator {
    private final Class type;
    private final ArrayDeque<Node> pending = new ArrayDeque<>();
    private Node next;

    public NodeIterator(Node start, Class type) {
        this.type = type;
        pending.push(start);
        advance();
    }

    private void advance() {
        next = null;
        while (next == null && !pending.isEmpty()) {
            Node node = pending.pop();
            List children = node.childNodes();
            for (int i = children.size() - 1; i >= 0; i--) {
                pending.push((Node) children.get(i));
            }
            if (type.isInstance(node)) {
                next = node;
            }
        }
    }

    @Override
    public boolean hasNext() {
        return next != null;
    }

    @Override
    public Object next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        Node current = next;
        advance();
        return current;
    }
}
