/*
 * Applies a pagination result from PageLayouter on the UI thread. The result is either a list of
 * page start offsets or a kotlin Result.Failure. A result is dropped if the activity is destroyed
 * or loadSerial has moved past the generation it was computed for. On success it stores the starts
 * and opens the matching page; on failure it shows a toast.
 */
package app.reader;

import java.io.Serializable;
import java.util.List;
import java.util.ListIterator;

import top.valdera.watch.ReaderActivity;

import app.util.math.AppUtilsKt;


public final class PageApplier
implements Runnable {
    public final ReaderActivity activity;
    public final int generation;
    public final Serializable result;
    public final int offset;
    public final int limit;

    public PageApplier(ReaderActivity readerActivity, int n, Serializable serializable, int n2, int n3) {
        this.activity = readerActivity;
        this.generation = n;
        this.result = serializable;
        this.offset = n2;
        this.limit = n3;
    }

    @Override
    public final void run() {
        int n = ReaderActivity.DEFAULT_FLAG;
        ReaderActivity readerActivity = this.activity;
        if (readerActivity.isDestroyed()) return;
        n = readerActivity.loadSerial;
        // A newer load bumps loadSerial, so an older layout finishing late cannot overwrite the
        // current pages.
        if (this.generation != n) return;
        n = 0;
        // loading is cleared for both success and failure before either path runs.
        readerActivity.loading = false;
        Serializable serializable = this.result;
        if (!(serializable instanceof kotlin.Result.Failure)) {
            List list = (List)serializable;
            readerActivity.pageStarts = list;
            ListIterator listIterator = list.listIterator(list.size());
            // Last page that starts at or before the target position
            while (listIterator.hasPrevious()) {
                // Scans backwards for the last start whose value plus offset does not exceed
                // limit. Example: starts [0, 400, 820], offset 1000 and limit 1500. 820 gives 1820
                // and is skipped, 400 gives 1400 and matches. nextIndex() right after previous()
                // is that element's index, 1.
                if (((Number)listIterator.previous()).intValue() + this.offset > this.limit) continue;
                n = listIterator.nextIndex();
                break;
            }
            // If no start matches, n keeps its earlier 0, so the first page is shown.
            n = n >= 0 ? n : 0;
            readerActivity.pageIndex = n;
            readerActivity.showPage();
        }
        // Only a result for which exceptionOrNull returns a throwable reaches the toast.
        if (AppUtilsKt.exceptionOrNull(serializable) == null) return;
        readerActivity.showToast("排版失败，请减小字号后重试");
    }
}
