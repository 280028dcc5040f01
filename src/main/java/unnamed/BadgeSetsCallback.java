/*
 * Resolves a user id from a lookup response, then loads that user's badge images into numbered
 * EmojiManager slots. The outer onResponse reads "_id" from the first entry of "users" and passes
 * it, with a nested callback and the fragment's activity, to ChatApi.requestBadges. That callback
 * parses "badge_sets" and copies the "image_url_4x" of fixed version keys from the "bits" and
 * "subscriber" sets into two integer-keyed maps. Only after both maps are complete does it hand
 * each non-empty map to its own background task. Each task downloads images one at a time through
 * Glide, wraps each one as a drawable bounded to badgeSize, and picks a setter by version key.
 * Failures are swallowed rather than reported, so callers see only which slots got filled.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import okhttp3.Response;
import com.bumptech.glide.Glide;

/**
 * Looks up a user id, then fetches that user's badge sets and hands each downloaded image to the
 * EmojiManager as a badgeSize square drawable.
 */
public final class BadgeSetsCallback implements ChatApi.ResponseCallback {
    /**
     * Supplies the activity, which is used three ways: as the context for the badge request, as
     * the Glide context for each download, and for the resources each BitmapDrawable is built
     * with. It is read from the background tasks as well as from the callback thread.
     */
    final ChatFragment fragment;
    /**
     * Width and height given to every badge drawable through setBounds.
     */
    final int badgeSize;
    /**
     * Receives each finished drawable through one of its numbered setters. Those calls come from
     * the background download tasks, not from the thread that ran onResponse, and slots are filled
     * in map iteration order as each download completes.
     */
    final EmojiManager emojiManager;

    /**
     * Only stores its three arguments, and no request is made until ChatApi delivers a response to
     * onResponse. The same badgeSize is applied to both badge sets.
     */
    public BadgeSetsCallback(final ChatFragment fragment, final int badgeSize, final EmojiManager emojiManager) {
        this.fragment = fragment;
        this.badgeSize = badgeSize;
        this.emojiManager = emojiManager;
    }

