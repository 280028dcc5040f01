/*
 * Shows (id, label) pairs as checkboxes in a reorderable list. Checking a box shows an info toast
 * and passes that row's id to the MessageOptionsView through setCommand. The first value of each
 * pair is the stable id the base adapter needs. Each holder wraps a new CheckBox with a fixed
 * layout, and with white or dark-theme colours when those themes are on. Both bind paths run the
 * base binding first and then set the label and the tag.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.support.v4.util.Pair;
import android.support.v4.widget.CompoundButtonCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;
import org.dralanex.view.custom.MessageOptionsView;

public final class OptionsAdapter extends ReorderableAdapter<Pair<Integer, String>, OptionsAdapter.OptionHolder> {
    MessageOptionsView optionsView;
    /**
     * Passed to each holder when it is built: true makes a long press select the row, and false
     * makes a touch-down select it. Change it before holders are created for it to take effect.
     */
    boolean useLongClick = true;

    @Override
    public final long getItemIdAt(int position) {
        // The pair's first value is the id; if ids repeat, positionOfId only ever finds the first
        // of them.
        return items.get(position).first;
    }

    final class OptionHolder extends ItemHolder {
        CheckBox checkBox;

        OptionHolder(View view) {
            super(view, useLongClick);
            // The holder is never reused, so a checked state cannot carry over to another row's
            // item through recycling.
            setIsRecyclable(false);

            checkBox = (CheckBox) view;
            checkBox.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            checkBox.setTextSize(18);
            checkBox.setPadding(30, 30, 30, 30);
            checkBox.setVisibility(View.VISIBLE);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a change to checked acts; unchecking does nothing. The position is read
                    // at the time of the click, so after a move the id sent matches the row's
                    // current item.
                    if (isChecked) {
                        try {
                            // Toast errors are ignored so that setCommand still runs.
                            ToastUtils.show(view.getContext(), view.getContext().getResources().getString(R.string.one_option), Toast.LENGTH_SHORT, ToastUtils.INFO);
                        } catch (Exception e){}
                        optionsView.setCommand(getItemIdAt(getAdapterPosition()));
                    }
                }
            });
            if (AppSettings.getInstance(view.getContext()).isDarkTheme()) {
                // The first entry matches the checked state and the empty array matches every
                // other state; both get the same colour, so the tint looks the same checked or
                // not.
                int[][] states = new int[][] {
                        new int[] { android.R.attr.state_checked }, // checked
                        new int[0]
                };

                int[] colors = new int[] {
                        view.getContext().getResources().getColor(R.color.dark_theme_text_color),
                        view.getContext().getResources().getColor(R.color.dark_theme_text_color)
                };

                checkBox.setTextColor(view.getContext().getResources().getColor(R.color.dark_theme_text_color));
                CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
            } else if (MainActivity.amoledTheme) {
                int[][] states = new int[][] {
                        new int[] { android.R.attr.state_checked }, // checked
                        new int[0]
                };

                int[] colors = new int[] {
                        view.getContext().getResources().getColor(R.color.white),
                        view.getContext().getResources().getColor(R.color.white)
                };

                checkBox.setTextColor(view.getContext().getResources().getColor(R.color.white));
                CompoundButtonCompat.setButtonTintList(checkBox, new ColorStateList(states, colors));
            }
        }
    }

    public OptionsAdapter(ArrayList<Pair<Integer, String>> commands, MessageOptionsView optionsView) {
        super();
        this.optionsView = optionsView;

        // The list is stored by reference, so moveItem reorders the caller's list as well.
        setItems(commands);
    }

    @Override
    public final OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored; every row is a new CheckBox.
        return new OptionHolder(new CheckBox(parent.getContext()));
    }

    @Override
    public final void bindItem(OptionHolder vh, int position) {
        bindOption(vh, position);
    }

    @Override
    public final void onBindViewHolder(OptionHolder vh, int position) {
        bindOption(vh, position);
    }

    private void bindOption(OptionHolder vh, int position) {
        // The base binding sets itemId, hides the row if it is the selected id, and attaches the
        // listener.
        super.bindItem(vh, position);
        String item = items.get(position).second;

        vh.checkBox.setText(item);
        // The tag holds the whole pair, so code that reads the view can get both the id and the
        // label.
        vh.itemView.setTag(items.get(position));
    }
}
