/*
 * Wraps a plain View that starts hidden. moveTo stores the given point plus the offsets and places
 * the view so its vertical centre is at that y.
 */
package unnamed;

import android.content.Context;
import android.view.View;

public final class FloatingIndicator {
    public float offsetX, offsetY;
    public float posX, posY;
    public View view;

    public FloatingIndicator(Context context) {
        view = new View(context);
        hide();
    }

    public final void hide() {
        view.setVisibility(View.GONE);
    }

    public final void moveTo(float x, float y) {
        posX = x + offsetX;
        posY = y + offsetY;

        view.setY(posY - (view.getMeasuredHeight() / 2));
        view.invalidate();
    }
}
