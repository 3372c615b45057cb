/*
 * Click listener that runs one of three actions on a ReaderActivity, chosen by an action code
 * fixed at construction. Code 0 and the default path both cancel auto-scroll first. The default
 * path loads the next part of the current chapter when a nextOffset is present and otherwise falls
 * back to nextChapter.
 */
package app.reader;

import android.view.View;

import top.valdera.watch.ReaderActivity;

public final class ReaderClickListener implements android.view.View.OnClickListener {
    public final ReaderActivity reader;
    public final int action;


    @Override
    public final void onClick(View v) {
        // Action 0 jumps to the next chapter, action 1 calls refreshButtons, any other value continues
        // the current chapter.
        switch (action) {
            case 0:
                ReaderActivity rd = this.reader;
                int i = ReaderActivity.DEFAULT_FLAG;
                rd.cancelAutoScroll();
                rd.nextChapter();
                return;

            case 1:
                ReaderActivity rd2 = this.reader;
                int i2 = ReaderActivity.DEFAULT_FLAG;
                rd2.refreshButtons();
                return;
            default:
                ReaderActivity rd3 = this.reader;
                int i3 = ReaderActivity.DEFAULT_FLAG;
                rd3.cancelAutoScroll();
                // isNull is true when the key is missing or holds JSON null, so a chapter without
                // nextOffset goes to nextChapter.
                if (!rd3.currentChapter.isNull("nextOffset")) {
                    int chapter = rd3.currentChapter.optInt("chapter");
                    // startLoad gets the activity, the chapter number, the offset and the extra
                    // values 0 and 12, the same arguments ReaderScrollListener passes.
                    ReaderActivity.startLoad(rd3, chapter, rd3.currentChapter.optInt("nextOffset"), 0, 12);
                    return;
                } else {
                    rd3.nextChapter();
                }
        }
    }

    public ReaderClickListener(ReaderActivity rd, int index) {
        this.action = index;
        this.reader = rd;
    }
}
