/*
 * Builds the settings screen from the preferences XML, stored in a named shared-preferences file,
 * and attaches the listeners that act when an option is clicked or changed. onAttach keeps the
 * host as a ChatListener. onCreate inflates the preferences, wires each option and starts a chain
 * of network requests that fills the followed-channels list. onCreateView paints the backgrounds
 * for the current theme, and onResume sets the action bar title. Options that need a restart show
 * a themed dialog whose OK stops the IRC service, schedules GDPRActivity through AlarmManager and
 * ends the process, while the font and emote size changes reach the chat through delayed calls on
 * the main-thread handler.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import org.json.JSONObject;
import org.dralanex.R;
import org.dralanex.irc.TwitchIRCService;
import org.dralanex.preference.CustomCheckBoxPreference;
import org.dralanex.preference.CustomListPreference;
import org.dralanex.preference.CustomMultiListPreference;
import org.dralanex.view.activity.GDPRActivity;
import org.dralanex.view.activity.MainActivity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import okhttp3.Response;
import android.support.v7.app.AppCompatActivity;

/**
 * The deprecation warnings silenced here come from the framework PreferenceFragment,
 * onAttach(Activity) and Resources.getColor(int), which the class uses throughout.
 */
@SuppressWarnings("deprecation")
public final class SettingsFragment extends PreferenceFragment {
    // Final variable for JSON mapper
    private final Gson jsonMapper = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    // Handler for delaying events
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Settings class for accessing preferences
    private SharedPreferences settingsPrefs;
    /**
     * Assigned in onAttach. Every restart dialog, size refresh and live-status handler calls the
     * host through this reference.
     */
    private ChatListener interactionListener;
    /**
     * Set in onCreate by casting the host. onCreateView reads resources through it and the follow
     * requests hand it to ChatApi, so both rely on onCreate having run first, which the fragment
     * lifecycle guarantees.
     */
    private MainActivity mainActivity;

