/*
 * Builds a vertical chat-message panel: a selectable, link-aware text view above a
 * drag-reorderable list of per-user actions identified by ids 10 to 17, with a toggle button that
 * swaps the list for a checkbox panel choosing which ids appear. Every layout change goes through
 * buildView, which clears and rebuilds all children from values held by AppSettings: the shown-id
 * set, a stored order string and a hint counter. The done button saves the ticked ids, clears the
 * stored order and rebuilds. Callers turn a picked id into chat text by calling setUserName, then
 * setCommand, then getCommand; getSortOrder reports the list's current order as concatenated ids.
 */
package org.dralanex.view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.util.Pair;
import android.support.v4.widget.CompoundButtonCompat;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import mehdi.sakout.fancybuttons.FancyButton;

import org.dralanex.R;
import org.dralanex.utils.FixedLinearLayoutManager;
import org.dralanex.view.activity.MainActivity;
import org.dralanex.view.custom.dragviews.DragListView;

import unnamed.AppSettings;
import unnamed.DisplayUtils;
import unnamed.OptionsAdapter;
import unnamed.ReorderableAdapter;
import unnamed.ToastUtils;

/**
 * Each rebuild discards all children, so the fields below carry the only state that survives from
 * one build to the next.
 */
public class MessageOptionsView extends LinearLayout {
    private TextView messageView;
    /**
     * Kept so that a rebuild, which creates a fresh messageView, can show the same message again.
     */
    private CharSequence text;
    /**
     * Replaced on every build, including the checkbox build where it is created but never
     * attached; getSortOrder reads whichever list is current.
     */
    private DragListView dragList;
    /**
     * Gates ids 13 to 17: when false they are left out of the list even if stored as shown. The
     * style-aware constructor leaves it false.
     */
    private boolean moderator = false;
    /**
     * buildView only ever sets this to true, never back to false, so once the dark setting has
     * been seen this instance keeps dark colours on later builds.
     */
    private boolean darkTheme = false;
    /**
     * One-shot flag: the hide/unhide click sets it, buildView draws the checkbox panel for that
     * one build, and the last line of buildView resets it to false. It is therefore false between
     * builds.
     */
    private boolean expanded = false;
    /**
     * Ids of the checkboxes currently ticked in the checkbox panel; as a list, remove takes out
     * the first matching id. The done button copies it into a set and then clears it.
     */
    private ArrayList<String> checkedOptions = new ArrayList<String>();
    private boolean hideLoginHint = false;
    private Context context;
    /**
     * Last result of setCommand; null until then, or after an id with no mapping.
     */
    private String command;
    /**
     * setCommand reads this at call time and embeds it in most commands, so the name has to be set
     * before the command.
     */
    private String userName;

    /**
     * The flags are stored before buildView runs because the build reads both of them.
     */
    public MessageOptionsView(Context context, boolean isModerator, boolean hideLoginHint){
        super(context);
        moderator = isModerator;
        this.hideLoginHint = hideLoginHint;
        this.context = context;
        buildView();
    }