    /**
     * Called with the user-lookup response. A body of {"users":[{"_id":"42"}]} yields the id "42",
     * which is passed to requestBadges along with the nested callback and the activity.
     */
    @Override
    public final void onResponse(final Response response) {
        try {
            // Reading the body as a string consumes it, which OkHttp allows once per response.
            // Only the first user is used. An empty "users" array or a missing "_id" throws
            // JSONException, which is caught below, and then no badge request is sent.
            final String string = new JSONObject(response.body().string()).getJSONArray("users").getJSONObject(0).getString("_id");
            if (string != null) {
                // This outer response is closed once the call returns. The nested callback closes
                // its own response.
                ChatApi.requestBadges(string, new ChatApi.ResponseCallback() {
                    // Handles the badge-set response. Everything up to the two execute calls is
                    // plain parsing on the callback's thread. The downloads themselves happen
                    // later on background tasks.
                    @Override
                    public final void onResponse(final Response httpResponse) {
                        // One try wraps all parsing, so any exception thrown before a task is
                        // submitted ends this callback with no badges from either set. An
                        // exception thrown after the bits task has been submitted does not stop
                        // that task.
                        try {
                            // Version key to image URL: map holds the subscriber set, map2 the
                            // bits set. Both are fully built before any download starts.
                            final HashMap<Integer, String> map = new HashMap<Integer, String>();
                            final HashMap<Integer, String> map2 = new HashMap<Integer, String>();
                            // getJSONObject throws when "badge_sets" is absent, which ends parsing
                            // with no downloads at all.
                            final JSONObject optJSONObject = new JSONObject(httpResponse.body().string()).getJSONObject("badge_sets");
                            // Holds the "subscriber" set. Null means no subscriber badges will be
                            // collected.
                            JSONObject optJSONObject2 = null;
                            // Holds the "bits" set. Null means no bits badges will be collected.
                            JSONObject jsonObject = null;
                            if (optJSONObject != null) {
                                // A missing "bits" set is tolerated: it becomes null, and only
                                // subscriber badges are loaded.
                                try {
                                    jsonObject = optJSONObject.getJSONObject("bits");
                                }
                                catch (Exception ex) {
                                    jsonObject = null;
                                }
                                // A missing "subscriber" set becomes null too, and only bits
                                // badges are loaded.
                                optJSONObject2 = optJSONObject.optJSONObject("subscriber");
                            }
                            // The subscriber "versions" object. It is left null when the response
                            // has no subscriber set.
                            JSONObject jsonObject2 = null;
                            if (optJSONObject2 != null) {
                                // Unlike the set lookup, "versions" is required. A subscriber set
                                // without it throws here, and the outer catch then also discards
                                // the bits badges, whose versions have not been read yet.
                                jsonObject2 = optJSONObject2.getJSONObject("versions");
                            }
                            // Stays null when there is no bits set, which skips the whole block
                            // below.
                            JSONObject jsonObject3 = jsonObject;
                            if (jsonObject != null) {
                                // A bits set without "versions" throws here, after the subscriber
                                // versions were found but before either map gets an entry, so
                                // neither set is loaded.
                                jsonObject3 = jsonObject.getJSONObject("versions");
                            }
                            // Only the listed version keys are read, and any other key in the set
                            // is ignored. A key added here without a matching case in the download
                            // switch is downloaded and then dropped.
                            if (jsonObject3 != null) {
                                // optJSONObject gives null for an absent key, so missing versions
                                // are skipped. A present version without "image_url_4x" throws and
                                // cancels every download, since none start until parsing ends.
                                if (jsonObject3.optJSONObject("1000") != null) {
                                    // For versions {"1000":{"image_url_4x":"u"}} this stores 1000
                                    // -> "u" in map2. A version whose value is not an object, such
                                    // as a plain string, is treated as absent, because
                                    // optJSONObject returns null for it.
                                    map2.put(1000, jsonObject3.getJSONObject("1000").getString("image_url_4x"));
                                }
                                if (jsonObject3.optJSONObject("5000") != null) {
                                    map2.put(5000, jsonObject3.getJSONObject("5000").getString("image_url_4x"));
                                }
                                if (jsonObject3.optJSONObject("10000") != null) {
                                    map2.put(10000, jsonObject3.getJSONObject("10000").getString("image_url_4x"));
                                }
                                if (jsonObject3.optJSONObject("25000") != null) {
                                    map2.put(25000, jsonObject3.getJSONObject("25000").getString("image_url_4x"));
                                }
                                if (jsonObject3.optJSONObject("50000") != null) {
                                    map2.put(50000, jsonObject3.getJSONObject("50000").getString("image_url_4x"));
                                }
                                if (jsonObject3.optJSONObject("75000") != null) {
                                    map2.put(75000, jsonObject3.getJSONObject("75000").getString("image_url_4x"));
                                }
                                if (jsonObject3.optJSONObject("100000") != null) {
                                    map2.put(100000, jsonObject3.getJSONObject("100000").getString("image_url_4x"));
                                }
                                if (jsonObject3.optJSONObject("200000") != null) {
                                    map2.put(200000, jsonObject3.getJSONObject("200000").getString("image_url_4x"));
                                }
                                if (jsonObject3.optJSONObject("300000") != null) {
                                    map2.put(300000, jsonObject3.getJSONObject("300000").getString("image_url_4x"));
                                }
                                if (jsonObject3.optJSONObject("400000") != null) {
                                    map2.put(400000, jsonObject3.getJSONObject("400000").getString("image_url_4x"));
                                }
                                if (jsonObject3.optJSONObject("500000") != null) {
                                    map2.put(500000, jsonObject3.getJSONObject("500000").getString("image_url_4x"));
                                }
                                if (jsonObject3.optJSONObject("600000") != null) {
                                    map2.put(600000, jsonObject3.getJSONObject("600000").getString("image_url_4x"));
                                }
                                if (jsonObject3.optJSONObject("700000") != null) {
                                    map2.put(700000, jsonObject3.getJSONObject("700000").getString("image_url_4x"));
                                }
                                if (jsonObject3.optJSONObject("800000") != null) {
                                    map2.put(800000, jsonObject3.getJSONObject("800000").getString("image_url_4x"));
                                }
                                if (jsonObject3.optJSONObject("900000") != null) {
                                    map2.put(900000, jsonObject3.getJSONObject("900000").getString("image_url_4x"));
                                }
                                if (jsonObject3.optJSONObject("1000000") != null) {
                                    // 1000000 is the highest bits key read. A version such as
                                    // "1250000" in the response would not be copied.
                                    map2.put(1000000, jsonObject3.getJSONObject("1000000").getString("image_url_4x"));
                                }
                            }
                            // Same scheme for the subscriber versions, keyed by the integer form
                            // of each version name.
                            if (jsonObject2 != null) {
                                // Subscriber version names are read the same way, so "0" becomes
                                // the integer key 0 in map.
                                if (jsonObject2.optJSONObject("0") != null) {
                                    map.put(0, jsonObject2.getJSONObject("0").getString("image_url_4x"));
                                }
                                if (jsonObject2.optJSONObject("3") != null) {
                                    map.put(3, jsonObject2.getJSONObject("3").getString("image_url_4x"));
                                }
                                if (jsonObject2.optJSONObject("6") != null) {
                                    map.put(6, jsonObject2.getJSONObject("6").getString("image_url_4x"));
                                }
                                if (jsonObject2.optJSONObject("12") != null) {
                                    map.put(12, jsonObject2.getJSONObject("12").getString("image_url_4x"));
                                }
                                if (jsonObject2.optJSONObject("24") != null) {
                                    map.put(24, jsonObject2.getJSONObject("24").getString("image_url_4x"));
                                }
                                if (jsonObject2.optJSONObject("36") != null) {
                                    map.put(36, jsonObject2.getJSONObject("36").getString("image_url_4x"));
                                }
                                if (jsonObject2.optJSONObject("48") != null) {
                                    map.put(48, jsonObject2.getJSONObject("48").getString("image_url_4x"));
                                }
                                if (jsonObject2.optJSONObject("60") != null) {
                                    map.put(60, jsonObject2.getJSONObject("60").getString("image_url_4x"));
                                }
                                if (jsonObject2.optJSONObject("72") != null) {
                                    map.put(72, jsonObject2.getJSONObject("72").getString("image_url_4x"));
                                }
                                if (jsonObject2.optJSONObject("84") != null) {
                                    map.put(84, jsonObject2.getJSONObject("84").getString("image_url_4x"));
                                }
                                if (jsonObject2.optJSONObject("96") != null) {
                                    // 96 is the highest subscriber key read. Names outside the
                                    // list, such as "2" or "108", are skipped.
                                    map.put(96, jsonObject2.getJSONObject("96").getString("image_url_4x"));
                                }
                            }
                            // Each set downloads on its own background task. An empty map starts
                            // no task.
                            if (map2.size() > 0) {
                                // AsyncTask.execute(Runnable) queues the runnable on AsyncTask's
                                // default executor, which by default runs tasks one at a time.
                                // This task and the subscriber task therefore run one after
                                // another rather than side by side.
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Both maps are complete before the task is submitted and
                                        // are not written afterwards. HashMap order is arbitrary,
                                        // which does not matter because each key fills its own
                                        // slot.
                                        for (final Integer n : map2.keySet()) {
                                            try {
                                                // get() waits for each image in turn, so this must
                                                // stay off the main thread. A failed or null load
                                                // skips only that key.
                                                final Bitmap bitmap = Glide.with(fragment.activity).asBitmap().load(map2.get(n)).submit().get();
                                                if (bitmap == null) {
                                                    continue;
                                                }
                                                // The drawable takes its density from the activity's
                                                // resources. Glide's submit() without a size loads
                                                // the image at its source dimensions, so setBounds
                                                // below decides the drawn size. With badgeSize 36, a
                                                // 72 by 72 image draws scaled into a 36 by 36
                                                // square.
                                                final Drawable drawable = new BitmapDrawable(fragment.activity.getResources(), bitmap);
                                                // A new drawable has empty bounds, so its size is
                                                // fixed here before it is handed over.
                                                drawable.setBounds(0, 0, badgeSize, badgeSize);
                                                // Bits keys fill slots 7 to 22 in ascending order:
                                                // 1000 goes to 7, 5000 to 8, and so on up to 1000000
                                                // at 22.
                                                switch (n) {
                                                    // Each case ends with continue, which leaves the
                                                    // switch and goes to the next key, so exactly one
                                                    // setter runs per stored image.
                                                    case 1000: {
                                                        emojiManager.setBadge7(drawable);
                                                        continue;
                                                    }
                                                    case 5000: {
                                                        emojiManager.setBadge8(drawable);
                                                        continue;
                                                    }
                                                    case 10000: {
                                                        emojiManager.setBadge9(drawable);
                                                        continue;
                                                    }
                                                    case 25000: {
                                                        emojiManager.setBadge10(drawable);
                                                        continue;
                                                    }
                                                    case 50000: {
                                                        emojiManager.setBadge11(drawable);
                                                        continue;
                                                    }
                                                    case 75000: {
                                                        emojiManager.setBadge12(drawable);
                                                        continue;
                                                    }
                                                    // Slots follow list position, not value, so the
                                                    // uneven gaps between keys do not matter. 100000 is
                                                    // the seventh bits key, so it gets slot 6 + 7 = 13.
                                                    case 100000: {
                                                        emojiManager.setBadge13(drawable);
                                                        continue;
                                                    }
                                                    // 200000 is the eighth bits key and so takes slot
                                                    // 14.
                                                    case 200000: {
                                                        emojiManager.setBadge14(drawable);
                                                        continue;
                                                    }
                                                    case 300000: {
                                                        emojiManager.setBadge15(drawable);
                                                        continue;
                                                    }
                                                    case 400000: {
                                                        emojiManager.setBadge16(drawable);
                                                        continue;
                                                    }
                                                    case 500000: {
                                                        emojiManager.setBadge17(drawable);
                                                        continue;
                                                    }
                                                    case 600000: {
                                                        emojiManager.setBadge18(drawable);
                                                        continue;
                                                    }
                                                    case 700000: {
                                                        emojiManager.setBadge19(drawable);
                                                        continue;
                                                    }
                                                    case 800000: {
                                                        emojiManager.setBadge20(drawable);
                                                        continue;
                                                    }
                                                    case 900000: {
                                                        emojiManager.setBadge21(drawable);
                                                        continue;
                                                    }
                                                    case 1000000: {
                                                        // As with every case here, the setter runs on the
                                                        // background thread that did the download, after the
                                                        // previous key's image has finished.
                                                        emojiManager.setBadge22(drawable);
                                                        continue;
                                                    }
                                                }
                                            }
                                            catch (Exception ex) {}
                                        }
                                    }
                                });
                            }
                            // Same loop for the subscriber set. Its separate task means a failure
                            // in one set does not stop the other.
                            if (map.size() > 0) {
                                // Submitted after the bits task. With the default one-at-a-time
                                // executor, subscriber images start loading only once every bits
                                // key has been stored or skipped.
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // The two tasks read different maps and call disjoint
                                        // setters: bits uses slots 7 to 22, and subscriber uses 23
                                        // to 28 and 1 to 5. No slot is written by both sets.
                                        for (final Integer n : map.keySet()) {
                                            try {
                                                // An interrupted or failed get() throws
                                                // InterruptedException or ExecutionException. The
                                                // catch below handles both and moves on to the next
                                                // key.
                                                final Bitmap bitmap = Glide.with(fragment.activity).asBitmap().load(map.get(n)).submit().get();
                                                if (bitmap == null) {
                                                    continue;
                                                }
                                                // Built the same way as the bits drawables, so both
                                                // sets render in the same badgeSize square.
                                                final Drawable drawable = new BitmapDrawable(fragment.activity.getResources(), bitmap);
                                                drawable.setBounds(0, 0, badgeSize, badgeSize);
                                                // Keys 0 to 36 fill slots 23 to 28, then 48 to 96
                                                // wrap to slots 1 to 5. Slot 6 comes from the
                                                // separate subscriber-image request.
                                                switch (n) {
                                                    // Example: a subscriber set with versions "0", "12"
                                                    // and "60" fills slots 23, 26 and 2. Slots 24, 25,
                                                    // 27, 28, 1, 3, 4 and 5 get no setter call from this
                                                    // request.
                                                    case 0: {
                                                        emojiManager.setBadge23(drawable);
                                                        continue;
                                                    }
                                                    case 3: {
                                                        emojiManager.setBadge24(drawable);
                                                        continue;
                                                    }
                                                    // 6 is the third subscriber key, so it takes slot
                                                    // 25. The first six keys map to slot 23 plus their
                                                    // position from zero.
                                                    case 6: {
                                                        emojiManager.setBadge25(drawable);
                                                        continue;
                                                    }
                                                    case 12: {
                                                        emojiManager.setBadge26(drawable);
                                                        continue;
                                                    }
                                                    case 24: {
                                                        emojiManager.setBadge27(drawable);
                                                        continue;
                                                    }
                                                    case 36: {
                                                        emojiManager.setBadge28(drawable);
                                                        continue;
                                                    }
                                                    case 48: {
                                                        emojiManager.setBadge1(drawable);
                                                        continue;
                                                    }
                                                    case 60: {
                                                        emojiManager.setBadge2(drawable);
                                                        continue;
                                                    }
                                                    case 72: {
                                                        emojiManager.setBadge3(drawable);
                                                        continue;
                                                    }
                                                    case 84: {
                                                        emojiManager.setBadge4(drawable);
                                                        continue;
                                                    }
                                                    case 96: {
                                                        emojiManager.setBadge5(drawable);
                                                        // 96 is the last subscriber case, taking slot 5. The
                                                        // loop ends after the final key, and the task then
                                                        // finishes without further calls.
                                                        continue;
                                                    }
                                                }
                                            }
                                            catch (Exception ex2) {}
                                        }
                                    }
                                });
                            }
                        }
                        catch (Exception ex3) {}
                        // Runs after success and after a parse failure alike. Downloads already
                        // submitted keep running on their own tasks.
                        httpResponse.close();
                    }
                    
                    // Nothing is set when the badge-set request fails.
                    @Override
                    public final void onFailure(final IOException ex) {
                    }
                }, fragment.activity);
            }
        }
        catch (IOException | JSONException ex) {}
        // Closed after parse errors as well as after success.
        response.close();
    }
    
    /**
     * A failed lookup sets no badges.
     */
    @Override
    public final void onFailure(final IOException ex) {
    }
}