    /**
     * Runs before onCreate, so the listener is in place before any preference handler can fire.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for a host that does not implement ChatListener; the rethrown
            // exception carries the host's toString so the crash names the activity.
            interactionListener = (ChatListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Runs once per fragment creation and does all of the wiring: it binds the storage, inflates
     * the screen, attaches a handler to each option found and starts loading the follows.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The file name has to be set before addPreferencesFromResource below, because inflating
        // binds each preference to the manager's shared preferences; if it were set later, the
        // screen would read and write the default file.
        getPreferenceManager().setSharedPreferencesName(getActivity().getResources().getString(R.string.key_settings_file));

        // With MODE_MULTI_PROCESS the framework reloads the file when another process has changed
        // it on disk, instead of relying on a cached copy.
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);

        // After inflation, findPreference returns null for any key the XML does not define, which
        // is why each lookup below is null-checked before a listener is attached.
        addPreferencesFromResource(R.xml.preferences);

        // A second handle on the same file as above, taken from the application context and named
        // by the same string resource, so writes through it land where the screen reads.
        settingsPrefs = new SettingsPreferences(getActivity().getApplicationContext().getSharedPreferences(getActivity().getResources().getString(R.string.key_settings_file), Context.MODE_MULTI_PROCESS));

        // Throws ClassCastException if the host is not a MainActivity; onCreateView and the follow
        // requests depend on this reference.
        mainActivity = (MainActivity) getActivity();

        final PreferenceCategory privacy = (PreferenceCategory) getPreferenceManager().findPreference(getActivity().getResources().getString(R.string.key_gdpr_cat));

        final Preference optPref = getPreferenceManager().findPreference(getActivity().getResources().getString(R.string.key_gdpr_opt_in_out));

        // The consent option is wired only when the XML defines it; the category may still be
        // emptied further down.
        if (optPref != null) {
            optPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @SuppressLint("ApplySharedPref")
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // commit() writes synchronously, so both removals are on disk before the
                    // dialog's OK can end the process. The keys are removed on the click itself,
                    // so pressing Cancel afterwards leaves them removed.
                    settingsPrefs.edit().remove("seen_gdpr").commit();
                    settingsPrefs.edit().remove("result_gdpr").commit();

                    // The dark setting from AppSettings is tested first, so dark colours win when
                    // the static AMOLED flag is also set; the last branch keeps the dialog
                    // library's default colours.
                    if(AppSettings.getInstance(getActivity()).isDarkTheme()) {
                        // cancelable(false) stops outside taps and Back from closing the dialog;
                        // the negative button has no callback and only dismisses it, so only OK
                        // runs the restart below.
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.gdpr_opt_in_out)
                                .content(R.string.gdpr_opt_in_out_description_setting).positiveText(R.string.dialog_ok)
                                .backgroundColor(getActivity().getResources().getColor(R.color.background_dark))
                                .titleColor(getActivity().getResources().getColor(R.color.dark_theme_text_color))
                                .contentColor(getActivity().getResources().getColor(R.color.dark_theme_text_color))
                                .positiveColor(getActivity().getResources().getColor(R.color.dark_theme_text_color))
                                .negativeColor(getActivity().getResources().getColor(R.color.dark_theme_setting_summary))
                                .cancelable(false)
                                .negativeText(android.R.string.cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction action) {
                                        // The host is told the IRC service is inactive before the
                                        // service is stopped, and the opened channels are cleared
                                        // so the relaunched app restores none.
                                        interactionListener.setIrcServiceActive(false);
                                        AppSettings.getInstance(getActivity()).clearOpenedChannels();

                                        Intent serviceIntent = new Intent(getActivity(), TwitchIRCService.class);
                                        getActivity().stopService(serviceIntent);

                                        // Relaunch into GDPRActivity shortly after the process exits
                                        Intent mStartActivity = new Intent(getActivity(), GDPRActivity.class);
                                        // FLAG_CANCEL_CURRENT cancels any existing pending intent
                                        // that matches this one before making the new one, so
                                        // repeated presses leave a single launch pending.
                                        PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), 123456,
                                                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                        if (mgr != null) {
                                            // An RTC alarm fires at the wall-clock time 100 ms
                                            // from now and does not wake a sleeping device. When
                                            // no AlarmManager is returned, no alarm is set but the
                                            // process still exits, so nothing relaunches.
                                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                        }
                                        // exit(0) ends the whole process, dropping anything still
                                        // queued on the handler; the alarm set above is what
                                        // brings the app back.
                                        System.exit(0);
                                    }
                                }).build().show();
                    }else if(MainActivity.amoledTheme){
                        // AMOLED branch: same title, text and buttons, drawn in white on the black
                        // AMOLED background.
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.gdpr_opt_in_out)
                                .content(R.string.gdpr_opt_in_out_description_setting).positiveText(R.string.dialog_ok)
                                .cancelable(false).negativeText(android.R.string.cancel)
                                .backgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled))
                                .titleColor(getActivity().getResources().getColor(R.color.white))
                                .contentColor(getActivity().getResources().getColor(R.color.white))
                                .positiveColor(getActivity().getResources().getColor(R.color.white))
                                .negativeColor(getActivity().getResources().getColor(R.color.white))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction action) {
                                        // Same stop-and-relaunch sequence as the dark branch: the
                                        // service is marked inactive and stopped, the channels are
                                        // cleared, GDPRActivity is scheduled and the process
                                        // exits.
                                        interactionListener.setIrcServiceActive(false);
                                        AppSettings.getInstance(getActivity()).clearOpenedChannels();

                                        Intent serviceIntent = new Intent(getActivity(), TwitchIRCService.class);
                                        getActivity().stopService(serviceIntent);

                                        Intent mStartActivity = new Intent(getActivity(), GDPRActivity.class);
                                        PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), 123456,
                                                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                        if (mgr != null) {
                                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                        }
                                        System.exit(0);
                                    }
                                }).build().show();
                    }else {
                        // Default-colour branch for hosts with neither the dark nor the AMOLED
                        // theme.
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.gdpr_opt_in_out)
                                .content(R.string.gdpr_opt_in_out_description_setting).positiveText(R.string.dialog_ok)
                                .cancelable(false).negativeText(android.R.string.cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction action) {
                                        // Identical shutdown path to the two branches above, so
                                        // changing one of the three needs the same change in the
                                        // others.
                                        interactionListener.setIrcServiceActive(false);
                                        AppSettings.getInstance(getActivity()).clearOpenedChannels();

                                        Intent serviceIntent = new Intent(getActivity(), TwitchIRCService.class);
                                        getActivity().stopService(serviceIntent);

                                        Intent mStartActivity = new Intent(getActivity(), GDPRActivity.class);
                                        PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), 123456,
                                                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                        if (mgr != null) {
                                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                        }
                                        System.exit(0);
                                    }
                                }).build().show();
                    }

                    // Returning true marks the click as handled by this listener.
                    return true;
                }
            });
        }

        // When consent is not required, the privacy category keeps its place in the screen but
        // loses its title and every child, so it shows empty. A missing category skips this step.
        if(!ConsentChecker.isConsentRequired(getActivity()) && privacy != null) {
            privacy.setTitle("");
            privacy.removeAll();
        }

        // The language checkbox; its change listener asks for a restart rather than applying the
        // language to the running screens.
        CustomCheckBoxPreference english = (CustomCheckBoxPreference) getPreferenceManager().findPreference(getActivity().getResources().getString(R.string.key_english_setting));

        if(english != null) {
            // The listener returns true right away, so the checkbox keeps its new value whether
            // the dialog ends with OK or Cancel; only OK stops the service and relaunches through
            // GDPRActivity.
            english.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (AppSettings.getInstance(getActivity()).isDarkTheme()) {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.please_restart)
                                .content(R.string.requires_restart).positiveText(R.string.dialog_ok)
                                .backgroundColor(getActivity().getResources().getColor(R.color.background_dark))
                                .titleColor(getActivity().getResources().getColor(R.color.dark_theme_text_color))
                                .contentColor(getActivity().getResources().getColor(R.color.dark_theme_text_color))
                                .positiveColor(getActivity().getResources().getColor(R.color.dark_theme_text_color))
                                .negativeColor(getActivity().getResources().getColor(R.color.dark_theme_setting_summary))
                                .cancelable(false)
                                .negativeText(android.R.string.cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction action) {
                                        // Same shutdown and relaunch as the consent option: the
                                        // service is marked inactive and stopped, the channels are
                                        // cleared and GDPRActivity is scheduled before exit.
                                        interactionListener.setIrcServiceActive(false);
                                        AppSettings.getInstance(getActivity()).clearOpenedChannels();

                                        Intent serviceIntent = new Intent(getActivity(), TwitchIRCService.class);
                                        getActivity().stopService(serviceIntent);

                                        Intent mStartActivity = new Intent(getActivity(), GDPRActivity.class);
                                        PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), 123456,
                                                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                        if (mgr != null) {
                                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                        }
                                        System.exit(0);
                                    }
                                }).build().show();
                    } else if (MainActivity.amoledTheme) {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.please_restart)
                                .content(R.string.requires_restart).positiveText(R.string.dialog_ok)
                                .cancelable(false).negativeText(android.R.string.cancel)
                                .backgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled))
                                .titleColor(getActivity().getResources().getColor(R.color.white))
                                .contentColor(getActivity().getResources().getColor(R.color.white))
                                .positiveColor(getActivity().getResources().getColor(R.color.white))
                                .negativeColor(getActivity().getResources().getColor(R.color.white))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction action) {
                                        // AMOLED variant of the same restart sequence.
                                        interactionListener.setIrcServiceActive(false);
                                        AppSettings.getInstance(getActivity()).clearOpenedChannels();

                                        Intent serviceIntent = new Intent(getActivity(), TwitchIRCService.class);
                                        getActivity().stopService(serviceIntent);

                                        Intent mStartActivity = new Intent(getActivity(), GDPRActivity.class);
                                        PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), 123456,
                                                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                        if (mgr != null) {
                                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                        }
                                        System.exit(0);
                                    }
                                }).build().show();
                    } else {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.please_restart)
                                .content(R.string.requires_restart).positiveText(R.string.dialog_ok).cancelable(false).negativeText(android.R.string.cancel).onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction action) {
                                // Default-colour variant of the same restart sequence.
                                interactionListener.setIrcServiceActive(false);
                                AppSettings.getInstance(getActivity()).clearOpenedChannels();

                                Intent serviceIntent = new Intent(getActivity(), TwitchIRCService.class);
                                getActivity().stopService(serviceIntent);

                                Intent mStartActivity = new Intent(getActivity(), GDPRActivity.class);
                                PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), 123456,
                                        mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                if (mgr != null) {
                                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                }
                                System.exit(0);
                            }
                        }).build().show();
                    }

                    // Accepting the change means it is saved before the user answers the dialog.
                    return true;
                }
            });
        }

        // Found by the literal key "theme" rather than a string resource; it is used only to
        // remove the dark-theme checkbox under AMOLED.
        final PreferenceCategory miscThemeCat = (PreferenceCategory) getPreferenceManager().findPreference("theme");

        final CustomCheckBoxPreference theme = (CustomCheckBoxPreference) getPreferenceManager().findPreference(getActivity().getResources().getString(R.string.key_use_dark_theme));

        if(theme != null) {
            // Toggling the dark theme accepts the new value at once and offers a restart, in the
            // dialog colours of the theme currently shown.
            theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (AppSettings.getInstance(getActivity()).isDarkTheme()) {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.please_restart)
                                .content(R.string.requires_restart).positiveText(R.string.dialog_ok)
                                .cancelable(false)
                                .negativeText(android.R.string.cancel)
                                .backgroundColor(getActivity().getResources().getColor(R.color.background_dark))
                                .titleColor(getActivity().getResources().getColor(R.color.dark_theme_text_color))
                                .contentColor(getActivity().getResources().getColor(R.color.dark_theme_text_color))
                                .positiveColor(getActivity().getResources().getColor(R.color.dark_theme_text_color))
                                .negativeColor(getActivity().getResources().getColor(R.color.dark_theme_setting_summary))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction action) {
                                        // OK here follows the same path as the other restart
                                        // dialogs, relaunching into GDPRActivity.
                                        interactionListener.setIrcServiceActive(false);
                                        AppSettings.getInstance(getActivity()).clearOpenedChannels();

                                        Intent serviceIntent = new Intent(getActivity(), TwitchIRCService.class);
                                        getActivity().stopService(serviceIntent);

                                        Intent mStartActivity = new Intent(getActivity(), GDPRActivity.class);
                                        PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), 123456,
                                                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                        if (mgr != null) {
                                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                        }
                                        System.exit(0);
                                    }
                                }).build().show();
                    }else if(MainActivity.amoledTheme){
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.please_restart)
                                .content(R.string.requires_restart).positiveText(R.string.dialog_ok)
                                .cancelable(false)
                                .negativeText(android.R.string.cancel)
                                .backgroundColor(getActivity().getResources().getColor(R.color.tchat_black_amoled))
                                .titleColor(getActivity().getResources().getColor(R.color.white))
                                .contentColor(getActivity().getResources().getColor(R.color.white))
                                .positiveColor(getActivity().getResources().getColor(R.color.white))
                                .negativeColor(getActivity().getResources().getColor(R.color.white))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction action) {
                                        // AMOLED variant of the restart path.
                                        interactionListener.setIrcServiceActive(false);
                                        AppSettings.getInstance(getActivity()).clearOpenedChannels();

                                        Intent serviceIntent = new Intent(getActivity(), TwitchIRCService.class);
                                        getActivity().stopService(serviceIntent);

                                        Intent mStartActivity = new Intent(getActivity(), GDPRActivity.class);
                                        PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), 123456,
                                                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                        if (mgr != null) {
                                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                        }
                                        System.exit(0);
                                    }
                                }).build().show();
                    }else {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.please_restart)
                                .content(R.string.requires_restart).positiveText(R.string.dialog_ok)
                                .cancelable(false).negativeText(android.R.string.cancel)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction action) {
                                        // Default-colour variant of the restart path.
                                        interactionListener.setIrcServiceActive(false);
                                        AppSettings.getInstance(getActivity()).clearOpenedChannels();

                                        Intent serviceIntent = new Intent(getActivity(), TwitchIRCService.class);
                                        getActivity().stopService(serviceIntent);

                                        Intent mStartActivity = new Intent(getActivity(), GDPRActivity.class);
                                        PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), 123456,
                                                mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                        AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                                        if (mgr != null) {
                                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                                        }
                                        System.exit(0);
                                    }
                                }).build().show();
                    }

                    return true;
                }
            });

            // Under AMOLED the dark-theme checkbox is taken out of its category after its listener
            // was attached, so the option is not offered on that theme.
            if (MainActivity.amoledTheme) {
                if (miscThemeCat != null) miscThemeCat.removePreference(theme);
            }
        }

        // The theme colour option is a plain preference whose click opens a colour picker instead
        // of a built-in editor.
        final Preference themeColor = getPreferenceManager().findPreference(getActivity().getResources().getString(R.string.key_theme_color));

        if (themeColor != null) {
            themeColor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The picked colour is stored as the theme colour, which the screens read when drawn.
                    final ColorPickerDialog picker = ColorPickerDialog.newInstance(getActivity().getResources().getIntArray(R.array.theme_colors), AppSettings.getInstance(getActivity()).getThemeColor(), 4);
                    // The listener is set before show(), so a swatch picked in the dialog reaches
                    // this callback.
                    picker.listener = new ColorSwatch.OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int color) {
                            // The picked colour is written under the theme-colour key with
                            // commit(), so the write is finished before the callback returns.
                            settingsPrefs.edit().putInt(getActivity().getResources().getString(R.string.key_theme_color), color).commit();
                        }
                    };
                    // The tag "color_picker" names the dialog fragment in the fragment manager.
                    picker.show(getFragmentManager(), "color_picker");
                    // Returning true tells the framework the click was handled here.
                    return true;
                }
            });
        }

        final CustomListPreference emoteSize = (CustomListPreference) getPreferenceManager().findPreference(getActivity().getResources().getString(R.string.key_emote_size));

        final CustomListPreference fontSize = (CustomListPreference) getPreferenceManager().findPreference(getActivity().getResources().getString(R.string.key_font_size));

        // Font and emote size changes reach the chat only through the delayed host calls below,
        // not through a reload of this screen.
        if(fontSize != null) {
            fontSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A change listener runs before the new value is saved, and returning true
                    // saves it afterwards, so the refresh is posted for 4000 ms later to run once
                    // the new size is stored.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Order matters: the size is updated first, then the messages are
                            // rebuilt with it, then the views are redrawn.
                            interactionListener.updateFontSize();
                            interactionListener.reloadChatMessages();
                            interactionListener.refreshChatViews();
                        }
                    }, 4000);
                    return true;
                }
            });
        }

        if(emoteSize != null) {
            emoteSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same deferral for the emote size, with a 5000 ms delay.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Emote changes update the size and redraw, without the message reload
                            // the font change does.
                            interactionListener.updateEmoteSize();
                            interactionListener.refreshChatViews();
                        }
                    }, 5000);
                    return true;
                }
            });
        }

        // The live-status checkbox controls whether the followed-channels list and the check
        // interval appear in the notifications category.
        final CustomCheckBoxPreference liveStatus = (CustomCheckBoxPreference) getPreferenceManager().findPreference(getActivity().getResources().getString(R.string.key_live_status));

        final CustomMultiListPreference followedChannels = (CustomMultiListPreference) getPreferenceManager().findPreference(getActivity().getResources().getString(R.string.key_choose_followed_channels));

        final CustomListPreference statusInterval = (CustomListPreference) getPreferenceManager().findPreference(getActivity().getResources().getString(R.string.key_status_interval));

        // The notifications category is found by the literal key "channelNotify".
        final PreferenceCategory channelNotifyCat = (PreferenceCategory) getPreferenceManager().findPreference("channelNotify");

        if (followedChannels != null) {
            // The list stays disabled until the request chain below posts names or a failure
            // entry; on the follow requests each success and failure path re-enables it.
            followedChannels.setEnabled(false);
        }

        // The request chain looks up the user id by name, then fetches follows 100 at a time:
        // offset 0 first, then offsets 100, 200 and on while the total is over those read.
        ChatApi.getUserByName(AppSettings.getInstance(mainActivity).getUserName(), new ChatApi.ResponseCallback() {
            @Override
            public void onResponse(final Response response) {
                try {
                    // The id is read from body.users[0]._id. An empty users array or a missing key
                    // throws JSONException, which the catch at the bottom swallows, so no follow
                    // request is made.
                    String id = new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0).getString("_id");

                    if(id != null) {
                        // First page: 100 follows from offset 0; mainActivity is passed along to
                        // every ChatApi request.
                        ChatApi.requestFollows(id, 100, 0, new ChatApi.ResponseCallback() {
                            @Override
                            public void onResponse(Response response) {
                                try {
                                    InputStream inputStream = response.body().byteStream();

                                    // The body is decoded as UTF-8 and parsed by the @Expose-only
                                    // mapper; Gson returns null for an empty body, which skips the
                                    // whole block below.
                                    FollowersResponse followedResponse = jsonMapper.fromJson(new InputStreamReader(inputStream, "UTF-8"), FollowersResponse.class);

                                    if (followedResponse != null) {
                                        // More than 100 follows: the list is taken from this page
                                        // and the later ones, read by the callback below
                                        if(followedResponse.total > 100){
                                            // This callback is created with the first page already
                                            // in its list, so the names it publishes cover every
                                            // page, not just those it fetches itself.
                                            ChatApi.requestFollows(id, 100, 100, new ChatApi.ResponseCallback() {
                                                // The follows read so far, this first page's among
                                                // them, and the offset of the page asked for last.
                                                final List<FollowedItem> read = new ArrayList<>(followedResponse.follows != null ? followedResponse.follows : new ArrayList<FollowedItem>());
                                                // Starts at 100 to match the request just made;
                                                // after each step it holds the offset of the page
                                                // still awaited, and the end test compares total
                                                // with offset + 100.
                                                int offset = 100;

                                                @Override
                                                public void onResponse(Response response) {
                                                    try {
                                                        InputStream inputStream = response.body().byteStream();

                                                        // Each call parses its own page into a fresh
                                                        // response object; only the read list carries over
                                                        // between pages.
                                                        FollowersResponse followedResponse = jsonMapper.fromJson(new InputStreamReader(inputStream, "UTF-8"), FollowersResponse.class);

                                                        // Each page's follows join those of the pages before it.
                                                        if (followedResponse != null) {
                                                            if (followedResponse.follows != null) {
                                                                // The pages are appended in arrival order, which is
                                                                // request order, since each next request is made
                                                                // only after the previous page is in.
                                                                read.addAll(followedResponse.follows);
                                                            }
                                                            // Replacing follows with the shared list lets the
                                                            // name loop below build from every page read so far.
                                                            followedResponse.follows = read;
                                                        }

                                                        // While follows remain past this page, the next one is
                                                        // asked for with this callback; the list is shown once
                                                        // the last page is in.
                                                        if (followedResponse != null && followedResponse.total > offset + 100) {
                                                            // With 250 follows: the first call here reads offset
                                                            // 100, read holds 200, 250 > 200 so offset becomes
                                                            // 200 and the next page is asked for; that call
                                                            // brings read to 250, 250 > 300 is false, so 250
                                                            // names are published.
                                                            offset = offset + 100;
                                                            // Passing this reuses the same callback object,
                                                            // keeping read and offset for the next page.
                                                            ChatApi.requestFollows(id, 100, offset, this, mainActivity);
                                                        } else if (followedResponse != null) {
                                                            // Built only after the last page, from the
                                                            // accumulated list.
                                                            final List<String> names = new ArrayList<>();

                                                            if (followedResponse.follows != null) {
                                                                for (int i = 0; i < followedResponse.follows.size(); i++) {
                                                                    FollowedItem follow = followedResponse.follows.get(i);

                                                                    if (follow != null) {
                                                                        // The display name is used only when it is longer
                                                                        // than one character, so a display name "A" falls
                                                                        // back to channel.name; null items are skipped.
                                                                        if (follow.channel.displayName != null && follow.channel.displayName.length() > 1) {
                                                                            names.add(follow.channel.displayName);
                                                                        } else {
                                                                            names.add(follow.channel.name);
                                                                        }
                                                                    }
                                                                }

                                                                // The sort is case-insensitive and takes in the
                                                                // names of every page read; a page without a follows
                                                                // array adds none.
                                                                Collections.sort(names, new Comparator<String>() {
                                                                    @Override
                                                                    public int compare(String s, String t1) {
                                                                        return s.compareToIgnoreCase(t1);
                                                                    }
                                                                });
                                                            }

                                                            // Posting to the main-looper handler moves the
                                                            // preference updates onto the UI thread, whatever
                                                            // thread the response arrives on.
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (followedChannels != null) {
                                                                        // Entries and values get the same strings, so a
                                                                        // stored selection is the channel name as shown.
                                                                        followedChannels.setEntries(names.toArray(new CharSequence[0]));
                                                                        followedChannels.setEntryValues(names.toArray(new CharSequence[0]));
                                                                    }

                                                                    if (followedChannels != null) {
                                                                        followedChannels.setEnabled(true);
                                                                    }
                                                                }
                                                            });
                                                        }

                                                        // The stream is closed only when the page parsed; on
                                                        // an exception the response.close() below still
                                                        // releases the body.
                                                        inputStream.close();
                                                    } catch (Exception e) {
                                                        // A page that cannot be read shows as failed to load.
                                                        onFailure(new IOException(e));
                                                    }

                                                    // Runs after both the success and the failure
                                                    // branch, so each page's response is closed exactly
                                                    // once here.
                                                    response.close();
                                                }

                                                @Override
                                                public void onFailure(IOException e) {
                                                    // A failed page replaces the whole list with one
                                                    // "failed to load" entry, dropping the pages read
                                                    // before it.
                                                    final List<String> names = new ArrayList<>();

                                                    // If the fragment has been detached, there is no
                                                    // activity to read the string from, so the list is
                                                    // left empty but still enabled.
                                                    if(getActivity() != null) {
                                                        names.add(getActivity().getResources().getString(R.string.failed_to_load));
                                                    }

                                                    // Posted like the success path so the preference is
                                                    // only touched on the UI thread.
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (followedChannels != null) {
                                                                followedChannels.setEntries(names.toArray(new CharSequence[0]));
                                                                followedChannels.setEntryValues(names.toArray(new CharSequence[0]));
                                                            }

                                                            if (followedChannels != null) {
                                                                followedChannels.setEnabled(true);
                                                            }
                                                        }
                                                    });
                                                }
                                            }, mainActivity);
                                        }

                                        // The first page's names are built even when more pages
                                        // follow, but they are posted only in the single-page case
                                        // checked below.
                                        final List<String> names = new ArrayList<>();

                                        // A first page without a follows array leaves the list
                                        // empty but still published when total is 100 or less.
                                        if (followedResponse.follows != null) {
                                            for (int i = 0; i < followedResponse.follows.size(); i++) {
                                                FollowedItem follow = followedResponse.follows.get(i);

                                                if (follow != null) {
                                                    // Same naming rule as the paged callback: display
                                                    // names of one character or less fall back to the
                                                    // login name.
                                                    if (follow.channel.displayName != null && follow.channel.displayName.length() > 1) {
                                                        names.add(follow.channel.displayName);
                                                    } else {
                                                        names.add(follow.channel.name);
                                                    }
                                                }
                                            }

                                            // Case-insensitive order, so "alpha" sorts before
                                            // "Beta".
                                            Collections.sort(names, new Comparator<String>() {
                                                @Override
                                                public int compare(String s, String t1) {
                                                    return s.compareToIgnoreCase(t1);
                                                }
                                            });
                                        }

                                        // The first page is published here only when everything
                                        // fits in it. With 150 follows the list is published by the
                                        // callback above, with this page's 100 names and the 50 of
                                        // the second request at offset 100.
                                        if(followedResponse.total <= 100) {
                                            // Exactly one of this post and the paged callback
                                            // publishes the list, chosen by whether the total is
                                            // 100 or less.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (followedChannels != null) {
                                                        followedChannels.setEntries(names.toArray(new CharSequence[0]));
                                                        followedChannels.setEntryValues(names.toArray(new CharSequence[0]));
                                                    }

                                                    if (followedChannels != null) {
                                                        followedChannels.setEnabled(true);
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    // Closed only on success; the response.close() below covers
                                    // the failure case.
                                    inputStream.close();
                                } catch (Exception e) {
                                    // A page that cannot be read shows as failed to load.
                                    onFailure(new IOException(e));
                                }

                                // The first page's response is released here after either branch.
                                response.close();
                            }

                            @Override
                            public void onFailure(IOException e) {
                                // A failed first page shows the single "failed to load" entry and
                                // enables the list.
                                final List<String> names = new ArrayList<>();

                                if(getActivity() != null) {
                                    // Skipped when detached, leaving an empty but enabled list.
                                    names.add(getActivity().getResources().getString(R.string.failed_to_load));
                                }

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (followedChannels != null) {
                                            followedChannels.setEntries(names.toArray(new CharSequence[0]));
                                            followedChannels.setEntryValues(names.toArray(new CharSequence[0]));
                                        }

                                        if (followedChannels != null) {
                                            followedChannels.setEnabled(true);
                                        }
                                    }
                                });
                            }
                        }, mainActivity);
                    }
                } catch (Exception e){
                    // ignore
                }

                // Closes the user-lookup response whether or not parsing succeeded, since the
                // catch above swallows all errors.
                response.close();
            }

            // A failed user lookup posts nothing, so the followed-channels list stays disabled.
            @Override
            public void onFailure(IOException e) {
                // ignore
            }
        }, mainActivity);


        // The preference gets the host activity through its public field; this happens after the
        // request chain has started.
        if (followedChannels != null) {
            followedChannels.mainActivity = this.mainActivity;
        }

        // Initial layout follows the stored checkbox state: the list and interval are shown only
        // while live status is on.
        if(liveStatus != null && channelNotifyCat != null) {
            if (!liveStatus.isChecked()) {
                channelNotifyCat.removePreference(followedChannels);
                channelNotifyCat.removePreference(statusInterval);
            } else {
                channelNotifyCat.addPreference(followedChannels);
                channelNotifyCat.addPreference(statusInterval);
            }

            if (statusInterval != null) {
                // A new interval cancels the scheduled check before scheduling another, so the
                // host is left with the check scheduled last.
                statusInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        interactionListener.cancelLiveStatusCheck();
                        interactionListener.scheduleLiveStatusCheck(true);

                        return true;
                    }
                });
            }

            liveStatus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A stored user name containing "justinfan" cannot enable live status: a toast
                    // asks to log in unless the activity is finishing, and the option is switched
                    // back off.
                    if (getActivity() != null && AppSettings.getInstance(getActivity()).getUserName().contains("justinfan")) {
                        if(!getActivity().isFinishing()) {
                            ToastUtils.makeToast(getActivity(), getActivity().getResources().getString(R.string.setting_please_log_in), Toast.LENGTH_SHORT, ToastUtils.INFO).show();
                        }

                        // setChecked saves false and does not call the change listener, so no
                        // check is scheduled from here.
                        liveStatus.setChecked(false);

                        // Removal errors are swallowed so the click handler always returns.
                        try {
                            channelNotifyCat.removePreference(followedChannels);
                            channelNotifyCat.removePreference(statusInterval);
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    // Returning false leaves the click unconsumed by this listener.
                    return false;
                }
            });

            liveStatus.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // isChecked() still gives the value before this change, so true here means the
                    // box is being turned off.
                    if (liveStatus.isChecked()) {
                        // Turning off cancels the pending check and hides the channel list and
                        // interval.
                        interactionListener.cancelLiveStatusCheck();

                        channelNotifyCat.removePreference(followedChannels);

                        if (statusInterval != null) {
                            channelNotifyCat.removePreference(statusInterval);
                        }
                    } else {
                        // Turning on cancels any pending check first, then schedules a new one and
                        // shows the two dependent options.
                        interactionListener.cancelLiveStatusCheck();
                        interactionListener.scheduleLiveStatusCheck(true);

                        channelNotifyCat.addPreference(followedChannels);

                        if (statusInterval != null) {
                            channelNotifyCat.addPreference(statusInterval);
                        }
                    }

                    // Accepting lets the framework store the new checked state after this listener
                    // returns.
                    return true;
                }
            });
        }

        // The two auto-complete sub-options are shown only while the main auto-complete box is on.
        final CustomCheckBoxPreference autoComplete = (CustomCheckBoxPreference) getPreferenceManager().findPreference(getActivity().getResources().getString(R.string.key_auto_complete));

        final CustomCheckBoxPreference autoCompleteAt = (CustomCheckBoxPreference) getPreferenceManager().findPreference(getActivity().getResources().getString(R.string.key_auto_complete_at));

        final CustomCheckBoxPreference autoCompleteEmotes = (CustomCheckBoxPreference) getPreferenceManager().findPreference(getActivity().getResources().getString(R.string.key_auto_complete_emotes));

        // The chat category is found by the literal key "chat".
        final PreferenceCategory chatCat = (PreferenceCategory) getPreferenceManager().findPreference("chat");

        // Initial visibility mirrors the stored state of the main box, as the live-status block
        // does.
        if(autoComplete != null && chatCat != null) {
            if (!autoComplete.isChecked()) {
                chatCat.removePreference(autoCompleteAt);
                chatCat.removePreference(autoCompleteEmotes);
            } else {
                chatCat.addPreference(autoCompleteAt);
                chatCat.addPreference(autoCompleteEmotes);
            }

            autoComplete.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // As with live status, isChecked() is the old value, so checked means the box
                    // is being turned off and the sub-options are removed.
                    if (autoComplete.isChecked()) {
                        chatCat.removePreference(autoCompleteAt);
                        chatCat.removePreference(autoCompleteEmotes);
                    } else {
                        chatCat.addPreference(autoCompleteAt);
                        chatCat.addPreference(autoCompleteEmotes);
                    }

                    return true;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent; the layout's root must be a LinearLayout or this cast throws.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.preferences_fragment, null);

        // PreferenceFragment shows its preferences in the view with id android.R.id.list, so the
        // layout must contain one.
        ListView mList = (ListView) view.findViewById(android.R.id.list);

        TextView general = (TextView) view.findViewById(R.id.textview);

        // bBilt holds a colour resource id: the dark background under the dark theme, white
        // otherwise.
        int bBilt = AppSettings.getInstance(mainActivity).isDarkTheme() ? R.color.background_dark : R.color.white;

        // The root, the list and the header text all get the same background so no lighter gaps
        // show between them.
        view.setBackgroundColor(mainActivity.getResources().getColor(bBilt));

        mList.setBackgroundColor(mainActivity.getResources().getColor(bBilt));

        general.setBackgroundColor(mainActivity.getResources().getColor(bBilt));

        // AMOLED is applied last, overriding the dark or white colour set just above.
        if (MainActivity.amoledTheme) {
            view.setBackgroundColor(mainActivity.getResources().getColor(R.color.tchat_black_amoled));

            mList.setBackgroundColor(mainActivity.getResources().getColor(R.color.tchat_black_amoled));

            general.setBackgroundColor(mainActivity.getResources().getColor(R.color.tchat_black_amoled));
        }

        // The returned view becomes the fragment's content.
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set on every resume, so returning to this fragment restores it after
        // another screen changed it.
        final String mTitle = getString(R.string.app_menu_settings);

        try {
            // Requires an AppCompatActivity host with a support action bar and a custom view; a
            // failed cast or a null along the chain lands in the empty catch, leaving the title as
            // it was.
            View mAppTitle = ((AppCompatActivity) getActivity()).getDelegate().getSupportActionBar().getCustomView();
            // Only a custom view with the id action_bar_custom_title is treated as a TextView and
            // given the title.
            if(mAppTitle.getId() == R.id.action_bar_custom_title) {
                ((TextView) mAppTitle).setText(mTitle);
                // invalidateOptionsMenu asks the host to rebuild its options menu for this screen.
                getActivity().invalidateOptionsMenu();
            }
        } catch (Exception e) {

        }
    }
}
