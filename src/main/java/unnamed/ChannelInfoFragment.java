/*
 * Builds a full-screen dialog that shows one channel on three ViewPager pages (info panels,
 * chatter list, past broadcasts and highlights), with header actions to follow or unfollow, pause
 * or play chat, and open the live stream. onCreateView reads the arguments, wires the header, then
 * calls setupProfileSection, setupUserList and setupHighlights once; the header links call them
 * again to refresh. Each setup method builds its views only while its adapter field is null, then
 * starts chains of ChatApi requests that first turn a name into the "_id" of users[0]. Callbacks
 * touch views only through mainHandler, which is bound to the main looper. viewerId, channelId and
 * isFollowing are filled by the lookup chain in onCreateView and then read by the follow button.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.dralanex.R;
import org.dralanex.utils.FixedLinearLayoutManager;
import org.dralanex.view.activity.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import okhttp3.Response;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Callers must set arguments before the view is created: onCreateView reads "Logo", "Name" and
 * "isLive" straight from getArguments() with no null check on the bundle.
 */
public final class ChannelInfoFragment extends DialogFragment {
    private ListView userList;
    private TextView totalUsersText;
    private Handler mainHandler;
    private ViewGroup userListContainer;
    private RelativeLayout userLoadingPanel;
    private RelativeLayout profileLoadingPanel;
    private TextView followersText;
    private SearchView searchView;
    private FilterableUserAdapter userAdapter;
    private RecyclerView profileList;
    private ProfileAdapter profileAdapter;
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
            .create();
    private PastVideosAdapter pastAdapter;
    private EndlessScrollListener pastScrollListener;
    private ProgressBar highlightsLoading;
    private ProgressBar pastLoading;
    private PastVideosAdapter highlightsAdapter;
    private EndlessScrollListener highlightsScrollListener;
    /**
     * Starts at -1 so that any real total, including 0, raises it on the first response. After
     * that it only grows, so it holds the largest total seen. Example: responses with totals 12
     * and then 0 leave it at 12, so the empty-result toast does not show.
     */
    private Long pastTotal = -1L;
    /**
     * Highlights counterpart of pastTotal: it starts at -1, keeps the largest total reported, and
     * a value of exactly 0 after a response triggers the "nothing here" toast.
     */
    private Long highlightsTotal = -1L;
    /**
     * Zero-based page index for past broadcasts. The request offset is page * 10, so page 3 asks
     * from offset 30. setupHighlights sets it back to 0, the scroll listener raises it, and a
     * value above 0 makes the load use a range insert instead of a full refresh.
     */
    private int pastPage = 0;
    private int highlightsPage = 0;
    /**
     * Chooses which branch the follow button takes on a click. It is written only inside runnables
     * posted to mainHandler, so reads and writes all happen on the main thread.
     */
    private boolean isFollowing = false;
    /**
     * Both ids stay null until the lookup chain in onCreateView assigns them. The follow button
     * becomes visible only after that chain has set both, so clicks send real ids.
     */
    private String viewerId;
    private String channelId;
    /**
     * Counts the taps toward an unfollow: the first one shows the double-tap hint, the second sends
     * the request and sets it back to 0, so every unfollow asks for two taps.
     */
    private int unfollowTapCount = 0;

    /**
     * Bound to the main looper, so every Runnable posted here runs on the main thread, whichever
     * thread the ChatApi callback that posts it runs on.
     */
    public ChannelInfoFragment() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns an instance with no arguments. The caller still has to call setArguments with the
     * keys that onCreateView reads.
     */
    public static ChannelInfoFragment newInstance() {
        return new ChannelInfoFragment();
    }

