/*
 * Edits a quiet-hours range in a dialog with two 24-hour time pickers on Start and End tabs, an
 * enable checkbox and a button that saves the times. The constructor picks the dialog layout for
 * the theme and opens the settings file with one shared editor. onPrepareDialogBuilder swaps the
 * builder's title and buttons for a themed custom title. onBindDialogView fills the inflated view
 * from stored values and wires up the controls. The checkbox writes its flag on every toggle,
 * while the four time fields are written only when the button is pressed, which also closes the
 * dialog.
 */
package org.dralanex.preference;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.preference.DialogPreference;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import mehdi.sakout.fancybuttons.FancyButton;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;

import unnamed.AppSettings;
import unnamed.SettingsPreferences;
import unnamed.DisplayUtils;

public class CustomTimeRangePreference extends DialogPreference {

    /**
     * Kept from the constructor and used, alongside getContext(), for theme checks and resources
     * in later callbacks.
     */
    private final Context context;
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor preferencesEditor;
    private TimePicker startTimePicker;
    private TimePicker endTimePicker;

    @SuppressLint("CommitPrefEdits")
    public CustomTimeRangePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // AMOLED takes precedence over dark when choosing the dialog body layout. The title and
        // background code below tests dark first, so with both flags set the body is AMOLED but
        // the title layout and root color follow the dark branch.
        if (MainActivity.amoledTheme) {
            setDialogLayoutResource(R.layout.custom_timerange_picker_amoled);
        } else if (AppSettings.getInstance(context).isDarkTheme()) {
            setDialogLayoutResource(R.layout.custom_timerange_picker_dark);
        } else {
            setDialogLayoutResource(R.layout.custom_timerange_picker);
        }

