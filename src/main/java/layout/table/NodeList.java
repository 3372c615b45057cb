/*
 * Indexed node sequence; DEFAULT holds a shared layout with mode 0.
 */
package layout.table;

public interface NodeList {
    TableLayout DEFAULT = new TableLayout(0);

    Node item(int i);

    int getLength();
}
