/*
 * Shows a multi-select dialog of checkable entries, saves the checked entry texts as a string set
 * in the app's settings file, and restyles the preference row and the dialog for the light, dark
 * or AMOLED theme. The constructors open the settings store and keep one editor, which later
 * writes reuse. When the dialog is built, onCreateDialogView reads the saved set, checks the
 * matching rows and wires the finish button. onPrepareDialogBuilder strips the builder's own title
 * and buttons, and onBindDialogView colors the root before handing on to the base class. Pressing
 * the button saves the set, closes the dialog and asks mainActivity to cancel and reschedule its
 * live status check.
 */
package org.dralanex.preference;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import mehdi.sakout.fancybuttons.FancyButton;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;

import unnamed.AppSettings;
import unnamed.SettingsPreferences;
import unnamed.DisplayUtils;

public class CustomMultiListPreference extends ListPreference {

    /**
     * Must be assigned by the owner before the finish button is pressed, because the click handler
     * calls it to restart the live status check.
     */
    public MainActivity mainActivity;
    private ArrayAdapter<CharSequence> adapter;
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor preferencesEditor;
    private ListView listView;
    /**
     * Rebuilt empty each time the dialog view is created, so a save holds only the rows checked in
     * the current dialog and nothing from earlier sessions.
     */
    private Set<String> selectedValues;

