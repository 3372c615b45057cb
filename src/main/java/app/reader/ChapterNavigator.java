/*
 * Runs one of two chapter navigation steps on a ReaderActivity, reading the chapter number from a
 * JSONObject captured at construction. Kind 0 hides the overlay and loads the chapter in
 * chapter_index. Any other kind opens the chapter list at nextChapter.
 */
package app.reader;

import org.json.JSONObject;

import top.valdera.watch.ReaderActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;


public final class ChapterNavigator
implements Function0 {
    public final int kind;
    public final ReaderActivity activity;
    public final JSONObject params;

    public ChapterNavigator(ReaderActivity readerActivity, JSONObject jSONObject, int n) {
        this.kind = n;
        this.activity = readerActivity;
        this.params = jSONObject;
    }

    @Override
    public final Object invoke() {
        try {
            int n = this.kind;
            Unit unit = Unit.INSTANCE;
            ReaderActivity readerActivity = this.activity;
            JSONObject jSONObject = this.params;
            switch (n) {
                default: {
                    n = ReaderActivity.DEFAULT_FLAG;
                    // getInt throws if nextChapter is missing or not numeric, and the exception
                    // escapes through sneakyThrow.
                    readerActivity.showChapterList(jSONObject.getInt("nextChapter"));
                    return unit;
                }
                // Kind 0 falls out of the switch and runs the load path below.
                case 0: 
            }
            n = ReaderActivity.DEFAULT_FLAG;
            readerActivity.hideOverlay();
            // The chapter comes from chapter_index; the remaining arguments are fixed values
            // passed to startLoad.
            ReaderActivity.startLoad(readerActivity, jSONObject.getInt("chapter_index"), 0, 0, 30);
            return unit;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op, so the caught throwable is rethrown as it is.
        throw (T) thrown;
    }
}
