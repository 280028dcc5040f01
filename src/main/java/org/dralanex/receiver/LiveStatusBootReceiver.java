/*
 * Polls each watched tag for a live stream, posts a notification per tag that is live, and keeps a
 * repeating alarm aimed back at this receiver so the poll recurs. Each broadcast reads the watched
 * tags from settings, and for every tag not yet in the static notifiedStreams map it chains two
 * ChatApi requests: a user lookup giving an id and a name, then a stream lookup by that id. A
 * posted tag goes into the map, and a one-shot alarm later sends this receiver a "Delete Entry"
 * broadcast that removes the tag so a later poll may announce it again. Quiet-hour settings pick
 * between a low and a high notification style.
 */
package org.dralanex.receiver;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;
import org.dralanex.R;
import org.dralanex.view.activity.MainActivity;

import unnamed.ChatApi;
import unnamed.SettingsPreferences;
import okhttp3.Response;

public class LiveStatusBootReceiver extends WakefulBroadcastReceiver {
    /**
     * Tags already announced, each stored as both key and value. Being static, it outlives a
     * single onReceive call within the process, and the containsKey check on it is what stops a
     * tag that stays live from being notified on every poll.
     */
    private static HashMap<String, String> notifiedStreams;
    /**
     * Wrapped settings store, created lazily on the first broadcast this instance handles; it
     * supplies the tags, the quiet-hour values, the live-status switch and the poll interval.
     */
    private SharedPreferences settings;

    /**
     * Set fresh inside each stream callback when quiet hours are enabled; they hold values only
     * between the lines that build and compare them.
     */
    private Calendar now;
    private Calendar quietStart;
    private Calendar quietEnd;

    /**
     * Serves two kinds of broadcast: the recurring poll and the per-tag "Delete Entry" removal.
     * Either way it then checks that the repeating alarm exists, re-creates it if not, and finally
     * completes the wakeful intent. An exception before the alarm check makes it return at once.
     */
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(final Context context, Intent wakefulIntent) {
        boolean alarmUp;
        try {
            // Notification channels exist only from API 26 on. Both are created on every
            // broadcast, and creating a channel whose id already exists does not add a second one.
            // The ids "LSHIGH" and "LSLOW" must match the ids passed to the builders below, or
            // posted notifications would have no channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    NotificationChannel highChan = new NotificationChannel("LSHIGH", "LiveStatus", NotificationManager.IMPORTANCE_HIGH);
                    highChan.enableLights(true);
                    highChan.enableVibration(true);

                    NotificationChannel lowChan = new NotificationChannel("LSLOW", "LiveStatusLow", NotificationManager.IMPORTANCE_LOW);
                    lowChan.enableLights(true);
                    lowChan.enableVibration(false);

                    mNotificationManager.createNotificationChannel(highChan);
                    mNotificationManager.createNotificationChannel(lowChan);
                }
            }
            // MODE_MULTI_PROCESS asks the platform to reload the file if another process changed
            // it, so tag and quiet-hour edits made elsewhere are seen here.
            if (settings == null) {
                settings = new SettingsPreferences(context.getApplicationContext().getSharedPreferences(context.getResources().getString(R.string.key_settings_file), Context.MODE_MULTI_PROCESS));
            }

            // Created once per process and kept across broadcasts, so tags announced by an earlier
            // poll stay remembered.
            if (notifiedStreams == null) {
                notifiedStreams = new HashMap<>();
            }

