/*
 * Runs a foreground service that plays an HLS stream in a small overlay window drawn above other
 * apps, which the user can drag and pinch to resize. onCreate posts an ongoing notification whose
 * Stop action sends a "stopSelf" intent back to onStartCommand. Any other start replaces the
 * current window and player with new ones built from the intent's extras. The notification action,
 * the window's close and restore buttons and onDestroy each release the shared player; close,
 * restore and Stop also broadcast "PopOutPlayerExpand" so another component can react. The touch,
 * tap and scale listeners share the layout params, window manager and view fields that
 * onStartCommand fills in, so they only work after it has run.
 */
package org.dralanex.services.popoutplayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import org.dralanex.R;

import unnamed.DisplayUtils;

/**
 * Holds one overlay window and one player at a time in instance fields; each new start command
 * tears down the previous pair before building the next.
 */
public class FloatingViewService extends Service {
    private SimpleExoPlayerView simpleExoPlayerView;
    /**
     * Starting width of the player view in dp; it is converted to pixels, and the height is
     * derived from it at 16:9.
     */
    private static final int MIN_WIDTH = 320;
    private WindowManager windowManager;
    private SimpleExoPlayer simpleExoPlayer;
    private GestureDetector mDetector;
    private FrameLayout frameLayout;
    /**
     * Layout params of the overlay window; their x and y are the window's offset from the top-left
     * corner, which the drag handler changes and then reapplies.
     */
    private WindowManager.LayoutParams params;
    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Static, so every instance of the service shares one bandwidth estimate; it feeds both the
     * adaptive track selection and the HTTP data sources.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    /**
     * Runs on the main looper and carries only the delayed task that hides the close and restore
     * buttons, so clearing all of its callbacks cancels just that task.
     */
    private final Handler visibilityHandler = new Handler(Looper.getMainLooper());

    private String videoURL;
    /**
     * True for a recorded video and false for a live one, taken from the boolean "type" extra; it
     * decides which playback branch and which restore extras are used.
     */
    private Boolean isPreviousVideo = false;
    /**
     * Start position from the "seekto" extra, passed straight to the player's seekTo, which takes
     * milliseconds.
     */
    private int videoSeekTo;
    private RelativeLayout mainContainer;
    private ImageView closeButton;
    private ImageView restoreButton;

