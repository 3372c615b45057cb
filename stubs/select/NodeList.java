// Stand-in for the jsoup-internal list of matched nodes that AppUtilsKt.collectMatching returns.
package select;

import java.util.ArrayList;

public class NodeList extends ArrayList {
}