    /**
     * Rebuilds every child from scratch. Collapsed mode (expanded false) shows the optional login
     * hint, the message, the action list and the hide/unhide button; checkbox mode shows the hint,
     * the message, a scrolling column of eight checkboxes and the done button. Called by both
     * constructors, the toggle click and the done click.
     */
    private void buildView(){
        // The hint toast and its counter run only for collapsed builds, which include the rebuild
        // after the done button.
        if(!expanded) {
            AppSettings tastyPrefs = AppSettings.getInstance(context);
            // Shows the hint while the stored count is 0, 1 or 2; with the increment below, the
            // first three collapsed builds show it. A failing toast is swallowed so the build
            // continues.
            if (tastyPrefs.prefs.getInt(tastyPrefs.context.getString(R.string.key_shown_tasty_options), 0) <= 2)
                try {
                    ToastUtils.show(context, context.getResources().getString(R.string.change_order), Toast.LENGTH_LONG, ToastUtils.INFO);
                } catch (Exception ignored) {

                }
            AppSettings countPrefs = AppSettings.getInstance(context);
            int shownCount = countPrefs.prefs.getInt(countPrefs.context.getString(R.string.key_shown_tasty_options), 0);
            // The incremented count goes through the shared settings editor; this method itself
            // calls no commit.
            countPrefs.editor.putInt(countPrefs.context.getString(R.string.key_shown_tasty_options), shownCount + 1);
        }
        // Needed because buildView runs again on toggle and done; without it every rebuild would
        // append a second set of views under the first.
        this.removeAllViews();
        setOrientation(LinearLayout.VERTICAL);
        if (AppSettings.getInstance(context).isDarkTheme())
            darkTheme = true;

        // AMOLED wins over dark for the background, while the text colours below check dark first,
        // so with both on the background is AMOLED black and the text uses the dark-theme colour.
        if(MainActivity.amoledTheme)
            setBackgroundColor(getContext().getResources().getColor(R.color.tchat_black_amoled));
        else if(darkTheme)
            setBackgroundColor(getContext().getResources().getColor(R.color.background_dark));

        // Hidden only when the programmatic constructor was given true; the style-aware
        // constructor always shows it.
        if(!hideLoginHint) {
            TextView signinHintTextView = new TextView(context);
            signinHintTextView.setTextSize(16);
            signinHintTextView.setText(R.string.please_login_before);
            signinHintTextView.setPadding(0, 5, 25, 25);
            signinHintTextView.setTypeface(null, Typeface.BOLD);
            // Black is the default; the theme branches overwrite it, with dark checked before
            // AMOLED.
            signinHintTextView.setTextColor(getContext().getResources().getColor(android.R.color.black));
            if (darkTheme)
                signinHintTextView.setTextColor(context.getResources().getColor(R.color.dark_theme_text_color));
            else if (MainActivity.amoledTheme)
                signinHintTextView.setTextColor(context.getResources().getColor(R.color.white));
            addView(signinHintTextView);
        }
        // A new TextView each build, since the previous one was removed along with all other
        // children.
        messageView = new TextView(context);
        messageView.setTextSize(16);
        // Web URLs in the message become tappable links, and selectable text still lets the user
        // copy the message.
        messageView.setAutoLinkMask(Linkify.WEB_URLS);
        messageView.setLinksClickable(true);
        // Restores the message kept by setText; during the constructor's first build it is still
        // null, so the view starts empty.
        if (text != null)
            messageView.setText(text);
        messageView.setLinkTextColor(0xFF729FCF);
        messageView.setTextIsSelectable(true);
        messageView.setTextColor(getContext().getResources().getColor(android.R.color.black));
        if(darkTheme)
            messageView.setTextColor(context.getResources().getColor(R.color.dark_theme_text_color));
        else if(MainActivity.amoledTheme)
            messageView.setTextColor(context.getResources().getColor(R.color.white));
        addView(messageView);

        ArrayList<Pair<Integer, String>> itemList;
        itemList = new ArrayList<>();
        AppSettings optionPrefs = AppSettings.getInstance(context);
        // Ids are stored as strings in a set preference; null means nothing was ever saved, so all
        // eight ids 10 to 17 are shown by default. A saved empty set is not null, so it keeps the
        // list empty.
        Set<String> shownOptions = optionPrefs.prefs.getStringSet(optionPrefs.context.getString(R.string.key_shown_options), null);
        if (shownOptions == null) {
            shownOptions = new HashSet<>();
            shownOptions.add("10");
            shownOptions.add("11");
            shownOptions.add("12");
            shownOptions.add("13");
            shownOptions.add("14");
            shownOptions.add("15");
            shownOptions.add("16");
            shownOptions.add("17");
        }
        AppSettings orderPrefs = AppSettings.getInstance(context);
        // The stored order is the ids concatenated, for example "1210". The done button stores an
        // empty string, which skips the split.
        final String orderedOptions = orderPrefs.prefs.getString(orderPrefs.context.getString(R.string.key_ordered_options), null);
        String[] orderedList = null;
        // A parse failure leaves orderedList null, so the unordered list built next is used as is.
        if (orderedOptions != null && orderedOptions.length() > 0)
            try {
                orderedList = splitIntoPairs(orderedOptions);
            } catch (Exception ignored) {

            }
        // Without a stored order the list follows the HashSet's iteration order, which is
        // unspecified. Ids 13 to 17 are added only for moderators; ids outside 10 to 17 match no
        // case and are ignored, while a non-numeric entry makes Integer.valueOf throw.
        for (String i : shownOptions)
            switch (Integer.valueOf(i)) {
                case 10:
                    itemList.add(new Pair<Integer, String>(10, context.getResources().getString(R.string.mentions)));
                    break;
                case 11:
                    itemList.add(new Pair<Integer, String>(11, context.getResources().getString(R.string.user_options_whisper)));
                    break;
                case 12:
                    itemList.add(new Pair<Integer, String>(12, context.getResources().getString(R.string.block)));
                    break;
                case 13:
                    if (moderator) {
                        itemList.add(new Pair<Integer, String>(13, context.getResources().getString(R.string.user_options_permit)));
                    }
                    break;
                case 14:
                    if(moderator)
                        itemList.add(new Pair<Integer, String>(14, context.getResources().getString(R.string.user_options_purge)));
                    break;
                case 15:
                    if(moderator)
                        itemList.add(new Pair<Integer, String>(15, context.getResources().getString(R.string.user_options_timeout)));
                    break;
                case 16:
                    if(moderator)
                        itemList.add(new Pair<Integer, String>(16, context.getResources().getString(R.string.user_options_ban)));
                    break;
                case 17:
                    if (moderator) {
                        itemList.add(new Pair<Integer, String>(17, context.getResources().getString(R.string.user_options_unban)));
                    }
                    break;
            }
        // A stored order replaces the list built above: only ids present in both the order string
        // and the shown set survive, in the order string's order. Example: order "1210" with shown
        // {10, 11, 12} gives [12, 10]; 11 is dropped because the order string omits it, and an id
        // repeated in the string appears twice.
        if(orderedList != null && orderedList.length > 0) {
            // currentPos always equals itemList.size(), so each add lands at the end of the list.
            int currentPos = 0;
            itemList.clear();
            for(int k = 0; k <= orderedList.length-1; k++) {
                // A one-character tail from an odd-length string, such as "1", parses to 1 and
                // matches no case.
                switch (Integer.valueOf(orderedList[k])) {
                    case 10:
                        if (shownOptions.size() > 0 && shownOptions.contains("10")) {
                            itemList.add(currentPos, new Pair<Integer, String>(10, context.getResources().getString(R.string.mentions)));
                            currentPos++;
                        }
                        break;
                    case 11:
                        if (shownOptions.size() > 0 && shownOptions.contains("11")) {
                            itemList.add(currentPos, new Pair<Integer, String>(11, context.getResources().getString(R.string.user_options_whisper)));
                            currentPos++;
                        }
                        break;
                    case 12:
                        if (shownOptions.size() > 0 && shownOptions.contains("12")) {
                            itemList.add(currentPos, new Pair<Integer, String>(12, context.getResources().getString(R.string.block)));
                            currentPos++;
                        }
                        break;
                    case 13:
                        if (moderator && shownOptions.size() > 0 && shownOptions.contains("13")) {
                            itemList.add(currentPos, new Pair<Integer, String>(13, context.getResources().getString(R.string.user_options_permit)));
                            currentPos++;
                        }
                        break;
                    case 14:
                        if (moderator && shownOptions.size() > 0 && shownOptions.contains("14")) {
                            itemList.add(currentPos, new Pair<Integer, String>(14, context.getResources().getString(R.string.user_options_purge)));
                            currentPos++;
                        }
                        break;
                    case 15:
                        if (moderator && shownOptions.size() > 0 && shownOptions.contains("15")) {
                            itemList.add(currentPos, new Pair<Integer, String>(15, context.getResources().getString(R.string.user_options_timeout)));
                            currentPos++;
                        }
                        break;
                    case 16:
                        if (moderator && shownOptions.size() > 0 && shownOptions.contains("16")) {
                            itemList.add(currentPos, new Pair<Integer, String>(16, context.getResources().getString(R.string.user_options_ban)));
                            currentPos++;
                        }
                        break;
                    case 17:
                        if (moderator && shownOptions.size() > 0 && shownOptions.contains("17")) {
                            itemList.add(currentPos, new Pair<Integer, String>(17, context.getResources().getString(R.string.user_options_unban)));
                            currentPos++;
                        }
                        break;
                }
            }
        }
        // A new list is made on every build; MATCH_PARENT with weight 1 lets it take the height
        // left over by the other children.
        dragList = new DragListView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        dragList.setLayoutParams(params);
        dragList.setScrollingEnabled(true);
        dragList.setLayoutManager(new FixedLinearLayoutManager(context));
        final ReorderableAdapter listAdapter;
        // The adapter gets the item pairs built above and a reference to this view.
        listAdapter = new OptionsAdapter(itemList, this);
        dragList.recyclerView.setHasFixedSize(false);
        dragList.recyclerView.setAdapter(listAdapter);
        // Hooks the adapter's drag start to this DragListView so items can be dragged to a new
        // position.
        listAdapter.listener = new DragListView.DragStartListener(dragList);
        // In checkbox mode the list is built but not attached, so it stays off screen while
        // dragList still points at it.
        if(!expanded)
            addView(dragList);
        // The checkboxes go inside one vertical LinearLayout because a ScrollView holds a single
        // direct child.
        if(expanded){
            ScrollView internalScrollView = new ScrollView(context);
            internalScrollView.setVisibility(ScrollView.VISIBLE);
            addView(internalScrollView);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setVisibility(ScrollView.VISIBLE);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            internalScrollView.addView(linearLayout);
            // Every checkbox starts unchecked whatever ids are currently shown, so done saves
            // exactly what is ticked in this pass. All eight appear for every user; picks among 13
            // to 17 by a non-moderator are saved but filtered out when the list is built.
            CheckBox mentionButton = new CheckBox(context);
            mentionButton.setText(R.string.mentions);
            mentionButton.setTextSize(18);
            mentionButton.setPadding(30, 30, 30, 30);
            mentionButton.setVisibility(CheckBox.VISIBLE);
            mentionButton.setChecked(false);
            if (darkTheme) {
                // The checked and default states map to the same colour, so the box tint does not
                // change when ticked; the same block repeats for each checkbox, with white under
                // AMOLED.
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        context.getResources().getColor(R.color.dark_theme_text_color),
                        context.getResources().getColor(R.color.dark_theme_text_color)
                };
                mentionButton.setTextColor(context.getResources().getColor(R.color.dark_theme_text_color));
                CompoundButtonCompat.setButtonTintList(mentionButton, new ColorStateList(states, colors));
            } else if (MainActivity.amoledTheme) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        context.getResources().getColor(R.color.white),
                        context.getResources().getColor(R.color.white),
                };
                mentionButton.setTextColor(context.getResources().getColor(R.color.white));
                CompoundButtonCompat.setButtonTintList(mentionButton, new ColorStateList(states, colors));
            }
            linearLayout.addView(mentionButton);
            // On-screen checkbox order is mention, permit, purge, timeout, block, ban, unban,
            // whisper, unrelated to the list's order.
            CheckBox permitButton = new CheckBox(context);
            permitButton.setText(R.string.user_options_permit);
            permitButton.setTextSize(18);
            permitButton.setPadding(30, 30, 30, 30);
            permitButton.setVisibility(CheckBox.VISIBLE);
            permitButton.setChecked(false);
            if (darkTheme) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        context.getResources().getColor(R.color.dark_theme_text_color),
                        context.getResources().getColor(R.color.dark_theme_text_color)
                };
                permitButton.setTextColor(context.getResources().getColor(R.color.dark_theme_text_color));
                CompoundButtonCompat.setButtonTintList(permitButton, new ColorStateList(states, colors));
            } else if (MainActivity.amoledTheme) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        context.getResources().getColor(R.color.white),
                        context.getResources().getColor(R.color.white),
                };
                permitButton.setTextColor(context.getResources().getColor(R.color.white));
                CompoundButtonCompat.setButtonTintList(permitButton, new ColorStateList(states, colors));
            }
            linearLayout.addView(permitButton);
            CheckBox purgeButton = new CheckBox(context);
            purgeButton.setText(R.string.user_options_purge);
            purgeButton.setTextSize(18);
            purgeButton.setPadding(30, 30, 30, 30);
            purgeButton.setVisibility(CheckBox.VISIBLE);
            purgeButton.setChecked(false);
            if (darkTheme) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        context.getResources().getColor(R.color.dark_theme_text_color),
                        context.getResources().getColor(R.color.dark_theme_text_color)
                };
                purgeButton.setTextColor(context.getResources().getColor(R.color.dark_theme_text_color));
                CompoundButtonCompat.setButtonTintList(purgeButton, new ColorStateList(states, colors));
            } else if (MainActivity.amoledTheme) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        context.getResources().getColor(R.color.white),
                        context.getResources().getColor(R.color.white),
                };
                purgeButton.setTextColor(context.getResources().getColor(R.color.white));
                CompoundButtonCompat.setButtonTintList(purgeButton, new ColorStateList(states, colors));
            }
            linearLayout.addView(purgeButton);
            CheckBox timeoutButton = new CheckBox(context);
            timeoutButton.setText(R.string.user_options_timeout);
            timeoutButton.setTextSize(18);
            timeoutButton.setPadding(30, 30, 30, 30);
            timeoutButton.setVisibility(CheckBox.VISIBLE);
            timeoutButton.setChecked(false);
            if (darkTheme) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        context.getResources().getColor(R.color.dark_theme_text_color),
                        context.getResources().getColor(R.color.dark_theme_text_color)
                };
                timeoutButton.setTextColor(context.getResources().getColor(R.color.dark_theme_text_color));
                CompoundButtonCompat.setButtonTintList(timeoutButton, new ColorStateList(states, colors));
            } else if (MainActivity.amoledTheme) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        context.getResources().getColor(R.color.white),
                        context.getResources().getColor(R.color.white),
                };
                timeoutButton.setTextColor(context.getResources().getColor(R.color.white));
                CompoundButtonCompat.setButtonTintList(timeoutButton, new ColorStateList(states, colors));
            }
            linearLayout.addView(timeoutButton);
            CheckBox blockButton = new CheckBox(context);
            blockButton.setText(R.string.block);
            blockButton.setTextSize(18);
            blockButton.setPadding(30, 30, 30, 30);
            blockButton.setVisibility(CheckBox.VISIBLE);
            blockButton.setChecked(false);
            if (darkTheme) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        context.getResources().getColor(R.color.dark_theme_text_color),
                        context.getResources().getColor(R.color.dark_theme_text_color)
                };
                blockButton.setTextColor(context.getResources().getColor(R.color.dark_theme_text_color));
                CompoundButtonCompat.setButtonTintList(blockButton, new ColorStateList(states, colors));
            } else if (MainActivity.amoledTheme) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        context.getResources().getColor(R.color.white),
                        context.getResources().getColor(R.color.white),
                };
                blockButton.setTextColor(context.getResources().getColor(R.color.white));
                CompoundButtonCompat.setButtonTintList(blockButton, new ColorStateList(states, colors));
            }
            linearLayout.addView(blockButton);
            CheckBox banButton = new CheckBox(context);
            banButton.setText(R.string.user_options_ban);
            banButton.setTextSize(18);
            banButton.setPadding(30, 30, 30, 30);
            banButton.setVisibility(CheckBox.VISIBLE);
            banButton.setChecked(false);
            if (darkTheme) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        context.getResources().getColor(R.color.dark_theme_text_color),
                        context.getResources().getColor(R.color.dark_theme_text_color)
                };
                banButton.setTextColor(context.getResources().getColor(R.color.dark_theme_text_color));
                CompoundButtonCompat.setButtonTintList(banButton, new ColorStateList(states, colors));
            } else if (MainActivity.amoledTheme) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        context.getResources().getColor(R.color.white),
                        context.getResources().getColor(R.color.white),
                };
                banButton.setTextColor(context.getResources().getColor(R.color.white));
                CompoundButtonCompat.setButtonTintList(banButton, new ColorStateList(states, colors));
            }
            linearLayout.addView(banButton);
            CheckBox unBanButton = new CheckBox(context);
            unBanButton.setText(R.string.user_options_unban);
            unBanButton.setTextSize(18);
            unBanButton.setPadding(30, 30, 30, 30);
            unBanButton.setVisibility(CheckBox.VISIBLE);
            unBanButton.setChecked(false);
            if (darkTheme) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        context.getResources().getColor(R.color.dark_theme_text_color),
                        context.getResources().getColor(R.color.dark_theme_text_color)
                };
                unBanButton.setTextColor(context.getResources().getColor(R.color.dark_theme_text_color));
                CompoundButtonCompat.setButtonTintList(unBanButton, new ColorStateList(states, colors));
            } else if (MainActivity.amoledTheme) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        context.getResources().getColor(R.color.white),
                        context.getResources().getColor(R.color.white),
                };
                unBanButton.setTextColor(context.getResources().getColor(R.color.white));
                CompoundButtonCompat.setButtonTintList(unBanButton, new ColorStateList(states, colors));
            }
            linearLayout.addView(unBanButton);
            CheckBox whisperButton = new CheckBox(context);
            whisperButton.setText(R.string.user_options_whisper);
            whisperButton.setTextSize(18);
            whisperButton.setPadding(30, 30, 30, 30);
            whisperButton.setVisibility(CheckBox.VISIBLE);
            whisperButton.setChecked(false);
            if (darkTheme) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        context.getResources().getColor(R.color.dark_theme_text_color),
                        context.getResources().getColor(R.color.dark_theme_text_color)
                };
                whisperButton.setTextColor(context.getResources().getColor(R.color.dark_theme_text_color));
                CompoundButtonCompat.setButtonTintList(whisperButton, new ColorStateList(states, colors));
            } else if (MainActivity.amoledTheme) {
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                };
                int[] colors = new int[]{
                        context.getResources().getColor(R.color.white),
                        context.getResources().getColor(R.color.white),
                };
                whisperButton.setTextColor(context.getResources().getColor(R.color.white));
                CompoundButtonCompat.setButtonTintList(whisperButton, new ColorStateList(states, colors));
            }
            linearLayout.addView(whisperButton);
            // Checking appends the id and unchecking removes it again.
            mentionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        checkedOptions.add("10");
                    else
                        checkedOptions.remove("10");
                }
            });
            // Ids match the cases in the list switch and in setCommand: 11 whisper, 12 block, 13
            // permit, 14 purge, 15 timeout, 16 ban, 17 unban.
            whisperButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        checkedOptions.add("11");
                    else
                        checkedOptions.remove("11");
                }
            });
            blockButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        checkedOptions.add("12");
                    else
                        checkedOptions.remove("12");
                }
            });
            permitButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        checkedOptions.add("13");
                    else
                        checkedOptions.remove("13");
                }
            });
            purgeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        checkedOptions.add("14");
                    else
                        checkedOptions.remove("14");
                }
            });
            timeoutButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        checkedOptions.add("15");
                    else
                        checkedOptions.remove("15");
                }
            });
            banButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        checkedOptions.add("16");
                    else
                        checkedOptions.remove("16");
                }
            });
            unBanButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        checkedOptions.add("17");
                    else
                        checkedOptions.remove("17");
                }
            });
            // Done button: saves the ticked ids and returns to the collapsed list.
            final FancyButton doneButton = new FancyButton(context);
            doneButton.setText(getContext().getResources().getString(R.string.show));
            // Background uses the app's theme colour; under AMOLED a 2 dp white border is added
            // below.
            doneButton.setBackgroundColor(AppSettings.getInstance(getContext()).getThemeColor());
            doneButton.setTextColor(getContext().getResources().getColor(android.R.color.white));
            doneButton.setGravity(Gravity.CENTER);
            // fourDp holds 8 dp and twelveDp 20 dp; they become the side and bottom margins, the
            // top margin and the vertical and horizontal padding.
            int radiusButton = DisplayUtils.dpToPx(getContext(), 15);
            int fourDp = DisplayUtils.dpToPx(getContext(), 8);
            int twelveDp = DisplayUtils.dpToPx(getContext(), 20);
            // The cast needs the button to carry LinearLayout.LayoutParams from creation; if
            // getLayoutParams returned null, setting gravity would throw.
            LinearLayout.LayoutParams paramss = (LinearLayout.LayoutParams) doneButton.getLayoutParams();
            paramss.gravity = Gravity.CENTER_HORIZONTAL;
            paramss.setMargins(fourDp, twelveDp, fourDp, fourDp);
            doneButton.setLayoutParams(paramss);
            doneButton.setRadius(radiusButton);
            doneButton.setPadding(twelveDp, fourDp, twelveDp, fourDp);
            if(MainActivity.amoledTheme){
                doneButton.setBorderWidth(DisplayUtils.dpToPx(getContext(), 2));
                doneButton.setBorderColor(getContext().getResources().getColor(R.color.white));
            }
            doneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSettings orderedPrefs = AppSettings.getInstance(context);
                    // The order is cleared because the new shown set may contain ids the old order
                    // omits; with an empty string buildView skips the ordered pass and every shown
                    // id appears.
                    orderedPrefs.editor.putString(orderedPrefs.context.getString(R.string.key_ordered_options), "");
                    orderedPrefs.editor.commit();
                    AppSettings shownPrefs = AppSettings.getInstance(context);
                    // Copied into a new set so clearing checkedOptions below does not empty the
                    // saved value; duplicates collapse. An empty selection saves an empty set,
                    // leaving the list empty until ids are chosen again.
                    Set<String> newOptions = new HashSet<>(checkedOptions);
                    shownPrefs.editor.putStringSet(shownPrefs.context.getString(R.string.key_shown_options), newOptions);
                    shownPrefs.editor.commit();
                    checkedOptions.clear();
                    // expanded is already false here because the previous build reset it, so this
                    // draws the collapsed list.
                    buildView();
                }
            });
            linearLayout.addView(doneButton);
        }
        // The toggle button exists only in collapsed mode; the checkbox panel is left through the
        // done button.
        if(!expanded) {
            FancyButton hideUnHideButton = new FancyButton(context);
            hideUnHideButton.setText(getContext().getResources().getString(R.string.hide_unhide));
            hideUnHideButton.setBackgroundColor(AppSettings.getInstance(getContext()).getThemeColor());
            hideUnHideButton.setTextColor(getContext().getResources().getColor(android.R.color.white));
            hideUnHideButton.setGravity(Gravity.CENTER);
            int radiusButton = DisplayUtils.dpToPx(getContext(), 15);
            int fourDp = DisplayUtils.dpToPx(getContext(), 8);
            int twelveDp = DisplayUtils.dpToPx(getContext(), 20);
            LinearLayout.LayoutParams paramss = (LinearLayout.LayoutParams) hideUnHideButton.getLayoutParams();
            paramss.gravity = Gravity.CENTER_HORIZONTAL;
            paramss.setMargins(fourDp, twelveDp, fourDp, fourDp);
            hideUnHideButton.setLayoutParams(paramss);
            hideUnHideButton.setRadius(radiusButton);
            hideUnHideButton.setPadding(twelveDp, fourDp, twelveDp, fourDp);
            if(MainActivity.amoledTheme) {
                hideUnHideButton.setBorderWidth(DisplayUtils.dpToPx(getContext(), 2));
                hideUnHideButton.setBorderColor(getContext().getResources().getColor(R.color.white));
            }
            hideUnHideButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Since every build ends by resetting expanded to false, a click always lands
                    // in the else branch and sets it to true, so the rebuild shows the checkbox
                    // panel.
                    if(expanded)
                        expanded = false;
                    else
                        expanded = true;
                    buildView();
                }
            });
            addView(hideUnHideButton);
        }
        // Resetting here limits the flag to one build; any later rebuild returns to the collapsed
        // list unless the toggle sets it again.
        expanded = false;
    }

    // Splits the stored order string into two-character option ids.
    private static String[] splitIntoPairs(String s){
        // Example: "111012" gives length ceil(6/2)=3; the loop fills "11" and "10", and the final
        // substring gives "12". "121" gives ["12", "1"]. An empty string gives a length-0 array
        // and ret[0] would throw, which is why the caller checks the length first.
        String[] ret = new String[(int) Math.ceil(s.length() / 2.0)];
        int pos = 0;
        int i;
        // Stops one short so the last element takes whatever remains, one or two characters.
        for (i = 0; i + 1 < ret.length; i++, pos += 2)
            ret[i] = s.substring(pos, pos + 2);
        ret[i] = s.substring(pos);
        return ret;
    }

    /**
     * Concatenates each item's id in adapter order, so items with ids 12 and 10 give "1210", the
     * form splitIntoPairs reads. Any exception stops the loop and returns what was gathered so
     * far, possibly an empty string.
     */
    public String getSortOrder(){
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < dragList.getAdapter().getItemCount(); i++) {
                sb.append(String.valueOf(dragList.getAdapter().getItemIdAt(i)));
            }
        } catch (Exception ignored) {
        }
        return sb.toString();
    }

    /**
     * Stores the text for later rebuilds and updates the current view when one exists.
     */
    public void setText(CharSequence text) {
        this.text = text;
        if (messageView != null)
            messageView.setText(text);
    }

    public String getCommand() {
        return this.command;
    }

    public String getUserName(){
        return userName;
    }

    /**
     * userName must be non-null. Example: "PRIVATE WHISPER..name" becomes "name"; a name
     * containing PRIVATE but not that exact text is kept unchanged.
     */
    public void setUserName(String userName){
        if(userName.contains("PRIVATE"))
            userName = userName.replace("PRIVATE WHISPER..", "");
        this.userName = userName;
    }

    /**
     * order must be non-null because it is unboxed. The range check keeps the int cast from
     * wrapping: 4294967306 (2^32 + 10) would otherwise cast to 10 and pick a command.
     */
    public void setCommand(Long order){
        long value = order;
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");

        // Reset first so that an id outside 10 to 17 leaves command null instead of the previous
        // result.
        this.command = null;
        switch ((int) value){
            case 10:
                this.command = "@"+userName+" ";
                break;
            case 11:
                this.command = "/w "+userName+" ";
                break;
            case 12:
                // Id 12 yields the fixed word block, without the user name.
                this.command = "block";
                break;
            case 13:
                this.command = "!permit "+userName;
                break;
            // Id 14 yields a timeout with argument 1, while id 15 gives a timeout with no
            // argument.
            case 14:
                this.command = "/timeout "+userName+" 1";
                break;
            case 15:
                this.command = "/timeout "+userName;
                break;
            case 16:
                this.command = "/ban "+userName;
                break;
            case 17:
                this.command = "/unban "+userName;
                break;
        }
    }

    /**
     * moderator and hideLoginHint keep their false defaults here, so the login hint is shown and
     * ids 13 to 17 never appear in the list.
     */
    public MessageOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        buildView();
    }
}
