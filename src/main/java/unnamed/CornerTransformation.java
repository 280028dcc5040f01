/*
 * Glide transformation that redraws a bitmap through a rounded-rectangle path, rounding the top
 * corners when position is TOP and leaving every corner square otherwise. transform paints the
 * source through a clamped shader into a pooled bitmap of the same size. updateDiskCacheKey,
 * equals and hashCode all use radius and position, so cached results made with different settings
 * are kept apart.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Rounds the corners on one side of a bitmap with the given radius in pixels; the other corners
 * stay square.
 */
public class CornerTransformation extends BitmapTransformation {
    private static final String ID = "unnamed.CornerTransformation";

    public enum Position {
        TOP
    }

    private final int radius;
    private final Position position;

    public CornerTransformation(int radius, Position position) {
        this.radius = radius;
        this.position = position;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        final int width = toTransform.getWidth();
        final int height = toTransform.getHeight();
        // The output keeps the source size and ignores outWidth and outHeight; ARGB_8888 lets the
        // cut-away corners be transparent.
        final Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        final float r = radius;
        // radii pairs: top-left, top-right, bottom-right, bottom-left
        final float[] radii = position == Position.TOP
                ? new float[]{r, r, r, r, 0, 0, 0, 0}
                : new float[8];
        final Path path = new Path();
        // For any position other than TOP, the radii are eight zeros, so the path is a plain
        // rectangle and the image is drawn square.
        path.addRoundRect(new RectF(0, 0, width, height), radii, Path.Direction.CW);
        new Canvas(result).drawPath(path, paint);
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // For example, radius 12 with TOP feeds the UTF-8 bytes of ID followed by "12TOP".
        messageDigest.update((ID + radius + position).getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CornerTransformation
                && ((CornerTransformation) o).radius == radius
                && ((CornerTransformation) o).position == position;
    }

    @Override
    public int hashCode() {
        // This agrees with equals, because equal radius and position always give the same sum.
        return ID.hashCode() + radius * 31 + position.ordinal();
    }
}