    @Override
    public void onCreate() {
        super.onCreate();

        // Notification channels exist only from Android O, and the channel must be created before
        // a notification that names it is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel notificationChannel = new NotificationChannel("FLOATINGVIEW", "POPOUTPLAYER", NotificationManager.IMPORTANCE_HIGH);
                // Lights and vibration are turned off on the channel so the ongoing notification
                // stays quiet.
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // The Stop action starts this same service with the "stopSelf" action, which
        // onStartCommand checks before it does anything else.
        Intent stopSelfIntent = new Intent(this, FloatingViewService.class);
        stopSelfIntent.setAction("stopSelf");
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code, so the
        // action always carries the newest intent.
        PendingIntent stopSelfPendingIntent = PendingIntent
                .getService(this, 8888, stopSelfIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // On O and later the builder needs the channel id; older versions use the builder without
        // one. Both builds set the same title, text, Stop action and ongoing flag.
        Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationCompat.Builder(this, "FLOATINGVIEW")
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getText(R.string.long_app_name))
                .setContentText("Floating View")
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .addAction(R.mipmap.ic_launcher, "Stop", stopSelfPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(false)
                .build()
                : new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getText(R.string.long_app_name))
                .setContentText("Floating View")
                .setWhen(System.currentTimeMillis())
                .addAction(R.mipmap.ic_launcher, "Stop", stopSelfPendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(false)
                .build();

        // Start foreground service.
        startForeground(8888, notification);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Only the notification's Stop action sets this action; the match ignores case.
        if (intent != null && intent.getAction() != null && "stopSelf".equalsIgnoreCase(intent.getAction())) {

            if (simpleExoPlayer != null) {
                simpleExoPlayer.setPlayWhenReady(false);
                simpleExoPlayer.release();
                simpleExoPlayer = null;
            }
            // frameLayout is set to null after removal so that onDestroy, which runs once the
            // service stops, does not try to remove the same view a second time.
            if (frameLayout != null) {
                windowManager.removeView(frameLayout);
                frameLayout = null;
            }

            stopSelf();
            stopForeground(true);

            Runnable closeBroadcast;
            closeBroadcast = new Runnable() {
                @Override
                public void run() {
                    Intent openPopoutVideo;

                    openPopoutVideo = new Intent("PopOutPlayerExpand");
                    openPopoutVideo.putExtra("close", true);
                    sendBroadcast(openPopoutVideo);
                }
            };
            // The close broadcast is posted to the main looper instead of being sent at once, so
            // it is sent after this call has returned.
            final Handler starter = new Handler(Looper.getMainLooper());
            starter.post(closeBroadcast);
            // The service is stopping, so no player or window is made for this intent.
            return START_NOT_STICKY;
        }

        boolean isHosting = false;
        String hostingName = null;
        String originalName = null;

        // With no intent, every extra keeps its field value from the last start, or the default
        // for a first start.
        if (intent != null) {
            videoURL = intent.getStringExtra("url");
            isPreviousVideo = intent.getBooleanExtra("type", false);
            videoSeekTo = intent.getIntExtra("seekto", 0);
            hostingName = intent.getStringExtra("hostingName");
            originalName = intent.getStringExtra("originalName");
            isHosting = intent.getBooleanExtra("isHosting", false);
        } else {
            stopSelf();
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // TYPE_APPLICATION_OVERLAY is the overlay window type for Android O and later; older
        // versions use TYPE_PHONE. FLAG_NOT_FOCUSABLE keeps key input going to the app below the
        // overlay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        // With TOP | START gravity, params.x and params.y are pixel offsets from the top-left
        // corner of the screen, which is what the drag arithmetic assumes.
        params.gravity = Gravity.TOP | Gravity.START;

        // A window already shown, popped out before, gives way with its player to this video's.
        if (frameLayout != null) {
            windowManager.removeView(frameLayout);
        }
        // The old player is released before a new one is made, so only one player holds decoders
        // at a time.
        if (simpleExoPlayer != null) {
            simpleExoPlayer.release();
        }

        frameLayout = new FrameLayout(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        if (inflater == null) {
            stopSelf();
        }

        if (inflater != null) {
            inflater.inflate(R.layout.popout_video_player, frameLayout);
        }

        // Track selection adapts to the bandwidth that BANDWIDTH_METER measures, and the same
        // meter is passed to the data sources so they report what they download.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
        simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(videoTrackSelectionFactory));
        // playWhenReady is set now, so playback starts as soon as prepare has loaded enough of the
        // source.
        simpleExoPlayer.setPlayWhenReady(true);

        simpleExoPlayerView = frameLayout.findViewById(R.id.video_view);

        simpleExoPlayerView.setShutterBackgroundColor(getResources().getColor(R.color.exo_player_controller));

        simpleExoPlayerView.setPlayer(simpleExoPlayer);

        // Height comes from the pixel width by integer division: if dpToPx returns 960, the height
        // is 960 / 16 = 60, times 9 = 540.
        simpleExoPlayerView.getLayoutParams().width = DisplayUtils.dpToPx(this, MIN_WIDTH);
        simpleExoPlayerView.getLayoutParams().height = (((DisplayUtils.dpToPx(this, MIN_WIDTH) / 16)) * 9);
        // RESIZE_MODE_FIT letterboxes video whose aspect ratio differs from the view's 16:9 box.
        simpleExoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

        mainContainer = frameLayout.findViewById(R.id.main_container);

        closeButton = frameLayout.findViewById(R.id.close);
        restoreButton = frameLayout.findViewById(R.id.restore);

        mainContainer.requestLayout();

        // Kept so that each branch below can show or hide the seek bar: hidden for live streams,
        // shown for recorded videos.
        LinearLayout seekBarLayout = simpleExoPlayerView.findViewById(R.id.exo_seek_bar);

        ImageButton sleepTimerButton = simpleExoPlayerView.findViewById(R.id.sleep_timer_video);
        // The controller layout contains buttons for features this overlay does not support, so
        // each one is hidden here.
        sleepTimerButton.setVisibility(View.GONE);

        ImageButton popoutButton = simpleExoPlayerView.findViewById(R.id.pop_out_video);
        popoutButton.setVisibility(View.GONE);

        ImageButton audioModeButton = simpleExoPlayerView.findViewById(R.id.audio_only_video);
        audioModeButton.setVisibility(View.GONE);

        ImageButton infoQualityButton = simpleExoPlayerView.findViewById(R.id.quality_video);
        infoQualityButton.setVisibility(View.GONE);

        ImageButton viewerNumberButton = simpleExoPlayerView.findViewById(R.id.viewer_number_video);
        viewerNumberButton.setVisibility(View.GONE);

        ImageButton fullscreenButton = simpleExoPlayerView.findViewById(R.id.full_screen_button);
        fullscreenButton.setVisibility(View.GONE);

        ImageButton muteButton = simpleExoPlayerView.findViewById(R.id.mute_video);
        muteButton.setVisibility(View.GONE);

        // Create a default HttpDataSourceFactory and create the video's DataSource Factory
        DefaultDataSourceFactory defaultDataSourceFactory =
                new DefaultDataSourceFactory(this, BANDWIDTH_METER, new DefaultHttpDataSourceFactory("User-Agent", BANDWIDTH_METER));

        if (videoURL == null) {
            stopForeground(true);
            stopSelf();
        }

        // Live branch: the stream starts at videoSeekTo, and the seek bar is hidden because a live
        // stream has no fixed timeline to scrub.
        if (!isPreviousVideo && videoURL != null) {

            DefaultHlsDataSourceFactory hlsDataSourceFactory = new DefaultHlsDataSourceFactory(defaultDataSourceFactory);

            MediaSource videoSource = new HlsMediaSource.Factory(hlsDataSourceFactory).createMediaSource(Uri.parse(videoURL));

            simpleExoPlayer.prepare(videoSource);
            simpleExoPlayer.seekTo(videoSeekTo);
            simpleExoPlayer.setPlayWhenReady(true);

            // Reset listeners
            ImageButton playButton = simpleExoPlayerView.findViewById(R.id.exo_play);

            // Replaces the controller's default play handling: seeking to C.TIME_UNSET moves to
            // the stream's default position, which for a live stream is the live edge, so resuming
            // jumps back to live.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (simpleExoPlayer != null) {
                        simpleExoPlayer.seekTo(C.TIME_UNSET);
                        simpleExoPlayer.setPlayWhenReady(true);
                    }
                }
            });

