/*
 * Shows a dialog with a grid of color swatches and passes the tapped color to listeners.
 * newInstance stores the column count and swatch size in the fragment arguments and keeps the
 * color array in a field. onCreate reads the arguments and, after recreation, restores colors and
 * selection from saved state. onCreateDialog inflates the layout, sizes the palette and fills it
 * only when colors exist. A tap calls onColorSelected, which notifies the public listener and any
 * listening target fragment, redraws the checkmark and dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.afollestad.materialdialogs.MaterialDialog;

import org.dralanex.R;
import org.dralanex.preference.colorpicker.ColorPickerPalette;
import org.dralanex.view.activity.MainActivity;

/**
 * A dialog which takes in as input an array of colors and creates a palette allowing the user to
 * select a specific color swatch, which invokes a listener.
 */
public final class ColorPickerDialog extends DialogFragment implements ColorSwatch.OnColorSelectedListener {


    /**
     * Color shown as checked, and compared against each tap to decide whether to repopulate.
     */
    private int selectedColor;
    private int columnCount;
    private int swatchSize;
    /**
     * Null until onCreateDialog runs, so updatePalette and showPaletteView check it first.
     */
    private ColorPickerPalette palette;
    private ProgressBar progressBar;
    /**
     * Set by the caller. It is notified before the target fragment, and both are called when both
     * exist.
     */
    public ColorSwatch.OnColorSelectedListener listener;

    /**
     * Kept only in this field and in saved instance state, never in the arguments.
     */
    private int[] colors = null;
    private String[] contentDescriptions = null;

    public ColorPickerDialog() {
        // Empty constructor required for dialog fragment.
    }

    /**
     * Initialize the ColorPickerDialog by defining the color choices and the currently selected
     * color.
     *
     * @param colors       The colors used to populate the palette.
     * @param selectedColor The currently selected color.
     * @param columns      The number of columns to use to display the palette.
     */
    public static ColorPickerDialog newInstance(int[] colors, int selectedColor,
                                                int columns) {
        final ColorPickerDialog ret = new ColorPickerDialog();
        final Bundle args = new Bundle();
        // The fixed value 2 means the small swatch dimensions are chosen in onCreateDialog.
        final int size = 2;
        args.putInt("title_id", R.string.settings_theme_title);
        args.putInt("columns", columns);
        args.putInt("size", size);
        ret.setArguments(args);
        // The palette does not exist yet, so this only stores colors and selection for
        // onCreateDialog.
        ret.initialize(colors, selectedColor);

        return ret;
    }

    private void initialize(int[] colors, int selectedColor) {
        // Matching is by array reference, not contents. Passing the same array and color again
        // skips a repopulate.
        if (this.colors == colors && this.selectedColor == selectedColor) {
            return;
        }

        this.colors = colors;
        this.selectedColor = selectedColor;
        updatePalette();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are missing only if the dialog was built without newInstance. In that case
        // columnCount and swatchSize stay 0.
        if (getArguments() != null) {
            columnCount = getArguments().getInt("columns");
            swatchSize = getArguments().getInt("size");

        }

        if (savedInstanceState != null) {
            colors = savedInstanceState.getIntArray("colors");
            try {
                // Stored as a Serializable Integer. If it is absent or fails to unbox, the
                // exception is swallowed and selectedColor keeps its current value.
                selectedColor = (Integer) savedInstanceState.getSerializable("selected_color");
            } catch (Exception e) {
            }

            contentDescriptions = savedInstanceState.getStringArray("color_content_descriptions");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with no parent because the dialog builder attaches it as its custom view.
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.color_picker_dialog, null);

        progressBar = (ProgressBar) view.findViewById(R.id.color_progress);
        palette = (ColorPickerPalette) view.findViewById(R.id.color_picker);

        final AppSettings settings = AppSettings.getInstance(getActivity());
        // Dark theme is checked first, so the AMOLED background applies only when dark theme is
        // off.
        if (settings.isDarkTheme()) {
            view.setBackgroundColor(getActivity()
                    .getResources()
                    .getColor(R.color.background_dark));
        } else if (MainActivity.amoledTheme) {
            view.setBackgroundColor(getActivity()
                    .getResources()
                    .getColor(R.color.tchat_black_amoled));
        }

        palette.numColumns = columnCount;
        final Resources resources = palette.getResources();
        // size 1 uses the large swatches, anything else the small ones
        if (swatchSize == 1) {
            palette.swatchLength = resources.getDimensionPixelSize(R.dimen.color_swatch_large);
            palette.marginSize = resources.getDimensionPixelSize(R.dimen.color_swatch_margins_large);
        } else {
            palette.swatchLength = resources.getDimensionPixelSize(R.dimen.color_swatch_small);
            palette.marginSize = resources.getDimensionPixelSize(R.dimen.color_swatch_margins_small);
        }
        // Palette taps are routed back to onColorSelected.
        palette.listener = this;
        palette.unselectedDescriptionFormat = "";
        palette.selectedDescriptionFormat = "";

        // With no colors, for example after recreation without saved colors, the progress bar
        // stays visible and the palette stays hidden.
        if (colors != null) {
            showPaletteView();
        }

        return new MaterialDialog.Builder(getActivity()).customView(view, true).build();
    }

    @Override
    public void onColorSelected(int color) {
        if (listener != null) {
            listener.onColorSelected(color);
        }

        if (getTargetFragment() instanceof ColorSwatch.OnColorSelectedListener) {
            final ColorSwatch.OnColorSelectedListener listener
                    = (ColorSwatch.OnColorSelectedListener) getTargetFragment();
            listener.onColorSelected(color);
        }

        // Repopulating moves the checkmark to the new color. Descriptions are passed as null here,
        // unlike updatePalette.
        if (color != selectedColor) {
            selectedColor = color;

            palette.populate(colors, selectedColor, null);
        }

        // Dismissal happens even when the same color is tapped again.
        dismiss();
    }

    private void updatePalette() {
        if (palette != null && colors != null) {
            palette.populate(colors, selectedColor, contentDescriptions);
        }
    }

    private void showPaletteView() {
        if (progressBar != null && palette != null) {
            progressBar.setVisibility(View.GONE);
            updatePalette();
            palette.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Saves colors, selection and descriptions so onCreate can restore them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray("colors", colors);
        outState.putSerializable("selected_color", selectedColor);
        outState.putStringArray("color_content_descriptions", contentDescriptions);
    }

}
