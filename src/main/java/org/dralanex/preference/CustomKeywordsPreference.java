/*
 * Shows a dialog in which the user builds a set of custom keywords, stored as a string set under
 * key_custom_keywords_values in the settings file. onBindDialogView styles the dialog by theme and
 * loads the stored set into an ArrayAdapter behind the list. It then wires three actions: the add
 * button writes the typed word into the set, a long press on a row offers a delete item that
 * removes that word, and the finished button closes the dialog. Each action reads the stored set
 * afresh, changes a copy, commits it through the shared editor, and refills the adapter from that
 * same copy, so the list and storage match.
 */
package org.dralanex.preference;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import mehdi.sakout.fancybuttons.FancyButton;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;

import unnamed.AppSettings;
import unnamed.SettingsPreferences;
import unnamed.DisplayUtils;
import com.afollestad.materialdialogs.MaterialDialog;

public class CustomKeywordsPreference extends DialogPreference {
    /**
     * Opened once in the constructor; each listener reads the current keyword set from it rather
     * than keeping its own copy.
     */
    private SharedPreferences preferences;
    /**
     * A single editor reused for every commit made by the add and delete listeners.
     */
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Created anew on each onBindDialogView and shared by the add and delete listeners, which
     * clear and refill it after each commit.
     */
    private ArrayAdapter<String> keywordsAdapter;
    /**
     * The constructor's context, used for resources, inflation and AppSettings lookups alongside
     * getContext().
     */
    private Context context;

