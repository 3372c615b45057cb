/*
 * Draws one row per chapter object, showing its name, its duration in minutes and a rounded bar
 * whose length is the chapter's share of the longest duration. The constructor copies the JSON
 * array into items and computes maxSeconds once, so onDraw and onMeasure only read that fixed
 * state. onMeasure sizes the view to the row count, and onDraw lays the rows out with the same
 * rowHeight and padding. An empty array gets a fixed placeholder text both for drawing and for
 * accessibility.
 */
package app.reader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.valdera.watch.WatchActivity;

import kotlin.jvm.internal.Intrinsics;


public final class ChapterTimelineView extends View {
    public final JSONArray chapters;
    public final ArrayList<JSONObject> items;
    /**
     * Largest non-negative "seconds" value among items, never below 1, so the width division in
     * onDraw cannot divide by zero.
     */
    public final long maxSeconds;
    public final float density;
    public final TextPaint titlePaint;
    public final Paint durationPaint;
    public final Paint trackPaint;
    public final Paint progressPaint;
    /**
     * Row pitch and outer padding are fixed in pixels from density at construction. onMeasure and
     * onDraw must use the same values, or the last rows would be clipped.
     */
    public final int rowHeight;
    public final int padding;

    public ChapterTimelineView(WatchActivity context, JSONArray chapters) throws JSONException {
        super(context);
        this.chapters = chapters;
        density = getResources().getDisplayMetrics().density;
        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(ButtonStyles.TEXT_PRIMARY);
        titlePaint.setTextSize(13f * density);
        titlePaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        durationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        durationPaint.setColor(ButtonStyles.TEXT_SECONDARY);
        durationPaint.setTextSize(12f * density);
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(ButtonStyles.SURFACE);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(Color.rgb(144, 219, 182));
        kotlin.ranges.IntRange indices = app.util.math.AppUtilsKt.rangeUntil(0, chapters.length());
        ArrayList<JSONObject> list = new ArrayList<>(kotlin.collections.CollectionsKt.collectionSizeOrDefault(indices, 10));
        Iterator iterator = indices.iterator();
        while (iterator.hasNext()) {
            // getJSONObject throws JSONException when an element is not an object, which is why
            // the constructor declares it.
            list.add(chapters.getJSONObject(((kotlin.collections.IntIterator) iterator).nextInt()));
        }
        items = list;
        Long maxValue = null;
        Iterator<JSONObject> it = items.iterator();
        if (it.hasNext()) {
            // Negative or missing seconds count as 0 here and in onDraw. For example, 120, 300 and
            // -5 give a maxSeconds of 300.
            long seconds = Math.max(0L, it.next().optLong("seconds"));
            maxValue = Long.valueOf(seconds);
            while (it.hasNext()) {
                long next = Math.max(0L, it.next().optLong("seconds"));
                if (maxValue.compareTo(next) < 0) {
                    maxValue = next;
                }
            }
        }
        // An empty list leaves maxValue null, and all-zero durations give 0; both cases become 1.
        maxSeconds = maxValue == null ? 1L : Math.max(1L, maxValue);
        rowHeight = (int) (58 * density);
        padding = (int) (8 * density);
        setFocusable(true);
        // A non-empty list joins one text per item, built by RecordTransform(0), with a full-width
        // semicolon as separator and no limit (-1).
        setContentDescription(
                items.isEmpty()
                        ? "暂无学习活动分类"
                        : kotlin.collections.CollectionsKt.joinToString(items, "；", "", "", -1, "...", new RecordTransform(0)));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        if (items.isEmpty()) {
            // Placing the baseline at half the height plus a third of the text size roughly
            // centres the line vertically.
            canvas.drawText("暂无可展示的活动分类", getPaddingLeft(), (getHeight() / 2f) + durationPaint.getTextSize() / 3f, durationPaint);
            return;
        }
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float barWidth = Math.max(0f, right - left);
        int rowIndex = 0;
        for (JSONObject item : items) {
            int rowIndex2 = rowIndex + 1;
            // Each row starts rowIndex row heights below the top padding; rowIndex2 only carries
            // the next index.
            float top = (float) (rowIndex * rowHeight + padding);
            String nameSource = item.optString("name", "其他");
            // The name may use at most 72% of the width, which leaves room for the right-aligned
            // duration.
            String name = TextUtils.ellipsize(nameSource, titlePaint, barWidth * 0.72f, TextUtils.TruncateAt.END).toString();
            // Integer division floors to whole minutes, so 119 seconds shows as 1.
            String duration = Math.max(0L, item.optLong("seconds")) / 60L + " 分钟";
            canvas.drawText(name, left, top + (16f * density), titlePaint);
            float durationWidth = durationPaint.measureText(duration);
            // Right-aligns the duration, but on a narrow view it never starts left of the content
            // edge.
            float durationLeft = Math.max(left, right - durationWidth);
            canvas.drawText(duration, durationLeft, top + (16f * density), durationPaint);
            float trackTop = top + (27f * density);
            float trackBottom = trackTop + (9f * density);
            canvas.drawRoundRect(left, trackTop, right, trackBottom, 5f * density, 5f * density, trackPaint);
            // Scales by maxSeconds: with a barWidth of 300 px, an item of 1500 out of 3000 seconds
            // gets 150 px.
            float itemBarWidth = ((float) Math.max(0L, item.optLong("seconds"))) / maxSeconds * barWidth;
            if (itemBarWidth > 0f) {
                // Example at density 2: a 10-second item against 3000 seconds computes 1 px, which
                // is raised to the 6 px minimum.
                float clampedWidth = 0f;
                if ((itemBarWidth > 0f) && (barWidth > 0f)) {
                    // keep a visible minimum width, but never exceed the track
                    clampedWidth = Math.min(Math.max(3f * density, itemBarWidth), barWidth);
                }
                canvas.drawRoundRect(left, trackTop, left + clampedWidth, trackBottom, 5f * density, 5f * density, progressPaint);
            }
            rowIndex = rowIndex2;
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken from the spec size in every mode, so the view fills whatever width the
        // parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        if (items.isEmpty()) {
            height = (int) (52 * density);
        } else {
            // Example at density 2: padding is 16 and rowHeight is 116, so three items need 32 +
            // 348 = 380 px. resolveSize then applies the parent's limit.
            height = padding * 2 + items.size() * rowHeight;
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }
}
