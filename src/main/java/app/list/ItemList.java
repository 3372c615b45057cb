/*
 * Adapts an untyped ArrayList to the NodeList interface, so entries are read back as Node through
 * item and counted through getLength.
 */
package app.list;

import java.util.ArrayList;

import layout.table.Node;
import layout.table.NodeList;

public final class ItemList extends ArrayList implements NodeList {

    public ItemList(final int initialCapacity) {
        super(initialCapacity);
    }

    public ItemList() {
        super();
    }

    public final boolean isInvalid() {
        return size() < 0;
    }

    @Override
    public final Node item(final int index) {
        // get throws IndexOutOfBoundsException for an index outside 0 to size minus 1, and the
        // cast throws ClassCastException when the stored element is not a Node.
        Object property = get(index);
        return (Node) property;
    }

    @Override
    public final int getLength() {
        return size();
    }

}