    /**
     * Sets the dialog body layout, whose views onBindDialogView looks up by id. Opens the settings
     * file named by key_settings_file from the application context with MODE_MULTI_PROCESS. The
     * editor is taken here but only committed later in the listeners, hence the suppressed
     * CommitPrefEdits warning.
     */
    @SuppressLint("CommitPrefEdits")
    public CustomKeywordsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preferences_custom_keywords_dialog);

        this.context = context;
        this.preferences = new SettingsPreferences(context.getApplicationContext().getSharedPreferences(
                context.getResources().getString(R.string.key_settings_file), Context.MODE_MULTI_PROCESS));
        this.preferencesEditor = preferences.edit();
    }

    /**
     * Pads the row's title and summary by 5 dp on the left and recolors them for the amoled or
     * dark theme; the light theme keeps the inflated colors. Unlike the checkbox preference, this
     * runs on every API level.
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
     * Clears the positive and negative buttons, so the dialog shows no standard buttons and is
     * closed through its own finished button. The custom title overrides the title set first, and
     * its text always comes from settings_custom_keywords_title rather than from getDialogTitle().
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        builder.setTitle(getDialogTitle());
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
        // Here the dark setting is checked before the amoled flag, the reverse of onCreateView, so
        // with both on, the dark title layout is used.
        if(AppSettings.getInstance(context).isDarkTheme()) {
            View titleView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_title_dark, null);
            ((TextView) titleView.findViewById(R.id.alertTitle)).setText(context.getResources().getString(R.string.settings_custom_keywords_title));
            builder.setCustomTitle(titleView);
        } else if(MainActivity.amoledTheme) {
            View titleView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_title_amoled, null);
            ((TextView) titleView.findViewById(R.id.alertTitle)).setText(context.getResources().getString(R.string.settings_custom_keywords_title));
            builder.setCustomTitle(titleView);
        } else {
            View titleView = LayoutInflater.from(context).inflate(R.layout.custom_dialog_title, null);
            ((TextView) titleView.findViewById(R.id.alertTitle)).setText(context.getResources().getString(R.string.settings_custom_keywords_title));
            builder.setCustomTitle(titleView);
        }
    }

    /**
     * Runs each time the dialog is shown. The layout set in the constructor must supply edit_text,
     * add, finished, root, tap_to_delete and list. Both buttons are styled alike from the theme
     * color before the list is built and the listeners are attached.
     */
    @Override
    public void onBindDialogView(View view) {
        final EditText customKeywordsET = (EditText) view.findViewById(R.id.edit_text);
        customKeywordsET.setHint(context.getResources().getString(R.string.type_here));
        customKeywordsET.requestFocus();

        FancyButton addButton = (FancyButton) view.findViewById(R.id.add);
        FancyButton finishedButton = (FancyButton) view.findViewById(R.id.finished);

        addButton.setBackgroundColor(AppSettings.getInstance(getContext()).getThemeColor());
        addButton.setTextColor(getContext().getResources().getColor(android.R.color.white));
        addButton.setGravity(Gravity.CENTER);

        // The 20 dp value serves as the buttons' top margin and their left and right padding, 8 dp
        // covers the other margins and the top and bottom padding, and the 15 dp radius rounds the
        // corners.
        int radius = DisplayUtils.dpToPx(getContext(), 15);
        int margin = DisplayUtils.dpToPx(getContext(), 8);
        int paddingAndMargin = DisplayUtils.dpToPx(getContext(), 20);
        LinearLayout.LayoutParams addButtonLP = (LinearLayout.LayoutParams) addButton.getLayoutParams();
        addButtonLP.gravity = Gravity.CENTER_HORIZONTAL;
        addButtonLP.setMargins(margin, paddingAndMargin, margin, margin);
        addButton.setLayoutParams(addButtonLP);
        addButton.setRadius(radius);
        addButton.setPadding(paddingAndMargin, margin, paddingAndMargin, margin);

        // Only the amoled flag adds a 2 dp white border; other themes draw the buttons without
        // one.
        if(MainActivity.amoledTheme) {
            addButton.setBorderWidth(DisplayUtils.dpToPx(getContext(), 2));
            addButton.setBorderColor(getContext().getResources().getColor(R.color.white));
        }

        finishedButton.setBackgroundColor(AppSettings.getInstance(getContext()).getThemeColor());
        finishedButton.setTextColor(getContext().getResources().getColor(android.R.color.white));
        finishedButton.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams finishedButtonLP = (LinearLayout.LayoutParams) finishedButton.getLayoutParams();
        finishedButtonLP.gravity = Gravity.CENTER_HORIZONTAL;
        finishedButtonLP.setMargins(margin, paddingAndMargin, margin, margin);
        finishedButton.setLayoutParams(finishedButtonLP);
        finishedButton.setRadius(radius);
        finishedButton.setPadding(paddingAndMargin, margin, paddingAndMargin, margin);

        if(MainActivity.amoledTheme) {
            finishedButton.setBorderWidth(DisplayUtils.dpToPx(getContext(), 2));
            finishedButton.setBorderColor(getContext().getResources().getColor(R.color.white));
        }

        LinearLayout root = (LinearLayout) view.findViewById(R.id.root);
        TextView tapTextView = (TextView) view.findViewById(R.id.tap_to_delete);
        // The text field keeps a white background in every theme, so its text color is set to
        // tchat_black_amoled in both the dark and amoled themes; the light theme keeps the
        // inflated text color.
        customKeywordsET.setBackgroundColor(getContext().getResources().getColor(R.color.white));

        if (AppSettings.getInstance(context).isDarkTheme()) {
            root.setBackgroundColor(getContext().getResources().getColor(R.color.background_dark));
            customKeywordsET.setTextColor(getContext().getResources().getColor(R.color.tchat_black_amoled));
            tapTextView.setTextColor(getContext().getResources().getColor(R.color.dark_theme_text_color));
        } else if (MainActivity.amoledTheme) {
            root.setBackgroundColor(getContext().getResources().getColor(R.color.tchat_black_amoled));
            customKeywordsET.setTextColor(getContext().getResources().getColor(R.color.tchat_black_amoled));
            tapTextView.setTextColor(getContext().getResources().getColor(R.color.white));
        }

        ListView keywordsLV = (ListView) view.findViewById(R.id.list);

        // Copied into a list only to feed the adapter; on first use, the empty default set gives
        // an empty list. Rows follow the set's iteration order, which need not match the order in
        // which words were added.
        ArrayList<String> customKeywordsSet = new ArrayList<>(preferences.getStringSet(
                getContext().getResources().getString(R.string.key_custom_keywords_values),
                new HashSet<String>()));

        int adapterLayout = R.layout.custom_preference_keyword_item;
        // Same precedence as the dialog title: dark before amoled, and the light item layout
        // otherwise.
        if(AppSettings.getInstance(context).isDarkTheme()) {
            adapterLayout = R.layout.custom_preference_keyword_item_dark;
        } else if(MainActivity.amoledTheme) {
            adapterLayout = R.layout.custom_preference_keyword_item_amoled;
        }

        // A fresh adapter on every bind, so the list always starts from the stored set rather than
        // from an earlier dialog's contents.
        keywordsAdapter = new ArrayAdapter<>(context, adapterLayout);
        keywordsAdapter.clear();
        keywordsAdapter.addAll(customKeywordsSet);
        keywordsLV.setAdapter(keywordsAdapter);

        final String deleteLabel = context.getResources().getString(R.string.delete_keyword);
        // A long press opens a one-item list whose only entry is the delete label; choosing it
        // removes the pressed word. The three branches differ only in the dialog's background and
        // item colors: dark, then amoled, then the library default. The position is captured when
        // the row is pressed and resolved through keywordsAdapter when the item is chosen.
        keywordsLV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final CharSequence[] items = {deleteLabel};

                if(AppSettings.getInstance(getContext()).isDarkTheme()) {
                    new MaterialDialog.Builder(getContext()).items(items)
                    .backgroundColor(getContext().getResources().getColor(R.color.background_dark))
                    .itemsColor(getContext().getResources().getColor(R.color.dark_theme_setting_summary))
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int selectedIndex, CharSequence text) {
                            // The stored set is copied before removal because the instance
                            // getStringSet returns must not be modified. Example: with
                            // {"cat","dog"} stored, a long press on the "dog" row and the delete
                            // item give the copy {"cat"}, which is committed and refills the
                            // adapter. A word not in the set leaves the copy unchanged, and it is
                            // still committed.
                            Set<String> customKeywordsSet = preferences.getStringSet(
                                    getContext().getResources().getString(R.string.key_custom_keywords_values),
                                    new HashSet<String>());

                            Set<String> customKeywordSetCopy = new HashSet<>(customKeywordsSet);
                            customKeywordSetCopy.remove(keywordsAdapter.getItem(position));
                            preferencesEditor.putStringSet(
                                    getContext().getResources().getString(R.string.key_custom_keywords_values),
                                    customKeywordSetCopy).commit();

                            // Refilled from the committed copy rather than by removing one row, so
                            // the list matches storage exactly.
                            keywordsAdapter.clear();
                            keywordsAdapter.addAll(customKeywordSetCopy);
                            keywordsAdapter.notifyDataSetChanged();
                        }
                    }).build().show();
                } else if(MainActivity.amoledTheme) {
                    new MaterialDialog.Builder(getContext()).items(items)
                    .backgroundColor(getContext().getResources().getColor(R.color.tchat_black_amoled))
                    .itemsColor(getContext().getResources().getColor(R.color.white))
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int selectedIndex, CharSequence text) {
                            // Same removal as the dark branch; only the dialog colors differ.
                            Set<String> customKeywordsSet = preferences.getStringSet(
                                    getContext().getResources().getString(R.string.key_custom_keywords_values),
                                    new HashSet<String>());

                            Set<String> customKeywordSetCopy = new HashSet<>(customKeywordsSet);
                            customKeywordSetCopy.remove(keywordsAdapter.getItem(position));
                            preferencesEditor.putStringSet(
                                    getContext().getResources().getString(R.string.key_custom_keywords_values),
                                    customKeywordSetCopy).commit();

                            keywordsAdapter.clear();
                            keywordsAdapter.addAll(customKeywordSetCopy);
                            keywordsAdapter.notifyDataSetChanged();
                        }
                    }).build().show();

                } else {
                    new MaterialDialog.Builder(getContext()).items(items).itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int selectedIndex, CharSequence text) {
                            // Same removal again, with the library's default dialog colors.
                            Set<String> customKeywordsSet = preferences.getStringSet(
                                    getContext().getResources().getString(R.string.key_custom_keywords_values),
                                    new HashSet<String>());

                            Set<String> customKeywordSetCopy = new HashSet<>(customKeywordsSet);
                            customKeywordSetCopy.remove(keywordsAdapter.getItem(position));
                            preferencesEditor.putStringSet(
                                    getContext().getResources().getString(R.string.key_custom_keywords_values),
                                    customKeywordSetCopy).commit();

                            keywordsAdapter.clear();
                            keywordsAdapter.addAll(customKeywordSetCopy);
                            keywordsAdapter.notifyDataSetChanged();
                        }
                    }).build().show();
                }
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        // Reads the stored set, copies it, and adds the typed text only if it is non-empty and not
        // already present. The text is used exactly as typed, without trimming, so "cat " and
        // "cat" are different keywords. The field is not cleared afterwards.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Set<String> customKeywordsSet = preferences.getStringSet(
                        getContext().getResources().getString(R.string.key_custom_keywords_values),
                        new HashSet<String>());

                Set<String> customKeywordSetCopy = new HashSet<>(customKeywordsSet);
                if (customKeywordsET.getText().toString().length() > 0 &&
                        !customKeywordSetCopy.contains(customKeywordsET.getText().toString())) {
                    customKeywordSetCopy.add(customKeywordsET.getText().toString());
                }

                // The write is skipped only when the result is empty, that is, when nothing was
                // stored and nothing usable was typed. Example: with {"cat"} stored and "cat"
                // typed, the copy is still {"cat"} with size 1, so it is committed and the list is
                // refilled unchanged.
                if(customKeywordSetCopy.size() > 0) {
                    preferencesEditor.putStringSet(
                            getContext().getResources().getString(R.string.key_custom_keywords_values),
                            customKeywordSetCopy).commit();
                    keywordsAdapter.clear();
                    keywordsAdapter.addAll(customKeywordSetCopy);
                    keywordsAdapter.notifyDataSetChanged();
                }
            }
        });

        // Closes the dialog directly. Each add or delete has already committed its change, and
        // this class saves nothing further on close.
        finishedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // DialogPreference's own binding runs after all the custom setup above.
        super.onBindDialogView(view);
    }
}
