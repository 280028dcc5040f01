/*
 * Replaces a list preference's standard dialog with a themed layout whose single-choice list saves
 * a value as soon as a row is tapped. onPrepareDialogBuilder records the current index and strips
 * the builder's title and buttons, and onCreateDialogView inflates the themed view and checks the
 * current row. onItemClick stores the tapped index in selectedIndex and reports a positive click
 * before dismissing, so onDialogClosed receives true and writes the matching entry value. Theme
 * precedence is the amoled flag first, then the dark setting, then light.
 */
package org.dralanex.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;

import unnamed.AppSettings;
import unnamed.DisplayUtils;

public class CustomListPreference extends ListPreference implements AdapterView.OnItemClickListener {
    /**
     * Index into getEntryValues() shared by the dialog callbacks: set from the saved value when
     * the dialog is prepared, overwritten by a tap, and read on close. findIndexOfValue gives -1
     * when the saved value matches no entry, and the >= 0 check in onDialogClosed covers that
     * case.
     */
    private int selectedIndex;

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreference(Context context) {
        super(context);
    }

    /**
     * Same title and summary styling as the other preferences here: 5 dp left padding on every API
     * level, white text for amoled, and a white title with the summary color for dark.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        View preferenceView = super.onCreateView(parent);
        TextView title = (TextView) preferenceView.findViewById(android.R.id.title);
        TextView summary = (TextView) preferenceView.findViewById(android.R.id.summary);
        int paddingPx = DisplayUtils.dpToPx(getContext(), 5);
        title.setPadding(paddingPx, 0, 0, 0);
        summary.setPadding(paddingPx, 0, 0, 0);

        if(MainActivity.amoledTheme) {
            title.setTextColor(getContext().getResources().getColor(R.color.white));
            summary.setTextColor(getContext().getResources().getColor(R.color.white));
        } else if (AppSettings.getInstance(getContext()).isDarkTheme()) {
            title.setTextColor(getContext().getResources().getColor(R.color.white));
            summary.setTextColor(getContext().getResources().getColor(R.color.dark_theme_setting_summary));
        }
        return preferenceView;
    }

    /**
     * The themed layout must contain dialog_title and android.R.id.list. The title falls back to
     * the preference's own title when no dialog title is set.
     */
    @Override
    protected View onCreateDialogView() {
        View dialog;

        if (MainActivity.amoledTheme) {
            dialog = View.inflate(getContext(), R.layout.custom_list_preference_amoled, null);
        } else if (AppSettings.getInstance(getContext()).isDarkTheme()) {
            dialog = View.inflate(getContext(), R.layout.custom_list_preference_dark, null);
        } else {
            dialog = View.inflate(getContext(), R.layout.custom_list_preference, null);
        }

        CharSequence mDialogTitle = getDialogTitle();
        if (mDialogTitle == null) {
            mDialogTitle = getTitle();
        }
        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        title.setText(mDialogTitle);

        ListView listView = (ListView) dialog.findViewById(android.R.id.list);
        ArrayAdapter adapter = null;

        if (MainActivity.amoledTheme) {
            adapter = new ArrayAdapter(getContext(), R.layout.custom_checked_textview_amoled, getEntries());
        } else if (AppSettings.getInstance(getContext()).isDarkTheme()) {
            adapter = new ArrayAdapter(getContext(), R.layout.custom_checked_textview_dark, getEntries());
        } else {
            adapter = new ArrayAdapter(getContext(), R.layout.custom_checked_textview, getEntries());
        }

        listView.setDivider(null);
        listView.setAdapter(adapter);

        // Converts dp to pixels by screen density, and the bottom reuses the side padding.
        // Example: density 2.0 gives 40 px left, right and bottom and 4 px top; at density 1.5 the
        // top is 2 × 1.5 = 3 px.
        final float scale = getContext().getResources().getDisplayMetrics().density;
        int paddingSide = (int)(20 * scale);
        int paddingTop = (int)(2 * scale);
        listView.setPadding(paddingSide, paddingTop, paddingSide, paddingSide);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Marks the row of the currently saved value, so the open dialog shows the existing
        // choice.
        int index = findIndexOfValue(getValue());
        listView.setItemChecked(index, true);
        listView.setOnItemClickListener(this);

        return dialog;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if ((getEntries() == null) || (getEntryValues() == null)) {
            // Make sure we have what we need.
            super.onPrepareDialogBuilder(builder);
        } else {
            selectedIndex = findIndexOfValue(getValue());
            // The custom dialog view supplies its own title and handles selection itself
            builder.setTitle(null);
            builder.setPositiveButton(null, null);
            builder.setNegativeButton(null, null);
            builder.setNeutralButton(null, null);
        }
    }

    /**
     * Treats a tap as confirmation. onClick with BUTTON_POSITIVE makes DialogPreference record a
     * positive result, and the dismiss that follows leads to onDialogClosed(true), which saves the
     * tapped row's value.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
        selectedIndex = which;
        onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
        getDialog().dismiss();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // ListPreference would save the row of its own index, which this dialog never sets, so it
        // is told of no positive close; the choice is saved below.
        super.onDialogClosed(false);
        // Example: with entry values {"a","b","c"}, a tap on row 1 gives "b", which is saved only
        // if callChangeListener approves it. A close that is not positive leaves the value
        // untouched.
        if (positiveResult && (selectedIndex >= 0) && (getEntryValues() != null)) {
            String value = getEntryValues()[selectedIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

}
