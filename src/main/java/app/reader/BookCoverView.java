/*
 * Draws a fixed book-cover picture for a label: a rounded background, a darker vertical band, a
 * lighter circle, up to eight label characters split over two lines, and a small fixed tag near
 * the bottom. Every shape uses fixed coordinates on a 60 x 82 grid, so the cover stretches to
 * whatever size the view is laid out at.
 */
package app.reader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import top.valdera.watch.WatchActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class BookCoverView extends View {
    public final String label;
    public final Paint paint;

    public BookCoverView(WatchActivity watchActivity, String label) {
        super(watchActivity);
        this.label = label;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG. This one Paint is reused for every shape, so its color
        // and text size are set again before each use.
        this.paint = new Paint(1);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The saved count is restored at the end so the scale does not carry over into later
        // drawing on the same canvas.
        int n = canvas.save();
        // Drawn on a 60 x 82 grid scaled to the view
        canvas.scale(this.getWidth() / 60.0f, this.getHeight() / 82.0f);
        Paint paint = this.paint;
        paint.setColor(Color.rgb(211, 180, 135));
        canvas.drawRoundRect(0.0f, 0.0f, 60.0f, 82.0f, 6.0f, 6.0f, paint);
        paint.setColor(Color.rgb(161, 127, 84));
        canvas.drawRect(5.0f, 0.0f, 8.0f, 82.0f, paint);
        paint.setColor(Color.rgb(238, 217, 184));
        canvas.drawCircle(41.0f, 55.0f, 23.0f, paint);
        paint.setColor(Color.rgb(91, 75, 53));
        paint.setTextSize(10.0f);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        String object = this.label;
        // One specific label is replaced by a different fixed text before it is drawn.
        if (Intrinsics.areEqual(object, "\u672c\u673a TXT")) {
            object = "\u968f\u8eab\u9605\u8bfb";
        }
        canvas.drawText(StringsKt.take(object, 4), 14.0f, 24.0f, paint);
        int n2 = object.length();
        // The second line holds characters 4 to 7. Taking the smaller of 4 and the length keeps
        // substring in range: a 3-character label gives substring(3), an empty string, so the
        // second line is blank.
        String string2 = object.substring(4 > n2 ? n2 : 4);
        canvas.drawText(StringsKt.take(string2, 4), 14.0f, 38.0f, paint);
        paint.setTextSize(6.0f);
        canvas.drawText("ACME", 14.0f, 70.0f, paint);
        canvas.restoreToCount(n);
    }
}
