/*
 * Shows a plain preference row whose title and summary are shifted 5 dp to the right and recolored
 * for the AMOLED or dark theme, with the light theme keeping the inherited colors; the four
 * constructors only pass through to the base class.
 */
package org.dralanex.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;

import unnamed.AppSettings;
import unnamed.DisplayUtils;

public class CustomPreference extends Preference {

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View mView = super.onCreateView(parent);
        TextView title = (TextView) mView.findViewById(android.R.id.title);
        TextView summary = (TextView) mView.findViewById(android.R.id.summary);

        // dpToPx converts 5 dp to pixels for the current display, so the offset matches the other
        // custom preference rows.
        int paddingLeft = DisplayUtils.dpToPx(getContext(), 5);

        title.setPadding(paddingLeft, 0, 0, 0);
        summary.setPadding(paddingLeft, 0, 0, 0);

        // AMOLED is checked first, so it wins when both flags are set. It makes the summary white,
        // while the dark theme gives the summary its own setting-summary color.
        if (MainActivity.amoledTheme) {
            title.setTextColor(getContext().getResources().getColor(R.color.white));
            summary.setTextColor(getContext().getResources().getColor(R.color.white));
        } else if (AppSettings.getInstance(getContext()).isDarkTheme()) {
            title.setTextColor(getContext().getResources().getColor(R.color.white));
            summary.setTextColor(getContext().getResources().getColor(R.color.dark_theme_setting_summary));
        }

        return mView;
    }
}
