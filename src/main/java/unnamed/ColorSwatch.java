package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.dralanex.R;

/**
 * Creates a circular swatch of a specified color.  Adds a checkmark if marked as checked.
 */
@SuppressLint("ViewConstructor")
public final class ColorSwatch extends FrameLayout implements View.OnClickListener {
    private final int color;
    private final ImageView swatchView;
    private final ImageView checkView;
    private final OnColorSelectedListener listener;

    /**
     * Receives the color value the swatch was created with.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /**
     * Only this code constructor exists, so the swatch cannot be inflated from an XML layout. The
     * listener may be null, in which case clicks do nothing.
     */
    public ColorSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;
        LayoutInflater.from(context).inflate(R.layout.color_picker_swatch, this);
        swatchView = (ImageView) findViewById(R.id.color_picker_swatch);
        checkView = (ImageView) findViewById(R.id.color_picker_checkmark);
        setColor(color);
        setChecked(checked);
        setOnClickListener(this);
    }

    private void setColor(int color) {
        Drawable[] colorDrawable = new Drawable[] {
                getContext().getResources().getDrawable(R.drawable.color_picker_swatch).mutate()
        };
        // Builds a fresh one-element drawable array per swatch and hands it to SwatchDrawable
        // together with the color; mutate() keeps its colour from the other swatches' shapes.
        swatchView.setImageDrawable(new SwatchDrawable(colorDrawable, color));
    }

    private void setChecked(boolean checked) {
        if (checked) {
            checkView.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden checkmark takes no layout space.
            checkView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }
}
