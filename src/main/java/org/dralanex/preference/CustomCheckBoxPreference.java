/*
 * Picks the checkbox widget and whole-row layouts for a checkbox preference from the active theme.
 * On older platform levels it also pads and recolors the row's title and summary after the row is
 * inflated. Every constructor runs the same selection: the static MainActivity.amoledTheme flag
 * wins, then AppSettings' dark-theme setting, and the light layouts are the default. The theme is
 * read once, at construction, so a preference built before a theme switch keeps its old layouts
 * until it is created again.
 */
package org.dralanex.preference;

import android.content.Context;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;

import unnamed.AppSettings;
import unnamed.DisplayUtils;

public class CustomCheckBoxPreference extends CheckBoxPreference {

    /**
     * The widget layout is set on every API level. The row layout is replaced only from Lollipop
     * (API 21) on; below that the default row is kept and onCreateView styles its text instead.
     * Example: with the amoled flag false and the dark theme on, the widget becomes
     * preferences_checkbox_dark and, on API 21 and up, the row becomes
     * custom_preference_layout_dark.
     */
    public CustomCheckBoxPreference(Context context) {
        super(context);
        int checkBoxLayout = R.layout.preferences_checkbox_light;
        int preferenceLayout = R.layout.custom_preference_layout;
        // Checked before the dark setting, so the amoled layouts are used even when the dark theme
        // is also on.
        if(MainActivity.amoledTheme) {
            checkBoxLayout = R.layout.preferences_checkbox_amoled;
            preferenceLayout = R.layout.custom_preference_layout_amoled;
        } else if (AppSettings.getInstance(getContext()).isDarkTheme()) {
            checkBoxLayout = R.layout.preferences_checkbox_dark;
            preferenceLayout = R.layout.custom_preference_layout_dark;
        }
        setWidgetLayoutResource(checkBoxLayout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setLayoutResource(preferenceLayout);
        }
    }

    /**
     * Same theme selection as the one-argument constructor; this is the form used when the
     * preference is inflated from XML attributes.
     */
    public CustomCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        int checkBoxLayout = R.layout.preferences_checkbox_light;
        int preferenceLayout = R.layout.custom_preference_layout;
        if(MainActivity.amoledTheme) {
            checkBoxLayout = R.layout.preferences_checkbox_amoled;
            preferenceLayout = R.layout.custom_preference_layout_amoled;
        } else if (AppSettings.getInstance(getContext()).isDarkTheme()) {
            checkBoxLayout = R.layout.preferences_checkbox_dark;
            preferenceLayout = R.layout.custom_preference_layout_dark;
        }
        setWidgetLayoutResource(checkBoxLayout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setLayoutResource(preferenceLayout);
        }
    }

    /**
     * Same theme selection, with a default style attribute passed through to CheckBoxPreference.
     */
    public CustomCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int checkBoxLayout = R.layout.preferences_checkbox_light;
        int preferenceLayout = R.layout.custom_preference_layout;
        if(MainActivity.amoledTheme) {
            checkBoxLayout = R.layout.preferences_checkbox_amoled;
            preferenceLayout = R.layout.custom_preference_layout_amoled;
        } else if (AppSettings.getInstance(getContext()).isDarkTheme()) {
            checkBoxLayout = R.layout.preferences_checkbox_dark;
            preferenceLayout = R.layout.custom_preference_layout_dark;
        }
        setWidgetLayoutResource(checkBoxLayout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setLayoutResource(preferenceLayout);
        }
    }

    /**
     * Same theme selection, with both a style attribute and a style resource passed through.
     */
    public CustomCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        int checkBoxLayout = R.layout.preferences_checkbox_light;
        int preferenceLayout = R.layout.custom_preference_layout;

        if(MainActivity.amoledTheme) {
            checkBoxLayout = R.layout.preferences_checkbox_amoled;
            preferenceLayout = R.layout.custom_preference_layout_amoled;
        } else if (AppSettings.getInstance(getContext()).isDarkTheme()) {
            checkBoxLayout = R.layout.preferences_checkbox_dark;
            preferenceLayout = R.layout.custom_preference_layout_dark;
        }
        setWidgetLayoutResource(checkBoxLayout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setLayoutResource(preferenceLayout);
        }
    }

    /**
     * Runs on each row inflation, after super has built the view, so the lookups by
     * android.R.id.title and android.R.id.summary rely on those ids existing in the inflated row.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        View preferenceView = super.onCreateView(parent);
        // The range includes API 21, so on Lollipop the row gets both the custom layout from the
        // constructor and this padding and coloring; above it, only the layout applies. In the
        // light theme only the 5 dp left padding changes, and the colors stay as inflated.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {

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
        }
        return preferenceView;
    }
}
