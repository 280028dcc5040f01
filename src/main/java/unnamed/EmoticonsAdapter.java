/*
 * Shows emotes in a collapsible grid grouped by emote set, using the sectioned RecyclerView
 * adapter. The constructor copies the emote lists and builds three lookups keyed by section index:
 * the sorted set names, the number of emotes in each set, and a comma-joined text of their codes
 * for the header. Binding and the click handlers turn a section and relative position back into an
 * index in the flat emotes list by adding up the counts of earlier sections. A tap appends an
 * emote code to the input field. A long tap stores the emote as a favorite and asks the listener
 * to reload.
 */
package unnamed;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.dralanex.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.afollestad.sectionedrecyclerview.ItemCoord;
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

public final class EmoticonsAdapter extends SectionedRecyclerViewAdapter {
    /**
     * Header text per section index. For example, codes A and B give "A, B, " with a trailing
     * separator.
     */
    private final HashMap<Integer, StringBuilder> sectionTexts;
    /**
     * Emote count per section index, in the same order that sectionKeys iterates.
     */
    final HashMap<Integer, Integer> sectionCounts;
    public ArrayList<Emote> emotes;
    /**
     * Target edge of each emote in pixels, set once from the emote size setting. The holder
     * computes the same value separately.
     */
    private int emoteSize;
    /**
     * Distinct set names in natural string order. A section's number is the name's rank here.
     */
    TreeSet<String> sectionKeys;
    /**
     * Candidate strings that are tested when a favorite emote is tapped.
     */
    String[] userNames;
    EditText inputField;
    public ArrayList<Emote> favoriteEmotes;
    Context context;
    ChannelEmoteAdapter emoteListener;

    /**
     * Both lists are copied into new ArrayLists, so later changes to the caller's lists do not
     * reach the adapter. The flat-index lookups assume listOfAllEmotes is already grouped by set
     * in the same sorted order as sectionKeys.
     */
    public EmoticonsAdapter(final Context context, List<Emote> listOfAllEmotes, List<Emote> favoriteEmotes, EditText inputField, String[] userNames, ChannelEmoteAdapter emoteListener) {
        this.emotes = new ArrayList<>();
        this.favoriteEmotes = new ArrayList<>();
        this.sectionTexts = new HashMap<>();
        this.sectionCounts = new HashMap<>();
        this.context = context;
        this.sectionTexts.clear();
        this.sectionCounts.clear();
        this.favoriteEmotes.clear();
        this.emotes.clear();
        this.favoriteEmotes.addAll(favoriteEmotes);
        this.emotes.addAll(listOfAllEmotes);
        this.inputField = inputField;
        this.userNames = userNames;
        this.emoteListener = emoteListener;
        // Settings of 18 or less get 2.5 times the pixels of 18dp, the worth of 45dp. Larger
        // settings get twice their value, so 24 gives the worth of 48dp.
        if (AppSettings.getInstance(context).getEmoteSize() <= 18) {
            this.emoteSize = (int) (DisplayUtils.dpToPx(context, 18) * 2.5f);
        } else {
            this.emoteSize = DisplayUtils.dpToPx(context, AppSettings.getInstance(context).getEmoteSize()) * 2;
        }
        this.sectionKeys = new TreeSet();
        List<String> emoteSets = new ArrayList();
        for (int i = 0; i < listOfAllEmotes.size(); i++) {
            this.sectionKeys.add(listOfAllEmotes.get(i).emoteSet);
            emoteSets.add(listOfAllEmotes.get(i).emoteSet);
        }
        int p = 0;
        // Counts per set: for sets ["b", "a", "b"] the sorted keys are a, b, and the map becomes
        // {0: 1, 1: 2}.
        for (String key : this.sectionKeys) {
            this.sectionCounts.put(p, Collections.frequency(emoteSets, key));
            p++;
        }
        p = 0;
        // Second pass over the same sorted keys, so each header text lines up with the count at
        // its index.
        for (String key : this.sectionKeys) {
            StringBuilder texts = new StringBuilder();
            for (int i = 0; i < listOfAllEmotes.size(); i++) {
                if (listOfAllEmotes.get(i).emoteSet.equals(key)) {
                    texts.append(listOfAllEmotes.get(i).code);
                    texts.append(", ");
                }
            }
            this.sectionTexts.put(p, texts);
            p++;
        }
        this.context = context;
    }

