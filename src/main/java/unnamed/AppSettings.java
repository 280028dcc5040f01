/*
 * Keeps one settings object for the whole process over the app's preferences file. Getters take
 * the key from a string resource and a default from resources or a literal, and every setter
 * writes through one shared editor and commits at once. Besides flags and sizes it stores string
 * sets (channels, opened channels, favourite emotes, highlight keywords), the access and refresh
 * tokens, and the chat and web server settings that IrcReaderThread reads when it connects.
 * ClosingCallback only closes a response.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import okhttp3.Response;

import org.dralanex.R;

public final class AppSettings {
	@SuppressLint("StaticFieldLeak")
	public static AppSettings instance;

	public SharedPreferences prefs;

	public final Resources resources;
	/**
	 * Shared by every setter; each puts one value and calls commit(), which writes the file on the
	 * calling thread before it returns.
	 */
	public final SharedPreferences.Editor editor;
	public final Context context;

	@SuppressLint("CommitPrefEdits")
	private AppSettings(final Context context) {
		final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(context.getResources().getString(R.string.key_settings_file), Context.MODE_MULTI_PROCESS);
		this.prefs = new SettingsPreferences(sharedPreferences);
		this.resources = context.getApplicationContext().getResources();
		this.editor = prefs.edit();
		this.context = context.getApplicationContext();
	}

	/**
	 * The first call builds the instance from the application context; later calls return it and
	 * ignore their argument, so the singleton never holds an Activity.
	 */
	public static AppSettings getInstance(final Context context) {
		if(instance == null) {
			instance = new AppSettings(context.getApplicationContext());
		}
		return instance;
	}

	public final boolean isLocalized() {
		return prefs.getBoolean(resources.getString(R.string.key_localized), resources.getBoolean(R.bool.default_localized));
	}

	public final boolean isShowTimestamp() {
		return prefs.getBoolean(resources.getString(R.string.key_show_timestamp), resources.getBoolean(R.bool.default_show_timestamp));
	}

	public final String getEmoteQuality() {
		return prefs.getString(resources.getString(R.string.key_emote_quality), resources.getString(R.string.default_emote_quality));
	}

	public final int getFontSize() {
		return prefs.getInt(resources.getString(R.string.key_font_size), resources.getInteger(R.integer.default_font_size));
	}
	
	public final int getEmoteSize() {
		return prefs.getInt(resources.getString(R.string.key_emote_size), resources.getInteger(R.integer.default_emote_size));
	}

	public final boolean isDarkTheme() {
		return prefs.getBoolean(resources.getString(R.string.key_use_dark_theme), resources.getBoolean(R.bool.default_use_dark_theme));
	}

	public final boolean isQuietEnabled() {
		return prefs.getBoolean(resources.getString(R.string.key_quiet_enabled), resources.getBoolean(R.bool.default_quiet_enabled));
	}

	public final boolean isPlayVideo() {
		return prefs.getBoolean(resources.getString(R.string.key_play_video), false);
	}

	/**
	 * Commits false for the dark-theme key, so the next isDarkTheme() call returns false whatever
	 * the resource default is.
	 */
	public final void disableDarkTheme() {
		editor.putBoolean(resources.getString(R.string.key_use_dark_theme), false);
		editor.commit();
	}

	public final boolean isChatWithVideo() {
		return prefs.getBoolean(resources.getString(R.string.key_chat_with_video), resources.getBoolean(R.bool.default_chat_with_video));
	}

	public final boolean isVibrateHighlight() {
		return prefs.getBoolean(resources.getString(R.string.key_vibrate_highlight), resources.getBoolean(R.bool.default_vibrate_highlight));
	}

	/**
	 * Tests the highlight keywords against a message. Each stored keyword is escaped, wrapped in
	 * word boundaries and searched for in the body; if it is not there and the sender is not the
	 * logged-in user, it is searched for in the sender name too. The first hit returns true, and
	 * an empty set returns false. For keyword 'cat', the body 'the cat sat' matches but
	 * 'concatenate' does not, since \b needs a word edge on both sides.
	 */
	public final boolean containsKeyword(final String body, final String sender) {
		try {
			final Set<String> set = prefs.getStringSet(resources.getString(R.string.key_custom_keywords_values), new HashSet<String>());
			if(set.size() > 0) {
				final ArrayList<String> al = new ArrayList<String>(set);
				for(int i = 0; i < al.size(); i++) {
					// escape regex metacharacters so the keyword is matched literally
					String a = al.get(i).replace("\\", "\\\\").replace("^", "\\^").replace("$", "\\$").replace(".", "\\.").replace("|","\\|").replace("?","\\?").replace("*","\\*")
						.replace("+","\\+").replace("(","\\(").replace(")","\\)").replace("[","\\[").replace("]","\\]").replace("{","\\{").replace("}","\\}");
					Pattern p1 = Pattern.compile("\\b(" + a + ")\\b");
					if (p1.matcher(body).find()) {
						return true;
					} else if (!getUserName().equalsIgnoreCase(sender)) {
						// Reached only when the body has no match and the sender differs from the
						// user name, ignoring case, so a keyword equal to the user's own name
						// never highlights their own messages through this sender check.
						Pattern p2 = Pattern.compile("\\b(" + a + ")\\b");
						if (p2.matcher(sender).find()) {
							return true;
						}
					}
				}
			}
		} catch(final PatternSyntaxException e) {
		}
		// A keyword whose pattern fails to compile ends the whole search in the catch above, so
		// the method returns false even if a later keyword would have matched.
		return false;
	}

	public final int getThemeColor() {
		return prefs.getInt(resources.getString(R.string.key_theme_color), context.getResources().getColor(R.color.tchat_purple));
	}

	public final void setToken(final String token) {
		editor.putString(context.getResources().getString(R.string.key_token), token).commit();
	}
	
	public final void setRefreshToken(final String token) {
		editor.putString(context.getResources().getString(R.string.key_refresh_token), token).commit();
	}

	public final String getToken() {
		return prefs.getString(context.getResources().getString(R.string.key_token), context.getResources().getString(R.string.default_token));
	}
	
	public final String getRefreshToken() {
		return prefs.getString(context.getResources().getString(R.string.key_refresh_token), context.getResources().getString(R.string.default_refresh_token));
	}

	public final void setOrderedOptions(final String s) {
		editor.putString(resources.getString(R.string.key_ordered_options), s);
		editor.commit();
	}

	/**
	 * The copy has every element of the original removed, so what gets stored is always an empty
	 * set; a new set object is handed to the editor rather than the one read.
	 */
	public final void clearOpenedChannels() {
		final Set<String> set = prefs.getStringSet(resources.getString(R.string.key_twitch_opened_channels), new HashSet<String>());
		final Set<String> newSet = new HashSet<String>(set);
		newSet.removeAll(set);
		editor.putStringSet(resources.getString(R.string.key_twitch_opened_channels), newSet);
		editor.commit();
	}

	public final void removeOpenedChannel(final String key) {
		// Copies first because Android asks that a set returned by getStringSet not be modified; a
		// key that is not present leaves the set as it was, but it is still committed.
		final Set<String> set = prefs.getStringSet(resources.getString(R.string.key_twitch_opened_channels), new HashSet<String>());
		final Set<String> newSet = new HashSet<String>(set);
		newSet.remove(key);
		editor.putStringSet(resources.getString(R.string.key_twitch_opened_channels), newSet);
		editor.commit();
	}

	public final ArrayList<String> getChannels() {
		Set<String> myStringSet = prefs.getStringSet(resources.getString(R.string.key_twitch_channels), new HashSet<String>());
		return new ArrayList<>(myStringSet);
	}

	public final ArrayList<String> getSortedChannels() {
		Set<String> myStringSet = prefs.getStringSet(resources.getString(R.string.key_twitch_channels), new HashSet<String>());
		// TreeSet sorts by String.compareTo, which is case sensitive: 'Zed' comes before 'abc'
		// because upper-case letters sort first. getChannels() above keeps the HashSet's undefined
		// order instead.
		Set<String> sortedSet = new TreeSet<>(myStringSet);
		return new ArrayList<>(sortedSet);
	}

	public final void setUserName(final String userName) {
		editor.putString(resources.getString(R.string.key_user_name), userName).commit();
	}

	public final void setCountry(final String country) {
		editor.putString(resources.getString(R.string.key_country), country);
		editor.commit();
	}

	public final String getCountry() {
		return prefs.getString(resources.getString(R.string.key_country), "");
	}

	/** The address with its scheme and host swapped for the web server setting, when that is set. */
	public final String getWebUrl(final String address) {
		final String server = prefs.getString(resources.getString(R.string.key_web_server), resources.getString(R.string.default_web_server));
		return server.isEmpty() ? address : address.replaceFirst("^[a-zA-Z]+://[^/?#]*", server);
	}

	/** Chat server address: host, port and whether the connection uses TLS. */
	public final String getChatHost() {
		return prefs.getString(resources.getString(R.string.key_chat_host), resources.getString(R.string.default_chat_host));
	}

	public final int getChatPort() {
		return prefs.getInt(resources.getString(R.string.key_chat_port), resources.getInteger(R.integer.default_chat_port));
	}

	public final boolean isChatTls() {
		return prefs.getBoolean(resources.getString(R.string.key_chat_tls), resources.getBoolean(R.bool.default_chat_tls));
	}

	public final boolean isIrlOn() {
		return prefs.getBoolean(resources.getString(R.string.key_IRL_on), false);
	}

	public final String getUserName() {
		return prefs.getString(resources.getString(R.string.key_user_name), resources.getString(R.string.default_user_name));
	}

	public final boolean isAdvertiseOn() {
		return prefs.getBoolean(resources.getString(R.string.key_advertise_on), true);
	}

	public final void setAdvertiseOn(boolean flag) {
		editor.putBoolean(resources.getString(R.string.key_advertise_on), flag).commit();
	}

	public final boolean isKeyboard() {
		return prefs.getBoolean(resources.getString(R.string.key_keyboard), false);
	}

	public final int getChatSize() {
		return prefs.getInt(resources.getString(R.string.key_chat_size), 0);
	}

	public final void setChatSize(int size) {
		editor.putInt(resources.getString(R.string.key_chat_size), size).commit();
	}

	public final boolean isNeverDim() {
		return prefs.getBoolean(resources.getString(R.string.key_never_dim), false);
	}

	public final boolean is2g() {
		return prefs.getBoolean(resources.getString(R.string.key_2g), false);
	}

	public final boolean isEmotes() {
		return prefs.getBoolean(resources.getString(R.string.key_emotes), false);
	}

	public final boolean isGif() {
		return prefs.getBoolean(resources.getString(R.string.key_gif), false);
	}

	public final boolean isCheer() {
		return prefs.getBoolean(resources.getString(R.string.key_cheer), false);
	}

	public final void addFavEmote(final String emote) {
		// Adding an emote already in the set leaves it unchanged; the copy keeps the set read from
		// getStringSet untouched.
		final Set<String> set = prefs.getStringSet(resources.getString(R.string.key_fav_emotes), new HashSet<String>());
		final Set<String> newSet = new HashSet<String>(set);
		newSet.add(emote);
		editor.putStringSet(resources.getString(R.string.key_fav_emotes), newSet);
		editor.commit();
	}

	public final Set<String> getFavEmotes() {
		return prefs.getStringSet(resources.getString(R.string.key_fav_emotes), new HashSet<String>());
	}

	/**
	 * For requests whose result is not needed: a response is closed at once to free its
	 * connection, and a failure is ignored.
	 */
	public static final class ClosingCallback implements ChatApi.ResponseCallback {
		final AppSettings settings;

		public ClosingCallback(AppSettings settings) {
			this.settings = settings;
		}

		@Override
		public final void onResponse(Response response) {
			response.close();
		}

		@Override
		public final void onFailure(IOException exception) {}
	}
}
