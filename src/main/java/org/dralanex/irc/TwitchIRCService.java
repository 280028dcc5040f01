/*
 * An Android Service that holds chat state and stays in the foreground with an ongoing
 * notification. That state is a channel map keyed by lower-case name, message and whisper lists,
 * and per-channel mention counts. onCreate makes the notification channels, the binder and the
 * foreground notification. onBind then prepares the connectivity receiver, status texts and pixel
 * sizes on the shared ChatScrollState before returning the binder. addMention and removeMention
 * keep the mention totals and rebuild or cancel notification 222 on each change; refreshData
 * reconnects or marks channels disconnected depending on the network, and stopService tears
 * everything down.
 */
package org.dralanex.irc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.SpannableString;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;

import unnamed.ChatBinder;
import unnamed.ChatMessage;
import unnamed.ChatScrollState;
import unnamed.ConnectivityReceiver;
import unnamed.DisplayUtils;
import unnamed.EmojiManager;
import unnamed.HashtagUtils;
import unnamed.IrcReaderThread;
import unnamed.NetworkUtils;
import unnamed.AppSettings;
import unnamed.ToastUtils;

public class TwitchIRCService extends Service{
	
	/**
	 * Assigned only in initialize, so showMentionNotification relies on onBind having run first.
	 */
	private NotificationManagerCompat notificationManager;
	/**
	 * Channels with pending mentions, keyed by their key as given (not lower-cased, unlike
	 * channels). Insertion order sets the order of names in the notification text.
	 */
	private final LinkedHashMap<String, EmojiManager> mentions = new LinkedHashMap<>();
	/**
	 * Ensures the foreground notification is posted once, whether it comes from onCreate or from
	 * the "IRCService.Foreground" command.
	 */
	private boolean foregroundStarted = false;
	/**
	 * Running total of mentions, which is the sum of offset over the entries in mentions;
	 * removeMention subtracts a channel's share and clamps the total at 0.
	 */
	public int mentionCount = 0;

	private ConnectivityReceiver connectivityReceiver;
	private ChatBinder binder;
	/**
	 * Shared chat state, created lazily by onCreate or getDataManager, whichever runs first.
	 */
	private ChatScrollState dataManager;
	
	public HashSet<String> channelNames = new HashSet<>();

	/**
	 * Keyed by lower-cased key, so getChannel and removeChannel ignore case.
	 */
	public final LinkedHashMap<String, EmojiManager> channels = new LinkedHashMap<>();

	public String userName = "";

	public boolean connected = false;
	
	/**
	 * getMessages returns a reversed copy, so callers see the stored order reversed, e.g. [a, b,
	 * c] comes back as [c, b, a].
	 */
	public final ArrayList<ChatMessage> messages = new ArrayList<>();

	public final ArrayList<ChatMessage> whispers = new ArrayList<>();
	
	public final ArrayList<ChatMessage> getMessages() {
		// The copy lets callers reorder or change the result without touching the stored list.
		ArrayList<ChatMessage> msgs = new ArrayList(messages);
		Collections.reverse(msgs);
		return msgs;
	}
	
	public final ArrayList<ChatMessage> getWhispers() {
		ArrayList<ChatMessage> msgs = new ArrayList(whispers);
		Collections.reverse(msgs);
		return msgs;
	}
	
	public final void addChannel(EmojiManager info) {
		// Lower-casing means a channel with the same name in any case replaces the existing entry.
		channels.put(info.key.toLowerCase(), info);
	}

	public final void removeChannel(String name) {
		// Any exception is ignored; for example, a null name throws inside toLowerCase and nothing
		// is removed.
		try { channels.remove(name.toLowerCase()); } catch (Exception e) { }
	}

	public final EmojiManager getChannel(String key) {
		// Unlike removeChannel, a null key throws NullPointerException here.
		return channels.get(key.toLowerCase());
	}

	public final Collection<EmojiManager> getChannels() {
		// A live view of the map's values, so later adds and removes show through it.
		return channels.values();
	}
	
