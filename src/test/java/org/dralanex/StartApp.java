package org.dralanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.dralanex.irc.TwitchIRCService;
import org.dralanex.view.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import unnamed.AppSettings;

/**
 * The README's start command: MainActivity under Robolectric, its address settings pointed at the local servers
 * of stubs/ (system properties web.server, chat.host, chat.port), two saved channels in the drawer, one of them
 * switched on, and a screenshot of the window written to target/screenshots/main.png. Robolectric connects no
 * bound service and reports a 2G network, so the host's part is done here: MainActivity's bindService gets the
 * app's own TwitchIRCService, and the network is Wi-Fi. Not a test: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());
        settings.editor.putString(settings.resources.getString(R.string.key_web_server), System.getProperty("web.server", "http://127.0.0.1:8080"))
                .putString(settings.resources.getString(R.string.key_chat_host), System.getProperty("chat.host", "127.0.0.1"))
                .putInt(settings.resources.getString(R.string.key_chat_port), Integer.getInteger("chat.port", 6667))
                .putBoolean(settings.resources.getString(R.string.key_chat_tls), false)
                .putStringSet(settings.resources.getString(R.string.key_twitch_channels), new HashSet<>(Arrays.asList("samplechannelone", "pixelpainter")))
                .putStringSet(settings.resources.getString(R.string.key_twitch_opened_channels), new HashSet<>(Arrays.asList("#samplechannelone")))
                .commit();

        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TwitchIRCService service = Robolectric.buildService(TwitchIRCService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TwitchIRCService.class), service.onBind(new Intent()));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        View decor = activity.getWindow().getDecorView();
        int w = 720, h = 1280;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File("target/screenshots/main.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
