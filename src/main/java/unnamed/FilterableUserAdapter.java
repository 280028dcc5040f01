/*
 * List adapter for user names mixed with section header strings, searchable through getFilter.
 * Rows equal to the mods, staff, admins, global mods or viewers strings are drawn as headers with
 * a badge image, colour and larger text; all other rows are plain names. UserNameFilter builds a
 * case-insensitive substring match from the full list and publishResults swaps it in, after which
 * getCount and getItem read the filtered list. Row views are recycled, with a ViewHolder kept in
 * each view's tag.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;

public final class FilterableUserAdapter extends BaseAdapter implements Filterable {
    /**
     * The list passed in, held without copying; filtering reads it and never changes it.
     */
    private final ArrayList<String> users;
    private final Context context;
    /**
     * Set by the first published filter result and never cleared; a later empty constraint
     * publishes the full list instead.
     */
    private boolean filtering = false;
    private UserNameFilter filter;
    /**
     * Non-null whenever filtering is true, because publishResults sets both together.
     */
    private ArrayList<String> filteredUsers;

    public FilterableUserAdapter(ArrayList<String> nameList, Context context) {
        users = nameList;
        this.context = context;
    }

    @Override
    public final int getCount() {
        // Counts whichever list getItem reads from, so the two stay in step.
        return filtering ? filteredUsers.size() : users.size();
    }

    @Override
    public final Object getItem(int position) {
        final Object result;

        if (!filtering) {
            result = users.get(position);
        } else {
            result = filteredUsers.get(position);
        }

        return result;
    }

    @Override
    public final long getItemId(int position) {
        // Ids follow the position, not the user, so they change when filtering reorders rows.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final View result;
        final ViewHolder holder;

        // A row is inflated only when no view is offered for reuse; the theme background is
        // applied at that point, dark theme before AMOLED, and stays with the view.
        if (convertView == null) {
            holder = new ViewHolder();
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_list_user, null);

            holder.label = result.findViewById(R.id.textView);

            if (AppSettings.getInstance(context).isDarkTheme()) {
                holder.label.setBackgroundColor(context.getResources().getColor(R.color.background_dark));
            } else if (MainActivity.amoledTheme) {
                holder.label.setBackgroundColor(context.getResources().getColor(R.color.tchat_black_amoled));
            }

            result.setTag(holder);
        } else {
            result = convertView;
            holder = (ViewHolder) result.getTag();
        }

        // Headers are found by exact, case-sensitive equality with the resource strings. Every
        // branch sets text, colour, size and padding because a recycled view may still carry
        // another row's header styling.
        if (getItem(position).equals(context.getString(R.string.mods))) {
            // Two leading spaces: the badge image span covers the first, and the second separates
            // the badge from the text.
            SpannableString spannableString = new SpannableString("  " + getItem(position).toString());
            Drawable d = context.getResources().getDrawable(R.drawable.badge_mod);
            // The badge edge is the font size converted from dp to pixels, times 1.2 and
            // truncated; e.g. 27 px gives 32 px. The viewers icon uses 1.4, so 25 px gives 35 px.
            int px = (int) (DisplayUtils.dpToPx(context, AppSettings.getInstance(context).getFontSize()) * 1.2);
            d.setBounds(0, 0, px, px);
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            spannableString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.label.setText(spannableString);
            holder.label.setTextColor(Color.GREEN);
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.label.setPadding(30, 40, 40, 15);
        } else if (getItem(position).equals(context.getString(R.string.staff))){
            SpannableString spannableString = new SpannableString("  " + getItem(position).toString());
            Drawable d = context.getResources().getDrawable(R.drawable.badge_staff);
            int px = (int) (DisplayUtils.dpToPx(context, AppSettings.getInstance(context).getFontSize()) * 1.2);
            d.setBounds(0, 0, px, px);
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            spannableString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.label.setText(spannableString);
            holder.label.setTextColor(Color.RED);
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.label.setPadding(30, 40, 40, 15);
        } else if (getItem(position).equals(context.getString(R.string.admins))){
            SpannableString spannableString = new SpannableString("  " + getItem(position).toString());
            Drawable d = context.getResources().getDrawable(R.drawable.badge_admin);
            int px = (int) (DisplayUtils.dpToPx(context, AppSettings.getInstance(context).getFontSize()) * 1.2);
            d.setBounds(0, 0, px, px);
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            spannableString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.label.setText(spannableString);
            holder.label.setTextColor(Color.BLUE);
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.label.setPadding(30, 40, 40, 15);
        } else if (getItem(position).equals(context.getString(R.string.globalmods))){
            // Global mods reuse the mod badge and the green text.
            SpannableString spannableString = new SpannableString("  " + getItem(position).toString());
            Drawable d = context.getResources().getDrawable(R.drawable.badge_mod);
            int px = (int) (DisplayUtils.dpToPx(context, AppSettings.getInstance(context).getFontSize()) * 1.2);
            d.setBounds(0, 0, px, px);
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            spannableString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.label.setText(spannableString);
            holder.label.setTextColor(Color.GREEN);
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.label.setPadding(30, 40, 40, 15);
        } else if (getItem(position).equals(context.getString(R.string.viewers))){
            SpannableString spannableString = new SpannableString("  " + getItem(position).toString());
            Drawable d = context.getResources().getDrawable(R.drawable.ic_person_black_36dp);
            int px = (int) (DisplayUtils.dpToPx(context, AppSettings.getInstance(context).getFontSize()) * 1.4);
            d.setBounds(0, 0, px, px);
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
            spannableString.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.label.setText(spannableString);
            holder.label.setTextColor(Color.BLACK);
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            holder.label.setPadding(30, 40, 40, 15);

            if (AppSettings.getInstance(context).isDarkTheme()) {
                holder.label.setTextColor(context.getResources().getColor(R.color.white));
            } else if (MainActivity.amoledTheme) {
                holder.label.setTextColor(context.getResources().getColor(R.color.white));
            }
        }else{
            // Plain name rows use smaller text and less top padding than headers.
            holder.label.setText(getItem(position).toString());
            holder.label.setTextColor(context.getResources().getColor(R.color.tchat_black_amoled));
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            holder.label.setPadding(30, 5, 40, 15);

            if (AppSettings.getInstance(context).isDarkTheme()) {
                holder.label.setTextColor(context.getResources().getColor(R.color.white));
            } else if (MainActivity.amoledTheme) {
                holder.label.setTextColor(context.getResources().getColor(R.color.white));
            }
        }

        return result;
    }

    @Override
    public final Filter getFilter() {
        // Created on first request and reused, so all callers share one filter.
        if (filter == null) {
            filter = new UserNameFilter();
        }

        return filter;
    }

    final class UserNameFilter extends Filter {

        /**
         * Android's Filter runs this off the UI thread. For a null or empty constraint it returns
         * users itself rather than a copy. Headers are filtered like names, so a header stays only
         * if its own text contains the constraint; e.g. "Ab" keeps "xaby" and "ABC" but not "ba".
         */
        @Override
        protected final FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            ArrayList<String> tempList = new ArrayList<>(); // tempList for filtering

            if (constraint != null && constraint.length() > 0) { // if constraint is not empty we filter
                for (String user : users) { // iterate over user list
                    if (user.toLowerCase().contains(constraint.toString().toLowerCase())) { // if the user name contains the constraint we add it
                        tempList.add(user);
                    }
                }

                filterResults.count = tempList.size(); // count
                filterResults.values = tempList; // list of filtered items
            } else {
                filterResults.count = users.size();
                filterResults.values = users;
            }

            return filterResults;
        }

        @Override
        protected final void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; after an empty constraint filteredUsers is the same list
            // object as users.
            filtering = true;
            filteredUsers = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the row's text view in the view tag so recycled rows skip findViewById.
     */
    static final class ViewHolder {
        TextView label;

    }
}
