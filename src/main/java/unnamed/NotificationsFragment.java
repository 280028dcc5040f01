/*
 * Shows a full-screen dialog whose ViewPager holds two RecyclerViews built in code, one driven by
 * whisperAdapter and one by mentionAdapter. Both adapters work against the chat service of the
 * host MainActivity. Refresh calls the adapters' clear methods, then refills
 * whisperAdapter.notifications from getMessages() and mentionAdapter.mentions from getWhispers().
 * Clear calls the same adapter methods and empties the service's messages and whispers lists. A
 * nothing-here toast appears when the settled or current page's adapter is empty, and onStart
 * calls showEmotes and applies the AMOLED or dark background.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import org.dralanex.R;
import org.dralanex.irc.TwitchIRCService;
import org.dralanex.utils.FixedLinearLayoutManager;
import org.dralanex.view.activity.MainActivity;

/**
 * The deprecation suppression covers Resources.getColor(int), onAttach(Activity) and the framework
 * DialogFragment.
 */
@SuppressWarnings("deprecation")
public final class NotificationsFragment extends DialogFragment {

	/**
	 * Set in onAttach, which runs before onCreate and onCreateView, so the adapters are built with
	 * this listener.
	 */
	private ChatListener listener;
    /**
     * Read by the refresh handler to decide which adapter's item count drives the empty-page
     * toast.
     */
    private ViewPager pager;
    /**
     * The host cast in onCreate; it gives the clear handler access to the chat service and is the
     * context for every toast.
     */
    private MainActivity activity;
    private NotificationsAdapter whisperAdapter;
	private NotificationsMentionAdapter mentionAdapter;

	@SuppressWarnings("UnusedDeclaration")
	public static NotificationsFragment newInstance() {
		return new NotificationsFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Any exception from the framework's onActivityCreated is swallowed.
		try {
			super.onActivityCreated(savedInstanceState);
		} catch (Exception ignored) {

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast means only MainActivity can host this dialog; any other host throws
		// ClassCastException here.
		this.activity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notifications_fragment,
				container, false);

		// Each page is a bare RecyclerView created in code rather than taken from the layout; both
		// are handed to the pager adapter below.
		RecyclerView recyclerView1 =	new RecyclerView(getActivity());
		RecyclerView recyclerView2 =	new RecyclerView(getActivity());

		ImageView clear = (ImageView) view.findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapters are assigned later in onCreateView, so the null check skips the
				// work if either is missing. When getChatService returns null, only the adapters
				// are cleared.
				if (whisperAdapter != null && mentionAdapter != null) {
					whisperAdapter.clear();
					mentionAdapter.clearMentions();
					if (activity.getChatService() != null) {
						TwitchIRCService service = activity.getChatService();
						service.messages.clear();
						service.whispers.clear();
					}
				}
			}
		});
		ImageView refresh = (ImageView) view.findViewById(R.id.refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (whisperAdapter != null && mentionAdapter != null) {
					whisperAdapter.clear();
					mentionAdapter.clearMentions();
					if (whisperAdapter.activity.getChatService() != null) {
						whisperAdapter.notifications.addAll(whisperAdapter.activity.getChatService().getMessages());
					}
					// notifyDataSetChanged runs even without a service, so the cleared adapters
					// redraw.
					whisperAdapter.notifyDataSetChanged();
					if (mentionAdapter.activity.getChatService() != null) {
						mentionAdapter.mentions.addAll(mentionAdapter.activity.getChatService().getWhispers());
					}
					mentionAdapter.notifyDataSetChanged();
					// tell the user when the current page is empty
					if (pager.getCurrentItem() == 0) {
						if (whisperAdapter.getItemCount() == 0) {
							if (activity != null) {
								ToastUtils.show(activity, activity.getResources().getString(R.string.nothing_here), Toast.LENGTH_SHORT, ToastUtils.INFO);
							}
						}
					} else {
						if (mentionAdapter.getItemCount() == 0) {
							if (activity != null) {
								ToastUtils.show(activity, activity.getResources().getString(R.string.nothing_here), Toast.LENGTH_SHORT, ToastUtils.INFO);
							}
						}
					}
				}
			}
		});

		// Each RecyclerView gets its own layout manager, because a LayoutManager can be attached
		// to only one RecyclerView at a time.
		LinearLayoutManager linearLayoutManager = new FixedLinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView1.setLayoutManager(linearLayoutManager);
		LinearLayoutManager linearLayoutManager2 = new FixedLinearLayoutManager(getActivity());
		linearLayoutManager2.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView2.setLayoutManager(linearLayoutManager2);

		whisperAdapter = new NotificationsAdapter(activity, listener);
		mentionAdapter = new NotificationsMentionAdapter(activity, listener);
		recyclerView1.setAdapter(whisperAdapter);
		recyclerView2.setAdapter(mentionAdapter);
		pager = (ViewPager) view.findViewById(R.id.pager);
		// The pager adapter wraps both views. The page code treats position 0 as the
		// whisperAdapter page and any other position as the mentionAdapter page.
		ChatPagerAdapter adapter = new ChatPagerAdapter(recyclerView1, recyclerView2, getActivity());
		pager.setAdapter(adapter);
		// pageListener is a field initialised with the instance, so it already exists when it is
		// registered here.
		pager.addOnPageChangeListener(pageListener);

		return view;
	}

	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// onPageScrolled fires on every scroll step, not once per page change, so the check
			// waits for the step where a page has settled (no offset).
			if (positionOffsetPixels != 0) return;
			// Position 0 is checked against whisperAdapter and every other position against
			// mentionAdapter, matching the refresh handler. The toast is skipped while the
			// activity is finishing.
			if (position == 0) {
				if (whisperAdapter.getItemCount() == 0) {
					if (activity != null && !activity.isFinishing()) {
						ToastUtils.show(activity, activity.getResources().getString(R.string.nothing_here), Toast.LENGTH_SHORT, ToastUtils.INFO);
					}
				}
			} else {
				if (mentionAdapter.getItemCount() == 0) {
					if (activity != null && !activity.isFinishing()) {
						ToastUtils.show(activity, activity.getResources().getString(R.string.nothing_here), Toast.LENGTH_SHORT, ToastUtils.INFO);
					}
				}
			}
		}

		@Override
		public void onPageSelected(int position) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// request a window without the title
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Sizing in onStart makes the dialog fill the screen; the later requestFeature can
			// throw once content exists, and the catch absorbs that.
			getDialog().getWindow().setLayout(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.MATCH_PARENT);
			// request a window without the title
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ignored) {

		}
		// showEmotes is called every time the dialog starts, not only on first display.
		listener.showEmotes();

		// The static amoledTheme flag is tested first, so it wins over the dark-theme setting;
		// with neither, the layout keeps its own background. Any exception, such as getView()
		// returning null, leaves the background unchanged.
		if (MainActivity.amoledTheme) {
			try {
				View layout = getView().findViewById(R.id.conversations_root);
				layout.setBackgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled));
			} catch (Exception ignored) {

			}
		} else if (AppSettings.getInstance(getActivity()).isDarkTheme()) {
			try {
				View layout = getView().findViewById(R.id.conversations_root);
				layout.setBackgroundColor(getActivity().getResources().getColor(R.color.background_dark));
			} catch (Exception ignored) {

			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host must implement ChatListener; otherwise the attach fails with a
			// ClassCastException carrying the activity's description.
			listener = (ChatListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}
}
