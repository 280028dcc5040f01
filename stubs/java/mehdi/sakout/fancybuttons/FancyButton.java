// Stand-in for mehdi.sakout.fancybuttons.FancyButton (FancyButtons, not served by Maven Central): an own
// simple button view, a LinearLayout holding one TextView on a rounded background with an optional border.
// A layout gives its text with android:text. Pressed, it shows a shade of its colour.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyButton extends LinearLayout {
    private final TextView textView;
    private int backgroundColor = Color.DKGRAY;
    private int radius;
    private int borderWidth;
    private int borderColor = Color.TRANSPARENT;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A button made in code carries LinearLayout params before it is attached; a layout replaces them.
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        textView = new TextView(context);
        textView.setDuplicateParentStateEnabled(true);
        textView.setTextColor(Color.WHITE);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
        textView.setText(a.getText(0));
        a.recycle();
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        updateBackground();
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        updateBackground();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        updateBackground();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        updateBackground();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        updateBackground();
    }

    private void updateBackground() {
        StateListDrawable states = new StateListDrawable();
        // A dark colour is lightened when pressed, any other darkened.
        boolean dark = Color.red(backgroundColor) + Color.green(backgroundColor) + Color.blue(backgroundColor) < 192;
        states.addState(new int[] {android.R.attr.state_pressed}, shape(mix(backgroundColor, dark ? Color.WHITE : Color.BLACK)));
        states.addState(new int[0], shape(backgroundColor));
        setBackground(states);
    }

    private GradientDrawable shape(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        if (borderWidth > 0) shape.setStroke(borderWidth, borderColor);
        return shape;
    }

    /** A quarter of the way from color to target. */
    private static int mix(int color, int target) {
        return Color.argb(Color.alpha(color),
                (Color.red(color) * 3 + Color.red(target)) / 4,
                (Color.green(color) * 3 + Color.green(target)) / 4,
                (Color.blue(color) * 3 + Color.blue(target)) / 4);
    }
}
