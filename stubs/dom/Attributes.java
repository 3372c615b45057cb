// Stand-in for a jsoup-internal attribute list, as AppUtilsKt.setAttributeSpan uses it.
package dom;

public interface Attributes {
    /** The index of the attribute named key, or -1 when it is absent. */
    int indexOfKey(String key);

    /** The source spans kept under "/jsoup.spans", or null before any was stored. */
    SpanData getSpanData();

    /** Keeps value as a user object under key. */
    void setObject(Object value, String key);
}