	public final boolean isConnected() {
		return connected;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// dataManager may already exist if getDataManager was called before onCreate.
		if (dataManager == null) {
			dataManager = new ChatScrollState(this);
		}

		// Notification channels exist only from API 26. "CHATHIGH" is high importance with
		// vibration and "CHATLOW" is low importance without it; showMentionNotification picks
		// between them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotificationManager != null) {
				final NotificationChannel mChannel = new NotificationChannel("CHATHIGH", "Chat", NotificationManager.IMPORTANCE_HIGH);
				mChannel.enableLights(true);
				mChannel.enableVibration(true);
				final NotificationChannel mChannel2 = new NotificationChannel("CHATLOW", "ChatL", NotificationManager.IMPORTANCE_LOW);
				mChannel2.enableLights(true);
				mChannel2.enableVibration(false);
				mNotificationManager.createNotificationChannel(mChannel);
				mNotificationManager.createNotificationChannel(mChannel2);
			}
		}
		
		// Built here so that onBind can return it through initialize.
		binder = new ChatBinder(this);
		
		if (!foregroundStarted) {
			foregroundStarted = true;
			
			final Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Both PendingIntents target MainActivity, and extras do not make PendingIntents
			// distinct, so request codes 888 and 999 keep them apart. FLAG_UPDATE_CURRENT keeps
			// the stop extra on the stored intent.
			final PendingIntent pendingIntent = PendingIntent.getActivity(this, 888, notificationIntent, 0);
			
			final Intent notificationIntentStop = new Intent(this, MainActivity.class);
			notificationIntentStop.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntentStop.putExtra("Stop App & Disconnect All", true);
			final PendingIntent pendingIntentStop = PendingIntent.getActivity(this, 999, notificationIntentStop, PendingIntent.FLAG_UPDATE_CURRENT);

			final NotificationCompat.Action notificationAction = new NotificationCompat.Action(R.drawable.ic_power_white_24dp, getResources().getString(R.string.notification_stop_app), pendingIntentStop);
			
			final Notification notification;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notification = new NotificationCompat.Builder(this, "org.dralanex.irc.TwitchIRCServiceSTICKY")
						. 
						setSmallIcon(R.drawable.notification_icon)
						. 
						setContentTitle(getText(R.string.long_app_name))
						. 
						setContentText(getText(R.string.notification_running))
						. 
						setWhen(System.currentTimeMillis())
						. 
						setContentIntent(pendingIntent)
						. 
						addAction(notificationAction)
						. 
						setOngoing(true) 
						.
						setPriority(NotificationCompat.PRIORITY_HIGH)
						. 
						setAutoCancel(false)
						. 
						build();
			} else {
				notification = new NotificationCompat.Builder(this)
						. 
						setSmallIcon(R.drawable.notification_icon)
						. 
						setContentTitle(getText(R.string.long_app_name))
						. 
						setContentText(getText(R.string.notification_running))
						. 
						setWhen(System.currentTimeMillis())
						. 
						setContentIntent(pendingIntent)
						. 
						addAction(notificationAction)
						. 
						setOngoing(true) 
						.
						setPriority(NotificationCompat.PRIORITY_HIGH)
						. 
						setAutoCancel(false)
						. 
						build();
			}
			
			// Id 888 belongs to the ongoing service notification; mention notifications use 222,
			// so neither replaces the other.
			startForeground(888, notification);
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Every bind runs initialize again, which registers a fresh receiver and returns the same
		// binder.
		return initialize();
	}
	
	private ChatBinder initialize() {
		notificationManager = NotificationManagerCompat.from(this);
		
		connectivityReceiver = new ConnectivityReceiver(dataManager, this);
		try {
			// A receiver that cannot be registered is skipped silently.
			this.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} catch (IllegalArgumentException ignored) { }
		
		// If any of the three status texts is missing, all three are rebuilt from resources.
		if (dataManager.connectedText == null || dataManager.disconnectedText == null || dataManager.timeoutText == null) {
			dataManager.disconnectedText = new SpannableString(dataManager.context.getResources().getString(R.string.disconnect_from_chat));
			dataManager.timeoutText = new SpannableString(dataManager.context.getResources().getString(R.string.timeout_from_chat));
			dataManager.connectedText = new SpannableString(dataManager.context.getResources().getString(R.string.connected_to_chat));
		}
		
		// Sizes not computed yet: derive them from the configured emote and font sizes
		if (dataManager.emoteHeight.get() < 1.6D) {
			// The emote height is 1.6 times the emote size in pixels, and the line height is twice
			// the font size in pixels. For example, 40 px gives an emoteHeight of 64, and 28 px
			// gives a lineHeight of 56.
			dataManager.emoteHeight.set((int)(DisplayUtils.dpToPx(dataManager.context, AppSettings.getInstance(dataManager.context).getEmoteSize()) * 1.6D));
			dataManager.lineHeight.set(DisplayUtils.dpToPx(dataManager.context, AppSettings.getInstance(dataManager.context).getFontSize()) * 2);
		}

		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// With START_STICKY the system may restart the service with a null intent, which does
		// nothing here.
		if (intent != null) {
			final String action = intent.getAction();
			if ("IRCService.Foreground".equals(action)) {
				// Builds the same notification as onCreate, but only when onCreate has not already
				// started the foreground.
				if (!foregroundStarted) {
					foregroundStarted = true;
					
					final Intent notificationIntent = new Intent(this, MainActivity.class);
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					final PendingIntent pendingIntent = PendingIntent.getActivity(this, 888, notificationIntent, 0);
					
					final Intent notificationIntentStop = new Intent(this, MainActivity.class);
					notificationIntentStop.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					notificationIntentStop.putExtra("Stop App & Disconnect All", true);
					final PendingIntent pendingIntentStop = PendingIntent.getActivity(this, 999, notificationIntentStop, PendingIntent.FLAG_UPDATE_CURRENT);

					final NotificationCompat.Action notificationAction = new NotificationCompat.Action(R.drawable.ic_power_white_24dp, getResources().getString(R.string.notification_stop_app), pendingIntentStop);
					
					final Notification notification;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						notification = new NotificationCompat.Builder(this, "org.dralanex.irc.TwitchIRCServiceSTICKY")
								. 
								setSmallIcon(R.drawable.notification_icon)
								. 
								setContentTitle(getText(R.string.long_app_name))
								. 
								setContentText(getText(R.string.notification_running))
								. 
								setWhen(System.currentTimeMillis())
								. 
								setContentIntent(pendingIntent)
								. 
								addAction(notificationAction)
								. 
								setOngoing(true) 
								.
								setPriority(NotificationCompat.PRIORITY_HIGH)
								. 
								setAutoCancel(false)
								. 
								build();
					} else {
						notification = new NotificationCompat.Builder(this)
								. 
								setSmallIcon(R.drawable.notification_icon)
								. 
								setContentTitle(getText(R.string.long_app_name))
								. 
								setContentText(getText(R.string.notification_running))
								. 
								setWhen(System.currentTimeMillis())
								. 
								setContentIntent(pendingIntent)
								. 
								addAction(notificationAction)
								. 
								setOngoing(true) 
								.
								setPriority(NotificationCompat.PRIORITY_HIGH)
								. 
								setAutoCancel(false)
								. 
								build();
					}
					
					startForeground(888, notification);
				}
			} else if ("IRCService.Background".equals(action)) {
				// The "IRCService.Background" action tears the service down through stopService.
				stopService();
			}
		}
		// Asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	/**
	 * When text is null, a summary is built from the mentioned channels instead. Notification 222
	 * is cancelled when there is nothing to show or the count is zero. Nothing happens unless the
	 * foreground notification is up.
	 */
	public final void showMentionNotification(final String text, final boolean vibrate) {
		if (foregroundStarted) {
			String str = text;
			if (str == null && mentionCount > 0) {
				final StringBuilder title = new StringBuilder();
				for (final EmojiManager mention : mentions.values()) {
					// For channels a with offset 2 and b with offset 1, this builds "a (2), b (1),
					// ", each key first passed through stripHashtag.
					title.append(HashtagUtils.stripHashtag(mention.key)).append(" (").append(mention.offset).append("), ");
				}
				try {
					// The substring drops the trailing ", ". If formatting fails, str stays null
					// and the notification is cancelled below.
					str = this.getString(R.string.notification_mentions, title.substring(0, title.length() - 2));
				} catch (Exception ignored) { }
			}
			if (str == null) {
				notificationManager.cancel(222);
				return;
			}
			// Even a supplied text is not shown once every mention has been cleared.
			if (mentionCount == 0) {
				notificationManager.cancel(222);
				return;
			}
			
			final Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtra("Notification", true);
			// Request code 222 and the "Notification" extra mark a tap on the mention
			// notification, separate from the service's 888 and 999 intents.
			final PendingIntent pendingIntent = PendingIntent.getActivity(this, 222, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification notification = null;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notification = new NotificationCompat.Builder(this, "CHATLOW")
						. 
						setSmallIcon(R.drawable.notification_icon)
						. 
						setContentTitle(getText(R.string.long_app_name))
						. 
						setContentText(str)
						. 
						setContentIntent(pendingIntent)
						. 
						setWhen(System.currentTimeMillis() )
						. 
						setPriority(NotificationCompat.PRIORITY_LOW)
						. 
						setNumber(mentionCount)
						. 
						build();
			} else {
				notification = new NotificationCompat.Builder(this)
						. 
						setSmallIcon(R.drawable.notification_icon)
						. 
						setContentTitle(getText(R.string.long_app_name))
						. 
						setContentText(str)
						. 
						setContentIntent(pendingIntent)
						. 
						setWhen(System.currentTimeMillis() )
						. 
						setPriority(NotificationCompat.PRIORITY_LOW)
						. 
						setNumber(mentionCount)
						. 
						build();
			}

			// When vibrate is set, the low-priority notification just built is discarded and
			// rebuilt on "CHATHIGH" with high priority.
			if (vibrate) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					notification = new NotificationCompat.Builder(this, "CHATHIGH")
							. 
							setSmallIcon(R.drawable.notification_icon)
							. 
							setContentTitle(getText(R.string.long_app_name))
							. 
							setContentText(str)
							. 
							setContentIntent(pendingIntent)
							. 
							setWhen(System.currentTimeMillis() )
							. 
							setPriority(NotificationCompat.PRIORITY_HIGH)
							. 
							setNumber(mentionCount)
							. 
							build();
				} else {
					notification = new NotificationCompat.Builder(this)
							. 
							setSmallIcon(R.drawable.notification_icon)
							. 
							setContentTitle(getText(R.string.long_app_name))
							. 
							setContentText(str)
							. 
							setContentIntent(pendingIntent)
							. 
							setWhen(System.currentTimeMillis() )
							. 
							setPriority(NotificationCompat.PRIORITY_HIGH)
							. 
							setNumber(mentionCount)
							. 
							build();
				}
			}
			
			// Reusing id 222 replaces any earlier mention notification rather than stacking
			// another.
			notificationManager.notify(222, notification);
		}
	}

	/**
	 * Raises both the channel's own offset and the total. Each key is stored once, so later
	 * mentions only raise the counters, and notify decides whether the notification vibrates.
	 */
	public final void addMention(EmojiManager channel, String message, boolean notify) {
		if (channel == null) return;
		channel.offset++;
		mentionCount++;
		if (!mentions.containsKey(channel.key)) {
			mentions.put(channel.key, channel);
		}
		showMentionNotification(message, notify);
	}

	public final void removeMention(String key) {
		if (key == null) return;
		final EmojiManager removed = mentions.remove(key);
		if (removed == null) return;
		// For example, a total of 5 with a channel offset of 2 leaves 3. Resetting offset makes a
		// later mention of that channel count again from 1.
		mentionCount -= removed.offset;
		removed.offset = 0;
		if (mentionCount < 0) {
			mentionCount = 0;
		}
		// Rebuilds the summary from the remaining channels, or cancels the notification if none
		// are left.
		showMentionNotification(null, false);
	}

	public final void refreshData() {
		// When 2G is not allowed and the network is 2G or offline, channels are only marked
		// disconnected. Otherwise a new reader thread is started.
		if (AppSettings.getInstance(this).is2g() == false && (NetworkUtils.getNetworkType(this, false).equalsIgnoreCase("2G") || NetworkUtils.isConnected(this) == false)) {
			final ChatScrollState m = getDataManager();
			try {
				// Clears the disconnecting flag so a later refresh on a usable network can
				// reconnect.
				m.disconnecting.set(false);
				if (m.reader != null) {
					m.reader.markChannelsDisconnected(m.context);
				}
			} catch (Exception ignored) { }
		} else {
			final ChatScrollState m = getDataManager();
			try {
				// A connection that is still shutting down, or a lack of network, shows a toast
				// instead of reconnecting.
				if (m.disconnecting.get() || NetworkUtils.isConnected(m.context) == false) {
					if (m.context != null) {
						ToastUtils.show(m.context, m.context.getResources().getString(R.string.no_data), Toast.LENGTH_SHORT, ToastUtils.ERROR);
					}
					return;
				}
				// The field now points to the new thread, which markChannelsDisconnected later
				// uses.
				m.reader = new IrcReaderThread(m, m.context);
				m.reader.start();
			} catch (Exception ignored) { }
		}
	}

	public final ChatScrollState getDataManager() {
		// Lets callers reach the state before onCreate has run.
		if (dataManager == null)
			dataManager = new ChatScrollState(this);
		return dataManager;
	}

	/**
	 * Steps run in order: cancel notifications, unregister the receiver, release chat state, drop
	 * the foreground notification, then stop. An exception in any step ends the sequence there and
	 * is swallowed.
	 */
	public final void stopService() {
		try {
			if (notificationManager != null)
				notificationManager.cancelAll();
			if (connectivityReceiver != null) {
				try {
					unregisterReceiver(connectivityReceiver);
				} catch (IllegalArgumentException ignored) { }
			}
			if (dataManager != null) {
				dataManager.release();
			}
			// Passing true also removes notification 888.
			stopForeground(true);
			stopSelf();
		} catch (Exception ignored) { }
	}
}
