package unnamed;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * The swatch shape filled with one colour, drawn darker while it is pressed or focused.
 */
public class SwatchDrawable extends LayerDrawable {
    private final int color;

    public SwatchDrawable(Drawable[] layers, int color) {
        super(layers);
        this.color = color;
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressed = false;
        for (int state : states) {
            if (state == android.R.attr.state_pressed || state == android.R.attr.state_focused) {
                pressed = true;
                break;
            }
        }
        setColorFilter(pressed ? darken(color) : color, PorterDuff.Mode.SRC_ATOP);
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    private static int darken(int color) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.7f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
