// Stand-in for the jsoup-internal supplier of empty result lists used when collecting matches.
package select;

import java.util.function.Supplier;

public class NodeListFactory implements Supplier {
    public NodeListFactory(int kind) {
    }

    @Override
    public Object get() {
        return new NodeList();
    }
}
