/*
 * Applies one reader setting or navigation step chosen from a submenu. The action code selects
 * what to change, and value carries the chosen speed, theme, percentage, chapter, list start,
 * spacing or font size. Most codes store the value on ReaderActivity, then reapply layout, theme
 * or text flow so the page shows the change at once.
 */
package app.reader;

import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import app.util.math.AppUtilsKt;
import top.valdera.watch.ReaderActivity;

public final class ReaderSettingAction implements kotlin.jvm.functions.Function0 {
    public final int action;
    public final ReaderActivity activity;
    public final int value;

    public ReaderSettingAction(ReaderActivity activity, int value, int action) {
        this.action = action;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        ReaderActivity reader = this.activity;
        int value = this.value;
        switch (action) {
            case 0:
                reader.autoScrollSpeed = value;
                reader.applyLayout();
                reader.hideOverlay();
                boolean altered;
                altered = true;
                reader.autoScrolling = altered;
                // Posting autoScrollRunnable to mainHandler starts scrolling as soon as the
                // overlay has closed.
                reader.mainHandler.post(reader.autoScrollRunnable);
                return unit;
            case 1:
                reader.themeIndex = value;
                reader.applyTheme();
                reader.applyLayout();
                reader.hideOverlay();
                return unit;
            case 2:
                int i = ReaderActivity.DEFAULT_FLAG;
                Regex pattern = ChapterPattern.CHAPTER_PATTERN;
                int total = reader.currentChapter.optInt("totalCharacters");
                int offset2 = 0;
                if (total > 0) {
                    // The product is computed as a long, so total times 100 cannot overflow int,
                    // and the offset is capped at the last character. With 15000 characters, 50
                    // gives 7500 and a segment start of 6000. 100 gives 15000, capped to 14999,
                    // with a segment start of 12000. A chapter with no total stays at offset 0.
                    offset2 = (int) ((long) total * AppUtilsKt.coerceIn(value, 0, 100) / 100L);
                    int range2 = total - 1;
                    if (offset2 > range2) {
                        offset2 = range2;
                    }
                }

                // Segments start at multiples of 6000 characters
                int offset3 = offset2 / 6000 * 6000;
                reader.hideOverlay();
                int chapter = reader.currentChapter.optInt("chapter");
                ReaderActivity.startLoad(reader, chapter, offset3, offset2, 24);
                return unit;
            case 3:
                int j = ReaderActivity.DEFAULT_FLAG;
                reader.hideOverlay();
                ReaderActivity.startLoad(reader, value, 0, 0, 30);
                return unit;
            case 4:
                int k = ReaderActivity.DEFAULT_FLAG;
                int pageSize = 30;
                // Chapter list pages hold 30 entries. Stepping back from 20 floors at 0 rather
                // than going negative, while stepping forward in code 5 has no upper bound here.
                int value2 = value - pageSize;
                reader.showChapterList(value2 >= 0 ? value2 : 0);
                return unit;
            case 5:
                int l = ReaderActivity.DEFAULT_FLAG;
                reader.showChapterList(value + 30);
                return unit;
            case 6:
                reader.lineSpacing = value;
                TextView text = reader.text;
                if (text == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("text");
                    throw null;
                }

                float elevation = 1.0F;
                // Adds the value, converted through dp, as extra space between lines with a
                // multiplier of 1.0, then reflows the text.
                text.setLineSpacing(reader.dp(value), elevation);

                reader.reflowText();

                return unit;
            default:
                reader.fontSize = value;
                TextView text2 = reader.text;
                if (text2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("text");
                    throw null;
                }
                // setTextSize(float) takes scaled pixels, so the value acts as an sp size; the
                // page is then reflowed.
                text2.setTextSize(value);
                reader.reflowText();
                return unit;
        }
    }
}
