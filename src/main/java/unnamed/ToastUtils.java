package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts coloured by message type: 1 success, 2 warning, 3 error, 4 info. show() may be called
 * from any thread; the toast is built and shown on the main thread.
 */
public final class ToastUtils {
    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;
    public static final int INFO = 4;

    private ToastUtils() {
    }

    public static void show(final Context context, final String message, final int duration, final int type) {
        if (context == null) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            makeToast(appContext, message, duration, type).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    makeToast(appContext, message, duration, type).show();
                }
            });
        }
    }

    public static void showToast(Context context, String message, int duration, int type) {
        show(context, message, duration, type);
    }

    /**
     * Builds the toast without showing it. Call on a thread with a Looper.
     */
    public static Toast makeToast(Context context, String message, int duration, int type) {
        final float density = context.getResources().getDisplayMetrics().density;
        final int pad = Math.round(12 * density);

        final GradientDrawable background = new GradientDrawable();
        background.setColor(colorOf(type));
        background.setCornerRadius(8 * density);

        final TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setPadding(pad, pad / 2, pad, pad / 2);
        text.setBackground(background);

        final Toast toast = new Toast(context);
        toast.setDuration(duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setView(text);
        return toast;
    }

    static int colorOf(int type) {
        switch (type) {
            case SUCCESS:
                return 0xFF2E7D32;
            case WARNING:
                return 0xFFE65100;
            case ERROR:
                return 0xFFC62828;
            case INFO:
                return 0xFF1565C0;
            default:
                return 0xFF424242;
        }
    }
}
