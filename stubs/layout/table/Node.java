// Stand-in for NativeHTML: the renderer's DOM element as TableLayout, NodeList and ItemList use it.
// Only the members those files call; the renderer that implements it is not part of this app.
package layout.table;

import style.ComputedStyle;

public interface Node {
    NodeList getChildren();

    ComputedStyle getComputedStyle();

    /** The attribute's text, or null when it is not set. */
    String getAttribute(String name);
}