    @SuppressLint("CommitPrefEdits")
    public CustomMultiListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both constructors open the same settings file with MODE_MULTI_PROCESS and keep one
        // editor, which the click handler reuses for its commit.
        preferences = new SettingsPreferences(context.getApplicationContext()
                .getSharedPreferences(context.getResources().getString(R.string.key_settings_file), Context.MODE_MULTI_PROCESS));
        preferencesEditor = preferences.edit();
    }

    @SuppressLint("CommitPrefEdits")
    public CustomMultiListPreference(Context context) {
        super(context);

        preferences = new SettingsPreferences(context.getApplicationContext()
                .getSharedPreferences(context.getResources().getString(R.string.key_settings_file), Context.MODE_MULTI_PROCESS));
        preferencesEditor = preferences.edit();
    }

    /**
     * Shifts the title and summary 5 dp to the right and recolors them. AMOLED is checked before
     * dark, and the light theme keeps the inherited colors.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        View mView = super.onCreateView(parent);
        TextView title = (TextView) mView.findViewById(android.R.id.title);
        TextView summary = (TextView) mView.findViewById(android.R.id.summary);

        int paddingLeft = DisplayUtils.dpToPx(getContext(), 5);

        title.setPadding(paddingLeft, 0, 0, 0);
        summary.setPadding(paddingLeft, 0, 0, 0);

        if (MainActivity.amoledTheme) {
            title.setTextColor(getContext().getResources().getColor(R.color.white));
            summary.setTextColor(getContext().getResources().getColor(R.color.white));
        } else if (AppSettings.getInstance(getContext()).isDarkTheme()) {
            title.setTextColor(getContext().getResources().getColor(R.color.white));
            summary.setTextColor(getContext().getResources().getColor(R.color.dark_theme_setting_summary));
        }

        return mView;
    }

    @Override
    protected View onCreateDialogView() {
        selectedValues = new HashSet<>();

        // The default is an empty set, so on first use no row starts checked.
        Set<String> values = preferences.getStringSet(getContext().getResources().getString(R.string.key_channel_status_values), new HashSet<String>());

        View layout;

        if (MainActivity.amoledTheme) {
            layout = View.inflate(getContext(), R.layout.custom_multi_list_preference_amoled, null);
        } else if (AppSettings.getInstance(getContext()).isDarkTheme()) {
            layout = View.inflate(getContext(), R.layout.custom_multi_list_preference_dark, null);
        } else {
            layout = View.inflate(getContext(), R.layout.custom_multi_list_preference, null);
        }

        // Falls back to the preference title when no dialog title is set.
        CharSequence title = getDialogTitle() == null ? getTitle() : getDialogTitle();
        TextView titleTextView = (TextView) layout.findViewById(R.id.dialog_title);
        titleTextView.setText(title);

        listView = (ListView) layout.findViewById(android.R.id.list);

        if (getEntries() != null) {
            if (!MainActivity.amoledTheme && AppSettings.getInstance(getContext()).isDarkTheme()) {
                adapter = new ArrayAdapter<>(getContext(), R.layout.custom_checked_textview_dark, getEntries());
            } else if (MainActivity.amoledTheme) {
                adapter = new ArrayAdapter<>(getContext(), R.layout.custom_checked_textview_amoled, getEntries());
            } else {
                adapter = new ArrayAdapter<>(getContext(), R.layout.custom_checked_textview, getEntries());
            }

            listView.setDivider(null);
            listView.setAdapter(adapter);
        }

        // With density 2.0, left is 40 px and top is 4 px. Left is reused for the right and bottom
        // edges, giving padding of 40, 4, 40 and 40.
        float dpRatio = getContext().getResources().getDisplayMetrics().density;
        int left = (int) (20 * dpRatio);
        int top = (int) (2 * dpRatio);

        listView.setPadding(left, top, left, left);
        // Multiple choice lets several rows stay checked. The checked state lives in the ListView
        // and is read back only when the button is pressed.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // Rows are matched by their displayed entry text, not by getEntryValues(), which mirrors
        // what the click handler stores; null entries are skipped.
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                CharSequence charSequence = adapter.getItem(i);
                String s = charSequence == null ? null : charSequence.toString();

                if (s != null && values.contains(s)) {
                    listView.setItemChecked(i, true);
                }
            }
        }

            // The finish button takes the app's theme color with white text, and gets a 2 dp white
            // border only in AMOLED.
            FancyButton next = (FancyButton) layout.findViewById(R.id.finished);

            next.setBackgroundColor(AppSettings.getInstance(getContext()).getThemeColor());
            next.setTextColor(getContext().getResources().getColor(android.R.color.white));
            next.setGravity(Gravity.CENTER);

            int radius = DisplayUtils.dpToPx(getContext(), 15);
            int spacing = DisplayUtils.dpToPx(getContext(), 8);
            int padding = DisplayUtils.dpToPx(getContext(), 20);

            LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) next.getLayoutParams();
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
            buttonParams.setMargins(spacing, padding, spacing, spacing);

            next.setLayoutParams(buttonParams);
            next.setRadius(radius);
            next.setPadding(padding, spacing, padding, spacing);

            if (MainActivity.amoledTheme) {
                next.setBorderWidth(DisplayUtils.dpToPx(getContext(), 2));
                next.setBorderColor(getContext().getResources().getColor(R.color.white));
            }

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Collects each checked row's text into selectedValues. The set is then stored
                    // under the same key read above, and commit writes it synchronously before the
                    // dialog closes.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        CharSequence charSequence = adapter.getItem(i);
                        String s = charSequence == null ? null : charSequence.toString();

                        if (s != null && listView.isItemChecked(i)) {
                            selectedValues.add((String) charSequence);
                        }
                    }

                    preferencesEditor.putStringSet(getContext().getResources().getString(R.string.key_channel_status_values), selectedValues);
                    preferencesEditor.commit();

                    getDialog().dismiss();

                    // Cancels and then reschedules the live status check right after the new set
                    // is committed.
                    mainActivity.cancelLiveStatusCheck();
                    mainActivity.scheduleLiveStatusCheck(true);
                }
            });

        return layout;
    }

    @Override
    public void onBindDialogView(View dialogView) {
        // Only the dark and AMOLED themes set a root background; the light layout keeps its own.
        // super runs after the recolor.
        LinearLayout mLayout = (LinearLayout) dialogView.findViewById(R.id.root);

        if (!MainActivity.amoledTheme && AppSettings.getInstance(getContext()).isDarkTheme()) {
            mLayout.setBackgroundColor(getContext().getResources().getColor(R.color.background_dark));
        } else if (MainActivity.amoledTheme) {
            mLayout.setBackgroundColor(getContext().getResources().getColor(R.color.tchat_black_amoled));
        }

        super.onBindDialogView(dialogView);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // the custom dialog view brings its own title and button
        if (getEntries() == null || getEntryValues() == null) {
            // Without both arrays, the base class prepares the dialog as usual.
            super.onPrepareDialogBuilder(builder);
            return;
        }
        // Skipping super leaves out the base class's single-choice item list, so only the inflated
        // view with its own title and finish button is shown.
        builder.setTitle(null);
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }
}