    /**
     * Takes a flat index, not a position relative to a section.
     */
    public final Emote getEmote(int position) {
        return this.emotes.get(position);
    }

    @Override
    public final int getSectionCount() {
        return this.sectionKeys.size();
    }

    @Override
    public final int getItemCount(int section) {
        // Sections 0 to getSectionCount() - 1 each have an entry, set in the constructor.
        return this.sectionCounts.get(section);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int id;
        // Type -2 selects the header layout and any other type selects the grid cell. The chosen
        // layout id is passed on so the holder knows which views to look up.
        if (viewType != -2) {
            id = R.layout.grid_emoticon_layout;
        } else {
            id = R.layout.grid_emoticon_header_layout;
        }
        return new EmoticonViewHolder(LayoutInflater.from(context).inflate(id, parent, false), id);
    }

    @Override
    public final void onBindHeaderViewHolder(SectionedViewHolder holder, int section, boolean expanded) {
        EmoticonViewHolder emoticonHeader = (EmoticonViewHolder) holder;
        try {
            // Any exception, such as a missing view on the holder, is swallowed and leaves the
            // header as it was.
            emoticonHeader.headerText.setText(this.sectionTexts.get(section));
            ImageView imageView = emoticonHeader.caret;
            // Shows a down arrow when the section is expanded and an up arrow when it is
            // collapsed.
            int resource = expanded ? R.drawable.ic_arrow_drop_down_white_36dp : R.drawable.ic_arrow_drop_up_white_36dp;
            imageView.setImageResource(resource);
        } catch (Exception e) {

        }
    }

    /**
     * Footers carry no content.
     */
    @Override
    public final void onBindFooterViewHolder(SectionedViewHolder holder, int section) {
    }

    @Override
    public final void onBindViewHolder(SectionedViewHolder holder, int section, int position, int absolutePosition) {
        EmoticonViewHolder emoticonItem = (EmoticonViewHolder) holder;
        int flatPosition = 0;
        try {
            // Index into the flat list: items of all earlier sections plus the position within this one
            for (int j = 0; j < this.sectionKeys.size(); j++) {
                if (j != section && j < section) {
                    flatPosition += this.sectionCounts.get(j);
                }
            }
            flatPosition += position;
            // The border padding is subtracted so the loaded image fits inside the padded view.
            int padding = this.context.getResources().getDimensionPixelSize(R.dimen.emote_icon_border);
            // A spinning drawable fills the view until the image arrives.
            CircularProgressDrawable progressDrawable = new CircularProgressDrawable(this.context);
            progressDrawable.start();

            RequestOptions options = new RequestOptions().override(this.emoteSize - padding, this.emoteSize - padding);
            // The URL is built from the emote id and passed through the settings' getWebUrl before
            // loading. Any failure, such as an index out of range, leaves the cell without a new
            // image.
            Glide.with(this.context).load(AppSettings.getInstance(this.context).getWebUrl("http://static-cdn.jtvnw.net/emoticons/v1/" + emotes.get(flatPosition).id + "/3.0")).apply(options).apply(RequestOptions.noAnimation().placeholder(progressDrawable)).into(emoticonItem.emoteImage);
        } catch (Exception e) {

        }
    }

    /**
     * One holder class serves both headers and grid cells. The fields for the other kind stay
     * null.
     */
    public final class EmoticonViewHolder extends SectionedViewHolder implements View.OnClickListener {
        private TextView headerText;
        private ImageView emoteImage;
        private RelativeLayout backgroundView;
        private ImageView caret;


