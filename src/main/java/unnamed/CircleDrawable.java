/*
 * Draws a filled, anti-aliased circle in one color, centered in the drawable's bounds. Its radius
 * is recomputed whenever the bounds change. Alpha and color filter are passed straight to the
 * single Paint that draws it.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Drawable which will draw a simple circle.
 */
public final class CircleDrawable extends Drawable {
    /**
     * Stays 0 until bounds are first set, so drawing before that paints nothing visible.
     */
    private int radius = 0;
    private final Paint paint;

    public CircleDrawable(int color) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Half the shorter side keeps the circle inside the bounds. For example, bounds of 100x60
        // give 60 / 2 = 30, and odd sides round down.
        radius = Math.min(bounds.width(), bounds.height()) / 2;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because anti-aliased edges and a settable alpha leave pixels
        // partly see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
