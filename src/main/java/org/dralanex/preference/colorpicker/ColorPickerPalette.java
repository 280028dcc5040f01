package org.dralanex.preference.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import unnamed.ColorSwatch;

/**
 * Grid of colour swatches, numColumns to a row; the swatch of the selected colour is checked.
 * The dialog sets the public fields before it calls populate.
 */
public class ColorPickerPalette extends TableLayout {
    public int numColumns;
    public int swatchLength;
    public int marginSize;
    public ColorSwatch.OnColorSelectedListener listener;
    public String selectedDescriptionFormat;
    public String unselectedDescriptionFormat;

    public ColorPickerPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rebuilds the grid for colors. contentDescriptions may be null; then the description formats
     * (with the 1-based index) name each swatch.
     */
    public void populate(int[] colors, int selectedColor, String[] contentDescriptions) {
        if (colors == null) {
            return;
        }
        removeAllViews();
        final int columns = Math.max(1, numColumns);
        TableRow row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % columns == 0) {
                row = newRow();
                addView(row);
            }
            final boolean selected = colors[i] == selectedColor;
            final ColorSwatch swatch = new ColorSwatch(getContext(), colors[i], selected, listener);
            swatch.setContentDescription(describe(i, selected, contentDescriptions));
            addSwatch(row, swatch);
        }
        // Pads the last row so its swatches line up with the columns above.
        final int rest = colors.length % columns;
        if (rest != 0) {
            for (int i = rest; i < columns; i++) {
                final View empty = new View(getContext());
                addSwatch(row, empty);
            }
        }
    }

    private TableRow newRow() {
        final TableRow row = new TableRow(getContext());
        row.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private void addSwatch(TableRow row, View view) {
        final TableRow.LayoutParams params = new TableRow.LayoutParams(swatchLength, swatchLength);
        params.setMargins(marginSize, marginSize, marginSize, marginSize);
        view.setLayoutParams(params);
        row.addView(view);
    }

    private String describe(int index, boolean selected, String[] contentDescriptions) {
        if (contentDescriptions != null && index < contentDescriptions.length) {
            return contentDescriptions[index];
        }
        final String format = selected ? selectedDescriptionFormat : unselectedDescriptionFormat;
        if (format == null || format.isEmpty()) {
            return null;
        }
        return String.format(format, index + 1);
    }
}
