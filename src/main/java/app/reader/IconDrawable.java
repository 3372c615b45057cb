/*
 * Draws one line-art icon, chosen by a kind string, on a 24x24 unit grid stretched to fit the
 * drawable's bounds. The constructors build a single stroke paint. draw saves the canvas, maps the
 * grid onto the bounds, applies the stored color while keeping any alpha set through setAlpha,
 * draws the shapes for the kind, and then restores the canvas. setAlpha and setColorFilter change
 * that same paint, so they take effect on the next draw.
 */
package app.reader;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.Arrays;

public final class IconDrawable extends Drawable {

    /**
     * Picks the shapes in draw. It must not be null, because a switch on a null String throws
     * NullPointerException; any value without its own case draws the calendar icon.
     */
    public final String kind;
    public final int color;

    /**
     * Every shape of this drawable uses this paint, and its settings persist between draws, so any
     * case that changes a setting must set it back before the next draw.
     */
    public final Paint paint;

    public IconDrawable(String kind) {
        this(kind, ButtonStyles.ACCENT);
    }

    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG. The stroke width is in grid units and scales with the
     * canvas: on 48x48 bounds the scale is 2, so lines are 3.6 pixels wide.
     */
    public IconDrawable(String kind, int color) {
        this.kind = kind;
        this.color = color;
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint = paint;
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        // Restoring to this count at the end undoes the translate and scale, so the caller's
        // canvas is left as it was.
        int save = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Icons are laid out on a 24x24 grid.
        canvas.scale(getBounds().width() / 24.0f, getBounds().height() / 24.0f);
        Paint paint = this.paint;
        // The color is set again on every draw because the paint is shared; the alpha given
        // through setAlpha is kept.
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);
        switch (kind) {
            case "activity":
                canvas.drawLine(4.0f, 20.0f, 4.0f, 14.0f, paint);
                canvas.drawLine(9.0f, 20.0f, 9.0f, 10.0f, paint);
                canvas.drawLine(14.0f, 20.0f, 14.0f, 6.0f, paint);
                canvas.drawLine(19.0f, 20.0f, 19.0f, 3.0f, paint);
                break;
            case "reader":
            case "dictionary":
                canvas.drawRoundRect(3.0f, 4.0f, 21.0f, 20.0f, 2.0f, 2.0f, paint);
                canvas.drawLine(12.0f, 4.0f, 12.0f, 20.0f, paint);
                canvas.drawLine(6.0f, 8.0f, 9.0f, 8.0f, paint);
                canvas.drawLine(15.0f, 8.0f, 18.0f, 8.0f, paint);
                canvas.drawLine(6.0f, 12.0f, 9.0f, 12.0f, paint);
                canvas.drawLine(15.0f, 12.0f, 18.0f, 12.0f, paint);
                break;
            case "search":
                canvas.drawCircle(10.0f, 10.0f, 6.0f, paint);
                canvas.drawLine(15.0f, 15.0f, 21.0f, 21.0f, paint);
                break;
            case "ai": {
                Path path = new Path();
                path.moveTo(12.0f, 2.0f);
                path.lineTo(15.0f, 9.0f);
                path.lineTo(22.0f, 12.0f);
                path.lineTo(15.0f, 15.0f);
                path.lineTo(12.0f, 22.0f);
                path.lineTo(9.0f, 15.0f);
                path.lineTo(2.0f, 12.0f);
                path.lineTo(9.0f, 9.0f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            }
            case "more":
                // Draws a 2x2 grid of 4x4 rounded squares centred at (6,6), (6,16), (16,6) and
                // (16,16).
                for (Number number : Arrays.asList(6.0f, 16.0f)) {
                    float floatValue = number.floatValue();
                    for (Number number2 : Arrays.asList(6.0f, 16.0f)) {
                        float floatValue2 = number2.floatValue();
                        canvas.drawRoundRect(floatValue - 2.0f, floatValue2 - 2.0f, floatValue + 2.0f, floatValue2 + 2.0f, 1.0f, 1.0f, paint);
                    }
                }
                break;
            case "type":
                // Text needs the fill style. The style goes back to stroke right after, so later
                // draws still outline. The text size and typeface stay on the paint, and outline
                // shapes ignore them.
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(18.0f);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                canvas.drawText("Aa", 1.0f, 19.0f, paint);
                paint.setStyle(Paint.Style.STROKE);
                break;
            case "up":
            case "down": {
                // The tip sits at y 5 for up and at y 19 for down. The shaft starts at the
                // opposite end, and both arms start 6 units back from the tip (y 11 or 13), so
                // down is up mirrored.
                float tipY;
                if (kind.equals("up")) {
                    tipY = 5.0f;
                } else {
                    tipY = 19.0f;
                }
                canvas.drawLine(12.0f, kind.equals("up") ? 19.0f : 5.0f, 12.0f, tipY, paint);
                canvas.drawLine(6.0f, kind.equals("up") ? 11.0f : 13.0f, 12.0f, tipY, paint);
                canvas.drawLine(18.0f, kind.equals("up") ? 11.0f : 13.0f, 12.0f, tipY, paint);
                break;
            }
            case "sun":
                canvas.drawCircle(12.0f, 12.0f, 4.0f, paint);
                // Eight rays at 45-degree steps, each running from radius 7 to radius 10 around
                // the centre. For i = 2 the angle is pi/2, which gives a ray from (12,19) to
                // (12,22) straight below the sun.
                for (int i = 0; i < 8; i++) {
                    double d = (i * 3.141592653589793d) / 4;
                    canvas.drawLine(((float) Math.cos(d)) * 7.0f + 12.0f, ((float) Math.sin(d)) * 7.0f + 12.0f, ((float) Math.cos(d)) * 10.0f + 12.0f, ((float) Math.sin(d)) * 10.0f + 12.0f, paint);
                }
                break;
            case "back":
                canvas.drawLine(15.0f, 5.0f, 8.0f, 12.0f, paint);
                canvas.drawLine(8.0f, 12.0f, 15.0f, 19.0f, paint);
                break;
            case "copy":
                canvas.drawRoundRect(7.0f, 7.0f, 21.0f, 21.0f, 2.0f, 2.0f, paint);
                canvas.drawLine(3.0f, 16.0f, 3.0f, 3.0f, paint);
                canvas.drawLine(3.0f, 3.0f, 16.0f, 3.0f, paint);
                break;
            case "dates":
            case "focus":
                canvas.drawCircle(12.0f, 13.0f, 8.0f, paint);
                canvas.drawLine(12.0f, 7.0f, 12.0f, 13.0f, paint);
                canvas.drawLine(12.0f, 13.0f, 16.0f, 15.0f, paint);
                canvas.drawLine(9.0f, 2.0f, 15.0f, 2.0f, paint);
                break;
            case "lines":
                canvas.drawLine(4.0f, 6.0f, 20.0f, 6.0f, paint);
                canvas.drawLine(4.0f, 12.0f, 16.0f, 12.0f, paint);
                canvas.drawLine(4.0f, 18.0f, 20.0f, 18.0f, paint);
                break;
            case "plans":
            case "tasks":
                canvas.drawRoundRect(4.0f, 3.0f, 20.0f, 21.0f, 3.0f, 3.0f, paint);
                canvas.drawLine(7.0f, 9.0f, 9.0f, 11.0f, paint);
                canvas.drawLine(9.0f, 11.0f, 12.0f, 7.0f, paint);
                canvas.drawLine(14.0f, 9.0f, 17.0f, 9.0f, paint);
                canvas.drawLine(8.0f, 16.0f, 17.0f, 16.0f, paint);
                break;
            case "sleep": {
                // The three cubic curves end back at the start point (16,3), so they outline a
                // crescent without a close call.
                Path path = new Path();
                path.moveTo(16.0f, 3.0f);
                path.cubicTo(3.0f, 2.0f, 1.0f, 18.0f, 13.0f, 21.0f);
                path.cubicTo(18.0f, 22.0f, 22.0f, 17.0f, 21.0f, 14.0f);
                path.cubicTo(12.0f, 17.0f, 8.0f, 8.0f, 16.0f, 3.0f);
                canvas.drawPath(path, paint);
                break;
            }
            case "theme":
                canvas.drawCircle(8.0f, 8.0f, 4.0f, paint);
                canvas.drawCircle(17.0f, 10.0f, 4.0f, paint);
                canvas.drawCircle(11.0f, 17.0f, 4.0f, paint);
                break;
            case "tools":
            case "settings":
                canvas.drawRoundRect(3.0f, 3.0f, 21.0f, 21.0f, 4.0f, 4.0f, paint);
                canvas.drawLine(7.0f, 8.0f, 17.0f, 8.0f, paint);
                canvas.drawLine(7.0f, 16.0f, 17.0f, 16.0f, paint);
                canvas.drawCircle(10.0f, 8.0f, 2.0f, paint);
                canvas.drawCircle(14.0f, 16.0f, 2.0f, paint);
                break;
            case "browser":
                canvas.drawCircle(12.0f, 12.0f, 9.0f, paint);
                canvas.drawOval(7.0f, 3.0f, 17.0f, 21.0f, paint);
                canvas.drawLine(3.0f, 12.0f, 21.0f, 12.0f, paint);
                canvas.drawLine(5.0f, 7.0f, 19.0f, 7.0f, paint);
                canvas.drawLine(5.0f, 17.0f, 19.0f, 17.0f, paint);
                break;
            case "notifications":
                // Canvas angles run clockwise from the positive x axis. Starting at 180 with a 180
                // sweep draws the top half of the oval as the bell dome; the later arc from 0 to
                // 180 draws a lower half as the clapper.
                canvas.drawArc(6.0f, 4.0f, 18.0f, 16.0f, 180.0f, 180.0f, false, paint);
                canvas.drawLine(6.0f, 10.0f, 5.0f, 17.0f, paint);
                canvas.drawLine(18.0f, 10.0f, 19.0f, 17.0f, paint);
                canvas.drawLine(5.0f, 17.0f, 19.0f, 17.0f, paint);
                canvas.drawArc(9.0f, 17.0f, 15.0f, 21.0f, 0.0f, 180.0f, false, paint);
                break;
            case "bookmark": {
                Path path = new Path();
                path.moveTo(6.0f, 3.0f);
                path.lineTo(18.0f, 3.0f);
                path.lineTo(18.0f, 21.0f);
                path.lineTo(12.0f, 17.0f);
                path.lineTo(6.0f, 21.0f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            }
            default:
                // Any other kind gets the calendar icon.
                canvas.drawRoundRect(3.0f, 5.0f, 21.0f, 21.0f, 3.0f, 3.0f, paint);
                canvas.drawLine(3.0f, 10.0f, 21.0f, 10.0f, paint);
                canvas.drawLine(8.0f, 3.0f, 8.0f, 7.0f, paint);
                canvas.drawLine(16.0f, 3.0f, 16.0f, 7.0f, paint);
                canvas.drawLine(8.0f, 15.0f, 11.0f, 15.0f, paint);
                canvas.drawLine(15.0f, 15.0f, 17.0f, 15.0f, paint);
                break;
        }
        canvas.restoreToCount(save);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, since the anti-aliased strokes leave most of the bounds
        // uncovered.
        return -3;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int i) {
        // The alpha is kept on the paint. draw reads it back after setColor, because setColor
        // would otherwise replace it with the color's own alpha.
        this.paint.setAlpha(i);
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }
}
