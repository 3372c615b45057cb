// Stand-in for a jsoup-internal document record: carries the parse settings that
// AppUtilsKt.documentOf reads.
package dom;

import config.Settings;

public class DocumentInfo {
    public Settings settings;

    public DocumentInfo(Settings settings) {
        this.settings = settings;
    }
}
