/*
 * Holds the views of one watch page together as a value: a scroll container, its body layout, a
 * status line, and optional clock, next-lesson, progress and home-time views. equals, hashCode and
 * toString all cover the same seven fields, so two instances are equal only when each pair of
 * fields is equal.
 */
package app.reader;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

public final class PageView {
    public final ScrollView scroll;
    public final LinearLayout body;
    public final TextView clock;
    public final TextView status;
    public final TextView nextLesson;
    public final ProgressBar lessonProgress;
    public final TextView homeTime;

    /**
     * scroll, body and status are checked non-null here. clock, nextLesson, lessonProgress and
     * homeTime are not checked and may be null.
     */
    public PageView(ScrollView scroll, LinearLayout body, TextView clock, TextView status, TextView nextLesson, ProgressBar lessonProgress, TextView homeTime) {
        Intrinsics.checkNotNullParameter(scroll, "scroll");
        Intrinsics.checkNotNullParameter(body, "body");
        Intrinsics.checkNotNullParameter(status, "status");
        this.scroll = scroll;
        this.body = body;
        this.clock = clock;
        this.status = status;
        this.nextLesson = nextLesson;
        this.lessonProgress = lessonProgress;
        this.homeTime = homeTime;
    }

    /**
     * Compares fields in declaration order with Intrinsics.areEqual, which treats two nulls as
     * equal, and returns false at the first mismatch.
     */
    @Override
    public final boolean equals(Object other) {
        boolean result = true;
        if (this == other) {
            return result;
        }

        if (!(other instanceof PageView)) {
            return false;
        }

        PageView pageView = (PageView) other;
        ScrollView scrollView = pageView.scroll;
        if (!Intrinsics.areEqual(this.scroll, scrollView)) {
            return false;
        }

        LinearLayout linearLayout = pageView.body;
        if (!Intrinsics.areEqual(this.body, linearLayout)) {
            return false;
        }

        TextView textView = pageView.clock;
        if (!Intrinsics.areEqual(this.clock, textView)) {
            return false;
        }

        textView = pageView.status;
        if (!Intrinsics.areEqual(this.status, textView)) {
            return false;
        }

        textView = pageView.nextLesson;
        if (!Intrinsics.areEqual(this.nextLesson, textView)) {
            return false;
        }

        ProgressBar progressBar = pageView.lessonProgress;
        if (!Intrinsics.areEqual(this.lessonProgress, progressBar)) {
            return false;
        }

        textView = pageView.homeTime;
        if (!Intrinsics.areEqual(this.homeTime, textView)) {
            return false;
        }

        return result;
    }

    /**
     * Folds the fields in declaration order as h = h * 31 + fieldHash. A null optional view counts
     * as 0: the boxed Integer 0 put in its place hashes to 0, as does the final null check on
     * homeTime. With every optional view null, the result is hash(scroll)*31^6 + hash(body)*31^5 +
     * hash(status)*31^3, wrapping on int overflow.
     */
    @Override
    public final int hashCode() {
        int i1 = this.scroll.hashCode();
        i1 = i1 * 31;

        Object obj = this.body;
        i1 += obj.hashCode();
        i1 = i1 * 31;

        Object obj2 = this.clock;
        if (obj2 == null) {
            obj2 = 0;
        }

        i1 += obj2.hashCode();
        i1 = i1 * 31;

        obj = this.status;
        i1 += obj.hashCode();
        i1 = i1 * 31;

        Object obj3 = this.nextLesson;
        if (obj3 == null) {
            obj3 = 0;
        }

        i1 += obj3.hashCode();
        i1 = i1 * 31;

        Object obj4 = this.lessonProgress;
        if (obj4 == null) {
            obj4 = 0;
        }

        i1 += obj4.hashCode();
        i1 = i1 * 31;

        Object obj5 = this.homeTime;
        i1 += obj5 != null ? obj5.hashCode() : 0;
        return i1;
    }

    @Override
    public final String toString() {
        String s = "PageView(scroll=" + this.scroll + ", body=" + this.body + ", clock=" + this.clock + ", status=" + this.status + ", nextLesson=" + this.nextLesson + ", lessonProgress=" + this.lessonProgress + ", homeTime=" + this.homeTime + ")";
        return s;
    }
}