        EmoticonViewHolder(View view, int viewType) {
            super(view);
            try {
                // viewType here is the layout id from onCreateViewHolder, not the adapter's view
                // type.
                if (viewType == R.layout.grid_emoticon_layout) {
                    this.emoteImage = (ImageView) view.findViewById(R.id.emoticonImage);
                    view.findViewById(R.id.emoticonImage).setVisibility(View.VISIBLE);
                    int defaultPadding = view.getContext().getResources().getDimensionPixelSize(R.dimen.emote_icon_border);
                    int size;
                    // Same size rule as in the adapter constructor, applied here to the view's
                    // layout params.
                    if (AppSettings.getInstance(context).getEmoteSize() <= 18) {
                        size = (int) (DisplayUtils.dpToPx(view.getContext(), 18) * 2.5f);
                    } else {
                        size = DisplayUtils.dpToPx(view.getContext(), AppSettings.getInstance(context).getEmoteSize()) * 2;
                    }
                    this.emoteImage.setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding);
                    this.emoteImage.getLayoutParams().height = size;
                    this.emoteImage.getLayoutParams().width = size;
                    this.emoteImage.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public final boolean onLongClick(View v) {
                            try {
                                // Uses the same sum of earlier sections as binding to find the
                                // flat index of the long-pressed emote.
                                ItemCoord sectionPosition = getRelativePosition();
                                int section = sectionPosition.section();
                                int c = sectionPosition.relativePos();
                                int position = 0;
                                for (int j = 0; j < sectionKeys.size(); j++) {
                                    if (j != section && j < section) {
                                        position += sectionCounts.get(j);
                                    }
                                }

                                position += c;
                                // Only the emote code is stored. The listener's reload is what
                                // makes the new favorite appear.
                                AppSettings.getInstance(context).addFavEmote(emotes.get(position).code);
                                if (emoteListener != null) {
                                    emoteListener.reload();
                                }
                            } catch (Exception e) {

                            }
                            // Returns true even when an exception was swallowed, so a long press
                            // never also fires the normal tap.
                            return true;
                        }
                    });
                    this.emoteImage.requestLayout();
                } else {
                    this.headerText = (TextView) view.findViewById(R.id.headerText);
                    this.backgroundView = (RelativeLayout) view.findViewById(R.id.backgroundView);
                    this.backgroundView.setBackgroundColor(AppSettings.getInstance(context).getThemeColor());
                    // The header background spans the full screen width in pixels.
                    this.backgroundView.getLayoutParams().width = context.getResources().getDisplayMetrics().widthPixels;
                    this.caret = (ImageView) view.findViewById(R.id.caret);
                }
            } catch (Exception e) {

            }

            // Headers and cells share this tap handler, which uses isHeader() to tell them apart.
            view.setOnClickListener(this);
        }

        @Override
        public final void onClick(View v) {
            try {
                ItemCoord sectionPosition = getRelativePosition();
                int section = sectionPosition.section();
                int c = sectionPosition.relativePos();
                if (isHeader()) {
                    // A tap on a header collapses or expands its section, then refreshes fully
                    // because collapsing changes how many rows follow the header. An out-of-range
                    // section throws, and the outer catch swallows it.
                    toggleSectionExpanded(section);
                    return;
                }
                // c is reset and rebuilt as the flat index, and the relative position is added
                // back below.
                c = 0;
                for (int i = 0; i < sectionKeys.size(); i++) {
                    if (i != section && i < section) {
                        c += sectionCounts.get(i);
                    }
                }

                c += sectionPosition.relativePos();
                boolean found = false;
                // Scans the whole favorites list, comparing codes case-insensitively. Any match
                // sets found.
                Iterator<Emote> userFavEmote = favoriteEmotes.iterator();
                while (userFavEmote.hasNext()) {
                    Emote it = userFavEmote.next();
                    if (emotes.get(c).code.equalsIgnoreCase(it.code)) {
                        found = true;
                    }
                }

                if (found) {
                    // For a favorite, the code is used as a regular expression, and every user
                    // name it fully matches is appended with a space. If no name matches, nothing
                    // is appended. An invalid pattern throws, and the outer catch swallows it.
                    Pattern emoticons = Pattern.compile(emotes.get(c).code);
                    String favUserNames[] = userNames;
                    int L = favUserNames.length;
                    for (int i = 0; i < L; i++) {
                        String favEmoticon = favUserNames[i];
                        if (emoticons.matcher(favEmoticon).matches()) {
                            inputField.append(favEmoticon + " ");
                        }
                    }
                } else {
                    // A non-favorite appends its code and a trailing space so the next word stays
                    // apart.
                    inputField.append(emotes.get(c).code + " ");
                }
            } catch (Exception e) {

            }
        }
    }
}