            // Copies the stored tag set into a list for indexed iteration; when the key is missing
            // the empty default set makes the loop below do nothing.
            ArrayList<String> watchedTags = new ArrayList<>(settings.getStringSet(context.getResources().getString(R.string.key_channel_status_values), new HashSet<>()));
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context.getApplicationContext());

            // A null intent, or one without the "Delete Entry" extra, is treated as a poll; an
            // intent carrying that extra comes from a per-tag alarm set further down and takes the
            // removal branch instead.
            if (wakefulIntent == null || wakefulIntent.getStringExtra("Delete Entry") == null) {
                for (int i = 0; i < watchedTags.size(); i++) {
                    final String preTag = watchedTags.get(i);

                    if (!notifiedStreams.containsKey(preTag)) {// If the tag has not been announced yet, start the request chain for it
                        // The lookup name drops all spaces and is lower-cased, e.g. "My Channel"
                        // becomes "mychannel", while preTag keeps the stored spelling for the
                        // notification text, the map key and the hash-code id.
                        ChatApi.requestUser(preTag.replace(" ", "").toLowerCase(), new ChatApi.ResponseCallback() {
                            @Override
                            public void onResponse(Response fResponse) {
                                try {
                                    // Only the first entry of the "users" array is used. An empty
                                    // array makes getJSONObject(0) throw, the catch swallows it,
                                    // no stream request is made, and the tag stays out of the map
                                    // so the next poll tries again.
                                    JSONObject obj = new JSONObject(fResponse.body().string());
                                    JSONObject firstUser = obj.getJSONArray("users").getJSONObject(0);

                                    final String tagId = firstUser.getString("_id");
                                    final String screenName = firstUser.getString("name");

                                    if (tagId != null) {
                                        // Second request of the chain, made only once the user
                                        // lookup has produced an id; its callback decides whether
                                        // to notify.
                                        ChatApi.requestStream(tagId, new ChatApi.ResponseCallback() {
                                            @Override
                                            public void onResponse(Response response) {
                                                try {
                                                    JSONObject obj = new JSONObject(response.body().string());
                                                    // A stream value whose text is "null", in any letter
                                                    // case, means the tag is not live; nothing is posted
                                                    // and the tag is not recorded, so later polls keep
                                                    // checking it.
                                                    final String status = obj.getString("stream");

                                                    if (status != null && !status.equalsIgnoreCase("null")) {
                                                        // The text is the tag as stored, a space, then the
                                                        // localised live-status message.
                                                        String notificationText = preTag + " " + context
                                                                .getApplicationContext().getResources()
                                                                .getString(R.string.live_status_notification);

                                                        // SINGLE_TOP with CLEAR_TOP brings an existing
                                                        // MainActivity to the front rather than stacking a
                                                        // new one. The "Live Status" extra carries the
                                                        // screen name from the user lookup, or the tag when
                                                        // the name is null.
                                                        Intent startIntent = new Intent(context.getApplicationContext(),
                                                                MainActivity.class);
                                                        startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        if (screenName != null) {
                                                            startIntent.putExtra("Live Status", screenName);
                                                        } else {
                                                            startIntent.putExtra("Live Status", preTag);
                                                        }
                                                        // The tag's hash code is used as the notification id
                                                        // and as the request code of both PendingIntents
                                                        // below. So a later notice for the same tag replaces
                                                        // the earlier one, and FLAG_UPDATE_CURRENT swaps in
                                                        // the new extras instead of keeping the old ones.
                                                        int uid = preTag.hashCode();

                                                        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(),
                                                                uid, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                                        Notification notification;

                                                        // With quiet hours off the notification is always
                                                        // the high variant; with them on, the current time
                                                        // of day picks the low or high variant.
                                                        if (settings.getBoolean(context.getResources()
                                                                        .getString(R.string.key_quiet_enabled),
                                                                context.getResources().getBoolean(R.bool.default_quiet_enabled))) {
                                                            // Start and end take today's date and the current
                                                            // seconds, with only hour and minute replaced from
                                                            // settings, so they compare against now as times of
                                                            // day.
                                                            now = Calendar.getInstance();
                                                            quietStart = Calendar.getInstance();
                                                            quietStart.set(Calendar.HOUR_OF_DAY, settings
                                                                    .getInt(context.getResources()
                                                                                    .getString(R.string.key_quiet_start_hour),
                                                                            context.getResources().getInteger(R.integer.default_quiet_start_hour)));
                                                            quietStart.set(Calendar.MINUTE, settings
                                                                    .getInt(context.getResources()
                                                                                    .getString(R.string.key_quiet_start_min),
                                                                            context.getResources().getInteger(R.integer.default_quiet_start_min)));
                                                            quietEnd = Calendar.getInstance();
                                                            quietEnd.set(Calendar.HOUR_OF_DAY, settings
                                                                    .getInt(context.getResources()
                                                                                    .getString(R.string.key_quiet_end_hour),
                                                                            context.getResources().getInteger(R.integer.default_quiet_end_hour)));
                                                            quietEnd.set(Calendar.MINUTE, settings
                                                                    .getInt(context.getResources()
                                                                                    .getString(R.string.key_quiet_end_min),
                                                                            context.getResources().getInteger(R.integer.default_quiet_end_min)));
                                                            // Quiet hours may span midnight, e.g. 22:00 to 07:00
                                                            boolean inQuietHours = !quietEnd.getTime().before(quietStart.getTime())
                                                                    ? now.getTime().after(quietStart.getTime()) && now.getTime().before(quietEnd.getTime())
                                                                    : now.getTime().after(quietStart.getTime()) || now.getTime().before(quietEnd.getTime());
                                                            // Worked example for 22:00 to 07:00: end is before
                                                            // start, so the OR test applies; at 23:30 now is
                                                            // after start and at 06:00 now is before end, both
                                                            // quiet, while at 12:00 neither holds. For 13:00 to
                                                            // 15:00 the AND test needs now to lie strictly
                                                            // between the two.
                                                            if (inQuietHours) {
                                                                // Quiet variant: the low-importance channel on API
                                                                // 26 and later, PRIORITY_LOW before that, and only
                                                                // the default lights, with no sound or vibration
                                                                // defaults.
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                    notification = new NotificationCompat.Builder(context.getApplicationContext(), "LSLOW")
                                                                            .setSmallIcon(R.drawable.notification_icon)
                                                                            .setContentTitle(context.getApplicationContext().getText(R.string.long_app_name))
                                                                            .setContentText(notificationText)
                                                                            .setContentIntent(pendingIntent)
                                                                            .setWhen(System.currentTimeMillis())
                                                                            .setPriority(NotificationCompat.PRIORITY_LOW)
                                                                            .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                                                                            .build();
                                                                } else {
                                                                    notification = new NotificationCompat.Builder(context.getApplicationContext())
                                                                            .setSmallIcon(R.drawable.notification_icon)
                                                                            .setContentTitle(context.getApplicationContext().getText(R.string.long_app_name))
                                                                            .setContentText(notificationText)
                                                                            .setContentIntent(pendingIntent)
                                                                            .setWhen(System.currentTimeMillis())
                                                                            .setPriority(NotificationCompat.PRIORITY_LOW)
                                                                            .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                                                                            .build();
                                                                }
                                                            } else {
                                                                // Normal variant: the high-importance channel on API
                                                                // 26 and later, PRIORITY_HIGH before that, with
                                                                // DEFAULT_ALL giving the default sound, vibration
                                                                // and lights.
                                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                    notification = new NotificationCompat.Builder(context.getApplicationContext(), "LSHIGH")
                                                                            .setSmallIcon(R.drawable.notification_icon)
                                                                            .setContentTitle(context.getApplicationContext().getText(R.string.long_app_name))
                                                                            .setContentText(notificationText)
                                                                            .setContentIntent(pendingIntent)
                                                                            .setWhen(System.currentTimeMillis())
                                                                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                                                                            .build();
                                                                } else {
                                                                    notification = new NotificationCompat.Builder(context.getApplicationContext())
                                                                            .setSmallIcon(R.drawable.notification_icon)
                                                                            .setContentTitle(context.getApplicationContext().getText(R.string.long_app_name))
                                                                            .setContentText(notificationText)
                                                                            .setContentIntent(pendingIntent)
                                                                            .setWhen(System.currentTimeMillis())
                                                                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                                                                            .build();
                                                                }
                                                            }
                                                        } else {
                                                            // Same high variant as outside quiet hours, built
                                                            // when the quiet-hours setting is off.
                                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                                notification = new NotificationCompat.Builder(context.getApplicationContext(), "LSHIGH")
                                                                        .setSmallIcon(R.drawable.notification_icon)
                                                                        .setContentTitle(context.getApplicationContext().getText(R.string.long_app_name))
                                                                        .setContentText(notificationText)
                                                                        .setContentIntent(pendingIntent)
                                                                        .setWhen(System.currentTimeMillis())
                                                                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                                                                        .build();
                                                            } else {
                                                                notification = new NotificationCompat.Builder(context.getApplicationContext())
                                                                        .setSmallIcon(R.drawable.notification_icon)
                                                                        .setContentTitle(context.getApplicationContext().getText(R.string.long_app_name))
                                                                        .setContentText(notificationText)
                                                                        .setContentIntent(pendingIntent)
                                                                        .setWhen(System.currentTimeMillis())
                                                                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                                                                        .build();
                                                            }
                                                        }
                                                        // The tag's hash code lets the notification be updated later on.

                                                        notificationManager.notify(uid, notification);

                                                        // Recording the tag makes later polls skip it until
                                                        // the delete alarm set below removes it again.
                                                        notifiedStreams.put(preTag, preTag);

                                                        // The broadcast returns to this receiver with the
                                                        // tag in "Delete Entry", so when it fires onReceive
                                                        // takes the removal branch and polls nothing.
                                                        Intent deleteIntent = new Intent(context.getApplicationContext(), LiveStatusBootReceiver.class);
                                                        deleteIntent.putExtra("Delete Entry", preTag);
                                                        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                                                                uid, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                                        AlarmManager alarmMgr = (AlarmManager) context.getApplicationContext()
                                                                .getSystemService(Context.ALARM_SERVICE);
                                                        if (alarmMgr != null) {
                                                            // One-shot wake-up alarm 60 * 60 * 60 * 60 =
                                                            // 12,960,000 ms, i.e. 3.6 hours, from now. Because
                                                            // the request code is the tag's hash code, a newer
                                                            // delete alarm for the same tag replaces the pending
                                                            // one rather than adding another.
                                                            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                                                                    + (60L * 60 * 60 * 60), deletePendingIntent);
                                                        }
                                                    }
                                                } catch (Exception ignored) {
                                                }
                                                // Closed after the try block whether or not parsing
                                                // succeeded, since the catch swallows every
                                                // exception.
                                                response.close();
                                            }

                                            // A failed stream request is dropped; the tag is not
                                            // recorded, so the next poll repeats both requests for
                                            // it.
                                            @Override
                                            public void onFailure(IOException e) {
                                            }
                                        }, context);
                                    }
                                } catch (Exception ignored) {
                                }
                                // Closed after the try block on every path, including an empty
                                // user list or a parse error.
                                fResponse.close();
                            }

                            @Override
                            public void onFailure(IOException e) {

                            }
                        }, context);
                    }
                }
            } else {
                // Forgets the tag so the next poll may notify for it again; removing a tag that is
                // not in the map changes nothing.
                try {
                    notifiedStreams.remove(wakefulIntent.getStringExtra("Delete Entry"));
                } catch (Exception ignored) {
                }
            }

            // Check whether the recurring alarm is already scheduled
            Intent intent = new Intent(context.getApplicationContext(), LiveStatusBootReceiver.class);
            // FLAG_NO_CREATE returns null instead of creating the PendingIntent, so a non-null
            // result means one with request code 882288 and an equal intent is already registered.
            // The rescheduling steps below use the same code and intent, and all three must stay
            // identical for this check to find the alarm they set.
            PendingIntent sender =
                    PendingIntent.getBroadcast(context.getApplicationContext(), 882288, intent, PendingIntent.FLAG_NO_CREATE);
            alarmUp = sender != null;
        } catch (Exception ignored) {
            // Any failure so far, in channel setup, settings or the alarm lookup, ends the
            // broadcast here without the rescheduling steps.
            return;
        }

        if (!alarmUp) {// If the recurring alarm is not scheduled, schedule it again
            // Clears any alarm still registered under this PendingIntent before the conditional
            // re-schedule below, so at most one repeating alarm is left.
            try {
                Intent intent = new Intent(context.getApplicationContext(), LiveStatusBootReceiver.class);
                PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 882288, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager alarmMgr = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                if (alarmMgr != null) {
                    alarmMgr.cancel(sender);
                }
            } catch (Exception ignored) {
            }

            try {
                // The repeating alarm is set only when the live-status switch is on, defaulting to
                // off. When it is off nothing is scheduled, and polling stops until another
                // broadcast reaches this receiver.
                if (settings.getBoolean(context.getResources().getString(R.string.key_live_status), false)) {
                    Intent intent = new Intent(context.getApplicationContext(), LiveStatusBootReceiver.class);
                    PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), 882288, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    String statusInterval = settings.getString(context.getResources().getString(R.string.key_status_interval), context.getResources().getString(R.string.default_status_interval));
                    // Base interval is 15 minutes, 900,000 ms. "30 minutes" doubles it to
                    // 1,800,000 and "1 hour" quadruples it to 3,600,000; any other stored text
                    // keeps 15 minutes. Matching ignores case but otherwise needs these exact
                    // strings.
                    long intervalMillis = 1000L * 60 * 15;
                    if (statusInterval.equalsIgnoreCase("30 minutes")) {
                        intervalMillis *= 2;
                    }
                    if (statusInterval.equalsIgnoreCase("1 hour")) {
                        intervalMillis *= 4;
                    }
                    AlarmManager alarmMgr = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                    if (alarmMgr != null) {
                        // First firing one second from now, then about every interval; being
                        // inexact, the system may shift or batch later firings, so gaps are not
                        // exact.
                        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, intervalMillis, sender);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        try {
            // Releases the wake lock that startWakefulService took for this intent, if it was
            // started that way; any exception is ignored so the broadcast still ends normally.
            completeWakefulIntent(wakefulIntent);
        } catch (Exception ignored) {
        }
    }
}