            seekBarLayout.setVisibility(View.GONE);
        }

        // Recorded branch: the same HLS setup, but the seek bar is shown and play just resumes
        // from where playback stopped.
        if (isPreviousVideo) {

            DefaultHlsDataSourceFactory hlsDataSourceFactory = new DefaultHlsDataSourceFactory(defaultDataSourceFactory);

            MediaSource videoSource = new HlsMediaSource.Factory(hlsDataSourceFactory).createMediaSource(Uri.parse(videoURL));

            simpleExoPlayer.prepare(videoSource);
            simpleExoPlayer.seekTo(videoSeekTo);
            simpleExoPlayer.setPlayWhenReady(true);

            // Reset listeners
            ImageButton playButton = simpleExoPlayerView.findViewById(R.id.exo_play);

            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    simpleExoPlayer.setPlayWhenReady(true);
                }
            });

            seekBarLayout.setVisibility(View.VISIBLE);

        }

        // Unlike the Stop action, this does not set frameLayout to null, so onDestroy removes the
        // window when the service stops.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (simpleExoPlayer != null) {
                    simpleExoPlayer.setPlayWhenReady(false);
                    simpleExoPlayer.release();
                    simpleExoPlayer = null;
                }

                stopForeground(true);
                stopSelf();

                Runnable closeBroadcast;
                closeBroadcast = new Runnable() {
                    @Override
                    public void run() {
                        Intent openPopoutVideo;

                        openPopoutVideo = new Intent("PopOutPlayerExpand");
                        openPopoutVideo.putExtra("close", true);
                        sendBroadcast(openPopoutVideo);
                    }
                };
                final Handler starter = new Handler(Looper.getMainLooper());
                starter.post(closeBroadcast);
            }
        });


        // Copied into final locals because the anonymous listener below can only capture variables
        // that are effectively final.
        final String finalHostingName = hostingName;
        final String finalOriginalName = originalName;
        final boolean finalIsHosting = isHosting;
        // The restore button hands the video back through a broadcast that carries the hosting
        // extras and tells the receiver whether the video is live or recorded.
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Runnable restoreBroadcast;
                restoreBroadcast = new Runnable() {
                    @Override
                    public void run() {
                        Intent openPopoutVideo;

                        openPopoutVideo = new Intent("PopOutPlayerExpand");
                        openPopoutVideo.putExtra("close", false);
                        openPopoutVideo.putExtra("isHosting", finalIsHosting);
                        openPopoutVideo.putExtra("hostingName", finalHostingName);
                        openPopoutVideo.putExtra("originalName", finalOriginalName);

                        // A live stream is sent back with no position, since the receiver rejoins
                        // it live; a recorded video also carries its current position in
                        // milliseconds, as a long, together with its URL.
                        if (!isPreviousVideo) {
                            openPopoutVideo.putExtra("type", "live");
                        } else {

                            openPopoutVideo.putExtra("type", "recorded");

                            // The runnable runs later on the main looper; if the player has
                            // already been released by then, the seekto and url extras are left
                            // out.
                            if (simpleExoPlayer != null) {

                                long currentPlaybackPosition;
                                currentPlaybackPosition = simpleExoPlayer.getCurrentPosition();

                                openPopoutVideo.putExtra("seekto", currentPlaybackPosition);
                                openPopoutVideo.putExtra("url", videoURL);

                            }
                        }

                        // The broadcast is sent before the player is stopped, so the position read
                        // above is the one the user last saw.
                        sendBroadcast(openPopoutVideo);

                        if (simpleExoPlayer != null) {
                            simpleExoPlayer.stop();
                            simpleExoPlayer.release();
                            simpleExoPlayer = null;
                        }

                    }
                };
                final Handler starter = new Handler(Looper.getMainLooper());
                starter.post(restoreBroadcast);

                stopForeground(true);
                stopSelf();
            }
        });

        // Both detectors are fed from the one touch listener below, so taps, pinches and drags all
        // come from the same stream of events.
        mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureListener());
        mDetector = new GestureDetector(this, new TapListener());

        // Drags the overlay: ACTION_DOWN records the window's position and the finger's raw screen
        // position, and each ACTION_MOVE adds the finger's travel to that position. Example: a
        // window at x=100, a touch down at raw x=300 and a move to 350 give x = 100 + 50 = 150.
        simpleExoPlayerView.setOnTouchListener(new View.OnTouchListener() {

            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every touch shows the playback controls, so any drag or tap on the window brings
                // them up.
                simpleExoPlayerView.showController();
                mDetector.onTouchEvent(motionEvent);
                mScaleGestureDetector.onTouchEvent(motionEvent);

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        //remember the initial position.
                        initialX = params.x;
                        initialY = params.y;

                        //get the touch location
                        initialTouchX = motionEvent.getRawX();
                        initialTouchY = motionEvent.getRawY();

                        // Every case returns false, so the view's own touch handling still
                        // receives the events.
                        return false;

                    case MotionEvent.ACTION_UP:

                        return false;

                    case MotionEvent.ACTION_MOVE:

                        //Calculate the X and Y coordinates of the view.
                        params.x = initialX + (int) (motionEvent.getRawX() - initialTouchX);
                        params.y = initialY + (int) (motionEvent.getRawY() - initialTouchY);

                        // updateViewLayout throws IllegalArgumentException if the view is no
                        // longer attached to the window manager; the exception is ignored so a
                        // late move event does not crash the service.
                        try {
                            //Update the layout with new X & Y coordinates
                            windowManager.updateViewLayout(frameLayout, params);
                        } catch (IllegalArgumentException exe) {
                        }

                        return false;
                }
                return false;

            }
        });

        // The window is added only after the player, buttons and listeners are all in place, so it
        // is first shown complete.
        windowManager.addView(frameLayout, params);

        // Returns Service's default restart mode; only the Stop path returns START_NOT_STICKY.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Releases the player if neither the close, restore nor Stop path has done so already.
        if (simpleExoPlayer != null) {
            simpleExoPlayer.setPlayWhenReady(false);
            simpleExoPlayer.release();
            simpleExoPlayer = null;
        }
        if (frameLayout != null) {
            windowManager.removeView(frameLayout);
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Chooses between the two width limits in the scale listener.
     */
    private boolean isLandScape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A single confirmed tap shows the close and restore buttons for five seconds; each new tap
     * restarts that countdown.
     */
    class TapListener extends GestureDetector.SimpleOnGestureListener {

        private TapListener() {
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // The buttons are made visible before the null check, so they appear even when no
            // player view exists.
            closeButton.setVisibility(View.VISIBLE);
            restoreButton.setVisibility(View.VISIBLE);

            if (simpleExoPlayerView == null) {
                return false;
            }

            // Clearing the pending hide before posting a new one makes repeated taps extend how
            // long the buttons stay visible, rather than queuing several hide tasks.
            visibilityHandler.removeCallbacksAndMessages(null);
            visibilityHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    closeButton.setVisibility(View.GONE);
                    restoreButton.setVisibility(View.GONE);

                }
            }, 5000L);

            return true;
        }

    }

    /**
     * Resizes the overlay during a pinch while keeping a 16:9 box; the player view, frame and
     * container are all set to the same size before the window is updated.
     */
    class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Target width in pixels, set from the view's real width when a pinch begins and
         * multiplied by each scale step.
         */
        private int mW;

        private ScaleGestureListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            try {
                // Compound assignment on an int truncates the product: a width of 960 and a factor
                // of 1.05 give 1008.0, which is stored as 1008.
                mW *= scaleGestureDetector.getScaleFactor();
                // Widths larger than the screen are rejected; mW still keeps the larger value for
                // the next step.
                if (mW <= DisplayUtils.getScreenWidth(FloatingViewService.this)) {

                    if (!isLandScape()) {
                        // In portrait, a resize is applied when the current width or the new width
                        // passes 70% of the screen width, and the current width is no more than
                        // the screen width. If getScreenWidth returns 1080, the limit is (1080 /
                        // 100) * 70 = 10 * 70 = 700 px.
                        if ((((simpleExoPlayerView.getLayoutParams().width >= (DisplayUtils.getScreenWidth(FloatingViewService.this) / 100) * 70) || mW > (DisplayUtils.getScreenWidth(FloatingViewService.this) / 100) * 70)) && simpleExoPlayerView.getLayoutParams().width <= DisplayUtils.getScreenWidth(FloatingViewService.this)) {

                            // Each pinch step rewrites the height from mW: for 1008 that is 1008 /
                            // 16 = 63, times 9 = 567.
                            simpleExoPlayerView.getLayoutParams().width = mW;
                            simpleExoPlayerView.getLayoutParams().height = ((mW / 16) * 9);

                            frameLayout.getLayoutParams().width = mW;
                            frameLayout.getLayoutParams().height = simpleExoPlayerView.getLayoutParams().height;

                            mainContainer.getLayoutParams().width = mW;
                            mainContainer.getLayoutParams().height = simpleExoPlayerView.getLayoutParams().height;
                            mainContainer.requestLayout();

                            // Without this call the window would keep its old size even though the
                            // view's layout params have changed.
                            windowManager.updateViewLayout(frameLayout, params);

                        }
                    } else {
                        // In landscape the same rule uses 45% of the screen width: if
                        // getScreenWidth returns 1920, the limit is (1920 / 100) * 45 = 19 * 45 =
                        // 855 px.
                        if ((((simpleExoPlayerView.getLayoutParams().width >= (DisplayUtils.getScreenWidth(FloatingViewService.this) / 100) * 45) || mW > (DisplayUtils.getScreenWidth(FloatingViewService.this) / 100) * 45)) && simpleExoPlayerView.getLayoutParams().width <= DisplayUtils.getScreenWidth(FloatingViewService.this)) {

                            simpleExoPlayerView.getLayoutParams().width = mW;
                            simpleExoPlayerView.getLayoutParams().height = ((mW / 16) * 9);

                            frameLayout.getLayoutParams().width = mW;
                            frameLayout.getLayoutParams().height = simpleExoPlayerView.getLayoutParams().height;

                            mainContainer.getLayoutParams().width = mW;
                            mainContainer.getLayoutParams().height = simpleExoPlayerView.getLayoutParams().height;
                            mainContainer.requestLayout();

                            windowManager.updateViewLayout(frameLayout, params);

                        }
                    }

                }

            } catch (Exception ignored) {
            }

            // Returning true tells the detector the step was used, so each following scale factor
            // is measured from this point, which suits the step-by-step multiplication of mW.
            return true;
        }


        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            // Returning true lets the detector go on calling onScale for the rest of this pinch.
            mW = simpleExoPlayerView.getWidth();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        }
    }
}