    /**
     * Any exception thrown by the superclass here is caught and dropped, so a failure while
     * restoring state does not stop the dialog from opening.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception e) {

        }
    }

    /**
     * The host activity must implement ChatListener. If it doesn't, the cast failure is rethrown
     * as a ClassCastException whose message names the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ChatListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Assigned in onAttach, which runs before onCreateView, so the click handlers and the video
     * adapters get a non-null listener.
     */
    private ChatListener listener;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order in which the three pages are added to viewsArray sets their pager indices: 0
        // is the profile, 1 the user list and 2 the uploads. The setCurrentItem calls in the
        // header links depend on this order.
        LinearLayout mainView = (LinearLayout) inflater.inflate(R.layout.channel_info_layout, container, false);
        final View profileView = inflater.inflate(R.layout.twitch_profile_fragment, container, false);
        final View userListView = inflater.inflate(R.layout.user_list_fragment, container, false);
        View uploadsView = inflater.inflate(R.layout.previous_hightlights_fragment, container, false);
        ArrayList<View> viewsArray = new ArrayList<>();
        viewsArray.add(profileView);
        viewsArray.add(userListView);
        viewsArray.add(uploadsView);
        ViewPager pager = (ViewPager) mainView.findViewById(R.id.pager);
        pager.setAdapter(new ChannelPagerAdapter(viewsArray));
        // Converts 28dp to pixels for the header icons. For example, at density 2.0 this is 56px.
        // setCompoundDrawables needs explicit bounds, and the live play arrow uses half of this
        // value.
        final int drawableSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28,
                getResources().getDisplayMetrics());
        Bundle args = getArguments();
        final String logo = args.getString("Logo");
        final String channelName = args.getString("Name");
        args.getString("DisplayName");
        final boolean isLive = args.getBoolean("isLive");
        final ImageView broadcastersLogo = (ImageView) mainView.findViewById(R.id.user_profile_logo);
        // Acts only when the channel is live. It closes the dialog and then hands a fixed key to
        // listener.showError. The live link below does the same thing.
        broadcastersLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isLive) {
                    dismiss();
                    listener.showError("channel_info_live_link");
                }
            }
        });
        // Both dimensions are 165dp, so the logo is decoded at a square pixel size. For example,
        // at density 3.0 it is decoded at 495x495.
        final int logoWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 165,
                getActivity().getResources().getDisplayMetrics());
        final int logoHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 165,
                getActivity().getResources().getDisplayMetrics());
        // With no logo argument, no Glide request is started and the image view keeps whatever its
        // layout gives it.
        if (logo != null) {
            // PREFER_RGB_565 asks for 2 bytes per pixel instead of 4, which halves the bitmap
            // memory for the 165dp logo. dontAnimate shows it without a fade.
            Glide
                    .with(getActivity())
                    .load(logo)
                    .apply(new RequestOptions()
                            .override(logoWidth, logoHeight)
                            .centerCrop()
                            .dontAnimate()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .dontTransform()
                    )
                    .into(broadcastersLogo);
        }
        TextView profileLink = (TextView) mainView.findViewById(R.id.profile_link);
        // setCompoundDrawables uses the drawable's own bounds and does not read its intrinsic
        // size, so setBounds must come first or the icon is drawn with no size. The same pattern
        // appears for every header icon below.
        Drawable helpDrawable = getResources().getDrawable(R.drawable.ic_info_white_36dp);
        helpDrawable.setBounds(0, 0, drawableSize, drawableSize);
        profileLink.setCompoundDrawables(helpDrawable, null, null, null);
        // Shows page 0 and calls setupProfileSection again. Because profileAdapter already exists
        // by then, the call only fetches the panels again.
        profileLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
                setupProfileSection(profileView, channelName);
            }
        });
        TextView userListLink = (TextView) mainView.findViewById(R.id.users_link);
        Drawable drawableLinks = getResources().getDrawable(R.drawable.ic_person_white_36dp);
        drawableLinks.setBounds(0, 0, drawableSize, drawableSize);
        userListLink.setCompoundDrawables(drawableLinks, null, null, null);
        // Shows page 1 and calls setupUserList again, which fetches the follower count and
        // chatters again. The view setup runs again only if no chatter response has created
        // userAdapter yet.
        userListLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
                setupUserList(userListView, channelName);
            }
        });
        // Hidden at first. Only the follow-status callbacks below make it visible, and they do so
        // after viewerId and channelId are both set.
        final TextView followTV = (TextView) mainView.findViewById(R.id.follow_unfollow);
        followTV.setVisibility(View.GONE);
        ImageView pauseChat = (ImageView) mainView.findViewById(R.id.pause_chat);
        // Passes true with the channel name prefixed by "#" (for example "#name").
        // listener.setChatReady is called even when the activity is gone; only the toast is
        // skipped then.
        pauseChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pause chat
                listener.setChatReady(true, "#" + channelName);
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                ToastUtils.show(
                        getActivity(),
                        getActivity().getResources().getString(R.string.chat_paused),
                        Toast.LENGTH_LONG,
                        ToastUtils.INFO
                );
            }
        });
        // Mirror of the pause button: passes false to setChatReady and shows the chat_playing
        // toast when an activity is present.
        ImageView playChat = (ImageView) mainView.findViewById(R.id.play_chat);
        playChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // play chat
                listener.setChatReady(false, "#" + channelName);
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                ToastUtils.show(
                        getActivity(),
                        getActivity().getResources().getString(R.string.chat_playing),
                        Toast.LENGTH_LONG,
                        ToastUtils.INFO
                );
            }
        });
        // viewerId
        ChatApi.requestUser(AppSettings.getInstance(getActivity()).getUserName(), new ChatApi.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                try {
                    // Reads the first element of the "users" array and takes its "_id". An empty
                    // array, a missing key or a body that is not JSON throws into the empty catch
                    // below, which ends the chain silently and leaves the follow button hidden.
                    JSONObject json = new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0);
                    // Stored in the field rather than a local because the follow button's click
                    // handler later sends it with every follow change.
                    viewerId = json.getString("_id");
                    if (viewerId != null) {
                        // channelId
                        ChatApi.requestUser(channelName, new ChatApi.ResponseCallback() {
                            @Override
                            public void onResponse(Response response) {
                                try {
                                    // Second lookup in the chain, this time by channel name. Its
                                    // "_id" becomes channelId, the target of the follow status
                                    // check and of follow changes.
                                    JSONObject json = new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0);
                                    channelId = json.getString("_id");
                                    if (channelId != null) {
                                        // isFollowing?
                                        ChatApi.requestFollowStatus(viewerId, channelId, AppSettings.getInstance(getActivity()).getToken(), new ChatApi.ResponseCallback() {
                                            @Override
                                            public void onResponse(Response response) {
                                                try {
                                                    // The body text is read once and checked for the
                                                    // substring "Not Found". If the substring is absent,
                                                    // the user counts as following and the button offers
                                                    // unfollow with the heart-off icon. If it is
                                                    // present, the button offers follow.
                                                    if (!response.body().string().contains("Not Found")) {
                                                        mainHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // getActivity() can return null if the fragment
                                                                // detaches before this runnable runs. The exception
                                                                // that follows is caught here, and the button then
                                                                // stays hidden.
                                                                try {
                                                                    followTV.setText(getActivity().getString(R.string.channel_popup_menu_unfollow));
                                                                    Drawable drawableLinks = getResources().getDrawable(R.drawable.ic_heart_off_white_36dp);
                                                                    drawableLinks.setBounds(0, 0, drawableSize, drawableSize);
                                                                    followTV.setCompoundDrawables(drawableLinks, null, null, null);
                                                                    isFollowing = true;
                                                                    followTV.setVisibility(View.VISIBLE);
                                                                } catch (Exception e) {

                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        mainHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    followTV.setText(getActivity().getString(R.string.channel_popup_menu_follow));
                                                                    Drawable drawableLinks = getResources().getDrawable(R.drawable.ic_favorite_white_36dp);
                                                                    drawableLinks.setBounds(0, 0, drawableSize, drawableSize);
                                                                    followTV.setCompoundDrawables(drawableLinks, null, null, null);
                                                                    isFollowing = false;
                                                                    followTV.setVisibility(View.VISIBLE);
                                                                } catch (Exception e) {

                                                                }
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {

                                                }
                                                // Runs after the try block whether or not parsing
                                                // failed, because the catch above is empty. This
                                                // closes the response in both cases.
                                                response.close();
                                            }

                                            @Override
                                            public void onFailure(IOException e) {
                                                // Only a failure whose text contains "Not Found" is
                                                // treated as "not following" and shows the follow
                                                // button. Any other failure leaves the button
                                                // hidden.
                                                if (e.toString().contains("Not Found")) {
                                                    mainHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                followTV.setText(getActivity().getString(R.string.channel_popup_menu_follow));
                                                                Drawable drawableLinks = getResources().getDrawable(R.drawable.ic_favorite_white_36dp);
                                                                drawableLinks.setBounds(0, 0, drawableSize, drawableSize);
                                                                followTV.setCompoundDrawables(drawableLinks, null, null, null);
                                                                isFollowing = false;
                                                                followTV.setVisibility(View.VISIBLE);
                                                            } catch (Exception e) {

                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }, getActivity());
                                    }
                                } catch (Exception e) {

                                }
                                // Closes the channel-name lookup response after its "_id" has been
                                // read or the parse has failed.
                                response.close();
                            }

                            @Override
                            public void onFailure(IOException e) {

                            }
                        }, getActivity());
                    }
                } catch (Exception e) {

                }
                // Closes the viewer lookup response. This line is reached even if the nested
                // requests have not finished yet, because they use their own responses.
                response.close();
            }

            @Override
            public void onFailure(IOException e) {

            }
        }, getActivity());
        // The button first checks isFollowing. In the following state it asks for a second tap and
        // then unfollows. Otherwise it follows, unless the channel belongs to the signed-in user.
        followTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFollowing) {
                    if (unfollowTapCount == 0) {
                        // Only the toast depends on the activity being alive. The counter still
                        // increments without it, so the second tap still sends the unfollow.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            ToastUtils.show(
                                    getActivity(),
                                    getActivity().getResources().getString(R.string.double_tap_unfollow),
                                    Toast.LENGTH_SHORT,
                                    ToastUtils.WARNING
                            );
                        }
                        unfollowTapCount++;
                    } else {
                        // unfollow
                        unfollowTapCount = 0;
                        // The false flag asks for an unfollow. The token comes from AppSettings on
                        // every click, so a token changed while the dialog is open is still used.
                        ChatApi.requestFollowChange(viewerId, channelId, AppSettings.getInstance(getActivity()).getToken(), false, new ChatApi.ResponseCallback() {
                            @Override
                            public void onResponse(Response response) {
                                // Any non-null response that arrives while the fragment is
                                // attached counts as success; the status code is not checked. The
                                // button flips to follow and stays visible.
                                if (response != null && isAdded()) {
                                    try {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    followTV.setText(getActivity().getString(R.string.channel_popup_menu_follow));
                                                    Drawable drawableLinks = getResources().getDrawable(R.drawable.ic_favorite_white_36dp);
                                                    drawableLinks.setBounds(0, 0, drawableSize, drawableSize);
                                                    followTV.setCompoundDrawables(drawableLinks, null, null, null);
                                                    isFollowing = false;
                                                } catch (Exception e) {

                                                }
                                            }
                                        });
                                    } catch (Exception e) {

                                    }
                                }
                                response.close();
                            }

                            @Override
                            public void onFailure(IOException e) {
                                // A failure whose text contains "No Content" is treated the same
                                // as a successful unfollow. Any other failure leaves the label and
                                // isFollowing as they were.
                                if (e.toString().contains("No Content") && isAdded()) {
                                    try {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    followTV.setText(getActivity().getString(R.string.channel_popup_menu_follow));
                                                    Drawable drawableLinks = getResources().getDrawable(R.drawable.ic_favorite_white_36dp);
                                                    drawableLinks.setBounds(0, 0, drawableSize, drawableSize);
                                                    followTV.setCompoundDrawables(drawableLinks, null, null, null);
                                                    isFollowing = false;
                                                } catch (Exception e) {

                                                }
                                            }
                                        });
                                    } catch (Exception e1) {

                                    }
                                }
                            }
                        }, getActivity());
                    }
                } else {
                    // Compares the signed-in user name with the channel name, ignoring case. For
                    // example, "Name" and "name" match, and the user gets the follow_self_check
                    // warning instead of a follow request.
                    if (!AppSettings.getInstance(getActivity()).getUserName().equalsIgnoreCase(channelName)) {
                        // follow
                        ChatApi.requestFollowChange(viewerId, channelId, AppSettings.getInstance(getActivity()).getToken(), true, new ChatApi.ResponseCallback() {
                            @Override
                            public void onResponse(Response response) {
                                // As with unfollow, any non-null response while attached flips the
                                // button to unfollow and sets isFollowing to true on the main
                                // thread.
                                if (response != null && isAdded()) {
                                    try {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    followTV.setText(getActivity().getString(R.string.channel_popup_menu_unfollow));
                                                    Drawable drawableLinks = getResources().getDrawable(R.drawable.ic_heart_off_white_36dp);
                                                    drawableLinks.setBounds(0, 0, drawableSize, drawableSize);
                                                    followTV.setCompoundDrawables(drawableLinks, null, null, null);
                                                    isFollowing = true;
                                                } catch (Exception e) {

                                                }
                                            }
                                        });
                                    } catch (Exception e) {

                                    }
                                }
                                response.close();
                            }

                            // A follow failure changes nothing, so the button keeps its follow
                            // label and the next tap tries again.
                            @Override
                            public void onFailure(IOException e) {

                            }
                        }, getActivity());
                    } else {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        ToastUtils.show(
                                getActivity(),
                                getActivity().getResources().getString(R.string.follow_self_check),
                                Toast.LENGTH_SHORT,
                                ToastUtils.WARNING
                        );
                    }
                }
            }
        });
        TextView videoLinks = (TextView) mainView.findViewById(R.id.videos_link_t);
        Drawable videoLinkDrawable = getResources().getDrawable(R.drawable.ic_video_library_white_36dp);
        videoLinkDrawable.setBounds(0, 0, drawableSize, drawableSize);
        videoLinks.setCompoundDrawables(videoLinkDrawable, null, null, null);
        // Shows page 2 and calls setupHighlights, which clears both video lists and loads page 0
        // of each again.
        videoLinks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(2);
                setupHighlights(uploadsView, channelName);
            }
        });
        TextView liveStatus = (TextView) mainView.findViewById(R.id.live_icon);
        TextView liveViewLink = (TextView) mainView.findViewById(R.id.live_link);
        // When live, the play arrow is half the header icon size. For example, with 56px icons it
        // is 28px square.
        if (isLive) {
            liveStatus.setVisibility(View.VISIBLE);
            Drawable play = getResources().getDrawable(R.drawable.live_play_arrow);
            play.setBounds(0, 0, drawableSize / 2, drawableSize / 2);
            liveViewLink.setCompoundDrawables(play, null, null, null);
            liveViewLink.setVisibility(View.VISIBLE);
            // Does the same as a tap on the logo while live: it closes the dialog and sends the
            // fixed key to listener.showError.
            liveViewLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    listener.showError("channel_info_live_link");
                }
            });
        } else {
            liveStatus.setVisibility(View.GONE);
            liveViewLink.setVisibility(View.GONE);
        }
        // All three pages start loading while the view is created, including the two that are not
        // visible yet, so switching pages later shows data that is already loaded.
        setupProfileSection(profileView, channelName);
        setupUserList(userListView, channelName);
        setupHighlights(uploadsView, channelName);

        return mainView;
    }

    /**
     * Builds both horizontal lists and their scroll listeners only while either adapter is null.
     * Every call then resets both page counters to 0, clears the adapters, resets the scroll
     * listeners and loads page 0 of each list. After that, each scroll listener raises its own
     * page counter and loads the next page.
     */
    private void setupHighlights(View v, final String channelName) {
        if (pastAdapter == null || highlightsAdapter == null) {
            LinearLayout background = (LinearLayout) v.findViewById(R.id.view_bg);
            RecyclerView pastList = (RecyclerView) v.findViewById(R.id.past_broadcasts_recyclerview);
            RecyclerView highlightsList = (RecyclerView) v.findViewById(R.id.highlights_recyclerview);
            TextView pastTitle = (TextView) v.findViewById(R.id.past_title);
            TextView highlightsTitle = (TextView) v.findViewById(R.id.highlights_title);
            highlightsLoading = (ProgressBar) v.findViewById(R.id.highlights_loading);
            pastLoading = (ProgressBar) v.findViewById(R.id.past_loading);
            // The dark theme is checked first and wins over AMOLED. With neither theme, the
            // layout's own colors are kept.
            if (AppSettings.getInstance(getActivity()).isDarkTheme()) {
                background.setBackgroundColor(getActivity().getResources().getColor(R.color.background_dark));
                pastList.setBackgroundColor(getActivity().getResources().getColor(R.color.background_dark));
                highlightsList.setBackgroundColor(getActivity().getResources().getColor(R.color.background_dark));
                pastTitle.setTextColor(getActivity().getResources().getColor(R.color.dark_theme_text_color));
                highlightsTitle.setTextColor(getActivity().getResources().getColor(R.color.dark_theme_text_color));
                highlightsLoading.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                pastLoading.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            } else if (MainActivity.amoledTheme) {
                background.setBackgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled));
                pastList.setBackgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled));
                highlightsList.setBackgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled));
                pastTitle.setTextColor(getActivity().getResources().getColor(R.color.white));
                highlightsTitle.setTextColor(getActivity().getResources().getColor(R.color.white));
                highlightsLoading.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                pastLoading.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
            // The spinners are shown only during the first build. A later refresh clears the lists
            // and reloads without showing them again.
            highlightsLoading.setVisibility(View.VISIBLE);
            pastLoading.setVisibility(View.VISIBLE);
            FixedLinearLayoutManager pastLlm = new FixedLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            FixedLinearLayoutManager highlightsLlm = new FixedLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            highlightsList.setLayoutManager(highlightsLlm);
            pastList.setLayoutManager(pastLlm);
            // The fields keep the inner PastVideosAdapter objects, so the load methods call
            // addVideos and notify on them directly, while each RecyclerView is given a
            // WrapperAdapter around them.
            pastAdapter = new PastVideosAdapter(getActivity(), channelName, listener);
            pastList.setAdapter(new WrapperAdapter(pastAdapter));
            highlightsAdapter = new PastVideosAdapter(getActivity(), channelName, listener);
            highlightsList.setAdapter(new WrapperAdapter(highlightsAdapter));
            // onLoadMore increments the counter before loading, so the first extra load is page 1,
            // at offset 10.
            pastScrollListener = new EndlessScrollListener(pastLlm) {
                @Override
                public void onLoadMore() {
                    pastPage++;
                    loadPastBroadcasts(pastPage, channelName);
                }
            };
            highlightsScrollListener = new EndlessScrollListener(highlightsLlm) {
                @Override
                public void onLoadMore() {
                    highlightsPage++;
                    loadHighlights(highlightsPage, channelName);
                }
            };
            pastList.addOnScrollListener(pastScrollListener);
            highlightsList.addOnScrollListener(highlightsScrollListener);
        }
        // The counters go back to 0 before the loads start. That makes the page 0 responses take
        // the notifyDataSetChanged branch, which matches the adapters that were just cleared.
        pastPage = 0;
        highlightsPage = 0;
        pastAdapter.clearVideos();
        highlightsAdapter.clearVideos();
        pastScrollListener.reset();
        highlightsScrollListener.reset();
        loadPastBroadcasts(pastPage, channelName);
        loadHighlights(highlightsPage, channelName);
    }

    /**
     * Looks up the channel "_id" again on every call, then requests highlights at offset page *
     * 10. For example, page 2 asks from offset 20. On success the filtered items go to
     * highlightsAdapter; on either failure callback only the spinner is hidden.
     */
    private void loadHighlights(final int page, final String channelName) {
        ChatApi.requestUser(channelName, new ChatApi.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                try {
                    String id = new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0).getString("_id");
                    if (id != null) {
                        ChatApi.requestHighlights(id, (page * 10), new ChatApi.ResponseCallback() {
                            @Override
                            public void onResponse(Response response) {
                                try {
                                    // The stream is decoded as UTF-8 and mapped onto VideoPage.
                                    // Only @Expose fields are filled because of how the shared
                                    // Gson instance was built.
                                    InputStream stream = response.body().byteStream();
                                    VideoPage result = gson.fromJson(
                                            new InputStreamReader(stream, "UTF-8"),
                                            VideoPage.class
                                    );
                                    if (highlightsTotal < result.total) {
                                        highlightsTotal = result.total;
                                    }
                                    List<VideoItem> videos = new ArrayList<>();
                                    // Keeps an item only if its type is non-empty and does not
                                    // start with 'C' or 'c'. For example, "archive" is kept, while
                                    // "clip" or a null type is dropped. The filtered list can
                                    // therefore be shorter than the page that was returned.
                                    for (VideoItem item : result.videos) {
                                        if (!TextUtils.isEmpty(item.type) && (item.type.charAt(0) != 'C' &&
                                                item.type.charAt(0) != 'c')) {
                                            videos.add(item);
                                        }
                                    }
                                    // Posts only while the fragment is attached and has an
                                    // activity. A response that arrives after the dialog closes is
                                    // dropped.
                                    if (isAdded() && getActivity() != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (highlightsTotal == 0 && getActivity() != null && !getActivity().isFinishing()) {
                                                    ToastUtils.show(
                                                            getActivity(),
                                                            getActivity().getResources().getString(R.string.nothing_here),
                                                            Toast.LENGTH_SHORT,
                                                            ToastUtils.INFO
                                                    );
                                                }
                                                highlightsLoading.setVisibility(View.GONE);
                                                highlightsAdapter.addVideos(videos);
                                                // addVideos has already appended the batch, so the
                                                // new rows are the last videos.size() items. For
                                                // example, with 25 items after adding 5, the range
                                                // starts at index 20 and covers 5 items. An empty
                                                // batch, or page 0, takes a full refresh.
                                                if (videos.size() > 0 && highlightsPage > 0) {
                                                    highlightsAdapter.notifyItemRangeInserted(highlightsAdapter.getItemCount() - videos.size(), videos.size());
                                                } else {
                                                    highlightsAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                }
                                response.close();
                            }

                            // A failed highlights request only hides the spinner, and only while
                            // attached. Items already in the list stay, and the page counter is
                            // not rolled back.
                            @Override
                            public void onFailure(IOException e) {
                                if (isAdded()) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            highlightsLoading.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        }, getActivity());
                    }
                } catch (Exception e) {

                }
                response.close();
            }

            // A failure of the channel "_id" lookup is handled the same way as a failure of the
            // highlights request itself: only the spinner is hidden.
            @Override
            public void onFailure(IOException e) {
                if (isAdded()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            highlightsLoading.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }, getActivity());
    }

    /**
     * Works like loadHighlights but uses pastTotal, pastPage, pastAdapter and pastLoading. The
     * post guard here checks isAdded() alone, without the extra getActivity() check.
     */
    private void loadPastBroadcasts(final int page, final String channelName) {
        ChatApi.requestUser(channelName, new ChatApi.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                try {
                    String id = new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0).getString("_id");
                    if (id != null) {
                        // Same paging as loadHighlights, with offset page * 10, but through
                        // the alternate request.
                        ChatApi.requestPastBroadcasts(id, (page * 10), new ChatApi.ResponseCallback() {
                            @Override
                            public void onResponse(Response response) {
                                try {
                                    InputStream stream = response.body().byteStream();
                                    VideoPage result = gson.fromJson(
                                            new InputStreamReader(stream, "UTF-8"),
                                            VideoPage.class
                                    );
                                    // Same running maximum as for highlights. A total of 0 on the
                                    // first response moves pastTotal from -1 to 0, and that
                                    // triggers the "nothing here" toast.
                                    if (pastTotal < result.total) {
                                        pastTotal = result.total;
                                    }
                                    List<VideoItem> videos = new ArrayList<>();
                                    // Uses the same type filter as highlights: an empty type, or a
                                    // type that starts with either case of 'C', drops the item.
                                    for (VideoItem item : result.videos) {
                                        if (!TextUtils.isEmpty(item.type) && (item.type.charAt(0) != 'C' &&
                                                item.type.charAt(0) != 'c')) {
                                            videos.add(item);
                                        }
                                    }
                                    if (isAdded()) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (pastTotal == 0 && getActivity() != null && !getActivity().isFinishing()) {
                                                    ToastUtils.show(
                                                            getActivity(),
                                                            getActivity().getResources().getString(R.string.nothing_here),
                                                            Toast.LENGTH_SHORT,
                                                            ToastUtils.INFO
                                                    );
                                                }
                                                pastLoading.setVisibility(View.GONE);
                                                pastAdapter.addVideos(videos);
                                                // Checks pastPage, the field, rather than the page
                                                // parameter. So the range insert is used whenever a
                                                // later page has been requested, even if this
                                                // response belongs to an earlier one.
                                                if (videos.size() > 0 && pastPage > 0) {
                                                    pastAdapter.notifyItemRangeInserted(pastAdapter.getItemCount() - videos.size(), videos.size());
                                                } else {
                                                    pastAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                }
                                response.close();
                            }

                            @Override
                            public void onFailure(IOException e) {
                                if (isAdded()) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            pastLoading.setVisibility(View.GONE);
                                        }
                                    });
                                }
                            }
                        }, getActivity());
                    }
                } catch (Exception e) {
                }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                if (isAdded()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pastLoading.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }, getActivity());
    }

    /**
     * userAdapter is assigned only when the user list response arrives. Until then, every call looks up and
     * themes the views again. Once userAdapter exists, later calls just refetch.
     */
    private void setupUserList(View v, final String channelName) {
        if (userAdapter == null) {
            userList = (ListView) v.findViewById(R.id.user_list);
            LinearLayout background = (LinearLayout) v.findViewById(R.id.view_bg);
            userListContainer = (ViewGroup) v.findViewById(R.id.total_number_of_users_info_container);
            totalUsersText = (TextView) v.findViewById(R.id.total_number_of_users);
            followersText = (TextView) v.findViewById(R.id.total_number_of_followers);
            searchView = (SearchView) v.findViewById(R.id.search_view);
            userLoadingPanel = (RelativeLayout) v.findViewById(R.id.loading_panel);
            ImageView totalUsersImage = (ImageView) v.findViewById(R.id.total_number_of_users_image);
            ImageView totalFollowersImage = (ImageView) v.findViewById(R.id.total_number_of_followers_image);
            ProgressBar indeterminateProgress = (ProgressBar) v.findViewById(R.id.loading_progress_user);
            // The search box stays hidden and the loading panel shows until the chatter list
            // arrives. The chatter callback reverses both.
            searchView.setVisibility(View.GONE);
            userLoadingPanel.setVisibility(View.VISIBLE);
            // In the dark and AMOLED branches, the search text, hint and icons are turned white.
            // mutate() gives each icon its own drawable state, so the white tint does not spread
            // to other views that share the same resource.
            if (AppSettings.getInstance(getActivity()).isDarkTheme()) {
                ImageView magImage = (ImageView) searchView.findViewById(R.id.search_mag_icon);
                ImageView goImage = (ImageView) searchView.findViewById(R.id.search_go_btn);
                ImageView closeImage = (ImageView) searchView.findViewById(R.id.search_close_btn);
                SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView
                        .findViewById(R.id.search_src_text);
                // Set SearchView hint text and text color
                if (searchText != null) {
                    searchText.setHintTextColor(Color.WHITE);
                    searchText.setTextColor(Color.WHITE);
                }
                // All three icons must be found and must have drawables, or none of them is
                // tinted. The search text is colored on its own, independent of this check.
                if (magImage != null && goImage != null && closeImage != null) {
                    Drawable magImageDrawable = magImage.getDrawable();
                    Drawable goImageDrawable = goImage.getDrawable();
                    Drawable closeImageDrawable = closeImage.getDrawable();

                    if (magImageDrawable != null && goImageDrawable != null && closeImageDrawable != null) {
                        magImageDrawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        magImage.setImageDrawable(magImageDrawable);
                        goImageDrawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        goImage.setImageDrawable(goImageDrawable);
                        closeImageDrawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        closeImage.setImageDrawable(closeImageDrawable);
                    }
                }
                background.setBackgroundColor(getActivity().getResources().getColor(R.color.background_dark));
                searchView.setBackgroundColor(getActivity().getResources().getColor(R.color.background_dark));
                userListContainer.setBackgroundColor(getActivity().getResources().getColor(R.color.background_dark));
                totalUsersText.setTextColor(getActivity().getResources().getColor(R.color.dark_theme_text_color));
                followersText.setTextColor(getActivity().getResources().getColor(R.color.dark_theme_text_color));
                indeterminateProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            } else if (MainActivity.amoledTheme) {
                ImageView magImage = (ImageView) searchView.findViewById(R.id.search_mag_icon);
                ImageView goImage = (ImageView) searchView.findViewById(R.id.search_go_btn);
                ImageView closeImage = (ImageView) searchView.findViewById(R.id.search_close_btn);
                SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView
                        .findViewById(R.id.search_src_text);
                // Set SearchView hint text and text color
                if (searchText != null) {
                    searchText.setHintTextColor(Color.WHITE);
                    searchText.setTextColor(Color.WHITE);
                }
                if (magImage != null && goImage != null && closeImage != null) {
                    Drawable magImageDrawable = magImage.getDrawable();
                    Drawable goImageDrawable = goImage.getDrawable();
                    Drawable closeImageDrawable = closeImage.getDrawable();

                    if (magImageDrawable != null && goImageDrawable != null && closeImageDrawable != null) {
                        magImageDrawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        magImage.setImageDrawable(magImageDrawable);
                        goImageDrawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        goImage.setImageDrawable(goImageDrawable);
                        closeImageDrawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        closeImage.setImageDrawable(closeImageDrawable);
                    }
                }
                background.setBackgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled));
                searchView.setBackgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled));
                userListContainer.setBackgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled));
                totalUsersText.setTextColor(getActivity().getResources().getColor(R.color.white));
                followersText.setTextColor(getActivity().getResources().getColor(R.color.white));
                indeterminateProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            } else {
                // Light theme only: swaps the two header images for their dark variants and leaves
                // the background colors as the layout defines them.
                totalFollowersImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.user_list_fav_dark));
                totalUsersImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.user_list_user_dark));
            }
        }
        // Follower count: the channel's "_id" is looked up, then requestChannel is called, and its
        // "followers" value is read with getString, which also returns numbers as text. The text
        // is set only while attached and after followersText has been assigned.
        ChatApi.requestUser(channelName, new ChatApi.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                try {
                    String id = new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0).getString("_id");
                    if (id != null) {
                        ChatApi.requestChannel(id, new ChatApi.ResponseCallback() {
                            @Override
                            public void onResponse(Response response) {
                                try {
                                    String followers = new JSONObject(response.body().string()).getString("followers");
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (followers != null && isAdded() && followersText != null) {
                                                followersText.setText(followers);
                                            }
                                        }
                                    });
                                } catch (Exception e) {

                                }
                                response.close();
                            }

                            @Override
                            public void onFailure(IOException e) {

                            }
                        }, getActivity());
                    }
                } catch (Exception e) {

                }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {

            }
        }, getActivity());
        // Starts at the same time as the follower lookup and is not ordered with it. Either
        // response can arrive first, and each updates separate views.
        ChatApi.requestChatters(channelName, new ChatApi.ResponseCallback() {
            @Override
            public void onResponse(Response httpResponse) {
                try {
                    InputStream stream = httpResponse.body().byteStream();
                    EmoteSet result = gson.fromJson(
                            new InputStreamReader(stream, "UTF-8"),
                            EmoteSet.class
                    );
                    // String.valueOf turns the parsed count into text for totalUsersText. For
                    // example, 42 becomes "42".
                    final String totalViewers = String.valueOf(result.totalUsers);
                    // Builds one flat list in which a localized header precedes each role group:
                    // mods, staff, admins, global mods and viewers. An empty group gets a
                    // placeholder line instead. For example, mods [a, b] with no staff gives
                    // [Mods, a, b, Staff, No staff, …]. The global mods group reuses the nomods
                    // placeholder.
                    final ArrayList<String> users = new ArrayList<>();
                    if (totalViewers != null) {
                        if (result.roles != null) {
                            users.add(getString(R.string.mods));
                            // A null group list throws here. The catch below then hides the
                            // loading panel, and the list and search box stay unset.
                            if (result.roles.mods.size() <= 0) {
                                users.add(getString(R.string.nomods));
                            } else {
                                users.addAll(result.roles.mods);
                            }
                            users.add(getString(R.string.staff));
                            if (result.roles.staff.size() <= 0) {
                                users.add(getString(R.string.nostaff));
                            } else {
                                users.addAll(result.roles.staff);
                            }
                            users.add(getString(R.string.admins));
                            if (result.roles.admins.size() <= 0) {
                                users.add(getString(R.string.noadmins));
                            } else {
                                users.addAll(result.roles.admins);
                            }
                            users.add(getString(R.string.globalmods));
                            if (result.roles.globalMods.size() <= 0) {
                                users.add(getString(R.string.nomods));
                            } else {
                                users.addAll(result.roles.globalMods);
                            }
                            users.add(getString(R.string.viewers));
                            if (result.roles.viewers.size() <= 0) {
                                users.add(getString(R.string.noviewers));
                            } else {
                                users.addAll(result.roles.viewers);
                            }
                            if (isAdded()) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A new adapter is made on every response, replacing any
                                        // earlier one. Assigning userAdapter also stops later setupUserList
                                        // calls from redoing the view setup.
                                        userAdapter = new FilterableUserAdapter(users, getActivity());
                                        userList.setAdapter(userAdapter);
                                        searchView.setVisibility(View.VISIBLE);
                                        searchView.setSubmitButtonEnabled(true);
                                        searchView.setIconifiedByDefault(false);
                                        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                            @Override
                                            public boolean onQueryTextSubmit(String query) {
                                                // Submitting filters only for queries longer than
                                                // two characters. For example, "ab" is ignored and
                                                // "abc" is filtered. Returning false lets the
                                                // SearchView handle the submit too.
                                                if (query.length() > 2) {
                                                    userAdapter.getFilter().filter(query);
                                                }
                                                return false;
                                            }

                                            @Override
                                            public boolean onQueryTextChange(String query) {
                                                // Queries longer than two characters filter, and an
                                                // empty query clears the filter with null. A one- or
                                                // two-character query changes nothing, so going from
                                                // "abc" back to "ab" keeps the "abc" filter until
                                                // the box is emptied.
                                                if (query.length() > 2) {
                                                    userAdapter.getFilter().filter(query);
                                                } else if (query.length() == 0) {
                                                    userAdapter.getFilter().filter(null);
                                                }
                                                return false;
                                            }
                                        });
                                        userAdapter.notifyDataSetChanged();
                                        // Shows the total count and its container only after the
                                        // list is in place, and hides the loading panel in the
                                        // same main-thread pass.
                                        totalUsersText.setText(totalViewers);
                                        userListContainer.setVisibility(View.VISIBLE);
                                        userLoadingPanel.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure while parsing or building the list hides the spinner. This
                    // includes the getString calls if the fragment has detached. The list, the
                    // count and the search box stay as they were.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            userLoadingPanel.setVisibility(View.GONE);
                        }
                    });
                }
                httpResponse.close();
            }

            @Override
            public void onFailure(IOException e) {
                // A network failure on the chatters request is handled the same way as a parse
                // failure: only the loading panel is hidden.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        userLoadingPanel.setVisibility(View.GONE);
                    }
                });
            }
        }, getActivity());
    }

    /**
     * On the first call (profileAdapter null) this starts the subscription check chain and builds
     * the panel list. Every call, including later refreshes from the header link, fetches the
     * panels again and replaces the list when the result is non-empty.
     */
    private void setupProfileSection(View v, final String channelName) {
        if (profileAdapter == null) {
            final LinearLayout background = (LinearLayout) v.findViewById(R.id.view_bg);
            final TextView subAvailability = (TextView) v.findViewById(R.id.subscribe);
            // The chain finds the viewer's "_id", then the channel's "_id", then requests the
            // channel by identifier and reads "broadcaster_type". Only for affiliate or partner
            // channels does it go on to ask for the subscription status. Any step that fails ends
            // the chain silently.
            ChatApi.requestUser(AppSettings.getInstance(getActivity()).getUserName(), new ChatApi.ResponseCallback() {
                @Override
                public void onResponse(Response response) {
                    try {
                        // A local variable that hides the field of the same name. This chain does
                        // not change the viewerId field that the follow button uses.
                        final String viewerId = new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0).getString("_id");
                        if (viewerId != null) {
                            ChatApi.requestUser(channelName, new ChatApi.ResponseCallback() {
                                @Override
                                public void onResponse(Response response) {
                                    try {
                                        final String channelId = new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0).getString("_id");
                                        if (channelId != null) {
                                            ChatApi.requestByIdentifier(channelId, new ChatApi.ResponseCallback() {
                                                @Override
                                                public void onResponse(Response response) {
                                                    if (response != null) {
                                                        try {
                                                            String type = new JSONObject(response.body().string()).getString("broadcaster_type");
                                                            // Uses a substring match, so any type text that
                                                            // contains "affiliate" or "partner" qualifies. For
                                                            // any other type, including an empty one,
                                                            // subAvailability stays as the layout left it.
                                                            if (type.contains("affiliate") || type.contains("partner")) {
                                                                ChatApi.requestSubscriptionStatus(viewerId, channelId, AppSettings.getInstance(getActivity()).getToken(), new ChatApi.ResponseCallback() {
                                                                    @Override
                                                                    public void onResponse(Response response) {
                                                                        if (response != null) {
                                                                            try {
                                                                                JSONObject json = new JSONObject(response.body().string());
                                                                                // Checks the JSON text of the status response for
                                                                                // "Not Found". If found, it shows a subscribe
                                                                                // message built from channelName; otherwise it hides
                                                                                // the view.
                                                                                if (json.toString().contains("Not Found")) {
                                                                                    mainHandler.post(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            subAvailability.setText("Subscribe to " + channelName + ":\nhttps://www.twitch.tv/" + channelName + "/subscribe");
                                                                                            subAvailability.setVisibility(View.VISIBLE);
                                                                                        }
                                                                                    });
                                                                                } else {
                                                                                    mainHandler.post(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            subAvailability.setVisibility(View.GONE);
                                                                                        }
                                                                                    });
                                                                                }
                                                                            } catch (Exception e) {

                                                                            }
                                                                            response.close();
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onFailure(IOException e) {
                                                                        // Same rule on the failure path: an exception whose
                                                                        // text contains "Not Found" shows the subscribe
                                                                        // message, and any other failure hides it.
                                                                        if (e.toString().contains("Not Found")) {
                                                                            mainHandler.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    subAvailability.setText("Subscribe to " + channelName + ":\nhttps://www.twitch.tv/" + channelName + "/subscribe");
                                                                                    subAvailability.setVisibility(View.VISIBLE);
                                                                                }
                                                                            });
                                                                        } else {
                                                                            mainHandler.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    subAvailability.setVisibility(View.GONE);
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                }, getActivity());
                                                            }
                                                        } catch (Exception e) {

                                                        }
                                                        response.close();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(IOException e) {

                                                }
                                            }, getActivity());
                                        }
                                    } catch (Exception e) {

                                    }
                                    response.close();
                                }

                                @Override
                                public void onFailure(IOException e) {

                                }
                            }, getActivity());
                        }
                    } catch (Exception e) {

                    }
                    response.close();
                }

                @Override
                public void onFailure(IOException e) {

                }
            }, getActivity());
            // These assignments happen in the same main-thread pass that started the requests.
            // Posted runnables cannot run until this pass returns, so profileLoadingPanel and
            // profileList are set before the panels callback reads them.
            profileLoadingPanel = (RelativeLayout) v.findViewById(R.id.loading_panel);
            ProgressBar indeterminateProgress = (ProgressBar) v.findViewById(R.id.loading_progress_profile);
            if (AppSettings.getInstance(getActivity()).isDarkTheme()) {
                background.setBackgroundColor(getActivity().getResources().getColor(R.color.background_dark));
                subAvailability.setTextColor(getActivity().getResources().getColor(R.color.dark_theme_text_color));
                indeterminateProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            } else if (MainActivity.amoledTheme) {
                background.setBackgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled));
                subAvailability.setTextColor(getActivity().getResources().getColor(R.color.white));
                subAvailability.setLinkTextColor(getActivity().getResources().getColor(R.color.white));
                indeterminateProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
            // The list stays hidden behind the loading panel until the panels callback makes it
            // visible, whether or not any entries came back.
            profileList = (RecyclerView) v.findViewById(R.id.list_view);
            FixedLinearLayoutManager llm = new FixedLinearLayoutManager(getActivity());
            profileList.setLayoutManager(llm);
            profileAdapter = new ProfileAdapter(getActivity());
            profileList.setAdapter(profileAdapter);
            profileList.setVisibility(View.GONE);
            profileLoadingPanel.setVisibility(View.VISIBLE);
        }
        ChatApi.requestPanels(channelName, new ChatApi.ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                try {
                    final List<ChannelInfoItem> entries = new ArrayList<>();
                    // The body must be a JSON array whose elements each hold a "data" object. If
                    // one is missing, the whole parse fails and the catch only hides the spinner.
                    // Missing text fields become "", and a missing display_order becomes 0.
                    JSONArray array = new JSONArray(response.body().string());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        JSONObject data = obj.getJSONObject("data");
                        ChannelInfoItem info = new ChannelInfoItem();
                        info.title = data.optString("title", "");
                        info.description = data.optString("description", "");
                        info.imageUrl = data.optString("image", "");
                        info.link = data.optString("link", "");
                        info.displayOrder = obj.optInt("display_order", 0);
                        // Only a kind that matches the label "default" (in any case) is kept. A
                        // missing kind, or any other label, maps to UNKNOWN and the entry is
                        // dropped.
                        info.kind = InfoKind.fromLabel(obj.optString("kind", ""));
                        if (InfoKind.UNKNOWN != info.kind) {
                            entries.add(info);
                        }
                    }
                    // Sorts by displayOrder in ascending order, so orders 3, 1, 2 become 1, 2, 3.
                    // Collections.sort is stable, so entries with the same order keep their
                    // response order.
                    Collections.sort(entries, new Comparator<ChannelInfoItem>() {
                        @Override
                        public int compare(ChannelInfoItem lhs, ChannelInfoItem rhs) {
                            if (lhs == null || rhs == null) {
                                return -1;
                            } else {
                                return Integer.valueOf(lhs.displayOrder).compareTo(rhs.displayOrder);
                            }
                        }
                    });
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A non-empty result replaces the adapter's items. An empty one keeps
                            // the previous items and shows the "nothing here" toast instead. In
                            // both cases the list is then shown and the spinner hidden.
                            if (entries.size() > 0) {
                                profileAdapter.items.clear();
                                profileAdapter.items.addAll(entries);
                                profileAdapter.notifyDataSetChanged();
                            } else if (getActivity() != null && !getActivity().isFinishing()) {
                                ToastUtils.show(
                                        getActivity(),
                                        getActivity().getResources().getString(R.string.nothing_here),
                                        Toast.LENGTH_SHORT,
                                        ToastUtils.INFO
                                );
                            }
                            profileList.setVisibility(View.VISIBLE);
                            profileLoadingPanel.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            profileLoadingPanel.setVisibility(View.GONE);
                        }
                    });
                }
                response.close();
            }

            @Override
            public void onFailure(IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        profileLoadingPanel.setVisibility(View.GONE);
                    }
                });
            }
        }, getActivity());
    }

    /**
     * requestFeature has to happen before the dialog gets its content view, and DialogFragment
     * sets that content only after this method returns.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog pop = super.onCreateDialog(savedInstanceState);
        pop.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return pop;
    }

    /**
     * Stretches the dialog window to fill the screen in both directions once it is started. The
     * catch also covers a null getDialog() and any exception from the window calls, so onStart
     * never fails here.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            Dialog pop = getDialog();
            pop.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            pop.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {

        }
    }

    /**
     * Holds one panel from the panels response. The text fields default to "", displayOrder sets
     * the sort position, and kind decides whether the entry is kept.
     */
    public static final class ChannelInfoItem {
        public String title;
        public String description;
        public String imageUrl;
        public String link;

        int displayOrder;
        InfoKind kind;

        public ChannelInfoItem() {
        }
    }

    /**
     * UNKNOWN is both the result when no label matches and the marker that setupProfileSection
     * uses to drop an entry. DEFAULT is the only kind that is kept.
     */
    enum InfoKind {
        DEFAULT("default"),
        UNKNOWN("unknown");
        final String label;

        InfoKind(String label) {
            this.label = label;
        }

        // Case-insensitive lookup by label, UNKNOWN when nothing matches
        static InfoKind fromLabel(String name) {
            InfoKind result = UNKNOWN;
            for (InfoKind kind : values()) {
                // A null name never matches, because equalsIgnoreCase(null) is false, so it
                // returns UNKNOWN. The text "unknown" matches the UNKNOWN label itself and so
                // returns UNKNOWN too.
                if (kind.label.equalsIgnoreCase(name)) {
                    result = kind;
                    break;
                }
            }
            return result;
        }
    }
}
