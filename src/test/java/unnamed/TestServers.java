package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import org.dralanex.R;
import stubserver.ApiServer;

/** Starts the stand-in servers of stubs/ in-process and points the app's address settings at them. */
public final class TestServers {
    private static ApiServer web;

    private TestServers() {
    }

    /** The web API stand-in on a free port, with the web server setting of ctx's app pointed at it. */
    public static ApiServer startWeb(Context ctx) throws IOException, InterruptedException {
        if (web == null) {
            web = ApiServer.start(0);
        }
        pointWebAt(ctx, "http://127.0.0.1:" + web.port());
        return web;
    }

    public static void pointWebAt(Context ctx, String server) throws InterruptedException {
        resetSettings();
        AppSettings.getInstance(ctx).editor.putString(ctx.getString(R.string.key_web_server), server).commit();
    }

    /**
     * Lets the next AppSettings.getInstance make the settings of this test's app. An earlier test's
     * request that still runs reaches AppSettings too, and could put that test's app back in place,
     * so those requests end first.
     */
    public static void resetSettings() throws InterruptedException {
        awaitCalls();
        AppSettings.instance = null;
    }

    /** Idles the main looper until done holds, for at most 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until ChatApi has no request left, nested requests included. */
    public static void awaitCalls() throws InterruptedException {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            await(() -> ChatApi.CLIENT.dispatcher().runningCallsCount() == 0);
        } while (ChatApi.CLIENT.dispatcher().runningCallsCount() > 0);
    }

    /** Keeps the body or the failure of one request. */
    public static final class Result implements ResponseCallback {
        public volatile String body;
        public volatile IOException failure;

        @Override
        public void onResponse(Response response) {
            try {
                body = response.body().string();
            } catch (IOException e) {
                failure = e;
            }
            response.close();
        }

        @Override
        public void onFailure(IOException e) {
            failure = e;
        }

        public Result await() throws InterruptedException {
            TestServers.await(() -> body != null || failure != null);
            return this;
        }
    }
}
