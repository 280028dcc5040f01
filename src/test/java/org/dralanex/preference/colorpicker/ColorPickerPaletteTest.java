/*
 * Robolectric check of ColorPickerPalette.populate: three colours laid out two per row, only the
 * selected colour showing its checkmark, each swatch tinted with its own colour, a click reporting
 * the clicked colour to the listener, and a second populate moving the check.
 */
package org.dralanex.preference.colorpicker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;

import org.dralanex.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.ColorSwatch;

/** The theme-colour palette shows each colour once, in rows, in its own colour, with a check on the selected one. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerPaletteTest {

    @Test
    public void selectedColourIsTheOnlyCheckedSwatchAndAClickReportsItsColour() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColorPickerPalette palette = new ColorPickerPalette(activity, null);
        // Two columns and three colours give rows of two and one, so the second row must get one
        // padding cell to reach the asserted two children.
        palette.numColumns = 2;
        palette.swatchLength = 40;
        palette.marginSize = 2;
        // A one-element array lets the anonymous listener write the reported colour back to the
        // test.
        final int[] picked = {0};
        palette.listener = new ColorSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                picked[0] = color;
            }
        };
        int[] colors = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

        palette.populate(colors, 0xFF0000FF, null);

        assertEquals(2, palette.getChildCount());
        TableRow last = (TableRow) palette.getChildAt(1);
        assertEquals("last row is padded to the column count", 2, last.getChildCount());
        for (int i = 0; i < colors.length; i++) {
            // Colour index i sits in row i / 2, column i % 2; for example index 2, blue, is row 1,
            // column 0.
            ColorSwatch swatch = (ColorSwatch) ((TableRow) palette.getChildAt(i / 2)).getChildAt(i % 2);
            int expected = colors[i] == 0xFF0000FF ? View.VISIBLE : View.GONE;
            assertEquals("swatch " + i, expected, swatch.findViewById(R.id.color_picker_checkmark).getVisibility());
            Drawable shape = ((LayerDrawable) ((ImageView) swatch.findViewById(R.id.color_picker_swatch)).getDrawable()).getDrawable(0);
            // PorterDuffColorFilter equality compares colour and mode, so this proves the first
            // layer is tinted SRC_ATOP with exactly this colour.
            assertEquals("swatch " + i, new PorterDuffColorFilter(colors[i], PorterDuff.Mode.SRC_ATOP), shape.getColorFilter());
        }

        ((TableRow) palette.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(0xFF00FF00, picked[0]);

        // Repopulating with red selected must move the check to the first swatch and clear it from
        // the third, so no selection survives from the earlier call.
        palette.populate(colors, 0xFFFF0000, null);
        ColorSwatch first = (ColorSwatch) ((TableRow) palette.getChildAt(0)).getChildAt(0);
        ColorSwatch third = (ColorSwatch) ((TableRow) palette.getChildAt(1)).getChildAt(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.color_picker_checkmark).getVisibility());
        assertEquals(View.GONE, third.findViewById(R.id.color_picker_checkmark).getVisibility());
    }
}