        this.context = context;
        this.preferences = new SettingsPreferences(context.getApplicationContext().getSharedPreferences(context.getResources().getString(R.string.key_settings_file), Context.MODE_MULTI_PROCESS));
        this.preferencesEditor = preferences.edit();
    }

    /**
     * Same row styling as the other preferences: 5 dp of left padding and text colors chosen by
     * theme.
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
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The plain title and default buttons are cleared because the custom title and the
        // in-layout button replace them. setCustomTitle below takes over the title area, so the
        // text shown is always settings_quiet_title rather than getDialogTitle().
        builder.setTitle(getDialogTitle());
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);

        LayoutInflater inflater;
        View layout;
        TextView titleTextView;

        if (AppSettings.getInstance(context).isDarkTheme()) {
            inflater = LayoutInflater.from(context);
            layout = inflater.inflate(R.layout.custom_dialog_title_dark, null);
            titleTextView = (TextView) layout.findViewById(R.id.alertTitle);
            titleTextView.setText(context.getResources().getString(R.string.settings_quiet_title));
            builder.setCustomTitle(layout);
        } else if (MainActivity.amoledTheme) {
            inflater = LayoutInflater.from(context);
            layout = inflater.inflate(R.layout.custom_dialog_title_amoled, null);
            titleTextView = (TextView) layout.findViewById(R.id.alertTitle);
            titleTextView.setText(context.getResources().getString(R.string.settings_quiet_title));
            builder.setCustomTitle(layout);
        } else {
            inflater = LayoutInflater.from(context);
            layout = inflater.inflate(R.layout.custom_dialog_title, null);
            titleTextView = (TextView) layout.findViewById(R.id.alertTitle);
            titleTextView.setText(context.getResources().getString(R.string.settings_quiet_title));
            builder.setCustomTitle(layout);
        }

        // super runs only after the custom title is in place.
        super.onPrepareDialogBuilder(builder);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindDialogView(View dialogView) {
        // In the light theme the root keeps the layout's own background.
        RelativeLayout mLayout = (RelativeLayout) dialogView.findViewById(R.id.root);

        if (AppSettings.getInstance(context).isDarkTheme()) {
            mLayout.setBackgroundColor(getContext().getResources().getColor(R.color.background_dark));
        } else if (MainActivity.amoledTheme) {
            mLayout.setBackgroundColor(getContext().getResources().getColor(R.color.tchat_black_amoled));
        }

        TabHost mTabHost = (TabHost) dialogView.findViewById(R.id.tabHost);

        FancyButton next = (FancyButton) dialogView.findViewById(R.id.bSetTimeRange);
        next.setBackgroundColor(AppSettings.getInstance(getContext()).getThemeColor());
        next.setTextColor(getContext().getResources().getColor(android.R.color.white));
        next.setGravity(Gravity.CENTER);

        // The cast requires the button's parent to be a LinearLayout. The margins become 8 dp on
        // the sides and bottom and 20 dp on top.
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) next.getLayoutParams();
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL;

        int radius = DisplayUtils.dpToPx(getContext(), 15);
        int spacing = DisplayUtils.dpToPx(getContext(), 8);
        int padding = DisplayUtils.dpToPx(getContext(), 20);

        buttonParams.setMargins(spacing, padding, spacing, spacing);
        next.setLayoutParams(buttonParams);
        next.setRadius(radius);
        next.setPadding(padding, spacing, padding, spacing);

        if (MainActivity.amoledTheme) {
            next.setBorderWidth(DisplayUtils.dpToPx(getContext(), 2));
            next.setBorderColor(getContext().getResources().getColor(R.color.white));
        }

        startTimePicker = (TimePicker) dialogView.findViewById(R.id.startTimePicker);
        endTimePicker = (TimePicker) dialogView.findViewById(R.id.endTimePicker);

        // The checked state is set before the listener is attached, so restoring it from settings
        // does not trigger a write.
        CheckBox isEnabled = (CheckBox) dialogView.findViewById(R.id.enabled);
        if (AppSettings.getInstance(getContext()).isQuietEnabled()) {
            isEnabled.setChecked(true);
        }
        // Each toggle commits the quiet flag at once, apart from the save button, so closing the
        // dialog without pressing the button still keeps the new flag.
        isEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean checked) {
                if (checked) {
                    preferencesEditor.putBoolean(getContext().getResources().getString(R.string.key_quiet_enabled), true);
                    preferencesEditor.commit();
                } else {
                    preferencesEditor.putBoolean(getContext().getResources().getString(R.string.key_quiet_enabled), false);
                    preferencesEditor.commit();
                }
            }
        });

        // Missing keys fall back to integer resources, so the first open shows the default quiet
        // range.
        startTimePicker.setCurrentHour(preferences.getInt(getContext().getString(R.string.key_quiet_start_hour),
                getContext().getResources().getInteger(R.integer.default_quiet_start_hour)));

        startTimePicker.setCurrentMinute(preferences.getInt(getContext().getString(R.string.key_quiet_start_min),
                getContext().getResources().getInteger(R.integer.default_quiet_start_min)));

        endTimePicker.setCurrentHour(preferences.getInt(getContext().getString(R.string.key_quiet_end_hour),
                getContext().getResources().getInteger(R.integer.default_quiet_end_hour)));

        endTimePicker.setCurrentMinute(preferences.getInt(getContext().getString(R.string.key_quiet_end_min),
                getContext().getResources().getInteger(R.integer.default_quiet_end_min)));

        // Shows the pickers in 24-hour form; getCurrentHour reports 0 to 23 in either mode.
        startTimePicker.setIs24HourView(true);
        endTimePicker.setIs24HourView(true);

        if (MainActivity.amoledTheme || AppSettings.getInstance(context).isDarkTheme()) {
            // All four states map to white, so the checkbox tint is white in every state.
            // ColorStateList uses the first state row that matches.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled},
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_pressed}
            };

            int[] color = new int[]{
                    context.getResources().getColor(R.color.white),
                    context.getResources().getColor(R.color.white),
                    context.getResources().getColor(R.color.white),
                    context.getResources().getColor(R.color.white)
            };

            ColorStateList colorStateList = new ColorStateList(states, color);
            CompoundButtonCompat.setButtonTintList(isEnabled, colorStateList);
            isEnabled.setTextColor(getContext().getResources().getColor(R.color.white));
        }

        // findViewById on a view returns that view when the id matches, so this lookup keeps the
        // same TabHost. setup() must run before addTab when the host comes from a layout rather
        // than a TabActivity.
        mTabHost = (TabHost) mTabHost.findViewById(R.id.tabHost);
        mTabHost.setup();

        // Each tab shows one of the layout's picker groups, with the start time first and the end
        // time second.
        TabHost.TabSpec tabOne = mTabHost.newTabSpec("one");
        tabOne.setContent(R.id.startTimeGroup);
        tabOne.setIndicator(getContext().getResources().getString(R.string.notifications_quiet_hours_start));

        TabHost.TabSpec tabTwo = mTabHost.newTabSpec("two");
        tabTwo.setContent(R.id.endTimeGroup);
        tabTwo.setIndicator(getContext().getResources().getString(R.string.notifications_quiet_hours_end));

        mTabHost.addTab(tabOne);
        mTabHost.addTab(tabTwo);

        // Tab label colors follow the dark-then-AMOLED order. Each label is read as the tab view's
        // child at index 1.
        if (AppSettings.getInstance(context).isDarkTheme()) {
            for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
                ViewGroup v = (ViewGroup) mTabHost.getTabWidget().getChildAt(i);
                TextView tv = (TextView) v.getChildAt(1);
                tv.setTextColor(getContext().getResources().getColor(R.color.dark_theme_text_color));
            }
        } else if (MainActivity.amoledTheme) {
            for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
                ViewGroup v = (ViewGroup) mTabHost.getTabWidget().getChildAt(i);
                TextView tv = (TextView) v.getChildAt(1);
                tv.setTextColor(getContext().getResources().getColor(R.color.white));
            }
        }

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // No order between start and end is enforced. An overnight range such as 22:00 to
                // 07:00 is saved as start 22:00 and end 07:00, exactly as picked.
                int startTimeHour = startTimePicker.getCurrentHour();
                int startTimeMin = startTimePicker.getCurrentMinute();

                int endTimeHour = endTimePicker.getCurrentHour();
                int endTimeMin = endTimePicker.getCurrentMinute();

                preferencesEditor.putInt(getContext().getResources().getString(R.string.key_quiet_start_hour), startTimeHour);
                preferencesEditor.putInt(getContext().getResources().getString(R.string.key_quiet_start_min), startTimeMin);
                preferencesEditor.putInt(getContext().getResources().getString(R.string.key_quiet_end_hour), endTimeHour);
                preferencesEditor.putInt(getContext().getResources().getString(R.string.key_quiet_end_min), endTimeMin);
                // One commit writes all four values together before the dialog is dismissed; the
                // enabled flag is not touched here.
                preferencesEditor.commit();

                getDialog().dismiss();
            }
        });

        // super is called last, after all controls are bound.
        super.onBindDialogView(dialogView);
    }
}
